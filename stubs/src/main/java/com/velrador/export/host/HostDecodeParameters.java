/*
 * Stand-in for the imaging server (host program, not part of this code): the parameters it hands
 * to a format handler's openDecoder for one source document.
 */
package com.velrador.export.host;

import com.velrador.export.plugin.DecodeParameters;
import com.velrador.export.plugin.ImageDecoder;

import java.io.File;

public class HostDecodeParameters
  implements DecodeParameters {
  private File fSource;

  public HostDecodeParameters(File source) {
    fSource = source;
  }

  public ImageDecoder createTIFFDecoder(File file)
    throws Exception {
    return new TIFFDecoder(file);
  }

  public File getSourceFile() {
    return fSource;
  }
}
