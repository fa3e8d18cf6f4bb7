// Stand-in for the ad service: no ad SDK, no network. It shows no ads and lets every screen run.
package net.calsazo.AlHussaryMujawed;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

final class AdHelper {

    private AdHelper() {
    }

    static void onActivityStop(Activity activity) {
    }

    /** No ad: the container (may be null) stays hidden. */
    static void loadAd(Activity activity, LinearLayout container) {
        if (container != null)
            container.setVisibility(View.GONE);
    }

    static void resetAdState() {
    }

    /** No interstitial: runs {@code then} at once. */
    static void runAfterInterstitial(Activity activity, Runnable then) {
        then.run();
    }
}
