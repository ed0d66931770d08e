package com.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import androidx.core.graphics.drawable.DrawableCompat;

import com.like.analyzer.R;

public class TextViewCompatTint extends AppCompatTextView {

    public TextViewCompatTint(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    /**
     * Tints the compound drawables from the styled attribute, but only on API 23 and below.
     */
    public TextViewCompatTint(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Only done for API 23 and below
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
            TypedArray a = context.obtainStyledAttributes(attrs,
                    R.styleable.TextViewCompatTint,
                    defStyleAttr, 0);
            // Without a compoundDrawableTint value set, the drawables
            // are left untinted.
            if (a.hasValue(R.styleable.TextViewCompatTint_compoundDrawableTint)) {
                final int color = a.getColor(R.styleable.TextViewCompatTint_compoundDrawableTint, 0);
                Drawable[] drawables = getCompoundDrawablesRelative();
                for (int i = 0; i < drawables.length; i++) {
                    if (drawables[i] != null) {
                        // Each drawable is wrapped and mutated before tinting, so other users of
                        // the same drawable keep their colour; the wrapper is what the view shows.
                        drawables[i] = DrawableCompat.wrap(drawables[i]).mutate();
                        DrawableCompat.setTint(drawables[i], color);
                    }
                }
                setCompoundDrawablesRelative(drawables[0], drawables[1], drawables[2], drawables[3]);
            }
            // The TypedArray is recycled on every path inside the version check.
            a.recycle();
        }
    }

}
