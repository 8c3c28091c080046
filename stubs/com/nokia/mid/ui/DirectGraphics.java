/*
 * Stand-in for the Nokia UI API's DirectGraphics (outside code no registry serves). fillPolygon
 * fills the polygon with an ARGB colour on the MIDP Graphics, alpha applied: the polygon's
 * bounding box is rendered as ARGB pixels, inside points only, and drawn with drawRGB.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public final class DirectGraphics {
	private final Graphics graphics;

	DirectGraphics(Graphics graphics) {
		this.graphics = graphics;
	}

	public void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor) {
		int left = Integer.MAX_VALUE, top = Integer.MAX_VALUE, right = Integer.MIN_VALUE, bottom = Integer.MIN_VALUE;
		for (int i = 0; i < nPoints; i++) {
			left = Math.min(left, xPoints[xOffset + i]);
			right = Math.max(right, xPoints[xOffset + i]);
			top = Math.min(top, yPoints[yOffset + i]);
			bottom = Math.max(bottom, yPoints[yOffset + i]);
		}
		int width = right - left, height = bottom - top;
		if (width <= 0 || height <= 0) {
			return;
		}
		int[] pixels = new int[width * height];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				if (inside(xPoints, xOffset, yPoints, yOffset, nPoints, left + x, top + y)) {
					pixels[y * width + x] = argbColor;
				}
			}
		}
		graphics.drawRGB(pixels, 0, width, left, top, width, height, true);
	}

	// even-odd rule, sampled at the pixel's top-left corner so a rectangle covers width x height
	private static boolean inside(int[] xs, int xOffset, int[] ys, int yOffset, int n, int px, int py) {
		boolean in = false;
		for (int i = 0, j = n - 1; i < n; j = i++) {
			int xi = xs[xOffset + i], yi = ys[yOffset + i], xj = xs[xOffset + j], yj = ys[yOffset + j];
			if ((yi > py) != (yj > py) && px < (long) (xj - xi) * (py - yi) / (yj - yi) + xi) {
				in = !in;
			}
		}
		return in;
	}
}
