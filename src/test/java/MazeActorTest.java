/*
 * Runs the creatures of levels 0 to 3 on paused levels, stepping them by hand. Each test checks
 * that the creatures stay in their area, where asked, and that the creature's reaction happens:
 * hurting bear B, taking away a bridge tile, or the dino targeting or moving the bear.
 */
import static org.junit.Assert.*;

import java.util.function.BooleanSupplier;

import org.junit.Test;

/**
 * The creatures of levels 0 to 3 (bean bot, hand stroller, dino, laser bear),
 * whose area is the cells (6..8, 12..13), with bear B standing at (8, 13).
 */
public class MazeActorTest
{
    /**
     * Steps the level for 30 s, checking that the creatures keep to their
     * area, and that the reaction comes about.
     */
    static void stepFor(Level level, boolean keepToArea, BooleanSupplier reaction)
    {
        boolean reacted = false;
        // There are 1000 frames of 30 ms each, 30 s in all. The reaction need only hold on one
        // frame, so it is ORed in.
        for (int frame = 0; frame < 1000; ++frame)
        {
            level.update(30);
            reacted |= reaction.getAsBoolean();
            MazeActor[] slots = level.getSpawners()[0].getSlots();
            for (int i = 0; keepToArea && i < slots.length; ++i)
                if (slots[i].getCol() >= 0)
                    assertTrue("creature at " + slots[i].getCol() + ", " + slots[i].getRow(),
                               slots[i].getCol() >= 6 && slots[i].getCol() <= 8
                               && slots[i].getRow() >= 12 && slots[i].getRow() <= 13);
        }
        assertTrue(reacted);
    }

    static Level levelWithBearInArea(int n) throws Exception
    {
        Level level = Phone.pausedLevel(n);
        // Bear B is placed at (8, 13), inside the area, so the creatures can reach it.
        level.getActors()[1].setTile(8, 13);
        return level;
    }

    static BooleanSupplier bearHurt(Level level)
    {
        return () -> Boolean.TRUE.equals(Phone.field(level.getActors()[1], "hurt"));
    }

    @Test
    public void theBeanBotKeepsToItsAreaAndWalksIntoTheBear() throws Exception
    {
        Level level = levelWithBearInArea(0);
        stepFor(level, true, bearHurt(level));
    }

    @Test
    public void theHandStrollerTakesBridgesAway() throws Exception
    {
        Level level = levelWithBearInArea(1);
        // Tile 31 is laid at (8, 12), and the reaction is that cell dropping below 9. The area
        // check is off for this creature.
        level.setTile(8, 12, (byte) 31);
        stepFor(level, false, () -> level.getTile(8, 12) < 9);
    }

    @Test
    public void theDinoKeepsToItsAreaAndMakesForTheBearOrPushesIt() throws Exception
    {
        Level level = Phone.pausedLevel(2);
        // This first run only checks that the dinos stay in the area, since its reaction always
        // holds.
        stepFor(level, true, () -> true);

        // the bear steps onto a free cell of the area
        MazeActor[] dinos = level.getSpawners()[0].getSlots();
        CharacterSprite bear = level.getActors()[1];
        for (int cell = 0; cell < 6; ++cell)
            if (!level.isBlocked(15, cell % 3 + 6, cell / 3 + 12))
            {
                bear.setTile(cell % 3 + 6, cell / 3 + 12);
                break;
            }
        assertTrue(bear.getTileY() >= 12);
        int x = bear.getTileX();
        int y = bear.getTileY();
        stepFor(level, true, () -> {
            for (int i = 0; i < dinos.length; ++i)
                if (Integer.valueOf(x).equals(Phone.field(dinos[i], "targetCol"))
                    && Integer.valueOf(y).equals(Phone.field(dinos[i], "targetRow")))
                    return true;
            // The reaction holds once a dino targets the bear's cell or once the bear has been
            // moved off it.
            return bear.getTileX() != x || bear.getTileY() != y;
        });
    }

    @Test
    public void theLaserBearKeepsToItsAreaAndShootsTheBear() throws Exception
    {
        Level level = levelWithBearInArea(3);
        stepFor(level, true, bearHurt(level));
    }
}
