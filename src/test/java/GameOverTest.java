/*
 * Checks how a game ends and how fast the in-game tick runs, on one canvas started at the main
 * menu. fillBoard lays a full board with no square to clear, makes a spawn due and waits until the
 * game-over pause is over and the score has been handled.
 */
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** Job 7: a full board ends the game and submits the score; the tick keeps its pace. */
public class GameOverTest
{
    private static RobuzzleCanvas canvas;

    @BeforeClass
    public static void start()
    {
        canvas = Handset.startAtMenu();
    }

    private static void fillBoard(int score) throws Exception
    {
        Handset.newGame(canvas);
        Handset.pause();
        Handset.lay(canvas, Handset.fullBoard());
        // lay sets the spawn timer to 30000, so it is set to 1 afterwards to make a spawn due on
        // the first tick after resume.
        canvas.spawnTimer = 1;
        RobuzzleCanvas.score = score;
        Handset.resume();
        Handset.waitFor("Game Over", new Handset.Condition() {
            public boolean holds() { return canvas.gameOverTimer > 0; }
        });
        Handset.waitFor("the score's submission", new Handset.Condition() {
            public boolean holds() { return canvas.gameOverTimer == 0 && canvas.pendingRedraw; }
        });
    }

    @Test
    public void fullBoardEndsTheGameAndOnlyAScoreAboveTheCutOffEntersTheTable() throws Exception
    {
        Robuzzle game = RobuzzleCanvas.game;

        fillBoard(250);
        Handset.waitForScreen(canvas, 5);
        assertEquals(250, game.entryScores[0]);
        assertSame(game.playerName, game.entryNames[0]);
        byte[] record = Handset.record("Robuzzle");
        assertEquals(1, record[5]);
        // Offset 26 is the first entry's score: 6 header bytes, the 10-byte player name, then that
        // entry's 10-byte name; only its low byte is compared.
        assertEquals(250 & 0xff, record[6 + 10 + 10] & 0xff);
        Handset.press(canvas, Handset.SOFT_RIGHT);
        Handset.waitForScreen(canvas, 1);

        // A score of 0 is not above the cut-off, so play returns straight to the main menu and
        // neither the table nor the record's count byte changes.
        fillBoard(0);
        Handset.waitForScreen(canvas, 1);
        assertEquals(1, game.entryScores.length);
        assertEquals(1, Handset.record("Robuzzle")[5]);
    }

    @Test
    public void inGameTickDoesNotOutrunTenASecond() throws Exception
    {
        Handset.newGame(canvas);
        Handset.pause();
        Handset.lay(canvas, new int[7][7]);
        Handset.resume();
        Handset.sleep(2000);
        // Each unit the level timer lost since lay set it to 30000 counts as a tick; ten a second
        // gives 20 in 2 s, and 25 leaves slack.
        int ticks = 30000 - canvas.levelTimer;
        assertTrue(ticks + " ticks in 2 s", ticks <= 25);
        Handset.endGame(canvas);
    }
}
