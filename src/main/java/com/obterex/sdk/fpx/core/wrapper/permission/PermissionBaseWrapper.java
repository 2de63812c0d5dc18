package com.obterex.sdk.fpx.core.wrapper.permission;

import com.obterex.sdk.fpx.core.wrapper.BaseCoreWrapper;

import java.util.List;

/**
 * The permission module: requests the modules' permissions, then lets their init run.
 */
public abstract class PermissionBaseWrapper extends BaseCoreWrapper {

    public abstract void init(List<String> permissions, OnPermissionListener listener);

    public interface OnPermissionListener {
        void onFinished();
    }
}
