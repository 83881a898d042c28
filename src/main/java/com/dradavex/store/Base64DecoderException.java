/*
 * Checked exception for reporting Base64 decoding failures, with or without a message.
 */
package com.dradavex.store;

public class Base64DecoderException extends Exception {
	public Base64DecoderException() {
        super();
    }

    public Base64DecoderException(String s) {
        super(s);
    }
}
