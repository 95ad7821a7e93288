/*
 * Stand-in for the backend host's class of the same name: the host is not part of this project.
 */
package com.fennerix.messaging;

public interface Message {
	public Topic getTopic();
	public Object getProperty(String key);
}
