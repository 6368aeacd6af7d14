import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** Job 10: the host's pauseApp stops the ticks, startApp resumes them on the same canvas. */
public class PauseTest
{
    @Test
    public void pauseStopsTheTicksAndStartResumesThem() throws Exception
    {
        RobuzzleCanvas canvas = Handset.startAtMenu();
        Handset.newGame(canvas);

        Handset.pause();
        // While paused the tick is stopped, so the level timer stays put. After startApp it runs
        // again on the same canvas, not a new one.
        short before = canvas.levelTimer;
        Handset.sleep(500);
        assertEquals(before, canvas.levelTimer);

        Handset.resume();
        Handset.sleep(500);
        assertTrue(canvas.levelTimer < before);
        assertSame(canvas, Handset.current());
    }
}
