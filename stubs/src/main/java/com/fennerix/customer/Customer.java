/*
 * Stand-in for the backend host's class of the same name: the host is not part of this project.
 */
package com.fennerix.customer;

/**
 * The customer's token and sync server URL, as the host hands them in.
 */
public class Customer {

	private final String vsyncUrl;
	private final String token;

	public Customer(String vsyncUrl, String token) {
		this.vsyncUrl = vsyncUrl;
		this.token = token;
	}

	public String getVSyncUrl() {
		return vsyncUrl;
	}

	public String getToken() {
		return token;
	}
}
