// Stand-in for SnowfallView of the android-snowfall library (com.jetradarmobile.snowfall), written from
// this app's callers: white flakes that fall and drift across the view, redrawn every frame while it is
// shown; a flake that leaves the bottom comes back in at the top.
package com.jetradarmobile.snowfall;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AnimationUtils;

import java.util.Random;

/**
 * Draws 120 white circles with fixed ranges of size, speed and opacity, and custom XML attributes
 * are ignored. The library's SnowfallView, unlike this one, reads attributes such as
 * snowflakesNum.
 */
public class SnowfallView extends View {

    private static final int FLAKES = 120;

    private final Paint flakePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Random random = new Random();
    private final float density;

    private final float[] x = new float[FLAKES];
    private final float[] y = new float[FLAKES];
    private final float[] radius = new float[FLAKES];
    private final float[] fallSpeed = new float[FLAKES];
    private final float[] driftSpeed = new float[FLAKES];
    private final int[] alpha = new int[FLAKES];
    private long lastFrame;

    public SnowfallView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
        flakePaint.setColor(Color.WHITE);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        for (int i = 0; i < FLAKES; i++) {
            placeFlake(i, w, random.nextFloat() * h);
        }
        lastFrame = 0;
    }

    private void placeFlake(int i, int width, float top) {
        x[i] = random.nextFloat() * width;
        y[i] = top;
        radius[i] = (1f + random.nextFloat() * 3f) * density;
        // Bigger flakes fall faster, in pixels per second.
        fallSpeed[i] = (20f + radius[i] / density * 25f) * density;
        driftSpeed[i] = (random.nextFloat() - 0.5f) * 30f * density;
        alpha[i] = 150 + random.nextInt(106);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        if (width <= 0 || height <= 0) {
            return;
        }
        long now = AnimationUtils.currentAnimationTimeMillis();
        float seconds = lastFrame == 0 ? 0f : Math.min(0.1f, (now - lastFrame) / 1000f);
        lastFrame = now;
        for (int i = 0; i < FLAKES; i++) {
            y[i] += fallSpeed[i] * seconds;
            x[i] += driftSpeed[i] * seconds;
            if (y[i] - radius[i] > height) {
                placeFlake(i, width, -radius[i]);
            } else if (x[i] < -radius[i]) {
                x[i] += width + 2 * radius[i];
            } else if (x[i] > width + radius[i]) {
                x[i] -= width + 2 * radius[i];
            }
            flakePaint.setAlpha(alpha[i]);
            canvas.drawCircle(x[i], y[i], radius[i], flakePaint);
        }
        if (isShown()) {
            postInvalidateOnAnimation();
        } else {
            lastFrame = 0;
        }
    }
}
