/*
 * Stand-in for the backend host's class of the same name: the host is not part of this project.
 */
package com.fennerix.messaging;

public class Topic {
}
