/*
 * Holds one inventory item: its id, stack count, rank, combat stats and required level, plus a
 * base type derived from the id. Low ids read their stats from Codes.itemTable; other items get
 * explicit values. The category and subtype getters decode ids beyond the name table as packed
 * values. A static helper turns device key codes into keypad numbers.
 */
import javax.microedition.lcdui.Canvas;

public class ItemEntry
{
  /**
   * With the default -1 no range in setBaseType matches, so baseType stays -1 as well.
   */
  public short itemId = -1;
  public byte count = 1;
  public byte rank = 1;
  public byte baseType = -1;
  public byte requiredLevel = 1;
  public int power;
  public int defense;
  public int speed;
  public int luck;
  public int extraBonus;

  public ItemEntry() {
  }
  public ItemEntry(short itemId, byte count) {
    this.itemId = itemId;
    this.count = count;
    setBaseType();
    // Only ids below 59 read power (column 3), defense (column 4) and required level (column 10);
    // higher ids keep power 0 and required level 1.
    if (this.itemId < 59)
    {
      this.power = Codes.itemTable[this.itemId][3];
      this.defense = Codes.itemTable[this.itemId][4];
      this.requiredLevel = (byte)Codes.itemTable[this.itemId][10];
      this.speed = 0;
      this.luck = 0;
      this.extraBonus = 0;
    }
  }

  public ItemEntry(short itemId, byte count, byte rank, int power, int defense, int speed, int luck, int extraBonus, byte requiredLevel)
  {
    this.itemId = itemId;
    this.count = count;
    this.rank = rank;

    this.power = power;
    this.defense = defense;
    this.speed = speed;
    this.luck = luck;
    this.extraBonus = extraBonus;
    this.requiredLevel = requiredLevel;
    setBaseType();
  }

  private void setBaseType() {
    // Maps an id to the first id of its group. The first ten groups also own a high range of
    // packed ids, so 300 (in 256–309) and 9 both give 6. Ids in no range, such as 94–201 or above
    // 732, keep the current baseType.
    if (((this.itemId >= 0) && (this.itemId <= 5)) || ((this.itemId >= 202) && (this.itemId <= 255)))
    {
      this.baseType = 0;
    }
    else if (((this.itemId >= 6) && (this.itemId <= 11)) || ((this.itemId >= 256) && (this.itemId <= 309)))
    {
      this.baseType = 6;
    }
    else if (((this.itemId >= 12) && (this.itemId <= 17)) || ((this.itemId >= 310) && (this.itemId <= 363)))
    {
      this.baseType = 12;
    }
    else if (((this.itemId >= 18) && (this.itemId <= 23)) || ((this.itemId >= 364) && (this.itemId <= 417)))
    {
      this.baseType = 18;
    }
    else if (((this.itemId >= 24) && (this.itemId <= 28)) || ((this.itemId >= 418) && (this.itemId <= 462)))
    {
      this.baseType = 24;
    }
    else if (((this.itemId >= 29) && (this.itemId <= 34)) || ((this.itemId >= 463) && (this.itemId <= 516)))
    {
      this.baseType = 29;
    }
    else if (((this.itemId >= 35) && (this.itemId <= 40)) || ((this.itemId >= 517) && (this.itemId <= 570)))
    {
      this.baseType = 35;
    }
    else if (((this.itemId >= 41) && (this.itemId <= 46)) || ((this.itemId >= 571) && (this.itemId <= 624)))
    {
      this.baseType = 41;
    }
    else if (((this.itemId >= 47) && (this.itemId <= 52)) || ((this.itemId >= 625) && (this.itemId <= 678)))
    {
      this.baseType = 47;
    }
    else if (((this.itemId >= 53) && (this.itemId <= 58)) || ((this.itemId >= 679) && (this.itemId <= 732)))
    {
      this.baseType = 53;
    }
    else if ((this.itemId >= 59) && (this.itemId <= 62))
    {
      this.baseType = 59;
    }
    else if ((this.itemId >= 63) && (this.itemId <= 66))
    {
      this.baseType = 63;
    }
    else if ((this.itemId >= 67) && (this.itemId <= 69))
    {
      this.baseType = 67;
    }
    else if ((this.itemId >= 70) && (this.itemId <= 72))
    {
      this.baseType = 70;
    }
    else if ((this.itemId >= 73) && (this.itemId <= 78))
    {
      this.baseType = 73;
    }
    else if ((this.itemId >= 79) && (this.itemId <= 81))
    {
      this.baseType = 79;
    }
    else if ((this.itemId >= 82) && (this.itemId <= 93))
      this.baseType = 82;
  }

  /**
   * Orders by descending id with null first. A null first argument or a larger first id gives -1,
   * a smaller first id gives 1, and equal ids or two nulls give 0.
   */
  public static byte compareById(ItemEntry first, ItemEntry second)
  {
    if ((first == null) || (second == null)) {
      if ((first == null) && (second != null)) return -1;
      if ((first != null) && (second == null)) return 1;
      return 0;
    }

    if (first.itemId > second.itemId) return -1;
    if (first.itemId < second.itemId) return 1;

    return 0;
  }

  /**
   * Ids inside the name table are their own category. Larger ids are read as 200 + 9 × category +
   * subtype, so id 215 with rank 6 gives (215 − 6 − 200) / 9 = 1.
   */
  public final short getCategory() {
    if ((this.itemId >= 0) && (this.itemId < Strings.itemNames.length)) return this.itemId;
    return (short)((this.itemId - this.rank - 200) / 9);
  }

  /**
   * Packed ids give their remainder, so 215 gives (215 − 200) % 9 = 6, the same rank getCategory
   * subtracted.
   */
  public final byte getSubtype()
  {
    if ((this.itemId >= 0) && (this.itemId < Strings.itemNames.length)) return this.rank;
    return (byte)((this.itemId - 200) % 9);
  }

  /**
   * Negative codes -1 to -5 map to 2, 8, 4, 6 and 5, so they act like those digits. Any code not
   * listed, KEY_NUM0 included, is returned unchanged.
   */
  public static int mapCode(int keyCode)
  {
    switch (keyCode) {
    case Canvas.KEY_NUM1:
      return 1;
    case Canvas.KEY_NUM2:
      return 2;
    case Canvas.KEY_NUM3:
      return 3;
    case Canvas.KEY_NUM4:
      return 4;
    case Canvas.KEY_NUM5:
      return 5;
    case Canvas.KEY_NUM6:
      return 6;
    case Canvas.KEY_NUM7:
      return 7;
    case Canvas.KEY_NUM8:
      return 8;
    case Canvas.KEY_NUM9:
      return 9;
    case Canvas.KEY_STAR:
      return 12;
    case Canvas.KEY_POUND:
      return 14;
    case -8:
      return 13;
    case -7:
      return 11;
    case -6:
      return 10;
    case -5:
      return 5;
    case -4:
      return 6;
    case -3:
      return 4;
    case -2:
      return 8;
    case -1:
      return 2; }
    return keyCode;
  }
}
