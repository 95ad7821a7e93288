/*
 * Fetches a block's bytes by hash, or uploads len bytes from a stream under a hash.
 */
package com.fennerix.vsync.client;

import java.io.IOException;
import java.io.InputStream;

public interface BlocksAPI {
	public byte[] getBlock(String hash);
	public void putBlock(String hash, InputStream in, int len) throws IOException;
}
