import static org.junit.Assert.*;

import org.junit.Test;

/** The spawner of level 1: two hand strollers from the cell (6, 13), respawn 5 s. */
public class SpawnerTest
{
    @Test
    public void spawnsAfterItsDelayOnAFreeCellAndAgainAfterARelease() throws Exception
    {
        Level level = Phone.pausedLevel(1);
        Spawner spawner = level.getSpawners()[0];
        MazeActor[] slots = spawner.getSlots();
        CharacterSprite bear = level.getActors()[1];

        // a second's delay, then the hatch opens in two steps
        spawner.update(900);
        assertEquals(25, level.getTile(6, 13));
        spawner.update(200);
        assertEquals(26, level.getTile(6, 13));
        // Steps of 1001 ms land just past each whole second.
        spawner.update(1001);
        assertEquals(27, level.getTile(6, 13));

        // a bear on the cell holds the spawn off and is hurt
        bear.setTile(6, 13);
        spawner.update(1001);
        // A column of -1 marks an empty slot.
        assertEquals(-1, slots[0].getCol());
        assertEquals(2, CharacterSprite.getLives());
        bear.setTile(10, 10);
        spawner.update(1001);
        assertEquals(6, slots[0].getCol());
        assertEquals(25, level.getTile(6, 13));

        // the second after the respawn time; then none while both live
        slots[0].setPosition(7, 12);
        // 5001 ms is just past the respawn time.
        spawner.update(5001);
        spawner.update(1001);
        spawner.update(1001);
        assertEquals(6, slots[1].getCol());
        slots[1].setPosition(8, 12);
        // With both slots taken, even 6000 ms leaves the tile at its first stage.
        spawner.update(6000);
        assertEquals(25, level.getTile(6, 13));

        // a released slot is filled again
        slots[0].setPosition(-1, -1);
        // releaseSlot lets the spawner fill a slot again.
        spawner.releaseSlot();
        spawner.update(5001);
        spawner.update(1001);
        spawner.update(1001);
        assertEquals(6, slots[0].getCol());
    }
}
