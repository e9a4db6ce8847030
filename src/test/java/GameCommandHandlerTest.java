/*
 * Checks that splitFrames cuts a 33 by 18 strip into six 11 by 9 frames, row by row.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class GameCommandHandlerTest
{
    @Test
    public void splitFramesTakesTheFramesRowByRow() throws Exception
    {
        Phone.start(false);
        int[] colours = {0xff0000, 0x00ff00, 0x0000ff, 0xffff00, 0xff00ff, 0x00ffff};
        Image strip = Image.createImage(33, 18);
        Graphics g = strip.getGraphics();
        for (int i = 0; i < colours.length; ++i)
        {
            g.setColor(colours[i]);
            // Colour i fills column i % 3 and row i / 3 of the grid; for example, i = 4 fills the
            // cell at x 11, y 9.
            g.fillRect(i % 3 * 11, i / 3 * 9, 11, 9);
        }
        Image[] frames = new GameCommandHandler().splitFrames(strip, 0, 6, 11, 9);
        for (int i = 0; i < frames.length; ++i)
        {
            int[] corners = new int[2];
            frames[i].getRGB(corners, 0, 1, 0, 0, 1, 1);
            // Reading pixels (0, 0) and (10, 8) tests both corners of each frame, and the mask
            // drops the alpha byte.
            frames[i].getRGB(corners, 1, 1, 10, 8, 1, 1);
            assertEquals("frame " + i, colours[i], corners[0] & 0xffffff);
            assertEquals("frame " + i, colours[i], corners[1] & 0xffffff);
        }
    }
}
