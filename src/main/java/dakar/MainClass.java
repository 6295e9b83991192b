package dakar;

import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The MIDlet: it builds what the canvas draws and plays from, shows the canvas and keeps the
 * settings in a record store.
 */
public class MainClass extends MIDlet
{
    public static MainClass instance;
    /** 0..3 the best time of each stage, 4 the best overall time. */
    public static int[] records = new int[5];
    public static int bestScore;
    public byte soundOn = 1;
    private DakarCanvas canvas;

    // The title frames: the two logos, then the four animated 32 by 30 tiles.
    private static final short[] TITLE_SIZES = {176, 44, 104, 40, 32, 30, 32, 30, 32, 30, 32, 30};
    // The bitmap font: one 8 by 12 glyph for each character from ' ' to 'z'.
    private static final short[] GLYPH_SIZES = {8, 12};

    protected void startApp()
    {
        if(canvas == null)
        {
            // The canvas runs its first frame in its constructor, so all it reads is made first.
            instance = this;
            resetStageRecords();
            resetBestScore();
            loadSettings();
            // The glyphs and the logos show what is under them around their colour 0, as the
            // centre icons do.
            DakarCanvas.glyphSheet = new SpriteSheet(null, "/dakar/resources/FONT.BIN", (short)91,
                    (short)0, new byte[]{3}, GameTables.ICON_MODES, (byte)9, GLYPH_SIZES);
            DakarCanvas.titleFrames = new SpriteSheet(null, "/dakar/resources/TITLE.BIN", (short)6,
                    (short)0, new byte[]{1}, GameTables.ICON_MODES, (byte)18, TITLE_SIZES);
            DakarCanvas.introMusic = createPlayer("/dakar/resources/INTRO.MID");
            DakarCanvas.menuMusic = createPlayer("/dakar/resources/MENU.MID");
            DakarCanvas.startSound = createPlayer("/dakar/resources/START.MID");
            DakarCanvas.finishSound = createPlayer("/dakar/resources/FINISH.MID");
            DakarCanvas.eliminatedSound = createPlayer("/dakar/resources/ELIMINATED.MID");
            DakarCanvas.finalMusic = createPlayer("/dakar/resources/FINAL.MID");
            DakarCanvas.bufferImageA = Image.createImage(180, 180);
            DakarCanvas.bufferImageB = Image.createImage(180, 180);
            DakarCanvas.bufferGraphicsA = DakarCanvas.bufferImageA.getGraphics();
            DakarCanvas.bufferGraphicsB = DakarCanvas.bufferImageB.getGraphics();
            DakarCanvas.bufferDirectA = DirectUtils.getDirectGraphics(DakarCanvas.bufferGraphicsA);
            DakarCanvas.bufferDirectB = DirectUtils.getDirectGraphics(DakarCanvas.bufferGraphicsB);
            canvas = new DakarCanvas();
            Display.getDisplay(this).setCurrent(canvas);
        }
        else
            // Resumed, the canvas is still current: it is shown again as pauseApp hid it. Setting
            // it current again would make the emulator hide it once more after showing it.
            canvas.showNotify();
    }

    /**
     * The phone hides the canvas when the MIDlet is paused (a call, say), which opens the pause
     * menu and stops the music.
     */
    protected void pauseApp()
    {
        if(canvas != null)
            canvas.hideNotify();
    }

    protected void destroyApp(boolean unconditional)
    {
        if(canvas != null)
            canvas.hideNotify();
    }

    public static void quit()
    {
        instance.destroyApp(true);
        instance.notifyDestroyed();
    }

    public static void resetStageRecords()
    {
        for(int i = 0; i < 4; ++i)
            records[i] = GameTables.REFERENCE_TIMES[i];
    }

    public static void resetBestScore()
    {
        records[4] = 0;

        for(int i = 0; i < 4; ++i)
            records[4] += GameTables.REFERENCE_TIMES[i];

        bestScore = 0;
    }

    /**
     * Writes soundOn, the records and bestScore as record slot + 1 of the store.
     */
    public void saveSettings(byte slot)
    {
        try
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeByte(soundOn);

            for(int i = 0; i < records.length; ++i)
                out.writeInt(records[i]);

            out.writeInt(bestScore);
            byte data[] = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore("dakar", true);

            // Records are numbered from 1, so the slot's record is added until it exists.
            while(store.getNumRecords() <= slot)
                store.addRecord(data, 0, data.length);

            store.setRecord(slot + 1, data, 0, data.length);
            store.closeRecordStore();
        }
        catch(Exception exception)
        {
        }
    }

    /** Reads what saveSettings((byte)0) wrote; with nothing saved the defaults stay. */
    private void loadSettings()
    {
        try
        {
            RecordStore store = RecordStore.openRecordStore("dakar", true);

            if(store.getNumRecords() > 0)
            {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                soundOn = in.readByte();

                for(int i = 0; i < records.length; ++i)
                    records[i] = in.readInt();

                bestScore = in.readInt();
            }

            store.closeRecordStore();
        }
        catch(Exception exception)
        {
        }
    }

    private Player createPlayer(String path)
    {
        try
        {
            InputStream in = getClass().getResourceAsStream(path);
            return Manager.createPlayer(in, "audio/midi");
        }
        catch(Exception exception)
        {
            return null;
        }
    }
}
