/*
 * Stand-in for the wiiremotej Wiimote hardware library (see README.md).
 */
package wiiremotej.event;

import wiiremotej.WiiRemote;

public class WRButtonEvent {
	private final WiiRemote source;
	private final int buttons;

	public WRButtonEvent(WiiRemote source, int buttons) {
		this.source = source;
		this.buttons = buttons;
	}

	public WiiRemote getSource() {
		return source;
	}

	/**
	 * @return	whether all buttons in the mask are held (8 = A, 4 = B)
	 */
	public boolean isPressed(int mask) {
		return (buttons & mask) == mask;
	}
}
