/*
 * Job 2's end after job 11's leaving: quitting while the MIDlet is paused ends the menu's loop too.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class QuitWhilePausedTest {

    @Test
    public void quitWhilePausedEndsTheMenusLoop() throws Exception {
        Phone.start("en-US", null);
        Thread loop = Phone.midlet.menuThread;
        Phone.press(Phone.SOFT_RIGHT);
        MIDletBridge.getMIDletAccess(Phone.midlet).pauseApp();
        // Parked now, so nothing repaints the logo; a key cuts it short
        Phone.pause(300);
        Phone.display().keyPressed(Phone.SELECT);
        loop.join(2000);
        assertFalse(loop.isAlive());
    }
}
