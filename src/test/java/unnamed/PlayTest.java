/*
 * Plays one new game on file-backed record stores under a fresh user.home, then checks the save by
 * starting a second JVM on Game.main with the same home. The tests run in name order and share the
 * canvas: f leaves play for the main menu, and g starts the game again over the save. h clears
 * level 0 and exits so the stores are written. It then compares the level, score, ammo and
 * grenades the child prints with the values it set.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Game.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import game.CMIDlet;

/** Loading, play, pause, the status screen, and saving: a new game, then a restart that continues it. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
	/**
	 * The emptied folder serves as user.home for both this JVM and the restarted one, so both see
	 * the same record stores.
	 */
	private static final File home = new File("target/restart-home");

	@BeforeClass
	public static void start() throws Exception {
		// Removes any stores left by an earlier run so that a starts with no save.
		new ProcessBuilder("rm", "-rf", home.getPath()).start().waitFor();
		home.mkdirs();
		System.setProperty("user.home", home.getAbsolutePath());
		toMenu("file");
	}

	@Test
	public void a_newGameGoesThroughStoryAndLoadingToPlay() {
		newGame();
		assertEquals(0, MainCanvas.currentLevel);
		// Positions are fixed point with 8 fraction bits, so shifting by 8 gives pixels; 80 is the
		// player's start in level 0.
		assertEquals(80, player().posX >> 8);
		assertTrue("saved at the level's start", Storage.hasSave());
		assertEquals("the generator's 16 actors", 16, GameData.actorCount);
		// 40 columns of 16-pixel tiles make the map 640 pixels wide.
		assertEquals(640, MainCanvas.map.layer.width);
		assertNotNull(GameData.animations[0]);
	}

	@Test
	public void b_wallsStopTheWalkAndTheCameraStaysOnTheMap() {
		place(120, 120, 1);
		hold(DOWN, 1500);
		// Row 10 of 16-pixel tiles puts the wall at y 160, and the walk down halts with the
		// player's position at 147.
		assertEquals("the wall's top is at 160", 147, player().posY >> 8);
		place(30, 30, 0);
		until(() -> Camera.x == 0 && Camera.y == 0, 2000);
		assertNull("out of view", actor(7));
		place(630, 470, 0);
		// The camera clamps at the map's far corner: 640 minus the 320 screen width, and 480 minus
		// the 240 screen height.
		until(() -> Camera.x == 640 - 320 && Camera.y == 480 - 240, 2000);
		assertNotNull("in view", actor(7));
		assertNull(actor(1));
		place(120, 120, 0);
		// Worked case: the box x 300..600, y 0..10 covers 256-pixel columns 1 and 2 of row 0, bits
		// 1 and 2, giving mask 6. The box x 0..10, y 256..300 is row 1, column 0, cell 3 with
		// three cells a row, giving mask 8.
		assertEquals("256-pixel cells, three a row", 6L, MainCanvas.computeCellMask(new short[]{300, 0, 600, 10}));
		assertEquals(8L, MainCanvas.computeCellMask(new short[]{0, 256, 10, 300}));
	}

	@Test
	public void c_firingUsesAmmoOfGunsOneAndTwoButNotThePistol() {
		// Weapon 0 is the pistol, whose ammo does not change; each '1' steps the weapon 0, 1, 2
		// and back to 0.
		int pistol = Player.ammo[0];
		int gun1 = Player.ammo[1];
		int gun2 = Player.ammo[2];
		tap(FIRE);
		assertEquals(pistol, Player.ammo[0]);
		assertTrue(EffectLayer.effects.size() > 0);
		tap('1');
		assertEquals(1, MainCanvas.selectedWeapon);
		tap(FIRE);
		assertEquals(gun1 - 1, Player.ammo[1]);
		tap('1');
		tap(FIRE);
		assertEquals(gun2 - 1, Player.ammo[2]);
		tap('1');
		assertEquals(0, MainCanvas.selectedWeapon);
	}

	@Test
	public void d_statusScreenOpensAndBackReturns() {
		tap('0');
		assertEquals(20, MainCanvas.state);
		tap(RIGHT_SOFT);
		assertEquals(4, MainCanvas.state);
	}

	@Test
	public void e_hidingPausesAndShowingWaitsForAKey() {
		// Hiding pauses at once (state 7); showing again sets resumePending, and the next key
		// clears it without leaving pause.
		CMIDlet.canvas.hideNotify();
		assertEquals(7, MainCanvas.state);
		CMIDlet.canvas.showNotify();
		pause(300);
		assertTrue(MainCanvas.resumePending);
		tap(FIRE);
		assertFalse(MainCanvas.resumePending);
		assertEquals(7, MainCanvas.state);
	}

	@Test
	public void f_pauseItemsDoWhatTheySay() {
		assertEquals("help", 9, pauseItem(1));
		tap(RIGHT_SOFT);
		assertEquals("music setting", 21, pauseItem(2));
		tap(RIGHT_SOFT);
		assertEquals("exit", 8, pauseItem(4));
		// FIRE in the exit prompt answers no and returns to the pause menu.
		tap(FIRE);
		assertEquals(7, MainCanvas.state);
		assertEquals("continue", 4, pauseItem(0));
		tap(RIGHT_SOFT);
		assertEquals("main menu", 2, pauseItem(3));
		// Leaving for the main menu drops the level's actor data.
		assertNull(GameData.actorData);
		pause(1200);
	}

	/** Picks a pause menu item, moving to it from the item above, and gives the state it leads to. */
	private static int pauseItem(int item) {
		assertEquals(7, MainCanvas.state);
		// Sets the cursor one above the wanted item so that a single DOWN lands on it; item 0
		// starts from -1.
		MainCanvas.pauseIndex = item - 1;
		tap(DOWN);
		tap(FIRE);
		return MainCanvas.state;
	}

	@Test
	public void g_newGameOverASaveAsksFirst() {
		// With a save present, New game asks first; the second FIRE declines, and the later UP
		// then FIRE accepts and reaches the story (state 27).
		tap(FIRE);
		assertTrue(MainCanvas.confirmingNewGame);
		tap(FIRE);
		assertFalse(MainCanvas.confirmingNewGame);
		assertEquals(2, MainCanvas.state);
		tap(FIRE);
		tap(UP);
		tap(FIRE);
		assertEquals(27, MainCanvas.state);
		newGame();
	}

	@Test
	public void h_aRestartContinuesTheSavedLevelScoreAndAmmo() throws Exception {
		Player.score = 1234;
		Player.ammo[1] = 7;
		player().attributes[37] = 9;
		place(560, 440, 0);
		hold(RIGHT, 600);
		// The walk right reaches the exit door at 600, 440, which clears the stage; FIRE passes
		// the score panel, and state 15 is level 1's opening dialog.
		until(() -> MainCanvas.stageCleared, 2000);
		tap(FIRE);
		until(() -> MainCanvas.state == 15, 20000);
		tap(FIRE);
		until(() -> MainCanvas.state == 4 && MainCanvas.currentLevel == 1, 2000);
		// RIGHT_SOFT pauses, pauseIndex 4 is the exit item, and UP then FIRE answers yes and ends
		// the MIDlet.
		tap(RIGHT_SOFT);
		MainCanvas.pauseIndex = 4;
		tap(FIRE);
		tap(UP);
		tap(FIRE);
		until(() -> MIDletBridge.getCurrentMIDlet() != CMIDlet.instance, 3000);

		// The child JVM runs Game.main with the same user.home and prints one line starting
		// level=; reading its output to the end waits for its System.exit.
		Process restart = new ProcessBuilder("java", "-Djava.awt.headless=true", "-Duser.home=" + home.getAbsolutePath(),
				"-cp", System.getProperty("java.class.path"), "unnamed.Game").redirectErrorStream(true).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(restart.getInputStream(), "UTF-8"));
		String line;
		String loaded = null;
		while ((line = out.readLine()) != null) {
			if (line.startsWith("level=")) {
				loaded = line;
			}
		}
		// The values set before clearing level 0 come back in level 1, so the save taken at that
		// level's start carried them.
		assertEquals("level=1 score=1234 ammo=7 grenades=9", loaded);
	}
}
