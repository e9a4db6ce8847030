/*
 * Checks that a ScoreTable keeps each row best first for both high-wins and low-wins tables, that
 * only a score strictly better than the row's last entry qualifies, and that a saved table comes
 * back under its name unless its column count differs, in which case the new table starts from its
 * initial score.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ScoreTableTest
{
    /**
     * Copies row 0 column by column so a whole row can be compared at once.
     */
    static int[] scores(ScoreTable table)
    {
        int[] scores = new int[table.getColumns()];
        for (int i = 0; i < scores.length; ++i)
            scores[i] = table.getScore(0, i);
        return scores;
    }

    @Test
    public void insertKeepsTheBestFirstEitherWay() throws Exception
    {
        Phone.start(false);
        ScoreTable high = new ScoreTable("High", "-", 0, 1, 4, true);
        ScoreTable low = new ScoreTable("Low", "-", 999, 1, 4, false);
        // Of the five entries only the worst drops out, and the two 70s keep their arrival order:
        // "h1" stays first and "l1" stays last.
        int[] entries = {50, 70, 60, 70, 10};
        for (int i = 0; i < entries.length; ++i)
        {
            high.insert(0, "h" + i, entries[i]);
            low.insert(0, "l" + i, entries[i]);
        }
        assertArrayEquals(new int[] {70, 70, 60, 50}, scores(high));
        assertEquals("h1", high.getName(0, 0));
        assertArrayEquals(new int[] {10, 50, 60, 70}, scores(low));
        assertEquals("l1", low.getName(0, 3));
    }

    @Test
    public void onlyABetterScoreThanTheLastQualifies() throws Exception
    {
        Phone.start(false);
        ScoreTable high = new ScoreTable("High", "-", 40, 1, 2, true);
        ScoreTable low = new ScoreTable("Low", "-", 40, 1, 2, false);
        // Both rows start filled with 40, so a tie with the last entry does not qualify.
        assertFalse(high.isQualifying(0, 40));
        assertTrue(high.isQualifying(0, 41));
        assertFalse(low.isQualifying(0, 40));
        assertTrue(low.isQualifying(0, 39));
    }

    @Test
    public void aSavedTableIsKeptAndOneOfAnotherShapeReset() throws Exception
    {
        Phone.start(false);
        ScoreTable table = new ScoreTable("Kept", "-", 0, 1, 6, true);
        table.insert(0, "bear", 5);
        table.save();
        assertEquals(5, new ScoreTable("Kept", "-", 0, 1, 6, true).getScore(0, 0));
        // With 3 columns instead of the saved 6, the saved data is not kept and every cell holds
        // the initial 0.
        ScoreTable other = new ScoreTable("Kept", "-", 0, 1, 3, true);
        assertEquals(3, other.getColumns());
        assertArrayEquals(new int[] {0, 0, 0}, scores(other));
    }
}
