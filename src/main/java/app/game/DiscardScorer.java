package app.game;

import app.util.ByteArrays;

/**
 * The bonus tiles of a won hand: the dead-wall tiles the game turns face up at a win (wall
 * positions 131, 129, ..., one plus one per kong, and, when the winner declared ready, the tiles
 * under them at 130, 128, ...), and how many tiles of the winning hand equal one of them.
 */
public class DiscardScorer {
	private byte[] bonusTiles = new byte[0];
	private byte bonusCount = 0;

	public DiscardScorer(DeckState deck, Hand hand, byte winningTile) {
		for (int i = 0; i <= deck.getTailDrawn(); i++) {
			bonusTiles = ByteArrays.appendByte(bonusTiles, deck.tileAt((short) (131 - i * 2)));
		}
		for (int i = 0; hand.isReady() && i <= deck.getTailDrawn(); i++) {
			bonusTiles = ByteArrays.appendByte(bonusTiles, deck.tileAt((short) (130 - i * 2)));
		}
		count(hand.getTiles());
		count(new byte[] {winningTile});
		for (byte meld = 0; meld < hand.getMeldCount(); meld++) {
			byte type = hand.getMeldType(meld);
			byte tile = hand.getMeldTile(meld);
			if (type <= 12) {
				// The run starts at the claimed tile minus its place in the run.
				byte low = (byte) (tile - (type - 10));
				count(new byte[] {low, (byte) (low + 1), (byte) (low + 2)});
			} else {
				count(type == 13 ? new byte[] {tile, tile, tile} : new byte[] {tile, tile, tile, tile});
			}
		}
	}

	private void count(byte[] tiles) {
		for (int i = 0; i < tiles.length; i++) {
			for (int j = 0; j < bonusTiles.length; j++) {
				if (tiles[i] == bonusTiles[j]) {
					bonusCount++;
					break;
				}
			}
		}
	}

	public byte[] getBonusTiles() {
		return bonusTiles;
	}

	public byte getBonusCount() {
		return bonusCount;
	}
}
