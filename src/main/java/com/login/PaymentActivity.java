/*
 * Shows the premium subscription screen and drives it from PremiumManager replies. The price text
 * comes from PremiumManager's token. When no token is cached on open, the screen shows a progress
 * dialog, asks PremiumManager to connect and query, and waits. Each reply arrives as a local
 * broadcast with method update_premium_version. The reply closes the dialog, fills in the price or
 * closes the screen if the price is still missing, and closes the screen once the user is premium.
 * Every exit path also ends the PremiumManager connection.
 */
package com.login;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.like.analyzer.R;
import com.utils.AppUtils;
import com.utils.LifecycleManager;
import com.utils.PremiumManager;

public class PaymentActivity extends AppCompatActivity {

    // Variables
    private TextView priceText;
    private TextView descriptionText;

    // Variables
    private boolean purchasePending;
    /**
     * Held so the broadcast receiver can dismiss whichever dialog was shown last, whether from
     * onCreate or from the pay button.
     */
    private Dialog progressDialog;
    private final BroadcastReceiver purchaseReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("from_activity_to_activity")) {
                if (intent.getStringExtra("method").equals("update_premium_version")) {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    // purchasePending is true only for the first reply after an open with no
                    // price. A null token at that point means the price could not be loaded, so
                    // the screen closes.
                    if (purchasePending) {
                        purchasePending = false;
                        if (PremiumManager.getInstance().getToken() == null) {
                            PremiumManager.getInstance().endConnection();
                            finish();
                            return;
                        }
                        showPriceInfo();
                    }
                    // Checked on every reply, so any reply that finds the user premium notifies
                    // LifecycleManager and then closes the screen.
                    if (PremiumManager.getInstance().isPremium()) {
                        LifecycleManager.getInstance().onPremiumActivated();
                        PremiumManager.getInstance().endConnection();
                        finish();
                    }
                }
            }
        }
    };

    private void showPriceInfo() {
        // Called only when getToken is non-null; a token value T shows as "T/month" and is
        // repeated in the description.
        priceText.setText(PremiumManager.getInstance().getToken() + "/month");
        descriptionText.setText("Subscribe to remove ads and access all features of the app. " +
                "You will be automatically charged " + PremiumManager.getInstance().getToken() +
                " each month until you cancel.");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment);

        // Views
        TextView title = findViewById(R.id.txt_title);
        priceText = findViewById(R.id.price);
        descriptionText = findViewById(R.id.des);

        // Title
        title.setText("Premium");

        // Button
        findViewById(R.id.ibtn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PremiumManager.getInstance().endConnection();
                finish();
            }
        });

        // Button
        findViewById(R.id.payment_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // purchasePending stays false here, so the reply only dismisses the dialog and
                // checks isPremium.
                progressDialog = AppUtils.showProgressDialog(PaymentActivity.this);
                PremiumManager.getInstance().connectAndQuery(PaymentActivity.this);
            }
        });

        // Receiver
        LocalBroadcastManager.getInstance(this).registerReceiver(purchaseReceiver, new IntentFilter("from_activity_to_activity"));

        // The receiver is registered just above, before any query is started from this screen.
        if (PremiumManager.getInstance().getToken() != null) {
            showPriceInfo();
        } else {
            // Loading. Wait for  getting the price info
            purchasePending = true;
            progressDialog = AppUtils.showProgressDialog(PaymentActivity.this);
            PremiumManager.getInstance().connectAndQuery(PaymentActivity.this);
        }
    }

    @Override
    public void onDestroy() {
        // Unregistered here to match the registration in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(purchaseReceiver);
        super.onDestroy();
    }
}
