/*
 * Checks MessageBox on a 124 by 58 box. Wrapped lines must fit within 114 pixels, and each must be
 * unable to take the next word. Joined with spaces, the lines must give back the text. Paging must
 * go down and back up exactly pages minus one times.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Font;

import org.junit.Test;

public class MessageBoxTest
{
    static final String TEXT = "Bruno pushes stones and throws his bell, which turns a dino into a stone "
        + "and stuns a laser bear. Bella lifts hatches and sets vents that block the way.";

    @Test
    public void setTextWrapsAtTheWidth() throws Exception
    {
        Phone.start(false);
        Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
        MessageBox box = new MessageBox(font, 124, 58, null);
        box.setText(TEXT, false, false, false);
        String[] lines = (String[]) Phone.field(box, "lines");
        int count = ((Integer) Phone.field(box, "lineCount")).intValue();
        assertTrue(count > 3);
        StringBuffer joined = new StringBuffer();
        for (int i = 0; i < count; ++i)
        {
            assertTrue(lines[i], font.stringWidth(lines[i]) <= 114);
            if (i + 1 < count)
                assertTrue(font.stringWidth(lines[i] + " " + lines[i + 1].split(" ")[0]) > 114);
            joined.append(i > 0 ? " " : "").append(lines[i]);
        }
        assertEquals(TEXT, joined.toString());
        // The slot after the last line is null.
        assertNull(lines[count]);
    }

    @Test
    public void scrollPagesDownAndUp() throws Exception
    {
        Phone.start(false);
        MessageBox box = new MessageBox(Font.getDefaultFont(), 124, 58, null);
        box.setText(TEXT, false, false, false);
        int count = ((Integer) Phone.field(box, "lineCount")).intValue();
        int page = ((Integer) Phone.field(box, "linesPerPage")).intValue();
        // Pages round up; for example, 7 lines at 3 a page give (7 + 2) / 3 = 3 pages.
        int pages = (count + page - 1) / page;
        assertTrue(pages > 1);
        for (int i = 1; i < pages; ++i)
            assertTrue(box.scrollDown());
        assertFalse(box.scrollDown());
        for (int i = 1; i < pages; ++i)
            assertTrue(box.scrollUp());
        assertFalse(box.scrollUp());

        // Set again with these flags, the box stands at its end: it can't scroll down but can
        // scroll up.
        box.setText(TEXT, true, false, true);
        assertFalse(box.scrollDown());
        assertTrue(box.scrollUp());
    }
}
