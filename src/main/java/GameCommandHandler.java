/*
 * Cuts the tile image into frames for the game screen and turns level-list commands into a level
 * selection or a return to the title; setCallback must run before any command arrives, because
 * commandAction reads the callback.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public class GameCommandHandler 
implements CommandListener
{
    private GameCallback    callback;
    
    public void setCallback(GameCallback cb)
    {
        callback = cb;
    }

    public Image[] loadTileFrames(GameCallback canvas)
    throws Exception
    {
        Image         img = canvas.loadImage(12);

        return splitFrames(img, 0, 36, 11, 9);
    }

    /**
     * Each frame is made by drawing src at a negative position so the wanted cell lands at the
     * origin. offset drops by w per frame and moves to later rows through Java's truncating
     * division: with a 44-pixel-wide src and w 11, frame 4 has offset -44, giving x 0 and y -9,
     * the second row.
     */
    public Image[] splitFrames(Image src, int offset, int count, int w, int h)
    {
        // create target sequence
        Image[]    frames = new Image[count];

        for (int i = 0; i < frames.length; ++i)
        {
            // create the target image
            frames[i] = Image.createImage(w, h);

            int    x = offset % src.getWidth();
            int    y = (offset / src.getWidth()) * h;

            // draw frame fragment
            frames[i].getGraphics().
                drawImage(src, x, y, Graphics.TOP | Graphics.LEFT);

            // advance to next image
            offset -= w;
        }

        return frames;
    }
   
    /**
     * A list selection and the select command both pick the highlighted entry; back returns to the
     * title.
     */
    public void commandAction(Command command, Displayable disp)
    {
        if ((disp == callback.getLevelList() && 
             command == javax.microedition.lcdui.List.SELECT_COMMAND) || 
            command == callback.getBackCommand() ||
            command == callback.getSelectCommand())
        {
            if (command != callback.getBackCommand())
            {
                callback.selectLevel(callback.getLevelList().getSelectedIndex());
            }
            else 
            {
                // switch to title
                callback.exitToTitle(); 
            }
        }
    }
}
