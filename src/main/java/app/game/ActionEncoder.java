package app.game;

import app.util.ByteArrays;

public class ActionEncoder {
	public static final byte TRIPLE = 0;
	public static final byte MATCH = 1;
	public static final byte REPEAT_FOUR = 2;
	public static final byte RELATED = 3;
	
	private Hand source = null;
	
	public ActionEncoder(Hand h) {
		source = h;
	}

	/**
	 * Returns parallel rows: ret[0] holds op codes, ret[1] each op's argument, a hand position or,
	 * for TRIPLE and REPEAT_FOUR, a value. Ops come grouped in this call order.
	 */
	public byte[][] encode() {
		byte[][] ret = new byte[2][0];
		addTripleOps(ret);
		addMatchOps(ret);
		addRunOps(ret);
		addRelatedOps(ret);
		return ret; 
	}
	
	private void addRelatedOps(byte[][] ret) {
		for (byte handLoc = 0; handLoc < source.getMeldCount(); handLoc++) {
			if (source.getMeldType(handLoc) != 13)
				continue;
			byte boardLoc = 0;
			// One RELATED per hand position, however many entries match.
			for (; boardLoc < source.getTileCount(); boardLoc++) {
				if (source.getTile(boardLoc) == source.getMeldTile(handLoc)) 
					break;
			}
			
			if (boardLoc < source.getTileCount()) {
				ret[0] = ByteArrays.appendByte(ret[0], RELATED);
				ret[1] = ByteArrays.appendByte(ret[1], handLoc);
			}
		}
	}
	
	// Each pass skips over the whole run of equal values just examined.
	private void addRunOps(byte[][] ret) {
		byte[] handValues = source.getTiles();
		// The -3 bound keeps check inside the array. Only adjacent equal values count, four per
		// pass, so eight in a row yield two ops.
		for (byte start = 0; start < handValues.length-3; ) {
			byte check = (byte)(start + 1);
			while ((check < start + 4) && (handValues[start] == handValues[check])) {
				check++;
			}
			if (check - start == 4) {
				ret[0] = ByteArrays.appendByte(ret[0], REPEAT_FOUR);
				ret[1] = ByteArrays.appendByte(ret[1], handValues[start]);
			}
			start = check;
		}
	}
	
	private void addMatchOps(byte[][] ret) {
		for (byte handLoc = 0; handLoc < source.getMeldCount(); handLoc++) {
			// Such a position can also yield RELATED, since that pass checks the same kind.
			if (source.getMeldType(handLoc) == 13 && source.getMeldTile(handLoc) == source.getDrawnTile()) {
				ret[0] = ByteArrays.appendByte(ret[0], MATCH);
				ret[1] = ByteArrays.appendByte(ret[1], handLoc);
			}
		}
	}
	
	private void addTripleOps(byte[][] ret) {
		byte[] values = source.getTiles();
		byte wilds = 0;
		for (byte vLoc = 0; vLoc < values.length; vLoc++) {
			if (values[vLoc] == source.getDrawnTile()) {
				wilds++;
			}
		}
		// Exactly three; four wild values add nothing.
		if (wilds == 3) {
			ret[0] = ByteArrays.appendByte(ret[0], TRIPLE);
			ret[1] = ByteArrays.appendByte(ret[1], source.getDrawnTile());
		}
	}
}
