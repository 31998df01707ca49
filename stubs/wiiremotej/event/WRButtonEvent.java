/*
 * Stand-in for the wiiremotej Wiimote hardware library (see README.md).
 */
package wiiremotej.event;

import java.util.EventObject;

import wiiremotej.WiiRemote;

public class WRButtonEvent extends EventObject {
	private final int buttons;

	public WRButtonEvent(WiiRemote source, int buttons) {
		super(source);
		this.buttons = buttons;
	}

	/**
	 * @return	whether all buttons in the mask are held (8 = A, 4 = B)
	 */
	public boolean isPressed(int mask) {
		return (buttons & mask) == mask;
	}
}
