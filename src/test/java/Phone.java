/*
 * Test helper: starts the MIDlet in MicroEmulator headless, in this test JVM, and presses its keys
 * through the emulator's display as a player does. Surefire runs each test class in a JVM of its
 * own, so each class gets a freshly started phone.
 */
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

public class Phone {
    // Raw key codes of the phone, as stubs/device/device.xml sends them
    public static final int UP = -1;
    public static final int DOWN = -6;
    public static final int LEFT = -2;
    public static final int RIGHT = -5;
    public static final int SELECT = -20;
    public static final int SOFT_LEFT = -21;
    public static final int SOFT_RIGHT = -22;

    public interface Check {
        boolean ok();
    }

    static ByteArrayOutputStream out = new ByteArrayOutputStream();
    static MainMidlet midlet;
    static MenuCanvas menu;
    static GameData game;

    /**
     * Starts the MIDlet with the given device locale and, when not null, application properties
     * lines such as "Model: 0".
     */
    static void start(String locale, String properties) throws Exception {
        final PrintStream console = System.out;
        System.setOut(new PrintStream(new java.io.OutputStream() {
            public void write(int b) {
                out.write(b);
                console.write(b);
            }
        }, true));
        System.setProperty("microedition.locale", locale);
        Vector args = new Vector();
        args.addElement("--usesystemclassloader");
        if (properties != null) {
            File jad = File.createTempFile("fex", ".jad");
            jad.deleteOnExit();
            FileWriter writer = new FileWriter(jad);
            writer.write("MIDlet-Name: Fex\n" + properties + "\n");
            writer.close();
            args.addElement("--propertiesjad");
            args.addElement(jad.getPath());
        }
        args.addElement("MainMidlet");
        String[] list = new String[args.size()];
        args.copyInto(list);
        Headless.main(list);
        waitFor(() -> display().getCurrent() instanceof MenuCanvas, 10000);
        midlet = (MainMidlet) MIDletBridge.getCurrentMIDlet();
        menu = (MenuCanvas) display().getCurrent();
        game = menu.game;
    }

    static DisplayAccess display() {
        return (midlet == null ? MIDletBridge.getMIDletAccess() : MIDletBridge.getMIDletAccess(midlet)).getDisplayAccess();
    }

    static Object current() {
        return display().getCurrent();
    }

    static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    // Waits until the emulator's event thread has handled what was sent before
    static void sync() {
        final boolean[] done = { false };
        display().getDisplay().callSerially(() -> done[0] = true);
        waitFor(() -> done[0], 3000);
    }

    static void press(int key) {
        display().keyPressed(key);
        sync();
        pause(50);
        display().keyReleased(key);
        sync();
        pause(100);
    }

    static void type(String digits) {
        for (int i = 0; i < digits.length(); i++) {
            press(digits.charAt(i));
        }
    }

    static void hold(int key, long ms) {
        display().keyPressed(key);
        sync();
        pause(ms);
        display().keyReleased(key);
        sync();
        pause(100);
    }

    // Waits for the check, then for the game's step in progress to end
    static boolean waitFor(Check check, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            pause(20);
        }
        if (game != null) {
            synchronized (game) {
                return true;
            }
        }
        return true;
    }

    // Back to the top menu with no game, as after a game over
    static void home() {
        midlet.restartGame();
        menu.resetCursors();
        waitFor(() -> current() == menu, 3000);
    }

    // Moves the menu cursor onto the entry showing item id and selects it
    static void choose(int id) {
        int[] row = menu.menus[menu.menuIndex];
        while (row[menu.cursors[menu.menuIndex]] != id) {
            press(DOWN);
        }
        press(SELECT);
    }

    // Starts a new game at the given level from the top menu and waits for its start screen
    static void startLevel(int level) {
        home();
        game.setSelected(level);
        choose(1);
        waitFor(() -> GameData.gameState == 3 && GameData.currentWalker != null, 5000);
    }

    // Puts Fex in a room at a point, as a door does
    static void place(int room, int x, int y) {
        synchronized (game) {
            SlotSprite fex = GameData.currentWalker;
            fex.stage.removeWalker(fex);
            GameData.stages[room].addWalker(fex);
            fex.setRefPixelPosition(x, y);
        }
        pause(120);
    }

    // Counts the pixels of one colour in what the room around Fex paints
    static int pixels(int rgb) {
        Image image = Image.createImage(MainMidlet.screenWidth, MainMidlet.viewHeight);
        synchronized (game) {
            GameData.currentWalker.stage.paint(GameData.currentWalker, image.getGraphics(), 0, 0);
        }
        int[] data = new int[image.getWidth() * image.getHeight()];
        image.getRGB(data, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        int count = 0;
        for (int i = 0; i < data.length; i++) {
            if ((data[i] & 0xFFFFFF) == rgb) {
                count++;
            }
        }
        return count;
    }
}
