package com.quaranix.oma;

import java.io.File;

/**
 * File helpers.
 */
public final class FileUtils {
  /**
   * Empties a directory: everything inside it is deleted, the directory itself stays.
   */
  public static void clearDirectory(File dir) {
    File[] children = dir.listFiles();
    if (children == null) {
      return;
    }
    for (File child : children) {
      if (child.isDirectory()) {
        clearDirectory(child);
      }
      child.delete();
    }
  }
}
