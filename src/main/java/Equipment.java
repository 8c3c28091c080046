/*
 * Builds equipment pieces from the GameData tables by type id, keeps their stat array, picks their
 * sprite frames and composes a colour-tagged description. create copies the table row, fills the
 * element bonus and resets the stack count. readFrom and writeTo use the same field order: stats,
 * name, index, then equipped. typeId, slotData and elementBonus are not part of that stream.
 * getStat returns -32768 for an index outside the array, the same value describe treats as an
 * absent stat.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class Equipment
{
    /**
     * Sized to PROP_SP_END. Slot 0 is the kind, which selects the attrSlots row in describe and
     * the alternate sprite case in getSprite.
     */
    private int[] stats;
    public short typeId;
    public String name;
    public short index;
    public boolean equipped;
    /**
     * Effect data that Hero.switchWeapon hands to updateSlot; null while the piece carries none.
     */
    public short[] slotData;

    public short[] elementBonus = null;



    /**
     * One row per kind value in stats[0], listing the stat indices that describe shows, in order.
     */
    public static final int[][] attrSlots = {
            { 1, 12, 4 },
            { 2, 4 },
            { 2, 6, 4 },
            { 2, 5, 4 },
            { 7, 4 },
            { 6, 5, 4 },
            { 1, 2, 4 },
            { 1, 12, 4 }
    };

    /**
     * Values inserted into [/c=...] tags: describe uses entry 1 for the name and values and entry
     * 0 after them.
     */
    public static final int[] colors = { 16777215, 4193351, 16385816
    };

    /**
     * Private, so instances come only from create.
     */
    private Equipment() {}

    public static final Equipment create(int typeId)
    {
        Equipment equipment = null;
        // An out-of-range id prints an error and returns null, so callers must check the result.
        if (typeId >= 0 && typeId < GameData.equipStats.length)
        {
            equipment = new Equipment();
            equipment.typeId = (short) typeId;
            equipment.name = GameData.equipNames[typeId];
            equipment.index = -1;
            equipment.stats = new int[PROP_SP_END];
            for (int i = 0; i < GameData.equipStats[equipment.typeId].length; i++)
            {
                // The PROP_SP_EX column is never copied into stats; it allocates an empty bonus
                // array instead, which also skips the element-table copy below.
                if (i == Equipment.PROP_SP_EX)
                    equipment.elementBonus = new short[3];
                else
                    equipment.stats[i] = GameData.equipStats[typeId][i];
            }
            int element = equipment.stats[0];

            // Otherwise the bonus copies the first three entries of the element table row chosen
            // by stats[0], when that row exists.
            if (equipment.elementBonus == null && GameData.elementTable[element] != null)
            {
                equipment.elementBonus = new short[3];
                System.arraycopy(GameData.elementTable[equipment.stats[0]], 0, equipment.elementBonus,
                        0, equipment.elementBonus.length);
            }
            // The stack count always starts at 0, whatever the table row holds.
            equipment.stats[PROP_SP_STACK] = 0;
            // The returned text is discarded here.
            equipment.describe(0);
        }
        else {
            System.out.println("error:Equip->ProduceEquip(int id):id is error!");
        }
        return equipment;
    }
    public final void readFrom(DataInputStream input)
            throws Exception
    {
        // Must read in exactly the order writeTo writes.
        stats = GameUtils.readIntArray(input);
        name = input.readUTF();
        index = input.readShort();
        equipped = input.readBoolean();
    }
    public final void writeTo(DataOutputStream output)
            throws Exception
    {
        GameUtils.writeIntArray(stats, output);
        output.writeUTF(name);
        output.writeShort(index);
        output.writeBoolean(equipped);
    }

    public final short[] getSprite(int animIndex, int direction)
    {
        int index = 0;
        short[][][] sprites = null;
        // The alternate sprite set is used only for direction 0, animation 2 and kind 0; every
        // other case uses GameData.sprites.
        if (direction == 0 && animIndex == 2
                && getStat(0) == 0)
            sprites = GameData.spritesAlt;
        else if (direction == 1)
            sprites = GameData.sprites;
        else
            sprites = GameData.sprites;

        // Animation indices map 2 to frame 1, 4 to 2, 3 to 3 and anything else to 0; a typeId
        // beyond the table yields null.
        switch (animIndex)
        {
            case 2:
                index = 1;
                break;
            case 4:
                index = 2;
                break;
            case 3:
                index = 3;
                break;
            default:
                index = 0;
        }
        return (typeId < sprites.length) ? sprites[typeId][index] :null;
    }
    public final String describe(int mask)
    {

        // Mask 0 uses "&" as the separator; any other mask adds none.
        String separator = "";
        if(mask == 0)
            separator="&";
        String text = "";
        text = (text + "[/c=" + colors[1] + "]" + name +
                " [/c=" + colors[0] + "]");

        int kind = getStat(0);
        for (int i = 0; i < Equipment.attrSlots[kind].length; i++)
        {
            int statIndex = Equipment.attrSlots[kind][i];
            // -32768 marks a stat the piece does not have, so it is left out of the text.
            if (stats[statIndex] == -32768)
                continue;
            switch (Equipment.attrSlots[kind][i])
            {
                // Stats 14, 15 and 17 are shown as a chance (from stats 18, 19 and 21) to add ice,
                // poison or stun damage of the given level.
                case 14:
                    text = (text + stats[18] + "%的概率附加" +
                            stats[14] + "级冰伤害" + separator);
                    break;
                case 15:
                    text = (text + stats[19] + "%的概率附加" +
                            stats[15] + "级毒伤害" + separator);
                    break;
                case 17:
                    text = (text + stats[21] + "%的概率附加" +
                            stats[17] + "级晕伤害" + separator);
                    break;
                default:
                    // Stat 4 is wrapped in separators on both sides; with mask 0 it reads "&"
                    // followed by the name, colon and coloured value, then "&".
                    if (4 == Equipment.attrSlots[kind][i])
                        text = (text + separator);
                    text += GameData.statNames[statIndex];
                    text += ":";
                    text = (text + "[/c=" + colors[1] + "]" + stats[statIndex] +
                            " [/c=" + colors[0] + "]");
                    if (4 == Equipment.attrSlots[kind][i])
                        text = (text + separator);
                    break;
            }
        }
        text += GameData.typeNames[typeId];
        return text;
    }
    public final int getStat(int index)
    {
        return (index >= 0 && index < PROP_SP_END) ?stats[index] : -32768;
    }

    public static final int PROP_SP_EX = 24;
    public static final int PROP_SP_STACK = 25;
    public static final int PROP_SP_END = 26;
}
