/*
 * Stand-in for the imaging server's plug-in API (the host program is not part of this code):
 * only the members that the plug-ins implement or call.
 */
package com.velrador.export.plugin;

import java.awt.image.RenderedImage;
import java.io.Writer;

public interface ImageDecoder {
  boolean isResolutionIndependant();

  void dispose();

  byte[] getEXIFData();

  int getFullHeight();

  int getFullWidth();

  String getICCProfileDescription();

  byte[] getIPTCData();

  void getMetaData(MetaContext context);

  byte[] getPhotoshopData();

  RenderedImage getRenderedImage(int sampling)
    throws Exception;

  double getResolution();

  boolean isRealImage();

  boolean supportsIPTCUpdate();

  void getSearchableText(Writer writer);
}
