/*
 * Runs the first-start name entry: an empty name cannot be confirmed, letters are added and one
 * deleted, and OK writes the name into the "Robuzzle" record. Change name followed by Cancel must
 * leave the name and the whole record as they were.
 */
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/** Job 2: the name entry's letter wheel, OK and Cancel. */
public class NameEntryTest
{
    @Test
    public void lettersAreAddedAndDeletedOkStoresTheNameAndCancelPutsItBack() throws Exception
    {
        RobuzzleCanvas canvas = Handset.start();

        Handset.press(canvas, Handset.SOFT_RIGHT);
        assertEquals("OK with an empty name stays", 7, canvas.screen);

        Handset.press(canvas, Handset.FIRE, Handset.RIGHT, 53, Handset.LEFT, Handset.LEFT, 48);
        assertEquals(3, canvas.nameLength);
        // Moves the cursor to the last position of label 28's text, where key 56 deletes the last
        // letter.
        while (canvas.nameCursor < canvas.labels[28].length() - 1) {
            Handset.press(canvas, Handset.RIGHT);
        }
        Handset.press(canvas, 56);
        assertEquals("the last letter deletes", 2, canvas.nameLength);

        Handset.press(canvas, Handset.SOFT_RIGHT);
        Handset.waitForScreen(canvas, 1);
        byte[] name = { 10, 11, 0, 0, 0, 0, 0, 0, 0, 0 };
        byte[] record = Handset.record("Robuzzle");
        byte[] stored = new byte[10];
        // The player name sits at record offsets 6 to 15.
        System.arraycopy(record, 6, stored, 0, 10);
        assertArrayEquals(name, stored);

        Handset.select(canvas, "Change name");
        Handset.waitForScreen(canvas, 7);
        Handset.press(canvas, Handset.FIRE, Handset.SOFT_LEFT);
        Handset.waitForScreen(canvas, 1);
        assertArrayEquals(name, RobuzzleCanvas.game.playerName);
        assertArrayEquals(record, Handset.record("Robuzzle"));
        assertEquals("Change name", Handset.item(canvas));
    }
}
