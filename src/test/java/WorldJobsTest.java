/*
 * Plays the world jobs headlessly through Play, from a new game. Each test sets up its position,
 * gold or quest state directly in the static tables and reads the results back, using reflection
 * for private fields. It checks the GameScreen state the test asserts after each step, such as 41
 * while walking.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Jobs 12-25 and 42: walking, the elder's menu (talk, quest, shop, inn), the chest, a door, the world map, the
 *  toll and the ending, from a new game. */
public class WorldJobsTest {

	private static BattleUnit me() {
		return Play.game().map.entities[Play.game().map.playerIndex];
	}

	/** Puts the player somewhere (set-up) and lets a few frames pass. */
	private static void place(Play play, int x, int y, int facing) {
		// Positions are written directly, with no collision check; the five frames let the map and
		// camera catch up.
		me().x = x;
		me().y = y;
		me().facing = (byte) facing;
		play.tick(5);
	}

	/** A new game, then the given map loaded as the world map loads it, its roaming monsters away (set-up). */
	private static Play onMap(int id) {
		Play play = Play.newGame();
		GameScreen.nextMapId = (byte) id;
		GameScreen.entryPoint = 10;
		// Map id, entry point 10 and state 40 make the screen load the map on the next frames, as
		// the world map does.
		Play.game().nextState = 40;
		play.tick(40);
		assertEquals(41, Play.game().state);
		for (int i = 0; i < Play.game().map.entityCount; i++) {
			// Entities of kind 1 are hidden so they cannot start a battle; |= keeps any that are
			// already hidden.
			Play.game().map.entities[i].hidden |= Play.game().map.entities[i].kind == 1;
		}
		return play;
	}

	/** Stands the player below the elder of map 1, facing him, and opens his menu with OK. */
	private static Play elderMenu() {
		Play play = Play.newGame();
		// Below the elder, facing 0, is where OK reaches him.
		place(play, 96, 112, 0);
		play.press(Play.FIRE);
		assertEquals(49, Play.game().state);
		return play;
	}

	/**
	 * Sums the counts of all entries, so a stacked purchase counts as well as a new entry.
	 */
	private static int itemCount() {
		int n = 0;
		for (int i = 0; i < CardDatabase.items.length; i++) {
			n += CardDatabase.items[i].count;
		}
		return n;
	}

	@Test
	public void walkingStopsAtTheElderAndHisTalkReturnsToTheMap() {
		Play play = Play.newGame();
		play.hold(Play.LEFT, 16);
		play.hold(Play.UP, 40);
		// A y between 104 and 130 shows the walk stopped below the elder.
		assertTrue(me().y > 104 && me().y < 130); // stopped below him, not walked through
		play.press(Play.FIRE);
		assertEquals(49, Play.game().state);
		play.press(Play.FIRE);
		assertEquals(46, Play.game().state);
		play.fireUntil(49, 20);
		play.press(Play.SOFT_RIGHT);
		assertEquals(41, Play.game().state);
	}

	@Test
	public void thePlayerIsDrawnBesideTheEldersQuestMarker() throws Exception {
		Play play = Play.newGame();
		place(play, 96, 112, 0);
		int[] hero = new int[1], shown = new int[1];
		javax.microedition.lcdui.Image.createImage("/hero.png").getRGB(hero, 0, 1, 0, 0, 1, 1);
		Camera camera = Play.game().map.camera;
		// The screen pixel at the player's map position, 12 above it and shifted by the camera's
		// view, must equal hero.png's top-left pixel.
		play.screen.getRGB(shown, 0, 1, me().x - camera.viewX, me().y - 12 - camera.viewY, 1, 1);
		assertEquals(hero[0], shown[0]);
	}

	@Test
	public void buyingAtTheElderTakesGoldAndAddsTheItem() {
		Play play = elderMenu();
		int gold = CardDatabase.gold, items = itemCount();
		// Three DOWN presses reach the fourth entry, which opens GameMenuScreen state 7.
		play.press(Play.DOWN);
		play.press(Play.DOWN);
		play.press(Play.DOWN);
		play.press(Play.FIRE);
		assertEquals(7, GameMenuScreen.state);
		play.press(Play.FIRE);
		play.press(Play.FIRE);
		assertTrue(CardDatabase.gold < gold);
		assertEquals(items + 1, itemCount());
	}

	@Test
	public void sellingAtTheElderGivesGoldForAnItem() {
		Play play = elderMenu();
		int gold = CardDatabase.gold, items = itemCount();
		// Four DOWN presses reach the fifth entry, state 8.
		for (int i = 0; i < 4; i++) {
			play.press(Play.DOWN);
		}
		play.press(Play.FIRE);
		assertEquals(8, GameMenuScreen.state);
		play.press(Play.FIRE);
		play.press(Play.FIRE);
		assertTrue(CardDatabase.gold > gold);
		assertEquals(items - 1, itemCount());
	}

	@Test
	public void theInnTakes500GoldAndHealsTheParty() {
		Play play = elderMenu();
		// With 1000 gold, the inn's cost of 500 leaves 500; the lowered HP and MP make the healing
		// visible.
		CardDatabase.gold = 1000;
		CardDatabase.hp[0] = 1;
		CardDatabase.mp[1] = 0;
		play.press(Play.UP);
		play.press(Play.FIRE);
		assertEquals(51, Play.game().state);
		play.press(Play.FIRE);
		play.fireUntil(41, 20);
		assertEquals(500, CardDatabase.gold);
		assertEquals(CardDatabase.maxHp[0], CardDatabase.hp[0]);
		assertEquals(CardDatabase.maxMp[1], CardDatabase.mp[1]);
	}

	@Test
	public void quest52IsTakenAndHandedInAtTheElder() {
		Play play = elderMenu();
		int gold = CardDatabase.gold;
		play.press(Play.DOWN);
		play.press(Play.FIRE);
		// The left soft key takes the quest (state 3); the second pass hands it in (state 4).
		play.press(Play.SOFT_LEFT);
		assertEquals(3, AchievementTable.quests[52].state);
		play.fireUntil(41, 5);
		play.press(Play.FIRE);
		play.press(Play.DOWN);
		play.press(Play.FIRE);
		play.press(Play.SOFT_LEFT);
		assertEquals(4, AchievementTable.quests[52].state);
		assertTrue(CardDatabase.gold > gold);
	}

	@Test
	public void theChestGivesGoldOnce() {
		Play play = Play.newGame();
		int gold = CardDatabase.gold;
		// Facing 2 at (40, 330) puts the chest in reach.
		place(play, 40, 330, 2);
		play.press(Play.FIRE);
		assertEquals(48, Play.game().state);
		assertTrue(CardDatabase.gold >= gold + 100);
		play.fireUntil(41, 5);
		gold = CardDatabase.gold;
		// A second OK on the opened chest must leave gold unchanged.
		play.press(Play.FIRE);
		assertEquals(gold, CardDatabase.gold);
	}

	@Test
	public void theSouthDoorLoadsMap2() {
		Play play = Play.newGame();
		play.hold(Play.DOWN, 50);
		play.tick(30);
		assertEquals(2, GameScreen.mapId);
		assertEquals(41, Play.game().state);
		// The door places the player at y 48 on map 2.
		assertEquals(48, me().y);
	}

	@Test
	public void theVillagersWorldMapTakesThePlayerToTheForest() {
		Play play = onMap(2);
		place(play, 224, 110, 1);
		play.press(Play.FIRE);
		assertEquals(46, Play.game().state);
		play.fireUntil(41, 20);
		place(play, 72, 200, 3);
		// Walking left from (72, 200) opens the world map, state 52; RIGHT then OK picks map 7.
		play.hold(Play.LEFT, 10);
		assertEquals(52, Play.game().state);
		play.press(Play.RIGHT);
		play.press(Play.FIRE);
		play.tick(40);
		assertEquals(7, GameScreen.mapId);
	}

	@Test
	public void theGuardTakesTheTollAndLetsThePlayerPass() {
		Play play = onMap(2);
		CardDatabase.gold = 100000;
		place(play, 160, 324, 2);
		play.press(Play.FIRE);
		assertEquals(51, Play.game().state);
		play.press(Play.FIRE);
		// 100000 falling to 20000 means the toll is 80000.
		assertEquals(20000, CardDatabase.gold);
		play.fireUntil(41, 5);
		play.press(Play.FIRE); // paid: the guard leaves
		play.tick(10);
		play.hold(Play.DOWN, 20);
		// Passing y 340 shows the guard's spot no longer blocks.
		assertTrue(me().y > 340);
	}

	@Test
	public void beatingTheForestBossEndsTheGame() throws Exception {
		Play play = onMap(7);
		play.hold(Play.UP, 45);
		play.fireUntil(42, 20);
		java.lang.reflect.Field f = BattleScene.class.getDeclaredField("units");
		f.setAccessible(true);
		for (int i = 0; i < 300 && Play.game().state != 43; i++) {
			BattleUnit[] u = (BattleUnit[]) f.get(Play.game().battle);
			for (int k = 0; u != null && k < 3; k++) {
				// Units in the first three slots are cut to 1 HP each round, so a single hit
				// defeats them; up to 300 presses are allowed.
				if (u[k] != null && u[k].hp > 1) {
					u[k].hp = 1;
				}
			}
			play.press(Play.FIRE);
		}
		assertEquals(43, Play.game().state);
		play.tick(30);
		assertEquals(12, GameMenuScreen.state);
		play.press(Play.SOFT_RIGHT);
		assertFalse(Canvas2.gameActive);
		assertEquals(-5, Play.state());
	}

	@Test
	public void anInstantScriptRunsOnceAndAMissingNextGroupEndsItsChain() throws Exception {
		Play.newGame();
		java.lang.reflect.Field flash = GameScreen.class.getDeclaredField("flashMode");
		flash.setAccessible(true);
		flash.setByte(Play.game(), (byte) 1);
		// Clears the script slots so only the nodes added here run.
		ScriptScheduler.initSlots();
		ScriptNode fade = new ScriptNode(); // group 0, the flash command, story flag 0 (always set)
		fade.id = 0;
		fade.type = -19;
		ScriptScheduler.addScript(fade);
		ScriptScheduler.processScripts();
		assertEquals(2, flash.getByte(Play.game())); // run twice, the flash would be undone
		ScriptNode talk = new ScriptNode(); // group 90, a conversation followed by group 91, which no node has
		talk.id = 90;
		talk.type = -8;
		talk.nextId = 91;
		ScriptScheduler.addScript(talk);
		ScriptScheduler.activate(90);
		// Group 91 has no node, so the chain ends and slot 0 is free again.
		assertNull(ScriptScheduler.advance(0)); // the first free slot
	}

	@Test
	public void theSealAsksForTheUnpaidUnlockAndStaysShut() {
		Play play = onMap(15);
		place(play, 120, 151, 0);
		play.press(Play.FIRE);
		assertEquals(51, Play.game().state);
		// Prompt 3 is shown; DOWN then OK refuses it, and flag 5 stays 0.
		assertEquals(Strings.prompts[3], Play.game().message);
		play.press(Play.DOWN);
		play.press(Play.FIRE);
		play.tick(10);
		assertEquals(41, Play.game().state);
		assertEquals(0, AchievementTable.flags[5]);
	}

	@Test
	public void autoLootTurnsAMonsterIntoGold() {
		Play play = Play.onMap2();
		AchievementTable.quests[5].state = 4; // the # key, as the tutorial's reward gives it with 3 free uses
		Play.game().pendingCount = 3;
		int gold = CardDatabase.gold;
		// Key code 35 is the # key.
		play.press(35);
		assertEquals(51, Play.game().state);
		play.press(Play.FIRE);
		// Each use spends one of the three.
		assertEquals(2, Play.game().pendingCount);
		BattleUnit monster = Play.game().map.entities[7];
		for (int i = 0; i < 20 && CardDatabase.gold == gold; i++) {
			// Starting 24 pixels to its right and walking left runs into the monster; this is
			// retried up to 20 times until gold changes.
			place(play, monster.x + 24, monster.y, 3);
			play.hold(Play.LEFT, 4);
		}
		assertEquals(41, Play.game().state);
		assertTrue(CardDatabase.gold > gold);
	}
}
