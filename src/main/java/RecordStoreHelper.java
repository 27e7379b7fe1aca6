/*
 * Saves and loads byte arrays at 1-based record ids in one named record store, opening the store
 * at the start of each call and closing it at the end.
 */
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class RecordStoreHelper
{
  private RecordStore recordStore;
  private String storeName;

  public RecordStoreHelper(String storeName)
  {
    this.storeName = storeName;
  }

  public final boolean saveRecord(int index, byte[] data)
  {
    boolean saved = false;
    try
    {
      this.recordStore = RecordStore.openRecordStore(this.storeName, true);
    }
    catch (RecordStoreException e)
    {
    }
    if (this.recordStore == null) return false;
    try
    {
      while (this.recordStore.getNumRecords() < index - 1) this.recordStore.addRecord(null, 0, 0);
      if (this.recordStore.getNumRecords() < index) this.recordStore.addRecord(data, 0, data.length);
      else this.recordStore.setRecord(index, data, 0, data.length); 
      saved = true;
    }
    catch (RecordStoreException e) {
    }
    try {
      if (this.recordStore != null)
        this.recordStore.closeRecordStore(); 
    } catch (RecordStoreException e) {
      e.printStackTrace();
    }

    return saved;
  }

  public final byte[] loadRecord(int index)
  {
    boolean found = false;
    try
    {
      this.recordStore = RecordStore.openRecordStore(this.storeName, false);
    }
    catch (RecordStoreException e)
    {
    }
    if (this.recordStore == null) return null;
    byte[] data = null;
    try
    {
      // An index outside 1 to the record count gives null, and a padded empty record also reads
      // back as null.
      for (int recordId = 1; recordId <= this.recordStore.getNumRecords(); recordId++)
        if (recordId == index)
        {
          data = this.recordStore.getRecord(recordId);
          found = true;
        }
    }
    catch (RecordStoreException e)
    {
    }
    try {
      if (this.recordStore != null)
        this.recordStore.closeRecordStore();
    }
    catch (RecordStoreException e)
    {
      e.printStackTrace();
    }
    if (found) return data;
    return null;
  }
}
