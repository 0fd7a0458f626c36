// Stand-in for SpinKitView of the Android-SpinKit library (com.github.ybq.android.spinkit), written from
// this app's callers: a busy spinner, a ring of dots whose brightest dot goes round, redrawn every frame
// while the view is shown.
package com.github.ybq.android.spinkit;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AnimationUtils;

public class SpinKitView extends View {

    private static final int DOTS = 8;
    private static final long TURN_MILLIS = 1000;
    private static final int COLOR = Color.rgb(66, 133, 244);

    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public SpinKitView(Context context, AttributeSet attrs) {
        super(context, attrs);
        dotPaint.setColor(COLOR);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int preferred = (int) (32 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(resolveSize(preferred, widthMeasureSpec), resolveSize(preferred, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        float size = Math.min(width, height);
        if (size <= 0) {
            return;
        }
        float cx = getPaddingLeft() + width / 2f;
        float cy = getPaddingTop() + height / 2f;
        float dotRadius = size / 10f;
        float ringRadius = size / 2f - dotRadius;

        long now = AnimationUtils.currentAnimationTimeMillis();
        int lead = (int) ((now % TURN_MILLIS) * DOTS / TURN_MILLIS);
        for (int i = 0; i < DOTS; i++) {
            double angle = 2 * Math.PI * i / DOTS - Math.PI / 2;
            // The dot at the lead is opaque; the ones behind it fade out.
            int behind = (lead - i + DOTS) % DOTS;
            dotPaint.setAlpha(255 - behind * 200 / DOTS);
            canvas.drawCircle(cx + (float) (ringRadius * Math.cos(angle)),
                    cy + (float) (ringRadius * Math.sin(angle)), dotRadius, dotPaint);
        }
        if (isShown()) {
            postInvalidateOnAnimation();
        }
    }
}
