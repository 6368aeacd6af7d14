/*
 * Sets up a game with much saved state, saves it through the in-game menu, ends it and loads it
 * from the main menu. The loaded fields are compared one by one, with timers allowed to have run
 * down a little in between. Finally a full board ends the game, which must delete the "save"
 * record.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Job 6: Save game, then Load game from the main menu; a full board deletes the save. */
public class SaveLoadTest
{
    @Test
    public void loadGameRestoresTheSavedGameAndAFullBoardDeletesIt() throws Exception
    {
        final RobuzzleCanvas canvas = Handset.startAtMenu();
        Handset.newGame(canvas);
        Handset.pause();
        int[][] stones = Handset.fullBoard();
        // Two holes keep the board from being full, so 47 of the 49 cells are filled.
        stones[3][3] = stones[6][0] = 0;
        Handset.lay(canvas, stones);
        canvas.level = 12;
        canvas.updateLevel();
        RobuzzleCanvas.score = 345;
        canvas.removedCount = 77;
        canvas.stonesThisLevel = 5;
        canvas.specialTimer = 123;
        // A running time stop is set up so its remaining time is saved and restored.
        canvas.startTimeStop();
        canvas.cellTimers[1][1] = 1234;
        canvas.cellTypes[1][1] = canvas.typeRockAppearing;
        canvas.cellLife[2][2] = 3000;
        canvas.cellDelays[4][4] = 2000;
        Handset.resume();

        Handset.press(canvas, Handset.SOFT_LEFT);
        Handset.waitForScreen(canvas, 2);
        Handset.select(canvas, "Save game");
        assertTrue(canvas.savedFlashTimer > 0);
        // 13 bytes for each of the 49 cells plus 19 others: 13 * 49 + 19 = 656.
        assertEquals(13 * 7 * 7 + 19, Handset.record("save").length);
        short saved = canvas.timeStopLeft;
        Handset.select(canvas, "End game");
        Handset.waitForScreen(canvas, 1);
        RobuzzleCanvas.score = 0;

        assertTrue(Handset.offers(canvas, "Load game"));
        Handset.select(canvas, "Load game");
        Handset.waitFor("the loaded board", new Handset.Condition() {
            public boolean holds() { return RobuzzleCanvas.inGame && !canvas.pendingRedraw; }
        });
        Handset.pause();
        for (int x = 0; x < 7; x++) {
            for (int y = 0; y < 7; y++) {
                assertEquals(stones[x][y], canvas.cells[x][y]);
            }
        }
        assertEquals(12, canvas.level);
        assertEquals(6, canvas.colorCount);
        assertEquals(345, RobuzzleCanvas.score);
        assertEquals(77, canvas.removedCount);
        assertEquals(5, canvas.stonesThisLevel);
        assertEquals(47, canvas.filledCount);
        assertEquals(123, canvas.specialTimer);
        assertTrue(canvas.timeStopped);
        short left = canvas.timeStopLeft;
        // The loaded value must be at most the one read after saving and less than 30 below it.
        assertTrue(left + " of " + saved, left <= saved && left > saved - 30);
        assertEquals(1234, canvas.cellTimers[1][1]);
        assertEquals(canvas.typeRockAppearing, canvas.cellTypes[1][1]);
        assertTrue(canvas.cellLife[2][2] <= 3000 && canvas.cellLife[2][2] > 2970);
        assertTrue(canvas.cellDelays[4][4] <= 2000 && canvas.cellDelays[4][4] > 1970);
        Handset.resume();
        Handset.sleep(500);
        assertTrue("play goes on", canvas.timeStopLeft < left);

        Handset.pause();
        Handset.lay(canvas, Handset.fullBoard());
        // A time stop halts spawns, so it is cleared for the due spawn to meet the full board.
        canvas.timeStopLeft = 0;
        canvas.timeStopped = false;
        canvas.spawnTimer = 1;
        Handset.resume();
        Handset.waitFor("the game's end", new Handset.Condition() {
            public boolean holds() { return canvas.gameOverTimer > 0; }
        });
        assertNull(Handset.record("save"));
        assertFalse(canvas.hasSave);
    }
}
