/*
 * Carries the name of a missing field as its message.
 */
package com.velrador.erezadmin;

public class MissingFieldException extends Exception
{
	public MissingFieldException(String name)
	{
		super(name);
	}
}
