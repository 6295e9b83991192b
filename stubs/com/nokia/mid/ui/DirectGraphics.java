/*
 * Stand-in for the phone's Nokia UI API (com.nokia.mid.ui.DirectGraphics), which no registry
 * serves. Only what the game calls, built on MIDP 2.0's Graphics.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Draws on a Graphics with the phone's pixel formats and manipulations. Every drawing goes
 * through an RGB image and drawRegion, so the Graphics' clip, translation and alpha blending
 * apply as they do to any image.
 */
public class DirectGraphics
{
    private final Graphics graphics;

    DirectGraphics(Graphics graphics)
    {
        this.graphics = graphics;
    }

    /**
     * Draws 16-bit pixels. Only format 4444 (ARGB, 4 bits a channel) is used by the game. With
     * transparency false every pixel is opaque; with true its alpha counts.
     */
    public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
        int x, int y, int width, int height, int manipulation, int format)
    {
        int argb[] = new int[width * height];

        for(int row = 0; row < height; ++row)
        {
            for(int col = 0; col < width; ++col)
            {
                int pixel = pixels[offset + row * scanlength + col];
                // Each 4-bit channel is widened to 8 bits by repeating it: 0xf becomes 0xff.
                argb[row * width + col] = ((pixel & 0xf000) * 0x11000) | ((pixel & 0xf00) * 0x1100) |
                    ((pixel & 0xf0) * 0x110) | ((pixel & 0xf) * 0x11);
            }
        }

        Image image = Image.createRGBImage(argb, width, height, transparency);
        graphics.drawRegion(image, 0, 0, width, height, toTransform(manipulation), x, y,
            Graphics.TOP | Graphics.LEFT);
    }

    public void drawImage(Image image, int x, int y, int anchor, int manipulation)
    {
        graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(),
            toTransform(manipulation), x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
    }

    /**
     * Fills the polygon with the colour, its alpha blended over what is there.
     */
    public void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints,
        int argbColor)
    {
        int left = Integer.MAX_VALUE;
        int top = Integer.MAX_VALUE;
        int right = Integer.MIN_VALUE;
        int bottom = Integer.MIN_VALUE;

        for(int i = 0; i < nPoints; ++i)
        {
            left = Math.min(left, xPoints[xOffset + i]);
            right = Math.max(right, xPoints[xOffset + i]);
            top = Math.min(top, yPoints[yOffset + i]);
            bottom = Math.max(bottom, yPoints[yOffset + i]);
        }

        if(right <= left || bottom <= top)
            return;

        int width = right - left;
        int height = bottom - top;
        int argb[] = new int[width * height];

        // A pixel is inside when a ray from its centre crosses the edges an odd number of times.
        for(int row = 0; row < height; ++row)
        {
            double py = top + row + 0.5;

            for(int col = 0; col < width; ++col)
            {
                double px = left + col + 0.5;
                boolean inside = false;

                for(int i = 0, j = nPoints - 1; i < nPoints; j = i++)
                {
                    int xi = xPoints[xOffset + i];
                    int yi = yPoints[yOffset + i];
                    int xj = xPoints[xOffset + j];
                    int yj = yPoints[yOffset + j];

                    if(((yi > py) != (yj > py)) && (px < xi + (py - yi) * (xj - xi) / (yj - yi)))
                        inside = !inside;
                }

                if(inside)
                    argb[row * width + col] = argbColor;
            }
        }

        graphics.drawImage(Image.createRGBImage(argb, width, height, true), left, top,
            Graphics.TOP | Graphics.LEFT);
    }

    /**
     * The phone's manipulations turn counter-clockwise and flip after turning (8282 is a 90 turn
     * then a horizontal flip, 16474 a 90 turn then a vertical flip). MIDP's Sprite transforms
     * mirror first and then turn clockwise, which gives these pairs.
     */
    private static int toTransform(int manipulation)
    {
        switch(manipulation)
        {
            case 8192:
                return Sprite.TRANS_MIRROR;
            case 16384:
                return Sprite.TRANS_MIRROR_ROT180;
            case 90:
                return Sprite.TRANS_ROT270;
            case 180:
                return Sprite.TRANS_ROT180;
            case 270:
                return Sprite.TRANS_ROT90;
            case 8282:
                return Sprite.TRANS_MIRROR_ROT90;
            case 16474:
                return Sprite.TRANS_MIRROR_ROT270;
            default:
                return Sprite.TRANS_NONE;
        }
    }
}
