/*
 * Pairs a client description with a folder version so JAXB can send both as one root element.
 */
package com.fennerix.vsync.api;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class ClientFolder { 
	ClientInfo client;
	FolderVersion folder;
	
	@SuppressWarnings("unused")
	ClientFolder() {
	}
	
	public ClientFolder(ClientInfo client,FolderVersion folder ) {
		this.client=client;
		this.folder=folder;
	}
	
	public ClientInfo getClient() {
		return client;
	}
	
	public FolderVersion getFolder() {
		return folder;
	}

}
