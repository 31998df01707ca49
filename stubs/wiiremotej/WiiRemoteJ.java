/*
 * Stand-in for the wiiremotej Wiimote hardware library (see README.md). No Wiimote is here, so
 * the remotes and what they do are read as lines from standard input.
 */
package wiiremotej;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import wiiremotej.event.WiiDeviceDiscoveredEvent;
import wiiremotej.event.WiiDeviceDiscoveryListener;

public class WiiRemoteJ {
	private static boolean consoleLoggingErrors = false;

	/**
	 * Lines that can't be read are reported on standard error from now on.
	 */
	public static void setConsoleLoggingErrors() {
		consoleLoggingErrors = true;
	}

	/**
	 * Starts the search and returns at once. A daemon thread reads one hardware event a line from
	 * standard input until it ends, then reports findFinished:
	 * "connect [LEVEL]", "N acc X Y Z", "N buttons MASK", "N battery LEVEL", "N disconnect".
	 * Remotes are numbered 1, 2, ... in the order they connected.
	 */
	public static void findRemotes(final WiiDeviceDiscoveryListener l) {
		final BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		Thread t = new Thread(new Runnable() {
			public void run() {
				List<WiiRemote> remotes = new ArrayList<WiiRemote>();
				try {
					String line;
					while((line = in.readLine()) != null) {
						if(line.isBlank())
							continue;
						try {
							read(line.trim().split("\\s+"), remotes, l);
						} catch(IllegalArgumentException | IndexOutOfBoundsException e) {
							if(consoleLoggingErrors)
								System.err.println("WiiRemoteJ: can't read \"" + line + "\"");
						}
					}
				} catch(IOException e) {
					e.printStackTrace();
				}
				l.findFinished(remotes.size());
			}
		}, "WiiRemoteJ");
		t.setDaemon(true);
		t.start();
	}

	private static void read(String[] w, List<WiiRemote> remotes, WiiDeviceDiscoveryListener l) {
		if(w[0].equals("connect") && w.length <= 2) {
			WiiRemote remote = new WiiRemote(remotes.size() + 1, w.length > 1 ? Double.parseDouble(w[1]) : 1);
			remotes.add(remote);
			l.wiiDeviceDiscovered(new WiiDeviceDiscoveredEvent(remote));
			return;
		}
		WiiRemote remote = remotes.get(Integer.parseInt(w[0]) - 1);
		switch(w[1] + " " + w.length) {
		case "acc 5":
			remote.accelerate(Double.parseDouble(w[2]), Double.parseDouble(w[3]), Double.parseDouble(w[4]));
			break;
		case "buttons 3":
			remote.press(Integer.parseInt(w[2]));
			break;
		case "battery 3":
			remote.batteryLevel = Double.parseDouble(w[2]);
			break;
		case "disconnect 2":
			remote.loseConnection();
			break;
		default:
			throw new IllegalArgumentException(w[1]);
		}
	}
}
