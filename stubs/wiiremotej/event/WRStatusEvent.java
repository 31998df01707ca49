/*
 * Stand-in for the wiiremotej Wiimote hardware library (see README.md).
 */
package wiiremotej.event;

import wiiremotej.WiiRemote;

public class WRStatusEvent {
	private final WiiRemote source;
	private final double batteryLevel;

	public WRStatusEvent(WiiRemote source, double batteryLevel) {
		this.source = source;
		this.batteryLevel = batteryLevel;
	}

	public WiiRemote getSource() {
		return source;
	}

	/**
	 * @return	the battery level, from 0 to 1
	 */
	public double getBatteryLevel() {
		return batteryLevel;
	}
}
