/*
 * The game screen and the game. It keeps the settings and high scores in a record store, the menu
 * backdrop and the levels read from /l.txt. Its own thread steps and paints a level while the
 * screen is shown and not paused: Fex moves with the arrows, picks up tools and uses them on the
 * things of the house, and Roland sleepwalks his route through the doors. Touching Roland ends the
 * game; reaching the level's goal score clears the level.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

/**
 * The game thread and the key handlers both lock this object, so a step and a paint never
 * interleave with a key press's effect. keyReleased and tick take no lock.
 */
public class GameData extends GameCanvas implements Runnable {

    /**
     * 2 no game, 3 level start, 4 playing, 12 caught, 5 game over, 9 every level cleared.
     */
    public static int gameState = 2;
    /**
     * 1 while a cleared level's score and time are shown.
     */
    public static int screenMode = 0;
    /**
     * Indexes ROLAND_SPEEDS, so it must stay between 0 and 2. It is saved as the first int of the
     * settings record.
     */
    public static int difficulty = 1;
    public static boolean soundOff = false;
    /**
     * When true, step marks no target on the stage, although fire still finds one.
     */
    public static boolean hintsOff = false;

    // Rebuilt on next use after restartGame nulls them
    public static Vector levelCache; // one Vector of records (String[]) a level
    public static Hashtable imageCache; // Images by path
    public static Hashtable spriteCache; // the game's own sprites by name

    public static Image arrowImage;
    /**
     * Four frames of /g/17.png, set up by loadResources.
     */
    public static Sprite[] corners = new Sprite[4];
    public static SlotSprite currentWalker; // Fex
    public static GameThing[] things;
    /**
     * Rooms in the order of the level's S records. A room's place here is the room number that T,
     * D and F records give.
     */
    public static BattleField[] stages;
    /**
     * Doors in the order of the D records. A one-field route entry indexes this array.
     */
    public static Hazard[] nodes;
    /**
     * links[0] is Roland's route, a ring of {door} and {stage, x, y} entries.
     */
    public static int[][][] links;
    public static int[][] linkedPairs; // {child, parent} thing indices
    /**
     * Things waiting on a timer. step calls act once a thing's nextTime has come, and drops the
     * thing when act returns -1. resumeGame moves their nextTime on by the pause.
     */
    public static Vector activeObjects = new Vector();

    static final int LEVELS = 5;
    static final String STORE = "settings";
    static final int[] ROLAND_SPEEDS = { 60, 45, 30 }; // milliseconds per pixel by difficulty
    static final int FEX_SPEED = 25;
    static final int POINTS = 100; // using a tool on a thing
    static final int BONUS = 250; // Roland slips, is shocked or trips
    /**
     * Pixel reach passed to unitsNear, both for picking up a tool and for finding a target.
     */
    static final int REACH = 30;
    /**
     * How long the caught state (12) lasts before it becomes game over (5).
     */
    static final long CAUGHT_MS = 2000;

    MainMidlet midlet;
    public long menuMusicStartTime = Long.MAX_VALUE;
    public Image finishLogo;
    public Walker walker; // the menu backdrop
    public Font menuFont;
    public int lineHeight;
    /**
     * Per level three rows of score and seconds, best first.
     */
    public int[][] times = new int[LEVELS][6];
    public int currentLevel = 0;

    Thread thread;
    boolean running = false;
    /**
     * Starting paused, run paints but never steps until resumeGame is called.
     */
    boolean paused = true;
    long pausedAt;
    int selected = 0; // the level the next game starts at
    int level = 0;
    int score = 0;
    /**
     * Taken from the first field of the level's L record.
     */
    int goal;
    /**
     * Whole seconds since levelStart, refreshed on each playing step.
     */
    int seconds = 0;
    /**
     * Set when a key moves state 3 to 4, and moved on by resumeGame so time spent paused is not
     * counted.
     */
    long levelStart;
    long caughtAt;
    /**
     * A Walker direction while an arrow is held, -1 when none is.
     */
    int heldDir = -1;
    Walker roland;

    public GameData(MainMidlet midlet) {
        // false leaves key events on, so keyPressed and keyReleased are called.
        super(false);
        setFullScreenMode(true);
        this.midlet = midlet;
    }

    /**
     * An interrupt just ends the wait early.
     */
    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ie) {
        }
    }

    /**
     * A failed load prints the error and returns null. Nothing is cached then, so the next call
     * for that path tries again.
     */
    static Image loadImage(String path) {
        if (imageCache == null) {
            imageCache = new Hashtable();
        }
        Image image = (Image) imageCache.get(path);
        if (image == null) {
            try {
                image = Image.createImage(path);
                imageCache.put(path, image);
            } catch (Exception e) {
                System.out.println("Exception loading image " + path + ": " + e.toString());
            }
        }
        return image;
    }

    /**
     * A sprite cut from /g/name.png, made once and kept in spriteCache, with its reference pixel at
     * the bottom centre.
     */
    static Sprite loadSprite(String name, int frameWidth, int frameHeight) {
        if (spriteCache == null) {
            spriteCache = new Hashtable();
        }
        // Every caller asking for the same name gets the same Sprite object, so its frame and
        // position are shared. The frame sizes of later calls are ignored.
        Sprite sprite = (Sprite) spriteCache.get(name);
        if (sprite == null) {
            sprite = new Sprite(loadImage("/g/" + name + ".png"), frameWidth, frameHeight);
            sprite.defineReferencePixel(frameWidth / 2, frameHeight);
            spriteCache.put(name, sprite);
        }
        return sprite;
    }

    // Reads the settings and high scores, and sets the menu font
    public void initialize() {
        menuFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        lineHeight = menuFont.getHeight();
        try {
            RecordStore store = RecordStore.openRecordStore(STORE, true);
            // An empty store keeps the field defaults. A record shorter than the 126 bytes written
            // by applySettings throws part way and keeps the values read before it.
            if (store.getNumRecords() > 0) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                difficulty = in.readInt();
                soundOff = in.readBoolean();
                hintsOff = in.readBoolean();
                for (int i = 0; i < LEVELS; i++) {
                    for (int j = 0; j < 6; j++) {
                        times[i][j] = in.readInt();
                    }
                }
            }
            store.closeRecordStore();
        } catch (Exception e) {
            System.out.println("Exception reading settings: " + e.toString());
        }
    }

    // Writes the settings and high scores back
    public void applySettings() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(difficulty);
            out.writeBoolean(soundOff);
            out.writeBoolean(hintsOff);
            for (int i = 0; i < LEVELS; i++) {
                for (int j = 0; j < 6; j++) {
                    out.writeInt(times[i][j]);
                }
            }
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore(STORE, true);
            // The first record added to a new store gets ID 1, which both this method and
            // initialize use.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            System.out.println("Exception saving settings: " + e.toString());
        }
    }

    /**
     * The sound flag is saved along with all the other settings and scores.
     */
    public void applySoundSetting() {
        applySettings();
    }

    // Loads the menu arrow, the selection corners and the menu backdrop
    public void loadResources() {
        try {
            arrowImage = loadImage("/i/a.png");
            Image image = loadImage("/g/17.png");
            for (int i = 0; i < 4; i++) {
                corners[i] = new Sprite(image, image.getWidth() / 4, image.getHeight());
                corners[i].setFrame(i);
                // Each corner stands outside the thing's box, at its own corner of it
                corners[i].defineReferencePixel(i % 2 == 1 ? 0 : corners[i].getWidth(), i > 1 ? 0 : corners[i].getHeight());
            }
            // Screens 130 pixels wide or less get ws.png. The backdrop covers the whole screen.
            walker = new Walker(loadImage("/i/w" + (MainMidlet.screenWidth > 130 ? "" : "s") + ".png"),
                    MainMidlet.screenWidth, MainMidlet.screenHeight, 0, 0, MainMidlet.screenWidth, MainMidlet.screenHeight);
            walker.setPosition(0, 0);
            walker.animating = true;
        } catch (Exception e) {
            System.out.println("Exception loading resources: " + e.toString());
        }
    }

    /**
     * Reads /l.txt into levelCache: a line starting with L opens a level, # lines are comments,
     * and every other line is a record of the current level split at spaces.
     */
    public void loadLevels() {
        // Bytes are cast to chars one at a time, and trim removes any carriage return.
        levelCache = new Vector();
        try {
            InputStream in = getClass().getResourceAsStream("/l.txt");
            StringBuffer line = new StringBuffer();
            int c;
            do {
                c = in.read();
                // In a do-while, continue jumps to the condition, so reading goes on until a
                // newline or the end. The last line is still handled when the file does not end
                // with a newline.
                if (c != -1 && c != '\n') {
                    line.append((char) c);
                    continue;
                }
                String text = line.toString().trim();
                line.setLength(0);
                // This continue also ends the loop when c is -1.
                if (text.length() == 0 || text.charAt(0) == '#') {
                    continue;
                }
                Vector words = new Vector();
                int start = 0;
                // Runs of spaces give no empty words: "T  0 a" becomes {"T", "0", "a"}.
                while (start < text.length()) {
                    int end = text.indexOf(' ', start);
                    if (end == -1) {
                        end = text.length();
                    }
                    if (end > start) {
                        words.addElement(text.substring(start, end));
                    }
                    start = end + 1;
                }
                String[] record = new String[words.size()];
                words.copyInto(record);
                // A record before the first L line has no level to join. lastElement then throws,
                // and loading stops with the levels read so far.
                if (record[0].equals("L")) {
                    levelCache.addElement(new Vector());
                }
                ((Vector) levelCache.lastElement()).addElement(record);
            } while (c != -1);
            in.close();
        } catch (Exception e) {
            System.out.println("Exception loading levels: " + e.toString());
        }
    }

    /**
     * Starts the game thread. run loops until releaseResources clears running.
     */
    public void begin() {
        running = true;
        thread = new Thread(this);
        thread.start();
    }

    // Steps the menu backdrop; MainMidlet runs it while the menu shows
    public void tick(long now) {
        if (walker != null) {
            walker.advance(now);
        }
    }

    /**
     * About every 50 ms, and only while the canvas is shown: a step and a paint under the lock,
     * then a flush outside it.
     */
    public void run() {
        while (running) {
            long now = System.currentTimeMillis();
            if (isShown()) {
                synchronized (this) {
                    if (!paused) {
                        step(now);
                    }
                    draw(getGraphics());
                }
                flushGraphics();
            }
            sleep(50L);
        }
    }

    /**
     * Pausing twice keeps the first pausedAt, so resumeGame takes off the whole pause.
     */
    public synchronized void pauseGame() {
        if (!paused) {
            paused = true;
            pausedAt = System.currentTimeMillis();
        }
        heldDir = -1;
    }

    // Moves every running clock on by the time spent paused
    public synchronized void resumeGame() {
        if (!paused) {
            return;
        }
        paused = false;
        // For example, a 1500 ms pause pushes levelStart and every timer on by 1500 ms. Clocks
        // holding zero are left at zero.
        long delay = System.currentTimeMillis() - pausedAt;
        levelStart += delay;
        if (roland != null) {
            if (roland.startTime != 0) {
                roland.startTime += delay;
            }
            if (roland.effectStartTime != 0) {
                roland.effectStartTime += delay;
            }
        }
        for (int i = 0; i < activeObjects.size(); i++) {
            ((GameThing) activeObjects.elementAt(i)).nextTime += delay;
        }
    }

    public boolean isPaused() {
        return paused;
    }

    /**
     * Sets only the flag, without the lock or the clock bookkeeping of pauseGame and resumeGame.
     */
    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    // Ends play: paused, no level
    public synchronized void stopGame() {
        paused = true;
        heldDir = -1;
        currentWalker = null;
        roland = null;
        activeObjects.removeAllElements();
    }

    /**
     * The thread leaves its loop at its next check. Nulled caches are rebuilt by the next load.
     */
    public void releaseResources() {
        running = false;
        if (stages != null) {
            for (int i = 0; i < stages.length; i++) {
                stages[i].unloadSprites();
            }
        }
        imageCache = null;
        spriteCache = null;
        arrowImage = null;
        finishLogo = null;
        walker = null;
    }

    // The level the next game starts at
    public void setSelected(int level) {
        selected = level;
    }

    // Ends any game in progress
    public synchronized void clear() {
        // State 2 makes the next unpaused step call startLevel(level).
        gameState = 2;
        score = 0;
        level = selected;
    }

    void startLevel(int n) {
        if (levelCache == null) {
            loadLevels();
        }
        if (stages != null) {
            for (int i = 0; i < stages.length; i++) {
                stages[i].clear();
            }
        }
        level = n;
        score = 0;
        seconds = 0;
        screenMode = 0;
        heldDir = -1;
        activeObjects.removeAllElements();
        // Two passes over the records: L and S first, so that stages exists before the T and D
        // records index it.
        Vector records = (Vector) levelCache.elementAt(n);
        Vector rooms = new Vector();
        for (int i = 0; i < records.size(); i++) {
            String[] r = (String[]) records.elementAt(i);
            if (r[0].equals("L")) {
                goal = number(r, 1);
            } else if (r[0].equals("S")) {
                rooms.addElement(new BattleField(rooms.size(), number(r, 1), number(r, 2), number(r, 3), number(r, 4)));
            }
        }
        stages = new BattleField[rooms.size()];
        rooms.copyInto(stages);
        // Slots 0 to 101. Slot 101 holds the trip-wire segment.
        things = new GameThing[102];
        Vector doors = new Vector();
        Vector route = new Vector();
        Vector pairs = new Vector();
        int[] start = null;
        for (int i = 0; i < records.size(); i++) {
            String[] r = (String[]) records.elementAt(i);
            if (r[0].equals("T")) {
                // Field 12 must be present. Each of the letters s, m, o, c, b, a and p sets one
                // flag when it appears anywhere in it.
                String flags = r[12];
                GameThing thing = new GameThing(r[2], number(r, 3), number(r, 4), number(r, 5), number(r, 6),
                        number(r, 7), number(r, 8), number(r, 9), number(r, 10), number(r, 11),
                        flags.indexOf('s') >= 0, flags.indexOf('m') >= 0, flags.indexOf('o') >= 0,
                        flags.indexOf('c') >= 0, flags.indexOf('b') >= 0, flags.indexOf('a') >= 0,
                        flags.indexOf('p') >= 0);
                things[number(r, 1)] = thing;
                // The trip-wire segment, things[101], joins its stage only when it is laid
                if (number(r, 1) == 101) {
                    continue;
                }
                if (thing.hasOverlay) {
                    stages[thing.stageIndex].addOverlay(thing);
                } else {
                    stages[thing.stageIndex].addUnit(thing);
                }
            } else if (r[0].equals("D")) {
                Hazard door = new Hazard(number(r, 1), number(r, 2), number(r, 3), number(r, 4),
                        number(r, 5), number(r, 6), number(r, 7), number(r, 8));
                // groupId is the room the door stands in. fromIndex, fromX and fromY are where it
                // leads.
                stages[door.groupId].addEntry(door);
                doors.addElement(door);
            } else if (r[0].equals("P")) {
                pairs.addElement(numbers(r));
            } else if (r[0].equals("R")) {
                route.addElement(numbers(r));
            } else if (r[0].equals("F")) {
                start = numbers(r);
            }
        }
        nodes = new Hazard[doors.size()];
        doors.copyInto(nodes);
        links = new int[1][route.size()][];
        route.copyInto(links[0]);
        linkedPairs = new int[pairs.size()][];
        pairs.copyInto(linkedPairs);
        // Pairs are joined only after every T record is read, so both ends exist. The child's room
        // receives the link.
        for (int i = 0; i < linkedPairs.length; i++) {
            GameThing child = things[linkedPairs[i][0]];
            stages[child.stageIndex].attachChild(child, things[linkedPairs[i][1]]);
        }

        currentWalker = new SlotSprite(loadImage("/g/03.png"), 16, 24, start[1], start[2], 0, 18, 16, 6);
        currentWalker.speed = FEX_SPEED;
        // start is {room, x, y} from the F record. A level without one leaves start null and fails
        // here.
        stages[start[0]].addWalker(currentWalker);

        roland = new Walker(loadImage("/g/04.png"), 16, 24, 0, 0, 16, 24);
        roland.speed = ROLAND_SPEEDS[difficulty];
        roland.effectSprite = loadSprite("05", 36, 24);
        roland.altSprite = loadSprite("14", 16, 24);
        roland.bonusSprite = loadSprite("15", 16, 24);
        roland.setPathSprite(loadSprite("16", 8, 8));
        for (int i = 0; i < links[0].length; i++) {
            int[] entry = links[0][i];
            // {1} becomes a Box for door 1. {1, 40, 110} becomes Box(40, 110, 1), a point in room
            // 1.
            roland.addWaypoint(entry.length == 1 ? new Box(nodes[entry[0]]) : new Box(entry[1], entry[2], entry[0]));
        }
        roland.reset();
        // The level waits in state 3 until a key starts play.
        gameState = 3;
    }

    static int number(String[] record, int index) {
        return Integer.parseInt(record[index]);
    }

    // All the fields of a record after its letter
    static int[] numbers(String[] record) {
        // "R 0 40 110" gives {0, 40, 110}.
        int[] values = new int[record.length - 1];
        for (int i = 0; i < values.length; i++) {
            values[i] = number(record, i + 1);
        }
        return values;
    }

    /**
     * Any key code other than 1, 5, 6 or 2 gives -1.
     */
    static int direction(int key) {
        switch (key) {
            case 1:
                return Walker.DIR_UP;
            case 5:
                return Walker.DIR_RIGHT;
            case 6:
                return Walker.DIR_DOWN;
            case 2:
                return Walker.DIR_LEFT;
        }
        return -1;
    }

    void step(long now) {
        if (gameState == 2) {
            // Builds the level and returns, so the level's first movement comes on a later step.
            startLevel(level);
            return;
        }
        if (gameState == 12 && now - caughtAt > CAUGHT_MS) {
            gameState = 5;
        }
        // Only state 4, outside the cleared-level summary, moves anything.
        if (gameState != 4 || screenMode == 1) {
            return;
        }
        SlotSprite fex = currentWalker;
        BattleField stage = fex.stage;

        // With no arrow held he keeps his facing, and the last argument is true, the same call
        // used below once he has been stopped.
        fex.setDirection(now, heldDir == -1 ? fex.direction : heldDir, heldDir == -1);
        if (fex.advance(now)) {
            // Kept to tell whether a wall, a thing or a door moved him.
            int x = fex.getRefPixelX();
            int y = fex.getRefPixelY();
            fex.resolveStage(stage);
            Vector hits = stage.collidingUnits(fex);
            for (int i = 0; hits != null && i < hits.size(); i++) {
                GameThing unit = (GameThing) hits.elementAt(i);
                // Only blocking things push him back.
                if (unit.blocking) {
                    fex.resolveCollision(unit.renderSprite());
                }
            }
            Hazard door = stage.entryHit(fex);
            if (door != null) {
                stage.removeWalker(fex);
                stages[door.fromIndex].addWalker(fex);
                fex.setRefPixelPosition(door.fromX, door.fromY);
                // The room is switched so that the target, the marker and the touch checks below
                // use the room he is now in.
                stage = fex.stage;
                // He stops on the far side until an arrow is pressed again
                heldDir = -1;
            }
            // Stopped by a wall, a thing or a door: the next step starts where he stands
            if (fex.getRefPixelX() != x || fex.getRefPixelY() != y) {
                fex.setDirection(now, fex.direction, true);
            }
        }
        stage.setSelected(hintsOff || fex.occupant == null ? null : target(stage, fex.occupant));

        // Walking backwards lets act's removals happen without skipping the next element.
        for (int i = activeObjects.size() - 1; i >= 0; i--) {
            GameThing thing = (GameThing) activeObjects.elementAt(i);
            if (now >= thing.nextTime && thing.act(now) == -1) {
                activeObjects.removeElement(thing);
            }
        }

        roland.updateFrame(now);
        // Markers are tested only while no effect runs, so one effect plays at a time and each
        // pays BONUS once.
        if (!roland.effectActive) {
            int marker = roland.stage.markerHit(roland);
            if (marker != -1) {
                int kind = roland.stage.markerKinds[marker];
                // A trip-wire trips him, a bomb blast shocks him, anything else makes him slip
                roland.effectType = kind == BattleField.KIND_WALL ? 2 : (kind == BattleField.KIND_BLADE ? 1 : 0);
                roland.effectSprite.setFrameSequence(Walker.effectFrames[roland.effectType == 2 ? 1 : 0]);
                roland.effectId = marker;
                roland.effectActive = true;
                score += BONUS;
            }
        }

        // A catch returns before the clock and goal checks, so that step adds no time and clears
        // no level.
        Vector touching = stage.overlappingWalkers(fex);
        if (touching != null && touching.contains(roland)) {
            fex.dead = true;
            caughtAt = now;
            gameState = 12;
            return;
        }

        seconds = (int) ((now - levelStart) / 1000);
        // finishLevel sets screenMode 1 or state 9, and either makes later steps return early.
        if (score >= goal) {
            finishLevel();
        }
    }

    // The nearest thing in reach that the tool can act on
    GameThing target(BattleField stage, GameThing tool) {
        // Returns the first thing in unitsNear's list that the tool accepts, or null. hintsOff is
        // not consulted.
        Vector near = stage.unitsNear(currentWalker, REACH, false, false);
        for (int i = 0; i < near.size(); i++) {
            GameThing thing = (GameThing) near.elementAt(i);
            if (tool.canInteractWith(thing)) {
                return thing;
            }
        }
        return null;
    }

    // Fire: pick up a tool, use the held one, lay the trip-wire or drop the tool
    void fire(long now) {
        SlotSprite fex = currentWalker;
        BattleField stage = fex.stage;
        GameThing tool = fex.occupant;
        if (tool == null) {
            // With empty hands, the first nearby unit the last argument selects is taken out of
            // the room and held.
            Vector near = stage.unitsNear(fex, REACH, false, true);
            if (near.size() > 0) {
                tool = (GameThing) near.elementAt(0);
                fex.attach(tool);
                stage.removeUnit(tool);
            }
            return;
        }
        GameThing thing = target(stage, tool);
        if (thing != null) {
            // Starts the thing's timer. The contains check keeps it in the list only once.
            thing.tick(now);
            if (!activeObjects.contains(thing)) {
                activeObjects.addElement(thing);
            }
            score += POINTS;
            // The marker goes where the thing stands, so Roland meets it there.
            if (thing.isGround || thing.isPaintable) {
                stage.addMarker(BattleField.KIND_SPIKE, thing.posX, thing.posY);
            } else if (thing.isTrap) {
                stage.addMarker(BattleField.KIND_ARROW, thing.posX, thing.posY);
            }
            // A timed tool is used up for a while, then act puts it back in its place
            if (tool.timed) {
                fex.detach(tool);
                tool.stageIndex = tool.initialStage;
                tool.tick(now);
                activeObjects.addElement(tool);
            }
        } else if (tool.isTrigger && things[101].pendingCode == -1) {
            stage.addMarker(BattleField.KIND_WALL, fex.getRefPixelX(), fex.getRefPixelY());
        } else {
            fex.detach(tool);
            // The dropped tool joins the room Fex is in, at his feet.
            tool.setPosition(fex.getRefPixelX(), fex.getRefPixelY());
            tool.stageIndex = stage.stageIndex;
            stage.addUnit(tool);
        }
    }

    // Ranks the level's score and time into its high-score table and shows the summary
    void finishLevel() {
        int[] row = times[level];
        for (int i = 0; i < 3; i++) {
            // Rows {500,60, 400,50, 300,40} with 450 points in 30 s: row 1 is the first beaten,
            // 400,50 moves to row 2, and the result is {500,60, 450,30, 400,50}. A score below all
            // three changes nothing.
            if (score > row[i * 2] || (score == row[i * 2] && seconds < row[i * 2 + 1])) {
                for (int j = 2; j > i; j--) {
                    row[j * 2] = row[j * 2 - 2];
                    row[j * 2 + 1] = row[j * 2 - 1];
                }
                row[i * 2] = score;
                row[i * 2 + 1] = seconds;
                break;
            }
        }
        currentLevel = level;
        applySettings();
        // A cleared last level goes to state 9 rather than to a summary.
        if (level + 1 < levelCache.size()) {
            screenMode = 1;
        } else {
            gameState = 9;
        }
    }

    public void keyPressed(int keyCode) {
        int key = Math.abs(keyCode);
        // The back soft key is on the side of the menu's arrow
        int back = MainMidlet.model == MainMidlet.MODEL_NEW_LARGE ? 21 : 22;
        boolean toMenu = false;
        boolean restart = false;
        synchronized (this) {
            // Order matters: a paused game only resumes, an ended one restarts, and a summary
            // leads to the next level, whatever the key.
            if (paused) {
                resumeGame();
            } else if (gameState == 5 || gameState == 9) {
                restart = true;
            } else if (screenMode == 1) {
                startLevel(level + 1);
            } else if (gameState == 3 || gameState == 4) {
                if (key == back) {
                    toMenu = true;
                } else if (key == 21 || key == 22) {
                    pauseGame();
                } else if (gameState == 3) {
                    gameState = 4;
                    levelStart = System.currentTimeMillis();
                } else if (key == 10 || key == 14 || key == 20) {
                    fire(System.currentTimeMillis());
                } else if (direction(key) != -1) {
                    heldDir = direction(key);
                }
            }
        }
        // The midlet is called after the lock is released.
        if (toMenu) {
            midlet.showMenu();
        }
        if (restart) {
            midlet.restartGame();
        }
    }

    public void keyReleased(int keyCode) {
        // Only releasing the arrow that is held stops Fex. Releasing an earlier arrow after
        // switching to another does nothing.
        if (direction(Math.abs(keyCode)) == heldDir) {
            heldDir = -1;
        }
    }

    static String clock(int seconds) {
        // 125 seconds give 2 min and 5 s, padded to "2:05".
        return seconds / 60 + ":" + (seconds % 60 < 10 ? "0" : "") + seconds % 60;
    }

    void draw(Graphics g) {
        int width = getWidth();
        int height = getHeight();
        g.setClip(0, 0, width, height);
        g.setColor(0x000000);
        g.fillRect(0, 0, width, height);
        // With no level there is nothing to show but black.
        if (currentWalker == null) {
            return;
        }
        currentWalker.stage.paint(currentWalker, g, 0, 0);
        // The clip is set again so the texts can use the whole screen after the room has painted.
        g.setClip(0, 0, width, height);
        g.setFont(menuFont);
        g.setColor(0xFFFFFF);
        g.drawString("" + score, 2, height - 1, Graphics.BOTTOM | Graphics.LEFT);
        g.drawString(clock(seconds), width - 2, height - 1, Graphics.BOTTOM | Graphics.RIGHT);
        if (currentWalker.occupant != null) {
            Sprite held = currentWalker.occupant.renderSprite();
            held.setRefPixelPosition(width / 2, height - 1);
            held.paint(g);
        }
        // The paused text is anchored at its bottom and the key prompt at its top, both on this
        // line, so one sits just above the other.
        int middle = MainMidlet.viewHeight / 2;
        if (screenMode == 1 || gameState == 9) {
            // The cleared level's score and time
            g.drawImage(loadImage("/m/" + MainMidlet.localeCode + "/sc.png"), width / 2 - 2, middle - lineHeight * 2, Graphics.BOTTOM | Graphics.RIGHT);
            g.drawString("" + score, width / 2 + 2, middle - lineHeight * 2, Graphics.BOTTOM | Graphics.LEFT);
            g.drawImage(loadImage("/m/" + MainMidlet.localeCode + "/ti.png"), width / 2 - 2, middle - lineHeight, Graphics.BOTTOM | Graphics.RIGHT);
            g.drawString(clock(seconds), width / 2 + 2, middle - lineHeight, Graphics.BOTTOM | Graphics.LEFT);
        }
        if (paused) {
            g.drawString(MainMidlet.strings.pausedText, width / 2, middle, Graphics.BOTTOM | Graphics.HCENTER);
        }
        if (paused || screenMode == 1 || gameState == 3 || gameState == 5 || gameState == 9) {
            g.drawString(MainMidlet.strings.pressAnyKey, width / 2, middle, Graphics.TOP | Graphics.HCENTER);
        }
    }
}
