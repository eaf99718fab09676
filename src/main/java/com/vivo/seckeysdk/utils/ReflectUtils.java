/*
 * Each helper wraps one java.lang.reflect step in a catch of Throwable that logs the failure and
 * answers null. Callers therefore never get an exception and must check for null. A null answer
 * also comes back when the reached method itself returns null or is void, so null alone does not
 * prove a failure.
 */
package com.vivo.seckeysdk.utils;

import java.lang.reflect.Field;

/**
 * Reflection on platform classes that the SDK does not link against. Every call answers null when
 * the class, member or call fails.
 */
public final class ReflectUtils {
    private ReflectUtils() {
    }

    public static Object invokeStaticMethod(String className, String method, Class[] types, Object[] args) {
        // A null target is what Method.invoke takes for a static method.
        return invokeMethod(className, method, null, types, args);
    }

    public static Object invokeMethod(String className, String method, Object target, Class[] types, Object[] args) {
        try {
            // The inner overload catches its own failures, so this catch only sees Class.forName
            // failing.
            return invokeMethod(Class.forName(className), method, target, types, args);
        } catch (Throwable t) {
            Logger.error(Constants.TAG, "no class " + className + ": " + t);
            return null;
        }
    }

    public static Object invokeMethod(Class cls, String method, Object target, Class[] types, Object[] args) {
        try {
            // getMethod finds public methods only, inherited ones included, and types must match
            // the declared parameter types exactly.
            return cls.getMethod(method, types).invoke(target, args);
        } catch (Throwable t) {
            Logger.error(Constants.TAG, "invoke " + cls.getName() + "." + method + " failed: " + t);
            return null;
        }
    }

    /**
     * Reads a field, private ones included.
     */
    public static Object getFieldValue(String className, Object target, String fieldName) {
        try {
            // getDeclaredField does not search superclasses; for a static field, target is ignored
            // and may be null.
            Field field = Class.forName(className).getDeclaredField(fieldName);
            field.setAccessible(true);
            return field.get(target);
        } catch (Throwable t) {
            Logger.error(Constants.TAG, "read " + className + "." + fieldName + " failed: " + t);
            return null;
        }
    }

    public static Object newInstance(String className) {
        try {
            // Needs a no-argument constructor. The constructor is not made accessible, so a
            // non-public one fails and null is answered.
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (Throwable t) {
            Logger.error(Constants.TAG, "create " + className + " failed: " + t);
            return null;
        }
    }
}
