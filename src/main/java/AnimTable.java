/**
 * Static tables of the hero's four skills (ids 0..3, bound to keys through Hero.skillIds) and the
 * maps from equipment and drug columns to Hero.stats indices. Skill levels are 0-based, 0..2; the
 * menus show a learned skill one higher, as "n/3".
 */
public final class AnimTable {
	private static final int MAX_LEVEL = 2;

	/**
	 * Per skill id: { level, learned (1 or 0) }. Hero.save writes it and Hero.load replaces it, so
	 * every row must exist. Skills 0 (rage, key 9), 1 (key 1) and 2 (key 3) start learned; skill 3
	 * (key 7) does not, and nothing in the game learns it.
	 */
	public static short[][] skillStates;

	static {
		reset();
	}

	/**
	 * [skill][level] = { cost, attack (field 11), cooldown in seconds (field 13), points paid to
	 * reach this level (field 16) }. Skill 0 costs rage (stats[44], at most 100), the others MP
	 * (stats[6], 150 at level 1).
	 */
	private static final short[][][] skills = {
			{ { 40, 60, 5, 0 }, { 40, 80, 5, 50 }, { 40, 100, 4, 100 } },
			{ { 20, 45, 3, 0 }, { 25, 60, 3, 50 }, { 30, 75, 2, 100 } },
			{ { 30, 55, 4, 0 }, { 35, 70, 4, 60 }, { 40, 85, 3, 120 } },
			{ { 40, 70, 6, 0 }, { 45, 90, 5, 80 }, { 50, 110, 5, 150 } } };

	private static final String[] skillNames = { "狂怒斩", "旋风斩", "烈火击", "雷霆击" };

	/**
	 * [slot][level - 1] = { intensity, duration in seconds }. Rows 0..2 are the attacker's slow
	 * (percent of speed), poison (HP per second) and stun, levels from stats[12..14]. Rows 3..5
	 * are added from the receiver's stats[15..17]; they are negative, a resistance, and never
	 * take a level-1 intensity below 0.
	 */
	public static final short[][][] effectLevels = {
			{ { 20, 2 }, { 30, 3 }, { 40, 4 }, { 50, 5 } },
			{ { 4, 3 }, { 8, 4 }, { 12, 5 }, { 16, 6 } },
			{ { 0, 1 }, { 0, 2 }, { 0, 2 }, { 0, 3 } },
			{ { -5, -1 }, { -10, -1 }, { -10, -2 }, { -15, -2 } },
			{ { -1, -1 }, { -2, -1 }, { -3, -2 }, { -3, -2 } },
			{ { 0, -1 }, { 0, -1 }, { 0, -2 }, { 0, -2 } } };

	/**
	 * Equipment stat index -> Hero.stats index, -1 for none: 1 attack, 2 defence, 4 max HP, 5 speed,
	 * 6 max MP, 7 crit, 12 HP regen, 13 resistance (Hero adds it to stats 15, 16, 17 and 24), 14/15/17
	 * slow/poison/stun level and 18/19/21 their chances.
	 */
	public static final short[] statKeys = { -1, 8, 9, -1, 5, 2, 7, 36, -1, -1, -1, -1, 34, 24, 12, 13, -1,
			14, 18, 19, -1, 20, -1, -1, -1, -1 };

	/**
	 * Drug column -> Hero.stats index, -1 for none: 1 HP, 2 MP, 3 attack, 4 defence, 5 gold, 6 HP
	 * shard, 7 MP shard. Column 0 is the type, 9 the count and 11 the goods flag.
	 */
	public static final short[] statIndex = { -1, 4, 6, 8, 9, 11, 46, 47, -1, -1, -1, -1, -1 };

	private static int column(int field) {
		switch (field) {
		case 11:
			return 1;
		case 13:
			return 2;
		case 16:
			return 3;
		default:
			return -1;
		}
	}

	/** The starting rows of every new game. */
	public static final void reset() {
		skillStates = new short[][] { { 0, 1 }, { 0, 1 }, { 0, 1 }, { 0, 0 } };
	}

	public static final boolean hasSkill(int skillId) {
		return skillId >= 0 && skillId < skillStates.length && isLearned(skillId);
	}

	public static final short getLevel(int skillId) {
		return skillStates[skillId][0];
	}

	public static final boolean isLearned(int skillId) {
		return skillStates[skillId][1] != 0;
	}

	public static final boolean isMaxed(int skillId) {
		return getLevel(skillId) >= MAX_LEVEL;
	}

	public static final short skillCost(byte skillId) {
		return skills[skillId][getLevel(skillId)][0];
	}

	/**
	 * The field at the skill's current level; 0 for a field the table does not hold.
	 */
	public static final int statValue(int skillId, int field) {
		int col = column(field);
		return col < 0 ? 0 : skills[skillId][getLevel(skillId)][col];
	}

	/**
	 * The field at the next level, 0 when the skill is maxed.
	 */
	public static final int getCost(int skillId, int field) {
		return getCost(skillId, 0, field);
	}

	/**
	 * The field levelsBack levels below the next one, or 0 outside the table. On a maxed skill,
	 * levelsBack 1 gives the last level's cost, which the stats page shows as a full bar.
	 */
	public static final int getCost(int skillId, int levelsBack, int field) {
		int level = getLevel(skillId) + 1 - levelsBack;
		int col = column(field);
		return (col < 0 || level < 0 || level > MAX_LEVEL) ? 0 : skills[skillId][level][col];
	}

	/**
	 * Row i of the skills screen shows skill i + 1, and the last row skill 0.
	 */
	public static final String getTitle(byte row) {
		return skillNames[(row + 1) & 3];
	}

	/**
	 * The caller has already refunded the points above the cost through addGold, so the progress
	 * in stats[skillId + 54] starts over at 0.
	 */
	public static final void upgradeSkill(byte skillId) {
		skillStates[skillId][0]++;
		GameWorld.hero.stats[skillId + 54] = 0;
	}
}
