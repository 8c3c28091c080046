/*
 * Drives the in-game menu screens as one static state machine. A fixed-size screen stack records
 * which screens are open, and pushScreen and popScreen change it. redrawScreen sends control
 * through updateScreen to the top screen's update method, and drawAll paints every stacked screen
 * from bottom to top. Input arrives as KeyState bit masks; touch handlers only add those same
 * masks to KeyState.rawKeys, so keys and taps share one update path. One modal dialog serves all
 * screens: showDialog opens it, updateDialog grows it and sets dialogResult, and a screen sets a
 * flag before showing it and waits until dialogResult turns positive.
 */
import java.lang.reflect.Array;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All state is static, so every method reads and writes the same single set of menu fields.
 */
public final class MenuScreen {
	public static Image mpImage, mpBgImage, rangeImage, bRangeImage, expImage;
	/**
	 * Cursor triple for the item tabs, in the layout initCursor writes ([0] position, [1] count,
	 * [2] orientation); selection[0] picks the row of tabStates and tabItems that the item screen
	 * works on.
	 */
	public static byte[] selection;
	/**
	 * One int array per item tab, read by navigateGrid: [0] cursor index, [1] item count, [2]
	 * number of visible cells, [4] cells per row, [5] first visible index, [6] 1 while an item is
	 * marked for swapping, [7] the marked index or -1, [8] the flag setBoolFlag writes.
	 */
	public static int[][] tabStates;
	/**
	 * Item arrays parallel to tabStates; navigateGrid swaps entries in place and gives each moved
	 * Drug or Equipment its new index.
	 */
	public static Object[][] tabItems;
	/**
	 * Item under the cursor, or the marked item while swapping, refreshed on each grid update and
	 * set to null while tabs are being picked; the quick-key and discard requests test it for
	 * null.
	 */
	public static Object selectedItem;
	/**
	 * Quick slot 0..5 chosen by handleTouch.
	 */
	public static byte quickSlot;
	/**
	 * Cell 0..8 of the 3x3 pad moved by updateDirectionPad.
	 */
	public static int gridCursor;
	/**
	 * Full-screen 240x320 image made by createBackBuffer when screen 14 is entered and dropped by
	 * releaseBackBuffer; the status and record pages draw it first when it exists.
	 */
	public static Image backBuffer;
	/**
	 * True from showDialog until updateDialog produces a result; the touch handlers send taps to
	 * handleDialogTouch while it is set.
	 */
	public static boolean dialogActive;
	/**
	 * Set while the confirmation opened from option row 2 is up; it also lets updateDialog answer
	 * with the right button (result 2) and suppresses the menu art in drawGameMenu.
	 */
	private static boolean confirmPending;
	private static boolean selectMode;
	private static boolean overwritePending;
	private static boolean saveErrorShown;
	private static boolean saveBlocked;
	private static boolean saveSucceeded;
	/**
	 * Save slot 0 or 1 on the load and save screens; the record number passed to GameWorld is one
	 * higher.
	 */
	private static int selectedSlot;
	/**
	 * Label per save slot as returned by GameWorld.getSlotLabels, indexed 0 and 1 by the load and
	 * save screens.
	 */
	private static String[] slotLabels;
	public static Graphics backGraphics;
	private static int dialogWidth;
	private static int dialogHeight;
	private static int dialogTargetWidth;
	private static int dialogTargetHeight;
	private static String dialogTitle;
	private static String dialogLeftText;
	private static String dialogRightText;
	/**
	 * Vertical offset of the dialog text, 0 or negative; updateDialog moves it in steps of
	 * Layout.lineHeight + 2.
	 */
	private static int textScroll;
	/**
	 * Height of the dialog text reported by the last drawDialog; updateDialog uses it to decide
	 * whether scrolling is possible.
	 */
	private static int textHeight;
	/**
	 * Maps a table id, as its decimal string, to the int[][] that loadShortGrid converts.
	 */
	private static Hashtable tableCache;
	private static Hero player;
	private static short[][] buttonRects;
	/**
	 * Scratch rectangle {x, y, width, height} reused by most draw and touch methods; its value
	 * only holds right after the call that set it.
	 */
	private static short[] rect;
	/**
	 * Cycles 0..6, advanced once per updateScreen call.
	 */
	private static int frameCount;
	/**
	 * Hint flags of the upgrade screen; while any of them is set, updateSkillUpgrade ignores input
	 * until the dialog closes.
	 */
	private static boolean noPointsShown;
	private static boolean maxReachedShown;
	private static boolean upgradedShown;
	private static boolean notLearnedShown;
	/**
	 * 0 while the dialog is open. It then becomes 1 for key 4096, or 2 for key 8192 (only while a
	 * confirm, overwrite or discard is pending). It becomes 3 for keys 128 or 16384 unless
	 * dialogType is 3.
	 */
	public static int dialogResult;
	/**
	 * Size preset passed to showDialog: 0 short, 1 and 4 medium, 3 full screen; type 4 also draws
	 * marked text, and type 3 shifts the text 25 px down and refuses result 3.
	 */
	public static int dialogType;
	/**
	 * Top-left corner of the panel animated by animateDialogOpen, kept centred on the 240x320
	 * screen.
	 */
	public static int offsetX;
	public static int offsetY;
	/**
	 * Current size of that panel, growing toward fullWidth and fullHeight.
	 */
	public static int openWidth;
	public static int openHeight;
	public static int fullWidth;
	public static int fullHeight;
	public static short[][] shortTable;
	public static short[][][][] shortGrid4;
	/**
	 * Screen below the top of the stack, or -1 when the stack holds one entry or none.
	 */
	public static int prevScreenId;
	/**
	 * Screen on top of the stack, or -1 once the stack has been emptied by popScreen.
	 */
	public static int screenId;
	public static boolean noSaveShown;
	public static boolean loadErrorShown;
	public static Image hpImage, hpBgImage;
	/**
	 * Points the next upgrade tries to spend; reset to 1 on each call where key 20480 is not held
	 * and raised by 1 on each call where it is.
	 */
	public static int skillPoints;
	public static byte[][] subCursors;
	/**
	 * Ids of the open screens from bottom to top, 15 entries; stackTop indexes the top entry.
	 */
	private static int[] screenStack;
	private static int stackTop;
	/**
	 * Vertical cursor over the four rows of the record summary (screen 23).
	 */
	private static byte[] skillCursor;
	/**
	 * Vertical cursor over the six rows of the upgrade page (screen 24): rows 0 and 1 use stats
	 * 48..53, rows 2..5 map to Hero.skillIds.
	 */
	private static byte[] subCursor;
	/**
	 * Copy of subCursor[0] taken on each upgrade call; -1 until the first one.
	 */
	private static int skillChoice;

	/**
	 * Moves only the options cursor back to row 0; the count and orientation set in the static
	 * initialiser are kept.
	 */
	private static final void resetOptionCursor() { optionCursor[0] = 0; }
	private static String[] optionLabels;
	private static byte[] optionCursor;
	public static final String[] itemTabNames;
	public static byte[] itemTabCursor;
	public static final String[] menuTabNames;
	/**
	 * Vertical cursor over the four game-menu entries, moved by both selectFromTouch and
	 * updateGameMenu.
	 */
	public static byte[] menuCursor;
	/**
	 * True while the opening animation of the game menu runs; drawGameMenu clears it once
	 * IconDrawer reports the animation complete.
	 */
	public static boolean introPlaying;
	/**
	 * True while the closing animation runs; updateGameMenu closes the menu once that animation
	 * completes.
	 */
	public static boolean pendingExit;
	/**
	 * Touch areas of the dialog's two buttons, rebuilt by each showDialog; null before the first
	 * dialog.
	 */
	public static short[] leftButtonRect;
	public static short[] rightButtonRect;
	/**
	 * Fixed touch areas at the bottom corners of the screen; hitPageButton maps them to masks 4096
	 * and 8192.
	 */
	public static final short[] leftPageRect;
	public static final short[] rightPageRect;

	static {
		short[] srcRect = { 0, 0, 240, 320 };
		// A stackTop of -1 marks the empty stack, so the first push lands in entry 0.
		screenStack = new int[15];
		stackTop = -1;
		// Thirteen text slots for the status page, filled by updateInfoTexts.
		infoTexts = new String[13];
		iconRect = new short[2];
		String[] equipOpts = { "装备", "排序", "销毁" };
		String[] equipAttrOpts = { "装备", "属性", "丢弃" };
		String[] unequipOpts = { "卸下", "属性", "丢弃" };
		String[] handLabels = { "左手", "右手" };
		String[] equipActions = { "替换", "卸下", "查看" };
		String[] _unused = { "装备" };
		skillCursor = new byte[3];
		subCursor = new byte[3];
		// No upgrade row chosen yet.
		skillChoice = -1;
		skillPoints = 1;
		String[] upgradeOpts = { "升级", "快捷键" };
		subCursors = new byte[2][];
		subCursors[0] = new byte[9];
		subCursors[1] = new byte[9];
		optionLabels = new String[] { "声音", "显示小地图", "返回主菜单" };
		optionCursor = new byte[3];
		// Each cursor starts at 0 with orientation 1, the vertical mode of moveCursor, so keys 1
		// and 2 move it.
		initCursor(optionCursor, optionLabels.length, 1);
		itemTabNames = new String[] { "装备", "血晶石", "精炼之血", "合成" };
		itemTabCursor = new byte[3];
		initCursor(itemTabCursor, itemTabNames.length, 1);
		String[] buyOpts = { "买入", "卖出" };
		String[] sellOpts = { "买入", "卖出" };
		menuTabNames = new String[] { "属性", "技能", "功勋", "系统" };
		menuCursor = new byte[3];
		initCursor(menuCursor, menuTabNames.length, 1);
		introPlaying = false;
		pendingExit = false;
		byte[] unusedBytes = { 0, 0 };
		leftButtonRect = null;
		rightButtonRect = null;
		short[] leftBtnRect = { 191, 133, 9, 9 };
		short[] rightBtnRect = { 191, 195, 9, 9 };
		leftPageRect = new short[] { 11, 293, 35, 26 };
		rightPageRect = new short[] { 193, 293, 35, 26 };
		// The item screen starts out picking a tab rather than inside a grid.
		slotPickMode = true;
		String[] itemTabs = { "道 具", "任务物品" };
		actionCursor = new byte[3];
		itemActions = new String[] { "使用", "快捷", "丢弃" };
		String[] itemMenuOpts = { "使用", "合并", "登录", "详细", "丢弃" };
		String[] itemMenuOpts2 = { "使用", "详细", "丢弃" };
		String[] itemMenuOpts3 = { "使用", "合并", "详细", "丢弃" };
		String[] itemMenuOpts4 = { "详细", "丢弃" };
		discardEmptyShown = false;
		emptySlotShown = false;
		cannotBindShown = false;
		actionErrorShown = false;
		lastHintShown = false;
		discardPending = false;
		bindMode = false;
		bindCursor = 0;
		unusedFlag = false;
	}

	/**
	 * Runs the options screen (9). While the confirmation is pending only dialogResult is watched.
	 * Otherwise back keys return to the game menu, keys 4 and 8 change the setting of the row
	 * under the cursor, and a confirm on row 2 opens the confirmation dialog.
	 */
	private static final void updateOptions() {
		if (confirmPending) {
			// Results 1 and 3 both accept; 2 only clears the flag and leaves the options screen as
			// it is.
			if ((dialogResult == 1) || (dialogResult == 3)) {
				// Accepting resets the world, pops the options screen and switches GameWorld to
				// screen state 2.
				GameWorld.reset();
				popScreen();
				GameWorld.setScreenState((byte) 2);
				confirmPending = false;
			} else if (dialogResult == 2) {
				confirmPending = false;
			}
		} else {
			if (KeyState.isPressedOrNone(8192) || KeyState.isPressedOrNone(32768)) {
				// pushScreen(14) reuses a 14 entry still on the stack by cutting back to it, and
				// pushes a new one otherwise.
				popScreen();
				popScreen();
				pushScreen(14);
				KeyState.reset();
			}
			moveCursor(optionCursor);
			byte option = optionCursor[0];
			if (option == 0) {
				// Key 8 turns sound off and stops the player when a track index is set; key 4 only
				// sets the flag back on and does not restart playback here.
				if (KeyState.isPressedOrNone(8)) {
					GameWorld.soundOn = false;
					if (GameWorld.playerIndex != -1)
						GameUtils.stopPlayer(GameWorld.player);
					KeyState.reset();
				}

				if (KeyState.isPressedOrNone(4)) {
					GameWorld.soundOn = true;
					KeyState.reset();
				}
			} else if (option == 1) {
				// Row 1 keeps panelOpen, which drawHud uses to slide the mini-map in or out.
				if (KeyState.isPressedOrNone(4))
					GameWorld.panelOpen = true;
				else if (KeyState.isPressedOrNone(8)) {
					GameWorld.panelOpen = false;
				}
			} else if (option == 2) {
				// Row 2 reacts to key 20480 or 4096 and opens a two-button dialog, so updateDialog
				// can also return result 2 through confirmPending.
				if (KeyState.isPressedOrNone(20480) || KeyState.isPressedOrNone(4096)) {
					showDialog("是否返回主菜单？&(未保存的游戏将丢失)", "确定", "取消", 0);
					if (GameWorld.soundOn && (GameWorld.player != null))
						GameUtils.stopPlayer(GameWorld.player);
					confirmPending = true;
					// nextScreen 1 is only requested while sound is on.
					if (GameWorld.soundOn)
						GameWorld.nextScreen = 1;
				}
			}
		}
	}

	private static short[] iconRect;
	private static boolean slotPickMode;
	private static byte[] actionCursor;
	private static String[] itemActions;
	public static boolean discardEmptyShown;
	public static boolean emptySlotShown;
	public static boolean cannotBindShown;
	public static boolean actionErrorShown;
	public static boolean lastHintShown;
	public static boolean discardPending;
	public static boolean bindMode;
	public static int bindCursor;
	public static boolean unusedFlag;
	public static String[] infoTexts;

	/**
	 * Runs the item screen (21) as layered modes checked in a fixed priority: hint dialogs,
	 * discard confirmation, quick-key binding, tab picking, the action menu, then plain grid
	 * navigation. Only the first active mode takes input on each call.
	 */
	private static final void updateItemMenu() {
		// Any of the five hint flags means a one-button dialog is up; input waits until
		// dialogResult is positive, then all five flags clear at once.
		if (!lastHintShown && !actionErrorShown && !cannotBindShown && !emptySlotShown && !discardEmptyShown) {
			if (discardPending) {
				if ((dialogResult == 3) || (dialogResult == 1)) {
					discardPending = false;
					// Removal works on the current tab's list, then slot 8 of that tab's state
					// goes back to 1.
					player.removeItem(tabItems[selection[0]], selectedItem);
					selectMode = false;
					setBoolFlag(tabStates[selection[0]], true);
				} else if (dialogResult == 2) {
					discardPending = false;
				}
			} else if (bindMode) {
				// bindCursor cycles 0..3 with wraparound: key 4 from 0 gives 3, key 8 from 3 gives
				// 0.
				if (KeyState.isPressedOrNone(4)) {
					bindCursor--;
					if (bindCursor < 0)
						bindCursor = 3;
				} else if (KeyState.isPressedOrNone(8)) {
					bindCursor++;
					if (bindCursor >= 4)
						bindCursor = 0;
				} else if (!KeyState.isPressedOrNone(20480) && KeyState.isPressedOrNone(8192)) {
					bindMode = false;
				}
			} else if (slotPickMode) {
				// Tab picking: moveCursor moves selection[0] among the tabs, and no item is
				// selected meanwhile.
				int key = moveCursor(selection);
				selectedItem = null;
				// Key 2 enters the grid of the chosen tab, with every tab's cursor set to 0.
				if (KeyState.isPressedOrNone(2)) {
					slotPickMode = false;
					for (int row = 0; row < tabStates.length; row++) {
						tabStates[row][0] = 0;
					}
				} else if (key == -2) {
					popScreen();
					pushScreen(14);
				}
			} else if (selectMode) {
				// Action menu: actionCursor walks the three entries of itemActions.
				int key = moveCursor(actionCursor);
				// -7 (key 4) and -2 (a back key) close the menu and restore slot 8 of the tab
				// state.
				if ((key == -7) || (key == -2)) {
					selectMode = false;
					setBoolFlag(tabStates[selection[0]], true);
				} else if (key == -1) {
					// Entry 0 only closes the menu, 1 starts quick-key binding and 2 starts a
					// discard.
					switch (getCursor(actionCursor)) {
					case 0:
						closeActionMenu();
						break;

					case 1:
						requestQuickKeyBind();
						break;

					case 2:
						requestDiscard();
					}
				}
			} else if (KeyState.isDoubleTapped(16384) && (selection[0] == 0)) {
				closeActionMenu(); // 子菜单返回
				tabStates[0][6] = 0;
				tabStates[0][7] = -1;
			} else {
				// navigateGrid changes the tab's state array in place and returns an action code
				// read below.
				int action = navigateGrid(tabStates[selection[0]], tabItems[selection[0]]);
				byte tab = selection[0];
				int cur = tabStates[tab][0];
				// While an item is marked for swapping, the marked item stays selected instead of
				// the one under the cursor.
				if (tabStates[tab][6] == 1)
					selectedItem = tabItems[tab][tabStates[tab][7]];
				else {
					selectedItem = tabItems[tab][cur];
				}
				// Tab 0 also takes direct keys: 16 closes, 1024 binds and 2048 discards, without
				// going through the action menu.
				if ((selection[0] == 0)) {
					if (KeyState.isPressedOrNone(16))
						closeActionMenu();
					else if (KeyState.isPressedOrNone(1024))
						requestQuickKeyBind();
					else if (KeyState.isPressedOrNone(2048))
						requestDiscard();
				}
				// Action 7 means the cursor tried to go above index 0 outside swap mode; control
				// returns to tab picking and every tab cursor becomes -1.
				if (action == 7) {
					slotPickMode = true;
					for (int row = 0; row < tabStates.length; row++) {
						tabStates[row][0] = -1;
					}
				} else if (action != 2) {
					if (action == 11) {
						if (selection[0] == 0) {
							selectMode = true;
							setBoolFlag(tabStates[selection[0]], false);
							initCursor(actionCursor, itemActions.length, 1);
						}
					} else if (action == 1) {
						popScreen();
						pushScreen(14);
					}

				}

				// Any nonzero action restarts the marquee so scrolling text begins again from its
				// start.
				if (action != 0) {
					GameUtils.marqueeCounter = 0;
					GameUtils.marqueeOffset = 0;
				}
			}
		} else if (dialogResult > 0) {
			discardEmptyShown = false;
			emptySlotShown = false;
			cannotBindShown = false;
			actionErrorShown = false;
			lastHintShown = false;
		}
	}

	/**
	 * Leaves the action menu and sets slot 8 of the current tab state back to 1; selectMode and
	 * slot 8 are changed together.
	 */
	private static final void closeActionMenu() {
		selectMode = false;
		setBoolFlag(tabStates[selection[0]], true);
	}

	/**
	 * Enters binding mode only for a non-empty slot whose item passes isValidType; the cast
	 * requires the selection to be a Drug. Each failure sets its own hint flag, so updateItemMenu
	 * waits for that dialog.
	 */
	private static final void requestQuickKeyBind() {
		if (selectedItem != null) {
			if (((Drug) selectedItem).isValidType()) {
				bindMode = true;
			} else {
				cannotBindShown = true;
				showDialog("这中物品不能设置快捷键！", "确定", "", 0);
			}
		} else {
			emptySlotShown = true;
			showDialog("你选中的这个格子是空的不能设置快捷键！", "确定", "", 0);
		}
	}

	/**
	 * An empty slot gets a one-button hint. Otherwise a two-button confirmation opens, and
	 * discardPending lets updateDialog return result 2 so the discard can be cancelled.
	 */
	private static final void requestDiscard() {
		if (selectedItem == null) {
			discardEmptyShown = true;
			showDialog("这个格子没有物品可以丢弃！", "确定", "", 0);
		} else {
			discardPending = true;
			showDialog("确认丢弃这个物品？", "确定", "取消", 0);
		}
	}

	public static final int getCursor(byte[] cursor) { return cursor[0]; }

	/**
	 * Moves one item grid's cursor by a single step and reports what happened as an action code.
	 * The codes are: 0 nothing, 1 back, 2 unmark, 3..6 moves by keys 1, 2, 4, 8, 7 and 8 leaving
	 * the top or bottom outside swap mode, 13 and 14 the same inside it, 9 mark, 10 swap, 11 a
	 * row-end or forward-scroll step. Keys 1 and 2 move by grid[4] cells, 4 and 8 by one.
	 */
	private static final int navigateGrid(int[] grid, Object[] items) {
		int index = grid[0];
		int action;
		if (KeyState.isPressedOrNone(1)) {
			GameUtils.marqueeCounter = 0;
			GameUtils.marqueeOffset = 0;
			index -= grid[4];
			action = 3;
		} else if (KeyState.isPressedOrNone(2)) {
			GameUtils.marqueeCounter = 0;
			GameUtils.marqueeOffset = 0;
			index += grid[4];
			action = 4;
		} else if (KeyState.isPressedOrNone(4)) {
			GameUtils.marqueeCounter = 0;
			GameUtils.marqueeOffset = 0;
			index--;
			action = 5;
		} else if (KeyState.isPressedOrNone(8)) {
			GameUtils.marqueeCounter = 0;
			GameUtils.marqueeOffset = 0;
			index++;
			action = 6;
		} else {
			action = 0;
		}
		// Target before the window: below index 0 the step is refused and reported, otherwise the
		// window scrolls back one row. The cursor is only assigned in the final else branch, so on
		// a scroll step grid[0] keeps its old value.
		if (index < grid[5]) {
			if (index < 0) {
				if (grid[6] == 1)
					action = 13;
				else
					action = 7;
			} else {
				grid[5] -= grid[4];
			}
		} else if (index > grid[5] + grid[2] - 1) {
			if (index > grid[1] - 1) {
				if (grid[6] == 1)
					action = 14;
				else
					action = 8;
			} else {
				grid[5] += grid[4];
				// A forward scroll caused by key 8 is reported as 11 instead of 6.
				if (KeyState.isPressedOrNone(8)) {
					action = 11;
				}
			}
		} else if ((grid[0] % grid[4] == grid[4] - 1) && (index - grid[0] == 1) && (grid[6] == 1)) {
			action = 11;
		} else {
			grid[0] = index;
		}
		// Key 20480 first marks the cursor cell in grid[7]; a second press on the same cell
		// unmarks it, and on another cell it swaps the two items.
		if (KeyState.isPressedOrNone(20480)) {
			switch (grid[6]) {
			case 0:
				grid[7] = grid[0];
				grid[6] = 1;
				action = 9;
				break;

			case 1:
				if (grid[0] == grid[7]) {
					grid[7] = -1;
					grid[6] = 0;
					action = 2;
				} else {
					// Both array entries are exchanged, and each moved Drug or Equipment gets its
					// new position; other item types move without that update.
					Object itemA = items[grid[0]];
					Object itemB = items[grid[7]];
					int posA = grid[0];
					int posB = grid[7];
					items[grid[0]] = itemB;
					items[grid[7]] = itemA;
					grid[7] = -1;
					grid[6] = 0;
					if ((itemA instanceof Drug)) {
						((Drug) itemA).index = (short) posB;
					} else if ((itemA instanceof Equipment)) {
						((Equipment) itemA).index = (short) posB;
					}
					if ((itemB instanceof Drug)) {
						((Drug) itemB).index = (short) posA;
					} else if ((itemB instanceof Equipment)) {
						((Equipment) itemB).index = (short) posA;
					}

					action = 10;
				}

				break;
			}
		} else if (KeyState.isPressedOrNone(8192)) {
			switch (grid[6]) {
			case 0:
				action = 1;
				break;

			case 1:
				grid[0] = grid[7];
				grid[7] = -1;
				grid[6] = 0;
			}
			// Keys are reset only when the action is nonzero; a cancel with no movement key leaves
			// them as they are.
			if (action != 0)
				KeyState.reset();
		}
		return action;
	}

	/**
	 * Advances the shared dialog. While it is smaller than its target it grows 50 px per call in
	 * each dimension and swallows input. Once at full size it turns keys into dialogResult and
	 * closes, or scrolls the text. Example: a type 0 width goes 0, 50, 100, 150, 200, 210, so it
	 * takes five calls.
	 */
	public static final void updateDialog() {
		if ((dialogWidth < dialogTargetWidth) || (dialogHeight < dialogTargetHeight)) {
			dialogWidth += 50;
			if (dialogWidth > dialogTargetWidth)
				dialogWidth = dialogTargetWidth;
			dialogHeight += 50;
			if (dialogHeight > dialogTargetHeight)
				dialogHeight = dialogTargetHeight;
			KeyState.reset();
		} else if (KeyState.isPressedOrNone(4096)) {
			dialogResult = 1;
			dialogActive = false;
			KeyState.reset();
		} else if (KeyState.isPressedOrNone(8192)) {
			// The right button only answers dialogs opened with a confirm, overwrite or discard
			// flag set; one-button hints ignore it.
			if (confirmPending || overwritePending || discardPending) {
				dialogResult = 2;
				dialogActive = false;
				KeyState.reset();
			}
		} else if (KeyState.isPressedOrNone(128) || KeyState.isPressedOrNone(16384)) {
			// Type 3 dialogs cannot be closed with keys 128 or 16384.
			if (dialogType != 3) {
				dialogResult = 3;
				dialogActive = false;
				KeyState.reset();
			}
		} else if (KeyState.isPressedOrNone(1)) {
			// Scrolling needs text at least as tall as the visible area, dialogHeight - 22. Key 1
			// moves the text back toward offset 0 and never past it.
			if (textHeight >= dialogHeight - 22) {
				textScroll += Layout.lineHeight + 2;
				if (textScroll > 0)
					textScroll = 0;
			}
		} else if (KeyState.isPressedOrNone(2)) {
			// Key 2 scrolls on only while text remains below, that is while |textScroll| plus the
			// visible height is less than textHeight.
			if (textHeight >= dialogHeight - 22)
				if (Math.abs(textScroll) + (dialogHeight - 22) < textHeight)
					textScroll -= Layout.lineHeight + 2;
		}
	}

	/**
	 * Sets the target size of the panel animated by animateDialogOpen and restarts it from zero;
	 * isDialogOpen stays false until that size is reached.
	 */
	public static final void setFullSize(int width, int height) {
		fullWidth = width;
		fullHeight = height;
		offsetX = 0;
		offsetY = 0;
		openWidth = 0;
		openHeight = 0;
	}

	/**
	 * Draws frames yFrom..yTo of panel x, both ends included, into backGraphics, using the
	 * parameter itself as the loop counter.
	 */
	public static final void drawRowRange(int x, int yFrom, int yTo) {
		for (; yFrom <= yTo; yFrom++)
			IconDrawer.drawPanelFrame(backGraphics, x, yFrom);
	}

	/**
	 * Touch for the game menu. A tap outside rect (5, 4) raises 0x2000, the same bit hitPageButton
	 * gives the right page rect. Inside, rects 5..10 map to cursor rows 0..5, and tapping the row
	 * already selected raises 0x4000 instead of moving.
	 */
	public static final void selectFromTouch(int x, int y, byte[] cursor) {
		rect = IconDrawer.getRect((short) 5, (short) 4);
		if (!GameUtils.isPointInRect(x, y, rect)) {
			KeyState.rawKeys |= 0x2000;
		} else {
			for (int i = 5; i <= 10; ++i) {
				rect = IconDrawer.getRect(5, i);
				if (GameUtils.isPointInRect(x, y, rect)) {
					if (cursor[0] == i - 5) {
						KeyState.rawKeys |= 0x4000;
					} else {
						cursor[0] = (byte) (i - 5);
					}
				}
			}
		}
	}

	public static final void setPlayer(Hero hero) {
		player = hero;
	}

	/**
	 * Opens the shared dialog at zero size with dialogResult 0; updateDialog then grows it to the
	 * target chosen here. Type 0 is 210 wide and four line steps plus 3 px tall, types 1 and 4 are
	 * 210x145, and type 3 is 238x318. Any other type keeps the target of the previous dialog.
	 */
	public static final void showDialog(String title, String leftText, String rightText, int type) {
		dialogTitle = title;
		dialogLeftText = leftText;
		dialogRightText = rightText;
		dialogWidth = 0;
		dialogHeight = 0;
		dialogResult = 0;
		dialogActive = true;
		textScroll = 0;
		dialogType = type;
		switch (type) {
		case 0:
			dialogTargetWidth = 210;
			dialogTargetHeight = (Layout.lineHeight + 2) * 4 + 3;
			break;

		case 1:
		case 4:
			dialogTargetWidth = 210;
			dialogTargetHeight = 145;
			break;

		case 3:
			dialogTargetWidth = 238;
			dialogTargetHeight = 318;
		}

		// Button touch areas sit at the bottom corners of the final dialog, each four characters
		// wide with a height of 320. Example for type 1: left x = (240 - 210) / 2 = 15, y = (320 +
		// 145) / 2 - lineHeight = 232 - lineHeight.
		leftButtonRect = new short[] { (short) ((240 - dialogTargetWidth) >> 1),
				(short) ((((320 + dialogTargetHeight) >> 1) - Layout.lineHeight)),
				(short) (Layout.charWidth << 2), (short) 320 };

		rightButtonRect = new short[] { (short) (((240 + dialogTargetWidth) >> 1) - (Layout.charWidth << 2)),
				(short) ((((320 + dialogTargetHeight) >> 1) - Layout.lineHeight)),
				(short) (Layout.charWidth << 2), (short) 320 };
	}

	/**
	 * Draws the dialog centred at its current animated size with three nested frames. Text and
	 * button labels appear only once the target size is reached, and textHeight is refreshed from
	 * that drawing for updateDialog.
	 */
	public static final void drawDialog(Graphics g) {
		int x = (240 - dialogWidth) >> 1;
		int y = (320 - dialogHeight) >> 1;
		GameUtils.fillRectWithColor(g, x + 3, y + 3, dialogWidth - 4, dialogHeight - 4, 0x160700);
		drawColorFrame(g, x, y, dialogWidth, dialogHeight, 0xad4400);
		drawColorFrame(g, x + 1, y + 1, dialogWidth - 2, dialogHeight - 2, 0xe3ac00);
		drawColorFrame(g, x + 2, y + 2, dialogWidth - 4, dialogHeight - 4, 0xad4400);
		if ((dialogWidth >= dialogTargetWidth) && (dialogHeight >= dialogTargetHeight)) {
			g.setColor(0xe6e604);
			if (dialogTitle != null) {
				int offset;
				if (dialogType == 3) {
					offset = 0 + 25;
				} else {
					offset = 0;
				}

				if (dialogType == 4) {
					textHeight = GameUtils.drawMarkedText(g, dialogTitle, textScroll, x + 3, y + 5 + offset,
							dialogWidth - 8, dialogHeight - 22 - offset, Graphics.LEFT | Graphics.TOP);
				} else {
					textHeight = GameUtils.drawParagraph(g, dialogTitle, textScroll, x + 3, y + 5 + offset,
							dialogWidth - 8, dialogHeight - 22 - offset, Graphics.HCENTER | Graphics.TOP,
							0x6a3900, 0xffffff);
				}

				// Image 4000 appears at the top when the text is scrolled down, and at the bottom
				// when more text lies below the visible area.
				if (textScroll < 0) {
					IconDrawer.drawImageAt(g, 4000, dialogWidth + x >> 1, y + 5);
				}
				if (textScroll > dialogHeight - 22 - textHeight) {
					IconDrawer.drawImageAt(g, 4000, dialogWidth + x >> 1, dialogHeight + y - 3);
				}
			}

			if (dialogLeftText != null) {
				GameUtils.drawShadowedString(g, dialogLeftText, x + 4, dialogHeight + y - 2, Graphics.LEFT | Graphics.BOTTOM,
						0xffffff, 0);
			}

			if (dialogRightText != null) {
				GameUtils.drawShadowedString(g, dialogRightText, dialogWidth + x - 4, dialogHeight + y - 2,
						Graphics.RIGHT | Graphics.BOTTOM, 0xffffff, 0);
			}
		}
	}

	/**
	 * Paints the in-game HUD: level text, HP and MP bars, the range gauge, the sliding mini-map,
	 * the skill bar and the experience bar. The bars divide by stats[5], stats[7], stats[45] and
	 * stats[26], so those must be nonzero.
	 */
	public static final void drawHud(Graphics graphics, int frame) {
		IconDrawer.drawPanelFrame(graphics, 3, 2);
		IconDrawer.drawPanelFrame(graphics, 3, 15);
		rect = IconDrawer.getRect((short) 3, (short) 13);
		IconDrawer.drawTextBox(graphics, String.valueOf(GameWorld.hero.stats[0]), rect, 3);
		rect = IconDrawer.getRect((short) 3, (short) 4);
		// HP bar length scales with stats[5] out of 1000 and is cut from the right end of the
		// image; the part past stats[4] is covered in black. Example: 100 px image and stats[5]
		// 500 give a 50 px bar from source x 50; stats[4] 250 fills 25 px and blacks out 25.
		int hpW = hpImage.getWidth() * GameWorld.hero.stats[5] / 1000;
		int hpX = hpImage.getWidth() - hpW;
		GameWorld.drawPart(graphics, hpBgImage, hpX, 0, hpBgImage.getWidth() - hpX, hpBgImage.getHeight(), rect[0], rect[1], Graphics.LEFT | Graphics.TOP, 0);
		GameWorld.drawPart(graphics, hpImage, hpX, 0, hpW, hpImage.getHeight(), rect[0], rect[1] + 5, Graphics.LEFT | Graphics.TOP, 0);
		int hpFill = GameWorld.hero.stats[4] * hpW / GameWorld.hero.stats[5];
		graphics.setColor(0);
		graphics.fillRect(rect[0] + hpFill, rect[1] + 5, hpW - hpFill, hpImage.getHeight());
		rect = IconDrawer.getRect((short) 3, (short) 5);
		// MP uses the same scheme with 800 as the full-length value.
		int mpW = mpImage.getWidth() * GameWorld.hero.stats[7] / 800;
		int mpX = mpImage.getWidth() - mpW;
		GameWorld.drawPart(graphics, mpBgImage, mpX, 0, mpBgImage.getWidth() - mpX, mpBgImage.getHeight(), rect[0], rect[1], Graphics.LEFT | Graphics.TOP, 0);
		GameWorld.drawPart(graphics, mpImage, mpX, 0, mpW, mpImage.getHeight(), rect[0], rect[1] + 2, Graphics.LEFT | Graphics.TOP, 0);
		int mpFill = GameWorld.hero.stats[6] * mpW / GameWorld.hero.stats[7];
		graphics.setColor(0);
		graphics.fillRect(rect[0] + mpFill, rect[1] + 2, mpW - mpFill, mpImage.getHeight());
		rect = IconDrawer.getRect((short) 3, (short) 11);
		int rangeW = GameWorld.hero.stats[44] * rangeImage.getWidth() / GameWorld.hero.stats[45];
		GameWorld.drawPart(graphics, rangeImage, 0, 0, rangeW, rangeImage.getHeight(), rect[0], rect[1], Graphics.LEFT | Graphics.TOP, 0);
		// When stats[44] equals stats[45], the bright overlay is added on every third frame, so
		// the full gauge blinks.
		if ((GameWorld.hero.stats[44] == GameWorld.hero.stats[45]) && (GameWorld.frameCounter % 3 == 0)) {
			GameWorld.drawPart(graphics, bRangeImage, 0, 0, rangeW, bRangeImage.getHeight(), rect[0], rect[1], Graphics.LEFT | Graphics.TOP, 0);
		}
		rect = IconDrawer.getRect((short) 3, (short) 3);
		// The mini-map slides 2 px per call: closed, it moves right and up until panelX reaches
		// rect[2]; open, it moves back until panelX is 0.
		if (!GameWorld.panelOpen) {
			if (GameWorld.panelX < rect[2]) {
				GameWorld.panelX += 2;
				GameWorld.panelY -= 2;
			}
			graphics.translate(GameWorld.panelX, GameWorld.panelY);
		} else {
			if (GameWorld.panelX > 0) {
				GameWorld.panelX -= 2;
				GameWorld.panelY += 2;
			}
			graphics.translate(GameWorld.panelX, GameWorld.panelY);
		}

		drawMiniMap(graphics, rect);
		// Undoes whatever translation is in effect so the remaining HUD parts draw in screen
		// coordinates.
		graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
		GameWorld.hero.drawSkillBar(graphics);
		IconDrawer.drawPanelFrame(graphics, 3, 1);
		rect = IconDrawer.getRect((short) 3, (short) 10);
		IconDrawer.drawTextBox(graphics, String.valueOf(GameWorld.hero.stats[11]), rect, 1);
		rect = IconDrawer.getRect((short) 3, (short) 12);
		// Experience fill is stats[10] / stats[26] of the rect width.
		int expFill = GameWorld.hero.stats[10] * rect[2] / GameWorld.hero.stats[26];
		GameWorld.drawPart(graphics, expImage, 0, 0, expFill, expImage.getHeight(), rect[0], rect[1], Graphics.LEFT | Graphics.TOP, 0);
	}

	/**
	 * Fills w + 1 by h + 1 pixels, matching the area drawRect outlines for the same size, and
	 * restores the previous colour.
	 */
	public static final void fillColorRect(Graphics g, int x, int y, int w, int h, int color) {
		int prev = g.getColor();
		g.setColor(color);
		g.fillRect(x, y, w + 1, h + 1);
		g.setColor(prev);
	}

	/**
	 * Draws the player sprite through drawItemIcon with animation set player.attrs[6], frame 2.
	 */
	public static final void drawPanelWithPlayer(Graphics g, short[] rect) {
		drawItemIcon(g, rect, player.attrs[6], (short) 2, iconRect, player.paintParams);
	}

	public static final void fillRectFromArray(Graphics g, short[] rect, int color) {
		fillColorRect(g, rect[0], rect[1], rect[2], rect[3], color);
	}

	/**
	 * Advances the frame set's animation into box, then draws it centred horizontally in rect with
	 * its anchor 8 px above the bottom edge.
	 */
	public static final void drawItemIcon(Graphics g, short[] rect, short frameSet, short frame, short[] box,
			short[] paint) {
		AnimationSet animSet = GameWorld.animSets[frameSet];
		animSet.advanceFrame(frame, box);
		animSet.drawWithStates(g, frame, box[0], rect[0] + (rect[2] >> 1), (rect[1] + rect[3]) - 8, false, paint);
	}

	/**
	 * Cursor triple shared with moveCursor: [0] position, [1] count, [2] orientation (0
	 * horizontal, 1 vertical); counts must fit in a byte.
	 */
	public static final void initCursor(byte[] cursor, int count, int value) {
		cursor[0] = 0;
		cursor[1] = (byte) count;
		cursor[2] = (byte) value;
	}

	/**
	 * Slot 8 of a tab state array holds the flag as 1 or 0.
	 */
	public static final void setBoolFlag(int[] flags, boolean value) {
		if (value) {
			flags[8] = 1;
		} else {
			flags[8] = 0;
		}
	}

	/**
	 * Copies a cached int[][] into a new short[][] of the same shape, cutting each value to 16
	 * bits. The id is looked up as its decimal string. Row 0 sets the width, so every row must be
	 * at least that long.
	 */
	public static final short[][] loadShortGrid(int id) {
		int[] dims = new int[2];
		int[][] src = (int[][]) tableCache.get(String.valueOf(id));
		dims[0] = src.length;
		dims[1] = src[0].length;
		short[][] grid = (short[][]) Array.newInstance(Short.TYPE, dims);
		for (int i = 0; i < src.length; i++) {
			for (int j = 0; j < src[0].length; j++) {
				grid[i][j] = (short) src[i][j];
			}
		}
		return grid;
	}

	/**
	 * Two button rects along the bottom of rect, each two characters wide and one line high, one
	 * flush left and one flush right.
	 */
	public static final short[][] buildButtonRects(short[] rect) {
		int charWidth = Layout.charWidth;
		int lineHeight = Layout.lineHeight;
		return new short[][] { { rect[0], (short) (rect[1] + rect[3] - lineHeight), (short) (charWidth * 2),
				(short) (lineHeight) },
				{ (short) ((rect[0] + rect[2]) - charWidth * 2), (short) (rect[1] + rect[3] - lineHeight),
						(short) (charWidth * 2), (short) (lineHeight) } };
	}

	/**
	 * Reads direction and action keys for a cursor triple and returns a code: -4, -5, -7, -6 for
	 * keys 1, 2, 4, 8 in either orientation, -1 for 20480, -2 for 8192 or 32768, -3 for none. Only
	 * the two keys on the cursor's own axis move it, wrapping at both ends, and the action keys
	 * override any direction code.
	 */
	public static final int moveCursor(byte[] cursor) {
		int result = -3;
		if (((cursor[2] == 0) && KeyState.isPressedOrNone(4)) || ((cursor[2] == 1) && KeyState.isPressedOrNone(1))) {
			// Decrements first, then wraps: with count 4, moving back from 0 gives 3.
			cursor[0] = --cursor[0] < 0 ? (byte) (cursor[1] - 1) : cursor[0];
			if (cursor[2] == 0) {
				result = -7;
			}
			if (cursor[2] == 1) {
				result = -4;
			}
		}
		if (((cursor[2] == 0) && KeyState.isPressedOrNone(8)) || ((cursor[2] == 1) && KeyState.isPressedOrNone(2))) {
			// Moving forward from count - 1 wraps to 0.
			cursor[0] = ++cursor[0] > cursor[1] - 1 ? (byte) 0 : cursor[0];
			if (cursor[2] == 0) {
				result = -6;
			}
			if (cursor[2] == 1) {
				result = -5;
			}
		}

		if (((cursor[2] == 0) && KeyState.isPressedOrNone(1)) || ((cursor[2] == 1) && KeyState.isPressedOrNone(4))) {
			if (cursor[2] == 0) {
				result = -4;
			}
			if (cursor[2] == 1) {
				result = -7;
			}
		}
		if (((cursor[2] == 0) && KeyState.isPressedOrNone(2)) || ((cursor[2] == 1) && KeyState.isPressedOrNone(8))) {
			if (cursor[2] == 0) {
				result = -5;
			}
			if (cursor[2] == 1) {
				result = -6;
			}
		}
		if (KeyState.isPressedOrNone(20480))
			result = -1;
		else if (KeyState.isPressedOrNone(8192) || KeyState.isPressedOrNone(32768))
			result = -2;
		return result;
	}

	/**
	 * If the screen is already on the stack, everything above it is dropped and it becomes the
	 * top; otherwise it is pushed above the current top. Either way prevScreenId becomes the
	 * screen under the top, updateForScreen runs for that one and enterScreen for the new top. So
	 * a screen's setup runs even when the stack is only cut back to it.
	 */
	public static final void pushScreen(int screen) {
		int index = 0;
		boolean found;
		do {
			if (index > stackTop) {
				found = false;
				break;
			}
			if (screenStack[index] != screen) {
				index++;
				continue;
			}
			stackTop = index;
			screenId = screenStack[stackTop];
			if (stackTop > 0) {
				prevScreenId = screenStack[stackTop - 1];
				found = true;
			} else {
				prevScreenId = -1;
				found = true;
			}
			break;
		} while (true);
		if (!found) {
			prevScreenId = screenId;
			screenId = screen;
			stackTop++;
			screenStack[stackTop] = screenId;
		}
		updateForScreen(prevScreenId);
		enterScreen(screenId);
		IconDrawer.restartAnimations();
	}

	/**
	 * Touch on screen 22: page buttons add their masks, then rects 1..6 of table 0x10c00 choose
	 * quick slots 0..5. Tapping the slot already chosen raises 0x1000, the mask of the left page
	 * rect.
	 */
	public static final void handleTouch(int x, int y) {
		buttonRects = loadShortGrid(0x10c00);
		int touchResult = hitPageButton(x, y);
		if (touchResult != -1) {
			KeyState.rawKeys |= touchResult;
		}
		for (int i = 1; i <= 6; i++) {
			if (GameUtils.isPointInRect(x, y, buttonRects[i])) {
				if (quickSlot == (i - 1)) {
					KeyState.rawKeys |= 0x1000;
				} else {
					quickSlot = (byte) (i - 1);
				}
			}
		}
	}

	/**
	 * Paints the stacked screens bottom to top so the top one ends up over the rest; the world is
	 * painted first only when the top is 14.
	 */
	public static final void drawAll(Graphics graphics) {
		if (screenId == 14) {
			GameWorld.paintWorld(graphics);
		}
		for (int i = 0; i <= stackTop; i++) {
			drawScreenById(graphics, screenStack[i]);
		}
	}

	/**
	 * Picks two frames of panel 2 by id: 0x20200 draws 8 and 2, 0x20201 draws 4 and 2, 0x20203
	 * draws 0 and 10, 0x20202 draws 0 and 12, and any other id draws 0 and 2.
	 */
	public static final void drawNumber(Graphics g, int id) {
		int firstFrame = 0;
		int secondFrame;
		if (id == 0x20200) {
			firstFrame = 8;
			secondFrame = 2;
		} else if (id == 0x20201) {
			firstFrame = 4;
			secondFrame = 2;
		} else {
			secondFrame = 2;
			if (id == 0x20203)
				secondFrame = 10;
			else if (id == 0x20202)
				secondFrame = 12;
		}

		IconDrawer.drawPanelFrame(g, 2, firstFrame);
		IconDrawer.drawPanelFrame(g, 2, secondFrame);
	}

	public static final void drawColorFrame(Graphics g, int x, int y, int w, int h, int color) {
		int prev = g.getColor();
		g.setColor(color);
		g.drawRect(x, y, w, h);
		g.setColor(prev);
	}

	/**
	 * Four nested outlines, each 1 px further in and 2 px smaller, going from lighter to darker.
	 */
	public static final void drawFrame3D(Graphics g, short[] rect) {
		g.setColor(0x3d190a);
		g.drawRect(rect[0], rect[1], rect[2], rect[3]);
		g.setColor(0x2d0f03);
		g.drawRect(rect[0] + 1, rect[1] + 1, rect[2] - 2, rect[3] - 2);
		g.setColor(0x100400);
		g.drawRect(rect[0] + 2, rect[1] + 2, rect[2] - 4, rect[3] - 4);
		g.setColor(0x100400);
		g.drawRect(rect[0] + 3, rect[1] + 3, rect[2] - 6, rect[3] - 6);
	}

	/**
	 * Grows the panel 60 px per call in both dimensions, clamped to the full size, and recentres
	 * it on the 240x320 screen. Returns true while it changed something and false once full.
	 * Example: a full width of 200 goes 60, 120, 180, 200.
	 */
	public static final boolean animateDialogOpen() {
		boolean result;
		if ((openWidth >= fullWidth) && (openHeight >= fullHeight)) {
			result = false;
		} else {
			openWidth += 60;
			openHeight += 60;
			if (openWidth > fullWidth)
				openWidth = fullWidth;
			if (openHeight > fullHeight)
				openHeight = fullHeight;
			offsetX = (240 - openWidth) >> 1;
			offsetY = (320 - openHeight) >> 1;
			result = true;
		}
		return result;
	}

	/**
	 * Reads the label of one record, then replaces slotLabels with the whole array GameWorld
	 * returns.
	 */
	public static final void loadSlotText(int slot) {
		GameWorld.readSlotLabel(slot);
		slotLabels = GameWorld.getSlotLabels();
	}

	/**
	 * Sends a tap to the handler of the top screen; other screens ignore taps here.
	 */
	public static final void dispatchTouch(int x, int y) {
		switch (getScreenId()) {
		case 3:
			handleTouchButtons(x, y);
			break;

		case 9:
			handleOptionTouch(x, y);
			break;

		case 14:
			selectFromTouch(x, y, menuCursor);
			break;

		case 22:
			handleTouch(x, y);
		}
	}

	/**
	 * Screen mode 13 gets a black screen instead of the world; either way a dark 172x204 area is
	 * filled at 34, 58.
	 */
	public static final void drawBackdrop(Graphics g) {
		if (GameWorld.screenMode != 13) {
			GameWorld.paintWorld(g);
		} else {
			g.setColor(0);
			g.setClip(0, 0, 240, 320);
			g.fillRect(0, 0, 240, 320);
		}

		g.setColor(0x090908);
		g.fillRect(34, 58, 172, 204);
	}

	/**
	 * Ids without a case, such as 7, 21 and 22, draw nothing in this method.
	 */
	private static void drawScreenById(Graphics g, int screen) {
		switch (screen) {
		case 3:
			drawStatusPage(g);
			break;
		case 9:
			drawOptions(g);
			break;
		case 13:
			drawLoadMenu(g);
			break;
		case 14:
			drawGameMenu(g);
			break;
		case 23:
			drawRecordSummary(g);
			break;
		case 24:
			drawStatsPage(g);
			break;
		case 111:
			drawArchiveMenu(g);
			break;
		}
	}

	public static final void drawSlotFrame(Graphics g, short[] rect) {
		g.setColor(0xb15214);
		g.drawRect(rect[0], rect[1], rect[2], rect[3]);
		g.setColor(0x8f4b12);
		g.drawRect(rect[0] + 1, rect[1] + 1, rect[2] - 2, rect[3] - 2);
	}

	public static final boolean isDialogOpen() { return openWidth == fullWidth && openHeight == fullHeight; }

	/**
	 * Takes up to points from the pool getGold reports, writes the rest to stats[11] and returns
	 * the amount actually taken. Example: pool 10 and points 4 leave 6 and return 4; pool 3 and
	 * points 5 leave 0 and return 3.
	 */
	private static int spendPoints(int points) {
		int remaining = player.getGold();
		int left = remaining - points;
		if (left < 0) {
			player.stats[11] = 0;
		} else {
			player.stats[11] = left;
			remaining = points;
		}
		return remaining;
	}

	/**
	 * Formats player stats into infoTexts for the status page; entries 7, 8 and 9 are
	 * current/maximum pairs such as 120/300. It reads the player field, so setPlayer must run
	 * first.
	 */
	public static final void updateInfoTexts() {
		infoTexts[0] = String.valueOf(player.stats[8]);
		infoTexts[1] = String.valueOf(player.stats[9]);
		infoTexts[2] = String.valueOf(player.stats[40]);
		infoTexts[3] = String.valueOf(player.stats[2]);
		infoTexts[4] = String.valueOf(player.stats[36]);
		infoTexts[5] = String.valueOf(player.stats[11]);
		infoTexts[6] = String.valueOf(player.stats[0]);
		infoTexts[7] = (new StringBuffer()).append(String.valueOf(player.stats[10])).append("/")
				.append(String.valueOf(player.stats[26])).toString();
		infoTexts[8] = (new StringBuffer()).append(String.valueOf(player.stats[4])).append("/")
				.append(String.valueOf(player.stats[5])).toString();
		infoTexts[9] = (new StringBuffer()).append(String.valueOf(player.stats[6])).append("/")
				.append(String.valueOf(player.stats[7])).toString();
		infoTexts[12] = String.valueOf(player.stats[17]);
	}

	/**
	 * Unlike the other touch handlers, this one replaces rawKeys rather than adding a bit, so a
	 * page tap on screen 3 drops any other pending bit.
	 */
	public static final void handleTouchButtons(int x, int y) {
		int result = hitPageButton(x, y);
		if (result != -1) {
			KeyState.rawKeys = result;
		}
	}

	/**
	 * Draws the load screen: backdrop, title bar in rect (1, 1), then slots 0 and 1 with frames in
	 * rects 2 and 3 and labels in rects 4 and 5. The selected slot gets a highlight and marquee
	 * text; the other gets a static paragraph.
	 */
	public static final void drawLoadMenu(Graphics graphics) {
		drawBackdrop(graphics);
		IconDrawer.drawPanelFrame(graphics, 1, 0);
		IconDrawer.drawPanelFrame(graphics, 1, 6);
		IconDrawer.drawPanelFrame(graphics, 1, 7);
		rect = IconDrawer.getRect((short) 1, (short) 1);
		fillRectFromArray(graphics, rect, 0x353821);
		drawSlotFrame(graphics, rect);
		GameUtils.drawShadowedString(graphics, "\u8BFB\u53D6\u8BB0\u5F55", rect[0]
				+ (rect[2] - graphics.getFont().stringWidth("\u8BFB\u53D6\u8BB0\u5F55") >> 1), rect[1]
				+ (rect[3] - Layout.lineHeight >> 1), Graphics.LEFT | Graphics.TOP, 0xffffff, 0);
		int i = 0;
		do {
			if (i > 1)
				break;
			rect = IconDrawer.getRect((short) 1, (short) (i + 2));
			if (i == selectedSlot) {
				fillRectFromArray(graphics, rect, 0x3a4e8b);
			}
			drawSlotFrame(graphics, rect);
			rect = IconDrawer.getRect((short) 1, (short) (i + 4));
			graphics.setColor(0xffffff);
			if (i == selectedSlot) {
				graphics.setColor(0xff0000);
				GameUtils.drawMarqueeText(graphics, slotLabels[i], new short[] { (short) (rect[0] - 3),
						(short) (rect[1] - 3), rect[2], rect[3] }, Graphics.HCENTER | Graphics.TOP,
						0xffffff, 0xff0000);
			} else {
				GameUtils.drawParagraph(graphics, slotLabels[i], 0, rect[0] - 3, rect[1] - 3, rect[2], rect[3],
						Graphics.HCENTER | Graphics.TOP, 0x6a3900, 0xffffff);
			}
			i++;
		} while (true);
	}

	/**
	 * Plots actors and NPCs as small marks inside rect. Each position is turned into tiles and
	 * scaled by the map size. Example: tileWidth 16, x 320, rect width 60 and 40 columns put the
	 * mark 20 * 60 / 40 = 30 px from rect[0].
	 */
	private static void drawMiniMap(Graphics graphics, short[] rect) {
		graphics.setColor(0xf3c54d);
		graphics.drawRect(rect[0], rect[1], rect[2], rect[3]);
		graphics.setFont(Layout.font);
		int y = 0;
		int x = 0;
		for (int i = 0; i < GameWorld.actors.length; i++) {
			int kind = -1;
			Actor actor = GameWorld.actors[i];
			// Only actors with flags 8 and 16 set and 256 clear are candidates; projectiles and
			// traps are left out.
			if ((actor != null) && actor.hasFlag(8) && actor.hasFlag(16) && !actor.hasFlag(256)
					&& !(actor instanceof Projectile) && !(actor instanceof Trap)) {
				// Class flag 32 is tested before 4 and 2, which come before the class-kind table;
				// an actor matching none keeps kind -1 and draws nothing.
				if (actor.hasClassFlag(32)) {
					kind = 4;
				} else if (actor.hasClassFlag(4) || actor.hasClassFlag(2)) {
					kind = 1;
				} else if (GameWorld.classKinds[actor.attrs[0]] == 1) {
					kind = 3;
				} else if ((GameWorld.classKinds[actor.attrs[0]] == 33) && (actor.attrs[3] != 2))
					kind = 5;

				if (kind >= 0) {
					x = rect[0] + (actor.getX() / TileMap.tileWidth() * rect[2]) / TileMap.getCols();
					y = rect[1] + (actor.getY() / TileMap.tileHeight() * rect[3]) / TileMap.getRows();
				}

				switch (kind) {
				case 1:
					graphics.setColor(0xff0000);
					// Kind 1 draws five single pixels in an X pattern.
					graphics.drawLine(x - 1, y - 1, x - 1, y - 1);
					graphics.drawLine(x + 1, y - 1, x + 1, y - 1);
					graphics.drawLine(x - 1, y + 1, x - 1, y + 1);
					graphics.drawLine(x + 1, y + 1, x + 1, y + 1);
					graphics.drawLine(x, y, x, y);
					break;

				case 2:
					graphics.setColor(0xffffff);
					graphics.fillRect(x - 1, y - 1, 2, 2);
					break;

				case 3:
					graphics.setColor(0xffffff);
					graphics.fillRect(x - 1, y - 1, 2, 2);
					break;

				case 4:
					graphics.setColor(0xff00);
					graphics.fillRect(x - 1, y - 1, 2, 2);
					break;

				case 5:
					graphics.setColor(0xf3c54d);
					graphics.fillRect(x - 1, y - 1, 2, 2);
					break;
				}

			}
		}

		// NPCs need the same flags 8 and 16 and are drawn as a small yellow plus.
		for (int i = 0; i < GameWorld.npcs.length; i++) {
			Actor npc = GameWorld.npcs[i];
			if ((npc != null) && npc.hasFlag(8) && npc.hasFlag(16)) {
				int px = rect[0] + (npc.getX() / TileMap.tileWidth() * rect[2]) / TileMap.getCols();
				int py = rect[1] + (npc.getY() / TileMap.tileHeight() * rect[3]) / TileMap.getRows();
				graphics.setColor(0xffff33);
				graphics.drawLine(px - 1, py, px + 1, py);
				graphics.drawLine(px, py - 1, px, py + 1);
			}
		}
	}

	/**
	 * Runs one update step of the top screen through updateScreen; drawing happens in drawAll.
	 */
	public static final void redrawScreen() {
		updateScreen(screenId);
	}

	/**
	 * Setup for the new top screen, run by pushScreen: 1 stops the music, 3 prepares the status
	 * page, 9 puts the options cursor on row 0, 13 reads the save labels, 14 starts the menu
	 * intro, 23 and 24 reset their cursors, and 111 resets the save flags.
	 */
	private static void enterScreen(int screen) {
		switch (screen) {
		case 1:
			stopMedia();
			break;
		case 3:
			openStatusScreen();
			break;
		case 9:
			resetOptionCursor();
			break;
		case 13:
			enterLoadMenu();
			break;
		case 14:
			startIntro();
			break;
		case 23:
			enterSkillScreen();
			break;
		case 24:
			enterSkillUpgrade();
			break;
		case 111:
			resetSaveFlags();
			break;
		}
	}

	/**
	 * Touch on the load screen. While a dialog is up, taps go to handleDialogTouch. Otherwise
	 * tapping the slot already selected raises 0x4000, and tapping the other raises 4 or 8, which
	 * updateLoadMenu turns into a slot change. Page buttons then add their masks.
	 */
	public static final void handleTouchLoad(int x, int y) {
		if (screenId == 13) {
			if (dialogActive) {
				handleDialogTouch(x, y);
			} else {
				int i = 2;
				do {
					if (i > 3)
						break;
					rect = IconDrawer.getRect(1, i);
					if (GameUtils.isPointInRect(x, y, rect)) {
						if (i == 2) {
							if (selectedSlot == 0) {
								KeyState.rawKeys |= 0x4000;
							} else {
								KeyState.rawKeys |= 4;
							}
						} else if (i == 3) {
							if (selectedSlot == 1) {
								KeyState.rawKeys |= 0x4000;
							} else {
								KeyState.rawKeys |= 8;
							}
						}
					}
					i++;
				} while (true);
				int touchResult = hitPageButton(x, y);
				if (touchResult != -1) {
					KeyState.rawKeys |= touchResult;
				}
			}
		}
	}

	/**
	 * Paints the world plus one game-menu layer: the intro animation until IconDrawer reports it
	 * complete, the exit animation while pendingExit is set, or icon 3500 plus the cursor row. No
	 * layer is drawn while the confirmation is pending.
	 */
	public static final void drawGameMenu(Graphics graphics) {
		GameWorld.paintWorld(graphics);
		if (!confirmPending) {
			if (introPlaying) {
				IconDrawer.drawPanelFrame(graphics, 5, 3);
				if (IconDrawer.isComplete(5, 3)) {
					introPlaying = false;
				}
			} else if (pendingExit) {
				IconDrawer.drawPanelFrame(graphics, 5, 4);
			} else {
				byte option = menuCursor[0];
				rect = IconDrawer.getRect((short) 5, (short) 3);
				IconDrawer.drawIconAt(graphics, option + 3500, rect);
			}
		}
	}

	/**
	 * Removes the top screen and recomputes screenId and prevScreenId from what remains. Popping
	 * an empty stack leaves stackTop at -1 and screenId at -1. No exit code for the removed screen
	 * runs here.
	 */
	public static final void popScreen() {
		stackTop--;
		if (stackTop >= 0) {
			screenId = screenStack[stackTop];
			if (stackTop > 0) {
				prevScreenId = screenStack[stackTop - 1];
			} else {
				prevScreenId = -1;
			}
		} else {
			screenId = -1;
			if (stackTop < -1)
				stackTop = -1;
		}
	}

	/**
	 * Only leaving screen 14 needs cleanup, which releases its back buffer.
	 */
	private static void updateForScreen(int screen) {
		switch (screen) {
		case 14:
			closeScreenCanvas();
			break;
		}
	}

	/**
	 * Each option row is split in half: a tap left of the middle turns the setting on, and right
	 * of it turns it off. Rect 9 is sound, 11 autoFlag and 12 panelOpen; turning sound on by touch
	 * restarts playback only when it was off and a track index is set. On rect 2 a second tap
	 * raises 0x1000.
	 */
	public static final void handleOptionTouch(int x, int y) {
		if (dialogActive) {
			handleDialogTouch(x, y);
		} else {
			// sound
			rect = IconDrawer.getRect((short) 0, (short) 9);
			if (GameUtils.isPointInRect(x, y, rect)) {
				if (x > rect[0] + (rect[2] >> 1)) {
					GameWorld.soundOn = false;
					if (GameWorld.playerIndex != -1) {
						GameUtils.stopPlayer(GameWorld.player);
					}
				} else {
					boolean wasOn = GameWorld.soundOn;
					GameWorld.soundOn = true;
					if (!wasOn && (GameWorld.playerIndex >= 0)) {
						GameWorld.playMedia(GameWorld.playerIndex, GameWorld.screenGraphics);
					}
				}
			} else {
				rect = IconDrawer.getRect((short) 0, (short) 11);
				if (GameUtils.isPointInRect(x, y, rect)) {
					if (x > rect[0] + (rect[2] >> 1)) {
						GameWorld.autoFlag = false;
					} else {
						GameWorld.autoFlag = true;
					}
				} else {
					rect = IconDrawer.getRect((short) 0, (short) 12);
					if (GameUtils.isPointInRect(x, y, rect)) {
						if (x > rect[0] + (rect[2] >> 1)) {
							GameWorld.panelOpen = false;
						} else {
							GameWorld.panelOpen = true;
						}
					} else {
						rect = IconDrawer.getRect((short) 0, (short) 2);
						if (GameUtils.isPointInRect(x, y, rect)) {
							if (optionCursor[0] == 2) {
								KeyState.rawKeys |= 0x1000;
							} else {
								optionCursor[0] = 2;
							}
						}
						int touchResult = hitPageButton(x, y);
						if (touchResult != -1) {
							KeyState.rawKeys |= touchResult;
						}
					}
				}
			}
		}
	}

	/**
	 * Draws the save screen in panel 7 with the same two-slot layout as the load screen: slot
	 * frames in rects 3 and 4, labels in rects 5 and 6.
	 */
	public static final void drawArchiveMenu(Graphics graphics) {
		IconDrawer.drawPanelFrame(graphics, 7, 0);
		IconDrawer.drawPanelFrame(graphics, 7, 7);
		IconDrawer.drawPanelFrame(graphics, 7, 8);
		rect = IconDrawer.getRect((short) 7, (short) 2);
		fillRectFromArray(graphics, rect, 0x3a4e8b);
		drawSlotFrame(graphics, rect);
		GameUtils.drawShadowedString(graphics, "\u5B58\u6863", rect[0] + (rect[2] - graphics.getFont().stringWidth(
				"\u5B58\u6863") >> 1), rect[1] + (rect[3] - Layout.lineHeight >> 1), Graphics.LEFT | Graphics.TOP,
				0xffffff, 0);
		int i = 3;
		do {
			if (i > 4)
				break;
			rect = IconDrawer.getRect(7, i);
			fillRectFromArray(graphics, rect, 0x101f10);
			drawFrame3D(graphics, rect);
			if (selectedSlot == i - 3)
				drawSlotFrame(graphics, rect);
			rect = IconDrawer.getRect(7, i + 2);
			graphics.setColor(0xffffff);
			if (selectedSlot == i - 3)
				GameUtils.drawMarqueeText(graphics, slotLabels[i - 3], rect, Graphics.HCENTER | Graphics.TOP, 0xffffff,
						0xff0000);
			else
				GameUtils.drawTextInRect(graphics, slotLabels[i - 3], 0, rect, Graphics.HCENTER | Graphics.TOP,
						0x6a3900, 0xffffff);
			i++;
		} while (true);
	}

	/**
	 * Returns the key mask of the page rect under the point, checking the left rect first, or -1
	 * when neither is hit.
	 */
	public static final int hitPageButton(int x, int y) {
		return (GameUtils.isPointInRect(x, y, leftPageRect)) ? 4096
				: (GameUtils.isPointInRect(x, y, rightPageRect)) ? 8192 : -1;
	}

	/**
	 * Clears both error flags, selects slot 0 and reloads the slot labels before the load screen's
	 * first update.
	 */
	public static final void enterLoadMenu() {
		noSaveShown = false;
		loadErrorShown = false;
		selectedSlot = 0;
		GameWorld.resetSlots();
		slotLabels = GameWorld.getSlotLabels();
	}

	/**
	 * Advances frameCount through 0..6 and runs the update for one screen id; ids without a case
	 * are ignored.
	 */
	private static void updateScreen(int screen) {
		frameCount++;
		if (frameCount > 6)
			frameCount = 0;
		switch (screen) {
		case 3:
			updateStatus();
			break;
		case 7:
			updateDirectionPad();
			break;
		case 9:
			updateOptions();
			break;
		case 13:
			updateLoadMenu();
			break;
		case 14:
			updateGameMenu();
			break;
		case 21:
			updateItemMenu();
			break;
		case 23:
			updateSkillScreen();
			break;
		case 24:
			updateSkillUpgrade();
			break;
		case 111:
			updateArchive();
			break;
		}
	}

	/**
	 * Fills rects 21..28 of panel 8 from infoTexts, which openStatusScreen prepares; the final
	 * label is taken from GameWorld.labels at saveSlot * 2 + 1.
	 */
	private static final void drawStatusPage(Graphics g) {
		if (backBuffer != null) {
			g.drawImage(backBuffer, 0, 0, 0);
		}
		drawPanelWithPlayer(g, IconDrawer.getRect((short) 8, (short) 1));
		for (int i = 21; i <= 28; i++) {
			rect = IconDrawer.getRect(8, i);
			String label = null;
			switch (i) {
			case 21:
				label = infoTexts[6];
				break;

			case 22:
				label = infoTexts[7];
				break;

			case 23:
				label = infoTexts[5];
				break;

			case 24:
				label = infoTexts[8];
				break;

			case 25:
				label = infoTexts[9];
				break;

			case 26:
				label = infoTexts[0];
				break;

			case 27:
				label = infoTexts[1];
				break;

			case 28:
				label = infoTexts[4];
				break;

			default:
				System.out.println("warning>> draw gamemenu property warning");
				break;
			}
			IconDrawer.drawTextBox(g, label, rect, 2);
		}

		IconDrawer.drawLabel(g, GameWorld.labels[(GameWorld.saveSlot << 1) + 1], 8, 29, 0x6a3900, 0xffffff);
	}

	/**
	 * Load screen input. Each error flag blocks input until its dialog closes. Key 20480 loads
	 * record selectedSlot + 1 when the slot is used; success pops the screen, restarts music if
	 * sound is on and restores the saved slot. Key 8192 returns to screen state 2, and keys 8 and
	 * 4 pick slot 1 or 0.
	 */
	public static final void updateLoadMenu() {
		if (noSaveShown) {
			if (dialogResult > 0)
				noSaveShown = false;
		} else if (loadErrorShown) {
			if (dialogResult > 0)
				loadErrorShown = false;
		} else if (KeyState.isPressedOrNone(20480)) {
			if (GameWorld.slotUsed[selectedSlot]) {
				if (!GameWorld.loadSlot("LW_RMS_GAME", selectedSlot + 1)) {
					loadErrorShown = true;
					showDialog("\u5b58\u6863\u8bfb\u53d6\u9519\u8bef\uff01", "\u786e\u8ba4", null, 0);
				} else {
					popScreen();
					if (GameWorld.soundOn && (GameWorld.player != null)) {
						GameUtils.startPlayer(GameWorld.player);
					}
					GameWorld.restoreSlot(GameWorld.saveSlot);
				}
			} else {
				noSaveShown = true;
				showDialog("\u6ca1\u6709\u6709\u6548\u7684\u5b58\u6863\uff01", "\u786e\u8ba4", null, 0);
			}
			KeyState.reset();
		} else if (KeyState.isPressedOrNone(8192)) {
			popScreen();
			GameWorld.setScreenState((byte) 2);
			KeyState.reset();
		} else {
			if (KeyState.isPressedOrNone(8)) {
				selectedSlot = 1;
				KeyState.reset();
				GameUtils.marqueeCounter = 0;
				GameUtils.marqueeOffset = 0;
			} else if (KeyState.isPressedOrNone(4)) {
				GameUtils.marqueeCounter = 0;
				GameUtils.marqueeOffset = 0;
				selectedSlot = 0;
				KeyState.reset();
			}
		}
	}

	/**
	 * A tap in the dialog body above the screen's middle row (y 160) raises 1 to scroll, and below
	 * it raises 2; y exactly 160 does neither. Taps on the button rects raise 0x1000 or 0x2000,
	 * the keys updateDialog maps to results 1 and 2.
	 */
	public static final void handleDialogTouch(int x, int y) {
		if (GameUtils.isPointInRect(x, y, new short[] { (short) ((240 - dialogTargetWidth) >> 1),
				(short) ((320 - dialogTargetHeight) >> 1), (short) dialogTargetWidth,
				(short) ((dialogTargetHeight - Layout.lineHeight)) })) {
			if (y < 160) {
				KeyState.rawKeys |= 1;
			} else if (y > 160) {
				KeyState.rawKeys |= 2;
			}
		}

		if (GameUtils.isPointInRect(x, y, leftButtonRect)) {
			KeyState.rawKeys |= 0x1000;
		} else if (GameUtils.isPointInRect(x, y, rightButtonRect)) {
			KeyState.rawKeys |= 0x2000;
		}
	}

	/**
	 * Draws screen 23: two counters out of 4 with images chosen by stats[46] + 500 and stats[47],
	 * a marker on row skillCursor + 9, and four level texts out of 3.
	 */
	private static final void drawRecordSummary(Graphics graphics) {
		if (backBuffer != null) {
			graphics.drawImage(backBuffer, 0, 0, 0);
		}
		rect = IconDrawer.getRect((short) 9, (short) 5);
		IconDrawer.drawImageAt(graphics, (GameWorld.hero.stats[46]) + 500, rect[0] + (rect[2] >> 1), rect[1]
				+ (rect[3] >> 1));
		String countA = (new StringBuffer()).append(GameWorld.hero.stats[46]).append("/").append(4).toString();
		rect = IconDrawer.getRect((short) 9, (short) 36);
		IconDrawer.drawTextBox(graphics, countA, rect, 2);
		rect = IconDrawer.getRect((short) 9, (short) 8);
		IconDrawer.drawImageAt(graphics, GameWorld.hero.stats[47] + 0, rect[0] + (rect[2] >> 1), rect[1]
				+ (rect[3] >> 1));
		String countB = (new StringBuffer()).append(GameWorld.hero.stats[47]).append("/").append(4).toString();
		rect = IconDrawer.getRect((short) 9, (short) 37);
		IconDrawer.drawTextBox(graphics, countB, rect, 2);
		IconDrawer.drawMarker(graphics, 9, skillCursor[0] + 9);
		for (int i = 13; i <= 30; i++) {
			IconDrawer.drawPanelFrame(graphics, 9, i);
		}

		for (int i = 31; i <= 34; i++) {
			// Rows 31..34 show entries 1, 2, 3, 0: index 3 wraps to 0 and the others add one. A
			// learned entry shows one level higher.
			int index = i - 31;
			if (index == 3)
				index = 0;
			else
				index++;
			rect = IconDrawer.getRect(9, i);
			short level = AnimTable.getLevel(index);
			int shown = (AnimTable.isLearned(index)) ? level + 1 : level;
			IconDrawer.drawTextBox(graphics, (new StringBuffer()).append(shown).append("/").append(3).toString(), rect, 2);
		}
		IconDrawer.drawLabel(graphics, AnimTable.getTitle(skillCursor[0]), 9, 35, 0x6a3900, 0xffffff);
	}

	/**
	 * Runs each time screen 14 is entered: a new back buffer is made and the intro animation takes
	 * over drawing until it completes.
	 */
	public static final void startIntro() {
		createBackBuffer();
		introPlaying = true;
		pendingExit = false;
		confirmPending = false;
	}

	/**
	 * Draws six rows of level, progress/target text and a progress bar. Row 0 uses the HP stats,
	 * row 1 the MP stats, and rows 2..5 the skills at Hero.skillIds 2, 3, 0, 1. Bar width is rect
	 * width * progress / target, so target must be nonzero.
	 */
	private static void drawStatsPage(Graphics g) {
		IconDrawer.drawPanelFrame(g, 10, 0);
		IconDrawer.drawPanelFrame(g, 10, 1);
		rect = IconDrawer.getRect((short) 10, (short) 46);
		IconDrawer.drawTextBox(g, String.valueOf(player.stats[11]), rect, 2);
		int i;
		IconDrawer.drawMarker(g, 10, subCursor[0] + 2);
		for (i = 8; i <= 45; i++)
			IconDrawer.drawPanelFrame(g, 10, i);

		String info = (new StringBuffer()).append(1).append("/").append(1).toString();
		int progress = 1;
		int level = 0;
		int target = 1;
		i = 0;
		do {
			if (i > 5)
				break;
			switch (i) {
			case 0:
				level = player.stats[48];
				if (player.getHpLevelCost() != -1) {
					progress = player.stats[52];
					target = player.getHpLevelCost();
				} else {
					// With no further cost, progress and target are set equal so the bar shows
					// full. Example: stats[49] 3 gives (3 - 1) * 1000 + 500 = 2500/2500.
					progress = target = (player.stats[49] >= 1 ? player.stats[49] - 1 : 0) * 1000 + 500;
				}
				break;

			case 1:
				level = player.stats[50];
				if (player.getMpLevelCost() != -1) {
					progress = player.stats[53];
					target = player.getMpLevelCost();
				} else {
					// MP works the same way: stats[51] 2 gives 1 * 700 + 800 = 1500/1500.
					progress = target = (player.stats[51] >= 1 ? player.stats[51] - 1 : 0) * 700 + 800;
				}
				break;

			case 2:
			case 3:
			case 4:
			case 5:
				// Remap: i 2 and 3 become skills 2 and 3, i 4 becomes 0, and i 5 becomes 1.
				int skill = i - 2;
				if (skill == 3) {
					skill = 1;
				} else {
					if (skill < 2)
						skill += 2;
					else
						skill = 0;
				}
				int skillId = Hero.skillIds[skill];
				level = AnimTable.getLevel(skillId);
				if (AnimTable.isLearned(skillId))
					level++;
				progress = player.stats[skillId + 54];
				target = AnimTable.getCost(skillId, 16);
				// A cost of 0 is drawn as complete: the other getCost overload gives one value
				// used for both, so the bar is full.
				if (target == 0) {
					progress = target = AnimTable.getCost(skillId, 1, 16);
				}
				break;
			}
			rect = IconDrawer.getRect(10, i + 47);
			IconDrawer.drawTextBox(g, String.valueOf(level), rect, 2);
			String progressText = (new StringBuffer()).append(progress).append("/").append(target).toString();
			rect = IconDrawer.getRect(10, i + 53);
			IconDrawer.drawTextBox(g, progressText, rect, 2);
			rect = IconDrawer.getRect(10, i + 59);
			int barWidth = (rect[2] * progress) / target;
			GameWorld.drawPart(g, expImage, 0, 0, barWidth, expImage.getHeight(), rect[0], rect[1], Graphics.LEFT | Graphics.TOP, 0);
			i++;
		} while (true);
	}

	public static final void closeScreenCanvas() {
		releaseBackBuffer();
	}

	/**
	 * Draws the three option rows; the row under optionCursor gets a blue fill and swapped text
	 * colours. On the sound and mini-map rows, image 4000 sits 15 px left of the first label (a
	 * third across) when the setting is on, and of the second (two thirds across) when off.
	 */
	private static final void drawOptions(Graphics g) {
		IconDrawer.drawPanelFrame(g, 0, 0);
		IconDrawer.drawPanelFrame(g, 0, 15);
		IconDrawer.drawPanelFrame(g, 0, 16);
		g.setColor(0xffdd86);
		rect = IconDrawer.getRect((short) 0, (short) 1);
		int outlineColor, fillColor;
		if (optionCursor[0] == 0) {
			fillRectFromArray(g, rect, 0x3a4e8b);
			outlineColor = 0xffffff;
			fillColor = 0x6a3900;
		} else {
			outlineColor = 0;
			fillColor = 0xffffff;
		}
		drawSlotFrame(g, rect);
		GameUtils.drawShadowedString(g, optionLabels[0], rect[0] + 10, rect[1] + (rect[3] - Layout.lineHeight >> 1), Graphics.LEFT | Graphics.TOP, fillColor, outlineColor);
		rect = IconDrawer.getRect((short) 0, (short) 9);
		if (GameWorld.soundOn) {
			IconDrawer.drawImageAt(g, 4000, rect[0] + rect[2] / 3 - 15, rect[1] + (rect[3] >> 1));
		} else {
			IconDrawer.drawImageAt(g, 4000, rect[0] + (rect[2] / 3) * 2 - 15, rect[1] + (rect[3] >> 1));
		}
		g.setColor(0xffffff);
		g.drawString("\u5F00", rect[0] + rect[2] / 3, rect[1] + (rect[3] - Layout.lineHeight >> 1), Graphics.HCENTER | Graphics.TOP);
		g.drawString("\u5173", rect[0] + (rect[2] / 3) * 2, rect[1] + (rect[3] - Layout.lineHeight >> 1),
				Graphics.HCENTER | Graphics.TOP);
		rect = IconDrawer.getRect((short) 0, (short) 10);
		int outlineColorB, fillColorB;
		if (optionCursor[0] == 1) {
			fillRectFromArray(g, rect, 0x3a4e8b);
			outlineColorB = 0xffffff;
			fillColorB = 0x6a3900;
		} else {
			outlineColorB = 0;
			fillColorB = 0xffffff;
		}
		drawSlotFrame(g, rect);
		GameUtils.drawShadowedString(g, optionLabels[1], rect[0] + 10, rect[1] + (rect[3] - Layout.lineHeight >> 1), Graphics.LEFT | Graphics.TOP, fillColorB,
				outlineColorB);
		rect = IconDrawer.getRect((short) 0, (short) 12);
		if (GameWorld.panelOpen) {
			IconDrawer.drawImageAt(g, 4000, rect[0] + rect[2] / 3 - 15, rect[1] + (rect[3] >> 1));
		} else {
			IconDrawer.drawImageAt(g, 4000, rect[0] + (rect[2] / 3) * 2 - 15, rect[1] + (rect[3] >> 1));
		}
		g.setColor(0xffffff);
		g.drawString("\u5F00", rect[0] + rect[2] / 3, rect[1] + (rect[3] - Layout.lineHeight >> 1), Graphics.HCENTER | Graphics.TOP);
		g.drawString("\u5173", rect[0] + (rect[2] / 3) * 2, rect[1] + (rect[3] - Layout.lineHeight >> 1),
				Graphics.HCENTER | Graphics.TOP);
		rect = IconDrawer.getRect((short) 0, (short) 2);
		int outlineColorC, fillColorC;
		if (optionCursor[0] == 2) {
			fillRectFromArray(g, rect, 0x3a4e8b);
			outlineColorC = 0xffffff;
			fillColorC = 0x6a3900;
		} else {
			outlineColorC = 0;
			fillColorC = 0xffffff;
		}
		drawSlotFrame(g, rect);
		GameUtils.drawShadowedString(g, optionLabels[2], rect[0] + (rect[2] - g.getFont().stringWidth(optionLabels[2]) >> 1),
				rect[1] + (rect[3] - Layout.lineHeight >> 1), Graphics.LEFT | Graphics.TOP, fillColorC, outlineColorC);
	}

	/**
	 * Game-menu input. When the exit animation finishes, the menu is popped, screen state 4 is set
	 * and the back buffer is released. A confirm replaces the menu with the chosen screen: rows
	 * 0..3 open 3, 23, 24 and 9. A back key starts the exit animation and restarts the music from
	 * time 0.
	 */
	public static final void updateGameMenu() {
		if (pendingExit && IconDrawer.isComplete(5, 4)) {
			pendingExit = false;
			popScreen();
			GameWorld.setScreenState((byte) 4);
			KeyState.reset();
			closeScreenCanvas();
		}
		int key = moveCursor(menuCursor);
		byte menuOption = menuCursor[0];
		if (key == -1) {
			switch (menuOption) {
			case 0:
				popScreen();
				pushScreen(3);
				break;

			case 1:
				popScreen();
				pushScreen(23);
				break;

			case 2:
				popScreen();
				pushScreen(24);
				break;

			case 3:
				popScreen();
				pushScreen(9);
				break;
			}
			KeyState.reset();
		} else if (key == -2) {
			pendingExit = true;
			if (GameWorld.soundOn && (GameWorld.player != null)) {
				try {
					GameWorld.player.setMediaTime(0L);
				} catch (Exception ignored) {}
				GameUtils.startPlayer(GameWorld.player);
			}
		}
	}

	/**
	 * Loads each HUD image only when it is still null; later calls keep the existing images.
	 */
	public static final void loadHudImages() {
		if (hpImage == null) {
			hpImage = GameUtils.loadImage("hp");
		}
		if (hpBgImage == null) {
			hpBgImage = GameUtils.loadImage("hpbg");
		}
		if (mpImage == null) {
			mpImage = GameUtils.loadImage("mp");
		}
		if (mpBgImage == null) {
			mpBgImage = GameUtils.loadImage("mpbg");
		}
		if (rangeImage == null) {
			rangeImage = GameUtils.loadImage("range");
		}
		if (bRangeImage == null) {
			bRangeImage = GameUtils.loadImage("brange");
		}
		if (expImage == null) {
			expImage = GameUtils.loadImage("exp");
		}
	}

	public static final int getScreenId() {
		return screenId;
	}

	/**
	 * Moves gridCursor over a 3x3 grid of cells 0..8 with wraparound. Up from 1 gives 7, down from
	 * 7 gives 1, left from 0 gives 8 and right from 8 gives 0. Key 8192 returns to the game menu.
	 */
	public static final void updateDirectionPad() {
		if (KeyState.isPressedOrNone(1)) {
			if (gridCursor - 3 >= 0) {
				gridCursor -= 3;
			} else
				gridCursor = (byte) ((gridCursor + 9) - 3);
		} else if (KeyState.isPressedOrNone(2)) {
			if (gridCursor < 6) {
				gridCursor += 3;
			} else
				gridCursor = (byte) ((gridCursor + 3) % 9);
		} else if (KeyState.isPressedOrNone(4)) {
			if (gridCursor > 0) {
				gridCursor--;
			} else
				gridCursor = 8;
		} else if (KeyState.isPressedOrNone(8)) {
			if (gridCursor < 8) {
				gridCursor++;
			} else
				gridCursor = 0;
		}
		if (KeyState.isPressedOrNone(8192)) {
			popScreen();
			popScreen();
			pushScreen(14);
			KeyState.reset();
		}
	}

	/**
	 * Puts the save screen back on slot 0 with no dialog flags and rereads the labels of records 1
	 * and 2.
	 */
	public static final void resetSaveFlags() {
		selectedSlot = 0;
		overwritePending = false;
		saveErrorShown = false;
		saveBlocked = false;
		saveSucceeded = false;
		loadSlotText(1);
		loadSlotText(2);
	}

	/**
	 * Save screen input, with the same dialog gating as the load screen. A confirm saves to record
	 * selectedSlot + 1 only when saveFlags[60] is 0: an empty slot is saved at once, while a used
	 * one first asks to overwrite. A successful save rereads that slot's label. A back key pops
	 * the screen and restores GameWorld.savedState.
	 */
	public static final void updateArchive() {
		if (saveSucceeded) {
			if (dialogResult > 0)
				saveSucceeded = false;
		} else if (saveBlocked) {
			if (dialogResult > 0)
				saveBlocked = false;
		} else if (overwritePending) {
			// The overwrite is accepted by result 1 or 3; result 2 drops it without saving.
			if ((dialogResult == 1) || (dialogResult == 3)) {
				if (GameWorld.saveSlotData("LW_RMS_GAME", selectedSlot + 1)) {
					loadSlotText(selectedSlot + 1);
					overwritePending = false;
					saveSucceeded = true;
					showDialog("\u4fdd\u5b58\u6210\u529f\uff01", "\u786e\u5b9a", null, 0);
				} else {
					overwritePending = false;
					saveErrorShown = true;
					showDialog("\u4fdd\u5b58\u65f6\u51fa\u73b0\u9519\u8bef\uff01", "\u786e\u8ba4",
							null, 0);
				}
			} else if (dialogResult == 2)
				overwritePending = false;
		} else if (saveErrorShown) {
			if (dialogResult > 0)
				saveErrorShown = false;
		} else {
			if (KeyState.isPressedOrNone(8)) {
				GameUtils.marqueeCounter = 0;
				GameUtils.marqueeOffset = 0;
				selectedSlot = 1;
				KeyState.reset();
			}

			if (KeyState.isPressedOrNone(4)) {
				GameUtils.marqueeCounter = 0;
				GameUtils.marqueeOffset = 0;
				selectedSlot = 0;
				KeyState.reset();
			}

			if (KeyState.isPressedOrNone(20480)) {
				if (GameWorld.saveFlags[60] == 0) {
					if (GameWorld.slotUsed[selectedSlot]) {
						overwritePending = true;
						showDialog("\u662f\u5426\u8986\u76d6\u5b58\u6863\uff1f", "\u8986\u76d6",
								"\u53d6\u6d88", 0);
					} else if (GameWorld.saveSlotData("LW_RMS_GAME", selectedSlot + 1)) {
						loadSlotText(selectedSlot + 1);
						saveSucceeded = true;
						showDialog("\u4fdd\u5b58\u6210\u529f\uff01", "\u786e\u5b9a", null, 0);
					} else {
						saveErrorShown = true;
						showDialog("\u4fdd\u5b58\u65f6\u51fa\u73b0\u9519\u8bef\uff01", "\u786e\u8ba4",
								null, 0);
					}
				} else {
					saveBlocked = true;
					showDialog("\u5f53\u524d\u65e0\u6cd5\u4fdd\u5b58\u8bb0\u5f55\uff01", "\u786e\u8ba4", null,
							0);
				}
				KeyState.reset();
			} else if (KeyState.isPressedOrNone(8192) || KeyState.isPressedOrNone(32768)) {
				popScreen();
				GameWorld.setScreenState(GameWorld.savedState);
			}
		}
	}

	/**
	 * Allocates a fresh 240x320 image on each call and takes its Graphics for the draw helpers
	 * that use backGraphics.
	 */
	public static final void createBackBuffer() {
		backBuffer = Image.createImage(240, 320);
		backGraphics = backBuffer.getGraphics();
	}

	public static final void releaseBackBuffer() {
		backBuffer = null;
		backGraphics = null;
	}

	private static final void stopMedia() {
		GameUtils.stopPlayer(GameWorld.player);
	}

	/**
	 * Draws frames 0..20 of panel 8 into backGraphics, so a back buffer must exist, then binds the
	 * hero and formats its stats.
	 */
	private static final void openStatusScreen() {
		drawRowRange(8, 0, 20);
		refreshStatus();
	}

	private static void refreshStatus() {
		setPlayer(GameWorld.hero);
		updateInfoTexts();
	}

	/**
	 * Only key 4096, the left page mask, leaves this screen, back to the game menu.
	 */
	private static final void updateStatus() {
		if (KeyState.isPressedOrNone(4096)) {
			popScreen();
			pushScreen(14);
		}

	}

	/**
	 * Draws frames 0..8 of panel 9 into the back buffer and puts the four-row cursor on row 0.
	 */
	private static final void enterSkillScreen() {
		drawRowRange(9, 0, 8);
		initCursor(skillCursor, 4, 1);
	}

	/**
	 * Vertical moves (-4 and -5) restart IconDrawer's animations; key 4096 goes back to the game
	 * menu.
	 */
	private static final void updateSkillScreen() {
		int key = moveCursor(skillCursor);
		if ((key == -4) || (key == -5)) {
			IconDrawer.restartAnimations();
		}
		if (KeyState.isPressedOrNone(4096)) {
			popScreen();
			pushScreen(14);
		}
	}

	/**
	 * Binds the hero for spendPoints and the stat reads, and puts the six-row cursor on row 0.
	 */
	private static void enterSkillUpgrade() {
		setPlayer(GameWorld.hero);
		initCursor(subCursor, 6, 1);
	}

	/**
	 * Spends points on the row under subCursor. Holding 20480 repeats the spend on every call with
	 * a growing amount: the request resets to 1 when the key is not held and rises by one per held
	 * call, so held calls ask for 2, 3, 4 and so on. Any of the four hint flags blocks input until
	 * dialogResult turns positive.
	 */
	private static void updateSkillUpgrade() {
		if (!noPointsShown && !maxReachedShown && !upgradedShown && !notLearnedShown) {
			if (KeyState.isHeld(20480))
				skillPoints++;
			else
				skillPoints = 1;

			int key = moveCursor(subCursor);
			skillChoice = subCursor[0];
			if (key == -2) {
				popScreen();
				pushScreen(14);
				return;
			}
			if ((key == -1) || KeyState.isHeld(20480)) {
				switch (skillChoice) {
				case 0: {
					if (player.stats[48] >= player.stats[49]) {
						maxReachedShown = true;
						showDialog("已经到达技能上限", "确定", "", 0);
					} else {
						// If fewer points were available, only those are applied and a hint opens.
						// A level-up on the same call opens its own dialog, replacing the first,
						// while both flags stay set.
						int spent = spendPoints(skillPoints);
						if (skillPoints != spent) {
							skillPoints = spent;
							noPointsShown = true;
							showDialog("没有足够的技能点", "确定", "", 0);
						}
						if (player.addHpExp(skillPoints)) {
							upgradedShown = true;
							showDialog("技能提升一级", "确定", "", 0);
						}
						break;
					}
					break;
				}
				case 1: {
					if (player.stats[50] >= player.stats[51]) {
						maxReachedShown = true;
						showDialog("已经到达技能上限", "确定", "", 0);
					} else {
						int spent = spendPoints(skillPoints);
						if (skillPoints != spent) {
							skillPoints = spent;
							noPointsShown = true;
							showDialog("没有足够的技能点", "确定", "", 0);
						}
						if (player.addMpExp(skillPoints)) {
							upgradedShown = true;
							showDialog("技能提升一级", "确定", "", 0);
						}
						break;
					}
					break;
				}
				case 2:
				case 3:
				case 4:
				case 5: {
					// Same remap as drawStatsPage: rows 2, 3, 4 and 5 use Hero.skillIds 2, 3, 0
					// and 1.
					int idx = skillChoice - 2;
					if (idx == 3) {
						idx = 1;
					} else if (idx < 2) {
						idx += 2;
					} else {
						idx = 0;
					}
					int skillId = Hero.skillIds[idx];
					if (!AnimTable.isLearned(skillId)) {
						notLearnedShown = true;
						showDialog("技能还未学习", "确定", "", 0);
					} else if (AnimTable.isMaxed(skillId)) {
						maxReachedShown = true;
						showDialog("已经到达技能上限", "确定", "", 0);
					} else {
						int spent = spendPoints(skillPoints);
						if (skillPoints != spent) {
							skillPoints = spent;
							noPointsShown = true;
							showDialog("没有足够的技能点", "确定", "", 0);
						}
						// Points build up in stats[skillId + 54]; on reaching the cost, the
						// surplus goes back through addGold and the skill levels up. Example: 14
						// stored and 3 added give 17 against a cost of 15, so 2 are returned.
						player.stats[skillId + 54] += skillPoints;
						int value = player.stats[skillId + 54];
						int cost = AnimTable.getCost(skillId, 16);
						if (value >= cost) {
							player.addGold(value - cost);
							AnimTable.upgradeSkill((byte) skillId);
							upgradedShown = true;
							showDialog("技能提升一级", "确定", "", 0);
						}
						break;
					}
					break;
				}
				}
			}
		} else if (dialogResult > 0) {
			noPointsShown = false;
			maxReachedShown = false;
			upgradedShown = false;
			notLearnedShown = false;
		}
	}

}
