/*
 * Looks up classes and calls static or instance methods by name through reflection. Both call
 * paths share findMethod, which uses the exact parameter types when they are given and otherwise
 * the first public method, inherited ones included, whose name and argument count match; a
 * NoSuchMethodException is raised when nothing matches.
 */
package com.obterex.sdk.utils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ReflectionUtils {

    public static boolean classExists(String className) {
        try {
            Class.forName(className);
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    /** Calls a static method; with null types, the public method of that name that takes as many arguments. */
    public static Object invokeStaticMethod(String className, String methodName, Class<?>[] types, Object... args)
            throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        return findMethod(Class.forName(className), methodName, types, args).invoke(null, args);
    }

    public static Object invokeInstanceMethod(Object target, String methodName, Class<?>[] types, Object... args)
            throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        // The method is looked up on the target's runtime class, not on a declared type.
        return findMethod(target.getClass(), methodName, types, args).invoke(target, args);
    }

    private static Method findMethod(Class<?> cls, String methodName, Class<?>[] types, Object[] args) throws NoSuchMethodException {
        Method method = null;
        if (types != null) {
            method = cls.getMethod(methodName, types);
        } else {
            int count = args == null ? 0 : args.length;
            // When several overloads share the name and argument count, the one taken depends on
            // the order getMethods returns, which is not fixed; null args counts as zero
            // arguments.
            for (Method m : cls.getMethods()) {
                if (m.getName().equals(methodName) && m.getParameterTypes().length == count) {
                    method = m;
                    break;
                }
            }
            if (method == null) {
                throw new NoSuchMethodException(cls.getName() + "." + methodName);
            }
        }
        method.setAccessible(true);
        return method;
    }
}
