/*
 * Plays on boards laid by hand while the MIDlet is paused, then resumed so the run loop acts on
 * key presses. The tests cover rotating a 2x2 block, clearing a square of one kind and its score,
 * painting a negative score, unpacking a packed sprite, and leaving and resuming through the
 * in-game menu. One canvas, started at the main menu, is shared, and each game test ends its game
 * so the next starts from the menu.
 */
import java.io.File;
import java.io.FileOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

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
        // Cells in the order x,y; x+1,y; x+1,y+1; x,y+1, so a rotation of the block shows as a
        // shift of this array.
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
        // Each stone moved one place along that order, 1,2,4,8 becoming 8,1,2,4; the right soft
        // key then shifts them back.
        assertArrayEquals(new short[] { 8, 1, 2, 4 }, block(1, 1));
        Handset.press(canvas, Handset.SOFT_RIGHT);
        assertArrayEquals(new short[] { 1, 2, 4, 8 }, block(1, 1));

        Handset.pause();
        stones[2][2] = 64;
        Handset.lay(canvas, stones);
        Handset.resume();
        Handset.press(canvas, 53, 48);
        // With 64 laid at 2,2 the keys 53 and 48 leave the block as laid.
        assertArrayEquals(new short[] { 1, 2, 64, 8 }, block(1, 1));

        Handset.endGame(canvas);
    }

    @Test
    public void squareOfOneColourVanishesAndScoresByTheRunningCount() throws Exception
    {
        Handset.newGame(canvas);
        Handset.pause();
        Handset.lay(canvas, Handset.squareOnRotation(4));
        // With the running count at 10, the four cleared stones are the 11th to 14th, which pay 20
        // each: the score becomes 4 * 20 = 80 and the count 14.
        canvas.removedCount = 10;
        RobuzzleCanvas.score = 0;
        Handset.resume();

        Handset.press(canvas, Handset.SOFT_RIGHT);
        Handset.waitFor("the square to vanish", new Handset.Condition() {
            // Of the six stones laid, the square's four go and the two at 0,0 and 0,1 stay.
            public boolean holds() { return canvas.filledCount == 2; }
        });
        assertEquals(0, block(1, 0)[0] | block(1, 0)[1] | block(1, 0)[2] | block(1, 0)[3]);
        assertEquals(14, canvas.removedCount);
        assertEquals(4 * 20, RobuzzleCanvas.score);

        Handset.endGame(canvas);
    }

    /** The pixels of one 6x8 digit frame at x, y. */
    private static int[] glyph(Image image, int x, int y)
    {
        int[] pixels = new int[6 * 8];
        image.getRGB(pixels, 0, 6, x, y, 6, 8);
        return pixels;
    }

    @Test
    public void aNegativeScoreShowsItsSignAndTheClipStaysOnTheWholeScreen() throws Exception
    {
        Handset.newGame(canvas);
        Handset.pause();
        canvas.levelBannerTimer = 0;
        Image positive = Image.createImage(120, 160);
        Image negative = Image.createImage(120, 160);
        Graphics g = negative.getGraphics();
        RobuzzleCanvas.score = 5;
        canvas.paint(positive.getGraphics());
        RobuzzleCanvas.score = -5;
        canvas.paint(g);

        // Clip plus translation is checked, so the clip must cover the whole 120x160 screen
        // whatever translation the paint leaves.
        assertEquals(0, g.getClipX() + g.getTranslateX());
        assertEquals(0, g.getClipY() + g.getTranslateY());
        assertEquals(120, g.getClipWidth());
        assertEquals(160, g.getClipHeight());

        // The score is right-aligned at x 111, 8 pixels a digit: the 5 stays there, the sign
        // (font frame 12) comes before it.
        assertArrayEquals(glyph(positive, 111, 14), glyph(negative, 111, 14));
        int[] sign = glyph(positive, 103, 14);
        // Frame 12 of the 6-pixel-wide font starts at x 12 * 6 = 72.
        int[] minus = glyph(Image.createImage("/font.png"), 72, 0);
        for (int i = 0; i < minus.length; i++) {
            // Only the glyph's pixels with non-zero alpha are laid over the positive image's
            // background, as painting it would.
            if (minus[i] >>> 24 != 0) {
                sign[i] = minus[i];
            }
        }
        assertArrayEquals(sign, glyph(negative, 103, 14));
        RobuzzleCanvas.score = 0;
        Handset.resume();
        Handset.endGame(canvas);
    }

    /**
     * A packed strip: 2-bit pixels, a palette of clear, blue, red and green, two 4x1 frames. Its
     * second frame is painted at 10, 20.
     */
    @Test
    public void aPackedSpritePaintsItsUnpackedPixels() throws Exception
    {
        File classes =
            new File(PlayTest.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        // Written next to the test classes so the Sprite constructor can load it from the
        // classpath as "/packed.bin".
        FileOutputStream out = new FileOutputStream(new File(classes, "packed.bin"));
        out.write(new byte[] { 4, 4, 0, 0, 0x0f, (byte) 0xf0, 0, (byte) 0xff, (byte) 0xf0, (byte) 0xf0,
                               4, 1, 8, 0, 2, 2, 0, 0x6c, (byte) 0xa7 });
        out.close();
        Sprite sprite = new Sprite("/packed.bin", 1);
        sprite.setFrame(1);
        sprite.setLocation(10, 20);

        Image screen = Image.createImage(120, 160);
        int[] pixels = new int[6];
        // RobuzzleCanvas.graphics is static, so it is swapped and the sprite painted while holding
        // the canvas's monitor.
        synchronized (canvas) {
            RobuzzleCanvas.graphics = screen.getGraphics();
            sprite.paint();
        }
        screen.getRGB(pixels, 0, 6, 9, 20, 6, 1);
        // Pixels 9 and 14 lie outside the four-pixel frame at x 10 and keep the new image's white;
        // the frame paints red, red, blue, green.
        assertArrayEquals(new int[] { 0xffffffff, 0xffff0000, 0xffff0000, 0xff0000ff, 0xff00ff00,
                                      0xffffffff }, pixels);
    }

    @Test
    public void inGameMenuResumesTheSameBoardAndEndGameOpensTheMainMenu() throws Exception
    {
        Handset.newGame(canvas);
        Handset.pause();
        Handset.lay(canvas, Handset.fullBoard());
        // Emptying one cell keeps the board from being full, and filledCount is lowered to match.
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
        // Ending the game returns to the main menu with New game highlighted.
        assertEquals("New game", Handset.item(canvas));
    }
}
