/*
 * Loads and drives pluggable modules ("wrappers") declared in config files. attachBaseContext
 * instantiates each declared wrapper by class name and caches it by module name in config order.
 * init then runs a chain: privacy consent, then permission requests, then stats, tools and every
 * cached wrapper's init. call routes an app request to a wrapper by module name, wrapperCallback
 * turns results into a JSON string for the single global listener, and the lifecycle methods
 * forward activity events to every cached wrapper in cache order. attachBaseContext fills the
 * cache, so it must run before init, appOnCreate and call.
 */
package com.obterex.sdk.fpx.core.wrapper;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.text.TextUtils;

import com.milavia.sdk.base.log.FunLog;
import com.obterex.sdk.fpx.core.FPXInternal;
import com.obterex.sdk.fpx.core.base.OnWrapperListener;
import com.obterex.sdk.fpx.core.log_agent.FPXLogAgent;
import com.obterex.sdk.fpx.core.utils.ClassUtils;
import com.obterex.sdk.fpx.core.wrapper.permission.PermissionBaseWrapper;
import com.obterex.sdk.fpx.core.wrapper.privacy.PrivacyBaseWrapper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseWrapperManager {
    /**
     * Insertion order is config order, with permission, stats and tools appended during init. A
     * later put under an existing name replaces the earlier wrapper but keeps its position.
     */
    private final LinkedHashMap<String, BaseCoreWrapper> mWrappersCache = new LinkedHashMap<>();
    /**
     * Assigned only when the loaded fpx config is non-empty; read by getFpxConfig.
     */
    private JSONObject fpxConfigJson;
    /**
     * Set by init. While it is null, wrapperCallback only logs a warning, so results reported
     * before init are not delivered.
     */
    private OnWrapperListener globalWrapperListener;


    private static class InstanceImpl {
        private static final BaseWrapperManager mInstance = new BaseWrapperManager();
    }

    public static BaseWrapperManager getInstance() { return InstanceImpl.mInstance; }

    private BaseWrapperManager() {}


    public void init(Map<String, String> constantsMap, OnWrapperListener onWrapperListener) {
        // An empty cache means attachBaseContext loaded no wrappers. Returning here also leaves
        // the global listener unset.
        if (mWrappersCache.size() <= 0) {
            FunLog.e("init error, may be no config application, or failed to read config file, please check!");
            return;
        }
        globalWrapperListener = onWrapperListener;
        if (mWrappersCache.containsKey("privacy")) {
            FunLog.d("start privacy module");
            BaseCoreWrapper privacyWrapper = mWrappersCache.get("privacy");
            if (privacyWrapper instanceof PrivacyBaseWrapper) {
                FunLog.d("start privacy module init");
                ((PrivacyBaseWrapper) privacyWrapper).init(constantsMap, (status) -> {
                    if (status) {
                        permissionWrapperInit(constantsMap, onWrapperListener);
                    } else {
                        wrapperCallback(
                                "platform",
                                "init",
                                -1004,
                                "privacy refused, fpx module forbid",
                                null
                        );
                    }
                });
            } else {
                // A "privacy" entry that is not a PrivacyBaseWrapper is treated as if there were
                // no consent step.
                FunLog.e("init error, privacy module instanceof error. plz check!");
                permissionWrapperInit(constantsMap, onWrapperListener);
            }
        } else {
            permissionWrapperInit(constantsMap, onWrapperListener);
        }
    }

    private void permissionWrapperInit(Map<String, String> constantsMap, OnWrapperListener onWrapperListener) {
        FunLog.d("start permission module init");
        List<String> permissionList = new ArrayList<>();
        // Permissions are gathered before the permission wrapper is added to the cache, so its own
        // providerPermission is not included.
        for (BaseCoreWrapper wrapperValue: mWrappersCache.values()) {
            permissionList.addAll(wrapperValue.providerPermission());
        }
        // When this class cannot be loaded, init continues without any permission request.
        PermissionBaseWrapper permissionWrapper = ClassUtils.classLoadingPermission("com.obterex.sdk.fpx.permission.PermissionWrapper");
        if (permissionWrapper != null) {
            mWrappersCache.put("permission", permissionWrapper);
            if (permissionList.isEmpty()) {
                coreWrapperInit(constantsMap, onWrapperListener);
            } else {
                // coreWrapperInit runs from the permission wrapper's completion callback, so
                // module init waits for the permission flow to finish.
                permissionWrapper.init(permissionList, () -> coreWrapperInit(constantsMap, onWrapperListener));
            }
        } else { coreWrapperInit(constantsMap, onWrapperListener); }
    }

    private void coreWrapperInit(Map<String, String> constantsMap, OnWrapperListener onWrapperListener) {
        // Stats and tools are initialized and cached first. The loop below initializes the wrappers
        // cached before them (the cached permission wrapper among them), so each init runs once.
        List<BaseCoreWrapper> wrappers = new ArrayList<>(mWrappersCache.values());
        logAgentInit(constantsMap, onWrapperListener);
        toolsInit(constantsMap, onWrapperListener);
        for (BaseCoreWrapper wrapperValue: wrappers) {
            wrapperValue.init(constantsMap, onWrapperListener);
        }
    }

    private void logAgentInit(Map<String, String> constantsMap, OnWrapperListener onWrapperListener) {
        // Stats is optional (tools below is handled the same way): when the class cannot be
        // loaded, the step is skipped and nothing is cached.
        BaseCoreWrapper baseCoreWrapper = ClassUtils.classLoading("com.obterex.sdk.fpx.core.wrapper.stats.StatsWrapper");
        if (baseCoreWrapper != null) {
            baseCoreWrapper.init(constantsMap, onWrapperListener);
            mWrappersCache.put("stats", baseCoreWrapper);
        }
    }

    private void toolsInit(Map<String, String> constantsMap, OnWrapperListener onWrapperListener) {
        BaseCoreWrapper baseCoreWrapper = ClassUtils.classLoading("com.obterex.sdk.fpx.tools.ToolsWrapper");
        if (baseCoreWrapper != null) {
            baseCoreWrapper.init(constantsMap, onWrapperListener);
            mWrappersCache.put("tools", baseCoreWrapper);
        }
    }


    public void attachBaseContext(Application application, Context context) {
        FPXInternal.getInstance().attachBaseContext(application, context);
        // Makes two config reads: the general fpx config, kept for getFpxConfig, and the
        // per-module map whose entries give module_name and module_class_name.
        JSONObject fpxConfigJsonObj = WrapperConfigInternal.getInstance().getFpxConfig(context);
        if (fpxConfigJsonObj != null && fpxConfigJsonObj.length() != 0) {
            fpxConfigJson = fpxConfigJsonObj;
            LinkedHashMap<String, JSONObject> configMap = WrapperConfigInternal.getInstance().getWrapperConfig(context);
            if (configMap != null && !configMap.isEmpty()) {
                for (JSONObject wrapperJsonObj: configMap.values()) {
                    String moduleName = wrapperJsonObj.optString("module_name");
                    BaseCoreWrapper baseCoreWrapper;
                    // The privacy module goes through its own loader and every other module
                    // through classLoading. optString returns "" for a missing key, so equals
                    // never sees null.
                    if (moduleName.equals("privacy")) {
                        baseCoreWrapper = ClassUtils.classLoadingPrivacy(wrapperJsonObj.optString("module_class_name"));
                    } else {
                        baseCoreWrapper = ClassUtils.classLoading(wrapperJsonObj.optString("module_class_name"));
                    }
                    // An entry with an empty module name is dropped even if its class loaded.
                    if (!TextUtils.isEmpty(moduleName) && baseCoreWrapper != null) {
                        mWrappersCache.put(moduleName, baseCoreWrapper);
                        FunLog.d("wrapper: " + moduleName + "_v" + baseCoreWrapper.getWrapperVersion() + " init instance success");
                    } else {
                        FunLog.w("wrapper: " + moduleName + " init instance failed");
                    }
                }
                // This second pass runs only after every module has been instantiated and cached.
                // With two entries named "x", the cache keeps the later instance, and this loop
                // calls its attachBaseContext twice, once with each entry's JSON.
                for (JSONObject wrapperValue : configMap.values()) {
                    String moduleName = wrapperValue.optString("module_name");
                    BaseCoreWrapper wrapper = mWrappersCache.get(moduleName);
                    if (wrapper != null) {
                        wrapper.attachBaseContext(application, context, wrapperValue.toString());
                    }
                }
            } else {
                FunLog.e("init module config file failed, application end");
            }
        } else {
            FunLog.e("init fpx config file failed, application end");
        }
    }

    public void appOnCreate(Context context) {
        FunLog.d(" appOnCreate ");
        // An empty cache is only logged; the loop below then does nothing.
        if (mWrappersCache.size() <= 0) { FunLog.e("don't have a module, please check config file!"); }
        for (BaseCoreWrapper wrapperValue : mWrappersCache.values()) {
            wrapperValue.appOnCreate(context);
        }
    }


    /**
     * argsMap must be non-null because its toString is logged before the lookup. A missing module
     * gets -1001 through the listener and this returns null; a found module returns whatever its
     * callFunction returns.
     */
    public Object call (String moduleName, String method, Map<String, Object> argsMap) {
        FunLog.d("call: " + moduleName + ", " + method);
        FunLog.v(argsMap.toString());
        final BaseCoreWrapper baseCoreWrapper = mWrappersCache.get(moduleName);
        if (baseCoreWrapper != null) {
            return baseCoreWrapper.callFunction(method, argsMap);
        } else {
            wrapperCallback(
                    moduleName,
                    method,
                    -1001,
                    "NoSuchModule, please check whether call moduleName error, or module has forbid",
                    null
            );
            FunLog.w(moduleName + " NoSuchModule, please check whether call moduleName error, or module has forbid");

        }
        return null;
    }


    public Object getFpxConfig(String configKey) {
        // Returns null when no config was loaded or the key is absent; a JSON null value comes
        // back from opt as JSONObject.NULL.
        if (fpxConfigJson == null) { return null; } else if (fpxConfigJson.has(configKey)) { return fpxConfigJson.opt(configKey); } else { return null; }
    }


    /**
     * Builds a JSON object with "code", "msg" and "data" and hands it to the listener as a string.
     * For example, code 1, msg "ok" and a null result give {"code":1,"msg":"ok","data":""}.
     */
    public void wrapperCallback(String moduleName, String methodName, int code, String msg, JSONObject result) {
        try {
            JSONObject resultObj = new JSONObject();
            resultObj.put("code", code);
            resultObj.put("msg", msg);
            resultObj.put("data", result == null ? "" : result);
            if (globalWrapperListener != null) {
                FunLog.d("platform callback success" + " wrapperName:" + moduleName + "  funcName:" + methodName + " result:" + resultObj.toString());
                globalWrapperListener.onModule(moduleName, methodName, resultObj.toString());
            } else FunLog.w("platform callback fail:must set global listener");
        } catch (JSONException e) {
            FunLog.w("platform callback fail:JSONException");
            FunLog.w(e.getMessage());
        }catch (Exception e) {
            FunLog.w("platform callback fail");
            FunLog.w(e.getMessage());
        }
    }




    // all CallBackListeners
    public void onStart() {
        // Each lifecycle method below visits the wrappers in cache order.
        for (BaseCoreWrapper wrapperValue : mWrappersCache.values()) {
            wrapperValue.onStart();
        }
    }

    public void onResume() {
        for (BaseCoreWrapper wrapperValue : mWrappersCache.values()) {
            wrapperValue.onResume();
        }
        // Called after the wrappers; FPXLogAgent ignores it until its own init has run.
        FPXLogAgent.getInstance().onResume();
    }

    public void onPause() {
        for (BaseCoreWrapper wrapperValue : mWrappersCache.values()) {
            wrapperValue.onPause();
        }
    }

    public void onStop() {
        for (BaseCoreWrapper wrapperValue : mWrappersCache.values()) {
            wrapperValue.onStop();
        }
        FPXLogAgent.getInstance().onStop();
    }

    public void onRestart() {
        for (BaseCoreWrapper wrapperValue : mWrappersCache.values()) {
            wrapperValue.onRestart();
        }
    }

    public void onNewIntent(Intent intent) {
        for (BaseCoreWrapper wrapperValue : mWrappersCache.values()) {
            wrapperValue.onNewIntent(intent);
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (BaseCoreWrapper wrapperValue : mWrappersCache.values()) {
            wrapperValue.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        for (BaseCoreWrapper wrapperValue : mWrappersCache.values()) {
            wrapperValue.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    public void onConfigurationChanged(Configuration newConfig) {
        for (BaseCoreWrapper wrapperValue : mWrappersCache.values()) {
            wrapperValue.onConfigurationChanged(newConfig);
        }
    }

    public void onDestroy() {
        for (BaseCoreWrapper wrapperValue : mWrappersCache.values()) {
            wrapperValue.onDestroy();
        }
    }

}
