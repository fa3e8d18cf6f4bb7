package net.calsazo.AlHussaryMujawed;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceScreen;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

    private ListPreference playModePreference;

    /**
     * Throws if called before this.a is set. A new screen is stored only when it differs from the
     * current one. Message 1 is posted only in that case and only if one is not already queued, so
     * repeated calls post no duplicates.
     */
    @Override
    public final void a() {
        if (this.a == null) {
            throw new RuntimeException(
                    "This should be called after super.onCreate.");
        }
        final PreferenceScreen preferenceScreen = this.a.a(d_3, b());
        // Replace the current screen and request a bind only if it changed
        final android.support.v7.preference.d preferenceManager = this.a;
        final boolean result;
        if (preferenceScreen != preferenceManager.c) {
            if (preferenceManager.c != null) {
                preferenceManager.c.l();
            }
            preferenceManager.c = preferenceScreen;
            result = true;
        } else {
            result = false;
        }
        if (result && preferenceScreen != null) {
            b = true;
            if (c && !e.hasMessages(1)) {
                e.obtainMessage(1).sendToTarget();
            }
        }

        // onResume uses this field without a null check, so the preference screen must contain
        // this key.
        playModePreference = (ListPreference) b().c("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onPause() {
        super.onPause();
        SharedPreferences sp = android.support.v7.preference.d.a(getActivity());
        if (sp != null) {
            // This pairs with the registration in onResume, so no change events arrive while the
            // fragment is paused.
            sp.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        playModePreference.a((CharSequence) playModePreference.f().toString());

        SharedPreferences sp = android.support.v7.preference.d.a(getActivity());
        if (sp != null) {
            sp.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only ListPreference entries are refreshed. Other keys, and keys with no preference, fail
        // the instanceof test and are ignored.
        Preference connectionPref = a(key);
        if (connectionPref instanceof ListPreference) {
            ListPreference listPref = (ListPreference) connectionPref;
            connectionPref.a(listPref.f());
        }
    }
}
