/*
 * Keeps a wall of 136 tile values in a byte array with two draw counters: one reads upward from
 * index 0 and one reads downward from index 135. It also keeps a seat value that cycles 0..3. The
 * constructor fills four copies of each value and shuffles, and shuffle resets both counters. The
 * favor and arrange methods take player 0 or 1, whose hand positions are fixed wall indices, and
 * swap tiles in place. Most arrange methods build rows of {value, wanted count}, keep a position
 * that already matches a row with count left, and otherwise swap in the first match found
 * elsewhere in the wall. Because they swap in place, they only shape a hand if they run before
 * drawing reaches those indices.
 */
package app.game;

import app.util.ByteArrays;
import java.util.Random;

public class DeckState {

    /**
     * drawBack reads this as an offset back from index 135, so the first back draw returns
     * tiles[135]. Being a byte, it wraps to -128 on its 128th increment.
     */
    private byte tailDrawn = 0; //tiles drawn from the back of the wall
    /**
     * Holds 136 values once the constructor runs. shuffle and the favor and arrange methods
     * reorder it in place, and the getters read it directly.
     */
    private byte[] tiles = null; //tile order of the wall
    /**
     * Index of the next drawFront read. It counts up from 0 separately from tailDrawn and returns
     * to 0 on each shuffle.
     */
    private short frontDrawn = 0;

    //cycles through 0..3
    private byte seatWind = 0;

    //preset hands of 14 tiles each
    public static byte[][] patternTable = new byte[][]{
            new byte[]{4, 5, 6, 7, 8, 9, 11, 11, 11, 28, 28, 28, 29, 29},
            new byte[]{4, 5, 6, 7, 8, 9, 11, 11, 11, 28, 28, 28, 29, 29},
            new byte[]{1, 2, 3, 6, 6, 16, 17, 18, 27, 28, 29, 42, 42, 42},
            new byte[]{-2, -2, -2, 15, 15, 15, 23, 24, 25, 27, 28, 29, 29, 26},
            new byte[]{2, 3, 4, 7, 8, 9, 18, 18, 18, 24, 25, 26, 27, 27},
            new byte[]{11, 11, 11, 24, 25, 26, 27, 27, 27, 29, 29, 43, 43, 29},
            new byte[]{12, 13, 14, 13, 14, 15, 41, 41, 16, 17, 43, 43, 43, 18},
            new byte[]{6, 6, 7, 7, 8, 8, 29, 29, 43, 43, 43, 41, 41, 41},
            new byte[]{1, 1, 2, 2, 3, 3, 12, 13, 14, 25, 26, 27, 28, 28},
            new byte[]{2, 3, 4, 5, 6, 7, 19, 19, 21, 22, 23, 27, 28, 29},
            new byte[]{4, 5, 6, 6, 7, 8, 12, 13, 14, 25, 26, 27, 28, 28},
            new byte[]{1, 1, 1, 9, 9, 11, 12, 13, 21, 22, 23, 34, 34, 34},
            new byte[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 11, 11, 21, 22, 23},
            new byte[]{1, 2, 3, 5, 5, 11, 12, 13, 21, 22, 23, 43, 43, 43},
            new byte[]{4, 5, 6, 7, 8, 9, 9, 9, 9, 11, 12, 13, 18, 18},
            new byte[]{4, 5, 6, 7, 8, 9, 11, 11, 11, 28, 28, 28, 29, 29},
            new byte[]{2, 2, 2, 11, 11, 11, 23, 23, 23, 23, 24, 25, 29, 29},
            new byte[]{2, 2, 2, 11, 11, 11, 23, 23, 23, 33, 33, 33, 41, 41},
            new byte[]{2, 2, 8, 8, 25, 25, 26, 26, 28, 28, 31, 31, 43, 43},
            new byte[]{1, 1, 7, 8, 9, 11, 12, 13, 21, 22, 23, 27, 28, 29},
            new byte[]{3, 3, 3, 4, 4, 4, 6, 7, 8, 34, 34, 41, 41, 41},
            new byte[]{-22, -22, -22, -15, -15, -15, -19, -19, -19, 3, 3, 3, 1, 1},
            new byte[]{1, 1, 2, 2, 3, 3, 12, 12, 13, 13, 14, 14, 28, 28},
            new byte[]{3, 3, 3, 13, 13, 13, 23, 23, 23, 26, 26, 26, 29, 29},
            new byte[]{5, 6, 7, 19, 19, 19, 41, 41, 42, 42, 42, 43, 43, 43},
            new byte[]{9, 9, 9, 21, 21, 21, 29, 29, 29, 33, 33, 42, 42, 42},
            new byte[]{21, 21, 22, 22, 23, 23, 24, 24, 24, 25, 25, 26, 27, 28},
            new byte[]{1, 1, 1, 21, 21, 21, 29, 29, 29, 11, 11, 19, 19, 19},
            new byte[]{1, 2, 3, 12, 12, 41, 41, 41, 42, 42, 42, 43, 43, 43},
            new byte[]{1, 1, 1, 12, 12, 12, 15, 15, 15, 24, 24, 24, 34, 34},
            new byte[]{-3, -3, -3, -22, -22, -22, -15, -15, -15, -19, -19, -19, 1, 1},
            new byte[]{2, 2, 2, 31, 31, 31, 32, 32, 32, 33, 33, 33, 34, 34},
            new byte[]{31, 31, 32, 32, 33, 33, 34, 34, 41, 41, 42, 42, 43, 43},
            new byte[]{22, 22, 23, 23, 24, 24, 26, 26, 26, 28, 28, 42, 42, 42},
            new byte[]{12, 12, 13, 13, 14, 14, 15, 15, 16, 16, 17, 17, 18, 18},
            new byte[]{1, 1, 1, 2, 3, 4, 5, 6, 7, 8, 9, 9, 9, 9},
            new byte[]{1, 9, 21, 29, 11, 19, 31, 32, 33, 34, 41, 42, 43, 1},

            new byte[]{2, 3, 4, 6, 7, 8, 28, 28, 28, 19, 19, 32, 32, 32},
            new byte[]{2, 2, 2, 11, 11, 11, 23, 23, 23, 23, 24, 25, 29, 29},
            new byte[]{4, 5, 6, 7, 8, 9, 11, 11, 11, 28, 28, 28, 29, 29},
            new byte[]{19, 19, 31, 31, 31, 32, 32, 32, 33, 33, 33, 34, 34, 34}
    };

    //wall indices of each player's hand slots

    private byte[][] playerSlots = new byte[][]{
            new byte[]{0, 1, 2, 3, 8, 9, 10, 11, 16, 17, 18, 19, 24},
            new byte[]{4, 5, 6, 7, 12, 13, 14, 15, 20, 21, 22, 23, 25}};

    /**
     * Builds the unshuffled wall, then shuffles it. The given seat value is stored without a range
     * check, and nextSeat only wraps it when it equals exactly 3.
     */
    public DeckState(byte seatWind) {
        tailDrawn = 0;
        frontDrawn = 0;

        this.seatWind = seatWind;

        // 136 slots hold four copies each of 34 values, as the formula below shows.
        tiles = new byte[136];
        for (short x = 0; x < 136; x++) {

            // Indices 0..107 use (x/36)*10 + (x%36)/4 + 1, so each block of 36 gives 1..9, 11..19
            // or 21..29, with four neighbouring indices per value (x=37 gives 10+0+1=11). Indices
            // 108..123 give x/4+4, which is 31..34 (108/4+4=31). Indices 124..135 give x/4+10,
            // which is 41..43 (135/4+10=43).
            tiles[x] = x <= 123 ? (x <= 107 ? (byte) (((x / 36) * 10) + ((x % 36) / 4) + 1) : (byte) ((x / 4) + 4)) : (byte) ((x / 4) + 10);
        }
        // Randomizes the order built above and zeroes both draw counters, so a new wall starts
        // with nothing drawn.
        shuffle();
    }


    /**
     * Returns the live array, not a copy, so a caller's writes change what later draws return.
     */
    public byte[] getTiles() {
        return tiles;
    }

    /**
     * Equals the number of front draws since the last shuffle.
     */
    public short getFrontDrawn() {
        return frontDrawn;
    }

    /**
     * The post-increment returns tiles[frontDrawn] and then advances. A 137th front draw without a
     * shuffle throws ArrayIndexOutOfBoundsException.
     */
    public byte drawFront() {
        return tiles[frontDrawn++];
    }

    /**
     * Steps the seat through 0, 1, 2, 3 and back to 0.
     */
    public void nextSeat() {
        if (seatWind == 3) {
            seatWind = 0;
            // The return stops the increment below from turning the fresh 0 into 1.
            return;
        }

        seatWind++;
    }

    public byte getSeatWind() {
        return seatWind;
    }

    /**
     * Reads any wall index directly and ignores both draw counters. An index outside 0..135
     * throws.
     */
    public byte tileAt(short x) {

        return tiles[x];
    }

    public byte getTailDrawn() {
        return tailDrawn;
    }

    /**
     * Reads from the end: the first call returns tiles[135] and the second tiles[134]. The index
     * is 135 minus the number of back draws made before this call.
     */
    public byte drawBack() {

        return tiles[135 - (tailDrawn++)];
    }

    /**
     * From the last index down, each index is swapped with a random index at or below it, so every
     * order is equally likely. Both draw counters then go back to zero so draws restart from both
     * ends of the new order.
     */
    public void shuffle() {
        // Each call makes a new unseeded Random, so the order differs from run to run and can't be
        // replayed.
        Random random = new Random();

        // Stops at x = 1 because at x = 0 the only candidate is the index itself.
        for (short x = (short) (tiles.length - 1); x > 0; x--) {

            // nextInt(x + 1) gives 0..x inclusive, so a tile may stay where it is, which the even
            // spread of orders needs.
            short y = (short) random.nextInt(x + 1);
            byte tempTile = tiles[x];
            tiles[x] = tiles[y];
            tiles[y] = tempTile;
        }
        // also reset at shuffle
        tailDrawn = 0;
        frontDrawn = 0;
    }

    /**
     * Moves up to eight tiles of one randomly chosen suit into the player's thirteen positions. It
     * walks the positions in order and takes, for each one, the match nearest the back of the
     * wall. The current tile isn't checked first, so a position already in that suit can still be
     * swapped. player must be 0 or 1, the only rows of playerSlots.
     */
    public void favorSuit(byte player) {

        // Suit 0, 1 or 2 is the tens digit, matching values 1..9, 11..19 or 21..29. Values 31..34
        // and 41..43 are never favored.
        byte suit = (byte) new Random().nextInt(3);
        // At most eight positions change, so at least five of the thirteen keep their shuffled
        // tiles.
        int swapCount = 8;

        byte[] slotArray = playerSlots[player];
        // swapped rises only when a swap happens. The loop also ends after the last position, even
        // with fewer than eight swaps.
        for (short x = 0, swapped = 0; x < slotArray.length && swapped < swapCount; x++) {

            // Scans from index 135 down to just after the position, so only later indices give up
            // a tile, and these can be the other player's positions. For position 24, indices
            // 135..25 are searched.
            for (int y = tiles.length - 1; y > slotArray[x]; y--) {

                //the tens digit of a tile is its suit
                if ((byte) (tiles[y] / 10) == suit) {

                    // Swapping rather than overwriting keeps exactly four copies of each value in
                    // the wall.
                    byte tempVal = tiles[slotArray[x]];
                    tiles[slotArray[x]] = tiles[y];
                    tiles[y] = tempVal;

                    swapped++;
                    // Stopping at the first match gives each position at most one swap.
                    break;
                }
            }
        }
    }

    /**
     * Shapes the player's fourteen positions toward four groups of three equal values and one
     * pair. The values are distinct, chosen at random from tiles beyond index 27. Two random
     * reductions lower the wanted total from 14 to 12, so some positions keep their shuffled
     * tiles.
     */
    public void arrangeMelds(byte player) {

        //entries are {tile, count}
        byte[][] options = new byte[][]{new byte[]{-1, 3}, new byte[]{-1, 3},
                new byte[]{-1, 3}, new byte[]{-1, 3}, new byte[]{-1, 2}};

        Random random = new Random();

        //randomly lowers some of the counts
        for (int z = 0; z < 2; z++) {

            // Both reductions always apply, because no count starts below 2. A row hit twice drops
            // by two, for example from 3 to 1.
            byte randomIndex = (byte) random.nextInt(options.length);

            if (options[randomIndex][1] > 0) {
                options[randomIndex][1]--;
            }
        }


        for (byte y = 0; y < options.length; y++) {

            // The value comes from indices 28..135, outside both players' positions, so at least
            // one copy lies beyond the hands when it is picked.
            options[y][0] = pickRandomWallTile();

            //check for duplicates
            for (int z = 0; z < y; z++) {

                // Rows must hold distinct values. On a repeat the value is redrawn, and the reset
                // below rechecks it against every earlier row.
                if (options[y][0] == options[z][0]) {

                    options[y][0] = pickRandomWallTile();

                    //restart the check from the first entry
                    z = -1;
                }
            }
        }

        // Player 0's thirteen positions plus index 26, or player 1's plus index 27, give fourteen
        // positions. player must be 0 or 1, or playerSlots throws.
        byte[] slotArray = ByteArrays.appendByte(playerSlots[player], player == 0 ? (byte) 26 : 27);
        // Caps matched positions at 14. count rises by one for each position that ends up holding
        // a wanted value, so it can't pass the sum of the counts, which is 12 after the
        // reductions.
        short optionCount = 14;
        short count = 0;

        //for each slot, swap in a wanted tile from further along the wall
        for (short x = 0; x < slotArray.length; x++) {

            if (count >= optionCount) {
                break;
            }

            //keep the slot if it already holds a wanted tile
            int z = 0;
            for (; z < options.length; z++) {

                // A row matches only while its count is above zero, so a fourth copy of a value
                // wanted three times counts as unwanted and gets swapped out.
                if (tiles[slotArray[x]] == options[z][0] && options[z][1] > 0) {

                    options[z][1]--;
                    count++;
                    break;
                }
            }

            // z reaches options.length only when no row matched, which means the position needs a
            // swap.
            if (options.length == z) {
                // Searches forward from just after the position to index 135. Positions come in
                // ascending order, so earlier, already settled positions are never disturbed.
                // Later positions of this player are checked again when the loop reaches them, but
                // the other player's positions in range can lose tiles.
                for (short y = (short) (slotArray[x] + 1); y < tiles.length; y++) {

                    z = 0;
                    for (; z < options.length; z++) {
                        if (tiles[y] == options[z][0] && options[z][1] > 0) {

                            // The displaced tile goes to the donor index, so the wall keeps all
                            // 136 tiles.
                            byte tempVal = tiles[slotArray[x]];
                            tiles[slotArray[x]] = tiles[y];
                            tiles[y] = tempVal;

                            options[z][1]--;
                            count++;
                            break;
                        }
                    }

                    // After a swap z is below options.length, which ends the search. If nothing
                    // matches up to index 135, the position keeps its tile and count doesn't rise.
                    if (z != options.length) {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Runs the same pass as arrangeMelds with seven rows of two, aiming at seven pairs of distinct
     * values. Two reductions bring the wanted total from 14 to 12: one row hit twice leaves six
     * pairs, while two rows hit once leave five pairs and two single copies.
     */
    public void arrangePairs(byte player) {

        //entries are {tile, count}
        byte[][] options = new byte[][]{new byte[]{-1, 2}, new byte[]{-1, 2},
                new byte[]{-1, 2}, new byte[]{-1, 2},
                new byte[]{-1, 2}, new byte[]{-1, 2},
                new byte[]{-1, 2}
        };

        Random random = new Random();

        //randomly lowers some of the counts
        for (int z = 0; z < 2; z++) {

            // Every reduction applies, since counts start at 2 and there are only two reductions.
            byte randomIndex = (byte) random.nextInt(options.length);

            if (options[randomIndex][1] > 0) {
                options[randomIndex][1]--;
            }
        }


        for (byte y = 0; y < options.length; y++) {

            // Taken from indices 28..135, past both hands.
            options[y][0] = pickRandomWallTile();

            //check for duplicates
            for (int z = 0; z < y; z++) {

                // A repeat is redrawn and checked against all earlier rows again.
                if (options[y][0] == options[z][0]) {

                    options[y][0] = pickRandomWallTile();

                    //restart the check from the first entry
                    z = -1;
                }
            }
        }

        // Fourteen positions: thirteen from playerSlots plus index 26 for player 0 or 27 for
        // player 1.
        byte[] slotArray = ByteArrays.appendByte(playerSlots[player], player == 0 ? (byte) 26 : 27);
        // With 12 copies wanted, count stays at 12 or below, so this cap doesn't end the loop
        // before the positions run out.
        short optionCount = 14;
        short count = 0;

        //for each slot, swap in a wanted tile from further along the wall
        for (short x = 0; x < slotArray.length; x++) {

            if (count >= optionCount) {
                break;
            }

            //keep the slot if it already holds a wanted tile
            int z = 0;
            for (; z < options.length; z++) {

                // Only a row with count left can claim the position.
                if (tiles[slotArray[x]] == options[z][0] && options[z][1] > 0) {

                    options[z][1]--;
                    count++;
                    break;
                }
            }

            if (options.length == z) {
                // Forward search from the next index, so settled earlier positions stay put.
                for (short y = (short) (slotArray[x] + 1); y < tiles.length; y++) {

                    z = 0;
                    for (; z < options.length; z++) {
                        if (tiles[y] == options[z][0] && options[z][1] > 0) {

                            byte tempVal = tiles[slotArray[x]];
                            tiles[slotArray[x]] = tiles[y];
                            tiles[y] = tempVal;

                            options[z][1]--;
                            count++;
                            break;
                        }
                    }

                    // A swap leaves z below options.length and ends the search for this position.
                    if (z != options.length) {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Returns the tile at a random index from 28 to 135. nextInt() % 108 lies in -107..107, and
     * Math.abs folds it into 0..107, which fits in a byte. Indices 0..27 are the two players'
     * positions.
     */
    private byte pickRandomWallTile() {
        byte tileIndex = (byte) (Math.abs(new Random().nextInt() % 108));
        return tiles[28 + tileIndex];
    }

    /**
     * Runs the same pass as arrangePairs but without the random reductions, so all seven rows want
     * two copies. count reaches the cap of 14 only when every one of the fourteen positions
     * matches.
     */
    public void arrangeSequences(byte player) {

        //entries are {tile, count}
        byte[][] options = new byte[][]{new byte[]{-1, 2}, new byte[]{-1, 2},
                new byte[]{-1, 2}, new byte[]{-1, 2},
                new byte[]{-1, 2}, new byte[]{-1, 2},
                new byte[]{-1, 2}
        };

        for (byte y = 0; y < options.length; y++) {

            //pick random choice from the wall part
            options[y][0] = pickRandomWallTile();

            //check for duplicates
            for (int z = 0; z < y; z++) {

                // A repeated value is redrawn, and the check restarts from the first row.
                if (options[y][0] == options[z][0]) {

                    options[y][0] = pickRandomWallTile();

                    //restart the check from the first entry
                    z = -1;
                }
            }
        }

        // Fourteen positions, with index 26 or 27 appended as the last.
        byte[] slotArray = ByteArrays.appendByte(playerSlots[player], player == 0 ? (byte) 26 : 27);
        short optionCount = 14;
        short count = 0;

        //for each slot, swap in a wanted tile from further along the wall
        for (short x = 0; x < slotArray.length; x++) {

            if (count >= optionCount) {
                break;
            }

            //keep the slot if it already holds a wanted tile
            int z = 0;
            for (; z < options.length; z++) {

                // A position holding a value whose row still has copies left is kept and counted.
                if (tiles[slotArray[x]] == options[z][0] && options[z][1] > 0) {

                    options[z][1]--;
                    count++;
                    break;
                }
            }

            if (options.length == z) {
                // Searches indices after the position, so earlier positions of this player aren't
                // touched.
                for (short y = (short) (slotArray[x] + 1); y < tiles.length; y++) {

                    z = 0;
                    for (; z < options.length; z++) {
                        if (tiles[y] == options[z][0] && options[z][1] > 0) {

                            byte tempVal = tiles[slotArray[x]];
                            tiles[slotArray[x]] = tiles[y];
                            tiles[y] = tempVal;

                            options[z][1]--;
                            count++;
                            break;
                        }
                    }

                    if (z != options.length) {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Runs the arrangeMelds pass without the reductions: four rows of three and one of two, 14
     * copies for the fourteen positions.
     */
    public void arrangeTriplets(byte player) {

        //entries are {tile, count}
        byte[][] options = new byte[][]{new byte[]{-1, 3}, new byte[]{-1, 3},
                new byte[]{-1, 3}, new byte[]{-1, 3}, new byte[]{-1, 2}};

        for (byte y = 0; y < options.length; y++) {

            // Values come from past both hands, at indices 28..135.
            options[y][0] = pickRandomWallTile();

            //check for duplicates
            for (int z = 0; z < y; z++) {

                if (options[y][0] == options[z][0]) {

                    options[y][0] = pickRandomWallTile();

                    //restart the check from the first entry
                    z = -1;
                }
            }
        }

        // Player 0 gets index 26 as a fourteenth position and player 1 gets index 27.
        byte[] slotArray = ByteArrays.appendByte(playerSlots[player], player == 0 ? (byte) 26 : 27);
        short optionCount = 14;
        short count = 0;

        //for each slot, swap in a wanted tile from further along the wall
        for (short x = 0; x < slotArray.length; x++) {

            if (count >= optionCount) {
                break;
            }

            //keep the slot if it already holds a wanted tile
            int z = 0;
            for (; z < options.length; z++) {

                // Rows with no count left no longer match, so a surplus copy is replaced.
                if (tiles[slotArray[x]] == options[z][0] && options[z][1] > 0) {

                    options[z][1]--;
                    count++;
                    break;
                }
            }

            if (options.length == z) {
                // The first matching tile after the position is swapped in. If there is none, the
                // position keeps its tile.
                for (short y = (short) (slotArray[x] + 1); y < tiles.length; y++) {

                    z = 0;
                    for (; z < options.length; z++) {
                        if (tiles[y] == options[z][0] && options[z][1] > 0) {

                            byte tempVal = tiles[slotArray[x]];
                            tiles[slotArray[x]] = tiles[y];
                            tiles[y] = tempVal;

                            options[z][1]--;
                            count++;
                            break;
                        }
                    }

                    if (z != options.length) {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Aims the player's thirteen positions at one copy each of 1, 9, 11, 19, 21, 29, 31..34 and
     * 41..43, then puts a second copy of one of them at index 26 or 27. The trailing {-1, 1} row
     * never matches, since the constructor builds only values 1..43.
     */
    public void arrangeHonors(byte player) {

        //entries are {tile, count}
        byte[][] options = new byte[][]{new byte[]{1, 1}, new byte[]{9, 1}, new byte[]{11, 1}, new byte[]{19, 1},
                new byte[]{21, 1}, new byte[]{29, 1}, new byte[]{31, 1}, new byte[]{32, 1}, new byte[]{33, 1},
                new byte[]{34, 1}, new byte[]{41, 1}, new byte[]{42, 1}, new byte[]{43, 1}, new byte[]{-1, 1}};

        // Only the thirteen positions; the extra index is handled after the loop.
        byte[] slotArray = playerSlots[player];

        // swapped counts positions that end up holding a wanted value. Thirteen unit rows allow at
        // most thirteen.
        for (short x = 0, swapped = 0; x < slotArray.length && swapped < 13; x++) {

            //keep the slot if it already holds a wanted tile
            int z = 0;
            for (; z < options.length; z++) {

                // Each row wants a single copy, so a second copy of the same value in a later
                // position no longer matches and is swapped out.
                if (tiles[slotArray[x]] == options[z][0] && options[z][1] > 0) {

                    options[z][1]--;
                    swapped++;
                    break;
                }
            }

            if (options.length == z) {

                // The forward search can pull a needed value out of a later position of this
                // player, which is then rechecked when the loop reaches it.
                for (short y = (short) (slotArray[x] + 1); y < tiles.length; y++) {

                    z = 0;
                    for (; z < options.length; z++) {
                        if (tiles[y] == options[z][0] && options[z][1] > 0) {

                            byte tempVal = tiles[slotArray[x]];
                            tiles[slotArray[x]] = tiles[y];
                            tiles[y] = tempVal;

                            options[z][1]--;
                            swapped++;
                            break;
                        }
                    }

                    // The search stops at the first swap. If no copy is found, the position keeps
                    // its tile.
                    if (z != options.length) {
                        break;
                    }
                }
            }
        }

        //move one random tile of the set into the extra slot
        byte drawTileFromPool = options[(byte) new Random().nextInt(13)][0];
        // The pick above is below 13, so the -1 entry is never chosen and the extra slot
        // receives a second copy of one of the thirteen values. If no copy lies past the extra
        // slot, it keeps its tile.
        int slotFront = player == 0 ? 26 : 27;

        // Starts after the extra index, so positions 0..25 and the extra index itself aren't
        // searched. For player 0 this range includes index 27.
        for (short x = (short) (slotFront + 1); x < tiles.length; x++) {

            if (tiles[x] == drawTileFromPool) {

                byte tempVal = tiles[slotFront];
                tiles[slotFront] = tiles[x];
                tiles[x] = tempVal;
                // Only the first copy found is moved.
                break;
            }
        }
    }

    /**
     * Aims the player's thirteen positions at one suit: three copies each of the values ending in
     * 1 and 9, and one each of those ending in 2..8. It then moves one of those nine values into
     * index 26 or 27.
     */
    public void arrangeShuffledSuits(byte player) {
        byte[][] options = new byte[][]{new byte[]{1, 3}, new byte[]{2, 1}, new byte[]{3, 1}, new byte[]{4, 1},
                new byte[]{5, 1}, new byte[]{6, 1}, new byte[]{7, 1}, new byte[]{8, 1}, new byte[]{9, 3},};

        Random random = new Random();
        // Suit 0, 1 or 2 becomes the tens digit added below.
        byte suit = (byte) random.nextInt(3);

        //move the entries into the chosen suit
        for (int z = 0; z < options.length; z++) {

            // With suit 2, rows 1..9 become 21..29. The largest result is 29, well within byte
            // range.
            options[z][0] += (byte) (suit * 10);
        }


        byte[] slotArray = playerSlots[player];

        // The cap of 13 equals the sum of the counts, 3+7+3.
        for (short x = 0, swapped = 0; x < slotArray.length && swapped < 13; x++) {

            //keep the slot if it already holds a wanted tile
            int z = 0;
            for (; z < options.length; z++) {

                // A position already holding a suit value with copies left is kept.
                if (tiles[slotArray[x]] == options[z][0] && options[z][1] > 0) {

                    options[z][1]--;
                    swapped++;
                    break;
                }
            }

            if (options.length == z) {

                // Forward search from the next index; a position with no match ahead keeps its
                // tile.
                for (short y = (short) (slotArray[x] + 1); y < tiles.length; y++) {

                    z = 0;
                    for (; z < options.length; z++) {
                        if (tiles[y] == options[z][0] && options[z][1] > 0) {

                            byte tempVal = tiles[slotArray[x]];
                            tiles[slotArray[x]] = tiles[y];
                            tiles[y] = tempVal;

                            options[z][1]--;
                            swapped++;
                            break;
                        }
                    }

                    if (z != options.length) {
                        break;
                    }
                }
            }
        }

        //move one random tile of the set into the extra slot
        byte drawTileFromPool = options[(byte) random.nextInt(options.length)][0];
        // The value above is picked from all nine rows whatever their remaining counts. For
        // example, the extra index can receive a fourth copy of the value ending in 1 if one lies
        // past it.
        int slotFront = player == 0 ? 26 : 27;

        // Only indices after the extra index are searched, and the first copy found is taken.
        for (short x = (short) (slotFront + 1); x < tiles.length; x++) {

            if (tiles[x] == drawTileFromPool) {

                byte tempVal = tiles[slotFront];
                tiles[slotFront] = tiles[x];
                tiles[x] = tempVal;
                break;
            }
        }
    }

    /**
     * Aims the player's fourteen positions at two copies each of 12..18. There are no random
     * values or reductions, and the counts sum to 14, matching the cap.
     */
    public void arrangeRuns(byte player) {

        byte[][] options = new byte[][]{new byte[]{12, 2}, new byte[]{13, 2}, new byte[]{14, 2}, new byte[]{15, 2},
                new byte[]{16, 2}, new byte[]{17, 2}, new byte[]{18, 2}};

        // Fourteen positions: the player's thirteen plus index 26 or 27.
        byte[] slotArray = ByteArrays.appendByte(playerSlots[player], player == 0 ? (byte) 26 : 27);
        short optionCount = 14;
        short count = 0;

        //for each slot, swap in a wanted tile from further along the wall
        for (short x = 0; x < slotArray.length && count < optionCount; x++) {

            //keep the slot if it already holds a wanted tile
            int z = 0;
            for (; z < options.length; z++) {

                // A position with a wanted value and count left is kept.
                if (tiles[slotArray[x]] == options[z][0] && options[z][1] > 0) {

                    options[z][1]--;
                    count++;
                    break;
                }
            }

            if (options.length == z) {
                // The first match after the position is swapped in. If there is none, the position
                // keeps its tile.
                for (short y = (short) (slotArray[x] + 1); y < tiles.length; y++) {

                    z = 0;
                    for (; z < options.length; z++) {
                        if (tiles[y] == options[z][0] && options[z][1] > 0) {

                            byte tempVal = tiles[slotArray[x]];
                            tiles[slotArray[x]] = tiles[y];
                            tiles[y] = tempVal;

                            options[z][1]--;
                            count++;
                            break;
                        }
                    }

                    if (z != options.length) {
                        break;
                    }
                }
            }
        }
    }


    /**
     * Chooses one of thirteen fixed count tables over values 22, 23, 24, 26, 28 and 42, each
     * summing to 14; the first, for example, wants 2+2+2+2+3+3. It then fills the fourteen
     * positions with the same keep-or-swap pass.
     */
    public void arrangeRandomPattern(byte player) {

        //each entry is {tile, count}
        byte[][][] patterns = new byte[][][]{new byte[][]{{22, 2}, {23, 2}, {24, 2}, {26, 2}, {28, 3}, {42, 3}},
                new byte[][]{{22, 2}, {23, 2}, {24, 2}, {26, 3}, {28, 2}, {42, 3}},
                new byte[][]{{22, 2}, {23, 2}, {24, 2}, {26, 3}, {28, 3}, {42, 2}},
                new byte[][]{{22, 3}, {23, 3}, {24, 3}, {26, 3}, {42, 2}},
                new byte[][]{{22, 3}, {23, 3}, {24, 3}, {26, 2}, {42, 3}},
                new byte[][]{{22, 3}, {23, 3}, {24, 3}, {28, 3}, {42, 2}},
                new byte[][]{{22, 3}, {23, 3}, {24, 3}, {28, 2}, {42, 3}},
                new byte[][]{{22, 4}, {23, 2}, {24, 2}, {28, 3}, {42, 3}},
                new byte[][]{{22, 2}, {23, 4}, {24, 2}, {28, 3}, {42, 3}},
                new byte[][]{{22, 2}, {23, 2}, {24, 4}, {28, 3}, {42, 3}},
                new byte[][]{{22, 4}, {23, 2}, {24, 2}, {26, 3}, {42, 3}},
                new byte[][]{{22, 2}, {23, 4}, {24, 2}, {26, 3}, {42, 3}},
                new byte[][]{{22, 2}, {23, 2}, {24, 4}, {26, 3}, {42, 3}}

        };

        // Picks a table index from 0 to 12 with equal chance.
        byte index = (byte) new Random().nextInt(patterns.length);
        // The tables are built afresh on each call, so the decrements below never carry over to a
        // later call.
        byte[][] options = patterns[index];

        // Fourteen positions, with index 26 for player 0 or 27 for player 1.
        byte[] slotArray = ByteArrays.appendByte(playerSlots[player], player == 0 ? (byte) 26 : 27);
        short optionCount = 14;
        short count = 0;

        //for each slot, swap in a wanted tile from further along the wall
        for (short x = 0; x < slotArray.length && count < optionCount; x++) {

            //keep the slot if it already holds a wanted tile
            int z = 0;
            for (; z < options.length; z++) {

                // A row with copies left claims a position that already holds its value.
                if (tiles[slotArray[x]] == options[z][0] && options[z][1] > 0) {

                    options[z][1]--;
                    count++;
                    break;
                }
            }

            if (options.length == z) {
                // Searches forward from the next index and swaps in the first match.
                for (short y = (short) (slotArray[x] + 1); y < tiles.length; y++) {

                    z = 0;
                    for (; z < options.length; z++) {
                        if (tiles[y] == options[z][0] && options[z][1] > 0) {

                            byte tempVal = tiles[slotArray[x]];
                            tiles[slotArray[x]] = tiles[y];
                            tiles[y] = tempVal;

                            options[z][1]--;
                            count++;
                            break;
                        }
                    }

                    if (z != options.length) {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Aims the player's thirteen positions at values 31..34, starting from three of each. Four
     * random reductions remove 4 copies, or 3 when all four land on one row because the fourth
     * finds it at zero, leaving 8 or 9 copies wanted. Unlike the other arrange methods, the swap
     * search runs from index 135 down toward the position.
     */
    public void arrangeSuits34(byte player) {

        byte[][] options = new byte[][]{new byte[]{31, 3}, new byte[]{32, 3}, new byte[]{33, 3}, new byte[]{34, 3}};

        Random random = new Random();
        for (int z = 0; z < options.length; z++) {

            // A hit on a row already at zero changes nothing, which is the only way a reduction is
            // lost.
            byte randomIndex = (byte) random.nextInt(options.length);

            if (options[randomIndex][1] > 0) {
                options[randomIndex][1]--;
            }
        }

        byte[] slotArray = playerSlots[player];
        // count can't pass the 8 or 9 copies left, so running out of positions is what ends the
        // loop.
        int optionCount = 12;
        int count = 0;

        //for each slot, swap in a wanted tile searching from the back of the wall
        for (short x = 0; x < slotArray.length && count < optionCount; x++) {

            //keep the slot if it already holds a wanted tile
            int z = 0;
            for (; z < options.length; z++) {

                // A position already holding a wanted value with count left is kept.
                if (tiles[slotArray[x]] == options[z][0] && options[z][1] > 0) {

                    options[z][1]--;
                    count++;
                    break;
                }
            }

            if (options.length == z) {
                // Takes the match nearest index 135 and stops short of the position itself, so
                // earlier positions stay as they are.
                for (short y = (short) (tiles.length - 1); y > slotArray[x]; y--) {

                    z = 0;
                    for (; z < options.length; z++) {
                        if (tiles[y] == options[z][0] && options[z][1] > 0) {

                            byte tempVal = tiles[slotArray[x]];
                            tiles[slotArray[x]] = tiles[y];
                            tiles[y] = tempVal;

                            options[z][1]--;
                            count++;
                            break;
                        }
                    }

                    if (z != options.length) {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Runs the keep-or-swap pass over the player's thirteen positions for 41, 42 and 43, starting
     * at three each. All three reductions apply, since a row reaches zero only on its third hit,
     * so 6 copies are wanted.
     */
    public void arrangeSuit4x(byte player) {

        byte[][] options = new byte[][]{new byte[]{41, 3}, new byte[]{42, 3}, new byte[]{43, 3}};

        Random random = new Random();
        for (int z = 0; z < options.length; z++) {

            // Three hits on one row take it from 3 to 0.
            byte randomIndex = (byte) random.nextInt(options.length);

            if (options[randomIndex][1] > 0) {
                options[randomIndex][1]--;
            }
        }

        byte[] slotArray = playerSlots[player];
        // count stops at the 6 copies wanted, so this cap of 9 isn't reached.
        int optionCount = 9;
        short count = 0;

        //for each slot, swap in a wanted tile from further along the wall
        for (short x = 0; x < slotArray.length && count < optionCount; x++) {

            //keep the slot if it already holds a wanted tile
            int z = 0;
            for (; z < options.length; z++) {

                if (tiles[slotArray[x]] == options[z][0] && options[z][1] > 0) {

                    options[z][1]--;
                    count++;
                    break;
                }
            }

            if (options.length == z) {
                // Searches forward from the next index and swaps in the first wanted value.
                for (short y = (short) (slotArray[x] + 1); y < tiles.length; y++) {

                    z = 0;
                    for (; z < options.length; z++) {
                        if (tiles[y] == options[z][0] && options[z][1] > 0) {

                            byte tempVal = tiles[slotArray[x]];
                            tiles[slotArray[x]] = tiles[y];
                            tiles[y] = tempVal;

                            options[z][1]--;
                            count++;
                            break;
                        }
                    }

                    if (z != options.length) {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Aims the player's thirteen positions at one copy each of 1, 9, 11, 19, 21, 29, 31..34 and
     * 41..43. Each of three random hits zeroes a row unless it is already zero, leaving 10 to 12
     * copies wanted. For example, hits on rows 2, 2 and 5 zero rows 2 and 5 and leave 11. No extra
     * index is filled.
     */
    public void arrangeMixed(byte player) {

        byte[][] options = new byte[][]{new byte[]{1, 1}, new byte[]{9, 1}, new byte[]{11, 1}, new byte[]{19, 1},
                new byte[]{21, 1}, new byte[]{29, 1}, new byte[]{31, 1}, new byte[]{32, 1}, new byte[]{33, 1},
                new byte[]{34, 1}, new byte[]{41, 1}, new byte[]{42, 1}, new byte[]{43, 1}};

        Random random = new Random();
        for (int z = 0; z < 3; z++) {

            // A second hit on the same row finds it at zero and is skipped.
            byte randomIndex = (byte) random.nextInt(options.length);

            if (options[randomIndex][1] > 0) {
                options[randomIndex][1]--;
            }
        }

        byte[] slotArray = playerSlots[player];
        // count can't pass the 10 to 12 copies left, so the cap of 13 isn't reached.
        short optionCount = 13;
        short count = 0;

        //for each slot, swap in a wanted tile from further along the wall
        for (short x = 0; x < slotArray.length; x++) {


            if (count >= optionCount) {
                break;
            }

            //keep the slot if it already holds a wanted tile
            int z = 0;
            for (; z < options.length; z++) {

                if (tiles[slotArray[x]] == options[z][0] && options[z][1] > 0) {

                    options[z][1]--;
                    count++;
                    break;
                }
            }

            // z equals options.length only when no row claimed the position.
            if (z == options.length) {
                // Searches forward from the next index. A position with no match ahead keeps its
                // shuffled tile.
                for (short y = (short) (slotArray[x] + 1); y < tiles.length; y++) {

                    z = 0;
                    for (; z < options.length; z++) {
                        if (tiles[y] == options[z][0] && options[z][1] > 0) {

                            byte tempVal = tiles[slotArray[x]];
                            tiles[slotArray[x]] = tiles[y];
                            tiles[y] = tempVal;

                            options[z][1]--;
                            count++;
                            break;
                        }
                    }

                    if (z != options.length) {
                        break;
                    }
                }
            }
        }
    }
}
