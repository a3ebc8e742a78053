/*
 * Runs a side-scrolling archery game on a portrait MIDP Canvas. A game thread started by the
 * constructor loops in run(): it turns the last keyCommand into aiming, scrolling or shooting,
 * advances the arrow and its hit tests, and calls repaint(), sleeping 50 ms after each quick
 * frame. The key and pointer callbacks on the UI thread mostly just set keyCommand or the drag
 * fields, though a released shot is launched directly through keyReleased. state picks the screen
 * and subState the phase of a shot, from aiming through preview scrolling, flight, rest and flying
 * off the level's end. setupLevel lays out each of fifteen levels in world pixels, and paint draws
 * them through the camera offsets that updateCamera derives from focusX and focusY. onShotEnded
 * counts shots and decides between the next level, a win and a loss, while scores and the reached
 * level are kept in two RecordStores.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.Ticker;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

/**
 * Two threads use this object: the UI thread runs paint and the key, pointer, command and
 * hideNotify callbacks, and gameThread runs run(). Nothing here is synchronized, so the callbacks
 * mostly leave a value in keyCommand or in the drag fields for the next frame. keyReleased, and
 * pointerReleased through it, instead launch a shot on the spot by setting the launch values and
 * subState 3.
 */
public final class ArcherCanvas extends Canvas implements Runnable, CommandListener {

    /**
     * The owning MIDlet. This class uses its display to switch screens and calls vibrate on a
     * loss. playSound gets 1 on release, 2 for gold packs and pickups, and 0 for any hit on a
     * target, board, toy, apple or box.
     */
    ArcherMidlet midlet;
    private TextRenderer textRenderer;
    /**
     * Draws and drives the menu while state is 0. Its hasContinue flag is set when play is left
     * mid-level or a saved level is found, and cleared once a run ends. Its selectedIndex picks
     * which start panel paint shows in state 5.
     */
    MenuScreen menuScreen;
    /**
     * run() keeps looping only while the thread executing it is the one stored here.
     */
    private Thread gameThread;
    /**
     * Holds the frame's start time, then is overwritten with the elapsed milliseconds so run() can
     * decide whether to sleep.
     */
    private long frameStartTime;
    /**
     * Size of the visible window in world pixels, normally 240 by 320. setupLevel swaps them to
     * 320 by 240 while it builds a level, so every levelWidth comes out as a multiple of 320, and
     * sets them back before returning.
     */
    static int viewWidth;
    static int viewHeight;
    /**
     * World coordinates of the view's top-left corner, written only by updateCamera. paint
     * translates by their negatives, and most hit and draw tests skip anything lying outside
     * cameraX to cameraX + viewWidth.
     */
    private static int cameraX;
    private static int cameraY;
    /**
     * Screen being shown: 0 menu, 1 play, 3 level complete, 4 end of game (win or loss), 5 start
     * overlay or loading. paint returns early for 2. Most changes go through setState, but
     * resetShot and run's state 5 branch write 1 directly.
     */
    int state;
    /**
     * Phase of play while state is 1: 0 aiming, 1 camera scrolling right to preview the level, 2
     * camera scrolling back to the archer, 3 arrow in flight, 4 arrow at rest, 5 arrow flown past
     * the level's right end.
     */
    private int subState;
    /**
     * Written by the key and pointer callbacks and consumed by run(), which clears it to 0 once
     * handled. Values are the key codes KEY_NUM2, KEY_NUM4, KEY_NUM5, KEY_NUM6, KEY_NUM8 and
     * KEY_STAR, or keySelect or keyBack.
     */
    int keyCommand = 0;

    /**
     * keySelect and keyBack are stored in keyCommand just like key codes. Their values 6 and 7 lie
     * below KEY_STAR (42) and the digit codes (48 to 57), so the two kinds never clash.
     */
    int keySelect = 6;
    int keyBack = 7;

    /**
     * Incremented once per game-loop frame in portrait, and reset by many branches to time what
     * follows. For example, state 3 waits for more than 50 frames before moving on, which is at
     * least 2.5 s because every quick frame sleeps 50 ms.
     */
    int frameCount;
    /**
     * The canvas size, read once in the constructor after full-screen mode is requested. paint
     * fills this area with the sky colour and places the score with it.
     */
    int screenWidth;
    int screenHeight;

    /**
     * Shared generator for the random stick offsets inside target rings and the board's lower
     * part, for the launch-power floor and for the kind of each level 15 pickup.
     */
    private Random random;
    /**
     * Each store is opened, used and closed again within a single load or save method rather than
     * held open.
     */
    private RecordStore scoreStore;
    private RecordStore levelStore;

    private Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);

    Image gameBackground;
    Image pauseImage;
    Image menuBackground;
    private Image gameOverImage;
    private Image levelCompleteImage;
    private Image winImage;
    private Image loseImage;
    Image hudFrame;
    Image levelIcon;
    Image scoreIcon;
    Image movesIcon;
    Image arrowIcon;
    Image appleIcon;
    Image clearedBanner;
    Image retryBanner;
    /**
     * The camera focus. It follows the arrow in flight and steps 15 px a frame while scrolling.
     */
    private int focusX;
    private int focusY;
    /**
     * Width of the current level in world pixels, from 1280 for levels 1 and 7 up to 2880 for
     * level 15. Preview scrolling stops at levelWidth - viewWidth / 2, and an arrow whose x passes
     * levelWidth counts as flown off the end.
     */
    private int levelWidth;
    /**
     * World y of the ground, 320 in every level. Arrows come to rest with their bottom at groundY
     * - margin, and every layout y in setupLevel is measured up from it.
     */
    private int groundY;
    public int level;
    /**
     * Left edge of the first of the two background tiles: cameraX rounded down to a multiple of
     * viewWidth.
     */
    private int bgOffsetX;
    /**
     * paint draws the background with its top at groundY - groundOffset, so this sets how far
     * above the ground the background image starts.
     */
    public int groundOffset;

    /**
     * Top-left of the archer layout, set by setupLevel to (10, groundY - 100). paint draws the
     * archer pose at an 8, -6 offset from it, and nockArrow places the arrow at offsets from it.
     */
    private int archerBaseX;
    private int archerBaseY;
    /**
     * Ranges over 0..18, one value per archerFrames image and per nockArrow case. 0 aims at 314
     * degrees (46 above horizontal) and 18 aims 45 degrees below.
     */
    private int aimIndex;
    /**
     * Index into aimedArrow.frames and arrowFrames, 69 images numbered 0 to 68. nockArrow uses 1
     * to 42. In flight, 0 to 22 cover headings of 314 to 359 degrees, 23 is level, and 24 to 45
     * point down to 45 degrees.
     */
    private int arrowFrame;
    /**
     * Arrow position in world pixels. During flight updateFlight computes it from the launch
     * formula. After a hit it is copied from aimedArrow, so that onShotEnded saves the resting
     * spot.
     */
    private int arrowX;
    private int arrowY;
    /**
     * Position one flight tick earlier. Together with arrowX and arrowY it gives the heading from
     * which the drawn frame is chosen.
     */
    private int prevArrowX;
    private int prevArrowY;
    /**
     * Arrow position at release, copied from arrowX and arrowY by keyReleased. Both the flight
     * formula and drawTrajectory's replay of the last shot start from here.
     */
    private int launchX;
    private int launchY;
    /**
     * Direction the power pump moves in while fire is held: true adds 2 and false subtracts 2.
     * Moving the aim past either end also sets it, so pumping starts rising at the top pose and
     * falling at the bottom pose.
     */
    private boolean powerRising;

    /**
     * goldPackCount, targetCount and appleCount say how many leading entries of goldPacks,
     * targetPositions and applePositions the current level uses. The loops over those arrays stop
     * at these counts, not at the array lengths.
     */
    private byte goldPackCount;
    private byte targetCount;
    private byte appleCount;
    /**
     * Size of the gold pack image. The target hit test also uses these values as its rough
     * on-screen bounds before the pixel test.
     */
    private int goldPackWidth;
    private int goldPackHeight;
    /**
     * The one arrow the player shoots. Its frames are Sprites built over arrowFrames, and the
     * Sprite for the current frame is what every hit test passes to collidesWith.
     */
    private ArrowSprite aimedArrow;
    /**
     * The 69 arrow images, shared with aimedArrow's Sprites. drawStuckArrows draws the stuck
     * arrows straight from these.
     */
    private Image[] arrowFrames;
    /**
     * Top-left corners of the gold packs. A collected pack gets x = -1, and both the drawing and
     * the hit test skip any pack whose x is 0 or less.
     */
    private Point[] goldPacks;
    /**
     * Top-left of each target, up to five. targetHealth holds the scoring hits each target still
     * needs, and the level is not cleared while any of them is above 0.
     */
    private Point[] targetPositions;
    /**
     * Top-left of the board, or null on levels without one. The hit test treats board and toy as
     * alternatives and tests the toy only when this is null.
     */
    private Point boardPosition;
    private Point toyPosition;
    /**
     * Top-left of the bottom box of each stack. boxStacks gives each stack's box count, and
     * applePositions holds the apple on top of each stack, one per stack.
     */
    private Point[] boxPositions;
    /**
     * An apple's x is -1 while its blast plays and -2 once the blast has finished. Either value
     * hides the apple and keeps it out of the hit test.
     */
    private Point[] applePositions;
    /**
     * Arrow pickups, used only on level 15. setupLevel releases them at the start of every setup
     * and rebuilds them in that level's case.
     */
    private Point[] addArrowPositions;
    /**
     * 19 archer poses, one per aimIndex. The array's length is also the upper bound that run()
     * keeps aimIndex below.
     */
    Image[] archerFrames;
    private Image goldPackImage;
    private Image[] targetImages;
    private Image toyImage;
    private Image[] boardImages;
    private Image[] boxImages;
    private Image appleImage;
    /**
     * Score pop-up images indexed by effectType and drawn at effectX, effectY.
     */
    Image[] hitEffectImages;
    private Image[] addArrowImages;
    Image dotImage;
    Image trailImage;
    /**
     * Star burst played over a collected gold pack. It shows frames 0 to 5, advancing one frame
     * per paint while goldPackAnim is 0.
     */
    private Sprite starSprite;
    Sprite blastSprite;

    /**
     * Ticks since release. The flight formula is evaluated at this tick number rather than
     * integrated step by step.
     */
    private int flightTicks;
    /**
     * Shot strength. While fire is held it swings between 0 and 70, and a drag sets it to half the
     * drag length. keyReleased keeps it within 8 to 45 at launch. Any hit or landing sets it to 0,
     * which also stops updateFlight.
     */
    int launchPower;
    /**
     * Launch direction in degrees on screen axes: 0 points right, 90 points down, and 314 to 359
     * point upward. sinScaled of an upward angle is therefore negative.
     */
    private int launchAngle;
    /**
     * trailAngle and trailLength are scratch values shared by drawTrajectory and drawAimLine. They
     * hold the direction and length of the segment being dotted.
     */
    private int trailAngle;
    /**
     * Heading of the last flight step. It is kept after the arrow stops so nudgeArrow can push the
     * arrow 6 px further in the same direction.
     */
    private int arrowAngle;
    private int trailLength;
    /**
     * Start of a touch-drag aim. Only values above 0 count as a drag in progress; resetShot writes
     * -1 and a move into the right strip writes 0, and both mean none.
     */
    private int touchStartX;
    private int touchStartY;
    /**
     * Current finger position while dragging; it is the far end of the dotted aim line.
     */
    private int dragX;
    private int dragY;
    /**
     * x of the last press used for swipes and taps outside the drag aim. 0 means none, and a
     * completed swipe resets it so that the release is not also taken as a tap.
     */
    private int pointerDownX;
    /**
     * Shots the player still has. onShotEnded decrements it, and the level is lost when it reaches
     * 0 while something is still standing. Level 15 pickups add 3 or 5.
     */
    private byte shotsLeft;
    /**
     * Arrows already shot, which stay drawn where they stopped: 20 slots, with -1 marking a free
     * one. The X, Y and clip arrays run in parallel to it. The clip values say how many pixels to
     * cut off the right and bottom of each image.
     */
    private byte[] stuckArrowFrames;
    /**
     * -1 when no star burst is playing, 0 while one plays.
     */
    private byte goldPackAnim;
    /**
     * -1 when no score pop-up shows. Otherwise it is an index into hitEffectImages equal to the
     * points scored divided by 100, minus 1, so 4 means 500.
     */
    private byte effectType;
    private int[] stuckArrowX;
    private int[] stuckArrowY;
    private int[] stuckArrowClipW;
    private int[] stuckArrowClipH;
    /**
     * Pixels that nudgeArrow pushed the arrow on past its stopping point. Drawing clips the same
     * amount off the arrow's right and bottom so the tip looks buried. A ground landing sets
     * arrowDeltaY to 4 for most frames for the same effect.
     */
    private int arrowDeltaX;
    private int arrowDeltaY;
    /**
     * Where the pop-up is drawn. run() moves effectY up by 5 or 10 px a frame during the first 100
     * frames.
     */
    private int effectX;
    private int effectY;
    /**
     * Where the last gold pack was collected; the star sprite is placed there.
     */
    private int goldHitX;
    private int goldHitY;
    /**
     * Score when the current level began. Restarting the level restores score from it, and
     * saveProgress stores it rather than the running score.
     */
    private int levelStartScore;
    private int score;
    /**
     * Set on the way into state 4: true after clearing level 15, false after running out of shots.
     * It picks the win or loss screen and decides what fire and taps do there.
     */
    private boolean levelWon;
    /**
     * True while images load. While it is set, run() drops keyCommand, the key-press and pointer
     * callbacks return early, and paint shows the loading screen in state 5.
     */
    boolean loading;
    private boolean arrowDrawn;
    private boolean stuckArrowsDrawn;
    /**
     * The two choices on the loss screen. gameOverSelection says which one is highlighted and
     * which one fire acts on.
     */
    private Button tryAgainButton;
    private Button menuButton;
    Button homeButton;

    /**
     * Scoring hits each target still needs. On box levels, boxHealth holds 1 per apple, indexed
     * like applePositions, and drops to 0 when that apple is shot.
     */
    private byte[] targetHealth;
    private byte[] boxHealth;
    private byte boxCount;
    /**
     * Number of boxes in each stack. Box 0 uses the bottom image, and each higher box overlaps the
     * one below it by 8 px.
     */
    private byte[] boxStacks;
    /**
     * Per pickup: 0 or 1 while waiting, which is both its image index and its reward kind; 10 or
     * 11 while it floats away after being hit; 20 once it is gone.
     */
    private byte[] addArrowState;

    /**
     * Name-entry screen, built only while a new high score is being recorded. commandAction drops
     * it again.
     */
    private TextBox nameInput;
    private Command okCommand;
    private Command cancelCommand;
    /**
     * High-score table, sorted from best at index 0 to worst at index 4. Records 1 to 5 of the
     * SCORE store mirror slots 0 to 4.
     */
    public String[] scoreNames = new String[]{null, null, null, null, null};
    public int[] scoreValues = new int[]{0, 0, 0, 0, 0};
    private String playerName = "";

    /**
     * Set only when the arrow reaches the ground. Other stops end the flight through launchPower 0
     * and subState 4 instead.
     */
    private boolean arrowLanded;
    /**
     * Set when an apple is shot during the current flight. The box test then lets the arrow rest
     * on top of that stack, and the pop-up rises 10 px a frame while the flight goes on.
     */
    private boolean boxHit;
    /**
     * Gates every call to drawTrajectory; setupLevel sets it to true.
     */
    private boolean showTrajectory;
    /**
     * Stack whose apple was shot this flight, compared against the stack the arrow hits.
     */
    private byte boxHitIndex;
    /**
     * The power bar fill and its frame. paint clips the fill to 1 + launchPower pixels wide.
     */
    Image powerBarImage;
    Image powerBarFrame;
    /**
     * Left x of the HUD row of target, apple and shots icons. It is recomputed on each paint so
     * the row stays centred.
     */
    private int hudX;
    /**
     * On the loss screen, 0 highlights Try again and 1 the menu button. The 2 and 8 keys toggle
     * it, and pressing a button sets it.
     */
    private int gameOverSelection;
    /**
     * Sine of 0 to 90 whole degrees, scaled by 16384 (1 << 14): sinTable[30] is 8192, a half, and
     * sinTable[90] is 16384. sinScaled folds every other angle onto this table, and callers shift
     * their products right by 14 to undo the scale.
     */
    private static short[] sinTable = {0, 286, 572, 857, 1143, 1428, 1713, 1997, 2280, 2563, 2845, 3126, 3406, 3686, 3964, 4240, 4516, 4790, 5063, 5334, 5604, 5872, 6138, 6402, 6664, 6924, 7182, 7438, 7692, 7943, 8192, 8438, 8682, 8923, 9162, 9397, 9630, 9860, 10087, 10311, 10531, 10749, 10963, 11174, 11381, 11585, 11786, 11982, 12176, 12365, 12551, 12733, 12911, 13085, 13255, 13421, 13583, 13741, 13894, 14044, 14189, 14330, 14466, 14598, 14726, 14849, 14968, 15082, 15191, 15296, 15396, 15491, 15582, 15668, 15749, 15826, 15897, 15964, 16026, 16083, 16135, 16182, 16225, 16262, 16294, 16322, 16344, 16362, 16374, 16382, 16384};
    /**
     * Tangent of 0 to 45 whole degrees, scaled by 1024: atanTable[45] is 1024 and atanTable[27] is
     * 522. angleBetween searches it with a ratio scaled the same way to find an angle.
     */
    private static short[] atanTable = {0, 18, 36, 54, 72, 90, 108, 126, 144, 162, 181, 199, 218, 236, 255, 274, 294, 313, 333, 353, 373, 393, 414, 435, 456, 477, 499, 522, 544, 568, 591, 615, 640, 665, 691, 717, 744, 772, 800, 829, 859, 890, 922, 955, 989, 1024};
    /**
     * trailPower and trailLaunchAngle hold the power and angle of the last shot, so drawTrajectory
     * can redraw its path while the next shot is aimed. A trailPower of 0 hides the path.
     */
    private int trailPower;
    private int trailX;
    private int trailY;
    private int trailLaunchAngle;
    /**
     * Tick counter of the replay in drawTrajectory. trailX and trailY are the point at that tick,
     * and lastTrailX and lastTrailY the point before it.
     */
    private int trailStep;
    private int lastTrailX;
    private int lastTrailY;
    /**
     * x where the most recent shot stopped, or -1 after setupLevel. While no arrow is in flight,
     * the trajectory is cut off here so it doesn't run on past the arrow.
     */
    private int lastHitX;

    /**
     * Handles the name box's two commands. OK with a non-empty name inserts the score into the
     * table, rewrites all five SCORE records and returns to the menu. Cancel returns to the menu
     * without saving anything.
     */
    public final void commandAction(Command command, Displayable displayable) {
        if (command == okCommand) {
            // An empty or null name makes OK do nothing, leaving the name box on screen.
            if (nameInput.getString() != null && nameInput.getString().length() > 0) {
                playerName = nameInput.getString();
                nameInput.removeCommand(okCommand);
                nameInput.removeCommand(cancelCommand);
                // Only a score above the worst entry enters the table. It first replaces slot 4
                // and is then moved up. Example: with 900, 700, 500, 300, 100 and a new 600, one
                // step gives 900, 700, 500, 600, 300 and the next gives 900, 700, 600, 500, 300;
                // 600 does not beat 700, so the loop stops there.
                if (score > scoreValues[4]) {
                    scoreValues[4] = score;
                    scoreNames[4] = playerName;
                    for (int i = 4; i > 0; i--) {
                        if (scoreValues[i] > scoreValues[i - 1]) {
                            // The entry being moved is always the new score and name, so writing
                            // them one slot up is the same as swapping the two slots.
                            scoreValues[i] = scoreValues[i - 1];
                            scoreNames[i] = scoreNames[i - 1];
                            scoreValues[i - 1] = score;
                            scoreNames[i - 1] = playerName;
                        } else {
                            // Setting i to 0 ends the loop as soon as the entry is in place, since
                            // every slot above it already holds a higher or equal score.
                            i = 0;
                        }
                    }
                }
                try {
                    scoreStore = RecordStore.openRecordStore("SCORE", true);
                    // Record ids 1 to 5 hold slots 0 to 4. setRecord needs those records to exist,
                    // and loadScores adds five of them on first use. Any exception is swallowed,
                    // leaving the new table only in memory.
                    for (int i = 1; i < 6; ++i) {
                        ByteArrayOutputStream byteStream = new ByteArrayOutputStream(60);
                        DataOutputStream dataStream = new DataOutputStream(byteStream);
                        dataStream.writeInt(scoreValues[i - 1]);
                        dataStream.writeUTF(scoreNames[i - 1]);
                        dataStream.flush();
                        dataStream.close();
                        byte[] data = byteStream.toByteArray();
                        byteStream.close();
                        scoreStore.setRecord(i, data, 0, data.length);
                    }
                    scoreStore.closeRecordStore();
                } catch (Exception ex) {
                }
                // Leaving through either command ends the run, so the menu no longer offers
                // Continue.
                menuScreen.hasContinue = false;
                setState(0);
                // Brings the canvas back in place of the name box; setState(0) has already
                // switched the canvas to the menu.
                midlet.display.setCurrent(this);
                // checkHighScore builds a new box and new commands for each high score, so these
                // are dropped here.
                okCommand = null;
                cancelCommand = null;
                nameInput = null;
            }
        } else if (command == cancelCommand) {
            nameInput.removeCommand(okCommand);
            nameInput.removeCommand(cancelCommand);
            menuScreen.hasContinue = false;
            setState(0);
            midlet.display.setCurrent(this);
            okCommand = null;
            cancelCommand = null;
            nameInput = null;
        }
    }

    /**
     * Called when fire is pressed on the win screen. A score above the fifth entry opens the name
     * box and leaves the table update to commandAction. Any other score goes straight back to the
     * menu with Continue turned off.
     */
    private void checkHighScore(int score) {
        if (score > this.scoreValues[4]) {
            // Stored so commandAction can insert it once the name arrives.
            this.score = score;
            // At most six characters.
            this.nameInput = new TextBox("Enter Your Name", "", 6, TextField.ANY);
            this.nameInput.setTicker(new Ticker("You Got High Score!"));
            this.okCommand = new Command("OK", Command.OK, 1);
            this.cancelCommand = new Command("CANCEL", Command.CANCEL, 1);
            this.nameInput.addCommand(this.okCommand);
            this.nameInput.addCommand(this.cancelCommand);
            this.nameInput.setCommandListener(this);
            this.midlet.display.setCurrent(this.nameInput);
        } else {
            this.menuScreen.hasContinue = false;
            setState(0);
        }
    }

    /**
     * Fills scoreValues and scoreNames from the SCORE store. On first use it creates five records
     * of 0 and "None", so later setRecord calls on ids 1 to 5 succeed. Any exception is swallowed,
     * leaving whatever the arrays already held.
     */
    public final void loadScores() {
        try {
            this.scoreStore = RecordStore.openRecordStore("SCORE", true);
            if (this.scoreStore.getNumRecords() == 0) {
                ByteArrayOutputStream byteStream = new ByteArrayOutputStream(60);
                DataOutputStream dataStream = new DataOutputStream(byteStream);
                dataStream.writeInt(0);
                dataStream.writeUTF("None");
                dataStream.flush();
                dataStream.close();
                byte[] blankData = byteStream.toByteArray();
                byteStream.close();
                for (int i = 0; i < 5; ++i) {
                    this.scoreValues[i] = 0;
                    this.scoreNames[i] = "None";
                    this.scoreStore.addRecord(blankData, 0, blankData.length);
                }
            } else {
                // Walks record ids from the highest down to 1 and puts each record into slot id -
                // 1. It therefore expects ids 1 to 5, as written on first use.
                for (int i = this.scoreStore.getNextRecordID() - 1; i > 0; --i) {
                    byte[] record = this.scoreStore.getRecord(i);
                    DataInputStream dataStream = new DataInputStream(new ByteArrayInputStream(record, 0, record.length));
                    this.scoreValues[i - 1] = dataStream.readInt();
                    this.scoreNames[i - 1] = dataStream.readUTF();
                    dataStream.close();
                }
            }
            this.scoreStore.closeRecordStore();
        } catch (Exception ex) {
        }
    }

    /**
     * Begins a new run at level 1. setupLevel zeroes the score and lays out the level, setState(5)
     * shows the start overlay and starts the AssetLoader the first time, and updateCamera places
     * the view on the archer.
     */
    public final void startGame() {
        setupLevel(1);
        setState(5);
        updateCamera();
    }

    /**
     * Returns to aiming: the aim goes back to pose 0, the arrow is nocked there, any drag and star
     * burst are cancelled, and state and subState become 1 and 0. setupLevel ends with this call,
     * so it leaves state at 1, and callers that want another state set it afterwards.
     */
    private void resetShot() {
        aimIndex = 0;
        nockArrow();
        touchStartX = -1;
        goldPackAnim = -1;
        state = 1;
        subState = 0;
    }

    /**
     * Reads the saved level and its starting score from the level store, and offers Continue when
     * the level is above 0. On first use it writes a record of 1 and 0 but leaves level and score
     * untouched, so no Continue is offered then. Errors are swallowed.
     */
    public final void loadProgress() {
        try {
            levelStore = RecordStore.openRecordStore("level", true);
            if (levelStore.getNumRecords() == 0) {
                ByteArrayOutputStream byteStream = new ByteArrayOutputStream(60);
                DataOutputStream dataStream = new DataOutputStream(byteStream);
                dataStream.writeInt(1);
                dataStream.writeInt(0);
                dataStream.flush();
                dataStream.close();
                byte[] data = byteStream.toByteArray();
                byteStream.close();
                levelStore.addRecord(data, 0, data.length);
            } else {
                // Reads every record from the last id down to 1. Record 1, the one saveProgress
                // rewrites, is read last, so its values are the ones that remain.
                for (int i = levelStore.getNextRecordID() - 1; i > 0; --i) {
                    byte[] record = levelStore.getRecord(i);
                    DataInputStream dataStream = new DataInputStream(new ByteArrayInputStream(record, 0, record.length));
                    level = dataStream.readInt();
                    score = dataStream.readInt();
                    levelStartScore = score;
                    dataStream.close();
                }
                if (level > 0) {
                    menuScreen.hasContinue = true;
                }
            }
            levelStore.closeRecordStore();
        } catch (Exception ex) {
        }
    }

    /**
     * Writes the current level and the score it began with into record 1, which loadProgress
     * created on first use. A missing record or any other error is swallowed.
     */
    public final void saveProgress() {
        try {
            levelStore = RecordStore.openRecordStore("level", true);
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream(60);
            DataOutputStream dataStream = new DataOutputStream(byteStream);
            dataStream.writeInt(level);
            dataStream.writeInt(levelStartScore);
            dataStream.flush();
            dataStream.close();
            byte[] data = byteStream.toByteArray();
            byteStream.close();
            levelStore.setRecord(1, data, 0, data.length);
            levelStore.closeRecordStore();
        } catch (Exception ex) {
        }
    }

    /**
     * Returns sin(angle) × 16384 for any whole-degree angle by folding it into 0 to 90. Examples:
     * 210 gives -sinTable[30] = -8192, and -30 becomes 330 and also gives -8192. Callers get the
     * cosine as sinScaled(90 - angle).
     */
    private static int sinScaled(int angle) {
        // A negative angle is brought into range: -224 becomes -224 + 360 = 136, and -360 becomes
        // 360, which the fold below maps to 0.
        if (angle < 0) {
            angle = angle % 360 + 360;
        } else if (angle > 360) {
            angle %= 360;
        }
        // Folds by quadrant: 91 to 180 mirror about 90, 181 to 270 are the negatives of angle -
        // 180, and 271 to 360 are the negatives of 360 - angle. So 91 reads sinTable[89] and 360
        // gives -sinTable[0] = 0.
        return angle < 91 ? sinTable[angle] : (angle < 181 ? sinTable[180 - angle] : (angle < 271 ? -sinTable[angle - 180] : -sinTable[360 - angle]));
    }

    /**
     * Returns the direction from (x1, y1) to (x2, y2) in whole degrees on screen axes: 0 to the
     * right, 90 down, 270 up. It takes the smaller of |dx| and |dy| over the larger, finds that
     * ratio's angle in atanTable, then maps it into the right octant and quadrant. Example: from
     * (0, 0) to (100, -50) the ratio is 512, the search gives 27, and the upward y turns that into
     * 333.
     */
    private static int angleBetween(int x1, int y1, int x2, int y2) {
        int dx = Math.abs(x2 - x1);
        int dy = Math.abs(y2 - y1);
        int ratio = 0;
        // ratio is the smaller component over the larger, scaled by 1024, so it lies in 0 to 1024.
        // It stays 0 when either component is 0, and two identical points give angle 0.
        if (dx != 0 && dy != 0) {
            ratio = dx >= dy ? (dy << 10) / dx : (dx << 10) / dy;
        }
        int angle;
        switch (ratio) {
            case 0:
                angle = 0;
                break;
            case 1024:
                angle = 45;
                break;
            default:
                // Each band starts the walk at the first angle whose table value could reach the
                // ratio, which skips most of the scan. For example, ratios of 353 to 543 start at
                // 19, since atanTable[19] is 353.
                if (ratio < 181) {
                    angle = 1;
                } else if (ratio < 353) {
                    angle = 10;
                } else if (ratio < 544) {
                    angle = 19;
                } else if (ratio < 772) {
                    angle = 28;
                } else {
                    angle = 37;
                }
                // Stops at the first angle whose tangent value is at least the ratio, so a ratio
                // between two entries rounds up: 512 lies between 499 at 26 and 522 at 27, and
                // gives 27.
                while (ratio > atanTable[angle]) {
                    angle++;
                }
        }
        // For a direction steeper than 45 degrees the angle was measured from the vertical, so it
        // is turned back into an angle from the horizontal.
        if (dx < dy) {
            angle = 90 - angle;
        }
        // Leftward directions are mirrored into 90 to 180, then upward ones are reflected across
        // the horizontal, which puts the result on the full circle.
        if (x2 < x1) {
            angle = 180 - angle;
        }
        if (y2 < y1) {
            angle = 360 - angle;
        }
        return angle;
    }

    /**
     * Returns the length of the vector from (x1, y1) to (x2, y2) along angle, by dividing the
     * larger component by the matching cosine or sine. Example: dx = 100 and dy = 50 at 27 degrees
     * give (100 << 14) / 14598 = 112, close to the true 111.8.
     */
    private static int projectedDistance(int x1, int y1, int x2, int y2, int angle) {
        // quadrant is 0 or 2 when the angle lies within 45 degrees of horizontal (315 to 44 or 135
        // to 224), and 1 or 3 when it is nearer vertical. The component used is the larger one, so
        // the divisor's size is at least sin 45; a zero divisor is replaced by 1 anyway.
        int quadrant = (angle + 45) % 360 / 90;
        return quadrant != 0 && quadrant != 2 ? Math.abs(((y2 - y1) << 14) / (sinScaled(angle) == 0 ? 1 : sinScaled(angle))) : Math.abs(((x2 - x1) << 14) / (sinScaled(90 - angle) == 0 ? 1 : sinScaled(90 - angle)));
    }

    /**
     * Lays out level newLevel: its world width, gold packs, targets, board or toy, box stacks with
     * apples, pickups and shot count. It loads the images each layout needs and drops some it
     * doesn't, and moves existing Point objects with set where they exist. It then resets the
     * arrow state and nocks a fresh arrow through resetShot. A level number outside 1 to 15 keeps
     * only the common resets, with zero counts and zero shots.
     */
    public final void setupLevel(int newLevel) {
        int i;
        // The view is 320 by 240 while the level is built, so the widths below are multiples of
        // 320. The portrait size is restored at the end.
        viewWidth = 320;
        viewHeight = 240;
        // Ten slots are allocated once and reused by every level; the largest layout uses six.
        if (goldPacks == null) {
            goldPacks = new Point[10];
        }
        boxCount = 0;
        shotsLeft = 0;
        goldPackCount = 0;
        targetCount = 0;
        appleCount = 0;
        showTrajectory = true;
        // Pickup data from an earlier setup of level 15 is dropped on every setup; only level 15's
        // case builds it again.
        if (addArrowPositions != null) {
            addArrowPositions[0] = null;
            addArrowPositions[1] = null;
            addArrowPositions[2] = null;
            addArrowPositions = null;
            addArrowState = null;
            addArrowImages[0] = null;
            addArrowImages[1] = null;
            addArrowImages = null;
        }
        // The twenty stuck-arrow slots are allocated once, and every setup empties them all with
        // -1.
        if (stuckArrowFrames == null) {
            stuckArrowFrames = new byte[20];
            stuckArrowX = new int[stuckArrowFrames.length];
            stuckArrowY = new int[stuckArrowFrames.length];
            stuckArrowClipW = new int[stuckArrowFrames.length];
            stuckArrowClipH = new int[stuckArrowFrames.length];
        }
        for (byte slot = 0; slot < stuckArrowFrames.length; ++slot) {
            stuckArrowFrames[slot] = -1;
        }
        // With lastHitX at -1, the trajectory is not cut short at a stuck arrow from an earlier
        // level.
        lastHitX = -1;
        // trailPower 0 hides the previous shot's path until the first shot of this level.
        trailPower = 0;
        toyImage = null;
        toyPosition = null;
        // All layout y values below are measured from groundY. A gold pack's y is its top, for
        // example groundY - margin - 140 = 170 on level 1.
        groundY = 320;
        effectType = -1;
        switch (newLevel) {
            case 1:
                // Only level 1 starts the score from 0. Every other level keeps the score it is
                // entered with, which becomes levelStartScore at the end of setup.
                score = 0;
                levelStartScore = 0;
                // 320 << 2 = 1280 px.
                levelWidth = viewWidth << 2;
                goldPackCount = 3;
                for (i = 0; i < goldPackCount; ++i) {
                    if (goldPacks[i] == null) {
                        goldPacks[i] = new Point();
                    }
                }
                goldPacks[0].set(150, groundY - margin - 140);
                goldPacks[1].set(450, groundY - margin - 160);
                goldPacks[2].set(650, groundY - margin - 120);
                // The target image is loaded once and kept while consecutive levels use targets. A
                // load error is swallowed and leaves the slot null.
                if (targetImages == null) {
                    targetImages = new Image[1];
                    try {
                        for (i = 0; i < targetImages.length; ++i) {
                            targetImages[i] = Image.createImage("/res/traget" + i + ".png");
                        }
                    } catch (Exception ex) {
                    }
                }
                if (targetPositions == null) {
                    targetPositions = new Point[5];
                    targetHealth = new byte[5];
                }
                targetCount = 1;
                if (targetPositions[0] == null) {
                    // The target stands 10 px above the ground line: its top is groundY minus its
                    // image height minus 10. Level 1 puts it 50 px short of the right edge, at x
                    // 1230.
                    targetPositions[0] = new Point(levelWidth - 50, groundY - targetImages[0].getHeight() - 10);
                } else {
                    targetPositions[0].set(levelWidth - 50, groundY - targetImages[0].getHeight() - 10);
                }
                // Two scoring hits clear this target. A hit outside the rings or in the stand
                // doesn't count.
                targetHealth[0] = 2;
                // Five shots on level 1. Across the levels, shot counts run from 4 (levels 2 and
                // 7) to 15 (level 13).
                shotsLeft = 5;
                boardPosition = null;
                break;
            case 2:
                levelWidth = viewWidth * 5;
                goldPackCount = 6;
                for (i = 0; i < goldPackCount; ++i) {
                    if (goldPacks[i] == null) {
                        goldPacks[i] = new Point();
                    }
                }
                goldPacks[0].set(200, groundY - margin - 140);
                goldPacks[1].set(650, groundY - margin - 160);
                goldPacks[2].set(750, groundY - margin - 120);
                goldPacks[3].set(850, groundY - margin - 100);
                goldPacks[4].set(950, groundY - margin - 80);
                goldPacks[5].set(1200, groundY - margin - 80 - 140);
                if (targetImages == null) {
                    targetImages = new Image[1];
                    try {
                        for (i = 0; i < targetImages.length; ++i) {
                            targetImages[i] = Image.createImage("/res/traget" + i + ".png");
                        }
                    } catch (Exception ex) {
                    }
                }
                if (targetPositions == null) {
                    targetPositions = new Point[5];
                    targetHealth = new byte[5];
                }
                targetCount = 1;
                if (targetPositions[0] == null) {
                    targetPositions[0] = new Point(levelWidth - 185, groundY - targetImages[0].getHeight() - 10);
                } else {
                    targetPositions[0].set(levelWidth - 185, groundY - targetImages[0].getHeight() - 10);
                }
                targetHealth[0] = 2;
                shotsLeft = 4;
                boardPosition = null;
                break;
            case 3:
                levelWidth = viewWidth * 7;
                goldPackCount = 6;
                for (i = 0; i < goldPackCount; ++i) {
                    if (goldPacks[i] == null) {
                        goldPacks[i] = new Point();
                    }
                }
                goldPacks[0].set(200, groundY - margin - 140);
                goldPacks[1].set(650, groundY - margin - 160);
                goldPacks[2].set(750, groundY - margin - 120);
                goldPacks[3].set(850, groundY - margin - 100);
                goldPacks[4].set(950, groundY - margin - 80);
                goldPacks[5].set(1200, groundY - margin - 80 - 140);
                if (targetImages == null) {
                    targetImages = new Image[1];
                    try {
                        for (i = 0; i < targetImages.length; ++i) {
                            targetImages[i] = Image.createImage("/res/traget" + i + ".png");
                        }
                    } catch (Exception ex) {
                    }
                }
                if (targetPositions == null) {
                    targetPositions = new Point[5];
                    targetHealth = new byte[5];
                }
                // Three targets needing one hit each, at x 1000, 1500 and 2000 of a 2240 px level.
                targetCount = 3;
                if (targetPositions[0] == null) {
                    targetPositions[0] = new Point(1000, groundY - targetImages[0].getHeight() - 10);
                } else {
                    targetPositions[0].set(1000, groundY - targetImages[0].getHeight() - 10);
                }
                targetHealth[0] = 1;
                if (targetPositions[1] == null) {
                    targetPositions[1] = new Point(1500, groundY - targetImages[0].getHeight() - 10);
                } else {
                    targetPositions[1].set(1500, groundY - targetImages[0].getHeight() - 10);
                }
                targetHealth[1] = 1;
                if (targetPositions[2] == null) {
                    targetPositions[2] = new Point(2000, groundY - targetImages[0].getHeight() - 10);
                } else {
                    targetPositions[2].set(2000, groundY - targetImages[0].getHeight() - 10);
                }
                targetHealth[2] = 1;
                shotsLeft = 8;
                boardPosition = null;
                break;
            case 4:
                levelWidth = viewWidth * 5;
                goldPackCount = 5;
                for (i = 0; i < goldPackCount; ++i) {
                    if (goldPacks[i] == null) {
                        goldPacks[i] = new Point();
                    }
                }
                goldPacks[0].set(200, groundY - margin - 120);
                goldPacks[1].set(650, groundY - margin - 180);
                goldPacks[2].set(750, groundY - margin - 100);
                goldPacks[3].set(950, groundY - margin - 100);
                goldPacks[4].set(1050, groundY - margin - 120);
                if (targetImages == null) {
                    targetImages = new Image[1];
                    try {
                        for (i = 0; i < targetImages.length; ++i) {
                            targetImages[i] = Image.createImage("/res/traget" + i + ".png");
                        }
                    } catch (Exception ex) {
                    }
                }
                if (targetPositions == null) {
                    targetPositions = new Point[5];
                    targetHealth = new byte[5];
                }
                targetCount = 1;
                if (targetPositions[0] == null) {
                    targetPositions[0] = new Point(levelWidth - 105, groundY - targetImages[0].getHeight() - 10);
                } else {
                    targetPositions[0].set(levelWidth - 105, groundY - targetImages[0].getHeight() - 10);
                }
                targetHealth[0] = 3;
                shotsLeft = 5;
                // The board's five images are loaded together when first needed. Part 0 is the
                // top, parts 1 and 2 stack beneath it, and parts 3 and 4 are drawn in front of the
                // arrow by drawLayer(2).
                if (boardImages == null) {
                    try {
                        boardImages = new Image[5];
                        for (i = 0; i < boardImages.length; ++i) {
                            boardImages[i] = Image.createImage("/res/board0/" + i + ".png");
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                // The board stands 80 px left of the target, with its top 180 px above the ground.
                if (boardPosition == null) {
                    boardPosition = new Point(targetPositions[0].x - 80, groundY - 180);
                } else {
                    boardPosition.set(targetPositions[0].x - 80, groundY - 180);
                }
                break;
            case 5:
                levelWidth = viewWidth << 3;
                goldPackCount = 5;
                for (i = 0; i < goldPackCount; ++i) {
                    if (goldPacks[i] == null) {
                        goldPacks[i] = new Point();
                    }
                }
                goldPacks[0].set(250, groundY - margin - 120);
                goldPacks[1].set(850, groundY - margin - 180);
                goldPacks[2].set(1050, groundY - margin - 100);
                goldPacks[3].set(1350, groundY - margin - 100);
                goldPacks[3].set(950, groundY - margin - 100);
                goldPacks[4].set(1050, groundY - margin - 120);
                if (targetImages == null) {
                    targetImages = new Image[1];
                    try {
                        for (i = 0; i < targetImages.length; ++i) {
                            targetImages[i] = Image.createImage("/res/traget" + i + ".png");
                        }
                    } catch (Exception ex) {
                    }
                }
                if (targetPositions == null) {
                    targetPositions = new Point[5];
                    targetHealth = new byte[5];
                }
                targetCount = 3;
                if (targetPositions[0] == null) {
                    targetPositions[0] = new Point(1400, groundY - targetImages[0].getHeight() - 10);
                } else {
                    targetPositions[0].set(1400, groundY - targetImages[0].getHeight() - 10);
                }
                targetHealth[0] = 1;
                if (targetPositions[1] == null) {
                    targetPositions[1] = new Point(1900, groundY - targetImages[0].getHeight() - 10);
                } else {
                    targetPositions[1].set(1900, groundY - targetImages[0].getHeight() - 10);
                }
                targetHealth[1] = 1;
                if (targetPositions[2] == null) {
                    targetPositions[2] = new Point(2400, groundY - targetImages[0].getHeight() - 10);
                } else {
                    targetPositions[2].set(2400, groundY - targetImages[0].getHeight() - 10);
                }
                targetHealth[2] = 1;
                shotsLeft = 5;
                if (boardImages == null) {
                    try {
                        boardImages = new Image[5];
                        for (i = 0; i < boardImages.length; ++i) {
                            boardImages[i] = Image.createImage("/res/board0/" + i + ".png");
                        }
                    } catch (Exception ex) {
                    }
                }
                if (boardPosition == null) {
                    boardPosition = new Point(targetPositions[0].x - 80, groundY - 180);
                } else {
                    boardPosition.set(targetPositions[0].x - 80, groundY - 180);
                }
                break;
            case 6:
                levelWidth = viewWidth * 5;
                goldPackCount = 5;
                for (i = 0; i < goldPackCount; ++i) {
                    if (goldPacks[i] == null) {
                        goldPacks[i] = new Point();
                    }
                }
                goldPacks[0].set(250, groundY - margin - 120);
                goldPacks[1].set(850, groundY - margin - 180);
                goldPacks[2].set(1050, groundY - margin - 100);
                goldPacks[3].set(1150, groundY - margin - 160);
                goldPacks[4].set(1250, groundY - margin - 180);
                if (targetImages == null) {
                    targetImages = new Image[1];
                    try {
                        for (i = 0; i < targetImages.length; ++i) {
                            targetImages[i] = Image.createImage("/res/traget" + i + ".png");
                        }
                    } catch (Exception ex) {
                    }
                }
                if (targetPositions == null) {
                    targetPositions = new Point[5];
                    targetHealth = new byte[5];
                }
                targetCount = 1;
                if (targetPositions[0] == null) {
                    targetPositions[0] = new Point(1470, groundY - targetImages[0].getHeight() - 10);
                } else {
                    targetPositions[0].set(1470, groundY - targetImages[0].getHeight() - 10);
                }
                targetHealth[0] = 3;
                shotsLeft = 5;
                boardPosition = null;
                // The top of every setup clears the toy, so this load runs on each setup of the
                // level. The toy is placed 90 px left of the target with its top 130 px above the
                // ground.
                if (toyImage == null) {
                    try {
                        toyImage = Image.createImage("/res/toy.png");
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                if (toyPosition == null) {
                    toyPosition = new Point(targetPositions[0].x - 90, groundY - 130);
                } else {
                    toyPosition.set(targetPositions[0].x - 90, groundY - 130);
                }
                break;
            case 7:
                levelWidth = viewWidth << 2;
                goldPackCount = 5;
                for (i = 0; i < goldPackCount; ++i) {
                    if (goldPacks[i] == null) {
                        goldPacks[i] = new Point();
                    }
                }
                goldPacks[0].set(250, groundY - margin - 120);
                goldPacks[1].set(850, groundY - margin - 180);
                goldPacks[2].set(1050, groundY - margin - 100);
                goldPacks[3].set(1150, groundY - margin - 160);
                goldPacks[4].set(1250, groundY - margin - 180);
                // Box levels drop the target image and the first two target Points, so a later
                // target level creates them again.
                if (targetImages != null) {
                    targetImages[0] = null;
                    targetImages = null;
                }
                if (targetPositions != null) {
                    targetPositions[0] = null;
                    targetPositions[1] = null;
                }
                shotsLeft = 4;
                targetCount = 0;
                if (boardImages != null) {
                    for (i = 0; i < boardImages.length; ++i) {
                        boardImages[i] = null;
                    }
                    boardImages = null;
                    boardPosition = null;
                }
                toyPosition = null;
                toyImage = null;
                // Both box images and the apple image are loaded together the first time a box
                // level is set up, and kept afterwards.
                if (boxImages == null) {
                    boxImages = new Image[2];
                    try {
                        boxImages[0] = Image.createImage("/res/box0.png");
                        boxImages[1] = Image.createImage("/res/box1.png");
                        appleImage = Image.createImage("/res/apple.png");
                    } catch (Exception ex) {
                    }
                }
                // Room for up to ten stacks and five apples; the per-apple boxHealth array is
                // sized like applePositions.
                if (boxPositions == null) {
                    boxPositions = new Point[10];
                    boxStacks = new byte[10];
                    applePositions = new Point[5];
                    boxHealth = new byte[5];
                }
                // One stack of two boxes, 100 px short of the level's right end.
                boxCount = 1;
                if (boxPositions[0] == null) {
                    boxPositions[0] = new Point(levelWidth - 100, groundY - margin - boxImages[0].getHeight());
                } else {
                    boxPositions[0].set(levelWidth - 100, groundY - margin - boxImages[0].getHeight());
                }
                boxStacks[0] = 2;
                appleCount = boxCount;
                for (i = 0; i < appleCount; ++i) {
                    boxHealth[i] = 1;
                    if (applePositions[i] == null) {
                        // The apple rests on the top box. Each upper box steps up by
                        // boxImages[1]'s height minus 8, so with two boxes the apple's bottom sits
                        // that far above the bottom box's top. From level 8 on, the apple is
                        // placed 1 px lower.
                        applePositions[i] = new Point(boxPositions[i].x + 15, boxPositions[i].y - (boxStacks[i] - 1) * (boxImages[1].getHeight() - 8) - appleImage.getHeight());
                        continue;
                    }
                    applePositions[i].set(boxPositions[i].x + 15, boxPositions[i].y - (boxStacks[i] - 1) * (boxImages[1].getHeight() - 8) - appleImage.getHeight());
                }
                break;
            case 8:
                levelWidth = viewWidth * 5;
                goldPackCount = 5;
                for (i = 0; i < goldPackCount; ++i) {
                    if (goldPacks[i] == null) {
                        goldPacks[i] = new Point();
                    }
                }
                goldPacks[0].set(250, groundY - margin - 100);
                goldPacks[1].set(450, groundY - margin - 160);
                goldPacks[2].set(650, groundY - margin - 120);
                goldPacks[3].set(850, groundY - margin - 160);
                goldPacks[4].set(1150, groundY - margin - 180);
                if (targetImages != null) {
                    targetImages[0] = null;
                    targetImages = null;
                }
                if (targetPositions != null) {
                    targetPositions[0] = null;
                    targetPositions[1] = null;
                }
                shotsLeft = 6;
                targetCount = 0;
                if (boardImages != null) {
                    for (i = 0; i < boardImages.length; ++i) {
                        boardImages[i] = null;
                    }
                    boardImages = null;
                    boardPosition = null;
                }
                if (boxImages == null) {
                    boxImages = new Image[2];
                    try {
                        boxImages[0] = Image.createImage("/res/box0.png");
                        boxImages[1] = Image.createImage("/res/box1.png");
                        appleImage = Image.createImage("/res/apple.png");
                    } catch (Exception ex) {
                    }
                }
                if (boxPositions == null) {
                    boxPositions = new Point[10];
                    boxStacks = new byte[10];
                    applePositions = new Point[5];
                    boxHealth = new byte[5];
                }
                boxCount = 2;
                if (boxPositions[0] == null) {
                    boxPositions[0] = new Point(levelWidth - 223, groundY - margin - boxImages[0].getHeight());
                } else {
                    boxPositions[0].set(levelWidth - 223, groundY - margin - boxImages[0].getHeight());
                }
                boxStacks[0] = 3;
                if (boxPositions[1] == null) {
                    boxPositions[1] = new Point(levelWidth - 123, groundY - margin - boxImages[0].getHeight());
                } else {
                    boxPositions[1].set(levelWidth - 123, groundY - margin - boxImages[0].getHeight());
                }
                boxStacks[1] = 2;
                appleCount = boxCount;
                for (i = 0; i < appleCount; ++i) {
                    boxHealth[i] = 1;
                    if (applePositions[i] == null) {
                        applePositions[i] = new Point(boxPositions[i].x + 15, boxPositions[i].y - (boxStacks[i] - 1) * (boxImages[1].getHeight() - 8) - appleImage.getHeight() + 1);
                        continue;
                    }
                    applePositions[i].set(boxPositions[i].x + 15, boxPositions[i].y - (boxStacks[i] - 1) * (boxImages[1].getHeight() - 8) - appleImage.getHeight() + 1);
                }
                break;
            case 9:
                levelWidth = viewWidth * 5;
                goldPackCount = 5;
                for (i = 0; i < goldPackCount; ++i) {
                    if (goldPacks[i] == null) {
                        goldPacks[i] = new Point();
                    }
                }
                goldPacks[0].set(250, groundY - margin - 100);
                goldPacks[1].set(450, groundY - margin - 160);
                goldPacks[2].set(650, groundY - margin - 120);
                goldPacks[3].set(850, groundY - margin - 160);
                goldPacks[4].set(1150, groundY - margin - 180);
                if (targetImages != null) {
                    targetImages[0] = null;
                    targetImages = null;
                }
                if (targetPositions != null) {
                    targetPositions[0] = null;
                    targetPositions[1] = null;
                }
                shotsLeft = 8;
                targetCount = 0;
                if (boardImages != null) {
                    for (i = 0; i < boardImages.length; ++i) {
                        boardImages[i] = null;
                    }
                    boardImages = null;
                    boardPosition = null;
                }
                if (boxImages == null) {
                    boxImages = new Image[2];
                    try {
                        boxImages[0] = Image.createImage("/res/box0.png");
                        boxImages[1] = Image.createImage("/res/box1.png");
                        appleImage = Image.createImage("/res/apple.png");
                    } catch (Exception ex) {
                    }
                }
                if (boxPositions == null) {
                    boxPositions = new Point[10];
                    boxStacks = new byte[10];
                    applePositions = new Point[5];
                    boxHealth = new byte[5];
                }
                boxCount = 3;
                if (boxPositions[0] == null) {
                    boxPositions[0] = new Point(levelWidth - 300, groundY - margin - boxImages[0].getHeight());
                } else {
                    boxPositions[0].set(levelWidth - 300, groundY - margin - boxImages[0].getHeight());
                }
                boxStacks[0] = 2;
                if (boxPositions[1] == null) {
                    boxPositions[1] = new Point(levelWidth - 197, groundY - margin - boxImages[0].getHeight());
                } else {
                    boxPositions[1].set(levelWidth - 197, groundY - margin - boxImages[0].getHeight());
                }
                boxStacks[1] = 3;
                if (boxPositions[2] == null) {
                    boxPositions[2] = new Point(levelWidth - 97, groundY - margin - boxImages[0].getHeight());
                } else {
                    boxPositions[2].set(levelWidth - 97, groundY - margin - boxImages[0].getHeight());
                }
                boxStacks[2] = 2;
                appleCount = boxCount;
                for (i = 0; i < appleCount; ++i) {
                    boxHealth[i] = 1;
                    if (applePositions[i] == null) {
                        applePositions[i] = new Point(boxPositions[i].x + 15, boxPositions[i].y - (boxStacks[i] - 1) * (boxImages[1].getHeight() - 8) - appleImage.getHeight() + 1);
                        continue;
                    }
                    applePositions[i].set(boxPositions[i].x + 15, boxPositions[i].y - (boxStacks[i] - 1) * (boxImages[1].getHeight() - 8) - appleImage.getHeight() + 1);
                }
                break;
            case 10:
                levelWidth = viewWidth * 5;
                goldPackCount = 5;
                for (i = 0; i < goldPackCount; ++i) {
                    if (goldPacks[i] == null) {
                        goldPacks[i] = new Point();
                    }
                }
                goldPacks[0].set(250, groundY - margin - 120);
                goldPacks[1].set(450, groundY - margin - 140);
                goldPacks[2].set(650, groundY - margin - 160);
                goldPacks[3].set(850, groundY - margin - 180);
                goldPacks[4].set(1150, groundY - margin - 200);
                if (targetImages != null) {
                    targetImages[0] = null;
                    targetImages = null;
                }
                if (targetPositions != null) {
                    targetPositions[0] = null;
                    targetPositions[1] = null;
                }
                shotsLeft = 8;
                targetCount = 0;
                if (boardImages != null) {
                    for (i = 0; i < boardImages.length; ++i) {
                        boardImages[i] = null;
                    }
                    boardImages = null;
                    boardPosition = null;
                }
                if (boxImages == null) {
                    boxImages = new Image[2];
                    try {
                        boxImages[0] = Image.createImage("/res/box0.png");
                        boxImages[1] = Image.createImage("/res/box1.png");
                        appleImage = Image.createImage("/res/apple.png");
                    } catch (Exception ex) {
                    }
                }
                if (boxPositions == null) {
                    boxPositions = new Point[10];
                    boxStacks = new byte[10];
                    applePositions = new Point[5];
                    boxHealth = new byte[5];
                }
                boxCount = 3;
                if (boxPositions[0] == null) {
                    boxPositions[0] = new Point(levelWidth - 204, groundY - margin - boxImages[0].getHeight());
                } else {
                    boxPositions[0].set(levelWidth - 204, groundY - margin - boxImages[0].getHeight());
                }
                boxStacks[0] = 1;
                if (boxPositions[1] == null) {
                    boxPositions[1] = new Point(levelWidth - 158, groundY - margin - boxImages[0].getHeight());
                } else {
                    boxPositions[1].set(levelWidth - 158, groundY - margin - boxImages[0].getHeight());
                }
                boxStacks[1] = 2;
                if (boxPositions[2] == null) {
                    boxPositions[2] = new Point(levelWidth - 112, groundY - margin - boxImages[0].getHeight());
                } else {
                    boxPositions[2].set(levelWidth - 112, groundY - margin - boxImages[0].getHeight());
                }
                boxStacks[2] = 3;
                appleCount = boxCount;
                for (i = 0; i < appleCount; ++i) {
                    boxHealth[i] = 1;
                    if (applePositions[i] == null) {
                        applePositions[i] = new Point(boxPositions[i].x + 15, boxPositions[i].y - (boxStacks[i] - 1) * (boxImages[1].getHeight() - 8) - appleImage.getHeight() + 1);
                        continue;
                    }
                    applePositions[i].set(boxPositions[i].x + 15, boxPositions[i].y - (boxStacks[i] - 1) * (boxImages[1].getHeight() - 8) - appleImage.getHeight() + 1);
                }
                break;
            case 11:
                // 320 × 6 = 1920 px.
                levelWidth = viewWidth * 6;
                goldPackCount = 5;
                for (i = 0; i < goldPackCount; ++i) {
                    if (goldPacks[i] == null) {
                        goldPacks[i] = new Point();
                    }
                }
                goldPacks[0].set(300, groundY - margin - 120);
                goldPacks[1].set(500, groundY - margin - 140);
                goldPacks[2].set(700, groundY - margin - 160);
                goldPacks[3].set(900, groundY - margin - 180);
                goldPacks[4].set(1200, groundY - margin - 200);
                if (targetImages != null) {
                    targetImages[0] = null;
                    targetImages = null;
                }
                if (targetPositions != null) {
                    targetPositions[0] = null;
                    targetPositions[1] = null;
                }
                shotsLeft = 8;
                targetCount = 0;
                if (boxImages == null) {
                    boxImages = new Image[2];
                    try {
                        boxImages[0] = Image.createImage("/res/box0.png");
                        boxImages[1] = Image.createImage("/res/box1.png");
                        appleImage = Image.createImage("/res/apple.png");
                    } catch (Exception ex) {
                    }
                }
                if (boxPositions == null) {
                    boxPositions = new Point[10];
                    boxStacks = new byte[10];
                    applePositions = new Point[5];
                    boxHealth = new byte[5];
                }
                boxCount = 1;
                if (boxPositions[0] == null) {
                    boxPositions[0] = new Point(levelWidth - 100, groundY - margin - boxImages[0].getHeight());
                } else {
                    boxPositions[0].set(levelWidth - 100, groundY - margin - boxImages[0].getHeight());
                }
                boxStacks[0] = 2;
                appleCount = boxCount;
                for (i = 0; i < appleCount; ++i) {
                    boxHealth[i] = 1;
                    if (applePositions[i] == null) {
                        applePositions[i] = new Point(boxPositions[i].x + 15, boxPositions[i].y - (boxStacks[i] - 1) * (boxImages[1].getHeight() - 8) - appleImage.getHeight() + 1);
                        continue;
                    }
                    applePositions[i].set(boxPositions[i].x + 15, boxPositions[i].y - (boxStacks[i] - 1) * (boxImages[1].getHeight() - 8) - appleImage.getHeight() + 1);
                }
                if (boardImages == null) {
                    try {
                        boardImages = new Image[5];
                        for (i = 0; i < boardImages.length; ++i) {
                            boardImages[i] = Image.createImage("/res/board0/" + i + ".png");
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                if (boardPosition == null) {
                    // On box levels the board stands 100 px left of the first apple instead of the
                    // target.
                    boardPosition = new Point(applePositions[0].x - 100, groundY - 180);
                } else {
                    boardPosition.set(applePositions[0].x - 100, groundY - 180);
                }
                toyPosition = null;
                toyImage = null;
                break;
            case 12:
                levelWidth = viewWidth * 6;
                goldPackCount = 5;
                for (i = 0; i < goldPackCount; ++i) {
                    if (goldPacks[i] == null) {
                        goldPacks[i] = new Point();
                    }
                }
                goldPacks[0].set(300, groundY - margin - 120);
                goldPacks[1].set(500, groundY - margin - 140);
                goldPacks[2].set(700, groundY - margin - 160);
                goldPacks[3].set(900, groundY - margin - 180);
                goldPacks[4].set(1200, groundY - margin - 200);
                if (targetImages != null) {
                    targetImages[0] = null;
                    targetImages = null;
                }
                if (targetPositions != null) {
                    targetPositions[0] = null;
                    targetPositions[1] = null;
                }
                shotsLeft = 10;
                targetCount = 0;
                if (boxImages == null) {
                    boxImages = new Image[2];
                    try {
                        boxImages[0] = Image.createImage("/res/box0.png");
                        boxImages[1] = Image.createImage("/res/box1.png");
                        appleImage = Image.createImage("/res/apple.png");
                    } catch (Exception ex) {
                    }
                }
                if (boxPositions == null) {
                    boxPositions = new Point[10];
                    boxStacks = new byte[10];
                    applePositions = new Point[5];
                    boxHealth = new byte[5];
                }
                boxCount = 1;
                if (boxPositions[0] == null) {
                    boxPositions[0] = new Point(levelWidth - 100, groundY - margin - boxImages[0].getHeight());
                } else {
                    boxPositions[0].set(levelWidth - 100, groundY - margin - boxImages[0].getHeight());
                }
                boxStacks[0] = 2;
                appleCount = boxCount;
                for (i = 0; i < appleCount; ++i) {
                    boxHealth[i] = 1;
                    if (applePositions[i] == null) {
                        applePositions[i] = new Point(boxPositions[i].x + 15, boxPositions[i].y - (boxStacks[i] - 1) * (boxImages[1].getHeight() - 8) - appleImage.getHeight() + 1);
                        continue;
                    }
                    applePositions[i].set(boxPositions[i].x + 15, boxPositions[i].y - (boxStacks[i] - 1) * (boxImages[1].getHeight() - 8) - appleImage.getHeight() + 1);
                }
                boardPosition = null;
                if (toyImage == null) {
                    try {
                        toyImage = Image.createImage("/res/toy.png");
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                if (toyPosition == null) {
                    // On box levels the toy stands 100 px left of the first apple.
                    toyPosition = new Point(applePositions[0].x - 100, groundY - 130);
                } else {
                    toyPosition.set(applePositions[0].x - 100, groundY - 130);
                }
                break;
            case 13:
                levelWidth = viewWidth * 5;
                goldPackCount = 6;
                for (i = 0; i < goldPackCount; ++i) {
                    if (goldPacks[i] == null) {
                        goldPacks[i] = new Point();
                    }
                }
                goldPacks[0].set(300, groundY - margin - 130);
                goldPacks[1].set(500, groundY - margin - 150);
                goldPacks[2].set(700, groundY - margin - 140);
                goldPacks[3].set(900, groundY - margin - 160);
                goldPacks[4].set(1200, groundY - margin - 190);
                goldPacks[5].set(1300, groundY - margin - 180);
                if (targetImages != null) {
                    targetImages[0] = null;
                    targetImages = null;
                }
                targetCount = 0;
                if (targetImages == null) {
                    targetImages = new Image[1];
                    try {
                        for (i = 0; i < targetImages.length; ++i) {
                            targetImages[i] = Image.createImage("/res/traget" + i + ".png");
                        }
                    } catch (Exception ex) {
                    }
                }
                if (targetPositions == null) {
                    targetPositions = new Point[5];
                    targetHealth = new byte[5];
                }
                targetCount = 1;
                if (targetPositions[0] == null) {
                    targetPositions[0] = new Point(levelWidth - 450, groundY - targetImages[0].getHeight() - 10);
                } else {
                    targetPositions[0].set(levelWidth - 450, groundY - targetImages[0].getHeight() - 10);
                }
                targetHealth[0] = 2;
                shotsLeft = 15;
                if (boxImages == null) {
                    boxImages = new Image[2];
                    try {
                        boxImages[0] = Image.createImage("/res/box0.png");
                        boxImages[1] = Image.createImage("/res/box1.png");
                        appleImage = Image.createImage("/res/apple.png");
                    } catch (Exception ex) {
                    }
                }
                if (boxPositions == null) {
                    boxPositions = new Point[10];
                    boxStacks = new byte[10];
                    applePositions = new Point[5];
                    boxHealth = new byte[5];
                }
                boxCount = 1;
                if (boxPositions[0] == null) {
                    boxPositions[0] = new Point(levelWidth - 100, groundY - margin - boxImages[0].getHeight());
                } else {
                    boxPositions[0].set(levelWidth - 100, groundY - margin - boxImages[0].getHeight());
                }
                boxStacks[0] = 2;
                appleCount = boxCount;
                for (i = 0; i < appleCount; ++i) {
                    boxHealth[i] = 1;
                    if (applePositions[i] == null) {
                        applePositions[i] = new Point(boxPositions[i].x + 15, boxPositions[i].y - (boxStacks[i] - 1) * (boxImages[1].getHeight() - 8) - appleImage.getHeight() + 1);
                        continue;
                    }
                    applePositions[i].set(boxPositions[i].x + 15, boxPositions[i].y - (boxStacks[i] - 1) * (boxImages[1].getHeight() - 8) - appleImage.getHeight() + 1);
                }
                toyPosition = null;
                toyImage = null;
                if (boardImages == null) {
                    try {
                        boardImages = new Image[5];
                        for (i = 0; i < boardImages.length; ++i) {
                            boardImages[i] = Image.createImage("/res/board0/" + i + ".png");
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                if (boardPosition == null) {
                    boardPosition = new Point(applePositions[0].x - 100, groundY - 180);
                } else {
                    boardPosition.set(applePositions[0].x - 100, groundY - 180);
                }
                break;
            case 14:
                levelWidth = viewWidth * 5;
                goldPackCount = 6;
                for (i = 0; i < goldPackCount; ++i) {
                    if (goldPacks[i] == null) {
                        goldPacks[i] = new Point();
                    }
                }
                goldPacks[0].set(300, groundY - margin - 130);
                goldPacks[1].set(500, groundY - margin - 150);
                goldPacks[2].set(700, groundY - margin - 140);
                goldPacks[3].set(900, groundY - margin - 160);
                goldPacks[4].set(1200, groundY - margin - 190);
                goldPacks[5].set(1300, groundY - margin - 180);
                if (targetImages != null) {
                    targetImages[0] = null;
                    targetImages = null;
                }
                targetCount = 0;
                if (targetImages == null) {
                    targetImages = new Image[1];
                    try {
                        for (i = 0; i < targetImages.length; ++i) {
                            targetImages[i] = Image.createImage("/res/traget" + i + ".png");
                        }
                    } catch (Exception ex) {
                    }
                }
                if (targetPositions == null) {
                    targetPositions = new Point[5];
                    targetHealth = new byte[5];
                }
                targetCount = 1;
                if (targetPositions[0] == null) {
                    targetPositions[0] = new Point(levelWidth - 163, groundY - targetImages[0].getHeight() - 10);
                } else {
                    targetPositions[0].set(levelWidth - 163, groundY - targetImages[0].getHeight() - 10);
                }
                targetHealth[0] = 2;
                shotsLeft = 10;
                if (boxImages == null) {
                    boxImages = new Image[2];
                    try {
                        boxImages[0] = Image.createImage("/res/box0.png");
                        boxImages[1] = Image.createImage("/res/box1.png");
                        appleImage = Image.createImage("/res/apple.png");
                    } catch (Exception ex) {
                    }
                }
                if (boxPositions == null) {
                    boxPositions = new Point[10];
                    boxStacks = new byte[10];
                    applePositions = new Point[5];
                    boxHealth = new byte[5];
                }
                boxCount = 1;
                if (boxPositions[0] == null) {
                    boxPositions[0] = new Point(levelWidth - 450, groundY - margin - boxImages[0].getHeight());
                } else {
                    boxPositions[0].set(levelWidth - 450, groundY - margin - boxImages[0].getHeight());
                }
                boxStacks[0] = 2;
                appleCount = boxCount;
                for (i = 0; i < appleCount; ++i) {
                    boxHealth[i] = 1;
                    if (applePositions[i] == null) {
                        applePositions[i] = new Point(boxPositions[i].x + 15, boxPositions[i].y - (boxStacks[i] - 1) * (boxImages[1].getHeight() - 8) - appleImage.getHeight() + 1);
                        continue;
                    }
                    applePositions[i].set(boxPositions[i].x + 15, boxPositions[i].y - (boxStacks[i] - 1) * (boxImages[1].getHeight() - 8) - appleImage.getHeight() + 1);
                }
                boardPosition = null;
                if (toyImage == null) {
                    try {
                        toyImage = Image.createImage("/res/toy.png");
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                if (toyPosition == null) {
                    toyPosition = new Point(applePositions[0].x - 100, groundY - 130);
                } else {
                    toyPosition.set(applePositions[0].x - 100, groundY - 130);
                }
                break;
            case 15:
                levelWidth = viewWidth * 9;
                goldPackCount = 6;
                for (i = 0; i < goldPackCount; ++i) {
                    if (goldPacks[i] == null) {
                        goldPacks[i] = new Point();
                    }
                }
                goldPacks[0].set(300, groundY - margin - 130);
                goldPacks[1].set(500, groundY - margin - 150);
                goldPacks[2].set(700, groundY - margin - 140);
                goldPacks[3].set(900, groundY - margin - 160);
                goldPacks[4].set(1200, groundY - margin - 190);
                goldPacks[5].set(1300, groundY - margin - 180);
                if (targetImages != null) {
                    targetImages[0] = null;
                    targetImages = null;
                }
                shotsLeft = 10;
                targetCount = 0;
                if (targetImages == null) {
                    targetImages = new Image[1];
                    try {
                        for (i = 0; i < targetImages.length; ++i) {
                            targetImages[i] = Image.createImage("/res/traget" + i + ".png");
                        }
                    } catch (Exception ex) {
                    }
                }
                if (targetPositions == null) {
                    targetPositions = new Point[5];
                    targetHealth = new byte[5];
                }
                targetCount = 1;
                if (targetPositions[0] == null) {
                    // The target sits at 2880 - 463 = 2417.
                    targetPositions[0] = new Point(levelWidth - 463, groundY - targetImages[0].getHeight() - 10);
                } else {
                    targetPositions[0].set(levelWidth - 463, groundY - targetImages[0].getHeight() - 10);
                }
                targetHealth[0] = 2;
                if (boxImages == null) {
                    boxImages = new Image[2];
                    try {
                        boxImages[0] = Image.createImage("/res/box0.png");
                        boxImages[1] = Image.createImage("/res/box1.png");
                        appleImage = Image.createImage("/res/apple.png");
                    } catch (Exception ex) {
                    }
                }
                if (boxPositions == null) {
                    boxPositions = new Point[10];
                    boxStacks = new byte[10];
                    applePositions = new Point[5];
                    boxHealth = new byte[5];
                }
                boxCount = 3;
                if (boxPositions[0] == null) {
                    // Level 15's stacks stand at x 1567, 2117 and 2717 in a 2880 px level; the
                    // first and third are placed relative to the middle one.
                    boxPositions[0] = new Point(levelWidth - 763 - 550, groundY - margin - boxImages[0].getHeight());
                } else {
                    boxPositions[0].set(levelWidth - 763 - 550, groundY - margin - boxImages[0].getHeight());
                }
                boxStacks[0] = 2;
                if (boxPositions[1] == null) {
                    boxPositions[1] = new Point(levelWidth - 763, groundY - margin - boxImages[0].getHeight());
                } else {
                    boxPositions[1].set(levelWidth - 763, groundY - margin - boxImages[0].getHeight());
                }
                boxStacks[1] = 2;
                if (boxPositions[2] == null) {
                    boxPositions[2] = new Point(levelWidth - 763 + 600, groundY - margin - boxImages[0].getHeight());
                } else {
                    boxPositions[2].set(levelWidth - 763 + 600, groundY - margin - boxImages[0].getHeight());
                }
                boxStacks[2] = 3;
                appleCount = boxCount;
                for (i = 0; i < appleCount; ++i) {
                    boxHealth[i] = 1;
                    if (applePositions[i] == null) {
                        applePositions[i] = new Point(boxPositions[i].x + 15, boxPositions[i].y - (boxStacks[i] - 1) * (boxImages[1].getHeight() - 8) - appleImage.getHeight() + 1);
                        continue;
                    }
                    applePositions[i].set(boxPositions[i].x + 15, boxPositions[i].y - (boxStacks[i] - 1) * (boxImages[1].getHeight() - 8) - appleImage.getHeight() + 1);
                }
                toyPosition = null;
                toyImage = null;
                if (boardImages == null) {
                    try {
                        boardImages = new Image[5];
                        for (i = 0; i < boardImages.length; ++i) {
                            boardImages[i] = Image.createImage("/res/board0/" + i + ".png");
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                if (boardPosition == null) {
                    boardPosition = new Point(applePositions[0].x - 100, groundY - 180);
                } else {
                    boardPosition.set(applePositions[0].x - 100, groundY - 180);
                }
                // The three pickups and their two images are built on every setup of level 15,
                // since the top of setupLevel dropped them.
                if (addArrowPositions == null) {
                    addArrowPositions = new Point[3];
                    addArrowState = new byte[3];
                    try {
                        addArrowImages = new Image[2];
                        addArrowImages[0] = Image.createImage("/res/addArrow0.png");
                        addArrowImages[1] = Image.createImage("/res/addArrow1.png");
                    } catch (Exception ex) {
                    }
                }
                for (i = 0; i < addArrowPositions.length; ++i) {
                    // Each pickup randomly becomes kind 0 (3 extra shots) or kind 1 (5 extra
                    // shots). nextInt() % 2 can be -1, and Math.abs turns that into 1.
                    addArrowState[i] = (byte) Math.abs(random.nextInt() % addArrowImages.length);
                }
                if (addArrowPositions[0] == null) {
                    addArrowPositions[0] = new Point(250, groundY - margin - 150);
                } else {
                    addArrowPositions[0].set(250, groundY - margin - 150);
                }
                if (addArrowPositions[1] == null) {
                    addArrowPositions[1] = new Point(850, groundY - margin - 140);
                } else {
                    addArrowPositions[1].set(850, groundY - margin - 140);
                }
                if (addArrowPositions[2] == null) {
                    addArrowPositions[2] = new Point(1250, groundY - margin - 100);
                } else {
                    addArrowPositions[2].set(1250, groundY - margin - 100);
                }
                break;
        }
        // The arrow sprite, its 69 frame images, the gold pack image and the star sprite are built
        // once for the whole game and reused by later setups.
        if (aimedArrow == null) {
            try {
                aimedArrow = new ArrowSprite(250, 400);
                // The files are numbered from 1 while frame indices start at 0, so frame i comes
                // from image i + 1.
                Sprite[] frameSprites = new Sprite[69];
                arrowFrames = new Image[frameSprites.length];
                for (i = 0; i < frameSprites.length; ++i) {
                    arrowFrames[i] = Image.createImage("/res/arrow/Arrows (" + (i + 1) + ").png");
                    frameSprites[i] = new Sprite(arrowFrames[i]);
                }
                aimedArrow.setFrames(frameSprites);
                goldPackImage = Image.createImage("/res/goldpack.png");
                goldPackWidth = goldPackImage.getWidth();
                goldPackHeight = goldPackImage.getHeight();
                // The star sheet is cut into frames of 50 by 61 px.
                starSprite = new Sprite(Image.createImage("/res/star.png"), 50, 61);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            powerRising = true;
            aimIndex = 0;
        }
        loadArcherFrames();
        // Captures the score the level begins with, for restarts and saves.
        levelStartScore = score;
        // The archer stands 10 px from the left edge, with the top of its layout 100 px above the
        // ground.
        archerBaseX = 10;
        archerBaseY = groundY - 100;
        resetShot();
        System.gc();
        subState = 0;
        this.level = newLevel;
        // Portrait view size is restored now that the level widths are set.
        viewWidth = 240;
        viewHeight = 320;
    }

    /**
     * Loads the 19 archer poses and the apple blast sheet, cut into 100 by 100 px frames, once.
     * setState(5) also calls it. A failure is swallowed and can leave the array partly filled.
     */
    public final void loadArcherFrames() {
        if (archerFrames == null) {
            try {
                archerFrames = new Image[19];
                for (int i = 0; i < archerFrames.length; ++i) {
                    archerFrames[i] = Image.createImage("/res/player/archer (" + i + ").png");
                }
                blastSprite = new Sprite(Image.createImage("/res/appleBlast.png"), 100, 100);
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Switches screens, first preparing what the new state needs. State 0 resets the menu. States
     * 3 and 4 hide the last shot's path, zero the frame count and load their images, and state 5
     * shows the start overlay. The 0, 3 and 4 branches clear keyCommand, so the key that opened
     * the screen doesn't act on it.
     */
    public final void setState(int newState) {
        switch (newState) {
            case 0:
                menuScreen.initMenu();
                keyCommand = 0;
                break;
            case 3:
                trailPower = 0;
                gameOverSelection = 0;
                frameCount = 0;
                if (levelCompleteImage == null) {
                    try {
                        levelCompleteImage = Image.createImage("/res/levelcomplete.png");
                    } catch (Exception ex) {
                    }
                }
                keyCommand = 0;
                break;
            case 4:
                trailPower = 0;
                gameOverSelection = 0;
                frameCount = 0;
                if (gameOverImage == null) {
                    try {
                        gameOverImage = Image.createImage("/res/gameover.png");
                    } catch (Exception ex) {
                    }
                }
                if (levelWon) {
                    if (winImage == null) {
                        try {
                            winImage = Image.createImage("/res/win.png");
                        } catch (Exception ex) {
                        }
                    }
                } else {
                    if (loseImage == null) {
                        try {
                            loseImage = Image.createImage("/res/lose.png");
                            // The loss buttons are created only together with the loss image, on
                            // the first loss; later losses reuse them.
                            tryAgainButton = new Button(viewWidth - 120 >> 1, 196, "/res/tryagain0.png", "/res/tryagain1.png");
                            menuButton = new Button(viewWidth - 67 >> 1, 231, "/res/menu0.png", "/res/menu1.png");
                        } catch (Exception ex) {
                        }
                    }
                    // Every loss vibrates and resets both buttons to state 0.
                    midlet.vibrate();
                    tryAgainButton.state = 0;
                    menuButton.state = 0;
                }
                keyCommand = 0;
                break;
            case 5:
                loading = true;
                if (gameBackground == null) {
                    try {
                        gameBackground = Image.createImage("/res/gamebg0.png");
                    } catch (Exception ex) {
                    }
                }
                // A null pauseImage means the remaining images were never loaded. On that first
                // time, state is set to 5 early, an AssetLoader thread is started, and loading
                // stays true here.
                if (pauseImage == null) {
                    this.state = newState;
                    // Remaining images are loaded in the background
                    new Thread(new AssetLoader(this)).start();
                } else {
                    // Resuming a level that had no shots left restarts it from the score it began
                    // with.
                    if (shotsLeft == 0) {
                        score = levelStartScore;
                        setupLevel(level);
                        updateCamera();
                    }
                    loadArcherFrames();
                    loading = false;
                }
                // This assignment comes after setupLevel, which set state to 1 through resetShot.
                this.state = 5;
                break;
        }
        this.state = newState;
    }

    /**
     * Centres the view on focusX/focusY. It is pinned to 0 at the left and top and to groundY -
     * viewHeight at the bottom. With groundY 320 and viewHeight 320 every vertical branch gives
     * cameraY 0.
     */
    public final void updateCamera() {
        // Keeps the view centred on focusX once the focus is more than half a view from the left
        // edge; nearer the edge, the view is pinned at 0.
        if (focusX < viewWidth >> 1) {
            cameraX = 0;
        } else if (focusX > (levelWidth << 5) - (viewWidth >> 1)) {
            cameraX = (levelWidth << 5) - viewWidth;
        } else {
            cameraX = focusX - (viewWidth >> 1);
        }
        if (focusY < viewHeight >> 1) {
            cameraY = 0;
        } else if (focusY > groundY - (viewHeight >> 1)) {
            cameraY = groundY - viewHeight;
        } else {
            cameraY = focusY - (viewHeight >> 1);
        }
        // Example: cameraX 500 with viewWidth 240 gives 480, so tiles at 480 and 720 cover the
        // view from 500 to 740.
        bgOffsetX = cameraX / viewWidth * viewWidth;
    }

    /**
     * Advances the arrow one tick while it has power and hasn't reached the ground. It computes
     * the position from the launch values, picks the drawn frame, stops the arrow on the ground,
     * and moves the focus with it. Passing levelWidth switches to subState 5, with the camera held
     * at the level's end.
     */
    private void updateFlight() {
        if (launchPower > 0 && !arrowLanded) {
            ++flightTicks;
            prevArrowX = arrowX;
            prevArrowY = arrowY;
            // x = launchX + 2 × power × cos(angle) × t, with the 1 << 14 sine scale shifted out.
            // Example: power 45 at 314 degrees has cos = 11381, so after one tick x has moved (90
            // × 11381) >> 14 = 62 px.
            arrowX = launchX + ((launchPower << 1) * (sinScaled(90 - launchAngle) * flightTicks) >> 14);
            // y adds the same term for sine, plus t² / 2 for gravity; the 10 and the / 10 cancel.
            // At 314 degrees and power 45, the first tick gives (90 × -11786) >> 14 = -65 and 1 /
            // 2 = 0, so the arrow rises 65 px; by t = 20, gravity adds 200 px.
            arrowY = launchY + ((launchPower << 1) * (sinScaled(launchAngle) * flightTicks) >> 14) + (10 * flightTicks * flightTicks / 10 >> 1);
            if (state == 1 && (subState == 3 || subState == 5)) {
                // The drawn frame follows the direction of the last step but may only increase, so
                // the arrow tips nose-down and never swings back up. Directions outside 314..45
                // leave headingFrame at 0, which keeps the current frame.
                arrowAngle = angleBetween(prevArrowX, prevArrowY, arrowX, arrowY);
                int headingFrame = 0;
                if (arrowAngle >= 314 && arrowAngle < 360) {
                    headingFrame = (arrowAngle - 314) / 2;
                } else if (arrowAngle >= 0 && arrowAngle <= 45) {
                    headingFrame = 23 + arrowAngle / 2;
                }
                if (headingFrame > arrowFrame) {
                    arrowFrame = headingFrame;
                }
                aimedArrow.place(arrowX, arrowY, arrowFrame);
            }
            // Landing test: the bottom of the current frame has reached groundY - margin.
            if (aimedArrow.y + aimedArrow.frames[arrowFrame].getHeight() >= groundY - margin) {
                arrowX = aimedArrow.x;
                // Frames 24 to 31, headings of about 2 to 17 degrees down, are laid flat as frame
                // 23. Any other frame keeps its slant and loses 4 px at the bottom through
                // arrowDeltaY.
                if (arrowFrame >= 24 && arrowFrame <= 31) {
                    arrowFrame = 23;
                } else {
                    arrowDeltaY = 4;
                }
                // The arrow is lifted so its bottom sits exactly on groundY - margin. The frame
                // Sprite is moved there too, since a MIDP Sprite's collidesWith works from the
                // Sprite's own position.
                arrowY = (aimedArrow.y = groundY - margin - aimedArrow.frames[arrowFrame].getHeight());
                aimedArrow.frames[arrowFrame].setPosition(aimedArrow.x, aimedArrow.y);
                launchPower = 0;
                arrowLanded = true;
                subState = 4;
                onShotEnded();
            }
            // The focus follows the arrow, 25 px below its top, so the camera tracks the flight.
            focusX = aimedArrow.x;
            focusY = aimedArrow.y + 25;
            // Past the right end the focus is clamped, the camera is set once, and subState 5
            // keeps later frames from moving it. frameCount restarts only on the first crossing,
            // so the off-level banners are timed from that moment.
            if (focusX > levelWidth) {
                focusX = levelWidth;
                updateCamera();
                if (subState == 3) {
                    frameCount = 0;
                }
                subState = 5;
            }
        }
    }

    /**
     * Puts the arrow on the string for the current aimIndex: each pose has its own frame and
     * offset from the archer. The point is then shifted by half the frame's size, plus half the
     * frame number downward. The focus moves to the arrow and the clip trims are cleared.
     */
    private void nockArrow() {
        switch (aimIndex) {
            case 0:
                arrowFrame = 1;
                arrowX = archerBaseX + 33;
                arrowY = archerBaseY + 9;
                break;
            case 1:
                arrowFrame = 4;
                arrowX = archerBaseX + 35;
                arrowY = archerBaseY + 12;
                break;
            case 2:
                arrowFrame = 7;
                arrowX = archerBaseX + 35;
                arrowY = archerBaseY + 16;
                break;
            case 3:
                arrowFrame = 10;
                arrowX = archerBaseX + 37;
                arrowY = archerBaseY + 20;
                break;
            case 4:
                arrowFrame = 11;
                arrowX = archerBaseX + 38;
                arrowY = archerBaseY + 22;
                break;
            case 5:
                arrowFrame = 13;
                arrowX = archerBaseX + 40;
                arrowY = archerBaseY + 25;
                break;
            case 6:
                arrowFrame = 15;
                arrowX = archerBaseX + 42;
                arrowY = archerBaseY + 28;
                break;
            case 7:
                arrowFrame = 18;
                arrowX = archerBaseX + 43;
                arrowY = archerBaseY + 31;
                break;
            case 8:
                arrowFrame = 20;
                arrowX = archerBaseX + 44;
                arrowY = archerBaseY + 34;
                break;
            case 9:
                arrowFrame = 23;
                arrowX = archerBaseX + 47;
                arrowY = archerBaseY + 37;
                break;
            case 10:
                arrowFrame = 25;
                arrowX = archerBaseX + 48;
                arrowY = archerBaseY + 38;
                break;
            case 11:
                arrowFrame = 28;
                arrowX = archerBaseX + 48;
                arrowY = archerBaseY + 39;
                break;
            case 12:
                arrowFrame = 30;
                arrowX = archerBaseX + 49;
                arrowY = archerBaseY + 38;
                break;
            case 13:
                arrowFrame = 32;
                arrowX = archerBaseX + 50;
                arrowY = archerBaseY + 40;
                break;
            case 14:
                arrowFrame = 34;
                arrowX = archerBaseX + 51;
                arrowY = archerBaseY + 41;
                break;
            case 15:
                arrowFrame = 36;
                arrowX = archerBaseX + 52;
                arrowY = archerBaseY + 41;
                break;
            case 16:
                arrowFrame = 38;
                arrowX = archerBaseX + 52;
                arrowY = archerBaseY + 42;
                break;
            case 17:
                arrowFrame = 40;
                arrowX = archerBaseX + 53;
                arrowY = archerBaseY + 43;
                break;
            case 18:
                arrowFrame = 42;
                arrowX = archerBaseX + 54;
                arrowY = archerBaseY + 44;
        }
        arrowX += aimedArrow.frames[arrowFrame].getWidth() >> 1;
        arrowY += (aimedArrow.frames[arrowFrame].getHeight() >> 1) + (arrowFrame >> 1);
        focusY = arrowY;
        focusX = arrowX;
        arrowDeltaY = 0;
        arrowDeltaX = 0;
        aimedArrow.place(arrowX, arrowY, arrowFrame);
    }

    /**
     * True when every target's health and every apple's boxHealth is 0. With no targets and no
     * apples it is true at once.
     */
    private boolean isLevelCleared() {
        boolean cleared = true;
        for (byte i = 0; i < targetCount; ++i) {
            if (targetHealth[i] > 0) {
                cleared = false;
                break;
            }
        }
        for (byte i = 0; i < appleCount; ++i) {
            if (boxHealth[i] > 0) {
                cleared = false;
                break;
            }
        }
        return cleared;
    }

    /**
     * Records the end of one shot: decrements shotsLeft, keeps the arrow in the first free stuck
     * slot, then decides the outcome. A cleared level goes to state 3, or to the win screen on
     * level 15, and running out of shots first goes to the loss screen. When shotsLeft is already
     * 0, nothing happens.
     */
    private void onShotEnded() {
        if (shotsLeft > 0) {
            --shotsLeft;
            // If all 20 slots are taken, the arrow is not kept, but the shot still counts.
            for (byte i = 0; i < stuckArrowFrames.length; ++i) {
                if (stuckArrowFrames[i] == -1) {
                    stuckArrowFrames[i] = (byte) arrowFrame;
                    stuckArrowX[i] = arrowX;
                    stuckArrowY[i] = arrowY;
                    stuckArrowClipW[i] = arrowDeltaX;
                    stuckArrowClipH[i] = arrowDeltaY;
                    lastHitX = arrowX;
                    break;
                }
            }
            // Clearing is checked before the shot count, so a last shot that clears the level wins
            // it.
            if (isLevelCleared()) {
                // Clearing level 15 wins the whole run and skips the level-complete screen.
                if (level == 15) {
                    levelWon = true;
                    setState(4);
                } else {
                    frameCount = 0;
                    setState(3);
                }
            } else if (shotsLeft == 0) {
                frameCount = 0;
                levelWon = false;
                setState(4);
            }
        }
    }

    /**
     * Pushes the stopped arrow 6 px on along arrowAngle and records the push, which drawing then
     * clips off the frame. Example: heading 0 gives arrowDeltaX = (6 × 16384) >> 14 = 6 and
     * arrowDeltaY = 0. An upward heading gives a negative arrowDeltaY, which enlarges the clip
     * height and so cuts nothing at the bottom.
     */
    private void nudgeArrow() {
        arrowDeltaX = 6 * sinScaled(90 - arrowAngle) >> 14;
        arrowDeltaY = 6 * sinScaled(arrowAngle) >> 14;
        aimedArrow.x += arrowDeltaX;
        aimedArrow.y += arrowDeltaY;
    }

    /**
     * Game loop. Each pass acts on keyCommand for the current state, advances the current phase,
     * animates any floating pickups, then repaints and sleeps. All of this happens only while the
     * canvas is 240 px wide; otherwise the pass only repaints. An exception is printed, and the
     * loop carries on with the next frame.
     */
    public final void run() {
        Thread current = Thread.currentThread();
        while (current == gameThread) {
            frameStartTime = System.currentTimeMillis();
            try {
                if (getWidth() == 240) {
                    ++frameCount;
                    // While loading, keys are discarded, but the per-state update below still
                    // runs.
                    if (loading) {
                        keyCommand = 0;
                    } else {
                        switch (state) {
                            case 0:
                                menuScreen.keyPressed(keyCommand);
                                break;
                            case 1:
                                // Select has no use during play and is just cleared.
                                if (keyCommand == keySelect) {
                                    keyCommand = 0;
                                } else if (keyCommand == keyBack) {
                                    switch (subState) {
                                        case 0:
                                        case 1:
                                        case 2:
                                        case 3:
                                        case 4:
                                        case 5:
                                            menuScreen.hasContinue = true;
                                            menuScreen.initMenu();
                                            setState(0);
                                            break;
                                    }
                                    keyCommand = 0;
                                } else if (keyCommand == KEY_NUM2) {
                                    switch (subState) {
                                        case 0:
                                            --aimIndex;
                                            if (aimIndex == -1) {
                                                aimIndex = 0;
                                                powerRising = true;
                                            }
                                            nockArrow();
                                            keyCommand = 0;
                                    }
                                } else if (keyCommand == KEY_NUM8) {
                                    switch (subState) {
                                        case 0:
                                            ++aimIndex;
                                            if (aimIndex == archerFrames.length) {
                                                aimIndex = archerFrames.length - 1;
                                                powerRising = false;
                                            }
                                            nockArrow();
                                            keyCommand = 0;
                                            break;
                                        case 1:
                                        case 2:
                                            focusY += 10;
                                    }
                                } else if (keyCommand == KEY_NUM4) {
                                    switch (subState) {
                                        case 1:
                                        case 4:
                                        case 5:
                                            subState = 2;
                                            break;
                                        case 2:
                                            focusX -= 15;
                                    }
                                    keyCommand = 0;
                                } else if (keyCommand == KEY_NUM6) {
                                    switch (subState) {
                                        case 0:
                                            if (focusX < viewWidth >> 1) {
                                                subState = 1;
                                            }
                                            break;
                                        case 1:
                                            if (focusX < levelWidth - (viewWidth >> 1)) {
                                                focusX += 15;
                                            }
                                            break;
                                        case 2:
                                        case 4:
                                            if (focusX < levelWidth - (viewWidth >> 1)) {
                                                subState = 1;
                                            }
                                    }
                                    keyCommand = 0;
                                } else if (keyCommand == KEY_NUM5) {
                                    switch (subState) {
                                        case 0:
                                            // Holding fire pumps the power up and down
                                            if ((frameCount & 1) == 0) {
                                                // Power changes by 2 only on even frames, so one
                                                // sweep from 0 to 70 takes about 70 frames.
                                                if (powerRising) {
                                                    launchPower += 2;
                                                    // Once power passes 67, it is pinned at 70 and
                                                    // starts falling, and at 0 it rises again.
                                                    // keyCommand isn't cleared in this branch, so
                                                    // pumping continues every other frame until release.
                                                    // keyReleased then fires and caps power at 45.
                                                    if (launchPower > 67) {
                                                        launchPower = 70;
                                                        powerRising = false;
                                                    }
                                                } else {
                                                    launchPower -= 2;
                                                    if (launchPower < 0) {
                                                        launchPower = 0;
                                                        powerRising = true;
                                                    }
                                                }
                                            }
                                            break;
                                        // During either scroll, fire cancels it and goes straight
                                        // back to aiming.
                                        case 1:
                                        case 2:
                                            resetShot();
                                            keyCommand = 0;
                                            break;
                                        case 3:
                                            keyCommand = 0;
                                            break;
                                        // After the arrow has stopped, fire starts the scroll back
                                        // to the archer.
                                        case 4:
                                            launchPower = 0;
                                            subState = 2;
                                            keyCommand = 0;
                                            break;
                                        // After the arrow flew off the right end, fire is accepted
                                        // only after 30 frames. If the flight is still running,
                                        // the shot is recorded now as a level arrow on the ground
                                        // one view width further right, and the drawn frame is put
                                        // back afterwards. A landing sets launchPower to 0, so a
                                        // shot that already landed isn't recorded twice.
                                        case 5:
                                            if (frameCount > 30) {
                                                if (launchPower > 0) {
                                                    launchPower = 0;
                                                    frameCount = 0;
                                                    int realFrame = arrowFrame;
                                                    arrowFrame = 23;
                                                    arrowX = aimedArrow.x + viewWidth;
                                                    arrowY = groundY - margin - aimedArrow.frames[arrowFrame].getHeight();
                                                    onShotEnded();
                                                    arrowFrame = realFrame;
                                                }
                                                focusX = levelWidth;
                                                subState = 2;
                                            }
                                            keyCommand = 0;
                                    }
                                }
                                break;
                            // Level complete: after 50 frames a LevelAdvancer thread is started
                            // and the next level is built. setupLevel leaves state at 1 through
                            // resetShot, so this branch runs once, and subState 1 starts the new
                            // level with a preview scroll.
                            case 3:
                                if (frameCount > 50) {
                                    if (level == 15) {
                                        frameCount = 0;
                                        levelWon = true;
                                        setState(4);
                                    } else {
                                        new LevelAdvancer(this).start();
                                        ++level;
                                        setupLevel(level);
                                        subState = 1;
                                    }
                                }
                                keyCommand = 0;
                                break;
                            // End screen: keys are ignored for the first 20 frames. Fire on a win
                            // opens the high-score check. On a loss, fire either retries the level
                            // from its starting score, going straight to aiming, or goes to the
                            // menu, depending on gameOverSelection. Up and down toggle the
                            // selection.
                            case 4:
                                if (frameCount > 20) {
                                    if (keyCommand == KEY_NUM5) {
                                        if (levelWon) {
                                            checkHighScore(score);
                                            keyCommand = 0;
                                        } else if (gameOverSelection == 0) {
                                            score = levelStartScore;
                                            setupLevel(level);
                                        } else if (gameOverSelection == 1) {
                                            setState(0);
                                        }
                                    } else if (keyCommand == KEY_NUM2 || keyCommand == KEY_NUM8) {
                                        if (gameOverSelection == 0) {
                                            gameOverSelection = 1;
                                        } else if (gameOverSelection == 1) {
                                            gameOverSelection = 0;
                                        }
                                    }
                                }
                                keyCommand = 0;
                                break;
                            // Start overlay: fire begins play, with a preview scroll unless a
                            // level in progress is being resumed at a later phase.
                            case 5:
                                if (keyCommand == KEY_NUM5) {
                                    if (subState == 0) {
                                        subState = 1;
                                    }
                                    state = 1;
                                }
                                keyCommand = 0;
                        }
                    }
                    switch (state) {
                        case 0:
                            menuScreen.updateMenu();
                            break;
                        case 1:
                            switch (subState) {
                                // Preview scroll: 15 px a frame to the right until the focus
                                // reaches levelWidth - viewWidth / 2, which puts the view's right
                                // edge on the level's end.
                                case 1:
                                    if (focusX < levelWidth - (viewWidth >> 1)) {
                                        focusX += 15;
                                    }
                                    break;
                                // Scroll back: 15 px a frame to the left while the focus also
                                // drops 10 px. A fresh shot is nocked once the focus is within
                                // half a view of the left edge.
                                case 2:
                                    focusY += 10;
                                    if (focusX > viewWidth >> 1) {
                                        focusX -= 15;
                                    } else {
                                        resetShot();
                                    }
                                    break;
                                // Flight: the arrow moves, then the hit sweep runs against its new
                                // position, unless it has just landed.
                                case 3:
                                    updateFlight();
                                    if (!arrowLanded) {
                                        // Hit tests run in a fixed order: gold packs, targets,
                                        // board or toy, apples, boxes, pickups. Setting hitTest to
                                        // 50 ends the sweep after the current case. Gold packs and
                                        // pickups end the sweep without stopping the arrow, an
                                        // apple hit lets the box test run in the same tick, and
                                        // every other hit stops the arrow.
                                        for (byte hitTest = 0; hitTest < 6; ++hitTest) {
                                            switch (hitTest) {
                                                case 0:
                                                    for (byte index = 0; index < goldPackCount; ++index) {
                                                        // A pack is tested only while not collected and
                                                        // while its box overlaps the view; only then does
                                                        // the costlier pixel-level collidesWith run.
                                                        if (goldPacks[index].x > 0 && goldPacks[index].x < cameraX + viewWidth && goldPacks[index].x + goldPackWidth > cameraX && goldPacks[index].y + goldPackHeight > cameraY && goldPacks[index].y < cameraY + viewHeight && aimedArrow.frames[arrowFrame].collidesWith(goldPackImage, goldPacks[index].x, goldPacks[index].y, true)) {
                                                            goldPackAnim = 0;
                                                            goldHitX = goldPacks[index].x;
                                                            goldHitY = goldPacks[index].y;
                                                            starSprite.setFrame(0);
                                                            starSprite.setPosition(goldHitX, goldHitY);
                                                            // x = -1 marks the pack as collected for both the
                                                            // hit test and the drawing.
                                                            goldPacks[index].x = -1;
                                                            score += 100;
                                                            midlet.playSound(2);
                                                            hitTest = 50;
                                                            break;
                                                        }
                                                    }
                                                    break;
                                                case 1:
                                                    for (byte index = 0; index < targetCount; ++index) {
                                                        // The target is first screened with a
                                                        // gold-pack-sized box against the view, then tested
                                                        // by pixel collision with the target image.
                                                        if (targetPositions[index] != null && targetPositions[index].x < cameraX + viewWidth && targetPositions[index].x + goldPackWidth > cameraX && targetPositions[index].y + goldPackHeight > cameraY && targetPositions[index].y < cameraY + viewHeight && aimedArrow.frames[arrowFrame].collidesWith(targetImages[0], targetPositions[index].x, targetPositions[index].y, true)) {
                                                            launchPower = 0;
                                                            frameCount = 0;
                                                            int tipY = aimedArrow.y + aimedArrow.frames[arrowFrame].getHeight();
                                                            // tipX and tipY are the right and bottom edges of
                                                            // the arrow frame, taken as the arrow's tip.
                                                            int tipX = aimedArrow.x + aimedArrow.frames[arrowFrame].getWidth();

                                                            // Below the target face the arrow sticks in the stand without scoring
                                                            if (tipY > targetPositions[index].y + 99) {
                                                                // The arrow's right edge is placed 36 px into the
                                                                // target, with no score and no damage.
                                                                aimedArrow.x = targetPositions[index].x + 36 - aimedArrow.frames[arrowFrame].getWidth();
                                                            } else {
                                                                boolean targetFlag = false;

                                                                // A tip more than 32 px in is pulled back, so the
                                                                // arrow stops at the face and tipX 31 picks the
                                                                // ring.
                                                                if (tipX > targetPositions[index].x + 32) {
                                                                    aimedArrow.x = targetPositions[index].x + 32 - aimedArrow.frames[arrowFrame].getWidth();
                                                                    tipX = targetPositions[index].x + 31;
                                                                }

                                                                // The hit height picks the ring layout, the tip depth picks the ring
                                                                if (tipY >= targetPositions[index].y + 10 && tipY <= targetPositions[index].y + 99 - 10) {
                                                                    // The height bands nest: 10 to 89, 14 to 85, 24 to
                                                                    // 75 and 37 to 62 px below the target's top. The
                                                                    // innermost band the tip reaches picks the column
                                                                    // layout. A tip less than 10 or more than 89 px down
                                                                    // uses one wide 100-point column.
                                                                    if (tipY >= targetPositions[index].y + 14 && tipY <= targetPositions[index].y + 99 - 14) {
                                                                        if (tipY >= targetPositions[index].y + 24 && tipY <= targetPositions[index].y + 99 - 24) {
                                                                            if (tipY >= targetPositions[index].y + 37 && tipY <= targetPositions[index].y + 99 - 37) {
                                                                                // Every tip in the 37 to 62 band passes this test,
                                                                                // so the column checks below apply to the whole
                                                                                // band.
                                                                                if (tipY <= targetPositions[index].y + 62 || tipY > targetPositions[index].y + 99 - 62) {
                                                                                    // Innermost-band columns from x + 9: 2 px for 100,
                                                                                    // then 3 px each for 200, 300 and 400, and 5 px for
                                                                                    // the 500 bullseye at 20 to 24. After that come 4 px
                                                                                    // for 400, 3 for 300 and 4 for 100. Example: tipX 22
                                                                                    // and tipY 50 score 500 and set effectType 4.
                                                                                    if (tipX >= targetPositions[index].x + 9 && tipX < targetPositions[index].x + 9 + 2) {
                                                                                        aimedArrow.x = targetPositions[index].x + 9 + 1 - aimedArrow.frames[arrowFrame].getWidth();
                                                                                        score += 100;
                                                                                        effectType = 0;
                                                                                        targetFlag = true;
                                                                                    } else if (tipX >= targetPositions[index].x + 9 + 2 && tipX < targetPositions[index].x + 9 + 2 + 3) {
                                                                                        aimedArrow.x = targetPositions[index].x + 9 + 2 + 2 - aimedArrow.frames[arrowFrame].getWidth();
                                                                                        score += 200;
                                                                                        effectType = 1;
                                                                                        targetFlag = true;
                                                                                    } else if (tipX >= targetPositions[index].x + 9 + 2 + 3 && tipX < targetPositions[index].x + 9 + 2 + 3 + 3) {
                                                                                        // stickOffset picks a random spot inside the ring's
                                                                                        // column for the arrow to stick at.
                                                                                        int stickOffset = Math.abs(random.nextInt() % 3);
                                                                                        aimedArrow.x = targetPositions[index].x + 9 + 2 + 3 + stickOffset - aimedArrow.frames[arrowFrame].getWidth();
                                                                                        score += 300;
                                                                                        effectType = 2;
                                                                                        targetFlag = true;
                                                                                    } else if (tipX >= targetPositions[index].x + 9 + 2 + 3 + 3 && tipX < targetPositions[index].x + 9 + 2 + 3 + 3 + 3) {
                                                                                        int stickOffset = Math.abs(random.nextInt() % 3);
                                                                                        aimedArrow.x = targetPositions[index].x + 9 + 2 + 3 + 3 + stickOffset - aimedArrow.frames[arrowFrame].getWidth();
                                                                                        score += 400;
                                                                                        effectType = 3;
                                                                                        targetFlag = true;
                                                                                    } else if (tipX >= targetPositions[index].x + 9 + 2 + 3 + 3 + 3 && tipX < targetPositions[index].x + 9 + 2 + 3 + 3 + 3 + 5) {
                                                                                        int stickOffset = Math.abs(random.nextInt() % 5);
                                                                                        aimedArrow.x = targetPositions[index].x + 9 + 2 + 3 + 3 + 3 + stickOffset - aimedArrow.frames[arrowFrame].getWidth();
                                                                                        score += 500;
                                                                                        effectType = 4;
                                                                                        targetFlag = true;
                                                                                    } else if (tipX >= targetPositions[index].x + 9 + 2 + 3 + 3 + 3 + 5 && tipX < targetPositions[index].x + 9 + 2 + 3 + 3 + 3 + 5 + 4) {
                                                                                        int stickOffset = Math.abs(random.nextInt() % 4);
                                                                                        aimedArrow.x = targetPositions[index].x + 9 + 2 + 3 + 3 + 3 + 5 + stickOffset - aimedArrow.frames[arrowFrame].getWidth();
                                                                                        score += 400;
                                                                                        effectType = 3;
                                                                                        targetFlag = true;
                                                                                    } else if (tipX >= targetPositions[index].x + 9 + 2 + 3 + 3 + 3 + 5 + 4 && tipX < targetPositions[index].x + 9 + 2 + 3 + 3 + 3 + 5 + 4 + 3) {
                                                                                        aimedArrow.x = targetPositions[index].x + 9 + 2 + 3 + 3 + 3 + 5 + 4 + 2 - aimedArrow.frames[arrowFrame].getWidth();
                                                                                        score += 300;
                                                                                        effectType = 2;
                                                                                        targetFlag = true;
                                                                                    } else if (tipX >= targetPositions[index].x + 9 + 2 + 3 + 3 + 3 + 5 + 4 + 3 && tipX < targetPositions[index].x + 9 + 2 + 3 + 3 + 3 + 5 + 4 + 3 + 4) {
                                                                                        aimedArrow.x = targetPositions[index].x + 9 + 2 + 3 + 3 + 3 + 5 + 4 + 3 + 2 - aimedArrow.frames[arrowFrame].getWidth();
                                                                                        score += 100;
                                                                                        effectType = 0;
                                                                                        targetFlag = true;
                                                                                    }
                                                                                }
                                                                            } else if (tipX >= targetPositions[index].x + 10 && tipX < targetPositions[index].x + 10 + 3) {
                                                                                aimedArrow.x = targetPositions[index].x + 10 + 1 - aimedArrow.frames[arrowFrame].getWidth();
                                                                                score += 100;
                                                                                effectType = 0;
                                                                                targetFlag = true;
                                                                            } else if (tipX >= targetPositions[index].x + 10 + 3 && tipX < targetPositions[index].x + 10 + 3 + 3) {
                                                                                aimedArrow.x = targetPositions[index].x + 10 + 3 + 1 - aimedArrow.frames[arrowFrame].getWidth();
                                                                                score += 200;
                                                                                effectType = 1;
                                                                                targetFlag = true;
                                                                            } else if (tipX >= targetPositions[index].x + 10 + 3 + 3 && tipX < targetPositions[index].x + 10 + 3 + 3 + 11) {
                                                                                int stickOffset = Math.abs(random.nextInt() % 11);
                                                                                aimedArrow.x = targetPositions[index].x + 10 + 3 + 3 + stickOffset - aimedArrow.frames[arrowFrame].getWidth();
                                                                                score += 400;
                                                                                effectType = 3;
                                                                                targetFlag = true;
                                                                            } else if (tipX >= targetPositions[index].x + 10 + 3 + 3 + 11 && tipX < targetPositions[index].x + 10 + 3 + 3 + 11 + 14) {
                                                                                int stickOffset = Math.abs(random.nextInt() % 14);
                                                                                aimedArrow.x = targetPositions[index].x + 10 + 3 + 3 + 11 + stickOffset - aimedArrow.frames[arrowFrame].getWidth();
                                                                                score += 200;
                                                                                effectType = 1;
                                                                                targetFlag = true;
                                                                            }
                                                                        } else if (tipX >= targetPositions[index].x + 11 && tipX < targetPositions[index].x + 11 + 3) {
                                                                            aimedArrow.x = targetPositions[index].x + 11 + 2 - aimedArrow.frames[arrowFrame].getWidth();
                                                                            score += 100;
                                                                            effectType = 0;
                                                                            targetFlag = true;
                                                                        } else if (tipX >= targetPositions[index].x + 11 + 3 && tipX < targetPositions[index].x + 11 + 3 + 3) {
                                                                            aimedArrow.x = targetPositions[index].x + 11 + 3 + 1 - aimedArrow.frames[arrowFrame].getWidth();
                                                                            score += 200;
                                                                            effectType = 1;
                                                                            targetFlag = true;
                                                                        } else if (tipX >= targetPositions[index].x + 11 + 3 + 3 && tipX < targetPositions[index].x + 11 + 3 + 3 + 8) {
                                                                            int stickOffset = Math.abs(random.nextInt() % 8);
                                                                            aimedArrow.x = targetPositions[index].x + 11 + 3 + 3 + stickOffset - aimedArrow.frames[arrowFrame].getWidth();
                                                                            score += 300;
                                                                            effectType = 2;
                                                                            targetFlag = true;
                                                                        } else if (tipX >= targetPositions[index].x + 11 + 3 + 3 + 8 && tipX < targetPositions[index].x + 11 + 3 + 3 + 8 + 4) {
                                                                            int stickOffset = Math.abs(random.nextInt() % 4);
                                                                            aimedArrow.x = targetPositions[index].x + 11 + 3 + 3 + 8 + stickOffset - aimedArrow.frames[arrowFrame].getWidth();
                                                                            score += 200;
                                                                            effectType = 1;
                                                                            targetFlag = true;
                                                                        } else if (tipX >= targetPositions[index].x + 11 + 3 + 3 + 8 + 4 && tipX < targetPositions[index].x + 11 + 3 + 3 + 8 + 4 + 4) {
                                                                            int stickOffset = Math.abs(random.nextInt() % 4);
                                                                            aimedArrow.x = targetPositions[index].x + 11 + 3 + 3 + 8 + 4 + stickOffset - aimedArrow.frames[arrowFrame].getWidth();
                                                                            score += 100;
                                                                            effectType = 0;
                                                                            targetFlag = true;
                                                                        }
                                                                    } else if (tipX >= targetPositions[index].x + 13 && tipX < targetPositions[index].x + 13 + 4) {
                                                                        aimedArrow.x = targetPositions[index].x + 13 + 2 - aimedArrow.frames[arrowFrame].getWidth();
                                                                        score += 100;
                                                                        effectType = 0;
                                                                        targetFlag = true;
                                                                    } else if (tipX >= targetPositions[index].x + 13 + 4 && tipX < targetPositions[index].x + 13 + 4 + 8) {
                                                                        int stickOffset = Math.abs(random.nextInt() % 8);
                                                                        aimedArrow.x = targetPositions[index].x + 13 + 4 + stickOffset - aimedArrow.frames[arrowFrame].getWidth();
                                                                        score += 200;
                                                                        effectType = 1;
                                                                        targetFlag = true;
                                                                    } else if (tipX >= targetPositions[index].x + 13 + 4 + 8 && tipX < targetPositions[index].x + 13 + 4 + 8 + 6) {
                                                                        int stickOffset = Math.abs(random.nextInt() % 6);
                                                                        aimedArrow.x = targetPositions[index].x + 13 + 4 + 8 + stickOffset - aimedArrow.frames[arrowFrame].getWidth();
                                                                        score += 100;
                                                                        effectType = 0;
                                                                        targetFlag = true;
                                                                    }
                                                                } else if (tipX >= targetPositions[index].x + 18 && tipX <= targetPositions[index].x + 18 + 20) {
                                                                    int stickOffset = Math.abs(random.nextInt() % 10);
                                                                    aimedArrow.x = targetPositions[index].x + 18 + stickOffset - aimedArrow.frames[arrowFrame].getWidth();
                                                                    score += 100;
                                                                    effectType = 0;
                                                                    targetFlag = true;
                                                                }

                                                                // A tip left of every column stops the arrow without
                                                                // scoring. A scoring hit takes one from the target's
                                                                // health, never going below 0, and places the pop-up
                                                                // at the target, 20 px above arrowY.
                                                                if (targetFlag) {
                                                                    targetHealth[index]--;
                                                                    if (targetHealth[index] < 0) {
                                                                        targetHealth[index] = 0;
                                                                    }

                                                                    effectX = targetPositions[index].x;
                                                                    effectY = arrowY - 20;
                                                                }
                                                            }

                                                            // Every target hit, scored or not, ends the same
                                                            // way: the arrow is pushed in, its Sprite moved, its
                                                            // position saved and the shot recorded.
                                                            nudgeArrow();
                                                            aimedArrow.frames[arrowFrame].setPosition(aimedArrow.x, aimedArrow.y);
                                                            arrowX = aimedArrow.x;
                                                            arrowY = aimedArrow.y;
                                                            hitTest = 50;
                                                            midlet.playSound(0);
                                                            subState = 4;
                                                            onShotEnded();
                                                            break;
                                                        }
                                                    }
                                                    break;
                                                // Board test, run only while the board overlaps the
                                                // view. An arrow hitting the top part (image 0)
                                                // stops with its tip at most 26 px in, and is moved
                                                // up 10 px if its tip is low or down 8 px if it is
                                                // high. Hitting the lower part (image 2) leaves the
                                                // arrow at a random x along the board.
                                                case 2:
                                                    int boardTipX = aimedArrow.x + aimedArrow.frames[arrowFrame].getWidth();
                                                    if (boardPosition != null) {
                                                        int tipY = aimedArrow.y + aimedArrow.frames[arrowFrame].getHeight();
                                                        if (boardPosition.x < cameraX + viewWidth && boardPosition.x + 38 > cameraX && boardPosition.y + 250 > cameraY && boardPosition.y < cameraY + viewHeight) {
                                                            if (aimedArrow.frames[arrowFrame].collidesWith(boardImages[0], boardPosition.x, boardPosition.y, true)) {
                                                                launchPower = 0;
                                                                if (boardTipX > boardPosition.x + 26) {
                                                                    aimedArrow.x = boardPosition.x + 26 - aimedArrow.frames[arrowFrame].getWidth();
                                                                }
                                                                if (tipY > boardPosition.y + 21) {
                                                                    aimedArrow.y -= 10;
                                                                } else if (tipY < boardPosition.y + 6) {
                                                                    aimedArrow.y += 8;
                                                                }
                                                                nudgeArrow();
                                                                aimedArrow.frames[arrowFrame].setPosition(aimedArrow.x, aimedArrow.y);
                                                                arrowX = aimedArrow.x;
                                                                arrowY = aimedArrow.y;
                                                                hitTest = 50;
                                                                midlet.playSound(0);
                                                                subState = 4;
                                                                onShotEnded();
                                                                break;
                                                            }
                                                            // Reached only when the top part was missed, because
                                                            // a top-part hit breaks out of the switch.
                                                            if (aimedArrow.frames[arrowFrame].collidesWith(boardImages[2], boardPosition.x + 2, boardPosition.y + boardImages[0].getHeight() + boardImages[1].getHeight(), true)) {
                                                                launchPower = 0;
                                                                aimedArrow.x = boardPosition.x - aimedArrow.frames[arrowFrame].getWidth() + 5 + Math.abs(random.nextInt() % (boardImages[0].getWidth() - 5));
                                                                nudgeArrow();
                                                                aimedArrow.frames[arrowFrame].setPosition(aimedArrow.x, aimedArrow.y);
                                                                arrowX = aimedArrow.x;
                                                                arrowY = aimedArrow.y;
                                                                hitTest = 50;
                                                                midlet.playSound(0);
                                                                subState = 4;
                                                                onShotEnded();
                                                            }
                                                        }
                                                        // With a board present, the toy test is skipped.
                                                        break;
                                                    }
                                                    // Toy test: only tips less than 103 px below the
                                                    // toy's top count, and the tip is held to at most 26
                                                    // px in.
                                                    if (toyPosition != null) {
                                                        int tipY = aimedArrow.y + aimedArrow.frames[arrowFrame].getHeight();
                                                        if (tipY < toyPosition.y + 103 && toyPosition.x < cameraX + viewWidth && toyPosition.x + toyImage.getWidth() > cameraX && aimedArrow.frames[arrowFrame].collidesWith(toyImage, toyPosition.x, toyPosition.y, true)) {
                                                            launchPower = 0;
                                                            if (aimedArrow.x + aimedArrow.frames[arrowFrame].getWidth() > toyPosition.x + 26) {
                                                                aimedArrow.x = toyPosition.x + 26 - aimedArrow.frames[arrowFrame].getWidth();
                                                            }
                                                            nudgeArrow();
                                                            aimedArrow.frames[arrowFrame].setPosition(aimedArrow.x, aimedArrow.y);
                                                            arrowX = aimedArrow.x;
                                                            arrowY = aimedArrow.y;
                                                            hitTest = 50;
                                                            midlet.playSound(0);
                                                            subState = 4;
                                                            onShotEnded();
                                                        }
                                                    }
                                                    break;
                                                // A popped apple counts as cleared through
                                                // boxHealth, adds 500 with pop-up 4, and starts the
                                                // blast 31 px left of and 35 px above it. The arrow
                                                // flies on.
                                                case 3:
                                                    for (byte index = 0; index < appleCount; ++index) {
                                                        // Popped apples have x of -1 or -2 and are skipped;
                                                        // the view test uses a 40 by 43 px box.
                                                        if (applePositions[index].x >= 0 && applePositions[index].x < cameraX + viewWidth && applePositions[index].x + 40 > cameraX && applePositions[index].y + 43 > cameraY && applePositions[index].y < cameraY + viewHeight && aimedArrow.frames[arrowFrame].collidesWith(appleImage, applePositions[index].x, applePositions[index].y, true)) {
                                                            boxHealth[index]--;
                                                            if (boxHealth[index] < 0) {
                                                                boxHealth[index] = 0;
                                                            }
                                                            score += 500;
                                                            frameCount = 0;
                                                            effectType = 4;
                                                            effectX = applePositions[index].x;
                                                            effectY = arrowY - 20;
                                                            aimedArrow.frames[arrowFrame].setPosition(aimedArrow.x, aimedArrow.y);
                                                            arrowX = aimedArrow.x;
                                                            arrowY = aimedArrow.y;
                                                            midlet.playSound(0);
                                                            boxHit = true;
                                                            boxHitIndex = index;
                                                            frameCount = 0;
                                                            blastSprite.setFrame(0);
                                                            blastSprite.setPosition(applePositions[index].x - 31, applePositions[index].y - 35);
                                                            applePositions[index].x = -1;
                                                            break;
                                                        }
                                                    }
                                                    break;
                                                // Box test: each stack whose 85 px box overlaps the
                                                // view is checked box by box from the bottom. On
                                                // level 10 only each stack's top box can stop the
                                                // arrow.
                                                case 4:
                                                    int boxTipY = aimedArrow.y + aimedArrow.frames[arrowFrame].getHeight();
                                                    for (byte stack = 0; stack < boxCount; ++stack) {
                                                        if (boxPositions[stack].x < cameraX + viewWidth && boxPositions[stack].x + 85 > cameraX) {
                                                            byte firstBox = 0;
                                                            if (level == 10) {
                                                                firstBox = (byte) (boxStacks[stack] - 1);
                                                            }
                                                            for (byte box = firstBox; box < boxStacks[stack]; ++box) {
                                                                if (box == 0) {
                                                                    if (aimedArrow.frames[arrowFrame].collidesWith(boxImages[0], boxPositions[stack].x, boxPositions[stack].y, true)) {
                                                                        launchPower = 0;
                                                                        if (box == boxStacks[stack] - 1) {
                                                                            // On the top box, the arrow lands on the lid when
                                                                            // this stack's apple was shot this flight, or when
                                                                            // its tip is less than 5 × box + 7 px below that
                                                                            // box's top edge (12 px for box 1). Otherwise, and
                                                                            // on any lower box, it sticks in the stack's left
                                                                            // side with its tip 4 px in.
                                                                            if (boxHit && boxHitIndex == stack || boxTipY > boxPositions[stack].y - box * (boxImages[1].getHeight() - 8) && boxTipY < boxPositions[stack].y - box * (boxImages[1].getHeight() - 13) + 7) {
                                                                                aimedArrow.y = boxPositions[stack].y - box * (boxImages[1].getHeight() - 8) - aimedArrow.frames[arrowFrame].getHeight();
                                                                                if (aimedArrow.x + aimedArrow.frames[arrowFrame].getWidth() > boxPositions[stack].x + boxImages[1].getWidth()) {
                                                                                    aimedArrow.x = boxPositions[stack].x + boxImages[1].getWidth() - aimedArrow.frames[arrowFrame].getWidth() - 4;
                                                                                }
                                                                            } else {
                                                                                aimedArrow.x = boxPositions[stack].x - aimedArrow.frames[arrowFrame].getWidth() + 4;
                                                                            }
                                                                        } else {
                                                                            aimedArrow.x = boxPositions[stack].x - aimedArrow.frames[arrowFrame].getWidth() + 4;
                                                                        }
                                                                        nudgeArrow();
                                                                        aimedArrow.frames[arrowFrame].setPosition(aimedArrow.x, aimedArrow.y);
                                                                        arrowX = aimedArrow.x;
                                                                        arrowY = aimedArrow.y;
                                                                        hitTest = 50;
                                                                        midlet.playSound(0);
                                                                        subState = 4;
                                                                        onShotEnded();
                                                                        // Setting stack to 50 also ends the loop over
                                                                        // stacks once the inner break leaves its boxes.
                                                                        stack = 50;
                                                                        break;
                                                                    }
                                                                } else if (aimedArrow.frames[arrowFrame].collidesWith(boxImages[1], boxPositions[stack].x + 6, boxPositions[stack].y - box * (boxImages[1].getHeight() - 8), true)) {
                                                                    launchPower = 0;
                                                                    if (box == boxStacks[stack] - 1) {
                                                                        if (boxHit && boxHitIndex == stack || boxTipY > boxPositions[stack].y - box * (boxImages[1].getHeight() - 8) && boxTipY < boxPositions[stack].y - box * (boxImages[1].getHeight() - 13) + 7) {
                                                                            aimedArrow.y = boxPositions[stack].y - box * (boxImages[1].getHeight() - 8) - aimedArrow.frames[arrowFrame].getHeight();
                                                                            if (aimedArrow.x + aimedArrow.frames[arrowFrame].getWidth() > boxPositions[stack].x + boxImages[1].getWidth()) {
                                                                                aimedArrow.x = boxPositions[stack].x + boxImages[1].getWidth() - aimedArrow.frames[arrowFrame].getWidth() - 4;
                                                                            }
                                                                        } else {
                                                                            aimedArrow.x = boxPositions[stack].x - aimedArrow.frames[arrowFrame].getWidth() + 4;
                                                                        }
                                                                    } else {
                                                                        aimedArrow.x = boxPositions[stack].x - aimedArrow.frames[arrowFrame].getWidth() + 4;
                                                                    }
                                                                    nudgeArrow();
                                                                    aimedArrow.frames[arrowFrame].setPosition(aimedArrow.x, aimedArrow.y);
                                                                    arrowX = aimedArrow.x;
                                                                    arrowY = aimedArrow.y;
                                                                    hitTest = 50;
                                                                    midlet.playSound(0);
                                                                    subState = 4;
                                                                    onShotEnded();
                                                                    stack = 50;
                                                                    break;
                                                                }
                                                            }
                                                        }
                                                    }
                                                    break;
                                                // Pickup test on level 15: a hit adds 3 or 5 shots
                                                // by kind, raises the state by 10 so the pickup
                                                // floats away, and ends the sweep without stopping
                                                // the arrow.
                                                case 5:
                                                    if (addArrowPositions != null) {
                                                        for (byte pickup = 0; pickup < addArrowPositions.length; ++pickup) {
                                                            if (addArrowState[pickup] >= 0 && addArrowState[pickup] < 10 && addArrowPositions[pickup].x < cameraX + viewWidth && addArrowPositions[pickup].x + addArrowImages[0].getWidth() > cameraX && aimedArrow.frames[arrowFrame].collidesWith(addArrowImages[addArrowState[pickup]], addArrowPositions[pickup].x, addArrowPositions[pickup].y, true)) {
                                                                if (addArrowState[pickup] == 0) {
                                                                    shotsLeft += 3;
                                                                } else if (addArrowState[pickup] == 1) {
                                                                    shotsLeft += 5;
                                                                }
                                                                addArrowState[pickup] = (byte) (10 + addArrowState[pickup]);
                                                                midlet.playSound(2);
                                                                hitTest = 50;
                                                                break;
                                                            }
                                                        }
                                                    }
                                            }
                                        }
                                        // After the sweep the focus is the arrow's top-left,
                                        // replacing the 25 px offset updateFlight set.
                                        focusX = aimedArrow.x;
                                        focusY = aimedArrow.y;
                                    }
                                    // After an apple hit, the pop-up keeps rising 10 px a frame
                                    // during the rest of the flight.
                                    if (boxHit && frameCount < 100 && effectType >= 0) {
                                        effectY -= 10;
                                    }
                                    break;
                                // Arrow at rest: the pop-up rises 5 px a frame for its first 100
                                // frames.
                                case 4:
                                    if (frameCount < 100 && effectType >= 0) {
                                        effectY -= 5;
                                    }
                                    break;
                                // Beyond the end, the flight is still computed, so the arrow can
                                // still land and be recorded; the pop-up rises 10 px a frame.
                                case 5:
                                    updateFlight();
                                    if (frameCount < 100 && effectType >= 0) {
                                        effectY -= 10;
                                    }
                            }
                            // In subState 5 the camera stays where updateFlight left it, at the
                            // level's end.
                            if (subState != 5) {
                                updateCamera();
                            }
                            break;
                        case 3:
                        case 4:
                            if (frameCount < 100 && effectType >= 0) {
                                effectY -= 5;
                            }
                    }
                    // Floating pickups rise 5 px a frame while in view. They are retired with
                    // state 20 once 120 px above the view's top, or as soon as they are off
                    // screen.
                    if (level == 15 && addArrowPositions != null) {
                        for (byte pickup = 0; pickup < addArrowPositions.length; ++pickup) {
                            if (addArrowState[pickup] >= 10 && addArrowState[pickup] < 20) {
                                if (addArrowPositions[pickup].x < cameraX + viewWidth && addArrowPositions[pickup].x + addArrowImages[0].getWidth() > cameraX) {
                                    addArrowPositions[pickup].y -= 5;
                                    if (addArrowPositions[pickup].y + 120 < cameraY) {
                                        addArrowState[pickup] = 20;
                                    }
                                } else {
                                    addArrowState[pickup] = 20;
                                }
                            }
                        }
                    }
                }
                // repaint only requests a paint on the UI thread; paint then reads whatever state
                // this frame left.
                repaint();
                // The loop sleeps a full 50 ms after any frame that took under 50 ms, and does not
                // sleep after a slower one.
                frameStartTime = System.currentTimeMillis() - frameStartTime;
                if (frameStartTime < 50) {
                    Thread.sleep(50);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Redraws the last shot's path as dots 8 px apart by replaying the flight formula with
     * trailPower and trailLaunchAngle, one tick per step. Nothing is drawn for a power of 8 or
     * less. The replay ends at the ground. During flight it stops at the arrow; otherwise it stops
     * where the last shot came to rest or at the view's right edge.
     */
    private void drawTrajectory(Graphics g) {
        trailStep = 0;

        // trailPower doesn't change inside the loop; only the breaks below end it.
        while (trailPower > 8) {
            ++trailStep;

            trailX = launchX + ((trailPower << 1) * (sinScaled(90 - trailLaunchAngle) * trailStep) >> 14);
            // This is updateFlight's formula minus step / 2 and power / 5, so the dots lie a
            // little above the arrow's path: at step 10 with power 40 they are 13 px higher.
            trailY = launchY + ((trailPower << 1) * (sinScaled(trailLaunchAngle) * trailStep) >> 14) + (10 * trailStep * trailStep / 10 >> 1) - (trailStep >> 1) - trailPower / 5;

            // Once the point passes the ground line, the replay stops and the clamped point is not
            // drawn.
            if (trailY > groundY - margin) {
                trailY = groundY - margin;
                break;
            }

            // A segment needs a previous point, so step 1 only records one. A segment is drawn
            // only once its end point lies right of the view's left edge.
            if (trailStep > 1 && trailX > cameraX) {
                trailAngle = angleBetween(lastTrailX, lastTrailY, trailX, trailY);
                trailLength = projectedDistance(lastTrailX, lastTrailY, trailX, trailY, trailAngle);

                // A single tick's segment is capped at 400 px of dots.
                if (trailLength > 400) {
                    trailLength = 400;
                }

                // The first dot sits 0 to 4 px into the segment, set by its length mod 8: a 19 px
                // segment gets dots at 3 and 11, and a 21 px one gets dots at 4, 12 and 20.
                int offset = (trailLength % 8) < 4 ? (trailLength % 8) : 4;

                while (offset < trailLength) {
                    int dotX = lastTrailX + (offset * sinScaled(90 - trailAngle) >> 14);
                    int dotY = lastTrailY + (offset * sinScaled(trailAngle) >> 14);

                    // Each dot is checked against the same stop rule as the whole replay, so the
                    // dots end at the limit and not at the segment's end.
                    if (subState == 3
                        ? (dotX > aimedArrow.x)
                        : ((stuckArrowFrames != null && lastHitX >= 0 && dotX > lastHitX) || (dotX > cameraX + viewWidth))) {
                        break;
                    }

                    // Anchor 3 is HCENTER | VCENTER, which centres each dot image on its point.
                    g.drawImage(trailImage, dotX, dotY, 3);

                    offset += 8;
                }
            }

            lastTrailX = trailX;
            lastTrailY = trailY;

            if (subState == 3) {
                if (trailX > aimedArrow.x) {
                    break;
                }
            } else {
                if ((stuckArrowFrames != null && lastHitX >= 0 && trailX > lastHitX) || (trailX > cameraX + viewWidth)) {
                    break;
                }
            }
        }
    }

    /**
     * Draws the touch aim guide: dots 7 px apart from the drag start toward the finger, twice
     * launchPower long and at most 140 px. pointerDragged sets launchPower to half the drag
     * length, so the line roughly matches the drag: a 100 px drag gives power 50 and dots at 0, 7,
     * ... 98.
     */
    private void drawAimLine(Graphics g, int x1, int y1, int x2, int y2) {
        trailAngle = angleBetween(x1, y1, x2, y2);

        trailLength = launchPower << 1;
        if (trailLength > 140) {
            trailLength = 140;
        }

        int offset = 0;
        while (offset < trailLength) {
            int dotX = x1 + (offset * sinScaled(90 - trailAngle) >> 14);
            int dotY = y1 + (offset * sinScaled(trailAngle) >> 14);

            g.drawImage(dotImage, dotX, dotY, 3);
            offset += 7;
        }
    }

    /**
     * Draws one world layer: 0 gold packs and the star burst, 1 targets, 2 the board with the
     * arrow inside it, 3 the toy, 4 box stacks, 5 apples and their blast, and 6 the level 15
     * pickups. Layers 0 to 3, 5 and 6 skip what lies outside the view's x range; layers 0 to 2
     * also test y.
     */
    private void drawLayer(int layer, Graphics g) {
        switch (layer) {
            case 0:
                for (byte i = 0; i < goldPackCount; ++i) {
                    if (!(goldPacks[i].x <= 0 || goldPacks[i].x >= cameraX + viewWidth
                        || goldPacks[i].x + goldPackWidth <= cameraX
                        || goldPacks[i].y + goldPackHeight <= cameraY
                        || goldPacks[i].y >= cameraY + viewHeight)) {
                        g.drawImage(goldPackImage, goldPacks[i].x, goldPacks[i].y, 20);
                    }
                }
                // The star advances one frame per paint and stops after frame 5, so its speed
                // follows the paint rate, not the game loop.
                if (goldPackAnim >= 0) {
                    starSprite.paint(g);
                    if (starSprite.getFrame() == 5) {
                        goldPackAnim = -1;
                    } else {
                        starSprite.nextFrame();
                    }
                }
                break;
            // Targets are drawn only on the levels whose layouts use them.
            case 1:
                switch (level) {
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 13:
                    case 14:
                    case 15:
                        for (byte i = 0; i < targetCount; ++i) {
                            if (targetPositions[i] != null && targetPositions[i].x < cameraX + viewWidth
                                && targetPositions[i].x + 132 > cameraX
                                && targetPositions[i].y + 245 > cameraY
                                && targetPositions[i].y < cameraY + viewHeight) {
                                g.drawImage(targetImages[0], targetPositions[i].x, targetPositions[i].y, 20);
                            }
                        }
                }
                break;
            case 2:
                if (boardPosition != null && boardPosition.x < cameraX + viewWidth
                    && boardPosition.x + 74 > cameraX
                    && boardPosition.y + 300 > cameraY
                    && boardPosition.y < cameraY + viewHeight) {
                    g.drawImage(boardImages[0], boardPosition.x, boardPosition.y, 20);
                    g.drawImage(boardImages[1], boardPosition.x, boardPosition.y + boardImages[0].getHeight(), 20);
                    g.drawImage(boardImages[2], boardPosition.x + 2, boardPosition.y + boardImages[0].getHeight() + boardImages[1].getHeight(), 20);
                    // The board layer draws the path and the arrow itself, between the board and
                    // its front parts 3 and 4. It sets arrowDrawn so paint doesn't draw the arrow
                    // a second time.
                    if (showTrajectory && (state == 1 || state == 3)) {
                        drawTrajectory(g);
                    }
                    g.setClip(aimedArrow.x, aimedArrow.y, aimedArrow.frames[arrowFrame].getWidth() - arrowDeltaX, aimedArrow.frames[arrowFrame].getHeight() - arrowDeltaY);
                    aimedArrow.draw(g, arrowFrame);
                    g.setClip(cameraX, cameraY, viewWidth, viewHeight);
                    arrowDrawn = true;
                    g.drawImage(boardImages[3], boardPosition.x + boardImages[0].getWidth() - 19, boardPosition.y + boardImages[0].getHeight() - 13, 20);
                    g.drawImage(boardImages[4], boardPosition.x - 46, boardPosition.y + 160, 20);
                }
                break;
            case 3:
                if (toyPosition != null && toyPosition.x < cameraX + viewWidth
                    && toyPosition.x + 74 > cameraX) {
                    g.drawImage(toyImage, toyPosition.x, toyPosition.y, 20);
                }
                break;
            // Stacks are drawn from the last to the first, each from the bottom box up. Upper
            // boxes, 3 px right and stepped up by the box height minus 8, overlap the ones
            // beneath.
            case 4:
                for (byte i = (byte) (boxCount - 1); i >= 0; --i) {
                    if (!(boxPositions[i].x >= cameraX + viewWidth || boxPositions[i].x + boxImages[0].getWidth() <= cameraX)) {
                        byte stack = 0;
                        while (stack < boxStacks[i]) {
                            if (stack == 0) {
                                g.drawImage(boxImages[0], boxPositions[i].x, boxPositions[i].y, 20);
                            } else {
                                g.drawImage(boxImages[1], boxPositions[i].x + 3, boxPositions[i].y - stack * (boxImages[1].getHeight() - 8), 20);
                            }
                            ++stack;
                        }
                    }
                }
                break;
            // One shared blastSprite plays for an apple at -1. After the sprite's last frame, the
            // apple is marked -2 and is no longer drawn.
            case 5:
                for (byte i = 0; i < appleCount; ++i) {
                    if (applePositions[i].x == -1) {
                        blastSprite.paint(g);
                        if (blastSprite.getFrame() == blastSprite.getRawFrameCount() - 1) {
                            applePositions[i].x = -2;
                        } else {
                            blastSprite.nextFrame();
                        }
                    } else if (!(applePositions[i].x < 0 || applePositions[i].x >= cameraX + viewWidth || applePositions[i].x + appleImage.getWidth() <= cameraX)) {
                        g.drawImage(appleImage, applePositions[i].x, applePositions[i].y, 20);
                    }
                }
                break;
            // Only level 15 draws this layer, which needs addArrowPositions to exist. Waiting
            // pickups draw their own kind's image; floating ones (10 or 11) draw the image for
            // state - 10.
            case 6:
                for (byte i = 0; i < addArrowPositions.length; ++i) {
                    if (addArrowState[i] >= 0 && addArrowState[i] < 10) {
                        if (addArrowPositions[i].x < cameraX + viewWidth && addArrowPositions[i].x + addArrowImages[0].getWidth() > cameraX) {
                            g.drawImage(addArrowImages[addArrowState[i]], addArrowPositions[i].x, addArrowPositions[i].y, 20);
                        }
                    } else if (addArrowState[i] >= 10 && addArrowState[i] < 20 && addArrowPositions[i].x < cameraX + viewWidth && addArrowPositions[i].x + addArrowImages[0].getWidth() > cameraX) {
                        g.drawImage(addArrowImages[addArrowState[i] - 10], addArrowPositions[i].x, addArrowPositions[i].y, 20);
                    }
                }
        }
    }

    /**
     * Draws every kept arrow at its resting spot, clipping each one by its saved trims so the tip
     * stays buried. It then restores the view clip and marks the stuck arrows drawn.
     */
    private void drawStuckArrows(Graphics g) {
        for (byte i = 0; i < stuckArrowFrames.length; ++i) {
            if (stuckArrowFrames[i] >= 0) {
                g.setClip(stuckArrowX[i], stuckArrowY[i], aimedArrow.frames[stuckArrowFrames[i]].getWidth() - stuckArrowClipW[i], aimedArrow.frames[stuckArrowFrames[i]].getHeight() - stuckArrowClipH[i]);
                g.drawImage(arrowFrames[stuckArrowFrames[i]], stuckArrowX[i], stuckArrowY[i], 20);
            }
        }
        g.setClip(cameraX, cameraY, viewWidth, viewHeight);
        stuckArrowsDrawn = true;
    }

    /**
     * Draws a screen. A canvas not 240 px wide gets a portrait-only message. Otherwise the sky
     * colour is laid down and the state decides what follows: the menu, the loading screen, or the
     * world drawn through the camera, then the HUD and the overlay for state and subState.
     */
    public final void paint(Graphics g) {
        if (getWidth() != 240) {
            g.setColor(0xffffff);
            g.fillRect(0, 0, getWidth(), getHeight());
            g.setColor(0);
            g.setFont(TextWrap.largeFont);
            TextWrap.drawWrapped("Landscape view is not supported. Please switch back to Portrait view", g, 10, (getHeight() >> 1) - 20, getWidth() - 20, 1);
        } else {
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(0x3c9adf);
            g.fillRect(0, 0, screenWidth, screenHeight);
            switch (state) {
                case 0:
                    menuScreen.paint(g);
                    break;
                case 5:
                    if (loading) {
                        if (menuScreen.backgroundImage != null) {
                            g.drawImage(menuScreen.backgroundImage, 0, 0, 20);
                        }
                        g.drawImage(menuScreen.loadingImage, screenWidth - 108, screenHeight >> 1, 3);
                        g.setColor(0);
                        return;
                    }
                    // once loaded, the level is drawn under the start overlay
                case 1:
                case 2:
                case 3:
                case 4:
                    g.setFont(font);
                    // From here until the translate back, all drawing is in world coordinates and
                    // the clip is the view rectangle.
                    g.translate(-cameraX, -cameraY);
                    g.setClip(cameraX, cameraY, viewWidth, viewHeight);
                    if (gameBackground != null) {
                        // The second tile, viewWidth further right, covers the part of the view
                        // past the first, since cameraX - bgOffsetX is less than viewWidth.
                        g.drawImage(gameBackground, bgOffsetX, groundY - groundOffset, 20);
                        g.drawImage(gameBackground, bgOffsetX + viewWidth, groundY - groundOffset, 20);
                    }
                    // The archer pose follows aimIndex, which stays unchanged while the arrow
                    // flies.
                    g.drawImage(archerFrames[aimIndex], archerBaseX + 8, archerBaseY - 6, 20);
                    // arrowDrawn and stuckArrowsDrawn let levels that must draw the arrow in the
                    // middle of their layers tell the fallback code below to skip it.
                    arrowDrawn = false;
                    stuckArrowsDrawn = false;
                    // The layer order of each level decides what the arrow passes in front of or
                    // behind. For example, levels 7 to 10 draw the boxes, then the path and arrow,
                    // then the stuck arrows, then the apples on top.
                    switch (level) {
                        case 1:
                            drawLayer(0, g);
                            drawLayer(1, g);
                            break;
                        case 2:
                        case 3:
                            drawLayer(0, g);
                            drawLayer(1, g);
                            break;
                        case 4:
                        case 5:
                            drawLayer(0, g);
                            drawLayer(1, g);
                            drawLayer(2, g);
                            break;
                        case 6:
                            drawLayer(0, g);
                            drawLayer(1, g);
                            drawLayer(3, g);
                            break;
                        case 7:
                        case 8:
                        case 9:
                        case 10:
                            drawLayer(0, g);
                            drawLayer(4, g);
                            if (showTrajectory && (state == 1 || state == 3)) {
                                drawTrajectory(g);
                            }
                            g.setClip(aimedArrow.x, aimedArrow.y, aimedArrow.frames[arrowFrame].getWidth() - arrowDeltaX, aimedArrow.frames[arrowFrame].getHeight() - arrowDeltaY);
                            aimedArrow.draw(g, arrowFrame);
                            g.setClip(cameraX, cameraY, viewWidth, viewHeight);
                            arrowDrawn = true;
                            drawStuckArrows(g);
                            drawLayer(5, g);
                            break;
                        // drawLayer(2) draws the arrow only while the board is on screen;
                        // otherwise this block does.
                        case 11:
                            drawLayer(0, g);
                            drawLayer(2, g);
                            drawLayer(4, g);
                            if (!arrowDrawn) {
                                if (showTrajectory && (state == 1 || state == 3)) {
                                    drawTrajectory(g);
                                }
                                g.setClip(aimedArrow.x, aimedArrow.y, aimedArrow.frames[arrowFrame].getWidth() - arrowDeltaX, aimedArrow.frames[arrowFrame].getHeight() - arrowDeltaY);
                                aimedArrow.draw(g, arrowFrame);
                                g.setClip(cameraX, cameraY, viewWidth, viewHeight);
                                arrowDrawn = true;
                                drawStuckArrows(g);
                            }
                            drawLayer(5, g);
                            break;
                        case 12:
                            drawLayer(0, g);
                            drawLayer(3, g);
                            drawLayer(4, g);
                            if (!arrowDrawn) {
                                if (showTrajectory && (state == 1 || state == 3)) {
                                    drawTrajectory(g);
                                }
                                g.setClip(aimedArrow.x, aimedArrow.y, aimedArrow.frames[arrowFrame].getWidth() - arrowDeltaX, aimedArrow.frames[arrowFrame].getHeight() - arrowDeltaY);
                                aimedArrow.draw(g, arrowFrame);
                                g.setClip(cameraX, cameraY, viewWidth, viewHeight);
                                arrowDrawn = true;
                                drawStuckArrows(g);
                            }
                            drawLayer(5, g);
                            break;
                        case 13:
                            drawLayer(0, g);
                            drawLayer(1, g);
                            drawLayer(2, g);
                            drawLayer(4, g);
                            if (!arrowDrawn) {
                                if (showTrajectory && (state == 1 || state == 3)) {
                                    drawTrajectory(g);
                                }
                                g.setClip(aimedArrow.x, aimedArrow.y, aimedArrow.frames[arrowFrame].getWidth() - arrowDeltaX, aimedArrow.frames[arrowFrame].getHeight() - arrowDeltaY);
                                aimedArrow.draw(g, arrowFrame);
                                g.setClip(cameraX, cameraY, viewWidth, viewHeight);
                                arrowDrawn = true;
                                drawStuckArrows(g);
                            }
                            drawLayer(5, g);
                            break;
                        case 14:
                            drawLayer(0, g);
                            drawLayer(1, g);
                            drawLayer(3, g);
                            drawLayer(4, g);
                            if (!arrowDrawn) {
                                if (showTrajectory && (state == 1 || state == 3)) {
                                    drawTrajectory(g);
                                }
                                g.setClip(aimedArrow.x, aimedArrow.y, aimedArrow.frames[arrowFrame].getWidth() - arrowDeltaX, aimedArrow.frames[arrowFrame].getHeight() - arrowDeltaY);
                                aimedArrow.draw(g, arrowFrame);
                                g.setClip(cameraX, cameraY, viewWidth, viewHeight);
                                arrowDrawn = true;
                                drawStuckArrows(g);
                            }
                            drawLayer(5, g);
                            break;
                        case 15:
                            drawLayer(0, g);
                            drawLayer(1, g);
                            drawLayer(2, g);
                            drawLayer(4, g);
                            if (!arrowDrawn) {
                                if (showTrajectory && (state == 1 || state == 3)) {
                                    drawTrajectory(g);
                                }
                                g.setClip(aimedArrow.x, aimedArrow.y, aimedArrow.frames[arrowFrame].getWidth() - arrowDeltaX, aimedArrow.frames[arrowFrame].getHeight() - arrowDeltaY);
                                aimedArrow.draw(g, arrowFrame);
                                g.setClip(cameraX, cameraY, viewWidth, viewHeight);
                                arrowDrawn = true;
                                drawStuckArrows(g);
                            }
                            drawLayer(5, g);
                            drawLayer(6, g);
                    }
                    // Levels whose cases didn't draw them get their stuck arrows and flying arrow
                    // here, on top of every layer.
                    if (!stuckArrowsDrawn) {
                        drawStuckArrows(g);
                    }
                    if (!arrowDrawn) {
                        if (showTrajectory && (state == 1 || state == 3)) {
                            drawTrajectory(g);
                        }
                        g.setClip(aimedArrow.x, aimedArrow.y, aimedArrow.frames[arrowFrame].getWidth() - arrowDeltaX, aimedArrow.frames[arrowFrame].getHeight() - arrowDeltaY);
                        aimedArrow.draw(g, arrowFrame);
                        g.setClip(cameraX, cameraY, viewWidth, viewHeight);
                    }
                    // The pop-up stays up until effectType is set back to -1 by the next release
                    // or setup.
                    if (effectType >= 0) {
                        g.drawImage(hitEffectImages[effectType], effectX, effectY, 20);
                    }
                    // The fill is shown 1 + launchPower px wide inside its frame, for example 46
                    // px at power 45. It is drawn in world coordinates beside the archer, so it
                    // scrolls away with the camera.
                    g.setClip(12, groundY - 129, 1 + launchPower, 12);
                    g.drawImage(powerBarImage, 12, groundY - 129, 20);
                    g.setClip(cameraX, cameraY, viewWidth, viewHeight);
                    g.drawImage(powerBarFrame, 10, groundY - 130, 20);
                    // Back to screen coordinates for the HUD and overlays.
                    g.translate(cameraX, cameraY);
                    g.setClip(0, 0, viewWidth, viewHeight);
                    g.drawImage(hudFrame, 0, 0, 20);
                    g.drawImage(levelIcon, 10, 8, 20);
                    textRenderer.drawText("" + level, g, 68, 5, 0);
                    g.drawImage(scoreIcon, screenWidth - 116, 8, 20);
                    textRenderer.drawText("" + score, g, screenWidth - 53, 5, 0);
                    // Centres the row: 19 px per target, 21 per apple and 17 for the shots icon.
                    // One target and one apple give (240 - 57) >> 1 = 91.
                    hudX = viewWidth - (targetCount * 19 + appleCount * 21 + 17) >> 1;
                    for (byte i = 0; i < targetCount; ++i) {
                        g.drawImage(arrowIcon, hudX + i * 19, 26, 20);
                        textRenderer.drawLabel("" + targetHealth[i], g, hudX + i * 19 + 2, 29, 0);
                    }
                    for (byte i = 0; i < appleCount; ++i) {
                        g.drawImage(appleIcon, hudX + targetCount * 19 + i * 21, 25, 20);
                        textRenderer.drawLabel("" + boxHealth[i], g, hudX + targetCount * 19 + i * 21 + 6, 30, 0);
                    }
                    g.drawImage(movesIcon, hudX + targetCount * 19 + appleCount * 21, 23, 20);
                    textRenderer.drawLabel("" + shotsLeft, g, hudX + targetCount * 19 + appleCount * 21 + 4, 27, 0);
                    // Overlays by state. State 5 shows the start panel: menuBackground when menu
                    // entry 0 is selected, pauseImage otherwise. State 3 shows the level-complete
                    // image after 10 frames, and state 4 shows the win or loss screen after 15.
                    if (state == 5) {
                        if (menuScreen.selectedIndex == 0) {
                            g.drawImage(menuBackground, viewWidth >> 1, viewHeight >> 1, 3);
                        } else {
                            g.drawImage(pauseImage, viewWidth >> 1, viewHeight >> 1, 3);
                        }
                    } else if (state == 2) {
                        return;
                    } else if (state == 3) {
                        if (frameCount > 10) {
                            g.drawImage(levelCompleteImage, viewWidth >> 1, viewHeight >> 1, 3);
                        }
                    } else if (state == 4) {
                        if (frameCount > 15) {
                            if (levelWon) {
                                g.drawImage(winImage, viewWidth >> 1, viewHeight >> 1, 3);
                                if (frameCount > 20) {
                                    g.drawImage(menuBackground, viewWidth >> 1, viewHeight - 50, 3);
                                }
                            } else {
                                g.drawImage(loseImage, viewWidth >> 1, viewHeight >> 1, 3);
                                if (frameCount > 25) {
                                    tryAgainButton.draw(g);
                                    menuButton.draw(g);
                                    // The highlighted button is drawn again in its pressed look by
                                    // setting its state to 1 for that one draw. This is skipped
                                    // while a touch already holds it pressed.
                                    switch (gameOverSelection) {
                                        case 0:
                                            if (tryAgainButton.state == 0) {
                                                tryAgainButton.state = 1;
                                                tryAgainButton.draw(g);
                                                tryAgainButton.state = 0;
                                            }
                                            break;
                                        case 1:
                                            if (menuButton.state == 0) {
                                                menuButton.state = 1;
                                                menuButton.draw(g);
                                                menuButton.state = 0;
                                            }
                                    }
                                }
                            }
                        }
                    } else {
                        // In play the home button is drawn in every phase. The aim guide is added
                        // during a drag. When the arrow flew off the end while the level is still
                        // not cleared, clearedBanner is added, followed later by retryBanner.
                        switch (subState) {
                            case 0:
                                if (touchStartX > 0) {
                                    drawAimLine(g, touchStartX, touchStartY, dragX, dragY);
                                }
                                homeButton.draw(g);
                                break;
                            case 1:
                            case 2:
                            case 3:
                            case 4:
                                homeButton.draw(g);
                                break;
                            case 5:
                                if (!isLevelCleared()) {
                                    g.drawImage(clearedBanner, viewWidth >> 1, (viewHeight >> 1) - 10, 3);
                                    if (frameCount > 20) {
                                        g.drawImage(retryBanner, viewWidth >> 1, (viewHeight >> 1) + 20, 3);
                                    }
                                }
                                homeButton.draw(g);
                        }
                    }
            }
        }
    }

    /**
     * Turns a key press into a keyCommand for run(); presses are ignored while loading.
     */
    protected final void keyPressed(int key) {
        if (loading) {
            return;
        }
        // Soft keys are matched by absolute value, so a code and its negative both count. 21 also
        // selects, '#' also goes back and 103 ('g') also fires. Every other key goes through
        // its MIDP game action: UP to '2', LEFT to '4', RIGHT to '6', DOWN to '8', FIRE to '5'.
        if (Math.abs(key) == 6 || Math.abs(key) == 21) {
            keyCommand = keySelect;
        } else if (Math.abs(key) == 7 || key == KEY_POUND) {
            // Back is dropped in the menu while menuScreen.state is 1.
            if (state != 0 || menuScreen.state != 1) {
                keyCommand = keyBack;
            }
        } else if (key == KEY_NUM2) {
            keyCommand = KEY_NUM2;
        } else if (key == KEY_NUM4) {
            keyCommand = KEY_NUM4;
        } else if (key == KEY_NUM5 || key == 103) {
            keyCommand = KEY_NUM5;
        } else if (key == KEY_NUM6) {
            keyCommand = KEY_NUM6;
        } else if (key == KEY_NUM8) {
            keyCommand = KEY_NUM8;
        } else if (key == KEY_STAR) {
            keyCommand = KEY_STAR;
        } else {
            // Other keys go through their game action. Each recursive call hits one of the digit
            // branches above, so the recursion goes only one level deep.
            switch (getGameAction(key)) {
                case UP:
                    keyPressed(KEY_NUM2);
                    break;
                case LEFT:
                    keyPressed(KEY_NUM4);
                    break;
                case RIGHT:
                    keyPressed(KEY_NUM6);
                    break;
                case DOWN:
                    keyPressed(KEY_NUM8);
                    break;
                case FIRE:
                    keyPressed(KEY_NUM5);
            }
        }
    }

    /**
     * Launches a shot when fire is let go while aiming: the angle comes from aimIndex, the power
     * is kept within 8 to 45, and the launch values are copied for the flight and the later path
     * replay. Any release clears keyCommand, which ends held-key repeats in run(). The key
     * argument is not used; only keyCommand decides.
     */
    protected final void keyReleased(int key) {
        if (getWidth() != 240) {
            keyCommand = 0;
        } else {
            if (state == 1 && subState == 0 && keyCommand == KEY_NUM5) {
                // Poses 0 to 8 aim 314 to 354 degrees in steps of 5, and poses 9 to 18 aim 0 to
                // 45. Example: pose 4 gives 334 and frame (334 - 314) / 2 = 10; pose 12 gives 15
                // and frame 23 + 7 = 30.
                if (aimIndex < 9) {
                    launchAngle = 314 + aimIndex * 5;
                } else {
                    launchAngle = (aimIndex - 9) * 5;
                }
                if (launchAngle >= 314 && launchAngle < 360) {
                    arrowFrame = (launchAngle - 314) / 2;
                } else {
                    arrowFrame = 23 + launchAngle / 2;
                }
                // A weak shot is raised to 8 plus a random 0 to 4; power / 8 adds nothing when
                // power is below 8.
                if (launchPower < 8) {
                    launchPower = 8 + Math.abs(random.nextInt() % 5) + launchPower / 8;
                }
                if (launchPower > 45) {
                    launchPower = 45;
                }
                launchX = arrowX;
                launchY = arrowY;
                // Copied so drawTrajectory can redraw this shot's path after it ends, while the
                // next one is aimed.
                trailLaunchAngle = launchAngle;
                trailPower = launchPower;
                boxHit = false;
                flightTicks = 0;
                effectType = -1;
                touchStartX = -1;
                arrowLanded = false;
                midlet.playSound(1);
                subState = 3;
            }
            keyCommand = 0;
        }
    }

    /**
     * Repeat events only clear input in landscape. Held actions repeat in portrait because run()
     * leaves some keyCommand values set until release.
     */
    protected final void keyRepeated(int key) {
        if (getWidth() != 240) {
            keyCommand = 0;
        }
    }

    /**
     * Hiding the canvas during play pauses into the menu with Continue offered; any other state is
     * left as it is.
     */
    protected final void hideNotify() {
        if (state == 1) {
            menuScreen.hasContinue = true;
            menuScreen.initMenu();
            setState(0);
        }
    }

    /**
     * While aiming, a press outside homeButton and left of viewWidth - 100 starts a drag aim. A
     * press in the right 100 px only records pointerDownX, for a swipe. On a loss screen a press
     * picks the button under it.
     */
    protected final void pointerPressed(int x, int y) {
        if (getWidth() != 240) {
            keyCommand = 0;
        } else if (!loading) {
            switch (state) {
                case 0:
                    menuScreen.pointerPressed(x, y);
                    break;
                case 1:
                    switch (subState) {
                        case 0:
                            // Presses on homeButton are left for its release to handle.
                            if (!homeButton.press(x, y)) {
                                if (x < viewWidth - 100) {
                                    touchStartX = x;
                                    touchStartY = y;
                                    dragX = x;
                                    dragY = y;
                                } else {
                                    pointerDownX = x;
                                }
                            }
                            break;
                        case 1:
                        case 2:
                        case 4:
                        case 5:
                            pointerDownX = x;
                            homeButton.press(x, y);
                    }
                    break;
                // Loss screen: pressing a button selects it, so the highlight follows the finger.
                case 4:
                    if (!levelWon) {
                        if (!tryAgainButton.press(x, y)) {
                            if (menuButton.press(x, y)) {
                                gameOverSelection = 1;
                            }
                        } else {
                            gameOverSelection = 0;
                        }
                    }
            }
        }
    }

    /**
     * Releases become keyCommand values for run(). A finished drag fires through keyReleased, a
     * release on homeButton means back, and a tap in the scroll strip acts as fire. On the end
     * screens a release on a button, or anywhere after a win, is fire.
     */
    protected final void pointerReleased(int x, int y) {
        if (getWidth() != 240) {
            keyCommand = 0;
        } else {
            keyCommand = 0;
            if (!loading) {
                switch (state) {
                    case 0:
                        menuScreen.pointerReleased(x, y);
                        break;
                    case 1:
                        switch (subState) {
                            case 0:
                                // On a release outside homeButton that ends a drag, keyCommand is
                                // set to fire and keyReleased launches the shot at once with the
                                // drag's aim and power, then clears keyCommand again. A tap with
                                // no drag fires at a power of 8 to 12 if launchPower is under 8.
                                if (!homeButton.release(x, y)) {
                                    if (touchStartX > 0) {
                                        if (x < viewWidth - 100) {
                                            keyCommand = KEY_NUM5;
                                            keyReleased(keyCommand);
                                        } else {
                                            // Letting go inside the right 100 px cancels the drag
                                            // aim.
                                            touchStartX = 0;
                                            keyCommand = 0;
                                        }
                                    }
                                } else {
                                    keyCommand = keyBack;
                                }
                                break;
                            case 1:
                            case 2:
                            case 4:
                            case 5:
                                if (!homeButton.release(x, y)) {
                                    // A tap outside homeButton acts as fire only if a press was
                                    // recorded and not used up by a swipe.
                                    if (pointerDownX > 0) {
                                        keyCommand = KEY_NUM5;
                                    }
                                } else {
                                    keyCommand = keyBack;
                                }
                        }
                        break;
                    // Any release on the level-complete or start screen becomes fire; on level
                    // complete run() just clears it.
                    case 3:
                        keyCommand = KEY_NUM5;
                        break;
                    case 4:
                        if (levelWon) {
                            keyCommand = KEY_NUM5;
                        } else if (!tryAgainButton.release(x, y)) {
                            if (menuButton.release(x, y)) {
                                keyCommand = KEY_NUM5;
                            }
                        } else {
                            keyCommand = KEY_NUM5;
                        }
                        break;
                    case 5:
                        keyCommand = KEY_NUM5;
                }
            }
        }
    }

    /**
     * Moves the aim during a touch drag, and turns sideways swipes into scroll commands.
     */
    protected final void pointerDragged(int x, int y) {
        if (getWidth() != 240) {
            keyCommand = 0;
        } else if (!loading) {
            switch (state) {
                case 0:
                    menuScreen.pointerDragged(x, y);
                    break;
                case 1:
                    switch (subState) {
                        case 0:
                            if (x < viewWidth - 100) {
                                if (touchStartX > 0) {
                                    dragX = x;
                                    dragY = y;
                                    // The aim is taken from the finger back to the start, like
                                    // pulling a bowstring, so dragging down-left aims up-right.
                                    // Example: start (100, 200) and finger (60, 240) give 315
                                    // degrees, power ((40 << 14) / 11585) >> 1 = 28, and pose (315
                                    // - 314) / 5 = 0.
                                    launchAngle = angleBetween(dragX, dragY, touchStartX, touchStartY);
                                    launchPower = Math.abs(projectedDistance(dragX, dragY, touchStartX, touchStartY, launchAngle)) >> 1;

                                    // Directions from 46 to 313 degrees leave the pose and arrow
                                    // as they were, although dragX, dragY, launchAngle and
                                    // launchPower have already been updated.
                                    if (launchAngle >= 314 && launchAngle < 360) {
                                        aimIndex = (launchAngle - 314) / 5;
                                    } else if (launchAngle >= 0 && launchAngle <= 45) {
                                        aimIndex = 9 + launchAngle / 5;
                                    } else {
                                        return;
                                    }
                                    nockArrow();
                                }
                            } else {
                                // Moving into the right strip ends the drag aim. A swipe of more
                                // than 5 px there scrolls, with a leftward swipe scrolling right
                                // and a rightward one scrolling left, and uses up pointerDownX.
                                touchStartX = 0;
                                if (pointerDownX > 0 && Math.abs(pointerDownX - x) > 5) {
                                    if (x < pointerDownX) {
                                        keyCommand = KEY_NUM6;
                                    } else {
                                        keyCommand = KEY_NUM4;
                                    }
                                    pointerDownX = 0;
                                }
                            }
                            break;
                        case 1:
                        case 2:
                        case 4:
                        case 5:
                            // Outside aiming, a swipe must cover more than 10 px to scroll.
                            if (pointerDownX > 0 && Math.abs(pointerDownX - x) > 10) {
                                if (x < pointerDownX) {
                                    keyCommand = KEY_NUM6;
                                } else {
                                    keyCommand = KEY_NUM4;
                                }
                                pointerDownX = 0;
                            }
                    }
            }
        }
    }

    /**
     * Sets up a full-screen portrait view, the helpers and the menu images, then starts the game
     * thread. margin is assigned before the thread starts, and setupLevel's layouts depend on it.
     */
    public ArcherCanvas(ArcherMidlet midlet) {
        this.setFullScreenMode(true);
        this.midlet = midlet;
        this.screenWidth = this.getWidth();
        this.screenHeight = this.getHeight();
        viewWidth = 240;
        viewHeight = 320;
        this.margin = 10;
        textRenderer = new TextRenderer();
        menuScreen = new MenuScreen(this, textRenderer);
        random = new Random();
        menuScreen.loadImages();
        gameThread = new Thread(this);
        gameThread.start();
    }

    /**
     * Gap in pixels between groundY and the line where arrows, boxes and gold-pack heights are
     * measured from; the constructor sets it to 10.
     */
    private int margin;

}
