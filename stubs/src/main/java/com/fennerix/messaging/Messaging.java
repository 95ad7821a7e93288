/*
 * Stand-in for the backend host's class of the same name: the host is not part of this project.
 */
package com.fennerix.messaging;

import org.osgi.framework.BundleContext;

/**
 * The stand-in host sends no messages, so a handler is taken and nothing is kept of it.
 */
public class Messaging {

	public static MessageHandlerRef addMessageHandler(BundleContext context, MessageHandler handler, Topic[] topics) {
		return () -> {
		};
	}
}
