package app.game;

import app.util.ByteArrays;
import java.util.Random;

/**
 * Evaluates and analyzes a player's hand: checks for winning combinations, decides which tile to discard,
 * and supports Chi, Pong, and Gang checks for incoming discards.
 */
public class HandAnalyzer {
	// Markers written into the usage array by the decomposition algorithms
	public static final byte TYPE_NONE = 0;	// Tile not yet assigned
	public static final byte TYPE_RUN = 1;
	public static final byte TYPE_TRIPLET = 2;
	public static final byte TYPE_PAIR = 3;
	public static final byte TYPE_KONG = 5;

	public static final byte TYPE_LEFT_OVER = 4;   // Tile left over, not part of any set

	// Call options for a claimed tile
	public static final byte MELD_CHOW_LOW = 10;          // Chi with the two tiles above
	/**
	 * getCallOptions and the get*Options methods emit these codes only in the fixed order 10, 11,
	 * 12, 13, 14.
	 */
	public static final byte MELD_CHOW_MIDDLE = 11;          // Chi with the tiles on both sides
	public static final byte MELD_CHOW_HIGH = 12;           // Chi with the two tiles below
	public static final byte MELD_PONG = 13;           // Pong
	public static final byte MELD_KONG = 14;           // Kong
	public static final byte MELD_CONCEALED_KONG = 15;

	private byte[] tiles = null;	// Working copy of the hand being analyzed

	public HandAnalyzer(Hand hand) {
		this.tiles = hand.getTiles();
	}

	// Tries all seven decomposition strategies — the hand is ready if any succeeds
	public boolean isWinningHand() {
		// Each strategy is greedy and never backtracks, so several scan directions and orders are
		// tried. For 1,1,1,2,3 a triplet-first scan leaves 2,3 and a sequence-first scan leaves
		// 1,1, and different hands need different choices.
		return	hasAllTerminalTypes() ||
				canFormSetsLeftRunTripletPair() ||
				canFormSetsLeftTripletPairRun() ||
				canFormSetsLeftTripletRunPair() ||
				canFormSetsRightRunTripletPair() ||
				canFormSetsRightTripletPairRun() ||
				canFormSetsRightTripletRunPair();
	}

	/** Scans from the right: tries a triplet, then a pair, then a sequence */
	private boolean canFormSetsRightTripletPairRun() {
		// usage is index-aligned with tiles; 0 means unassigned, and once a tile is marked the
		// search helpers skip it.
		byte[] usage = new byte[this.tiles.length];	// Tile consumption tracker
		byte[] leftOvers = new byte[0];

		// Stops once three tiles are left over or every tile is assigned. leftOvers holds
		// the values of the left-over tiles in the order they were found.
		while (this.countLeftOvers(usage) < 3 && this.countUnassigned(usage) != 0) {
			// Never -1 here, because the loop only runs while an unassigned tile remains.
			byte currentIndex = this.findLastUnusedIndex(usage);

			if (this.tryTripletBefore(this.tiles, usage, currentIndex) || 
				this.tryPairBefore(this.tiles, usage, currentIndex) ||
				this.tryDescendingRunAt(this.tiles, usage, currentIndex)) {
				continue;
			}

			// Mark as left over
			usage[currentIndex] = HandAnalyzer.TYPE_LEFT_OVER;
			// Scanning from the right appends values in descending order; isValidDecomposition
			// sorts them before comparing.
			leftOvers = ByteArrays.appendByte(leftOvers, this.tiles[currentIndex]);
		}
		return this.isValidDecomposition(usage, leftOvers);
	}

	/** Scans from the right: tries a sequence, then a triplet, then a pair */
	private boolean canFormSetsRightRunTripletPair() {
		byte[] usage = new byte[this.tiles.length];	// Tile consumption tracker
		byte[] leftOvers = new byte[0];

		while (this.countLeftOvers(usage) < 3 && this.countUnassigned(usage) != 0) {
			byte currentIndex = this.findLastUnusedIndex(usage);

			if (this.tryDescendingRunAt(this.tiles, usage, currentIndex) ||
				this.tryTripletBefore(this.tiles, usage, currentIndex) ||
				this.tryPairBefore(this.tiles, usage, currentIndex)) {
				continue;
			}

			// Mark as left over
			usage[currentIndex] = HandAnalyzer.TYPE_LEFT_OVER;
			leftOvers = ByteArrays.appendByte(leftOvers, this.tiles[currentIndex]);
		}
		return this.isValidDecomposition(usage, leftOvers);
	}

	/** Scans from the right: tries a triplet, then a sequence, then a pair */
	private boolean canFormSetsRightTripletRunPair() {
		byte[] usage = new byte[this.tiles.length];	// Tile consumption tracker
		byte[] leftOvers = new byte[0];

		while (this.countLeftOvers(usage) < 3 && this.countUnassigned(usage) != 0) {
			byte currentIndex = this.findLastUnusedIndex(usage);

			if (this.tryTripletBefore(this.tiles, usage, currentIndex) || 
				this.tryDescendingRunAt(this.tiles, usage, currentIndex) ||
				this.tryPairBefore(this.tiles, usage, currentIndex)) {
				continue;
			}

			// Mark as left over
			usage[currentIndex] = HandAnalyzer.TYPE_LEFT_OVER;
			leftOvers = ByteArrays.appendByte(leftOvers, this.tiles[currentIndex]);
		}
		return this.isValidDecomposition(usage, leftOvers);
	}

	/** Scans from the left: tries a triplet, then a pair, then a sequence */
	private boolean canFormSetsLeftTripletPairRun() {
		byte[] usage = new byte[this.tiles.length];	// Tile consumption tracker
		byte[] leftOvers = new byte[0];

		while (this.countLeftOvers(usage) < 3 && this.countUnassigned(usage) != 0) {
			// Never equals usage.length here, because the loop only runs while an unassigned tile
			// remains.
			byte currentIndex = this.findFirstUnusedIndex(usage);

			if (this.tryTripletAfter(this.tiles, usage, currentIndex) ||
				this.tryPairAfter(this.tiles, usage, currentIndex) ||
				this.tryAscendingRunAt(this.tiles, usage, currentIndex)) {
				continue;
			}

			// Mark as left over
			usage[currentIndex] = HandAnalyzer.TYPE_LEFT_OVER;
			leftOvers = ByteArrays.appendByte(leftOvers, this.tiles[currentIndex]);
		}
		return this.isValidDecomposition(usage, leftOvers);
	}

	/** Scans from the left: tries a sequence, then a triplet, then a pair */
	private boolean canFormSetsLeftRunTripletPair() {
		byte[] usage = new byte[this.tiles.length];	// Tile consumption tracker
		byte[] leftOvers = new byte[0];

		while (this.countLeftOvers(usage) < 3 && this.countUnassigned(usage) != 0) {
			byte currentIndex = this.findFirstUnusedIndex(usage);

			if (this.tryAscendingRunAt(this.tiles, usage, currentIndex) ||
				this.tryTripletAfter(this.tiles, usage, currentIndex) ||
				this.tryPairAfter(this.tiles, usage, currentIndex)) {
				continue;
			}

			// Mark as left over
			usage[currentIndex] = HandAnalyzer.TYPE_LEFT_OVER;
			leftOvers = ByteArrays.appendByte(leftOvers, this.tiles[currentIndex]);
		}
		return this.isValidDecomposition(usage, leftOvers);
	}

	/** Scans from the left: tries a triplet, then a sequence, then a pair */
	private boolean canFormSetsLeftTripletRunPair() {
		byte[] usage = new byte[this.tiles.length];	// Tile consumption tracker
		byte[] leftOvers = new byte[0];

		while (this.countLeftOvers(usage) < 3 && this.countUnassigned(usage) != 0) {
			byte currentIndex = this.findFirstUnusedIndex(usage);

			if (this.tryTripletAfter(this.tiles, usage, currentIndex) ||
				this.tryAscendingRunAt(this.tiles, usage, currentIndex) ||
				this.tryPairAfter(this.tiles, usage, currentIndex)) {
				continue;
			}

			// Mark as left over
			usage[currentIndex] = HandAnalyzer.TYPE_LEFT_OVER;
			leftOvers = ByteArrays.appendByte(leftOvers, this.tiles[currentIndex]);
		}
		return this.isValidDecomposition(usage, leftOvers);
	}

	/**
	 * Accepts six pairs, two pairs with nothing left over, no pair with one tile left over,
	 * or one pair with two left-over tiles that could complete a sequence.
	 */
	private boolean isValidDecomposition(byte[] usage, byte[] leftOvers) {
		boolean result = false;

		// This is a count of pair-marked tiles, two per pair: 12 means six pairs, 4 two pairs, 2
		// one pair and 0 none.
		byte pairTiles = this.countPairTiles(usage);
		// Sorting puts the smaller left-over value at index 0, which the +1 and +2 checks below
		// rely on.
		ByteArrays.sortBytes(leftOvers);

		if (	(pairTiles == 12) ||
				((pairTiles == 4) && (leftOvers.length == 0)) ||
				((pairTiles == 0) && (leftOvers.length == 1))) {
			result = true;

		} else if (	leftOvers.length == 2 && pairTiles == 2) {
			// Only suited values can be waiting on a sequence. [14,15] passes by +1, [17,19]
			// passes by +2 because 7 < 8, and [18,20] fails because rank 8 is excluded from the +2
			// case.
			result =	(	leftOvers[0] < 30 && 
							(	(leftOvers[0] % 10 != 9 && leftOvers[0] + 1 == leftOvers[1]) || 
								(leftOvers[0] % 10 < 8 && leftOvers[0] + 2 == leftOvers[1]))
						);
		}
		return result;
	}

	/** Chooses the tile to discard: prefers isolated tiles — not adjacent to another */
	public byte pickDiscardTile(byte tile) {
		// Holds an index into the hand, not a tile value; it stays 0 when every isolated tile is
		// skipped below.
		byte result = 0;
		byte[] isolatedIndices = new byte[0];

		// Identify tiles not adjacent to another tile
		for (byte i = 0; i < this.tiles.length; i++) {
			// Compares only direct neighbours, so the hand must be sorted ascending. A tile counts
			// as connected if a neighbour is equal, or, for values under 30, one or two apart
			// within its rank. For [3,5,9,31], 3 and 5 are connected, and indices 2 and 3 are
			// isolated.
			if (!(i < this.tiles.length - 1 && (
					(		this.tiles[i] == this.tiles[i+1] || 
		      				(this.tiles[i] < 30 && (
		      					(	this.tiles[i]+1 == this.tiles[i+1] || 
		      						(this.tiles[i] % 10 < 8 && this.tiles[i]+2 == this.tiles[i+1]))
		      					)
		      				))) || 
		   (i > 0 && (
		   			(	this.tiles[i] == this.tiles[i-1] || 
		      				(this.tiles[i] < 30 && (
		      					(	this.tiles[i]-1 == this.tiles[i-1] || 
		      						(this.tiles[i] % 10 > 2 && this.tiles[i]-2 == this.tiles[i-1]))
		      					)
		      				)))))) {
				// Not adjacent — candidate for discard
				isolatedIndices = ByteArrays.appendByte(isolatedIndices, i);
			}
        }

		switch (isolatedIndices.length) {
        	case 0:
				// All tiles are somehow connected — pick randomly
				result = (byte) (Math.abs(new Random().nextInt()) % this.tiles.length);
        		break;
        	case 1:
        		result = isolatedIndices[0];
        		break;
        	default:
        		for (byte i = 0; i < isolatedIndices.length; i++) {
					// Avoid discarding a tile equal or next to the given tile
					if (tile == this.tiles[isolatedIndices[i]] || (tile < 30 && 
							(Math.abs(tile - this.tiles[isolatedIndices[i]]) == 1))) {
						// Skip this tile
					} else {
						result=isolatedIndices[i];
						break;
					}
				}
        }
        return result;
	}

	/** Returns all call options (chi, pong, kong) for the given tile */
	public byte[] getCallOptions(byte tile) {
		byte[] result = new byte[0];

		// Check sequence with the two tiles above
		if (this.hasAscendingRun(tile)) {
			// Each check appends independently, so one tile can yield several codes, in this
			// order.
			result = ByteArrays.appendByte(result, HandAnalyzer.MELD_CHOW_LOW);
		}

		// Check sequence with the tile in the middle
		if (this.hasMiddleRun(tile)) {
			result = ByteArrays.appendByte(result, HandAnalyzer.MELD_CHOW_MIDDLE);
		}

		// Check sequence with the two tiles below
		if (this.hasDescendingRun(tile)) {
			result = ByteArrays.appendByte(result, HandAnalyzer.MELD_CHOW_HIGH);
		}

		// Check available pairs
		if (this.hasAtLeastTwo(tile)) {
			result = ByteArrays.appendByte(result, HandAnalyzer.MELD_PONG);
		}

		// Check available triplets
		if (this.hasExactlyThree(tile)) {
			result = ByteArrays.appendByte(result, HandAnalyzer.MELD_KONG);
		}

		return result;
	}

	/** Returns possible Chi types only (sequence calls) */
	public byte[] getChiOptions(byte tile) {
		byte[] result = new byte[0];

		if (this.hasAscendingRun(tile)) {
			result = ByteArrays.appendByte(result, HandAnalyzer.MELD_CHOW_LOW);
		}

		if (this.hasMiddleRun(tile)) {
			result = ByteArrays.appendByte(result, HandAnalyzer.MELD_CHOW_MIDDLE);
		}

		if (this.hasDescendingRun(tile)) {
			result = ByteArrays.appendByte(result, HandAnalyzer.MELD_CHOW_HIGH);
		}

		return result;
	}

	/** Returns possible Pon types only (pair calls) */
	public byte[] getPongOptions(byte tile) {
		byte[] result = new byte[0];

		// Check available pairs
		if (this.hasAtLeastTwo(tile)) {
			result = ByteArrays.appendByte(result, HandAnalyzer.MELD_PONG);
		}

		return result;
	}

	/** Returns possible Kan types only (triplet calls — discarded tile forms 4-of-a-kind) */
	public byte[] getKongOptions(byte tile) {
		byte[] result = new byte[0];

		// Check available triplets
		if (this.hasExactlyThree(tile)) {
			result = ByteArrays.appendByte(result, HandAnalyzer.MELD_KONG);
		}

		return result;
	}

	/** Whether this tile can be claimed for a Chi */
	public boolean canChi(byte previousTile) {
		// Sequence-forming checks
		return	(this.hasAscendingRun(previousTile)) ||
				(this.hasMiddleRun(previousTile)) ||
				(this.hasDescendingRun(previousTile));
	}

	/** Whether at least 2 copies of this tile exist in hand */
	public boolean canPong(byte tile) {
		return this.hasAtLeastTwo(tile);
	}

	/** Whether exactly 3 copies of this tile exist in hand */
	public boolean canKong(byte tile) {
		return this.hasExactlyThree(tile);
	}

	/** True when exactly 3 copies of this tile exist in the hand */
	private boolean hasExactlyThree(byte tile) {
		// Exactly three; holding four copies does not count.
		return this.countTile(this.tiles, tile) == 3;
	}

	/** True when at least 2 copies of this tile exist in the hand */
	private boolean hasAtLeastTwo(byte matchTile) {
		// Two or more copies; three or four also pass.
		return this.countTile(this.tiles, matchTile) > 1;
	}

	/** Counts occurrences of a tile in the list */
	private byte countTile(byte[] tiles, byte matchTile) {
		byte result = 0;
		for (byte i = 0; i < tiles.length; i++) {
			if (tiles[i] == matchTile) {
				result++;
			}
		}
		return result;
	}

	/** True if the hand contains the 2 tiles below this one in the same suit */
	private boolean hasDescendingRun(byte tile) {
		boolean result = false;
		// Rank must be 3 to 9 so both lower tiles stay in the same suit; for example, 13 needs 12
		// and 11.
		if (		tile < 30 && tile % 10 > 2 && 
					this.containsTile(this.tiles, (byte) (tile - 1)) && 
					this.containsTile(this.tiles, (byte) (tile - 2))) {
			result = true;
		}
		return result;
	}

	/** True if the hand contains the tiles on both sides of this one (this tile in the middle) */
	private boolean hasMiddleRun(byte tile) {
		boolean result = false;
		// Rank must be 2 to 8 so both neighbours stay in the same suit; for example, 25 needs 24
		// and 26.
		if (		tile < 30 && tile % 10 > 1 && tile % 10 < 9 && 
					this.containsTile(this.tiles, (byte) (tile - 1)) && 
					this.containsTile(this.tiles, (byte) (tile + 1))) {
			result = true;
		}
		return result;
	}

	/** True if the hand contains the 2 tiles above this one in the same suit */
	private boolean hasAscendingRun(byte tile) {
		boolean result = false;
		// Rank must be 1 to 7 so both upper tiles stay in the same suit; for example, 7 needs 8
		// and 9.
		if (	tile < 30 && tile % 10 < 8 && 
				this.containsTile(this.tiles, (byte) (tile + 1)) && 
				this.containsTile(this.tiles, (byte) (tile + 2))) {
			result = true;
		}
		return result;
	}

	/** Linear search for a tile in the list */
	private boolean containsTile(byte[] tiles, byte matchTile) {
		boolean result = false;

		for (byte i = 0; !result && i < tiles.length; i++) {
			result = tiles[i] == matchTile;
		}
		return result;
	}

	/** True when the hand plus this tile forms a complete hand */
	public boolean canWinWith(byte tile) {
		// Must be sorted before decomposition, because findPrecedingTile and findFollowingTile
		// stop as soon as they pass the searched value.
		byte[] combined = ByteArrays.appendByte(this.tiles, tile);
		ByteArrays.sortBytes(combined);

		// isThirteenOrphans runs first, so every call resets and then sets the static
		// thirteenOrphans flag before the other checks.
		return	this.isThirteenOrphans(combined) ||
				this.checkFormedLeftRunTripletPair(combined) ||
				this.checkFormedLeftTripletPairRun(combined) ||
				this.checkFormedLeftTripletRunPair(combined) ||
				this.checkFormedRightRunTripletPair(combined) ||
				this.checkFormedRightTripletPairRun(combined) ||
				this.checkFormedRightTripletRunPair(combined);
	}

	/** Scans from the right: tries a triplet, then a pair, then a sequence. */
	private boolean checkFormedRightTripletPairRun(byte[] tiles) {
	       byte[] usage = new byte[tiles.length];
	      
	       // Here any left-over tile means failure, so the loop ends at the first one instead of
	       // collecting up to three.
	       while (this.countLeftOvers(usage) == 0 && this.countUnassigned(usage) != 0) {
	              byte currentIndex = this.findLastUnusedIndex(usage);
	              if	(!(		this.tryTripletBefore(tiles, usage, currentIndex) || 
	       					this.tryPairBefore(tiles, usage, currentIndex) ||
	       					this.tryDescendingRunAt(tiles, usage, currentIndex))) {
	                     usage[currentIndex] = HandAnalyzer.TYPE_LEFT_OVER;
	              }
	       }
	       return this.isCompleteHand(usage);
	}
	
	/** Scans from the right: tries a sequence, then a triplet, then a pair. */
	private boolean checkFormedRightRunTripletPair(byte[] tiles) {
	       byte[] usage = new byte[tiles.length];
	      
	       while (this.countLeftOvers(usage) == 0 && this.countUnassigned(usage) != 0) {
	              byte currentIndex = this.findLastUnusedIndex(usage);
	              if	(!(		this.tryDescendingRunAt(tiles, usage, currentIndex) ||
	            		  	this.tryTripletBefore(tiles, usage, currentIndex) || 
	       					this.tryPairBefore(tiles, usage, currentIndex))) {
	                     usage[currentIndex] = HandAnalyzer.TYPE_LEFT_OVER;
	              }
	       }
	       return this.isCompleteHand(usage);
	}
	
	/** Scans from the right: tries a triplet, then a sequence, then a pair. */
	private boolean checkFormedRightTripletRunPair(byte[] tiles) {
	       byte[] usage = new byte[tiles.length];
	      
	       while (this.countLeftOvers(usage) == 0 && this.countUnassigned(usage) != 0) {
	              byte currentIndex = this.findLastUnusedIndex(usage);
	              if	(!(		this.tryTripletBefore(tiles, usage, currentIndex) ||
	              			this.tryDescendingRunAt(tiles, usage, currentIndex) ||
	       					this.tryPairBefore(tiles, usage, currentIndex))) {
	                     usage[currentIndex] = HandAnalyzer.TYPE_LEFT_OVER;
	              }
	       }
	       return this.isCompleteHand(usage);
	}

	/** Attempts a pair with an earlier unassigned copy of the tile */
	private boolean tryPairBefore(byte[] tiles, byte[] usage, byte currentIndex) {
	       boolean result = false;
	       // When currentIndex is 0, the start index is -1 and findPrecedingTile returns -1
	       // without reading the array.
	       byte previousIndex = this.findPrecedingTile(tiles, tiles[currentIndex], usage, (byte) (currentIndex - 1));
	      
	       if (previousIndex != -1) {
	              usage[currentIndex] = HandAnalyzer.TYPE_PAIR;
	              usage[previousIndex] = HandAnalyzer.TYPE_PAIR;
	              result = true;
	       }
	      
	       return result;
	}

	/** Attempts a triplet with two earlier unassigned copies of the tile */
	private boolean tryTripletBefore(byte[] tiles, byte[] usage, byte currentIndex) {
		boolean result = false;
		// Both copies must lie to the left and be unassigned; the second search starts just left
		// of the first copy found.
		byte previousIndex = this.findPrecedingTile(tiles, tiles[currentIndex], usage, (byte) (currentIndex - 1));

		if (previousIndex != -1) {
			byte earliestIndex = this.findPrecedingTile(tiles, tiles[currentIndex], usage, (byte) (previousIndex - 1));
			if (earliestIndex != -1) {
				usage[currentIndex] = HandAnalyzer.TYPE_TRIPLET;
				usage[previousIndex] = HandAnalyzer.TYPE_TRIPLET;
				usage[earliestIndex] = HandAnalyzer.TYPE_TRIPLET;
				result = true;
			}
		}
		return result;
	}

	/** Attempts a sequence ending at this tile, using the 2 tiles below it */
	private boolean tryDescendingRunAt(byte[] tiles, byte[] usage, byte currentIndex) {
	       boolean result = false;
	      
	       // Rejects values above 30 and ranks below 3, since tile-1 and tile-2 must be in the
	       // same suit.
	       if (!(tiles[currentIndex] > 30 || tiles[currentIndex] % 10 < 3)) {
	              byte previousIndex = this.findPrecedingTile(tiles, (byte) (tiles[currentIndex] - 1), usage, (byte) (currentIndex - 1));
	              if (previousIndex != -1) {
	                     byte earliestIndex = this.findPrecedingTile(tiles, (byte) (tiles[currentIndex] - 2), usage, (byte) (previousIndex - 1));
	                     if (earliestIndex != -1) {
	                           usage[currentIndex] = HandAnalyzer.TYPE_RUN;
	                           usage[previousIndex] = HandAnalyzer.TYPE_RUN;
	                           usage[earliestIndex] = HandAnalyzer.TYPE_RUN;
	                           result = true;
	                     }
	              }
	       }
	      
	       return result;
	}
	
	/** Searches backward for the same tile value, skipping already-marked entries */
	protected byte findPrecedingTile(byte[] tiles, byte searchTile, byte[] usage, byte currentIndex) {
		byte result = -1;

		// Walks left while values are still at least searchTile, so the tiles must be sorted
		// ascending. The first unassigned match from the right wins.
		while (result == -1 && currentIndex >= 0 && tiles[currentIndex] >= searchTile) {
			if (tiles[currentIndex] == searchTile && usage[currentIndex] == 0) {
				result = currentIndex;
			}
			currentIndex--;
		}
		return result;
	}

	/** Finds the right edge of an unassigned area */
	protected byte findLastUnusedIndex(byte[] usage) {
		// Returns -1 when every tile is assigned.
		byte result = (byte) (usage.length - 1);   

		while (result >= 0 && usage[result] != 0) {
			result--;
		}
		return result;
	}

	/** Scans from the left: tries a triplet, then a pair, then a sequence. */
	private boolean checkFormedLeftTripletPairRun(byte[] tiles) {
	       byte[] usage = new byte[tiles.length];
	      
	       while (this.countLeftOvers(usage) == 0 && this.countUnassigned(usage) != 0) {
	              byte currentIndex = this.findFirstUnusedIndex(usage);
	              if	(!(		this.tryTripletAfter(tiles, usage, currentIndex) ||
	       				this.tryPairAfter(tiles, usage, currentIndex) ||
	              			this.tryAscendingRunAt(tiles, usage, currentIndex))) {
	                     usage[currentIndex] = HandAnalyzer.TYPE_LEFT_OVER;
	              }
	       }
	       return this.isCompleteHand(usage);
	}
	
	/** Scans from the left: tries a sequence, then a triplet, then a pair. */
	private boolean checkFormedLeftRunTripletPair(byte[] tiles) {
	       byte[] usage = new byte[tiles.length];
	      
	       while (this.countLeftOvers(usage) == 0 && this.countUnassigned(usage) != 0) {
	              byte currentIndex = this.findFirstUnusedIndex(usage);
	              if	(!(		this.tryAscendingRunAt(tiles, usage, currentIndex) ||
	       				this.tryTripletAfter(tiles, usage, currentIndex) || 
	              			this.tryPairAfter(tiles, usage, currentIndex))) {
	                     usage[currentIndex] = HandAnalyzer.TYPE_LEFT_OVER;
	              }
	       }
	       return this.isCompleteHand(usage);
	}
	
	/** Scans from the left: tries a triplet, then a sequence, then a pair. */
	private boolean checkFormedLeftTripletRunPair(byte[] tiles) {
	       byte[] usage = new byte[tiles.length];
	      
	       while (this.countLeftOvers(usage) == 0 && this.countUnassigned(usage) != 0) {
	              byte currentIndex = this.findFirstUnusedIndex(usage);
	              if	(!(		this.tryTripletAfter(tiles, usage, currentIndex) || 
	              			this.tryAscendingRunAt(tiles, usage, currentIndex) ||
	       					this.tryPairAfter(tiles, usage, currentIndex))) {
	                     usage[currentIndex] = HandAnalyzer.TYPE_LEFT_OVER;
	              }
	       }
	       return this.isCompleteHand(usage);
	}

	/** Attempts a pair with a later unassigned copy of the tile */
	private boolean tryPairAfter(byte[] tiles, byte[] usage, byte currentIndex) {
		boolean result = false;
		byte nextIndex;
		// The pair partner is searched only to the right, so an unassigned copy to the left is
		// never paired with this tile.
		if ((nextIndex = this.findFollowingTile(tiles, tiles[currentIndex], usage, (byte) (currentIndex + 1))) != -1) {
			usage[currentIndex] = HandAnalyzer.TYPE_PAIR;
			usage[nextIndex] = HandAnalyzer.TYPE_PAIR;
			result = true;
		}
		return result;
	}
	
	/** Attempts a triplet with two later unassigned copies of the tile */
	private boolean tryTripletAfter(byte[] tiles, byte[] usage, byte currentIndex) {
		boolean result = false;
		byte nextIndex;

		if ((nextIndex = this.findFollowingTile(tiles, tiles[currentIndex], usage, (byte) (currentIndex + 1))) != -1) {
			byte lastIndex;
			if ((lastIndex = this.findFollowingTile(tiles, tiles[currentIndex], usage, (byte) (nextIndex + 1))) != -1) {
				usage[currentIndex] = HandAnalyzer.TYPE_TRIPLET;
				usage[nextIndex] = HandAnalyzer.TYPE_TRIPLET;
				usage[lastIndex] = HandAnalyzer.TYPE_TRIPLET;
				result = true;
			}
		}
		return result;
	}

	/** Attempts a sequence starting at this tile, using the 2 tiles above it */
	private boolean tryAscendingRunAt(byte[] tiles, byte[] usage, byte currentIndex) {
		boolean result = false;
		// Rejects values above 30 and ranks above 7, so tile+1 and tile+2 stay in the same suit.
		if (!(tiles[currentIndex] > 30 || tiles[currentIndex] % 10 > 7)) {
			byte nextIndex;
			if ((nextIndex = this.findFollowingTile(tiles, (byte) (tiles[currentIndex] + 1), usage, (byte) (currentIndex + 1))) != -1) {
				byte lastIndex;
				if ((lastIndex = this.findFollowingTile(tiles, (byte) (tiles[currentIndex] + 2), usage, (byte) (nextIndex + 1))) != -1) {
					usage[currentIndex] = HandAnalyzer.TYPE_RUN;
					usage[nextIndex] = HandAnalyzer.TYPE_RUN;
					usage[lastIndex] = HandAnalyzer.TYPE_RUN;
					result = true;
				}
			}
		}
		return result;
	}

	/** Searches forward for the same tile value, skipping already-marked entries */
	protected byte findFollowingTile(byte[] tiles, byte searchTile, byte[] usage, byte currentIndex) {
		byte result = -1;
		// Walks right only while values are at most searchTile, so the tiles must be sorted
		// ascending.
		while (	result == -1 && currentIndex < tiles.length && tiles[currentIndex] <= searchTile) {
			if (tiles[currentIndex] == searchTile && usage[currentIndex] == 0) {
				result = currentIndex;
			}
			currentIndex++;
		}
		return result;
	}
	
	/** Finds the left edge of an unassigned area */
	protected byte findFirstUnusedIndex(byte[] usage) {
		byte result = 0;   
		// Returns usage.length when every tile is assigned.
		while (result < usage.length  && usage[result] != 0) {
			result++;
		}
		return result;
	}

	/** Counts the number of unassigned (usage=0) tiles */
	protected byte countUnassigned(byte[] usage) {
		return this.countValue(usage, (byte) 0);
	}

	/** Counts the number of left-over tiles in the usage array */
	protected byte countLeftOvers(byte[] usage) {
		return this.countValue(usage, HandAnalyzer.TYPE_LEFT_OVER);
	}

	/** Counts occurrences of a specific value in the usage array */
	private byte countValue(byte[] usage, byte value) {
		byte result = 0;
		for (byte i = 0; i < usage.length; i++) {
			if (usage[i] == value) {
				result++;
			}
		}
		return result;
	}

	// Set by isThirteenOrphans
	public static boolean thirteenOrphans = false;

	/** True when each of the 13 terminal and honor tiles appears exactly once */
	private boolean hasAllTerminalTypes() {
		// Each counter starts at 1 and drops by one per copy found, so 0 means exactly one copy
		// and -1 means two.
		byte[][] terminals = {		{1, 1},{9, 1},
									{11, 1},{19, 1},
									{21, 1},{29, 1},
									{31, 1}, {32, 1}, 
									{33, 1},{34, 1}, 
									{41, 1},{42, 1}, 
									{43, 1}};
		int singles = 0;

		for (int i = 0; i < this.tiles.length; i++) {
			for (int i2 = 0; i2 < terminals.length; i2++) {
				if (this.tiles[i] == terminals[i2][0]) {
					// Each tile decrements at most one entry, because of the break; tiles not in
					// the table are ignored.
					terminals[i2][1]--;
					break;
				}
			}
		}

		for (int i = 0; i < terminals.length; i++) {
			if (terminals[i][1] == 0) {
				singles++;
			}
		}
		// True only when all thirteen values appear exactly once; other tiles in the hand do not
		// affect the result.
		return singles == 13;
	}

	/** Checks for a winning hand containing all 13 terminals/honors + 1 extra */
	private boolean isThirteenOrphans(byte[] tiles) {
		// The flag is static, so it is shared by every instance and keeps the result of the most
		// recent call.
		this.thirteenOrphans = false;
		// With fewer than 14 tiles the flag stays false and the table is not built.
		if (tiles.length < 14) {
			return false;
		}

		byte[][] terminals = {		{1, 1},{9, 1},
									{11, 1},{19, 1},
									{21, 1},{29, 1},
									{31, 1}, {32, 1}, 
									{33, 1},{34, 1}, 
									{41, 1},{42, 1}, 
									{43, 1}};
		int singles = 0;
		int duplicate = 0;

		for (int i = 0; i < tiles.length; i++) {
			for (int i2 = 0; i2 < terminals.length; i2++) {
				if (tiles[i] == terminals[i2][0]) {
					terminals[i2][1]--;
					break;
				}
			}
		}

		for (int i = 0; i < terminals.length; i++) {
			if (terminals[i][1] == 0) {
				singles++;
			} else if (terminals[i][1] == -1) {
				duplicate++;
			}
		}
		// For example, one of each of the 13 values plus a second 41 gives singles 12 and
		// duplicate 1. Two extra copies of a table value, or one value missing, fails.
		this.thirteenOrphans = (singles == 12 && duplicate == 1);
		return this.thirteenOrphans;
	}

	/** True when nothing is left over and the hand has one pair or seven pairs */
	protected boolean isCompleteHand(byte[] usage) {
		boolean result = false;

		if (this.countLeftOvers(usage) == 0) {
			byte pairTiles = this.countPairTiles(usage);
			// 2 is a single pair with every other tile in a set; 14 is seven pairs.
			result = (pairTiles == 2 || pairTiles == 14);
		}
		return result;
	}

	/** Counts the tiles marked as part of a pair */
	private byte countPairTiles(byte[] usage) {
		// Twice the number of pairs.
		return this.countValue(usage, HandAnalyzer.TYPE_PAIR);
	}
}
