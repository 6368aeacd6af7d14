import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/** Job 1: the first start opens the name entry, then the main menu. */
public class StartTest
{
    @Test
    public void firstStartAsksForTheNameThenOpensTheMainMenu()
    {
        RobuzzleCanvas canvas = Handset.start();
        // Start must already have loaded the shared font sprite.
        assertNotNull(RobuzzleCanvas.fontSprite);

        // These key presses get past the name entry that a first start opens.
        Handset.press(canvas, Handset.FIRE, Handset.SOFT_RIGHT);
        Handset.waitForScreen(canvas, 1);
        assertEquals("New game", Handset.item(canvas));
    }
}
