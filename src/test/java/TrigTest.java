/*
 * Puts a ship of its own, built on a blank 120 by 30 image, into playerShip and calls
 * fireEnemyShot through reflection, then reads the slot's position and velocity back from
 * enemyShots. Positions are in 1/256 px, so 25600 is 100 px. The tests cover aimed shots from six
 * directions, no shots while the ship flies in or is inactive, and an unaimed ring of twelve
 * shots. Afterwards every shot slot, the ship and the image are cleared.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Trig through the enemy shots of GameCanvas.fireEnemyShot, while the game waits on the language
 * list (it fires only in play), with a ship of its own 30 px high at (120 px, 280 px).
 */
public class TrigTest {
	static PlayerSprite ship;

	@BeforeClass
	public static void launch() {
		Phone.startAtLanguageList();
	}

	@Before
	public void ship() {
		GameCanvas.airshipImage = Image.createImage(120, 30);
		ship = new PlayerSprite();
		ship.flyingIn = false;
		Phone.set("playerShip", ship);
	}

	@After
	public void clear() {
		Arrays.fill((boolean[]) Phone.get("enemyShotActive"), false);
		Phone.set("playerShip", null);
		GameCanvas.airshipImage = null;
	}

	/** Fires one shot into the first free slot and gives {vx, vy}. */
	static int[] fire(int x, int y, boolean aim, long offset) {
		boolean[] active = (boolean[]) Phone.get("enemyShotActive");
		// The free slot is found before firing, so the checks below look at the slot the new shot
		// should fill.
		int slot = 0;
		while (active[slot]) {
			slot++;
		}
		Phone.call("fireEnemyShot", 2, x, y, 1023, aim, offset);
		assertTrue("fired", active[slot]);
		int[] shot = ((int[][]) Phone.get("enemyShots"))[slot];
		assertEquals(x, shot[0]);
		assertEquals(y, shot[1]);
		// A speed of 1023 in 1/256 px is close to 4 px a frame, and the rounded velocity may be
		// off by up to 2.
		assertEquals("about 4 px a frame", 1023, Math.hypot(shot[2], shot[3]), 2);
		return new int[] {shot[2], shot[3]};
	}

	@Test
	public void aimedShotHeadsForTheShipFromEverySide() {
		// aimed at the middle of the ship's height
		int tx = ship.posX, ty = ship.getPosY() + (15 << 8);
		// Starts 100 px straight above, below, left and right of the target, plus two slanted
		// offsets.
		int[][] offsets = {{0, -25600}, {0, 25600}, {-25600, 0}, {25600, 0}, {-9000, -30000}, {30000, 7000}};
		for (int[] o : offsets) {
			int[] v = fire(tx + o[0], ty + o[1], true, 0);
			// Dot product of the velocity with the direction from shot to target, -o. Requiring
			// more than 0.999 of the product of the lengths keeps the aim within about 2.6
			// degrees.
			double dot = -(double) v[0] * o[0] - (double) v[1] * o[1];
			assertTrue("from " + Arrays.toString(o), dot > 0.999 * Math.hypot(v[0], v[1]) * Math.hypot(o[0], o[1]));
		}
	}

	@Test
	public void nothingFiresWhileTheShipIsIdleOrGone() {
		boolean[] active = (boolean[]) Phone.get("enemyShotActive");
		ship.flyingIn = true;
		Phone.call("fireEnemyShot", 2, 0, 0, 1023, true, 0L);
		ship.flyingIn = false;
		ship.active = false;
		Phone.call("fireEnemyShot", 2, 0, 0, 1023, true, 0L);
		// Neither call should fill a slot: not while the ship flies in, and not while it is
		// inactive.
		assertFalse(active[0] || active[1]);
	}

	@Test
	public void bossRingSpreadsTwelveShots30DegreesApart() {
		Set<Integer> quadrants = new HashSet<>();
		double last = 0;
		for (int k = 0; k < 12; k++) {
			// scaleAngle turns 30k degrees into the Long offset that fireEnemyShot takes, and each
			// shot starts from (120 px, 40 px).
			int[] v = fire(30720, 10240, false, (Long) Phone.call("scaleAngle", 30 * k));
			double angle = Math.toDegrees(Math.atan2(v[1], v[0]));
			// atan2 gives -180 to 180, so a shot at 210 degrees comes back as -150 and is moved to
			// 210. Starting the shift at -1 keeps a first shot near 0 degrees from jumping to 360.
			angle = angle < -1 ? angle + 360 : angle;
			if (k > 0) {
				assertEquals("shot " + k, 30, angle - last, 2);
			}
			last = angle;
			// Bins 0, 90, 180 and 270 degrees, within a degree, into quadrants 0 to 3, so four
			// quadrants show the ring covers the full circle.
			quadrants.add((int) Math.floor((angle + 1) / 90) % 4);
		}
		assertEquals(4, quadrants.size());
	}
}
