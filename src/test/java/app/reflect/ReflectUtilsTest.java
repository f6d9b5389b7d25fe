/*
 * Checks ReflectUtils.readField: it reads a private field when given the class that declares it,
 * here Base, even on a Child instance, and returns success false with a null value instead of
 * throwing when the named class does not declare the field or cannot be found.
 */
package app.reflect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReflectUtilsTest {

    static class Base {
        private String secret = "s";
    }

    static class Child extends Base {
    }

    @Test
    public void readsAPrivateFieldByItsClassName() {
        ReflectUtils.ReflectResult result = ReflectUtils.readField(new Child(), Base.class.getName(), "secret");
        assertTrue(result.success);
        assertEquals("s", result.value);
    }

    @Test
    public void failuresGiveNoSuccessAndDoNotThrow() {
        ReflectUtils.ReflectResult result = ReflectUtils.readField(new Child(), Child.class.getName(), "secret");
        assertFalse(result.success);
        assertNull(result.value);
        assertFalse(ReflectUtils.readField(new Child(), "no.such.Clazz", "secret").success);
    }
}
