/*
 * Shared setup for the app's screens. onCreate prepares the network checker and the audio cache
 * folder, lets the subclass set its layout, installs the toolbar and shows Up only when the screen
 * says its parent is reachable. onPostCreate passes the toolbar colours to the subclass, and a
 * posted message calls onDelayedAdLoad once creation has finished. Subclasses steer all of this by
 * overriding the boolean hooks. The Up button either returns to the section list or just closes a
 * detail screen, and NavigationHelper answers the reachability question from outside.
 */
package net.calsazo.AlHussaryMujawed;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Arrays;

/**
 * Base of every screen: layout, toolbar, title, Up navigation and the ad and colour hooks.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both calls run before setContentView, so views the subclass builds can already rely on
        // them; they repeat on every screen creation.
        NetworkChecker.init(getApplicationContext());
        AudioCacheMap.setDirectory(getApplicationContext());
        setContentView();
        // A screen that turns the toolbar off, or whose layout has no R.id.toolbar view, keeps
        // whatever action bar its theme gives, possibly none.
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null)
                setSupportActionBar(toolbar);
        }
        // Read after the toolbar is installed, so the Up arrow lands on the toolbar when there is
        // one.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null && isParentReachable())
            actionBar.setDisplayHomeAsUpEnabled(true);
        // Posting defers the ad hook to a later pass of the main looper, after this and the
        // subclass's onCreate have both returned.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                onDelayedAdLoad();
            }
        });
    }

    /**
     * The swatch goes out once the screen's own onCreate has built its views (music controls).
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        ThemeUtils.StyleColors colors = ThemeUtils.getStyleColors(this,
                ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme));
        onToolbarSwatchReady(ThemeUtils.getThemeColor(this, R.attr.colorPrimary),
                ThemeUtils.getForegroundColor(colors));
    }

    /** Sets the screen's layout. */
    protected abstract void setContentView();

    /** Class names of the sections the launcher lists. */
    public abstract String[] getParentClassNamesArray();

    /**
     * Without an action bar the window title is set instead.
     */
    protected void setToolbarTitle(int res) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setTitle(res);
        else
            setTitle(res);
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /** Toolbar colours (-1 = unknown). */
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
    }

    protected String getActivityTypeForAnalytics() {
        return "";
    }

    protected String getActivityTitleForAnalytics() {
        return "";
    }

    /** Called once, after onCreate. */
    public void onDelayedAdLoad() {
    }

    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean hasPreferences) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Detail screens just finish and reveal the screen below. Other screens also open the
        // section list: CLEAR_TOP removes the screens above an existing instance, and SINGLE_TOP
        // reuses that instance instead of creating a new one.
        if (item.getItemId() == android.R.id.home) {
            if (!isDetailActivity()) {
                Intent intent = new Intent(this, SectionListActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            }
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public static class NavigationHelper {

        public NavigationHelper() {
        }

        /** True for a detail screen or a section the launcher lists; the style is not used. */
        public boolean isParentReachable(Activity activity, String style) {
            // Screens outside this hierarchy cannot answer, so they count as not reachable.
            if (!(activity instanceof AndromoActivity))
                return false;
            AndromoActivity screen = (AndromoActivity) activity;
            return screen.isDetailActivity()
                    || Arrays.asList(screen.getParentClassNamesArray()).contains(activity.getClass().getName());
        }
    }
}
