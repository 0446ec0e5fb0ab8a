/*
 * Extends StreamListener with one per-part callback, whose three flags report how the part's file
 * name was arrived at.
 */
package VelriLin;

public interface ContentListener extends StreamListener {
  // Told of a part before its body is written: its file name, content type, and whether the name was
  // made up, cleaned of path and forbidden characters, or changed to not overwrite a file. Throwing
  // ConversionException refuses the part.
  void onContent(String partName, String contentType, boolean defaultFileName, boolean renamed, boolean duplicated);
}
