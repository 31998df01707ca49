package org.zaldebex.wiimote.logger;

import org.jdesktop.application.Application;
import org.jdesktop.application.SingleFrameApplication;
import org.zaldebex.wiimote.logger.gui.MainPanel;

/**
 * The application: shows a MainPanel on a new WiimoteDataHandler in the main frame.
 */
public class WiimoteLogger extends SingleFrameApplication {
	public static void main(String[] args) {
		launch(WiimoteLogger.class, args);
	}

	/**
	 * Creates the WiimoteDataHandler, which starts the search for Wiimotes, and shows its panel.
	 */
	@Override
	protected void startup() {
		show(new MainPanel(new WiimoteDataHandler()));
	}

	/**
	 * Gets the application's resource string for a key.
	 */
	public static String getProperty(String key) {
		return Application.getInstance(WiimoteLogger.class).getContext().getResourceMap().getString(key);
	}
}
