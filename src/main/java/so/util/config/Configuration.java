/*
 * Declares a store of typed values under String keys. Each type has a setter, a getter with or
 * without a default, and a typed remover that leaves alone a key holding another type. Dictionary
 * values can be read as sub-configurations, and Context objects are kept under keys but never
 * saved. Listeners can be registered on one key, on several keys or on every key.
 */
package so.util.config;

import java.util.List;
import java.util.Map;
import java.util.Set;

import so.util.Context;

/**
 * Typed values under String keys, with listeners and sub-configurations. Iterating it gives the
 * keys.
 */
public interface Configuration extends Iterable<String>
{

    /**
     * Removes a value of any type. In MapConfiguration it gives false when the key is absent.
     */
    boolean remove(String key);

    Set<String> keys();

    <V> boolean replace(String key, V oldValue, V newValue);

    Context getNonSavedContext(String key);

    Context getAndCreateIfAbsentNonSavedContext(String key);

    Configuration getSubConfiguration(String key);

    /**
     * In MapConfiguration, a second call with the same key returns the object created by the first
     * call.
     */
    Configuration getAndCreatedIfAbsentSubConfiguration(String key);

    void setString(String key, String value);

    boolean removeString(String key);

    String getString(String key);

    String getString(String key, String defValue);

    void setBool(String key, boolean value);

    boolean removeBool(String key);

    Boolean getBool(String key);

    /**
     * MapConfiguration reads a stored String by the Bool.parseBoolean rule and a stored number as
     * true when it is nonzero.
     */
    boolean getBool(String key, boolean defValue);

    void setNumber(String key, Number value);

    boolean removeNumber(String key);

    Number getNumber(String key);

    Number getNumber(String key, Number defValue);

    void setInt(String key, int value);

    int getInt(String key, int defValue);

    void setLong(String key, long value);

    long getLong(String key, long defValue);

    void setDouble(String key, double value);

    double getDouble(String key, double defValue);

    void setBytes(String key, byte[] value);

    boolean removeBytes(String key);

    byte[] getBytes(String key);

    void setList(String key, List<Object> value);

    boolean removeList(String key);

    List<Object> getList(String key);

    void setDictionary(String key, Map<String, Object> value);

    boolean removeDictionary(String key);

    Map<String, Object> getDictionary(String key);

    void addListener(String key, ConfigurationListener listener);

    /**
     * Works like addListener, but also calls the listener at once with the key's current value.
     */
    void addListenerAndFire(String key, ConfigurationListener listener);

    void removeListener(String key, ConfigurationListener listener);

    void addListener(ConfigurationListener listener, String... keys);

    void addListenerAndFire(ConfigurationListener listener, String... keys);

    void removeListener(ConfigurationListener listener, String... keys);

    void addListener(ConfigurationListener listener);

    void removeListener(ConfigurationListener listener);
}
