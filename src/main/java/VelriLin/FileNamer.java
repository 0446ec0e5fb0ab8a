/*
 * new File(dir, baseName).getPath() inserts the platform's separator; a null dir throws on
 * length().
 */
package VelriLin;

import java.io.File;

class FileNamer {
  // The path of the file baseName inside the folder dir (baseName itself when dir is "").
  static String resolve(String dir, String baseName) {
    return dir.length() == 0 ? baseName : new File(dir, baseName).getPath();
  }
}
