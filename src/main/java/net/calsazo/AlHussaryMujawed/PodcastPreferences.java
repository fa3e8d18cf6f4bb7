/*
 * Shows the settings screen by placing the preferences fragment under a toolbar with an up arrow,
 * and offers a static reader for the stored default play mode. The mode is kept as a PlayMode enum
 * name under the same key that the fragment's list preference edits, so the two stay in step.
 */
package net.calsazo.AlHussaryMujawed;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {

    protected Toolbar toolbar;

    public static PlayMode getDefaultPlayMode(Context context) {

        PlayMode defaultPlayMode = PlayMode.STREAM;

        SharedPreferences sharedPrefs = android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(context);
        if (sharedPrefs != null) {
            // With no stored value this returns STREAM; a stored string that is not an exact
            // PlayMode name makes valueOf throw IllegalArgumentException.
            defaultPlayMode = PlayMode.valueOf(sharedPrefs.getString("DEFAULT_PLAY_MODE", defaultPlayMode.name()));
        }
        return defaultPlayMode;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.podcast_preferences_layout);

        // Using replace keeps a single preferences fragment in the content container.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.podcast_pref_content, new PodcastPreferencesFragment())
                .commit();

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        // The action bar exists only if the toolbar was found or the theme supplies one, so it is
        // checked for null before being set up.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.show();
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setTitle(R.string.options_menu_preferences);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // The up arrow finishes the activity, and the event is still passed on to super.
            case android.R.id.home:
                finish();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The ad helper is called after the framework's own stop, each time this activity stops.
        AdHelper.onActivityStop(this);
    }
}
