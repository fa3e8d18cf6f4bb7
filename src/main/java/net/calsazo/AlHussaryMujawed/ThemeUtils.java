/*
 * Static helpers reading booleans, dimensions, colours and resource ids from the app's resources
 * and themes. getStyleColors reads two colours of a style into a StyleColors holder, with -1
 * marking a missing one. The remaining helpers derive colours from such ints with bit operations.
 */
package net.calsazo.AlHussaryMujawed;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.graphics.ColorUtils;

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

    /** Colours of a style: its colorPrimary and android:textColorPrimary, -1 where missing. */
    static final class StyleColors {
        int primary = -1;
        int foreground = -1;
    }

    /** Colour a theme attribute points to, 0 if missing. */
    static int getThemeColor(Context context, int attr) {
        // The one-attribute array is resolved against the context's current theme. The TypedArray
        // is recycled in finally, since these arrays are pooled.
        TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        try {
            return a.getColor(0, 0);
        } finally {
            a.recycle();
        }
    }

    /** Resource a theme attribute points to (e.g. R.attr.toolbar_theme), 0 if missing. */
    static int getThemeResourceId(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        try {
            return a.getResourceId(0, 0);
        } finally {
            a.recycle();
        }
    }

    static StyleColors getStyleColors(Context context, int styleRes) {
        StyleColors colors = new StyleColors();
        // obtainStyledAttributes wants the attributes in ascending order: framework ones first
        TypedArray a = context.obtainStyledAttributes(styleRes,
                new int[] { android.R.attr.textColorPrimary, R.attr.colorPrimary });
        try {
            // Index 0 is textColorPrimary and index 1 is colorPrimary, matching the array order
            // above. hasValue keeps -1 for an attribute the style lacks.
            if (a.hasValue(0))
                colors.foreground = a.getColor(0, -1);
            if (a.hasValue(1))
                colors.primary = a.getColor(1, -1);
        } finally {
            a.recycle();
        }
        return colors;
    }

    static int getForegroundColor(StyleColors colors) {
        // A null holder gives -1, the same as a missing colour.
        return colors != null ? colors.foreground : -1;
    }

    /** The primary colour at 50 % alpha, for inactive controls. */
    static int getSecondaryColor(StyleColors colors, int primary) {
        // Keeps the RGB bits and sets alpha to 0x80, e.g. 0xFF2196F3 becomes 0x802196F3.
        return (primary & 0x00FFFFFF) | 0x80000000;
    }

    static int getPrimaryColor(Context context, int styleRes) {
        return getStyleColors(context, styleRes).primary;
    }

    /** White on dark colours, black on light ones. */
    static int getContrastingTextColor(int color) {
        // Alpha is forced to opaque before measuring luminance, which runs from 0 to 1. A value
        // above 0.5 gives black text, e.g. white at 1.0 gets black and black at 0.0 gets white.
        return ColorUtils.calculateLuminance(color | 0xFF000000) > 0.5 ? Color.BLACK : Color.WHITE;
    }
}
