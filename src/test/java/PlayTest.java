import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Jobs 4 and 5: playing the board, and the in-game menu. */
public class PlayTest
{
    private static RobuzzleCanvas canvas;

    @BeforeClass
    public static void start()
    {
        canvas = Handset.startAtMenu();
    }

    private static short[] block(int x, int y)
    {
        return new short[] { canvas.cells[x][y], canvas.cells[x + 1][y],
                             canvas.cells[x + 1][y + 1], canvas.cells[x][y + 1] };
    }

    @Test
    public void rotationMovesTheBlockBothWaysAndAStoppedRockBlocksIt() throws Exception
    {
        Handset.newGame(canvas);
        Handset.pause();
        int[][] stones = new int[7][7];
        stones[1][1] = 1;
        stones[2][1] = 2;
        stones[2][2] = 4;
        stones[1][2] = 8;
        Handset.lay(canvas, stones);
        Handset.resume();

        Handset.press(canvas, 57, Handset.FIRE);
        assertArrayEquals(new short[] { 8, 1, 2, 4 }, block(1, 1));
        Handset.press(canvas, Handset.SOFT_RIGHT);
        assertArrayEquals(new short[] { 1, 2, 4, 8 }, block(1, 1));

        Handset.pause();
        stones[2][2] = 64;
        Handset.lay(canvas, stones);
        Handset.resume();
        Handset.press(canvas, 53, 48);
        assertArrayEquals(new short[] { 1, 2, 64, 8 }, block(1, 1));

        Handset.endGame(canvas);
    }

    @Test
    public void squareOfOneColourVanishesAndScoresByTheRunningCount() throws Exception
    {
        Handset.newGame(canvas);
        Handset.pause();
        Handset.lay(canvas, Handset.squareOnRotation(4));
        canvas.removedCount = 10;
        RobuzzleCanvas.score = 0;
        Handset.resume();

        Handset.press(canvas, Handset.SOFT_RIGHT);
        Handset.waitFor("the square to vanish", new Handset.Condition() {
            public boolean holds() { return canvas.filledCount == 2; }
        });
        assertEquals(0, block(1, 0)[0] | block(1, 0)[1] | block(1, 0)[2] | block(1, 0)[3]);
        assertEquals(14, canvas.removedCount);
        assertEquals(4 * 20, RobuzzleCanvas.score);

        Handset.endGame(canvas);
    }

    @Test
    public void inGameMenuResumesTheSameBoardAndEndGameOpensTheMainMenu() throws Exception
    {
        Handset.newGame(canvas);
        Handset.pause();
        Handset.lay(canvas, Handset.fullBoard());
        canvas.cells[0][0] = 0;
        canvas.filledCount--;
        Handset.resume();

        Handset.press(canvas, Handset.SOFT_LEFT);
        Handset.waitForScreen(canvas, 2);
        assertEquals("Resume", Handset.item(canvas));
        Handset.press(canvas, Handset.SOFT_RIGHT);
        Handset.waitFor("the board", new Handset.Condition() {
            public boolean holds() { return !canvas.pendingRedraw; }
        });
        int[][] board = Handset.fullBoard();
        board[0][0] = 0;
        for (int x = 0; x < 7; x++) {
            for (int y = 0; y < 7; y++) {
                assertEquals(board[x][y], canvas.cells[x][y]);
            }
        }
        assertTrue(RobuzzleCanvas.inGame);

        Handset.endGame(canvas);
        assertEquals("New game", Handset.item(canvas));
    }
}
