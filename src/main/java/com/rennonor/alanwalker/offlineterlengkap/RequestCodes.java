/*
 * Keeps one process-wide counter.
 */
package com.rennonor.alanwalker.offlineterlengkap;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out distinct request codes, which keep PendingIntents apart.
 */
public final class RequestCodes {

    private static final AtomicInteger lastCode = new AtomicInteger();

    /** A new code, greater than every code given before. */
    public static int nextCode() {
        // The first call returns 1. After Integer.MAX_VALUE the counter wraps to
        // Integer.MIN_VALUE.
        return lastCode.incrementAndGet();
    }
}
