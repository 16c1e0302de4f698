package app.game;

import app.util.ByteArrays;
import app.util.TextResources;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Fan calculator for a mahjong hand.
 * Evaluates the current hand for fan-worthy patterns and calculates total scoring value.
 * Each meld row holds {kind, tile, exposed flag}; kinds are 1 = run, 2 = triplet, 3 = pair, 5 = kong.
 */
public class FanCalculator extends HandAnalyzer {
    
    /**
     * Suited tiles use codes up to 30, with suit = code / 10 and rank = code % 10. Winds are 31 to
     * 34 and dragons 41 to 43.
     */
    public static final byte NO_TILE = 0;
    public static final byte SINGLE = 1;
    
    public static final byte EAST_WIND = 31;
    public static final byte SOUTH_WIND = 32;
    public static final byte WEST_WIND = 33;
    public static final byte NORTH_WIND = 34;
    public static final byte RED_DRAGON = 41;
    public static final byte GREEN_DRAGON = 42;
    public static final byte WHITE_DRAGON = 43;
    
    /**
     * Rows are {kind, tile, flag}, with runs keyed by their lowest tile. Column 2 is 0 for groups
     * formed from hand tiles and for type-15 declared melds. Many checks reorder these rows in
     * place.
     */
    private byte[][] melds;
    private byte seatWind;
    
    private Hand hand = null;
    
    private boolean firstTurn = false;
    private boolean lastTileSelfDrawn = false;
    private boolean lastTileDiscarded = false;
    
    /**
     * Shared by all instances; calculateFan rebuilds it on each call.
     */
    public static Hashtable explanations = null;
    
    /**
     * Creates a new fan calculator for the given hand.
     * @param hand player's hand
     * @param winningTile tile added to the hand's tiles before grouping
     * @param roundWind player's wind position (0=East, 1=South, etc.)
     */
    public FanCalculator(Hand hand, byte winningTile, byte roundWind) {
        super(hand);
        melds = new byte[0][];
        this.hand = hand;
        // Maps seat 0 to 3 onto wind codes 31 to 34. For example, 2 gives WEST_WIND (33).
        this.seatWind = (byte)(roundWind + 31);
        
        // The winning tile joins the hand's tiles before grouping. Declared melds are added
        // afterwards from the hand.
        byte[] bytes = ByteArrays.appendByte(this.hand.getTiles(), winningTile);
        ByteArrays.sortBytes(bytes);
        
        // Each order clears melds before grouping, and the && chain stops at the first order that
        // succeeds, so melds then holds that order's groups. The orders differ in scan direction and
        // in whether runs or triplets are tried first, because one greedy order can fail where
        // another works. For 1,1,1,2,3, taking the triplet first leaves 2,3, while taking the run
        // 1,2,3 first leaves the pair 1,1. When every order fails, melds keeps the rows from the
        // canFormGroupsRightTripletPairRun attempt and the declared melds are not appended.
        if (!canFormGroupsLeftRunTripletPair(bytes) && !canFormGroupsLeftTripletPairRun(bytes) && 
            !canFormGroupsRightRunTripletPair(bytes) && !canFormGroupsRightTripletPairRun(bytes)) {
        } else {
            for (byte i = 0; i < this.hand.getMeldCount(); i++) {
                // Declared meld types map to kinds: 10, 11 and 12 become a run, 13 a triplet, and
                // any other type a kong. Type 11 subtracts 1 from the tile and type 12 subtracts
                // 2, so run rows are keyed by their lowest tile, as in the grouping methods. For
                // example, type 12 with tile 25 gives {1, 23, ...}. Types 10, 13, 14 and 15 keep
                // the tile, and unlisted types also subtract 2. Column 2 is 0 only for type 15, so
                // only those declared melds count as concealed in hasThreeConcealedPungs,
                // hasFourConcealedPungs and hasMixedTriplePungs.
                melds = ByteArrays.appendRow(melds, new byte[] {
                    (byte)(this.hand.getMeldType(i) == 10 || this.hand.getMeldType(i) == 11 || this.hand.getMeldType(i) == 12 ? 1 : 
                          this.hand.getMeldType(i) == 13 ? 2 : 5), 
                    (byte)(this.hand.getMeldTile(i) + (this.hand.getMeldType(i) == 10 || this.hand.getMeldType(i) == 13 || this.hand.getMeldType(i) == 14 || this.hand.getMeldType(i) == 15 ? 0 : 
                          (this.hand.getMeldType(i) == 11 ? -1 : -2))), 
                    (byte)(this.hand.getMeldType(i) == 15 ? 0 : 1)
                });
            }
            // Orders rows by kind. Later checks re-sort them by column 1 in place.
            ByteArrays.sortRowsByColumn(melds, (byte)0);
        }
    }
    
    /**
     * Tries to form groups starting from the end of the sorted array, checking triplets first.
     * @param b array of bytes
     * @return true if valid grouping found
     */
    private boolean canFormGroupsRightTripletPairRun(byte[] b) {
        melds = new byte[0][];
        byte[] counts = new byte[b.length];
        
        // counts tracks each sorted tile: 0 unassigned, 1 in a run, 2 in a triplet, 3 in a pair, 4
        // left out. The loop ends once countLeftOvers(counts) is non-zero or no tile is left at 0.
        while (countLeftOvers(counts) == 0 && countUnassigned(counts) != 0) {
            byte i = findLastUnusedIndex(counts);
            
            if (!tryTripletBefore(b, counts, i) && !tryPairBefore(b, counts, i) && !tryRunBefore(b, counts, i)) {
                // Marking the tile with 4 moves it off 0, so the loop cannot pick it again and
                // always ends.
                counts[i] = TYPE_LEFT_OVER;
            }
        }
        
        return isCompleteHand(counts);
    }
    
    /**
     * Tries to form groups starting from the end, checking runs first.
     * @param b array of bytes
     * @return true if valid grouping found
     */
    private boolean canFormGroupsRightRunTripletPair(byte[] b) {
        melds = new byte[0][];
        byte[] counts = new byte[b.length];
        
        while (countLeftOvers(counts) == 0 && countUnassigned(counts) != 0) {
            byte i = findLastUnusedIndex(counts);
            
            if (!tryRunBefore(b, counts, i) && !tryTripletBefore(b, counts, i) && !tryPairBefore(b, counts, i)) {
                // As above, code 4 takes the tile out of the search so the loop ends.
                counts[i] = TYPE_LEFT_OVER;
            }
        }
        
        return isCompleteHand(counts);
    }
    
    /**
     * Tries to form a pair with a tile before the given index.
     * @param b array of bytes
     * @param counts usage count array
     * @param i starting index
     * @return true if pair formed
     */
    private boolean tryPairBefore(byte[] b, byte[] counts, byte i) {
        boolean flag = false;
        // -1 means no match was found. Starting at i - 1 keeps tile i from matching itself.
        byte match = findPrecedingTile(b, b[i], counts, (byte)(i - 1));
        
        if (match != -1) {
            counts[i] = TYPE_PAIR;
            counts[match] = TYPE_PAIR;
            flag = true;
            melds = ByteArrays.appendRow(melds, new byte[] { TYPE_PAIR, b[i], (byte)0 });
        }
        
        return flag;
    }
    
    /**
     * Tries to form a triplet with tiles before the given index.
     * @param b array of bytes
     * @param counts usage count array
     * @param i starting index
     * @return true if triplet formed
     */
    private boolean tryTripletBefore(byte[] b, byte[] counts, byte i) {
        boolean flag = false;
        byte first = findPrecedingTile(b, b[i], counts, (byte)(i - 1));
        
        if (first != -1) {
            // Starting at first - 1 puts the second match on a different index than first.
            byte second = findPrecedingTile(b, b[i], counts, (byte)(first - 1));
            
            if (second != -1) {
                counts[i] = TYPE_TRIPLET;
                counts[first] = TYPE_TRIPLET;
                counts[second] = TYPE_TRIPLET;
                flag = true;
                melds = ByteArrays.appendRow(melds, new byte[] { TYPE_TRIPLET, b[i], (byte)0 });
            }
        }
        
        return flag;
    }
    
    /**
     * Tries to form a run (sequence) with tiles before the given index.
     * @param b array of bytes
     * @param counts usage count array
     * @param i starting index
     * @return true if run formed
     */
    private boolean tryRunBefore(byte[] b, byte[] counts, byte i) {
        boolean flag = false;
        
        // Only suited tiles (code 30 or less) with rank 3 or more can end a run, so b[i] - 1 and
        // b[i] - 2 stay in the same suit. For example, 13 needs 12 and 11.
        if (b[i] <= (byte)30 && b[i] % (byte)10 >= (byte)3) {
            byte first = findPrecedingTile(b, (byte)(b[i] - 1), counts, (byte)(i - 1));
            
            if (first != -1) {
                byte second = findPrecedingTile(b, (byte)(b[i] - 2), counts, (byte)(first - 1));
                
                if (second != -1) {
                    counts[i] = TYPE_RUN;
                    counts[first] = TYPE_RUN;
                    counts[second] = TYPE_RUN;
                    flag = true;
                    // Stores the lowest tile b[second], so runs are keyed by their first tile in
                    // every order. For example, 15,16,17 is stored as 15.
                    melds = ByteArrays.appendRow(melds, new byte[] { TYPE_RUN, b[second], (byte)0 });
                }
            }
        }
        
        return flag;
    }
    
    /**
     * Tries to form groups starting from the beginning, checking triplets first.
     * @param b array of bytes
     * @return true if valid grouping found
     */
    private boolean canFormGroupsLeftTripletPairRun(byte[] b) {
        melds = new byte[0][];
        byte[] counts = new byte[b.length];
        
        while (countLeftOvers(counts) == 0 && countUnassigned(counts) != 0) {
            // Scans from the lowest tile upward, so the *After helpers search higher indices.
            byte i = findFirstUnusedIndex(counts);
            
            if (!tryTripletAfter(b, counts, i) && !tryPairAfter(b, counts, i) && !tryRunAfter(b, counts, i)) {
                counts[i] = TYPE_LEFT_OVER;
            }
        }
        
        return isCompleteHand(counts);
    }
    
    /**
     * Tries to form groups starting from the beginning, checking runs first.
     * @param b array of bytes
     * @return true if valid grouping found
     */
    private boolean canFormGroupsLeftRunTripletPair(byte[] b) {
        melds = new byte[0][];
        byte[] counts = new byte[b.length];
        
        while (countLeftOvers(counts) == 0 && countUnassigned(counts) != 0) {
            byte i = findFirstUnusedIndex(counts);
            
            if (!tryRunAfter(b, counts, i) && !tryTripletAfter(b, counts, i) && !tryPairAfter(b, counts, i)) {
                counts[i] = TYPE_LEFT_OVER;
            }
        }
        
        return isCompleteHand(counts);
    }
    
    /**
     * Tries to form a pair with a tile after the given index.
     * @param b array of bytes
     * @param counts usage count array
     * @param i starting index
     * @return true if pair formed
     */
    private boolean tryPairAfter(byte[] b, byte[] counts, byte i) {
        boolean flag = false;
        byte match = findFollowingTile(b, b[i], counts, (byte)(i + 1));
        
        if (match != -1) {
            counts[i] = TYPE_PAIR;
            counts[match] = TYPE_PAIR;
            flag = true;
            melds = ByteArrays.appendRow(melds, new byte[] { TYPE_PAIR, b[i], (byte)0 });
        }
        
        return flag;
    }
    
    /**
     * Tries to form a triplet with tiles after the given index.
     * @param b array of bytes
     * @param counts usage count array
     * @param i starting index
     * @return true if triplet formed
     */
    private boolean tryTripletAfter(byte[] b, byte[] counts, byte i) {
        boolean flag = false;
        byte first = findFollowingTile(b, b[i], counts, (byte)(i + 1));
        
        if (first != -1) {
            // first + 1 keeps the two matches on distinct indices.
            byte second = findFollowingTile(b, b[i], counts, (byte)(first + 1));
            
            if (second != -1) {
                counts[i] = TYPE_TRIPLET;
                counts[first] = TYPE_TRIPLET;
                counts[second] = TYPE_TRIPLET;
                flag = true;
                melds = ByteArrays.appendRow(melds, new byte[] { TYPE_TRIPLET, b[i], (byte)0 });
            }
        }
        
        return flag;
    }
    
    /**
     * Tries to form a run (sequence) with tiles after the given index.
     * @param b array of bytes
     * @param counts usage count array
     * @param i starting index
     * @return true if run formed
     */
    private boolean tryRunAfter(byte[] b, byte[] counts, byte i) {
        boolean flag = false;
        
        // Rank 7 or less keeps b[i] + 2 in the suit. For example, 17 needs 18 and 19.
        if (b[i] <= (byte)30 && b[i] % (byte)10 <= (byte)7) {
            byte first = findFollowingTile(b, (byte)(b[i] + 1), counts, (byte)(i + 1));
            
            if (first != -1) {
                byte second = findFollowingTile(b, (byte)(b[i] + 2), counts, (byte)(first + 1));
                
                if (second != -1) {
                    counts[i] = TYPE_RUN;
                    counts[first] = TYPE_RUN;
                    counts[second] = TYPE_RUN;
                    flag = true;
                    melds = ByteArrays.appendRow(melds, new byte[] { TYPE_RUN, b[i], (byte)0 });
                }
            }
        }
        
        return flag;
    }
    
    /**
     * Checks if hand has at least one fan-worthy pattern.
     * @return true if hand qualifies for at least 1 fan
     */
    public boolean hasAnyFan() {
        // A concealed hand alone makes this true. Self-drawn, ready and bonus tiles are not
        // consulted.
        return hasThirteenOrphans() || hand.isConcealed() || hasSeatWind() || hasRedDragon() || hasGreenDragon() || 
            hasWhiteDragon() || isAllRunsWithPair() || isAllSimples() || hasIdenticalRuns() || hasPureStraight() || 
            isMixedTerminals() || isAllTriplets() || isSevenPairs() || hasThreeConcealedPungs() || isLittleThreeDragons() || 
            isHalfFlush() || hasMixedTripleRuns() || isTerminalsOnly() || countKongs() > 2 || isAllGreen() || 
            isSmallFourWinds() || hasAllWinds() || isAllTerminals() || isFullFlush() || hasThreeDragons();
    }
    
    /**
     * Checks the analyzer's shared special-hand flag.
     * @return true if base flag present
     */
    private boolean hasThirteenOrphans() {
        // Static field of HandAnalyzer, so every analyzer reads the same value.
        return HandAnalyzer.thirteenOrphans;
    }
    
    /**
     * Checks the sorted melds for a pattern running from a 1 to a 9 with fixed middle values.
     * @return true if straight runs pattern detected
     */
    private boolean isStraightRunPattern() {
        if (melds.length < 1) {
            return false;
        } else {
            ByteArrays.sortRowsByColumn(melds, (byte)1);
            boolean flag = melds[0][1] % (byte)10 == 1 && melds[melds.length - 1][1] % (byte)10 == 9;
            
            if (flag) {
                // Indexes rows 1 to 3, so it expects at least four rows. Rows 1 to 3 must form one
                // of the fixed rank combinations. For example, keys 11, 11, 13, 16, 19 match.
                flag = melds[1][1] % (byte)10 == 1 
                    ? melds[2][1] % (byte)10 == 3 && melds[3][1] % (byte)10 == 6 || 
                        melds[2][1] % (byte)10 == 4 && (melds[3][1] % (byte)10 == 6 || melds[3][1] % (byte)10 == 7)
                    : (melds[1][1] % (byte)10 != 2 
                        ? false 
                        : melds[2][1] % (byte)10 == 3 && melds[3][1] % (byte)10 == 6 || 
                            melds[2][1] % (byte)10 == 4 && melds[3][1] % (byte)10 == 7 || 
                            melds[2][1] % (byte)10 == 5 && (melds[3][1] % (byte)10 == 6 || melds[3][1] % (byte)10 == 7 || 
                                melds[3][1] % (byte)10 == 8));
            }
            
            return flag;
        }
    }
    
    /**
     * Checks the sorted melds for the fixed values 12, 12, 15, 15 ending with 18.
     * @return true if fixed sequence pattern detected
     */
    private boolean isFixedSequencePattern() {
        if (melds.length < 1) {
            return false;
        } else {
            ByteArrays.sortRowsByColumn(melds, (byte)1);
            // Indexes rows 1 to 3, so at least four rows are needed. For example, keys 12, 12, 15,
            // 15, 18 match.
            return melds[0][1] == (byte)12 && melds[1][1] == (byte)12 && melds[2][1] == (byte)15 && 
                melds[3][1] == (byte)15 && melds[melds.length - 1][1] == (byte)18;
        }
    }
    
    /**
     * Checks if hand has all three dragons.
     * @return true if all three dragons present
     */
    private boolean hasThreeDragons() {
        return hasRedDragon() && hasGreenDragon() && hasWhiteDragon();
    }
    
    /**
     * Checks if hand has all four winds.
     * @return true if all four winds present
     */
    private boolean hasAllWinds() {
        return hasEastWind() && hasSouthWind() && hasWestWind() && hasNorthWind();
    }
    
    /**
     * Checks that the last meld is tile 42 and all others use only tiles 22, 23, 24, 26 or 28
     * (23, 24 and 26 not as runs).
     * @return true if pattern detected
     */
    private boolean isAllGreen() {
        if (melds.length < 1) {
            return false;
        } else {
            // Reads the last row before this method sorts, so the result depends on the order
            // earlier calls left. In calculateFan and hasAnyFan a previous check has already
            // sorted by column 1, so this row holds the highest tile. 42 is GREEN_DRAGON.
            boolean flag = melds[melds.length - 1][1] == (byte)42;
            ByteArrays.sortRowsByColumn(melds, (byte)1);
            
            for (byte i = 0; flag && i < melds.length - 1; i++) {
                // Every other row must be 22 or 28 of any kind, or 23, 24 or 26 as a non-run.
                flag = melds[i][1] == (byte)22 || melds[i][1] == (byte)23 && melds[i][0] != TYPE_RUN || 
                    melds[i][1] == (byte)24 && melds[i][0] != TYPE_RUN || melds[i][1] == (byte)26 && 
                    melds[i][0] != TYPE_RUN || melds[i][1] == (byte)28;
            }
            
            return flag;
        }
    }
    
    /**
     * Checks that no meld is a run and every meld's tile ends in 1 or 9.
     * @return true if all terminals present
     */
    private boolean isAllTerminals() {
        if (melds.length < 1) {
            return false;
        } else {
            boolean flag = true;
            
            for (byte i = 0; flag && i < melds.length; i++) {
                // Honors (30 and above) are not terminals.
                flag = melds[i][0] != TYPE_RUN && melds[i][1] < (byte)30 && (melds[i][1] % (byte)10 == 1 || melds[i][1] % (byte)10 == 9);
            }
            
            return flag;
        }
    }
    
    /**
     * Checks that all suited melds are non-run melds of 1 or 9.
     * @return true if all terminal numbers present
     */
    private boolean isAllTerminalNumbers() {
        if (melds.length < 1) {
            return false;
        } else {
            ByteArrays.sortRowsByColumn(melds, (byte)1);
            // At least one suited row is required.
            boolean flag = melds[0][1] < (byte)30;
            
            for (byte i = 0; flag && i < melds.length; i++) {
                if (melds[i][1] >= (byte)30) {
                    // Setting i past the end stops the loop at the first honor row. After the sort
                    // the code reads honors as the last rows, so they are skipped and only suited
                    // rows are checked.
                    i = (byte)(melds.length + 1);
                } else {
                    flag = melds[i][0] != TYPE_RUN && (melds[i][1] % (byte)10 == 1 || melds[i][1] % (byte)10 == 9);
                }
            }
            
            return flag;
        }
    }
    
    /**
     * Checks for half flush (one suit plus honor tiles).
     * @return true if half flush pattern present
     */
    private boolean isHalfFlush() {
        if (melds.length < 1) {
            return false;
        } else {
            ByteArrays.sortRowsByColumn(melds, (byte)1);
            // Needs a suited lowest row and an honor highest row. Suited rows must share row 0's
            // suit; for example, 13 / 10 and 17 / 10 are both 1.
            boolean flag = melds[0][1] < (byte)30 && melds[melds.length - 1][1] > (byte)30;
            
            for (byte i = 0; flag && i < melds.length; i++) {
                if (melds[i][1] >= (byte)30) {
                    i = (byte)(melds.length + 1);
                } else {
                    flag = melds[i][1] / (byte)10 == melds[0][1] / (byte)10;
                }
            }
            
            return flag;
        }
    }
    
    /**
     * Checks for full flush (all tiles of a single suit).
     * @return true if full flush present
     */
    private boolean isFullFlush() {
        if (melds.length < 1) {
            return false;
        } else {
            boolean flag = false;
            ByteArrays.sortRowsByColumn(melds, (byte)1);
            
            // A highest tile below 30 means there are no honor rows at all.
            if (melds[melds.length - 1][1] < (byte)30) {
                flag = true;
                
                for (byte i = 0; flag && i < melds.length; i++) {
                    flag = melds[i][1] / (byte)10 == melds[0][1] / (byte)10;
                }
            }
            
            return flag;
        }
    }
    
    /**
     * Checks for seven pairs.
     * @return true if all pairs present
     */
    private boolean isSevenPairs() {
        return (countMeldsOfType(TYPE_PAIR) == 7);
    }
    
    /**
     * Checks if hand starts with honor tile.
     * @return true if honor tile present
     */
    private boolean isAllHonors() {
        if (melds.length < 1) {
            return false;
        } else {
            ByteArrays.sortRowsByColumn(melds, (byte)1);
            // After the sort, a lowest tile above 30 means every row is an honor.
            return melds[0][1] > (byte)30;
        }
    }
    
    /**
     * Checks for little three dragons (two dragon sets plus the third dragon as pair).
     * @return true if two dragons as meld plus third as pair
     */
    private boolean isLittleThreeDragons() {
        if (melds.length < 1) {
            return false;
        } else {
            byte[] pair = null;
            
            // Only the first pair row is examined.
            for (int i = 0; i < melds.length; i++) {
                if (melds[i][0] == TYPE_PAIR) {
                    pair = melds[i];
                    break;
                }
            }
            
            if (pair == null) {
                return false;
            } else {
                boolean flag = hasRedDragon();
                boolean flag2 = hasGreenDragon();
                boolean flag3 = hasWhiteDragon();
                
                // True when the pair is one dragon and the other two dragons are held as triplets
                // or kongs. For example, a pair of 43 with sets of 41 and 42 matches.
                return ((!flag || !flag2 || pair[1] != (byte)43) 
                    && (!flag || pair[1] != (byte)42 || !flag3) 
                    && (pair[1] != (byte)41 || !flag2 || !flag3) 
                    ? false 
                    : true);
            }
        }
    }
    
    /**
     * Checks for small four winds (three wind sets plus the fourth wind as pair).
     * @return true if three winds as melds plus fourth as pair
     */
    private boolean isSmallFourWinds() {
        if (melds.length < 1) {
            return false;
        } else {
            byte[] pair = null;
            
            for (int i = 0; i < melds.length; i++) {
                if (melds[i][0] == TYPE_PAIR) {
                    pair = melds[i];
                    break;
                }
            }
            
            if (pair == null) {
                return false;
            } else {
                boolean flag = hasEastWind();
                boolean flag2 = hasSouthWind();
                boolean flag3 = hasWestWind();
                boolean flag4 = hasNorthWind();
                
                // Same rule for winds: the pair is one wind and the other three are sets. For
                // example, a pair of 34 with sets of 31, 32 and 33 matches.
                return ((!flag || !flag2 || !flag3 || pair[1] != (byte)34) 
                    && (!flag || !flag2 || pair[1] != (byte)33 || !flag4) 
                    && (!flag || pair[1] != (byte)32 || !flag3 || !flag4) 
                    && (pair[1] != (byte)31 || !flag2 || !flag3 || !flag4) 
                    ? false 
                    : true);
            }
        }
    }
    
    /**
     * Checks a concealed hand for two pairs of identical runs.
     * @return true if two pairs of identical runs detected
     */
    private boolean hasTwoIdenticalRunPairs() {
        boolean flag = false;
        
        if (melds.length < 1) {
            return false;
        } else if (hand.isConcealed()) {
            byte[][] bytes = new byte[0][];
            
            for (byte i = 0; i < melds.length; i++) {
                if (melds[i][0] == TYPE_RUN) {
                    bytes = ByteArrays.appendRow(bytes, melds[i]);
                }
            }
            
            if (bytes.length >= 4) {
                ByteArrays.sortRowsByColumn(bytes, (byte)1);
                byte j = 0;
                
                for (; !flag && j < bytes.length - 3; j++) {
                    // The two equal pairs must be adjacent in the sorted run list. 12, 12, 15, 15
                    // matches; 12, 12, 13, 15, 15 does not.
                    flag = bytes[j][1] == bytes[j + 1][1] && bytes[j + 2][1] == bytes[j + 3][1];
                }
            }
            
            return flag;
        } else {
            return flag;
        }
    }
    
    /**
     * Checks if hand has the player's seat wind.
     * @return true if seat wind present
     */
    private boolean hasSeatWind() {
        return containsTile(seatWind);
    }
    
    /**
     * Checks that every meld contains a terminal or is an honor set.
     * @return true if mixed terminals pattern detected
     */
    private boolean isMixedTerminals() {
        if (melds.length < 1) {
            return false;
        } else {
            ByteArrays.sortRowsByColumn(melds, (byte)1);
            // At least one suited row is required, so a hand of only honors fails.
            boolean flag = melds[0][1] < (byte)30;
            
            for (byte i = 0; flag && i < melds.length; i++) {
                if (melds[i][0] == TYPE_RUN) {
                    // A run qualifies only if it starts at rank 1 or 7, so it holds a 1 or a 9
                    // (1-2-3 or 7-8-9).
                    flag = melds[i][1] % (byte)10 == 1 || melds[i][1] % (byte)10 == 7;
                } else {
                    flag = melds[i][1] > (byte)30 || 
                        (melds[i][1] < (byte)30 && (melds[i][1] % (byte)10 == 1 || 
                                                         melds[i][1] % (byte)10 == 9));
                }
            }
            
            return flag;
        }
    }
    
    /**
     * Checks that every meld is a suited meld containing a terminal.
     * @return true if only terminal tiles present
     */
    private boolean isTerminalsOnly() {
        if (melds.length < 1) {
            return false;
        } else {
            boolean flag = true;
            
            for (byte i = 0; flag && i < melds.length; i++) {
                if (melds[i][0] == TYPE_RUN) {
                    flag = melds[i][1] % (byte)10 == 1 || melds[i][1] % (byte)10 == 7;
                } else {
                    // Unlike isMixedTerminals, honor sets fail here.
                    flag = melds[i][1] < (byte)30 && (melds[i][1] % (byte)10 == 1 || 
                                                           melds[i][1] % (byte)10 == 9);
                }
            }
            
            return flag;
        }
    }
    
    /**
     * Checks for runs starting at 1, 4 and 7 in the same suit.
     * @return true if the three runs are present
     */
    private boolean hasPureStraight() {
        if (melds.length < 1) {
            return false;
        } else {
            boolean flag = false;
            byte[][] bytes = new byte[0][];
            
            for (byte i = 0; i < melds.length; i++) {
                // Keeps runs starting at rank 1, 4 or 7 (rank % 3 == 1). For example, 11, 14, 17
                // match within the suit coded 11 to 19.
                if (melds[i][0] == TYPE_RUN && melds[i][1] % (byte)10 % (byte)3 == 1) {
                    bytes = ByteArrays.appendRow(bytes, melds[i]);
                }
            }
            
            if (bytes.length >= 3) {
                ByteArrays.sortRowsByColumn(bytes, (byte)1);
                Vector vector = new Vector();
                
                for (byte j = 0; j < bytes.length; j++) {
                    vector.addElement(new Byte(bytes[j][1]));
                }
                
                flag = vector.contains(new Byte((byte)1)) && vector.contains(new Byte((byte)4)) && 
                    vector.contains(new Byte((byte)7)) || 
                    vector.contains(new Byte((byte)11)) && vector.contains(new Byte((byte)14)) && 
                    vector.contains(new Byte((byte)17)) || 
                    vector.contains(new Byte((byte)21)) && vector.contains(new Byte((byte)24)) && 
                    vector.contains(new Byte((byte)27));
            }
            
            return flag;
        }
    }
    
    /**
     * Checks for two identical runs.
     * @return true if identical runs detected
     */
    private boolean hasIdenticalRuns() {
        if (melds.length < 1) {
            return false;
        } else {
            boolean flag = false;
            byte[][] bytes = new byte[0][];
            
            for (byte i = 0; i < melds.length; i++) {
                if (melds[i][0] == TYPE_RUN) {
                    bytes = ByteArrays.appendRow(bytes, melds[i]);
                }
            }
            
            if (bytes.length >= 2) {
                ByteArrays.sortRowsByColumn(bytes, (byte)1);
                
                for (byte i = 0; !flag && i < bytes.length - 1; i++) {
                    // Sorting puts identical runs next to each other, so one pass finds them.
                    flag = bytes[i][1] == bytes[i + 1][1];
                }
            }
            
            return flag;
        }
    }
    
    /**
     * Checks for three runs with the same starting number in different suits.
     * @return true if such runs detected
     */
    private boolean hasMixedTripleRuns() {
        if (melds.length < 1) {
            return false;
        } else {
            boolean flag = false;
            byte[][] bytes = new byte[0][];
            
            for (byte i = 0; i < melds.length; i++) {
                if (melds[i][0] == TYPE_RUN) {
                    bytes = ByteArrays.appendRow(bytes, melds[i]);
                }
            }
            
            if (bytes.length > 2) {
                ByteArrays.sortRowsByColumn(bytes, (byte)1);
                
                for (byte i = 0; !flag && i < bytes.length - 2; i++) {
                    byte j = (byte)(i + 1);
                    
                    for (; !flag && j < bytes.length - 1; j++) {
                        byte k = (byte)(i + 2);
                        
                        for (; !flag && k < bytes.length; k++) {
                            // Rows i, j and k must share a rank. Only the suits of i and j, and of
                            // j and k, are compared. For example, runs 3, 13, 23 match.
                            flag = bytes[i][1] % (byte)10 == bytes[j][1] % (byte)10 && 
                                bytes[i][1] % (byte)10 == bytes[k][1] % (byte)10 && 
                                bytes[i][1] / (byte)10 != bytes[j][1] / (byte)10 && 
                                bytes[j][1] / (byte)10 != bytes[k][1] / (byte)10;
                        }
                    }
                }
            }
            
            return flag;
        }
    }
    
    /**
     * Checks for all simples (no terminals and no honors).
     * @return true if all simples present
     */
    private boolean isAllSimples() {
        if (melds.length < 1) {
            return false;
        } else {
            boolean flag = true;
            
            for (byte i = 0; flag && i < melds.length; i++) {
                switch (melds[i][0]) {
                    case 1:
                        // Runs starting at 1 or 7 contain a terminal and fail. Kind 4 rows are not
                        // checked.
                        flag = melds[i][1] % (byte)10 != 1 && melds[i][1] % (byte)10 != 7;
                        break;
                    case 2:
                    case 3:
                    case 5:
                        flag = melds[i][1] <= (byte)30 && 
                            melds[i][1] % (byte)10 != 1 && melds[i][1] % (byte)10 != 9;
                        break;
                    case 4:
                    default:
                        break;
                }
            }
            
            return flag;
        }
    }
    
    /**
     * Checks for exactly one pair and no triplets.
     * @return true if pattern present
     */
    private boolean isAllRunsWithPair() {
        if (melds.length < 1) {
            return false;
        } else {
            // True with exactly one pair row and no kind-2 rows; runs and kongs are allowed.
            return (countPairs() == (byte)1 && countTriplets() == 0);
        }
    }
    
    /**
     * Counts triplet melds.
     * @return triplet count
     */
    private byte countTriplets() {
        return countMeldsOfType(TYPE_TRIPLET);
    }
    
    /**
     * Counts total number of pairs.
     * @return total pair count
     */
    private byte countPairs() {
        return countMeldsOfType(TYPE_PAIR);
    }
    
    /**
     * Counts melds of specified type.
     * @param type meld type
     * @return count of melds with given type
     */
    private byte countMeldsOfType(byte type) {
        byte count = 0;
        
        for (byte i = 0; i < melds.length; i++) {
            if (melds[i][0] == type) {
                count++;
            }
        }
        
        return count;
    }
    
    /**
     * Checks if player has East wind.
     * @return true if East wind present
     */
    private boolean hasEastWind() {
        return containsTile((byte)31);
    }
    
    /**
     * Checks if player has South wind.
     * @return true if South wind present
     */
    private boolean hasSouthWind() {
        return containsTile((byte)32);
    }
    
    /**
     * Checks if player has West wind.
     * @return true if West wind present
     */
    private boolean hasWestWind() {
        return containsTile((byte)33);
    }
    
    /**
     * Checks if player has North wind.
     * @return true if North wind present
     */
    private boolean hasNorthWind() {
        return containsTile((byte)34);
    }
    
    /**
     * Checks if player has White Dragon.
     * @return true if White Dragon present
     */
    private boolean hasWhiteDragon() {
        return containsTile((byte)43);
    }
    
    /**
     * Checks if player has Green Dragon.
     * @return true if Green Dragon present
     */
    private boolean hasGreenDragon() {
        return containsTile((byte)42);
    }
    
    /**
     * Checks if player has Red Dragon.
     * @return true if Red Dragon present
     */
    private boolean hasRedDragon() {
        return containsTile((byte)41);
    }
    
    /**
     * Checks if hand contains a triplet or kong of a specific tile.
     * @param tile tile to look for
     * @return true if tile found
     */
    private boolean containsTile(byte tile) {
        boolean flag = false;
        
        for (byte i = 0; i < melds.length; i++) {
            // Only triplets and kongs count; a pair or run holding the tile does not.
            if ((melds[i][0] == TYPE_TRIPLET || melds[i][0] == TYPE_KONG) && melds[i][1] == tile) {
                flag = true;
                break;
            }
        }
        
        return flag;
    }
    
    /**
     * Counts total number of kongs.
     * @return count of kongs
     */
    private int countKongs() {
        int n = 0;
        
        for (byte i = 0; i < melds.length; i++) {
            if (melds[i][0] == TYPE_KONG) {
                n++;
            }
        }
        
        return n;
    }
    
    /**
     * Sets first-turn flag.
     * @param flag true if won on the first turn
     */
    public void setFirstTurn(boolean flag) {
        firstTurn = flag;
    }
    
    /**
     * Checks if won on the first turn.
     * @return true if first turn
     */
    private boolean isFirstTurn() {
        return firstTurn;
    }
    
    /**
     * Sets last-tile self-drawn flag.
     * @param flag true if the last tile was self-drawn
     */
    public void setLastTileSelfDrawn(boolean flag) {
        lastTileSelfDrawn = flag;
    }
    
    /**
     * Checks if the last tile was self-drawn.
     * @return true if last tile self-drawn
     */
    private boolean isLastTileSelfDrawn() {
        return lastTileSelfDrawn;
    }
    
    /**
     * Sets last-tile discarded flag.
     * @param flag true if won on the last discard
     */
    public void setLastTileDiscarded(boolean flag) {
        lastTileDiscarded = flag;
    }
    
    /**
     * Checks if won on the last discard.
     * @return true if last tile discarded
     */
    private boolean isLastTileDiscarded() {
        return lastTileDiscarded;
    }
    
    /**
     * Calculates total fan value for the hand and fills the explanations table.
     * @param selfDrawn true if the winner drew the winning tile
     * @return total fan value
     */
    public byte calculateFan(boolean selfDrawn) {
        // explanations is static, so every calculator shares one table. It is cleared on each call
        // and then holds only the latest call's entries, keyed by fan index with the display text
        // as value.
        if (explanations == null) {
            explanations = new Hashtable(50);
        } else {
            explanations.clear();
        }
        
        // Summed in an int and capped at 127 on return, so a big hand cannot wrap negative.
        int total = 0;
        // bonus collects one fan per seat-wind set and per dragon set. It is reported once, under
        // key 7, at the end. For example, a seat-wind set plus a red-dragon set give bonus 2, and
        // "%U" becomes "2".
        byte bonus = 0;
        
        if (isFirstTurn()) {
            total += 8;
            // Key 11 + 26 is 37.
            explanations.put(new Integer(11 + 26), TextResources.getYakuName(11 + 26));
        }
        
        if (hand.isReady()) {
            total++;
            explanations.put(new Integer(0), TextResources.getYakuName(0));
        }
        
        // Needs both a concealed hand and selfDrawn true.
        if (hand.isConcealed() && selfDrawn) {
            total++;
            explanations.put(new Integer(1), TextResources.getYakuName(1));
        }
        
        if (isLastTileSelfDrawn()) {
            total++;
            explanations.put(new Integer(4), TextResources.getYakuName(4));
        }
        
        if (isLastTileDiscarded()) {
            total++;
            explanations.put(new Integer(5), TextResources.getYakuName(5));
        }
        
        // The special-hand flag adds 32 and skips every pattern check below. The first-turn,
        // ready, concealed self-drawn and last-tile fan above are already in total.
        if (hasThirteenOrphans()) {
            total += 32;
            explanations.put(new Integer(36), TextResources.getYakuName(36));
        } else {
            if (hasSeatWind()) {
                bonus++;
            }
            
            if (isAllRunsWithPair()) {
                total++;
                explanations.put(new Integer(9), TextResources.getYakuName(9));
            }
            
            if (isAllSimples()) {
                total++;
                explanations.put(new Integer(10), TextResources.getYakuName(10));
            }
            
            if (isMixedTerminals()) {
                if (hand.isConcealed()) {
                    total += 2;
                    explanations.put(new Integer(11), 
                        TextResources.replaceFirst(TextResources.getYakuName(11), "%U", "2"));
                } else {
                    total++;
                    explanations.put(new Integer(11), 
                        TextResources.replaceFirst(TextResources.getYakuName(11), "%U", "1"));
                }
            }
            
            if (hasPureStraight()) {
                if (hand.isConcealed()) {
                    total += 2;
                    explanations.put(new Integer(12), 
                        TextResources.replaceFirst(TextResources.getYakuName(12), "%U", "2"));
                } else {
                    total++;
                    explanations.put(new Integer(12), 
                        TextResources.replaceFirst(TextResources.getYakuName(12), "%U", "1"));
                }
            }
            
            if (hasMixedTripleRuns()) {
                if (hand.isConcealed()) {
                    total += 2;
                    explanations.put(new Integer(13), 
                        TextResources.replaceFirst(TextResources.getYakuName(13), "%U", "2"));
                } else {
                    total++;
                    explanations.put(new Integer(13), 
                        TextResources.replaceFirst(TextResources.getYakuName(13), "%U", "1"));
                }
            }
            
            if (hand.hasBonusTiles()) {
                total += 2;
                explanations.put(new Integer(15), TextResources.getYakuName(15));
                
                // The extra 8 needs fewer than two draws and selfDrawn false. It is checked only
                // when bonus tiles have already scored.
                if (hand.getDrawCount() < 2 && !selfDrawn) {
                    total += 8;
                    // Key 11 + 27 is 38.
                    explanations.put(new Integer(11 + 27), TextResources.getYakuName(11 + 27));
                }
            }
            
            // For a concealed hand, selfDrawn alone gives 32. Otherwise four concealed triplets
            // or kongs give 32 and three give 2. Open hands score four kongs separately and then
            // exactly one of 8, 5 or 2, depending on terminal content.
            if (isAllTriplets()) {
                if (hand.isConcealed()) {
                    if (selfDrawn) {
                        total += 32;
                        explanations.put(new Integer(29), TextResources.getYakuName(29));
                    } else if (hasFourConcealedPungs()) {
                        total += 32;
                        explanations.put(new Integer(29), TextResources.getYakuName(29));
                    } else if (hasThreeConcealedPungs()) {
                        total += 2;
                        explanations.put(new Integer(16), TextResources.getYakuName(16));
                    }
                } else {
                    if (countKongs() == 4) {
                        total += 8;
                        explanations.put(new Integer(30), TextResources.getYakuName(30));
                    }
                    
                    if (isAllTerminals()) {
                        total += 8;
                        explanations.put(new Integer(27), TextResources.getYakuName(27));
                    } else if (isAllTerminalNumbers()) {
                        total += 5;
                        explanations.put(new Integer(25), TextResources.getYakuName(25));
                    } else {
                        total += 2;
                        explanations.put(new Integer(17), TextResources.getYakuName(17));
                    }
                }
            } else if (hasThreeConcealedPungs()) {
                // Reached only when isAllTriplets fails, so three concealed sets are never scored
                // twice under key 16.
                total += 2;
                explanations.put(new Integer(16), TextResources.getYakuName(16));
            }
            
            if (countKongs() == 3) {
                total += 2;
                explanations.put(new Integer(21), TextResources.getYakuName(21));
            }
            
            if (isSevenPairs()) {
                if (isAllTerminalNumbers()) {
                    total += 5;
                    explanations.put(new Integer(25), TextResources.getYakuName(25));
                } else {
                    total += 2;
                    explanations.put(new Integer(18), TextResources.getYakuName(18));
                }
            }
            
            if (isTerminalsOnly()) {
                if (hand.isConcealed()) {
                    total += 3;
                    explanations.put(new Integer(19), 
                        TextResources.replaceFirst(TextResources.getYakuName(19), "%U", "3"));
                } else {
                    total += 2;
                    explanations.put(new Integer(19), 
                        TextResources.replaceFirst(TextResources.getYakuName(19), "%U", "2"));
                }
            }
            
            if (isHalfFlush()) {
                total += 2;
                explanations.put(new Integer(20), TextResources.getYakuName(20));
            }
            
            if (isLittleThreeDragons()) {
                total += 2;
                explanations.put(new Integer(24), TextResources.getYakuName(24));
            }
            
            // The two checks are exclusive. Two pairs of identical runs score 3, and the single
            // identical pair's 1 is then not added.
            if (hasTwoIdenticalRunPairs()) {
                total += 3;
                explanations.put(new Integer(22), TextResources.getYakuName(22));
            } else if (hasIdenticalRuns()) {
                total++;
                explanations.put(new Integer(8), TextResources.getYakuName(8));
            }
            
            if (hasMixedTriplePungs()) {
                total += 3;
                explanations.put(new Integer(23), TextResources.getYakuName(23));
            }
            
            if (isFullFlush()) {
                if (hand.isConcealed()) {
                    total += 6;
                    explanations.put(new Integer(26), 
                        TextResources.replaceFirst(TextResources.getYakuName(26), "%U", "6"));
                } else {
                    total += 5;
                    explanations.put(new Integer(26), 
                        TextResources.replaceFirst(TextResources.getYakuName(26), "%U", "5"));
                }
                
                // These 32-fan patterns are checked only inside a full flush, so every row shares
                // one suit and the rank comparisons stay within it.
                if (isStraightRunPattern()) {
                    total += 32;
                    explanations.put(new Integer(35), TextResources.getYakuName(35));
                }
                
                if (isFixedSequencePattern()) {
                    total += 32;
                    explanations.put(new Integer(34), TextResources.getYakuName(34));
                }
            }
            
            if (isSmallFourWinds()) {
                total += 8;
                explanations.put(new Integer(31), TextResources.getYakuName(31));
            }
            
            if (isAllGreen()) {
                total += 32;
                explanations.put(new Integer(33), TextResources.getYakuName(33));
            }
            
            if (isAllHonors()) {
                total += 32;
                explanations.put(new Integer(32), TextResources.getYakuName(32));
            }
            
            // A set of each dragon scores 32 here, and then no dragon adds to bonus.
            if (hasThreeDragons()) {
                total += 32;
                explanations.put(new Integer(28), TextResources.getYakuName(28));
            } else {
                if (hasRedDragon()) {
                    bonus++;
                }
                
                if (hasGreenDragon()) {
                    bonus++;
                }
                
                if (hasWhiteDragon()) {
                    bonus++;
                }
            }
            
            if (hasAllWinds()) {
                total += 64;
                explanations.put(new Integer(40), TextResources.getYakuName(40));
            }
            
            if (bonus > 0) {
                total += bonus;
                explanations.put(new Integer(7), 
                    TextResources.replaceFirst(TextResources.getYakuName(7), "%U", bonus + ""));
            }
        }
        
        return (byte) Math.min(total, 127);
    }
    
    /**
     * Checks for one pair with every other meld a triplet or kong.
     * @return true if no runs and exactly one pair
     */
    private boolean isAllTriplets() {
        if (melds.length < 1) {
            return false;
        }
        boolean flag = false;
        
        if (countPairs() == 1) {
            flag = true;
            
            for (byte i = 0; flag && i < melds.length; i++) {
                // Allows no runs, and exactly one pair follows from the check above.
                flag = melds[i][0] == TYPE_TRIPLET || melds[i][0] == TYPE_KONG || melds[i][0] == TYPE_PAIR;
            }
        }
        
        return flag;
    }
    
    /**
     * Checks for more than two concealed triplets or kongs.
     * @return true if three or more present
     */
    private boolean hasThreeConcealedPungs() {
        if (melds.length < 1) {
            return false;
        }
        byte[][] bytes = new byte[0][];
        
        for (byte i = 0; i < melds.length; i++) {
            // Column 2 equal to 0 marks a concealed set, and only those are counted.
            if ((melds[i][0] == TYPE_TRIPLET || melds[i][0] == TYPE_KONG) && melds[i][2] == (byte)0) {
                bytes = ByteArrays.appendRow(bytes, melds[i]);
            }
        }
        
        return bytes.length > 2;
    }
    
    /**
     * Checks for more than three concealed triplets or kongs.
     * @return true if four or more present
     */
    private boolean hasFourConcealedPungs() {
        if (melds.length < 1) {
            return false;
        }
        byte[][] bytes = new byte[0][];
        
        for (byte i = 0; i < melds.length; i++) {
            if ((melds[i][0] == TYPE_TRIPLET || melds[i][0] == TYPE_KONG) && melds[i][2] == (byte)0) {
                bytes = ByteArrays.appendRow(bytes, melds[i]);
            }
        }
        
        return bytes.length > 3;
    }
    
    /**
     * Checks for three concealed suited triplets of the same number in different suits.
     * @return true if such triplets present
     */
    private boolean hasMixedTriplePungs() {
        boolean flag = false;
        
        if (melds.length < 1) {
            return false;
        }
        ByteArrays.sortRowsByColumn(melds, (byte)1);
        byte[][] bytes = new byte[0][];
        
        // The loop stops at the first honor row, relying on the sort just done. Kongs (kind 5) are
        // not included. For example, concealed triplets 5, 15, 25 match.
        for (byte i = 0; i < melds.length && melds[i][1] < (byte)30; i++) {
            if (melds[i][0] == TYPE_TRIPLET && melds[i][2] == (byte)0) {
                bytes = ByteArrays.appendRow(bytes, melds[i]);
            }
        }
        
        if (bytes.length > 2) {
            for (byte i = 0; !flag && i < bytes.length - 2; i++) {
                for (byte j = (byte)(i + 1); !flag && j < bytes.length - 1; j++) {
                    byte k = (byte)(j + 1);
                    
                    for (; !flag && k < bytes.length; k++) {
                        flag = bytes[i][1] % (byte)10 == bytes[j][1] % (byte)10 && 
                            bytes[i][1] % (byte)10 == bytes[k][1] % (byte)10 && 
                            bytes[i][1] / (byte)10 != bytes[j][1] / (byte)10 && 
                            bytes[j][1] / (byte)10 != bytes[k][1] / (byte)10;
                    }
                }
            }
        }
        
        return flag;
    }
}
