package com.utils;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.like.analyzer.R;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import standin.ads.AdView;

/**
 * The banner ads of the screens. Once started, each screen whose layout has an ad_container gets
 * an ad there, unless the user is premium; activating premium removes every ad.
 */
public class LifecycleManager {

    private static LifecycleManager instance;

    // The screens that have an ad, held weakly: each ad is found in its screen's ad_container
    private final Set<Activity> ads = Collections.newSetFromMap(new WeakHashMap<Activity, Boolean>());
    /**
     * The screen last resumed; null after pause.
     */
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
        // At most one ad per screen. Nothing is placed before start or for a premium user.
        if (!started || PremiumManager.getInstance().isPremium() || ads.contains(activity)) {
            return;
        }
        View container = activity.findViewById(R.id.ad_container);
        // A screen without an ad_container, or whose ad_container is not a ViewGroup, gets no ad.
        if (container instanceof ViewGroup) {
            AdView adView = new AdView(activity);
            ((ViewGroup) container).addView(adView);
            ads.add(activity);
        }
    }

    /** The screen in front: its ad runs. */
    public void resume(Activity activity) {
        // Becomes current even when it has no ad, so a later pause acts on this screen.
        current = activity;
        AdView adView = adOf(activity);
        if (adView != null) {
            adView.resume();
        }
    }

    /** Brings the screen's ad in line with the premium state, which may have changed meanwhile. */
    public void sync(Activity activity) {
        // Premium removes the ads of every screen, not only this one.
        if (PremiumManager.getInstance().isPremium()) {
            onPremiumActivated();
        } else {
            attach(activity);
        }
    }

    public void pause() {
        AdView adView = current == null ? null : adOf(current);
        if (adView != null) {
            adView.pause();
        }
        current = null;
    }

    public void onPremiumActivated() {
        // Each ad is found again in its screen's container. After clear, attach still refuses
        // because isPremium is true.
        for (Activity activity : ads) {
            AdView adView = adOf(activity);
            if (adView != null) {
                ((ViewGroup) adView.getParent()).removeView(adView);
            }
        }
        ads.clear();
    }

    private static AdView adOf(Activity activity) {
        ViewGroup container = activity.findViewById(R.id.ad_container);
        // The first AdView child, or null when the screen has no ad_container.
        for (int i = 0; container != null && i < container.getChildCount(); i++) {
            if (container.getChildAt(i) instanceof AdView) {
                return (AdView) container.getChildAt(i);
            }
        }
        return null;
    }
}
