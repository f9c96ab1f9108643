/*
 * Runs a complete tile-based platform game on a MIDP GameCanvas from one background thread. run
 * picks a 6- or 8-pixel tile layout from the screen size, shows splash screens, loads images and
 * then stays in a main-menu loop over a demo level whose enemies keep moving behind the text. Each
 * game frame follows a fixed order: erase actors by repainting their cells, turn keys and enemy AI
 * into command bits (updateActors), move everything and apply the board rules (stepWorld), then
 * draw actors, hole tiles and the status bar and flush. The board is a 21×21 int grid whose low
 * byte is the tile frame and whose upper bits hold background, hole and timer state; six actor
 * rows share it, with row 0 as the player. Progress goes to the AutoSave record store after every
 * level attempt that is not quit, and the top six scores are kept in the HighScores store as
 * 14-byte text records.
 */
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The command listener runs on the UI thread and only sets flags (menuOpen, commandPressed); the
 * game thread polls those flags each frame and during its waits, so all drawing and game state
 * stay on the game thread.
 */
public final class BinLifeCanvas extends GameCanvas implements Runnable, CommandListener {
    
    /**
     * Scrolled through the status bar under the menu screens; loadImages pads it on both sides
     * with boardWidth / 7 spaces so the text scrolls in from a blank bar and out again.
     */
    private String marquee = "NORTHWIND PRESENTS OUR (ACME LABS) FIRST GAME ON MOBILE PLATFORM. WE HOPE YOU ENJOY PLAYING THIS GAME.";
    private Command menuCommand;
    
    /**
     * Set by the pause menu to leave playLevel and every menu-screen loop; runMainMenu clears it,
     * and restartRequested, before acting on each selection.
     */
    private boolean quitRequested;
    private boolean menuOpen;
    /**
     * Consumed once by stepWorld, which charges a life and ends the attempt; it also ends
     * waitForKey early.
     */
    private boolean restartRequested;
    
    private final BinLifeMidlet midlet;
    
    private int screenWidth;
    private int screenHeight;
    
    /**
     * The board is 21 tiles square, so 168 or 126 pixels; boardHeight also counts the status bar
     * below it.
     */
    private int boardWidth;
    private int boardHeight;
    
    /**
     * 0, 8 or 16 depending on spare screen height; 0 turns off both the HUD and the marquee.
     */
    private int statusBarHeight;
    private int statusBarY;
    
    private Thread gameThread;
    private Graphics graphics;
    private Random random = new Random();
    
    /**
     * Actor positions are stored as tile * tileSize + tileHalf, so tileHalf is the in-cell offset
     * of the sprite reference pixel: 3 for 8-pixel tiles, 2 for 6-pixel ones. AI decisions and
     * several movement rules compare the in-cell remainder against it.
     */
    private int tileSize;
    private int tileHalf;
    
    /**
     * Pixel scroll position of the marquee: the first character shown is marqueeOffset / 7 and the
     * sub-character shift is marqueeOffset % 7.
     */
    private int marqueeOffset;
    
    /**
     * Copies of the GameCanvas key masks, used both for the player's keys and as the direction
     * bits enemies write into their command slot, so one movement routine serves both.
     */
    private int dirUp = UP_PRESSED;
    private int dirDown = DOWN_PRESSED;
    private int dirLeft = LEFT_PRESSED;
    private int dirRight = RIGHT_PRESSED;
    
    private int fireKey = FIRE_PRESSED;
    /**
     * Last frame time returned by throttleFrame; starting at 10000 keeps the marquee hidden until
     * a real frame has been timed.
     */
    private long frameDelay = 10000L;
    
    /**
     * Read from the first byte of Levels.dat; the demo boards shown behind the menu sit at indices
     * levelCount and levelCount + 1.
     */
    private int levelCount;
    private int levelIndex;
    
    private int score;
    /**
     * Lets drawHud skip repainting while the score is unchanged; runLevel sets it to the current
     * score, and drawHud(true) paints regardless.
     */
    private int lastDrawnScore;
    /**
     * Score at the last extra life (or at the start of play); showLevelComplete grants another
     * life whenever the score has grown by 10000 since this mark.
     */
    private int bonusScoreMark;
    private int lives;
    /**
     * Treasures still on the board; it drops on pickup by the player and when an enemy carrying
     * one dies, and reaching 0 sets levelState to 1.
     */
    private int treasureCount;
    
    /**
     * Tile-set number behind tilesImage; -1 forces the first loadLevel to load an image, and later
     * levels reuse it while the number matches.
     */
    private int loadedTileSet;
    
    private int frameCounter;
    /**
     * Previous key states, kept so fire counts only on the frame it goes down; loadLevel resets
     * it.
     */
    private int lastKeyStates;
    // 0 playing, 1 all treasure collected, 2 exit shown, 3 level completed
    private int levelState;
    /**
     * Indexed [row][col]. Bits 0-7 tile frame, bits 8-10 background index, 0x800 hole occupied by
     * a trapped enemy, 0x1000 treasure lying over a hole whose tile is kept in the high word,
     * 0x2000 treasure lying over a hidden exit cell (tile 30); while a hole waits open the high
     * word counts its frames.
     */
    private int[][] tileGrid = new int[21][21];
    // per actor: 0 x, 1 y, 2 command keys, 3 sprite transform, 4 frame,
    // 5 state flags (1 falling, 2 trapped, 4 climbing out, 8 carrying; timer in the high word),
    // 6/7 cell of the hole it is trapped in, 8 wanted direction
    private int[][] actors = new int[6][9];
    
    private Image fontImage;
    private Image gameLogoImage;
    private Image statusBarImage;
    private Image highlightImage;
    private Image highlightAltImage;
    
    private Image tilesImage;
    private Image characterImage;
    private Image enemyImage;
    
    private Sprite fontSprite;
    private Sprite tileSprite;
    private Sprite playerSprite;
    private Sprite enemySprite;
    
    /**
     * Indexed by the error argument of drawErrorScreen; any index out of range falls back to the
     * last, generic entry.
     */
    private static final String[][] errorMessages = {{"ERROR 0x0000", "Invalid resolution.", "", "Description:", "The resolution of", "your device is", "not supported."}, {"ERROR 0x0001", "Pre-Init failed."}, {"ERROR 0x0002", "Init failed."}, {"ERROR 0xffff", "Generic error."}};
    
    /**
     * Starts true so run's first throttleFrame blocks until showNotify resumes the canvas;
     * commandPressed is set by the Menu command to cut waits short, and the wait helpers clear it
     * before and after waiting.
     */
    private boolean paused = true;
    private boolean commandPressed = false;
    /**
     * End time of the previous frame, taken after throttleFrame's sleep, so the next call measures
     * only the work done in between.
     */
    private long lastFrameTime = 0L;
    
    private Sprite menuSprite;
    private String[] menuItems;
    private Image menuImage;
    /**
     * The two selection values differ for one frame after a move, which tells getMenuClip and
     * drawMenu which rows need repainting.
     */
    private int menuSelection;
    private int lastMenuSelection;
    private int menuItemCount;
    /**
     * menuRowHeight is font height plus row gap; menuFirstRowY is the vertical centre of row 0.
     */
    private int menuRowHeight;
    private int menuFirstRowY;
    /**
     * Set to -1 in setupMenu so every bit counts as already held and a key still down when the
     * menu opens is not taken as a press.
     */
    private int lastMenuKeys;
    private int menuItemHeight;
    /**
     * 1 draws the highlight image centred on the row, 2 pins its four corners to the row's edges,
     * and any other value draws no highlight.
     */
    private int menuStyle;
    private int menuX;
    private int menuY;
    private int menuWidth;
    private int menuHeight;
    private int menuCenterX;
    private int menuCharSpacing;
    private int menuRowGap;
    /**
     * Clip in force when the menu was set up; drawMenu restores it after clipping the highlight.
     */
    private int[] savedMenuClip = new int[4];
    private boolean menuDirty;
    
    private Sprite creditsSprite;
    private String[] creditLines;
    private int creditX;
    private int creditY;
    private int creditWidth;
    private int creditHeight;
    private int creditCenterX;
    private int creditFirstY;
    private int creditLineCount;
    private int creditLineHeight;
    private int creditSpacing;
    /**
     * Set by setupCredits so drawCredits paints the text once; drawCredits(g, true) repaints it
     * regardless.
     */
    public boolean creditsDirty;
    
    private Sprite scrollSprite;
    private String[] scrollLines;
    private int scrollX;
    private int scrollY;
    private int scrollWidth;
    private int scrollHeight;
    private int scrollCenterX;
    private int scrollLineCount;
    private int scrollLineHeight;
    private int scrollSpacing;
    private int[] savedScrollClip = new int[4];
    /**
     * Pixel offset added to every help line's y; positive values move the text down, bounded in
     * handleScrollInput.
     */
    private int scrollPosition;
    /**
     * Pixels moved per frame while up or down is held, kept between 1 and scrollLineHeight.
     */
    private int scrollSpeed;
    private int lastScrollKeys;
    
    private Sprite highScoreSprite;
    private String[] highScoreLines;
    private int hsX;
    private int hsY;
    private int hsWidth;
    private int hsHeight;
    private int hsCenterX;
    private int hsFirstRowY;
    /**
     * Number of score slots, fixed by initHighScores; records 1..highScoreCount in the HighScores
     * store hold them best first.
     */
    private int highScoreCount;
    private int hsRowHeight;
    private int hsSpacing;
    private boolean highScoresDirty;
    
    /**
     * Full-screen mode and the fields are set before the thread starts, and the thread starts last
     * so run sees them assigned. super(false) keeps key events delivered to the canvas in addition
     * to getKeyStates. The Menu command is built here but only added while a game is played.
     */
    public BinLifeCanvas(BinLifeMidlet midlet) {
        super(false);
        
        setFullScreenMode(true);
        
        this.midlet = midlet;
        quitRequested = false;
        menuOpen = false;
        
        gameThread = new Thread(this);
        
        loadedTileSet = -1;
        
        menuCommand = new Command("Menu", Command.EXIT, 1);
        setCommandListener(this);
        
        gameThread.start();
    }
    
    /**
     * Ties the game loop's pause to visibility: while paused, throttleFrame keeps sleeping, so the
     * thread idles whenever the canvas is hidden.
     */
    public final void showNotify() {
        resume();
    }
    
    public final void hideNotify() {
        pause();
    }
    
    public final void resume() {
        paused = false;
    }
    
    public final void pause() {
        paused = true;
    }
    
    public final void stopThread() {
        gameThread = null;
    }
    
    /**
     * Measures the screen once, then runs the whole application; when runMainMenu returns after
     * EXIT, or an error screen is dismissed, the MIDlet is destroyed from this thread.
     */
    public final void run() {
        try {
            // Blocks while paused, that is until the canvas is first shown, so the sizes below are
            // read from the visible canvas.
            throttleFrame(10);
            
            graphics = getGraphics();
            
            screenWidth = getWidth();
            screenHeight = getHeight();
            
            statusBarHeight = 0;
            
            // Example: a 176×208 screen takes 8-pixel tiles, a 168-pixel board and, since both
            // height tests pass, boardHeight 184 with a 16-pixel status bar at y 168. A 128×128
            // screen gets 6-pixel tiles, a 126-pixel square board and no status bar.
            if( screenWidth >= 168 && screenHeight >= 168 ) {
                tileSize = 8;
                tileHalf = 3;
                
                boardWidth = 168;
                boardHeight = boardWidth;
                statusBarY = boardHeight;
                
                if( screenHeight >= 176 ) {
                    boardHeight = 176;
                    statusBarHeight = 8;
                }
                
                if( screenHeight >= 184 ) {
                    boardHeight = 184;
                    statusBarHeight = 16;
                }
            } else if( screenWidth >= 120 && screenHeight >= 120 ) {
                tileSize = 6;
                tileHalf = 2;
                
                boardWidth = 126;
                boardHeight = boardWidth;
                statusBarY = boardHeight;
                
                if( screenHeight >= 134 ) {
                    boardHeight = 134;
                    statusBarHeight = 8;
                }
                
                if( screenHeight >= 142 ) {
                    boardHeight = 142;
                    statusBarHeight = 16;
                }
            }
            
            // tileSize stays 0 on screens under 120 pixels in either direction, which shows error
            // 0 instead of starting.
            if( tileSize != 0 && boardWidth != 0 ) {
                showSplashScreens();
                
                loadImages();
                
                waitForDelay(2000, false);
                
                runMainMenu();
            } else
                drawErrorScreen(graphics, 0);
        } catch( final Exception e ) {
            e.printStackTrace();
            drawErrorScreen(graphics, -1);
        }
        
        midlet.destroyApp(false);
        midlet.notifyDestroyed();
    }
    
    /**
     * Only the Menu command is handled; commandPressed also breaks any waitForDelay or
     * waitForInput in progress.
     */
    public final void commandAction(final Command c, final Displayable d) {
        if( c == menuCommand ) {
            commandPressed = true;
            menuOpen = true;
        }
    }
    
    /**
     * Shows two logos, each for up to 2 seconds and skippable by a key once earlier keys are up,
     * then the title image, which returns as soon as no key is held. The title stays visible
     * through loadImages and the 2-second wait in run.
     */
    private void showSplashScreens() throws Exception {
        graphics.setColor(0xffffff);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        
        final Image vmLogo = Image.createImage("/VMLogo.png");
        graphics.drawImage(vmLogo, screenWidth / 2, screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
        
        flushGraphics();
        
        waitForDelay(2000, true);
        
        graphics.setColor(0x000000);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        
        final Image binLifeLogo = Image.createImage("/BinLifeLogo.png");
        graphics.drawImage(binLifeLogo, screenWidth / 2, screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
        
        flushGraphics();
        
        waitForDelay(2000, true);
        
        final Image titleScreen = Image.createImage("/TitleScreen.png");
        graphics.drawImage(titleScreen, screenWidth / 2, screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
        
        flushGraphics();
        
        waitKeysReleased();
    }
    
    /**
     * Prepares the marquee, reads the level count and loads every image that does not depend on
     * the level; the tile image itself is loaded per level by loadLevel.
     */
    private void loadImages() throws Exception {
        String padding = "                         ";
        // boardWidth / 7 is 24 or 18, within the 25-space padding string, so about one screenful
        // of blanks leads and trails the text.
        marquee = padding.substring(0, boardWidth / 7) + marquee + padding.substring(0, boardWidth / 7);
        
        // Only the first byte is read here: the number of playable levels.
        final InputStream file = midlet.getClass().getResourceAsStream("/Levels.dat");
        levelCount = file.read();
        file.close();
        
        fontImage = Image.createImage("/Font.png");
        fontSprite = new Sprite(fontImage, 8, 8);
        
        gameLogoImage = Image.createImage("/GameLogo.png");
        
        statusBarImage = Image.createImage("/SB.png");
        
        highlightImage = Image.createImage("/MenuHighlight.png");
        highlightAltImage = Image.createImage("/MenuHighlight1.png");
        
        // Actor images are picked by tile size, e.g. Character8.png, cut into square frames with
        // the reference pixel at (tileHalf, tileHalf), matching how actor coordinates are stored.
        characterImage = Image.createImage("/Character" + tileSize + ".png");
        playerSprite = new Sprite(characterImage, tileSize, tileSize);
        playerSprite.defineReferencePixel(tileHalf, tileHalf);
        
        enemyImage = Image.createImage("/Enemy" + tileSize + ".png");
        enemySprite = new Sprite(enemyImage, tileSize, tileSize);
        enemySprite.defineReferencePixel(tileHalf, tileHalf);
        
        // Six score slots; the store is rebuilt with defaults when it holds a different number of
        // records.
        initHighScores(6);
    }
    
    /**
     * Main-menu loop: keeps a demo level animating behind the menu and dispatches each choice; it
     * returns only when EXIT (index 5) is picked.
     */
    private void runMainMenu() throws Exception {
        boolean firstRun = true;
        boolean playing = false;
        
        int selection = 0;
        
        // The logo sits 2 or 10 pixels from the top depending on board size, and the menu panel
        // starts 33 or 39 pixels below it.
        final int gameOrgY = boardHeight < 168 ? 2 : 10;
        final int menuOrgY = gameOrgY + (boardHeight < 168 ? 33 : 39);
        
        graphics.setColor(0x000000);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        
        // Graphics.translate is cumulative, so the current translation is subtracted to make board
        // (0,0) the top-left of the centred board; every later board coordinate relies on this.
        graphics.translate((screenWidth - boardWidth) / 2 - graphics.getTranslateX(), (screenHeight - boardHeight) / 2 - graphics.getTranslateY());
        graphics.setClip(0, 0, boardWidth, boardHeight);
        
        do {
            // firstRun is true at start and after a game, so the demo board is reloaded only then;
            // returning from help, about or high scores keeps the board as it is.
            if( firstRun ) {
                // the demo level behind the menu is stored after the playable ones
                levelIndex = tileSize == 6 ? levelCount : levelCount + 1;
                loadLevel();
                marqueeOffset = 0;
            }
            
            drawBoard();
            graphics.drawImage(gameLogoImage, boardWidth / 2, gameOrgY, Graphics.TOP | Graphics.HCENTER);
            
            // Panel 104×67 top-centred at menuOrgY, font at -1 spacing (7 pixels per character)
            // and 11-pixel rows: (67 - 11 * 5) / 2 = 6, so row centres run from menuOrgY + 6 to
            // menuOrgY + 61.
            setupMenu("NEW GAME\nCONTINUE GAME\nHIGH SCORES\nHELP\nABOUT\nEXIT\n", selection, boardWidth / 2, menuOrgY, 104, 67, Graphics.TOP | Graphics.HCENTER, fontSprite, -1, 3, highlightImage, 12, 1);
            
            do {
                // After a game playing is true, so this pass skips the menu and goes straight to
                // the high-score table.
                if( playing ) {
                    selection = 2; // show the high scores after a game
                    
                    break;
                }
                
                eraseActors();
                
                selection = handleMenuInput(getKeyStates());
                
                final int clip[];
                // When the highlight moved, the board cells under the old highlight row are
                // repainted first, clipped to that row, so drawMenu can paint the new one over a
                // clean board.
                if( (clip = getMenuClip()) != null ) {
                    graphics.setClip(clip[0], clip[1], clip[2], clip[3]);
                    
                    // Cell range covering the clip rectangle; the stop indexes are inclusive, so
                    // partly covered edge cells are repainted too.
                    final int startH = clip[0] / tileSize;
                    final int stopH = (clip[0] + clip[2]) / tileSize;
                    final int startV = clip[1] / tileSize;
                    final int stopV = (clip[1] + clip[3]) / tileSize;
                    
                    for( int row = startV; row <= stopV; ++row )
                        for( int col = startH; col <= stopH; ++col )
                            drawCell(graphics, col, row, 3);
                    
                    graphics.setClip(0, 0, boardWidth, boardHeight);
                }
                
                updatePlayer();
                
                stepWorld();
                
                drawActors();
                
                drawMenu(graphics, false);
                
                // Uses the previous frame's measured time, so the marquee pauses whenever a frame
                // ran over 200 ms.
                drawMarquee(frameDelay);
                
                flushGraphics();
                
                frameDelay = throttleFrame(50);
            } while( selection == -1 );
            
            graphics.setColor(0xffffff);
            
            clearMenu();
            
            // Flags left over from the previous game must not end the next game or menu screen at
            // once.
            quitRequested = false;
            restartRequested = false;
            
            switch( selection ) {
                // New game: level 0, 5 lives, score 0; playLevel runs the whole game, and setting
                // playing routes the next pass to the high scores.
                case 0:
                    levelIndex = 0;
                    lives = 5;
                    score = 0;
                    firstRun = true;
                    
                    playLevel();
                    
                    playing = true;
                    
                    break;
                case 1:
                    // loadGame leaves levelIndex at 1000 when nothing is saved, so the check fails
                    // and the menu resumes without reloading the board; a save written after a
                    // game over holds 5 lives and score 0, so CONTINUE restarts that level fresh.
                    loadGame();
                    
                    if( levelIndex < levelCount && lives != 0 ) {
                        firstRun = true;
                        
                        playLevel();
                        
                        playing = true;
                        
                        break;
                    }
                    
                    firstRun = false;
                    
                    break;
                case 2:
                    // Clearing playing means the next pass shows the menu again instead of
                    // returning here.
                    firstRun = false;
                    playing = false;
                    
                    showHighScores(menuOrgY);
                    
                    break;
                case 3:
                    firstRun = false;
                    
                    showHelp(menuOrgY);
                    
                    break;
                case 4:
                    firstRun = false;
                    
                    showAbout(menuOrgY);
                    
                    break;
                default:
                    break;
            }
        } while( selection != 5 );
    }
    
    /**
     * Runs only after the Menu command set menuOpen; it blocks the game loop in its own frame
     * loop, repainting the board cells and actors under a moved highlight, until an item is
     * chosen.
     */
    private void showPauseMenu() {
        if( !menuOpen )
            return;
        
        // Four rows in a 45-pixel panel centred on the board: (45 - 11 * 3) / 2 = 6, so the first
        // row centre is 6 pixels below the panel top.
        setupMenu("CONTINUE GAME\nRESTART LEVEL\nMAIN MENU\nEXIT\n", 0, boardWidth / 2, boardHeight / 2, 104, 45, Graphics.VCENTER | Graphics.HCENTER, fontSprite, -1, 3, highlightAltImage, 12, 1);
        
        int selection;
        do {
            selection = handleMenuInput(getKeyStates());
            
            final int clip[];
            if( (clip = getMenuClip()) != null ) {
                graphics.setClip(clip[0], clip[1], clip[2], clip[3]);
                
                final int startH = clip[0] / tileSize;
                final int stopH = (clip[0] + clip[2]) / tileSize;
                final int startV = clip[1] / tileSize;
                final int stopV = (clip[1] + clip[3]) / tileSize;
                
                for( int row = startV; row <= stopV; ++row )
                    for( int col = startH; col <= stopH; ++col )
                        drawCell(graphics, col, row, 3);
                
                drawActors();
                
                graphics.setClip(0, 0, boardWidth, boardHeight);
            }
            
            drawMenu(graphics, false);
            
            flushGraphics();
            
            frameDelay = throttleFrame(50);
        } while( selection == -1 );
        
        clearMenu();
        
        switch( selection ) {
            case 0:
                // Continuing repaints the whole board to remove the panel; the actors appear again
                // on the next game frame.
                for( int y = 0; y < 21; ++y )
                    for( int x = 0; x < 21; ++x )
                        drawCell(graphics, x, y, 3);
                
                break;
            case 1:
                // The restart is carried out by stepWorld on the next frame; commandPressed makes
                // any wait that polls it return.
                restartRequested = true;
                commandPressed = true;
                break;
            case 2:
                // Quitting makes runLevel and then playLevel return, which leads back to the main
                // menu after the high-score entry.
                quitRequested = true;
                commandPressed = true;
                break;
            default:
                // EXIT ends the application from the game thread without returning to the loop.
                midlet.destroyApp(false);
                midlet.notifyDestroyed();
                break;
        }
        
        menuOpen = false;
    }
    
    /**
     * Plays levels starting at levelIndex until lives run out, the last level is passed or the
     * player quits. The Menu command is present only during this call, and the high-score entry
     * always follows, even after a quit.
     */
    private void playLevel() throws Exception {
        graphics.setColor(0x000000);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        
        // Extra lives are counted from the score the game starts or resumes with.
        bonusScoreMark = score;
        
        addCommand(menuCommand); // menu accessed during the game
        
        do {
            // A death leaves levelIndex unchanged, so the loop replays the same level; only
            // showLevelComplete advances it. A quit skips the save.
            if( runLevel() )
                saveGame();
            
            if( lives == 0 ) {
                showGameOver();
                
                break;
            }
            
            if( levelIndex >= levelCount ) {
                showCongratulations();
                
                break;
            }
        } while( !quitRequested );
        
        removeCommand(menuCommand);
        
        showHighScoreEntry();
    }
    
    /**
     * Shows the stored scores over the running demo until fire goes down or a quit is requested,
     * then frees the table's references.
     */
    private void showHighScores(final int menuOrgY) throws Exception {
        int keys = getKeyStates();
        
        // Columns under the 104-pixel panel; e.g. a 168-pixel board with 8-pixel tiles covers
        // columns 32 / 8 = 4 to 136 / 8 = 17.
        final int startH = ((boardWidth - 104) / 2) / tileSize;
        final int stopH = ((boardWidth + 104) / 2) / tileSize;
        final int stopY = menuOrgY + 67;
        
        for( int row = menuOrgY / tileSize; row <= stopY / tileSize; ++row )
            for( int col = startH; col <= stopH; ++col )
                drawCell(graphics, col, row, 3);
        
        setupHighScores(boardWidth / 2, menuOrgY, 104, 67, Graphics.TOP | Graphics.HCENTER, fontSprite, -1, 3);
        
        int previous;
        do {
            previous = keys;
            
            eraseActors();
            
            updatePlayer();
            
            stepWorld();
            
            drawActors();
            
            // On the 6-pixel layout the table is redrawn every frame; otherwise only the first
            // frame after setup draws it.
            drawHighScores(graphics, tileSize == 6);
            
            drawMarquee(frameDelay);
            
            flushGraphics();
            
            frameDelay = throttleFrame(50);
        } while( ((keys = getKeyStates()) & fireKey) <= (previous & fireKey) && !quitRequested );
        
        clearHighScoreAssets();
    }
    
    /**
     * Shows scrollable help text over the running demo; the board under the panel is cached in an
     * image and drawn each frame, which erases the previous frame's text before the lines are
     * drawn at their new offset.
     */
    private void showHelp(final int menuOrgY) {
        // Every line ends with a newline because splitLines drops text after the last separator;
        // empty lines give blank rows.
        final String captions = "#$ SCROLL SPEED\n%& SCROLL UP/DOWN.\n\nHOW TO PLAY:\n\nCOLLECT ALL\nTREASURES ON THE\nLEVEL AND LADDERS\nWILL APPEAR.\nYOU WILL NEED TO\nCLIMB UP IN\nORDER TO PROCEED\nTO NEXT LEVEL.\n\nTO CHEAT YOUR\nENEMIES - YOU'LL\nNEED TO DIG.\n\n-\n\nUSE KEYS 4,6,8,2\nOR JOYSTICK\nTO GO LEFT/RIGHT\nAND CLIMB UP/DWN\n\nUSE 5\nOR JOYSTICK FIRE\nTO DIG\n\nWARNING!\nON SOME PHONES,\n'FIRE' KEY\nMAY BE ON OTHER\nBUTTONS LIKE\n7,9 OR 'CALL'\nBUTTON.\n";
        
        final int startH = ((boardWidth - 126) / 2) / tileSize;
        final int stopH = ((boardWidth + 125) / 2) / tileSize;
        // The text window is 67 pixels tall on the 6-pixel layout and 86 on the 8-pixel one.
        final int stopY = menuOrgY + (tileSize == 6 ? 67 : 86);
        
        for( int row = menuOrgY / tileSize; row <= stopY / tileSize; ++row )
            for( int col = startH; col <= stopH; ++col )
                drawCell(graphics, col, row, 3);
        
        // the board behind the text is cached once and redrawn every frame
        final Image help = Image.createImage(126, stopY - menuOrgY);
        final Graphics helpGraphics = help.getGraphics();
        // Shifts drawing so board coordinates land in the image: the panel's left edge (boardWidth
        // - 126) / 2 maps to x 0 and menuOrgY to y 0.
        helpGraphics.translate((126 - boardWidth) / 2, -menuOrgY);
        
        for( int row = menuOrgY / tileSize; row <= stopY / tileSize; ++row )
            for( int col = startH; col <= stopH; ++col )
                drawCell(helpGraphics, col, row, 3);
        
        setupScroll(captions, boardWidth / 2, menuOrgY, 126, stopY - menuOrgY, Graphics.TOP | Graphics.HCENTER, fontSprite, -1, 2);
        
        boolean quit;
        do {
            eraseActors();
            
            updatePlayer();
            
            stepWorld();
            
            graphics.drawImage(help, boardWidth / 2, menuOrgY, Graphics.TOP | Graphics.HCENTER);
            
            drawActors();
            
            // Input is read before drawing so a change in scroll position shows in the same frame.
            quit = handleScrollInput(getKeyStates());
            
            drawScroll(graphics);
            
            drawMarquee(frameDelay);
            
            flushGraphics();
            
            frameDelay = throttleFrame(50);
        } while( !quit && !quitRequested );
    }
    
    /**
     * Shows the credits over the running demo until fire goes down or a quit is requested; the
     * text is painted once, since the actors here pass behind it.
     */
    private void showAbout(final int menuOrgY) {
        int keys = getKeyStates();
        
        final int startH = ((boardWidth - 104) / 2) / tileSize;
        final int stopH = ((boardWidth + 104) / 2) / tileSize;
        final int stopY = menuOrgY + 67;
        
        for( int row = menuOrgY / tileSize; row <= stopY / tileSize; ++row )
            for( int col = startH; col <= stopH; ++col )
                drawCell(graphics, col, row, 3);
        
        // Passing a non-null name means the MIDlet-Name property is not consulted.
        setupCredits(midlet, "GOLD RUSH", boardWidth / 2, menuOrgY, 104, 67, Graphics.TOP | Graphics.HCENTER, fontSprite, -1, 3);
        
        int previous;
        do {
            previous = keys;
            
            eraseActors();
            
            updatePlayer();
            
            stepWorld();
            
            drawActors();
            
            drawCredits(graphics, false);
            
            drawMarquee(frameDelay);
            
            flushGraphics();
            
            frameDelay = throttleFrame(50);
        } while( ((keys = getKeyStates()) & fireKey) <= (previous & fireKey) && !quitRequested );
    }
    
    /**
     * Draws one frame of the scrolling text across the status bar and advances it by one pixel.
     */
    private void drawMarquee(long delay) {
        // Skipped with no status bar, and when the last frame took over 200 ms, which includes the
        // 10000 returned by an interrupted throttleFrame and the first frame after a long pause.
        if( statusBarHeight == 0 || delay > 200L )
            return;
        
        // One character more than fits (25 on a 168-pixel board), so the partly shifted character
        // at the right edge is still filled.
        final int length = boardWidth / 7 + 1;
        graphics.setColor(0x000000);
        graphics.fillRect(0, statusBarY, boardWidth, statusBarHeight);
        final int textY = statusBarY + statusBarHeight / 2;
        
        // Wraps once the window would run past the end of the padded text.
        if( marqueeOffset / 7 + length >= marquee.length() )
            marqueeOffset = 0;
        
        // The text starts at -(offset % 7) so it slides one pixel per frame; e.g. offset 23 shows
        // from character 3 shifted 2 pixels left.
        drawText(graphics, marquee.substring(marqueeOffset / 7, marqueeOffset / 7 + length), -marqueeOffset % 7, textY, Graphics.LEFT | Graphics.VCENTER, fontSprite, -1);
        
        ++marqueeOffset;
    }
    
    /**
     * Offers name entry when the final score beats a stored one. The score is padded to six
     * digits, e.g. 1234 becomes 001234, matching the stored score field so text comparison orders
     * scores numerically.
     */
    private void showHighScoreEntry() throws Exception {
        String scoreText = "00000";
        if( score >= 10 ) scoreText = "0000";
        if( score >= 100 ) scoreText = "000";
        if( score >= 1000 ) scoreText = "00";
        if( score >= 10000 ) scoreText = "0";
        if( score >= 100000 ) scoreText = "";
        scoreText += score;
        
        final int rank = findHighScoreRank(scoreText);
        
        if( rank != -1 ) {
            // A 120×64 panel is built from four clipped copies of the status-bar image with a
            // one-pixel frame, centred on the board.
            graphics.setClip(boardWidth / 2 - 60, boardHeight / 2 - 32, 120, 64);
            graphics.drawImage(statusBarImage, boardWidth / 2, boardHeight / 2 - 16, Graphics.BOTTOM | Graphics.HCENTER);
            graphics.drawImage(statusBarImage, boardWidth / 2, boardHeight / 2, Graphics.BOTTOM | Graphics.HCENTER);
            graphics.drawImage(statusBarImage, boardWidth / 2, boardHeight / 2, Graphics.TOP | Graphics.HCENTER);
            graphics.drawImage(statusBarImage, boardWidth / 2, boardHeight / 2 + 16, Graphics.TOP | Graphics.HCENTER);
            
            graphics.setColor(0x000000);
            graphics.drawRect(boardWidth / 2 - 59, boardHeight / 2 - 31, 117, 61);
            graphics.setClip(0, 0, boardWidth, boardHeight);
            
            drawText(graphics, "YOU'VE GOT", boardWidth / 2, boardHeight / 2 - 21, Graphics.BOTTOM | Graphics.HCENTER, fontSprite, -1);
            drawText(graphics, "TOP 6 SCORES!", boardWidth / 2, boardHeight / 2 - 11, Graphics.BOTTOM | Graphics.HCENTER, fontSprite, -1);
            drawText(graphics, "ENTER YOUR NAME", boardWidth / 2, boardHeight / 2 - 1, Graphics.BOTTOM | Graphics.HCENTER, fontSprite, -1);
            drawText(graphics, "(#$%& - SELECT)", boardWidth / 2, boardHeight / 2 + 11, Graphics.TOP | Graphics.HCENTER, fontSprite, -1);
            drawText(graphics, "(FIRE - CONFIRM)", boardWidth / 2, boardHeight / 2 + 21, Graphics.TOP | Graphics.HCENTER, fontSprite, -1);
            
            // Seven name characters, a space and six digits make exactly the 14 bytes of one
            // record.
            final String name = enterName(7, fontSprite);
            insertHighScore(name, scoreText, rank);
        }
    }
    
    /**
     * Shows the final score in a small panel for up to 6 seconds or until a new key press after
     * all keys are up; the same padding as elsewhere gives six digits.
     */
    private void showGameOver() throws Exception {
        String scoreText = "00000";
        if( score >= 10 ) scoreText = "0000";
        if( score >= 100 ) scoreText = "000";
        if( score >= 1000 ) scoreText = "00";
        if( score >= 10000 ) scoreText = "0";
        if( score >= 100000 ) scoreText = "";
        
        graphics.setClip(boardWidth / 2 - 60, boardHeight / 2 - 16, 120, 32);
        graphics.drawImage(statusBarImage, boardWidth / 2, boardHeight / 2, Graphics.BOTTOM | Graphics.HCENTER);
        graphics.drawImage(statusBarImage, boardWidth / 2, boardHeight / 2, Graphics.TOP | Graphics.HCENTER);
        graphics.setColor(0x000000);
        graphics.drawRect(boardWidth / 2 - 59, boardHeight / 2 - 15, 117, 29);
        graphics.setClip(0, 0, boardWidth, boardHeight);
        drawText(graphics, "GAME OVER", boardWidth / 2, boardHeight / 2 - 5, Graphics.BOTTOM | Graphics.HCENTER, fontSprite, -1);
        drawText(graphics, "TOTAL SCORE", boardWidth / 2, boardHeight / 2, Graphics.HCENTER | Graphics.VCENTER, fontSprite, -1);
        drawText(graphics, scoreText + score, boardWidth / 2, boardHeight / 2 + 5, Graphics.TOP | Graphics.HCENTER, fontSprite, -1);
        
        flushGraphics();
        
        waitForDelay(6000, true);
    }
    
    /**
     * Shown after the last level is passed; same panel and timing as the game-over screen.
     */
    private void showCongratulations() throws Exception {
        String scoreText = "00000";
        if( score >= 10 ) scoreText = "0000";
        if( score >= 100 ) scoreText = "000";
        if( score >= 1000 ) scoreText = "00";
        if( score >= 10000 ) scoreText = "0";
        if( score >= 100000 ) scoreText = "";
        
        graphics.setClip(boardWidth / 2 - 60, boardHeight / 2 - 16, 120, 32);
        graphics.drawImage(statusBarImage, boardWidth / 2, boardHeight / 2, Graphics.BOTTOM | Graphics.HCENTER);
        graphics.drawImage(statusBarImage, boardWidth / 2, boardHeight / 2, Graphics.TOP | Graphics.HCENTER);
        graphics.setColor(0x000000);
        graphics.drawRect(boardWidth / 2 - 59, boardHeight / 2 - 15, 117, 29);
        graphics.setClip(0, 0, boardWidth, boardHeight);
        drawText(graphics, "CONGRATULATIONS!", boardWidth / 2, boardHeight / 2 - 5, Graphics.BOTTOM | Graphics.HCENTER, fontSprite, -1);
        drawText(graphics, "TOTAL SCORE", boardWidth / 2, boardHeight / 2, Graphics.HCENTER | Graphics.VCENTER, fontSprite, -1);
        drawText(graphics, scoreText + score, boardWidth / 2, boardHeight / 2 + 5, Graphics.TOP | Graphics.HCENTER, fontSprite, -1);
        
        flushGraphics();
        
        waitForDelay(6000, true);
    }
    
    /**
     * Plays one attempt at the current level: reload and draw it, wait for a key while the actors
     * blink, then run frames until stepWorld reports a death, a restart or the exit, or a quit is
     * chosen. Returns false only when quitting.
     */
    private boolean runLevel() throws Exception {
        frameCounter = 0;
        levelState = 0;
        lastDrawnScore = score;
        
        loadLevel();
        
        drawBoard();
        drawActors();
        // Forced so the status bar is painted even though the score has not changed since runLevel
        // set lastDrawnScore.
        drawHud(true);
        
        flushGraphics();
        
        waitForKey();
        
        boolean done;
        do {
            // The pause menu is polled first each frame so a restart or quit chosen there applies
            // in this frame.
            showPauseMenu();
            
            eraseActors();
            
            updateActors();
            
            done = stepWorld();
            
            drawActors();
            // Hole tiles are drawn after the actors so they cover an actor inside them.
            drawFallingBlocks();
            drawHud(false);
            
            flushGraphics();
            
            ++frameCounter;
            
            throttleFrame(50);
        } while( !quitRequested && !done );
        
        // Only reaching the exit (levelState 3) counts as completion; deaths and restarts return
        // with the level unchanged.
        if( !quitRequested && levelState == 3 )
            showLevelComplete();
        
        return !quitRequested;
    }
    
    /**
     * Writes five bytes: level, lives and the score as three 7-bit groups, low first, so scores up
     * to 2,097,151 fit and no byte turns negative. Example: score 1000 gives 104, 7 and 0. With no
     * lives left it stores 5 lives and score 0. Any record-store failure is ignored.
     */
    private void saveGame() {
        final byte[] buffer = new byte[5];
        
        try {
            buffer[0] = (byte) levelIndex;
            
            if( lives == 0 ) {
                buffer[1] = 5;
                buffer[2] = 0;
                buffer[3] = 0;
                buffer[4] = 0;
            } else {
                buffer[1] = (byte) lives;
                buffer[2] = (byte) (score & 0x7f);
                buffer[3] = (byte) (score >> 7 & 0x7f);
                buffer[4] = (byte) (score >> 14 & 0x7f);
            }
            
            final RecordStore recordStore = RecordStore.openRecordStore("AutoSave", true);
            
            // The store holds a single record: it is added on the first save and overwritten as
            // record 1 afterwards.
            if( recordStore.getNumRecords() == 0 )
                recordStore.addRecord(buffer, 0, 5);
            else
                recordStore.setRecord(1, buffer, 0, 5);
            
            recordStore.closeRecordStore();
        } catch( final Exception e ) {
        }
    }
    
    /**
     * Blinks the actors, two frames off and two on, until the key-state value rises above the
     * previous reading, e.g. from nothing held to any key; a quit or restart from the pause menu
     * also ends the wait.
     */
    private void waitForKey() {
        int i = 0;
        int keyStates = getKeyStates();
        int previous;
        
        do {
            showPauseMenu();
            
            // blink the actors until a key is pressed
            if( (i++ & 3) < 2 )
                eraseActors();
            else
                drawActors();
            
            flushGraphics();
            
            throttleFrame(50);
            
            previous = keyStates;
        } while( (keyStates = getKeyStates()) <= previous && !quitRequested && !restartRequested );
    }
    
    /**
     * Reads the AutoSave record into levelIndex, lives and score. If the store or record is
     * missing, levelIndex stays 1000, which runMainMenu's check treats as nothing to continue.
     * Returns whether a record was read.
     */
    private boolean loadGame() {
        final byte[] buffer = new byte[5];
        levelIndex = 1000;
        
        try {
            final RecordStore recordStore = RecordStore.openRecordStore("AutoSave", false);
            
            if( recordStore.getNumRecords() != 0 ) {
                recordStore.getRecord(1, buffer, 0);
                
                levelIndex = buffer[0];
                lives = buffer[1];
                // Reassembles the 7-bit groups written by saveGame; every byte is at most 127, so
                // sign extension adds nothing.
                score = buffer[2] | buffer[3] << 7 | buffer[4] << 14;
            }
            
            recordStore.closeRecordStore();
        } catch( final Exception e ) {
        }
        
        if( levelIndex != 1000 )
            return true;
        else {
            return false;
        }
    }
    
    /**
     * Rebuilds the grid and actor rows from the level's block in Levels.dat and loads its tile
     * image when the set changes. It also recounts treasures and resets lastKeyStates so a fire
     * press from before does not dig.
     */
    private void loadLevel() throws Exception {
        treasureCount = 0;
        lastKeyStates = 0;
        
        final InputStream file = midlet.getClass().getResourceAsStream("/Levels.dat");
        // Each level takes 454 bytes: 441 cell bytes, six (x, y) actor tiles and one tile-set
        // number.
        file.skip(1 + levelIndex * 454); // + 1 byte for number of levels
        
        int read;
        for( int row = 0; row < 21; ++row )
            for( int col = 0; col < 21; ++col ) {
                read = file.read();
                // The low 5 bits become the tile frame (0-31) and the top 3 bits move to bits 8-10
                // as the background index; e.g. a byte of 0xA3 gives tile 3 on background 5.
                tileGrid[row][col] = (read & 0x1f) | ((read << 3) & 0x700);
                
                // A -1 actor is passed because no actor is involved yet; treasure cells are type
                // 5.
                if( cellType(col, row, -1) == 5 )
                    ++treasureCount;
            }
        
        for( int i = 0; i < 6; ++i ) {
            // 0xff marks an absent actor; otherwise the tile becomes its centre pixel, e.g. tile 4
            // with 8-pixel tiles gives 4 * 8 + 3 = 35.
            final int tileX = file.read();
            final int tileY = file.read();
            actors[i][0] = tileX != 0xff ? tileX * tileSize + tileHalf : -1;
            actors[i][1] = tileY != 0xff ? tileY * tileSize + tileHalf : -1;
            actors[i][2] = 0;
            actors[i][3] = Sprite.TRANS_NONE;
            // Frame 4 is the standing frame that stepWorld also uses while falling.
            actors[i][4] = 4;
            actors[i][5] = 0;
            actors[i][6] = -1;
            actors[i][7] = -1;
            actors[i][8] = 0;
        }
        
        read = file.read();
        file.close();
        
        if( read != loadedTileSet ) {
            loadedTileSet = read;
            
            // The name joins tile size and set number, e.g. size 8 and set 2 give /Tiles82.png.
            tilesImage = Image.createImage("/Tiles" + tileSize + loadedTileSet + ".png");
            tileSprite = new Sprite(tilesImage, tileSize, tileSize);
        }
    }
    
    /**
     * Awards the level bonus, advances to the next level, grants lives and shows the result for up
     * to 2 seconds. Example: finishing level 4 with 3 lives adds 4 * 4 / 2 + 30 = 38 points, then
     * lives becomes 4 and the level 5.
     */
    private void showLevelComplete() {
        String scoreText = "00000";
        score += levelIndex * levelIndex / 2 + lives * 10;
        
        ++levelIndex;
        ++lives;
        
        // An extra life for each 10000 points since the last mark, on top of the life every
        // finished level gives; lives are capped at 99.
        if( score - bonusScoreMark >= 10000 ) {
            ++lives;
            bonusScoreMark = score;
        }
        
        if( lives > 99 )
            lives = 99;
        
        if( score >= 10 ) scoreText = "0000";
        if( score >= 100 ) scoreText = "000";
        if( score >= 1000 ) scoreText = "00";
        if( score >= 10000 ) scoreText = "0";
        if( score >= 100000 ) scoreText = "";
        
        graphics.setClip(boardWidth / 2 - 52, boardHeight / 2 - 16, 104, 32);
        graphics.drawImage(statusBarImage, boardWidth / 2, boardHeight / 2, Graphics.BOTTOM | Graphics.HCENTER);
        graphics.drawImage(statusBarImage, boardWidth / 2, boardHeight / 2, Graphics.TOP | Graphics.HCENTER);
        graphics.setColor(0x000000);
        graphics.drawRect(boardWidth / 2 - 51, boardHeight / 2 - 15, 101, 29);
        graphics.setClip(0, 0, boardWidth, boardHeight);
        // levelIndex has already been advanced, so the finished level is shown as levelIndex - 1,
        // padded to two digits.
        drawText(graphics, "LEVEL" + (levelIndex - 1 < 10 ? " 0" : " ") + (levelIndex - 1), boardWidth / 2, boardHeight / 2 - 5, Graphics.BOTTOM | Graphics.HCENTER, fontSprite, -1);
        drawText(graphics, "COMPLETED", boardWidth / 2, boardHeight / 2, Graphics.HCENTER | Graphics.VCENTER, fontSprite, -1);
        drawText(graphics, (lives < 10 ? "^0" : "^") + lives + " _" + scoreText + score, boardWidth / 2, boardHeight / 2 + 5, Graphics.TOP | Graphics.HCENTER, fontSprite, -1);
        
        flushGraphics();
        
        waitForDelay(2000, true);
    }
    
    /**
     * Clears the whole screen and paints every cell with background and tile.
     */
    private void drawBoard() {
        graphics.setColor(0x000000);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.setColor(0xffffff);
        
        for( int row = 0; row < 21; ++row )
            for( int col = 0; col < 21; ++col )
                drawCell(graphics, col, row, 3);
    }
    
    // flags: 1 draws the background, 2 the tile itself
    private void drawCell(final Graphics g, final int col, final int row, final int flags) {
        final int tile = tileGrid[row][col];
        
        if( (flags & 1) != 0 ) {
            // Background frames start at 32 in the tile image, so the 3-bit background index picks
            // frames 32-39.
            tileSprite.setFrame(((tile & 0x700) >> 8) + 32);
            tileSprite.setPosition(col * tileSize, row * tileSize);
            
            tileSprite.paint(g);
        }
        
        // Frame 0 is an empty cell, so nothing is drawn over the background there.
        final int frame = tile & 0xff;
        if( (flags & 2) != 0 && frame != 0 ) {
            tileSprite.setFrame(frame);
            tileSprite.setPosition(col * tileSize, row * tileSize);
            
            tileSprite.paint(g);
        }
    }
    
    /**
     * Paints each present actor with its frame and transform; row 0 uses the player sprite and the
     * rest the enemy sprite.
     */
    private void drawActors() {
        for( int i = 0; i < 6; ++i )
            if( actors[i][0] != -1 && actors[i][1] != -1 ) {
                // A mirrored sprite is drawn one pixel further right than an unmirrored one at the
                // same position.
                final int fix = actors[i][3] == Sprite.TRANS_MIRROR ? 1 : 0;
                
                final Sprite s;
                if( i == 0 ) {
                    playerSprite.setRefPixelPosition(actors[i][0] + fix, actors[i][1]);
                    playerSprite.setFrame(actors[i][4]);
                    playerSprite.setTransform(actors[i][3]);
                    s = playerSprite;
                } else {
                    enemySprite.setRefPixelPosition(actors[i][0] + fix, actors[i][1]);
                    enemySprite.setFrame(actors[i][4]);
                    enemySprite.setTransform(actors[i][3]);
                    s = enemySprite;
                }
                
                s.paint(graphics);
            }
    }
    
    /**
     * Repaints only the tile layer of hole cells (type 7) after the actors, so hole and
     * regrowing-brick frames cover any actor inside them.
     */
    private void drawFallingBlocks() {
        for( int row = 0; row < 21; ++row )
            for( int col = 0; col < 21; ++col )
                if( cellType(col, row, -1) == 7 )
                    drawCell(graphics, col, row, 2);
    }
    
    /**
     * Replaces only the low byte, keeping the background, the flag bits and the high-word timer.
     */
    private void setCell(final int col, final int row, final int tile) {
        tileGrid[row][col] = tileGrid[row][col] & ~0xff | tile & 0xff;
    }
    
    /**
     * Removes actors from the screen by repainting the cells under them before they move.
     */
    private void eraseActors() {
        for( int i = 0; i < 6; ++i )
            if( actors[i][0] != -1 && actors[i][1] != -1 ) {
                // Cell of the sprite's top-left pixel, plus the neighbours it overlaps; e.g. x 13
                // with 8-pixel tiles gives 10 / 8 = 1, and since 8 is not 10 column 2 is repainted
                // too.
                final int cx = (actors[i][0] - tileHalf) / tileSize;
                final int cy = (actors[i][1] - tileHalf) / tileSize;
                
                drawCell(graphics, cx, cy, 3);
                
                if( cx * tileSize != actors[i][0] - tileHalf )
                    drawCell(graphics, cx + 1, cy, 3);
                if( cy * tileSize != actors[i][1] - tileHalf ) {
                    drawCell(graphics, cx, cy + 1, 3);
                    if( cx * tileSize != actors[i][0] - tileHalf )
                        drawCell(graphics, cx + 1, cy + 1, 3);
                }
            }
    }
    
    private void updatePlayer() {
        // demo player moving along the top row for the enemies to chase
        ++frameCounter;
        // Example: board 168, tiles of 8: x = frameCounter % 160 + 3, sweeping from the left edge
        // to the right and wrapping.
        actors[0][0] = frameCounter % (boardWidth - tileSize) + tileHalf;
        actors[0][1] = tileHalf;
        
        actors[0][8] = (random.nextInt() & 1) == 0 ? dirLeft : dirRight;
        
        updateActors();
        
        actors[0][0] = -1;
        actors[0][1] = -1;
    }
    
    /**
     * Builds this frame's command bits in slot 2: the player's from the keypad, each enemy's from
     * its wanted direction in slot 8 after the chase rules below. stepWorld then acts on slot 2.
     */
    private void updateActors() {
        int keyStates = getKeyStates();
        
        // Fire counts only on the frame it goes down, so holding it digs once.
        actors[0][2] = keyStates & ~fireKey;
        
        if( (keyStates & fireKey) > (lastKeyStates & fireKey) )
            actors[0][2] |= fireKey;
        
        lastKeyStates = keyStates;
        
        // A new key on an axis replaces the old intent on that axis before the held keys are ORed
        // in, so slot 8 remembers the last direction on each axis.
        if( (keyStates & (dirLeft | dirRight)) != 0 )
            actors[0][8] &= ~(dirLeft | dirRight);
        if( (keyStates & (dirUp | dirDown)) != 0 )
            actors[0][8] &= ~(dirUp | dirDown);
        actors[0][8] |= keyStates;
        
        for( int i = 1; i < 6; ++i ) {
            if( actors[i][0] == -1 || actors[i][1] == -1 )
                continue;
            
            // Enemies that skip this frame get no command and so step only on odd frames, moving
            // at half the player's pace; falling in stepWorld is not gated and happens every
            // frame.
            actors[i][2] = 0;
            
            // enemies think every other frame
            if( (frameCounter & 1) != 1 )
                continue;
            
            // Cell of the actor and its pixel offset inside that cell.
            final int ax = actors[i][0] / tileSize;
            final int rx = actors[i][0] % tileSize;
            final int ay = actors[i][1] / tileSize;
            final int ry = actors[i][1] % tileSize;
            
            // Negative dx means the player is to the left, negative dy that the player is above.
            final int dx = actors[0][0] - actors[i][0];
            final int dy = actors[0][1] - actors[i][1];
            
            // An enemy still flagged as falling that is on a ladder cell turns up or down towards
            // the player.
            if( cellType(ax, ay, i) == 3 && (actors[i][5] & 1) != 0 )
                actors[i][8] = dy <= 0 ? dirUp : dirDown;
            
            // decisions are only taken in the centre of a cell
            if( rx == tileHalf && ry == tileHalf ) {
                final int cellHere = cellType(ax, ay, i);
                final int cellAbove = cellType(ax, ay - 1, i);
                final int cellBelow = cellType(ax, ay + 1, i);
                final int cellLeft = cellType(ax - 1, ay, i);
                final int cellRight = cellType(ax + 1, ay, i);
                
                // Each rule that settles the direction breaks out of the labelled block; later
                // rules run only when none before them matched.
                decide: {
                    // Player above: on a ladder with room overhead the enemy climbs; with the
                    // ceiling closed it turns to go down; off a ladder it drops any vertical
                    // intent. An enemy already going down keeps on only while a ladder is below,
                    // otherwise it turns up.
                    if( dy < 0 ) {
                        if( (actors[i][8] & dirDown) == 0 ) {
                            if( cellHere == 3 ) {
                                if( !isSolidType(cellAbove) ) {
                                    actors[i][8] = dirUp;
                                    break decide;
                                }
                                actors[i][8] = actors[i][8] & ~dirUp | dirDown;
                            } else
                                actors[i][8] &= ~(dirUp | dirDown);
                        } else {
                            if( cellBelow != 3 ) {
                                actors[i][8] = dirUp;
                                break decide;
                            }
                            actors[i][8] &= ~dirUp;
                        }
                    }
                    
                    // Same column: off a ladder the enemy picks a side, unless the player is above
                    // and both sides are walls, when it tries down.
                    if( dx == 0 ) {
                        if( cellHere != 3 ) {
                            if( dy < 0 ) {
                                if( isSolidType(cellLeft) && isSolidType(cellRight) ) {
                                    actors[i][8] = dirDown;
                                    break decide;
                                }
                                actors[i][8] = (random.nextInt() & 1) == 0 ? dirLeft : dirRight;
                                break decide;
                            }
                            // With the player level or below, the enemy moves sideways unless it
                            // can go down: a ladder below, or a rope with open, non-deadly space
                            // below on a coin toss.
                            if( cellBelow != 3 && (cellHere != 4 || isSolidType(cellBelow) || cellBelow == 6 || (random.nextInt() & 1) != 0) ) {
                                actors[i][8] = (random.nextInt() & 1) == 0 ? dirLeft : dirRight;
                                break decide;
                            }
                            actors[i][8] = dirDown;
                            break decide;
                        }
                        
                        // On a ladder it keeps climbing while that is wanted and the cell above is
                        // open (a deadly cell above passes only 1 time in 4); else it picks a side
                        // on solid ground or keeps going down.
                        if( (actors[i][8] & dirUp) != 0 && !isSolidType(cellAbove) && (cellAbove != 6 || (random.nextInt() & 3) == 0) )
                            break decide;
                        
                        if( isSolidType(cellBelow) ) {
                            actors[i][8] = (random.nextInt() & 1) == 0 ? dirLeft : dirRight;
                            break decide;
                        }
                        
                        actors[i][8] = dirDown;
                        break decide;
                    }
                    
                    // Player to the left: handled differently depending on whether the enemy is
                    // already heading right.
                    if( dx < 0 ) {
                        if( (actors[i][8] & dirRight) == 0 ) {
                            // 1 time in 4 the enemy takes a ladder below towards a player who is
                            // lower.
                            if( cellBelow == 3 && dy > 0 && (actors[i][8] & dirUp) == 0 && (random.nextInt() & 3) == 0 ) {
                                actors[i][8] = dirDown;
                                break decide;
                            }
                            
                            if( cellHere == 3 ) {
                                // Against a wall on the left while on a ladder: continue down if
                                // wanted and possible, else climb if the cell above is open, else
                                // turn right.
                                if( isSolidType(cellLeft) ) {
                                    if( (actors[i][8] & dirDown) != 0 && !isSolidType(cellBelow) ) {
                                        actors[i][8] = dirDown;
                                        break decide;
                                    }
                                    if( !isSolidType(cellAbove) && (cellAbove != 6 || (random.nextInt() & 3) == 0) )
                                        actors[i][8] = dirUp;
                                    else
                                        actors[i][8] = dirRight;
                                    break decide;
                                }
                                
                                // Stepping left from the ladder would leave it over an open drop
                                // (the cell to the left is no ladder or rope and the cell
                                // below-left is neither solid nor a ladder), so the enemy stays on
                                // the ladder: it keeps climbing if that is wanted, otherwise goes
                                // down.
                                if( cellLeft != 3 && cellLeft != 4 && !isSolid(ax - 1, ay + 1, i) && cellType(ax - 1, ay + 1, i) != 3 && !isSolidType(cellBelow) ) {
                                    if( (actors[i][8] & dirUp) != 0 && !isSolidType(cellAbove) && (cellAbove != 6 || (random.nextInt() & 3) == 0) )
                                        break decide;
                                    actors[i][8] = dirDown;
                                    break decide;
                                }
                                
                                actors[i][8] = dirLeft;
                                break decide;
                            }
                            
                            // Off a ladder it walks left unless a wall is there, then right.
                            actors[i][8] = isSolidType(cellLeft) ? dirRight : dirLeft;
                            break decide;
                        }
                        
                        // Heading right, away from the player: it takes a ladder down, or 1 time
                        // in 16 drops from a rope over open, non-deadly space, when the player is
                        // lower; it reverses to the left at a wall or, 3 times in 4, before a
                        // deadly cell.
                        if( (cellBelow == 3 || cellHere == 4 && !isSolidType(cellBelow) && cellBelow != 6 && (random.nextInt() & 0xf) == 0) && dy > 0 ) {
                            actors[i][8] = dirDown;
                            break decide;
                        }
                        if( isSolidType(cellRight) ) {
                            actors[i][8] = dirLeft;
                            break decide;
                        }
                        if( cellRight == 6 && (random.nextInt() & 3) != 0 ) {
                            actors[i][8] = dirLeft;
                            break decide;
                        }
                    }
                    
                    // Player to the right: the same rules as above with left and right swapped.
                    if( dx > 0 ) {
                        if( (actors[i][8] & dirLeft) == 0 ) {
                            if( cellBelow == 3 && dy > 0 && (actors[i][8] & dirUp) == 0 && (random.nextInt() & 3) == 0 ) {
                                actors[i][8] = dirDown;
                                break decide;
                            }
                            
                            if( cellHere == 3 ) {
                                if( isSolidType(cellRight) ) {
                                    if( (actors[i][8] & dirDown) != 0 && !isSolidType(cellBelow) ) {
                                        actors[i][8] = dirDown;
                                        break decide;
                                    }
                                    if( !isSolidType(cellAbove) && (cellAbove != 6 || (random.nextInt() & 3) == 0) )
                                        actors[i][8] = dirUp;
                                    else
                                        actors[i][8] = dirLeft;
                                    break decide;
                                }
                                
                                if( cellRight != 3 && cellRight != 4 && !isSolid(ax + 1, ay + 1, i) && cellType(ax + 1, ay + 1, i) != 3 && !isSolidType(cellBelow) ) {
                                    if( (actors[i][8] & dirUp) != 0 && !isSolidType(cellAbove) && (cellAbove != 6 || (random.nextInt() & 3) == 0) )
                                        break decide;
                                    actors[i][8] = dirDown;
                                    break decide;
                                }
                                
                                actors[i][8] = dirRight;
                                break decide;
                            }
                            
                            actors[i][8] = isSolidType(cellRight) ? dirLeft : dirRight;
                            break decide;
                        }
                        
                        if( (cellBelow == 3 || cellHere == 4 && !isSolidType(cellBelow) && cellBelow != 6 && (random.nextInt() & 0xf) == 0) && dy > 0 ) {
                            actors[i][8] = dirDown;
                            break decide;
                        }
                        if( isSolidType(cellLeft) ) {
                            actors[i][8] = dirRight;
                            break decide;
                        }
                        if( cellLeft == 6 && (random.nextInt() & 3) != 0 ) {
                            actors[i][8] = dirRight;
                            break decide;
                        }
                    }
                    
                    // With the player below and down already wanted, down is kept alone, dropping
                    // any sideways bit.
                    if( dy > 0 && (actors[i][8] & dirDown) != 0 )
                        actors[i][8] = dirDown;
                }
            }
            
            // Enemies that took no decision this frame reuse their last wanted direction.
            actors[i][2] = actors[i][8];
        }
    }
    
    /**
     * Advances one frame of the board: animates holes, then applies blocking, falling, trapping,
     * climbing, digging, treasure and death rules to each actor, and finally handles the exit and
     * restart. Returns true when the attempt ends: the player died, reached the top row after the
     * exit appeared, or a restart was requested.
     */
    private boolean stepWorld() {
        boolean dead = false;
        
        // animate the dug holes and the bricks growing back
        for( int row = 0; row < 21; ++row )
            for( int col = 0; col < 21; ++col ) {
                int tile = tileGrid[row][col] & 0xff;
                
                if( cellType(col, row, -1) == 7 ) {
                    int flags;
                    final int phase;
                    
                    // Holes hold 40 + (brick - 1) * 8 + phase. Phases 0-2 open, 3 waits, 4-6 close
                    // and 7 turns back into the brick. Example: brick 2 dug becomes 48, steps to
                    // 51, waits, climbs to 55, then 55 gives 15 / 8 + 1 = 2 again.
                    if( (phase = (tile - 40) % 8) == 7 ) {
                        tile = (tile - 40) / 8 + 1;
                        // The occupied flag is cleared as the brick returns; an enemy still inside
                        // now stands in a brick cell and dies by the rule further down.
                        tileGrid[row][col] &= ~0x800;
                        flags = 3;
                    } else {
                        // Only the background is repainted while a hole animates; its tile layer
                        // is drawn by drawFallingBlocks after the actors.
                        flags = 1;
                        
                        if( phase == 3 ) {
                            // During phase 3 the high word counts frames; 13107200 is 200 << 16,
                            // so a freshly dug hole stays open for about 200 frames before
                            // closing.
                            tileGrid[row][col] += 65536;
                            if( tileGrid[row][col] >= 13107200 )
                                ++tile;
                        } else
                            ++tile;
                    }
                    setCell(col, row, tile);
                    
                    drawCell(graphics, col, row, flags);
                }
            }
        
        for( int i = 0; i < 6; ++i )
            if( actors[i][0] != -1 && actors[i][1] != -1 ) {
                final int ax = actors[i][0] / tileSize;
                int rx = actors[i][0] % tileSize;
                final int ay = actors[i][1] / tileSize;
                int ry = actors[i][1] % tileSize;
                
                final int cellHere = cellType(ax, ay, i);
                final int cellAbove = cellType(ax, ay - 1, i);
                final int cellBelow = cellType(ax, ay + 1, i);
                final int cellLeft = cellType(ax - 1, ay, i);
                final int cellRight = cellType(ax + 1, ay, i);
                
                // directions blocked by other enemies
                int blocked = 0;
                // Only enemies block one another; the player neither blocks nor is blocked. A
                // neighbour less than a tile away on one axis and up to one tile away on the other
                // blocks that direction.
                if( i != 0 )
                    for( int j = 1; j < 6; ++j )
                        if( j != i && actors[j][0] != -1 && actors[j][1] != -1 ) {
                            if( Math.abs(actors[j][0] - actors[i][0]) < tileSize ) {
                                if( (actors[j][1] - actors[i][1]) > 0 && (actors[j][1] - actors[i][1]) <= tileSize )
                                    blocked |= dirDown;
                                if( (actors[i][1] - actors[j][1]) >= 0 && (actors[i][1] - actors[j][1]) <= tileSize )
                                    blocked |= dirUp;
                            }
                            if( Math.abs(actors[j][1] - actors[i][1]) < tileSize ) {
                                if( (actors[j][0] - actors[i][0]) > 0 && (actors[j][0] - actors[i][0]) <= tileSize )
                                    blocked |= dirRight;
                                if( (actors[i][0] - actors[j][0]) >= 0 && (actors[i][0] - actors[j][0]) <= tileSize )
                                    blocked |= dirLeft;
                            }
                        }
                
                // Trapped actors skip falling and normal movement; their climb-out is driven by
                // the timer below.
                if( (actors[i][5] & 2) == 0 ) {
                    actors[i][5] &= ~1;
                    
                    // An actor falls from a free, treasure or hole cell, or from a rope when off
                    // its line, while above the cell centre, or when nothing solid and no ladder
                    // is below; off-centre it is also held up when the cell diagonally below on
                    // the overhang side is solid.
                    if( (cellHere == 0 || cellHere == 5 || cellHere == 7 || cellHere == 4 && ry != tileHalf) && (ry < tileHalf || !isSolidType(cellBelow) && cellBelow != 3) && (ry < tileHalf || (rx <= tileHalf || !isSolid(ax + 1, ay + 1, i)) && (rx >= tileHalf || !isSolid(ax - 1, ay + 1, i))) )
                        actors[i][5] |= 1;
                    
                    if( (actors[i][5] & 1) != 0 ) {
                        // A falling actor is snapped to the cell centre horizontally and shown in
                        // its standing frame.
                        actors[i][0] += tileHalf - rx;
                        actors[i][3] = Sprite.TRANS_NONE;
                        actors[i][4] = 4;
                        
                        if( (blocked & dirDown) == 0 ) {
                            ++actors[i][1];
                            
                            // an enemy falling into a hole gets trapped
                            if( cellHere == 7 && ry + 1 == tileHalf && i != 0 ) {
                                // Clears the falling bit and any old timer in the high word, then
                                // sets trapped with the timer at 1 frame.
                                actors[i][5] &= 0xfffe;
                                actors[i][5] |= 0x10002;
                                
                                actors[i][2] = 0;
                                actors[i][8] = 0;
                                
                                actors[i][6] = ax;
                                actors[i][7] = ay;
                                
                                // Marks the hole occupied, which makes it solid for every actor
                                // and stops it being dug as a plain hole cell.
                                tileGrid[ay][ax] |= 0x800;
                                ++score;
                                
                                // A trapped carrier drops its treasure into the cell above unless
                                // that cell is brick.
                                if( (actors[i][5] & 8) != 0 && cellAbove != 1 ) {
                                    if( cellAbove == 7 ) {
                                        // Keeps the hole above at phase 3 of its brick type, e.g.
                                        // tile 58 gives 18 / 8 * 8 + 43 = 59, stored in the high
                                        // word with flag 0x1000 so the hole returns when the
                                        // treasure is taken.
                                        final int restoreTile = ((tileGrid[ay - 1][ax] & 0xff) - 40) / 8 * 8 + 40 + 3;
                                        tileGrid[ay - 1][ax] = tileGrid[ay - 1][ax] & 0xffff | 0x1000 | restoreTile << 16;
                                    }
                                    
                                    // Remembers that the treasure covers a hidden exit cell so
                                    // tile 30 is restored on pickup.
                                    if( (tileGrid[ay - 1][ax] & 0xff) == 30 )
                                        tileGrid[ay - 1][ax] |= 0x2000;
                                    
                                    setCell(ax, ay - 1, 31);
                                    drawCell(graphics, ax, ay - 1, 3);
                                    
                                    actors[i][5] &= ~8;
                                }
                            }
                        }
                    }
                } else {
                    // 7864320 is 120 << 16: after about 120 frames in the hole the enemy starts
                    // climbing out and the hole stops counting as occupied.
                    if( actors[i][5] >= 7864320 ) {
                        actors[i][5] |= 4;
                        
                        tileGrid[ay][ax] &= ~0x800;
                        
                        // Once tileSize more frames have passed (128 with 8-pixel tiles) the
                        // trapped and climbing bits clear and the enemy keeps moving up on its
                        // own.
                        if( actors[i][5] >= 7864320 + 65536 * tileSize ) {
                            actors[i][2] &= ~dirDown;
                            actors[i][2] |= dirUp;
                            actors[i][5] &= ~6;
                        } else {
                            actors[i][2] = dirUp;
                            actors[i][8] = 0;
                        }
                    } else
                        actors[i][2] = 0;
                }
                
                // The timer runs on after the climb so the old hole stays solid for this enemy
                // until it is clear of it.
                if( actors[i][5] >= 65536 ) {
                    actors[i][5] += 65536;
                    
                    // With 8-pixel tiles the timer ends at 142 frames, or at 132 when the enemy is
                    // horizontally centred; clearing slots 6 and 7 makes the old hole an ordinary
                    // cell for it again.
                    if( actors[i][5] >= 7864320 + 65536 * (tileSize * 3 - 2) || actors[i][5] >= 7864320 + 65536 * (tileSize + tileSize / 2) && rx == tileHalf ) {
                        actors[i][5] &= 0xffff;
                        actors[i][6] = -1;
                        actors[i][7] = -1;
                    }
                }
                
                // Movement is skipped on frames where the actor fell.
                if( (actors[i][5] & 1) == 0 ) {
                    // Climbs on a ladder (or while climbing out of a hole) when below the centre
                    // or the cell above is open; it also climbs when a ladder is below and the
                    // actor is still under the centre.
                    if( ((actors[i][2] & dirUp) != 0 || (actors[i][5] & 4) != 0) && ((cellHere == 3 || (actors[i][5] & 4) != 0) && (ry > tileHalf || !isSolidType(cellAbove)) || cellBelow == 3 && ry > tileHalf) ) {
                        // At or above the centre and half over a solid cell diagonally above, the
                        // actor is nudged sideways towards the centre instead of climbing.
                        if( ry <= tileHalf && (rx > tileHalf && isSolid(ax + 1, ay - 1, i) || rx < tileHalf && isSolid(ax - 1, ay - 1, i)) ) {
                            if( (actors[i][2] & (dirLeft | dirRight)) == 0 ) {
                                if( rx > tileHalf )
                                    actors[i][2] |= dirLeft;
                                else if( rx < tileHalf )
                                    actors[i][2] |= dirRight;
                            }
                        } else if( (blocked & dirUp) != 0 )
                            actors[i][8] = (actors[i][8] & ~dirUp) | dirDown;
                        else {
                            // ry is kept in step so the left and right checks below see the new
                            // position.
                            --actors[i][1];
                            --ry;
                            
                            actors[i][3] = Sprite.TRANS_NONE;
                            
                            // Climbing frames cycle through 8-11.
                            if( ++actors[i][4] < 8 || actors[i][4] > 11 )
                                actors[i][4] = 8;
                            
                            // A sideways step towards the cell centre lines the actor up with the
                            // ladder while it climbs.
                            if( (actors[i][2] & (dirLeft | dirRight)) == 0 ) {
                                if( rx > tileHalf )
                                    actors[i][2] |= dirLeft;
                                else if( rx < tileHalf )
                                    actors[i][2] |= dirRight;
                            }
                        }
                    }
                    
                    // Moves down when below the centre or the cell below is open; half over a
                    // solid cell diagonally below, it is nudged sideways instead, and only when a
                    // ladder is below.
                    if( (actors[i][2] & dirDown) != 0 && (ry < tileHalf || !isSolidType(cellBelow)) ) {
                        if( ry >= tileHalf && (rx > tileHalf && isSolid(ax + 1, ay + 1, i) || rx < tileHalf && isSolid(ax - 1, ay + 1, i)) ) {
                            if( (actors[i][2] & (dirLeft | dirRight)) == 0 && cellBelow == 3 ) {
                                if( rx > tileHalf )
                                    actors[i][2] |= dirLeft;
                                else if( rx < tileHalf )
                                    actors[i][2] |= dirRight;
                            }
                        } else if( (blocked & dirDown) != 0 )
                            actors[i][8] = (actors[i][8] & ~dirDown) | dirUp;
                        else {
                            ++actors[i][1];
                            ++ry;
                            
                            // The climbing frames animate only on or above a ladder; other
                            // downward moves keep the current frame.
                            if( (cellHere == 3 || cellBelow == 3) && (++actors[i][4] < 8 || actors[i][4] > 11) )
                                actors[i][4] = 8;
                            
                            if( (actors[i][2] & (dirLeft | dirRight)) == 0 ) {
                                if( rx > tileHalf )
                                    actors[i][2] |= dirLeft;
                                else if( rx < tileHalf )
                                    actors[i][2] |= dirRight;
                            }
                        }
                    }
                    
                    // Moves left when right of the centre, or when the cell to the left is open
                    // and, below the centre, the cell below-left is not solid; the sprite is
                    // mirrored.
                    if( (actors[i][2] & dirLeft) != 0 && (rx > tileHalf || !isSolidType(cellLeft) && (ry <= tileHalf || !isSolid(ax - 1, ay + 1, i))) ) {
                        if( (blocked & dirLeft) == 0 ) {
                            --actors[i][0];
                            --rx;
                            
                            actors[i][3] = Sprite.TRANS_MIRROR;
                            
                            // Frames 4-7 are used on a rope at its line and frames 0-3 otherwise.
                            if( cellHere == 4 && ry == tileHalf ) {
                                if( ++actors[i][4] < 4 || actors[i][4] > 7 )
                                    actors[i][4] = 4;
                            } else if( ++actors[i][4] < 0 || actors[i][4] > 3 )
                                actors[i][4] = 0;
                        } else
                            actors[i][8] = (actors[i][8] & ~dirLeft) | dirRight;
                    }
                    
                    if( (actors[i][2] & dirRight) != 0 && (rx < tileHalf || !isSolidType(cellRight) && (ry <= tileHalf || !isSolid(ax + 1, ay + 1, i))) ) {
                        if( (blocked & dirRight) == 0 ) {
                            ++actors[i][0];
                            
                            actors[i][3] = Sprite.TRANS_NONE;
                            
                            if( cellHere == 4 && ry == tileHalf ) {
                                if( ++actors[i][4] < 4 || actors[i][4] > 7 )
                                    actors[i][4] = 4;
                            } else if( ++actors[i][4] < 0 || actors[i][4] > 3 )
                                actors[i][4] = 0;
                        } else
                            actors[i][8] = (actors[i][8] & ~dirRight) | dirLeft;
                    }
                    
                    // dig the brick diagonally below in the facing direction
                    if( (actors[i][2] & fireKey) != 0 ) {
                        // Digs on the side the sprite faces: unmirrored means right.
                        final int side = actors[i][3] == Sprite.TRANS_NONE ? 1 : -1;
                        int tileBeside;
                        
                        // The brick must be diagonally below, and the cell beside the actor must
                        // be empty, tile 22 or 23, hidden exit 30, or a hole.
                        if( cellType(ax + side, ay + 1, i) == 1 && ((tileBeside = tileGrid[ay][ax + side] & 0xff) == 0 || tileBeside == 22 || tileBeside == 23 || tileBeside == 30 || tileBeside >= 40 && tileBeside <= 87) ) {
                            if( tileBeside == 22 || tileBeside == 23 ) {
                                setCell(ax + side, ay, 0);
                                drawCell(graphics, ax + side, ay, 3);
                            }
                            
                            // Clearing the high word resets the phase-3 timer before the brick
                            // becomes a hole.
                            tileGrid[ay + 1][ax + side] &= 0xffff;
                            // Brick v becomes hole phase 0 of its type, e.g. brick 3 becomes (3 -
                            // 1) * 8 + 40 = 56.
                            setCell(ax + side, ay + 1, ((tileGrid[ay + 1][ax + side] & 0xff) - 1) * 8 + 40);
                            drawCell(graphics, ax + side, ay + 1, 3);
                        }
                    }
                    
                    // enemies sometimes drop the treasure they carry
                    int tileHere;
                    // A carrier standing on empty ground (tile 0, 22 or 23) with support below
                    // drops its treasure about once in 256 frames.
                    if( i != 0 && (actors[i][5] & 8) != 0 && ((tileHere = tileGrid[ay][ax] & 0xff) == 0 || tileHere == 22 || tileHere == 23) && cellBelow != 0 && cellBelow != 6 && (random.nextInt() & 0xff) == 0 ) {
                        actors[i][5] &= ~8;
                        setCell(ax, ay, 31);
                        drawCell(graphics, ax, ay, 3);
                    }
                }
                
                // The player always takes treasure; an enemy not already carrying one takes it 1
                // time in 32.
                if( cellHere == 5 && (i == 0 || i != 0 && (actors[i][5] & 8) == 0 && (random.nextInt() & 0x1f) == 0) ) {
                    setCell(ax, ay, 0);
                    
                    if( i == 0 ) {
                        score += 20;
                        
                        if( --treasureCount == 0 )
                            levelState = 1;
                    } else
                        actors[i][5] |= 8;
                    
                    // A hole covered by dropped treasure comes back; 0xc00000 is 192 << 16,
                    // leaving 8 frames of phase-3 waiting before it closes.
                    if( (tileGrid[ay][ax] & 0x1000) != 0 ) {
                        tileGrid[ay][ax] &= ~0x1000;
                        setCell(ax, ay, tileGrid[ay][ax] >> 16);
                        tileGrid[ay][ax] = (tileGrid[ay][ax] & 0xffff) | 0xc00000;
                    }
                    
                    // A covered hidden exit cell goes back to tile 30 so it can still turn into a
                    // ladder.
                    if( (tileGrid[ay][ax] & 0x2000) != 0 ) {
                        tileGrid[ay][ax] &= ~0x2000;
                        setCell(ax, ay, 30);
                    }
                    
                    drawCell(graphics, ax, ay, 3);
                }
                
                // Death in a deadly cell, inside a brick (a hole that refilled), or when below the
                // centre with a brick under it.
                if( cellHere == 6 || cellHere == 1 || (cellBelow == 1 && ry > tileHalf) ) {
                    if( i == 0 ) {
                        actors[i][0] = -1;
                        actors[i][1] = -1;
                        
                        --lives;
                        score -= 500;
                        
                        dead = true;
                    } else {
                        // A treasure lost with its carrier still counts as collected, so the level
                        // can be completed.
                        if( (actors[i][5] & 8) != 0 ) {
                            actors[i][5] &= ~8;
                            
                            if( --treasureCount == 0 )
                                levelState = 1;
                        }
                        
                        // Clears every state flag and the timer, freeing the enemy from any hole;
                        // dying gives 5 points.
                        actors[i][5] = 0;
                        actors[i][6] = -1;
                        actors[i][7] = -1;
                        
                        score += 5;
                        
                        // respawn on a free cell of the top row
                        int searchX;
                        // Retries random columns 0-31 until the top-row cell is not solid; columns
                        // past 20 count as solid.
                        do {
                            searchX = random.nextInt() & 0x1f;
                        } while( isSolid(searchX, 0, i) );
                        
                        actors[i][0] = searchX * tileSize + tileHalf;
                        actors[i][1] = tileHalf;
                    }
                }
                
                // An enemy within tileHalf pixels of the player on both axes catches it.
                if( i != 0 && Math.abs(actors[i][0] - actors[0][0]) <= tileHalf && Math.abs(actors[i][1] - actors[0][1]) <= tileHalf ) {
                    --lives;
                    score -= 500;
                    
                    dead = true;
                }
            }
        
        // All treasure is gone: the hidden exit cells flash and then become ladder tile 7, once.
        if( levelState == 1 ) {
            flashExit();
            for( int row = 0; row < 21; ++row )
                for( int col = 0; col < 21; ++col )
                    if( (tileGrid[row][col] & 0xff) == 30 ) {
                        setCell(col, row, 7);
                        drawCell(graphics, col, row, 3);
                    }
            
            levelState = 2;
        }
        
        // With the exit shown, the player reaching the top row's centre line ends the level; dead
        // is reused as the stop signal and runLevel tells the cases apart by levelState 3.
        if( levelState == 2 && actors[0][1] == tileHalf ) {
            levelState = 3;
            
            dead = true;
        }
        
        // A restart costs a life and 500 points unless the attempt already ended in this frame.
        if( restartRequested ) {
            restartRequested = false;
            
            // a player who died or reached the exit in this frame pays no more
            if( !dead ) {
                --lives;
                score -= 500;
            }
            
            dead = true;
        }
        
        return dead;
    }
    
    /**
     * Flashes every hidden exit cell for 30 frames, about 1.5 seconds at 50 ms, blocking the game
     * loop meanwhile.
     */
    private void flashExit() {
        for( int i = 0; i < 30; ++i ) {
            for( int row = 0; row < 21; ++row )
                for( int col = 0; col < 21; ++col )
                    if( (tileGrid[row][col] & 0xff) == 30 ) {
                        // The cell is drawn as 7 on even passes and set back to 30 so the next
                        // pass finds it again.
                        setCell(col, row, (i & 1) == 0 ? 7 : 30);
                        drawCell(graphics, col, row, 3);
                        setCell(col, row, 30);
                    }
            
            drawActors();
            
            flushGraphics();
            
            throttleFrame(50);
        }
    }
    
    /**
     * Clamps a negative score to 0 even with no status bar, then redraws the bar only when forced
     * or when the score changed.
     */
    private void drawHud(boolean force) {
        if( score < 0 )
            score = 0;
        
        if( statusBarHeight == 0 )
            return;
        
        if( score == lastDrawnScore && !force )
            return;
        
        lastDrawnScore = score;
        
        // Centres the 16-pixel status image in the bar; with an 8-pixel bar it starts 4 pixels
        // above it.
        final int sbY = statusBarY + (statusBarHeight - 16) / 2;
        final int sbWidth = statusBarImage.getWidth();
        
        String scoreText = "00000";
        if( score >= 10 ) scoreText = "0000";
        if( score >= 100 ) scoreText = "000";
        if( score >= 1000 ) scoreText = "00";
        if( score >= 10000 ) scoreText = "0";
        if( score >= 100000 ) scoreText = "";
        
        final String text;
        // When the status image is wider than the board its two halves are drawn clipped against
        // the edges, and the treasure count is left out of the text.
        if( boardWidth < sbWidth ) {
            graphics.setClip(0, statusBarY, sbWidth / 2, statusBarHeight);
            graphics.drawImage(statusBarImage, 0, sbY, Graphics.TOP | Graphics.LEFT);
            
            graphics.setClip(sbWidth / 2, statusBarY, boardWidth - sbWidth / 2, statusBarHeight);
            graphics.drawImage(statusBarImage, boardWidth, sbY, Graphics.TOP | Graphics.RIGHT);
            
            graphics.setClip(0, 0, boardWidth, boardHeight);
            text = (levelIndex < 10 ? "]0" : "]") + levelIndex + "  " + (lives < 10 ? "^0" : "^") + lives + "  _" + scoreText + score;
        } else {
            graphics.setClip(0, statusBarY, boardWidth, statusBarHeight);
            graphics.drawImage(statusBarImage, 0, sbY, Graphics.TOP | Graphics.LEFT);
            
            graphics.setClip(0, 0, boardWidth, boardHeight);
            text = (levelIndex < 10 ? "]0" : "]") + levelIndex + "  " + (lives < 10 ? "^0" : "^") + lives + "  _" + scoreText + score + "  " + (treasureCount < 10 ? "\\0" : "\\") + treasureCount;
        }
        
        drawText(graphics, text, boardWidth / 2, sbY + 4, Graphics.TOP | Graphics.HCENTER, fontSprite, -1);
    }
    
    // 0 free, 1 diggable brick, 2 solid, 3 ladder, 4 rope, 5 treasure, 6 deadly, 7 hole; -1 unknown
    private int cellType(final int col, final int row, final int actor) {
        // Everything outside the 21×21 board is solid wall, which keeps actors inside and makes
        // the respawn search retry columns 21-31.
        if( col < 0 || col >= 21 || row < 0 || row >= 21 )
            return 2;
        
        final int cellValue = tileGrid[row][col] & 0xff;
        
        if( cellValue == 0 )
            return 0;
        if( cellValue >= 1 && cellValue <= 6 )
            return 1;
        if( cellValue >= 7 && cellValue <= 10 )
            return 3;
        if( cellValue == 11 )
            return 4;
        if( cellValue >= 12 && cellValue <= 17 )
            return 2;
        if( cellValue >= 18 && cellValue <= 21 )
            return 6;
        // Tiles 22-30 count as free, including the hidden exit cells.
        if( cellValue >= 22 && cellValue <= 30 )
            return 0;
        if( cellValue == 31 )
            return 5;
        if( cellValue >= 40 && cellValue <= 87 ) {
            // an occupied hole is solid for the other actors
            if( actor != -1 && ((tileGrid[row][col] & 0x800) != 0 || col == actors[actor][6] && row == actors[actor][7]) )
                return 2;
            // Board-wide scans pass actor -1 and always see holes as type 7.
            return 7;
        }
        
        return -1;
    }
    
    /**
     * Only brick and solid wall stop movement; ladders, ropes, deadly cells and holes do not.
     */
    private boolean isSolid(final int col, final int row, final int actor) {
        final int cellKind = cellType(col, row, actor);
        
        if( cellKind == 1 || cellKind == 2 )
            return true;
        else
            return false;
    }
    
    private static boolean isSolidType(final int cellType) {
        if( cellType == 1 || cellType == 2 )
            return true;
        else
            return false;
    }
    
    /**
     * Shows the chosen message in the small system font, white on blue, with lines at most 8
     * pixels apart, then waits for a fresh key press.
     */
    private void drawErrorScreen(final Graphics g, int error) {
        if( error < 0 || error >= errorMessages.length )
            error = errorMessages.length - 1;
        
        final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        
        // Lines are never spaced more than 8 pixels apart.
        final int lineHeight = (font.getHeight() <= 8) ? font.getHeight() : 8;
        
        g.setFont(font);
        g.setColor(0x0000ff);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(0xffffff);
        
        for( int i = 0; i < errorMessages[error].length; ++i )
            g.drawString(errorMessages[error][i], 2, i * lineHeight, Graphics.LEFT | Graphics.TOP);
        
        flushGraphics();
        
        waitForInput(true);
    }
    
    // returns the time elapsed since the previous frame
    private long throttleFrame(final int delay) {
        long elapsed;
        
        try {
            while( paused )
                Thread.sleep(delay);
            
            // Example: a frame that worked 30 ms of a 50 ms budget sleeps 20 ms and returns 30; an
            // interrupted sleep returns 10000, which hides the marquee for a frame.
            final long cycleTime = System.currentTimeMillis();
            
            if( (elapsed = cycleTime - lastFrameTime) < delay )
                Thread.sleep(delay - elapsed);
            else
                Thread.yield();
            
            lastFrameTime = System.currentTimeMillis();
        } catch( final Exception e ) {
            elapsed = 10000L;
        }
        
        return elapsed;
    }
    
    /**
     * Used after the title image so a key still held from the splash screens does not count as
     * input.
     */
    private void waitKeysReleased() {
        try {
            while( getKeyStates() != 0 )
                Thread.sleep(20L);
        } catch( final Exception e ) {
            // ignore
        }
    }
    
    /**
     * With leadingKeys it first waits for held keys to be released, then for any key or the Menu
     * command.
     */
    private void waitForInput(final boolean leadingKeys) {
        commandPressed = false;
        
        try {
            if( leadingKeys )
                while( getKeyStates() != 0 )
                    Thread.sleep(20L);
            
            while( getKeyStates() == 0 && !commandPressed ) {
                Thread.sleep(20L);
            }
        } catch( final Exception e ) {
            // ignore
        }
        
        commandPressed = false;
    }
    
    /**
     * Waits up to millis in 20 ms steps, returning early on any key or the Menu command; with
     * leadingKeys it first waits for held keys to be released, so a key still down from before
     * does not skip the wait.
     */
    private void waitForDelay(final int millis, final boolean leadingKeys) {
        commandPressed = false;
        
        try {
            if( leadingKeys )
                while( getKeyStates() != 0 )
                    Thread.sleep(20L);
            
            for( int delay = 0; delay < millis; delay += 20 ) {
                Thread.sleep(20L);
                
                if( getKeyStates() != 0 || commandPressed )
                    break;
            }
        } catch( final Exception e ) {
            // ignore
        }
        
        commandPressed = false;
    }
    
    /**
     * Draws a string with the bitmap font, honouring Graphics anchor flags like drawString, and
     * returns the pen's offset from x. Example: 10 characters at spacing -1 give a 7-pixel
     * advance, so HCENTER starts 35 pixels left of x.
     */
    private static int drawText(final Graphics g, final String string, int x, int y, final int anchor, final Sprite fontSprite, final int letterSpacing) {
        int penX = x;
        int penY = y;
        
        final int len = string.length();
        final int adv = fontSprite.getWidth() + letterSpacing;
        final int height = fontSprite.getHeight();
        
        if( (anchor & Graphics.VCENTER) != 0 )
            penY -= height / 2;
        if( (anchor & Graphics.BOTTOM) != 0 )
            penY -= height;
        if( (anchor & Graphics.HCENTER) != 0 )
            penX -= adv * len / 2;
        if( (anchor & Graphics.RIGHT) != 0 )
            penX -= adv * len;
        
        for( int i = 0; i < len; ++i ) {
            int glyph;
            
            // the font holds ASCII 32..95 followed by the Cyrillic capitals
            if( (glyph = string.charAt(i)) >= 32 && (glyph <= 95 || glyph >= 1040) && glyph <= 1071 ) {
                // Example: 'A' (65) becomes frame 33 and code 1040 frame 64; characters out of
                // range are skipped without advancing, though centring still counted them.
                if( glyph <= 95 )
                    glyph -= 32;
                else
                    glyph -= 976;
                
                fontSprite.setFrame(glyph);
                fontSprite.setPosition(penX, penY);
                fontSprite.paint(g);
                penX += adv;
            }
        }
        
        return penX - x;
    }
    
    // text after the last separator is dropped
    private static String[] splitLines(final String string, final char splitChar) {
        // The separator count sizes the array, so the result has exactly one entry per separator.
        int lines = 0;
        for( int i = 0; i < string.length(); ++i )
            if( string.charAt(i) == splitChar )
                ++lines;
        
        final String[] captions = new String[lines];
        
        int start = 0;
        lines = 0;
        
        for( int i = 0; i < string.length(); ++i )
            if( string.charAt(i) == splitChar ) {
                captions[lines++] = string.substring(start, i);
                start = i + 1;
            }
        
        return captions;
    }
    
    /**
     * Edits a fixed-width name: up and down cycle the character under the cursor through ' ' to
     * '_', left and right move the cursor with wrap-around, and fire confirms. It starts as 'A'
     * followed by spaces and reads the raw key masks.
     */
    private String enterName(final int size, final Sprite fontSprite) {
        final char[] text = new char[size];
        for( int i = 1; i < size; ++i )
            text[i] = ' ';
        text[0] = 'A';
        
        try {
            int cursor = 0;
            int keyStates = getKeyStates();
            int previous;
            
            do {
                previous = keyStates;
                
                graphics.setColor(0xe0e020);
                graphics.fillRect(boardWidth / 2 - 32, boardHeight / 2, 64, 10);
                graphics.setColor(0xf5753a);
                // The cursor box is 9 pixels per character, matching the 8-pixel glyph plus the
                // spacing of 1.
                graphics.fillRect(boardWidth / 2 - 31 + cursor * 9 - 1, boardHeight / 2, 9, 10);
                
                drawText(graphics, new String(text), boardWidth / 2 - 31, boardHeight / 2 + 1, Graphics.LEFT | Graphics.TOP, fontSprite, 1);
                
                flushGraphics();
                
                Thread.sleep(20L);
                
                if( ((keyStates = getKeyStates()) & UP_PRESSED) > (previous & UP_PRESSED) ) {
                    ++text[cursor];
                    if( text[cursor] > '_' )
                        text[cursor] = ' ';
                }
                
                if( (keyStates & DOWN_PRESSED) > (previous & DOWN_PRESSED) ) {
                    --text[cursor];
                    if( text[cursor] < ' ' )
                        text[cursor] = '_';
                }
                
                if( (keyStates & LEFT_PRESSED) > (previous & LEFT_PRESSED) && --cursor < 0 )
                    cursor = size - 1;
                
                if( (keyStates & RIGHT_PRESSED) > (previous & RIGHT_PRESSED) ) {
                    if( ++cursor >= size )
                        cursor = 0;
                    else if( text[cursor] == ' ' ) {
                        text[cursor] = text[cursor - 1];
                    }
                }
            } while( (keyStates & FIRE_PRESSED) <= (previous & FIRE_PRESSED) );
        } catch( final Exception e ) {
        }
        
        return new String(text);
    }
    
    /**
     * Computes the panel's top-left from the anchor, its centre x and the first row's centre,
     * saves the current clip for drawMenu to restore, and marks the menu for a full draw.
     */
    private void setupMenu(final String captions, final int selection, final int orgX, final int orgY, final int width, final int height, final int anchor, final Sprite fontSprite, final int letterSpacing, final int rowSpacing, final Image hilightImage, final int hilightHeight, final int hilightMode) {
        menuItems = splitLines(captions, '\n');
        
        menuImage = hilightImage;
        menuItemHeight = hilightHeight;
        menuStyle = hilightMode;
        
        menuX = orgX;
        menuY = orgY;
        menuWidth = width;
        menuHeight = height;
        
        if( (anchor & Graphics.VCENTER) != 0 )
            menuY -= height / 2;
        if( (anchor & Graphics.BOTTOM) != 0 )
            menuY -= height;
        if( (anchor & Graphics.HCENTER) != 0 )
            menuX -= width / 2;
        if( (anchor & Graphics.RIGHT) != 0 )
            menuX -= width;
        
        menuCharSpacing = letterSpacing;
        menuRowGap = rowSpacing;
        
        menuSprite = fontSprite;
        menuRowHeight = menuSprite.getHeight() + menuRowGap;
        
        savedMenuClip[0] = graphics.getClipX();
        savedMenuClip[1] = graphics.getClipY();
        savedMenuClip[2] = graphics.getClipWidth();
        savedMenuClip[3] = graphics.getClipHeight();
        
        menuSelection = selection;
        lastMenuSelection = menuSelection;
        
        menuItemCount = menuItems.length;
        lastMenuKeys = -1;
        menuCenterX = menuX + menuWidth / 2;
        // Rows are centred in the panel: with 6 items, 11-pixel rows and height 67, the first
        // centre is (67 - 55) / 2 = 6 below the top.
        menuFirstRowY = menuY + (menuHeight - menuRowHeight * (menuItemCount - 1)) / 2;
        
        menuDirty = true;
    }
    
    // returns the chosen item or -1
    private int handleMenuInput(final int keyStates) {
        // A move counts only when the bit goes from up to down, so a held key moves once.
        if( (keyStates & UP_PRESSED) > (lastMenuKeys & UP_PRESSED) )
            --menuSelection;
        if( (keyStates & DOWN_PRESSED) > (lastMenuKeys & DOWN_PRESSED) )
            ++menuSelection;
        
        // The selection wraps from the first row to the last and back.
        if( menuSelection < 0 )
            menuSelection = menuItemCount - 1;
        if( menuSelection >= menuItemCount )
            menuSelection = 0;
        
        // Returns the row chosen with a fresh fire press, otherwise -1.
        final int action = (keyStates & FIRE_PRESSED) > (lastMenuKeys & FIRE_PRESSED) ? menuSelection : -1;
        
        lastMenuKeys = keyStates;
        
        return action;
    }
    
    // area of the previously highlighted row, or null if the selection did not change
    private int[] getMenuClip() {
        final int region[] = new int[4];
        
        if( menuSelection != lastMenuSelection ) {
            region[0] = menuX;
            // The repaint area is menuItemHeight tall, centred on the old row's centre.
            region[1] = menuFirstRowY + lastMenuSelection * menuRowHeight - menuItemHeight / 2;
            region[2] = menuWidth;
            region[3] = menuItemHeight;
            
            return region;
        } else
            return null;
    }
    
    /**
     * Draws the highlight behind the selected row, then either every row (on the first draw or
     * when forced) or just the old and new rows after a move.
     */
    private void drawMenu(final Graphics g, final boolean force) {
        final boolean all = force || menuDirty;
        menuDirty = false;
        
        if( all || menuSelection != lastMenuSelection ) {
            final int rowY = menuFirstRowY + menuSelection * menuRowHeight;
            
            switch( menuStyle ) {
                case 1:
                    g.setClip(menuX, rowY - menuItemHeight / 2, menuWidth, menuItemHeight);
                    g.drawImage(menuImage, menuCenterX, rowY, Graphics.VCENTER | Graphics.HCENTER);
                    
                    break;
                case 2:
                    // image corners stretched over the row
                    g.setClip(menuX, rowY - menuItemHeight / 2, menuWidth / 2, menuItemHeight / 2);
                    g.drawImage(menuImage, menuX, rowY - menuItemHeight / 2, Graphics.TOP | Graphics.LEFT);
                    g.setClip(menuX + menuWidth / 2, rowY - menuItemHeight / 2, menuWidth / 2, menuItemHeight / 2);
                    g.drawImage(menuImage, menuX + menuWidth, rowY - menuItemHeight / 2, Graphics.TOP | Graphics.RIGHT);
                    g.setClip(menuX, rowY, menuWidth / 2, menuItemHeight / 2);
                    g.drawImage(menuImage, menuX, rowY + menuItemHeight / 2, Graphics.BOTTOM | Graphics.LEFT);
                    g.setClip(menuX + menuWidth / 2, rowY, menuWidth / 2, menuItemHeight / 2);
                    g.drawImage(menuImage, menuX + menuWidth, rowY + menuItemHeight / 2, Graphics.BOTTOM | Graphics.RIGHT);
                    
                    break;
                default:
                    break;
            }
            
            g.setClip(savedMenuClip[0], savedMenuClip[1], savedMenuClip[2], savedMenuClip[3]);
        }
        
        if( all )
            for( int i = 0; i < menuItemCount; ++i )
                drawText(g, menuItems[i], menuCenterX, menuFirstRowY + menuRowHeight * i, Graphics.HCENTER | Graphics.VCENTER, menuSprite, menuCharSpacing);
        else
            if( menuSelection != lastMenuSelection ) {
                drawText(g, menuItems[lastMenuSelection], menuCenterX, menuFirstRowY + menuRowHeight * lastMenuSelection, Graphics.HCENTER | Graphics.VCENTER, menuSprite, menuCharSpacing);
                drawText(g, menuItems[menuSelection], menuCenterX, menuFirstRowY + menuRowHeight * menuSelection, Graphics.HCENTER | Graphics.VCENTER, menuSprite, menuCharSpacing);
            }
        
        lastMenuSelection = menuSelection;
    }
    
    /**
     * Drops the menu's references and asks for a collection; setupMenu must run again before the
     * menu is drawn.
     */
    private void clearMenu() {
        menuSprite = null;
        menuItems = null;
        menuImage = null;
        
        System.gc();
    }
    
    /**
     * Fills five fixed credit lines; the first is the given game name (or the MIDlet-Name
     * property, or a default) followed by the MIDlet-Version property or 1.0.
     */
    private void setupCredits(final MIDlet midlet, String gameName, final int orgX, final int orgY, final int width, final int height, final int anchor, final Sprite fontSprite, final int letterSpacing, final int rowSpacing) {
        creditLines = new String[5];
        creditLineCount = creditLines.length;
        
        creditsSprite = fontSprite;
        
        creditSpacing = letterSpacing;
        creditLineHeight = creditsSprite.getHeight() + rowSpacing;
        
        creditX = orgX;
        creditY = orgY;
        creditWidth = width;
        creditHeight = height;
        
        if( (anchor & Graphics.VCENTER) != 0 )
            creditY -= height / 2;
        if( (anchor & Graphics.BOTTOM) != 0 )
            creditY -= height;
        if( (anchor & Graphics.HCENTER) != 0 )
            creditX -= width / 2;
        if( (anchor & Graphics.RIGHT) != 0 )
            creditX -= width;
        
        creditCenterX = creditX + creditWidth / 2;
        // Five lines of 11 pixels in a 67-pixel panel put the first centre (67 - 44) / 2 = 11
        // below the top.
        creditFirstY = creditY + (creditHeight - creditLineHeight * (creditLineCount - 1)) / 2;
        
        String info;
        String version;
        
        if( (info = gameName) == null) info = midlet.getAppProperty("MIDlet-Name");
        if( info == null) info = "THE GAME";
        if( (version = midlet.getAppProperty("MIDlet-Version")) == null)
            version = "1.0";
        
        int line = 0;
        creditLines[line++] = info + " " + version;
        creditLines[line++] = "COPYRIGHT 2006";
        creditLines[line++] = "NORTHWIND";
        creditLines[line++] = "COPYRIGHT 2006";
        creditLines[line++] = "ACME LABS";
        
        creditsDirty = true;
    }
    
    /**
     * Paints the lines once after setup, or again when forced.
     */
    private void drawCredits(final Graphics g, final boolean force) {
        if( creditsDirty || force ) {
            for( int i = 0; i < creditLineCount; ++i )
                drawText(g, creditLines[i], creditCenterX, creditFirstY + creditLineHeight * i, Graphics.HCENTER | Graphics.VCENTER, creditsSprite, creditSpacing);
            
            creditsDirty = false;
        }
    }
    
    /**
     * Splits the text, places the window from the anchor, saves the clip for drawScroll and starts
     * at position 0 with speed 2.
     */
    private void setupScroll(final String captions, final int orgX, final int orgY, final int width, final int height, final int anchor, final Sprite fontSprite, final int letterSpacing, final int rowSpacing) {
        scrollLines = splitLines(captions, '\n');
        scrollLineCount = scrollLines.length;
        
        scrollSprite = fontSprite;
        
        scrollSpacing = letterSpacing;
        scrollLineHeight = fontSprite.getHeight() + rowSpacing;
        
        scrollX = orgX;
        scrollY = orgY;
        scrollWidth = width;
        scrollHeight = height;
        
        if( (anchor & Graphics.VCENTER) != 0 )
            scrollY -= height / 2;
        if( (anchor & Graphics.BOTTOM) != 0 )
            scrollY -= height;
        if( (anchor & Graphics.HCENTER) != 0 )
            scrollX -= width / 2;
        if( (anchor & Graphics.RIGHT) != 0 )
            scrollX -= width;
        
        scrollCenterX = scrollX + width / 2;
        
        savedScrollClip[0] = graphics.getClipX();
        savedScrollClip[1] = graphics.getClipY();
        savedScrollClip[2] = graphics.getClipWidth();
        savedScrollClip[3] = graphics.getClipHeight();
        
        scrollPosition = 0;
        scrollSpeed = 2;
        
        lastScrollKeys = -1;
    }
    
    // returns true when fire was pressed
    private boolean handleScrollInput(final int keyStates) {
        // Bounds: at most two rows down from the start, and up until the last line sits a little
        // above the window's bottom. With the 36 help lines, 10-pixel rows and an 86-pixel window,
        // the position ranges from -292 to 20.
        if( (keyStates & UP_PRESSED) != 0 && scrollPosition + scrollSpeed <= scrollLineHeight * 2 )
            scrollPosition += scrollSpeed;
        if( (keyStates & DOWN_PRESSED) != 0 && scrollPosition - scrollSpeed >= -(scrollLineCount * scrollLineHeight - (scrollHeight - scrollLineHeight * 2 + 2)) )
            scrollPosition -= scrollSpeed;
        
        // Left and right change the speed once per fresh press.
        if( (keyStates & LEFT_PRESSED) > (lastScrollKeys & LEFT_PRESSED) && scrollSpeed > 1 )
            --scrollSpeed;
        
        if( (keyStates & RIGHT_PRESSED) > (lastScrollKeys & RIGHT_PRESSED) && scrollSpeed < scrollLineHeight )
            ++scrollSpeed;
        
        // Only a fresh fire press leaves the help screen.
        final boolean exit = (keyStates & FIRE_PRESSED) > (lastScrollKeys & FIRE_PRESSED);
        
        lastScrollKeys = keyStates;
        
        return exit;
    }
    
    /**
     * Draws only the lines whose top is within a row of the window, stopping at the first line
     * below it, clipped to the window.
     */
    private void drawScroll(final Graphics g) {
        g.setClip(scrollX, scrollY, scrollWidth, scrollHeight);
        
        for( int i = 0; i < scrollLineCount; ++i ) {
            final int lineY;
            if( (lineY = scrollY + scrollPosition + scrollLineHeight * i) > scrollY - scrollLineHeight ) {
                if( lineY >= scrollY + scrollHeight )
                    break;
                
                drawText(g, scrollLines[i], scrollCenterX, lineY, Graphics.TOP | Graphics.HCENTER, scrollSprite, scrollSpacing);
            }
        }
        
        g.setClip(savedScrollClip[0], savedScrollClip[1], savedScrollClip[2], savedScrollClip[3]);
    }
    
    /**
     * Rebuilds the store with default entries whenever it holds a different number of records than
     * size; failures are ignored.
     */
    private void initHighScores(final int size) {
        highScoreCount = size;
        
        try {
            RecordStore recordStore = RecordStore.openRecordStore("HighScores", true);
            
            if( recordStore.getNumRecords() != highScoreCount ) {
                recordStore.closeRecordStore();
                
                RecordStore.deleteRecordStore("HighScores");
                recordStore = RecordStore.openRecordStore("HighScores", true);
                
                for( int i = 1; i <= highScoreCount; ++i ) {
                    // Default records descend: i = 1 gives the score field 000600 and i = 6 gives
                    // 000100.
                    final byte[] buffer = ("ACMELAB 000" + (highScoreCount - i + 1) + "00").getBytes();
                    recordStore.addRecord(buffer, 0, 14);
                }
            }
            
            recordStore.closeRecordStore();
        } catch( final Exception e ) {
        }
    }
    
    /**
     * Reads every score record into a display line and lays out the table like the menu; a failed
     * read leaves lines null, which drawHighScores skips.
     */
    private void setupHighScores(final int orgX, final int orgY, final int width, final int height, final int anchor, final Sprite fontSprite, final int letterSpacing, final int rowSpacing) {
        final byte[] buffer = new byte[14];
        highScoreLines = new String[16];
        
        highScoreSprite = fontSprite;
        
        hsSpacing = letterSpacing;
        hsRowHeight = highScoreSprite.getHeight() + rowSpacing;
        
        hsX = orgX;
        hsY = orgY;
        hsWidth = width;
        hsHeight = height;
        
        if( (anchor & Graphics.VCENTER) != 0 )
            hsY -= height / 2;
        if( (anchor & Graphics.BOTTOM) != 0 )
            hsY -= height;
        if( (anchor & Graphics.HCENTER) != 0 )
            hsX -= width / 2;
        if( (anchor & Graphics.RIGHT) != 0 )
            hsX -= width;
        
        hsCenterX = hsX + hsWidth / 2;
        // Six 11-pixel rows in a 67-pixel panel put the first centre (67 - 55) / 2 = 6 below the
        // top.
        hsFirstRowY = hsY + (hsHeight - hsRowHeight * (highScoreCount - 1)) / 2;
        
        try {
            final RecordStore recordStore = RecordStore.openRecordStore("HighScores", false);
            
            for( int i = 0; i < highScoreCount; ++i ) {
                recordStore.getRecord(i + 1, buffer, 0);
                highScoreLines[i] = new String(buffer);
            }
            
            recordStore.closeRecordStore();
        } catch( final Exception e ) {
        }
        
        highScoresDirty = true;
    }
    
    private void drawHighScores(final Graphics g, final boolean force) {
        if( highScoresDirty || force ) {
            for( int i = 0; i < highScoreCount; ++i ) {
                if( highScoreLines[i] == null )
                    continue;
                
                // Lines are shown with their rank, e.g. 1 followed by the record text.
                drawText(g, (i + 1) + " " + highScoreLines[i], hsCenterX, hsFirstRowY + hsRowHeight * i, Graphics.HCENTER | Graphics.VCENTER, highScoreSprite, hsSpacing);
            }
            
            highScoresDirty = false;
        }
    }
    
    // records hold "NAME___ SCORE_": the score is compared as text
    private int findHighScoreRank(final String score) {
        // Returns the 0-based slot of the first record with a smaller score text, or -1 when none
        // is smaller (ties do not enter) or the store cannot be read. The score starts at byte 8,
        // after the 7-character name and a space. Example: 000350 against the defaults places at
        // slot 3.
        final byte[] buffer = new byte[14];
        
        int result = 0;
        int i = 0;
        
        try {
            final RecordStore recordStore = RecordStore.openRecordStore("HighScores", false);
            
            for( i = 0; i < highScoreCount; ++i ) {
                recordStore.getRecord(i + 1, buffer, 0);
                
                if( (result = score.compareTo(new String(buffer, 8, 6))) > 0 )
                    break;
            }
            
            recordStore.closeRecordStore();
        } catch( final Exception e ) {
        }
        
        if( result > 0 )
            return i;
        else
            return -1;
    }
    
    /**
     * Shifts the records below the slot down by one, dropping the last, and writes the new line.
     * Example: six slots and position 2 copy 5 to 6, 4 to 5 and 3 to 4, then write record 3.
     */
    private void insertHighScore(final String name, final String score, final int position) {
        final byte[] buffer = new byte[14];
        
        try {
            final RecordStore recordStore = RecordStore.openRecordStore("HighScores", false);
            
            for( int i = highScoreCount; i > position + 1; --i ) {
                recordStore.getRecord(i - 1, buffer, 0);
                recordStore.setRecord(i, buffer, 0, 14);
            }
            
            final byte[] line = (name + " " + score).getBytes();
            recordStore.setRecord(position + 1, line, 0, 14);
            
            recordStore.closeRecordStore();
        } catch( final Exception e ) {
        }
    }
    
    /**
     * Drops the table's references after the high-score screen and asks for a collection.
     */
    private void clearHighScoreAssets() {
        highScoreSprite = null;
        highScoreLines = null;
        
        System.gc();
    }
}
