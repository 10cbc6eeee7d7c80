/*
 * Keeps configuration values in a concurrent key-value map, tells listeners about changes, and
 * persists the content through the subclass hooks save and loadImpl. Setters go through the *Impl
 * methods, which change data while holding its monitor, mark the content dirty, and record nested
 * Configuration values in cfg2key. A change inside such a child is then re-announced under every
 * key that holds it. Listeners are called by fireChanged only after the data monitor is released.
 * A single shared daemon thread calls saveDirty periodically; it copies the map under the data
 * lock and passes the copy to save outside that lock. Subclasses call init to load content, and
 * close stops the periodic save and writes once more.
 */
package so.util.config.impl;

import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import so.util.Bool;
import so.util.Context;
import so.util.config.Configuration;
import so.util.config.ConfigurationListener;

/**
 * Acts both as a configuration and as a listener of its own Configuration-valued entries, so edits
 * made inside a child reach this object's listeners and its saved state.
 */
public abstract class AbstractConfiguration implements Configuration, ConfigurationListener
{

    /**
     * Numbers the scheduler's threads across the whole JVM; if the single worker thread dies, its
     * replacement gets the next number.
     */
    private static final AtomicInteger TP_COUNT = new AtomicInteger();
    /**
     * One scheduler serves every instance, so the periodic saves of all configurations run one
     * after another on the same thread, and a slow save delays the others. The thread is a daemon,
     * so it does not keep the JVM alive.
     */
    protected static final ScheduledExecutorService EXEC = Executors.newSingleThreadScheduledExecutor(new ThreadFactory()
    {

        @Override
        public Thread newThread(Runnable r)
        {
            Thread t = new Thread(r, "Config-" + TP_COUNT.incrementAndGet());
            t.setDaemon(true);
            return t;
        }
    });
    /**
     * ConcurrentHashMap rejects null keys and values, so a null value can never be stored here;
     * the typed setters turn null into a removal. The map is also the monitor for every compound
     * update, while single reads take no lock.
     */
    private final ConcurrentMap<String, Object> data = new ConcurrentHashMap<String, Object>();
    /**
     * True while the content differs from the last snapshot given to save; saveDirty reads and
     * clears it under the data monitor.
     */
    private boolean dirty = false;
    /**
     * Held through each saveDirty, so saves run one at a time in the order of their snapshots.
     */
    private final Object saveLock = new Object();
    private final List<ConfigurationListener> listeners = new CopyOnWriteArrayList<ConfigurationListener>();
    /**
     * A per-key list is dropped once it becomes empty; addListener detects that case and registers
     * the listener again.
     */
    private final ConcurrentMap<String, List<ConfigurationListener>> listenersByName = new ConcurrentHashMap<String, List<ConfigurationListener>>();
    /**
     * Null when the instance was built without periodic saving; close then writes nothing.
     */
    private final ScheduledFuture<?> dirtySaver;
    /**
     * Compared by identity, not equals. A child stored under two keys has one listener
     * registration and a list holding both keys. Guarded by its own monitor.
     */
    private final Map<Configuration, List<String>> cfg2key = new IdentityHashMap<Configuration, List<String>>();

    protected AbstractConfiguration(Map<String, Object> map)
    {
        this(map, true);
    }

    /**
     * The scheduler starts before the map is filled, but its first run comes five seconds later.
     * Marking the content dirty makes that first run persist the initial content; without a saver
     * the flag stays false.
     */
    protected AbstractConfiguration(Map<String, Object> map, boolean needDirtySaver)
    {
        this(needDirtySaver);
        if (map != null)
        {
            this.data.putAll(map);
        }
        // Registers every Configuration value as a child so that changes inside it propagate here.
        scanMapForConfig(this.data);
        if (needDirtySaver)
        {
            synchronized (this.data)
            {
                this.dirty = true;
            }
        }
    }

    protected AbstractConfiguration()
    {
        this(true);
    }

    protected AbstractConfiguration(boolean needDirtySaver)
    {
        if (needDirtySaver)
        {
            // The first run comes after five seconds, then one second after each run ends; with a
            // fixed delay, runs of the same instance never overlap.
            dirtySaver = EXEC.scheduleWithFixedDelay(new AsynchroniousSave(), 5, 1, TimeUnit.SECONDS);
        } else
        {
            dirtySaver = null;
        }
    }

    protected Map<String, Object> getData()
    {
        // A read-only view backed by the live map, so it shows later changes too.
        return Collections.unmodifiableMap(data);
    }

    /**
     * Receives a private shallow copy of the content. It is called while saveLock is held but the
     * data monitor is not, so setters are not blocked during a slow save.
     */
    protected abstract void save(Map<String, Object> data);

    /**
     * needsSave is a one-element out-parameter: set its element to true to have the loaded content
     * marked dirty. A null result leaves the configuration empty.
     */
    protected abstract Map<String, Object> loadImpl(boolean[] needsSave);

    /**
     * Replaces the whole content with what loadImpl returns, all under the data monitor. No
     * listeners are told about the new values.
     */
    protected void init()
    {
        synchronized (this.data)
        {
            // Children of the old content are not held any more, so they are no longer listened to.
            for (Map.Entry<String, Object> entry : this.data.entrySet())
            {
                tryToUnregisterConfig(entry.getKey(), entry.getValue());
            }
            this.data.clear();
            // Starts false, so content is marked dirty only when loadImpl asks for it.
            boolean[] b = new boolean[]{false};
            Map<String, Object> loadData = loadImpl(b);
            if (loadData != null)
            {
                this.data.putAll(loadData);
            }
            scanMapForConfig(this.data);
            if (b[0])
            {
                setDirty();
            }
        }
    }

    protected void close()
    {
        // cancel(false) lets a save already running finish; the final saveDirty waits for it, then
        // writes what remains. Without a saver, close writes nothing.
        if (dirtySaver != null)
        {
            dirtySaver.cancel(false);
            saveDirty();
        }
    }

    /**
     * Values that are not a Configuration, null included, are ignored, so callers can pass any
     * value.
     */
    private void tryToRegisterConfig(String key, Object o)
    {
        if (o instanceof Configuration)
        {
            registerConfig(key, (Configuration) o);
        }
    }

    /**
     * Only the first key for a child subscribes this object to it; later keys are just appended.
     * Example: child c stored under "a" and then "b" gives {c:[a,b]} with one subscription.
     */
    private void registerConfig(String key, Configuration cfg)
    {
        synchronized (cfg2key)
        {
            List<String> v = cfg2key.get(cfg);
            if (v == null)
            {
                // Copy-on-write, because changed iterates this list after leaving the cfg2key
                // monitor while others may still modify it.
                v = new CopyOnWriteArrayList<String>();
                cfg2key.put(cfg, v);
                cfg.addListener(this);
            }
            v.add(key);
        }
    }

    private void tryToUnregisterConfig(String key, Object o)
    {
        if (o instanceof Configuration)
        {
            unregisterConfig(key, (Configuration) o);
        }
    }

    /**
     * Removes one key, and unsubscribes only when no key is left. Example: {c:[a,b]} minus "a"
     * leaves [b] and still listening; minus "b" drops the entry and calls removeListener. A child
     * that was never recorded is also unsubscribed.
     */
    private void unregisterConfig(String key, Configuration cfg)
    {
        synchronized (cfg2key)
        {
            List<String> v = cfg2key.get(cfg);
            if (v != null)
            {
                v.remove(key);
                if (v.isEmpty())
                {
                    cfg2key.remove(cfg);
                    v = null;
                }
            }
            if (v == null)
            {
                cfg.removeListener(this);
            }
        }
    }

    /**
     * Callback from a child. The source is looked up by identity, and sources that are not
     * recorded are ignored. The child's content is part of this configuration's snapshot, so it is
     * marked dirty; then each key holding the child is fired with the child itself as the value.
     */
    @Override
    public void changed(Configuration src, String key, Object value)
    {
        List<String> keys;
        synchronized (cfg2key)
        {
            keys = cfg2key.get(src);
        }
        if (keys != null)
        {
            synchronized (this.data)
            {
                this.dirty = true;
            }

            // Runs outside both monitors, so listeners may call back into this configuration.
            for (String k : keys)
            {
                fireChanged(k, src);
            }
        }

    }

    /**
     * Lock order is saveLock, then data, matching the only other place that takes both. The flag
     * is cleared before save runs; if save throws, the snapshot is not tried again until another
     * change sets the flag. The copy is shallow, so nested maps, lists and children are shared
     * with the live content.
     */
    protected void saveDirty()
    {
        synchronized (saveLock)
        {
            Map<String, Object> saveData;
            synchronized (this.data)
            {
                if (!this.dirty)
                {
                    return;
                }
                this.dirty = false;
                saveData = new HashMap<String, Object>(this.data);
            }
            save(saveData);
        }
    }

    /**
     * Returns true only when the key existed. It unregisters a child value and marks the content
     * dirty, but fires nothing; callers fire after the monitor is released. A null key makes the
     * map throw NullPointerException.
     */
    protected boolean removeImpl(String key)
    {
        boolean rval = false;
        synchronized (this.data)
        {
            Object obj = this.data.remove(key);
            if (obj != null)
            {
                tryToUnregisterConfig(key, obj);
                rval = true;
                setDirty();
            }
        }
        return rval;
    }

    /**
     * A change is detected with equals. Example: stored Integer 5, then set Integer 5, gives false
     * with no dirty flag and no event. Arrays compare by identity, so a new byte[] with the same
     * bytes counts as a change. A null value makes put throw NullPointerException.
     */
    protected boolean setObjectImpl(String key, Object value)
    {
        boolean rval = false;
        synchronized (this.data)
        {
            Object oldVal = this.data.put(key, value);
            // The old value is equal to the new one, so registration stays as it is.
            if (oldVal != null)
            {
                if (!oldVal.equals(value))
                {
                    tryToUnregisterConfig(key, oldVal);
                    tryToRegisterConfig(key, value);
                    rval = true;
                    setDirty();
                }
            } else
            {
                tryToRegisterConfig(key, value);
                rval = true;
                setDirty();
            }
        }
        return rval;
    }

    /**
     * Lock-free read; it returns the same as getObject.
     */
    protected Object getObjectImpl(String key)
    {
        return this.data.get(key);
    }

    @Override
    public boolean remove(String key)
    {
        if (removeImpl(key))
        {
            // Null as the value tells listeners the key was removed.
            fireChanged(key, null);
            return true;
        }
        return false;
    }

    protected void setObject(String key, Object value)
    {
        // Fires only on an actual change, and outside the data monitor.
        if (setObjectImpl(key, value))
        {
            fireChanged(key, value);
        }
    }

    protected Object getObject(String key)
    {
        return this.data.get(key);
    }

    @Override
    public Iterator<String> iterator()
    {
        // The ConcurrentHashMap iterator is weakly consistent: it never throws
        // ConcurrentModificationException and may or may not show concurrent updates.
        return this.data.keySet().iterator();
    }

    @Override
    public Set<String> keys()
    {
        // An unmodifiable live view of the keys.
        return Collections.unmodifiableSet(this.data.keySet());
    }

    /**
     * Atomic compare-and-set through ConcurrentHashMap.replace, which compares with equals. On
     * success the child registration moves from the old value to the new one and the content is
     * marked dirty; the event is fired after the monitor is released.
     */
    @Override
    public <V> boolean replace(String key, V oldValue, V newValue)
    {
        boolean rval = false;
        synchronized (this.data)
        {
            rval = this.data.replace(key, oldValue, newValue);
            if (rval)
            {
                tryToUnregisterConfig(key, oldValue);
                tryToRegisterConfig(key, newValue);
                this.dirty = true;
            }
        }
        if (rval)
        {
            fireChanged(key, newValue);
        }
        return rval;
    }

    /**
     * Returns the Context stored under the key. Any other value type is reported on stderr and
     * gives null. Nothing is stored, marked dirty or fired.
     */
    @Override
    public Context getNonSavedContext(String key)
    {
        Object val = this.data.get(key);
        if (val instanceof Context)
        {
            return (Context) val;
        }
        if (val != null)
        {
            System.err.println("The property is not context of key " + key + ". The content is " + val.getClass());
        }
        return null;
    }

    /**
     * If another thread inserts first, putIfAbsent returns its value and that value is used, so
     * every caller gets the same Context. Neither the dirty flag nor listeners are touched.
     */
    @Override
    public Context getAndCreateIfAbsentNonSavedContext(String key)
    {
        Object val = this.data.get(key);
        if (val instanceof Context)
        {
            return (Context) val;
        }
        if (val != null)
        {
            System.err.println("The property is not context of key " + key + ". The content is " + val.getClass());
            return null;
        }
        Context ctx = new Context();
        synchronized (this.data)
        {
            Object o = this.data.putIfAbsent(key, ctx);
            if (o != null)
            {
                ctx = (Context) o;
            }
        }
        return ctx;
    }

    /**
     * Turns a raw Map entry into a MapConfiguration in place. replace only succeeds if the entry
     * still holds that same map; otherwise whatever is stored now is returned. On success the
     * wrapper is registered as a child, but nothing is marked dirty or fired.
     */
    @Override
    public Configuration getSubConfiguration(String key)
    {
        Object val = this.data.get(key);
        if (val instanceof Configuration)
        {
            return (Configuration) val;
        }
        if (val instanceof Map)
        {
            Configuration cfg = new MapConfiguration((Map) val);
            synchronized (this.data)
            {
                if (!this.data.replace(key, val, cfg))
                {
                    cfg = (Configuration) this.data.get(key);
                } else
                {
                    registerConfig(key, cfg);
                }
            }
            return cfg;
        }
        if (val != null)
        {
            System.err.println("The property is not sub config of key " + key + ". The content is " + val.getClass());
        }
        return null;
    }

    /**
     * Three cases. An existing Configuration is returned as it is. A Map is wrapped and swapped
     * in, marked dirty, with no event. An absent key gets a MapConfiguration built from the null
     * val, inserted with putIfAbsent, marked dirty and fired. If a race is lost, the stored value
     * is returned.
     */
    @Override
    public Configuration getAndCreatedIfAbsentSubConfiguration(String key)
    {
        Object val = this.data.get(key);
        if (val instanceof Configuration)
        {
            return (Configuration) val;
        }
        if (!(val instanceof Map) && val != null)
        {
            System.err.println("The property is not sub config of key " + key + ". The content is " + val.getClass());
            return null;
        }
        Configuration cfg = new MapConfiguration((Map) val);

        boolean toFire = false;
        synchronized (this.data)
        {
            if (val != null)
            {
                if (!this.data.replace(key, val, cfg))
                {
                    cfg = (Configuration) this.data.get(key);
                } else
                {
                    registerConfig(key, cfg);
                    this.dirty = true;
                }
            } else
            {
                Object o = this.data.putIfAbsent(key, cfg);
                if (o != null)
                {
                    cfg = (Configuration) o;
                } else
                {
                    registerConfig(key, cfg);
                    this.dirty = true;
                    toFire = true;
                }
            }
        }
        // Only a newly inserted entry is announced, and only after the data monitor is released.
        if (toFire)
        {
            fireChanged(key, cfg);
        }
        return cfg;
    }

    @Override
    public void setString(String key, String value)
    {
        // Null removes the key, but only when the stored value is a String.
        if (value == null)
        {
            removeString(key);
        } else
        {
            setObject(key, value);
        }
    }

    /**
     * The type check and the removal share one hold of the data monitor, so the value cannot be
     * replaced in between; removeImpl takes the same monitor again, which Java allows. The event
     * is fired after the monitor is released.
     */
    @Override
    public boolean removeString(String key)
    {
        boolean rval = false;
        synchronized (this.data)
        {
            if (getObjectImpl(key) instanceof String)
            {
                rval = removeImpl(key);
            }
        }
        if (rval)
        {
            fireChanged(key, null);
        }
        return rval;
    }

    @Override
    public String getString(String key)
    {
        // Absent gives null; a value of another type is logged at INFO and also gives null.
        Object val = getObjectImpl(key);
        if (val == null)
        {
            return null;
        }
        if (val instanceof String)
        {
            return (String) val;
        }
        Logger.getLogger(AbstractConfiguration.class.getName()).log(Level.INFO, "The property {0} is not string instance. The instance is {1}", new Object[]{key, val.getClass()});
        return null;
    }

    /**
     * The default is returned both for an absent key and for a value of another type.
     */
    @Override
    public String getString(String key, String defValue)
    {
        Object val = getObjectImpl(key);
        if (val instanceof String)
        {
            return (String) val;
        }
        if (val != null)
        {
            Logger.getLogger(AbstractConfiguration.class.getName()).log(Level.INFO, "The property {0} is not string instance. The instance is {1}", new Object[]{key, val.getClass()});
        }
        return defValue;
    }

    @Override
    public void setBool(String key, boolean value)
    {
        // Stored as a boxed Boolean.
        setObject(key, value);
    }

    @Override
    public boolean removeBool(String key)
    {
        boolean rval = false;
        synchronized (this.data)
        {
            if (getObjectImpl(key) instanceof Boolean)
            {
                rval = removeImpl(key);
            }
        }
        if (rval)
        {
            fireChanged(key, null);
        }
        return rval;
    }

    /**
     * Converts where it can: a String goes through Bool.parseBoolean, a Number counts as true when
     * intValue is not zero. Example: 0.5 gives intValue 0, so false; 2L gives true; 4294967296L
     * also has intValue 0, so false.
     */
    @Override
    public Boolean getBool(String key)
    {
        Object val = getObjectImpl(key);
        if (val == null)
        {
            return null;
        }
        if (val instanceof Boolean)
        {
            return (Boolean) val;
        }
        if (val instanceof String)
        {
            return Bool.parseBoolean((String) val);
        }
        if (val instanceof Number)
        {
            return ((Number) val).intValue() != 0;
        }
        Logger.getLogger(AbstractConfiguration.class.getName()).log(Level.INFO, "The property {0} is not string instance. The instance is {1}", new Object[]{key, val.getClass()});
        return null;
    }

    /**
     * The same conversions as getBool(String), with the default for absent or unconvertible
     * values.
     */
    @Override
    public boolean getBool(String key, boolean defValue)
    {
        Object val = getObjectImpl(key);
        if (val == null)
        {
            return defValue;
        }
        if (val instanceof Boolean)
        {
            return (Boolean) val;
        }
        if (val instanceof String)
        {
            return Bool.parseBoolean((String) val);
        }
        if (val instanceof Number)
        {
            return ((Number) val).intValue() != 0;
        }
        if (val != null)
        {
            Logger.getLogger(AbstractConfiguration.class.getName()).log(Level.INFO, "The property {0} is not string instance. The instance is {1}", new Object[]{key, val.getClass()});
        }
        return defValue;
    }

    @Override
    public void setNumber(String key, Number value)
    {
        // Null removes the key, but only when the stored value is a Number.
        if (value == null)
        {
            removeNumber(key);
        } else
        {
            setObject(key, value);
        }
    }

    @Override
    public boolean removeNumber(String key)
    {
        boolean rval = false;
        synchronized (this.data)
        {
            if (getObjectImpl(key) instanceof Number)
            {
                rval = removeImpl(key);
            }
        }
        if (rval)
        {
            fireChanged(key, null);
        }
        return rval;
    }

    @Override
    public Number getNumber(String key)
    {
        Object val = getObjectImpl(key);
        if (val == null)
        {
            return null;
        }
        if (val instanceof Number)
        {
            return (Number) val;
        }
        Logger.getLogger(AbstractConfiguration.class.getName()).log(Level.INFO, "The property {0} is not number instance. The instance is {1}", new Object[]{key, val.getClass()});
        return null;
    }

    @Override
    public Number getNumber(String key, Number defValue)
    {
        Object val = getObjectImpl(key);
        if (val instanceof Number)
        {
            return (Number) val;
        }
        if (val != null)
        {
            Logger.getLogger(AbstractConfiguration.class.getName()).log(Level.INFO, "The property {0} is not number instance. The instance is {1}", new Object[]{key, val.getClass()});
        }
        return defValue;
    }

    @Override
    public void setInt(String key, int value)
    {
        // Boxed as Integer. Because equals also compares types, setInt(k, 5) after setLong(k, 5)
        // counts as a change and fires.
        setNumber(key, value);
    }

    /**
     * Any Number is accepted and narrowed with intValue, e.g. 3.9 gives 3.
     */
    @Override
    public int getInt(String key, int defValue)
    {
        Object val = getObjectImpl(key);
        if (val instanceof Number)
        {
            return ((Number) val).intValue();
        }
        if (val != null)
        {
            Logger.getLogger(AbstractConfiguration.class.getName()).log(Level.INFO, "The property {0} is not number instance. The instance is {1}", new Object[]{key, val.getClass()});
        }
        return defValue;
    }

    @Override
    public void setLong(String key, long value)
    {
        setNumber(key, value);
    }

    @Override
    public long getLong(String key, long defValue)
    {
        // Any Number is widened or narrowed with longValue.
        Object val = getObjectImpl(key);
        if (val instanceof Number)
        {
            return ((Number) val).longValue();
        }
        if (val != null)
        {
            Logger.getLogger(AbstractConfiguration.class.getName()).log(Level.INFO, "The property {0} is not number instance. The instance is {1}", new Object[]{key, val.getClass()});
        }
        return defValue;
    }

    @Override
    public void setDouble(String key, double value)
    {
        setNumber(key, value);
    }

    @Override
    public double getDouble(String key, double defValue)
    {
        // Any Number is converted with doubleValue.
        Object val = getObjectImpl(key);
        if (val instanceof Number)
        {
            return ((Number) val).doubleValue();
        }
        if (val != null)
        {
            Logger.getLogger(AbstractConfiguration.class.getName()).log(Level.INFO, "The property {0} is not number instance. The instance is {1}", new Object[]{key, val.getClass()});
        }
        return defValue;
    }

    @Override
    public void setBytes(String key, byte[] value)
    {
        // Null removes the key, but only when the stored value is a byte array.
        if (value == null)
        {
            removeBytes(key);
        } else
        {
            setObject(key, value);
        }
    }

    @Override
    public boolean removeBytes(String key)
    {
        boolean rval = false;
        synchronized (this.data)
        {
            if (getObjectImpl(key) instanceof byte[])
            {
                rval = removeImpl(key);
            }
        }
        if (rval)
        {
            fireChanged(key, null);
        }
        return rval;
    }

    @Override
    public byte[] getBytes(String key)
    {
        // Returns the stored array itself, not a copy.
        Object val = getObjectImpl(key);
        if (val == null)
        {
            return null;
        }
        if (val instanceof byte[])
        {
            return (byte[]) val;
        }
        Logger.getLogger(AbstractConfiguration.class.getName()).log(Level.INFO, "The property {0} is not byte array instance. The instance is {1}", new Object[]{key, val.getClass()});
        return null;
    }

    @Override
    public void setList(String key, List<Object> value)
    {
        // Null removes the key, but only when the stored value is a List.
        if (value == null)
        {
            removeList(key);
        } else
        {
            setObject(key, value);
        }
    }

    @Override
    public boolean removeList(String key)
    {
        boolean rval = false;
        synchronized (this.data)
        {
            if (getObjectImpl(key) instanceof List)
            {
                rval = removeImpl(key);
            }
        }
        if (rval)
        {
            fireChanged(key, null);
        }
        return rval;
    }

    @SuppressWarnings("unchecked")
    @Override
    public List<Object> getList(String key)
    {
        // Returns the stored list itself, so edits to it change the content without marking it
        // dirty or firing.
        Object val = getObjectImpl(key);
        if (val == null)
        {
            return null;
        }
        if (val instanceof List)
        {
            return (List<Object>) val;
        }
        Logger.getLogger(AbstractConfiguration.class.getName()).log(Level.INFO, "The property {0} is not list instance. The instance is {1}", new Object[]{key, val.getClass()});
        return null;
    }

    @Override
    public void setDictionary(String key, Map<String, Object> value)
    {
        // A map stored here may later be wrapped in place by getSubConfiguration.
        if (value == null)
        {
            removeDictionary(key);
        } else
        {
            setObject(key, value);
        }
    }

    @Override
    public boolean removeDictionary(String key)
    {
        boolean rval = false;
        synchronized (this.data)
        {
            if (getObjectImpl(key) instanceof Map)
            {
                rval = removeImpl(key);
            }
        }
        if (rval)
        {
            fireChanged(key, null);
        }
        return rval;
    }

    @SuppressWarnings("unchecked")
    @Override
    public Map<String, Object> getDictionary(String key)
    {
        Object val = getObjectImpl(key);
        if (val == null)
        {
            return null;
        }
        if (val instanceof Map)
        {
            return (Map<String, Object>) val;
        }
        Logger.getLogger(AbstractConfiguration.class.getName()).log(Level.INFO, "The property {0} is not dictionary instance. The instance is {1}", new Object[]{key, val.getClass()});
        return null;
    }

    /**
     * Gets or creates the key's list with putIfAbsent, then adds the listener. removeListener may
     * drop an empty list between those steps, so the check under this object's monitor, the same
     * monitor removeListener uses, finds a list that is no longer mapped and adds the listener
     * again to a fresh list. The same listener may be added twice; fireChanged calls it only once
     * per event.
     */
    @Override
    public void addListener(String key, ConfigurationListener listener)
    {
        List<ConfigurationListener> v = listenersByName.get(key);
        if (v == null)
        {
            List<ConfigurationListener> v1 = new CopyOnWriteArrayList<ConfigurationListener>();
            v = listenersByName.putIfAbsent(key, v1);
            if (v == null)
            {
                v = v1;
            }
        }
        v.add(listener);
        boolean toAddAgain = false;
        synchronized (this)
        {
            if (listenersByName.get(key) != v)
            {
                toAddAgain = true;
            }
        }
        if (toAddAgain)
        {
            addListener(key, listener);
        }
    }

    /**
     * The current value, null if absent, goes to this listener alone, called directly, so an
     * exception from it reaches the caller.
     */
    @Override
    public void addListenerAndFire(String key, ConfigurationListener listener)
    {
        addListener(key, listener);
        Object val = getObject(key);
        listener.changed(this, key, val);
    }

    /**
     * Removes one occurrence. An emptied list is dropped only if it is still empty under the
     * monitor and still mapped to this key, so a list that addListener has just reused is kept.
     */
    @Override
    public void removeListener(String key, ConfigurationListener listener)
    {
        List<ConfigurationListener> v = listenersByName.get(key);
        if (v != null)
        {
            if (!v.remove(listener))
            {
                return;
            }
            if (v.isEmpty())
            {
                synchronized (this)
                {
                    if (v.isEmpty())
                    {
                        listenersByName.remove(key, v);
                    }
                }
            }
        }
    }

    @Override
    public void addListener(ConfigurationListener listener, String... keys)
    {
        for (String key : keys)
        {
            addListener(key, listener);
        }
    }

    @Override
    public void addListenerAndFire(ConfigurationListener listener, String... keys)
    {
        for (String key : keys)
        {
            addListenerAndFire(key, listener);
        }
    }

    @Override
    public void removeListener(ConfigurationListener listener, String... keys)
    {
        for (String string : keys)
        {
            removeListener(string, listener);
        }
    }

    @Override
    public void addListener(ConfigurationListener listener)
    {
        this.listeners.add(listener);
    }

    @Override
    public void removeListener(ConfigurationListener listener)
    {
        // Loops until no occurrence remains, so a listener added several times is fully removed.
        while (this.listeners.remove(listener))
        {
        }
    }

    /**
     * Global listeners are called first, then the key's own listeners. The identity map makes sure
     * a listener registered in both places, or twice, is called once per event. A listener's
     * exception is logged and does not stop the others.
     */
    protected void fireChanged(String key, Object val)
    {
        Map<ConfigurationListener, Boolean> used = new IdentityHashMap<ConfigurationListener, Boolean>();
        List<ConfigurationListener> v = listenersByName.get(key);
        List<ConfigurationListener>[] lists;
        if (v != null)
        {
            lists = new List[]{listeners, v};
        } else
        {
            lists = new List[]{listeners};
        }
        for (List<ConfigurationListener> list : lists)
        {
            for (ConfigurationListener listener : list)
            {
                try
                {
                    if (!used.containsKey(listener))
                    {
                        used.put(listener, Boolean.TRUE);
                        listener.changed(this, key, val);
                    }
                } catch (Throwable ex)
                {
                    Logger.getLogger(AbstractConfiguration.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }
    }

    private void setDirty()
    {
        // Callers hold the data monitor when they call this.
        this.dirty = true;
    }

    /**
     * Used after bulk filling of data in the constructor and in init.
     */
    private void scanMapForConfig(Map<String, Object> map)
    {
        for (Map.Entry<String, Object> entry : map.entrySet())
        {
            String key = entry.getKey();
            Object val = entry.getValue();
            tryToRegisterConfig(key, val);
        }
    }

    /**
     * Catches everything, because an exception escaping a scheduleWithFixedDelay task would stop
     * all later runs.
     */
    private class AsynchroniousSave implements Runnable
    {

        @Override
        public void run()
        {
            try
            {
                saveDirty();
            } catch (Throwable ex)
            {
                Logger.getLogger(AsynchroniousSave.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }
}
