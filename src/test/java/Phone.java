import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import org.microemu.app.Headless;

/**
 * Test helper: runs the real Mahjong MIDlet once per JVM in MicroEmulator's Headless host (no
 * window, record stores in memory, the MIDlet's classes shared with the tests) and plays it
 * through the canvas keys, as a player does.
 */
final class Phone {
    static final int UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54, SELECT = 53, KEY_0 = 48, KEY_3 = 51;
    static final int SOFT_LEFT = -21, SOFT_RIGHT = -22;

    private Phone() {
    }

    static synchronized void start() {
        if (GameMIDlet.getInstance() != null) {
            return;
        }
        new Thread(new Runnable() {
            public void run() {
                Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "Mahjong"});
            }
        }).start();
        // The instance and canvas are set in GameMIDlet's constructor, before Mahjong's own fields
        // are; started is set only once startApp has run.
        waitFor("the MIDlet to start", new Condition() {
            public boolean holds() {
                return GameMIDlet.getInstance() != null
                        && (Boolean) get(GameMIDlet.class, GameMIDlet.getInstance(), "started");
            }
        });
    }

    static Mahjong game() {
        return (Mahjong) GameMIDlet.getInstance();
    }

    /** Presses and releases one key on the canvas and gives the game time to take it. */
    static void press(int keyCode) {
        GameCanvas canvas = game().canvas;
        canvas.keyPressed(keyCode);
        sleep(40);
        canvas.keyReleased(keyCode);
        sleep(160);
    }

    static void press(int keyCode, int times) {
        for (int i = 0; i < times; i++) {
            press(keyCode);
        }
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    static void waitFor(String what, Condition condition) {
        long end = System.currentTimeMillis() + 20000;
        try {
            while (!condition.holds()) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("timed out waiting for " + what);
                }
                sleep(20);
            }
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static void waitForState(final int state) {
        waitFor("game state " + state, new Condition() {
            public boolean holds() {
                return gameState() == state;
            }
        });
    }

    static void waitForScreen(final int screen) {
        waitFor("menu screen " + screen, new Condition() {
            public boolean holds() {
                return GameCanvas2.getCaseValue() == 0 && GameCanvas2.currentScreen == screen
                        && !(Boolean) get(MahjongMenu.class, null, "loadPending");
            }
        });
    }

    static int gameState() {
        return ((Integer) get(Mahjong.class, null, "state")).intValue();
    }

    /** Moves the main-menu cursor to the entry showing menuLabels[item] and picks it. */
    static void pickMainMenu(int item) {
        waitForScreen(1);
        press(UP, MahjongMenu.displayItems.length);
        while (MahjongMenu.displayItems[GameCanvas2.cursor] != item) {
            int before = GameCanvas2.cursor;
            press(DOWN);
            if (GameCanvas2.cursor == before) {
                throw new AssertionError("main menu has no entry " + item);
            }
        }
        press(SELECT);
    }

    /** Reads a field of Mahjong or another class; target null for a static one. */
    static Object get(Class type, Object target, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(Modifier.isStatic(field.getModifiers()) ? null : target);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static Object get(String name) {
        return get(Mahjong.class, game(), name);
    }

    static void set(String name, Object value) {
        try {
            Field field = Mahjong.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(Modifier.isStatic(field.getModifiers()) ? null : game(), value);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static Object call(String name) {
        try {
            Method method = Mahjong.class.getDeclaredMethod(name);
            method.setAccessible(true);
            return method.invoke(game());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
