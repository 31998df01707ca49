package org.zaldebex.wiimote.logger;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.jdesktop.application.Application;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;
import org.zaldebex.wiimote.logger.gui.MainPanel;

/**
 * Launches the program once, under Xvfb, and gives each test a WiimoteDataHandler with its
 * MainPanel, joined as WiimoteLogger.startup joins them, with stand-in Wiimotes driven by
 * {@link #type(String...)}. Dialogs are answered by the test.
 */
abstract class ProgramTest {
	/**
	 * The program, whose exit does not end the test's JVM.
	 */
	public static class TestedWiimoteLogger extends WiimoteLogger {
		static volatile boolean ended;

		@Override
		protected void end() {
			ended = true;
		}
	}

	/**
	 * Standard input of the stand-in, written by the test.
	 */
	static class Input extends InputStream {
		private final Deque<Byte> bytes = new ArrayDeque<Byte>();
		private boolean waiting, closed;

		synchronized void println(String... lines) {
			for(String line : lines)
				for(byte b : (line + "\n").getBytes())
					bytes.add(b);
			notifyAll();
		}

		/**
		 * Waits until the stand-in has handled every line, as it reads again then.
		 */
		void sync() throws InterruptedException {
			eventually(() -> {
				synchronized(this) {
					return waiting && bytes.isEmpty();
				}
			});
		}

		@Override
		public synchronized int read(byte[] b, int off, int len) throws IOException {
			try {
				while(bytes.isEmpty() && !closed) {
					waiting = true;
					wait();
				}
			} catch(InterruptedException e) {
				throw new InterruptedIOException();
			}
			waiting = false;
			int n = 0;
			while(n < len && !bytes.isEmpty())
				b[off + n++] = bytes.poll();
			return n == 0 ? -1 : n;
		}

		@Override
		public int read() throws IOException {
			byte[] b = new byte[1];
			return read(b, 0, 1) < 0 ? -1 : b[0] & 0xff;
		}

		@Override
		public synchronized void close() {
			closed = true;
			notifyAll();
		}
	}

	static Input appInput;
	static String launchTitle;

	Input wiimotes;
	ByteArrayOutputStream device;
	WiimoteDataHandler dh;
	MainPanel panel;
	@TempDir
	File dir;

	@BeforeAll
	static void launch() throws Exception {
		if(appInput != null)
			return;
		System.setIn(appInput = new Input());
		Application.launch(TestedWiimoteLogger.class, new String[0]);
		eventually(() -> {
			for(Frame f : Frame.getFrames())
				if("mainFrame".equals(f.getName()) && f.isShowing())
					return true;
			return false;
		});
		launchTitle = frame().getTitle();
	}

	@BeforeEach
	void startup() throws Exception {
		System.setOut(new PrintStream(device = new ByteArrayOutputStream(), true));
		System.setIn(wiimotes = new Input());
		onEdt(() -> panel = new MainPanel(dh = new WiimoteDataHandler()));
	}

	@AfterEach
	void removeHandler() {
		wiimotes.close();
		Application.getInstance().removeExitListener(dh);
	}

	static JFrame frame() {
		return Application.getInstance(WiimoteLogger.class).getMainFrame();
	}

	/**
	 * Lines for the stand-in, handled when this returns.
	 */
	void type(String... lines) throws InterruptedException {
		wiimotes.println(lines);
		wiimotes.sync();
	}

	/**
	 * What the stand-in Wiimotes were told.
	 */
	String printed() {
		return device.toString();
	}

	JButton button(String nameOrText) {
		return button(panel, JButton.class, nameOrText);
	}

	/**
	 * A checkbox of the row of Wiimote <code>id</code>.
	 */
	JCheckBox box(int id, String text) {
		Container row = button(panel, JCheckBox.class, String.valueOf(id)).getParent();
		return button(row, JCheckBox.class, text);
	}

	/**
	 * Starts logging to a new file in the test's folder with the Start button.
	 */
	File start(String name) throws Exception {
		File f = new File(dir, name);
		dh.setLogFile(f);
		later(button("startButton")::doClick);
		eventually(dh::isLogging);
		return f;
	}

	/**
	 * Connects Wiimote 1, starts logging and has one acceleration line written.
	 */
	File logOneLine(String name) throws Exception {
		type("connect");
		File f = start(name);
		type("1 acc 1 1 1");
		return f;
	}

	void stop() throws Exception {
		onEdt(button("stopButton")::doClick);
	}

	static List<String> lines(File f) throws IOException {
		return Files.readAllLines(f.toPath());
	}

	static void onEdt(Runnable r) throws Exception {
		SwingUtilities.invokeAndWait(r);
	}

	static void later(Runnable r) {
		SwingUtilities.invokeLater(r);
	}

	static void eventually(BooleanSupplier condition) throws InterruptedException {
		for(long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(20))
			assertTrue(System.currentTimeMillis() < end, "timed out");
	}

	static <T extends Component> T find(Container c, Class<T> type, Predicate<T> p) {
		for(Component child : c.getComponents()) {
			if(type.isInstance(child) && p.test(type.cast(child)))
				return type.cast(child);
			T found = child instanceof Container ? find((Container) child, type, p) : null;
			if(found != null)
				return found;
		}
		return null;
	}

	static <T extends AbstractButton> T button(Container c, Class<T> type, String nameOrText) {
		return find(c, type, b -> nameOrText.equals(b.getName()) || nameOrText.equals(b.getText()));
	}

	/**
	 * The component of that type in the dialog that is showing, or null.
	 */
	static <T extends Component> T showing(Class<T> type) {
		for(Window w : Window.getWindows()) {
			T found = w instanceof JDialog && w.isShowing() ? find(w, type, c -> true) : null;
			if(found != null)
				return found;
		}
		return null;
	}

	/**
	 * Answers the next option dialog.
	 * 
	 * @return	its title and message, as "title: message"
	 */
	static String answer(int option) throws Exception {
		eventually(() -> showing(JOptionPane.class) != null);
		JOptionPane pane = showing(JOptionPane.class);
		String text = ((JDialog) SwingUtilities.getWindowAncestor(pane)).getTitle() + ": " + pane.getMessage();
		onEdt(() -> pane.setValue(option));
		return text;
	}

	/**
	 * Approves the next file dialog with <code>f</code>, or cancels it if <code>f</code> is null.
	 */
	static void chooseFile(File f) throws Exception {
		eventually(() -> showing(JFileChooser.class) != null);
		JFileChooser fc = showing(JFileChooser.class);
		onEdt(() -> {
			if(f == null) {
				fc.cancelSelection();
			} else {
				fc.setSelectedFile(f);
				fc.approveSelection();
			}
		});
	}
}
