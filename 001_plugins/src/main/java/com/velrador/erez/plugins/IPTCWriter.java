/*
 * Builds an IPTC record in memory: the constructor writes a version dataset, writeString appends
 * one dataset per call, and getResult pads the bytes and returns them. Each dataset is the two
 * marker bytes, a one-byte dataset number, a two-byte big-endian length and then the data. fSize
 * tracks the running byte count so the padding can be computed. Datasets without an entry in
 * maxLength are skipped, with a message on standard error.
 */
package com.velrador.erez.plugins;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * A basic IPTC Writer.
 */
public class IPTCWriter {

  /* DataSet Identifier Constants. */
  public static final int iptc_version = 0;
  public static final int iptc_objectname = 5;
  public static final int iptc_urgency = 10;
  public static final int iptc_category = 15;
  public static final int iptc_supplementalcategory = 20;
  public static final int iptc_keyword = 25;
  public static final int iptc_specialinstructions = 40;
  public static final int iptc_creationdate = 55;
  public static final int iptc_creationtime = 60;
  public static final int iptc_program = 65;
  public static final int iptc_byline = 80;
  public static final int iptc_bylinetitle = 85;
  public static final int iptc_city = 90;
  public static final int iptc_provincestate = 95;
  public static final int iptc_country = 101;
  public static final int iptc_originaltransmissionreference = 103;
  public static final int iptc_headline = 105;
  public static final int iptc_credit = 110;
  public static final int iptc_source = 115;
  public static final int iptc_copyright = 116;
  public static final int iptc_caption = 120;
  public static final int iptc_captionwriter = 122;
  public static final int iptc_tilesx = 220;
  public static final int iptc_tilesy = 221;
  public static final int iptc_scenesets = 222;

  /**
   * Written before every dataset, including the version dataset in the constructor.
   */
  protected static final byte[] fMarker = {0x1c,0x02};
  protected ByteArrayOutputStream fStream = new ByteArrayOutputStream();
  /**
   * Kept equal to the number of bytes written to fStream; getResult uses it to pad.
   */
  protected int fSize = 0;

  public IPTCWriter()
    throws IOException {
    // The version dataset is 2 marker bytes, dataset 0, length 0x0002 and the two-byte value
    // 0x0002, 7 bytes in all.
    fStream.write(fMarker);
    fStream.write((byte)iptc_version);
    fStream.write((byte)0x00);
    fStream.write((byte)0x02);
    fStream.write((byte)0x00);
    fStream.write((byte)0x02);
    fSize = 7;
  }

  public void writeString(int iptcdataset, String value)
    throws IOException {
    int maxlen = maxLength(iptcdataset);
    if (maxlen > 0) {
      // Encoded with the platform default charset, so the byte count, and what the limit cuts,
      // depend on that charset.
      byte[] data = value.getBytes();
      int len = data.length;
      // Truncation counts bytes of the encoded string.
      if (len > maxlen)
        len = maxlen;
      fStream.write(fMarker);
      fStream.write((byte)iptcdataset);
      // The length goes high byte first; the largest limit, 32767 for captions, fits in the two
      // bytes.
      fStream.write((len & 0xff00) >> 8);
      fStream.write(len & 0x00ff);
      fStream.write(data, 0, len);
      // For example, a 3-byte keyword adds 5+3=8 bytes.
      fSize = fSize+5+len;
    } else {
      System.err.println("Unsupported IPTC dataset : "+iptcdataset+" (ignored)");
    }
  }

  /**
   * Maximum length of a dataset, or 0 if the dataset is not supported.
   */
  private int maxLength(int iptcdataset) {
    // Dataset numbers not listed here, such as iptc_version, keep 0 and are rejected by
    // writeString.
    int maxlen = 0;
    switch(iptcdataset) {
      case iptc_bylinetitle:
        maxlen = 32;
        break;
      case iptc_city:
        maxlen = 32;
        break;
      case iptc_caption:
        maxlen = 32767;
        break;
      case iptc_captionwriter:
        maxlen = 32;
        break;
      case iptc_category:
        maxlen = 3;
        break;
      case iptc_copyright:
        maxlen = 128;
        break;
      case iptc_country:
        maxlen = 64;
        break;
      case iptc_originaltransmissionreference:
        maxlen = 32;
        break;
      case iptc_objectname:
        maxlen = 32;
        break;
      case iptc_program:
        maxlen = 32;
        break;
      case iptc_byline:
        maxlen = 32;
        break;
      case iptc_credit:
        maxlen = 32;
        break;
      case iptc_creationdate:
        maxlen = 8;
        break;
      case iptc_creationtime:
        maxlen = 11;
        break;
      case iptc_source:
        maxlen = 32;
        break;
      case iptc_scenesets:
        maxlen = 128;
        break;
      case iptc_specialinstructions:
        maxlen = 256;
        break;
      case iptc_headline:
        maxlen = 256;
        break;
      case iptc_keyword:
        maxlen = 64;
        break;
      case iptc_provincestate:
        maxlen = 32;
        break;
      case iptc_supplementalcategory:
        maxlen = 32;
        break;
      case iptc_urgency:
        maxlen = 1;
        break;
      case iptc_tilesx:
        maxlen = 2;
        break;
      case iptc_tilesy:
        maxlen = 2;
        break;
    }
    return maxlen;
  }

  public byte[] getResult()
    throws IOException {
    // Pads with zero bytes up to a multiple of 4: the 7-byte header plus an 8-byte keyword gives
    // 15, so one zero is added to reach 16. Once the count is aligned, repeat calls add nothing.
    while(fSize % 4 != 0) {
      fStream.write(0);
      fSize++;
    }
    fStream.flush();
    return fStream.toByteArray();
  }

}
