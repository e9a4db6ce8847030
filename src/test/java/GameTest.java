/*
 * Plays the whole game through Phone's emulated phone. Each test starts or restores the MIDlet,
 * sends keys, commands and list choices, and polls private fields by reflection until the expected
 * state appears. Helpers wrap the common walks: skipping an intro, switching bears, reaching the
 * door and opening the in-game menu. Level state that the test thread changes is changed inside
 * synchronized (game), and the result lines are read the same way.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * One test for each job of the game, played as the phone plays it. Map cells
 * are the level's own (the inner map plus its border of five): in every level
 * bear A starts at (8, 10), bear B at (10, 10), and the door is at (9, 6).
 */
public class GameTest
{
    static Object field(Object owner, String name)
    {
        return Phone.field(owner, name);
    }

    /**
     * Unboxes a Boolean field, so it fails if the field holds null or another type.
     */
    static boolean flag(Object owner, String name)
    {
        return ((Boolean) field(owner, name)).booleanValue();
    }

    /**
     * Music's track is static, so the class itself is passed as the owner.
     */
    static int track()
    {
        return ((Integer) field(Music.class, "currentTrack")).intValue();
    }

    static String[] resultLines(GameCallback game)
    {
        // The lines are read while holding the game's monitor, which is the same lock the tests
        // hold when they change the level.
        synchronized (game)
        {
            return (String[]) field(field(game, "messageBox"), "lines");
        }
    }

    static void skipIntro() throws Exception
    {
        // fiveUntil checks the condition before each press, so no extra press is sent once the
        // speech has ended.
        Phone.fiveUntil("the intro ends", () -> !Phone.level().isSpeaking());
    }

    static void switchBears(int to) throws Exception
    {
        Level level = Phone.level();
        Phone.key(Canvas.KEY_NUM0);
        // The wait also needs cameraMoving to be false, so callers return only after the camera
        // has settled on the new bear.
        Phone.until("the bears switch", () -> level.getActiveActor() == to && !flag(level, "cameraMoving"));
    }

    /** Walks both bears up beside the door until the level completes. */
    static void reachDoor() throws Exception
    {
        CharacterSprite[] bears = Phone.level().getActors();
        // Bear A starts at row 10, so holding 2 walks it up to row 6, beside the door at (9, 6).
        Phone.hold(Canvas.KEY_NUM2, () -> bears[0].getTileY() == 6);
        switchBears(1);
        Phone.hold(Canvas.KEY_NUM2, () -> bears[1].getTileY() == 6);
        Phone.until("the level completes", () -> flag(Phone.game(), "showingComplete"));
    }

    static void openMenu() throws Exception
    {
        Phone.command(GameScreen.menuCommand);
        // The menu counts as shown only when the current screen is the game's own menuList.
        Phone.until("the menu shows", () -> Phone.current() == field(Phone.game(), "menuList"));
    }

    @Test
    public void startShowsTheTitleAndItsMenu() throws Exception
    {
        Phone.start(false);
        assertTrue(Phone.current() instanceof TitleScreen);
        // Key 5 leaves the title for a List that starts with New Game.
        Phone.key(Canvas.KEY_NUM5);
        Phone.until("the menu shows", () -> Phone.current() instanceof javax.microedition.lcdui.List);
        assertArrayEquals(new String[] {"New Game", "Sound On", "High Scores", "Help", "About", "Exit"},
                          Phone.entries());
    }

    @Test
    public void theTitleShowsItsMenuFiveSecondsAfterTheSplashWhateverTheFrameTimes() throws Exception
    {
        Phone.start(false);
        TitleScreen title = (TitleScreen) Phone.current();
        // With the screen paused, update is fed by hand. If there is a splash, 4000 ms passes it,
        // and resetElapsed starts the count again from zero.
        title.pause();
        if (field(title, "splashImage") != null)
            title.update(4000, 0);
        title.resetElapsed();
        // Three frames of 1200 ms add up to 3600 ms, which keeps the title. One more of 1500 ms
        // makes 5100 ms, which passes five seconds.
        for (int i = 0; i < 3; ++i)
            title.update(1200, 0);
        assertSame(title, Phone.current());
        title.update(1500, 0);
        Phone.until("the menu shows", () -> Phone.current() instanceof javax.microedition.lcdui.List);
    }

    @Test
    public void newGameLoadsLevelZeroAndPagesItsIntro() throws Exception
    {
        Phone.newGame();
        Level level = Phone.running();
        assertEquals(0, level.getCurrentLevel());
        assertEquals(6, track());
        Object dialog = field(level, "dialog");
        // The intro comes in pages: Bruno's line opens it, and once messageStep reaches 1 after
        // presses of 5, Bella's line leads.
        assertTrue(((String[]) field(dialog, "lines"))[0].startsWith("Bruno:"));
        Phone.fiveUntil("the next page", () -> Integer.valueOf(1).equals(field(level, "messageStep")));
        assertTrue(((String[]) field(dialog, "lines"))[0].startsWith("Bella:"));
        skipIntro();
    }

    @Test
    public void playALevel() throws Exception
    {
        Phone.newGame();
        skipIntro();
        Level level = Phone.level();
        CharacterSprite a = level.getActors()[0];
        CharacterSprite b = level.getActors()[1];
        // The hold is measured in level time rather than wall time, so a blocked bear still lets
        // the clock run.
        int time = level.getTimeLeft();

        // water on the left stops bear A, ground above lets it go
        Phone.hold(Canvas.KEY_NUM4, () -> level.getTimeLeft() < time - 500);
        // The tile X is still 8 after more than 500 ms of holding 4, so the water to the left
        // stopped bear A.
        assertEquals(8, a.getTileX());
        Phone.hold(Canvas.KEY_NUM2, () -> a.getTileY() == 9);
        Phone.hold(Canvas.KEY_NUM8, () -> a.getTileY() == 10);
        assertTrue(level.getTimeLeft() < time);

        // bear A pushes the stone below it into the water
        Phone.key(Canvas.KEY_NUM5);
        // The stone below bear A at (8, 11) rolls down into the water cell (8, 12), which must
        // then read tile 31.
        Phone.until("the stone fills the water", () -> level.getTile(8, 12) == 31);

        // bear B places a vent below it, a wall stops it, a bonus tile counts
        switchBears(1);
        Phone.key(Canvas.KEY_NUM5);
        // The arguments are kind, x and y, with kind 10 being the bears' kind in LevelTest. The
        // cell checked is (10, 11), below bear B.
        Phone.until("the vent stands", () -> level.isBlocked(10, 10, 11));
        int wall = level.getTimeLeft();
        // Bear B keeps column 10 while 6 is held, so the wall on its right holds it.
        Phone.hold(Canvas.KEY_NUM6, () -> level.getTimeLeft() < wall - 500);
        assertEquals(10, b.getTileX());
        Phone.hold(Canvas.KEY_NUM2, () -> b.getTileY() == 8);
        // Reaching row 8 collects the bonus at (10, 8): bonusCount becomes 1 and that cell then
        // reads tile 9.
        assertEquals(Integer.valueOf(1), field(Phone.game(), "bonusCount"));
        assertEquals(9, level.getTile(10, 8));

        // bear A crosses the new bridge into the bean bot's corridor
        switchBears(0);
        // Bear A walks down over the filled water to row 13, and waiting for the creature to meet
        // it costs one life.
        Phone.hold(Canvas.KEY_NUM8, () -> a.getTileY() == 13);
        Phone.until("the creature reaches bear A", () -> CharacterSprite.getLives() == 2);
        assertEquals(2, track());
    }

    @Test
    public void bothBearsBesideTheDoorCompleteTheLevel() throws Exception
    {
        GameCallback game = Phone.newGame();
        skipIntro();
        reachDoor();
        String[] lines = resultLines(game);
        assertEquals("Level complete!", lines[0]);
        int time = Integer.parseInt(lines[1].substring("Time bonus ".length()));
        assertEquals("Bonus 20", lines[2]);
        assertEquals("Lives bonus 60", lines[3]);
        assertEquals("Total " + (time + 80), lines[4]);
        assertEquals(time + 80, game.getTotalScore());
        assertEquals(5, track());
        // Pressing 5 moves past the result, and level 1 then loads with levelNumber 1.
        Phone.fiveUntil("the next level loads", () -> Phone.level().getCurrentLevel() == 1);
        Phone.running();
        assertEquals(Integer.valueOf(1), field(game, "levelNumber"));
    }

    @Test
    public void aFailedLevelShowsItsResultAndStartsAgain() throws Exception
    {
        GameCallback game = Phone.newGame();
        skipIntro();
        synchronized (game)
        {
            // One unit of time left, set under the game's lock, makes the time run out during the
            // next updates.
            Phone.level().setTimeLeft(1);
        }
        Phone.until("the time is up", () -> flag(game, "showingFailed"));
        assertEquals("Time is up!", resultLines(game)[0]);
        assertEquals("Score 0", resultLines(game)[4]);
        assertEquals(1, track());
        synchronized (game)
        {
            // Lowering the lives to 1 first shows that the restart puts them back to 3.
            CharacterSprite.setLives(1);
        }
        // An introStep of -1 together with showingFailed being false marks the level as running
        // again.
        Phone.fiveUntil("the level starts again", () -> !flag(game, "showingFailed")
                                                       && Integer.valueOf(-1).equals(field(game, "introStep")));
        assertEquals(0, Phone.level().getCurrentLevel());
        assertEquals(3, CharacterSprite.getLives());

        skipIntro();
        synchronized (game)
        {
            CharacterSprite.setLives(1);
            // The flag is checked straight after the hit, without waiting, so it is the hit itself
            // that ends the level with the caught message.
            Phone.level().getActors()[1].hit();
        }
        assertTrue(flag(game, "showingFailed"));
        assertEquals("The bears were caught!", resultLines(game)[0]);
    }

    @Test
    public void completingLevel29PlaysTheOutroAndScores() throws Exception
    {
        // Best and saved level 29 let Resume load level 29, where track 4 is expected.
        GameMIDlet midlet = Phone.startWithProgress(29, 29);
        Phone.command(GameScreen.resumeCommand);
        Level level = Phone.running();
        GameCallback game = Phone.game();
        assertEquals(29, level.getCurrentLevel());
        Phone.until("the in-game track of levels 20 on plays", () -> track() == 4);
        reachDoor();
        // After the door, presses of 5 lead to the outro, which speaks with track 0. Further
        // presses bring state 0, the title, with track 7.
        Phone.fiveUntil("the outro plays", () -> flag(game, "outroPlaying"));
        assertTrue(level.isSpeaking());
        assertEquals(0, track());
        Phone.fiveUntil("the title returns", () -> Integer.valueOf(0).equals(field(midlet, "state")));
        Phone.until("the title track plays", () -> track() == 7);
        assertTrue(game.getTotalScore() > 0);
        // The final total must be stored in the score table at getScore(0, 0).
        assertEquals(game.getTotalScore(), midlet.scoreTable.getScore(0, 0));
    }

    @Test
    public void theInGameMenuPausesTheGame() throws Exception
    {
        GameCallback game = Phone.newGame();
        skipIntro();
        openMenu();
        // The game is paused while the menu shows, so time left may only drop after the menu
        // closes; both the close command and the Resume entry are checked.
        assertTrue(game.isPaused());
        assertArrayEquals(new String[] {"Resume", "New Game", "Sound On", "High Scores", "Help", "About", "Exit"},
                          Phone.entries());
        int time = Phone.level().getTimeLeft();
        Phone.command((Command) field(game, "closeMenuCommand"));
        Phone.until("the game runs on", () -> Phone.current() == game && Phone.level().getTimeLeft() < time);

        openMenu();
        int paused = Phone.level().getTimeLeft();
        Phone.select("Resume");
        Phone.until("the game runs on", () -> Phone.current() == game && Phone.level().getTimeLeft() < paused);
    }

    @Test
    public void exitSavesProgressThatResumeContinues() throws Exception
    {
        Phone.newGame();
        skipIntro();
        reachDoor();
        Phone.fiveUntil("level 1 loads", () -> Phone.level().getCurrentLevel() == 1);
        Phone.running();
        openMenu();
        Phone.select("Exit");
        Phone.until("the game ends", () -> flag(Phone.midlet, "destroyed"));
        RecordStore store = RecordStore.openRecordStore("BreakoutBears", false);
        // The store holds {1, 1}, the best and saved level in the order startWithProgress writes
        // them, after finishing level 0.
        assertArrayEquals(new byte[] {1, 1}, store.getRecord(1));
        store.closeRecordStore();

        // start(true) keeps that store, so the title menu lists Resume first, and it loads level
        // 1.
        Phone.start(true);
        Phone.key(Canvas.KEY_NUM5);
        Phone.until("the menu shows", () -> Phone.current() instanceof javax.microedition.lcdui.List);
        assertEquals("Resume", Phone.entries()[0]);
        Phone.select("Resume");
        assertEquals(1, Phone.running().getCurrentLevel());
    }

    @Test
    public void newGameAfterProgressSelectsAWorld() throws Exception
    {
        Phone.startWithProgress(7, 7);
        Phone.command(GameScreen.startCommand);
        Phone.until("the worlds show", () -> Phone.current() == Phone.game().getLevelList());
        // Progress up to level 7 offers two worlds, and World 2 starts at level 5.
        assertArrayEquals(new String[] {"World 1", "World 2"}, Phone.entries());
        Phone.select("World 2");
        assertEquals(5, Phone.running().getCurrentLevel());

        openMenu();
        Phone.select("New Game");
        Phone.until("the worlds show", () -> Phone.current() == Phone.game().getLevelList());
        // Back from the world list returns to the title, state 0.
        Phone.command(Phone.game().getBackCommand());
        Phone.until("the title returns", () -> Integer.valueOf(0).equals(field(Phone.midlet, "state")));
    }

    @Test
    public void aQualifyingScoreIsKeptInTheHighScores() throws Exception
    {
        GameCallback game = Phone.newGame();
        skipIntro();
        switchBears(1);
        CharacterSprite b = Phone.level().getActors()[1];
        // Bear B walks up to the bonus at row 8, so the failed level still scores 20.
        Phone.hold(Canvas.KEY_NUM2, () -> b.getTileY() == 8);
        synchronized (game)
        {
            Phone.level().setTimeLeft(1);
        }
        Phone.until("the time is up", () -> flag(game, "showingFailed"));
        assertEquals("New high score!", resultLines(game)[4]);

        Phone.start(true);
        Phone.command(GameScreen.scoresCommand);
        Phone.until("the scores show", () -> Phone.current() instanceof Form);
        Form form = (Form) Phone.current();
        assertEquals("High Scores", form.getTitle());
        // The table has six rows: the new score first with the game's date, and the empty rows
        // shown as -.-.- with 0.
        assertEquals("1. " + game.getDateString() + " - 20\n2. -.-.- - 0\n3. -.-.- - 0\n"
                     + "4. -.-.- - 0\n5. -.-.- - 0\n6. -.-.- - 0\n", ((StringItem) form.get(0)).getText());
    }

    @Test
    public void helpAndAboutReturnToTheirScreen() throws Exception
    {
        Phone.start(false);
        TitleScreen title = (TitleScreen) Phone.current();
        Command[] commands = {GameScreen.helpCommand, GameScreen.aboutCommand};
        // The opening of each form's text, matched by index to the commands.
        String[] texts = {"Get both bears out", "Breakout Bears v1.0.1"};
        for (int i = 0; i < 2; ++i)
        {
            Phone.command(commands[i]);
            Phone.until("the form shows", () -> Phone.current() instanceof Form);
            Form form = (Form) Phone.current();
            assertEquals(commands[i].getLabel(), form.getTitle());
            assertTrue(((StringItem) form.get(0)).getText().startsWith(texts[i]));
            Phone.command(GameScreen.okCommand);
            // OK returns to the very same title object, not to a new one.
            Phone.until("the title returns", () -> Phone.current() == title);
        }
    }

    @Test
    public void theSoundChoiceIsKeptForTheNextStart() throws Exception
    {
        Phone.start(false);
        Phone.key(Canvas.KEY_NUM5);
        Phone.until("the menu shows", () -> Phone.current() instanceof javax.microedition.lcdui.List);
        // Choosing Sound On turns music off, the entry reads Sound Off, and byte 1 of record 1 in
        // AppData becomes 0.
        Phone.select("Sound On");
        assertTrue(Arrays.asList(Phone.entries()).contains("Sound Off"));
        assertEquals(Boolean.FALSE, field(Music.class, "enabled"));
        RecordStore store = RecordStore.openRecordStore("AppData", false);
        assertEquals(0, store.getRecord(1)[1]);
        store.closeRecordStore();

        // The choice survives a restart that keeps the stores, and choosing again turns music back
        // on.
        Phone.start(true);
        assertEquals(Boolean.FALSE, field(Music.class, "enabled"));
        Phone.key(Canvas.KEY_NUM5);
        Phone.until("the menu shows", () -> Phone.current() instanceof javax.microedition.lcdui.List);
        Phone.select("Sound Off");
        assertTrue(Arrays.asList(Phone.entries()).contains("Sound On"));
        assertEquals(Boolean.TRUE, field(Music.class, "enabled"));
    }

    @Test
    public void exitEndsTheMIDlet() throws Exception
    {
        GameMIDlet midlet = Phone.start(false);
        Phone.command(GameScreen.exitCommand);
        // Exit must lead to the MIDlet's own destroyed flag being set.
        Phone.until("the MIDlet ends", () -> flag(midlet, "destroyed"));
    }
}
