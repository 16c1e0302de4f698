/*
 * Full-screen Canvas that passes painting, key and visibility events to a GameMIDlet engine. It
 * also draws up to two soft-key labels or icons over the engine's frame, in an 18 px band at the
 * bottom of the logical screen. setSoftKey sorts each Command into a left or right slot by its
 * type. Pressing the matching soft key sends that command to engine.commandAction instead of a key
 * event. setEngine has to come before show, since show looks up the Display from the engine; until
 * then each forwarded event throws and is caught.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas
{
    /**
     * Receives every forwarded call; it stays null until setEngine is called.
     */
    protected GameMIDlet engine;
    /**
     * Set by show(true) so that the showNotify caused by that call is swallowed; only a later
     * reappearance, after hideNotify, reaches engine.returnFromBreak.
     */
    private boolean skipNextShow;
    private Command leftCommand;
    private Command rightCommand;
    private Image leftIcon;
    private Image rightIcon;
    private int textColor;
    private Font font;
    /**
     * Top y of each label or icon, computed by setSoftKey; drawSoftKeys clips from the smaller of
     * the two, and removeSoftKey leaves these values as they were.
     */
    private int leftCommandY;
    private int rightCommandY;

    public GameCanvas()
    {
        setFullScreenMode(true);
        engine = null;
        skipNextShow = false;

        leftCommand = null;
        rightCommand = null;
        leftIcon = null;
        rightIcon = null;
        // -1 has every bit set, and Graphics.setColor ignores the high byte, so labels default to
        // white.
        setTextColor(-1);

        // The same font measures the label height in setSoftKey and draws the label, which keeps
        // the vertical centring exact.
        font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
    }

    public void setEngine(GameMIDlet engine)
    {
        this.engine = engine;
    }

    public void paint(Graphics g)
    {
        try
        {
            engine.paint(g);
            // Soft keys are drawn over the engine's frame except on screen 1, the main menu.
            if(GameCanvas2.currentScreen != 1)
                drawSoftKeys(g);
        }catch(Exception e){
            System.out.println("GameCanvas error:"+e);
        }
    }

    protected void keyPressed(int keyCode)
    {
        try{
            // A soft key with no command in its slot is dropped and never forwarded as an ordinary
            // key; any Throwable from the engine is swallowed.
            if(keyCode == GameMIDlet.KEY_SOFT_LEFT)
            {
                if(leftCommand != null)
                    engine.commandAction(leftCommand, this);
            }
            else
            if(keyCode == GameMIDlet.KEY_SOFT_RIGHT)
            {
                if(rightCommand != null)
                    engine.commandAction(rightCommand, this);
            }
            else
                engine.keyPressed(keyCode);
        }catch(Throwable throwable) { }
    }

    protected void keyRepeated(int keyCode)
    {
        try{
            // Soft keys are never forwarded here, matching keyPressed, so the engine gets no
            // repeat or release for a key whose press it never saw.
            if(keyCode == GameMIDlet.KEY_SOFT_LEFT || keyCode == GameMIDlet.KEY_SOFT_RIGHT)
                return;
            engine.keyRepeated(keyCode);
        }catch(Throwable throwable) { }
    }

    protected void keyReleased(int keyCode)
    {
        try{
            if(keyCode == GameMIDlet.KEY_SOFT_LEFT || keyCode == GameMIDlet.KEY_SOFT_RIGHT)
                return;
            engine.keyReleased(keyCode);
        }catch(Throwable throwable) { }
    }

    protected void hideNotify()
    {
        try{
            engine.pauseApp();
        }catch(Throwable throwable) { }
    }

    protected void showNotify()
    {
        try{
            if(skipNextShow)
                skipNextShow = false;
            else
                engine.returnFromBreak();
        }catch(Throwable throwable) { }
    }

    public void show(boolean front)
    {
        // show(false) does nothing.
        if(front)
        {
            skipNextShow = true;
            Display.getDisplay(engine).setCurrent(this);
        }
    }

    public void setSoftKey(Command cmd, Image icon)
    {
        // Example: with screenHeight 204 and a 12 px font, y = 186 + (18 - 12) / 2 = 189; an icon
        // taller than 18 px gives a negative offset and reaches above the band.
        int h1 = 18;
        int y = GameMIDlet.screenHeight - h1;
        if(icon == null)
            y += (h1 - font.getHeight()) >> 1;
        else
            y += (h1 - icon.getHeight()) >> 1;
        // The eight standard command types split four to each side, and a second command for the
        // same side replaces the first; any other type value is stored nowhere.
        switch(cmd.getCommandType())
        {
        case Command.HELP:
        case Command.SCREEN:
        case Command.OK:
        case Command.ITEM:
            leftCommand = cmd;
            leftIcon = icon;
            leftCommandY = y;
            break;

        case Command.BACK:
        case Command.CANCEL:
        case Command.STOP:
        case Command.EXIT:
            rightCommand = cmd;
            rightIcon = icon;
            rightCommandY = y;
            break;
        }
    }

    public void removeSoftKey(Command cmd)
    {
        // Clears by side, not by identity: removing any left-type command empties the left slot
        // even if a different command was set there.
        switch(cmd.getCommandType())
        {
        case Command.HELP:
        case Command.SCREEN:
        case Command.OK:
        case Command.ITEM:
            leftCommand = null;
            leftIcon = null;
            break;

        case Command.BACK:
        case Command.CANCEL:
        case Command.STOP:
        case Command.EXIT:
            rightCommand = null;
            rightIcon = null;
            break;
        }
    }

    public void setTextColor(int color)
    {
        textColor = color;
    }

    private void drawSoftKeys(Graphics g)
    {
        // The clip starts 1 px above the higher item so the top outline pixel of a label survives;
        // with both items at 189 it covers y 188 to 204.
        int y0 = ((leftCommandY < rightCommandY) ?
                leftCommandY : rightCommandY) - 1;
        g.setClip(0, y0, GameMIDlet.screenWidth, GameMIDlet.screenHeight - y0);
        g.setFont(font);
        g.setColor(textColor);
        // Left labels start 3 px in, one more than left icons, so the 1 px outline drawn to their
        // left still lands on screen.
        final int xp = 3;
        if(leftCommand != null)
        {
            if(leftIcon != null)
            {
                g.drawImage(leftIcon, 2, leftCommandY, Graphics.TOP | Graphics.LEFT);
            }
            else
            {
                int x = xp;
                int y = leftCommandY;
                g.setColor(0);
                // Black copies at four 1 px offsets, then the text colour on top, give each label an
                // outline.
                g.drawString(leftCommand.getLabel(), x - 1, y, Graphics.TOP | Graphics.LEFT);
                g.drawString(leftCommand.getLabel(), x, y - 1, Graphics.TOP | Graphics.LEFT);
                g.drawString(leftCommand.getLabel(), x + 1, y, Graphics.TOP | Graphics.LEFT);
                g.drawString(leftCommand.getLabel(), x, y + 1, Graphics.TOP | Graphics.LEFT);
                g.setColor(textColor);
                g.drawString(leftCommand.getLabel(), x, y, Graphics.TOP | Graphics.LEFT);
            }
        }
        if(rightCommand != null)
            if(rightIcon != null)
            {
                // Right-side items end 2 px from the screen edge.
                g.drawImage(rightIcon, GameMIDlet.screenWidth - 2, rightCommandY, Graphics.TOP | Graphics.RIGHT);
            }
            else
            {
                int x = GameMIDlet.screenWidth - 2;
                int y = rightCommandY;
                g.setColor(0);
                g.drawString(rightCommand.getLabel(), x - 1, y, Graphics.TOP | Graphics.RIGHT);
                g.drawString(rightCommand.getLabel(), x, y - 1, Graphics.TOP | Graphics.RIGHT);
                g.drawString(rightCommand.getLabel(), x + 1, y, Graphics.TOP | Graphics.RIGHT);
                g.drawString(rightCommand.getLabel(), x, y + 1, Graphics.TOP | Graphics.RIGHT);
                g.setColor(textColor);
                g.drawString(rightCommand.getLabel(), x, y, Graphics.TOP | Graphics.RIGHT);
            }
    }
}
