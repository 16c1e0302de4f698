/*
 * Keeps game settings, 41 per-key statistics and a five-entry high score table in static arrays,
 * and mirrors them into three MIDP record stores: "settings", "paiXingTongJi" and "hiscores".
 * loadData runs once per store: if the store has no records it writes the current defaults,
 * otherwise it reads the saved values back. Every save calls openOutputStream, which opens the
 * shared store and an in-memory buffer, then closeStores, which replaces the store with the
 * buffered bytes as its single record; that is why reads always ask for record id 1. Each byte or
 * short is written as a four-byte int and cast back when read. Any I/O exception is swallowed.
 */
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

	/**
	 * Shared by openOutputStream, openInputStream, closeStores and commitRecord. Only one save can
	 * be in progress at a time, because a second openOutputStream call replaces these fields
	 * before the first is committed.
	 */
	private static RecordStore store = null;
	private static ByteArrayOutputStream buffer = null;
	private static DataOutputStream outputStream = null;
	private static DataInputStream inputStream = null;

	// Row 0 holds the keys, row 1 the stored values.
	private static byte[][] settingsTable = {
			{11, 10, 9, 12, 8, 16},
			{0, 0, 0, 0, 0, 0}
	};

	/**
	 * Same key/value layout as settingsTable, but it is never written to a record store, so its
	 * values are back to 0 on every start.
	 */
	private static byte[][] tryTable = {
			{9, 10, 11, 12, 15, 16},
			{0, 0, 0, 0, 0, 0}
	};

	/**
	 * Keys 0..40 equal their column, so findIndex(key) returns the key itself and each key owns
	 * one slot.
	 */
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

	/**
	 * Row 1 holds the five high scores, highest first once insertScore has run; row 0 is never
	 * read. Column i here and index i in each array below describe the same entry.
	 */
	private static int[][] scoreIds = {
			{0, 1, 2, 3, 4},
			{0, 0, 0, 0, 0}
	};

	private static short[][] scoreFans = {
			new short[0], new short[0], new short[0], new short[0], new short[0]
	};

	private static byte[][] scoreTiles = {
			new byte[0], new byte[0], new byte[0], new byte[0], new byte[0]
	};

	private static byte[][] scoreMelds = {
			new byte[0], new byte[0], new byte[0], new byte[0], new byte[0]
	};

	private static byte[] scoreWinTiles = {0, 0, 0, 0, 0};

	private static byte[][] scoreBonusTiles = {
			new byte[0], new byte[0], new byte[0], new byte[0], new byte[0]
	};

	private static byte[] scoreBonusCounts = {0, 0, 0, 0, 0};

	public static void loadData() {
		try {
			int index;
			// Opening with create set to true makes a first run see an empty store instead of an
			// exception; the record count then picks writing over reading.
			store = RecordStore.openRecordStore("settings", true);
			if (store.getNumRecords() == 0) {
				// Closed first: openOutputStream opens the store again, and commitRecord can
				// only delete it once every opening is closed.
				store.closeRecordStore();
				DataOutputStream out = openOutputStream("settings", 1);
				// Only columns 1 to 3 (keys 10, 9 and 12) are saved. Columns 0, 4 and 5 live only
				// in memory.
				for (index = 1; index < 4; index++) {
					out.writeInt((settingsTable[1])[index]);
				}
				closeStores();
			} else {
				DataInputStream in = openInputStream("settings", 1);
				// Each saved int is cast back to byte, so only values from -128 to 127 survive a
				// restart.
				for (index = 1; index < 4; index++) {
					(settingsTable[1])[index] = (byte) in.readInt();
				}
				closeStores();
			}

			store = RecordStore.openRecordStore("paiXingTongJi", true);
			if (store.getNumRecords() == 0) {
				store.closeRecordStore();
				DataOutputStream out = openOutputStream("paiXingTongJi", 1);
				// Writes all 41 slots as ints, so the record holds 164 bytes.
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

			store = RecordStore.openRecordStore("hiscores", true);
			if (store.getNumRecords() == 0) {
				store.closeRecordStore();
				DataOutputStream out = openOutputStream("hiscores", 1);

				// Empty-table layout: 5 scores, then 5 zero lengths each for fans, tiles and
				// melds, 5 win tiles, 5 zero lengths for bonus tiles, and 5 bonus counts. This is
				// the same layout insertScore writes when every array is empty.
				for (index = 0; index < (scoreIds[1]).length; index++) {
					out.writeInt((scoreIds[1])[index]);
				}

				for (index = 0; index < scoreFans.length; index++) {
					out.writeInt(0);
				}

				for (index = 0; index < scoreTiles.length; index++) {
					out.writeInt(0);
				}

				for (index = 0; index < scoreMelds.length; index++) {
					out.writeInt(0);
				}

				for (index = 0; index < scoreWinTiles.length; index++) {
					out.writeInt(scoreWinTiles[index]);
				}

				for (index = 0; index < scoreBonusTiles.length; index++) {
					out.writeInt(0);
				}

				for (index = 0; index < scoreBonusCounts.length; index++) {
					out.writeInt(scoreBonusCounts[index]);
				}

				closeStores();
				// Returning here skips the read below; this is correct only because hiscores is
				// the last store loaded.
				return;
			}

			// The read order mirrors insertScore: each variable-length group gives five lengths
			// first, then all elements of entry 0, then entry 1, and so on.
			DataInputStream in = openInputStream("hiscores", 1);

			for (index = 0; index < (scoreIds[1]).length; index++) {
				(scoreIds[1])[index] = in.readInt();
			}

			int[] shortCounts = new int[scoreFans.length];
			for (index = 0; index < shortCounts.length; index++) {
				shortCounts[index] = in.readInt();
				// A zero length keeps the current array, which starts empty. For example, lengths
				// {3,0,0,0,0} make scoreFans[0] a short[3], filled by the next three ints.
				if (shortCounts[index] > 0) {
					scoreFans[index] = null;
					scoreFans[index] = new short[shortCounts[index]];
				}
			}

			for (index = 0; index < scoreFans.length; index++) {
				for (int inner = 0; inner < shortCounts[index]; inner++) {
					(scoreFans[index])[inner] = (short) in.readInt();
				}
			}

			int[] nameCounts = new int[scoreTiles.length];
			for (index = 0; index < nameCounts.length; index++) {
				nameCounts[index] = in.readInt();
				if (nameCounts[index] > 0) {
					scoreTiles[index] = null;
					scoreTiles[index] = new byte[nameCounts[index]];
				}
			}

			for (index = 0; index < scoreTiles.length; index++) {
				for (int inner = 0; inner < nameCounts[index]; inner++) {
					(scoreTiles[index])[inner] = (byte) in.readInt();
				}
			}

			int[] byteCounts = new int[scoreMelds.length];
			for (index = 0; index < byteCounts.length; index++) {
				byteCounts[index] = in.readInt();
				if (byteCounts[index] > 0) {
					scoreMelds[index] = null;
					scoreMelds[index] = new byte[byteCounts[index]];
				}
			}

			for (index = 0; index < scoreMelds.length; index++) {
				for (int inner = 0; inner < byteCounts[index]; inner++) {
					(scoreMelds[index])[inner] = (byte) in.readInt();
				}
			}

			// Win tiles and bonus counts are fixed at one value per entry, so no length comes
			// before them.
			for (index = 0; index < scoreWinTiles.length; index++) {
				scoreWinTiles[index] = (byte) in.readInt();
			}

			int[] extraCounts = new int[scoreBonusTiles.length];
			for (index = 0; index < extraCounts.length; index++) {
				extraCounts[index] = in.readInt();
				if (extraCounts[index] > 0) {
					scoreBonusTiles[index] = null;
					scoreBonusTiles[index] = new byte[extraCounts[index]];
				}
			}

			for (index = 0; index < scoreBonusTiles.length; index++) {
				for (int inner = 0; inner < extraCounts[index]; inner++) {
					(scoreBonusTiles[index])[inner] = (byte) in.readInt();
				}
			}

			for (index = 0; index < scoreBonusCounts.length; index++) {
				scoreBonusCounts[index] = (byte) in.readInt();
			}

			closeStores();
		} catch (Exception e) {
		}
	}

	// Returns the column of the last matching key in row 0, or -1 if none matches.
	private static int findIndex(int key, byte[][] table) {
		int index = -1;
		// There is no early exit, so the whole row is scanned each time. With settingsTable, key
		// 12 gives column 3 and key 7 gives -1.
		for (int i = 0; i < (table[0]).length; i++) {
			if ((table[0])[i] == key) {
				index = i;
			}
		}
		return index;
	}

	public static void setSetting(int key, int value) {
		// An unknown key gives -1, and the next line throws ArrayIndexOutOfBoundsException outside
		// the try block, so the caller receives it.
		int index = findIndex(key, settingsTable);
		(settingsTable[1])[index] = (byte) value;
		// Keys 8 and 16 (columns 4 and 5) stop here and stay in memory only. Key 11 goes on to the
		// save, but its column is not in the written range.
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
		// The sum is stored as a byte and wraps: a count of 127 plus 1 becomes -128. An unknown
		// key throws before the try block.
		int index = findIndex(key, statsTable);
		(statsTable[1])[index] = (byte) ((byte) (statsTable[1])[index] + delta);
		try {
			// The whole table is rewritten on every call, not just the changed slot.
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

	public static void insertScore(int score, short[] fans, byte[] tiles, byte[] melds, byte winTile, byte[] bonusTiles, byte bonusCount) {
		int slot = -1;
		// The first slot whose score is lower than the new score wins. For example, with
		// {50,40,30,20,10}, a score of 35 takes slot 2 and the table becomes {50,40,35,30,20},
		// with 10 dropped.
		for (int i = 0; i < (scoreIds[1]).length; i++) {
			if (score > (scoreIds[1])[i]) {
				slot = i;
				// Shift lower entries down one place to make room.
				for (int j = (scoreIds[1]).length - 1; j > i; j--) {
					(scoreIds[1])[j] = (scoreIds[1])[j - 1];
					// Only array references move down one slot; the old slot-4 entry is lost.
					scoreFans[j] = scoreFans[j - 1];
					scoreTiles[j] = scoreTiles[j - 1];
					scoreMelds[j] = scoreMelds[j - 1];
					scoreWinTiles[j] = scoreWinTiles[j - 1];
					scoreBonusTiles[j] = scoreBonusTiles[j - 1];
					scoreBonusCounts[j] = scoreBonusCounts[j - 1];
				}
				break;
			}
		}
		// A score not above any saved score changes nothing and writes nothing. A score equal to
		// the lowest entry counts as not above it.
		if (slot < 0) {
			return;
		}
		(scoreIds[1])[slot] = score;
		// The caller's arrays are stored as they are, so later changes to them show up in the
		// table and in the next save.
		scoreFans[slot] = fans;
		scoreTiles[slot] = tiles;
		scoreMelds[slot] = melds;
		scoreWinTiles[slot] = winTile;
		scoreBonusTiles[slot] = bonusTiles;
		scoreBonusCounts[slot] = bonusCount;
		try {
			// Rewrites the full table in the layout loadData reads back.
			DataOutputStream out = openOutputStream("hiscores", 1);
			for (int i = 0; i < (scoreIds[1]).length; i++) {
				out.writeInt((scoreIds[1])[i]);
			}
			for (int i = 0; i < scoreFans.length; i++) {
				// A null array argument makes this line throw. The catch then ends the save, so
				// memory changes while the store keeps its old record.
				out.writeInt((scoreFans[i]).length);
			}
			for (int i = 0; i < scoreFans.length; i++) {
				for (int j = 0; j < (scoreFans[i]).length; j++) {
					out.writeInt((scoreFans[i])[j]);
				}
			}
			for (int i = 0; i < scoreTiles.length; i++) {
				out.writeInt((scoreTiles[i]).length);
			}
			for (int i = 0; i < scoreTiles.length; i++) {
				for (int j = 0; j < (scoreTiles[i]).length; j++) {
					out.writeInt((scoreTiles[i])[j]);
				}
			}
			for (int i = 0; i < scoreMelds.length; i++) {
				out.writeInt((scoreMelds[i]).length);
			}
			for (int i = 0; i < scoreMelds.length; i++) {
				for (int j = 0; j < (scoreMelds[i]).length; j++) {
					out.writeInt((scoreMelds[i])[j]);
				}
			}
			for (int i = 0; i < scoreWinTiles.length; i++) {
				out.writeInt(scoreWinTiles[i]);
			}
			for (int i = 0; i < scoreBonusTiles.length; i++) {
				out.writeInt((scoreBonusTiles[i]).length);
			}
			for (int i = 0; i < scoreBonusTiles.length; i++) {
				for (int j = 0; j < (scoreBonusTiles[i]).length; j++) {
					out.writeInt((scoreBonusTiles[i])[j]);
				}
			}
			for (int i = 0; i < scoreBonusCounts.length; i++) {
				out.writeInt(scoreBonusCounts[i]);
			}
			closeStores();
		} catch (Exception e) {
		}
	}

	public static int getScoreId(int index) {
		// Index 0 is the highest score; an index outside 0..4 throws.
		return (scoreIds[1])[index];
	}

	public static short[] getScoreFans(int index) {
		return scoreFans[index];
	}

	public static byte[] getScoreTiles(int index) {
		return scoreTiles[index];
	}

	public static byte[] getScoreMelds(int index) {
		return scoreMelds[index];
	}

	public static byte getScoreWinTile(int index) {
		return scoreWinTiles[index];
	}

	public static byte[] getScoreBonusTiles(int index) {
		return scoreBonusTiles[index];
	}

	public static byte getScoreBonusCount(int index) {
		return scoreBonusCounts[index];
	}

	public static void setTryValue(int key, int value) throws Exception {
		int index = findIndex(key, tryTable);
		// An unknown key is ignored here, while getTryValue throws for one.
		if (index < 0) {
			return;
		}
		(tryTable[1])[index] = (byte) value;
	}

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

	public static DataInputStream openInputStream(String name, int id) {
		try {
			// Create is false, so a missing store throws and the method returns null.
			RecordStore recordStore = RecordStore.openRecordStore(name, false);
			ByteArrayInputStream inputStream =
					new ByteArrayInputStream(recordStore.getRecord(id));
			// The try block declares a local named inputStream, so the shared field is reached by
			// its class-qualified name.
			GameCanvas2.inputStream = new DataInputStream(inputStream);
			// The store can close right away because the record's bytes are already held by the
			// byte stream.
			recordStore.closeRecordStore();
			recordStore = null;
		} catch (Exception e) {
			// The local ends with the try block, so this clears the shared field, which is then
			// returned as null.
			inputStream = null;
		}
		return inputStream;
	}

	public static DataOutputStream openOutputStream(String name, int id) {
		try {
			// The store stays open in the shared field until closeStores commits the buffer.
			store = RecordStore.openRecordStore(name, true);
			buffer = new ByteArrayOutputStream();
			outputStream = new DataOutputStream(buffer);
		} catch (Exception e) {
		}
		return outputStream;
	}

	public static void closeStores() {
		try {
			// The commit must come before the store is closed because commitRecord reads its name.
			// Afterwards store refers to the recreated store, which the close below then shuts.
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
			// If nothing was written, data is empty and the store ends up with one zero-length
			// record.
			byte[] data = buffer.toByteArray();
			buffer.close();
			buffer = null;
			String name = store.getName();
			store.closeRecordStore();
			// Deletion fails if any other opening of this store is still open; the exception is
			// swallowed and the old record remains.
			RecordStore.deleteRecordStore(name);
			store = RecordStore.openRecordStore(name, true);
			// This is the first record of a fresh store, so under MIDP it gets id 1, which is the
			// id every read asks for.
			store.addRecord(data, 0, data.length);
		} catch (Exception e) {
		}
	}
}
