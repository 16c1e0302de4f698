/*
 * Plays the whole game through simulated key presses on one MIDlet that startPhone starts once.
 * The jobs run in name order, so each one begins in the state the previous job left. Phone presses
 * keys, waits for screens and game states, and reads or writes the game's private fields by name;
 * the helpers at the end build on these calls. deal and stackWall rig a hand and the next wall
 * tiles, so a job can force a claim, a win or a draw and then check scores, saved records and
 * menus.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import app.game.DeckState;
import app.game.FanCalculator;
import app.game.Hand;
import app.util.TextResources;

/**
 * One test per job of the game, played in order on one running MIDlet as a player would: each
 * step starts where the one before it left the game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameJobsTest {

    @BeforeClass
    public static void startPhone() {
        Phone.start();
    }

    @Test
    public void job01_startShowsTheSplashThenTheMainMenu() {
        // Screen 1 is the main menu whose entries the later jobs pick by id.
        Phone.waitForScreen(1);
        // Without a running game the "continue" entry (1) is left out.
        assertArrayEquals(new int[] {12, 6, 10, 2, 5, 4, 3}, MahjongMenu.displayItems);
    }

    @Test
    public void job02_settingsToggleSoundAndMeldHintAndKeepThem() throws Exception {
        // Entry 2 opens settings screen 4. The first SELECT toggles the entry the cursor starts
        // on, and DOWN then SELECT toggles the next one, which turns settings 9 and 12 on.
        Phone.pickMainMenu(2);
        Phone.waitForScreen(4);
        Phone.press(Phone.SELECT);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.SELECT);
        assertEquals(1, GameCanvas2.getSetting(9));
        assertEquals(1, GameCanvas2.getSetting(12));
        // The record holds keys 10, 9 and 12 in that order.
        DataInputStream in = GameCanvas2.openInputStream("settings", 1);
        // Skips the value stored for key 10.
        in.readInt();
        assertEquals(1, in.readInt());
        assertEquals(1, in.readInt());
        GameCanvas2.closeStores();
        // A restart reads them back from the store.
        byte[][] table = (byte[][]) Phone.get(GameCanvas2.class, null, "settingsTable");
        // Row 1, columns 2 and 3 are the in-memory cells for settings 9 and 12, so loadData has to
        // restore them from the store.
        table[1][2] = 0;
        table[1][3] = 0;
        GameCanvas2.loadData();
        assertEquals(1, GameCanvas2.getSetting(9));
        assertEquals(1, GameCanvas2.getSetting(12));
        // Setting 9 at 1 switches the music player off. The test waits for this instead of
        // checking it at once.
        Phone.waitFor("the music to follow the sound setting",
                () -> !(Boolean) Phone.get(MusicPlayer.class, Phone.game().sound, "enabled"));

        // The same presses in reverse toggle both settings back to 0 for the jobs that follow.
        Phone.press(Phone.SELECT);
        Phone.press(Phone.UP);
        Phone.press(Phone.SELECT);
        assertEquals(0, GameCanvas2.getSetting(9));
        assertEquals(0, GameCanvas2.getSetting(12));
        Phone.waitFor("the music to be back on",
                () -> (Boolean) Phone.get(MusicPlayer.class, Phone.game().sound, "enabled"));
        back(1);
    }

    @Test
    public void job03_helpAndAboutOpenAndGoBack() {
        Phone.pickMainMenu(5);
        Phone.waitForScreen(2);
        // pageLines holds the help text split into pages, and each DOWN advances one page.
        int pages = ((String[][]) Phone.get(MessageView.class, null, "pageLines")).length;
        assertTrue(pages > 1);
        assertFalse(MessageView.isAtEnd());
        // Pressing DOWN pages - 1 times moves from the first page to the last.
        Phone.press(Phone.DOWN, pages - 1);
        assertTrue(MessageView.isAtEnd());
        // Words right before a page marker stay on the page the marker ends.
        assertArrayEquals(new String[] {"one"}, MessageView.wrapParagraphs("one\\ptwo", -1, 200, MessageView.smallFont)[0]);
        back(1);

        // Entry 4 opens screen 3, which the test leaves straight away.
        Phone.pickMainMenu(4);
        Phone.waitForScreen(3);
        back(1);
    }

    @Test
    public void job04_tileStatisticsShowEachFanWithItsDescription() {
        Phone.pickMainMenu(10);
        Phone.waitForScreen(9);
        // One entry per fan name in TextResources, 41 in all.
        assertEquals(41, MahjongMenu.displayItems.length);
        // Eighteen DOWN presses from the top select fan 18. The next screen shows its description
        // after the prefix in message 50.
        Phone.press(Phone.DOWN, 18);
        Phone.press(Phone.SELECT);
        Phone.waitForScreen(10);
        assertEquals(18, Phone.get(MahjongMenu.class, Phone.game().gameScreen, "handIndex"));
        assertEquals(TextResources.getMessage(50) + TextResources.getYakuDescription(18), shownText());
        back(9, 1);
    }

    @Test
    public void job05_newStoryShowsTitleMapAndStoryThenDeals() {
        // Entry 12 leads to mode screen 14, whose first entry starts a story.
        Phone.pickMainMenu(12);
        Phone.waitForScreen(14);
        Phone.press(Phone.SELECT);
        // No story record yet, so the story starts at once with the title.
        Phone.waitFor("the title or the map", () -> Phone.gameState() == 20 || Phone.gameState() == 21);
        // The SELECT below is pressed only once mapReady is 1, so it is not lost while the map is
        // still moving.
        Phone.waitFor("the hero to reach the first stage", () -> Phone.gameState() == 21
                && ((Integer) Phone.get("mapReady")).intValue() == 1);
        Phone.press(Phone.SELECT);
        Phone.waitForState(23);
        // Message 10 is the first dialogue of stage 0.
        assertEquals(TextResources.getMessage(10), MessageView.savedText);
        closeStory();
        untilHumansDiscard();
        Hand[] hands = hands();
        for (int i = 0; i < hands.length; i++) {
            // Checks the Hand rule that, between turns, the concealed tiles number 13 - 3 x melds;
            // the drawn tile is kept apart from them.
            assertEquals(13, hands[i].getTileCount() + 3 * hands[i].getMeldCount());
        }
        assertTrue(hands[human()].hasDrawnTile());
    }

    @Test
    public void job06_aDealWithAClaimAndASelfDrawnWinPaysTheWinner() {
        // The player's tiles are sorted and the drawn 42 gets the cursor, so the first SELECT
        // throws 42. The pair of 31 can pong the opponent's lone 31, and 1 1, 2 3 4, 12 13 14 and
        // 22 23 then wait on 24.
        Hand player = hands()[human()];
        Hand opponent = hands()[1 - human()];
        deal(player, new int[] {1, 1, 2, 3, 4, 12, 13, 14, 22, 23, 31, 31, 41}, 42);
        // The opponent draws 8 and throws its lone 31; the player pongs it and throws 41, the
        // opponent draws 33 and throws its lone 43, and the player draws 24 to win.
        deal(opponent, new int[] {3, 4, 5, 7, 8, 15, 16, 17, 25, 26, 27, 31, 43}, 0);
        opponent.setScore(100);
        stackWall(new int[] {8, 33, 24});
        byte[] wall = ((DeckState) Phone.get("deck")).getTiles();
        // With no kong and no ready declaration, DiscardScorer reads only wall position 131 as a
        // bonus tile. Setting it to 2 makes the single 2 in the player's hand count once.
        wall[131] = 2;

        Phone.press(Phone.SELECT);
        Phone.waitForState(4);
        // Action 1 is the offered pong of 31.
        assertEquals(1, ((Integer) Phone.get("selectedAction")).intValue());
        Phone.press(Phone.SELECT);
        Phone.waitForState(12);
        assertEquals(1, player.getMeldCount());
        assertEquals(13, player.getMeldType((byte) 0));
        assertEquals(31, player.getMeldTile((byte) 0));
        // The claimed 31 has been taken out of the opponent's discards.
        assertEquals(0, opponent.getDiscardCount());
        closeDialogue();
        Phone.waitFor("the player's discard", () -> Phone.gameState() == 3 && (Boolean) Phone.get("awaitingDiscard"));
        // The pong took two 31s out of 13 tiles, and there is no drawn tile, which leaves 11.
        assertEquals(11, player.getTileCount());
        // claimMeld set the cursor to 0, and LEFT wraps it to slot 10, the highest of the sorted 1
        // 1 2 3 4 12 13 14 22 23 41.
        Phone.press(Phone.LEFT);
        assertEquals(41, player.getTile(player.getCursor()));
        Phone.press(Phone.SELECT);

        Phone.waitForState(4);
        // State 4 now offers the win on the drawn 24. SELECT takes the win, and SELECT in state 8
        // leads to the result screen in state 10.
        assertEquals(24, player.getDrawnTile());
        Phone.press(Phone.SELECT);
        Phone.waitForState(8);
        Phone.press(Phone.SELECT);
        Phone.waitForState(10);
        assertArrayEquals(new byte[] {2}, (byte[]) Phone.get("bonusTiles"));
        assertEquals(1, ((Byte) Phone.get("bonusCount")).intValue());
        // The pong of the seat wind (East) is worth one fan, the bonus tile one more.
        assertEquals("役牌 1番\\n", FanCalculator.explanations.get(new Integer(7)));
        assertEquals("宝牌 1番\\n", FanCalculator.explanations.get(new Integer(14)));
        // The best-hands entry checked at the end of this job is looked up by fanTotal plus one
        // and the winning tile 24.
        int total = ((Byte) Phone.get("fanTotal")).intValue() + 1;
        Phone.press(Phone.RIGHT);
        assertEquals(2, ((Integer) Phone.get("resultPage")).intValue());
        // The opponent pays what it has left.
        assertEquals(100, ((Integer) Phone.get("payment")).intValue());
        // 1000 + 100 = 1100: the player gains exactly what the opponent paid.
        assertEquals(0, opponent.getScore());
        assertEquals(1100, player.getScore());
        Phone.press(Phone.SELECT);
        // The emptied opponent announces its boss round, and the hand is the best one so far.
        Phone.waitForState(23);
        // Message 56 is stage 0's boss round, which asks for seven pairs.
        assertEquals(TextResources.getMessage(56), MessageView.savedText);
        assertTrue(bestHandsHold(total, 24));
    }

    @Test
    public void job07_theBossRoundWonWithItsFanClearsTheStageAndSaves() {
        // The boss-round flag for stage 0, set at the end of job06.
        assertTrue(((boolean[]) Phone.get("bossRound"))[0]);
        closeStory();
        untilHumansDiscard();
        Hand player = hands()[human()];
        // Six pairs and a lone 43, with 42 drawn. The player throws 42, the opponent draws 9, then
        // the player draws 43 to complete seven pairs by self-draw.
        deal(player, new int[] {2, 2, 8, 8, 25, 25, 26, 26, 28, 28, 31, 31, 43}, 42);
        deal(hands()[1 - human()], new int[] {3, 4, 5, 7, 8, 15, 16, 17, 21, 22, 23, 24, 33}, 0);
        stackWall(new int[] {9, 43});
        Phone.press(Phone.SELECT);
        Phone.waitForState(4);
        Phone.press(Phone.SELECT);
        Phone.waitForState(8);
        Phone.press(Phone.SELECT);
        Phone.waitForState(10);
        // Fan 18 is seven pairs, the fan the boss round asked for.
        assertTrue(FanCalculator.explanations.containsKey(new Integer(18)));
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.SELECT);
        Phone.waitForState(23);
        // Message 13 is stage 0's winning line. Stage 1 unlocks and the progress is saved as a
        // game record.
        assertEquals(TextResources.getMessage(13), MessageView.savedText);
        assertEquals(1, ((Integer) Phone.get("unlockedStage")).intValue());
        assertEquals(1500, ((Integer) Phone.get("money")).intValue());
        assertTrue((Boolean) Phone.call("hasGameRecord"));
        closeStory();
        Phone.waitForState(21);
        assertEquals(1, ((Integer) Phone.get("stage")).intValue());
    }

    @Test
    public void job08_aDealWithoutAWinnerEndsInADrawGame() {
        // SELECT on the map challenges stage 1, which opens with message 15.
        Phone.press(Phone.SELECT);
        Phone.waitForState(23);
        assertEquals(TextResources.getMessage(15), MessageView.savedText);
        closeStory();
        untilHumansDiscard();
        Hand opponent = hands()[1 - human()];
        // Rigged with no pair, run or set. The loop below draws and throws 19 twenty times
        // directly through Hand, outside the game's turn order.
        deal(opponent, new int[] {1, 4, 7, 12, 15, 18, 23, 26, 29, 31, 33, 41, 43}, 0);
        for (int i = 0; i < 20; i++) {
            opponent.addDrawnTile((byte) 19);
            opponent.setDiscarding(true);
            opponent.discardSelected();
        }
        // After the player's discard, the deal ends without a winner in state 9.
        Phone.press(Phone.SELECT);
        Phone.waitForState(9);
        Phone.press(Phone.SELECT);
        // Both discard piles empty again show that reset ran for the next deal.
        Phone.waitFor("the next deal", () -> hands()[0].getDiscardCount() == 0 && hands()[1].getDiscardCount() == 0);
    }

    @Test
    public void job09_backToTheMenuAndContinueTheRunningGame() {
        untilHumansDiscard();
        Hand[] hands = hands();
        // With a game running, the main menu now starts with the continue entry 1.
        back(1);
        assertEquals(1, MahjongMenu.displayItems[0]);
        Phone.pickMainMenu(1);
        Phone.waitFor("the game to come back", () -> GameCanvas2.getCaseValue() == 1 && Phone.gameState() == 3);
        // The same Hand array proves the game resumed instead of dealing anew.
        assertSame(hands, hands());
        assertTrue((Boolean) Phone.get("awaitingDiscard"));
    }

    @Test
    public void job10_rankingShowsTheBestHandsAndTheirFans() {
        Phone.press(Phone.SOFT_RIGHT);
        Phone.pickMainMenu(6);
        Phone.waitForScreen(7);
        // The winning hands of job06 and job07 fill the top of the list, sorted by score.
        assertTrue(GameCanvas2.getScoreId(0) >= GameCanvas2.getScoreId(1));
        assertTrue(GameCanvas2.getScoreId(1) > 0);
        Phone.press(Phone.SELECT);
        Phone.waitForScreen(11);
        short[] fans = GameCanvas2.getScoreFans(0);
        // Screen 11 lists the best hand's fan ids in stored order. SELECT on the first one opens
        // screen 10 at that fan.
        assertEquals(fans.length, MahjongMenu.displayItems.length);
        for (int i = 0; i < fans.length; i++) {
            assertEquals(fans[i], MahjongMenu.displayItems[i]);
        }
        Phone.press(Phone.SELECT);
        Phone.waitForScreen(10);
        assertEquals(fans[0], ((Integer) Phone.get(MahjongMenu.class, Phone.game().gameScreen, "handIndex")).intValue());
        back(11, 7, 1);
    }

    @Test
    public void job11_storyModeLoadsTheSavedProgress() {
        Phone.pickMainMenu(12);
        Phone.waitForScreen(14);
        Phone.press(Phone.SELECT);
        Phone.waitForScreen(12);
        // With a saved record, SELECT opens screen 12 with entries 13 and 0 instead of the title.
        assertArrayEquals(new int[] {13, 0}, MahjongMenu.displayItems);
        // Both fields are zeroed in memory, so the asserts below pass only if SELECT loads them
        // from the saved record.
        Phone.set("unlockedStage", new Integer(0));
        Phone.set("money", new Integer(0));
        Phone.press(Phone.SELECT);
        Phone.waitForState(21);
        assertEquals(1, ((Integer) Phone.get("unlockedStage")).intValue());
        assertEquals(1500, ((Integer) Phone.get("money")).intValue());
    }

    @Test
    public void job12_theShopSellsAnItem() {
        Phone.press(Phone.KEY_3);
        Phone.waitForState(22);
        // Four RIGHT presses move the shop cursor from item 0 to item 4, the tile swap.
        Phone.press(Phone.RIGHT, 4);
        assertEquals(4, Mahjong.cursor);
        Phone.press(Phone.SELECT);
        assertEquals(1, Mahjong.itemCounts[4]);
        // Money falls from 1500 to 1000 for the one item bought.
        assertEquals(1000, ((Integer) Phone.get("money")).intValue());
        Phone.press(Phone.KEY_3);
        Phone.waitForState(21);
    }

    @Test
    public void job13_anItemIsOfferedAfterTheDealAndUsed() {
        Phone.press(Phone.SELECT);
        Phone.waitForState(23);
        closeStory();
        Phone.waitForState(24);
        // The offered list is the single item bought in job12.
        assertArrayEquals(new byte[] {4}, Mahjong.itemList);
        Phone.press(Phone.SELECT);
        Phone.waitForState(13);
        assertEquals(0, Mahjong.itemCounts[4]);
        assertTrue(Mahjong.itemUsed[4]);
        Phone.press(Phone.SELECT);
        // SELECT marks slot 0, where the cursor starts, and KEY_0 starts the deal after the swap.
        assertTrue(Mahjong.swapSelection[0]);
        Phone.press(Phone.KEY_0);
        Phone.waitForState(3);
    }

    @Test
    public void job14_theWinCancellingItemUndoesTheComputersWin() {
        untilHumansDiscard();
        Hand opponent = hands()[1 - human()];
        // The player's first SELECT throws the drawn 33.
        deal(hands()[human()], new int[] {1, 4, 7, 11, 14, 17, 21, 24, 27, 31, 32, 34, 42}, 33);
        // The opponent waits on 5 with a dragon pong, draws it and wins; the item undoes that.
        deal(opponent, new int[] {2, 3, 4, 5, 12, 13, 14, 22, 23, 24, 41, 41, 41}, 0);
        stackWall(new int[] {5, 9, 19, 29});
        // Item 7 cancels the computer's win. It is offered in state 24, right after the win in
        // state 8.
        Mahjong.itemCounts[7] = 1;
        Phone.press(Phone.SELECT);
        Phone.waitForState(8);
        Phone.waitForState(24);
        assertArrayEquals(new byte[] {7}, Mahjong.itemList);
        Phone.press(Phone.SELECT);
        untilHumansDiscard();
        // The item is used up.
        assertEquals(0, Mahjong.itemCounts[7]);
        // Play goes on: the opponent draws 19, declares ready and throws that tile.
        assertEquals(19, opponent.getLastDiscard());
        assertNotNull(Phone.get("windsImage"));
        assertNotNull(Phone.get("pickEffectImage"));
    }

    @Test
    public void job15_survivalModeDealsAtOnce() {
        Phone.press(Phone.SOFT_RIGHT);
        Phone.pickMainMenu(12);
        Phone.waitForScreen(14);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.SELECT);
        Phone.waitFor("a survival deal", () -> GameCanvas2.getCaseValue() == 1 && Phone.gameState() == 3);
        assertTrue(Mahjong.restartRequested);
        Hand[] hands = hands();
        assertEquals(1000, hands[human()].getScore());
        assertEquals(1500, hands[1 - human()].getScore());
    }

    @Test
    public void job16_exitEndsTheMidlet() {
        Phone.press(Phone.SOFT_RIGHT);
        Phone.pickMainMenu(3);
        Phone.waitFor("the MIDlet to end", () -> (Boolean) Phone.get(GameMIDlet.class, Phone.game(), "destroyed"));
        assertEquals(4, GameCanvas2.getCaseValue());
    }

    // ----------------------------------------------------------------------------------------

    static Hand[] hands() {
        // The game's hands field, read by name.
        return (Hand[]) Phone.get("hands");
    }

    static int human() {
        // Seat 0 or 1, whichever Hand carries the human flag.
        return hands()[0].isHuman() ? 0 : 1;
    }

    /**
     * Scans all five best-hands slots for one with this score and this winning tile.
     */
    static boolean bestHandsHold(int score, int winningTile) {
        for (int i = 0; i < 5; i++) {
            if (GameCanvas2.getScoreId(i) == score && GameCanvas2.getScoreWinTile(i) == winningTile) {
                return true;
            }
        }
        return false;
    }

    /** Plays on, declining offers and closing dialogues, until the human must discard. */
    static void untilHumansDiscard() {
        // Evaluated until it holds, and it presses a key each time it finds an offer or a
        // dialogue.
        Phone.waitFor("the human's turn to discard", () -> {
            int state = Phone.gameState();
            if (state == 4) {
                // The left soft key declines the offered claim or win.
                Phone.press(Phone.SOFT_LEFT);
            } else if (state == 12 || state == 14) {
                // DOWN pages through a message and SELECT closes it at its end; state 14 is closed
                // with SELECT at once.
                Phone.press(MessageView.isAtEnd() || state == 14 ? Phone.SELECT : Phone.DOWN);
            }
            Hand[] hands = hands();
            // The parity of the turn counter picks the seat to play, and a drawn tile shows the
            // draw is done.
            return state == 3 && (Boolean) Phone.get("awaitingDiscard") && hands != null
                    && ((Byte) Phone.get("turn")).intValue() % 2 == human() && hands[human()].hasDrawnTile();
        });
    }

    /** Goes back with the right soft key, through each of these menu screens in turn. */
    static void back(int... screens) {
        for (int i = 0; i < screens.length; i++) {
            Phone.press(Phone.SOFT_RIGHT);
            // Each press waits for its screen before the next press, so a listed screen that never
            // shows fails the wait.
            Phone.waitForScreen(screens[i]);
        }
    }

    /** Gives a hand these concealed tiles and, when not 0, this drawn tile. */
    static void deal(Hand hand, int[] tiles, int drawn) {
        // reset also clears melds, discards and ready flags, so the rigged hand starts fresh.
        hand.reset();
        for (int i = 0; i < tiles.length; i++) {
            hand.addTile((byte) tiles[i]);
        }
        hand.sortTiles();
        if (drawn != 0) {
            // addDrawnTile puts the cursor on the drawn tile, so the game's next SELECT throws it.
            hand.addDrawnTile((byte) drawn);
        }
    }

    /** Puts these tiles at the front of the wall, to be drawn next in this order. */
    static void stackWall(int[] tiles) {
        DeckState deck = (DeckState) Phone.get("deck");
        for (int i = 0; i < tiles.length; i++) {
            // Writes from getFrontDrawn onward, so the tiles are drawn next, in the given order.
            deck.getTiles()[deck.getFrontDrawn() + i] = (byte) tiles[i];
        }
    }

    static void closeDialogue() {
        Phone.waitFor("the dialogue to close", () -> {
            if (Phone.gameState() == 12) {
                Phone.press(MessageView.isAtEnd() ? Phone.SELECT : Phone.DOWN);
            }
            // State 1 also counts as not yet closed, so the wait outlasts it.
            return Phone.gameState() != 12 && Phone.gameState() != 1;
        });
    }

    /** Reads the story to its end and presses 5 until the story panel is gone. */
    static void closeStory() {
        Phone.waitFor("the story to close", () -> {
            if (Phone.gameState() == 23) {
                Phone.press(MessageView.isAtEnd() ? Phone.SELECT : Phone.DOWN);
            }
            // As with dialogues, state 1 also counts as not yet closed.
            return Phone.gameState() != 23 && Phone.gameState() != 1;
        });
    }

    /** The text MessageView shows, its pages and lines joined. */
    static String shownText() {
        String[][] pages = (String[][]) Phone.get(MessageView.class, null, "pageLines");
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < pages.length; i++) {
            for (int j = 0; j < pages[i].length; j++) {
                // Lines are joined without separators, so the result matches text that had no line
                // breaks.
                text.append(pages[i][j]);
            }
        }
        return text.toString();
    }
}
