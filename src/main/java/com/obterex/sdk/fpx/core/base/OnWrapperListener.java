package com.obterex.sdk.fpx.core.base;

/**
 * The game's listener: hears each module's callback as {"code","msg","data"} JSON text.
 */
public interface OnWrapperListener {
    void onModule(String moduleName, String methodName, String resultJson);
}
