/*
 * Shows three parts of the library in one run. An in-memory configuration prints each change
 * through its listener, including the changes that come from the "db" sub-configuration. A string
 * validator is set as a logger's filter, so only messages that match its pattern reach the
 * printing handler. System properties are then written and read through SysPropUtil, with a
 * default for a key that is not set.
 */
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import so.util.config.Configuration;
import so.util.config.ConfigurationListener;
import so.util.config.impl.MapConfiguration;
import so.util.jndi.prop.SysPropUtil;
import so.util.logging.validator.value.descriptor.StringValueValidatorDescriptor;

public class Example
{

    public static void main(String[] args)
    {
        // A configuration in memory, with a listener that prints each change.
        Configuration cfg = new MapConfiguration(null);
        cfg.addListener(new ConfigurationListener()
        {
            @Override
            public void changed(Configuration src, String key, Object value)
            {
                System.out.println("changed " + key + " = " + value);
            }
        });
        cfg.setString("name", "demo");
        cfg.setInt("size", 3);
        cfg.setBool("enabled", true);
        // Creating "db" fires the listener once for "db". The url set inside it then reaches the
        // same listener as another change of "db", as MapConfigurationTest shows for
        // sub-configurations.
        cfg.getAndCreatedIfAbsentSubConfiguration("db").setString("url", "mem:test");
        System.out.println("size = " + cfg.getInt("size", 0) + ", db.url = " + cfg.getSubConfiguration("db").getString("url"));

        // A validator as a logger's filter: only messages starting with "keep" are published.
        Logger logger = Logger.getLogger("example");
        // Without this, each record would also go to the root logger's handlers and be printed a
        // second time.
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler()
        {
            @Override
            public void publish(LogRecord record)
            {
                System.out.println("logged: " + record.getMessage());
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
        // The arguments are the property "msg", the criterion, accepting and regular expression.
        // The pattern must match the whole formatted message.
        logger.setFilter(new StringValueValidatorDescriptor("msg", "keep.*", true, true).createValidator());
        // This message fails the pattern, so the filter drops it and nothing is printed for it.
        logger.info("drop this record");
        logger.info("keep this record");

        // System properties through JNDI under sosysprop:.
        SysPropUtil.setProperty("example.key", "value");
        System.out.println("example.key = " + SysPropUtil.getProperty("example.key"));
        // Unless the property is given on the command line, the default is printed.
        System.out.println("example.absent = " + SysPropUtil.getProperty("example.absent", "default"));
    }
}
