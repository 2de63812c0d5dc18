package com.obterex.sdk.fpx.core.wrapper;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;

import com.obterex.sdk.fpx.core.base.OnWrapperListener;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * One module of the fpx platform, created by BaseWrapperManager from the wrapper config. The
 * lifecycle calls do nothing unless a module needs them.
 */
public abstract class BaseCoreWrapper {

    /** The Android permissions the module needs before its init. */
    public List<String> providerPermission() {
        return Collections.emptyList();
    }

    public abstract void init(Map<String, String> constantsMap, OnWrapperListener onWrapperListener);

    public abstract String getWrapperVersion();

    /** Gets the module's entry of the wrapper config as JSON text. */
    public abstract void attachBaseContext(Application application, Context context, String configJson);

    public void appOnCreate(Context context) {}

    /** Runs one of the module's methods, called by BaseWrapperManager.call. */
    public abstract Object callFunction(String method, Map<String, Object> argsMap);

    public void onStart() {}

    public void onResume() {}

    public void onPause() {}

    public void onStop() {}

    public void onRestart() {}

    public void onDestroy() {}

    public void onNewIntent(Intent intent) {}

    public void onActivityResult(int requestCode, int resultCode, Intent data) {}

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {}

    public void onConfigurationChanged(Configuration newConfig) {}
}
