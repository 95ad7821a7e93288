/*
 * Stand-in for the backend host's class of the same name: the host is not part of this project.
 */
package com.fennerix.customer;

import org.apache.http.impl.client.DefaultHttpClient;

public class CustomerUtil {

	public static DefaultHttpClient getHttpClient() {
		return new DefaultHttpClient();
	}
}
