/*
 * Keeps two settings, sound on or off and language, in the record store "BZS". save deletes the
 * store, recreates it and adds one 2-byte record; load reads the last record and copies its two
 * bytes into GameCanvas. openStore holds the store opened most recently, so error paths can close
 * it. A failure while reading deletes the store, so later loads leave the settings untouched.
 */
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class SaveData {
	private static byte[] saveBuffer;
	
	public static boolean dataLoaded;
	private static RecordStore openStore = null;

	/**
	 * Opens the store, creating it if needed, then closes and deletes it. A RecordStoreException
	 * also returns true; only other exceptions return false.
	 */
	private static boolean resetRecordStore(String recordStoreName) {
		openStore = null;
		try {
			openStore = RecordStore.openRecordStore(recordStoreName, true);
			if (openStore != null) {
				openStore.closeRecordStore();
				RecordStore.deleteRecordStore(recordStoreName);
				openStore = null;
			}
			return true;
		} catch (RecordStoreException e) {
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	// Closes the store last opened here if it is still open; a failure to close is ignored.
	private static void closeOpenStore() {
		try {
			if (openStore != null) {
				openStore.closeRecordStore();
			}
		} catch (Exception e) {
		}
	}

	private static byte[] readRecord(String recordStoreName) {
		byte[] record = null;
		openStore = null;
		try {
			int numRecords;
			// Opening without create throws when the store does not exist; that path and an empty
			// store both delete the store and return null.
			if ((numRecords = (openStore = RecordStore.openRecordStore(recordStoreName, false)).getNumRecords()) == 0) {
				openStore.closeRecordStore();
				resetRecordStore(recordStoreName);
				return null;
			}
			
			// Only the last record is kept; record IDs must run from 1 to numRecords, or getRecord
			// throws and the store is deleted.
			for (int i = 0; i < numRecords; i++) {
				record = openStore.getRecord(i + 1);
			}
			
			openStore.closeRecordStore();
			
			return record;
		} catch (Exception e) {
			closeOpenStore();
			resetRecordStore(recordStoreName);
			return null;
		}
	}
	
	static void load(int index) {
		final String recordStoreName = "BZS"; 
		byte[] readRecord;
		
		if ((readRecord = readRecord(recordStoreName)) != null) {
			// The record must hold at least 2 bytes.
			GameCanvas.soundOn = readRecord[0] == 1;
			GameCanvas.language = readRecord[1];
			dataLoaded = true;
		}
	}

	static void save(int index) {
		final String recordStoreName = "BZS";
		saveBuffer = new byte[8];
		
		try {
			saveBuffer[0] = (byte) (GameCanvas.soundOn ? 1 : 0);
			saveBuffer[1] = GameCanvas.language;
			
			int recordLen = 2;
			
			if (resetRecordStore(recordStoreName)) {
				openStore = null;
				try {
					openStore = RecordStore.openRecordStore(recordStoreName, true);
					// The record is added only when space allows; otherwise the store is left
					// empty.
					if (recordLen <= openStore.getSizeAvailable()) {
						openStore.addRecord(saveBuffer, 0, recordLen);
					}
					openStore.closeRecordStore();
				} catch (Exception ex) {
					closeOpenStore();
					resetRecordStore(recordStoreName);
				}
			}
			// Set even when the write failed, since the inner catch absorbs store errors.
			dataLoaded = true;
		} catch (Exception e) {}
		saveBuffer = null;
	}
}
