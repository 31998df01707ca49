/*
 * Stand-in for the wiiremotej Wiimote hardware library (see README.md).
 */
package wiiremotej.event;

import java.util.EventObject;

import wiiremotej.WiiRemote;

public class WRStatusEvent extends EventObject {
	private final double batteryLevel;

	public WRStatusEvent(WiiRemote source, double batteryLevel) {
		super(source);
		this.batteryLevel = batteryLevel;
	}

	/**
	 * @return	the battery level, from 0 to 1
	 */
	public double getBatteryLevel() {
		return batteryLevel;
	}
}
