/*
 * Drives the game's front-end menus as a small state machine of numbered screens: main menu, help,
 * about, settings, notice, ranking, statistics, detail views and mode choices. Input callbacks
 * only set flags (scroll step, select, back), and tick consumes them once per frame, either moving
 * a per-screen cursor or calling changeScreen. changeScreen removes the old soft keys and records
 * the target in GameCanvas2.currentScreen. It then either marks the screen for building or queues
 * a value for GameCanvas2.setCaseValue, which update applies later. buildScreen fills MessageView
 * and the soft keys on the next tick, and render draws the screen-specific graphics before
 * MessageView paints on top.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import app.game.DeckState;
import app.util.TextResources;

/**
 * Most state lives in static fields and in GameCanvas2, so it is shared by every instance. The
 * constructor must run first, because it sets the canvas and allocates GameCanvas2.stateValues,
 * the per-screen cursor store.
 */
public class MahjongMenu implements GameScreen {
    /**
     * colors[0] becomes the canvas text colour in the constructor; the whole array is exposed
     * through getColors.
     */
    private static int[] colors = { 0xFFFFFFFF, 0xFFFFFFFF, 0x00503C24, 0x00663300, 0x00000000, 0x009B7D46, 0x00FFDD00,
            0x00FE93FD, 0xFFFFFFFF, 0x00FFFFFF };
    /**
     * Number of rows buildScreen put into the current MessageView menu; tick uses it as the
     * exclusive upper bound when moving the cursor.
     */
    private static int itemCount = 0;
    /**
     * Set by changeScreen for screens that need building; tick consumes it by calling buildScreen
     * once and then clears it.
     */
    private static boolean loadPending = false;
    /**
     * Input flags written by handleKey and onCommand and reset by tick when acted on, so each
     * press acts at most once.
     */
    private static boolean selectPressed = false;
    /**
     * Only onCommand sets this, on BACK or CANCEL commands; handleKey never does.
     */
    private static boolean backPressed = false;
    /**
     * Holds -1 or +1 from handleKey until tick applies it and sets it back to 0.
     */
    private static int scrollDelta = 0;
    private static GameCanvas canvas = null;
    /**
     * Soft-key commands of the current screen; changeScreen removes every non-null one before
     * switching, so keys never pile up across screens.
     */
    private static Command[] commands = null;
    /**
     * Set when a screen change or selection needs the case value changed; update then frees the
     * images, applies nextState and clears this flag.
     */
    private static boolean repaintNeeded = false;
    /**
     * Value passed to GameCanvas2.setCaseValue by update. It is 0 for screens this class builds
     * itself, 1 for STATE_PLAY, STATE_EXIT and STATE_SCORE, and 4 for main-menu item 3 and for an
     * EXIT command.
     */
    private static int nextState = 0;
    /**
     * Soft-key labels, picked by the even entries of each buttonActions row.
     */
    private final String[] buttonLabels = { "\u786e\u5b9a", "\u8fd4\u56de", "\u9000\u51fa", "\u53d6\u6d88", "\u9009\u62e9" };
    /**
     * One row per screen id, at index id - 1, holding (label index, Command type) pairs. For
     * example, the main screen's row {0, 4, 2, 7} gives two commands: buttonLabels[0] with type 4
     * (Command.OK) and buttonLabels[2] with type 7 (Command.EXIT). Empty rows give a screen with
     * no soft keys.
     */
    private final int[][] buttonActions = { { 0, 4, 2, 7 }, { 1, 2 }, { 1, 2 }, { 4, 4, 1, 2 }, {}, { 0, 4, 1, 2 },
            { 0, 4, 1, 2 }, {}, { 4, 4, 1, 2 }, { 1, 2 }, { 4, 4, 1, 2 }, { 4, 4, 1, 2 }, {}, { 4, 4, 1, 2 }, {} };
    /**
     * Two-element text arrays: index 0 is the heading and index 1 the body passed to
     * MessageView.setMessage. The bodies hold literal backslash-letter sequences, not Java line
     * breaks.
     */
    private static final String[] helpTexts = { "\u6e38\u620f\u5e2e\u52a9",
            "\u7f8e\u5973\u68cb\u724c-\u5c01\u795e\u699c\u9ebb\u5c06\\n==== \u6e38\u620f\u4ecb\u7ecd ====\\n\u4e2d\u5f20\u724c\uff1a\u4e8c\u81f3\u516b\u4e07\uff0c\u7b52\uff0c\u6761\\n\u8001\u5934\u724c\uff1a\u4e00\u548c\u4e5d\u4e07,\u7b52\uff0c\u6761\\n\u56db\u98ce\u724c\uff1a\u4e1c \u5357 \u897f \u5317\\n\u4e09\u5143\u724c\uff1a\u4e2d \u53d1 \u767d\\n\u5f79\u724c\uff08\u5b57\u724c\uff09\uff1a\u56db\u98ce\u724c+\u4e09\u5143\u724c\\n\u4e48\u4e5d\u724c\uff1a\u8001\u5934\u724c+\u5f79\u724c\\n\u724c\u7684\u7ec4\u5408\u7c7b\u578b\uff1a\u56db\u79cd\uff0c\u5206\u522b\u4e3a\u987a\u5b50\uff0c\u523b\u5b50\uff08\u5206\u660e\u523b\uff0c\u5373\u78b0\u7684\u724c\u548c\u6697\u523b\uff09\uff0c\u6760\u5b50\uff08\u5206\u660e\u6760\u548c\u6697\u6760\uff09\u53ca\u5bf9\u5b50\uff08\u53c8\u53eb\u96c0\u5934\uff09\u3002\\n\u548c\u724c\u65b9\u6cd5\uff1a\u9664\u201c\u4e03\u5bf9\u5b50\u201d\u548c\u201c\u56fd\u58eb\u65e0\u53cc\u201d\u5916\uff0c\u548c\u724c\u7ec4\u5408\u4e3a\uff1a1\u7ec4\u96c0\u5934+4\u7ec4\u987a\u5b50\u6216\u523b\u5b50\u6216\u6760\u5b50=\u548c\u724c\\n\u548c\u724c\u7684\u89c4\u5219\uff1a\\n1\u00b7\u548c\u724c\u5206\u4e24\u79cd\uff1a\u4e00\u79cd\u4e3a\u5bf9\u624b\u6253\u51fa\u4f60\u542c\u7684\u724c\u88ab\u4f60\u548c\u724c\u79f0\u8363\u548c\uff0c\u53e6\u4e00\u79cd\u5c31\u662f\u81ea\u6478\u548c\u3002\\n2\u00b7\u81f3\u5c11\u67091\u756a\u624d\u80fd\u548c\u724c\uff0c\u4e5f\u5c31\u662f\u8981\u6709\u70b9\u82b1\u6837\u540d\u76ee\u3002\\n3\u00b7\u95e8\u6e05\uff08\u4e0d\u5403\u4e0d\u78b0\u4e0d\u660e\u6760\uff09\u72b6\u6001\u5ba3\u544a\u542c\u724c\u4e3a\u7acb\u76f4\uff0c\u7acb\u76f4\u540e\u4e0d\u53ef\u6362\u724c\u3002\u53ea\u80fd\u548c\u7acb\u76f4\u65f6\u542c\u7684\u724c\u3002\\n\\p==== \u64cd\u4f5c\u8bf4\u660e ====\\n[4],[6]\u952e - \u79fb\u52a8\u9009\u724c\\n[5]\u952e - \u6253\u724c/\u5173\u95ed\u5bf9\u8bdd\\n[3]\u952e - \u8fdb\u5165\u5546\u5e97/\u4ece\u5546\u5e97\u8fd4\u56de\\n[2]\u952e - \u542c\u724c\\n[8]\u952e - \u7ffb\u9875\\n[0]\u952e - \u5173\u95ed\u63d0\u793a\u6846\\n[\u5de6\u8f6f\u952e] - \u6253\u5f00/\u5173\u95ed\u5403\u724c\u83dc\u5355\\n[\u53f3\u8f6f\u952e] - \u8fd4\u56de\u4e3b\u83dc\u5355" };
    private static final String[] aboutTexts = { "\u5173\u4e8e",
            "\u7248\u672c\uff1a1.0.0\\n\u4e2d\u56fd\u5927\u9646\u5730\u533a\u7531\u793a\u4f8b\u516c\u53f8\u72ec\u5bb6\u53d1\u884c\\nPower by Sample Studio\\n\u5ba2\u670d\u7535\u8bdd\uff1a000-00000000\\n\u5ba2\u670dEmail:\\nhelp@publisher.example" };
    /**
     * Shown by STATE_NOTICE, which STATE_GAME_SELECT reaches when setting 8 is 1.
     */
    private static final String[] noticeTexts = { "\u6ce8\u610f", "\u65b0\u6e38\u620f\u5c06\u5220\u9664\u539f\u6765\u7684\u6e38\u620f\u8bb0\u5f55\uff01" };
    /**
     * Headings of the settings, statistics, ranking, choice and mode screens.
     */
    private static final String settingsTitle = "\u6e38\u620f\u8bbe\u7f6e";
    private static final String tileStatsTitle = "\u724c\u578b\u7edf\u8ba1";
    private static final String rankingTitle = "\u9f99\u864e\u699c";
    private static final String dramaModeTitle = "\u5267\u60c5\u6a21\u5f0f";
    private static final String gameModeTitle = "\u6e38\u620f\u6a21\u5f0f\u9009\u62e9";
    /**
     * Screen ids stored in GameCanvas2.currentScreen. They start at 1, and id - 1 indexes both
     * buttonActions and GameCanvas2.stateValues, which have 15 slots each.
     */
    public static final int STATE_MAIN = 1;
    public static final int STATE_HELP = 2;
    public static final int STATE_ABOUT = 3;
    public static final int STATE_SETTINGS = 4;
    public static final int STATE_PLAY = 5;
    public static final int STATE_NOTICE = 6;
    public static final int STATE_RANKING = 7;
    public static final int STATE_GAME_SELECT = 8;
    public static final int STATE_TILE_STATS = 9;
    public static final int STATE_ROUND = 10;
    public static final int STATE_LIFE = 11;
    public static final int STATE_CHOICE = 12;
    public static final int STATE_SCORE = 13;
    public static final int STATE_MODE = 14;
    public static final int STATE_EXIT = 15;
    private final int stateNone = 0;
    private final int stateMain = 1;
    private final int stateHelp = 2;
    private final int stateReturn = 5;
    private final int stateNotice = 6;
    private final int stateAbout = 3;
    private final int stateSettings = 4;
    private final int stateRanking = 7;
    private final int stateGameSelect = 8;
    private final int stateTileStats = 9;
    private final int stateRound = 10;
    private final int stateLife = 11;
    private final int stateChoice = 12;
    private final int stateScore = 13;
    private final int stateMode = 14;
    private final int stateExit = 15;
    /**
     * Label table indexed by the ids in modeOrder, settingPairs, gameModes and dramaModes, and by
     * displayItems on the main, choice and mode screens; tick's main-menu switch dispatches on
     * these same indices.
     */
    public static final String[] menuLabels = { "\u65b0\u6e38\u620f", "\u7ee7\u7eed\u6e38\u620f", "\u8bbe  \u7f6e",
            "\u9000  \u51fa", "\u5173  \u4e8e", "\u5e2e  \u52a9", "\u9f99\u864e\u699c", "\u58f0\u97f3\u3000\u5f00",
            "\u58f0\u97f3\u3000\u5173", "\u6545\u4e8b\u6a21\u5f0f", "\u724c\u578b\u7edf\u8ba1", "\u751f\u5b58\u6a21\u5f0f",
            "\u5f00\u59cb\u6e38\u620f", "\u8bfb\u53d6\u8fdb\u5ea6", "\u5403\u724c\u63d0\u793a\u3000\u5f00", "\u5403\u724c\u63d0\u793a\u3000\u5173" };
    /**
     * Main-menu order as menuLabels indices. The first entry is dropped when
     * GameCanvas2.getTryValue(11) is not 1, so the menu has 8 or 7 rows.
     */
    private int[] modeOrder = { 1, 12, 6, 10, 2, 5, 4, 3 };
    /**
     * Each pair is (label when the setting is 0, label when it is 1); row 0 follows setting 9 and
     * row 1 follows setting 12.
     */
    private int[][] settingPairs = { { 7, 8 }, { 14, 15 } };
    /**
     * Rows of STATE_MODE: row 0 opens STATE_CHOICE and row 1 goes to STATE_SCORE.
     */
    private int[] gameModes = { 9, 11 };
    /**
     * Rows of STATE_CHOICE: row 0 sets setting 16 to 1 and leaves through STATE_EXIT; row 1 sets
     * it to 0 and goes through STATE_GAME_SELECT.
     */
    private int[] dramaModes = { 13, 0 };
    /**
     * Maps each visible menu row to the id it stands for: a label index, a rank slot or a yaku
     * index. buildScreen rebuilds it, and tick and STATE_ROUND read it. On the main, choice and
     * mode screens it is the very array modeOrder, dramaModes or gameModes, so writing into it
     * would change that array.
     */
    public static int[] displayItems = null;
    public static final int[][] tileGroups = {
            { 0, 1, 2 }, { 3, 4, 1, 2 }, { 7, 8 }, { 14, 15 }, { 12, 13 }, { 5, 6 }, { 20, 21, 22 },
            { 9, 10, 11 }, { 9, 10, 12 }, { 16, 17, 18, 19 }, { 23, 24, 25, 26 }, { 27, 28, 18, 19 },
            { 29, 30, 1, 2 }, {}, {} };
    /**
     * Images from resources 30 and 31, with slot 0 drawn on the main menu. releaseImages nulls
     * both when update applies a new case value; release or drawMainMenu loads them again.
     */
    public static Image[] images = new Image[2];
    private Image logoImage = null;
    /**
     * Yaku index shown by STATE_ROUND, also used as the row of DeckState.patternTable that
     * drawMahjongTiles draws.
     */
    private int handIndex = 0;
    /**
     * Ranking slot shown by STATE_LIFE, taken from the ranking screen's saved cursor.
     */
    private int playerSeat = 0;

    /**
     * Stores the canvas and allocates one saved cursor per screen id. It loads only the images not
     * already present, since the static array can still hold them from an earlier instance, then
     * opens the main menu so that the first tick builds it.
     */
    public MahjongMenu(GameCanvas gameCanvas) {

        int stateCount = 15;
        canvas = gameCanvas;
        canvas.setTextColor(colors[0]);
        GameCanvas2.stateValues = new int[stateCount];
        for (int i = 0; i < images.length; i++) {
            images[i] = images[i] == null ? TextResources.loadImage(30 + i) : images[i];
        }
        logoImage = logoImage == null ? TextResources.loadImage(33) : logoImage;
        changeScreen(1);
    }

    public int[] getColors() {
        return colors;
    }

    /**
     * Switches to a screen id. It drops the current soft keys, then either redirects
     * (STATE_GAME_SELECT) or sets nextState and loadPending for the screen and records the
     * previous and current ids. Building waits for the next tick, and applying nextState waits for
     * update.
     */
    public void changeScreen(int screen) {
        if (commands != null) {
            for (int i = 0; i < commands.length; i++) {
                if (commands[i] != null) {
                    canvas.removeSoftKey(commands[i]);
                }
            }
        }
        commands = null;
        // STATE_GAME_SELECT is never stored as the current screen. It recurses into STATE_NOTICE
        // when setting 8 is 1, otherwise into STATE_PLAY, and the outer call does nothing more.
        if (screen == STATE_GAME_SELECT) {
            if (GameCanvas2.getSetting(8) == 1) {
                changeScreen(STATE_NOTICE);
            } else {
                changeScreen(STATE_PLAY);
            }
        } else {
            switch (screen) {
                case STATE_MAIN:
                case STATE_HELP:
                case STATE_ABOUT:
                case STATE_SETTINGS:
                case STATE_NOTICE:
                case STATE_RANKING:
                case STATE_TILE_STATS:
                case STATE_ROUND:
                case STATE_LIFE:
                case STATE_MODE:
                    // These screens are built by buildScreen, so nextState stays 0 and the build
                    // is deferred to tick.
                    nextState = 0;
                    loadPending = true;
                    break;
                // STATE_PLAY and STATE_EXIT leave the menu, so no build is scheduled; only
                // nextState changes.
                case STATE_PLAY:
                    nextState = 1;
                    break;
                case STATE_EXIT:
                    nextState = 1;
                    break;
                case STATE_CHOICE:
                    // When try value 15 is 0, the choice menu is shown. Otherwise the choice is
                    // skipped and play starts at once, with restartRequested cleared and value 11
                    // reset in both stores.
                    if (GameCanvas2.getTryValue(15) == 0) {
                        nextState = 0;
                        loadPending = true;
                        break;
                    }
                    changeScreen(STATE_PLAY);
                    Mahjong.restartRequested = false;
                    // A failure while storing is only printed, so the screen change still goes
                    // ahead.
                    try {
                        GameCanvas2.setTryValue(11, 0);
                        GameCanvas2.setSetting(11, 0);
                    } catch (Exception e) {
                        System.out.println(e);
                    }
                    break;
                // Resets value 11 as the choice path does, but asks Mahjong for a restart, then
                // leaves the menu with nextState 1.
                case STATE_SCORE:
                    try {
                        GameCanvas2.setTryValue(11, 0);
                        GameCanvas2.setSetting(11, 0);
                    } catch (Exception e) {
                        System.out.println(e);
                    }
                    Mahjong.restartRequested = true;
                    nextState = 1;
                    break;
                default:
                    break;
            }
            // Only a real change of case value gives update work to do. For example, a move
            // between two built screens keeps nextState 0, and if the case value is already 0,
            // nothing is freed.
            if (GameCanvas2.getCaseValue() != nextState) {
                repaintNeeded = true;
            }
            // previousScreen lets STATE_ROUND return to whichever list opened it.
            GameCanvas2.previousScreen = GameCanvas2.currentScreen;
            GameCanvas2.currentScreen = screen;
        }
    }

    /**
     * Builds the screen named by currentScreen. It creates the soft-key commands from
     * buttonActions, fills MessageView with the heading, message or rows, restores the screen's
     * saved cursor and registers the commands. Only tick calls it, while loadPending is set, and
     * tick prints any exception it throws.
     */
    private void buildScreen(int currentScreen) {
        // Each command takes two entries, so a row of 4 gives 2 commands and an empty row gives
        // none.
        int commandCount = buttonActions[currentScreen - 1].length >> 1;
        commands = new Command[commandCount];
        for (int i = 0; i < commandCount; i++) {
            commands[i] = new Command(buttonLabels[buttonActions[currentScreen - 1][(i * 2) + 0]],
                    buttonActions[currentScreen - 1][(i * 2) + 1], 1);
        }
        Image titleImage = null;
        String title = null;
        int style = 0;
        // Row icon shared by the list screens; the settings rows pass null instead.
        Image itemImage = TextResources.loadImage(32);
        switch (currentScreen) {
            case STATE_MAIN: {
                displayItems = null;
                // Without a saved game the "continue" entry is left out
                if (GameCanvas2.getTryValue(11) != 1) {
                    displayItems = new int[modeOrder.length - 1];
                    for (int i = 0; i < displayItems.length; i++) {
                        displayItems[i] = modeOrder[i + 1];
                    }
                } else {
                    displayItems = modeOrder;
                }
                int count = displayItems.length;
                itemCount = 0;
                MessageView.showMenu(count, titleImage, title, 1, 0, GameMIDlet.screenHeight - 42, -1, 20, false);
                for (int i = 0; i < count; i++) {
                    String label = menuLabels[displayItems[i]];
                    try {
                        MessageView.setItem(itemCount, itemImage, label, 0);
                    } catch (Exception e) {
                        System.out.println("createCommand error:" + e);
                    }
                    itemCount++;
                }
                break;
            }
            case STATE_HELP: {
                String heading = helpTexts[0];
                String message = helpTexts[1];
                // Help, about and notice share this titled-message layout, placed three large-font
                // lines down.
                MessageView.showTitled(titleImage, heading, style, 0, MessageView.largeFont.getHeight() * 3, -1, -1);
                MessageView.setMessage(message);
                break;
            }
            case STATE_ABOUT: {
                String heading = aboutTexts[0];
                String message = aboutTexts[1];
                MessageView.showTitled(titleImage, heading, style, 0, MessageView.largeFont.getHeight() * 3, -1, -1);
                MessageView.setMessage(message);
                break;
            }
            case STATE_SETTINGS: {
                // Two fixed rows whose labels show the stored values; tick rewrites a row's label
                // in place when it toggles.
                MessageView.showMenu(2, titleImage, settingsTitle, 1, 0, GameMIDlet.screenHeight / 3, -1, -1, true);
                itemCount = 0;
                String soundLabel;
                if (GameCanvas2.getSetting(9) == 0) {
                    soundLabel = menuLabels[settingPairs[0][0]];
                } else {
                    soundLabel = menuLabels[settingPairs[0][1]];
                }
                MessageView.setItem(itemCount, null, soundLabel, 0);
                itemCount++;
                String hintLabel;
                if (GameCanvas2.getSetting(12) == 0) {
                    hintLabel = menuLabels[settingPairs[1][0]];
                } else {
                    hintLabel = menuLabels[settingPairs[1][1]];
                }
                MessageView.setItem(itemCount, null, hintLabel, 0);
                itemCount++;
                break;
            }
            case STATE_NOTICE: {
                String heading = noticeTexts[0];
                String message = noticeTexts[1];
                MessageView.showTitled(titleImage, heading, style, 0, MessageView.largeFont.getHeight() * 3, -1, -1);
                MessageView.setMessage(message);
                break;
            }
            case STATE_RANKING: {
                String heading = rankingTitle;
                displayItems = null;
                // Five ranking slots with ids 0 to 4. Each row shows the rank name, the score id
                // and message 53.
                displayItems = new int[5];
                for (int i = 0; i < displayItems.length; i++) {
                    displayItems[i] = i;
                }
                int count = displayItems.length;
                itemCount = 0;
                MessageView.showMenu(count, titleImage, heading, style, 0, 0, -1, -1, true);
                for (int i = 0; i < count; i++) {
                    String label = TextResources.getRankName(displayItems[i]) + "            "
                            + GameCanvas2.getScoreId(displayItems[i]) + TextResources.getMessage(53);
                    try {
                        MessageView.setItem(itemCount, itemImage, label, 0);
                    } catch (Exception e) {
                        System.out.println("SCREEN_HISCORES createCommand error:" + e);
                    }
                    itemCount++;
                }
                break;
            }
            case STATE_TILE_STATS: {
                String heading = tileStatsTitle;
                displayItems = null;
                // One row per yaku with identity ids, so the row index equals the yaku index;
                // STATE_ROUND relies on this.
                displayItems = new int[TextResources.getYakuCount()];
                for (int i = 0; i < displayItems.length; i++) {
                    displayItems[i] = i;
                }
                int count = displayItems.length;
                itemCount = 0;
                MessageView.showMenu(count, titleImage, heading, style, 0, 0, -1, -1, true);
                for (int i = 0; i < count; i++) {
                    String yakuName = TextResources.getYakuName(displayItems[i]);
                    // Cuts the last two characters off each yaku name before appending the count
                    // and message 52. A name shorter than two characters makes substring throw;
                    // tick then prints the error and the build stops partway.
                    String label = yakuName.substring(0, yakuName.length() - 2) + "    "
                            + GameCanvas2.getStat(displayItems[i]) + TextResources.getMessage(52);
                    try {
                        MessageView.setItem(itemCount, itemImage, label, 0);
                    } catch (Exception e) {
                        System.out.println("createCommand error:" + e);
                    }
                    itemCount++;
                }
                break;
            }
            case STATE_ROUND: {
                // This runs before the cursor restore at the end of buildScreen, so
                // GameCanvas2.cursor still holds the row picked on the previous screen. Coming
                // from tile statistics, that row is the yaku index itself; coming from STATE_LIFE,
                // it is mapped through that screen's displayItems.
                if (GameCanvas2.previousScreen == STATE_TILE_STATS) {
                    handIndex = GameCanvas2.cursor;
                } else {
                    handIndex = displayItems[GameCanvas2.cursor];
                }
                String heading = TextResources.getYakuName(handIndex);
                String message = TextResources.getMessage(50) + TextResources.getYakuDescription(handIndex);
                // The heading sits at half the screen height. The last argument is half minus an
                // eighth of the height, for example 120 - 30 = 90 on a 240-pixel screen.
                MessageView.showTitled(titleImage, heading, style, 0, GameMIDlet.screenHeight >> 1, -1,
                        (GameMIDlet.screenHeight >> 1) - (GameMIDlet.screenHeight >> 3));
                MessageView.setMessage(message);
                break;
            }
            case STATE_LIFE: {
                // stateValues[6] is slot STATE_RANKING - 1, so this reads the ranking row the user
                // scrolled to; tick saves that row on every successful move.
                playerSeat = GameCanvas2.stateValues[6];
                String heading = TextResources.getRankName(playerSeat) + "            "
                        + GameCanvas2.getScoreId(playerSeat) + TextResources.getMessage(53);
                displayItems = null;
                // Ids from the score record are copied into int rows, and each row is a yaku index
                // that is passed on to STATE_ROUND.
                short[] recordIds = GameCanvas2.getScoreFans(playerSeat);
                displayItems = new int[recordIds.length];
                for (int i = 0; i < displayItems.length; i++) {
                    displayItems[i] = recordIds[i];
                }
                int count = displayItems.length;
                itemCount = 0;
                MessageView.showMenu(count, titleImage, heading, style, 0, GameMIDlet.screenHeight >> 1, -1,
                        (GameMIDlet.screenHeight >> 1) - (GameMIDlet.screenHeight >> 3), true);
                for (int i = 0; i < count; i++) {
                    String label = TextResources.getYakuName(displayItems[i]);
                    try {
                        MessageView.setItem(itemCount, itemImage, label, 0);
                    } catch (Exception e) {
                        System.out.println("SCREEN_HISCORES createCommand error:" + e);
                    }
                    itemCount++;
                }
                break;
            }
            case STATE_CHOICE: {
                String heading = dramaModeTitle;
                displayItems = null;
                // Uses dramaModes itself rather than a copy.
                displayItems = dramaModes;
                int count = displayItems.length;
                itemCount = 0;
                MessageView.showMenu(count, titleImage, heading, 1, 0, GameMIDlet.screenHeight / 3, -1, -1, true);
                for (int i = 0; i < count; i++) {
                    String label = menuLabels[displayItems[i]];
                    try {
                        MessageView.setItem(itemCount, itemImage, label, 0);
                    } catch (Exception e) {
                        System.out.println("createCommand error:" + e);
                    }
                    itemCount++;
                }
                break;
            }
            case STATE_MODE: {
                String heading = gameModeTitle;
                displayItems = null;
                displayItems = gameModes;
                int count = gameModes.length;
                itemCount = 0;
                MessageView.showMenu(count, titleImage, heading, 1, 0, GameMIDlet.screenHeight / 3, -1, -1, true);
                for (int i = 0; i < count; i++) {
                    String label = menuLabels[displayItems[i]];
                    try {
                        MessageView.setItem(itemCount, itemImage, label, 0);
                    } catch (Exception e) {
                        System.out.println("createCommand error:" + e);
                    }
                    itemCount++;
                }
                break;
            }
            default:
                break;
        }
        // Restores the cursor this screen had last time; callers that open a screen fresh first
        // reset its stateValues slot to 0.
        GameCanvas2.cursor = GameCanvas2.stateValues[GameCanvas2.currentScreen - 1];
        for (int i = 0; i < commandCount; i++) {
            canvas.setSoftKey(commands[i], null);
        }
        MessageView.scroll(0);
    }

    /**
     * Resets the case value to 0. Only STATE_HELP goes anywhere, back to the main menu; every
     * other screen stays where it is.
     */
    public void handleBack(int currentScreen) {
        GameCanvas2.setCaseValue(0);
        switch (currentScreen) {
            case STATE_HELP:
                changeScreen(1);
                break;
            default:
                break;
        }
    }

    /**
     * Runs the deferred part of a screen change: refreshes MessageView, frees the menu images and
     * passes nextState to GameCanvas2. It then clears the flag so this happens once.
     */
    public void update() {
        if (repaintNeeded) {
            MessageView.refresh();
            releaseImages();
            GameCanvas2.setCaseValue(nextState);
            repaintNeeded = false;
        }
    }

    /**
     * Reloads any image slot that releaseImages left null, from resources 30 and 31; slots that
     * still hold an image are kept.
     */
    public void release() {
        for (int i = 0; i < images.length; i++) {
            images[i] = images[i] == null ? TextResources.loadImage(30 + i) : images[i];
        }
    }

    /**
     * Drops the image references and asks the VM to collect, freeing memory before the menu is
     * left.
     */
    private void releaseImages() {
        for (int i = 0; i < images.length; i++) {
            images[i] = null;
        }
        System.gc();
    }

    /**
     * Per-frame step: builds a pending screen first, then applies the queued scroll, select and
     * back flags for the current screen. frameCount and currentState are not read.
     */
    public void tick(int frameCount, int currentState) {
        if (loadPending) {
            try {
                buildScreen(GameCanvas2.currentScreen);
            } catch (Exception e) {
                System.out.println("loadScreenRes error:" + e);
            }
            // The flags are cleared even after a failed build, so a broken build is not retried
            // every frame. Scroll and select input left over from the previous screen is dropped,
            // but backPressed is kept.
            loadPending = false;
            scrollDelta = 0;
            selectPressed = false;
        }
        switch (GameCanvas2.currentScreen) {
            case STATE_MAIN:
                if (scrollDelta != 0) {
                    // The cursor moves only when the target row exists: cursor 0 with step -1, or
                    // cursor 6 with step +1 in a 7-row menu, is ignored. The new position is saved
                    // in the screen's stateValues slot.
                    if (GameCanvas2.cursor + scrollDelta >= 0 && GameCanvas2.cursor + scrollDelta < itemCount) {
                        GameCanvas2.cursor += scrollDelta;
                        MessageView.scroll(scrollDelta);
                        GameCanvas2.stateValues[GameCanvas2.currentScreen - 1] = GameCanvas2.cursor;
                    }
                    scrollDelta = 0;
                }
                if (selectPressed) {
                    selectPressed = false;
                    // Menu entries are indices into menuLabels
                    int item = displayItems[GameCanvas2.cursor];
                    // Ids with no case here do nothing; the main menu only ever holds 1, 12, 6,
                    // 10, 2, 5, 4 and 3.
                    switch (item) {
                        case 1: {
                            GameCanvas2.setSetting(11, 1);
                            int next = STATE_PLAY;
                            // Opens the screen fresh: its saved cursor is zeroed so buildScreen
                            // starts at the first row.
                            GameCanvas2.stateValues[next - 1] = 0;
                            changeScreen(next);
                            break;
                        }
                        case 2: {
                            int next = STATE_SETTINGS;
                            GameCanvas2.stateValues[next - 1] = 0;
                            changeScreen(next);
                            break;
                        }
                        // Item 3 leaves the menu without a screen change; update will pass 4 to
                        // setCaseValue.
                        case 3:
                            nextState = 4;
                            repaintNeeded = true;
                            break;
                        case 4: {
                            int next = STATE_ABOUT;
                            GameCanvas2.stateValues[next - 1] = 0;
                            changeScreen(next);
                            break;
                        }
                        case 5: {
                            int next = STATE_HELP;
                            GameCanvas2.stateValues[next - 1] = 0;
                            changeScreen(next);
                            break;
                        }
                        case 6: {
                            int next = STATE_RANKING;
                            GameCanvas2.stateValues[next - 1] = 0;
                            changeScreen(next);
                            break;
                        }
                        case 10: {
                            int next = STATE_TILE_STATS;
                            GameCanvas2.stateValues[next - 1] = 0;
                            changeScreen(next);
                            break;
                        }
                        case 12: {
                            int next = STATE_MODE;
                            GameCanvas2.stateValues[next - 1] = 0;
                            changeScreen(next);
                            break;
                        }
                        default:
                            break;
                    }
                }
                break;
            case STATE_HELP:
            case STATE_ABOUT:
                // Text screens scroll the message directly, with no row cursor and no bounds
                // check.
                if (scrollDelta != 0) {
                    MessageView.scroll(scrollDelta);
                    scrollDelta = 0;
                }
                if (backPressed) {
                    backPressed = false;
                    changeScreen(1);
                }
                break;
            case STATE_SETTINGS:
                if (scrollDelta != 0) {
                    if (GameCanvas2.cursor + scrollDelta >= 0 && GameCanvas2.cursor + scrollDelta < itemCount) {
                        GameCanvas2.cursor += scrollDelta;
                        MessageView.scroll(scrollDelta);
                        GameCanvas2.stateValues[GameCanvas2.currentScreen - 1] = GameCanvas2.cursor;
                    }
                    scrollDelta = 0;
                }
                if (selectPressed) {
                    selectPressed = false;
                    if (GameCanvas2.cursor == 0) {
                        // Flips 0 to 1 and 1 to 0, stores the result and relabels the row in place
                        // instead of rebuilding the screen.
                        int value = (GameCanvas2.getSetting(9) + 1) % 2;
                        try {
                            GameCanvas2.setSetting(9, value);
                        } catch (Exception e) {
                            System.out.println("setting error:" + e);
                        }
                        MessageView.setItem(GameCanvas2.cursor, null, menuLabels[settingPairs[0][value]], 0);
                        MessageView.scroll(0);
                    } else if (GameCanvas2.cursor == 1) {
                        int value = (GameCanvas2.getSetting(12) + 1) % 2;
                        try {
                            GameCanvas2.setSetting(12, value);
                        } catch (Exception e) {
                            System.out.println("setting error:" + e);
                        }
                        MessageView.setItem(GameCanvas2.cursor, null, menuLabels[settingPairs[1][value]], 0);
                        MessageView.scroll(0);
                    }
                }
                if (backPressed) {
                    backPressed = false;
                    changeScreen(1);
                }
                break;
            case STATE_NOTICE:
                if (scrollDelta != 0) {
                    MessageView.scroll(scrollDelta);
                    scrollDelta = 0;
                }
                if (selectPressed) {
                    selectPressed = false;
                    // Confirming the notice goes on to play; backing out returns to the choice
                    // screen.
                    int next = 5;
                    GameCanvas2.stateValues[next - 1] = 0;
                    changeScreen(next);
                }
                if (backPressed) {
                    backPressed = false;
                    changeScreen(12);
                }
                break;
            case STATE_RANKING:
                if (scrollDelta != 0) {
                    if (GameCanvas2.cursor + scrollDelta >= 0 && GameCanvas2.cursor + scrollDelta < itemCount) {
                        GameCanvas2.cursor += scrollDelta;
                        MessageView.scroll(scrollDelta);
                        GameCanvas2.stateValues[GameCanvas2.currentScreen - 1] = GameCanvas2.cursor;
                    }
                    scrollDelta = 0;
                }
                if (selectPressed) {
                    selectPressed = false;
                    // Only ranking slots with a non-zero score id open the detail view.
                    if (GameCanvas2.getScoreId(GameCanvas2.cursor) != 0) {
                        int next = 11;
                        GameCanvas2.stateValues[next - 1] = 0;
                        changeScreen(next);
                    }
                }
                if (backPressed) {
                    backPressed = false;
                    changeScreen(1);
                }
                break;
            case STATE_TILE_STATS:
                if (scrollDelta != 0) {
                    if (GameCanvas2.cursor + scrollDelta >= 0 && GameCanvas2.cursor + scrollDelta < itemCount) {
                        GameCanvas2.cursor += scrollDelta;
                        MessageView.scroll(scrollDelta);
                        GameCanvas2.stateValues[GameCanvas2.currentScreen - 1] = GameCanvas2.cursor;
                    }
                    scrollDelta = 0;
                }
                if (selectPressed) {
                    selectPressed = false;
                    // On both tile statistics and STATE_LIFE, select opens STATE_ROUND for the
                    // current row.
                    int next = 10;
                    GameCanvas2.stateValues[next - 1] = 0;
                    changeScreen(next);
                }
                if (backPressed) {
                    backPressed = false;
                    changeScreen(1);
                }
                break;
            case STATE_ROUND:
                if (scrollDelta != 0) {
                    MessageView.scroll(scrollDelta);
                    scrollDelta = 0;
                }
                if (backPressed) {
                    backPressed = false;
                    // Returns to the list that opened the detail view, and that list gets its
                    // saved cursor back.
                    changeScreen(GameCanvas2.previousScreen);
                }
                break;
            case STATE_LIFE:
                if (scrollDelta != 0) {
                    if (GameCanvas2.cursor + scrollDelta >= 0 && GameCanvas2.cursor + scrollDelta < itemCount) {
                        GameCanvas2.cursor += scrollDelta;
                        MessageView.scroll(scrollDelta);
                        GameCanvas2.stateValues[GameCanvas2.currentScreen - 1] = GameCanvas2.cursor;
                    }
                    scrollDelta = 0;
                }
                if (selectPressed) {
                    selectPressed = false;
                    int next = 10;
                    GameCanvas2.stateValues[next - 1] = 0;
                    changeScreen(next);
                }
                if (backPressed) {
                    backPressed = false;
                    // Back from a ranking detail returns to the ranking list.
                    changeScreen(7);
                }
                break;
            case STATE_CHOICE:
                if (scrollDelta != 0) {
                    if (GameCanvas2.cursor + scrollDelta >= 0 && GameCanvas2.cursor + scrollDelta < itemCount) {
                        GameCanvas2.cursor += scrollDelta;
                        MessageView.scroll(scrollDelta);
                        GameCanvas2.stateValues[GameCanvas2.currentScreen - 1] = GameCanvas2.cursor;
                    }
                    scrollDelta = 0;
                }
                if (selectPressed) {
                    selectPressed = false;
                    // Both choices clear value 11 before leaving, as STATE_CHOICE and STATE_SCORE
                    // do in changeScreen.
                    try {
                        GameCanvas2.setTryValue(11, 0);
                        GameCanvas2.setSetting(11, 0);
                    } catch (Exception e) {
                        System.out.println(e);
                    }
                    Mahjong.restartRequested = false;
                    if (GameCanvas2.cursor == 0) {
                        GameCanvas2.setSetting(16, 1);
                        int next = STATE_EXIT;
                        GameCanvas2.stateValues[next - 1] = 0;
                        changeScreen(next);
                    } else if (GameCanvas2.cursor == 1) {
                        GameCanvas2.setSetting(16, 0);
                        int next = 8;
                        GameCanvas2.stateValues[next - 1] = 0;
                        changeScreen(next);
                    }
                }
                if (backPressed) {
                    backPressed = false;
                    changeScreen(1);
                }
                break;
            case STATE_MODE:
                if (scrollDelta != 0) {
                    if (GameCanvas2.cursor + scrollDelta >= 0 && GameCanvas2.cursor + scrollDelta < itemCount) {
                        GameCanvas2.cursor += scrollDelta;
                        MessageView.scroll(scrollDelta);
                        GameCanvas2.stateValues[GameCanvas2.currentScreen - 1] = GameCanvas2.cursor;
                    }
                    scrollDelta = 0;
                }
                if (selectPressed) {
                    selectPressed = false;
                    if (GameCanvas2.cursor == 0) {
                        int next = STATE_CHOICE;
                        GameCanvas2.stateValues[next - 1] = 0;
                        changeScreen(next);
                    } else if (GameCanvas2.cursor == 1) {
                        int next = STATE_SCORE;
                        GameCanvas2.stateValues[next - 1] = 0;
                        changeScreen(next);
                    }
                }
                if (backPressed) {
                    backPressed = false;
                    changeScreen(1);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Draws the screen-specific graphics under MessageView: the main-menu background, the tile
     * pattern for STATE_ROUND or the recorded hand for STATE_LIFE. MessageView.paint always runs
     * last, so its text sits on top. The paused flag is not read.
     */
    public void render(Graphics graphics, boolean paused) {
        if (GameCanvas2.currentScreen == 1) {
            try {
                drawMainMenu(graphics);
            } catch (Exception e) {
                System.out.println("drawMainmenuScreen error:" + e);
            }
        }
        if (GameCanvas2.currentScreen == 10) {
            drawMahjongTiles(graphics);
            GameCanvas2.visible = true;
        }
        if (GameCanvas2.currentScreen == 11) {
            drawPlayerHand(graphics);
        }
        MessageView.paint(graphics);
    }

    private void drawMainMenu(Graphics graphics) {
        graphics.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
        graphics.setColor(0);
        graphics.fillRect(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
        if (images[0] != null) {
            // The shift binds after the subtraction, so this centres the image, for example (240 -
            // 176) >> 1 = 32. Anchor 0x14 is Graphics.TOP | Graphics.LEFT.
            graphics.drawImage(images[0], GameMIDlet.screenWidth - images[0].getWidth() >> 1,
                    GameMIDlet.screenHeight - images[0].getHeight() >> 1, 0x14);
        } else {
            // A missing image is loaded here and is first drawn on the next frame.
            images[0] = TextResources.loadImage(30);
        }
        if (logoImage != null) {
            // The logo is centred horizontally, with its bottom edge 2 pixels above the bottom of
            // the screen.
            graphics.drawImage(logoImage, GameMIDlet.screenWidth - logoImage.getWidth() >> 1,
                    GameMIDlet.screenHeight - logoImage.getHeight() - 2, 0x14);
        }
    }

    /**
     * Draws row handIndex of DeckState.patternTable as tiles, 12 per line, 12 pixels apart with
     * 19-pixel line spacing. Drawing starts 16 pixels in and three font lines down.
     */
    private void drawMahjongTiles(Graphics graphics) {
        int left = 16;
        int top = MessageView.largeFont.getHeight() * 3;
        graphics.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
        graphics.setColor(2261176);
        graphics.fillRect(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
        int count = DeckState.patternTable[handIndex].length;
        for (byte index = 0; index < count; index = (byte) (index + 1)) {
            graphics.drawImage(DeckState.patternTable[handIndex][index] > 0
                    ? Mahjong.horizontalTile(DeckState.patternTable[handIndex][index])
                    : Mahjong.horizontalTileBack(), left + (index % 12) * 12, top + (index / 12) * 19, 0x14);
        }
        // A negative entry starts a kong; its extra tile is drawn raised over the group
        int index;
        for (index = 0; index < count; index++) {
            if (DeckState.patternTable[handIndex][index] < 0) {
                graphics.drawImage(Mahjong.horizontalTile(
                        (byte) Math.abs(DeckState.patternTable[handIndex][index])),
                        left + ((index + 1) % 12) * 12,
                        top + ((index + 1) / 12) * 19 - 5, 0x14);
                // With the loop step, this skips three entries, so the rest of the group is not
                // read as new kongs.
                index += 2;
            }
        }
    }

    /**
     * Draws the record for playerSeat on two lines. The top line holds the closed tiles left to
     * right, the winning tile 4 pixels after them, and the melds right to left from x = 164. The
     * second line, 23 pixels lower, holds the bonus tiles followed by "X" and the bonus count.
     */
    private void drawPlayerHand(Graphics graphics) {
        int meldX = 0;
        int meldY = MessageView.largeFont.getHeight() * 3;
        int drawnX = 0;
        int drawnY = meldY + 19 + 4;
        int handRight = 164;
        int handY = meldY + 1;
        graphics.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
        int step = 1;
        for (byte index = 0; index < GameCanvas2.getScoreTiles(playerSeat).length; index = (byte) (index + 1)) {
            graphics.drawImage(Mahjong.horizontalTile(GameCanvas2.getScoreTiles(playerSeat)[index]),
                    meldX + step * index * 12, meldY, 0x14);
        }
        // For example, with 13 tiles the winning tile sits at 13 * 12 + 4 = 160.
        graphics.drawImage(Mahjong.horizontalTile(
                GameCanvas2.getScoreWinTile(playerSeat)),
                meldX + step * GameCanvas2.getScoreTiles(playerSeat).length * 12 + step * 4,
                meldY, 0x14);

        for (byte index = 0; index < GameCanvas2.getScoreMelds(playerSeat).length; index = (byte) (index + 1)) {
            // Meld entry i goes at 164 - 12i, so the first entry is the rightmost.
            graphics.drawImage(GameCanvas2.getScoreMelds(playerSeat)[index] > 0
                    ? Mahjong.horizontalTile(GameCanvas2.getScoreMelds(playerSeat)[index])
                    : Mahjong.horizontalTileBack(), handRight - index * 12, handY, 0x14);
        }
        // A negative entry starts a kong; its extra tile is drawn raised over the group
        int index;
        for (index = 0; index < GameCanvas2.getScoreMelds(playerSeat).length; index++) {
            if (GameCanvas2.getScoreMelds(playerSeat)[index] < 0) {
                graphics.drawImage(Mahjong.horizontalTile(
                        (byte) Math.abs(GameCanvas2.getScoreMelds(playerSeat)[index])),
                        handRight - (index + 1) * 12, handY - 5, 0x14);
                // As in drawMahjongTiles, this and the loop step skip the rest of the group.
                index += 2;
            }
        }
        for (byte drawn = 0; drawn < GameCanvas2.getScoreBonusTiles(playerSeat).length; drawn = (byte) (drawn + 1)) {
            graphics.drawImage(Mahjong.horizontalTile(
                    GameCanvas2.getScoreBonusTiles(playerSeat)[drawn]),
                    drawnX + drawn * 12, drawnY, 0x14);
        }
        graphics.setColor(0);
        // "X" sits 2 pixels past the last bonus tile, and the count one tile width after it.
        graphics.drawString("X", drawnX + GameCanvas2.getScoreBonusTiles(playerSeat).length * 12 + 2,
                drawnY + 1, 0x14);
        graphics.drawString("" + GameCanvas2.getScoreBonusCount(playerSeat),
                drawnX + (GameCanvas2.getScoreBonusTiles(playerSeat).length + 1) * 12, drawnY + 1,
                Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Maps keys to flags: digit 2 (code 50) or game action UP or LEFT scrolls back; digit 8 (56)
     * or DOWN or RIGHT scrolls forward; digit 5 (53) or FIRE selects. controlType uses the MIDP
     * Canvas game-action values. The flags wait for the next tick, and a second press before it
     * replaces the scroll step rather than adding to it.
     */
    public void handleKey(int keyCode, int controlType) {
        if (keyCode == 50 || controlType == 1 || controlType == 2) {
            scrollDelta = -1;
        } else if (keyCode == 56 || controlType == 6 || controlType == 5) {
            scrollDelta = 1;
        } else if (keyCode == 53 || controlType == 8) {
            selectPressed = true;
        }
    }

    /**
     * Key repeat and key release are ignored.
     */
    public void handleKeyRepeat(int repeatedKey, int keyCode) {
    }

    public void handleKeyReleased(int keyCode, int key) {
    }

    /**
     * On the main menu every command is ignored, so selection there comes only from keys. On other
     * screens, BACK (2) and CANCEL (3) set backPressed, OK (4) sets selectPressed, and EXIT (7)
     * queues case value 4 for update without changing the screen.
     */
    public void onCommand(Command command) {
        if (GameCanvas2.currentScreen != 1) {
            switch (command.getCommandType()) {
                case 2:
                case 3:
                    backPressed = true;
                    break;
                case 4:
                    selectPressed = true;
                    break;
                case 7:
                    nextState = 4;
                    repaintNeeded = true;
                    break;
                default:
                    break;
            }
        }
    }
}
