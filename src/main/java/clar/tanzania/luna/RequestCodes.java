/*
 * Hands out increasing PendingIntent request codes, shared across the process and starting at 1.
 */
package clar.tanzania.luna;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * PendingIntent request codes. A PendingIntent with the same intent and code would be reused with
 * its old extras, so each request takes a new code.
 */
final class RequestCodes {

    private static final AtomicInteger next = new AtomicInteger(1);

    private RequestCodes() {
    }

    static int next() {
        // Atomic, so concurrent callers never get the same code.
        return next.getAndIncrement();
    }
}
