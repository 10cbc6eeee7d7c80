/*
 * Tests AbstractConfiguration through MapConfiguration and a subclass that saves. It covers typed
 * getters with their defaults and type checks, typed removal, replace, listeners that fire only on
 * real changes, sub-configurations that report changes to their holder, and non-saved contexts.
 * The saving tests supply their own save and loadImpl and call init before use. They check that
 * close saves only a changed map, and that close waits for a save that is already running.
 */
package so.util.config.impl;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.junit.jupiter.api.Test;

import so.util.Context;
import so.util.config.Configuration;
import so.util.config.ConfigurationListener;

class MapConfigurationTest
{

    /**
     * Records each call as "key=value".
     */
    static class Recorder implements ConfigurationListener
    {

        /**
         * Keeps the calls in order. A null value, as after a remove, is written as "null".
         */
        final List<String> calls = new ArrayList<String>();

        @Override
        public void changed(Configuration src, String key, Object value)
        {
            calls.add(key + "=" + value);
        }
    }

    @Test
    void typedValuesAreSetReadAndRemoved()
    {
        // A null map is accepted. The configuration starts empty, as the exact key set checked
        // below shows.
        Configuration cfg = new MapConfiguration(null);
        cfg.setString("s", "v");
        cfg.setBool("b", true);
        cfg.setInt("i", 7);
        cfg.setLong("l", 8L);
        cfg.setDouble("d", 1.5);
        byte[] bytes = {1, 2};
        cfg.setBytes("y", bytes);
        List<Object> list = new ArrayList<Object>(Arrays.<Object>asList("a"));
        cfg.setList("li", list);
        Map<String, Object> dict = new HashMap<String, Object>();
        cfg.setDictionary("m", dict);

        assertEquals("v", cfg.getString("s"));
        assertEquals("x", cfg.getString("none", "x"));
        // Getters are typed: "i" holds an Integer, so getString gives null instead of converting
        // it.
        assertNull(cfg.getString("i"));
        assertEquals(Boolean.TRUE, cfg.getBool("b"));
        assertTrue(cfg.getBool("none", true));
        // The Integer is returned as it was stored, so it equals a boxed 7.
        assertEquals(7, cfg.getNumber("i"));
        assertEquals(3, cfg.getNumber("none", 3));
        assertEquals(7, cfg.getInt("i", 0));
        assertEquals(8L, cfg.getLong("l", 0L));
        assertEquals(1.5, cfg.getDouble("d", 0), 0);
        // A key that holds a non-number gives the default, with no error.
        assertEquals(-1, cfg.getInt("s", -1));
        // Byte arrays, lists and maps are kept by reference and not copied.
        assertSame(bytes, cfg.getBytes("y"));
        assertSame(list, cfg.getList("li"));
        assertSame(dict, cfg.getDictionary("m"));
        assertEquals(new HashSet<String>(Arrays.asList("s", "b", "i", "l", "d", "y", "li", "m")), cfg.keys());
        int n = 0;
        // Iterating the configuration yields as many keys as keys() holds, and each of them is
        // found there.
        for (String key : cfg)
        {
            assertTrue(cfg.keys().contains(key));
            n++;
        }
        assertEquals(8, n);

        // A typed remove of a key holding another type leaves it.
        assertFalse(cfg.removeString("i"));
        assertFalse(cfg.removeNumber("s"));
        assertFalse(cfg.removeBool("s"));
        assertFalse(cfg.removeBytes("s"));
        assertFalse(cfg.removeList("s"));
        assertFalse(cfg.removeDictionary("s"));
        assertTrue(cfg.removeString("s"));
        assertTrue(cfg.removeBool("b"));
        assertTrue(cfg.removeNumber("i"));
        assertTrue(cfg.removeBytes("y"));
        assertTrue(cfg.removeList("li"));
        assertTrue(cfg.removeDictionary("m"));
        // The untyped remove deletes a value of any type. A second call finds nothing and gives
        // false.
        assertTrue(cfg.remove("l"));
        assertFalse(cfg.remove("l"));
        assertEquals(new HashSet<String>(Arrays.asList("d")), cfg.keys());

        // replace compares the expected value with the current one. 2.5 does not match 1.5, so
        // nothing changes.
        assertFalse(cfg.replace("d", 2.5, 3.5));
        assertTrue(cfg.replace("d", 1.5, 3.5));
        assertEquals(3.5, cfg.getDouble("d", 0), 0);
    }

    @Test
    void getBoolReadsStringsAndNumbers()
    {
        Configuration cfg = new MapConfiguration(null);
        cfg.setString("a", "TRUE");
        cfg.setString("b", "1");
        cfg.setString("c", "0");
        cfg.setString("d", "no");
        cfg.setInt("e", 2);
        cfg.setInt("f", 0);
        // Strings follow the Bool.parseBoolean rule: "TRUE" in any case, or a nonzero whole
        // number.
        assertTrue(cfg.getBool("a"));
        assertTrue(cfg.getBool("b"));
        assertFalse(cfg.getBool("c"));
        // A String that reads as neither gives false, not the default.
        assertFalse(cfg.getBool("d", true));
        // Numbers count as true when they are nonzero.
        assertTrue(cfg.getBool("e", false));
        assertFalse(cfg.getBool("f"));
    }

    @Test
    void listenersGetEachRealChange()
    {
        Configuration cfg = new MapConfiguration(null);
        Recorder global = new Recorder();
        Recorder perKey = new Recorder();
        cfg.addListener(global);
        cfg.addListener(perKey, "k");
        cfg.setString("k", "1");
        // Setting an equal value again fires no listener, which is why "k=1" appears only once.
        cfg.setString("k", "1");
        cfg.setString("other", "2");
        // A remove fires the listeners with a null value.
        cfg.remove("k");
        assertEquals(Arrays.asList("k=1", "other=2", "k=null"), global.calls);
        assertEquals(Arrays.asList("k=1", "k=null"), perKey.calls);

        Recorder fired = new Recorder();
        // The listener is called at once with the current value of "other", before any change
        // happens.
        cfg.addListenerAndFire(fired, "other");
        assertEquals(Arrays.asList("other=2"), fired.calls);

        cfg.removeListener(global);
        cfg.removeListener(perKey, "k");
        cfg.setString("k", "3");
        // The counts have not changed: neither removed listener saw "k=3".
        assertEquals(3, global.calls.size());
        assertEquals(2, perKey.calls.size());
    }

    @Test
    void subConfigurationChangesReachTheHolder()
    {
        Configuration cfg = new MapConfiguration(null);
        // A dictionary value is what getSubConfiguration wraps, and the same wrapper is returned
        // on each call.
        cfg.setDictionary("sub", new HashMap<String, Object>());
        Configuration sub = cfg.getSubConfiguration("sub");
        assertNotNull(sub);
        assertSame(sub, cfg.getSubConfiguration("sub"));
        Recorder rec = new Recorder();
        cfg.addListener(rec);
        sub.setString("x", "1");
        // A change inside the sub-configuration reaches the holder's listener as a change of
        // "sub", with the sub-configuration as the value.
        assertEquals(Arrays.asList("sub=" + sub), rec.calls);
        assertEquals("1", cfg.getSubConfiguration("sub").getString("x"));

        Configuration created = cfg.getAndCreatedIfAbsentSubConfiguration("new");
        assertSame(created, cfg.getAndCreatedIfAbsentSubConfiguration("new"));
        // Creating an absent sub-configuration fires once. The second call finds it and fires
        // nothing.
        assertEquals(Arrays.asList("sub=" + sub, "new=" + created), rec.calls);
    }

    @Test
    void nonSavedContextIsOnePerKey()
    {
        Configuration cfg = new MapConfiguration(null);
        Context ctx = cfg.getAndCreateIfAbsentNonSavedContext("c");
        assertNotNull(ctx);
        assertSame(ctx, cfg.getAndCreateIfAbsentNonSavedContext("c"));
        assertSame(ctx, cfg.getNonSavedContext("c"));
        cfg.setString("s", "v");
        // A key that holds an ordinary value gives no context.
        assertNull(cfg.getNonSavedContext("s"));
    }

    /**
     * Stands for a caller's configuration, saved by the library's save thread or on close.
     */
    static class SavedConfiguration extends AbstractConfiguration
    {

        /**
         * The list is synchronized because, in the last test, the save thread and the closing
         * thread both add to it.
         */
        final List<Map<String, Object>> saves = Collections.synchronizedList(new ArrayList<Map<String, Object>>());

        @Override
        protected void save(Map<String, Object> data)
        {
            saves.add(data);
        }

        @Override
        protected Map<String, Object> loadImpl(boolean[] needsSave)
        {
            // loadImpl returns a fresh map on each load, so every instance starts with only "a".
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("a", "1");
            return map;
        }
    }

    @Test
    void closeSavesOnlyAChangedMap()
    {
        SavedConfiguration unchanged = new SavedConfiguration();
        // init fills the map from loadImpl before anything is read.
        unchanged.init();
        assertEquals("1", unchanged.getString("a"));
        unchanged.close();
        // Loading alone does not mark the map as changed, so close saves nothing.
        assertTrue(unchanged.saves.isEmpty());

        SavedConfiguration changed = new SavedConfiguration();
        changed.init();
        changed.setString("b", "2");
        changed.close();
        Map<String, Object> expected = new HashMap<String, Object>();
        expected.put("a", "1");
        expected.put("b", "2");
        // There is exactly one save, and it holds both the loaded entry and the entry that was
        // set.
        assertEquals(Arrays.asList(expected), changed.saves);
    }

    @Test
    void closeWaitsForARunningSaveSoTheNewestDataIsSavedLast() throws Exception
    {
        final CountDownLatch started = new CountDownLatch(1);
        final CountDownLatch release = new CountDownLatch(1);
        final SavedConfiguration cfg = new SavedConfiguration()
        {
            @Override
            protected void save(Map<String, Object> data)
            {
                // Only the first save blocks, until the test releases it. Later saves run straight
                // through.
                if (started.getCount() > 0)
                {
                    started.countDown();
                    try
                    {
                        release.await();
                    } catch (InterruptedException ex)
                    {
                        throw new RuntimeException(ex);
                    }
                }
                super.save(data);
            }
        };
        cfg.init();
        cfg.setString("b", "old");
        // Stands for the save thread, which runs saveDirty.
        Thread saver = new Thread()
        {
            @Override
            public void run()
            {
                cfg.saveDirty();
            }
        };
        saver.start();
        // From here on, the saver is held inside save with "old", so the next change happens while
        // a save is running.
        started.await();
        cfg.setString("b", "new");
        Thread closer = new Thread()
        {
            @Override
            public void run()
            {
                cfg.close();
            }
        };
        closer.start();
        // Lets close start while the first save is still held. The test expects close to wait, not
        // to save ahead of it.
        closer.join(300);
        release.countDown();
        closer.join();
        saver.join();
        // The blocked save comes first and the save from close comes second, so "new" is the last
        // value written and the older data cannot overwrite it.
        assertEquals(2, cfg.saves.size());
        assertEquals("new", cfg.saves.get(1).get("b"));
    }
}
