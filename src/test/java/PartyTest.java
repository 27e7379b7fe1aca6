/*
 * Checks the new-game data that CardDatabase and AchievementTable set up, and the code that
 * changes it. It covers the starting party, stacking and removing items, equipment bonuses
 * measured against the item descriptions, quest take and hand-in checks, and the Codes tables each
 * map id reaches. Every test changes shared static tables, so the @Before method reloads them
 * first.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** The new game, the inventory with its equipment, the quests and the tables' reach. */
public class PartyTest {

	@Before
	public void newGame() {
		// Quest states and the party tables are static and the tests change them, so both are
		// rebuilt before each test.
		AchievementTable.reset();
		CardDatabase.reload();
	}

	@Test
	public void newGameParty() {
		// Only member 0 is in the party; -1 marks an empty slot in both arrays.
		assertArrayEquals(new byte[] {0, -1, -1, -1}, CardDatabase.partyIds);
		assertArrayEquals(new short[] {200, -1, -1}, CardDatabase.formation);
		assertEquals(CardDatabase.items.length, CardDatabase.itemCount);
		assertEquals(0, CardDatabase.items[CardDatabase.equippedItems[0][0]].itemId);
		assertEquals(CardDatabase.maxHp[0], CardDatabase.hp[0]);
		for (int m = 0; m < 4; m++) {
			String lines = "";
			// Each skill row ends at a -1 entry, so this loop relies on every row holding one.
			for (int s = 0; CardDatabase.skillIds[m][s] != -1; s++) {
				lines += " " + CardDatabase.skillLines[m][s];
			}
			// The leading space makes the match start at a number, so each of the four members
			// needs skill lines beginning with 25 and 28.
			assertTrue(lines.indexOf(" 25") >= 0 && lines.indexOf(" 28") >= 0);
		}
	}

	@Test
	public void addAndRemoveKeepEquipment() {
		int potions = CardDatabase.items.length - 1;
		// A count of 3 in the last entry means the two potions stacked onto an existing entry
		// holding 1 instead of being appended.
		CardDatabase.add(new ItemEntry((short) 70, (byte) 2));
		assertEquals(3, CardDatabase.items[potions].count);
		ItemEntry armour = CardDatabase.items[CardDatabase.equippedItems[0][2]];
		CardDatabase.remove(CardDatabase.items[CardDatabase.equippedItems[0][0]], 1);
		assertEquals(-1, CardDatabase.equippedItems[0][0]);
		// Removing the weapon's only copy clears slot 0, but slot 2 must still point at the same
		// armour object.
		assertSame(armour, CardDatabase.items[CardDatabase.equippedItems[0][2]]);
		assertEquals(CardDatabase.items.length, CardDatabase.itemCount);
		CardDatabase.remove(new ItemEntry((short) 59, (byte) 1), 2);
		// Removing 2 of item 59 leaves 3, so the new game starts with 5.
		assertEquals(3, CardDatabase.items[DrawUtil.findSlot(CardDatabase.items, new ItemEntry((short) 59, (byte) 1))].count);
	}

	/** For an upgraded item of each family, equipping it on member 0 changes each stat its description names by the
	 *  value listed ("X: v" adds v, "X +p%" adds p% of X's own value, "X +v" adds v). */
	@Test
	public void descriptionsNameTheStatsEquippingChanges() throws Exception {
		String[] names = {"Sinh lực", "Nội lực", "Tấn công", "Phòng thủ", "Nhanh nhẹn", "May mắn"};
		int[][] stats = {CardDatabase.maxHp, CardDatabase.maxMp, CardDatabase.attack, CardDatabase.defense, CardDatabase.agility, CardDatabase.luck};
		// buildItemDescription is private and static, so it is reached by reflection and invoked
		// with a null target.
		java.lang.reflect.Method describe = GameMenuScreen.class.getDeclaredMethod("buildItemDescription", ItemEntry.class);
		describe.setAccessible(true);
		// Each slot's item id is 210 + 9 * base; for example, base 29 gives 471.
		int[] bases = {0, 29, 41, 47, 53, 35};
		for (int slot = 0; slot < 6; slot++) {
			ItemEntry it = new ItemEntry((short) (210 + 9 * bases[slot]), (byte) 1, (byte) 10, 30, 40, 10, 20, 5, (byte) 1);
			CardDatabase.add(it);
			CardDatabase.equippedItems[0][slot] = -1;
			// Unequipping the slot and recomputing gives the baseline that expected starts from.
			CardDatabase.recomputeStats(0);
			// flat keeps each stat's "X: v" additions, because a later "X +p%" line is computed
			// from them.
			int[] expected = new int[6], flat = new int[6];
			for (int k = 0; k < 6; k++) {
				expected[k] = stats[k][0];
			}
			String[] lines = ((String) describe.invoke(null, it)).split("%n%");
			for (int i = 0; i < lines.length; i++) {
				for (int k = 0; k < 6; k++) {
					if (lines[i].startsWith(names[k])) {
						// Skipping the name plus two characters drops ": " or " +".
						String v = lines[i].substring(names[k].length() + 2);
						int n = Integer.parseInt(v.endsWith("%") ? v.substring(0, v.length() - 1) : v);
						// Percentages use integer division; for example, flat 30 and "+10%" add 3.
						// The line is taken as a percentage only if a flat line for that stat came
						// before it.
						expected[k] += v.endsWith("%") ? flat[k] * n / 100 : n;
						flat[k] += lines[i].charAt(names[k].length()) == ':' ? n : 0;
					}
				}
			}
			// add appended the item, so it is the last entry.
			CardDatabase.equippedItems[0][slot] = (short) (CardDatabase.items.length - 1);
			CardDatabase.recomputeStats(0);
			for (int k = 0; k < 6; k++) {
				assertEquals(bases[slot] + " " + names[k], expected[k], stats[k][0]);
			}
		}
	}

	@Test
	public void questTakenAndHandedIn() {
		assertTrue(AchievementTable.canTake(50));
		AchievementTable.quests[50].state = 2;
		assertTrue(AchievementTable.canHandIn(50));
		ItemEntry need = AchievementTable.quests[50].requiredItems[0];
		// Removing 4 of the first required item is enough to make hand-in fail.
		CardDatabase.remove(need, 4);
		assertFalse(AchievementTable.canHandIn(50));
		assertTrue(Checksum.questText(50).indexOf(Strings.itemNames[59]) > 0);
		AchievementTable.quests[50].state = 4;
		// reset puts even a finished quest (state 4) back to its start state, 1.
		AchievementTable.reset();
		assertEquals(1, AchievementTable.quests[50].state);
	}

	@Test
	public void tablesReachEveryIndex() {
		// Maps 1 to 36, 101 to 118 and 127, 55 ids in all.
		int[] maps = new int[55];
		for (int i = 0; i < 36; i++) {
			maps[i] = i + 1;
		}
		for (int i = 0; i < 18; i++) {
			maps[36 + i] = 101 + i;
		}
		maps[54] = 127;
		for (int i = 0; i < maps.length; i++) {
			// stageIndex turns a map id into the row k that the other Codes tables share.
			int k = Codes.stageIndex[maps[i]];
			for (int t = 0; t < Codes.stageGroups[k].length; t++) {
				// monsterStats is indexed by id - 220, so every pool's first enemy must be at
				// least 220.
				assertTrue(Codes.enemyPools[k][t][0] >= 220);
			}
			for (int t = 0; t < Codes.shopItems[k].length; t++) {
				assertTrue(Codes.lootTable[k][t].length >= Codes.lootTable[k].length);
			}
			assertTrue(Codes.shopStock[Checksum.shopStockRow(maps[i], 1)].length > 0);
		}
		// Ids 220 to 278 cover 59 monsters, each with 7, 9 or 11 stats and two rewards.
		for (int id = 220; id <= 278; id++) {
			int n = Codes.monsterStats[id - 220].length;
			assertTrue(n == 7 || n == 9 || n == 11);
			assertEquals(2, Codes.monsterRewards[id - 220].length);
		}
		assertEquals(11, Codes.monsterStats[278 - 220].length);
	}
}
