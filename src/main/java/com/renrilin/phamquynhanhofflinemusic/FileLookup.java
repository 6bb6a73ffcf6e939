package com.renrilin.phamquynhanhofflinemusic;

import java.io.File;

/**
 * Looks for a track's file off the main thread and reports FOUND, NO_FILE or UNREADABLE.
 */
abstract class FileLookup extends Thread {
  static final int FOUND = 0;
  static final int NO_FILE = -1;
  static final int UNREADABLE = -3;

  final String path;

  FileLookup(String path) {
    this.path = path;
  }

  /** Runs on the lookup's thread. */
  abstract void report(int code);

  @Override
  public void run() {
    File file = new File(path);
    report(!file.isFile() ? NO_FILE : !file.canRead() ? UNREADABLE : FOUND);
  }
}
