/*
 * Singleton payment module that creates payment helpers by reflection and forwards lifecycle and
 * login events to them. When ObterexSdk.defaultConfigString is set, initialize reads its "payment"
 * section; otherwise it reads the config argument. Each name in "adapters" that also has its own
 * config object becomes a helper, is initialized with that object and is stored under its
 * lowercased name. If isObterexIap is set, an "fpiap" helper is added with an empty config. The
 * module is marked initialized only after the whole list succeeds.
 */
package com.obterex.sdk.payment;

import android.content.Intent;

import com.obterex.sdk.BaseModule;
import com.obterex.sdk.ObterexSdk;
import com.obterex.sdk.utils.ReflectionUtils;
import com.lorlabex.tools.KGLog;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ObterexPayment extends BaseModule {

    private static final String LOG_TAG = ObterexPayment.class.getSimpleName();

    private static final ObterexPayment instance = new ObterexPayment();

    /**
     * Keyed by lowercased adapter name, so a repeated name replaces the earlier helper; as a
     * HashMap, it forwards events in no set order.
     */
    private Map<String, BasePaymentHelper> paymentHelpers;

    public static ObterexPayment getInstance() {
        return instance;
    }

    private ObterexPayment() {
        KGLog.i(LOG_TAG, "[ObterexPayment]==> build_name: ");
        paymentHelpers = new HashMap<>();
    }

    @Override
    public void initialize(JSONObject config) throws Exception {

        // Re-evaluated on every call, even after initialisation. It needs a "obterex" channel and
        // the fpiap helper class present, and this code never resets it to false.
        if(ObterexSdk.getPackageChannel() != null && ObterexSdk.getPackageChannel().contains("obterex")
            && ReflectionUtils.classExists("com.obterex.sdk.payment.fpiap.ObterexFpiapHelper")){
           ObterexSdk.isObterexIap = true;
        }

        // config is read here even when defaultConfigString supplies the settings, so the argument
        // must be non-null.
        KGLog.i(LOG_TAG, "[ObterexPayment]initialize==> config: " + config.toString());
        // The return comes after the isObterexIap check above, so a repeated call can still turn
        // that flag on.
        if (isModuleInitialized()) {
            return;
        }
        KGLog.e(LOG_TAG, "init ObterexIap isObterexIap:" + ObterexSdk.isObterexIap);

        // The default config takes precedence over the argument; if it has no "payment" key, no
        // helper is registered and the module stays uninitialized.
        if(ObterexSdk.defaultConfigString != null){
            try {
                JSONObject defaultConfigJson = new JSONObject(ObterexSdk.defaultConfigString);
                KGLog.i(LOG_TAG, "[ObterexPayment]initialize==> defaultConfig: " + defaultConfigJson.toString());
                if (defaultConfigJson.has("payment")) {
                    JSONObject paymentConfig = defaultConfigJson.getJSONObject("payment");

                    // A missing "adapters" array throws, the outer catch swallows it, and the
                    // module stays uninitialized.
                    JSONArray adapters = paymentConfig.getJSONArray("adapters");
                    for (int i = 0; i < adapters.length(); i++) {
                        // Names are lowercased, so "GooglePlay" and "googleplay" both look up the
                        // key "googleplay" and map to the same helper.
                        String helperName = adapters.getString(i).toLowerCase();
                        if (paymentConfig.has(helperName)) {
                            JSONObject helperConfig = paymentConfig.getJSONObject(helperName);
                            BasePaymentHelper helper = getHelper(helperName);
                            // If a lookup or a helper's initialize throws, the rest of the loop is
                            // skipped; helpers already stored stay registered, but the module is
                            // not marked initialized.
                            helper.initialize(helperConfig);
                            paymentHelpers.put(helperName, helper);
                        } else {
                            KGLog.e(LOG_TAG, "Payment adapter config error, please check !!!");
                        }
                    }
                    // 启用ObterexIap时额外初始化fpiap
                    try {
                        // This has its own catch, so a missing or failing fpiap helper only logs
                        // and does not stop initialization.
                        if (ObterexSdk.isObterexIap) {
                            BasePaymentHelper iap = getHelper("fpiap");
                            iap.initialize(new JSONObject());
                            paymentHelpers.put("fpiap", iap);
                        }
                    } catch (Throwable e) {
                        KGLog.e(LOG_TAG, "init ObterexIap error:", e);
                    }
                    KGLog.i(LOG_TAG, "Enabled helpers: " + paymentHelpers.keySet());
                    // Keeps only the payment section, not the whole default config.
                    moduleConfig = paymentConfig;
                    moduleInitialized = true;
                }
            }catch (Throwable e){
                e.printStackTrace();
            }
        }else {
            try {
                JSONArray adapters = config.getJSONArray("adapters");
                for (int i = 0; i < adapters.length(); i++) {
                    String helperName = adapters.getString(i).toLowerCase();
                    if (config.has(helperName)) {
                        JSONObject helperConfig = config.getJSONObject(helperName);
                        BasePaymentHelper helper = getHelper(helperName);
                        helper.initialize(helperConfig);
                        paymentHelpers.put(helperName, helper);
                    } else {
                        KGLog.e(LOG_TAG, "Payment adapter config error, please check !!!");
                    }
                }
                KGLog.i(LOG_TAG, "Enabled helpers: " + paymentHelpers.keySet());
                // 启用ObterexIap时额外初始化fpiap
                try {
                    if (ObterexSdk.isObterexIap) {
                        BasePaymentHelper iap = getHelper("fpiap");
                        iap.initialize(new JSONObject());
                        paymentHelpers.put("fpiap", iap);
                    }
                } catch (Throwable e) {
                    KGLog.e(LOG_TAG, "init ObterexIap error:", e);
                }
                // On this path the config argument itself is kept.
                moduleConfig = config;
                moduleInitialized = true;
            }catch (Throwable e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Calls the resolved class's static getInstance with no arguments; reflection failures
     * propagate to the catch in initialize.
     */
    private BasePaymentHelper getHelper(String helperName) throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        String lowerName = helperName.toLowerCase();
        // For example, "googleplay" becomes
        // com.obterex.sdk.payment.googleplay.ObterexGoogleplayHelper. An empty name throws
        // StringIndexOutOfBoundsException.
        String className = String.format("com.obterex.sdk.payment.%s.Obterex%c%sHelper",
                lowerName, Character.toUpperCase(lowerName.charAt(0)), lowerName.substring(1));
        return (BasePaymentHelper) ReflectionUtils.invokeStaticMethod(className, "getInstance", null);
    }

    @Override
    public void onDestroy() {
        // Forwards to each registered helper; if initialize registered none, the map is empty and
        // nothing happens.
        for (String s : paymentHelpers.keySet()) {
            paymentHelpers.get(s).onDestroy();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        for (String s : paymentHelpers.keySet()) {
            paymentHelpers.get(s).onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onUserLogin(String uid) {

        for (String s : paymentHelpers.keySet()) {
            paymentHelpers.get(s).onUserLogin(uid);
        }
    }

    @Override
    public void onUserLogout() {

        for (String s : paymentHelpers.keySet()) {
            paymentHelpers.get(s).onUserLogout();
        }
    }

    @Override
    public void onPause() {
        for (String s : paymentHelpers.keySet()) {
            paymentHelpers.get(s).onPause();
        }
    }

    @Override
    public void onResume() {
        for (String s : paymentHelpers.keySet()) {
            paymentHelpers.get(s).onResume();
        }
    }

    @Override
    public void onStart() {
        for (String s : paymentHelpers.keySet()) {
            paymentHelpers.get(s).onStart();
        }
    }

    @Override
    public boolean isUserLoginRequired() {
        return true;
    }
}
