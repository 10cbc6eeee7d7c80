/*
 * Gives the JNDI context for sosysprop: names and maps each lookup and bind onto the JVM system
 * properties. A name must start with sosysprop:/. getKey strips that prefix, and an empty
 * remainder names the context itself. Only the String forms of lookup and bind, getEnvironment and
 * close do any work. Every other operation, and every Name form, throws
 * OperationNotSupportedException. The environment passed in at construction is copied, and it
 * supplies the value given for an absent property.
 */
package so.util.jndi.sosysprop;

import java.util.Hashtable;

import javax.naming.Binding;
import javax.naming.Context;
import javax.naming.InvalidNameException;
import javax.naming.Name;
import javax.naming.NameClassPair;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;

import so.util.jndi.prop.SysPropUtil;

/**
 * The context of the {@code sosysprop:} scheme: {@code sosysprop:/KEY} names the system property
 * KEY, and {@code sosysprop:/} names this context itself. A lookup of an absent property gives the
 * environment's {@link SysPropUtil#ENV_DEF_VALUE} entry.
 */
public class sosyspropURLContext implements Context {

    /**
     * The scheme plus one slash. A name such as "sosysprop:KEY", without the slash, is rejected by
     * getKey.
     */
    private static final String URL_PREFIX = "sosysprop:/"; //NOI18N

    private final Hashtable<Object, Object> env;

    // Constructors
    public sosyspropURLContext(Hashtable<?, ?> environment) {
        // The copy keeps later changes to the caller's table from reaching this context. A null
        // environment makes the Hashtable constructor throw NullPointerException.
        this.env = new Hashtable<Object, Object>(environment);
    }

    /**
     * For example, "sosysprop:/user.home" gives "user.home". Any name without the prefix is
     * refused as an invalid name.
     */
    private static String getKey(String name) throws InvalidNameException {
        if (!name.startsWith(URL_PREFIX)) {
            throw new InvalidNameException(name);
        }
        return name.substring(URL_PREFIX.length());
    }

    // Supported operations

    @Override
    public Object lookup(String name) throws NamingException {
        String key = getKey(name);
        // System.getProperty rejects an empty key, so "sosysprop:/" returns this context instead
        // of a property.
        if (key.isEmpty()) {
            return this;
        }
        String val = System.getProperty(key);
        if (val == null) {
            // This is the environment's default entry, which is null when the environment has no
            // such entry.
            return env.get(SysPropUtil.ENV_DEF_VALUE);
        }
        return val;
    }

    /**
     * The cast makes any non-String value fail with ClassCastException. A null value or an empty
     * key makes System.setProperty throw.
     */
    @Override
    public void bind(String name, Object obj) throws NamingException {
        // Binding a key again replaces its value, as setting a system property does.
        System.setProperty(getKey(name), (String) obj);
    }

    @Override
    public Hashtable<?, ?> getEnvironment() {
        // Returns a fresh copy, so a caller cannot change this context's environment through it.
        return new Hashtable<Object, Object>(env);
    }

    /**
     * Holds no resources, so closing does nothing and the context stays usable afterwards.
     */
    @Override
    public void close() {
    }

    // Operations not supported

    @Override
    public Object lookup(Name name) throws NamingException {
        // Only String names are handled here. Name forms are refused, like the operations that
        // follow.
        throw new OperationNotSupportedException();
    }

    @Override
    public void bind(Name name, Object obj) throws NamingException {
        throw new OperationNotSupportedException();
    }

    @Override
    public void rebind(Name name, Object obj) throws NamingException {
        throw new OperationNotSupportedException();
    }

    @Override
    public void rebind(String name, Object obj) throws NamingException {
        // rebind is refused even though bind already replaces an existing value.
        throw new OperationNotSupportedException();
    }

    @Override
    public void unbind(Name name) throws NamingException {
        throw new OperationNotSupportedException();
    }

    @Override
    public void unbind(String name) throws NamingException {
        throw new OperationNotSupportedException();
    }

    @Override
    public void rename(Name oldName, Name newName) throws NamingException {
        throw new OperationNotSupportedException();
    }

    @Override
    public void rename(String oldName, String newName) throws NamingException {
        throw new OperationNotSupportedException();
    }

    @Override
    public NamingEnumeration<NameClassPair> list(Name name) throws NamingException {
        throw new OperationNotSupportedException();
    }

    @Override
    public NamingEnumeration<NameClassPair> list(String name) throws NamingException {
        throw new OperationNotSupportedException();
    }

    @Override
    public NamingEnumeration<Binding> listBindings(Name name) throws NamingException {
        throw new OperationNotSupportedException();
    }

    @Override
    public NamingEnumeration<Binding> listBindings(String name) throws NamingException {
        throw new OperationNotSupportedException();
    }

    @Override
    public void destroySubcontext(Name name) throws NamingException {
        throw new OperationNotSupportedException();
    }

    @Override
    public void destroySubcontext(String name) throws NamingException {
        throw new OperationNotSupportedException();
    }

    @Override
    public Context createSubcontext(Name name) throws NamingException {
        throw new OperationNotSupportedException();
    }

    @Override
    public Context createSubcontext(String name) throws NamingException {
        throw new OperationNotSupportedException();
    }

    @Override
    public Object lookupLink(Name name) throws NamingException {
        throw new OperationNotSupportedException();
    }

    @Override
    public Object lookupLink(String name) throws NamingException {
        throw new OperationNotSupportedException();
    }

    @Override
    public NameParser getNameParser(Name name) throws NamingException {
        throw new OperationNotSupportedException();
    }

    @Override
    public NameParser getNameParser(String name) throws NamingException {
        throw new OperationNotSupportedException();
    }

    @Override
    public Name composeName(Name name, Name prefix) throws NamingException {
        throw new OperationNotSupportedException();
    }

    @Override
    public String composeName(String name, String prefix) throws NamingException {
        throw new OperationNotSupportedException();
    }

    @Override
    public Object addToEnvironment(String propName, Object propVal) throws NamingException {
        // The environment is fixed once the context is constructed.
        throw new OperationNotSupportedException();
    }

    @Override
    public Object removeFromEnvironment(String propName) throws NamingException {
        throw new OperationNotSupportedException();
    }

    @Override
    public String getNameInNamespace() throws NamingException {
        throw new OperationNotSupportedException();
    }
}
