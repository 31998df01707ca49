/*
 * Runs whole tasks of the program through the ProgramTest fixture: each test types Wiimote event
 * lines, clicks controls on the event thread and answers dialogs, then checks the panel, the log
 * file's lines and the settings printed for each remote. Logging starts with start, which sets the
 * file and clicks Start later, and ends with stop, which clicks Stop on the event thread, so log
 * files are read only after logging has ended.
 */
package org.zaldebex.wiimote.logger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.WindowEvent;
import java.io.File;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;
import org.zaldebex.wiimote.logger.gui.MainPanel;
import org.zaldebex.wiimote.logger.gui.WiimoteIcon;

/**
 * One test a job of the program.
 */
class JobsTest extends ProgramTest {
	/**
	 * Matches the elapsed-time prefix of a log line: whole seconds, exactly three decimals, then a
	 * comma and a space, as in "12.345, ".
	 */
	private static final String T = "\\d+\\.\\d{3}, ";

	@Test
	void startOpensTheMainWindowAndSearchesForWiimotes() throws Exception {
		// launchTitle is read once, when the program is first launched, so it is the title from
		// before any test sets a log file; the select test later changes the frame title.
		assertEquals("Wiimote Logger", launchTitle);
		// An always-true predicate returns the first MainPanel found in a depth-first search of
		// the main frame.
		MainPanel main = find(frame(), MainPanel.class, p -> true);
		assertNotNull(button(main, JRadioButton.class, "Elapsed time"));
		assertNotNull(button(main, JRadioButton.class, "Absolute time (clock)"));
		assertNotNull(button(main, JButton.class, "Select"));
		assertFalse(button(main, JButton.class, "startButton").isEnabled());
		JButton stop = button(main, JButton.class, "stopButton");
		assertEquals("Stop", stop.getText());
		assertFalse(stop.isEnabled());
		assertEquals("Press buttons 1 & 2 to connect Wiimotes", find(main, JProgressBar.class, b -> true).getString());
		// Returns once the launched program's reading thread waits on its still-empty input, which
		// shows that the search is running.
		appInput.sync();
	}

	@Test
	void connectAddsARowForEachWiimote() throws Exception {
		type("connect");
		assertTrue(box(1, "1").isSelected());
		assertTrue(box(1, "Acceleration").isSelected());
		assertFalse(box(1, "Button A & B").isSelected());
		assertNotNull(find(box(1, "1").getParent(), WiimoteIcon.class, i -> true));
		assertTrue(button("startButton").isEnabled());
		// The printed settings show the order a new remote gets: accelerometer off, LED 0 lit for
		// id 1, then mouse off.
		assertTrue(printed().contains("Wiimote 1: accelerometer off\nWiimote 1: LED 0 on\nWiimote 1: mouse off\n"), printed());
	}

	@Test
	void theBatteryLevelIsShownAtOnce() throws Exception {
		// The level 0.87 given on connect should show as 87% on the row's bar; eventually lets the
		// bar be updated after type has returned.
		type("connect 0.87");
		JProgressBar bar = find(box(1, "1").getParent(), JProgressBar.class, b -> true);
		eventually(() -> "Battery: 87%".equals(bar.getString()));
		assertEquals(87, bar.getValue());
		assertTrue(bar.isStringPainted());
	}

	@Test
	void selectChoosesTheLogFileAndCancelKeepsIt() throws Exception {
		File f = new File(dir, "wiimote.log");
		later(button("Select")::doClick);
		chooseFile(f);
		eventually(() -> f.equals(dh.getLogFile()));
		JTextField field = find(panel, JTextField.class, t -> true);
		assertEquals(f.getAbsolutePath(), field.getText());
		assertEquals(f.getAbsolutePath(), field.getToolTipText());
		// The title puts the file name before the program name.
		assertEquals("wiimote.log - Wiimote Logger", frame().getTitle());

		// The click that opened the dialog resumes only after the dialog closes, so the empty
		// onEdt waits for it to finish before the file is checked.
		later(button("Select")::doClick);
		chooseFile(null);
		onEdt(() -> {});
		assertEquals(f, dh.getLogFile());
	}

	@Test
	void absoluteTimestampsReadAsAClockAndAreLockedWhileLogging() throws Exception {
		type("connect");
		onEdt(button(panel, JRadioButton.class, "Absolute time (clock)")::doClick);
		File f = start("absolute.log");
		assertFalse(button(panel, JRadioButton.class, "Elapsed time").isEnabled());
		type("1 acc 1 2 3");
		stop();
		// Fields: clock time with milliseconds, remote id, x, y and z with six decimals, then the
		// A and B flags.
		assertTrue(lines(f).get(0).matches("\\d\\d:\\d\\d:\\d\\d\\.\\d{3}, 1, 1\\.000000, 2\\.000000, 3\\.000000, 0, 0"), lines(f).get(0));
	}

	@Test
	void startNeedsASelectedWiimoteAndEachSelectedOneLoggingSomething() throws Exception {
		type("connect", "connect");
		JButton start = button("startButton");
		// Clearing remote 1's only logged property disables Start, and turning buttons on enables
		// it again; once remote 1 is unselected its boxes are locked, and unselecting remote 2
		// leaves no remote selected, so Start is off.
		onEdt(box(1, "Acceleration")::doClick);
		assertFalse(start.isEnabled());
		onEdt(box(1, "Button A & B")::doClick);
		assertTrue(start.isEnabled());
		onEdt(box(1, "1")::doClick);
		assertFalse(box(1, "Button A & B").isEnabled());
		onEdt(box(2, "2")::doClick);
		assertFalse(start.isEnabled());
	}

	@Test
	void startAsksForAFileOpensItAndLocksTheSettings() throws Exception {
		type("connect");
		File f = new File(dir, "new.log");
		// With no log file set, Start opens the file dialog itself.
		later(button("startButton")::doClick);
		chooseFile(f);
		eventually(dh::isLogging);
		assertTrue(f.exists());
		assertTrue(printed().contains("Wiimote 1: accelerometer on"));
		assertFalse(button("startButton").isEnabled() || button("Select").isEnabled() || box(1, "1").isEnabled());
		assertTrue(button("stopButton").isEnabled());
		// The label counts up from zero, so within ten seconds it reads 00:00:0 and one digit.
		eventually(() -> find(panel, JLabel.class, l -> l.isVisible() && l.getText().matches("Recording: 00:00:0\\d")) != null);
	}

	@Test
	void loggingWritesAccelerationAndButtonLines() throws Exception {
		type("connect");
		onEdt(box(1, "Button A & B")::doClick);
		File f = start("data.log");
		// Mask 12 is 8 | 4, so both A (8) and B (4) are held and the button line ends 1, 1, with
		// zeros in place of acceleration.
		type("1 acc 0.5 -1 0.25", "1 buttons 12");
		stop();
		List<String> lines = lines(f);
		assertTrue(lines.get(0).matches(T + "1, 0\\.500000, -1\\.000000, 0\\.250000, 0, 0"), lines.get(0));
		assertTrue(lines.get(1).matches(T + "1, 0\\.000000, 0\\.000000, 0\\.000000, 1, 1"), lines.get(1));
	}

	@Test
	void stopClosesTheLogAndUnlocksTheSettings() throws Exception {
		// Exactly one line survives stop, and switching the accelerometer off is the last setting
		// printed.
		File f = logOneLine("stop.log");
		stop();
		assertFalse(dh.isLogging());
		assertEquals(1, lines(f).size());
		assertTrue(printed().endsWith("Wiimote 1: accelerometer off\n"), printed());
		assertTrue(button("startButton").isEnabled() && button("Select").isEnabled() && box(1, "1").isEnabled());
		assertFalse(button("stopButton").isEnabled());
	}

	@Test
	void closingTheWindowWhileLoggingAsksThenStopsAndDisconnects() throws Exception {
		File f = logOneLine("quit.log");
		// ended is set only by TestedWiimoteLogger.end, so it shows whether the program tried to
		// end.
		TestedWiimoteLogger.ended = false;
		WindowEvent closing = new WindowEvent(frame(), WindowEvent.WINDOW_CLOSING);
		later(() -> frame().dispatchEvent(closing));
		assertEquals("Quit?: Logging in progress. Really quit?", answer(JOptionPane.NO_OPTION));
		onEdt(() -> {});
		assertTrue(dh.isLogging());
		assertFalse(TestedWiimoteLogger.ended);

		// Answering yes stops logging, switches the accelerometer off and disconnects the remote,
		// in that order, before the program ends.
		later(() -> frame().dispatchEvent(closing));
		answer(JOptionPane.YES_OPTION);
		eventually(() -> TestedWiimoteLogger.ended);
		assertFalse(dh.isLogging());
		assertEquals(1, lines(f).size());
		assertTrue(printed().endsWith("Wiimote 1: accelerometer off\nWiimote 1: disconnected\n"), printed());
	}

	@Test
	void aDisconnectedWiimoteEndsTheProgramWithoutAsking() throws Exception {
		File f = logOneLine("disconnect.log");
		TestedWiimoteLogger.ended = false;
		// A lost connection needs only an OK; assertNull then confirms that no quit question
		// follows.
		wiimotes.println("1 disconnect");
		assertTrue(answer(JOptionPane.OK_OPTION).startsWith("Wiimote disconnected: A Wiimote has been disconnected."));
		eventually(() -> TestedWiimoteLogger.ended);
		assertNull(showing(JOptionPane.class));
		assertEquals(1, lines(f).size());
	}
}
