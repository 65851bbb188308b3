/*
 * Checks that SaveData.save and load carry the sound flag and language through the two-byte
 * records of store "BZS", and that a missing or empty store leaves the settings alone. Each test
 * starts from a deleted store, with sound off and language 3. The settings the game had after
 * launch are read once and put back after each test, so later test classes see them.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** SaveData on record store "BZS", while the game waits on the language list and saves nothing. */
public class SaveDataTest {
	static boolean sound;
	static byte language;

	@BeforeClass
	public static void launch() {
		Phone.startAtLanguageList();
		sound = GameCanvas.soundOn;
		language = GameCanvas.language;
	}

	static void store(byte[]... records) throws Exception {
		RecordStore rs = RecordStore.openRecordStore("BZS", true);
		for (byte[] r : records) {
			rs.addRecord(r, 0, r.length);
		}
		rs.closeRecordStore();
	}

	@Before
	public void noStore() throws Exception {
		// Opening with create first makes sure the store exists, since deleteRecordStore throws
		// RecordStoreNotFoundException on a missing one.
		RecordStore.openRecordStore("BZS", true).closeRecordStore();
		RecordStore.deleteRecordStore("BZS");
		// Cleared so that a true value can only come from the load or save under test.
		SaveData.dataLoaded = false;
		GameCanvas.soundOn = false;
		GameCanvas.language = 3;
	}

	@After
	public void restore() throws Exception {
		noStore();
		GameCanvas.soundOn = sound;
		GameCanvas.language = language;
	}

	@Test
	public void missingStoreKeepsSettings() throws Exception {
		SaveData.load(1);
		assertFalse(SaveData.dataLoaded);
		assertFalse(GameCanvas.soundOn);
		assertEquals(3, GameCanvas.language);
	}

	@Test
	public void emptyStoreIsNoSave() throws Exception {
		store();
		SaveData.load(1);
		assertFalse(SaveData.dataLoaded);
		assertFalse(GameCanvas.soundOn);
		assertEquals(3, GameCanvas.language);
	}

	@Test
	public void saveThenLoadGivesBackSoundAndLanguage() throws Exception {
		// This record is there beforehand so that the count below shows save replaces the store:
		// after two saves, one record is left, not three.
		store(new byte[] {1, 1});
		SaveData.save(1);
		SaveData.save(1);
		byte[][] saved = Phone.records("BZS");
		assertEquals("the old store deleted at each save", 1, saved.length);
		// The first byte is the sound flag, 0 here for off, and the second is the language, 3.
		assertArrayEquals(new byte[] {0, 3}, saved[0]);
		assertTrue(SaveData.dataLoaded);
		SaveData.dataLoaded = false;
		GameCanvas.soundOn = true;
		GameCanvas.language = 0;
		SaveData.load(1);
		assertTrue(SaveData.dataLoaded);
		assertFalse(GameCanvas.soundOn);
		assertEquals(3, GameCanvas.language);
	}

	@Test
	public void lastRecordWins() throws Exception {
		// With two records, load is expected to take the later one, {1, 5}.
		store(new byte[] {0, 2}, new byte[] {1, 5});
		SaveData.load(1);
		assertTrue(GameCanvas.soundOn);
		assertEquals(5, GameCanvas.language);
	}
}
