// Stand-in for DonutProgress of the circle-progress library (com.github.lzyzsd.circleprogress), written
// from this app's callers: a ring filled in proportion to progress / max, with prefix + progress + suffix
// written in its middle.
package com.github.lzyzsd.circleprogress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class DonutProgress extends View {

    private static final int RING_COLOR = Color.rgb(224, 224, 224);
    private static final int PROGRESS_COLOR = Color.rgb(66, 133, 244);
    private static final int TEXT_COLOR = Color.rgb(66, 133, 244);

    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF ringBox = new RectF();

    private int max = 100;
    private float progress;
    private String prefixText = "";
    private String suffixText = "%";

    public DonutProgress(Context context, AttributeSet attrs) {
        // The attrs are only handed to View here; the library's own DonutProgress also reads its
        // styled attributes (colors, max, progress, texts) from them, and this stub always starts
        // from fixed colors, max 100, progress 0 and the suffix "%".
        super(context, attrs);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setColor(RING_COLOR);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        progressPaint.setColor(PROGRESS_COLOR);
        textPaint.setColor(TEXT_COLOR);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setMax(int max) {
        if (max > 0) {
            this.max = max;
            invalidate();
        }
    }

    public float getProgress() {
        return progress;
    }

    public void setProgress(float progress) {
        this.progress = Math.max(0f, progress);
        invalidate();
    }

    public void setPrefixText(String prefixText) {
        this.prefixText = prefixText == null ? "" : prefixText;
        invalidate();
    }

    public void setSuffixText(String suffixText) {
        this.suffixText = suffixText == null ? "" : suffixText;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int preferred = (int) (100 * getResources().getDisplayMetrics().density);
        int width = resolveSize(preferred, widthMeasureSpec);
        int height = resolveSize(preferred, heightMeasureSpec);
        setMeasuredDimension(width, height);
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
        float stroke = size / 10f;
        float cx = getPaddingLeft() + width / 2f;
        float cy = getPaddingTop() + height / 2f;
        float radius = (size - stroke) / 2f;
        ringBox.set(cx - radius, cy - radius, cx + radius, cy + radius);

        ringPaint.setStrokeWidth(stroke);
        progressPaint.setStrokeWidth(stroke);
        canvas.drawOval(ringBox, ringPaint);
        float fraction = Math.min(1f, progress / max);
        canvas.drawArc(ringBox, -90f, 360f * fraction, false, progressPaint);

        textPaint.setTextSize(size / 4f);
        String text = prefixText + (int) progress + suffixText;
        float baseline = cy - (textPaint.descent() + textPaint.ascent()) / 2f;
        canvas.drawText(text, cx, baseline, textPaint);
    }
}
