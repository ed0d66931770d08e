// Stand-in for the ad SDK's banner view, which is not served here (README,
// Stand-ins): a plain placeholder that shows where the banner would be. It loads and fetches nothing.
package standin.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {

    public AdView(Context context) {
        super(context);
        setText("Ad");
        setGravity(Gravity.CENTER);
        setTextColor(Color.WHITE);
        setBackgroundColor(Color.GRAY);
        setMinHeight((int) (50 * context.getResources().getDisplayMetrics().density));
    }

    /** The banner's refreshing runs while its screen is in front; a placeholder has none. */
    public void resume() {
    }

    public void pause() {
    }
}
