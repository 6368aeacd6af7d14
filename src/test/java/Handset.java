import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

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
    /**
     * Key codes passed straight to keyPressed for the navigation, fire and soft keys.
     */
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

    /** First start, with an empty record store: waits for the name entry after the splash. */
    public static RobuzzleCanvas start()
    {
        // --rms memory keeps the record store in memory, so each JVM starts with none.
        // --usesystemclassloader makes the tests see the same game classes and statics the MIDlet
        // runs on.
        Headless.main(new String[] {
            "--usesystemclassloader", "--rms", "memory", "--device", "robuzzle/device.xml",
            "Robuzzle" });

        final RobuzzleCanvas canvas = current();
        // Screen 7 is the name entry; it counts only once the splash is over.
        waitFor("the name entry", new Condition() {
            public boolean holds() { return canvas.screen == 7 && !canvas.splashing; }
        });

        return canvas;
    }

    /** First start: the name entry takes the name "J", then the main menu opens. */
    public static RobuzzleCanvas startAtMenu()
    {
        RobuzzleCanvas canvas = start();
        press(canvas, FIRE, SOFT_RIGHT);
        waitForScreen(canvas, 1);

        return canvas;
    }

    /** Starts the MIDlet again in the same host, as the phone does after Quit. */
    public static RobuzzleCanvas restart()
    {
        // Cleared first, so current() waits for the new MIDlet's canvas instead of returning the
        // old one.
        RobuzzleCanvas.game = null;
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);

        return current();
    }

    /**
     * Waits until the MIDlet exists and its display shows a RobuzzleCanvas, then returns that
     * canvas.
     */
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

    /** Presses keys one by one, each after the run loop has taken the last and ended its scroll. */
    public static void press(final RobuzzleCanvas canvas, int... keys)
    {
        for (int i = 0; i < keys.length; i++) {
            canvas.keyPressed(keys[i]);
            waitFor("key " + keys[i] + " to be taken", new Condition() {
                public boolean holds() { return !canvas.keyPending; }
            });
            // Gives the run loop time to begin any scroll the key starts, so the next wait can't
            // pass before the scroll does.
            sleep(150);
            waitFor("the scroll or rotation to end", new Condition() {
                public boolean holds()
                {
                    return canvas.scrollOffset == 0 && !canvas.nameScrollPending
                        && canvas.rotateTimer == 0;
                }
            });
        }
    }

    /** The label of the highlighted (middle) menu item. */
    public static String item(RobuzzleCanvas canvas)
    {
        // menuItems lists the carousel with the highlighted item in the middle: with 5 items,
        // index 5 >> 1 = 2.
        return canvas.labels[canvas.menuItems[canvas.menuItems.length >> 1]];
    }

    /**
     * True when any item of the carousel, highlighted or not, has the label.
     */
    public static boolean offers(RobuzzleCanvas canvas, String label)
    {
        for (int i = 0; i < canvas.menuItems.length; i++) {
            if (canvas.labels[canvas.menuItems[i]].equals(label)) {
                return true;
            }
        }
        return false;
    }

    /** Turns the menu carousel down to the item and selects it with the right soft key. */
    public static void select(RobuzzleCanvas canvas, String label)
    {
        // Gives up after menuItems.length + 1 presses, more than a full turn of the carousel.
        for (int i = 0; !item(canvas).equals(label); i++) {
            if (i > canvas.menuItems.length) {
                fail("no menu item " + label);
            }
            press(canvas, DOWN);
        }
        press(canvas, SOFT_RIGHT);
    }

    public static void newGame(final RobuzzleCanvas canvas)
    {
        select(canvas, "New game");
        // The board counts once the game is on and no redraw is pending.
        waitFor("the board", new Condition() {
            public boolean holds() { return RobuzzleCanvas.inGame && !canvas.pendingRedraw; }
        });
    }

    /** The in-game menu's End game, back to the main menu. */
    public static void endGame(RobuzzleCanvas canvas)
    {
        // Screen 2 is the in-game menu.
        press(canvas, SOFT_LEFT);
        waitForScreen(canvas, 2);
        select(canvas, "End game");
        waitForScreen(canvas, 1);
    }

    /** The host pauses the MIDlet; the running tick is let finish. */
    public static void pause() throws Exception
    {
        MIDletBridge.getMIDletAccess(RobuzzleCanvas.game).pauseApp();
        sleep(400);
    }

    public static void resume() throws Exception
    {
        MIDletBridge.getMIDletAccess(RobuzzleCanvas.game).startApp();
    }

    /**
     * While paused: lays the stones, all at rest, and holds the spawns and the level timer back so
     * that only the keys change the board.
     */
    public static void lay(RobuzzleCanvas canvas, int[][] stones)
    {
        // filledCount is rebuilt from the stones, so it matches the cells.
        canvas.filledCount = 0;
        for (int x = 0; x < canvas.rows; x++) {
            for (int y = 0; y < canvas.cols; y++) {
                canvas.cells[x][y] = (short) stones[x][y];
                canvas.cellTypes[x][y] = canvas.typeResting;
                canvas.cellTimers[x][y] = 0;
                canvas.cellDelays[x][y] = 0;
                canvas.cellLife[x][y] = 0;
                if (stones[x][y] != 0) {
                    canvas.filledCount++;
                }
            }
        }
        // 30000 keeps spawns and the level's end out of reach for the length of a test.
        canvas.spawnTimer = 30000;
        canvas.levelTimer = 30000;
        canvas.specialTimer = 0;
    }

    /**
     * Three stones of a kind beside the block at 0,0 and one in it: the right soft key's clockwise
     * rotation there makes the square 1,0 - 2,1 of that kind.
     */
    public static int[][] squareOnRotation(int kind)
    {
        // The rotation moves 2 to 0,0, the kind at 1,1 to 1,0, the kind at 0,1 to 1,1, and 1 to
        // 0,1. That makes 1,0 - 2,1 all one kind and leaves 1 and 2 outside it.
        int[][] stones = new int[7][7];
        stones[0][0] = 1;
        stones[1][0] = 2;
        stones[0][1] = stones[1][1] = stones[2][0] = stones[2][1] = kind;
        return stones;
    }

    /** A full board with no 2x2 square of one colour. */
    public static int[][] fullBoard()
    {
        int[][] stones = new int[7][7];
        for (int x = 0; x < 7; x++) {
            for (int y = 0; y < 7; y++) {
                // Kinds 1, 2, 4 and 8 by (x + 2y) % 4. A step in x adds 1 and a step in y adds 2,
                // so each 2x2 block holds all four, e.g. 1, 2, 8, 4 around 0,0.
                stones[x][y] = 1 << ((x + 2 * y) % 4);
            }
        }
        return stones;
    }

    public static void waitForScreen(final RobuzzleCanvas canvas, final int screen)
    {
        // Also waits for the key to be taken, then lets the screen settle.
        waitFor("screen " + screen, new Condition() {
            public boolean holds() { return canvas.screen == screen && !canvas.keyPending; }
        });
        sleep(150);
    }

    /** The first record of a record store, or null when the store holds none. */
    public static byte[] record(String name) throws Exception
    {
        // listRecordStores returns null when the MIDlet has no stores. Record IDs start at 1, so 1
        // is the first record added.
        String[] stores = RecordStore.listRecordStores();
        for (int i = 0; stores != null && i < stores.length; i++) {
            if (stores[i].equals(name)) {
                RecordStore rs = RecordStore.openRecordStore(name, false);
                byte[] data = rs.getNumRecords() == 0 ? null : rs.getRecord(1);
                rs.closeRecordStore();
                return data;
            }
        }
        return null;
    }

    public static void waitFor(String what, Condition condition)
    {
        // Polls every 10 ms for up to 30 s; fail ends the wait with an AssertionError.
        long end = System.currentTimeMillis() + 30000;

        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            sleep(10);
        }
    }

    public static void sleep(long millis)
    {
        try {
            Thread.sleep(millis);
        }
        catch (InterruptedException e) {
            // Rethrown unchecked, so the many callers need no throws clause.
            throw new RuntimeException(e);
        }
    }
}
