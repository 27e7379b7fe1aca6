/** Game rules computed from the tables in Codes. */
public final class Checksum {

	// ===== rules: exp, damage, items, drops, prices, fusion, quest text =====

	/** Equipment families a rare drop picks from (member 2's weapons left out). */
	private static final int[] FAMILIES = {0, 6, 12, 29, 35, 41, 47, 53};

	/** Exp to go from level to level + 1. */
	public static int expFor(int level) {
		// Level 1 needs 25 + 15 + 2 + 0 = 42. Level 10 needs 25 + 150 + 200 + 50 = 425.
		return 25 + 15 * level + 2 * level * level + level * level * level / 20;
	}

	/** Exp a member of the given level earns for monster id of monsterLevel: the monster's exp (Codes.monsterRewards),
	 *  10% more per level it has above the member, 10% less per level below (20% to 200%). */
	public static int calcExp(int level, int monsterLevel, int id) {
		// Monster ids start at 220. Monster exp 100 at level 5 against a member at level 3 gives
		// 120. Eight or more levels below the member gives the 20% floor.
		return Math.max(1, Codes.monsterRewards[id - 220][0] * Math.max(20, Math.min(200, 100 + 10 * (monsterLevel - level))) / 100);
	}

	/** Gold monster id leaves: its gold, 80% to 120%. */
	public static int calcGold(int id) {
		return Math.max(1, Codes.monsterRewards[id - 220][1] * (80 + DrawUtil.randomInt(41)) / 100);
	}

	/** Damage between member m and a monster: attack plus power less half the defence, 90% to 110%; modes 0 and 1
	 *  the member strikes, 2 and 3 the monster; critical hits (1, 3) do double, a half more. At least 1. */
	public static int calcDamage(int m, BattleUnit mon, int mode, int power) {
		// A negative total stays negative through the spread and ends at 1. Attack 40, power 10
		// and monster defence 20 give 40, then 36-44, and 72-88 for a critical hit of mode 1.
		int damage = mode < 2 ? CardDatabase.attack[m] + power - mon.defense / 2 : mon.attack + power - CardDatabase.defense[m] / 2;
		damage = damage * (90 + DrawUtil.randomInt(21)) / 100;
		return Math.max(1, mode == 1 ? damage * 2 : mode == 3 ? damage * 3 / 2 : damage);
	}

	/** {hp, mp} an item (59-78) restores to member m: the table's points, or % of the member's maximum. */
	public static int[] restoreAmounts(ItemEntry item, int m, boolean battle) {
		int[] row = Codes.itemTable[item.itemId];
		// row[7] == 0 restores flat points. Otherwise row[5] and row[6] are % values: 30 with
		// maxHp 300 restores 90.
		return row[7] == 0 ? new int[] {row[5], row[6]} : new int[] {CardDatabase.maxHp[m] * row[5] / 100, CardDatabase.maxMp[m] * row[6] / 100};
	}

	/** restoreAmounts' values; with apply they are added to member m's hp and mp, up to the maximum. */
	public static int[] applyEffect(ItemEntry item, int m, boolean apply) {
		int[] restored = restoreAmounts(item, m, false);
		// Without apply the amounts are only reported, for the menus.
		if (apply) {
			CardDatabase.hp[m] = Math.min(CardDatabase.maxHp[m], CardDatabase.hp[m] + restored[0]);
			CardDatabase.mp[m] = Math.min(CardDatabase.maxMp[m], CardDatabase.mp[m] + restored[1]);
		}
		return restored;
	}

	/** 30%: the best hp or mp potion (59-62, 63-66) whose level the monster reaches. */
	public static ItemEntry dropItem(int id) {
		if (DrawUtil.randomInt(100) >= 30) {
			return null;
		}
		int first = DrawUtil.randomInt(2) == 0 ? 59 : 63;
		int potion = first + 3;
		// Steps down from the strongest while its level (column 10) is above the monster's level.
		// It stops at 59 or 63 whatever their level.
		while (potion > first && Codes.itemTable[potion][10] > Codes.monsterStats[id - 220][0]) {
			potion--;
		}
		return new ItemEntry((short) potion, (byte) 1);
	}

	/** Bosses always, others 10%: a piece of equipment of the monster's tier (level / 10), rank 2-3 (bosses 2-5). */
	public static ItemEntry dropRareItem(int id) {
		boolean boss = id >= 268;
		if (!boss && DrawUtil.randomInt(100) >= 10) {
			return null;
		}
		// The tier is capped at 5. Family 29 with a level 23 monster gives base 31, and rank 2
		// gives id 200 + 279 + 2 = 481, which normalize reads back as rank 2.
		int base = FAMILIES[DrawUtil.randomInt(FAMILIES.length)] + Math.min(5, Codes.monsterStats[id - 220][0] / 10);
		ItemEntry item = new ItemEntry((short) (200 + 9 * base + 2 + DrawUtil.randomInt(boss ? 4 : 2)), (byte) 1);
		normalize(item);
		return item;
	}

	/** Bosses 60%, others 4%: a fusion material, 79 to 81 by the monster's level. */
	public static ItemEntry dropEpicItem(int id) {
		if (DrawUtil.randomInt(100) >= (id >= 268 ? 60 : 4)) {
			return null;
		}
		// Levels 0-19 drop 79, 20-39 drop 80, and 40 and up drop 81.
		return new ItemEntry((short) (79 + Math.min(2, Codes.monsterStats[id - 220][0] / 20)), (byte) 1);
	}

	/** 8%: a chest potion (73-78). */
	public static ItemEntry dropBonusItem() {
		return DrawUtil.randomInt(100) < 8 ? new ItemEntry((short) (73 + DrawUtil.randomInt(6)), (byte) 1) : null;
	}

	/** What an item (id below 94) sells for, 0 when it cannot be sold. */
	public static int priceOf(int id) {
		// A negative price in the table means the item can't be sold.
		return Math.max(0, Codes.itemTable[id][2]);
	}

	/** Row of Codes.shopStock a shop sells: NPC 22's and NPC 21's own, the battle shop's (map 127), else the tier of
	 *  the map's region. */
	public static int shopStockRow(int mapId, int npcId) {
		// Rows 0-5 are the region tiers (stageIndex / 2) and rows 6-8 are the special shops.
		return npcId == 22 ? 6 : npcId == 21 ? 7 : mapId == 127 ? 8 : Math.min(5, Codes.stageIndex[mapId] / 2);
	}

	/** Sets the rank and stats of a +N item (id 200 + 9 * base + rank, rank 2-10) from its base item: attack and
	 *  defence 20% more a rank; from rank 5 a % bonus (speed), from 7 another (luck), at 10 an extra bonus. */
	public static void normalize(ItemEntry item) {
		// Ranks 2-10 span nine values, so the remainders 0 and 1 stand for ranks 9 and 10. For id
		// 489: 289 % 9 = 1, so rank 10, and base (489 - 210) / 9 = 31.
		int rank = (item.itemId - 200) % 9;
		if (rank < 2) {
			rank += 9;
		}
		int[] baseRow = Codes.itemTable[(item.itemId - 200 - rank) / 9];
		item.rank = (byte) rank;
		// (4 + rank) / 5 gives 120% at rank 2 and 280% at rank 10. Base attack 25 at rank 5 gives
		// 45.
		item.power = baseRow[3] * (4 + rank) / 5;
		item.defense = baseRow[4] * (4 + rank) / 5;
		// Speed goes 5, 10 ... 30 from rank 5 to 10. Luck goes 5 ... 20 from rank 7 to 10.
		item.speed = rank < 5 ? 0 : 5 * (rank - 4);
		item.luck = rank < 7 ? 0 : 5 * (rank - 6);
		item.extraBonus = rank < 10 ? 0 : 5 + baseRow[10] / 5;
		item.requiredLevel = (byte) baseRow[10];
	}

	/** Equipment below rank 10 with a fusion material good enough: 79 up to rank 3, 80 up to 6, 81 above. */
	public static boolean canFuse(ItemEntry equipment, ItemEntry material) {
		// (rank - 1) / 3: ranks 1-3 need 79 or better, 4-6 need 80 or better, 7-9 need 81.
		return equipment.baseType < 59 && equipment.rank < 10 && material.baseType == 79 && material.itemId >= 79 + (equipment.rank - 1) / 3;
	}

	/** Raises equipment one rank (one item of a stack becomes a new entry), uses up one material and the gold of fusionFees. */
	public static void fuse(ItemEntry equipment, ItemEntry material) {
		// The fee is indexed by the rank before the raise.
		CardDatabase.gold -= Codes.fusionFees[equipment.rank - 1];
		short id = (short) (200 + 9 * equipment.getCategory() + equipment.rank + 1);
		// A stack splits: one piece leaves it and comes back as a new entry of the next rank,
		// which never stacks because its id is 200 or above.
		if (equipment.count > 1) {
			equipment.count--;
			equipment = new ItemEntry(id, (byte) 1);
			normalize(equipment);
			CardDatabase.add(equipment);
		} else {
			equipment.itemId = id;
			normalize(equipment);
		}
		CardDatabase.remove(material, 1);
		// Every member is recomputed because any of them may wear the changed entry, and removing
		// the material can shift the indices.
		for (int m = 0; m < 4; m++) {
			CardDatabase.recomputeStats(m);
		}
	}

	/** Quest q's text: its name, what to do or bring, and the rewards. */
	public static String questText(int q) {
		AchievementTable quest = AchievementTable.quests[q];
		StringBuffer text = new StringBuffer("%c1%").append(Strings.questNames[q - 50]).append("%c%");
		// Quest 51 also shows its kill counter flags[81] out of 10.
		if (q == 51) {
			text.append("%n%Ti\u00eau di\u1ec7t ").append(Strings.names[32]).append(", ").append(Strings.names[34]).append(' ')
				.append(AchievementTable.flags[81]).append("/10");
		}
		for (int i = 0; quest.requiredItems != null && i < quest.requiredItems.length; i++) {
			// The separator before the later items differs for rewardMode 0, where any one item is
			// enough.
			text.append(i == 0 ? "%n%Mang \u0111\u1ebfn:" : quest.rewardMode == 0 ? " ho\u1eb7c" : "").append("%n%")
				.append(Strings.itemNames[quest.requiredItems[i].itemId]).append(" x").append(quest.requiredItems[i].count);
		}
		text.append("%n%Ph\u1ea7n th\u01b0\u1edfng:");
		if (quest.gold > 0) {
			text.append("%n%").append(quest.gold).append('G');
		}
		if (quest.exp > 0) {
			text.append("%n%").append(quest.exp).append(" kinh nghi\u1ec7m");
		}
		for (int i = 0; quest.rewardItems != null && i < quest.rewardItems.length; i++) {
			text.append("%n%").append(Strings.itemNames[quest.rewardItems[i].itemId]).append(" x").append(quest.rewardItems[i].count);
		}
		return text.toString();
	}

	// ===== world: NPC menus, conversations, markers, map names, save location =====

	/** conversations[r][k] = {side (0 the hero's portrait, 1 the other one's), line of Strings.dialogLines}. */
	public static final short[][][] conversations = {
		{{0, 46}, {0, 47}, {1, 28}}, // 0 map 1: the intro
		{{1, 20}, {1, 21}, {1, 32}}, // 1 map 1: the elder
		{{1, 49}, {1, 50}, {0, 2}}, // 2 map 1: Tuyết Nhi joins
		{{1, 27}, {1, 23}, {0, 4}}, // 3 map 2: the villager who gives the world map
		{{1, 60}, {0, 18}, {1, 62}}, // 4 map 7: the boss
		{{1, 64}, {0, 65}, {1, 66}, {0, 67}}, // 5 map 7: the boss falls
		{{1, 24}, {1, 25}} // 6 map 1: the wandering villager
	};

	/** NPCs: map id, NPC id, conversation of "Talk" (-1 none), then the quests (50..114) and services (115..119) it offers. */
	private static final short[][] npcs = {
		{1, 1, 1, 52, 115, 116, 117, 118, 119},
		{1, 3, 6}
	};

	/** Map ids, each followed by the place (Strings.mapNames) its title and the save slots show. */
	private static final byte[] places = {1, 0, 2, 0, 3, 7, 7, 1, 15, 9};

	private static short[] findNpc(int mapId, int npcId) {
		// The search runs from the end, so a later entry wins over an earlier one for the same map
		// and NPC.
		for (int i = npcs.length - 1; i >= 0; i--) {
			if (npcs[i][0] == mapId && npcs[i][1] == npcId) {
				return npcs[i];
			}
		}
		return null;
	}

	/** An NPC's menu: [0] its rows ("Talk" first), then the quest or service of each further row (a spare 0 after). */
	public static int[] npcMenu(int mapId, int npcId) {
		short[] npc = findNpc(mapId, npcId);
		// Room for the count, "Talk" and each quest or service, with one slot to spare. An unknown
		// NPC gets only "Talk".
		int[] rows = new int[npc == null ? 2 : npc.length - 1];
		rows[0] = 1;
		for (int i = 3; npc != null && i < npc.length; i++) {
			// Services always show. Quests show only while offered, taken or ready (states 1-3),
			// never when abandoned or completed.
			if (npc[i] >= 115 || AchievementTable.quests[npc[i]].state >= 1 && AchievementTable.quests[npc[i]].state <= 3) {
				rows[rows[0]++] = npc[i];
			}
		}
		return rows;
	}

	/** The conversation of an NPC's "Talk", -1 when it has none. */
	public static int findConversation(int mapId, int npcId) {
		short[] npc = findNpc(mapId, npcId);
		return npc == null ? -1 : npc[2];
	}

	/** Whether a quest of the NPC can be handed in. */
	public static boolean hasQuestToHandIn(int mapId, int npcId) {
		short[] npc = findNpc(mapId, npcId);
		for (int i = 3; npc != null && i < npc.length; i++) {
			if (npc[i] < 115 && AchievementTable.canHandIn(npc[i])) {
				return true;
			}
		}
		return false;
	}

	/** Whether the NPC offers a quest. */
	public static boolean offersQuest(int mapId, int npcId) {
		short[] npc = findNpc(mapId, npcId);
		for (int i = 3; npc != null && i < npc.length; i++) {
			if (npc[i] < 115 && AchievementTable.canTake(npc[i])) {
				return true;
			}
		}
		return false;
	}

	/** The place name (Strings.mapNames) of a map. */
	public static byte placeIndex(int mapId) {
		for (int i = 0; i < places.length; i += 2) {
			if (places[i] == mapId) {
				return places[i + 1];
			}
		}
		// An unlisted map shows place 0.
		return 0;
	}

}
