package dakar;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Drives the game as the README starts it: MicroEmulator (headless here) loads MainClass with its
 * MIDlet class loader, and keys go in as key codes. The game's classes belong to that loader, so
 * they are reached by reflection, by name.
 */
final class Game
{
    private static boolean started;
    private static Image screen;

    private Game()
    {
    }

    /** Starts the MIDlet afresh in a new class loader; fresh also clears the record stores. */
    static synchronized void start(boolean fresh) throws Exception
    {
        if(!started)
        {
            Headless.main(new String[]{"--resizableDevice", "176", "208", "--propertiesjad",
                "src/main/jad/dakar.jad", "dakar.MainClass"});
            started = true;
            MIDletBridge.getRecordStoreManager().deleteStores();
        }

        if(fresh)
            MIDletBridge.getRecordStoreManager().deleteStores();

        ((Common)MIDletBridge.getMicroEmulator()).initMIDlet(true);
        waitFor(() -> display() != null && display().getCurrent() == get("DakarCanvas", "instance"));
    }

    /** From the title screen through loading to the main menu. */
    static void toMenu() throws Exception
    {
        ready();
        key(-5);
        waitFor(() -> state() == 1 && mode() == 1);
        ready();
    }

    /** From the menu into the first stage's race, with one or two riders. */
    static void toRace(int riders) throws Exception
    {
        key(-5);

        if(riders == 2)
            key(-4);

        key(-5);
        waitFor(() -> state() == 3);
        nextScreen(4);
    }

    /**
     * A screen takes keys only after its first 4 frames: this waits for them, then draws the
     * screen once here, so that a fault in drawing it fails the test.
     */
    static void ready() throws Exception
    {
        waitFor(() -> getInt("DakarCanvas", "animFrame") > 4);
        call("paint", new Class<?>[]{Graphics.class}, screen());
    }

    /** A 176 by 208 image to draw screens on, made once the emulator's graphics are in place. */
    static Graphics screen()
    {
        if(screen == null)
            screen = Image.createImage(176, 208);

        return screen.getGraphics();
    }

    /** Presses select once the screen takes keys, and waits for the given screen. */
    static void nextScreen(int state) throws Exception
    {
        ready();
        key(-5);
        waitFor(() -> state() == state);
    }

    static Class<?> type(String name) throws Exception
    {
        return MIDletBridge.getCurrentMIDlet().getClass().getClassLoader().loadClass("dakar." + name);
    }

    /** A static field of a game class. */
    static Object get(String type, String name) throws Exception
    {
        return field(type(type), name).get(null);
    }

    static void put(String type, String name, Object value) throws Exception
    {
        field(type(type), name).set(null, value);
    }

    static int getInt(String type, String name) throws Exception
    {
        return ((Number)get(type, name)).intValue();
    }

    /** A field of the canvas. */
    static Object canvas(String name) throws Exception
    {
        return field(type("DakarCanvas"), name).get(get("DakarCanvas", "instance"));
    }

    static void setCanvas(String name, Object value) throws Exception
    {
        field(type("DakarCanvas"), name).set(get("DakarCanvas", "instance"), value);
    }

    /** A field of the running MIDlet. */
    static Object midlet(String name) throws Exception
    {
        return field(type("MainClass"), name).get(get("MainClass", "instance"));
    }

    /** A field of the rider's vehicle. */
    static Object vehicle(String name) throws Exception
    {
        return field(type("Vehicle"), name).get(get("DakarCanvas", "vehicle"));
    }

    static void setVehicle(String name, Object value) throws Exception
    {
        field(type("Vehicle"), name).set(get("DakarCanvas", "vehicle"), value);
    }

    static int state() throws Exception
    {
        return ((Number)canvas("screenState")).intValue();
    }

    static int mode() throws Exception
    {
        return ((Number)canvas("screenMode")).intValue();
    }

    /** Calls a method of the canvas, under its lock as the frame loop does. */
    static Object call(String name, Class<?>[] types, Object... args) throws Exception
    {
        Object canvas = get("DakarCanvas", "instance");
        Method method = canvas.getClass().getDeclaredMethod(name, types);
        method.setAccessible(true);

        synchronized(canvas)
        {
            return method.invoke(canvas, args);
        }
    }

    static DisplayAccess display()
    {
        return MIDletBridge.getMIDletAccess() == null ? null : MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static void press(int code) throws Exception
    {
        display().keyPressed(code);
        settle();
    }

    static void release(int code) throws Exception
    {
        display().keyReleased(code);
        settle();
    }

    static void key(int code) throws Exception
    {
        display().keyPressed(code);
        display().keyReleased(code);
        settle();
    }

    /** Waits until the display's event queue has handled all that was put in before. */
    private static void settle() throws Exception
    {
        CountDownLatch latch = new CountDownLatch(1);
        display().getDisplay().callSerially(latch::countDown);
        latch.await(5, TimeUnit.SECONDS);
    }

    interface Check
    {
        boolean ok() throws Exception;
    }

    /** Waits up to 20 s while the game's own frame loop runs. */
    static void waitFor(Check check) throws Exception
    {
        for(long end = System.currentTimeMillis() + 20000; !check.ok(); Thread.sleep(20))
            if(System.currentTimeMillis() > end)
                throw new AssertionError("the game did not get there in time");
    }

    /**
     * Runs frames on this thread rather than waiting 115 ms for each: tick, then paint, under the
     * canvas lock as the game's loop runs them. That loop still runs between calls.
     */
    static void frames(int count) throws Exception
    {
        Object canvas = get("DakarCanvas", "instance");
        Method tick = canvas.getClass().getDeclaredMethod("tick");
        Method paint = canvas.getClass().getDeclaredMethod("paint", Graphics.class);
        tick.setAccessible(true);
        paint.setAccessible(true);

        synchronized(canvas)
        {
            for(int i = 0; i < count; ++i)
            {
                tick.invoke(canvas);
                paint.invoke(canvas, screen());
            }
        }
    }

    /** Runs frames until the check holds, at most limit of them. */
    static void framesUntil(int limit, Check check) throws Exception
    {
        for(int i = 0; !check.ok(); ++i)
        {
            if(i == limit)
                throw new AssertionError("not reached in " + limit + " frames");

            frames(1);
        }
    }

    /**
     * Runs frames with DakarCanvas.heldKey set as a held key sets it, with no frame of the game's
     * own loop in between, so the vehicle turns exactly count times.
     */
    static void hold(int heldKey, int count) throws Exception
    {
        synchronized(get("DakarCanvas", "instance"))
        {
            put("DakarCanvas", "heldKey", (byte)heldKey);
            frames(count);
            put("DakarCanvas", "heldKey", (byte)0);
        }
    }

    /** Runs frames up to the given frame of the screen; the game's loop takes it on from there. */
    static void fastForward(int animFrame) throws Exception
    {
        framesUntil(1000, () -> getInt("DakarCanvas", "animFrame") >= animFrame);
    }

    /** Moves the vehicle to y on its route, with the camera following, as startStage places it. */
    static void placeVehicle(int y) throws Exception
    {
        Object canvas = get("DakarCanvas", "instance");

        synchronized(canvas)
        {
            setVehicle("posY", y << 16);
            call("updateCamera", new Class<?>[0]);
            put("DakarCanvas", "prevWorldX", get("DakarCanvas", "worldX"));
            put("DakarCanvas", "prevWorldY", get("DakarCanvas", "worldY"));
            put("DakarCanvas", "redrawAll", true);
        }
    }

    /** Drives the stage's end from near the finish, up to its results. */
    static void finishStage() throws Exception
    {
        Game.fastForward(21);
        Game.placeVehicle(700);
        Game.framesUntil(40, () -> (Boolean)Game.vehicle("finished"));
        Game.fastForward(38);
        Game.waitFor(() -> Game.state() == 9);
    }

    /** Empties the rider's allowance once the race is under way. */
    static void runOutOfTime(int rider) throws Exception
    {
        Game.fastForward(25);
        ((int[])Game.get("DakarCanvas", "riderTimeLeft"))[rider] = 1;
        Game.frames(1);
        org.junit.Assert.assertEquals(1, ((byte[])Game.get("DakarCanvas", "riderStatus"))[rider]);
        Game.fastForward(48);
    }

    private static Field field(Class<?> type, String name) throws Exception
    {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
