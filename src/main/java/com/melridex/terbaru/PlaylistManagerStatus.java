/*
 * Lists the states a playlist manager reports: loading, expanding and saving each have an
 * in-progress value and finishing values, plus freshness results and UNKNOWN.
 */
package com.melridex.terbaru;

/**
 * The state of a playlist manager's latest job, kept in its preferences and sent with its
 * broadcasts.
 */
public enum PlaylistManagerStatus {
    UNKNOWN,
    LOADING,
    /** Loaded, and young enough for the requested maximum age. */
    FRESH,
    /** A stored playlist exists but is older than the requested maximum age. */
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
