/*
 * Runs font 2 of BitmapFont through its own static methods, found by reflection and invoked with
 * no receiver, so each helper wraps one of them. The width test pins glyph widths and spacing. The
 * accent test checks that an accented letter's code packs the accent glyph's code in the high byte
 * over its base letter's code. The wrap tests draw into an offscreen image and then read the
 * wrapLines array that the drawing leaves behind.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** BitmapFont (font 2, the one the game loads): measuring, accented letters and word wrapping. */
public class BitmapFontTest {
	@BeforeClass
	public static void launch() {
		Phone.startAtLanguageList();
	}

	/**
	 * Takes the first declared method with this name and as many parameters as there are
	 * arguments. Overloads with equal counts are not told apart, and inherited methods are not
	 * searched.
	 */
	static Object font(String name, Object... args) throws Exception {
		for (Method m : BitmapFont.class.getDeclaredMethods()) {
			if (m.getName().equals(name) && m.getParameterCount() == args.length) {
				m.setAccessible(true);
				// A null receiver only works for static methods; setAccessible lets non-public
				// ones be called.
				return m.invoke(null, args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	static int width(String text, int spacing) throws Exception {
		// Font index 2 goes first, then the text and the gap in pixels between glyphs.
		return (Integer) font("measureWidth", 2, text, spacing);
	}

	static int code(char c) throws Exception {
		return (Integer) font("charCode", (int) c);
	}

	static String[] wrap(short[] indices, String... texts) throws Exception {
		// The image only supplies a Graphics to draw on; its pixels are never checked.
		Image image = Image.createImage(176, 220);
		// Only the index array and the texts matter to these tests; the numbers and the flag that
		// follow are passed as zeros and false.
		font("drawWrappedLines", image.getGraphics(), indices, texts, 0, 0, 0, 0, 0, 0, 0, 0, false);
		return (String[]) Phone.get(BitmapFont.class, "wrapLines");
	}

	@Test
	public void widthIsGlyphsPlusSpacingLessTheLast() throws Exception {
		assertEquals(0, width("", 3));
		// W and i are 9 and 4 px wide in font 2.
		assertEquals(9, width("W", 5));
		// The spacing is added between glyphs only: W 9 + 2 + i 4 = 15, with no gap after the last
		// glyph.
		assertEquals(9 + 2 + 4, width("Wi", 2));
		// "Wi" alone is 13 px, so "WiWi" with spacing 3 is 13 + 13 + three gaps of 3 = 35.
		assertEquals(width("Wi", 0) + width("Wi", 0) + 3 * 3, width("WiWi", 3));
	}

	@Test
	public void accentedLetterIsAccentOverItsBaseLetter() throws Exception {
		String accented = "ÀÁÂÄÈÉÊËÌÍÎÏÒÓÔÖÙÚÛÜàáâäèéêëìíîïòóôöùúûü";
		String base = "AAAAEEEEIIIIOOOOUUUUaaaaeeeeiiiioooouuuu";
		String accents = "`´^¨";
		for (int i = 0; i < accented.length(); i++) {
			// The accents repeat every four characters, matching the groups of four in the
			// accented string; for example, i = 1 is Á, which must equal code('´') << 8 |
			// code('A').
			int expected = code(accents.charAt(i % 4)) << 8 | code(base.charAt(i));
			assertEquals(accented.substring(i, i + 1), expected, code(accented.charAt(i)));
		}
		// Accents add no width, so the accented string measures the same as its base letters.
		assertEquals(width(base, 1), width(accented, 1));
		// The tilde of ã and õ is the tilde glyph of '~', which has a row of its own.
		assertEquals(code('~') << 8 | code('a'), code('ã'));
		assertEquals(code('~') << 8 | code('O'), code('Õ'));
		// The cache is indexed by font, then by glyph code.
		assertTrue(((short[][][]) Phone.get(BitmapFont.class, "glyphDataCache"))[2][code('~')][1] > 0);
	}

	@Test
	public void longTextIsCutAtSpacesIntoFullLinesUnder169() throws Exception {
		String text = "The quick brown fox jumps over the lazy dog and keeps running far away from the hunters of the old forest";
		String[] lines = wrap(new short[] {0}, text);
		StringBuilder joined = new StringBuilder();
		int count = 0;
		// The result is terminated by null. lines[count + 1] is read inside the loop, so a null
		// must follow the last line.
		for (; lines[count] != null; count++) {
			String line = lines[count];
			joined.append(line);
			// The trailing space is trimmed before measuring, so only the visible words must stay
			// under 169 px.
			assertTrue(line, width(line.trim(), 0) < 169);
			if (lines[count + 1] != null) {
				assertTrue("cut after a space: " + line, line.endsWith(" "));
				String next = lines[count + 1].split(" ")[0];
				// This is a greedy check: adding the next line's first word to this line would
				// reach 169 px, so no line is cut earlier than it needs to be.
				assertTrue("the next word did not fit: " + line, width(line + next, 0) >= 169);
			}
		}
		assertTrue(count >= 3);
		// The lines join back into the exact text, so cuts neither drop nor add characters, and
		// each space stays at the end of its line.
		assertEquals(text, joined.toString());
	}

	@Test
	public void textsThatFitStayWholeOneLineEach() throws Exception {
		// The indices pick texts in that order, 2 and then 0, so "unused" at index 1 is never
		// drawn.
		String[] lines = wrap(new short[] {2, 0}, "Yes sir", "unused", "No way");
		assertEquals("No way", lines[0]);
		assertEquals("Yes sir", lines[1]);
		// Two short texts give exactly two lines and then the terminating null.
		assertNull(lines[2]);
	}
}
