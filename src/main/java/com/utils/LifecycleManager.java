package com.utils;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.like.analyzer.R;

import java.util.Map;
import java.util.WeakHashMap;

import standin.ads.AdView;

/**
 * The banner ads of the screens. Once started, each screen whose layout has an ad_container gets
 * an ad there, unless the user is premium; activating premium removes every ad.
 */
public class LifecycleManager {

    private static LifecycleManager instance;

    // Variables
    private final Map<Activity, AdView> ads = new WeakHashMap<>();
    private Activity current;
    private boolean started;

    public static synchronized LifecycleManager getInstance() {
        if (instance == null) {
            instance = new LifecycleManager();
        }
        return instance;
    }

    /** Starts the ad service; no ad is placed before. */
    public void start() {
        started = true;
    }

    /** Places an ad in the screen's ad_container, if it has one and the user is not premium. */
    public void attach(Activity activity) {
        if (!started || PremiumManager.getInstance().isPremium() || ads.containsKey(activity)) {
            return;
        }
        View container = activity.findViewById(R.id.ad_container);
        if (container instanceof ViewGroup) {
            AdView adView = new AdView(activity);
            ((ViewGroup) container).addView(adView);
            ads.put(activity, adView);
        }
    }

    /** The screen in front: its ad runs. */
    public void resume(Activity activity) {
        current = activity;
        AdView adView = ads.get(activity);
        if (adView != null) {
            adView.resume();
        }
    }

    /** Brings the screen's ad in line with the premium state, which may have changed meanwhile. */
    public void sync(Activity activity) {
        if (PremiumManager.getInstance().isPremium()) {
            onPremiumActivated();
        } else {
            attach(activity);
        }
    }

    public void pause() {
        AdView adView = current == null ? null : ads.get(current);
        if (adView != null) {
            adView.pause();
        }
        current = null;
    }

    public void onPremiumActivated() {
        for (AdView adView : ads.values()) {
            ViewGroup parent = (ViewGroup) adView.getParent();
            if (parent != null) {
                parent.removeView(adView);
            }
        }
        ads.clear();
    }
}
