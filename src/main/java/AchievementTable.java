/** The story flags (quests 0-49, completed by script commands 1-49) and the side quests 50-114, with the saved flags. */
public final class AchievementTable {

	/** 0 abandoned, 1 not taken (offered), 2 taken, 3 ready to hand in, 4 completed. */
	public byte state;
	/** 0 new, 1 its giver spoke first, -1 handed in and offered again. */
	public byte progress;
	/** Times it can still be completed (-1 without end). */
	public int remaining;
	public int gold;
	/** Exp for every member. */
	public int exp;
	/** Items handed in (null: none). */
	public ItemEntry[] requiredItems;
	/** 1 all of requiredItems, 0 one of them. */
	public int rewardMode;
	/** 0 none, 3 every item of rewardItems, 2 the chosen one. */
	public int bonusType;
	public ItemEntry[] rewardItems;

	/** 0-49 story flags, 50-114 side quests, 115-119 the NPC services (read as menu rows, never saved). */
	public static final AchievementTable[] quests = new AchievementTable[120];
	/** Saved flags set by script -18; [81] counts the kills of quest 51. */
	public static final byte[] flags = new byte[90];

	/** Side quests 50-114: rewardMode, item, count, item, count (-1: none), gold, exp, remaining, reward item, count.
	 *  Quest 51 is the kill quest of BattleScene (monsters 232/234 x10 on map 15); 52, 57, 58, 60, 62-64, 66-68 are
	 *  ready when taken (GameScreen.acceptQuest); 53-56, 59, 61, 65 collect the items BattleScene drops for them. */
	private static final int[][] DATA = {
		{1, 59, 2, -1, 0, 104, 31, 1, -1, 0}, // 50
		{1, -1, 0, -1, 0, 1500, 1234, 1, 72, 1}, // 51
		{1, -1, 0, -1, 0, 104, 31, 1, 70, 1}, // 52
		{1, 90, 10, -1, 0, 744, 289, 1, 60, 3}, // 53
		{1, 91, 10, -1, 0, 744, 289, 1, 64, 2}, // 54
		{1, 88, 20, 89, 2, 1224, 617, 1, 80, 1}, // 55
		{1, 82, 10, -1, 0, 1875, 1215, 1, 67, 3}, // 56
		{1, -1, 0, -1, 0, 336, 98, 1, -1, 0}, // 57
		{1, -1, 0, -1, 0, 975, 434, 1, -1, 0}, // 58
		{1, 83, 1, -1, 0, 2739, 2247, 1, 81, 1}, // 59
		{1, -1, 0, -1, 0, 1224, 617, 1, -1, 0}, // 60
		{1, 84, 20, 85, 2, 3600, 3512, 1, 81, 2}, // 61
		{1, -1, 0, -1, 0, 1875, 1215, 1, -1, 0}, // 62
		{1, -1, 0, -1, 0, 2739, 2247, 1, -1, 0}, // 63
		{1, -1, 0, -1, 0, 3600, 3512, 1, -1, 0}, // 64
		{1, 86, 20, 87, 1, 4416, 4906, 1, 72, 3}, // 65
		{1, -1, 0, -1, 0, 4416, 4906, 1, -1, 0}, // 66
		{1, -1, 0, -1, 0, 5459, 6940, 1, -1, 0}, // 67
		{1, -1, 0, -1, 0, 6099, 8318, 1, -1, 0}, // 68
		{1, 63, 2, -1, 0, 104, 31, 1, -1, 0}, // 69
		{1, 59, 5, -1, 0, 104, 31, 1, 70, 1}, // 70
		{1, 79, 1, -1, 0, 336, 98, 1, -1, 0}, // 71
		{1, 59, 3, 63, 3, 336, 98, 1, -1, 0}, // 72
		{0, 73, 1, 76, 1, 336, 98, 1, -1, 0}, // 73
		{1, 70, 2, -1, 0, 744, 289, 1, -1, 0}, // 74
		{1, 79, 5, -1, 0, 0, 0, -1, 80, 1}, // 75
		{1, 60, 3, -1, 0, 744, 289, 1, -1, 0}, // 76
		{1, 64, 3, -1, 0, 975, 434, 1, -1, 0}, // 77
		{1, 67, 2, -1, 0, 975, 434, 1, -1, 0}, // 78
		{1, 79, 3, -1, 0, 975, 434, 1, 71, 1}, // 79
		{0, 74, 1, 77, 1, 1224, 617, 1, -1, 0}, // 80
		{1, 60, 5, 64, 5, 1224, 617, 1, -1, 0}, // 81
		{1, 71, 2, -1, 0, 1224, 617, 1, -1, 0}, // 82
		{1, 80, 1, -1, 0, 1875, 1215, 1, -1, 0}, // 83
		{1, 80, 5, -1, 0, 0, 0, -1, 81, 1}, // 84
		{1, 61, 3, -1, 0, 1875, 1215, 1, -1, 0}, // 85
		{1, 65, 3, -1, 0, 1875, 1215, 1, -1, 0}, // 86
		{1, 68, 2, -1, 0, 2739, 2247, 1, -1, 0}, // 87
		{0, 75, 1, 78, 1, 2739, 2247, 1, -1, 0}, // 88
		{1, 80, 2, -1, 0, 2739, 2247, 1, 69, 1}, // 89
		{1, 61, 5, 65, 5, 2739, 2247, 1, -1, 0}, // 90
		{1, 72, 1, -1, 0, 3600, 3512, 1, -1, 0}, // 91
		{1, 73, 2, 76, 2, 3600, 3512, 1, -1, 0}, // 92
		{1, 81, 1, -1, 0, 3600, 3512, 1, -1, 0}, // 93
		{1, 62, 3, -1, 0, 3600, 3512, 1, -1, 0}, // 94
		{1, 66, 3, -1, 0, 4416, 4906, 1, -1, 0}, // 95
		{1, 69, 1, -1, 0, 4416, 4906, 1, -1, 0}, // 96
		{1, 72, 2, -1, 0, 4416, 4906, 1, -1, 0}, // 97
		{1, 81, 2, -1, 0, 4416, 4906, 1, 72, 1}, // 98
		{0, 62, 2, 66, 2, 4416, 4906, 1, -1, 0}, // 99
		{1, 74, 2, 77, 2, 5459, 6940, 1, -1, 0}, // 100
		{1, 75, 2, 78, 2, 5459, 6940, 1, -1, 0}, // 101
		{1, 62, 5, -1, 0, 5459, 6940, 1, -1, 0}, // 102
		{1, 66, 5, -1, 0, 5459, 6940, 1, -1, 0}, // 103
		{1, 69, 2, -1, 0, 5459, 6940, 1, -1, 0}, // 104
		{1, 81, 3, -1, 0, 5459, 6940, 1, 69, 2}, // 105
		{1, 72, 3, -1, 0, 5459, 6940, 1, -1, 0}, // 106
		{1, 62, 5, 66, 5, 6099, 8318, 1, -1, 0}, // 107
		{0, 75, 1, 78, 1, 6099, 8318, 1, -1, 0}, // 108
		{1, 69, 3, -1, 0, 6099, 8318, 1, -1, 0}, // 109
		{1, 81, 4, -1, 0, 6099, 8318, 1, -1, 0}, // 110
		{1, 72, 5, -1, 0, 6099, 8318, 1, -1, 0}, // 111
		{1, 62, 10, -1, 0, 6099, 8318, 1, -1, 0}, // 112
		{1, 66, 10, -1, 0, 6099, 8318, 1, -1, 0}, // 113
		{1, 69, 5, 81, 5, 6099, 8318, 1, 72, 5}, // 114
	};

	static {
		// Every slot gets its object before reset runs, because reset writes into each one and
		// would fail on an empty slot.
		for (int i = 0; i < 120; i++) {
			quests[i] = new AchievementTable();
		}
		reset();
	}

	/** New game: every quest not done, every flag clear. */
	public static void reset() {
		for (int i = 0; i < 120; i++) {
			AchievementTable quest = quests[i];
			// story flag 0 stands for "always": the script nodes without a condition wait for it
			quest.state = (byte) (i == 0 ? 4 : 1);
			quest.progress = 0;
			// Only the side quests take a DATA row (row i - 50, 65 rows). Story flags and services
			// keep the default 0 and null of their reward fields.
			if (i >= 50 && i < 115) {
				int[] row = DATA[i - 50];
				quest.rewardMode = row[0];
				// A row gives no items when row[1] < 0, one when row[3] < 0, else two. Quest 55
				// {1, 88, 20, 89, 2, ...} asks for item 88 x20 and item 89 x2.
				quest.requiredItems = row[1] < 0 ? null : row[3] < 0 ? new ItemEntry[] {item(row[1], row[2])} : new ItemEntry[] {item(row[1], row[2]), item(row[3], row[4])};
				quest.gold = row[5];
				quest.exp = row[6];
				// Quests 75 and 84 have -1 here, so they can be completed without end (and give no
				// gold or exp).
				quest.remaining = row[7];
				// With a reward item the type is always 3 (every item). Type 2 (the chosen one) is
				// never set here.
				quest.bonusType = row[8] < 0 ? 0 : 3;
				quest.rewardItems = row[8] < 0 ? null : new ItemEntry[] {item(row[8], row[9])};
			}
		}
		// The kill counter flags[81] of quest 51 is cleared with the rest.
		for (int i = 0; i < 90; i++) {
			flags[i] = 0;
		}
	}

	private static ItemEntry item(int id, int count) {
		// Counts are cast to byte, so they must stay within 127. DATA counts go up to 20.
		return new ItemEntry((short) id, (byte) count);
	}

	/** Whether the inventory holds what quest q asks to hand in (all of it, or one item with rewardMode 0). */
	public static boolean hasRequiredItems(int q) {
		ItemEntry[] need = quests[q].requiredItems;
		// A quest with nothing to hand in never passes here, so it can only be handed in from
		// state 3.
		if (need == null) {
			return false;
		}
		int met = 0;
		for (int i = 0; i < need.length; i++) {
			int have = 0;
			// Adds up every entry compareById matches, since one id can sit in several entries
			// (add appends ids 200 and up separately).
			for (int j = CardDatabase.items.length - 1; j >= 0; j--) {
				if (ItemEntry.compareById(CardDatabase.items[j], need[i]) == 0) {
					have += CardDatabase.items[j].count;
				}
			}
			if (have >= need[i].count) {
				met++;
			}
		}
		// With rewardMode 0 any one item is enough. Quest 73 accepts item 73 x1 or item 76 x1.
		return quests[q].rewardMode == 0 ? met > 0 : met == need.length;
	}

	/** Quest q can be taken. */
	public static boolean canTake(int q) {
		return quests[q].state == 1;
	}

	/** Quest q can be handed in. */
	public static boolean canHandIn(int q) {
		// && binds tighter than ||: state 3 is ready with no item check, and state 2 is ready only
		// when the items are held.
		return quests[q].state == 3 || quests[q].state == 2 && hasRequiredItems(q);
	}
}
