/*
 * Runs one cooking screen in two modes, chosen by the public active flag. While active, it shows
 * an intro: a recipe card with ingredient counts and a 5-second loading bar, and then starts the
 * same level again or the next one. While inactive, it runs the kitchen level: it lays out doors,
 * cabinets, ingredient slots and a pot, keeps sprites above the timer bar's line, and counts slot
 * fill toward RecipeCanvas.progress. A finished level sets the static won flag, which shows the
 * win text for about 3 seconds before the intro returns. save and load write and read the same
 * fields in the same order.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.media.Player;

public class CookingScreen {
   private static final String[] floorImageNames = {"parket_final_flat", "linoleum_final1", "tile"};

   private static final String[] doorImageNames = {"dooropen1", "dooropen1b", "dooropen1c"};

   // the first three are picked by door index, the last three are offset by the number of doors
   private static final String[] panImageNames = {"shkafchik1", "shkafchik1b", "shkafchik1c", "shkafchik2", "shkafchik2b", "shkafchik2c"};
   private Animation background;
   /**
    * Loading-bar percent for the intro; recomputed on every paintRecipe call from the time since
    * startTime.
    */
   private static int progressPercent = 0;
   /**
    * Game time at which won last went from false to true; updateGame clears won 3000 ms after it.
    */
   private static long warningStart = 0;
   /**
    * Static and shared by every instance; only setWarning and load change it.
    */
   public static boolean won = false;
   public boolean active = true;
   private boolean failed = false;
   private int level = -1;
   /**
    * Set by each constructor call, so static setWarning and the calls through instance use the
    * newest screen.
    */
   public static CookingScreen instance;
   public int score = 0;
   private long startTime = 0;
   public SlotBar timer;
   public static Vector ingredients;
   public static Vector decorations;
   public static BoyMood pan;
   public static ProgressIndicator[] slots;
   public ProgressIndicator pot;
   public DishStore recipeGenerator;
   public Dish recipe;
   public boolean needsRecipe = true;
   private GameImage backgroundImage;
   private int bonus;
   public static GameImage garbageImage;
   public static Animation garbageSprite;
   /**
    * True only inside load, so that prepareRecipe and startLevel keep the floor, door and dish
    * read from the stream instead of drawing random ones.
    */
   private boolean restoring = false;
   private int floorIndex;
   private int doorIndex;
   private GameImage progressBarFill;
   private GameImage progressBarFrame;
   private static final int[] oneFrame = {1};
   private static final int[] thousandMs = {1000};
   private static final int[] zeroFrame = {0};
   private GameImage fadeImage;
   private long lastTick = 0;
   private int unusedA = 0;
   private int unusedB = 0;
   private final int gridRows = 22;
   private final int gridColumns = 26;
   private int tileWidth = 8;
   private int tileHeight = 8;
   private String message = null;
   private final int tileMaskFull = 57344;
   private final int tileMaskHigh = 49152;
   private final int tileMaskMixed = 40960;
   private final int tileMaskAll = 57344;
   private final int tileMaskTop = 32768;
   private final int cellEmpty = 0;
   private final int cellFloor = 1;
   private final int cellWall = 2;
   private final int cellDoor = 3;
   private final int cellItem = 4;
   private int viewX = 0;
   private int viewY = 0;
   private int viewWidth = 0;
   private int viewHeight = 0;
   private char[][] tileMap = new char[22][26];
   private char[][][] tileLayers = null;
   private boolean[] tileVisible = null;
   private Animation sprite = new Animation();
   public static GameImage shadowImage;
   private long lastUpdate = 0L;
   private final int minSpeed = 1;
   private final int midSpeed = 3;
   private final int maxSpeed = 5;
   private final int lowSpeed = 2;
   private final int highSpeed = 4;
   private int misses = 4;

   /**
    * Play-area width; the literal 217 used for layout and clipping elsewhere in this class matches
    * it.
    */
   public int getWidth() {
      return 217;
   }

   /**
    * The bar and shadow images are loaded once here, but level images are loaded in startLevel, so
    * a level must be started before paintScene or update runs in inactive mode.
    */
   public CookingScreen() {
      instance = this;
      this.progressBarFill = RecipeCanvas.resourceLoader.loadImage("progress_bar1");
      this.progressBarFrame = RecipeCanvas.resourceLoader.loadImage("progress_bar2");
      this.fadeImage = GameImage.load("fade");
      shadowImage = GameImage.load("shadow");
   }

   /**
    * The win text is drawn over the scene only while won is set by a finish that was not a
    * failure.
    */
   public void paint(GameGraphics g, int layer) {
      if (this.active) {
         paintIntro(g);
      } else {
         paintScene(g, layer);
         if (won && !this.failed) {
            g.setRgbColor(0, 0, 0);
            g.drawText("Вы выиграли!", 108, RecipeCanvas.screenHeight / 2, 65);
         }
      }

   }

   private void paintIntro(GameGraphics g) {
      if (this.level != -1 && !this.failed && (this.level == -1 || this.failed)) {
         paintOverlay(g);
      } else {
         paintRecipe(g);
      }

   }

   private void paintOverlay(GameGraphics g) {
   }

   // Draws the recipe card with the ingredient counts and the loading bar shown between levels.
   private void paintRecipe(GameGraphics g) {
      g.setColor(16776960);
      g.clearScreen();
      g.setColor(0);
      g.drawSprite(RecipeCanvas.instance.logoImage, 0, 0);
      GameImage image = RecipeCanvas.resourceLoader.loadImage("recipe_pane");
      g.drawSprite(image, 5, RecipeCanvas.screenHeight - image.getHeight() - 7);
      // Ingredients are laid out in columns 30 px apart starting at x 30, and rows step 40 px
      // upward.
      int step = 30;
      int row = 40;
      int columnOffset = 1302 / RecipeCanvas.bufferWidth;
      int ingredientYBaseline = RecipeCanvas.screenHeight - row - columnOffset;
      int column = step;
      int firstColumn = column;
      g.drawSprite(this.recipe.image, 10, ingredientYBaseline + 21);
      ingredientYBaseline += 5;
      // For example, after an icon at x 180 the column becomes 210, which is above 217 - 30 = 187,
      // so the next icon moves up one row to x 30; each row holds six icons.
      for(int i = 0; i < this.recipe.ingredientIds.length; ++i) {
         // prefer the small variant of the food image, fall back to the animated one
         GameImage image1 = RecipeCanvas.resourceLoader.loadImage(FoodItem.foodImageNames[this.recipe.ingredientIds[i]] + "s");
         int numFrames = 1;
         if (image1 == null) {
            image1 = RecipeCanvas.resourceLoader.loadImage(FoodItem.foodImageNames[this.recipe.ingredientIds[i]]);
            numFrames = FoodItem.foodFrameCounts[this.recipe.ingredientIds[i]];
         }

         this.sprite.setImage(image1, numFrames, false);
         this.sprite.setFrames(zeroFrame, thousandMs, RecipeCanvas.getGameTime());
         this.sprite.setPosition(column - this.sprite.getWidth() / 2, ingredientYBaseline - 2 - this.sprite.getHeight() / 2 - 3);
         g.setRgbColor(255, 255, 255);
         g.drawText(this.recipe.ingredientCounts[i] + "", column, ingredientYBaseline - 6 - 5208 / RecipeCanvas.bufferWidth, 36);
         this.sprite.draw(g);
         column += step;
         if (column > 217 - step) {
            ingredientYBaseline -= row;
            column = firstColumn;
         }
      }

      g.drawSprite(this.progressBarFill, 10, 15);
      // The cast applies to the elapsed time before the multiplication, so 2500 ms gives 1 +
      // 250000 / 5000 = 51. At 4750 ms the result is 96, and the check below rounds it to 100, so
      // the bar is full about when update ends the 5000 ms intro.
      progressPercent = 1 + (int)(RecipeCanvas.getGameTime() - this.startTime) * 100 / 5000;
      progressPercent = RecipeCanvas.clamp(progressPercent, 0, 100);
      if (progressPercent > 95) {
         progressPercent = 100;
      }

      // The fill image is drawn whole, then the frame image is drawn only over the filled fraction
      // of its width. The clip is then reset to the full play area.
      g.setClip2(10, 15, this.progressBarFill.getWidth() * progressPercent / 100, this.progressBarFill.getHeight());
      g.drawSprite(this.progressBarFrame, 10, 15);
      g.setClip2(0, 0, 217, RecipeCanvas.screenHeight);
      g.drawText(progressPercent + "%", 100, 30, 36);
   }

   private void paintScene(GameGraphics g, int layer) {
      switch(layer) {
      case 0:
         // Draw order sets layering: board, timer and ingredients first, then the background
         // figure, the pan, the slots and the pot on top. Layers 1 and 2 draw nothing.
         paintBoard(g);
         this.background.draw(g);
         pan.draw(g);

         for(int i = 0; i < slots.length; ++i) {
            slots[i].draw(g);
         }

         this.pot.draw(g);
      case 1:
      default:
         break;
      case 2:
      }
   }

   private void paintBoard(GameGraphics g) {
      g.getGraphics().setClip(0, 0, RecipeCanvas.bufferWidth, RecipeCanvas.bufferHeight);
      g.drawSprite(this.backgroundImage, 0, 0);
      this.timer.draw(g);

      int i;
      for(i = 0; i < ingredients.size(); ++i) {
         ((BaseWidget)ingredients.elementAt(i)).draw(g);
      }

      for(i = 0; i < decorations.size(); ++i) {
         ((Animation)decorations.elementAt(i)).draw(g);
      }

   }

   /**
    * The intro clock starts in setActive. needsRecipe makes sure a dish is picked on the first
    * active tick, before the recipe card needs it.
    */
   public void update() {
      if (this.active) {
         long now = RecipeCanvas.getGameTime();
         if (this.needsRecipe) {
            this.prepareRecipe();
         }

         long timeInIntro = now - this.startTime;
         // After 5000 ms the intro ends. A failed level is started again, otherwise level + 1
         // starts; from the initial level -1 that is level 0.
         if (timeInIntro > 5000L) {
            this.misses = 4;
            this.message = null;
            System.gc();
            if (this.failed) {
               this.startLevel(this.level);
            } else {
               this.startLevel(this.level + 1);
            }
         } else {
            this.idle();
         }
      } else {
         this.updateGame();
      }

   }

   /**
    * Creates the dish store on first use. It then draws a random floor and, unless a failed level
    * keeps its recipe, a new dish. While restoring, it only reads back the current dish.
    */
   private void prepareRecipe() {
      if (this.recipeGenerator == null) {
         this.recipeGenerator = new DishStore(RecipeCanvas.difficulty);
      }

      if (!this.restoring) {
         this.floorIndex = RecipeCanvas.randomInt(floorImageNames.length);
         if (this.recipe == null || !this.failed) {
            // pick a dish different from the previous one when there is a choice
            int lastScore = RecipeCanvas.instance.score;
            int variants = DishStore.getDishCount();
            // Draws random values below getDishCount until one differs from the previous score.
            // With one dish or none, the loop does not run at all.
            while(RecipeCanvas.instance.score == lastScore && variants > 1) {
               RecipeCanvas.instance.score = RecipeCanvas.randomInt(variants);
            }

            this.recipe = this.recipeGenerator.getCurrentDish();
         }
      } else {
         this.recipe = this.recipeGenerator.getCurrentDish();
      }

      this.needsRecipe = false;
   }

   private void idle() {
   }

   /**
    * updateItem runs on every sprite before updateMissing, so the contact flag it sets in this
    * frame is seen and cleared by updateMissing in the same frame.
    */
   private void updateGame() {
      this.updateItem(RecipeCanvas.game);

      int i;
      for(i = 0; i < RecipeCanvas.sprites.size(); ++i) {
         this.updateItem((GameSprite)RecipeCanvas.sprites.elementAt(i));
      }

      this.checkProgress();
      instance.updateMissing(RecipeCanvas.game);

      for(i = 0; i < ingredients.size(); ++i) {
         ((BaseWidget)ingredients.elementAt(i)).update();
      }

      pan.update();
      if (won && RecipeCanvas.getGameTime() - warningStart > 3000L) {
         setWarning(false);
      }

   }

   private void checkProgress() {
      boolean slicing = true;
      // Pot thresholds apply only while the player is neither busy nor running. From 75 to 99
      // percent the bubble is shown, the garbage sprite switches to frame 1 and sound 6 plays
      // once; at 100 the player starts running and slot counting is skipped; below 75 the bubble
      // is hidden again.
      if (!RecipeCanvas.game.busy && !((GameSprite)RecipeCanvas.game).running) {
         int percent = this.pot.getPercent();
         if (percent >= 75 && percent < 100 && !RecipeCanvas.game.showingBubble) {
            RecipeCanvas.game.setBubble(true);
            garbageSprite.setFrames(oneFrame, thousandMs, RecipeCanvas.getGameTime());
            RecipeCanvas.playSound(RecipeCanvas.soundFiles[6], 2);
         } else if (percent >= 100) {
            slicing = false;
            RecipeCanvas.game.setRunning(true);
         } else if (percent < 75 && RecipeCanvas.game.showingBubble) {
            RecipeCanvas.game.setBubble(false);
            garbageSprite.setFrames(zeroFrame, thousandMs, RecipeCanvas.getGameTime());
         }
      } else {
         slicing = false;
      }

      if (slicing) {
         int total = 0;
         int current = 0;
         boolean complete = true;

         // The level is complete only when every slot is at 100 percent or more; one short slot is
         // enough to keep it incomplete.
         for(int i = 0; i < slots.length; ++i) {
            if (slots[i].getPercent() < 100) {
               complete = false;
               break;
            }
         }

         for(int i = 0; i < slots.length; ++i) {
            total += slots[i].getValue();
            current += this.recipe.ingredientCounts[i];
         }

         // Overall percent is the summed slot values over the summed required counts. For example,
         // values 2 and 3 against counts 4 and 4 give 5 * 100 / 8 = 62.
         RecipeCanvas.progress = total * 100 / current;
         if (complete) {
            RecipeCanvas.board.setFinished(true, false);
         }
      }

   }

   // Keeps the sprite above the timer bar and, except for the slider, inside the screen width.
   private void updateItem(GameSprite sprite) {
      Rect bounds = sprite.bounds;
      int progress = instance.getProgress();
      // A sprite whose top reaches the timer line gets the contact flag, is snapped to the line,
      // and has upward direction -1 cancelled. The x clamp keeps it within 0 to 217 minus its
      // width.
      if (bounds.y <= progress) {
         sprite.flag = true;
         if (sprite.verticalDirection == -1) {
            sprite.setVerticalDirection(0);
         }

         sprite.setY(instance.getProgress());
      }

      if (!(sprite instanceof BabkaSlider)) {
         if (bounds.x < 0) {
            sprite.setX(0);
         }

         if (bounds.x + bounds.width > this.getWidth()) {
            sprite.setX(this.getWidth() - bounds.width);
         }
      }

   }

   /**
    * A sprite that is standing still and had no contact in this frame starts direction -1, with
    * its start time recorded. A sprite that did have contact only has its flag cleared, ready for
    * the next frame.
    */
   private void updateMissing(GameSprite sprite) {
      if (sprite.verticalDirection != 0) {
         if (sprite.bounds.y < -200) {
         }
      } else if (!sprite.flag) {
         sprite.lastVerticalTime = RecipeCanvas.getGameTime();
         sprite.setVerticalDirection(-1);
      } else {
         sprite.flag = false;
      }

   }

   /**
    * Each mode switch resets startTime, which both the intro timer and the loading bar measure
    * from. Entering the intro stops the melody and every cached sound player, and any exception
    * while stopping them is ignored.
    */
   private void setActive(boolean active) {
      this.active = active;
      this.startTime = RecipeCanvas.getGameTime();
      if (active) {
         try {
            if (RecipeCanvas.melodyPlayer != null) {
               RecipeCanvas.melodyPlayer.stop();
            }

            for(int i = 0; i < RecipeCanvas.soundFiles.length; ++i) {
               Player player = (Player)RecipeCanvas.playerCache.get(RecipeCanvas.soundFiles[i]);
               if (player != null) {
                  player.stop();
               }
            }
         } catch (Exception e) {
         }
      }

   }

   /**
    * The failed flag kept here decides two things once the intro returns: whether the win text is
    * drawn, and whether update repeats the level instead of moving on.
    */
   public void setFinished(boolean finished, boolean failed) {
      this.failed = failed;
      setWarning(true);
   }

   /**
    * The order matters: a recipe and floor index must exist before the timer and slots are built,
    * and the timer must exist before setupLevel reads its offset.
    */
   public void startLevel(int level) {
      this.setActive(true);
      this.failed = false;
      // Level -1 picks its recipe at once and stays in intro mode, because the check near the end
      // skips switching to gameplay.
      if (level == -1) {
         this.prepareRecipe();
      }

      ItemSerializer.reset();
      this.level = level;
      this.timer = new SlotBar(GameImage.load(floorImageNames[this.floorIndex]));
      this.backgroundImage = RecipeCanvas.resourceLoader.loadImage("background");
      createSlots();
      setupLevel(RecipeCanvas.resourceLoader, level);
      if (level >= 0) {
         if (RecipeCanvas.musicOn) {
            RecipeCanvas.melodyPlayer = RecipeCanvas.playSound("/melody.mid", 1);
         }

         ingredients = new Vector();
         decorations = new Vector();
         if (!this.restoring) {
            this.doorIndex = RecipeCanvas.randomInt(doorImageNames.length);
         }

         GameImage doorImage = GameImage.load(doorImageNames[this.doorIndex]);
         GameImage lowerPanImage = GameImage.load(panImageNames[this.doorIndex]);
         GameImage upperPanImage = GameImage.load(panImageNames[this.doorIndex + doorImageNames.length]);
         // The doors form two rows of three at the same height, one starting at x 5 and one at x
         // 143. Each door sits one pixel closer than its width, except the second door, which is a
         // full width from the first. For example, receiptCount 13 gives 160 + 3328 / 208 = 176.
         int doorBaseY = 160 + RecipeCanvas.receiptCount * 256 / 208;
         int xPosition = 5;
         GameSprite stub;
         int doorX;
         stub = this.createItem(doorImage, xPosition, doorBaseY);
         ingredients.addElement(stub);
         int doorWidth = stub.animation.getWidth();
         doorX = xPosition + doorWidth;

         ingredients.addElement(this.createItem(doorImage, doorX, doorBaseY));
         doorX = doorX + (doorWidth - 1);
         ingredients.addElement(this.createItem(doorImage, doorX, doorBaseY));
         xPosition = doorX + doorWidth;
         this.background = new Animation();
         this.background.setImage(GameImage.load("pod-patsana1"), 1, false);
         int backgroundX = 217 - this.background.getWidth();
         int panX = 217 - this.background.getWidth() / 2 + 3;
         int pasanByNozhnica = 256 - this.background.getHeight();
         this.background.setPosition(backgroundX, pasanByNozhnica);
         pan = new BoyMood(panX + 3 - 3, pasanByNozhnica);
         xPosition = 143;
         ingredients.addElement(this.createItem(doorImage, xPosition, doorBaseY));
         doorX = xPosition + (doorWidth - 1);
         ingredients.addElement(this.createItem(doorImage, doorX, doorBaseY));
         doorX = doorX + (doorWidth - 1);
         ingredients.addElement(this.createItem(doorImage, doorX, doorBaseY));
         int cabinetY = 19;
         int cabinetX = 1;
         Animation cabinet = new Animation();
         cabinet.setImage(upperPanImage, 1, false);
         cabinet.setPosition(cabinetX, cabinetY);
         int panWidth = cabinet.getWidth() + 1;
         decorations.addElement(cabinet);
         cabinet = new Animation();
         cabinet.setImage(upperPanImage, 1, false);
         cabinet.setPosition(cabinetX + (panWidth - 1), cabinetY);
         decorations.addElement(cabinet);
         cabinetX = cabinetX + (panWidth - 1) + panWidth;
         cabinet = new Animation();
         cabinet.setImage(lowerPanImage, 1, false);
         cabinet.setPosition(cabinetX, cabinetY);
         decorations.addElement(cabinet);
         cabinetX = 134;
         cabinet = new Animation();
         cabinet.setImage(upperPanImage, 1, false);
         cabinet.setPosition(cabinetX, cabinetY);
         decorations.addElement(cabinet);
         cabinet = new Animation();
         cabinet.setImage(lowerPanImage, 1, false);
         cabinet.setPosition(cabinetX + (panWidth + 1), cabinetY);
         decorations.addElement(cabinet);
         cabinetX = cabinetX + (panWidth + 1) + panWidth;
         cabinet = new Animation();
         cabinet.setImage(lowerPanImage, 1, false);
         cabinet.setPosition(cabinetX, cabinetY);
         decorations.addElement(cabinet);
      }

      // Any real level switches to gameplay and marks a new recipe as needed for the next intro.
      if (level != -1) {
         this.setActive(false);
         this.needsRecipe = true;
      }

      System.gc();
      this.lastTick = RecipeCanvas.getGameTime();
   }

   // Retries until the widget is set up without a NullPointerException.
   private BaseWidget createItem(GameImage image, int x, int y) {
      BaseWidget result = null;

      while(result == null) {
         try {
            result = new BaseWidget();
            result.setup(image, x, y);
         } catch (NullPointerException e) {
         }
      }

      return result;
   }

   /**
    * Replaces the player with a new one built from the current recipe, stopped and at x 30 on the
    * timer line. The new player is the only pending item, and a fresh BabkaSlider is the only
    * sprite.
    */
   private void setupLevel(GameContext resources, int level) {
      RecipeCanvas.sprites.removeAllElements();
      Settings settings = new Settings(this.recipe);
      RecipeCanvas.game = new Player2(resources, settings);
      RecipeCanvas.game.setMoveDirection(0);
      RecipeCanvas.game.setVerticalDirection(0);
      RecipeCanvas.game.resetAnimation();
      RecipeCanvas.pendingItems.removeAllElements();
      RecipeCanvas.pendingItems.addElement(RecipeCanvas.game);
      RecipeCanvas.game.setX(30);
      RecipeCanvas.game.bounds.y = instance.getProgress();
      RecipeCanvas.sprites.addElement(new BabkaSlider(resources, 217, instance.getProgress()));
   }

   public int getProgress() {
      return this.timer.getOffsetY();
   }

   /**
    * Builds one indicator per recipe ingredient, 30 px apart plus small per-ingredient nudges. The
    * pot is placed right after them, with the dish store's time limit as its capacity.
    */
   private void createSlots() {
      int columnX = 0;
      // The same receiptCount * 256 / 208 offset shifts the door row in startLevel.
      int slotY = RecipeCanvas.screenHeight - 54 - RecipeCanvas.receiptCount * 256 / 208;
      slots = new ProgressIndicator[this.recipe.ingredientIds.length];
      int s = slots.length;

      for(int i = 0; i < s; ++i) {
         slots[i] = new ProgressIndicator(this.recipe.ingredientIds[i], this.recipe.ingredientCounts[i], columnX, slotY, false);
         columnX += 30;
         if (this.recipe.ingredientIds[i] == 12) {
            columnX += 3;
         } else if (this.recipe.ingredientIds[i] == 5) {
            columnX += 2;
         } else if (this.recipe.ingredientIds[i] == 3) {
            --columnX;
         } else if (this.recipe.ingredientIds[i] == 10 || this.recipe.ingredientIds[i] == 6) {
            columnX += 2;
         }
      }

      this.pot = new ProgressIndicator(0, this.recipeGenerator.getTimeLimit(), columnX, slotY, true);
      garbageImage = GameImage.load("garbage1");
      garbageSprite = new Animation();
      garbageSprite.setImage(garbageImage, 2, false);
      garbageSprite.setFrames(zeroFrame, thousandMs, RecipeCanvas.getGameTime());
      // Exactly one slot, the first in the recipe's order, starts blocked.
      selectSlot(this.recipe.order[0]);
   }

   public void addToSlot(int ingredient, int amount) {
      // recipe.indexOf maps an ingredient id to its slot index. The new total is stored as a byte.
      ProgressIndicator progressIndicator = slots[this.recipe.indexOf(ingredient)];
      progressIndicator.setValue((byte)(progressIndicator.getValue() + amount));
   }

   /**
    * Unblocks every slot and then blocks the one for the given ingredient, so only one slot is
    * ever blocked after this call.
    */
   public void selectSlot(int ingredient) {
      for(int i = 0; i < slots.length; ++i) {
         slots[i].setBlocked(false);
      }

      slots[this.recipe.indexOf(ingredient)].setBlocked(true);
   }

   /**
    * warningStart is stamped only on a false-to-true change, so a repeated finish does not extend
    * the 3-second display. Clearing won while it is set puts the screen back into intro mode.
    */
   private static void setWarning(boolean active) {
      if (!won && active) {
         warningStart = RecipeCanvas.getGameTime();
      }

      if (won && !active) {
         instance.setActive(true);
      }

      won = active;
   }

   /**
    * Field order here is the stream format, and load must read it back in exactly this order. The
    * slot count is written before the slots so that load knows how many to read.
    */
   public void save(DataOutputStream output) throws IOException {
      output.writeInt(this.floorIndex);
      output.writeInt(this.doorIndex);
      output.writeLong(warningStart);
      output.writeBoolean(won);
      output.writeBoolean(this.active);
      output.writeBoolean(this.failed);
      output.writeInt(this.level);
      output.writeInt(this.score);
      output.writeLong(this.startTime);
      output.writeInt(pan.getMood());
      output.writeInt(slots.length);

      for(int i = 0; i < slots.length; ++i) {
         slots[i].save(output);
      }

      this.pot.save(output);
      output.writeByte(this.recipeGenerator.currentIndex);
      output.writeInt(this.bonus);
      ItemSerializer.save(output);
      this.timer.writeState(output);
   }

   public void load(DataInputStream input) throws IOException {
      this.restoring = true;
      this.floorIndex = input.readInt();
      this.doorIndex = input.readInt();
      System.out.print("Create reciept from loaded");
      // With restoring set, these calls rebuild the saved dish, floor and door layout, and
      // startLevel(0) recreates the slots and timer that the reads below fill in. The fields
      // startLevel resets, such as active and level, are then overwritten from the stream.
      this.prepareRecipe();
      this.startLevel(0);
      warningStart = input.readLong();
      won = input.readBoolean();
      this.active = input.readBoolean();
      this.failed = input.readBoolean();
      this.level = input.readInt();
      this.score = input.readInt();
      this.startTime = input.readLong();
      pan.setMood(input.readInt());
      // Slots are indexed by the rebuilt recipe, so the saved count is expected to match its
      // ingredient count.
      int count = input.readInt();

      for(int i = 0; i < count; ++i) {
         slots[i].load(input);
      }

      this.pot.load(input);
      this.recipeGenerator.currentIndex = input.readByte();
      this.bonus = input.readInt();
      ItemSerializer.load(input);
      this.timer.readState(input);
      this.restoring = false;
   }
}
