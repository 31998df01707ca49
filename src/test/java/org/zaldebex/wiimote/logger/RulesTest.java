/*
 * Checks the rules the tasks depend on, using the same fixture: ids and LEDs follow connection
 * order, only selected remotes and their chosen properties are switched on and logged, Start gives
 * up on a cancelled dialog, a refused overwrite or a file that fails to open, and exit asks
 * nothing while idle.
 */
package org.zaldebex.wiimote.logger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JOptionPane;

import org.junit.jupiter.api.Test;

/**
 * The rules that the jobs rest on.
 */
class RulesTest extends ProgramTest {
	@Test
	void remotesTakeIdsAndLedsInConnectionOrderAndJoinNoRunningLog() throws Exception {
		type("connect", "connect", "connect", "connect", "connect");
		for(int id = 1; id <= 4; id++)
			assertTrue(printed().contains("Wiimote " + id + ": LED " + (id - 1) + " on\n"));
		// Ids 1 to 4 light LED id - 1; id 5 lights LED 0 (5 % 4 - 1) and LED 3, matching
		// WiimoteIcon.isLit.
		assertTrue(printed().contains("Wiimote 5: LED 0 on\nWiimote 5: LED 3 on\n"), printed());
		start("running.log");
		// Remote 6 connects while a log is running, so it is left unselected while remote 5 stays
		// selected.
		type("connect");
		assertTrue(box(5, "5").isSelected());
		assertFalse(box(6, "6").isSelected());
	}

	@Test
	void onlySelectedRemotesWithThatPropertyAreSwitchedOnAndLogged() throws Exception {
		type("connect", "connect", "connect");
		// Remote 1 logs acceleration, remote 2 only buttons, and remote 3 is unselected, so
		// starting switches on only remote 1's accelerometer.
		onEdt(box(2, "Acceleration")::doClick);
		onEdt(box(2, "Button A & B")::doClick);
		onEdt(box(3, "Button A & B")::doClick);
		onEdt(box(3, "3")::doClick);
		type("2 buttons 8");
		device.reset();
		File f = start("selected.log");
		assertEquals("Wiimote 1: accelerometer on\n", printed());
		// Of these lines only two are logged: remote 1's acceleration and remote 2's mask 4, B
		// alone, giving flags 0, 1; remote 1's buttons, remote 2's masks 0 and 2, and all of
		// remote 3 add nothing.
		type("1 acc 1 1 1", "1 buttons 8", "2 buttons 0", "2 buttons 2", "2 buttons 4", "3 buttons 8", "3 acc 3 3 3");
		device.reset();
		stop();
		assertEquals("Wiimote 1: accelerometer off\n", printed());
		type("2 buttons 8");
		// Strips the elapsed-time prefix so the lines can be compared exactly.
		List<String> lines = lines(f).stream().map(l -> l.replaceFirst("^[\\d.]+, ", "")).collect(Collectors.toList());
		assertEquals(List.of("1, 1.000000, 1.000000, 1.000000, 0, 0", "2, 0.000000, 0.000000, 0.000000, 0, 1"), lines);
	}

	@Test
	void startAbortsWhenTheFileDialogIsCancelledOrAFileIsNotToBeOverwritten() throws Exception {
		type("connect");
		later(button("startButton")::doClick);
		chooseFile(null);
		onEdt(() -> {});
		assertFalse(dh.isLogging());

		File f = new File(dir, "old.log");
		Files.writeString(f.toPath(), "old\n");
		dh.setLogFile(f);
		later(button("startButton")::doClick);
		// The overwrite question uses the file name as its title; answering no leaves the old
		// content.
		assertEquals("old.log: File exists. Overwrite?", answer(JOptionPane.NO_OPTION));
		onEdt(() -> {});
		assertFalse(dh.isLogging());
		assertEquals(List.of("old"), lines(f));

		// Answering yes overwrites the file, which stays empty because nothing was logged.
		later(button("startButton")::doClick);
		answer(JOptionPane.YES_OPTION);
		eventually(dh::isLogging);
		stop();
		assertEquals(List.of(), lines(f));
	}

	@Test
	void aLogFileThatCannotBeOpenedLeavesLoggingOff() throws Exception {
		type("connect");
		// The folder does not exist, so opening fails: an error is shown, Start stays enabled and
		// no accelerometer is switched on.
		dh.setLogFile(new File(dir, "missing/log.txt"));
		later(button("startButton")::doClick);
		assertTrue(answer(JOptionPane.OK_OPTION).startsWith("Error opening file: "));
		onEdt(() -> {});
		assertFalse(dh.isLogging());
		assertTrue(button("startButton").isEnabled());
		assertFalse(button("stopButton").isEnabled());
		assertFalse(printed().contains("accelerometer on"));
	}

	@Test
	void exitAsksNothingWhenNotLogging() {
		// While idle, canExit is true without a dialog, even for a null event.
		assertTrue(dh.canExit(null));
	}
}
