import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.app.Common;

/**
 * Job 4: a later start finds "BZS" and skips the language list. MicroEmulator's own MIDlet class
 * loader is used, so that each start loads the game afresh, as a phone does, while the host's
 * record stores stay.
 */
public class LaterLaunchTest {
	@Test
	public void job04LaterLaunchRemembersSettings() throws Exception {
		Phone.start("NabunaMIDlet");
		Phone.waitState(2);
		Phone.pressAction(Canvas.DOWN);
		Phone.pressAction(Canvas.DOWN);
		Phone.pressAction(Canvas.FIRE);
		Phone.waitState(3);
		Canvas first = Phone.canvas;

		Object host = Phone.get(Common.class, "instance");
		((Common) host).initMIDlet(true);
		Phone.waitFor("a new GameCanvas", () -> Phone.current() != first && Phone.current() instanceof Canvas, 10000);
		Phone.canvas = (Canvas) Phone.current();
		boolean[] languageList = {false};
		Phone.waitFor("the sound question", () -> {
			languageList[0] |= Phone.state() == 2;
			return Phone.state() == 3;
		}, 10000);
		assertFalse("the language list is skipped", languageList[0]);
		assertEquals(2, Phone.num("language"));
		Phone.waitFrames(2);
		assertArrayEquals(Phone.text("french", "sound_menu.txt"), (String[]) Phone.get("soundMenuItems"));
	}
}
