import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

import static org.junit.Assert.fail;

/**
 * Test helper: runs the MIDlet in MicroEmulator's headless host inside the test JVM, with the
 * project's handset profile and an in-memory record store, and presses keys on its canvas the way
 * the host does. The game keeps static state, so each test class runs in a JVM of its own.
 */
public class Handset
{
    public static final int UP = -10;
    public static final int DOWN = -11;
    public static final int RIGHT = -12;
    public static final int LEFT = -13;
    public static final int FIRE = -14;
    public static final int SOFT_LEFT = -20;
    public static final int SOFT_RIGHT = -21;

    public interface Condition
    {
        boolean holds();
    }

    /** Starts the emulator with the MIDlet and waits until its canvas is current. */
    public static RobuzzleCanvas start()
    {
        Headless.main(new String[] {
            "--usesystemclassloader", "--rms", "memory", "--device", "robuzzle/device.xml",
            "Robuzzle" });

        return current();
    }

    /** Starts the MIDlet again in the same host, as the phone does after Quit. */
    public static RobuzzleCanvas restart()
    {
        RobuzzleCanvas.game = null;
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);

        return current();
    }

    public static RobuzzleCanvas current()
    {
        waitFor("the MIDlet's canvas", new Condition() {
            public boolean holds()
            {
                return RobuzzleCanvas.game != null
                    && Display.getDisplay(RobuzzleCanvas.game).getCurrent() instanceof RobuzzleCanvas;
            }
        });

        return (RobuzzleCanvas) Display.getDisplay(RobuzzleCanvas.game).getCurrent();
    }

    /** Presses a key and waits until the run loop has taken it and any scroll has ended. */
    public static void press(final RobuzzleCanvas canvas, int... keys)
    {
        for (int i = 0; i < keys.length; i++) {
            canvas.keyPressed(keys[i]);
            waitFor("key " + keys[i] + " to be handled", new Condition() {
                public boolean holds()
                {
                    return !canvas.keyPending && canvas.scrollOffset == 0
                        && !canvas.nameScrollPending && canvas.rotateTimer == 0;
                }
            });
        }
    }

    public static void waitFor(String what, Condition condition)
    {
        long end = System.currentTimeMillis() + 20000;

        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }

            try {
                Thread.sleep(10);
            }
            catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
