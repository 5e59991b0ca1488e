/*
 * Finds a declared method of any visibility in a class or its superclasses, and turns off its
 * access checks.
 */
package tiny.lib.misc.reflect;

import java.lang.reflect.Method;

/**
 * Reflection helpers.
 */
public final class Reflection {
    private Reflection() {
    }

    /**
     * The method of the class (or of a superclass) with the name and parameter types, made
     * accessible.
     */
    public static Method method(Class<?> type, String name, Class<?>... parameterTypes) throws NoSuchMethodException {
        // The first class that declares a match wins, so a subclass override is found before the
        // method it overrides; interfaces are never searched.
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Method method = c.getDeclaredMethod(name, parameterTypes);
                method.setAccessible(true);
                return method;
            } catch (NoSuchMethodException e) {
                // look in the superclass
            }
        }
        throw new NoSuchMethodException(type.getName() + "." + name);
    }
}
