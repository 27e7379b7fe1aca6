import static org.junit.Assert.*;

import org.junit.Test;

/** Jobs 26, 27, 29, 30, 34: the command menu's Skill, Item, Shop and super attack; the tutorial battle of map 3. */
public class BattleCommandsTest {

	/** Walks into the roaming monster (entity index) of the current map and waits for the first command. */
	private static void meet(Play play, int monster) {
		BattleUnit me = Play.game().map.entities[0], m = Play.game().map.entities[monster];
		// Each try puts the player 24 pixels right of the monster and walks left into it. The loop
		// stops once the state leaves 41 (the map), and 20 tries bound it so a missed contact
		// fails at the assert instead of hanging.
		for (int i = 0; i < 20 && Play.game().state == 41; i++) {
			me.x = m.x + 24;
			me.y = m.y;
			play.hold(Play.LEFT, 4);
		}
		assertEquals(42, Play.game().state);
		waitForCommand(play);
	}

	/** New game, south door to map 2, its roaming monster (entity 7), as BattleJobsTest. */
	private static Play battle() {
		Play play = Play.onMap2();
		meet(play, 7);
		return play;
	}

	private static void waitForCommand(Play play) {
		// At most 300 ticks for the battle to reach the command menu (state 2); if it never does,
		// the caller's next step fails instead of the test hanging.
		for (int i = 0; i < 300 && Play.game().battle.state != 2; i++) {
			play.tick(1);
		}
	}

	private static void press(Play play, int... keys) {
		for (int i = 0; i < keys.length; i++) {
			play.press(keys[i]);
		}
	}

	/** A private field of the battle. */
	private static Object field(String name) throws Exception {
		java.lang.reflect.Field f = BattleScene.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(Play.game().battle);
	}

	/** The fighter whose command the menu waits for. */
	private static BattleUnit actor() throws Exception {
		// Both fields are private: units holds every fighter and the byte actingSlot indexes it.
		return ((BattleUnit[]) field("units"))[((Byte) field("actingSlot")).intValue()];
	}

	private static int count(int itemId) {
		for (int i = 0; i < CardDatabase.items.length; i++) {
			if (CardDatabase.items[i].itemId == itemId) {
				return CardDatabase.items[i].count;
			}
		}
		// An absent item counts 0, which is what the revive test expects once its single item is
		// spent.
		return 0;
	}

	@Test
	public void healingSkillCostsItsMpAndRestoresTheTargetsHp() throws Exception {
		Play play = battle();
		BattleUnit me = actor();
		// Party members have ids from 200, so id - 200 is the member index into skillLines and
		// skillIds.
		int member = me.id - 200, mp = me.mp;
		me.hp = 20;
		press(play, Play.RIGHT, Play.FIRE); // Skill: the list opens on the hp heal (line 25)
		// The Skill list's first row maps through itemIds to a skill slot of this member.
		int slot = GameMenuScreen.itemIds[0];
		assertEquals(25, CardDatabase.skillLines[member][slot]);
		press(play, Play.FIRE, Play.FIRE); // the skill, its target (the caster)
		waitForCommand(play);
		// Column 3 of the skill's Codes row is taken as its cost; mp must drop by exactly that.
		assertEquals(mp - Codes.skills[CardDatabase.skillIds[member][slot]][3], me.mp);
		assertTrue(me.hp > 20);
	}

	@Test
	public void reviveItemRaisesAFallenMemberAndAPotionHeals() throws Exception {
		Play play = battle();
		BattleUnit[] units = (BattleUnit[]) field("units");
		// Fell whichever of party places 4 and 5 is not acting, so the menu still waits on a
		// living fighter.
		BattleUnit fallen = actor() == units[4] ? units[5] : units[4];
		fallen.hp = 0;
		// Unit state 4 is set along with hp 0 so that the battle treats the place as fallen.
		Play.game().battle.setUnitState(fallen == units[4] ? 4 : 5, (byte) 4);
		press(play, Play.RIGHT, Play.RIGHT, Play.FIRE, Play.DOWN, Play.DOWN, Play.FIRE, Play.FIRE); // Item, 70, target
		waitForCommand(play);
		assertTrue(fallen.hp > 0);
		assertEquals(0, count(70));
		BattleUnit me = actor();
		me.hp = 20;
		int potions = count(59);
		press(play, Play.RIGHT, Play.RIGHT, Play.FIRE, Play.FIRE, Play.FIRE); // Item, 59, on itself
		waitForCommand(play);
		assertTrue(me.hp > 20);
		assertEquals(potions - 1, count(59));
	}

	@Test
	public void battleShopSellsAPotionAndGoesBackToTheBattle() {
		Play play = battle();
		int gold = CardDatabase.gold, potions = count(59);
		press(play, Play.RIGHT, Play.RIGHT, Play.RIGHT, Play.RIGHT, Play.FIRE); // Shop
		// State 7 is the shop opened from the battle.
		assertEquals(7, GameMenuScreen.state);
		press(play, Play.FIRE, Play.FIRE); // the first ware (59), "Yes"
		assertTrue(CardDatabase.gold < gold);
		assertEquals(potions + 1, count(59));
		press(play, Play.SOFT_RIGHT);
		// Leaving the shop lands on the command menu (battle state 2) while the game stays in
		// battle (42).
		assertEquals(2, Play.game().battle.state);
		assertEquals(42, Play.game().state);
	}

	@Test(timeout = 20000)
	public void unpaidSuperAttackOpensThePurchaseAndStrikesNobody() throws Exception {
		Play play = battle();
		BattleUnit[] units = (BattleUnit[]) field("units");
		// The monsters' hp summed over places 0-2, empty ones counting 0, is compared after the
		// attack to prove nobody was struck.
		int hp = 0;
		for (int i = 0; i < 3; i++) {
			hp += units[i] == null ? 0 : units[i].hp;
		}
		press(play, Play.LEFT, Play.FIRE); // the super attack: its offer
		// The charge screen is taken before the press that shows it.
		ScoreCanvas shop = Canvas2.activeOverlay;
		int level = ScoreCanvas.getClient(shop).getLevel(4);
		play.canvas.keyPressed(Play.FIRE); // "buy": the purchase screen of charge point 4 (its loop run here, as ChargeJobsTest)
		play.tick(1);
		// With loading false and every GameLoopThread joined, the screen's own loop has ended and
		// the test steps the screen itself.
		ScoreCanvas.setLoading(shop, false);
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t instanceof GameLoopThread) {
				t.join();
			}
		}
		play.canvas.keyReleased(Play.FIRE);
		assertEquals(4, ScoreCanvas.getSelected(shop));
		assertEquals(5, ScoreCanvas.getState(shop)); // Send / Cancel
		shop.keyPressed(Play.SOFT_LEFT); // Send: the billing stand-in answers unpaid
		ScoreCanvas.handleInput(shop);
		// State 3 lasts while the send is pending, so frames are stepped until the answer comes.
		while (ScoreCanvas.getState(shop) == 3) {
			ScoreCanvas.updateFrame(shop);
			Thread.sleep(10);
		}
		shop.keyPressed(Play.SOFT_RIGHT); // back to the game
		ScoreCanvas.handleInput(shop);
		java.lang.reflect.Field loading = ScoreCanvas.class.getDeclaredField("loading");
		loading.setAccessible(true);
		// Loading is set true again, and one run of the loop on this thread hands the result back
		// to the game.
		loading.setBoolean(shop, true);
		new GameLoopThread(shop).run();
		play.tick(120);
		// Charge point 4 keeps its level after an unpaid purchase.
		assertEquals(level, ScoreCanvas.getClient(shop).getLevel(4));
		// The refused super attack leaves the battle in state 12; the right soft key returns to
		// the command menu.
		assertEquals(12, Play.game().battle.state);
		for (int i = 0; i < 3; i++) {
			hp -= units[i] == null ? 0 : units[i].hp;
		}
		assertEquals(0, hp);
		press(play, Play.SOFT_RIGHT);
		assertEquals(2, Play.game().battle.state);
	}

	@Test
	public void tutorialBattleOnMap3CannotBeFledAndVictoryDismissesItsMonster() throws Exception {
		Play play = Play.newGame();
		for (int i = 0; i < 30 && GameScreen.mapId != 3; i++) {
			// The player is put before the east door and walks right until map 3 loads, with at
			// most 30 tries.
			Play.game().map.entities[0].x = 270; // before the east door
			Play.game().map.entities[0].y = 220;
			play.hold(Play.RIGHT, 10);
		}
		// The new map gets 60 ticks before its monster (entity 2) is met.
		play.tick(60);
		meet(play, 2);
		BattleUnit[] units = (BattleUnit[]) field("units");
		// The tutorial fight has one monster, id 220, in the middle place.
		assertTrue(units[0] == null && units[2] == null && units[1].id == 220);
		// Fire goes through each tutorial command until its flag clears, bounded at 60 presses.
		for (int i = 0; i < 60 && ((Boolean) field("tutorial")).booleanValue(); i++) {
			play.press(Play.FIRE); // each command once, as the tutorial pages show it
			waitForCommand(play);
		}
		// Eight flee attempts all leave the game in battle: this fight cannot be fled.
		for (int i = 0; i < 8; i++) {
			press(play, Play.RIGHT, Play.RIGHT, Play.RIGHT, Play.FIRE); // Flee
			waitForCommand(play);
			assertEquals(42, Play.game().state);
		}
		for (int i = 0; i < 400 && Play.game().state == 42; i++) {
			play.press(Play.FIRE);
			play.tick(10);
		}
		// The victory runs a script whose messages need fire until the map state 41 returns.
		play.fireUntil(41, 20); // the messages of the victory's script
		assertEquals(41, Play.game().state);
		assertEquals(3, GameScreen.mapId);
		// The victory sets flag 3 and hides entity 2.
		assertEquals(1, AchievementTable.flags[3]);
		assertTrue(Play.game().map.entities[2].hidden);
	}
}
