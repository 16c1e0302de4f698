import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import app.game.Hand;

/**
 * Two of Mahjong's own rules checked on its methods: the action list offers the item once, in the
 * human's own turn, and the blinking discard is the claimable one.
 */
public class MahjongSlipsTest {

    @BeforeClass
    public static void startPhone() {
        Phone.start();
    }

    @After
    public void putBack() {
        Phone.set("hands", null);
        Mahjong.itemCounts[5] = 0;
        ((Vector) Phone.get("actionList")).removeAllElements();
    }

    @Test
    public void theItemEntryIsListedOnceAndOnlyInTheHumansTurn() {
        Phone.set("hands", new Hand[] {new Hand(false, 0), new Hand(true, 0)});
        Phone.set("turn", new Byte((byte) 1));
        Phone.set("selectedAction", new Integer(-1));
        ((boolean[]) Phone.get("bossRound"))[((Integer) Phone.get("stage")).intValue()] = false;
        Mahjong.itemCounts[5] = 3;
        Mahjong.itemUsed[5] = false;
        Phone.call("buildActionList");
        Vector actions = (Vector) Phone.get("actionList");
        assertEquals(1, actions.size());
        assertEquals(5, ((Integer) Phone.get("selectedAction")).intValue());
        // On the opponent's discard the item is not offered: it is for the human's own turn.
        actions.removeAllElements();
        Phone.set("turn", new Byte((byte) 0));
        Phone.call("buildActionList");
        assertEquals(0, actions.size());
    }

    /** Records the discard slots the drawing asks for. */
    static class WatchedHand extends Hand {
        StringBuffer asked = new StringBuffer();

        WatchedHand() {
            super(false, 0);
        }

        public byte getDiscardMark(byte index) {
            asked.append("mark").append(index).append(' ');
            return super.getDiscardMark(index);
        }

        public byte getDiscard(byte index) {
            asked.append("tile").append(index).append(' ');
            return super.getDiscard(index);
        }
    }

    @Test
    public void theMarkIsReadForTheTileDrawn() throws Exception {
        WatchedHand opponent = new WatchedHand();
        for (int i = 0; i < 3; i++) {
            opponent.addDrawnTile((byte) (i + 1));
            opponent.setDiscarding(true);
            opponent.discardSelected();
        }
        opponent.markDiscardClaimed();
        Phone.set("hands", new Hand[] {opponent, new Hand(true, 0)});
        Method draw = Mahjong.class.getDeclaredMethod("drawDiscards", Graphics.class);
        draw.setAccessible(true);
        draw.invoke(Phone.game(), Image.createImage(176, 204).getGraphics());
        // The opponent's discards are drawn from the newest, slot 2, down to slot 0.
        assertEquals("mark2 tile2 mark1 tile1 mark0 tile0 ", opponent.asked.toString());
    }
}
