/*
 * Registers document formats that the host cannot render itself, each described by a format
 * element in plugin.xml under the plugin's home folder. create must run first: it parses that file
 * and fills fFormats with one GenericFormatHandler per complete entry, which getFormatHandlers
 * then hands out as an array. Each handler can only read. Opening a decoder wraps a TIFF decoder
 * built from the format's fixed preview file, so every document of that format shows the same
 * image and size. For formats flagged as OLE2, the decoder also reads the document's summary
 * properties with Apache POI and turns them into IPTC bytes through IPTCWriter.
 */
package com.velrador.erez.plugins;

import com.velrador.export.plugin.DecodeParameters;
import com.velrador.export.plugin.EncodeParameters;
import com.velrador.export.plugin.EventHandler;
import com.velrador.export.plugin.FormatHandler;
import com.velrador.export.plugin.ImageDecoder;
import com.velrador.export.plugin.MetaContext;
import com.velrador.export.plugin.PlugIn;
import com.velrador.export.plugin.UserHandler;

import java.awt.image.RenderedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.util.Vector;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.poi.hpsf.PropertySet;
import org.apache.poi.hpsf.SummaryInformation;
import org.apache.poi.poifs.filesystem.DocumentInputStream;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class GenericPlugin
  implements PlugIn {
  /**
   * Set by create; both plugin.xml and each format's preview path are resolved against it.
   */
  File fHomeFolder;

  /**
   * A read-only format built from one plugin.xml entry; every encode, IPTC update and preview
   * request throws an exception, and rotate does nothing.
   */
  class GenericFormatHandler
    implements FormatHandler {
    private String fName;
    private String fExtension;
    private String fMimeType;
    private File fTIFFPreview;
    private boolean fIsOLE2Format;

    /**
     * Decoder for one source document: pixels, size, resolution and ICC description come from the
     * preview TIFF, while metadata comes from the format name and, for OLE2 documents, from the
     * source file itself.
     */
    private class GenericDecoder
      implements ImageDecoder {
      private String fDocumentType;
      private ImageDecoder fTIFFDecoder;
      private DecodeParameters fParameters;
      private boolean fIsOLE2Format;

      public GenericDecoder(String name, File tiffPreview, DecodeParameters parameters, boolean ole2format)
        throws Exception {
        fDocumentType = name;
        // The TIFF decoder is opened on the shared preview file, not on the parameters' source
        // file; the source is only read later by getIPTCData.
        fTIFFDecoder = parameters.createTIFFDecoder(tiffPreview);
        fParameters = parameters;
        fIsOLE2Format = ole2format;

      }

      /**
       * Indicates if the decoded image will always have the same aspect and visuals no matter what the resolution is.
       * Most images, such as bitmaps (except vectorized bitmaps), will return <code>true</code>.
       */
      public boolean isResolutionIndependant() {
        return false;
      }

      public void dispose() {
        if (fTIFFDecoder != null)
          fTIFFDecoder.dispose();
      }

      public byte[] getEXIFData() {
        return null;
      }

      public int getFullHeight() {
        return fTIFFDecoder.getFullHeight();
      }

      public int getFullWidth() {
        return fTIFFDecoder.getFullWidth();
      }

      public String getICCProfileDescription() {
        return fTIFFDecoder.getICCProfileDescription();
      }

      /**
       * Returns null unless the format is flagged OLE2 and the whole read succeeds; any failure
       * while parsing the compound document is swallowed here, so a non-OLE2 or damaged file
       * simply yields no IPTC block.
       */
      public byte[] getIPTCData() {
        byte[] result = null;
        if (fIsOLE2Format) {
          /* Open the Compound-OLE2 Doc */
          try {
            InputStream stream = new FileInputStream(fParameters.getSourceFile());
            try {
              POIFSFileSystem fs = new POIFSFileSystem(stream);
              // The summary-information stream of the compound document holds the standard
              // document properties read below.
              DocumentInputStream istream = fs.createDocumentInputStream("\005SummaryInformation");
              PropertySet props = new PropertySet(istream);
              SummaryInformation summary = new SummaryInformation(props);
              /* Now, create the IPTC extension */
              IPTCWriter iptc = new IPTCWriter();
              String s = summary.getApplicationName();
              if (s != null)
                iptc.writeString(IPTCWriter.iptc_program, s);
              s = summary.getAuthor();
              if (s != null)
                iptc.writeString(IPTCWriter.iptc_byline, s);
              s = summary.getComments();
              if (s != null)
                iptc.writeString(IPTCWriter.iptc_caption, s);
              // The whole keywords string is written as a single keyword dataset, not split into
              // several.
              s = summary.getKeywords();
              if (s != null)
                iptc.writeString(IPTCWriter.iptc_keyword, s);
              s = summary.getSubject();
              if (s != null)
                iptc.writeString(IPTCWriter.iptc_headline, s);
              s = summary.getTitle();
              if (s != null)
                iptc.writeString(IPTCWriter.iptc_objectname, s);
              result = iptc.getResult();
            } catch (Exception ie) {
              /* Ignore */
            } finally {
              // Closed in finally so the file handle is released even when POI throws; a failing
              // close is caught by the outer IOException handler, and result keeps whatever value
              // it had.
              stream.close();
            }
          } catch (IOException ie) {
            /* Ignore */
          }
        }
        return result;
      }

      public void getMetaData(MetaContext context) {
        // The only metadata supplied is the format's display name, under the img_format key.
        context.put("img_format",fDocumentType);
      }

      public byte[] getPhotoshopData() {
        return null;
      }

      public RenderedImage getRenderedImage(int sampling)
        throws Exception {
        return fTIFFDecoder.getRenderedImage(sampling);
      }

      public double getResolution() {
        return fTIFFDecoder.getResolution();
      }

      public boolean isRealImage() {
        return false;
      }

      public boolean supportsIPTCUpdate() {
        return false;
      }

      public void getSearchableText(Writer writer) {
        /* Nothing to extract */
      }

    }

    /**
     * Fails at once when the preview file is missing, so create skips that format instead of
     * registering one that cannot decode.
     */
    public GenericFormatHandler(String name, String extension, String mimeType, File tiffPreview, boolean ole2format)
      throws Exception {
      fName = name;
      fExtension = extension;
      fMimeType = mimeType;
      fTIFFPreview = tiffPreview;
      if (!tiffPreview.exists())
        throw new Exception("Generic preview file "+tiffPreview.getAbsolutePath()+" does not exist.");
      fIsOLE2Format = ole2format;
    }

    public boolean canEncodeHighRes() {
      return false;
    }

    public boolean canEncodeRealTime() {
      return false;
    }

    public boolean canRead() {
      return true;
    }

    public boolean canUseLowResPreview() {
      return false;
    }

    public String getExtension() {
      return fExtension;
    }

    public String getMimeType() {
      return fMimeType;
    }

    public String getName() {
      return fName;
    }

    public void highResEncode(EncodeParameters parameters)
      throws Exception {
      throw new Exception("The format \""+fName+"\" can not be encoded.");
    }

    /**
     * Returns a new decoder on each call; the caller releases its preview TIFF decoder through
     * dispose.
     */
    public ImageDecoder openDecoder(DecodeParameters parameters)
      throws Exception {
      return new GenericDecoder(fName,fTIFFPreview,parameters,fIsOLE2Format);
    }

    public void realTimeEncode(EncodeParameters parameters)
      throws Exception {
      throw new Exception("The format \""+fName+"\" can not be encoded.");
    }

    public void updateIPTC(File file, byte[] iptcData)
      throws Exception {
      throw new Exception("IPTC information for the format \""+fName+"\" can not be updated.");
    }

    /**
     * Indicates if it is possible to update IPTC info on this format.
     */
    public boolean canUpdateIPTC() {
      return false;
    }

    /**
     * Indicates if it is possible to make preformated previews from this format.
     */
    public boolean canMakePreview() {
      return false;
    }

    /**
     * Make a preformated preview from source.
     */
    public void makePreview(File src, File dest, int page)
      throws Exception {
      throw new Exception("Can not make previews from a \""+fName+"\".");
    }

    /**
     * Get a boolean telling us if this format can be used as a real image (i.e. : as an image from which a TIFF proxy can be generated).
     */
    public boolean isRasterImage() {
      return false;
    }

    /**
     * Get a booean indicating if this format can be rotated directly and overritten.
     */
    public boolean canRotate() {
      return false;
    }

    /**
     * Rotate directly the image data.
     */
    public void rotate(File document, int rotation)
      throws Exception {
      /* Nothing to rotate */
    }

  }

  /**
   * Filled by create in plugin.xml order and read by getFormatHandlers; it stays empty if create
   * was not called or if parsing failed before the first format.
   */
  Vector fFormats = new Vector();

  /**
   * Parsing errors of any kind, including a missing plugin.xml, are printed rather than thrown, so
   * the plugin loads with whatever formats were read before the failure.
   */
  public void create(File homeDirectory)
    throws Exception {
    fHomeFolder = homeDirectory;
    SAXParserFactory factory = SAXParserFactory.newInstance();
    factory.setValidating(false);
    SAXParser parser;
    try {
      /* Do not resolve external entities */
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      parser = factory.newSAXParser();
      File pluginXML = new File(fHomeFolder,"plugin.xml");
      parser.parse(pluginXML.toURI().toString(), new DefaultHandler() {
        /**
         * Receive notification of the start of an element.
         */
        public void startElement(String uri, String name, String qName, Attributes atts)
          throws SAXException {
          // Only format elements matter; attributes are matched on their qualified names, and
          // unknown ones are ignored.
          if (qName.equals("format")) {
            String desc = null;
            String extension = null;
            String mimetype = null;
            String preview = null;
            boolean ole2format = false;
            int len = atts.getLength();
            for (int i=0; i<len; i++) {
              String aqname = atts.getQName(i);
              String avalue = atts.getValue(i);
              if (aqname.equals("name"))
                desc = avalue;
              else if (aqname.equals("extension"))
                extension = avalue;
              else if (aqname.equals("mimetype"))
                mimetype = avalue;
              else if (aqname.equals("preview"))
                preview = avalue;
              else if (aqname.equals("ole2format"))
                ole2format = avalue.toLowerCase().equals("true");
            }
            // An entry missing any of the four required attributes is dropped without a message.
            if (desc != null && extension != null && mimetype != null && preview != null) {
              try {
                fFormats.add(new GenericFormatHandler(desc, extension, mimetype, new File(fHomeFolder,preview), ole2format));
              } catch (Exception ex) {
                ex.printStackTrace(System.err);
              }
            }
          }
        }
      });
    } catch (Throwable e) {
      e.printStackTrace();
    }
  }

  public void destroy() {
  }

  public FormatHandler[] getFormatHandlers() {
    // Copies into a new array on each call, so callers cannot change fFormats through it.
    FormatHandler[] result = new FormatHandler[fFormats.size()];
    for (int i=0; i<fFormats.size(); i++) {
      result[i] = (FormatHandler)fFormats.elementAt(i);
    }
    return result;
  }

  public String getName() {
    return "Generic Document Formats";
  }

  public String getVersion() {
    return "3.0";
  }

  public EventHandler[] getEventHandlers() {
    return null;
  }

  public String getDeveloperID() {
    return "DEVELOPER_ID";
  }

  public String getInfoURL() {
    return "http://www.plugin-vendor.example/plugins/generic/index.html";
  }

  public UserHandler[] getUserHandlers() {
    return null;
  }


}
