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
        assertTrue(a.deactivate());
        assertFalse(a.deactivate());
        assertEquals(2, CharacterSprite.getActiveCount());
        a.tick(3400);
        assertFalse(a.deactivate());
        assertTrue(b.deactivate());
        assertEquals(1, CharacterSprite.getActiveCount());
        assertEquals(Boolean.FALSE, Phone.field(Phone.game(), "showingFailed"));
        a.tick(200);
        assertTrue(a.deactivate());
        assertEquals(0, CharacterSprite.getActiveCount());
        assertEquals(Boolean.TRUE, Phone.field(Phone.game(), "showingFailed"));
    }
}
