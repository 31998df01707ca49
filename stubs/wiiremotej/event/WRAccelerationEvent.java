/*
 * Stand-in for the wiiremotej Wiimote hardware library (see README.md).
 */
package wiiremotej.event;

import wiiremotej.WiiRemote;

public class WRAccelerationEvent {
	private final WiiRemote source;
	private final double x, y, z;

	public WRAccelerationEvent(WiiRemote source, double x, double y, double z) {
		this.source = source;
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public WiiRemote getSource() {
		return source;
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
