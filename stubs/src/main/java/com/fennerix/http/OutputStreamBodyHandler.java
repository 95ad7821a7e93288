/*
 * Stand-in for the backend host's class of the same name: the host is not part of this project.
 */
package com.fennerix.http;

import java.io.OutputStream;

/**
 * Takes a response body as it arrives.
 */
public class OutputStreamBodyHandler {

	private final OutputStream out;

	public OutputStreamBodyHandler(OutputStream out) {
		this.out = out;
	}

	OutputStream getOutputStream() {
		return out;
	}
}
