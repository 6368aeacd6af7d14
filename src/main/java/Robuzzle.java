/*
 * Runs the game's MIDlet lifecycle and keeps its data in two record stores. "save" holds one
 * snapshot of the RobuzzleCanvas state, built by toBytes and read back by decodeState. "Robuzzle"
 * holds the options, player name and high-score table through syncRecords. startApp builds the
 * first canvas after loading records, and switchScreen replaces it with a fresh one; each show
 * method sets the canvas screen, opens its dialog, records a screenId and asks for a redraw. A
 * finished score goes to submitScore, which writes records, then to showHighScores, which ranks it
 * with updateHighScores and writes again.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Game fields live on the canvas held in state; this class reads and writes them directly and
 * keeps only menu, option and score-table data itself.
 */
public class Robuzzle extends MIDlet
{
    private List levelList = null;
    private Form form = null;

    private RobuzzleCanvas state;
    private int spare;
    private Command backCommand;

    /**
     * Code of the screen last shown, set beside each setScreen call. The help, about and both
     * score screens share 4.
     */
    public byte screenId;

    /**
     * Set by the first startApp, so later startApp calls only unpause. Cleared by quit.
     */
    private static Robuzzle instance = null;

    /**
     * Chooses which path showHighScores takes; submitScore sets it for a qualifying score.
     */
    public boolean newHighScore;
    /**
     * A score must be strictly above this to be recorded. It is 0 while the table has room, and it
     * is stored on disk in 16 bits, low byte first.
     */
    public long cutoffScore;
    /**
     * Each flag is stored as byte 1 or 0 at the start of the score record, and only a stored 1
     * reads back as true.
     */
    public static boolean[] optionFlags = {
        true, true, true };

    public boolean backToMainMenu;

    /**
     * Name bytes per entry and the table's capacity. syncRecords sizes its buffers from both: 6 +
     * 10 + 12 * 10 = 136 bytes for a full table.
     */
    public byte nameLength = 10;
    public byte maxEntries = 10;
    public byte[] playerName;
    public byte[][] entryNames;
    public long[] entryScores;
    /**
     * Set when a load finds the score store empty.
     */
    public boolean noRecords;

    public void destroyApp(boolean unconditional)
    {
        // quit calls this with true just before notifyDestroyed.
        if (null != state) {
            state.quitting = true;
        }

        state = null;
    }

    public void pauseApp()
    {
        // startApp sets paused back to false on resume.
        state.paused = true;
        notifyPaused();
    }

    /**
     * Big-endian layout: level, stonesThisLevel, timeStopLeft and specialTimer as 2 bytes each,
     * score and removedCount as 4, filledCount and colorCount as 1, the timeStopped flag, then 13
     * bytes per cell row by row. That gives 19 + 13*rows*cols bytes, which saveSize must cover.
     */
    public byte[] toBytes()
    {
        byte[] data = new byte[state.saveSize];
        int offset = 0;

        // Each field is written high byte first, so a level of 300 becomes 0x01 then 0x2C. Only
        // the low 16 bits of these four fields are written.
        data[offset++] = (byte) (state.level >> 8);
        data[offset++] = (byte) (state.level & 0xff);
        data[offset++] = (byte) (state.stonesThisLevel >> 8);
        data[offset++] = (byte) (state.stonesThisLevel & 0xff);
        data[offset++] = (byte) (state.timeStopLeft >> 8);
        data[offset++] = (byte) (state.timeStopLeft & 0xff);
        data[offset++] = (byte) (state.specialTimer >> 8);
        data[offset++] = (byte) (state.specialTimer & 0xff);
        data[offset++] = (byte) ((RobuzzleCanvas.score >> 24) & 0xff);
        data[offset++] = (byte) ((RobuzzleCanvas.score >> 16) & 0xff);
        data[offset++] = (byte) ((RobuzzleCanvas.score >> 8) & 0xff);
        data[offset++] = (byte) (RobuzzleCanvas.score & 0xff);
        data[offset++] = state.filledCount;
        data[offset++] = state.colorCount;
        data[offset++] = (byte) ((state.removedCount >> 24) & 0xff);
        data[offset++] = (byte) ((state.removedCount >> 16) & 0xff);
        data[offset++] = (byte) ((state.removedCount >> 8) & 0xff);
        data[offset++] = (byte) (state.removedCount & 0xff);

        if (state.timeStopped) {
            data[offset] = 1;
        }
        else {
            data[offset] = 0;
        }

        offset++;

        for (int i = 0; i < state.rows; i++) {
            for (int j = 0; j < state.cols; j++) {
                // Per cell, in order: cells (2 bytes), cellTimers (4), cellDelays (2), cellLife
                // (4) and cellTypes (1). For an 8 by 8 board that comes to 19 + 832 = 851 bytes.
                data[offset++] = (byte) (state.cells[i][j] >> 8);
                data[offset++] = (byte) (state.cells[i][j] & 0xff);
                data[offset++] = (byte) ((state.cellTimers[i][j] >> 24) & 0xff);
                data[offset++] = (byte) ((state.cellTimers[i][j] >> 16) & 0xff);
                data[offset++] = (byte) ((state.cellTimers[i][j] >> 8) & 0xff);
                data[offset++] = (byte) (state.cellTimers[i][j] & 0xff);
                data[offset++] = (byte) ((state.cellDelays[i][j] >> 8));
                data[offset++] = (byte) (state.cellDelays[i][j] & 0xff);
                data[offset++] = (byte) ((state.cellLife[i][j] >> 24) & 0xff);
                data[offset++] = (byte) ((state.cellLife[i][j] >> 16) & 0xff);
                data[offset++] = (byte) ((state.cellLife[i][j] >> 8) & 0xff);
                data[offset++] = (byte) (state.cellLife[i][j] & 0xff);
                data[offset++] = state.cellTypes[i][j];
            }
        }

        return data;
    }

    /**
     * Returns whether the game was written. A failed save leaves hasSave as it was.
     */
    public boolean saveGame()
    {
        state.saveExists = true;
        RecordStore rs = null;

        try {
            rs = RecordStore.openRecordStore("save", true);
            int records = rs.getNumRecords();

            byte[] data = toBytes();

            // With one record it is overwritten in place; otherwise a new record is added.
            if (records == 1) {
                rs.setRecord(1, data, 0, state.saveSize);
            }
            else {
                rs.addRecord(data, 0, state.saveSize);
            }

            data = null;

            rs.closeRecordStore();

            state.hasSave = true;
            return true;
        }
        catch (Exception e) {
            // A failed write still closes the store, so that a later delete isn't refused.
            try {
                rs.closeRecordStore();
            }
            catch (Exception e2)
            { }
        }

        return false;
    }

    /**
     * Reads the record whose id equals the record count, which for a single record is 1. It
     * decodes that record into the canvas, then calls updateLevel on the restored level. It
     * returns false when the store is empty or anything throws. If decodeState throws partway, the
     * canvas keeps the fields already overwritten.
     */
    public boolean loadGame()
    {
        state.saveExists = true;
        boolean started = false;

        try {
            RecordStore rs = RecordStore.openRecordStore("save", true);
            int records = rs.getNumRecords();

            if (records != 0) {
                byte[] data = new byte[state.saveSize];
                rs.getRecord(records, data, 0);

                decodeState(data);

                data = null;
                started = true;
            }

            rs.closeRecordStore();
        }
        catch (Exception e) {
        }

        if (started) {
            state.updateLevel();
            return true;
        }

        return false;
    }

    public void startMegaBomb(int x, int y)
    {
        // Both bomb kinds share megaRow, megaCol and megaTimer. x goes to megaRow and y to
        // megaCol, each cut to a byte, and megaTimer starts at 1.
        state.megaBombActive = true;
        state.explosionMode = true;
        state.megaRow = (byte) x;
        state.megaCol = (byte) y;
        state.megaTimer = 1;
        state.explosions = null;
    }

    public void startBomb(int x, int y)
    {
        // Same as startMegaBomb except that it sets bombActive.
        state.bombActive = true;
        state.explosionMode = true;
        state.megaRow = (byte) x;
        state.megaCol = (byte) y;
        state.megaTimer = 1;
        state.explosions = null;
    }

    public void decodeState(byte[] data)
    {
        // Reverses toBytes field for field, so the two must keep the same order or every later
        // field reads shifted. Each byte is masked with 0xff before shifting so that 0x80 isn't
        // sign-extended. filledCount, colorCount and cellTypes are copied as signed bytes. data
        // must hold at least 19 + 13 * rows * cols bytes.
        int offset = 0;

        state.level = 0;
        state.level |= (data[offset++] & 0xff) << 8;
        state.level |= data[offset++] & 0xff;

        state.stonesThisLevel = 0;
        state.stonesThisLevel |= (data[offset++] & 0xff) << 8;
        state.stonesThisLevel |= data[offset++] & 0xff;

        state.timeStopLeft = 0;
        state.timeStopLeft |= (data[offset++] & 0xff) << 8;
        state.timeStopLeft |= data[offset++] & 0xff;

        state.specialTimer = 0;
        state.specialTimer |= (data[offset++] & 0xff) << 8;
        state.specialTimer |= data[offset++] & 0xff;

        RobuzzleCanvas.score = (data[offset++] & 0xff) << 24;
        RobuzzleCanvas.score |= (data[offset++] & 0xff) << 16;
        RobuzzleCanvas.score |= (data[offset++] & 0xff) << 8;
        RobuzzleCanvas.score |= (data[offset++] & 0xff);

        state.filledCount = data[offset++];
        state.colorCount = data[offset++];

        state.removedCount = (data[offset++] & 0xff) << 24;
        state.removedCount |= (data[offset++] & 0xff) << 16;
        state.removedCount |= (data[offset++] & 0xff) << 8;
        state.removedCount |= (data[offset++] & 0xff);

        // Any value other than 1 reads as no time stop.
        if (data[offset] == 1) {
            state.timeStopped = true;
        }
        else {
            state.timeStopped = false;
        }

        offset++;

        for (int i = 0; i < state.rows; i++) {
            for (int j = 0; j < state.cols; j++) {
                state.cells[i][j] = 0;
                state.cells[i][j] |= (data[offset++] & 0xff) << 8;
                state.cells[i][j] |= data[offset++] & 0xff;

                state.cellTimers[i][j] = (data[offset++] & 0xff) << 24;
                state.cellTimers[i][j] |= (data[offset++] & 0xff) << 16;
                state.cellTimers[i][j] |= (data[offset++] & 0xff) << 8;
                state.cellTimers[i][j] |= (data[offset++] & 0xff);

                state.cellDelays[i][j] = 0;
                state.cellDelays[i][j] |= (data[offset++] & 0xff) << 8;
                state.cellDelays[i][j] |= data[offset++] & 0xff;

                state.cellLife[i][j] = (data[offset++] & 0xff) << 24;
                state.cellLife[i][j] |= (data[offset++] & 0xff) << 16;
                state.cellLife[i][j] |= (data[offset++] & 0xff) << 8;
                state.cellLife[i][j] |= (data[offset++] & 0xff);

                state.cellTypes[i][j] = data[offset++];
            }
        }

    }

    /**
     * Runs on the first start and on every resume; only the first run, with instance null, does
     * the setup.
     */
    public void startApp()
    {
        System.gc();

        if (instance == null) {
            instance = this;
            newHighScore = false;
            cutoffScore = 0;
            // Type 2 is Command.BACK, with priority 1.
            backCommand = new Command("Back", 2, 1);

            RobuzzleCanvas.soundOn = true;
            Sprite.drawBorders = NumberSprite.isEnabled = true;

            playerName = new byte[nameLength];

            // Options and scores are read before the canvas is made. With an empty store,
            // playerName becomes null and noRecords is set.
            syncRecords(true);

            state = new RobuzzleCanvas(false);
            // game is linked after the canvas is built and before its thread starts.
            RobuzzleCanvas.game = this;
            state.startThread();
            Display.getDisplay(this).setCurrent(state);
        }

        state.paused = false;
    }

    /**
     * Static, so it can be called without a reference. instance is cleared last, so a later
     * startApp would set up afresh.
     */
    public static void quit()
    {
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
    }

    public void showMainMenu()
    {
        state.saveExists = false;

        // When no score record exists yet, the player is sent to the name entry in reset mode
        // instead of screen 1, and noRecords is then cleared.
        if (noRecords) {
            backToMainMenu = true;
            showNameEntry(true);
            noRecords = false;
            return;
        }

        backToMainMenu = true;
        state.setScreen((byte) 1);
        state.dialogOpen = true;
        screenId = 1;
        state.pendingRedraw = true;
    }

    public void showGameMenu()
    {
        // Puts the cursor back on the first item, whereas the sub-screens below store the current
        // cursor in savedMenuShift.
        state.menuCursor = 0;
        backToMainMenu = false;
        state.setScreen((byte) 2);
        state.dialogOpen = true;
        screenId = 5;
        state.pendingRedraw = true;
    }

    public void showOptions()
    {
        // Keeps the menu cursor in savedMenuShift and sets menuShifted before switching; showHelp,
        // showAbout, showHighScores without a new score and showNameEntry outside reset mode do
        // the same.
        state.savedMenuShift = state.menuCursor;
        state.menuShifted = true;
        state.setScreen((byte) 6);
        state.dialogOpen = true;
        screenId = 3;
        state.pendingRedraw = true;
    }

    public void showHelp()
    {
        state.savedMenuShift = state.menuCursor;
        state.menuShifted = true;
        state.setScreen((byte) 4);
        state.dialogOpen = true;
        screenId = 4;
        state.pendingRedraw = true;
    }

    public void showAbout()
    {
        state.savedMenuShift = state.menuCursor;
        state.menuShifted = true;
        state.setScreen((byte) 3);
        state.dialogOpen = true;
        // Uses canvas screen 3 but screenId 4, the same code as help.
        screenId = 4;
        state.pendingRedraw = true;
    }

    /**
     * Inserts RobuzzleCanvas.score at its rank, after every entry with a strictly higher score, so
     * ties go below older entries. The table is then cut to maxEntries. The field cutoffScore ends
     * up holding the score in the last slot, or 0 while the table is not yet full.
     */
    public void updateHighScores()
    {
        if (entryScores != null) {
            long[] oldScores = entryScores;
            byte[][] oldNames = entryNames;
            entryScores = new long[oldScores.length + 1];
            entryNames = new byte[oldNames.length + 1][];

            byte j = 0;
            byte i = 0;
            boolean found = false;

            // insert the current score before the first lower entry
            for (; i < entryNames.length; i++) {
                // Once the score is placed, found makes every remaining old entry copy across. Old
                // scores [900, 500, 500] with 700 give [900, 700, 500, 500]. With 500, every old
                // entry copies first because >= keeps ties ahead, and the new score lands last.
                if (j < oldScores.length && (oldScores[j] >= RobuzzleCanvas.score || found)) {
                    entryScores[i] = oldScores[j];
                    entryNames[i] = oldNames[j];
                    cutoffScore = oldScores[j];
                    j++;
                }
                else {
                    found = true;
                    entryScores[i] = RobuzzleCanvas.score;
                    // The entry shares the playerName array itself, not a copy.
                    entryNames[i] = playerName;
                    cutoffScore = RobuzzleCanvas.score;
                }
            }

            // i equals the new length here. A table shorter than maxEntries has no cutoff, so
            // cutoffScore is reset to 0.
            if (i < maxEntries) {
                cutoffScore = 0;
            }

            // With maxEntries 10, an 11-entry array is cut to its first 10, dropping the lowest
            // score.
            if (entryScores.length > maxEntries) {
                oldScores = entryScores;
                oldNames = entryNames;
                entryScores = new long[maxEntries];
                entryNames = new byte[maxEntries][];

                for (int k = 0; k < maxEntries; k++) {
                    entryScores[k] = oldScores[k];
                    entryNames[k] = oldNames[k];
                }

                cutoffScore = entryScores[maxEntries - 1];
            }
        }
        else {
            // With no table yet, the score becomes the only entry, and one entry leaves room, so
            // the cut-off is 0.
            cutoffScore = 0;
            entryScores = new long[1];
            entryNames = new byte[1][];
            entryNames[0] = playerName;
            entryScores[0] = RobuzzleCanvas.score;
        }
    }

    public void showHighScores()
    {
        if (!newHighScore) {
            state.savedMenuShift = state.menuCursor;
            state.menuShifted = true;
        }

        // menuDirty mirrors newHighScore. Only the newHighScore path adds to the table and writes
        // the records.
        state.menuDirty = newHighScore;

        if (newHighScore) {
            updateHighScores();
            syncRecords(false);
            state.setScreen((byte) 5);
            state.dialogOpen = true;
            screenId = 4;
        }
        else {
            // Viewing the table reloads it from the store first, so it shows what was last
            // written.
            syncRecords(true);
            state.setScreen((byte) 8);
            state.dialogOpen = true;
            screenId = 4;
        }

        state.pendingRedraw = true;
    }

    public void switchScreen(boolean restore)
    {
        // The old canvas is flagged to quit before a new one, built with restore, takes its place.
        // The gc calls run before and after building it. Unlike startApp, the display switches
        // before the new thread starts, and RobuzzleCanvas.game keeps pointing at this MIDlet.
        if (null != state) {
            state.quitting = true;
        }

        state = null;
        System.gc();

        state = new RobuzzleCanvas(restore);

        levelList = null;
        screenId = 10;

        Display.getDisplay(this).setCurrent(state);
        state.startThread();
        System.gc();
    }

    public void showNameEntry(boolean reset)
    {
        state.savedMenuShift = state.menuCursor;

        // Reset mode, used by showMainMenu when no records exist, clears the saved cursor and
        // scroll offset and skips the reload. Otherwise the cursor is kept and records are read
        // from the store before screen 7 opens.
        if (!reset) {
            state.menuShifted = true;
        }
        else {
            state.menuShifted = false;
            state.savedMenuShift = 0;
            state.scrollOffset = 0;
        }

        if (!reset) {
            syncRecords(true);
        }

        state.setScreen((byte) 7);
        state.dialogOpen = true;
        screenId = 17;
        state.pendingRedraw = true;
    }

    /**
     * Builds an unsigned 16-bit value, low byte first; both branches amount to masking each byte
     * with 0xff. Bytes 0x2C and 0x01 give 300, and 0xFF, 0xFF give 65535.
     */
    private int toUnsigned16(byte low, byte high)
    {
        int value = low >= 0 ? low : (low & 0x7f) + 0x80;

        if (high < 0) {
            value |= (high & 0xff) << 8;
        }
        else {
            value |= (high << 8);
        }

        return value;
    }

    // record layout: three option flags, cut-off score, entry count, player name,
    // then a name and a 16-bit score per entry
    public void syncRecords(boolean load)
    {
        RecordStore rs = null;

        try {
            rs = RecordStore.openRecordStore("Robuzzle", true);

            if (load) {
                int records = rs.getNumRecords();

                // The first read uses a buffer sized for a full table, 136 bytes by default, just
                // to get the header. A longer record makes getRecord throw, which ends the load.
                if (records != 0) {
                    noRecords = false;

                    byte[] buffer =
                        new byte[6 + nameLength + ((nameLength + 2) * maxEntries)];

                    rs.getRecord(records, buffer, 0);

                    optionFlags[0] = buffer[0] == 1;
                    optionFlags[1] = buffer[1] == 1;
                    optionFlags[2] = buffer[2] == 1;

                    cutoffScore = toUnsigned16(buffer[3], buffer[4]);

                    byte entries = buffer[5];
                    playerName = new byte[nameLength];

                    for (byte i = 0; i < nameLength; i++) {
                        playerName[i] = buffer[6 + i];
                    }

                    buffer = null;

                    // The record is read again into a buffer sized for exactly the stored entries.
                    // Entry i's name starts at 16 + 12i, and its score follows, low byte first.
                    // With zero entries the table in memory is left as it was.
                    if (entries != 0) {
                        buffer = new byte[6 + nameLength + ((nameLength + 2) * entries)];
                        rs.getRecord(records, buffer, 0);

                        entryNames = new byte[entries][nameLength];
                        entryScores = new long[entries];
                        int pos = 6 + nameLength;

                        for (byte i = 0; i < entries; i++) {
                            for (byte j = 0; j < nameLength; j++) {
                                entryNames[i][j] = buffer[pos++];
                            }

                            entryScores[i] = toUnsigned16(buffer[pos], buffer[pos + 1]);
                            pos += 2;
                        }

                        buffer = null;

                        System.gc();
                    }
                }
                else {
                    playerName = null;
                    noRecords = true;
                }
            }
            else {
                // Only the low 16 bits of cutoffScore and of each score are written.
                byte[] buffer = null;

                if (null != entryScores) {
                    buffer = new byte[6 + nameLength + ((nameLength + 2) * entryScores.length)];
                }
                else {
                    buffer = new byte[6 + nameLength];
                }

                int pos = 6 + nameLength;

                buffer[0] = (byte) (optionFlags[0] ? 1 : 0);
                buffer[1] = (byte) (optionFlags[1] ? 1 : 0);
                buffer[2] = (byte) (optionFlags[2] ? 1 : 0);
                buffer[3] = (byte) (cutoffScore & 0xff);
                buffer[4] = (byte) (cutoffScore >> 8);

                if (null != entryScores) {
                    buffer[5] = (byte) entryScores.length;
                }
                else {
                    buffer[5] = 0;
                }

                // Throws if playerName is null, which happens after a load from an empty store.
                // The exception is swallowed, the store closed and nothing gets written.
                for (byte i = 0; i < nameLength; i++) {
                    buffer[6 + i] = playerName[i];
                }

                if (null != entryScores) {
                    for (byte i = 0; i < entryScores.length; i++) {
                        for (byte j = 0; j < nameLength; j++) {
                            buffer[pos++] = entryNames[i][j];
                        }

                        buffer[pos++] = (byte) (entryScores[i] & 0xff);
                        buffer[pos++] = (byte) (entryScores[i] >> 8);
                    }
                }

                int records = rs.getNumRecords();

                // As with the save store, a single record is overwritten, and otherwise one is
                // added.
                if (records == 1) {
                    rs.setRecord(1, buffer, 0, buffer.length);
                }
                else {
                    rs.addRecord(buffer, 0, buffer.length);
                }
            }

            rs.closeRecordStore();
        }
        catch (Exception e) {
            // If the store never opened, rs is null and this close throws, which is swallowed.
            try {
                rs.closeRecordStore();
            }
            catch (Exception e2)
            { }
        }
    }

    /**
     * Only a score strictly higher than the cut-off is saved and moves on to the record
     * screen. Anything else returns to the main menu.
     */
    public void submitScore(int score)
    {
        if (score > cutoffScore) {
            newHighScore = true;
            // The new cut-off is written once here, then showHighScores recomputes it from the
            // ranked table and writes the records again.
            cutoffScore = score;
            syncRecords(false);
            showHighScores();
            backToMainMenu = true;
        }
        else {
            showMainMenu();
        }
    }

    public boolean hasSavedGame()
    {
        boolean saved = false;

        try {
            // Opening with create true makes an empty store if none exists, so a missing store, an
            // empty one and any error all give false.
            RecordStore rs = RecordStore.openRecordStore("save", true);

            if (rs.getNumRecords() != 0) {
                saved = true;
            }

            rs.closeRecordStore();
        }
        catch (Exception e)
        { }

        return saved;
    }
}
