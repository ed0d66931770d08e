/*
 * Fits the drawable to the view through an image matrix, centred, and multiplies that fit by a
 * zoom factor that pinching changes. Each touch goes to a ScaleGestureDetector whose onScale feeds
 * setZoom, which clamps the factor and refits. A size change or a new drawable also refits, so the
 * matrix always follows the latest size, drawable and zoom.
 */
package com.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An image view that fits its picture to the view and zooms it with a pinch, between 1x and 4x.
 */
public class TouchImageView extends AppCompatImageView {

    static final float MAX_ZOOM = 4f;

    float zoom = 1f;

    final ScaleGestureDetector scaleDetector;

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The detector's factor is relative to the previous scale event, so multiplying
                // accumulates: two steps of 1.5 from 1 give 2.25, and 3 times 2 ends at 4 after
                // clamping.
                setZoom(zoom * detector.getScaleFactor());
                return true;
            }
        });
    }

    public float getZoom() {
        return zoom;
    }

    /**
     * Sets the zoom (1 = the whole picture fits the view), kept between 1 and MAX_ZOOM.
     */
    public void setZoom(float scale) {
        // For example 0.5 becomes 1, 5 becomes 4, and 2.5 is kept.
        zoom = Math.max(1f, Math.min(MAX_ZOOM, scale));
        fitImage();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        // Returning true keeps the rest of the gesture coming to this view; one-finger moves
        // change nothing, as there is no panning.
        return true;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitImage();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        fitImage();
    }

    void fitImage() {
        Drawable d = getDrawable();
        // Without an intrinsic size, or before layout gives a width, there is no base scale; the
        // next onSizeChanged or setImageDrawable tries again.
        if (d == null || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0 || getWidth() == 0) {
            return;
        }
        // A 1080x1920 view and a 2000x1000 image give min(0.54, 1.92) = 0.54; at zoom 2 the scale
        // is 1.08.
        float scale = zoom * Math.min((float) getWidth() / d.getIntrinsicWidth(), (float) getHeight() / d.getIntrinsicHeight());
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        // With those numbers the image is 2160 wide, so dx = (1080 - 2160) / 2 = -540 and the
        // overflow is equal on both sides; dy = (1920 - 1080) / 2 = 420.
        matrix.postTranslate((getWidth() - d.getIntrinsicWidth() * scale) / 2, (getHeight() - d.getIntrinsicHeight() * scale) / 2);
        setImageMatrix(matrix);
    }
}
