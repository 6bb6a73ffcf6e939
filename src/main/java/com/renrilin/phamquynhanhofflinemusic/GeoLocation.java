/*
 * Immutable holder of the path GeoLocator's lookup found readable.
 */
package com.renrilin.phamquynhanhofflinemusic;

/**
 * What GeoLocator found: the track file's path.
 */
final class GeoLocation {
  final String path;

  GeoLocation(String path) {
    this.path = path;
  }
}
