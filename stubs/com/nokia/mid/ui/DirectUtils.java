/*
 * Stand-in for the Nokia UI API's DirectUtils (outside code no registry serves): hands out a
 * DirectGraphics that draws on the given MIDP Graphics.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public final class DirectUtils {
	private DirectUtils() {}

	public static DirectGraphics getDirectGraphics(Graphics g) {
		return new DirectGraphics(g);
	}
}
