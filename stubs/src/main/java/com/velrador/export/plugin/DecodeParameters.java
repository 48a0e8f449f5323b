/*
 * Stand-in for the imaging server's plug-in API (the host program is not part of this code):
 * only the members that the plug-ins implement or call.
 */
package com.velrador.export.plugin;

import java.io.File;

public interface DecodeParameters {
  ImageDecoder createTIFFDecoder(File file)
    throws Exception;

  File getSourceFile();
}
