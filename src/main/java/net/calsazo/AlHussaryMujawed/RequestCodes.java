/*
 * Returns increasing ints starting at 1000, one per call; the atomic counter keeps codes distinct
 * across threads.
 */
package net.calsazo.AlHussaryMujawed;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out distinct PendingIntent request codes.
 */
public final class RequestCodes {

    private static final AtomicInteger nextCode = new AtomicInteger(1000);

    private RequestCodes() {
    }

    public static int next() {
        return nextCode.getAndIncrement();
    }
}
