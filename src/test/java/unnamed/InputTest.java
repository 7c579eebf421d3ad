/*
 * Checks Input's key bookkeeping without a running MIDlet. setKeys records what the canvas
 * reports, update turns it into per-frame pressed and held state, and mapKey turns phone key codes
 * into masks.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** The key rules that every screen rests on. */
public class InputTest {
	@Test
	public void pressedHeldAndClear() {
		Input.clear();
		// Press and release land between two updates; only the latched press should survive into
		// the next frame, and it is not held.
		Input.keyState |= Input.FIRE;
		Input.setKeys(Input.keyState);
		Input.keyState &= ~Input.FIRE;
		Input.setKeys(Input.keyState);
		Input.update();
		assertTrue("a tap between two frames counts", Input.isPressed(Input.FIRE));
		assertFalse(Input.isHeld(Input.FIRE));

		Input.keyState |= Input.DOWN;
		Input.setKeys(Input.keyState);
		Input.update();
		// isPressed takes a mask of several keys and is true when one of them was pressed, here
		// DOWN alone.
		assertTrue(Input.isPressed(Input.DOWN | Input.UP));
		assertTrue(Input.isHeld(Input.DOWN));
		Input.update();
		assertFalse("pressed only in its first frame", Input.isPressed(Input.DOWN));
		assertTrue(Input.isHeld(Input.DOWN));

		Input.clear();
		Input.update();
		assertFalse(Input.isHeld(Input.DOWN));
		assertFalse(Input.anyKeyPressed());

		Input.keyState |= Input.FIRE;
		Input.update();
		assertTrue("a bit set by code reads as pressed", Input.isPressed(Input.FIRE));
	}

	@Test
	public void phoneKeysMapToMasks() {
		assertEquals(Input.UP, Input.mapKey(-1));
		assertEquals(Input.UP, Input.mapKey('2'));
		assertEquals(Input.RIGHT_SOFT, Input.mapKey(-7));
		assertEquals(20480 & Input.mapKey(-5), Input.FIRE);
		assertEquals(Input.STATUS, Input.mapKey('0'));
		// '9' has no mapping and gives 0.
		assertEquals(0, Input.mapKey('9'));
	}
}
