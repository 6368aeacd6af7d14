/*
 * Runs a tile-matching puzzle on a MIDP Canvas. A worker thread started by startThread loops in
 * run(), and each pass takes one mode from shared flags: explosionMode for a running blast,
 * splashing for the logo, pendingRedraw for menus and text screens, and inGame for one board tick.
 * Key events only store keyCode and set keyPending; the loop passes the key to handleInput on menu
 * screens or to handleKey on the board, and paint() reads the same flags to choose what to draw.
 * The board is a set of rows x cols arrays indexed [x][y], where x is the horizontal position on
 * screen; cells holds kind bits plus a 0x8000 blink bit, and the other arrays hold each stone's
 * state and countdowns. Menu actions, saving, names and score submission go through the static
 * game MIDlet, which must be set before startThread runs or a canvas is built with restart true.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public class RobuzzleCanvas extends Canvas implements Runnable {
    /**
     * Set by hideNotify and cleared by showNotify. While it is set, run() skips every mode and
     * does no game work.
     */
    public boolean paused;
    public static short screenWidth = 120;
    public static short screenHeight = 160;
    /**
     * Board dimensions. cols copies rows when the object is built, so the board is square. The
     * cursor keeps its 2x2 block on the board by stopping at rows - 2 and cols - 2.
     */
    public byte rows = 7;
    public byte cols = rows;
    /**
     * Board origin in pixels. A stone at [x][y] is drawn at boardLeft + x * (cellWidth + 1) + 2
     * and boardTop + y * (cellHeight + 1) + 2. For x = 6, y = 6 that is 98, 137, and the 14-pixel
     * stone ends at 112, 151, inside the 120 x 160 screen.
     */
    byte boardLeft = 6;
    byte boardTop = 45;
    byte textGap = 12;
    byte cellWidth = 14;
    byte cellHeight = 14;
    /**
     * Evaluates to 13 * 49 + 19 = 656 on the 7 x 7 board.
     */
    int saveSize = (13 * rows * cols) + 19;

    private Thread gameThread;
    private boolean running = false;
    /**
     * Last key reported by keyPressed or keyRepeated. There is only one slot, so a second key that
     * arrives before the game thread reads it replaces the first. Codes 48 to 57 are the digit
     * keys '0' to '9', 42 is '*' and 35 is '#', as MIDP defines them.
     */
    private int keyCode;
    /**
     * These sprites are static and outlive a canvas. loadSprites creates stoneSprite and
     * cursorSprite only while they are still null.
     */
    private static Sprite stoneSprite = null;
    private static Sprite cursorSprite = null;
    public static Sprite logoSprite = null;
    public static Sprite titleSprite = null;

    private Random random;
    public byte level;
    public byte colorCount;
    public byte filledCount;
    public int removedCount;
    private boolean randomRange;
    private byte cursorRow;
    private byte cursorCol;
    public boolean keyPending;
    /**
     * The MIDlet that every menu action, save, name and score call goes through.
     * Display.getDisplay(game) also uses it, so it has to be set before the canvas handles keys or
     * paints menus.
     */
    public static Robuzzle game;
    /**
     * True while the board is the active mode of run(). startGame sets it last, after resetBoard
     * has cleared it.
     */
    public static boolean inGame;
    /**
     * When this is set and no menu is open, run() passes the score to game.submitScore on every
     * pass. gameOverTimer reaching 0 and resetBoard both set it; startGame and startThread clear
     * it.
     */
    public static boolean firstRun = true;
    /**
     * Passes between batches of four new stones, reloaded into spawnTimer after each batch.
     * updateLevel sets it for each level band, and a full board sets it to doubleUnit.
     */
    public short stepDelay;
    /**
     * Static, so a canvas built with restart true keeps the score of the previous one. The
     * constructor zeroes it only when restart is false.
     */
    public static int score = 0;
    public boolean quitting;
    public static Sprite bgSprite;

    public boolean splashing;
    public boolean resuming;

    /**
     * splashTimer counts down from splashTime once per 100 ms pass, so the logo shows for about 20
     * passes unless a key ends it sooner.
     */
    public byte splashTimer;
    public byte splashTime = 20;
    public byte resumeFlag;
    public byte resumeTime = 20;

    public static Sprite evilRobotSprite = null;
    public static Sprite robotSprite1 = null;
    public static Sprite robotSprite2 = null;

    /**
     * Frame numbers for the robot sprites, stepped through by updateAnimation. frameSeqA is the
     * idle robot, frameSeqB the spin after stones are removed, frameSeqC is drawn with
     * robotSprite2 and frameSeqD with evilRobotSprite.
     */
    public byte frameSeqA[] = {0, 1, 2, 3, 7, 8};
    public byte frameSeqB[] = {0, 1, 2, 3, 4, 5, 6, 7, 8};
    public byte frameSeqC[] = {0, 1, 2, 3, 4, 3};
    public byte frameSeqD[] = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10};

    /**
     * frameIndex indexes the current sequence and wraps when it passes the end. setState sets one
     * of the four flags and clears the other three, and updateAnimation draws the robot that
     * matches the set flag.
     */
    public byte frameIndex;
    public boolean animIdle;
    public boolean animSpin;
    public boolean animBlink;
    public boolean animGrow;
    public byte frameTimer;
    public byte frameDelay = 0;

    /**
     * Text table indexed by the entries of menuItems. setScreen builds each screen as a list of
     * indexes into this table. Entry 28 is the letter wheel for name entry: player and high-score
     * names are stored as indexes into it, and its last character, index 27, removes a letter
     * instead of adding one.
     */
    public String labels[] = {"New game", "Load game", "Hi-Scores", "Option", "Help",
                              "About", "Quit", "Save game",
                              "Vibration", "Light", "Sound", "Resume",
                              "Copyright 2003 by", "Example Games", "Version 1.1.5", "Developed by",
                              "Sample Studio", "[LEFT],[4]", "[RIGHT],[6]", "[DOWN],[8]",
                              "[1],[3],[7],[9]", "[FIRE],[5]", "Score: ", "It's", "",
                              "Sound", "Vibration", "Light",
                              " ABCDEFGHIJKLMNOPQRSTUVWXYZ<", "Change name", "End game",
                              "AIM OF THE GAME", "Try to achieve the",
                              "highest score by",
                              "making as many", "playstones as",
                              "possible dissappear.", "Identical stones",
                              "will dissappear", "if you group them",
                              "in a square of four", "or more. The more",
                              "stones you connect,", "the higher your",
                              "score will be. Move",
                              "the stones by", "rotating them. You",
                              "can also use", "vanishing stones to",
                              "ignite other groups",
                              "of identical stones.",
                              "Rocks can not be",
                              "moved once they",
                              "have fully appeared.", "[RIGHT", "[UP],[2]",
                              "www.examplegames.example", "SOFTBUTTON],[0]",
                              "[LEFT", "SOFTBUTTON]", "GAME CONTROLS", "-------------------------", "-> Move left",
                              "-> Move right", "-> Move up",
                              "-> Move down", "-> Move diagonally",
                              "-> Rotate clockwise", "-> Rotate",
                              "anti-clockwise", "-> Pause/Menu", ""};

    /**
     * menuItems lists label indexes in display order, and menuPositions holds the matching x and y
     * for each row; scrollY is added to every y when drawing. On the main and in-game menus
     * rotateMenu moves the items while the positions stay fixed, so the middle slot always shows
     * the selected item.
     */
    public byte menuItems[];
    public int menuPositions[][];
    /**
     * Logical selection, independent of how menuItems is rotated. It wraps at both ends, except on
     * the options screen (6), where it stops.
     */
    public byte menuCursor;
    /**
     * Countdown of the current scroll animation. While it is not 0, handleInput drops keys and
     * run() keeps repainting. On menus it starts at 8 and each paint moves scrollY by 2, so one
     * key press moves 16 pixels, exactly lineHeight. On the name wheel it holds the slide offset
     * of the letters instead.
     */
    public byte scrollOffset;
    public int scrollY;
    /**
     * Direction of the running scroll. On menus it is true after the down keys (-11, '8'); on the
     * name wheel it is true after the keys that move the wheel back.
     */
    public boolean scrollDown;
    /**
     * The menu lists are visible between y = 50 and y = 129. paintScreen clips to this band or
     * covers what lies outside it with the background colour.
     */
    public byte menuTop = 50;
    public int menuBottom = 129;
    public byte menuStartY = 35;
    public byte lineHeight = 16;
    /**
     * Current canvas screen, as built by setScreen and titled by paintScreen: 1 main menu, 2
     * in-game menu, 3 About, 4 Help, 5 score result, 6 options, 7 name entry, 8 high-score list.
     */
    public byte screen;
    public byte bottomMargin = 14;
    public byte titleOffset = 35;
    public byte titleY = 30;
    /**
     * nameCursor is the index of the selected letter in labels[28]. nameLength counts the letters
     * typed so far, up to game.nameLength.
     */
    public byte nameCursor;
    public byte nameLength;
    public byte nameX = 20;
    public byte nameY = 95;
    public int newNameY = 125;
    public byte labelX = 15;
    public byte labelY = 80;
    public byte newNameLabelX = 15;
    public int newNameLabelY = 110;
    /**
     * Name wheel geometry. Letters sit in 12-pixel slots placed from fieldX, and the wheel is
     * clipped to four slots, from x = 36 to x = 84.
     */
    public byte fieldX = 36;
    public byte textX = 8;
    /**
     * Wheel letters are drawn only while blinkCounter is below blinkPeriod >> 1, which is 4.
     * setScreen(7) and the OK key reset it to 0.
     */
    public byte blinkCounter;
    public byte blinkPeriod = 8;
    public byte scrollStep = 0;

    public byte fieldY = 0;
    /**
     * Scroll requests for the high-score list. paintHighScores serves them 2 pixels per paint
     * until the list reaches its top or its end.
     */
    public boolean scrollUpPending;
    public boolean scrollDownPending;
    /**
     * Passes left for the 'Game saved' message. run() counts it down once per 100 ms pass from
     * savedFlashLen (30) and asks for a full redraw when it reaches 0.
     */
    public byte savedFlashTimer;
    public byte savedFlashLen = 30;
    public byte visibleItems = 10;
    /**
     * dialogOpen asks run() for one full repaint of the menu screen, including background, title
     * and soft-key labels. run() clears it after that repaint.
     */
    public boolean menuDirty;
    public boolean dialogOpen;
    /**
     * Width of one wheel slot. Half of it, 6, is the offset at which the slide swaps to the next
     * letter.
     */
    public byte charWidth = 12;
    /**
     * The name held before name entry started, restored by Cancel. When it is null, Cancel is
     * neither drawn nor accepted.
     */
    public byte oldNameChars[];
    public byte oldNameLen;
    public boolean nameScrollPending = false;
    /**
     * Net count of rotateMenu calls on the current menu: positive for right rotations, negative
     * for left ones. When menuShifted is set, setScreen replays this count and takes
     * savedMenuShift as the cursor.
     */
    public byte menuShift;
    public byte savedMenuShift;
    public boolean menuShifted;

    /**
     * Robot animation states passed to setState: stateMain is idle, stateSub the spin, and stateA
     * and stateB the two robots chosen by how full the board is.
     */
    public byte stateMain = 1;
    public byte stateSub = 2;
    public byte stateA = 3;
    public byte stateB = 4;
    /**
     * Spin loops left before the spin hands over to another state. setState(stateSub) reloads it
     * from defaultSteps (3).
     */
    public byte stepCount;
    public byte defaultSteps = 3;
    public static NumberSprite fontSprite;
    public boolean pendingRedraw;
    /**
     * explosionMode makes run() only step updateBombs and makes paint draw only drawBoard.
     * megaBombActive and bombActive choose the blast rule in updateBombs and stop removeCell from
     * scoring.
     */
    public boolean explosionMode;
    public boolean megaBombActive;
    public boolean bombActive;
    public Sprite megaBombSprite;
    public Sprite bombSprite;
    public Sprite timeStopSprite;
    public Sprite explosionSprite;
    /**
     * One row per running explosion: {x, y, sprite frame, passes until the next frame}.
     * updateBombs replaces the whole array with a longer or shorter copy instead of resizing it.
     */
    public byte[][] explosions;
    public Sprite timeLineSprite;
    public Sprite titleOverlay;
    /**
     * Kind copied by the next special stones. run() sets it to -1 before a batch of four. The
     * first spawnStone(true) stores the kind it drew, and because every special kind is positive
     * the other three calls take that value, so a batch is four stones of one kind.
     */
    public short forcedCell;
    /**
     * Direction of the running rotation, read by drawPreview and by run() when the animation ends.
     */
    public boolean counterClockwise;

    /**
     * Chance in randomColor that a normal stone takes the rarest colour instead of a random one.
     */
    public byte rareColorChance = 60;
    public byte visibleRows = 10;
    /**
     * Base time unit, counted in passes of about 100 ms each. Most durations below are multiples
     * of it; for example fallDelay is 30 passes, about 3 seconds.
     */
    public byte unitSize = 10;
    /**
     * Passes left for the Game Over banner. While it is above 0, the board mode in run() does
     * nothing else.
     */
    public short gameOverTimer;

    public short doubleUnit = (short)(2 * unitSize);
    /**
     * Kind bits stored in cells: 1 to 32 are the six colours, 64 is a rock, and 128, 256 and 512
     * are special stones. kindAll (1023, bits 0 to 9) shares a bit with every kind, so it acts as
     * a wildcard in the AND tests of updateCells and propagateFall. Bit 0x8000 is the blink bit
     * and is masked off with 0x7fff before kind tests.
     */
    public short cellEmpty = 0;
    public short kindOne = 1;
    public short kindTwo = 2;
    public short kindFour = 4;
    public short kindEight = 8;
    public short kindSixteen = 16;
    public short kindThirtyTwo = 32;
    public short kindRock = 64;
    public short kindBomb = (short)128;
    public short kindTimeStop = (short)256;
    public short kindMegaBomb = (short)512;
    public short kindThousandTwentyFour = (short) 1024;
    public short kindAll = 1023;
    /**
     * Per-cell states kept in cellTypes. Each state other than typeResting runs a blink countdown
     * in updateTimers and ends in removeCell, which sets the cell back to typeResting.
     */
    public byte typeChanging = 1;
    public byte typeResting = 2;
    public byte typeVanishing = 3;
    public byte typeRockAppearing = 4;
    public byte typeRockCrumbling = 5;
    public byte typeAppearing = 6;
    /**
     * Lifetimes in passes. stoneLife is 20 for the appearing blink, bombLife 600 for a settled
     * rock, explodeLife 200 before a special stone starts changing, and fallDelay 30 for a
     * vanishing stone. bombDelay, megaDelay and rockDelay are 100 each, used for the changing,
     * rock-appearing and crumbling blinks.
     */
    public short stoneLife = (short)(2 * unitSize);
    public int bombLife = 60 * unitSize;
    public int explodeLife = 20 * unitSize;
    public int flashLife = 2 * unitSize;
    public short fallDelay = (short)(3 * unitSize);
    public short bombDelay = (short)(10 * unitSize);
    public short megaDelay = (short)(10 * unitSize);
    public short rockDelay = (short)(10 * unitSize);
    /**
     * The special-stone timer is reloaded with respawnBase plus randomInt(respawnRange), which
     * gives 200 to 299 passes.
     */
    public short respawnBase = (short) (20 * unitSize);
    public short respawnRange = (short) (10 * unitSize);
    /**
     * Blink step length. Each blinking cell flips its blink bit and loses one timer unit every
     * fallStep passes.
     */
    public short fallStep = 1;
    /**
     * After 150 passes, about 15 seconds, the level rises even if too few stones have been
     * removed. A time stop lasts timeStopDuration, 400 passes.
     */
    public short levelTime = (short) (15 * unitSize);
    public short timeStopDuration = (short) (40 * unitSize);
    /**
     * Number of removed stones that raises the level before levelTimer runs out.
     */
    public byte levelGoalMoves = 20;
    public byte levelBannerTimer;
    public byte bannerTime = (byte) (1 * unitSize);
    /**
     * rotateSteps = 14 / 4 = 3 passes for each rotation animation. rotateOffset grows by 4 per
     * pass, to 4, 8 and 12 pixels, just short of the 15-pixel cell pitch, and then the stones are
     * swapped.
     */
    public byte rotateSteps = (byte) (cellWidth / 4);
    public byte rotateSpeed = 1;
    /**
     * Countdown that flips the cursor frame. With rotateSpeed 1 the frame flips on every second
     * paint.
     */
    public byte rotatePhase;
    /**
     * timeStopped holds spawning and the special-stone timer while timeStopLeft counts down once
     * per pass. The blink and life countdowns keep running.
     */
    public boolean timeStopped;
    public short timeStopLeft;
    public byte rotateOffset;
    /**
     * rotateTimer is 0 when no rotation is running. A rotate method called while it is 0 only
     * starts the animation; the swap happens on the pass where it is 1.
     */
    public byte rotateTimer;
    /**
     * Top-left of the block swapped by the last rotation, or -10, -10 when there is none.
     * updateCells starts only squares near it, then resets it.
     */
    public byte lastSwap[];
    /**
     * Per-cell arrays, all indexed [x][y] with x horizontal on screen. cellTimers counts blink
     * steps left and cellDelays the passes to the next step, where 0 means idle. cells holds kind
     * and blink bits, cellGroups the kind a vanishing cell spreads, cellTypes the state, and
     * cellLife the passes before a rock or special stone changes.
     */
    public int cellTimers[][];
    public short cellDelays[][];
    public short cells[][];
    public short cellGroups[][];
    public byte cellTypes[][];
    public int cellLife[][];
    /**
     * Passes until the next batch of four stones. 0 means spawning is off; resetLevel starts it at
     * 2.
     */
    public short spawnTimer;
    public short levelTimer;
    /**
     * Stones removed in this level. removeCell adds one for each vanishing stone, and run()
     * subtracts levelGoalMoves when the level rises.
     */
    public short stonesThisLevel;
    /**
     * Stays 0 until level 11, then counts down to the next batch of special stones.
     */
    public short specialTimer;
    /**
     * Paces updateBombs: a blast wave runs every megaDelayFrames (4) calls, and explosion frames
     * advance every explodeFrames (2) calls.
     */
    public byte megaTimer;
    public byte megaDelayFrames = 4;
    public byte explodeFrames = 2;
    private byte savedCursorRow;
    private byte savedCursorCol;
    private byte savedAimRow;
    private byte savedAimCol;
    /**
     * Origin of the running blast, read by updateBombs.
     */
    public byte megaRow;
    public byte megaCol;

    /**
     * Graphics of the last paint call. The drawing helpers and handleInput draw or measure through
     * it, so they need paint to have run at least once.
     */
    public static Graphics graphics;
    /**
     * Stone frame returned by cellSprite; 22 means nothing is drawn.
     */
    byte tileCode;
    byte blinkFlag;
    /**
     * Colour phase of the Game Over and level banners. With blinkSpeed 2 the text shows yellow,
     * yellow, cyan, and then repeats.
     */
    public byte blinkStep = 0;
    public byte blinkSpeed = 2;


    /**
     * hasSave decides whether the main menu lists Load game; saveExists gates deleteSave.
     */
    public boolean hasSave;
    public boolean saveExists;

    public static boolean soundOn;

    /**
     * When the canvas is hidden during a game, the game switches to the in-game menu and
     * the menu starts drawing.
     */
    protected void hideNotify() {
        paused = true;
        if (inGame) {
            pendingRedraw = true;
            game.showGameMenu();
        }
    }

    /**
     * Clearing paused lets run() resume its modes on the next pass.
     */
    protected void showNotify() {
        paused = false;
    }

    /**
     * Used by run() before a batch of special stones, which is skipped while this returns true.
     */
    public boolean hasSpecialStones() {
        int r;
        int c;
        for (r = 0; r < rows; ++r) {
            for (c = 0; c < cols; ++c) {
                // Any value above 65 after stripping the high blink bit counts, which covers the
                // special stones from 128 up. New special stones only come when this returns
                // false.
                if (((cells[r][c] & 0x7fff) > 65)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the index of the first item drawn below menuTop - 2 * lineHeight, which is y = 18,
     * so the two rows just above the band are still drawn and can slide in. On the options screen
     * it returns 0. If no item qualifies it returns menuItems.length, and nothing is drawn.
     */
    public byte firstVisibleItem() {
        byte p;
        if (screen == 6) { return 0; }
        for (p = 0; p < menuItems.length; ++p) {
            if (menuPositions[p][1] + scrollY > menuTop - (2 * lineHeight)) {
                break;
            }
        }
        return p;
    }

    /**
     * Draws the high-score list inside the menu band with a scroll bar at the right edge, and
     * advances any pending scroll by 2 pixels per paint. Each name is written from its labels[28]
     * indexes and followed by its score. With no scores it prints Empty and returns before setting
     * the clip.
     */
    public void paintHighScores() {
        int remaining;
        int maxOff;
        int offset;
        int n;
        byte p;
        if (dialogOpen) {
            titleOverlay.paint();
            drawTitle("Hi-Scores");
            graphics.setColor(255, 255, 255);
            graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
            graphics.drawString("Back", 2, screenHeight - bottomMargin - 2, Graphics.TOP|Graphics.LEFT);
            graphics.setColor(98, 231, 255);
            graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
        }
        if (menuPositions == null) {
            graphics.setColor(255, 255, 255);
            graphics.drawString("Empty", screenWidth >> 1, menuTop + 5, Graphics.TOP|Graphics.HCENTER);
            return;
        }
        // The clip limits the full-screen fill so it clears only y = 50 to 129.
        graphics.setClip(0, menuTop, screenWidth, menuBottom - menuTop);
        graphics.setColor(0, 9, 141);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.setColor(98, 231, 255);
        // scroll bar thumb position
        offset = (menuPositions[(menuPositions.length - (1))][1] - menuPositions[0][1]) - (menuBottom - (menuTop)) + graphics.getFont().getHeight();
        // offset is the scroll distance of the whole list, and remaining is how far the last entry
        // still reaches below the band. maxOff maps their difference onto 69 pixels of bar: 79
        // minus the 10-pixel thumb. With 10 entries 16 pixels apart and a 16-pixel font, offset is
        // 144 - 79 + 16 = 81. At scrollY 0, remaining is 81 and the thumb sits at the top; at
        // scrollY -81, remaining is 0 and maxOff is 69.
        remaining = scrollY + menuPositions[(menuPositions.length - (1))][1] - menuBottom + graphics.getFont().getHeight();
        // A list whose span gives offset 0 would divide by zero, so in that case a short 5-pixel
        // thumb is drawn at the top.
        if (offset != 0) {
            maxOff = ((byte) ((menuBottom - (menuTop) - (10)) * (offset - (remaining)) / offset));
            // Past either end the thumb is pinned. remaining below 0 means the list has scrolled
            // beyond its end, so the thumb goes to the bottom; a negative maxOff puts it at the
            // top.
            if (remaining < 0 || maxOff < 0) {
                if (remaining < 0) {
                    graphics.setColor(98, 231, 255);
                    graphics.fillRect(screenWidth - (2), menuTop,  2, menuBottom - (menuTop));
                    graphics.setColor(127, 127, 127);
                    graphics.fillRect(screenWidth - (2), menuBottom - (10),  2, 10);
                }
                else {
                    graphics.setColor(98, 231, 255);
                    graphics.fillRect(screenWidth - (2), menuTop,  2, menuBottom - (menuTop));
                    graphics.setColor(127, 127, 127);
                    graphics.fillRect(screenWidth - (2), menuTop,  2, 10);
                }
            }
            else {
                graphics.setColor(98, 231, 255);
                graphics.fillRect(screenWidth - (2), menuTop,  2, menuBottom - (menuTop));
                graphics.setColor(127, 127, 127);
                graphics.fillRect(screenWidth - (2), menuTop + maxOff,  2, 10);
            }
        }
        else {
            graphics.setColor(98, 231, 255);
            graphics.fillRect(screenWidth - (2), menuTop,  2, menuBottom - (menuTop));
            graphics.setColor(127, 127, 127);
            graphics.fillRect(screenWidth - (2), menuTop,  2, 5);
        }
        // Scrolls toward the top by 2 pixels per paint until scrollY rises above 0, so from an
        // even start it stops at 2. scrollOffset is lowered on every step and reset to 0 at the
        // stop, which makes handleInput drop keys while the scroll runs.
        if (scrollDownPending) {
            if ((menuPositions[0][1] + scrollY) > menuPositions[0][1]) {
                scrollDownPending = false;
                scrollOffset = 0;
            }
            else {
                scrollY = scrollY + 2;
                scrollOffset = (byte)(scrollOffset - 2);
            }
        }
        // Scrolls toward the end until the last entry, font height included, lies inside the band.
        if (scrollUpPending) {
            if ((menuBottom - (menuPositions[(menuPositions.length - (1))][1] + scrollY)) > graphics.getFont().getHeight() && (menuBottom - (menuPositions[(menuPositions.length - (1))][1] + scrollY + graphics.getFont().getHeight())) > 0) {
                scrollUpPending = false;
                scrollOffset = 0;
            }
            else {
                scrollY = scrollY - 2;
                scrollOffset = (byte)(scrollOffset - 2);
            }
        }
        graphics.setColor(0xe0e0e0);
        // Each name is drawn letter by letter from its labels[28] indexes, advancing textX by each
        // letter's width. The score follows 10 pixels after the name.
        for (p = 0; p < menuPositions.length; ++p) {
            textX = 0;
            for (n = 0; n < game.nameLength; ++n) {
                graphics.drawString("" + labels[28].charAt(game.entryNames[p][n]), menuPositions[p][0] + textX, menuPositions[p][1] + scrollY, Graphics.TOP|Graphics.LEFT);
                textX = (byte) (textX + (graphics.getFont().charWidth(labels[28].charAt(game.entryNames[p][n]))));
            }
            graphics.drawString("" + game.entryScores[p], menuPositions[p][0] + textX + 10, menuPositions[p][1] + scrollY, Graphics.TOP|Graphics.LEFT);

        }
        graphics.setColor(255, 255, 255);
        graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
        graphics.drawString("Back", 2, screenHeight - bottomMargin - 2, Graphics.TOP|Graphics.LEFT);
        graphics.setClip(0, 0, screenWidth, screenHeight);

    }

    /**
     * Draws every screen except the board. Name entry (7) and the high-score list (8) have their
     * own code. Text screens (3 to 6) scroll a list of labels by 2 pixels per paint. The main and
     * in-game menus (1, 2) slide their items one line per key and then rotate menuItems so the
     * selection stays in the middle slot. Each paint advances the running scroll by one step.
     */
    public void paintScreen() {
        int n;
        int remaining;
        int offset;
        int maxOff;
        int b;
        byte p;
        Font ft;
        // Text screens are cleared on every paint. Menus and name entry are cleared only when
        // dialogOpen asks for a full redraw; their other paints redraw only the band or field that
        // changes.
        if (dialogOpen || screen != 7 && screen != 2 && screen != 1 && screen != 8) {
            graphics.setColor(0, 9, 141);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            graphics.setColor(98, 231, 255);
        }
        if (screen == 7) {
            if (dialogOpen) {
                titleOverlay.paint();
                drawTitle("Input Name");
            }
            // The wheel slides 2 pixels per paint. When the offset reaches half a slot (6) it
            // flips sign and the selected letter changes, so the old letter slides out and the new
            // one slides in. The drawn offsets are 2, 4, -6, -4, -2 and 0, six paints per key.
            if (scrollOffset != 0 || nameScrollPending) {
                nameScrollPending = false;
                if (scrollDown) {
                    scrollOffset++;
                    scrollOffset++;
                }
                else {
                    scrollOffset--;
                    scrollOffset--;
                }
                if (Math.abs(scrollOffset) == charWidth >> 1) {
                    scrollOffset = (byte)(-scrollOffset);
                    if (scrollDown) {
                        if (nameCursor > 0) {
                            nameCursor--;
                        }
                    }
                    else {
                        // The cursor stops at both ends of labels[28]. At an end the slide still
                        // runs, but the letter stays the same.
                        if (nameCursor < labels[28].length() - 1) {
                            nameCursor++;
                        }
                    }
                }
            }
            graphics.setColor(0, 9, 141);
            graphics.fillRect(0, fieldY, screenWidth, 15);
            graphics.setColor(98, 231, 255);
            graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
            graphics.setClip(fieldX, fieldY, charWidth * 4, 15);
            ft = graphics.getFont();
            // letter wheel: two letters on each side of the selected one
            for (p = -2; p < 3; ++p) {
                // Each letter is placed at slot (2 + p) minus 5 pixels and centred in its 12-pixel
                // slot by its own width. With fieldX 36, the selected letter's slot starts at 55,
                // and the slot for p = -2 starts at 31, left of the clip, so only part of it can
                // show.
                if (nameCursor + p < labels[28].length() && nameCursor + p > -1) {
                    if (blinkCounter < blinkPeriod >> 1) {
                        graphics.drawChar(labels[28].charAt(nameCursor + p), fieldX + ((2 + p) * charWidth) - (5) + scrollOffset + ((charWidth - ft.charWidth(labels[28].charAt(nameCursor + p))) >> 1), fieldY, Graphics.TOP|Graphics.LEFT);
                    }
                }
            }
            if (blinkCounter < blinkPeriod >> 1) {
                // The selected letter is drawn again in white only when the wheel is at rest.
                if (scrollOffset == 0) {
                    graphics.setColor(255, 255, 255);
                    graphics.drawChar(labels[28].charAt(nameCursor), fieldX + (2 * charWidth) - (5) + scrollOffset + ((charWidth - ft.charWidth(labels[28].charAt(nameCursor))) >> 1), fieldY, Graphics.TOP|Graphics.LEFT);
                    graphics.setColor(98, 231, 255);
                }
            }

            graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
            graphics.setClip(0, 0, screenWidth, screenHeight);
            // The old name and the letters typed so far are drawn only on a full redraw, each
            // letter from its labels[28] index.
            if (oldNameChars != null && dialogOpen) {
                textX = 0;
                if (dialogOpen) {
                    graphics.drawString("Old name:", labelX, labelY, Graphics.TOP|Graphics.LEFT);
                }
                for (n = 0; n < game.nameLength; ++n) {
                    graphics.drawChar(labels[28].charAt(oldNameChars[n]), nameX + textX, nameY, Graphics.TOP|Graphics.LEFT);
                    textX = (byte) (textX + (graphics.getFont().charWidth(labels[28].charAt(oldNameChars[n]))));
                }
            }
            if (dialogOpen) {
                graphics.drawString("New name:", newNameLabelX, newNameLabelY, Graphics.TOP|Graphics.LEFT);
                textX = 0;
                for (n = 0; n < nameLength; ++n) {
                    graphics.drawString("" + labels[28].charAt(game.playerName[n]), nameX + textX, newNameY, Graphics.TOP|Graphics.LEFT);
                    textX = (byte) (textX + (graphics.getFont().charWidth(labels[28].charAt(game.playerName[n]))));
                }
                graphics.setColor(255, 255, 255);
                // OK is offered only once at least one letter is typed, the same rule handleInput
                // applies.
                if (nameLength != 0) {
                    graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
                    graphics.drawString("OK", screenWidth - graphics.getFont().stringWidth("OK") - 2, screenHeight - bottomMargin - 2, Graphics.TOP|Graphics.LEFT);
                }
                if (oldNameChars != null) {
                    graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
                    graphics.drawString("Cancel", 2, screenHeight - bottomMargin - 2, Graphics.TOP|Graphics.LEFT);
                }
            }
        }
        else if (screen == 8) {
            paintHighScores();
        }
        else {
            // Screens 3 to 6: scrollOffset counts the 2-pixel steps left. Scrolling down stops
            // once the last item is more than bottomMargin (14) above menuBottom; scrolling up
            // stops once scrollY rises above 0. Either stop clears scrollOffset and keyPending.
            // Screens 5 and 6 reset scrollY to 0 on every step, so they never move.
            if (screen > 2) {

                if (scrollOffset > 0) {
                    scrollOffset--;
                    if (scrollDown) {
                        if (menuBottom - (menuPositions[(menuPositions.length - (1))][1] + scrollY) > bottomMargin && menuBottom - (menuPositions[(menuPositions.length - (1))][1] + scrollY) > 0) {
                            scrollOffset = 0;
                            keyPending = false;
                        }
                        else {
                            scrollY = scrollY - 2;
                        }
                    }
                    else {
                        if ((menuPositions[0][1] + scrollY) > menuPositions[0][1]) {
                            scrollOffset = 0;
                            keyPending = false;
                        }
                        else {
                            scrollY = scrollY + 2;
                        }
                    }
                    if (screen ==5) {
                        scrollY = 0;
                    }
                    if (screen ==6) {
                        scrollY = 0;
                    }
                }
                ft = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
                graphics.setFont(ft);


                // Up to visibleItems rows are drawn, starting from the first row near the band.
                // The fills after this loop cover rows that fall outside the band.
                p = firstVisibleItem();
                for (b = p; b < p + visibleItems; ++b) {
                    if (b < menuItems.length) {
                        // Each options row shows the flag at the same index in
                        // Robuzzle.optionFlags; the selected row is white.
                        if (screen == 6) {
                            if (b == menuCursor) {
                                graphics.setColor(255, 255, 255);
                                graphics.drawString(labels[menuItems[b]] + (Robuzzle.optionFlags[b] ? " On" : " Off"), menuPositions[b][0], menuPositions[b][1] + scrollY, Graphics.TOP|Graphics.LEFT);
                                graphics.setColor(98, 231, 255);
                            }
                            else {
                                graphics.drawString(labels[menuItems[b]] + (Robuzzle.optionFlags[b] ? " On" : " Off"), menuPositions[b][0], menuPositions[b][1] + scrollY, Graphics.TOP|Graphics.LEFT);

                            }
                        }
                        else if (menuItems[b] == 22) {
                            graphics.drawString(labels[menuItems[b]], menuPositions[b][0] + 10, menuPositions[b][1] + scrollY, Graphics.TOP|Graphics.LEFT);
                            graphics.drawString(" " + score, menuPositions[b + 1][0] + 15, menuPositions[b + 1][1] + scrollY, Graphics.TOP|Graphics.LEFT);
                        }
                        else {
                            graphics.drawString(labels[menuItems[b]], menuPositions[b][0], menuPositions[b][1] + scrollY, Graphics.TOP|Graphics.LEFT);
                        }
                    }
                }
                ft = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
                graphics.setFont(ft);
                graphics.setColor(0, 9, 141);
                // Covers rows that scrolled outside the band before the title and soft keys are
                // drawn over that area.
                graphics.fillRect(0, 0, screenWidth, menuTop);
                graphics.fillRect(0, menuBottom, screenWidth, screenHeight - menuBottom);
                titleOverlay.paint();
                graphics.setColor(0, 190, 0);
                if (screen == 4) {
                    drawTitle("Help");
                    // Uses the scroll-bar formula of paintHighScores, with bottomMargin in place
                    // of the font height. For the 46 help rows (y = 52 to 772), offset is 720 - 79
                    // + 14 = 655. At scrollY 0, remaining is 657 and maxOff truncates to 0. At the
                    // scroll limit of -658, remaining is -1 and maxOff is 69 * 656 / 655 = 69, the
                    // thumb's lowest place.
                    offset = (menuPositions[(menuPositions.length - (1))][1] - menuPositions[0][1]) - (menuBottom - (menuTop)) + bottomMargin;
                    remaining = scrollY + menuPositions[(menuPositions.length - (1))][1] - menuBottom + bottomMargin;
                    maxOff = ((byte) ((menuBottom - (menuTop) - (10)) * (offset - (remaining)) / offset));
                    graphics.setColor(98, 231, 255);
                    graphics.fillRect(screenWidth - (2), menuTop,  2, menuBottom - (menuTop));
                    graphics.setColor(127, 127, 127);
                    graphics.fillRect(screenWidth - (2), menuTop + maxOff,  2, 10);
                }
                if (screen == 3) {
                    drawTitle("About");
                }
                if (screen == 5) {
                    drawTitle("Hi-Scores");
                }
                if (screen == 6) {
                    drawTitle("Options");
                    graphics.setColor(255, 255, 255);
                    ft = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
                    graphics.setFont(ft);
                    graphics.drawString("Change", 4, screenHeight - bottomMargin - 2, Graphics.TOP|Graphics.LEFT);
                }
                graphics.setColor(255, 255, 255);
                ft = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
                graphics.setFont(ft);
                // The score screen (5) offers OK on the right; every other text screen offers Back
                // on the left.
                if (screen != 5) {
                    graphics.drawString("Back", 2, screenHeight - bottomMargin - 2, Graphics.TOP|Graphics.LEFT);
                }
                else {
                    graphics.drawString("OK", screenWidth - graphics.getFont().stringWidth("OK") - 2, screenHeight - bottomMargin - 2, Graphics.TOP|Graphics.LEFT);
                }
                return;
            }
            // Menus 1 and 2: eight steps of 2 pixels move the list one 16-pixel line. On the last
            // step scrollY returns to 0 and rotateMenu shifts the items by one, so the picture
            // continues without a jump. Scrolling down moves the items up and rotates the first
            // item to the end.
            if (scrollOffset > 0) {
                if (scrollDown) {
                    scrollY = scrollY - 2;
                }
                else {
                    scrollY = scrollY + 2;
                }
                scrollOffset--;
                if (scrollOffset ==0) {
                    scrollY = 0;
                    rotateMenu(scrollDown);
                }
            }
            graphics.setClip(0, menuTop, screenWidth, menuBottom - (menuTop) +  2);
            graphics.setColor(0, 9, 141);
            graphics.fillRect(0, menuTop, screenWidth, menuBottom - (menuTop) + 2);
            graphics.setColor(98, 231, 255);
            graphics.setClip(0, menuTop, screenWidth, menuBottom - (menuTop));
            // The middle slot (length >> 1) holds the selection and is drawn white once the slide
            // has finished.
            for (p = 0; p < menuItems.length; ++p) {
                if (p == 0) {
                    // Copies of the last item above the first row, and of the first item below the
                    // last row, fill the gaps that open while the list slides.
                    if ((screen == 1 || screen == 2)) {
                        graphics.drawString(labels[menuItems[(menuItems.length - (1))]], menuPositions[0][0], menuPositions[0][1] + scrollY - (lineHeight), Graphics.TOP|Graphics.LEFT);
                        graphics.drawString(labels[menuItems[0]], menuPositions[0][0], menuPositions[0][1] + scrollY + (menuItems.length * lineHeight), Graphics.TOP|Graphics.LEFT);
                    }
                }
                if (p == (menuItems.length >> 1)) {
                    if (scrollOffset == 0) {
                        if (screen < 3) {
                            graphics.setColor(255, 255, 255);
                            graphics.drawString(labels[menuItems[p]], menuPositions[p][0], menuPositions[p][1] + scrollY, Graphics.TOP|Graphics.LEFT);
                            graphics.setColor(98, 231, 255);
                        }
                        else {
                            graphics.drawString(labels[menuItems[p]], menuPositions[p][0], menuPositions[p][1] + scrollY, Graphics.TOP|Graphics.LEFT);
                        }
                    }
                    else {
                        graphics.drawString(labels[menuItems[p]], menuPositions[p][0], menuPositions[p][1] + scrollY, Graphics.TOP|Graphics.LEFT);
                    }
                }
                else {
                    graphics.drawString(labels[menuItems[p]], menuPositions[p][0], menuPositions[p][1] + scrollY, Graphics.TOP|Graphics.LEFT);
                }
            }
            if (dialogOpen) {
                titleOverlay.paint();
            }

            if (dialogOpen) {
                if (screen == 1) {
                    titleOverlay.paint();
                    drawTitle("Main Menu");
                }
                if (screen == 2) {
                    titleOverlay.paint();
                    drawTitle("In-game menu");
                }
                graphics.setColor(255, 255, 255);
                graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
                graphics.drawString("Select", screenWidth - graphics.getFont().stringWidth("Select") - 2, screenHeight - bottomMargin - 2, Graphics.TOP|Graphics.LEFT);
            }
            // The message is drawn three times: a white copy up-left, a black copy down-right, and
            // a red copy on top.
            if (savedFlashTimer != 0) {
                graphics.setColor(255, 255, 255);
                graphics.drawString("Game saved", (screenWidth >> 1) - 1, (screenHeight >> 1) - 1, Graphics.TOP|Graphics.HCENTER);
                graphics.setColor(0, 0, 0);
                graphics.drawString("Game saved", (screenWidth >> 1) + 1, (screenHeight >> 1) + 1, Graphics.TOP|Graphics.HCENTER);
                graphics.setColor(255, 0, 0);

                graphics.drawString("Game saved", screenWidth >> 1, screenHeight >> 1, Graphics.TOP|Graphics.HCENTER);
            }
            // Translation and clip are reset to the whole screen, so the later drawing is no
            // longer limited to the menu band.
            graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(0, 9, 141);
            graphics.fillRect(0, menuBottom, screenWidth, 3);
        }
    }

    /**
     * Draws the title centred at titleY: a white copy one pixel up-left, a black copy one pixel
     * down-right, and a green copy on top.
     */
    private void drawTitle(String title) {
        graphics.setColor(255, 255, 255);
        Font ft = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
        graphics.setFont(ft);
        graphics.drawString(title, (screenWidth >> 1) - 1, titleY - 1, Graphics.TOP|Graphics.HCENTER);
        graphics.setColor(0, 0, 0);
        graphics.drawString(title, (screenWidth >> 1) + 1, titleY + 1, Graphics.TOP|Graphics.HCENTER);
        graphics.setColor(0, 190, 0);
        graphics.drawString(title, screenWidth >> 1, titleY, Graphics.TOP|Graphics.HCENTER);
    }

    /**
     * Builds menuItems and menuPositions for a screen and resets the scroll state. Menus 1 and 2
     * are then rotated so the chosen item sits in the middle slot. Name entry (7) saves the
     * current name and starts an empty one, and the high-score list (8) lays out one row per
     * stored score.
     */
    public void setScreen(byte scr) {
        byte p;
        byte shift;
        scrollY = 0;
        screen = scr;
        keyPending = false;
        lineHeight = 16;
        // Main menu: 7 items with a saved game, or 6 without Load game, in rows 16 pixels apart
        // from y = 35.
        if (scr == 1) {
            if (hasSave) {
                menuStartY = 35;
                menuItems = new byte[7];
                menuPositions = new int[(menuItems.length)][2];
                for (p = 0; p < (menuItems.length); ++p) {
                    menuPositions[p][0] = 15;
                    menuPositions[p][1] = menuStartY + p * (lineHeight);
                }
                menuItems[0] = 0;
                menuItems[1] = 1;
                menuItems[2] = 2;
                menuItems[3] = 4;
                menuItems[4] = 5;
                menuItems[5] = 6;
                menuItems[6] = 29;


            }
            else {
                menuStartY = 35;
                menuItems = new byte[6];
                menuPositions = new int[(menuItems.length)][2];
                for (p = 0; p < (menuItems.length); ++p) {
                    menuPositions[p][0] = 15;
                    menuPositions[p][1] = menuStartY + p * (lineHeight);
                }
                menuItems[0] = 0;
                menuItems[1] = 2;
                menuItems[2] = 4;
                menuItems[3] = 5;
                menuItems[4] = 6;
                menuItems[5] = 29;
            }
            menuCursor = 0;
            // Three right rotations bring item 0 to the middle slot. With a save, [0,1,2,4,5,6,29]
            // becomes [5,6,29,0,1,2,4], so slot 3 shows New game. Without a save the six items
            // become [5,6,29,0,2,4], again with 0 in slot 3.
            if (!menuShifted) {
                menuShift = 0;
                menuCursor = 0;
                for (p = 0; p < 3; ++p) {
                    rotateMenu(false);
                }
            }
            else {
                // A shifted menu is restored by replaying the saved rotation count. menuShift is
                // cleared first because rotateMenu counts it back up or down during the replay.
                menuCursor = savedMenuShift;
                shift = menuShift;
                menuShift = 0;
                for (p = 0; p < Math.abs(shift); ++p) {
                    rotateMenu(shift < 0);
                }
            }
        }
        else {
            if (scr == 2) {
                // In-game menu rows start one line above menuStartY, at y = 50, 66, 82 and so on.
                menuStartY = 66;
                menuItems = new byte[5];
                menuPositions = new int[(menuItems.length)][2];
                for (p = 0; p < (menuItems.length); ++p) {
                    menuPositions[p][0] = 15;
                    menuPositions[p][1] = menuStartY + (p - 1) * (16);
                }
                menuItems[0] = 11;
                menuItems[1] = 7;
                menuItems[2] = 4;
                menuItems[3] = 2;
                menuItems[4] = 30;

                menuCursor = 0;
                // Two right rotations turn [11,7,4,2,30] into [2,30,11,7,4], which puts Resume in
                // slot 2.
                if (!menuShifted) {
                    menuShift = 0;
                    menuCursor = 0;
                    for (p = 0; p < 2; ++p) {
                        rotateMenu(false);
                    }
                }
                else {
                    menuCursor = savedMenuShift;
                    shift = menuShift;
                    menuShift = 0;
                    for (p = 0; p < Math.abs(shift); ++p) {
                        rotateMenu(shift < 0);
                    }
                }
            }
            else {
                // About and Help rows start 2 pixels below menuTop. The help screen lists 46
                // labels: the key controls first, then the game description from label 31 on.
                if (scr == 3) {
                    menuItems = new byte[6];
                    menuPositions = new int[(menuItems.length)][2];
                    for (p = 0; p < (menuItems.length); ++p) {
                        menuPositions[p][0] = 5;
                        menuPositions[p][1] = menuTop + p * (lineHeight) + 2;
                    }
                    menuItems[0] = 12;
                    menuItems[1] = 13;
                    menuItems[2] = 56;
                    menuItems[3] = 14;
                    menuItems[4] = 15;
                    menuItems[5] = 16;

                    menuCursor = 0;
                }
                else {
                    if (scr == 4) {
                        menuItems = new byte[46];
                        menuPositions = new int[(menuItems.length)][2];
                        for (p = 0; p < (menuItems.length); ++p) {
                            menuPositions[p][0] = 1;
                            menuPositions[p][1] = menuTop + p * (lineHeight) + 2;
                        }
                        menuItems[0] = 60;
                        menuItems[1] = 61;
                        menuItems[2] = 17;
                        menuItems[3] = 62;
                        menuItems[4] = 18;
                        menuItems[5] = 63;
                        menuItems[6] = 55;
                        menuItems[7] = 64;
                        menuItems[8] = 19;
                        menuItems[9] = 65;
                        menuItems[10] = 20;
                        menuItems[11] = 66;
                        menuItems[12] = 21;
                        menuItems[13] = 67;
                        menuItems[14] = 54;
                        menuItems[15] = 57;
                        menuItems[16] = 68;
                        menuItems[17] = 69;
                        menuItems[18] = 58;
                        menuItems[19] = 59;
                        menuItems[20] = 70;
                        menuItems[21] = 71;
                        menuItems[22] = 31;
                        menuItems[23] = 61;
                        menuItems[24] = 32;
                        menuItems[25] = 33;
                        menuItems[26] = 34;
                        menuItems[27] = 35;
                        menuItems[28] = 36;
                        menuItems[29] = 37;
                        menuItems[30] = 38;
                        menuItems[31] = 39;
                        menuItems[32] = 40;
                        menuItems[33] = 41;
                        menuItems[34] = 42;
                        menuItems[35] = 43;
                        menuItems[36] = 44;
                        menuItems[37] = 45;
                        menuItems[38] = 46;
                        menuItems[39] = 47;
                        menuItems[40] = 48;
                        menuItems[41] = 49;
                        menuItems[42] = 50;
                        menuItems[43] = 51;
                        menuItems[44] = 52;
                        menuItems[45] = 53;
                        menuCursor = 0;
                    }
                    else {
                        if (scr == 5) {
                            menuItems = new byte[3];
                            menuPositions = new int[(menuItems.length)][2];
                            for (p = 0; p < (menuItems.length); ++p) {
                                menuPositions[p][0] = 5;
                                menuPositions[p][1] = menuTop + p * (lineHeight) + 2;
                            }

                            // Score screen: label 22 in the middle row with empty rows around it.
                            // paintScreen prints the score after the label.
                            menuItems[0] = 24;
                            menuItems[1] = 22;
                            menuItems[2] = 24;

                            menuCursor = 0;
                        }
                        else {
                            if (scr == 6) {
                                // Options rows: Sound, Vibration and Light, each shown with its
                                // flag.
                                menuItems = new byte[3];
                                menuPositions = new int[(menuItems.length)][2];
                                for (p = 0; p < (menuItems.length); ++p) {
                                    menuPositions[p][0] = 5;
                                    menuPositions[p][1] = menuTop + p * (lineHeight) + 2;
                                }
                                menuItems[0] = 25;
                                menuItems[1] = 26;
                                menuItems[2] = 27;

                                menuCursor = 0;
                            }
                            else {
                                // Name entry starts with the wheel on index 10 and an empty name
                                // array of game.nameLength letters. The previous array is kept in
                                // oldNameChars for Cancel.
                                if (scr == 7) {
                                    nameScrollPending = false;
                                    screen = 7;
                                    nameCursor = 10;
                                    nameLength = 0;
                                    blinkCounter = 0;
                                    scrollOffset = 0;
                                    fieldY = 55;
                                    oldNameChars = game.playerName;
                                    game.playerName = new byte[(game.nameLength)];
                                }
                                // Without stored scores menuPositions stays null, and
                                // paintHighScores shows Empty.
                                if (scr == 8) {
                                    scrollOffset = 0;
                                    screen = 8;
                                    scrollDownPending = false;
                                    scrollUpPending = false;
                                    menuPositions = null;
                                    if (game.entryScores != null) {
                                        menuPositions = new int[(game.entryScores.length)][2];
                                        for (p = 0; p < menuPositions.length; ++p) {
                                            menuPositions[p][0] = 10;
                                            menuPositions[p][1] = menuTop + p * (lineHeight);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Starts a new game. resetLevel must run before resetBoard, because spawnStone needs the fresh
     * arrays and the level-1 colour count. inGame and firstRun are set after resetBoard because
     * resetBoard clears them.
     */
    public void startGame() {
        score = 0;
        pendingRedraw = false;
        stonesThisLevel = 0;
        frameIndex = 0;
        setState(stateMain);
        running = true;
        resetLevel();
        resetBoard();
        inGame = true;

        firstRun = false;
    }

    /**
     * Handles one key on every screen other than the board. Name entry and the high-score list are
     * handled first. The other screens share up and down navigation and then branch on
     * game.screenId for select (-21) and back (-20).
     */
    public void handleInput() {
        // keyPending stays set only on the About screen (3), so run() calls this method again with
        // the same keyCode on its next pass. On every other screen the key is consumed here.
        if (screen == 3 && keyPending) {
            keyPending = true;
        }
        else {
            keyPending = false;
        }
        // Keys that arrive while a scroll step runs are dropped, since keyPending was already
        // cleared above.
        if (scrollOffset != 0) {
            return;
        }
        if (screen == 8) {
            // -10 requests a scroll toward the top and -11 a scroll toward the end, each only when
            // scores exist. Any other key clears both requests.
            if ((keyCode == -10 && game.entryScores != null)) {
                scrollDownPending = true;
                scrollOffset = 8;
            }
            else {
                scrollOffset = 0;
                scrollDownPending = false;
            }
            if ((keyCode == -11 && game.entryScores != null)) {
                scrollOffset = 8;
                scrollUpPending = true;
            }
            else {
                scrollOffset = 0;
                scrollUpPending = false;
            }
            // Back returns to whichever menu opened the list, as recorded in game.backToMainMenu.
            if (keyCode == -20) {
                if (game.backToMainMenu) {
                    game.showMainMenu();
                }
                else {
                    game.showGameMenu();
                }
            }
            return;
        }
        if (screen == 7) {
            graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
            // OK accepts the name only if it has at least one letter, then calls
            // game.syncRecords(false) before leaving.
            if (keyCode == -21) {
                if (nameLength != 0) {
                    blinkCounter = 0;
                    game.syncRecords(false);
                    if (game.backToMainMenu) {
                        game.showMainMenu();
                    }
                    else {
                        game.showGameMenu();
                    }
                }

            }
            // Cancel puts the old name array back before calling syncRecords and leaving.
            if (keyCode == -20) {
                if (oldNameChars != null) {
                    game.playerName = oldNameChars;
                    game.syncRecords(false);
                    if (game.backToMainMenu) {
                        game.showMainMenu();
                    }
                    else {
                        game.showGameMenu();
                    }
                }

            }
            // The left-column keys ('4', '1', '7', '*') and -13 move the wheel back one letter;
            // the right-column keys ('6', '3', '9', '#') and -12 move it forward.
            // nameScrollPending starts the slide in paintScreen. No slide starts when going back
            // from index 1 or lower, or going forward from the last index.
            if (keyCode == 52 || keyCode == 49 || keyCode == 55 || keyCode == 42 || keyCode == -13) {
                scrollDown = true;
                graphics.getFont().substringWidth(labels[28], 0, nameCursor + 1);
                if (nameCursor <= 1) {
                    scrollOffset = 0;
                }
                else {
                    scrollOffset = 0;
                    nameScrollPending = true;
                }
            }
            if (keyCode == 54 || keyCode == 51 || keyCode == 57 || keyCode == 35 || keyCode == -12) {
                scrollDown = false;
                graphics.getFont().substringWidth(labels[28], 0, labels[28].length());
                graphics.getFont().substringWidth(labels[28], 0, nameCursor + 1);
                if (nameCursor >= labels[28].length() - 1) {
                    scrollOffset = 0;
                }
                else {
                    scrollOffset = 0;
                    nameScrollPending = true;
                }
            }
            // The centre-column keys ('5', '2', '8', '0') and -22, -14 enter the selected letter.
            // Any letter other than the final wheel entry is appended as its labels[28] index.
            // Once the name holds game.nameLength letters, only that final entry is accepted.
            if (keyCode == 53 || keyCode == 50 || keyCode == 56 || keyCode == 48 || keyCode == -22 || keyCode == -14) {
                if (nameLength >= game.nameLength && nameCursor != labels[28].length() - 1) {}
                else {

                    // dialogOpen asks run() for a full repaint so the typed name is redrawn.
                    dialogOpen = true;
                    // the last letter of the wheel deletes
                    if (nameCursor == labels[28].length() - 1) {
                        if (nameLength > 0) {
                            nameLength--;
                            game.playerName[nameLength] = 0;
                        }
                    }
                    else {
                        game.playerName[nameLength] = nameCursor;
                        nameLength++;
                    }
                }
            }
            return;
        }
        // Up and down move menuCursor and start an 8-step slide. On the menus (screen < 3) scrollY
        // restarts at 0, because the slide always begins from the unrotated layout.
        switch(keyCode) {
            case -11:
            case 56: {
                if (menuCursor < menuItems.length - 1) {
                    menuCursor++;
                }
                else if (screen != 6) {
                    menuCursor = 0;
                }
                scrollDown = true;
                scrollOffset = 8;
                if (screen < 3) {
                    scrollY = 0;
                }
                return;

            }
            case -10:
            case 50: {
                if (menuCursor > 0) {
                    menuCursor--;
                }
                else if (screen != 6) {
                    menuCursor = (byte)((menuItems.length) - 1);
                }
                scrollOffset = 8;
                if (screen < 3) {
                    scrollY = 0;
                }
                scrollDown = false;
                return;

            }
            default : {
                switch (game.screenId) {
                case 3 : // options menu
                    if (keyCode == -20) {
                        game.syncRecords(false);
                        if (game.backToMainMenu) {
                            game.showMainMenu();
                        }
                        else {
                            game.showGameMenu();
                        }
                    }

                    if (keyCode == -21) {
                        // Select flips the option under the cursor. Back then calls syncRecords
                        // before leaving.
                        Robuzzle.optionFlags[menuCursor] = !Robuzzle.optionFlags[menuCursor];
                    }
                    break;
                case 4 : // text and score screens
                    // Text screens are left with Back; the score screen (5) is left with select
                    // instead.
                    if (keyCode == -20 && screen != 5) {
                        menuDirty = false;
                        game.newHighScore = false;
                        if (game.backToMainMenu) {
                            game.showMainMenu();
                        }
                        else {
                            game.showGameMenu();
                        }
                    }
                    if ((keyCode == -21) && screen == 5) {
                        menuDirty = false;
                        game.newHighScore = false;
                        if (game.backToMainMenu) {
                            game.showMainMenu();
                        }
                        else {
                            game.showGameMenu();
                        }
                    }
                    break;
                case 5 : // in-game menu

                    if (keyCode == -21) {
                        switch (menuCursor) {
                            // Cursor 0 resumes the game: clearing pendingRedraw hands the loop
                            // back to the board while inGame stays true.
                            case 0:
                                menuShifted = false;
                                System.gc();
                                pendingRedraw = false;
                                inGame = true;
                                break;
                            case 1:
                                // The 'Game saved' message is shown only when game.saveGame()
                                // reports success.
                                if (game.saveGame()) {
                                    savedFlashTimer = savedFlashLen;
                                }
                                break;
                            case 2:
                                game.showHelp();
                                break;
                            case 3:
                                game.showHighScores();
                                break;
                            case 4:
                                menuShifted = false;
                                game.showMainMenu();
                                break;
                        }
                    }
                    break;
                case 1 : // main menu
                    if (keyCode == -21) {
                        int adjustedCursor;
                        // without a saved game "Load game" is missing from the menu
                        if (!hasSave && menuCursor > 0) {
                            // With no save and menuCursor 1, adjustedCursor is 2, which is
                            // Hi-Scores.
                            adjustedCursor = menuCursor + 1;
                        }
                        else {
                            adjustedCursor = menuCursor;
                        }
                        switch (adjustedCursor) {
                            // New game: startGame rebuilds the board and sets inGame.
                            case 0:
                                menuShifted = false;
                                inGame = true;
                                pendingRedraw = false;
                                game.screenId = 10;
                                startGame();
                                System.gc();

                                break;
                            // Load game: startGame builds fresh arrays first, and then
                            // game.loadGame fills them.
                            case 1:
                                menuShifted = false;
                                startGame();
                                game.loadGame();

                                inGame = true;
                                pendingRedraw = false;
                                break;
                            case 2:
                                game.showHighScores();
                                break;
                            case 3:
                                game.showHelp();
                                break;
                            case 4:
                                game.showAbout();
                                break;
                            case 5:
                                // Quit releases the display before calling Robuzzle.quit().
                                Display.getDisplay(game).setCurrent(null);
                                Robuzzle.quit();
                                break;
                            case 6:
                                game.showNameEntry(false);
                                break;
                        }
                    }
                    break;
                }
            }
        }
    }

    /**
     * Rotates menuItems by one place and records it in menuShift. With inv true, every item moves
     * one slot toward the front and the first goes to the end, lowering menuShift by 1. Otherwise
     * the last item moves to the front and menuShift rises by 1.
     */
    public void rotateMenu(boolean inv) {
        byte t;
        int b;
        if (inv) {
            menuShift--;
            t = menuItems[0];
            for (b = 0; b < menuItems.length - 1; ++b) {
                menuItems[b] = menuItems[b + 1];
            }
            menuItems[menuItems.length - 1] = t;
        }
        else {
            menuShift++;
            t = menuItems[menuItems.length - 1];
            for (b = menuItems.length - 2; b > -1; --b) {
                menuItems[b + 1] = menuItems[b];
            }
            menuItems[0] = t;
        }
    }

    /**
     * Called from paint on the board. During a time stop it draws only the time-stop banner and
     * the shrinking time line. Otherwise it steps the frame counter, draws the robot of the
     * current state, and after the spin has looped stepCount times picks the next state by how
     * full the board is.
     */
    public void updateAnimation() {
        if (timeStopLeft > 0) {
            timeStopSprite.paint();
            // shrink the time line to the remaining share of the time stop
            int savedWidth = timeLineSprite.frameWidth;
            // For the time line the frame width is scaled by the remaining share of the time stop
            // and then restored. With timeStopDuration 400 and 100 left, a 62-pixel line draws 15.
            timeLineSprite.frameWidth = (timeLineSprite.frameWidth * timeStopLeft / timeStopDuration);
            timeLineSprite.paint();
            timeLineSprite.frameWidth = savedWidth;
            return;
        }

        // frameTimer counts down from frameDelay. With frameDelay 0 it is reset to 0 each time, so
        // frameIndex moves on every call.
        if (frameTimer <= 0) {
            frameTimer = frameDelay;
            frameIndex++;
        }
        else {
            frameTimer--;
        }
        if (animIdle) {
            if (frameIndex >= frameSeqA.length) {
                frameIndex = 0;
            }
            robotSprite1.setFrame(frameSeqA[frameIndex]);
            robotSprite1.paint();
        }
        else {
            if (animSpin) {
                if (frameIndex >= frameSeqB.length) {
                    frameIndex = 0;

                    stepCount--;
                    if (stepCount == 0) {

                        // On the 7 x 7 board, 49 * 5 / 10 = 24 and 49 * 7 / 10 = 34. Up to 24
                        // stones brings back the idle robot, 35 or more the evil robot, and 25 to
                        // 34 the robotSprite2 animation.
                        if (filledCount <= rows * cols * 5/10) {
                            setState(stateMain);

                        }
                        else {
                            if (filledCount > rows * cols * 7/10) {
                                setState(stateB);
                            }
                            else {
                                setState(stateA);
                            }
                        }
                    }
                }
                robotSprite1.setFrame(frameSeqB[frameIndex]);
                robotSprite1.paint();
            }
            else if (animGrow) {
                if (frameIndex >= frameSeqD.length) {
                    frameIndex = 0;
                }
                evilRobotSprite.setFrame(frameSeqD[frameIndex]);
                evilRobotSprite.paint();
            }
            else if (animBlink) {
                if (frameIndex >= frameSeqC.length) {
                    frameIndex = 0;
                }
                robotSprite2.setFrame(frameSeqC[frameIndex]);
                robotSprite2.paint();
            }
        }
    }

    /**
     * Switches the robot animation. Each branch restarts the frame sequence only if its state was
     * not already active, so repeated calls do not reset a running animation. stateSub also
     * reloads stepCount to 3 on every call, so each removed stone starts the three spin loops
     * over.
     */
    public void setState(byte state) {
        if (state == stateMain) {
            if (!animIdle) {
                frameTimer = frameDelay;
                frameIndex = 0;
            }
            animIdle = true;
            animSpin = false;
            animBlink = false;
            animGrow = false;
        }
        if (state == stateSub) {
            if (!animSpin) {
                frameIndex = 0;
                frameTimer = frameDelay;
            }
            animSpin = true;
            animIdle = false;
            animBlink = false;
            animGrow = false;
            stepCount = (byte)defaultSteps;
        }
        if (state == stateA) {
            if (!animBlink) {
                frameIndex = 0;
                frameTimer = frameDelay;
            }
            animGrow = false;
            animSpin = false;
            animBlink = true;
            animIdle = false;
        }
        if (state == stateB) {
            if (!animGrow) {
                frameIndex = 0;
                frameTimer = frameDelay;
            }
            animGrow = true;
            animSpin = false;
            animBlink = false;
            animIdle = false;
        }
    }

    /**
     * Builds the canvas in splash mode with a fresh board. With restart true the score is kept and
     * game.loadGame() is called at the end, so the static game must be set beforehand; with
     * restart false the score is reset. The logo sprite is created only if no earlier canvas left
     * one in the static field.
     */
    public RobuzzleCanvas(boolean restart) {
        System.gc();
        saveExists = false;
        explosions = null;
        explosionMode = false;
        megaBombActive = false;
        bombActive = false;
        if (logoSprite == null) {
            logoSprite = new Sprite("logo.png", 120, 1, true);
        }
        System.gc();
        splashing = false;
        resuming = false;
        if (restart == false) {
            score = 0;
        }
        pendingRedraw = true;
        running = false;
        stonesThisLevel = 0;
        setState(stateMain);
        inGame = false;
        splashTimer = splashTime;
        splashing = true;
        resuming = false;
        running = false;
        quitting = false;
        random = new Random();
        resetLevel();
        resetBoard();
        if (restart) {
            game.loadGame();
        }
    }

    /**
     * Replaces the logo with the menu and game sprites once the splash ends. robotSprite2,
     * evilRobotSprite and the instance sprites are created on every call; the other static sprites
     * only while still null. The robots and board overlays are placed at (8, 2) and the time line
     * at (11, 37).
     */
    private void loadSprites() {
        logoSprite = null;
        System.gc();
        titleOverlay = new Sprite("logo_menu.png", 120, 1, true);
        System.gc();
        if (robotSprite1 == null) {
            robotSprite1 = new Sprite("robot1.png", 62, 1, true);
        }
        System.gc();
        if (robotSprite2 == null) {
            System.gc();
        }
        robotSprite2 = new Sprite("robot2.png", 62, 1, true);
        if (evilRobotSprite == null) {
            System.gc();
        }
        evilRobotSprite = new Sprite("evil_robot.png", 62, 1, true);
        System.gc();
        timeLineSprite = new Sprite("time_line.png", 62, 1, true);
        timeLineSprite.setLocation(11, 37);
        System.gc();
        megaBombSprite = new Sprite("megabomb.png", 62, 1, true);
        System.gc();
        bombSprite = new Sprite("bomb.png", 62, 1, true);
        System.gc();
        timeStopSprite = new Sprite("timestop.png", 62, 1, true);
        System.gc();
        explosionSprite = new Sprite("expl.png", 14, 1, true);
        System.gc();
        megaBombSprite.setLocation(8, 2);
        bombSprite.setLocation(8, 2);
        timeStopSprite.setLocation(8, 2);


        if (bgSprite == null) {
            bgSprite = new Sprite("bg.png", 120, 1, true);
        }
        bgSprite.setLocation(0, 0);
        bgSprite.setFrame(0);
        if (stoneSprite == null) {
            stoneSprite = new Sprite("stones.png", 14, 1, true);
        }
        if (cursorSprite == null) {
            cursorSprite = new Sprite("cursor.png", 33, 1, true);
        }
        if (fontSprite == null) {
            fontSprite = new NumberSprite("font.png", 5, 0, 8, 111, 14, 1);
        }
        robotSprite1.setLocation(8, 2);
        robotSprite2.setLocation(8, 2);
        evilRobotSprite.setLocation(8, 2);
        frameIndex = 0;
    }

    /**
     * Clears the cursor, counters and lastSwap, then places visibleRows (10) new stones. It needs
     * resetLevel to have created the arrays. It leaves inGame false and firstRun true, which
     * startGame overwrites afterwards.
     */
    private void resetBoard() {
        keyPending = false;
        cursorRow = 0;
        cursorCol = 0;
        inGame = false;
        firstRun = true;
        filledCount = 0;
        removedCount = 0;
        // -10 is far from every block, so updateCells starts no square until a rotation sets this.
        lastSwap = new byte[2];
        lastSwap[0] = -10;
        lastSwap[1] = -10;


        for (byte cc = 0; cc < visibleRows; ++cc) {

            spawnStone(false);
        }
    }

    /**
     * Reads whether a save exists before the loop starts, so the first main menu knows whether to
     * list Load game. It then starts run() on a new thread.
     */
    public void startThread() {
        hasSave = game.hasSavedGame();
        menuShifted = false;
        firstRun = false;
        gameThread = new Thread(this);
        gameThread.start();
    }

    /**
     * Places one stone on a random empty cell and sets its starting state. A normal stone starts
     * appearing with a 20-step blink. A rock gets the longer rock-appearing blink and a life. A
     * special stone (redStone true) keeps its resting type and only gets a life of explodeLife.
     */
    public void spawnStone(boolean redStone) {
        // A full board ends the game: the spawning stops, the saved game is deleted and the
        // "Game Over" banner shows for doubleUnit (20) ticks before the score is submitted.
        if (filledCount >= rows * cols) {
            stepDelay = doubleUnit;
            gameOverTimer = doubleUnit;
            deleteSave();
            return;
        }
        // filledCount counts placed stones and is what the full-board test above reads; removeCell
        // lowers it.
        filledCount++;

        // The search ends only on an empty cell, so it relies on filledCount below rows * cols
        // meaning at least one cell is free.
        int r = randomInt(rows);
        int c = randomInt(cols);
        int r1;
        int c1 = 0;
        int iterations = 0;

        while (cells[r][c] != cellEmpty) {
            r = randomInt(rows);
            c = randomInt(cols);

            iterations++;

            // after too many random misses take the first free cell
            if (iterations > rows * cols) {
                boolean pick = false;
                for (int rr = 0; rr < rows; ++rr) {
                    for (int cc = 0; cc < cols; ++cc) {
                        if (cells[rr][cc] == cellEmpty) {
                            pick = true;
                            r = rr;
                            c = cc;
                            break;
                        }
                    }
                    if (pick) {
                        break;
                    }
                }
            }
        }
        // Normal stones take randomColor(false). A special stone draws a kind and replaces it with
        // forcedCell once the batch has stored one.
        cells[r][c] = randomColor(redStone);
        if (redStone && forcedCell > 0) {
            cells[r][c] = forcedCell;
        }
        short delay = fallStep;
        boolean ok = false;
        // This looks for any stone that is still appearing (typeAppearing) and copies its remaining
        // delay, so a new stone blinks in step with stones that are already appearing.
        for (r1 = 0; r1 < rows; ++r1) {

            for (c1 = 0; c1 < cols; ++c1) {
                if (cellTypes[r1][c1] == typeAppearing) {
                    delay = cellDelays[r1][c1];
                    ok = true;
                    break;
                }
            }
            if (ok) {
                break;
            }
        }
        if (!redStone) {
            cellTimers[r][c] = stoneLife;
            cellDelays[r][c] = delay;
            cellTypes[r][c] = typeAppearing;
            if (ok) {
                if ((cells[r1][c1] & 0x7fff) != cells[r1][c1]) {
                    // OR with 0xffff8000 sets the blink bit. The compound assignment narrows the
                    // result back to short, so only bit 15 remains.
                    cells[r][c] |= (0xffff8000);
                }
            }
        }
        // A rock that comes from a normal spawn starts appearing, with both a rock timer and the
        // long bombLife countdown. The blink bit copied above is masked off for the test.
        if ((cells[r][c] & 0x7fff) == kindRock) {
            cellDelays[r][c] = fallStep;
            cellTimers[r][c] = megaDelay;
            cellTypes[r][c] = typeRockAppearing;
            cellLife[r][c] = bombLife;
        }
        // A special stone lives explodeLife (200) passes, after which updateTimers turns it into
        // typeChanging.
        if (redStone) {
            cellLife[r][c] = explodeLife;
            forcedCell = cells[r][c];
        }
    }

    /**
     * Called twice per rotation. The first call, with rotateTimer 0, only starts the animation;
     * run() calls it again when rotateTimer reaches 1, and that call swaps the stones. Both calls
     * check the block, so if it has become all empty or a rock in it has settled, the animation
     * ends without a swap. On screen the top-left stone moves down, bottom-left right,
     * bottom-right up and top-right left: an anticlockwise turn as drawn.
     */
    private void rotateClockwise() {
        // The rotation is refused while any stone in the 2x2 block is a rock that has stopped
        // moving. A rock still appearing or crumbling can be moved.
        if (((cells[cursorRow][cursorCol] == kindRock) &&
             ((cellTypes[cursorRow][cursorCol] != typeRockAppearing) &&
              (cellTypes[cursorRow][cursorCol] != typeRockCrumbling))) ||
            ((cells[cursorRow + 1][cursorCol] ==
              kindRock) &&
             ((cellTypes[cursorRow + 1][cursorCol] != typeRockAppearing) &&
              (cellTypes[cursorRow + 1][cursorCol] != typeRockCrumbling))) ||
            ((cells[cursorRow][cursorCol + 1] ==
              kindRock) &&
             ((cellTypes[cursorRow][cursorCol + 1] != typeRockAppearing) &&
              (cellTypes[cursorRow][cursorCol + 1] != typeRockCrumbling))) ||
            ((cells[cursorRow + 1][cursorCol + 1] ==
              kindRock) &&
             ((cellTypes[cursorRow + 1][cursorCol + 1] != typeRockAppearing) &&
              (cellTypes[cursorRow + 1][cursorCol + 1] != typeRockCrumbling)))) {

            return;
        }
        // An all-empty block has nothing to turn.
        if (cells[cursorRow][cursorCol] == cellEmpty && cells[cursorRow + 1][cursorCol] == cellEmpty && cells[cursorRow][cursorCol + 1] == cellEmpty && cells[cursorRow + 1][cursorCol + 1] == cellEmpty) {
            return;
        }
        // first call starts the rotation animation, the swap happens when it ends
        if (rotateTimer == 0) {
            rotateTimer = rotateSteps;
            rotateOffset = 0;
            counterClockwise = false;
            return;
        }

        // All six per-cell arrays are cycled the same way, so each stone keeps its kind, type,
        // group, life, delay and timer as it moves.
        short t = cells[cursorRow][cursorCol];
        cells[cursorRow][cursorCol] = cells[cursorRow + 1][cursorCol];
        cells[cursorRow + 1][cursorCol] = cells[cursorRow + 1][cursorCol + 1];
        cells[cursorRow + 1][cursorCol + 1] = cells[cursorRow][cursorCol + 1];
        cells[cursorRow][cursorCol + 1] = t;
        byte b = cellTypes[cursorRow][cursorCol];
        cellTypes[cursorRow][cursorCol] = cellTypes[cursorRow + 1][cursorCol];
        cellTypes[cursorRow + 1][cursorCol] = cellTypes[cursorRow + 1][cursorCol + 1];
        cellTypes[cursorRow + 1][cursorCol + 1] = cellTypes[cursorRow][cursorCol + 1];
        cellTypes[cursorRow][cursorCol + 1] = b;
        t = cellGroups[cursorRow][cursorCol];
        cellGroups[cursorRow][cursorCol] = cellGroups[cursorRow + 1][cursorCol];
        cellGroups[cursorRow + 1][cursorCol] = cellGroups[cursorRow + 1][cursorCol + 1];
        cellGroups[cursorRow + 1][cursorCol + 1] = cellGroups[cursorRow][cursorCol + 1];
        cellGroups[cursorRow][cursorCol + 1] = t;
        int tt = cellLife[cursorRow][cursorCol];
        cellLife[cursorRow][cursorCol] = cellLife[cursorRow + 1][cursorCol];
        cellLife[cursorRow + 1][cursorCol] = cellLife[cursorRow + 1][cursorCol + 1];
        cellLife[cursorRow + 1][cursorCol + 1] = cellLife[cursorRow][cursorCol + 1];
        cellLife[cursorRow][cursorCol + 1] = tt;
        t = cellDelays[cursorRow][cursorCol];
        cellDelays[cursorRow][cursorCol] = cellDelays[cursorRow +
                                                    1][cursorCol];
        cellDelays[cursorRow + 1][cursorCol] = cellDelays[cursorRow +
                                                        1][cursorCol + 1];
        cellDelays[cursorRow + 1][cursorCol + 1] = cellDelays[cursorRow][cursorCol + 1];
        cellDelays[cursorRow][cursorCol + 1] = (short) (byte) t;
        tt = cellTimers[cursorRow][cursorCol];
        cellTimers[cursorRow][cursorCol] = cellTimers[cursorRow + 1][cursorCol];
        cellTimers[cursorRow + 1][cursorCol] = cellTimers[cursorRow + 1][cursorCol + 1];
        cellTimers[cursorRow + 1][cursorCol + 1] = cellTimers[cursorRow][cursorCol + 1];
        cellTimers[cursorRow][cursorCol + 1] = (short) tt;
        // Recording the block lets updateCells test the squares around it on the next pass.
        lastSwap[0] = cursorRow;
        lastSwap[1] = cursorCol;
    }

    /**
     * Works like rotateClockwise with the opposite cycle: top-left to top-right, top-right to
     * bottom-right, bottom-right to bottom-left, bottom-left to top-left, which is a clockwise
     * turn as drawn. The same two-call pattern and refusal checks apply.
     */
    private void rotateCounterClockwise() {
        if (((cells[cursorRow][cursorCol] == kindRock) &&
             ((cellTypes[cursorRow][cursorCol] != typeRockAppearing) &&
              (cellTypes[cursorRow][cursorCol] != typeRockCrumbling))) ||
            ((cells[cursorRow + 1][cursorCol] ==
              kindRock) &&
             ((cellTypes[cursorRow + 1][cursorCol] != typeRockAppearing) &&
              (cellTypes[cursorRow + 1][cursorCol] != typeRockCrumbling))) ||
            ((cells[cursorRow][cursorCol + 1] ==
              kindRock) &&
             ((cellTypes[cursorRow][cursorCol + 1] != typeRockAppearing) &&
              (cellTypes[cursorRow][cursorCol + 1] != typeRockCrumbling))) ||
            ((cells[cursorRow + 1][cursorCol + 1] ==
              kindRock) &&
             ((cellTypes[cursorRow + 1][cursorCol + 1] != typeRockAppearing) &&
              (cellTypes[cursorRow + 1][cursorCol + 1] != typeRockCrumbling)))) {

            return;
        }
        if (cells[cursorRow][cursorCol] == cellEmpty && cells[cursorRow + 1][cursorCol] == cellEmpty && cells[cursorRow][cursorCol + 1] == cellEmpty && cells[cursorRow + 1][cursorCol + 1] == cellEmpty) {
            return;
        }
        if (rotateTimer == 0) {
            rotateTimer = rotateSteps;
            rotateOffset = 0;
            counterClockwise = true;
            return;
        }

        short t = cells[cursorRow][cursorCol];
        cells[cursorRow][cursorCol] = cells[cursorRow][cursorCol + 1];
        cells[cursorRow][cursorCol + 1] = cells[cursorRow + 1][cursorCol + 1];
        cells[cursorRow + 1][cursorCol + 1] = cells[cursorRow + 1][cursorCol];
        cells[cursorRow + 1][cursorCol] = t;
        byte b = cellTypes[cursorRow][cursorCol];
        cellTypes[cursorRow][cursorCol] = cellTypes[cursorRow][cursorCol + 1];
        cellTypes[cursorRow][cursorCol + 1] = cellTypes[cursorRow + 1][cursorCol + 1];
        cellTypes[cursorRow + 1][cursorCol + 1] = cellTypes[cursorRow + 1][cursorCol];
        cellTypes[cursorRow + 1][cursorCol] = b;
        t = cellGroups[cursorRow][cursorCol];
        cellGroups[cursorRow][cursorCol] = cellGroups[cursorRow][cursorCol + 1];
        cellGroups[cursorRow][cursorCol + 1] = cellGroups[cursorRow + 1][cursorCol + 1];
        cellGroups[cursorRow + 1][cursorCol + 1] = cellGroups[cursorRow + 1][cursorCol];
        cellGroups[cursorRow + 1][cursorCol] = t;
        int tt = cellLife[cursorRow][cursorCol];
        cellLife[cursorRow][cursorCol] = cellLife[cursorRow][cursorCol + 1];
        cellLife[cursorRow][cursorCol + 1] = cellLife[cursorRow + 1][cursorCol + 1];
        cellLife[cursorRow + 1][cursorCol + 1] = cellLife[cursorRow + 1][cursorCol];
        cellLife[cursorRow + 1][cursorCol] = tt;
        t = cellDelays[cursorRow][cursorCol];
        cellDelays[cursorRow][cursorCol] = cellDelays[cursorRow][cursorCol + 1];
        cellDelays[cursorRow][cursorCol + 1] = cellDelays[cursorRow +
                                                        1][cursorCol +
                                                        1];
        cellDelays[cursorRow + 1][cursorCol + 1] = cellDelays[cursorRow + 1][cursorCol];
        cellDelays[cursorRow + 1][cursorCol] = (short) (byte) t;
        tt = cellTimers[cursorRow][cursorCol];
        cellTimers[cursorRow][cursorCol] = cellTimers[cursorRow][cursorCol + 1];
        cellTimers[cursorRow][cursorCol + 1] = cellTimers[cursorRow + 1][cursorCol + 1];
        cellTimers[cursorRow + 1][cursorCol + 1] = cellTimers[cursorRow + 1][cursorCol];
        cellTimers[cursorRow + 1][cursorCol] = (short) tt;
        lastSwap[0] = cursorRow;
        lastSwap[1] = cursorCol;
    }

    /**
     * Returns the kind a matched square spreads, with the blink bit removed. It takes the first of
     * (x, y), (x+1, y), (x, y+1), (x+1, y+1) that is not a wildcard. Only a square of four
     * wildcards returns kindAll; 1023 then shares a bit with every kind, so propagateFall can pull
     * in any stone that touches the square.
     */
    public short pickColor(short x, short y) {
        if ((cells[x][y] & 0x7fff) != kindAll) {
            return (short)(cells[x][y] & 0x7fff);
        }
        if ((cells[x + 1][y] & 0x7fff) != kindAll) {
            return (short)(cells[x + 1][y] & 0x7fff);
        }
        if ((cells[x][y + 1] & 0x7fff) != kindAll) {
            return (short)(cells[x][y + 1] & 0x7fff);
        }
        if ((cells[x + 1][y + 1] & 0x7fff) != kindAll) {
            return (short)(cells[x + 1][y + 1] & 0x7fff);
        }
        return kindAll;
    }

    /**
     * Starts level 1 and allocates fresh per-cell arrays, all empty and resting. updateLevel sets
     * the level-1 spawn interval and colour count, and the first batch of stones arrives two
     * passes into the game.
     */
    public void resetLevel() {
        rotateTimer = 0;
        rotatePhase = 0;
        timeStopped = false;
        timeStopLeft = 0;
        level = 1;
        specialTimer = 0;
        updateLevel();
        spawnTimer = 2;
        levelTimer = levelTime;
        cellTimers = new int[rows][cols];
        cellDelays = new short[rows][cols];
        cells = new short[rows][cols];
        cellGroups = new short[rows][cols];
        cellTypes = new byte[rows][cols];
        cellLife = new int[rows][cols];
        for (short x = 0; x < rows; ++x) {
            for (int y = 0; y < cols; ++y) {
                cellTimers[x][y] = 0;
                cellDelays[x][y] = 0;
                cellTypes[x][y] = typeResting;
                cells[x][y] = cellEmpty;
                cellLife[x][y] = 0;
            }
        }
    }

    /**
     * Returns the blink bit (0x8000, a negative short) of the first vanishing cell, scanning x
     * then y, or 0 when nothing vanishes. updateCells ORs it into new vanishing cells.
     */
    public short vanishingBlinkBit() {
        short bombOut;
        for (byte x = 0; x < rows; ++x) {
            for (byte y = 0; y < cols; ++y) {
                if (cellTypes[x][y] == typeVanishing) {
                    if ((cells[x][y] & 0x7fff) == (cells[x][y])) {
                        bombOut = 0;
                    }
                    else {
                        bombOut = (short)(0x8000);
                    }
                    return bombOut;
                }
            }
        }
        return 0;
    }

    /**
     * Spreads the vanish state of [x][y] to each of its four neighbours that is not yet vanishing
     * and shares a kind bit with cellGroups[x][y], then recurses from that neighbour. The
     * neighbour takes over timer, delay, type and blink bit, so the group blinks and disappears
     * together. Its group becomes its own kind, but a wildcard keeps the incoming group, so a red
     * chain runs through a wildcard and not into another colour. Each cell joins once, so the
     * depth stays below rows * cols.
     */
    public void propagateFall(short x, short y) {
        if ((x >= rows) || (y >= cols)) {
            return;
        }
        if ((x + 1 < rows)) {
            // Neighbours already vanishing are skipped. That condition is what ends the recursion:
            // every cell it reaches is already typeVanishing and stops further calls.
            if ((cellTypes[x + 1][y] != typeVanishing)) {
                if (((cells[x + 1][y] & cellGroups[x][y] & 0x7FFF) != 0)) {
                    cellTimers[x + 1][y] = cellTimers[x][y];
                    cellDelays[x + 1][y] = cellDelays[x][y];
                    cellTypes[x + 1][y] = cellTypes[x][y];
                    if ((cells[x + 1][y] & 0x7fff) != kindAll) {
                        cellGroups[x + 1][y] = cells[x + 1][y];
                    }
                    else {
                        cellGroups[x + 1][y] = cellGroups[x][y];
                    }
                    // The blink bit is copied so the neighbour blinks in phase with the group.
                    if ((cells[x][y] & ((int) 0x8000)) != 0) {
                        cells[x + 1][y] |= ((int) 0x8000);
                    }
                    else {
                        cells[x + 1][y] &= 0x7fff;
                    }
                    propagateFall((short) (x + 1), y);
                }
            }
        }
        if ((y + 1 < cols)) {
            if ((cellTypes[x][y + 1] != typeVanishing)) {
                if (((cells[x][y + 1] & cellGroups[x][y] & 0x7FFF) != 0)) {
                    cellTimers[x][y + 1] = cellTimers[x][y];
                    cellDelays[x][y + 1] = cellDelays[x][y];
                    cellTypes[x][y + 1] = cellTypes[x][y];
                    if ((cells[x][y + 1] & 0x7fff) != kindAll) {
                        cellGroups[x][y + 1] = cells[x][y + 1];
                    }
                    else {
                        cellGroups[x][y + 1] = cellGroups[x][y];
                    }
                    if ((cells[x][y] & ((int) 0x8000)) != 0) {
                        cells[x][y + 1] |= ((int) 0x8000);
                    }
                    else {
                        cells[x][y + 1] &= 0x7fff;
                    }
                    propagateFall(x, (short) (y + 1));
                }
            }
        }
        if ((x - 1 > -1)) {
            if ((cellTypes[x - 1][y] != typeVanishing)) {
                if (((cells[x - 1][y] & cellGroups[x][y] & 0x7FFF) != 0)) {
                    cellTimers[x - 1][y] = cellTimers[x][y];
                    cellDelays[x - 1][y] = cellDelays[x][y];
                    cellTypes[x - 1][y] = cellTypes[x][y];
                    if ((cells[x - 1][y] & 0x7fff) != kindAll) {
                        cellGroups[x - 1][y] = cells[x - 1][y];
                    }
                    else {
                        cellGroups[x - 1][y] = cellGroups[x][y];
                    }
                    if ((cells[x][y] & ((int) 0x8000)) != 0) {
                        cells[x - 1][y] |= ((int) 0x8000);
                    }
                    else {
                        cells[x - 1][y] &= 0x7fff;
                    }
                    propagateFall((short) (x - 1), y);
                }
            }
        }
        if ((y - 1 > -1)) {
            if ((cellTypes[x][y - 1] != typeVanishing)) {
                if (((cells[x][y - 1] & cellGroups[x][y] & 0x7FFF) != 0)) {
                    cellTimers[x][y - 1] = cellTimers[x][y];
                    cellDelays[x][y - 1] = cellDelays[x][y];
                    cellTypes[x][y - 1] = cellTypes[x][y];
                    if ((cells[x][y] & ((int) 0x8000)) != 0) {
                        cells[x][y - 1] |= ((int) 0x8000);
                    }
                    else {
                        cells[x][y - 1] &= 0x7fff;
                    }
                    if ((cells[x][y - 1] & 0x7fff) != kindAll) {
                        cellGroups[x][y - 1] = cells[x][y - 1];
                    }
                    else {
                        cellGroups[x][y - 1] = cellGroups[x][y];
                    }
                    propagateFall(x, (short) (y - 1));
                }
            }
        }
    }

    /**
     * Draws the four stones of a rotating block, each shifted by rotateOffset toward its next cell
     * in the direction chosen by counterClockwise. paint skips these cells in its grid loop so
     * they are not drawn twice. When counterClockwise is false, the top-left stone moves down, the
     * bottom-left right, the bottom-right up and the top-right left.
     */
    public void drawPreview() {
        tileCode = cellSprite(cursorRow, cursorCol);
        if (tileCode != 22) {
            stoneSprite.setFrame(tileCode);
            if (counterClockwise) {
                stoneSprite.setLocation(boardLeft + (cursorRow * (cellWidth + 1)) + 2 + rotateOffset, boardTop + (cursorCol *
                    (cellHeight + 1)) + 2);
            }
            else {
                stoneSprite.setLocation(boardLeft + (cursorRow * (cellWidth + 1)) + 2, boardTop + (cursorCol * (cellHeight + 1)) + 2 + rotateOffset);
            }

            stoneSprite.paint();
        }
        tileCode = cellSprite((byte) (cursorRow + 1), cursorCol);
        if (tileCode != 22) {
            stoneSprite.setFrame(tileCode);
            if (counterClockwise) {
                stoneSprite.setLocation(boardLeft + ((cursorRow + 1) * (cellWidth + 1)) + 2, boardTop + (cursorCol * (cellHeight + 1)) + 2 + rotateOffset);
            }
            else {
                stoneSprite.setLocation(boardLeft + ((cursorRow + 1) * (cellWidth + 1)) + 2 - rotateOffset, boardTop + (cursorCol *
                    (cellHeight + 1)) + 2);
            }

            stoneSprite.paint();
        }
        tileCode = cellSprite((byte) (cursorRow + 1), (byte) (cursorCol + 1));
        if (tileCode != 22) {
            stoneSprite.setFrame(tileCode);
            if (counterClockwise) {
                stoneSprite.setLocation(boardLeft + ((cursorRow + 1) * (cellWidth + 1)) + 2 - rotateOffset, boardTop + ((cursorCol + 1) *
                    (cellHeight + 1)) + 2);
            }
            else {
                stoneSprite.setLocation(boardLeft + ((cursorRow + 1) * (cellWidth + 1)) + 2, boardTop + ((cursorCol + 1) *
                    (cellHeight + 1)) + 2 - rotateOffset);
            }

            stoneSprite.paint();
        }
        tileCode = cellSprite(cursorRow, (byte) (cursorCol + 1));
        if (tileCode != 22) {
            stoneSprite.setFrame(tileCode);
            if (counterClockwise) {
                stoneSprite.setLocation(boardLeft + (cursorRow * (cellWidth + 1)) + 2, boardTop + ((cursorCol + 1) * (cellHeight + 1)) + 2 - rotateOffset);
            }
            else {
                stoneSprite.setLocation(boardLeft + (cursorRow * (cellWidth + 1)) + 2 + rotateOffset, boardTop + ((cursorCol + 1) *
                    (cellHeight + 1)) + 2);
            }

            stoneSprite.paint();
        }


    }

    /**
     * Starts or restarts a 400-pass time stop. updateCells calls it when a square of time-stop
     * stones forms near the last rotation.
     */
    public void startTimeStop() {
        timeStopped = true;
        timeStopLeft = timeStopDuration;
    }


    /**
     * Returns the delay of the first vanishing cell, scanning x then y, or fallStep when nothing
     * vanishes.
     */
    public short vanishingDelay() {
        for (byte x = 0; x < rows; ++x) {
            for (byte y = 0; y < cols; ++y) {
                if (cellTypes[x][y] == typeVanishing) {
                    return cellDelays[x][y];
                }
            }
        }
        return fallStep;
    }

    /**
     * Runs once per board pass. For each 2x2 square it checks whether all four stones share a kind
     * bit. A new match records its group kind, and if it lies within one cell of the last rotation
     * it can fire a special stone and turns its stones into vanishing ones. Every vanishing cell
     * then spreads its state to matching neighbours through propagateFall.
     */
    public void updateCells() {

        for (short x = 0; x < rows; ++x) {
            for (short y = 0; y < cols; ++y) {
                // Squares are named by their top-left cell, so the last row and the last column
                // are reached only as partners.
                if (x + 1 < rows && y + 1 < cols) {
                    // a 2x2 square sharing at least one colour bit
                    if ((cells[x][y] & cells[x + 1][y] & cells[x][y + 1] & cells[x + 1][y + 1] & 0x7fff) != 0) {

                        // If any cell of the square is already vanishing, the square
                        // is not matched again. Only the top-left cell spreads its vanish state to
                        // its neighbours.
                        if ((cellTypes[x][y] == typeVanishing) ||
                            (cellTypes[x + 1][y] == typeVanishing) ||
                            (cellTypes[x + 1][y + 1] == typeVanishing) ||
                            (cellTypes[x][y + 1] == typeVanishing)) {
                            if (cellTypes[x][y] == typeVanishing) {

                                propagateFall(x, y);
                            }
                            continue;
                        }
                        short pick = pickColor(x, y);
                        cellGroups[x][y] = pick;
                        cellGroups[x + 1][y] = pick;
                        cellGroups[x][y + 1] = pick;
                        cellGroups[x + 1][y + 1] = pick;

                        // Only squares whose top-left lies within one cell of lastSwap start
                        // vanishing; after a turn at (2, 3) that means x from 1 to 3 and y from 2
                        // to 4. Squares formed by spawning alone wait for a nearby rotation or a
                        // vanishing group to reach them, although their group kind is already
                        // recorded above.
                        if ((Math.abs(x - lastSwap[0]) > 1) || (Math.abs(y - lastSwap[1]) > 1)) {
                            continue;
                        }
                        // Special kinds share no bit with colours or rocks, so a square holding a
                        // special stone matches only if all four are that kind or wildcards. If
                        // any wildcard is present the square is skipped and neither fires nor
                        // vanishes. Four bombs call game.startBomb and then fall through and
                        // vanish like any other square.
                        if ((cells[x][y] & 0x7fff) == kindBomb || (cells[x + 1][y] & 0x7fff) == kindBomb
                                || (cells[x][y + 1] & 0x7fff) == kindBomb || (cells[x + 1][y + 1] & 0x7fff) == kindBomb) {
                            if ((cells[x][y] & 0x7fff) == kindAll || (cells[x + 1][y] & 0x7fff) == kindAll
                                    || (cells[x][y + 1] & 0x7fff) == kindAll || (cells[x + 1][y + 1] & 0x7fff) == kindAll) {
                                continue;
                            }
                            game.startBomb(x, y);
                        }

                        if ((cells[x][y] & 0x7fff) == kindMegaBomb || (cells[x + 1][y] & 0x7fff) == kindMegaBomb
                                || (cells[x][y + 1] & 0x7fff) == kindMegaBomb || (cells[x + 1][y + 1] & 0x7fff) == kindMegaBomb) {
                            if ((cells[x][y] & 0x7fff) == kindAll || (cells[x + 1][y] & 0x7fff) == kindAll
                                    || (cells[x][y + 1] & 0x7fff) == kindAll || (cells[x + 1][y + 1] & 0x7fff) == kindAll) {
                                continue;
                            }
                            game.startMegaBomb(x, y);
                        }

                        if ((cells[x][y] & 0x7fff) == kindTimeStop || (cells[x + 1][y] & 0x7fff) == kindTimeStop
                                || (cells[x][y + 1] & 0x7fff) == kindTimeStop || (cells[x + 1][y + 1] & 0x7fff) == kindTimeStop) {
                            if ((cells[x][y] & 0x7fff) == kindAll || (cells[x + 1][y] & 0x7fff) == kindAll
                                    || (cells[x][y + 1] & 0x7fff) == kindAll || (cells[x + 1][y + 1] & 0x7fff) == kindAll) {
                                continue;
                            }
                            startTimeStop();
                        }
                        // Each stone not already vanishing gets a 30-step blink (fallDelay), in
                        // phase with stones already vanishing on the board.
                        if (cellTypes[x][y] != typeVanishing) {
                            cellTimers[x][y] = fallDelay;
                            // vanishingDelay returns the delay of the first vanishing stone, or
                            // fallStep when there is none. New stones in a chain therefore blink
                            // in step with it.
                            cellDelays[x][y] = vanishingDelay();
                            cells[x][y] &= 0x7fff;
                            // vanishingBlinkBit copies the blink bit of any stone already vanishing
                            // onto the new one, so every vanishing stone blinks in the same phase.
                            cells[x][y] = (short) (cells[x][y] | vanishingBlinkBit());
                            cellTypes[x][y] = typeVanishing;
                        }
                        if (cellTypes[x + 1][y] != typeVanishing) {
                            cellTimers[x + 1][y] = fallDelay;
                            cellDelays[x + 1][y] = vanishingDelay();
                            cells[x + 1][y] &= 0x7fff;
                            cells[x + 1][y] = (short) (cells[x + 1][y] | vanishingBlinkBit());
                            cellTypes[x + 1][y] = typeVanishing;
                        }
                        if (cellTypes[x][y + 1] != typeVanishing) {
                            cellTimers[x][y + 1] = fallDelay;
                            cellDelays[x][y + 1] = vanishingDelay();
                            cells[x][y + 1] &= 0x7fff;
                            cells[x][y + 1] = (short) (cells[x][y + 1] | vanishingBlinkBit());
                            cellTypes[x][y + 1] = typeVanishing;
                        }
                        if (cellTypes[x + 1][y + 1] != typeVanishing) {
                            cellTimers[x + 1][y + 1] = fallDelay;
                            cellDelays[x + 1][y + 1] = vanishingDelay();
                            cells[x + 1][y + 1] &= 0x7fff;
                            cells[x + 1][y + 1] = (short) (cells[x + 1][y + 1] | vanishingBlinkBit());
                            cellTypes[x + 1][y + 1] = typeVanishing;
                        }
                    }
                }
                if (cellTypes[x][y] == typeVanishing) {
                    propagateFall(x, y);
                }
            }
        }
        // Reset after the scan, so the next pass starts no new square unless another rotation
        // happens.
        lastSwap[0] = -10;
        lastSwap[1] = -10;
    }

    /**
     * Counts the six colours on the board and returns the bit of the least frequent one among the
     * first colorCount. Cells with the blink bit set are negative and are not counted. Ties are
     * settled by a coin flip per colour. With counts [3, 1, 1, 5] and colorCount 4, index 1 beats
     * index 0, index 2 replaces it only when the flip takes the <= branch, and index 3 never wins,
     * so the result is 2 or 4.
     */
    public short mostRareColor() {
        byte[] colors = new byte[6];
        for (byte n = 0; n < colors.length; ++n) {
            colors[n] = 0;
        }
        for (byte x = 0; x < rows; ++x) {
            for (int y = 0; y < cols; ++y) {
                switch (cells[x][y]) {
                    case 1:
                        colors[0]++;
                        break;
                    case 2:
                        colors[1]++;
                        break;
                    case 4:
                        colors[2]++;
                        break;
                    case 8:
                        colors[3]++;
                        break;
                    case 16:
                        colors[4]++;
                        break;
                    case 32:
                        colors[5]++;
                        break;
                }
            }
        }
        byte rare = 0;
        byte val = colors[0];
        for (byte y = 1; y < colorCount; ++y) {
            if (randomInt(2) == 1) {
                if (colors[y] < val) {
                    val = colors[y];
                    rare = y;
                }
            }
            else {
                if (colors[y] <= val) {
                    val = colors[y];
                    rare = y;
                }
            }
        }
        return(short)(1 << rare);
    }

    /**
     * Chooses a kind for a new stone. A special stone draws randomInt(4): 0 to 2 give 128, 256 or
     * 512 (1 << (7 + t)), and 3 gives a wildcard. A normal stone is either the rarest colour or a
     * random one of the first colorCount colours. While randomRange is on (level 21 and up) one
     * extra value gives a rock: with 6 colours, randomInt(7) returning 6 means a rock.
     */
    public short randomColor(boolean redStone) {
        int t;
        if (redStone) {
            t = randomInt(4);
            if (t == 3) { return kindAll; }
            return (short)(1 << (7 + t));
        }
        // randomInt(101) gives 0..100. With rareColorChance 60, about 60 of 101 normal spawns take
        // the rarest colour instead of a random one.
        if (randomInt(100 + 1) < rareColorChance) {
            return mostRareColor();
        }

        if (randomRange) {
            t = randomInt(colorCount + 1);
            if (t == colorCount) {
                return kindRock;
            }
        }
        else {
            t = randomInt(colorCount);
        }
        return(short)(1 << t);
    }

    /**
     * Ends the current state of a cell. A vanishing stone is removed and counted, scored unless a
     * blast is running, and restarts the robot spin. A changing special stone becomes a random
     * kind, and a crumbling rock is removed. An appearing rock settles with a fresh bombLife, and
     * an appearing stone settles with its blink bit cleared.
     */
    public void removeCell(byte x, byte y) {
        if (cellTypes[x][y] == typeVanishing) {
            setState(stateSub);
            cellDelays[x][y] = 0;
            cellTimers[x][y] = 0;
            // addScore reads removedCount after this increment, so the fourth stone removed since
            // the last reset is the first that scores.
            removedCount += 1;
            if (!megaBombActive && !bombActive) {
                addScore();
            }
            cells[x][y] = cellEmpty;
            filledCount -= 1;
            cellLife[x][y] = 0;
            stonesThisLevel += 1;
        }
        // updateTimers sets typeChanging when a special stone's life ends. The new kind comes from
        // randomColor(false), so from level 21 it can also be a rock.
        if (cellTypes[x][y] == typeChanging) {
            cells[x][y] = randomColor(false);
            cellLife[x][y] = 0;
        }
        if (cellTypes[x][y] == typeRockCrumbling) {
            cells[x][y] = cellEmpty;
            filledCount -= 1;
            cellLife[x][y] = 0;
        }
        if (cellTypes[x][y] == typeRockAppearing) {
            cells[x][y] = (short)(cells[x][y] & 0x7fff);
            cellLife[x][y] = bombLife;
        }

        if (cellTypes[x][y] == typeAppearing) {
            cellDelays[x][y] = 0;
            cellTimers[x][y] = 0;
            cells[x][y] &= 0x7fff;
        }
        // Every path ends with typeResting, the resting type that resetLevel also uses for empty
        // cells.
        cellTypes[x][y] = typeResting;
    }

    /**
     * Runs once per board pass. cellDelays counts down to the next blink step; each step lowers
     * cellTimers by fallStep and flips the blink bit, and when no step is left the cell goes to
     * removeCell. A vanishing stone with fallDelay 30 flips 29 times and is removed on its 30th
     * step. cellLife counts down separately and, at 0, starts a changing, crumbling or marked-cell
     * transition.
     */
    public void updateTimers() {
        for (byte x = 0; x < rows; ++x) {
            for (byte y = 0; y < cols; ++y) {
                if (cellDelays[x][y] != 0) {
                    --cellDelays[x][y];
                    if (cellDelays[x][y] == 0) {
                        if ((cellTimers[x][y] - fallStep) > 0) {
                            cellTimers[x][y] -= fallStep;
                            cellDelays[x][y] = fallStep;
                            // toggle the blink bit
                            if ((cells[x][y] & 0x8000) != 0) {
                                cells[x][y] = (short)(cells[x][y] & 0x7fff);
                            }
                            else {
                                cells[x][y] = (short)(cells[x][y] | 0x8000);
                            }
                        }
                        else {
                            // removeCell may already have set these. They are set again so the
                            // cell rests with no countdown, whatever its type was.
                            removeCell(x, y);
                            cellTypes[x][y] = typeResting;
                            cellTimers[x][y] = 0;
                            cellDelays[x][y] = 0;
                        }
                    }
                }
                // Life counts down once per pass, independently of the blink countdown.
                if (cellLife[x][y] != 0) {
                    --cellLife[x][y];
                    if (cellLife[x][y] == 0) {
                        // When the life runs out, a special stone (value 128 or more) turns into
                        // typeChanging, and a later removeCell replaces it with a random colour.
                        if ((cells[x][y] & 0x7fff) >= 128) {
                            cellTimers[x][y] = bombDelay;
                            cellDelays[x][y] = fallStep;
                            cellTypes[x][y] = typeChanging;
                        }
                        // A settled rock whose life runs out starts a 100-step crumble and is then
                        // emptied by removeCell.
                        if ((cells[x][y] & 0x7fff) == kindRock) {
                            cellTimers[x][y] = rockDelay;
                            cellDelays[x][y] = fallStep;
                            cellTypes[x][y] = typeRockCrumbling;
                        }
                        if ((cells[x][y] & 0x7fff) == kindThousandTwentyFour) {
                            explodeMarked();
                        }
                    }
                }
            }
        }
    }

    /**
     * Game thread. Each pass handles one mode, and the first match wins: quitting ends the loop,
     * paused skips the pass, explosionMode steps the blast, splashing counts down the logo,
     * pendingRedraw runs the menus, and inGame runs one board tick. The splash, blast and board
     * modes sleep 100 ms per pass, which is the unit behind every countdown.
     */
    public void run() {
        running = true;

        for (;;) {
            if (quitting) {
                return;
            }
            if (paused) {
                continue;
            }
            // During a blast the board is frozen: only updateBombs runs, and paint draws through
            // drawBoard.
            if (explosionMode) {
                try {
                    Thread.sleep(100);
                } catch (Exception e) {}
                this.repaint();
                this.updateBombs();
                continue;
            }
            if (splashing) {
                try {
                    Thread.sleep(100);
                } catch (Exception e) {}
                // A key ends the splash early. keyPending is cleared so the same key does not also
                // reach the menu.
                if (keyPending) {
                    keyPending = false;
                    splashing = false;
                    if (!inGame) {
                        splashing = false;
                        resuming = false;
                        resumeFlag = 0;
                        loadSprites();
                        resuming = false;
                        game.showMainMenu();
                    }
                    continue;
                }
                // Without a key the splash ends after splashTime (20) passes, about 2 seconds,
                // with the same sprite loading and main menu.
                splashTimer--;
                if (splashTimer == 0) {

                    splashing = false;
                    resumeFlag = resumeTime;

                    resuming = true;

                    splashing = false;
                    resuming = false;
                    resumeFlag = 0;
                    loadSprites();
                    resuming = false;
                    game.showMainMenu();

                }
                this.repaint();
                this.serviceRepaints();
                continue;
            }

            // Menu mode. It sleeps only while the save message counts down, so at other times
            // scroll animations advance one step per completed repaint.
            if (pendingRedraw) {
                if (savedFlashTimer != 0) {
                    try {
                        Thread.sleep(100);
                    } catch (Exception e) {}
                    savedFlashTimer--;
                    if (savedFlashTimer == 0) {
                        dialogOpen = true;

                    }
                }
                // One full redraw, then back to partial paints.
                if (dialogOpen) {
                    this.repaint();
                    this.serviceRepaints();
                    dialogOpen = false;

                }
                // handleInput is followed by an immediate repaint, so a key shows its effect
                // without waiting for the next pass.
                if (keyPending) {
                    handleInput();
                    this.repaint();
                    this.serviceRepaints();
                }
                if (scrollOffset != 0) {
                    this.repaint();
                    this.serviceRepaints();
                }
                // blinkCounter advances only once it is non-zero. The repaints at 1 and at
                // blinkPeriod / 2 + 1, which is 5, show and then hide the wheel letters.
                if (blinkCounter !=0) {
                    blinkCounter++;
                    if (blinkCounter == 1) {
                        this.repaint();
                        this.serviceRepaints();
                    }
                    if (blinkCounter == (blinkPeriod >> 1) + 1) {
                        this.repaint();
                        this.serviceRepaints();
                    }
                }
                continue;
            }
            if (inGame) {
                running = true;
                // Game over: the banner stays for gameOverTimer passes. At 0 the board mode ends,
                // and firstRun makes the following passes submit the score.
                if (gameOverTimer > 0) {
                    try {
                        Thread.sleep(100);
                    } catch (Exception e) {}
                    gameOverTimer--;
                    if (gameOverTimer == 0) {
                        inGame = false;
                        firstRun = true;
                        menuShifted = false;
                    }
                    this.serviceRepaints();
                    this.repaint();
                    continue;
                }
                try {
                    Thread.sleep(100);
                } catch (Exception e) {}
                // While a rotation runs, nothing else on the board changes. Each pass moves
                // rotateOffset 4 pixels and repaints; on the last pass (rotateTimer 1) the rotate
                // method is called again to swap the stones. updateCells sees the swap on the next
                // pass.
                if (rotateTimer != 0) {
                    rotateOffset = (byte)(rotateOffset + 4);
                    this.repaint();
                    this.serviceRepaints();
                    if (rotateTimer == 1) {
                        // The second call repeats the direction of the first.
                        if (counterClockwise) {
                            rotateCounterClockwise();
                        }
                        else {
                            rotateClockwise();
                        }
                    }
                    rotateTimer--;
                    continue;
                }
                // The robot changes as the board fills, beyond 24 and beyond 34 stones on 7 x 7.
                // Both checks skip a running spin.
                if (filledCount > rows * cols * 5/10 && animIdle) {
                    setState(stateA);
                }
                if (filledCount > rows * cols * 7/10) {
                    if (animIdle || animBlink) {
                        setState(stateB);
                    }
                }

                // The key is handled before updateCells on the same pass. A rotation started here
                // begins its animation on the next pass.
                if (keyPending) {
                    handleKey();
                }

                updateCells();
                if (timeStopLeft != 0) {
                    timeStopLeft--;
                    if (timeStopLeft == 0) {
                        timeStopped = false;
                    }
                }
                // Spawning counts down only while time runs. At level 1 four stones arrive every
                // 90 passes, about 9 seconds.
                if (spawnTimer != 0) {
                    if (!timeStopped) {
                        spawnTimer--;
                        if (spawnTimer == 0) {
                            for (byte cc = 0; cc < 4; ++cc) {
                                spawnStone(false);
                            }
                            spawnTimer = stepDelay;
                        }
                    }
                }

                // The level rises after levelGoalMoves (20) removed stones, keeping any surplus,
                // or when levelTimer runs out, which clears the count. Either way updateLevel
                // reloads the spawn interval and restarts the banner.
                if (stonesThisLevel >= levelGoalMoves) {
                    stonesThisLevel -= levelGoalMoves;
                    level += 1;
                    updateLevel();
                    levelTimer = levelTime;
                }
                if (levelTimer != 0) {
                    levelTimer--;
                    if (levelTimer == 0) {
                        level += 1;
                        updateLevel();
                        levelTimer = levelTime;
                        stonesThisLevel = 0;
                    }
                }
                // From level 11 a batch of four special stones is tried every 200 to 299 passes,
                // and skipped while one is still on the board. Setting forcedCell to -1 makes the
                // batch draw a new kind.
                if (specialTimer != 0) {
                    if (!timeStopped) {
                        specialTimer--;
                        if (specialTimer == 0) {
                            specialTimer = (short)(respawnBase +
                                                          randomInt(respawnRange));

                            forcedCell = -1;

                            if (!hasSpecialStones()) {
                                for (byte n = 0; n < 4; ++n) {
                                    spawnStone(true);
                                }
                            }
                        }
                    }
                }

                // Blink and life countdowns run on every board pass, even during a time stop.
                updateTimers();
            }
            // Reached when no mode took the pass and firstRun is set, for example after game over.
            // game.submitScore is called on every such pass while firstRun stays set.
            if (firstRun) {
                game.submitScore(score);
                continue;
            }
            this.repaint();
            this.serviceRepaints();
        }
    }

    /**
     * Removes the saved game when the board fills. It acts only while saveExists is set, and it
     * clears both save flags first, so the next main menu drops Load game even if deleting the
     * record store throws; that exception is ignored.
     */
    public void deleteSave() {
        if (saveExists) {
            saveExists = false;
            hasSave = false;
            try {
                RecordStore.deleteRecordStore("save");
            } catch (Exception e) {}
        }
    }

    /**
     * Maps a cell to a stone frame: 0 to 10 by exact kind, or 22 for nothing, including 1024. The
     * exact compare fails once the blink bit is set, so a blinking vanishing, changing or rock
     * stone disappears on every other step. Appearing stones with the bit set take the second
     * frame row (11 to 21) instead, so they alternate between two pictures rather than vanish.
     */
    public byte cellSprite(byte x, byte y) {
        tileCode = 22;
        if (cells[x][y] == cellEmpty) {
            tileCode = 22;
        }
        if ((cells[x][y]) == kindOne) {
            tileCode = 0;
        }
        if ((cells[x][y]) == kindTwo) {
            tileCode = 1;
        }
        if ((cells[x][y]) == kindFour) {
            tileCode = 2;
        }
        if ((cells[x][y]) == kindEight) {
            tileCode = 3;
        }
        if ((cells[x][y]) == kindSixteen) {
            tileCode = 4;
        }
        if ((cells[x][y]) == kindThirtyTwo) {
            tileCode = 5;
        }
        if ((cells[x][y]) == kindRock) {
            tileCode = 6;
        }
        if ((cells[x][y]) == kindBomb) {
            tileCode = 8;
        }
        if ((cells[x][y]) == kindMegaBomb) {
            tileCode = 7;
        }
        if ((cells[x][y]) == kindTimeStop) {
            tileCode = 9;
        }
        if ((cells[x][y]) == kindAll) {
            tileCode = 10;
        }


        // appearing stones use the second row of frames
        if (cellTypes[x][y] == typeAppearing && tileCode == 22) {

            if (((cells[x][y]) & 0x7fff) == cellEmpty) {
                tileCode = 22;
            }
            if (((cells[x][y]) & 0x7fff) == kindOne) {
                tileCode = 11;
            }
            if (((cells[x][y]) & 0x7fff) == kindTwo) {
                tileCode = 12;
            }
            if (((cells[x][y]) & 0x7fff) == kindFour) {
                tileCode = 13;
            }
            if (((cells[x][y]) & 0x7fff) == kindEight) {
                tileCode = 14;
            }
            if (((cells[x][y]) & 0x7fff) == kindSixteen) {
                tileCode = 15;
            }
            if (((cells[x][y]) & 0x7fff) == kindThirtyTwo) {
                tileCode = 16;
            }
            if (((cells[x][y]) & 0x7fff) == kindRock) {
                tileCode = 17;
            }
            if (((cells[x][y]) & 0x7fff) == kindBomb) {
                tileCode = 19;
            }
            if (((cells[x][y]) & 0x7fff) == kindMegaBomb) {
                tileCode = 18;
            }
            if (((cells[x][y]) & 0x7fff) == kindTimeStop) {
                tileCode = 20;
            }
            if (((cells[x][y]) & 0x7fff) == kindAll) {
                tileCode = 21;
            }

        }
        return tileCode;
    }



    /**
     * Draws the current explosion frame for each entry at its cell, on the same pixel grid as the
     * stones.
     */
    public void drawMegaBombs() {
        // The game thread replaces the array while this paints, so one array is read throughout.
        byte[][] shown = explosions;
        for (int b = 0; b < shown.length; ++b) {
            explosionSprite.setFrame(shown[b][2]);
            explosionSprite.setLocation(boardLeft + (shown[b][0] * (cellWidth + 1)) + 2, boardTop + (shown[b][1] * (cellHeight + 1)) + 2);
            explosionSprite.paint();
        }
    }


    /**
     * Board picture used during a blast: background, score, stones, explosions, then the mega
     * bomb, bomb or time-stop banner. Unlike paint it draws no robot, cursor or rotation preview.
     * paint calls it only when explosions is non-null.
     */
    public void drawBoard() {
        bgSprite.paint();
        fontSprite.setValue(score);
        fontSprite.paint();
        for (byte x = 0; x < rows; ++x) {
            for (byte y = 0; y < cols; ++y) {
                if (rotateTimer != 0 && (x == cursorRow && y == cursorCol ||
                                         x == cursorRow && y == cursorCol + 1 ||
                                         x == cursorRow + 1 && y == cursorCol ||
                        x == cursorRow + 1 && y == cursorCol + 1)) {
                    continue;
                }
                tileCode = cellSprite(x, y);
                if (tileCode != 22) {
                    stoneSprite.setFrame(tileCode);
                    stoneSprite.setLocation(boardLeft + (x * (cellWidth + 1)) + 2,
                                            boardTop + (y * (cellHeight + 1)) + 2);
                    stoneSprite.paint();
                }
            }
        }
        if (megaBombActive) {
            drawMegaBombs();
            megaBombSprite.paint();
        }
        else {
            if (bombActive) {
                drawMegaBombs();
                bombSprite.paint();
            }
            else {
                timeStopSprite.paint();
            }
        }
    }

    /**
     * One blast step per 100 ms pass. Each explosion advances a frame every explodeFrames (2)
     * calls and is dropped after the sprite's last frame; when the last one ends, the blast flags
     * and explosionMode are cleared. Every megaDelayFrames (4) calls a wave removes the stones in
     * the smallest square around the origin that still holds one, adding an explosion for each.
     * The mega bomb can grow to cover the whole board; the bomb reaches only 4 x 4.
     */
    public void updateBombs() {
        if (megaBombActive) {

            if (explosions != null) {
                for (int n = 0; n < explosions.length; ++n) {

                    explosions[n][3]--;
                    if (explosions[n][3] == 0) {
                        explosions[n][3] = (byte)explodeFrames;
                        explosions[n][2] = (byte)(explosions[n][2] + 1);
                        if (explosions[n][2] == explosionSprite.cellCount) {
                            // A finished entry is removed by building a copy one shorter that
                            // keeps the order. When it is the last entry, the blast ends instead.
                            if (explosions.length - 1 != 0) {
                                byte[][] old = explosions;
                                explosions = new byte[old.length - 1][4];
                                int b;
                                for (b = 0; b < n; ++b) {
                                    explosions[b][0] = old[b][0];
                                    explosions[b][1] = old[b][1];
                                    explosions[b][2] = old[b][2];
                                    explosions[b][3] = old[b][3];
                                }
                                for (b = (n + 1); b < old.length; ++b) {
                                    explosions[b - 1][0] = old[b][0];
                                    explosions[b - 1][1] = old[b][1];
                                    explosions[b - 1][2] = old[b][2];
                                    explosions[b - 1][3] = old[b][3];
                                }
                                old = null;
                            }
                            else {
                                this.serviceRepaints();
                                megaBombActive = false;
                                explosionMode = false;
                            }
                        }
                    }
                }
            }


            if (megaTimer > 0) {
                --megaTimer;
                if (megaTimer == 0) {
                    megaTimer = megaDelayFrames;

                    // grow the blast square until it hits a stone
                    boolean kill = false;
                    // Square by covers x from megaRow - by + 1 to megaRow + by, and y the same way
                    // around megaCol. by 1 is the 2 x 2 block at the origin, by 2 the 4 x 4 around
                    // it (for megaRow 3 that is x 2 to 5), and so on up to by 6, which covers the
                    // board. Cells off the board are skipped.
                    for (byte by = 1; by < rows; ++by) {

                        for (int b = 0; b < by * 2; ++b) {
                            for (int a = 0; a < by * 2; ++a) {
                                if (megaRow - by + 1 + b > -1 && megaRow - by + 1 + b < rows) {
                                    if (megaCol - by + 1 + a > -1 && megaCol - by + 1 + a < cols) {
                                        if ((cells[megaRow - by + 1 + b][megaCol - by + 1 + a] & 0x7fff) != cellEmpty) {
                                            kill = true;
                                            break;
                                        }
                                    }
                                }
                            }
                            if (kill) {
                                break;
                            }
                        }
                        // Every stone in the found square is marked vanishing and removed at once,
                        // with no blink and no score, and an explosion starts at its cell.
                        if (kill) {
                            for (int b = 0; b < by * 2; ++b) {
                                for (int a = 0; a < by * 2; ++a) {
                                    if (megaRow - by + 1 + b > -1 && megaRow - by + 1 + b < rows) {
                                        if (megaCol - by + 1 + a > -1 && megaCol - by + 1 + a < cols) {
                                            if ((cells[megaRow - by + 1 + b][megaCol - by + 1 + a] & 0x7fff) != cellEmpty) {
                                                cellTypes[megaRow - by + 1 + b][megaCol - by + 1 + a] = typeVanishing;
                                                removeCell((byte)(megaRow - by + 1 + b), (byte)(megaCol - by + 1 + a));

                                                if (explosions != null) {
                                                    byte[][] old = explosions;
                                                    explosions = new byte[old.length + 1][4];
                                                    for (byte cc = 0; cc < old.length; ++cc) {
                                                        explosions[cc][0] = old[cc][0];
                                                        explosions[cc][1] = old[cc][1];
                                                        explosions[cc][2] = old[cc][2];
                                                        explosions[cc][3] = old[cc][3];
                                                    }
                                                    explosions[old.length][0] = (byte)(megaRow - by + 1 + b);
                                                    explosions[old.length][1] = (byte)(megaCol - by + 1 + a);
                                                    explosions[old.length][2] = 0;
                                                    explosions[old.length][3] = (byte)explodeFrames;
                                                }
                                                else {
                                                    explosions = new byte[1][4];
                                                    explosions[0][0] = (byte)(megaRow - by + 1 + b);
                                                    explosions[0][1] = (byte)(megaCol - by + 1 + a);
                                                    explosions[0][2] = 0;
                                                    explosions[0][3] = (byte)explodeFrames;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            break;
                        }
                    }
                    // A wave that finds no stone stops the timer, so later calls only run out the
                    // explosions.
                    if (!kill) {
                        megaTimer = 0;
                    }
                }
            }
        }
        else {
            if (bombActive) {

                if (explosions != null) {
                    for (int n = 0; n < explosions.length; ++n) {

                        explosions[n][3]--;
                        if (explosions[n][3] == 0) {
                            explosions[n][3] = (byte)explodeFrames;
                            explosions[n][2] = (byte)(explosions[n][2] + 1);
                            if (explosions[n][2] == explosionSprite.cellCount) {
                                if (explosions.length - 1 != 0) {
                                    byte[][] old = explosions;
                                    explosions = new byte[old.length - 1][4];
                                    int b;
                                    for (b = 0; b < n; ++b) {
                                        explosions[b][0] = old[b][0];
                                        explosions[b][1] = old[b][1];
                                        explosions[b][2] = old[b][2];
                                        explosions[b][3] = old[b][3];
                                    }
                                    for (b = (n + 1); b < old.length; ++b) {
                                        explosions[b - 1][0] = old[b][0];
                                        explosions[b - 1][1] = old[b][1];
                                        explosions[b - 1][2] = old[b][2];
                                        explosions[b - 1][3] = old[b][3];
                                    }
                                    old = null;
                                }
                                else {
                                    this.serviceRepaints();
                                    bombActive = false;
                                    explosionMode = false;
                                }
                            }
                        }
                    }
                }


                if (megaTimer > 0) {
                    --megaTimer;
                    if (megaTimer == 0) {
                        megaTimer = megaDelayFrames;

                        boolean kill = false;
                        // The bomb checks only the 2 x 2 and 4 x 4 squares, so it clears at most
                        // that 4 x 4 area, in up to two waves, and then stops.
                        for (byte by = 1; by < 3; ++by) {

                            for (int b = 0; b < by * 2; ++b) {
                                for (int a = 0; a < by * 2; ++a) {
                                    if (megaRow - by + 1 + b > -1 && megaRow - by + 1 + b < rows) {
                                        if (megaCol - by + 1 + a > -1 && megaCol - by + 1 + a < cols) {
                                            if ((cells[megaRow - by + 1 + b][megaCol - by + 1 + a] & 0x7fff) != cellEmpty) {
                                                kill = true;
                                                break;
                                            }
                                        }
                                    }
                                }
                                if (kill) {
                                    break;
                                }
                            }
                            if (kill) {
                                for (int b = 0; b < by * 2; ++b) {
                                    for (int a = 0; a < by * 2; ++a) {
                                        if (megaRow - by + 1 + b > -1 && megaRow - by + 1 + b < rows) {
                                            if (megaCol - by + 1 + a > -1 && megaCol - by + 1 + a < cols) {
                                                if ((cells[megaRow - by + 1 + b][megaCol - by + 1 + a] & 0x7fff) != cellEmpty) {
                                                    cellTypes[megaRow - by + 1 + b][megaCol - by + 1 + a] = typeVanishing;
                                                    removeCell((byte)(megaRow - by + 1 + b), (byte)(megaCol - by + 1 + a));

                                                    if (explosions != null) {
                                                        byte[][] old = explosions;
                                                        explosions = new byte[old.length + 1][4];
                                                        for (byte cc = 0; cc < old.length; ++cc) {
                                                            explosions[cc][0] = old[cc][0];
                                                            explosions[cc][1] = old[cc][1];
                                                            explosions[cc][2] = old[cc][2];
                                                            explosions[cc][3] = old[cc][3];
                                                        }
                                                        explosions[old.length][0] = (byte)(megaRow - by + 1 + b);
                                                        explosions[old.length][1] = (byte)(megaCol - by + 1 + a);
                                                        explosions[old.length][2] = 0;
                                                        explosions[old.length][3] = (byte)explodeFrames;
                                                    }
                                                    else {
                                                        explosions = new byte[1][4];
                                                        explosions[0][0] = (byte)(megaRow - by + 1 + b);
                                                        explosions[0][1] = (byte)(megaCol - by + 1 + a);
                                                        explosions[0][2] = 0;
                                                        explosions[0][3] = (byte)explodeFrames;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                                break;
                            }
                        }
                        if (!kill) {
                            megaTimer = 0;
                        }
                    }
                }
            }
        }
    }

    /**
     * Draws whatever mode run() is in, checked in the same order: nothing while running is false,
     * then the logo, the menus through paintScreen, the blast through drawBoard, and otherwise the
     * board. The board view has robot, score, stones, the rotating block, the blinking cursor, and
     * any Game Over or level banner. The Graphics is stored in the static field that the helper
     * methods draw with.
     */
    public synchronized void paint(Graphics gg) {
        graphics = gg;
        if (!running) {
            return;
        }
        if (splashing) {
            if (logoSprite != null) {
                logoSprite.paint();
            }
            return;
        }
        if (resuming) {
            return;
        }
        if (pendingRedraw) {
            paintScreen();
            return;
        }
        // During a blast paint skips the robot, cursor and banners.
        if (explosionMode && explosions != null) {
            drawBoard();
            return;
        }
        bgSprite.paint();
        // yield lets the game thread run between the steps of this long paint.
        Thread.currentThread().yield();
        if (inGame) {
            updateAnimation();
            fontSprite.setValue(score);
            fontSprite.paint();
            Thread.currentThread().yield();
            for (byte x = 0; x < rows; ++x) {
                for (byte y = 0; y < cols; ++y) {
                    Thread.currentThread().yield();
                    // stones under a running rotation are drawn by drawPreview
                    if (rotateTimer != 0 && (x == cursorRow && y == cursorCol ||
                                             x == cursorRow && y == cursorCol + 1 ||
                            x == cursorRow + 1 && y == cursorCol ||
                            x == cursorRow + 1 && y == cursorCol + 1)) {
                        continue;
                    }

                    tileCode = cellSprite(x, y);
                    if (tileCode != 22) {
                        stoneSprite.setFrame(tileCode);
                        stoneSprite.setLocation(boardLeft + (x * (cellWidth + 1)) + 2,
                                                boardTop + (y * (cellHeight + 1)) + 2);
                        stoneSprite.paint();
                    }
                }
            }
            if (rotateTimer != 0) {
                drawPreview();
            }
            // The cursor frame flips on every second paint: rotatePhase 0 flips it and sets 1, and
            // the next paint counts 1 down to 0.
            if (rotatePhase == 0) {
                rotatePhase = rotateSpeed;
                if (cursorSprite.frame == 0) {
                    cursorSprite.setFrame(1);
                }
                else {
                    cursorSprite.setFrame(0);
                }
            }
            else {
                rotatePhase--;
            }

            // The cursor is placed on the block's top-left cell without the 2-pixel inset the
            // stones use.
            cursorSprite.setLocation(boardLeft + (cursorRow * (cellWidth + 1)),
                                     boardTop + (cursorCol * (cellHeight + 1)));
            cursorSprite.paint();
            Thread.currentThread().yield();
            // The Game Over text is outlined by four black copies one pixel off in each direction,
            // then drawn in the blinkStep colour cycle: yellow, yellow, cyan. The method returns
            // here, so no level banner is drawn under it.
            if (gameOverTimer > 0) {
                graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.setColor(0, 0, 0);
                graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
                graphics.drawString("Game Over", (screenWidth >> 1) - 1, (screenHeight *1/2), Graphics.TOP|Graphics.HCENTER);
                graphics.drawString("Game Over", (screenWidth >> 1) + 1, (screenHeight *1/2), Graphics.TOP|Graphics.HCENTER);
                graphics.drawString("Game Over", screenWidth >> 1, (screenHeight *1/2) - 1, Graphics.TOP|Graphics.HCENTER);
                graphics.drawString("Game Over", screenWidth >> 1, (screenHeight *1/2) + 1, Graphics.TOP|Graphics.HCENTER);
                if (blinkStep == 0) {
                    blinkStep = blinkSpeed;
                    graphics.setColor(255, 255, 0);
                }
                else {
                    if (blinkStep > blinkSpeed >> 1) {
                        graphics.setColor(255, 255, 0);
                    }
                    else {
                        graphics.setColor(0, 255, 255);
                    }
                    blinkStep--;
                }
                graphics.drawString("Game Over", screenWidth >> 1, (screenHeight *1/2), Graphics.TOP|Graphics.HCENTER);
                return;
            }
            Thread.currentThread().yield();
            // The level banner counts down once per paint, 10 paints from bannerTime, with the
            // same outline and colour cycle.
            if (levelBannerTimer > 0) {
                levelBannerTimer--;
                graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.setColor(0, 0, 0);
                graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
                graphics.drawString("Level " + level, (screenWidth >> 1) - 1, (screenHeight *1/2), Graphics.TOP|Graphics.HCENTER);
                graphics.drawString("Level " + level, (screenWidth >> 1) + 1, (screenHeight *1/2), Graphics.TOP|Graphics.HCENTER);
                graphics.drawString("Level " + level, screenWidth >> 1, (screenHeight *1/2) - 1, Graphics.TOP|Graphics.HCENTER);
                graphics.drawString("Level " + level, screenWidth >> 1, (screenHeight *1/2) + 1, Graphics.TOP|Graphics.HCENTER);
                if (blinkStep == 0) {
                    blinkStep = blinkSpeed;
                    graphics.setColor(255, 255, 0);
                }
                else {
                    if (blinkStep > blinkSpeed >> 1) {
                        graphics.setColor(255, 255, 0);
                    }
                    else {
                        graphics.setColor(0, 255, 255);
                    }
                    blinkStep--;
                }
                Thread.currentThread().yield();
                graphics.drawString("Level " + level, screenWidth >> 1, (screenHeight *1/2), Graphics.TOP|Graphics.HCENTER);
            }
            return;
        }
    }


    /**
     * Returns 0 to n - 1 from the remainder of a random int made non-negative; n must not be 0.
     */
    private int randomInt(int n) {
        return java.lang.Math.abs(random.nextInt() % n);
    }

    private long randomLong(long n) {
        return java.lang.Math.abs(random.nextInt() % n);
    }

    /**
     * Runs on the event thread and only records the key; the game thread acts on it in handleInput
     * or handleKey. keyRepeated does the same, so holding a key repeats its action.
     */
    protected synchronized void keyPressed(int k) {
        keyPending = true;
        keyCode = k;
    }

    protected synchronized void keyReleased(int k) {}

    protected synchronized void keyRepeated(int k) {
        keyPending = true;
        keyCode = k;
    }

    /**
     * Board keys, with x horizontal: '4' moves the cursor left, '6' right, '2' up, '8' down, and
     * '1', '3', '7', '9' move it diagonally, within 0 to rows - 2 and 0 to cols - 2. '0' and -21
     * call rotateClockwise, '5' and -14 call rotateCounterClockwise, and -20 opens the in-game
     * menu.
     */
    private void handleKey() {
        keyPending = false;
        switch (keyCode) {

            case -13:
            case 52: {
                if (cursorRow > 0) {
                    --cursorRow;
                }
                break;
            }
            case -14:
            case 53: {
                rotateCounterClockwise();

                break;
            }

            case -12:
            case 54: {
                if (cursorRow < rows - 2) {
                    ++cursorRow;
                }
                break;
            }

            case -10:
            case 50: {
                if (cursorCol > 0) {
                    --cursorCol;
                }
                break;
            }
            case -11:
            case 56: {
                if (cursorCol < cols - 2) {
                    ++cursorCol;
                }
                break;
            }

            case 49: {
                if (cursorCol > 0) {
                    --cursorCol;
                }
                if (cursorRow > 0) {
                    --cursorRow;
                }
                break;
            }
            case 57: {
                if (cursorCol < cols - 2) {
                    ++cursorCol;
                }
                if (cursorRow < rows - 2) {
                    ++cursorRow;
                }
                break;
            }
            case -21:
            case 48: {
                rotateClockwise();
                break;
            }
            case 51: {
                if (cursorCol > 0) {
                    --cursorCol;
                }
                if (cursorRow < rows - 2) {
                    ++cursorRow;
                }
                break;
            }
            case 55: {
                if (cursorRow > 0) {
                    --cursorRow;
                }
                if (cursorCol < cols - 2) {
                    ++cursorCol;
                }
                break;
            }
            // pendingRedraw switches run() and paint to the menu branch, while the board state
            // stays in memory for Resume.
            case -20: {
                pendingRedraw = true;
                game.showGameMenu();
                break;
            }
        }
        keyPending = false;
    }

    /**
     * Sets the spawn interval, colour count and rock spawning for the current level and restarts
     * the level banner.
     */
    public void updateLevel() {
        levelBannerTimer = bannerTime;
        // Levels 1-5 use 4 colours, 6-10 use 5, and 11 and above use 6. The spawn interval drops
        // by unitSize for each band of 5 levels, from 90 ticks to 10 at levels 40-44, then to 5
        // and 2. Level 11 starts the special-stone timer.
        if ((level > 0) && (level < 6)) {
            stepDelay = (short)(9 * unitSize);
            colorCount = 4;
            randomRange = false;
            return;
        }
        if ((level > 5) && (level < 11)) {
            stepDelay = (short)(8 * unitSize);
            colorCount = 5;
            randomRange = false;
            return;
        }
        if ((level > 10) && (level < 16)) {
            if (level == 11) { specialTimer = 2; }
            stepDelay = (short)(7 * unitSize);
            colorCount = 6;
            randomRange = false;
            return;
        }
        if ((level > 15) && (level < 21)) {
            stepDelay = (short)(6 * unitSize);
            colorCount = 6;
            randomRange = false;
            return;
        }
        // From level 21 randomRange lets randomColor spawn rocks.
        if ((level > 20) && (level < 26)) {
            stepDelay = (short)(5 * unitSize);
            colorCount = 6;
            randomRange = true;
            return;
        }
        if ((level > 25) && (level < 31)) {
            stepDelay = (short)(4 * unitSize);
            colorCount = 6;
            randomRange = true;
            return;
        }
        if ((level > 30) && (level < 35)) {
            stepDelay = (short)(3 * unitSize);
            colorCount = 6;
            randomRange = true;
            return;
        }
        if ((level > 34) && (level < 40)) {
            stepDelay = (short)(2 * unitSize);
            colorCount = 6;
            randomRange = true;
            return;
        }
        if ((level > 39) && (level < 45)) {
            stepDelay = (short)(1 * unitSize);
            colorCount = 6;
            randomRange = true;
            return;
        }
        // These two bands have no return, but the later test fails for them. At level 60 and above
        // no band matches, so the values of the last band stay in force.
        if ((level > 44) && (level < 55)) {
            stepDelay = (short)(unitSize >> 1);
            colorCount = 6;
            randomRange = true;
        }
        if ((level > 54) && (level < 60)) {
            stepDelay = (short)(unitSize >> 2);
            colorCount = 6;
            randomRange = true;
        }
        return;
    }

    /**
     * Marks every cell holding exactly kind 1024 as vanishing and removes it at once. removeCell
     * scores each one unless a blast is running.
     */
    private void explodeMarked() {
        for (byte b = 0; b < rows; ++b) {
            for (byte a = 0; a < cols; ++a) {
                if (cells[b][a] == kindThousandTwentyFour) {
                    cellTypes[b][a] = typeVanishing;
                    removeCell(b, a);
                }
            }
        }
    }

    /**
     * Awards points for one removed stone by removedCount, which already includes it: 4 to 6 give
     * 5, 7 and 8 give 10, 9 and 10 give 15, 11 to 14 give 20, 15 to 20 give 30, 21 to 30 give 40,
     * more give 60, and the first three give nothing. Removing stones 1 to 8 scores 0 + 0 + 0 + 5
     * + 5 + 5 + 10 + 10 = 35.
     */
    private void addScore() {
        if (removedCount > 3 && removedCount < 7) {
            score += 5;
            return;
        }
        if (removedCount > 6 && removedCount < 9) {
            score += 10;
            return;
        }
        if (removedCount > 8 && removedCount < 11) {
            score += 15;
            return;
        }
        if (removedCount > 10 && removedCount < 15) {
            score += 20;
            return;
        }
        if (removedCount > 14 && removedCount < 21) {
            score += 30;
            return;
        }
        if (removedCount > 20 && removedCount < 31) {
            score += 40;
            return;
        }
        if (removedCount > 30) {
            score += 60;
            return;
        }
    }

}
