/*
 * Opens a named record store, creating it if absent, when constructed. Reports whether it holds
 * any record, and treats a store that is no longer open as empty. recordStore is package-visible,
 * so callers can use or replace it directly.
 */
package Main;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * The record store the editor's design is saved in, as record 1.
 */
final class Storage {
   RecordStore recordStore;

   Storage(String name) {
      try {
         this.recordStore = RecordStore.openRecordStore(name, true);
      } catch (RecordStoreException e) {
         e.printStackTrace();
      }
   }

   boolean hasRecord() {
      try {
         return this.recordStore.getNumRecords() > 0;
      } catch (RecordStoreNotOpenException e) {
         e.printStackTrace();
         return false;
      }
   }
}
