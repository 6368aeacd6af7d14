/*
 * Checks the game's rules on a canvas left paused in a new game, so the run loop does not
 * interfere while fields are set and methods called directly. Stones pay by the running count of
 * removed stones, levels set the step delay, colour count, special stones and rocks, and special
 * kinds are played out through blast, which resumes for one rotation and pauses again.
 */
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The score and level bands, and the special stones. */
public class RulesTest
{
    private static RobuzzleCanvas canvas;

    @BeforeClass
    public static void start() throws Exception
    {
        canvas = Handset.startAtMenu();
        Handset.newGame(canvas);
        Handset.pause();
    }

    @Test
    public void eachStonePaysByTheRunningCount()
    {
        // Pay for the 1st to 32nd stone removed: 0 for the first three, 5 for the 4th to 6th, up
        // to 60 for the 31st and 32nd.
        int[] pay = { 0, 0, 0, 5, 5, 5, 10, 10, 15, 15, 20, 20, 20, 20, 30, 30, 30, 30, 30, 30,
                      40, 40, 40, 40, 40, 40, 40, 40, 40, 40, 60, 60 };
        canvas.removedCount = 0;
        for (int n = 0; n < pay.length; n++) {
            // A vanishing stone is laid at 0,0 on each pass, so each removeCell call pays for the
            // next stone in the count.
            canvas.cells[0][0] = 1;
            canvas.cellTypes[0][0] = canvas.typeVanishing;
            int before = RobuzzleCanvas.score;
            canvas.removeCell((byte) 0, (byte) 0);
            assertEquals("stone " + (n + 1), pay[n], RobuzzleCanvas.score - before);
        }
    }

    @Test
    public void levelsSetColoursSpawnIntervalSpecialStonesAndRocks()
    {
        // Each row holds a level, its expected stepDelay and its colorCount.
        int[][] bands = { { 1, 90, 4 }, { 5, 90, 4 }, { 6, 80, 5 }, { 10, 80, 5 }, { 11, 70, 6 },
                          { 16, 60, 6 }, { 21, 50, 6 }, { 26, 40, 6 }, { 31, 30, 6 },
                          { 35, 20, 6 }, { 40, 10, 6 }, { 45, 5, 6 }, { 55, 2, 6 } };
        for (int i = 0; i < bands.length; i++) {
            canvas.specialTimer = 0;
            canvas.level = (byte) bands[i][0];
            canvas.updateLevel();
            assertEquals("level " + bands[i][0], bands[i][1], canvas.stepDelay);
            assertEquals("level " + bands[i][0], bands[i][2], canvas.colorCount);
            assertEquals("special stones start at 11", bands[i][0] == 11 ? 2 : 0,
                         canvas.specialTimer);
            boolean rock = false;
            // 400 draws are taken as enough for a rock to show once the level allows rocks.
            for (int n = 0; n < 400; n++) {
                rock |= canvas.randomColor(false) == canvas.kindRock;
            }
            assertEquals("rocks from level 21", bands[i][0] >= 21, rock);
        }
    }

    /** Lays a square that a rotation makes of the kind, and a stone far off, then rotates. */
    private static void blast(int kind) throws Exception
    {
        int[][] stones = Handset.squareOnRotation(kind);
        // The stone at 3,2 lies diagonally next to the square's cell 2,1; the one at 6,6 lies far
        // off.
        stones[3][2] = 4;
        stones[6][6] = 8;
        Handset.lay(canvas, stones);
        RobuzzleCanvas.score = 0;
        Handset.resume();
        Handset.press(canvas, Handset.SOFT_RIGHT);
        Handset.waitFor("the blast to end", new Handset.Condition() {
            public boolean holds()
            {
                return !canvas.explosionMode && canvas.cells[3][2] == 0;
            }
        });
        Handset.pause();
    }

    @Test
    public void bombsClearTheStonesAroundThemWithoutScoreAndTimeStopHaltsSpawns() throws Exception
    {
        blast(512);
        // With kind 512 even the far stone at 6,6 goes, and no points are paid.
        assertEquals(0, canvas.filledCount);
        assertEquals(0, RobuzzleCanvas.score);

        blast(128);
        assertEquals(1, canvas.filledCount);
        assertEquals("the bomb's blast stops short", 8, canvas.cells[6][6]);
        assertEquals(0, RobuzzleCanvas.score);

        // blast left the canvas paused, so this board is laid before the next resume.
        Handset.lay(canvas, Handset.squareOnRotation(256));
        Handset.resume();
        Handset.press(canvas, Handset.SOFT_RIGHT);
        Handset.waitFor("the time stop", new Handset.Condition() {
            public boolean holds() { return canvas.timeStopped; }
        });
        short spawn = canvas.spawnTimer;
        short level = canvas.levelTimer;
        Handset.sleep(1000);
        assertTrue(canvas.levelTimer < level);
        assertEquals(spawn, canvas.spawnTimer);
    }
}
