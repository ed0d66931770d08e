/*
 * Robolectric test that TouchImageView draws its image through a matrix and keeps any zoom set
 * between 1, the fitted size, and MAX_ZOOM.
 */
package com.view;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.ColorDrawable;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TouchImageViewTest {

    @Test
    public void zoomStaysBetweenFitAndMaximum() {
        TouchImageView view = new TouchImageView(RuntimeEnvironment.getApplication(),
                Robolectric.buildAttributeSet().build());
        // Gives the view an image to scale.
        view.setImageDrawable(new ColorDrawable(0xff0000ff));
        assertEquals(ImageView.ScaleType.MATRIX, view.getScaleType());
        view.setZoom(2.5f);
        assertEquals(2.5f, view.getZoom(), 0f);
        view.setZoom(10f);
        // 10 is clamped down to MAX_ZOOM. Since 2.5 was kept, MAX_ZOOM is at least 2.5.
        assertEquals(TouchImageView.MAX_ZOOM, view.getZoom(), 0f);
        view.setZoom(0.2f);
        // 0.2 is raised to 1, the fitted size.
        assertEquals(1f, view.getZoom(), 0f);
    }
}
