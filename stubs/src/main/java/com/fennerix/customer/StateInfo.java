/*
 * Stand-in for the backend host's class of the same name: the host is not part of this project.
 */
package com.fennerix.customer;

import java.util.Map;

/**
 * A source of state that the host reports.
 */
public interface StateInfo {
	public String getSourceName();
	public Map<String, Object> getProperties();
}
