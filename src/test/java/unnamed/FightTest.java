/*
 * Drives one running game through combat, with start entering play once for the whole class. The
 * tests then run in name order, each relying on the state the one before left behind. For example,
 * the kill count rises from 1 to 3, and the grenade and special picked up in b are spent in c and
 * d. Each test places the player, acts through tap or hold on the canvas, and polls the game's
 * static fields with until, so timing comes from real frames.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Game.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Enemies, pick-ups, the grenade and the special, death and continuing. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FightTest {
	@BeforeClass
	public static void start() throws Exception {
		toMenu("memory");
		newGame();
	}

	@Test
	public void a_anEnemyClosesInFiresAndOnceKilledStaysGone() {
		place(300, 400, 3);
		// Attribute 1 holds hit points, so a drop below 100 shows enemy 6 has reached the player
		// and hit it.
		until(() -> player().attributes[1] < 100, 5000);
		assertTrue("closed in", actor(6).posY >> 8 > 300);
		hold(FIRE, 1500);
		assertEquals(1, MainCanvas.killCount);
		assertNull(actor(6));
		// Offset 2 in the actor's record is its status, and the GONE bit kept there is what stops
		// enemy 6 from coming back in the next lines.
		assertTrue((recordStatus(6) & Actor.GONE) != 0);
		// Moving away and back lets the level check its records again for actors coming into view.
		place(80, 80, 0);
		place(300, 400, 3);
		assertNull("not back after leaving the view", actor(6));
	}

	@Test
	public void b_pickUpsApplyOnce() {
		player().attributes[1] = 50;
		int grenades = player().attributes[37];
		int ammo = Player.ammo[1];
		int specials = Player.ammo[3];
		place(100, 200, 0);
		hold(RIGHT, 3000);
		// The hit point pick-up adds 30, taking 50 to 80; the three other pick-ups at x 160, 200
		// and 240 lie on the same walk right.
		assertEquals(80, player().attributes[1]);
		assertEquals(ammo + 20, Player.ammo[1]);
		assertEquals(grenades + 1, player().attributes[37]);
		assertEquals(specials + 1, Player.ammo[3]);
		assertEquals(1, Scene.itemCounts[0]);
		place(100, 200, 0);
		hold(RIGHT, 3000);
		assertEquals("gone once taken", 80, player().attributes[1]);
		assertEquals(1, Scene.itemCounts[0]);
	}

	@Test
	public void c_theGrenadeWaitsThenBlastsNearItsPoint() {
		int grenades = player().attributes[37];
		place(456, 360, 0);
		until(() -> actor(7) != null, 2000);
		tap('3');
		assertEquals(grenades - 1, player().attributes[37]);
		// The blast may already be over when tap returns, so either flag passes.
		assertTrue(player().skillActive || Scene.skillTimer == 0);
		until(() -> Scene.skillTimer == 0, 3000);
		pause(200);
		assertFalse(player().skillActive);
		assertNull("blasted", actor(7));
		assertEquals(2, MainCanvas.killCount);
	}

	@Test
	public void d_theSpecialHitsEveryEnemyInView() {
		int specials = Player.ammo[3];
		place(460, 200, 3);
		until(() -> actor(5) != null, 2000);
		tap('7');
		assertEquals(specials - 1, Player.ammo[3]);
		until(() -> Scene.specialTimer == 0, 3000);
		pause(200);
		assertNull(actor(5));
		assertEquals(3, MainCanvas.killCount);
	}

	@Test
	public void e_deathOffersToContinueAndYesReloadsWithFullHitPoints() {
		player().attributes[1] = 0;
		until(() -> MainCanvas.state == 23, 2000);
		assertTrue("你已经死亡 first", MainCanvas.deathDelay > 0);
		// The first FIRE cuts the death delay short; only after that do the soft keys answer the
		// prompt.
		tap(FIRE);
		assertEquals(0, MainCanvas.deathDelay);
		tap(LEFT_SOFT);
		until(() -> MainCanvas.state == 4, 20000);
		pause(300);
		assertEquals(player().attributes[2], player().attributes[1]);
		// Reloading resets the kill count that the earlier tests raised to 3.
		assertEquals(0, MainCanvas.killCount);
	}

	@Test
	public void f_deathAndNoGoesToTheMainMenu() {
		player().attributes[1] = 0;
		until(() -> MainCanvas.state == 23, 2000);
		tap(FIRE);
		tap(RIGHT_SOFT);
		assertEquals(2, MainCanvas.state);
	}
}
