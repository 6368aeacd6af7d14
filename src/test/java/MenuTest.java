/*
 * Walks the main menu on a freshly started handset with an empty record store. Four items open
 * their screens, and the left soft key returns to the menu with the same item highlighted. The
 * second test scrolls Help and reads the first About line.
 */
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

/** Jobs 3 and 9: the main menu's screens, and Help and About. */
public class MenuTest
{
    private static RobuzzleCanvas canvas;

    @BeforeClass
    public static void start()
    {
        canvas = Handset.startAtMenu();
    }

    @Test
    public void eachItemOpensItsScreenAndBackReturnsToTheSameItem()
    {
        assertFalse("no Load game without a saved game", Handset.offers(canvas, "Load game"));

        String[] items = { "Hi-Scores", "Help", "About", "Change name" };
        // Screen numbers paired by index with the items above.
        int[] screens = { 8, 4, 3, 7 };
        for (int i = 0; i < items.length; i++) {
            Handset.select(canvas, items[i]);
            Handset.waitForScreen(canvas, screens[i]);
            if (screens[i] == 8) {
                // The table is empty in this fresh store, so the Hi-Scores screen has no rows.
                assertNull("Empty", canvas.menuPositions);
            }
            Handset.press(canvas, Handset.SOFT_LEFT);
            Handset.waitForScreen(canvas, 1);
            assertEquals(items[i], Handset.item(canvas));
        }
    }

    @Test
    public void helpScrollsAndAboutShowsTheCredits()
    {
        Handset.select(canvas, "Help");
        Handset.waitForScreen(canvas, 4);
        Handset.press(canvas, Handset.DOWN, Handset.DOWN);
        // Each DOWN moves Help by -16 and UP by +16: two DOWNs give -32, one UP then -16.
        assertEquals(-32, canvas.scrollY);
        Handset.press(canvas, Handset.UP);
        assertEquals(-16, canvas.scrollY);
        Handset.press(canvas, Handset.SOFT_LEFT);
        Handset.waitForScreen(canvas, 1);

        Handset.select(canvas, "About");
        Handset.waitForScreen(canvas, 3);
        assertEquals("Copyright 2003 by", canvas.labels[canvas.menuItems[0]]);
        Handset.press(canvas, Handset.SOFT_LEFT);
        Handset.waitForScreen(canvas, 1);
    }
}
