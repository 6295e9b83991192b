/*
 * Checks single rules of the game by setting the canvas and vehicle fields directly and calling
 * their methods by reflection through Game, instead of playing through the menus. The standings
 * sort, the time-out score, record keeping, code entry wrapping, the wall and start-line limits,
 * route driving and sprite unpacking each have one test. drive and clear form a simple autopilot
 * that reads the opponents array on every frame. startAt and showResults set up the screen under
 * test while they hold the canvas lock.
 */
package dakar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Constructor;

import javax.microedition.lcdui.Graphics;

import org.junit.Test;

/** The rules that play rests on, where a fault would hide. */
public class RulesTest
{
    @Test
    public void standingsPlaceTheReferenceRiderByTime() throws Exception
    {
        Game.start(true);
        Game.toMenu();
        int[][] times = (int[][])Game.get("DakarCanvas", "stageTimes");
        // With two riders on stage 0 and a reference stage time of 52000, the order lists times
        // 40000, 52000, 60000 and then rider 1, the reference at index 2 and rider 0.
        Game.put("DakarCanvas", "riderCount", (byte)2);
        Game.setCanvas("stageIdx", (byte)0);
        times[0][0] = 60000;
        times[1][0] = 40000;
        sortRiders(0);
        assertArrayEquals(new int[]{40000, 52000, 60000, 1, 2, 0}, (int[])Game.get("DakarCanvas", "currentOrder"));

        // The totals hold the reference's times summed up to the stage just run.
        int[] totals = (int[])Game.get("DakarCanvas", "riderScores");
        totals[0] = 100000;
        totals[1] = 120000;
        Game.setCanvas("stageIdx", (byte)1);
        // With 5 as the argument the sort uses riderScores; the reference's total over stages 0
        // and 1 is 52000 + 56000 = 108000, which places it between riders 0 and 1.
        sortRiders(5);
        assertArrayEquals(new int[]{100000, 108000, 120000, 0, 2, 1}, (int[])Game.get("DakarCanvas", "currentOrder"));
    }

    @Test
    public void runningOutOfTimeEndsAOneRiderGameScoringTheStagesDone() throws Exception
    {
        Game.start(true);
        Game.toMenu();
        Game.toRace(1);
        // As if the first stage took 50 minutes and this is the second.
        Game.setCanvas("stageIdx", (byte)1);
        ((int[][])Game.get("DakarCanvas", "stageTimes"))[0][0] = 50000;
        Game.runOutOfTime(0);
        Game.waitFor(() -> Game.state() == 1);
        // Stage 0 took 50000, so the score is 9600 - 50 * 60 = 6600.
        assertEquals(9600 - 50 * 60, Game.getInt("DakarCanvas", "score"));
        assertEquals(5, Game.mode());
    }

    @Test
    public void resultsStoreARecordOnlyWhenBeatenAheadOfTheReference() throws Exception
    {
        Game.start(true);
        Game.toMenu();
        int[] records = (int[])Game.get("MainClass", "records");
        Game.put("DakarCanvas", "riderCount", (byte)1);
        records[0] = 70000;
        // 60000 beats the stored 70000 but is not kept because it does not place ahead of the
        // reference; 51000 does and is kept; 51500 then fails to beat 51000.
        showResults(9, 60000);
        assertEquals(70000, records[0]);
        showResults(9, 51000);
        assertEquals(51000, records[0]);
        showResults(9, 51500);
        assertEquals(51000, records[0]);

        // After the last stage the standings store the overall record the same way.
        Game.setCanvas("stageIdx", (byte)3);
        records[4] = 260000;
        // On the standings 255000 is not kept, while 240000 replaces 260000.
        showResults(10, 255000);
        assertEquals(260000, records[4]);
        showResults(10, 240000);
        assertEquals(240000, records[4]);
    }

    @Test
    public void codeEntryWrapsLettersDigitsAndTheCursor() throws Exception
    {
        Game.start(true);
        Game.toMenu();
        // showRegisterScreen opens name entry directly; the raw codes -1 to -5 are UP, DOWN, LEFT,
        // RIGHT and SELECT.
        Game.call("showRegisterScreen", new Class<?>[0]);
        Game.ready();
        char[] letters = (char[])Game.get("DakarCanvas", "codeLetters");
        Game.key(-1);
        // UP from A wraps to Z, and DOWN from Z wraps back to A; LEFT from column 0 wraps to
        // column 4, and RIGHT wraps back to 0.
        assertEquals('Z', letters[0]);
        Game.key(-2);
        assertEquals('A', letters[0]);
        Game.key(-3);
        assertEquals(4, Game.getInt("DakarCanvas", "cursorColumn"));
        Game.key(-4);
        assertEquals(0, Game.getInt("DakarCanvas", "cursorColumn"));
        // SELECT stores AAAAA as the name and opens code entry in mode 4, whose digits wrap from 0
        // to 9 and back in the same way.
        Game.key(-5);
        assertEquals("AAAAA", Game.get("DakarCanvas", "playerName"));
        assertEquals(4, Game.mode());
        Game.ready();
        char[] digits = (char[])Game.get("DakarCanvas", "codeDigits");
        Game.key(-1);
        assertEquals('9', digits[0]);
        Game.key(-2);
        assertEquals('0', digits[0]);
    }

    @Test
    public void wallsAndTheStartLineKeepTheVehicleAndTheViewOnTheMap() throws Exception
    {
        Game.start(true);
        Game.toMenu();
        Game.toRace(1);
        Game.fastForward(21);
        Game.frames(8);
        Game.hold(2, 4);
        Game.frames(20);
        // The route's walls stand at 552 and 744 in its 768-px column; the vehicle is 24 wide.
        int x = ((Number)Game.vehicle("posX")).intValue() >> 16;
        // posX is 16.16 fixed point, hence the shift; with the wall at 744 and a 24 px vehicle, x
        // mod 768 can be at most 720.
        assertTrue(x % 768 > 700 && x % 768 <= 720);
        // A further right turn and 40 frames leave posY at 15192, and the view's lower edge,
        // worldY + 180, stays within 15360.
        Game.hold(2, 4);
        Game.frames(40);
        assertEquals(15192, ((Number)Game.vehicle("posY")).intValue() >> 16);
        assertTrue(Game.getInt("DakarCanvas", "worldY") + 180 <= 15360);

        // At top speed 2 px beside the left wall, turned hard toward it, it still stays inside.
        int leftWall = x / 768 * 768 + 552;
        Game.setVehicle("posX", (leftWall + 2) << 16);
        Game.setVehicle("speed", 30);
        Game.setVehicle("direction", (byte)13);
        Game.frames(4);
        assertTrue(((Number)Game.vehicle("posX")).intValue() >> 16 >= leftWall);
    }

    @Test
    public void everyStartPositionCanBeDrivenToTheFinishInTime() throws Exception
    {
        Game.start(true);
        Game.toMenu();
        Game.toRace(1);

        for(int stage = 0; stage < 4; ++stage)
        {
            for(int route = 0; route < 3; ++route)
            {
                startAt(stage, route);
                // 21 frames pass the start wait, then drive must reach the finish with time left
                // on the clock.
                Game.frames(21);
                drive();
                assertTrue("stage " + stage + " route " + route,
                    ((int[])Game.get("DakarCanvas", "riderTimeLeft"))[0] > 0);
            }
        }
    }

    @Test
    public void sheetsUnpackEveryPixelAtTheirDepthFromTheirFirstFrame() throws Exception
    {
        Game.start(true);
        Constructor<?> sheet = Game.type("SpriteSheet").getConstructors()[0];

        for(int depth = 3; depth <= 5; depth += 2)
        {
            // Two 8 by 1 frames; the sheet takes the second, whose pixels straddle byte edges.
            int[] values = depth == 3 ? new int[]{5, 0, 7, 2, 6, 1, 3, 4} : new int[]{17, 3, 30, 8, 1, 22, 31, 12};
            // Two 8-pixel frames at depth bits take depth bytes each, so the second frame starts
            // at byte depth, with the most significant bit first; at depth 3, pixel 2 uses frame
            // bits 6, 7 and 8, which straddle bytes 3 and 4.
            byte[] file = new byte[depth * 2];

            for(int i = 0; i < 8; ++i)
                for(int bit = 0; bit < depth; ++bit)
                    if((values[i] >> (depth - 1 - bit) & 1) != 0)
                        file[depth + (i * depth + bit) / 8] |= 0x80 >> ((i * depth + bit) % 8);

            // Each value is found as the one colour drawn see-through.
            for(int value : values)
            {
                // Each value gets its own sheet with that value drawn see-through; the values at
                // one depth are all different, so only the matching pixel must come out 0.
                Object frames = sheet.newInstance(new ByteArrayInputStream(file), null, (short)1, (short)1,
                    new byte[]{0}, new byte[]{(byte)value}, (byte)(16 | (depth - 2)), new short[]{8, 1});
                short[] pixels = ((short[][])frames.getClass().getField("pixels").get(frames))[0];

                for(int i = 0; i < 8; ++i)
                    assertEquals(values[i] == value, pixels[i] == 0);
            }
        }
    }

    /** Opens the stage results (9) or the standings (10) with rider 1's time, and draws them. */
    private static void showResults(int state, int time) throws Exception
    {
        // Rider 1's stage time and total are both set so either screen reads the same time; paint
        // draws the screen before the caller checks the records.
        synchronized(Game.get("DakarCanvas", "instance"))
        {
            ((int[][])Game.get("DakarCanvas", "stageTimes"))[0][0] = time;
            ((int[])Game.get("DakarCanvas", "riderScores"))[0] = time;
            Game.call("setScreen", new Class<?>[]{byte.class}, (byte)state);
            Game.call("paint", new Class<?>[]{Graphics.class}, Game.screen());
        }
    }

    private static void sortRiders(int stage) throws Exception
    {
        Game.call("sortRiders", new Class<?>[]{byte.class}, (byte)stage);
    }

    /** Restarts the race at one stage's start position, as startStage places the vehicle. */
    private static void startAt(int stage, int route) throws Exception
    {
        // The fields are set under the canvas lock so that no frame runs on them half set;
        // screenState 4 and a status of 0 for rider 1 come before startStage, and routeSel comes
        // after it.
        synchronized(Game.get("DakarCanvas", "instance"))
        {
            Game.setCanvas("stageIdx", (byte)stage);
            Game.setCanvas("screenState", (byte)4);
            ((byte[])Game.get("DakarCanvas", "riderStatus"))[0] = 0;
            Game.call("startStage", new Class<?>[0]);
            Game.setCanvas("routeSel", (byte)route);
            // starts holds six shorts for each stage, an x and a y for each route, so stage 2
            // route 1 reads entries 14 and 15.
            short[] starts = (short[])Game.canvas("startPositions");
            Object vehicle = Game.get("DakarCanvas", "vehicle");
            vehicle.getClass().getMethod("startAt", int.class, int.class).invoke(vehicle,
                (int)starts[stage * 6 + route * 2], (int)starts[stage * 6 + route * 2 + 1]);
            Game.put("DakarCanvas", "animFrame", 0);
            Game.placeVehicle(starts[stage * 6 + route * 2 + 1]);
        }
    }

    /** Whether a vehicle at spot stays between the route's walls and has no opponent just ahead. */
    private static boolean clear(int[][] opponents, int spot, int y)
    {
        // An opponent blocks a spot when its 0x8000 flag is set, it lies from 260 px ahead to 26
        // px behind, and it is under 30 px to the side.
        for(int i = 0; i < 4; ++i)
            if((opponents[i][0] & 0x8000) != 0 && opponents[i][2] < y + 26 && opponents[i][2] > y - 260 &&
                    Math.abs(opponents[i][1] - spot) < 30)
                return false;

        // With walls at 552 and 744 and a 24 px vehicle, the spot must keep x mod 768 between 555
        // and 717, which is 3 px inside each limit.
        return spot % 768 > 555 && spot % 768 < 717;
    }

    /**
     * A rider who keeps clear of the opponents: it aims at the spot of the route nearest to it
     * with none ahead, and steers 45 degrees toward it.
     */
    private static void drive() throws Exception
    {
        int[][] opponents = (int[][])Game.get("Vehicle", "opponents");

        for(int frame = 0; !(Boolean)Game.vehicle("finished"); ++frame)
        {
            // The 800-frame bound makes a vehicle that never finishes fail the test instead of
            // looping forever.
            assertTrue("no finish", frame < 800);
            int x = ((Number)Game.vehicle("posX")).intValue() >> 16;
            int y = ((Number)Game.vehicle("posY")).intValue() >> 16;
            int target = x;

            // Spots are tried 4 px further out each step, left before right at each distance, so a
            // tie goes left; when none is clear within 196 px the target stays x.
            for(int distance = 0; distance < 200; distance += 4)
            {
                if(clear(opponents, x - distance, y))
                {
                    target = x - distance;
                    break;
                }

                if(clear(opponents, x + distance, y))
                {
                    target = x + distance;
                    break;
                }
            }

            // want is 2 to the right, 14 to the left and 0 straight, with 6 px of slack; for
            // direction 14 and want 2, turn is (2 - 14 + 16) % 16 = 4, under 8, so key 2 is held;
            // for direction 2 and want 14, turn is 12, so key 1 is held.
            int want = target > x + 6 ? 2 : (target < x - 6 ? 14 : 0);
            int turn = (want - ((Number)Game.vehicle("direction")).intValue() + 16) % 16;
            Game.hold(turn == 0 ? 0 : (turn < 8 ? 2 : 1), 1);
        }
    }
}
