// Stand-in for the ad service: no ad SDK, no network. It shows no ads and lets every screen run.
package net.calsazo.AlHussaryMujawed;

import android.app.Activity;

final class AdHelper {

    private AdHelper() {
    }

    static void onActivityStop(Activity activity) {
    }
}
