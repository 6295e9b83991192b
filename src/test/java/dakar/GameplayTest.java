/*
 * Plays the game in the emulator by sending key codes and reading the game's private fields
 * through the Game helper, with one scenario for each test. Each test begins with Game.start, and
 * most then reach the main menu with Game.toMenu before pressing keys. Calling Game.start(false)
 * part way through a test checks what the settings store kept. Game.ready and Game.waitFor come
 * before reads of state that the game changes on later frames. The score upload test runs a
 * separate score server process and reads back what it received.
 */
package dakar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** One test for each thing a player does, played through the keys. */
public class GameplayTest
{
    /**
     * Negative key codes for the two soft keys, select and the four arrows, as these tests send
     * them to the canvas.
     */
    private static final int LEFT_SOFT = -6;
    private static final int RIGHT_SOFT = -7;
    private static final int SELECT = -5;
    private static final int UP = -1;
    private static final int DOWN = -2;
    private static final int LEFT = -3;
    private static final int RIGHT = -4;

    @Test
    public void startShowsTitleThenLoadingThenMenu() throws Exception
    {
        Game.start(true);
        // Right after start the canvas is in state 7 with the intro music loaded; the test waits
        // for state 1 before it checks the loader's counter and sheets.
        assertEquals(7, Game.state());
        assertNotNull(Game.get("DakarCanvas", "introMusic"));
        Game.nextScreen(2);
        // One asset group a frame, the bar growing a fifth each time, then the menu bar.
        Game.waitFor(() -> Game.state() == 1);
        Game.ready();
        assertEquals(0, ((Number)Game.canvas("loadStep")).intValue());

        // Each sheet is asserted under its own name, so a failure message says which one is
        // missing.
        for(String sheet : new String[]{"bannerSheet", "tileSheetLow", "digitSheet", "progressSheet", "vehicleSheet"})
            assertNotNull(sheet, Game.get("DakarCanvas", sheet));

        assertEquals(1, Game.mode());
    }

    @Test
    public void menuScrollsRoundAndActivatesTheItemShown() throws Exception
    {
        Game.start(true);
        Game.toMenu();
        // The menu opens on item 2, and the three RIGHT presses wrap 2, 3, 4, 0, so there are five
        // items; LEFT from 0 then wraps to 4.
        assertEquals(2, ((Number)Game.canvas("menuItem")).intValue());
        Game.key(RIGHT);
        Game.key(RIGHT);
        Game.key(RIGHT);
        assertEquals(0, ((Number)Game.canvas("menuItem")).intValue());
        Game.key(LEFT);
        assertEquals(4, ((Number)Game.canvas("menuItem")).intValue());
        // Two more LEFT presses go 4, 3, 2, and LEFT_SOFT activates item 2, the new game.
        Game.key(LEFT);
        Game.key(LEFT);
        Game.key(LEFT_SOFT);
        // New game opens its own strip: one rider, two riders, back.
        assertEquals(2, ((Number)Game.canvas("menuCategory")).intValue());
        Game.key(LEFT);
        Game.key(SELECT);
        assertEquals(0, ((Number)Game.canvas("menuCategory")).intValue());
    }

    @Test
    public void recordsPagesResetWhatTheyShowAndSaveAtOnce() throws Exception
    {
        Game.start(true);
        Game.toMenu();
        // The array is the midlet's own, so writing into it changes what the records pages show;
        // saveSettings stores these values before the pages open.
        int[] records = (int[])Game.get("MainClass", "records");
        records[0] = 1000;
        records[4] = 2000;
        Game.put("MainClass", "bestScore", 999);
        saveSettings();
        // From item 2, two LEFT presses reach item 0, which opens mode 0.
        Game.key(LEFT);
        Game.key(LEFT);
        Game.key(SELECT);
        assertEquals(0, Game.mode());
        // Every key on these pages redraws the page, which then takes keys after 4 frames.
        Game.ready();
        Game.key(LEFT_SOFT);
        // LEFT_SOFT on the first page resets records[0] to 52000 and leaves the overall record
        // records[4] at 2000.
        assertEquals(52000, records[0]);
        assertEquals(2000, records[4]);
        Game.ready();
        // DOWN turns to the second page, where LEFT_SOFT resets the overall record and the best
        // score.
        Game.key(DOWN);
        assertEquals(1, ((Number)Game.canvas("pageIndex")).intValue());
        Game.ready();
        Game.key(LEFT_SOFT);
        Game.ready();
        Game.key(RIGHT_SOFT);
        assertEquals(1, Game.mode());

        // A restart without a fresh store shows the resets were saved straight away: the overall
        // record is 52000 + 56000 + 72000 + 70000 = 250000 and the best score is 0.
        Game.start(false);
        records = (int[])Game.get("MainClass", "records");
        assertEquals(52000, records[0]);
        assertEquals(52000 + 56000 + 72000 + 70000, records[4]);
        assertEquals(0, Game.getInt("MainClass", "bestScore"));
    }

    @Test
    public void helpTurnsNinePagesAndGoesBack() throws Exception
    {
        Game.start(true);
        Game.toMenu();
        // LEFT from item 2 gives item 1, the help.
        Game.key(LEFT);
        Game.key(SELECT);
        assertEquals(2, Game.mode());

        // Each page is drawn on its first frame, the vehicle pages included.
        for(int page = 1; page < 11; ++page)
        {
            Game.ready();
            Game.key(DOWN);
        }

        // Ten DOWN presses from page 0 stop at page 8, the last of nine, so turning stops at the
        // end instead of wrapping; UP then goes back one page.
        assertEquals(8, ((Number)Game.canvas("pageIndex")).intValue());
        Game.ready();
        Game.key(UP);
        assertEquals(7, ((Number)Game.canvas("pageIndex")).intValue());
        Game.ready();
        Game.key(RIGHT_SOFT);
        assertEquals(1, Game.mode());
    }

    @Test
    public void optionsSoundAndSavedSettingsSurviveARestart() throws Exception
    {
        Game.start(true);
        Game.toMenu();
        // RIGHT from item 2 gives item 3, whose strip is category 1; the first SELECT there sets
        // soundOn to 0.
        Game.key(RIGHT);
        Game.key(SELECT);
        assertEquals(1, ((Number)Game.canvas("menuCategory")).intValue());
        Game.key(SELECT);
        assertEquals(0, ((Number)Game.midlet("soundOn")).intValue());
        ((int[])Game.get("MainClass", "records"))[1] = 12345;
        Game.put("MainClass", "bestScore", 777);
        Game.key(RIGHT);
        Game.key(SELECT);
        assertEquals(0, ((Number)Game.canvas("menuCategory")).intValue());

        Game.start(false);
        assertEquals(0, ((Number)Game.midlet("soundOn")).intValue());
        assertEquals(12345, ((int[])Game.get("MainClass", "records"))[1]);
        assertEquals(777, Game.getInt("MainClass", "bestScore"));
    }

    @Test
    public void oneRiderRacesFourStagesToTheScoreBanner() throws Exception
    {
        Game.start(true);
        Game.toMenu();
        Game.toRace(1);

        for(int stage = 0; stage < 4; ++stage)
        {
            if(stage > 0)
                Game.nextScreen(4);

            Game.finishStage();
            // A short run beats the stage record, which the results store.
            int time = ((int[][])Game.get("DakarCanvas", "stageTimes"))[0][stage];
            int[] records = (int[])Game.get("MainClass", "records");
            int index = stage;
            Game.waitFor(() -> records[index] == time);
            Game.nextScreen(10);
            // Stages 0 to 2 go on through screen 3 to the next stage; after the fourth, screens 8
            // and then 1 leave the game in mode 5.
            Game.nextScreen(stage < 3 ? 3 : 8);
        }

        Game.nextScreen(1);
        assertEquals(5, Game.mode());
    }

    @Test
    public void twoRidersTakeTurnsUntilBothAreOut() throws Exception
    {
        Game.start(true);
        Game.toMenu();
        Game.toRace(2);
        // runOutOfTime(0) runs out rider 1's clock on the first stage.
        Game.runOutOfTime(0);
        // Rider 1 is out: every stage time of theirs is 200000, and rider 2 races the stage.
        Game.waitFor(() -> Game.state() == 3);
        assertEquals(1, Game.getInt("DakarCanvas", "activeRider"));
        // Even column 3, the last stage, holds 200000, although only stage 0 was raced.
        assertEquals(200000, ((int[][])Game.get("DakarCanvas", "stageTimes"))[0][3]);
        Game.nextScreen(4);
        Game.finishStage();
        // currentOrder keeps times in slots 0 to 2 and rider indices in 3 to 5, so a 0 in slot 5
        // puts rider 1, at 200000, last behind rider 2 and the reference.
        assertEquals(0, ((int[])Game.get("DakarCanvas", "currentOrder"))[5]);
        Game.nextScreen(10);
        // The next stage is rider 2's alone; when their time runs out too, the game ends.
        Game.nextScreen(3);
        // Rider 1 is out, so activeRider stays 1 on the next stage.
        assertEquals(1, Game.getInt("DakarCanvas", "activeRider"));
        Game.nextScreen(4);
        Game.runOutOfTime(1);
        Game.waitFor(() -> Game.state() == 1);
        assertEquals(1, Game.mode());
    }

    @Test
    public void raceSteersScrollsMeetsOpponentsAndShowsSigns() throws Exception
    {
        Game.start(true);
        Game.toMenu();
        Game.toRace(1);
        Game.ready();
        // The keys hold the steering and fire keys; the vehicle waits for the start.
        Game.press(RIGHT);
        // heldKey reads 2 for RIGHT, 1 for key code 52 and 3 for key code 53, and 0 again once
        // every key is up.
        assertEquals(2, Game.getInt("DakarCanvas", "heldKey"));
        Game.release(RIGHT);
        Game.press(52);
        assertEquals(1, Game.getInt("DakarCanvas", "heldKey"));
        Game.release(52);
        Game.press(53);
        assertEquals(3, Game.getInt("DakarCanvas", "heldKey"));
        Game.release(53);
        assertEquals(0, Game.getInt("DakarCanvas", "heldKey"));

        int worldY = Game.getInt("DakarCanvas", "worldY");
        // The vehicle waits for the start, so fastForward(21) and eight frames pass before any key
        // is held.
        Game.fastForward(21);
        Game.frames(8);
        Game.hold(2, 2);
        // hold takes heldKey values: holding 2 turns direction to 2 with targetAngle 160, and
        // holding 1 turns it back to 0.
        assertEquals(2, ((Number)Game.vehicle("direction")).intValue());
        assertEquals(160, ((Number)Game.vehicle("targetAngle")).intValue());
        Game.hold(1, 2);
        assertEquals(0, ((Number)Game.vehicle("direction")).intValue());
        Game.frames(10);
        // After ten more frames worldY has dropped by more than 200, the clock is below 90000 and
        // progress is below 22528.
        assertTrue(Game.getInt("DakarCanvas", "worldY") < worldY - 200);
        assertTrue(((int[])Game.get("DakarCanvas", "riderTimeLeft"))[0] < 90000);
        assertTrue(((Number)Game.vehicle("progress")).intValue() < 22528);
        // The first cell entered has a sign on every route.
        assertTrue((Boolean)Game.get("DakarCanvas", "showIcon"));

        int[][] opponents = (int[][])Game.get("Vehicle", "opponents");
        int y = ((Number)Game.vehicle("posY")).intValue() >> 16;

        // The opponents are rewritten while the canvas instance's lock is held, so the next frame
        // sees every change at once; at least one opponent must already have its 0x8000 flag set.
        synchronized(Game.get("DakarCanvas", "instance"))
        {
            assertTrue(((opponents[0][0] | opponents[1][0] | opponents[2][0] | opponents[3][0]) & 0x8000) != 0);
            // One in the way slows the rider; one left behind is set out ahead again.
            opponents[0][0] = 0x8000;
            opponents[0][1] = ((Number)Game.vehicle("posX")).intValue() >> 16;
            opponents[0][2] = y - 30;
            opponents[1][2] = y + 300;
            Game.frames(1);
        }

        // After that frame the speed is at most 8, and opponent 1 has been moved ahead of the
        // vehicle.
        assertTrue(((Number)Game.vehicle("speed")).intValue() <= 8);
        assertTrue(opponents[1][2] < y);

        // Once placeVehicle(700) lets the vehicle finish within 40 frames, progress is 0 and
        // worldY stays put over three more frames.
        Game.placeVehicle(700);
        Game.framesUntil(40, () -> (Boolean)Game.vehicle("finished"));
        assertEquals(0, ((Number)Game.vehicle("progress")).intValue());
        worldY = Game.getInt("DakarCanvas", "worldY");
        Game.frames(3);
        assertEquals(worldY, Game.getInt("DakarCanvas", "worldY"));
    }

    @Test
    public void pauseMenuContinuesOrLeavesAndOpensWhenHidden() throws Exception
    {
        Game.start(true);
        Game.toMenu();
        Game.toRace(1);
        Game.ready();
        // LEFT_SOFT opens the pause menu; animFrame is unchanged after 400 ms, so frames have
        // stopped.
        Game.key(LEFT_SOFT);
        assertNotEquals(0, Game.getInt("DakarCanvas", "pauseState"));
        int frame = Game.getInt("DakarCanvas", "animFrame");
        Thread.sleep(400);
        assertEquals(frame, Game.getInt("DakarCanvas", "animFrame"));
        // DOWN moves menuSelect to 1, and UP goes back to 0, which continues the race in state 4.
        Game.key(DOWN);
        assertEquals(1, Game.getInt("DakarCanvas", "menuSelect"));
        Game.key(UP);
        Game.key(SELECT);
        assertEquals(0, Game.getInt("DakarCanvas", "pauseState"));
        assertEquals(4, Game.state());

        // Pausing the midlet through the emulator opens the same menu; DOWN and then RIGHT_SOFT
        // leave the race for state 1.
        MIDletBridge.getMIDletAccess().pauseApp();
        assertNotEquals(0, Game.getInt("DakarCanvas", "pauseState"));
        Game.key(DOWN);
        Game.key(RIGHT_SOFT);
        Game.waitFor(() -> Game.state() == 1);
    }

    @Test
    public void scoreGoesToTheServerAfterNameAndCodeEntry() throws Exception
    {
        // The java launcher runs the server from its single source file; the test reads that
        // process's output up to the first newline before it talks to it.
        Process server = new ProcessBuilder("java", "stubs/scoreserver/ScoreServer.java").start();

        try
        {
            // The stand-in prints a line once it listens.
            while(server.getInputStream().read() != '\n')
            {
            }

            Game.start(true);
            Game.toMenu();
            showBanner(4321);
            Game.key(RIGHT_SOFT);
            // The server does not know the player: name entry, then code entry.
            assertEquals(3, Game.mode());
            // In name entry DOWN turns the first letter from A to B and SELECT confirms BAAAA; in
            // code entry UP turns the first digit from 0 to 9.
            Game.ready();
            Game.key(DOWN);
            Game.key(SELECT);
            assertEquals(4, Game.mode());
            Game.ready();
            Game.key(UP);
            Game.key(SELECT);
            Game.waitFor(() -> Game.mode() == 1);
            // messageId 5 follows an accepted upload, and both the best score and the server's
            // list show 4321.
            assertEquals(5, Game.getInt("DakarCanvas", "messageId"));
            assertEquals(4321, Game.getInt("MainClass", "bestScore"));
            assertEquals("BAAAA 4321\n", scores());

            showBanner(5000);
            // The player is now known, so SELECT on the banner sends 5000 without asking for a
            // name or code.
            Game.key(SELECT);
            assertEquals(5, Game.getInt("DakarCanvas", "messageId"));
            assertEquals("BAAAA 5000\n", scores());

            showBanner(6000);
            // LEFT_SOFT closes the banner without sending, so bestScore stays 5000.
            Game.key(LEFT_SOFT);
            assertEquals(1, Game.mode());
            assertEquals(5000, Game.getInt("MainClass", "bestScore"));

            // After a restart the same name with another code is refused.
            Game.start(false);
            Game.toMenu();
            // This time the code digit stays 0 instead of 9, so the server refuses it with
            // messageId 6 and keeps 5000.
            showBanner(6000);
            Game.key(RIGHT_SOFT);
            Game.ready();
            Game.key(DOWN);
            Game.key(SELECT);
            Game.ready();
            Game.key(SELECT);
            Game.waitFor(() -> Game.mode() == 1);
            assertEquals(6, Game.getInt("DakarCanvas", "messageId"));
            assertEquals("BAAAA 5000\n", scores());
        }
        finally
        {
            // The process is stopped and waited for, so the upload below finds nothing listening.
            server.destroy();
            server.waitFor();
        }

        // With the server gone the upload fails, which also shows messageId 6 and returns to mode
        // 1.
        showBanner(7000);
        Game.key(RIGHT_SOFT);
        assertEquals(6, Game.getInt("DakarCanvas", "messageId"));
        assertEquals(1, Game.mode());
    }

    @Test
    public void quitEndsTheMidlet() throws Exception
    {
        Game.start(true);
        Game.toMenu();
        // The midlet is taken before quitting so the wait can tell when the emulator has moved to
        // another; RIGHT twice from item 2 selects item 4.
        Object midlet = MIDletBridge.getCurrentMIDlet();
        Game.key(RIGHT);
        Game.key(RIGHT);
        Game.key(SELECT);
        Game.waitFor(() -> MIDletBridge.getCurrentMIDlet() != midlet);
        assertFalse(MIDletBridge.getCurrentMIDlet().getClass().getName().startsWith("dakar"));
    }

    /** The score banner as the final results open it on the menu. */
    static void showBanner(int score) throws Exception
    {
        // The four fields are set under the canvas lock so that a frame sees them change together;
        // messageId and animFrame start the banner from its beginning.
        synchronized(Game.get("DakarCanvas", "instance"))
        {
            Game.put("DakarCanvas", "score", score);
            Game.put("DakarCanvas", "messageId", (byte)0);
            Game.put("DakarCanvas", "animFrame", 0);
            Game.setCanvas("screenMode", (byte)5);
        }

        Game.ready();
    }

    private static void saveSettings() throws Exception
    {
        Object midlet = Game.get("MainClass", "instance");
        // saveSettings is a public method of the midlet that takes one byte; 0 is passed.
        midlet.getClass().getMethod("saveSettings", byte.class).invoke(midlet, (byte)0);
    }

    private static String scores() throws Exception
    {
        // Reads the server's whole score list as UTF-8 text, where each stored name appears with a
        // space, its score and a newline.
        HttpURLConnection connection = (HttpURLConnection)new URL("http://localhost:8765/score").openConnection();

        try(InputStream in = connection.getInputStream())
        {
            return new String(in.readAllBytes(), "UTF-8");
        }
    }
}
