/*
 * Checks GameMap's tile collision on a hand-built 4x3 grid of 16-pixel tiles, then loads map 1 in
 * the order layer, preload, chunks, and checks its entities and the intro script.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GameMapTest {

	@Test
	public void boxesStopAtBlockedTiles() {
		GameMap m = new GameMap();
		m.mapCols = 4;
		m.mapRows = 3;
		m.tileShift = 4;
		m.tileW = 16;
		m.tileH = 16;
		// Per the asserts 'a' is free and 'B' blocked, and points off the grid count as blocked:
		// (47,31) falls in column 47>>4=2, row 31>>4=1, an 'a'.
		m.tileMap = ("aaaB" + "aaaB" + "BBBB").getBytes();
		assertEquals(0, m.tileAt(47, 31));
		assertEquals(1, m.tileAt(48, 0));
		assertEquals(1, m.tileAt(-1, 0));
		// Box of x, y, width 12, height 8: right by 10 stops after 6 at x 36 since 36+12=48 meets
		// column 3; down by 20 stops after 14 at y 24 since 24+8=32 meets row 2; up by 30 goes 24
		// to y 0.
		int[] box = {30, 10, 12, 8};
		assertEquals(6, m.moveStep(box, 1, 10));
		assertEquals(36, box[0]);
		assertEquals(14, m.moveStep(box, 2, 20));
		assertEquals(24, m.moveStep(box, 0, 30));
		assertEquals(0, box[1]);
	}

	@Test
	public void mapOneLoadsAndItsIntroPlaysUntilItsFlagIsSet() {
		Emu.setUp();
		new ScriptScheduler(null);
		AchievementTable.reset();
		GameScreen.entryPoint = 2;
		GameMap m = new GameMap();
		m.loadMap("1");
		m.loadLayer(0, true);
		m.preload(60);
		// Chunks are loaded from 0 through loadCount inclusive.
		for (int i = 0; i <= m.loadCount; i++) {
			m.loadChunk(i);
		}
		assertEquals(17, m.entities.length);
		assertEquals(160, m.entities[m.playerIndex].x);
		assertEquals(320, m.entities[m.playerIndex].y);
		assertEquals(-27, m.entities[1].link.type);
		assertEquals(24, m.entities[1].getHeight());
		// The intro runs while its quest is unset; after initSlots and a reload, quest 1 at state
		// 4 makes processScripts return false.
		assertTrue(ScriptScheduler.processScripts());

		ScriptScheduler.initSlots();
		m.loadMap("1");
		AchievementTable.quests[1].state = 4;
		assertFalse(ScriptScheduler.processScripts());
	}
}
