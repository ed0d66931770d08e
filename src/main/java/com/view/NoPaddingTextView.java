/*
 * A text view with its font padding turned off that sizes and draws its text more tightly. On each
 * measure it finds the extra height that font padding adds to one line: it measures a fresh
 * single-line TextView at the same text size and subtracts the text size itself. When the height
 * is not EXACTLY, it uses the wrapped height of that text minus the extra height, plus its own
 * padding. Drawing then shifts the text up by one sixth of the extra height.
 */
package com.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

public class NoPaddingTextView extends AppCompatTextView {

    /**
     * Extra pixels one line gets from font padding; it is only updated when the measured
     * difference is positive and otherwise keeps its last value, starting at 0.
     */
    private int additionalPadding;

    public NoPaddingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        disableFontPadding();
    }

    private void disableFontPadding() {
        setIncludeFontPadding(false);
    }

    /**
     * Uses a fresh TextView, which keeps its default font padding, so the height returned includes
     * that padding; onMeasure then takes additionalPadding back off.
     */
    private int measureTextHeight(String text, int parentWidthMeasureSpec) {
        float textSize = getTextSize();
        TextView textView = new TextView(getContext());
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        textView.setText(text);
        textView.measure(parentWidthMeasureSpec, MeasureSpec.UNSPECIFIED);
        return textView.getMeasuredHeight();
    }

    private void updateAdditionalPadding() {
        float textSize = getTextSize();
        TextView textView = new TextView(getContext());
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        textView.setLines(1);
        // A spec of 0 is UNSPECIFIED with size 0, so the line takes its natural height.
        textView.measure(0, 0);
        float textLineHeight = textView.getMeasuredHeight();
        float fontLineHeight = textSize;
        float delta = textLineHeight - fontLineHeight;
        if (delta > 0) {
            additionalPadding = (int) delta;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Shift the text up to compensate for the removed font padding
        canvas.translate(0, -additionalPadding / 6);
        super.onDraw(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        updateAdditionalPadding();
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        if (heightMode != MeasureSpec.EXACTLY) {
            // Example: wrapped height 94, additionalPadding 7 and top and bottom padding of 4 each
            // give an exact height of 95.
            heightMeasureSpec =
                    MeasureSpec.makeMeasureSpec(
                            measureTextHeight(getText().toString(), widthMeasureSpec)
                                    - additionalPadding
                                    + getPaddingTop()
                                    + getPaddingBottom(),
                            MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
