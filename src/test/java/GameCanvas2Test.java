/*
 * Checks that GameCanvas2's static record tables survive a reload from their stores and that the
 * best-hands list keeps its order. Before each test the MIDlet is started and every table named in
 * TABLES is deep-copied by reflection. After the test the copies are written back element by
 * element into the same live arrays, so the game the other tests drive finds its tables as they
 * were. clearScores empties the best hands in memory, so a following loadData can refill them only
 * from the store.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * GameCanvas2's records: what is written comes back on the next start, and the best hands stay
 * ordered. The tables in memory are put back afterwards for the game the other tests play.
 */
public class GameCanvas2Test {
    /**
     * Private static fields of GameCanvas2, looked up by name; a renamed field makes both hooks
     * fail with NoSuchFieldException.
     */
    private static final String[] TABLES = {"settingsTable", "statsTable", "scoreIds", "scoreFans", "scoreTiles",
        "scoreMelds", "scoreWinTiles", "scoreBonusTiles", "scoreBonusCounts"};
    /**
     * One deep copy per entry of TABLES, in the same order.
     */
    private Object[] saved = new Object[TABLES.length];

    @Before
    public void keepTables() throws Exception {
        Phone.start();
        for (int i = 0; i < TABLES.length; i++) {
            saved[i] = copy(table(TABLES[i]).get(null));
        }
    }

    @After
    public void restoreTables() throws Exception {
        for (int i = 0; i < TABLES.length; i++) {
            Object value = table(TABLES[i]).get(null);
            Object old = saved[i];
            // Writes into the live outer array instead of replacing the field, so any reference
            // already holding that array stays valid. Rows of a two-level table are replaced by
            // their saved deep copies.
            for (int j = 0; j < java.lang.reflect.Array.getLength(old); j++) {
                java.lang.reflect.Array.set(value, j, java.lang.reflect.Array.get(old, j));
            }
        }
    }

    static Field table(String name) throws Exception {
        Field field = GameCanvas2.class.getDeclaredField(name);
        // The tables are private, so access is opened before get and get(null) reads the static
        // value.
        field.setAccessible(true);
        return field;
    }

    /**
     * Copies recursively: an array found inside an array is copied again, and any other element (a
     * boxed number or null) is set as it is.
     */
    static Object copy(Object array) {
        int length = java.lang.reflect.Array.getLength(array);
        Object copy = java.lang.reflect.Array.newInstance(array.getClass().getComponentType(), length);
        for (int i = 0; i < length; i++) {
            Object element = java.lang.reflect.Array.get(array, i);
            java.lang.reflect.Array.set(copy, i, element != null && element.getClass().isArray() ? copy(element) : element);
        }
        return copy;
    }

    @Test
    public void statsAndSettingsComeBackFromTheirStores() throws Exception {
        int wins = GameCanvas2.getStat(18);
        GameCanvas2.addStat(18, 1);
        GameCanvas2.setSetting(10, 1);
        ((byte[][]) table("statsTable").get(null))[1][18] = 0;
        ((byte[][]) table("settingsTable").get(null))[1][1] = 0;
        // The two cells zeroed just above hold stat 18 and setting 10 in memory, so these asserts
        // pass only when loadData reads the written values back from the store.
        GameCanvas2.loadData();
        assertEquals(wins + 1, GameCanvas2.getStat(18));
        assertEquals(1, GameCanvas2.getSetting(10));
        // Turns setting 10 off again for the tests that follow.
        GameCanvas2.setSetting(10, 0);
    }

    @Test
    public void bestHandsStayOrderedAndComeBackFromTheirStore() throws Exception {
        clearScores();
        // Scores inserted as 3, 7, 3 and 0 end as 7, 3 (fans 9), 3 (fans 10), 0, and the fifth
        // slot keeps the 0 from clearScores.
        GameCanvas2.insertScore(3, new short[] {9}, new byte[] {1, 1}, new byte[] {5, 5, 5}, (byte) 1, new byte[] {2}, (byte) 1);
        GameCanvas2.insertScore(7, new short[] {18}, new byte[] {2, 2}, new byte[0], (byte) 2, new byte[0], (byte) 0);
        // A tie goes below the entry it ties with.
        GameCanvas2.insertScore(3, new short[] {10}, new byte[] {3}, new byte[0], (byte) 3, new byte[0], (byte) 0);
        GameCanvas2.insertScore(0, new short[] {1}, new byte[] {4}, new byte[0], (byte) 4, new byte[0], (byte) 0);
        assertScores();
        clearScores();
        // After clearScores only the store still holds the four entries, so assertScores now
        // checks what loadData read.
        GameCanvas2.loadData();
        assertScores();
    }

    static void assertScores() {
        int[] scores = {7, 3, 3, 0, 0};
        for (int i = 0; i < scores.length; i++) {
            assertEquals(scores[i], GameCanvas2.getScoreId(i));
        }
        assertArrayEquals(new short[] {18}, GameCanvas2.getScoreFans(0));
        // Slot 1 must keep every part of the first insert: tiles, melds, winning tile, bonus tiles
        // and bonus count.
        assertArrayEquals(new byte[] {1, 1}, GameCanvas2.getScoreTiles(1));
        assertArrayEquals(new byte[] {5, 5, 5}, GameCanvas2.getScoreMelds(1));
        assertEquals(1, GameCanvas2.getScoreWinTile(1));
        assertArrayEquals(new byte[] {2}, GameCanvas2.getScoreBonusTiles(1));
        assertEquals(1, GameCanvas2.getScoreBonusCount(1));
        assertArrayEquals(new short[] {10}, GameCanvas2.getScoreFans(2));
    }

    @Test
    public void aHandWithNoMeldsOrBonusTilesKeepsThemEmptyWhenShiftedDown() throws Exception {
        clearScores();
        // Scores 1, 3 and 5 end as 5, 3, 1. The entry with score 3 moves from slot 0 to slot 1,
        // where the {5, 5, 5} melds of the score-1 entry used to be, so its empty melds and bonus
        // tiles have to move with it.
        GameCanvas2.insertScore(1, new short[] {9}, new byte[] {1}, new byte[] {5, 5, 5}, (byte) 1, new byte[] {2}, (byte) 1);
        GameCanvas2.insertScore(3, new short[] {18}, new byte[] {2}, new byte[0], (byte) 2, new byte[0], (byte) 0);
        GameCanvas2.insertScore(5, new short[] {26}, new byte[] {3}, new byte[0], (byte) 3, new byte[0], (byte) 0);
        assertEquals(3, GameCanvas2.getScoreId(1));
        assertArrayEquals(new byte[0], GameCanvas2.getScoreMelds(1));
        assertArrayEquals(new byte[0], GameCanvas2.getScoreBonusTiles(1));
        assertArrayEquals(new byte[] {5, 5, 5}, GameCanvas2.getScoreMelds(2));
    }

    /** Empties the best hands in memory, as on a fresh start; the next insert writes the store. */
    static void clearScores() throws Exception {
        // Only row 1 of scoreIds is zeroed, and the win-tile and bonus-count tables are left
        // untouched.
        int[][] ids = (int[][]) table("scoreIds").get(null);
        for (int i = 0; i < 5; i++) {
            ids[1][i] = 0;
            ((short[][]) table("scoreFans").get(null))[i] = new short[0];
            ((byte[][]) table("scoreTiles").get(null))[i] = new byte[0];
            ((byte[][]) table("scoreMelds").get(null))[i] = new byte[0];
            ((byte[][]) table("scoreBonusTiles").get(null))[i] = new byte[0];
        }
    }
}
