package net.calsazo.AlHussaryMujawed;

import android.content.Context;

/**
 * Theme and grid values read from the app's resources.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    static boolean isAdaptiveGrid(Context context) {
        return context.getResources().getBoolean(R.bool.adaptive_grid);
    }

    static int getGridWidth(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.grid_width);
    }
}
