/*
 * Static lookups into the app's resources. The class and title arrays are indexed alike, so a
 * position from getSectionId selects the same section's title.
 */
package net.calsazo.AlHussaryMujawed;

import android.content.Context;

/**
 * The app name and the launcher's section table.
 */
public final class ResourceLookup {

    private ResourceLookup() {
    }

    public static int getAppNameRes(Context context) {
        return R.string.app_name;
    }

    public static String getAppName(Context context, int res) {
        // A zero resource id falls back to the application label reported by the package manager.
        if (res == 0)
            return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        return context.getString(res);
    }

    /** Index of the section class in activity_000_classes, or -1. */
    public static int getSectionId(Context context, String className) {
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        for (int i = 0; i < classes.length; i++) {
            if (classes[i].equals(className))
                return i;
        }
        return -1;
    }

    public static String getSectionTitle(Context context, int id) {
        String[] titles = context.getResources().getStringArray(R.array.activity_000_titles);
        // An id outside the table, such as -1 from getSectionId, gives an empty title.
        return id >= 0 && id < titles.length ? titles[id] : "";
    }
}
