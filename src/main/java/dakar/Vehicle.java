package dakar;

import javax.microedition.lcdui.Graphics;

/**
 * The rider's vehicle and the opponents on the stage. Positions are map pixels of a sprite's
 * top-left corner; posX and posY keep 16 fraction bits.
 */
public class Vehicle implements GameTables
{
    /**
     * The camera's lead for each of the 16 headings, clockwise from up (0) through right (4),
     * down (8) and left (12): the heading's direction scaled to 8.
     */
    public static final int[] directionOffsets = {
        0, -8, 3, -7, 6, -6, 7, -3, 8, 0, 7, 3, 6, 6, 3, 7,
        0, 8, -3, 7, -6, 6, -7, 3, -8, 0, -7, -3, -6, -6, -3, -7
    };

    /** [0] bit 15 while shown and the kind 0..6; [1] and [2] the map position. */
    public static int[][] opponents = new int[4][3];

    public int posX;
    public int posY;
    public byte direction;
    public short targetAngle;
    public short angle;
    public short spriteX;
    public short spriteY;
    /** What is left of the stage: 22528 at the start, 0 at the finish line. */
    public int progress;
    public boolean finished;

    private static final int MAX_SPEED = 30;
    private static final int OPPONENT_SPEED = 16;
    /** The finish line, in the map's second row of super tiles. */
    private static final int FINISH_Y = 576;
    /** Where startStage places the vehicle. */
    private static final int START_Y = 15228;
    /**
     * The lowest y the vehicle may drive down to. A vehicle heading down sits 24 px below the top
     * of the view and leads by 12, and the 180-px view must end at the map's foot (15360).
     */
    private static final int START_LINE = 15360 - 180 + 24 - 12;

    /** Pixels a frame. */
    private int speed;
    /** The map cell (768 by 384) last entered, as y / 384 * 5 + x / 768. */
    private int cell;

    /** The vehicle reads and sets the canvas's state through its static members. */
    public Vehicle(DakarCanvas canvas)
    {
    }

    public void startAt(int x, int y)
    {
        posX = x << 16;
        posY = y << 16;
        direction = 0;
        speed = 0;
        finished = false;
        progress = 22528;
        targetAngle = angleFor(direction);
        angle = targetAngle;
        cell = y / 384 * 5 + x / 768;

        // The opponents start spread out up the route ahead.
        for(int i = 0; i < 4; ++i)
            setOut(i, y - 300 - i * 180);
    }

    public void update()
    {
        int x = posX >> 16;
        int y = posY >> 16;

        if(finished)
        {
            // After the finish the vehicle brakes to a halt while the camera stays.
            speed = Math.max(0, speed - 4);
        }
        else
        {
            // The vehicle steers only once it is past the start line, so the camera keeps to the
            // map while it is still below it.
            if(y <= START_LINE && DakarCanvas.heldKey == 1)
                direction = (byte)((direction + 15) % 16);
            else if(y <= START_LINE && DakarCanvas.heldKey == 2)
                direction = (byte)((direction + 1) % 16);

            // It drives on by itself; the fire key brakes.
            if(DakarCanvas.heldKey == 3)
                speed = Math.max(0, speed - 4);
            else
                speed = Math.min(MAX_SPEED, speed + 2);

            targetAngle = angleFor(direction);

            if(speed > 0)
                DakarCanvas.clockState = 1;
        }

        // tabCosSen holds sin(i * 2 pi / 64) in 16.16, so a heading's cosine is 16 entries on.
        int newX = posX + speed * DakarCanvas.tabCosSen[direction * 4];
        int newY = posY - speed * DakarCanvas.tabCosSen[(direction * 4 + 16) & 63];

        // Nothing drives down past the start line.
        if(newY > posY && (newY >> 16) > START_LINE)
            newY = Math.max(posY, START_LINE << 16);

        // A blocked move slides along the line where one axis is free, at half the speed.
        if(blockedOnWay(newX, newY))
        {
            speed /= 2;

            if(!blockedOnWay(posX, newY))
                newX = posX;
            else if(!blockedOnWay(newX, posY))
                newY = posY;
            else
            {
                newX = posX;
                newY = posY;
            }
        }

        posX = newX;
        posY = newY;
        x = posX >> 16;
        y = posY >> 16;
        updateOpponents(x, y);

        if(!finished)
        {
            progress = Math.max(0, Math.min(22528, (y - FINISH_Y) * 22528 / (START_Y - FINISH_Y)));

            if(y <= FINISH_Y)
            {
                finished = true;
                progress = 0;
                DakarCanvas.animFrame = 0;
            }

            enterCell(y / 384 * 5 + x / 768);
        }
    }

    public void drawVehicle()
    {
        // Headings 0..8 (up, through right, to down) have three frames each, taken from frames
        // 0..3 and 11..33; headings 9..15 mirror 7..1. The frames alternate while moving.
        int heading = direction <= 8 ? direction : 16 - direction;
        int index = heading * 3 + (speed > 0 ? DakarCanvas.animFrame % 3 : 0);
        int frame = index < 4 ? index : index + 7;
        DakarCanvas.paintDirect.drawPixels(DakarCanvas.vehicleSheet.pixels[frame], false, 0,
            SIZES_4BIT[frame * 2], 4 + spriteX, 40 + spriteY, SIZES_4BIT[frame * 2],
            SIZES_4BIT[frame * 2 + 1], direction <= 8 ? 0 : 8192, 4444);
    }

    /**
     * Marks the opponents outside the view with a triangle on its top or bottom edge, pointing
     * their way.
     */
    public void drawMarkers()
    {
        for(int i = 0; i < 4; ++i)
        {
            if((opponents[i][0] & 0x8000) == 0)
                continue;

            int kind = (opponents[i][0] & 0x3fff) + 4;
            int x = Math.max(8, Math.min(164, opponents[i][1] - DakarCanvas.worldX + 4 +
                    SIZES_4BIT[kind * 2] / 2));
            int y = opponents[i][2] - DakarCanvas.worldY + 40;

            if(y + SIZES_4BIT[kind * 2 + 1] <= 40)
            {
                int xs[] = {x - 4, x, x + 4};
                int ys[] = {47, 41, 47};
                DakarCanvas.paintDirect.fillPolygon(xs, 0, ys, 0, 3, 0xc0ffff00);
            }
            else if(y >= 208)
            {
                int xs[] = {x - 4, x, x + 4};
                int ys[] = {201, 207, 201};
                DakarCanvas.paintDirect.fillPolygon(xs, 0, ys, 0, 3, 0xc0ffff00);
            }
        }
    }

    /** The speed, as a bar left of the time digits. */
    public void drawHud(Graphics graphics)
    {
        graphics.setColor(0);
        graphics.fillRect(100, 13, 36, 8);
        graphics.setColor(COLORS[2]);
        graphics.fillRect(100, 13, speed * 36 / MAX_SPEED, 8);
    }

    /** Where computeCarOffset seats the vehicle: toward the back, so the road ahead shows. */
    private static short angleFor(int heading)
    {
        // Up sits at 200 (bottom centre), right at 120, down at 40 and left at 280.
        return (short)((520 - heading * 20) % 320);
    }

    private void updateOpponents(int x, int y)
    {
        for(int i = 0; i < 4; ++i)
        {
            int kind = (opponents[i][0] & 0x3fff) + 4;

            if((opponents[i][0] & 0x8000) != 0)
            {
                opponents[i][2] -= OPPONENT_SPEED;

                // A hit drops the rider below the opponent's speed, so it falls back behind it.
                if(!finished && Math.abs(opponents[i][1] - x) < SIZES_4BIT[kind * 2] &&
                        Math.abs(opponents[i][2] - y) < SIZES_4BIT[kind * 2 + 1])
                    speed = Math.min(speed, OPPONENT_SPEED / 2);
            }

            // Opponents left behind, or gone past the finish, are set out ahead again.
            if((opponents[i][0] & 0x8000) == 0 || opponents[i][2] > y + 240 ||
                    opponents[i][2] < FINISH_Y)
                setOut(i, y - 300 - DakarCanvas.randomBelow(20) * 12);
        }
    }

    /**
     * Places opponent i at y in a lane near the rider, shown only where it stands clear of the
     * map's lines and short of the finish.
     */
    private void setOut(int i, int y)
    {
        int x = (posX >> 16) + (DakarCanvas.randomBelow(7) - 4) * 24;
        opponents[i][0] = DakarCanvas.randomBelow(6);
        opponents[i][1] = x;
        opponents[i][2] = y;

        if(y > FINISH_Y && !blocked(x, y))
            opponents[i][0] |= 0x8000;
    }

    /**
     * Shows the sign of a newly entered cell in the centre icon: a stageInfo byte of 0 is none,
     * n is iconFrames[n - 1].
     */
    private void enterCell(int newCell)
    {
        if(newCell == cell)
            return;

        cell = newCell;
        int sign = DakarCanvas.stageInfo[cell];
        DakarCanvas.showIcon = sign > 0;

        if(sign > 0)
        {
            DakarCanvas.iconIndex = (byte)(sign - 1);
            DakarCanvas.iconSheet.loadFrame(DakarCanvas.iconFrames[sign - 1][0], 1);
        }
    }

    /**
     * Whether the move from posX, posY to newX, newY is blocked where it lands or halfway: a move
     * is at most 30 px, so the halfway box keeps a line from falling between the two 24-px boxes.
     */
    private boolean blockedOnWay(int newX, int newY)
    {
        return blocked(newX >> 16, newY >> 16) || blocked((posX + newX) >> 17, (posY + newY) >> 17);
    }

    /**
     * Whether a 24 by 24 box at x, y leaves the map or crosses a line of a super tile under its
     * corners.
     */
    private boolean blocked(int x, int y)
    {
        if(x < 0 || y < 0 || x + 24 > 3840 || y + 24 > 15360)
            return true;

        for(int corner = 0; corner < 4; ++corner)
        {
            int cornerX = x + (corner & 1) * 23;
            int cornerY = y + (corner >> 1) * 23;
            int originX = cornerX / 768 * 768;
            int originY = cornerY / 384 * 384;
            int superTile = DakarCanvas.stageBytes[cornerY / 384 * 5 + cornerX / 768];
            int start = DakarCanvas.lineStarts[superTile];

            // A super tile's list is a count, then x1, y1, x2, y2 of each line in its own pixels.
            // Lines run across or down, so a line meets the box where their spans overlap.
            for(int n = 0; n < DakarCanvas.lines[start]; ++n)
            {
                int line = start + 1 + n * 4;
                int x1 = originX + Math.min(DakarCanvas.lines[line], DakarCanvas.lines[line + 2]);
                int x2 = originX + Math.max(DakarCanvas.lines[line], DakarCanvas.lines[line + 2]);
                int y1 = originY + Math.min(DakarCanvas.lines[line + 1], DakarCanvas.lines[line + 3]);
                int y2 = originY + Math.max(DakarCanvas.lines[line + 1], DakarCanvas.lines[line + 3]);

                if(x1 < x + 24 && x2 >= x && y1 < y + 24 && y2 >= y)
                    return true;
            }
        }

        return false;
    }
}
