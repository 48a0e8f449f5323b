/*
 * Stand-in for the imaging server (host program, not part of this code): a short example of what
 * it does with a plug-in. Usage: ExampleHost <plug-in class> <home folder> <document>
 * It loads the plug-in class by name, creates it on the home folder, lists its formats, opens a
 * decoder for the document by its extension and prints size, resolution, metadata and IPTC block.
 */
package com.velrador.export.host;

import com.velrador.export.plugin.FormatHandler;
import com.velrador.export.plugin.ImageDecoder;
import com.velrador.export.plugin.PlugIn;

import java.awt.image.RenderedImage;
import java.io.File;

public class ExampleHost {
  public static PlugIn load(String className, File homeFolder)
    throws Exception {
    PlugIn plugin = (PlugIn)Class.forName(className).getDeclaredConstructor().newInstance();
    plugin.create(homeFolder);
    return plugin;
  }

  /**
   * The plug-in's handler for the document's extension (case ignored), or null.
   */
  public static FormatHandler handlerFor(PlugIn plugin, File document) {
    String name = document.getName();
    String extension = name.substring(name.lastIndexOf('.')+1);
    FormatHandler[] formats = plugin.getFormatHandlers();
    for (int i=0; i<formats.length; i++) {
      if (formats[i].getExtension().equalsIgnoreCase(extension))
        return formats[i];
    }
    return null;
  }

  public static String hex(byte[] data) {
    if (data == null)
      return "none";
    StringBuffer result = new StringBuffer();
    for (int i=0; i<data.length; i++)
      result.append(i % 16 == 0 ? (i == 0 ? "" : "\n") : " ").append(String.format("%02x", data[i] & 0xff));
    return result.toString();
  }

  public static void main(String[] args)
    throws Exception {
    if (args.length != 3) {
      System.err.println("Usage: ExampleHost <plug-in class> <home folder> <document>");
      System.exit(2);
    }
    PlugIn plugin = load(args[0], new File(args[1]));
    System.out.println(plugin.getName()+" "+plugin.getVersion());
    FormatHandler[] formats = plugin.getFormatHandlers();
    for (int i=0; i<formats.length; i++)
      System.out.println("  format: "+formats[i].getName()+" ."+formats[i].getExtension()+" "+formats[i].getMimeType());
    File document = new File(args[2]);
    FormatHandler handler = handlerFor(plugin, document);
    if (handler == null) {
      System.err.println("No format for "+document.getName());
      System.exit(1);
    }
    ImageDecoder decoder = handler.openDecoder(new HostDecodeParameters(document));
    try {
      System.out.println("document: "+document+" ("+handler.getName()+")");
      System.out.println("size: "+decoder.getFullWidth()+" x "+decoder.getFullHeight());
      System.out.println("resolution: "+decoder.getResolution()+" dpi");
      RenderedImage image = decoder.getRenderedImage(1);
      System.out.println("rendered: "+image.getWidth()+" x "+image.getHeight());
      HostMetaContext meta = new HostMetaContext();
      decoder.getMetaData(meta);
      System.out.println("metadata: "+meta);
      System.out.println("IPTC:\n"+hex(decoder.getIPTCData()));
    } finally {
      decoder.dispose();
    }
  }
}
