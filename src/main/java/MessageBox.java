import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A simple scrolling text message box with scroll arrows and an optional
 * side image.
 */
public class MessageBox {
	
	/**
	 * The width, in pixels, of the text component of the message box. The 
	 * box wraps at this width.
	 */
	private int textWidth;
	
	/**
	 * The height, in pixels, of the text component of the message box.
	 */
	private int textHeight;
	
	/**
	 * Image strip for the side icon. One part of it is shown, depending on
	 * the mode.
	 */
	private Image sideImage;
	
	/**
	 * Image for the scroll indicator arrows.
	 */
	private Image arrowImage;
	
	/**
	 * The mode for the message box. See the mode constants of this class.
	 */
	private int mode = 0;
	
	// All of the currently set modes of the message box.
	public static final int COLOR_OPEN_LEFT_ALIGNED = 0;
	public static final int COLOR_OPEN_RIGHT_ALIGNED = 1;
	public static final int COLOR_CENTER_ALIGNED = 2;
	public static final int BW_OPEN_LEFT_ALIGNED = 3;
	public static final int BW_CENTER_ALIGNED = 4;
	
	/**
	 * The wrapped lines of text and the scrolling state.
	 */
	private int lineCount = 0;
	private String[] lines = new String[50];
	private int scrollOffset = 0;
	private int linesPerPage = 2;
	
	// True if there is a preceding page and true if there's a following page
	private boolean hasPrevious;
	private boolean hasNext;
	
// -----------------------------------------------------------------------------
	// Constructor/setup
// -----------------------------------------------------------------------------
	
	/**
	 * Constructor provides side icons.
	 * @param font The font to use when rendering the text.
	 * @param width The width, in pixels, of the text area inside the message
	 * box.
	 * @param height The height, in pixels, of the text area inside the 
	 * message box.
	 * @param arrowImage The image that contains the arrows (horizontal).
	 */
	public MessageBox(Font font, int width, int height, Image sideImage,
			Image arrowImage) {
		this.font = font;

		// Allow for insets
		textWidth = width - 10;
		textHeight = height - 20;
		this.sideImage = sideImage;
		this.arrowImage = arrowImage;
		// linesPerPage is the whole number of font lines that fit. Example: a height of 60 with a
		// 13 px font gives 40 / 13 = 3. The height must leave room for at least one line after the
		// 20-pixel inset, or linesPerPage is 0 and the division in setText fails.
		linesPerPage = textHeight / this.font.getHeight();
	}
	
	/**
	 * Constructor with no side icons.
	 * @param font The font to use when rendering the text.
	 * @param width The width, in pixels, of the text area inside the message
	 * box.
	 * @param height The height, in pixels, of the text area inside the 
	 * message box.
	 * @param arrowImage The image that contains the arrows (horizontal).
	 */
	public MessageBox(Font font, int width, int height, 
			Image arrowImage) {
		this.font = font;

		// Allow for insets
		textWidth = width - 10;
		textHeight = height - 20;
		// sideImage stays null here, so the colour modes, which draw it, need the other
		// constructor. The BW modes never touch it.
		this.arrowImage = arrowImage;
		linesPerPage = textHeight / this.font.getHeight();
	}

	/**
	 * Changes the message box mode. This determines the style to use when 
	 * rendering the box. 
	 * @param mode The mode of the message box, using the integer constants
	 * provided by this class.
	 */
	public void setMode(int mode) {
		this.mode = mode;
	}
	
	/**
	 * Add text to the message box. The characters will be wrapped 
	 * automatically. 
	 */
	public void setText(String text, boolean hasPrevious, boolean hasNext, 
			boolean scrollForward) {
		
		this.hasPrevious = hasPrevious;
		this.hasNext = hasNext;
		
		// Format lines
		lineCount = 0;
		scrollOffset = 0;
		// first is the start of the line being built, last the end of the last word that still
		// fits (-1 if none yet), and next where the search for the following space starts.
		int first = 0;
		int last = -1;
		int next = 0;
		while(first < text.length()) {
			
			// This is the end of the current word
			int endOfWord = text.indexOf(' ', next);  // Start after terminator
			
			// If we've hit the end of the last word, set it to the length
			if(endOfWord == -1)
				endOfWord = text.length();
			
			// This is the largest line that can be wrapped
			String lineWrap = text.substring(first, endOfWord);
			int width = font.stringWidth(lineWrap);
			
			// Emit a line once it no longer fits or the text ends
			if(width > textWidth || endOfWord == text.length()) {
				
				// If we have a wrap point
				if(last != -1) {
					
					// If we're wrapping on the last word, just include it
					if(endOfWord == text.length() && width <= textWidth)
						last = text.length();
					
					// Add the line to the wrap list
					String line = text.substring(first, last);
					lines[lineCount] = line;
					++lineCount;
					// When last is text.length(), first moves past the end and the loop stops.
					first = last + 1;  // Skip the space
					next = first;
					
					// The new line has no wrap point yet
					last = -1;
				}
				
				// No wrap point, so take the whole text up to the word end
				else {
					// A single word wider than the box becomes a line of its own, unbroken, and
					// can extend past the text area.
					lines[lineCount] = lineWrap;
					++lineCount;
					first = endOfWord;
				}
			}
			
			// The word does not require a wrap
			else {
				
				// Remember where the end of the word was for lining up the 
				// next word
				last = endOfWord;
				next = endOfWord + 1;  // Move past space
				continue;
			}
		}
		
		// Done - clear remaining lines
		for(int i = lineCount; i < lines.length; ++i)
			lines[i] = null;
			
		if (scrollForward) {				
			// Jumps to the first line of the last page. Example: 7 lines at 3 per page give (6 /
			// 3) * 3 = 6, which shows only the seventh line. With no lines, -1 / 3 truncates to 0.
			scrollOffset = ((lineCount-1)/(linesPerPage))*linesPerPage;
		}
	}
		
	/**
	 * Adds an exact array of lines.
	 */
	public void setLines(String[] setLines) {
		// Lines are used as given, without wrapping. The arrows then depend only on the scroll
		// position.
		hasPrevious = false;
		hasNext = false;
		lineCount = 0;
		scrollOffset = 0;
		for(int i = 0; i < setLines.length; ++i) {
			lines[i] = setLines[i];
			++lineCount;
		}
		for(int i = lineCount; i < lines.length; ++i)
			lines[i] = null;
	}
	
	/**
	 * Scrolls down one page. 
	 * @return true if the screen contents has actually changed.
	 */
	public boolean scrollDown() {
		// Scrolls by whole pages, and only while some line lies beyond the current page.
		if(scrollOffset+linesPerPage < lineCount) {
			scrollOffset += linesPerPage;
			return true;
		}
		return false;
	}
	
	/**
	 * Scrolls up one page. 
	 * @return true if the screen contents has actually changed.
	 */
	public boolean scrollUp() {
		if(scrollOffset >= linesPerPage) {
			scrollOffset -= linesPerPage;
			return true;
		}
		return false;
	}
	
// -----------------------------------------------------------------------------
	// Render
// -----------------------------------------------------------------------------
	
	private Font font;
	
	/**
	 * Draw the message box.
	 * @param graphics The graphics object to draw with.
	 */
	public void drawMessage(Graphics graphics) {
		switch(mode) {
		
			// Colour box with a side image
			case COLOR_OPEN_LEFT_ALIGNED:
			case COLOR_OPEN_RIGHT_ALIGNED:
			case COLOR_CENTER_ALIGNED:
			{
				// Coordinates of the top left corner of the side image
				int xTopLeft = 13, yTopLeft = 21;
				
				// Draw the part of the side image selected by the mode
				graphics.setClip(xTopLeft, yTopLeft, 25, 24);
				switch(mode) {
					case COLOR_OPEN_LEFT_ALIGNED:
						graphics.drawImage(sideImage, xTopLeft - 50, 
								yTopLeft, Graphics.TOP | Graphics.LEFT);
						break;
					case COLOR_OPEN_RIGHT_ALIGNED:
						graphics.drawImage(sideImage, xTopLeft, yTopLeft, Graphics.TOP | Graphics.LEFT);
						break;
					case COLOR_CENTER_ALIGNED:
						graphics.drawImage(sideImage, xTopLeft - 25, yTopLeft, 
								Graphics.TOP | Graphics.LEFT);
						break;
				}
				
				// Initialise the message box
				graphics.setClip(2, 45, 125, 59);
				graphics.setStrokeStyle(Graphics.SOLID);
				graphics.setColor(255, 255, 255);
				graphics.fillRect(3, 46, 122, 56);
				graphics.setColor(44, 115, 163);
				graphics.drawRect(2, 45, 123, 57);
				
				// Draw the up and down arrows for scrolling messages
				if(hasPrevious || scrollOffset >= linesPerPage) {
					int xArrowUp = 59, yArrowUp = 45;
					// Clipping to 10 by 6 at the arrow image's own top shows its first 6 rows.
					graphics.setClip(xArrowUp, yArrowUp, 10, 6);
					graphics.drawImage(arrowImage, xArrowUp, 
							yArrowUp, Graphics.TOP | Graphics.LEFT);
				}
				if(hasNext || scrollOffset + linesPerPage < lineCount) {
					int xArrowDown = 59, yArrowDown = 97;
					graphics.setClip(xArrowDown, yArrowDown, 10, 6);
					// Drawing the image 6 pixels above the clip shows its rows 6 to 11.
					graphics.drawImage(arrowImage, xArrowDown, 
							yArrowDown - 6, Graphics.TOP | Graphics.LEFT);
				}
				else {
					int xArrowDown = 59, yArrowDown = 93;
					graphics.setClip(xArrowDown, yArrowDown, 10, 10);
					// With nothing further to scroll, drawing 12 pixels above a 10-pixel clip
					// shows rows 12 to 21 instead.
					graphics.drawImage(arrowImage, xArrowDown,
							yArrowDown - 12, Graphics.TOP | Graphics.LEFT);
				}
				
				// Draw the text
				int x = 7, y = 55;
				graphics.setFont(font);
				switch(mode) {
					case COLOR_OPEN_LEFT_ALIGNED:
						graphics.setColor(90, 90, 90);
						break;
					case COLOR_OPEN_RIGHT_ALIGNED:
						graphics.setColor(5, 148, 175);
						break;
					case COLOR_CENTER_ALIGNED:
						graphics.setColor(194, 80, 140);
						break;
				}
				
				// Clip the text
				graphics.setClip(2, 20, 125, 86);
				
				// Render the text
				for(int i = scrollOffset; i < lineCount && 
					i - scrollOffset < linesPerPage; ++i) {
					graphics.drawString(lines[i], x, y, Graphics.TOP | Graphics.LEFT);
					y += font.getHeight();
				}
				break;
			}
				
			// Dark background with centred text
			case BW_OPEN_LEFT_ALIGNED:
			case BW_CENTER_ALIGNED:
			{
				// Initialise the message box
				graphics.setClip(2, 20, 125, 86);
				graphics.setStrokeStyle(Graphics.SOLID);
				graphics.setColor(50, 55, 80);
				graphics.fillRect(4, 22, 120, 81);
				
				graphics.setColor(44, 115, 163);
				graphics.drawRect(2, 20, 123, 84);
				graphics.setColor(255, 255, 255);
				graphics.drawRect(3, 21, 121, 82);
				
				// Draw the up and down arrows for scrolling messages
				if(hasPrevious || scrollOffset >= linesPerPage) {
					int xArrowUp = 59, yArrowUp = 20;
					graphics.setClip(xArrowUp, yArrowUp, 10, 6);
					graphics.drawImage(arrowImage, xArrowUp, 
							yArrowUp, Graphics.TOP | Graphics.LEFT);
				}
				if(hasNext || scrollOffset + linesPerPage < lineCount) {
					int xArrowDown = 59, yArrowDown = 99;
					graphics.setClip(xArrowDown, yArrowDown, 10, 6);
					graphics.drawImage(arrowImage, xArrowDown, 
							yArrowDown - 6, Graphics.TOP | Graphics.LEFT);
				}
				else {
					int xArrowDown = 59, yArrowDown = 95;
					graphics.setClip(xArrowDown, yArrowDown, 10, 10);
					graphics.drawImage(arrowImage, xArrowDown,
							yArrowDown - 12, Graphics.TOP | Graphics.LEFT);
				}
			
				// Draw the text
				int x = 0, y = 30;
				graphics.setFont(font);
				graphics.setClip(2, 20, 125, 86);
				
				// Draw the text, the first line highlighted
				for(int i = scrollOffset; i < lineCount && 
					i - scrollOffset < linesPerPage; ++i) {
					// Index 0 is the first line of the whole text, so the highlight appears only
					// on the first page.
					if(i == 0)
						graphics.setColor(255, 255, 0);
					else
						graphics.setColor(255, 255, 255);
					// Centres against a fixed 128-pixel width, not the actual screen width.
					x = (128 - font.stringWidth(lines[i])) / 2;
					graphics.drawString(lines[i], x, y, Graphics.TOP | Graphics.LEFT);
					y += font.getHeight();
				}
				break;
			}
		}
	}
}
