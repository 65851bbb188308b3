/*
 * Reads the text files of each language named in the game's languageNames and checks the line
 * counts and endings that their readers in GameCanvas rely on.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The text files of every language, in the shapes their readers in GameCanvas need: a wrong line
 * count there crashes a screen.
 */
public class TextsTest {
	/**
	 * Joining the split lines with "\n" rebuilds the file exactly, because split with -1 keeps
	 * trailing empty strings.
	 */
	static String read(String language, String name) throws Exception {
		return String.join("\n", Phone.text(language, name));
	}

	/**
	 * Counts newlines as the length lost by removing them, so "A\nB\n" gives 2.
	 */
	static int breaks(String text) {
		return text.length() - text.replace("\n", "").length();
	}

	@Test
	public void everyLanguageHasEveryScreenInShape() throws Exception {
		Phone.start();
		for (String language : (String[]) Phone.get("languageNames")) {
			String[] exact = {"sound_menu.txt", "main_menu.txt", "options.txt", "pause_menu.txt"};
			int[] lines = {2, 6, 4, 7};
			for (int i = 0; i < exact.length; i++) {
				String text = read(language, exact[i]);
				// Trimming drops a final newline first, so "A\nB\n" counts as 2 lines.
				assertEquals(language + "/" + exact[i], lines[i], breaks(text.trim()) + 1);
				// Only sound_menu.txt, at index 0, may end with a newline.
				assertFalse(language + "/" + exact[i], text.endsWith("\n") && i > 0);
			}
			int help = breaks(read(language, "help.txt")) + 1;
			assertTrue(language + " help", help >= 9 && help <= 12);
			for (int stage = 1; stage <= 6; stage++) {
				String clear = read(language, "level" + stage + "_clear.txt");
				assertTrue(language + " clear " + stage, clear.endsWith("\n") && breaks(clear) >= 2);
				// Intro files only have to exist: a missing resource makes getResourceAsStream
				// return null, and the read fails.
				read(language, "level" + stage + "_intro.txt");
			}
			for (String name : new String[] {"prologue_1.txt", "prologue_2.txt", "game_over.txt", "ending.txt"}) {
				assertFalse(language + "/" + name, read(language, name).trim().isEmpty());
			}
		}
	}
}
