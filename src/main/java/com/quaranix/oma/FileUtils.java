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
      deleteFileRecursive(child);
    }
  }

  public static boolean deleteFileRecursive(File dir) {
    if (dir.isDirectory()) {
      // The filter is used only for its side effect: each child is deleted while listing, before
      // the directory itself.
      dir.listFiles(child -> deleteFileRecursive(child));
    }

    return dir.delete();
  }
}
