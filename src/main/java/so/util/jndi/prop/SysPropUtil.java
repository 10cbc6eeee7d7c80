/*
 * Reads and writes string properties through JNDI names formed by prefixing each key with the
 * sosysprop:/ URL, using an InitialContext built from the environment held by InitialContextProp.
 * The getProperty and setProperty pair always go through JNDI. The Def variants first probe for a
 * context with getContext and fall back to JVM system properties when no JNDI provider is
 * configured. Every NamingException is logged at SEVERE and becomes a null result or a no-op, so
 * callers never see a checked exception.
 */
package so.util.jndi.prop;

import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.naming.NoInitialContextException;

import so.util.jndi.InitialContextProp;

/**
 * Utility class wrapping Java's JNDI with {@code System.getProperty} and related methods.
 *
 * @see InitialContextProp
 *
 */
public final class SysPropUtil {

    // Environment constants
    public static final String ENV_DEF_VALUE = "So.Def.Value"; //NOI18N

    // JNDI constants
    private static final String JNDI_URL_NAME = "sosysprop:/"; //NOI18N

    // Constructors
    private SysPropUtil() {
        // Not intended for instantiation
    }

    // Static methods

    private static InitialContext getInitialContext() throws NamingException {
        Hashtable prop = InitialContextProp.getInstance().getJndiProp();
        return new InitialContext(prop);
    }

    /**
     * Builds a context whose environment is the shared JNDI environment overlaid with cprop; on
     * duplicate keys the cprop entry wins. The shared table is copied first so putAll never alters
     * the table returned by getJndiProp.
     */
    private static InitialContext getInitialContext(Hashtable cprop)
            throws NamingException {
        Hashtable prop = InitialContextProp.getInstance().getJndiProp();
        if (prop != null) {
            Hashtable p = new Hashtable(prop);
            p.putAll(cprop);
            prop = p;
        } else {
            prop = cprop;
        }
        return new InitialContext(prop);
    }

    public static String getProperty(String key) {
        try {
            InitialContext ctx = getInitialContext();
            Object val = ctx.lookup(JNDI_URL_NAME + key);
            if (!(val instanceof String)) {
                return null;
            }
            return (String) val;
        } catch (NamingException ex) {
            Logger.getLogger(SysPropUtil.class.getName()).log(Level.SEVERE, null, ex);
            return null;
        }
    }

    public static String getProperty(String key, String defValue) {
        try {
            Hashtable env = new Hashtable();
            // The default is not applied here: it travels in the context environment under
            // ENV_DEF_VALUE, and the returned value comes only from the lookup.
            if (defValue != null) {
                env.put(ENV_DEF_VALUE, defValue);
            }
            InitialContext ctx = getInitialContext(env);
            Object val = ctx.lookup(JNDI_URL_NAME + key);
            if (!(val instanceof String)) {
                return null;
            }
            return (String) val;
        } catch (NamingException ex) {
            Logger.getLogger(SysPropUtil.class.getName()).log(Level.SEVERE, null, ex);
            return null;
        }
    }

    public static void setProperty(String key, String value) {
        if (key == null || key.isEmpty()) {
            return;
        }
        try {
            InitialContext ctx = getInitialContext();
            ctx.bind(JNDI_URL_NAME + key, value);
        } catch (NamingException ex) {
            Logger.getLogger(SysPropUtil.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    // Default context

    private static Context getContext() {
        // NoInitialContextException is a NamingException subclass, so its catch must stay before
        // the general one to keep the missing-provider case quiet. Either failure returns null,
        // which callers read as no JNDI.
        try {
            InitialContext ctx = getInitialContext();
            // Looks up the bare URL root; if it resolves to a Context that subcontext is used,
            // otherwise the InitialContext itself serves.
            Object val = ctx.lookup(JNDI_URL_NAME);
            if (val instanceof Context) {
                return (Context) val;
            }
            return ctx;
        } catch (NoInitialContextException ex) {
            // No JNDI provider configured; fall back to system properties
        } catch (NamingException ex) {
            Logger.getLogger(SysPropUtil.class.getName()).log(Level.SEVERE, null, ex);
        }
        return null;
    }

    public static String getPropertyDef(String key) {
        try {
            // A null context means no usable provider and leads to System.getProperty; a lookup
            // failure on a live context returns null instead of falling back.
            Context ctx = getContext();
            if (ctx != null) {
                Object val = ctx.lookup(JNDI_URL_NAME + key);
                if (!(val instanceof String)) {
                    return null;
                }
                return (String) val;
            }
        } catch (NamingException ex) {
            Logger.getLogger(SysPropUtil.class.getName()).log(Level.SEVERE, null, ex);
            return null;
        }
        return System.getProperty(key);
    }

    public static String getPropertyDef(String key, String defValue) {
        try {
            Context ctx = getContext();
            if (ctx != null) {
                Hashtable env = new Hashtable();
                if (defValue != null) {
                    env.put(ENV_DEF_VALUE, defValue);
                }
                // The context from getContext only proves JNDI is available; the lookup itself
                // runs on a fresh context carrying the default in its environment.
                ctx = getInitialContext(env);
                Object val = ctx.lookup(JNDI_URL_NAME + key);
                if (!(val instanceof String)) {
                    return null;
                }
                return (String) val;
            }
        } catch (NamingException ex) {
            Logger.getLogger(SysPropUtil.class.getName()).log(Level.SEVERE, null, ex);
            return null;
        }
        // Without JNDI the default is honoured by System.getProperty, which returns defValue when
        // the key is unset.
        return System.getProperty(key, defValue);
    }

    public static void setPropertyDef(String key, String value) {
        if (key == null || key.isEmpty()) {
            return;
        }
        try {
            Context ctx = getContext();
            if (ctx != null) {
                // Returning here keeps a successful bind from also being written to system
                // properties; a failed bind is logged and then falls through to
                // System.setProperty.
                ctx.bind(JNDI_URL_NAME + key, value);
                return;
            }
        } catch (NamingException ex) {
            Logger.getLogger(SysPropUtil.class.getName()).log(Level.SEVERE, null, ex);
        }
        // System.setProperty throws NullPointerException for a null value.
        System.setProperty(key, value);
    }
}
