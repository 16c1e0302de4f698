import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

public final class GameCanvas2 {
	public static int level = 0;
	public static int bestRank = 0;
	public static int caseValue = 0;
	public static int newScore = 0;
	public static int[] scoreCounts = null;

	public static boolean paused = false;
	public static boolean restarted = false;
	public static boolean dirty = false;
	// Draw the text body this frame; MessageView clears it after each paint.
	public static boolean visible = false;
	// Menu screen 1..15 (1 = main menu), the one before it, and the list cursor.
	public static int currentScreen = 0;
	public static int previousScreen = 0;
	public static int cursor = 0;
	// One saved cursor per menu screen; MahjongMenu's constructor allocates it.
	public static int[] stateValues = null;

	private static RecordStore store = null;
	private static ByteArrayOutputStream buffer = null;
	private static DataOutputStream outputStream = null;
	private static DataInputStream inputStream = null;

	// Row 0 holds the keys, row 1 the stored values.
	private static byte[][] settingsTable = {
			{11, 10, 9, 12, 8, 16},
			{0, 0, 0, 0, 0, 0}
	};

	private static byte[][] tryTable = {
			{9, 10, 11, 12, 15, 16},
			{0, 0, 0, 0, 0, 0}
	};

	private static byte[][] statsTable = {
			{
					0, 1, 2, 3, 4, 5, 6, 7, 8, 9,
					10, 11, 12, 13, 14, 15, 16, 17, 18, 19,
					20, 21, 22, 23, 24, 25, 26, 27, 28, 29,
					30, 31, 32, 33, 34, 35, 36, 37, 38, 39,
					40
			},
			{
					0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
					0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
					0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
					0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
					0
			}
	};

	private static int[][] scoreIds = {
			{0, 1, 2, 3, 4},
			{0, 0, 0, 0, 0}
	};

	private static short[][] scoreShorts = {
			new short[0], new short[0], new short[0], new short[0], new short[0]
	};

	private static byte[][] scoreNames = {
			new byte[0], new byte[0], new byte[0], new byte[0], new byte[0]
	};

	private static byte[][] scoreBytes = {
			new byte[0], new byte[0], new byte[0], new byte[0], new byte[0]
	};

	private static byte[] scoreFlags = {0, 0, 0, 0, 0};

	private static byte[][] scoreExtra = {
			new byte[0], new byte[0], new byte[0], new byte[0], new byte[0]
	};

	private static byte[] scoreLongs = {0, 0, 0, 0, 0};

	public static void loadData() {
		// Any failure, such as a record shorter than the layout expects, is swallowed. Whatever
		// was read before it stays, and the rest keeps its defaults.
		try {
			int index;
			// Only settings columns 1 to 3 (keys 10, 9, 12) are persisted, each as a 4-byte int,
			// so the record is 12 bytes. Keys 11, 8 and 16 start from their table defaults.
			store = RecordStore.openRecordStore("settings", true);
			if (store.getNumRecords() == 0) {
				// Closed first: openOutputStream opens the store again, and commitRecord can
				// only delete it once every opening is closed.
				store.closeRecordStore();
				DataOutputStream out = openOutputStream("settings", 1);
				for (index = 1; index < 4; index++) {
					out.writeInt((settingsTable[1])[index]);
				}
				closeStores();
			} else {
				DataInputStream in = openInputStream("settings", 1);
				for (index = 1; index < 4; index++) {
					(settingsTable[1])[index] = (byte) in.readInt();
				}
				closeStores();
			}

			// One int per stat column: 41 ints, 164 bytes.
			store = RecordStore.openRecordStore("paiXingTongJi", true);
			if (store.getNumRecords() == 0) {
				store.closeRecordStore();
				DataOutputStream out = openOutputStream("paiXingTongJi", 1);
				for (index = 0; index < (statsTable[1]).length; index++) {
					out.writeInt((statsTable[1])[index]);
				}
				closeStores();
			} else {
				DataInputStream in = openInputStream("paiXingTongJi", 1);
				for (index = 0; index < (statsTable[1]).length; index++) {
					(statsTable[1])[index] = (byte) in.readInt();
				}
				closeStores();
			}

			// A fresh record is 35 ints (140 bytes): five ids, five zero lengths for each of the
			// four array fields, five flags and five longs. A zero length means no elements
			// follow, which the reader below relies on.
			store = RecordStore.openRecordStore("hiscores", true);
			if (store.getNumRecords() == 0) {
				store.closeRecordStore();
				DataOutputStream out = openOutputStream("hiscores", 1);

				for (index = 0; index < (scoreIds[1]).length; index++) {
					out.writeInt((scoreIds[1])[index]);
				}

				for (index = 0; index < scoreShorts.length; index++) {
					out.writeInt(0);
				}

				for (index = 0; index < scoreNames.length; index++) {
					out.writeInt(0);
				}

				for (index = 0; index < scoreBytes.length; index++) {
					out.writeInt(0);
				}

				for (index = 0; index < scoreFlags.length; index++) {
					out.writeInt(scoreFlags[index]);
				}

				for (index = 0; index < scoreExtra.length; index++) {
					out.writeInt(0);
				}

				for (index = 0; index < scoreLongs.length; index++) {
					out.writeInt(scoreLongs[index]);
				}

				closeStores();
				return;
			}

			// The read order must match the write order in insertScore. For each array field, all
			// five lengths come first, then all elements.
			DataInputStream in = openInputStream("hiscores", 1);

			for (index = 0; index < (scoreIds[1]).length; index++) {
				(scoreIds[1])[index] = in.readInt();
			}

			int[] shortCounts = new int[scoreShorts.length];
			for (index = 0; index < shortCounts.length; index++) {
				shortCounts[index] = in.readInt();
				// A length of 0 leaves the slot's current array in place.
				if (shortCounts[index] > 0) {
					scoreShorts[index] = null;
					scoreShorts[index] = new short[shortCounts[index]];
				}
			}

			for (index = 0; index < scoreShorts.length; index++) {
				for (int inner = 0; inner < shortCounts[index]; inner++) {
					(scoreShorts[index])[inner] = (short) in.readInt();
				}
			}

			int[] nameCounts = new int[scoreNames.length];
			for (index = 0; index < nameCounts.length; index++) {
				nameCounts[index] = in.readInt();
				if (nameCounts[index] > 0) {
					scoreNames[index] = null;
					scoreNames[index] = new byte[nameCounts[index]];
				}
			}

			for (index = 0; index < scoreNames.length; index++) {
				for (int inner = 0; inner < nameCounts[index]; inner++) {
					(scoreNames[index])[inner] = (byte) in.readInt();
				}
			}

			int[] byteCounts = new int[scoreBytes.length];
			for (index = 0; index < byteCounts.length; index++) {
				byteCounts[index] = in.readInt();
				if (byteCounts[index] > 0) {
					scoreBytes[index] = null;
					scoreBytes[index] = new byte[byteCounts[index]];
				}
			}

			for (index = 0; index < scoreBytes.length; index++) {
				for (int inner = 0; inner < byteCounts[index]; inner++) {
					(scoreBytes[index])[inner] = (byte) in.readInt();
				}
			}

			for (index = 0; index < scoreFlags.length; index++) {
				scoreFlags[index] = (byte) in.readInt();
			}

			int[] extraCounts = new int[scoreExtra.length];
			for (index = 0; index < extraCounts.length; index++) {
				extraCounts[index] = in.readInt();
				if (extraCounts[index] > 0) {
					scoreExtra[index] = null;
					scoreExtra[index] = new byte[extraCounts[index]];
				}
			}

			for (index = 0; index < scoreExtra.length; index++) {
				for (int inner = 0; inner < extraCounts[index]; inner++) {
					(scoreExtra[index])[inner] = (byte) in.readInt();
				}
			}

			for (index = 0; index < scoreLongs.length; index++) {
				scoreLongs[index] = (byte) in.readInt();
			}

			closeStores();
		} catch (Exception e) {
		}
	}

	// Returns the column of the last matching key in row 0, or -1 if none matches.
	private static int findIndex(int key, byte[][] table) {
		int index = -1;
		for (int i = 0; i < (table[0]).length; i++) {
			if ((table[0])[i] == key) {
				index = i;
			}
		}
		return index;
	}

	public static void setSetting(int key, int value) {
		// An unknown key gives -1, and the next line throws ArrayIndexOutOfBoundsException outside
		// the try, so callers must pass one of the six keys.
		int index = findIndex(key, settingsTable);
		(settingsTable[1])[index] = (byte) value;
		// Columns 4 and 5 (keys 8 and 16) live only in memory. Column 0 (key 11) still rewrites
		// the record, but its value is not part of it.
		if (index >= 4) {
			return;
		}
		try {
			DataOutputStream out = openOutputStream("settings", 1);
			for (int i = 1; i < 4; i++) {
				out.writeInt((settingsTable[1])[i]);
			}
			closeStores();
		} catch (Exception e) {
		}
	}

	public static int getSetting(int key) {
		int index = findIndex(key, settingsTable);
		return (settingsTable[1])[index];
	}

	public static void addStat(int key, int delta) {
		// Stats are bytes, so the sum wraps: a count of 127 plus 1 becomes -128. Keys 0 to 40
		// equal their columns, and any other key throws here.
		int index = findIndex(key, statsTable);
		(statsTable[1])[index] = (byte) ((byte) (statsTable[1])[index] + delta);
		try {
			DataOutputStream out = openOutputStream("paiXingTongJi", 1);
			for (int i = 0; i < (statsTable[1]).length; i++) {
				out.writeInt((statsTable[1])[i]);
			}
			closeStores();
		} catch (Exception e) {
		}
	}

	public static int getStat(int key) {
		int index = findIndex(key, statsTable);
		return (statsTable[1])[index];
	}

	/**
	 * Keeps five entries ordered by score, highest first. A score must be strictly greater than an
	 * entry to take its place. Ties therefore go below, and a score of 0 or less never enters a
	 * table of zeros. The entry in the last slot drops out.
	 */
	public static void insertScore(int score, short[] shorts, byte[] names, byte[] bytes, byte flags, byte[] extra, byte longValue) {
		int slot = -1;
		for (int i = 0; i < (scoreIds[1]).length; i++) {
			if (score > (scoreIds[1])[i]) {
				slot = i;
				// Shift lower entries down one place to make room.
				for (int j = (scoreIds[1]).length - 1; j > i; j--) {
					(scoreIds[1])[j] = (scoreIds[1])[j - 1];
					scoreShorts[j] = scoreShorts[j - 1];
					scoreNames[j] = scoreNames[j - 1];
					scoreBytes[j] = scoreBytes[j - 1];
					scoreFlags[j] = scoreFlags[j - 1];
					scoreExtra[j] = scoreExtra[j - 1];
					scoreLongs[j] = scoreLongs[j - 1];
				}
				break;
			}
		}
		if (slot < 0) {
			return;
		}
		(scoreIds[1])[slot] = score;
		// The passed arrays are stored by reference. None may be null, since saving and later
		// shifts read their length.
		scoreShorts[slot] = shorts;
		scoreNames[slot] = names;
		scoreBytes[slot] = bytes;
		scoreFlags[slot] = flags;
		scoreExtra[slot] = extra;
		scoreLongs[slot] = longValue;
		try {
			DataOutputStream out = openOutputStream("hiscores", 1);
			for (int i = 0; i < (scoreIds[1]).length; i++) {
				out.writeInt((scoreIds[1])[i]);
			}
			for (int i = 0; i < scoreShorts.length; i++) {
				out.writeInt((scoreShorts[i]).length);
			}
			for (int i = 0; i < scoreShorts.length; i++) {
				for (int j = 0; j < (scoreShorts[i]).length; j++) {
					// Each short or byte element is widened to a 4-byte int.
					out.writeInt((scoreShorts[i])[j]);
				}
			}
			for (int i = 0; i < scoreNames.length; i++) {
				out.writeInt((scoreNames[i]).length);
			}
			for (int i = 0; i < scoreNames.length; i++) {
				for (int j = 0; j < (scoreNames[i]).length; j++) {
					out.writeInt((scoreNames[i])[j]);
				}
			}
			for (int i = 0; i < scoreBytes.length; i++) {
				out.writeInt((scoreBytes[i]).length);
			}
			for (int i = 0; i < scoreBytes.length; i++) {
				for (int j = 0; j < (scoreBytes[i]).length; j++) {
					out.writeInt((scoreBytes[i])[j]);
				}
			}
			for (int i = 0; i < scoreFlags.length; i++) {
				out.writeInt(scoreFlags[i]);
			}
			for (int i = 0; i < scoreExtra.length; i++) {
				out.writeInt((scoreExtra[i]).length);
			}
			for (int i = 0; i < scoreExtra.length; i++) {
				for (int j = 0; j < (scoreExtra[i]).length; j++) {
					out.writeInt((scoreExtra[i])[j]);
				}
			}
			for (int i = 0; i < scoreLongs.length; i++) {
				out.writeInt(scoreLongs[i]);
			}
			closeStores();
		} catch (Exception e) {
		}
	}

	public static int getScoreId(int index) {
		return (scoreIds[1])[index];
	}

	public static short[] getScoreShorts(int index) {
		return scoreShorts[index];
	}

	public static byte[] getScoreNames(int index) {
		return scoreNames[index];
	}

	public static byte[] getScoreBytes(int index) {
		return scoreBytes[index];
	}

	public static byte getScoreFlags(int index) {
		return scoreFlags[index];
	}

	public static byte[] getScoreExtra(int index) {
		return scoreExtra[index];
	}

	public static byte getScoreLongs(int index) {
		return scoreLongs[index];
	}

	/**
	 * Unlike the other setters, an unknown key is ignored here. tryTable is never written to a
	 * store.
	 */
	public static void setTryValue(int key, int value) throws Exception {
		int index = findIndex(key, tryTable);
		if (index < 0) {
			return;
		}
		(tryTable[1])[index] = (byte) value;
	}

	/**
	 * An unknown key throws, as in getSetting.
	 */
	public static int getTryValue(int key) {
		int index = findIndex(key, tryTable);
		return (tryTable[1])[index];
	}

	public static void setCaseValue(int value) {
		caseValue = value;
	}

	public static int getCaseValue() {
		return caseValue;
	}

	/**
	 * Copies the record into memory so the store can be closed at once. Returns the static
	 * inputStream field, which is null if the store or record can't be read. closeStores releases
	 * it.
	 */
	public static DataInputStream openInputStream(String name, int id) {
		try {
			RecordStore recordStore = RecordStore.openRecordStore(name, false);
			ByteArrayInputStream inputStream =
					new ByteArrayInputStream(recordStore.getRecord(id));
			GameCanvas2.inputStream = new DataInputStream(inputStream);
			recordStore.closeRecordStore();
			recordStore = null;
		} catch (Exception e) {
			inputStream = null;
		}
		return inputStream;
	}

	/**
	 * Leaves the store open in the static field and the bytes in buffer. Nothing reaches the store
	 * until closeStores commits them.
	 */
	public static DataOutputStream openOutputStream(String name, int id) {
		try {
			store = RecordStore.openRecordStore(name, true);
			buffer = new ByteArrayOutputStream();
			outputStream = new DataOutputStream(buffer);
		} catch (Exception e) {
		}
		return outputStream;
	}

	/**
	 * Ends a read or write cycle. A write is committed only when openOutputStream left a buffer.
	 * commitRecord must run before store is closed, because it takes the name from store.
	 */
	public static void closeStores() {
		try {
			if (buffer != null) {
				commitRecord();
			}
			if (outputStream != null) {
				outputStream.close();
				outputStream = null;
			}
			if (inputStream != null) {
				inputStream.close();
				inputStream = null;
			}
			if (store != null) {
				store.closeRecordStore();
				store = null;
			}
		} catch (Exception e) {
		}
	}

	// Replaces the whole record store with the buffered bytes as its only record.
	private static void commitRecord() {
		try {
			byte[] data = buffer.toByteArray();
			buffer.close();
			buffer = null;
			String name = store.getName();
			store.closeRecordStore();
			// Deleting and recreating the store restarts record ids, so the single record added
			// below always gets id 1, the id every reader passes to openInputStream.
			RecordStore.deleteRecordStore(name);
			store = RecordStore.openRecordStore(name, true);
			store.addRecord(data, 0, data.length);
		} catch (Exception e) {
		}
	}
}
