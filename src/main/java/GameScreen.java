/*
 * Contract for the screens that GameMIDlet's loop drives: update and tick once per pass, render
 * during its synchronous repaint, and key and command callbacks forwarded from the canvas.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

public interface GameScreen
{
    static final int MODE_LOGO = 0;

    static final int MODE_MENU = 1;

    static final int MODE_GAME = 2;

    void update();

    void release();

    void tick(int elapsedTime, int elapsedTotal);

    void render(  Graphics g, boolean isHiRes);

    void handleKey(int actionId, int keyCode);

    void handleKeyRepeat(int actionId, int keyCode);

    void handleKeyReleased(int actionId, int keyCode);

    void onCommand(Command command);
}
