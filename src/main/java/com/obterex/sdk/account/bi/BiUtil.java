package com.obterex.sdk.account.bi;

import com.obterex.sdk.bi.ObterexBi;
import com.obterex.sdk.utils.LocalStorageUtils;
import com.lorlabex.tools.JsonUtil;

import org.json.JSONObject;

/**
 * BI events of the FP user center's role switch and role bind (sent only when the user center is
 * in use).
 */
public class BiUtil {
    private static final String KEY_LAST_USE = "fp_user_center_last_use";

    /** Records when the role manager was last used to pick a role. */
    public static void saveLastUse() {
        LocalStorageUtils.save(KEY_LAST_USE, System.currentTimeMillis());
    }

    /** @param ok 1 for a switch that succeeded, 0 for one that failed with msg */
    public static void biSwitchRole(String snsId, int ok, String msg) {
        trace("fp_account_switch_role", snsId, ok, msg);
    }

    /** @param ok 1 for a bind that succeeded, 0 for one that failed with msg */
    public static void biBindRole(String snsId, int ok, String msg) {
        trace("fp_account_bind_role", snsId, ok, msg);
    }

    private static void trace(String event, String snsId, int ok, String msg) {
        JSONObject detail = new JSONObject();
        JsonUtil.put(detail, "sns_id", snsId);
        JsonUtil.put(detail, "result", ok);
        JsonUtil.put(detail, "msg", msg);
        JsonUtil.put(detail, "last_use", LocalStorageUtils.retrieveLong(KEY_LAST_USE, 0));
        ObterexBi.getInstance().traceEvent(event, detail);
    }
}
