import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** 
 * A simple canvas splash and title screen that gives the user the option
 * of beginning the game and shows the help, scores and about forms.
 */
public class TitleScreen extends GameScreen {
	
	/** 
	 * Main menu high scores. 
	 */
	private ScoreTable scoreTable;
	
	/** 
	 * Setting this to true causes the image to be redrawn on the next
	 * paint call. The paint method should set this to false after drawing.
	 */
	private boolean needsRedraw = true;
	
	/** 
	 * The background title image. 
	 */
	private Image titleImage;
	
	/**
	 * Displays the help, score and about texts.
	 */
	private Form form;
	
	/**
	 * The menu screen, refreshed when the sound setting changes and used
	 * to format scores.
	 */
	private MenuScreen menuScreen;
	
	/** 
	 * True to flag that the menu has already been shown and the timer should
	 * be ignored.
	 */
	private boolean menuShown = false;

	/**
	 * The help text to show for the title screen.
	 */
	private String helpText;
	
	private boolean firstFrame = true;

	/** 
	 * True after a command option has been selected.
	 */
	private boolean choiceMade;
	
	/**
	 * The screen to return to from the form screen.
	 */
	private Displayable returnScreen;

	/** 
	 * A value indicating what selection was made.
	 * 
	 * 0. No choice made.
	 * 1. For a new game.
	 * 2. To resume a game.
	 */
	private int pendingChoice;
	
	// Time elapsed since the screen started
	private int elapsed = 0;
	
	// Image displaying splash screen
	private Image splashImage;
	
	// The current animation frame of the title splash.
	private int animFrame;
	private int frameTicks;
	
	/**
	 * Set the text displayed for the help menu.
	 */
	public void setHelpText(String text) {
		helpText = text;
	}
	
	/**
	 * Set the menu screen that is refreshed when settings change and that
	 * formats scores.
	 * @param menuScreen The menu screen.
	 */
	public void setMenuScreen(MenuScreen menuScreen) {
		this.menuScreen = menuScreen;
	}
	
	/**
	 * Passes the pending choice on to the MIDlet and flags that a choice
	 * has been made.
	 */
	private void applyChoice() {
		// true starts a new game and false resumes. pendingChoice is then cleared, so a choice is
		// passed on only once.
		midlet.requestGame(pendingChoice == 1);
		
		// Flag that the choice has been made
		choiceMade = true;
		pendingChoice = 0;
	}

	public void onMenuClosed() {
		// Reset splash timer and continue
		elapsed = 0;
	}
		
	/**
	 * Handles the title screen commands.
	 */
	public synchronized void commandAction(Command command, 
			Displayable displayable) {
		// The base handles the menu soft key and forwards menu selections to the listener. When
		// that listener is this screen, the selected command arrives here in a nested call, and
		// the original command then matches none of the branches below.
		super.commandAction(command, displayable);
		if(command == GameScreen.exitCommand) {
			midlet.requestDestroy();
		}
		
		// See if the user has cancelled the info screen
		else if(displayable == form &&
				command == GameScreen.okCommand) {
			// okCommand is shared by every form, so it is matched together with the form that sent
			// it. Returning to the title restarts the countdown, which delays the automatic menu
			// by another 5 seconds.
			Display display = Display.getDisplay(midlet);
			// If the form was opened from the title screen, reset the 
			// splash timer.
			if(returnScreen == this)
				elapsed = 0;
			display.setCurrent(returnScreen);
			returnScreen = null;
			form = null;
		}
		
		// Start a new game or resume one
		else if(command == GameScreen.startCommand) {
			pendingChoice = 1;
			applyChoice();
		}
		else if(command == GameScreen.resumeCommand) {
			pendingChoice = 2;
			applyChoice();
		}
		
		// Show the help screen
		else if(command == GameScreen.helpCommand) {
			form = new Form("");
			form.addCommand(GameScreen.okCommand);
			form.setCommandListener(this);
			form.setTitle(midlet.getText(1));
			form.append(helpText);
			Display display = Display.getDisplay(midlet);
			returnScreen = display.getCurrent();
			display.setCurrent(form);
		}
		
		// Show the high scores
		else if(command == GameScreen.scoresCommand) {
			showScores(Display.getDisplay(midlet).getCurrent());
		}
		
		// Show the about box
		else if(command == GameScreen.aboutCommand) {
			form = new Form("");
			form.addCommand(GameScreen.okCommand);
			form.setCommandListener(this);
			form.setTitle(midlet.getText(11));
			form.append("Breakout Bears v1.0.1\nCopyright 2004 Example Games\nwww.games.example\nsupport@games.example");
			Display display = Display.getDisplay(midlet);
			returnScreen = display.getCurrent();
			display.setCurrent(form);
		}
		
		// Change sound setting
		else if(command == GameScreen.soundOnCommand || 
				command == GameScreen.soundOffCommand) {
			// Toggles between 0 and 1: 1 becomes 2 % 2 = 0, and 0 becomes 1.
			++settings[1];
			settings[1] %= 2;
			// Both screens hold sound commands, so both are refreshed before the new value is
			// saved.
			refreshCommands();
			menuScreen.refreshCommands();
			Music.setEnabled(settings[1] == 1);
			
			// Save settings
			saveSettings();
		}
	}
	
	/**
	 * Renders the scores data store to a string and shows it in a form.
	 * @param startScreen The screen to return to.
	 */
	private void showScores(Displayable startScreen) {
		form = new Form("");
		form.addCommand(GameScreen.okCommand);
		form.setCommandListener(this);
		form.setTitle(midlet.getText(2));
		String strScoreTable = "";
		if(scoreTable != null) {
			// Only level 0 is listed, and entries are numbered from 1. With no score table the
			// form stays empty.
			for(int i = 0, level = 0; i < scoreTable.getColumns(); i++) {
				strScoreTable = new StringBuffer().append(strScoreTable)
					.append(i+1).append(". ")
					.append(scoreTable.getName(level, i)).append(" - ")
					.append(menuScreen.formatScore(
					scoreTable.getScore(level, i))).append("\n").toString();
			}
		}
		form.append(strScoreTable);
		returnScreen = startScreen;
		Display.getDisplay(midlet).setCurrent(form);
	}

	/** 
	 * Overrides the default init method to load required resources into memory.
	 */		
	public void init(Object arg) throws Exception {
		super.init(arg);  // The base method must be called
		
		// Load splash image
		try {
			// Without the splash image, update goes straight to the title phase.
			splashImage = Image.createImage("/splash.png");
		}
		catch(Exception e) {
			splashImage = null;
		}
	}

	/**
	 * Set the table of scores to be displayed in the scores form.
	 * @param scoreTable The table of scores to be drawn to the form.
	 */
	public void setScoreTable(ScoreTable scoreTable) {
		this.scoreTable = scoreTable;
	}
	
	/**
	 * Prepares the view for a new turn. 
	 */
	public void start() {
		
		// Reload image if necessary
		try
		{
			// A load failure is ignored, leaving drawSplash with nothing to draw.
			titleImage = Image.createImage("/title.png");
		}
		catch(Exception e){}
		
		// Reset choice
		pendingChoice = 0;
		choiceMade = false;
		needsRedraw = true;
		
		// Start screen and game loop
		super.start();
	}
	
	public void resetElapsed() {
		elapsed = 0;
	}
	
	/**
	 * Advances the splash timer, shows the menu once the title has been
	 * displayed for a while and starts the title music.
	 */
	public void update(int time, int totalTime) {
		try {
			// Advance the animation frame
			frameTicks += time;
			// With 20 ms frames, 20 is not greater than 20, so the frame advances every second
			// update.
			if(frameTicks > 20) {
				frameTicks = 0;
				++animFrame;
			}
			
			// Increment timer
			elapsed += time;

			// Start displaying the title after the time allowed for the
			// splash screen
			if(splashImage != null) {
				// Forces a redraw on each update during the splash, so drawSplash's blank, image
				// and blank phases appear as elapsed passes 1000 and 3000 ms. At 4000 ms the
				// splash is dropped and elapsed restarts for the title.
				needsRedraw = true;
				
				// Wait until the time is up
				if(elapsed < 4000)
					return;
				
				// No longer show the splash screen
				splashImage = null;
				
				// Reset the elapsed time
				elapsed = 0;
			}
			
			// Show the menu after the specified amount of time
			if(elapsed >= 5000 && elapsed - time < 5000) {
				// Fires only on the update where elapsed crosses 5000 ms, so the menu appears once
				// per countdown. onMenuClosed, the form handler and resetElapsed restart the
				// countdown, while stop and skipSplash set elapsed far beyond it.
				if(menuShown == false)
					showMenu();
			}
			
			// Start playing the title music
			if(firstFrame) {
				firstFrame = false;
				Music.playTitle();
			}
			
			switch(pendingChoice) {
				case 1: // New game
				case 2: // Resume
					break;
					
				default:
					// This sleep runs inside gameLoop's measured frame, so it uses up 10 ms of the
					// 20 ms frameDelay rather than adding to it.
					Thread.sleep(10);
			}
		}
		catch(Exception e) {
		}
	}

	/**
	 * Update the display.
	 * @param graphics A clipped and translated graphics object.
	 */
	public void drawGame(Graphics graphics) {
		
		// Clear the screen before redrawing
		if(needsRedraw) {
			if(Display.getDisplay(midlet).isColor()) 
    			graphics.setColor(0, 0, 0);
			else
				graphics.setColor(255, 255, 255);
			graphics.fillRect(0, 0, getWidth(), getHeight());
		}
		
		// Only draw the images when a redraw is needed
		if(needsRedraw) {
			needsRedraw = false;
			// Later paints draw nothing until start, showNotify or the splash phase flags a
			// redraw. drawSplash draws nothing, not even the splash, when the title image is
			// missing.
			drawSplash(graphics);
		}
	}
	
	/**
	 * Draw the splash or title image centred on the screen.
	 * @param graphics
	 */
	private void drawSplash(Graphics graphics) {
		
		// If the title has been flushed from the heap, bail
		if(titleImage == null)
			return;
		
		// Otherwise get the image position
		int xOrigin = (getWidth() - 128) / 2;
		// The images are placed in a 128 by 111 area centred on the screen. The origin goes
		// negative on smaller screens.
		int yOrigin = (getHeight() - 111) / 2;
		if(splashImage != null) {
			
			// After three seconds, blank the screen
			if(elapsed >= 3000) {
				// From 3000 ms until the 4000 ms handover the screen is blank. Before 1000 ms
				// nothing is drawn over the cleared screen either.
				if(Display.getDisplay(midlet).isColor()) 
		  			graphics.setColor(0, 0, 0);
				else
		  			graphics.setColor(255, 255, 255);
				graphics.fillRect(0, 0, getWidth(), getHeight());
			}
			
			else if(elapsed >= 1000) {
				
				// Draw the splash centred
				int xSplash = (128 - splashImage.getWidth()) / 2;
				int ySplash = (111 - splashImage.getHeight()) / 2;
				graphics.drawImage(splashImage, xOrigin + xSplash, 
						yOrigin + ySplash, Graphics.TOP | Graphics.LEFT);
			}
			
			return;
		}
	
		// Draw the title
		int xSplash = xOrigin + (128 - titleImage.getWidth()) / 2;
		int ySplash = yOrigin + (111 - titleImage.getHeight()) / 2;
		graphics.drawImage(titleImage, xSplash, ySplash, Graphics.TOP | Graphics.LEFT);
		
	}
	
	/**
	 * Any key press shows the menu.
	 */
	public void handleKeyPressed(int keyCode, int keyAction) {
		// Any key, even during the splash, brings up the menu at once.
		showMenu();
	}
	
	/**
	 * When the screen resumes from the background, force a redraw.
	 */
	public void showNotify() {
		super.showNotify();
		needsRedraw = true;
	}
	
	/**
	 * Overrides the stop method to stop the music and free the images.
	 */
	public void stop() {
		super.stop();
		// Also pushes elapsed past the 5000 ms menu trigger and drops both images. start reloads
		// only the title, so the splash appears only after init.
		Music.stop();
		
		// Time expired
		elapsed = 100000;
		
		// Remove resources
		if(titleImage != null)
			titleImage = null;
		if(splashImage != null)
			splashImage = null;
	}
	
	/**
	 * Shows the scores form over this screen and ends the splash timer.
	 */
	public void skipSplash() {
		showScores(this);
		elapsed = 100000;
	}
	
	/**
	 * Returns true if a menu option was selected.
	 */
	public boolean isChoiceMade() {
		return choiceMade;
	}
}
