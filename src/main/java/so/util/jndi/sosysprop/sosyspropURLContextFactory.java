package so.util.jndi.sosysprop;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.spi.ObjectFactory;

/**
 * The factory JNDI finds for the {@code sosysprop:} scheme under the URL package prefix
 * {@code so.util.jndi}.
 */
public class sosyspropURLContextFactory implements ObjectFactory {

    @Override
    public Object getObjectInstance(Object obj, Name name, Context nameCtx, Hashtable<?, ?> environment) {
        return new sosyspropURLContext(environment);
    }
}
