/*
 * Draws and drives a keypad menu over the game's walker. Each row of menus lists ids into items,
 * cursors keeps one selected row per menu, and menuIndex picks the menu on show. Key presses mark
 * the row and handle back and keypad rows, while key releases move the cursor or pass a select to
 * activateItem, which switches menus or changes GameData settings. refreshItems re-derives the
 * checkmarks from GameData after each release, and paint centres the rows in the off-screen buffer
 * before flushing it. Back from menu 0 or 1 shows a logo and then quits.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;

public class MenuCanvas extends GameCanvas
{

	private MainMidlet midlet;
	public GameData game;

	Image background;
	int selectedOption=1;
	MenuItem[] items;
	/**
	 * Each inner array is one menu, listing item ids from top to bottom; activateItem moves
	 * between them by index, so id 2 opens menu 2, id 13 opens menu 6, and id 7 leads back to menu
	 * 0 or 1.
	 */
	int[][] menus =
	{
		{
		    1, 14, 6, 13, 2
		}
		, {
		    0, 1, 14, 13, 2
		}
		, {
		    17, 16, 19, 18, 3, 4, 5, 7
		}
		, {
		    9, 8, 7
		}
		, {
 10, 7
		}
		, {
 11, 7
		}
		, {
 12, 7
		}
		, {
 15
		}
	}
	;
	/**
	 * The options menu without the id 7 row. It is swapped into menus[2] on screens under 130
	 * pixels high and dropped once the constructor has run.
	 */
	int[] optionRow=
	{
		17,16,19,18,3,4,5
	}
	;
	int[] cursors = new int[menus.length];
	int menuIndex = 0;
	/**
	 * Logo time limit; it stays Long.MAX_VALUE until back is pressed on menu 0 or 1.
	 */
	long deadline = Long.MAX_VALUE;
	Class canvasClass;
	MenuItem currentItem;
	boolean showingLogo = false;
	/**
	 * The row on which select was pressed; its release acts only there, so a key that changed the
	 * screen on its press does not also act on the new one.
	 */
	int pressedIndex = -1;

	public MenuCanvas(MainMidlet midlet, GameData game)
	{
		super(false);
		setFullScreenMode(true);
		this.midlet = midlet;
		this.game = game;
		selectedOption = GameData.difficulty;
		if(MainMidlet.screenHeight < 130)
		{
			// From here the options menu has seven rows ending at id 5, so resetCursors starts its
			// cursor on that row.
			menus[2] = optionRow;
		}
		optionRow = null;
		try
		{
			System.gc();
			// Every id from 0 to 19 is filled below, and refreshItems walks all slots, so none may
			// stay null.
			items = new MenuItem[20];
			// background only carries each image into its Sprite and is cleared once the last one
			// is made.
			background = Image.createImage("/m/"+MainMidlet.localeCode+"/r"+".png");
			items[0] = new MenuItem(new Sprite(background));
			background = Image.createImage("/m/"+MainMidlet.localeCode+"/s"+".png");
			items[1] = new MenuItem(new Sprite(background));
			background = Image.createImage("/m/"+MainMidlet.localeCode+"/o"+".png");
			items[2] = new MenuItem(new Sprite(background));
			items[3] = new MenuItem(false, "/m/"+MainMidlet.localeCode+"/n"+".png");
			items[4] = new MenuItem(false, "/m/"+MainMidlet.localeCode+"/i"+".png");
			items[5] = new MenuItem(false, "/m/"+MainMidlet.localeCode+"/x"+".png");
			background = Image.createImage("/m/"+"c"+".png");
			items[6] = new MenuItem(new Sprite(background));
			background = Image.createImage("/m/"+MainMidlet.localeCode+"/b"+".png");
			items[7] = new MenuItem(new Sprite(background));
			// Rows 7 and 18 get 3 extra pixels of height, except with the Chinese font on
			// MODEL_OLD_LARGE, where rows 17 and 18 lower their selectionOffset by 3 instead.
			if(!MainMidlet.useChineseFont || MainMidlet.model != MainMidlet.MODEL_OLD_LARGE)
			{
				items[7].extraHeight += 3;
			}
			background = Image.createImage("/m/"+MainMidlet.localeCode+"/h"+".png");
			items[13] = new MenuItem(new Sprite(background));
			background = Image.createImage("/m/"+MainMidlet.localeCode+"/t"+".png");
			items[14] = new MenuItem(new Sprite(background));
			background = null;
			items[8] = new MenuItem(70, this);
			items[9] = new MenuItem("/m/"+MainMidlet.localeCode+"/e"+".png", false);
			items[10] = new MenuItem("/m/"+MainMidlet.localeCode+"/a"+".png", false);
			items[11] = new MenuItem("/m/"+MainMidlet.localeCode+"/j"+".png", false);
			items[12] = new MenuItem(this.game, "/m/"+"hi"+".png");
			items[15] = new MenuItem((MainMidlet.screenHeight > 130), this);
			items[16] = new MenuItem(!GameData.soundOff, "/m/"+MainMidlet.localeCode+"/m"+".png");
			items[17] = new MenuItem("/m/"+MainMidlet.localeCode+"/hs"+".png", false);
			items[18] = new MenuItem("/m/"+MainMidlet.localeCode+"/d"+".png", false);
			if(MainMidlet.useChineseFont && MainMidlet.model == MainMidlet.MODEL_OLD_LARGE)
			{
				items[18].selectionOffset -= 3;
				items[17].selectionOffset -= 3;
			}
			else
			{
				items[18].extraHeight += 3;
			}
			items[19] = new MenuItem(false, "/m/"+MainMidlet.localeCode+"/so"+".png");
			menuIndex = 0;
			resetCursors();
			refreshItems();
		}
		catch (Exception e)
		{
			// A failure leaves the later ids unset and skips the cursor and checkmark setup.
			System.out.println("Exception building the menu: "+e.toString());
		}
		System.gc();
	}

	public void resetCursors()
	{
		// Menus 2, 4, 5 and 6 start on their last row (id 7 where present), menu 3 starts on id 8,
		// and the others start on their first row.
		cursors[0] = 0;
		cursors[1] = 0;
		cursors[2] = menus[2].length-1;
		cursors[3] = 1;
		cursors[4] = menus[4].length-1;
		cursors[5] = menus[5].length-1;
		cursors[6] = menus[6].length-1;
		cursors[7] = 0;
	}

	public void paint(Graphics screen)
	{
		// all drawing goes to the off-screen buffer
		Graphics g = getGraphics();
		g.setClip(0, 0, MainMidlet.screenWidth, MainMidlet.screenHeight);
		// draw the logo
		if(showingLogo)
		{
			if(game.finishLogo == null)
			{
				try
				{
					// Loaded on first need; the small variant is used when the screen is 130
					// pixels wide or less.
					game.finishLogo = Image.createImage("/i/k"+(MainMidlet.screenWidth > 130 ? "" : "s")+".png");
				}
				catch (Exception e)
				{
					System.out.println("Exception loading finish logo: "+e.toString());
				}
			}
			g.setColor(0xFFFFFF);
			g.fillRect(0, 0, MainMidlet.screenWidth, MainMidlet.screenHeight);
			g.drawImage(game.finishLogo, MainMidlet.HALF_WIDTH, MainMidlet.screenHeight/2, Graphics.HCENTER|Graphics.VCENTER);

			// check if it is time to dismiss the logo
			if(System.currentTimeMillis() > deadline)
			{
				// This check runs only when paint does, so quitting waits for a repaint after the
				// two-second deadline.
				MainMidlet.quit();
			}
			super.paint(screen);
			return;
		}
		game.walker.paint(g);
		// determine height of items
		int sumH = 0;
		for(int i=0;i<menus[menuIndex].length;i++)
		{
			currentItem = items[menus[menuIndex][i]];
			// Text items are left out of the total height but still move y down in the drawing
			// loop below.
			if(currentItem.kind == MenuItem.KIND_TEXT)
			{
				continue;
			}
			sumH+=currentItem.getHeight();
		}
		// draw the current menu
		int y = (MainMidlet.screenHeight - sumH)/2;
		for(int i=0; i<menus[menuIndex].length;i++)
		{
			currentItem = items[menus[menuIndex][i]];
			currentItem.setPosition((MainMidlet.screenWidth-currentItem.getWidth())/2, y);
			if(i == cursors[menuIndex] && currentItem.selectable)
			{
				currentItem.paintSelection(g);
			}
			else
			{
				currentItem.paint(g);
			}
			y+= currentItem.getHeight();
		}
		// draw the navigation arrow
		if(MainMidlet.model == MainMidlet.MODEL_NEW_LARGE)
		{
			g.drawImage(GameData.arrowImage, 5, MainMidlet.screenHeight-2, Graphics.BOTTOM|Graphics.LEFT);
		}
		else
		{
			g.drawImage(GameData.arrowImage, MainMidlet.screenWidth-5, MainMidlet.screenHeight-2, Graphics.BOTTOM|Graphics.RIGHT);
		}
		super.paint(screen);
	}

	public void keyReleased(int keyCode)
	{
		// Folds negative key codes onto positive ones, so both signs give the same action.
		int action = Math.abs(keyCode);
		if(action == 10 || action == 14 || action == 20)
		{
			if(pressedIndex == menuIndex)
			{
				activateItem(action);
			}
			pressedIndex = -1;
		}
		else if(items[menus[menuIndex][cursors[menuIndex]]].kind == MenuItem.KIND_INTRO)
		{
			items[menus[menuIndex][cursors[menuIndex]]].handleKey(action);
		}
		else
		{
			// Key 1 steps up, wrapping from row 0 to the last row, and keeps stepping past
			// unselectable rows; the loop ends only at a selectable row, so each menu needs one.
			if(action == 1)
			{
				items[menus[menuIndex][cursors[menuIndex]]].deselect();
				cursors[menuIndex]--;
				if(cursors[menuIndex] < 0)
				{
					cursors[menuIndex] = menus[menuIndex].length-1;
				}
				while(!items[menus[menuIndex][cursors[menuIndex]]].selectable)
				{
					cursors[menuIndex]--;
					if(cursors[menuIndex] < 0)
					{
						cursors[menuIndex] = menus[menuIndex].length-1;
					}
				}
			}
			else if(action == 6)
			{
				items[menus[menuIndex][cursors[menuIndex]]].deselect();
				// Example: in menu 3 with the cursor on row 2, (2+1)%3 gives row 0.
				cursors[menuIndex] = (cursors[menuIndex]+1) % menus[menuIndex].length;
				while(!items[menus[menuIndex][cursors[menuIndex]]].selectable)
				{
					cursors[menuIndex] = (cursors[menuIndex]+1) % menus[menuIndex].length;
				}
			}
		}
		// Clears the checkmark the select press set and restores the ones that GameData decides.
		refreshItems();
		repaint();
	}

	public void keyPressed(int keyCode)
	{
		int action = Math.abs(keyCode);
		if(showingLogo)
		{
			MainMidlet.quit();
			return;
		}
		if(action == 10 || action == 14 || action == 20)
		{
			pressedIndex = menuIndex;
			// This check only highlights the press; refreshItems resets it on release.
			items[menus[menuIndex][cursors[menuIndex]]].setChecked(true);
		}
		// Which soft key means back depends on the model, matching the side where paint draws
		// the arrow: key 21 for MODEL_NEW_LARGE, key 22 otherwise.
		if(action == 22 || action == 21)
		{
			if(action == 22)
			{
				if(MainMidlet.model == MainMidlet.MODEL_NEW_LARGE)
				{
					return;
				}
			}
			else if(action == 21)
			{
				if(MainMidlet.model != MainMidlet.MODEL_NEW_LARGE)
				{
					return;
				}
			}
			// Menus 0 and 1 have nothing above them, so back starts the two-second logo; deeper
			// menus unload their images and return to menu 0 or 1.
			if(menuIndex < 2)
			{
				showingLogo = true;
				deadline = System.currentTimeMillis() + 2000;
			}
			else
			{
				resetMenu(menuIndex);
				refreshMenu();
			}
		}
		// Keypad rows take keys on press, while intro rows take them on release.
		if(items[menus[menuIndex][cursors[menuIndex]]].kind == MenuItem.KIND_KEYPAD)
		{
			items[menus[menuIndex][cursors[menuIndex]]].handleKey(action);
		}
		repaint();
	}

	public void refreshItems()
	{
		for(int i=0;i<items.length;i++)
		{
			items[i].setChecked(false);
		}
		items[16].setChecked(!GameData.soundOff);
		items[19].setChecked(!GameData.hintsOff);
		// Exactly one of ids 3 to 5 ends up checked for difficulty 0 to 2; any other value leaves
		// all three clear.
		switch(GameData.difficulty)
		{
			case 0:
				items[3].setChecked(true);
				items[4].setChecked(false);
				items[5].setChecked(false);
				break;
			case 1:
				items[3].setChecked(false);
				items[4].setChecked(true);
				items[5].setChecked(false);
				break;
			case 2:
				items[3].setChecked(false);
				items[4].setChecked(false);
				items[5].setChecked(true);
				break;
		}
	}

	public void activateItem(int key)
	{
		int id = menus[menuIndex][cursors[menuIndex]];
		switch(id)
		{
			case 13:
				menuIndex = 6;
				break;
			case 1:
				// start game
				midlet.startGame(0, GameData.difficulty);
				break;
			case 2:
				// options
				menuIndex = 2;
				break;
			case 3:
				// difficulty 0
				if(GameData.difficulty != 0)
				{
					// Setting gameState to 5 makes refreshMenu pick menu 0 on the next back, so
					// menu 1 and its id 0 row are no longer offered.
					GameData.difficulty = 0;
					game.applySettings();
					GameData.gameState = 5;
				}
				break;
			case 4:
				// difficulty 1
				if(GameData.difficulty != 1)
				{
					GameData.difficulty = 1;
					game.applySettings();
					GameData.gameState = 5;
				}
				break;
			case 5:
				// difficulty 2
				if(GameData.difficulty != 2)
				{
					GameData.difficulty = 2;
					game.applySettings();
					GameData.gameState = 5;
				}
				break;
			case 16:
				// Only starts or stops the menu music; refreshItems reads the row's checkmark from
				// GameData.soundOff after the release.
				if(GameData.soundOff)
				{
					midlet.startMenuMusic(true);
				}
				else
				{
					midlet.stopMenuMusic(true);
				}
				break;
			case 19:
				GameData.hintsOff = !GameData.hintsOff;
				game.applySettings();
				break;
			case 7:
				resetMenu(menuIndex);
				refreshMenu();
				break;
			case 14:
				// Clears textIndex on id 15, the only row of menu 7, before showing it.
				items[menus[7][0]].textIndex = -1;
				menuIndex = 7;
				break;
			case 0:
				midlet.showGame();
				break;
			case 6:
				menuIndex = 3;
				break;
		}
	}

	private void resetMenu(int index)
	{
		// Unloads the images of every row in the menu being left, then pauses for 20 ms.
		for(int i=0;i<menus[index].length;i++)
		{
			items[menus[index][i]].unloadImages();
		}
		GameData.sleep(20L);
	}

	public void refreshMenu()
	{
		// Menu 1, which adds the id 0 row that calls midlet.showGame, is chosen only when
		// gameState is 3 or more but not 5 or 9, and screenMode is not 1; otherwise menu 0 is
		// used.
		if(GameData.screenMode != 1 && GameData.gameState != 5 && GameData.gameState != 9 && GameData.gameState >= 3)
		{
			menuIndex = 1;
		}
		else
		{
			menuIndex = 0;
		}
		resetCursors();
	}
}
