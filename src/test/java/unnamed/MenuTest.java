/*
 * Walks one launch of the MIDlet through its menus in name order. start only launches, and a
 * leaves the music prompt with sound on. Every later test begins and ends on the main menu (state
 * 2) with the cursor on the first item, which openItem relies on when it counts DOWN taps. g and h
 * call MainCanvas and Storage directly. i exits through the menu, then reads the CS_GAME record
 * store to show the exit wrote the ranking.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Game.*;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import game.CMIDlet;

/** The menu side, from a launch to the exit, through the running MIDlet. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
	/**
	 * Taken before the launch so that a can measure how long the logos took.
	 */
	private static long launchTime;

	@BeforeClass
	public static void start() throws Exception {
		launchTime = System.currentTimeMillis();
		launch("game.jad", "memory");
	}

	@Test
	public void a_logosThenMusicPromptThenMenuWithMusic() {
		until(() -> MainCanvas.state == 22, 20000);
		assertTrue("three logos of 20 frames each", System.currentTimeMillis() - launchTime >= 3000);
		pause(1200);
		// UP moves to the sound-on answer, unlike toMenu, which confirms the default and plays
		// with sound off.
		tap(UP);
		tap(FIRE);
		until(() -> MainCanvas.state == 2, 3000);
		assertTrue(Sound.enabled);
		assertEquals("the menu's track", 0, Music.current);
		assertEquals(7, MainCanvas.mainMenu.length);
		pause(1200);
	}

	/** From the first menu item, moves down to an item and opens it. */
	private static void openItem(int item, int state) {
		// Counts from item 0, so every test that moves the cursor must put it back on the first
		// item.
		for (int i = 0; i < item; i++) {
			tap(DOWN);
		}
		tap(FIRE);
		until(() -> MainCanvas.state == state, 2000);
	}

	@Test
	public void b_helpPagesTurnAndBackReturns() {
		openItem(3, 9);
		pause(300);
		tap(RIGHT);
		assertEquals(1, MainCanvas.helpPage);
		tap(LEFT);
		assertEquals(0, MainCanvas.helpPage);
		tap(RIGHT_SOFT);
		until(() -> MainCanvas.state == 2, 2000);
	}

	@Test
	public void c_aboutShowsTextAndBackReturns() {
		openItem(4, 10);
		assertTrue(MainCanvas.textLines.length > 1);
		tap(RIGHT_SOFT);
		until(() -> MainCanvas.state == 2, 2000);
	}

	@Test
	public void d_musicSettingTurnsSoundOffAndBackReturns() {
		openItem(5, 21);
		tap(DOWN);
		tap(FIRE);
		until(() -> MainCanvas.state == 2, 2000);
		assertFalse(Sound.enabled);
		openItem(5, 21);
		tap(RIGHT_SOFT);
		until(() -> MainCanvas.state == 2, 2000);
	}

	@Test
	public void e_rankingShowsSixEmptyRows() {
		openItem(2, 25);
		for (int i = 0; i < 6; i++) {
			assertEquals("", MainCanvas.rankNames[i]);
			assertEquals(0, MainCanvas.rankScores[i]);
		}
		tap(RIGHT_SOFT);
		until(() -> MainCanvas.state == 2, 2000);
	}

	@Test
	public void f_continueWithoutSaveShowsMessageUntilAKey() {
		// DOWN selects the continue item; the last UP returns the cursor to the first item for the
		// next test's openItem.
		tap(DOWN);
		tap(FIRE);
		assertTrue(MainCanvas.showingNoSave);
		tap(FIRE);
		assertFalse(MainCanvas.showingNoSave);
		assertEquals(2, MainCanvas.state);
		tap(UP);
	}

	@Test
	public void g_rankingInsertsAboveLowerScoresAndBelowTies() {
		// Worked case: with 500, 300, 300, findRankIndex(300) gives 3, below both ties, and 0
		// gives -1, not placed. insertScore(400) goes in at index 1, pushes the rest down and
		// drops the last 0.
		int[] scores = {500, 300, 300, 0, 0, 0};
		System.arraycopy(scores, 0, MainCanvas.rankScores, 0, 6);
		assertEquals(3, MainCanvas.findRankIndex(300));
		assertEquals(-1, MainCanvas.findRankIndex(0));
		MainCanvas.insertScore(400, "B");
		assertArrayEquals(new int[]{500, 400, 300, 300, 0, 0}, MainCanvas.rankScores);
		assertEquals("B", MainCanvas.rankNames[1]);
	}

	@Test
	public void h_storageKeepsTheRankingAndNoGameWithoutAWorld() {
		MainCanvas.rankNames[0] = "ZED";
		MainCanvas.rankScores[0] = 900;
		// save writes the ranking too, so after it is cleared, load brings ZED back even though
		// load returns false for lack of a saved game.
		Storage.save("CS_GAME", 1);
		MainCanvas.rankNames[0] = "";
		MainCanvas.rankScores[0] = 0;
		assertFalse("no game saved from the menu", Storage.load("CS_GAME", 1));
		assertEquals("ZED", MainCanvas.rankNames[0]);
		assertEquals(900, MainCanvas.rankScores[0]);
		assertFalse(Storage.hasSave());
	}

	@Test
	public void i_exitAsksThenNoReturnsAndYesSavesAndEnds() throws Exception {
		// UP from the first item wraps to the last, the exit item; FIRE in the exit prompt answers
		// no and returns to the menu.
		tap(UP);
		tap(FIRE);
		until(() -> MainCanvas.state == 8, 2000);
		tap(FIRE);
		until(() -> MainCanvas.state == 2, 2000);
		// A name set just before the exit and found afterwards in record 1 shows that the exit
		// itself saved the ranking.
		MainCanvas.rankNames[5] = "LAST";
		tap(UP);
		tap(FIRE);
		until(() -> MainCanvas.state == 8, 2000);
		tap(UP);
		tap(FIRE);
		// The MIDlet has ended once the bridge reports another current MIDlet; only then is the
		// record store read.
		until(() -> MIDletBridge.getCurrentMIDlet() != CMIDlet.instance, 3000);
		RecordStore rs = RecordStore.openRecordStore("CS_GAME", false);
		assertTrue(new String(rs.getRecord(1), "UTF-8").contains("LAST"));
	}
}
