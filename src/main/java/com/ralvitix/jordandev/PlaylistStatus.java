/*
 * Lists the states a playlist job can report: loading, expanding and saving, each with its
 * outcomes, plus freshness states.
 */
package com.ralvitix.jordandev;

/**
 * Status of the PlaylistManager's latest job, persisted so that other components can read it.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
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
