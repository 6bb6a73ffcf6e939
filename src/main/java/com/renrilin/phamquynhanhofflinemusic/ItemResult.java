/*
 * Immutable holder of the path ItemRequest's lookup found readable.
 */
package com.renrilin.phamquynhanhofflinemusic;

/**
 * What ItemRequest found: the track file's path.
 */
final class ItemResult {
  final String path;

  ItemResult(String path) {
    this.path = path;
  }
}
