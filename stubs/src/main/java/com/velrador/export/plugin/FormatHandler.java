/*
 * Stand-in for the imaging server's plug-in API (the host program is not part of this code):
 * only the members that the plug-ins implement or call.
 */
package com.velrador.export.plugin;

import java.io.File;

public interface FormatHandler {
  boolean canEncodeHighRes();

  boolean canEncodeRealTime();

  boolean canRead();

  boolean canUseLowResPreview();

  String getExtension();

  String getMimeType();

  String getName();

  void highResEncode(EncodeParameters parameters)
    throws Exception;

  ImageDecoder openDecoder(DecodeParameters parameters)
    throws Exception;

  void realTimeEncode(EncodeParameters parameters)
    throws Exception;

  void updateIPTC(File file, byte[] iptcData)
    throws Exception;

  boolean canUpdateIPTC();

  boolean canMakePreview();

  void makePreview(File src, File dest, int page)
    throws Exception;

  boolean isRasterImage();

  boolean canRotate();

  void rotate(File document, int rotation)
    throws Exception;
}
