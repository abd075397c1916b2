/*
 * Starts the game on the device and runs its lifecycle. The constructor reads the application
 * properties to pick the language, screen size and font flags, and it loads the matching Strings_
 * class by name, using English if that fails. The first startApp builds GameData and MenuCanvas
 * and starts a background thread. While menuRunning is true, that thread ticks the game data,
 * repaints the menu and starts delayed menu music; otherwise it waits on the localeCode monitor.
 * The other lifecycle and navigation methods flip menuRunning, wake the thread and switch the
 * display between the menu and the game screen.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public class MainMidlet extends MIDlet implements Runnable {
    /**
     * Set in the constructor so the static quit() can reach destroyApp and notifyDestroyed on the
     * running MIDlet.
     */
    private static MainMidlet instance;
    
    // Model constants
    public static final int MODEL_OLD_LARGE = 0;
    public static final int MODEL_NEW_MEDIUM = 1;
    public static final int MODEL_NEW_LARGE = 2;
    
    /**
     * Overridden by the Model application property; of the three values, only MODEL_OLD_LARGE
     * changes the screen dimensions below.
     */
    public static int model = MODEL_NEW_MEDIUM;
    
    /**
     * These dimensions bound the menu repaint in run(); MODEL_OLD_LARGE shrinks them to 128 by
     * 116.
     */
    public static int screenWidth = 176;
    public static int screenHeight = 195;
    public static int viewHeight = 204;
    /**
     * Computed in the constructor only after the model is known, e.g. 176/2 = 88 and 195/2 = 97
     * with integer division, or 64 and 58 on the old model.
     */
    public static int HALF_WIDTH;
    public static int HALF_HEIGHT;
    
    private static GameData gameScreen = null;
    private static MenuCanvas menuScreen = null;
    
    long frameDelay = 50L;
    /**
     * The run loop continues until destroyApp clears this.
     */
    boolean running = true;
    /**
     * Lets startApp tell the first launch, which builds everything, from a return after pauseApp.
     */
    boolean started = false;
    
    public static String localeCode; // The 2 letter language code
    public static LocaleStrings strings; // The actual object containing the strings
    public static String midletRegion;
    public static String midletCountry;
    
    public static boolean useChineseFont = false;
    public static boolean useThaiFont = false;

    public MainMidlet() {
        instance = this;
        
        try {
            midletRegion = getAppProperty("Region");
            
            // A Testlocale property, when present and non-empty, takes the place of the device
            // locale.
            String testLocale = getAppProperty("Testlocale");
            
            // Fall back to the device locale if no test locale is set
            if (testLocale == null || testLocale.equals("")) {
                testLocale = System.getProperty("microedition.locale");
            }
            
            // Splits a tag such as "en-US" into localeCode "en" and midletCountry "US"; a tag with
            // no dash, such as "fr", leaves the country empty.
            int dashIndex = testLocale.indexOf("-");
            if (dashIndex == -1) {
                localeCode = testLocale;
                midletCountry = "";
            } else {
                localeCode = testLocale.substring(0, dashIndex);
                midletCountry = testLocale.substring(dashIndex + 1);
            }
            
            String modelStr = getAppProperty("Model");
            
            if (modelStr != null) {
                // A non-numeric value throws NumberFormatException, which the outer catch prints;
                // the rest of the setup is then skipped, so strings stays unset.
                model = Integer.parseInt(modelStr);
                
                switch (model) {
                    case MODEL_OLD_LARGE:
                        screenWidth = 128;
                        screenHeight = 116;
                        viewHeight = 116;
                        break;
                }
            }
            
            HALF_WIDTH = screenWidth / 2;
            HALF_HEIGHT = screenHeight / 2;
            
            // Chinese always turns on the Chinese font and becomes "zns" when the Region property
            // is "ZH" and "znc" otherwise; Spanish becomes "esc" only for region "NA".
            if (localeCode.equals("zh")) {
                useChineseFont = true;
                if (midletRegion.equals("ZH")) {
                    localeCode = "zns";
                } else {
                    localeCode = "znc";
                }
            } else if (localeCode.equals("es")) {
                if (midletRegion.equals("NA")) {
                    localeCode = "esc";
                }
            } else if (localeCode.equals("th")) {
                useThaiFont = true;
            }
            
            try {
                // Builds a class name such as Strings_zns and instantiates it through its public
                // no-argument constructor. Any failure, such as a missing class or one that is not
                // a LocaleStrings, falls back to English. The fallback also clears both font
                // flags, so English text is not drawn with a Chinese or Thai font.
                strings = (LocaleStrings) Class.forName("Strings_" + localeCode).newInstance();
            } catch (Exception e2) {
                System.out.println("Unsupported locale: '" + localeCode + "', switching to english");
                localeCode = "en";
                strings = new Strings_en();
                useChineseFont = false;
                useThaiFont = false;
            }
            
        } catch (Exception e) {
            System.out.println("Other exception during translation instantiation: " + e.toString());
        }
    }

    public Player menuPlayer;
    Thread menuThread;
    
    boolean menuRunning = false;

    /**
     * The background loop. It runs about every 50 ms while menuRunning is set and otherwise blocks
     * until one of the notifyAll calls wakes it.
     */
    public void run() {
        while (running) {
            if (menuRunning) {
                try {
                    Thread.sleep(frameDelay);
                } catch (InterruptedException ie) {
                }
                // No pass after destroyApp
                if (!running) break;
                
                long currentTime = System.currentTimeMillis();
                gameScreen.tick(currentTime);
                
                menuScreen.repaint(0, 0, screenWidth, screenHeight);
                
                // A pending delayed start, set by showMenu() to 500 ms ahead, fires here. The field
                // must be reset to Long.MAX_VALUE first, because startMenuMusic returns early
                // while any other value is stored.
                if (currentTime > gameScreen.menuMusicStartTime) {
                    gameScreen.menuMusicStartTime = Long.MAX_VALUE;
                    startMenuMusic(false);
                }
                
                menuScreen.repaint(0, 0, screenWidth, screenHeight);
            } else {
                try {
                    // Park the menu thread
                    synchronized(localeCode) {
                        // Woken by startApp, showMenu, restartGame or destroyApp, each of which
                        // sets its flag and calls notifyAll inside a block synchronized on the same
                        // object; the flags are read again here, so a call made since is not missed.
                        if (running && !menuRunning) localeCode.wait();
                    }
                } catch (InterruptedException ie) {
                }
            }
        }
    }

    public void startApp() {
        if (!started) {
            // GameData must exist before startMenuMusic, which reads its menuMusicStartTime, and
            // it must be set up and loaded before MenuCanvas is built around it.
            gameScreen = new GameData(this);
            Display.getDisplay(this).setCurrent(gameScreen);
            
            gameScreen.initialize();
            startMenuMusic(false);
            gameScreen.loadResources();
            gameScreen.loadLevels();
            
            menuScreen = new MenuCanvas(this, gameScreen);
            
            // Set before the thread starts, so its first pass ticks the game instead of waiting.
            menuRunning = true;
            gameScreen.begin();
            
            menuThread = new Thread(this);
            menuThread.start();
            
            Display.getDisplay(this).setCurrent(menuScreen);
            menuScreen.repaint();
            
            started = true;
        } else {
            System.gc();
            // On a later start, the menu is shown when screenMode is 1 or gameState is 5, 9 or
            // below 3; in every other state the game screen comes back and resumes.
            if (GameData.screenMode == 1 || GameData.gameState == 5 || GameData.gameState == 9 || GameData.gameState < 3) {
                synchronized (localeCode) {
                    if (!menuRunning) {
                        menuRunning = true;
                        localeCode.notifyAll();
                        Thread.yield();
                    }
                }
                
                menuScreen.refreshMenu();
                startMenuMusic(false);
                
                Display.getDisplay(this).setCurrent(menuScreen);
            } else {
                Display.getDisplay(this).setCurrent(gameScreen);
                gameScreen.resumeGame();
            }
        }
    }

    public void pauseApp() {
        // The background thread checks this on its next pass and then parks on the monitor.
        menuRunning = false;
        gameScreen.pauseGame();
        notifyPaused();
    }

    public void destroyApp(boolean destroy) {
        gameScreen.stopGame();
        gameScreen.releaseResources();
        // Ends the run loop, waking it if it is parked, and waits for its current pass; the
        // screens and thread references are then dropped so they can be collected.
        running = false;
        synchronized (localeCode) {
            localeCode.notifyAll();
        }
        try {
            menuThread.join();
        } catch (InterruptedException ie) {
        }
        menuThread = null;
        gameScreen = null;
        menuScreen = null;
    }

    /**
     * Returns from the game to the menu. It wakes the ticking thread, pauses the game, and
     * schedules the music 500 ms later instead of starting it at once. For example, a call at time
     * T stores T+500, and the first run() pass after that time starts the music. A start that is
     * already pending is left alone.
     */
    public void showMenu() {
        Display.getDisplay(this).setCurrent(menuScreen);
        
        synchronized (localeCode) {
            if (!menuRunning) {
                menuRunning = true;
                localeCode.notifyAll(); // Wake the menu thread
                Thread.yield();
            }
        }
        
        gameScreen.pauseGame();
        
        // Start the menu music shortly unless a start is already pending
        if (gameScreen.menuMusicStartTime == Long.MAX_VALUE) {
            gameScreen.menuMusicStartTime = System.currentTimeMillis() + 500;
        }
        
        menuScreen.refreshMenu();
        menuScreen.resetCursors();
    }
    
    /**
     * Returns to the first menu entry with gameState 2. It also nulls the level, image and sprite
     * caches, which leaves them to be rebuilt.
     */
    public void restartGame() {
        GameData.gameState = 2;
        
        gameScreen.stopGame();
        
        synchronized (localeCode) {
            if (!menuRunning) {
                menuRunning = true;
                localeCode.notifyAll();
                Thread.yield();
            }
        }
        
        startMenuMusic(false);
        
        Display.getDisplay(this).setCurrent(menuScreen);
        menuScreen.menuIndex = 0;
        
        GameData.levelCache = null;
        GameData.imageCache = null;
        GameData.spriteCache = null;
        
        GameData.sleep(50L);
    }
    
    // Switch from the menu to the game screen
    public void showGame() {
        menuRunning = false;
        stopMenuMusic(false);
        Display.getDisplay(this).setCurrent(gameScreen);
        gameScreen.resumeGame();
    }

    /**
     * The two parameters are not read. The method stops the music, requests garbage collection,
     * parks the ticking thread, and then shows the game screen with its pause flag cleared.
     */
    public void resetLevel(int level, int difficulty) {
        stopMenuMusic(false);
        System.gc();
        menuRunning = false;
        
        if (gameScreen.isPaused()) {
            gameScreen.resumeGame();
        }
        
        gameScreen.setPaused(false);
        Display.getDisplay(this).setCurrent(gameScreen);
    }
    
    /**
     * Drops the game in progress and starts a new one at the level chosen by code.
     */
    public void startGame(int level, int difficulty) {
        gameScreen.clear();
        resetLevel(level, difficulty);
    }
    
    public static void quit() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
    }
    
    public void startMenuMusic(boolean force) {
        // With force, sound is switched on and the setting applied before the check below.
        if (force) {
            GameData.soundOff = false;
            gameScreen.applySoundSetting();
        }
        
        // Skip while a delayed music start is pending
        if (gameScreen.menuMusicStartTime != Long.MAX_VALUE) {
            return;
        }
        
        if (!GameData.soundOff) {
            try {
                // A missing or closed player is rebuilt from the /m.mid resource. An existing
                // player is just restarted.
                if (menuPlayer == null || menuPlayer.getState() == Player.CLOSED) {
                    System.out.println("Creating menu music");
                    
                    menuPlayer = null;
                    GameData.sleep(20L);
                    
                    menuPlayer = Manager.createPlayer(this.getClass().getResourceAsStream("/m.mid"), "audio/midi");
                    
                    // Integer.MAX_VALUE repeats the MIDI for as long as it is likely to be heard.
                    menuPlayer.setLoopCount(Integer.MAX_VALUE);
                }
                
                menuPlayer.start();
            } catch (Exception e) {
                System.out.println("Exception starting menu music in startMenuMusic: " + e.toString());
            }
        }
    }

    public void stopMenuMusic(boolean force) {
        // With force, sound is switched off for the whole game, not just the menu.
        if (force) {
            GameData.soundOff = true;
            gameScreen.applySoundSetting();
        }
        
        // Like startMenuMusic, this does nothing while a delayed start is pending.
        if (gameScreen.menuMusicStartTime != Long.MAX_VALUE) {
            return;
        }
        
        try {
            if (menuPlayer != null) {
                // deallocate drops the player back to REALIZED or below; the loop spins
                // until getState no longer reports PREFETCHED or STARTED.
                menuPlayer.deallocate();
                System.gc();
                
                // Wait for sound system to finish
                while(menuPlayer.getState() > Player.REALIZED) {
                    Thread.yield();
                }
            }
        } catch (Exception e) {
            System.out.println("Exception stopping menu music in stopMenuMusic: " + e.toString());
        }
    }
}
