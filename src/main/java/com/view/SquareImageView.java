/*
 * Makes the image view square by measuring it with a height equal to the size of the width spec.
 */
package com.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class SquareImageView extends AppCompatImageView {
    private final Context context;

    public SquareImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context=context;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = width;
        // The superclass still runs its measuring, but its result is replaced on the next line. A
        // width spec of 300 gives 300 by 300, and an UNSPECIFIED width spec with size 0 gives 0 by
        // 0.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(width, height);
    }
}
