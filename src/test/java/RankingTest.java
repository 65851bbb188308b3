/*
 * Builds ranking records as a UTF name followed by an int score and checks that GameCanvas.compare
 * orders them by score alone, higher first, and treats a record it cannot read as scoring zero.
 * The game is started once, so compare runs on the live canvas.
 */
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/** GameCanvas.compare, the comparator the ranking reads "name_score" with. */
public class RankingTest {
	static GameCanvas game;

	@BeforeClass
	public static void launch() {
		Phone.start();
		game = (GameCanvas) Phone.canvas;
	}

	/**
	 * writeUTF puts a two-byte length before the name, so "AMY" with its score makes 2 + 3 + 4 = 9
	 * bytes.
	 */
	static byte[] record(String name, int score) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeUTF(name);
		out.writeInt(score);
		return bytes.toByteArray();
	}

	@Test
	public void higherScorePrecedes() throws Exception {
		assertEquals(-1, game.compare(record("ZED", 5000), record("AMY", 4000)));
		assertEquals(1, game.compare(record("AMY", 4000), record("ZED", 5000)));
		assertEquals("names do not count", 0, game.compare(record("AMY", 300), record("ZED", 300)));
	}

	@Test
	public void unreadableRecordScoresZero() throws Exception {
		byte[] nameOnly = record("AMY", 0);
		// Dropping the last four bytes leaves only the name, 5 of the 9 bytes, so no score can be
		// read.
		nameOnly = java.util.Arrays.copyOf(nameOnly, nameOnly.length - 4);
		assertEquals(-1, game.compare(record("ZED", 1), new byte[0]));
		assertEquals(-1, game.compare(record("ZED", 1), nameOnly));
		assertEquals(0, game.compare(record("ZED", 0), nameOnly));
	}
}
