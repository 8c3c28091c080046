/*
 * Runs the player character on top of Actor. Each update, chooseAction reads keys into a pending
 * request (nextState for the state, nextExtra for the facing). The per-state handlers onIdle,
 * onState1, onAttack and updateAttack then turn that request into setState calls. Skills pass
 * through useSkill's flag, lock, cooldown and cost checks, and melee hits go through attackNearby,
 * which also builds rage. Level, relic and drug bonuses are added to and removed from the numbered
 * stats array. The inventories are serialized by save in a fixed order that load reads back in the
 * same sequence.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Hero extends Actor {
	/**
	 * Frame and tick pair that paint advances for animation 47 of animSets[1] while levelUpFlag is
	 * set; once both entries come back as 0 the flag is cleared.
	 */
	public short[] levelUpFrameState;
	public boolean levelUpFlag;
	public boolean strengthened;
	/**
	 * Static, so it applies to every Hero. It blocks skills in useSkill, attacks in onIdle and
	 * onAttack, and stops onChanged from switching the animation index. save writes it last.
	 */
	public static boolean locked;
	public int stage;
	public int extraLevel;
	/**
	 * Cycles from 0 to comboLength - 1 on key 2048. It becomes extraByte for a normal attack and
	 * selects the combo icon in drawSkillBar.
	 */
	public byte comboIndex;
	public byte comboLength;
	/**
	 * Animation-set ids indexed by the weapon index in stats[42]; switchWeapon copies the chosen
	 * one into attrs[6].
	 */
	public static short weaponIds[] = { 1, 1, 1, 1, 1 };
	public static short[][] slotRects;
	/**
	 * Row is the state in attrs[3]; the entry is (variant << 2) + facing, so every four entries
	 * cover the four facings of one variant. For example, state 5 with extraByte 4 and facing 1
	 * reads entry 17, which is 48.
	 */
	public static final short animFrames[][] = { { 0, 0, 1, 2 }, { 3, 3, 4, 5 }, { 0, 0, 1, 2 }, { 0, 0, 1, 2 }, { 3, 3, 4, 5 }, { 9, 9, 10, 11, 12, 12, 13, 14, 15, 15, 16, 17, 18, 18, 19, 20, 48, 48, 49, 50, 21, 21, 22, 23, 24, 24, 25, 26, 27, 27, 28, 29 }, { 31, 31, 32, 33, 34, 34, 35, 36 }, { 0, 0, 1, 2 }, { 40, 40, 41, 42 }, { 6, 6, 7, 8 }, new short[0], new short[0], new short[0], new short[0], new short[0], new short[0], { 37, 37, 38, 39 } };
	/**
	 * Frame state for the one-shot animation whose id is kept in stats[43].
	 */
	private short[] pendingFrameState = new short[2];
	public static boolean expBoost = false;
	/**
	 * Per-slot countdowns. When one reaches 0 in tickSummons, the matching summons entry is
	 * applied and dropped; 0 means the slot is idle.
	 */
	private static int[] summonTimers = new int[5];
	private static Drug[] summons = new Drug[5];
	/**
	 * Key masks scanned in order by findSkillSlot; mask i fires the skill held in skillIds[i].
	 */
	public static final int[] KEYMASK_TABLE = new int[] { 256, 512, 32, 64 };
	/**
	 * Bindings from key slot to drug; removeItem sets an entry back to -1 when its drug leaves the
	 * basket.
	 */
	public static int[] keySlots = new int[4];
	public Equipment[] equipment;
	/**
	 * The static baskets are shared by every Hero instance and hold 60 entries each; load refills
	 * them in place.
	 */
	public static Equipment[] relics = new Equipment[60];
	public static final Drug[] items = new Drug[60];
	/**
	 * Loop bound used by findItems, so it must not exceed items.length.
	 */
	public static int itemCapacity = 60;
	public static Object[] goods = new Object[60];
	public static int goodsCapacity = 60;
	/**
	 * effectFront is the write position in effectQueue and moves in steps of 5, wrapping to 0 at
	 * 15, so the queue holds three afterimage records.
	 */
	private byte effectCount;
	private byte effectFront;
	public int tick;
	/**
	 * Skill id per bar slot, with -1 for an empty slot; drawSkillBar and findSkillSlot read it by
	 * the same slot index.
	 */
	public static int[] skillIds = new int[] { 3, 0, 1, 2 };
	/**
	 * Pixel width of the state-6 frames of the current animation set, used by setState(9) to size
	 * one grid step.
	 */
	public int stepDistance;
	/**
	 * While true, setState remaps 0 to 12, 1 to 13 and 9 to 14.
	 */
	private boolean autoMode;
	/**
	 * Set in onAttack when the attack key is requested again mid-attack; at animation end it
	 * decides between chaining another hit and returning to state 0. Every setState clears it.
	 */
	public boolean attackFinished=false;
	/**
	 * Effect animation per buff slot, drawn by drawEffects while that slot's timer runs; -1 draws
	 * nothing.
	 */
	public static final short[] skillEffectIds = new short[] { -1, -1, -1, -1 };
	/**
	 * Hit type of the last attacker frame. onHurt walks until blocked for type 2 and jumps for any
	 * other type.
	 */
	public static byte hitType = 0;
	/**
	 * Records of five shorts: frame, animation state, x, y and facing. A first short of -1 marks
	 * an empty record.
	 */
	private short[] effectQueue;
	/**
	 * Per buff slot: frame state, remaining ticks, delay ticks and the five bonuses that endSkill
	 * subtracts.
	 */
	public short[][] skillFrameStates;
	public short[] skillTimers;
	public short[] skillDelays;
	public short[][] skillBonus;
	/**
	 * Indexed by skill id, set by useSkill and counted down once per update.
	 */
	private int[] skillCooldowns;
	public boolean waiting;
	/**
	 * The request for this update, with -1 meaning none; update and chooseAction reset it before
	 * reading keys.
	 */
	private short nextState;
	private short nextExtra;

	/**
	 * Stores the weapon index, swaps in that weapon's animation set and recomputes the animation
	 * index. paintParams is nulled before the slots are re-applied, so setEffect rebuilds its
	 * table from the new set rather than editing the old one.
	 */
	private void switchWeapon(int weaponIndex) {
		stats[42] = weaponIndex;
		attrs[6] = weaponIds[weaponIndex];
		onChanged();
		paintParams = null;
		for (int i = 0; i < equipment.length; i++) {
			if (equipment[i] != null && equipment[i].slotData != null) {
				updateSlot(equipment[i].slotData);
			}
		}
	}

	/**
	 * Checks run in order and each failure returns early: map flag 16384 shows a message, locked
	 * is silent, then cooldown, weapon type and cost. Only after all pass is the cost paid and the
	 * matching nextState (5, 6, 7 or 10) queued for onIdle or onAttack to start.
	 */
	private void useSkill(int slot) {
		if (!AnimTable.hasSkill(slot)) {
			return;
		}
		if (hasFlag(16384))
			addFloatText(-1, "当前地图不能攻击");
		if (hasFlag(16384) || locked) {
			return;
		}
		if (skillCooldowns[slot] > 0) {
			addFloatText(-1, "技能未就绪");
			return;
		}
		// With getWeaponType returning 0, only slots 0 to 3 pass this test.
		if (slot / 4 != getWeaponType()) {
			addFloatText(-1, "当前不能使用这个技能");
			return;
		}
		// Slot 0 is paid from rage in stats[44], which hits build up; the other slots are paid
		// from mana in stats[6].
		if (slot == 0 && stats[44] < AnimTable.skillCost((byte) slot)) {
			addFloatText(0, "怒气不足");
			return;
		}
		if (slot != 0 && stats[6] < AnimTable.skillCost((byte) slot)) {
			addFloatText(0, "魔法不足");
			return;
		}
		// Cooldown in ticks is the skill's stat 13 times 1000 / frameRate. For example, a value of
		// 3 at frameRate 50 gives 3 * 20 = 60 ticks; the short cast truncates anything above
		// 32767.
		cooldown = (short) (AnimTable.statValue((byte) slot, 13) * (1000L / GameWorld.frameRate));
		// The current facing is kept as the requested facing, so the skill starts without turning.
		nextExtra = attrs[15];
		switch (slot) {
		case 0:
			nextState = 5;
			stats[44] -= AnimTable.skillCost((byte) slot);
			break;
		case 1:
			nextState = 6;
			stats[6] -= AnimTable.skillCost((byte) slot);
			break;
		case 2:
			nextState = 7;
			stats[6] -= AnimTable.skillCost((byte) slot);
			break;
		case 3:
			nextState = 10;
			stats[6] -= AnimTable.skillCost((byte) slot);
			break;
		default:
			break;
		}
		// slot is the skill id, the same index that drawSkillBar reads for shading.
		skillCooldowns[slot] = cooldown;
	}

	/**
	 * Rects 0 to 3 are the skill slots, taken from icon group 3 entries 6 to 9; rect 4, from entry
	 * 16, holds the combo icon. This must run before drawSkillBar.
	 */
	public static final void loadSlotRects() {
		slotRects = new short[5][4];
		for (int i = 0; i < slotRects.length - 1; i++) {
			slotRects[i] = IconDrawer.getRect(3, i + 6);
		}
		slotRects[4] = IconDrawer.getRect((short) 3, (short) 16);
	}

	private void clearEffectQueue() {
		for (int i = 0; i < effectQueue.length; i++) {
			effectQueue[i] = -1;
		}
	}

	/**
	 * The invincibility flag 4096 belongs only to buff slot 3. Undoing the bonuses also sets
	 * stats[39] to 0, which stops the afterimage trail that paint draws while stats[39] is 2.
	 */
	public final void endSkill(int i) {
		if (i == 3 && hasFlag(4096)) {
			clearFlag(4096);
			addFloatText(0, "无敌效果结束");
		}
		if (skillTimers[i] >= 0) {
			skillTimers[i] = 0;
			stats[36] -= skillBonus[i][4];
			stats[37] -= skillBonus[i][3];
			stats[2] -= skillBonus[i][2];
			stats[8] -= skillBonus[i][0];
			stats[9] -= skillBonus[i][1];
			stats[39] = 0;
		}
	}

	/**
	 * stats[48] is the HP upgrade level and stats[49] its cap; -1 means capped. Level 0 costs 500
	 * and level 2 costs 2500.
	 */
	public final int getHpLevelCost() {
		return stats[48] >= stats[49] ? -1 : stats[48] * 1000 + 500;
	}

	/**
	 * Same scheme for MP using stats[50] and stats[51]: 800, 1500, 2200 for levels 0 to 2.
	 */
	public final int getMpLevelCost() {
		return stats[50] >= stats[51] ? -1 : stats[50] * 700 + 800;
	}

	public final void resetCombo() {
		comboLength = 2;
	}

	public final int getGold() {
		return stats[11];
	}

	public final void applyEquipment() {
		tickEquipment(equipment);
	}

	public final int getWeaponType() {
		return 0;
	}

	/**
	 * Every 25th call adds stats[34] HP and stats[35] MP, which setLevel sets. At level 3 that is
	 * 8 HP and 6 MP per 25 ticks.
	 */
	public final void tickRegen() {
		tick++;
		if (tick % 25 == 0) {
			changeHp(stats[34]);
			changeMp(stats[35]);
		}
	}

	public final void updateStepDistance() {
		stepDistance = Actor.totalFrameWidth(attrs[6], 6);
	}

	/**
	 * autoMode is set before setState(0), so the call is remapped to state 12. Nothing changes
	 * unless the animation has just reset.
	 */
	public final void enableAuto() {
		if (isAnimReset()) {
			autoMode = true;
			setState((short) 0);
		}
	}

	public final void disableAuto() {
		if (isAnimReset()) {
			autoMode = false;
			setState((short) 0);
		}
	}

	/**
	 * Returns 0 when placed, 1 when the basket is full or the given slot is taken, and -1 when
	 * item is null. Index -1 takes the first empty slot. The slot is written back into the item so
	 * removeItem can find it without searching.
	 */
	public final byte putItem(Object[] slots, Object item, int index) {
		int result = -1;
		if (item != null) {
			if (index == -1) {
				for (int j = 0; j < slots.length; j++) {
					if (slots[j] == null) {
						slots[j] = item;
						if (item instanceof Drug) {
							((Drug) item).index = (short) j;
						} else if (item instanceof Equipment) {
							((Equipment) item).index = (short) j;
						}
						return 0;
					}
				}
				return 1;
			}
			if (slots[index] == null) {
				slots[index] = item;
				if (item instanceof Drug) {
					((Drug) item).index = (short) index;
				} else if (item instanceof Equipment) {
					((Equipment) item).index = (short) index;
				}
				result = 0;
			} else {
				result = 1;
			}
		}
		return (byte) result;
	}

	/**
	 * Returns 2 for a null relic and 1 when there is no room; the do-while(false) only provides a
	 * break for early exits. After the relic leaves equipment, every remaining piece is removed
	 * and re-applied, so the caps in applyRelicStats and the floors in removeRelicStats run again
	 * against the new totals. HP and MP are then clamped to their possibly lower maximums.
	 */
	public final int unequipRelic(Equipment relic, int index) {
		int result = 0;
		do {
			if (relic == null) {
				result = 2;
				break;
			}
			// Free space is checked first, but putItem with a fixed index can still fail when that
			// slot is taken, which is why its result is checked too.
			if (countFreeSpace(relics) <= 0) {
				result = 1;
				break;
			}
			if (putItem(relics, relic, index) == 1) {
				result = 1;
				break;
			}
			relic.equipped = false;
			removeRelicStats(relic);
			for (int j = 0; j < equipment.length; j++) {
				if (equipment[j] != null && equipment[j] == relic) {
					equipment[j] = null;
				}
			}
			for (int j = 0; j < equipment.length; j++) {
				if (equipment[j] != null) {
					Equipment piece = equipment[j];
					removeRelicStats(piece);
					applyRelicStats(piece);
				}
			}
			switchWeapon(getBasketBonus(equipment));
			applyEquipment();
			if (stats[4] > stats[5]) {
				stats[4] = stats[5];
			}
			if (stats[6] > stats[7]) {
				stats[6] = stats[7];
			}
		} while (false);
		return result;
	}

	/**
	 * Only drug types 0, 1, 7, 9, 10 and 11 apply stats; type 12 only shows text, and any other
	 * type returns 2. Each of the 13 drug stats is skipped when it is Integer.MIN_VALUE or 0, and
	 * AnimTable.statIndex maps its position to a stats index (-1 meaning none).
	 */
	public final int useDrug(Drug drug) {
		switch (drug.getStat(0)) {
		case 0:
		case 1:
		case 7:
		case 9:
		case 10:
		case 11:
			for (int i = 0; i < 13; i++) {
				if (drug.getStat(i) != Integer.MIN_VALUE) {
					short statIndex = AnimTable.statIndex[i];
					if (statIndex != -1 && drug.getStat(i) != 0) {
						switch (statIndex) {
						case 4:
							changeHp(drug.getStat(i));
							strengthened = true;
							addFloatText(0, new StringBuffer().append("体力+ ").append(drug.getStat(i)).toString());
							break;
						case 6:
							changeMp(drug.getStat(i));
							addFloatText(0, new StringBuffer().append("气力+ ").append(drug.getStat(i)).toString());
							strengthened = true;
							break;
						case 8:
							addFloatText(0, new StringBuffer().append("攻击+ ").append(drug.getStat(i)).toString());
							stats[statIndex] += drug.getStat(i);
							break;
						case 9:
							addFloatText(0, new StringBuffer().append("防御+ ").append(drug.getStat(i)).toString());
							stats[statIndex] += drug.getStat(i);
							break;
						case 11:
							addFloatText(0, new StringBuffer().append("功勋+ ").append(drug.getStat(i)).toString());
							stats[statIndex] += drug.getStat(i);
							break;
						// Fragments count to four: at stats[46] = 3, one more fragment resets it
						// to 0, raises max HP by 100 and refills HP. Case 47 does the same for MP.
						case 46:
							stats[statIndex]++;
							addFloatText(0, new StringBuffer().append("血之碎片+ ").append(stats[statIndex]).append("/4").toString());
							if (stats[statIndex] >= 4) {
								stats[statIndex] = 0;
								stats[5] += 100;
								stats[4] = stats[5];
							}
							break;
						case 47:
							stats[statIndex]++;
							addFloatText(0, new StringBuffer().append("气之碎片+ ").append(stats[statIndex]).append("/4").toString());
							if (stats[statIndex] >= 4) {
								stats[statIndex] = 0;
								stats[7] += 100;
								stats[6] = stats[7];
							}
							break;
						default:
							stats[statIndex] += drug.getStat(i);
							break;
						}
					}
				}
			}
			break;
		case 12:
			addFloatText(0, "策书 ");
			break;
		default:
			System.out.println("WARN:XHero->useDrug(): drug's type is invalidation!");
			return 2;
		}
		return 0;
	}

	public final int countEmptySlots(Object[] slots) {
		int empty = 0;
		for (int j = 0; j < slots.length; j++) {
			if (slots[j] == null) {
				empty++;
			}
		}
		return empty;
	}

	/**
	 * Allocates a fresh 58-entry stats array, takes base values from attrs 16 to 20 and sets -1
	 * markers. setLevel(1, true) must come after the allocation because it adds level-1 attack and
	 * defence onto zeroed entries and sets HP/MP to 300/150. stats[43] = -1 means no pending
	 * one-shot animation.
	 */
	@Override
	public final void onReset() {
		stats = new int[58];
		stats[2] = attrs[16];
		stats[37] = attrs[19];
		attrs[15] = attrs[15];
		stats[10] = 0;
		stats[3] = attrs[17];
		stats[21] = attrs[18];
		stats[29] = -1;
		stats[30] = -1;
		stats[31] = -1;
		stats[32] = -1;
		stats[28] = -1;
		stats[33] = -1;
		stats[34] = 0;
		stats[35] = 0;
		stats[36] = 5;
		stats[41] = 100;
		stats[12] = 0;
		stats[13] = 0;
		stats[14] = 0;
		stats[18] = 0;
		stats[19] = 0;
		stats[20] = 0;
		stats[15] = 0;
		stats[16] = 0;
		stats[17] = 0;
		stats[25] = 0;
		stats[23] = 0;
		stats[24] = 0;
		stats[44] = 100;
		stats[45] = 100;
		stats[51] = 3;
		stats[49] = 3;
		stats[45] = 100;
		setLevel((short) 1, true);
		clearEffectQueue();
		stats[38] = attrs[20];
		stats[39] = 0;
		stats[40] = 15;
		stats[42] = 0;
		stats[43] = -1;
	}

	/**
	 * The first call fills paintParams from copyStates of the current animation set. If attrs[6]
	 * is -1 and there is no table, the call does nothing. paint passes the table to
	 * drawWithStates.
	 */
	public final void setEffect(int stateIndex, int alternative, int variant) {
		if (paintParams == null && attrs[6] != -1) {
			paintParams = GameWorld.animSets[attrs[6]].copyStates();
		}
		if (paintParams != null) {
			// The alternative goes in the high byte and the variant in the low byte. For example, 2
			// and 5 give 0x0205.
			paintParams[stateIndex] = (short) (alternative << 8 | variant & 0xFF);
		}
	}

	/**
	 * effectQueue holds three five-short afterimage records; the skill arrays hold four buff
	 * slots.
	 */
	public Hero() {
		this.levelUpFrameState = new short[2];
		this.comboLength = 2;
		this.equipment = new Equipment[6];
		this.effectFront = 0;
		this.autoMode = false;
		this.effectQueue = new short[15];
		this.skillFrameStates = new short[4][2];
		this.skillTimers = new short[4];
		this.skillDelays = new short[4];
		this.skillBonus = new short[4][5];
		this.skillCooldowns = new int[4];
	}

	/**
	 * Reads exactly what save writes, in the same order; any change to one needs the same change
	 * to the other. The static baskets, summons and AnimTable.skillStates are overwritten, so
	 * loading affects every Hero. A marker byte of 0 or more means a paintParams table follows.
	 */
	@Override
	public final void load(DataInputStream dis) throws Exception {
		this.attrs = GameUtils.readShortArray(dis);
		this.stats = GameUtils.readIntArray(dis);
		this.tick = dis.readInt();
		readItems(relics, dis);
		readItems(items, dis);
		readItems(goods, dis);
		readItems(this.equipment, dis);
		if (dis.readByte() >= 0) {
			this.paintParams = GameUtils.readShortArray(dis);
		}
		this.comboLength = dis.readByte();
		AnimTable.skillStates = GameUtils.readShortArray2D(dis);
		// Clears every summon slot before the timers and ids are read back.
		reloadSummons();
		summonTimers = GameUtils.readIntArray(dis);
		for (int i = 0; i < summons.length; i++) {
			short id = dis.readShort();
			if (id >= 0) {
				summons[i] = Drug.produce(id);
			} else {
				summons[i] = null;
			}
		}
		for (int i = 0; i < this.slotActive.length; i++) {
			this.slotActive[i] = dis.readBoolean();
			this.slotTimers[i] = dis.readInt();
			this.slotSaved[i] = dis.readShort();
		}
		this.skillFrameStates = GameUtils.readShortArray2D(dis);
		this.skillTimers = GameUtils.readShortArray(dis);
		this.skillDelays = GameUtils.readShortArray(dis);
		this.skillBonus = GameUtils.readShortArray2D(dis);
		this.skillCooldowns = GameUtils.readIntArray(dis);
		locked=dis.readBoolean();
	}

	/**
	 * The paintParams marker is 1 or -1. Summons are stored only by typeId and rebuilt with
	 * Drug.produce on load.
	 */
	@Override
	public final void save(DataOutputStream dos) throws Exception {
		GameUtils.writeShortArray(this.attrs, dos);
		GameUtils.writeIntArray(this.stats, dos);
		dos.writeInt(this.tick);
		writeItems(relics, dos);
		writeItems(items, dos);
		writeItems(goods, dos);
		writeItems(this.equipment, dos);
		if (this.paintParams != null) {
			dos.writeByte(1);
			GameUtils.writeShortArray(this.paintParams, dos);
		} else {
			dos.writeByte(-1);
		}
		dos.writeByte(this.comboLength);
		GameUtils.writeShortArray2D(AnimTable.skillStates, dos);
		GameUtils.writeIntArray(summonTimers, dos);
		for (int i = 0; i < summons.length; i++) {
			if (summons[i] != null) {
				dos.writeShort(summons[i].typeId);
			} else {
				dos.writeShort(-1);
			}
		}
		for (int i = 0; i < this.slotActive.length; i++) {
			dos.writeBoolean(this.slotActive[i]);
			dos.writeInt(this.slotTimers[i]);
			dos.writeShort(this.slotSaved[i]);
		}
		GameUtils.writeShortArray2D(this.skillFrameStates, dos);
		GameUtils.writeShortArray(this.skillTimers, dos);
		GameUtils.writeShortArray(this.skillDelays, dos);
		GameUtils.writeShortArray2D(this.skillBonus, dos);
		GameUtils.writeIntArray(this.skillCooldowns, dos);
		dos.writeBoolean(locked);
	}

	/**
	 * Each slot icon is 2500 + skill id, and the combo icon is 2500 + skillIds[0] + comboIndex +
	 * 1.
	 */
	public final void drawSkillBar(Graphics g) {
		GameUtils.fillRectArray(g, slotRects[4], 0);
		IconDrawer.drawIconAt(g, 2500 + skillIds[0] + comboIndex + 1, slotRects[4]);
		for (int i = 0; i < skillIds.length; i++) {
			if (skillIds[i] != -1 && AnimTable.hasSkill(skillIds[i])) {
				IconDrawer.drawIconAt(g, 2500 + skillIds[i], slotRects[i]);
				if (skillCooldowns[skillIds[i]] > 0) {
					// The full cooldown is recomputed the same way useSkill does; a total of 0 or
					// less skips the shading to avoid dividing by zero.
					int total = (int) (AnimTable.statValue(skillIds[i], 13) * (1000L / GameWorld.frameRate));
					if (total <= 0) {
						continue;
					}
					// Shade height is remaining * (h - 4) / total, ending at the inner bottom
					// edge. With h = 24, remaining 15 and total 60, the shade is 5 px tall,
					// starting 17 px below the slot top.
					int remaining = skillCooldowns[skillIds[i]];
					// shade the cooldown part of the slot from the top
					GameUtils.fillRectDirectArray(g, new short[] { (short) (slotRects[i][0] + 2), (short) (slotRects[i][1] + 2 + (slotRects[i][3] - 4) - ((slotRects[i][3] - 4) * remaining) / total), (short) (slotRects[i][2] - 4), (short) ((remaining * (slotRects[i][3] - 4)) / total) }, -1879048192);
				}
			}
			// Slots whose skill does not belong to the current weapon type are dimmed.
			if (skillIds[i] / 5 != getWeaponType()) {
				GameUtils.fillRectDirectArray(g, slotRects[i], Integer.MIN_VALUE);
			}
		}
	}

	/**
	 * Draw order: the pending one-shot animation, then the afterimage trail while stats[39] is 2,
	 * then the buff effects (behind the body under flag 4096, in front of it otherwise), then the
	 * level-up animation on top.
	 */
	@Override
	public final void paint(Graphics g, int camX, int camY) {
		if (stats[43] >= 0) {
			AnimationSet set = GameWorld.animSets[1];
			set.advanceFrame((short) stats[43], this.pendingFrameState);
			if (pendingFrameState[0] == 0 && pendingFrameState[1] == 0) {
				stats[43] = -1;
			} else {
				set.drawFrames(g, stats[43], pendingFrameState[0], camX, camY, false);
			}
		}
		if (stats[39] == 2) {
			effectCount++;
			// Each paint appends the current frame and world position. With three records, the
			// fourth paint overwrites the oldest, so the trail shows the last three frames.
			this.effectQueue[effectFront + 0] = super.attrs[7];
			this.effectQueue[effectFront + 1] = this.animState[0];
			this.effectQueue[effectFront + 2] = super.attrs[8];
			this.effectQueue[effectFront + 3] = super.attrs[9];
			this.effectQueue[effectFront + 4] = super.attrs[15];
			effectFront += 5;
			if (effectFront == this.effectQueue.length) {
				effectFront = 0;
			}
			for (int i = 0; i < this.effectQueue.length; i += 5) {
				if (this.effectQueue[i] != -1) {
					// Positions are stored in world coordinates and shifted by Camera at draw
					// time, so older records stay where they were drawn.
					GameWorld.animSets[super.attrs[6]].drawWithStates(g, this.effectQueue[i + 0], this.effectQueue[i + 1], this.effectQueue[i + 2] - Camera.getCamX(), this.effectQueue[i + 3] - Camera.getCamY(), this.effectQueue[i + 4] == 1, this.paintParams);
				}
			}
		}
		if (hasFlag(4096)) {
			drawEffects(g, camX, camY);
		}
		super.paint(g, camX, camY);
		if (!hasFlag(4096)) {
			drawEffects(g, camX, camY);
		}
		if (this.levelUpFlag) {
			AnimationSet levelUpSet = GameWorld.animSets[1];
			levelUpSet.advanceFrame((short) 47, this.levelUpFrameState);
			if (levelUpFrameState[0] == 0 && levelUpFrameState[1] == 0) {
				this.levelUpFlag = false;
			} else {
				levelUpSet.drawFrames(g, 47, levelUpFrameState[0], camX, camY, false);
			}
		}
	}

	/**
	 * Bonuses are halved when the relic sits in equipment[2] and its stat 0 is 0; integer division
	 * turns 7 into 3. -32768 marks an absent stat. Index 5 caps stats[37] at 15, indexes 14, 15
	 * and 17 cap at 4, 18, 19 and 21 cap at 100, and 13 is added to four stats at once.
	 */
	public final void applyRelicStats(Equipment relic) {
		int divisor = 1;
		for (int i = 0; i < GameData.equipStats[relic.typeId].length; i++) {
			if (relic != null && relic == equipment[2] && relic.getStat(0) == 0) {
				divisor = 2;
			}
			if (relic.getStat(i) == -32768) {
				continue;
			}
			switch (i) {
			case 5:
				stats[37] += relic.getStat(i) / divisor;
				if (stats[37] > 15) {
					stats[37] = 15;
				}
				if (stats[AnimTable.statKeys[i]] > 15) {
					stats[AnimTable.statKeys[i]] = 15;
				}
				continue;
			case 14:
			case 15:
			case 17:
				stats[AnimTable.statKeys[i]] += relic.getStat(i) / divisor;
				if (stats[AnimTable.statKeys[i]] > 4) {
					stats[AnimTable.statKeys[i]] = 4;
				}
				continue;
			case 18:
			case 19:
			case 21:
				stats[AnimTable.statKeys[i]] += relic.getStat(i) / divisor;
				if (stats[AnimTable.statKeys[i]] > 100) {
					stats[AnimTable.statKeys[i]] = 100;
				}
				continue;
			case 13:
				stats[17] += relic.getStat(i) / divisor;
				stats[15] += relic.getStat(i) / divisor;
				stats[16] += relic.getStat(i) / divisor;
				stats[24] += relic.getStat(i) / divisor;
				continue;
			default:
				if (AnimTable.statKeys[i] != -1) {
					stats[AnimTable.statKeys[i]] += (short) relic.getStat(i) / divisor;
				}
				continue;
			}
		}
	}

	/**
	 * Only one level's attack and defence bonus is ever held in stats: unless newCharacter is
	 * true, the old level's share is subtracted first. Level n gives attack 30 + 5(n-1), defence
	 * 10 + 4(n-1) and an exp requirement of 10 + 5(n-1). Going from 1 to 2 nets +5 attack. HP and
	 * MP are refilled.
	 */
	public final void setLevel(short level, boolean newCharacter) {
		int index = (short) (level - 1);
		if (!newCharacter) {
			int oldIndex = stats[0] - 1;
			stats[8] -= oldIndex * 5 + 30;
			stats[9] -= oldIndex * 4 + 10;
		} else {
			stats[4] = 300;
			stats[5] = 300;
			stats[6] = 150;
			stats[7] = 150;
		}
		stats[34] = index * 2 + 4;
		stats[35] = index * 2 + 2;
		stats[8] += index * 5 + 30;
		stats[9] += index * 4 + 10;
		stats[26] = index * 5 + 10;
		stats[0] = (index + 1);
		stats[4] = stats[5];
		stats[6] = stats[7];
	}

	/**
	 * Reads basket.length records, so reader and writer must use arrays of the same length. Tag 0
	 * is empty, 1 is a drug and 2 is equipment, each followed by a typeId and the object's own
	 * data; an unknown tag leaves the slot as it was.
	 */
	public final void readItems(Object[] basket, DataInputStream dis) throws Exception {
		for (int i = 0; i < basket.length; i++) {
			switch (dis.readByte()) {
			case 0:
				basket[i] = null;
				break;
			case 1:
				Drug drug = Drug.produce(dis.readShort());
				drug.read(dis);
				basket[i] = drug;
				break;
			case 2:
				Equipment equipment = Equipment.create(dis.readShort());
				equipment.readFrom(dis);
				basket[i] = equipment;
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Writes the tag and typeId format that readItems expects.
	 */
	public final void writeItems(Object[] basket, DataOutputStream dos) throws Exception {
		for (int i = 0; i < basket.length; i++) {
			if (basket[i] != null) {
				if (basket[i] instanceof Drug) {
					dos.writeByte(1);
					dos.writeShort(((Drug) basket[i]).typeId);
					((Drug) basket[i]).write(dos);
				} else if (basket[i] instanceof Equipment) {
					dos.writeByte(2);
					dos.writeShort(((Equipment) basket[i]).typeId);
					((Equipment) basket[i]).writeTo(dos);
				}
			} else {
				dos.writeByte(0);
			}
		}
	}

	/**
	 * Uses the slot index stored by putItem instead of searching. A drug also loses its index and
	 * any key binding. An object that is neither type prints an error and leaves the basket
	 * unchanged.
	 */
	public final void removeItem(Object[] basket, Object obj) {
		short index;
		if (obj instanceof Drug) {
			index = ((Drug) obj).index;
		} else if (obj instanceof Equipment) {
			index = ((Equipment) obj).index;
		} else {
			System.out.println("error >> deleteFromBasket(Object[] goods,Object obj)想删除一个不知道什么类型的东西");
			return;
		}
		if (basket[index] instanceof Drug) {
			((Drug) basket[index]).index = -1;
			if (((Drug) basket[index]).keySlot != -1) {
				keySlots[((Drug) basket[index]).keySlot] = -1;
			}
		}
		basket[index] = null;
	}

	/**
	 * getBasketBonus returns 0, so the weapon index is always 0. Slot 2 asks for direction 2 and
	 * every other slot for direction 0.
	 */
	public final void tickEquipment(Equipment[] equipment) {
		int weaponIndex = getBasketBonus(equipment);
		for (int i = 0; i < equipment.length; i++) {
			if (equipment[i] == null) {
				continue;
			}
			int direction = 0;
			if (i == 0) {
				direction = 0;
			} else if (2 == i) {
				direction = 2;
			}
			short[] sprites = equipment[i].getSprite(weaponIndex, direction);
			if (sprites != null) {
				updateSlot(sprites);
			}
		}
	}

	@Override
	public final boolean receiveAttack(Bullet bullet) {
		// Hits are accepted only in these states, and never while GameWorld.inputLocked is set.
		if (attrs[3] == 0 || attrs[3] == 12 || attrs[3] == 1 || attrs[3] == 13 || attrs[3] == 14 || attrs[3] == 9 || attrs[3] == 3 || attrs[3] == 5) {
			if (GameWorld.inputLocked) {
				return false;
			}
			return super.receiveAttack(bullet);
		}
		return false;
	}

	@Override
	public final boolean takeHitFrom(Actor attacker) {
		boolean damageDealt = false;
		// Skill attacks (state 5 with extraByte 4 to 7) ignore incoming hits.
		if (attrs[3] == 5 && (extraByte == 4 || extraByte == 5 || extraByte == 6 || extraByte == 7)) {
			return false;
		}
		switch (attrs[3]) {
		case 0:
		case 1:
		case 3:
		case 5:
		case 9:
		case 12:
		case 13:
		case 14:
			// Bit 0x1000 of attrs[2] skips the damage and reaction but still grants rage and
			// returns true.
			if ((attrs[2] & 0x1000) != 4096) {
				int harm = super.calcDamage(attacker.stats[8], stats[9]);
				if (harm > 0) {
					super.addFloatText(harm, null);
				}
				// Under flag 128 the hero enters state 8 without knockback; otherwise it turns to
				// the attacker's facing and enters hurt state 6 with the attacker's hit type.
				if (hasFlag(128)) {
					setState((short) 8);
				} else {
					super.facingDir = attacker.attrs[15];
					hitType = (byte) attacker.getFrameHitType();
					if (hitType == 2) {
						System.out.println("22");
					}
					super.setActionWith(attacker, hitType);
					setState((short) 6);
					super.applyEffectsFrom(attacker);
				}
			}
			stats[44]++;
			stats[44] = Math.min(stats[44], stats[45]);
			damageDealt = true;
			break;
		default:
			break;
		}
		return damageDealt;
	}

	/**
	 * Handles states 9 and 14. An attack request interrupts the step, the hero turns to any
	 * requested facing, and with no request it returns to idle once the animation resets. At each
	 * frame end it moves through the range that setState(9) stored in timer and extra.
	 */
	public final void updateAttack() {
		animTick++;
		switch (nextState) {
		case 3:
			if (!hasFlag(16384)) {
				extraByte = comboIndex;
				setState((short) 5);
			}
			break;
		default:
			break;
		}
		if (nextExtra != -1 && attrs[15] != nextExtra) {
			setFacing(nextExtra);
		}
		if (nextState == -1 && isAnimReset()) {
			setState((short) 0);
		}
		if (isFrameEnd()) {
			tryMove(attrs[15], getFrameStep(), timer, extra);
			if (hasAttackFlag()) {
				dirty = attackNearby();
			}
		}
		if (attrs[3] != 9 && attrs[3] != 14) {
			return;
		}
	}

	public final void exitOnAnimReset() {
		if (isAnimReset()) {
			setState((short) 0);
		}
	}

	/**
	 * Loops so that one large gain can raise several levels. At level 1 with 25 exp: 10 is spent
	 * to reach level 2 (need 15), then 15 to reach level 3, leaving 0. At 45 the level is not
	 * incremented but exp is still spent. Returns the last level reached, or -1.
	 */
	public final int checkLevelUp() {
		int newLevel = -1;
		while (stats[10] >= stats[26] && stats[26] > 0) {
			stats[10] -= stats[26];
			newLevel = (short) stats[0];
			if (newLevel < 45) {
				addFloatText(0, new StringBuffer().append("升至").append(++newLevel).append("级").toString());
				levelUpFlag = true;
			} else {
				addFloatText(0, "已升至最高45等级");
			}
			setLevel((short) newLevel, false);
			levelUpFlag = true;
			stats[27]++;
		}
		return newLevel;
	}

	/**
	 * A target counts only if it has flag 8, its type has bit 1 set in actorFlags, it has neither
	 * flag 128 nor 256, it has a non-empty rect inside Camera.viewRect, and its own takeHitFrom
	 * accepts the hit.
	 */
	public final boolean attackNearby() {
		boolean hit = false;
		short[] attackRect = getBounds();
		for (int i = 0; i < GameWorld.actorCount; i++) {
			Actor target = GameWorld.actors[GameWorld.actorOrder[i]];
			if (target != null && target.hasFlag(8) && (GameWorld.classFlags[target.attrs[0]] & 1) == 1 && !target.hasFlag(128) && !target.hasFlag(256)) {
				short[] targetRect = target.getBoundsAtPos();
				// A target with a zero-width or zero-height rect is skipped.
				boolean intersects = (targetRect[0] != targetRect[2] && targetRect[1] != targetRect[3]) ? true : false;
				if (intersects && GameUtils.rectsIntersect(attackRect, targetRect) && GameUtils.isPointInRectCorners(target.getX(), target.getY(), Camera.viewRect) && target.takeHitFrom(this)) {
					if (target instanceof ChaserSprite) {
						// A ChaserSprite is given the overlap of the two rects as its bounds.
						target.setBounds(GameUtils.intersectRects(attackRect, targetRect));
					}
					// A target that ends up with flag 128 after the hit grants 5 extra rage,
					// capped at stats[45].
					if (target.hasFlag(128)) {
						stats[44] += 5;
						stats[44] = Math.min(stats[44], stats[45]);
					}
					hit = true;
				}
			}
		}
		return hit;
	}

	/**
	 * Later assignments override earlier ones. The combo key sets state 11, but in states 0 and 12
	 * an attack or movement key replaces it. skillSlot is read before any state branch, and a
	 * skill fires only when no movement key produced a request.
	 */
	public final void chooseAction() {
		int slotKey;
		nextState = -1;
		nextExtra = -1;
		slotKey = findSkillSlot();
		if (KeyState.isPressedOrNone(2048)) {
			comboIndex++;
			comboIndex = (comboIndex >= comboLength) ? (byte) 0 : comboIndex;
			nextState = (short) 11;
			nextExtra = attrs[15];
		}
		switch (attrs[3]) {
		case 0:
		case 12:
			if (KeyState.isPressedOrNone(16384) || KeyState.isHeld(16384)) {
				nextState = (short) 3;
				nextExtra = attrs[15];
			} else {
				// A double tap requests state 2, which onIdle turns into a single grid step
				// (state 9). Holding the key walks (state 1), except in state 12, where holding
				// also steps. Key 1 maps to facing 2, key 2 to 3, key 4 to 0 and key 8 to 1.
				if (KeyState.isDoubleTapped(1)) {
					nextState = (short) 2;
					nextExtra = (byte) 2;
				} else if (KeyState.isDoubleTapped(2)) {
					nextState = (short) 2;
					nextExtra = (byte) 3;
				} else if (KeyState.isDoubleTapped(4)) {
					nextState = (short) 2;
					nextExtra = 0;
				} else if (KeyState.isDoubleTapped(8)) {
					nextState = (short) 2;
					nextExtra = (byte) 1;
				} else if (KeyState.isHeld(1)) {
					if (attrs[3] == 12) {
						nextState = (short) 2;
						nextExtra = (byte) 2;
					} else {
						nextState = (short) 1;
						nextExtra = (byte) 2;
					}
				} else if (KeyState.isHeld(2)) {
					if (attrs[3] == 12) {
						nextState = (short) 2;
						nextExtra = (byte) 3;
					} else {
						nextState = (short) 1;
						nextExtra = (byte) 3;
					}
				} else if (KeyState.isHeld(4)) {
					if (attrs[3] == 12) {
						nextState = (short) 2;
						nextExtra = 0;
					} else {
						nextState = (short) 1;
						nextExtra = 0;
					}
				} else if (KeyState.isHeld(8)) {
					if (attrs[3] == 12) {
						nextState = (short) 2;
						nextExtra = (byte) 1;
					} else {
						nextState = (short) 1;
						nextExtra = (byte) 1;
					}
				} else if (KeyState.isPressedOrNone(1)) {
					nextExtra = (byte) 2;
				} else if (KeyState.isPressedOrNone(2)) {
					nextExtra = (byte) 3;
				} else if (KeyState.isPressedOrNone(4)) {
					nextExtra = 0;
				} else if (KeyState.isPressedOrNone(8)) {
					nextExtra = (byte) 1;
				} else if (slotKey >= 0) {
					useSkill(slotKey);
				}
			}
			break;
		case 1:
		case 13:
			// While walking, keys 128 and 16384 both attack, and only held keys keep walking.
			if (KeyState.isPressedOrNone(128) || KeyState.isPressedOrNone(16384)) {
				nextState = (short) 3;
				nextExtra = attrs[15];
			} else {
				if (KeyState.isHeld(1)) {
					nextState = (short) 1;
					nextExtra = (byte) 2;
				} else if (KeyState.isHeld(2)) {
					nextState = (short) 1;
					nextExtra = (byte) 3;
				} else if (KeyState.isHeld(4)) {
					nextState = (short) 1;
					nextExtra = 0;
				} else if (KeyState.isHeld(8)) {
					nextState = (short) 1;
					nextExtra = (byte) 1;
				} else if (slotKey >= 0) {
					useSkill(slotKey);
				}
			}
			break;
		// During a normal attack (extraByte 0 to 3), the attack key requests 4, which onAttack
		// reads as a chain, while a direction key requests walking, which onAttack starts at once.
		case 5:
			if (KeyState.isHeld(16384) || KeyState.isPressedOrNone(16384)) {
				if (extraByte == 0 || extraByte == 1 || extraByte == 2 || extraByte == 3) {
					nextState = (short) 4;
					nextExtra = attrs[15];
				}
			}
			if (extraByte == 0 || extraByte == 1 || extraByte == 2 || extraByte == 3) {
				if (KeyState.isPressedOrNone(1)) {
					nextExtra = (byte) 2;
					nextState = (short) 1;
				} else if (KeyState.isPressedOrNone(2)) {
					nextExtra = (byte) 3;
					nextState = (short) 1;
				} else if (KeyState.isPressedOrNone(8)) {
					nextExtra = (byte) 1;
					nextState = (short) 1;
				} else if (KeyState.isPressedOrNone(4)) {
					nextExtra = 0;
					nextState = (short) 1;
				} else if (slotKey >= 0) {
					useSkill(slotKey);
				}
				// turn without restarting the current animation
				if (attrs[15] != nextExtra && nextExtra != -1) {
					short savedTick = animState[1];
					short savedFrame = animState[0];
					setFacing(nextExtra);
					animState[1] = savedTick;
					animState[0] = savedFrame;
				}
			}
			break;
		default:
			break;
		}
		// Key 16 toggles GameWorld.menuState between 0 and 1 and sets the two world flags to
		// match.
		if (KeyState.isPressedOrNone(16)) {
			GameWorld.menuState++;
			if (GameWorld.menuState > 1) {
				GameWorld.menuState = 0;
			}
			switch (GameWorld.menuState) {
			case 0:
				GameWorld.flagA = false;
				GameWorld.flagB = false;
				break;
			case 1:
				GameWorld.flagA = false;
				GameWorld.flagB = true;
				break;
			default:
				break;
			}
		}
	}

	/**
	 * States 0, 1, 3, 4, 9, 12, 13 and 14 allow movement.
	 */
	public final boolean canMove() {
		boolean movable=false;
		switch (attrs[3]) {
		case 0:
		case 1:
		case 3:
		case 4:
		case 9:
		case 12:
		case 13:
		case 14:
			movable=true;
			break;
		default:
			movable=false;
			break;
		}
		return movable;
	}

	/**
	 * During skills (extraByte 4 to 7), attack comes from stat 11 of skill extraByte - 4 instead
	 * of stats[8].
	 */
	public final int getAttack() {
		if (extraByte >= 4) {
			return AnimTable.statValue((byte) (extraByte - 4), 11);
		}
		return stats[8];
	}

	public final void reloadSummons() {
		for (int i = 0; i < summonTimers.length; i++) {
			resetSummon(i);
		}
	}

	/**
	 * Must be called once per tick. A timer reaching exactly 0 applies its summon, and the slot
	 * then stays idle until reset.
	 */
	public final void tickSummons() {
		for (int i = 0; i < summonTimers.length; i++) {
			if (summonTimers[i] > 0) {
				summonTimers[i]--;
				if (summonTimers[i] == 0) {
					summons[i].apply();
					summons[i] = null;
				}
			}
		}
	}

	/**
	 * Returns the skill id, not the bar slot, of the first pressed key whose slot is filled, or
	 * -1.
	 */
	public final int findSkillSlot() {
		for (int i = 0; i < KEYMASK_TABLE.length; i++) {
			if (KeyState.isPressedOrNone(KEYMASK_TABLE[i])) {
				if (skillIds[i] >= 0) {
					return skillIds[i];
				}
			}
		}
		return -1;
	}

	public final int countFreeSpace(Object[] slots) {
		int count = 0;
		for (int i = 0; i < slots.length; i++) {
			if (slots[i] == null) {
				count++;
			}
		}
		return count;
	}

	public final int getBasketBonus(Equipment[] equipment) {
		return 0;
	}

	/**
	 * The animation variant is extraByte in state 5, actionType in state 6, stage in state 15, and
	 * 0 otherwise.
	 */
	@Override
	public final void onChanged() {
		int set = 0;
		switch (attrs[3]) {
		case 5:
			set = extraByte;
			break;
		case 6:
			set = actionType;
			break;
		case 15:
			set = stage;
			break;
		default:
			break;
		}
		if (!locked) {
			super.setAnimIndex(animFrames[attrs[3]][(set << 2) + attrs[15]]);
		}
	}

	/**
	 * Negative ids in the stream leave the existing key binding as it is.
	 */
	public final void readSkills(DataInputStream dis) throws Exception {
		skillIds = GameUtils.readIntArray(dis);
		for (int i = 0; i < keySlots.length; i++) {
			short id = dis.readShort();
			if (id >= 0) {
				keySlots[i] = id;
			}
		}
	}

	/**
	 * Unbound keys are written as -1, which readSkills skips.
	 */
	public final void writeSkills(DataOutputStream dos) throws Exception {
		GameUtils.writeIntArray(skillIds, dos);
		for (int i = 0; i < keySlots.length; i++) {
			if (keySlots[i] != -1) {
				dos.writeShort(keySlots[i]);
			} else {
				dos.writeShort(-1);
			}
		}
	}

	/**
	 * Mirrors applyRelicStats with the same halving, but floors capped stats at 0. For index 5 it
	 * also subtracts from stats[37] and restores the base minimums from onReset (stats[2] no lower
	 * than attrs[16], stats[37] no lower than attrs[19]).
	 */
	public final void removeRelicStats(Equipment relic) {
		for (int i = 0; i < GameData.equipStats[relic.typeId].length; i++) {
			int divisor = 1;
			if (relic != null && relic == equipment[2] && relic.getStat(0) == 0) {
				divisor = 2;
			}
			if (relic.getStat(i) == -32768) {
				continue;
			}
			switch (i) {
			case 13:
				stats[17] -= relic.getStat(i) / divisor;
				stats[15] -= relic.getStat(i) / divisor;
				stats[16] -= relic.getStat(i) / divisor;
				stats[24] -= relic.getStat(i) / divisor;
				continue;
			case 5:
			case 14:
			case 15:
			case 17:
			case 18:
			case 19:
			case 21:
				// The cast applies to the stat before division, as in the default branch.
				stats[AnimTable.statKeys[i]] -= (short) relic.getStat(i) / divisor;
				if (stats[AnimTable.statKeys[i]] < 0) {
					stats[AnimTable.statKeys[i]] = 0;
				}
				if (i == 5) {
					stats[37] -= (short) relic.getStat(i) / divisor;
					if (stats[2] < attrs[16]) {
						stats[2] = attrs[16];
					}
					if (stats[37] < attrs[19]) {
						stats[37] = attrs[19];
					}
				}
				continue;
			default:
				if (AnimTable.statKeys[i] != -1) {
					stats[AnimTable.statKeys[i]] -= (short) relic.getStat(i) / divisor;
				}
				continue;
			}
		}
	}

	/**
	 * The state-9 grid range is computed before super.setState so updateAttack can use timer and
	 * extra. Skill attacks get phase 100, state 8 keeps its phase, and every other state gets 50.
	 */
	@Override
	public final void setState(short state) {
		if (autoMode) {
			switch (state) {
			case 0:
				state = 12;
				break;
			case 1:
				state = 13;
				break;
			case 9:
				state = 14;
				break;
			default:
				break;
			}
		}
		if (state == 9) {
			updateStepDistance();
			int[] range = Actor.gridRange(attrs[15], attrs[8], attrs[9], stepDistance);
			timer = range[0];
			extra = range[1];
		}
		if (state == 5 && extraByte >= 4) {
			super.setPhase((short) 100);
		} else if (state != 8) {
			super.setPhase((short) 50);
		}
		super.setState(state);
		attackFinished=false;
		dirty=true;
	}

	/**
	 * A negative data[0] means the slot has no effect to set.
	 */
	public final void updateSlot(short[] data) {
		if (data[0] >= 0) {
			setEffect(data[0], data[1], data[2]);
		}
	}

	/**
	 * Cooldowns tick every update. Input is read only when neither flag 128 nor 256 is set, bit
	 * 0x2000 of attrs[2] is clear and slotActive[2] is false. If super.update returns true it
	 * consumes the update; states 9, 10, 11 and 12 also return true, and the rest return false.
	 */
	@Override
	public final boolean update() {
		for (int i = 0; i < skillCooldowns.length; i++) {
			if (skillCooldowns[i] > 0) {
				skillCooldowns[i]--;
			}
		}
		if (!hasFlag(128) && !hasFlag(256)) {
			tickRegen();
			nextState = -1;
			if ((attrs[2] & 0x2000) != 8192 && !this.slotActive[2]) {
				chooseAction();
			}
		}
		if (super.update()) {
			return true;
		}
		switch (attrs[3]) {
		case 9:
			updateAttack();
			return true;
		case 10:
			enableAuto();
			return true;
		case 11:
			disableAuto();
			return true;
		case 12:
			onIdle();
			return true;
		case 13:
			onState1();
			break;
		case 14:
			updateAttack();
			break;
		case 16:
			exitOnAnimReset();
			break;
		default:
			break;
		}
		return false;
	}

	/**
	 * With expBoost on, gains double, so 12 becomes 24 before checkLevelUp runs.
	 */
	public final void absorbExp(Actor enemy) {
		int exp =  enemy.stats[10];
		if (expBoost) {
			exp<<=1;
		}
		stats[10] += exp;
		checkLevelUp();
	}

	/**
	 * Buff timers and delays count down here, so their durations are measured in painted frames.
	 * When a timer reaches 0, the afterimage queue is cleared and the buff's bonuses are removed.
	 */
	public final void drawEffects(Graphics g, int camX, int camY) {
		for (int i = 0; i < skillTimers.length; i++) {
			if (skillTimers[i] > 0) {
				if (skillEffectIds[i] != -1) {
					AnimationSet set = GameWorld.animSets[1];
					set.advanceFrame(skillEffectIds[i], skillFrameStates[i]);
					set.drawFrames(g, skillEffectIds[i], skillFrameStates[i][0], camX, camY, false);
				}
				skillTimers[i]--;
				if (skillTimers[i] == 0) {
					clearEffectQueue();
					endSkill(i);
				}
			}
		}
		for (int i = 0; i < skillDelays.length; i++) {
			if (skillDelays[i] > 0) {
				skillDelays[i]--;
			}
		}
	}

	/**
	 * count / 1 gives one slot per unit and rest is always 0, so 3 produces three drugs of count
	 * 1. Free space is checked only in items, even though drugs with stat 0 of 8 or stat 11 of 1
	 * go to goods. The result reflects the last placement only.
	 */
	public final boolean addItems(int drugId, int count) {
		int roundsNeed = count / 1;
		int rest = count % 1;
		if (rest != 0) {
			roundsNeed++;
		}
		if (countFreeSpace(items) < roundsNeed) {
			return false;
		}
		boolean result = false;
		for (int i = 0; i < roundsNeed; i++) {
			Drug newDrug = Drug.produce(drugId);
			if (i == roundsNeed - 1 && rest != 0) {
				newDrug.count = (short) rest;
			} else {
				newDrug.count = (short) 1;
			}
			int errorCode;
			if (newDrug.getStat(0) == 8 || newDrug.getStat(11) == 1) {
				errorCode = putItem(goods, newDrug, -1);
			} else {
				errorCode = putItem(items, newDrug, -1);
			}
			if (errorCode == 0) {
				result = true;
			} else if (errorCode == 1) {
				addFloatText(0, "没有空间了!");
				result = false;
			} else {
				result = false;
			}
		}
		return result;
	}

	/**
	 * The hero turns first. While locked, only a walk request survives, because the attack branch
	 * also returns on locked. Request 2 becomes grid step 9, and skill requests 5, 6, 7 and 10
	 * start state 5 with extraByte 4, 5, 6 and 7.
	 */
	@Override
	public final void onIdle() {
		if (nextExtra != -1 && attrs[15] != nextExtra) {
			setFacing(nextExtra);
		}
		if (locked) {
			if (nextState != 1 && nextState != 3) {
				nextState = -1;
			}
		}
		switch (nextState) {
		case 1:
			setState((short) 1);
			break;
		case 2:
			this.setState((short) 9);
			break;
		case 3: {
			if (hasFlag(16384)||locked) {
				return;
			}
			extraByte = comboIndex;
			setState((short) 5);
			break;
		}
		case 5: {
			if (hasFlag(16384)||locked) {
				return;
			}
			extraByte = 4;
			setState((short) 5);
			break;
		}
		case 6: {
			if (hasFlag(16384)||locked) {
				return;
			}
			extraByte = 5;
			setState((short) 5);
			break;
		}
		case 7: {
			if (hasFlag(16384)||locked) {
				return;
			}
			extraByte = 6;
			setState((short) 5);
			break;
		}
		case 10: {
			if (hasFlag(16384)||locked) {
				return;
			}
			extraByte = 7;
			setState((short) 5);
			break;
		}
		default:
			break;
		}
	}

	/**
	 * With no request the hero stops. Otherwise it steps once per update in its current facing
	 * after any turn.
	 */
	@Override
	public final void onState1() {
		switch (nextState) {
		case -1:
			setState((short) 0);
			break;
		case 3:
			if (!hasFlag(16384)) {
				extraByte = comboIndex;
				setState((short) 5);
			}
			break;
		// A skill that useSkill has paid for starts as it does from standing.
		case 5:
		case 6:
		case 7:
		case 10:
			onIdle();
			return;
		default:
			break;
		}
		if (attrs[3] == 1 || attrs[3] == 13) {
			if (nextExtra != -1 && attrs[15] != nextExtra) {
				setFacing(nextExtra);
			}
			super.stepInDirection(attrs[15]);
		}
	}

	@Override
	public final void onReturn() {
		super.returnToTarget();
	}

	/**
	 * A locked hero drops its request. A walk request interrupts the attack, and a paid skill
	 * request starts at once. Extra frame ticks are added only while the current swing has not
	 * hit.
	 */
	@Override
	public final void onAttack() {
		animTick++;
		if (locked) {
			nextState = -1;
		}
		if (nextState == 4 && !hasFlag(16384)) {
			attackFinished = true;
		}
		switch (nextState) {
		case 1:
			this.setState((short) 1);
			break;
		case 5:
			if (!hasFlag(16384) && !locked) {
				extraByte = 4;
				setState((short) 5);
				return;
			}
			break;
		case 6:
			if (!hasFlag(16384) && !locked) {
				extraByte = 5;
				setState((short) 5);
				return;
			}
			break;
		case 7:
			if (!hasFlag(16384) && !locked) {
				extraByte = 6;
				setState((short) 5);
				return;
			}
			break;
		case 10:
			if (!hasFlag(16384) && !locked) {
				extraByte = 7;
				setState((short) 5);
				return;
			}
			break;
		default:
			break;
		}
		if (!dirty&& getFrameExtraTicks() > 0) {
			animState[1] += getFrameExtraTicks();
		}
		if (isFrameEnd()) {
			super.stepForward();
			if (hasAttackFlag()) {
				dirty = attackNearby();
			}
		}
		if (attrs[3] == 5) {
			if (attackFinished) {
				if (isAnimReset()) {
					// The roll falls in 0 to 9, so about 70% of chained swings continue the combo.
					// A continued swing needs more than a tenth of max MP (over 15 when the max is
					// 150) and pays it unless comboIndex is 0. A failed roll restarts at the first
					// swing.
					int skillseed = Math.abs(GameUtils.random.nextInt() % 10);
					int magicCost = stats[7] / 10;
					if (skillseed < 7 && stats[6] > magicCost) {
						extraByte = comboIndex;
						if (extraByte != 0) {
							stats[6] -= magicCost;
						}
					} else {
						extraByte = 0;
					}
					setState((short) 5);
				}
			}else{
				if (isAnimReset()) {
					dirty=true;
					if (waiting) {
						waiting = false;
					}
					setState((short) 0);
				}
			}
		}
	}

	/**
	 * Movement follows the stored hit type each update. At animation end the hero goes to idle, or
	 * to state 16 if an action type was set, and both action fields are reset.
	 */
	@Override
	public final void onHurt() {
		switch (hitType) {
		case 2:
			walkUntilBlocked();
			break;
		default:
			jumpBy();
			break;
		}
		if (isAnimReset()) {
			if (actionType == 0) {
				setState((short) 0);
			} else {
				setState((short) 16);
			}
			actionType = 0;
			extraByte = 0;
		}
	}

	/**
	 * At most one upgrade per call. At level 0 the cost is 500, so 600 exp leaves 100, raises max
	 * HP by 100 and refills HP. Returns false when the cap is reached or exp falls short.
	 */
	public final boolean addHpExp(int exp) {
		boolean result = true;
		if (stats[48] >= stats[49]) {
			System.out.println(" 错误！主角hp已经满级");
			return false;
		}
		stats[52] += exp;
		if (stats[52] >= getHpLevelCost()) {
			stats[52] -= getHpLevelCost();
			stats[48] += 1;
			stats[5] += 100;
			stats[4] = stats[5];
		} else {
			result = false;
		}
		return result;
	}

	/**
	 * Same as addHpExp for MP, using stats[53] as the exp pool.
	 */
	public final boolean addMpExp(int exp) {
		boolean result = true;
		if (stats[50] >= stats[51]) {
			System.out.println(" 错误！主角mp已经满级");
			return false;
		}
		stats[53] += exp;
		if (stats[53] >= getMpLevelCost()) {
			stats[53] -= getMpLevelCost();
			stats[50] += 1;
			stats[7] += 100;
			stats[6] = stats[7];
		} else {
			result = false;
		}
		return result;
	}

	/**
	 * Returns false when the relic basket is full.
	 */
	public final boolean addRelicById(int id) {
		boolean result = false;
		Equipment relic = Equipment.create(id);
		byte errorCode = putItem(relics, relic, -1);
		if (errorCode == 0) {
			result = true;
		} else if (errorCode == 1) {
			result = false;
			addFloatText(0, "没有空间了!");
		}
		return result;
	}

	/**
	 * Gold is clamped to 0 to 999999; negative amounts subtract.
	 */
	public final boolean addGold(int gold) {
		int sum = getGold() + gold;
		sum = (sum > 999999 ? 999999 : sum < 0 ? 0 : sum);
		stats[11] = sum;
		return true;
	}

	/**
	 * goods must hold only Drug objects, because every non-null entry is cast before its type is
	 * compared.
	 */
	public final Drug[] findGoods(int type) {
		Vector buf = new Vector();
		for (int i = 0; i < goodsCapacity; i++) {
			Drug item = (Drug) goods[i];
			if (item != null && item.typeId == type) {
				buf.addElement(item);
			}
		}
		Drug[] result = new Drug[buf.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = (Drug) buf.elementAt(i);
		}
		return result;
	}

	public final Drug[] findItems(int type) {
		Vector buf = new Vector();
		for (int i = 0; i < itemCapacity; i++) {
			Drug item = items[i];
			if (item != null && item.typeId == type) {
				buf.addElement(item);
			}
		}
		Drug[] result = new Drug[buf.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = (Drug) buf.elementAt(i);
		}
		return result;
	}

	/**
	 * Sums count over every item of the type, so split stacks add up.
	 */
	public final int countItems(int type) {
		Drug[] search = findItems(type);
		int total = 0;
		for (int i = 0; i < search.length; i++) {
			total += search[i].count;
		}
		return total;
	}

	/**
	 * Skill levels live at stats[12 + skillIndex]. Level 0 gives 0, and level n reads row n - 1;
	 * this returns column 1 and getSkillValueLow returns column 0.
	 */
	public final short getSkillValueHigh(int skillIndex) {
		int level = this.stats[12 + skillIndex];
		return (level > 0) ? AnimTable.effectLevels[skillIndex][level - 1][1] : 0;
	}

	public final short getSkillValueLow(int skillIndex) {
		int level = this.stats[12 + skillIndex];
		return (level > 0) ? AnimTable.effectLevels[skillIndex][level - 1][0] : 0;
	}

	/**
	 * paint plays this animation once on animSets[1] and then resets stats[43] to -1.
	 */
	public final void setPendingFrame(int frame) {
		this.stats[43] = frame;
	}

	/**
	 * Out-of-range slots are ignored.
	 */
	public final void resetSummon(int slot) {
		if (slot < 0 || slot >= summonTimers.length) {
			return;
		}
		summonTimers[slot] = 0;
		summons[slot] = null;
	}
}
