package de.syberix.spheon.jsoap.transport;

/**
 * Converts an Attachment into the Java value of a parameter that is not declared as Attachment.
 * SoapConfig chooses the decoding by the attachment's content type.
 */
public interface AttachmentDecoding {
    /** Returns the Java value of the attachment. */
    Object decode(Attachment attachment);

    /** Returns the class of the values decode returns. */
    Class getType();
}
