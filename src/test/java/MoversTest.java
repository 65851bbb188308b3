/*
 * Builds PathMover and Mover objects directly and steps them by hand, checking their positions
 * tick by tick in 8-bit fixed point, 256 to the pixel. GameCanvas.stage, the two sprite images and
 * Mover.onScreen are static and read by these classes, so tests set them as needed and restore
 * them afterwards.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * PathMover (the waves) and Mover (the boss), with sprites of known size, while the game waits on
 * the language list and moves nothing.
 */
public class MoversTest {
	@BeforeClass
	public static void launch() {
		Phone.startAtLanguageList();
		// A 20x20 ship sprite gives the waves a known size.
		GameCanvas.shipImage = Image.createImage(20, 20);
		// wider than high, so that width and height cannot stand in for each other
		GameCanvas.bossImage = Image.createImage(60, 40);
	}

	@After
	public void restore() {
		// Several tests change the stage, so it goes back to 1 after each one.
		GameCanvas.stage = 1;
	}

	@AfterClass
	public static void images() {
		// The images are cleared so that later test classes do not see these sprites.
		GameCanvas.shipImage = null;
		GameCanvas.bossImage = null;
	}

	static void assertAt(PathMover m, int x, int y) {
		assertEquals("x", x, m.posX);
		assertEquals("y", y, m.posY);
	}

	@Test
	public void pathWaitsModeTimes24TicksThenSteps2Px() {
		// Mode 2 waits 2 * 24 = 48 ticks. Pattern 1 then starts at 0,-5120 (-20 px) and steps 2 px
		// right and 2 px down.
		PathMover m = new PathMover((byte) 2, 1);
		for (int tick = 1; tick <= 48; tick++) {
			m.move();
		}
		assertAt(m, 0, -5120);
		m.move();
		assertAt(m, 512, -4608);
		// reset followed by setPattern puts the mover back at its start, active, with the full
		// wait again.
		m.reset();
		m.setPattern(1);
		assertTrue(m.active);
		assertAt(m, 0, -5120);
		for (int tick = 1; tick <= 48; tick++) {
			m.move();
		}
		assertAt(m, 0, -5120);
	}

	@Test
	public void patternsStartAndFirstStep() {
		// pattern, start x, start y, first step x, first step y
		int[][] table = {{0, 24576, -8704, -512, 512}, {1, 0, -5120, 512, 512}, {2, -3840, 3072, 512, 0},
			{3, 64512, 37888, -512, 0}, {4, 64512, 20480, -512, 0}, {5, 64512, 17408, -512, 0},
			{6, 64512, 40960, -512, -512}, {7, 64512, 3072, -512, 512}};
		// Mode 0 waits no ticks, so the first move already steps.
		for (int[] row : table) {
			PathMover m = new PathMover((byte) 0, 1);
			m.setPattern(row[0]);
			assertAt(m, row[1], row[2]);
			m.move();
			assertAt(m, row[1] + row[3], row[2] + row[4]);
		}
	}

	@Test
	public void pattern2TurnsOncePast180Px() {
		PathMover m = new PathMover((byte) 0, 1);
		m.setPattern(2);
		int peak = m.posX;
		// Pattern 2 runs right along y 3072 (12 px) until it turns.
		while (m.posY == 3072) {
			peak = m.posX;
			m.move();
		}
		// From x -3840 in 512 steps, the first x past 46080 is -3840 + 98 * 512 = 46336. The next
		// move steps back to 45824 and down to 3584.
		assertTrue("turned at the first step past x 46080: " + peak, peak > 46080 && peak - 512 <= 46080);
		assertAt(m, peak - 512, 3072 + 512);
	}

	@Test
	public void levelIsHalfTheStageRoundedUp() {
		PathMover m = new PathMover((byte) 0, 1);
		for (int stage = 1; stage <= 6; stage++) {
			GameCanvas.stage = (byte) stage;
			m.updateLevel();
			// Stages 1-2 give level 1, 3-4 give level 2 and 5-6 give level 3.
			assertEquals("stage " + stage, (stage + 1) / 2, m.level);
		}
	}

	@Test
	public void bossEntersPerStageAtItsSpeed() {
		Mover boss = new Mover();
		for (int stage = 1; stage <= 6; stage++) {
			GameCanvas.stage = (byte) stage;
			// The flags are set to the opposite of what reset must leave, so the checks below
			// prove reset sets them.
			Mover.onScreen = false;
			boss.released = true;
			boss.reset();
			String s = "stage " + stage;
			// Stage 1 takes 70 hits, and each later stage adds 20, up to 170 at stage 6.
			assertEquals(s, 70 + 20 * (stage - 1), boss.hitsLeft);
			assertTrue(s, Mover.onScreen);
			assertFalse(s, boss.released);
			boolean above = stage == 1 || stage == 4;
			// Stages 1 and 4 enter from above, at x 120 px and y -40 px; the others enter from the
			// left, at x -60 px and y 40 px.
			assertEquals(s, above ? 120 << 8 : -60 << 8, boss.posX);
			assertEquals(s, above ? -40 << 8 : 40 << 8, boss.posY);
		}
	}

	@Test
	public void releasedBossIsGoneOnceAboveItsHeight() {
		Mover boss = new Mover();
		GameCanvas.stage = 1;
		boss.reset();
		boss.released = true;
		// From y 0 the released boss rises 256 (1 px) per update, so it stays on screen for 39
		// updates and is gone at the 40th, at -40 px, its sprite's height.
		boss.posY = 0;
		for (int step = 1; step < 40; step++) {
			boss.update();
			assertTrue("still showing at " + boss.posY, Mover.onScreen);
		}
		boss.update();
		assertEquals(-40 << 8, boss.posY);
		assertFalse(Mover.onScreen);
	}
}
