/*
 * Holds one download format's settings in public fields, with the defaults a format keeps when
 * FormatManager.refresh finds no value for a setting. FormatManager fills it when reading and
 * writes it back to XML on update, and the getters expose the fields along with HTML-escaped and
 * URL-encoded forms of the name.
 */
package com.velrador.erezadmin;

import com.purpletech.util.Utils;

import java.net.URLEncoder;

import org.jdom.Element;

public class DownloadFormat
{
	// general
	public Element fElement;
	public String fName;
	public String fDescription;
	// size
	public int fWidth = 1000; 
	public int fHeight = 1000;
	// output
	public int fSharpen = 0;
	public int fMaxScale = 110;
	public String fAction = "FAIL";
	public String fColorspace = "sRGB";
	public int fUSMAmount = 0;
	public float fUSMRadius = 2.5f;
	public int fUSMThreshold = 0;
	public String fFormat = "JPEG";
	public int fQuality = 85;
	public float fResolution = 72;
	public String fCompression = "NONE";
	public boolean fRenderPaths = false;
	// JPEG 2000 (and other advanced stuff)
	public boolean fNoChromaSubsampling = false;
	/**
	 * Zero means no tilesize attribute is written.
	 */
	public int fTileSize = 0;
	
	public String getHTMLName()
	{
		return Utils.htmlescape(fName);
	}
	
	public String getURLName()
	{
		// The one-argument URLEncoder.encode uses the platform's default character set.
		return URLEncoder.encode(fName);
	}
	
	public boolean getChromaSubsampling()
	{
		return !fNoChromaSubsampling;
	}
	
	public String getAction()
	{
		return fAction;
	}
	public String getColorspace()
	{
		return fColorspace;
	}
	public String getCompression()
	{
		return fCompression;
	}
	public String getDescription()
	{
		return fDescription;
	}
	public String getHTMLDescription()
	{
		return Utils.htmlescape(fDescription);
	}
	public String getFormat()
	{
		return fFormat;
	}
	public int getHeight()
	{
		return fHeight;
	}
	public int getMaxScale()
	{
		return fMaxScale;
	}
	public String getName()
	{
		return fName;
	}
	public int getQuality()
	{
		return fQuality;
	}
	public float getResolution()
	{
		return fResolution;
	}
	public int getSharpen()
	{
		return fSharpen;
	}
	public int getUSMAmount()
	{
		return fUSMAmount;
	}
	public float getUSMRadius()
	{
		return fUSMRadius;
	}
	public int getUSMThreshold()
	{
		return fUSMThreshold;
	}
	public int getWidth()
	{
		return fWidth;
	}
	public boolean getRenderpaths()
	{
		return fRenderPaths;
	}
	public int getTileSize()
	{
		return fTileSize;
	}
}
