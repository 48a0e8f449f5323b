/*
 * Stand-in for the imaging server (host program, not part of this code): its TIFF decoder, which
 * the server hands to plug-ins through DecodeParameters.createTIFFDecoder. The server's own one is
 * a renderer; this plain one reads the file with javax.imageio.
 */
package com.velrador.export.host;

import com.velrador.export.plugin.ImageDecoder;
import com.velrador.export.plugin.MetaContext;

import java.awt.color.ICC_Profile;
import java.awt.image.RenderedImage;
import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.plugins.tiff.BaselineTIFFTagSet;
import javax.imageio.plugins.tiff.TIFFDirectory;
import javax.imageio.plugins.tiff.TIFFField;
import javax.imageio.stream.ImageInputStream;

public class TIFFDecoder
  implements ImageDecoder {
  private ImageInputStream fInput;
  private ImageReader fReader;
  private TIFFDirectory fDirectory;

  public TIFFDecoder(File file)
    throws IOException {
    fInput = ImageIO.createImageInputStream(file);
    if (fInput == null)
      throw new IOException("Can not read "+file.getAbsolutePath());
    Iterator readers = ImageIO.getImageReadersByFormatName("tiff");
    fReader = (ImageReader)readers.next();
    fReader.setInput(fInput);
    try {
      fDirectory = TIFFDirectory.createFromMetadata(fReader.getImageMetadata(0));
    } catch (IOException e) {
      dispose();
      throw e;
    }
  }

  public boolean isResolutionIndependant() {
    return false;
  }

  public void dispose() {
    fReader.dispose();
    try {
      fInput.close();
    } catch (IOException e) {
      /* Ignore */
    }
  }

  public byte[] getEXIFData() {
    return null;
  }

  public int getFullHeight() {
    try {
      return fReader.getHeight(0);
    } catch (IOException e) {
      return 0;
    }
  }

  public int getFullWidth() {
    try {
      return fReader.getWidth(0);
    } catch (IOException e) {
      return 0;
    }
  }

  /**
   * The description tag of the embedded ICC profile ('desc' or 'mluc' type), or null.
   */
  public String getICCProfileDescription() {
    TIFFField field = fDirectory.getTIFFField(BaselineTIFFTagSet.TAG_ICC_PROFILE);
    if (field == null)
      return null;
    try {
      byte[] tag = ICC_Profile.getInstance(field.getAsBytes()).getData(ICC_Profile.icSigProfileDescriptionTag);
      if (tag == null)
        return null;
      String kind = new String(tag, 0, 4, StandardCharsets.US_ASCII);
      if (kind.equals("desc")) {
        int len = readInt(tag, 8);
        while (len > 0 && tag[12+len-1] == 0)
          len--;
        return new String(tag, 12, len, StandardCharsets.US_ASCII);
      }
      if (kind.equals("mluc"))
        return new String(tag, readInt(tag, 24), readInt(tag, 20), StandardCharsets.UTF_16BE);
    } catch (IllegalArgumentException e) {
      /* Not a valid profile */
    }
    return null;
  }

  private static int readInt(byte[] b, int at) {
    return ((b[at] & 0xff) << 24) | ((b[at+1] & 0xff) << 16) | ((b[at+2] & 0xff) << 8) | (b[at+3] & 0xff);
  }

  public byte[] getIPTCData() {
    return null;
  }

  public void getMetaData(MetaContext context) {
  }

  public byte[] getPhotoshopData() {
    return null;
  }

  /**
   * Reads the image, keeping every sampling-th pixel of every sampling-th row.
   */
  public RenderedImage getRenderedImage(int sampling)
    throws Exception {
    ImageReadParam param = fReader.getDefaultReadParam();
    if (sampling > 1)
      param.setSourceSubsampling(sampling, sampling, 0, 0);
    return fReader.read(0, param);
  }

  /**
   * Horizontal resolution in dots per inch, from XResolution and ResolutionUnit (inch when
   * absent); 0 when the file has no resolution.
   */
  public double getResolution() {
    TIFFField x = fDirectory.getTIFFField(BaselineTIFFTagSet.TAG_X_RESOLUTION);
    if (x == null)
      return 0;
    TIFFField unit = fDirectory.getTIFFField(BaselineTIFFTagSet.TAG_RESOLUTION_UNIT);
    if (unit != null && unit.getAsInt(0) == BaselineTIFFTagSet.RESOLUTION_UNIT_CENTIMETER)
      return x.getAsDouble(0)*2.54;
    return x.getAsDouble(0);
  }

  public boolean isRealImage() {
    return true;
  }

  public boolean supportsIPTCUpdate() {
    return false;
  }

  public void getSearchableText(Writer writer) {
  }
}
