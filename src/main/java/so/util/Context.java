package so.util;

/**
 * An object kept in a configuration under a key and never saved with it. A caller gets it by key
 * and uses it to keep state that lives only as long as the configuration does.
 */
public class Context
{
}
