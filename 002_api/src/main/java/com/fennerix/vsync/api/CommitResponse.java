/*
 * Holds one of two commit outcomes: a collection of needed block strings, or a new journal id.
 * Each public constructor sets one field and leaves the other null.
 */
package com.fennerix.vsync.api;

import java.util.Collection;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class CommitResponse {
	Collection<String> needBlocks;
	Long newJournalId;
	
	@SuppressWarnings("unused")
	CommitResponse() {
	}

	public CommitResponse(Collection<String> needBlocks) {
		this.needBlocks = needBlocks;
		this.newJournalId=null;
	}
	
	/**
	 * The primitive long is boxed into the Long field, so this outcome never has a null id.
	 */
	public CommitResponse(long newJournalId) {
		this.needBlocks = null;
		this.newJournalId=newJournalId;
	}
	
	public Collection<String> getNeedBlocks() {
		return needBlocks;
	}
	
	public Long getNewJournalId() {
		return newJournalId;
	}
}
