/*
 * Static helpers that each read one theme attribute through obtainStyledAttributes and recycle the
 * TypedArray in a finally block, even when reading throws. The colour lookups share color, which
 * returns the caller's fallback when the attribute does not resolve. themeFor wraps a context so
 * that later lookups on the wrapper use another theme.
 */
package com.melvirix.shylat.net;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.ContextThemeWrapper;

/** Colours and themes read from theme attributes. */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The colour of a theme attribute, 0 if unresolved. */
    public static int resolveColor(Context context, int attr) {
        return color(context, attr, 0);
    }

    /** The resource id a reference attribute points at, 0 if unset. */
    public static int themeResId(Context context, int attr) {
        final TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        try {
            return a.getResourceId(0, 0);
        }
        finally {
            a.recycle();
        }
    }

    public static Context themeFor(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    /** The primary text colour of a themed context, white if unresolved. */
    public static int primaryTextColor(Context themed) {
        return color(themed, android.R.attr.textColorPrimary, Color.WHITE);
    }

    /** The secondary text colour of a themed context, else the colour at half alpha. */
    public static int secondaryTextColor(Context themed, int color) {
        // The fallback keeps the colour's RGB and sets alpha to 0x80, e.g. 0xFFFFFFFF becomes
        // 0x80FFFFFF.
        return color(themed, android.R.attr.textColorSecondary,
            (color & 0x00FFFFFF) | 0x80000000);
    }

    private static int color(Context context, int attr, int fallback) {
        final TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        try {
            return a.getColor(0, fallback);
        }
        finally {
            a.recycle();
        }
    }
}
