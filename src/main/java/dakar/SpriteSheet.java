package dakar;

import com.nokia.mid.ui.DirectUtils;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Frames first..first + count - 1 of a packed image file. A file holds its frames back to back,
 * each width * height colour indices of the sheet's pixel depth, most significant bit first.
 * The frame sizes are multiples of 8 pixels, so every frame starts on a whole byte.
 *
 * The flags: bits 0-1 give the depth, 1 for 3 bits, 2 for 4 and 3 for 5; 4 makes an Image of
 * every frame; 8 keeps the packed data, decoded on demand; 16 decodes every frame to pixels.
 */
public class SpriteSheet
{
    /** Colours of the 8 palettes in PALETTES.BIN, 12-bit RGB, 32 a palette. */
    private static short[] palettes;
    private static final int PALETTE_COUNT = 8;

    public short[][] pixels;
    public Image[] images;
    public byte[][] rawData;
    public byte[] paletteIndex;
    public short[] sizes;

    private final short first;
    private final int depth;
    private final byte[] seeThrough;
    /** The pixel each frame starts at in rawData[0]. */
    private final int[] frameStart;

    /**
     * @param in the file to read, or null to open path.
     * @param palette a palette number for each frame of the file, or a single one for all.
     * @param modes the colour indices drawn see-through.
     * @param sizes a width and height for each frame of the file, or a single pair for all.
     */
    public SpriteSheet(InputStream in, String path, short count, short first, byte[] palette,
        byte[] modes, byte flags, short[] sizes)
    {
        this.first = first;
        this.sizes = sizes;
        depth = (flags & 3) + 2;
        seeThrough = modes;
        paletteIndex = new byte[count];
        frameStart = new int[count];
        int skipped = 0;
        int total = 0;

        for(int i = 0; i < first; ++i)
            skipped += width(i) * height(i);

        for(int i = 0; i < count; ++i)
        {
            paletteIndex[i] = palette.length == 1 ? palette[0] : palette[first + i];
            frameStart[i] = total;
            total += width(first + i) * height(first + i);
        }

        rawData = new byte[1][];

        try
        {
            if(palettes == null)
                palettes = readPalettes();

            if(in == null)
                in = getClass().getResourceAsStream(path);

            rawData[0] = new byte[total * depth / 8];
            skipFully(in, skipped * depth / 8);
            readFully(in, rawData[0]);
            in.close();
        }
        catch(IOException exception)
        {
        }

        pixels = new short[(flags & 16) != 0 ? count : 1][];

        if((flags & 16) != 0)
            loadFrame(0, count);

        if((flags & 4) != 0)
        {
            images = new Image[count];

            for(int i = 0; i < count; ++i)
            {
                int width = width(first + i);
                int height = height(first + i);
                short frame[] = new short[width * height];
                unpackPixels(rawData[0], frame, paletteIndex[i], frame.length, frameStart[i], 0);
                images[i] = DirectUtils.createImage(width, height, 0);
                DirectUtils.getDirectGraphics(images[i].getGraphics()).drawPixels(frame, true, 0, width,
                    0, 0, width, height, 0, 4444);
            }
        }

        // Without flag 8 the packed data is dropped once decoded.
        if((flags & 8) == 0)
            rawData[0] = null;
    }

    /**
     * Decodes count frames from frame (counted from the sheet's first) into pixels[0..count-1].
     */
    public void loadFrame(int frame, int count)
    {
        for(int i = 0; i < count; ++i)
        {
            pixels[i] = new short[width(first + frame + i) * height(first + frame + i)];
            unpackPixels(rawData[0], pixels[i], paletteIndex[frame + i], pixels[i].length,
                frameStart[frame + i], 0);
        }
    }

    /**
     * Decodes count pixels of raw, from pixel fromPixel on, into out from toIndex, as 4444 ARGB
     * in the given palette. See-through colours get alpha 0, all others alpha 15.
     */
    public void unpackPixels(byte[] raw, short[] out, int palette, int count, int fromPixel,
        int toIndex)
    {
        for(int i = 0; i < count; ++i)
        {
            int bit = (fromPixel + i) * depth;
            int index = bit >> 3;
            // Two bytes always hold a pixel of up to 5 bits, whatever its offset in the first.
            int pair = (raw[index] & 0xff) << 8;

            if(index + 1 < raw.length)
                pair |= raw[index + 1] & 0xff;

            int colour = (pair >> (16 - depth - (bit & 7))) & ((1 << depth) - 1);
            short value = (short)(0xf000 | (palettes[palette * 32 + colour] & 0xfff));

            for(int m = 0; m < seeThrough.length; ++m)
                if(seeThrough[m] == colour)
                    value = 0;

            out[toIndex + i] = value;
        }
    }

    /**
     * Draws glyph index of the bitmap font into glyph, in the palette paletteIndex[0].
     */
    public void renderGlyph(short[] glyph, byte index)
    {
        unpackPixels(rawData[0], glyph, paletteIndex[0], glyph.length, frameStart[index], 0);
    }

    private int width(int frame)
    {
        return sizes.length == 2 ? sizes[0] : sizes[frame * 2];
    }

    private int height(int frame)
    {
        return sizes.length == 2 ? sizes[1] : sizes[frame * 2 + 1];
    }

    private short[] readPalettes() throws IOException
    {
        InputStream in = getClass().getResourceAsStream("/dakar/resources/PALETTES.BIN");
        byte data[] = new byte[PALETTE_COUNT * 32 * 2];
        readFully(in, data);
        in.close();
        short colours[] = new short[data.length / 2];

        for(int i = 0; i < colours.length; ++i)
            colours[i] = (short)(((data[i * 2] & 0xff) << 8) + (data[i * 2 + 1] & 0xff));

        return colours;
    }

    private static void readFully(InputStream in, byte[] data) throws IOException
    {
        // read may return fewer bytes than asked, and -1 at the end of the file.
        for(int pos = 0, n; pos < data.length; pos += n)
            if((n = in.read(data, pos, data.length - pos)) < 0)
                throw new IOException("Short file");
    }

    private static void skipFully(InputStream in, long count) throws IOException
    {
        while(count > 0)
        {
            long n = in.skip(count);

            if(n <= 0)
                throw new IOException("Short file");

            count -= n;
        }
    }
}
