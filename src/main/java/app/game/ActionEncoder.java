package app.game;

import app.util.ByteArrays;

public class ActionEncoder {
	public static final byte CONCEALED_WITH_DRAWN = 0;
	public static final byte PROMOTED_WITH_DRAWN = 1;
	public static final byte CONCEALED_IN_HAND = 2;
	public static final byte PROMOTED_FROM_HAND = 3;
	
	private Hand source = null;
	
	public ActionEncoder(Hand h) {
		source = h;
	}

	/**
	 * Returns parallel rows: ret[0] holds op codes, ret[1] each op's argument, a meld index or,
	 * for CONCEALED_WITH_DRAWN and CONCEALED_IN_HAND, a value. Ops come grouped in this call order.
	 */
	public byte[][] encode() {
		byte[][] ret = new byte[2][0];
		addConcealedWithDrawn(ret);
		addPromotedWithDrawn(ret);
		addConcealedInHand(ret);
		addPromotedFromHand(ret);
		return ret; 
	}
	
	private void addPromotedFromHand(byte[][] ret) {
		for (byte meld = 0; meld < source.getMeldCount(); meld++) {
			if (source.getMeldType(meld) != HandAnalyzer.MELD_PONG)
				continue;
			byte index = 0;
			// One PROMOTED_FROM_HAND per meld, however many tiles match.
			for (; index < source.getTileCount(); index++) {
				if (source.getTile(index) == source.getMeldTile(meld)) 
					break;
			}
			
			if (index < source.getTileCount()) {
				ret[0] = ByteArrays.appendByte(ret[0], PROMOTED_FROM_HAND);
				ret[1] = ByteArrays.appendByte(ret[1], meld);
			}
		}
	}
	
	// Each pass skips over the whole run of equal tiles just examined.
	private void addConcealedInHand(byte[][] ret) {
		byte[] tiles = source.getTiles();
		// The -3 bound keeps check inside the array. Only adjacent equal tiles count, four per
		// pass, so eight in a row yield two ops.
		for (byte start = 0; start < tiles.length-3; ) {
			byte check = (byte)(start + 1);
			while ((check < start + 4) && (tiles[start] == tiles[check])) {
				check++;
			}
			if (check - start == 4) {
				ret[0] = ByteArrays.appendByte(ret[0], CONCEALED_IN_HAND);
				ret[1] = ByteArrays.appendByte(ret[1], tiles[start]);
			}
			start = check;
		}
	}
	
	private void addPromotedWithDrawn(byte[][] ret) {
		for (byte meld = 0; meld < source.getMeldCount(); meld++) {
			// Such a meld can also yield PROMOTED_FROM_HAND, since that pass checks the same kind.
			if (source.getMeldType(meld) == HandAnalyzer.MELD_PONG && source.getMeldTile(meld) == source.getDrawnTile()) {
				ret[0] = ByteArrays.appendByte(ret[0], PROMOTED_WITH_DRAWN);
				ret[1] = ByteArrays.appendByte(ret[1], meld);
			}
		}
	}
	
	private void addConcealedWithDrawn(byte[][] ret) {
		byte[] tiles = source.getTiles();
		byte copies = 0;
		for (byte index = 0; index < tiles.length; index++) {
			if (tiles[index] == source.getDrawnTile()) {
				copies++;
			}
		}
		// Exactly three; four copies add nothing.
		if (copies == 3) {
			ret[0] = ByteArrays.appendByte(ret[0], CONCEALED_WITH_DRAWN);
			ret[1] = ByteArrays.appendByte(ret[1], source.getDrawnTile());
		}
	}
}
