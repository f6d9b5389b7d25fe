package app.reflect;

import android.util.Log;

import app.logging.LogUtils;

import java.lang.reflect.Field;

/**
 * Reflection helper that reports failure through a result object instead of throwing.
 */
public class ReflectUtils {

    /** The logging priority level used by all `operations`. **/
    private static int logPriority = Log.VERBOSE;

    public static int flags = 0;

    public static class ReflectResult {
        /** contains the value read from the field. */
        public Object value;
        /** true only if `value` is valid. */
        public boolean success;
    }

    /**
     * reads the instance field with the given name from the given `object` where its class is `clazzName`,
     * and gets the value of the field.
     * The result is described by returning a `ReflectResult` whose `value` is the object value read from the field,
     * when `success` is true. [Note] No exception will be thrown.
     *
     * @param object    The object to inspect.
     * @param clazzName The class where the field belongs to in the hierarchy of the `object`.
     * @param fieldName The name of the field to get.
     */
    public static ReflectResult readField(Object object, String clazzName, String fieldName) {
        ReflectResult result = new ReflectResult();
        try {
            // The class is looked up by name and getDeclaredField does not search superclasses, so
            // the field must be declared on exactly this class.
            Class<?> clazz = Class.forName(clazzName);
            Field field = clazz.getDeclaredField(fieldName);
            // Needed so that private fields can be read.
            field.setAccessible(true);
            // For an instance field a null object throws here, and the catch below handles it.
            result.value = field.get(object);
            result.success = true;
        } catch (Exception e) {
            // Any failure (unknown class, missing field, wrong object type) is only logged,
            // leaving success false and value null.
            LogUtils.logLevel(
                    logPriority, "ReflectUtils",
                    "Exception: " + e
            );
            LogUtils.logLevel(
                    logPriority, "ReflectUtils",
                    "object:" + object + ", clazzName:" + clazzName + ", fieldName" + fieldName
            );
        }
        return result;
    }
}
