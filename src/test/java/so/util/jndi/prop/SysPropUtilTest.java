/*
 * Checks SysPropUtil against the JVM system properties. A value written by setProperty is visible
 * through System.getProperty. An absent key gives null or the given default, the Def methods
 * behave the same way, and an empty key leaves the properties as they were.
 */
package so.util.jndi.prop;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class SysPropUtilTest {

    @Test
    void setPropertyWritesASystemProperty() {
        SysPropUtil.setProperty("so.test.set", "one");
        assertEquals("one", SysPropUtil.getProperty("so.test.set"));
        assertEquals("one", System.getProperty("so.test.set"));
        // A second set replaces the first value.
        SysPropUtil.setProperty("so.test.set", "two");
        assertEquals("two", SysPropUtil.getProperty("so.test.set"));
    }

    @Test
    void getPropertyGivesTheDefaultForAnAbsentKey() {
        // This relies on no such property being set in the test JVM.
        assertNull(SysPropUtil.getProperty("so.test.absent"));
        assertEquals("def", SysPropUtil.getProperty("so.test.absent", "def"));
        System.setProperty("so.test.present", "value");
        assertEquals("value", SysPropUtil.getProperty("so.test.present", "def"));
    }

    @Test
    void defMethodsGoThroughTheSameProvider() {
        SysPropUtil.setPropertyDef("so.test.def", "v");
        assertEquals("v", System.getProperty("so.test.def"));
        assertEquals("v", SysPropUtil.getPropertyDef("so.test.def"));
        assertEquals("v", SysPropUtil.getPropertyDef("so.test.def", "d"));
        assertNull(SysPropUtil.getPropertyDef("so.test.def.absent"));
        assertEquals("d", SysPropUtil.getPropertyDef("so.test.def.absent", "d"));
    }

    @Test
    void anEmptyKeyChangesNothing() {
        // The test compares the number of properties, because a value under an empty key cannot be
        // read back.
        int count = System.getProperties().size();
        SysPropUtil.setProperty("", "v");
        assertEquals(count, System.getProperties().size());
    }
}
