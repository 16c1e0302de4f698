package app.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The bonus tiles turned up at a win and how many tiles of the winning hand match them.
 */
public class DiscardScorerTest {

    @Test
    public void bonusTilesFollowKongsAndTheReadyDeclaration() {
        DeckState deck = new DeckState((byte) 0);
        byte[] wall = deck.getTiles();
        wall[131] = 5;
        wall[130] = 22;
        wall[129] = 31;
        wall[128] = 7;
        // A pong of 31 counts three times, the run 4-5-6 claimed on its 6 once, and 5 in hand once.
        Hand hand = HandTest.hand(new int[] {4, 5, 5, 7, 31, 31, 11, 12, 13, 21, 22, 23, 43}, 0);
        hand.claimMeld((byte) 12, (byte) 6);
        HandTest.discardAt(hand, hand.indexOfTile((byte) 43));
        hand.claimMeld((byte) 13, (byte) 31);
        HandTest.discardAt(hand, hand.indexOfTile((byte) 7));

        DiscardScorer scorer = new DiscardScorer(deck, hand, (byte) 9);
        assertArrayEquals(new byte[] {5}, scorer.getBonusTiles());
        assertEquals(2, scorer.getBonusCount());

        // One kong turns up 129 too.
        deck.drawBack();
        scorer = new DiscardScorer(deck, hand, (byte) 9);
        assertArrayEquals(new byte[] {5, 31}, scorer.getBonusTiles());
        assertEquals(5, scorer.getBonusCount());

        // A ready winner also sees the tiles under them (130, 128); the winning tile counts too.
        Hand ready = HandTest.hand(new int[] {1, 1, 2, 3, 4, 12, 13, 14, 22, 23, 31, 31, 31}, 41);
        ready.declareReady();
        ready.setDiscarding(true);
        ready.discardDeclaringReady();
        scorer = new DiscardScorer(deck, ready, (byte) 22);
        assertArrayEquals(new byte[] {5, 31, 22, 7}, scorer.getBonusTiles());
        assertEquals(5, scorer.getBonusCount());
    }
}
