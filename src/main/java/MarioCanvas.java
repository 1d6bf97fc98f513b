/*
 * Runs the whole game on one full-screen canvas, where the integer field state selects the screen
 * and paint() both advances that screen's logic and draws it. Key presses are queued by keyPressed
 * and consumed by updateInput at the start of the next paint; during play they are also passed
 * straight to the player. Slow resource loading runs on a separate thread through run(), entered
 * by startAction and setState(2), which fills a progress bar and then hands over to the menu or
 * the game. Sound mode and the five key bindings live in Settings, while a record store keeps item
 * counts, lives and two purchase counters.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Runnable is the loader body started by setState(2); the frame clock is runTimerLoop, which calls
 * repaint so that paint runs one frame at a time.
 */
public final class MarioCanvas extends Canvas implements Runnable {
    /**
     * Set to 1 by the constructor.
     */
    static byte initState = 0;
    /**
     * A 240x320 image created on entering state 12; states 12 and 13 draw the game through it, and
     * it is dropped when leaving state 13 or when releaseScreen(7) runs.
     */
    private Image offscreen;
    /**
     * Set by showTextHint and cleared by every setState call, so a hint bubble stays visible only
     * until the next screen change.
     */
    private boolean textShown;
    /**
     * Hint bubble position in the same coordinates as the sprite bodies and the player, recomputed
     * each frame in paint for kinds that move.
     */
    private int textX;
    private int textY;
    /**
     * Index into level.sprites of the sprite whose hint is shown; it is taken from the Flash
     * passed to showTextHint.
     */
    private int textIndex;
    /**
     * Polled by runTimerLoop, which saves the sound mode and returns once this becomes true.
     */
    private boolean stopRequested;
    static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * The five bound actions default to the codes -1 to -5, which keyName labels On, Up, Left,
     * Right and Ok; the constructor overrides each from Settings only when a saved value exists,
     * and the key screen's Default restores these numbers.
     */
    static int key1Code = -1;
    static int key2Code = -2;
    static int key3Code = -3;
    static int key4Code = -4;
    static int key5Code = -5;
    private int keyEditMode;    // 1=browsing the bindings  2=waiting for a keypress
    /**
     * One display label per bound action, in the order key1Code to key5Code; its length of five
     * drives the wrap-around of selectedKey and the duplicate check on Save.
     */
    private String[] keyLabels = {"★", "★", "★", "★", "★"};
    /**
     * Label of the key captured while keyEditMode is 2, shown blinking in the selected row.
     */
    private String keyLabel = "★";
    /**
     * keyName writes every code it names into pendingKey, so after any keyName call this holds the
     * last code named, and Save assigns exactly that code.
     */
    private int pendingKey,    // key code being assigned
            blinkCounter,    // cursor blink timer for the active row
            selectedKey;    // which row (0-4) is highlighted
    /**
     * -111 is the empty marker for both queues; keyPressed overwrites it and updateInput resets it
     * after each frame.
     */
    private int pendingKeyAction,    // queued keyPressed code for updateInput()
            pendingReleaseKey,    // queued keyReleased code
            delayFrames,    // frames to wait before processing input in the current state
            previousState;    // state to return to when exiting the current screen
    /**
     * Negative values are the purchase, payment and unlock message screens; setState runs entry
     * actions, while many places assign this directly and skip them.
     */
    static int state;    // current screen
    /**
     * While true, the game state skips camera.follow; every setState call clears it.
     */
    static boolean loading;
    /**
     * Read by run() on the loader thread: 4 loads the menu, 7 loads the game, -22 loads a hint
     * image. It must be set before the thread starts, which startAction guarantees.
     */
    private int runAction;    // action code for the loader thread
    /**
     * Saved under the "sound" setting by runTimerLoop on stop; paint reads it every frame to stop
     * or play music.
     */
    private int soundMode;    // 1=sound on  2=sound muted
    private int menuIndex;    // current menu item index (0=START, 1=ITEM SHOP, 2=KEY SETTING, 3=GAME INTRO, 4=CREDIT, 5=EXIT)
    private int menuCursor = 1;    // selected row (1-3) of the settings screen
    private int loadBarWidth;    // visual width of the progress bar (0 -> 134)
    /**
     * Found by a dry run in run(): the loader calls stepLoad with counting off, takes loadDone as
     * the total, then resets loadDone and repeats the steps for real.
     */
    private int loadTotal;    // total number of progress steps expected
    private int loadDone;    // number of progress steps completed so far
    private boolean loadCounting;    // true = update the progress bar; false = only count the steps
    /**
     * Shown through goldDigits rather than directly, so every change must be followed by
     * Resources.digitsOf; state 10 converts it into coins and the '#' key sets it to 999.
     */
    static int gold;
    /**
     * Digit array drawn by the HUD; loadItems and the gold changes in updateInput and state 10
     * rebuild it.
     */
    int[] goldDigits;
    /**
     * Drawn in the game-loading caption; startNewGame sets it to 1 and the first successful unlock
     * sets it to 2.
     */
    static int loadStep;
    /**
     * Built by the menu loader with eight entries; state 4 uses only its length, to wrap
     * frameIndex when counting down.
     */
    private int[] menuFrames;
    private int frameIndex;    // animation frame counter
    private int scrollY;    // current Y offset of the story-text viewport
    private int scrollLimit;    // total scrollable range
    private int titleY;    // current Y position of the title logo (animated in from above)
    /**
     * Bounce parameters of the falling title: velocity grows by 2 per frame and each rebound uses
     * titleDecel, which drops by 2; both reset to 8 and 6 when the bounce ends.
     */
    private int titleVelocity, titleDecel;
    private boolean titleSliding;
    private int menuScrollX,        // current X offset of both decorative sprites
    menuScrollY;        // current Y offset of both decorative sprites
    private boolean menuPhaseA,    // true=decorative sprites are moving out
    menuReady,        // true=menu is fully settled and ready for input
    slideLeft,    // true=slide animation towards the next item
    slideRight;    // true=slide animation towards the previous item
    private int slideOffset,        // current X offset of the sliding menu item
    slideCounter;        // X offset of the item sliding in while the sprites move out
    /**
     * Per-screen images; releaseScreen nulls each group when its screen is left so only one
     * screen's art is held at a time.
     */
    private Image shopBackground, shopTitle, shopChoose, logoImage, loaderImage, loaderMmImage, menuMapImage, menuImage, menuXImage, menuTitleImage, timeImage, mathImage, gameOverImage, keyImage, propsImage, hintImage;
    /**
     * These shared images are all nulled together by releaseScreen(7) and the tile image is
     * reloaded per stage by every path that enters play.
     */
    static Image brickImage, goodImage, boxImage, meImage, spriteImage1, spriteImage2, spriteImage3, spriteImage4, spriteImage5, goldImage, spriteImage6, spriteImage7, spriteImage8, spriteImage9, spriteImage10, spriteImage11, spriteImage12, spriteImage13, spriteImage14, spriteImage15, spriteImage16, spriteImage17, spriteImage18, spriteImage19, spriteImage20, spriteImage21;
    private SoundPlayer soundPlayer;
    private PageText textPager;
    private Splash splash;
    private TextItem nameLabel;     // on-screen text item for the player-name prompt
    static Camera camera;
    Player player;
    static Level level;
    static Stage stage;
    /**
     * Set to this in the constructor.
     */
    MarioCanvas owner;
    /**
     * Persisted byte, incremented after each successful unlock payment; only once it exceeds 1
     * does onDialogResult advance to the next stage.
     */
    static byte runCount = 0;
    private byte dialogKind,          // 0=shop purchase  1=level unlock  2=game start unlock
            recordCount;
    private int hudX,          // horizontal pixel offset for the in-game hint scroller
            hudBlink;            // animation counter for the in-game item icon blink effect
    private int shopReturnState;    // state to restore when the shop is closed
    private int shopRow,          // selected shop page (0-1)
            shopColumn;          // selected entry on the page (0-3)
    /**
     * Three counts, of which entries [1] and [2] are read from and written to the record store;
     * the HUD icons and the '#' and '0' keys depend on them being above zero.
     */
    private byte[] items;           // item counts: [1]=time extensions, [2]=trap sight
    private boolean dialogOpen,          // true=shop item-detail dialog is visible
            busy;                // true=purchase request in progress
    private String dialogText;        // purchase result text displayed inside the dialog
    private String[] scrollLines;     // pre-wrapped sentences for the scrolling story text
    private int scrollLine,         // current sentence being typed
            scrollChar;         // characters revealed so far in the current sentence
    private static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Result code from the last payment or purchase callback; onDialogResult treats 0 as success.
     */
    private int dialogResult;
    /**
     * Message lines shown on the -100, -30 and -11 screens, wrapped at 100 px by onDialogResult.
     */
    private String[] dialogLines;
    /**
     * The four texts are wrapped at 210 px once in the constructor, so the screens that draw them
     * never rewrap.
     */
    private String introText, paymentText, unlockText, buyText;
    private String[] introLines, paymentLines, unlockLines, buyLines;

    /**
     * Sets the animation and shop defaults, reads sound and key settings, enters the splash state,
     * loads the saved record and then prewraps the fixed screen texts.
     */
    MarioCanvas() {
        titleY = 0;
        titleVelocity = 8;
        titleDecel = 6;
        titleSliding = true;
        menuScrollX = 0;
        menuScrollY = 0;
        menuPhaseA = true;
        menuReady = false;
        slideLeft = false;
        slideRight = false;
        slideOffset = 0;
        slideCounter = 0;
        owner = null;
        dialogKind = 0;
        recordCount = 0;
        hudX = 0;
        hudBlink = 0;
        shopReturnState = -100;
        shopRow = 0;
        shopColumn = 0;
        items = new byte[3];
        dialogOpen = false;
        busy = false;
        scrollLine = 0;
        scrollChar = 0;
        dialogResult = -1;
        dialogLines = new String[]{"★"};
        introText = "Super Mario Dreams Blur 3\nClassic Platformer, but very very hardcore. The player in this game for\nplaying uses special skills: see\nthe trap, add life, invisibility and more.\nIn this game you will not be\nsweet - poisonous mushrooms\ndangerous pipes, bricks, flags\nand even whole sections of\nlevels will crumble.";
        introLines = null;
        paymentText = "★";
        paymentLines = null;
        unlockText = "★";
        unlockLines = null;
        buyText = "★";
        buyLines = null;
        owner = this;
        initState = 1;
        // Takes the whole display; all layout below assumes a 240x320 area.
        super.setFullScreenMode(true);
        // Nothing is queued yet, so the first updateInput does no key handling.
        pendingKeyAction = -111;
        pendingReleaseKey = -111;
        new Settings();
        if (!Settings.has("sound"))
        // sound defaults to muted on first run
        {
            Settings.add("sound");
            Settings.put("sound", "2");
        }
        // Holds "1" or "2" from here on, because the first run writes "2" just above before this
        // read.
        soundMode = Integer.parseInt(Settings.get("sound"));
        new Settings();
        // Each binding is replaced only when its key_N setting exists; otherwise the default code
        // from the field initializer stays.
        if (Settings.has("key_1"))
            MarioCanvas.key1Code = Integer.parseInt(Settings.get("key_1"));
        if (Settings.has("key_2"))
            MarioCanvas.key2Code = Integer.parseInt(Settings.get("key_2"));
        if (Settings.has("key_3"))
            MarioCanvas.key3Code = Integer.parseInt(Settings.get("key_3"));
        if (Settings.has("key_4"))
            MarioCanvas.key4Code = Integer.parseInt(Settings.get("key_4"));
        if (Settings.has("key_5"))
            MarioCanvas.key5Code = Integer.parseInt(Settings.get("key_5"));
        // Loads the logo, creates the splash and gives it a 40-frame delay before the menu loader
        // starts.
        setState(1);
        RecordStore marioStore = null;
        try {
            // Record 1 is laid out as byte runCount, byte items[1], byte items[2], byte
            // recordCount, int lives, the same order saveRecord writes, so both must change
            // together. An empty store keeps the defaults, and any exception is swallowed, leaving
            // whatever fields were read before it.
            if ((marioStore = RecordStore.openRecordStore("MaLi", true)).getNumRecords() != 0) {
                byte[] recordBytes = marioStore.getRecord(1);
                ByteArrayInputStream bais = new ByteArrayInputStream(recordBytes);
                DataInputStream dis;
                MarioCanvas.runCount = (dis = new DataInputStream(bais)).readByte();
                items[1] = dis.readByte();
                items[2] = dis.readByte();
                recordCount = dis.readByte();
                Player.lives = dis.readInt();
            }
        } catch (Exception databaseError) {
        }
        Settings.close(marioStore);
        // All four texts are wrapped at the same 210 px width used for the centred screens that
        // show them.
        buyLines = wrapText(buyText, 210);
        unlockLines = wrapText(unlockText, 210);
        paymentLines = wrapText(paymentText, 210);
        introLines = wrapText(introText, 210);
    }

    /**
     * Writes all five bindings under key_1 to key_5, the same names the constructor reads; a
     * missing name is added before it is set. It runs after Default and after every Save attempt,
     * including a rejected one.
     */
    private static void saveKeys() {
        new Settings();
        if (!Settings.has("key_1"))
            Settings.add("key_1");
        Settings.put("key_1", String.valueOf(MarioCanvas.key1Code));
        if (!Settings.has("key_2"))
            Settings.add("key_2");
        Settings.put("key_2", String.valueOf(MarioCanvas.key2Code));
        if (!Settings.has("key_3"))
            Settings.add("key_3");
        Settings.put("key_3", String.valueOf(MarioCanvas.key3Code));
        if (!Settings.has("key_4"))
            Settings.add("key_4");
        Settings.put("key_4", String.valueOf(MarioCanvas.key4Code));
        if (!Settings.has("key_5"))
            Settings.add("key_5");
        Settings.put("key_5", String.valueOf(MarioCanvas.key5Code));
    }

    // ------------------------------------------------------------------
    // Main state machine -- runs every frame via repaint -> paint
    // ------------------------------------------------------------------
    public final synchronized void paint(Graphics g) {
        // paint is synchronized, so a frame never overlaps the loader's hand-over block in run().
        // Each frame runs in a fixed order: music, delay countdown, queued input, the per-state
        // update, then drawing for whatever state results.
        MarioCanvas main = this;
        // Mode 2 stops and discards the player; in state 7 the looping game track is created on
        // first use or resumed; any other state pauses it, so returning to play continues from the
        // same point.
        if (main.soundMode == 2) {
            if (main.soundPlayer != null) {
                if (main.soundPlayer.isPlaying())
                    main.soundPlayer.stop();
                main.soundPlayer = null;
            }
        } else if (state == 7) {
            if (main.soundPlayer == null) {
                if (main.soundPlayer != null) {
                    main.soundPlayer.stop();
                    main.soundPlayer = null;
                }
                main.soundPlayer = new SoundPlayer();
                main.soundPlayer.load("sound_game.mid");
                main.soundPlayer.setLoops(-1);
                main.soundPlayer.play();
            } else if (!main.soundPlayer.isPlaying())
                main.soundPlayer.play();
        } else {
            // Pausing rather than stopping keeps the loaded track for the next return to state 7.
            if (main.soundPlayer != null && main.soundPlayer.isPlaying())
                main.soundPlayer.pause();
        }
        // ----------------------------------------------------------
        // Global state updates (run every frame)
        // ----------------------------------------------------------
        if (main.delayFrames > 0)
            main.delayFrames--;
        // Input runs before the state switch, so a key that changes the state has that new state's
        // update and drawing applied in the same frame.
        main.updateInput();
        switch (state) {
            // frameIndex feeds the splash animation; once the 40 delay frames run out the menu
            // loader starts, and any key skips ahead earlier through updateInput.
            case 1:
                main.frameIndex++;
                if (main.delayFrames == 0)
                    main.startAction(4);
                break;
            // Counts down and wraps to the last index, 7 with the eight-entry frame array.
            case 4:
                if (main.frameIndex > 0)
                    main.frameIndex--;
                else
                    main.frameIndex = main.menuFrames.length - 1;
                break;
            // One gameplay frame: player, camera, level, stage timer, stage triggers, death
            // handling, then hint repositioning.
            case 7:
                main.player.update(main);
                if (!MarioCanvas.loading)
                    MarioCanvas.camera.follow(main.player);
                MarioCanvas.level.load(main);
                Stage stage = MarioCanvas.stage;
                if (stage.timer > 0)
                    stage.timer--;
                // Only stage mode 1 checks for triggers and deaths.
                switch (stage.mode) {
                    case 1:
                        // Each stage fires its event only while the player is in a particular
                        // action: 13 for stages 1 and 23, 15 for stages 21 and 22, either for 31;
                        // other stages fire none here.
                        switch (stage.stageId) {
                            case 1:
                                if (main.player.action == 13)
                                    stage.handleEvent(main);
                                break;
                            case 21:
                                if (main.player.action == 15)
                                    stage.handleEvent(main);
                                break;
                            case 22:
                                if (main.player.action == 15)
                                    stage.handleEvent(main);
                                break;
                            case 23:
                                if (main.player.action == 13)
                                    stage.handleEvent(main);
                                break;
                            case 31:
                                if (main.player.action == 13 || main.player.action == 15)
                                    stage.handleEvent(main);
                                break;
                            default:
                                break;
                        }
                        // Death is handled once, when action 16 has run its step timer down to 0.
                        if ((main.player.action == 16) && (main.player.stepTimer == 0)) {
                            if (Player.lives > 1) {
                                // With 3 lives this leaves 2 and respawns, while with 1 left the
                                // else branch shows game over. The loop below keeps the last
                                // checkpoint whose startX is at most maxX: for startX {0, 800,
                                // 1600} and maxX 1000 it ends at index 1. It relies on ascending
                                // startX and leaves index unchanged when even startX[0] is past
                                // maxX.
                                Player.lives--;
                                // respawn at the last checkpoint the player has passed
                                for (int i = 0; (i < MarioCanvas.level.startX.length) && (MarioCanvas.level.startX[i] <= main.player.maxX); i++)
                                    stage.index = i;
                                // Dying in stage 33 sends the player back to stage 31 at
                                // checkpoint 1 instead.
                                switch (stage.stageId) {
                                    case 33:
                                        stage.stageId = 31;
                                        stage.index = 1;
                                        break;
                                    default:
                                        break;
                                }
                                // The lives screen shows for 40 frames and then rebuilds the level
                                // from stage.index.
                                main.setState(9);
                            } else {
                                main.setState(8);
                            }
                        }
                        break;
                    default:
                        break;
                }
                // Recomputes the bubble each frame so it follows a moving sprite; kinds not listed
                // keep the position set by showTextHint.
                if (main.hintImage != null) {
                    switch (MarioCanvas.level.sprites[main.textIndex].kind) {
                        case 178:
                            // Centres the bubble over the body: since '-' binds tighter than '>>',
                            // this is x - (hintW - bodyW) / 2, so body x 100, width 16 and a 48 px
                            // hint give 84. y places the hint's bottom at the body's y.
                            main.textX = MarioCanvas.level.sprites[main.textIndex].body.x - (main.hintImage.getWidth() - MarioCanvas.level.sprites[main.textIndex].body.width >> 1);
                            main.textY = MarioCanvas.level.sprites[main.textIndex].body.y - main.hintImage.getHeight();
                            break;
                        case 179:
                            main.textX = MarioCanvas.level.sprites[main.textIndex].body.x;
                            main.textY = MarioCanvas.level.sprites[main.textIndex].body.y - main.hintImage.getHeight();
                            break;
                        case 180:
                            main.textX = MarioCanvas.level.sprites[main.textIndex].body.x - (main.hintImage.getWidth() - MarioCanvas.level.sprites[main.textIndex].body.width >> 1);
                            main.textY = MarioCanvas.level.sprites[main.textIndex].body.y - main.hintImage.getHeight();
                            break;
                        case 185:
                            // Kind 185 anchors to the player rather than the sprite, placing the
                            // hint above the player's box.
                            main.textX = main.player.x - (main.hintImage.getWidth() - main.player.boxWidth >> 1);
                            main.textY = main.player.y - main.player.boxHeight - main.hintImage.getHeight();
                            break;
                        case 190:
                            main.textX = MarioCanvas.level.sprites[main.textIndex].body.x - (main.hintImage.getWidth() - MarioCanvas.level.sprites[main.textIndex].body.width >> 1);
                            // These kinds lift the bubble by the body height as well as the hint
                            // height.
                            main.textY = MarioCanvas.level.sprites[main.textIndex].body.y - MarioCanvas.level.sprites[main.textIndex].body.height - main.hintImage.getHeight();
                            break;
                        case 194:
                            main.textX = MarioCanvas.level.sprites[main.textIndex].body.x - (main.hintImage.getWidth() - MarioCanvas.level.sprites[main.textIndex].body.width >> 1);
                            main.textY = MarioCanvas.level.sprites[main.textIndex].body.y - MarioCanvas.level.sprites[main.textIndex].body.height - main.hintImage.getHeight();
                            break;
                        case 199:
                            main.textX = MarioCanvas.level.sprites[main.textIndex].body.x - (main.hintImage.getWidth() - MarioCanvas.level.sprites[main.textIndex].body.width >> 1);
                            main.textY = MarioCanvas.level.sprites[main.textIndex].body.y - MarioCanvas.level.sprites[main.textIndex].body.height - main.hintImage.getHeight();
                            break;
                        case 204:
                            main.textX = MarioCanvas.level.sprites[main.textIndex].body.x - (main.hintImage.getWidth() - MarioCanvas.level.sprites[main.textIndex].body.width >> 1);
                            main.textY = MarioCanvas.level.sprites[main.textIndex].body.y - MarioCanvas.level.sprites[main.textIndex].body.height - main.hintImage.getHeight();
                            break;
                        case 215:
                            main.textX = MarioCanvas.level.sprites[main.textIndex].body.x - (main.hintImage.getWidth() - MarioCanvas.level.sprites[main.textIndex].body.width >> 1);
                            main.textY = MarioCanvas.level.sprites[main.textIndex].body.y - main.hintImage.getHeight();
                            break;
                        case 220:
                            main.textX = MarioCanvas.level.sprites[main.textIndex].body.x - (main.hintImage.getWidth() - MarioCanvas.level.sprites[main.textIndex].body.width >> 1);
                            main.textY = MarioCanvas.level.sprites[main.textIndex].body.y - main.hintImage.getHeight();
                            break;
                        case 227:
                            main.textX = MarioCanvas.level.sprites[main.textIndex].body.x;
                            main.textY = MarioCanvas.level.sprites[main.textIndex].body.y - main.hintImage.getHeight();
                            break;
                        case 228:
                            main.textX = MarioCanvas.level.sprites[main.textIndex].body.x - (main.hintImage.getWidth() - MarioCanvas.level.sprites[main.textIndex].body.width >> 1);
                            main.textY = MarioCanvas.level.sprites[main.textIndex].body.y - main.hintImage.getHeight();
                            break;
                        case 249:
                            main.textX = MarioCanvas.level.sprites[main.textIndex].body.x - (main.hintImage.getWidth() - MarioCanvas.level.sprites[main.textIndex].body.width >> 1);
                            main.textY = MarioCanvas.level.sprites[main.textIndex].body.y - main.hintImage.getHeight();
                            break;
                        case 252:
                            main.textX = MarioCanvas.level.sprites[main.textIndex].body.x - (main.hintImage.getWidth() - MarioCanvas.level.sprites[main.textIndex].body.width >> 1);
                            main.textY = MarioCanvas.level.sprites[main.textIndex].body.y - MarioCanvas.level.sprites[main.textIndex].body.height - main.hintImage.getHeight();
                            break;
                        default:
                            break;
                    }
                }
                break;
            // After the 40-frame delay this rebuilds the stage from its checkpoint, following the
            // same steps as the loader but on the paint thread.
            case 9:
                // respawn screen
                if (main.delayFrames == 0) {
                    // Drops the lives screen's images before the game set is loaded.
                    main.releaseScreen(9);
                    // Tile set per stage: 1, 21 and 23 use brick1, 22 and 33 brick2, 31 and 32
                    // brick3, 4 brick4; any other id leaves brickImage as it is, which is null
                    // after setState(9).
                    switch (MarioCanvas.stage.stageId) {
                        case 1:
                            MarioCanvas.brickImage = Resources.loadImage("image_brick1");
                            break;
                        case 4:
                            MarioCanvas.brickImage = Resources.loadImage("image_brick4");
                            break;
                        case 21:
                            MarioCanvas.brickImage = Resources.loadImage("image_brick1");
                            break;
                        case 22:
                            MarioCanvas.brickImage = Resources.loadImage("image_brick2");
                            break;
                        case 23:
                            MarioCanvas.brickImage = Resources.loadImage("image_brick1");
                            break;
                        case 31:
                            MarioCanvas.brickImage = Resources.loadImage("image_brick3");
                            break;
                        case 32:
                            MarioCanvas.brickImage = Resources.loadImage("image_brick3");
                            break;
                        case 33:
                            MarioCanvas.brickImage = Resources.loadImage("image_brick2");
                            break;
                        default:
                            break;
                    }
                    MarioCanvas.goldImage = Resources.loadImage("image_gold");
                    // The bar is not drawn in this state, so these calls only advance the counters
                    // and, when loadCounting is still set, repaint and pause.
                    main.stepLoad(1);
                    main.keyImage = Resources.loadImage("image_key");
                    main.stepLoad(1);
                    MarioCanvas.goodImage = Resources.loadImage("image_good");
                    main.stepLoad(1);
                    MarioCanvas.boxImage = Resources.loadImage("image_box");
                    main.stepLoad(1);
                    main.timeImage = Resources.loadImage("image_time");
                    main.stepLoad(1);
                    main.mathImage = Resources.loadImage("image_math");
                    main.stepLoad(1);
                    main.propsImage = Resources.loadImage("props");
                    MarioCanvas.level = null;
                    // A fresh Level rebuilds all sprites before the stage restarts and resets on
                    // it.
                    MarioCanvas.level = new Level();
                    MarioCanvas.stage.start();
                    MarioCanvas.stage.reset();
                    // Places the player at the chosen checkpoint, the index picked when the life
                    // was lost.
                    main.player.spawnAt(MarioCanvas.level.startX[MarioCanvas.stage.index], MarioCanvas.level.startY[MarioCanvas.stage.index]);
                    Camera camera = MarioCanvas.camera;
                    int x = main.player.x;
                    // Puts the player 60 px from the left edge: player x 500 gives offsetX -440,
                    // while x 30 gives +30, which the next check cuts to 0.
                    camera.offsetX = -(x - 60);
                    if (camera.offsetX > 0)
                        camera.offsetX = 0;
                    if (camera.offsetX < -Level.levelWidth - 240)
                        camera.offsetX = -Level.levelWidth - 240;
                    // setState(7) releases the menu and loader images and pauses the player before
                    // the camera and level are brought up to date for the first game frame.
                    main.setState(7);
                    MarioCanvas.camera.follow(main.player);
                    MarioCanvas.level.load(main);
                    // Rebuilds the gold digits and starts the level load thread, the last step of
                    // every path into play.
                    main.loadItems();
                }
                break;
            case 10:
                // Converts the gold into coins one per frame. Each frame gold drops by 1 and
                // coins rise by 10, so 5 gold gives 50 coins over 5 frames. Only when
                // none remain does the level reload and the game loader start.
                if (MarioCanvas.gold > 0) {
                    MarioCanvas.gold--;
                    main.goldDigits = null;
                    main.goldDigits = Resources.digitsOf(MarioCanvas.gold);
                    main.player.coins += 10;
                    break;
                }
                // Reached only once gold is 0; it then loads the game images and restarts the full
                // game loader, which shows the stage number from loadStep.
                main.releaseScreen(10);
                switch (MarioCanvas.stage.stageId) {
                    case 1:
                        MarioCanvas.brickImage = Resources.loadImage("image_brick1");
                        break;
                    case 4:
                        MarioCanvas.brickImage = Resources.loadImage("image_brick4");
                        break;
                    case 21:
                        MarioCanvas.brickImage = Resources.loadImage("image_brick1");
                        break;
                    case 22:
                        MarioCanvas.brickImage = Resources.loadImage("image_brick2");
                        break;
                    case 23:
                        MarioCanvas.brickImage = Resources.loadImage("image_brick1");
                        break;
                    case 31:
                        MarioCanvas.brickImage = Resources.loadImage("image_brick3");
                        break;
                    case 32:
                        MarioCanvas.brickImage = Resources.loadImage("image_brick3");
                        break;
                    case 33:
                        MarioCanvas.brickImage = Resources.loadImage("image_brick2");
                        break;
                    default:
                        break;
                }
                MarioCanvas.goldImage = Resources.loadImage("image_gold");
                main.stepLoad(1);
                main.propsImage = Resources.loadImage("props");
                main.stepLoad(1);
                main.keyImage = Resources.loadImage("image_key");
                main.stepLoad(1);
                MarioCanvas.goodImage = Resources.loadImage("image_good");
                main.stepLoad(1);
                MarioCanvas.boxImage = Resources.loadImage("image_box");
                main.stepLoad(1);
                main.timeImage = Resources.loadImage("image_time");
                main.stepLoad(1);
                main.mathImage = Resources.loadImage("image_math");
                main.startAction(7);
                break;
            // startLevel ends with setState(7), so the reload happens in the first frame of states
            // 12 and 13 and that frame is drawn as gameplay.
            case 12:
                main.startLevel();
                break;
            case 13:
                main.startLevel();
                break;
            // Cycles 2, 1, 0, 2: the captured label shows while above 0 and a bar at 0, so one
            // frame in three shows the bar.
            case 15:
                if (main.blinkCounter > 0)
                    main.blinkCounter--;
                else
                    main.blinkCounter = 2;
                break;
            // Ending scene: the player and level keep updating while the credits scroll.
            // delayFrames is set to 2 and counted down at the top of paint, so the text moves up 1
            // px every second frame.
            case 16:
                main.player.update(main);
                MarioCanvas.level.load(main);
                if (main.delayFrames == 0) {
                    main.scrollY--;
                    main.delayFrames = 2;
                }
                // With scrollY starting at 22 and a scrollLimit of 300, this fires after 323
                // moves, about 646 frames.
                if (main.scrollY < -main.scrollLimit)
                    main.returnToMenu();
                break;
            default:
                break;
        }
        // Drawing phase: every frame starts from a black canvas, and most screens return right
        // after drawing.
        g.setFont(MarioCanvas.font);
        g.setColor(0);
        g.fillRect(0, 0, this.getWidth(), this.getHeight());
        switch (state) {
            case -100:
            case -30:
            // Message screens: lines start at y 120, 16 px apart, all at the x that centres the
            // first line.
            case -11: {
                g.setColor(16777215);
                // (240 - width) >> 1 centres on the 240 px screen; a 100 px line starts at 70.
                int xText = 240 - MarioCanvas.font.stringWidth(main.dialogLines[0]) >> 1;
                for (int i = 0; i < main.dialogLines.length; i++)
                    g.drawString(main.dialogLines[i], xText, 120 + i * 16, 0);
                Resources.drawSoftKeys(g, "★", "Return", 16777215);
                return;
            }
            // While a payment thread runs, busy is true and a waiting message replaces the offer
            // text.
            case -29: {
                g.setColor(16777215);
                if (!main.busy) {
                    int xText = 240 - MarioCanvas.font.stringWidth(main.paymentLines[0]) >> 1;
                    for (int i = 0; i < main.paymentLines.length; i++)
                        g.drawString(main.paymentLines[i], xText, 80 + i * 16, 0);
                    Resources.drawSoftKeys(g, "Payment", "Exit", 16777215);
                    break;
                }
                g.drawString("Crack in the ...", 240 - MarioCanvas.font.stringWidth("Connect...") >> 1, 160, 0);
                return;
            }
            case -10: {
                g.setColor(16777215);
                if (!main.busy) {
                    int xText = 240 - MarioCanvas.font.stringWidth(main.buyLines[0]) >> 1;
                    for (int i = 0; i < main.buyLines.length; i++)
                        g.drawString(main.buyLines[i], xText, 80 + i * 16, 0);
                    Resources.drawSoftKeys(g, "Buy", "Return", 16777215);
                    break;
                }
                g.drawString("Crack in the ...", 240 - MarioCanvas.font.stringWidth("Connect...") >> 1, 160, 0);
                return;
            }
            // The logo is centred on a white 240x320 field and frameIndex advances the splash
            // animation.
            case 1:
                g.setColor(0);
                g.fillRect(0, 0, this.getWidth(), this.getHeight());
                g.setColor(16777215);
                g.fillRect(0, 0, 240, 320);
                Splash.render(g, main.frameIndex, 22, 0, main.logoImage, 240 - main.logoImage.getWidth() >> 1, 320 - main.logoImage.getHeight() >> 1, 3);
                return;
            // Loader screen: the small image rides along the bar, starting 16 px left of it and
            // moving right with loadBarWidth.
            case 2: {
                g.setColor(0);
                g.fillRect(0, 0, this.getWidth(), this.getHeight());
                int xx = 240 - main.loaderImage.getWidth() >> 1;
                int yy = 320 - main.loaderImage.getHeight() - main.loaderMmImage.getHeight() >> 1;
                g.drawImage(main.loaderMmImage, xx - 16 + main.loadBarWidth, yy, 0);
                // Only the game loader shows the caption with the stage number from loadStep.
                if (main.runAction == 7) {
                    g.setColor(255, 255, 255);
                    g.drawString("1" + MarioCanvas.loadStep + "Loading", 240 - MarioCanvas.font.stringWidth("1" + MarioCanvas.loadStep + "Loading") >> 1, yy - MarioCanvas.font.getHeight() - 2, 0);
                }
                // The loader image holds the empty frame in its top 8 rows; this clip shows just
                // that frame, 138x8.
                g.setClip(xx, yy + main.loaderMmImage.getHeight(), 138, 8);
                g.drawImage(main.loaderImage, xx, yy + main.loaderMmImage.getHeight(), 0);
                // The fill is the same image drawn 8 px higher so its lower rows show, clipped to
                // loadBarWidth: 67 reveals half of the 134 px bar.
                g.setClip(xx + 2, yy + main.loaderMmImage.getHeight() + 2, main.loadBarWidth, 4);
                g.drawImage(main.loaderImage, xx, yy + main.loaderMmImage.getHeight() + 2 - 8, 0);
                return;
            }
            case 3: {
                g.setColor(0);
                g.fillRect(0, 0, this.getWidth(), this.getHeight());
                g.setColor(16777215);
                g.fillRect(0, 0, 240, 320);
                g.setColor(0);
                TextItem ti = main.nameLabel;
                g.fillRect(0, ti.y, 1, MarioCanvas.font.getHeight());
                g.drawString(null, ti.x, ti.y, 0);
                return;
            }
            // The menu scene both draws and advances its animations, so it must run every frame
            // for menuReady to become true.
            case 4:
                main.drawMenuScene(g);
                return;
            // Help and credits pages share one layout: pager text, a page counter centred near the
            // bottom, and Next and Return soft keys.
            case 5:
                g.setColor(0);
                g.fillRect(0, 0, this.getWidth(), this.getHeight());
                main.textPager.draw(g, 16777215, 0);
                g.setColor(16777215);
                g.drawString(main.textPager.pageIndex + "/" + main.textPager.pageCount, 240 - MarioCanvas.font.stringWidth(main.textPager.pageIndex + "/" + main.textPager.pageCount) >> 1, 318 - MarioCanvas.font.getHeight(), 0);
                Resources.drawSoftKeys(g, "Next", "Return", 16777215);
                return;
            case 6:
                g.setColor(0);
                g.fillRect(0, 0, this.getWidth(), this.getHeight());
                main.textPager.draw(g, 16777215, 0);
                g.setColor(16777215);
                g.drawString(main.textPager.pageIndex + "/" + main.textPager.pageCount, 240 - MarioCanvas.font.stringWidth(main.textPager.pageIndex + "/" + main.textPager.pageCount) >> 1, 318 - MarioCanvas.font.getHeight(), 0);
                Resources.drawSoftKeys(g, "Next", "Return", 16777215);
                return;
            // Gameplay draw order: level, camera back layer, hint bubble, camera front layer, then
            // the HUD on top.
            case 7: {
                MarioCanvas.level.draw(g, main.player);
                MarioCanvas.camera.drawBack(g);
                // The hint clip starts at the bubble and spans a full screen, so only its top-left
                // corner limits it.
                if (main.textShown && main.hintImage != null) {
                    g.setClip(main.textX, main.textY, 240, 320);
                    g.drawImage(main.hintImage, main.textX, main.textY, 0);
                }
                MarioCanvas.camera.drawFront(g);
                // HUD icons come from sprite sheets: the clip selects one cell and the whole sheet
                // is shifted so that cell lands in it. The mathImage drawn at -76 with its clip at
                // 24 shows the sheet from x 100.
                g.setClip(7, 5, 11, 12);
                g.drawImage(main.timeImage, 7, 5, 0);
                g.setClip(24, 7, 10, 8);
                g.drawImage(main.mathImage, -76, 7, 0);
                Resources.drawNumber(g, main.mathImage, false, main.player.timeValue, 37, 6, 10, 10, 11);
                g.setClip(111, 5, 12, 12);
                g.drawImage(main.timeImage, 100, 5, 0);
                g.setClip(128, 7, 10, 8);
                g.drawImage(main.mathImage, 28, 7, 0);
                Resources.drawNumber(g, main.mathImage, false, main.goldDigits, 141, 6, 10, 10, 11);
                main.drawHud(g);
                // The key image is two rows: its top half is drawn at the bottom right, and the
                // next block draws its bottom half at the bottom left by shifting the image up
                // half its height.
                int keyX = 240 - main.keyImage.getWidth() - 5;
                int keyY = 320 - main.keyImage.getHeight() / 2 - 5;
                g.setClip(keyX, keyY, main.keyImage.getWidth(), main.keyImage.getHeight() / 2);
                g.drawImage(main.keyImage, keyX, keyY, 0);
                int leftKeyY = 320 - main.keyImage.getHeight() / 2 - 5;
                g.setClip(5, leftKeyY, main.keyImage.getWidth(), main.keyImage.getHeight() / 2);
                g.drawImage(main.keyImage, 5, leftKeyY - main.keyImage.getHeight() / 2, 0);
                g.setClip(0, 0, 240, 320);
                g.setColor(16776960);
                // The hint ticker moves left 1 px per frame at y 20 and jumps from -300 back to
                // 300, a 600-frame cycle.
                main.hudX--;
                g.drawString("In the store to break a variety\nof accessories: Extension of time\nto see through the authority ...", main.hudX, 20, 0);
                if (main.hudX < -300)
                    main.hudX = 300;
                // Trap sight counts frames only while active, due to the short-circuit, and ends
                // after 350 frames, about 17.5 s at the 50 ms clock.
                if (Flash.active && ++Flash.frames > 350) {
                    Flash.active = false;
                    Flash.frames = 0;
                    return;
                }
                break;
            }
            case 8:
                g.setColor(0);
                g.fillRect(0, 0, this.getWidth(), this.getHeight());
                g.drawImage(main.gameOverImage, 240 - main.gameOverImage.getWidth() >> 1, 320 - main.gameOverImage.getHeight() >> 1, 0);
                Resources.drawSoftKeys(g, "★", "Return to menu", 16777215);
                return;
            // Lives screen: the player icon is the 16x16 cell at row 16 of meImage, then a symbol
            // cell and the lives digits.
            case 9:
                g.setColor(0);
                g.fillRect(0, 0, this.getWidth(), this.getHeight());
                g.setClip(75, 152, 16, 16);
                g.drawImage(MarioCanvas.meImage, 75, 136, 0);
                g.setClip(115, 156, 10, 8);
                g.drawImage(main.mathImage, 15, 156, 0);
                Resources.drawNumber(g, main.mathImage, false, main.player.lifeDigits, 137, 155, 10, 10, 11);
                return;
            case 10:
                g.setColor(0);
                g.fillRect(0, 0, this.getWidth(), this.getHeight());
                g.setClip(75, 152, 16, 16);
                g.drawImage(MarioCanvas.meImage, 75, 136, 0);
                g.setClip(115, 156, 10, 8);
                g.drawImage(main.mathImage, 15, 156, 0);
                Resources.drawNumber(g, main.mathImage, false, main.player.lifeDigits, 137, 155, 10, 10, 11);
                g.setClip(0, 0, 240, 320);
                g.setColor(255, 255, 255);
                // Shows the running conversion, coins beside 10 × the gold left, updated as state
                // 10 moves one gold per frame.
                g.drawString(main.player.coins + " = 10 × " + MarioCanvas.gold, 240 - MarioCanvas.font.stringWidth(main.player.coins + " = 10 × " + MarioCanvas.gold) >> 1, 155 + main.mathImage.getHeight() + 2, 0);
                return;
            // Draws a complete game frame into offscreen, then copies it to the screen with the
            // gold digits drawn over it directly.
            case 12: {
                Graphics og = main.offscreen.getGraphics();
                MarioCanvas.camera.drawBack(og);
                MarioCanvas.level.draw(og, main.player);
                MarioCanvas.camera.drawFront(og);
                og.setClip(7, 5, 11, 12);
                og.drawImage(main.timeImage, 7, 5, 0);
                og.setClip(24, 7, 10, 8);
                og.drawImage(main.mathImage, -76, 7, 0);
                Resources.drawNumber(og, main.mathImage, false, main.player.timeValue, 37, 6, 10, 10, 11);
                og.setClip(111, 5, 12, 12);
                og.drawImage(main.timeImage, 100, 5, 0);
                og.setClip(128, 7, 10, 8);
                og.drawImage(main.mathImage, 28, 7, 0);
                og.setClip(1, 304, 51, 15);
                og.drawImage(main.keyImage, 1, 304, 0);
                og.setClip(188, 304, 51, 15);
                og.drawImage(main.keyImage, 188, 289, 0);
                g.drawImage(main.offscreen, 0, 0, 0);
                Resources.drawNumber(g, main.mathImage, false, main.goldDigits, 141, 6, 10, 10, 11);
                return;
            }
            // Reuses the last offscreen image; only the gold digits are drawn live.
            case 13:
                g.drawImage(main.offscreen, 0, 0, 0);
                Resources.drawNumber(g, main.mathImage, false, main.goldDigits, 141, 6, 10, 10, 11);
                return;
            // Settings screen rows sit 25 px above centre, at centre and 25 px below: key setup,
            // music on or off, return.
            case 14:
                g.setColor(0);
                g.fillRect(0, 0, this.getWidth(), this.getHeight());
                g.setColor(255, 255, 255);
                g.drawString("Button to set", 240 - MarioCanvas.font.stringWidth("Button to set") >> 1, (320 - MarioCanvas.font.getHeight() >> 1) - 25, 0);
                g.drawString("Return in main menu", 240 - MarioCanvas.font.stringWidth("Return in main menu") >> 1, (320 - MarioCanvas.font.getHeight() >> 1) + 25, 0);
                switch (main.soundMode) {
                    case 1:
                        g.drawString("Music == On", 240 - MarioCanvas.font.stringWidth("Music == On") >> 1, 320 - MarioCanvas.font.getHeight() >> 1, 0);
                        break;
                    case 2:
                        g.drawString("Music == Off", 240 - MarioCanvas.font.stringWidth("Music == Off") >> 1, 320 - MarioCanvas.font.getHeight() >> 1, 0);
                        break;
                }
                // The cursor box for every row uses the width of the "Music == On" text and is
                // placed from menuCursor 1 to 3.
                switch (main.menuCursor) {
                    case 1:
                        g.drawRect(240 - MarioCanvas.font.stringWidth("Music == On") >> 1, (320 - MarioCanvas.font.getHeight() >> 1) - 25, MarioCanvas.font.stringWidth("Music == On"), MarioCanvas.font.getHeight());
                        return;
                    case 2:
                        g.drawRect(240 - MarioCanvas.font.stringWidth("Music == On") >> 1, 320 - MarioCanvas.font.getHeight() >> 1, MarioCanvas.font.stringWidth("Music == On"), MarioCanvas.font.getHeight());
                        return;
                    case 3:
                        g.drawRect(240 - MarioCanvas.font.stringWidth("Music == On") >> 1, (320 - MarioCanvas.font.getHeight() >> 1) + 25, MarioCanvas.font.stringWidth("Music == On"), MarioCanvas.font.getHeight());
                }
                return;
            // Key binding rows are 32 px apart; in mode 2 the selected row shows the captured
            // label or a bar, by blinkCounter.
            case 15:
                g.setColor(0);
                g.fillRect(0, 0, this.getWidth(), this.getHeight());
                g.setColor(255, 255, 255);
                if ((main.keyEditMode == 2)) {
                    if ((main.selectedKey == 0)) {
                        if ((main.blinkCounter > 0))
                            g.drawString("On" + main.keyLabel, 240 - MarioCanvas.font.stringWidth("Button to set") >> 1, 0, 0);
                        else
                            g.drawString("On |", 240 - MarioCanvas.font.stringWidth("Button to set") >> 1, 0, 0);
                    } else
                        g.drawString("On" + main.keyLabels[0], 240 - MarioCanvas.font.stringWidth("Button to set") >> 1, 0, 0);
                } else
                    g.drawString("On" + main.keyLabels[0], 240 - MarioCanvas.font.stringWidth("Button to set") >> 1, 0, 0);
                if (((main.keyEditMode == 2) && (main.selectedKey == 1))) {
                    if ((main.selectedKey == 1)) {
                        if ((main.blinkCounter > 0))
                            g.drawString("Up" + main.keyLabel, 240 - MarioCanvas.font.stringWidth("Button to set") >> 1, 32, 0);
                        else
                            g.drawString("Up |", 240 - MarioCanvas.font.stringWidth("Button to set") >> 1, 32, 0);
                    } else
                        g.drawString("Up" + main.keyLabels[1], 240 - MarioCanvas.font.stringWidth("Button to set") >> 1, 32, 0);
                } else
                    g.drawString("Up" + main.keyLabels[1], 240 - MarioCanvas.font.stringWidth("Button to set") >> 1, 32, 0);
                if (((main.keyEditMode == 2) && (main.selectedKey == 2))) {
                    if ((main.selectedKey == 2)) {
                        if ((main.blinkCounter > 0))
                            g.drawString("Left" + main.keyLabel, 240 - MarioCanvas.font.stringWidth("Button to set") >> 1, 64, 0);
                        else
                            g.drawString("Left |", 240 - MarioCanvas.font.stringWidth("Button to set") >> 1, 64, 0);
                    } else
                        g.drawString("Left" + main.keyLabels[2], 240 - MarioCanvas.font.stringWidth("Button to set") >> 1, 64, 0);
                } else
                    g.drawString("Left" + main.keyLabels[2], 240 - MarioCanvas.font.stringWidth("Button to set") >> 1, 64, 0);
                if (((main.keyEditMode == 2) && (main.selectedKey == 3))) {
                    if ((main.selectedKey == 3)) {
                        if ((main.blinkCounter > 0))
                            g.drawString("Right" + main.keyLabel, 240 - MarioCanvas.font.stringWidth("Button to set") >> 1, 96, 0);
                        else
                            g.drawString("Right |", 240 - MarioCanvas.font.stringWidth("Button to set") >> 1, 96, 0);
                    } else
                        g.drawString("Right" + main.keyLabels[3], 240 - MarioCanvas.font.stringWidth("Button to set") >> 1, 96, 0);
                } else
                    g.drawString("Right" + main.keyLabels[3], 240 - MarioCanvas.font.stringWidth("Button to set") >> 1, 96, 0);
                if (((main.keyEditMode == 2) && (main.selectedKey == 4))) {
                    if ((main.selectedKey == 4)) {
                        if ((main.blinkCounter > 0))
                            g.drawString("Play" + main.keyLabel, 240 - MarioCanvas.font.stringWidth("Button to set") >> 1, 128, 0);
                        else
                            g.drawString("Play |", 240 - MarioCanvas.font.stringWidth("Button to set") >> 1, 128, 0);
                    } else
                        g.drawString("Play" + main.keyLabels[4], 240 - MarioCanvas.font.stringWidth("Button to set") >> 1, 128, 0);
                } else
                    g.drawString("Play" + main.keyLabels[4], 240 - MarioCanvas.font.stringWidth("Button to set") >> 1, 128, 0);
                g.setColor(0, 0, 255);
                // selectedKey << 5 is the row's y: row 3 gives 96, matching the drawString
                // positions above.
                g.drawRect(240 - MarioCanvas.font.stringWidth("Button to set") >> 1, (main.selectedKey << 5), MarioCanvas.font.stringWidth("Button to set"), MarioCanvas.font.getHeight());
                // The left soft key means Default while browsing and Save while a key is being
                // captured.
                if ((main.keyEditMode == 1))
                    Resources.drawSoftKeys(g, "Default", "Return", 16777215);
                else
                    Resources.drawSoftKeys(g, "Save", "Return", 16777215);
                return;
            // Ending: the level is drawn under a 240x160 clip and the credits are shifted by
            // scrollY.
            case 16:
                MarioCanvas.level.draw(g, main.player);
                g.setClip(0, 0, 240, 160);
                g.translate(0, main.scrollY);
                main.textPager.draw(g, 6710886, 16777215);
                return;
            case 18:
                g.setColor(0);
                g.fillRect(0, 0, this.getWidth(), this.getHeight());
                g.setColor(16777215);
                g.drawString("Return to menu?", 240 - MarioCanvas.font.stringWidth("Return to menu?") >> 1, 320 - MarioCanvas.font.getHeight() >> 1, 0);
                Resources.drawSoftKeys(g, "Yes", "No", 16777215);
                return;
            // Intro screen: introLines are drawn from y 80 at the x that centres the first line;
            // Skip moves to the story screen.
            case 27: {
                int xText = 240 - MarioCanvas.font.stringWidth(main.introLines[0]) >> 1;
                g.setColor(16777215);
                g.drawString("Important", 240 - MarioCanvas.font.stringWidth("Important") >> 1, 60, 0);
                for (int i = 0; (i < main.introLines.length); i++)
                    g.drawString(main.introLines[i], xText, 80 + i * 16, 0);
                Resources.drawSoftKeys(g, "Skip", "★", 16777215);
                return;
            }
            case 28:
                main.drawShop(g);
                return;
            case 29: {
                // typewriter effect: one more character of the story per frame
                String[] lines = main.scrollLines;
                boolean complete = false;
                g.setFont(smallFont);
                g.setColor(16777215);
                if (main.scrollLine == lines.length) {
                    for (int i = 0; i < main.scrollLine; i++)
                        g.drawString(lines[i], 20, 284 - ((main.scrollLine - i) << 4), Graphics.TOP | Graphics.LEFT);
                } else {
                    for (int i = 0; i < main.scrollLine; i++)
                        g.drawString(lines[i], 20, 284 - ((main.scrollLine - i) << 4), Graphics.TOP | Graphics.LEFT);
                    // The current line shows its typed prefix in white and the next character in a
                    // darker colour at the prefix's end.
                    String s1 = lines[main.scrollLine].substring(0, main.scrollChar);
                    String s2 = lines[main.scrollLine].substring(main.scrollChar, main.scrollChar + 1);
                    g.drawString(s1, 20, 284, Graphics.TOP | Graphics.LEFT);
                    g.setColor(2303016);
                    g.drawString(s2, 20 + smallFont.stringWidth(s1), 284, Graphics.TOP | Graphics.LEFT);
                }
                // A line of 5 characters is revealed over 5 frames, scrollChar 0 to 4, and then
                // the next line begins at 0.
                if (main.scrollLine < lines.length) {
                    main.scrollChar++;
                    if (main.scrollChar > lines[main.scrollLine].length() - 1) {
                        main.scrollChar = 0;
                        main.scrollLine++;
                    }
                } else {
                    complete = true;
                }
                if (complete) {
                    g.setColor(16777215);
                    g.drawString("Start", 3, 320 - smallFont.getHeight() - 3, Graphics.TOP | Graphics.LEFT);
                    return;
                }
                g.setColor(16777215);
                g.drawString("Skip", 3, 320 - smallFont.getHeight() - 3, Graphics.TOP | Graphics.LEFT);
                return;
            }
            // Unlock offer: shown while no request runs, otherwise the waiting message.
            case 100:
                if (!main.busy) {
                    g.setColor(0);
                    g.fillRect(0, 0, 240, 320);
                    g.setColor(16777215);
                    g.setFont(MarioCanvas.font);
                    for (int i = 0; (i < main.unlockLines.length); i++)
                        g.drawString(main.unlockLines[i], 240 - MarioCanvas.font.stringWidth(main.unlockLines[0]) >> 1, 20 + (i << 4), Graphics.TOP | Graphics.LEFT);
                    Resources.drawSoftKeys(g, "Buy", "Return", 16777215);
                    break;
                }
                g.setColor(16777215);
                g.drawString("Crack in the ...", 240 - MarioCanvas.font.stringWidth("Connect...") >> 1, 160, 0);
                return;
            default:
                break;
        }
    }

    /**
     * Maps a key code to its row label: -1 to -5 and the digit, star and pound keys get names, and
     * any other code gets the same fallback label as the initial labels, so the duplicate check on
     * Save treats all such keys as equal.
     */
    private String keyName(int k) {
        // Side effect relied on by the key screen: the code just named becomes the one Save would
        // assign.
        pendingKey = k;
        switch (k) {
            case -5:
                return "Ok";
            case -4:
                return "Right";
            case -3:
                return "Left";
            case -2:
                return "Up";
            case -1:
                return "On";
            default:
                switch (k) {
                    case KEY_POUND:
                        return "#";
                    case KEY_STAR:
                        return "*";
                    case KEY_NUM0:
                        return "0";
                    case KEY_NUM1:
                        return "1";
                    case KEY_NUM2:
                        return "2";
                    case KEY_NUM3:
                        return "3";
                    case KEY_NUM4:
                        return "4";
                    case KEY_NUM5:
                        return "5";
                    case KEY_NUM6:
                        return "6";
                    case KEY_NUM7:
                        return "7";
                    case KEY_NUM8:
                        return "8";
                    case KEY_NUM9:
                        return "9";
                }
                return "★";
        }
    }

    /**
     * Consumes at most one queued key press per frame for the current screen, then resets the
     * queue to -111. A second press before the next frame replaces the first. Released keys are
     * only cleared here; in the game the player gets both key edges directly from keyPressed and
     * keyReleased.
     */
    private void updateInput() {
        // Only one queued press is handled per frame, and only for the state current at the start
        // of this frame.
        if ((pendingKeyAction != -111)) {
            switch (state) {
                // From the unlock failure message, -7 goes back to the unlock offer.
                case -100:
                    switch (pendingKeyAction) {
                        case -7:
                            state = 100;
                            break;
                        default:
                            break;
                    }
                    break;
                // From the payment failure message, -7 goes back to the payment offer.
                case -30:
                    switch (pendingKeyAction) {
                        case -7:
                            state = -29;
                            break;
                        default:
                            break;
                    }
                    break;
                // On the payment offer, -7 stops the program through runTimerLoop, and -6 or -5
                // start the payment thread as dialogKind 2. busy blocks a second request until
                // onDialogResult clears it.
                case -29:
                    switch (pendingKeyAction) {
                        case -7:
                            if (!busy) {
                                previousState = state;
                                stopRequested = true;
                            }
                            break;
                        case -6:
                        case -5:
                            if (!busy) {
                                busy = true;
                                dialogKind = (byte) 2;
                                new PaymentThread(this).start();
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                // From the purchase failure message, -7 returns to the shop list.
                case -11:
                    switch (pendingKeyAction) {
                        case -7:
                            state = 28;
                            break;
                        default:
                            break;
                    }
                    break;
                // On the buy offer, -7 goes back to the shop and -6 or -5 start a purchase as
                // dialogKind 0, guarded by busy like the payment offer.
                case -10:
                    switch (pendingKeyAction) {
                        case -7:
                            state = 28;
                            break;
                        case -6:
                        case -5:
                            if (!busy) {
                                busy = true;
                                dialogKind = 0;
                                new PurchaseThread(this).start();
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                // Any key skips the splash and starts the menu loader at once.
                case 1:
                    releaseScreen(1);
                    startAction(4);
                    break;
                // Name entry: -6 merges an entry into a saved score table held in Settings under
                // the name item's key.
                case 3:
                    switch (pendingKeyAction) {
                        case -6: {
                            TextItem hi = nameLabel;
                            int score = 11;
                            String entry = null;
                            String result = "★";
                            if (entry.toCharArray().length > 0) {
                                new Settings();
                                int[][] sort = new int[hi.lineCount + 1][2];
                                String[] names = new String[hi.lineCount + 1];
                                String source = "★";
                                char[] savedLine = Settings.get(hi.key).toCharArray();
                                // Each run of characters ended by ';' alternates between a name
                                // and a score; after every score, the pair's original position is
                                // stored beside it so the names can be found after sorting.
                                int nameIndex = 0;
                                int sorted = 0;
                                // saved table is "name;score;name;score;..."
                                for (int i = 0; (i < savedLine.length); i++) {
                                    if (savedLine[i] != ';')
                                        source = source + savedLine[i];
                                    else {
                                        switch (sorted) {
                                            case 0:
                                                names[nameIndex] = source;
                                                sorted = 1;
                                                break;
                                            case 1:
                                                sort[nameIndex][0] =
                                                        Integer.parseInt(source);
                                                sort[nameIndex][1] = nameIndex;
                                                sorted = 0;
                                                nameIndex++;
                                                break;
                                        }
                                        source = "★";
                                    }
                                }
                                // The new entry goes into the extra last slot with its score and
                                // its own index.
                                names[hi.lineCount] = entry;
                                sort[hi.lineCount][0] = score;
                                sort[hi.lineCount][1] = hi.lineCount;
                                // highest score first
                                for (int i = 0; i < sort.length - 1; i++) {
                                    // An exchange sort on the score column, carrying each original
                                    // index along: scores 30, 50, 11 end as 50, 30, 11 with
                                    // indices 1, 0, 2.
                                    for (int j = i + 1; (j < sort.length); j++) {
                                        if (sort[i][0] < sort[j][0]) {
                                            int tmp1 = sort[i][0];
                                            int tmp2 = sort[i][1];
                                            sort[i][0] = sort[j][0];
                                            sort[i][1] = sort[j][1];
                                            sort[j][0] = tmp1;
                                            sort[j][1] = tmp2;
                                        }
                                    }
                                }
                                result = "★";
                                hi.lines = null;
                                hi.lines = new String[5];
                                // Rebuilds the table as "name;score;" pairs from the top five
                                // sorted entries, so the sort array needs at least five rows.
                                for (int i = 0; i < hi.lines.length; i++) {
                                    result = result + names[sort[i][1]] + ";" + sort[i][0] + ";";
                                }
                            }
                            break;
                        }
                        default:
                            break;
                    }
                    break;
                // Main menu: confirm keys act only once the slide animation has settled and
                // menuReady is true.
                case 4:
                    switch (pendingKeyAction) {
                        case -6:
                        case -5:
                        case KEY_NUM5:
                            if (menuReady) {
                                switch (menuIndex) {
                                    case 0:
                                        // START wraps the story text at 200 px for the typewriter
                                        // screen and shows the intro first.
                                        scrollLines = wrapText("★", 200);
                                        state = 27;
                                        break;
                                    case 1:
                                        openShop();
                                        break;
                                    case 2:
                                        previousState = state;
                                        setState(14);
                                        break;
                                    case 3:
                                        previousState = state;
                                        setState(5);
                                        break;
                                    case 4:
                                        previousState = state;
                                        setState(6);
                                        break;
                                    // EXIT sets stopRequested; runTimerLoop saves the sound mode
                                    // and returns.
                                    case 5:
                                        previousState = state;
                                        stopRequested = true;
                                        break;
                                    default:
                                        break;
                                }
                            }
                            break;
                        // Right (-4) or key 4 slides to the next item; Left (-3) or key 6 to the
                        // previous one.
                        case -4:
                        case KEY_NUM4:
                            if (menuReady) {
                                menuReady = false;
                                slideLeft = true;
                            }
                            break;
                        case -3:
                        case KEY_NUM6:
                            if (menuReady) {
                                menuReady = false;
                                slideRight = true;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                // On help and credits, -7 frees the pager and returns to the saved screen, and -6
                // turns the page.
                case 5:
                    switch (pendingKeyAction) {
                        case -7:
                            releaseScreen(5);
                            state = previousState;
                            break;
                        case -6:
                            textPager.advance();
                            break;
                        default:
                            break;
                    }
                    break;
                case 6:
                    switch (pendingKeyAction) {
                        case -7:
                            releaseScreen(6);
                            state = previousState;
                            break;
                        case -6:
                            textPager.advance();
                            break;
                        default:
                            break;
                    }
                    break;
                // In play, -7 pauses and opens settings with the game as the return point, and -6
                // opens the shop over the game.
                case 7:
                    switch (pendingKeyAction) {
                        case -7:
                            player.pause();
                            previousState = state;
                            setState(14);
                            break;
                        case -6:
                            openShop();
                            break;
                        case KEY_POUND:
                            // '#' spends one time extension: the gold is set to 999
                            // and the count is saved at once.
                            if (items[1] > 0) {
                                gold = 999;
                                goldDigits = Resources.digitsOf(MarioCanvas.gold);
                                items[1]--;
                                saveRecord();
                            }
                            break;
                        case KEY_NUM0:
                            // '0' spends one trap sight and starts the Flash timer.
                            if (items[2] > 0) {
                                items[2]--;
                                Flash.active = true;
                                saveRecord();
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                // Game over: -7 discards the game objects and loads the menu.
                case 8:
                    switch (pendingKeyAction) {
                        case -7:
                            returnToMenu();
                            break;
                        default:
                            break;
                    }
                    break;
                // -7 leaves settings: the menu is resumed by direct assignment, while the game
                // goes through setState(7), which releases menu and loader images and pauses the
                // player.
                case 14:
                    switch (pendingKeyAction) {
                        case -7:
                            switch (previousState) {
                                case 4:
                                    state = previousState;
                                    break;
                                case 7:
                                    setState(7);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case -6:
                        case -5:
                            switch (menuCursor) {
                                case 1:
                                    setState(15);
                                    break;
                                case 2:
                                    // Toggling sound takes effect at the next paint and is saved
                                    // to Settings only when runTimerLoop stops.
                                    switch (soundMode) {
                                        case 1:
                                            soundMode = 2;
                                            break;
                                        case 2:
                                            soundMode = 1;
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                // Return from the menu goes straight back; from the game it pauses
                                // and asks for confirmation on screen 18.
                                case 3:
                                    switch (previousState) {
                                        case 4:
                                            state = previousState;
                                            break;
                                        case 7:
                                            player.pause();
                                            setState(18);
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            break;
                        // -2 moves the cursor down and -1 up, wrapping between rows 1 and 3.
                        case -2:
                            menuCursor++;
                            if (menuCursor > 3)
                                menuCursor = 1;
                            break;
                        case -1:
                            menuCursor--;
                            if (menuCursor < 1)
                                menuCursor = 3;
                            break;
                        default:
                            break;
                    }
                    break;
                // Key binding screen: mode 1 browses the five rows, mode 2 waits for a new key for
                // the selected row.
                case 15:
                    switch (keyEditMode) {
                        case 1:
                            switch (pendingKeyAction) {
                                case -7:
                                    setState(14);
                                    break;
                                // Default restores codes -1 to -5, refreshes their labels and
                                // saves them.
                                case -6:
                                    MarioCanvas.key1Code = -1;
                                    keyLabels[0] = keyName(-1);
                                    MarioCanvas.key2Code = -2;
                                    keyLabels[1] = keyName(-2);
                                    MarioCanvas.key3Code = -3;
                                    keyLabels[2] = keyName(-3);
                                    MarioCanvas.key4Code = -4;
                                    keyLabels[3] = keyName(-4);
                                    MarioCanvas.key5Code = -5;
                                    keyLabels[4] = keyName(-5);
                                    saveKeys();
                                    break;
                                // Starts capturing with the row's current binding, so saving
                                // without pressing anything keeps it.
                                case -5:
                                    switch (selectedKey) {
                                        case 0:
                                            pendingKey = MarioCanvas.key1Code;
                                            break;
                                        case 1:
                                            pendingKey = MarioCanvas.key2Code;
                                            break;
                                        case 2:
                                            pendingKey = MarioCanvas.key3Code;
                                            break;
                                        case 3:
                                            pendingKey = MarioCanvas.key4Code;
                                            break;
                                        case 4:
                                            pendingKey = MarioCanvas.key5Code;
                                            break;
                                        default:
                                            break;
                                    }
                                    keyLabel = keyName(pendingKey);
                                    keyEditMode = 2;
                                    break;
                                // Row selection wraps: down from row 4 goes to 0, up from 0 goes
                                // to 4.
                                case -2:
                                    if (selectedKey < keyLabels.length - 1)
                                        selectedKey++;
                                    else
                                        selectedKey = 0;
                                    break;
                                case -1:
                                    if (selectedKey > 0)
                                        selectedKey--;
                                    else
                                        selectedKey = keyLabels.length - 1;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        // While capturing, -7 cancels and -6 saves, so those two codes can never
                        // be bound; every other press, including -5, becomes the candidate.
                        case 2:
                            switch (pendingKeyAction) {
                                case -7:
                                    keyEditMode = 1;
                                    break;
                                case -6: {
                                    // only accept a key that is not bound to another action
                                    boolean unique = true;
                                    // The duplicate check compares labels, not codes: binding "5"
                                    // to Up while Ok shows "5" is rejected and the row keeps its
                                    // old code.
                                    for (int i = 0; i < keyLabels.length; i++) {
                                        if (selectedKey != i && keyLabel.equals(keyLabels[i]))
                                            unique = false;
                                    }
                                    if (unique) {
                                        switch (selectedKey) {
                                            case 0:
                                                MarioCanvas.key1Code = pendingKey;
                                                break;
                                            case 1:
                                                MarioCanvas.key2Code = pendingKey;
                                                break;
                                            case 2:
                                                MarioCanvas.key3Code = pendingKey;
                                                break;
                                            case 3:
                                                MarioCanvas.key4Code = pendingKey;
                                                break;
                                            case 4:
                                                MarioCanvas.key5Code = pendingKey;
                                                break;
                                            default:
                                                break;
                                        }
                                        keyLabels[selectedKey] = keyLabel;
                                    }
                                    // Capture ends whether or not the key was accepted.
                                    keyEditMode = 1;
                                    saveKeys();
                                    break;
                                }
                                // keyName also stores the pressed code in pendingKey, which Save
                                // then assigns.
                                default:
                                    keyLabel = keyName(pendingKeyAction);
                                    break;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                // Confirmation: -7 goes back to settings, -6 discards the game and loads the menu.
                case 18:
                    switch (pendingKeyAction) {
                        case -7:
                            setState(14);
                            break;
                        case -6:
                            returnToMenu();
                            break;
                        default:
                            break;
                    }
                    break;
                case 27:
                    switch (pendingKeyAction) {
                        case -6:
                            state = 29;
                            break;
                        default:
                            break;
                    }
                    break;
                // Shop list navigation runs only while no result dialog is open; the dialog branch
                // below handles closing it.
                case 28:
                    if (!dialogOpen) {
                        switch (pendingKeyAction) {
                            case -7:
                                if (!busy)
                                    closeShop();
                                break;
                            case -6:
                            case -5:
                                // Only the first three entries of page 0 can be bought, opening
                                // the buy offer on screen -10.
                                if (shopColumn != 3 && shopRow == 0) {
                                    state = -10;
                                }
                                break;
                            case -2:
                            case KEY_NUM2:
                                // Moving forward steps through 2 pages of 4: column 3 of page 0
                                // leads to column 0 of page 1, and nothing moves past column 3 of
                                // page 1.
                                if (!busy && (shopRow < 1 || shopColumn < 3)) {
                                    if (shopColumn < 3)
                                        shopColumn++;
                                    else {
                                        shopRow++;
                                        shopColumn = 0;
                                    }
                                }
                                break;
                            // Moving back mirrors it: column 0 of page 1 leads to column 3 of page
                            // 0, and nothing moves before column 0 of page 0.
                            case -1:
                            case KEY_NUM8:
                                if (!busy && (shopRow > 0 || shopColumn > 0)) {
                                    if (shopColumn > 0)
                                        shopColumn--;
                                    else {
                                        shopRow--;
                                        shopColumn = 3;
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                    } else {
                        // With the result dialog open, confirm or -7 closes it.
                        switch (pendingKeyAction) {
                            case -7:
                                if (!dialogOpen)
                                    closeShop();
                                else
                                    dialogOpen = false;
                                break;
                            case -6:
                            case -5:
                            case KEY_NUM5:
                                dialogOpen = false;
                                dialogText = "★";
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                // Starting from the story clears the typewriter state and menu images before
                // creating a new stage and loading it.
                case 29:
                    switch (pendingKeyAction) {
                        case -6:
                            scrollLine = 0;
                            scrollChar = 0;
                            scrollLines = null;
                            releaseScreen(4);
                            startNewGame();
                            break;
                        default:
                            break;
                    }
                    break;
                // Unlock offer: -7 returns to the menu, and a confirm key starts the unlock thread
                // as dialogKind 1, guarded by busy.
                case 100:
                    switch (pendingKeyAction) {
                        case -7:
                            returnToMenu();
                            break;
                        case -6:
                        case -5:
                        case KEY_NUM5:
                            if (!busy) {
                                busy = true;
                                dialogKind = (byte) 1;
                                new UnlockThread(this).start();
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }

            // The queue is cleared even when the current state ignored the key, so a press never
            // carries over to a later screen.
            pendingKeyAction = -111;
        }
        // Releases are only cleared, since no screen reads them.
        if ((pendingReleaseKey != -111))
            pendingReleaseKey = -111;
    }

    /**
     * Runs on the input event thread: the code is queued for updateInput, a frame is requested so
     * the press is handled promptly, and in play the player also receives it at once.
     */
    public final void keyPressed(int keyCode) {
        pendingKeyAction = keyCode;
        repaint();
        switch (state) {
            case 7:
                player.keyDown(keyCode);
                break;
            default:
                break;
        }
    }

    /**
     * The queued release is only cleared by updateInput; in play the player is told at once, so
     * movement ends when the key lifts.
     */
    public final void keyReleased(int keyCode) {
        pendingReleaseKey = keyCode;
        switch (state) {
            case 7:
                player.keyUp(keyCode);
                break;
            default:
                break;
        }
    }

    /**
     * Drops the player, camera, level and stage so the next game is built fresh, frees the game
     * images and loads the menu on the loader thread.
     */
    private void returnToMenu() {
        player = null;
        camera = null;
        level = null;
        stage = null;
        releaseScreen(7);
        startAction(4);
    }

    /**
     * runAction is written before setState(2) starts the loader thread, which reads it first
     * thing.
     */
    private void startAction(int action) {
        runAction = action;
        setState(2);
    }

    /**
     * A new Stage and loadStep 1 make the game loader begin from the first stage.
     */
    private void startNewGame() {
        stage = null;
        stage = new Stage();
        loadStep = 1;
        startAction(7);
    }

    /**
     * Enters state 10, where paint converts the remaining gold into coins before the next load.
     */
    final void showItemScreen() {
        setState(10);
    }

    /**
     * Enters state 12, which creates the offscreen image; the next paint reloads the level through
     * startLevel.
     */
    final void showScreenshot() {
        setState(12);
    }

    /**
     * Sets up the ending on the paint thread: the stage event runs first, then the level is
     * rebuilt with the brick1 tiles and the player is placed at the first start point.
     */
    final void startEnding() {
        stage.handleEvent(this);
        releaseScreen(7);
        brickImage = Resources.loadImage("image_brick1");
        goodImage = Resources.loadImage("image_good");
        boxImage = Resources.loadImage("image_box");
        level = null;
        level = new Level();
        stage.start();
        camera = null;
        camera = new Camera();
        player.moveTo(level.startX[0], level.startY[0]);
        level.load(this);
        loadItems();
        // Form 21 and facing 1 fix the player's look for the ending scene.
        player.setForm(21);
        player.facing = 1;
        // Puts every sprite into the ending state; the loop is bounded by spriteFlags, so sprites
        // must be at least as long.
        for (int i = 0; i < level.spriteFlags.length; i++) {
            level.sprites[i].body.setState(Body.ENDING);
        }
        // State 16 builds the credits pager and starts the scroll.
        camera.setSpeed(3);
        setState(16);
    }

    /**
     * Loads the hint bubble for a sprite kind and sets its first position; unlisted kinds keep the
     * previous image but still set textShown.
     */
    final void showTextHint(Flash spr) {
        textIndex = spr.index;
        switch (level.sprites[textIndex].kind) {
            case 178:
                hintImage = Resources.loadImage("image_txt178");
                textX = level.sprites[textIndex].body.x;
                textY = level.sprites[textIndex].body.y - hintImage.getHeight();
                break;
            case 179:
                hintImage = Resources.loadImage("image_txt179");
                textX = level.sprites[textIndex].body.x;
                textY = level.sprites[textIndex].body.y - hintImage.getHeight();
                break;
            case 180:
                hintImage = Resources.loadImage("image_txt180");
                textX = level.sprites[textIndex].body.x;
                textY = level.sprites[textIndex].body.y - hintImage.getHeight();
                break;
            case 183:
                hintImage = Resources.loadImage("image_txt183");
                textX = level.sprites[textIndex].body.x;
                textY = level.sprites[textIndex].body.y - hintImage.getHeight();
                break;
            // Kinds without a position here get one from paint's per-frame code before they are
            // drawn.
            case 185:
                hintImage = Resources.loadImage("image_txt185");
                break;
            case 190:
                hintImage = Resources.loadImage("image_txt190");
                break;
            case 193:
                hintImage = Resources.loadImage("image_txt193");
                textX = level.sprites[textIndex].body.x - (hintImage.getWidth() - spr.body.width >> 1);
                textY = level.sprites[textIndex].body.y - hintImage.getHeight();
                break;
            case 194:
                hintImage = Resources.loadImage("image_txt194");
                break;
            case 199:
                hintImage = Resources.loadImage("image_txt199");
                textX = level.sprites[textIndex].body.x;
                textY = level.sprites[textIndex].body.y - level.sprites[textIndex].body.height - hintImage.getHeight();
                break;
            case 202:
                hintImage = Resources.loadImage("image_txt202");
                textX = level.sprites[textIndex].body.x - (hintImage.getWidth() - level.sprites[textIndex].body.width >> 1);
                textY = level.sprites[textIndex].body.y - hintImage.getHeight();
                break;
            case 204:
                hintImage = Resources.loadImage("image_txt204");
                break;
            case 212:
                hintImage = Resources.loadImage("image_txt212");
                textX = player.x - (hintImage.getWidth() - player.boxWidth >> 1);
                textY = player.y - player.boxHeight - hintImage.getHeight();
                break;
            case 214:
                hintImage = Resources.loadImage("image_txt214");
                textX = level.sprites[textIndex].body.x - (hintImage.getWidth() - level.sprites[textIndex].body.width >> 1);
                textY = level.sprites[textIndex].body.y - hintImage.getHeight();
                break;
            case 215:
                hintImage = Resources.loadImage("image_txt215");
                break;
            case 220:
                hintImage = Resources.loadImage("image_txt220");
                break;
            case 227:
                hintImage = Resources.loadImage("image_txt227");
                break;
            case 228:
                hintImage = Resources.loadImage("image_txt228");
                break;
            case 235:
                hintImage = Resources.loadImage("image_txt235");
                textX = level.sprites[textIndex].body.x - (hintImage.getWidth() - level.sprites[textIndex].body.width >> 1);
                textY = level.sprites[textIndex].body.y - hintImage.getHeight();
                break;
            case 247:
                hintImage = Resources.loadImage("image_txt247");
                textX = level.sprites[textIndex].originX - (hintImage.getWidth() - level.sprites[textIndex].originWidth >> 1);
                textY = level.sprites[textIndex].originY - hintImage.getHeight();
                break;
            case 249:
                hintImage = Resources.loadImage("image_txt249");
                textX = level.sprites[textIndex].body.x;
                textY = level.sprites[textIndex].body.y - hintImage.getHeight();
                break;
            case 252:
                hintImage = Resources.loadImage("image_txt252");
                break;
        }
        textShown = true;
    }

    // ------------------------------------------------------------------
    // Reload the current level from its current checkpoint
    // ------------------------------------------------------------------
    private void startLevel() {
        // Rebuilds the current stage from stage.index with a new camera, in the same order as the
        // loader: images, level, stage start, camera, player, then setState(7), level.load and
        // loadItems.
        releaseScreen(7);
        keyImage = Resources.loadImage("image_key");
        propsImage = Resources.loadImage("props");
        goldImage = Resources.loadImage("image_gold");
        switch (stage.stageId) {
            case 1:
                MarioCanvas.brickImage = Resources.loadImage("image_brick1");
                break;
            case 4:
                MarioCanvas.brickImage = Resources.loadImage("image_brick4");
                break;
            case 21:
                MarioCanvas.brickImage = Resources.loadImage("image_brick1");
                break;
            case 22:
                MarioCanvas.brickImage = Resources.loadImage("image_brick2");
                break;
            case 23:
                MarioCanvas.brickImage = Resources.loadImage("image_brick1");
                break;
            case 31:
                MarioCanvas.brickImage = Resources.loadImage("image_brick3");
                break;
            case 32:
                MarioCanvas.brickImage = Resources.loadImage("image_brick3");
                break;
            case 33:
                MarioCanvas.brickImage = Resources.loadImage("image_brick2");
                break;
        }
        goodImage = Resources.loadImage("image_good");
        boxImage = Resources.loadImage("image_box");
        timeImage = Resources.loadImage("image_time");
        mathImage = Resources.loadImage("image_math");
        level = null;
        level = new Level();
        stage.start();
        camera = null;
        camera = new Camera();
        // moveTo keeps the existing player object and its state.
        player.moveTo(level.startX[stage.index], level.startY[stage.index]);
        setState(7);
        level.load(this);
        loadItems();
    }

    // ------------------------------------------------------------------
    final void runTimerLoop() {
        // Frame clock: repaints about every 50 ms, sleeping out the rest of each period, until
        // stopRequested is set.
        long startTime = System.currentTimeMillis();
        while (true) {
            // On stop the sound mode is written to Settings before the loop ends; nothing else is
            // saved here.
            if (stopRequested) {
                new Settings();
                if (!Settings.has("sound"))
                    Settings.add("sound");
                Settings.put("sound", String.valueOf(soundMode));
                return;
            }
            long nowTime;
            // After 20 ms the else path sleeps 30 ms; only once more than 50 ms has passed is a
            // frame requested.
            if (((nowTime = System.currentTimeMillis()) > startTime + 50L)) {
                startTime = nowTime;
                // In the loader state the thread repaints through stepLoad, so the clock only
                // resets its start time.
                switch (state) {
                    case 2:
                        continue;
                    default:
                        this.repaint();
                }
                continue;
            }
            try {
                Thread.sleep(50L - (nowTime - startTime));
            } catch (InterruptedException interruptedexception) {
            }
        }
    }

    /**
     * Nulls the images or objects of one screen and then asks for garbage collection, so a
     * screen's art is freed before the next screen loads its own.
     */
    private void releaseScreen(int screen) {
        switch (screen) {
            case 1:
                splash = null;
                break;
            case 2:
                loaderImage = null;
                loaderMmImage = null;
                break;
            case 4:
                menuMapImage = null;
                menuImage = null;
                menuXImage = null;
                menuTitleImage = null;
                break;
            case 5:
                textPager = null;
                break;
            case 6:
                textPager = null;
                break;
            // Drops every game image, including the static ones, and the offscreen buffer.
            case 7:
                offscreen = null;
                hintImage = null;
                keyImage = null;
                propsImage = null;
                meImage = null;
                spriteImage1 = null;
                spriteImage2 = null;
                spriteImage6 = null;
                goldImage = null;
                brickImage = null;
                goodImage = null;
                boxImage = null;
                timeImage = null;
                mathImage = null;
                spriteImage3 = null;
                spriteImage4 = null;
                spriteImage10 = null;
                spriteImage5 = null;
                spriteImage7 = null;
                spriteImage8 = null;
                spriteImage9 = null;
                spriteImage11 = null;
                spriteImage12 = null;
                spriteImage15 = null;
                spriteImage13 = null;
                spriteImage14 = null;
                spriteImage16 = null;
                spriteImage17 = null;
                spriteImage18 = null;
                spriteImage19 = null;
                spriteImage20 = null;
                spriteImage21 = null;
                break;
            case 9:
                meImage = null;
                mathImage = null;
                break;
            case 10:
                meImage = null;
                mathImage = null;
                break;
        }
        System.gc();
    }

    /**
     * Entry actions for a new screen. The state field is assigned last, so the code here still
     * sees the old state, as the state 13 check below needs.
     */
    private void setState(int newState) {
        // Any hint bubble and the loading flag are reset on every screen change.
        textShown = false;
        if ((state == 13))
            offscreen = null;
        loading = false;
        switch (newState) {
            case 1:
                // 40 frames of splash, about 2 s at the 50 ms clock.
                delayFrames = 40;
                logoImage = Resources.loadImage("image_logo1");
                splash = new Splash();
                frameIndex = 0;
                break;
            case 2:
                // Resets the progress bar, loads the loader art and starts run() on a new thread
                // with the current runAction.
                loadDone = 0;
                loadBarWidth = 0;
                loadTotal = 0;
                loadCounting = false;
                loaderImage = Resources.loadImage("image_loader");
                loaderMmImage = Resources.loadImage("image_loader_mm");
                new Thread(this).start();
                break;
            case 3:
                nameLabel = new TextItem("name", 6, 6, 236, 0, 0);
                break;
            case 5:
                textPager = null;
                textPager = new PageText("Move: left and right keys |\nJump: bond | 0 and # to use\naccessories | Options, and the\ngame can be the key set | gold\ncollected in the game playing\ntime increase | 1 gold = 10\nseconds | in flames hands\nrescue world famous princess\nMao, and all thought is a hero\nnot only attractive, but also\nrescue the princess hero.", 2, 5, 2, 236, 320 - (MarioCanvas.font.getHeight() << 2), 1, MarioCanvas.font);
                break;
            case 6:
                textPager = null;
                textPager = new PageText("Super Mario Dreams Blur 3, Sample Studio\n", 2, 5, 2, 236, 320 - (MarioCanvas.font.getHeight() << 2), 1, MarioCanvas.font);
                break;
            case 7:
                // Entering play frees the menu and loader images and pauses the player, which must
                // already exist.
                releaseScreen(4);
                releaseScreen(2);
                player.pause();
                break;
            case 8:
                gameOverImage = Resources.loadImage("image_gameover");
                break;
            case 9:
                // The lives screen lasts 40 frames before paint rebuilds the stage.
                delayFrames = 40;
                releaseScreen(7);
                meImage = Resources.loadImage("image_me1");
                mathImage = Resources.loadImage("image_math");
                player.lifeDigits = null;
                player.lifeDigits = Resources.digitsOf(Player.lives);
                break;
            case 10:
                releaseScreen(7);
                meImage = Resources.loadImage("image_me1");
                mathImage = Resources.loadImage("image_math");
                player.lifeDigits = null;
                player.lifeDigits = Resources.digitsOf(Player.lives);
                break;
            case 12:
                offscreen = null;
                offscreen = Image.createImage(240, 320);
                break;
            case 14:
                menuCursor = 1;
                break;
            case 15:
                // Labels come from the current bindings; keyName leaves pendingKey equal to
                // key5Code afterwards.
                keyLabels[0] = keyName(key1Code);
                keyLabels[1] = keyName(key2Code);
                keyLabels[2] = keyName(key3Code);
                keyLabels[3] = keyName(key4Code);
                keyLabels[4] = keyName(key5Code);
                selectedKey = 0;
                keyEditMode = 1;
                break;
            case 16:
                textPager = null;
                textPager = new PageText("Small banks, banks, strenuous\nhundred thousand hardships\nheart dedicated to honey\npineapple princess from rabbit\nteeth, Aberdeen, and the\nbeautiful princess and lived a\nhappy and harmonious life,\nuntil one day. . . . . . . . . . . . . . . .I\nDemo Works honor\nExample Games\nCo. | I hereby acknowledge\nplanning: Alex Doe | Art:\nSam Roe | Software Kim\nLee | Producer: Pat Poe  ", 2, 2, 24, 236, 77, 1, MarioCanvas.font);
                // The scroll range is the last line's offset plus one line and 55 px: offset 200
                // with a 14 px font gives 269.
                scrollLimit = textPager.lineOffsets[textPager.lineOffsets.length - 1] + MarioCanvas.font.getHeight() + 55;
                // Credits start 22 px down and move up from there.
                scrollY = 22;
                break;
        }
        state = newState;
    }

    /**
     * Refreshes the gold digits and starts LevelLoadThread.
     */
    private void loadItems() {
        goldDigits = Resources.digitsOf(gold);
        new LevelLoadThread(this).start();
    }

    // ------------------------------------------------------------------
    // Resource loader thread -- drives the two-phase loading sequence
    // ------------------------------------------------------------------
    public final void run() {
        // Runs on the loader thread started by setState(2); runAction selects the job, and paint
        // in state 2 shows the progress as stepLoad reports it.
        switch (runAction) {
            // Loads the hint image with the same per-kind table and positions as showTextHint.
            case -22:
                switch (level.sprites[textIndex].kind) {
                    case 178:
                        hintImage = Resources.loadImage("image_txt178");
                        textX = level.sprites[textIndex].body.x;
                        textY = level.sprites[textIndex].body.y - hintImage.getHeight();
                        break;
                    case 179:
                        hintImage = Resources.loadImage("image_txt179");
                        textX = level.sprites[textIndex].body.x;
                        textY = level.sprites[textIndex].body.y - hintImage.getHeight();
                        break;
                    case 180:
                        hintImage = Resources.loadImage("image_txt180");
                        textX = level.sprites[textIndex].body.x;
                        textY = level.sprites[textIndex].body.y - hintImage.getHeight();
                        break;
                    case 183:
                        hintImage = Resources.loadImage("image_txt183");
                        textX = level.sprites[textIndex].body.x;
                        textY = level.sprites[textIndex].body.y - hintImage.getHeight();
                        break;
                    case 185:
                        hintImage = Resources.loadImage("image_txt185");
                        break;
                    case 190:
                        hintImage = Resources.loadImage("image_txt190");
                        break;
                    case 193:
                        hintImage = Resources.loadImage("image_txt193");
                        textX = level.sprites[textIndex].body.x - (hintImage.getWidth() - level.sprites[textIndex].body.width >> 1);
                        textY = level.sprites[textIndex].body.y - hintImage.getHeight();
                        break;
                    case 194:
                        hintImage = Resources.loadImage("image_txt194");
                        break;
                    case 199:
                        hintImage = Resources.loadImage("image_txt199");
                        textX = level.sprites[textIndex].body.x;
                        textY = level.sprites[textIndex].body.y - level.sprites[textIndex].body.height - hintImage.getHeight();
                        break;
                    case 202:
                        hintImage = Resources.loadImage("image_txt202");
                        textX = level.sprites[textIndex].body.x - (hintImage.getWidth() - level.sprites[textIndex].body.width >> 1);
                        textY = level.sprites[textIndex].body.y - hintImage.getHeight();
                        break;
                    case 204:
                        hintImage = Resources.loadImage("image_txt204");
                        break;
                    case 212:
                        hintImage = Resources.loadImage("image_txt212");
                        textX = player.x - (hintImage.getWidth() - player.boxWidth >> 1);
                        textY = player.y - player.boxHeight - hintImage.getHeight();
                        break;
                    case 214:
                        hintImage = Resources.loadImage("image_txt214");
                        textX = level.sprites[textIndex].body.x - (hintImage.getWidth() - level.sprites[textIndex].body.width >> 1);
                        textY = level.sprites[textIndex].body.y - hintImage.getHeight();
                        break;
                    case 215:
                        hintImage = Resources.loadImage("image_txt215");
                        break;
                    case 220:
                        hintImage = Resources.loadImage("image_txt220");
                        break;
                    case 227:
                        hintImage = Resources.loadImage("image_txt227");
                        break;
                    case 228:
                        hintImage = Resources.loadImage("image_txt228");
                        break;
                    case 235:
                        hintImage = Resources.loadImage("image_txt235");
                        textX = level.sprites[textIndex].body.x - (hintImage.getWidth() - level.sprites[textIndex].body.width >> 1);
                        textY = level.sprites[textIndex].body.y - hintImage.getHeight();
                        break;
                    case 247:
                        hintImage = Resources.loadImage("image_txt247");
                        textX = level.sprites[textIndex].originX - (hintImage.getWidth() - level.sprites[textIndex].originWidth >> 1);
                        textY = level.sprites[textIndex].originY - hintImage.getHeight();
                        break;
                    case 249:
                        hintImage = Resources.loadImage("image_txt249");
                        textX = level.sprites[textIndex].body.x;
                        textY = level.sprites[textIndex].body.y - hintImage.getHeight();
                        break;
                    case 252:
                        hintImage = Resources.loadImage("image_txt252");
                        break;
                }
                break;
            case 4: {
                releaseScreen(4);
                // Seven dry steps with counting off make loadTotal 7; each real step then adds 134
                // / 7 = 19 px, so the bar shows 19, 38 and so on, and reaches 134 on the seventh.
                stepLoad(1);
                stepLoad(1);
                stepLoad(1);
                stepLoad(1);
                stepLoad(1);
                stepLoad(1);
                stepLoad(1);
                // the steps above only count how many steps the bar has
                loadTotal = loadDone;
                loadDone = 0;
                loadCounting = true;
                // From here stepLoad fills the bar; there are eight real steps, so the last one
                // stays at full width.
                menuMapImage = Resources.loadImage("image_menu_map");
                stepLoad(1);
                menuImage = Resources.loadImage("image_menu");
                stepLoad(1);
                menuXImage = Resources.loadImage("image_menu_xx");
                stepLoad(1);
                menuTitleImage = Resources.loadImage("image_menu_title");
                // Starts the title one image height above the screen so drawMenuScene can drop it
                // in.
                titleY = -menuTitleImage.getHeight();
                titleSliding = true;
                stepLoad(1);
                // The menu only uses this array's length, eight.
                int[] frames = new int[8];
                frames[0] = 1;
                frames[1] = 1;
                frames[2] = 1;
                frames[3] = 1;
                stepLoad(1);
                menuFrames = null;
                menuFrames = frames;
                frameIndex = 0;
                stepLoad(1);
                menuIndex = 0;
                stepLoad(1);
                stepLoad(1);
                // Assigned directly instead of through setState, so no entry actions run and the
                // loader images stay loaded until play begins.
                state = 4;
                break;
            }
            case 7:
                releaseScreen(7);
                // Fourteen dry steps make loadTotal 14, so each real step adds 134 / 14 = 9 px and
                // the bar is full at the fourteenth of the fifteen real steps.
                stepLoad(1);
                stepLoad(1);
                stepLoad(1);
                stepLoad(1);
                stepLoad(1);
                stepLoad(1);
                stepLoad(1);
                stepLoad(1);
                stepLoad(1);
                stepLoad(1);
                stepLoad(1);
                stepLoad(1);
                stepLoad(1);
                stepLoad(1);
                loadTotal = loadDone;
                loadDone = 0;
                loadCounting = true;
                // Same tile choice per stage as the respawn and startLevel paths.
                switch (stage.stageId) {
                    case 1:
                        MarioCanvas.brickImage = Resources.loadImage("image_brick1");
                        break;
                    case 4:
                        MarioCanvas.brickImage = Resources.loadImage("image_brick4");
                        break;
                    case 21:
                        MarioCanvas.brickImage = Resources.loadImage("image_brick1");
                        break;
                    case 22:
                        MarioCanvas.brickImage = Resources.loadImage("image_brick2");
                        break;
                    case 23:
                        MarioCanvas.brickImage = Resources.loadImage("image_brick1");
                        break;
                    case 31:
                        MarioCanvas.brickImage = Resources.loadImage("image_brick3");
                        break;
                    case 32:
                        MarioCanvas.brickImage = Resources.loadImage("image_brick3");
                        break;
                    case 33:
                        MarioCanvas.brickImage = Resources.loadImage("image_brick2");
                        break;
                }
                stepLoad(1);
                goldImage = Resources.loadImage("image_gold");
                stepLoad(1);
                propsImage = Resources.loadImage("props");
                stepLoad(1);
                keyImage = Resources.loadImage("image_key");
                stepLoad(1);
                MarioCanvas.goodImage = Resources.loadImage("image_good");
                stepLoad(1);
                MarioCanvas.boxImage = Resources.loadImage("image_box");
                stepLoad(1);
                timeImage = Resources.loadImage("image_time");
                stepLoad(1);
                mathImage = Resources.loadImage("image_math");
                stepLoad(1);
                level = null;
                stepLoad(1);
                level = new Level();
                stepLoad(1);
                stage.start();
                stepLoad(1);
                stage.reset();
                stepLoad(1);
                camera = null;
                stepLoad(1);
                camera = new Camera();
                stepLoad(1);
                // The player is created only on the first load and moved to the first start point
                // after that.
                if ((player == null))
                    player = new Player(level.startX[0], level.startY[0]);
                else
                    player.moveTo(level.startX[0], level.startY[0]);
                stepLoad(1);
                // paint() holds the same lock: no frame sees the loader images released or runs
                // the level while the hand-over brings it up to date.
                synchronized (this) {
                    setState(7);
                    level.load(this);
                    loadItems();
                }
                return;
        }
    }

    /**
     * Adds to loadDone; with counting off it only counts, which is how the dry run finds
     * loadTotal. loadCounting must only be set after loadTotal is positive, or the division below
     * fails.
     */
    private void stepLoad(int step) {
        loadDone += step;
        if (loadCounting) {
            // Clamps the last steps at full width; the game loader adds an extra pause there.
            if ((loadDone >= loadTotal)) {
                loadDone = loadTotal;
                loadBarWidth = 134;
                repaint();
                if ((runAction == 7)) {
                    Resources.pause(1L);
                }
            } else {
                // Divides first, so the width moves in whole steps: 134 / 14 × 5 = 45.
                loadBarWidth = 134 / loadTotal * loadDone;
                repaint();
            }
            // Each counted step frees memory and pauses briefly so the paint thread can draw the
            // bar.
            System.gc();
            Resources.pause(1L);
        }
    }

    /**
     * Pauses the player when the canvas is hidden; the game stays paused until the player resumes
     * it.
     */
    protected final void hideNotify() {
        if (player != null)
            player.pause();
    }

    /**
     * Draws the two item icons from a 3x3 props sheet: the time item comes from column 1 and the
     * trap item from column 2.
     */
    private void drawHud(Graphics g) {
        int w = propsImage.getWidth() / 3;
        int h = propsImage.getHeight() / 3;
        int y = 320 - h - 3;
        // hudBlink cycles 0 to 4, so three frames in five draw the icons in place and two nudge
        // them by 1 px.
        hudBlink++;
        if (hudBlink > 4)
            hudBlink = 0;
        if (hudBlink % 4 < 2) {
            // An item with stock uses the sheet's top row; an empty one uses the cell two rows
            // down, drawn at y - 2h.
            if (items[1] > 0) {
                g.setClip(w + 20 + 2, y, w, h);
                g.drawImage(propsImage, 22, y, 0);
            } else {
                g.setClip(w + 20 + 2, y, w, h);
                g.drawImage(propsImage, 22, y - 2 * h, 0);
            }
            if (items[2] > 0) {
                g.setClip(20 + w * 2 + 4, y, w, h);
                g.drawImage(propsImage, 24, y, 0);
                return;
            }
            g.setClip(20 + w * 2 + 4, y, w, h);
            g.drawImage(propsImage, 24, y - 2 * h, 0);
            return;
        }
        // Nudged frames move the time icon up and the trap icon down 1 px, but only while that
        // item is in stock.
        if (items[1] > 0) {
            g.setClip(w + 20 + 2, y - 1, w, h);
            g.drawImage(propsImage, 22, y - 1, 0);
        } else {
            g.setClip(w + 20 + 2, y, w, h);
            g.drawImage(propsImage, 22, y - 2 * h, 0);
        }
        if (items[2] > 0) {
            g.setClip(20 + w * 2 + 4, y + 1, w, h);
            g.drawImage(propsImage, 24, y + 1, 0);
            return;
        }
        g.setClip(20 + w * 2 + 4, y, w, h);
        g.drawImage(propsImage, 24, y - 2 * h, 0);
    }

    /**
     * Draws and advances the menu: a background, a title that drops and bounces, two decorative
     * sprites that slide out and back, and the selected item cut from a sheet of 3 columns and 6
     * rows, one row per menu entry.
     */
    private void drawMenuScene(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, this.getWidth(), this.getHeight());
        g.drawImage(menuMapImage, 0, 0, 0);
        g.drawImage(menuTitleImage, 240 - menuTitleImage.getWidth() >> 1, titleY, 0);
        // Both decorative sprites start just below the bottom edge, since 320 + height is below
        // the screen; menuScrollX and menuScrollY move them.
        int xx2 = -menuXImage.getWidth();
        int yy2 = 320 + menuXImage.getHeight();
        int sw = menuXImage.getWidth() >> 1;
        int sh = menuXImage.getHeight();
        // The left sprite shows the sheet's left half and moves right; the right one shows the
        // right half and moves left.
        g.setClip(xx2 + menuScrollX - 12, yy2 + menuScrollY, sw, sh);
        g.drawImage(menuXImage, xx2 + menuScrollX - 12, yy2 + menuScrollY, 0);
        int xx3 = 240 + menuXImage.getWidth();
        g.setClip(xx3 - menuScrollX - 12, yy2 + menuScrollY, sw, sh);
        g.drawImage(menuXImage, xx3 - menuScrollX - 12 - sw, yy2 + menuScrollY, 0);
        if (titleSliding) {
            // title drops in and bounces until its rebound speed runs out
            titleY += titleVelocity;
            titleVelocity += 2;
            // With speed 8 rising by 2, the title passes 20 and rebounds at -6, then -4, -2 and 0;
            // when titleDecel drops below zero it stops at 20 and the parameters reset.
            if (titleY > 20) {
                titleVelocity = -titleDecel;
                titleDecel -= 2;
                if (titleDecel < 0) {
                    titleSliding = false;
                    titleVelocity = 8;
                    titleDecel = 6;
                }
                titleY = 20;
            }
        } else if (menuPhaseA) {
            // Sprites move 28 px sideways and 14 px up per frame until menuScrollY passes -(height
            // + 35); for a 50 px sprite that takes 7 frames, to -98.
            menuScrollX += 28;
            menuScrollY -= 14;
            // Settling ends the slide: input is accepted again and both slide flags are cleared.
            if (menuScrollY < -menuXImage.getHeight() - 35) {
                menuPhaseA = false;
                menuReady = true;
                slideCounter = 0;
                slideRight = false;
                slideLeft = false;
            }
            // While the sprites move out after a slide, the new item enters from the left at 19 px
            // per frame using sheet column 0; for slideRight it comes from the right using column
            // 2.
            if (slideLeft) {
                int cellW = menuImage.getWidth() / 3;
                int cellH = menuImage.getHeight() / 6;
                int cellX = -cellW;
                slideCounter += 19;
                g.setClip(cellX + slideCounter, 285, cellW, cellH);
                g.drawImage(menuImage, cellX + slideCounter, 285 - menuIndex * cellH, 0);
            } else if (slideRight) {
                int cellW = menuImage.getWidth() / 3;
                int cellH = menuImage.getHeight() / 6;
                slideCounter -= 19;
                g.setClip(240 + slideCounter, 285, cellW, cellH);
                g.drawImage(menuImage, 240 - cellW * 2 + slideCounter, 285 - menuIndex * cellH, 0);
            }
        } else {
            // At rest, the centre column of the current row is shown, centred at y 285.
            if (menuReady) {
                int cellW = menuImage.getWidth() / 3;
                int cellH = menuImage.getHeight() / 6;
                // (240 - cellW) >> 1 centres the cell; the image is drawn one cell left so column
                // 1 falls in the clip.
                int cellX = 240 - cellW >> 1;
                g.setClip(cellX, 285, cellW, cellH);
                g.drawImage(menuImage, cellX - cellW, 285 - menuIndex * cellH, 0);
            } else if (slideLeft) {
                int cellW = menuImage.getWidth() / 3;
                int cellH = menuImage.getHeight() / 6;
                int cellX = 240 - cellW >> 1;
                // The outgoing item moves right 15 px per frame using column 2 while the sprites
                // come back down.
                g.setClip(cellX + slideOffset, 285, cellW, cellH);
                g.drawImage(menuImage, cellX - cellW * 2 + slideOffset, 285 - menuIndex * cellH, 0);
                slideOffset += 15;
                menuScrollX -= 28;
                menuScrollY += 14;
                // Once the sprites are home the index moves to the next item, wrapping from 5 to
                // 0, and the move-out phase starts again.
                if (menuScrollY >= 0) {
                    menuPhaseA = true;
                    slideOffset = 0;
                    menuIndex++;
                    if (menuIndex > 5) {
                        menuIndex = 0;
                    }
                }
            } else if (slideRight) {
                int cellW = menuImage.getWidth() / 3;
                int cellH = menuImage.getHeight() / 6;
                int cellX = 240 - cellW >> 1;
                g.setClip(cellX + slideOffset, 285, cellW, cellH);
                // The outgoing item moves left using column 0; the index then moves back, wrapping
                // from 0 to 5.
                g.drawImage(menuImage, cellX + slideOffset, 285 - menuIndex * cellH, 0);
                slideOffset -= 15;
                menuScrollX -= 28;
                menuScrollY += 14;
                if (menuScrollY >= 0) {
                    menuPhaseA = true;
                    slideOffset = 0;
                    menuIndex--;
                    if (menuIndex < 0) {
                        menuIndex = 5;
                    }
                }
            }
        }
    }

    /**
     * Loads the shop art and remembers the screen it was opened from so closeShop can return
     * there.
     */
    private void openShop() {
        shopBackground = Resources.loadImage("image_shop_bg");
        shopChoose = Resources.loadImage("image_shop_choose");
        shopTitle = Resources.loadImage("image_shop_title");
        shopReturnState = state;
        state = 28;
    }

    private void closeShop() {
        shopBackground = null;
        shopChoose = null;
        shopTitle = null;
        state = shopReturnState;
        // -100 marks that no shop is open.
        shopReturnState = -100;
        dialogOpen = false;
        dialogText = "★";
    }

    /**
     * Draws the shop: four entries per page, each 55 px tall, with their icons taken from an
     * 8-cell strip in entry order.
     */
    private void drawShop(Graphics g) {
        String[] shopTexts = {
                "An increase of 50 lives",
                "Increase time 999sec",
                "See traps 10sec",
                "Invincible 10 sec.)",
                "Movement speed",
                "The use of wings",
                "Transformation ability",
                "UltraSuperMario",
                "★"
        };
        // The background is centred; the entry rows start 16 px in and 51 px down from its corner.
        int x = 240 - shopBackground.getWidth() >> 1;
        int y = 320 - shopBackground.getHeight() >> 1;
        g.drawImage(shopBackground, x, y, 0);
        g.setColor(16777215);
        // The white scrollbar block is 100 px tall and moves 100 px per page.
        g.fillRect(x + 220, y + 52 + shopRow * 100, 7, 100);
        x += 16;
        y += 51;
        // The highlight frame moves 55 px per column.
        g.drawImage(shopChoose, x + 3, y + shopColumn * 55, 0);
        int iconWidth = shopTitle.getWidth() / 8;
        int iconHeight = shopTitle.getHeight();
        int index;
        // four entries per page
        for (int i = index = shopRow << 2; i < index + 4; i++) {
            // Page 1 shows entries 4 to 7, so the ninth text is never drawn.
            g.setClip(0, 0, 240, 320);
            g.setColor(0);
            g.drawString(shopTexts[i], x + 44, y + 10 + 55 * (i - index),
                    0);
            // Entry i's icon is cell i of the strip, shifted left by i cells into the clip.
            g.setClip(x, y + 55 * (i - index), iconWidth, iconHeight);
            g.drawImage(shopTitle, x - i * iconWidth,
                    y + 55 * (i - index), 0);
        }
        // The result dialog is a rounded box centred around y 150 with the text centred on the
        // screen.
        if (dialogOpen) {
            int textX =
                    240 - MarioCanvas.font.stringWidth(dialogText) >> 1;
            g.setColor(16777215);
            g.setClip(0, 0, 240, 320);
            g.fillRoundRect(8, 130, 224, 60, 50, 50);
            g.setColor(2194943);
            g.drawRoundRect(7, 129, 226, 62, 50, 50);
            g.setColor(1716638);
            g.drawRoundRect(6, 128, 228, 64, 50, 50);
            g.setColor(1716638);
            g.drawString(dialogText, textX, 150, 0);
        }
    }

    /**
     * Greedy wrap by pixel width: characters are appended one at a time, and when a line goes over
     * maxWidth a new line begins with the next character, so the character that crossed the limit
     * stays on the longer line. Newlines are appended like any other character.
     */
    private static String[] wrapText(String text, int maxWidth) {
        StringBuffer source = new StringBuffer(text);
        // Sizes the line array from the total width: a 500 px text at 210 gives 2 + 5 = 7 slots.
        StringBuffer[] buffers = new StringBuffer[smallFont.stringWidth(text.toString()) /
                maxWidth + 5];
        int lineIndex = 0;
        buffers[0] = new StringBuffer();
        int length = text.length();
        for (int i = 0; i < length; i++) {
            char c = source.charAt(i);
            buffers[lineIndex].append(c);
            // The last character never opens a new line, so the result has no empty trailing line.
            if (smallFont.stringWidth(buffers[lineIndex].toString()) > maxWidth && i < length - 1) {
                lineIndex++;
                buffers[lineIndex] = new StringBuffer();
            }
        }
        String[] wrapped = new String[lineIndex + 1];
        for (int i = 0; i < lineIndex + 1; i++) {
            wrapped[i] = buffers[i].toString();
        }
        return wrapped;
    }

    /**
     * Handles a payment thread's result on whichever thread calls it: it clears busy, wraps the
     * message at 100 px and acts by dialogKind.
     */
    public final void onDialogResult(int result, String message) {
        busy = false;
        dialogResult = result;
        dialogLines = wrapText(message, 100);
        switch (dialogKind) {
            case 0:
                if (!busy) {
                    if ((dialogResult == 0)) {
                        // A successful purchase grants by column: 50 lives, 3 time extensions or 3
                        // trap sights, shows the result dialog, saves and returns to the shop
                        // list.
                        if ((shopRow == 0)) {
                            dialogOpen = true;
                            switch (shopColumn) {
                                case 0:
                                    dialogText = "¡Congratulations! 50 renewable life";
                                    Player.lives += 50;
                                    break;
                                case 1:
                                    dialogText = "Congratulations, you get to\nextend opening hours";
                                    items[1] += 3;
                                    break;
                                case 2:
                                    dialogText = "¡Congratulations! Two eyes Poll";
                                    items[2] += 3;
                                    break;
                                default:
                                    break;
                            }
                        }
                        state = 28;
                        saveRecord();
                        return;
                    }
                    // A failed purchase shows the wrapped message on screen -11.
                    state = -11;
                    return;
                }
                break;
            // A successful unlock counts and saves, and once runCount exceeds 1 advances the
            // stage: 1 goes to 21 through the gold screen with loadStep 2, while 21 and 22 go to
            // the next stage through state 12.
            case 1:
                if ((dialogResult == 0)) {
                    runCount++;
                    saveRecord();
                    if ((runCount > 1)) {
                        state = 7;
                        switch (stage.stageId) {
                            case 1:
                                stage.index = 0;
                                stage.stageId = 21;
                                loadStep = 2;
                                setState(10);
                                return;
                            case 21:
                                stage.index = 0;
                                stage.stageId = 22;
                                setState(12);
                                return;
                            case 22:
                                stage.index = 0;
                                stage.stageId = 23;
                                setState(12);
                                break;
                            default:
                                break;
                        }
                        return;
                    }
                    break;
                }
                // A failed unlock shows the message on screen -100.
                state = -100;
                return;
            // A successful game-start payment counts and saves; once recordCount exceeds 1 the new
            // game starts straight away.
            case 2:
                if ((dialogResult == 0)) {
                    recordCount++;
                    if ((recordCount > 1)) {
                        scrollLine = 0;
                        scrollChar = 0;
                        scrollLines = null;
                        releaseScreen(4);
                        startNewGame();
                    }
                    saveRecord();
                    return;
                }
                // A failed payment shows the message on screen -30.
                state = -30;
                break;
            default:
                break;
        }
    }

    /**
     * Serialises the same five fields, in the same order, that the constructor reads from record
     * 1.
     */
    private void saveRecord() {
        DataOutputStream dos;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        dos = new DataOutputStream(baos);
        try {
            dos.writeByte(runCount);
            dos.writeByte(items[1]);
            dos.writeByte(items[2]);
            dos.writeByte(recordCount);
            dos.writeInt(Player.lives);
        } catch (IOException error) {
            error.printStackTrace();
        }
        byte[] b = baos.toByteArray();
        try {
            RecordStore recordStore = RecordStore.openRecordStore("MaLi", true);
            // The first save adds the record; later saves overwrite record 1, which assumes the
            // first record added received id 1.
            if ((recordStore.getNumRecords() == 0)) {
                recordStore.addRecord(b, 0, b.length);
            } else {
                recordStore.setRecord(1, b, 0, b.length);
            }
            recordStore.closeRecordStore();
        } catch (Exception databaseError) {
            // a failed write is silently ignored
        }
    }

    /**
     * Gives code outside the class access to the selected shop column.
     */
    static int getShopColumn(MarioCanvas marioCanvas) {
        return marioCanvas.shopColumn;
    }
}
