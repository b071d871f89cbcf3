/*
 * Checked exception that wraps a cause or carries a message; decodeAnimation throws it when the
 * file can't be opened.
 */
package com.oblevel.gifwidget.anim;

public class DecodeException extends Exception {
	public DecodeException(Throwable ex) {
		super(ex);
	}

	public DecodeException(String string) {
		super(string);
	}
}
