import static org.junit.Assert.*;

import org.junit.Test;

/** Jobs 35-38, 40, 43: the in-game menu (left soft while exploring) and the elder's fusion service. */
public class MenuJobsTest {

	/** Left soft: the menu opens on Status (GameMenuScreen state 1). */
	private static Play menu() {
		Play play = Play.newGame();
		play.press(Play.SOFT_LEFT);
		// Game state 50 is the menu, which opens on Status (state 1).
		assertEquals(50, Play.game().state);
		assertEquals(1, GameMenuScreen.state);
		return play;
	}

	@Test
	public void statusAndSkillPagesOpen() {
		Play play = menu();
		play.press(Play.FIRE);
		play.press(Play.RIGHT); // Status of the second member
		play.press(Play.SOFT_RIGHT);
		for (int i = 0; i < 4; i++) {
			play.press(Play.RIGHT);
		}
		// Four rights from this page reach state 5.
		assertEquals(5, GameMenuScreen.state);
		play.press(Play.FIRE);
		play.press(Play.DOWN);
		play.press(Play.RIGHT); // the second member's skills
		play.tick(10);
		assertEquals(1, GameMenuScreen.mode);
		assertEquals(50, Play.game().state);
	}

	@Test
	public void removingAndEquippingArmourRecomputesStats() {
		Play play = menu();
		// Equipping this armour index again must restore defense exactly.
		int defense = CardDatabase.defense[0], armour = CardDatabase.equippedItems[0][2];
		play.press(Play.RIGHT); // Equipment
		play.press(Play.FIRE);
		play.press(Play.DOWN);
		play.press(Play.DOWN); // slot 2, the armour
		play.press(Play.FIRE);
		play.press(Play.DOWN); // Remove
		play.press(Play.FIRE);
		// -1 marks an empty slot.
		assertEquals(-1, CardDatabase.equippedItems[0][2]);
		assertTrue(CardDatabase.defense[0] < defense);
		play.press(Play.FIRE); // Change: the list of armour, the first one
		play.press(Play.FIRE);
		play.press(Play.FIRE);
		assertEquals(armour, CardDatabase.equippedItems[0][2]);
		assertEquals(defense, CardDatabase.defense[0]);
	}

	@Test
	public void hpPotionHealsAHurtMember() {
		Play play = Play.newGame();
		CardDatabase.hp[0] = 10;
		int potions = CardDatabase.items[4].count;
		// In a new game, item 4 is the potion stack, 59.
		assertEquals(59, CardDatabase.items[4].itemId);
		play.press(Play.SOFT_LEFT);
		play.press(Play.RIGHT);
		play.press(Play.RIGHT); // Items
		play.press(Play.FIRE);
		for (int i = 0; i < 6; i++) {
			play.press(Play.DOWN); // category 6, potions
		}
		play.press(Play.FIRE); // the first potion
		play.press(Play.FIRE); // Use
		play.press(Play.FIRE); // on member 0
		play.press(Play.FIRE);
		assertTrue(CardDatabase.hp[0] > 10);
		assertEquals(potions - 1, CardDatabase.items[4].count);
	}

	@Test
	public void theThirdMemberEquipsHerWeaponFromTheItems() {
		Play play = Play.newGame();
		CardDatabase.partyIds[2] = 2;
		// Member 2 fills the third party slot, and refresh gives her stats.
		CardDatabase.refresh((byte) 2);
		CardDatabase.add(new ItemEntry((short) 18, (byte) 1));
		// The added weapon is appended, so its index is the last one.
		int weapon = CardDatabase.items.length - 1;
		play.press(Play.SOFT_LEFT);
		play.press(Play.RIGHT);
		play.press(Play.RIGHT); // Items
		play.press(Play.FIRE);
		play.press(Play.FIRE); // category 0, weapons
		// Down until the selection maps to the new weapon, bounded at 8 presses.
		for (int i = 0; i < 8 && GameMenuScreen.itemIds[Canvas2.listMenu.selectedIndex] != weapon; i++) {
			play.press(Play.DOWN);
		}
		play.press(Play.FIRE); // the new weapon
		play.press(Play.FIRE); // Use
		play.press(Play.DOWN);
		play.press(Play.DOWN); // on the third member
		play.press(Play.FIRE);
		assertEquals(weapon, CardDatabase.equippedItems[2][0]);
		// After equipping, the menu is left in mode 2.
		assertEquals(2, GameMenuScreen.mode);
	}

	@Test
	public void fusionAtTheElderRaisesTheRank() {
		Play play = Play.newGame();
		CardDatabase.add(new ItemEntry((short) 79, (byte) 1));
		int items = CardDatabase.items.length, gold = CardDatabase.gold;
		BattleUnit me = Play.game().map.entities[0], elder = Play.game().map.entities[1];
		me.x = elder.x;
		// The player stands 20 pixels below the elder and steps up to face it, so fire talks.
		me.y = elder.y + 20;
		play.hold(Play.UP, 2);
		play.press(Play.FIRE); // talk: the elder's menu
		play.tick(10);
		// State 49 is the elder's menu.
		assertEquals(49, Play.game().state);
		for (int i = 0; i < 5; i++) {
			play.press(Play.DOWN); // service 118
		}
		play.press(Play.FIRE);
		play.tick(10);
		assertEquals(10, GameMenuScreen.state);
		play.press(Play.FIRE); // equipment slot: the list, the first free piece
		play.press(Play.FIRE);
		play.press(Play.DOWN);
		play.press(Play.FIRE); // material slot: the list, material 79
		play.press(Play.FIRE);
		play.press(Play.DOWN);
		play.press(Play.DOWN);
		play.press(Play.FIRE); // fuse? (cost shown)
		play.press(Play.LEFT); // Yes
		play.press(Play.FIRE);
		assertEquals(2, CardDatabase.items[2].rank);
		// The fused piece (item 2) becomes rank 2, the material is used up, and the fee is paid.
		assertEquals(items - 1, CardDatabase.items.length);
		assertEquals(gold - Codes.fusionFees[0], CardDatabase.gold);
	}

	@Test
	public void questLogListsATakenQuest() {
		Play play = Play.newGame();
		Play.game().acceptQuest(52); // quest 52 taken, as the elder's menu takes it
		// acceptQuest alone is not enough; state 2 is set as well, as when the elder hands the
		// quest out.
		AchievementTable.quests[52].state = 2;
		play.press(Play.SOFT_LEFT);
		for (int i = 0; i < 3; i++) {
			play.press(Play.RIGHT);
		}
		assertEquals(4, GameMenuScreen.state);
		play.press(Play.FIRE);
		play.tick(5);
		// Row 0 starts with questNames[2] and row 1 shows common[2].
		assertTrue(Digits.toText(Canvas2.listMenu.rows[0].fields[0]).startsWith(Strings.questNames[2]));
		assertEquals(Strings.common[2], Digits.toText(Canvas2.listMenu.rows[1].fields[0]));
	}
}
