import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Runs the game in MicroEmulator's headless phone, in this JVM, and sends it
 * input the way the phone does: key codes through the display, commands to
 * the listener of the current screen, List selections.
 */
public class Phone
{
    static GameMIDlet midlet;

    /**
     * Starts the game as the phone does; keepStores keeps the record stores
     * of the previous run. The statics that a new VM starts without are reset.
     */
    static GameMIDlet start(boolean keepStores) throws Exception
    {
        stop();
        // The settings {1, 1, 1} stand in for a missing settings record; a kept AppData record
        // still overrides them.
        GameScreen.startCommand = null;
        GameScreen.settings = new byte[] {1, 1, 1};
        GameScreen.resumeEnabled = false;
        GameScreen.menuRequested = false;
        GameScreen.resumeRequested = false;
        // The first start boots the emulator with the system class loader, so the statics the
        // tests set and read are the game's own.
        if (MIDletBridge.getMicroEmulator() == null)
            Headless.main(new String[] {"--usesystemclassloader", "GameMIDlet"});
        else
        {
            if (!keepStores)
                MIDletBridge.getRecordStoreManager().deleteStores();
            ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        }
        // A MIDlet other than the last one, so the destroyed one is not taken for the new start.
        until("the MIDlet starts", () -> MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet
                                         && MIDletBridge.getCurrentMIDlet() != midlet);
        midlet = (GameMIDlet) MIDletBridge.getCurrentMIDlet();
        until("the title shows", () -> Integer.valueOf(0).equals(field(midlet, "state"))
                                       && current() instanceof TitleScreen);
        return midlet;
    }

    /** Ends the running game as its Exit does. */
    static void stop() throws Exception
    {
        if (midlet != null)
        {
            midlet.requestDestroy();
            // Waits for the game thread to end, so two game loops never run at once.
            Thread thread = (Thread) field(midlet, "thread");
            until("the game ends", () -> thread == null || !thread.isAlive());
        }
    }

    /** Starts the game over a progress record of best and saved level. */
    static GameMIDlet startWithProgress(int best, int saved) throws Exception
    {
        start(false);
        // The first start only boots the emulator; the progress record must exist before the start
        // that reads it.
        stop();
        MIDletBridge.getRecordStoreManager().deleteStores();
        RecordStore store = RecordStore.openRecordStore("BreakoutBears", true);
        // Best and saved level, as the two bytes of record 1.
        store.addRecord(new byte[] {(byte) best, (byte) saved}, 0, 2);
        store.closeRecordStore();
        return start(true);
    }

    /** Starts a new game from the title and waits for level 0's intro speech. */
    static GameCallback newGame() throws Exception
    {
        start(false);
        command(GameScreen.startCommand);
        // Level 0 speaks its intro once the game is the current screen.
        until("level 0 speaks", () -> current() == game() && level() != null && level().isSpeaking());
        return game();
    }

    /** Waits until the game runs its current level, after loading it. */
    static Level running() throws Exception
    {
        until("a level runs", () -> current() == game() && level() != null
                                    && Integer.valueOf(-1).equals(field(game(), "introStep")));
        return level();
    }

    /**
     * Level n of a new game with the game loop paused, so that a test steps
     * the level itself with fixed deltas.
     */
    static Level pausedLevel(int n) throws Exception
    {
        GameCallback game = newGame();
        fiveUntil("the intro ends", () -> !level().isSpeaking());
        // The loop is paused, so only step() moves the level; the changes below are made under the
        // game's lock.
        game.pause();
        Level level = level();
        synchronized (game)
        {
            level.setStartLevel(n);
            level.begin();
            level.stopDialog();
        }
        return level;
    }

    static void step(Level level, int frames)
    {
        for (int i = 0; i < frames; ++i)
            level.update(30);
    }

    static GameCallback game()
    {
        return (GameCallback) field(midlet, "game");
    }

    static Level level()
    {
        return (Level) field(game(), "level");
    }

    static DisplayAccess display()
    {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    static Displayable current()
    {
        return Display.getDisplay(midlet).getCurrent();
    }

    static void key(int code)
    {
        // A full press: pressed, then released.
        display().keyPressed(code);
        display().keyReleased(code);
    }

    /** Holds a key until the condition holds. */
    static void hold(int code, BooleanSupplier condition) throws Exception
    {
        display().keyPressed(code);
        until("the key takes effect", condition);
        display().keyReleased(code);
    }

    /** Presses 5 until the condition holds. */
    static void fiveUntil(String what, BooleanSupplier condition) throws Exception
    {
        // Key 5 is pressed only while the condition is false, once per poll.
        until(what, () -> {
            if (condition.getAsBoolean())
                return true;
            key(Canvas.KEY_NUM5);
            return false;
        });
    }

    /** Sends a command to the current screen's listener. */
    static void command(Command command)
    {
        display().commandAction(command, current());
    }

    /** Selects the entry with this label in the current List. */
    static void select(String label)
    {
        List list = (List) current();
        for (int i = 0; i < list.size(); ++i)
            if (list.getString(i).equals(label))
            {
                list.setSelectedIndex(i, true);
                command(List.SELECT_COMMAND);
                return;
            }
        throw new AssertionError("no entry " + label);
    }

    static String[] entries()
    {
        List list = (List) current();
        String[] entries = new String[list.size()];
        for (int i = 0; i < entries.length; ++i)
            entries[i] = list.getString(i);
        return entries;
    }

    /** Waits up to ten seconds for the condition. */
    static void until(String what, BooleanSupplier condition) throws Exception
    {
        // Polls every 5 ms for up to 10000 ms.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean())
        {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting until " + what);
            Thread.sleep(5);
        }
    }

    /** Reads a private field of the game's own classes (owner may be a class). */
    static Object field(Object owner, String name)
    {
        Class<?> c = owner instanceof Class ? (Class<?>) owner : owner.getClass();
        // Walks up the superclasses, so inherited fields are found too.
        for (; c != null; c = c.getSuperclass())
            try
            {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                // For a static field get ignores the object, so passing the Class works.
                return f.get(owner);
            }
            catch (NoSuchFieldException ex)
            {}
            catch (IllegalAccessException ex)
            {
                throw new AssertionError(ex);
            }
        throw new AssertionError("no field " + name);
    }
}
