package com.lorlabex.tools;

/**
 * A view sized from a design canvas: its scale and design sizes turned into pixels.
 */
public interface ICalRealScale {
    float currentScale();

    int realSize(float size);

    float realSizeF(float size);

    float calculateScale();
}
