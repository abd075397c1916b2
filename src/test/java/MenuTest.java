/*
 * Jobs 1-6 and the device-locale half of job 12: the menu as a player runs it, then the rules it
 * rests on.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Every test in this class drives one shared emulator, so each test relies on the state the
 * previous one left, reset only by the setup at 51 and by the explicit restores inside the tests.
 */
public class MenuTest {

    @BeforeClass
    public static void startPhone() throws Exception {
        // The phone is started once for the class with no properties file, so the device locale
        // alone decides the strings.
        Phone.start("en-GB", null);
    }

    @Before
    public void atTopMenu() {
        // Restarts the game, resets the cursors and waits until the menu is current again, so
        // every test begins on the top row.
        Phone.home();
    }

    /**
     * Reads MenuItem's private static lines through reflection and clones the array, so a later
     * page change cannot alter a snapshot already taken for comparison.
     */
    static String[] introPage() throws Exception {
        Field lines = MenuItem.class.getDeclaredField("lines");
        lines.setAccessible(true);
        return (String[]) ((String[]) lines.get(null)).clone();
    }

    @Test
    public void startShowsTheMenuOverTheAnimatedBackdrop() {
        assertSame(Phone.menu, Phone.current());
        // The top row has five entries (items 1, 14, 6, 13, 2), which the wrap test at 75 depends
        // on.
        assertArrayEquals(new int[] { 1, 14, 6, 13, 2 }, Phone.menu.menus[Phone.menu.menuIndex]);
        assertTrue(Phone.out.toString().contains("Creating menu music"));
        // The device locale en-GB picks the English strings
        assertEquals("en", MainMidlet.localeCode);
        assertEquals("GB", MainMidlet.midletCountry);
        assertTrue(MainMidlet.strings instanceof Strings_en);
        // The frame is captured first, so the backdrop counts as animated only if the frame
        // changes within one second.
        int first = Phone.game.walker.getFrame();
        assertTrue(Phone.waitFor(() -> Phone.game.walker.getFrame() != first, 1000));
    }

    @Test
    public void cursorWrapsAndBackLeavesASubMenu() {
        // Five Down presses on the five-entry row wrap the cursor from 0 back to 0, and one Up
        // from 0 wraps it to 4.
        for (int i = 0; i < 5; i++) {
            Phone.press(Phone.DOWN);
        }
        assertEquals(0, Phone.menu.cursors[0]);
        Phone.press(Phone.UP);
        assertEquals(4, Phone.menu.cursors[0]);
        // Index 4 of the top row holds item 2, so selecting it opens row 2.
        Phone.press(Phone.SELECT);
        assertEquals(2, Phone.menu.menuIndex);
        // On this model the back key is the right soft key; the left one does nothing
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(2, Phone.menu.menuIndex);
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(0, Phone.menu.menuIndex);
    }

    @Test
    public void cursorSkipsEntriesThatCannotBeSelected() {
        Phone.choose(2);
        // Options: heading 17, music 16, hints 19, heading 18, difficulties 3 4 5, back 7
        assertEquals(7, Phone.menu.cursors[2]);
        // From the back entry at index 7, Down wraps past the heading at index 0 and lands on
        // index 1.
        Phone.press(Phone.DOWN);
        assertEquals(1, Phone.menu.cursors[2]);
        Phone.press(Phone.UP);
        assertEquals(7, Phone.menu.cursors[2]);
        // From 7 the cursor goes to 1, then 2, then skips the heading at 3 and stops on 4, the
        // first difficulty.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        assertEquals(4, Phone.menu.cursors[2]);
    }

    @Test
    public void introPagesOnKeysAndInTimeThenReturns() throws Exception {
        Phone.choose(14);
        assertEquals(7, Phone.menu.menuIndex);
        Phone.pause(200);
        String[] first = introPage();
        assertTrue(first[0].length() > 0);
        // No keys are pressed here, so the intro page must change on its own timer.
        Phone.pause(5500);
        assertFalse(java.util.Arrays.equals(first, introPage()));
        int presses = 0;
        // The cap of 30 makes a pager that never returns fail the assertion instead of looping
        // forever.
        while (Phone.menu.menuIndex == 7 && presses < 30) {
            Phone.press(Phone.RIGHT);
            presses++;
        }
        assertEquals(0, Phone.menu.menuIndex);
        assertTrue(presses > 2);
    }

    @Test
    public void leftGoesOnePageBack() throws Exception {
        Phone.choose(14);
        Phone.pause(200);
        Phone.press(Phone.RIGHT);
        String[] second = introPage();
        Phone.press(Phone.RIGHT);
        assertFalse(java.util.Arrays.equals(second, introPage()));
        Phone.press(Phone.LEFT);
        assertArrayEquals(second, introPage());
    }

    @Test
    public void listedCodeIsAcceptedAndStartsTheGameAtItsLevel() {
        Phone.choose(6);
        assertEquals(3, Phone.menu.menuIndex);
        // Typing a whole listed code moves to row 4 with no Select press, and codes[2] should
        // start level 2.
        Phone.type(MainMidlet.strings.codes[2]);
        assertEquals(4, Phone.menu.menuIndex);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.choose(1);
        assertTrue(Phone.waitFor(() -> GameData.gameState == 3, 3000));
        assertSame(Phone.game, Phone.current());
        assertEquals(2, Phone.game.level);
        // Sets the selected level back to 0 so later tests in this shared phone do not start at
        // level 2.
        Phone.game.setSelected(0);
    }

    @Test
    public void codeIsRejectedWhenWrongTooLongOrLeftUnfinished() {
        Phone.choose(6);
        // Six digits keep the entry row open, and Select on the unfinished code leads to row 5.
        Phone.type("123456");
        assertEquals(3, Phone.menu.menuIndex);
        Phone.press(Phone.SELECT);
        assertEquals(5, Phone.menu.menuIndex);

        Phone.press(Phone.SOFT_RIGHT);
        Phone.choose(6);
        // A seventh digit is rejected at once, without Select.
        Phone.type("1234567");
        assertEquals(5, Phone.menu.menuIndex);

        Phone.press(Phone.SOFT_RIGHT);
        Phone.choose(6);
        Phone.type("12");
        Phone.press(Phone.UP);
        assertEquals(5, Phone.menu.menuIndex);

        // Left erases the last digit, so the code still matches
        Phone.press(Phone.SOFT_RIGHT);
        Phone.choose(6);
        // "5559" with two Left presses becomes "55", and "6112" completes it as "556112", which is
        // accepted.
        Phone.type("5559");
        Phone.press(Phone.LEFT);
        Phone.press(Phone.LEFT);
        Phone.type("6112");
        assertEquals(4, Phone.menu.menuIndex);
        Phone.game.setSelected(0);
    }

    @Test
    public void highScoresShowTheCurrentLevelsTable() {
        Phone.game.times[0] = new int[] { 900, 125, 700, 61, 0, 0 };
        Phone.choose(13);
        assertEquals(6, Phone.menu.menuIndex);
        MenuItem table = Phone.menu.items[Phone.menu.menus[6][0]];
        assertEquals(MenuItem.KIND_SCORE, table.kind);
        // Painting onto a 176 x 195 image checks that the score table draws without an exception
        // and reports a height.
        table.paint(Image.createImage(176, 195).getGraphics());
        assertTrue(table.getHeight() > 0);
    }

    @Test
    public void optionsChangeMusicHintsAndDifficultyAndAreKept() {
        GameData.gameState = 4;
        Phone.choose(2);
        Phone.choose(16);
        assertTrue(GameData.soundOff);
        Phone.press(Phone.SELECT);
        assertFalse(GameData.soundOff);
        boolean hints = GameData.hintsOff;
        Phone.choose(19);
        assertEquals(!hints, GameData.hintsOff);
        // Items 3 to 5 stand for difficulties 0 to 2, so this always picks one other than the
        // current: item 5 when it is 0, otherwise item 3.
        int other = GameData.difficulty == 0 ? 5 : 3;
        Phone.choose(other);
        assertEquals(other - 3, GameData.difficulty);
        for (int i = 3; i <= 5; i++) {
            assertEquals(i == other, Phone.menu.items[i].checked);
        }
        assertEquals(5, GameData.gameState);
        // Read back as the next start would
        GameData.difficulty = 1;
        GameData.hintsOff = hints;
        GameData.soundOff = true;
        new GameData(Phone.midlet).initialize();
        assertEquals(other - 3, GameData.difficulty);
        assertEquals(!hints, GameData.hintsOff);
        assertFalse(GameData.soundOff);
    }

    @Test
    public void menuRowFollowsTheGameInProgress() {
        // Each case is {gameState, screenMode, expected row}; for example, state 4 gives row 1 in
        // mode 0 but row 0 in mode 1.
        int[][] cases = { { 2, 0, 0 }, { 3, 0, 1 }, { 4, 0, 1 }, { 12, 0, 1 }, { 5, 0, 0 }, { 9, 0, 0 }, { 4, 1, 0 } };
        for (int i = 0; i < cases.length; i++) {
            GameData.gameState = cases[i][0];
            GameData.screenMode = cases[i][1];
            Phone.menu.refreshMenu();
            assertEquals("state " + cases[i][0] + " mode " + cases[i][1], cases[i][2], Phone.menu.menuIndex);
        }
        // Puts screenMode back to 0 so the last case does not leak into later tests.
        GameData.screenMode = 0;
    }
}
