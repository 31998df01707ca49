/*
 * Stand-in for the wiiremotej Wiimote hardware library (see README.md).
 */
package wiiremotej.event;

import java.util.EventObject;

import wiiremotej.WiiRemote;

public class WRAccelerationEvent extends EventObject {
	private final double x, y, z;

	public WRAccelerationEvent(WiiRemote source, double x, double y, double z) {
		super(source);
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public double getXAcceleration() {
		return x;
	}

	public double getYAcceleration() {
		return y;
	}

	public double getZAcceleration() {
		return z;
	}
}
