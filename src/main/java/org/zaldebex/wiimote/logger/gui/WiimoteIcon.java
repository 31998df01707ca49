package org.zaldebex.wiimote.logger.gui;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.ImageIcon;
import javax.swing.JLabel;

/**
 * The Wiimote picture of a row, with the four player LEDs lit as WiimoteDataHandler.addRemote
 * lights them on the remote with that id.
 */
public class WiimoteIcon extends JLabel {
	private static final int LED = 8;
	private static final Color LIT = new Color(0x3399ff);
	private final int id;

	public WiimoteIcon(int id) {
		super(new ImageIcon(WiimoteIcon.class.getResource("resources/wiimote.png")));
		this.id = id;
	}

	private boolean isLit(int led) {
		return id <= 4 ? led == id - 1 : led == id % 4 - 1 || led == 3;
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		int x = (getWidth() + getIcon().getIconWidth()) / 2 - 6 * LED, y = (getHeight() - LED) / 2;
		for(int led = 0; led < 4; led++) {
			g.setColor(isLit(led) ? LIT : Color.LIGHT_GRAY);
			g.fillRect(x + led * LED * 3 / 2, y, LED, LED);
		}
	}
}
