/*
 * Holds a JDOM copy of one XML file plus the file's modification time at the last read. refresh
 * reparses only when the document is missing or that time has changed, and reports whether it did.
 * commit writes the document back only if the file is unchanged since the read, and otherwise
 * throws CommitException.
 */
package com.velrador.erezadmin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.jdom.Document;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

public class SynchronizedXMLFile {
	protected File fFile;
	protected Document fDocument;
	protected long fTimeStamp;
	
	XMLOutputter fOutputter = new XMLOutputter();
	
	protected synchronized void readFile() throws IOException, JDOMException {
		SAXBuilder saxBuilder = new SAXBuilder();
		// re-read until the file did not change while it was being parsed
		do {
			fTimeStamp = fFile.lastModified();
			fDocument = saxBuilder.build(fFile);
		} while (fTimeStamp != fFile.lastModified());
	}
	
	protected synchronized boolean refresh() throws IOException, JDOMException {
		boolean result = false;
		if ((fDocument == null)||(fTimeStamp != fFile.lastModified())) {
			readFile();
			result = true;
		}
		return result;
	}
	
	protected synchronized void commit() throws IOException, CommitException {
		if (fTimeStamp != fFile.lastModified()) {
			throw new CommitException(fFile);
		}
		// fTimeStamp is left as it was, so the file written here counts as changed and the next
		// refresh rereads it.
		FileOutputStream f = new FileOutputStream(fFile);
		try {
			fOutputter.output(fDocument, f);
		} finally {
			f.close();
		}
	}
	
	public SynchronizedXMLFile(File file) {
		fFile =file;
		fOutputter.setTrimAllWhite(true);
		fOutputter.setIndent("\t");
		fOutputter.setNewlines(true);
	}

}
