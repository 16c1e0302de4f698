package app.game;

import app.util.ByteArrays;

/**
 * One player's hand: the concealed tiles (kept sorted, without the drawn tile), the drawn tile,
 * the declared melds, the discard pile, the ready declaration and the player's money.
 * Tiles are suit * 10 + rank (1-9, 11-19, 21-29), winds 31-34 and dragons 41-43; 0 is no tile.
 * Meld types: 10, 11 and 12 are runs in which the claimed tile (the stored one) is the lowest,
 * middle or highest; 13 three alike; 14 an open kong (claimed or a promoted pong); 15 a concealed
 * kong. Between turns the concealed tiles number 13 - 3 x melds.
 */
public class Hand {
	private boolean human = false;
	private int score = 0;

	// Replaced, not resized, whenever the count changes, so getTiles() is always exact.
	private byte[] tiles = null;
	private byte drawnTile = 0;
	// 0..tile count; the tile count itself is the drawn slot.
	private byte cursor = 0;

	private byte[] meldTypes = null;
	private byte[] meldTiles = null;

	private byte[] discards = null;
	// Index of the discard marked as claimable, -1 when none.
	private int discardMark = -1;
	// The tile setDiscarding(true) took out, waiting for the discard call.
	private byte discarding = 0;

	private boolean readyPending = false;
	private boolean ready = false;
	private boolean readyOnFirstDiscard = false;
	private int drawCount = 0;

	public Hand(boolean human, int money) {
		this.human = human;
		score = money;
		reset();
	}

	public boolean isHuman() {
		return human;
	}

	public int getScore() {
		return score;
	}

	public void setScore(int score) {
		this.score = score;
	}

	/**
	 * Empties the hand for a new deal; the human flag and the money stay.
	 */
	public void reset() {
		tiles = new byte[0];
		drawnTile = 0;
		cursor = 0;
		meldTypes = new byte[0];
		meldTiles = new byte[0];
		discards = new byte[0];
		discardMark = -1;
		discarding = 0;
		readyPending = false;
		ready = false;
		readyOnFirstDiscard = false;
		drawCount = 0;
	}

	public void addTile(byte tile) {
		tiles = ByteArrays.appendByte(tiles, tile);
	}

	public void sortTiles() {
		ByteArrays.sortBytes(tiles);
	}

	/**
	 * The live array of concealed tiles, not a copy.
	 */
	public byte[] getTiles() {
		return tiles;
	}

	public byte getTile(byte index) {
		return tiles[index];
	}

	public byte getTileCount() {
		return (byte) tiles.length;
	}

	public byte indexOfTile(byte tile) {
		for (byte i = 0; i < tiles.length; i++) {
			if (tiles[i] == tile) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Takes a drawn tile, replacing one still held, and puts the cursor on it. The concealed tiles
	 * are sorted again, since the tile swap may have written into them.
	 */
	public void addDrawnTile(byte tile) {
		drawnTile = tile;
		drawCount++;
		sortTiles();
		cursor = (byte) tiles.length;
	}

	public byte getDrawnTile() {
		return drawnTile;
	}

	public boolean hasDrawnTile() {
		return drawnTile != 0;
	}

	public byte getCursor() {
		return cursor;
	}

	public void setCursor(byte cursor) {
		this.cursor = cursor;
	}

	public void moveCursorLeft() {
		cursor = (byte) (cursor > 0 ? cursor - 1 : cursorSlots() - 1);
	}

	public void moveCursorRight() {
		cursor = (byte) (cursor < cursorSlots() - 1 ? cursor + 1 : 0);
	}

	private int cursorSlots() {
		return tiles.length + (hasDrawnTile() ? 1 : 0);
	}

	/**
	 * true takes the tile under the cursor out of the hand (the drawn tile joins the concealed
	 * ones), so the hand can be judged as it stands after the discard. false discards nothing.
	 */
	public void setDiscarding(boolean discard) {
		if (!discard) {
			return;
		}
		if (cursor >= tiles.length) {
			discarding = drawnTile;
		} else {
			discarding = tiles[cursor];
			tiles = removeTiles(tiles, discarding, 1);
			if (hasDrawnTile()) {
				tiles = ByteArrays.appendByte(tiles, drawnTile);
			}
			sortTiles();
		}
		drawnTile = 0;
	}

	/**
	 * A plain discard; a pending ready declaration that did not come true lapses.
	 */
	public void discardSelected() {
		readyPending = false;
		discard();
	}

	/**
	 * The discard that completes a ready declaration.
	 */
	public void discardDeclaringReady() {
		readyOnFirstDiscard = discards.length == 0;
		readyPending = false;
		ready = true;
		discard();
	}

	private void discard() {
		discards = ByteArrays.appendByte(discards, discarding);
		discarding = 0;
		cursor = (byte) tiles.length;
	}

	public byte getDiscardCount() {
		return (byte) discards.length;
	}

	public byte getDiscard(byte index) {
		return discards[index];
	}

	public byte getLastDiscard() {
		return discards.length == 0 ? 0 : discards[discards.length - 1];
	}

	/**
	 * The last discard was claimed by the other player.
	 */
	public void removeLastDiscard() {
		discards = ByteArrays.dropLast(discards);
		discardMark = -1;
	}

	public void markDiscardClaimed() {
		discardMark = discards.length - 1;
	}

	public void resetDiscardedFlag() {
		discardMark = -1;
	}

	public byte getDiscardMark(byte index) {
		return (byte) (index == discardMark ? 1 : 0);
	}

	public byte getMeldCount() {
		return (byte) meldTypes.length;
	}

	public byte getMeldType(byte index) {
		return meldTypes[index];
	}

	public byte getMeldTile(byte index) {
		return meldTiles[index];
	}

	/**
	 * Claims a discarded tile into a meld of the given type (10-14); the meld's other tiles leave
	 * the hand.
	 */
	public void claimMeld(byte type, byte tile) {
		switch (type) {
			case 10:
				tiles = removeTiles(removeTiles(tiles, (byte) (tile + 1), 1), (byte) (tile + 2), 1);
				break;
			case 11:
				tiles = removeTiles(removeTiles(tiles, (byte) (tile - 1), 1), (byte) (tile + 1), 1);
				break;
			case 12:
				tiles = removeTiles(removeTiles(tiles, (byte) (tile - 1), 1), (byte) (tile - 2), 1);
				break;
			default:
				tiles = removeTiles(tiles, tile, type == 13 ? 2 : 3);
				break;
		}
		addMeld(type, tile);
		cursor = 0;
	}

	/**
	 * Declares one of the kongs ActionEncoder.encode reports: kind 0 three in hand and the drawn
	 * tile (value: the tile), 1 a pong and the drawn tile (value: meld index), 2 four in hand
	 * (value: the tile), 3 a pong and a tile in hand (value: meld index). Ends without a drawn
	 * tile; a drawn tile the kong does not use joins the concealed tiles.
	 */
	public void declareKong(byte kind, byte value) {
		if (kind == 0 || kind == 2) {
			tiles = removeTiles(tiles, value, kind == 0 ? 3 : 4);
			addMeld((byte) 15, value);
		} else {
			if (kind == 3) {
				tiles = removeTiles(tiles, meldTiles[value], 1);
			}
			meldTypes[value] = 14;
		}
		if (kind >= 2 && hasDrawnTile()) {
			tiles = ByteArrays.appendByte(tiles, drawnTile);
		}
		drawnTile = 0;
		sortTiles();
		cursor = 0;
	}

	private void addMeld(byte type, byte tile) {
		meldTypes = ByteArrays.appendByte(meldTypes, type);
		meldTiles = ByteArrays.appendByte(meldTiles, tile);
	}

	public boolean isConcealed() {
		for (int i = 0; i < meldTypes.length; i++) {
			if (meldTypes[i] != 15) {
				return false;
			}
		}
		return true;
	}

	public void declareReady() {
		readyPending = true;
	}

	public boolean isReadyPending() {
		return readyPending;
	}

	public boolean isReady() {
		return ready;
	}

	/**
	 * On the player's own turn, with a drawn tile, a concealed hand and no declaration yet.
	 */
	public boolean canDeclareReady() {
		return hasDrawnTile() && isConcealed() && !ready && !readyPending;
	}

	/**
	 * The ready declaration came with this hand's first discard.
	 */
	public boolean hasBonusTiles() {
		return readyOnFirstDiscard;
	}

	/**
	 * Tiles drawn this deal, kong replacements included.
	 */
	public int getDrawCount() {
		return drawCount;
	}

	// A copy of src without count copies of tile.
	private static byte[] removeTiles(byte[] src, byte tile, int count) {
		byte[] ret = new byte[0];
		for (int i = 0; i < src.length; i++) {
			if (count > 0 && src[i] == tile) {
				count--;
			} else {
				ret = ByteArrays.appendByte(ret, src[i]);
			}
		}
		return ret;
	}
}
