/*
 * Keeps a folder's client ID, folder ID and custom properties in a Java properties file at
 * .vsync/config inside the folder. open reads an existing file, init creates one right away, and
 * save rewrites it; the setters change only memory until save. Custom properties are stored under
 * keys prefixed "prop.", while name and path are derived from the folder path on each read.
 */
package com.fennerix.vsync.client;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class FolderMetadataImpl implements FolderMetadata {
	
	private static final Path METADATA_FOLDER = Paths.get(".vsync");
	private static final Path CONFIG_FILE = Paths.get("config");
	
	private final Path folder;
	private final Path metaDir;
	
	private String clientId;
	private String folderId;
	private Map<String, String> properties = new HashMap<>();

	private FolderMetadataImpl(Path folder) {
		this.folder = folder;
		this.metaDir = folder.resolve(METADATA_FOLDER);
	}
	
	@Override
	public String getClientId() {
		return clientId;
	}
	@Override
	public String getFolderId() {
		return folderId;
	}
	/**
	 * name and path are put after the stored properties, so they win over any loaded key of the
	 * same name.
	 */
	@Override
	public Map<String, String> getProperties() {
		Map<String, String> ret = new HashMap<>();
		ret.putAll(properties);
		ret.put("name", folder.getFileName().toString());
		ret.put("path", folder.toString());
		return ret;
	}
	@Override
	public String setProperty(String key, String value) {
		// The check ignores case, so "Name" and "PATH" are rejected as well.
		if (key.toLowerCase().equals("name"))
			throw new IllegalArgumentException("Reserved property key: "+key);
		if (key.toLowerCase().equals("path"))
			throw new IllegalArgumentException("Reserved property key: "+key);
		
		// A null value removes the key; either way the previous value, or null, is returned.
		if (value != null)
			return properties.put(key, value);
		else
			return properties.remove(key);
	}
	
	public void setClientId(String newClientId) {
		clientId = newClientId;
	}
	
	public void setFolderId(String newFolderId) {
		folderId = newFolderId;
	}

	public void save() throws IOException {
	    saveConfig();		
	}

	/**
	 * Requires both the .vsync directory and a regular config file inside it.
	 */
	public static boolean exists(Path folder) {
		Path metaDir = folder.resolve(METADATA_FOLDER);
		if (!Files.isDirectory(metaDir))
			return false;
		if (!Files.isRegularFile(metaDir.resolve(CONFIG_FILE)))
			return false;
		return true;
	}
	
	public static FolderMetadataImpl open(Path folder) throws IOException {
		FolderMetadataImpl metadata = new FolderMetadataImpl(folder);
		metadata.loadConfig();
		return metadata;
	}

	/**
	 * Writes the config immediately; createDirectory makes only .vsync itself, so the folder must
	 * already exist.
	 */
	public static FolderMetadataImpl init(Path folder, String clientId, String folderId) throws IOException {
		FolderMetadataImpl metadata = new FolderMetadataImpl(folder);
		metadata.clientId = clientId;
		metadata.folderId = folderId;
		metadata.saveConfig();
		return metadata;
	}
	
    /**
     * A missing .vsync directory gives IllegalArgumentException and a missing config gives
     * FileNotFoundException; absent ID keys leave the IDs null.
     */
    private void loadConfig() throws IOException {
    	if (!Files.isDirectory(metaDir))
    		throw new IllegalArgumentException("Folder does not contain any vSync metadata: "+metaDir);
    	Path conf = metaDir.resolve(CONFIG_FILE);
        if (!Files.exists(conf))
            throw new FileNotFoundException("Missing vSync metadata config: "+conf);
        Properties config = new Properties();
        try (InputStream in = Files.newInputStream(conf, StandardOpenOption.READ)) {
            config.load(in);
        }
        clientId = config.getProperty("clientId");
        folderId = config.getProperty("folderId");
        for (String key : config.stringPropertyNames()) {
        	// E.g. the line prop.color=blue becomes the property color with value blue.
        	if (key.startsWith("prop."))
        		properties.put(key.substring("prop.".length()), config.getProperty(key));
        }
    }

    private void saveConfig() throws IOException {
    	if (!Files.isDirectory(metaDir))
            Files.createDirectory(metaDir);
        Path conf = metaDir.resolve(CONFIG_FILE);
        Properties config = new Properties();
        // Both IDs must be non-null, since Properties rejects null values with a
        // NullPointerException.
        config.setProperty("clientId", clientId);
        config.setProperty("folderId", folderId);
        for (Map.Entry<String, String> entry : properties.entrySet()) {
        	config.setProperty("prop."+entry.getKey(), entry.getValue());
        }
        // TRUNCATE_EXISTING clears the old content, so a shorter file leaves no stale keys behind.
        try (OutputStream out = Files.newOutputStream(conf, StandardOpenOption.WRITE, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING)) {
            config.store(out, "vSync folder config");
        }
    }
	
}
