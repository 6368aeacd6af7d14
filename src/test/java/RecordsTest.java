/*
 * Checks updateHighScores and syncRecords directly on the running game's Robuzzle instance, with
 * no key presses. enter sets the player name and the static score and asks for a table update, so
 * each call offers one score. One test builds a table from empty past its ten-entry limit; the
 * other writes a record and reads it back into cleared fields.
 */
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

/** The rules of the high-score table and of the "Robuzzle" record. */
public class RecordsTest
{
    private static Robuzzle game;

    @BeforeClass
    public static void start()
    {
        Handset.startAtMenu();
        game = RobuzzleCanvas.game;
    }

    private static byte[] name(int letter)
    {
        byte[] name = new byte[10];
        name[0] = (byte) letter;
        return name;
    }

    private static void enter(int score, byte[] name)
    {
        game.playerName = name;
        RobuzzleCanvas.score = score;
        game.updateHighScores();
    }

    @Test
    public void tableKeepsTheBestScoresTiesBelowOlderOnesAndCutsOffAtTheLastKept()
    {
        // Clearing both arrays starts from an empty table whatever the other test left.
        game.entryScores = null;
        game.entryNames = null;
        enter(300, name(1));
        assertEquals(0, game.cutoffScore);

        byte[] tie = name(2);
        enter(500, name(3));
        enter(100, name(4));
        enter(300, tie);
        // The later 300 goes below the earlier one, so its name is at index 2; below ten entries
        // the cut-off stays 0.
        assertArrayEquals(new long[] { 500, 300, 300, 100 }, game.entryScores);
        assertSame(tie, game.entryNames[2]);
        assertEquals(0, game.cutoffScore);

        for (int i = 0; i < 6; i++) {
            enter(50, name(5));
        }
        assertEquals(10, game.entryScores.length);
        // Six 50s fill the table to ten, and the cut-off becomes the last kept score, 50.
        assertEquals(50, game.cutoffScore);

        enter(200, name(6));
        enter(150, name(7));
        assertArrayEquals(new long[] { 500, 300, 300, 200, 150, 100, 50, 50, 50, 50 },
                          game.entryScores);
        assertEquals(50, game.cutoffScore);
        enter(60, name(8));
        enter(70, name(9));
        enter(80, name(10));
        enter(90, name(11));
        // Each of 60, 70, 80 and 90 pushes out one 50, leaving 60 last.
        assertArrayEquals(new long[] { 500, 300, 300, 200, 150, 100, 90, 80, 70, 60 },
                          game.entryScores);
        assertEquals("the cut-off is the last kept score", 60, game.cutoffScore);
    }

    @Test
    public void recordReadsBackFlagsCutOffNameAndTableLowByteFirst() throws Exception
    {
        Robuzzle.optionFlags = new boolean[] { true, false, true };
        game.playerName = name(26);
        game.entryScores = new long[] { 40000, 300 };
        game.entryNames = new byte[][] { name(1), name(2) };
        game.cutoffScore = 300;
        game.syncRecords(false);

        byte[] record = Handset.record("Robuzzle");
        // 6 header bytes, the 10-byte player name, then 12 bytes per entry: 40 in all.
        assertEquals(6 + 10 + 2 * 12, record.length);
        // Bytes 0 to 2 hold the flags as 1 or 0, bytes 3 and 4 the cut-off 300 low byte first (44,
        // 1), byte 5 the entry count, byte 6 the name's first byte.
        assertArrayEquals(new byte[] { 1, 0, 1, 44, 1, 2, 26 },
                          new byte[] { record[0], record[1], record[2], record[3], record[4],
                                       record[5], record[6] });
        assertEquals((byte) (40000 & 0xff), record[26]);
        assertEquals((byte) (40000 >> 8), record[27]);

        Robuzzle.optionFlags = new boolean[] { false, true, false };
        game.playerName = null;
        game.entryScores = null;
        game.entryNames = null;
        game.cutoffScore = 0;
        // Reads the record back, so every field cleared just above must return to the written
        // value.
        game.syncRecords(true);
        assertArrayEquals(new boolean[] { true, false, true }, Robuzzle.optionFlags);
        assertEquals(300, game.cutoffScore);
        assertArrayEquals(name(26), game.playerName);
        assertArrayEquals(new long[] { 40000, 300 }, game.entryScores);
        assertArrayEquals(name(2), game.entryNames[1]);
    }
}
