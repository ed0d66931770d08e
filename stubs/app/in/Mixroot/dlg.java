// Stand-in for third-party code that was injected into MainActivity (README,
// Stand-ins). Its dialog is not available here; this plain stand-in serves the one call and shows nothing.
package in.Mixroot;

import android.app.Activity;

public class dlg {

    public static void mods(Activity activity) {
    }
}
