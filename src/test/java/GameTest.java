/*
 * Jobs 7-11: a game as a player runs it, then the rules it rests on. Where Roland would get in the
 * way of a test, he is parked on his first waypoint by making him very slow.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class GameTest {

    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.start("en-US", null);
    }

    /**
     * The tests share Phone's one game and GameData's statics, so settings changed by a test are
     * put back here.
     */
    @After
    public void defaults() {
        GameData.difficulty = 1;
        GameData.hintsOff = false;
    }

    static SlotSprite fex() {
        return GameData.currentWalker;
    }

    static void park() {
        // Under the game's lock, so no step runs between the speed change and the reset.
        synchronized (Phone.game) {
            Phone.game.roland.speed = 1000000;
            Phone.game.roland.reset();
        }
    }

    // Level start, Roland parked, then a key starts play
    static void play(int level) {
        Phone.startLevel(level);
        park();
        // Any key in state 3 starts play. DOWN is used here.
        Phone.press(Phone.DOWN);
        assertEquals(4, GameData.gameState);
    }

    @Test
    public void levelStartShowsRolandsRouteOnTheEasierSettingsAndWaitsForAKey() {
        Phone.startLevel(0);
        assertSame(Phone.game, Phone.current());
        Phone.pause(300);
        assertEquals(3, GameData.gameState);
        assertEquals(0, Phone.game.level);
        // At difficulty 1 Roland's route is drawn in 0xAAAAAA.
        assertTrue(Phone.pixels(0xAAAAAA) > 0);
        Phone.place(0, 180, 150);
        synchronized (Phone.game) {
            // The route is swapped in under the lock and restored afterwards, so later tests see
            // the level's own route.
            int[][] route = GameData.links[0];
            // A door after a door: the line runs from where Roland comes out to where he goes in
            GameData.links[0] = new int[][] { { 1 }, { 0 } };
            assertTrue(Phone.pixels(0xAAAAAA) > 0);
            // A door after a point in another room: no line here
            GameData.links[0] = new int[][] { { 1 }, { 1, 40, 110 } };
            assertEquals(0, Phone.pixels(0xAAAAAA));
            GameData.links[0] = route;
        }
        GameData.difficulty = 2;
        // At difficulty 2 the route is no longer drawn.
        assertEquals(0, Phone.pixels(0xAAAAAA));
        Phone.press(Phone.UP);
        assertEquals(4, GameData.gameState);
        // The clock counts from the key press, so one second must pass within 2.5 s.
        assertTrue(Phone.waitFor(() -> Phone.game.seconds >= 1, 2500));
    }

    @Test
    public void arrowsMoveFexAndWallsAndThingsStopHim() {
        play(0);
        int x = fex().getRefPixelX();
        Phone.hold(Phone.RIGHT, 400);
        assertTrue(fex().getRefPixelX() > x + 5);
        Phone.hold(Phone.UP, 4000);
        // Four seconds of UP at FEX_SPEED is enough to reach the wall, where he stops at y 54.
        assertEquals(54, fex().getRefPixelY());
        // The table stands at 90..122 x 130..150
        Phone.place(0, 106, 170);
        Phone.hold(Phone.UP, 1000);
        // He stops short of the table, with his feet at 156.
        assertEquals(156, fex().getRefPixelY());
    }

    @Test
    public void doorsTakeFexToTheOtherRoomAndBack() {
        play(0);
        // Just below a door of room 0. UP walks him through it.
        Phone.place(0, 200, 70);
        Phone.hold(Phone.UP, 800);
        assertSame(GameData.stages[1], fex().stage);
        assertEquals(40, fex().getRefPixelX());
        assertEquals(84, fex().getRefPixelY());
        Phone.hold(Phone.UP, 800);
        assertSame(GameData.stages[0], fex().stage);
        assertEquals(200, fex().getRefPixelX());
        assertEquals(84, fex().getRefPixelY());
    }

    @Test
    public void fireTakesAToolUsesItOnAThingOrDropsIt() {
        play(0);
        BattleField room = GameData.stages[0];
        GameThing tool = GameData.things[0];
        GameThing spill = GameData.things[2];
        // Within REACH of tool 0, below the table.
        Phone.place(0, 106, 160);
        Phone.press(Phone.SELECT);
        assertSame(tool, fex().occupant);
        assertFalse(room.units.contains(tool));

        Phone.place(0, 140, 130);
        // With a tool held and hints on, the room marks the spill as the target.
        assertTrue(Phone.waitFor(() -> room.selected == spill, 1000));
        // hintsOff stays true until @After. That does not matter, since fire's target search
        // ignores it.
        GameData.hintsOff = true;
        assertTrue(Phone.waitFor(() -> room.selected == null, 1000));

        Phone.press(Phone.SELECT);
        // One use scores POINTS and lays a spike marker at the spill.
        assertEquals(GameData.POINTS, Phone.game.score);
        assertTrue(spill.showsEffect);
        assertTrue(GameData.activeObjects.contains(spill));
        assertEquals(BattleField.KIND_SPIKE, room.markerKinds[room.lastIndex]);
        assertEquals(spill.posX, room.markerX[room.lastIndex]);
        assertSame(tool, fex().occupant);

        // The spill is busy now, so fire drops the tool at Fex's feet
        Phone.press(Phone.SELECT);
        assertNull(fex().occupant);
        assertTrue(room.units.contains(tool));
        assertEquals(140, tool.posX);

        synchronized (Phone.game) {
            // Under the lock, a nextTime of now lets the spill act on the next step and leave the
            // list.
            spill.nextTime = System.currentTimeMillis();
        }
        assertTrue(Phone.waitFor(() -> !GameData.activeObjects.contains(spill), 1000));
        assertFalse(spill.showsEffect);
    }

    @Test
    public void triggerLaysTheTripWireAndTimedToolsGoBackToTheirPlace() {
        play(1);
        BattleField room = GameData.stages[1];
        GameThing trigger = GameData.things[5];
        GameThing trap = GameData.things[7];
        // Near the trigger, things[5], in room 1.
        Phone.place(1, 166, 170);
        Phone.press(Phone.SELECT);
        assertSame(trigger, fex().occupant);
        // No target is in reach here, so the held trigger lays the wire.
        Phone.press(Phone.SELECT);
        assertEquals(BattleField.KIND_WALL, room.markerKinds[room.lastIndex]);
        assertTrue(room.units.contains(GameData.things[101]));
        assertSame(trigger, fex().occupant);
        // One wire at a time: fire again drops the trigger
        Phone.press(Phone.SELECT);
        assertNull(fex().occupant);
        Phone.press(Phone.SELECT);
        assertSame(trigger, fex().occupant);

        Phone.place(1, 120, 130);
        // The trigger is a timed tool: used on the trap, it leaves Fex's hands and waits in
        // activeObjects.
        Phone.press(Phone.SELECT);
        assertEquals(1, trap.frame);
        assertEquals(BattleField.KIND_ARROW, room.markerKinds[room.lastIndex]);
        assertNull(fex().occupant);
        assertTrue(GameData.activeObjects.contains(trigger));
        synchronized (Phone.game) {
            // Ending its wait puts it back where it started, linked again to things[4].
            trigger.nextTime = System.currentTimeMillis();
        }
        assertTrue(Phone.waitFor(() -> room.units.contains(trigger), 1000));
        assertEquals(trigger.initialX, trigger.posX);
        assertSame(GameData.things[4], room.attached.get(trigger));
    }

    static GameThing thing(String name) {
        // Only the name varies. Of the seven flags, only the fourth, set by 'c' in a level file,
        // is true.
        return new GameThing(name, 0, 10, 10, 0, 0, 0, 0, 10, 10, false, false, false, true, false, false, false);
    }

    @Test
    public void eachToolActsOnlyOnItsKindsOfThings() {
        GameThing ground = thing("f");
        GameThing heavy = thing("j");
        GameThing trap = thing("z");
        GameThing bomb = thing("39");
        assertTrue(thing("08").canInteractWith(ground));
        assertFalse(thing("08").canInteractWith(thing("d")));
        assertTrue(thing("44").canInteractWith(thing("d")));
        assertFalse(thing("44").canInteractWith(ground));
        assertTrue(thing("10").canInteractWith(trap));
        assertFalse(thing("10").canInteractWith(heavy));
        assertTrue(thing("08").canInteractWith(heavy));
        assertTrue(thing("01").canInteractWith(thing("07")));
        assertTrue(thing("01").canInteractWith(bomb));
        assertFalse(thing("ba").canInteractWith(bomb));
        assertTrue(thing("ba").canInteractWith(thing("n")));
        assertTrue(thing("00").canInteractWith(thing("34")));
        assertFalse(thing("00").canInteractWith(thing("n")));
        // A busy thing takes no tool, but a trigger still acts on a heavy thing that is falling
        trap.nextTime = heavy.nextTime = System.currentTimeMillis() + 1000;
        assertFalse(thing("10").canInteractWith(trap));
        assertFalse(thing("08").canInteractWith(heavy));
        assertTrue(thing("10").canInteractWith(heavy));
    }

    @Test
    public void rolandSleepwalksHisRouteThroughTheDoorsWithHisZzz() {
        Phone.startLevel(0);
        Phone.press(Phone.DOWN);
        Walker roland = Phone.game.roland;
        assertTrue(roland.hasPathSprite);
        synchronized (Phone.game) {
            // At 5 ms a pixel, Roland walks his route in a few seconds.
            roland.speed = 5;
            roland.reset();
        }
        assertTrue(Phone.waitFor(() -> roland.stage == GameData.stages[1], 4000));
        // He comes out of the door into room 1 and walks on upward from y 84.
        assertTrue(roland.getRefPixelY() < 84);
        assertTrue(Phone.waitFor(() -> roland.stage == GameData.stages[0], 6000));
        assertEquals(4, GameData.gameState);
        // A point given twice is a segment of no length, which he passes at once
        synchronized (Phone.game) {
            // The test replaces his route under the lock, then resets him onto it.
            roland.waypoints = new java.util.Vector();
            roland.waypoints.addElement(new Box(40, 120, 0));
            roland.waypoints.addElement(new Box(40, 120, 0));
            roland.waypoints.addElement(new Box(80, 120, 0));
            roland.reset();
        }
        assertTrue(Phone.waitFor(() -> roland.getRefPixelX() > 45, 1000));
    }

    @Test
    public void markersMakeRolandSlipBeShockedOrTripForBonusPoints() {
        play(0);
        Walker roland = Phone.game.roland;
        BattleField room = roland.stage;
        int x = roland.getRefPixelX();
        int y = roland.getRefPixelY();
        // The goal is raised so that three bonuses cannot clear the level mid-test.
        Phone.game.goal = 10000;
        // In this order the kinds give effect types 0, 1 and 2, so each one matches its index i.
        int[] kinds = { BattleField.KIND_SPIKE, BattleField.KIND_BLADE, BattleField.KIND_WALL };
        for (int i = 0; i < kinds.length; i++) {
            int score = Phone.game.score;
            int marker;
            synchronized (Phone.game) {
                // Fex faces right, so a wire laid here stands across Roland
                marker = room.addMarker(kinds[i], kinds[i] == BattleField.KIND_WALL ? x - 15 : x, y);
            }
            assertTrue(Phone.waitFor(() -> roland.effectActive, 1000));
            assertEquals(i, roland.effectType);
            assertEquals(score + GameData.BONUS, Phone.game.score);
            // Once the effect ends, the marker's slot reads -1.
            assertTrue("kind " + kinds[i], Phone.waitFor(() -> !roland.effectActive, 4000));
            assertEquals(-1, room.markerKinds[marker]);
        }
        // After the trip the wire segment is left waiting in activeObjects and is no longer in the
        // room.
        assertTrue(GameData.activeObjects.contains(GameData.things[101]));
        assertFalse(room.units.contains(GameData.things[101]));
    }

    @Test
    public void markersHitOnlyWhereLaidAndOneWireStandsAtATime() {
        play(0);
        synchronized (Phone.game) {
            BattleField room = fex().stage;
            GameThing wire = GameData.things[101];
            // Three markers leave a fourth slot unused, which is no marker in the corner
            for (int i = 0; i < 3; i++) {
                room.addMarker(BattleField.KIND_SPIKE, 100, 100);
            }
            // A 4 × 4 probe at the room's top-left corner, where no marker was laid.
            Sprite probe = new Sprite(Image.createImage(4, 4));
            probe.setPosition(0, 0);
            assertEquals(-1, room.markerHit(probe));
            // A second wire moves the first: its marker goes, the segment stands once
            room.addMarker(BattleField.KIND_WALL, 100, 150);
            int marker = room.addMarker(BattleField.KIND_WALL, 120, 150);
            assertEquals(-1, room.markerKinds[marker - 1]);
            assertEquals(room.units.indexOf(wire), room.units.lastIndexOf(wire));
            // Removing the second wire's marker takes the segment out of the room too.
            room.removeMarker(marker, false, false, 0);
            assertFalse(room.units.contains(wire));
            // Cleared by distance with the given marker itself, the wire still goes
            marker = room.addMarker(BattleField.KIND_WALL, 100, 150);
            room.removeMarker(marker, false, true, 10);
            assertFalse(room.units.contains(wire));
            assertEquals(-1, wire.pendingCode);
        }
    }

    @Test
    public void touchingRolandWakesHimAndEndsTheGame() {
        play(0);
        Walker roland = Phone.game.roland;
        // Two pixels below Roland's feet, so the two overlap on the next step.
        Phone.place(0, roland.getRefPixelX(), roland.getRefPixelY() + 2);
        assertTrue(Phone.waitFor(() -> GameData.gameState == 12, 1000));
        assertTrue(fex().dead);
        assertSame(roland.bonusSprite, roland.getSprite());
        // After CAUGHT_MS of the caught state, the game is over.
        assertTrue(Phone.waitFor(() -> GameData.gameState == 5, 3000));
        // Any key then restarts, back to the menu with no game and the first item chosen.
        Phone.press(Phone.SELECT);
        Phone.pause(300);
        assertSame(Phone.menu, Phone.current());
        assertEquals(2, GameData.gameState);
        assertEquals(0, Phone.menu.menuIndex);
    }

    @Test
    public void clearingALevelRanksItsScoreAndAKeyStartsTheNextUntilTheLast() {
        play(0);
        synchronized (Phone.game) {
            // An empty table, so this score ranks first.
            Phone.game.times[0] = new int[6];
            // One tool use short of the goal. The spill use below reaches it.
            Phone.game.score = Phone.game.goal - GameData.POINTS;
        }
        Phone.place(0, 106, 160);
        Phone.press(Phone.SELECT);
        Phone.place(0, 140, 130);
        Phone.press(Phone.SELECT);
        assertEquals(1, GameData.screenMode);
        assertEquals(Phone.game.goal, Phone.game.times[0][0]);
        assertEquals(Phone.game.seconds, Phone.game.times[0][1]);
        assertEquals(0, Phone.game.currentLevel);
        // A fresh GameData reads the record store, proving the new row was saved.
        GameData next = new GameData(Phone.midlet);
        next.initialize();
        assertArrayEquals(Phone.game.times[0], next.times[0]);
        // A key on the summary starts level 1, waiting in state 3.
        Phone.press(Phone.SELECT);
        assertEquals(3, GameData.gameState);
        assertEquals(1, Phone.game.level);

        // Level 4 is the last, so clearing it gives state 9 rather than a summary.
        play(4);
        synchronized (Phone.game) {
            Phone.game.score = Phone.game.goal - GameData.POINTS;
        }
        Phone.place(0, 25, 188);
        Phone.press(Phone.SELECT);
        Phone.place(0, 110, 140);
        Phone.press(Phone.SELECT);
        assertEquals(9, GameData.gameState);
        assertEquals(4, Phone.game.currentLevel);
        Phone.press(Phone.SELECT);
        assertSame(Phone.menu, Phone.current());
        assertEquals(2, GameData.gameState);
    }

    @Test
    public void scoresRankIntoTheTableBestFirst() {
        Phone.startLevel(0);
        synchronized (Phone.game) {
            Phone.game.times[0] = new int[] { 500, 60, 400, 50, 300, 40 };
            Phone.game.score = 450;
            Phone.game.seconds = 30;
            Phone.game.finishLevel();
            assertArrayEquals(new int[] { 500, 60, 450, 30, 400, 50 }, Phone.game.times[0]);
            // The same score in less time ranks above
            Phone.game.score = 500;
            Phone.game.seconds = 55;
            Phone.game.finishLevel();
            assertArrayEquals(new int[] { 500, 55, 500, 60, 450, 30 }, Phone.game.times[0]);
            // 100 is below all three rows, so the table is unchanged.
            Phone.game.score = 100;
            Phone.game.finishLevel();
            assertArrayEquals(new int[] { 500, 55, 500, 60, 450, 30 }, Phone.game.times[0]);
        }
    }

    @Test
    public void backGivesTheMenuWithResumeAndPlayGoesOnWhereItStopped() {
        Phone.startLevel(0);
        Phone.press(Phone.DOWN);
        Walker roland = Phone.game.roland;
        Phone.pause(500);
        // The back key opens the menu with item 1 chosen.
        Phone.press(Phone.SOFT_RIGHT);
        assertSame(Phone.menu, Phone.current());
        assertEquals(1, Phone.menu.menuIndex);
        int x = roland.getRefPixelX();
        // At difficulty 1 Roland takes 45 ms a pixel, so 1500 ms of unpaused play would move him
        // about 33 pixels.
        Phone.pause(1500);
        Phone.choose(0);
        assertSame(Phone.game, Phone.current());
        assertFalse(Phone.game.isPaused());
        Phone.pause(100);
        // Not moved on by the time in the menu, about 30 pixels
        assertTrue(Math.abs(roland.getRefPixelX() - x) < 10);

        // The other soft key pauses in place. Roland stays still until any key resumes.
        Phone.press(Phone.SOFT_LEFT);
        assertTrue(Phone.game.isPaused());
        x = roland.getRefPixelX();
        Phone.pause(500);
        assertEquals(x, roland.getRefPixelX());
        Phone.press(Phone.RIGHT);
        assertFalse(Phone.game.isPaused());

        // Leaving the MIDlet and coming back returns to the game in play, to the menu after it
        MIDletBridge.getMIDletAccess(Phone.midlet).pauseApp();
        assertTrue(Phone.game.isPaused());
        Phone.midlet.startApp();
        Phone.pause(200);
        assertSame(Phone.game, Phone.current());
        assertFalse(Phone.game.isPaused());
        // With the game over, coming back to the MIDlet shows the menu instead.
        GameData.gameState = 5;
        MIDletBridge.getMIDletAccess(Phone.midlet).pauseApp();
        Phone.midlet.startApp();
        Phone.pause(200);
        assertSame(Phone.menu, Phone.current());
    }

    @Test
    public void everyLevelHoldsTogether() {
        for (int n = 0; n < GameData.LEVELS; n++) {
            Phone.startLevel(n);
            synchronized (Phone.game) {
                String at = "level " + n;
                assertTrue(at, GameData.stages.length >= 2);
                assertTrue(at, Phone.game.goal > 0);
                // Shaped like Fex, to test spots where he must be able to stand.
                SlotSprite probe = new SlotSprite(GameData.loadImage("/g/03.png"), 16, 24, 0, 0, 0, 18, 16, 6);
                assertTrue(at, fits(probe, fex().stage, fex().getRefPixelX(), fex().getRefPixelY()));
                int[][] route = GameData.links[0];
                int doors = 0;
                for (int i = 0; i < route.length; i++) {
                    if (route[i].length == 1) {
                        doors++;
                        // The route is drawn from a door to the point after it
                        assertEquals(at, 3, route[(i + 1) % route.length].length);
                        assertEquals(at, GameData.nodes[route[i][0]].groupId, route[(i + 1) % route.length][0]);
                    }
                }
                assertTrue(at, doors > 0);
                for (int i = 0; i < GameData.nodes.length; i++) {
                    Hazard door = GameData.nodes[i];
                    assertTrue(at + " door " + i, fits(probe, GameData.stages[door.fromIndex], door.fromX, door.fromY));
                }
                // Every active tool among slots 0 to 100 must have some thing in the level to act
                // on.
                for (int i = 0; i < 101; i++) {
                    GameThing tool = GameData.things[i];
                    if (tool == null || !tool.active) {
                        continue;
                    }
                    boolean useful = false;
                    for (int j = 0; j < 101; j++) {
                        useful |= GameData.things[j] != null && tool.canInteractWith(GameData.things[j]);
                    }
                    assertTrue(at + " tool " + tool.imageName, useful);
                }
            }
        }
    }

    // Fex can stand there, clear of walls, blocking things and doors
    static boolean fits(Sprite probe, BattleField room, int x, int y) {
        // The probe is moved, so callers pass a sprite they do not need elsewhere.
        probe.setRefPixelPosition(x, y);
        java.util.Vector hits = room.collidingUnits(probe);
        for (int i = 0; hits != null && i < hits.size(); i++) {
            if (((GameThing) hits.elementAt(i)).blocking) {
                return false;
            }
        }
        return room.canPlace(probe) && room.entryHit(probe) == null;
    }
}
