/*
 * Job 2's end: back on the top menu shows the finish logo for 2 s, then the program quits.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class QuitTest {

    @Test
    public void backOnTheTopMenuShowsTheLogoThenQuits() throws Exception {
        Phone.start("en-US", null);
        Thread loop = Phone.midlet.menuThread;
        final Throwable[] thrown = { null };
        loop.setUncaughtExceptionHandler((t, e) -> thrown[0] = e);
        Phone.press(Phone.SOFT_RIGHT);
        assertTrue(Phone.menu.showingLogo);
        Phone.pause(1000);
        assertTrue(Phone.game.running);
        assertTrue(Phone.waitFor(() -> !Phone.game.running, 3000));
        // The menu's loop ends with the program, without touching the dropped screens
        loop.join(2000);
        assertFalse(loop.isAlive());
        assertNull(thrown[0]);
    }
}
