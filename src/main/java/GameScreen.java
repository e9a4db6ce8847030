import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

/** 
 * An extension of the Canvas class providing methods for thread 
 * management and input handling.
 */
public class GameScreen extends Canvas implements CommandListener {
	
	/** 
	 * State indicating if the game is paused. 
	 */
	private boolean paused = true;
	
	/** 
	 * The parent MIDlet.
	 */
	protected GameMIDlet midlet;
	
	/**
	 * True while the screen is running and the game is drawn.
	 */
	public boolean active = false;
	
	/**
	 * Rough frame timing: a rolling average of the most recent frame times.
	 */
	private int[] frameTimes = new int[5];
	private int averageFrameTime = 20;
	private int frameIndex;
	private int frameDelay;
	private int maxFrameDelta = 500;
	private int totalTime;
	
	// Commands that apply to the current screen
	public static Command startCommand;
	public static Command resumeCommand;
	public static Command helpCommand;
	public static Command exitCommand; 
	public static Command okCommand;
	public static Command aboutCommand;
	public static Command soundOnCommand;
	public static Command soundOffCommand;
	public static Command scoresCommand;
	public static Command optionsCommand;
	public static Command menuCommand;
	
	/*
	 * Persistent settings, stored as an ordered list of bytes.
	 * Index 1 holds the sound flag: 1 = enabled, other = disabled.
	 */
	public static byte[] settings = {
		1,
		1,
		1
	};
	
	public byte soundState;  // Used to detect changes in the sound state setting
	public static boolean resumeEnabled = false;  // Enables/disables the resume option
	
	// Menu commands
	private List menuList;
	private Vector commands;
	private Command closeMenuCommand;  // Command to close the menu
	private Command selectCommand;  // Passes the selected menu entry on to the listener
	private CommandListener listener;  // Derived screen's listener
	
	// Menu toggle flags
	public static boolean menuRequested = false;
	public static boolean resumeRequested = false;
	
	// Time of the last game loop (used to calculate time between frames)
	private long lastTime;

	/** 
	 * Constructor. 
	 */	
	public GameScreen() {
		frameDelay = 20;
	}
	
	/**
	 * Set a reference to the app that can be used by sub classes. This must
	 * be called before init.
	 * @param midlet A reference to the parent MIDlet.
	 */
	public void setMidlet(GameMIDlet midlet) {
		this.midlet = midlet;
	}
	
	/** 
	 * Creates new elements on the menu. 
	 * <p>
	 * Remember to call super.init at the start of the inherited classes 
	 * init method when overriding or the commands will not be initialised
	 * properly.
	 */	
	public void init(Object arg) throws Exception {

		// Initialise in-game menu
		closeMenuCommand = new Command(midlet.getText(5), Command.BACK, 2);
		selectCommand = new Command(midlet.getText(19), Command.OK, 2);
		menuList = new List("Breakout Bears", List.IMPLICIT);
		menuList.addCommand(closeMenuCommand);
		menuList.addCommand(selectCommand);
		menuList.setCommandListener(this);
		commands = new Vector();
		
		// If this is a new instance of the class, load new settings
		if(startCommand == null) {  // This could be any of the persistent commands
			
			// Read settings from storage
			try {
				RecordStore recordStore = RecordStore.openRecordStore("AppData", true);
				if(recordStore.getNumRecords() == 0) {
					// RMS numbers records from 1, so the defaults written to an empty store become
					// record 1, the id that getRecord and saveSettings use.
					recordStore.addRecord(settings, 0, settings.length);
				}
				else {
					// The array is replaced by the stored record. It must be at least two bytes
					// long, because index 1 is read below and throughout.
					settings = recordStore.getRecord(1);
				}
				recordStore.closeRecordStore();
				recordStore = null;
			}
			catch(Exception e) {
				// Report the error
				e.printStackTrace();
			}
			
			// Activate music if necessary
			Music.setEnabled(settings[1] == 1);
			
			// Configure the sound command enumeration
			soundState = settings[1];
			
			// Setup commands
			optionsCommand = new Command(midlet.getText(4), Command.OK, 1);
			okCommand = new Command(midlet.getText(5), Command.BACK, 2);
			resumeCommand = new Command(midlet.getText(0), Command.SCREEN, 1);
			startCommand = new Command(midlet.getText(10), Command.SCREEN, 2);
			scoresCommand = new Command(midlet.getText(2), Command.SCREEN, 5);
			helpCommand = new Command(midlet.getText(1), Command.SCREEN, 6);
			soundOnCommand = new Command(midlet.getText(14) + midlet.getText(12), Command.SCREEN, 3);
			soundOffCommand = new Command(midlet.getText(14) + midlet.getText(13), Command.SCREEN, 3);
			aboutCommand = new Command(midlet.getText(11), Command.SCREEN, 7);
			exitCommand = new Command(midlet.getText(3), Command.EXIT, 8);
			menuCommand = new Command(midlet.getText(18), Command.SCREEN, 1);
		}
		
		// Add commands common to all screens
		super.addCommand(menuCommand);
		addCommand(startCommand);
		addCommand(helpCommand);
		addCommand(scoresCommand);
		if(GameScreen.settings[1] == 1)
			addCommand(soundOnCommand);
		else
			addCommand(soundOffCommand);
		// Records which sound command is now in the list, so refreshCommands can tell when the
		// setting has changed since.
		soundState = GameScreen.settings[1];
		if(aboutCommand != null)
			addCommand(aboutCommand);
		addCommand(exitCommand);
	}

	/**
	 * Hook for subclasses. The base method does nothing.
	 */
	public void onExit() {
	}

	/**
	 * Draws the current graphics onto the screen. 
	 */
	public void drawGame(Graphics graphics) {
	}
	
	/** 
	 * Handles a single key press.
	 * <p>
	 * Base method does nothing, removing the need to call the super method.
	 * @param keyCode Integer defining a keypad key, obtained by calling
	 * getKeyCode().
	 * @param keyAction Integer defining game actions such as UP and DOWN.
	 */	
	public void handleKeyPressed(int keyCode, int keyAction) {
	}
	
	/** 
	 * Handles a key release.
	 */	
	public void handleKeyReleased(int keyCode, int keyAction) {
	}
	
	/** 
	 * Handle repeating key events.
	 * @param keyCode Integer defining a keypad key, obtained by calling 
	 * getKeyCode().
	 * @param keyAction Integer defining a game action such as UP or DOWN.
	 */	
	public void handleKeyRepeated(int keyCode, int keyAction) {
	}

	/** 
	 * Start this game screen running. 
	 * <p>
	 * This sets the active state to true and unpauses the game thus resuming
	 * the game loop.
	 */	
	public void start() {
		refreshCommands();
		active = true;
		paused = false;
		// Restarts the frame average and timestamp, so the first update does not see the time
		// spent stopped.
		resetFrames();
		lastTime = System.currentTimeMillis();
	}
	
	/**
	 * Reset frame timers.
	 */
	private void resetFrames() {
		totalTime = 0;
		frameIndex = 0;
		frameTimes = new int[frameTimes.length];
		// Seeds each slot as if earlier frames had each taken frameDelay, so slot j starts at
		// (length - j) * frameDelay. With 5 slots and 20 ms that gives 100, 80, 60, 40, 20, and
		// the first averages come out near 20 instead of near 0.
		for(int i = frameTimes.length-1; i >= 0; --i) {
			for(int j = i; j >= 0; --j) {
				frameTimes[j] += frameDelay;
			}
		}
		averageFrameTime = frameDelay;
	}
	
	/**
	 * Record the time of a frame and update the average.
	 * @param delta The time in milliseconds since the frame was last
	 * painted.
	 */
	private void recordFrame(int delta) {
		// Clamps stalls, such as a suspended device or a slow first frame, so one update never
		// receives more than 500 ms.
		if(delta > maxFrameDelta)
			delta = maxFrameDelta;
		totalTime += delta;
		// Every slot adds each delta, but a slot is read and zeroed only once every
		// frameTimes.length frames. In steady state the slot being read therefore holds the sum of
		// the last five deltas. Example: deltas 30, 30, 30, 30, 40 give 160 / 5 = 32, and the
		// integer division truncates.
		for(int i = 0; i < frameTimes.length; ++i)
			frameTimes[i] += delta;
		int avg = frameTimes[frameIndex] / frameTimes.length;
		frameTimes[frameIndex] = 0;
		frameIndex = (frameIndex + 1) % frameTimes.length;
		averageFrameTime = avg;
	}

	/** 
	 * Pause the game. 
	 * <p>
	 * This suspends calls to the update method, but continues paint calls.
	 */	
	public void pause() {
		if(paused == false)
			paused = true;
	}

	/** 
	 * Resume the game. 
	 * <p>
	 * This resumes calls to the update method.
	 */	
	public void resume() {
		paused = false;
		active = true;
		refreshCommands();
		// Resets the timestamp, so time spent paused is not passed to update as one long frame.
		lastTime = System.currentTimeMillis();
	}
	
	/** 
	 * Stop the game. 
	 * <p>
	 * This sets active and pause states to false.
	 */	
	public void stop() {
		active = false;
		paused = false;
	}
	
	/**
	 * Save new settings. This assumes that the settings have already
	 * been inserted into the settings array.
	 */
	public void saveSettings() {
		try {
			// Opens without creating, so init must have created the store first. Any failure is
			// only printed, and the settings then live only in memory.
			RecordStore recordStore = RecordStore.openRecordStore("AppData", false);
			recordStore.setRecord(1, settings, 0, settings.length);
			recordStore.closeRecordStore();
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * This will update the game state with the specified amount elapsed
	 * time since this method was last called.
	 * @param time The number of milliseconds that have elapsed since this
	 * last updated.
	 * @param totalTime The total length of time that the screen has been
	 * active measured in milliseconds.
	 */
	public void update(int time, int totalTime) {
	}
	
	/**
	 * Returns true when the game is paused.
	 */
	public boolean isPaused() {
		return paused;
	}

	/** 
	 * Update the display. 
	 * <p>
	 * This method redraws the game using the drawGame method when the inherited
	 * active flag is set to true. If it is false a blank screen is drawn.
	 * Inherited classes should not override this method, rather, the drawGame
	 * method should be used.
	 */	
	public void paint(Graphics graphics) {
		// Inactive screens are cleared: black on a colour display, white on a monochrome one.
		if(active)
			drawGame(graphics);
		else {
			// Clear screen
            if(Display.getDisplay(midlet).isColor()) 
    			graphics.setColor(0, 0, 0);
            else 
    			graphics.setColor(255, 255, 255);
			graphics.fillRect(0, 0, getWidth(), getHeight());
		}
	}

	/**
	 * Calls handleKeyPressed. Inherited classes should not override this method.
	 * Pass the key code and key action on to event handlers in these methods 
	 * instead.
	 */
	protected void keyPressed(int keyCode) {
		handleKeyPressed(keyCode, getGameAction(keyCode));
	}
	
	/**
	 * Calls handleKeyReleased. Inherited classes should not override this method.
	 * Pass the key code and key action on to event handlers in these methods 
	 * instead.
	 */
	protected void keyReleased(int keyCode) {
		handleKeyReleased(keyCode, getGameAction(keyCode));
	}
	
	/**
	 * Calls handleKeyRepeated. Inherited classes should not override this method.
	 * Pass the key code and key action on to event handlers in these methods 
	 * instead.
	 */
	protected void keyRepeated(int keyCode) {
		handleKeyRepeated(keyCode, getGameAction(keyCode));
	}
	
	/**
	 * Called when the screen is hidden. Does nothing.
	 */
	public void hideNotify() {
		if(active == true && !isPaused()) {
		}
	}
	
	/**
	 * Resumes the game if previously active.
	 */
	public void showNotify() {
		// Returning to the canvas from the menu or another screen undoes the pause taken when the
		// menu was shown.
		if(active == true && isPaused())
			resume();
	}

	/** 
	 * Perform a single game cycle and update the display.
	 * When not paused, this runs the update method and repaints the screen.
	 * Afterwards it handles requests to pause and to show the menu.
	 * Any exceptions are printed with their stack trace.
	 */
	public void gameLoop() {
		// Any exception, including an interrupted sleep, is printed and ends this cycle. The next
		// call continues the loop.
		try {
			if(!isPaused()) {

				// Update screen if active
				long currentTime = System.currentTimeMillis();
				recordFrame((int) (currentTime - lastTime));
				lastTime = currentTime;
				// Subclasses get the smoothed average frame time rather than this frame's own
				// delta. totalTime is the sum of clamped deltas since the last start.
				update(averageFrameTime, totalTime);
				// While the menu list or a form covers the canvas, no repaint is requested.
				if(Display.getDisplay(midlet).getCurrent() == this) {
					repaint();
					serviceRepaints();
				}
				// Sleeps only for the rest of the 20 ms frameDelay, so the loop runs at most about
				// 50 cycles a second. A frame that overran gets no sleep.
				long left = frameDelay - (System.currentTimeMillis() - currentTime);
				if(left > 0)
					Thread.sleep(left);
			}
			else {
				// A short sleep keeps a paused loop from spinning.
				Thread.sleep(10);
			}

			// Yield to any other threads
			Thread.yield();
			
			// Pause the system after requesting a switch to the menu
			if(resumeRequested) {
				if(isPaused() == false)
					pause();
				resumeRequested = false;
			}
			
			// Show the menu if requested
			if(menuRequested) {
				if(isPaused() == false)
					pause();  // Halts processing
				showMenu();  // Display the menu
				menuRequested = false;
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Updates the state of the command to match the current state of any
	 * global settings.
	 */	
	public void refreshCommands() {
		
		// See if the sound setting has changed
		if(soundState != settings[1]) {
			// soundState 1 means the list currently holds the "on" command, so it is swapped for
			// the "off" one at the same menu position.
			if(soundState == 1)
				replaceCommand(soundOnCommand, soundOffCommand);
			else
				replaceCommand(soundOffCommand, soundOnCommand);
			soundState = settings[1];
		}
		
		/*
		 * Add or remove the "resume" command based on the resumeEnabled
		 * flag.
		 */
		if(!GameScreen.resumeEnabled)
			removeCommand(resumeCommand);
		if(GameScreen.resumeEnabled)
			addCommand(resumeCommand);
	}
	
	/**
	 * Specify if the resume command is available in the menu.
	 * @param enable true if the resume command should be available in 
	 * the menu, false otherwise.
	 */
	public static void setResumeEnabled(boolean enable) {
		resumeEnabled = enable;
	}
	
	/**
	 * Adds a new command to the menu list. The command will be added so that
	 * all commands in the list are ordered according to the priority specified 
	 * in the command.
	 * @param command The command to be added. It is ignored if it is already
	 * in the list.
	 */
	public void addCommand(Command command) {
		if(!commands.contains(command)) {
			int selection = -1;
			// Inserts before the first command with a strictly higher priority value, so commands
			// of equal priority keep the order they were added in. Example: priorities 1, 2, 5
			// plus a new 3 give 1, 2, 3, 5.
			for(int i = 0; i < commands.size(); ++i) {
				if( ((Command) commands.elementAt(i)).getPriority() >
						command.getPriority() ) {
					selection = i;
					break;
				}
			}
			if(selection == -1)
				// Add the elements to the end of the list
				commands.addElement(command);
			else
				// Add elements in place
				commands.insertElementAt(command, selection);
		}
	}
	
	/**
	 * Replaces a command in the list with another, keeping its position.
	 * @param existing The existing command. If it does not exist, the 
	 * call is ignored.
	 * @param replacement The replacement command.
	 */
	public void replaceCommand(Command existing, Command replacement) {
		int selection = -1;
		for(int i = 0; i < commands.size(); ++i)
			if(commands.elementAt(i) == existing) {
				selection = i;
				break;
			}
		if(selection != -1) {
			commands.setElementAt(replacement, selection);
			// While the menu is shown, the list entries mirror the commands vector index for
			// index. Once it is closed and emptied, only the vector changes.
			if(menuList.size() > 0)
				menuList.set(selection, replacement.getLabel(), null);
		}
	}
	
	/** 
	 * Removes a command from the menu list. 
	 */
	public void removeCommand(Command command) {
		commands.removeElement(command);
	}
	
	/**
	 * Sets the listener for the canvas commands and for commands chosen
	 * from the menu.
	 */
	public void setCommandListener(CommandListener listener) {
		super.setCommandListener(listener);
		// Kept so menu selections can be forwarded. It must be set before the user selects a menu
		// entry, because commandAction calls it without a null check.
		this.listener = listener;
	}
	
	/** 
	 * Shows the menu list by setting the inherited list as the current 
	 * display. The inherited list is populated with a list of all labels for
	 * the commands in the commands collection in their priority order.
	 */
	public synchronized void showMenu() {
		
		// Show menu if not already current
		Display display = Display.getDisplay(midlet);
		// A repeated request while the menu is up leaves the list and its current selection
		// untouched.
		if(display.getCurrent() == menuList)
			return;
		
		// Make sure that the commands are up to date
		refreshCommands();
		
		// Populate menu - no icons
		if(menuList.size() > 0)
			while(menuList.size() > 0)
				menuList.delete(0);
		// The list is rebuilt from the vector in order, so getSelectedIndex in commandAction
		// indexes the matching command.
		for(int i = 0; i < commands.size(); ++i) {
			menuList.append(((Command) commands.elementAt(i)).getLabel(), null);
		}
		
		// Display the menu
		display.setCurrent(menuList);
	}
	
	/**
	 * Called when the menu is closed.
	 */
	public void onMenuClosed() {
	}

	/**
	 * Handles menu events.
	 */
	public void commandAction(Command command, Displayable displayable) {
		if(menuCommand == command) {
			resumeRequested = true;
			// The next gameLoop cycle handles both flags and pauses the game before showing the
			// menu.
			menuRequested = true;
		}
		if((displayable == menuList && command == List.SELECT_COMMAND) ||
				command == closeMenuCommand || command == selectCommand) {			
			// Closing returns to the canvas and empties the list. Any other selection is forwarded
			// to the listener with this canvas, not the list, as the displayable.
			if(command == closeMenuCommand) {
				onMenuClosed();
				Display.getDisplay(midlet).setCurrent(this);
				while(menuList.size() > 0)
					menuList.delete(0);
			}
			else  // Handled from derived classes
				listener.commandAction((Command) commands.elementAt(
						menuList.getSelectedIndex()), this);
		}
	}
}
