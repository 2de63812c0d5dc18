package com.obterex.sdk.fpx.cms;

/**
 * The "cms" module's settings from its wrapper config entry ("extr").
 */
final class Config {
    /** "1" when the player may not close the notice by tapping outside it. */
    public String closeButtonForbid;
}
