/*
 * Stand-in for the wiiremotej Wiimote hardware library (see README.md): one Wiimote, driven by
 * WiiRemoteJ's input lines. Each setting the program makes is printed on standard output.
 */
package wiiremotej;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import wiiremotej.event.WRAccelerationEvent;
import wiiremotej.event.WRButtonEvent;
import wiiremotej.event.WRStatusEvent;
import wiiremotej.event.WiiRemoteAdapter;

public class WiiRemote {
	private final int number;
	private final List<WiiRemoteAdapter> listeners = new CopyOnWriteArrayList<WiiRemoteAdapter>();
	volatile double batteryLevel;
	private volatile boolean connected = true;
	private volatile boolean accelerometerEnabled = false;

	WiiRemote(int number, double batteryLevel) {
		this.number = number;
		this.batteryLevel = batteryLevel;
	}

	public void setAccelerometerEnabled(boolean enabled) throws IOException {
		accelerometerEnabled = enabled;
		print("accelerometer " + (enabled ? "on" : "off"));
	}

	public void setLEDIlluminated(int led, boolean lit) {
		if(led < 0 || led > 3)
			throw new IllegalArgumentException("No LED " + led);
		print("LED " + led + (lit ? " on" : " off"));
	}

	public void setUseMouse(boolean useMouse) {
		print("mouse " + (useMouse ? "on" : "off"));
	}

	public void addWiiRemoteListener(WiiRemoteAdapter l) {
		listeners.add(l);
	}

	public boolean isConnected() {
		return connected;
	}

	/**
	 * Reports the battery level to the listeners.
	 */
	public void requestStatus() {
		for(WiiRemoteAdapter l : listeners)
			l.statusReported(new WRStatusEvent(this, batteryLevel));
	}

	public void disconnect() {
		connected = false;
		print("disconnected");
	}

	/**
	 * A real remote sends acceleration reports only while its accelerometer is on.
	 */
	void accelerate(double x, double y, double z) {
		if(connected && accelerometerEnabled)
			for(WiiRemoteAdapter l : listeners)
				l.accelerationInputReceived(new WRAccelerationEvent(this, x, y, z));
	}

	void press(int buttons) {
		if(connected)
			for(WiiRemoteAdapter l : listeners)
				l.buttonInputReceived(new WRButtonEvent(this, buttons));
	}

	void loseConnection() {
		connected = false;
		for(WiiRemoteAdapter l : listeners)
			l.disconnected();
	}

	private void print(String setting) {
		System.out.println("Wiimote " + number + ": " + setting);
	}
}
