/*
 * Stand-in for the backend host's class of the same name: the host is not part of this project.
 */
package com.fennerix.license;

public class LicenseProperties {
	public static final String ORGANIZATION_ID = "organization.id";
	public static final String ORGANIZATION_NAME = "organization.name";
}
