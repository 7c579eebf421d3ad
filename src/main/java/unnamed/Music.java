package unnamed;

import game.CMIDlet;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/** Plays one track of the sound bank at a time, over and over. */
public class Music {
	public static int current = -1;
	static Player player;

	/** Starts a track when sound is on; the canvas hears its end of media and rewinds it. */
	public static void play(int track) {
		if (!Sound.enabled || Sound.clips == null || track < 0 || track >= Sound.clips.length) {
			return;
		}
		stop();
		current = track;
		try {
			player = Manager.createPlayer(new ByteArrayInputStream(Sound.clips[track]), Sound.contentType);
			player.addPlayerListener(CMIDlet.canvas);
			player.setLoopCount(-1);
			player.realize();
			player.prefetch();
			Sound.setVolume(Sound.getVolume());
			player.start();
		} catch (Throwable e) {
			// without a sound device the game goes on silently
			System.out.println("music off: " + e);
			player = null;
		}
	}

	public static void stop() {
		if (player == null) {
			return;
		}
		try {
			player.stop();
			player.close();
		} catch (Throwable e) {
			// the track is dropped either way
		}
		player = null;
	}
}
