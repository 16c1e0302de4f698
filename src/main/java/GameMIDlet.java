/*
 * Abstract MIDlet base that builds the canvas, the music player and a MahjongMenu screen, then
 * runs a game loop on its own thread. Each pass of run averages the frame time and asks
 * nextScreen, driven by GameCanvas2's case value, which GameScreen to drive. It then updates and
 * ticks that screen and repaints synchronously, so paint only draws inside that call. While
 * inMenuLoop is set, nextScreen returns null and the loop drives the subclass's startGame,
 * updateLogo and renderGame instead; once updateLogo returns false the case value becomes 0 and
 * the menu screen takes over. Canvas key, command and visibility events come back here and go to
 * the current screen.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

import app.util.TextResources;

public abstract class GameMIDlet
extends MIDlet
implements Runnable, CommandListener, GameScreen
{
    /**
     * Milliseconds summed since resetSamples, without the 500 ms cap; passed to tick as its second
     * argument.
     */
    private int elapsedTime;
    private long lastTickTime;
    private int sampleIndex;

    /**
     * Ring of the last 8 capped frame times; totalSampleTime is kept equal to their sum, so the
     * average costs one shift.
     */
    private int[] sampleBuffer;
    private int totalSampleTime;

    /**
     * Written by the loop thread and read by the event thread in paint and the key handlers.
     */
    private GameScreen currentScreen;

    protected GameCanvas canvas;

    protected MusicPlayer sound;

    protected MahjongMenu gameScreen;

    /**
     * Volatile because destroyApp sets it from another thread while run polls it; nextScreen's
     * case 4 also sets it.
     */
    private volatile boolean destroyed;
    private boolean started;
    /**
     * Set only by destroyApp, so run skips notifyDestroyed when the platform is already destroying
     * the MIDlet.
     */
    private boolean exiting;
    private boolean paused;
    private boolean initialized;
    /**
     * True only while repaint is waiting in serviceRepaints.
     */
    private boolean painting;
    private boolean inMenuLoop;

    /**
     * phase is -1 before the logo starts and after it ends, and 3 while updateLogo runs;
     * renderPhase also draws MessageView for 2.
     */
    public int phase;  private Command pendingCommand;

    private boolean unusedFlag;

    String[] labels;

    private Thread gameThread;

    public static int screenWidth;
    public static int screenHeight;

    private static GameMIDlet instance;

    static final byte KEY_NONE = -1;
    static final byte KEY_DOWN = -6;
    static final byte KEY_LEFT = -2;
    static final byte KEY_RIGHT = -5;
    static final byte KEY_SELECT = -20;

    /**
     * Raw key codes that GameCanvas compares against to pick out the soft keys.
     */
    static final byte KEY_SOFT_LEFT = -21;

    static final byte KEY_SOFT_RIGHT = -22;

    public static String debugText;
    public static int freeMemory;
    public static int totalMemory;

    private boolean forceRedraw;

    /**
     * Static and synchronized so any thread can record text; the memory figures are narrowed from
     * long to int.
     */
    public static synchronized void setDebugText(String  text)
    {
        debugText = text;
        System.out.println("debugText = " + debugText);
        freeMemory = (int)Runtime.getRuntime().freeMemory();
        totalMemory = (int)Runtime.getRuntime().totalMemory();
    }

    public GameMIDlet()
    {
        elapsedTime = -1;
        lastTickTime = -1L;
        sampleIndex = -1;

        sampleBuffer = null;
        totalSampleTime = -1;

        currentScreen = null;

        canvas = null;

        sound = null;

        gameScreen = null;

        destroyed = false;
        started = false;
        exiting = false;
        paused = false;
        initialized = false;
        painting = false;
        inMenuLoop = false;

        phase = -1;

        pendingCommand = null;

        unusedFlag = false;

        labels = null;

        gameThread = null;

        instance = this;

        // Order matters: screenWidth needs the canvas, and MessageView.init reads colours from the
        // MahjongMenu built just before it. Each setTryValue has its own catch so a failure there
        // doesn't skip later steps; a failure anywhere else leaves the later fields null.
        try{
            sampleBuffer = new int[8];
            resetSamples();

            canvas = new GameCanvas();

            screenWidth = canvas.getWidth();

            // The height is fixed at 204 rather than read from the canvas, and GameCanvas places
            // its soft-key band from it.
            screenHeight = 204;

            sound = new MusicPlayer();

            try{
                GameCanvas2.setTryValue(10, 1);
            }
            catch(Exception e){System.out.println("GameMIDlet GameCanvas2.setTryValue(10, 1) error:"+e);}

            TextResources.ensureInstance();

            gameScreen = new MahjongMenu(canvas);

            GameCanvas2.loadData();

            MessageView.init(gameScreen.getColors());

            try{
                GameCanvas2.setTryValue(13, 1);
            }
            catch(Exception e){System.out.println("GameMIDlet GameCanvas2.setTryValue(13, 1) error:"+e);}

            try{
                GameCanvas2.setTryValue(14, 1);
            }
            catch(Exception e){System.out.println("GameMIDlet GameCanvas2.setTryValue(14, 1) error:"+e);}

        }catch(Throwable t){
            System.out.println("GameMIDlet error:"+t);
        }
    }

    public static GameMIDlet getInstance()
    {
        return instance;
    }

    //只会被调用一次
    private void initOnce()
    {
        if(!initialized)
        {
            loadResources();

            initialized = true;
        }
    }

    protected void startApp()
    {
        try{
            // On a resume, computeFrameTime adds the whole gap to elapsedTime and folds it, capped
            // at 500 ms, into the average.
            if(started)
            {
                computeFrameTime();
            }
            else
            {
           inMenuLoop = true;

           canvas.setEngine(this);
           canvas.show(true);

                // The thread is created at most once here; returnFromBreak starts a new one only
                // when gameThread is null.
                if(gameThread == null)
                {
                    gameThread = new Thread(this);  gameThread.start();
                }

                started = true;
            }
        }catch(Throwable t){
            System.out.println("startApp error:"+t);
        }
    }

    protected void pauseApp()
    {
    }


    protected void returnFromBreak()
    {
        try{
            GameCanvas2.visible = true;
            // Resetting lastTickTime keeps the time spent hidden out of the next frame's duration.
            lastTickTime = System.currentTimeMillis();
            paused = false;

            if(gameThread == null)
            {
                gameThread = new Thread(this);  gameThread.start();
            }
            if(phase != -1)
                MessageView.scroll(0);
        }catch(Throwable t){
            System.out.println("returnFromBreak error:"+t);
        }
    }

    protected void destroyApp(boolean unconditional)
    {
        try{
            // exiting is set together with destroyed so run ends without calling notifyDestroyed
            // itself; join then waits for the current pass, including its 10 ms sleep, to finish.
            exiting = true;
            destroyed = true;
            sound.stop();

            if(gameThread != null)
            {
                try
                {
                    gameThread.join();
                    gameThread = null;
                }
                catch(InterruptedException ex)
                {
                    System.out.println("destroyApp join error:"+ex);
                }
            }
            initOnce();
        }catch(Throwable t){
            System.out.println("destroyApp error:"+t);
        }
    }

    //Thread
    public void run()
    {
        try{
            while((!destroyed) && (!paused))
            {
                int frameTime = computeFrameTime();

                // Querying again after update catches a case-value change made during update; the
                // new screen is adopted and the samples are reset, so its first tick sees a 40 ms
                // average.
                currentScreen = nextScreen();
                if(currentScreen != null)
                {
                    currentScreen.update();

                    GameScreen gs = nextScreen();
                    if(currentScreen != gs)
                    {
                        if(gs != null)
                        {
                            gs.release();

                            resetSamples();
                        }
                        currentScreen = gs;
                    }
                    else
                    if(currentScreen == gameScreen)
                        onGameEntered();
                    // Case 4 sets destroyed when it returns null, so a null screen is never ticked
                    // here.
                    if((!destroyed) && (!paused))
                    {
                        try{
                            currentScreen.tick(frameTime, elapsedTime);
                        }catch(Exception e){
                            System.out.println("tick error:"+e);
                        }
                        repaint();
                    }
                }
                else if(inMenuLoop)
                {
                    boolean wantUpdate = updateLogoPhase(frameTime, elapsedTime);
                    if(!destroyed && !paused && wantUpdate)
                    {
                        repaint();
                    }
                }

                // Gives the event thread a chance to deliver keys and paints between frames. A
                // frame lasts at least 10 ms, so on a fast host the averaged frame time the screens
                // count does not round down to 0 and stop their clocks.
                Thread.sleep(10);
            }

            // Reached when nextScreen's case 4 ended the loop; because destroyApp sets exiting,
            // only this path calls notifyDestroyed.
            if(destroyed && !exiting)
                notifyDestroyed();

        }catch(Throwable t){
            System.out.println("GameMIDlet.run error:"+t);
        }
    }

    //push render command
    public void repaint()
    {
        // serviceRepaints blocks until paint has run, so painting is true for exactly that paint.
        // Paints the system requests on its own find painting false and draw nothing from the
        // engine.
        painting = true;
        canvas.repaint();
        canvas.serviceRepaints();
        painting = false;
    }

    public void paint(Graphics g)
    {
        //只在 repaint() 请求的绘制期间绘制
        if(!painting)
            return;

        if(currentScreen != null)
        {
            // When the background is redrawn, visible is set so the screen then draws all of
            // its content over it.
            if(currentScreen != this && GameCanvas2.dirty)
            {
                // renderMenu draws the background under any screen other than this MIDlet itself,
                // and only when GameCanvas2.dirty is set.
                renderMenu(g);
                GameCanvas2.dirty = false;
                GameCanvas2.visible = true;
            }

            try{
                currentScreen.render(g, forceRedraw);
            }catch(Exception e){
                System.out.println("draw error:"+e);
            }
        }
        else if(inMenuLoop)
            renderPhase(g);
    }

    public void keyPressed(int keyCode)
    {
        // The second argument is the canvas game action for the raw key code.
        if(currentScreen != null)
            currentScreen.handleKey(keyCode, canvas.getGameAction(keyCode));
        else if(inMenuLoop)
            dispatchKey(keyCode, canvas.getGameAction(keyCode));
    }

    public void keyRepeated(int keyCode)
    {
        if(currentScreen != null)
        {
            currentScreen.handleKeyRepeat(keyCode, canvas.getGameAction(keyCode));
        }
        else if(!inMenuLoop)
        {
        }
    }

    public void keyReleased(int keyCode)
    {
        if(currentScreen != null)
        {
            currentScreen.handleKeyReleased(keyCode, canvas.getGameAction(keyCode));
        }
        else if(!inMenuLoop)
        {
        }
    }

    public void commandAction(Command command, Displayable d)
    {
        if(currentScreen != null)
        {
            currentScreen.onCommand(command);
        }
        else
        if(inMenuLoop)
        {
            // Kept while the logo phase runs and no screen exists yet.
            pendingCommand = command;
        }
    }

    //////////////////////
    // ABSTRACT METHODS

    protected abstract void loadResources();
    protected abstract void initScreens();
    protected abstract void startGame();
    protected abstract boolean updateLogo(int i, int j);
    protected abstract void renderGame(Graphics g);
    protected abstract void renderMenu(Graphics g);
    protected abstract void onGameEntered();
    public abstract void handleKey(int keyCode, int keyAction);

    //////////////////////
    // PRIVATE METHODS

    private void initLogo()
    {
        startGame();
    }

    private void dispatchKey(int keyCode, int keyAction)
    {
        // Only phase 3 passes keys to the subclass; every other phase drops them.
        switch(phase)
        {
        case 3:
            handleKey(keyCode, keyAction);
            break;

        case 0:
        case 1:
        case 2:
        default:
            break;
        }
    }

    private boolean updateLogoPhase(int deltaTime, int totalTime)
    {
        boolean wantUpdate = true;
        switch(phase)
        {
        case -1:
            // After startGame, the recursive call runs the first updateLogo in the same frame
            // instead of waiting for the next pass.
            initLogo();
            phase = 3;
            wantUpdate = updateLogoPhase(deltaTime, totalTime);
            break;

        case 3:
            try{
                // Returning false ends the logo: inMenuLoop clears, and case value 0 makes
                // nextScreen return gameScreen on the next pass. An exception leaves phase at 3,
                // so updateLogo is retried next frame.
                if(!updateLogo(deltaTime, totalTime))
                {
                    phase = -1;
                    inMenuLoop = false;
                    wantUpdate = false;
                    GameCanvas2.setCaseValue(0);
                }
            }
            catch(Exception e){System.out.println("logo engine:"+e);}
            break;

        case 0:
        case 1:
        case 2:
        default:
            break;
        }

        return wantUpdate;
    }

    private void renderPhase(Graphics g)
    {
        switch(phase)
        {
        case 2:
            MessageView.paint(g);
            break;

        case 3:
            renderGame(g);
            break;

        case 0:
        case 1:
        default:
            break;
        }
    }

    protected void resetSamples()
    {
        elapsedTime = 0;

        lastTickTime = System.currentTimeMillis();

        sampleIndex = 0;

        // Eight samples of 40 ms sum to 320, so the first average is 40 ms.
        for(int i = 0; i < 8; i++)
            sampleBuffer[i] = 40;
        totalSampleTime = 320;
    }

    //返回最近 8 帧的平均帧时间，每帧最多计 500ms
    private int computeFrameTime()
    {
        long t = System.currentTimeMillis();
        // Example: with all samples at 40 and dt 800, elapsedTime grows by 800, dt is capped to
        // 500, the total becomes 320 - 40 + 500 = 780, and the average is 97.
        int dt = (int)(t - lastTickTime);

        elapsedTime += dt;
        lastTickTime = t;

        if(dt > 500)
            dt = 500;

        totalSampleTime -= sampleBuffer[sampleIndex];  totalSampleTime += dt;

        sampleBuffer[sampleIndex] = dt;

        // Parsed as (sampleIndex + 1) & 7, which wraps 7 back to 0.
        sampleIndex = sampleIndex + 1 & 7;

        return totalSampleTime >> 3;
    }

    //0:gameScreen  1:this  2,3:keep current screen  4:exit
    private GameScreen nextScreen()
    {
        // Returning null while inMenuLoop sends run to the logo branch; case values outside 0 to 4
        // also keep the current screen.
        if(inMenuLoop)
            return null;
        switch(GameCanvas2.getCaseValue())
        {
        case 1:
            return this;

        case 0:
            return gameScreen;

        case 2:
        case 3:
            return currentScreen;

        case 4:
            destroyed = true;
            return null;
        }
        return currentScreen;
    }

}
