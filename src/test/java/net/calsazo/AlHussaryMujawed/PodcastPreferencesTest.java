/*
 * Checks that the preferences screen has the title "Preferences" and shows the play mode as the
 * list's summary. It then checks that choosing DOWNLOAD changes both the summary and what
 * PodcastPreferences.getDefaultPlayMode returns.
 */
package net.calsazo.AlHussaryMujawed;

import static org.junit.Assert.assertEquals;

import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest {

    @Test
    public void choosingDownloadStoresThePlayModeAndShowsItsEntry() {
        PodcastPreferences activity = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
        assertEquals("Preferences", activity.getSupportActionBar().getTitle().toString());
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) activity.getSupportFragmentManager()
                .findFragmentById(R.id.podcast_pref_content);
        ListPreference playMode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
        assertEquals("Stream", playMode.getSummary().toString());
        assertEquals(PlayMode.STREAM, PodcastPreferences.getDefaultPlayMode(activity));

        // What the list dialog does when an entry is tapped
        if (playMode.callChangeListener("DOWNLOAD")) {
            // The value is stored only if the change listener accepts it, which is the same check
            // the list dialog applies; if it refused, the summary would stay "Stream" and the
            // asserts below would fail.
            playMode.setValue("DOWNLOAD");
        }
        assertEquals("Download first", playMode.getSummary().toString());
        assertEquals(PlayMode.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(activity));
    }
}
