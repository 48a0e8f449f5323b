/*
 * Holds one real-time format's crop, size, sharpening, output, fill and watermark settings in
 * public fields, with the defaults a format keeps when FormatManager.refresh finds no value.
 * FormatManager reads it from a format element and writes it back to one.
 */
package com.velrador.erezadmin;

import com.purpletech.util.Utils;

import java.net.URLEncoder;

import org.jdom.Element;

public class RealTimeFormat
{
	/**
	 * Null marks a format not yet in the document.
	 */
	public Element fElement;
	public String fName;
	public float fTop = 0.0f;
	public float fLeft = 0.0f;
	public float fBottom = 1.0f;
	public float fRight = 1.0f;
	public int fAngle = 0;
	public int fWidth = 200;
	public int fHeight = 200;
	public int fSharpen = 50;
	public String fFormat = "JPEG";
	public int fQuality = 85;
	/**
	 * Written back only when it is at least six characters long, so the empty default produces no
	 * fill element.
	 */
	public String fFillColor = "";
	public String fWatermarkFile = "";
	public boolean fKeepAspect = true;
	/**
	 * Stored negated, so false means subsampling is on; getChromaSubsampling and
	 * setNoChromaSubsampling work in opposite senses.
	 */
	public boolean fNoChromaSubsampling = false;
	
	public int getAngle()
	{
		return fAngle;
	}
	public float getBottom()
	{
		return fBottom;
	}
	public String getFillColor()
	{
		return fFillColor;
	}
	public String getFormat()
	{
		return fFormat;
	}
	public int getHeight()
	{
		return fHeight;
	}
	public float getLeft()
	{
		return fLeft;
	}
	public String getName()
	{
		return fName;
	}
	public int getQuality()
	{
		return fQuality;
	}
	public float getRight()
	{
		return fRight;
	}
	public int getSharpen()
	{
		return fSharpen;
	}
	public float getTop()
	{
		return fTop;
	}
	public String getWatermarkFile()
	{
		return fWatermarkFile;
	}
	public int getWidth()
	{
		return fWidth;
	}
	public String getHTMLName()
	{
		return Utils.htmlescape(fName);
	}
	public String getURLName()
	{
		return URLEncoder.encode(fName);
	}
	public boolean getKeepAspect()
	{
		return fKeepAspect;
	}
	public boolean getChromaSubsampling()
	{
		return !fNoChromaSubsampling;
	}
	public void setKeepAspect(boolean keepAspect)
	{
		fKeepAspect = keepAspect;
	}
	public void setNoChromaSubsampling(boolean noChromaSubsampling)
	{
		fNoChromaSubsampling = noChromaSubsampling;
	}
}
