/** The player's state: party, levels, equipment, inventory, skills, hp/mp, gold and quest log
 *  (saved by GameScreen.saveGame, loaded by Canvas2 in the same order). */
public final class CardDatabase {

	/** Exp toward the next level, and the level (1-60), per member. */
	public static final int[] exp = new int[4];
	public static final byte[] levels = new byte[4];
	/** [member][slot]: index into items or -1; slot 0 weapon, 1-5 the families 29, 41, 47, 53, 35. */
	public static final short[][] equippedItems = new short[4][6];
	public static int gold;
	/** items.length. */
	public static short itemCount;
	public static ItemEntry[] items;
	/** Quests taken (ids 50-114), the first questCount of questLog, the rest -1. */
	public static int questCount;
	public static int[] questLog;
	/** Per member: skill id, skill level (1-3), skill line (0, 11, 17, 6 for members 0-3; 20 the great one;
	 *  25 hp and 28 mp healing; -1 empty) and uses. */
	public static final int[][] skillIds = new int[4][16], skillLevels = new int[4][16], skillLines = new int[4][16],
		skillUses = new int[4][16];
	/** [m] = m when member m is in the party, else -1. */
	public static final byte[] partyIds = new byte[4];
	/** Battle formation: 200 + member or -1 per place. */
	public static final short[] formation = new short[3];
	public static final int[] hp = new int[4], mp = new int[4];
	/** Battle place (3-5) shown on each row of the battle panel. */
	public static final byte[] partyOrder = new byte[3];
	/** Derived from the level and the equipment (refresh); agility is the % to dodge, luck the % of critical hits. */
	public static final int[] maxHp = new int[4], maxMp = new int[4], attack = new int[4], defense = new int[4],
		agility = new int[4], luck = new int[4];
	/** Levelled up, to be told. */
	public static final boolean[] levelledUp = new boolean[4];

	/** Per member: hp, hp per level, mp, mp per level, attack, attack per 10 levels, defence, defence per 10 levels,
	 *  agility, luck. */
	private static final int[][] GROWTH = {
		{60, 25, 20, 5, 8, 30, 4, 20, 5, 5}, {80, 28, 10, 4, 10, 35, 6, 22, 3, 8},
		{50, 20, 30, 8, 6, 25, 3, 16, 6, 5}, {55, 22, 25, 6, 7, 30, 4, 18, 8, 8}};
	/** Stats (0 maxHp, 1 maxMp, 2 attack, 3 defense, 4 agility, 5 luck) an item's attack, defence and extra bonus
	 *  raise, per family: weapons, 29, 35, 41, 47, 53. */
	private static final int[][] TARGET = {{2, 4, 5}, {4, 3, 1}, {0, 4, 2}, {0, 3, 1}, {2, 3, 5}, {3, 1, 2}};
	/** Starting weapon and skills (id, line) per member. */
	private static final short[] WEAPON = {0, 12, -1, 6};
	private static final int[][] SKILLS = {
		{0, 0, 1, 0, 2, 0, 3, 0, 4, 0, 5, 0, 25, 25, 28, 28},
		{11, 11, 12, 11, 13, 11, 14, 11, 15, 11, 16, 11, 25, 25, 28, 28},
		{17, 17, 18, 17, 19, 17, 22, 17, 23, 17, 25, 25, 28, 28},
		{6, 6, 7, 6, 8, 6, 10, 6, 25, 25, 28, 28}};

	/** Empty party: level 1, nothing equipped or learnt, no items, gold or quests. */
	public static void init() {
		for (int m = 0; m < 4; m++) {
			exp[m] = 0;
			levels[m] = 1;
			partyIds[m] = -1;
			levelledUp[m] = false;
			for (int s = 0; s < 6; s++) {
				equippedItems[m][s] = -1;
			}
			for (int s = 0; s < 16; s++) {
				skillIds[m][s] = -1;
				skillLines[m][s] = -1;
				skillLevels[m][s] = 0;
				skillUses[m][s] = 0;
			}
		}
		for (int i = 0; i < 3; i++) {
			formation[i] = -1;
			// Rows of the battle panel default to places 3, 4, 5.
			partyOrder[i] = (byte) (3 + i);
		}
		// Equipment indices were set to -1 above because release replaces the item list.
		release();
	}

	/** No items, gold or quests. */
	public static void release() {
		setItems(new ItemEntry[0]);
		gold = 0;
		questCount = 0;
		questLog = new int[40];
		for (int i = 0; i < 40; i++) {
			questLog[i] = -1;
		}
	}

	/** New game: member 0 alone at level 1 with its weapon, armour, potions and 500 gold; every member has its
	 *  weapon and skills ready for when it joins. */
	public static void reload() {
		init();
		for (int m = 0; m < 4; m++) {
			// Member 2 has no starting weapon (WEAPON -1).
			if (WEAPON[m] >= 0) {
				add(new ItemEntry(WEAPON[m], (byte) 1));
				// items.length - 1 is the entry just added. This holds because the list starts
				// empty and the starting ids differ, so add appends rather than stacks.
				equippedItems[m][0] = (short) (items.length - 1);
			}
			for (int s = 0; s < SKILLS[m].length; s += 2) {
				// SKILLS rows hold (id, line) pairs of different lengths: member 2 learns 7 skills
				// and member 3 learns 6. The rest stay -1.
				skillIds[m][s >> 1] = SKILLS[m][s];
				skillLines[m][s >> 1] = SKILLS[m][s + 1];
				skillLevels[m][s >> 1] = 1;
			}
		}
		add(new ItemEntry((short) 41, (byte) 1));
		// Slot 2 is family 41, so item 41 is member 0's armour.
		equippedItems[0][2] = (short) (items.length - 1);
		add(new ItemEntry((short) 59, (byte) 5));
		add(new ItemEntry((short) 63, (byte) 3));
		add(new ItemEntry((short) 70, (byte) 1));
		gold = 500;
		partyIds[0] = 0;
		formation[0] = 200;
		for (int m = 0; m < 4; m++) {
			refresh(m);
		}
	}

	/** Recomputes member m's stats and fills its hp and mp. */
	public static void refresh(int m) {
		recomputeStats(m);
		hp[m] = maxHp[m];
		mp[m] = maxMp[m];
	}

	/** Recomputes member m's stats from its level and equipment, keeping hp and mp within the new maximum. */
	public static void recomputeStats(int m) {
		int level = levels[m];
		int[] growth = GROWTH[m];
		// growth[5] * level is multiplied before the division. Member 0 at level 10 gets hp 310,
		// mp 70, attack 38, defence 24, agility 6, luck 6.
		int[] stats = {growth[0] + growth[1] * level, growth[2] + growth[3] * level, growth[4] + growth[5] * level / 10, growth[6] + growth[7] * level / 10, growth[8] + level / 10, growth[9] + level / 10};
		for (int slot = 0; slot < 6; slot++) {
			if (equippedItems[m][slot] >= 0) {
				ItemEntry item = items[equippedItems[m][slot]];
				// Family 47 counts with the weapons for the order of the % bonuses below.
				boolean armour = item.baseType >= 29 && item.baseType != 47;
				int power = item.power;
				int defence = item.defense;
				// (baseType - 23) / 6 maps families 29, 35, 41, 47, 53 to TARGET rows 1-5.
				int[] target = TARGET[item.baseType < 29 ? 0 : (item.baseType - 23) / 6];
				// Weapons get the power bonus from rank 7 (luck %) and the defence bonus from rank
				// 5 (speed %). Armour is the other way round. Armour power 50 at rank 5 with speed
				// 5 gives 52.
				if (item.rank >= (armour ? 5 : 7)) {
					power += power * (armour ? item.speed : item.luck) / 100;
				}
				if (item.rank >= (armour ? 7 : 5)) {
					defence += defence * (armour ? item.luck : item.speed) / 100;
				}
				stats[target[0]] += power;
				stats[target[1]] += defence;
				if (item.rank >= 10) {
					stats[target[2]] += item.extraBonus;
				}
			}
		}
		maxHp[m] = stats[0];
		maxMp[m] = stats[1];
		attack[m] = stats[2];
		defense[m] = stats[3];
		agility[m] = stats[4];
		luck[m] = stats[5];
		// hp and mp are only clamped here. refresh is what refills them.
		hp[m] = Math.min(hp[m], maxHp[m]);
		mp[m] = Math.min(mp[m], maxMp[m]);
	}

	/** Adds an item: ids below 200 stack onto the same id (up to 99), others and new ids get a copy appended
	 *  (at most 94 entries). */
	public static void add(ItemEntry item) {
		// The itemId < 200 test is in the loop condition, so ids 200 and up never stack.
		for (int i = items.length - 1; item.itemId < 200 && i >= 0; i--) {
			if (items[i].itemId == item.itemId) {
				// Beyond 99 the extra count is lost.
				items[i].count = (byte) Math.min(99, items[i].count + item.count);
				return;
			}
		}
		// When the list already holds 94 entries, the item is dropped without notice.
		if (items.length < 94) {
			ItemEntry[] longer = new ItemEntry[items.length + 1];
			System.arraycopy(items, 0, longer, 0, items.length);
			// A copy is stored, so later changes to the argument don't reach the inventory.
			longer[items.length] = new ItemEntry(item.itemId, item.count, item.rank, item.power, item.defense, item.speed, item.luck, item.extraBonus, item.requiredLevel);
			setItems(longer);
		}
	}

	/** Removes count of an item (that entry, else the first of its id); an emptied entry goes and the equipment
	 *  indices follow. */
	public static void remove(ItemEntry item, int count) {
		int i = items.length - 1;
		// The exact entry is looked up first, so one fused piece is taken rather than another
		// entry of its id.
		while (i >= 0 && items[i] != item) {
			i--;
		}
		if (i < 0) {
			for (i = items.length - 1; i >= 0 && ItemEntry.compareById(items[i], item) != 0; i--) {
			}
		}
		// The count drops in place. At zero or below the whole entry goes, even when more was
		// asked than held.
		if (i < 0 || (items[i].count -= count) > 0) {
			return;
		}
		ItemEntry[] shorter = new ItemEntry[items.length - 1];
		System.arraycopy(items, 0, shorter, 0, i);
		System.arraycopy(items, i + 1, shorter, i, shorter.length - i);
		setItems(shorter);
		// An equipped entry that went is unequipped. Later entries shift down by one, so their
		// indices follow.
		for (int m = 0; m < 4; m++) {
			for (int s = 0; s < 6; s++) {
				if (equippedItems[m][s] == i) {
					equippedItems[m][s] = -1;
				} else if (equippedItems[m][s] > i) {
					equippedItems[m][s]--;
				}
			}
		}
	}

	private static void setItems(ItemEntry[] list) {
		items = list;
		itemCount = (short) list.length;
	}
}
