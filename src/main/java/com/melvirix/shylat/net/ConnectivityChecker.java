/*
 * Answers network questions from one static application context that init stores; every check goes
 * through the active network of ConnectivityManager, and each check fails while that context is
 * missing.
 */
package com.melvirix.shylat.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

// Network state for downloads and caching; all false before init
public final class ConnectivityChecker {
    private static volatile Context appContext;

    private ConnectivityChecker() {
    }

    public static void init(final Context context) {
        // Stores the application context rather than the given one, so a service or activity
        // passed in is not kept.
        appContext = context.getApplicationContext();
    }

    private static ConnectivityManager manager() {
        Context context = appContext;
        return context == null ? null
                : (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public static boolean isConnected() {
        ConnectivityManager cm = manager();
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    // Connected and unmetered: cached files may be kept
    public static boolean isUnmetered() {
        return isConnected() && !manager().isActiveNetworkMetered();
    }

    /**
     * Downloads need only a connection; whether it is metered is not checked.
     */
    public static boolean downloadAllowed() {
        return isConnected();
    }
}
