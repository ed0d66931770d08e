/*
 * A text transformation that shows any text upper-cased using the locale read from the context's
 * resource configuration when the object is built.
 */
package app.text;

import android.content.Context;
import android.graphics.Rect;
import android.text.method.TransformationMethod;
import android.view.View;

import java.util.Locale;

public class AllCapsTransformation implements TransformationMethod
{
    // ------ Private Fields ------
    private Locale locale;

    // ------ Public Constructors ------
    public AllCapsTransformation(Context context)
    {
        // The locale is captured once, so a later configuration change is not reflected in this
        // instance.
        locale = context.getResources().getConfiguration().locale;
    }
    
    // ------ Methods Overriding ------
    @Override
    public CharSequence getTransformation(CharSequence source, View view)
    {
        // Only the displayed text changes; a null source stays null.
        return source != null ? source.toString().toUpperCase(locale) : null;
    }

    @Override
    public void onFocusChanged(View view, CharSequence source, boolean gotFocus, int direction, Rect previouslyFocusedRect)
    {

    }
}
