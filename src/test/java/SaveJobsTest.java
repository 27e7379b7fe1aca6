import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Jobs 9-11 (save, delete, load / continue), 7 (volume), 49 (pause), 50 (exit), through the game's keys. */
public class SaveJobsTest {

	private static final RecordStoreHelper STORE = new RecordStoreHelper("GameName");

	@Before
	@After
	public void freshPhone() {
		// a phone starts the MIDlet once, with its statics at 0 and no saved game (Play reuses the statics)
		Emu.setUp();
		// Record 2 holds the save slot. A first byte of 0 reads as empty, as deleteEmptiesTheSlot
		// checks.
		if (STORE.loadRecord(2) != null) {
			STORE.saveRecord(2, new byte[75]);
		}
	}

	private static void press(Play play, int... keys) {
		for (int i = 0; i < keys.length; i++) {
			play.press(keys[i]);
			// Five more frames after each press let a menu settle before the next key.
			play.tick(5);
		}
	}

	/** Left soft (menu), System tab, row n of Save/Load/Sound/Score/Exit. */
	private static void system(Play play, int row) {
		press(play, Play.SOFT_LEFT, Play.LEFT, Play.FIRE);
		for (int i = 0; i < row; i++) {
			press(play, Play.DOWN);
		}
		press(play, Play.FIRE);
	}

	/** The title screen (Canvas2 -6) of a freshly started game. */
	private static Play title() {
		Play play = new Play();
		play.tick(100);
		press(play, Play.SOFT_LEFT);
		play.tick(20);
		press(play, Play.FIRE);
		return play;
	}

	@Test
	public void savedGameContinuesFromTheTitle() {
		Play play = Play.newGame();
		// Gold is set before saving and changed afterwards, so 777 can only come back through the
		// load.
		CardDatabase.gold = 777;
		// Walking moves the hero off the start, so the restored position proves the load.
		play.hold(Play.RIGHT, 10);
		BattleUnit hero = Play.game().map.entities[Play.game().map.playerIndex];
		int x = hero.x, y = hero.y;
		system(play, 0);
		assertEquals(-11, Play.state());
		press(play, Play.FIRE, Play.FIRE, Play.FIRE); // slot 1, Save, confirm
		assertEquals(1, STORE.loadRecord(2)[0]);
		// Three backs return to the world screen.
		press(play, Play.SOFT_RIGHT, Play.SOFT_RIGHT, Play.SOFT_RIGHT);
		assertEquals(41, Play.game().state);
		CardDatabase.gold = 1;

		play = title();
		press(play, Play.FIRE, Play.FIRE, Play.FIRE, Play.FIRE); // Continue, slot 1, Load, confirm
		play.tick(30);
		assertEquals(41, Play.game().state);
		assertEquals(1, GameScreen.mapId);
		hero = Play.game().map.entities[Play.game().map.playerIndex];
		assertEquals(x, hero.x);
		assertEquals(y, hero.y);
		assertEquals(777, CardDatabase.gold);
	}

	@Test
	public void deleteEmptiesTheSlot() {
		Play play = Play.newGame();
		system(play, 0);
		press(play, Play.FIRE, Play.FIRE, Play.FIRE); // slot 1, Save, confirm
		assertTrue(STORE.loadRecord(2)[0] != 0);
		press(play, Play.FIRE, Play.DOWN, Play.FIRE, Play.FIRE); // slot 1, Delete, confirm
		assertEquals(0, STORE.loadRecord(2)[0]);
	}

	@Test
	public void volumeOkWritesTheLevel() {
		Play play = Play.newGame();
		// The first byte of record 1 is the volume level; LEFT then OK lowers it by one.
		int level = STORE.loadRecord(1)[0];
		system(play, 2);
		assertEquals(2, Play.state());
		press(play, Play.LEFT, Play.FIRE);
		assertEquals(-7, Play.state());
		assertEquals(level - 1, STORE.loadRecord(1)[0]);
	}

	/** Canvas2's private clock fields (the game loop sets lastFrameTime each frame; the tests play without it). */
	private static java.lang.reflect.Field clock(String name) throws Exception {
		java.lang.reflect.Field f = Canvas2.class.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	@Test
	public void hiddenGamePausesAndLeftSoftResumes() throws Exception {
		Play play = Play.newGame();
		// Play time is 0, then (5000 - 1000) = 4000 ms before the hide.
		clock("playTime").setLong(null, 0L);
		clock("stateStartTime").setLong(null, 1000L);
		clock("lastFrameTime").setLong(null, 5000L); // 4 s played
		play.canvas.hideNotify();
		// Two frames let paint act on the hide.
		play.tick(2);
		assertEquals(-10, Play.state());
		clock("lastFrameTime").setLong(null, 65000L); // a minute paused
		play.canvas.showNotify();
		press(play, Play.SOFT_LEFT);
		assertEquals(-7, Play.state());
		assertEquals(41, Play.game().state);
		clock("lastFrameTime").setLong(null, 66000L); // 1 s more, then saved
		system(play, 0);
		press(play, Play.FIRE, Play.FIRE, Play.FIRE);
		// 4000 + (66000 - 65000) = 5000; the paused minute is not counted.
		assertEquals(5000L, clock("playTime").getLong(null));
	}

	/**
	 * The timeout fails the test if run() never returns.
	 */
	@Test(timeout = 10000)
	public void exitFromTheTitleEndsTheLoop() {
		Play play = title();
		press(play, Play.LEFT, Play.FIRE); // the last entry, Exit
		assertEquals(-8, Play.state());
		press(play, Play.SOFT_LEFT);
		assertEquals(-9, Play.state());
		// run() is called on the test thread, so it returns only when the loop stops.
		play.canvas.run(); // the game loop stops and destroys the MIDlet
	}
}
