package unnamed;

import java.io.DataInputStream;

import javax.microedition.media.control.VolumeControl;

/** The bank of sound clips, read from one file, and the volume they play at. */
public class Sound {
	public static boolean enabled;
	static byte[][] clips;
	static String contentType;
	private static int volume = 100;

	/** Reads a bank: an int count, then each clip as an int length and its bytes; type 4 is MIDI. */
	public static void load(String path, byte type) {
		try {
			DataInputStream in = GameData.open(path);
			clips = new byte[in.readInt()][];
			for (int i = 0; i < clips.length; i++) {
				clips[i] = new byte[in.readInt()];
				in.readFully(clips[i]);
			}
			in.close();
			contentType = type == 4 ? "audio/midi" : "audio/x-wav";
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static int getVolume() {
		return volume;
	}

	/** Sets the volume, 0 to 100, of the playing track and of those that follow. */
	public static void setVolume(int v) {
		volume = v;
		try {
			VolumeControl control = (VolumeControl) Music.player.getControl("VolumeControl");
			control.setLevel(v);
		} catch (Exception e) {
			// no track playing, or no volume control on this device
		}
	}
}
