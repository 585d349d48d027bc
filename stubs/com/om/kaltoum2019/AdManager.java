package com.om.kaltoum2019;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service's front. No ad network is reached: the ad area is left empty.
 */
final class AdManager {
    private AdManager() {
    }

    static void loadAd(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.removeAllViews();
        }
    }

    static void refresh() {
        // nothing loaded, nothing to refresh
    }
}
