package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

/** Stand-in for the Nokia UI API's DirectGraphics: the type only, over the Graphics it was made for. */
public class DirectGraphics {
	final Graphics graphics;

	DirectGraphics(Graphics graphics) {
		this.graphics = graphics;
	}
}
