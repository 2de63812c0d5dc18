/*
 * Text view that can draw its text with a shadow, with a shader such as a gradient, or with both.
 * onDraw switches the paint between the two effects and draws the text once for each effect that
 * is set, so with both set, a shaded pass lies over a shadowed pass.
 */
package com.lorlabex.giftstore.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Shader;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class KGTextView extends AppCompatTextView{

    /**
     * Kept apart from the paint so onDraw can apply it only in the shadow pass.
     */
    private KGShadowLayer mKgShadowLayer;
    private Shader mKgShader;
    public KGTextView(Context context) {
        super(context);
    }

    public KGTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public KGTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setKgShadowLayer(float radius, float dx, float dy, int shadowColor) {
        mKgShadowLayer = new KGShadowLayer(radius,dx,dy,shadowColor);
    }

    public void setKgShader(Shader shader) {
        this.mKgShader = shader;
        // A shader drawn before stays on the paint, which the plain draw uses.
        if (shader == null) getPaint().setShader(null);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // With neither effect set, the normal single draw is used and the paint is left as it is.
        if (mKgShadowLayer == null && mKgShader == null) {
            super.onDraw(canvas);
            return;
        }
        if (mKgShadowLayer != null) {
            getPaint().setShadowLayer(mKgShadowLayer.radius,mKgShadowLayer.dx,mKgShadowLayer.dy,mKgShadowLayer.shadowColor);
            getPaint().setShader(null);
            super.onDraw(canvas);
        }
        // Drawn after the shadow pass over the same glyphs, with the shadow removed so the shaded
        // text casts none of its own.
        if (mKgShader != null) {
            getPaint().clearShadowLayer();
            getPaint().setShader(mKgShader);
            super.onDraw(canvas);
        }
    }

    /**
     * Holds the four setShadowLayer arguments until onDraw applies them.
     */
    private static class KGShadowLayer {
        private float radius,dx,dy;
        private int shadowColor;

        public KGShadowLayer(float radius, float dx, float dy, int shadowColor) {
            this.radius = radius;
            this.dx = dx;
            this.dy = dy;
            this.shadowColor = shadowColor;
        }
    }
}
