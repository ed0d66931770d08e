// Stand-in for the app store's billing client library, which is not served here (README,
// Stand-ins). It answers like the store would, on the main looper: the subscription's price
// comes from its setting (R.string.premium_price), the user's purchases are unpaid, and a purchase
// never completes. Only a test's own call of setPaid marks the user paid; no app code calls it.
package standin.billing;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.like.analyzer.R;

public class BillingClient {

    public interface Answer<T> {
        void onAnswer(T value);
    }

    private static boolean paid;

    /** Tests only: the store's record of whether this user holds the subscription. */
    public static void setPaid(boolean value) {
        paid = value;
    }

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean connected;

    public BillingClient(Context context) {
        this.context = context.getApplicationContext();
    }

    public void startConnection(final Runnable onReady) {
        connected = true;
        post(onReady);
    }

    /** The product's formatted price, or null when the store does not know the product. */
    public void queryPrice(final String productId, final Answer<String> answer) {
        post(new Runnable() {
            public void run() {
                boolean known = productId.equals(context.getString(R.string.premium_product_id));
                answer.onAnswer(known ? context.getString(R.string.premium_price) : null);
            }
        });
    }

    /** Whether the user holds the product. */
    public void queryPurchases(final String productId, final Answer<Boolean> answer) {
        post(new Runnable() {
            public void run() {
                answer.onAnswer(paid && productId.equals(context.getString(R.string.premium_product_id)));
            }
        });
    }

    /** The purchase sheet: here it never completes, so the answer is always "not bought". */
    public void launchPurchase(Activity activity, String productId, final Answer<Boolean> answer) {
        post(new Runnable() {
            public void run() {
                answer.onAnswer(false);
            }
        });
    }

    public void endConnection() {
        connected = false;
        handler.removeCallbacksAndMessages(null);
    }

    private void post(final Runnable r) {
        handler.post(new Runnable() {
            public void run() {
                if (connected) r.run();
            }
        });
    }
}
