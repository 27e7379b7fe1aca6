/*
 * Reads numbered fee entries through ScoreCanvas.findScoreValue. Each entry holds comma-separated
 * fields: a name, a quantity, a unit name and an optional level. The constructor loads per-entry
 * levels and a four-byte counter from record 1 of a store named after the MIDlet. describeFee
 * checks an entry and builds its message; startWorker parses the names and starts a SendWorker
 * thread.
 */
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class SmsFeeStore
{
  private String storeName;
  private RecordStore store;
  private byte[] feeLevels;
  private static String[] messages = { "Ch\u1ec9 c\u1ea7n ",
      " S\u1ed1 ti\u1ec1n, c\u1ea7n thi\u1ebft \u0111\u1ec3 g\u1eedi tin nh\u1eafn ", " \u0110\u1ed3, ",
      " Gi\u00e1 ti\u1ec1n/ m\u1eb7t h\u00e0ng, kh\u00f4ng m\u1ea5t ph\u00ed li\u00ean l\u1ea1c. ",
      " Ho\u00e0n t\u1ea5t vi\u1ec7c g\u1eedi ", " \u0110\u1ed3, c\u1ea7n g\u1eedi " };
  private String itemName;
  private String unitName;
  public static boolean finished;
  private int itemIndex;
  private SendWorker worker;
  private int levelSum;
  private int quantity;
  private MIDlet midlet;
  /**
   * Shared by every instance; startWorker does nothing while it is non-null.
   */
  public static String errorMessage = null;
  public SmsFeeStore(MIDlet midlet) {
    this.midlet = midlet;
    loadRecords();
  }
  public final String describeFee(int index)
  {
    String info;
    // A missing entry gives the error string ending in 405; the malformed cases below give the one
    // ending in 406.
    if ((info = ScoreCanvas.findScoreValue("计费点_信息_" + index)) == "") {
      errorMessage = null;
      errorMessage = "错误405";
      return "错误405";
    }
    int firstComma;
    if (((firstComma = info.indexOf(",")) == -1) || (firstComma == info.length() - 1)) {
      errorMessage = null;
      errorMessage = "错误406";
      return "错误406";
    }
    int secondComma;
    if (((secondComma = info.indexOf(",", firstComma + 1)) == -1) || (secondComma == info.length() - 1)) {
      errorMessage = null;
      errorMessage = "错误406";
      return "错误406";
    }
    String qtyStr = info.substring(firstComma + 1, secondComma).trim();

    try {
      // Quantity is the second field, raised to at least 1.
      this.quantity = Math.max(1, Integer.parseInt(qtyStr));
    } catch (NumberFormatException e) {
      errorMessage = null;
      errorMessage = "错误406";
      return "错误406";
    }

    int k = 1;
    String levelStr = "1";
    int thirdComma;
    // The level is the text after the third comma; if that is absent or not a number it is 1, and
    // parsed values below 1 become 1.
    if (((thirdComma = info.indexOf(",", secondComma + 1)) == -1) || (thirdComma == info.length() - 1)) {
      levelStr = "1";
      k = 1;
    }
    else {
      levelStr = info.substring(thirdComma + 1, info.length()).trim();
      try {
        k = Math.max(1, Integer.parseInt(levelStr));
      } catch (NumberFormatException e) {
        levelStr = "1";
        k = 1;
      }
    }

    // A stored level of zero or less takes the entry's level.
    if (this.feeLevels[index] <= 0) {
      this.feeLevels[index] = (byte)k;
    }
    // For entry "Gem,5,pcs,3" with stored level 1, k is 3 and this message reports 3 − 1 = 2 and
    // the stored 1. With stored level 3 the message below reports 3 × 5 = 15.
    if ((k != 1) && (this.feeLevels[index] != k)) {
      return messages[4] + (k - this.feeLevels[index]) + messages[5] + this.feeLevels[index] + messages[2] + qtyStr + messages[3];
    }

    return messages[0] + k * this.quantity + messages[1] + levelStr + messages[2] + qtyStr + messages[3];
  }

  public final void startWorker(int index)
  {
    if (errorMessage != null) {
      return;
    }
    String info = ScoreCanvas.findScoreValue("计费点_信息_" + index);
    int comma1 = info.indexOf(",");
    // The name is the text before the first comma and the unit name the text between the second
    // and third commas, so "Gem,5,pcs,3" gives Gem and pcs.
    this.itemName = info.substring(0, comma1).trim();
    int comma2 = info.indexOf(",", comma1 + 1);
    int comma3 = info.indexOf(",", comma2 + 1);
    this.unitName = info.substring(comma2 + 1, comma3).trim();
    finished = false;
    this.itemIndex = index;
    this.worker = null;
    this.worker = new SendWorker(this);
    this.worker.start();
  }

  public final byte getLevel(int index) {
    return this.feeLevels[index];
  }

  public final boolean isWorking()
  {
    if (this.worker == null) return false;
    return this.worker.isAlive();
  }

  public final void stopWorker()
  {
    // Only drops the reference; isWorking then reports false even if the thread still runs.
    this.worker = null;
  }

  private void loadRecords()
  {
    try
    {
      this.storeName = new StringBuffer().append("~").append(this.midlet.getAppProperty("MIDlet-Name")).toString();
    }
    catch (Exception e) {
    }
    // Names longer than 8 characters keep their first 7 plus a trailing ~, so an 11-character name
    // becomes 8.
    if (this.storeName.length() > 8) {
      this.storeName = (this.storeName.substring(0, 7) + "~");
    }
    // counts the entries up to and including the first missing one
    int totalPortals = 0;
    String entry;
    do {
      entry = ScoreCanvas.findScoreValue("计费点_信息_" + totalPortals);
      totalPortals++;
    } while (entry != "");
    try
    {
      this.store = null;
      this.store = RecordStore.openRecordStore(this.storeName, true);
    }
    catch (RecordStoreException e) {
    }
    if (this.store == null) {
      return;
    }
    try
    {
      this.feeLevels = null;
      this.feeLevels = this.store.getRecord(1);
    }
    catch (RecordStoreException e) {
    }
    // A missing record, or one sized for a different entry count, is rebuilt; entries 0–2 present
    // make totalPortals 4 and an 8-byte array.
    if ((this.feeLevels == null) || (this.feeLevels.length != totalPortals + 4))
    {
      this.feeLevels = new byte[totalPortals + 4];
      for (int i = 0; i < totalPortals; i++)
      {
        String info;
        if ((info = ScoreCanvas.findScoreValue("计费点_信息_" + i)) == "")
        {
          this.feeLevels[i] = 1;
        }
        else
        {
          int lastPos = -1;
          // Steps over up to three commas and stops early at a missing or final comma; for
          // "Gem,5,pcs,3" lastPos ends at the comma before 3.
          for (int j = 2; (j >= 0) && 
            ((lastPos = info.indexOf(",", lastPos + 1)) != -1) && (lastPos != info.length() - 1); j--);
          if ((lastPos == -1) || (lastPos == info.length() - 1))
          {
            this.feeLevels[i] = 1;
          }
          else
          {
            try
            {
              this.feeLevels[i] = (byte)Math.max(1, Integer.parseInt(info.substring(lastPos + 1, info.length()).trim()));
            }
            catch (NumberFormatException e) {
              this.feeLevels[i] = 1;
            }
          }
        }
      }
      // The four counter bytes of a rebuilt array stay zero. The array replaces record 1, or is
      // added as the first record when the store is empty.
      this.levelSum = 0;
      try
      {
        if (this.store.getNumRecords() > 0)
        {
          this.store.setRecord(1, this.feeLevels, 0, this.feeLevels.length);
        }
        else
        {
          this.store.addRecord(this.feeLevels, 0, this.feeLevels.length);
        }
      }
      catch (RecordStoreException e)
      {
      }
    }
    // the four bytes after the per-entry levels hold a little-endian int
    for (int i = 0; i < 4; i++)
    {
      // Byte i fills bits 8i to 8i + 7, so trailing bytes 0x10, 0x27, 0, 0 give 0x2710 = 10000.
      this.levelSum |= (this.feeLevels[(totalPortals + i)] & 0xFF) << (i << 3);
    }try
    {
      if (this.store == null) return;
      this.store.closeRecordStore();
    } catch (RecordStoreException e) {
    }
  }

  /**
   * These static accessors read and replace private state for any code holding an instance.
   */
  public static String getItemName(SmsFeeStore m) {
    return m.itemName; } 
  public static String getUnitName(SmsFeeStore m) { return m.unitName; } 
  public static byte[] getFeeLevels(SmsFeeStore m) { return m.feeLevels; } 
  public static int getItemIndex(SmsFeeStore m) { return m.itemIndex; } 
  public static int getLevelSum(SmsFeeStore m) { return m.levelSum; } 
  public static int getQuantity(SmsFeeStore m) { return m.quantity; }

  public static void setLevelSum(SmsFeeStore m, int v) { m.levelSum = v; } 
  public static void setStore(SmsFeeStore m, RecordStore s) { m.store = s; } 
  public static String getStoreName(SmsFeeStore m) { return m.storeName; } 
  public static RecordStore getStore(SmsFeeStore m) { return m.store;
  }
}
