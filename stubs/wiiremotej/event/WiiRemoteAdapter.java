/*
 * Stand-in for the wiiremotej Wiimote hardware library (see README.md).
 */
package wiiremotej.event;

/**
 * Receives a Wiimote's reports; each method does nothing until overridden.
 */
public class WiiRemoteAdapter {
	public void disconnected() {}

	public void statusReported(WRStatusEvent evt) {}

	public void accelerationInputReceived(WRAccelerationEvent e) {}

	public void buttonInputReceived(WRButtonEvent e) {}
}
