/*
 * Reports that another application changed the given file, naming its absolute path.
 */
package com.velrador.erezadmin;

import java.io.File;

public class CommitException extends Exception
{
	public CommitException(File file)
	{
		super("File " + file.getAbsolutePath() + " was updated by another application");
	}
}
