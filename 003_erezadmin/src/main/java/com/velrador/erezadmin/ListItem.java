package com.velrador.erezadmin;

/**
 * Item in a formatted list, with selection flag
 */
public class ListItem
{
	public String fValue;
	public boolean fSelected;
	
	/**
	 * Pairs a display value with whether it is shown as selected.
	 */
	public ListItem(String value, boolean selected)
	{
		fValue = value;
		fSelected = selected;
	}
	
	public boolean getSelected()
	{
		return fSelected;
	}
	
	public String getValue()
	{
		return fValue;
	}
}
