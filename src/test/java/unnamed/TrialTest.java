/*
 * Checks the trial limit end to end. jad writes a JAD allowing one launch, with a Trial-URL on a
 * port that was just free, and LicenceServer listens there and refuses every request. The test
 * launches and resumes the MIDlet, then plays the next launch with launchAgainAndSeeItEnd.
 * launches reads the count kept in the CS_TRIAL record store, and the refusal line captured from
 * System.out shows the second launch asked the server.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Game.*;

import java.io.ByteArrayOutputStream;
import java.io.FileWriter;
import java.io.PrintStream;
import java.net.ServerSocket;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

import com.sun.net.httpserver.HttpServer;

import aol.TrialOnLaunches;
import game.CMIDlet;
import licence.LicenceServer;

/** One free launch, then the licence stand-in refuses and the MIDlet ends. */
public class TrialTest {
	/** A JAD that allows one launch and names a free port of this machine. */
	static String jad() throws Exception {
		// Port 0 makes the system pick a free port, which is closed again so the server can bind
		// it.
		ServerSocket socket = new ServerSocket(0);
		int port = socket.getLocalPort();
		socket.close();
		String path = "target/trial.jad";
		FileWriter out = new FileWriter(path);
		out.write("MIDlet-1: Shooter, , game.CMIDlet\nTrial-Launches: 1\nTrial-URL: http://localhost:" + port + "/licence\n");
		out.close();
		return path;
	}

	static int launches() throws Exception {
		byte[] b = RecordStore.openRecordStore("CS_TRIAL", false).getRecord(1);
		return b[3];
	}

	/** The next launch of the game, as after exitGame. */
	static void launchAgainAndSeeItEnd() {
		// Clearing the checked flag makes check count as on a fresh launch; past the limit it
		// returns false, shows an Alert and then ends the MIDlet.
		TrialOnLaunches.clearIsCheckedExpiration();
		assertFalse(TrialOnLaunches.check(CMIDlet.instance));
		until(() -> Display.getDisplay(CMIDlet.instance).getCurrent() instanceof Alert, 3000);
		until(() -> MIDletBridge.getCurrentMIDlet() != CMIDlet.instance, 5000);
	}

	@Test
	public void launchesCountOnceThenTheServerRefuses() throws Exception {
		String jad = jad();
		HttpServer server = LicenceServer.start(jad);
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		// Captures System.out so the server's refused line can be found afterwards.
		System.setOut(new PrintStream(log, true));
		launch(jad, "memory");
		until(() -> CMIDlet.canvas != null, 5000);
		MainCanvas canvas = CMIDlet.canvas;
		// A second startApp acts as a resume: it must keep the same canvas and leave the launch
		// count at 1.
		MIDletBridge.getMIDletAccess(CMIDlet.instance).startApp();
		assertSame("a resume makes no second canvas", canvas, CMIDlet.canvas);
		assertEquals("and does not count", 1, launches());

		launchAgainAndSeeItEnd();
		assertEquals(2, launches());
		assertTrue(log.toString().contains("refused /licence?launches=2"));
		server.stop(0);
	}
}
