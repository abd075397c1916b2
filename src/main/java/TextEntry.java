/*
 * Collects digits typed on the keypad and compares a six-digit entry with
 * MainMidlet.strings.codes. A match, checked on each digit and on submit, shows menu 4 and passes
 * its index to game.setSelected. A failed submit, a seventh digit or a cancel with text
 * pending shows menu 5. Each switch loads the first item of the new menu and empties text.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TextEntry
{
    MenuCanvas screen;

    /**
     * The width of the keypad.
     */
    int width;

    /**
     * The height of the keypad.
     */
    int height;

    /**
     * The text entered thus far.
     */
    public String text = "";

    /**
     * Easy access to mapping the keys to the letters.
     */
    public static char[][] KEY_LETTERS = {
	{
	    'a', 'b', 'c'
	}
	,
	{
	    'd', 'e', 'f'
	}
    ,
    {
	'g', 'h', 'i'
    }
    ,
    {
	'j', 'k', 'l'
    }
    ,
    {
	'm', 'n', 'o'
    }
    ,
    {
	'p', 'q', 'r', 's'
    }
    ,
    {
	't', 'u', 'v'
    }
    ,
    {
	'w', 'x', 'y', 'z'
    }
}
;

    long lastKeyTime = 0;

    long KEY_TIMEOUT_MS = 1000;

    int matchIndex;

    int pendingCount = 0;

    Font font;

    /**
     * Creates a new text entry box.
     * 
     * @param width The width of the keypad.
     */
    public TextEntry(int width, MenuCanvas canvas)
    {
        // The font must be set before getHeight runs below, since the height comes from it.
        font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_LARGE);
        
        this.screen = canvas;
        this.width = width;
	this.height = getHeight();
    }

    /**
     * We need a method for notifying this keypad of key events.
     * 
     * @param keyCode The key code that was pressed.
     */
    public void handleKey(int keyCode)
    {
        // Codes 48 to 57 are the characters '0' to '9'; keyCode - 48 appends the digit itself.
        if (keyCode > 47 && keyCode < 58)
        {
	    text = text + (keyCode - 48);

            // Testing after every digit lets a six-digit match switch menus without a submit.
            int v = findMatch();

	    if (v != -1)
	    {
                screen.menuIndex = 4;
                screen.items[screen.menus[4][0]].loadImage();
		
                screen.game.setSelected(v);
                screen.game.clear();

		text = "";
            }
        }
        else if (keyCode == 2)
        {
            // Key code 2 erases the last digit; one digit or none leaves the text empty.
            if (text.length() > 1) text = text.substring(0, text.length() - 1);
            else text = "";
	}
    }

    public void cancel()
    {
        if (text.length() > 0)
        {
            screen.menuIndex = 5;
            screen.items[screen.menus[5][0]].loadImage();

            text = "";
        }
    }

    /**
     * Matches the entered text against the codes and switches the menu.
     */
    public void submit()
    {
        int v = findMatch();

	if (v != -1)
	{
            screen.menuIndex = 4;
	    screen.items[screen.menus[4][0]].loadImage();
	    text = "";

            screen.game.setSelected(v);
            screen.game.clear();
        }
        else
        {
            screen.menuIndex = 5;
            screen.items[screen.menus[5][0]].loadImage();

	    text = "";
        }
    }

    /**
     * Gets the height of this text entry.
     * 
     * @return The height of the text entry.
     */
    public int getHeight()
    {
	// Ten pixels taller than the large monospace font; paint insets the box 3 pixels on each side.
	return font.getHeight() + 10;
    }

    /**
     * Finds the code matching the entered text.
     * 
     * @return The index of the matching code or -1 if there is no match.
     */
    private int findMatch()
    {
	// More than six digits cannot match, so the entry fails at once and shows menu 5.
	if (text.length() > 6)
	{
            screen.menuIndex = 5;
            screen.items[screen.menus[5][0]].loadImage();

            text = "";

	    return -1;
	}

	if (text.length() == 6)
	{
	    for (int i = 0; i < MainMidlet.strings.codes.length; i++)
	    {
		// text holds only digits, so lowercasing leaves it unchanged and only six-digit codes can
		// match; the first matching index wins.
		if (text.toLowerCase().equals(MainMidlet.strings.codes[i]))
		{
		    return i;
                }
            }
        }

        return -1;
    }

    /**
     * Paints the text entry box.
     * 
     * @param g The graphics to paint with.
     */
    public void paint(Graphics g)
    {
        // Clear the keypad area.
        g.setColor(0xEEEEEE);
	// The box is inset 3 pixels from the origin, which MenuItem.paint has already moved to the
	// item.
	g.fillRect(3, 3, width - 6, height - 6);

        g.setColor(0x000000);
	g.drawRect(3, 3, width - 6, height - 6);

        // Draw the text.
	g.drawString(text, width / 2 + 3, 5, Graphics.HCENTER | Graphics.TOP);
    }
}
