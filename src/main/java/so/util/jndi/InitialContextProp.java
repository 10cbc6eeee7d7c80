package so.util.jndi;

import java.util.Hashtable;

import javax.naming.Context;

/**
 * Holds the shared JNDI environment. Its URL package prefix lets JNDI find the factories of the
 * library's own schemes, such as {@code sosysprop:}, under {@code so.util.jndi}.
 */
public final class InitialContextProp {

    private static final InitialContextProp INSTANCE = new InitialContextProp();

    private final Hashtable jndiProp = new Hashtable();

    // Constructors
    private InitialContextProp() {
        jndiProp.put(Context.URL_PKG_PREFIXES, "so.util.jndi"); //NOI18N
    }

    // Static methods
    public static InitialContextProp getInstance() {
        return INSTANCE;
    }

    // Instance methods
    public Hashtable getJndiProp() {
        return jndiProp;
    }
}
