/*
 * Runs the whole application on one full-screen canvas: splash and logo screens, a menu tree of
 * MenuItem nodes, scrolling rules and credits pages, a three-step recipe editor (product picker,
 * ordering screen, name entry), recipe exchange over Bluetooth, the game itself, sound and
 * vibration, and record-store persistence of settings and one saved game. run() drives time: after
 * the splash it loops, keeps a game clock that leaves out paused and hidden time, services the
 * paused screens or calls updateGame, and repaints. Keys and soft-key commands reach the screens
 * through mode flags tested in a fixed order (ordering, name entry, picker, text page, recipe
 * panel, notice, then menu or play), and paint picks what to draw in the same order. Much of the
 * state is static and public.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The class is responsible for displaying the game canvas and managing user
 * interaction.
 */
public class RecipeCanvas extends FullCanvas implements Runnable, CommandListener, StreamListener {
	// ===== Navigation and menu state =====
	public static Vector menuPath = new Vector();


	/**
	 * Index into currentMenu().subItems of the highlighted entry, counting hidden entries. It
	 * starts at 1 because entry 0 of the root, backItemSecond, is hidden at first start.
	 */
	public static int menuIndex = 1;
	private boolean demoMode = false;
	public static int debugMode = 0;
	/**
	 * Held scroll direction on the ordering screen: 1 after UP, 2 after DOWN, and 0 once either is
	 * released. While it is set, run() moves productScroll by 4 pixels on each paused pass.
	 */
	private static int moveDirection = 0;
	// ===== Game flags and timers =====
	public static boolean exploding = false;
	/**
	 * Game-clock time at which the explosion began. After 800 ms paint adds a white overlay, and
	 * after 1800 ms updateGame ends the explosion.
	 */
	public static long explosionStartTime;
	private boolean inNameEntry = false;

	// ===== Audio management =====
	public static Player melodyPlayer = null;
	// Sound effect resources.
	public static final String[] soundFiles = new String[]{
		"/catyell.amr",
		"/explosion.amr",
		"/kak_neostorozhno.amr",
		"/obed_otmenyaetsa.amr",
		"/pikantno_odnako.amr",
		"/sha_kak_dam.amr",
		"/a_ya_ne_golodna_nastya.amr",
		"/nikto_ne_videl_ya_tebe_dam_ne_videl.amr",
		"/zadavlu_postav_na_mesto.amr"};
	// ===== Core application state =====

	private static long gameClock = System.currentTimeMillis();
	public static RecipeCanvas canvasInstance;
	/**
	 * Logical height that drawing is laid out against. lineHeight is scaled by its ratio to
	 * bufferHeight.
	 */
	public static int screenHeight = 256;
	public boolean exitRequested;
	public boolean paused;
	/**
	 * True only while playing, set by setGamePaused(false). drawHud then leaves out the soft-key
	 * panes.
	 */
	private boolean softkeysVisible = false;
	boolean firstStart = true;
	// ===== Message banner =====
	private boolean showingMessage;
	/**
	 * Wall-clock start of the two-second notice that run() shows when showingMessage is set.
	 */
	private long messageStart;
	// ===== Gameplay entities =====
	public static Lady world;
	public static Vector renderList = new Vector();
	public static GameScreen board;

	// ===== Menu visuals =====
	public static Sprite selectedBarLeft;

	public static Sprite deselectedBarLeft;
	public static Sprite selectedBarArrows;

	// ===== Commands =====
	private static Command backCommand;
	private static Command menuCommand;
	private static Command gameCommand;

	// ===== Menu items and navigation tree =====
	public static final MenuItem loadItem = new MenuItem("загрузить");
	private static final MenuItem saveItem = new MenuItem("сохранить");
	private static final MenuItem authorsItem = new MenuItem("авторы");
	private static final MenuItem rulesItem = new MenuItem("правила");
	private static final MenuItem exitItem = new MenuItem("выход");
	private static final MenuItem easyItem = new MenuItem("простой");
	private static final MenuItem mediumItem = new MenuItem("средний");
	private static final MenuItem hardItem = new MenuItem("сложный");
	private static final MenuItem newItem = new MenuItem("новый");
	private static final MenuItem getItem = new MenuItem("получить");
	// ===== Receipt options management =====
	private static final MenuItem deleteItem = new MenuItem("удалить");
	private static final MenuItem sendItem = new MenuItem("передать");
	private static final MenuItem changeItem = new MenuItem("изменить");
	private static final MenuItem backItem = new MenuItem("вернуться");
	private static final MenuItem backItemSecond = new MenuItem("вернуться");
	private static final MenuItem noneItem = new MenuItem("", new String[]{"не задано"},
			new MenuItem[]{changeItem, deleteItem, sendItem, backItem});
	private static final MenuItem musicItem = new MenuItem("муз.", new String[]{" вкл", " выкл"});
	private static final MenuItem soundItem = new MenuItem("звук", new String[]{" вкл", " выкл"});
	private static final MenuItem vibroItem = new MenuItem("вибро", new String[]{" вкл", " выкл"});
	// ===== Root menu definition =====
	public static final MenuItem rootMenu = new MenuItem("", new MenuItem[]{
		backItemSecond,
		new MenuItem("новая", new MenuItem[]{easyItem, mediumItem, hardItem, backItem}),
		loadItem,
		saveItem,
		new MenuItem("опции", new MenuItem[]{musicItem, soundItem, vibroItem, backItem}),
		new MenuItem("рецепты", new MenuItem[]{newItem, getItem, noneItem, backItem}),
		authorsItem, rulesItem, exitItem});


	/**
	 * Entities drawn layer by layer in drawBoard and reset and updated each frame in updateGame.
	 * Element 0 is the Character written and read by saveGame and loadGame.
	 */
	public static Vector entityList;

	// ===== Buffered rendering =====
	private Image backBuffer;
	private Graphics backBufferGraphics;

	// ===== Persistence and timing =====
	private RecordStore gameStore;
	private RecordStore optionsStore;

	public static int bufferHeight;
	public static int bufferWidth;
	public static int heightOffset;

	/**
	 * Milliseconds kept out of the game clock. It grows on each paused pass of run(), on any frame
	 * gap of 450 ms or more, and by the time spent hidden.
	 */
	private static long pausedTime = 0L;
	/**
	 * Drawing wrapper pointed on each paint either at the screen Graphics or at the back buffer's
	 * Graphics.
	 */
	private GameCanvas frameCanvas = new GameCanvas();

	public Sprite logoImage;
	private Sprite softkeyPane;
	private Sprite menuShadow;
	private Image splashImage;
	private Sprite logoSmall;
	private Sprite bonappetitImage;

	public static Random random = new Random();
	/**
	 * 0 for easy, 1 for medium and 2 for hard, set from the 'новая' submenu and saved with the
	 * game as one byte.
	 */
	public static byte difficulty = 0;
	private boolean inProductMenu = false;
	/**
	 * Number of letters in the name-entry grid, counted from 'а'. letterIndex wraps within 0 to
	 * 31.
	 */
	public static final int ALPHABET_SIZE = Integer.parseInt("32");
	/**
	 * 1-based position in the recipe list, equal to noneItem's option index + 1. -1 marks a new
	 * recipe being built. It is passed as-is to ReceiptStore.get, add and remove.
	 */
	private int receiptIndex;
	private Sprite whiteTransp;
	public Sprite blackTransp;
	public static boolean musicOn = true;
	private static boolean soundOn = true;
	private static boolean vibrationOn = true;
	/**
	 * Counts how often updateGame has started the vibrator while world is paused or locked. Once
	 * it reaches 3, every later such tick stops the vibrator.
	 */
	private static int retryCount = 0;
	/**
	 * Saved and loaded with the game. deleteReceipt reads it as an index that covers level recipes
	 * first and user recipes after them.
	 */
	public int recipeCount = 0;
	private boolean textMenuOpen;
	public static ImageCache imageCache = new ImageCache();
	private String[] scrollLines;
	private String[] authorsLines;
	private String[] rulesLines;
	private Font smallFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
	/**
	 * Line spacing of the text pages, set in the constructor from the small font's height.
	 */
	private int lineHeight;
	private long scrollStartTime;
	private int scrollDir;
	private int textX = 10;
	/**
	 * y of the first line in drawTextScroll. Later lines sit above it, so a larger offset moves
	 * the whole text down the screen.
	 */
	private int scrollOffset = 250;
	private int scrollSpeed;


	public static int completion;
	public long startTime = 0;
	// ===== Splash and intro =====
	public boolean splashActive = true;
	/**
	 * Start of the three-second intro hold in run(); it is set again on each paused pass.
	 */
	public long frameStartTime = 0;
	/**
	 * While true, paint leaves out the dark overlay and the menu, so only the logo screen shows.
	 * run() clears it after the first paused pass has held for 3 seconds.
	 */
	private boolean introPending = true;
	private boolean recipePanelOpen;
	private boolean receiveMode = false;
	private boolean connectionError = false;
	/**
	 * Status table read by setStatusIndex, setStatus and onConnected. Entry 2 is a prefix to which
	 * onConnected appends the remote name. commandAction closes a send panel on status 3 or 6
	 * whatever the command.
	 */
	public static String[] statusMessages = new String[]{
		"Ожидание рецепта", "Передача рецепта",
		"Соединение с ", "Рецепт передан",
		"Рецепт получен", "Невозможно принять",
		"Некому послать", "Неизвестная ошибка",
		"Такой рецепт уже есть", "Включите Bluetooth",
		"Нажмите 'назад'", "Передача рецепта",
		"Поиск в кэше", "Поиск в известных",
		"Поиск новых устройств", "Поиск в "
	};
	private int statusIndex;
	private String statusText = "";
	private String detailText = "";
	private boolean flashing;
	/**
	 * Listener that loadPlayer attaches to each AMR effect player. When an effect reaches end of
	 * media while music is on, it stops and deallocates currentPlayer, clears it and restarts the
	 * melody, so the melody resumes after each effect.
	 */
	private static PlayerListener playerListener = new PlayerListener() {
		public void playerUpdate(Player p, String str, Object evtData) {
			try {
				System.out.println("playerListener playerListener playerListener playerListener " + str);
				if (("endOfMedia".equals(str) || "endOfMedia"
						.equals(str)) &&
						RecipeCanvas.musicOn && RecipeCanvas.currentPlayer != null) {
					synchronized (RecipeCanvas.currentPlayer) {
						// playSound raises playerSwitching inside the same lock while it stops one
						// effect for another, and the listener then leaves the melody alone.
						if (!RecipeCanvas.playerSwitching) {
							if (RecipeCanvas.currentPlayer != null) {
								try {
									RecipeCanvas.currentPlayer.stop();
									RecipeCanvas.currentPlayer.deallocate();
								} catch (MediaException e) {
									e.printStackTrace();
								}
							}
							RecipeCanvas.currentPlayer = null;
							RecipeCanvas.setMelody(true);
						}
					}
				}
			} catch (MediaException e) {
				System.out.print("PlayerListener MediaException MediaException");
				e.printStackTrace();
			}
		}
	};
	/**
	 * True on the ordering screen, where the player sets the order in which the chosen products
	 * are caught.
	 */
	public boolean inReceipt = false;
	public final int maxSlots = 40;
	/**
	 * Product indices of the recipe in order. Only the first itemCount entries count. setInReceipt
	 * and loadRecipe replace the array, and each new one is maxSlots long.
	 */
	public byte[] receiptItems = new byte[maxSlots];
	public int itemCount = 0;
	public int productCursor = 0;
	/**
	 * The non-empty slots packed to the front by setInReceipt; only the first selectedCount
	 * entries are used. productCursor indexes into them.
	 */
	public byte[] selectedProducts;
	private int selectedCount = 0;
	private final int firstIndex = 0;
	private final int stepSize = 1;
	/**
	 * Name-entry state. editState 0 moves cursorPos over the ten name positions, wrapping 0 to 9
	 * to match the ten-character blank nameText, and editState 1 chooses letterIndex in the
	 * alphabet grid.
	 */
	private int editState = 0, letterIndex = 0, nameLength = 0, cursorPos = 0, cellSpacing = 10, rowOffset = 10;
	private String nameText = "          ";
	private Sprite indicatorEmpty = null;
	private byte[] spareBytesA = new byte[5];
	/**
	 * The five chosen product types, with -1 for an empty slot. The picker sets them, loadRecipe
	 * derives them from a stored recipe, and setInReceipt packs them.
	 */
	private byte[] slots = new byte[5];
	/**
	 * One indicator sprite per product type 0 to 12, loaded when the picker opens.
	 */
	private Sprite[] indicatorSprites = null;
	/**
	 * Number of animation frames across each indicator sprite. drawProduct divides the sprite
	 * width by it.
	 */
	private int[] indicatorScales = null;
	private final int slotCount = 5;
	private int pickerIndex = 0;
	private int slotCursor = 0;
	private final int typeA = 1, typeB = 0;
	private int lastAmount = 0;
	private final int typeC = 1, typeD = 2, typeE = 3;
	/**
	 * Picker mode: 1 moves over the five slots, 2 moves over the grid of 13 products, and 3 waits
	 * for FIRE to return to 1.
	 */
	private int uiMode = 1;
	private Command saveCommand = new Command("сохранить", Command.SCREEN, 1);
	private Command nextCommand = new Command("далее", Command.SCREEN, 1);
	private Command saveCopyCommand = new Command("сохран.", Command.SCREEN, 1);
	/**
	 * productScroll shifts the ordering grid down. scrollTop is the y of row 0 before shifting
	 * (156 when screenHeight is 256), and scrollLimit is the top y the next free slot is kept at
	 * or below.
	 */
	private int productScroll = 0, scrollTop = screenHeight - 100, scrollLimit = 40;
	private int columns = 5;
	private long lastTick = 0L;
	// ===== Player caching =====
	public static Hashtable playerCache = new Hashtable();
	/**
	 * The effect player started last by playSound in mode 2. playerListener locks on it and clears
	 * it when the effect ends.
	 */
	public static Player currentPlayer = null;
	/**
	 * True only inside playSound while it switches players. It makes playerListener skip its
	 * melody restart.
	 */
	public static boolean playerSwitching = false;
	/**
	 * Soft-key slots filled by the addCommand override: [0] holds the SCREEN command drawn on the
	 * left pane and [1] the BACK command on the right. keyPressed fires them for key codes -6 and
	 * -7.
	 */
	private Command[] commands = new Command[2];
	private CommandListener commandListener;
	private Font boldFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
	/**
	 * Wall-clock time of hideNotify, or 0 while shown. It is volatile because the event thread
	 * writes it and the run() thread polls it.
	 */
	private volatile long pausedAt;

	/**
	 * This and the next two getters create each command once, so the identity comparisons in
	 * commandAction and removeCommand match.
	 */
	public static Command getBackCommand() {
		if (backCommand == null) {
			backCommand = new Command("назад", Command.BACK, 1);
		}
		return backCommand;
	}

	public static Command getMenuCommand() {
		if (menuCommand == null) {
			menuCommand = new Command("меню", Command.SCREEN, 1);
		}
		return menuCommand;
	}

	public static Command getGameCommand() {
		if (gameCommand == null) {
			gameCommand = new Command("игра", Command.SCREEN, 1);
		}
		return gameCommand;
	}

	/**
	 * With play false, stops the melody unless its player is already closed. With play true,
	 * restarts the existing player; if that start fails, or there is no player yet, drops the
	 * cached '/melody.mid' entry and builds a new player through playSound, which returns null
	 * while music is off.
	 */
	private static void updateMelody(boolean play) throws MediaException {
		if (melodyPlayer != null) {
			if (!play) {
				try {
					if (melodyPlayer.getState() != Player.CLOSED) {
						melodyPlayer.stop();
					}
				} catch (MediaException e) {
					e.printStackTrace();
				}
			} else {
				try {
					melodyPlayer.start();
				} catch (MediaException e) {
					playerCache.remove("/melody.mid");
					melodyPlayer = playSound("/melody.mid", 1);
				}
			}
		} else if (play) {
			playerCache.remove("/melody.mid");
			melodyPlayer = playSound("/melody.mid", 1);
		}
	}

	// ===== Canvas construction and initialisation =====
	public RecipeCanvas() {
		// Set first, because loadPlayer loads resources through canvasInstance.
		canvasInstance = this;

		// debugMode 1 turns off sound, music and vibration and skips the splash in run().
		if (debugMode == 1) {
			soundOn = false;
			musicOn = false;
			vibrationOn = false;
		}

		// Open persistent storages for receipts and settings.
		try {
			// Each store is created if absent. If one open fails, that store and the ones after it
			// stay null, and loadOptions and openRecordInput check for null before use.
			ReceiptStore.recordStore = RecordStore.openRecordStore("userReceiptsStore", true);
			this.gameStore = RecordStore.openRecordStore("gameSaves", true);
			this.optionsStore = RecordStore.openRecordStore("optionsSaves", true);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Prepare off-screen buffer for manual drawing.
		bufferWidth = 176;
		bufferHeight = 220;
		bufferWidth = 176;
		bufferHeight = 208;
		// The back buffer takes the values assigned last, 176 by 208.
		this.backBuffer = Image.createImage(bufferWidth, bufferHeight);

		this.backBufferGraphics = this.backBuffer.getGraphics();

		board = new GameScreen();
		entityList = new Vector();

		// Font height scaled from buffer to logical height, then increased by half. For example a
		// 12-pixel font gives 12 * 256 / 208 = 14, and 14 + 7 = 21.
		this.lineHeight = this.smallFont.getHeight() * screenHeight / bufferHeight;
		this.lineHeight += this.lineHeight / 2;

		// Each '|' begins a new line of the rules page.
		rulesLines = splitLines("Целью данной игры|является ловля продуктов,|требуемых для рецепта.|"
				+ "Управление девушкой|вправо, влево и вверх|для прыжка.|На сложном уровне| |"
				+ "Вам необходимо|соблюдать|порядок|ловли|продуктов.|Создавайте и|обменивайтесь|"
				+ "рецептами из меню|'рецепты' основного меню.|Для обмена рецептами|"
				+ "проверьте, что функция|bluetooth включена.");
		authorsLines = splitLines("Студия Пример © 2005 | www.studio.example | Президент: | Петров Игорь | "
				+ "Продюсер: | Смирнов Олег | Контроль качества: | Кузнецов Павел, | Попов Николай, | "
				+ "Соколов Роман. | Руководитель проекта:| Волков Фёдор |Программирование: |Морозов Юрий, | "
				+ "Новиков Глеб | Дизайн: | Попов Николай, | Фролов Артём. | Анимация и Арт: | Попов Николай.");

		initMenus();

		whiteTransp = Sprite.loadSprite("white_transp");
		blackTransp = Sprite.loadSprite("black_transp");
		// Starting paused makes the menu the first screen after the splash and intro.
		setGamePaused(true);
	}

	/**
	 * Splits on '|' and pads with one empty string at each end, so "a|b" becomes {"", "a", "b",
	 * ""}. A trailing '|' adds an empty line, and text with no '|' gives three entries.
	 */
	private String[] splitLines(String text) {
		Vector lines = new Vector();
		int start = 0;
		int separator;
		while ((separator = text.indexOf('|', start)) >= 0) {
			lines.addElement(text.substring(start, separator));
			start = separator + 1;
		}
		lines.addElement(text.substring(start));
		String[] result = new String[lines.size() + 2];
		result[0] = "";
		for (int i = 0; i < lines.size(); i++) {
			result[i + 1] = (String) lines.elementAt(i);
		}
		result[result.length - 1] = "";
		return result;
	}

	/**
	 * Loads the menu sprites and installs this canvas as its own command listener. It hides the
	 * entries with nothing to act on: the root 'back' at first start, 'load' when the game store
	 * has no record, and 'save' until commandAction reveals it once play has begun.
	 */
	private void initMenus() {
		selectedBarLeft = Sprite.loadSprite("menu_selected_bar_l");
		deselectedBarLeft = Sprite.loadSprite("menu_deselected_bar_l");
		selectedBarArrows = Sprite.loadSprite("menu_selected_bar_arrows");
		logoImage = Sprite.loadSprite("logo");
		softkeyPane = Sprite.loadSprite("softkey_pane");
		menuShadow = Sprite.loadSprite("menu_shadow");
		logoSmall = Sprite.loadSprite("logo_small");
		bonappetitImage = Sprite.loadSprite("bonappetit1");
		addCommand(getMenuCommand());
		setCommandListener(this);

		loadOptionRecords(true);
		if (firstStart) {
			backItemSecond.setHidden(true);
		}

		if (openRecordInput(true, (ByteArrayOutputStream) null) == null) {
			loadItem.setHidden(true);
		}

		saveItem.setHidden(true);
		loadOptions(true);
	}

	/**
	 * Refreshes the recipe list and hides the entry when there are no recipes. With last set, the
	 * final recipe is selected (index -1 when empty) and receiptIndex becomes the list size;
	 * otherwise the first is selected and receiptIndex becomes 1.
	 */
	private void loadOptionRecords(boolean last) {
		Vector v = ReceiptStore.getList();

		noneItem.setHidden(v.size() <= 0);
		if (last) {
			noneItem.setOptions(v, v.size() - 1);
		} else {
			noneItem.setOptions(v, 0);
		}
		// Option index 0 maps to receiptIndex 1, and an empty list gives -1 + 1 = 0.
		receiptIndex = MenuItem.getOptionIndex(noneItem) + 1;
	}

	/**
	 * Draws four layers back to front. For each layer it draws the board's layer, then world on
	 * layer 1, then the entities whose stepCount equals the layer and that overlap the 217-pixel
	 * window starting at board.scrollX, then EntityManager's layer. An entity wholly left or right
	 * of the window is skipped.
	 */
	private void drawBoard(GameCanvas lx) {
		for (byte layer = 0; layer < 4; layer++) {
			board.paint(lx, layer);
			if (1 == layer) {
				world.draw(lx);
			}

			for (int i = 0; i < entityList.size(); i++) {
				Entity entity = (Entity) entityList.elementAt(i);

				if (entity.stepCount == layer) {
					if ((entity.position.x < board.scrollX + 217) &&
							(entity.position.x + entity.position.width > board.scrollX)) {
						entity.draw(lx);
					}
				}
			}

			EntityManager.renderLayer(lx, layer);
		}
	}

	// ===== Rendering =====
	public void paint(Graphics graphics) {
		// One screen per call, in a fixed order: the splash, then any paused or editor mode over
		// the logo, otherwise gameplay. Gameplay is drawn into the back buffer and copied with one
		// drawImage, shifted by randomInt(3) on each axis while exploding to shake the view. Any
		// Throwable is printed so it does not leave paint.
		try {
			if (splashActive) {
				if (splashImage != null) {
					graphics.drawImage(splashImage, 0, 0, Graphics.TOP | Graphics.LEFT);
				}
				return;
			}

			// Menus and editor screens share the logo background. After the intro, blackTransp
			// dims it.
			if (paused || inProductMenu || this.inNameEntry || inReceipt) {
				frameCanvas.setGraphics(graphics);
				frameCanvas.drawSpriteAt(logoImage, 0, 0);

				if (!introPending) {
					frameCanvas.drawSpriteAt(blackTransp, 0, 0);
				}

				if (inReceipt) {
					// addCommand replaces the SCREEN slot, so adding 'далее' here on every frame
					// keeps it on the left soft key for as long as the ordering screen shows. Name
					// entry does the same with 'сохран.'.
					addCommand(nextCommand);

					drawRecipeCrafting(frameCanvas);
				} else if (this.inNameEntry) {
					addCommand(saveCopyCommand);

					drawNameEntry(frameCanvas);
				} else if (inProductMenu) {
					drawProductPicker(frameCanvas);
				} else {
					if (textMenuOpen) {
						drawTextScroll(frameCanvas);
					} else if (recipePanelOpen) {
						drawRecipePanel(frameCanvas);
					} else if (showingMessage) {
						drawDemoNotice(frameCanvas);
					} else {
						frameCanvas.drawSpriteAt(logoImage, 0, 0);

						frameCanvas.drawSpriteAt(logoSmall, 0, screenHeight - logoSmall.getHeight());
						frameCanvas.drawSpriteAt(bonappetitImage,

								logoSmall.getWidth(), screenHeight - bonappetitImage.getHeight() - 4);

						if (!introPending) {
							drawMenu(frameCanvas);
						}
					}
				}


				drawHud(frameCanvas);

			} else {
				// While board.running, the board paints itself straight to the screen with layer
				// -1, and the back buffer and HUD are not used.
				if (board.running) {

					frameCanvas.setGraphics(graphics);
					board.paint(frameCanvas, -1);
				} else {
					frameCanvas.setGraphics(backBufferGraphics);

					drawBoard(frameCanvas);

					drawHud(frameCanvas);

					int offsetY = 0, offsetX = 0;
					if (exploding) {
						offsetX = randomInt(3);
						offsetY = randomInt(3);
						// From 800 ms after the explosion began, a white overlay covers each frame
						// until updateGame ends the explosion at 1800 ms.
						if (getClock() - explosionStartTime > 800) {
							frameCanvas.drawSpriteAt(whiteTransp, 0, 0);
						}
					}
					// flashing is set when an explosion ends and cleared by updateGame once
					// board.running. Until then the whole frame is filled white.
					if (flashing) {
						frameCanvas.setColor(255, 255, 255);
						frameCanvas.fillRect(0, 0, 217, screenHeight);
					}

					graphics.drawImage(backBuffer, offsetX, offsetY,
							Graphics.TOP | Graphics.LEFT);
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}


	/**
	 * Stacks the visible entries upward from 32 pixels above the bottom, one bar height each, so
	 * the first visible entry is lowest. Hidden entries take no space but keep their index, and
	 * the highlight compares the raw index i with menuIndex.
	 */
	private void drawMenu(GameCanvas lx) {
		int left = 87;
		int barHeight = selectedBarLeft.getHeight();
		int menuBottomMargin = 32;
		int entryIndex = 0;
		// Start drawing from the bottom of the screen.
		int y = screenHeight - menuBottomMargin;

		MenuItem showedMenu = currentMenu();
		for (int i = 0; i < showedMenu.subItems.length; i++) {
			MenuItem item = showedMenu.subItems[i];
			if (item.isHidden()) {
				continue;
			}
			y -= barHeight;
			drawMenuItem(lx, showedMenu.subItems[i],
					left + 2, y, (i == menuIndex));


			entryIndex++;
		}
	}

	// ===== Menu helpers =====
	private static MenuItem currentMenu() {
		// Walks menuPath from the root, each element being the chosen submenu's index in its
		// parent. An empty path gives rootMenu.
		MenuItem menu = rootMenu;
		for (int i = 0; i < menuPath.size(); i++) {
			menu = menu.subItems[((Integer) menuPath.elementAt(i)).intValue()];
		}
		return menu;
	}

	/**
	 * Items without options show their label. Items with options show label plus the chosen
	 * option, or an empty string when the index is outside options, as with -1 for an empty recipe
	 * list. A selected item with two or more options gets the bar with arrows.
	 */
	public void drawMenuItem(GameCanvas lx, MenuItem item, int left, int top, boolean selected) {
		String label = (item.options == null) ? item.label :
				((MenuItem.getOptionIndex(item) < 0) ? "" :
						(((item.options.length - 1) >= MenuItem.getOptionIndex(item)) ?
								item.label + item.options[MenuItem.getOptionIndex(item)] : ""));
		lx.drawSpriteAt(selected ?
						(item.options != null && item.options.length >= 2 ? selectedBarArrows : selectedBarLeft) :
						deselectedBarLeft, left,
				top);
		lx.drawString(label, left + 5, top + 4);
	}

	/**
	 * Opening swaps the game command for back, and closing does the reverse. The page starts
	 * drifting at 30 pixels per second in direction -1, moving the text down from half the screen
	 * height.
	 */
	private void openTextMenu(boolean open, String[] scroll) {

		textMenuOpen = open;

		if (open) {
			this.addCommand(getBackCommand());
			this.removeCommand(getGameCommand());
		} else {
			this.addCommand(getGameCommand());
			this.removeCommand(getBackCommand());
		}

		scrollDir = -1;
		scrollOffset = screenHeight / 2;
		scrollSpeed = 30;

		scrollLines = scroll;

		scrollStartTime = System.currentTimeMillis();
	}

	/**
	 * Moves scrollOffset by speed * elapsed / 1000 pixels, but only once more than 30 ms have
	 * passed and at least one whole pixel has built up; shorter spans keep building. At speed 30,
	 * 40 ms gives 1200 / 1000 = 1 pixel. The offset stays between screenHeight / 2 and lines *
	 * lineHeight + 1.
	 */
	private void updateScroll() {
		long now = System.currentTimeMillis();
		int elapsed = (int) (now - scrollStartTime);

		if (elapsed <= 30 || (scrollDir == 0) || this.scrollSpeed * elapsed < 1000) {
			;
		} else {
			int scroll = (this.scrollSpeed * elapsed) / 1000;

			if (this.scrollDir == 1) {
				this.scrollOffset -= scroll;
			} else if (this.scrollDir == -1) {
				this.scrollOffset += scroll;
			}

			if (this.scrollOffset > (this.scrollLines.length * this.lineHeight + 1)) {
				this.scrollOffset = this.scrollLines.length * this.lineHeight + 1;
			}

			if (this.scrollOffset < (screenHeight / 2)) {
				this.scrollOffset = screenHeight / 2;
			}

			scrollStartTime = now;
		}
	}

	/**
	 * A pressed UP or DOWN scrolls at 100 pixels per second. Direction 1 lowers scrollOffset and
	 * -1 raises it. The timer restarts only when the direction changes, and any other key stops
	 * the scroll.
	 */
	private void startScroll(int gameCode) {
		scrollSpeed = 100;

		switch (gameCode) {
			case Canvas.UP:
				if (this.scrollDir != 1) {
					scrollStartTime = System.currentTimeMillis();
					this.scrollDir = 1;
				}
				break;
			case Canvas.DOWN:
				if (this.scrollDir != -1) {
					scrollStartTime = System.currentTimeMillis();
					this.scrollDir = -1;
				}
				break;
			default:
				this.scrollDir = 0;
		}
	}

	/**
	 * Stops only when the released key matches the current direction, so releasing one key while
	 * the other is held keeps it scrolling.
	 */
	private void stopScroll(int gameCode) {
		switch (gameCode) {
			case Canvas.UP:

				if (this.scrollDir == 1) {
					this.scrollDir = 0;
				}
				break;
			case Canvas.DOWN:
				if (this.scrollDir == -1) {
					this.scrollDir = 0;
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Line i sits at scrollOffset - i * lineHeight, so the lines run upward from the offset. Only
	 * lines with y strictly between lineHeight and screenHeight are drawn, which keeps the top
	 * band clear.
	 */
	private void drawTextScroll(GameCanvas lx) {
		int y = this.scrollOffset;
		lx.setFont(this.smallFont);
		lx.setColor(255, 255, 255);

		for (int i = 0; i < this.scrollLines.length; i++) {
			if ((y < screenHeight) && (y > this.lineHeight)) {
				lx.drawString(this.scrollLines[i], this.textX, y,
						Graphics.TOP | Graphics.LEFT);
			}

			y -= this.lineHeight;
		}
	}

	/**
	 * Opens or closes the Bluetooth panel and swaps back and game commands. Receive mode starts a
	 * server on open and stops it on close; send mode connects as a client on open and does
	 * nothing on close. This canvas is passed as the listener for onConnected and onError. An
	 * IOException here shows status 7 with detail 9.
	 */
	private void openRecipePanel(boolean open, boolean receive) {
		this.recipePanelOpen = open;
		this.receiveMode = receive;
		this.connectionError = false;
		this.detailText = "";

		if (this.recipePanelOpen) {
			this.addCommand(getBackCommand());
			removeCommand(getGameCommand());
		} else {
			removeCommand(getBackCommand());
			addCommand(getGameCommand());
		}

		try {
			if (receive) {
				if (this.recipePanelOpen) {
					setStatusIndex(0);
					BluetoothManager.startServer(this);
				} else {
					BluetoothManager.stopServer();
				}
			} else if (this.recipePanelOpen) {
				setStatusIndex(1);
				BluetoothManager.connectAsClient(this);
			}
		} catch (IOException e) {
			this.connectionError = true;
			this.setStatusIndex(7);
			this.detailText = statusMessages[9];
		}
	}

	/**
	 * The status line's bottom sits one font height plus 2 pixels below mid-screen, and the detail
	 * line's bottom sits at mid-screen, above it.
	 */
	private void drawRecipePanel(GameCanvas lx) {
		lx.setFont(this.smallFont);
		lx.setColor(255, 255, 255);

		lx.drawString(this.statusText, 2, screenHeight / 2 + this.smallFont.getHeight() + 2,
				Graphics.LEFT | Graphics.BOTTOM);
		lx.drawString(this.detailText, 2, screenHeight / 2, Graphics.LEFT |
				Graphics.BOTTOM);
	}


	private void tick() {
	}

	/**
	 * A null connection means no peer: status 5 when receiving, or status 6 with the 'back' hint
	 * when sending. Otherwise status 2 plus the remote name is shown, the transfer runs, and the
	 * finally block closes the connection. Close failures reach the outer catch and show the same
	 * error as transfer failures.
	 */
	public void onConnected(String remoteName, StreamConnection connection) {
		if (connection == null) {
			if (this.receiveMode) {
				setStatusIndex(5);
			} else {
				setStatusIndex(6);
				detailText = statusMessages[10];
			}
		} else {
			setStatusIndex(2);
			if (remoteName != null) {
				this.statusText = (this.statusText + remoteName);
			}
			try {
				try {
					if (this.receiveMode) {
						// Wire format shared with the sending branch: a writeUTF name, one signed
						// byte count, then count product bytes.
						DataInputStream input = ((InputConnection) connection).openDataInputStream();

						String name = input.readUTF();
						byte count = input.readByte();
						// count outside 0 to maxSlots is rejected before allocation, and each
						// product must lie in 0 to 12, the range the picker offers. Any violation
						// goes to the error branch.
						if (count < 0 || count > maxSlots) {
							throw new IOException("Invalid recipe length: " + count);
						}
						byte[] data = new byte[count];

						input.readFully(data, 0, count);

						input.close();

						for (int i = 0; i < count; i++) {
							if (data[i] < 0 || data[i] > 12) {
								throw new IOException("Invalid product index: " + data[i]);
							}
						}

						// A name already used by a user or level recipe is refused with status 8.
						// Otherwise the recipe is appended at index -1 and the list reselects its
						// new last entry.
						if (containsRecipe(name, ReceiptStore.userReceipts)
								|| containsRecipe(name, ReceiptStore.levelReceipts)) {
							setStatusIndex(8);
						} else {
							ReceiptStore.add(-1, name, data, count);
							loadOptionRecords(true);
							setStatusIndex(4);
						}
						detailText = statusMessages[10];
						BluetoothManager.stopServer();
					} else {
						DataOutputStream output = ((OutputConnection) connection).openDataOutputStream();

						// Sends the recipe currently selected in the list, using the same format
						// the receiving branch reads.
						ByteTable ut = ReceiptStore.get(receiptIndex);
						detailText = statusMessages[11];
						output.writeUTF(ut.name);
						output.writeByte(ut.data.length);
						output.write(ut.data, 0, ut.data.length);
						try {
							// The stream stays open one second before close; an interrupt just
							// ends the wait early.
							Thread.sleep(1000L);
						} catch (InterruptedException e) {
						}
						output.close();

						setStatusIndex(3);
						detailText = statusMessages[10];
					}
				} catch (IOException e) {
					this.connectionError = true;
					setStatusIndex(7);
					detailText = statusMessages[9];
				} finally {
					((Connection) connection).close();

				}
			} catch (IOException e) {
				this.connectionError = true;
				setStatusIndex(7);
				detailText = statusMessages[9];
			}
		}
	}

	/**
	 * Exact, case-sensitive name match, skipping null entries.
	 */
	private boolean containsRecipe(String name, ByteTable[] all) {
		for (int i = 0; i < all.length; i++) {
			if ((all[i] != null) && (all[i].name.equals(name))) {
				return true;
			}
		}
		return false;
	}

	// StreamListener implementation.
	public void onError(String remoteName, Exception error) {
		// Puts the panel into the error state, so commandAction closes it on any command.
		this.connectionError = true;
		this.statusText = statusMessages[7];
		this.detailText = statusMessages[9];
	}

	/**
	 * Changes only the detail line from the table; a negative index blanks it.
	 */
	public void setStatus(int index) {
		if (index >= 0) {
			this.detailText = statusMessages[index];
		} else {
			this.detailText = "";
		}
	}

	public void setDetailText(String detail) {
		this.detailText = detail;
	}

	/**
	 * Keeps statusIndex, which commandAction tests, in step with the shown text.
	 */
	public void setStatusIndex(int index) {
		this.statusIndex = index;
		this.statusText = statusMessages[index];
	}

	/**
	 * Entering packs the non-empty slots to the front: for slots {3, -1, 7, -1, -1}
	 * selectedProducts starts {3, 7}, selectedCount is 2, and slots starts 3, 7. receiptItems then
	 * keeps only products that are still chosen. Leaving only clears the flag.
	 */
	private void setInReceipt(boolean b) {
		this.inReceipt = b;

		if (this.inReceipt) {
			selectedProducts = new byte[slotCount];

			if ((receiptIndex == -1) && (receiptItems == null)) {
				receiptItems = new byte[maxSlots];
			}
			int count = 0;
			for (int i = 0; i < slotCount; i++) {
				if (slots[i] > -1) {
					selectedProducts[count] = slots[i];
					slots[count] = slots[i];
					count++;
				}
			}
			selectedCount = count;
			receiptItems = filterBytes(receiptItems, slots, count);

		}
	}

	/**
	 * Keeps, in order, the nonzero bytes of original that appear among the first allowedCount
	 * bytes of allowed, packed into a new maxSlots array. Zero bytes are passed over. Each byte
	 * not found is zeroed in original and lowers itemCount by one.
	 */
	private byte[] filterBytes(byte[] original, byte[] allowed, int allowedCount) {
		Vector kept = new Vector();
		int removed = 0;

		for (int i = 0; i < original.length; i++) {
			byte value = original[i];

			if (value == 0) {
				continue;
			}

			boolean found = false;
			for (int j = 0; j < allowedCount; j++) {
				if (allowed[j] == value) {
					found = true;
					break;
				}
			}

			if (!found) {
				original[i] = 0;
				itemCount--;
			} else {
				kept.addElement(new Byte(value));
			}
		}

		byte[] result = new byte[maxSlots];
		for (int i = 0; i < kept.size(); i++) {
			result[i] = ((Byte) kept.elementAt(i)).byteValue();
		}
		return result;
	}

	/**
	 * The top row shows the packed products on the pane with the cursor's pane highlighted. Below
	 * it the ordered items form a five-column grid whose rows rise from scrollTop, clipped to the
	 * band from scrollLimit - 20 to scrollTop + 20.
	 */
	private void drawRecipeCrafting(GameCanvas lx) {
		lx.setColor(255, 255, 255);
		Font.getDefaultFont();
		lx.setColor(0, 0, 255);
		lx.drawSpriteAt(imageCache.getImage("recipe_pane"), 5, paneY() - 20 - 5);
		lx.drawString("порядок продуктов", 5, screenHeight - GameCanvas.fontHeight() - 5);

		for (int i = 0; i < selectedCount; i++) {
			lx.setClip(0, 0, 217, screenHeight);

			int paneY = paneY();
			int slotX = slotX(i);

			if (i == productCursor) {
				lx.setColor(255, 255, 255);
				lx.drawSpriteAt(imageCache.getImage("product_pane_selected"), slotX(i) - 17, paneY() - 20);
			} else {
				lx.drawSpriteAt(imageCache.getImage("product_pane"), slotX(i) - 17, paneY() - 20);
			}

			if (slots[i] == -1) {
				lx.setColor(128, 128, 128);
				lx.drawString("нет", slotX + 2, paneY - 8, Graphics.BOTTOM |
						Graphics.HCENTER);
			} else {
				drawProduct(lx, slots[i], slotX, paneY);
			}
		}

		for (int i = 0; i < itemCount; i++) {
			lx.drawSpriteAt(imageCache.getImage("product_pane"), slotXOffset(i) - 17, slotY(i) - 20);

			lx.setClip(0, scrollLimit - 20, 217, scrollTop - scrollLimit + 40);

			lx.setColor(128, 128, 255);
			lx.drawSpriteAt(imageCache.getImage("product_pane"), slotXOffset(i) - 17, slotY(i) - 20);
			drawProduct(lx, receiptItems[i], slotXOffset(i), slotY(i));
		}
		lx.setClip(0, 0, 217, screenHeight);
	}

	/**
	 * FIRE appends the product under the cursor while fewer than 40 items exist. LEFT and RIGHT
	 * wrap the cursor over selectedCount. UP and DOWN set moveDirection for run(). Raw code -8
	 * removes the last item and puts the scroll back between its two limits.
	 */
	private void handleGameAction(int gameAction, int raw) {
		if (Canvas.FIRE == gameAction) {
			if (itemCount < maxSlots) {
				receiptItems[itemCount] = selectedProducts[productCursor];
				itemCount++;
				// Scrolls so the next free slot stays at or below scrollLimit. With scrollTop 156
				// and no scroll, item 15 is in row 3 at 156 - 135 = 21, so productScroll grows by
				// 19 and the slot lands at 40.
				if (slotY(itemCount) < scrollLimit) {
					productScroll += scrollLimit - slotY(itemCount);
				}
			}
		} else if (Canvas.LEFT == gameAction) {
			if (productCursor <= 0) {
				productCursor = selectedCount - 1;
			} else {
				productCursor--;
			}
		} else if (Canvas.RIGHT == gameAction) {
			if (productCursor == (selectedCount - 1)) {
				productCursor = 0;
			} else {
				productCursor++;
			}
		} else if (Canvas.UP == gameAction) {
			moveDirection = 1;
		} else if (Canvas.DOWN == gameAction) {
			moveDirection = 2;
		} else if (raw == -8) {
			if (itemCount > 0) {
				itemCount = (itemCount - 1);
			}
			if (slotY(itemCount) > scrollLimit) {
				productScroll -= slotY(itemCount) - scrollLimit;
			}
			if (slotY(0) < scrollTop) {
				productScroll += scrollTop - slotY(0);
			}
		}
	}

	// ===== Name entry rendering and handling =====
	private int cellX(char c) {
		// Column of a letter: (c - 'а') mod cellsPerRow, times cellSize, plus half the spacing. A
		// 256-pixel-wide font image gives cellSize 256 / 32 + 10 = 18 and 217 / 18 = 12 columns,
		// so the letter at index 13 is in column 1 at x = 18 + 5 = 23.
		int cellWidth = cellSize();
		int columns = cellsPerRow();
		return ((c - "а".charAt(0)) % columns) * cellWidth + (cellSpacing / 2);
	}

	/**
	 * Columns that fit in 217 pixels, with integer division.
	 */
	private int cellsPerRow() {
		return 217 / cellSize();
	}

	/**
	 * fontImage width divided by ALPHABET_SIZE, plus cellSpacing.
	 */
	private int cellSize() {
		return GameCanvas.fontImage.getWidth() / ALPHABET_SIZE + cellSpacing;
	}

	/**
	 * This and cellXForIndex map a letterIndex back to its letter before finding the cell.
	 */
	private int cellYForIndex(int index) {
		return cellY((char) ("а".charAt(0) + index));
	}

	private int cellXForIndex(int index) {
		char c = (char) ("а".charAt(0) + index);
		return cellX(c);
	}

	/**
	 * Rows rise from screenHeight - 60: a letter in row r sits r font-image heights plus rowOffset
	 * above that line.
	 */
	private int cellY(char c) {
		cellSize();
		int columns = cellsPerRow();
		return RecipeCanvas.screenHeight - 60 -
				(((c - "а".charAt(0)) / columns) * GameCanvas.fontImage.getHeight() + rowOffset);
	}

	/**
	 * Draws the grid of letters, a frame that blinks every 500 ms around the current name
	 * position, a second blinking frame on the chosen letter while editState is 1, and the name
	 * characters along y 80.
	 */
	private void drawNameEntry(GameCanvas lx) {
		// Draw the help text row.
		lx.drawString("ввод названия", 5, screenHeight - GameCanvas.fontHeight() - 5);

		// Draw the alphabet grid.
		for (char c = "а".charAt(0); c <= "я".charAt(0); c++) {
			// 'а' to 'я' are 32 consecutive code points, matching ALPHABET_SIZE.
			lx.drawString(c + "", cellX(c), cellY(c));
		}

		if (System.currentTimeMillis() / 500L % 2L == 0L) {
			lx.setColor(255, 255, 255);
			lx.drawFrame(10 + (cursorPos) * (GameCanvas.cellWidth() + 5), 80, GameCanvas.cellWidth(),
					GameCanvas.fontHeight());
		}

		if (editState == 1 && System.currentTimeMillis() / 500L % 2L == 0L) {
			lx.setColor(255, 255, 255);
			lx.drawFrame(cellXForIndex(letterIndex), cellYForIndex(letterIndex), GameCanvas.cellWidth(),
					GameCanvas.fontHeight());
		}

		// Draw the current name.
		for (int i = 0; i < nameText.length(); i++) {
			lx.drawString(nameText.charAt(i) + "", 10 +
					i * (GameCanvas.cellWidth() + 5), 80);
		}
	}

	/**
	 * In state 0, FIRE starts letter choice, LEFT and RIGHT wrap cursorPos over 0 to 9, and raw
	 * code -8 blanks that position. In state 1, FIRE writes 'а' + letterIndex at cursorPos and
	 * goes back to state 0, LEFT and RIGHT wrap over the alphabet, and UP and DOWN jump a whole
	 * row.
	 */
	private void handleNameKey(int gameAction, int raw) {
		switch (editState) {
			case 0: // choosing the name position
				if (gameAction == Canvas.FIRE) {
					editState = 1;
				} else if (gameAction == Canvas.LEFT) {
					if (cursorPos <= 0) {
						cursorPos = 9;
					} else {
						cursorPos--;
					}
				} else if (gameAction == Canvas.RIGHT) {
					if (cursorPos == 9) {
						cursorPos = 0;
					} else {
						cursorPos++;
					}
				} else if (raw == -8) {
					char[] chars = nameText.toCharArray();
					chars[cursorPos] = ' ';
					nameText = new String(chars);
				}
				break;
			case 1: // choosing a letter
				if (gameAction == Canvas.FIRE) {
					editState = 0;
					char[] chars = nameText.toCharArray();
					chars[cursorPos] = (char) (letterIndex + "а".charAt(0));
					nameText = new String(chars);
				} else if (gameAction == Canvas.LEFT) {
					if (letterIndex <= 0) {
						letterIndex = ALPHABET_SIZE - 1;
					} else {
						letterIndex--;
					}
				} else if (gameAction == Canvas.RIGHT) {
					if (letterIndex == (ALPHABET_SIZE - 1)) {
						letterIndex = 0;
					} else {
						letterIndex++;
					}
				} else if (gameAction == Canvas.UP) {
					// Leaving the range wraps to the last or first letter, not to the same column:
					// with 12 columns, UP from 5 gives -7, which becomes 31.
					letterIndex -= cellsPerRow();

					if (letterIndex < 0) {
						letterIndex = ALPHABET_SIZE - 1;
					}
				} else if (gameAction == Canvas.DOWN) {
					letterIndex += cellsPerRow();

					if (letterIndex > (ALPHABET_SIZE - 1)) {
						letterIndex = 0;
					}
				}
				break;
			default:
				break;
		}
	}

	// ===== Product picker grid handling =====
	private void openProductMenu(boolean open, boolean usePrevious) {
		// Opening loads an indicator for each of the 13 products, preferring the sprite with an
		// 's' suffix at scale 1 and falling back to the full sprite divided by GameObject.sizes,
		// then sets the next and back commands. Closing only clears the flag.
		this.inProductMenu = open;
		if (open) {
			productScroll = 0;
			indicatorEmpty = Sprite.loadSprite("indicator_empty");
			indicatorSprites = new Sprite[13];
			indicatorScales = new int[indicatorSprites.length];
			for (int i = 0; i < indicatorSprites.length; i++) {
				indicatorSprites[i] = Sprite.loadSprite(GameObject.imageNames[i] + "s");
				indicatorScales[i] = 1;
				if (indicatorSprites[i] == null) {
					indicatorSprites[i] = Sprite.loadSprite(GameObject.imageNames[i]);
					indicatorScales[i] = GameObject.sizes[i];
				}
			}

			addCommand(nextCommand);
			addCommand(getBackCommand());

			// An existing recipe is loaded and a new one starts from empty slots, unless usePrevious
			// keeps the state from the ordering screen.
			if (receiptIndex != -1 && !usePrevious) {
				loadRecipe(receiptIndex);
			} else if (!usePrevious) {
				receiptItems = new byte[maxSlots];
				nameText = "          ";
				cursorPos = 0;
				nameLength = 0;
				letterIndex = 0;
				lastAmount = 0;
				slotCursor = 0;
				selectedCount = 0;
				productCursor = 0;
				itemCount = 0;
				moveDirection = 0;
				slots = new byte[slotCount];
				for (int i = 0; i < slotCount; i++) {
					slots[i] = -1;
				}
			}
		}
	}

	/**
	 * Copies the stored bytes into a fresh maxSlots array, then fills the five slots from the
	 * distinct values reported by a ByteTable built over that array, padding with -1. index must
	 * name an existing recipe in ReceiptStore.
	 */
	private void loadRecipe(int index) {
		ByteTable ut = ReceiptStore.get(index);
		nameText = ut.name;
		itemCount = ut.data.length;
		receiptItems = new byte[maxSlots];
		for (int i = 0; i < itemCount; i++) {
			receiptItems[i] = ut.data[i];
		}
		// Determine product order by unique values.
		ut = new ByteTable(nameText, receiptItems);
		slots = new byte[slotCount];
		for (int i = 0; i < slotCount; i++) {
			if (i >= ut.uniqueValues.length) {
				slots[i] = -1;
			} else {
				slots[i] = ut.uniqueValues[i];
			}
		}
	}

	/**
	 * Centres of the five slot panes, 40 pixels apart from 27: 27, 67, 107, 147 and 187.
	 */
	private int slotX(int index) {
		return 27 + (index * 40);
	}

	/**
	 * The slot row sits 45 pixels above the logical bottom.
	 */
	private int paneY() {
		return screenHeight - 45;
	}

	/**
	 * Grid rows stack upward 45 pixels apart from scrollTop, shifted down by productScroll. With
	 * screenHeight 256 and no scroll, item 7 is in row 1 at 156 - 45 = 111.
	 */
	private int slotY(int index) {
		return scrollTop - 45 * (index / columns) + productScroll;
	}

	/**
	 * Five columns 40 pixels apart from 22, so item 7 is in column 2 at x 102.
	 */
	private int slotXOffset(int index) {
		return 22 + 40 * (index % columns);
	}

	/**
	 * Draws the five slots with slotCursor highlighted, leaving empty slots bare, then all 13
	 * products in the same grid layout as the ordering screen. pickerIndex is highlighted only in
	 * uiMode 2. Each item resets the clip because drawProduct narrows it.
	 */
	private void drawProductPicker(GameCanvas lx) {
		lx.setColor(255, 255, 255);
		Font.getDefaultFont();
		lx.setColor(0, 0, 255);
		lx.drawSpriteAt(imageCache.getImage("recipe_pane"), 5, paneY() - 20 - 5);
		lx.drawString("выберите продукты", 5, screenHeight - GameCanvas.fontHeight() - 5);
		for (int i = 0; i < slots.length; i++) {
			lx.setClip(0, 0, 217, screenHeight);
			int paneY = paneY();
			int slotX = slotX(i);

			if (i == slotCursor) {
				lx.setColor(255, 255, 255);
				lx.drawSpriteAt(imageCache.getImage("product_pane_selected"), slotX(i) - 17, paneY() - 20);
			} else {
				lx.drawSpriteAt(imageCache.getImage("product_pane"), slotX(i) - 17, paneY() - 20);
			}

			if (slots[i] == -1) {
				lx.setColor(128, 128, 128);
			} else {
				drawProduct(lx, slots[i], slotX, paneY);
			}
		}

		for (int i = 0; i < indicatorSprites.length; i++) {
			lx.setClip(0, 0, 217, screenHeight);

			if (uiMode == 2 && this.pickerIndex == i) {
				lx.setColor(255, 255, 255);

				lx.drawSpriteAt(imageCache.getImage("product_pane_selected"), slotXOffset(i) - 17, slotY(i) - 20);
			} else {
				lx.setColor(128, 128, 255);
				lx.drawSpriteAt(imageCache.getImage("product_pane"), slotXOffset(i) - 17, slotY(i) - 20);
			}

			drawProduct(lx, (byte) i, slotXOffset(i), slotY(i));
		}
	}

	/**
	 * In mode 1, FIRE opens the grid when lastAmount is 0 (or mode 3 when it is 1), LEFT and RIGHT
	 * wrap slotCursor over 0 to 4, and raw code -8 empties the slot. In mode 2, FIRE stores
	 * pickerIndex in the current slot and returns to mode 1. Arrows wrap pickerIndex over 0 to 12,
	 * with UP and DOWN moving a row of five.
	 */
	private void handlePickerKey(int gameAction, int raw) {
		switch (uiMode) {
			case 1: // product selection row
				if (gameAction == Canvas.FIRE) {
					if (lastAmount == 1) {
						uiMode = 3;
					} else if (lastAmount == 0) {
						uiMode = 2;
					}
				} else if (gameAction == Canvas.LEFT) {
					if (slotCursor <= 0) {
						slotCursor = slotCount - 1;
					} else {
						slotCursor--;
					}
				} else if (gameAction == Canvas.RIGHT) {
					if (slotCursor == 4) {
						slotCursor = 0;
					} else {
						slotCursor++;
					}
				} else if (raw == -8) {
					slots[slotCursor] = -1;
				}
				break;
			case 2: // full product grid
				if (gameAction == Canvas.FIRE) {
					uiMode = 1;

					slots[slotCursor] = (byte) pickerIndex;
				} else if (gameAction == Canvas.LEFT) {
					if (pickerIndex <= 0) {
						pickerIndex = 12;
					} else {
						pickerIndex--;
					}
				} else if (gameAction == Canvas.RIGHT) {
					if (pickerIndex == 12) {
						pickerIndex = 0;
					} else {
						pickerIndex++;
					}
				} else if (gameAction == Canvas.UP) {
					// Wraps to an end, not to the same column: UP from 2 gives -3, which becomes
					// 12, and DOWN from 11 gives 16, which becomes 0.
					pickerIndex -= columns;
					if (pickerIndex < 0) {
						pickerIndex = 12;
					}
				} else if (gameAction == Canvas.DOWN) {
					pickerIndex += columns;
					if (pickerIndex > 12) {
						pickerIndex = 0;
					}
				}
				break;
			case 3:
				if (gameAction == Canvas.FIRE) {
					uiMode = 1;
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Centres the first frame on slotX and places its top 5 pixels above half the sprite height
	 * over slotY. The frame width is the sprite width divided by its scale, so a 96-pixel strip
	 * with scale 4 shows 24 pixels from slotX - 12. clipRect narrows the current clip, which is
	 * why callers reset it before each product.
	 */
	private void drawProduct(GameCanvas lx, byte productIndex, int slotX, int slotY) {
		int scale = indicatorScales[productIndex];
		Sprite indicator = indicatorSprites[productIndex];
		int frameWidth = indicator.getWidth() / scale;
		int frameHeight = indicator.getHeight();
		int drawX = slotX - frameWidth / 2;
		int drawY = slotY - (indicator.getHeight() / 2 + 5);
		// Clip to the first animation frame.
		lx.clipRect(drawX, drawY, frameWidth, frameHeight);
		lx.drawSpriteAt(indicator, drawX, drawY);
	}

	// ===== Name entry toggle =====
	public void setInNameEntry(boolean entering) {
		// Leaving puts the game command back in the left slot. While entering, paint adds
		// 'сохран.' on each frame.
		this.inNameEntry = entering;
		if (!entering) {
			addCommand(getGameCommand());

		}
	}

	public void onTick() {
	}

	// ===== Main loop =====
	public void run() {
		try {
			// The loop runs at minimum priority, and the key handlers raise their own thread to
			// maximum.
			Thread.currentThread().setPriority(Thread.MIN_PRIORITY);

			// In debugMode 0 the splash is repainted in a busy loop for 5 seconds, then memory is
			// collected.
			if (debugMode == 0) {
				splashImage = Sprite.loadSprite("logo_big").getImage();
				startTime = System.currentTimeMillis();
				while (System.currentTimeMillis() - startTime < 5000) {
					repaint();
					serviceRepaints();
				}
				System.gc();
			}
			splashActive = false;

			lastTick = System.currentTimeMillis();

			// Each pass advances the game clock. Paused passes service the menu screens and add
			// the elapsed time to pausedTime, so the game clock stands still. While playing,
			// updateGame runs only once 50 to 450 ms have passed since the last tick; a gap of 450
			// ms or more is added to pausedTime, so a stall does not jump the game forward.
			while (!exitRequested) {
				// Pause all work while the application is suspended.
				if (pausedAt != 0L) {
					// Nothing advances while hidden; showNotify clears pausedAt and adds the
					// hidden span to pausedTime.
					continue;
				}
				// setClock subtracts pausedTime from wall time.
				setClock(System.currentTimeMillis());
				long frameTime = getClock() - lastTick;
				if (paused) {
					// A held UP moves the ordering grid up 4 pixels per pass, but row 0 is not
					// allowed to rise above scrollTop. A held DOWN moves it down 4 pixels, but the
					// next free slot is not allowed to drop below scrollLimit.
					if (inReceipt) {
						if (moveDirection == 1) {
							productScroll -= 4;
							if (slotY(0) < scrollTop) {
								productScroll += scrollTop - slotY(0);
							}
						}
						if (moveDirection == 2) {
							productScroll += 4;
							if (slotY(itemCount) > scrollLimit) {
								productScroll -= slotY(itemCount) - scrollLimit;
							}
							if (slotY(0) < scrollTop) {
								productScroll += scrollTop - slotY(0);
							}
						}
					}

					if (textMenuOpen) {
						updateScroll();
					} else if (recipePanelOpen) {
						tick();
					} else if (showingMessage) {
						messageStart = System.currentTimeMillis();
						while (System.currentTimeMillis() - messageStart < 2000) {
							repaint();
							serviceRepaints();
						}
						showingMessage = false;
					}
					// Adding the frame time keeps the game clock still while paused.
					addPausedTime(frameTime);
					lastTick = getClock();
					frameStartTime = System.currentTimeMillis();
					// Only the first paused pass holds the plain logo for 3 seconds. Clearing
					// introPending lets paint show the dark overlay and the menu.
					if (introPending) {
						long pass = System.currentTimeMillis() - frameStartTime;
						while (pass < 3000) {
							repaint();
							serviceRepaints();
							pass = System.currentTimeMillis() - frameStartTime;
							System.out.println(pass);
						}
						introPending = false;
					}
					repaint();
					serviceRepaints();
				} else if (frameTime > 50L && frameTime < 450L) {
					updateGame();

					lastTick = getClock();
					repaint();
					serviceRepaints();
				} else if (frameTime >= 450L) {
					addPausedTime(frameTime);
					lastTick = getClock();
				}
			}
		} catch (Throwable error) {
			error.printStackTrace();
		}

		// Reached when exit is requested or after any Throwable, and quits the MIDlet.
		GameMIDlet.quit();
	}

	// ===== Gameplay update logic =====
	private void updateGame() {
		// Handle end-of-explosion cleanup and respawn.
		if ((exploding) && (getClock() - explosionStartTime > 1800L)) {
			// An explosion ends 1800 ms of game time after it began. world is blocked and
			// unlocked, the vibrator stops, the board restarts, the explosion effect's player
			// stops, and flashing starts.
			world.blocked = true;
			exploding = false;
			setPlayerMode(0);
			board.restart(true, true);
			((Entity) world).locked = false;
			try {
				Player p = (Player) playerCache.get(soundFiles[1]);
				System.out.println("!!!!!!!!!!!!!!!!!!!!EXPLOSION Stop!!!!!!!!!!!!!!!!!!!!!");
				if (p != null) {
					p.stop();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			flashing = true;
		}

		// The product menu only needs regular ticks.
		if (inProductMenu) {

			onTick();
		} else {
			// Skip gameplay updates while the game is paused.
			if (paused) {
				return;
			}

			// While board.running only the board updates. Otherwise world, board, the entity
			// manager and each entity (reset, then update) advance in that order.
			if (board.running) {
				flashing = false;
				board.update();
			} else {
				world.update();
				board.update();

				EntityManager.updateEntities();

				for (int i = 0; i < entityList.size(); i++) {

					Entity entity = (Entity) entityList.elementAt(i);
					entity.reset();
					entity.update();
				}

				// While world is paused or locked, the first tick starts the vibrator. Later ticks
				// start it again only in a blink phase, up to three starts in all. Every other
				// tick stops it.
				if ((((Entity) world).paused) || (((Entity) world).locked)) {
					if ((!isBlinkPhase() && (retryCount != 0)) || (retryCount >= 3)) {
						setPlayerMode(0);
					} else {
						setPlayerMode(1);
						retryCount++;
					}
				}
			}
		}
	}

	// ===== Input handling =====

	public void keyPressed(int keyCode) {
		try {

			Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

			if ((keyCode == -6) && (this.commands[0] != null)) {

				this.commandListener.commandAction(this.commands[0], this);
			} else if ((keyCode == -7) && (this.commands[1] != null)) {

				this.commandListener.commandAction(this.commands[1], this);
			} else {
				System.out.println(keyCode);
			}
			int gameAction = getGameAction(keyCode);
			if (inReceipt) {
				handleGameAction(gameAction, keyCode);
			} else if (this.inNameEntry) {
				handleNameKey(gameAction, keyCode);
			} else if (inProductMenu) {
				handlePickerKey(gameAction, keyCode);
			} else if (textMenuOpen) {
				startScroll(gameAction);
			} else if (recipePanelOpen) {
			} else if (showingMessage) {
			} else {
				if (paused) {
					// handleMenuKey returns -1 only for 'вернуться' at the root, which resumes
					// play.
					if (handleMenuKey(gameAction, keyCode) == -1) {
						setGamePaused(false);
					}
				} else if ((world != null) && (!exitRequested)) {
					world.onKeyPressed(gameAction, keyCode);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Acts on the highlighted entry of the current menu. LEFT and RIGHT cycle its options with
	 * wrap. UP and DOWN move menuIndex with wrap, stepping again past hidden entries. FIRE enters
	 * a submenu by pushing the index, goes back by restoring the parent's index, or runs the
	 * entry's action. Afterwards, LEFT or RIGHT on a setting applies and stores it.
	 */
	private int handleMenuKey(int gameAction, int raw) {
		MenuItem menu = currentMenu();
		MenuItem item = menu.subItems[menuIndex];
		switch (gameAction) {
			case Canvas.LEFT:
				if (item.options != null) {
					MenuItem.decrementOptionIndex(item);
					if (MenuItem.getOptionIndex(item) < 0) {
						MenuItem.setOptionIndex(item, item.options.length - 1);
					}
				}
				break;
			case Canvas.RIGHT:
				if (item.options != null) {
					MenuItem.incrementOptionIndex(item);
					if (MenuItem.getOptionIndex(item) > (item.options.length - 1)) {
						MenuItem.setOptionIndex(item, 0);
					}
				}
				break;
			case Canvas.UP:
				do {
					menuIndex--;
					if (menuIndex < 0) {
						menuIndex = (menu.subItems.length - 1);
					}
					item = menu.subItems[menuIndex];
				} while (item.isHidden());
				break;
			case Canvas.DOWN:
				do {
					menuIndex++;
					if (menuIndex > (menu.subItems.length - 1)) {
						menuIndex = 0;
					}
					item = menu.subItems[menuIndex];
				} while (item.isHidden());
				break;
			case Canvas.FIRE:
				if (menu.subItems[menuIndex].subItems != null) {
					menuPath.addElement(new Integer(menuIndex));
					menuIndex = 0;
				} else if ((item == backItem) || (item == backItemSecond)) {
					if (menuPath.size() == 0) {
						return -1;
					}
					menuIndex = ((Integer) menuPath.lastElement()).intValue();
					menuPath.removeElementAt(menuPath.size() - 1);
				} else if (item == easyItem) {
					difficulty = 0;
					board.startLevel(-1);
					precacheSounds();
					setGamePaused(false);
				} else if (item == mediumItem) {
					difficulty = 1;
					board.startLevel(-1);
					precacheSounds();
					setGamePaused(false);
				} else if (item == hardItem) {
					difficulty = 2;
					board.startLevel(-1);
					precacheSounds();
					setGamePaused(false);
				} else if (item == deleteItem) {
					ReceiptStore.remove(receiptIndex);
					loadOptionRecords(false);
					handleMenuKey(Canvas.DOWN, 1);
					handleMenuKey(Canvas.DOWN, 1);
					handleMenuKey(Canvas.FIRE, 1);

					if (noneItem.isHidden()) {
						handleMenuKey(Canvas.UP, -1);
						handleMenuKey(Canvas.UP, -1);
						receiptIndex = -1;
					}
				} else if (item == newItem) {
					// receiptIndex -1 makes openProductMenu start from empty slots and makes the
					// save append.
					receiptIndex = -1;
					openProductMenu(true, false);
				} else if (item == changeItem) {
					// In demo mode the store and transfer actions only raise the two-second
					// notice.
					if (demoMode) {
						showingMessage = true;
					} else {
						openProductMenu(true, false);
					}
				} else if (item == exitItem) {
					exitRequested = true;
				} else if (item == authorsItem) {
					openTextMenu(true, authorsLines);
				} else if (item == rulesItem) {
					openTextMenu(true, rulesLines);
				} else if (item == getItem) {
					if (demoMode) {
						showingMessage = true;
					} else {
						openRecipePanel(true, true);
					}
				} else if (item == sendItem) {
					if (demoMode) {
						showingMessage = true;
					} else {
						openRecipePanel(true, false);
					}
				} else if ((item == loadItem) && (!loadItem.isHidden())) {
					if (demoMode) {
						showingMessage = true;
					} else {
						loadGame();
						setGamePaused(false);
					}
				} else if (item == saveItem) {
					if (demoMode) {
						showingMessage = true;
					} else {
						saveGame();
						// A save makes 'load' available.
						loadItem.setHidden(false);
					}
				}
				break;
			default:
				break;
		}
		// Settings are read back from the chosen option's text and written to the options store.
		// Music takes effect at once except at first start. Moving across the recipe list updates
		// receiptIndex.
		if ((gameAction == Canvas.LEFT) || (gameAction == Canvas.RIGHT)) {
			if (item == musicItem) {
				musicOn = musicItem.options[MenuItem.getOptionIndex(musicItem)].equals(" вкл");
				if (!firstStart) {
					try {
						if (!musicOn) {
							updateMelody(false);
						} else if (melodyPlayer != null) {
							melodyPlayer.start();
						} else {
							melodyPlayer = playSound("/melody.mid", 1);
						}
					} catch (MediaException e) {
						e.printStackTrace();
					}
				}

				loadOptions(false);
			} else if (item == soundItem) {
				soundOn = soundItem.options[MenuItem.getOptionIndex(soundItem)].equals(" вкл");
				loadOptions(false);
			} else if (item == vibroItem) {
				vibrationOn = vibroItem.options[MenuItem.getOptionIndex(vibroItem)].equals(" вкл");
				loadOptions(false);
			} else if (item == noneItem) {
				receiptIndex = MenuItem.getOptionIndex(noneItem) + 1;
			}
		}
		return 0;
	}

	/**
	 * On a text page a release stops scrolling; otherwise it goes to world. Releasing UP or DOWN
	 * always ends scrolling on the ordering screen.
	 */
	public void keyReleased(int keyCode) {
		try {

			Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

			int gameAction = getGameAction(keyCode);
			if (textMenuOpen) {
				stopScroll(gameAction);
			} else if ((world != null) && (!exitRequested)) {
				world.onKeyReleased(gameAction, keyCode);
			}
			if ((gameAction == Canvas.UP) || (gameAction == Canvas.DOWN)) {
				moveDirection = 0;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// ===== Command handling =====
	public void commandAction(Command command, Displayable displayable) {

		// Same mode order as keyPressed. On the ordering screen, next with at least one item leads
		// to name entry, and back returns to the picker with its slots kept. From name entry, save
		// stores the recipe and back returns to ordering. In the picker, next needs a non-empty
		// slot, and back discards the edit.
		if (this.inReceipt) {
			if ((command == this.nextCommand) && (this.itemCount > 0)) {
				setInReceipt(false);
				setInNameEntry(true);
			}
			if (command == getBackCommand()) {
				setInReceipt(false);
				openProductMenu(true, true);
				return;
			}
		} else if (this.inNameEntry) {

			// A name of ten spaces counts as empty, and save does nothing.
			if (((command == this.saveCommand) || (command == this.saveCopyCommand))
					&& (!this.nameText.equals("          "))) {
				setInNameEntry(false);
				removeCommand(saveCommand);
				removeCommand(backCommand);
				// The recipe is saved before itemCount is reset, because saveCurrentRecipe writes
				// itemCount bytes.
				saveCurrentRecipe();
				this.itemCount = 0;
				setGamePaused(true);
			}
			if (command == getBackCommand()) {
				setInNameEntry(false);
				setInReceipt(true);
				return;
			}
		} else if (this.inProductMenu) {
			if (command == this.nextCommand) {
				boolean hasProducts = false;
				for (int i = 0; i < slotCount; i++) {
					if (this.slots[i] != -1) {
						hasProducts = true;
						break;
					}
				}
				if (hasProducts) {
					openProductMenu(false, false);
					setInReceipt(true);
				}
			}
			if (command == getBackCommand()) {
				removeCommand(getBackCommand());
				// Leaving the editor unsaved: the list's recipe is chosen again and no length clips later recipes.
				receiptIndex = MenuItem.getOptionIndex(noneItem) + 1;
				itemCount = 0;
				setGamePaused(true);
				openProductMenu(false, false);
				return;
			}
		} else if (textMenuOpen) {
			if ((command == getMenuCommand()) || (command == getBackCommand())) {

				openTextMenu(false, null);
				setGamePaused(true);
				return;
			}
		} else if (recipePanelOpen) {
			// Back or menu closes a receive panel. A send panel closes on any command once it has
			// failed or ended with status 6 or 3.
			if (((command == getMenuCommand()) || (command == getBackCommand())) && (this.receiveMode)
					|| (this.connectionError) || (this.statusIndex == 6) || (this.statusIndex == 3)) {

				setGamePaused(true);
				openRecipePanel(false, receiveMode);
				return;
			}
		} else if (paused) {
			// At first start the game command begins an easy level; otherwise it resumes the
			// paused game.
			if (command == getGameCommand()) {
				if (firstStart) {
					System.out
							.println("ZZZZZZZZZZZZZZZZZZZZZ isFirstStart" + firstStart);
					difficulty = 0;
					board.startLevel(-1);
					precacheSounds();
				}
				setGamePaused(false);
				return;
			}
			if (handleCustomCommand(command, displayable) == -1) {
				setGamePaused(false);
			}
		} else if (command == getMenuCommand()) {
			// Opening the menu from play shows the main menu and reveals 'back' and 'save', which stay
			// hidden until a game has run.
			firstStart = false;
			backItemSecond.setHidden(false);
			saveItem.setHidden(false);
			menuPath.removeAllElements();
			menuIndex = 0;
			setGamePaused(true);
		}
	}

	private int handleCustomCommand(Command cmd, Displayable disp) {
		return 0;
	}

	/**
	 * Passes receiptIndex to ReceiptStore.add (-1 for a new recipe) and reloads the list. A new
	 * recipe is chosen as the last entry; after an edit the first entry is chosen.
	 */
	private void saveCurrentRecipe() {
		boolean append = this.receiptIndex <= 0;
		ReceiptStore.add(this.receiptIndex, this.nameText, this.receiptItems, this.itemCount);

		loadOptionRecords(append);
	}

	// ===== Persistence helpers =====
	public void loadOptions(boolean load) {
		// With load true and a record present, reads three ints (music, sound and vibration option
		// indices), resets any outside 0 to 1 back to 0 ('вкл'), and sets the flags. Otherwise
		// writes the current indices as three ints, replacing the first record or adding one, so a
		// first load with no record creates it.
		try {
			if (this.optionsStore == null) {
				return;
			}

			RecordEnumeration records = this.optionsStore.enumerateRecords(null, null, true);
			int recordId = -1;
			if (records.hasNextElement()) {
				recordId = records.nextRecordId();
			}
			records.destroy();
			// A single record holds all options.
			if ((recordId != -1) && (load)) {
				// Only the first record enumerated is used.
				byte[] buf = this.optionsStore.getRecord(recordId);
				DataInputStream input = new DataInputStream(new ByteArrayInputStream(buf));

				MenuItem.setOptionIndex(musicItem, input.readInt());
				if ((MenuItem.getOptionIndex(musicItem) < 0) || (MenuItem.getOptionIndex(musicItem) > 1)) {
					MenuItem.setOptionIndex(musicItem, 0);
				}
				musicOn = musicItem.options[MenuItem.getOptionIndex(musicItem)].equals(" вкл");
				MenuItem.setOptionIndex(soundItem, input.readInt());
				if ((MenuItem.getOptionIndex(soundItem) < 0) || (MenuItem.getOptionIndex(soundItem) > 1)) {
					MenuItem.setOptionIndex(soundItem, 0);
				}
				soundOn = soundItem.options[MenuItem.getOptionIndex(soundItem)].equals(" вкл");
				MenuItem.setOptionIndex(vibroItem, input.readInt());
				if ((MenuItem.getOptionIndex(vibroItem) < 0) || (MenuItem.getOptionIndex(vibroItem) > 1)) {
					MenuItem.setOptionIndex(vibroItem, 0);
				}
				vibrationOn = vibroItem.options[MenuItem.getOptionIndex(vibroItem)].equals(" вкл");
			} else {
				ByteArrayOutputStream ous = new ByteArrayOutputStream();
				DataOutputStream output = new DataOutputStream(ous);

				output.writeInt(MenuItem.getOptionIndex(musicItem));
				output.writeInt(MenuItem.getOptionIndex(soundItem));
				output.writeInt(MenuItem.getOptionIndex(vibroItem));

				byte[] buf = ous.toByteArray();

				int offset = 0;
				int numBytes = buf.length;
				if (recordId != -1) {
					this.optionsStore.setRecord(recordId, buf, offset, numBytes);
				} else {
					this.optionsStore.addRecord(buf, offset, numBytes);
				}
			}
		} catch (RecordStoreException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Game time: wall time minus every span kept out by pausedTime.
	 */
	public static long getClock() {
		return gameClock;
	}

	/**
	 * Only run() sets it, on each pass, and loadGame sets it when restoring.
	 */
	public static void setClock(long value) {
		gameClock = value - pausedTime;
	}

	/**
	 * Adds a span to pausedTime and recomputes the clock from now, so the clock skips that span. A
	 * 300 ms paused pass with pausedTime 1000 gives 1300 and a clock of now - 1300.
	 */
	private static void addPausedTime(long delta) {
		pausedTime += delta;

		gameClock = System.currentTimeMillis() - pausedTime;
	}

	public static int clamp(int value, int minValue, int maxValue) {
		if (value < minValue) {
			return minValue;
		}
		if (value > maxValue) {
			return maxValue;
		}
		return value;
	}

	/**
	 * Draws until nextInt is non-negative, then scales by value * bound / 2147483647 in long
	 * arithmetic so the product cannot overflow. With bound 3, a value of 1,000,000,000 gives 1.
	 */
	public static int randomInt(int bound) {
		long value;
		while ((value = random.nextInt()) < 0L) {
		}
		return (int) (value * bound / 2147483647L);
	}

	/**
	 * Each effect gets a realized AMR player cached by path, and a failure on one file skips only
	 * that file.
	 */
	public static void precacheSounds() {
		try {
			// Preload every sound effect player.
			for (int i = 0; i < soundFiles.length; i++) {
				Player m = null;
				try {
					loadPlayer(soundFiles[i], 2, m);
				} catch (Exception e) {
				}
			}
		} catch (Exception e) {
			System.out.println("Error precaching sounds");
		}
	}

	/**
	 * Returns null without playing when the relevant flag is off: music for '/melody.mid', sound
	 * for the rest. Mode 2 effects stop the running effect, or the melody when none is running,
	 * play once and become currentPlayer. Other modes loop without end. Errors are printed, and
	 * the player, possibly null, is returned.
	 */
	public static Player playSound(String soundPath, int mode) {
		Player m = null;
		try {
			if ("/melody.mid".equals(soundPath)) {
				if (!musicOn) {
					return null;
				}
			} else if (!soundOn) {
				return null;
			}
			if (playerCache.containsKey(soundPath)) {
				m = (Player) playerCache.get(soundPath);
			} else {
				m = loadPlayer(soundPath, mode, m);

			}

			// Sound effects interrupt the melody and play once.
			if (mode == 2) {
				if (currentPlayer != null) {
					// playerSwitching is raised inside the lock that playerListener also takes,
					// and lowered after the new player starts.
					synchronized (currentPlayer) {
						playerSwitching = true;
						if ((currentPlayer != null) && (currentPlayer.getState() == Player.STARTED)) {
							currentPlayer.stop();
						} else {
							updateMelody(false);
						}
					}
				} else {
					updateMelody(false);
				}
				m.setLoopCount(1);

				System.out.println("!!!!!!!!!!!!!!!!!! Play sound: " + soundPath);
				currentPlayer = m;
			} else if (m.getState() != Player.CLOSED) {
				try {
					m.setLoopCount(-1);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			m.start();
			if (playerSwitching) {
				playerSwitching = false;
			}
		} catch (Exception e) {
			System.out.println("*******   media exception   *************");
			e.printStackTrace();
		}
		return m;
	}

	/**
	 * Mode 1 creates a realized MIDI player without the listener, and mode 2 an AMR player with
	 * playerListener. Each is cached under its path before realize, so a failing realize still
	 * leaves it cached.
	 */
	private static Player loadPlayer(String soundPath, int mode, Player m) throws IOException, MediaException {

		InputStream is = canvasInstance.getClass().getResourceAsStream(soundPath);

		if (mode == 1) {
			Player midi = Manager.createPlayer(is, "audio/midi");
			playerCache.put(soundPath, midi);
			midi.realize();
			return midi;
		}
		if (mode == 2) {
			m = Manager.createPlayer(is, "audio/amr");
			playerCache.put(soundPath, m);
		}
		m.addPlayerListener(playerListener);

		m.realize();
		return m;
	}

	public static void setPlayerMode(int mode) {
		// The vibrator: mode 1 starts it, 0 stops it, while the 'вибро' option is on.
		if (vibrationOn) {
			Display.getDisplay(GameMIDlet.instance).vibrate(mode == 1 ? 3500 : 0);
		}
	}

	/**
	 * True in alternating 500 ms windows of game time: 0 to 499 true, 500 to 999 false.
	 */
	public static boolean isBlinkPhase() {
		return getClock() / 500L % 2L == 0L;
	}

	/**
	 * Replaces the Canvas soft keys with two slots chosen by type, SCREEN in [0] and BACK in [1].
	 * A new command of the same type replaces the old one, and other types are ignored.
	 */
	public void addCommand(Command cmd) {
		switch (cmd.getCommandType()) {
			case Command.SCREEN:
				this.commands[0] = cmd;
				break;
			case Command.BACK:
				this.commands[1] = cmd;
				break;
			default:
				break;
		}
	}

	/**
	 * Clears a slot only when it holds this same command object.
	 */
	public void removeCommand(Command cmd) {
		if (cmd == this.commands[0]) {
			this.commands[0] = null;
		} else if (cmd == this.commands[1]) {
			this.commands[1] = null;
		}
	}

	/**
	 * Stored so keyPressed can call commandAction for the slots.
	 */
	public void setCommandListener(CommandListener l) {
		this.commandListener = l;
	}


	/**
	 * Draws the left pane with the SCREEN label and the right pane with the BACK label. While
	 * playing, the panes are left out, and the left slot shows menuShadow instead of its label
	 * except in the editor modes.
	 */
	private void drawHud(GameCanvas lx) {
		lx.setFont(boldFont);
		lx.setColor(255, 255, 255);
		lx.setClip(0, 0, 217, screenHeight);

		int softkeyPaddingLeft = 5;
		int softkeyY = 3;
		int softkeyPaddingRight = 0;
		int softkeyTextOffset = 8;
		int softkeyLabelWidth = 17;
		int softkeyTextPadding = 12;
		if (this.inNameEntry) {
			softkeyTextPadding = 7;
		}

		if (commands[0] != null) {
			if (!softkeysVisible) {
				lx.drawSpriteAt(softkeyPane, 2, 1);
			}

			if (softkeysVisible && !inProductMenu && !inReceipt && !inNameEntry) {
				lx.drawSpriteAt(menuShadow, 7, 1);
			} else {
				lx.drawString(commands[0].getLabel(), 7 + softkeyTextPadding,
						softkeyPane.getHeight() / 2 - softkeyY,
						Graphics.LEFT | Graphics.BOTTOM);
			}
		}

		int softkeyOverflowLeft = -4;
		int softkeyOverflowRight = -17;
		if ((commands[1] != null) && (!softkeysVisible)) {
			lx.drawSpriteAt(softkeyPane, 217 - softkeyPane.getWidth() - 2, 1);
			lx.drawString(commands[1].getLabel(), 210 + softkeyOverflowRight,
					softkeyPane.getHeight() / 2 - softkeyY,
					Graphics.RIGHT | Graphics.BOTTOM);
		}
	}

	/**
	 * Pausing stops the melody and, unless the recipe panel is open, puts the game command on the
	 * left; at first start the back command is removed as well. Resuming swaps the menu command
	 * in.
	 */
	public void setGamePaused(boolean p) {
		System.out.println("setGamePaused true!!!!!!!!!!!");

		this.paused = p;
		if (p) {

			try {
				updateMelody(false);
			} catch (MediaException e) {
			}
			softkeysVisible = false;
			if (!recipePanelOpen) {
				removeCommand(getMenuCommand());
				addCommand(getGameCommand());
				if (firstStart) {
					removeCommand(getBackCommand());
				}
			}
		} else {
			removeCommand(getGameCommand());
			addCommand(getMenuCommand());

			softkeysVisible = true;
		}
	}

	/**
	 * Single-record access to the game store. With flag true it returns a stream over the first
	 * record, or null if there is none. With flag false it writes output's bytes over that record
	 * or adds one, and returns null.
	 */
	private DataInputStream openRecordInput(boolean flag, ByteArrayOutputStream output) {
		DataInputStream input = null;
		try {
			if (this.gameStore != null) {
				RecordEnumeration records = this.gameStore.enumerateRecords(null, null, true);
				int recordId = -1;
				if (records.hasNextElement()) {
					recordId = records.nextRecordId();
				}
				records.destroy();
				// Read or write the single saved game record.
				if (flag) {
					if (recordId != -1) {
						byte[] buf = this.gameStore.getRecord(recordId);
						input = new DataInputStream(new ByteArrayInputStream(buf));
					}
				} else if (output != null) {
					byte[] buf = output.toByteArray();

					int offset = 0;
					int numBytes = buf.length;
					if (recordId != -1) {
						this.gameStore.setRecord(recordId, buf, offset, numBytes);
					} else {
						this.gameStore.addRecord(buf, offset, numBytes);
					}
				}
			}
		} catch (RecordStoreException e) {
			e.printStackTrace();
		}
		return input;
	}

	/**
	 * Reads in the order saveGame writes: clock, completion, difficulty, recipeCount, board,
	 * world, character. Setting pausedTime to now minus the saved clock resumes the clock at the
	 * saved value: saved 50,000 and now 1,000,000 give pausedTime 950,000 and clock 50,000.
	 */
	public void loadGame() {
		DataInputStream input = openRecordInput(true, (ByteArrayOutputStream) null);
		if (input != null) {
			try {
				long savedClock = input.readLong();

				long now = System.currentTimeMillis();
				pausedTime = now - savedClock;
				setClock(now);

				lastTick = now - pausedTime;
				completion = input.readInt();
				difficulty = input.readByte();
				recipeCount = input.readInt();
				// A saved count beyond the recipes now stored resets to 0.
				if (recipeCount > ReceiptStore.recipeCount()) {
					recipeCount = 0;
				}
				board.load(input);
				if (world == null) {
					world = new Lady(imageCache, new ChainValidator(GameScreen.instance.recipeGenerator.nextRecipe()));
				}
				world.load(input);

				Character character = (Character) entityList.elementAt(0);
				if (character == null) {
					character = new Character(imageCache, 0, 0);
					entityList.addElement(character);
				}
				character.load(input);

			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (input != null) {
					try {
						input.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Writes the fields loadGame reads, in the same order, and stores them as the single
	 * saved-game record. world and entityList element 0 must exist.
	 */
	public void saveGame() {
		ByteArrayOutputStream ous = new ByteArrayOutputStream();
		DataOutputStream output = new DataOutputStream(ous);
		try {
			output.writeLong(getClock());

			output.writeInt(completion);
			output.writeByte(difficulty);
			output.writeInt(recipeCount);
			board.save(output);
			world.save(output);
			((Entity) entityList.elementAt(0)).save(output);

			openRecordInput(false, ous);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (ous != null) {
				try {
					ous.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	// ===== Auxiliary overlays =====
	private void drawDemoNotice(GameCanvas lx) {
		// Draws only in demo mode: it fills the screen, draws the logo screen with the dark
		// overlay, then the two notice lines.
		if (demoMode) {
			lx.setColor(16776960);
			lx.clearScreen();
			lx.setColor(0);
			lx.drawSpriteAt(canvasInstance.logoImage, 0, 0);
			lx.drawSpriteAt(canvasInstance.logoSmall, 0,
					screenHeight - canvasInstance.logoSmall.getHeight());
			lx.drawSpriteAt(bonappetitImage,
					logoSmall.getWidth(),
					screenHeight - bonappetitImage.getHeight() - 4);
			lx.drawSpriteAt(canvasInstance.blackTransp, 0, 0);
			lx.drawString("демо режим", 5, screenHeight / 2);
			lx.drawString("функция недоступна",

					3, screenHeight / 2 - 25);
		}
	}

	/**
	 * Adds the hidden span to pausedTime and sets lastTick from the clock, so run() does not treat
	 * that span as a frame. Clearing pausedAt lets run() continue.
	 */
	public void showNotify() {

		if (this.pausedAt != 0L) {

			long delta = System.currentTimeMillis() - this.pausedAt;

			pausedTime += delta;

			this.lastTick = getClock();

			this.pausedAt = 0L;
		}

	}

	/**
	 * If a game was running, firstStart is cleared, so the menu's game command resumes play
	 * instead of starting a new level.
	 */
	public void hideNotify() {
		this.pausedAt = System.currentTimeMillis();
		if (!paused) {
			firstStart = false;
		}
		setGamePaused(true);
	}

	/**
	 * Keeps the saved game in step after user recipe id (1-based) is deleted. The saved
	 * recipeCount counts level recipes first. With 10 level recipes and id 3: a saved value of 12
	 * points at the deleted recipe, so the save is removed and 'load' hidden; a saved value of 14
	 * points past it and is rewritten as 13.
	 */
	public void deleteReceipt(int id) {
		if (!loadItem.isHidden()) {
			id--;
			DataInputStream input = openRecordInput(true, (ByteArrayOutputStream) null);
			if (input != null) {
				try {
					// Keeps the fields saveGame writes first: clock long (8), level int (4) and
					// difficulty byte (1), 8 + 4 + 1 = 13 bytes. The next int read is the saved
					// recipeCount.
					byte[] header = new byte[13];
					input.readFully(header);
					int are = input.readInt();

					if (are >= ReceiptStore.levelReceipts.length) {
						System.out.println("LevelReceipt " + are + " USER RECEIPT ID" + id);
						System.out.println("LevelReceipt " + (are - ReceiptStore.levelReceipts.length) +
								" USER RECEIPT ID" + id + 1);
						if ((are - ReceiptStore.levelReceipts.length) == id) {
							loadItem.setHidden(true);

							RecordEnumeration records = this.gameStore.enumerateRecords(null, null, true);
							int recordId = -1;
							if (records.hasNextElement()) {
								recordId = records.nextRecordId();
							}
							records.destroy();
							if (recordId != -1) {
								this.gameStore.deleteRecord(recordId);
							}
						} else if (are - ReceiptStore.levelReceipts.length > id) {
							// The rest of the record after recipeCount is copied unchanged.
							if (are - 1 >= ReceiptStore.levelReceipts.length) {
								are--;
								ByteArrayOutputStream ous = new ByteArrayOutputStream();
								DataOutputStream output = new DataOutputStream(ous);
								try {
									output.write(header);
									output.writeInt(are);
									byte[] read = new byte[1024];
									int readCount;
									while ((readCount = input.read(read)) != -1) {
										output.write(read, 0, readCount);
									}
									openRecordInput(false, ous);

								} catch (IOException e) {
									e.printStackTrace();
								} finally {
									if (output != null) {
										output.close();
									}
								}
							}
						}
					}
				} catch (RecordStoreException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					if (input != null) {
						try {
							input.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
	}

	/**
	 * Public entry to updateMelody; playerListener calls it to restart the melody.
	 */
	public static void setMelody(boolean play) throws MediaException {
		updateMelody(play);
	}
}
