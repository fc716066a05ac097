/*
 * Accepts analytics events and discards them, so track has no effect.
 */
package com.melvirix.shylat.net;

// Stand-in for the analytics service, which is not rebuilt: events are dropped.
public final class Analytics {

    private Analytics() {
    }

    public static void track(String category, String action, String label) {
    }
}
