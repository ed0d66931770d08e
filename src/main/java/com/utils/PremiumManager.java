package com.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.like.analyzer.R;

import standin.billing.BillingClient;

/**
 * The user's subscription as the store reports it: the monthly price (the "token" PaymentActivity
 * shows) and whether the user has paid. Nothing is kept between runs: only the store's answer
 * makes the user premium. Each answer is broadcast as update_premium_version.
 */
public class PremiumManager {

    private static PremiumManager instance;

    // Variables
    private BillingClient billingClient;
    /**
     * False until the store answers; it is not stored between runs.
     */
    private boolean premium;
    private String token;

    public static synchronized PremiumManager getInstance() {
        if (instance == null) {
            instance = new PremiumManager();
        }
        return instance;
    }

    public boolean isPremium() {
        return premium;
    }

    /** The subscription's price text, null until the store has answered. */
    public String getToken() {
        return token;
    }

    /**
     * Connects to the store and asks for the subscription's price and the user's purchases. When the
     * product was already known (its price shown), the purchase is started as well.
     */
    public void connectAndQuery(final Activity activity) {
        // The client and the broadcasts use the application context; only launchPurchase gets the
        // activity.
        final Context context = activity.getApplicationContext();
        final String productId = context.getString(R.string.premium_product_id);
        // Captured before the query. The first call only fetches the price and the purchases; a
        // later call, made after the price is known, also opens the purchase if the user has not
        // paid.
        final boolean productKnown = token != null;
        // One client is reused between calls until endConnection.
        if (billingClient == null) {
            billingClient = new BillingClient(context);
        }
        // The callbacks keep the client they started with, even if endConnection clears the field
        // meanwhile.
        final BillingClient client = billingClient;
        client.startConnection(new Runnable() {
            @Override
            public void run() {
                client.queryPrice(productId, new BillingClient.Answer<String>() {
                    @Override
                    public void onAnswer(String price) {
                        // A null price leaves getToken null and stops the purchase from opening.
                        token = price;
                        client.queryPurchases(productId, new BillingClient.Answer<Boolean>() {
                            @Override
                            public void onAnswer(Boolean paid) {
                                premium = paid;
                                // Broadcast on every answer, paid or not.
                                sendUpdate(context);
                                if (productKnown && token != null && !premium) {
                                    client.launchPurchase(activity, productId, new BillingClient.Answer<Boolean>() {
                                        @Override
                                        public void onAnswer(Boolean bought) {
                                            // A purchase that did not go through sets premium back
                                            // to false.
                                            premium = bought;
                                            sendUpdate(context);
                                        }
                                    });
                                }
                            }
                        });
                    }
                });
            }
        });
    }

    public void endConnection() {
        if (billingClient != null) {
            billingClient.endConnection();
            // The next connectAndQuery builds a new client.
            billingClient = null;
        }
    }

    private void sendUpdate(Context context) {
        Intent intent = new Intent("from_activity_to_activity");
        intent.putExtra("method", "update_premium_version");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
