/*
 * Tests Checksum's rules for damage, exp, levels, item effects, drops and fusion against the
 * tables of Codes and CardDatabase. Before each test the achievement tables are reset and the card
 * data reloaded, so stats, gold and items start at their new-game values. Tests whose results are
 * random repeat their checks many times; checks that only hold as inequalities state ranges, not
 * exact numbers. Fusion is tested end to end: the fee, the material leaving the items, the new
 * rank and id, and the wearer's raised attack.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** The rules the jobs rest on: damage, exp, item effects, drops and fusion. */
public class GameRulesTest {

	@Before
	public void newGame() {
		AchievementTable.reset();
		CardDatabase.reload();
	}

	/**
	 * Row id-220 of monsterStats supplies attack (column 3) and defense (column 4), so monster 221
	 * reads row 1.
	 */
	private static BattleUnit monster(int id) {
		BattleUnit u = new BattleUnit((short) id);
		u.attack = Codes.monsterStats[id - 220][3];
		u.defense = Codes.monsterStats[id - 220][4];
		return u;
	}

	@Test
	public void damageAndCriticalHits() {
		BattleUnit m = monster(221);
		// Member 0's plain blow lands within 90% to 110% of attack minus half the monster's
		// defense; a third argument of 1 gives at least twice the low bound, a fourth of 20 lifts
		// it above base, and against monster 278 a plain blow deals exactly 1.
		int base = CardDatabase.attack[0] - m.defense / 2;
		for (int i = 0; i < 50; i++) {
			int d = Checksum.calcDamage(0, m, 0, 0);
			assertTrue(d >= base * 9 / 10 && d <= base * 11 / 10);
			assertTrue(Checksum.calcDamage(0, m, 1, 0) >= base * 9 / 10 * 2);
			assertTrue(Checksum.calcDamage(0, m, 0, 20) > base);
			assertTrue(Checksum.calcDamage(0, monster(278), 3, 0) > Checksum.calcDamage(0, m, 2, 0));
		}
		assertEquals(1, Checksum.calcDamage(0, monster(278), 0, 0));
		// the first battles: member 0 fells a monster of its area in at most three blows
		assertTrue(3 * base >= Codes.monsterStats[1][1]);
	}

	@Test
	public void expAndLevels() {
		// expFor must grow with level; monster 221 must give a level-1 member more than its base
		// reward but a level-30 member less, and four such kills must reach expFor(1).
		assertTrue(Checksum.expFor(60) > Checksum.expFor(59) && Checksum.expFor(1) > 0);
		int e = Checksum.calcExp(1, 2, 221);
		assertTrue(e > Codes.monsterRewards[1][0] && Checksum.calcExp(30, 2, 221) < e);
		assertTrue(4 * e >= Checksum.expFor(1));
		int atk = CardDatabase.attack[0];
		// At hp 1, refresh at level 2 must raise attack and refill hp to maxHp.
		CardDatabase.hp[0] = 1;
		CardDatabase.levels[0] = 2;
		CardDatabase.refresh(0);
		assertTrue(CardDatabase.attack[0] > atk);
		assertEquals(CardDatabase.maxHp[0], CardDatabase.hp[0]);
	}

	@Test
	public void itemEffects() {
		ItemEntry potion = new ItemEntry((short) 59, (byte) 1);
		CardDatabase.hp[0] = 10;
		// restoreAmounts only reports {100, 0} for potion 59 and leaves hp alone; applyEffect then
		// adds it, 10 + 100 = 110 unless maxHp is lower.
		assertArrayEquals(new int[] {100, 0}, Checksum.restoreAmounts(potion, 0, true));
		assertEquals(10, CardDatabase.hp[0]);
		Checksum.applyEffect(potion, 0, true);
		assertEquals(110 > CardDatabase.maxHp[0] ? CardDatabase.maxHp[0] : 110, CardDatabase.hp[0]);
		assertEquals(CardDatabase.maxHp[0] * 30 / 100, Checksum.restoreAmounts(new ItemEntry((short) 70, (byte) 1), 0, true)[0]);
	}

	@Test
	public void drops() {
		// 200 draws, so each random outcome is sampled often enough to be checked.
		for (int i = 0; i < 200; i++) {
			ItemEntry d = Checksum.dropItem(221);
			assertTrue(d == null || d.itemId == 59 || d.itemId == 63);
			ItemEntry r = Checksum.dropRareItem(268);
			assertTrue(r.itemId >= 200 && r.baseType < 59 && r.rank >= 2 && r.rank <= 5);
			assertTrue(r.power >= Codes.itemTable[r.getCategory()][3]);
			ItemEntry m = Checksum.dropEpicItem(278);
			assertTrue(m == null || m.itemId == 81);
		}
	}

	@Test
	public void fusionRaisesRankForGold() {
		// Material 79 becomes the last item; fusing works only as equipment plus material, costs
		// fusionFees[0], removes the material, and turns the sword into rank 2, id 202, category 0
		// with a higher attack; at rank 4 it needs material 80 instead.
		CardDatabase.add(new ItemEntry((short) 79, (byte) 1));
		ItemEntry sword = CardDatabase.items[CardDatabase.equippedItems[0][0]];
		ItemEntry stone = CardDatabase.items[CardDatabase.items.length - 1];
		assertTrue(Checksum.canFuse(sword, stone));
		assertFalse(Checksum.canFuse(stone, sword));
		int gold = CardDatabase.gold, atk = CardDatabase.attack[0], n = CardDatabase.items.length;
		Checksum.fuse(sword, stone);
		assertEquals(gold - Codes.fusionFees[0], CardDatabase.gold);
		assertEquals(n - 1, CardDatabase.items.length);
		sword = CardDatabase.items[CardDatabase.equippedItems[0][0]];
		assertEquals(2, sword.rank);
		assertEquals(202, sword.itemId);
		assertEquals(0, sword.getCategory());
		assertTrue(CardDatabase.attack[0] > atk);
		sword.rank = 4;
		assertFalse(Checksum.canFuse(sword, new ItemEntry((short) 79, (byte) 1)));
		assertTrue(Checksum.canFuse(sword, new ItemEntry((short) 80, (byte) 1)));
	}
}
