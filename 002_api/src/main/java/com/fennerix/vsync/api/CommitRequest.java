/*
 * Bundles a commit as a JAXB root element: the journal id it refers to, folder properties and an
 * ordered list of file changes, read back through getters only.
 */
package com.fennerix.vsync.api;

import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class CommitRequest {
	Long journalId;
	List<FileChange> changes;
	Map<String, String> properties;

	/**
	 * JAXB needs a no-argument constructor to create the object before filling its fields when
	 * unmarshalling.
	 */
	@SuppressWarnings("unused")
	CommitRequest() {		
	}

	public CommitRequest(Long journalId , Map<String,String> properties, List<FileChange> changes) {
		this.journalId=journalId;
		this.properties=properties;
		this.changes = changes;
	}

	public Map<String,String> getProperties() {
		return properties;
	}
	
	public Long getjournalId() {
		return journalId;
	}

	public List<FileChange> getChanges() {
		return changes;
	}	
}
