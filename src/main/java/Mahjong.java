/*
 * Runs a two-player mahjong game, one human hand against one computer hand, as a state machine on
 * a MIDP canvas, together with a stage map, story panels, an item shop and a result screen. tick
 * gathers time and, at most once per 25 ms, dispatches the pending key command and then runs
 * updateState; render paints the current state through drawCurrentState. changeState drops the
 * outgoing state's images and enters loading state 1, where loadStep builds the next state's
 * images and layout over several ticks before it commits nextState. Play data is shared through
 * static fields: hands, deck, turn (whose parity picks the mover), winner, stage, money and the
 * item arrays.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

import app.game.ActionEncoder;
import app.game.DeckState;
import app.game.DigitIcons;
import app.game.DiscardScorer;
import app.game.FanCalculator;
import app.game.Hand;
import app.game.HandAnalyzer;
import app.util.ByteArrays;
import app.util.ImageTools;
import app.util.TextResources;

public class Mahjong extends GameMIDlet implements GameScreen {
    /**
     * Fixed-point sine table with 512 steps per full turn and 32768 standing for 1.0.
     * buildSineTable fills it in the constructor, and sine masks any angle into 0..511, so
     * negative or large angles wrap instead of going out of range.
     */
    private static int[] sineTable = null;
    /**
     * Shared generator for randomBits, for the deck arrangement choices in updateRound, and for
     * the computer's random kong and claim picks.
     */
    private static Random random = new Random();
    /**
     * Current state number. 1 is the loading state; every other value selects a branch in
     * updateState, dispatchKeyCommand and drawCurrentState.
     */
    private static int state = 0;
    /**
     * State that loading will switch to. loadStep reads it to decide what to build and copies it
     * into state when stateFrame reaches 17.
     */
    private static int nextState = 0;
    /**
     * State being left. changeState sets it so that releaseStateImages knows which images to drop.
     */
    private static int prevState = 0;
    /**
     * While loading, this counts loadStep calls. For most targets the work runs at frame 1, which
     * jumps to 16, so the next call sees 17 and commits. After a commit, tick sees 18 and then 19:
     * it zeroes elapsedTime twice and calls resetSamples before the counter returns to 0.
     */
    private int stateFrame = 0;
    /**
     * Set when the deal-state loading in prepareStateImages reaches frame 16. Cleared on
     * construction and on a fresh start in release.
     */
    private boolean resourcesLoaded = false;
    /**
     * Milliseconds gathered since the last update. tick adds each delta, capped at 150, and runs
     * an update once the total reaches 25.
     */
    private int elapsedTime = 0;
    /**
     * Running total of milliseconds fed to updates, used by every animation. The common frame
     * index animTick * 569 >> 16 & 3 steps about every 115 ms through 0..3; for example, animTick
     * 230 gives 130870 >> 16 = 1.
     */
    public static int animTick = 0;
    private Image okIcon = null;
    private Image sparkleImage = null;
    private Command exitCommand = null;
    private Command actionCommand = null;
    /**
     * Request handled by update. A value of 1 or 2 removes the exit soft key and passes the value
     * to gameScreen.handleBack, and 2 also restarts the menu music; update then sets it back to 0.
     */
    private int pendingKeyAction = 0;
    /**
     * When true, a possible win, kong or claim opens action menu state 4. When false it opens
     * confirm state 14, where fire passes and the soft key opens the menu. Setting 12 equal to 1
     * turns it off.
     */
    private static boolean actionPromptEnabled = false;
    /**
     * Guards the scoring block in loadStep for state 10. Returning to the result screen from fan
     * info state 26 then shows the same figures without paying the round again. settleRound and
     * startNewRound clear it.
     */
    private static boolean resultComputed = false;
    /**
     * Selects the quick-restart flow: release deals at once, updateRound skips the random stage-0
     * arrangement, and settleRound moves between stages by score instead of through story steps.
     */
    public static boolean restartRequested = false;
    private Image actionIcon = null;
    private Image pickEffectImage = null;
    private Image tenImage = null;
    private Image meldImage = null;
    private Image meldChoseImage = null;
    private Image playerIcon = null;
    private Image roleIcon = null;
    private Image bottomImage = null;
    private Image sceneBgImage = null;
    private Image bgPattern = null;
    /**
     * Index 0 is tiled along the bottom of the map scene; index 1 is drawn once near its top right
     * corner.
     */
    private Image[] fgImages = new Image[2];
    /**
     * Index 0 is the map column that is drawn and cached together with the enemies; index 1 floats
     * around (112, 63) with the sparkle.
     */
    private Image[] sceneImages = new Image[2];
    private Image heroImage = null;
    private Image enemyImage = null;
    private Image boxImage = null;
    private Image treasureImage = null;
    private Image shopTitleImage = null;
    private Image shopNpcImage = null;
    private Image panelImage = null;
    private Image[] bubbleImages = new Image[2];
    private Image shopGoodsBg = null;
    private Image goodsImage = null;
    private Image handImage = null;
    private Image trumpBgImage = null;
    private Image windsImage = null;
    private Image digitImages = null;
    private Image pointerImage = null;
    private Image goldDigitImage = null;
    private Image titleImage = null;
    private Image treasureFlashImage = null;
    private Image winBannerImage = null;
    private Image fanDigitImage = null;
    private Image fanLabelImage = null;
    /**
     * Off-screen copy of the map column with its enemies and box, grayscaled for the current
     * unlockedStage. drawEnemyBox rebuilds it whenever enemyBoxDrawn is false. It is static, so it
     * outlives the instance's image fields.
     */
    private static Image enemyBoxCache = null;
    /**
     * Face strips for the tile suits, one per value of tile / 10. drawTile clips one cell from a
     * strip; cells are 8 px wide for suits 0 and 2 and 10 px wide for the others.
     */
    public static Image[] tileFaceImages = new Image[5];
    /**
     * Tile frame images: index 0 for horizontal tiles, index 1 for vertical ones. drawTile draws
     * the frame before clipping the face into it.
     */
    public static Image[] tileFrameImages = new Image[2];
    /**
     * Tile back images, horizontal at index 0 and vertical at index 1, used by drawTileBack. The
     * same files are also loaded separately into the tile caches.
     */
    public static Image[] tileBackImages = new Image[2];
    private int lastAction = 0;
    /**
     * Hero's map position {x, y}. It is set from heroPositions and moved by the walk-in and
     * final-stage animations in updateState.
     */
    private int[] heroPos = new int[2];
    /**
     * Gate for map input. It is 0 while the hero walks in on a first visit, and 1 once the hero
     * has arrived or when the map is entered from the shop, the story or a loaded save.
     */
    private int mapReady = 0;
    /**
     * Records why itemList was built; applyChosenAction and the skip key in state 24 read it. 1
     * means items 0-3 before a deal, 2 item 4 after the deal, 3 item 5 from the action menu, 4
     * item 6 after a drawn game, 5 item 7 after a computer win.
     */
    public static byte itemMode = 0;
    /**
     * Shared selection index: the shop item (0-7) in state 22, the item slot in state 24, and the
     * fan row in states 10 and 26. Each loader that uses it resets it to 0.
     */
    public static int cursor = 0;
    /**
     * Set by drawItemList and drawFanList when the last entry lies inside the visible window;
     * while set, the down arrow is hidden.
     */
    public static boolean listAtEnd = false;
    /**
     * Becomes false after any shop key. updateState shows the shop greeting again after 12 s
     * without a key and then sets it back to true.
     */
    public static boolean hintShown = true;
    /**
     * Pixel offset of each item's icon inside goods.png, indexed by item number: four columns 21
     * px apart and two rows 25 px apart. The shop's hand cursor uses the same offsets.
     */
    public static byte[][] itemIconOffsets = {{0, 0}, {21, 0}, {42, 0}, {63, 0}, {0, 25}, {21, 25}, {42, 25}, {63, 25}};
    /**
     * Shop price of each item. Buying needs price <= money and fewer than 9 already owned.
     */
    public static int[] itemPrices = {1500, 2000, 1200, 1000, 500, 300, 500, 800};
    /**
     * Message id of each item's description, used in the shop and in the item list.
     */
    public static int[] itemDescIds = {2, 3, 4, 5, 6, 7, 8, 9};
    private final int[] stageValues = {6, 6, 6, 5, 4, 8};
    /**
     * Per-stage hero spot on the map as {x, y, mirror}; a mirror value of 1 draws the hero
     * flipped. The y values fit a 208-pixel-tall screen and the constructor adds viewHeight - 208.
     * The arrays are static, so each construction adds the offset again.
     */
    private static final short[][] heroPositions = {{77, 182, 0}, {33, 150, 1}, {79, 117, 0}, {36, 83, 1}, {75, 51, 0},
            {34, 19, 1}};
    /**
     * Per-stage enemy spot {x, y} inside the map column. drawEnemyBox draws frame i of the
     * six-frame enemy strip at entry i. The y values are shifted the same way as heroPositions.
     */
    private static final short[][] enemyPositions = {{57, 181}, {50, 149}, {59, 115}, {52, 82}, {54, 50}, {49, 18}};
    /**
     * Value passed to ImageTools.grayscale for the enemy column, indexed by unlockedStage. It
     * falls from 163 at stage 0 to 0 at stage 5.
     */
    private static final short[] stageShades = {163, 130, 96, 63, 32, 0};
    /**
     * Story message ids indexed as [stage][storyStep]. storyStep 0 opens a stage; 1 and 2 follow a
     * round that left the opponent under two thirds or one third of its starting money; 3 follows
     * a won boss round; 4 a loss; 5 the opponent's running out of money.
     */
    private static final short[][] stageMessageIds = {{10, 11, 12, 13, 14, 56}, {15, 16, 17, 18, 19, 57},
            {20, 21, 22, 23, 24, 58}, {25, 26, 27, 28, 29, 59}, {30, 31, 32, 33, 34, 60}, {35, 36, 37, 38, 39, 61}};
    /**
     * Per-stage starting scores {human, opponent}. They also scale the two power bars and set the
     * story thresholds in settleRound. The opponent value is also the prize added to money when a
     * boss round is won.
     */
    private static final int[][] stageMoney = {{1000, 1500}, {1000, 2500}, {1500, 5000}, {2000, 8000}, {2000, 12000},
            {2000, 18000}};
    /**
     * Meaning of the numbers stored in state, nextState and prevState; the switch statements
     * compare against the same numbers.
     */
    private static final short STATE_LOADING = 1;
    private static final short STATE_DEAL = 2;
    private static final short STATE_PLAY = 3;
    private static final short STATE_ACTION_MENU = 4;
    private static final short STATE_MELD = 5;
    private static final short STATE_DISCARD = 6;
    private static final short STATE_KONG_SELECT = 7;
    private static final short STATE_WIN = 8;
    private static final short STATE_DRAW_GAME = 9;
    private static final short STATE_RESULT = 10;
    private static final short STATE_DIALOGUE = 12;
    private static final short STATE_TILE_SWAP = 13;
    private static final short STATE_ACTION_CONFIRM = 14;
    private static final short STATE_CHI = 15;
    private static final short STATE_TITLE = 20;
    private static final short STATE_MAP = 21;
    private static final short STATE_SHOP = 22;
    private static final short STATE_STORY = 23;
    private static final short STATE_ITEM_SELECT = 24;
    private static final short STATE_ITEM_USE = 25;
    private static final short STATE_FAN_INFO = 26;
    private static final short STATE_HELP = 27;
    private static final short STATE_ABOUT = 28;
    private static final short STATE_ENDING = 29;
    public static final short SMALL_TILE_WIDTH = 11;
    public static final short SMALL_TILE_HEIGHT = 13;
    public static final short TILE_WIDTH = 12;
    public static final short TILE_HEIGHT = 19;
    public static final short MELD_TILE_WIDTH = 12;
    public static final short MELD_TILE_HEIGHT = 19;
    /**
     * Tiles per hand row. Hand drawing wraps at index % 14 and raises each further row by 19 px.
     */
    public static final short HAND_ROW_LENGTH = 14;
    private static final int MAX_STAGE = 5;
    private static final byte PLAYER_COUNT = 2;
    private static final byte WALL_END_COUNT = 20;
    /**
     * Horizontal tile images keyed by the tile number as a decimal string, or by "C" for the back.
     * Entries are created on first use and kept for the life of the class.
     */
    private static Hashtable horizontalTileCache = new Hashtable();
    private static Hashtable verticalTileCache = new Hashtable();
    /**
     * Byte action codes shown in the action menu: 0 chi, 1 pong, 2 kong, 3 win, 4 ready, 5 item.
     * The code also selects the 20-pixel column of meldImage and meldChoseImage that is drawn for
     * the entry.
     */
    private static Vector actionList = new Vector();
    /**
     * The two hands. On creation index 1 is the human; after a round won by index 1 the array is
     * swapped so the winner sits at 0. turn % 2 picks the hand whose turn it is.
     */
    private static Hand[] hands = null;
    /**
     * Wall and seat wind for the current round. It is created with the hands and reshuffled by
     * updateRound.
     */
    private static DeckState deck = null;
    /**
     * Scorer built for the result screen. Its static explanations map, from fan id to name, is
     * also read by the result drawing and by settleRound.
     */
    private static FanCalculator fanCalculator = null;
    /**
     * Kong offer from ActionEncoder.encode. Row 0 holds each option's kind and row 1 its operand:
     * a tile for kinds 0 and 2, or a meld index for kinds 1 and 3 (see isKongChoice). It is null
     * outside a kong offer.
     */
    private byte[][] kongOptions = null;
    /**
     * Meld types the human may claim, indexed by action code 0-2. Each entry lists types 10-15
     * from the analyzer.
     */
    private byte[][] meldOptions = {new byte[0], new byte[0], new byte[0]};
    /**
     * Column of kongOptions chosen in kong state 7; reset to 0 when the action menu loads.
     */
    private byte kongChoice = 0;
    /**
     * Index into meldOptions[selectedAction] chosen in meld state 5.
     */
    private byte meldChoice = 0;
    /**
     * Highlighted action code in the menu, or -1 when none. It is set together with each element
     * added to actionList, so it names one of its entries.
     */
    private int selectedAction = 0;
    /**
     * True while the human is choosing a tile to discard in state 3. Only then do left, right,
     * fire and up act in that state.
     */
    private boolean awaitingDiscard = false;
    /**
     * Item numbers offered in state 24, rebuilt by hasPlayableAction. drawItemList pads the view
     * to three slots.
     */
    public static byte[] itemList = null;
    /**
     * Owned count of each of the eight items. The shop keeps each at 9 or less, and the counts are
     * saved with the game.
     */
    public static int[] itemCounts = new int[8];
    /**
     * Lets hasPlayableAction offer items 0-3 from any state. It is set only around the call made
     * when item 6's extra turns run out.
     */
    private static boolean forceItemOffer = false;
    /**
     * Items applied to the current round. Items 0-3 pick a deck arrangement in updateRound, which
     * clears the one it applies. Item 5 shows the computer's tiles face up. Item 6 suspends the
     * drawn-game check and counts extraTurns.
     */
    public static boolean[] itemUsed = new boolean[8];
    /**
     * Hand positions marked in tile-swap state 13; swapSelectedTiles exchanges the marked tiles
     * with the wall.
     */
    public static boolean[] swapSelection = new boolean[13];
    /**
     * Per-stage boss-round flag. It is set when the opponent's money runs out and cleared by
     * settleRound after that round. While it is set, items are not offered and the deck uses a
     * fixed arrangement per stage.
     */
    private static boolean[] bossRound = new boolean[6];
    /**
     * Fan ids of the last scored hand, taken from the keys of FanCalculator.explanations. They
     * drive the fan list, the fan info screen and the stats in settleRound.
     */
    private static short[] fanIds = null;
    /**
     * Bonus tiles reported by DiscardScorer for the result screen.
     */
    private byte[] bonusTiles = null;
    /**
     * Highest stage reached, 0-5; saved and loaded with the game.
     */
    private static int unlockedStage = 0;
    /**
     * Stage being played or viewed on the map, from 0 up to unlockedStage.
     */
    private static int stage = 0;
    /**
     * Money for the shop. Winning a boss round adds the stage prize.
     */
    private static int money = 0;
    /**
     * Column of stageMessageIds used by the next story state; see that table.
     */
    private static int storyStep = 0;
    /**
     * False while the story panel opens and is read. True once fire at the end of the text starts
     * the panel closing; a second fire then leaves the story.
     */
    private static boolean storyClosing = false;
    /**
     * Selects the speech text in dialogue state 12: 0-2 for the human's chi, pong and kong, 3 for
     * the human declaring ready, 5-7 for the computer's claims, and 8 for the computer declaring
     * ready.
     */
    private static int dialogueType = 0;
    /**
     * Index into hands of the round's winner. The next deal reads it to decide whether to swap the
     * seats.
     */
    private static byte winner = 0;
    /**
     * Turn counter; only turn % 2 is used, as the index of the hand to move. It is incremented
     * when play passes to the other hand or when a claim takes a discard.
     */
    private static byte turn = 0;
    /**
     * How the computer won: 0 by its own draw, 1 on the human's discard. applyChosenAction reads
     * it when item 7 is used.
     */
    private static byte winSource = 0;
    /**
     * Kind of the pending offer: 1 win on own draw, 2 kong from own hand, 3 win on the other's
     * discard, 4 chi/pong/kong claim. It also picks the scene drawn under the menu.
     */
    private static int actionKind = 0;
    /**
     * Deal progress 0..9, advanced once per update in state 2.
     */
    private byte dealStep = 0;
    /**
     * Turns left under item 6. applyChosenAction sets it to 5, and it counts down as the human
     * passes or discards.
     */
    public static byte extraTurns = 0;
    private byte bonusCount = 0;
    /**
     * Fan count from FanCalculator for the scored hand.
     */
    private byte fanTotal = 0;
    /**
     * Result page: 1 is the fan list, 2 the score summary.
     */
    private static int resultPage = 0;
    /**
     * Points moved from loser to winner: (fanTotal + bonusCount) * 100, capped at the loser's
     * score.
     */
    private int payment = 0;
    /**
     * Scores before payment, kept for the summary page.
     */
    private int opponentScoreBefore = 0;
    private int playerScoreBefore = 0;
    /**
     * Set after beating the boss of stage 5. On the map it runs the hero's last walk and the
     * treasure rise.
     */
    private boolean finalStage = false;
    /**
     * Set when the human ran out of money or a boss round failed; the story that follows returns
     * to the map.
     */
    private boolean gameLost = false;
    /**
     * False forces drawEnemyBox to rebuild its cached image on the next paint.
     */
    private boolean enemyBoxDrawn = false;
    /**
     * The treasure is open and visible on the map; this also selects the open half of the box
     * image.
     */
    private boolean treasureShown = false;
    /**
     * Treasure position. It starts at (77, 22 + viewHeight - 208) and rises to 12 + viewHeight -
     * 208.
     */
    private int treasureX = 0;
    private int treasureY = 0;
    /**
     * Repaint request read by tile-swap state 13; the other play states repaint every frame and
     * clear it.
     */
    private boolean redrawHand = false;
    /**
     * When set, the first-draw timer that state 3 starts on entry expires without drawing.
     * setAwaitingDiscard and the dismissal of a computer's dialogue set it.
     */
    private boolean discardDecided = false;
    /**
     * Together with drawReplacement, decides what happens when waitTime runs out in state 3.
     * continueTurn false discards with discardTile. True with drawReplacement draws a replacement
     * from the back of the wall for the same hand. True without drawReplacement advances turn and
     * draws from the front.
     */
    private boolean continueTurn = false;
    private boolean drawReplacement = false;
    /**
     * False until drawDrawnTile first shows the human's new tile; that call starts the pick
     * animation, once per draw.
     */
    private boolean pickEffectStarted = false;
    private boolean declaredFlag = false;
    private boolean turnActive = true;
    private int[] spareOffsets = new int[2];
    private int spareValue = 0;
    /**
     * Milliseconds until state 3 draws the first tile after being entered. It is set to 100 on
     * each entry and is -1 when idle.
     */
    private static int dealDelay = -1;
    /**
     * Milliseconds until the pending turn step in state 3; 0 or below means none is pending.
     * setWaitTime(1) makes the step run on the next update.
     */
    private static int waitTime = -1;
    /**
     * Remaining time of the pick animation, counted down only in state 3.
     */
    private static int pickEffectTime = 0;
    private static int timer = 0;
    /**
     * Delay before a computer win may offer item 7; it is 1000 ms from the loading of the win
     * state.
     */
    private static int winDelay = 0;
    /**
     * Length of the pick animation. A human's ready hand waits this plus 200 ms before its
     * automatic discard.
     */
    private static int pickEffectDuration = 300;
    private static int discardEffectDuration = 300;
    private static int meldEffectDuration = 300;
    /**
     * Length of the story panel animation; item flash state 25 uses half of it.
     */
    private static int storyDuration = 1200;
    /**
     * Image of the human's latest meld made by buildTileIcon; getTileIcon returns scaled copies of
     * it.
     */
    private Image meldIconImage = null;
    private Image spareImage = null;
    /**
     * Target size for getTileIcon, set by buildTileIcon.
     */
    private int meldIconWidth = 0;
    private int meldIconHeight = 0;
    private int markX = 0;
    private int markY = 0;
    /**
     * Countdown for the story panel animation and for the item flash.
     */
    private int storyTimer = 0;
    private int markSize = 0;
    /**
     * Full height of the story panel, copied from panelHeight when the story loads.
     */
    private int storyPanelHeight = 0;
    /**
     * Offset for the story panel animation. It starts equal to the panel height and shrinks to 0
     * while the panel opens, then goes negative, down to -storyPanelHeight, while it closes.
     */
    private int storyPanelShift = 0;
    /**
     * Screen layout per side. Index 0 is the human's side at the bottom; index 1 is the computer's
     * side at the top, whose tiles run leftwards from x 164.
     */
    public static final short[] handX = {0, 164};
    public static final short[] handY = {170, 3};
    public static final short[] discardX = {0, 164};
    public static final short[] discardY = {113, 64};
    public static final short wallX = 45;
    public static final short wallY = 91;
    /**
     * Meld rows start at the far end of each hand row and grow toward the center. tenX/tenY place
     * the ready mark and windX/windY the seat wind.
     */
    public static final short[] meldX = {164, 0};
    public static final short[] meldY = {171, 5};
    public static final short[] tenX = {130, 8};
    public static final short[] tenY = {155, 29};
    public static final short[] windX = {149, 0};
    public static final short[] windY = {85, 85};
    public static final short[] originPos = {0, 0};
    public static final short[] spareTenPos = {145, 26};
    public static final short playerIconX = 116;
    public static final short playerIconY = 96;
    public static final short opponentIconX = 8;
    public static final short opponentIconY = 37;
    /**
     * Sound player from the base class, used by setTrack.
     */
    public static MusicPlayer music = null;
    /**
     * Track now playing. -65535 means none, so the next setTrack call always restarts the music.
     */
    private static int currentTrack = 0;
    /**
     * Set by every loading step. When true, release and startNewRound ask tick to restart track
     * 50. settleRound clears it when a story jingle plays.
     */
    private boolean stageMusic = false;
    /**
     * Asks the next update to switch to track 50.
     */
    private boolean restartMusic = false;
    public static boolean extraFlag = false;
    /**
     * Panel geometry of the current state. Its loader sets it, and both the drawing code and the
     * MessageView text box use it.
     */
    private int panelWidth = 0;
    private int panelHeight = 0;
    private int panelX = 0;
    private int panelY = 0;
    /**
     * First visible row of the fan or item list. The dialogue and story states reuse it to count
     * scrolled lines, so that release can scroll a restored text back to the same place.
     */
    private int listTop = 0;
    /**
     * End of the visible window and length of the list. They are set while drawing and read by the
     * up and down keys.
     */
    private int listBottom = 0;
    private int listCount = 0;
    private Font defaultFont = null;
    /**
     * Set by any key press; it ends the splash early.
     */
    private boolean splashSkip = false;
    private Image splashImage = null;
    /**
     * Time at which the splash ends, 3 s after it starts.
     */
    private int splashEnd = 0;
    /**
     * -1 when no splash is running, 0 while the splash is showing.
     */
    private int splashState = 0;
    /**
     * A command is waiting for dispatchKeyCommand.
     */
    private boolean keyPending = false;
    /**
     * Command of the last accepted press; it is also repeated while keys stay held.
     */
    private int keyCommand = 0;
    private int releasedCommand = 0;
    /**
     * True when a new press may be accepted. handleKey clears it and dispatchKeyCommand sets it
     * again, so presses that arrive before the dispatch are dropped.
     */
    private boolean keyReady = false;
    /**
     * Set on any key release. tick clears it through resetKeyFlag once no command is pending.
     */
    private boolean keyReleased = false;
    /**
     * Number of mapped keys held down. While it is above 0, tick repeats keyCommand once 300 ms
     * have passed.
     */
    private int keysDown = 0;
    /**
     * Copies of the screen size made in the constructor, used by the static drawing helpers.
     */
    private static int viewWidth = 0;
    private static int viewHeight = 0;
    /**
     * Limits the computer's ready speech to once per round; updateRound clears it.
     */
    private boolean dialogueShown = false;
    /**
     * Time of the last accepted press. tick repeats held keys 300 ms after it, and the shop hint
     * waits 12 s after it. Tile-swap state 13 also moves it forward every 250 ms.
     */
    private long lastKeyTime = 0L;

    /**
     * Builds the soft-key commands, loads the fixed tile images and shifts the map coordinates to
     * the screen height. It also reads settings: setting 12 decides the action prompt. Setting 8
     * ends as 1 only when a saved record exists; when none exists, try value 15 is set to 1.
     */
    public Mahjong() {
        splashState = -1;
        splashEnd = -1;
        splashSkip = false;
        exitCommand = new Command("", Command.BACK, 1);
        actionCommand = new Command("", Command.SCREEN, 1);
        okIcon = TextResources.loadImage(19);
        defaultFont = Font.getDefaultFont();
        // Must run before any drawing that calls sine or cosine.
        buildSineTable();
        resourcesLoaded = false;
        GameCanvas2.setSetting(8, 1);
        if (!hasGameRecord()) {
            try {
                GameCanvas2.setTryValue(15, 1);
            } catch (Exception e) {
                System.out.println("game delete 'continue game' error:" + e);
            }
            GameCanvas2.setSetting(8, 0);
        }
        actionPromptEnabled = true;
        if (GameCanvas2.getSetting(12) == 1) {
            actionPromptEnabled = false;
        }
        music = super.sound;
        viewWidth = GameMIDlet.screenWidth;
        viewHeight = GameMIDlet.screenHeight;
        try {
            // The tile images are static and loaded only while null, so later instances reuse
            // them. A failed load is ignored and leaves the slot null.
            tileBackImages[0] = tileBackImages[0] == null ? Image.createImage("/hc.png") : tileBackImages[0];
            tileBackImages[1] = tileBackImages[1] == null ? Image.createImage("/vc.png") : tileBackImages[1];
            tileFrameImages[0] = tileFrameImages[0] == null ? Image.createImage("/hf.png") : tileFrameImages[0];
            tileFrameImages[1] = tileFrameImages[1] == null ? Image.createImage("/vf.png") : tileFrameImages[1];
            for (int i = 0; i < tileFaceImages.length; i++) {
                tileFaceImages[i] = tileFaceImages[i] == null
                        ? Image.createImage("/h" + i + ".png")
                        : tileFaceImages[i];
            }
        } catch (Exception e) {}
        // Layout values fit a 208-pixel-tall screen; the difference moves map positions down on
        // taller screens, for example by 12 px at a height of 220.
        for (int i = 0; i < heroPositions.length; i++) {
            heroPositions[i][1] += viewHeight - 208;
        }
        for (int i = 0; i < enemyPositions.length; i++) {
            enemyPositions[i][1] += viewHeight - 208;
        }
    }

    /**
     * Clears run progress for a fresh start from release: unlocks, money, boss flags, item counts
     * and item flags. stage is left as it is; loadGameRecord or startNewRound sets it afterwards.
     */
    private void resetRoundFlags() {
        finalStage = false;
        treasureShown = false;
        mapReady = 0;
        unlockedStage = 0;
        winner = 0;
        money = 0;
        for (int i = 0; i < bossRound.length; i++) {
            bossRound[i] = false;
        }
        for (int i = 0; i < itemCounts.length; i++) {
            itemCounts[i] = 0;
            itemUsed[i] = false;
        }
    }

    /**
     * Returns the index of the first human hand, or -1 when hands is null or holds no human.
     * Callers index hands with the result or compare it with turn % 2, so they run only after the
     * deal has built the hands.
     */
    private byte findActivePlayer() {
        int none = -1;
        if (hands != null) {
            for (byte player = 0; player < hands.length; player++) {
                if (hands[player].isHuman()) {
                    return player;
                }
            }
            return (byte) none;
        }
        return (byte) none;
    }

    /**
     * Prepares a new round at the end of deal loading. It empties both hands, shuffles, and then
     * lets DeckState stack tiles for the human. Arrangements run in this order, each after the one
     * before: the random stage-0 choice, then the boss arrangement for the stage, then at most one
     * item arrangement.
     */
    private void updateRound() {
        dialogueShown = false;
        dealStep = 0;
        for (byte player = 0; player < hands.length; player++) {
            hands[player].reset();
        }
        deck.shuffle();
        byte human = findActivePlayer();
        if (stage == 0 && !restartRequested) {
            // randomBits is never negative, so the remainder is 0..3.
            int choice = randomBits() % 4;
            if (choice == 0) {
                deck.arrangePairs(human);
            } else if (choice == 1) {
                deck.arrangeSuits34(human);
            } else if (choice == 2) {
                deck.favorSuit(human);
            } else {
                deck.arrangeMelds(human);
            }
        }
        // Boss rounds use a fixed arrangement for each stage.
        if (bossRound[stage]) {
            switch (stage) {
                case 0:
                    deck.arrangePairs(human);
                    break;
                case 1:
                    deck.favorSuit(human);
                    break;
                case 2:
                    deck.arrangeMelds(human);
                    break;
                case 3:
                    deck.arrangeSuit4x(human);
                    break;
                case 4:
                    deck.arrangeSuits34(human);
                    break;
                case 5:
                    deck.arrangeMixed(human);
                    break;
                default:
                    break;
            }
        }
        // Only the first active item among 0, 1, 2 and 3 is applied here and cleared; any other
        // stays set for a later round.
        if (itemUsed[0]) {
            deck.arrangeSuits34(human);
            itemUsed[0] = false;
        } else if (itemUsed[1]) {
            // Item 1 picks one of six arrangements at random.
            int choice = randomBits() % 6;
            if (choice == 0) {
                deck.arrangeTriplets(human);
            } else if (choice == 1) {
                deck.arrangeRandomPattern(human);
            } else if (choice == 2) {
                deck.arrangeShuffledSuits(human);
            } else if (choice == 3) {
                deck.arrangeRuns(human);
            } else if (choice == 4) {
                deck.arrangeHonors(human);
            } else {
                deck.arrangeSequences(human);
            }
            itemUsed[1] = false;
        } else if (itemUsed[2]) {
            deck.favorSuit(human);
            itemUsed[2] = false;
        } else if (itemUsed[3]) {
            deck.arrangeMelds(human);
            itemUsed[3] = false;
        }
        // Index 0 moves first.
        turn = 0;
    }

    /**
     * Queues handleBack(2) for the next update, which also restarts the menu music.
     */
    protected void initScreens() {
        pendingKeyAction = 2;
    }

    /**
     * Reads the fields in the order saveGameRecord writes them: unlockedStage, stage, money, then
     * one int per item. If a read fails, the fields read so far keep their new values and the rest
     * keep their old ones.
     */
    private void loadGameRecord() {
        if (hasGameRecord()) {
            try {
                DataInputStream stream = GameCanvas2.openInputStream("Mahjong_moby", 1);
                unlockedStage = stream.readInt();
                stage = stream.readInt();
                money = stream.readInt();
                for (int i = 0; i < itemCounts.length; i++) {
                    itemCounts[i] = stream.readInt();
                }
                GameCanvas2.closeStores();
                return;
            } catch (Exception e) {
                System.out.println("loadGameRecord error:" + e);
            }
        }
    }

    /**
     * Writes eleven ints, three progress values and eight item counts, in the order loadGameRecord
     * reads them. Stores are closed before opening and after writing; write errors are ignored.
     */
    private void saveGameRecord() {
        GameCanvas2.closeStores();
        DataOutputStream stream = GameCanvas2.openOutputStream("Mahjong_moby", 1);
        try {
            stream.writeInt(unlockedStage);
            stream.writeInt(stage);
            stream.writeInt(money);
            for (int i = 0; i < itemCounts.length; i++) {
                stream.writeInt(itemCounts[i]);
            }
        } catch (Exception e) {}
        GameCanvas2.closeStores();
    }

    /**
     * Probes for the record by opening it for input; a null stream means there is none. Stores are
     * closed around the probe, so the caller starts with none open.
     */
    private boolean hasGameRecord() {
        GameCanvas2.closeStores();
        if (GameCanvas2.openInputStream("Mahjong_moby", 1) == null) {
            return false;
        }
        GameCanvas2.closeStores();
        return true;
    }

    /**
     * Deletes the saved record when one exists; errors are printed.
     */
    private void deleteGameRecord() {
        try {
            if (hasGameRecord()) {
                RecordStore.deleteRecordStore("Mahjong_moby");
            }
        } catch (Exception e) {
            System.out.println("deleteGameRecord error:" + e);
        }
    }

    /**
     * Frame heartbeat. During loading it advances loadStep on every call. Otherwise it gathers
     * time and, once 25 ms have built up, handles keys, music and updateState in that order, then
     * adds the time to animTick. With 10 ms ticks, for example, the third tick runs one update
     * with delta 30.
     */
    public void tick(int delta, int time) {
        if (state != 1) {
            // Caps a long gap, such as a pause, at 150 ms so that timers do not jump.
            if (delta > 150) {
                delta = 150;
            }
            elapsedTime += delta;
            // The first two ticks after a load discard their time, so the loading wait does not
            // count against the new state's timers.
            if (stateFrame == 18) {
                elapsedTime = 0;
                stateFrame++;
            } else if (stateFrame == 19) {
                stateFrame = 0;
                ((GameMIDlet) this).resetSamples();
                elapsedTime = 0;
            }
            if (elapsedTime >= 25) {
                // A held key (keysDown > 0) repeats keyCommand on every update once 300 ms have
                // passed since the press.
                if (keyPending || keysDown > 0 && System.currentTimeMillis() - lastKeyTime > 300L) {
                    try {
                        dispatchKeyCommand();
                    } catch (Exception e) {
                        System.out.println("acceptKeyAction:" + e);
                    }
                }
                // Music restart requested by release or startNewRound.
                if (restartMusic) {
                    setTrack(50);
                    restartMusic = false;
                }
                try {
                    updateState(elapsedTime);
                } catch (Exception e) {
                    System.out.println("updateState error:" + e);
                }
                animTick += elapsedTime;
                // Releases are cleared only after the dispatch has finished; see resetKeyFlag.
                if (keyReleased) {
                    resetKeyFlag();
                }
                elapsedTime = 0;
            }
        } else {
            try {
                loadStep();
            } catch (Exception e) {
                System.out.println("loadStep error:" + e);
            }
        }
    }

    /**
     * Drops the round objects and all progress for a restart, so the next deal builds new hands
     * with stage 0 scores.
     */
    private void resetGame() {
        hands = null;
        deck = null;
        itemList = null;
        for (int i = 0; i < itemCounts.length; i++) {
            itemCounts[i] = 0;
        }
        for (int i = 0; i < itemUsed.length; i++) {
            itemUsed[i] = false;
        }
        for (int i = 0; i < bossRound.length; i++) {
            bossRound[i] = false;
        }
        winner = 0;
        unlockedStage = 0;
        stage = unlockedStage;
        storyStep = 0;
        money = 0;
        System.gc();
    }

    /**
     * Loading work for deal state 2, one step per stateFrame. Frame 1 builds the hands and deck
     * the first time, or swaps seats after a win by index 1. Frames 4-12 load the play images, and
     * frame 16 marks loading done. Frames with no branch do nothing, so the loads are spread over
     * separate ticks.
     */
    private void prepareStateImages() {
        if (stateFrame == 1) {
            // winner is the index from the last round. A nonzero winner moves to index 0, so it
            // deals and moves first.
            int swapHands = 0;
            if (winner != 0) {
                swapHands = 1;
            }
            try {
                if (hands == null) {
                    hands = new Hand[2];
                    for (int player = 0; player < 2; player++) {
                        boolean human = player == 1;
                        // Player 1 is the human and starts with stageMoney[stage][0]; player 0 is
                        // the computer and starts with stageMoney[stage][1].
                        hands[player] = new Hand(human, stageMoney[stage][human ? 0 : 1]);
                    }
                    deck = new DeckState((byte) 0);
                    // A new table keeps the fresh seat order, so the swap below is skipped.
                    return;
                }
                if (swapHands != 0) {
                    hands = new Hand[]{hands[1], hands[0]};
                    // After the swap, the human sits at index 1 again only when the computer,
                    // seated at 1, had won; only then does the seat wind advance.
                    if (hands[1].isHuman()) {
                        deck.nextSeat();
                    }
                }
            } catch (Exception e) {}
        } else if (stateFrame != 2 && stateFrame != 3) {
            if (stateFrame == 4) {
                try {
                    windsImage = windsImage == null ? Image.createImage("/winds.png") : windsImage;
                } catch (IOException e) {
                    System.out.println(e);
                }
            } else if (stateFrame == 5) {
                try {
                    tenImage = tenImage == null ? Image.createImage("/ten.png") : tenImage;
                    pickEffectImage = pickEffectImage == null ? Image.createImage("/pickEffect.png") : pickEffectImage;
                } catch (IOException e) {
                    System.out.println(e);
                }
            } else if (stateFrame != 6) {
                if (stateFrame == 7) {
                    try {
                        meldImage = meldImage == null ? Image.createImage("/meld.png") : meldImage;
                    } catch (IOException e) {
                        System.out.println(e);
                    }
                } else if (stateFrame == 8) {
                    try {
                        meldChoseImage = meldChoseImage == null ? Image.createImage("/meldChose.png") : meldChoseImage;
                        winBannerImage = winBannerImage == null ? TextResources.loadImage(7) : winBannerImage;
                    } catch (IOException e) {
                        System.out.println(e);
                    }
                } else if (stateFrame == 9) {
                    actionIcon = actionIcon == null ? TextResources.loadImage(17) : actionIcon;
                } else if (stateFrame != 10) {
                    if (stateFrame == 11) {
                        playerIcon = playerIcon == null ? TextResources.loadImage(16) : playerIcon;
                        // Opponent portrait for the stage, image id 10 + stage.
                        roleIcon = roleIcon == null ? TextResources.loadImage(10 + stage) : roleIcon;
                    } else if (stateFrame == 12) {
                        bubbleImages[0] = bubbleImages[0] == null ? TextResources.loadImage(8) : bubbleImages[0];
                        bubbleImages[1] = bubbleImages[1] == null ? TextResources.loadImage(9) : bubbleImages[1];
                    } else if (stateFrame == 16) {
                        resourcesLoaded = true;
                    }
                }
            }
        }
    }

    /**
     * Lays out a full-width panel three default-font lines tall, 15 px above the bottom, and
     * resets the list scroll.
     */
    public void initPanelLayout() {
        listTop = 0;
        panelWidth = viewWidth;
        panelHeight = 3 * defaultFont.getHeight();
        panelX = viewWidth - panelWidth >> 1;
        panelY = viewHeight - panelHeight - 15;
        MessageView.tiledOverflow = true;
    }

    /**
     * Shows text in a box inside the panel: 9/10 of the panel's width and centered, 3/4 of its
     * height, starting 1/8 of the height down. On a 176-px-wide screen the box is 158 px wide at x
     * 9.
     */
    private void showMessage(String message) {
        initPanelLayout();
        int boxWidth = panelWidth * 9 / 10;
        int boxX = viewWidth - boxWidth >> 1;
        int boxHeight = panelHeight - (panelHeight >> 2);
        MessageView.showProgress(boxX, panelY + (panelHeight >> 3), boxWidth, boxHeight, 0, 0, -1);
        MessageView.setMessage(message);
    }

    /**
     * Empties the action menu, leaving no offer kind and no selection.
     */
    private void clearPendingActions() {
        actionKind = 0;
        selectedAction = -1;
        actionList.removeAllElements();
    }

    /**
     * Appends ready (4) for the human when it can declare and has not yet done so. Outside boss
     * rounds and in the human's own turn it also appends the item entry (5) when item 5 is owned
     * and unused. selectedAction is set only if no earlier step chose one.
     */
    private void buildActionList() {
        if (hands[turn % 2].isHuman() && hands[turn % 2].canDeclareReady() && !hands[turn % 2].isReady()
                && !hands[turn % 2].isReadyPending()) {
            actionList.addElement(new Byte((byte) 4));
            if (selectedAction == -1) {
                selectedAction = 4;
            }
        }
        if (!bossRound[stage] && hands[turn % 2].isHuman()) {
            if (itemCounts[5] > 0 && !itemUsed[5]) {
                actionList.addElement(new Byte((byte) 5));
                if (selectedAction == -1) {
                    selectedAction = 5;
                }
            }
            return;
        }
    }

    /**
     * Resets per-visit map state when the map loads. stage jumps to the newest unlocked stage, and
     * hands becomes null so the next deal starts both scores afresh. On the very first visit the
     * hero starts at the right edge of the screen and walks in.
     */
    private void startNewRound() {
        if (stageMusic) {
            restartMusic = true;
        }
        // Forces setTrack to restart the music even if the same track was playing.
        currentTrack = -65535;
        stage = unlockedStage;
        storyStep = 0;
        gameLost = false;
        winner = 0;
        for (int i = 0; i < itemUsed.length; i++) {
            itemUsed[i] = false;
        }
        heroPos[0] = heroPositions[stage][0];
        heroPos[1] = heroPositions[stage][1];
        // First visit only: updateState walks the hero left 2 px per update until it reaches the
        // stage spot, and then sets mapReady.
        if (mapReady == 0 && unlockedStage < 1) {
            heroPos[0] = viewWidth;
        }
        enemyBoxDrawn = false;
        discardDecided = false;
        resultComputed = false;
        treasureX = 77;
        treasureY = 22 + (viewHeight - 208);
        bottomImage = null;
        roleIcon = null;
        hands = null;
    }

    /**
     * Runs once per tick in loading state 1. For most targets all setup happens at stateFrame 1,
     * which then sets the frame to 16; the frames go 0, 1, 17, and the third call commits state =
     * nextState. Deal state 2 instead steps prepareStateImages through every frame and deals at
     * frame 16.
     */
    private void loadStep() {
        // Any load marks the music as stage music, so a later release restarts track 50.
        stageMusic = true;
        if (nextState == 20) {
            if (stateFrame == 1) {
                titleImage = titleImage == null ? TextResources.loadImage(47) : titleImage;
                // The intro text sits below the title image, inset by 1/16 of the screen on each
                // side, with its top 100 px below the top inset.
                MessageView.showText(TextResources.getMessage(0), GameMIDlet.screenWidth >> 4,
                        (GameMIDlet.screenHeight >> 4) + 100, GameMIDlet.screenWidth - (GameMIDlet.screenWidth >> 3),
                        GameMIDlet.screenHeight - (GameMIDlet.screenHeight >> 3) - 100, -1, true, true);
                stateFrame = 16;
            }
        } else if (nextState == 29 && stateFrame == 1) {
            MessageView.showText(TextResources.getMessage(55), GameMIDlet.screenWidth >> 4, GameMIDlet.screenHeight >> 4,
                    GameMIDlet.screenWidth - (GameMIDlet.screenWidth >> 3),
                    GameMIDlet.screenHeight - (GameMIDlet.screenHeight >> 3), -1, true, true);
            stateFrame = 16;
        } else if (nextState == 21) {
            if (stateFrame == 1) {
                // Map setup: resets the visit, loads the scene images, and lays out the prompt
                // panel. The panel goes at the top for stages 0-2 and at the bottom for stages
                // 3-5, the side away from the hero, whose y shrinks as the stage rises.
                startNewRound();
                panelImage = panelImage == null ? TextResources.loadImage(4) : panelImage;
                try {
                    sparkleImage = sparkleImage == null ? TextResources.loadImage(45) : sparkleImage;
                    sceneBgImage = sceneBgImage == null ? Image.createImage("/sceneBg.png") : sceneBgImage;
                    bgPattern = bgPattern == null ? TextResources.loadImage(44) : bgPattern;
                    for (int i = 0; i < fgImages.length; i++) {
                        fgImages[i] = fgImages[i] == null
                                ? Image.createImage("/sceneFg" + i + ".png") : fgImages[i];
                    }
                    for (int i = 0; i < sceneImages.length; i++) {
                        sceneImages[i] = sceneImages[i] == null
                                ? Image.createImage("/scene" + i + ".png") : sceneImages[i];
                    }
                } catch (IOException e) {
                    System.out.println("loadingState == 7" + e);
                }
                try {
                    heroImage = heroImage == null ? Image.createImage("/sceneHero.png") : heroImage;
                    enemyImage = enemyImage == null ? Image.createImage("/sceneEnemy.png") : enemyImage;
                    boxImage = boxImage == null ? Image.createImage("/sceneBox.png") : boxImage;
                    treasureImage = treasureImage == null ? Image.createImage("/sceneTreasure.png") : treasureImage;
                } catch (IOException e) {
                    System.out.println("loadingState == 8 " + e);
                }
                panelWidth = viewWidth;
                panelHeight = 3 * defaultFont.getHeight();
                panelX = 0;
                if (stage < 3) {
                    panelY = 0;
                } else {
                    panelY = viewHeight - panelHeight;
                }
                MessageView.tiledOverflow = true;
                // The text box is 7/8 of the panel wide and half its height, starting a quarter of
                // the height down.
                int boxWidth = panelWidth * 7 / 8;
                int boxX = viewWidth - boxWidth >> 1;
                int boxHeight = panelHeight - (panelHeight >> 1);
                int boxY = panelY + (panelHeight >> 2);
                MessageView.showText(TextResources.getMessage(unlockedStage == 0 ? 43 : 44), boxX, boxY, boxWidth, boxHeight,
                        -1, false, false);
                stateFrame = 16;
            }
        } else if (nextState == 23 && stateFrame == 1) {
            try {
                bottomImage = bottomImage == null ? TextResources.loadImage(20 + stage) : bottomImage;
            } catch (Exception e) {
                System.out.println(e);
            }
            panelImage = panelImage == null ? TextResources.loadImage(4) : panelImage;
            // Story text for this stage and step. The panel starts fully collapsed, with shift
            // equal to its height, and opens over storyDuration.
            showMessage(TextResources.getMessage(stageMessageIds[stage][storyStep]));
            storyClosing = false;
            storyPanelHeight = panelHeight;
            storyPanelShift = storyPanelHeight;
            storyTimer = storyDuration;
            stateFrame = 16;
        } else if (nextState == 22) {
            if (stateFrame == 1) {
                panelImage = panelImage == null ? TextResources.loadImage(4) : panelImage;
                try {
                    sceneBgImage = sceneBgImage == null ? Image.createImage("/sceneBg.png") : sceneBgImage;
                    bgPattern = bgPattern == null ? TextResources.loadImage(44) : bgPattern;
                    sparkleImage = sparkleImage == null ? TextResources.loadImage(45) : sparkleImage;
                    shopTitleImage = shopTitleImage == null ? Image.createImage("/shopTitle.png") : shopTitleImage;
                    shopNpcImage = shopNpcImage == null ? Image.createImage("/shopNPC.png") : shopNpcImage;
                    shopGoodsBg = shopGoodsBg == null ? Image.createImage("/shopGoodsBg.png") : shopGoodsBg;
                    goodsImage = goodsImage == null ? Image.createImage("/goods.png") : goodsImage;
                    handImage = handImage == null ? Image.createImage("/shopHand.png") : handImage;
                } catch (IOException e) {
                    System.out.println(e);
                }
                digitImages = digitImages == null ? TextResources.loadImage(1) : digitImages;
                goldDigitImage = goldDigitImage == null ? TextResources.loadImage(3) : goldDigitImage;
                panelWidth = viewWidth * 9 / 10;
                panelX = viewWidth - panelWidth >> 1;
                // Two lines of the small monospace font, 6 px above the bottom.
                panelHeight = 2 * Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL).getHeight();
                panelY = viewHeight - panelHeight - 6;
                MessageView.showText(TextResources.getMessage(1), panelX, panelY, panelWidth, panelHeight, -1, false, false);
                cursor = 0;
                stateFrame = 16;
            }
        } else if (nextState == 24 && stateFrame == 1) {
            panelImage = panelImage == null ? TextResources.loadImage(4) : panelImage;
            try {
                trumpBgImage = trumpBgImage == null ? Image.createImage("/trumpBg.png") : trumpBgImage;
                goodsImage = goodsImage == null ? Image.createImage("/goods.png") : goodsImage;
                digitImages = digitImages == null ? TextResources.loadImage(1) : digitImages;
                pointerImage = pointerImage == null ? TextResources.loadImage(2) : pointerImage;
            } catch (IOException e) {
                System.out.println(e);
            }
            cursor = 0;
            listTop = 0;
            MessageView.tiledOverflow = true;
            panelWidth = viewWidth * 9 / 10;
            panelHeight = 3 * defaultFont.getHeight();
            panelX = viewWidth - panelWidth >> 1;
            // Places the panel below the three item slots, which are drawn from viewHeight / 8,
            // each slot plus 1/8 of its height as a gap, with 8 px to spare.
            panelY = (viewHeight >> 3) + 3 * (trumpBgImage.getHeight() + (trumpBgImage.getHeight() >> 3)) + 8;
            int boxWidth = panelWidth * 9 / 10;
            int boxX = viewWidth - boxWidth >> 1;
            int boxHeight = panelHeight - (panelHeight >> 3);
            int boxY = panelY + (panelHeight >> 3);
            MessageView.showText(TextResources.getMessage(40), boxX, boxY, boxWidth, boxHeight, 0, false, false);
            stateFrame = 16;
        } else if (nextState == 25 && stateFrame == 1) {
            treasureFlashImage = treasureFlashImage == null ? TextResources.loadImage(46) : treasureFlashImage;
            // The item flash lasts half the story duration; then applyChosenAction runs.
            storyTimer = storyDuration >> 1;
            stateFrame = 16;
        } else if (nextState == 2) {
            // Called on every frame of the load, not only frame 1; see prepareStateImages.
            prepareStateImages();
            // The deal is set up only after the hands exist.
            if (stateFrame == 16) {
                updateRound();
            }
        } else if (nextState == 13 && stateFrame == 1) {
            panelImage = panelImage == null ? TextResources.loadImage(4) : panelImage;
            redrawHand = true;
            // Tile swap: clears earlier marks and puts the cursor on the first tile. The panel
            // sits where the human's discards go.
            for (int i = 0; i < swapSelection.length; i++) {
                swapSelection[i] = false;
            }
            byte human = findActivePlayer();
            hands[human].setCursor((byte) 0);
            MessageView.tiledOverflow = true;
            panelWidth = 130;
            panelHeight = 47;
            panelX = 0;
            panelY = discardY[0];
            int boxWidth = panelWidth * 9 / 10;
            int boxX = panelX + (panelWidth >> 4);
            int boxHeight = panelHeight - (panelHeight >> 2);
            int boxY = panelY + (panelHeight >> 3);
            MessageView.showText(TextResources.getMessage(54), boxX, boxY, boxWidth, boxHeight, 0, false, false);
            stateFrame = 16;
        } else if (nextState == 3 && stateFrame == 1) {
            clearPendingActions();
            // Each entry into play waits 100 ms before the first draw, unless discardDecided is
            // set.
            dealDelay = 100;
            redrawHand = true;
            stateFrame = 16;
        } else if (nextState == 14 && stateFrame == 1) {
            // Confirm state: the action soft key is shown without an icon.
            super.canvas.setSoftKey(actionCommand, null);
            stateFrame = 16;
        } else if (nextState == 4 && stateFrame == 1) {
            // A human who has already declared ready gets no icon, since onCommand ignores the key
            // in that case.
            if (hands[findActivePlayer() % 2].isReady()) {
                super.canvas.setSoftKey(actionCommand, null);
            } else {
                super.canvas.setSoftKey(actionCommand, actionIcon);
            }
            kongChoice = 0;
            redrawHand = true;
            stateFrame = 16;
        } else if (nextState == 12 && stateFrame == 1) {
            bubbleImages[0] = bubbleImages[0] == null ? TextResources.loadImage(8) : bubbleImages[0];
            bubbleImages[1] = bubbleImages[1] == null ? TextResources.loadImage(9) : bubbleImages[1];
            MessageView.tiledOverflow = true;
            panelWidth = 108;
            panelHeight = 64;
            panelX = 65;
            panelY = 22;
            int boxWidth = panelWidth * 9 / 10;
            int boxX = panelX + (panelWidth - boxWidth >> 1);
            int boxHeight = panelHeight - (panelHeight >> 3);
            // Speech bubble at fixed coordinates; the text box inside is 9/10 of its width.
            MessageView.showProgress(boxX, panelY + (panelHeight >> 4), boxWidth, boxHeight, 0, 0, 0);
            // Random arguments choose among the texts for dialogueType.
            MessageView.setMessage(TextResources.getDialogue(randomBits(), dialogueType, randomBits()));
            stateFrame = 16;
        } else if (nextState == 5 && stateFrame == 1) {
            meldChoice = 0;
            stateFrame = 16;
        } else if (nextState == 10 && stateFrame == 1) {
            digitImages = digitImages == null ? TextResources.loadImage(1) : digitImages;
            pointerImage = pointerImage == null ? TextResources.loadImage(2) : pointerImage;
            panelImage = panelImage == null ? TextResources.loadImage(4) : panelImage;
            fanDigitImage = fanDigitImage == null ? TextResources.loadImage(5) : fanDigitImage;
            fanLabelImage = fanLabelImage == null ? TextResources.loadImage(6) : fanLabelImage;
            sparkleImage = sparkleImage == null ? TextResources.loadImage(45) : sparkleImage;
            playerIcon = playerIcon == null ? TextResources.loadImage(16) : playerIcon;
            roleIcon = roleIcon == null ? TextResources.loadImage(10 + stage) : roleIcon;
            try {
                tenImage = tenImage == null ? Image.createImage("/ten.png") : tenImage;
            } catch (IOException e) {
                System.out.println(e);
            }
            // Scores the round only once; see resultComputed.
            if (!resultComputed) {
                resultComputed = true;
                boolean firstTurn = true;
                int player = 0;
                // firstTurn stays true only while neither hand has discarded yet; the loop stops
                // at the first hand that has.
                for (; firstTurn && player < hands.length; firstTurn = hands[player].getDiscardCount() < 1, player++) {}
                int lastTile = 0;
                int other = 0;
                // lastTile becomes 1 when any hand has exactly 19 discards.
                for (; lastTile == 0 && other < hands.length; lastTile = hands[other].getDiscardCount() == 19 ? 1 : 0, other++) {}
                byte winnerIndex = winner;
                // The winning tile is the other hand's last discard when the winner is not the
                // mover, and otherwise the winner's drawn tile.
                DiscardScorer scorer = new DiscardScorer(deck, hands[winnerIndex],
                        winnerIndex != turn % 2 ? hands[turn % 2].getLastDiscard() : hands[winnerIndex].getDrawnTile());
                bonusTiles = scorer.getBonusTiles();
                bonusCount = scorer.getBonusCount();
                fanCalculator = new FanCalculator(hands[winnerIndex],
                        winnerIndex != turn % 2 ? hands[turn % 2].getLastDiscard() : hands[winnerIndex].getDrawnTile(),
                        deck.getSeatWind());
                fanCalculator.setFirstTurn(firstTurn);
                fanCalculator.setLastTileSelfDrawn(lastTile != 0 && winnerIndex == turn % 2);
                fanCalculator.setLastTileDiscarded(lastTile != 0 && winnerIndex != turn % 2);
                // calculateFan receives true for a win on the winner's own draw.
                fanTotal = fanCalculator.calculateFan(winnerIndex == turn % 2);
                // Fan 14 counts bonus tiles; its name has %U replaced by the count.
                if (bonusCount > 0 && FanCalculator.explanations != null) {
                    FanCalculator.explanations.put(new Integer(14), TextResources.replaceFirst(TextResources.getYakuName(14), "%U",
                            "" + bonusCount));
                }
                // Example: 3 fans and 2 bonus tiles give 500 points. If the loser holds only 300,
                // payment is 300, and the scores move by that amount.
                int points = (fanTotal + bonusCount) * 100;
                payment = points < hands[(winnerIndex + 1) % 2].getScore() ? points : hands[(winnerIndex + 1) % 2].getScore();
                playerScoreBefore = hands[findActivePlayer() % 2].getScore();
                opponentScoreBefore = hands[(findActivePlayer() + 1) % 2].getScore();
                // The winner gains payment and the loser loses it.
                for (byte index = 0; index < hands.length; index++) {
                    hands[index].setScore((winnerIndex != index ? -1 : 1) * payment + hands[index].getScore());
                }
                if (fanIds != null) {
                    fanIds = null;
                }
                // Integer.hashCode returns the int value, so the keys convert back to fan ids.
                // Their order follows the Hashtable's enumeration.
                if (FanCalculator.explanations != null) {
                    fanIds = new short[FanCalculator.explanations.size()];
                    int count = 0;
                    Enumeration keys = FanCalculator.explanations.keys();
                    while (keys.hasMoreElements()) {
                        fanIds[count++] = (short) keys.nextElement().hashCode();
                    }
                }
            }
            // Opens on the fan list with the first row selected.
            resultPage = 1;
            cursor = 0;
            MessageView.tiledOverflow = true;
            panelWidth = viewWidth * 9 / 10;
            panelHeight = 6 * defaultFont.getHeight();
            panelX = viewWidth - panelWidth >> 1;
            panelY = 60;
            stateFrame = 16;
        } else if (nextState == 26 && stateFrame == 1) {
            panelImage = panelImage == null ? TextResources.loadImage(4) : panelImage;
            // The info text is wrapped between messages 50 and 51 and placed in the lower half of
            // a panel 7/8 of the screen tall.
            String text = TextResources.getMessage(50) + TextResources.getYakuDescription(fanIds[cursor])
                    + TextResources.getMessage(51);
            MessageView.tiledOverflow = true;
            panelWidth = viewWidth * 9 / 10;
            panelHeight = 7 * viewHeight / 8;
            panelX = viewWidth - panelWidth >> 1;
            panelY = viewHeight - panelHeight >> 1;
            int boxWidth = panelWidth * 9 / 10;
            int boxHeight = (panelHeight >> 1) - 20;
            MessageView.showProgress(viewWidth - boxWidth >> 1, panelY + (panelHeight >> 1), boxWidth, boxHeight, 0, 0, -1);
            MessageView.setMessage(text);
            stateFrame = 16;
        } else if (nextState == 8 && stateFrame == 1) {
            // After a computer win, 1 s passes before the item 7 offer can open.
            if (!hands[winner].isHuman()) {
                winDelay = 1000;
            }
            listTop = 0;
            stateFrame = 16;
        } else if (stateFrame == 1) {
            listTop = 0;
            stateFrame = 16;
        }
        // Frame 17 commits the new state; for most targets that is the third call after
        // changeState.
        if (stateFrame == 17) {
            state = nextState;
        }
        stateFrame++;
    }

    /**
     * Drops the images that only prevState used, so the next state's loads have room, then asks
     * for a garbage collection. Images shared by the play states, such as the wind and meld art
     * loaded for the deal, stay until a win or drawn-game state is left.
     */
    private void releaseStateImages() {
        switch (prevState) {
            case 8:
            case 9:
                // Items 6 and 7, offered in state 24, resume play with these images.
                if (nextState == 24) {
                    break;
                }
                windsImage = null;
                pickEffectImage = null;
                meldImage = null;
                winBannerImage = null;
                break;
            case 10:
                digitImages = null;
                pointerImage = null;
                panelImage = null;
                fanDigitImage = null;
                fanLabelImage = null;
                sparkleImage = null;
                playerIcon = null;
                roleIcon = null;
                tenImage = null;
                break;
            case 12:
                for (int i = 0; i < bubbleImages.length; i++) {
                    bubbleImages[i] = null;
                }
                break;
            case 20:
                titleImage = null;
                break;
            case 21:
                panelImage = null;
                sparkleImage = null;
                bgPattern = null;
                sceneBgImage = null;
                for (int i = 0; i < fgImages.length; i++) {
                    fgImages[i] = null;
                }
                for (int i = 0; i < sceneImages.length; i++) {
                    sceneImages[i] = null;
                }
                heroImage = null;
                enemyImage = null;
                boxImage = null;
                treasureImage = null;
                break;
            case 22:
                panelImage = null;
                sparkleImage = null;
                sceneBgImage = null;
                bgPattern = null;
                shopTitleImage = null;
                shopNpcImage = null;
                shopGoodsBg = null;
                goodsImage = null;
                handImage = null;
                digitImages = null;
                goldDigitImage = null;
                break;
            case 23:
                bottomImage = null;
                panelImage = null;
                break;
            case 24:
                panelImage = null;
                trumpBgImage = null;
                goodsImage = null;
                digitImages = null;
                pointerImage = null;
                break;
            case 25:
                treasureFlashImage = null;
                break;
            default:
                break;
        }
        System.gc();
        Thread.yield();
    }

    /**
     * Starts a transition: records prevState, releases its images, and enters loading at frame 0.
     * Calls made while already loading are ignored, so the first request wins.
     */
    private void changeState(int next) {
        super.canvas.removeSoftKey(actionCommand);
        if (state != 1) {
            prevState = state;
            nextState = next;
            releaseStateImages();
            state = 1;
            stateFrame = 0;
            // Clears MessageView.savedGap and requests a repaint for the loading screen.
            MessageView.savedGap = 0;
            MessageView.tiledOverflow = true;
        }
    }

    /**
     * Restarts the music only when the requested track differs from currentTrack.
     */
    private void setTrack(int track) {
        if (currentTrack != track) {
            music.stop();
            music.play(track, -1);
            currentTrack = track;
        }
    }

    /**
     * Draws the human's last meld into meldIconImage: three tiles for a sequence or pong, or four
     * for a kong (types 14 and 15), which replaces the image with a 48x18 one. meldIconWidth and
     * meldIconHeight become scale/2 of its size, so scale 2 keeps the size and scale 3 on a 36-px
     * image gives 54.
     */
    private void buildTileIcon(int scale) {
        if (meldIconImage == null) {
            meldIconImage = Image.createImage(36, 18);
        }
        Graphics graphics = meldIconImage.getGraphics();
        int human = 0;
        for (int player = 0; player < hands.length; player++) {
            if (hands[player].isHuman()) {
                human = player;
                break;
            }
        }
        graphics.setClip(0, 0, meldIconImage.getWidth(), meldIconImage.getHeight());
        // Types 10-12 are sequences, 13 is a pong, 14-15 are kongs; see drawPlayerMeldTiles for
        // the layout.
        if (hands[human].getMeldType((byte) (hands[human].getMeldCount() - 1)) != 10
                && hands[human].getMeldType((byte) (hands[human].getMeldCount() - 1)) != 11
                && hands[human].getMeldType((byte) (hands[human].getMeldCount() - 1)) != 12) {
            if (hands[human].getMeldType((byte) (hands[human].getMeldCount() - 1)) == 13
                    || hands[human].getMeldType((byte) (hands[human].getMeldCount() - 1)) == 14
                    || hands[human].getMeldType((byte) (hands[human].getMeldCount() - 1)) == 15) {
                for (byte column = 0; column < 3; column++) {
                    drawTile(graphics, hands[human].getMeldTile((byte) (hands[human].getMeldCount() - 1)), column * 12, 0, true);
                }
                if (hands[human].getMeldType((byte) (hands[human].getMeldCount() - 1)) != 13) {
                    meldIconImage = null;
                    meldIconImage = Image.createImage(48, 18);
                    graphics.setClip(0, 0, meldIconImage.getWidth(), meldIconImage.getHeight());
                    Graphics kongGraphics = meldIconImage.getGraphics();
                    for (byte column = 0; column < 4; column++) {
                        drawTile(kongGraphics, hands[human].getMeldTile((byte) (hands[human].getMeldCount() - 1)), column * 12,
                                0, true);
                    }
                }
            }
        } else {
            // Sequence tiles around the stored tile t: type 10 draws t+1, t, t+2; type 11 draws
            // t-1, t, t+1; type 12 draws t-2, t, t-1.
            drawTile(graphics,
                    (byte) (hands[human].getMeldTile((byte) (hands[human].getMeldCount() - 1))
                    + (hands[human].getMeldType((byte) (hands[human].getMeldCount() - 1)) != 10
                    ? hands[human].getMeldType((byte) (hands[human].getMeldCount() - 1)) != 11 ? -2 : -1 : 1)),
                    0, 0, true);
            drawTile(graphics, hands[human].getMeldTile((byte) (hands[human].getMeldCount() - 1)), 12, 0, true);
            drawTile(graphics,
                    (byte) (hands[human].getMeldTile((byte) (hands[human].getMeldCount() - 1))
                    + (hands[human].getMeldType((byte) (hands[human].getMeldCount() - 1)) != 10
                    ? hands[human].getMeldType((byte) (hands[human].getMeldCount() - 1)) != 11 ? -1 : 1 : 2)),
                    24, 0, true);
        }
        meldIconWidth = scale * meldIconImage.getWidth() >> 1;
        meldIconHeight = scale * meldIconImage.getHeight() >> 1;
    }

    /**
     * Returns meldIconImage resampled to the size set by buildTileIcon, but never smaller than the
     * image itself, or null when no image was built. A failed resample is retried once after a
     * garbage collection; a second failure propagates.
     */
    private Image getTileIcon() {
        if (meldIconImage != null) {
            meldIconWidth = meldIconWidth > meldIconImage.getWidth() ? meldIconWidth : meldIconImage.getWidth();
            meldIconHeight = meldIconHeight > meldIconImage.getHeight() ? meldIconHeight : meldIconImage.getHeight();
            Image image = null;
            try {
                image = ImageTools.resample(meldIconImage, meldIconWidth, meldIconHeight);
            } catch (Exception e) {
                if (image == null) {
                    System.gc();
                    image = ImageTools.resample(meldIconImage, meldIconWidth, meldIconHeight);
                }
            }
            return image;
        }
        return null;
    }

    private void setWaitTime(int interval) {
        waitTime = interval;
    }

    /**
     * Decides whether the item screen should open now, and fills itemList and itemMode for it.
     * Boss rounds never offer items. Situational items are checked by state: item 4 after the
     * deal, item 5 in the action menu if not yet used, item 6 on a drawn game, item 7 on a win.
     * Items 0-3 are offered only from states 23, 9 and 10 or under forceItemOffer, and only when
     * at least one is owned.
     */
    private boolean hasPlayableAction() {
        if (bossRound[stage]) {
            return false;
        }
        // Item 4, the tile swap, is offered right after dealing.
        if (state == 2 && itemCounts[4] > 0) {
            itemList = null;
            itemList = new byte[]{4};
            itemMode = 2;
            return true;
        }
        if (state == 4 && itemCounts[5] > 0 && !itemUsed[5]) {
            itemList = null;
            itemList = new byte[]{5};
            itemMode = 3;
            return true;
        }
        // In state 9, an owned item 6 takes the place of any of items 0-3.
        if (state == 9 && itemCounts[6] > 0) {
            itemList = null;
            itemList = new byte[]{6};
            itemMode = 4;
            return true;
        }
        // In the win state this is reached only after a computer win; the caller checks the winner
        // first.
        if (state == 8 && itemCounts[7] > 0) {
            itemList = null;
            itemList = new byte[]{7};
            itemMode = 5;
            return true;
        }
        // Example: from state 10 with one item 0 and three item 2, itemList becomes {0, 2} with
        // mode 1.
        if (state != 23 && state != 9 && state != 10 && !forceItemOffer
                || itemCounts[0] <= 0 && itemCounts[1] <= 0 && itemCounts[2] <= 0 && itemCounts[3] <= 0) {
            return false;
        }
        itemList = null;
        itemList = new byte[0];
        if (itemCounts[0] > 0) {
            itemList = ByteArrays.appendByte(itemList, (byte) 0);
        }
        if (itemCounts[1] > 0) {
            itemList = ByteArrays.appendByte(itemList, (byte) 1);
        }
        if (itemCounts[2] > 0) {
            itemList = ByteArrays.appendByte(itemList, (byte) 2);
        }
        if (itemCounts[3] > 0) {
            itemList = ByteArrays.appendByte(itemList, (byte) 3);
        }
        itemMode = 1;
        return true;
    }

    /**
     * Uses the item at cursor: one is taken from the count, its flag is set, and play resumes
     * according to itemMode. Mode 1 deals, so updateRound applies the arrangement. Mode 2 opens
     * the tile swap. Mode 3 returns to a discard choice with the computer's tiles shown. Mode 4
     * gives the human the turn with five extra turns. Mode 5 acts on winSource and then returns to
     * play.
     */
    private void applyChosenAction() {
        itemCounts[itemList[cursor]]--;
        itemUsed[itemList[cursor]] = true;
        if (itemMode == 1) {
            changeState(2);
        } else if (itemMode == 2) {
            changeState(13);
        } else if (itemMode == 3) {
            setAwaitingDiscard(true);
            changeState(3);
        } else if (itemMode == 4) {
            turn = findActivePlayer();
            extraTurns = 5;
            changeState(3);
        } else if (itemMode == 5) {
            // After a self-drawn computer win, the winner gets another tile from the front of the
            // wall. After a win on the human's discard, winner is set to the other index and turn
            // advances.
            if (winSource == 0) {
                hands[winner].addDrawnTile(deck.drawFront());
            } else if (winSource == 1) {
                winner = (byte) ((turn + 1) % 2);
                turn++;
            }
            changeState(3);
        }
    }

    /**
     * Tile swap for item 4. It collects the marked positions and finds the human hand. For each
     * marked tile it walks the wall from the last position down to index 27, exchanging the hand
     * tile with each wall tile that differs from it.
     */
    public void swapSelectedTiles() {
        if (swapSelection == null) {
            return;
        }
        byte[] selected = new byte[0];
        for (byte index = 0; index < swapSelection.length; index++) {
            if (swapSelection[index]) {
                selected = ByteArrays.appendByte(selected, index);
            }
        }
        // Returns with no change if no hand is human.
        int player = 0;
        while (true) {
            if (player >= hands.length) {
                return;
            }
            if (hands[player].isHuman()) {
                break;
            }
            player++;
        }
        byte[] handTiles = hands[player].getTiles();
        byte[] wall = deck.getTiles();
        for (int i = 0; i < selected.length; i++) {
            for (int wallIndex = wall.length - 1; wallIndex > 26; wallIndex--) {
                if (wall[wallIndex] != handTiles[selected[i]]) {
                    byte swap = handTiles[selected[i]];
                    handTiles[selected[i]] = wall[wallIndex];
                    wall[wallIndex] = swap;
                }
            }
        }
    }

    /**
     * Advances the current state by delta ms. This covers the deal, the turn timers in play,
     * automatic single-choice claims and kongs, delayed item offers, map walking, the story panel
     * and the item flash. Other states only keep MessageView.tiledOverflow set so that they
     * repaint.
     */
    private void updateState(int delta) {
        timer -= delta;
        switch (state) {
            case 2:
                // Deal order: steps 0-5 give four tiles each, alternating hand 0 and hand 1 by
                // step parity, for 12 each. Steps 6 and 7 give one tile each, for 13. Step 8 sorts
                // both hands.
                if (dealStep == 8) {
                    for (byte player = 0; player < hands.length; player++) {
                        hands[player].sortTiles();
                    }
                } else if (dealStep <= 5) {
                    for (byte count = 0; count < 4; count++) {
                        hands[dealStep % 2].addTile(deck.drawFront());
                    }
                } else {
                    hands[dealStep % 2].addTile(deck.drawFront());
                }
                dealStep++;
                // Dealing is done: hand 0 moves first, after the item 4 offer when it applies.
                if (dealStep == 9) {
                    turn = 0;
                    if (hasPlayableAction()) {
                        changeState(24);
                        break;
                    }
                    changeState(3);
                    break;
                }
                // Each step sleeps 100 ms on the update thread, which paces the visible deal.
                try {
                    Thread.sleep(100L);
                    break;
                } catch (Exception e) {
                    System.out.println("sleep error:" + e);
                    break;
                }
            case 3:
                // The action soft key shows only on the human's turn, and only while the human is
                // not ready.
                if (turn % 2 == findActivePlayer()) {
                    if (!hands[turn % 2].isReady()) {
                        super.canvas.setSoftKey(actionCommand, MessageView.cursorImage);
                    }
                } else {
                    super.canvas.removeSoftKey(actionCommand);
                }
                if (pickEffectTime > 0) {
                    pickEffectTime -= delta;
                    if (pickEffectTime <= 0) {
                        pickEffectTime = 0;
                    }
                }
                // The first draw after entering play goes to the mover, unless setAwaitingDiscard
                // or a dialogue already decided the turn.
                if (dealDelay > 0) {
                    dealDelay -= delta;
                    if (dealDelay <= 0) {
                        dealDelay = -1;
                        if (!discardDecided) {
                            awaitingDiscard = false;
                            takeTile(deck.drawFront());
                        }
                        discardDecided = false;
                    }
                }
                // The turn step is chosen by continueTurn and drawReplacement; see those fields.
                if (waitTime > 0) {
                    waitTime -= delta;
                    if (waitTime <= 0) {
                        waitTime = 0;
                        if (continueTurn) {
                            if (drawReplacement) {
                                takeTile(deck.drawBack());
                                break;
                            }
                            turn++;
                            takeTile(deck.drawFront());
                            break;
                        }
                        discardTile();
                    }
                }
                break;
            case 4:
                switch (actionKind) {
                    default:
                        break;
                }
                break;
            case 5:
                // A single claim option is applied without asking: the discard leaves the
                // discarder's pile, turn passes to the claimer, and the meld is made. A claimed
                // kong (type 14) draws a replacement; other claims wait for the human's discard.
                if (meldOptions[selectedAction].length < 2) {
                    byte lastDiscard = hands[turn % 2].getLastDiscard();
                    hands[turn % 2].removeLastDiscard();
                    turn++;
                    try {
                        hands[turn % 2].claimMeld(meldOptions[selectedAction][meldChoice], lastDiscard);
                        setAwaitingDiscard(meldOptions[selectedAction][meldChoice] != 14);
                    } catch (Exception e) {
                        GameMIDlet.setDebugText("pickKongTile error:" + e);
                    }
                    // Here dialogueType equals the action code, 0-2.
                    dialogueType = selectedAction;
                    changeState(12);
                }
                break;
            case 7:
                // A single kong option is declared without asking, and then the replacement draw
                // is scheduled.
                if (kongOptions[0].length < 2) {
                    try {
                        hands[turn % 2].declareKong(kongOptions[0][kongChoice], kongOptions[1][kongChoice]);
                    } catch (Exception e) {
                        GameMIDlet.setDebugText("" + e);
                    }
                    setAwaitingDiscard(false);
                    dialogueType = 2;
                    changeState(12);
                }
                break;
            case 8:
                // After a computer win, once winDelay ends, the human may use item 7. Otherwise
                // fire moves on to the result screen.
                if (winDelay > 0) {
                    winDelay -= delta;
                    if (winDelay <= 0) {
                        winDelay = 0;
                        if (winner != findActivePlayer() && hasPlayableAction()) {
                            changeState(24);
                        }
                    }
                }
                break;
            case 9:
                // Drawn game: the item offer opens on the first update in which hasPlayableAction
                // finds an item.
                if (hasPlayableAction()) {
                    changeState(24);
                }
                break;
            case 12:
                MessageView.tiledOverflow = true;
                break;
            case 13:
                MessageView.tiledOverflow = true;
                // Repaints the swap view every 250 ms. Because lastKeyTime moves here, tick's 300
                // ms key repeat does not fire in this state.
                if (System.currentTimeMillis() - lastKeyTime > 250L) {
                    lastKeyTime = System.currentTimeMillis();
                    redrawHand = true;
                }
                break;
            case 20:
                // The title moves to the map once MessageView reports scrollRewind.
                if (MessageView.scrollRewind) {
                    changeState(21);
                }
                break;
            case 21:
                // First visit: the hero walks in 2 px per update, and the map accepts input once
                // the hero arrives.
                if (unlockedStage < 1) {
                    if (heroPos[0] > heroPositions[unlockedStage][0]) {
                        heroPos[0] -= 2;
                    } else if (mapReady == 0) {
                        mapReady = 1;
                    }
                }
                if (mapReady == 1) {
                    MessageView.tiledOverflow = true;
                    // After the last boss, the hero walks 30 px right at 1 px per update. The
                    // treasure then opens and rises 1 px per update, and the ending loads when it
                    // reaches 12 + viewHeight - 208. Clearing enemyBoxDrawn redraws the box open.
                    if (finalStage) {
                        if (treasureShown) {
                            if (treasureY > 12 + (viewHeight - 208)) {
                                treasureY--;
                            } else {
                                changeState(29);
                            }
                        }
                        if (heroPos[0] < heroPositions[unlockedStage][0] + 30) {
                            heroPos[0]++;
                            break;
                        }
                        enemyBoxDrawn = false;
                        treasureShown = true;
                    }
                }
                break;
            case 22:
                // Shows the shop greeting again after 12 s without a key.
                if (!hintShown && System.currentTimeMillis() - lastKeyTime > 12000L) {
                    hintShown = true;
                    MessageView.showText(TextResources.getMessage(1), panelX, panelY, panelWidth, panelHeight, -1, false, false);
                }
                break;
            case 23:
                MessageView.tiledOverflow = true;
                // Opening: the shift shrinks by delta / 4 per update, for example 6 px for a 25 ms
                // update, until either the shift or the timer reaches 0.
                if (!storyClosing && storyTimer > 0) {
                    storyPanelShift = storyPanelShift > 0 ? storyPanelShift - (delta >> 2) : 0;
                    storyTimer -= delta;
                    MessageView.tiledOverflow = true;
                    if (storyTimer <= 0 || storyPanelShift <= 0) {
                        storyTimer = 0;
                        storyPanelShift = 0;
                    }
                }
                // Closing: the shift falls past 0 toward -storyPanelHeight, where it stops.
                if (storyClosing && storyTimer > 0) {
                    storyPanelShift -= delta >> 2;
                    storyTimer -= delta;
                    MessageView.tiledOverflow = true;
                    if (storyTimer != 1 && storyPanelShift > -storyPanelHeight) {
                        break;
                    }
                    storyTimer = 0;
                    storyPanelShift = -storyPanelHeight;
                }
                break;
            case 24:
                MessageView.tiledOverflow = true;
                break;
            case 25:
                // Item flash: when the half-length timer runs out, the chosen item takes effect.
                if (storyTimer > 0) {
                    storyTimer -= delta;
                    MessageView.tiledOverflow = true;
                    if (storyTimer <= 0) {
                        storyTimer = 0;
                        applyChosenAction();
                    }
                }
                break;
            case 29:
                if (MessageView.scrollRewind) {}
                break;
            default:
                break;
        }
    }

    /**
     * Marks the mover's turn as decided. true leaves the human to choose a discard. false
     * schedules a replacement draw from the back of the wall on the next update. Either way, the
     * first-draw timer of the next entry into state 3 skips its draw.
     */
    private void setAwaitingDiscard(boolean awaiting) {
        awaitingDiscard = awaiting;
        if (!awaitingDiscard) {
            continueTurn = true;
            drawReplacement = true;
            setWaitTime(1);
        }
        discardDecided = true;
    }

    /**
     * Gives the mover a tile and decides the turn. It checks in this order: a win with at least
     * one fan (offered to the human, taken at once by the computer); a ready hand (discarded
     * automatically after a wait); a kong from the hand; then an ordinary discard. Finally,
     * buildActionList adds the ready and item entries for the human.
     */
    private synchronized void takeTile(byte tile) {
        clearPendingActions();
        kongOptions = null;
        hands[turn % 2].addDrawnTile(tile);
        if (hands[turn % 2].isHuman()) {
            pickEffectStarted = false;
        }
        redrawHand = true;
        HandAnalyzer analyzer;
        // Each analyzer is built with one retry after a garbage collection if the first attempt
        // throws.
        try {
            analyzer = new HandAnalyzer(hands[turn % 2]);
        } catch (Exception e) {
            GameMIDlet.setDebugText("" + e);
            System.gc();
            analyzer = new HandAnalyzer(hands[turn % 2]);
        }
        FanCalculator calculator;
        try {
            calculator = new FanCalculator(hands[turn % 2], hands[turn % 2].getDrawnTile(), deck.getSeatWind());
        } catch (Exception e) {
            GameMIDlet.setDebugText("" + e);
            System.gc();
            calculator = new FanCalculator(hands[turn % 2], hands[turn % 2].getDrawnTile(), deck.getSeatWind());
        }
        // The human is offered the win through the menu or the confirm state; the computer wins at
        // once with winSource 0.
        if (analyzer.canWinWith(hands[turn % 2].getDrawnTile()) && calculator.hasAnyFan()) {
            if (hands[turn % 2].isHuman()) {
                actionKind = 1;
                actionList.addElement(new Byte((byte) 3));
                selectedAction = 3;
                if (actionPromptEnabled) {
                    changeState(4);
                } else {
                    changeState(14);
                }
            } else {
                winner = (byte) (turn % 2);
                winSource = 0;
                turnActive = false;
                changeState(8);
            }
        } else if (hands[turn % 2].isReady()) {
            continueTurn = false;
            if (hands[turn % 2].isHuman()) {
                setWaitTime(pickEffectDuration + 200);
            } else {
                setWaitTime(400);
            }
        } else {
            ActionEncoder kongFinder;
            try {
                kongFinder = new ActionEncoder(hands[turn % 2]);
            } catch (Exception e) {
                GameMIDlet.setDebugText("" + e);
                System.gc();
                kongFinder = new ActionEncoder(hands[turn % 2]);
            }
            byte[][] kongs = kongFinder.encode();
            // Kongs are offered only while getTailDrawn() is not 4.
            if (kongs[0].length != 0 && deck.getTailDrawn() != 4) {
                if (hands[turn % 2].isHuman()) {
                    kongOptions = kongs;
                    actionKind = 2;
                    actionList.addElement(new Byte((byte) 2));
                    selectedAction = 2;
                    lastAction = selectedAction;
                    if (actionPromptEnabled) {
                        changeState(4);
                    } else {
                        changeState(14);
                    }
                } else {
                    // The computer picks one kong option at random, declares it, and draws a
                    // replacement on the next update.
                    byte choice = (byte) (Math.abs(random.nextInt()) % kongs[0].length);
                    hands[turn % 2].declareKong(kongs[0][choice], kongs[1][choice]);
                    continueTurn = true;
                    drawReplacement = true;
                    setWaitTime(1);
                }
            } else if (hands[turn % 2].isHuman()) {
                awaitingDiscard = true;
            } else if (hands[turn % 2].isReady()) {
                continueTurn = false;
                setWaitTime(400);
            } else {
                HandAnalyzer readyCheck;
                try {
                    readyCheck = new HandAnalyzer(hands[turn % 2]);
                } catch (Exception e) {
                    GameMIDlet.setDebugText("" + e);
                    System.gc();
                    readyCheck = new HandAnalyzer(hands[turn % 2]);
                }
                // When readyCheck.isWinningHand() holds and the hand may declare, the computer
                // declares ready and speaks, once per round. Otherwise it aims the cursor at the
                // tile pickDiscardTile chooses. Either way it discards 400 ms later.
                if (readyCheck.isWinningHand()) {
                    if (hands[turn % 2].canDeclareReady()) {
                        hands[turn % 2].declareReady();
                        if (!dialogueShown) {
                            dialogueShown = true;
                            dialogueType = 8;
                            changeState(12);
                        }
                    }
                } else {
                    hands[turn % 2].setCursor(readyCheck.pickDiscardTile(hands[turn % 2].getDrawnTile()));
                }
                redrawHand = true;
                continueTurn = false;
                setWaitTime(400);
            }
        }
        buildActionList();
    }

    /**
     * Discards the mover's selected tile, or makes the ready-declaring discard when a ready
     * declaration is pending and the analyzer agrees. It then checks the other hand in this order:
     * a win on that discard, the drawn-game limit, a ready hand, then chi, pong and kong claims.
     * Each path either opens a state or sets waitTime for the next step.
     */
    private synchronized void discardTile() {
        clearPendingActions();
        hands[turn % 2].setDiscarding(true);
        HandAnalyzer currentAnalyzer;
        try {
            currentAnalyzer = new HandAnalyzer(hands[turn % 2]);
        } catch (Exception e) {
            GameMIDlet.setDebugText("" + e);
            System.gc();
            currentAnalyzer = new HandAnalyzer(hands[turn % 2]);
        }
        if (hands[turn % 2].isReadyPending() && currentAnalyzer.isWinningHand()) {
            hands[turn % 2].discardDeclaringReady();
        } else {
            hands[turn % 2].discardSelected();
        }
        redrawHand = true;
        HandAnalyzer nextAnalyzer;
        try {
            nextAnalyzer = new HandAnalyzer(hands[(turn + 1) % 2]);
        } catch (Exception e) {
            GameMIDlet.setDebugText("" + e);
            System.gc();
            nextAnalyzer = new HandAnalyzer(hands[(turn + 1) % 2]);
        }
        FanCalculator calculator;
        try {
            calculator = new FanCalculator(hands[(turn + 1) % 2], hands[turn % 2].getLastDiscard(), deck.getSeatWind());
        } catch (Exception e) {
            GameMIDlet.setDebugText("" + e);
            System.gc();
            calculator = new FanCalculator(hands[(turn + 1) % 2], hands[turn % 2].getLastDiscard(), deck.getSeatWind());
        }
        // A human may take the win through the menu; the computer takes it at once with winSource
        // 1.
        if (nextAnalyzer.canWinWith(hands[turn % 2].getLastDiscard()) && calculator.hasAnyFan()) {
            if (hands[(turn + 1) % 2].isHuman()) {
                actionKind = 3;
                actionList.addElement(new Byte((byte) 3));
                selectedAction = 3;
                hands[turn % 2].markDiscardClaimed();
                if (actionPromptEnabled) {
                    changeState(4);
                } else {
                    changeState(14);
                }
            } else {
                winner = (byte) ((turn + 1) % 2);
                winSource = 1;
                turnActive = false;
                changeState(8);
            }
        } else if (hands[(turn + 1) % 2].getDiscardCount() == 20 && !itemUsed[6]) {
            // Nobody won, so the next deal keeps the seats.
            winner = 0;
            changeState(9);
        } else if (hands[(turn + 1) % 2].isReady()) {
            if (hands[(turn + 1) % 2].isHuman()) {
                if (itemUsed[6]) {
                    if (extraTurns > 0) {
                        extraTurns--;
                    }
                    if (extraTurns == 0) {
                        for (int i = 0; i < itemCounts.length; i++) {
                            itemUsed[i] = false;
                        }
                        System.gc();
                        if (hasPlayableAction()) {
                            changeState(24);
                        } else {
                            changeState(2);
                        }
                    } else {
                        continueTurn = true;
                        drawReplacement = false;
                        setWaitTime(pickEffectDuration + 200);
                    }
                } else {
                    continueTurn = true;
                    drawReplacement = false;
                    setWaitTime(pickEffectDuration + 200);
                }
            } else {
                continueTurn = true;
                drawReplacement = false;
                setWaitTime(400);
            }
        } else {
            // No claim is possible: the next hand draws 400 ms later.
            byte[] claimTypes = nextAnalyzer.getCallOptions(hands[turn % 2].getLastDiscard());
            if (claimTypes.length == 0) {
                continueTurn = true;
                drawReplacement = false;
                setWaitTime(400);
            } else if (hands[(turn + 1) % 2].isHuman()) {
                actionKind = 4;
                meldChoice = 0;
                if (nextAnalyzer.canChi(hands[turn % 2].getLastDiscard())) {
                    actionList.addElement(new Byte((byte) 0));
                    selectedAction = 0;
                    lastAction = selectedAction;
                    meldOptions[0] = nextAnalyzer.getChiOptions(hands[turn % 2].getLastDiscard());
                }
                if (nextAnalyzer.canPong(hands[turn % 2].getLastDiscard())) {
                    actionList.addElement(new Byte((byte) 1));
                    selectedAction = 1;
                    lastAction = selectedAction;
                    meldOptions[1] = nextAnalyzer.getPongOptions(hands[turn % 2].getLastDiscard());
                }
                if (nextAnalyzer.canKong(hands[turn % 2].getLastDiscard())) {
                    actionList.addElement(new Byte((byte) 2));
                    selectedAction = 2;
                    lastAction = selectedAction;
                    meldOptions[2] = nextAnalyzer.getKongOptions(hands[turn % 2].getLastDiscard());
                }
                hands[turn % 2].markDiscardClaimed();
                if (actionPromptEnabled) {
                    changeState(4);
                } else {
                    changeState(14);
                }
            } else {
                // Computer claim: it takes the discard, becomes the mover, claims a random option,
                // and announces the claim.
                byte lastDiscard = hands[turn % 2].getLastDiscard();
                hands[turn % 2].removeLastDiscard();
                turn++;
                byte choice = (byte) (Math.abs(random.nextInt()) % claimTypes.length);
                hands[turn % 2].claimMeld(claimTypes[choice], lastDiscard);
                switch (claimTypes[choice]) {
                    case 10:
                    case 11:
                    case 12:
                        dialogueType = 5;
                        break;
                    case 13:
                        dialogueType = 6;
                        break;
                    case 14:
                    case 15:
                        dialogueType = 7;
                        break;
                    default:
                        break;
                }
                // The waitTime set below still runs after the dialogue, because the dialogue
                // returns to state 3 with discardDecided set.
                changeState(12);
                if (claimTypes[choice] == 14) {
                    continueTurn = true;
                    drawReplacement = true;
                    setWaitTime(1);
                } else {
                    HandAnalyzer claimerAnalyzer;
                    try {
                        claimerAnalyzer = new HandAnalyzer(hands[turn % 2]);
                    } catch (Exception e) {
                        GameMIDlet.setDebugText("" + e);
                        System.gc();
                        claimerAnalyzer = new HandAnalyzer(hands[turn % 2]);
                    }
                    hands[turn % 2].setCursor(claimerAnalyzer.pickDiscardTile(hands[turn % 2].getDrawnTile()));
                    redrawHand = true;
                    continueTurn = false;
                    setWaitTime(400);
                }
            }
        }
        buildActionList();
    }

    /**
     * Loads the splash image that renderGame shows.
     */
    protected void startGame() {
        try {
            splashImage = TextResources.loadImage(48);
        } catch (Exception e) {
            System.out.println(e);
        }
    }

    /**
     * Shows the splash for 3 s or until a key is pressed. It returns false once the splash ends,
     * and then starts the menu music when setting 9 is 0.
     */
    protected boolean updateLogo(int delta, int time) {
        boolean showing = true;
        if (splashState == -1) {
            splashEnd = time + 3000;
            splashState = 0;
        }
        if (splashState == 0 && (splashEnd < time || splashSkip)) {
            splashState = -1;
            showing = false;
            splashSkip = false;
            if (GameCanvas2.getSetting(9) == 0) {
                super.sound.play(49, -1);
            }
            splashImage = null;
            System.gc();
        }
        return showing;
    }

    /**
     * Paints the splash centered on white. In every other 128 ms period, a 100x48 area offset (74,
     * 120) from the image's corner is covered, so that part blinks.
     */
    protected void renderGame(Graphics graphics) {
        if (splashState == 0) {
            graphics.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
            graphics.setColor(-1);
            graphics.fillRect(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
            if (splashImage != null) {
                graphics.drawImage(splashImage, GameMIDlet.screenWidth >> 1, GameMIDlet.screenHeight >> 1,
                        Graphics.HCENTER | Graphics.VCENTER);
                if ((System.currentTimeMillis() >> 7) % 2L == 0L) {
                    graphics.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
                    graphics.setColor(-1);
                    graphics.fillRect((GameMIDlet.screenWidth >> 1) - (splashImage.getWidth() >> 1) + 74,
                            (GameMIDlet.screenHeight >> 1) - (splashImage.getHeight() >> 1) + 120, 100, 48);
                }
            }
        }
    }

    /**
     * Fills the menu background unless the case value is 1.
     */
    protected void renderMenu(Graphics graphics) {
        if (GameCanvas2.getCaseValue() != 1) {
            graphics.setColor(2261176);
            graphics.fillRect(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
        }
    }

    /**
     * Sound is enabled only when setting 9 is 0, and in that case the menu music starts.
     */
    protected void onGameEntered() {
        boolean enabled = false;
        if (GameCanvas2.getSetting(9) == 0) {
            enabled = true;
            super.sound.play(49, -1);
        }
        super.sound.setEnabled(enabled);
    }

    protected void loadResources() {}

    /**
     * Entry into the game screen. It resets the key state, shows the exit soft key, sets try value
     * 11 to 1 and, unless in restart mode, sets try value 15 to 0. When setting 11 is 1 it resumes
     * the suspended screen. Otherwise it starts fresh: a restart deal, a new game from the title,
     * or a saved game on the map.
     */
    public void release() {
        pendingKeyAction = 0;
        keyReady = true;
        keyPending = false;
        keyReleased = false;
        keysDown = 0;
        super.canvas.setSoftKey(exitCommand, okIcon);
        try {
            GameCanvas2.setTryValue(11, 1);
        } catch (Exception e) {
            System.out.println("release error:" + e);
        }
        if (!restartRequested) {
            try {
                GameCanvas2.setTryValue(15, 0);
            } catch (Exception e) {
                System.out.println("release error:" + e);
            }
        }
        if (GameCanvas2.getSetting(12) == 0) {
            actionPromptEnabled = true;
        } else {
            actionPromptEnabled = false;
        }
        // Resuming: the saved text box is rebuilt and scrolled back listTop lines, and the action
        // soft key is restored for states 14 and 4.
        if (GameCanvas2.getSetting(11) == 1) {
            if (MessageView.saved) {
                MessageView.tiledOverflow = true;
                MessageView.showProgress(MessageView.savedX, MessageView.savedY, MessageView.savedWidth, MessageView.savedHeight, MessageView.savedPadding,
                        MessageView.savedGap, MessageView.savedColor);
                MessageView.setMessage(MessageView.savedText);
                for (int i = 0; i < listTop; i++) {
                    MessageView.scroll(1);
                }
            }
            if (MessageView.hasSaved) {
                MessageView.tiledOverflow = true;
                MessageView.showText(MessageView.savedText, MessageView.savedX, MessageView.savedY, MessageView.savedWidth, MessageView.savedHeight,
                        MessageView.savedColor, MessageView.savedLargeFont, MessageView.savedCentered);
            }
            if (state == 14) {
                super.canvas.setSoftKey(actionCommand, null);
            } else if (state == 4) {
                if (hands[findActivePlayer() % 2].isReady()) {
                    super.canvas.setSoftKey(actionCommand, null);
                } else {
                    super.canvas.setSoftKey(actionCommand, actionIcon);
                }
            }
        } else {
            resourcesLoaded = false;
            resetRoundFlags();
            if (restartRequested) {
                resetGame();
                changeState(2);
                restartMusic = true;
            } else if (GameCanvas2.getSetting(16) == 0) {
                GameCanvas2.setSetting(8, 1);
                deleteGameRecord();
                changeState(20);
            } else {
                loadGameRecord();
                mapReady = 1;
                changeState(21);
            }
        }
        // The music restarts on the next update when stage music was playing; currentTrack is
        // reset so that setTrack plays it.
        super.sound.stop();
        if (stageMusic) {
            restartMusic = true;
        }
        currentTrack = -65535;
    }

    /**
     * Applies the pendingKeyAction queued by the exit command, by initScreens, or by a loss in
     * restart mode.
     */
    public void update() {
        if (pendingKeyAction == 1) {
            super.canvas.removeSoftKey(exitCommand);
            super.gameScreen.handleBack(1);
        } else if (pendingKeyAction == 2) {
            super.canvas.removeSoftKey(exitCommand);
            super.gameScreen.handleBack(2);
            super.sound.stop();
            if (GameCanvas2.getSetting(9) == 0) {
                super.sound.play(49, -1);
            }
        }
        pendingKeyAction = 0;
    }

    /**
     * Paints the title first, then the current state, then the ending text and, during loading,
     * the progress bar on top. drawCurrentState draws nothing for state 1.
     */
    public void render(Graphics graphics, boolean full) {
        if (state == 20) {
            drawTitle(graphics);
        }
        if (MessageView.tiledOverflow) {
            GameCanvas2.visible = true;
        }
        try {
            drawCurrentState(graphics);
        } catch (Exception e) {
            System.out.println("drawGame error:" + e);
        }
        if (state == 29) {
            drawEnding(graphics);
        }
        if (state == 1) {
            try {
                drawLoadingBar(graphics);
            } catch (Exception e) {
                System.out.println("drawLoadingBar error:" + e);
            }
        }
    }

    /**
     * Back images are stored under the key "C", which no tile number can produce.
     */
    public static Image horizontalTileBack() {
        Image image = (Image) horizontalTileCache.get("C");
        if (image == null) {
            image = ImageTools.loadImage("/hc.png");
            horizontalTileCache.put("C", image);
        }
        return image;
    }

    public static Image verticalTileBack() {
        Image image = (Image) verticalTileCache.get("C");
        if (image == null) {
            image = ImageTools.loadImage("/vc.png");
            verticalTileCache.put("C", image);
        }
        return image;
    }

    /**
     * Each tile's horizontal image is built once by DigitIcons and then reused.
     */
    public static Image horizontalTile(byte tile) {
        Image image = (Image) horizontalTileCache.get("" + tile);
        if (image == null) {
            image = DigitIcons.horizontalDigitIcon(tile);
            horizontalTileCache.put("" + tile, image);
        }
        return image;
    }

    public static Image verticalTile(byte tile) {
        Image image = (Image) verticalTileCache.get("" + tile);
        if (image == null) {
            image = DigitIcons.verticalDigitIcon(tile);
            verticalTileCache.put("" + tile, image);
        }
        return image;
    }

    /**
     * Clips to the back image, draws it, and restores the full-screen clip.
     */
    public static void drawTileBack(Graphics graphics, int x, int y, boolean horizontal) {
        graphics.setClip(x, y, horizontal ? tileBackImages[0].getWidth() : tileBackImages[1].getWidth(),
                horizontal ? tileBackImages[0].getHeight() : tileBackImages[1].getHeight());
        graphics.drawImage(horizontal ? tileBackImages[0] : tileBackImages[1], x, y, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(0, 0, viewWidth, viewHeight);
    }

    /**
     * Draws a tile: the frame first, then one face cell clipped from the suit's strip. tile / 10
     * picks the strip and tile % 10 the cell, counted from 1. Vertical tiles place the face 6 px
     * down instead of 1 (0 for suit 1). Example: tile 23 shifts strip 2 left by 16 px, so its
     * third 8-px cell shows at x + 2.
     */
    public static void drawTile(Graphics graphics, byte tile, int x, int y, boolean horizontal) {
        graphics.setClip(x, y, horizontal ? tileFrameImages[0].getWidth() : tileFrameImages[1].getWidth(),
                horizontal ? tileFrameImages[0].getHeight() : tileFrameImages[1].getHeight());
        graphics.drawImage(horizontal ? tileFrameImages[0] : tileFrameImages[1], x, y, Graphics.TOP | Graphics.LEFT);
        if (tile / 10 == 0) {
            graphics.clipRect(x + 1, y + (horizontal ? 1 : 6), 8, 12);
            graphics.drawImage(tileFaceImages[0], x + 1 - (tile % 10 - 1) * 8, y + (horizontal ? 1 : 6),
                    Graphics.TOP | Graphics.LEFT);
        } else if (tile / 10 == 1) {
            graphics.clipRect(x + 1, y + (horizontal ? 0 : 6), 10, 13);
            graphics.drawImage(tileFaceImages[1], x + 1 - (tile % 10 - 1) * 10, y + (horizontal ? 0 : 6),
                    Graphics.TOP | Graphics.LEFT);
        } else if (tile / 10 == 2) {
            graphics.clipRect(x + 2, y + (horizontal ? 1 : 6), 8, 11);
            graphics.drawImage(tileFaceImages[2], x + 2 - (tile % 10 - 1) * 8, y + (horizontal ? 1 : 6),
                    Graphics.TOP | Graphics.LEFT);
        } else {
            graphics.clipRect(x + 1, y + (horizontal ? 1 : 6), 10, 11);
            graphics.drawImage(tileFaceImages[tile / 10], x + 1 - (tile % 10 - 1) * 10, y + (horizontal ? 1 : 6),
                    Graphics.TOP | Graphics.LEFT);
        }
        graphics.setClip(0, 0, viewWidth, viewHeight);
    }

    /**
     * windsImage holds four frames side by side, indexed by deck.getSeatWind(). For the computer's
     * seat, the frame is drawn with Sprite transform 1 (TRANS_MIRROR_ROT180).
     */
    protected void drawWind(Graphics graphics) {
        // windX/windY index 0 is used when hands[0] is the human.
        boolean human = hands[0].isHuman();
        int index = human ? 0 : 1;
        graphics.setClip(0, 0, viewWidth, viewHeight);
        graphics.clipRect(windX[index], windY[index], windsImage.getWidth() >> 2, windsImage.getHeight());
        if (human) {
            graphics.drawImage(windsImage, windX[index] - deck.getSeatWind() * (windsImage.getWidth() >> 2), windY[index],
                    Graphics.TOP | Graphics.LEFT);
        } else {
            graphics.drawRegion(windsImage, deck.getSeatWind() * (windsImage.getWidth() >> 2), 0, windsImage.getWidth() >> 2,
                    windsImage.getHeight(), Sprite.TRANS_MIRROR_ROT180, windX[index], windY[index],
                    Graphics.TOP | Graphics.LEFT);
        }
        graphics.setClip(0, 0, viewWidth, viewHeight);
    }

    private void drawBackground(Graphics graphics) {
        graphics.setClip(0, 0, viewWidth, viewHeight);
        graphics.setColor(2261176);
        graphics.fillRect(0, 0, viewWidth, viewHeight);
    }

    /**
     * Draws 14 wall stacks in two rows of 7, 12 px apart, with the upper row 5 px higher. Stacks
     * disappear as replacement draws take them, alternating upper and lower from the left: upper
     * stack i (7-13) goes once tailDrawn reaches 2(i-7)+1, and lower stack i once it reaches 2i+2.
     * Upper stacks 9 through 9 + tailDrawn show face up, from deck position 135 - 2(i - 7).
     */
    private void drawWall(Graphics graphics) {
        graphics.setClip(0, 0, viewWidth, viewHeight);
        for (byte index = 0; index < 14; index++) {
            if (deck.getTailDrawn() <= 0
                    || (index - (index >= 7 ? 7 : 0)) * 2 + (index >= 7 ? 1 : 2) > deck.getTailDrawn()) {
                graphics.drawImage(index >= 9 && index <= 9 + deck.getTailDrawn()
                        ? horizontalTile(deck.tileAt((short) (135 - (index - 7) * 2))) : horizontalTileBack(),
                        45 + index % 7 * 12, 91 + index / 7 * -5, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Human tiles are drawn with the vertical frame in rows of 14 from the left, with the cursor
     * tile raised 5 px on the human's turn. Computer tiles run leftwards from x 164 and show as
     * backs unless item 5 is active. Tiles are drawn from the last index to the first.
     */
    private void drawHandTiles(Graphics graphics) {
        for (byte player = 0; player < hands.length; player++) {
            for (byte index = (byte) (hands[player].getTileCount() - 1); index >= 0; index--) {
                int side = hands[player].isHuman() ? 0 : 1;
                int direction = hands[player].isHuman() ? 1 : -1;
                if (hands[player].isHuman()) {
                    drawTile(graphics, hands[player].getTile(index), handX[side] + index % 14 * 12,
                            handY[side] - (turn % 2 == player && hands[turn % 2].getCursor() == index ? 5 : 0)
                            - index / 14 * 19, false);
                } else {
                    graphics.drawImage(hands[player].isHuman() ? verticalTile(hands[player].getTile(index))
                            : itemUsed[5] ? horizontalTile(hands[player].getTile(index)) : verticalTileBack(),
                            handX[side] + direction * index * 12,
                            handY[side] - (turn % 2 == player && hands[turn % 2].getCursor() == index ? 5 : 0),
                            Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }

    /**
     * Discards lie in rows of 10, on a 12 px by 20 px grid; the computer's run from its own corner
     * in reverse. Marked discards blink every 400 ms. Java's remainder keeps the sign, so computer
     * slot 13 lands at x 164 - 36 = 128 and y 64 - 20 = 44.
     */
    private void drawDiscards(Graphics graphics) {
        graphics.setClip(0, 0, viewWidth, viewHeight);
        for (byte player = 0; player < hands.length; player++) {
            for (byte index = 0; index < hands[player].getDiscardCount(); index++) {
                byte slot = hands[player].isHuman() ? index : (byte) (hands[player].getDiscardCount() - index - 1);
                int direction = hands[player].isHuman() ? 1 : -1;
                Image image = hands[player].getDiscardMark(slot) == 0 ? horizontalTile(hands[player].getDiscard((byte) slot))
                        : animTick / 400 % 2 == 0 ? horizontalTile(hands[player].getDiscard((byte) slot)) : null;
                if (image != null) {
                    graphics.drawImage(image, discardX[hands[player].isHuman() ? 0 : 1] + direction * slot % 10 * 12,
                            discardY[hands[player].isHuman() ? 0 : 1] + direction * slot / 10 * 20,
                            Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }

    private void drawPlayerMelds(Graphics graphics) {
        for (byte player = 0; player < hands.length; player++) {
            drawPlayerMeldTiles(graphics, player);
        }
    }

    /**
     * Each meld takes three 12-px slots, running from meldX toward the center. Sequences show
     * three faces and pongs three copies; kongs add a fourth tile raised 5 px over the middle.
     * Type 15 shows three backs, and on the computer's side its raised tile is a back too; type 14
     * shows faces on both sides.
     */
    private void drawPlayerMeldTiles(Graphics graphics, byte player) {
        int side = hands[player].isHuman() ? 0 : 1;
        int direction = hands[player].isHuman() ? 1 : -1;
        graphics.setClip(0, 0, viewWidth, viewHeight);
        for (byte meld = 0; meld < hands[player].getMeldCount(); meld++) {
            if (hands[player].getMeldType(meld) != 10 && hands[player].getMeldType(meld) != 11
                    && hands[player].getMeldType(meld) != 12) {
                if (hands[player].getMeldType(meld) == 13 || hands[player].getMeldType(meld) == 14
                        || hands[player].getMeldType(meld) == 15) {
                    for (byte column = 0; column < 3; column++) {
                        graphics.drawImage(hands[player].getMeldType(meld) != 15
                                ? horizontalTile(hands[player].getMeldTile(meld)) : horizontalTileBack(),
                                meldX[side] - direction * (meld * 3 + column) * 12, meldY[side],
                                Graphics.TOP | Graphics.LEFT);
                    }
                    if (hands[player].getMeldType(meld) != 13) {
                        graphics.drawImage(!hands[player].isHuman() && hands[player].getMeldType(meld) != 14
                                ? horizontalTileBack() : horizontalTile(hands[player].getMeldTile(meld)),
                                meldX[side] - direction * (meld * 3 + 1) * 12, meldY[side] - 5,
                                Graphics.TOP | Graphics.LEFT);
                    }
                }
            } else {
                // Sequence offsets are the same as in buildTileIcon.
                graphics.drawImage(horizontalTile((byte) (hands[player].getMeldTile(meld)
                        + (hands[player].getMeldType(meld) != 10 ? hands[player].getMeldType(meld) != 11 ? -2 : -1 : 1))),
                        meldX[side] - direction * meld * 3 * 12, meldY[side], Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(horizontalTile(hands[player].getMeldTile(meld)),
                        meldX[side] - direction * (meld * 3 + 1) * 12, meldY[side], Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(horizontalTile((byte) (hands[player].getMeldTile(meld)
                        + (hands[player].getMeldType(meld) != 10 ? hands[player].getMeldType(meld) != 11 ? -1 : 1 : 2))),
                        meldX[side] - direction * (meld * 3 + 2) * 12, meldY[side], Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Draws each hand's extra tile 4 px past its row. The human's tile is preceded by the pick
     * animation. The strip has four frames, and the frame index is 3 - pickEffectTime / (duration
     * / 4), so with 300 ms it steps 0, 1, 2, 3 as the time falls from 299 to 1.
     */
    private void drawDrawnTile(Graphics graphics) {
        for (byte player = 0; player < hands.length; player++) {
            if (hands[player].hasDrawnTile()) {
                int side = hands[player].isHuman() ? 0 : 1;
                int direction = hands[player].isHuman() ? 1 : -1;
                if (side == 0) {
                    int x = handX[side] + direction * (hands[player].getTileCount() % 14) * 12 + direction * 4;
                    int y = handY[side] - (hands[player].getCursor() != hands[player].getTileCount() ? 0 : 5)
                            - hands[player].getTileCount() / 14 * 19;
                    // Starts the animation on the first paint after a draw; takeTile resets the
                    // flag.
                    if (!pickEffectStarted) {
                        pickEffectStarted = true;
                        pickEffectTime = pickEffectDuration;
                    }
                    if (pickEffectStarted) {
                        if (pickEffectTime > 0) {
                            graphics.setClip(0, 0, viewWidth, viewHeight);
                            graphics.clipRect(x, y, pickEffectImage.getWidth() / 4, pickEffectImage.getHeight());
                            graphics.drawImage(pickEffectImage,
                                    x - (3 - pickEffectTime / (pickEffectDuration >> 2)) * (pickEffectImage.getWidth() / 4), y,
                                    Graphics.TOP | Graphics.LEFT);
                        } else {
                            graphics.setClip(0, 0, viewWidth, viewHeight);
                            drawTile(graphics, hands[player].getDrawnTile(), x, y, false);
                        }
                    }
                } else {
                    // The computer's drawn tile shows as a back.
                    graphics.setClip(0, 0, viewWidth, viewHeight);
                    graphics.drawImage(hands[player].isHuman() ? verticalTile(hands[player].getDrawnTile()) : verticalTileBack(),
                            handX[side] + direction * hands[player].getTileCount() * 12 + direction * 4,
                            handY[side] - (hands[player].getCursor() != hands[player].getTileCount() ? 0 : 5),
                            Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }

    private void drawReadyMarks(Graphics graphics) {
        for (byte player = 0; player < hands.length; player++) {
            drawReadyMark(graphics, player);
        }
    }

    /**
     * The ready mark shows from the moment a ready declaration is pending.
     */
    private void drawReadyMark(Graphics graphics, byte player) {
        if (hands[player].isReadyPending() || hands[player].isReady()) {
            if (hands[player].isHuman()) {
                graphics.setClip(0, 0, viewWidth, viewHeight);
                graphics.drawImage(tenImage, tenX[0], tenY[0], Graphics.TOP | Graphics.LEFT);
            } else {
                graphics.setClip(0, 0, viewWidth, viewHeight);
                graphics.drawImage(tenImage, tenX[1], tenY[1], Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Trims the clip at the screen's top and bottom edges only.
     */
    private void setClipRange(Graphics graphics, int x, int y, int width, int height) {
        if (y < 0) {
            height += y;
            y = 0;
        }
        if (y + height >= viewHeight) {
            height = viewHeight - y;
        }
        graphics.setClip(x, y, width, height);
    }

    /**
     * Progress is barWidth * stateFrame / 17, and the fill is progress - 2 px wide. For example, a
     * 44-px bar at frame 8 has progress 20 and fills 18 px.
     */
    private void drawLoadingBar(Graphics graphics) {
        int barWidth = viewWidth >> 2;
        int barHeight = viewHeight / 42;
        int barY = viewHeight - viewHeight / 21;
        int barX = viewWidth - barWidth >> 1;
        int progress = barWidth * stateFrame / 17;
        graphics.setClip(0, 0, viewWidth, viewHeight);
        graphics.setColor(15761536);
        graphics.drawRect(barX - 1, barY - 1, barWidth + 2 - 1, barHeight + 2 - 1);
        graphics.setColor(16724016);
        graphics.fillRect(barX + 1, barY + 1, progress - 2, barHeight - 2);
    }

    private void drawDealScene(Graphics graphics) {
        drawBackground(graphics);
        try {
            drawWall(graphics);
        } catch (Exception e) {
            System.out.println("drawWall error:" + e);
        }
        drawWind(graphics);
        try {
            drawHandTiles(graphics);
        } catch (Exception e) {
            System.out.println("drawHandTiles error:" + e);
        }
        drawRoleIcons(graphics, 0);
    }

    /**
     * Standard play scene; it also clears redrawHand.
     */
    private void drawFullScene(Graphics graphics) {
        redrawHand = false;
        drawBackground(graphics);
        try {
            drawWind(graphics);
        } catch (Exception e) {
            System.out.println("drawWind:" + e);
        }
        drawHandTiles(graphics);
        drawDiscards(graphics);
        drawPlayerMelds(graphics);
        drawWall(graphics);
        drawDrawnTile(graphics);
        drawReadyMarks(graphics);
        drawRoleIcons(graphics, 0);
    }

    /**
     * Vertical 4x22 meter with a 20-px fill. power is clamped to 0..total and scaled to 20 px, and
     * the fill switches to the second color above 13 px. Example: 700 out of 1000 gives 14 px.
     */
    private void drawPowerBar(Graphics graphics, int x, int y, int power, int total) {
        graphics.setClip(0, 0, viewWidth, viewHeight);
        graphics.setColor(0);
        graphics.drawRect(x, y, 3, 21);
        int innerX = x + 1;
        int innerY = y + 1;
        int clamped = power > total ? total : power < 0 ? 0 : power;
        int color = -65536;
        graphics.setClip(0, 0, viewWidth, viewHeight);
        int barHeight = clamped * 20 / total;
        if (barHeight > 13) {
            color = 65280;
        }
        graphics.setColor(color);
        graphics.fillRect(innerX, innerY + 20 - barHeight, 2, barHeight);
    }

    /**
     * Draws the two portraits, three frames each, plus power bars. A mood below 3 gives the human
     * frame mood and the opponent frame 2 - mood; mood 3 gives frames 2 and 1. Callers pass 0 in
     * play, 1 on a human win, 2 on a computer win and 3 on a drawn game.
     */
    private void drawRoleIcons(Graphics graphics, int mood) {
        try {
            byte human = findActivePlayer();
            int playerFrame = 0;
            int opponentFrame = 0;
            if (mood < 3) {
                playerFrame = mood;
                opponentFrame = 2 - mood;
            } else if (mood == 3) {
                playerFrame = 2;
                opponentFrame = 1;
            }
            graphics.setClip(0, 0, viewWidth, viewHeight);
            graphics.clipRect(116, 96, playerIcon.getWidth() / 3, playerIcon.getHeight());
            graphics.drawImage(playerIcon, 116 - playerFrame * playerIcon.getWidth() / 3, 96,
                    Graphics.TOP | Graphics.LEFT);
            drawPowerBar(graphics, 116 + playerIcon.getWidth() / 3, 116, hands[human].getScore(), stageMoney[stage][0]);
            graphics.setClip(0, 0, viewWidth, viewHeight);
            graphics.clipRect(8, 37, roleIcon.getWidth() / 3, roleIcon.getHeight());
            graphics.drawImage(roleIcon, 8 - opponentFrame * roleIcon.getWidth() / 3, 37, Graphics.TOP | Graphics.LEFT);
            drawPowerBar(graphics, 3, 57, hands[(human + 1) % 2].getScore(), stageMoney[stage][1]);
        } catch (Exception e) {
            System.out.println("drawRoleIcons error:" + e);
        }
    }

    /**
     * Stage illustration, centered at the bottom of the story screen.
     */
    private void drawBottomImage(Graphics graphics) {
        int width = bottomImage.getWidth();
        int height = bottomImage.getHeight();
        graphics.setClip(0, 0, viewWidth, viewHeight);
        graphics.clipRect(viewWidth - width >> 1, viewHeight - bottomImage.getHeight(), width, height);
        graphics.drawImage(bottomImage, viewWidth - width >> 1, viewHeight - bottomImage.getHeight(),
                Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Shows the end of the round: the winner's hand face up, the loser's as backs, and the winning
     * tile 4 px past the row. The wall is redrawn so that stacks in rowMode 0 move and may show
     * face up; from index 9 on, they show faces only when the winner is ready.
     */
    private void drawWinScene(Graphics graphics) {
        drawBackground(graphics);
        drawWind(graphics);
        byte winnerIndex = winner;
        graphics.setClip(0, 0, viewWidth, viewHeight);
        for (byte player = 0; player < hands.length; player++) {
            int side = hands[player].isHuman() ? 0 : 1;
            for (byte index = 0; index < hands[player].getTileCount(); index++) {
                if (hands[player].isHuman()) {
                    if (player != winnerIndex) {
                        drawTileBack(graphics, handX[side] + index % 14 * 12, handY[side] - index / 14 * 19, true);
                    } else {
                        drawTile(graphics, hands[player].getTile(index), handX[side] + index % 14 * 12,
                                handY[side] - index / 14 * 19, true);
                    }
                } else {
                    graphics.drawImage(player != winnerIndex ? horizontalTileBack() : horizontalTile(hands[player].getTile(index)),
                            handX[side] + (hands[player].isHuman() ? 1 : -1) * index * 12, handY[side],
                            Graphics.TOP | Graphics.LEFT);
                }
            }
        }
        drawDiscards(graphics);
        drawPlayerMelds(graphics);
        graphics.setClip(0, 0, viewWidth, viewHeight);
        for (byte index = 0; index < 14; index++) {
            if (deck.getTailDrawn() <= 0
                    || deck.getTailDrawn() / 2 + (deck.getTailDrawn() % 2 != 1 ? -1 : 7) != index) {
                int rowMode = index >= 2 && (index <= 2 + deck.getTailDrawn() || index >= 9)
                        && index <= 9 + deck.getTailDrawn() ? 0 : 1;
                graphics.drawImage(rowMode == 0
                        && (index <= 8 || index >= 10 + deck.getTailDrawn() || hands[winnerIndex].isReady())
                        ? horizontalTile(deck.tileAt(index >= 7 ? (short) (134 - (index - 7) * 2) : (short) (135 - index * 2)))
                        : horizontalTileBack(),
                        45 + index % 7 * 12, 91 + (rowMode != 0 ? index / 7 * -8 : index >= 7 ? 8 : -7),
                        Graphics.TOP | Graphics.LEFT);
            }
        }
        // The winning tile is the other hand's last discard or the winner's drawn tile, as in
        // scoring.
        int side = hands[winnerIndex].isHuman() ? 0 : 1;
        int direction = hands[winnerIndex].isHuman() ? 1 : -1;
        if (hands[winnerIndex].isHuman()) {
            drawTile(graphics, winnerIndex != turn % 2 ? hands[turn % 2].getLastDiscard() : hands[winnerIndex].getDrawnTile(),
                    handX[side] + hands[winnerIndex].getTileCount() % 14 * 12 + 4,
                    handY[side] - hands[winnerIndex].getTileCount() / 14 * 19, true);
        } else {
            graphics.setClip(0, 0, viewWidth, viewHeight);
            graphics.drawImage(horizontalTile(winnerIndex != turn % 2 ? hands[turn % 2].getLastDiscard()
                    : hands[winnerIndex].getDrawnTile()),
                    handX[side] + direction * hands[winnerIndex].getTileCount() * 12 + direction * 4, handY[side],
                    Graphics.TOP | Graphics.LEFT);
        }
        drawReadyMarks(graphics);
    }

    /**
     * Meld choice scene: human tiles that would join the selected meld are raised 3 px.
     */
    private void drawMeldScene(Graphics graphics) {
        drawBackground(graphics);
        drawWind(graphics);
        graphics.setClip(0, 0, viewWidth, viewHeight);
        for (byte player = 0; player < hands.length; player++) {
            int side = hands[player].isHuman() ? 0 : 1;
            for (byte index = 0; index < hands[player].getTileCount(); index++) {
                if (hands[player].isHuman()) {
                    drawTile(graphics, hands[player].getTile(index),
                            handX[side] + (hands[player].isHuman() ? 1 : -1) * (index % 14) * 12,
                            handY[side] - (hands[player].isHuman() && isChoiceTile(index) ? 3 : 0) - index / 14 * 19, false);
                } else {
                    graphics.drawImage(hands[player].isHuman() ? verticalTile(hands[player].getTile(index))
                            : itemUsed[5] ? horizontalTile(hands[player].getTile(index)) : verticalTileBack(),
                            handX[side] + (hands[player].isHuman() ? 1 : -1) * index * 12,
                            handY[side] - (hands[player].isHuman() && isChoiceTile(index) ? 3 : 0),
                            Graphics.TOP | Graphics.LEFT);
                }
            }
        }
        drawDiscards(graphics);
        drawPlayerMelds(graphics);
        drawWall(graphics);
        drawReadyMarks(graphics);
        drawRoleIcons(graphics, 0);
    }

    /**
     * Item list at (viewHeight/16, viewHeight/8), half the slot image wide and three slots tall.
     */
    private void drawItemPanel(Graphics graphics) {
        int x = viewHeight >> 4;
        int y = viewHeight >> 3;
        int gap = trumpBgImage.getHeight() >> 3;
        drawItemList(graphics, x, y, trumpBgImage.getWidth() / 2, 3 * (trumpBgImage.getHeight() + gap));
    }

    /**
     * Draws a scrolling window of item slots plus a description box. listCount is at least 3, so
     * empty slots fill the window. Example: with five items, three visible and listTop 3,
     * listBottom would be 6, so listTop is clamped to 2 and the end is marked.
     */
    private void drawItemList(Graphics graphics, int x, int y, int width, int height) {
        int slotWidth = trumpBgImage.getWidth() / 2;
        int slotHeight = trumpBgImage.getHeight();
        int gap = slotHeight >> 3;
        listCount = itemList.length < 3 ? 3 : itemList.length;
        graphics.setClip(0, 0, viewWidth, viewHeight);
        int visible = height / (slotHeight + gap);
        if (visible > listCount) {
            visible = listCount;
        }
        listBottom = listTop + visible;
        listAtEnd = false;
        if (listBottom >= listCount) {
            listTop = listCount - visible;
            listBottom = listCount;
            listAtEnd = true;
        }
        // An up pointer shows when rows are hidden above, a down pointer when rows remain below.
        if (listTop > 0) {
            drawPointer(graphics, x + slotWidth / 3, y, 2);
        }
        if (!listAtEnd) {
            drawPointer(graphics, x + slotWidth / 3, y + visible * slotHeight + (visible - 1) * gap, 3);
        }
        int slotX = x;
        int slotY = y;
        for (int index = listTop; index < listBottom; index++) {
            graphics.setClip(0, 0, viewWidth, viewHeight);
            graphics.clipRect(slotX, slotY, slotWidth, slotHeight);
            graphics.drawImage(trumpBgImage, slotX, slotY, Graphics.TOP | Graphics.LEFT);
            // The selected slot uses the image's right half and a bevel box.
            if (index == cursor) {
                graphics.setClip(0, 0, viewWidth, viewHeight);
                graphics.clipRect(slotX, slotY, slotWidth, slotHeight);
                graphics.drawImage(trumpBgImage, slotX - trumpBgImage.getWidth() / 2, slotY,
                        Graphics.TOP | Graphics.LEFT);
                MessageView.drawBevelBox(graphics, slotX, slotY, slotWidth, slotHeight);
            }
            // Icon and count are drawn only for real, owned items; padding slots stay empty.
            if (index < itemList.length && itemCounts[itemList[index]] > 0) {
                graphics.setClip(0, 0, viewWidth, viewHeight);
                graphics.clipRect(slotX + 3, slotY + 3, goodsImage.getWidth() >> 2, goodsImage.getHeight() >> 1);
                graphics.drawImage(goodsImage, slotX + 3 - itemIconOffsets[itemList[index]][0],
                        slotY + 3 - itemIconOffsets[itemList[index]][1], Graphics.TOP | Graphics.LEFT);
                drawNumber(graphics, digitImages, slotX + 26, slotY + 17, itemCounts[itemList[index]], 1, 0);
            }
            slotY += slotHeight + gap;
        }
        int textX = slotX + (slotWidth + (slotWidth >> 3));
        int textY = y;
        int textWidth = viewWidth * 3 / 5;
        int textHeight = visible * slotHeight + (visible - 1) * gap;
        MessageView.drawTiledBorder(graphics, textX, textY, textWidth, textHeight, panelImage);
        // Only the first wrapped page of the selected item's description is drawn.
        if (cursor < itemList.length && itemCounts[itemList[cursor]] > 0) {
            int messageId = itemDescIds[itemList[cursor]];
            Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            int lineHeight = font.getHeight();
            int padding = (lineHeight << 1) / 5;
            int maxRows = (textHeight - padding * 2) / lineHeight;
            int page = 0;
            String[][] lines = MessageView.wrapParagraphs(TextResources.getMessage(messageId), maxRows, textWidth - (textWidth >> 2), font);
            if (lines != null) {
                graphics.setFont(font);
                graphics.setColor(0);
                graphics.setClip(0, 0, viewWidth, viewHeight);
                for (int row = 0; row < lines[page].length; row++) {
                    graphics.drawString(lines[page][row], textX + (textWidth >> 3), textY + padding + 3,
                            Graphics.TOP | Graphics.LEFT);
                    textY += lineHeight;
                }
                return;
            }
        }
    }

    /**
     * Result screen. It shows the winner's hand along the top from its own side, the melds from
     * the other side, and the bonus tiles with their count below. A bordered panel holds page 1
     * (fan list and total) or page 2 (score summary).
     */
    private void drawResult(Graphics graphics, int unusedX, int unusedY) {
        drawBackground(graphics);
        byte winnerIndex = winner;
        int handLeft = findActivePlayer() == winnerIndex ? 0 : 164;
        int handTop = 5;
        int bonusX = 0;
        int bonusY = handTop + 19 + 4;
        int meldLeft = findActivePlayer() == winnerIndex ? 164 : 0;
        int meldTop = handTop + 1;
        int tenMarkX = 130;
        int tenMarkY = 29;
        int direction = hands[winnerIndex].isHuman() ? 1 : -1;
        graphics.setClip(0, 0, viewWidth, viewHeight);
        for (byte index = 0; index < hands[winnerIndex].getTileCount(); index++) {
            graphics.drawImage(horizontalTile(hands[winnerIndex].getTile(index)), handLeft + direction * index * 12, handTop,
                    Graphics.TOP | Graphics.LEFT);
        }
        graphics.drawImage(horizontalTile(winnerIndex != turn % 2 ? hands[turn % 2].getLastDiscard()
                : hands[winnerIndex].getDrawnTile()),
                handLeft + direction * hands[winnerIndex].getTileCount() * 12 + direction * 4, handTop,
                Graphics.TOP | Graphics.LEFT);
        int meldDirection = hands[winnerIndex].isHuman() ? 1 : -1;
        for (byte meld = 0; meld < hands[winnerIndex].getMeldCount(); meld++) {
            if (hands[winnerIndex].getMeldType(meld) != 10 && hands[winnerIndex].getMeldType(meld) != 11
                    && hands[winnerIndex].getMeldType(meld) != 12) {
                if (hands[winnerIndex].getMeldType(meld) == 13 || hands[winnerIndex].getMeldType(meld) == 14
                        || hands[winnerIndex].getMeldType(meld) == 15) {
                    for (byte column = 0; column < 3; column++) {
                        graphics.drawImage(hands[winnerIndex].getMeldType(meld) != 15
                                ? horizontalTile(hands[winnerIndex].getMeldTile(meld)) : horizontalTileBack(),
                                meldLeft - meldDirection * (meld * 3 + column) * 12, meldTop,
                                Graphics.TOP | Graphics.LEFT);
                    }
                    if (hands[winnerIndex].getMeldType(meld) != 13) {
                        graphics.drawImage(!hands[winnerIndex].isHuman() && hands[winnerIndex].getMeldType(meld) != 14
                                ? horizontalTileBack() : horizontalTile(hands[winnerIndex].getMeldTile(meld)),
                                meldLeft - meldDirection * (meld * 3 + 1) * 12, meldTop - 5,
                                Graphics.TOP | Graphics.LEFT);
                    }
                }
            } else {
                graphics.drawImage(horizontalTile((byte) (hands[winnerIndex].getMeldTile(meld)
                        + (hands[winnerIndex].getMeldType(meld) != 10 ? hands[winnerIndex].getMeldType(meld) != 11 ? -2 : -1 : 1))),
                        meldLeft - meldDirection * meld * 3 * 12, meldTop, Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(horizontalTile(hands[winnerIndex].getMeldTile(meld)),
                        meldLeft - meldDirection * (meld * 3 + 1) * 12, meldTop, Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(horizontalTile((byte) (hands[winnerIndex].getMeldTile(meld)
                        + (hands[winnerIndex].getMeldType(meld) != 10 ? hands[winnerIndex].getMeldType(meld) != 11 ? -1 : 1 : 2))),
                        meldLeft - meldDirection * (meld * 3 + 2) * 12, meldTop, Graphics.TOP | Graphics.LEFT);
            }
        }
        // The ready mark goes to the same spot whichever hand won.
        if (hands[winnerIndex].isReadyPending() || hands[winnerIndex].isReady()) {
            if (hands[winnerIndex].isHuman()) {
                graphics.setClip(0, 0, viewWidth, viewHeight);
                graphics.drawImage(tenImage, tenMarkX, tenMarkY, Graphics.TOP | Graphics.LEFT);
                graphics.setClip(0, 0, viewWidth, viewHeight);
            } else {
                graphics.setClip(0, 0, viewWidth, viewHeight);
                graphics.drawImage(tenImage, tenMarkX, tenMarkY, Graphics.TOP | Graphics.LEFT);
            }
        }
        for (byte index = 0; index < bonusTiles.length; index++) {
            graphics.drawImage(horizontalTile(bonusTiles[index]), bonusX + index * 12, bonusY,
                    Graphics.TOP | Graphics.LEFT);
        }
        graphics.setColor(0);
        graphics.setClip(0, 0, viewWidth, viewHeight);
        graphics.drawString("X", bonusX + bonusTiles.length * 12 + 2, bonusY + 1, Graphics.TOP | Graphics.LEFT);
        graphics.drawString("" + bonusCount,
                bonusX + (bonusTiles.length + 1) * 12, bonusY + 1, Graphics.TOP | Graphics.LEFT);
        MessageView.drawTiledBorder(graphics, panelX, panelY, panelWidth, panelHeight, panelImage);
        if (resultPage == 1) {
            drawFanList(graphics, panelX + (panelWidth >> 3), panelY + (panelHeight >> 3), panelWidth - (panelWidth >> 2),
                    panelHeight - (panelHeight >> 2));
            // The pointer sways 0-3 px with the animation frame.
            drawPointer(graphics, panelX + panelWidth + (animTick * 569 >> 16 & 3), panelY + (panelHeight >> 1), 1);
            graphics.setClip(0, 0, viewWidth, viewHeight);
            graphics.drawString(TextResources.getMessage(45), panelX, panelY + panelHeight + 5,
                    Graphics.TOP | Graphics.LEFT);
            // The total is drawn with 1, 2 or 3 digits depending on its value.
            int digits = fanTotal + bonusCount >= 100 ? 3 : fanTotal + bonusCount >= 10 ? 2 : 1;
            drawNumber(graphics, fanDigitImage, panelX + Font.getDefaultFont().stringWidth(TextResources.getMessage(45)),
                    panelY + panelHeight + 5, fanTotal + bonusCount, digits, 0);
            graphics.setClip(0, 0, viewWidth, viewHeight);
            graphics.drawImage(fanLabelImage,
                    panelX + Font.getDefaultFont().stringWidth(TextResources.getMessage(45)) + digits * 15,
                    panelY + panelHeight + 5, Graphics.TOP | Graphics.LEFT);
        } else if (resultPage == 2) {
            drawScoreSummary(graphics, panelX + 2, panelY + 2, panelWidth - 4, panelHeight - 4);
            MessageView.tiledOverflow = true;
            drawPointer(graphics, panelX - (animTick * 569 >> 16 & 3), panelY + (panelHeight >> 1), 0);
            graphics.setClip(0, 0, viewWidth, viewHeight);
            graphics.setFont(MessageView.largeFont);
            // Outlined text: four black copies offset by 1 px, then the white text on top.
            int textX = viewWidth - MessageView.largeFont.stringWidth(TextResources.getMessage(42)) >> 1;
            int textY = viewHeight - MessageView.largeFont.getHeight();
            graphics.setColor(0);
            graphics.drawString(TextResources.getMessage(42), textX - 1, textY, Graphics.TOP | Graphics.LEFT);
            graphics.drawString(TextResources.getMessage(42), textX, textY - 1, Graphics.TOP | Graphics.LEFT);
            graphics.drawString(TextResources.getMessage(42), textX + 1, textY, Graphics.TOP | Graphics.LEFT);
            graphics.drawString(TextResources.getMessage(42), textX, textY + 1, Graphics.TOP | Graphics.LEFT);
            graphics.setColor(16777215);
            graphics.drawString(TextResources.getMessage(42), textX, textY, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * pointerImage has four frames, one per direction, and the anchor changes with the direction.
     * 0 ends at x, centered on y; 1 starts at x, centered on y; 2 is centered on x above y; 3 is
     * centered on x below y.
     */
    private void drawPointer(Graphics graphics, int x, int y, int direction) {
        int frameWidth = pointerImage.getWidth() / 4;
        int height = pointerImage.getHeight();
        int drawX = x;
        int drawY = y;
        if (direction == 0) {
            drawX -= frameWidth;
            drawY -= height >> 1;
        } else if (direction == 1) {
            drawY -= height >> 1;
        } else if (direction == 2) {
            drawX -= frameWidth >> 1;
            drawY -= height;
        } else if (direction == 3) {
            drawX -= frameWidth >> 1;
        }
        graphics.setClip(0, 0, viewWidth, viewHeight);
        graphics.clipRect(drawX, drawY, frameWidth, height);
        graphics.drawImage(pointerImage, drawX - direction * frameWidth, drawY, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Same windowing as drawItemList, over fanIds. The last two characters of each stored fan name
     * are not drawn, so every name in FanCalculator.explanations needs at least two.
     */
    private void drawFanList(Graphics graphics, int x, int y, int width, int height) {
        if (fanIds == null) {
            return;
        }
        int rowWidth = width;
        int rowHeight = MessageView.largeFont.getHeight();
        int gap = 0;
        listCount = fanIds.length;
        if (listTop > 0) {
            MessageView.drawArrow(graphics, x + (width >> 1) - 6, y - 12, false);
        }
        if (!listAtEnd) {
            MessageView.drawScrollArrow(graphics, x + (width >> 1) - 6, y + height, false);
        }
        graphics.setClip(0, 0, viewWidth, viewHeight);
        int visible = height / (rowHeight + gap);
        if (visible > listCount) {
            visible = listCount;
        }
        listBottom = listTop + visible;
        listAtEnd = false;
        if (listBottom >= listCount) {
            listTop = listCount - visible;
            listBottom = listCount;
            listAtEnd = true;
        }
        int rowX = x;
        int rowY = y;
        for (int index = listTop; index < listBottom; index++) {
            // Selected row: a black bar with the sparkle animation at its right end.
            if (index == cursor) {
                graphics.setClip(0, 0, viewWidth, viewHeight);
                graphics.setColor(0);
                graphics.fillRect(rowX, rowY, rowWidth, rowHeight);
                graphics.clipRect(rowX + rowWidth, rowY - 8, sparkleImage.getWidth() >> 2, sparkleImage.getHeight());
                graphics.drawImage(sparkleImage,
                        rowX + rowWidth - (animTick * 569 >> 16 & 3) * (sparkleImage.getWidth() >> 2), rowY - 8,
                        Graphics.TOP | Graphics.LEFT);
            }
            String name = (String) FanCalculator.explanations.get(new Integer(fanIds[index]));
            graphics.setClip(0, 0, viewWidth, viewHeight);
            graphics.setColor(-1);
            graphics.setFont(MessageView.largeFont);
            graphics.drawString(name.substring(0, name.length() - 2), rowX, rowY, Graphics.TOP | Graphics.LEFT);
            rowY += rowHeight + gap;
        }
    }

    /**
     * Shows the selected fan: its name, an example tile layout from DeckState.patternTable in rows
     * of 12 (positive entries as faces, others as backs), and the explanation text below.
     */
    private void drawFanInfo(Graphics graphics) {
        drawBackground(graphics);
        MessageView.drawTiledBorder(graphics, panelX, panelY, panelWidth, panelHeight, panelImage);
        int textX = panelX + (panelWidth >> 3);
        int textY = panelY + (panelHeight >> 3);
        String name = (String) FanCalculator.explanations.get(new Integer(fanIds[cursor]));
        graphics.setClip(0, 0, viewWidth, viewHeight);
        graphics.setColor(0);
        graphics.setFont(MessageView.largeFont);
        graphics.drawString(name.substring(0, name.length() - 2), textX, textY, Graphics.TOP | Graphics.LEFT);
        int tilesX = 16;
        int tilesY = panelY + (panelHeight >> 2);
        int length = DeckState.patternTable[fanIds[cursor]].length;
        for (byte index = 0; index < length; index++) {
            graphics.drawImage(DeckState.patternTable[fanIds[cursor]][index] > 0
                    ? horizontalTile(DeckState.patternTable[fanIds[cursor]][index]) : horizontalTileBack(),
                    tilesX + index % 12 * 12, tilesY + index / 12 * 19, Graphics.TOP | Graphics.LEFT);
        }
        byte index = 0;
        // negative entries mark a concealed kong; its face tile is drawn raised over the next slot
        while (index < length) {
            if (DeckState.patternTable[fanIds[cursor]][index] < 0) {
                graphics.drawImage(horizontalTile((byte) Math.abs(DeckState.patternTable[fanIds[cursor]][index])),
                        tilesX + (index + 1) % 12 * 12, tilesY + (index + 1) / 12 * 19 - 5,
                        Graphics.TOP | Graphics.LEFT);
                index += 3;
                continue;
            }
            index++;
        }
        MessageView.paint(graphics);
        GameCanvas2.visible = true;
    }

    /**
     * Score summary: the opponent block at the top left and the human block at the bottom right,
     * each with before, payment and after lines. frame is 1 when the human won and 2 otherwise; it
     * picks the portrait frames and which payment label each side gets.
     */
    private void drawScoreSummary(Graphics graphics, int x, int y, int width, int height) {
        byte winnerIndex = winner;
        int unusedOffset = 0;
        int frame;
        if (hands[winnerIndex].isHuman()) {
            frame = 1;
        } else {
            frame = 2;
        }
        graphics.setClip(x, y, width, height);
        graphics.clipRect(x, y, roleIcon.getWidth() / 3, roleIcon.getHeight());
        graphics.drawImage(roleIcon, x - (2 - frame) * roleIcon.getWidth() / 3, y, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(x, y, width, height);
        graphics.clipRect(x + width - playerIcon.getWidth() / 3, y + height - playerIcon.getHeight() - 5,
                playerIcon.getWidth() / 3, playerIcon.getHeight());
        graphics.drawImage(playerIcon, x + width - playerIcon.getWidth() / 3 - frame * playerIcon.getWidth() / 3,
                y + height - playerIcon.getHeight() - 5, Graphics.TOP | Graphics.LEFT);
        byte human = findActivePlayer();
        graphics.setColor(0);
        graphics.setFont(MessageView.largeFont);
        int opponentBefore = opponentScoreBefore;
        graphics.setClip(x, y, width, height);
        graphics.drawString(TextResources.getMessage(49), x + roleIcon.getWidth() / 3, y + 5,
                Graphics.TOP | Graphics.LEFT);
        // Digit counts: the before scores pad to 4 digits (5 above 9999); the payment and after
        // lines use 3, 4 or 5.
        drawNumber(graphics, digitImages, x + roleIcon.getWidth() / 3 + MessageView.largeFont.stringWidth(TextResources.getMessage(49)),
                y + 5, opponentBefore, opponentBefore > 9999 ? 5 : 4, 1);
        graphics.setClip(x, y, width, height);
        graphics.drawString(TextResources.getMessage(frame == 1 ? 46 : 47), x + roleIcon.getWidth() / 3, y + 22,
                Graphics.TOP | Graphics.LEFT);
        drawNumber(graphics, digitImages,
                x + roleIcon.getWidth() / 3 + MessageView.largeFont.stringWidth(TextResources.getMessage(frame == 1 ? 46 : 47)),
                y + 22, payment, payment > 9999 ? 5 : payment > 999 ? 4 : 3, 1);
        graphics.setClip(x, y, width, height);
        graphics.drawString(TextResources.getMessage(48), x + roleIcon.getWidth() / 3, y + 39,
                Graphics.TOP | Graphics.LEFT);
        // A score at or below 0 is set to 0 in the hand itself and shown as a single digit.
        if (hands[(human + 1) % 2].getScore() <= 0) {
            hands[(human + 1) % 2].setScore(0);
            drawNumber(graphics, digitImages,
                    x + roleIcon.getWidth() / 3 + MessageView.largeFont.stringWidth(TextResources.getMessage(48)), y + 39,
                    hands[(human + 1) % 2].getScore(), 1, 1);
        } else {
            drawNumber(graphics, digitImages,
                    x + roleIcon.getWidth() / 3 + MessageView.largeFont.stringWidth(TextResources.getMessage(48)), y + 39,
                    hands[(human + 1) % 2].getScore(),
                    hands[(human + 1) % 2].getScore() > 9999 ? 5 : hands[(human + 1) % 2].getScore() > 999 ? 4 : 3, 1);
        }
        int playerBefore = playerScoreBefore;
        graphics.setClip(x, y, width, height);
        graphics.drawString(TextResources.getMessage(49), x + 25, y + height - 55, Graphics.TOP | Graphics.LEFT);
        drawNumber(graphics, digitImages, x + 25 + MessageView.largeFont.stringWidth(TextResources.getMessage(49)), y + height - 55,
                playerBefore, playerBefore > 9999 ? 5 : 4, 1);
        graphics.setClip(x, y, width, height);
        graphics.drawString(TextResources.getMessage(frame == 1 ? 47 : 46), x + 25, y + height - 38,
                Graphics.TOP | Graphics.LEFT);
        drawNumber(graphics, digitImages,
                x + 25 + MessageView.largeFont.stringWidth(TextResources.getMessage(frame == 1 ? 47 : 46)), y + height - 38,
                payment, payment > 9999 ? 5 : payment > 999 ? 4 : 3, 1);
        graphics.setClip(x, y, width, height);
        graphics.drawString(TextResources.getMessage(48), x + 25, y + height - 21, Graphics.TOP | Graphics.LEFT);
        if (hands[human].getScore() <= 0) {
            hands[human].setScore(0);
            drawNumber(graphics, digitImages, x + 25 + MessageView.largeFont.stringWidth(TextResources.getMessage(48)),
                    y + height - 21, hands[human].getScore(), 1, 1);
        } else {
            drawNumber(graphics, digitImages, x + 25 + MessageView.largeFont.stringWidth(TextResources.getMessage(48)),
                    y + height - 21, hands[human].getScore(),
                    hands[human].getScore() > 9999 ? 5 : hands[human].getScore() > 999 ? 4 : 3, 1);
        }
    }

    /**
     * Drawn game: every tile face up, then the banner cut from x 48 of winBannerImage, and the
     * drawn-game portraits.
     */
    private void drawDrawGameScene(Graphics graphics) {
        drawBackground(graphics);
        drawWind(graphics);
        for (byte player = 0; player < hands.length; player++) {
            int side = hands[player].isHuman() ? 0 : 1;
            for (byte index = 0; index < hands[player].getTileCount(); index++) {
                if (hands[player].isHuman()) {
                    drawTile(graphics, hands[player].getTile(index), handX[side] + index % 14 * 12,
                            handY[side] - index / 14 * 19, true);
                } else {
                    graphics.drawImage(horizontalTile(hands[player].getTile(index)),
                            handX[side] + (hands[player].isHuman() ? 1 : -1) * index * 12, handY[side],
                            Graphics.TOP | Graphics.LEFT);
                }
            }
        }
        drawDiscards(graphics);
        drawPlayerMelds(graphics);
        drawReadyMarks(graphics);
        drawWall(graphics);
        int bannerX = viewWidth - 120 >> 1;
        int bannerY = viewHeight - winBannerImage.getHeight() - 19 >> 1;
        graphics.setClip(0, 0, viewWidth, viewHeight);
        // The 105-px window starting 48 px into the banner shows the part after the 48 px used in
        // the win state.
        graphics.clipRect(bannerX, bannerY, 105, winBannerImage.getHeight());
        graphics.drawImage(winBannerImage, bannerX - 48, bannerY, Graphics.TOP | Graphics.LEFT);
        drawRoleIcons(graphics, 3);
        graphics.setClip(0, 0, viewWidth, viewHeight);
        graphics.setFont(MessageView.largeFont);
        int textX = viewWidth - MessageView.largeFont.stringWidth(TextResources.getMessage(42)) >> 1;
        int textY = viewHeight - MessageView.largeFont.getHeight();
        graphics.setColor(0);
        graphics.drawString(TextResources.getMessage(42), textX - 1, textY, Graphics.TOP | Graphics.LEFT);
        graphics.drawString(TextResources.getMessage(42), textX, textY - 1, Graphics.TOP | Graphics.LEFT);
        graphics.drawString(TextResources.getMessage(42), textX + 1, textY, Graphics.TOP | Graphics.LEFT);
        graphics.drawString(TextResources.getMessage(42), textX, textY + 1, Graphics.TOP | Graphics.LEFT);
        graphics.setColor(16777215);
        graphics.drawString(TextResources.getMessage(42), textX, textY, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Soft key icon near the bottom left, bobbing 0-2 px every 128 ms.
     */
    private void drawSoftKeyIcon(Graphics graphics, Image image) {
        int x = 2;
        int y = viewHeight - (18 + MessageView.cursorImage.getHeight() >> 1) + (int) (System.currentTimeMillis() >> 7) % 3;
        graphics.setClip(0, 0, viewWidth, viewHeight);
        graphics.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Confirm state: the offer's scene plus the soft key icon.
     */
    private void drawActionConfirm(Graphics graphics) {
        switch (actionKind) {
            case 1:
                drawSelfWin(graphics);
                break;
            case 2:
                drawSelfKong(graphics);
                break;
            case 3:
                drawOpponentWin(graphics);
                break;
            case 4:
                drawMeldChoice(graphics);
                break;
            case 5:
                break;
            default:
                drawFullScene(graphics);
                break;
        }
        drawSoftKeyIcon(graphics, MessageView.cursorImage);
        drawRoleIcons(graphics, 0);
    }

    /**
     * Action menu: the offer's scene, then a 151x28 bar above the human's hand. The lower half of
     * the art is drawn for every entry. Then each available action's 20-px column (40 for the
     * item) is redrawn from the upper half, and the selected one gets the highlight.
     */
    private void drawActionMenu(Graphics graphics) {
        switch (actionKind) {
            case 1:
                drawSelfWin(graphics);
                break;
            case 2:
                drawSelfKong(graphics);
                break;
            case 3:
                drawOpponentWin(graphics);
                break;
            case 4:
                drawMeldChoice(graphics);
                break;
            case 5:
                break;
            default:
                drawFullScene(graphics);
                break;
        }
        int menuX = 1;
        int menuY = handY[0] - 28;
        graphics.setClip(0, 0, viewWidth, viewHeight);
        graphics.setColor(-1);
        graphics.fillRect(menuX, menuY, 151, 28);
        graphics.setColor(3276892);
        graphics.fillRect(menuX + 2, menuY + 2, 147, 24);
        graphics.setClip(0, 0, viewWidth, viewHeight);
        graphics.clipRect(menuX + 7, menuY + 4, meldImage.getWidth(), meldImage.getHeight() >> 1);
        graphics.drawImage(meldImage, menuX + 7, menuY + 4 - (meldImage.getHeight() >> 1),
                Graphics.TOP | Graphics.LEFT);
        for (int i = 0; i < actionList.size(); i++) {
            int action = actionList.elementAt(i).hashCode();
            graphics.setClip(0, 0, viewWidth, viewHeight);
            graphics.clipRect(menuX + 7 + action * 20, menuY + 4, action == 5 ? 40 : 20, meldImage.getHeight() >> 1);
            graphics.drawImage(meldImage, menuX + 7, menuY + 4, Graphics.TOP | Graphics.LEFT);
            if (selectedAction == action) {
                // The item entry is 40 px wide, so its highlight is split: the left half sits at
                // the start of the entry, and a second piece, taken from 10 px into the image, is
                // drawn 30 px further on.
                if (selectedAction == 5) {
                    graphics.setClip(0, 0, viewWidth, viewHeight);
                    graphics.clipRect(menuX + 6 + action * 20, menuY + 4, meldChoseImage.getWidth() >> 1,
                            meldChoseImage.getHeight());
                    graphics.drawImage(meldChoseImage, menuX + 6 + action * 20, menuY + 4,
                            Graphics.TOP | Graphics.LEFT);
                    graphics.setClip(0, 0, viewWidth, viewHeight);
                    graphics.clipRect(menuX + 6 + (action + 1) * 20 + 10, menuY + 4, meldChoseImage.getWidth() >> 1,
                            meldChoseImage.getHeight());
                    graphics.drawImage(meldChoseImage, menuX + 6 + (action + 1) * 20, menuY + 4,
                            Graphics.TOP | Graphics.LEFT);
                } else {
                    graphics.setClip(0, 0, viewWidth, viewHeight);
                    graphics.clipRect(menuX + 6 + action * 20, menuY + 4, meldChoseImage.getWidth(), meldChoseImage.getHeight());
                    graphics.drawImage(meldChoseImage, menuX + 6 + action * 20, menuY + 4,
                            Graphics.TOP | Graphics.LEFT);
                }
            }
        }
        drawRoleIcons(graphics, 0);
    }

    /**
     * Win offer on the human's own draw: the scene with the drawn tile raised 3 px.
     */
    private void drawSelfWin(Graphics graphics) {
        drawBackground(graphics);
        drawWind(graphics);
        drawHandTiles(graphics);
        drawDiscards(graphics);
        drawPlayerMelds(graphics);
        drawWall(graphics);
        try {
            if (hands[turn % 2].isHuman()) {
                drawTile(graphics, hands[turn % 2].getDrawnTile(), handX[0] + hands[turn % 2].getTileCount() % 14 * 12 + 4,
                        handY[0] - 3 - hands[turn % 2].getTileCount() / 14 * 19, false);
            } else {
                graphics.setClip(0, 0, viewWidth, viewHeight);
                graphics.drawImage(verticalTile(hands[turn % 2].getDrawnTile()),
                        handX[0] + hands[turn % 2].getTileCount() * 12 + 4, handY[0] - 3, Graphics.TOP | Graphics.LEFT);
            }
        } catch (Exception e) {
            System.out.println("drawSelfWin error:" + e);
        }
        drawReadyMarks(graphics);
    }

    private void drawSelfKong(Graphics graphics) {
        graphics.setClip(0, 0, viewWidth, viewHeight);
        drawBackground(graphics);
        drawWind(graphics);
        drawHandTiles(graphics);
        drawDiscards(graphics);
        drawPlayerMelds(graphics);
        drawWall(graphics);
        try {
            if (hands[turn % 2].isHuman()) {
                drawTile(graphics, hands[turn % 2].getDrawnTile(), handX[0] + hands[turn % 2].getTileCount() % 14 * 12 + 4,
                        handY[0] - 3 - hands[turn % 2].getTileCount() / 14 * 19, false);
            } else {
                graphics.drawImage(verticalTile(hands[turn % 2].getDrawnTile()),
                        handX[0] + hands[turn % 2].getTileCount() * 12 + 4, handY[0] - 3, Graphics.TOP | Graphics.LEFT);
            }
        } catch (Exception e) {
            System.out.println("drawSelfKong error:" + e);
        }
        drawReadyMarks(graphics);
    }

    /**
     * Tells whether the hand tile at index would be used by the highlighted meld option.
     * Sequences: type 10 uses discard+1 and +2, 11 uses -1 and +1, 12 uses -1 and -2, each only at
     * the first index holding that value. A pong (13) uses the first two copies of the discard, a
     * kong (14) every copy. Example: three copies at 4, 5 and 6 with a pong raise 4 and 5.
     */
    private boolean isChoiceTile(byte index) {
        boolean result = false;
        int player = hands[0].isHuman() ? 0 : 1;
        byte lastDiscard = hands[turn % 2].getLastDiscard();
        try {
            switch (meldOptions[selectedAction][meldChoice]) {
                case 10:
                    result = (hands[player].getTile(index) == lastDiscard + 1 || hands[player].getTile(index) == lastDiscard + 2)
                            && hands[player].indexOfTile(hands[player].getTile(index)) == index;
                    break;
                case 11:
                    result = (hands[player].getTile(index) == lastDiscard - 1 || hands[player].getTile(index) == lastDiscard + 1)
                            && hands[player].indexOfTile(hands[player].getTile(index)) == index;
                    break;
                case 12:
                    result = (hands[player].getTile(index) == lastDiscard - 1 || hands[player].getTile(index) == lastDiscard - 2)
                            && hands[player].indexOfTile(hands[player].getTile(index)) == index;
                    break;
                case 13:
                    result = hands[player].getTile(index) == lastDiscard
                            && index - hands[player].indexOfTile(hands[player].getTile(index)) < 2;
                    break;
                case 14:
                    result = hands[player].getTile(index) == lastDiscard;
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            GameMIDlet.setDebugText("isChoiceTile error:" + e);
        }
        return result;
    }

    private void drawOpponentWin(Graphics graphics) {
        drawBackground(graphics);
        drawWind(graphics);
        drawHandTiles(graphics);
        drawDiscards(graphics);
        drawPlayerMelds(graphics);
        drawWall(graphics);
        drawReadyMarks(graphics);
    }

    private void drawMeldChoice(Graphics graphics) {
        drawBackground(graphics);
        drawWind(graphics);
        drawHandTiles(graphics);
        drawDiscards(graphics);
        drawPlayerMelds(graphics);
        drawWall(graphics);
        drawReadyMarks(graphics);
    }

    /**
     * Tells whether tile matches the highlighted kong option. Kinds 0 and 2 compare with the
     * option's tile; kinds 1 and 3 compare with the tile of the meld the option names.
     */
    private boolean isKongChoice(byte tile) {
        boolean result = false;
        try {
            switch (kongOptions[0][kongChoice]) {
                case 0:
                case 2:
                    result = tile == kongOptions[1][kongChoice];
                    break;
                case 1:
                case 3:
                    result = tile == hands[turn % 2].getMeldTile(kongOptions[1][kongChoice]);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            GameMIDlet.setDebugText("" + e);
        }
        return result;
    }

    /**
     * Kong choice scene: matching hand tiles are raised 3 px, and the drawn tile is raised too for
     * kinds 0 and 1.
     */
    private void drawKongChoice(Graphics graphics) {
        drawBackground(graphics);
        drawWind(graphics);
        try {
            graphics.setClip(0, 0, viewWidth, viewHeight);
            for (byte player = 0; player < hands.length; player++) {
                int side = hands[player].isHuman() ? 0 : 1;
                for (byte index = 0; index < hands[player].getTileCount(); index++) {
                    if (hands[player].isHuman()) {
                        drawTile(graphics, hands[player].getTile(index), handX[side] + index % 14 * 12,
                                handY[side] - (!isKongChoice(hands[player].getTile(index)) ? 0 : 3) - index / 14 * 19, false);
                    } else {
                        graphics.drawImage(hands[player].isHuman() ? verticalTile(hands[player].getTile(index))
                                : itemUsed[5] ? horizontalTile(hands[player].getTile(index)) : verticalTileBack(),
                                handX[side] + (hands[player].isHuman() ? 1 : -1) * index * 12,
                                handY[side] - (hands[player].isHuman() && isKongChoice(hands[player].getTile(index)) ? 3 : 0),
                                Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
        } catch (Exception e) {
            System.out.println("drawKongChoice error:" + e);
        }
        drawDiscards(graphics);
        drawPlayerMelds(graphics);
        drawWall(graphics);
        int side = hands[turn % 2].isHuman() ? 0 : 1;
        int direction = hands[turn % 2].isHuman() ? 1 : -1;
        try {
            if (hands[turn % 2].isHuman()) {
                drawTile(graphics, hands[turn % 2].getDrawnTile(),
                        handX[side] + hands[turn % 2].getTileCount() % 14 * 12 + direction * 4,
                        handY[side] - (kongOptions[0][kongChoice] != 0 && kongOptions[0][kongChoice] != 1 ? 0 : 3)
                        - hands[turn % 2].getTileCount() / 14 * 19, false);
            } else {
                graphics.setClip(0, 0, viewWidth, viewHeight);
                graphics.drawImage(verticalTile(hands[turn % 2].getDrawnTile()),
                        handX[side] + direction * hands[turn % 2].getTileCount() * 12 + direction * 4,
                        handY[side] - (kongOptions[0][kongChoice] != 0 && kongOptions[0][kongChoice] != 1 ? 0 : 3),
                        Graphics.TOP | Graphics.LEFT);
            }
        } catch (Exception e) {
            GameMIDlet.setDebugText("" + e);
        }
        drawReadyMarks(graphics);
        drawRoleIcons(graphics, 0);
    }

    private void drawEmpty(Graphics graphics) {}

    /**
     * Title screen: the title image centered at y 15, the intro text, and outlined message 41 at
     * the bottom.
     */
    private void drawTitle(Graphics graphics) {
        graphics.setClip(0, 0, viewWidth, viewHeight);
        graphics.setColor(2202204);
        graphics.fillRect(0, 0, viewWidth, viewHeight);
        graphics.drawImage(titleImage, viewWidth - titleImage.getWidth() >> 1, 15, Graphics.TOP | Graphics.LEFT);
        MessageView.paint(graphics);
        graphics.setClip(0, 0, viewWidth, viewHeight);
        graphics.setFont(MessageView.largeFont);
        int textX = viewWidth - MessageView.largeFont.stringWidth(TextResources.getMessage(41)) >> 1;
        int textY = viewHeight - MessageView.largeFont.getHeight();
        graphics.setColor(0);
        graphics.drawString(TextResources.getMessage(41), textX - 1, textY, Graphics.TOP | Graphics.LEFT);
        graphics.drawString(TextResources.getMessage(41), textX, textY - 1, Graphics.TOP | Graphics.LEFT);
        graphics.drawString(TextResources.getMessage(41), textX + 1, textY, Graphics.TOP | Graphics.LEFT);
        graphics.drawString(TextResources.getMessage(41), textX, textY + 1, Graphics.TOP | Graphics.LEFT);
        graphics.setColor(16777215);
        graphics.drawString(TextResources.getMessage(41), textX, textY, Graphics.TOP | Graphics.LEFT);
    }

    private void drawEnding(Graphics graphics) {
        graphics.setClip(0, 0, viewWidth, viewHeight);
        graphics.setColor(2202204);
        graphics.fillRect(0, 0, viewWidth, viewHeight);
        MessageView.paint(graphics);
    }

    private void drawTreasure(Graphics graphics, int x, int y) {
        graphics.setClip(0, 0, viewWidth, viewHeight);
        graphics.drawImage(treasureImage, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Map scene: the background tiled across the width (one extra copy covers the remainder), the
     * foreground, the drifting pattern, the cached enemy column, and a floating image with a
     * sparkle. The float uses the sine table: with a 32-px-wide image the x swing is 32768 * 32 >>
     * 18 = 4 px, and one table step every 32 ms (animTick >> 5) gives a cycle of about 16 s.
     */
    private void drawSceneBackground(Graphics graphics) {
        graphics.setClip(0, 0, viewWidth, viewHeight);
        for (int i = 0; i < viewWidth / sceneBgImage.getWidth() + 1; i++) {
            graphics.drawImage(sceneBgImage, i * sceneBgImage.getWidth(), 0, Graphics.TOP | Graphics.LEFT);
        }
        graphics.setClip(0, 0, viewWidth, viewHeight);
        for (int i = 0; i < viewWidth / fgImages[0].getWidth() + 1; i++) {
            graphics.drawImage(fgImages[0], i * fgImages[0].getWidth(), viewHeight - fgImages[0].getHeight(),
                    Graphics.TOP | Graphics.LEFT);
        }
        graphics.drawImage(fgImages[1], viewWidth - fgImages[1].getWidth() - 2, 2, Graphics.TOP | Graphics.LEFT);
        drawScrollingBg(0, 0, bgPattern, graphics);
        graphics.setClip(0, 0, viewWidth, viewHeight);
        graphics.drawImage(sceneImages[0], 21, viewHeight - sceneImages[0].getHeight(), Graphics.TOP | Graphics.LEFT);
        drawEnemyBox(graphics, 21, viewHeight - sceneImages[0].getHeight());
        graphics.setClip(0, 0, viewWidth, viewHeight);
        graphics.setColor(0);
        graphics.fillRect(0, viewHeight - 2, viewWidth, 2);
        int x = 112 + (cosine(5760 + (animTick >> 5)) * sceneImages[1].getWidth() >> 18);
        int y = 63 + (cosine(4064 + (animTick >> 4)) * sceneImages[1].getHeight() >> 18);
        graphics.setClip(0, 0, viewWidth, viewHeight);
        graphics.drawImage(sceneImages[1], x, y, Graphics.TOP | Graphics.LEFT);
        graphics.clipRect(x + 24, y + 5, sparkleImage.getWidth() >> 2, sparkleImage.getHeight());
        graphics.drawImage(sparkleImage, x + 24 - (animTick * 569 >> 16 & 3) * (sparkleImage.getWidth() >> 2), y + 5,
                Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws the map column with its enemies and box into enemyBoxCache once, then copies the cache
     * to the screen at (x + 4, y + 3) on every call. The translation lets the same screen
     * coordinates draw into the smaller cache, and grayscale uses the stage's shade. The box shows
     * its second half once the treasure is out.
     */
    private void drawEnemyBox(Graphics graphics, int x, int y) {
        Graphics screenGraphics = graphics;
        if (!enemyBoxDrawn) {
            enemyBoxDrawn = true;
            int width = sceneImages[0].getWidth() - 7;
            int height = sceneImages[0].getHeight();
            try {
                enemyBoxCache = Image.createImage(width, height);
            } catch (Exception e) {
                System.out.println(e);
            }
            if (enemyBoxCache != null) {
                graphics = enemyBoxCache.getGraphics();
            }
            graphics.translate(-(x + 4), -(y + 3));
            graphics.setClip(0, 0, viewWidth, viewHeight);
            graphics.drawImage(sceneImages[0], x, y, Graphics.TOP | Graphics.LEFT);
            for (int i = 0; i < enemyPositions.length; i++) {
                graphics.setClip(0, 0, viewWidth, viewHeight);
                graphics.clipRect(enemyPositions[i][0], enemyPositions[i][1], enemyImage.getWidth() / 6, enemyImage.getHeight());
                graphics.drawImage(enemyImage, enemyPositions[i][0] - i * enemyImage.getWidth() / 6, enemyPositions[i][1],
                        Graphics.TOP | Graphics.LEFT);
            }
            graphics.setClip(0, 0, viewWidth, viewHeight);
            graphics.clipRect(73, 31, boxImage.getWidth() / 2, boxImage.getHeight());
            if (treasureShown) {
                graphics.drawImage(boxImage, 73 - boxImage.getWidth() / 2, 31, Graphics.TOP | Graphics.LEFT);
            } else {
                graphics.drawImage(boxImage, 73, 31, Graphics.TOP | Graphics.LEFT);
            }
            try {
                enemyBoxCache = ImageTools.grayscale(enemyBoxCache, stageShades[unlockedStage]);
            } catch (Exception e) {
                System.out.println(e);
            }
            graphics.translate(0, 0);
        }
        if (enemyBoxCache != null) {
            screenGraphics.setClip(0, 0, viewWidth, viewHeight);
            screenGraphics.drawImage(enemyBoxCache, x + 4, y + 3, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Floats copies of a pattern in rows two image heights apart, four copies per row. Positions
     * are 15-bit fixed point. Even columns drift right and odd ones left, at 1 to 4 times animTick
     * / 128 px, wrapping over viewWidth plus two widths. Each copy bobs by up to a quarter of its
     * height.
     */
    private void drawScrollingBg(int offsetX, int offsetY, Image image, Graphics graphics) {
        int halfWidth = viewWidth >> 1;
        int width = image.getWidth();
        int height = image.getHeight();
        int rows = viewHeight / (height * 2);
        int piece = 0;
        int wrapWidth = viewWidth + (width << 1);
        int phase = animTick << 8;
        int rowY = 0;
        for (int row = 0; row < rows; row++) {
            int columnOffset = 0;
            for (int column = 0; column < 4; column++) {
                int drift = phase * ((piece & 3) + 1) + ((piece ^ row) << 20);
                int baseX = columnOffset + width + (cosine((piece << 7) + (column + rowY << 5)) * width >> 2);
                int drawX;
                // Even columns wrap by remainder after shifting; odd columns wrap once when they
                // pass -width.
                if ((column & 1) == 0) {
                    int shifted = baseX + drift >> 15;
                    if (shifted > 0) {
                        shifted %= wrapWidth;
                    }
                    drawX = shifted - width;
                } else {
                    drawX = baseX - drift >> 15;
                    if (drawX < -width) {
                        drawX = wrapWidth + drawX;
                    }
                }
                int drawY = rowY + (cosine((piece << 7) + (column + rowY << 5) + (animTick >> 6)) * height >> 17);
                int screenX = drawX - offsetX;
                int screenY = drawY - offsetY;
                if (isVisible(screenX, screenY, width, height)) {
                    setClipRange(graphics, screenX, screenY, width, height);
                    graphics.drawImage(image, screenX, screenY, Graphics.TOP | Graphics.LEFT);
                }
                piece++;
                columnOffset += width * 32768;
            }
            rowY += height * 2;
        }
    }

    /**
     * Hero walk cycle on the map: animation steps 0, 1, 2, 3 map to frames 1, 0, 2, 0. The hero
     * stands still once the treasure is out. Stages whose heroPositions flag is 1 draw the hero
     * mirrored.
     */
    private void drawHero(Graphics graphics) {
        int frameWidth = heroImage.getWidth() / 3;
        int height = heroImage.getHeight();
        int frame = 0;
        if (state == 21 && !treasureShown) {
            int step = animTick * 569 >> 16 & 3;
            if (step == 0) {
                frame++;
            } else if (step == 2) {
                frame += 2;
            }
        }
        graphics.setClip(0, 0, viewWidth, viewHeight);
        graphics.clipRect(heroPos[0], heroPos[1], frameWidth, height);
        if (heroPositions[stage][2] == 1) {
            graphics.drawRegion(heroImage, frame * frameWidth, 0, frameWidth, height, Sprite.TRANS_MIRROR, heroPos[0], heroPos[1],
                    Graphics.TOP | Graphics.LEFT);
        } else {
            graphics.drawImage(heroImage, heroPos[0] - frame * frameWidth, heroPos[1], Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Shop: background and pattern, title, goods grid, shopkeeper, bottom panel, sparkle and hand
     * cursor. It then draws the money (6 gold digits), the price (4 digits) and the owned count (1
     * digit, since counts stop at 9).
     */
    private void drawShop(Graphics graphics) {
        graphics.setClip(0, 0, viewWidth, viewHeight);
        for (int i = 0; i < viewWidth / sceneBgImage.getWidth() + 1; i++) {
            graphics.drawImage(sceneBgImage, i * sceneBgImage.getWidth(), 0, Graphics.TOP | Graphics.LEFT);
        }
        drawScrollingBg(0, 0, bgPattern, graphics);
        int shopX = 18;
        int shopY = 83 + (viewHeight - 208);
        graphics.setClip(0, 0, viewWidth, viewHeight);
        graphics.drawImage(shopTitleImage, shopX - 12, shopY - 61, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(shopGoodsBg, shopX - 12, shopY - 34, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(goodsImage, shopX, shopY, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(shopNpcImage, shopX + 98, shopY - 1, Graphics.TOP | Graphics.LEFT);
        MessageView.drawTiledBorder(graphics, 0, viewHeight - panelImage.getHeight(), viewWidth, panelImage.getHeight(), panelImage);
        graphics.setClip(0, 0, viewWidth, viewHeight);
        graphics.clipRect(viewWidth - 4 - (sparkleImage.getWidth() >> 2), 172, sparkleImage.getWidth() >> 2,
                sparkleImage.getHeight());
        graphics.drawImage(sparkleImage, viewWidth - 4 - (sparkleImage.getWidth() >> 2)
                - (animTick * 569 >> 16 & 3) * (sparkleImage.getWidth() >> 2), 172, Graphics.TOP | Graphics.LEFT);
        drawHandCursor(graphics, shopX, shopY);
        drawNumber(graphics, goldDigitImage, shopX + 29, shopY - 24, money, 6, 2);
        drawNumber(graphics, digitImages, shopX + 16, shopY + 59, itemPrices[cursor], 4, 1);
        drawNumber(graphics, digitImages, shopX + 83, shopY + 59, itemCounts[cursor], 1, 0);
    }

    public void drawHandCursor(Graphics graphics, int shopX, int shopY) {
        graphics.setClip(0, 0, viewWidth, viewHeight);
        graphics.clipRect(shopX + itemIconOffsets[cursor][0] - 5, shopY + itemIconOffsets[cursor][1] + 6,
                handImage.getWidth(), handImage.getHeight());
        graphics.drawImage(handImage, shopX + itemIconOffsets[cursor][0] - 5, shopY + itemIconOffsets[cursor][1] + 6,
                Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws number from a 10-cell digit strip, zero-padded to digitCount, with spacing px between
     * cells.
     */
    public void drawNumber(Graphics graphics, Image digits, int x, int y, int number, int digitCount, int spacing) {
        int digitWidth = digits.getWidth() / 10;
        int height = digits.getHeight();
        String text = formatNumber(number, digitCount);
        for (int i = 0; i < text.length(); i++) {
            int digit = text.charAt(i) - 48;
            graphics.setClip(0, 0, viewWidth, viewHeight);
            graphics.clipRect(x + i * (digitWidth + spacing), y, digitWidth, height);
            graphics.drawImage(digits, x + i * (digitWidth + spacing) - digit * digitWidth, y,
                    Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Pads with leading zeros: formatNumber(42, 4) gives "0042". Numbers with more digits than
     * digitCount are returned whole.
     */
    public String formatNumber(int number, int digitCount) {
        int padding = digitCount - (number + "").length();
        String text = "";
        for (int i = 0; i < padding; i++) {
            text = text + "0";
        }
        return text + number;
    }

    /**
     * Treasure flash: four frames stacked vertically, cycling with the animation step.
     */
    private void drawTreasureOverlay(Graphics graphics) {
        int width = treasureFlashImage.getWidth();
        int frameHeight = treasureFlashImage.getHeight() >> 2;
        graphics.setClip(0, 0, viewWidth, viewHeight);
        graphics.clipRect(viewWidth - width >> 1, viewHeight - frameHeight >> 1, width, frameHeight);
        graphics.drawImage(treasureFlashImage, viewWidth - width >> 1,
                (viewHeight - frameHeight >> 1) - (animTick * 569 >> 16 & 3) * frameHeight,
                Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Paints the current state; loading (state 1) and any unlisted state draw nothing here.
     */
    private void drawCurrentState(Graphics graphics) {
        graphics.setClip(0, 0, viewWidth, viewHeight);
        switch (state) {
            case 2:
                drawDealScene(graphics);
                break;
            case 3:
                try {
                    drawFullScene(graphics);
                    break;
                } catch (Exception e) {
                    System.out.println("pick error:" + e);
                    break;
                }
            case 4:
                drawActionMenu(graphics);
                break;
            case 5:
                drawMeldScene(graphics);
                break;
            case 7:
                drawKongChoice(graphics);
                break;
            case 8:
                {
                    // Win: the scene, the first 48 px of the banner centered, the outlined prompt,
                    // and the portraits in win or loss mood.
                    drawWinScene(graphics);
                    int bannerX = viewWidth - 60 >> 1;
                    int bannerY = viewHeight - winBannerImage.getHeight() >> 1;
                    graphics.setClip(0, 0, viewWidth, viewHeight);
                    graphics.clipRect(bannerX, bannerY, 48, winBannerImage.getHeight());
                    graphics.drawImage(winBannerImage, bannerX, bannerY, Graphics.TOP | Graphics.LEFT);
                    graphics.setClip(0, 0, viewWidth, viewHeight);
                    graphics.setFont(MessageView.largeFont);
                    int textX = viewWidth - MessageView.largeFont.stringWidth(TextResources.getMessage(42)) >> 1;
                    int textY = viewHeight - MessageView.largeFont.getHeight();
                    graphics.setColor(0);
                    graphics.drawString(TextResources.getMessage(42), textX - 1, textY, Graphics.TOP | Graphics.LEFT);
                    graphics.drawString(TextResources.getMessage(42), textX, textY - 1, Graphics.TOP | Graphics.LEFT);
                    graphics.drawString(TextResources.getMessage(42), textX + 1, textY, Graphics.TOP | Graphics.LEFT);
                    graphics.drawString(TextResources.getMessage(42), textX, textY + 1, Graphics.TOP | Graphics.LEFT);
                    graphics.setColor(16777215);
                    graphics.drawString(TextResources.getMessage(42), textX, textY, Graphics.TOP | Graphics.LEFT);
                    if (hands[winner].isHuman()) {
                        drawRoleIcons(graphics, 1);
                        break;
                    }
                    drawRoleIcons(graphics, 2);
                    break;
                }
            case 9:
                drawDrawGameScene(graphics);
                break;
            case 10:
                drawResult(graphics, 0, 3);
                break;
            // The dialogue scene is repainted only when MessageView.tiledOverflow is set; updateState keeps
            // setting it while this state is active.
            case 12:
                if (MessageView.tiledOverflow) {
                    drawBackground(graphics);
                    drawWind(graphics);
                    drawHandTiles(graphics);
                    drawDiscards(graphics);
                    drawPlayerMelds(graphics);
                    drawWall(graphics);
                    drawDrawnTile(graphics);
                    drawReadyMarks(graphics);
                    drawRoleIcons(graphics, 0);
                    MessageView.drawTiledBorder(graphics, panelX, panelY, panelWidth, panelHeight, bubbleImages[0]);
                    graphics.setClip(0, 0, viewWidth, viewHeight);
                    graphics.drawImage(bubbleImages[1], panelX - 11, panelY + panelHeight - 24,
                            Graphics.TOP | Graphics.LEFT);
                    MessageView.paint(graphics);
                }
                break;
            case 13:
                // Repainted only on request: updateState asks every 250 ms and keys ask at once.
                // Marked tiles show as backs.
                if (redrawHand) {
                    redrawHand = false;
                    drawBackground(graphics);
                    drawWind(graphics);
                    byte human = findActivePlayer();
                    graphics.setClip(0, 0, viewWidth, viewHeight);
                    for (byte player = 0; player < hands.length; player++) {
                        for (byte index = 0; index < hands[player].getTileCount(); index++) {
                            int side = hands[player].isHuman() ? 0 : 1;
                            int direction = hands[player].isHuman() ? 1 : -1;
                            if (hands[player].isHuman()) {
                                if (swapSelection[index]) {
                                    drawTileBack(graphics, handX[side] + index % 14 * 12,
                                            handY[side] - (human % 2 == player && hands[human % 2].getCursor() == index ? 5 : 0)
                                            - index / 14 * 19, false);
                                } else {
                                    drawTile(graphics, hands[player].getTile(index), handX[side] + index % 14 * 12,
                                            handY[side] - (human % 2 == player && hands[human % 2].getCursor() == index ? 5 : 0)
                                            - index / 14 * 19, false);
                                }
                            } else {
                                graphics.drawImage(hands[player].isHuman()
                                        ? swapSelection[index] ? verticalTileBack() : verticalTile(hands[player].getTile(index))
                                        : verticalTileBack(),
                                        handX[side] + direction * index * 12,
                                        handY[side] - (human % 2 == player && hands[human % 2].getCursor() == index ? 5 : 0),
                                        Graphics.TOP | Graphics.LEFT);
                            }
                        }
                    }
                    drawWall(graphics);
                    MessageView.drawTiledBorder(graphics, panelX, panelY, panelWidth, panelHeight, panelImage);
                    MessageView.paint(graphics);
                    drawRoleIcons(graphics, 0);
                }
                break;
            case 14:
                drawActionConfirm(graphics);
                break;
            case 21:
                drawSceneBackground(graphics);
                drawHero(graphics);
                if (treasureShown) {
                    drawTreasure(graphics, treasureX, treasureY);
                }
                MessageView.drawTiledBorder(graphics, panelX, panelY, panelWidth, panelHeight, panelImage);
                MessageView.paint(graphics);
                break;
            case 22:
                drawShop(graphics);
                MessageView.paint(graphics);
                break;
            case 23:
                // The story panel grows from its center. While opening, it is drawn at y + shift /
                // 2 with height H - shift; for example, H 48 and shift 24 give height 24 at y +
                // 12. While closing, the negative shift shrinks it the same way. The text appears
                // only at shift 0.
                if (MessageView.tiledOverflow) {
                    drawBackground(graphics);
                    drawBottomImage(graphics);
                    if (!storyClosing) {
                        MessageView.drawTiledBorder(graphics, panelX, panelY + (storyPanelShift >> 1), panelWidth,
                                storyPanelHeight - storyPanelShift, panelImage);
                    } else {
                        MessageView.drawTiledBorder(graphics, panelX, panelY - (storyPanelShift >> 1), panelWidth,
                                storyPanelHeight + storyPanelShift, panelImage);
                    }
                    if (storyPanelShift == 0) {
                        MessageView.paint(graphics);
                    }
                    if (storyClosing) {
                        graphics.setClip(0, 0, viewWidth, viewHeight);
                        graphics.setFont(MessageView.largeFont);
                        int textX = viewWidth - MessageView.largeFont.stringWidth(TextResources.getMessage(41)) >> 1;
                        int textY = viewHeight - MessageView.largeFont.getHeight();
                        graphics.setColor(0);
                        graphics.drawString(TextResources.getMessage(41), textX - 1, textY,
                                Graphics.TOP | Graphics.LEFT);
                        graphics.drawString(TextResources.getMessage(41), textX, textY - 1,
                                Graphics.TOP | Graphics.LEFT);
                        graphics.drawString(TextResources.getMessage(41), textX + 1, textY,
                                Graphics.TOP | Graphics.LEFT);
                        graphics.drawString(TextResources.getMessage(41), textX, textY + 1,
                                Graphics.TOP | Graphics.LEFT);
                        graphics.setColor(16777215);
                        graphics.drawString(TextResources.getMessage(41), textX, textY, Graphics.TOP | Graphics.LEFT);
                    }
                }
                break;
            case 24:
                drawBackground(graphics);
                drawItemPanel(graphics);
                MessageView.drawTiledBorder(graphics, panelX, panelY, panelWidth, panelHeight, panelImage);
                MessageView.paint(graphics);
                break;
            case 25:
                graphics.setClip(0, 0, viewWidth, viewHeight);
                // Flashes the screen between two colors with the animation step.
                graphics.setColor((animTick * 569 >> 16 & 1) == 0 ? 0 : -1);
                graphics.fillRect(0, 0, viewWidth, viewHeight);
                drawTreasureOverlay(graphics);
                break;
            case 26:
                drawFanInfo(graphics);
                break;
            default:
                break;
        }
        graphics.setClip(0, 0, viewWidth, viewHeight);
    }

    /**
     * Maps keys to game commands: 0 up, 1 right, 2 down, 3 left, 4 fire. Number keys 1, 3, 7, 9
     * and 0, and the * and # keys, give 6, 9, 10, 11, 7, 8 and 5. Number keys are checked before
     * game actions, so a keypad whose 2 key is also UP yields 0 either way. Unmapped keys give -1.
     */
    public static final int keyToCommand(int keyCode, int gameAction) {
        if (keyCode == Canvas.KEY_NUM2) {
            return 0;
        }
        if (keyCode == Canvas.KEY_NUM8) {
            return 2;
        }
        if (keyCode == Canvas.KEY_NUM4) {
            return 3;
        }
        if (keyCode == Canvas.KEY_NUM6) {
            return 1;
        }
        if (keyCode == Canvas.KEY_NUM5) {
            return 4;
        }
        if (keyCode == Canvas.KEY_NUM1) {
            return 6;
        }
        if (keyCode == Canvas.KEY_NUM3) {
            return 9;
        }
        if (keyCode == Canvas.KEY_NUM7) {
            return 10;
        }
        if (keyCode == Canvas.KEY_NUM9) {
            return 11;
        }
        if (keyCode == Canvas.KEY_STAR) {
            return 8;
        }
        if (keyCode == Canvas.KEY_POUND) {
            return 5;
        }
        if (keyCode == Canvas.KEY_NUM0) {
            return 7;
        }
        if (gameAction == Canvas.UP) {
            return 0;
        }
        if (gameAction == Canvas.DOWN) {
            return 2;
        }
        if (gameAction == Canvas.LEFT) {
            return 3;
        }
        if (gameAction == Canvas.RIGHT) {
            return 1;
        }
        // Raw key codes are checked last, after the game actions.
        if (keyCode == -1) {
            return 0;
        }
        if (keyCode == KEY_DOWN) {
            return 2;
        }
        if (keyCode == KEY_LEFT) {
            return 3;
        }
        if (keyCode == KEY_RIGHT) {
            return 1;
        }
        if (keyCode == KEY_SELECT) {
            return 4;
        }
        return gameAction != Canvas.FIRE ? -1 : 4;
    }

    /**
     * Handles one command for the current state, then reopens key input. Commands used here: 0-3
     * for directions, 4 for fire, 7 (key 0) to finish or skip, and 9 (key 3) for the shop or fan
     * info.
     */
    public void dispatchKeyCommand() {
        int command = keyCommand;
        if (state != 1) {
            switch (state) {
                case 3:
                    if (awaitingDiscard) {
                        // Left and right move the discard cursor.
                        if (command == 3) {
                            hands[turn % 2].moveCursorLeft();
                            redrawHand = true;
                            MessageView.tiledOverflow = true;
                            break;
                        }
                        if (command == 1) {
                            hands[turn % 2].moveCursorRight();
                            redrawHand = true;
                            MessageView.tiledOverflow = true;
                            break;
                        }
                        // Fire discards through waitTime, which runs discardTile on the next
                        // update. Under item 6 no discard is made: an extra turn is used instead,
                        // and when they run out the item flags reset and the game moves on.
                        if (command == 4) {
                            awaitingDiscard = false;
                            if (!itemUsed[6]) {
                                continueTurn = false;
                                setWaitTime(1);
                                MessageView.tiledOverflow = true;
                                break;
                            }
                            hands[turn % 2].setDiscarding(false);
                            if (extraTurns > 0) {
                                extraTurns--;
                            }
                            if (extraTurns == 0) {
                                forceItemOffer = true;
                                for (int i = 0; i < itemCounts.length; i++) {
                                    itemUsed[i] = false;
                                }
                                System.gc();
                                if (hasPlayableAction()) {
                                    forceItemOffer = false;
                                    changeState(24);
                                    break;
                                }
                                forceItemOffer = false;
                                changeState(2);
                                break;
                            }
                            changeState(3);
                            break;
                        }
                        // Up declares ready when allowed, followed by the ready dialogue.
                        if (command == 0 && hands[turn % 2].canDeclareReady()) {
                            hands[turn % 2].declareReady();
                            declaredFlag = false;
                            redrawHand = true;
                            MessageView.tiledOverflow = true;
                            dialogueType = 3;
                            changeState(12);
                        }
                    }
                    break;
                case 4:
                    // Right and left cycle the highlight through actionList, wrapping around; a
                    // single entry stays put.
                    if (command == 1) {
                        meldChoice = 0;
                        int position = actionList.indexOf(new Byte((byte) selectedAction));
                        if (actionList.size() != 1) {
                            if (position == actionList.size() - 1) {
                                position = 0;
                            } else {
                                position++;
                            }
                        }
                        selectedAction = actionList.elementAt(position).hashCode();
                        break;
                    }
                    if (command == 3) {
                        meldChoice = 0;
                        int position = actionList.indexOf(new Byte((byte) selectedAction));
                        if (actionList.size() != 1) {
                            if (position == 0) {
                                position = actionList.size() - 1;
                            } else {
                                position--;
                            }
                        }
                        selectedAction = actionList.elementAt(position).hashCode();
                        break;
                    }
                    if (command == 4) {
                        // The item entry opens the item screen with item 5.
                        if (selectedAction == 5) {
                            if (hasPlayableAction()) {
                                changeState(24);
                            }
                            break;
                        }
                        // Ready: when it is declared, changeState(12) starts loading and the later
                        // changeState(3) is ignored, so the dialogue shows. Otherwise play resumes
                        // with the human choosing a discard.
                        if (selectedAction == 4) {
                            if (hands[turn % 2].canDeclareReady()) {
                                hands[turn % 2].declareReady();
                                declaredFlag = false;
                                redrawHand = true;
                                MessageView.tiledOverflow = true;
                                dialogueType = 3;
                                changeState(12);
                            }
                            setAwaitingDiscard(true);
                            changeState(3);
                            break;
                        }
                        try {
                            hands[turn % 2].resetDiscardedFlag();
                        } catch (Exception e) {
                            System.out.println("resetDiscardedFlag " + e);
                        }
                        // Other actions: a win sets winner and shows the win; a kong or a claim
                        // opens its choice state.
                        switch (actionKind) {
                            case 1:
                                winner = (byte) (turn % 2);
                                turnActive = false;
                                changeState(8);
                                break;
                            case 2:
                                changeState(7);
                                break;
                            case 3:
                                winner = (byte) ((turn + 1) % 2);
                                turnActive = false;
                                changeState(8);
                                break;
                            case 4:
                                changeState(5);
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                case 5:
                    // Fire makes the chosen claim in the same way as the automatic path in
                    // updateState, with dialogue 0 for sequences, 1 for a pong and 2 for a kong.
                    if (command == 4) {
                        byte lastDiscard = hands[turn % 2].getLastDiscard();
                        hands[turn % 2].removeLastDiscard();
                        turn++;
                        hands[turn % 2].claimMeld(meldOptions[selectedAction][meldChoice], lastDiscard);
                        try {
                            switch (meldOptions[selectedAction][meldChoice]) {
                                case 10:
                                case 11:
                                case 12:
                                    dialogueType = 0;
                                    break;
                                case 13:
                                    dialogueType = 1;
                                    break;
                                case 14:
                                case 15:
                                    dialogueType = 2;
                                    break;
                                default:
                                    break;
                            }
                        } catch (Exception e) {
                            GameMIDlet.setDebugText("STATE_MELD error:" + e);
                        }
                        setAwaitingDiscard(meldOptions[selectedAction][meldChoice] != 14);
                        changeState(12);
                        break;
                    }
                    // Right and left cycle meldChoice, wrapping around.
                    if (command == 1) {
                        try {
                            if (meldOptions[selectedAction].length != 1) {
                                if (meldChoice == meldOptions[selectedAction].length - 1) {
                                    meldChoice = 0;
                                    break;
                                }
                                meldChoice++;
                            }
                            break;
                        } catch (Exception e) {
                            GameMIDlet.setDebugText("" + e);
                            break;
                        }
                    }
                    try {
                        if (command == 3 && meldOptions[selectedAction].length != 1) {
                            if (meldChoice == 0) {
                                meldChoice = (byte) (meldOptions[selectedAction].length - 1);
                                break;
                            }
                            meldChoice--;
                        }
                        break;
                    } catch (Exception e) {
                        GameMIDlet.setDebugText("" + e);
                        break;
                    }
                case 7:
                    // Right and left cycle kongChoice, wrapping around; fire declares the kong and
                    // schedules the replacement draw.
                    if (command == 1) {
                        try {
                            if (kongOptions[0].length != 1) {
                                kongChoice++;
                                if (kongChoice > kongOptions[0].length - 1) {
                                    kongChoice = 0;
                                }
                            }
                            break;
                        } catch (Exception e) {
                            GameMIDlet.setDebugText("" + e);
                            break;
                        }
                    }
                    if (command == 3) {
                        try {
                            if (kongOptions[0].length != 1) {
                                kongChoice--;
                                if (kongChoice < 0) {
                                    kongChoice = (byte) (kongOptions[0].length - 1);
                                }
                            }
                            break;
                        } catch (Exception e) {
                            GameMIDlet.setDebugText("" + e);
                            break;
                        }
                    }
                    if (command == 4) {
                        try {
                            hands[turn % 2].declareKong(kongOptions[0][kongChoice], kongOptions[1][kongChoice]);
                        } catch (Exception e) {
                            GameMIDlet.setDebugText("" + e);
                        }
                        setAwaitingDiscard(false);
                        dialogueType = 2;
                        changeState(12);
                    }
                    break;
                case 8:
                    // Fire moves to the result screen unless item 7 could still be offered, which
                    // is when the human lost, owns item 7, and it is not a boss round.
                    if (command == 4 && (winner == findActivePlayer() || itemCounts[7] < 1 || bossRound[stage])) {
                        changeState(10);
                    }
                    break;
                case 9:
                    if (command == 4) {
                        // Drawn game: the item flags reset, then the item offer or the next deal
                        // follows.
                        for (int i = 0; i < itemCounts.length; i++) {
                            itemUsed[i] = false;
                        }
                        System.gc();
                        if (hasPlayableAction()) {
                            changeState(24);
                        } else {
                            changeState(2);
                        }
                    }
                    break;
                case 10:
                    // Page 1: key 3 opens fan info, up and down move the cursor and scroll the
                    // window at its edges, and right goes to page 2. Page 2: left returns to page
                    // 1, and fire settles the round.
                    if (resultPage == 1) {
                        if (command == 9) {
                            changeState(26);
                            break;
                        }
                        // Example: at cursor 0 with listTop 0, up gives -1, and the cursor is put
                        // back to 0.
                        if (command == 0) {
                            cursor--;
                            if (cursor < listTop) {
                                if (listTop > 0) {
                                    listTop--;
                                } else {
                                    cursor = 0;
                                }
                            }
                            MessageView.tiledOverflow = true;
                            break;
                        }
                        if (command == 2) {
                            cursor++;
                            if (cursor >= listBottom) {
                                if (listBottom < listCount) {
                                    listTop++;
                                } else {
                                    cursor = listBottom - 1;
                                }
                            }
                            MessageView.tiledOverflow = true;
                            break;
                        }
                        if (command == 1) {
                            resultPage = 2;
                            MessageView.tiledOverflow = true;
                        }
                        break;
                    }
                    if (resultPage == 2) {
                        if (command == 3) {
                            resultPage = 1;
                            MessageView.tiledOverflow = true;
                            break;
                        }
                        if (command == 4) {
                            settleRound();
                        }
                    }
                    break;
                // After a finished dialogue, play resumes in state 3. A human who just declared
                // ready (type 3) is left choosing a discard; a computer discards the tile it holds,
                // so state 3 draws none for it. Up and down scroll the text.
                case 12:
                    if (MessageView.isAtEnd() && command == 4) {
                        if (turn % 2 == findActivePlayer()) {
                            if (dialogueType == 3) {
                                setAwaitingDiscard(true);
                                changeState(3);
                                break;
                            }
                            changeState(3);
                            break;
                        }
                        discardDecided = true;
                        changeState(3);
                        break;
                    }
                    if (command == 0 && listTop > 0) {
                        MessageView.scroll(-1);
                        MessageView.tiledOverflow = true;
                        listTop--;
                        break;
                    }
                    if (command == 2) {
                        MessageView.scroll(1);
                        MessageView.tiledOverflow = true;
                        listTop++;
                    }
                    break;
                case 13:
                    {
                        // Tile swap: left and right move the cursor with wraparound, fire toggles
                        // the mark, and key 0 swaps the marked tiles and resumes play.
                        byte human = findActivePlayer();
                        if (command == 3) {
                            byte current = hands[human].getCursor();
                            byte count = hands[human].getTileCount();
                            byte target = current != 0 ? (byte) (current - 1) : (byte) (count - 1);
                            hands[human].setCursor(target);
                            redrawHand = true;
                            MessageView.tiledOverflow = true;
                            break;
                        }
                        if (command == 1) {
                            byte current = hands[human].getCursor();
                            byte target = current != hands[human].getTileCount() - 1 ? (byte) (current + 1) : (byte) 0;
                            hands[human].setCursor(target);
                            redrawHand = true;
                            MessageView.tiledOverflow = true;
                            break;
                        }
                        if (command == 4) {
                            swapSelection[hands[human].getCursor()] = !swapSelection[hands[human].getCursor()];
                            redrawHand = true;
                            MessageView.tiledOverflow = true;
                            break;
                        }
                        if (command == 7) {
                            swapSelectedTiles();
                            changeState(3);
                        }
                        break;
                    }
                case 14:
                    // Fire in the confirm state passes on the offer. For offers on the other's
                    // discard, turn advances so the human draws next; for offers on the human's
                    // own draw, the human chooses a discard. The same steps run for the soft key
                    // in state 4.
                    if (command == 4) {
                        hands[turn % 2].resetDiscardedFlag();
                        switch (actionKind) {
                            case 3:
                            case 4:
                                turn++;
                                changeState(3);
                                break;
                            default:
                                setAwaitingDiscard(true);
                                changeState(3);
                                break;
                        }
                    }
                    break;
                case 20:
                    // Any key leaves the title for the map.
                    titleImage = null;
                    changeState(21);
                    break;
                case 21:
                    // Up and down move between stage 0 and unlockedStage with wraparound, laying
                    // out the prompt panel again on the side away from the hero. Fire opens the
                    // story, and key 3 opens the shop.
                    if (mapReady == 1) {
                        if (command == 0) {
                            int previousStage = stage;
                            stage = stage < unlockedStage ? stage + 1 : 0;
                            if (previousStage != stage) {
                                panelWidth = viewWidth;
                                panelHeight = 3 * defaultFont.getHeight();
                                panelX = 0;
                                if (stage < 3) {
                                    panelY = 0;
                                } else {
                                    panelY = viewHeight - panelHeight;
                                }
                                MessageView.tiledOverflow = true;
                                int boxWidth = panelWidth * 7 / 8;
                                int boxX = viewWidth - boxWidth >> 1;
                                int boxHeight = panelHeight - (panelHeight >> 1);
                                int boxY = panelY + (panelHeight >> 2);
                                MessageView.showText(TextResources.getMessage(unlockedStage == 0 ? 43 : 44), boxX, boxY, boxWidth,
                                        boxHeight, -1, false, false);
                            }
                            heroPos[0] = heroPositions[stage][0];
                            heroPos[1] = heroPositions[stage][1];
                            break;
                        }
                        if (command == 2) {
                            int previousStage = stage;
                            stage = stage > 0 ? stage - 1 : unlockedStage;
                            if (previousStage != stage) {
                                panelWidth = viewWidth;
                                panelHeight = 3 * defaultFont.getHeight();
                                panelX = 0;
                                if (stage < 3) {
                                    panelY = 0;
                                } else {
                                    panelY = viewHeight - panelHeight;
                                }
                                MessageView.tiledOverflow = true;
                                int boxWidth = panelWidth * 7 / 8;
                                int boxX = viewWidth - boxWidth >> 1;
                                int boxHeight = panelHeight - (panelHeight >> 1);
                                int boxY = panelY + (panelHeight >> 2);
                                MessageView.showText(TextResources.getMessage(unlockedStage == 0 ? 43 : 44), boxX, boxY, boxWidth,
                                        boxHeight, -1, false, false);
                            }
                            heroPos[0] = heroPositions[stage][0];
                            heroPos[1] = heroPositions[stage][1];
                            break;
                        }
                        if (command == 4) {
                            changeState(23);
                            break;
                        }
                        if (command == 9) {
                            changeState(22);
                        }
                    }
                    break;
                case 22:
                    {
                        // Shop grid with four items per row. Up and down jump a row (cursor - 4 or
                        // + 4), and left and right step within 0..7. Fire buys when the item is
                        // affordable and fewer than 9 are owned. Key 3 returns to the map.
                        int previousCursor = cursor;
                        if (command == 4) {
                            if (itemPrices[cursor] <= money && itemCounts[cursor] < 9) {
                                itemCounts[cursor]++;
                                money -= itemPrices[cursor];
                            }
                        } else if (command == 0) {
                            cursor = cursor > 3 ? cursor - 4 : cursor;
                            MessageView.tiledOverflow = true;
                        } else if (command == 2) {
                            cursor = cursor < 4 ? cursor + 4 : cursor;
                            MessageView.tiledOverflow = true;
                        }
                        if (command == 3) {
                            cursor = cursor > 0 ? cursor - 1 : cursor;
                            MessageView.tiledOverflow = true;
                        } else if (command == 1) {
                            cursor = cursor < 7 ? cursor + 1 : cursor;
                            MessageView.tiledOverflow = true;
                        } else if (command == 9) {
                            mapReady = 1;
                            changeState(21);
                        }
                        // When the cursor moves, the new item's description is shown; any key
                        // restarts the greeting timer.
                        if (previousCursor != cursor) {
                            MessageView.showText(TextResources.getMessage(itemDescIds[cursor]), panelX, panelY, panelWidth,
                                    panelHeight, -1, false, false);
                        }
                        hintShown = false;
                        break;
                    }
                case 23:
                    // At the end of the text, the first fire starts closing and the second leaves.
                    // After a loss it goes to the map. After a won boss round it goes to the map
                    // at the newest stage, with the final walk once stage 5 is unlocked. Otherwise
                    // it goes to the item offer or the deal.
                    if (MessageView.isAtEnd() && command == 4) {
                        if (storyClosing) {
                            if (gameLost) {
                                mapReady = 1;
                                changeState(21);
                                break;
                            }
                            if (storyStep == 3) {
                                enemyBoxDrawn = false;
                                bossRound[stage] = false;
                                stage = unlockedStage;
                                heroPos[0] = heroPositions[stage][0];
                                heroPos[1] = heroPositions[stage][1];
                                mapReady = 1;
                                if (unlockedStage == 5) {
                                    finalStage = true;
                                }
                                changeState(21);
                                break;
                            }
                            if (hasPlayableAction()) {
                                changeState(24);
                                break;
                            }
                            changeState(2);
                            break;
                        }
                        storyTimer = storyDuration;
                        storyClosing = true;
                        break;
                    }
                    // Up and down scroll the text; listTop counts the lines scrolled.
                    if (command == 0 && listTop > 0) {
                        MessageView.scroll(-1);
                        MessageView.tiledOverflow = true;
                        listTop--;
                        break;
                    }
                    if (command == 2) {
                        MessageView.scroll(1);
                        MessageView.tiledOverflow = true;
                        listTop++;
                    }
                    break;
                case 24:
                    // Fire uses the item under the cursor; padding slots do nothing.
                    if (command == 4) {
                        if (cursor < itemList.length) {
                            changeState(25);
                        }
                        break;
                    }
                    // Key 0 skips the item and resumes whatever the offer interrupted. For mode 4,
                    // hasPlayableAction called from state 24 returns false unless forceItemOffer
                    // is set, so play goes to the deal.
                    if (command == 7) {
                        if (itemMode == 1) {
                            changeState(2);
                            break;
                        }
                        if (itemMode != 2 && itemMode != 3) {
                            if (itemMode == 4) {
                                for (int i = 0; i < itemCounts.length; i++) {
                                    itemUsed[i] = false;
                                }
                                System.gc();
                                if (hasPlayableAction()) {
                                    changeState(24);
                                    break;
                                }
                                changeState(2);
                                break;
                            }
                            if (itemMode == 5) {
                                changeState(10);
                            }
                            break;
                        }
                        if (itemMode == 3) {
                            setAwaitingDiscard(true);
                        }
                        changeState(3);
                        break;
                    }
                    if (command == 0) {
                        cursor--;
                        if (cursor < listTop) {
                            if (listTop > 0) {
                                listTop--;
                            } else {
                                cursor = 0;
                            }
                        }
                        MessageView.tiledOverflow = true;
                        break;
                    }
                    if (command == 2) {
                        cursor++;
                        if (cursor >= listBottom) {
                            if (listBottom < listCount) {
                                listTop++;
                            } else {
                                cursor = listBottom - 1;
                            }
                        }
                        MessageView.tiledOverflow = true;
                    }
                    break;
                case 26:
                    // At the end of the text, fire returns to the result screen, which does not
                    // score the round again.
                    if (MessageView.isAtEnd() && command == 4) {
                        changeState(10);
                        MessageView.tiledOverflow = true;
                        break;
                    }
                    if (command == 0) {
                        MessageView.scroll(-1);
                        MessageView.tiledOverflow = true;
                        break;
                    }
                    if (command == 2) {
                        MessageView.scroll(1);
                        MessageView.tiledOverflow = true;
                    }
                    break;
                default:
                    break;
            }
        }
        // Input is ready for the next press.
        keyPending = false;
        keyReady = true;
    }

    /**
     * Ends the result screen. It records the fans, saves the human's winning hand through
     * saveBestHand, then picks the next state. In a boss round, the stage's fan id must be present
     * in FanCalculator.explanations. In quick-restart mode, a zero score ends or advances the run.
     * Otherwise the opponent's remaining money picks the story step.
     */
    private void settleRound() {
        // Allows the next result screen to score again.
        resultComputed = false;
        if (fanIds != null) {
            for (int i = 0; i < fanIds.length; i++) {
                // Adds each fan to the stats.
                GameCanvas2.addStat(fanIds[i], 1);
            }
        }
        // Human wins are recorded with insertScore: the total, fan ids, hand tiles, meld tiles,
        // winning tile and bonus tiles. Each meld contributes three entries; type 15 stores them
        // negated.
        if (findActivePlayer() == winner) {
            byte winnerIndex = winner;
            byte[] meldTiles = new byte[0];
            for (byte meld = 0; meld < hands[winnerIndex].getMeldCount(); meld++) {
                if (hands[winnerIndex].getMeldType(meld) != 10 && hands[winnerIndex].getMeldType(meld) != 11
                        && hands[winnerIndex].getMeldType(meld) != 12) {
                    if (hands[winnerIndex].getMeldType(meld) == 13 || hands[winnerIndex].getMeldType(meld) == 14
                            || hands[winnerIndex].getMeldType(meld) == 15) {
                        for (byte column = 0; column < 3; column++) {
                            meldTiles = ByteArrays.appendByte(meldTiles, hands[winnerIndex].getMeldType(meld) != 15
                                    ? hands[winnerIndex].getMeldTile(meld) : (byte) -hands[winnerIndex].getMeldTile(meld));
                        }
                    }
                } else {
                    meldTiles = ByteArrays.appendByte(ByteArrays.appendByte(ByteArrays.appendByte(meldTiles,
                            (byte) (hands[winnerIndex].getMeldTile(meld) + (hands[winnerIndex].getMeldType(meld) != 10
                            ? hands[winnerIndex].getMeldType(meld) != 11 ? -2 : -1 : 1))),
                            hands[winnerIndex].getMeldTile(meld)),
                            (byte) (hands[winnerIndex].getMeldTile(meld) + (hands[winnerIndex].getMeldType(meld) != 10
                            ? hands[winnerIndex].getMeldType(meld) != 11 ? -1 : 1 : 2)));
                }
            }
            GameCanvas2.insertScore(fanTotal + bonusCount, fanIds, hands[winnerIndex].getTiles(), meldTiles,
                    winnerIndex != turn % 2 ? hands[turn % 2].getLastDiscard() : hands[winnerIndex].getDrawnTile(),
                    bonusTiles, bonusCount);
        }
        byte human = findActivePlayer();
        // Boss round: passing needs the stage's fan among the scored fans. Success adds the stage
        // prize, unlocks the next stage (up to 5), plays a jingle and saves the game. Failure
        // leads to the loss story.
        if (bossRound[stage]) {
            boolean bossFanMade = false;
            try {
                switch (stage) {
                    case 0:
                        bossFanMade = FanCalculator.explanations.containsKey(new Integer(18));
                        break;
                    case 1:
                        bossFanMade = FanCalculator.explanations.containsKey(new Integer(26));
                        break;
                    case 2:
                        bossFanMade = FanCalculator.explanations.containsKey(new Integer(29));
                        break;
                    case 3:
                        bossFanMade = FanCalculator.explanations.containsKey(new Integer(28));
                        break;
                    case 4:
                        bossFanMade = FanCalculator.explanations.containsKey(new Integer(40));
                        break;
                    case 5:
                        bossFanMade = FanCalculator.explanations.containsKey(new Integer(36));
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {}
            if (bossFanMade) {
                bossRound[stage] = false;
                money += stageMoney[stage][1];
                unlockedStage = unlockedStage < 5 ? unlockedStage + 1 : unlockedStage;
                storyStep = 3;
                super.sound.play(52, 1);
                stageMusic = false;
                saveGameRecord();
                changeState(23);
            } else {
                bossRound[stage] = false;
                gameLost = true;
                storyStep = 4;
                super.sound.play(53, 1);
                stageMusic = false;
                changeState(23);
            }
        } else if (restartRequested) {
            // Restart mode: a human score of 0 leaves the game; an opponent score of 0 moves to
            // the next stage, going back to 1 after 5; otherwise another deal follows.
            if (hands[human].getScore() <= 0) {
                pendingKeyAction = 2;
                try {
                    GameCanvas2.setTryValue(11, 0);
                } catch (Exception e) {
                    System.out.println("settleRound error:" + e);
                }
            } else if (hands[(human + 1) % 2].getScore() <= 0) {
                unlockedStage = unlockedStage < 5 ? unlockedStage + 1 : 1;
                stage = unlockedStage;
                changeState(2);
            } else {
                changeState(2);
            }
        } else if (hands[human].getScore() <= 0) {
            gameLost = true;
            storyStep = 4;
            super.sound.play(53, 1);
            stageMusic = false;
            changeState(23);
        } else if (hands[(human + 1) % 2].getScore() <= 0) {
            bossRound[stage] = true;
            storyStep = 5;
            changeState(23);
        } else if (hands[(human + 1) % 2].getScore() < stageMoney[stage][1] / 3) {
            storyStep = 2;
            changeState(23);
        } else if (hands[(human + 1) % 2].getScore() < 2 * stageMoney[stage][1] / 3) {
            storyStep = 1;
            changeState(23);
        } else if (hasPlayableAction()) {
            changeState(24);
        } else {
            changeState(2);
        }
    }

    /**
     * Accepts one press at a time. It maps the key and, when the command is valid and input is
     * open, stores it for the next update and counts the key as held. Any key also skips the
     * splash.
     */
    public void handleKey(int keyCode, int gameAction) {
        splashSkip = true;
        int command = keyToCommand(keyCode, gameAction);
        if (state != 1 && keyReady && command != -1) {
            // Releases of keys that were pressed while input was closed can drive the count below
            // 0; it restarts from 0 here.
            if (keysDown < 0) {
                keysDown = 0;
            }
            keysDown++;
            keyReady = false;
            keyCommand = command;
            lastKeyTime = System.currentTimeMillis();
            keyPending = true;
        }
    }

    public void handleKeyRepeat(int keyCode, int gameAction) {}

    /**
     * Counts down the held keys on a mapped release and flags the release.
     */
    public void handleKeyReleased(int keyCode, int gameAction) {
        releasedCommand = keyToCommand(keyCode, gameAction);
        if (releasedCommand != -1) {
            keysDown--;
        }
        keyReleased = true;
    }

    /**
     * Clears the release flag once the press has been dispatched.
     */
    public void resetKeyFlag() {
        if (keyReady) {
            keyReleased = false;
        }
    }

    /**
     * Exit queues handleBack(2). The action soft key opens the menu from confirm state 14 or from
     * a discard choice in play. In menu state 4 it passes on the offer, unless the human is ready.
     */
    public void onCommand(Command command) {
        if (command == exitCommand) {
            pendingKeyAction = 2;
        } else if (command == actionCommand) {
            if (state == 14) {
                changeState(4);
            } else if (state == 4 && !hands[findActivePlayer() % 2].isReady()) {
                hands[turn % 2].resetDiscardedFlag();
                switch (actionKind) {
                    case 3:
                    case 4:
                        turn++;
                        changeState(3);
                        break;
                    default:
                        setAwaitingDiscard(true);
                        changeState(3);
                        break;
                }
            } else if (state == 3 && awaitingDiscard) {
                changeState(4);
            }
        }
    }

    private boolean isVisible(int x, int y, int width, int height) {
        return x + width > 0 && x < viewWidth && y + height > 0 && y < viewHeight;
    }

    /**
     * Low 24 random bits: 0..16777215, never negative, so remainders of it are safe indices.
     */
    public static int randomBits() {
        return random.nextInt() & 0xffffff;
    }

    /**
     * Builds the table by stepping a rotation. Each step turns by 402 / 32768 radians, about 2π /
     * 512, updating cosine from the old sine and then sine from the new cosine. The value stored
     * at each index is the sine before that step, so entry 128, a quarter turn, lies close to
     * 32768.
     */
    private void buildSineTable() {
        int sine = 0;
        int cosine = 32768;
        sineTable = new int[512];
        for (int i = 0; i < 512; i++) {
            sineTable[i] = sine;
            cosine -= sine * 402 >> 15;
            sine += cosine * 402 >> 15;
        }
    }

    /**
     * Wraps any angle into 0..511 with a mask, which also handles negative angles.
     */
    public static int sine(int angle) {
        return sineTable[angle & 0x1ff];
    }

    /**
     * Reads the table a quarter turn (128 steps) before angle.
     */
    public static int cosine(int angle) {
        return sine(angle - 128);
    }
}
