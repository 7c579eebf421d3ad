/*
 * Plays one game through its scripted parts in name order, each test going on from where the last
 * left the level. The tests cover the guide's dialog and its two answers, a one-time trigger, a
 * trip to level 1 and back, and the boss fight into the credits and the name entry. The states
 * waited on are 15 for a dialog, 18 for a choice, 17 for the camera pan, 19 for a cut-scene stage
 * and 4 for play. privateInt reads MainCanvas fields that have no other access.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Game.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Triggers, dialogs, choices, the pan, cut-scenes, level changes both ways and the ending. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScriptTest {
	@BeforeClass
	public static void start() throws Exception {
		toMenu("memory");
		newGame();
	}

	/** Walks right into the guide's trigger and waits for the first dialog. */
	private static void talkToTheGuide() {
		// The guide's trigger is a 48 by 48 box around 200, 80, so a second's walk right from 120
		// reaches it.
		place(120, 80, 0);
		hold(RIGHT, 1000);
		until(() -> MainCanvas.state == 15, 2000);
		pause(300);
		assertEquals(0, MainCanvas.dialogMode);
		assertNotNull("a face beside the text", MainCanvas.faceAnimation);
		tap(FIRE);
		assertEquals(15, MainCanvas.state);
		assertEquals("the face on the right", 1, MainCanvas.faceSide);
		tap(FIRE);
		assertEquals(18, MainCanvas.state);
	}

	@Test
	public void a_theGuideTalksAndTheFirstAnswerPansToTheExit() {
		talkToTheGuide();
		assertEquals("the speaker plays the sign's action", 2, actor(1).action);
		tap(FIRE);
		// FIRE on the default option records answer 0; its script shows text 2 in mode 1 with no
		// face, then pans to the exit at 600, 440.
		assertEquals(0, GameData.choiceResults[0]);
		until(() -> MainCanvas.state == 15, 2000);
		assertNull("no face in mode 1", MainCanvas.faceAnimation);
		tap(FIRE);
		until(() -> MainCanvas.state == 17, 2000);
		// Camera.x passing 250 shows the pan is moving toward the exit before play returns.
		until(() -> Camera.x > 250, 5000);
		until(() -> MainCanvas.state == 4, 5000);
	}

	@Test
	public void b_theGuideTalksEachTimeAndTheSecondAnswerPlaysACutScene() {
		// Text 3 has an empty sign list in the level file; this gives it one for the cut-scene
		// dialog.
		Scene.dialogSigns[3] = new short[]{3, 0, 0, 6, 0, 0};
		talkToTheGuide();
		tap(DOWN);
		tap(FIRE);
		// The second option's script shows text 3 in mode 2, then runs stage 1, whose walker is
		// actor 14.
		assertEquals(1, GameData.choiceResults[0]);
		until(() -> MainCanvas.state == 15 && MainCanvas.dialogMode == 2, 2000);
		until(() -> MainCanvas.state == 15 && privateInt("textStart") > 0, 3000);
		until(() -> MainCanvas.state == 19, 3000);
		assertEquals(1, MainCanvas.currentStage);
		until(() -> MainCanvas.state == 4, 5000);
		// -1 means no stage is running.
		assertEquals(-1, MainCanvas.currentStage);
		assertNull("the walker leaves with its stage", actor(14));
	}

	@Test
	public void c_aOnceTriggerStartsACutSceneThatLeftSoftSkips() {
		// The once trigger, actor 12, is 32 by 40 around 80, 300; its event 1 runs stage 0 with
		// walker 13.
		place(40, 300, 0);
		hold(RIGHT, 600);
		until(() -> MainCanvas.currentStage == 0 && MainCanvas.stageStep > 0, 2000);
		tap(LEFT_SOFT);
		assertEquals(-1, MainCanvas.currentStage);
		// Skipping still marks the trigger GONE, so walking in again starts nothing.
		assertTrue((recordStatus(12) & Actor.GONE) != 0);
		place(40, 300, 0);
		hold(RIGHT, 600);
		assertEquals("it runs once", -1, MainCanvas.currentStage);
	}

	/** Walks into the exit of level 0 and through the kill score panel to play in level 1. */
	private static void toLevelOne() {
		// Exit door 15 runs event 2: it clears the stage, moves to level 1 at 40, 40 facing right,
		// then opens a dialog there.
		place(560, 440, 0);
		hold(RIGHT, 600);
		until(() -> MainCanvas.stageCleared, 2000);
		tap(FIRE);
		tap(FIRE);
		until(() -> MainCanvas.state == 15 && MainCanvas.currentLevel == 1, 20000);
		tap(FIRE);
		assertEquals(4, MainCanvas.state);
	}

	@Test
	public void d_aLevelChangeAndBackKeepsLevelZeroAsItWasLeft() {
		// The special kills enemy 5 so that level 0 has a GONE record to keep across the trip.
		place(460, 200, 3);
		until(() -> actor(5) != null, 2000);
		tap('7');
		until(() -> actor(5) == null, 3000);
		place(120, 200, 0);
		assertNull("taken", actor(8));
		place(560, 440, 0);
		until(() -> actor(7) != null, 2000);
		// hurt(15) takes enemy 7 from 40 to 25 hit points, and its x is noted; both are compared
		// after the return.
		actor(7).hurt(15);
		int score = Player.score;
		hold(RIGHT, 600);
		until(() -> MainCanvas.stageCleared, 2000);
		int x7 = actor(7).posX >> 8;
		tap(FIRE);
		tap(FIRE);
		// Clearing the stage adds 100 to the score.
		assertEquals(score + 100, Player.score);
		until(() -> MainCanvas.state == 15 && MainCanvas.currentLevel == 1, 20000);
		tap(FIRE);
		// a saved enemy that is out of view at the arrival is passed over, not the end of the restore
		MainCanvas.putState(0, 0, 6, new short[]{0, 0, 2, 300, 300, 40});
		// Level 1's door 1 at 40, 280 runs event 0, which loads level 0 at 560, 400 facing up.
		place(40, 240, 1);
		hold(DOWN, 600);
		until(() -> MainCanvas.state == 4 && MainCanvas.currentLevel == 0, 20000);
		assertEquals(560, player().posX >> 8);
		assertNull(actor(6));
		assertEquals("its hit points come back", 25, actor(7).attributes[1]);
		// Field 8 of an actor record is its x, written when the level was left.
		assertEquals(x7, GameData.actorData[GameData.actorOffsets[7] + 8]);
		assertTrue((recordStatus(5) & Actor.GONE) != 0);
		assertTrue((recordStatus(8) & Actor.GONE) != 0);
	}

	@Test
	public void e_theBossDeathEndsTheGameAndANameGoesIntoTheRanking() {
		toLevelOne();
		// The boss, actor 2, is level 1's target as written in scene1.bin.
		place(300, 160, 0);
		until(() -> actor(2) != null, 2000);
		assertSame(Scene.target, actor(2));
		// With 10 hit points left, a second of fire kills it; its event 1 clears the stage and
		// starts the credits.
		actor(2).attributes[1] = 10;
		hold(FIRE, 1000);
		until(() -> MainCanvas.stageCleared, 3000);
		tap(FIRE);
		tap(FIRE);
		until(() -> MainCanvas.state == 28, 2000);
		pause(500);
		// The credits scroll is measured over 600 ms with FIRE up and then held; the held distance
		// must be more than 1.5 times the other.
		int slow = scrolled(600);
		game.CMIDlet.canvas.keyPressed(FIRE);
		int fast = scrolled(600);
		game.CMIDlet.canvas.keyReleased(FIRE);
		assertTrue("held confirm scrolls faster: " + slow + " " + fast, fast > slow * 3 / 2);
		until(() -> MainCanvas.state == 26, 20000);
		assertTrue(MainCanvas.rankingEntry);
		tap(DOWN);
		tap(FIRE);
		tap(DOWN);
		tap(FIRE);
		assertEquals("AB", MainCanvas.nameInput.text);
		tap(RIGHT_SOFT);
		assertEquals("back to the line, nothing deleted", "AB", MainCanvas.nameInput.text);
		tap(RIGHT_SOFT);
		assertEquals("A", MainCanvas.nameInput.text);
		// LEFT_SOFT confirms the name and shows the ranking (state 25) with it first.
		tap(LEFT_SOFT);
		assertEquals(25, MainCanvas.state);
		assertEquals("A", MainCanvas.rankNames[0]);
		assertEquals(Player.score, MainCanvas.rankScores[0]);
		tap(RIGHT_SOFT);
		assertEquals(2, MainCanvas.state);
		MainCanvas.rankNames[0] = "";
		// Reloading CS_GAME after clearing the name shows the ranking was saved when the name was
		// entered.
		Storage.load("CS_GAME", 1);
		assertEquals("kept for the next launch", "A", MainCanvas.rankNames[0]);
	}

	private static int scrolled(int ms) {
		// creditScrollY falls as the credits move up, so the old value minus the new one is the
		// distance scrolled.
		int y = privateInt("creditScrollY");
		pause(ms);
		return y - privateInt("creditScrollY");
	}

	private static int privateInt(String name) {
		try {
			// Reads a private static int by reflection with a null target; any reflection error
			// becomes a RuntimeException.
			java.lang.reflect.Field f = MainCanvas.class.getDeclaredField(name);
			f.setAccessible(true);
			return f.getInt(null);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
