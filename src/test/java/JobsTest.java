/*
 * Plays the whole game on one MIDlet. JUnit runs the tests in name order, so job01 to job20 come
 * first, and lastJob10Exit sorts last because "l" follows "j". Each test drives the game by key
 * presses and taps through Phone, then checks the canvas's fields, the "BZS" and "name_score"
 * record stores, painted pixels and the music Player. Game state carries from each test into the
 * next. The language chosen in job02 is changed in job06 and is then expected in every later text
 * file, and stage, score and the ranking flow on in the same way. The helpers steer, hunt and
 * beatBoss fly the ship one held key per frame. Some tests skip long stretches of play by writing
 * fields such as lives, shipsGone, bossWaves and hitsLeft.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * The jobs of shared/JOBS.md, one test each, played in order through one run of the real MIDlet:
 * each test starts where the one before it left the game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JobsTest {
	/**
	 * This is the launch time, so job01 can check how long the logo stayed up.
	 */
	static long started;

	@BeforeClass
	public static void launch() {
		started = System.currentTimeMillis();
		Phone.start();
	}

	@Test
	public void job01Launch() {
		assertTrue("the ad stand-in handed over", VservManager.startMainApp);
		assertEquals(1, Phone.state());
		Phone.waitFor("logo", () -> Phone.get("logoImage") != null, 5000);
		// 88,110 is the middle of the 176x220 screen.
		assertEquals("logo in the middle", 0x2060C0, Phone.pixel(Phone.paint(), 88, 110));
		Phone.waitFor("language list", () -> Phone.state() == 2, 8000);
		// 2900 ms leaves 100 ms of slack on the 3 s logo.
		assertTrue("logo shown about 3 s", System.currentTimeMillis() - started >= 2900);
	}

	@Test
	public void job02ChooseLanguage() throws Exception {
		Phone.pressAction(Canvas.UP);
		// Six rows, so rowY(5) is the last one.
		assertEquals("up from the first row wraps to the last", Phone.rowY(5), Phone.num("cursorY"));
		Phone.pressAction(Canvas.DOWN);
		// From the last row, the first DOWN wraps to row 0 and the second lands on row 1.
		Phone.pressAction(Canvas.DOWN);
		assertEquals(Phone.rowY(1), Phone.num("cursorY"));
		Phone.pressAction(Canvas.FIRE);
		Phone.waitState(3);
		// Row 1 chose language 1, whose texts are the Spanish files checked below.
		assertEquals(1, Phone.num("language"));
		byte[][] saved = Phone.records("BZS");
		// Byte 1 of the store's last record holds the language.
		assertEquals(1, saved[saved.length - 1][1]);
		String[] question = (String[]) Phone.get("soundMenuItems");
		assertArrayEquals(Phone.text("spanish", "sound_menu.txt"), question);
	}

	@Test
	public void job03SoundQuestion() throws Exception {
		// FIRE on the row the cursor starts on answers the sound question with music on.
		Phone.pressAction(Canvas.FIRE);
		Phone.waitState(4);
		assertTrue(Phone.flag(Phone.canvas, "musicOn"));
		Phone.waitPlaying();
		assertArrayEquals(Phone.text("spanish", "main_menu.txt"), (String[]) Phone.get("mainMenuItems"));
	}

	@Test
	public void job05MainMenu() {
		// The main menu also has six rows and wraps at both ends.
		Phone.pressAction(Canvas.UP);
		assertEquals("up from the first row wraps to the last", Phone.rowY(5), Phone.num("cursorY"));
		Phone.pressAction(Canvas.DOWN);
		assertEquals("down from the last row wraps to the first", Phone.rowY(0), Phone.num("cursorY"));
		// A tap on the version row opens the version screen once the finger is lifted.
		Phone.tap(120, Phone.rowY(3) + 5);
		Phone.waitState(11);
		// The left soft key leaves the version screen for the main menu, state 4.
		Phone.press(Phone.SOFT_LEFT);
		Phone.waitState(4);
	}

	@Test
	public void job06Options() throws Exception {
		String[] labels = Phone.text("spanish", "options.txt");
		Phone.choose(1);
		Phone.waitState(9);
		String[] items = (String[]) Phone.get("optionMenuItems");
		// Row 1 toggles music, and its label alternates between labels[1] when music is on and
		// labels[2] when it is off.
		assertEquals(labels[1], items[1]);
		Phone.tap(88, 20);
		assertTrue("a tap beside the rows changes nothing", Phone.flag(Phone.canvas, "musicOn"));
		Phone.pressAction(Canvas.FIRE);
		// Turning the music off closes the Player rather than pausing it.
		Phone.waitFor("music off", () -> Phone.player().getState() == Player.CLOSED, 5000);
		assertFalse(Phone.flag(Phone.canvas, "musicOn"));
		// items was fetched once before the toggles, so this check shows the menu array is
		// rewritten in place, not replaced.
		assertEquals(labels[2], items[1]);
		Phone.pressAction(Canvas.FIRE);
		Phone.waitPlaying();
		assertEquals(labels[1], items[1]);
		// The next row steps the language from 1 to 2, and row 4 then shows the new language's
		// name.
		Phone.pressAction(Canvas.DOWN);
		Phone.pressAction(Canvas.FIRE);
		Phone.waitFor("next language", () -> Phone.num("language") == 2, 5000);
		assertEquals("french", items[4]);
		Phone.press(Phone.SOFT_LEFT);
		Phone.waitState(4);
		byte[][] saved = Phone.records("BZS");
		// Leaving options saves the new language as the last byte 1 in "BZS".
		assertEquals(2, saved[saved.length - 1][1]);
		assertArrayEquals(Phone.text("french", "main_menu.txt"), (String[]) Phone.get("mainMenuItems"));
	}

	@Test
	public void job07Ranking() throws Exception {
		// An empty store gets four default entries, scored 5000, 4000, 3000 and 2000.
		assertEquals("defaults written on the empty store", 4, Phone.records("name_score").length);
		Phone.choose(2);
		Phone.waitState(10);
		String[] lines = (String[]) Phone.get("rankingLines");
		for (int i = 0; i < 4; i++) {
			assertTrue(lines[i], lines[i].startsWith((i + 1) + "."));
			assertTrue(lines[i], lines[i].endsWith(Integer.toString(5000 - 1000 * i)));
		}
		Phone.press(Phone.SOFT_LEFT);
		Phone.waitState(4);
	}

	@Test
	public void job08VersionAndStageCode() {
		Phone.choose(3);
		Phone.waitState(11);
		Phone.waitFor("logo loaded", () -> Phone.get("menuImage") != null, 5000);
		assertEquals("no code yet", 0, Phone.pixel(Phone.paint(), 3, 4));
		// Holding LEFT for 15 frames on the version screen enters the code that sets
		// cheatUnlocked.
		Phone.hold(Phone.canvas.getKeyCode(Canvas.LEFT), 15);
		Phone.waitFor("code accepted", () -> Phone.flag(Phone.canvas, "cheatUnlocked"), 5000);
		// Pixel 3,4 is black until "CHEAT OK!" is painted there in white.
		assertEquals("CHEAT OK! drawn", 0xFFFFFF, Phone.pixel(Phone.paint(), 3, 4));
		for (int stage = 2; stage <= 6; stage++) {
			// Once unlocked, each '0' press moves the stage on by one, from 1 up to 6.
			Phone.press('0');
			assertEquals(stage, Phone.num("stage"));
		}
		Phone.press('0');
		assertEquals("6 wraps to 1", 1, Phone.num("stage"));
		Phone.tap(88, 100);
		assertEquals("a touch in the middle steps once", 2, Phone.num("stage"));
		// Stage 1 is put back so that the later jobs start the game from the first stage.
		Phone.set("stage", (byte) 1);
		Phone.press(Phone.SOFT_LEFT);
		Phone.waitState(4);
		// Leaving the version screen clears the unlock.
		assertFalse(Phone.flag(Phone.canvas, "cheatUnlocked"));
	}

	@Test
	public void job09Help() throws Exception {
		Phone.choose(4);
		Phone.waitState(17);
		// Only the first nine entries are compared, since helpLines can be longer than the file.
		assertArrayEquals(Phone.text("french", "help.txt"), java.util.Arrays.copyOf((String[]) Phone.get("helpLines"), 9));
		int[] page1 = Phone.paint();
		// The right soft key turns the page; on the last page it leaves help for the menu.
		Phone.press(Phone.SOFT_RIGHT);
		assertEquals(1, Phone.num("helpIndex"));
		assertFalse("page 2 differs", java.util.Arrays.equals(page1, Phone.paint()));
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitState(4);
	}

	/** Waits until a text screen holds the first line of the language's file. */
	static void shows(String lines, String file) throws Exception {
		// The first line is kept in a local, so the wait compares against a fixed value.
		String first = Phone.text("french", file)[0];
		Phone.waitFor(file, () -> first.equals(((String[]) Phone.get(lines))[0]), 5000);
	}

	static Object ship() {
		return Phone.get("playerShip");
	}

	static Object boss() {
		return Phone.get("boss");
	}

	/** Flies the ship one step (4 px) towards a world position, in 8-bit fixed point. */
	static void steer(int x, int y) {
		// Positions are 8-bit fixed, so 512 is 2 px. The ship moves along the axis with the larger
		// gap only while that gap exceeds 2 px, so it stops near the target instead of stepping
		// back and forth across it. For example, dx 3000 and dy -600 give one frame of RIGHT.
		int dx = x - Phone.num(ship(), "posX");
		int dy = y - Phone.num(ship(), "posY");
		if (Math.abs(dx) >= Math.abs(dy) && Math.abs(dx) > 512) {
			Phone.hold(Phone.canvas.getKeyCode(dx > 0 ? Canvas.RIGHT : Canvas.LEFT), 1);
		} else if (Math.abs(dy) > 512) {
			Phone.hold(Phone.canvas.getKeyCode(dy > 0 ? Canvas.DOWN : Canvas.UP), 1);
		} else {
			Phone.waitFrames(1);
		}
	}

	/** Flies under the first enemy ship in flight, so that the ship's shots meet it. */
	static void hunt() {
		for (Object enemy : (Object[]) Phone.get("ships")) {
			if (Phone.flag(enemy, "active") && Phone.num(enemy, "posY") > 0) {
				// 61440 is 240 << 8, a point below the enemy, so the ship's upward shots meet it.
				// posY > 0 keeps only enemies that have come down past the top.
				steer(Phone.num(enemy, "posX"), 61440);
				return;
			}
		}
		Phone.waitFrames(1);
	}

	static boolean any(String pool) {
		// The pool is named by field, for example "bonusActive".
		for (boolean active : (boolean[]) Phone.get(pool)) {
			if (active) {
				return true;
			}
		}
		return false;
	}

	/** From the main menu through the prologue and intro into play. */
	static void newGame() {
		// The menu's first row leads through states 5 and 6 (the prologue), state 7 (the stage
		// intro) and state 12 (play), each left with the right soft key.
		Phone.choose(0);
		Phone.waitState(5);
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitState(6);
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitState(7);
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitState(12);
		Phone.waitFor("fly-in over", () -> !Phone.flag(ship(), "flyingIn"), 10000);
	}

	/** Brings the boss for its 4th appearance and shoots it down, under the boss all the while. */
	static void beatBoss() {
		// 100 lives keep the long fight from ending the game. bossWaves 3 makes the coming
		// appearance the fourth, and setting shipsGone to the quota calls the boss.
		Phone.set("lives", (byte) 100);
		Phone.set("bossWaves", (byte) 3);
		Phone.set("shipsGone", Phone.num("shipQuota"));
		Phone.waitFor("boss on screen", () -> Phone.flag(Mover.class, "onScreen"), 5000);
		// With one hit left, a single shot finishes the boss.
		Phone.set(boss(), "hitsLeft", 1);
		Phone.waitFor("boss destroyed", () -> {
			steer(Phone.num(boss(), "posX"), 61440);
			// bossExploding is read on the canvas class, so it is a static flag.
			return Phone.flag(Phone.canvas.getClass(), "bossExploding");
		}, 60000);
	}

	@Test
	public void job11NewGame() throws Exception {
		Phone.choose(0);
		Phone.waitState(5);
		shows("prologue1Lines", "prologue_1.txt");
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitState(6);
		shows("prologue2Lines", "prologue_2.txt");
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitState(7);
		shows("stageIntroLines", "level1_intro.txt");
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitState(12);
		assertNotNull(Phone.get("shipImage"));
		assertNotNull(ship());
		Phone.waitPlaying();
	}

	@Test
	public void job12PlayStage() {
		// This runs straight after job11, so the fly-in is still under way.
		assertTrue("the ship flies in", Phone.flag(ship(), "flyingIn"));
		Phone.waitFor("fly-in over", () -> !Phone.flag(ship(), "flyingIn"), 10000);
		assertTrue(Phone.flag(ship(), "shooting"));
		int x = Phone.num(ship(), "posX");
		Phone.hold(Phone.canvas.getKeyCode(Canvas.LEFT), 10);
		// Ten frames of LEFT must move the ship more than 20 px (20 * 256).
		assertTrue("the ship obeys", Phone.num(ship(), "posX") < x - 20 * 256);
		Phone.waitFor("a ship shot down", () -> {
			hunt();
			// A score of at least 20 shows a ship was shot down.
			return Phone.num("score") >= 20;
		}, 60000);
		Phone.waitFor("an enemy shot aimed at the ship", () -> {
			int[][] shots = (int[][]) Phone.get("enemyShots");
			boolean[] active = (boolean[]) Phone.get("enemyShotActive");
			for (int i = 0; i < shots.length; i++) {
				// The dot product of the shot's velocity (fields 2 and 3) and the vector from the
				// shot to the ship is positive only while the shot heads towards the ship.
				long towards = (long) shots[i][2] * (Phone.num(ship(), "posX") - shots[i][0]) + (long) shots[i][3] * (Phone.num(ship(), "posY") - shots[i][1]);
				if (active[i] && shots[i][4] == 0 && shots[i][5] < 3 && towards > 0) {
					return true;
				}
			}
			return false;
		}, 60000);
		Phone.waitFor("shield of the fly-in gone", () -> !Phone.flag(ship(), "shielded"), 15000);
		int lives = Phone.num("lives");
		for (int hit = 1; hit <= 4; hit++) {
			int before = Phone.num(ship(), "damage");
			// Each shot fired at the ship's own position hits it. The first three raise damage,
			// and the fourth costs a life, so no damage wait follows it.
			Phone.call("fireEnemyShot", 0, Phone.num(ship(), "posX"), Phone.num(ship(), "posY"), 1023, false, 0L);
			if (hit < 4) {
				Phone.waitFor("damage " + hit, () -> Phone.num(ship(), "damage") > before, 5000);
			}
		}
		Phone.waitFor("a life lost", () -> Phone.num("lives") == lives - 1, 5000);
		Phone.waitFor("respawn", () -> Phone.flag(ship(), "active"), 5000);
		// A respawned ship comes back shielded with its damage reset.
		assertTrue("respawns shielded", Phone.flag(ship(), "shielded"));
		assertEquals(0, Phone.num(ship(), "damage"));
	}

	@Test
	public void job13BonusItems() {
		// All slots are cleared, so any slot found active later holds a new drop.
		java.util.Arrays.fill((boolean[]) Phone.get("bonusActive"), false);
		// The count is held just below 23, so the next ship shot down is the 23rd.
		Phone.set("shipsGone", 22);
		Phone.waitFor("an item dropped", () -> {
			if (Phone.num("shipsGone") > 23) {
				// ships that got away counted past the 23rd
				Phone.set("shipsGone", 22);
			}
			hunt();
			return any("bonusActive");
		}, 60000);
		int[][] items = (int[][]) Phone.get("bonusItems");
		boolean[] active = (boolean[]) Phone.get("bonusActive");
		int slot = 0;
		// The wait above guarantees an active slot, so this scan stops inside the array.
		while (!active[slot]) {
			slot++;
		}
		int[] item = items[slot];
		Phone.waitFor("the item taken", () -> {
			// The ship is steered 2048 (8 px) below the item until actionPending is set.
			steer(item[0], item[1] + 2048);
			return Phone.flag(Phone.canvas.getClass(), "actionPending");
		}, 60000);
		int type = Phone.num("bonusType");
		Phone.pressAction(Canvas.FIRE);
		assertFalse(Phone.flag(Phone.canvas.getClass(), "actionPending"));
		String[] effects = {"dashing", "shielded", "beamOn", "tripleShot"};
		// bonusType 0 to 3 picks the flag that FIRE turned on: dash, shield, beam or triple shot.
		assertTrue(effects[type], Phone.flag(ship(), effects[type]));
		int taken = slot;
		// The item is moved to y 128 (half a pixel), so it rises off the top and frees its slot.
		item[1] = 128;
		Phone.waitFor("the taken item's slot free once it rose past the top", () -> !active[taken], 5000);
	}

	@Test
	public void job14Boss() {
		Phone.set("lives", (byte) 100);
		Phone.set("shipsGone", Phone.num("shipQuota"));
		Phone.waitFor("boss on screen", () -> Phone.flag(Mover.class, "onScreen"), 5000);
		// The first appearance counts as wave 1.
		assertEquals(1, Phone.num("bossWaves"));
		Phone.waitFor("a ring of 12 shots", () -> {
			int[][] shots = (int[][]) Phone.get("enemyShots");
			boolean[] active = (boolean[]) Phone.get("enemyShotActive");
			int ring = 0;
			for (int i = 0; i < shots.length; i++) {
				// A ring shot is an active shot with field 4 equal to 2 and field 5 equal to 1;
				// twelve of them form the ring.
				if (active[i] && shots[i][4] == 2 && shots[i][5] == 1) {
					ring++;
				}
			}
			return ring == 12;
		}, 10000);
		Phone.waitFor("boss hit", () -> {
			steer(Phone.num(boss(), "posX"), 61440);
			// stageHits[0] is the stage-1 hit total, so any hit brings hitsLeft below it.
			return Phone.num(boss(), "hitsLeft") < Mover.stageHits[0];
		}, 30000);
		// 45,15 is a pixel of the boss's health bar.
		assertNotEquals("health bar drawn", 0, Phone.pixel(Phone.paint(), 45, 15));
		Phone.set(boss(), "hitsLeft", 1);
		Phone.waitFor("boss released", () -> {
			steer(Phone.num(boss(), "posX"), 61440);
			// On this first appearance, the last hit releases the boss to fly off instead of
			// blowing it up.
			return Phone.flag(boss(), "released");
		}, 30000);
		Phone.waitFor("boss flown off", () -> !Phone.flag(Mover.class, "onScreen"), 30000);
		assertFalse(Phone.flag(Phone.canvas.getClass(), "bossExploding"));
		int score = Phone.num("score");
		beatBoss();
		// Beating the fourth appearance at least triples the score.
		assertTrue("score x3", Phone.num("score") >= 3 * score);
		assertTrue("explosions", any("explosionActive"));
	}

	@Test
	public void job15StageClearAndNextStage() throws Exception {
		// After the boss, the game goes to stage clear (state 8) with stage already set to 2.
		Phone.waitState(8);
		assertEquals(2, Phone.num("stage"));
		shows("stageClearLines", "level1_clear.txt");
		Object[] clear = java.util.Arrays.stream(Phone.text("french", "level1_clear.txt")).filter(line -> !line.isEmpty()).toArray();
		// itemCount is the number of lines shown; the file's empty lines are left out.
		assertArrayEquals("every line shown", clear, java.util.Arrays.copyOf((String[]) Phone.get("stageClearLines"), Phone.num("itemCount")));
		Phone.waitPlaying();
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitState(7);
		shows("stageIntroLines", "level2_intro.txt");
		// The left soft key on the intro goes back to the stage clear screen.
		Phone.press(Phone.SOFT_LEFT);
		Phone.waitState(8);
		// As after stage 6: the ending, then name entry.
		Phone.set("stage", (byte) 7);
		// With stage 7, the right soft key leads to the ending (14) and then name entry (15), then
		// back to the menu with stage reset to 1.
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitState(14);
		shows("endingLines", "ending.txt");
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitState(15);
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitState(4);
		assertEquals(1, Phone.num("stage"));
	}

	@Test
	public void job16GameOver() throws Exception {
		newGame();
		Phone.set("lives", (byte) 1);
		Phone.waitFor("shield of the fly-in gone", () -> !Phone.flag(ship(), "shielded"), 15000);
		// With one life and damage 3, a single hit ends the game in state 13.
		Phone.set(ship(), "damage", (byte) 3);
		Phone.call("fireEnemyShot", 0, Phone.num(ship(), "posX"), Phone.num(ship(), "posY"), 1023, false, 0L);
		Phone.waitState(13);
		shows("gameOverLines", "game_over.txt");
		Phone.waitPlaying();
		// The right soft key on the game over screen goes to name entry, where job17 picks up.
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitState(15);
	}

	@Test
	public void job17NameEntry() throws Exception {
		// 4500 ranks second, below the 5000 default.
		Phone.set("score", 4500);
		Phone.set("nameCharIndex", (byte) 0);
		Phone.press('2');
		Phone.press('2');
		Phone.pressAction(Canvas.RIGHT);
		Phone.press('9');
		Phone.pressAction(Canvas.RIGHT);
		Phone.press(Phone.SOFT_LEFT);
		// 2 twice gives B; 9 goes on from the shared index to Y; the delete pulls the rest left.
		assertEquals("BYYER ", Phone.get("playerName").toString());
		// The name entry's player is kept so that it can be checked after the screen is left.
		Player entryMusic = Phone.player();
		// a tap on the right soft key saves the name as it stands
		Phone.tap(160, 210);
		Phone.waitState(4);
		assertEquals("the name entry's music closed", Player.CLOSED, entryMusic.getState());
		boolean found = false;
		for (byte[] record : Phone.records("name_score")) {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
			// Each record holds the name as UTF, then the score as an int.
			found |= in.readUTF().startsWith("BYYER") && in.readInt() == 4500;
		}
		assertTrue("saved", found);
		Phone.choose(2);
		Phone.waitState(10);
		String[] lines = (String[]) Phone.get("rankingLines");
		assertTrue(lines[1], lines[1].startsWith("2.BYYER") && lines[1].endsWith("4500"));
		Phone.press(Phone.SOFT_LEFT);
		Phone.waitState(4);
	}

	@Test
	public void job18PauseMenu() {
		newGame();
		// The right soft key pauses play (state 16), and FIRE on the first row resumes it.
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitState(16);
		Phone.pressAction(Canvas.FIRE);
		Phone.waitState(12);
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitState(16);
		boolean sound = Phone.flag(Phone.canvas.getClass(), "soundOn");
		// In the pause menu, row 1 toggles sound, row 2 toggles music and row 3 quits to the menu.
		Phone.pressAction(Canvas.DOWN);
		Phone.pressAction(Canvas.FIRE);
		assertEquals(!sound, Phone.flag(Phone.canvas.getClass(), "soundOn"));
		Phone.pressAction(Canvas.DOWN);
		Phone.pressAction(Canvas.FIRE);
		Phone.waitFor("music off", () -> Phone.player().getState() == Player.CLOSED, 5000);
		Phone.pressAction(Canvas.FIRE);
		Phone.waitPlaying();
		// The score is set so that quitting can be seen to zero it.
		Phone.set("score", 300);
		Phone.pressAction(Canvas.DOWN);
		Phone.pressAction(Canvas.FIRE);
		Phone.waitState(4);
		assertNull("stage torn down", ship());
		assertEquals(0, Phone.num("score"));
		Phone.waitPlaying();
	}

	@Test
	public void job19HostPauseAndResume() throws Exception {
		newGame();
		org.microemu.MIDletAccess host = MIDletBridge.getMIDletAccess(Phone.midlet());
		// A host pause closes the music and puts play into the pause menu; a host start brings
		// back only the music.
		host.pauseApp();
		assertEquals(Player.CLOSED, Phone.player().getState());
		Phone.waitState(16);
		host.startApp();
		Phone.waitPlaying();
		Phone.pressAction(Canvas.FIRE);
		Phone.waitState(12);
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitState(16);
		// Three DOWN presses reach the quit row.
		for (int row = 0; row < 3; row++) {
			Phone.pressAction(Canvas.DOWN);
		}
		Phone.pressAction(Canvas.FIRE);
		Phone.waitState(4);
		// A host pause also closes the menu music, and a host start restarts it.
		host.pauseApp();
		assertEquals(Player.CLOSED, Phone.player().getState());
		host.startApp();
		Phone.waitPlaying();
	}

	@Test
	public void job20Music() {
		// Track 12 plays once for each stage from 1 to 6, then tracks 8, 13 and 4 follow. Tracks
		// 12 and 4 loop (count -1), and the others play once.
		int[] tracks = {12, 12, 12, 12, 12, 12, 8, 13, 4};
		for (int i = 0; i < tracks.length; i++) {
			Phone.set("stage", (byte) Math.min(i + 1, 6));
			Object stream = Phone.get("musicStream");
			Phone.call("playMusic", tracks[i]);
			// Every play opens a new stream.
			assertNotEquals("a stream of its own", stream, Phone.get("musicStream"));
			Player player = Phone.player();
			assertEquals(Player.STARTED, player.getState());
			assertNotNull("the MIDI file read", Phone.get(player, "sequence"));
			assertTrue("the sequencer open", ((javax.sound.midi.Sequencer) Phone.get(player, "sequencer")).isOpen());
			assertEquals("loops", tracks[i] == 12 || tracks[i] == 4 ? -1 : 1, Phone.num(player, "iLoopCount"));
			// Track 4 is left playing, since the exit test expects a player that the exit closes.
			if (tracks[i] != 4) {
				Phone.call("stopMusic");
				assertEquals(Player.CLOSED, player.getState());
			}
		}
		Phone.set("stage", (byte) 1);
	}

	@Test
	public void lastJob10Exit() {
		Player music = Phone.player();
		// Row 5 of the main menu exits.
		Phone.choose(5);
		// Phone.midlet() stops being a NabunaMIDlet once the MIDlet has ended.
		Phone.waitFor("the MIDlet ended", () -> !(Phone.midlet() instanceof NabunaMIDlet), 5000);
		assertTrue(NabunaMIDlet.destroyedGame);
		assertEquals(Player.CLOSED, music.getState());
	}
}
