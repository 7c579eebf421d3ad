/*
 * Stores the ranking and the game save as two consecutive records of one record store. save
 * serializes both into a shared byte buffer, and load reads them back into the statics of
 * MainCanvas, Player, GameData and Scene. The read order in load must match the write order in
 * save field for field. The private read and write helpers open and close the store on every call,
 * so no store handle outlives a call.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * The record store: record id holds the ranking, record id + 1 the game save (level, score, ammo,
 * the player's stats, flags, choices and item counts).
 */
public class Storage {
	/** Writes the ranking, and the game when a world is loaded; otherwise the stored game stays. */
	public static void save(String name, int id) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			for (int i = 0; i < MainCanvas.rankNames.length; i++) {
				out.writeUTF(MainCanvas.rankNames[i]);
				out.writeInt(MainCanvas.rankScores[i]);
			}
			write(name, id, bytes.toByteArray());
			// With no actor data loaded, or in state 3, only the ranking is written and the stored
			// game stays as it was.
			if (GameData.actorData == null || MainCanvas.state == 3) {
				return;
			}
			// Empties the buffer so the game record does not repeat the ranking bytes; out keeps
			// writing into the same buffer.
			bytes.reset();
			out.writeInt(MainCanvas.currentLevel);
			out.writeInt(Player.score);
			for (int i = 0; i < Player.ammo.length; i++) {
				out.writeInt(Player.ammo[i]);
			}
			short[] stats = MainCanvas.player.attributes;
			out.writeShort(stats.length);
			for (int i = 0; i < stats.length; i++) {
				out.writeShort(stats[i]);
			}
			out.writeInt(GameData.flags);
			out.writeShort(GameData.choiceResults.length);
			for (int i = 0; i < GameData.choiceResults.length; i++) {
				out.writeInt(GameData.choiceResults[i]);
			}
			// Item counts carry no length, so load assumes Scene.itemCounts has the same length as
			// when the game was saved.
			for (int i = 0; i < Scene.itemCounts.length; i++) {
				out.writeShort(Scene.itemCounts[i]);
				out.writeByte(Scene.itemFlags[i]);
			}
			write(name, id + 1, bytes.toByteArray());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** Reads the ranking, and the game when one is saved; true when a game was read. */
	public static boolean load(String name, int id) {
		try {
			DataInputStream in = read(name, id);
			// Without a ranking record, the names and scores keep their current values.
			if (in != null) {
				for (int i = 0; i < MainCanvas.rankNames.length; i++) {
					MainCanvas.rankNames[i] = in.readUTF();
					MainCanvas.rankScores[i] = in.readInt();
				}
			}
			in = read(name, id + 1);
			if (in == null) {
				return false;
			}
			MainCanvas.currentLevel = in.readInt();
			Player.score = in.readInt();
			for (int i = 0; i < Player.ammo.length; i++) {
				Player.ammo[i] = in.readInt();
			}
			Player.savedStats = new short[in.readShort()];
			for (int i = 0; i < Player.savedStats.length; i++) {
				Player.savedStats[i] = in.readShort();
			}
			GameData.flags = in.readInt();
			GameData.choiceResults = new int[in.readShort()];
			for (int i = 0; i < GameData.choiceResults.length; i++) {
				GameData.choiceResults[i] = in.readInt();
			}
			for (int i = 0; i < Scene.itemCounts.length; i++) {
				Scene.itemCounts[i] = in.readShort();
				Scene.itemFlags[i] = in.readByte();
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	public static boolean hasSave() {
		// Record 2 is the game record when the ranking sits at id 1, as Player.restoreStats loads
		// it.
		return read("CS_GAME", 2) != null;
	}

	private static DataInputStream read(String name, int id) {
		try {
			RecordStore rs = RecordStore.openRecordStore(name, true);
			try {
				// An id not yet allocated, or an empty padding record left by write, counts as no
				// data instead of an error.
				if (id >= rs.getNextRecordID() || rs.getRecordSize(id) == 0) {
					return null;
				}
				return new DataInputStream(new ByteArrayInputStream(rs.getRecord(id)));
			} finally {
				rs.closeRecordStore();
			}
		} catch (Exception e) {
			return null;
		}
	}

	private static void write(String name, int id, byte[] data) throws Exception {
		RecordStore rs = RecordStore.openRecordStore(name, true);
		try {
			// setRecord needs an existing id, so empty records are added until it exists: next id
			// 1 and id 2 add records 1 and 2.
			while (rs.getNextRecordID() <= id) {
				rs.addRecord(null, 0, 0);
			}
			rs.setRecord(id, data, 0, data.length);
		} finally {
			rs.closeRecordStore();
		}
	}
}
