/*
 * Runs the playing screen: while saved progress exists it first shows a level-selection list, then
 * builds the Level over a five-step intro drawn as a progress bar, and after that each update
 * passes buffered key state to the Level and advances it. When showComplete or showResult is
 * called, the score is added up into a scrolling MessageBox, and later updates wait for keys to
 * dismiss it before the next level, a retry of the current one, or the final speech sequence. The
 * best and the last level are kept as two bytes in the BreakoutBears record store, read in init
 * and written in onExit. The key handlers and update are synchronized on this object, so input
 * that arrives between ticks is applied at the next logic tick.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

public class GameCallback
extends MenuScreen
{
    /**
     * Supplies the tile frames and listens to the level list's commands; it is the object that
     * init receives.
     */
    private GameCommandHandler handler;
    private Level               level;
    /**
     * Set true only by exitToTitle and cleared by start; the MIDlet's loop polls it through
     * isFinished to switch back to the title.
     */
    private boolean         finished;
    private boolean         resumable;
    private Image           timerImage;
    private Image           arrowImage;
    private Image           markerImage;
    private Image           doorImage;
    private Image           effectsImage;
    private Image            actorAImage;
    private Image            actorBImage;
    private Image            sideImage;
    /**
     * The 36 frames the handler cuts from image 12.
     */
    private Image[]          tileImages;
    private int            totalScore;
    /**
     * Milliseconds gathered since the last logic tick; update runs game logic only once this
     * reaches 30.
     */
    private int                    frameTime;
    /**
     * True once createLevel has built the Level; start does not clear it, so later intros skip
     * reloading, and only stop resets it.
     */
    private boolean            levelReady;
    /**
     * Direction held down: 3 left, 2 right, 1 up, 0 down, -1 none; the value is passed straight to
     * Level.onKey.
     */
    private int                    pendingKey;
    /**
     * Asks the next tick to send code 4 to the Level; raised when the held direction is released
     * and on resume.
     */
    private boolean            resetRequested;
    private boolean            skipRequested;
    private boolean            undoRequested;
    /**
     * -1 outside the intro; from 0, each update advances it, steps 2 to 5 load, build and begin
     * the level, and the value also sets the progress bar width.
     */
    private int                    introStep;
    /**
     * Zero-based level shown on the intro screen, grouped in pages of five.
     */
    private int                    levelNumber;
    private boolean            showingComplete;
    private boolean            showingFailed;
    private MessageBox             messageBox;
    /**
     * Each bonus is worth 20 points in the score sums.
     */
    private int                    bonusCount;
    private int                    pendingLevel;
    private boolean                outroPlaying;
    /**
     * Highest level reached; with savedLevel, the only data that is persisted.
     */
    private byte                    bestLevel;
    /**
     * Level that was current at the last stop, or the one read from the store.
     */
    private byte                savedLevel;
    private boolean                hasSavedProgress;
    /**
     * While true, update only keeps the level list on screen and nothing in the game advances.
     */
    private boolean                menuActive;
    private List                    levelList;
    private Command                backCommand;
    private Command                selectCommand;
    /**
     * Level the Level object is told to start at; levelNumber tracks the level shown and moves on
     * with each completed level.
     */
    private int                    startLevel;
    /**
     * Milliseconds counted during the intro, to hold it for at least one second, and again after a
     * result message opens, to ignore keys for its first 500 ms.
     */
    private int                    elapsed;
    /**
     * Set by selectLevel; the MIDlet reads it through isStarted in showTitle.
     */
    private boolean          levelStarted;
    /**
     * True from each start until the run's score has been put into the high-score table, so the
     * score is inserted once whether showResult or the MIDlet's showTitle gets there first.
     */
    private boolean          scorePending;

    public GameCallback()
    {}
    
    /**
     * Receives the GameCommandHandler and links the two objects both ways before building the
     * level list, which needs the handler as its listener. It then reads record 1 of the progress
     * store without creating the store; if a record is found, the game opens on the level list and
     * counts as resumable. Any failure, such as the store not existing yet, leaves both levels at
     * zero.
     */
    public void init(Object arg)
    throws Exception
    {
        super.init(arg);
        
        handler = (GameCommandHandler) arg;
        handler.setCallback(this);

        // no level pending
        levelReady = false;

        // not finished
        finished = false;

        // not resumable
        resumable = false;

        // no saved progress
        hasSavedProgress = false;

        // menu inactive
        menuActive = false;

        // create the back command
        backCommand = new Command(midlet.getText(5), Command.BACK, 2);
        
        // create the level selection menu
        levelList = new List("Breakout Bears", List.IMPLICIT);

        levelList.addCommand(backCommand);
        
        selectCommand = new Command(midlet.getText(19), Command.OK, 2);

        levelList.addCommand(selectCommand);
        
        levelList.setCommandListener(handler);
        
        try
        {
            // open the progress record store
            RecordStore rs = RecordStore.openRecordStore("BreakoutBears", false);

            // if the record store contains a record
            if (rs.getNumRecords() != 0)
            {
                // load the saved level if there is one
                byte[]             buf = rs.getRecord(1);
                // The record holds two bytes, the best level then the saved level, in the order
                // saveProgress writes them.
                DataInputStream data = new DataInputStream(new ByteArrayInputStream(buf));

                bestLevel  = data.readByte();
                savedLevel = data.readByte();

                data.close();
            
                // set resumable
                resumable = true;
                // Tells resume to jump to savedLevel; the menu flag set next makes update show the
                // level list first.
                hasSavedProgress = true;

                // menu active
                menuActive = true;
            }
            else
            {
                bestLevel = 0;
                savedLevel = 0;
            }
            
            // close the store
            rs.closeRecordStore();
        }
        catch (Exception ex)
        {
            bestLevel   = 0;
            savedLevel = 0;
        }
    }
    
    /**
     * Resets everything for a new run: lives back to 3, score and all buffered input cleared,
     * intro from step 0 at level 0, and scorePending raised so the run's score can be recorded
     * once. Callers that resume or retry call it first and then overwrite startLevel and
     * levelNumber.
     */
    public void start()
    {
        // if menu active
        if (menuActive)
        {
            // The list is rebuilt on each start so that it matches the current bestLevel.
            if (levelList.size() > 0)
            {
                while (levelList.size() > 0)
                    levelList.delete(0);
            }

            // determine number of level pages
            int    pages = bestLevel / 5;
            
            // One entry per page of five levels, up to and including the page that holds
            // bestLevel: bestLevel 12 gives pages 2 and entries 1 to 3, and bestLevel 0 still
            // gives one entry.
            for (int i = 0; i <= pages; ++i)
            {
                levelList.append(GameMIDlet.getLabel(4) + " " + (i + 1), null);
            }
        }

        introStep  = 0;
        elapsed          = 0;
        
        startLevel = 0;
        levelNumber      = 0;

        // initialize the status characters
        CharacterSprite.setLives(3);

        // not finished
        finished = false;

        // resumable
        resumable = true;

        // no score so far
        totalScore = 0;

        // no pending frame time
        frameTime = 0;

        // no key pending
        pendingKey = -1;
        resetRequested = false;
        skipRequested = false;
        undoRequested = false;

        // no pending bonus
        bonusCount = 0;
        showingComplete = false;
        pendingLevel      = -1;

        // not failed
        showingFailed = false;

        // no outro
        outroPlaying = false;
        
        levelStarted = false;
        scorePending = true;

        super.start();
    }
    
    /**
     * Intro step 2 loads the images that every level shares; a failure is printed and leaves the
     * field null.
     */
    private void loadHudImages()
    {
        // load frequently used images
        try
        {
            // This image holds the timer digits and also the glyph that drawStrip repeats.
            timerImage = loadImage(7);
            arrowImage = loadImage(11);
            markerImage = loadImage(0);
            doorImage = loadImage(1);
            effectsImage = loadImage(2);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }
    
    /**
     * Intro step 3 loads the images handed to the Level; as before, a failure leaves the fields
     * null.
     */
    private void loadLevelImages()
    {
        // load level-specific images
        try
        {
            actorAImage = loadImage(8);
            actorBImage = loadImage(9);
            sideImage = loadImage(10);
            tileImages = handler.loadTileFrames(this);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }
    
    /**
     * Intro step 4 builds the Level from the loaded images, so steps 2 and 3 must have run first.
     * It also creates the result message box and puts the Level at startLevel.
     */
    private void createLevel()
    {
        // create the level
        level = new Level(handler, this, 
                            arrowImage, markerImage, 
                            doorImage, effectsImage, 
                            actorAImage, actorBImage, 
                            sideImage, tileImages);

        // create message box
        Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);

        messageBox = new MessageBox(font, 124, 85, arrowImage);

        // set start level and time left
        level.setStartLevel(startLevel);
        level.setTimeLeft(99999);

        // level ready
        levelReady = true;
    }
    
    /**
     * Music is stopped before the base class pauses the screen.
     */
    public  void pause()
    {
        Music.stopCurrent();
        
        super.pause();
    }
    
    /**
     * Leaves the menu. With saved progress it begins a new run at savedLevel; without it, play
     * simply continues. Input is cleared and resetRequested is raised so the Level receives a
     * release (code 4) on the next tick, so a direction held before the pause is not left active.
     */
    public void resume()
    {
        menuActive = false;

        // if we have a saved game level
        if (hasSavedProgress)
        {
            // start the game
            start();

            // switch to saved level
            startLevel = savedLevel;
            // start has just zeroed these, so they must be set after it.
            levelNumber      = savedLevel;

            // not pending
            hasSavedProgress = false;

            // is level ready
            if (levelReady)
            {
                // An existing Level is told the new start level; otherwise createLevel reads
                // startLevel later in the intro.
                level.setStartLevel(startLevel);
                level.setTimeLeft(99999);
            }
        }

        Music.restartAmbient();

        // clear pending keys
        pendingKey     = -1;
        resetRequested = true;
        skipRequested  = false;
        undoRequested  = false;

        // start screen animation
        super.resume();
    }
    
    /**
     * Saves the Level's current level as savedLevel, raises bestLevel to match, goes back to menu
     * mode, and drops the Level and every image so the next intro reloads them. With no Level,
     * savedLevel keeps its previous value.
     */
    public  void stop()
    {
        // if a level is ready
        if (level != null)
        {
            // save its progress
            savedLevel = (byte) level.getCurrentLevel();
        }

        // bestLevel only ever grows.
        if (savedLevel > bestLevel)
        {
            bestLevel = savedLevel;
        }

        // menu active
        menuActive = true;

        // no level ready
        levelReady = false;

        // free memory
        level        = null;
        messageBox   = null;

        timerImage   = null;
        arrowImage   = null;
        markerImage  = null;
        doorImage    = null;
        effectsImage = null;

        actorAImage  = null;
        actorBImage  = null;
        sideImage    = null;
        tileImages   = null;
        
        System.gc();

        super.stop();
    }
    
    /**
     * Called by the MIDlet when its loop ends; this is the only caller of saveProgress.
     */
    public void onExit()
    {
        saveProgress();
    }
    
    public boolean isResumable()
    {
        return resumable;
    }

    public boolean isFinished()
    {
        return finished;
    }

    /**
     * Only buffers input; the Level sees it at the next logic tick through applyKeyState. Keys are
     * ignored while some other displayable, such as the level list, is current. A new direction
     * replaces the one held before, and fire and 0 set one-shot flags.
     */
    public synchronized void handleKeyPressed(int code, int action)
    {
        if (Display.getDisplay(midlet).getCurrent() != this)
            return;

        if ((code == KEY_NUM4 || action == LEFT))
            pendingKey = 3;
        else if ((code == KEY_NUM6 || action == RIGHT))
            pendingKey = 2;
        else if ((code == KEY_NUM2 || action == UP))
            pendingKey = 1;
        else if ((code == KEY_NUM8 || action == DOWN))
            pendingKey = 0;
        else if ((code == KEY_NUM5 || action == FIRE))
            skipRequested  = true;
        else if (code == KEY_NUM0)
            undoRequested  = true;
    }

    /**
     * Clears the held direction only when the key released is the one being held. For example,
     * hold left, press right, release left: pendingKey stays 2. Releases are ignored while the
     * Level is speaking.
     */
    public synchronized void handleKeyReleased(int code, int action)
    {
        if (level != null && level.isSpeaking())
            return;

        if ((code == KEY_NUM4 || action == LEFT) && pendingKey == 3)
        {
            pendingKey     = -1;
            resetRequested = true;
        }
        else if ((code == KEY_NUM6 || action == RIGHT) && pendingKey == 2)
        {
            pendingKey     = -1;
            resetRequested = true;
        }
        else if ((code == KEY_NUM2 || action == UP) && pendingKey == 1)
        {
            pendingKey     = -1;
            resetRequested = true;
        }
        else if ((code == KEY_NUM8 || action == DOWN) && pendingKey == 0)
        {
            pendingKey     = -1;
            resetRequested = true;
        }
    }

    /**
     * Sends buffered input to the Level in a fixed order: held direction, release (4), skip (5),
     * then undo as a release followed by 6. A held direction is sent again on every tick until
     * released, except while the Level is speaking, when it is sent once and then cleared.
     */
    private void applyKeyState()
    {
        // send key press first
            if (pendingKey >= 0)
            {
                 int    key = pendingKey;

                 if (level.isSpeaking())
                     pendingKey = -1;

                 level.onKey(key);
            }
            
            // if reset requested
            if (resetRequested)
            {
                // send key release
                level.onKey(4);

                // reset            
                resetRequested = false;
            }
            
            // if skip requested
            if (skipRequested)
            {
                // send skip
                level.onKey(5);

                // reset
                skipRequested = false;
            }

            // if undo requested
            if (undoRequested)
            {
                // Undo drops the held direction and sends its release before the undo code.
                pendingKey = -1;

                // send key release
                level.onKey(4);

                // undo
                level.onKey(6);

                // reset
                undoRequested = false;
            }
    }

    /**
     * Takes the milliseconds since the previous call. The modes are checked in order: menu, intro,
     * result message, final speech, and otherwise normal play. After the intro, logic runs only
     * once at least 30 ms have built up, and it receives the whole built-up time.
     */
    public synchronized void update(int delay, int totalTime)
    {
        // Puts the level list back on the display if something else replaced it; no game state
        // advances in this mode.
        if (menuActive)
        {
            Display   disp = Display.getDisplay(midlet);
            if (disp.getCurrent() != levelList)
                disp.setCurrent(levelList);

            return;
        }

        // One step per update: steps 2 to 4 load images and create the Level only if none exists
        // yet, step 5 begins the level, and update returns until step 5 has run.
        if (introStep >= 0)
        {
            ++introStep;

            elapsed += delay;
            
            // at step 2 load hud images
            if (introStep == 2 && !levelReady)
                loadHudImages();

            // at step 3 load level specific images
            else if (introStep == 3 && !levelReady)
                loadLevelImages();

            // at step 4 create the level
            else if (introStep == 4 && !levelReady)
                createLevel();
            
            // at step 5 start the level
            else if (introStep == 5)
                level.begin();

            // if intro not yet completed
            if (introStep <= 5)
                return;

            // reset step
            introStep = -1;

            // wait remainder of time
            if (elapsed < 1000)
            {
                // Holds the intro for at least one second in total: with 400 ms gone it waits 600
                // more. wait releases this object's monitor, so the synchronized key handlers can
                // still run in that time.
                try
                {
                    this.wait(1000 - elapsed);
                }
                catch (Exception ex)
                {}
            }
        }
        
        // add to frame elapsed
        frameTime += delay;
        // For example, three calls of 12 ms build up 36 ms, and only the third runs one logic tick
        // of 36 ms.
        if (frameTime < 30)
            return;

        // update game logic only periodically
        int        time = frameTime;

        frameTime = 0;
        // While a result message is open, keys are thrown away for its first 500 ms, so a key
        // still held from play does not dismiss it.
        if (showingComplete || showingFailed)
        {
            elapsed += time;
            if (elapsed < 500)
            {
                // reset any pending KEY
                skipRequested = false;
                pendingKey = -1;

                // exit
                return;
            }

            // Down or fire scroll the box down and up scrolls it back; a false from scrollDown is
            // what ends the message.
            boolean     done = true;

            if (skipRequested || pendingKey == 0)
                done = messageBox.scrollDown();
            else if (pendingKey == 1)
                messageBox.scrollUp();

            // clear key presses
            skipRequested = false;
            pendingKey = -1;

            // if done scrolling
            if (!done)
            {
                // if in fail mode
                if (showingFailed)
                {
                    // no longer in fail mode
                    showingFailed = false;

                    // retrieve current level
                    int startLevel = level.getCurrentLevel();
                    // Retry: start resets the score and lives, so the current level and level
                    // number are saved first and put back after it. introStep 0 replays the intro,
                    // which skips loading because the Level still exists.
                    int savedLevelNo  = levelNumber;

                    // reset the item and score
                    start();

                    // restore level
                    level.setStartLevel(startLevel);

                    // restore level number
                    levelNumber = savedLevelNo;

                    // restore state
                    introStep = 0;
                    elapsed = 0;
                }
                else
                {
                    // clear any message
                    showingComplete = false;

                    // abort any pending bonus
                    bonusCount = 0;

                    // if game completed
                    if (level.getCurrentLevel() == 29)
                    {
                        // Index 29 is treated as the last level: the final speech plays with
                        // outroPlaying set instead of another intro.
                        Music.playTrack(0);
                        // start cutscene
                        level.startSpeakingAt(-1, -1);

                        // go to final cutscene
                        outroPlaying = true;
                    }
                    else // intro next level
                    {
                        // restore state
                        introStep = 0;
                        // The next level gets its own intro; only the displayed number is advanced
                        // here.
                        elapsed = 0;

                        // next level number
                        ++levelNumber;
                    }
                }
            }
        }
        else if (outroPlaying)
        {
            // The Level keeps updating during the speech; down or fire advance it, up rewinds it,
            // and advanceSpeech returning false sends the game back to the title.
            level.update(time);

            // poll for key
            boolean     done = true;

            if (skipRequested || pendingKey == 0)
                done = level.advanceSpeech();
            else if (pendingKey == 1)
                level.rewindSpeech();

            // clear key presses
            skipRequested = false;
            pendingKey = -1;

            // if at end of speech
            if (!done)
            {
                // exit to title
                exitToTitle();
            }
        }
        else
        {
            // apply any pending commands
            applyKeyState();

            // Normal play: buffered input goes in first, then the Level advances by the built-up
            // time.
            level.update(time);
        }
    }
    
    /**
     * During the intro only the progress screen is drawn. After it, the Level, timer, lives strip,
     * dialogue and any open result message are painted in that order, so later ones draw over
     * earlier ones.
     */
    public synchronized void drawGame(Graphics g)
    {
        // if intro is playing
        if (introStep >= 0)
            // draw progress bar
            drawProgress(g);
        else // draw playfield
        {
            level.paint(g);
 
        	int     count = CharacterSprite.getLives();
	            
            // draw timer
            drawTimer(g, 4, 4, timerImage, level.getTimeLeft());

            // Up to three copies of the strip glyph, drawn from x 91.
            drawStrip(g, 91, 4, timerImage, 3, count);

            // draw any current character narrative            
            level.paintDialog(g);
            
            // if failed or completed
            if (showingFailed || showingComplete)
                // render message box
                messageBox.drawMessage(g);            
        }
    }
    
    /**
     * Draws the 10 by 10 region at column 88 of the image, then the time as M:SS using 8-pixel
     * glyphs, where glyph n sits at column 8n and glyph 10 is the separator. The time is rounded
     * to the nearest second: 65400 ms gives 65 s, drawn as 1:05. Only one minute digit is drawn.
     * At 10 seconds or less, the digits appear only while the millisecond part is at most 500, so
     * they blink.
     */
    private void drawTimer(Graphics g, 
                               int x, int y,
                               Image img, int time) 
    {
        int   w = 10;
        int   h = 10;

        g.setClip(x, y, w, h);
        g.drawImage(img, x - 88, y, Graphics.TOP|Graphics.LEFT);

        int   seconds = (time + 500) / 1000;

        // blink during the last ten seconds
        if (seconds > 10 || (time % 1000) <= 500)
        {
            int    minutes = seconds / 60;
            seconds = seconds % 60;

            int    digit = minutes % 10;

            // The digits start 12 pixels to the right of the first region.
            x += (w - 2) + 4;

            g.setClip(x, y, w - 2, h);
            g.drawImage(img, x - digit * (w - 2), y, Graphics.TOP|Graphics.LEFT);

            x += w - 2;

            // draw separator
            {
                g.setClip(x, y, w - 2, h);
                g.drawImage(img, x - 10 * (w - 2), y, Graphics.TOP|Graphics.LEFT);
            }

            digit = seconds % 10;
            int    tens = (seconds / 10) % 10;

            x += w - 2;

            g.setClip(x, y, w - 2, h);
            g.drawImage(img, x - tens * (w - 2), y, Graphics.TOP|Graphics.LEFT);

            x += w - 2;

            g.setClip(x, y, w - 2, h);
            g.drawImage(img, x - digit * (w - 2), y, Graphics.TOP|Graphics.LEFT);
        }
    }
    
    /**
     * Draws `active` copies of the 11 by 9 glyph at column 98 of img, filling slots from right to
     * left starting at slot total-1, so missing ones leave gaps on the left: total 3 and active 2
     * at x 91 draw at 115 and 103.
     */
    private void drawStrip(Graphics g, int x, int y, Image img, int total, int active)
    {
        int          w = 11;
        int          h = 9;
        int    spacing = 12;

        x += (total - 1) * spacing;
        for (int i = 0; i < active; ++i)
        {
            g.setClip(x, y, w, h);
            g.drawImage(img, x - 98, y, Graphics.TOP|Graphics.LEFT);

            // advance to next position
            x -= spacing;
        }
    }
    
    /**
     * Intro screen: a bar whose fill is (introStep - 1)/4 of the inner width, so it is empty at
     * step 1 and full at step 5, plus two text lines centred within 128 pixels. The page is
     * levelNumber/5 + 1 out of 6 and the level is levelNumber + 1: levelNumber 7 shows page 2 and
     * level 8.
     */
    private void drawProgress(Graphics g)
    {
        // clear screen
        g.setColor(0x00005b79);
        g.fillRect(0, 0, getWidth(), getHeight());

        int        barX = 6;       // horizontal offset
        int        barY = 45;       // vertical offset
        int        barHeight = 13;
        int        barWidth = getWidth() - 2 * barX;
        int        boxRadius = barHeight / 4;

        // draw box
        {
            g.setColor(0x00ffffff);
            g.fillRoundRect(barX, barY, barWidth, barHeight, 
                             boxRadius, boxRadius);

            g.setColor(0x002AAFEB);
            g.fillRoundRect(barX + 2, barY + 2, 
                             (introStep - 1) * (barWidth - 4) / 4, barHeight - 4, 
                             boxRadius, boxRadius);
        }

        // draw level info
        {
            int     level = levelNumber / 5 + 1;
            int     sublevel = levelNumber + 1;
            Font    menuFont = Font.getFont(Font.FACE_PROPORTIONAL, 
                                                  Font.STYLE_BOLD, 
                                                  Font.SIZE_SMALL);

            g.setFont(menuFont);
            g.setColor(0x00ffffff);
            // draw level
            {
                String  levelTxt = GameMIDlet.getLabel(4) + " " +
                                       level + " / 6";
                int    tx = (128 - menuFont.stringWidth(levelTxt)) / 2;
                int    ty = barY + 28;

                g.drawString(levelTxt, tx, ty, 
                               Graphics.LEFT | Graphics.TOP);
            }

            // draw sublevel
            {
                String  levelTxt = GameMIDlet.getLabel(0) + " " +
                                       sublevel;
                int    tx = (128 - menuFont.stringWidth(levelTxt)) / 2;
                int    ty = barY + 28;

                g.drawString(levelTxt, tx, ty + menuFont.getHeight() + 4, 
                               Graphics.LEFT | Graphics.TOP);
            }
        }
    }

    public List getLevelList()
    {
        return levelList;
    }
    
    public Command getBackCommand()
    {
        return backCommand;
    }
    
    public Command getSelectCommand()
    {
        return selectCommand;
    }

    /**
     * Counted until the level is won or the attempt fails; start and the dismissal of a completed
     * level reset it.
     */
    public void incrementBonus()
    { 
    	++bonusCount; 
    }

    /**
     * Opens the level-complete message, which blocks play until it is scrolled past. The score
     * added is whole seconds of `time` plus 20 per bonus plus 20 per life: 45300 ms, 2 bonuses and
     * 3 lives add 45 + 40 + 60 = 145 to totalScore.
     */
    public void showComplete(int time)
    {
        // block input
        showingComplete = true;
        elapsed         = 0;

        // stop any narrative
        level.stopDialog();

        // compute scores
        int    score = time / 1000;
        int   bonus = bonusCount * 20;
        int   livesBonus = CharacterSprite.getLives() * 20;

        // update totals
        totalScore += score + bonus + livesBonus;

        String[]   lines = new String[]
                            {
                                GameMIDlet.getLabel(39),
                                GameMIDlet.getLabel(35) + " " + score,
                                GameMIDlet.getLabel(36) + " " + bonus,
                                GameMIDlet.getLabel(37) + " " + livesBonus,
                                GameMIDlet.getLabel(38) + " " + totalScore
                            };

        messageBox.setMode(MessageBox.BW_OPEN_LEFT_ALIGNED);
        messageBox.setLines(lines);
    }

    /**
     * Called with the index of the chosen list entry; entry n starts at level 5n, so entry 2
     * starts at level 10. It shows this canvas, leaves menu mode, drops any saved progress,
     * updates an existing Level, and sets levelStarted.
     */
    public synchronized void selectLevel(int levelPage)
    {
        startLevel = levelPage * 5;
        levelNumber      = levelPage * 5;

        // switch to canvas
        Display.getDisplay(midlet).setCurrent(this);

        // deactivate menu
        menuActive = false;

        // no saved progress
        hasSavedProgress = false;

        // if the level screen loaded
        if (levelReady)
        {
            // set start level and time left
            level.setStartLevel(startLevel);
            level.setTimeLeft(99999);
        }

        // level started
        levelStarted = true;
    }

    /**
     * Opens the failure message, which update later turns into a retry of the current level. The
     * bonus is added, and if the total qualifies for table 0 it is inserted once, guarded by
     * scorePending, and saved, with save errors ignored. Result 0 picks a different heading than
     * other values, and the qualified layout orders the lines differently and adds an extra label.
     */
    public void showResult(int result)
    {
        level.stopDialog();

        // show result message
        showingFailed = true;
        elapsed = 0;

        // compute the player score
        totalScore += bonusCount * 20;

        boolean    qualified = false;

        // if player qualifies
        if (midlet.scoreTable != null && 
            midlet.scoreTable.isQualifying(0, getTotalScore()))
        {
            // indicate qualification on screen
            qualified = true;

            // handle pending score
            while (hasPendingScore())
            {
                // insert into table
                midlet.scoreTable.insert(0, getDateString(), getTotalScore());

                clearPendingScore();
            }

            try
            {
                midlet.scoreTable.save();
            }
            catch (Exception ex)
            {}
        }

        String[]    lines = new String[5];

            // assemble results
            if (result == 0)
                lines[0] = GameMIDlet.getLabel(5);
            else 
                lines[0] = GameMIDlet.getLabel(33);

            if (!qualified)
            {
                lines[1] = "";
                lines[2] = GameMIDlet.getLabel(34);
                lines[3] = "";
                lines[4] = GameMIDlet.getLabel(40) + " " + totalScore;
            }
            else 
            {
                lines[1] = GameMIDlet.getLabel(34);
                lines[2] = GameMIDlet.getLabel(40) + " " + totalScore;
                lines[3] = "";
                lines[4] = GameMIDlet.getLabel(41);
            }

        messageBox.setMode(MessageBox.BW_CENTER_ALIGNED);
        messageBox.setLines(lines);
        
        Music.playTrack(1);
    }

    /**
     * Writes bestLevel and savedLevel as two bytes into record 1, creating the store if needed. If
     * opening fails, the store is deleted and created again, and if that fails too nothing is
     * saved. Errors while writing are ignored.
     */
    private void saveProgress()
    {
        RecordStore        rs;

        // open the progress record store
        try
        {
            rs = RecordStore.openRecordStore("BreakoutBears", true);
        }
        catch (Exception ex)
        {
            try
            {
                // delete the store if it exists and recreate it
                RecordStore.deleteRecordStore("BreakoutBears");
                rs = RecordStore.openRecordStore("BreakoutBears", true);
            }
            catch (Exception ex2)
            {
                return;
            }
        }
        
        // write progress
        try
        {
            // construct the record data
            ByteArrayOutputStream     bos = new ByteArrayOutputStream();
            DataOutputStream        data = new DataOutputStream(bos);

            data.writeByte(bestLevel);
            data.writeByte(savedLevel);

            // transfer to record
            byte[]                 buf = bos.toByteArray();

            // Record ids start at 1, so the first save adds record 1 and later saves overwrite it.
            if (rs.getNumRecords() != 0)
                rs.setRecord(1, buf, 0, buf.length);
            else
                rs.addRecord(buf, 0, buf.length);

            // commit
            bos.close();
            data.close();
            rs.closeRecordStore();
        }
        catch (Exception ex)
        {}        
    }

    /**
     * Marks the run as over and not resumable; the MIDlet's loop sees isFinished and switches to
     * the title, where showTitle then stops this screen.
     */
    public void exitToTitle()
    {
        // dont allow resume
        resumable = false;

        // indicate game end
        finished = true;
    }
    
    /**
     * Music always stops when the canvas is hidden, but the screen pauses only outside menu mode,
     * since putting up the level list itself hides the canvas.
     */
    public void hideNotify()
    {
        Music.stopCurrent();
        
        if (!menuActive)
        {
            pause();
            
            super.hideNotify();
        }
    }

	public boolean isStarted()
	{
		return levelStarted;
	}

    public int getTotalScore()
    {
        return totalScore;
    }

    /**
     * Day.month.year without zero padding; Calendar counts months from 0, hence the +1.
     */
    public String getDateString()
    {
	    Calendar cal = Calendar.getInstance();

	    int      day = cal.get(Calendar.DATE);
	    int      month = cal.get(Calendar.MONTH) + 1;
	    int      year = cal.get(Calendar.YEAR);

	    return day + "." + month + "." + year; 
    }

    public boolean hasPendingScore()
    {
        return scorePending;
    }

    public void clearPendingScore()
    {
        scorePending = false;
    }

    /**
     * All images are packed back to back in /graphics.dat; sizes holds each image's byte length,
     * and the offset is the sum of the lengths before it. Index 2, for example, skips 482 + 397 =
     * 879 bytes and reads 373. The file is reopened on every call, and any failure returns null.
     */
    public Image loadImage(int index)
    {
        int[]    sizes = new int[]
		                {
			                482, 397, 373, 491, 1338, 
			                352, 358, 461, 1011, 1174, 
			                891, 200, 1496 
		                };
        int      offset = 0;
        int      length = sizes[index];

        byte[]                 buffer = new byte[length];
        Image                  image = null;

        // add to proper offset
        for (int i = 0; i < index; ++i)
            offset += sizes[i];

        try
        {
            // open the graphics file
            DataInputStream data = new DataInputStream
                                        (midlet.getClass().getResourceAsStream("/graphics.dat"));

            data.skipBytes(offset);
            data.readFully(buffer);

            data.close();

            // transform into image
            image = Image.createImage(buffer, 0, length);

            buffer = null;
        }
        catch (Exception ex)
        {}

        return image;
    }    
}
