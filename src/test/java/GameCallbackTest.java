/*
 * Checks that loadImage returns each of images 0 to 12 with the width and height listed for it.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class GameCallbackTest
{
    @Test
    public void loadImageFindsEachImageOfGraphicsDat() throws Exception
    {
        Phone.start(false);
        // Each row holds the width and height of the image with that index.
        int[][] sizes = {{72, 11}, {33, 15}, {50, 15}, {33, 52}, {54, 80}, {26, 19}, {34, 22},
                         {109, 10}, {39, 76}, {39, 76}, {75, 24}, {10, 22}, {66, 54}};
        for (int i = 0; i < sizes.length; ++i)
        {
            Image image = Phone.game().loadImage(i);
            assertNotNull("image " + i, image);
            assertEquals("image " + i, sizes[i][0], image.getWidth());
            assertEquals("image " + i, sizes[i][1], image.getHeight());
        }
    }
}
