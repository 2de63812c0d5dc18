/*
 * Adapts a cms module to the BaseCoreWrapper contract. The platform's context, init and version
 * calls are forwarded to simpler abstract methods, and callFunction dispatches a call by its name
 * through reflection.
 */
package com.obterex.sdk.fpx.cms;

import android.app.Application;
import android.content.Context;

import com.milavia.sdk.base.log.FunLog;
import com.obterex.sdk.fpx.core.base.OnWrapperListener;
import com.obterex.sdk.fpx.core.wrapper.BaseCoreWrapper;

import java.lang.reflect.Method;
import java.util.Map;

/**
 * The "cms" module of the fpx platform: BaseWrapperManager.call("cms", method, args) runs the
 * subclass's public method of that name taking the args map (cmsInit, cmsOpenUrl, cmsClose ...).
 */
public abstract class CmsTemplate extends BaseCoreWrapper {

    public abstract void attachBaseContext(Context base, String initArgsJsonStr);

    public void init() {
    }

    public abstract void open(Map<String, Object> args);

    public abstract String getName();

    public abstract String getVersion();

    @Override
    public void attachBaseContext(Application application, Context context, String configJson) {
        attachBaseContext(context, configJson);
    }

    @Override
    public void init(Map<String, String> constantsMap, OnWrapperListener onWrapperListener) {
        // The constants map and the listener are dropped; subclasses get only the no-arg init.
        init();
    }

    @Override
    public String getWrapperVersion() {
        return getVersion();
    }

    @Override
    public Object callFunction(String method, Map<String, Object> argsMap) {
        try {
            // getMethod finds only public methods, inherited ones included, whose one parameter is
            // declared exactly as Map. A method taking a HashMap is not found.
            Method function = getClass().getMethod(method, Map.class);
            return function.invoke(this, argsMap);
        } catch (NoSuchMethodException e) {
            FunLog.w("[{0}] no function {1}", getName(), method);
        } catch (Exception e) {
            // Reflection wraps a thrown exception in InvocationTargetException, so the cause is
            // logged when there is one.
            FunLog.e("[{0}] function {1} failed: {2}", getName(), method, String.valueOf(e.getCause() != null ? e.getCause() : e));
        }
        // Null is returned both on failure and from void methods.
        return null;
    }
}
