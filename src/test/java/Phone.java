import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts NabunaMIDlet in MicroEmulator's headless host, in this JVM, and drives its GameCanvas
 * the way the phone does: key and pointer events, and reads of what the game keeps.
 */
final class Phone {
	static final int SOFT_LEFT = -6;
	static final int SOFT_RIGHT = -7;

	static Canvas canvas;

	interface Check {
		boolean ok() throws Exception;
	}

	/** Starts the MIDlet and waits until its GameCanvas is current. */
	static void start(String... hostArgs) {
		Headless.main(hostArgs.length > 0 ? hostArgs : new String[] {"--appclassloader", "system", "NabunaMIDlet"});
		waitFor("GameCanvas current", () -> current() != null && current().getClass().getName().equals("GameCanvas"), 10000);
		canvas = (Canvas) current();
	}

	/** Starts the MIDlet and waits, with room for a slow machine, until the language list is up. */
	static void startAtLanguageList() {
		start();
		waitFor("language list", () -> state() == 2, 30000);
		waitFrames(2);
	}

	static MIDlet midlet() {
		return MIDletBridge.getCurrentMIDlet();
	}

	static Displayable current() {
		MIDlet midlet = midlet();
		return midlet == null ? null : Display.getDisplay(midlet).getCurrent();
	}

	static void waitFor(String what, Check check, long millis) {
		long deadline = System.currentTimeMillis() + millis;
		Throwable last = null;
		while (System.currentTimeMillis() < deadline) {
			try {
				if (check.ok()) {
					return;
				}
			} catch (Exception | Error e) {
				last = e;
			}
			sleep(5);
		}
		throw new AssertionError("timed out waiting for " + what, last);
	}

	static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	private static Field field(Class<?> type, String name) throws Exception {
		Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	/** A GameCanvas field, static or of the current canvas. */
	static Object get(String name) {
		return get(canvas, name);
	}

	/** A field of an object of the game (a static one when the class is given). */
	static Object get(Object owner, String name) {
		try {
			Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
			return field(type, name).get(owner instanceof Class ? null : owner);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static void set(String name, Object value) {
		set(canvas, name, value);
	}

	static void set(Object owner, String name, Object value) {
		try {
			Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
			field(type, name).set(owner instanceof Class ? null : owner, value);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static int num(String name) {
		return ((Number) get(name)).intValue();
	}

	static int num(Object owner, String name) {
		return ((Number) get(owner, name)).intValue();
	}

	static boolean flag(Object owner, String name) {
		return ((Boolean) get(owner, name)).booleanValue();
	}

	static Object call(String name, Object... args) {
		try {
			for (Method m : canvas.getClass().getDeclaredMethods()) {
				if (m.getName().equals(name) && m.getParameterCount() == args.length) {
					m.setAccessible(true);
					return m.invoke(canvas, args);
				}
			}
			throw new NoSuchMethodException(name);
		} catch (java.lang.reflect.InvocationTargetException e) {
			throw new RuntimeException(e.getCause());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static int state() {
		return num("state");
	}

	/** Waits for a screen, and for the frame that opened it to end. */
	static void waitState(int state) {
		waitFor("state " + state + " (now " + state() + ")", () -> state() == state, 10000);
		waitFrames(2);
	}

	static int frame() {
		return num("frameCount");
	}

	static void waitFrames(int frames) {
		int end = frame() + frames;
		waitFor(frames + " frames", () -> frame() >= end, 10000);
	}

	/** A key press that the game reads once: held until the game has taken it. */
	static void press(int keyCode) {
		call("keyPressed", keyCode);
		try {
			waitFor("key " + keyCode + " taken", () -> num("keyState") == 0, 5000);
		} finally {
			call("keyReleased", keyCode);
		}
	}

	static void pressAction(int gameAction) {
		press(canvas.getKeyCode(gameAction));
	}

	/** A key held for some frames. */
	static void hold(int keyCode, int frames) {
		call("keyPressed", keyCode);
		try {
			waitFrames(frames);
		} finally {
			call("keyReleased", keyCode);
		}
	}

	/** A touch on (x, y) that stays for a few frames. */
	static void tap(int x, int y) {
		call("pointerPressed", x, y);
		waitFrames(3);
		call("pointerReleased", x, y);
		waitFrames(2);
	}

	static int rowY(int row) {
		return ((int[]) get("rowY"))[row];
	}

	/** Moves the menu cursor down to a row (from row 0) and selects it with FIRE. */
	static void choose(int row) {
		waitFor("cursor on row 0", () -> num("cursorY") == rowY(0), 5000);
		for (int i = 0; i < row; i++) {
			pressAction(Canvas.DOWN);
		}
		pressAction(Canvas.FIRE);
	}

	static Player player() {
		return (Player) get("player");
	}

	static void waitPlaying() {
		waitFor("music started", () -> player() != null && player().getState() == Player.STARTED, 10000);
	}

	/** The game's current frame, painted into a mutable image. */
	static int[] paint() {
		Image image = Image.createImage(176, 220);
		call("paint", image.getGraphics());
		int[] pixels = new int[176 * 220];
		image.getRGB(pixels, 0, 176, 0, 0, 176, 220);
		return pixels;
	}

	static int pixel(int[] frame, int x, int y) {
		return frame[y * 176 + x] & 0xFFFFFF;
	}

	static byte[][] records(String store) throws Exception {
		RecordStore rs = RecordStore.openRecordStore(store, true);
		try {
			byte[][] all = new byte[rs.getNumRecords()][];
			for (int i = 0; i < all.length; i++) {
				all[i] = rs.getRecord(i + 1);
			}
			return all;
		} finally {
			rs.closeRecordStore();
		}
	}

	/** The lines of a text resource of the project, split the way the game splits them. */
	static String[] text(String language, String name) throws Exception {
		java.io.InputStream in = Phone.class.getResourceAsStream("/lang/" + language + "/" + name);
		StringBuilder s = new StringBuilder();
		for (int c; (c = in.read()) != -1;) {
			s.append((char) c);
		}
		return s.toString().split("\n", -1);
	}
}
