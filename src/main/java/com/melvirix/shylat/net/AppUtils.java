/*
 * Finds the app's display name. It prefers the label's string resource and falls back to the label
 * that the package manager loads.
 */
package com.melvirix.shylat.net;

import android.content.Context;

/** The app's name, for texts such as "Listening to ...". */
public final class AppUtils {

    private AppUtils() {
    }

    /** The app label's resource id, 0 when the label is not a resource. */
    public static int getAppNameId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getAppName(Context context, int labelRes) {
        // With labelRes 0 the label is loaded through the package manager instead, because
        // getString(0) would throw.
        return (labelRes != 0) ? context.getString(labelRes)
            : String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
    }
}
