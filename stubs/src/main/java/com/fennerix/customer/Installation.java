/*
 * Stand-in for the backend host's class of the same name: the host is not part of this project.
 */
package com.fennerix.customer;

public class Installation {

	private final String machineId;
	private final String machineName;

	public Installation(String machineId, String machineName) {
		this.machineId = machineId;
		this.machineName = machineName;
	}

	public String getMachineID() {
		return machineId;
	}

	public String getMachineName() {
		return machineName;
	}
}
