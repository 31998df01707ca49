package org.zaldebex.wiimote.logger.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

import org.jdesktop.application.Application;
import org.zaldebex.wiimote.logger.Wiimote;
import org.zaldebex.wiimote.logger.WiimoteDataHandler;
import org.zaldebex.wiimote.logger.WiimoteDataHandler.LogProperty;
import org.zaldebex.wiimote.logger.WiimoteDataHandler.WiimoteDataListener;
import org.zaldebex.wiimote.logger.WiimoteLogger;
import org.zaldebex.wiimote.logger.util.Util;

/**
 * This class implements a Panel instance that displays
 * selections regarding properties to write to log files
 * and buttons to start and stop logging.
 * It also displays a progress bar showing the progress
 * of connecting Wiimotes.
 * It is implemented as a JPanel.
 */
public class MainPanel extends JPanel implements WiimoteDataListener {
	/**
	 * The application's main frame.
	 */
	private static final JFrame mainFrame = Application.getInstance(WiimoteLogger.class).getMainFrame();
	
	/**
	 * The Wiimote data manager.
	 */
	private final WiimoteDataHandler dh;
	/**
	 * Maps a Wiimote object to the battery level progress bar displaying its
	 * level.
	 * This is used to update the bars in {@link #batteryLevel(Wiimote, double)}
	 */
	private Map<Wiimote, JProgressBar> battery = new HashMap<Wiimote, JProgressBar>();
	
	/**
	 * Our JFileChooser instance to select a log file. 
	 */
	private final JFileChooser jfc = new JFileChooser(System.getProperty("user.dir"));
	/**
	 * Button to start logging.
	 */
	private JButton start;
	/**
	 * Button to stop logging.
	 */
	private JButton stop;
	/**
	 * Button to open file dialog.
	 */
	private JButton choose;
	
	private JRadioButton elapsed;
	
	private JRadioButton absolute;
	/**
	 * This panel will contain a row for each connected Wiimote.
	 */
	private JPanel wiimotePanel;
	/**
	 * This will display the name of the log file when 
	 * {@link #chooseFile()} got called.
	 */ 
	private JTextField logFile;
	private JProgressBar recProgress;
	private JLabel recProgressLabel;
	private JSeparator wpSep;
	/**
	 * The thread running the clock of the current logging run.
	 */
	private volatile Thread clock;
	
	/**
	 * A Wiimote reported informations about its battery level.
	 * This method sets the correct values for the corresponding
	 * Wiimote progress bar.
	 */
	public void batteryLevel(Wiimote wiimote, double level) {
		// Level runs from 0 to 1, so 0.87 gives a bar value of 87 and the text "Battery: 87%". The
		// bar exists here because addRemote notifies wiimoteConnected before it starts that
		// remote's status thread.
		battery.get(wiimote).setValue((int) Math.round(level * 100));
		battery.get(wiimote).setString(String.format("Battery: %.0f%%", level * 100));
	}
	
	/**
	 * A new Wiimote has been connected.
	 * Adds a row to the Wiimote panel.
	 * 
	 * @param wiimote
	 */
	public void wiimoteConnected(Wiimote wiimote) {
		// The first connection shows the row panel and replaces the connect hint with a plain bar.
		wpSep.setVisible(true);
		wiimotePanel.setVisible(true);
		recProgress.setString(null);
		recProgress.setStringPainted(false);
		// The separator goes only between rows, so Wiimote 1 gets none.
		if(wiimote.id > 1)
			wiimotePanel.add(new JSeparator(), "hmin para/2, gaptop para/2, gapbottom para/2");
		wiimotePanel.add(addWiimotePanel(wiimote));
		updateStartable();
		mainFrame.pack();
	}
	
	/**
	 * Displays idle progress bar when logging is started and disables
	 * buttons to choose the log file and switch the log format.
	 * Disables "start recording" button and enables "stop recording" button.
	 * Also starts "poor man's running clock"
	 * 
	 * @param logStart	The time logging started (in milliseconds).
	 */
	public void loggingStarted(long logStart) {
		// The file and the timestamp format are locked while logging, because the handler fixed
		// both at start.
		start.setEnabled(false);
		choose.setEnabled(false);
		elapsed.setEnabled(false);
		absolute.setEnabled(false);
		stop.setEnabled(true);
		recProgress.setIndeterminate(true);
		recProgressLabel.setVisible(true);
		mainFrame.pack();
		
		// counts a dumb "clock" in a 1-second interval
		(clock = new Thread(new Runnable() {
			// The thread ends within about a second of logging stopping or of the next run's
			// clock starting, since both are checked once per pass.
			public void run() {
				while(dh.isLogging() && clock == Thread.currentThread()) {
					long elapsedMillis = System.currentTimeMillis() - logStart;
					// 3725000 ms gives "Recording: 01:02:05". The hours are not wrapped.
					recProgressLabel.setText(String.format("Recording: %02d:%02d:%02d", elapsedMillis / 3600000, elapsedMillis / 60000 % 60, elapsedMillis / 1000 % 60));
					try {
						Thread.sleep(1000);
					} catch(InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		})).start();
	}
	
	/**
	 * Hides idle progress bar when logging is stopped and enables
	 * buttons to choose the log file and switch the log format again.
	 * Enables "start recording" button and disables "stop recording" button.
	 */
	public void loggingStopped() {
		start.setEnabled(true);
		choose.setEnabled(true);
		elapsed.setEnabled(true);
		absolute.setEnabled(true);
		stop.setEnabled(false);
		recProgress.setIndeterminate(false);
		recProgressLabel.setText("Idle");
		recProgressLabel.setVisible(false);
	}
	
	/**
	 * Displays a "Save As"-filedialog and updates the {@link #logFile}
	 * textfield if a file is selected.
	 * Returns null if nothing was selected.
	 * 
	 * @return The selected file.
	 */
	public File chooseFile() {
		// The handler's log file changes only on approval. Cancelling returns null and keeps the
		// previous file.
		if(jfc.showSaveDialog(mainFrame) == JFileChooser.APPROVE_OPTION) {
			logFile.setText(jfc.getSelectedFile().getAbsolutePath());
			logFile.setToolTipText(logFile.getText());
			mainFrame.setTitle(jfc.getSelectedFile().getName() + " - " + WiimoteLogger.getProperty("mainFrame.title"));
			if(Util.MAC_OS_X_LEOPARD_OR_HIGHER)
				mainFrame.getRootPane().putClientProperty("Window.documentFile", jfc.getSelectedFile());
			dh.setLogFile(jfc.getSelectedFile());
			return jfc.getSelectedFile();
		}
		return null;
	}
	
	/**
	 * Create a new MainPanel instance and assigns a WiimoteDataHandler
	 * to it. Adds a WiimoteDataListener to the WiimoteDataHandler instance.
	 * Sets up the UI components.
	 * 
	 * @param dh The WiimoteDataHandler instance used.
	 */
	public MainPanel(WiimoteDataHandler dh) {
		this.dh = dh;
		dh.addWiimoteDataListener(this);
		
		// With hidemode 3, the hidden separator and row panel take no space until the first
		// Wiimote connects.
		setLayout(new MigLayout("insets 0, gap 0, wrap 1, hidemode 3", "[400!,grow,fill]"));
		
		add(settingsPanel());
		add(wpSep = new JSeparator(), "hmin para/2, gapbottom para/2");
		add(wiimotePanel = new JPanel(new MigLayout("wrap 1, insets 0 para para para, gap 0", "[grow,fill]")));
		
		wiimotePanel.setVisible(false);
		wpSep.setVisible(false);
		
		// Resources are injected after all components exist, so they reach every named one.
		Util.getResourceMap(MainPanel.class).injectComponents(this);
	}
	
	/**
	 * Initializes and returns the main settings panel.
	 * 
	 * @return The settings panel containing the controls to set the logged options
	 * and start/stop the logging process.
	 */
	private JPanel settingsPanel() {
		JPanel p = new JPanel(new MigLayout(
				"insets .75*para para " + (Util.MAC_OS_X ? "para/2" : "para") + " para, gap 0", "[100:100,grow,fill][100:100,grow,fill]"
		));
		ButtonGroup bg = new ButtonGroup();
		p.add(new JLabel("Timestamps:"), "split, span, grow 0");
		elapsed = new JRadioButton("Elapsed time");
		absolute = new JRadioButton("Absolute time (clock)");
		ActionListener al = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// One listener serves both radio buttons. They share a group, so
				// elapsed.isSelected() alone gives the choice.
				dh.setElapsedTimestamps(elapsed.isSelected());
			}
		};
		elapsed.addActionListener(al);
		absolute.addActionListener(al);
		bg.add(elapsed);
		bg.add(absolute);
		elapsed.setSelected(dh.isElapsedTimestamps());
		p.add(elapsed, "grow 0, left");
		p.add(absolute, "left");
		p.add(new JLabel("Logfile:"), "newline r, split, span");
		logFile = new JTextField();
		logFile.setEnabled(false);
		p.add(logFile, "growx, pushx");
		choose = new JButton("Select");
		choose.putClientProperty("JButton.buttonType", "textured");
		p.add(choose, "wrap r");
		choose.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				chooseFile();
			}
		});
		stop = Util.newComponent(JButton.class, "stopButton");
		stop.putClientProperty("JButton.buttonType", "segmentedTextured");
		stop.putClientProperty("JButton.segmentPosition", "last");
		start = Util.newComponent(JButton.class, "startButton");
		start.putClientProperty("JButton.buttonType", "segmentedTextured");
		start.putClientProperty("JButton.segmentPosition", "first");
		p.add(start);
		p.add(stop, "wrap");
		start.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// With no file chosen yet, the dialog is shown; cancelling it aborts the start.
				if(dh.getLogFile() == null && chooseFile() == null)
					return;
				// Asks first because the handler opens the file with FileWriter, which truncates
				// it.
				if(!dh.getLogFile().exists() || JOptionPane.showConfirmDialog(mainFrame, 
						"File exists. Overwrite?", dh.getLogFile().getName(), 
						JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
					dh.startLogging();
				}
			}
		});
		stop.setAction(Util.getAction(dh, "stopLogging"));
		recProgress = new JProgressBar();
		recProgress.setStringPainted(true);
		recProgress.setString("Press buttons 1 & 2 to connect Wiimotes");
		recProgressLabel = new JLabel("Idle");
		recProgressLabel.setVisible(false);
		p.add(recProgressLabel, "grow 0, center, hidemode 3");
		p.add(recProgress, "hmin para, span, center");
		return p;
	}

	/**
	 * Adds a row to the Wiimote panel.
	 * 
	 * @param wiimote
	 */
	private JPanel addWiimotePanel(final Wiimote wiimote) {
		JProgressBar batteryLevel = Util.newComponent(JProgressBar.class, "batteryLevelBar");
		battery.put(wiimote, batteryLevel);
	
		JPanel p = new JPanel(new MigLayout("insets 0"));
		p.setOpaque(false);
		// selection
		final JCheckBox selectedProperty = new JCheckBox(String.valueOf(wiimote.id), wiimote.isSelected());
		selectedProperty.setFont(selectedProperty.getFont().deriveFont(28f));
		p.add(selectedProperty);
		
		// wiimote image + battery level
		JPanel wrapperPanel = new JPanel(new MigLayout("insets 0, wrap 1", "[grow,fill]"));
		wrapperPanel.setOpaque(false);
		wrapperPanel.add(new WiimoteIcon(wiimote.id));
		wrapperPanel.add(batteryLevel);
		p.add(wrapperPanel, "growx, pushx");
	
		// log properties
		JPanel propertiesPanel = new JPanel(new MigLayout("insets 0, gap 0, wrap 1"));
		propertiesPanel.setOpaque(false);
		p.add(propertiesPanel);
		final JCheckBox accProperty = new JCheckBox("Acceleration", wiimote.hasLogProperty(LogProperty.ACC));
		accProperty.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				wiimote.setLogProperty(LogProperty.ACC, accProperty.isSelected());
				updateStartable();
			}
		});
		final JCheckBox buttonProperty = new JCheckBox("Button A & B", wiimote.hasLogProperty(LogProperty.BUTTONS));
		buttonProperty.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				wiimote.setLogProperty(LogProperty.BUTTONS, buttonProperty.isSelected());
				updateStartable();
			}
		});
		propertiesPanel.add(accProperty);
		propertiesPanel.add(buttonProperty);
		selectedProperty.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				wiimote.setSelected(selectedProperty.isSelected());
				updateStartable();
				accProperty.setEnabled(selectedProperty.isSelected());
				buttonProperty.setEnabled(selectedProperty.isSelected());
			}
		});
		
		WiimoteDataListener l;
		// Rows are added during the handler's wiimoteConnected loop. It iterates a copy, so this
		// add does not disturb it. The listener is never removed.
		dh.addWiimoteDataListener(l = new WiimoteDataListener() {
			private void setEnabled(boolean s) {
				selectedProperty.setEnabled(s);
				accProperty.setEnabled(s && selectedProperty.isSelected());
				buttonProperty.setEnabled(s && selectedProperty.isSelected());
			}
			public void wiimoteConnected(Wiimote wiimote) {}
			public void batteryLevel(Wiimote wiimote, double level) {}
			public void loggingStarted(long logStart) {
				setEnabled(false);
			}
			public void loggingStopped() {
				setEnabled(true);
			}
		});
		// Brings a new row's checkboxes in line with the current logging state; this listener
		// ignores the time argument.
		if(dh.isLogging())
			l.loggingStarted(0);
		else
			l.loggingStopped();
		
		Util.getResourceMap(MainPanel.class).injectComponents(p);
		return p;
	}

	/**
	 * Start is enabled only if logging is not running, at least one connected Wiimote is selected
	 * and every selected one logs something. For example, Wiimote 1 selected with no properties
	 * disables start even if Wiimote 2 is fine.
	 */
	private void updateStartable() {
		boolean someselected = false;
		for(Wiimote wiimote : battery.keySet()) {
			if(wiimote.isSelected()) {
				someselected = true;
				if(!wiimote.hasAnyLogProperties()) {
					start.setEnabled(false);
					return;
				}
			}
		}
		start.setEnabled(someselected && !dh.isLogging());
	}
}
