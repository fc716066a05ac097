/*
 * Hands out request codes from one process-wide atomic counter, which is seeded with the current
 * time in seconds and safe across threads.
 */
package com.melvirix.shylat.net;

import java.util.concurrent.atomic.AtomicInteger;

/** Unique request codes for PendingIntents. */
public final class IdGenerator {
    private static final AtomicInteger NEXT = new AtomicInteger((int) (System.currentTimeMillis() / 1000));

    private IdGenerator() {
    }

    public static int next() {
        return NEXT.incrementAndGet();
    }
}
