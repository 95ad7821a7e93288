/*
 * Stand-in for the host's licence service, which is not part of this project. It refuses here:
 * every property, the organisation id among them, is null, so no licence is ever active.
 */
package com.fennerix.customer;

public class LicenseStatus {

	public Object getProperty(String key) {
		return null;
	}
}
