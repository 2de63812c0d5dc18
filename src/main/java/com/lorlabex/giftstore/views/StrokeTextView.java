package com.lorlabex.giftstore.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Layout;
import android.view.Gravity;

/**
 * A KGTextView with an outline: the text is drawn once as a stroke of the given colour and width,
 * then as usual on top.
 */
public class StrokeTextView extends KGTextView {
    private int strokeColor;
    private float strokeWidth;

    public StrokeTextView(Context context) {
        super(context);
    }

    public void setKGTypeface(Typeface typeface) {
        setTypeface(typeface);
    }

    public void setStroke(int color, float width) {
        strokeColor = color;
        strokeWidth = width;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Layout layout = getLayout();
        if (strokeWidth > 0 && layout != null) {
            // The outline pass draws the text layout with a stroking paint at the place TextView
            // puts the text (its paddings and vertical gravity).
            Paint paint = getPaint();
            int color = paint.getColor();
            Paint.Style style = paint.getStyle();
            float width = paint.getStrokeWidth();
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(strokeWidth);
            paint.setColor(strokeColor);
            int box = getHeight() - getExtendedPaddingTop() - getExtendedPaddingBottom();
            int gravity = getGravity() & Gravity.VERTICAL_GRAVITY_MASK;
            int offset = gravity == Gravity.CENTER_VERTICAL ? (box - layout.getHeight()) / 2 : gravity == Gravity.BOTTOM ? box - layout.getHeight() : 0;
            canvas.save();
            canvas.translate(getCompoundPaddingLeft() - getScrollX(), getExtendedPaddingTop() + offset - getScrollY());
            layout.draw(canvas);
            canvas.restore();
            paint.setStyle(style);
            paint.setStrokeWidth(width);
            paint.setColor(color);
        }
        super.onDraw(canvas);
    }
}
