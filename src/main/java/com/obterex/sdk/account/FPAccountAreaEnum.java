package com.obterex.sdk.account;

/**
 * The area of the game's FP user center (the CN app ids get CN).
 */
public enum FPAccountAreaEnum {
    GLOBAL, CN
}
