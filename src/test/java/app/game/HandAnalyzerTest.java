/*
 * Builds 13-tile hands with HandTest.hand and no drawn tile, then asks HandAnalyzer which tiles
 * complete them, which tile the computer throws, and which claim codes a discard allows. Claim
 * codes follow HandTest's table: 10, 11 and 12 are runs with the discard lowest, middle or
 * highest, 13 a pong and 14 a kong.
 */
package app.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The ready and win checks, the computer's discard choice and the claims offered on a discard.
 */
public class HandAnalyzerTest {

    static HandAnalyzer analyzer(int[] tiles) {
        return new HandAnalyzer(HandTest.hand(tiles, 0));
    }

    @Test
    public void readyHandsAreTold() {
        // This hand waits on 21 or 24 to finish 22-23, and the second on a pair for its lone 43;
        // the third has no tile that completes it.
        assertTrue(analyzer(new int[] {1, 1, 2, 3, 4, 12, 13, 14, 22, 23, 31, 31, 31}).isWinningHand());
        assertTrue(analyzer(new int[] {2, 2, 8, 8, 25, 25, 26, 26, 28, 28, 31, 31, 43}).isWinningHand());
        assertFalse(analyzer(new int[] {1, 4, 7, 12, 15, 18, 23, 26, 29, 31, 33, 41, 43}).isWinningHand());
    }

    @Test
    public void winsAreToldForSetsSevenPairsAndThirteenOrphans() {
        HandAnalyzer sets = analyzer(new int[] {1, 1, 2, 3, 4, 12, 13, 14, 22, 23, 31, 31, 31});
        assertTrue(sets.canWinWith((byte) 24));
        assertTrue(sets.canWinWith((byte) 21));
        assertFalse(sets.canWinWith((byte) 25));
        assertTrue(analyzer(new int[] {2, 2, 8, 8, 25, 25, 26, 26, 28, 28, 31, 31, 43}).canWinWith((byte) 43));
        // The thirteen-orphans win also sets HandAnalyzer's static thirteenOrphans flag, so the
        // flag is read straight after this call.
        assertTrue(analyzer(new int[] {1, 9, 11, 19, 21, 29, 31, 32, 33, 34, 41, 42, 43}).canWinWith((byte) 1));
        assertTrue(HandAnalyzer.thirteenOrphans);
        assertFalse(analyzer(new int[] {1, 9, 11, 19, 21, 29, 31, 32, 33, 34, 41, 42, 43}).canWinWith((byte) 2));
    }

    @Test
    public void theComputerThrowsAnIsolatedTile() {
        // The result is an index into the sorted concealed tiles, where 31 sits at 11 and 43 at
        // 12.
        int[] tiles = {3, 4, 5, 7, 8, 15, 16, 17, 25, 26, 27, 31, 43};
        // 31 and 43 are isolated; the first is thrown unless the drawn tile matches it.
        assertEquals(11, analyzer(tiles).pickDiscardTile((byte) 8));
        assertEquals(12, analyzer(tiles).pickDiscardTile((byte) 31));
    }

    @Test
    public void claimsOfferedOnADiscard() {
        // A 5 fits 6-7, 4-6 and 3-4 and pairs with the 5 in hand, hence all four codes;
        // getChiOptions drops the pong. Three 9s give a pong and a kong, and 21 with 23 takes a 22
        // as the middle of a run.
        HandAnalyzer analyzer = analyzer(new int[] {3, 4, 5, 5, 6, 7, 9, 9, 9, 21, 23, 31, 31});
        assertArrayEquals(new byte[] {10, 11, 12, 13}, analyzer.getCallOptions((byte) 5));
        assertArrayEquals(new byte[] {10, 11, 12}, analyzer.getChiOptions((byte) 5));
        assertArrayEquals(new byte[] {13, 14}, analyzer.getCallOptions((byte) 9));
        assertTrue(analyzer.canKong((byte) 9));
        assertArrayEquals(new byte[] {11}, analyzer.getCallOptions((byte) 22));
        // Honors make no runs.
        assertArrayEquals(new byte[] {13}, analyzer.getCallOptions((byte) 31));
        assertFalse(analyzer.canChi((byte) 32));
    }
}
