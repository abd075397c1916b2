/*
 * Job 12: the Testlocale property takes the place of the device locale, an unknown one falls back
 * to English with a printed line, and Model 0 gives the 128 x 116 layout.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class LocaleTest {

    @Test
    public void unknownTestLocaleFallsBackToEnglishAndModel0IsSmall() throws Exception {
        Phone.start("en-US", "Testlocale: xx-YY\nModel: 0");
        assertTrue(Phone.out.toString().contains("Unsupported locale: 'xx', switching to english"));
        assertEquals("en", MainMidlet.localeCode);
        assertEquals("YY", MainMidlet.midletCountry);
        assertTrue(MainMidlet.strings instanceof Strings_en);
        assertEquals(128, MainMidlet.screenWidth);
        assertEquals(116, MainMidlet.screenHeight);
        assertEquals(116, MainMidlet.viewHeight);
        // The short options row has no back entry
        assertEquals(7, Phone.menu.menus[2].length);
        assertEquals(128, Phone.game.walker.getWidth());
    }
}
