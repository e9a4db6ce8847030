import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The rules of Level on the shipped levels. Cells are map cells (the inner
 * map plus a border of five): see GameTest.
 */
public class LevelTest
{
    /**
     * The kinds passed as the first argument of pushEvent and isBlocked.
     */
    static final int CHARACTER = 10, ENEMY = 11, OBJECT = 12, SLOT = 13, MESSAGE = 14, DOOR = 16, MARKER = 17;

    static int[] events(Level level)
    {
        return (int[]) Phone.field(level, "events");
    }

    /** The cell of the stone objects at rest, as x * 100 + y. */
    static java.util.List<Integer> stones(Level level)
    {
        int[] objects = (int[]) Phone.field(level, "objects");
        java.util.List<Integer> cells = new java.util.ArrayList<Integer>();
        // Objects take six ints each: the kind first (0 a stone, below 0 a free slot), then pixel
        // x and y. A cell is 11 by 9 pixels, so (110, 63) gives 1007.
        for (int i = 0; i < objects.length; i += 6)
            if (objects[i] == 0)
                cells.add(Integer.valueOf(objects[i + 1] / 11 * 100 + objects[i + 2] / 9));
        return cells;
    }

    static int liveObjects(Level level)
    {
        int[] objects = (int[]) Phone.field(level, "objects");
        int count = 0;
        for (int i = 0; i < objects.length; i += 6)
            if (objects[i] >= 0)
                ++count;
        return count;
    }

    @Test
    public void eventsAreOrderedByRowThenKindAndGrow() throws Exception
    {
        Phone.start(false);
        // With no parts given, only the event list is used.
        Level level = new Level(null, null, null, null, null, null, null, null, null, null);
        level.resetState();
        level.pushEvent(DOOR, 0, 5);
        level.pushEvent(CHARACTER, 1, 5);
        level.pushEvent(OBJECT, 2, 3);
        level.pushEvent(ENEMY, 3, 5);
        level.pushEvent(MARKER, 0, 5);
        level.pushEvent(SLOT, 4, 5);
        level.pushEvent(MESSAGE, 5, 7);
        int[] events = events(level);
        // Events are triples of kind, id and row, ordered by row; within row 5 the kinds follow an
        // order of their own, not their numbers. -1 ends the list.
        assertArrayEquals(new int[] {OBJECT, 2, 3, SLOT, 4, 5, ENEMY, 3, 5, CHARACTER, 1, 5,
                                     DOOR, 0, 5, MARKER, 0, 5, MESSAGE, 5, 7, -1},
                          java.util.Arrays.copyOf(events, 22));

        level.removeEvent(ENEMY, 3);
        // The replaced event moves to row 7, after the message.
        level.replaceEvent(CHARACTER, 1, 7);
        assertArrayEquals(new int[] {OBJECT, 2, 3, SLOT, 4, 5, DOOR, 0, 5, MARKER, 0, 5,
                                     MESSAGE, 5, 7, CHARACTER, 1, 7, -1},
                          java.util.Arrays.copyOf(events(level), 19));

        // Six events plus 20 make 26 triples, 78 ints and the -1, so the array must grow past 60.
        for (int i = 0; i < 20; ++i)
            level.pushEvent(OBJECT, 10 + i, 9);
        events = events(level);
        assertTrue(events.length > 60);
        // Equal row and kind keep push order, so object 29 comes last.
        assertEquals(OBJECT, events[25 * 3]);
        assertEquals(29, events[25 * 3 + 1]);
        assertEquals(-1, events[26 * 3]);
    }

    @Test
    public void isBlockedBlocksEachCallerByItsOwnRules() throws Exception
    {
        Level level = Phone.pausedLevel(0);
        // Tile 11 is a pit, as in the stone test below.
        level.setTile(12, 9, (byte) 11);

        // bears: ground, safe tiles, bonus and pits, not water, walls, door or stones
        assertFalse(level.isBlocked(CHARACTER, 9, 9));
        assertFalse(level.isBlocked(CHARACTER, 11, 12));
        assertFalse(level.isBlocked(CHARACTER, 10, 8));
        assertFalse(level.isBlocked(CHARACTER, 12, 9));
        assertTrue(level.isBlocked(CHARACTER, 7, 10));
        assertTrue(level.isBlocked(CHARACTER, 11, 10));
        assertTrue(level.isBlocked(CHARACTER, 9, 6));
        assertTrue(level.isBlocked(CHARACTER, 8, 11));

        // creatures: ground only; a creature of the enemy kind hurts the bear it meets
        assertFalse(level.isBlocked(ENEMY, 9, 9));
        assertTrue(level.isBlocked(ENEMY, 11, 12));
        assertTrue(level.isBlocked(ENEMY, 12, 9));
        // Kind 15 is stopped by bear B at (10, 10) without taking a life; the enemy kind at bear
        // A's cell takes one.
        assertTrue(level.isBlocked(15, 10, 10));
        assertEquals(3, CharacterSprite.getLives());
        assertTrue(level.isBlocked(ENEMY, 8, 10));
        assertEquals(2, CharacterSprite.getLives());

        // rolling stones: stopped by walls, the door and the map's end, not by water
        assertTrue(level.isBlocked(OBJECT, 11, 10));
        assertTrue(level.isBlocked(OBJECT, 9, 6));
        // Off the map's end.
        assertTrue(level.isBlocked(OBJECT, -1, 3));
        assertFalse(level.isBlocked(OBJECT, 7, 10));

        // vents: ground that no message spot holds
        assertFalse(level.isBlocked(SLOT, 9, 9));
        assertTrue(level.isBlocked(SLOT, 12, 6));
        assertTrue(level.isBlocked(SLOT, 7, 10));

        // the bell: over water and ground, not walls or stones
        assertFalse(level.isBlocked(MARKER, 7, 10));
        assertTrue(level.isBlocked(MARKER, 11, 10));
        assertTrue(level.isBlocked(MARKER, 8, 11));
    }

    @Test
    public void pushedStonesFillWaterBreakInPitsTurnAndPushOthers() throws Exception
    {
        Level level = Phone.pausedLevel(0);

        // bear A, facing down, pushes the stone below it into the water
        level.onKey(5);
        // 20 frames of 30 ms let the stone roll into the water.
        Phone.step(level, 20);
        assertEquals(31, level.getTile(8, 12));
        assertEquals(0, liveObjects(level));

        // a pit breaks a stone
        level.setTile(12, 7, (byte) 11);
        // The pixel position 10 * 11, 7 * 9 is cell (10, 7); direction 2 rolls it right, towards
        // the pit at (12, 7).
        level.addObject(0, 10 * 11, 7 * 9, -1, -1);
        assertTrue(level.moveObject(10, 7, 2, false));
        Phone.step(level, 20);
        assertEquals(0, liveObjects(level));

        // a deflector turns a stone rolling left downwards
        level.setTile(9, 8, (byte) 32);
        level.addObject(0, 12 * 11, 8 * 9, -1, -1);
        level.moveObject(12, 8, 3, false);
        Phone.step(level, 40);
        // 913 is cell (9, 13), below the deflector at (9, 8).
        assertEquals(java.util.Arrays.asList(Integer.valueOf(913)), stones(level));

        // a stone rolling into another stops, and the other rolls on
        level.addObject(0, 10 * 11, 9 * 9, -1, -1);
        level.addObject(0, 11 * 11, 9 * 9, -1, -1);
        level.moveObject(10, 9, 2, false);
        Phone.step(level, 20);
        // The pushed stone stays at (10, 9); the other rolls on to (13, 9).
        assertEquals(java.util.Arrays.asList(Integer.valueOf(913), Integer.valueOf(1009), Integer.valueOf(1309)),
                     sorted(stones(level)));

        // a stone pushed against a wall cracks, and the third push breaks it
        level.moveObject(13, 9, 2, false);
        level.moveObject(13, 9, 2, false);
        // Two pushes against the wall only crack the stone.
        assertTrue(stones(level).contains(Integer.valueOf(1309)));
        level.moveObject(13, 9, 2, false);
        assertFalse(stones(level).contains(Integer.valueOf(1309)));
    }

    static java.util.List<Integer> sorted(java.util.List<Integer> list)
    {
        // Sorts in place, so the list is returned in order.
        java.util.Collections.sort(list);
        return list;
    }

    @Test
    public void ventsAndHatchesArePlacedAndLifted() throws Exception
    {
        Level level = Phone.pausedLevel(10);

        // a vent on ground blocks the cell; the same cell again lifts it
        level.placeSlot(6, 7);
        assertTrue(level.isBlocked(CHARACTER, 6, 7));
        // 11 frames of 30 ms pass between placings.
        Phone.step(level, 11);
        level.placeSlot(6, 7);
        Phone.step(level, 11);
        assertFalse(level.isBlocked(CHARACTER, 6, 7));

        // a hatch of the level is lifted the same way; walls take no vent
        assertTrue(level.isBlocked(CHARACTER, 13, 7));
        level.placeSlot(13, 7);
        Phone.step(level, 11);
        assertFalse(level.isBlocked(CHARACTER, 13, 7));
        level.placeSlot(5, 7);
        // The count is back to 0: lifting takes a vent off, and neither the hatch nor the wall
        // adds one.
        assertEquals(Integer.valueOf(0), Phone.field(level, "ventCount"));

        // a sixth vent takes the place of the first
        for (int x = 6; x <= 11; ++x)
        {
            level.placeSlot(x, 7);
            Phone.step(level, 11);
        }
        // Six vents in columns 6 to 11 leave five: the first goes.
        assertFalse(level.isBlocked(CHARACTER, 6, 7));
        for (int x = 7; x <= 11; ++x)
            assertTrue(level.isBlocked(CHARACTER, x, 7));
    }

    @Test
    public void theDoorOpensWhenBothBearsStandBesideIt() throws Exception
    {
        Level level = Phone.pausedLevel(0);
        // 21 reports bear B and 20 bear A; only (10, 6) and (8, 6), beside the door at (9, 6),
        // hold a button down.
        level.updateButtons(21, 10, 6);
        assertEquals(Boolean.TRUE, Phone.field(level, "buttonB"));
        level.updateButtons(21, 10, 7);
        assertEquals(Boolean.FALSE, Phone.field(level, "buttonB"));
        level.updateButtons(21, 9, 7);
        level.updateButtons(21, 8, 5);
        assertEquals(Boolean.FALSE, Phone.field(level, "buttonB"));
        level.updateButtons(21, 10, 6);
        assertEquals(Boolean.FALSE, Phone.field(level, "finished"));
        level.updateButtons(20, 8, 6);
        assertEquals(Boolean.TRUE, Phone.field(level, "finished"));
        // 90 frames of 30 ms let the level show its complete result.
        Phone.step(level, 90);
        assertEquals(Boolean.TRUE, Phone.field(Phone.game(), "showingComplete"));
    }
}
