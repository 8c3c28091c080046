/*
 * Describes one consumable item as a row of GameData.drugTable, reading that row's stat columns on
 * demand through getStat. produce builds an instance from a row id, and read and write move the
 * name, count, keySlot and index through a stream in matching order. apply either subtracts the
 * row's columns from GameWorld.hero stats or, for type 101, clears a hero flag.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class Drug
{
    /**
     * Values that column 0 of the row is compared against in isValidType.
     */
    public static final short[] validTypes = { 0, 1, 2, 3 };

    public short index;

    public short count;

    public byte keySlot;

    public short typeId;

    private Drug()
    {

    }

    /**
     * Logs and returns null for an id outside drugTable; otherwise typeId and name both index by
     * the same id, so drugNames needs at least as many entries as drugTable.
     */
    public final static Drug produce(final int id)
    {
        Drug drug;

        if (id < 0 || id >= GameData.drugTable.length)
        {
            System.out.println("error:Drug->produceDrug(int id):id is error!");
            drug = null;
        }
        else
        {
            drug = new Drug();
            drug.typeId = (short) id;
            drug.name = GameData.drugNames[id];
            // Column 9 of the row seeds count, and column 0 is used as the type by isValidType and
            // apply.
            drug.count = GameData.drugTable[drug.typeId][9];

            drug.index = -1;
            drug.keySlot = -1;
        }
        return drug;
    }

    /**
     * Reads fields in the same order write emits them; typeId is not in the stream, so the
     * instance keeps the row it already had.
     */
    public final void read(DataInputStream dis) throws Exception
    {
        name = dis.readUTF();
        count = dis.readShort();
        keySlot = dis.readByte();
        index = dis.readShort();
    }

    public final void write(DataOutputStream dos) throws Exception
    {
        dos.writeUTF(name);
        dos.writeShort(count);
        dos.writeByte(keySlot);
        dos.writeShort(index);
    }

    public final boolean isValidType()
    {
        boolean valid = false;
        for (int i = 0; i < validTypes.length; i++)
        {
            if (getStat(0) == validTypes[i])
            {
                valid = true;
            }
        }
        return valid;
    }

    /**
     * Only columns 0 to 12 are read; any other index returns Integer.MIN_VALUE, which apply treats
     * as a missing column, so getStat(13) never touches the table.
     */
    public final int getStat(int statIndex)
    {
        final int result;
        if (statIndex < 0 || statIndex >= 13)
        {
            result = Integer.MIN_VALUE;
        }
        else
        {
            result = GameData.drugTable[typeId][statIndex];
        }
        return result;
    }

    public final void apply()
    {
        switch (getStat(0))
        {
            case 0:
            case 1:
            case 2:

                // Walks the whole row, but only columns below 13 pass the getStat check, and a
                // column whose AnimTable.statIndex entry is -1 has no hero stat to change.
                for (int i = 0; i < GameData.drugTable[typeId].length; i++)
                {
                    if (getStat(i) != Integer.MIN_VALUE)
                    {
                        short perStatIndex = AnimTable.statIndex[i];
                        if (perStatIndex != -1)
                        {
                            GameWorld.hero.stats[perStatIndex] -= getStat(i);
                        }
                    }
                }
                break;
            case 101:
                GameWorld.hero.clearFlag(4096);
                GameWorld.hero.addFloatText(0, "\u65e0\u654c\u6548\u679c\u7ed3\u675f");
                break;
            default:
                break;
        }
    }

    private String name;

    // unused effect description tables
    static
    {
        int[] effectIds = { 2, 3, 4, 5, 6, 7, 8 };
        String[] effectLabels = { "\u653b+", "\u9632+", "\u547d+", "\u9b54+", "\u7ecf\u9a8c+",
                "\u63d0\u5347\u6280\u80fd", "\u6548\u679c\u6301\u7eed\u65f6\u95f4" };
        String[] effectColors = { "[/c=5666]", "[/c=1254]", "[/c=16711680]", "[/c=24828]",
                "[/c=25698]", "[/c=25698]", "[/c=5437048]" };
    }

}
