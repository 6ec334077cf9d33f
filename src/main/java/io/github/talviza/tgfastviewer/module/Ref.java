/*
 * Reflection helpers that turn a missing class or member and any reflective failure into null,
 * zero, false, a caller default or a no-op.
 */
package io.github.talviza.tgfastviewer.module;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Reflection helpers that return null or a default value instead of throwing
 * when a class or member is missing.
 */
final class Ref {

    private Ref() {}

    static Class<?> load(ClassLoader cl, String name) {
        try {
            // initialize=false loads the class without running its static initializers.
            return Class.forName(name, false, cl);
        } catch (Throwable t) {
            return null;
        }
    }

    static Method method(Class<?> owner, String name, Class<?>... params) {
        if (owner == null) return null;
        try {
            // Only members declared on owner itself are found; inherited ones need anyField.
            Method m = owner.getDeclaredMethod(name, params);
            m.setAccessible(true);
            return m;
        } catch (Throwable t) {
            return null;
        }
    }

    static Field field(Class<?> owner, String name) {
        if (owner == null) return null;
        try {
            Field f = owner.getDeclaredField(name);
            f.setAccessible(true);
            return f;
        } catch (Throwable t) {
            return null;
        }
    }

    /** Resolves a field declared on the class or inherited from it. */
    static Field anyField(Class<?> owner, String name) {
        Field f = field(owner, name);
        if (f != null) return f;
        if (owner == null) return null;
        // Walks the superclasses and stops before Object, so Object's fields and interface fields
        // are never searched.
        for (Class<?> c = owner.getSuperclass(); c != null && c != Object.class; c = c.getSuperclass()) {
            f = field(c, name);
            if (f != null) return f;
        }
        return null;
    }

    static Object get(Field f, Object target) {
        // A null target also returns null, so static fields cannot be read through this helper.
        if (f == null || target == null) return null;
        try {
            return f.get(target);
        } catch (Throwable t) {
            return null;
        }
    }

    static int getInt(Field f, Object target, int def) {
        Object v = get(f, target);
        // A stored Long 5 yields 5; a missing field, null value or non-number yields def.
        return v instanceof Number ? ((Number) v).intValue() : def;
    }

    static void set(Field f, Object target, Object value) {
        if (f == null || target == null) return;
        try {
            // Failures are swallowed; the caller gets no sign that the write did not happen.
            f.set(target, value);
        } catch (Throwable ignored) {
        }
    }

    static void setInt(Field f, Object target, int value) {
        if (f == null || target == null) return;
        try {
            f.setInt(target, value);
        } catch (Throwable ignored) {
        }
    }

    static Object call(Method m, Object target, Object... args) {
        if (m == null) return null;
        try {
            // Unlike get, a null target is passed through, so static methods can be called; an
            // exception thrown by the invoked method also becomes null.
            return m.invoke(target, args);
        } catch (Throwable t) {
            return null;
        }
    }

    static int callInt(Method m, Object target, Object... args) {
        Object v = call(m, target, args);
        // A failed call returns 0, the same as a real result of 0.
        return v instanceof Number ? ((Number) v).intValue() : 0;
    }

    static long callLong(Method m, Object target, Object... args) {
        Object v = call(m, target, args);
        return v instanceof Number ? ((Number) v).longValue() : 0L;
    }

    static boolean callBool(Method m, Object target, Object... args) {
        Object v = call(m, target, args);
        // Null or a non-Boolean result counts as false.
        return v instanceof Boolean && (Boolean) v;
    }

    static Object newInstance(Class<?> c) {
        if (c == null) return null;
        try {
            // Works only for classes with a no-argument constructor; otherwise null.
            return c.getDeclaredConstructor().newInstance();
        } catch (Throwable t) {
            return null;
        }
    }

    static int asInt(Object o, int def) {
        // intValue truncates, so a Long outside int range comes back changed.
        return o instanceof Number ? ((Number) o).intValue() : def;
    }

    static long asLong(Object o, long def) {
        return o instanceof Number ? ((Number) o).longValue() : def;
    }
}
