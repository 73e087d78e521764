/*
 * Runs the game's two alternating modes and the switch between them. While running is true, update
 * and paint show a recipe card with a five-second progress bar, or play back tile frames decoded
 * from run-length-encoded text into a 22 × 26 grid as phase moves through 4, 1, 2, 5 and 3. Once
 * phase 3 holds and five seconds have passed since stateStart, startLevel builds the next level,
 * or the same one during a replay, and switches running off. While running is false, updateMenu
 * and paintOverlay drive the play field: entities held to a resting line, doors, cabinets, the pod
 * and cursor, one Gauge per recipe ingredient and a trash Gauge. Filling every shelf calls restart
 * on RecipeCanvas.board; this class's restart pauses for three seconds and then switches back to
 * running. The static instance, cursor, shelves and paused fields are shared with other classes,
 * and save and load handle the same fields in the same order.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public class GameScreen
{
    /**
     * Floor image names; startLevel loads FLOOR_IMAGES[floorIndex], and initRecipe picks
     * floorIndex at random except while a saved game is loading.
     */
    private static final String[] FLOOR_IMAGES = {
        "parket_final_flat",
        "linoleum_final1",
        "tile",
    };

    /**
     * Door styles; doorIndex picks one, and the same index also selects the cabinet images below.
     */
    private static final String[] DOOR_IMAGES = {
        "dooropen1",
        "dooropen1b",
        "dooropen1c",
    };

    /**
     * Two sets of three: doorIndex gives the first cabinet image and doorIndex +
     * DOOR_IMAGES.length the second, so the order here must follow DOOR_IMAGES.
     */
    private static final String[] CABINET_IMAGES = {
        "shkafchik1",
        "shkafchik1b",
        "shkafchik1c",
        "shkafchik2",
        "shkafchik2b",
        "shkafchik2c",
    };

    /**
     * Drawn at the bottom-right corner by paintOverlay; the cursor's start x is derived from its
     * width.
     */
    private Animation pod;
    /**
     * Percent shown on the recipe card, recomputed on every paint from the time since stateStart.
     */
    private static int progressPercent = 0;
    /**
     * Game-clock time when paused last turned on; updateMenu ends the pause 3000 ms later.
     */
    private static long pauseStart = 0;
    /**
     * Set through setPausedState; while true, updateProgress skips its checks, and paint adds the
     * waiting message unless a replay is pending.
     */
    public static boolean paused = false;
    public boolean running;
    /**
     * When true the current level is replayed: the recipe card shows, updateLevel goes straight to
     * phase 3, initRecipe keeps the recipe and update restarts the same level index.
     */
    private boolean restarting;
    /**
     * Starts at -1; paintRunning and updateLevel treat -1 as no level yet and show only the recipe
     * card.
     */
    private int level;
    public static GameScreen instance;
    public int scrollX;
    /**
     * Set by setRunning; the progress bar and the five-second phase-3 wait in update both measure
     * from here.
     */
    private long stateStart;
    public ObjectBuffer objectBuffer;
    public static Vector animations;
    public static Vector labels;
    public static BoyAvatar cursor;
    public static Gauge[] shelves;
    public Gauge trashBin;
    public ReceiptStore recipeGenerator;
    public ByteTable recipe;
    /**
     * True at construction and after startLevel builds a level, so the next running-mode update
     * picks a recipe through initRecipe first.
     */
    public boolean needsSetup;
    private Sprite backgroundImage;
    private Image tileSheet;
    private int score;
    public static Sprite garbageImage;
    public static Animation garbageSprite;
    /**
     * True only during load; initRecipe and startLevel then keep floorIndex and doorIndex as read
     * from the stream instead of choosing new random ones.
     */
    private boolean loading;
    private int floorIndex;
    private int doorIndex;
    private Sprite progressBarEmpty;
    private Sprite progressBarFull;
    /**
     * Timing arrays handed to Animation.start; updateProgress switches garbageSprite between
     * noDelay and oneFrame as the trash level crosses 75%.
     */
    private static final int[] oneFrame = {1};
    private static final int[] oneSecond = {1000};
    private static final int[] noDelay = {0};
    private Sprite fadeImage;
    /**
     * Start of the two-second busy wait in startLevel, then reset to the game clock.
     */
    private long waitStart;
    /**
     * Index of the tile frame on screen; it keys frames and frameDone and is the counter the
     * timing tables move back.
     */
    private int stage;
    /**
     * Read position in levelText for the decoder; it persists between paints.
     */
    private int textIndex;
    private final int gridRows;
    private final int gridCols;
    private int cellWidth;
    private int cellHeight;
    private String levelText;
    private final int tagMask;
    private final int tagRunA;
    private final int tagRunB;
    private final int tagRunC;
    private final int escapeBit;
    private final int codeEmpty;
    private final int codeRow;
    private final int codeCopy;
    private final int codeFill;
    private final int codeRepeat;
    /**
     * Cells left in the current keep, copy and fill runs, counted down one cell per loop pass.
     */
    private int runLeft;
    private int fillLeft;
    private int copyLeft;
    /**
     * 0 reads the next stream char; 1 keeps cells from the previous frame, 2 draws rising tile
     * codes, 3 repeats one tile code.
     */
    private int mode;
    /**
     * Tile code being copied or repeated; in copy mode it rises by one per cell.
     */
    private int currentChar;
    /**
     * Tile code last drawn in each cell; keep runs redraw these values, which carries one frame's
     * cells into the next.
     */
    private char grid[][];
    /**
     * Decoded frames per stage, allocated in updateLevel with frameCount or stageLengths[variant]
     * entries; a stage shown again is redrawn from here instead of being decoded again.
     */
    private char frames[][][];
    /**
     * Marks which stages of frames are filled; paintLevelTiles decodes a stage only while its flag
     * is false.
     */
    private boolean frameDone[];
    private Animation drawSprite;
    public static Sprite shadowImage;
    private long stageStart;
    private final int kindOne;
    private final int kindThree;
    private final int kindFive;
    private final int kindTwo;
    private final int kindFour;
    /**
     * Playback state: 4 loads, 1 plays the 108-frame sequence, 2 plays the trash-dependent
     * sequence, 5 shows the shaking fade for two seconds, 3 waits for update to start a level.
     */
    private int phase;
    private long phaseStart;
    /**
     * Length of the first sequence; phase 1 ends once stage reaches 107.
     */
    private int frameCount;
    /**
     * Frame counts of the phase-2 sequences, indexed by variant 0 to 3.
     */
    private final int stageLengths[];
    /**
     * Row of the active timing table armed next; reset to 0 at the start of each sequence.
     */
    private int segment;
    /**
     * Phase-1 loop points: when stage reaches table[segment][0] it jumps back to table[segment][1]
     * and segment moves on. The 10000 row is never reached, so once the loops are used up stage
     * runs on to the end.
     */
    private final int stageTimings[][];
    /**
     * Phase-2 loop points per variant, used like stageTimings; variant 1 holds only the
     * unreachable row, so it plays straight through.
     */
    private final int cueTimings[][][];

    /**
     * Fixed play-field width; the same 217 also appears as a literal in the layout, wrapping and
     * clipping code.
     */
    public int getScreenWidth() {
        return 217;
    }

    public GameScreen()
    {
        running = true;
        restarting = false;
        level = -1;
        scrollX = 0;
        stateStart = 0L;
        needsSetup = true;
        loading = false;
        waitStart = 0L;
        stage = 0;
        textIndex = 0;
        gridRows = 22;
        gridCols = 26;
        cellWidth = 8;
        cellHeight = 8;
        levelText = null;
        tagMask = 0xe000;
        tagRunA = 49152;
        tagRunB = 40960;
        tagRunC = 57344;
        escapeBit = 32768;
        codeEmpty = 0;
        codeRow = 1;
        codeCopy = 2;
        codeFill = 3;
        codeRepeat = 4;
        runLeft = 0;
        fillLeft = 0;
        copyLeft = 0;
        mode = 0;
        // The grid is allocated once and reused by every decode and level.
        grid = new char[gridRows][gridCols];
        frames = (char[][][])null;
        frameDone = null;
        drawSprite = new Animation();
        stageStart = 0L;
        kindOne = 1;
        kindThree = 3;
        kindFive = 5;
        kindTwo = 2;
        kindFour = 4;
        phase = 4;
        phaseStart = 0L;
        frameCount = 108;
        stageLengths = (new int[] {
            17, 40, 19, 49
        });
        segment = 0;
        stageTimings = (new int[][] {
            new int[] {
                45, 37
            }, new int[] {
                45, 37
            }, new int[] {
                45, 37
            }, new int[] {
                97, 83
            }, new int[] {
                97, 83
            }, new int[] {
                107, 101
            }, new int[] {
                107, 101
            }, new int[] {
                107, 101
            }, new int[] {
                10000, 10000
            }
        });
        cueTimings = (new int[][][] {
            new int[][] {
                new int[] {
                    13, 11
                }, new int[] {
                    12, 10
                }, new int[] {
                    11, 9
                }, new int[] {
                    10, 8
                }, new int[] {
                    9, 7
                }, new int[] {
                    8, 6
                }, new int[] {
                    13, 11
                }, new int[] {
                    12, 10
                }, new int[] {
                    11, 9
                }, new int[] {
                    10, 8
                }, new int[] {
                    9, 7
                }, new int[] {
                    8, 6
                }, new int[] {
                    13, 11
                }, new int[] {
                    12, 10
                }, new int[] {
                    11, 9
                }, new int[] {
                    10, 8
                }, new int[] {
                    9, 7
                }, new int[] {
                    8, 6
                }, new int[] {
                    10000, 10000
                }
            }, new int[][] {
                new int[] {
                    10000, 10000
                }
            }, new int[][] {
                new int[] {
                    2, 1
                }, new int[] {
                    2, 1
                }, new int[] {
                    2, 1
                }, new int[] {
                    2, 1
                }, new int[] {
                    2, 1
                }, new int[] {
                    18, 16
                }, new int[] {
                    17, 16
                }, new int[] {
                    17, 16
                }, new int[] {
                    17, 16
                }, new int[] {
                    17, 16
                }, new int[] {
                    17, 16
                }, new int[] {
                    17, 16
                }, new int[] {
                    17, 16
                }, new int[] {
                    18, 16
                }, new int[] {
                    17, 16
                }, new int[] {
                    17, 16
                }, new int[] {
                    17, 16
                }, new int[] {
                    17, 16
                }, new int[] {
                    17, 16
                }, new int[] {
                    17, 16
                }, new int[] {
                    17, 16
                }, new int[] {
                    18, 16
                }, new int[] {
                    17, 16
                }, new int[] {
                    17, 16
                }, new int[] {
                    17, 16
                }, new int[] {
                    17, 16
                }, new int[] {
                    17, 16
                }, new int[] {
                    17, 16
                }, new int[] {
                    17, 16
                }, new int[] {
                    10000, 10000
                }
            }, new int[][] {
                new int[] {
                    27, 24
                }, new int[] {
                    27, 24
                }, new int[] {
                    27, 24
                }, new int[] {
                    27, 24
                }, new int[] {
                    27, 24
                }, new int[] {
                    10000, 10000
                }
            }
        });
        // Published before the sprite loads below; updateSprite, initWorld and setPausedState
        // reach this object through instance.
        instance = this;
        progressBarEmpty = RecipeCanvas.imageCache.getImage("progress_bar1");
        progressBarFull = RecipeCanvas.imageCache.getImage("progress_bar2");
        fadeImage = Sprite.loadSprite("fade");
        shadowImage = Sprite.loadSprite("shadow");
    }

    public void paint(GameCanvas gamecanvas, int layer)
    {
        if(running)
            paintRunning(gamecanvas);
        else
        {
            paintOverlay(gamecanvas, layer);
            // Only a pause from restart with replay false shows the message; a replay pause draws
            // the play field alone.
            if(paused && !restarting)
            {
                gamecanvas.setColor(255, 255, 255);
                gamecanvas.drawString("\u043F\u043E\u0436\u0430\u043B\u0443\u0439\u0441\u0442\u0430, \u043F\u043E\u0434\u043E\u0436\u0434\u0438\u0442\u0435", 108, RecipeCanvas.screenHeight / 2, 65);
            }
        }
    }

    private void paintRunning(GameCanvas gamecanvas)
    {
        // A level that is not being replayed gets the tile playback; before the first level or
        // during a replay the recipe card shows.
        if(level != -1 && !restarting)
            paintLevelTiles(gamecanvas);
        else
            paintRecipe(gamecanvas);
    }

    private void paintLevelTiles(GameCanvas gamecanvas)
    {
        // Nothing is drawn in the load and wait phases.
        if(phase == 3 || phase == 4)
            return;
        if(phase == 5)
        {
            if(RecipeCanvas.randomInt(1) == 0)
            {
                // The fade image jitters by a random offset each paint; once 1600 ms of phase 5
                // have passed the buffer is also filled black.
                int dx = RecipeCanvas.randomInt(6);
                int dy = RecipeCanvas.randomInt(6);
                gamecanvas.drawSpriteAt(fadeImage, dx, dy);
                if(RecipeCanvas.getClock() - phaseStart > 1600L)
                {
                    gamecanvas.setColor(0);
                    gamecanvas.getGraphics().fillRect(0, 0, RecipeCanvas.bufferWidth, RecipeCanvas.bufferHeight);
                }
            }
            return;
        }
        // A stage decoded earlier, as after a timing-table jump back, is redrawn from its cached
        // copy.
        if(frameDone[stage])
        {
            for(int row = 0; row < gridRows; row++)
            {
                for(int column = 0; column < gridCols; column++)
                    drawCellAt(row, column, gamecanvas, frames[stage][row][column]);

            }

        } else
        {
            // Decode the run-length encoded tile stream for one full screen of cells
            int cell = 0;
            // Stops at the end of the text or after 572 cells (22 × 26); run counts left over
            // carry into the next stage's decode, so one run can span two frames.
            while(textIndex < levelText.length() && cell < gridRows * gridCols)
            {
                if(mode == 0)
                {
                    currentChar = levelText.charAt(textIndex);
                    textIndex++;
                    // A char with bit 0x8000 set is a command: its top three bits choose the kind,
                    // and its low 13 bits, kept by the mask -57345 (~0xE000), give a cell count.
                    // Any other char is one literal tile code.
                    if((currentChar & 0x8000) == 32768)
                        switch(currentChar & 0xe000)
                        {
                        // Fill: the next char is one tile code drawn count times. Example: 0xE003
                        // then 0x0010 draws code 16 in three cells.
                        case 57344: 
                            fillLeft = currentChar & -57345;
                            currentChar = levelText.charAt(textIndex);
                            textIndex++;
                            mode = 3;
                            break;

                        // Copy: codes start at the next char plus one and rise per cell. Example:
                        // 0xA002 then 0x0009 draws 10 and 11.
                        case 40960: 
                            copyLeft = currentChar & -57345;
                            currentChar = (char)(levelText.charAt(textIndex) + 1);
                            textIndex++;
                            mode = 2;
                            break;

                        // Keep: count cells redraw the code already held in grid, so they show the
                        // previous frame's tiles.
                        case 49152: 
                            runLeft = currentChar & -57345;
                            mode = 1;
                            break;

                        // Chars 0x8000 to 0x9FFF land here; each is skipped and reading goes on.
                        default:
                            continue;
                        }
                    else
                    {
                        drawCell(cell, gamecanvas, currentChar);
                        cell++;
                    }
                    continue;
                }
                switch(mode)
                {
                case 1:
                    // In all three run modes a count of zero ends the run on the next pass without
                    // using a cell, so a zero count draws nothing.
                    if(runLeft != 0)
                    {
                        runLeft--;
                        drawCell(cell, gamecanvas, grid[cell / gridCols][cell % gridCols]);
                        cell++;
                    } else
                    {
                        mode = 0;
                    }
                    continue;

                case 2:
                    if(copyLeft != 0)
                    {
                        copyLeft--;
                        drawCell(cell, gamecanvas, currentChar);
                        cell++;
                        currentChar++;
                    } else
                    {
                        mode = 0;
                    }
                    continue;

                case 3:
                    if(fillLeft != 0)
                    {
                        drawCell(cell, gamecanvas, currentChar);
                        fillLeft--;
                        cell++;
                    } else
                    {
                        mode = 0;
                    }
                    continue;
                }
            }
            // Snapshots the grid into this stage's cache; cells the text did not reach keep
            // whatever grid held before.
            for(int row = 0; row < gridRows; row++)
            {
                for(int column = 0; column < gridCols; column++)
                    frames[stage][row][column] = grid[row][column];

            }

            frameDone[stage] = true;
            return;
        }
    }

    private void drawCell(int cell, GameCanvas gamecanvas, int code)
    {
        // Cells fill in rows of 26 codes, so cell 30 is row 1, column 4; drawCellAt maps that row
        // to x, so each 26 codes fill one screen column from the bottom up.
        int column = cell % gridCols;
        int row = cell / gridCols;
        drawCellAt(row, column, gamecanvas, code);
    }

    /**
     * Records the code in grid, then draws it. Rows map to x, and columns to y counted up from
     * the bottom of the canvas. The sheet holds 106 tiles per row, so code 215 is tile column 3,
     * tile row 2, and the image shifts left by 24. With anchor 36 (BOTTOM | LEFT) at y + (row + 1)
     * × 8, tile rows count upward from the sheet's bottom edge. The clip limits drawing to one 8 ×
     * 8 cell.
     */
    public void drawCellAt(int row, int column, GameCanvas gamecanvas, int code)
    {
        grid[row][column] = (char)code;
        int x = (row * RecipeCanvas.bufferWidth) / gridRows;
        int y = RecipeCanvas.bufferHeight - ((column + 1) * RecipeCanvas.bufferHeight) / gridCols;
        int tileColumn = code % 106;
        int tileRow = code / 106;
        int tileX = tileColumn * cellWidth;
        int tileY = (tileRow + 1) * cellHeight;
        gamecanvas.getGraphics().setClip(x, y, cellWidth, cellHeight);
        gamecanvas.getGraphics().drawImage(tileSheet, x - tileX, y + tileY, 36);
    }

    private void paintRecipe(GameCanvas gamecanvas)
    {
        // Card on a cleared yellow screen: logo, recipe pane near the bottom, the recipe name, one
        // icon and count per ingredient, then the progress bar.
        gamecanvas.setColor(0xffff00);
        gamecanvas.clearScreen();
        gamecanvas.setColor(0);
        gamecanvas.drawSpriteAt(RecipeCanvas.canvasInstance.logoImage, 0, 0);
        Sprite sprite = RecipeCanvas.imageCache.getImage("recipe_pane");
        gamecanvas.drawSpriteAt(sprite, 5, (RecipeCanvas.screenHeight - sprite.getHeight()) - 7);
        int spacing = 30;
        int lineStep = 40;
        int y = RecipeCanvas.screenHeight - lineStep - (1302 / RecipeCanvas.bufferWidth);
        int left = spacing;
        int x = left;
        gamecanvas.drawString(recipe.name, 10, y + 21);
        y += 5;
        for(int i = 0; i < recipe.uniqueValues.length; i++)
        {
            // Prefers a single-frame image named with an added s; without one the full image is
            // used with the frame count from GameObject.sizes.
            Sprite icon = RecipeCanvas.imageCache.getImage(new StringBuffer().append(GameObject.imageNames[recipe.uniqueValues[i]]).append("s").toString());
            int iconFrames = 1;
            if(icon == null)
            {
                icon = RecipeCanvas.imageCache.getImage(GameObject.imageNames[recipe.uniqueValues[i]]);
                iconFrames = GameObject.sizes[recipe.uniqueValues[i]];
            }
            drawSprite.setSprite(icon, iconFrames, false);
            drawSprite.start(noDelay, oneSecond, RecipeCanvas.getClock());
            drawSprite.setPosition(x - (drawSprite.getWidth() / 2), y - (drawSprite.getHeight() / 2));
            gamecanvas.setColor(255, 255, 255);
            gamecanvas.drawString((new StringBuffer()).append(recipe.counts[i]).append("").toString(), x, y - (5425 / RecipeCanvas.bufferWidth), 36);
            drawSprite.draw(gamecanvas);
            // Icons step 30 px; after the one at x 180 the next x, 210, passes 187, so six fit on
            // a line and the next line sits 40 px higher.
            x += spacing;
            if(x > 217 - spacing)
            {
                y -= lineStep;
                x = left;
            }
        }

        gamecanvas.drawSpriteAt(progressBarEmpty, 10, 15);
        // Fills over the same five seconds update waits before starting a level: 2500 ms elapsed
        // gives 1 + 50 = 51%. The cast applies to the elapsed time before the multiply, and values
        // above 95 snap to 100.
        progressPercent = 1 + (int)(RecipeCanvas.getClock() - stateStart) * 100 / 5000;
        progressPercent = RecipeCanvas.clamp(progressPercent, 0, 100);
        if(progressPercent > 95)
            progressPercent = 100;
        // Clipping the full bar to the percent width reveals only that share of it; the clip is
        // reset to the whole screen right after.
        gamecanvas.setClip(10, 15, (progressBarEmpty.getWidth() * progressPercent) / 100, progressBarEmpty.getHeight());
        gamecanvas.drawSpriteAt(progressBarFull, 10, 15);
        gamecanvas.setClip(0, 0, 217, RecipeCanvas.screenHeight);
        gamecanvas.drawString((new StringBuffer()).append(progressPercent).append("%").toString(), 100, 30, 36);
    }

    private void paintOverlay(GameCanvas gamecanvas, int layer)
    {
        // Only layer 0 draws anything.
        if(layer == 0)
        {
            paintWorld(gamecanvas);
            // Pod, cursor and gauges come after paintWorld so they sit on top of it.
            pod.draw(gamecanvas);
            cursor.draw(gamecanvas);
            for(int j = 0; j < shelves.length; j++)
                shelves[j].draw(gamecanvas);

            trashBin.draw(gamecanvas);
        }
    }

    private void paintWorld(GameCanvas gamecanvas)
    {
        // The clip is reset first because drawCellAt leaves it at one 8 × 8 cell; then background,
        // object buffer, door animations and cabinets are each drawn over the one before.
        gamecanvas.getGraphics().setClip(0, 0, RecipeCanvas.bufferWidth, RecipeCanvas.bufferHeight);
        gamecanvas.drawSpriteAt(backgroundImage, 0, 0);
        objectBuffer.drawAll(gamecanvas);
        for(int i = 0; i < animations.size(); i++)
            ((AnimatedSprite)animations.elementAt(i)).draw(gamecanvas);

        for(int i = 0; i < labels.size(); i++)
            ((Animation)labels.elementAt(i)).draw(gamecanvas);

    }

    public void update()
    {
        if(running)
        {
            long now = RecipeCanvas.getClock();
            // A pending recipe is chosen before anything else, so the card and the next level see
            // it.
            if(needsSetup)
                initRecipe();
            // With the playback finished and five seconds since running began, a level starts;
            // phase 4 makes the next playback reload its text and caches.
            if(now - stateStart > 5000L && phase == 3)
            {
                phase = 4;
                // Drops the decoded text before startLevel allocates the level.
                levelText = null;
                System.gc();
                if(restarting)
                    startLevel(level);
                else
                    startLevel(level + 1);
            } else
            {
                updateLevel();
            }
        } else
        {
            updateMenu();
        }
    }

    private void initRecipe()
    {
        // The store is rebuilt only when missing or when the global difficulty has changed.
        if(recipeGenerator == null || recipeGenerator.difficulty != RecipeCanvas.difficulty)
            recipeGenerator = new ReceiptStore(RecipeCanvas.difficulty);
        if(!loading)
        {
            floorIndex = RecipeCanvas.randomInt(FLOOR_IMAGES.length);
            // A replay with a recipe already in place keeps it; otherwise a new one is drawn.
            if(recipe == null || !restarting)
            {
                int current = RecipeCanvas.canvasInstance.recipeCount;
                int count = ReceiptStore.recipeCount();
                // Re-rolls recipeCount until it differs from its value on entry, only when more
                // than one recipe exists. Example: entry 2 and five recipes keep drawing
                // randomInt(5) until the result is not 2.
                for(; RecipeCanvas.canvasInstance.recipeCount == current && count > 1; RecipeCanvas.canvasInstance.recipeCount = RecipeCanvas.randomInt(count)) { }
                recipe = recipeGenerator.nextRecipe();
            }
        } else
        {
            // During load the floor came from the stream, so only the recipe is taken.
            recipe = recipeGenerator.nextRecipe();
        }
        needsSetup = false;
    }

    private void updateLevel()
    {
        // Before the first level or during a replay there is nothing to play, so phase 3 lets
        // update start the level.
        if(level == -1 || restarting)
        {
            phase = 3;
            return;
        }
        if(phase == 4)
        {
            try
            {
                // The tile sheet is loaded once and kept in tileSheet across levels; a load
                // failure is printed and playback still begins.
                System.gc();
                try
                {
                    Thread.sleep(1000L);
                }
                catch(Exception exception) { }
                if(tileSheet == null)
                {
                    Sprite sprite = Sprite.loadSprite("out");
                    tileSheet = sprite.getImage();
                }
            }
            catch(Exception exception)
            {
                exception.printStackTrace();
            }
            // Phase-1 text; the decoder and a fresh 108-frame cache are set up before the first
            // paint uses them.
            levelText = (new ConstantsHolder()).defaultText;
            phase = 1;
            resetLevelState();
            frames = new char[frameCount][gridRows][gridCols];
            frameDone = new boolean[frameCount];
            stageStart = RecipeCanvas.getClock();
        } else
        if(phase == 1 || phase == 2)
        {
            // Trash percent picks the phase-2 sequence: 60% gives variant 2.
            int variant = trashBin.getPercent() / 25;
            // Moves one stage per tick once more than 10 ms have passed.
            if(RecipeCanvas.getClock() - stageStart > 10L)
            {
                stage++;
                // Phase-1 example: reaching 45 jumps back to 37 three times, then 97 back to 83
                // twice, then 107 back to 101 three times; after that the 10000 row lets stage
                // reach 107 and phase 2 begins.
                if(phase == 1 && stageTimings[segment][0] <= stage)
                {
                    stage = stageTimings[segment][1];
                    segment++;
                } else
                if(phase == 2 && cueTimings[variant][segment][0] <= stage)
                {
                    stage = cueTimings[variant][segment][1];
                    segment++;
                }
                stageStart = RecipeCanvas.getClock();
            }
            if(phase == 1 && stage >= frameCount - 1)
            {
                // The variant read this tick selects the phase-2 text.
                switch(variant)
                {
                default:
                    break;

                case 0:
                    levelText = (new GameConstants()).tag;
                    break;

                case 1:
                    levelText = (new AppConstants()).defaultLabel;
                    break;

                case 2:
                    levelText = (new Defaults()).defaultText;
                    break;

                case 3:
                    levelText = (new AppConfig()).prefix;
                    break;
                }
                phase = 2;
                // Caches sized for the chosen sequence replace the phase-1 ones, and the decoder
                // restarts at the start of the new text.
                frames = new char[stageLengths[variant]][gridRows][gridCols];
                frameDone = new boolean[stageLengths[variant]];
                resetLevelState();
                if(cueTimings[variant][0][0] == 0)
                    stage = cueTimings[variant][0][1];
                stageStart = RecipeCanvas.getClock();
            }
            if(phase == 2 && stage >= stageLengths[variant] - 1)
            {
                // After the last frame of phase 2, phase 5 starts its two-second timer.
                phase = 5;
                phaseStart = RecipeCanvas.getClock();
            }
        }
        // Checked after the phase-1/2 block; 2000 ms into phase 5 the playback ends in phase 3
        // with the decoder rewound.
        if(phase == 5 && RecipeCanvas.getClock() - phaseStart > 2000L)
        {
            phase = 3;
            resetLevelState();
        }
    }

    /**
     * Rewinds the decoder and timing tables; frames and frameDone are left as they are and callers
     * reallocate them where needed.
     */
    private void resetLevelState()
    {
        segment = 0;
        stage = 0;
        textIndex = 0;
        runLeft = 0;
        fillLeft = 0;
        copyLeft = 0;
        mode = 0;
        currentChar = -100;
    }

    private void updateMenu()
    {
        // Each entity is first held to the resting line, then the shelves and trash are checked,
        // then world's slide state is updated.
        updateSprite(RecipeCanvas.world);
        for(int i = 0; i < RecipeCanvas.entityList.size(); i++)
            updateSprite((Entity)RecipeCanvas.entityList.elementAt(i));

        updateProgress();
        instance.idleSprite(RecipeCanvas.world);
        for(int j = 0; j < animations.size(); j++)
            ((AnimatedSprite)animations.elementAt(j)).update();

        cursor.update();
        // A pause ends by itself after three seconds, switching back to running mode.
        if(paused && RecipeCanvas.getClock() - pauseStart > 3000L)
            setPausedState(false);
    }

    private void updateProgress()
    {
        boolean inPlay = true;
        // World paused or locked, or a game pause, skips both the trash checks and the completion
        // update.
        if(RecipeCanvas.world.paused || RecipeCanvas.world.locked || paused)
        {
            inPlay = false;
        } else
        {
            int trash = trashBin.getPercent();
            // At 75–99% trash while world is not hurt, world crouches, garbageSprite restarts with
            // oneFrame and soundFiles[6] plays; at 100% world is stunned and completion is left as
            // is; below 75% while hurt the crouch is undone.
            if(trash >= 75 && trash < 100 && !RecipeCanvas.world.hurt)
            {
                RecipeCanvas.world.setCrouching(true);
                garbageSprite.start(oneFrame, oneSecond, RecipeCanvas.getClock());
                RecipeCanvas.playSound(RecipeCanvas.soundFiles[6], 2);
            } else
            if(trash >= 100)
            {
                inPlay = false;
                RecipeCanvas.world.setStunned(true);
            } else
            if(trash < 75 && RecipeCanvas.world.hurt)
            {
                RecipeCanvas.world.setCrouching(false);
                garbageSprite.start(noDelay, oneSecond, RecipeCanvas.getClock());
            }
        }
        if(!inPlay)
            return;
        int collected = 0;
        int required = 0;
        boolean allFull = true;
        // One shelf under 100% is enough to clear allFull.
        for(int i = 0; i < shelves.length; i++)
            if(shelves[i].getPercent() < 100)
            {
                allFull = false;
                break;
            }

        // shelves[i] was built from recipe.counts[i], so the indexes line up. Example: values 2
        // and 1 against counts 4 and 2 give 300 / 6 = 50% completion.
        for(int i = 0; i < shelves.length; i++)
        {
            collected += shelves[i].getValue();
            required += recipe.counts[i];
        }

        RecipeCanvas.completion = (collected * 100) / required;
        // With every shelf full the level ends through RecipeCanvas.board.restart(true, false).
        if(allFull)
            RecipeCanvas.board.restart(true, false);
    }

    private void updateSprite(Entity entity)
    {
        Rect rect = entity.position;
        // An entity whose y is not greater than getProgress() is set onto that line, marked with
        // bonus, and a slide direction of -1 is cleared to 0.
        if(rect.y <= instance.getProgress())
        {
            entity.bonus = true;
            if(entity.slideDirection == -1)
                entity.setSlideDirection(0);
            entity.setY(instance.getProgress());
        }
        // Character entities may leave the screen sideways; others are pushed back inside 0 to
        // getScreenWidth(). Example: x 200 with width 30 moves to 187.
        if(!(entity instanceof Character))
        {
            if(rect.x < 0)
                entity.setX(0);
            if(rect.x + rect.width > getScreenWidth())
                entity.setX(getScreenWidth() - rect.width);
        }
    }

    private void idleSprite(Entity entity)
    {
        // bonus acts as a one-tick flag from updateSprite: if it was set this tick it is cleared
        // and nothing else changes; if not, the entity starts sliding with direction -1 and
        // lastSlideTime records when.
        if(entity.slideDirection == 0)
        {
            if(!entity.bonus)
            {
                entity.lastSlideTime = RecipeCanvas.getClock();
                entity.setSlideDirection(-1);
            } else
            {
                entity.bonus = false;
            }
        } else
        if(entity.position.y < -200) { }
    }

    /**
     * Entering running mode stops and closes the melody, if any, and every cached sound player,
     * then empties the cache. Any other exception ends this silently.
     */
    public void setRunning(boolean run)
    {
        running = run;
        // Marks the start of each mode; update's five-second wait and the progress bar measure
        // from it.
        stateStart = RecipeCanvas.getClock();
        if(running)
            try
            {
                if(RecipeCanvas.melodyPlayer != null)
                {
                    RecipeCanvas.melodyPlayer.stop();
                    try
                    {
                        RecipeCanvas.melodyPlayer.close();
                        RecipeCanvas.melodyPlayer = null;
                    }
                    catch(Exception exception)
                    {
                        exception.printStackTrace();
                    }
                }
                // Players are found by sound file name; a failing close is printed and the loop
                // goes on.
                for(int i = 0; i < RecipeCanvas.soundFiles.length; i++)
                {
                    Player player = (Player)RecipeCanvas.playerCache.get(RecipeCanvas.soundFiles[i]);
                    if(player != null)
                    {
                        player.stop();
                        try
                        {
                            player.close();
                        }
                        catch(Exception exception)
                        {
                            exception.printStackTrace();
                        }
                    }
                }

                RecipeCanvas.playerCache.clear();
            }
            catch(Exception exception) { }
    }

    /**
     * Pauses for 3 s; replay decides whether the same level is replayed once running resumes.
     */
    public void restart(boolean flag, boolean replay)
    {
        restarting = replay;
        setPausedState(true);
    }

    public void startLevel(int index)
    {
        // The level is built in running mode; the last step switches to play mode unless index is
        // -1.
        setRunning(true);
        restarting = false;
        // Only index -1 picks a recipe here; other indexes use the recipe already chosen.
        if(index == -1)
            initRecipe();
        EntityManager.init();
        level = index;
        // objectBuffer must exist before initWorld, because getProgress reads its offset.
        objectBuffer = new ObjectBuffer(Sprite.loadSprite(FLOOR_IMAGES[floorIndex]));
        backgroundImage = RecipeCanvas.imageCache.getImage("background");
        initShelves();
        initWorld(RecipeCanvas.imageCache, index);
        if(level >= 0)
        {
            if(RecipeCanvas.musicOn)
                RecipeCanvas.melodyPlayer = RecipeCanvas.playSound("/melody.mid", 1);
            animations = new Vector();
            labels = new Vector();
            // While loading, the saved door style is kept.
            if(!loading)
                doorIndex = RecipeCanvas.randomInt(DOOR_IMAGES.length);
            Sprite door = Sprite.loadSprite(DOOR_IMAGES[doorIndex]);
            Sprite firstCabinet = Sprite.loadSprite(CABINET_IMAGES[doorIndex]);
            Sprite secondCabinet = Sprite.loadSprite(CABINET_IMAGES[doorIndex + DOOR_IMAGES.length]);
            // Shifted down by heightOffset scaled by 256/208.
            int doorY = 160 + ((RecipeCanvas.heightOffset * 256) / 208);
            int firstDoorX = 5;
            Entity entity;
            // Neighbouring doors overlap by one pixel: with a 40 px door the left three sit at 5,
            // 45 and 84, the right three at 143, 182 and 221.
            animations.addElement(entity = createSprite(door, firstDoorX, doorY));
            int doorWidth = entity.sprite.getWidth();
            int doorX = firstDoorX + doorWidth;
            animations.addElement(createSprite(door, doorX, doorY));
            animations.addElement(createSprite(door, doorX + (doorWidth - 1), doorY));
            pod = new Animation();
            pod.setSprite(Sprite.loadSprite("pod-patsana1"), 1, false);
            // The pod sits flush with the right edge and the 256 px bottom; the cursor starts at
            // the pod's centre plus 6 px.
            int podX = 217 - pod.getWidth();
            int cursorX = (217 - pod.getWidth() / 2) + 3;
            int podY = 256 - pod.getHeight();
            pod.setPosition(podX, podY);
            cursor = new BoyAvatar(cursorX + 3, podY);
            int rightDoorsX = 143;
            animations.addElement(createSprite(door, rightDoorsX, doorY));
            int rightDoorX = rightDoorsX + (doorWidth - 1);
            animations.addElement(createSprite(door, rightDoorX, doorY));
            animations.addElement(createSprite(door, rightDoorX + (doorWidth - 1), doorY));
            int cabinetY = 19;
            int cabinetX = 1;
            // Cabinets step by width + 1: with 30 px cabinets the left ones sit at 1, 31 and 62
            // and the right ones at 134, 166 and 197; the left use second, second, first image and
            // the right second, first, first.
            Animation animation = new Animation();
            animation.setSprite(secondCabinet, 1, false);
            animation.setPosition(cabinetX, cabinetY);
            int cabinetStep = animation.getWidth() + 1;
            labels.addElement(animation);
            Animation animation1 = new Animation();
            animation1.setSprite(secondCabinet, 1, false);
            animation1.setPosition((cabinetX + cabinetStep) - 1, cabinetY);
            labels.addElement(animation1);
            Animation animation2 = new Animation();
            animation2.setSprite(firstCabinet, 1, false);
            animation2.setPosition((cabinetX + cabinetStep) - 1 + cabinetStep, cabinetY);
            labels.addElement(animation2);
            Animation animation3 = new Animation();
            animation3.setSprite(secondCabinet, 1, false);
            animation3.setPosition(134, cabinetY);
            labels.addElement(animation3);
            Animation animation4 = new Animation();
            animation4.setSprite(firstCabinet, 1, false);
            int rightCabinetX = 134 + cabinetStep + 1;
            animation4.setPosition(rightCabinetX, cabinetY);
            labels.addElement(animation4);
            Animation animation5 = new Animation();
            animation5.setSprite(firstCabinet, 1, false);
            animation5.setPosition(rightCabinetX + cabinetStep, cabinetY);
            labels.addElement(animation5);
        }
        System.gc();
        // Busy-wait for two seconds
        for(waitStart = System.currentTimeMillis(); System.currentTimeMillis() - waitStart <= 2000L; );
        // A level index switches to play mode and requests a new recipe for the next running
        // phase; index -1 stays in running mode.
        if(index != -1)
        {
            setRunning(false);
            needsSetup = true;
        }
        // waitStart switches from the system clock to the game clock here.
        waitStart = RecipeCanvas.getClock();
    }

    private AnimatedSprite createSprite(Sprite sprite, int x, int y)
    {
        AnimatedSprite animatedsprite = null;
        // Retries until start completes without a NullPointerException; any other exception passes
        // to the caller.
        while (animatedsprite == null)
        {
            try
            {
                animatedsprite = new AnimatedSprite();
                animatedsprite.start(sprite, x, y);
            }
            catch(NullPointerException nullpointerexception) { }
        }
        return animatedsprite;
    }

    private void initWorld(ImageCache imagecache, int levelIndex)
    {
        // Rebuilds world for the current recipe; recipe and objectBuffer must be set before this
        // runs.
        RecipeCanvas.entityList.removeAllElements();
        RecipeCanvas.world = new Lady(imagecache, new ChainValidator(recipe));
        RecipeCanvas.world.setDirection(0);
        RecipeCanvas.world.setSlideDirection(0);
        RecipeCanvas.world.resetSquat();
        RecipeCanvas.renderList.removeAllElements();
        RecipeCanvas.renderList.addElement(RecipeCanvas.world);
        RecipeCanvas.world.setX(30);
        RecipeCanvas.world.position.y = instance.getProgress();
        // A Character enters at x 217, the right edge, on the resting line.
        RecipeCanvas.entityList.addElement(new Character(imagecache, 217, instance.getProgress()));
    }

    public int getProgress()
    {
        // Offset of objectBuffer; updateSprite and initWorld place entities on this y.
        return objectBuffer.getOffsetY();
    }

    private void initShelves()
    {
        // Gauges run left to right from x 0, each 27 px on, with per-type extras: 12 adds 3, 5
        // adds 2, 3 subtracts 1, 10 or 6 add 2. Example: types 3 then 12 put gauges at 0 and 26
        // and the trash bin at 56.
        int x = 0;
        int y = RecipeCanvas.screenHeight - 54 - ((RecipeCanvas.heightOffset * 256) / 208);
        shelves = new Gauge[recipe.uniqueValues.length];
        for(int i = 0; i < shelves.length; i++)
        {
            shelves[i] = new Gauge(recipe.uniqueValues[i], recipe.counts[i], x, y, false);
            x++;
            x += 26;
            if(recipe.uniqueValues[i] == 12)
                x += 3;
            else
            if(recipe.uniqueValues[i] == 5)
                x += 2;
            else
            if(recipe.uniqueValues[i] == 3)
                x--;
            else
            if(recipe.uniqueValues[i] == 10 || recipe.uniqueValues[i] == 6)
                x += 2;
        }

        trashBin = new Gauge(0, recipeGenerator.getGarbageLimit(), x, y, true);
        garbageImage = Sprite.loadSprite("garbage1");
        garbageSprite = new Animation();
        garbageSprite.setSprite(garbageImage, 2, false);
        garbageSprite.start(noDelay, oneSecond, RecipeCanvas.getClock());
        // The first entry of recipe.data starts selected.
        selectShelf(recipe.data[0]);
    }

    public void addToShelf(int type, int amount)
    {
        Gauge gauge = shelves[recipe.indexOf(type)];
        // The sum is narrowed to byte, so 127 + 1 stores -128.
        gauge.setValue((byte)(gauge.getValue() + amount));
    }

    public void selectShelf(int type)
    {
        // Clears every selection, then selects only the gauge at recipe.indexOf(type).
        for(int j = 0; j < shelves.length; j++)
            shelves[j].setSelected(false);

        shelves[recipe.indexOf(type)].setSelected(true);
    }

    private static void setPausedState(boolean pause)
    {
        // pauseStart is set only on the off-to-on change, so repeated restarts do not extend the
        // three seconds; the on-to-off change calls setRunning(true).
        if(!paused && pause)
            pauseStart = RecipeCanvas.getClock();
        if(paused && !pause)
            instance.setRunning(true);
        paused = pause;
    }

    public void save(DataOutputStream dataoutputstream)
        throws IOException
    {
        // load reads these in the same order; any change here must be matched there.
        dataoutputstream.writeInt(floorIndex);
        dataoutputstream.writeInt(doorIndex);
        dataoutputstream.writeLong(pauseStart);
        dataoutputstream.writeBoolean(paused);
        dataoutputstream.writeBoolean(running);
        dataoutputstream.writeBoolean(restarting);
        dataoutputstream.writeInt(level);
        dataoutputstream.writeInt(scrollX);
        dataoutputstream.writeLong(stateStart);
        dataoutputstream.writeInt(cursor.getState());
        dataoutputstream.writeInt(shelves.length);
        for(int i = 0; i < shelves.length; i++)
            shelves[i].save(dataoutputstream);

        trashBin.save(dataoutputstream);
        dataoutputstream.writeByte(recipeGenerator.difficulty);
        dataoutputstream.writeInt(score);
        EntityManager.saveAll(dataoutputstream);
        objectBuffer.save(dataoutputstream);
    }

    public void load(DataInputStream datainputstream)
        throws IOException
    {
        loading = true;
        floorIndex = datainputstream.readInt();
        doorIndex = datainputstream.readInt();
        System.out.print("Create reciept from loaded");
        // A recipe and level 0 are built first with loading set, keeping the floor and door read
        // above; the fields read next overwrite what startLevel set.
        initRecipe();
        startLevel(0);
        pauseStart = datainputstream.readLong();
        paused = datainputstream.readBoolean();
        running = datainputstream.readBoolean();
        restarting = datainputstream.readBoolean();
        level = datainputstream.readInt();
        scrollX = datainputstream.readInt();
        stateStart = datainputstream.readLong();
        cursor.setState(datainputstream.readInt());
        int count = datainputstream.readInt();
        // The saved count fills the gauges created from the recipe just built.
        for(int j = 0; j < count; j++)
            shelves[j].load(datainputstream);

        trashBin.load(datainputstream);
        recipeGenerator.difficulty = datainputstream.readByte();
        score = datainputstream.readInt();
        EntityManager.loadAll(datainputstream);
        objectBuffer.load(datainputstream);
        loading = false;
    }

}
