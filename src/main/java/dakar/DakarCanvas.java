/*
 * Runs the whole game on one full-screen canvas. run busy-waits until about 115 ms after the
 * previous frame, then calls tick, asks for a repaint and queues itself again through
 * Display.callSerially; paint then draws whatever screenState selects. Screens change through
 * setScreen, where Byte.MAX_VALUE means "go to the next screen", and key handlers mostly queue a
 * change in pendingScreen for the next tick. During a race the map is a wrapping grid of 12-pixel
 * tiles looked up through stage, super-block and block tables read from resources, and it is
 * scrolled with two swapped off-screen buffers. Much of the state sits in public static fields.
 */
package dakar;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * Game canvas containing all rendering, input handling, and game logic
 * for the Dakar Rally game.
 */
public class DakarCanvas extends FullCanvas implements Runnable, GameTables
{
    public static final int TILE_DIM = 16;
    public static final int STEP_COUNT = 8;
    public static final int MODE_PAIR = 2;
    public static final int LANE_COUNT = 4;
    public static final int FLAG_ONE = 1;
    public static final short HALF_TURN_DEG = 130;
    public static final short TURN_STEP = 120;
    public static final int FRAME_MS = 115;
    /**
     * 0 while running, set to -1 by the pause toggle and by hideNotify. While non-zero, tick
     * neither counts animFrame nor runs the race, and up and down move menuSelect.
     */
    public static byte pauseState;
    public static Player currentPlayer;
    public static SpriteSheet glyphSheet;
    /**
     * Counts loading steps down from 5, the value set on entering the loading screen.
     * loadNextAsset runs the step for the current value and then decrements it, and the loading
     * bar fills one fifth per finished step.
     */
    private byte loadStep;
    boolean init = false;
    public static DirectGraphics backDirect;
    public static Graphics backGraphics;
    public static SpriteSheet tileSheetHigh;
    public static SpriteSheet tileSheetLow;
    public static SpriteSheet extraSheet;
    public static Image backImage;
    private long lastTime;
    /**
     * Block table of 64 blocks, each 8 by 8 tile words read big-endian from BLOQUES.BIN. In each
     * word bits 5..7 pick a tileTransforms entry and bits 8..15 hold the tile number.
     */
    public static short[] blockData;
    /**
     * Filled by sortRiders. Entries 0..2 hold up to two rider times plus the reference time,
     * sorted ascending, and entries 3..5 hold the matching ids, where 2 marks the reference.
     */
    public static int[] currentOrder;
    /**
     * stripX, stripY, stripCols, stripRows, stripMapX and stripMapY describe this frame's strip of
     * newly uncovered tiles. The compute*Scroll methods set them: a screen offset inside the
     * 168-pixel view, a tile count and the map position of the strip's first tile.
     */
    private int stripX;
    private int stripY;
    /**
     * Set to 1 when the second rider finishes a stage after the first was eliminated.
     * loadStageRoute then draws a fresh route for later stages even though the second rider starts
     * them.
     */
    private byte rerollRoute;
    /**
     * Row of the pause menu, 0 or 1. Leaving the pause with 1 queues the main menu.
     */
    public static byte menuSelect;
    private byte pageIndex;
    /**
     * Map pixel position of the view's top-left corner, set by updateCamera. prevWorldX and
     * prevWorldY keep the previous frame's values so updateScroll can derive deltaX and deltaY.
     */
    public static int worldX;
    public static int prevWorldX;
    /**
     * worldX wrapped into 0..3839 by drawWorld. clipY is worldY unchanged.
     */
    private int clipX;
    public static int worldY;
    public static int prevWorldY;
    private int clipY;
    private int stripMapX;
    private int stripMapY;
    /**
     * updateDrive charges time only while this is 1. startStage sets it to 0.
     */
    public static byte clockState;
    private long lastFrameTime;
    public static byte activeRider;
    /**
     * Row of iconFrames used by drawCenterIcon, which draws only while showIcon is set.
     */
    public static byte iconIndex;
    /**
     * Digits of riderTimeLeft drawn on the previous frame. startStage sets all three to -1, so
     * each one differs from the real digit on the first race frame.
     */
    private byte lastHundredsDigit;
    private byte lastThousandsDigit;
    /**
     * Offset at which drawBackBuffer copies the previous frame. It is the negated camera movement,
     * so old content shifts opposite to the camera.
     */
    private int scrollX;
    private int scrollY;
    /**
     * Camera movement since the last frame in map pixels. updateScroll forces it to 0 for
     * animFrame below 20 and after the vehicle has finished.
     */
    private int deltaX;
    private int deltaY;
    public static Player finalMusic;
    private Font mediumFont;
    private Font smallFont;
    /**
     * One entry per rider: 0 while racing, 1 once eliminated.
     */
    public static byte[] riderStatus;
    /**
     * Current screen: 7 title, 2 loading, 1 menu, 3 stage intro, 4 race, 9 stage results, 10
     * standings, 8 final results. Both drawCurrentScreen and tick branch on it.
     */
    private byte screenState;
    public static Player extraMusic;
    public static Player startSound;
    public static Image bottomImage;
    public static SpriteSheet progressSheet;
    public static SpriteSheet vehicleSheet;
    /**
     * Set by startStage so that drawRaceScreen paints the bannerSheet rows once, on the first race
     * frame.
     */
    private boolean needBanner;
    /**
     * When true, drawWorld repaints the whole view and makes buffer A the front again. startStage
     * sets it.
     */
    public static boolean redrawAll;
    /**
     * Start x,y in map pixels, two values per route and six per stage, read at stageIdx * 6 +
     * routeSel * 2. Example: stage 1, route 2 reads entries 10 and 11, giving 3708 and 15228,
     * close to the map's bottom edge at 15360.
     */
    private short[] startPositions;
    public static DakarCanvas instance;
    public static final byte[] keyMap;
    /**
     * Steering input for the race: 1 left, 2 right, 3 select. It is set only while screenState is
     * 4 and cleared on any key release.
     */
    public static byte heldKey;
    /**
     * -1 until throttleFrame first runs, so that first call does not wait.
     */
    private long lastRepaintTime = -1L;
    /**
     * Pixel width of each menu entry, including the sound label appended to the first options
     * entry.
     */
    private byte[] menuTextWidths;
    /**
     * 2559 big-endian shorts from LINEAS.BIN. lineStarts holds 64 more from LINEASO.BIN.
     */
    public static short[] lines;
    public static short[] lineStarts;
    /**
     * Set to 1 after an access code is confirmed. The next tick then calls submitScore while
     * messageId is 2, which sends whatever the key.
     */
    public static byte submitPending;
    /**
     * DirectGraphics manipulation values, indexed by the three-bit rotIndex of a tile. The entries
     * form the pairs 0-1, 2-3, 4-5 and 6-7, so the rotIndex ^ 1 used for mirrored blocks always
     * stays inside a pair.
     */
    public static final short[] tileTransforms;
    /**
     * Second output of readTileNumber and readColumnTileNumber. The draw loops read it right after
     * each call, before the next lookup overwrites it.
     */
    private byte rotIndex;
    /**
     * Super-block index per map cell of the current stage: 40 rows of 5, one row per 384 map
     * pixels and one column per 768 pixels. Read from STAGES.BIN at offset stage * 200.
     */
    public static byte[] stageBytes;
    /**
     * The 200 bytes of the chosen route, read from STAGESI.BIN at offset stage * 600 + route *
     * 200.
     */
    public static byte[] stageInfo;
    /**
     * Limits in seconds, as used by remainingSeconds: entries 0..3 are per stage and entry 4
     * covers the whole rally.
     */
    private static final int[] timeLimits;
    public static Player introMusic;
    public static Player menuMusic;
    /**
     * Part of the 168-pixel view still covered by the shifted old frame: 168 minus the absolute
     * delta on that axis.
     */
    private int visibleWidth;
    private int visibleHeight;
    public static String playerName;
    /**
     * Screen change queued by key handlers and updateRace, with 0 meaning none. tick passes it to
     * setScreen on the next frame, so Byte.MAX_VALUE here means "advance".
     */
    private byte pendingScreen;
    private int stripCols;
    private int stripRows;
    public static byte riderCount;
    public static SpriteSheet digitSheet;
    /**
     * Route drawn for the current stage. The second rider reuses it unless rerollRoute applies.
     */
    private byte savedRoute;
    private int reservedX;
    private int reservedY;
    private int offsetX;
    private int offsetY;
    public static Player eliminatedSound;
    public static SpriteSheet bannerSheet;
    public static String accessCode;
    /**
     * Current stage, 0..3. The standings screen increments it, and it reaches 4 only after the
     * last stage, which sends setScreen to the final screen.
     */
    private byte stageIdx;
    public static Player finishSound;
    public static byte cursorColumn;
    public static int[] riderScores;
    public static String label;
    private static Random random;
    /**
     * Route 0..2 of the current stage. It indexes startPositions and the two rate tables.
     */
    private byte routeSel;
    /**
     * The two off-screen map buffers. After a full redraw drawWorld makes A the front buffer, and
     * swapBuffers alternates the two every frame after that.
     */
    public static Graphics bufferGraphicsA;
    public static Graphics bufferGraphicsB;
    public static DirectGraphics bufferDirectA;
    public static DirectGraphics bufferDirectB;
    public static Image bufferImageA;
    public static Image bufferImageB;
    public static SpriteSheet screenBackground;
    /**
     * Taken from getHeight, which this class fixes at 208.
     */
    public static int screenHeight;
    public static int screenWidth;
    private byte lastTenThousandsDigit;
    /**
     * Selected entry of the current menu category.
     */
    private byte menuItem;
    /**
     * Selects the status text drawn by drawBannerMessage and drawCodeEntry; 0 means none.
     * submitScore proceeds only while it is 0 or 2.
     */
    public static byte messageId;
    public static DirectGraphics paintDirect;
    /**
     * Pairs of frame index and DirectGraphics transform. drawCenterIcon reads the transform
     * column.
     */
    public static final short[][] iconFrames;
    /**
     * True between hideNotify and showNotify. While it is set, music tied to a particular frame
     * number is not started. Being volatile, writes made by the visibility callbacks are seen by
     * the frame loop.
     */
    static volatile boolean wasHidden;
    private final String[] routeNames;
    /**
     * Sub-screen shown while screenState is 1: 0 records, 1 scrolling menu, 2 help, 3 name
     * letters, 4 code digits, 5 score banner.
     */
    private byte screenMode;
    /**
     * Indexed by stage * 3 + route like timeRates, and subtracted from riderTimeLeft on each
     * driving frame.
     */
    private final short[] drainRates = {118, 121, 119, 122, 133, 122, 114, 107, 111, 107, 107, 110};
    private final short[] timeRates = {92, 102, 95, 100, 107, 106, 127, 130, 139, 125, 134, 130};
    public static byte[] superBytes;
    /**
     * 64 big-endian 32-bit values filled in by loadCosSinTable.
     */
    public static int[] tabCosSen = new int[64];
    /**
     * stageTimes[rider][stage] grows by timeRates on each driving frame. An elimination in
     * two-player mode overwrites all four stages with 200000.
     */
    public static int[][] stageTimes;
    /**
     * Starts at 90000 in every stage and is drained by updateDrive. Reaching 0 eliminates the
     * rider.
     */
    public static int[] riderTimeLeft;
    /**
     * Frame counter of the current screen. setScreen and several mode changes reset it, and many
     * drawing methods do one-time work when it is 1.
     */
    public static int animFrame;
    public static SpriteSheet titleFrames;
    public static short[] auxTable;
    /**
     * Set by totalTime when a game ends and compared with MainClass.bestScore. startStage clears
     * it.
     */
    public static int score;
    /**
     * All entries of the current menu joined, then repeated three times. This gives the scrolling
     * strip text on both sides of the selected entry.
     */
    private String menuText;
    /**
     * Left x at which drawMenuBar draws menuText.
     */
    private short menuX;
    public static SpriteSheet iconSheet;
    public static boolean showIcon;
    /**
     * The five characters being edited. Each column is cycled by up and down in handleCodeKey.
     */
    public static char[] codeLetters;
    public static char[] codeDigits;
    public static DirectGraphics frontDirect;
    public static Graphics frontGraphics;
    public static Image sideImage;
    public static Image frontImage;
    /**
     * 0 main menu, 1 sound toggle and save, 2 player count. It indexes MENUS and DEFAULT_ITEMS.
     */
    private byte menuCategory;
    /**
     * Code of the soft or select key being handled, 0 otherwise. drawMenuBar uses it to light the
     * matching corner box during the repaint forced inside handleActionKey.
     */
    private byte pressedKey;
    public static Vehicle vehicle;
    /**
     * Camera offset of the vehicle, set by computeCarOffset.
     */
    private short carOffsetX;
    /**
     * Corners of the translucent box behind the race's finish and elimination messages.
     */
    int[] messageBoxXs;
    private short carOffsetY;
    int[] messageBoxYs;

    /**
     * The array sizes follow the resource layouts: 64 blocks of 64 words, 64 super-blocks of 32
     * bytes, 40 by 5 stage cells and 200-byte route records.
     */
    static
    {
        stageBytes = new byte[200];
        stageInfo = new byte[200];
        blockData = new short[4096];
        superBytes = new byte[2048];
        lines = new short[2559];
        lineStarts = new short[64];
        riderTimeLeft = new int[2];
        stageTimes = new int[2][4];
        riderScores = new int[2];
        currentOrder = new int[6];
        codeLetters = new char[]{'A', 'A', 'A', 'A', 'A'};
        codeDigits = new char[]{'0', '0', '0', '0', '0'};
        riderStatus = new byte[3];
        tileTransforms = new short[]{0, 8192, 16384, 180, 90, 8282, 16474, 270};
        keyMap = new byte[]{0, 1, 2, 8, 7, 6, 5, 4, 3, 9, 10, 18, 17, 16, 15, 14, 13, 12, 11, 19, 20, 21};
        iconFrames = new short[][]{{0, 0}, {1, 0}, {2, 0}, {3, 0}, {4, 0}, {5, 0}, {6, 0}, {7, 0}, {8, 0}, {9, 0}, {10, 0},
                {11, 0}, {12, 0}, {13, 0}, {14, 0}, {15, 0}, {0, 8192}, {1, 8192}, {2, 8192}, {3, 8192}, {4, 8192},
                {5, 8192}, {6, 8192}, {7, 8192}, {8, 90}, {9, 8192}, {10, 8192}, {11, 8192}, {12, 8192}, {13, 8192},
                {14, 8192}, {15, 8192}, {1, 16384}, {2, 16384}, {12, 16384}, {1, 180}, {2, 180}, {12, 180}, {0, 90},
                {1, 90}, {2, 90}, {3, 90}, {4, 90}, {5, 90}, {6, 90}, {10, 90}, {11, 90}, {12, 90}, {13, 90}, {14, 90},
                {0, 8282}, {1, 8282}, {2, 8282}, {3, 8282}, {4, 8282}, {5, 8282}, {6, 8282}, {10, 8282}, {11, 8282},
                {12, 8282}, {14, 8282}, {4, 270}, {5, 270}, {7, 270}, {4, 16474}, {5, 16474}, {7, 16474}, {8, 8282}};
        timeLimits = new int[]{9600, 10964, 14194, 14586, 49044};
        wasHidden = false;
    }

    /**
     * Advances a map x position by {@code delta}, wrapping at the
     * 3840-pixel map width.
     */
    public static int wrapTrack(int position, int delta)
    {
        // Only one wrap is applied, so position + delta must stay below 7680. Example: 3835 + 12 =
        // 3847 becomes 7.
        int result = position + delta;
        if(result >= 3840)
            result -= 3840;
        return result;
    }

    /**
     * Advances a map y position by {@code delta}, wrapping at 15360.
     */
    public static int wrapTrackLarge(int position, int delta)
    {
        // Example: 15300 + 100 = 15400 becomes 40.
        int result = position + delta;
        if(result >= 15360)
            result -= 15360;
        return result;
    }

    /**
     * Fills the per-instance tables, publishes the canvas as instance and starts the game. Any
     * exception from initGame is dropped, which leaves setup as far as it got.
     */
    public DakarCanvas()
    {
        routeNames = new String[]{"RABAT > SMARA",
            "ZOUCRAT > TICHIT",
            "TIOJIKJA > BAMAKO",
            "BAMAKO > DAKAR"};
        // Corners listed clockwise from the top-left: x from 20 to 156, y from 60 to 184.
        messageBoxXs = new int[]{20, 156, 156, 20};
        messageBoxYs = new int[]{60, 60, 184, 184};
        pressedKey = 0;
        startPositions = new short[]{
            636,
            15228,
            2172,
            15228,
            3708,
            15228,
            636,
            15228,
            2172,
            15228,
            3708,
            15228,
            1404,
            15228,
            2172,
            15228,
            3708,
            15228,
            1404,
            15228,
            2940,
            15228,
            3708,
            15228
        };
        instance = this;

        try
        {
            initGame();
        }
        catch(Exception exception)
        {
        }
    }

    /**
     * Switches screenState. An explicit state is set directly. Byte.MAX_VALUE advances along 7 → 2
     * → 1 → 3 → 4 and 9 → 10 → 3 (or 8 after the fourth stage) → 8 → 1, with work attached to some
     * steps. A state without a branch here, such as 4, stays as it is. After that, entry work for
     * the new state runs below.
     */
    private void setScreen(byte state)
    {
        System.gc();

        if(state != Byte.MAX_VALUE)
        {
            screenState = state;
            animFrame = 0;
        }
        else if(screenState == 7)
        {
            screenState = 2;
            animFrame = 0;
        }
        else if(screenState == 2)
        {
            screenState = 1;
            animFrame = 0;
        }
        else if(screenState == 1)
        {
            // Leaving the menu for the first stage intro stops the menu music and drops the
            // player.
            if(menuMusic != null)
            {
                stopCurrentMusic();
                menuMusic = null;
            }

            screenState = 3;
            animFrame = 0;
        }
        else if(screenState == 3)
        {
            screenState = 4;
            animFrame = 0;
            // startStage loads the stage and places the vehicle before the first race tick.
            startStage();
        }
        else if(screenState == 9)
        {
            // Adds this stage's time to each rider's running total before the standings are shown.
            for(int i = 0; i < riderCount; ++i)
                riderScores[i] += stageTimes[i][stageIdx];

            screenState = 10;
            animFrame = 0;
        }
        else if(screenState == 10)
        {
            animFrame = 0;

            // The next stage starts with the first rider who is still in the race.
            if(riderStatus[0] == 0)
                activeRider = 0;
            else
                activeRider = 1;

            ++stageIdx;

            // After the fourth stage stageIdx is 4, and the game moves to the final screen.
            if(stageIdx == 4)
            {
                screenState = 8;
            }
            else
            {
                screenState = 3;
            }
        }
        else if(screenState == 8)
        {
            animFrame = 0;
            stopCurrentMusic();
            score = totalTime();

            // A single player who beats the stored best gets the score banner instead of the plain
            // menu. The menu entry code below leaves mode 5 alone.
            if((score > MainClass.bestScore) && (riderCount == 1))
            {
                animFrame = 0;
                screenMode = 5;
            }

            screenState = 1;
        }

        if(screenState == 2)
        {
            stopCurrentMusic();
            // Entering the loading screen swaps the title resources for the menu background and
            // restarts the asset loader at step 5.
            screenBackground = new SpriteSheet(null,
                    "/dakar/resources/Dakar_SCR.bin", (short)1, (short)0,
                    SCREEN_PALETTE, DEFAULT_MODES, (byte)11, SCREEN_SIZES);
            titleFrames = null;
            introMusic = null;
            System.gc();
            loadStep = 5;
        }
        else if(screenState == 1)
        {
            // Code entry and banner modes keep their screen. Otherwise the main menu is rebuilt on
            // its default item.
            if((screenMode != 5) && (screenMode != 3) && (screenMode != 4))
                showMenu((byte)0, DEFAULT_ITEMS[0]);
        }
        else if(screenState == 9)
            sortRiders(stageIdx);
        else if(screenState == 10)
            sortRiders((byte)5);
    }

    /**
     * Draws the menu background and a translucent panel, which is wider for code entry and the
     * banner. It then draws an orange title bar with MESSAGES[title] centred, and a grey footer
     * from y 188 with one left-aligned and one right-aligned label.
     */
    private void drawHeaderBar(Graphics graphics, byte title, byte leftLabel,
        byte rightLabel)
    {
        drawBackgroundRows(screenBackground.sizes[1]);
        int ys[] = {30, 30, screenHeight - 30, screenHeight - 30};

        if((screenMode == 5) || (screenMode == 3) ||
                (screenMode == 4))
        {
            int xs[] = {4, screenWidth - 4 + 1, screenWidth - 4 + 1, 4};
            paintDirect.fillPolygon(xs, 0, ys, 0, 4, 0xcf555555);
        }
        else
        {
            int xs[] = {30, screenWidth - 30 + 1, screenWidth -
                    30 + 1, 30};
            paintDirect.fillPolygon(xs, 0, ys, 0, 4, 0xcf555555);
        }

        // Selects glyph palette 3 for the text that follows. drawMenuBar switches to 4 only for
        // the unselected menu strip.
        glyphSheet.paletteIndex[0] = 3;
        graphics.setColor(0xffff7f00);
        graphics.fillRect(30, 30, screenWidth - 60, 17);
        drawText(MESSAGES[title], screenWidth / 2, 32, 1);
        graphics.setColor(0xff555555);
        graphics.fillRect(0, 188, screenWidth, screenHeight - 188);
        graphics.setColor(0);
        graphics.fillRect(0, 188, screenWidth, 1);
        drawText(MESSAGES[leftLabel], 2, 191, 4);
        drawText(MESSAGES[rightLabel], screenWidth - 2, 191, 8);
    }

    /**
     * Copies the previous frame from backImage into the front buffer, shifted by scrollX and
     * scrollY and anchored top-left (20), so that only the newly uncovered strips need drawing.
     */
    private void drawBackBuffer()
    {
        frontGraphics.drawImage(backImage, scrollX, scrollY, 20);
    }

    private void updateDrive()
    {
        // This runs once per frame only while clockState is 1, the vehicle is not finished and the
        // rider is still in. Rates are indexed by stage * 3 + route, 12 entries for 4 stages of 3
        // routes. Example: stage 0, route 1 adds 102 time and drains 121 from the 90000 allowance.
        // That runs out after 744 frames, about 86 s at 115 ms per frame.
        if(clockState != 1 || vehicle.finished ||
                riderStatus[activeRider] != 0)
            return;

        stageTimes[activeRider][stageIdx] += timeRates[stageIdx * 3 +
            routeSel];
        riderTimeLeft[activeRider] -= drainRates[stageIdx * 3 + routeSel];

        if(riderTimeLeft[activeRider] <= 0)
        {
            riderTimeLeft[activeRider] = 0;
            animFrame = 0;
            riderStatus[activeRider] = 1;
            deltaX = 0;
            deltaY = 0;

            if(riderCount == 2)
            {
                for(int stage = 0; stage < 4; ++stage)
                    stageTimes[activeRider][stage] = 200000;
            }
        }
    }

    /**
     * Reads BLOQUES.BIN into a byte buffer, then joins byte pairs big-endian into blockData; for
     * example bytes 0x12 and 0x34 give 0x1234. An IOException during the read leaves blockData as
     * it was.
     */
    private void loadBlockData()
    {
        try
        {
            InputStream in = getClass().getResourceAsStream(
                    "/dakar/resources/BLOQUES.BIN");
            byte data[] = new byte[blockData.length * 2];

            // read may return fewer bytes than asked, so the loop keeps reading at pos until the
            // buffer is full.
            for(int pos = 0; pos < data.length;
                    pos += in.read(data, pos, data.length - pos))
            {
            }

            in.close();
            in = null;

            for(int i = 0; i < data.length / 2; ++i)
            {
                blockData[i] = (short)((data[i * 2] & 0xff) * 256 + (data[i * 2 + 1] & 0xff));
            }
        }
        catch(IOException ioexception)
        {
        }
    }

    /**
     * Builds both tile sheets from CARACTER.BIN, 12 by 12 each, sharing a 174-byte palette read
     * from PALTABLE.BIN. tileSheetLow gets count 64 from start 0 and tileSheetHigh gets count 110
     * from start 64. This matches the tile >= 64 split in the draw loops.
     */
    private void loadTileSheets()
    {
        try
        {
            InputStream in = (new Object()).getClass().getResourceAsStream(
                    "/dakar/resources/PALTABLE.BIN");
            byte palette[] = new byte[174];
            short sizes[] = {
                12, 12
            };

            for(int i = 0; i < palette.length; ++i)
            {
                // Each palette entry is the file byte plus 5.
                palette[i] = (byte)(in.read() + 5);
            }

            tileSheetLow = new SpriteSheet(null,
                    "/dakar/resources/CARACTER.BIN", (short)64, (short)0,
                    palette, DEFAULT_MODES, (byte)6, sizes);
            tileSheetHigh = new SpriteSheet(null,
                    "/dakar/resources/CARACTER.BIN", (short)110, (short)64,
                    palette, DEFAULT_MODES, (byte)18, sizes);
            palette = null;
            sizes = null;
            in.close();
            in = null;
        }
        catch(IOException ioexception)
        {
        }
    }

    /**
     * Reads the selected route of a stage from {@code STAGESI.BIN} into
     * {@link #stageInfo}. Each stage holds three routes; a new route is
     * picked at random unless the second rider must repeat the first
     * rider's route.
     */
    private void loadStageRoute(byte stage)
    {
        try
        {
            InputStream in = (new Object()).getClass().getResourceAsStream(
                    "/dakar/resources/STAGESI.BIN");

            // The first rider always draws a new route, and the second rider does too once the
            // first is out and rerollRoute is set. Otherwise the second rider repeats savedRoute.
            // randomBelow(2) yields 0..2; a raw 70 gives 70 / 33 = 2.
            if(activeRider == 0 || (riderStatus[0] == FLAG_ONE && rerollRoute == FLAG_ONE))
            {
                routeSel = (byte)randomBelow(2);
                savedRoute = routeSel;
            }
            else
                routeSel = savedRoute;

            // Each stage holds three 200-byte routes, so the target offset is stage * 600 + route
            // * 200; stage 2, route 1 skips 1400 bytes. skip may move less than asked, so the loop
            // repeats until pos reaches the target.
            for(int pos = 0; pos < stage * 40 * 5 * 3 + routeSel * 40 * 5;
                    pos = (int)(pos + in.skip(stage * 40 * 5 * 3 + routeSel * 40 * 5 -
                                pos)))
            {
            }

            for(int pos = 0; pos < stageInfo.length;
                    pos += in.read(stageInfo, pos, stageInfo.length - pos))
            {
            }

            in.close();
            in = null;
        }
        catch(IOException ioexception)
        {
        }
    }

    private void loadStageData(byte stage)
    {
        try
        {
            InputStream in = (new Object()).getClass().getResourceAsStream(
                    "/dakar/resources/STAGES.BIN");

            // Each stage holds one 200-byte table of 40 rows by 5 columns, so this skips stage *
            // 200 bytes.
            for(int pos = 0; pos < stage * 40 * 5;
                    pos = (int)(pos + in.skip(stage * 40 * 5 - pos)))
            {
            }

            for(int pos = 0; pos < stageBytes.length;
                    pos += in.read(stageBytes, pos, stageBytes.length - pos))
            {
            }

            in.close();
            in = null;
        }
        catch(IOException ioexception)
        {
        }
    }

    /**
     * Fills superBytes from SUPER.BIN: 64 super-blocks, each 4 rows by 8 columns of block indices.
     */
    private void loadSuperData()
    {
        try
        {
            InputStream in = (new Object()).getClass().getResourceAsStream(
                    "/dakar/resources/SUPER.BIN");

            for(int pos = 0; pos < superBytes.length;
                    pos += in.read(superBytes, pos, superBytes.length - pos))
            {
            }

            in.close();
            in = null;
        }
        catch(IOException ioexception)
        {
        }
    }

    /** Prepares the strip of new rows at the bottom when scrolling down. */
    private void computeBottomScroll()
    {
        scrollY = -deltaY;
        // first is the distance to the next tile boundary. stripY is the top of the first tile row
        // not fully covered by the shifted frame. Example: clipY = 1000 and deltaY = 5 give first
        // 8, stripY = 8 + 155 / 12 * 12 = 152, stripRows 2 and stripMapY 1152, which lies on a
        // tile boundary.
        int first = 12 - clipY % 12;
        stripY = first + (visibleHeight - first) / 12 * 12;
        stripRows = (168 - stripY + 11) / 12;
        stripMapY = clipY + stripY;
    }

    /**
     * Loads frame digit of digitSheet into pixels[0] and draws it with transparency, 8 wide and 16
     * high, at (x, 9).
     */
    private void drawDigit(byte digit, short x)
    {
        digitSheet.loadFrame(digit, (byte)1);
        paintDirect.drawPixels(digitSheet.pixels[0], true, 0, 8, x, 9, 8, 16, 0, 4444);
    }

    /**
     * Draws each of the four opponents whose bit 15 is set, using the low 14 bits plus 4 as the
     * vehicleSheet frame. Map positions become screen positions through worldX, worldY and the
     * view origin (4, 40). An opponent whose screen y is 32 or less is skipped.
     */
    private void drawOpponents(Graphics graphics)
    {
        for(int i = 0; i < 4; ++i)
            if(((Vehicle.opponents[i][0] & 0x8000) !=
                        0) &&
                    ((Vehicle.opponents[i][2] - worldY +
                         40) > 32))
                paintDirect.drawPixels(vehicleSheet.pixels[(Vehicle.opponents[i][0] &
                        0x3fff) + 4], false, 0,
                    vehicleSheet.sizes[((Vehicle.opponents[i][0] &
                            0x3fff) + 4) * 2],
                    (Vehicle.opponents[i][1] - worldX) + 4, (Vehicle.opponents[i][2] -
                        worldY) + 40,
                    vehicleSheet.sizes[((Vehicle.opponents[i][0] &
                            0x3fff) + 4) * 2],
                    vehicleSheet.sizes[(((Vehicle.opponents[i][0] & 0x3fff) + 4) * 2) + 1], 0,
                    4444);
    }

    /**
     * Formats a time in which 60000 units make one h, 1000 units one ' and 100 units one ''.
     * Example: 61234 prints 1h01'2''. The zero pad is added because 1234 is below 10000.
     */
    private void drawTime(short x, short y, int time,
        Graphics graphics)
    {
        String pad = time % 60000 < 10000 ? "0" : "";
        graphics.drawString(Integer.toString(time / 60000) + "h" + pad +
            Integer.toString(time % 60000 / 1000) + "'" + Integer.toString((time %
                1000) / 100) + "''", x, y - 1, 17);
    }

    /**
     * Draws the 16 by 16 icon centred on the screen when showIcon is set, using the transform from
     * iconFrames[iconIndex].
     */
    private void drawCenterIcon()
    {
        if(showIcon)
        {
            paintDirect.drawPixels(iconSheet.pixels[0], true, 0,
                16, (screenWidth - 16) / 2,
                (screenHeight - 16) / 2, 16,
                16, iconFrames[iconIndex][1], 4444);
        }
    }

    /**
     * Scales vehicle.progress by 40 / 22528 into b. The vehicleSheet bar is clipped to end (40 -
     * b) * 3 pixels before the right edge, and the progressSheet frame shows only from 48 + 3b
     * rightwards. Example: progress 11264 gives b = 20, so the first part ends 60 pixels from the
     * right and the second starts at 108. The clip is restored to the full screen at the end.
     */
    private void drawProgressBar(Graphics graphics)
    {
        byte b = (byte)((vehicle.progress * 40) / 22528);
        graphics.setClip(0, 28, screenWidth - (40 - b) * 3, 12);
        graphics.clipRect(0, 28, screenWidth - (40 - b) * 3, 12);
        paintDirect.drawPixels(vehicleSheet.pixels[34], false, 0,
            vehicleSheet.sizes[68], 0, 28, vehicleSheet.sizes[
                68],
            vehicleSheet.sizes[69], 0, 4444);

        if((48 + b * 3) < screenWidth)
        {
            graphics.setClip(48 + b * 3, 28,
                screenWidth - 48 - b * 3, 12);
            graphics.clipRect(48 + b * 3, 28,
                screenWidth - 48 - b * 3, 12);
            paintDirect.drawPixels(progressSheet.pixels[9], false, 0,
                progressSheet.sizes[18], 48, 28, progressSheet.sizes[
                    18],
                progressSheet.sizes[19], 0,
                4444);
        }

        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.clipRect(0, 0, screenWidth, screenHeight);
    }

    /**
     * Draws riderTimeLeft as three digits: ten-thousands at x 140, thousands at 149 and hundreds
     * at 162. At 10000 or more a digit is drawn only when it changes, or once the vehicle has
     * finished. Below 10000 each digit is drawn every frame and shows frame 10 on two of every
     * four frames until the time is 0. Example: 45678 shows 4, 5 and 6.
     */
    private void drawTimeLeftDigits()
    {
        int x = 162;
        byte hundreds = (byte)(riderTimeLeft[activeRider] % 1000 / 100);

        if(((hundreds != lastHundredsDigit) && (riderTimeLeft[activeRider] >= 10000)) ||
                vehicle.finished)
            drawDigit(hundreds, (short)x);
        else if(riderTimeLeft[activeRider] < 10000)
            if(((animFrame % 4) >= 2) &&
                    (riderTimeLeft[activeRider] != 0))
                drawDigit((byte)10, (short)x);
            else
                drawDigit(hundreds, (short)x);

        lastHundredsDigit = hundreds;
        short digitX = (short)(x - 22);
        byte digit = (byte)(riderTimeLeft[activeRider] / 10000);

        if(((digit != lastTenThousandsDigit) &&
                    (riderTimeLeft[activeRider] >= 10000)) ||
                vehicle.finished)
            drawDigit(digit, digitX);
        else if(riderTimeLeft[activeRider] < 10000)
            if(((animFrame % 4) >= 2) &&
                    (riderTimeLeft[activeRider] != 0))
                drawDigit((byte)10, digitX);
            else
                drawDigit(digit, digitX);

        lastTenThousandsDigit = digit;
        digit = (byte)(riderTimeLeft[activeRider] % 10000 / 1000);
        digitX = (short)(digitX + 9);

        if(((digit != lastThousandsDigit) &&
                    (riderTimeLeft[activeRider] >= 10000)) ||
                vehicle.finished)
            drawDigit(digit, digitX);
        else if(riderTimeLeft[activeRider] < 10000)
            if(((animFrame % 4) >= 2) &&
                    (riderTimeLeft[activeRider] != 0))
                drawDigit((byte)10, digitX);
            else
                drawDigit(digit, digitX);

        lastThousandsDigit = digit;
    }

    /**
     * Busy-waits until at least 111 ms have passed since the previous call.
     */
    private void throttleFrame()
    {
        long currentTimeMillis = System.currentTimeMillis();

        // The first call only records the time.
        if(lastRepaintTime != -1 &&
                (int)(currentTimeMillis - lastRepaintTime) < 111)
        {
            while(System.currentTimeMillis() < lastRepaintTime + 111L)
            {
            }
        }

        lastRepaintTime = System.currentTimeMillis();
    }

    /**
     * Returns the block index under map x in super-block index. rowOffset already holds the block
     * row times 8, and each super-block holds 4 rows of 8 blocks of 96 pixels, 32 bytes in all.
     */
    private int readSuperTile(int x, int rowOffset, int index)
    {
        int column = (x % 768) / 96;
        return superBytes[index * 4 * STEP_COUNT + rowOffset + column];
    }

    /**
     * Column-wise form of readSuperTile: column is the block column in the super-block and the row
     * comes from y. Example: y = 500 gives row (500 % 384) / 96 = 1.
     */
    private int readBlockIndex(int column, int y, int index)
    {
        int row = (y % 384) / 96;
        return superBytes[index * 4 * STEP_COUNT + row * STEP_COUNT + column];
    }

    /**
     * Finds the tile under map x in block block, with rowOffset holding the tile row times 8.
     * Blocks 64 and above reuse block - 64 mirrored: the column is read from the other end, and
     * rotIndex ^ 1 picks the paired transform. Example: block 70 at column 2 reads block 6 at
     * column 5.
     */
    private int readTileNumber(int x, int rowOffset, int block)
    {
        int column = (x % 96) / 12;

        if(block > 63)
        {
            block -= 64;
            int value = blockData[block * STEP_COUNT * STEP_COUNT + rowOffset + (STEP_COUNT - 1 - column)] >> 5;
            rotIndex = (byte)(value & 7);
            rotIndex ^= 1;
            value = value >> 3;
            value = value & 255;
            return value;
        }

        int value = blockData[block * STEP_COUNT * STEP_COUNT + rowOffset + column] >> 5;
        rotIndex = (byte)(value & 7);
        value = value >> 3;
        value = value & 255;
        return value;
    }

    /**
     * The column-wise form of readTileNumber. column is the tile column inside the block, and the
     * tile row is derived from y. It sets rotIndex the same way.
     */
    private int readColumnTileNumber(int column, int y,
        int block)
    {
        // Example: y = 1000 gives tile row (1000 % 96) / 12 = 3, so rowOffset is 24.
        int rowOffset = (y % 96) / 12 * STEP_COUNT;

        if(block > 63)
        {
            block -= 64;
            int value = blockData[block * STEP_COUNT * STEP_COUNT + rowOffset + (STEP_COUNT - 1 - column)] >> 5;
            rotIndex = (byte)(value & 7);
            rotIndex ^= 1;
            value = value >> 3;
            value = value & 255;
            return value;
        }

        int value = blockData[block * STEP_COUNT * STEP_COUNT + rowOffset + column] >> 5;
        rotIndex = (byte)(value & 7);
        value = value >> 3;
        value = value & 255;
        return value;
    }

    /**
     * Reads 64 big-endian 32-bit values, four bytes at a time, into tabCosSen. Example: bytes 00
     * 01 00 00 give 65536.
     */
    private void loadCosSinTable()
    {
        try
        {
            InputStream in = getClass().getResourceAsStream(
                    "/dakar/resources/tabCosSen.bin");
            byte data[] = new byte[4];

            for(int i = 0; i < STEP_COUNT * STEP_COUNT; ++i)
            {
                for(int pos = 0; pos < data.length;
                        pos += in.read(data, pos, data.length - pos))
                {
                }

                tabCosSen[i] = (data[3] & 0xff) + ((data[2] & 0xff) << 8) + ((data[1] & 0xff) << 16) + ((data[0] & 0xff) << 24);
            }

            in.close();
            in = null;
        }
        catch(IOException ioexception)
        {
        }
    }

    /**
     * Always reports 208 pixels. The footer at y 188 and the bottom strip at 204 are laid out
     * against this height.
     */
    public int getHeight()
    {
        return 208;
    }

    /**
     * Turns vehicle.angle toward targetAngle by 6 units per call on a 320-unit circle, taking the
     * shorter way and snapping once within 6. Unless the vehicle has finished, it then places the
     * view so the vehicle sits near (24 + carOffsetX, 24 + carOffsetY), shifted by the direction
     * offset scaled by 12 / 8. Last, it stores the vehicle's position in the view in spriteX and
     * spriteY.
     */
    private void updateCamera()
    {
        int diff = vehicle.targetAngle - vehicle.angle;
        byte turnUp = 0;

        if(diff < 0)
        {
            diff = -diff;
            turnUp = 1;
        }

        // Past half a turn the other way round is shorter, so diff becomes 320 - diff and the
        // direction found above stands; otherwise the direction flips. Example: angle 300 and
        // target 10 give diff 290, then 30 with turnUp 1, so the angle moves to 306.
        if(diff > 160)
            diff = 320 - diff;
        else
            turnUp ^= 1;

        if(diff < 6)
        {
            vehicle.angle = vehicle.targetAngle;
        }
        else if(turnUp != 0)
        {
            vehicle.angle += 6;

            if(vehicle.angle >= 320)
                vehicle.angle -= 320;
        }
        else
        {
            vehicle.angle -= 6;

            if(vehicle.angle < 0)
                vehicle.angle += 320;
        }

        computeCarOffset(vehicle.angle);
        int offsetLeft = 24 + carOffsetX;
        int offsetTop = 24 + carOffsetY;

        if(!vehicle.finished)
        {
            // posX and posY are 16.16 fixed point, so >> 16 gives map pixels.
            worldX = (vehicle.posX >> 16) + Vehicle.directionOffsets[vehicle.direction * 2] *
                    12 / 8 - offsetLeft;
            worldY = (vehicle.posY >> 16) + Vehicle.directionOffsets[vehicle.direction * 2 + 1] *
                    12 / 8 - offsetTop;
        }

        vehicle.spriteX = (short)((vehicle.posX >> 16) - worldX);
        vehicle.spriteY = (short)((vehicle.posY >> 16) - worldY);
    }

    /**
     * Computes the camera offset of the vehicle from its angle (0..319),
     * one quarter of the range per side of the view.
     */
    private void computeCarOffset(short angle)
    {
        int quarterLength = 80;
        // stepX is 130 and stepY is 120, so inside a quarter the offsets range up to 104 and 96.
        short stepX = (short)(10400 / quarterLength);
        short stepY = (short)(9600 / quarterLength);

        int quarter;
        // An angle of 320 or more leaves quarter at 4, which is treated as the last quarter.
        for(quarter = 0; quarter < 4; ++quarter)
            if(angle < (quarter + 1) * quarterLength)
                break;

        short angleInQuarter = (short)(angle % quarterLength);

        // Example: angle 120 is in quarter 1 with angleInQuarter = 40, giving carOffsetX 0 and
        // carOffsetY = 40 * 120 / 100 = 48.
        if(quarter == 0)
        {
            carOffsetX = (short)((quarterLength - angleInQuarter) * stepX / 100);
            carOffsetY = 0;
        }
        else if(quarter == 1)
        {
            carOffsetX = 0;
            carOffsetY = (short)(angleInQuarter * stepY / 100);
        }
        else if(quarter == 2)
        {
            carOffsetX = (short)(angleInQuarter * stepX / 100);
            carOffsetY = (short)((quarterLength - 1) * stepY / 100);
        }
        else
        {
            carOffsetX = (short)((quarterLength - 1) * stepX / 100);
            carOffsetY = (short)((quarterLength - angleInQuarter) * stepY / 100);
        }
    }

    /**
     * Returns the stage's time limit minus the given time, both in
     * seconds. The result is negative when the limit was exceeded.
     */
    public static int remainingSeconds(int time, byte stage)
    {
        // Example: time 61234 gives 3600 + 60 + 2 = 3662 seconds. Against stage 0's limit of 9600
        // this returns 5938.
        int seconds = time / 60000 * 3600 + (time % 60000 / 1000) * 60 + (time % 1000) / 100;
        return timeLimits[stage] - seconds;
    }

    /**
     * rowOffset already holds the stage row times 5, and x / 768 picks one of the 5 columns.
     */
    private int readStageByte(int x, int rowOffset)
    {
        return stageBytes[rowOffset + x / 768];
    }

    /**
     * Here x is already a column 0..4, and y / 384 picks the row.
     */
    private int readStageRowByte(int x, int y)
    {
        return stageBytes[y / 384 * 5 + x];
    }

    /**
     * After the whole rally (stageIdx 4) it rates the first rider's summed score against the
     * overall limit. Earlier, it adds up the per-stage remaining seconds of the stages run so far.
     * Only rider 0 is counted.
     */
    private int totalTime()
    {
        if(stageIdx == 4)
            return remainingSeconds(riderScores[0], (byte)4);
        
        int total = 0;
        
        for(int stage = 0; stage < stageIdx; ++stage)
            total += remainingSeconds(stageTimes[0][stage], (byte)stage);
        
        return total;
    }

    /**
     * Reads 2559 and then 64 big-endian shorts. Each value is built from two read() calls, high
     * byte first.
     */
    private void loadLines()
    {
        try
        {
            InputStream in = getClass().getResourceAsStream(
                    "/dakar/resources/LINEAS.BIN");

            for(int i = 0; i < 2559; ++i)
                lines[i] = (short)(((in.read() & 255) << 8) + (in.read() & 255));

            in.close();
            in = null;
            InputStream originsIn = getClass().getResourceAsStream(
                    "/dakar/resources/LINEASO.BIN");

            for(int i = 0; i < 64; ++i)
                lineStarts[i] = (short)(((originsIn.read() & 255) << 8) + (originsIn.read() & 255));

            originsIn.close();
            originsIn = null;
        }
        catch(IOException ioexception)
        {
        }
    }

    /**
     * When hidden on a screen other than title, loading or menu, the game pauses with the first
     * pause entry selected. Every known player is stopped, and wasHidden keeps frame-timed music
     * from starting until the canvas is shown again.
     */
    protected void hideNotify()
    {
        if((screenState != 7) && (screenState != 2) &&
                (screenState != 1))
        {
            pauseState = -1;
            menuSelect = 0;
        }

        try
        {
            if(menuMusic != null)
                menuMusic.stop();

            if(introMusic != null)
                introMusic.stop();

            if(startSound != null)
                startSound.stop();

            if(extraMusic != null)
                extraMusic.stop();

            if(finishSound != null)
                finishSound.stop();

            if(eliminatedSound != null)
                eliminatedSound.stop();

            if(finalMusic != null)
                finalMusic.stop();
        }
        catch(Exception exception)
        {
        }

        wasHidden = true;
    }

    protected void showNotify()
    {
        // Shown again, the game plays its frame-timed music once more.
        wasHidden = false;
    }

    /**
     * The route choice depends on activeRider, riderStatus and rerollRoute, so those must be set
     * for the stage before this runs.
     */
    private void loadStage(byte stage)
    {
        loadStageData(stage);
        loadStageRoute(stage);
        System.gc();
    }

    private void showHelpScreen()
    {
        screenMode = 2;
        animFrame = 0;
        pageIndex = 0;
    }

    /**
     * Clears statuses, stage times, totals, the reroll flag and the stage counter for a new game.
     * riderCount is set afterwards by the player-count menu.
     */
    private void resetRaceState()
    {
        messageId = 0;
        riderStatus[0] = 0;
        riderStatus[1] = 0;
        riderStatus[2] = 0;
        stageIdx = 0;
        activeRider = 0;
        rerollRoute = 0;
        riderScores[0] = 0;
        riderScores[1] = 0;

        for(int i = 0; i < 4; ++i)
        {
            stageTimes[0][i] = 0;
            stageTimes[1][i] = 0;
        }
    }

    private void showRecords()
    {
        screenMode = 0;
        pageIndex = 0;
        animFrame = 0;
    }

    /**
     * Switches to menu mode for category; an item of Byte.MAX_VALUE keeps the current selection.
     * It rebuilds menuText and the per-entry widths, appending the sound label to the first entry
     * of category 1 so the widths match what drawMenuBar draws.
     */
    private void showMenu(byte category, byte item)
    {
        if(item != Byte.MAX_VALUE)
            menuItem = item;

        menuCategory = category;
        screenMode = 1;
        menuText = "";
        menuTextWidths = new byte[MENUS[menuCategory].length];

        for(int i = 0; i < MENUS[menuCategory].length; ++i)
        {
            String entry = MENUS[menuCategory][i];

            if((menuCategory == 1) && (i == 0))
                entry = entry + SOUND_LABELS[MainClass.instance.soundOn];

            menuText = menuText + entry;
            menuTextWidths[i] = (byte)textWidth(entry);
        }

        // Three copies let the strip wrap around from either end with text still visible on both
        // sides.
        menuText = menuText + menuText + menuText;
    }

    /**
     * Name entry. setScreen(1) keeps this mode because it skips showMenu in modes 3, 4 and 5.
     */
    private void showRegisterScreen()
    {
        screenMode = 3;
        cursorColumn = 0;
        animFrame = 0;
        setScreen((byte)1);
    }

    private void showCodeEntry()
    {
        screenMode = 4;
        cursorColumn = 0;
        animFrame = 0;
    }

    /**
     * Initializes the game state and enters the first frame.
     */
    private void initGame() throws Exception
    {
        System.gc();
        lastTime = System.currentTimeMillis();
        lastFrameTime = lastTime;
        random = new Random();
        vehicle = new Vehicle(this);
        animFrame = 0;
        pauseState = 0;
        screenWidth = getWidth();
        screenHeight = getHeight();
        mediumFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        // Starts on the title screen. run is called once directly, and from then on it keeps
        // itself going through callSerially.
        setScreen((byte)7);
        pendingScreen = 0;
        run();
    }

    protected void keyPressed(int keyCode)
    {
        // Keys are ignored during the first four frames of a screen unless the game is paused.
        if((animFrame <= 4) && (pauseState == 0))
            return;

        // The soft keys -6 and -7, and select outside an unpaused race, count as action keys.
        // pressedKey stays set during handleActionKey, so the repaint it forces on the menu lights
        // the matching corner.
        if((keyCode == -6) || (keyCode == -7) ||
                ((keyCode == -5) && ((screenState != 4) || (pauseState != 0))))
        {
            pressedKey = (byte)keyCode;
            handleActionKey(keyCode);
            pressedKey = 0;
        }
        else
        {
            // Arrow codes -1..-4 and keypad '4' and '6' move. '5' acts like select.
            if(keyCode == -1)
                handleUpKey(keyCode);
            else if(keyCode == -2)
                handleDownKey(keyCode);
            else if((keyCode == -3) || (keyCode == KEY_NUM4))
                handleLeftKey(keyCode, 1);
            else if((keyCode == -4) || (keyCode == KEY_NUM6))
                handleRightKey(keyCode, 2);
            else if((keyCode == KEY_NUM5) || (keyCode == -5))
                setKeyHeld(3);

            // On screens other than menu, loading and race, any non-action key also advances the
            // screen, for example skipping the title or leaving a results screen.
            if((pauseState == 0) && (screenState != 1) && (screenState != 2) &&
                    (screenState != 4))
                pendingScreen = Byte.MAX_VALUE;
        }
    }

    /**
     * Any release clears steering, even when another key is still held down.
     */
    protected void keyReleased(int keyCode)
    {
        heldKey = 0;
    }

    /** Prepares the strip of new columns at the left when scrolling left. */
    private void computeLeftScroll()
    {
        scrollX = -deltaX;
        // stripX is 0 or negative and marks the left edge of the first partial tile. stripCols
        // covers the -deltaX new pixels plus that partial tile. Example: clipX = 1000, deltaX = -5
        // gives stripX = -4, stripCols = (4 + 5 + 11) / 12 = 1, and stripMapX =
        // wrapTrackBack(1000, 4) = 996.
        stripX = -clipX % 12;
        stripCols = (-stripX - deltaX + 11) / 12;
        stripMapX = wrapTrackBack(clipX, -stripX);
    }

    /**
     * Loads one more group of game resources; called once per frame on the
     * loading screen until {@code loadStep} reaches zero.
     */
    private void loadNextAsset()
    {
        // Entering loading sets loadStep to 5. Five ticks later it is 0, and tick moves on to the
        // menu.
        if(loadStep == 5)
        {
            loadBlockData();
            bannerSheet = new SpriteSheet(null,
                    "/dakar/resources/Imag4bits.bin", (short)1, (short)35,
                    PALETTE_4BIT, DEFAULT_MODES, (byte)10, SIZES_4BIT);
        }
        else if(loadStep == 4)
        {
            loadTileSheets();
            // sideImage and bottomImage are opaque black strips that drawRaceScreen draws over the
            // view's edges on every race frame.
            sideImage = DirectUtils.createImage(4, screenHeight - 40, 0xff000000);
            bottomImage = DirectUtils.createImage(screenWidth, 4, 0xff000000);
        }
        else if(loadStep == 3)
        {
            loadSuperData();
            digitSheet = new SpriteSheet(null,
                    "/dakar/resources/Imag3bits.bin", (short)11, (short)10,
                    PALETTE_3BIT, DEFAULT_MODES, (byte)9, SIZES_3BIT);
        }
        else if(loadStep == 2)
        {
            progressSheet = new SpriteSheet(null,
                    "/dakar/resources/Imag3bits.bin", (short)21, (short)0,
                    PALETTE_3BIT, PROGRESS_MODES, (byte)17, SIZES_3BIT);
            loadCosSinTable();
            loadLines();
        }
        else if(loadStep == 1)
        {
            iconSheet = new SpriteSheet(null,
                    "/dakar/resources/Imag3bits.bin", (short)16, (short)21,
                    PALETTE_3BIT, ICON_MODES, (byte)9, SIZES_3BIT);
            vehicleSheet = new SpriteSheet(null,
                    "/dakar/resources/Imag4bits.bin", (short)35, (short)0,
                    PALETTE_4BIT, DEFAULT_MODES, (byte)18, SIZES_4BIT);
        }

        loadStep--;
    }

    /**
     * Moves the camera, then derives this frame's scroll from the previous camera position. The
     * previous position is updated even while the delta is forced to 0, so movement during the
     * first 20 frames or after finishing does not cause a jump later.
     */
    private void updateScroll()
    {
        updateCamera();

        if(!vehicle.finished && (animFrame >= 20))
        {
            deltaX = worldX - prevWorldX;
            deltaY = worldY - prevWorldY;
        }
        else
        {
            deltaX = 0;
            deltaY = 0;
        }

        prevWorldX = worldX;
        prevWorldY = worldY;
    }

    /**
     * Synchronized on the canvas like the tick block in run, so a paint never overlaps a tick.
     * paintDirect wraps the Graphics of this paint.
     */
    protected synchronized void paint(Graphics graphics)
    {
        paintDirect = DirectUtils.getDirectGraphics(graphics);
        drawCurrentScreen(graphics);
    }

    /**
     * Draws map tiles column by column into the front buffer.
     */
    private void drawTileGrid(int startMapX, int startMapY, int columns,
        int rows, int startX, int startY, Graphics graphics)
    {
        int mapX = startMapX;
        int mapY = startMapY;
        int drawX = startX;
        int drawY = startY;

        for(int col = 0; col < columns; ++col)
        {
            int savedMapY = mapY;
            int savedDrawY = drawY;
            // Within a column the super-block, block column and tile column stay fixed; only mapY
            // changes from row to row.
            int superIndex = mapX / 768;
            int superColumn = ((mapX % 768) / 96);
            int blockColumn = ((mapX % 96) / 12);

            for(int row = 0; row < rows; ++row)
            {
                int tile = readColumnTileNumber(blockColumn, mapY,
                        readBlockIndex(superColumn, mapY, readStageRowByte(superIndex, mapY)));

                // Tiles 0..63 are drawn from tileSheetLow images. Tiles 64 and up are drawn from
                // tileSheetHigh as 12 by 12 pixel arrays in DirectGraphics 4444 ARGB format. Both
                // use the transform picked by the rotIndex just set. A RuntimeException while
                // drawing skips only that tile.
                try
                {
                    if(tile >= 64)
                    {
                        frontDirect.drawPixels(tileSheetHigh.pixels[tile - 64],
                            false, 0, 12, drawX, drawY,
                            12, 12,
                            tileTransforms[rotIndex], 4444);
                    }
                    else
                        frontDirect.drawImage(tileSheetLow.images[tile],
                            drawX, drawY, 0, tileTransforms[rotIndex]);
                }
                catch(RuntimeException runtimeexception)
                {
                }

                drawY += 12;
                mapY += 12;
            }

            drawX += 12;
            // Only x wraps, at the 3840-pixel map width.
            mapX = wrapTrack(mapX, 12);
            drawY = savedDrawY;
            mapY = savedMapY;
        }
    }

    /**
     * Draws map tiles row by row into the front buffer.
     */
    private void drawRowGrid(int startMapX, int startMapY, int columns,
        int rows, int startX, int startY, Graphics graphics)
    {
        int mapX = startMapX;
        int mapY = startMapY;
        int drawX = startX;
        int drawY = startY;

        for(int row = 0; row < rows; ++row)
        {
            int savedMapX = mapX;
            int savedDrawX = drawX;
            // Within a row the stage row offset, super-block row and tile row stay fixed; only the
            // column lookups change from tile to tile.
            int rowOffset = mapY / 384 * 5;
            int superRow = ((mapY % 384) / 96) * STEP_COUNT;
            int blockRow = ((mapY % 96) / 12) * STEP_COUNT;

            for(int col = 0; col < columns; ++col)
            {
                int tile = readTileNumber(mapX, blockRow,
                        readSuperTile(mapX, superRow, readStageByte(mapX, rowOffset)));

                try
                {
                    if(tile >= 64)
                    {
                        frontDirect.drawPixels(tileSheetHigh.pixels[tile - 64],
                            false, 0, 12, drawX, drawY,
                            12, 12,
                            tileTransforms[rotIndex], 4444);
                    }
                    else
                        frontDirect.drawImage(tileSheetLow.images[tile],
                            drawX, drawY, 0, tileTransforms[rotIndex]);
                }
                catch(RuntimeException runtimeexception)
                {
                }

                drawX += 12;
                mapX = wrapTrack(mapX, 12);
            }

            drawY += 12;
            mapY += 12;
            drawX = savedDrawX;
            mapX = savedMapX;
        }
    }

    /**
     * Final screen. It starts the final music on frame 1, blinks TEXTS[6] on three of every six
     * frames, and lists the riders still in the race in their colours, 16 pixels apart.
     */
    private void drawResultsScreen(Graphics graphics)
    {
        if((animFrame == 1) && !wasHidden)
            startPlayer(finalMusic);

        drawBackgroundRows((short)51);
        graphics.setColor(0xff000080);
        graphics.fillRect(0, 51, screenWidth, screenBackground.sizes[1]);
        graphics.setFont(smallFont);
        graphics.setColor(0xffd4ff00);

        if((animFrame % 6) < 3)
            graphics.drawString(TEXTS[6], 88, 69, 17);

        graphics.drawString(TEXTS[17], 88, 93, 17);
        int y = 114;

        for(int i = 0; i < riderCount; ++i)
        {
            graphics.setColor(RIDER_COLORS[i]);

            if(riderStatus[i] == 0)
            {
                graphics.drawString(TEXTS[i], 88, y - 1, 17);
                y += 16;
            }
        }

        graphics.setColor(0xffd4ff00);
        graphics.drawString(TEXTS[18], 88, y + 2 - 1, 17);
        graphics.drawString(TEXTS[7], 88, 187, 17);
        drawPauseMenu(graphics);
    }

    /**
     * While paused, only the pause menu is drawn over the last frame. Otherwise it draws, in
     * order, the banner once, the map, opponents, icon, vehicle, markers and HUD, then black
     * strips over the view edges. At most one overlay follows: the start text in the first 20
     * frames, the finish box with the stage time, or the elimination box.
     */
    private void drawRaceScreen(Graphics graphics)
    {
        if(pauseState != 0)
            drawPauseMenu(graphics);
        else
        {
            if(needBanner)
            {
                drawSheetRows(bannerSheet, SIZES_4BIT[71]);
                needBanner = false;
            }

            drawWorld(graphics);
            drawOpponents(graphics);
            drawCenterIcon();
            vehicle.drawVehicle();
            vehicle.drawMarkers();
            drawTimeLeftDigits();
            drawProgressBar(graphics);
            vehicle.drawHud(graphics);

            graphics.drawImage(sideImage, 172, 40, 0);
            graphics.drawImage(sideImage, 0, 40, 0);
            graphics.drawImage(bottomImage, 0, 204, 0);

            if((animFrame < 20) &&
                    (riderStatus[activeRider] == 0) &&
                    !vehicle.finished)
            {
                int xs[] = {
                    46, 132, 132, 46
                };
                int ys[] = {
                    74, 74, 106, 106
                };
                paintDirect.fillPolygon(xs, 0, ys, 0, 4, 0x90000080);
                graphics.setColor(COLORS[2]);
                graphics.setFont(smallFont);
                graphics.drawString(TEXTS[14], 88, (ys[1] +
                        ((ys[2] - ys[1] - 12) >> 1)) - 1, 17);
            }
            else if(vehicle.finished && (vehicle.progress == 0))
            {
                paintDirect.fillPolygon(messageBoxXs, 0, messageBoxYs, 0, 4, 0x90000080);
                graphics.setColor(COLORS[2]);
                graphics.setFont(mediumFont);
                graphics.drawString(MESSAGES[9], 88, 107, 17);
                graphics.setFont(smallFont);
                graphics.drawString(TEXTS[16], 88, 141, 17);
                drawTime((short)88, (short)154,
                    stageTimes[activeRider][stageIdx], graphics);
            }
            else if((riderStatus[activeRider] == 1) &&
                    (animFrame > 0))
            {
                paintDirect.fillPolygon(messageBoxXs, 0, messageBoxYs, 0, 4, 0x90000080);
                graphics.setColor(RIDER_COLORS[activeRider]);
                graphics.setFont(mediumFont);
                graphics.drawString(TEXTS[activeRider], 88, 83, 17);
                graphics.setColor(COLORS[2]);
                graphics.drawString(MESSAGES[8], 88, 107, 17);
                // Share of the map covered, counted from the bottom edge. A vehicle at map y 7680
                // shows 50%.
                graphics.drawString(Integer.toString(((15360 - (vehicle.posY >> 16)) * 100) / 15360) +
                    "% " + MESSAGES[11], 88, 133, 17);
            }
        }
    }

    private void drawBackgroundRows(short rows)
    {
        drawSheetRows(screenBackground, rows);
    }

    /**
     * Tiles frames 2..5 over a 7 by 6 grid, each row starting two frames after the one above and
     * cycling with animFrame. It adds a scanline on every second pixel row, then draws two logo
     * frames that drop out on frames divisible by a random period and shake by jitter pixels.
     */
    private void drawTitleScreen(Graphics graphics)
    {
        int phase = animFrame % 4;
        int period = randomBelow(15) + 1;
        // jitter is 0 or 1. With period 10 and animFrame 7: 7 * 2 / 10 = 1.
        int jitter = animFrame % period * 2 / period;
        int y = 0;

        for(int row = 0; row < 7; ++row)
        {
            int frame = phase + (row % 2) * 2;

            if(frame >= 4)
                frame = 0;

            int x = 0;

            for(int col = 0; col < 6; ++col)
            {
                paintDirect.drawPixels(titleFrames.pixels[2 + frame],
                    false, 0, titleFrames.sizes[(2 + frame) * 2],
                    x, y, titleFrames.sizes[(2 + frame) * 2],
                    titleFrames.sizes[((2 + frame) * 2) +
                        1], 0, 4444);

                if(++frame >= 4)
                    frame = 0;

                x += titleFrames.sizes[4];
            }

            y += titleFrames.sizes[5];
        }

        graphics.setColor(153, 170, 0);

        for(int i = 0; i < (screenHeight / 2); ++i)
            graphics.fillRect(0, i * 2, screenWidth, 1);

        if((animFrame % (30 + randomBelow(5))) != 0)
            paintDirect.drawPixels(titleFrames.pixels[0], true, 0, titleFrames.sizes[
                0], 0 + randomBelow(4) * jitter,
                88 + randomBelow(3) * jitter,
                titleFrames.sizes[0], titleFrames.sizes[1], 0, 4444);

        if((animFrame % (20 + randomBelow(6))) != 0)
            paintDirect.drawPixels(titleFrames.pixels[1], true, 0, titleFrames.sizes[
                2], 70 + randomBelow(2) * jitter,
                138 + randomBelow(1) * jitter,
                titleFrames.sizes[2], titleFrames.sizes[3], 0, 4444);
    }

    /**
     * Draws the loading screen with its progress bar.
     */
    private void drawLoadingScreen(Graphics graphics)
    {
        // The background and label are drawn once; the bar is redrawn on every frame.
        if(animFrame == 0)
        {
            drawBackgroundRows(screenBackground.sizes[1]);
            graphics.setColor(0xff555555);
            graphics.fillRect(0, 188, screenWidth, screenHeight - 188);
            graphics.setColor(0);
            graphics.fillRect(0, 188, screenWidth, 1);
            glyphSheet.paletteIndex[0] = 3;
            drawText(MESSAGES[2], 4, 191, 4);
        }

        graphics.setColor(0);
        graphics.fillRect(textWidth(MESSAGES[2]) + 8, 194,
            BAR_SIZE[0] + 2, BAR_SIZE[1] + 2);
        graphics.setColor(0xffff0000);
        // Each finished step fills a fifth of the bar; with loadStep 3, two fifths are filled.
        graphics.fillRect(textWidth(MESSAGES[2]) + 9, 195, (BAR_SIZE[0] / 5) *
            (5 - loadStep), BAR_SIZE[1]);
    }

    /**
     * Dispatches on screenMode while screenState is 1.
     */
    private void drawMenuScreen(Graphics graphics)
    {
        if(screenMode == 1)
            drawMenuBar(graphics);
        else if(screenMode == 0)
            drawRecordsScreen(graphics);
        else if(screenMode == 2)
            drawHelpScreen(graphics);
        else if(screenMode == 3)
            drawCodeEntry(graphics, codeLetters);
        else if(screenMode == 4)
            drawCodeEntry(graphics, codeDigits);
        else if(screenMode == 5)
            drawBannerMessage(graphics);
    }

    /**
     * Draws a two-row box with the menuSelect row highlighted in orange, 12 pixels per row.
     * Nothing is drawn while the game runs.
     */
    private void drawPauseMenu(Graphics graphics)
    {
        int y = 64;

        if(pauseState != 0)
        {
            graphics.setColor(0);
            graphics.fillRect(31, y, screenWidth - 62, 26);
            graphics.setColor(0xff555555);
            graphics.fillRect(32, y + 1, screenWidth - 64, 24);
            graphics.setColor(0xffff7f00);
            graphics.fillRect(32, y + 1 + menuSelect * 12,
                screenWidth - 64, 12);
            graphics.setFont(smallFont);
            graphics.setColor(0xffffffff);
            graphics.drawString(MESSAGES[0], screenWidth / 2, (y + 3) - 1, 17);
            graphics.drawString(MESSAGES[1], screenWidth / 2, (y + 12 + 3) - 1,
                17);
        }
    }

    /**
     * Decodes the sheet's first image one pixel row at a time into a single screen-wide buffer and
     * draws that row at y = i, for rows rows.
     */
    private void drawSheetRows(SpriteSheet spritesheet, short rows)
    {
        short row[] = new short[screenWidth];

        for(int i = 0; i < rows; ++i)
        {
            spritesheet.unpackPixels(spritesheet.rawData[0], row, spritesheet.paletteIndex[0],
                screenWidth, i * screenWidth, 0);
            paintDirect.drawPixels(row, false, 0, screenWidth, 0, i, screenWidth,
                1, 0, 4444);
        }

        row = null;
        System.gc();
    }

    /**
     * Overall standings after a stage. Each row, in currentOrder order, shows the name, then
     * either the time or TEXTS[5] for an eliminated rider, and the gap to the leader. In a
     * single-player game after the last stage, a leading rider at or under records[4] blinks
     * TEXTS[4] in the first row.
     */
    private void drawScoreList(Graphics graphics)
    {
        drawBackgroundRows((short)51);
        graphics.setColor(0xff003040);
        graphics.fillRect(0, 51, screenWidth, screenBackground.sizes[1]);
        graphics.setFont(smallFont);
        graphics.setColor(0xffd4ff00);
        String title = stageIdx == 3 ? TEXTS[8] : TEXTS[9];
        graphics.drawString(title + TEXTS[10], 89, 75, 17);

        for(int i = 0; i < riderCount + 1; ++i)
        {
            graphics.setColor(COLORS[currentOrder[i + 3]]);

            if((i == 0) && (riderCount == 1) &&
                    (currentOrder[3] != 2) &&
                    (currentOrder[0] <= MainClass.records[4]) &&
                    ((animFrame % 8) < 4) && (stageIdx == 3))
            {
                graphics.drawString(TEXTS[4], 14, 105, 20);

                // The record is stored and saved only while animFrame is 0, which is the case
                // right after setScreen resets it.
                if(animFrame == 0)
                {
                    MainClass.records[4] = currentOrder[0];

                    MainClass.instance.saveSettings((byte)0);
                }
            }
            else
            {
                graphics.drawString(TEXTS[currentOrder[i + 3]],
                    14, 106 + i * 14 - 1, 20);

                if(riderStatus[currentOrder[i + 3]] == 1)
                    graphics.drawString(TEXTS[5], 72, 106 + i * 14 - 1,
                        20);
                else
                    drawTime((short)104, (short)(106 + i * 14),
                        currentOrder[i], graphics);
            }

            // The gap is in ' units, whole thousands only: 12500 against 9500 gives +3'.
            if((i > 0) && (riderStatus[currentOrder[i + 3]] == 0))
                graphics.drawString("+" +
                    Integer.toString(currentOrder[i] / 1000 - currentOrder[0] / 1000) +
                    "'", 142, 106 + i * 14 - 1, 20);
        }

        graphics.setColor(0xffd4ff00);
        graphics.drawString(TEXTS[7], 88, 187, 17);
        drawPauseMenu(graphics);
    }

    /**
     * Stage results. The layout matches the standings, but it uses this stage's times and
     * records[stageIdx], and the record row also requires the rider not to be eliminated.
     */
    private void drawRaceResults(Graphics graphics)
    {
        drawBackgroundRows((short)51);
        graphics.setColor(0xff300040);
        graphics.fillRect(0, 51, screenWidth, screenBackground.sizes[1]);
        graphics.setFont(smallFont);
        graphics.setColor(0xffffffff);
        graphics.drawString(TEXTS[11] + Integer.toString(stageIdx + 1) + TEXTS[12],
            89, 75, 17);

        for(int i = 0; i < riderCount + 1; ++i)
        {
            graphics.setColor(RIDER_COLORS[currentOrder[i + 3]]);

            if((i == 0) && (riderCount == 1) &&
                    (currentOrder[3] != 2) &&
                    (currentOrder[0] <= MainClass.records[stageIdx]) &&
                    (riderStatus[currentOrder[i + 3]] == 0) && ((animFrame % 8) < 4))
            {
                graphics.drawString(TEXTS[3], 14, 105, 20);

                if(animFrame == 0)
                {
                    MainClass.records[stageIdx] = currentOrder[0];

                    MainClass.instance.saveSettings((byte)0);
                }
            }
            else
            {
                graphics.drawString(TEXTS[currentOrder[i + 3]],
                    14, 106 + i * 14 - 1, 20);

                if(riderStatus[currentOrder[i + 3]] == 1)
                    graphics.drawString(TEXTS[5], 72, 106 + i * 14 - 1,
                        20);
                else
                    drawTime((short)104, (short)(106 + i * 14),
                        currentOrder[i], graphics);
            }

            if((i > 0) && (riderStatus[currentOrder[i + 3]] == 0))
                graphics.drawString("+" +
                    Integer.toString(currentOrder[i] / 1000 - currentOrder[0] / 1000) +
                    "'", 142, 106 + i * 14 - 1, 20);
        }

        graphics.setColor(0xffffffff);
        graphics.drawString(TEXTS[7], 88, 187, 17);
        drawPauseMenu(graphics);
    }

    private void drawCurrentScreen(Graphics graphics)
    {
        graphics.setClip(0, 0, screenWidth, screenHeight);

        if(screenState == 7)
            drawTitleScreen(graphics);
        else if(screenState == 2)
            drawLoadingScreen(graphics);
        else if(screenState == 1)
            drawMenuScreen(graphics);
        else if(screenState == 3)
            drawStageIntro(graphics);
        else if(screenState == 9)
            drawRaceResults(graphics);
        else if(screenState == 10)
            drawScoreList(graphics);
        else if(screenState == 8)
            drawResultsScreen(graphics);
        else if(screenState == 4)
            drawRaceScreen(graphics);
    }

    /**
     * On frame 1 it draws the score prompt with the score. After that, messageId selects a status
     * panel that covers it: 1 while submitScore sends, 5 after a successful send and 6 after a
     * failed one. Code entry sets 2 and 3.
     */
    private void drawBannerMessage(Graphics graphics)
    {
        if(animFrame == 1)
        {
            drawHeaderBar(graphics, (byte)14, (byte)15,
                (byte)16);
            drawText(MESSAGES[21], screenWidth / 2, 148, 1);
            drawText(MESSAGES[22], screenWidth / 2, 162, 1);
            drawText(MESSAGES[24], screenWidth / 2, 60, 1);
            drawText(Integer.toString(score), screenWidth / 2, 80, 1);
        }

        if(messageId == 1)
        {
            drawHeaderBar(graphics, (byte)14, (byte)7, (byte)7);
            drawText(MESSAGES[17], screenWidth / 2, 140, 1);
        }
        else if(messageId == 2)
        {
            drawHeaderBar(graphics, (byte)14, (byte)7, (byte)7);
            drawText(MESSAGES[18], screenWidth / 2, 140, 1);
        }
        else if(messageId == 3)
        {
            drawHeaderBar(graphics, (byte)14, (byte)7, (byte)7);
            drawText(MESSAGES[19], screenWidth / 2, 140, 1);
        }
        else if(messageId == 4)
        {
            drawHeaderBar(graphics, (byte)14, (byte)7, (byte)7);
            drawText(MESSAGES[20], screenWidth / 2, 140, 1);
        }
        else if(messageId == 5)
        {
            drawHeaderBar(graphics, (byte)14, (byte)7, (byte)7);
            drawText(MESSAGES[23], screenWidth / 2, 140, 1);
        }
        else if(messageId == 6)
        {
            drawHeaderBar(graphics, (byte)14, (byte)7, (byte)7);
            drawText(MESSAGES[28], screenWidth / 2, 140, 1);
        }
    }

    /**
     * Stage intro: the stage number with a 1-pixel shadow, the route name, and the rider about to
     * start in their colour.
     */
    private void drawStageIntro(Graphics graphics)
    {
        drawBackgroundRows((short)51);
        graphics.setColor(128);
        graphics.fillRect(0, 51, screenWidth, screenBackground.sizes[1]);
        graphics.setFont(mediumFont);
        graphics.setColor(0);
        graphics.drawString(TEXTS[11] + Integer.toString(stageIdx + 1), 89,
            79, 17);
        graphics.setColor(0xffffffff);
        graphics.drawString(TEXTS[11] + Integer.toString(stageIdx + 1), 88,
            78, 17);
        graphics.setFont(smallFont);
        graphics.drawString(TEXTS[7], 88, 187, 17);
        graphics.setColor(0xffd4ff00);
        graphics.drawString(routeNames[stageIdx], 88, 101, 17);
        graphics.setColor(activeRider == 0 ? 0xffee3624 :
            0xff0088ce);
        graphics.drawString(TEXTS[activeRider], 88, 122, 17);
        graphics.drawString(TEXTS[14], 88, 136, 17);
        drawPauseMenu(graphics);
    }

    /**
     * Plays the Sound once, only when sound is on, the game is not paused and the sound is not
     * already playing.
     */
    public void playSfx(Sound sound)
    {
        if((MainClass.instance.soundOn == 1) && (pauseState == 0) &&
                (sound.getState() == Sound.SOUND_STOPPED))
            sound.play(1);
    }

    /**
     * Makes player the only current music by stopping the previous one first. If start throws, no
     * player is current. With sound off it only stops what is playing, and a null player with
     * sound on changes nothing.
     */
    public static void startPlayer(Player player)
    {
        if(MainClass.instance.soundOn == 1)
        {
            if(player != null)
            {
                try
                {
                    stopCurrentMusic();
                    player.start();
                    currentPlayer = player;
                }
                catch(Exception exception)
                {
                    currentPlayer = null;
                }
            }
        }
        else
            stopCurrentMusic();
    }

    public static void idle(int i)
    {
    }

    /**
     * Draws text in the bitmap font. Both the glyph and its advance come from the character code
     * minus 32. Anchor 8 right-aligns and 1 centres; for example, a 40-pixel text centred at 88
     * starts at 68.
     */
    private void drawText(String text, int x, int y, int anchor)
    {
        byte bytes[] = text.getBytes();
        int width = textWidth(text);

        if(anchor == 8)
            x -= width;
        else if(anchor == 1)
            x -= width / 2;

        // A single glyph buffer is reused for every character.
        short glyph[] = new short[glyphSheet.sizes[0] * glyphSheet.sizes[1]];

        for(int i = 0; i < text.length(); ++i)
        {
            if(x > -10 || x < screenWidth)
            {
                glyphSheet.renderGlyph(glyph, (byte)(bytes[i] - 32));
                paintDirect.drawPixels(glyph, true, 0, glyphSheet.sizes[0], x, y,
                    glyphSheet.sizes[0], glyphSheet.sizes[1], 0, 4444);
            }

            x += CHAR_WIDTHS[bytes[i] - 32];
        }
    }

    /**
     * The page is drawn only on frame 1, which follows each page change because handleHelpKey
     * resets animFrame. The marks at the bottom show whether there are pages above or below.
     */
    private void drawHelpScreen(Graphics graphics)
    {
        int y = 56;

        if(animFrame == 1)
        {
            drawHeaderBar(graphics, (byte)6, (byte)7, (byte)3);

            // Pages 0 and 1 are text only. Pages 2..8 show vehicle sprite pageIndex + 2 above the
            // text.
            if(pageIndex < 2)
            {
                drawText(HELP_PAGES[pageIndex][0], screenWidth / 2, y, 1);

                for(int i = 0; i < HELP_PAGES[pageIndex].length - 1; ++i)
                    drawText(HELP_PAGES[pageIndex][i + 1], 40, y + 15 * (i + 1), 4);
            }
            else if(pageIndex < 9)
            {
                paintDirect.drawPixels(vehicleSheet.pixels[pageIndex - 2 + 4], false, 0,
                    vehicleSheet.sizes[(pageIndex - 2 + 4) * 2], screenWidth / 2 - SIZES_4BIT[8] / 2, y + 2,
                    vehicleSheet.sizes[(pageIndex - 2 + 4) * 2], vehicleSheet.sizes[(pageIndex - 2 + 4) * 2 + 1],
                    0, 4444);
                drawText(HELP_PAGES[pageIndex][0], screenWidth / 2, y + 10 + SIZES_4BIT[9], 1);

                for(int i = 0; i < HELP_PAGES[pageIndex].length - 1; ++i)
                    drawText(HELP_PAGES[pageIndex][i + 1], 40, y + 10 + SIZES_4BIT[9] + 15 * (i + 1), 4);
            }
        }

        if(pageIndex > 0)
            drawText("^", screenWidth / 2, 188, 1);

        if(pageIndex < HELP_PAGES.length - 1)
            drawText("_", screenWidth / 2, 193, 1);
    }

    /**
     * Page 0 lists the four stage records. Page 1 shows the whole-rally record, plus the
     * best-score lines when bestScore beats the remaining seconds of REFERENCE_TIMES[0] against
     * stage 0's limit. Content is drawn on frame 1 after a page change.
     */
    private void drawRecordsScreen(Graphics graphics)
    {
        if(animFrame == 1)
        {
            drawHeaderBar(graphics, (byte)5, (byte)4, (byte)3);

            if(pageIndex == 0)
            {
                for(int i = 0; i < 4; ++i)
                {
                    String pad = MainClass.records[i] % 60000 < 10000 ? "0" : "";
                    drawText(TEXTS[11] + Integer.toString(i + 1) + "  " +
                        Integer.toString(MainClass.records[i] / 60000) + "h" + pad +
                        Integer.toString(MainClass.records[i] % 60000 / 1000) + "'" +
                        Integer.toString(MainClass.records[i] % 1000 / 100) + "''", 88,
                        65 + 25 * i - 1, 1);
                }
            }
            else
            {
                drawText(TEXTS[15], 88, 54, 1);
                String pad = MainClass.records[4] % 60000 < 10000 ? "0" : "";
                drawText(Integer.toString(MainClass.records[4] / 60000) + "h" + pad +
                    Integer.toString(MainClass.records[4] % 60000 / 1000) + "'" +
                    Integer.toString(MainClass.records[4] % 1000 / 100) + "''", 88, 73, 1);

                if(MainClass.bestScore > remainingSeconds(REFERENCE_TIMES[0], (byte)0))
                {
                    drawText(MESSAGES[25], 88, 103, 1);
                    drawText(MESSAGES[26], 88, 123, 1);
                    drawText(Integer.toString(MainClass.bestScore) + MESSAGES[27], 88, 143, 1);
                }
            }
        }

        if(pageIndex > 0)
            drawText("^", screenWidth / 2, 188, 1);

        if(pageIndex < 1)
            drawText("_", screenWidth / 2, 193, 1);
    }

    /**
     * Draws the scrolling menu strip in the footer with the selection redrawn on top in palette 3,
     * preceded by "<". While an action key is being handled, pressedKey is non-zero: the strip is
     * left as it is, and only the corner boxes light up.
     */
    private void drawMenuBar(Graphics graphics)
    {
        if(animFrame == 1)
            drawBackgroundRows(screenBackground.sizes[1]);

        if(animFrame > 1)
        {
            if(pressedKey == 0)
            {
                // menuX places the middle copy of menuText so the selected entry sits near the
                // centre. Example with entries 30, 40 and 50 wide and item 1 selected: menuX =
                // centre - 120 - 30 - (20 - half the width of ">").
                menuX = (short)(screenWidth / 2);

                for(int i = 0; i < MENUS[menuCategory].length; ++i)
                    menuX -= menuTextWidths[i];

                for(int i = 0; i < menuItem; ++i)
                    menuX -= menuTextWidths[i];

                menuX -= menuTextWidths[menuItem] / 2 - textWidth(">") / 2;
                graphics.setColor(0xff555555);
                graphics.fillRect(0, 188, screenWidth, screenHeight - 188);
                glyphSheet.paletteIndex[0] = 4;
                drawText(menuText, menuX, 191, 4);
                glyphSheet.paletteIndex[0] = 3;
                String current = "<" + MENUS[menuCategory][menuItem];

                if(menuCategory == 1 && menuItem == 0)
                    current = current + SOUND_LABELS[MainClass.instance.soundOn];

                drawText(current, screenWidth / 2 - menuTextWidths[menuItem] / 2 - textWidth(">") / 2 - 1, 191, 4);
            }

            graphics.setColor(0);
            graphics.fillRect(0, 188, screenWidth, 1);
            graphics.fillRect(0, 188, 20, screenHeight - 188);

            if(pressedKey == -6 || pressedKey == -5)
            {
                graphics.setColor(0xffff7f00);
                graphics.fillRect(1, 189, 18, screenHeight - 188 - 2);
            }

            graphics.setColor(0);
            graphics.fillRect(screenWidth - 20, 188, 20, screenHeight - 188);

            if(pressedKey == -7 || pressedKey == -5)
            {
                graphics.setColor(0xffff7f00);
                graphics.fillRect(screenWidth - 19, 189, 18, screenHeight - 188 - 2);
            }

            drawText(MESSAGES[10], 3, 191, 4);
            drawText(MESSAGES[10], screenWidth - 17, 191, 4);
        }
    }

    /**
     * Frame 1 draws the frame, prompt and arrows. Later frames redraw the five character cells 19
     * pixels apart, with the cursor cell in orange. In digit mode, messageId 2 or 3 covers it with
     * a status panel.
     */
    private void drawCodeEntry(Graphics graphics, char[] chars)
    {
        int y = 55;
        int x = 40;

        if(animFrame == 1)
        {
            int title = screenMode == 3 ? 12 : 29;
            drawHeaderBar(graphics, (byte)title, (byte)7, (byte)10);
            drawText(MESSAGES[title + 1], screenWidth / 2, y + 20, 1);
            graphics.setColor(0xffff7f00);
            graphics.fillRect(x, y + 55, 96, 20);
            drawText("<", x - 8, y + 56, 1);
            drawText(">", x + 103, y + 56, 1);
            drawText("^", screenWidth / 2, y + 38, 1);
            drawText("_", screenWidth / 2, y + 76, 1);
        }

        if(animFrame > 1)
        {
            for(int i = 0; i < 5; ++i)
            {
                int color = 0xff555555;

                if(i == cursorColumn)
                    color = 0xffff7f00;

                graphics.setColor(color);
                graphics.fillRect(x + 1 + i * 19, y + 56, 18, 18);
                drawText(new String(chars, i, 1), x + 6 + i * 19, y + 58, 4);
            }
        }

        if(screenMode == 4)
        {
            if(messageId == 2)
            {
                drawHeaderBar(graphics, (byte)14, (byte)7, (byte)7);
                drawText(MESSAGES[18], screenWidth / 2, 140, 1);
            }
            else if(messageId == 3)
            {
                drawHeaderBar(graphics, (byte)14, (byte)7, (byte)7);
                drawText(MESSAGES[19], screenWidth / 2, 140, 1);
            }
        }
    }

    protected void setKeyHeld(int key)
    {
        if(screenState == 4)
            heldKey = (byte)key;
    }

    /**
     * The right soft key returns to the menu, and up and down turn pages within range. animFrame
     * is reset so the page is redrawn on the next frame.
     */
    private void handleHelpKey(int keyCode)
    {
        if(keyCode == -7)
            showMenu((byte)0, DEFAULT_ITEMS[0]);
        else if(keyCode == -1)
        {
            if(pageIndex != 0)
                --pageIndex;
        }
        else if(keyCode == -2)
        {
            if(pageIndex < (HELP_PAGES.length - 1))
                ++pageIndex;
        }

        animFrame = 0;
    }

    /**
     * On the menu screen, routes the key to the active sub-screen. Elsewhere it moves the pause
     * selection to the second row.
     */
    protected void handleDownKey(int keyCode)
    {
        if(screenState == 1)
        {
            if(screenMode == 2)
                handleHelpKey(keyCode);
            else if(screenMode == 0)
                handleRecordsKey(keyCode);
            else if((screenMode == 3) || (screenMode == 4))
                handleCodeKey(keyCode);
        }
        else if((pauseState != 0) && (menuSelect != 1))
            menuSelect = 1;
    }

    /**
     * Runs one race frame in one of three phases: the start (first 20 frames, start sound on frame
     * 1), elimination (sound on frame 4, then after frame 50 a hand-over or the end of the game),
     * or driving, which moves the vehicle, camera and clock.
     */
    private void updateRace()
    {
        if((animFrame <= 20) &&
                (riderStatus[activeRider] == 0) && !vehicle.finished)
        {
            if(animFrame == 1 && !wasHidden)
                startPlayer(startSound);
        }
        else if(riderStatus[activeRider] == 1)
        {
            if((animFrame == 4) && !wasHidden)
                startPlayer(eliminatedSound);

            if(animFrame > 50)
            {
                // With two riders not both out, the first rider's elimination hands the same stage
                // to the second rider, and the second rider's elimination leads to the stage
                // results. Otherwise the game ends in the menu, going through the score banner if
                // a single player beat bestScore.
                if((riderCount != 1) &&
                        ((riderStatus[0] != 1) ||
                            (riderStatus[1] != 1)))
                {
                    if(activeRider == 0)
                    {
                        ++activeRider;
                        setScreen((byte)3);
                    }
                    else
                        setScreen((byte)9);
                }
                else
                {
                    score = totalTime();

                    if((score > MainClass.bestScore) &&
                            (riderCount == 1))
                    {
                        animFrame = 0;
                        screenMode = 5;
                    }

                    pendingScreen = 1;
                }
            }
        }
        else
        {
            vehicle.update();
            updateScroll();
            updateDrive();

            if(vehicle.finished)
            {
                if(animFrame == 5)
                {
                    if(!wasHidden)
                        startPlayer(finishSound);
                }
                else if(animFrame > 40)
                {
                    // After the finish, the first of two riders hands over to the second if the
                    // second is still in; otherwise the stage results follow. When the second
                    // rider finishes with the first already out, rerollRoute is set.
                    if((riderCount == 2) && (activeRider == 0) &&
                            (riderStatus[1] == 0))
                    {
                        ++activeRider;
                        pendingScreen = 3;
                    }
                    else
                    {
                        if((activeRider == 1) && (riderStatus[0] == 1))
                            rerollRoute = 1;

                        pendingScreen = 9;
                    }
                }
            }
        }
    }

    /**
     * The left soft key clears the records of the page shown and saves them. Up and down switch
     * between the two pages.
     */
    private void handleRecordsKey(int keyCode)
    {
        if(keyCode == -7)
            showMenu((byte)0, DEFAULT_ITEMS[0]);
        else if(keyCode == -6)
        {
            if(pageIndex == 0)
                MainClass.resetStageRecords();
            else
                MainClass.resetBestScore();

            MainClass.instance.saveSettings((byte)0);
        }
        else if(keyCode == -1)
        {
            if(pageIndex != 0)
                --pageIndex;
        }
        else if(keyCode == -2)
        {
            if(pageIndex < 1)
                ++pageIndex;
        }

        animFrame = 0;
    }

    /**
     * In the menu, moves the selection left with wrap and shifts menuX by the width of the newly
     * selected entry. Reaching the category's default item rebuilds the menu. In a race the key
     * steers left.
     */
    protected void handleLeftKey(int key, int direction)
    {
        if(screenState == 1)
        {
            if((screenMode == 3) || (screenMode == 4))
                handleCodeKey(key);
            else if(screenMode == 1)
            {
                --menuItem;

                if(menuItem < 0)
                    menuItem = (byte)(MENUS[menuCategory].length - 1);

                menuX += menuTextWidths[menuItem];

                if(DEFAULT_ITEMS[menuCategory] == menuItem)
                    showMenu(menuCategory, DEFAULT_ITEMS[menuCategory]);
            }
        }
        else if(screenState == 4)
            heldKey = (byte)direction;
    }

    /**
     * Runs the selected entry. The main menu opens records or help, starts a new game through the
     * player-count menu, opens the sound menu, or quits. Player-count entries set riderCount and
     * advance to the stage intro.
     */
    private void activateMenuItem()
    {
        if(menuCategory == 0)
        {
            if(menuItem == 0)
                showRecords();
            else if(menuItem == 1)
                showHelpScreen();
            else if(menuItem == 2)
            {
                resetRaceState();
                showMenu((byte)2, DEFAULT_ITEMS[2]);
            }
            else if(menuItem == 3)
                showMenu((byte)1, DEFAULT_ITEMS[1]);
            else if(menuItem == 4)
                MainClass.quit();
        }
        else if(menuCategory == 2)
        {
            if(menuItem == 0)
            {
                riderCount = 1;
                setScreen(Byte.MAX_VALUE);
            }
            else if(menuItem == 1)
            {
                riderCount = 2;
                setScreen(Byte.MAX_VALUE);
            }
            else if(menuItem == 2)
                showMenu((byte)0, DEFAULT_ITEMS[0]);
        }
        else if(menuCategory == 1)
        {
            if(menuItem == 0)
            {
                // ~x & 1 flips 0 and 1. Passing Byte.MAX_VALUE keeps the sound entry selected.
                MainClass.instance.soundOn = (byte)(~MainClass.instance.soundOn & 1);

                showMenu((byte)1, Byte.MAX_VALUE);
            }
            else
            {
                showMenu((byte)0, DEFAULT_ITEMS[0]);
                MainClass.instance.saveSettings((byte)0);
            }
        }
    }

    /**
     * Left and right move the cursor over 5 columns with wrap. Up and down step the character back
     * and forth, wrapping A..Z at the neighbours '@' and '[' and 0..9 at its ends. Any action key
     * confirms: letters become playerName and digit entry starts; digits become accessCode and
     * queue a new submission.
     */
    private void handleCodeKey(int keyCode)
    {
        if(keyCode != -7 && keyCode != -5 && keyCode != -6)
        {
            if(keyCode == -3)
            {
                cursorColumn--;

                if(cursorColumn < 0)
                    cursorColumn = 4;
            }
            else if(keyCode == -4)
            {
                cursorColumn++;

                if(cursorColumn > 4)
                    cursorColumn = 0;
            }
            else if(keyCode == -1)
            {
                if(screenMode == 3)
                {
                    codeLetters[cursorColumn]--;

                    if(codeLetters[cursorColumn] == '@')
                        codeLetters[cursorColumn] = 'Z';
                }
                else
                {
                    codeDigits[cursorColumn]--;

                    if(codeDigits[cursorColumn] < '0')
                        codeDigits[cursorColumn] = '9';
                }
            }
            else if(keyCode == -2)
            {
                if(screenMode == 3)
                {
                    codeLetters[cursorColumn]++;

                    if(codeLetters[cursorColumn] == '[')
                        codeLetters[cursorColumn] = 'A';
                }
                else
                {
                    codeDigits[cursorColumn]++;

                    if(codeDigits[cursorColumn] > '9')
                        codeDigits[cursorColumn] = '0';
                }
            }
        }
        else if(screenMode == 3)
        {
            playerName = new String(codeLetters);
            showCodeEntry();
        }
        else
        {
            accessCode = new String(codeDigits);

            try
            {
                messageId = 2;
                repaint();
                serviceRepaints();
                // busyWait holds the message on screen for 600000 loop passes, and serviceRepaints
                // before it ensures the message has been painted first.
                busyWait(600000);
                screenMode = 5;
                setScreen((byte)1);
                submitPending = 1;
            }
            catch(Exception exception)
            {
                messageId = 3;
                repaint();
                serviceRepaints();
                busyWait(600000);
                screenMode = 1;
                setScreen((byte)1);
            }
        }
    }

    /**
     * Mirror of handleLeftKey: menuX moves by the width of the entry being left, and in a race the
     * key steers right.
     */
    protected void handleRightKey(int key, int direction)
    {
        if(screenState == 1)
        {
            if((screenMode == 3) || (screenMode == 4))
                handleCodeKey(key);
            else if(screenMode == 1)
            {
                menuX -= menuTextWidths[menuItem];
                ++menuItem;

                if(menuItem > MENUS[menuCategory].length - 1)
                    menuItem = 0;

                if(DEFAULT_ITEMS[menuCategory] == menuItem)
                    showMenu(menuCategory, DEFAULT_ITEMS[menuCategory]);
            }
        }
        else if(screenState == 4)
            heldKey = (byte)direction;
    }

    /**
     * One frame of logic. A queued screen change is applied on its own and the frame ends there,
     * so the new screen starts with animFrame 0. Otherwise animFrame advances unless paused, a
     * pending score submission is sent, and the current screen does its per-frame work.
     */
    private void tick()
    {
        if(pendingScreen != 0)
        {
            setScreen(pendingScreen);
            pendingScreen = 0;
            return;
        }

        if(pauseState == 0)
            animFrame++;

        if(screenMode == 5 && submitPending == 1)
            submitScore(-5);

        if(screenState == 7)
        {
            // Intro music starts on frame 5 unless hidden. The title cannot end before frame 51.
            if(animFrame == 5 && !wasHidden)
                startPlayer(introMusic);

            // A player that has played to its end, or never started, is no longer STARTED.
            if(animFrame > 50 && introMusic.getState() != Player.STARTED)
                setScreen(Byte.MAX_VALUE);
        }
        else if(screenState == 2)
        {
            // Menu music starts on the first loading frame and keeps playing into the menu.
            if(animFrame == 1 && !wasHidden)
                startPlayer(menuMusic);

            if(loadStep != 0)
                loadNextAsset();
            else
            {
                System.gc();
                setScreen(Byte.MAX_VALUE);
            }
        }
        else if(screenState == 4 && pauseState == 0)
            updateRace();
    }

    /**
     * Sends the score once the banner is answered. The left soft key declines and goes to the
     * menu; the right soft key or select sends, and messageId 2 sends whatever the key. On success
     * bestScore is stored and saved. A "User Not Registered" message opens name entry, and other
     * errors show message 6.
     */
    private void submitScore(int key)
    {
        // Cleared first, so tick does not call this again on the next frame.
        submitPending = 0;

        if(messageId != 0 && messageId != 2)
            return;

        if(key != -7 && key != -5 && messageId != 2)
        {
            if(key == -6)
            {
                screenMode = 1;
                setScreen((byte)1);
            }
        }
        else
        {
            try
            {
                messageId = 1;
                repaint();
                serviceRepaints();
                Hashtable request = new Hashtable();
                request.put("U_score", "N:" + Integer.toString(score));
                request.put("U_command", "SCOREH");
                request.put("U_G_CREATEPLAYER", "true");
                ScoreSender.send(request);
                MainClass.bestScore = score;
                MainClass.instance.saveSettings((byte)0);
                messageId = 5;
                repaint();
                serviceRepaints();
                busyWait(600000);
            }
            catch(Exception exception)
            {
                if(exception.getMessage() != null && exception.getMessage().equals("User Not Registered"))
                {
                    showRegisterScreen();
                    return;
                }

                messageId = 6;
                repaint();
                serviceRepaints();
                busyWait(600000);
            }

            screenMode = 1;
            setScreen((byte)1);
        }
    }

    /**
     * On the menu screen, it repaints first so the pressed corner shows, then acts for the current
     * mode. On loading and race screens it toggles the pause, and leaving the pause on the second
     * row queues the menu. On all other screens it queues the next screen.
     */
    protected void handleActionKey(int key)
    {
        if(screenState == 1)
        {
            repaint();
            serviceRepaints();

            if(screenMode == 1)
                activateMenuItem();
            else if(screenMode == 0)
                handleRecordsKey(key);
            else if(screenMode != 3 && screenMode != 4)
            {
                if(screenMode == 5)
                    submitScore(key);
                else
                    handleHelpKey(key);
            }
            else
                handleCodeKey(key);
        }
        else if(screenState != 3 && screenState != 9 && screenState != 10 &&
                screenState != 7 && screenState != 8)
        {
            if(pauseState == 0 && screenState != 7)
            {
                pauseState = -1;
                menuSelect = 0;
            }
            else if(pauseState != 0)
            {
                pauseState = 0;

                if(menuSelect != 0)
                    pendingScreen = 1;
            }
        }
        else
            pendingScreen = Byte.MAX_VALUE;
    }

    /**
     * On the menu screen, routes the key to the active sub-screen. Elsewhere it moves the pause
     * selection to the first row.
     */
    protected void handleUpKey(int keyCode)
    {
        if(screenState == 1)
        {
            if(screenMode == 2)
                handleHelpKey(keyCode);
            else if(screenMode == 0)
                handleRecordsKey(keyCode);
            else if((screenMode == 3) || (screenMode == 4))
                handleCodeKey(keyCode);
        }
        else if((pauseState != 0) && (menuSelect != 0))
            menuSelect = 0;
    }

    public static void idleStart()
    {
    }

    /** Spins for the given number of loop iterations. */
    private void busyWait(int count)
    {
        // Each pass ends one higher, so the loop runs count passes; the time this takes depends on
        // the device.
        int i = 0;

        while(i < count)
        {
            i++;
            i--;
            i++;
        }
    }

    /** Prepares the strip of new columns at the right when scrolling right. */
    private void computeRightScroll()
    {
        scrollX = -deltaX;
        // Example: clipX = 1000 and deltaX = 5 give first 8, stripX 152, stripCols (168 - 152 +
        // 11) / 12 = 2 and stripMapX 1152.
        int first = 12 - clipX % 12;
        stripX = first + (visibleWidth - first) / 12 * 12;
        stripCols = (168 - stripX + 11) / 12;
        stripMapX = wrapTrack(clipX, stripX);
    }

    /**
     * Returns 0..max by dividing a value in 0..99 into steps of 101 / (max + 1) and capping any
     * overshoot at max. Example: max 15 gives steps of 6, so 99 maps to 16 and is capped to 15.
     */
    public static int randomBelow(int max)
    {
        int value = Math.abs(random.nextInt()) % 100 / (101 / (max + 1));

        if(value > max)
            value = max;

        return value;
    }

    /**
     * Busy-waits until FRAME_MS after the previous frame. Then, holding the canvas lock that paint
     * also takes, it runs tick, asks for a repaint and queues itself again with callSerially, so
     * the loop continues while MainClass.instance is set.
     */
    public void run()
    {
        idleStart();

        do
            lastFrameTime = System.currentTimeMillis();
        while(lastFrameTime < lastTime + FRAME_MS);

        lastTime = lastFrameTime;

        synchronized(this)
        {
            tick();
            repaint();

            if(MainClass.instance != null)
                Display.getDisplay(MainClass.instance).callSerially(this);
        }
    }

    /**
     * Draws the scrolling map. After a full redraw, each frame only shifts
     * the previous frame by the camera movement and draws the newly
     * uncovered strips, using two alternating buffers.
     */
    private void drawWorld(Graphics graphics)
    {
        clipX = worldX;
        clipY = worldY;

        // Only x wraps; y is used as it is.
        if(clipX >= 3840)
            clipX -= 3840;
        else if(clipX < 0)
            clipX += 3840;

        if(redrawAll)
        {
            frontGraphics = bufferGraphicsA;
            backGraphics = bufferGraphicsB;
            frontDirect = bufferDirectA;
            backDirect = bufferDirectB;
            frontImage = bufferImageA;
            backImage = bufferImageB;
            // Full redraw of 15 by 15 tiles, 180 pixels each way. It starts at the tile containing
            // the corner and is offset by the part of that tile outside the view, so it covers the
            // 168-pixel view.
            drawRowGrid(clipX - clipX % 12, clipY - clipY % 12,
                        15, 15, -clipX % 12, -clipY % 12, graphics);
            graphics.drawImage(frontImage, 4, 40, 20);
            swapBuffers();
            redrawAll = false;
        }
        else
        {
            visibleHeight = 168 - Math.abs(deltaY);
            visibleWidth = 168 - Math.abs(deltaX);

            // For horizontal movement a column strip of stripCols tiles is drawn at full height. A
            // row strip for vertical movement then covers the other 15 - stripCols columns, so the
            // shared corner is drawn only once. Moving left puts the row strip after the column
            // strip, and moving right starts it at the left edge.
            if(deltaX <= 0)
            {
                computeLeftScroll();

                if(deltaY <= 0)
                {
                    computeTopScroll();
                    drawBackBuffer();
                    drawTileGrid(stripMapX, stripMapY, stripCols, 15, stripX, stripY, graphics);
                    drawRowGrid(stripMapX + stripCols * 12, stripMapY,
                            15 - stripCols, stripRows, stripX + stripCols * 12, stripY,
                            graphics);
                }
                else if(deltaY > 0)
                {
                    computeBottomScroll();
                    drawBackBuffer();
                    drawTileGrid(stripMapX, clipY - clipY % 12, stripCols, 15, stripX, -clipY % 12,
                        graphics);
                    drawRowGrid(stripMapX + stripCols * 12, stripMapY,
                            15 - stripCols, stripRows, stripX + stripCols * 12, stripY,
                            graphics);
                }
                else
                {
                    offsetY = 0;
                    scrollY = 0;
                    drawBackBuffer();
                    drawTileGrid(stripMapX, clipY - clipY % 12, stripCols, 15, stripX, -clipY % 12,
                        graphics);
                }
            }
            else if(deltaX > 0)
            {
                computeRightScroll();

                if(deltaY < 0)
                {
                    computeTopScroll();
                    drawBackBuffer();
                    drawTileGrid(stripMapX, stripMapY, stripCols, 15, stripX, stripY, graphics);
                    drawRowGrid(clipX - clipX % 12, stripMapY,
                            15 - stripCols, stripRows, -clipX % 12, stripY,
                            graphics);
                }
                else if(deltaY > 0)
                {
                    computeBottomScroll();
                    drawBackBuffer();
                    drawTileGrid(stripMapX, clipY - clipY % 12, stripCols, 15, stripX, -clipY % 12,
                        graphics);
                    drawRowGrid(clipX - clipX % 12, stripMapY,
                            15 - stripCols, stripRows, -clipX % 12, stripY,
                            graphics);
                }
                else
                {
                    offsetY = 0;
                    scrollY = 0;
                    drawBackBuffer();
                    drawTileGrid(stripMapX, clipY - clipY % 12, stripCols, 15, stripX, -clipY % 12,
                        graphics);
                }
            }
            else if(deltaY < 0)
            {
                computeTopScroll();
                offsetX = 0;
                scrollX = 0;
                drawBackBuffer();
                drawRowGrid(clipX - clipX % 12, stripMapY, 15, stripRows, -clipX % 12, stripY, graphics);
            }
            else if(deltaY > 0)
            {
                computeBottomScroll();
                offsetX = 0;
                scrollX = 0;
                drawBackBuffer();
                drawRowGrid(clipX - clipX % 12, stripMapY, 15, stripRows, -clipX % 12, stripY, graphics);
            }

            // The new frame is shown clipped to the 168 by 168 view at (4, 40). After the swap it
            // becomes backImage for the next frame.
            graphics.setClip(4, 40, 168, 168);
            graphics.drawImage(frontImage, 4, 40, 20);
            swapBuffers();
            graphics.setClip(0, 0, screenWidth, screenHeight);
        }
    }

    /**
     * Prepares the stage for activeRider. It loads the layout and route, places the vehicle at the
     * route's start and aligns the camera. It then zeroes the scroll deltas so the first frame has
     * no movement, refills the time allowance and forces a full redraw of the map and banner.
     */
    private void startStage()
    {
        loadStage(stageIdx);
        redrawAll = true;
        needBanner = true;
        score = 0;
        vehicle.startAt(startPositions[stageIdx *
            6 + routeSel * 2], startPositions[stageIdx * 6 + routeSel * 2 + 1]);
        updateCamera();
        prevWorldX = worldX;
        prevWorldY = worldY;
        deltaX = 0;
        deltaY = 0;
        riderTimeLeft[activeRider] = 90000;
        lastHundredsDigit = -1;
        lastTenThousandsDigit = -1;
        lastThousandsDigit = -1;
        showIcon = false;
        clockState = 0;
    }

    /**
     * Fills {@link #currentOrder} with the riders' times and the reference
     * time (entry 2), sorted ascending; indices 3.. hold the matching ids.
     */
    private void sortRiders(byte stage)
    {
        int i;

        // Stage 5 selects the overall standings: totals compared with the reference times summed
        // up to the current stage.
        if(stage == 5)
        {
            for(i = 0; i < riderCount; i++)
            {
                currentOrder[i] = riderScores[i];
                currentOrder[i + 3] = i;
            }

            currentOrder[i] = 0;

            for(int s = 0; s < stageIdx + 1; s++)
                currentOrder[i] += REFERENCE_TIMES[s];
        }
        else
        {
            for(i = 0; i < riderCount; i++)
            {
                currentOrder[i] = stageTimes[i][stageIdx];
                currentOrder[i + 3] = i;
            }

            currentOrder[i] = REFERENCE_TIMES[stage];
        }

        currentOrder[i + 3] = 2;

        // Bubble sort over riderCount + 1 entries that moves ids along with times. Example: one
        // rider at 12000 and a reference of 9500 end as times 9500 and 12000 with ids 2 and 0.
        for(int pass = 0; pass < riderCount; pass++)
        {
            for(int j = 0; j < riderCount - pass; j++)
            {
                if(currentOrder[j] > currentOrder[j + 1])
                {
                    int time = currentOrder[j];
                    currentOrder[j] = currentOrder[j + 1];
                    currentOrder[j + 1] = time;
                    int id = currentOrder[j + 3];
                    currentOrder[j + 3] = currentOrder[j + 3 + 1];
                    currentOrder[j + 3 + 1] = id;
                }
            }
        }
    }

    Sound createSound(byte data[])
    {
        return new Sound(data, 1);
    }

    void playSound(Sound sound)
    {
        sound.play(1);
    }

    void stopSound(Sound sound)
    {
        sound.stop();
    }

    /**
     * Stops the current player, ignoring errors, and always clears currentPlayer.
     */
    private static void stopCurrentMusic()
    {
        try
        {
            if(currentPlayer != null)
                currentPlayer.stop();
        }
        catch(Exception exception)
        {
        }

        currentPlayer = null;
    }

    /**
     * Computes the width of the string in the bitmap font.
     */
    private int textWidth(String text)
    {
        // Uses the same code - 32 index as drawText, so measured and drawn widths agree.
        byte bytes[] = text.getBytes();
        int length = text.length();
        int width = 0;

        for(int i = 0; i < length; ++i)
            width += CHAR_WIDTHS[bytes[i] - 32];

        return width;
    }

    public static int wrapTrackBack(int position, int delta)
    {
        // Moves x back by delta with a single wrap: 5 - 12 = -7 becomes 3833.
        int result = position - delta;

        if(result < 0)
            result += 3840;

        return result;
    }

    /**
     * Swaps the front and back graphics, images and direct graphics used
     * for the map rendering.
     */
    private void swapBuffers()
    {
        Graphics graphics = frontGraphics;
        frontGraphics = backGraphics;
        backGraphics = graphics;

        Image image = frontImage;
        frontImage = backImage;
        backImage = image;

        DirectGraphics directgraphics = frontDirect;
        frontDirect = backDirect;
        backDirect = directgraphics;
    }

    /** Prepares the strip of new rows at the top when scrolling up. */
    private void computeTopScroll()
    {
        scrollY = -deltaY;
        // stripY is 0 or negative and marks the top of the partial tile at the view's top.
        // stripRows covers the -deltaY new rows plus that tile. Example: clipY = 1000 and deltaY =
        // -5 give stripY -4, stripRows 1 and stripMapY 996.
        stripY = -clipY % 12;
        stripRows = (-stripY - deltaY + 11) / 12;
        stripMapY = clipY + stripY;
    }
}
