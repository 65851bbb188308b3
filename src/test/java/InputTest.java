/*
 * Runs GameCanvas's input helpers through Phone on one running canvas. Key events set and clear
 * one bit each in keyState, and isKeyPressed reads a bit and can clear it. Pointer events feed
 * three checks: isTouchedIn for a rectangle, isButtonTapped for the two bottom-corner buttons, and
 * isZoneTapped, which reports a corner only after the finger is lifted. keyState, the pointer and
 * both tap-armed flags persist from call to call, so each test starts by resetting all of them.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The key and touch helpers of GameCanvas. The game is parked in state 0, which its loop and paint
 * pass over, so that its thread reads none of the input these tests set.
 */
public class InputTest {
	@BeforeClass
	public static void launch() {
		Phone.startAtLanguageList();
		Phone.set("state", (byte) 0);
		// Waiting two frames lets the loop take up state 0 before any test sets input.
		Phone.waitFrames(2);
	}

	@AfterClass
	public static void back() {
		// State 2 is the language list the class was launched at, so the game runs again for later
		// classes.
		Phone.set("state", (byte) 2);
	}

	@Before
	public void clear() {
		// Releasing at 0,0 ends any touch left over from the previous test.
		Phone.set("keyState", 0);
		Phone.call("pointerReleased", 0, 0);
		// The armed flags are cleared separately, since a release can leave a zone ready to
		// report.
		Phone.set("leftTapArmed", false);
		Phone.set("rightTapArmed", false);
	}

	static boolean key(int bit, boolean consume) {
		// The bit index is passed as a byte to match isKeyPressed.
		return (Boolean) Phone.call("isKeyPressed", (byte) bit, consume);
	}

	/**
	 * keyState must equal exactly one bit after the press and be zero after the release, so no key
	 * sets a neighbour's bit or leaves its own set.
	 */
	static void assertBit(int code, int bit) {
		Phone.call("keyPressed", code);
		assertEquals("key " + code, 1 << bit, Phone.num("keyState"));
		Phone.call("keyReleased", code);
		assertEquals("key " + code, 0, Phone.num("keyState"));
	}

	@Test
	public void eachKeySetsAndClearsItsOwnBit() {
		// Bit map: bits 0 to 4 are up, down, left, right and fire, bits 5 and 6 are the soft keys,
		// and bits 10 to 19 are digits 0 to 9.
		assertBit(Phone.SOFT_LEFT, 5);
		assertBit(Phone.SOFT_RIGHT, 6);
		int[] actions = {Canvas.UP, Canvas.DOWN, Canvas.LEFT, Canvas.RIGHT, Canvas.FIRE};
		for (int bit = 0; bit < 5; bit++) {
			assertBit(Phone.canvas.getKeyCode(actions[bit]), bit);
		}
		for (int digit = 0; digit <= 9; digit++) {
			assertBit('0' + digit, 10 + digit);
		}
	}

	@Test
	public void consumingReadsAPressOnce() {
		// '1' sets bit 11 and '3' sets bit 13.
		Phone.call("keyPressed", (int) '1');
		Phone.call("keyPressed", (int) '3');
		assertTrue(key(11, false));
		assertTrue("not consumed", key(11, false));
		// A consuming read returns the bit and then clears it, so a second consuming read is
		// false.
		assertTrue(key(11, true));
		assertFalse("consumed", key(11, true));
		assertTrue("other keys stay", key(13, false));
	}

	static boolean touchedIn(int x, int y) {
		Phone.call("pointerPressed", x, y);
		// The rectangle is x 10 to 30 and y 20 to 40.
		return (Boolean) Phone.call("isTouchedIn", 10, 20, 30, 40, false, false);
	}

	@Test
	public void touchBoundsAreExclusive() {
		// One pixel inside each edge counts as a hit.
		assertTrue(touchedIn(11, 21) && touchedIn(29, 39));
		// A point on any edge misses: x 10 or 30, or y 20 or 40.
		assertFalse(touchedIn(10, 30) || touchedIn(30, 30) || touchedIn(20, 20) || touchedIn(20, 40));
		Phone.call("pointerPressed", 20, 30);
		assertTrue((Boolean) Phone.call("isTouchedIn", 10, 20, 30, 40, true, false));
		// Consuming the touch sets pointerHold to 5.
		assertEquals("consumed", 5, Phone.num("pointerHold"));
		Phone.call("pointerDragged", 21, 30);
		// After the touch is taken, a drag no longer counts unless the last argument allows drags.
		assertFalse("a drag after the touch was taken", (Boolean) Phone.call("isTouchedIn", 10, 20, 30, 40, false, false));
		assertTrue("unless drags are allowed", (Boolean) Phone.call("isTouchedIn", 10, 20, 30, 40, false, true));
	}

	static boolean button(int button, int x, int y) {
		Phone.call("pointerPressed", x, y);
		return (Boolean) Phone.call("isButtonTapped", button, false);
	}

	@Test
	public void buttonAreasInTheBottomCornersAlwaysConsume() {
		// Button 0 covers x 2 to 43 and button 1 covers x 133 to 175, both over y 194 to 219, the
		// bottom corners of a 176x220 screen.
		assertTrue(button(0, 2, 194) && button(0, 43, 219) && button(1, 133, 194) && button(1, 175, 219));
		// One pixel past each edge misses.
		assertFalse(button(0, 1, 200) || button(0, 44, 200) || button(0, 20, 193) || button(0, 20, 220));
		// A touch in button 1's area does not tap button 0.
		assertFalse(button(1, 132, 200) || button(1, 176, 200) || button(1, 150, 193) || button(0, 150, 200));
		Phone.call("pointerPressed", 20, 200);
		assertTrue((Boolean) Phone.call("isButtonTapped", 0, false));
		// The tap is taken even with consume false, so a second read finds nothing.
		assertFalse("consumed though consume was false", (Boolean) Phone.call("isButtonTapped", 0, false));
	}

	static boolean zone(int zone) {
		return (Boolean) Phone.call("isZoneTapped", zone);
	}

	@Test
	public void zoneReportsOnceAfterReleaseWhenArmedWhileDown() {
		// x 160 and y 200 lie in the right corner, zone 1.
		Phone.call("pointerPressed", 160, 200);
		Phone.call("pointerDragged", 165, 205);
		// Asking while the finger is down answers false but arms the zone, so the release makes it
		// report.
		assertFalse("not while down", zone(1));
		Phone.call("pointerReleased", 165, 205);
		assertTrue(zone(1));
		assertFalse("once", zone(1));
		Phone.call("pointerPressed", 10, 200);
		Phone.call("pointerReleased", 10, 200);
		// The zone was never asked while down, so it was not armed and the release reports
		// nothing.
		assertFalse("not asked while down", zone(0));
		Phone.call("pointerPressed", 100, 200);
		Phone.call("pointerDragged", 160, 200);
		zone(1);
		Phone.call("pointerReleased", 160, 200);
		// The press began at x 100, outside the corner, so dragging in and asking does not arm the
		// zone.
		assertFalse("pressed outside the corner", zone(1));
		Phone.call("pointerPressed", 10, 200);
		zone(0);
		Phone.call("pointerReleased", 10, 200);
		// Asking while down in the left corner arms zone 0, and the release makes it report.
		assertTrue(zone(0));
	}
}
