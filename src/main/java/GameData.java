/**
 * Static item tables: drugs (Drug.produce) and equipment (Equipment.create), with their names and
 * the equipment's paint states.
 */
public final class GameData {
	/** Marks an equipment stat as unset; Hero and Equipment.describe skip it. */
	private static final short UNSET = -32768;

	/**
	 * One row per drug id, 13 columns: 0 type (0 potion, 1 pill, 7 shard, 9 pickup), 1 HP, 2 MP,
	 * 3 attack, 4 defence, 5 gold, 6 HP shard, 7 MP shard, 8 unused, 9 count, 10 unused, 11 goods
	 * flag, 12 unused. AnimTable.statIndex maps the columns to Hero.stats.
	 */
	public static final short[][] drugTable = {
			{ 0, 100, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0 },
			{ 7, 0, 0, 0, 0, 0, 1, 0, 0, 1, 0, 0, 0 },
			{ 1, 0, 0, 2, 0, 0, 0, 0, 0, 1, 0, 0, 0 },
			{ 0, 0, 60, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0 },
			{ 7, 0, 0, 0, 0, 0, 0, 1, 0, 1, 0, 0, 0 },
			{ 1, 0, 0, 0, 2, 0, 0, 0, 0, 1, 0, 0, 0 },
			{ 9, 20, 0, 0, 0, 10, 0, 0, 0, 1, 0, 0, 0 },
			{ 9, 0, 0, 0, 0, 50, 0, 0, 0, 1, 0, 0, 0 } };

	public static final String[] drugNames = { "金疮药", "血之碎片", "力量丹", "回气丹", "气之碎片", "金刚丹",
			"战利品", "功勋令" };

	/**
	 * One row per equipment typeId, indexed by equipment stat (see AnimTable.statKeys); column 0 is
	 * the kind, 0..7, that picks Equipment.attrSlots and elementTable. Speed (5) stays unset: Hero
	 * adds it to stats[37] but caps and removes it on stats[2].
	 */
	public static final short[][] equipStats = {
			{ 0, 10, 0, 0, 40, UNSET, 0, 0, 0, 0, 0, 0, 1 },
			{ 2, 0, 8, 0, 30, UNSET, 20 } };

	public static final String[] equipNames = { "青铜剑", "皮甲" };

	/** Three element values per kind 0..7; none of the kinds has any. */
	public static final short[][] elementTable = new short[8][];

	/**
	 * Per typeId, four entries (animation index 0, 2, 4, 3) of { paint slot, alternative, variant }
	 * handed to Hero.setEffect, or null. Each animation set has one state, so the slot is 0.
	 */
	public static final short[][][] sprites = {
			{ { 0, 0, 0 }, null, null, null },
			{ { 0, 0, 0 }, null, null, null } };

	public static final short[][][] spritesAlt = {
			{ { 0, 0, 0 }, null, null, null },
			{ { 0, 0, 0 }, null, null, null } };

	/** Equipment stat names, indexed as in equipStats (describe reads 1, 2, 4, 5, 6, 7, 12). */
	public static final String[] statNames = { "类型", "攻击", "防御", "", "生命", "速度", "魔法", "暴击", "", "", "",
			"", "回复" };

	public static final String[] typeNames = { "武器", "护甲" };
}
