package com.lorlabex.tools.imgloader.transgorm;

/**
 * Makes a nine-patch of a plain picture: getDivX/getDivY give the stretchable bands (pairs of
 * start, end pixels of the picture) for its width and height. The scale is the window's.
 */
public abstract class TransformTo9Patch {
    protected final float scale;

    public TransformTo9Patch(float scale) {
        this.scale = scale;
    }

    public abstract int[] getDivX(int width);

    public abstract int[] getDivY(int height);
}
