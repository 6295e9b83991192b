package dakar;

/**
 * Texts, menus and image tables read by the canvas.
 */
public interface GameTables
{
    /** Drawn with the bitmap font, by index. */
    String[] MESSAGES = {
        "CONTINUE",
        "MAIN MENU",
        "LOADING",
        "BACK",
        "RESET",
        "RECORDS",
        "HELP",
        "",
        "ELIMINATED",
        "STAGE FINISHED",
        "OK",
        "OF THE STAGE",
        "YOUR NAME",
        "PICK 5 LETTERS",
        "SCORE",
        "CANCEL",
        "SEND",
        "SENDING...",
        "CODE TAKEN, SENDING",
        "CODE NOT TAKEN",
        "PLEASE WAIT",
        "SEND YOUR SCORE",
        "TO THE SERVER?",
        "SCORE SENT",
        "YOUR SCORE",
        "BEST SCORE",
        "SENT SO FAR",
        " POINTS",
        "SENDING FAILED",
        "ACCESS CODE",
        "PICK 5 DIGITS"
    };

    /** Drawn with the system font, by index. */
    String[] TEXTS = {
        "RIDER 1",
        "RIDER 2",
        "REFERENCE",
        "NEW STAGE RECORD!",
        "NEW OVERALL RECORD!",
        "OUT",
        "CONGRATULATIONS!",
        "PRESS A KEY",
        "FINAL",
        "OVERALL",
        " STANDINGS",
        "STAGE ",
        " RESULTS",
        "",
        "GET READY!",
        "OVERALL RECORD",
        "STAGE TIME",
        "REACHED DAKAR:",
        "WELL DONE!"
    };

    /**
     * The main menu, options and new game. Each entry ends with the '>' that the current item's
     * '<' pairs with.
     */
    String[][] MENUS = {
        {"RECORDS>", "HELP>", "NEW GAME>", "OPTIONS>", "QUIT>"},
        {"SOUND ", "BACK>"},
        {"1 RIDER>", "2 RIDERS>", "BACK>"}
    };

    byte[] DEFAULT_ITEMS = {2, 0, 0};

    String[] SOUND_LABELS = {"OFF>", "ON>"};

    /**
     * A centred title, then lines drawn from x 40 inside the 116-px panel. Pages 2..8 sit under
     * vehicles 4..10.
     */
    String[][] HELP_PAGES = {
        {"HOW TO PLAY", "DRIVE UP THE MAP", "TO THE FINISH", "BEFORE YOUR TIME", "RUNS OUT.",
            "4, 6: STEER", "5: BRAKE", "SOFT KEY: PAUSE"},
        {"THE RALLY", "FOUR STAGES TO", "DAKAR. BEAT THE", "REFERENCE TIME.", "THE CENTRE SIGN",
            "SHOWS THE WAY.", "A HIT ON A CAR", "SLOWS YOU DOWN."},
        {"MOTORBIKE", "QUICK AND LIGHT,", "IT WEAVES PAST."},
        {"QUAD", "FOUR WHEELS, BUT", "STILL A RIDER."},
        {"BUGGY", "LOW AND FAST", "ON THE DUNES."},
        {"JEEP", "A STEADY PACE,", "HARD TO PUSH."},
        {"PICKUP", "KEEPS TO ITS", "OWN LINE."},
        {"TRUCK", "SLOW AND WIDE:", "GO ROUND IT."},
        {"SUPPORT TRUCK", "CARRIES THE", "SPARE PARTS."}
    };

    /** The advance of each bitmap-font glyph from ' ' (32) to 'z' (122). */
    byte[] CHAR_WIDTHS = {
        4, 4, 6, 8, 7, 8, 8, 3, 5, 5, 7, 7, 4, 6, 4, 7,
        7, 5, 7, 7, 7, 7, 7, 7, 7, 7, 4, 4, 6, 7, 6, 7,
        8, 7, 7, 7, 7, 7, 7, 7, 7, 4, 7, 7, 7, 8, 7, 7,
        7, 7, 7, 7, 7, 7, 7, 8, 7, 7, 7, 5, 7, 5, 7, 7,
        4, 7, 7, 6, 7, 7, 5, 7, 7, 3, 5, 6, 3, 8, 7, 7,
        7, 7, 6, 6, 5, 7, 7, 8, 7, 7, 6
    };

    /** Rider 0, rider 1 and the reference rider in the standings; [2] is also the race panels' text. */
    int[] COLORS = {0xffff8060, 0xff60c0ff, 0xffffffff};

    /** Rider 0, rider 1 and the reference rider in the stage and final results. */
    int[] RIDER_COLORS = {0xffee3624, 0xff0088ce, 0xffc0c0c0};

    /** The reference rider's stage times: 60000 an h, 1000 a ', 100 a ''. */
    int[] REFERENCE_TIMES = {52000, 56000, 72000, 70000};

    /** The loading bar's width (five steps) and height. */
    int[] BAR_SIZE = {100, 8};

    // Palette numbers and width/height pairs of the frames in Dakar_SCR.bin, Imag4bits.bin and
    // Imag3bits.bin. Every frame holds a multiple of 8 pixels, so each one starts on a whole byte.
    byte[] SCREEN_PALETTE = {0};
    short[] SCREEN_SIZES = {176, 188};

    /** 0..33 the vehicles (4..10 the opponents), 34 the progress strip, 35 the race's top banner. */
    byte[] PALETTE_4BIT = {
        1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
        1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1
    };
    short[] SIZES_4BIT = {
        24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24,
        24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24,
        24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24,
        24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 176, 12, 176, 40
    };

    /** 0..8 progress pieces, 9 the strip, 10..20 the HUD digits, 21..36 the centre icons. */
    byte[] PALETTE_3BIT = {
        2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2,
        2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2
    };
    short[] SIZES_3BIT = {
        8, 16, 8, 16, 8, 16, 8, 16, 8, 16, 8, 16, 8, 16, 8, 16, 8, 16, 128, 12,
        8, 16, 8, 16, 8, 16, 8, 16, 8, 16, 8, 16, 8, 16, 8, 16, 8, 16, 8, 16, 8, 16,
        16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16,
        16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16
    };

    // The colours that SpriteSheet draws see-through. Map tiles, vehicles, the screens and the
    // progress strip are opaque; the centre icons show the map around their colour 0.
    byte[] DEFAULT_MODES = {};
    byte[] PROGRESS_MODES = {};
    byte[] ICON_MODES = {0};
}
