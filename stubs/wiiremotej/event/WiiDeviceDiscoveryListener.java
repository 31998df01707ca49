/*
 * Stand-in for the wiiremotej Wiimote hardware library (see README.md).
 */
package wiiremotej.event;

public interface WiiDeviceDiscoveryListener {
	void wiiDeviceDiscovered(WiiDeviceDiscoveredEvent e);

	void findFinished(int numberFound);
}
