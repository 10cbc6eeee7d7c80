/*
 * Checks the three validator kinds, each built from a descriptor and used as a java.util.logging
 * Filter. String criteria are matched as equal text or as a whole-text regular expression. Class
 * names are matched alone or together with their superclasses and interfaces, and dates are
 * checked against a closed or an open interval. The tests also check the descriptions the
 * descriptors give, and that a validator set on a Logger stops records before they reach its
 * handler.
 */
package so.util.logging.validator.value;

import static org.junit.jupiter.api.Assertions.*;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

import so.util.logging.validator.value.descriptor.ClassValueValidatorDescriptor;
import so.util.logging.validator.value.descriptor.DateValueValidatorDescriptor;
import so.util.logging.validator.value.descriptor.StringValueValidatorDescriptor;

class ValueValidatorTest
{
    private static LogRecord record(String msg)
    {
        return new LogRecord(Level.INFO, msg);
    }

    private static LogRecord thrown(Throwable thr)
    {
        LogRecord record = record("failed");
        record.setThrown(thr);
        return record;
    }

    private static LogRecord at(Date date)
    {
        LogRecord record = record("dated");
        // Sets the record's creation time, which becomes the "date" property the date validator
        // reads.
        record.setMillis(date.getTime());
        return record;
    }

    private static Date date(int hour)
    {
        // Month 11 is December, because GregorianCalendar counts months from 0. Only the hour
        // varies, in the default time zone.
        return new GregorianCalendar(2026, 11, 17, hour, 0, 0).getTime();
    }

    @Test
    void stringValidatorMatchesPlainAndRegularExpressionCriteria()
    {
        ValueValidator plain = new StringValueValidatorDescriptor("msg", "hello", true, false).createValidator();
        assertTrue(plain.isLoggable(record("hello")));
        // Without a regular expression, the whole text must be equal to the criterion.
        assertFalse(plain.isLoggable(record("hello world")));

        ValueValidator regExp = new StringValueValidatorDescriptor("msg", "hel+o.*", true, true).createValidator();
        assertTrue(regExp.isLoggable(record("hello world")));
        // The whole text must match, so text that only contains a match later on fails.
        assertFalse(regExp.isLoggable(record("say hello")));

        ValueValidator rejecting = new StringValueValidatorDescriptor("level", "INFO", false, false).createValidator();
        // The validator is rejecting: an INFO record meets the criterion and is dropped, and a
        // SEVERE record does not meet it and is logged.
        assertFalse(rejecting.isLoggable(record("x")));
        assertTrue(rejecting.isLoggable(new LogRecord(Level.SEVERE, "x")));

        // A record without the property never meets the criterion.
        ValueValidator absent = new StringValueValidatorDescriptor("excMsg", ".*", true, true).createValidator();
        // The record is dropped because the validator is accepting. A rejecting validator would
        // log the same record.
        assertFalse(absent.isLoggable(record("x")));
    }

    @Test
    void classValidatorMatchesNamesAndInheritance()
    {
        LogRecord notFound = thrown(new FileNotFoundException());
        // The arguments after the criterion are accepting, regular expression and inheritance.
        // Without inheritance only the exact name counts, so the subclass fails.
        assertFalse(new ClassValueValidatorDescriptor("excClass", "java.io.IOException", true, false, false)
                .createValidator().isLoggable(notFound));
        assertTrue(new ClassValueValidatorDescriptor("excClass", "java.io.IOException", true, false, true)
                .createValidator().isLoggable(notFound));
        // Inheritance walks the interfaces too: Serializable comes in through Throwable.
        assertTrue(new ClassValueValidatorDescriptor("excClass", "java.io.Serializable", true, false, true)
                .createValidator().isLoggable(notFound));
        // The regular expression is matched against the exception's own class name.
        assertTrue(new ClassValueValidatorDescriptor("excClass", "java\\.io\\..*", true, true, false)
                .createValidator().isLoggable(notFound));

        // A name that cannot be loaded is matched as a name alone.
        LogRecord unloadable = record("x");
        unloadable.setSourceClassName("no.such.Clazz");
        // Class.forName fails here, so only the name itself is compared.
        assertTrue(new ClassValueValidatorDescriptor("logRecordSrcClass", "no.such.Clazz", true, false, true)
                .createValidator().isLoggable(unloadable));
        // A name that is not loaded has no superclasses, so even Object does not match.
        assertFalse(new ClassValueValidatorDescriptor("logRecordSrcClass", "java.lang.Object", true, false, true)
                .createValidator().isLoggable(unloadable));
    }

    @Test
    void dateValidatorUsesTheInterval()
    {
        ValueValidator closed = new DateValueValidatorDescriptor(new DateInterval(date(13), date(15)), true)
                .createValidator();
        // Both ends belong to the interval: hours 13 and 15 pass, and hours 12 and 16 do not.
        assertFalse(closed.isLoggable(at(date(12))));
        assertTrue(closed.isLoggable(at(date(13))));
        assertTrue(closed.isLoggable(at(date(14))));
        assertTrue(closed.isLoggable(at(date(15))));
        assertFalse(closed.isLoggable(at(date(16))));

        // A null start leaves the interval open below.
        ValueValidator open = new DateValueValidatorDescriptor(new DateInterval(null, date(15)), true)
                .createValidator();
        assertTrue(open.isLoggable(at(date(1))));
        assertFalse(open.isLoggable(at(date(16))));
    }

    @Test
    void descriptionsListTheCriteria()
    {
        // The accepting flag does not appear in the description.
        assertEquals("msg=x;usesRegExp=false;",
                     new StringValueValidatorDescriptor("msg", "x", true, false).getDescription());
        assertEquals("excClass=java.io.IOException;usesRegExp=true;usesInheritance=true;",
                     new ClassValueValidatorDescriptor("excClass", "java.io.IOException", true, true, true)
                             .getDescription());
        // Dates are printed as day/month/year, with a T before the time. The date validator names
        // its property "date".
        assertEquals("date=from 17/12/2026T13:00:00 to 17/12/2026T15:00:00;",
                     new DateValueValidatorDescriptor(new DateInterval(date(13), date(15)), true)
                             .getDescription());
    }

    @Test
    void validatorFiltersALogger()
    {
        final List<String> published = new ArrayList<String>();
        Logger logger = Logger.getLogger("so.util.logging.validator.value.test");
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler()
        {
            @Override
            public void publish(LogRecord record)
            {
                published.add(record.getMessage());
            }

            @Override
            public void flush()
            {
            }

            @Override
            public void close()
            {
            }
        });
        logger.setFilter(new StringValueValidatorDescriptor("msg", "keep.*", true, true).createValidator());
        logger.info("drop this");
        logger.info("keep this");
        // The filter runs before the handler, so only the matching message is published.
        assertEquals(1, published.size());
        assertEquals("keep this", published.get(0));
    }
}
