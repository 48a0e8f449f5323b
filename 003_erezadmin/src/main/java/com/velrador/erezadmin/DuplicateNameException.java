/*
 * Carries the conflicting name; FormatManager throws it when adding a new format.
 */
package com.velrador.erezadmin;

public class DuplicateNameException extends Exception
{
	public DuplicateNameException(String name)
	{
		super(name);
	}
}
