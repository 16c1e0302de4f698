package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Fans scored on DeckState's example hands, the cap on a big hand's total, and terminals.
 */
public class FanCalculatorTest {

    /** The example's first 13 tiles are the hand and the 14th the winning tile. */
    static FanCalculator example(int id) {
        byte[] row = DeckState.patternTable[id];
        Hand hand = new Hand(true, 0);
        for (int i = 0; i < 13; i++) {
            hand.addTile(row[i]);
        }
        hand.sortTiles();
        new HandAnalyzer(hand).canWinWith(row[13]);
        return new FanCalculator(hand, row[13], (byte) 0);
    }

    @Test
    public void eachExampleHandScoresItsOwnFan() {
        int[] ids = {7, 8, 9, 10, 11, 12, 13, 16, 18, 19, 20, 22, 23, 24, 26, 28, 29, 31, 32, 33, 34, 35, 36, 40};
        for (int i = 0; i < ids.length; i++) {
            FanCalculator calculator = example(ids[i]);
            assertTrue("example " + ids[i] + " has a fan", calculator.hasAnyFan());
            calculator.calculateFan(false);
            assertTrue("example " + ids[i] + " scores fan " + ids[i],
                    FanCalculator.explanations.containsKey(new Integer(ids[i])));
        }
        // The count replaces %U in the name, and a self-drawn concealed hand adds fan 1.
        example(26).calculateFan(true);
        assertEquals("清一色 6番\\n", FanCalculator.explanations.get(new Integer(26)));
        assertTrue(FanCalculator.explanations.containsKey(new Integer(1)));
    }

    @Test
    public void aBigHandIsCappedInsteadOfWrappingNegative() {
        Hand hand = HandTest.hand(new int[] {31, 31, 31, 32, 32, 32, 33, 33, 33, 34, 34, 34, 41}, 0);
        assertEquals(127, new FanCalculator(hand, (byte) 41, (byte) 0).calculateFan(true));
    }

    @Test
    public void honorsAreNotTerminals() {
        // An open all-triplets hand: with a Red Dragon pong it is not terminals only.
        Hand hand = HandTest.hand(new int[] {1, 1, 1, 9, 9, 9, 19, 19, 19, 21, 41, 41, 43}, 0);
        hand.claimMeld((byte) 13, (byte) 41);
        HandTest.discardAt(hand, hand.indexOfTile((byte) 43));
        new FanCalculator(hand, (byte) 21, (byte) 0).calculateFan(false);
        assertFalse(FanCalculator.explanations.containsKey(new Integer(27)));
        assertTrue(FanCalculator.explanations.containsKey(new Integer(25)));
        // With a pong of 11 instead it is.
        hand = HandTest.hand(new int[] {1, 1, 1, 9, 9, 9, 19, 19, 19, 21, 11, 11, 43}, 0);
        hand.claimMeld((byte) 13, (byte) 11);
        HandTest.discardAt(hand, hand.indexOfTile((byte) 43));
        new FanCalculator(hand, (byte) 21, (byte) 0).calculateFan(false);
        assertTrue(FanCalculator.explanations.containsKey(new Integer(27)));
    }
}
