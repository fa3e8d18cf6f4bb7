/*
 * Stages of loading, expanding and saving a section's playlist, each with its success, error or
 * cancelled outcome.
 */
package net.calsazo.AlHussaryMujawed;

/** State of a section's saved playlist, kept by name in its manager's preferences. */
public enum PlaylistStatus {
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
