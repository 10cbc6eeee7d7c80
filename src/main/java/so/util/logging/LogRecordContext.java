/*
 * Turns a java.util.logging LogRecord into a map of named properties, building the map on first
 * request and caching it per record. The map holds the OS, level, logger, formatted message,
 * source, thread and date, plus the throwable's class, message, trace and first frame when one is
 * attached. The cache is a WeakHashMap guarded by the class lock, so an entry lives only as long
 * as something else still references its record.
 */
package so.util.logging;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;

public final class LogRecordContext
{
    private static final String OS = System.getProperty("os.name");

    private static final Map<LogRecord, Map<String, Object>> LOG_RECS_TO_PROPS
        = new WeakHashMap<LogRecord, Map<String, Object>>();

    /**
     * Shared formatter used only for formatMessage, which fills in message parameters; its calls
     * happen under the class lock held by getProperties, so one thread uses it at a time.
     */
    private static final SimpleFormatter MSG_FORMATTER = new SimpleFormatter();

    private LogRecordContext()
    {
        //not intended for instantiation
    }

    /**
     * Callers receive the cached mutable map itself, so a change made by one caller is visible to
     * every later caller for the same record.
     */
    public static synchronized Map<String, Object> getProperties(final LogRecord logRecord)
    {
        Map<String, Object> logRecProps = LOG_RECS_TO_PROPS.get(logRecord);

        if (logRecProps == null) {
            logRecProps = createProperties(logRecord);
            LOG_RECS_TO_PROPS.put(logRecord, logRecProps);
        }

        return logRecProps;
    }

    private static Map<String, Object> createProperties(final LogRecord logRecord)
    {
        // Values are Strings except date, which is a java.util.Date; keys whose source value is
        // null are left out rather than mapped to null.
        final Map<String, Object> logRecProps = new HashMap<String, Object>();

        //the operating system
        logRecProps.put("os", OS);

        //log level
        logRecProps.put("level", logRecord.getLevel().getName());

        //logger
        putExceptionPropertyNullCheck("logger", logRecord.getLoggerName(), logRecProps);

        //message
        putExceptionPropertyNullCheck("msg", MSG_FORMATTER.formatMessage(logRecord), logRecProps);

        //source class and method
        putExceptionPropertyNullCheck("logRecordSrcClass", logRecord.getSourceClassName(), logRecProps);
        putExceptionPropertyNullCheck("logRecordSrcMethod", logRecord.getSourceMethodName(), logRecProps);

        //thread
        logRecProps.put("thread", String.valueOf(logRecord.getThreadID()));

        //standard exception properties
        putErrorProperties(logRecProps, logRecord.getThrown());

        //record creation date
        logRecProps.put("date", new Date(logRecord.getMillis()));

        return logRecProps;
    }

    private static void putErrorProperties(final Map<String, Object> logRecProps, final Throwable thr)
    {
        if (thr != null) {
            logRecProps.put("excClass", thr.getClass().getName());
            putExceptionPropertyNullCheck("excMsg", thr.getMessage(), logRecProps);
            logRecProps.put("excStackTrace", getStackTraceAsString(thr));

            //first stack trace element
            final StackTraceElement firstStackTraceElem = getStackTrace(thr)[0];
            // The first frame is the innermost one, so excSrcClass and excSrcMethod name where the
            // throwable's trace starts.
            logRecProps.put("excSrcClass", firstStackTraceElem.getClassName());
            logRecProps.put("excSrcMethod", firstStackTraceElem.getMethodName());
        }
    }

    private static StackTraceElement[] getStackTrace(final Throwable thr)
    {
        StackTraceElement[] stackTrace = thr.getStackTrace();

        if (stackTrace.length == 0) {

            //fill in the stack trace if not already filled
            thr.fillInStackTrace();
            // When the trace was empty, fillInStackTrace records the current thread's stack, so
            // the first frame then belongs to this call path rather than to where the throwable
            // was created.
            stackTrace = thr.getStackTrace();
        }

        return stackTrace;
    }

    private static String getStackTraceAsString(Throwable thr)
    {
        PrintWriter printWriter = null;
        StringWriter strWriter = null;

        try {
            strWriter = new StringWriter();
            printWriter = new PrintWriter(strWriter);
            thr.printStackTrace(printWriter);
            printWriter.flush();
            // trim drops the line separator that printStackTrace writes after the last frame.
            return strWriter.toString().trim();
        } finally {
            //close and release resources
            try {
                close(strWriter);
            } finally {
                // The nested finally still closes the PrintWriter if closing the StringWriter
                // throws an unchecked exception.
                close(printWriter);
            }
        }
    }

    private static void close(final Writer writer)
    {
        try {
            if (writer != null) {
                writer.close();
            }
        } catch (IOException ioExc) {
            ioExc.printStackTrace();
        }
    }

    private static void putExceptionPropertyNullCheck(final String key, final String value,
                                                      final Map<String, Object> excProps)
    {
        if (value != null) {
            excProps.put(key, value);
        }
    }
}
