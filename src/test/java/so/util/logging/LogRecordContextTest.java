/*
 * Checks the property map that LogRecordContext builds from a LogRecord. The map holds the
 * record's level, logger, formatted message, source, thread and date, and the OS name. When the
 * record has a thrown exception, the map also holds its class, message and stack trace, and the
 * class and method where it was created. A record with no exception and no source gets none of
 * those keys.
 */
package so.util.logging;

import static org.junit.jupiter.api.Assertions.*;

import java.io.FileNotFoundException;
import java.util.Date;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import org.junit.jupiter.api.Test;

class LogRecordContextTest
{
    @Test
    void propertiesDescribeTheRecordAndItsException()
    {
        LogRecord record = new LogRecord(Level.WARNING, "read {0}");
        record.setParameters(new Object[] {"a.txt"});
        record.setLoggerName("test.logger");
        record.setSourceClassName("Src");
        record.setSourceMethodName("run");
        record.setThrown(new FileNotFoundException("a.txt missing"));

        Map<String, Object> props = LogRecordContext.getProperties(record);
        assertEquals(System.getProperty("os.name"), props.get("os"));
        assertEquals("WARNING", props.get("level"));
        assertEquals("test.logger", props.get("logger"));
        // The message is formatted with its parameters, so {0} becomes a.txt.
        assertEquals("read a.txt", props.get("msg"));
        assertEquals("Src", props.get("logRecordSrcClass"));
        assertEquals("run", props.get("logRecordSrcMethod"));
        assertEquals(String.valueOf(record.getThreadID()), props.get("thread"));
        assertEquals(new Date(record.getMillis()), props.get("date"));
        assertEquals("java.io.FileNotFoundException", props.get("excClass"));
        assertEquals("a.txt missing", props.get("excMsg"));
        assertTrue(((String) props.get("excStackTrace")).startsWith("java.io.FileNotFoundException: a.txt missing"));
        // The exception was created in this test method, so its source is this class and this
        // method.
        assertEquals(LogRecordContextTest.class.getName(), props.get("excSrcClass"));
        assertEquals("propertiesDescribeTheRecordAndItsException", props.get("excSrcMethod"));
        // The same map is returned for the same record on later calls.
        assertSame(props, LogRecordContext.getProperties(record));

        Map<String, Object> plain = LogRecordContext.getProperties(new LogRecord(Level.INFO, "m"));
        assertFalse(plain.containsKey("excClass"));
        assertFalse(plain.containsKey("excMsg"));
        assertFalse(plain.containsKey("logRecordSrcClass"));
    }
}
