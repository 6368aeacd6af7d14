/*
 * Fills the high-score table with twelve scores, writes it to the record store, then checks the
 * Hi-Scores screen, quits the MIDlet and starts it again in the same host. After the restart a new
 * Robuzzle instance must read back the same ten best scores.
 */
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.microemu.MIDletBridge;

/** Jobs 8 and 11: the Hi-Scores screen, and Quit; the table outlives a restart. */
public class HighScoreTest
{
    @Test
    public void hiScoresShowTheStoredTableAfterQuitAndRestart() throws Exception
    {
        RobuzzleCanvas canvas = Handset.startAtMenu();
        final Robuzzle game = RobuzzleCanvas.game;
        // Scores 100 to 1200 go in; only the ten best, 1200 down to 300, are kept.
        for (int i = 1; i <= 12; i++) {
            RobuzzleCanvas.score = i * 100;
            game.updateHighScores();
        }
        game.syncRecords(false);
        // Keeps the old instance's array so its contents can be compared with the table read after
        // the restart.
        long[] table = game.entryScores;

        Handset.select(canvas, "Hi-Scores");
        Handset.waitForScreen(canvas, 8);
        assertEquals(10, canvas.menuPositions.length);
        Handset.press(canvas, Handset.DOWN);
        // A negative scrollY shows that the list of ten rows moved up on the key.
        assertTrue(canvas.scrollY < 0);
        Handset.press(canvas, Handset.SOFT_LEFT);
        Handset.waitForScreen(canvas, 1);
        assertEquals("Hi-Scores", Handset.item(canvas));

        final RobuzzleCanvas last = canvas;
        Handset.select(canvas, "Quit");
        Handset.waitFor("the MIDlet to be destroyed", new Handset.Condition() {
            public boolean holds()
            {
                return last.quitting && MIDletBridge.getCurrentMIDlet() != game;
            }
        });

        canvas = Handset.restart();
        Handset.waitForScreen(canvas, 1);
        Handset.select(canvas, "Hi-Scores");
        Handset.waitForScreen(canvas, 8);
        assertArrayEquals(new long[] { 1200, 1100, 1000, 900, 800, 700, 600, 500, 400, 300 },
                          RobuzzleCanvas.game.entryScores);
        assertArrayEquals(table, RobuzzleCanvas.game.entryScores);
        assertFalse(game == RobuzzleCanvas.game);
    }
}
