/*
 * Keeps the ad area of a screen hidden: loadInto collapses the given container, and refresh does
 * nothing.
 */
package com.melvirix.shylat.net;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

// Stand-in for the ad service, which is not rebuilt: no ad is shown.
public final class AdHelper {

    private AdHelper() {
    }

    /** Hides the ad container, as no ad fills it. */
    public static void loadInto(Activity activity, LinearLayout container) {
        if (container != null) {
            // GONE rather than INVISIBLE, so the empty container takes no space in the layout.
            container.setVisibility(View.GONE);
        }
    }

    public static void refresh() {
    }
}
