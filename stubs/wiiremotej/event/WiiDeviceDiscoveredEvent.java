/*
 * Stand-in for the wiiremotej Wiimote hardware library (see README.md).
 */
package wiiremotej.event;

import wiiremotej.WiiRemote;

public class WiiDeviceDiscoveredEvent {
	private final WiiRemote device;

	public WiiDeviceDiscoveredEvent(WiiRemote device) {
		this.device = device;
	}

	public WiiRemote getWiiDevice() {
		return device;
	}
}
