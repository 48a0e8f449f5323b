/*
 * Runs the generic plug-in the way a host would and checks what it produces. setUp builds a fresh
 * home folder for each test, holding the preview image and a plugin.xml that lists five formats,
 * and loads the plug-in from it. The open helper asks ExampleHost for the handler of a document
 * and opens a decoder on it. The tests then check which formats load, the preview-backed image and
 * metadata, the IPTC block built from an OLE2 summary stream, and the messages of the operations
 * the plug-in refuses.
 */
package com.velrador.erez.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.velrador.export.host.ExampleHost;
import com.velrador.export.host.HostDecodeParameters;
import com.velrador.export.host.HostMetaContext;
import com.velrador.export.plugin.FormatHandler;
import com.velrador.export.plugin.ImageDecoder;
import com.velrador.export.plugin.PlugIn;

import java.awt.image.RenderedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.apache.poi.hpsf.PropertySetFactory;
import org.apache.poi.hpsf.SummaryInformation;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the plug-in the way the host does (the stand-in host's classes), on a home folder made
 * here with the shipped placeholder preview home/doc.tif (170 x 220 pixels, 20 dpi).
 */
public class GenericPluginTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();
  private File home;
  private PlugIn plugin;

  @Before
  public void setUp()
    throws Exception {
    // The folder name holds a space and a '#', so the plug-in has to find doc.tif and plugin.xml
    // through that path exactly as it is written.
    home = tmp.newFolder("home #2");
    Files.copy(new File("home/doc.tif").toPath(), new File(home, "doc.tif").toPath());
    // "No Type" has no mimetype and "No Preview" names a preview that is not in the folder;
    // createKeepsFileOrderAndSkipsIncompleteFormats expects both to be dropped and the format
    // nested in group to be kept. The Excel entry's ole2format="TRUE" must still count as true,
    // since the IPTC test reads an .xls file.
    String xml = "<?xml version=\"1.0\"?>\n<plugin>\n"
      + " <format name=\"Word Document\" extension=\"doc\" mimetype=\"application/msword\" preview=\"doc.tif\" ole2format=\"true\"/>\n"
      + " <format name=\"No Type\" extension=\"xyz\" preview=\"doc.tif\" ole2format=\"true\"/>\n"
      + " <group><format name=\"Rich Text\" extension=\"rtf\" mimetype=\"application/rtf\" preview=\"doc.tif\"/></group>\n"
      + " <format name=\"No Preview\" extension=\"pdf\" mimetype=\"application/pdf\" preview=\"missing.tif\"/>\n"
      + " <format name=\"Excel Workbook\" extension=\"xls\" mimetype=\"application/vnd.ms-excel\" preview=\"doc.tif\" ole2format=\"TRUE\"/>\n"
      + "</plugin>\n";
    Files.write(new File(home, "plugin.xml").toPath(), xml.getBytes("UTF-8"));
    // The plug-in is loaded by class name and reads its formats from this home folder, so
    // plugin.xml and doc.tif must already be written.
    plugin = ExampleHost.load("com.velrador.erez.plugins.GenericPlugin", home);
  }

  private File write(String name, byte[] data)
    throws Exception {
    File file = new File(tmp.getRoot(), name);
    Files.write(file.toPath(), data);
    return file;
  }

  private ImageDecoder open(File document)
    throws Exception {
    // The host picks the handler for the document, and the decoder opened here must be disposed by
    // the caller, as each test does in finally.
    return ExampleHost.handlerFor(plugin, document).openDecoder(new HostDecodeParameters(document));
  }

  /**
   * Builds an in-memory OLE2 container whose only stream is the standard summary-information
   * property set, and returns its bytes so a file written from them is a real OLE2 document.
   */
  private static byte[] ole2Document(String application, String author, String comments, String keywords,
                                     String subject, String title)
    throws Exception {
    SummaryInformation si = PropertySetFactory.newSummaryInformation();
    si.setApplicationName(application);
    si.setAuthor(author);
    si.setComments(comments);
    si.setKeywords(keywords);
    si.setSubject(subject);
    si.setTitle(title);
    POIFSFileSystem fs = new POIFSFileSystem();
    si.write(fs.getRoot(), "\005SummaryInformation");
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // The file system is written out before it is closed, so the stream holds the finished
    // container.
    fs.writeFilesystem(out);
    fs.close();
    return out.toByteArray();
  }

  @Test
  public void createKeepsFileOrderAndSkipsIncompleteFormats() {
    FormatHandler[] formats = plugin.getFormatHandlers();
    // Five formats are declared and three remain, in the order plugin.xml gives them.
    assertEquals(3, formats.length);
    assertEquals("Word Document", formats[0].getName());
    assertEquals("doc", formats[0].getExtension());
    assertEquals("application/msword", formats[0].getMimeType());
    assertEquals("Rich Text", formats[1].getName());
    assertEquals("Excel Workbook", formats[2].getName());
    assertEquals("application/vnd.ms-excel", formats[2].getMimeType());
  }

  @Test
  public void decoderShowsThePreview()
    throws Exception {
    // The file's content is never parsed, so the size, resolution and image below can only come
    // from doc.tif.
    ImageDecoder decoder = open(write("letter.doc", "not read".getBytes()));
    try {
      assertEquals(170, decoder.getFullWidth());
      assertEquals(220, decoder.getFullHeight());
      assertEquals(20.0, decoder.getResolution(), 0.001);
      RenderedImage image = decoder.getRenderedImage(1);
      assertEquals(170, image.getWidth());
      assertEquals(220, image.getHeight());
      HostMetaContext meta = new HostMetaContext();
      decoder.getMetaData(meta);
      // The metadata holds only img_format, set to the name of the format that matched the
      // extension.
      assertEquals("{img_format=Word Document}", meta.toString());
    } finally {
      decoder.dispose();
    }
  }

  @Test
  public void iptcBlockFromSummaryInformation()
    throws Exception {
    // 30 x 10 = 300 characters, more than 255, so the caption's length needs both length bytes: 1,
    // 0x2c.
    StringBuffer comments = new StringBuffer();
    for (int i=0; i<30; i++)
      comments.append("0123456789");
    // Summary fields map to IPTC datasets here as follows: application to 65, author to 80,
    // comments to 120, keywords to 25, subject to 105, title to 5. The .xls extension picks the
    // Excel format, which is marked OLE2.
    File doc = write("report.xls", ole2Document("Microsoft Office Word",
      "Zo\u00eb Brandt", comments.toString(),
      "report; quarterly; finance; budget; forecast; revenue; spending; audit",
      "Figures", "Fjord Caf\u00e9 Talk 2024"));
    // Each record is 0x1c, record number 2, the dataset, a two-byte big-endian length, then the
    // value bytes. The records are built in the exact order the decoder is expected to write them.
    ByteArrayOutputStream expected = new ByteArrayOutputStream();
    // header: record 2, dataset 0, length 2, value 2 (7 bytes)
    expected.write(new byte[] {0x1c, 2, 0, 0, 2, 0, 2});
    // program (65), 21 bytes: 7 + 26 = 33
    expected.write(new byte[] {0x1c, 2, 65, 0, 21});
    expected.write("Microsoft Office Word".getBytes("US-ASCII"));
    // by-line (80), 10 characters in 11 UTF-8 bytes: 49
    expected.write(new byte[] {0x1c, 2, 80, 0, 11});
    expected.write("Zo\u00eb Brandt".getBytes("UTF-8"));
    // caption (120), 300 = 0x012c bytes, not cut: 354
    expected.write(new byte[] {0x1c, 2, 120, 1, 0x2c});
    expected.write(comments.toString().getBytes("US-ASCII"));
    // keywords (25), 70 cut to 64: 423
    expected.write(new byte[] {0x1c, 2, 25, 0, 64});
    expected.write("report; quarterly; finance; budget; forecast; revenue; spending;".getBytes("US-ASCII"));
    // headline (105), 7 bytes: 435
    expected.write(new byte[] {0x1c, 2, 105, 0, 7});
    expected.write("Figures".getBytes("US-ASCII"));
    // object name (5), 20 characters in 21 UTF-8 bytes: 461, padded with 3 zero bytes to 464
    expected.write(new byte[] {0x1c, 2, 5, 0, 21});
    expected.write("Fjord Caf\u00e9 Talk 2024".getBytes("UTF-8"));
    // The three zero bytes make the block 464 bytes long, which is a multiple of four.
    expected.write(new byte[] {0, 0, 0});
    ImageDecoder decoder = open(doc);
    try {
      // Comparing the hex text makes a failure show where the bytes first differ.
      assertEquals(ExampleHost.hex(expected.toByteArray()), ExampleHost.hex(decoder.getIPTCData()));
    } finally {
      decoder.dispose();
    }
  }

  @Test
  public void noIptcBlockWithoutAnOLE2Document()
    throws Exception {
    byte[] ole2 = ole2Document("Word", "Author", "Comments", "Keywords", "Subject", "Title");
    File[] documents = {
      write("ole2.rtf", ole2),                    // the format is not OLE2
      write("plain.doc", "{\\rtf1 text}".getBytes()), // not an OLE2 document
      new File(tmp.getRoot(), "absent.doc")       // no file at all
    };
    for (int i=0; i<documents.length; i++) {
      // A decoder opens for each case, even the file that does not exist, and only the IPTC block
      // must be null.
      ImageDecoder decoder = open(documents[i]);
      try {
        assertNull(documents[i].getName(), decoder.getIPTCData());
      } finally {
        decoder.dispose();
      }
    }
  }

  @Test
  public void encodePreviewAndIptcUpdateRequestsFail() {
    FormatHandler word = plugin.getFormatHandlers()[0];
    String[] messages = {
      "The format \"Word Document\" can not be encoded.",
      "The format \"Word Document\" can not be encoded.",
      "IPTC information for the format \"Word Document\" can not be updated.",
      "Can not make previews from a \"Word Document\"."
    };
    for (int i=0; i<messages.length; i++) {
      try {
        if (i == 0)
          word.highResEncode(null);
        else if (i == 1)
          word.realTimeEncode(null);
        else if (i == 2)
          word.updateIPTC(home, new byte[8]);
        else
          word.makePreview(home, home, 0);
        // fail throws AssertionError, which is an Error, so the catch below does not take it and
        // the test fails when no exception is thrown.
        fail(messages[i]);
      } catch (Exception e) {
        assertEquals(messages[i], e.getMessage());
      }
    }
  }
}
