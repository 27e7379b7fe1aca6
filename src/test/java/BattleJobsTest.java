import static org.junit.Assert.*;

import org.junit.Test;

/** Jobs 26-33: a battle started by walking into a roaming monster of map 2, won, lost, fled. */
public class BattleJobsTest {

	/** New game, south door to map 2, then the player steps left into the roaming monster (entity 7):
	 *  returns once the battle waits for the first command. */
	private static Play battle() {
		Play play = Play.onMap2();
		// As BattleCommandsTest.meet: 24 pixels right of monster 7, walk left, at most 20 tries.
		BattleUnit me = Play.game().map.entities[0], monster = Play.game().map.entities[7];
		for (int i = 0; i < 20 && Play.game().state == 41; i++) {
			me.x = monster.x + 24;
			me.y = monster.y;
			play.hold(Play.LEFT, 4);
		}
		assertEquals(42, Play.game().state);
		// At most 300 ticks for the opening to reach the command menu (battle state 2).
		for (int i = 0; i < 300 && Play.game().battle.state != 2; i++) {
			play.tick(1);
		}
		return play;
	}

	/** The fighters (BattleScene's private units: 0-2 monsters, 3-5 party), to set hp up. */
	private static BattleUnit[] units() throws Exception {
		java.lang.reflect.Field f = BattleScene.class.getDeclaredField("units");
		f.setAccessible(true);
		return (BattleUnit[]) f.get(Play.game().battle);
	}

	/**
	 * Places from..to-1 are set; empty (null) places are skipped because the monster pool can
	 * leave them empty.
	 */
	private static void setHp(int from, int to, int hp) throws Exception {
		BattleUnit[] u = units();
		for (int i = from; i < to; i++) {
			if (u[i] != null) {
				u[i].hp = hp;
			}
		}
	}

	@Test
	public void attackingUntilVictoryGivesExpAndGoldAndReturnsToTheMap() {
		Play play = battle();
		CardDatabase.levels[0] = 19; // one step short of skills 26 (line 25) and 29 (line 28)
		// Exp one short of expFor(19) at level 19, so the first exp from the win lifts the member
		// to level 20.
		CardDatabase.exp[0] = Checksum.expFor(19) - 1;
		int gold = CardDatabase.gold;
		// Fire picks Attack every turn; 400 rounds of 10 ticks bound the fight.
		for (int i = 0; i < 400 && Play.game().state == 42; i++) {
			play.press(Play.FIRE);
			play.tick(10);
		}
		assertEquals(41, Play.game().state);
		assertEquals(2, GameScreen.mapId);
		assertEquals(20, CardDatabase.levels[0]);
		assertTrue(CardDatabase.gold > gold);
		// each new skill joins the end of its own line: 25, 26 (new), 28, 29 (new), then the free slots
		assertEquals(26, CardDatabase.skillIds[0][7]);
		assertEquals(29, CardDatabase.skillIds[0][9]);
		assertEquals(-1, CardDatabase.skillIds[0][10]);
	}

	@Test
	public void theFirstEnemysFusionMaterialIsKeptWhenTheNextOnesMiss() throws Exception {
		battle();
		BattleUnit[] u = units();
		java.lang.reflect.Field ids = BattleScene.class.getDeclaredField("slotIds"), step = BattleScene.class.getDeclaredField("stepCounter");
		ids.setAccessible(true);
		step.setAccessible(true);
		// One present monster fills all three places so that each drop roll has a unit.
		BattleUnit monster = u[0] != null ? u[0] : u[1] != null ? u[1] : u[2]; // the pool leaves places empty
		for (int i = 0; i < 3; i++) {
			u[i] = monster;
			((short[]) ids.get(Play.game().battle))[i] = 221; // three level-2 monsters: 4% each
		}
		step.setByte(Play.game().battle, (byte) 9); // the rewards, at the fusion material drops
		java.lang.reflect.Field random = DrawUtil.class.getDeclaredField("random");
		random.setAccessible(true);
		((java.util.Random) random.get(null)).setSeed(22); // rolls 2, 60, 12: only the first enemy drops
		// nextReward is private and is invoked once to run just the drop step.
		java.lang.reflect.Method next = BattleScene.class.getDeclaredMethod("nextReward");
		next.setAccessible(true);
		next.invoke(Play.game().battle);
		// The single drop, material 79, is appended as the last item.
		assertEquals(79, CardDatabase.items[CardDatabase.items.length - 1].itemId);
	}

	@Test
	public void defeatOffersReviveOrGiveUpAndGivingUpEndsTheGame() throws Exception {
		Play play = battle();
		// Monsters at 30000 hp do not fall, while the party at 1 hp falls to the first blows.
		setHp(0, 3, 30000);
		setHp(3, 6, 1);
		for (int i = 0; i < 200 && Play.game().state == 42; i++) {
			play.press(Play.FIRE);
			play.tick(10);
		}
		// State 51 is the revive or give-up offer, and Down selects give up.
		assertEquals(51, Play.game().state);
		play.press(Play.DOWN);
		play.press(Play.FIRE);
		assertEquals(43, Play.game().state);
		play.tick(30);
		play.press(Play.SOFT_RIGHT);
		assertFalse(Canvas2.gameActive);
		// Once the game ends, Play.state reads -5.
		assertEquals(-5, Play.state());
	}

	@Test
	public void fleeingReturnsToTheMapWithoutRewards() throws Exception {
		Play play = battle();
		// At 30000 hp the party survives however many flee attempts fail.
		setHp(3, 6, 30000);
		int exp = CardDatabase.exp[0];
		for (int i = 0; i < 2000 && Play.game().state == 42; i++) {
			// Keys go in only while the menu waits (battle state 2); three rights reach Flee.
			if (Play.game().battle.state == 2) {
				play.press(Play.RIGHT);
				play.press(Play.RIGHT);
				play.press(Play.RIGHT);
				play.press(Play.FIRE);
			}
			play.tick(10);
		}
		assertEquals(41, Play.game().state);
		// A fled battle gives no exp.
		assertEquals(exp, CardDatabase.exp[0]);
	}
}
