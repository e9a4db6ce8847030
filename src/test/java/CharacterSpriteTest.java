/*
 * Checks the bears' shared life count: a hit costs a life unless that bear is still hurt from an
 * earlier hit, and losing the last life shows the failed result.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class CharacterSpriteTest
{
    @Test
    public void aHitCostsALifeOnlyOutsideTheHurtTimeAndTheLastEndsTheLevel() throws Exception
    {
        Level level = Phone.pausedLevel(0);
        CharacterSprite a = level.getActors()[0];
        CharacterSprite b = level.getActors()[1];
        assertTrue(a.hit());
        assertFalse(a.hit());
        assertEquals(2, CharacterSprite.getLives());
        // After 3400 ms bear A still shrugs off a hit, yet bear B's hit counts, so each bear keeps
        // its own hurt time.
        a.tick(3400);
        assertFalse(a.hit());
        assertTrue(b.hit());
        assertEquals(1, CharacterSprite.getLives());
        assertEquals(Boolean.FALSE, Phone.field(Phone.game(), "showingFailed"));
        a.tick(200);
        assertTrue(a.hit());
        assertEquals(0, CharacterSprite.getLives());
        assertEquals(Boolean.TRUE, Phone.field(Phone.game(), "showingFailed"));
    }
}
