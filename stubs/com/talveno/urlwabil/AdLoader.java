package com.talveno.urlwabil;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network, which is not rebuilt here: it loads no ad and leaves the ad
 * layout empty.
 */
final class AdLoader {
    private AdLoader() {
    }

    static void load(Activity activity, LinearLayout adLayout) {
    }

    static void reset() {
    }
}
