/*
 * Starts the application: loads the locale's string table and help text, then builds the title and
 * game screens and the score table. One thread drives both screens. run calls the active screen's
 * gameLoop over and over, and switches screens when the title reports a choice, the game reports
 * it has finished, or requestGame has set nextState. pauseApp and destroyApp signal the loop
 * through volatile flags and join the thread; when the loop finishes, both screens save through
 * onExit.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet
extends MIDlet 
implements Runnable 
{
    private Display        display;
    private GameCallback       game;
    private TitleScreen        title;

    private int            state         = -1;
    private volatile boolean requestStop = false;
    private boolean        finished      = false;
    private boolean contGame;
    private Thread         thread;

    public ScoreTable      scoreTable;
    private static String[]    strings;
    
    /**
     * Reads the table by raw index; getLabel reads the same table starting 20 entries in, so
     * getLabel(4) returns entry 24.
     */
    public static String getText(int i)
    {
        return strings[i];
    }
    
    public static String getLabel(int i)
    {
    	return strings[i + 20];
    }
    
    /**
     * Resources are named by the two-letter language code: locale en-US gives /en and /en.hlp, and
     * a missing resource falls back to /en. If the locale property is missing, the exception is
     * caught and /en is used. The string file is one count byte followed by that many
     * modified-UTF-8 strings, and the help file holds one such string. Any failure prints the
     * error and ends the MIDlet.
     */
    public GameMIDlet()
    {
        try
        {
            // load the string table for the current locale
            String locale = null;
            String name;
            try
            {
                locale = System.getProperty("microedition.locale");

                // extract the language code
                if (locale.length() > 2)
                    locale = locale.substring(0, 2);
            }
            catch (Exception ex)
            {}

            if (locale != null)
                name = "/" + locale.toLowerCase();
            else
                name = "/en";

            InputStream  stream = this.getClass().getResourceAsStream(name);
            if (stream == null)
                stream = this.getClass().getResourceAsStream("/en");

            DataInputStream  data = new DataInputStream(stream);

            int            count = data.readByte();

            strings = new String[count];
            for (int i = 0; i < strings.length; ++i)
                strings[i] = data.readUTF();

            stream.close();
            stream = null;

            // load the help string

            stream = this.getClass().getResourceAsStream(name + ".hlp");
            if (stream == null)
                stream = this.getClass().getResourceAsStream("/en" + ".hlp");

            data = new DataInputStream(stream);
            String             help = data.readUTF();

            stream.close();
            stream = null;

            try
            {
                // Any failure here, even an Error, leaves scoreTable null and the game runs
                // without a table.
                scoreTable = new ScoreTable("HallOfFame", "-.-.-", 0, 1, 6, true);
            }
            catch (Throwable ex)
            {
                scoreTable = null;
            }

            display = Display.getDisplay(this);

            title = new TitleScreen();
            title.setMidlet(this);
            title.setHelpText(help);
            title.setScoreTable(scoreTable);
            title.init(null);
            title.setCommandListener(title);

            GameCommandHandler  handler = new GameCommandHandler();

            game = new GameCallback();
            game.setMidlet(this);
            game.init(handler);
            game.setCommandListener(title);

	        // create the music clips
	        Music.loadClips(this);

            title.setMenuScreen(game);
            GameScreen.setResumeEnabled(game.isResumable());
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            notifyDestroyed();
        }
    }

    /**
     * The first start shows the title; later calls after pauseApp resume whichever screen was
     * active. A thread is started only when none exists, which pauseApp ensures by joining it and
     * clearing the field.
     */
    public void startApp()
    {
        try
        {
			quit = false;
			suspend = false;
			finished = false;
            // if first start
            if (firstStart)
            {
                // switch to title screen
                title.start();
                Placeholder.run();
                display.setCurrent(title);

                nextState = -1;
                state = STATE_TITLE;
            }
            else if (state == STATE_TITLE)
                title.resume();
            else
                game.resume();

            // launch thread
            if (thread == null)
            {
                thread = new Thread(this);

                thread.start();
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            notifyDestroyed();
        }
    }

    public void pauseApp()
    {
        // suspend ends run's loop, which pauses the active screen before join returns.
        suspend = true;
        try
        {
            // let the game loop end before a resume starts another
            if (thread != null)
                thread.join();
        }
        catch (Exception ex)
        {}
        thread  = null;
    }

    /**
     * quit keeps run from calling notifyDestroyed; the loop still stops the active screen and lets
     * both screens save through onExit.
     */
    public void destroyApp(boolean unconditional)
    {
        // stop the game thread
        requestStop = true;
        try
        {
            if (thread != null)
            {
                quit = true;
                thread.join();
            }
        }
        catch (Exception ex)
        {}
    }

    /**
     * cont true begins a new run and false resumes; the switch happens on the loop thread at its
     * next pass.
     */
    public void requestGame(boolean cont)
    {
        contGame = cont;
        
        nextState = STATE_GAME;
    }

    private static final int STATE_INIT  = -1;
    private static final int STATE_TITLE = 0;
    private static final int STATE_GAME  = 1;

    private int              nextState = STATE_INIT;
    private volatile boolean quit      = false;
    private volatile boolean suspend   = false;

    /**
     * Moves from game to title once. A finished, non-resumable game is stopped, which records its
     * level for the menu; otherwise the game is paused, and the title's resume option is refreshed
     * either way. A score still pending is recorded here if showResult has not already done so,
     * and save errors are ignored. A run entered through the level list skips the title splash.
     */
    private void showTitle()
    {
        if (state == STATE_TITLE)
            return;

        state = STATE_TITLE;
        
        if (game.isFinished() && !game.isResumable())
        {
            game.stop();

            GameScreen.setResumeEnabled(game.isResumable());
        }
        else if (!game.isPaused())
        {
            game.pause();
            GameScreen.setResumeEnabled(game.isResumable());
        }
        else
        {
            GameScreen.setResumeEnabled(game.isResumable());
        }

        title.start();
        title.resetElapsed();

        // handle pending high score
        while (game.hasPendingScore())
        {
            // insert into table
            if (scoreTable != null)
	            scoreTable.insert(0, game.getDateString(), game.getTotalScore());

            game.clearPendingScore();
        }

        try
        {
            scoreTable.save();
        }
        catch (Exception ex)
        {}

        if (game.isStarted())
            title.skipSplash();
        else
            display.setCurrent(title);
    }

    /**
     * Carries out one requested switch and resets nextState, so each request is acted on once.
     */
    private void processPending()
    {
        switch (nextState)
        {
            case STATE_GAME:
                showGame();
                break;

            case STATE_TITLE:
                showTitle();
                break;
        }

        nextState = STATE_INIT;
    }

    public void requestDestroy()
    { 
    	requestStop = true; 
    }

    private boolean firstStart = true;

    /**
     * With contGame a new run starts: an unfinished game from an earlier start is stopped first so
     * its progress is kept, and the table's top score is passed in, or 0 without a table.
     * Otherwise a finished game starts over and an unfinished one resumes.
     */
    private void showGame()
    {
        GameScreen.setResumeEnabled(true);
        title.stop();
 
        state = STATE_GAME;

        if (contGame)
        {
             if (!game.isFinished() && !firstStart)
                 game.stop();

             game.repaint();

             if (scoreTable != null)
                 game.setHighScore(scoreTable.getScore(0, 0));
             else
                 game.setHighScore(0);

             // start game
             game.start();
             display.setCurrent(game);
        }
        else
        {
             // if game ended
             if (game.isFinished())
                 // start new game
                 game.start();
             else
                 // resume from pause
                 game.resume();

             // switch to game
             display.setCurrent(game);
        }
        
        // From here on, starting a new game stops the old one first.
        firstStart = false;
    }

    /**
     * On each pass the active screen's gameLoop runs, then any switch: a title choice leads to the
     * game and a finished game leads to the title, unless requestGame has already set nextState.
     * While no switch happens, the title's resume option follows game.isResumable.
     */
    public void run()
    {
        boolean resume = game.isResumable();

        while (!finished && !suspend)
        {
            boolean change = false;
            
            // process title animation
            if (state == STATE_TITLE)
            {
                title.gameLoop();
                change = title.isChoiceMade();

                if (change && nextState == STATE_INIT)
                    nextState = STATE_GAME;
            }
            else if (state == STATE_GAME)
            {
                game.gameLoop();
                change = game.isFinished();

                if (change && nextState == STATE_INIT)
                    nextState = STATE_TITLE;
            }

            if (change || nextState != STATE_INIT)
            {
                processPending();
            }
            else
            {
                // update resume status
                if (resume != game.isResumable())
                {
                    // update
                    resume = game.isResumable();

                    GameScreen.setResumeEnabled(resume);
                }
            }

            // if stop requested notify game
            if (requestStop)
            {
                
                // A stop request stops the active screen and ends the loop.
                if (state == STATE_TITLE)
                    title.stop();
                else
                    game.stop();
                    
                finished = true;
            }
        }
        
        // When finished, both screens save; notifyDestroyed runs only if destroyApp did not start
        // the stop.
        if (finished)
        {
            game.onExit();
            title.onExit();
            
            if (!quit)
            {
                notifyDestroyed();
            }
        }
        
        // On suspend the active screen is paused so that startApp can resume it.
        if (suspend)
        {
            if (state == STATE_TITLE)
                title.pause();
            else
                game.pause();
        }
    }
}
