/*
 * Keeps two name-sorted maps of real-time and download formats in step with the inherited XML
 * document fDocument. refresh first asks the superclass to reload, and only when that returns true
 * does it rebuild both maps from the root's format and downloadformat children. Each object starts
 * from its field defaults and takes only the values found in the file. Edits go the other way:
 * update methods rewrite an object's own element, creating and appending one for a new object, and
 * delete methods detach it. Neither kind touches the maps, which change only on the next
 * successful refresh.
 */
package com.velrador.erezadmin;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

import org.jdom.Attribute;
import org.jdom.Element;
import org.jdom.JDOMException;

public class FormatManager extends SynchronizedXMLFile
{
	/**
	 * Both maps are keyed by format name, so iteration runs in name order; they stay null until a
	 * refresh returns true and are replaced with new maps, not cleared, on each rebuild.
	 */
	protected TreeMap fRealTimeFormats;
	protected TreeMap fDownloadFormats;
	
	public FormatManager(File file)
	{
		super(file);
	}

	/**
	 * Turns null into an empty string so setAttribute receives a value.
	 */
	static String safeString(String s)
	{
		return s != null
			? s
			: "";
	}

	/**
	 * A missing attribute reads as an empty string, never null, which is why callers can call
	 * toUpperCase on the result directly.
	 */
	protected static String safeAttributeValue(Element elem, String name)
	{
		String result = "";
		Attribute att = elem.getAttribute(name);
		if (att != null)
		{
			result = att.getValue();
		}
		return result;
	}

	/**
	 * Returns previousValue when the attribute is absent or does not parse, so a default survives
	 * bad input; for example radius="abc" leaves fUSMRadius at 2.5.
	 */
	protected static float safeAttributeFloatValue(Element elem, String name, float previousValue)
	{
		float result = previousValue;
		Attribute att = elem.getAttribute(name);
		if (att != null)
		{
			try
			{
				result = Float.parseFloat(att.getValue());
			}
			catch (NumberFormatException e)
			{
			}
		}
		return result;
	}

	/**
	 * Same rule for integers: quality="high" or a missing quality keeps 85, and quality="9.5" also
	 * fails Integer.parseInt and keeps the default.
	 */
	protected static int safeAttributeIntValue(Element elem, String name, int previousValue)
	{
		int result = previousValue;
		Attribute att = elem.getAttribute(name);
		if (att != null)
		{
			try
			{
				result = Integer.parseInt(att.getValue());
			}
			catch (NumberFormatException e)
			{
			}
		}
		return result;
	}

	/**
	 * Returns the superclass result unchanged; the maps are rebuilt only when that result is true,
	 * so a false return leaves the previous maps in place.
	 */
	synchronized protected boolean refresh() throws IOException, JDOMException
	{
		boolean result = super.refresh();
		if (result)
		{
			fRealTimeFormats = new TreeMap();
			// Only direct children of the root named format are read; each must carry a name
			// attribute, since its value is read without a null check.
			List children = fDocument.getRootElement().getChildren("format");
			if (children != null)
			{
				for (Iterator i = children.iterator(); i.hasNext();)
				{
					Element elem = (Element) i.next();
					RealTimeFormat rtformat = new RealTimeFormat();
					rtformat.fElement = elem;
					rtformat.fName = elem.getAttribute("name").getValue();
					Element crop = elem.getChild("crop");
					if (crop != null)
					{
						rtformat.fTop = safeAttributeFloatValue(crop, "top", rtformat.fTop);
						rtformat.fLeft = safeAttributeFloatValue(crop, "left", rtformat.fLeft);
						rtformat.fBottom = safeAttributeFloatValue(crop, "bottom", rtformat.fBottom);
						rtformat.fRight = safeAttributeFloatValue(crop, "right", rtformat.fRight);
						rtformat.fAngle = safeAttributeIntValue(crop, "angle", rtformat.fAngle);
					}
					Element size = elem.getChild("size");
					if (size != null)
					{
						rtformat.fWidth = safeAttributeIntValue(size, "width", rtformat.fWidth);
						rtformat.fHeight = safeAttributeIntValue(size, "height", rtformat.fHeight);
						// A missing or unparsable keepaspect counts as 1 and gives true, while "0"
						// or "2" gives false; with no size element the field keeps its default of
						// true.
						rtformat.fKeepAspect
							= safeAttributeIntValue(size, "keepaspect", 1) == 1;
					}
					Element sharpen = elem.getChild("sharpen");
					if (sharpen != null)
					{
						rtformat.fSharpen
							= safeAttributeIntValue(sharpen, "amount", rtformat.fSharpen);
					}
					Element output = elem.getChild("output");
					if (output != null)
					{
						// A missing format attribute yields an empty string that replaces the JPEG
						// default, because safeAttributeValue takes no fallback value.
						rtformat.fFormat
							= safeAttributeValue(output, "format").toUpperCase();
						rtformat.fQuality = safeAttributeIntValue(output, "quality", rtformat.fQuality);
						// The file stores only the negative case: chromasubsampling="0" sets
						// fNoChromaSubsampling, while a missing attribute defaults to 1 and leaves
						// subsampling on, which matches what updateRealTimeFormat writes.
						rtformat.fNoChromaSubsampling = safeAttributeIntValue(output, "chromasubsampling", 1) == 0;
					}
					Element fill = elem.getChild("fill");
					if (fill != null)
					{
						rtformat.fFillColor = safeAttributeValue(fill, "color");
					}
					Element watermark = elem.getChild("watermark");
					if (watermark != null)
					{
						rtformat.fWatermarkFile = safeAttributeValue(watermark, "image");
					}
					// A second format with the same name replaces the first in the map, although
					// both elements stay in the document.
					fRealTimeFormats.put(rtformat.fName, rtformat);
				}
			}

			fDownloadFormats = new TreeMap();
			children = fDocument.getRootElement().getChildren("downloadformat");
			if (children != null)
			{
				for (Iterator i = children.iterator(); i.hasNext();)
				{
					Element elem = (Element) i.next();
					DownloadFormat dlformat = new DownloadFormat();
					dlformat.fElement = elem;
					dlformat.fName = elem.getAttribute("name").getValue();
					// The description is never null after a read; when the attribute is absent it
					// becomes an empty string.
					dlformat.fDescription = safeAttributeValue(elem, "description");
					Element size = elem.getChild("size");
					if (size != null)
					{
						dlformat.fWidth = safeAttributeIntValue(size, "width", dlformat.fWidth);
						dlformat.fHeight = safeAttributeIntValue(size, "height", dlformat.fHeight);
					}
					Element sharpen = elem.getChild("sharpen");
					if (sharpen != null)
					{
						dlformat.fSharpen = safeAttributeIntValue(sharpen, "amount", dlformat.fSharpen);
					}
					Element interpolate = elem.getChild("interpolate");
					if (interpolate != null)
					{
						dlformat.fMaxScale = safeAttributeIntValue(interpolate, "maxscale", dlformat.fMaxScale);
						// As with format, an interpolate element without an action attribute sets
						// fAction to an empty string rather than keeping FAIL.
						dlformat.fAction = safeAttributeValue(interpolate, "action").toUpperCase();
					}
					Element color = elem.getChild("color");
					if (color != null)
					{
						dlformat.fColorspace = safeAttributeValue(color, "colorspace");
					}
					Element unsharpmask = elem.getChild("unsharpmask");
					if (unsharpmask != null)
					{
						dlformat.fUSMAmount = safeAttributeIntValue(unsharpmask, "amount", dlformat.fUSMAmount);
						dlformat.fUSMRadius = safeAttributeFloatValue(unsharpmask, "radius", dlformat.fUSMRadius);
						dlformat.fUSMThreshold = safeAttributeIntValue(unsharpmask, "threshold", dlformat.fUSMThreshold);
					}
					Element output = elem.getChild("output");
					if (output != null)
					{
						dlformat.fFormat = safeAttributeValue(output, "format").toUpperCase();
						dlformat.fQuality = safeAttributeIntValue(output, "quality", dlformat.fQuality);
						dlformat.fResolution = safeAttributeFloatValue(output, "dpi", dlformat.fResolution);
						dlformat.fCompression = safeAttributeValue(output, "compression").toUpperCase();
						String renderpaths = safeAttributeValue(output, "renderpaths").toUpperCase();
						// Only the exact text 1 enables path rendering; true, yes or 2 all give
						// false, and upper-casing leaves digits unchanged.
						dlformat.fRenderPaths = renderpaths != null && renderpaths.equals("1");
						dlformat.fNoChromaSubsampling = safeAttributeIntValue(output, "chromasubsampling", 1) == 0;
						// A tilesize attribute is read whenever it is present, while
						// updateDownloadFormat writes it only for values above zero.
						dlformat.fTileSize = safeAttributeIntValue(output, "tilesize", dlformat.fTileSize);
					}
					fDownloadFormats.put(dlformat.fName, dlformat);
				}
			}
		}
		return result;
	}

	/**
	 * Hands out the map object itself without taking the lock; once a refresh replaces it, a
	 * caller still holding the old map sees the old contents until it fetches again.
	 */
	public TreeMap getRealTimeFormats()
	{
		return fRealTimeFormats;
	}

	public TreeMap getDownloadFormats()
	{
		return fDownloadFormats;
	}

	/**
	 * Returns null for an unknown name.
	 */
	synchronized public RealTimeFormat getRealTimeFormat(String name)
	{
		return (RealTimeFormat) fRealTimeFormats.get(name);
	}

	synchronized public DownloadFormat getDownloadFormat(String name)
	{
		return (DownloadFormat) fDownloadFormats.get(name);
	}

	/**
	 * Detaching removes the element from the document only; the map entry remains until the next
	 * refresh, and a format with no element is left alone.
	 */
	synchronized public void deleteRealTimeFormat(RealTimeFormat rtformat)
	{
		if (rtformat.fElement != null)
		{
			rtformat.fElement.detach();
		}
	}

	synchronized public void deleteDownloadFormat(DownloadFormat dlformat)
	{
		if (dlformat.fElement != null)
		{
			dlformat.fElement.detach();
		}
	}

	/**
	 * Writes every field of rtformat back into its element; each child kind is removed and then
	 * appended, so the rewritten children end up after any others in the order crop, size,
	 * sharpen, output, fill, watermark, color.
	 */
	synchronized public void updateRealTimeFormat(RealTimeFormat rtformat)
		throws DuplicateNameException
	{
		// A null fElement marks a format not yet in the document. The duplicate-name check runs
		// only in this case and compares against the map from the last refresh, so renaming an
		// existing format is not checked.
		if (rtformat.fElement == null)
		{
			if (fRealTimeFormats.get(rtformat.fName) != null)
			{
				throw new DuplicateNameException(rtformat.fName);
			}
			rtformat.fElement = new Element("format");
			fDocument.getRootElement().addContent(rtformat.fElement);
		}
		rtformat.fElement.setAttribute("name", safeString(rtformat.fName));
		// Removing every crop child before adding one leaves exactly one, even if the file held
		// several.
		rtformat.fElement.removeChildren("crop");
		Element crop = new Element("crop");
		crop.setAttribute("top", Float.toString(rtformat.fTop));
		crop.setAttribute("left", Float.toString(rtformat.fLeft));
		crop.setAttribute("bottom", Float.toString(rtformat.fBottom));
		crop.setAttribute("right", Float.toString(rtformat.fRight));
		crop.setAttribute("angle", Integer.toString(rtformat.fAngle));
		rtformat.fElement.addContent(crop);
		rtformat.fElement.removeChildren("size");
		Element size = new Element("size");
		size.setAttribute("width", Integer.toString(rtformat.fWidth));
		size.setAttribute("height", Integer.toString(rtformat.fHeight));
		size.setAttribute("keepaspect", rtformat.getKeepAspect() ? "1" : "0");
		rtformat.fElement.addContent(size);
		rtformat.fElement.removeChildren("sharpen");
		Element sharpen = new Element("sharpen");
		sharpen.setAttribute("amount", Integer.toString(rtformat.fSharpen));
		rtformat.fElement.addContent(sharpen);
		rtformat.fElement.removeChildren("output");
		Element output = new Element("output");
		output.setAttribute("format", rtformat.fFormat);
		output.setAttribute("quality", Integer.toString(rtformat.fQuality));
		// Writes chromasubsampling only as 0; the reader treats its absence as 1, so the flag
		// survives a write followed by a read.
		if (rtformat.fNoChromaSubsampling)
		{
			output.setAttribute("chromasubsampling", "0");
		}
		rtformat.fElement.addContent(output);
		rtformat.fElement.removeChildren("fill");
		// A fill element is written only for colors of six or more characters, so a shorter value
		// such as the empty default drops it, and a later read then leaves fFillColor empty.
		if (rtformat.fFillColor != null && rtformat.fFillColor.length() >= 6)
		{
			Element fill = new Element("fill");
			fill.setAttribute("color", rtformat.fFillColor);
			rtformat.fElement.addContent(fill);
		}
		rtformat.fElement.removeChildren("watermark");
		// A null or empty watermark drops the element; when the element is absent, reading keeps
		// the empty default.
		if (rtformat.fWatermarkFile != null && rtformat.fWatermarkFile.length() > 0)
		{
			Element watermark = new Element("watermark");
			watermark.setAttribute("image", rtformat.fWatermarkFile);
			rtformat.fElement.addContent(watermark);
		}
		// The color element is always rewritten as sRGB, and refresh does not read it back for
		// real-time formats.
		rtformat.fElement.removeChildren("color");
		Element colorspace = new Element("color");
		colorspace.setAttribute("colorspace", "sRGB");
		rtformat.fElement.addContent(colorspace);
	}

	/**
	 * Mirrors updateRealTimeFormat for download formats, with the same duplicate check for new
	 * elements and the same remove-then-append of each child.
	 */
	synchronized public void updateDownloadFormat(DownloadFormat dlformat)
		throws DuplicateNameException
	{
		if (dlformat.fElement == null)
		{
			if (fDownloadFormats.get(dlformat.fName) != null)
			{
				throw new DuplicateNameException(dlformat.fName);
			}
			dlformat.fElement = new Element("downloadformat");
			fDocument.getRootElement().addContent(dlformat.fElement);
		}
		dlformat.fElement.setAttribute("name", safeString(dlformat.fName));
		dlformat.fElement.setAttribute("description", safeString(dlformat.fDescription));
		dlformat.fElement.removeChildren("size");
		Element size = new Element("size");
		size.setAttribute("width", Integer.toString(dlformat.fWidth));
		size.setAttribute("height", Integer.toString(dlformat.fHeight));
		dlformat.fElement.addContent(size);
		dlformat.fElement.removeChildren("sharpen");
		Element sharpen = new Element("sharpen");
		sharpen.setAttribute("amount", Integer.toString(dlformat.fSharpen));
		dlformat.fElement.addContent(sharpen);
		dlformat.fElement.removeChildren("output");
		Element output = new Element("output");
		// fFormat and fCompression are written as stored; refresh upper-cases them on read, so
		// lower-case values come back upper-cased.
		output.setAttribute("format", dlformat.fFormat);
		output.setAttribute("quality", Integer.toString(dlformat.fQuality));
		output.setAttribute("dpi", Float.toString(dlformat.fResolution));
		output.setAttribute("compression", dlformat.fCompression);
		// Optional attributes are written only when they differ from what refresh assumes for a
		// missing attribute: renderpaths off, chroma subsampling on, tile size 0.
		if (dlformat.fRenderPaths) 
		{
			output.setAttribute("renderpaths", "1");
		}
		if (dlformat.fNoChromaSubsampling)
		{
			output.setAttribute("chromasubsampling", "0");
		}
		if (dlformat.fTileSize > 0)
		{
			output.setAttribute("tilesize", Integer.toString(dlformat.fTileSize));
		}
		dlformat.fElement.addContent(output);
		dlformat.fElement.removeChildren("color");
		Element colorspace = new Element("color");
		colorspace.setAttribute("colorspace", dlformat.fColorspace);
		dlformat.fElement.addContent(colorspace);
		dlformat.fElement.removeChildren("unsharpmask");
		Element unsharpmask = new Element("unsharpmask");
		unsharpmask.setAttribute("amount", Integer.toString(dlformat.fUSMAmount));
		unsharpmask.setAttribute("radius", Float.toString(dlformat.fUSMRadius));
		unsharpmask.setAttribute("threshold", Integer.toString(dlformat.fUSMThreshold));
		dlformat.fElement.addContent(unsharpmask);
		dlformat.fElement.removeChildren("interpolate");
		Element interpolate = new Element("interpolate");
		interpolate.setAttribute("maxscale", Integer.toString(dlformat.fMaxScale));
		interpolate.setAttribute("action", dlformat.fAction);
		dlformat.fElement.addContent(interpolate);
	}
}
