import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/** Job 1: the first start opens the name entry, a later start the main menu. */
public class StartTest
{
    @Test
    public void firstStartAsksForTheNameAndALaterStartOpensTheMainMenu()
    {
        final RobuzzleCanvas canvas = Handset.start();
        Handset.waitFor("the name entry", new Handset.Condition() {
            public boolean holds() { return canvas.screen == 7 && !canvas.splashing; }
        });
        assertNotNull(RobuzzleCanvas.fontSprite);

        Handset.press(canvas, Handset.FIRE, Handset.SOFT_RIGHT);
        assertEquals(1, canvas.screen);

        Handset.press(canvas, Handset.UP, Handset.UP, Handset.SOFT_RIGHT);
        final RobuzzleCanvas next = Handset.restart();
        Handset.waitFor("the main menu", new Handset.Condition() {
            public boolean holds() { return next.screen == 1 && !next.splashing; }
        });
    }
}
