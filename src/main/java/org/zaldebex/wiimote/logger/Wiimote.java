/*
 * Pairs a connected remote with its numeric id, a selection flag and a set of log properties that
 * starts with acceleration only.
 */
package org.zaldebex.wiimote.logger;

import java.util.HashSet;
import java.util.Set;

import org.zaldebex.wiimote.logger.WiimoteDataHandler.LogProperty;

import wiiremotej.WiiRemote;

public class Wiimote {
	public final int id;
	public final WiiRemote remote;
	
	public boolean selected = false;
	
	/**
	 * A set, so adding a property twice or removing an absent one leaves it unchanged; an empty
	 * set means nothing would be logged.
	 */
	private final Set<LogProperty> properties = new HashSet<LogProperty>();
	
	public Wiimote(int id, WiiRemote remote) {
		this.id = id;
		this.remote = remote;

		//default properties
		properties.add(LogProperty.ACC);
	}
	
	public void setSelected(boolean b) {
		this.selected = b;
	}
	
	public boolean isSelected() {
		return selected;
	}
	
	public boolean hasAnyLogProperties() {
		return !properties.isEmpty();
	}

	public boolean hasLogProperty(LogProperty property) {
		return properties.contains(property);
	}
	
	public void setLogProperty(LogProperty property, boolean value) {
		if(value)
			properties.add(property);
		else
			properties.remove(property);
	}
}
