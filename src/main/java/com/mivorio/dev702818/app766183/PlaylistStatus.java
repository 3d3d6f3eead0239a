/*
 * Lists every state a playlist manager can report: unknown, the stages and outcomes of loading,
 * expanding and saving, and whether a load was fresh, stale or missing.
 */
package com.mivorio.dev702818.app766183;

/**
 * A playlist manager's last status. The names are stored in preferences, so none may change.
 */
public enum PlaylistStatus {
	UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
