/*
 * Checks how Hand moves tiles between its concealed row, its melds and its discard row, and how
 * ActionEncoder lists kong options that declareKong then carries out. Most cases build a hand with
 * hand(), act on it, and end with assertBetweenTurns to check that no tile was lost or doubled.
 * Discards go through discardAt, which sets the cursor and discarding flag before discardSelected.
 * Meld types 10 to 14 are the claim codes, and a concealed kong is stored as 15.
 */
package app.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Hand's claims, kongs, discards and ready declaration, with the kong options ActionEncoder
 * reports for it.
 */
public class HandTest {

    /**
     * Builds a human hand. The 13 tiles are sorted before the drawn tile is added, so the drawn
     * tile stays in its own slot, and a drawn value of 0 means no drawn tile.
     */
    static Hand hand(int[] tiles, int drawn) {
        Hand hand = new Hand(true, 1000);
        for (int i = 0; i < tiles.length; i++) {
            hand.addTile((byte) tiles[i]);
        }
        hand.sortTiles();
        if (drawn != 0) {
            hand.addDrawnTile((byte) drawn);
        }
        return hand;
    }

    static byte[] bytes(int[] values) {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            bytes[i] = (byte) values[i];
        }
        return bytes;
    }

    /**
     * A kong counts as three here, like any meld, so its fourth tile does not upset the sum. For
     * example, one pong and 10 concealed tiles give 10 + 3 = 13.
     */
    static void assertBetweenTurns(Hand hand) {
        assertFalse(hand.hasDrawnTile());
        assertEquals(13, hand.getTileCount() + 3 * hand.getMeldCount());
    }

    /** Discards the tile at index i of the concealed tiles (the tile count is the drawn slot). */
    static void discardAt(Hand hand, int i) {
        // The discarding flag has to be set before discardSelected.
        hand.setCursor((byte) i);
        hand.setDiscarding(true);
        hand.discardSelected();
    }

    @Test
    public void claimsTakeTheMeldsOtherTilesOutOfTheHand() {
        int[] tiles = {3, 4, 5, 6, 7, 7, 7, 9, 9, 9, 21, 22, 31};
        // Each row gives the meld type, the claimed tile, then the concealed tiles expected to be
        // left. The pong of 9 takes two 9s and leaves one, and the kong of 7 takes all three 7s.
        int[][] claims = {
            {10, 5, 3, 4, 5, 7, 7, 9, 9, 9, 21, 22, 31},   // 5 lowest: 6 and 7 leave
            {11, 5, 3, 5, 7, 7, 7, 9, 9, 9, 21, 22, 31},   // 5 middle: 4 and 6 leave
            {12, 5, 5, 6, 7, 7, 7, 9, 9, 9, 21, 22, 31},   // 5 highest: 3 and 4 leave
            {13, 9, 3, 4, 5, 6, 7, 7, 7, 9, 21, 22, 31},
            {14, 7, 3, 4, 5, 6, 9, 9, 9, 21, 22, 31},
        };
        for (int i = 0; i < claims.length; i++) {
            Hand hand = hand(tiles, 0);
            hand.claimMeld((byte) claims[i][0], (byte) claims[i][1]);
            int[] left = new int[claims[i].length - 2];
            System.arraycopy(claims[i], 2, left, 0, left.length);
            assertArrayEquals("meld " + claims[i][0], bytes(left), hand.getTiles());
            assertEquals(claims[i][0], hand.getMeldType((byte) 0));
            assertEquals(claims[i][1], hand.getMeldTile((byte) 0));
            assertFalse(hand.isConcealed());
            // A claimed kong leaves 10 tiles plus one meld, which is already 13. Every other claim
            // leaves 11 tiles, so one discard is needed to get back to 10 + 3.
            if (claims[i][0] == 14) {
                assertBetweenTurns(hand);
            } else {
                discardAt(hand, 0);
                assertBetweenTurns(hand);
            }
        }
    }

    @Test
    public void eachKongOptionIsDeclaredAndLeavesTheHandBetweenTurns() {
        // kind 0: three in hand and the drawn tile
        Hand hand = hand(new int[] {5, 5, 5, 1, 2, 3, 11, 12, 13, 21, 22, 23, 31}, 5);
        // For kongs made wholly in hand, the option value is the tile and the meld type is 15. For
        // a promoted pong, the value is the pong's meld index (0 here) and the meld turns into an
        // open kong, 14.
        assertKong(hand, ActionEncoder.CONCEALED_WITH_DRAWN, 5, 15, 5);
        // kind 2: four in hand; the drawn tile joins the hand
        hand = hand(new int[] {9, 9, 9, 9, 1, 2, 3, 11, 12, 13, 21, 22, 23}, 31);
        assertKong(hand, ActionEncoder.CONCEALED_IN_HAND, 9, 15, 9);
        assertTrue(hand.indexOfTile((byte) 31) >= 0);
        // kind 1: a pong and the drawn tile
        hand = hand(new int[] {7, 7, 1, 2, 3, 11, 12, 13, 21, 22, 23, 31, 32}, 0);
        hand.claimMeld((byte) 13, (byte) 7);
        discardAt(hand, hand.indexOfTile((byte) 32));
        hand.addDrawnTile((byte) 7);
        assertKong(hand, ActionEncoder.PROMOTED_WITH_DRAWN, 0, 14, 7);
        // kind 3: a pong and a tile in hand; the drawn tile joins the hand
        hand = hand(new int[] {7, 7, 1, 2, 3, 11, 12, 13, 21, 22, 23, 31, 32}, 0);
        hand.claimMeld((byte) 13, (byte) 7);
        discardAt(hand, hand.indexOfTile((byte) 32));
        hand.addDrawnTile((byte) 7);
        // Discarding 31 leaves the drawn 7 in the concealed tiles. With 33 drawn next, the only
        // kong left is the promotion from hand.
        discardAt(hand, hand.indexOfTile((byte) 31));
        hand.addDrawnTile((byte) 33);
        byte[][] options = new ActionEncoder(hand).encode();
        assertArrayEquals(new byte[] {ActionEncoder.PROMOTED_FROM_HAND}, options[0]);
        hand.declareKong(options[0][0], options[1][0]);
        assertEquals(14, hand.getMeldType((byte) 0));
        assertEquals(-1, hand.indexOfTile((byte) 7));
        assertBetweenTurns(hand);
    }

    /**
     * options[0] holds the kinds and options[1] the matching values. If a kind is listed twice,
     * the last match wins, and the declared kong is expected to be the newest meld.
     */
    static void assertKong(Hand hand, byte kind, int value, int meldType, int tile) {
        byte[][] options = new ActionEncoder(hand).encode();
        int found = -1;
        for (int i = 0; i < options[0].length; i++) {
            if (options[0][i] == kind) {
                found = i;
            }
        }
        assertTrue("kong kind " + kind + " offered", found >= 0);
        assertEquals(value, options[1][found]);
        hand.declareKong(options[0][found], options[1][found]);
        assertEquals(meldType, hand.getMeldType((byte) (hand.getMeldCount() - 1)));
        assertEquals(tile, hand.getMeldTile((byte) (hand.getMeldCount() - 1)));
        assertEquals(-1, hand.indexOfTile((byte) tile));
        assertBetweenTurns(hand);
    }

    @Test
    public void discardsTakeTheTileUnderTheCursorAndKeepTheirOrder() {
        Hand hand = hand(new int[] {1, 2, 3, 11, 12, 13, 21, 22, 23, 31, 31, 41, 43}, 42);
        // While a drawn tile is held, the cursor starts on its slot, 13. Moving right wraps to 0
        // and moving left wraps back.
        assertEquals(13, hand.getCursor());
        hand.moveCursorRight();
        assertEquals(0, hand.getCursor());
        hand.moveCursorLeft();
        assertEquals(13, hand.getCursor());
        hand.setCursor((byte) 11);
        hand.setDiscarding(true);
        // The hand is judged as it stands after the discard: the drawn tile has joined it.
        assertArrayEquals(bytes(new int[] {1, 2, 3, 11, 12, 13, 21, 22, 23, 31, 31, 42, 43}), hand.getTiles());
        hand.discardSelected();
        assertEquals(41, hand.getLastDiscard());
        hand.addDrawnTile((byte) 5);
        discardAt(hand, 13);
        assertArrayEquals(new byte[] {41, 5}, new byte[] {hand.getDiscard((byte) 0), hand.getDiscard((byte) 1)});
        // Only the newest discard, 5, is marked. Removing it makes 41 the last discard again,
        // still unmarked.
        hand.markDiscardClaimed();
        assertEquals(0, hand.getDiscardMark((byte) 0));
        assertTrue(hand.getDiscardMark((byte) 1) != 0);
        hand.removeLastDiscard();
        assertEquals(41, hand.getLastDiscard());
        assertEquals(0, hand.getDiscardMark((byte) 0));
    }

    @Test
    public void readyIsDeclaredThenCompletedByTheDiscard() {
        Hand hand = hand(new int[] {1, 1, 2, 3, 4, 12, 13, 14, 22, 23, 31, 31, 31}, 41);
        assertTrue(hand.canDeclareReady());
        hand.declareReady();
        assertTrue(hand.isReadyPending());
        assertFalse(hand.canDeclareReady());
        hand.setDiscarding(true);
        // The cursor is still on the drawn 41, so the hand judged here is the 13 tiles that wait
        // on 21 or 24.
        assertTrue(new HandAnalyzer(hand).isWinningHand());
        hand.discardDeclaringReady();
        assertTrue(hand.isReady());
        assertFalse(hand.isReadyPending());
        // Declared with the first discard.
        assertTrue(hand.hasBonusTiles());

        // A plain discard lets a pending declaration lapse.
        hand = hand(new int[] {1, 1, 2, 3, 4, 12, 13, 14, 22, 23, 31, 31, 41}, 42);
        // Throwing the drawn tile twice, the second time after declareReady, shows a plain discard
        // clearing the pending state. getDrawCount counts both draws.
        discardAt(hand, 13);
        hand.addDrawnTile((byte) 43);
        hand.declareReady();
        discardAt(hand, 13);
        assertFalse(hand.isReadyPending());
        assertFalse(hand.isReady());
        assertFalse(hand.hasBonusTiles());
        assertEquals(2, hand.getDrawCount());
        // An open hand cannot declare.
        hand.claimMeld((byte) 13, (byte) 1);
        hand.addDrawnTile((byte) 43);
        assertFalse(hand.canDeclareReady());
    }

    @Test
    public void resetKeepsTheMoneyAndTheSeat() {
        Hand hand = hand(new int[] {1, 2, 3}, 4);
        hand.setScore(700);
        // reset empties the concealed tiles and the drawn slot but keeps the score and the human
        // flag.
        hand.reset();
        assertEquals(0, hand.getTileCount());
        assertFalse(hand.hasDrawnTile());
        assertEquals(700, hand.getScore());
        assertTrue(hand.isHuman());
    }
}
