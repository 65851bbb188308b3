/*
 * Draws text in three bitmap fonts whose glyphs sit in horizontal strips stacked top to bottom in
 * one image per font and image set. The static initializer derives each font's line height,
 * baseline and tallest strip from glyphGroups, and buildCharTable must then run to fill
 * glyphDataCache with every glyph's rectangle. drawText aligns a string by flags and draws each
 * glyph by clipping to its rectangle and blitting the whole image, drawing an accented letter as
 * the base letter plus an accent glyph moved by a kerningData offset. charCode turns a character
 * into a glyph index and, for accented letters, sets the shared kerningIndex that drawText reads
 * next. drawWrappedLines word-wraps several strings in font 2 and draws them centred one under
 * another.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {
	// per font: {strip height, strip baseline} for each strip of the glyph image
	private static byte[][][]  glyphGroups = {
		{
			{12, 12},
			{17, 14},
			{15, 12},
			{16, 14},
			{15, 14}
	},

	{
			{12, 12},
			{12, 12},
			{15, 12},
			{15, 12},
			{15, 12},
			{19, 15},
			{15, 15},
			{14, 13}
	},

	{
			{10, 9},
			{11, 9},
			{10, 8},
			{10, 8},
			{11, 9},
			{14, 11},
			{11, 11},
			{11, 11}
	}
	};


	// per font: x/y offset of an accent drawn over a letter
	private static short[][][] kerningData = {
		{
			{1, -3},
			{1, -3},
			{-1, -3},
			{1, -3},
			{1, -3},
			{1, -1},
			{1, -1},
			{-1, -1},
			{1, -1},
			{1, -1},
			{0, -3},
			{-1, -1},
			{0, -3},
			{-1, -1},
			{0, -3},
			{-1, -1},
			{0, -3},
			{-1, -1},
			{0, -3},
			{-1, -1},
			{0, -3},
			{-1, -1},
		},
		{
			{1, -4},
			{0, -4},
			{-3, -4},
			{1, -4},
			{0, -4},
			{0, -1},
			{0, -1},
			{-3, -1},
			{0, -1},
			{0, -1}
	},
	{
			{1, -4},
			{0, -4},
			{-3, -4},
			{1, -4},
			{0, -4},
			{0, -1},
			{0, -1},
			{-3, -1},
			{0, -1},
			{0, -1}
	}
	};
	// per font and strip: x positions of the glyphs inside the strip
	private static short[][][] glyphPositions = {
		{
			{0, 7, 14, 21, 28, 34, 40, 47, 54, 56, 63, 70, 76, 86, 93, 100, 107, 115, 122, 129},
			{0, 8, 15, 23, 31, 38, 46, 53, 60, 67, 74, 81, 88, 93, 100, 107, 109, 112, 119, 121, 131},
			{0,  7,  14,  21, 28, 33, 40, 45, 52, 60, 68, 75, 82, 89, 96, 100, 107, 114, 121, 128},
			{0,  7,  14,  21, 28, 36, 43, 50, 57, 64, 66, 72, 76, 80, 82, 85, 90, 92, 95, 101, 107, 109, 115, 120, 122, 130},
			{0,  3,  8,  14,  20, 25, 27, 30, 35, 43, 52, 61, 68, 75, 86, 95, 102, 105}
		},
		{
			{0, 13, 24, 34, 45, 55, 65, 76, 86, 89, 97, 107, 115},
			{0, 13, 23, 35, 46, 59, 70, 81, 90, 100, 113},
			{0, 18, 29, 40, 50, 59, 68, 76, 85, 93, 100, 109, 117},
			{0, 3, 8, 17, 20, 33, 41, 50, 59, 68, 75, 84, 90, 98, 109, 124},
			{0, 9, 17, 25, 37, 40, 50, 60, 72, 83, 94, 105, 116},
			{0, 11, 21, 29, 39, 47, 58, 61, 65, 70, 75, 78, 81, 88, 91, 94, 104, 113, 116},
			{0, 10, 19, 22, 31, 41, 51, 61, 71, 81, 91, 101, 111, 121},
			{0, 12, 23, 34, 44, 58, 69, 69, 78},
		},
		{
			{0,  6,  12,  18,  24,  29, 34, 40, 46, 49, 55, 61, 66},
			{0,  7,  13,  19,  25,  32, 37, 44, 51, 58, 65},
			{0,  9,  15,  22,  28,  34, 40, 46, 52, 58, 63, 69, 75},
			{0,  4,  8,  15,  19,  26, 33, 39, 45, 51, 57, 63, 69, 76, 83, 93},
			{0,  6,  12,  18,  23,  27, 33, 39, 45, 50, 55, 61, 66},
			{0,  5,  11,  17,  23,  27, 34, 37, 43, 48, 53, 57, 61, 67, 71, 74, 81, 87, 91},
			{0,  6,  12,  17,  25,  29, 35, 40, 45, 50, 54, 59, 64, 71},
			{0,  7,  14,  21,  27,  35, 42, 52, 58},
		},
	};


	/**
	 * Per-font line height and baseline, both taken from the font's first strip; drawText aligns
	 * on charHeights, and buildCharTable measures every strip's baseline against baselines.
	 */
	private static byte[] charHeights;
	private static byte[] baselines;
	/**
	 * Tallest strip per font, which drawWrappedLines uses as its line step through glyphSizes.
	 */
	private static byte[] maxHeights;
	
	static byte[] setHeights;
	static byte[] glyphSizes;
	/**
	 * [font][glyph][x, width, strip y, strip height, y offset]; measureWidth, drawText and
	 * drawWrappedLines all read it, so buildCharTable must run before any of them.
	 */
	private static short[][][] glyphDataCache;
	/**
	 * [font][image set]; a slot must be assigned before drawText selects it, and its image must
	 * lay out that font's strips in glyphGroups order.
	 */
	static Image[][] glyphImages;

	static{
		charHeights = new byte[3];
		baselines = new byte[3];
		maxHeights = new byte[3];

		// Each font's line height and baseline come from its first strip; maxHeights takes the
		// tallest strip, e.g. font 0 gives max(12, 17, 15, 16, 15) = 17 and font 2 gives 14.
		for (int i = 0; i < 3; ++i){
			charHeights[i] = glyphGroups[i][0][0];
			baselines[i] = glyphGroups[i][0][1];
			maxHeights[i] = 0;


			for (int strip = 0; strip < glyphGroups[i].length; ++strip){
				if (glyphGroups[i][strip][0] > maxHeights[i]) {
					maxHeights[i] = glyphGroups[i][strip][0];
				}
			}
		}

		// These share the arrays rather than copy them, so a write through setHeights or
		// glyphSizes changes what drawText and drawWrappedLines read.
		setHeights = charHeights;
		glyphSizes = maxHeights;
		glyphImages = new Image[3][5];
	}

	/**
	 * Reused across calls; all 26 slots are cleared at the start of each drawWrappedLines call.
	 */
	private static String[] wrapLines = new String[26];
	/**
	 * Written by charCode for accented letters and read by drawText when it draws the accent, so
	 * the latest charCode call decides the offset row.
	 */
	private static int kerningIndex;
	private static short wrappedLength;
	private static int wrapTotal;

	// per font and glyph: {x in image, width, strip y, strip height, y offset to baseline}
	static void buildCharTable() {
		try {
			// Only glyph indexes 0 to 99 come out of charCode, so most of the 255 rows per font
			// stay zero.
			glyphDataCache = new short[glyphGroups.length][255][5];

				for (int font = 0; font < 3; font++) {

					int code;
					int glyph;
					try {
						// Every code maps to a glyph; codes sharing a glyph, such as all those
						// falling back to 99, rewrite the same row with the same values, and
						// accented codes fill only their base letter's row because of the & 255.
						for (code = 0; code < 255; code++) {

							glyph = charCode(code) & 255;

							int stripY = 0;

							int firstGlyph = 0;

							int strip;
							// A strip with n positions holds n - 1 glyphs, because its last
							// position is the right edge of its final glyph. In font 0, glyph 20
							// passes strip 0 (19 glyphs), so firstGlyph becomes 19 and stripY 12,
							// and it stops in strip 1 at slot 1.
							for (strip = 0; strip < glyphPositions[font].length; strip++) {
								if (glyph < firstGlyph + glyphPositions[font][strip].length - 1)
									break ;
								firstGlyph += glyphPositions[font][strip].length - 1;
								stripY += glyphGroups[font][strip][0];
							}

							glyphDataCache[font][glyph][0] = glyphPositions[font][strip][(glyph & 255) - firstGlyph];
							// Width is the gap to the next position; for glyph 20 of font 0 that
							// is 15 - 8 = 7 at x 8.
							glyphDataCache[font][glyph][1] = (short)(glyphPositions[font][strip][((glyph & 255) - firstGlyph) + 1] - glyphPositions[font][strip][(glyph & 255) - firstGlyph]);
							glyphDataCache[font][glyph][2] = (short)stripY;
							glyphDataCache[font][glyph][3] = (short)glyphGroups[font][strip][0];
							// Shifts strips whose baseline differs from the font's: font 0's strip
							// 1 has baseline 14 against 12, so its glyphs get -2 and are drawn 2
							// pixels higher.
							glyphDataCache[font][glyph][4] = (short)(baselines[font] - glyphGroups[font][strip][1]);
						}
					} catch (Exception e) {
					}
				}
		} catch (Exception e) {
		}
	}


	private static int measureWidth(int font, String text, int spacing) {
		int width = 0;

		int length = 0;

		// Accented letters count only their base letter's width, since the accent is drawn on top
		// of it. For "AB" in font 0 with spacing 1, the widths 7 and 7 give 7 + 1 + 7 + 1 - 1 =
		// 15.
		if ((length = text.length()) == 0) return 0;

		for (int i = 0; i < length; i++) {
			char ch = text.charAt(i);

			width += glyphDataCache[font][charCode(ch) & 255][1] + spacing;
		}
		// The spacing after the last glyph is taken off again.
		return width - spacing;
	}

	// flags: 1 centre, 8 right, 0x40 bottom, 2 vertical centre; flags >> 8 selects the glyph image
	static void drawText(Graphics g, int fontSet, String text, int x, int y, int spacing, int flags, int maxChars) {
		int imageSet = flags >> 8;
		int pos = 0;
		int drawX = x;
		int nextX = 0;
		int nextY = 0;
		int drawY = y;
		int charCount;
		boolean accentPending = false;
		int ch = 0;
		int glyph = 0;

		// A negative maxChars draws the whole string; otherwise at most that many characters.
		if (maxChars >= 0) { charCount = Math.min(maxChars, text.length());
		} else { charCount = text.length(); }

		// Alignment measures the whole text even when maxChars shortens what is drawn.
		if ((flags & 0x1) != 0) {
			drawX = x - measureWidth(fontSet, text, spacing) / 2;
		}
		else if ((flags & 0x8) != 0) {
			drawX = x - measureWidth(fontSet, text, spacing);
		}

		if ((flags & 0x40) != 0) {
			drawY = y - charHeights[fontSet];
		}
		else if ((flags & 0x2) != 0) {
			drawY = y - (charHeights[fontSet] >> 1);
		}

		// An accented character takes two passes: the first draws the letter and the second the
		// accent, and pos advances only after the accent.
		while (pos < charCount){
			if (!accentPending) {
				ch = charCode(text.charAt(pos));
			}

			// an accent is drawn over the letter that came before it
			if (accentPending) {
				// The offset is added to the letter's own top-left, since drawX was not advanced
				// past the letter.
				drawX += kerningData[fontSet][kerningIndex][0];
				drawY += kerningData[fontSet][kerningIndex][1];
			}

			// Glyphs starting at x 176 or beyond are not drawn, but the pen still advances past
			// them.
			if (drawX < 176) {
				glyph = ch & 255;


				// The clip cuts this one glyph out of its strip; the whole image is then drawn
				// shifted so the glyph lands at drawX.
				g.setClip(drawX, drawY + glyphDataCache[fontSet][glyph][4], glyphDataCache[fontSet][glyph][1], glyphDataCache[fontSet][glyph][3]);

				g.drawImage(glyphImages[fontSet][imageSet], drawX - glyphDataCache[fontSet][glyph][0], drawY - glyphDataCache[fontSet][glyph][2] + glyphDataCache[fontSet][glyph][4], Graphics.TOP | Graphics.LEFT);
			}


			// A value above 255 means the letter just drawn carries an accent in its high byte.
			if (ch <= 255) {
				if (accentPending) {
					accentPending = false;
					drawX = nextX;
					drawY = nextY;
				}
				else {
					drawX += glyphDataCache[fontSet][glyph][1] + spacing;
				}

				pos++;
			}
			else {
				accentPending = true;
				// The pen position after the letter is saved so the accent and its kerning offset
				// add no width.
				nextX = drawX + glyphDataCache[fontSet][glyph][1] + spacing;
				nextY = drawY;
				ch = ch >> 8;
			}
		}

		// Drops the last glyph's clip so later drawing on this Graphics is not confined to it.
		g.setClip(0, 0, 176, 320);
	}

	// accented letters return (accent glyph << 8) | letter glyph
	private static int charCode(int charCode) {
		int codePoint = 0;
		// Letters and digits map in order: 'A' (65) gives 0, 'a' (97) gives 26 and '0' (48) gives
		// 52.
		if (charCode >= 65 && charCode <= 90) {
			codePoint = charCode - 65;
		}
		else if (charCode >= 97 && charCode <= 122) {
			codePoint = charCode - 97 + 26;
		}
		else if (charCode >= 48 && charCode <= 57) {
			codePoint = charCode - 48 + 52;
		}
		else if (charCode >= 192 && charCode <= 196) {
			codePoint = (charCode - 192) + 83;
			kerningIndex = 0;
			codePoint = (codePoint << 8) | 0;
		}
		else if (charCode >= 200 && charCode <= 202) {
			codePoint = (charCode - 200) + 83;
			kerningIndex = 1;
			codePoint = (codePoint << 8) | 4;
		}
		else if (charCode == 203) {
			codePoint = 87;
			kerningIndex = 1;
			codePoint = (codePoint << 8) | 4;
		}
		else if (charCode >= 204 && charCode <= 206) {
			codePoint = charCode - 204 + 83;
			kerningIndex = 2;
			codePoint = (codePoint << 8) | 8;
		}
		else if (charCode == 207) {
			codePoint = 87;
			kerningIndex = 2;
			codePoint = (codePoint << 8) | 8;
		}
		else if (charCode >= 210 && charCode <= 214) {
			codePoint = (charCode - 210) + 83;
			kerningIndex = 3;
			codePoint = (codePoint << 8) | 14;
		}
		else if (charCode >= 217 && charCode <= 219) {
			codePoint = (charCode - 217) + 83;
			kerningIndex = 4;
			codePoint = (codePoint << 8) | 20;
		}
		else if (charCode == 220) {
			codePoint = 87;
			kerningIndex = 4;
			codePoint = (codePoint << 8) | 20;
		}
		else if (charCode >= 224 && charCode <= 228) {
			codePoint = (charCode - 224) + 83;
			kerningIndex = 5;
			codePoint = (codePoint << 8) | 26;
		}
		else if (charCode >= 232 && charCode <= 234) {
			codePoint = charCode - 232 + 83;
			kerningIndex = 6;
			codePoint = (codePoint << 8) | 30;
		}
		else if (charCode == 235) {
			codePoint = 87;
			kerningIndex = 6;
			codePoint = (codePoint << 8) | 30;
		}
		else if (charCode >= 236 && charCode <= 238) {
			codePoint = charCode - 236 + 83;
			kerningIndex = 7;
			codePoint = (codePoint << 8) | 34;
		}
		else if (charCode == 239) {
			codePoint = 87;
			kerningIndex = 7;
			codePoint = (codePoint << 8) | 34;
		}
		else if (charCode >= 242 && charCode <= 246) {
			codePoint = (charCode - 242) + 83;
			kerningIndex = 8;
			codePoint = (codePoint << 8) | 40;
		}
		else if (charCode >= 249 && charCode <= 251) {
			codePoint = (charCode - 249) + 83;
			kerningIndex = 9;
			codePoint = (codePoint << 8) | 46;
		}
		else if (charCode == 252) {
			codePoint = 87;
			kerningIndex = 9;
			codePoint = (codePoint << 8) | 46;
		}
		else if (charCode == 209) {
			codePoint = 62;
		}
		else if (charCode == 241) {
			codePoint = 63;
		}
		else if (charCode == 199) {
			codePoint = 64;
		}
		else if (charCode == 231) {
			codePoint = 65;
		}
		else if (charCode == 223) {
			codePoint = 66;
		}
		else if (charCode == 33) {
			codePoint = 67;
		}
		else if (charCode == 34) {
			codePoint = 68;
		}
		else if (charCode == 40) {
			codePoint = 69;
		}
		else if (charCode == 41) {
			codePoint = 70;
		}
		else if (charCode == 46) {
			codePoint = 71;
		}
		else if (charCode == 44) {
			codePoint = 72;
		}
		else if (charCode == 47) {
			codePoint = 73;
		}
		else if (charCode == 58) {
			codePoint = 74;
		}
		else if (charCode == 59) {
			codePoint = 75;
		}
		else if (charCode == 63) {
			codePoint = 76;
		}
		else if (charCode == 95) {
			codePoint = 77;
		}
		else if (charCode == 161) {
			codePoint = 78;
		}
		else if (charCode == 191) {
			codePoint = 79;
		}
		else if (charCode == 45) {
			codePoint = 80;
		}
		else if (charCode == 43) {
			codePoint = 82;
		}
		else if (charCode == 96) {
			codePoint = 83;
		}
		else if (charCode == 180) {
			codePoint = 84;
		}
		else if (charCode == 94) {
			codePoint = 85;
		}
		else if (charCode == 126) {
			codePoint = 86;
		}
		else if (charCode == 168) {
			codePoint = 87;
		}
		else if (charCode == 39) {
			codePoint = 88;
		}
		else if (charCode == 185) {
			codePoint = 89;
		}
		else if (charCode == 176) {
			codePoint = 90;
		}
		else if (charCode == 42) {
			codePoint = 91;
		}
		else if (charCode == 35) {
			codePoint = 92;
		}
		else if (charCode == 170) {
			codePoint = 93;
		}
		else if (charCode == 37) {
			codePoint = 96;
		}
		else if (charCode == 38) {
			codePoint = 97;
		}
		else if (charCode == 164) {
			codePoint = 98;
		}
		else {
			// Every other code, including space and any character above 255, draws glyph 99.
			codePoint = 99;
		}

		return codePoint;
	}

	// wraps the selected texts at word boundaries into lines of up to 169 pixels and draws them centred
	static void drawWrappedLines(Graphics graphics, short[] indices, String[] texts,
									  int startY, int maxHeight, int spacingLeftInt, int spacingLeftFrac,
									  int spacingTopInt, int spacingTopFrac, int spacingBottomInt,
									  int textBorderThickness, boolean clipMode) {

		wrapTotal = 0;
		// Lines start at y = maxHeight and each one moves down by font 2's tallest strip, 14
		// pixels.
		int textY = maxHeight;
		byte lineHeight = glyphSizes[2];
		int spacing = 0;
		int fontIndex = 2;
		int wrapWidth = 169;
		int charPos = 0;
		int lineStartPos = 0;
		int breakPos = 0;
		int textIndex = 0;
		byte lineCount = 0;
		int lineWidth = 0;
		int glyph = 0;
		boolean atBreak = false;

		for (int i = 0; i < wrapLines.length; ++i) {
			wrapLines[i] = null;
		}

		wrappedLength = 0;
		// Each selected text is wrapped on its own and its lines are appended; all of them
		// together must fit in the 26 slots of wrapLines.
		while (textIndex < indices.length) {
			String text = texts[indices[textIndex]];

			while (charPos < text.length()) {
				atBreak = true;
				// A space, or the last character, becomes the break candidate while the line is
				// still narrower than 169 pixels.
				if (text.charAt(charPos) != ' ' && charPos + 1 != text.length()) {
					atBreak = false;
				}

				if (atBreak && lineWidth < wrapWidth) {
					breakPos = charPos + 1;
				}

				atBreak = true;
				// A line closes only at a space met once the width has reached 169, or at the last
				// character, so a long word can run past 169 until the next space.
				if (text.charAt(charPos) != ' ' || lineWidth < wrapWidth) {
					atBreak = false;
				}

				if ((atBreak || charPos + 1 == text.length())) {
					// The line ends just after the break space, so it keeps that space.
					wrapLines[lineCount] = text.substring(lineStartPos, breakPos);
					wrappedLength += breakPos - lineStartPos;
					lineWidth = 0;

					// Recounts the width of the characters from the break up to here, which move
					// on to the next line.
					for (int pos = breakPos; pos < charPos; ++pos) {
						glyph = charCode(text.charAt(pos)) & 255;
						lineWidth += glyphDataCache[fontIndex][glyph][1] + spacing;
					}

					++lineCount;
					lineStartPos = breakPos;
					breakPos = charPos + 1;
				}

				if (charPos < text.length()) {
					glyph = charCode(text.charAt(charPos)) & 255;
					lineWidth += glyphDataCache[fontIndex][glyph][1] + spacing;
				}

				++charPos;
				// Emits whatever follows the last emitted break when the text ends.
				if (charPos >= text.length() && lineStartPos < charPos) {
					wrapLines[lineCount] = text.substring(lineStartPos, charPos);
					wrappedLength += charPos - lineStartPos;
					++lineCount;
				}
			}

			++textIndex;
			charPos = 0;
			lineStartPos = 0;
			breakPos = 0;
			lineWidth = 0;
		}

		if (wrapLines == null) {
			return;
		}
		else {
			for (int lineIndex = 0; lineIndex < wrapLines.length && wrapLines[lineIndex] != null; ++lineIndex) {
				// Each line counts its length minus one toward the 9999 cap.
				wrapTotal += wrapLines[lineIndex].length() - 1;
				if (9999 < wrapTotal) {
					// The line that crosses the cap is cut short and drawing stops: a line of 11
					// characters taking the total to 10003 draws 10 - 4 = 6 characters.
					drawText(graphics, 2, wrapLines[lineIndex], 88, textY, 0, 1, wrapLines[lineIndex].length() - 1 - (wrapTotal - 9999));

					return;
				}

				drawText(graphics, 2, wrapLines[lineIndex], 88, textY, 0, 1, -1);
				textY += lineHeight;
			}
		}
	}
}
