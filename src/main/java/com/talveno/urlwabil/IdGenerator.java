/*
 * Counts up from 1 atomically, so concurrent callers never get the same value before the int
 * wraps.
 */
package com.talveno.urlwabil;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out a new int on each call, e.g. for PendingIntent request codes. */
final class IdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger();

    private IdGenerator() {
    }

    static int next() {
        return lastId.incrementAndGet();
    }
}
