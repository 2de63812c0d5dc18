/*
 * Turns class names from the wrapper config into module instances by reflection, preferring a
 * singleton accessor over a new object.
 */
package com.obterex.sdk.fpx.core.utils;

import com.milavia.sdk.base.log.FunLog;
import com.obterex.sdk.fpx.core.wrapper.BaseCoreWrapper;
import com.obterex.sdk.fpx.core.wrapper.permission.PermissionBaseWrapper;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * Creates the wrappers named in the config: a class's static getInstance() when it has one, else
 * its no-arg constructor. Null when the class is absent or of the wrong type.
 */
public final class ClassUtils {
    private ClassUtils() {}

    public static BaseCoreWrapper classLoading(String className) {
        return load(className, BaseCoreWrapper.class);
    }

    /**
     * Checks the same way as classLoading: the result only has to be a BaseCoreWrapper, not a
     * privacy wrapper.
     */
    public static BaseCoreWrapper classLoadingPrivacy(String className) {
        return load(className, BaseCoreWrapper.class);
    }

    public static PermissionBaseWrapper classLoadingPermission(String className) {
        return load(className, PermissionBaseWrapper.class);
    }

    private static <T> T load(String className, Class<T> type) {
        try {
            Class<?> cls = Class.forName(className);
            Object instance;
            try {
                Method getInstance = cls.getMethod("getInstance");
                // A public getInstance that is not static, or that returns null, falls through to
                // the constructor.
                instance = Modifier.isStatic(getInstance.getModifiers()) ? getInstance.invoke(null) : null;
            } catch (NoSuchMethodException e) {
                instance = null;
            }
            if (instance == null) {
                // Needs a no-arg constructor. getDeclaredConstructor also finds a non-public one,
                // but newInstance then throws unless it is accessible from here.
                instance = cls.getDeclaredConstructor().newInstance();
            }
            return type.isInstance(instance) ? type.cast(instance) : null;
        } catch (Throwable e) {
            FunLog.d("[ClassUtils] {0} not loaded: {1}", className, String.valueOf(e));
            return null;
        }
    }
}
