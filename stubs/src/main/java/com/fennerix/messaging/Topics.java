/*
 * Stand-in for the backend host's class of the same name: the host is not part of this project.
 */
package com.fennerix.messaging;

public class Topics {
	public static final Topic APPLICATION_TRIGGER_UPLOAD = new Topic();
	public static final String APPLICATION_TRIGGER_UPLOAD_COMMENT = "comment";
}
