/*
 * Gives a folder's client ID, folder ID and string properties that can be read and changed.
 */
package com.fennerix.vsync.client;

import java.util.Map;

public interface FolderMetadata {
	
	public String getClientId();
	public String getFolderId();
	public Map<String, String> getProperties();
	public String setProperty(String key, String value);
}
