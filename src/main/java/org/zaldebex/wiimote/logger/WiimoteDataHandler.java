package org.zaldebex.wiimote.logger;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.swing.JOptionPane;

import org.jdesktop.application.Action;
import org.jdesktop.application.Application;

import wiiremotej.WiiRemote;
import wiiremotej.WiiRemoteJ;
import wiiremotej.event.WRAccelerationEvent;
import wiiremotej.event.WRButtonEvent;
import wiiremotej.event.WRStatusEvent;
import wiiremotej.event.WiiDeviceDiscoveredEvent;
import wiiremotej.event.WiiDeviceDiscoveryListener;
import wiiremotej.event.WiiRemoteAdapter;

/**
 * This class handles connecting to Wiimotes and their data, and writing
 * log files.
 */
public class WiimoteDataHandler extends WiiRemoteAdapter implements WiiDeviceDiscoveryListener, Application.ExitListener {
	private static final String SEP = ", ";
	
	/**
	 * This enum contains all values for options you can log to a file.
	 */
	public enum LogProperty {
		/**
		 * Acceleration data
		 */
		ACC, 
		/**
		 * Button A & button B data
		 */
		BUTTONS
	}
	
	/**
	 * An instance implementing this interface can receive data from the WiimoteDataHandler.
	 */
	public interface WiimoteDataListener {
		/**
		 * A Wiimote has been connected.
		 * 
		 * @param wiimote	The Wiimote object connected.
		 */
		void wiimoteConnected(Wiimote wiimote);
		
		/**
		 * A battery level has been reported.
		 * 
		 * @param wiimote	The Wiimote object reporting.
		 * @param level		The reported battery level (from 0 to 1).
		 */
		void batteryLevel(Wiimote wiimote, double level);
		
		/**
		 * Logging has been started.
		 * 
		 * @param logStart	System time when logging started (in milliseconds).
		 */
		void loggingStarted(long logStart);

		/**
		 * Logging has been stopped.
		 */
		void loggingStopped();
	}
	
	/**
	 * Maps a found wiimote to its Wiimote object.
	 */
	private final Map<WiiRemote, Wiimote> wiimotes = Collections.synchronizedMap(new LinkedHashMap<WiiRemote, Wiimote>());
	/**
	 * This set contains all listeners to receive data from the WiimoteDataHandler.
	 * Listeners can be added or removed with {@link #addWiimoteDataListener(WiimoteDataListener)}
	 * and {@link #removeWiimoteDataListener(WiimoteDataListener)}, respectively.
	 */
	private final Set<WiimoteDataListener> listeners = Collections.synchronizedSet(new HashSet<WiimoteDataListener>());
	
	/**
	 * This contains a String describing the format of data we want to log.
	 */
	private String logFormat;
	/**
	 * Our PrintWriter which will be used to write to the log file.
	 */
	private PrintWriter log;
	/**
	 * The currently selected log file.
	 * Change this with {@link #setLogFile(File)}, retrieve it with {@link #getLogFile()}.
	 */
	private File logFile;
	/**
	 * This contains the time where logging has been started (in milliseconds).
	 * It gets updated by {@link #startLogging()}.
	 */
	private long logStart;
	/**
	 * This is <code>true</code> if logging is in progress.
	 */
	private boolean logging = false;
	/**
	 * This is <code>true</code> if an error has occured.
	 */
	private boolean error = false;
	/**
	 * If this is <code>true</code>, all timestamps will be written as elapsed time.
	 */
	private boolean elapsedTstamps = true;
	
	
	/**
	 * Sets the file for logging.
	 */
	public void setLogFile(File file) {
		this.logFile = file;
	}
	
	/**
	 * Sets whether timestamps will be logged as elapsed time.
	 * 
	 * @param elapsedTstamps	<code>true</code> will set the
	 * 							timestamp format to elapsed time.
	 */
	public void setElapsedTimestamps(boolean elapsedTstamps) {
		this.elapsedTstamps = elapsedTstamps;
	}
	
	public boolean isElapsedTimestamps() {
		return elapsedTstamps;
	}
	
	/**
	 * Gets the file which is currently used for logging.
	 * 
	 * @return	log file
	 */
	public File getLogFile() {
		return logFile;
	}
	
	/**
	 * Sets the state of the accelerometers.
	 * @param enabled
	 */
	private boolean setAccelerometerEnabled(boolean enabled) {
		// enable or disable accelerometers of selected Wiimotes
		for(Wiimote wiimote : wiimotes.values().toArray(new Wiimote[0])) {
			// Only selected remotes that log acceleration are switched. All others keep the
			// accelerometer off that addRemote set.
			if(wiimote.isSelected() && wiimote.hasLogProperty(LogProperty.ACC))
				try {
					wiimote.remote.setAccelerometerEnabled(enabled);
				} catch(IOException e) {
					e.printStackTrace();
					// The first failing remote stops the loop, so the remotes after it keep their
					// previous state.
					return false;
				}
		}
		return true;
	}
	
	/**
	 * Opens the log file, sets the log format to be used and enables the accelerometers
	 * of the selected Wiimotes.
	 * Fires {@link WiimoteDataListener#loggingStarted(long)}
	 */
	public void startLogging() {
		// open log file
		try {
			// FileWriter truncates an existing file; MainPanel asks before overwriting. If opening
			// fails, logging stays off.
			log = new PrintWriter(new BufferedWriter(new FileWriter(logFile)));
		} catch(IOException e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(
					Application.getInstance(WiimoteLogger.class).getMainFrame(), 
					"Couldn't open selected log file\n" +
					"\"" + logFile.getAbsolutePath() + "\"\n" +
					"for write access.",
					"Error opening file", JOptionPane.ERROR_MESSAGE);
			return;
		}
		// Builds a second format string. The %% escapes keep the per-line placeholders for the
		// later format call. With elapsed timestamps this gives "%1$.3f, %2$d, %3$f, %4$f, %5$f,
		// %6$d, %7$d", so a line reads "1.234, 2, 0.500000, ...". With absolute timestamps the
		// first column reads like "14:03:07.250". The format is fixed here. The event handlers
		// pick the timestamp argument (double or long) from the current flag, so elapsedTstamps
		// must not change while logging. MainPanel disables the radio buttons for that reason.
		logFormat = String.format("%2$s%1$s%%2$d%1$s%%3$f%1$s%%4$f%1$s%%5$f%1$s%%6$d%1$s%%7$d", SEP, elapsedTstamps ? "%1$.3f" : "%1$tH:%1$tM:%1$tS.%1$tL");
		
		// enable accelerometers of selected Wiimotes logging acceleration
		if(!setAccelerometerEnabled(true)) {
			JOptionPane.showMessageDialog(
					Application.getInstance(WiimoteLogger.class).getMainFrame(), 
					"Couldn't enable all selected Wiimote's accelerometers." ,
					"Wiimote Error", JOptionPane.ERROR_MESSAGE);
			log.close();
			setAccelerometerEnabled(false);
			return;
		}
		
		// The same start time is used for elapsed timestamps and passed to listeners for the
		// running clock.
		logStart = System.currentTimeMillis();
		logging = true;
		
		// A synchronized set must be locked by hand while it is iterated.
		synchronized(listeners) {
			for(WiimoteDataListener l : listeners)
				l.loggingStarted(logStart);
		}
	}
	
	/**
	 * Stops logging and disables the accelerometers again.
	 * Closes the log file.
	 * Fires {@link WiimoteDataListener#loggingStopped()}
	 */
	public @Action void stopLogging() {
		// Requires a log opened by a successful startLogging. Closing it flushes the buffered
		// lines.
		log.close();
		
		// A failure here only warns; logging is still marked stopped and listeners are told.
		if(!setAccelerometerEnabled(false)) {
			JOptionPane.showMessageDialog(
					Application.getInstance(WiimoteLogger.class).getMainFrame(), 
					"Couldn't disable all selected Wiimote's accelerometers." ,
					"Wiimote Warning", JOptionPane.WARNING_MESSAGE);
		}
		
		logging = false;
		
		synchronized(listeners) {
			for(WiimoteDataListener l : listeners)
				l.loggingStopped();
		}
	}
	
	/**
	 * Returns whether logging is in progress. 
	 * 
	 * @return <code>true</code> if logging is in progress, otherwise <code>false</code>
	 */
	public boolean isLogging() {
		return logging;
	}
	
	/**
	 * Creates a new WiimoteDataHandler instance.
	 * Adds this instance as an exit listener to the Application.
	 * Initializes WiiRemoteJ and adds this instance as a device discovery listener.
	 */
	public WiimoteDataHandler() {
		Application.getInstance().addExitListener(this);
		
		WiiRemoteJ.setConsoleLoggingErrors();
		// Each discovered device is reported to wiiDeviceDiscovered.
		WiiRemoteJ.findRemotes(this);
	}
	
	/**
	 * Adds a new remote and sets it up.
	 * 
	 * @param remote The remote to be handled.
	 */
	public void addRemote(WiiRemote remote) {
		// create our wiimote object
		Wiimote wiimote = new Wiimote(wiimotes.size() + 1, remote);
		// Ids count from 1 in connection order, and the LinkedHashMap keeps that order. The map
		// entry must exist before this handler is added as a remote listener, because the event
		// methods look the remote up in it.
		wiimotes.put(remote, wiimote);
		// A remote that connects during logging stays unselected so it does not join the running
		// log.
		if(!isLogging())
			wiimote.setSelected(true);
		
		// setup wiimote
		try {
			remote.setAccelerometerEnabled(false);
			// Ids 1 to 4 light LED 0 to 3. For higher ids, id 6 lights LED 1 (6 % 4 - 1) and also
			// LED 3 below.
			remote.setLEDIlluminated(wiimote.id <= 4 ? wiimote.id - 1 : wiimote.id %4 - 1, true);
			if(wiimote.id > 4)
				remote.setLEDIlluminated(3, true);
			remote.setUseMouse(false);
		} catch(Exception e) {
			// A failed setup is only printed; the remote stays registered and gets its listeners.
			e.printStackTrace();
		}
			
		// add listeners
		remote.addWiiRemoteListener(this); // This instance extends WiiRemoteAdapter.

		// notify data listeners of the new wiimote
		for(WiimoteDataListener l : listeners.toArray(new WiimoteDataListener[0])) 
			l.wiimoteConnected(wiimote);
		
		// run thread to request status reports once a minute
		new Thread(new Runnable() {
			// There is one polling thread per added remote, and its loop never ends. A
			// disconnected remote is skipped but still checked every minute.
			public void run() {
				while(true) {
					try {
						if(remote.isConnected())
							remote.requestStatus();
					} catch(Exception e) {
						e.printStackTrace();
					}
					try {
						Thread.sleep(60000);
					} catch(InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}).start();
	}
	
	/**
	 * The wiimote scan has been finished. 
	 * 
	 * @param numberFound Number of Wiimotes found.
	 */
	public void findFinished(int numberFound) {}

	/**
	 * A new Wiimote has been discovered.
	 * 
	 * @param e Contains information about the discovered Wiimote.
	 */
	public void wiiDeviceDiscovered(WiiDeviceDiscoveredEvent e) {
		// bail if this is not a WiiRemote
		if(!(e.getWiiDevice() instanceof WiiRemote))
			return;
		
		addRemote((WiiRemote) e.getWiiDevice());
	}

	/**
	 * The application is about to exit. Do any cleanup here.
	 * 
	 * @param event The event that occured.
	 */
	public void willExit(EventObject event) {
		// stop logging
		if(isLogging()) {
			// Stop logging first so the file is closed and the accelerometers are switched off
			// while the remotes are still connected.
			stopLogging();
		}
		// disconnect Wiimotes
		for(Wiimote wiimote : wiimotes.values().toArray(new Wiimote[0])) {
			if(wiimote.remote.isConnected())
				wiimote.remote.disconnect();
		}
	}
	
	/**
	 * A shutdown has been requested. Asks the user for confirmation
	 * if logging is in progress and no error has occured.
	 * 
	 * @param event The event that occured.
	 * @return <code>false</code> to cancel exiting.
	 */
	public boolean canExit(EventObject event) {
		// After a forced exit from disconnected(), error is set, so no confirmation can block the
		// exit.
		if(!error && isLogging()) {
			int answer = JOptionPane.showConfirmDialog(
					Application.getInstance(WiimoteLogger.class).getMainFrame(), 
					"Logging in progress. Really quit?", "Quit?", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
			if(answer != JOptionPane.YES_OPTION)
				return false;
		}
		return true;
	}
	/**
	 * Adds an instance to the WiimoteDataListener list to receive data from this
	 * WiimoteDataHandler.  
	 * 
	 * @param l The listener object to add to the WiimoteDataListener list.
	 */
	public void addWiimoteDataListener(WiimoteDataListener l) {
		listeners.add(l);
	}

	/**
	 * Removes an instance from the WiimoteDataListener list.
	 * 
	 * @param l The listener object to remove from the WiimoteDataListener list.
	 */
	public void removeWiimoteDataListener(WiimoteDataListener l) {
		listeners.remove(l);
	}

	/**
	 * Displays a warning message that a Wiimote has been disconnected.
	 * Terminates the application after that dialog has been confirmed.
	 */
	@Override
	public void disconnected() {
		JOptionPane.showMessageDialog(
				Application.getInstance(WiimoteLogger.class).getMainFrame(), 
				"A Wiimote has been disconnected.\n" +
				"The application will terminate since this is currently not supported.",
				"Wiimote disconnected", JOptionPane.ERROR_MESSAGE);
		// Set before exit() so canExit does not ask about the running log.
		error = true;
		Application.getInstance().exit();
	}

	/**
	 * Receives status events from all handled Wiimotes.
	 * 
	 * Fires {@link WiimoteDataListener#batteryLevel(Wiimote, double)}.
	 */
	@Override
	public void statusReported(WRStatusEvent evt) {
		synchronized(listeners) {
			for(WiimoteDataListener l : listeners)
				l.batteryLevel(wiimotes.get(evt.getSource()), evt.getBatteryLevel());
		}
	}
	
	/**
	 * This gets called whenever accelerometer data from a Wiimote is received.
	 * Logs data if selected and logging is in progress.
	 */
	@Override
	public void accelerationInputReceived(WRAccelerationEvent e) {
		// The time is taken on arrival, before any checks, so the timestamp is as close to the
		// event as possible.
		long now = System.currentTimeMillis();
		Wiimote wiimote = wiimotes.get(e.getSource());
		
		// only write to file when selected and logging in progress
		if(isLogging() && wiimote.isSelected() && wiimote.hasLogProperty(LogProperty.ACC)) {
			// Elapsed time is passed in seconds, so 1234 ms after start gives 1.234. Absolute time
			// passes the raw milliseconds for the %t conversions. The button columns are 0 in
			// acceleration lines.
			if(elapsedTstamps)
				log(String.format(logFormat, (now - logStart) / 1000.0, wiimote.id, e.getXAcceleration(), e.getYAcceleration(), e.getZAcceleration(), 0, 0));
			else
				log(String.format(logFormat, now, wiimote.id, e.getXAcceleration(), e.getYAcceleration(), e.getZAcceleration(), 0, 0));
		}
	}
	
	/**
	 * This gets called whenever button data from a Wiimote is received.
	 * If either button A or button B is pressed, data will be logged if
	 * the Wiimote is selected and logging is in progress.
	 */
	@Override
	public void buttonInputReceived(WRButtonEvent e) {
		long now = System.currentTimeMillis();
		Wiimote wiimote = wiimotes.get(e.getSource());
		
		// only write to file when selected and logging in progress
		if(isLogging() && wiimote.isSelected() && wiimote.hasLogProperty(LogProperty.BUTTONS)) {
			// A line is written only while A or B is down, and its acceleration columns are 0.
			boolean buttonA = e.isPressed(8); // button A
			boolean buttonB = e.isPressed(4); // button B
			if(buttonA || buttonB) {
				if(elapsedTstamps)
					log(String.format(logFormat, (now - logStart) / 1000.0, wiimote.id, 0f, 0f, 0f, buttonA ? 1 : 0, buttonB ? 1 : 0));
				else
					log(String.format(logFormat, now, wiimote.id, 0f, 0f, 0f, buttonA ? 1 : 0, buttonB ? 1 : 0));
			}
		}
	}
	
	/**
	 * Logs the line, synchronized so threads don't fubar each others data.
	 * 
	 * @param line
	 */
	private synchronized void log(String line) {
		// Events from several remotes may call this at once; synchronizing keeps their lines from
		// interleaving.
		log.println(line);
	}
}
