/*
 * Models one entry of a menu screen. The constructor that builds it fixes its kind, and the kind
 * picks how paint draws it, how handleKey and setChecked react and how loadImage sizes it.
 * Image-backed kinds load their image lazily on first paint, and loadImage then sets their size, so
 * getWidth and getHeight are only final after that. Icons, the toggle sprite, keypad, canvas, game
 * data and all scrolling-text state are static, so items share them and the latest constructor
 * call sets them. The KIND_INTRO item pages a long string four lines at a time through scrollText,
 * driven by paint and handleKey.
 */
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class MenuItem
{
	// CONSTANTS
	public static final int KIND_SPRITE = 0;
	public static final int KIND_IMAGE = 1;
	public static final int KIND_KEYPAD = 2;
	public static final int KIND_TEXT = 3;
	public static final int KIND_SCORE = 4;
	public static final int KIND_INTRO = 5;
	public static final int KIND_TOGGLE = 6;

	// DATA
	public Sprite s;
	public Image i;
	public String imgFile = null;
	/**
	 * One of the KIND_ codes, set by the constructors.
	 */
	public int kind;
	public boolean selectable;
	/**
	 * Only KIND_TOGGLE reads this: paint shows sprite frame 1 when true and frame 0 otherwise.
	 */
	public boolean checked = false;
    
	// POSITION / SIZE
	public int x;
	public int y;
	/**
	 * The item's width and height, padding included; image kinds leave them 0
	 * until loadImage measures the image.
	 */
	public int width;
	public int height;
	/**
	 * Both offsets are added to height in getHeight, and selectionOffset also shifts where the item is
	 * drawn, so negative values pull the item up and shorten its row.
	 */
	public int selectionOffset = 0;
	public int extraHeight = 0;

	// STATIC
	public static GameData gameCore;
	public static MenuCanvas screen;
	/**
	 * Shared by every KIND_SCORE item, loaded by loadImage and cleared by unloadImages.
	 */
	public static Image scoreIcon;
	public static Image timeIcon;
	public static boolean isLarge;
	/**
	 * Two-frame checkbox sprite, built once by the first KIND_TOGGLE loadImage and reused by all
	 * toggles.
	 */
	public static Sprite toggle = null;

	// FOR KIND_SCORE
	public static int timeX[] = {66, 66, 66};
	/**
	 * timeX and timeY give the top-right anchor of each of the three score rows; the time column
	 * is drawn 42 pixels right of timeX.
	 */
	public static int timeY[] = {29, 50, 71};
	public static TextEntry keypad;

	// FOR KIND_SCORE TEXT
	public Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	// FOR KIND_INTRO
	public static int textIndex = -1;
	/**
	 * Four wrapped lines of the current page, shared by all KIND_INTRO items and refilled by
	 * scrollText.
	 */
	private static String[] lines = null;
	/**
	 * Page counter: scrollIndex[index] holds the string offset where the next page begins, and a
	 * reset puts 0 in scrollIndex[0].
	 */
	private static int index = 0;
	/**
	 * Character offset into the current string where the next fill starts.
	 */
	private static int count = 0;
	private static int[] scrollIndex = new int[20];
	/**
	 * Time after which mouthSprite flips frame, renewed with a random delay.
	 */
	static long toggleTime = 0;
	static final long NEXT_STRING_ADDITIONAL = 200;
	static Random r = new Random();
	static Sprite faceSprite;
	static Sprite mouthSprite;
	/**
	 * While the clock is at or before this, scrollText keeps the current page; setting it to 0
	 * makes the next paint advance.
	 */
	static long scrollTime = 0;
	static final long SCROLL_TIME_MS = 5000;

	// for toggle
	public MenuItem(boolean checked, String imageFile)
	{
		this.kind = KIND_TOGGLE;
		this.checked = checked;
		this.imgFile = imageFile;
		selectable = true;
		
		// Here getHeight returns height - 4, so the row is 4 pixels shorter.
		if (MainMidlet.useChineseFont && MainMidlet.model == MainMidlet.MODEL_OLD_LARGE) {
			selectionOffset = -2;
			extraHeight = -2;
		}
	}

	// for KIND_Sprite
	public MenuItem(Sprite s)
	{
		this.kind = KIND_SPRITE;
		this.selectable = true;
		this.s = s;
		this.x = s.getX();
		this.y = s.getY();
		// Pads the sprite by 6 pixels; paint draws it at (3, 3), leaving a 3-pixel border all
		// round.
		width = s.getWidth() + 6;
		height = s.getHeight() + 6;

		if (MainMidlet.useChineseFont && MainMidlet.model == MainMidlet.MODEL_OLD_LARGE) {
			extraHeight = -3;
		}
	}

	// for KIND_IMAGE, KIND_TEXT
	public MenuItem(String imgFile, boolean text)
	{
		if (text) {
			this.kind = KIND_TEXT;
			width = 0;
			height = 0;
		} else {
			this.kind = KIND_IMAGE;
			width = 0;
			height = 0;
		}
		this.selectable = false;
		this.imgFile = imgFile;
		x = 0;
		y = 0;
	}

	// for KIND_SCORE
	public MenuItem(GameData g, String imgFile)
	{
		// Reuses the image constructor, so the item starts unselectable at (0, 0) with zero size.
		this(imgFile, false);
		this.kind = KIND_SCORE;
		this.gameCore = g;
	}

	// for KIND_KEYPAD
	public MenuItem(int width, MenuCanvas canvas)
	{
		this.kind = KIND_KEYPAD;
		this.screen = canvas;
		this.width = width;
		// The keypad is static, so a second KIND_KEYPAD item replaces the keypad of every earlier
		// one.
		this.keypad = new TextEntry(width, screen);
		this.height = keypad.getHeight();
		this.selectable = true;
	}

	// KIND_INTRO
	public MenuItem(boolean islarge, MenuCanvas canvas)
	{
		kind = KIND_INTRO;
		this.screen = canvas;
		isLarge = islarge;
		this.selectable = false;
		imgFile = "/i/tb.png";
	}

	public int getHeight()
	{
		// Example: height of 20 with offsets 0 and -3 gives a height of 17.
		return height + selectionOffset + extraHeight;
	}

	public int getWidth()
	{
		return width;
	}

	public void update()
	{
	}

	public void deselect()
	{
		if (kind == KIND_KEYPAD) {
			// Drops any unfinished code entry when the cursor leaves the keypad; TextEntry.cancel
			// switches to menu 5 only when text was typed.
			keypad.cancel();
		}
	}

	public void setPosition(int x, int y)
	{
		this.x = x;
		this.y = y;
	}

	public void paintSelection(Graphics g)
	{
		g.setColor(0xff0000);

		// Toggles get a bar one pixel wider on each side and shifted down, by 2 pixels and height - 3
		// high in the Chinese model-0 layout, else by 4 and height - 2 high.
		if (KIND_TOGGLE == kind) {
			if (MainMidlet.model == MainMidlet.MODEL_OLD_LARGE && MainMidlet.useChineseFont) {
				g.fillRoundRect(x - 1, y + selectionOffset + 2, getWidth() + 2, height - 3, 3, 3);
			} else {
				g.fillRoundRect(x - 1, y + selectionOffset + 4, getWidth() + 2, height - 2, 3, 3);
			}
		} else {
			g.fillRoundRect(x, y + selectionOffset, getWidth(), height, 3, 3);
		}

		// The highlight is filled first so the item draws over it.
		paint(g);
	}

	public void handleKey(int key)
	{
		// Negative key codes are folded onto positive ones before any kind sees them.
		key = Math.abs(key);

		if (kind == KIND_KEYPAD) {
			keypad.handleKey(key);
		}

		if (kind == KIND_INTRO) {
			// Keys 1 and 2 step back a page: index minus 2 selects the start of the page before
			// the one shown. Example: with pages 1 and 2 shown, index 2 drops to 0, count becomes
			// 0 and page 1 is refilled.
			if (key == 1 || key == 2) {
				if (index > 1) {
					index -= 2;
					count = scrollIndex[index];
					scrollTime = 0;
					scrollText(textIndex, -1);
				}
			} else {
				// Any other key zeroes scrollTime so the next paint moves to the next page at
				// once.
				scrollTime = 0;
			}
		}
	}

	public void setChecked(boolean checked)
	{
		if (KIND_SPRITE == kind) {
			// Only sprites with exactly two frames show a checked state, frame 1 meaning checked.
			if (2 == s.getRawFrameCount()) {
				if (checked) {
					s.setFrame(1);
				} else {
					s.setFrame(0);
				}
			}
		} else if (kind == KIND_KEYPAD) {
			if (checked) {
				// Checking submits the typed code; unchecking does nothing.
				keypad.submit();
			}
		} else if (KIND_TOGGLE == kind) {
			this.checked = checked;
		}
	}

	public void unloadImages()
	{
		// Dropping references makes the next paint call loadImage again.
		i = null;

		if (kind == KIND_SCORE) {
			scoreIcon = null;
			timeIcon = null;
		}

		if (kind == KIND_INTRO) {
			faceSprite = null;
			mouthSprite = null;
		}
	}

	public void paint(Graphics g)
	{
		switch (kind) {
			case KIND_SPRITE:
				// Each case moves the origin to the item so drawing uses local coordinates, then
				// moves it back so later items are not offset.
				g.translate(x, y + selectionOffset);
				s.setPosition(3, 3);
				s.paint(g);
				g.translate(-x, -(y + selectionOffset));

				break;
			case KIND_IMAGE:
				g.translate(x, y + selectionOffset);

				if (i == null) {
					loadImage();
				}

				g.drawImage(i, 0, 0, Graphics.LEFT | Graphics.TOP);
				g.translate(-x, -(y + selectionOffset));

				break;
			case KIND_KEYPAD:
				g.translate(x, y + selectionOffset);
				keypad.paint(g);
				g.translate(-x, -(y + selectionOffset));

				break;
			case KIND_TEXT:
				g.translate(x, y + selectionOffset);

				if (i == null) {
					loadImage();
				}

				g.drawImage(i, 0, 0, Graphics.LEFT | Graphics.TOP);
				g.translate(-x, -(y + selectionOffset));

				break;
			case KIND_SCORE:
				g.translate(x, y + selectionOffset);

				if (i == null) {
					loadImage();
				}

				g.drawImage(i, 0, 0, Graphics.LEFT | Graphics.TOP);
				g.drawImage(scoreIcon, 66, 27, Graphics.BOTTOM | Graphics.RIGHT);
				g.drawImage(timeIcon, 109, 27, Graphics.BOTTOM | Graphics.RIGHT);

				for (int i = 0; i < 3; i++) {
					g.setColor(0xFFFFFF);
					g.setFont(font);

					// times[level] holds three pairs: the score at an even index and its seconds
					// at the next odd one.
					String score = "" + gameCore.times[gameCore.currentLevel][i * 2];
					g.drawString(score, timeX[i], timeY[i] - 1, Graphics.TOP | Graphics.RIGHT);

					// Seconds become m:ss; 125 seconds gives "5", padded to "05", and the row
					// shows 2:05.
					String seconds = "" + gameCore.times[gameCore.currentLevel][i * 2 + 1] % 60 + "";

					if (seconds.length() == 1) {
						seconds = "0" + seconds;
					}

					String time = "" + gameCore.times[gameCore.currentLevel][i * 2 + 1] / 60 + ":" + seconds;
					g.drawString(time, timeX[i] + 42, timeY[i] - 1, Graphics.TOP | Graphics.RIGHT);
				}

				g.translate(-x, -(y + selectionOffset));

				break;
			case KIND_INTRO:

				if (i == null) {
					loadImage();
				}

				// When scrollText reports the text has run out, the menu is refreshed and nothing
				// is drawn this frame.
				if (scrollText(0, -1)) {
					screen.refreshMenu();

					return;
				}

				// Large layouts draw 20 pixels above y and small ones 7; the closing translate
				// undoes the same amount.
				g.translate(x, y - (!isLarge ? 7 : 20));
				g.drawImage(i, 0, 0, Graphics.LEFT | Graphics.TOP);

				if (isLarge) {
					faceSprite.setPosition(93, 44);
					mouthSprite.setPosition(faceSprite.getX() + 14, faceSprite.getY() + 44);
				} else {
					faceSprite.setPosition(100, 65);
					mouthSprite.setPosition(faceSprite.getX() + 8, faceSprite.getY() + 22);
				}

				faceSprite.paint(g);
				mouthSprite.paint(g);

				if (lines != null) {
					g.setColor(0);
					g.setFont(gameCore.menuFont);

					// Lines start 6 pixels down and 5 in, each gameCore.lineHeight below the last.
					for (int i = 0; i < lines.length; i++) {
						g.drawString(lines[i], 5, 6 + (gameCore.lineHeight * i), Graphics.TOP | Graphics.LEFT);
					}
				}

				g.translate(-x, -(y - (!isLarge ? 7 : 20)));

				break;
			case KIND_TOGGLE:

				if (i == null) {
					loadImage();
				}

				g.translate(x, y + selectionOffset);
				// The reference pixel is the sprite's left middle, so the checkbox is centred at
				// half the item height plus 3.
				toggle.setRefPixelPosition(1, this.getHeight() / 2 + 3);

				toggle.setFrame((checked) ? 1 : 0);
				toggle.paint(g);
				// The label starts 3 pixels right of the checkbox and is centred on the same line.
				g.drawImage(i, toggle.getWidth() + 3, this.getHeight() / 2 + 3, Graphics.VCENTER | Graphics.LEFT);

				g.translate(-x, -(y + selectionOffset));

				break;
		}
	}

	public void loadImage()
	{
		// Does nothing once i is set; on a failed load the error is printed and i stays null.
		if (i == null) {
			try {
				i = Image.createImage(imgFile);

				// Text items take only the image width, and their height stays 0.
				if (kind == KIND_TEXT) {
					width = i.getWidth();
					height = 0;
				} else if (kind == KIND_TOGGLE) {
					if (toggle == null) {
						Image t = Image.createImage("/m/h.png");

						// 2 frames...
						toggle = new Sprite(t, t.getWidth() / 2, t.getHeight());
						// Anchoring at the left middle lets paint place the checkbox by its
						// vertical centre.
						toggle.defineReferencePixel(0, toggle.getHeight() / 2);
					}

					// Example: a 60x12 label and a 10x14 checkbox frame give width 76 and height
					// 20.
					width = i.getWidth() + toggle.getWidth() + 6;
					height = Math.max(i.getHeight(), toggle.getHeight()) + 6;
				} else {
					width = i.getWidth();
					// Other kinds get 3 pixels of spacing under the image.
					height = i.getHeight() + 3;
				}

				if (kind == KIND_SCORE) {
					scoreIcon = Image.createImage("/m/" + MainMidlet.localeCode + "/sc" + ".png");
					timeIcon = Image.createImage("/m/" + MainMidlet.localeCode + "/ti" + ".png");
				} else if (kind == KIND_INTRO) {
					if (isLarge) {
						faceSprite = new Sprite(Image.createImage("/i/lf.png"));
						// The mouth is cut into frames of the given size; scrollText flips it between
						// frames 0 and 1.
						mouthSprite = new Sprite(Image.createImage("/i/lm.png"), 23, 20);
					} else {
						faceSprite = new Sprite(Image.createImage("/i/sf.png"));
						mouthSprite = new Sprite(Image.createImage("/i/sm.png"), 12, 11);
					}
				}
			} catch (Exception e) {
				System.out.println("Error loading image in menu with name " + imgFile + ": " + e);
			}
		}
	}

	/**
	 * Fills lines with the next page of MainMidlet.strings.strings[indexIn]. It returns true only
	 * when the previous page already reached the end, then resetting count to 0. Line -1 refills
	 * only after scrollTime passes, while any other value, or a new indexIn, forces a refill. The mouth
	 * sprite must already be loaded.
	 */
	public static boolean scrollText(int indexIn, int line)
	{
		long current = System.currentTimeMillis();

		if (lines == null) {
			lines = new String[4];
		}

		if (textIndex != indexIn) {
			textIndex = indexIn;
			index = 0;
			count = 0;
			scrollIndex[0] = 0;
			line = 1;
		}

		if (current > toggleTime) {
			// The remainder by 200 under Math.abs gives 0 to 199 ms, so the mouth flickers
			// irregularly.
			toggleTime = current + (Math.abs(r.nextInt() % NEXT_STRING_ADDITIONAL));

			if (mouthSprite.getFrame() == 0) {
				mouthSprite.setFrame(1);
			} else {
				mouthSprite.setFrame(0);
			}
		}

		if (line == -1 && current <= scrollTime) {
			return false;
		} else if (count >= MainMidlet.strings.strings[textIndex].length()) {
			count = 0;

			return true;
		} else {
			String s = "";
			String t = "";

			boolean spacing = true;

			// Chinese text is split per character below instead of at spaces.
			if (MainMidlet.useChineseFont) {
				spacing = false;
			}

			if (spacing) {
				for (int x = 0; x < lines.length; x++) {
					int len;

					if (isLarge) {
						if (x < 2) {
							len = 120;
						} else {
							len = 100;
						}
					} else {
						if (x <= 2) {
							len = 120;
						} else {
							len = 100;
						}
					}

					// s holds the line so far and t the next word with its leading space; t joins
					// s only after the width check passes, so the word that overflows stays in t.
					while (gameCore.menuFont.stringWidth(s + t) < len) {
						s += t;

						// Searching from count + 1 skips the space count points at, so t runs from
						// that space to the next one or the string end.
						int space = MainMidlet.strings.strings[textIndex].indexOf(" ", count + 1);

						if (space == -1) {
							space = MainMidlet.strings.strings[textIndex].length();
						}

						t = MainMidlet.strings.strings[textIndex].substring(count, space);

						// Thai words are taken without the space: count jumps past it, periods
						// become spaces and a trailing !, ? or , gets a space.
						if (MainMidlet.useThaiFont) {
							if (t.length() > 1) {
								String word = t.trim();
								String last = word.substring(word.length() - 1);

								if (last.equals("!") || last.equals("?") || last.equals(",")) {
									word += " ";
								}

								word = word.replace('.', ' ');
								t = word;
							}

							count = space + 1;
						} else {
							count = space;
						}

						if (count < MainMidlet.strings.strings[textIndex].length()) {
							continue;
						}

						// At the string end the last word is added only if it still fits;
						// otherwise it carries over.
						if (gameCore.menuFont.stringWidth(s + t) < len) {
							s += t;
							t = "";
						}

						break;
					}

					lines[x] = s;

					if (t.length() > 0) {
						// The carried word opens the next line; outside Thai its leading space is
						// dropped.
						s = t.substring(MainMidlet.useThaiFont ? 0 : 1);
					} else {
						s = "";
					}

					t = "";

					if (count < MainMidlet.strings.strings[textIndex].length()) {
						continue;
					}

					// Once the text is used up, the carried word fills the next line and the rest
					// are blanked.
					for (int z = x + 1; z < lines.length; z++) {
						lines[z] = s;
						s = "";
					}

					count = MainMidlet.strings.strings[textIndex].length();

					break;
				}

				// A word left after the fourth line is given back by moving count over it.
				// Example: in "Go to the shop" with " shop" carried, s is "shop" and count drops
				// from 14 by 4 to 10, the 's'. Thai counts one more for the skipped space.
				if (MainMidlet.useThaiFont) {
					if (count < MainMidlet.strings.strings[textIndex].length()) {
						count -= 1 + s.length();
					}
				} else {
					count -= s.length();
				}
			} else {
				for (int x = 0; x < lines.length; x++) {
					int len;

					if (isLarge) {
						if (x < 2) {
							len = 120;
						} else {
							len = 100;
						}
					} else {
						if (x <= 2) {
							len = 120;
						} else {
							len = 100;
						}
					}

					while (gameCore.menuFont.stringWidth(s + t) < len) {
						s += t;

						// Latin letters and punctuation following the first character stay in one piece
						int end;

						// The run starts at count + 1, so the character at count is always taken,
						// whatever it is.
						for (end = count + 1; end < MainMidlet.strings.strings[textIndex].length(); end++) {
							char ch = MainMidlet.strings.strings[textIndex].charAt(end);

							if ((ch < 'A' || ch > 'Z') && (ch < 'a' || ch > 'z') && ch != '.'
									&& ch != ',' && ch != '!' && ch != '?') {
								break;
							}
						}

						t = MainMidlet.strings.strings[textIndex].substring(count, end);
						count = end;

						if (count < MainMidlet.strings.strings[textIndex].length()) {
							continue;
						}

						if (gameCore.menuFont.stringWidth(s + t) < len) {
							s += t;
							t = "";
						}

						break;
					}

					lines[x] = s;

					if (t.length() > 0) {
						// Tokens here carry no leading space, so nothing is trimmed.
						s = t;
					} else {
						s = "";
					}

					t = "";

					if (count < MainMidlet.strings.strings[textIndex].length()) {
						continue;
					}

					for (int z = x + 1; z < lines.length; z++) {
						lines[z] = s;
						s = "";
					}

					count = MainMidlet.strings.strings[textIndex].length();

					break;
				}

				count -= s.length();
			}

			// The page stays 5 seconds unless a key clears scrollTime; scrollIndex[index] records
			// where the following page starts for backward paging.
			scrollTime = current + SCROLL_TIME_MS;
			index++;
			scrollIndex[index] = count;
		}

		return false;
	}
}
