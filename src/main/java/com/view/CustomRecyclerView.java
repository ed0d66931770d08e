/*
 * Shows a "last updated" label when the user pulls down on a list that is already scrolled to the
 * top, and hides it when the finger lifts. Touch handling runs in dispatchTouchEvent before the
 * event reaches normal scrolling, so the label logic never consumes or changes a gesture. The
 * label view and the update time come from the two setters, and the label must be set before
 * touches arrive because every ACTION_UP reads it.
 */
package com.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.utils.AppUtils;

public class CustomRecyclerView extends RecyclerView {

    TextView lastUpdateTxt;

    /**
     * Y of the last ACTION_DOWN in view pixels; each MOVE measures its pull distance from here.
     */
    int downY;

    /**
     * Zero means no update time has been set, and while it stays zero the label is never shown.
     */
    int lastUpdateSeconds = 0;

    public CustomRecyclerView(Context context, AttributeSet atts) {
        super(context, atts);
        initView(context);
    }

    private void initView(Context context) {
        super.setClickable(true);

    }


    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            downY = (int) ev.getY();
        } else if ((ev.getAction() == MotionEvent.ACTION_MOVE)) {
            // Pulling down at the top of the list fades in the "last updated" label
            if (lastUpdateSeconds > 0 && ev.getY() - downY > 100 & lastUpdateTxt.getVisibility() == GONE && computeVerticalScrollOffset() == 0) {
                // Alpha is set to 0 before the label becomes VISIBLE so it fades in rather than
                // flashing at full opacity.
                lastUpdateTxt.setAlpha(0);
                lastUpdateTxt.setVisibility(VISIBLE);
                lastUpdateTxt.setText("Last Updated: "+ AppUtils.timeAgo(lastUpdateSeconds)+" ago");
                lastUpdateTxt.animate().alpha(1).setDuration(300).withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        lastUpdateTxt.setVisibility(VISIBLE);
                    }
                });
            }
        } else if (ev.getAction() == MotionEvent.ACTION_UP) {
            // The label stays VISIBLE during the 300 ms fade-out, so a new drag in that window
            // cannot restart the fade-in until the end action sets it to GONE.
            if (lastUpdateTxt.getVisibility() == VISIBLE) {
                lastUpdateTxt.animate().alpha(0).setDuration(300).withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        lastUpdateTxt.setVisibility(GONE);
                    }
                });
            }
        }
        // Always passed on, so the list still scrolls and clicks as usual.
        return super.dispatchTouchEvent(ev);
    }

    public void setLastUpdateTime(long millis) {
        // Milliseconds are truncated to whole seconds: 90500 becomes 90.
        lastUpdateSeconds = (int) (millis / 1000);
    }


    public void setLastUpdateTxt(TextView lastUpdateTxt) {
        this.lastUpdateTxt = lastUpdateTxt;
    }
}
