import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;

/**
 * The game canvas. One thread ticks every frameRate ms: keys are polled, the current state is
 * updated and the screen repainted. All world state is static, as the other classes read it.
 */
public final class GameWorld extends Canvas implements Runnable {
	public static final byte STATE_LOADING = 1;
	public static final byte STATE_TITLE = 2;
	public static final byte STATE_PLAY = 4;
	/** Milliseconds per tick; Actor's timers count in these ticks. */
	public static int frameRate = 80;
	private static final int MAX_ACTORS = 64;
	private static final String[] TRACKS = { "title.mid", "play.mid" };
	private static final String[] TITLE_ITEMS = { "\u65b0\u6e38\u620f", "\u8bfb\u53d6\u6e38\u620f", "\u9000\u51fa\u6e38\u620f" };
	private static final int[] SIGN_COLORS = { 0x765608, 0xff0000, 0x0000ff, 0x008000 };
	private static final Object LOCK = new Object();

	// loading
	public static int stageIndex;
	public static int stageType;
	private static volatile int loadProgress = 100;
	private static int shownProgress = 100;
	private static int loadState;
	private static byte afterLoad;
	private static DataInputStream stageIn;
	private static byte[] pendingSave;

	// screens
	private static boolean running;
	private static boolean suspended;
	static byte screenState;
	public static byte savedState = STATE_PLAY;
	public static int screenMode;
	public static int nextScreen;
	public static int frameCounter;
	public static Graphics screenGraphics;
	private static int titleCursor;
	private static boolean tapped;
	public static boolean panelOpen = true;
	public static int panelX;
	public static int panelY;
	public static int menuState;
	public static boolean flagA;
	public static boolean flagB;
	public static boolean autoFlag;
	public static boolean showHpBar = true;
	public static byte[] flagBits = new byte[65];

	// actors
	public static Actor[] actors = new Actor[MAX_ACTORS];
	public static int[] actorOrder = new int[MAX_ACTORS];
	public static int actorCount;
	public static Actor[] npcs = new Actor[0];
	public static Hero hero;
	public static Hero[] heroes = new Hero[0];
	public static byte[] classFlags;
	public static byte[] classKinds;
	public static AnimationSet[] animSets;
	public static Image damageImage;
	public static Image missImage;
	public static long timeStop;
	public static boolean paused;
	public static boolean inputLocked;
	private static Actor[] controlled;
	private static int controlledCount;
	public static byte[] triggerFlags = new byte[64];
	public static byte[] saveFlags = new byte[61];

	// cutscenes: recorded paths and the trigger that plays them
	public static byte[][][] pathData;
	public static int mapIndex;
	public static int stepTime;
	public static int stepCount;
	public static EventTrigger activeTrigger;
	public static Actor focusTarget;
	public static int focusIndex;
	private static Actor playing;

	// dialog texts
	private static String[] texts = new String[0];
	private static short[][] textSigns;
	public static final byte[][] argSizes = new byte[27][];
	public static short[] variables = new short[16];

	// sound and music
	public static boolean soundOn = true;
	public static Player player;
	public static int playerIndex = -1;
	private static Player[] sounds = new Player[8];

	// saves: labels come in pairs per record (0 is the unsaved game)
	public static int saveSlot;
	public static boolean[] slotUsed = new boolean[2];
	public static String[] labels = { "\u65b0\u6e38\u620f", "\u672a\u5b58\u6863", "\u5b58\u68631", "\u7a7a\u6863", "\u5b58\u68632", "\u7a7a\u6863" };

	static {
		argSizes[10] = new byte[] { 1, 1, 1, 1, 1 };
		argSizes[16] = new byte[] { 1, 1, 1 };
		argSizes[26] = new byte[] { 2 };
	}

	public GameWorld() {
		setFullScreenMode(true);
		damageImage = GameUtils.loadImage("damage");
		missImage = GameUtils.loadImage("miss");
		MenuScreen.loadHudImages();
		Hero.loadSlotRects();
		// popping the empty stack sets MenuScreen's screen id to -1: no screen is up
		MenuScreen.popScreen();
		startLoad(0, STATE_TITLE);
		running = true;
		new Thread(this).start();
	}

	@Override
	public final void run() {
		while (running) {
			long start = System.currentTimeMillis();
			if (!suspended) {
				tick();
				repaint();
			}
			long rest = frameRate - (System.currentTimeMillis() - start);
			try {
				Thread.sleep(rest > 10 ? rest : 10);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/**
	 * One tick: keys, then the open dialog, the open MenuScreen screen or the state itself.
	 */
	static final void tick() {
		synchronized (LOCK) {
			KeyState.poll();
			if (tapped) {
				KeyState.rawKeys = 0;
				tapped = false;
			}
			++frameCounter;
			if (screenState == STATE_LOADING) {
				updateLoading();
			} else if (MenuScreen.dialogActive) {
				MenuScreen.updateDialog();
			} else if (MenuScreen.getScreenId() != -1) {
				MenuScreen.redrawScreen();
			} else if (screenState == STATE_TITLE) {
				updateTitle();
			} else if (screenState == STATE_PLAY) {
				updatePlay();
			}
		}
	}

	@Override
	protected final void paint(Graphics g) {
		synchronized (LOCK) {
			screenGraphics = g;
			g.setClip(0, 0, 240, 320);
			g.setFont(Layout.font);
			if (screenState == STATE_LOADING) {
				paintLoading(g);
			} else if (MenuScreen.getScreenId() != -1) {
				MenuScreen.drawAll(g);
			} else if (screenState == STATE_TITLE) {
				paintTitle(g);
			} else {
				paintWorld(g);
				MenuScreen.drawHud(g, frameCounter);
			}
			if (MenuScreen.dialogActive) {
				MenuScreen.drawDialog(g);
			}
		}
	}

	/**
	 * MicroEmulator's codes -7..-1 map to masks 1..7, any other negative code to "back"; digits,
	 * '*' and '#' give their characters.
	 */
	private static int maskOf(int keyCode) {
		return KeyState.keyCodeToMask(keyCode >= -7 && keyCode <= -1 ? -keyCode : keyCode < 0 ? -1 : keyCode);
	}

	@Override
	protected final void keyPressed(int keyCode) {
		KeyState.rawKeys |= maskOf(keyCode);
	}

	@Override
	protected final void keyReleased(int keyCode) {
		KeyState.rawKeys &= ~maskOf(keyCode);
	}

	/**
	 * A tap on a menu or dialog acts as its key; the key bits it raises drop after the next poll.
	 */
	@Override
	protected final void pointerPressed(int x, int y) {
		synchronized (LOCK) {
			if (screenState == STATE_LOADING) {
				return;
			}
			if (MenuScreen.dialogActive) {
				MenuScreen.handleDialogTouch(x, y);
			} else if (MenuScreen.getScreenId() == 13) {
				MenuScreen.handleTouchLoad(x, y);
			} else if (MenuScreen.getScreenId() != -1) {
				MenuScreen.dispatchTouch(x, y);
			} else if (screenState == STATE_TITLE) {
				for (int i = 0; i < TITLE_ITEMS.length; ++i) {
					if (GameUtils.isPointInRect(x, y, titleRect(i))) {
						if (titleCursor == i) {
							KeyState.rawKeys |= 0x4000;
						} else {
							titleCursor = i;
						}
					}
				}
			}
			tapped = true;
		}
	}

	/** A hide while still shown is MicroEmulator's, after a restore's startApp: play goes on. */
	@Override
	protected final void hideNotify() {
		if (isShown()) {
			return;
		}
		suspended = true;
		GameUtils.stopPlayer(player);
	}

	@Override
	protected final void showNotify() {
		suspended = false;
		if (soundOn) {
			GameUtils.startPlayer(player);
		}
	}

	/**
	 * Stops the thread and the music and drops the loaded world.
	 */
	public static final void releaseResources() {
		running = false;
		GameUtils.stopPlayer(player);
		if (player != null) {
			player.close();
		}
		player = null;
		playerIndex = -1;
		reset();
		animSets = null;
	}

	private static void startLoad(int stage, byte after) {
		stageIndex = stage;
		afterLoad = after;
		loadState = 1;
		shownProgress = 0;
		loadProgress = 0;
		screenState = STATE_LOADING;
		new RenderThread().start();
	}

	public static final int getLoadProgress() {
		return loadProgress;
	}

	/**
	 * 1 until the loading screen has been shown once; RenderThread waits meanwhile.
	 */
	public static final int getLoadState() {
		return loadState;
	}

	public static final void waitForLoad() {
		try {
			Thread.sleep(frameRate);
		} catch (InterruptedException e) {
		}
	}

	public static final void setLoadProgress(int progress) {
		loadProgress = progress;
	}

	public static final void setShownProgress(int progress) {
		shownProgress = progress;
	}

	private static void updateLoading() {
		loadState = 0;
		if (shownProgress < loadProgress) {
			shownProgress = Math.min(loadProgress, shownProgress + 10);
		} else if (loadProgress >= 100) {
			setScreenState(afterLoad);
		}
	}

	private static void paintLoading(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, 240, 320);
		GameUtils.drawShadowedString(g, "\u8f7d\u5165\u4e2d " + shownProgress + "%", 120, 140, Graphics.HCENTER | Graphics.TOP, 0xffffff, 0);
		g.setColor(0x3a4e8b);
		g.fillRect(20, 170, 200 * shownProgress / 100, 8);
		g.setColor(0xffffff);
		g.drawRect(20, 170, 200, 8);
	}

	/**
	 * Opens the stage file and reads its tiles and map. Stage file order: tiles, map tiles, map,
	 * class tables, animation sets, texts, paths, actors, npc ids.
	 */
	public static final void loadStage(int stage, int type) throws Exception {
		if (LevelLoader.pathTable == null) {
			LevelLoader.load();
		}
		stageIn = new DataInputStream(MIDletBridge.getResourceAsStream("".getClass(), "/bin/s" + stage + ".bin"));
		AnimationSet.setTileSets(readTiles(stageIn));
		TileMap.load(stageIn, readTiles(stageIn));
		setLoadProgress(30);
	}

	/**
	 * Each tile: id, image name, frame width and height.
	 */
	private static Tile[] readTiles(DataInputStream in) throws Exception {
		Tile[] tiles = new Tile[in.readShort()];
		for (int i = in.readShort(); i > 0; --i) {
			int id = in.readShort();
			tiles[id] = new Tile(GameUtils.loadImage(in.readUTF()), in.readShort(), in.readShort());
		}
		return tiles;
	}

	public static final void loadStageData(int stage) throws Exception {
		classFlags = GameUtils.readByteArray(stageIn);
		classKinds = GameUtils.readByteArray(stageIn);
		AnimationSet[] sets = new AnimationSet[stageIn.readShort()];
		for (int i = stageIn.readShort(); i > 0; --i) {
			int id = stageIn.readShort();
			sets[id] = AnimationSet.read(stageIn);
		}
		animSets = sets;
		setLoadProgress(60);
	}

	/**
	 * Reads texts, paths and actors, then sets up the view, and applies a save that restoreSlot
	 * asked for.
	 */
	public static final void initStage(int stage) throws Exception {
		DataInputStream in = stageIn;
		texts = new String[in.readShort()];
		textSigns = new short[texts.length][];
		for (int i = 0; i < texts.length; ++i) {
			texts[i] = in.readUTF();
			textSigns[i] = GameUtils.readShortArray(in);
		}
		mapIndex = 0;
		pathData = new byte[1][in.readShort()][];
		for (int i = 0; i < pathData[0].length; ++i) {
			pathData[0][i] = GameUtils.readByteArray(in);
		}
		clearWorld();
		for (int i = in.readShort(); i > 0; --i) {
			short[] attrs = GameUtils.readShortArray(in);
			Actor actor = createActor(attrs[0]);
			actor.pathIndex = attrs[14];
			if (actor instanceof DialogScript) {
				int rows = in.readByte();
				actor.maskRows = new byte[rows][];
				actor.maskCols = new byte[rows][];
				for (int row = 0; row < rows; ++row) {
					actor.maskRows[row] = GameUtils.readByteArray(in);
					actor.maskCols[row] = GameUtils.readByteArray(in);
				}
			}
			actor.setAttributes(attrs);
			if (actor instanceof Hero) {
				hero = (Hero) actor;
				heroes = new Hero[] { hero };
			}
		}
		short[] npcIds = GameUtils.readShortArray(in);
		npcs = new Actor[npcIds.length];
		for (int i = 0; i < npcIds.length; ++i) {
			npcs[i] = npcIds[i] < 0 ? null : findActor(npcIds[i]);
		}
		in.close();
		stageIn = null;
		flagBits[64] = 1;
		byte[] save = pendingSave;
		pendingSave = null;
		if (save != null) {
			readSave(new DataInputStream(new ByteArrayInputStream(save)));
		}
		markActors();
		Camera.setView((short) 0, (short) 0, (short) 240, (short) 320);
		Camera.setBaseRect(0, 0, TileMap.mapWidth(), TileMap.mapHeight());
		Camera.attachTo(null, false);
		Camera.setTarget(hero, true);
		Trigger.setRegion(0, 0, TileMap.mapWidth(), TileMap.mapHeight());
		setLoadProgress(90);
	}

	/**
	 * Class ids of the stage data: attrs[0] picks the class.
	 */
	private static Actor createActor(int classId) {
		switch (classId) {
		case 0:
			return new Hero();
		case 1:
			return new Monster();
		case 2:
			return new Tower();
		case 3:
			return new Projectile();
		case 4:
			return new Trap(0);
		case 5:
			return new Trap(1);
		case 6:
			return new Platform();
		case 7:
			return new Companion();
		case 8:
			return new Camera();
		case 9:
			return new Trigger();
		case 10:
			return new EventTrigger(1);
		case 11:
			return new DialogScript();
		case 12:
			return new ChaserSprite();
		case 13:
			return new Character();
		case 14:
			return new HeroSprite();
		case 15:
			return new WatcherSprite();
		default:
			return new EventTrigger(0);
		}
	}

	/**
	 * Layer 1 holds each actor's id at its cell.
	 */
	private static void markActors() {
		for (int i = 0; i < actors.length; ++i) {
			if (actors[i] != null) {
				TileMap.setCell((byte) 1, actors[i].attrs[8], actors[i].attrs[9], (byte) i);
			}
		}
	}

	private static void clearWorld() {
		Bullet.clearAll();
		Trigger.clearCurrent();
		actors = new Actor[MAX_ACTORS];
		actorCount = 0;
		npcs = new Actor[0];
		hero = null;
		heroes = new Hero[0];
		activeTrigger = null;
		focusTarget = null;
		playing = null;
		paused = false;
		controlled = null;
		inputLocked = false;
		timeStop = 0L;
		stepCount = 0;
		stepTime = 0;
		for (int i = 0; i < triggerFlags.length; ++i) {
			triggerFlags[i] = -1;
		}
		variables = new short[variables.length];
		saveFlags[60] = 0;
	}

	/**
	 * Back to a fresh world with no stage and the starting skills; the title follows.
	 */
	public static final void reset() {
		synchronized (LOCK) {
			clearWorld();
			AnimTable.reset();
			saveSlot = 0;
		}
	}

	public static final void registerActor(Actor actor) {
		int id = actor.attrs[1];
		actors[id] = actor;
		for (int j = 0; j < actorCount; ++j) {
			if (actorOrder[j] == id) {
				return;
			}
		}
		actorOrder[actorCount++] = id;
	}

	/**
	 * Takes the actor out of the world: its slot is freed and it leaves the update order.
	 */
	public static final void detachActor(Actor actor) {
		int id = actor.attrs[1];
		if (actors[id] == actor) {
			actors[id] = null;
		}
		for (int j = 0; j < actorCount; ++j) {
			if (actorOrder[j] == id) {
				System.arraycopy(actorOrder, j + 1, actorOrder, j, actorCount - j - 1);
				--actorCount;
				return;
			}
		}
	}

	public static final Actor findActor(int id) {
		for (int i = 0; i < actors.length; ++i) {
			if (actors[i] != null && actors[i].attrs[1] == id) {
				return actors[i];
			}
		}
		return null;
	}

	public static final int findFreeSlot() {
		for (int i = 0; i < actors.length; ++i) {
			if (actors[i] == null) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Only the first count actors of the list run until cancelAuto; the hero's frames start this.
	 */
	public static final void setActors(Actor[] list, int count) {
		controlled = list;
		controlledCount = count;
		paused = true;
	}

	public static final void cancelAuto() {
		controlled = null;
		paused = false;
	}

	private static boolean isControlled(Actor actor) {
		for (int i = 0; i < controlledCount; ++i) {
			if (controlled[i] == actor) {
				return true;
			}
		}
		return false;
	}

	public static final void setScreenState(byte state) {
		screenState = state;
		KeyState.reset();
		if (state == STATE_TITLE) {
			screenMode = 13;
			titleCursor = 0;
			playMedia(0, screenGraphics);
		} else if (state == STATE_PLAY) {
			screenMode = STATE_PLAY;
			playMedia(1, screenGraphics);
		}
	}

	private static short[] titleRect(int item) {
		return new short[] { 60, (short) (150 + item * 34), 120, 26 };
	}

	private static void updateTitle() {
		if (KeyState.isPressedOrNone(1)) {
			titleCursor = (titleCursor + TITLE_ITEMS.length - 1) % TITLE_ITEMS.length;
		} else if (KeyState.isPressedOrNone(2)) {
			titleCursor = (titleCursor + 1) % TITLE_ITEMS.length;
		} else if (KeyState.isPressedOrNone(20480)) {
			switch (titleCursor) {
			case 0:
				reset();
				startLoad(0, STATE_PLAY);
				break;
			case 1:
				screenMode = 13;
				MenuScreen.pushScreen(13);
				break;
			default:
				CMIDlet2010101216043993.midletInstance.destroyApp(true);
				CMIDlet2010101216043993.midletInstance.notifyDestroyed();
				break;
			}
			KeyState.reset();
		}
	}

	private static void paintTitle(Graphics g) {
		g.setColor(0x160700);
		g.fillRect(0, 0, 240, 320);
		for (int i = 0; i < TITLE_ITEMS.length; ++i) {
			short[] rect = titleRect(i);
			if (i == titleCursor) {
				MenuScreen.fillRectFromArray(g, rect, 0x3a4e8b);
			}
			MenuScreen.drawSlotFrame(g, rect);
			GameUtils.drawShadowedString(g, TITLE_ITEMS[i], 120, rect[1] + (rect[3] - Layout.lineHeight >> 1), Graphics.HCENTER | Graphics.TOP, 0xffffff, 0);
		}
	}

	/**
	 * Play: the hero's death ends it; a started cutscene runs instead of the world, and until it
	 * ends the soft keys wait; left soft opens the game menu, right soft the save screen.
	 */
	private static void updatePlay() {
		if (hero.hasFlag(256)) {
			reset();
			setScreenState(STATE_TITLE);
			return;
		}
		if (focusTarget != null && focusTarget.pathIndex >= 0) {
			updateCutscene();
			return;
		}
		if (KeyState.isPressedOrNone(4096)) {
			screenMode = 14;
			MenuScreen.pushScreen(14);
			return;
		}
		if (KeyState.isPressedOrNone(8192)) {
			savedState = STATE_PLAY;
			screenMode = 111;
			MenuScreen.pushScreen(111);
			return;
		}
		if (timeStop > 0) {
			--timeStop;
		}
		hero.tickSummons();
		for (int i = 0; i < actors.length; ++i) {
			Actor actor = actors[i];
			if (actor == null || paused && !isControlled(actor) || timeStop > 0 && actor != hero) {
				continue;
			}
			// the animation moves on before the update, so a state entered from outside the actor's
			// own update (a hit, a bullet) is not taken as already played through
			actor.syncAnim();
			actor.update();
		}
		Bullet.updateAll();
		Camera.updateCamera(false);
		saveFlags[60] = (byte) (Trigger.current != null ? 1 : 0);
	}

	/**
	 * The camera turns to the focus and follows it while every actor with a path plays it; three
	 * steps make one record time. Play goes on once the focus's path has ended.
	 */
	private static void updateCutscene() {
		if (playing != focusTarget) {
			playing = focusTarget;
			stepCount = 0;
			stepTime = 0;
			inputLocked = true;
			Camera.startMove(focusTarget, focusTarget.attrs[8], focusTarget.attrs[9], (short) 10);
			Camera.setTarget(focusTarget, false);
		}
		for (int i = 0; i < actors.length; ++i) {
			Actor actor = actors[i];
			if (actor != null && actor.pathIndex >= 0) {
				actor.followPath();
				actor.syncAnim();
			}
		}
		stepTime = ++stepCount / 3;
		Camera.updateCamera(false);
		if (focusTarget.pathIndex < 0) {
			inputLocked = false;
			Camera.setTarget(hero, false);
		}
	}

	/**
	 * Map, visible actors, bullets and speech bubbles, under the camera.
	 */
	public static final void paintWorld(Graphics g) {
		int camX = Camera.getCamX();
		int camY = Camera.getCamY();
		TileMap.paint(g, camX, camY, 240, 320);
		for (int i = 0; i < actors.length; ++i) {
			Actor actor = actors[i];
			if (actor != null && actor.hasFlag(8)) {
				actor.paint(g, actor.attrs[8] - camX, actor.attrs[9] - camY);
			}
		}
		for (int i = 0; i < Bullet.pool.length; ++i) {
			Bullet bullet = Bullet.pool[i];
			if (bullet.fields[0] >= 0) {
				bullet.render(g, bullet.fields[6] - camX, bullet.fields[7] - camY);
			}
		}
		for (int i = 0; i < actors.length; ++i) {
			if (actors[i] instanceof DialogScript) {
				((DialogScript) actors[i]).drawBubble(g);
			}
		}
	}

	public static final void drawPart(Graphics g, Image img, int sx, int sy, int w, int h, int dx, int dy, int anchor, int transform) {
		g.drawRegion(img, sx, sy, w, h, transform, dx, dy, anchor);
	}

	/**
	 * Shows the event's stage text over the hero.
	 */
	public static final void postEvent(byte event) {
		if (event < texts.length) {
			hero.addFloatText(0, texts[event]);
		}
	}

	public static final String getText(int id) {
		return texts[id];
	}

	public static final short[] getCharSigns(int id) {
		return textSigns[id];
	}

	public static final int getSignColor(int id) {
		return SIGN_COLORS[id % SIGN_COLORS.length];
	}

	public static final Font getSignFont(int id) {
		return Layout.font;
	}

	public static final void applySign(Graphics g, Font font, int id) {
		g.setFont(font);
	}

	/**
	 * One bubble at a time: no other script may be showing.
	 */
	public static final boolean canStartDialog(DialogScript script) {
		for (int i = 0; i < actors.length; ++i) {
			if (actors[i] instanceof DialogScript && actors[i] != script && actors[i].attrs[3] == 1) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Joins the high and low byte of a path record field.
	 */
	public static final short toCoord(byte high, byte low) {
		return (short) (high << 8 | low & 0xFF);
	}

	/**
	 * Loads and starts track index while sound is on; the track already loaded is restarted.
	 */
	public static final void playMedia(int index, Graphics g) {
		if (index != playerIndex) {
			GameUtils.stopPlayer(player);
			if (player != null) {
				player.close();
			}
			player = GameUtils.loadPlayer(TRACKS[index]);
			playerIndex = index;
		}
		if (soundOn) {
			GameUtils.startPlayer(player);
		}
	}

	/**
	 * Plays effect id once while sound is on; ms is how long it lasts.
	 */
	public static final void playSound(int id, int ms) {
		if (!soundOn) {
			return;
		}
		if (sounds[id] == null) {
			sounds[id] = GameUtils.loadPlayer("s" + id + ".mid");
		}
		GameUtils.startPlayerLoop(sounds[id], 1);
	}

	private static byte[] readRecord(String name, int record) {
		try {
			RecordStore store = RecordStore.openRecordStore(name, true);
			try {
				return store.getNextRecordID() > record ? store.getRecord(record) : null;
			} finally {
				store.closeRecordStore();
			}
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Rereads the label and used flag of record 1 or 2.
	 */
	public static final void readSlotLabel(int record) {
		byte[] data = readRecord("LW_RMS_GAME", record);
		slotUsed[record - 1] = data != null && data.length > 0;
		labels[record << 1 | 1] = "\u7a7a\u6863";
		if (slotUsed[record - 1]) {
			try {
				labels[record << 1 | 1] = new DataInputStream(new ByteArrayInputStream(data)).readUTF();
			} catch (Exception e) {
				slotUsed[record - 1] = false;
			}
		}
	}

	public static final void resetSlots() {
		readSlotLabel(1);
		readSlotLabel(2);
	}

	public static final String[] getSlotLabels() {
		return new String[] { labels[3], labels[5] };
	}

	/**
	 * Writes the label, stage, hero, every other stage actor (projectiles are left out), the
	 * world flags and the variables into the record.
	 */
	public static final boolean saveSlotData(String name, int record) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeUTF("\u7b2c" + (stageIndex + 1) + "\u5173 \u7b49\u7ea7" + hero.stats[0]);
			out.writeShort(stageIndex);
			hero.save(out);
			out.writeShort(actors.length);
			for (int i = 0; i < actors.length; ++i) {
				boolean kept = actors[i] != null && actors[i] != hero && !(actors[i] instanceof Projectile);
				out.writeBoolean(kept);
				if (kept) {
					actors[i].save(out);
				}
			}
			out.write(triggerFlags);
			GameUtils.writeShortArray(variables, out);
			byte[] data = bytes.toByteArray();
			RecordStore store = RecordStore.openRecordStore(name, true);
			try {
				while (store.getNextRecordID() <= record) {
					store.addRecord(new byte[0], 0, 0);
				}
				store.setRecord(record, data, 0, data.length);
			} finally {
				store.closeRecordStore();
			}
			saveSlot = record;
			readSlotLabel(record);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Reads the record for restoreSlot; false when it is empty or unreadable.
	 */
	public static final boolean loadSlot(String name, int record) {
		byte[] data = readRecord(name, record);
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
			in.readUTF();
			stageIndex = in.readShort();
		} catch (Exception e) {
			return false;
		}
		pendingSave = data;
		saveSlot = record;
		return true;
	}

	/**
	 * Loads the saved stage afresh; initStage then puts the loaded record over it and play goes on.
	 */
	public static final void restoreSlot(int slot) {
		startLoad(stageIndex, STATE_PLAY);
	}

	private static void readSave(DataInputStream in) throws Exception {
		in.readUTF();
		in.readShort();
		hero.load(in);
		int count = in.readShort();
		for (int i = 0; i < count; ++i) {
			if (in.readBoolean()) {
				actors[i].load(in);
				if (actors[i] instanceof PathSprite && actors[i].attrs[3] == 9) {
					// a path's progress is not saved, so the walk starts over
					((PathSprite) actors[i]).startPathOrIdle();
				}
			} else if (actors[i] != null && actors[i] != hero) {
				detachActor(actors[i]);
			}
		}
		in.readFully(triggerFlags);
		variables = GameUtils.readShortArray(in);
	}
}
