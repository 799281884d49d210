/*
 * Covers loading, expanding and saving, each with running, success, failure and cancelled values.
 */
package com.talveno.urlwabil;

/** State of the playlist manager's last load, expand or save. */
enum PlaylistStatus {
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
