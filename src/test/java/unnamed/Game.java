package unnamed;

import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

import game.CMIDlet;

/** Runs the real MIDlet headless in this JVM and presses its keys through the canvas. */
public class Game {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	/** Starts the MIDlet with the given JAD and record stores ("memory" or "file"). */
	static void launch(String jad, String rms) throws Exception {
		Headless.main(new String[]{"--resizableDevice", "320", "240", "--rms", rms, "--appclassloader", "system",
				"--propertiesjad", jad, "game.CMIDlet"});
	}

	/** Launches, answers the music prompt (sound off) and waits for the main menu. */
	static void toMenu(String rms) throws Exception {
		launch("game.jad", rms);
		until(() -> MainCanvas.state == 22, 20000);
		pause(1200);
		tap(FIRE);
		until(() -> MainCanvas.state == 2, 3000);
		pause(1200);
	}

	/** From the main menu: a new game through the story to play. */
	static void newGame() {
		tap(FIRE);
		until(() -> MainCanvas.state == 27, 3000);
		for (int i = 0; i < 60 && MainCanvas.state == 27; i++) {
			tap(FIRE);
		}
		until(() -> MainCanvas.state == 4, 20000);
		pause(300);
	}

	static void tap(int key) {
		CMIDlet.canvas.keyPressed(key);
		CMIDlet.canvas.keyReleased(key);
		pause(200);
	}

	static void hold(int key, int ms) {
		CMIDlet.canvas.keyPressed(key);
		pause(ms);
		CMIDlet.canvas.keyReleased(key);
		pause(150);
	}

	static void pause(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	static void until(BooleanSupplier condition, int ms) {
		long end = System.currentTimeMillis() + ms;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out in state " + MainCanvas.state, System.currentTimeMillis() < end);
			pause(20);
		}
	}

	/** A second launch, for tests of a restart: continues the saved game and prints what it loaded. */
	public static void main(String[] args) throws Exception {
		toMenu("file");
		tap(DOWN);
		tap(FIRE);
		until(() -> MainCanvas.state == 4, 20000);
		System.out.println("level=" + MainCanvas.currentLevel + " score=" + Player.score + " ammo=" + Player.ammo[1]
				+ " grenades=" + player().attributes[37]);
		System.exit(0);
	}

	static Player player() {
		return MainCanvas.player;
	}

	/** Puts the player at a map point, in pixels, facing 0 right, 1 down, 2 left or 3 up. */
	static void place(int x, int y, int facing) {
		player().setPosition(x, y);
		player().setFacing(facing);
		pause(300);
	}

	/** The actor with this id in the level's data, or null when it is not active. */
	static Actor actor(int id) {
		return Scene.findActor(id);
	}

	static int recordStatus(int id) {
		return GameData.actorData[GameData.actorOffsets[id] + 2];
	}
}
