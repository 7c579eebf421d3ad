package unnamed;

import static unnamed.Game.*;

import org.junit.Test;

import game.CMIDlet;

/** Past the free launches, with no licence server to ask, the MIDlet ends. */
public class TrialWithoutServerTest {
	@Test
	public void noServerEndsTheGame() throws Exception {
		launch(TrialTest.jad(), "memory");
		until(() -> CMIDlet.canvas != null, 5000);
		TrialTest.launchAgainAndSeeItEnd();
	}
}
