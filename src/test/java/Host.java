import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * MicroEmulator without a window, as its own headless launcher sets it up: a 128x128 resizable
 * device, record stores in memory, the game's classes from the class path. start() runs the
 * MIDlet as the emulator does; create() builds it without starting its thread, and step() then
 * runs one pass of the game loop (update, then paint into an image) at a clock the test moves.
 */
final class Host {
    static Common emulator;
    static GameMidlet midlet;
    static GameScreen screen;
    static Image frame;
    /**
     * The clock only moves by frameDelay per step, so the game's timing depends on passes, not on
     * wall time.
     */
    static long clock = System.currentTimeMillis();

    private static void device() {
        EmulatorContext context = new EmulatorContext() {
            // NoUiDisplayComponent gives the emulator a display with no window.
            private DisplayComponent display = new NoUiDisplayComponent();
            private InputMethod input = new J2SEInputMethod();
            private DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private FontManager fonts = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() {
                return display;
            }

            public InputMethod getDeviceInputMethod() {
                return input;
            }

            public DeviceDisplay getDeviceDisplay() {
                return deviceDisplay;
            }

            public FontManager getDeviceFontManager() {
                return fonts;
            }

            public java.io.InputStream getResourceAsStream(String name) {
                // Resources come from the MIDlet class's loader, which here is the class path.
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }

            // Platform requests are refused, so nothing outside the emulator is opened.
            public boolean platformRequest(String url) {
                return false;
            }
        };
        emulator = new Common(context);
        // These are the launcher's options: the system class loader, record stores in memory, a
        // 128x128 resizable device, and the MIDlet class to run.
        emulator.initParams(new ArrayList(Arrays.asList(new String[] {"--usesystemclassloader", "--rms", "memory",
                "--resizableDevice", "128", "128", "GameMidlet"})), null, J2SEDevice.class);
        // The frame has the device's size, so pixel() reads the same coordinates the game paints.
        frame = Image.createImage(128, 128);
    }

    static void start() {
        device();
        emulator.initMIDlet(true);
    }

    static void create() throws Exception {
        device();
        // The MIDlet is built on this thread, so this thread needs a MIDlet context before the
        // record stores and the MIDlet are set up.
        MIDletBridge.setThreadMIDletContext(new MIDletContext());
        MIDletBridge.getRecordStoreManager().init(MIDletBridge.getMicroEmulator());
        midlet = new GameMidlet();
        screen = (GameScreen) field(GameMidlet.class, "gameView");
        // The test runs the loop itself: a resume must not start the game's thread.
        java.lang.reflect.Field started = GameScreen.class.getDeclaredField("started");
        started.setAccessible(true);
        started.setBoolean(screen, true);
        GameMidlet.display.setCurrent(screen);
        // Resources are loaded before the first pass, as the game's thread would do before
        // looping.
        call("loadResources");
        step();
    }

    /** Creates the MIDlet and picks English on the language screen. */
    static void english() throws Exception {
        create();
        // State 2 is the language screen. Fire on its first entry picks English, and state 5 is
        // the main menu.
        reach(2, 400);
        press(-5);
        reach(5, 400);
    }

    /** Starts a stage from the game menu, as "play" does with that stage saved in the slot. */
    static void play(int stage) throws Exception {
        // The game menu has to be current first. The stage byte then goes where "play" reads it
        // for the slot.
        GameScreen.enterMenu(9);
        GameScreen.saveData[GameScreen.saveSlot * 16] = (byte) stage;
        GameScreen.startGameScene();
        step();
    }

    /** Places a unit of the type on the map, offset from the controlled unit. */
    static PlayerUnit put(int type, int dx, int dy) {
        // Offsets are from Level.controlled, which is the player on foot or the vehicle.
        PlayerUnit unit = PlayerUnit.create(Level.controlled.x + dx, Level.controlled.y + dy, type);
        // Without placing it in the tile that covers its position, the unit would be neither
        // updated nor drawn.
        Level.tileAtSprite(unit).place(unit);
        return unit;
    }

    /** Holds a key down for a number of passes of the loop. */
    static void hold(int keyCode, int passes) throws Exception {
        screen.keyPressed(keyCode);
        steps(passes);
        screen.keyReleased(keyCode);
        // One more pass lets the game see the release before the next key.
        step();
    }

    /**
     * This machine has no sound device: each of SoundManager's slots gets a player that notes
     * what it is asked to do, as "slot:method", in the vector returned.
     */
    static Vector recordSounds() throws Exception {
        final Vector played = new Vector();
        // The players are read from the game's own SoundManager, so its calls reach the proxies.
        Player[] players = (Player[]) field(SoundManager.class, "players", GameScreen.soundManager);
        for (int i = 0; i < players.length; i++) {
            final int slot = i;
            players[i] = (Player) Proxy.newProxyInstance(Player.class.getClassLoader(), new Class[] {Player.class},
                    new InvocationHandler() {
                        public Object invoke(Object proxy, Method method, Object[] args) {
                            played.addElement(slot + ":" + method.getName());
                            // Methods returning long get 0, since a proxy may not return null for
                            // a primitive. Every other call gets null.
                            return method.getReturnType() == long.class ? (Object) new Long(0) : null;
                        }
                    });
        }
        return played;
    }

    static Object field(Class type, String name) throws Exception {
        return field(type, name, null);
    }

    /**
     * A null owner reads a static field.
     */
    static Object field(Class type, String name, Object owner) throws Exception {
        java.lang.reflect.Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    static void call(String name) throws Exception {
        Method method = GameScreen.class.getDeclaredMethod(name);
        method.setAccessible(true);
        method.invoke(screen);
    }

    /** One pass of GameScreen.run's loop. */
    static void step() throws Exception {
        // The loop times itself from frameStartTime, so it is fed the test's clock instead of the
        // real one.
        GameScreen.frameStartTime = clock;
        call("update");
        Graphics graphics = frame.getGraphics();
        screen.paint(graphics);
        clock += GameScreen.frameDelay;
    }

    static void steps(int count) throws Exception {
        for (int i = 0; i < count; i++) {
            step();
        }
    }

    /** Presses a key (a phone key code) for one pass of the loop. */
    static void press(int keyCode) throws Exception {
        screen.keyPressed(keyCode);
        step();
        screen.keyReleased(keyCode);
        step();
    }

    /** Steps until the menus reach the state, for at most the given number of passes. */
    static boolean reach(int state, int passes) throws Exception {
        // The state is checked before each pass, so this returns true without stepping if the
        // menus are already there.
        for (int i = 0; i < passes && !at(state); i++) {
            step();
        }
        return at(state);
    }

    private static boolean at(int state) {
        // Only scene 0 is the menus, and a screen still in its transition does not count as
        // reached.
        return GameScreen.currentScene == 0 && GameScreen.menuScene.state == state && !GameScreen.menuScene.transitioning;
    }

    /** The colour of a pixel of the last frame painted. */
    static int pixel(int x, int y) {
        int[] rgb = new int[1];
        frame.getRGB(rgb, 0, 1, x, y, 1, 1);
        // The mask drops the alpha byte, leaving 0xRRGGBB.
        return rgb[0] & 0xffffff;
    }
}
