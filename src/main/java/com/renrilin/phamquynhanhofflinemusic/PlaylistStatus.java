/*
 * Load, expand and save each get in-progress, success and error states, and load and expand can
 * also be cancelled.
 */
package com.renrilin.phamquynhanhofflinemusic;

/**
 * What a playlist manager is doing or last did. The managers store the name in shared preferences.
 */
enum PlaylistStatus {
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
