/*
 * Stand-in for the backend host's class of the same name: the host is not part of this project.
 */
package com.fennerix.http;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;

/**
 * Keeps a response body in memory and gives it as text in the charset named.
 */
public class StringBodyHandler extends OutputStreamBodyHandler {

	private final Charset charset;

	public StringBodyHandler(String charset) {
		super(new ByteArrayOutputStream());
		this.charset = Charset.forName(charset);
	}

	public String getString() {
		return new String(((ByteArrayOutputStream) getOutputStream()).toByteArray(), charset);
	}
}
