/*
 * Thread subclass that checks a path once in run: a path that is not a regular file (missing, or a
 * directory) gives NO_FILE, and an existing but unreadable file gives UNREADABLE. Both callbacks
 * run on this thread, not the main thread, so callers must post UI work themselves.
 */
package com.renrilin.phamquynhanhofflinemusic;

import java.io.File;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

/**
 * Looks for a track's file off the main thread. When the file is there, onFound gets its path.
 * Else onError gets the path and a code (NO_FILE or UNREADABLE), and then onFound gets null.
 */
class FileLookup extends Thread {
  static final int NO_FILE = -1;
  static final int UNREADABLE = -3;

  private final String path;
  private final BiConsumer<String, Integer> onError;
  private final Consumer<String> onFound;

  FileLookup(String path, BiConsumer<String, Integer> onError, Consumer<String> onFound) {
    this.path = path;
    this.onError = onError;
    this.onFound = onFound;
  }

  @Override
  public void run() {
    File file = new File(path);
    int error = !file.isFile() ? NO_FILE : !file.canRead() ? UNREADABLE : 0;
    if (error != 0) {
      onError.accept(path, error);
    }
    onFound.accept(error == 0 ? path : null);
  }
}
