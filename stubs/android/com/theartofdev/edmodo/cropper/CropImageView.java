// Stand-in for CropImageView of the android-image-cropper library (com.theartofdev.edmodo.cropper),
// written from this app's callers: the Guidelines and ScaleType options the app passes to CropImage, and
// the picture view of CropImageActivity, which shows the cropped picture with the guidelines asked for.
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.widget.ImageView;

public class CropImageView extends ImageView {

    /** Guidelines drawn over the crop area: ON draws lines at the thirds. */
    public enum Guidelines {
        ON
    }

    /** How the picture fills the crop screen. */
    public enum ScaleType {
        CENTER_CROP(ImageView.ScaleType.CENTER_CROP);

        final ImageView.ScaleType imageScaleType;

        ScaleType(ImageView.ScaleType imageScaleType) {
            this.imageScaleType = imageScaleType;
        }
    }

    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Guidelines guidelines;

    CropImageView(Context context) {
        super(context);
        linePaint.setColor(Color.argb(170, 255, 255, 255));
        linePaint.setStrokeWidth(context.getResources().getDisplayMetrics().density);
    }

    void setGuidelines(Guidelines guidelines) {
        this.guidelines = guidelines;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (guidelines == Guidelines.ON) {
            float width = getWidth();
            float height = getHeight();
            for (int i = 1; i < 3; i++) {
                canvas.drawLine(width * i / 3f, 0, width * i / 3f, height, linePaint);
                canvas.drawLine(0, height * i / 3f, width, height * i / 3f, linePaint);
            }
        }
    }
}
