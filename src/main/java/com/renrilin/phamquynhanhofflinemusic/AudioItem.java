/*
 * Plain serializable record of one track; PlaylistExpander fills title, description, fileName,
 * path and type from string arrays.
 */
package com.renrilin.phamquynhanhofflinemusic;

import java.io.Serializable;

/**
 * One track of a playlist. path is the file in the device's music folder.
 */
class AudioItem implements Serializable {
  private static final long serialVersionUID = 1L;

  String title;
  String description;
  String fileName;
  String path;
  String imageUrl;
  String type;
}
