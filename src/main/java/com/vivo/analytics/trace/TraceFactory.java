/*
 * Maps a stored row's type to a new empty node; only type 2 has a class, so a type-1 root row
 * yields null and the caller must skip it.
 */
package com.vivo.analytics.trace;

/** Makes the node for a stored row's type. */
public final class TraceFactory {
    private TraceFactory() {
    }

    /** Null for a type that has no node class. */
    public static TraceData create(int type) {
        return type == TraceEvent.TYPE ? new TraceEvent() : null;
    }
}
