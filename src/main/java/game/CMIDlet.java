package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import aol.TrialOnLaunches;
import unnamed.MainCanvas;
import unnamed.Music;

/** The MIDlet that the phone starts: the trial check first, then the game's one canvas. */
public class CMIDlet extends MIDlet {
	public static CMIDlet instance;
	public static MainCanvas canvas;

	protected void startApp() {
		instance = this;
		if (canvas != null || TrialOnLaunches.check(this)) {
			showGame();
		}
	}

	/** Creates the canvas the first time and shows it. */
	public void showGame() {
		if (canvas == null) {
			canvas = new MainCanvas();
		}
		Display.getDisplay(this).setCurrent(canvas);
	}

	protected void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
		Music.stop();
	}
}
