/*
 * Spins the image button endlessly about its own centre, one full turn every 600 ms at constant
 * speed. The spin starts once inflation finishes and again whenever the view is made VISIBLE.
 * Making it INVISIBLE or GONE stops the animation, so a hidden spinner does not keep animating.
 */
package com.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;

import androidx.appcompat.widget.AppCompatImageButton;

public class LoadingSpinner extends AppCompatImageButton {
    public LoadingSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void startRotation() {
        // Clearing first means a second call replaces the running rotation instead of restarting
        // it on top of the old one.
        clearAnimation();
        RotateAnimation animation =
                new RotateAnimation(
                        0F, 360F,
                        Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F
                );
        animation.setDuration(600);
        animation.setRepeatCount(Animation.INFINITE);
        animation.setInterpolator(new LinearInterpolator());
        startAnimation(animation);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        startRotation();
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);

        if (visibility == VISIBLE) {
            startRotation();
        } else {
            clearAnimation();
        }
    }
}
