package org.zaldebex.wiimote.logger.util;

import java.awt.Component;

import javax.swing.Action;

import org.jdesktop.application.Application;
import org.jdesktop.application.ResourceMap;

public class Util {
	public static final boolean MAC_OS_X = System.getProperty("os.name").startsWith("Mac OS X");
	/**
	 * Mac OS X 10.5 or later, from os.version such as "10.5.8".
	 */
	public static final boolean MAC_OS_X_LEOPARD_OR_HIGHER = MAC_OS_X && isLeopardOrHigher(System.getProperty("os.version").split("\\."));

	private static boolean isLeopardOrHigher(String[] version) {
		int major = Integer.parseInt(version[0]);
		return major > 10 || major == 10 && version.length > 1 && Integer.parseInt(version[1]) >= 5;
	}

	public static ResourceMap getResourceMap(Class<?> c) {
		return Application.getInstance().getContext().getResourceMap(c);
	}

	/**
	 * Creates a component named <code>name</code>, so that injectComponents gives it its resources.
	 */
	public static <T extends Component> T newComponent(Class<T> c, String name) {
		try {
			T component = c.getDeclaredConstructor().newInstance();
			component.setName(name);
			return component;
		} catch(ReflectiveOperationException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * Gets the @Action method <code>name</code> of <code>o</code>.
	 */
	public static Action getAction(Object o, String name) {
		return Application.getInstance().getContext().getActionMap(o).get(name);
	}
}
