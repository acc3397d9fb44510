package m9;

import java.io.File;

/**
 * File helpers.
 */
public final class g_2 {
  /**
   * Empties a directory: everything inside it is deleted, the directory itself stays.
   */
  public static void c(File dir) {
    File[] children = dir.listFiles();
    if (children == null) {
      return;
    }
    for (File child : children) {
      if (child.isDirectory()) {
        c(child);
      }
      child.delete();
    }
  }
}
