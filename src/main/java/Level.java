/*
 * Runs one playable level of an isometric action game on a Java ME Canvas. loadAssets fills the
 * tile, object, item and sprite tables, and resetLevel or restartLevel puts them into their start
 * state and starts a Timer. Every 70 ms the timer leads to run, which asks for a repaint. Each
 * paint first calls updateGame, which advances the hero's physics, collisions, pickups, doors,
 * combat and enemy patrols by measured elapsed time and sorts everything into drawing order; paint
 * then draws the world, floating numbers and the HUD from that state. Key events record the held
 * key and give an instant impulse through handleKey, and updateGame calls handleKey again on every
 * sub-step while the key stays down.
 */
import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The state field drives both update and drawing: 1 is move mode, 5 fight mode, 3 the pause
 * screen, 6 a cleared level, 7 the switch to the next level, and 2 the end of the game, won or
 * lost. updateGame simulates only in states 1 and 5, so in every other state the world stays
 * frozen while paint keeps drawing it. Positions everywhere are fixed-point with 1000 units per
 * tile, so value / 1000 is a tile index and value % 1000 the place inside that tile.
 */
public class Level extends Canvas implements GameScreen, Runnable, CommandListener {
    private AnimatedSprite heroSprites;
    private AnimatedSprite enemySprites;
    /**
     * One row per level object from the enemies table. Column 0 is its kind and base sprite
     * sequence, 1 the start facing flag, 2 to 4 its start tile x, y and z, 5 a route index into
     * enemyRoutes, 6 its patrol axis (0 for x, 1 for y, above 1 for standing still, and for doors
     * the choice of message), 7 a linked item index or -1, and 8 the id that takes its slot in
     * activeList once it is gone, or -1.
     */
    private byte[][] enemyData;
    /**
     * Start positions are tile * 1000 + 500 on x and y, the centre of the tile, and tile * 1000 on
     * z, the floor of its layer.
     */
    private int[][] enemyPos;
    private int enemyCount;
    /**
     * Number of leading rows of enemyData whose kind is below 8. The combat arrays (hit points,
     * damage display, route progress, movement) have only this many slots, so fighting kinds must
     * come before doors and other kinds in the table.
     */
    private int activeEnemyCount;
    /**
     * Length of activeList, fixed by the active_at_start table; it sizes the render sort and
     * bounds every scan of active objects.
     */
    private int activeListSize;
    /**
     * Per-object state: 2 patrols its route, 0 fights the hero, 5 waits after losing him, 3 walks
     * back to its start (for a door it means open), 1 is defeated and 4 stands still after killing
     * the hero. States 1 and 3 no longer block the hero.
     */
    private byte[] enemyState;
    /**
     * True means facing toward smaller coordinates: moves then subtract speed, and it is set when
     * the hero lies at the lower coordinate.
     */
    private boolean[] enemyFacing;
    private int[] enemyTimer;
    private byte[][] enemyRoutes;
    private byte placementMode;
    /**
     * Hit points, refilled per kind on every reset and restart: kind 0 gets 2, kind 2 gets 6, kind
     * 4 gets 25 and kind 6 gets 5.
     */
    private byte[] enemyHp;
    /**
     * showDamage, damageTimer, damageText and damageOffset drive the number drawn over a struck
     * enemy. The text shows while the timer is under 300 ms, raised by damageOffset * 10 pixels;
     * for a defeated enemy the timer keeps running so paint can show its score marker instead.
     */
    private boolean[] showDamage;
    private int[] damageTimer;
    private String[] damageText;
    private int[] damageOffset;
    /**
     * routeStep indexes the current command of the enemy's route; routeTimer holds that command's
     * progress, counted in speed units for walks and in milliseconds for waits.
     */
    private byte[] routeStep;
    private int[] routeTimer;
    private byte[] activeAtStart;
    /**
     * Ids of the objects that block the hero, are sorted for drawing and are updated. It starts as
     * a copy of activeAtStart, and entries are swapped for follow-up ids when an enemy dies or a
     * door opens. The enemy loop stops at the first id that is not a fighting kind, so fighting
     * ids must come first.
     */
    private byte[] activeList;
    private boolean[] enemyMoving;
    /**
     * Each zone row holds a tile x, y and z. zoneFired[i] true means the zone is still armed; it
     * is cleared the first time the hero stands in that tile, so its message shows once.
     */
    private byte[][] triggerZones;
    private boolean[] zoneFired;
    /**
     * Set by resetLevel and restartLevel so that the next simulated step shows the level's opening
     * message once.
     */
    private boolean introPending;
    /**
     * Static, so the images outlive any single Level object; splatterImage is loaded only once,
     * while loading level 1.
     */
    private static Image statusImage = null;
    private static Image splatterImage = null;
    /**
     * Floating damage number over the hero: textShown is cleared once textTimer passes 300 ms of
     * simulated time, and textOffset lifts the text by 0 to 30 pixels.
     */
    private boolean textShown;
    private int textTimer;
    private String textMessage;
    private int textOffset;
    /**
     * The status bar at the bottom is redrawn only while this is set, so every change of score,
     * health, lives or stats must set it or the bar shows stale values.
     */
    private boolean hudDirty;
    /**
     * Makes the pause screen draw only once after pause sets it; paint clears it right after
     * drawing.
     */
    private boolean titleDrawn;

    // attack hit-box: bounds of the hero's offset from the target by the way the strike goes, its
    // reach along that axis and the band across it
    private int minusYReach;
    private int minusYMinX;
    private int minusYMaxX;
    private int plusXReach;
    private int plusXMinY;
    private int plusXMaxY;
    private int minusXReach;
    private int minusXMinY;
    private int minusXMaxY;
    private int plusYReach;
    private int plusYMinX;
    private int plusYMaxX;

    // isometric projection, scaled by 1000
    int[][] isoMatrix;
    /**
     * Level extent in tiles along x, y and z; every index into tileHeights and renderOrderGrid is
     * checked against it or clamped to it.
     */
    byte[] levelSize;
    /**
     * Drawing rank of each x, y cell: the row at which the cell appears in the rendering_order
     * table, or 0 for cells the table does not list.
     */
    int[][] renderOrderGrid;
    /**
     * sortedOrder is scratch space holding one cell rank per drawn thing (slot 0 the hero, then
     * each item, then each activeList entry). sortedDepth receives them as (slot, rank) pairs in
     * rank order, between a sentinel row at each end.
     */
    int[] sortedOrder;
    int[][] sortedDepth;
    /**
     * Indexed [z][y][x]. The low five bits hold the tile shape, 0 meaning empty; shape - 1 is
     * passed to shapeOffset to get the surface height.
     */
    byte[][][] tileHeights;
    /**
     * Velocities in units per second: a step of step ms moves by vel * step / 1000. Horizontal
     * speed is capped at 2000 and vertical at 10000.
     */
    private int velX;
    private int velY;
    private int velZ;
    private int heroX;
    private int heroY;
    private int heroZ;
    private boolean facingLeft;
    /**
     * Respawn point after death. restartLevel sets it to the level start, and fixed checkpoint
     * tiles in updateGame move it.
     */
    private int checkX;
    private int checkY;
    private int checkZ;
    /**
     * Key held down, or 0 when none. updateGame hands it to handleKey on every sub-step, which
     * turns a held key into continuous acceleration.
     */
    private int lastKey;
    /**
     * Number of consecutive sub-steps in which a falling hero hit a wall; from 3 on the wall test
     * is skipped, and the next free step resets it to 0.
     */
    private int stuckCount;
    private boolean keyDown;
    /**
     * Hero position in view coordinates, written by paint and passed as the x position for every
     * showMessage call.
     */
    private int heroOnScreenX;
    private int heroOnScreenY;
    private int sceneFrame;
    /**
     * falling switches on gravity. fallStartZ is the height where the fall or jump began, and
     * landing more than 2000 units below it kills the hero.
     */
    private boolean falling;
    private int fallStartZ;
    private int[] heroStart;
    /**
     * attacking lasts for one swing. attackHit limits each swing to a single test, made on the
     * first enemy found in range while the swing shows frame 1.
     */
    private boolean attacking;
    private boolean attackHit;
    private int levelNumber;
    private int startX;
    private int startY;
    private int startZ;
    Command menuCommand;
    Command resumeCommand;
    private Timer timer;
    /**
     * True while updateGame is running; further calls return at once and the sound toggle is
     * ignored. paint clears it if an exception escapes the update.
     */
    private boolean busy;
    private int savedState;
    /**
     * Points from pickups and kills are collected here and added to the score in the next
     * sub-step, which is where level-ups are checked.
     */
    private int pendingScore;
    /**
     * elapsedTime is wall time minus pauseOffset, the total time spent paused. lastFrameTime is
     * the elapsedTime of the previous update, and -1 before the first one, so a pause never turns
     * into one huge step.
     */
    private long lastFrameTime;
    private long elapsedTime;
    private long pauseOffset;
    private long pauseStart;
    private AnimatedSprite itemSprites;
    private int itemTypeCount;
    /**
     * 1 means the item lies in the level and can be collected, 2 that it was collected. The start
     * value comes from column 1 of the items table, and a defeated enemy whose column 7 names the
     * item sets it to 1.
     */
    private byte[] itemState;
    /**
     * Item screen positions, computed once per reset or restart because items never move.
     */
    private int[] itemScreenX;
    private int[] itemScreenY;
    private byte[][] itemData;
    private int[][] itemPos;
    private ProgressBar healthGauge;
    /**
     * Three-sample ring buffers for the camera; an index of -1 marks an empty history, so the next
     * sample fills every slot.
     */
    private int[] yHistory;
    private int[] xHistory;
    private byte yHistIdx;
    private byte xHistIdx;
    /**
     * Lives count at the last HUD redraw, used to notice a lost life that did not set hudDirty.
     */
    private int lastLives;
    private boolean initialized;

    /**
     * Loads one part of a level for the given level number. restartLevel calls kinds 0 to 10 in
     * order, and that order is required: kind 6 needs enemyCount from kind 3, kind 9 needs
     * levelSize, itemTypeCount and activeListSize from kinds 0, 7 and 3, and kind 10 needs the
     * sprites made by kinds 5, 6 and 7. Kind 2 and any unknown kind do nothing. A garbage
     * collection is requested first, before the previous level's tables are replaced.
     */
    public final void loadAssets(int kind, int level) {
        System.gc();
        switch (kind) {
            case 0: {
                byte[][] tileTable = (byte[][]) BogorsCastle.loadResource("tiles");
                isoMatrix = new int[][]{{12, -6}, {12, 6}, {0, 12}};
                levelSize = (byte[]) BogorsCastle.loadResource("level_dimension" + level);
                heroStart[0] = (levelSize[0] - 1) * 1000;
                heroStart[1] = (levelSize[1] - 1) * 1000;
                heroStart[2] = (levelSize[2] - 1) * 1000;
                // The three tile sheets, the projection and the tile table go to
                // BogorsCastle.loadLevel, whose result becomes the per-layer grid used here for
                // heights, landing and walls.
                tileHeights = BogorsCastle.instance.loadLevel(new String[]{"tiles1.png", "tiles2.png", "tiles3.png"}, isoMatrix, tileTable, level);
                break;
            }
            case 1: {
                triggerZones = (byte[][]) BogorsCastle.loadResource("melodyEvents");
                // A new array starts all false; resetLevel arms every zone by setting it true.
                zoneFired = new boolean[triggerZones.length];
                break;
            }
            case 3: {
                enemyData = (byte[][]) BogorsCastle.loadResource("enemies" + level);
                activeAtStart = (byte[]) BogorsCastle.loadResource("active_at_start" + level);
                activeList = new byte[activeAtStart.length];
                int i;
                enemyCount = enemyData.length;
                activeListSize = activeList.length;
                // Counts the leading rows with a kind below 8 and stops at the first other kind.
                // Example: kinds 0, 2, 6, 8, 9 give 3, so only the first three rows get combat
                // slots.
                for (i = 0; i < enemyCount && enemyData[i][0] < 8; i++) {
                }
                activeEnemyCount = i;
                enemyState = new byte[enemyCount];
                enemyFacing = new boolean[enemyCount];
                enemyPos = new int[enemyCount][3];
                // These arrays have only activeEnemyCount slots, so they must never be indexed
                // with the id of a door or other non-fighting object.
                enemyHp = new byte[activeEnemyCount];
                showDamage = new boolean[activeEnemyCount];
                damageTimer = new int[activeEnemyCount];
                damageText = new String[activeEnemyCount];
                damageOffset = new int[activeEnemyCount];
                routeStep = new byte[activeEnemyCount];
                routeTimer = new int[activeEnemyCount];
                enemyMoving = new boolean[activeEnemyCount];
                enemyRoutes = (byte[][]) BogorsCastle.loadResource("routes");
                break;
            }
            case 4: {
                try {
                    // A missing status image aborts loading with a RuntimeException rather than
                    // leaving statusImage null for the HUD to draw.
                    statusImage = Image.createImage("/status.png");
                } catch (Exception ex) {
                    throw new RuntimeException();
                }
                break;
            }
            case 5: {
                if (level == 1) {
                    // The hero sprites are built only while loading level 1 and are kept for later
                    // levels, because restartLevel runs every kind for each level.
                    heroSprites = new AnimatedSprite(new String[]{"hero1.png", "hero2.png", "hero3.png"}, new int[]{19, 23, 20}, new int[]{30, 30, 20}, 3);
                }
                break;
            }
            case 6: {
                // One animation slot per row of enemyData, so each object can run its own
                // sequence.
                enemySprites = new AnimatedSprite(new String[]{"enemy1.png", "enemy2.png"}, new int[]{23, 38}, new int[]{34, 37}, enemyCount);
                break;
            }
            case 7: {
                itemData = (byte[][]) BogorsCastle.loadResource("items" + level);
                itemTypeCount = itemData.length;
                itemState = new byte[itemTypeCount];
                itemPos = new int[itemTypeCount][3];
                // Item x and y are put at the centre of their tile (tile 3 gives 3500), and z at
                // the floor of the item's layer.
                for (int i = 0; i < itemTypeCount; i++) {
                    for (int j = 0; j < 2; j++) {
                        itemPos[i][j] = itemData[i][j + 2] * 1000 + 500;
                    }
                    itemPos[i][2] = itemData[i][4] * 1000;
                }
                // One slot more than there are items: the extra slot, index itemTypeCount, draws
                // the icons on the pause screen.
                itemSprites = new AnimatedSprite(new String[]{"items1.png"}, new int[]{18}, new int[]{15}, itemTypeCount + 1);
                itemScreenX = new int[itemTypeCount];
                itemScreenY = new int[itemTypeCount];
                break;
            }
            case 8: {
                // Static and loaded once, so later levels and new games reuse the same image.
                if (level == 1 && splatterImage == null) {
                    splatterImage = BogorsCastle.loadImage("/splatter.png");
                }
                break;
            }
            case 9: {
                byte[][] orderTable = (byte[][]) BogorsCastle.loadResource("rendering_order" + level);
                renderOrderGrid = new int[levelSize[0]][];
                for (int i = 0; i < levelSize[0]; i++) {
                    renderOrderGrid[i] = new int[levelSize[1]];
                }
                for (int i = 0; i < orderTable.length; i++) {
                    // Each row of the table names one cell; its row number becomes that cell's
                    // rank, so cells listed later are drawn later.
                    renderOrderGrid[orderTable[i][0]][orderTable[i][1]] = i;
                }
                sortedOrder = new int[itemTypeCount + activeListSize + 1];
                // Two rows more than the sort slots serve as sentinels: row 0 holds (-1, -1) so
                // the swap with index - 1 in updateGame stays in bounds, and the last row holds
                // the highest possible cell rank.
                sortedDepth = new int[itemTypeCount + activeListSize + 3][];
                for (int i = 0; i < sortedDepth.length; i++) {
                    sortedDepth[i] = new int[2];
                }
                sortedDepth[sortedDepth.length - 1][0] = -1;
                sortedDepth[sortedDepth.length - 1][1] = levelSize[0] * levelSize[1] - 1;
                sortedDepth[0][0] = -1;
                sortedDepth[0][1] = -1;
                break;
            }
            case 10: {
                // Animation tables for the three sprite sets. updateGame and handleKey refer to
                // them by index: for the hero, 0 and 1 are idle poses whose parity gives his
                // facing, 2 to 5 walking and airborne poses, 6 and 7 dying and dead, and 9 and 10
                // the two swings.
                heroSprites.setSequences(new byte[][]{
                        {10, 0, 0}, {10, 0, 1}, {4, 0, 2, 3}, {4, 0, 4, 5}, {10, 0, 6}, {10, 0, 7},
                        {10, 1, 0, 1, 6, 7}, {10, 0, 7}, {10, 0, 12}, {4, 1, 8, 9}, {4, 1, 10, 11},
                        {10, 0, 13}, {10, 0, 14}, {10, 0, 15}, {10, 0, 16}, {10, 0, 15}, {10, 0, 16}, {10, 0, 17}
                });
                itemSprites.setSequences(new byte[][]{
                        {10, 0, 0}, {10, 0, 1}, {10, 0, 2}, {10, 0, 3}
                });
                enemySprites.setSequences(new byte[][]{
                        {10, 0, 0}, {6, 1, 1, 2}, {10, 0, 3}, {6, 1, 4, 5}, {10, 0, 12}, {6, 1, 13, 14},
                        {10, 0, 6}, {6, 1, 7, 8}, {10, 0, 9}, {10, 0, 10}, {10, 0, 15}
                });
                // While loading level 1, running is cleared, so paint draws nothing until
                // resetLevel sets it again.
                if (level == 1) {
                    this.running = false;
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Both camera histories start empty with index -1, the menu command is shown at once, and the
     * health gauge is created once here and reused for every frame.
     */
    public Level() {
        this.yHistory = new int[3];
        this.xHistory = new int[3];
        this.yHistIdx = -1;
        this.xHistIdx = -1;
        this.savedState = 0;
        this.heroStart = new int[3];
        this.menuCommand = new Command("菜单", Command.BACK, 1);
        this.resumeCommand = new Command("继续", Command.BACK, 1);
        this.pairBuffer = new int[2];
        this.addCommand(this.menuCommand);
        this.setCommandListener(this);
        this.healthGauge = new ProgressBar("", 3, 167, 107, 5, 0, 6094595, 28672, 0);
    }

    /**
     * Called when the game switches to this screen. If play had moved past level 1, the level 1
     * data is reloaded first; resetLevel then starts a fresh game, which needs every asset kind to
     * have been loaded already.
     */
    public final void onEnter() {
        if (this.levelNumber > 1) {
            this.restartLevel(1);
        }
        this.resetLevel();
        this.addCommand(this.menuCommand);
        this.setCommandListener(this);
        BogorsCastle.display.setCurrent(this);
    }

    /**
     * Stops the updates and the 70 ms timer. The timer is cancelled directly, so resetLevel must
     * have created it beforehand.
     */
    public final void onExit() {
        this.removeCommand(this.menuCommand);
        this.running = false;
        this.timer.cancel();
        this.timer = null;
    }

    public final String getName() {
        return "Level";
    }

    /**
     * Only when BogorsCastle.levelCount is 1 does this set a start: the centre of tile x 4, y 0,
     * with startZ taken from shapeOffset(500, 500, ...) on the raw byte of tileHeights[0][0][4].
     * Otherwise the previous start values are kept.
     */
    protected final void initHero() {
        if (BogorsCastle.levelCount == 1) {
            this.startX = 4500;
            this.startY = 500;
            this.startZ = this.shapeOffset(startX % 1000, startY % 1000, tileHeights[0][0][4]);
        }
    }

    /**
     * Puts the start at the centre of tile (tileX, tileY). startZ is only the height inside the
     * tile, with no tileZ * 1000 added; tileZ just selects which layer's byte is passed, unmasked,
     * to shapeOffset. Example: a byte of 0 gives shapeOffset(500, 500, 0) = 1000 - 500 = 500.
     */
    protected final void placeHero(int tileX, int tileY, int tileZ) {
        this.startX = tileX * 1000 + 500;
        this.startY = tileY * 1000 + 500;
        this.startZ = this.shapeOffset(startX % 1000, startY % 1000, tileHeights[tileZ][tileY][tileX]);
    }

    /**
     * Starts a new game on the level already loaded: stats go back to their start values, the
     * attack boxes to their swordless sizes, items and objects to their table state, and a fresh
     * timer is started. It sets levelNumber to 1 but loads no assets itself, which is why onEnter
     * reloads level 1 first when needed.
     */
    public final void resetLevel() {
        this.levelNumber = 1;
        BogorsCastle.playMusic(-1, 0);
        this.initialized = true;
        // Arms every trigger zone again, so each zone's message can show once more in the new
        // game.
        for (int i = 0; i < this.zoneFired.length; i++) {
            this.zoneFired[i] = true;
        }
        BogorsCastle.score = 0;
        BogorsCastle.maxHealth = 10;
        BogorsCastle.health = BogorsCastle.maxHealth;
        BogorsCastle.lives = 3;
        BogorsCastle.hasSword = false;
        // Swordless hit boxes for the four swing directions; picking up the sword in updateGame
        // replaces them with longer reaches.
        this.minusYReach = 800;
        this.minusYMinX = -100;
        this.minusYMaxX = 850;
        this.plusXReach = -800;
        this.plusXMinY = -650;
        this.plusXMaxY = 400;
        this.minusXReach = 850;
        this.minusXMinY = -650;
        this.minusXMaxY = 400;
        this.plusYReach = -850;
        this.plusYMinX = -700;
        this.plusYMaxX = 200;
        BogorsCastle.hasShield = false;
        BogorsCastle.attack = 2;
        BogorsCastle.defence = 1;
        BogorsCastle.score = 0;
        this.pendingScore = 0;
        BogorsCastle.heroLevel = 0;
        BogorsCastle.keyCount = 0;
        this.textTimer = 0;
        this.textShown = false;
        this.attacking = false;
        this.attackHit = false;
        for (int i = 0; i < this.itemTypeCount; i++) {
            // Uses the same projection that paint uses for the hero: screenX = (x*12 + y*12) /
            // 1000 and screenY = 182 - (x*-6 + y*6 + z*12) / 1000. Example: an item at (2500,
            // 3500, 0) lands at x 72 and y 182 - 6 = 176.
            this.itemScreenX[i] = (this.itemPos[i][0] * this.isoMatrix[0][0] + this.itemPos[i][1] * this.isoMatrix[1][0]) / 1000;
            this.itemScreenY[i] = 182 - (this.itemPos[i][0] * this.isoMatrix[0][1] + this.itemPos[i][1] * this.isoMatrix[1][1] + this.itemPos[i][2] * this.isoMatrix[2][1]) / 1000;
        }
        for (int i = 0; i < this.itemTypeCount; i++) {
            this.itemState[i] = this.itemData[i][1];
        }
        for (int i = 0; i < this.enemyCount; i++) {
            for (int j = 0; j < 2; j++) {
                this.enemyPos[i][j] = this.enemyData[i][j + 2] * 1000 + 500;
            }
            this.enemyPos[i][2] = this.enemyData[i][4] * 1000;
            // Fighting kinds (below 8) start on patrol. Doors and other kinds start in state 0,
            // which the enemy loop never reaches because it stops at the first id that is not a
            // fighting kind.
            if (this.enemyData[i][0] < 8) {
                this.enemyState[i] = 2;
            } else {
                this.enemyState[i] = 0;
            }
            this.enemyFacing[i] = (this.enemyData[i][1] == 1);
        }
        for (int i = 0; i < this.activeAtStart.length; i++) {
            this.activeList[i] = this.activeAtStart[i];
        }
        // A new array restarts every object's clock at 0, so no one attacks at once after a reset.
        this.enemyTimer = new int[this.enemyCount];
        this.placementMode = 0;
        for (int i = 0; i < this.enemyCount; i++) {
            this.enemySprites.setSequence(this.enemyData[i][0], i);
        }
        for (int i = 0; i < this.activeEnemyCount; i++) {
            // Kinds not listed here keep whatever hit points their slot already held.
            switch (this.enemyData[i][0]) {
                case 0: {
                    this.enemyHp[i] = 2;
                    break;
                }
                case 2: {
                    this.enemyHp[i] = 6;
                    break;
                }
                case 4: {
                    this.enemyHp[i] = 25;
                    break;
                }
                case 6: {
                    this.enemyHp[i] = 5;
                    break;
                }
            }
            this.showDamage[i] = false;
            this.damageTimer[i] = 0;
            this.damageOffset[i] = 0;
            this.routeStep[i] = 0;
            this.routeTimer[i] = 0;
        }
        this.sceneFrame = 0;
        this.velX = 0;
        this.velY = 0;
        this.velZ = 0;
        // initHero may leave the start unchanged; the hero and the checkpoint both begin at
        // whatever start is set.
        this.initHero();
        this.heroX = this.startX;
        this.heroY = this.startY;
        this.heroZ = this.startZ;
        this.checkX = this.heroX;
        this.checkY = this.heroY;
        this.checkZ = this.heroZ;
        // -1 makes the first updateGame only record the clock, so the time spent loading is not
        // simulated.
        this.lastFrameTime = -1L;
        this.elapsedTime = 0L;
        this.pauseOffset = 0L;
        this.pauseStart = 0L;
        this.heroOnScreenX = 0;
        this.heroOnScreenY = 0;
        this.facingLeft = true;
        this.falling = false;
        this.stuckCount = 0;
        this.fallStartZ = 0;
        this.yHistIdx = -1;
        this.xHistIdx = -1;
        // Hero layer 0 goes to idle, layer 1 to sequence 8 and layer 2 to sequence 17, the same
        // layer 2 value restored when a level ends or fight mode is left.
        this.heroSprites.setSequence(0, 0);
        this.heroSprites.setSequence(8, 1);
        this.heroSprites.setSequence(17, 2);
        this.textTimer = 0;
        for (int i = 0; i < this.itemTypeCount; i++) {
            this.itemSprites.setSequence(this.itemData[i][0], i);
        }
        this.lastLives = BogorsCastle.lives;
        this.hudDirty = true;
        this.titleDrawn = true;
        this.lastKey = 0;
        this.running = true;
        this.state = 1;
        this.keyDown = false;
        this.won = false;
        BogorsCastle.lastTick = System.currentTimeMillis();
        // Any old timer is cancelled before a new one is made, so two timers never drive repaints
        // at once. The task fires every 70 ms, but the simulation follows measured time, not this
        // period.
        if (this.timer != null) {
            this.timer.cancel();
            this.timer = null;
        }
        this.busy = false;
        this.timer = new Timer();
        this.timer.scheduleAtFixedRate(new RunnableTimerTask(this), 70L, 70L);
        this.introPending = true;
    }

    /**
     * Runs one frame. updateGame advances the world, and only if it reports a finished update does
     * paint draw; a busy frame, or the first one after a reset, draws nothing and leaves the
     * previous screen in place. The world states draw the level, floating numbers, HUD and
     * banners, and state 3 draws the pause screen once.
     */
    protected final void paint(final Graphics graphics) {
        if (!this.running) {
            return;
        }
        try {
            if (!this.updateGame()) {
                return;
            }
            // Hero screen position from the fixed-point world position, using the same projection
            // as items and enemies.
            final int heroScreenX = (this.heroX * this.isoMatrix[0][0] + this.heroY * this.isoMatrix[1][0]) / 1000;
            final int heroScreenY = 182 - (this.heroX * this.isoMatrix[0][1] + this.heroY * this.isoMatrix[1][1] + this.heroZ * this.isoMatrix[2][1]) / 1000;
            final int[] enemyScreenX = new int[this.enemyCount];
            final int[] enemyScreenY = new int[this.enemyCount];
            for (int i = 0; i < this.enemyCount; i++) {
                enemyScreenX[i] = (this.enemyPos[i][0] * this.isoMatrix[0][0] + this.enemyPos[i][1] * this.isoMatrix[1][0]) / 1000;
                enemyScreenY[i] = 182 - (this.enemyPos[i][0] * this.isoMatrix[0][1] + this.enemyPos[i][1] * this.isoMatrix[1][1] + this.enemyPos[i][2] * this.isoMatrix[2][1]) / 1000;
            }
            // View origin from the smoothed hero position, so the camera trails the hero over
            // three frames instead of jumping with him.
            final int viewX = this.smoothScreenX(heroScreenX);
            final int viewY = this.smoothScreenY(heroScreenY);
            switch (this.state) {
                case 7:
                case 6:
                case 5:
                case 2:
                case 1: {
                    // The world is clipped to the top 165 rows, so the dark fill and the level
                    // never paint over the status bar below.
                    graphics.setClip(0, 0, 176, 165);
                    graphics.setColor(0, 0, 64);
                    graphics.fillRect(0, 0, 176, 182);
                    // Hero position within the view, kept so that messages raised during the next
                    // update appear above him.
                    this.heroOnScreenX = heroScreenX - viewX;
                    this.heroOnScreenY = heroScreenY - viewY;
                    BogorsCastle.instance.drawLevel(graphics, viewX, viewY, this.sortedDepth, this.heroSprites, this.itemSprites, this.enemySprites, this.activeList, heroScreenX, heroScreenY, this.facingLeft, enemyScreenX, enemyScreenY, this.enemyFacing, this.enemyState, this.itemScreenX, this.itemScreenY, this.itemState);
                    graphics.setColor(255, 255, 255);
                    final Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
                    graphics.setFont(font);
                    int value;
                    if (this.textShown) {
                        value = Math.abs(BogorsCastle.random.nextInt()) % 4;

                        graphics.drawImage(splatterImage, heroOnScreenX, heroOnScreenY - textOffset * 10, 33);

                        graphics.drawString(textMessage, heroOnScreenX, heroOnScreenY - textOffset * 10, 33);
                    }
                    for (int i = 0; i < this.activeEnemyCount; ++i) {
                        if (this.showDamage[i]) {
                            // For the first 300 ms after a hit the damage number is shown. Once a
                            // defeated enemy's timer passes that, a score marker is drawn instead,
                            // using the same points its kill added to pendingScore.
                            if (this.damageTimer[i] < 300) {
                                graphics.drawImage(splatterImage, enemyScreenX[i] - viewX, enemyScreenY[i] - viewY - this.damageOffset[i] * 10, 33);
                                graphics.drawString(this.damageText[i], enemyScreenX[i] - viewX, enemyScreenY[i] - viewY - this.damageOffset[i] * 10, 33);
                            } else if (this.enemyState[i] == 1) {
                                value = 0;
                                switch (this.enemyData[i][0]) {
                                    case 0: {
                                        value = 30;
                                        break;
                                    }
                                    case 6: {
                                        value = 50;
                                        break;
                                    }
                                    case 2: {
                                        value = 80;
                                        break;
                                    }
                                    case 4: {
                                        value = 1000;
                                        break;
                                    }
                                }
                                graphics.setColor(250, 250, 250);
                                graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL));
                                graphics.drawString("+" + value, enemyScreenX[i] - viewX + 1, enemyScreenY[i] - viewY - 15, 33);
                                graphics.fillRect(enemyScreenX[i] - viewX, enemyScreenY[i] - viewY - 10, 4, 16);
                                graphics.fillRect(enemyScreenX[i] - viewX - 4, enemyScreenY[i] - viewY - 6, 12, 4);
                                graphics.setFont(font);
                                // the defeated enemy floats upwards
                                this.enemyPos[i][2] += 100;
                            }
                        }
                    }
                    graphics.setClip(0, 0, 176, 182);
                    // A life lost in updateGame changes BogorsCastle.lives without setting
                    // hudDirty, so comparing it with lastLives forces the redraw.
                    if (!this.hudDirty && this.lastLives != BogorsCastle.lives) {
                        this.lastLives = BogorsCastle.lives;
                        this.hudDirty = true;
                    }
                    // Fill share of the gauge. Example: 7 of 10 health gives 70, and 12 of 15
                    // gives 80.
                    this.healthGauge.setFillPercent(BogorsCastle.health * 100 / BogorsCastle.maxHealth);
                    if (this.hudDirty) {
                        graphics.drawImage(statusImage, 0, 165, 20);
                        this.healthGauge.paint(graphics);
                        // Each extra digit moves the score 6 pixels left, so that scores of up to
                        // four digits end near the same place: 5 draws at 70, 250 at 58.
                        if (BogorsCastle.score < 10) {
                            BogorsCastle.drawText(String.valueOf(BogorsCastle.score), graphics, 70, 175);
                        } else if (BogorsCastle.score < 100) {
                            BogorsCastle.drawText(String.valueOf(BogorsCastle.score), graphics, 64, 175);
                        } else if (BogorsCastle.score < 1000) {
                            BogorsCastle.drawText(String.valueOf(BogorsCastle.score), graphics, 58, 175);
                        } else {
                            BogorsCastle.drawText(String.valueOf(BogorsCastle.score), graphics, 52, 175);
                        }
                        BogorsCastle.drawText(String.valueOf(BogorsCastle.lives), graphics, 93, 175);
                        BogorsCastle.drawText(String.valueOf(BogorsCastle.defence), graphics, 135, 172);
                        BogorsCastle.drawText(String.valueOf(BogorsCastle.attack), graphics, 165, 172);
                        BogorsCastle.drawText(BogorsCastle.health + " " + BogorsCastle.maxHealth, graphics, 10, 173);
                        this.hudDirty = false;
                    }
                    // The gauge fill is painted every frame, while its background and the rest of
                    // the bar are painted only when the HUD is dirty.
                    this.healthGauge.paintFill(graphics);

                    graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));

                    BogorsCastle.instance.drawMessage(graphics);

                    if (this.state == 6) {
                        graphics.setClip(0, 0, 176, 182);
                        graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
                        graphics.setColor(2035978);
                        // Each banner is drawn twice, one pixel apart in two colours, which gives
                        // it a shadow.
                        graphics.drawString("过关!", 88, 60, 17);
                        graphics.setColor(15332336);
                        graphics.drawString("过关!", 87, 59, 17);
                    }
                    if (this.state == 2) {
                        if (won) {
                            graphics.setClip(0, 0, 176, 182);
                            graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
                            graphics.setColor(2035978);
                            graphics.drawString("胜利!", 88, 60, 17);
                            graphics.setColor(15332336);
                            graphics.drawString("胜利!", 87, 59, 17);
                        } else {
                            graphics.setClip(0, 0, 176, 182);
                            graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
                            graphics.setColor(2035978);
                            graphics.drawString("游戏结束", 88, 60, 17);
                            graphics.setColor(15332336);
                            graphics.drawString("游戏结束", 87, 59, 17);
                        }
                    }
                    if (this.state == 7) {
                        graphics.setColor(2035978);
                        graphics.drawString("进入下一关", 88, 60, 17);
                        graphics.setColor(15332336);
                        graphics.drawString("进入下一关", 87, 59, 17);
                        // State 7 loads the next level from inside paint; restartLevel sets the
                        // state back to 1, so this happens only once.
                        this.restartLevel(0);
                    }
                    break;
                }
                case 3: {
                    // The pause screen is drawn once after pause; later frames in state 3 leave it
                    // on the screen untouched.
                    if (this.titleDrawn) {
                        this.titleDrawn = false;
                        graphics.setClip(0, 0, 176, 182);
                        graphics.setColor(2035978);
                        graphics.fillRect(0, 0, 176, 73);
                        graphics.setColor(9131061);
                        graphics.fillRect(0, 74, 176, 21);
                        graphics.setColor(11101511);
                        graphics.drawLine(0, 73, 176, 73);
                        graphics.drawLine(0, 95, 176, 95);
                        graphics.setColor(5260339);
                        graphics.fillRect(0, 96, 176, 70);
                        graphics.setColor(8154407);
                        graphics.fillRect(0, 165, 176, 17);
                        this.heroSprites.draw(graphics, 88, 66, 0, 0, false, 1);
                        // The spare sprite slot, index itemTypeCount, is reused for every icon by
                        // giving it a new sequence before each draw.
                        this.itemSprites.setSequence(0, this.itemTypeCount);
                        this.itemSprites.draw(graphics, 20, 130, 0, 0, false, this.itemTypeCount);
                        if (BogorsCastle.hasSword) {
                            this.itemSprites.setSequence(0, this.itemTypeCount);
                            this.itemSprites.draw(graphics, 73, 62, 0, 0, false, this.itemTypeCount);
                        }
                        this.itemSprites.setSequence(1, this.itemTypeCount);
                        this.itemSprites.draw(graphics, 20, 150, 0, 0, false, this.itemTypeCount);
                        if (BogorsCastle.hasShield) {
                            this.itemSprites.setSequence(1, this.itemTypeCount);
                            this.itemSprites.draw(graphics, 98, 60, 0, 0, false, this.itemTypeCount);
                        }
                        this.itemSprites.setSequence(2, this.itemTypeCount);
                        // One key icon per key held, 20 pixels apart, from the right edge
                        // leftward.
                        for (int i = 0; i < BogorsCastle.keyCount; ++i) {
                            this.itemSprites.draw(graphics, 160 - i * 20, 160, 0, 0, false, this.itemTypeCount);
                        }
                        graphics.setClip(0, 0, 176, 182);
                        graphics.setColor(0);
                        graphics.fillRect(8, 104, 26, 9);
                        graphics.setColor(7143168);
                        graphics.fillRect(9, 105, 10, 7);
                        graphics.setClip(0, 0, 176, 182);
                        graphics.setColor(13876849);
                        graphics.drawLine(0, 164, 176, 164);
                        graphics.setColor(16777215);

                        graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                        graphics.drawString(String.valueOf(BogorsCastle.score), 7, 95, 36);
                        graphics.drawString("LEVEL " + BogorsCastle.heroLevel, 68, 95, 36);
                        graphics.drawString(String.valueOf(BogorsCastle.lives), 131, 95, 36);
                        graphics.drawString(String.valueOf(BogorsCastle.attack), 45, 135, 36);
                        graphics.drawString(String.valueOf(BogorsCastle.defence), 45, 155, 36);
                        graphics.drawString(BogorsCastle.health + "/" + BogorsCastle.maxHealth, 45, 117, 36);
                    }
                    break;
                }
            }
        } catch (Exception ex) {
            // a frame that fails inside updateGame must not leave it busy for good
            this.busy = false;
        }
    }

    private int[] pairBuffer;
    private boolean running;
    private boolean won;
    private int state;

    /**
     * Three-sample moving average of the vertical camera offset. With an empty history every slot
     * gets the first sample, so the camera starts in place; after that a jump from 100 to 130
     * gives 110, then 120, then 130.
     */
    private int smoothYHistory(int in) {
        int sum = 0;
        if (yHistIdx == -1) {
            int i = 0;
            while (i < 3) {
                yHistory[i] = in;
                ++i;
            }
            yHistIdx = 0;
        }
        yHistory[yHistIdx] = in;
        for (int i = 0; i < 3; ++i) {
            sum += yHistory[i];
        }
        yHistIdx = (byte) ((yHistIdx + 1) % 3);
        return sum / 3;
    }

    /**
     * The same three-sample average for x, with its own history and index.
     */
    private int smoothXHistory(int in) {
        int sum = 0;
        if (xHistIdx == -1) {
            int i = 0;
            while (i < 3) {
                xHistory[i] = in;
                ++i;
            }
            xHistIdx = 0;
        }
        xHistory[xHistIdx] = in;
        for (int i = 0; i < 3; ++i) {
            sum += xHistory[i];
        }
        xHistIdx = (byte) ((xHistIdx + 1) % 3);
        return sum / 3;
    }

    /**
     * Shifts the hero 88 pixels right, half the 176-pixel width, so the view centres on him
     * across.
     */
    protected final int smoothScreenX(final int screenX) {
        return this.smoothXHistory(screenX - 88);
    }

    /**
     * Vertical offset that keeps the hero 109 pixels below the top of the view.
     */
    protected final int smoothScreenY(final int screenY) {
        return this.smoothYHistory(screenY - 91 - 18);
    }

    /**
     * Returns false without work while busy or stopped, and on the first call after a reset, which
     * only records the clock. Otherwise it returns true, even in states that do not simulate. The
     * hero moves in sub-steps; deaths, enemy AI and the draw sort then run once per call with the
     * whole frame time.
     */
    protected final boolean updateGame() {
        if (this.busy || !this.running) {
            return false;
        }
        this.busy = true;
        switch (this.state) {
            case 5:
            case 1: {
                // Subtracting pauseOffset removes all time spent paused from the game clock.
                this.elapsedTime = System.currentTimeMillis() - this.pauseOffset;
                if (this.lastFrameTime == -1L) {
                    this.lastFrameTime = this.elapsedTime;
                    this.busy = false;
                    return false;
                }
                // The whole frame's time, used unchanged by the enemy clocks and damage timers
                // below.
                int remaining = (int) (this.elapsedTime - this.lastFrameTime);
                final int frameTime = remaining;
                boolean blocked = false;
                int heroSeq = 0;
                int step;
                // advance the simulation in steps of at most 100 ms
                while (!blocked && remaining > 0) {
                    // A 250 ms frame runs as steps of 100, 100 and 50. A block ends the loop
                    // early, and the rest of the frame's time is dropped.
                    if (remaining < 100) {
                        step = remaining;
                    } else {
                        step = 100;
                    }
                    remaining -= step;
                    // The hero's sequence before this step, used below to skip movement while
                    // dying and to end a finished swing.
                    heroSeq = this.heroSprites.getSequence(0);
                    // The position before the step, kept so that a wall, a step too high or a
                    // blocking object can put the hero back.
                    final int heroX = this.heroX;
                    final int heroY = this.heroY;
                    final int heroZ = this.heroZ;
                    final int tileX = heroX / 1000;
                    final int tileY = heroY / 1000;
                    final int tileZ = heroZ / 1000;
                    // reaching the exit tile of the level
                    switch (this.levelNumber) {
                        case 1: {
                            if (tileX == 3 && tileY == 19 && tileZ == 0) {
                                // Reaching the exit freezes the simulation through state 6; the
                                // hero takes the idle pose of his facing (sequence parity) and
                                // layer 2 goes back to 17.
                                this.state = 6;
                                this.heroSprites.setSequence(this.heroSprites.getSequence(0) % 2, 0);
                                this.heroSprites.setSequence(17, 2);
                                break;
                            }
                            break;
                        }
                        case 2: {
                            if (tileX == 19 && tileY == 2 && tileZ == 0) {
                                this.state = 6;
                                this.heroSprites.setSequence(this.heroSprites.getSequence(0) % 2, 0);
                                this.heroSprites.setSequence(17, 2);
                                break;
                            }
                            break;
                        }
                        case 3: {
                            if (tileX == 0 && tileY == 2 && tileZ == 17) {
                                this.state = 6;
                                this.heroSprites.setSequence(this.heroSprites.getSequence(0) % 2, 0);
                                this.heroSprites.setSequence(17, 2);
                                break;
                            }
                            break;
                        }
                    }
                    // Each armed zone fires once, when the hero stands exactly in its tile.
                    for (int i = 0; i < this.zoneFired.length; ++i) {
                        if (this.zoneFired[i] && tileX == this.triggerZones[i][0] && tileY == this.triggerZones[i][1] && tileZ == this.triggerZones[i][2]) {
                            this.zoneFired[i] = false;
                            BogorsCastle.playMusic(5, 1);
                            // The message depends on the zone index; zones after the third show
                            // empty text.
                            BogorsCastle.instance.showMessage((i == 0) ? "首先找到钥匙 \n 才能进入" : ((i == 1) ? "这里居住着 \n 一些怪物." : ((i == 2) ? "公主被囚禁在 \n 最高的塔里." : "")), heroOnScreenX, 2000L);
                        }
                    }
                    if (this.introPending) {
                        this.introPending = false;
                        BogorsCastle.playMusic(5, 1);
                        BogorsCastle.instance.showMessage((levelNumber == 1) ? "首先找到钥匙 \n 才能进入" : ((levelNumber == 2) ? "这里居住着 \n 一些怪物." : ((levelNumber == 3) ? "公主被囚禁在 \n 最高的塔里." : "")), heroOnScreenX, 2000L);
                    }
                    // Score gains are applied once per sub-step. The switch on heroLevel has no
                    // break after case 0, so a single gain from under 300 to 600 or more raises
                    // two levels. Health keeps its share of the maximum: 8 of 10 becomes
                    // 8*100/10*15/100 = 12 of 15, then 12*100/15*20/100 = 16 of 20.
                    if (this.pendingScore != 0) {
                        BogorsCastle.score += this.pendingScore;
                        this.pendingScore = 0;
                        switch (BogorsCastle.heroLevel) {
                            case 0: {
                                if (BogorsCastle.score >= 300) {
                                    ++BogorsCastle.heroLevel;
                                    BogorsCastle.health = BogorsCastle.health * 100 / BogorsCastle.maxHealth * 15 / 100;
                                    BogorsCastle.maxHealth = 15;
                                    BogorsCastle.attack++;
                                    BogorsCastle.defence++;

                                    BogorsCastle.instance.showMessage("经验越多 \n 战力越强!", heroOnScreenX, 2000L);
                                }
                            }
                            case 1: {
                                if (BogorsCastle.score >= 600) {
                                    ++BogorsCastle.heroLevel;
                                    BogorsCastle.health = BogorsCastle.health * 100 / BogorsCastle.maxHealth * 20 / 100;
                                    BogorsCastle.maxHealth = 20;
                                    BogorsCastle.attack += 2;
                                    BogorsCastle.defence += 2;

                                    // The second level-up message shows only while the last
                                    // fighting object is not defeated. This reads
                                    // enemyState[activeEnemyCount - 1], so the level needs at
                                    // least one fighting object.
                                    if (enemyState[activeEnemyCount - 1] != 1)
                                        BogorsCastle.instance.showMessage("是时候去 \n 挑战邪恶 \n的伯果了!", heroOnScreenX, 2000L);
                                }
                            }
                            break;
                        }
                        this.hudDirty = true;
                    }

                    // The hero's damage number disappears after 300 ms of simulated time.
                    if (this.textShown) {
                        this.textTimer += step;
                        if (this.textTimer > 300) {
                            this.textShown = false;
                            this.textTimer = 0;
                        }
                    }
                    // Sequences 6 and 7 are the hero's death; while either runs, input and
                    // movement stop.
                    if (heroSeq != 6 && heroSeq != 7) {
                        // A held key pushes on every sub-step with the step length, giving
                        // acceleration over time.
                        if (this.lastKey != 0) {
                            this.handleKey(this.lastKey, step);
                        }
                        // Gravity lowers velZ by 16000 units per second while airborne; on the
                        // ground vertical speed is reset every step.
                        if (this.falling) {
                            this.velZ += -16000 * step / 1000;
                        } else {
                            this.velZ = 0;
                        }
                        // Friction removes 12000 units per second toward zero without crossing it.
                        // In a 70 ms step that is 840, so velX 2000 drops to 1160 and 500 drops to
                        // 0.
                        if (this.velX != 0) {
                            if (this.velX > 0) {
                                this.velX -= 12000 * step / 1000;
                                if (this.velX < 0) {
                                    this.velX = 0;
                                }
                            } else {
                                this.velX += 12000 * step / 1000;
                                if (this.velX > 0) {
                                    this.velX = 0;
                                }
                            }
                        }
                        if (this.velY != 0) {
                            if (this.velY > 0) {
                                this.velY -= 12000 * step / 1000;
                                if (this.velY < 0) {
                                    this.velY = 0;
                                }
                            } else {
                                this.velY += 12000 * step / 1000;
                                if (this.velY > 0) {
                                    this.velY = 0;
                                }
                            }
                        }
                        // The caps apply after friction. A held key pushes with 18000 per second
                        // against 12000 of friction, a net 6000, so it reaches the 2000 cap in
                        // about a third of a second.
                        if (this.velX > 2000) {
                            this.velX = 2000;
                        } else if (this.velX < -2000) {
                            this.velX = -2000;
                        }
                        if (this.velY > 2000) {
                            this.velY = 2000;
                        } else if (this.velY < -2000) {
                            this.velY = -2000;
                        }
                        if (this.velZ > 10000) {
                            this.velZ = 10000;
                        } else if (this.velZ < -10000) {
                            this.velZ = -10000;
                        }
                        // Integer division drops any movement below one unit, so tiny speeds in
                        // short steps do not move the hero.
                        this.heroX += this.velX * step / 1000;
                        this.heroY += this.velY * step / 1000;
                        this.heroZ += this.velZ * step / 1000;
                        // checkpoints
                        if (this.heroX / 1000 == 12 && this.heroY / 1000 == 13 && this.heroZ / 1000 == 2) {
                            this.checkX = 12500;
                            this.checkY = 13500;
                            this.checkZ = 2000;
                        }
                        if (this.heroX / 1000 == 1 && this.heroY / 1000 == 0 && this.heroZ / 1000 == 18) {
                            this.checkX = 1500;
                            this.checkY = 500;
                            this.checkZ = 18000;
                        }
                        if (this.heroX / 1000 == 10 && this.heroY / 1000 == 14 && this.heroZ / 1000 == 28) {
                            this.checkX = 10500;
                            this.checkY = 14500;
                            this.checkZ = 28000;
                        }

                        final int newTileX = this.heroX / 1000;
                        final int newTileY = this.heroY / 1000;
                        // A hero standing exactly on top of the highest layer would index one past
                        // the grid, so that case reads the layer below instead.
                        int newTileZ = (this.heroZ / 1000 < this.levelSize[2]) ? (this.heroZ / 1000) : (this.heroZ / 1000 - 1);
                        // Outside the grid there is no floor, so the else branch starts a fall.
                        if (this.heroX >= 0 && newTileX < this.levelSize[0] && this.heroY >= 0 && newTileY < this.levelSize[1] && this.heroZ >= 0 && newTileZ < this.levelSize[2]) {
                            int shape = this.tileHeights[newTileZ][newTileY][newTileX] & 0x1F;
                            if (this.falling) {
                                // Landing happens only while descending, on a tile that is not
                                // empty and whose layer above is empty or off the grid. Example:
                                // falling at (x%1000, y%1000) = (500, 500) onto shape byte 1 gives
                                // ground shapeOffset(500, 500, 0) + layer*1000 = 500 + layer*1000.
                                if (shape > 0 && (newTileZ + 1 >= this.levelSize[2] || (this.tileHeights[newTileZ + 1][newTileY][newTileX] & 0x1F) == 0)) {
                                    final int groundZ = this.shapeOffset(this.heroX % 1000, this.heroY % 1000, shape - 1) + newTileZ * 1000;
                                    if (this.velZ < 0) {
                                        this.heroZ = groundZ;
                                        this.falling = false;
                                        // A landing more than two tiles below the point where the
                                        // fall or jump began kills the hero.
                                        if (this.fallStartZ - this.heroZ > 2000) {
                                            BogorsCastle.health = 0;
                                            this.heroSprites.setSequence(6, 0);
                                        }
                                    }
                                }
                            } else if (newTileX == tileX && newTileY == tileY) {
                                // Staying on the same tile just follows its slope. An empty tile
                                // gives shape -1, which shapeOffset turns into 999, the top of the
                                // tile.
                                this.heroZ = this.shapeOffset(this.heroX % 1000, this.heroY % 1000, (this.tileHeights[newTileZ][newTileY][newTileX] & 0x1F) - 1) + newTileZ * 1000;
                            } else {
                                // Moving onto another tile prefers a filled tile one layer up,
                                // then, if the current layer is empty, a filled tile one layer
                                // down; with neither the hero starts to fall.
                                final int above = (newTileZ + 1 < this.levelSize[2]) ? (this.tileHeights[newTileZ + 1][newTileY][newTileX] & 0x1F) : 0;
                                final int below = (newTileZ - 1 >= 0) ? (this.tileHeights[newTileZ - 1][newTileY][newTileX] & 0x1F) : 0;
                                if (above != 0) {
                                    shape = above;
                                    ++newTileZ;
                                } else if (shape == 0 && below != 0) {
                                    shape = below;
                                    --newTileZ;
                                }
                                if (shape == 0) {
                                    this.fallStartZ = this.heroZ;
                                    this.falling = true;
                                } else {
                                    --shape;
                                    // Example: moving from heroZ 500 onto a full tile in the layer
                                    // above gives 999 + 1000 = 1999, a rise of 1499, more than
                                    // 750, so the move is undone.
                                    this.heroZ = this.shapeOffset(this.heroX % 1000, this.heroY % 1000, shape) + newTileZ * 1000;
                                    // step too high to climb
                                    if (this.heroZ - heroZ > 750) {
                                        this.heroX = heroX;
                                        this.heroY = heroY;
                                        this.heroZ = heroZ;
                                        blocked = true;
                                    }
                                }
                            }
                        } else {
                            this.fallStartZ = this.heroZ;
                            this.falling = true;
                        }
                        // Dropping below the lowest layer kills the hero, and he is held at height
                        // 0 while the death plays.
                        if (this.heroZ < 0) {
                            this.heroZ = 0;
                            this.falling = false;
                            BogorsCastle.health = 0;
                            this.heroSprites.setSequence(6, 0);
                        }
                        // Collision box: the corners at ±100 units around the hero, in the two
                        // layers right above his feet.
                        final int feetZ = this.heroZ / 1000;
                        final int minX = (this.heroX - 100) / 1000;
                        final int maxX = (this.heroX + 100) / 1000;
                        final int minY = (this.heroY - 100) / 1000;
                        final int maxY = (this.heroY + 100) / 1000;
                        final int layer1 = feetZ + 1;
                        final int layer2 = feetZ + 2;
                        final boolean inX = newTileX >= 0 && newTileX < this.levelSize[0];
                        final boolean inY = newTileY >= 0 && newTileY < this.levelSize[1];
                        final boolean minXIn = minX >= 0 && minX < this.levelSize[0];
                        final boolean maxXIn = maxX >= 0 && maxX < this.levelSize[0];
                        final boolean minYIn = minY >= 0 && minY < this.levelSize[1];
                        final boolean maxYIn = maxY >= 0 && maxY < this.levelSize[1];
                        final boolean layer1In = layer1 >= 0 && layer1 < this.levelSize[2];
                        final boolean layer2In = layer2 >= 0 && layer2 < this.levelSize[2];
                        // wall collision against the two layers above the feet
                        boolean collided = false;
                        // Against walls, a falling hero has all four corners tested in both
                        // layers. On the ground only his own tile is tested in the lower layer,
                        // while the upper layer still tests all four corners.
                        if (this.stuckCount < 3) {
                            boolean lowerHit;
                            if (this.falling) {
                                lowerHit = ((minXIn && minYIn && layer1In && (this.tileHeights[layer1][minY][minX] & 0x1F) != 0) || (minXIn && maxYIn && layer1In && (this.tileHeights[layer1][maxY][minX] & 0x1F) != 0) || (maxXIn && maxYIn && layer1In && (this.tileHeights[layer1][maxY][maxX] & 0x1F) != 0) || (maxXIn && minYIn && layer1In && (this.tileHeights[layer1][minY][maxX] & 0x1F) != 0));
                            } else {
                                lowerHit = (inX && inY && layer1In && (this.tileHeights[layer1][newTileY][newTileX] & 0x1F) != 0);
                            }
                            if (lowerHit || (minXIn && minYIn && layer2In && (this.tileHeights[layer2][minY][minX] & 0x1F) != 0) || (minXIn && maxYIn && layer2In && (this.tileHeights[layer2][maxY][minX] & 0x1F) != 0) || (maxXIn && maxYIn && layer2In && (this.tileHeights[layer2][maxY][maxX] & 0x1F) != 0) || (maxXIn && minYIn && layer2In && (this.tileHeights[layer2][minY][maxX] & 0x1F) != 0)) {
                                collided = true;
                            }
                        }
                        // A hit undoes the x and y move. In the air it also zeroes horizontal
                        // speed and the held key and counts toward stuckCount; on the ground it
                        // blocks the rest of the frame.
                        if (collided) {
                            this.heroX = heroX;
                            this.heroY = heroY;
                            if (this.falling) {
                                this.velX = 0;
                                this.velY = 0;
                                this.lastKey = 0;
                                ++this.stuckCount;
                            } else {
                                blocked = true;
                            }
                        } else {
                            this.stuckCount = 0;
                            this.checkHeroTile(this.heroX, this.heroY);
                            this.onHeroLanded();
                        }
                    }
                    // Every active object that is neither defeated nor open blocks the hero within
                    // a 500-unit square and 3000 units of height; his move is undone before any
                    // door or goal is handled.
                    for (int i = 0; i < this.activeListSize; ++i) {
                        final byte id = this.activeList[i];
                        if (this.enemyState[id] != 1 && this.enemyState[id] != 3 && this.isWithin(500, 3000, this.heroX, this.enemyPos[id][0], this.heroY, this.enemyPos[id][1], this.heroZ, this.enemyPos[id][2])) {
                            this.heroX = heroX;
                            this.heroY = heroY;
                            // doors
                            if (this.enemyData[id][0] == 8 || this.enemyData[id][0] == 9) {
                                // A column 7 of -1 accepts any key; otherwise the door opens only
                                // once the named item has been collected (state 2). Either way one
                                // key is taken from keyCount, and replaceActiveNext swaps the
                                // entry id + 1 in activeList for the door's follow-up id.
                                if (this.enemyData[id][7] == -1 ? BogorsCastle.keyCount > 0 : this.itemState[this.enemyData[id][7]] == 2) {
                                    BogorsCastle.playMusic(2, 1);
                                    this.enemyState[id] = 3;
                                    this.replaceActiveNext(id);
                                    --BogorsCastle.keyCount;
                                    // The door's sprite switches between sequences 8 and 9,
                                    // depending on its kind.
                                    if (this.enemyData[id][0] == 8) {
                                        this.enemySprites.setSequence(9, id);
                                    } else {
                                        this.enemySprites.setSequence(8, id);
                                    }
                                } else if (this.enemyData[id][6] == 1) {
                                    BogorsCastle.instance.showMessage("救我! 钥匙在 \n 伯果那儿.", heroOnScreenX, 2000L);
                                } else {
                                    BogorsCastle.instance.showMessage("使用了 \n 错误钥匙!", heroOnScreenX, 2000L);
                                }
                            }
                            // Touching an object of kind 10 wins the game: 2000 points are added
                            // directly, state 2 freezes play and the menu command goes away.
                            if (this.enemyData[id][0] == 10) {
                                BogorsCastle.playMusic(5, 1);
                                BogorsCastle.score += 2000;
                                this.hudDirty = true;
                                this.won = true;
                                this.state = 2;
                                this.removeCommand(this.menuCommand);

                                this.heroSprites.setSequence(this.heroSprites.getSequence(0) % 2, 0);
                                this.heroSprites.setSequence(17, 2);
                            }
                        }
                    }
                    // An item is taken when the hero comes within 250 units of it on every axis.
                    for (int i = 0; i < this.itemTypeCount; ++i) {
                        if (this.itemState[i] == 1 && this.isWithin(250, 250, this.heroX, this.itemPos[i][0], this.heroY, this.itemPos[i][1], this.heroZ, this.itemPos[i][2])) {
                            BogorsCastle.playMusic(6, 1);
                            // The item's kind is its current sprite sequence, set from column 0 of
                            // the items table. A sword or shield the hero already owns is left
                            // lying in state 1.
                            switch (this.itemSprites.getSequence(i)) {
                                case 0: {
                                    if (!BogorsCastle.hasSword) {
                                        BogorsCastle.hasSword = true;
                                        // With the sword every reach grows: for example the -Y
                                        // swing goes from 800 to 1100 and the -X swing from 850 to
                                        // 1300.
                                        this.minusYReach = 1100;
                                        this.minusYMinX = -100;
                                        this.minusYMaxX = 850;
                                        this.plusXReach = -1050;
                                        this.plusXMinY = -650;
                                        this.plusXMaxY = 800;
                                        this.minusXReach = 1300;
                                        this.minusXMinY = -800;
                                        this.minusXMaxY = 400;
                                        this.plusYReach = -1250;
                                        this.plusYMinX = -750;
                                        this.plusYMaxX = 200;
                                        this.pendingScore += 50;
                                        BogorsCastle.defence++;
                                        BogorsCastle.attack += 3;
                                        this.hudDirty = true;
                                        BogorsCastle.instance.showMessage("找到青冥宝剑! \n +50经验值", heroOnScreenX, 2000L);

                                        this.itemState[i] = 2;
                                        break;
                                    }
                                    break;
                                }
                                case 1: {
                                    if (!BogorsCastle.hasShield) {
                                        BogorsCastle.hasShield = true;
                                        this.pendingScore += 40;
                                        BogorsCastle.defence += 3;
                                        BogorsCastle.attack++;
                                        this.hudDirty = true;

                                        BogorsCastle.instance.showMessage("找到玄天盾! \n +40经验值", heroOnScreenX, 2000L);

                                        this.itemState[i] = 2;
                                        break;
                                    }
                                    break;
                                }
                                case 2: {
                                    ++BogorsCastle.keyCount;
                                    this.pendingScore += 10;
                                    this.hudDirty = true;

                                    BogorsCastle.instance.showMessage("找到钥匙! \n +10经验值", heroOnScreenX, 2000L);

                                    this.itemState[i] = 2;
                                    break;
                                }
                                case 3: {
                                    // The potion refills health to the current maximum.
                                    BogorsCastle.health = BogorsCastle.maxHealth;
                                    this.pendingScore += 10;
                                    this.hudDirty = true;

                                    BogorsCastle.instance.showMessage("刚使用疗伤圣水!", heroOnScreenX, 2000L);

                                    this.itemState[i] = 2;
                                    break;
                                }
                            }
                        }
                    }
                    // When a swing's animation ends, the hero returns to the idle pose of the same
                    // facing and layer 2 to the matching fight sequence.
                    if (heroSeq == 9 && this.heroSprites.isFinished(0)) {
                        this.heroSprites.setSequence(0, 0);
                        this.heroSprites.setSequence(12, 2);
                        this.attacking = false;
                    }
                    if (heroSeq == 10 && this.heroSprites.isFinished(0)) {
                        this.heroSprites.setSequence(1, 0);
                        this.heroSprites.setSequence(11, 2);
                        this.attacking = false;
                    }
                }
                this.updateElapsed();
                // The end of the death animation costs a life and switches the hero to sequence 7;
                // at zero lives the game ends in state 2. heroSeq is the value from the last
                // sub-step, and 0 when the frame had none.
                if (heroSeq == 6 && this.heroSprites.isFinished(0)) {
                    this.heroSprites.setSequence(17, 2);
                    this.heroSprites.setSequence(7, 0);
                    --BogorsCastle.lives;
                    if (BogorsCastle.lives == 0) {
                        this.state = 2;
                        this.removeCommand(this.menuCommand);
                    }
                }
                // With no swing and no motion, a moving pose falls back to the idle pose of the
                // same facing.
                if (!this.attacking && this.velX == 0 && this.velY == 0 && this.velZ == 0 && heroSeq < 6) {
                    if (heroSeq % 2 == 1) {
                        this.heroSprites.setSequence(1, 0);
                    } else {
                        this.heroSprites.setSequence(0, 0);
                    }
                }
                // A defeated enemy's timer keeps running with the whole frame, so paint shows the
                // score marker from 300 ms on, until it is hidden after 3000 ms.
                for (int i = 0; i < this.activeEnemyCount; ++i) {
                    if (this.showDamage[i] && this.enemyState[i] == 1) {
                        this.damageTimer[i] += frameTime;
                        if (this.damageTimer[i] > 3000) {
                            this.showDamage[i] = false;
                        }
                    }
                }
                // One pass per call for each active fighting object, using the whole frameTime;
                // moves here are fixed amounts per call rather than per second.
                for (int i = 0; i < this.activeListSize; ++i) {
                    final byte enemy = this.activeList[i];
                    // Non-fighting ids have no combat slots, so the loop ends at the first one.
                    if (enemy >= this.activeEnemyCount) {
                        break;
                    }
                    if (this.enemyState[enemy] != 1) {
                        this.enemyTimer[enemy] += frameTime;
                        int hit = 0;
                        int damage = 0;
                        // A swing is tested only on frame 1 of the attack sequence and only once:
                        // the first object within 1500 horizontally and 100 vertically sets
                        // attackHit whether or not the box test below hits.
                        if (this.attacking && this.heroSprites.getFrame(0) == 1 && !this.attackHit && this.isWithin(1500, 100, this.heroX, this.enemyPos[enemy][0], this.heroY, this.enemyPos[enemy][1], this.heroZ, this.enemyPos[enemy][2])) {
                            // Sequence 10 facing left hits an object 0 to minusYReach away at
                            // lower y and between minusYMinX and minusYMaxX across. Without the
                            // sword, an object 300 lower in y with heroX - enemyX = 200 is hit,
                            // since 200 lies between -100 and 850 and 300 is under 800.
                            if (heroSeq == 10) {
                                if (this.facingLeft) {
                                    if (this.heroX - this.enemyPos[enemy][0] > this.minusYMinX && this.heroX - this.enemyPos[enemy][0] < this.minusYMaxX && this.heroY - this.enemyPos[enemy][1] < this.minusYReach && this.heroY - this.enemyPos[enemy][1] > 0) {
                                        hit = 1;
                                    }
                                } else if (this.heroY - this.enemyPos[enemy][1] > this.plusXMinY && this.heroY - this.enemyPos[enemy][1] < this.plusXMaxY && this.heroX - this.enemyPos[enemy][0] > this.plusXReach && this.heroX - this.enemyPos[enemy][0] < 0) {
                                    hit = 1;
                                }
                            } else if (heroSeq == 9) {
                                if (this.facingLeft) {
                                    if (this.heroY - this.enemyPos[enemy][1] > this.minusXMinY && this.heroY - this.enemyPos[enemy][1] < this.minusXMaxY && this.heroX - this.enemyPos[enemy][0] < this.minusXReach && this.heroX - this.enemyPos[enemy][0] > 0) {
                                        hit = 1;
                                    }
                                } else if (this.heroX - this.enemyPos[enemy][0] > this.plusYMinX && this.heroX - this.enemyPos[enemy][0] < this.plusYMaxX && this.heroY - this.enemyPos[enemy][1] > this.plusYReach && this.heroY - this.enemyPos[enemy][1] < 0) {
                                    hit = 1;
                                }
                            }
                            if (hit != 0) {
                                // Damage is random and only positive values count. Kind 0 takes
                                // rand % attack, so attack 2 deals 0 or 1; kinds 6, 2 and 4
                                // subtract a further rand % 4 or rand % 6, so weak swings often do
                                // nothing. enemyHp is a byte, and the compound subtraction narrows
                                // the result to it.
                                switch (this.enemyData[enemy][0]) {
                                    case 0: {
                                        damage = Math.abs(BogorsCastle.random.nextInt()) % BogorsCastle.attack;
                                        if (damage > 0) {
                                            this.enemyHp[enemy] -= damage;
                                            this.showDamage[enemy] = true;
                                            this.damageText[enemy] = String.valueOf(damage);
                                            this.damageOffset[enemy] = Math.abs(BogorsCastle.random.nextInt()) % 4;
                                            // A kill marks the object defeated, queues its points,
                                            // hands its activeList slot to column 8 and reveals
                                            // the item named in column 7.
                                            if (this.enemyHp[enemy] < 1) {
                                                this.enemyState[enemy] = 1;
                                                this.pendingScore += 30;
                                                this.hudDirty = true;
                                                this.releaseActive(enemy);
                                                if (this.enemyData[enemy][7] != -1) {
                                                    this.itemState[this.enemyData[enemy][7]] = 1;
                                                }
                                            }
                                            break;
                                        }
                                        break;
                                    }
                                    case 6: {
                                        damage = Math.abs(BogorsCastle.random.nextInt()) % BogorsCastle.attack - Math.abs(BogorsCastle.random.nextInt()) % 4;
                                        if (damage > 0) {
                                            this.enemyHp[enemy] -= damage;
                                            this.showDamage[enemy] = true;
                                            this.damageText[enemy] = String.valueOf(damage);
                                            this.damageOffset[enemy] = Math.abs(BogorsCastle.random.nextInt()) % 4;
                                            if (this.enemyHp[enemy] < 1) {
                                                this.enemyState[enemy] = 1;
                                                this.pendingScore += 50;
                                                this.hudDirty = true;
                                                this.releaseActive(enemy);
                                                if (this.enemyData[enemy][7] != -1) {
                                                    this.itemState[this.enemyData[enemy][7]] = 1;
                                                }
                                            }
                                            break;
                                        }
                                        break;
                                    }
                                    case 2: {
                                        damage = Math.abs(BogorsCastle.random.nextInt()) % BogorsCastle.attack - Math.abs(BogorsCastle.random.nextInt()) % 6;
                                        if (damage > 0) {
                                            this.enemyHp[enemy] -= damage;
                                            this.showDamage[enemy] = true;
                                            this.damageText[enemy] = String.valueOf(damage);
                                            this.damageOffset[enemy] = Math.abs(BogorsCastle.random.nextInt()) % 4;
                                            if (this.enemyHp[enemy] < 1) {
                                                this.enemyState[enemy] = 1;
                                                this.pendingScore += 80;
                                                this.hudDirty = true;
                                                this.releaseActive(enemy);
                                                if (this.enemyData[enemy][7] != -1) {
                                                    this.itemState[this.enemyData[enemy][7]] = 1;
                                                }
                                            }
                                            break;
                                        }
                                        break;
                                    }
                                    case 4: {
                                        damage = Math.abs(BogorsCastle.random.nextInt()) % BogorsCastle.attack - Math.abs(BogorsCastle.random.nextInt()) % 6;
                                        if (damage > 0) {
                                            this.enemyHp[enemy] -= damage;
                                            this.showDamage[enemy] = true;
                                            this.damageText[enemy] = String.valueOf(damage);
                                            this.damageOffset[enemy] = Math.abs(BogorsCastle.random.nextInt()) % 4;
                                            if (this.enemyHp[enemy] < 1) {
                                                this.enemyState[enemy] = 1;
                                                this.pendingScore += 1000;
                                                this.hudDirty = true;
                                                BogorsCastle.instance.showMessage("伯果被打败了!", heroOnScreenX, 2000L);

                                                this.releaseActive(enemy);
                                                if (this.enemyData[enemy][7] != -1) {
                                                    this.itemState[this.enemyData[enemy][7]] = 1;
                                                }
                                            }
                                            break;
                                        }
                                        break;
                                    }
                                }
                            }
                            this.attackHit = true;
                        }
                        // Hides the number 300 ms after the hit and restarts its timer for the
                        // next one.
                        if (this.showDamage[enemy]) {
                            this.damageTimer[enemy] += frameTime;
                            if (this.damageTimer[enemy] > 300) {
                                this.showDamage[enemy] = false;
                                this.damageTimer[enemy] = 0;
                            }
                        }
                        // When an animation finishes, the object falls back to the base sequence
                        // of its kind.
                        if (this.enemySprites.isFinished(enemy)) {
                            this.enemySprites.setSequence(this.enemyData[enemy][0], enemy);
                        }
                        // Movement per call for walks and returns: kind 0 moves 170, kind 2 130,
                        // kind 6 100 and all others 200.
                        int speed;
                        if (this.enemyData[enemy][0] == 0) {
                            speed = 170;
                        } else if (this.enemyData[enemy][0] == 2) {
                            speed = 130;
                        } else if (this.enemyData[enemy][0] == 6) {
                            speed = 100;
                        } else {
                            speed = 200;
                        }
                        int axis = 0;
                        int heroDamage = 0;
                        switch (this.enemyState[enemy]) {
                            // Only turns to face the hero along the axis with the larger distance.
                            case 6: {
                                axis = ((Math.abs(this.enemyPos[enemy][0] - this.heroX) > Math.abs(this.enemyPos[enemy][1] - this.heroY)) ? 0 : 1);
                                this.enemyFacing[enemy] = (((axis == 1) ? (this.heroY - this.enemyPos[enemy][axis]) : (this.heroX - this.enemyPos[enemy][axis])) < 0);
                                break;
                            }
                            // fighting the hero
                            case 0: {
                                // axis is the one with the larger distance to the hero, and facing
                                // becomes true when the hero lies at the smaller coordinate on it.
                                axis = ((Math.abs(this.enemyPos[enemy][0] - this.heroX) > Math.abs(this.enemyPos[enemy][1] - this.heroY)) ? 0 : 1);
                                this.enemyFacing[enemy] = (((axis == 1) ? (this.heroY - this.enemyPos[enemy][axis]) : (this.heroX - this.enemyPos[enemy][axis])) < 0);
                                switch (this.enemyData[enemy][0]) {
                                    case 0: {
                                        // Every 1000 ms of enemy time the object strikes: it first
                                        // steps 300 toward the hero along its own patrol axis if
                                        // more than 850 away (700 for the other kinds), then plays
                                        // its attack sequence. Subtracting the period instead of
                                        // zeroing it keeps the leftover time.
                                        if (this.enemyTimer[enemy] > 1000) {

                                            this.enemyTimer[enemy] -= 1000;
                                            if (Math.abs(this.enemyPos[enemy][this.enemyData[enemy][6] % 2] - ((this.enemyData[enemy][6] % 2 != 0) ? this.heroY : this.heroX)) > 850) {
                                                this.enemyPos[enemy][this.enemyData[enemy][6] % 2] += (this.enemyFacing[enemy] ? -300 : 300);
                                            }
                                            this.enemySprites.setSequence(1, enemy);

                                            BogorsCastle.playMusic(0, 1);
                                            this.enemyMoving[enemy] = true;
                                            if (isWithin(1000, 100, this.heroX, this.enemyPos[enemy][0], this.heroY, this.enemyPos[enemy][1], this.heroZ, this.enemyPos[enemy][2])) {
                                                // Hero damage is rand % k minus rand % (defence +
                                                // 1). With defence 1 a kind 0 strike hurts by 1 only
                                                // when the first roll is 1 and the second 0, and
                                                // never by more.
                                                heroDamage = Math.abs(BogorsCastle.random.nextInt()) % 2 - Math.abs(BogorsCastle.random.nextInt()) % (BogorsCastle.defence + 1);
                                            }
                                        }
                                        break;
                                    }
                                    case 6: {
                                        if (this.enemyTimer[enemy] > 1000) {
                                            this.enemyTimer[enemy] -= 1000;
                                            if (Math.abs(this.enemyPos[enemy][this.enemyData[enemy][6] % 2] - ((this.enemyData[enemy][6] % 2 != 0) ? this.heroY : this.heroX)) > 700) {
                                                this.enemyPos[enemy][this.enemyData[enemy][6] % 2] += (this.enemyFacing[enemy] ? -300 : 300);
                                            }
                                            this.enemySprites.setSequence(7, enemy);

                                            BogorsCastle.playMusic(1, 1);
                                            this.enemyMoving[enemy] = true;
                                            if (isWithin(1000, 100, this.heroX, enemyPos[enemy][0], this.heroY, enemyPos[enemy][1], this.heroZ, enemyPos[enemy][2])) {
                                                heroDamage = Math.abs(BogorsCastle.random.nextInt()) % 5 - Math.abs(BogorsCastle.random.nextInt()) % (BogorsCastle.defence + 1);
                                            }
                                        }
                                        break;
                                    }
                                    case 2: {
                                        if (this.enemyTimer[enemy] > 1000) {
                                            this.enemyTimer[enemy] -= 1000;
                                            if (Math.abs(this.enemyPos[enemy][this.enemyData[enemy][6] % 2] - ((this.enemyData[enemy][6] % 2 != 0) ? this.heroY : this.heroX)) > 700) {
                                                this.enemyPos[enemy][this.enemyData[enemy][6] % 2] += (this.enemyFacing[enemy] ? -300 : 300);
                                            }
                                            this.enemySprites.setSequence(3, enemy);

                                            this.enemyMoving[enemy] = true;
                                            if (isWithin(1000, 100, this.heroX, enemyPos[enemy][0], this.heroY, enemyPos[enemy][1], this.heroZ, enemyPos[enemy][2])) {
                                                heroDamage = Math.abs(BogorsCastle.random.nextInt()) % 7 - Math.abs(BogorsCastle.random.nextInt()) % (BogorsCastle.defence + 1);
                                            }
                                        }
                                        break;
                                    }
                                    case 4: {
                                        // Kind 4 strikes every 800 ms instead of every 1000.
                                        if (this.enemyTimer[enemy] > 800) {
                                            this.enemyTimer[enemy] -= 800;
                                            if (Math.abs(this.enemyPos[enemy][this.enemyData[enemy][6] % 2] - ((this.enemyData[enemy][6] % 2 != 0) ? this.heroY : this.heroX)) > 700) {
                                                this.enemyPos[enemy][this.enemyData[enemy][6] % 2] += (this.enemyFacing[enemy] ? -300 : 300);
                                            }
                                            this.enemySprites.setSequence(5, enemy);

                                            BogorsCastle.playMusic(3, 1);
                                            this.enemyMoving[enemy] = true;
                                            if (isWithin(1000, 100, this.heroX, enemyPos[enemy][0], this.heroY, enemyPos[enemy][1], this.heroZ, enemyPos[enemy][2])) {
                                                heroDamage = Math.abs(BogorsCastle.random.nextInt()) % 10 - Math.abs(BogorsCastle.random.nextInt()) % (BogorsCastle.defence + 1);
                                            }
                                        }
                                        break;
                                    }
                                }
                                // Only positive damage counts. At zero health the hero starts the
                                // death sequence and the striker switches to state 4, which no
                                // case handles, so it stays put until a respawn resets it.
                                if (heroDamage > 0) {
                                    BogorsCastle.health -= heroDamage;
                                    this.hudDirty = true;

                                    this.textShown = true;
                                    this.textMessage = String.valueOf(heroDamage);
                                    this.textOffset = Math.abs(BogorsCastle.random.nextInt()) % 4;
                                    if (BogorsCastle.health < 1) {
                                        BogorsCastle.health = 0;

                                        this.heroSprites.setSequence(6, 0);

                                        this.enemyState[enemy] = 4;
                                    }
                                }
                                // Outside 1500 horizontally or 100 vertically the object gives up:
                                // it waits in state 5, facing back toward its start tile, with its
                                // animation back at the base sequence.
                                if (!this.isWithin(1500, 100, this.heroX, this.enemyPos[enemy][0], this.heroY, this.enemyPos[enemy][1], this.heroZ, this.enemyPos[enemy][2])) {
                                    this.enemyState[enemy] = 5;
                                    this.enemyFacing[enemy] = (this.enemyPos[enemy][this.enemyData[enemy][6] % 2] > this.enemyData[enemy][this.enemyData[enemy][6] % 2 + 2] * 1000);
                                    this.enemyTimer[enemy] = 0;
                                    this.enemySprites.setSequence(this.enemyData[enemy][0], enemy);
                                    continue;
                                }
                                continue;
                            }
                            // walking back to the start of the route
                            case 3: {
                                // Seeing the hero again starts a fight with the clock at 800, so
                                // the first strike comes 200 ms later (at once for kind 4).
                                if (this.isWithin(1500, 100, this.heroX, this.enemyPos[enemy][0], this.heroY, this.enemyPos[enemy][1], this.heroZ, this.enemyPos[enemy][2])) {
                                    this.enemyState[enemy] = 0;
                                    this.enemyTimer[enemy] = 800;
                                    continue;
                                }
                                this.enemyPos[enemy][this.enemyData[enemy][6] % 2] += (this.enemyFacing[enemy] ? (-speed) : speed);
                                // It is home when its coordinate crosses the start tile plus 550
                                // while moving toward lower values, or plus 450 while moving
                                // toward higher ones, a band around the tile centre; the route
                                // then restarts at step 0 with the facing from the table.
                                if (this.enemyFacing[enemy] ? (this.enemyPos[enemy][this.enemyData[enemy][6] % 2] < this.enemyData[enemy][this.enemyData[enemy][6] % 2 + 2] * 1000 + 550) : (this.enemyPos[enemy][this.enemyData[enemy][6] % 2] > this.enemyData[enemy][this.enemyData[enemy][6] % 2 + 2] * 1000 + 450)) {
                                    this.routeStep[enemy] = 0;
                                    this.enemyFacing[enemy] = (this.enemyData[enemy][1] == 1);
                                    this.enemyState[enemy] = 2;
                                    this.routeTimer[enemy] = 0;
                                    continue;
                                }
                                continue;
                            }
                            case 5: {
                                // Waits 1500 ms after losing the hero before walking back.
                                if (this.enemyTimer[enemy] > 1500) {
                                    this.enemyState[enemy] = 3;
                                    continue;
                                }
                                continue;
                            }
                            // patrolling along the route
                            case 2: {
                                if (this.isWithin(1500, 100, this.heroX, enemyPos[enemy][0], this.heroY, enemyPos[enemy][1], this.heroZ, enemyPos[enemy][2])) {
                                    this.enemyState[enemy] = 0;
                                    this.enemyTimer[enemy] = 800;
                                    continue;
                                }
                                // An axis value above 1 means the object stands still, though it
                                // still notices and fights the hero.
                                if (this.enemyData[enemy][6] > 1) {
                                    continue;
                                }
                                // Route commands: 2 turns around and advances; 0 and 1 walk until
                                // routeTimer reaches 1000 or 2000 by adding speed once per call,
                                // so kind 0 at 170 walks 6 calls and 1020 units for a 0; 3 turns,
                                // waits about 200 ms and turns back; 5 plays the kind's next
                                // sequence and waits for an even one; 4 waits 500 ms. After the
                                // last step the route starts over at 0.
                                switch (this.enemyRoutes[this.enemyData[enemy][5]][this.routeStep[enemy]]) {
                                    case 2: {
                                        this.enemyFacing[enemy] = !this.enemyFacing[enemy];
                                        if (this.routeStep[enemy] + 1 < this.enemyRoutes[this.enemyData[enemy][5]].length) {
                                            ++this.routeStep[enemy];
                                            continue;
                                        }
                                        this.routeStep[enemy] = 0;
                                        continue;
                                    }
                                    case 0: {
                                        if (this.routeTimer[enemy] < 1000) {
                                            this.enemyPos[enemy][this.enemyData[enemy][6]] += (this.enemyFacing[enemy] ? (-speed) : speed);
                                            this.routeTimer[enemy] += speed;
                                            continue;
                                        }
                                        this.routeTimer[enemy] = 0;
                                        if (this.routeStep[enemy] + 1 < this.enemyRoutes[this.enemyData[enemy][5]].length) {
                                            ++this.routeStep[enemy];
                                            continue;
                                        }
                                        this.routeStep[enemy] = 0;
                                        continue;
                                    }
                                    case 1: {
                                        if (this.routeTimer[enemy] < 2000) {
                                            this.enemyPos[enemy][this.enemyData[enemy][6]] += (this.enemyFacing[enemy] ? (-speed) : speed);
                                            this.routeTimer[enemy] += speed;
                                            continue;
                                        }
                                        this.routeTimer[enemy] = 0;
                                        if (this.routeStep[enemy] + 1 < this.enemyRoutes[this.enemyData[enemy][5]].length) {
                                            ++this.routeStep[enemy];
                                            continue;
                                        }
                                        this.routeStep[enemy] = 0;
                                        continue;
                                    }
                                    case 3: {
                                        if (this.routeTimer[enemy] < 200) {
                                            // routeTimer 0 means the wait has not begun: the first
                                            // call turns around and sets it to 1, and later calls
                                            // add frameTime until it reaches 200.
                                            if (this.routeTimer[enemy] != 0) {
                                                this.routeTimer[enemy] += frameTime;
                                                continue;
                                            }
                                            this.enemyFacing[enemy] = !this.enemyFacing[enemy];
                                            ++this.routeTimer[enemy];
                                            continue;
                                        } else {
                                            this.routeTimer[enemy] = 0;
                                            this.enemyFacing[enemy] = !this.enemyFacing[enemy];
                                            if (this.routeStep[enemy] + 1 < this.enemyRoutes[this.enemyData[enemy][5]].length) {
                                                ++this.routeStep[enemy];
                                                continue;
                                            }
                                            this.routeStep[enemy] = 0;
                                            continue;
                                        }
                                    }
                                    case 5: {
                                        if (this.routeTimer[enemy] == 0) {
                                            this.routeTimer[enemy] = 1;
                                            this.enemySprites.setSequence(this.enemyData[enemy][0] + 1, enemy);
                                        }
                                        // Kinds are even, so kind + 1 is an odd sequence; the step
                                        // waits until the finished-animation check above puts the
                                        // even base sequence back.
                                        if (this.enemySprites.getSequence(enemy) % 2 != 0) {
                                            continue;
                                        }
                                        if (this.routeStep[enemy] + 1 < this.enemyRoutes[this.enemyData[enemy][5]].length) {
                                            ++this.routeStep[enemy];
                                            continue;
                                        }
                                        this.routeStep[enemy] = 0;
                                        continue;
                                    }
                                    case 4: {
                                        this.routeTimer[enemy] += frameTime;
                                        // Simply waits 500 ms of enemy time before moving to the
                                        // next step.
                                        if (this.routeTimer[enemy] < 500) {
                                            continue;
                                        }
                                        this.routeTimer[enemy] = 0;
                                        if (this.routeStep[enemy] + 1 < this.enemyRoutes[this.enemyData[enemy][5]].length) {
                                            ++this.routeStep[enemy];
                                            continue;
                                        }
                                        this.routeStep[enemy] = 0;
                                        continue;
                                    }
                                }
                            }
                        }
                    }
                }
                // sort hero, items and active enemies into drawing order
                int index = 0;
                // The hero's cell is clamped into the grid, so a hero falling outside the level
                // still gets a valid rank.
                int cellX = this.heroX / 1000;
                int cellY = this.heroY / 1000;
                if (cellX < 0) {
                    cellX = 0;
                }
                if (cellX >= this.levelSize[0]) {
                    cellX = this.levelSize[0] - 1;
                }
                if (cellY < 0) {
                    cellY = 0;
                }
                if (cellY >= this.levelSize[1]) {
                    cellY = this.levelSize[1] - 1;
                }
                // Slot 0 is the hero, slots 1 to itemTypeCount are the items in table order, and
                // the active objects follow.
                this.sortedOrder[index] = this.renderOrderGrid[cellX][cellY];
                for (int i = 0; i < this.itemTypeCount; ++i) {
                    this.sortedOrder[i + 1] = this.renderOrderGrid[this.itemData[i][2]][this.itemData[i][3]];
                }
                for (int i = 0; i < this.activeListSize; ++i) {
                    // Objects are ranked by the cell at x + 250 and y - 250, a quarter tile toward
                    // larger x and smaller y.
                    this.sortedOrder[i + this.itemTypeCount + 1] = this.renderOrderGrid[(this.enemyPos[this.activeList[i]][0] + 250) / 1000][(this.enemyPos[this.activeList[i]][1] - 250) / 1000];
                }
                final int heroOrder = this.sortedOrder[0];
                // Selection sort: each pass takes the lowest remaining rank, records (slot, rank)
                // from row 1 on, and marks the slot used with 100000, above any cell rank. Ties
                // keep the lower slot first. Example: ranks hero 5, item 2, object 5 become (1,
                // 2), (0, 5), (2, 5).
                for (int i = 0; i < this.sortedOrder.length; ++i) {
                    int minOrder = 100000;
                    int minIndex = -1;
                    for (int j = 0; j < this.sortedOrder.length; ++j) {
                        if (this.sortedOrder[j] < minOrder) {
                            minOrder = this.sortedOrder[j];
                            minIndex = j;
                        }
                    }
                    this.sortedDepth[i + 1][0] = minIndex;
                    this.sortedDepth[i + 1][1] = minOrder;
                    this.sortedOrder[minIndex] = 100000;
                }
                // Rows are read in rank order until the rank passes the hero's. Among things
                // sharing the hero's rank, an item or object with a larger y than the hero is
                // swapped with the row before it, one place earlier in the draw order. The hero's
                // own row is skipped, and the sentinel in row 0 keeps index - 1 valid.
                index = 1;
                while (this.sortedDepth[index][1] <= heroOrder && index < this.sortedDepth.length - 2) {
                    if (this.sortedDepth[index][1] == heroOrder) {
                        if (this.sortedDepth[index][0] == 0) {
                            if (index == this.sortedDepth.length - 1) {
                                break;
                            }
                            ++index;
                            continue;
                        } else if (this.sortedDepth[index][0] > this.itemTypeCount) {
                            if (this.enemyPos[this.activeList[this.sortedDepth[index][0] - (this.itemTypeCount + 1)]][1] > this.heroY) {
                                final int tmpId = this.sortedDepth[index][0];
                                this.sortedDepth[index][0] = this.sortedDepth[index - 1][0];
                                this.sortedDepth[index - 1][0] = tmpId;
                                final int tmpOrder = this.sortedDepth[index][1];
                                this.sortedDepth[index][1] = this.sortedDepth[index - 1][1];
                                this.sortedDepth[index - 1][1] = tmpOrder;
                            }
                        } else if (this.itemData[this.sortedDepth[index][0] - 1][3] * 1000 + 500 > this.heroY) {
                            final int tmpId = this.sortedDepth[index][0];
                            this.sortedDepth[index][0] = this.sortedDepth[index - 1][0];
                            this.sortedDepth[index - 1][0] = tmpId;
                            final int tmpOrder = this.sortedDepth[index][1];
                            this.sortedDepth[index][1] = this.sortedDepth[index - 1][1];
                            this.sortedDepth[index - 1][1] = tmpOrder;
                        }
                    }
                    ++index;
                }
                // Facing follows velocity, with x taking priority over y; a move toward lower y
                // faces left and a standing hero keeps his facing.
                if (this.velX > 0) {
                    this.facingLeft = false;
                } else if (this.velX < 0) {
                    this.facingLeft = true;
                } else if (this.velY < 0) {
                    this.facingLeft = true;
                } else if (this.velY > 0) {
                    this.facingLeft = false;
                }
                // The next update measures its frame from here.
                this.lastFrameTime = this.elapsedTime;
                break;
            }
        }
        this.busy = false;
        return true;
    }

    /**
     * After a kill, puts the object's column 8 follow-up into its activeList slot. With -1, or
     * when the object is not listed, the list is unchanged, so the defeated object stays listed
     * and, being in state 1, no longer blocks.
     */
    private void releaseActive(final int enemy) {
        if (this.enemyData[enemy][8] == -1) {
            return;
        }
        for (int i = 0; i < this.activeList.length; ++i) {
            if (this.activeList[i] == enemy) {
                this.activeList[i] = this.enemyData[enemy][8];
                return;
            }
        }
    }

    /**
     * Used when a door opens: the door's column 8 follow-up replaces the entry equal to the door
     * id plus one, not the door itself, so the open door stays in the list.
     */
    private void replaceActiveNext(final int enemy) {
        if (this.enemyData[enemy][8] == -1) {
            return;
        }
        for (int i = 0; i < this.activeList.length; ++i) {
            if (this.activeList[i] == enemy + 1) {
                this.activeList[i] = this.enemyData[enemy][8];
                return;
            }
        }
    }

    /**
     * Box test, not a distance: each horizontal difference must be strictly below limitXY and the
     * height difference below limitZ. Example: isWithin(500, 3000, ...) with dx 400, dy -499 and
     * dz 2000 is true; dx 500 would make it false.
     */
    private boolean isWithin(int limitXY, int limitZ, int heroX, int enemyX, int heroY, int enemyY, int heroZ, int enemyZ) {
        return Math.abs(heroX - enemyX) < limitXY && Math.abs(heroY - enemyY) < limitXY && Math.abs(heroZ - enemyZ) < limitZ;
    }

    // height of the tile surface at the given position inside the tile
    private int shapeOffset(final int fracX, final int fracY, final int shape) {
        // fracX and fracY run from 0 to 999 inside the tile. Shapes 0 to 3 rise along one side, 8
        // to 15 combine two sides, and any other value is a flat top. The result is clamped to
        // 1..999, so it stays inside its own layer. Example: shape 8 at (700, 200) gives 1000 -
        // 700 + 200 = 500; shape 9 at (100, 100) gives 1800, clamped to 999.
        int offset;

        switch (shape) {
            case 0:
                offset = 1000 - fracY;
                break;
            case 1:
                offset = 1000 - fracX;
                break;
            case 2:
                offset = fracY;
                break;
            case 3:
                offset = fracX;
                break;
            case 8:
                offset = 1000 - fracX + fracY;
                break;
            case 9:
                offset = 2000 - fracX - fracY;
                break;
            case 10:
                offset = fracX + 1000 - fracY;
                break;
            case 11:
                offset = fracX + fracY;
                break;
            case 12:
                offset = fracY - fracX;
                break;
            case 13:
                offset = 1000 - fracY - fracX;
                break;
            case 14:
                offset = fracX - fracY;
                break;
            case 15:
                offset = fracX + fracY - 1000;
                break;
            default:
                offset = 1000;
                break;
        }
        if (offset < 1) {
            offset = 1;
        }
        return (999 < offset) ? 999 : offset;
    }

    /**
     * Only asks for a repaint; all the frame's work then runs inside paint through updateGame.
     */
    public final void run() {
        this.repaint();
    }

    /**
     * Takes the key and either the sub-step in ms (from updateGame) or -1 (from keyPressed). A
     * step length gives a push of 18000 per second, so a 70 ms step adds 1260; -1 gives a fixed
     * push of 1000. Diagonals divide by 1333 instead, about three quarters of the push per axis,
     * for example 945 per axis in a 70 ms step.
     */
    protected final void handleKey(int key, final int amount) {
        // map game actions to number keys
        switch (key) {
            // Folds alternative key codes onto the number-key codes, so every later check tests
            // KEY_NUM values only.
            case 1:
            case 144: {
                key = KEY_NUM2;
                break;
            }
            case 2:
            case 140: {
                key = KEY_NUM4;
                break;
            }
            case 5:
            case 142: {
                key = KEY_NUM6;
                break;
            }
            case 6:
            case 138: {
                key = KEY_NUM8;
                break;
            }
            case 20:
            case 141: {
                key = KEY_NUM5;
                break;
            }
            case 137: {
                key = KEY_NUM7;
                break;
            }
            case 139: {
                key = KEY_NUM9;
                break;
            }
            case 143: {
                key = KEY_NUM1;
                break;
            }
            case 145: {
                key = KEY_NUM3;
                break;
            }
        }
        // Music stops when sound is switched off. The toggle is ignored on the pause screen and
        // while an update is running.
        if (key == KEY_POUND && this.state != 3 && !this.busy) {
            if (BogorsCastle.soundEnabled) {
                BogorsCastle.playMusic(-1, 0);
            }
            BogorsCastle.soundEnabled = !BogorsCastle.soundEnabled;

            BogorsCastle.instance.showMessage(BogorsCastle.soundEnabled ? "音效 开" : "音效 关", heroOnScreenX, 2000L);
            return;
        }
        // In state 2 the clock no longer advances, so now - pauseOffset - elapsedTime is the time
        // since the game ended. After 3 s a key reloads level 1 and leaves for name entry or the
        // score list, depending on whether a player name exists.
        if (this.state == 2 && System.currentTimeMillis() - pauseOffset - elapsedTime > 3000L) {
            this.restartLevel(1);
            if (BogorsCastle.playerName == null) {
                this.running = false;
                BogorsCastle.stateMachine.switchState("Name");
            } else {
                this.running = false;

                ((ScoreCanvas) BogorsCastle.stateMachine.findState("Score")).loadScores();

                BogorsCastle.stateMachine.switchState("Score");
            }
        }
        // Likewise, a key more than 1 s after clearing a level moves to state 7, and the next
        // paint loads the next level.
        if (this.state == 6 && System.currentTimeMillis() - pauseOffset - elapsedTime > 1000L) {
            this.state = 7;
        }
        // Movement keys work only in the idle and moving poses 0 to 5, never during a swing or
        // death.
        switch (this.heroSprites.getSequence(0)) {
            case 0:
            case 1:
            case 5:
            case 4:
            case 3:
            case 2: {
                if (this.state == 1 || this.state == 5) {
                    // NUM4 and NUM6 push along x, NUM2 and NUM8 along y, and the corner keys
                    // diagonally. On the ground the hero shows sequence 2 or 3 and in the air 4 or
                    // 5, the parity giving his facing.
                    if (key == KEY_NUM4) {
                        final int delta = (amount >= 0) ? (18000 * amount / 1000) : 1000;
                        this.velX -= delta;
                        if (this.falling) {
                            this.heroSprites.setSequence(4, 0);
                            break;
                        }
                        this.heroSprites.setSequence(2, 0);
                        break;
                    } else if (key == KEY_NUM6) {
                        final int delta = (amount >= 0) ? (18000 * amount / 1000) : 1000;
                        this.velX += delta;
                        if (this.falling) {
                            this.heroSprites.setSequence(5, 0);
                            break;
                        }
                        this.heroSprites.setSequence(3, 0);
                        break;
                    } else if (key == KEY_NUM2) {
                        final int delta = (amount >= 0) ? (18000 * amount / 1000) : 1000;
                        this.velY += delta;
                        if (this.falling) {
                            this.heroSprites.setSequence(4, 0);
                            break;
                        }
                        this.heroSprites.setSequence(2, 0);
                        break;
                    } else if (key == KEY_NUM8) {
                        final int delta = (amount >= 0) ? (18000 * amount / 1000) : 1000;
                        this.velY -= delta;
                        if (this.falling) {
                            this.heroSprites.setSequence(5, 0);
                            break;
                        }
                        this.heroSprites.setSequence(3, 0);
                        break;
                    } else if (key == KEY_NUM9) {
                        final int deltaX = (amount >= 0) ? (18000 * amount / 1333) : 1000;
                        final int deltaY = (amount >= 0) ? (18000 * amount / 1333) : 1000;
                        this.velX += deltaX;
                        this.velY -= deltaY;
                        if (this.falling) {
                            this.heroSprites.setSequence(5, 0);
                            break;
                        }
                        this.heroSprites.setSequence(3, 0);
                        break;
                    } else if (key == KEY_NUM7) {
                        final int deltaX = (amount >= 0) ? (18000 * amount / 1333) : 1000;
                        final int deltaY = (amount >= 0) ? (18000 * amount / 1333) : 1000;
                        this.velX -= deltaX;
                        this.velY -= deltaY;
                        if (this.falling) {
                            this.heroSprites.setSequence(5, 0);
                            break;
                        }
                        this.heroSprites.setSequence(3, 0);
                        break;
                    } else if (key == KEY_NUM3) {
                        final int deltaX = (amount >= 0) ? (18000 * amount / 1333) : 1000;
                        final int deltaY = (amount >= 0) ? (18000 * amount / 1333) : 1000;
                        this.velX += deltaX;
                        this.velY += deltaY;
                        if (this.falling) {
                            this.heroSprites.setSequence(4, 0);
                            break;
                        }
                        this.heroSprites.setSequence(2, 0);
                        break;
                    } else if (key == KEY_NUM1) {
                        final int deltaX = (amount >= 0) ? (18000 * amount / 1333) : 1000;
                        final int deltaY = (amount >= 0) ? (18000 * amount / 1333) : 1000;
                        this.velX -= deltaX;
                        this.velY += deltaY;
                        if (this.falling) {
                            this.heroSprites.setSequence(4, 0);
                            break;
                        }
                        this.heroSprites.setSequence(2, 0);
                        break;
                    } else if (!this.falling && !this.attacking && (key == KEY_NUM5)) {
                        // jump in move mode, attack in fight mode
                        if (this.state != 5) {
                            // A jump starts at 8000 units per second upward against 16000 of
                            // gravity and peaks about 2000 units, two tiles, above its start.
                            // fallStartZ is that start, so landing back at the same height is not
                            // a deadly fall.
                            this.velZ = 8000;
                            this.falling = true;
                            this.fallStartZ = this.heroZ;
                            if (this.heroSprites.getSequence(0) % 2 == 1) {
                                this.heroSprites.setSequence(5, 0);
                                break;
                            }
                            this.heroSprites.setSequence(4, 0);
                            break;
                        } else {
                            // The swing sequence keeps the current facing: even poses swing with
                            // 9, odd ones with 10.
                            if (this.heroSprites.getSequence(0) == 0 || this.heroSprites.getSequence(0) == 2) {
                                this.heroSprites.setSequence(9, 0);
                            }
                            if (this.heroSprites.getSequence(0) == 1 || this.heroSprites.getSequence(0) == 3) {
                                this.heroSprites.setSequence(10, 0);
                            }
                            this.attacking = true;
                            this.attackHit = false;
                            break;
                        }
                    }
                    break;
                }
                break;
            }
            // respawn at the last checkpoint
            case 7: {
                // Any key while dead respawns the hero at the checkpoint with full health, unless
                // the game is over. The histories are emptied so the camera jumps to the new spot,
                // and every fighting object not yet defeated goes back to its start and route.
                if (this.state != 2) {
                    this.velX = 0;
                    this.velY = 0;
                    this.velZ = 0;
                    this.heroX = this.checkX;
                    this.heroY = this.checkY;
                    this.heroZ = this.checkZ;
                    BogorsCastle.health = BogorsCastle.maxHealth;
                    this.hudDirty = true;
                    this.yHistIdx = -1;
                    this.xHistIdx = -1;
                    this.heroSprites.setSequence(0, 0);

                    this.state = 1;

                    this.heroSprites.setSequence(17, 2);
                    this.attacking = false;
                    for (int i = 0; i < this.activeEnemyCount; ++i) {
                        if (this.enemyState[i] != 1) {
                            for (int j = 0; j < 2; ++j) {
                                this.enemyPos[i][j] = this.enemyData[i][j + 2] * 1000 + 500;
                            }
                            this.enemyPos[i][2] = this.enemyData[i][4] * 1000;
                            this.enemyState[i] = 2;
                            this.enemyFacing[i] = (this.enemyData[i][1] == 1);
                            this.showDamage[i] = false;
                            this.damageTimer[i] = 0;
                            this.damageOffset[i] = 0;
                            this.routeStep[i] = 0;
                            this.routeTimer[i] = 0;
                        }
                    }
                    break;
                }
                break;
            }
        }
        // In fight mode, whenever no swing runs, layer 2 is kept at the fight sequence that
        // matches the facing.
        if (this.state == 5 && !this.attacking) {
            if (this.heroSprites.getSequence(0) % 2 == 0) {
                this.heroSprites.setSequence(12, 2);
            } else {
                this.heroSprites.setSequence(11, 2);
            }
        }
        this.keyDown = false;
    }

    /**
     * STAR pauses from states 1 and 5 and resumes from 3, and does nothing else. Any other key is
     * recorded as held and applied at once through handleKey with -1, the fixed push.
     */
    protected final void keyPressed(final int key) {
        if (key == KEY_STAR) {
            switch (this.state) {
                case 5:
                case 1: {
                    this.pause();
                    break;
                }
                case 3: {
                    this.resume();
                    break;
                }
            }
            return;
        }
        // Key 21 leaves for the intro screen at any time except after the game has ended.
        if (key == 21 && this.state != 2) {
            try {
                BogorsCastle.stateMachine.switchState("Intro");
            } catch (Exception ex) {
            }
        }
        else if (key == KEY_NUM0 && this.state != 2 && this.state != 3 && this.state != 6) {
            // toggle between move mode and fight mode
            if(!falling){
                // Fight mode can be switched only on the ground and outside states 2, 3 and 6. On
                // entering it, layer 2 shows sequence 12 or 11 by facing only if the sword is
                // owned; on leaving it, layer 2 goes back to 17.
                if (this.state == 1) {
                    this.state = 5;
                    BogorsCastle.instance.showMessage("战斗模式 开", heroOnScreenX, 2000L);
                    if (BogorsCastle.hasSword) {
                        if (this.heroSprites.getSequence(0) % 2 == 0) {
                            this.heroSprites.setSequence(12, 2);
                        } else {
                            this.heroSprites.setSequence(11, 2);
                        }
                    }
                } else {
                    this.state = 1;
                    BogorsCastle.instance.showMessage("战斗模式 关", heroOnScreenX, 2000L);
                    this.heroSprites.setSequence(17, 2);
                }
            }
        }
        else if (this.state == 3 && key == 22) {
            // On the pause screen key 22 toggles sound without stopping the music.
            BogorsCastle.soundEnabled = !BogorsCastle.soundEnabled;
        }
        // lastKey stays set until keyReleased, so updateGame keeps calling handleKey with it on
        // every sub-step.
        this.lastKey = key;
        this.keyDown = true;
        this.handleKey(key, -1);
    }

    protected final void keyReleased(final int key) {
        // Any release clears the held key, even if another key is still down.
        this.lastKey = 0;
    }

    private void updateElapsed() {
        final long elapsed = this.elapsedTime - BogorsCastle.lastTick;
        if (BogorsCastle.levelCount == 1) {
        }
    }

    private void checkHeroTile(final int x, final int y) {
    }

    private void onHeroLanded() {
    }

    /**
     * The menu command goes to the intro screen; the resume command acts exactly like pressing
     * STAR.
     */
    public final void commandAction(final Command command, final Displayable displayable) {
        if (command == this.menuCommand) {
            BogorsCastle.stateMachine.switchState("Intro");
        } else if (command == this.resumeCommand) {
            this.keyPressed(KEY_STAR);
        }
    }

    /**
     * An item of 1 goes back to level 1; any other value moves to the next level. All 11 asset
     * kinds are reloaded for that level, objects and items return to their start state, and the
     * hero goes to the level's fixed start tile, which also becomes the checkpoint. Score, health,
     * stats and lives carry over, while keys are reset to 0.
     */
    private void restartLevel(final int item) {
        if (item == 1) {
            this.levelNumber = 1;
        } else {
            ++this.levelNumber;
        }
        // Loads kinds 0 to 10 in the order loadAssets depends on.
        for (int i = 0; i < 11; ++i) {
            this.loadAssets(i, this.levelNumber);
        }
        for (int i = 0; i < this.enemyCount; ++i) {
            for (int j = 0; j < 2; ++j) {
                this.enemyPos[i][j] = this.enemyData[i][j + 2] * 1000 + 500;
            }
            this.enemyPos[i][2] = this.enemyData[i][4] * 1000;
            if (this.enemyData[i][0] < 8) {
                this.enemyState[i] = 2;
            } else {
                this.enemyState[i] = 0;
            }
            this.enemyFacing[i] = (this.enemyData[i][1] == 1);
        }
        for (int i = 0; i < this.activeAtStart.length; ++i) {
            this.activeList[i] = this.activeAtStart[i];
        }
        this.enemyTimer = new int[this.enemyCount];
        this.placementMode = 0;
        for (int i = 0; i < this.enemyCount; ++i) {
            this.enemySprites.setSequence(this.enemyData[i][0], i);
        }
        for (int i = 0; i < this.activeEnemyCount; ++i) {
            switch (this.enemyData[i][0]) {
                case 0: {
                    this.enemyHp[i] = 2;
                    break;
                }
                case 2: {
                    this.enemyHp[i] = 6;
                    break;
                }
                case 4: {
                    this.enemyHp[i] = 25;
                    break;
                }
                case 6: {
                    this.enemyHp[i] = 5;
                    break;
                }
            }
            this.showDamage[i] = false;
            this.damageTimer[i] = 0;
            this.damageOffset[i] = 0;
            this.routeStep[i] = 0;
            this.routeTimer[i] = 0;
        }
        for (int i = 0; i < this.itemTypeCount; ++i) {
            this.itemScreenX[i] = (this.itemPos[i][0] * this.isoMatrix[0][0] + this.itemPos[i][1] * this.isoMatrix[1][0]) / 1000;
            this.itemScreenY[i] = 182 - (this.itemPos[i][0] * this.isoMatrix[0][1] + this.itemPos[i][1] * this.isoMatrix[1][1] + this.itemPos[i][2] * this.isoMatrix[2][1]) / 1000;
        }
        for (int i = 0; i < this.itemTypeCount; ++i) {
            this.itemState[i] = this.itemData[i][1];
        }
        for (int i = 0; i < this.itemTypeCount; ++i) {
            this.itemSprites.setSequence(this.itemData[i][0], i);
        }
        switch (this.levelNumber) {
            case 1: {
                this.placeHero(8, 1, 0);

                this.heroX = this.startX;
                this.heroY = this.startY;
                this.heroZ = this.startZ;
                break;
            }
            case 2: {
                this.placeHero(0, 2, 0);

                this.heroX = this.startX;
                this.heroY = this.startY;
                this.heroZ = this.startZ;
                break;
            }
            case 3: {
                this.placeHero(0, 0, 0);

                this.heroX = this.startX;
                this.heroY = this.startY;
                this.heroZ = this.startZ;
                break;
            }
            case 4: {
                this.placeHero(4, 0, 0);

                this.heroX = this.startX;
                this.heroY = this.startY;
                this.heroZ = this.startZ;
                break;
            }
        }
        // The start tile becomes the checkpoint, so dying before any checkpoint returns the hero
        // there.
        this.checkX = this.heroX;
        this.checkY = this.heroY;
        this.checkZ = this.heroZ;
        this.state = 1;
        // Empty histories make the camera jump straight to the new start instead of sliding
        // across.
        this.yHistIdx = -1;
        this.xHistIdx = -1;

        this.introPending = true;
        BogorsCastle.keyCount = 0;
    }

    public final void resume() {
        // Swaps the resume command back for the menu command, restores the state saved by pause
        // and marks the HUD for redraw, since the pause screen drew over it.
        this.removeCommand(this.resumeCommand);
        this.addCommand(this.menuCommand);

        // shift the clock by the time spent paused
        this.pauseStart = System.currentTimeMillis() - pauseStart;
        // Example: paused at 10000 ms and resumed at 13000 ms, the offset grows by 3000, so the
        // next elapsedTime continues from where the game stopped.
        this.pauseOffset += this.pauseStart;
        this.state = savedState;
        this.hudDirty = true;
    }

    /**
     * Swaps the menu command for resume, remembers the current state and enters state 3 with
     * titleDrawn set, so the next paint draws the status screen once; updateGame simulates nothing
     * until resume.
     */
    public final void pause() {
        this.removeCommand(this.menuCommand);
        this.addCommand(this.resumeCommand);

        this.pauseStart = System.currentTimeMillis();
        this.savedState = this.state;
        this.state = 3;
        this.titleDrawn = true;
    }
}
