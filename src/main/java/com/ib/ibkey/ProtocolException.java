package com.ib.ibkey;

/**
 * Checked exception that carries only a detail message and the stack trace of where it was
 * created.
 */
public class ProtocolException extends Exception {
    /**
     * Constructs a new {@code ProtocolException} with the current stack trace
     * and the specified detail message.
     *
     * @param detailMessage
     *            the detail message for this exception.
     */
    public ProtocolException(String detailMessage) {
        super(detailMessage);
    }
}
