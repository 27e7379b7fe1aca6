/*
 * Runs the in-game menu as a state machine: the static `state` picks the page (1 to
 * Strings.tabLabels.length are tabbed pages, and other values are the quest text, shop, fusion,
 * charge list and score screens), and the static `mode` picks the focus level inside it.
 * `handleKey` and its per-page helpers turn key codes into cursor moves, `mode` steps, page
 * changes and writes to `CardDatabase` (equipment, gold, HP/MP). `setState` rebuilds the shared
 * `Canvas2.listMenu`, `itemIds` and text painters for a page, and `paint` then draws from that
 * state every frame. The one-argument constructor must run before anything else, because every
 * draw reads image indexes through the static `app`.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Only the layout fields and a few cursors belong to the instance; `state`, `mode`, `listFocused`,
 * `itemIds`, `fusionStep`, `shopItems` and `highlightY` are static, so every instance shares them,
 * and the static `drawList` can read them.
 */
public final class GameMenuScreen {
	/**
	 * Set by the one-argument constructor and read by the instance methods and by the static
	 * `drawList`, `drawGoldBox` and `drawArrow` callers for image indexes, `nextState`,
	 * `previousState` and `npcId`; the no-argument constructor leaves whatever an earlier
	 * construction stored.
	 */
	private static GameScreen app;
	/**
	 * Focus depth inside the current page. On the tabbed pages 0 means the tab row has focus: keys
	 * 4 and 6 then change page and key 11 leaves the menu. Higher values step into member choice,
	 * list, option popup and party choice, and key 11 walks back one level. On the score page it
	 * picks which of the two texts is shown instead.
	 */
	public static byte mode;
	/**
	 * Cursor inside small popups: 0 or 1 in the two-option popups of the equipment and item pages,
	 * the party index 0..3 while choosing who uses an item. Handlers reset it to 0 after most
	 * confirm and back steps, so a popup reopens on its first option.
	 */
	private byte subCursor;
	/**
	 * On the status, equipment and skill pages this is a party index 0..3, stepped with
	 * wrap-around past entries where `CardDatabase.partyIds` is -1. On the item page it is a
	 * category index from 0 to `Strings.categoryNames.length - 1`; `buildItemList` filters by it,
	 * and only categories up to 6 get the action popup.
	 */
	private byte selection;
	/**
	 * When false, `drawList` and the equipment slot column draw no highlighted row, and the
	 * description text does not auto-scroll. `drawList` forces it back to true whenever
	 * `app.nextState` is not 50, so it only has an effect on the layout used when `nextState` is
	 * 50.
	 */
	static boolean listFocused = true;
	/**
	 * Equipment slot index 0..5 on the equipment page; up and down wrap it, e.g. 5 moves on to 0.
	 * Slot 0 takes member-specific weapons and slots 1..5 take the classes tested in
	 * `buildItemList`.
	 */
	private byte selectedSlot = 0;
	/**
	 * Fixed to 176 by the one-argument constructor; `originX` and many offsets are derived from
	 * it, so changing it moves the whole panel.
	 */
	public int width;
	private int height;
	/**
	 * Left edge that centres the panel on the 240-pixel-wide screen; static so `drawList` can
	 * position rows.
	 */
	public static int originX;
	/**
	 * Top edge that centres the panel on the 320-pixel-high screen; every page measures its rows
	 * and footer from it.
	 */
	private static int originY;
	/**
	 * Current state of the menu.
	 */
	public static int state;
	/**
	 * Staged target page; `commitState` copies it into `state` and runs the set-up for it.
	 */
	public int pendingState;
	/**
	 * Quest index read from `CardDatabase.questLog` for the text page. -1 tells `setState(4)` to
	 * rebuild the quest list; any other value makes a return to page 4 keep the old list and
	 * cursor. Changing page with keys 4 or 6 on the quest page resets it to -1 first.
	 */
	public short questId;
	/**
	 * Y position of the highlighted row.
	 */
	private static int highlightY;
	/**
	 * Frame counter advanced once per paint while a member is being chosen, wrapping from 11 back
	 * to 0; its parity shifts the two arrow halves by 2 pixels in opposite directions, which gives
	 * the blinking effect.
	 */
	private short blinkFrame;
	/**
	 * Fusion menu row under the cursor: 0 for the item slot, 1 for the material slot, 2 for the
	 * confirm row. `buildItemList` reads it to filter the item list, and `buildFusionMenu` resets
	 * it to 0.
	 */
	public byte fusionRow;
	/**
	 * Fusion sub-step: 0 the three-row menu, 1 choosing an item from the list, 2 the yes/no
	 * question with the fee, 3 an error message, 4 the success message. It is static, so it
	 * survives leaving the page, and `setState(10)` rebuilds the item list instead of the menu
	 * when it is not 0.
	 */
	public static byte fusionStep;
	/**
	 * Options of the dialog shown in phase 0.
	 */
	private String[] labels;
	/**
	 * Maps a visible list row to what it stands for: an index into `CardDatabase.items` on item
	 * lists, into `shopItems` on the buy list, a skill slot on the skill list, a `questLog` slot
	 * on the quest list, the row number on the system list. Unused rows hold -1, which every
	 * reader tests before indexing.
	 */
	public static int[] itemIds = new int[Codes.itemTable.length];
	/**
	 * Which choice of a yes/no question is lit, true for the left one at x 60. Key 4 sets it and
	 * key 6 clears it; the shop preselects true and the fusion question preselects false.
	 */
	private boolean yesSelected;
	/**
	 * `CardDatabase.items` index picked in fusion row 0; it is only read after the placeholder
	 * check has shown that a pick was made.
	 */
	private int fusionItem;
	/**
	 * `CardDatabase.items` index picked in fusion row 1, the material passed to `Checksum.canFuse`
	 * and `Checksum.fuse`.
	 */
	private int fusionCrystal;
	/**
	 * The colour fields are static so the static `drawList` and `drawGoldBox` use the same palette
	 * as the instance painters; the values are packed 0xRRGGBB integers handed to
	 * `Graphics.setColor`.
	 */
	public static int colorBorder = 9733731;
	public static int colorFill = 16707526;
	public static int shadowColor = 3089152;
	/**
	 * Color: Item outline.
	 */
	public static int colorOutline = 4268032;
	public static int accentColor = 7164416;
	public static int innerColor = 4666624;
	public static int colorIndicator = 5738837;
	public static int colorTabActive = 15269788;
	public static int colorTabBg = 11134049;
	/**
	 * Gap in pixels between the panel top and the tab row; every page adds it with the tab height
	 * to find where its content starts.
	 */
	private int padding = 7;
	/**
	 * Decides what confirm does on the quest text page: true accepts or hands in `questId`, false
	 * simply returns to the quest list. Opening a quest from the list sets it to false.
	 */
	public boolean questOffered;
	/**
	 * Buy-list entries built by `loadShop` from `Codes.shopStock`; static so `drawList` can price
	 * them. It keeps the last shop's entries until the next buy list is built.
	 */
	private static ItemEntry[] shopItems;
	private int refreshFlag;
	private int posY;
	/**
	 * Set whenever a cursor move may change which item is compared. `drawItemPanel` uses it to
	 * call `setText` and `resetScroll` once and then clears it, because calling them every frame
	 * would restart the text scroll.
	 */
	private boolean selectionChanged;
	/**
	 * Horizontal offset of the status column on the status page, placing the name, gauges and
	 * level to the right of the 70-pixel portrait box.
	 */
	private int infoOffsetX = 82;
	/**
	 * Base height of the list area; the inner fill height is this plus the height of menu12Image
	 * minus 11, and `panelHeight` adds 57 to it.
	 */
	private static int LIST_H = 99;
	/**
	 * Animated sprite of the chosen member, created by `loadPortrait`; the status, equipment and
	 * skill pages call its `update` and `paint` every frame, so one of those pages must not paint
	 * before `selectMember` has run.
	 */
	private BattleUnit portrait;
	/**
	 * Sprite data the portrait is loaded from; kept across `loadPortrait` calls and only released
	 * by `releaseResources`.
	 */
	private Popup portraitData;
	/**
	 * One value per equipment slot from `Digits.fit`, recomputed whenever the shown member or an
	 * equipped item changes and passed to `Digits.drawField` for the slot column. There are six
	 * entries because the slot loops run over six slots.
	 */
	private int[] slotTexts = new int[6];
	/**
	 * Initialised after `LIST_H`, so it is 99 + 57 = 156. Lists and the text boxes under them
	 * split this height; e.g. the description box under a three-row list is `156 - (rowHeight + 2)
	 * * 3 - 10` high.
	 */
	private static int panelHeight = LIST_H + 57;
	/**
	 * The five score parts are filled by `showScore` and summed again by key 4 on the score page,
	 * so both texts show the same totals without recounting.
	 */
	private int storyScore;
	private int questScore;
	private int forgeScore;
	private int levelScore;
	private int basePoints;

	/**
	 * Stores the shared game screen and centres a 176×208 panel on a 240×320 screen: `originX` =
	 * (240 - 176) >> 1 = 32 and `originY` = (320 - 208) >> 1 = 56.
	 */
	public GameMenuScreen(GameScreen gamescreen) {
		app = gamescreen;
		width = 176;
		height = 208;
		// The subtraction binds tighter than the shift, so this halves the free width; the same
		// pattern appears in many centring sums below.
		originX = 240 - width >> 1;
		originY = 320 - height >> 1;
	}

	/**
	 * Leaves `width` and `height` at 0 and does not touch `app` or the origins, so an instance
	 * made this way relies on a previously constructed one for the shared statics.
	 */
	public GameMenuScreen() {
	}

	/**
	 * Drops the portrait and frees its sprite data; the next `selectMember` builds a new `Popup`,
	 * because `loadPortrait` only reuses one that is not null.
	 */
	public final void releaseResources() {
		portrait = null;
		if (portraitData != null) {
			portraitData.release();
			portraitData = null;
		}
	}

	/**
	 * Applies the staged page: `setState` re-runs that page's set-up, so the lists and texts match
	 * the new `state` before the next paint.
	 */
	public final void commitState() {
		state = pendingState;
		setState(state);
	}

	/**
	 * Draws the world first, except on page 12, which covers the full screen. Every panel page
	 * then draws its frame, the inner fill, its own content, a footer bar with two arrows and the
	 * gold box, and usually the tab row last so it overlaps the frame.
	 */
	public final void paint(Graphics g) {
		if (state != 12) {
			app.paintWorld(g);
		}
		// Page 0 draws nothing over the world, and unknown pages fall through to the default and
		// also add nothing.
		switch (state) {
		case 0:
			return;
		case 1:
			drawStatusScreen(g);
			return;
		case 2:
			{
				// This frame is 20 pixels wider on each side than the panel (x 12, width 216),
				// which leaves room for the wider equipment layout.
				DrawUtil.drawFrame(g, ImageBank.images[app.menu1Image], originX - 20, originY, width + 40, height);
				g.setClip(0, 0, 240, 320);
				int x = originX + 6;
				// The tab image stacks six frames vertically, so one frame is a sixth of its
				// height; content starts `padding + tabH` below `originY`.
				int tabH = ImageBank.images[app.menu3Image].getHeight() / 6;
				int w = width - 12;
				// Inner fill height: `LIST_H` plus the height of menu12Image minus 11; the same
				// value is used on every panel page, so the fill lines up across tabs.
				int h = LIST_H + ImageBank.images[app.menu12Image].getHeight() - 11;
				int y = originY + (padding + tabH);
				g.setColor(colorFill);
				g.fillRect(x, y, w, h);
				// While the item list is open (mode 3) the portrait and slot column are replaced
				// by the list, the comparison panel and the scroll bar drawn further down.
				if (mode != 3) {
					g.setClip(0, 0, 240, 320);
					y++;
					// portrait
					g.setColor(shadowColor);
					// A 70×70 backdrop for the portrait, inset 5 pixels from the content corner.
					g.fillRect(x + 5, y + 5, 70, 70);
					portrait.update();
					// The sprite is drawn by passing its anchor negated, relative to the backdrop;
					// the status and skill pages use the same offsets (41, 67) so the member
					// appears in the same place.
					portrait.paint(g, -(x + 41), -(y + 67));
					g.setClip(0, 0, 240, 320);
					// The name bar sits `LIST_H - 13` below the content top, so the portrait box
					// and the bar never overlap for the fixed 99-pixel `LIST_H`.
					int infoY = y + (LIST_H - 13);
					DrawUtil.fillBar(g, colorBorder, x, infoY, w >> 1, 5);
					// menu9Image holds four name rows of a quarter of its height each; the shown
					// row is normally `selection`, but while `AchievementTable.quests[18].state`
					// is not 4 the member at index 3 shows row 2 instead.
					if (AchievementTable.quests[18].state != 4 && selection == 3) {
						g.setClip(x + ((w >> 1) + 4 - ImageBank.images[app.menu9Image].getWidth() >> 1), infoY + 1, ImageBank.images[app.menu9Image].getWidth(), ImageBank.images[app.menu9Image].getHeight() >> 2);
						g.drawImage(ImageBank.images[app.menu9Image], x + ((w >> 1) + 4 - ImageBank.images[app.menu9Image].getWidth() >> 1), infoY + 1 - (ImageBank.images[app.menu9Image].getHeight() >> 2 << 1), 0);
					} else {
						g.setClip(x + ((w >> 1) + 4 - ImageBank.images[app.menu9Image].getWidth() >> 1), infoY + 1, ImageBank.images[app.menu9Image].getWidth(), ImageBank.images[app.menu9Image].getHeight() >> 2);
						g.drawImage(ImageBank.images[app.menu9Image], x + ((w >> 1) + 4 - ImageBank.images[app.menu9Image].getWidth() >> 1), infoY + 1 - (ImageBank.images[app.menu9Image].getHeight() >> 2) * selection, 0);
					}
					if (mode == 1) {
						// blinking arrows beside the name plate
						blinkFrame++;
						if (blinkFrame > 10) {
							blinkFrame = 0;
						}
						// menu5Image is split in two halves: the left half is drawn at x + 5 and
						// the right half at x + 60. Opposite parity offsets move them apart and
						// together on alternate frames.
						g.setClip(x + 5 + (blinkFrame % 2 == 0 ? 0 : 2), infoY + 2, ImageBank.images[app.menu5Image].getWidth() >> 1, ImageBank.images[app.menu5Image].getHeight());
						g.drawImage(ImageBank.images[app.menu5Image], x + 5 + (blinkFrame % 2 == 0 ? 0 : 2), infoY + 2, 0);
						g.setClip(x + 60 + (blinkFrame % 2 == 0 ? 2 : 0), infoY + 2, ImageBank.images[app.menu5Image].getWidth() >> 1, ImageBank.images[app.menu5Image].getHeight());
						g.drawImage(ImageBank.images[app.menu5Image], x + 60 + (blinkFrame % 2 == 0 ? 2 : 0) - (ImageBank.images[app.menu5Image].getWidth() >> 1), infoY + 2, 0);
					}
					// The level bar sits 17 pixels below the name bar and shows the member's level
					// with the digit strip of menu4Image, whose cells are a thirteenth of its
					// width.
					infoY += 17;
					DrawUtil.fillBar(g, colorBorder, x, infoY, w >> 1, 5);
					g.setClip(x + 10, infoY + 1, ImageBank.images[app.menu10Image].getWidth(), ImageBank.images[app.menu10Image].getHeight() / 7);
					g.drawImage(ImageBank.images[app.menu10Image], x + 10, infoY + 1, 0);
					DrawUtil.drawNumber(g, ImageBank.images[app.menu4Image], CardDatabase.levels[selection], x + 60, infoY + 3, ImageBank.images[app.menu4Image].getWidth() / 13, 0, 17);
					infoY += 16;
					g.setClip(0, 0, 240, 320);
					g.setColor(colorOutline);
					// The stat box fills from here down to 5 pixels above the footer (`originY +
					// height - 27`), so it grows or shrinks with `LIST_H`.
					g.fillRect(x + 1, infoY, (w >> 1) + 1, originY + height - 27 - infoY - 5);
					g.setColor(innerColor);
					g.fillRect(x + 2, infoY + 1, (w >> 1) - 1, originY + height - 27 - infoY - 7);
					int statIcon1 = 0;
					int statIcon2 = 0;
					// Shows the item in the highlighted slot; an empty slot (-1) gets
					// `Strings.labels[2]` centred in the box instead of stat rows.
					if (CardDatabase.equippedItems[selection][selectedSlot] != -1) {
						// stat icons depend on the kind of the selected card
						if (CardDatabase.items[CardDatabase.equippedItems[selection][selectedSlot]].baseType < 29) {
							statIcon1 = 1;
							statIcon2 = 2;
						} else if (CardDatabase.items[CardDatabase.equippedItems[selection][selectedSlot]].baseType == 29) {
							statIcon1 = 2;
							statIcon2 = 3;
						} else if (CardDatabase.items[CardDatabase.equippedItems[selection][selectedSlot]].baseType == 35) {
							statIcon1 = 6;
							statIcon2 = 2;
						} else if (CardDatabase.items[CardDatabase.equippedItems[selection][selectedSlot]].baseType == 41) {
							statIcon1 = 6;
							statIcon2 = 3;
						} else if (CardDatabase.items[CardDatabase.equippedItems[selection][selectedSlot]].baseType == 47) {
							statIcon1 = 1;
							statIcon2 = 3;
						} else if (CardDatabase.items[CardDatabase.equippedItems[selection][selectedSlot]].baseType == 53) {
							statIcon1 = 3;
							statIcon2 = 4;
						}
						g.setClip(x + 6, infoY + 3, ImageBank.images[app.menu10Image].getWidth(), ImageBank.images[app.menu10Image].getHeight() / 7);
						g.drawImage(ImageBank.images[app.menu10Image], x + 6, infoY + 3 - ImageBank.images[app.menu10Image].getHeight() / 7 * statIcon1, 0);
						g.setClip(x + 40, infoY + 5, ImageBank.images[app.menu4Image].getWidth() / 13, ImageBank.images[app.menu4Image].getHeight());
						// Cell 11 of the digit strip is drawn just left of each value, at x + 40,
						// before the number itself at x + 47.
						g.drawImage(ImageBank.images[app.menu4Image], x + 40 - ImageBank.images[app.menu4Image].getWidth() / 13 * 11, infoY + 5, 0);
						// With `equippedOnly` true the helper returns the equipped item's own
						// value with its rank bonus, not a difference; the second line does the
						// same with `getDefenseDiff`.
						DrawUtil.drawNumber(g, ImageBank.images[app.menu4Image], getAttackDiff(selection, selectedSlot, true), x + 47, infoY + 5, ImageBank.images[app.menu4Image].getWidth() / 13, 0, 20);
						g.setClip(x + 6, infoY + 3 + (ImageBank.images[app.menu10Image].getHeight() / 7 + 3), ImageBank.images[app.menu10Image].getWidth(), ImageBank.images[app.menu10Image].getHeight() / 7);
						g.drawImage(ImageBank.images[app.menu10Image], x + 6, infoY + 3 + (ImageBank.images[app.menu10Image].getHeight() / 7 + 3) - ImageBank.images[app.menu10Image].getHeight() / 7 * statIcon2, 0);
						g.setClip(x + 40, infoY + 5 + (ImageBank.images[app.menu10Image].getHeight() / 7 + 3), ImageBank.images[app.menu4Image].getWidth() / 13, ImageBank.images[app.menu4Image].getHeight());
						g.drawImage(ImageBank.images[app.menu4Image], x + 40 - ImageBank.images[app.menu4Image].getWidth() / 13 * 11, infoY + 5 + (ImageBank.images[app.menu10Image].getHeight() / 7 + 3), 0);
						DrawUtil.drawNumber(g, ImageBank.images[app.menu4Image], getDefenseDiff(selection, selectedSlot, true), x + 47, infoY + 5 + (ImageBank.images[app.menu10Image].getHeight() / 7 + 3), ImageBank.images[app.menu4Image].getWidth() / 13, 0, 20);
					} else {
						// The standard font (face 64, style 0, size 8) is used only to measure the
						// text for centring; the string is drawn with whatever font the `Graphics`
						// already holds.
						Font font = Font.getFont(64, 0, 8);
						g.setColor(16777215);
						g.drawString(Strings.labels[2], x + 2 + ((w >> 1) - 1 - font.stringWidth(Strings.labels[2]) >> 1), infoY + 1 + (originY + height - 27 - infoY - 7 - Canvas2.fontHeight >> 1), 0);
					}
					// list of the element's slots on the right
					int listX = originX + (w >> 1) + 9;
					int listY = originY + padding + tabH + 4;
					// Each slot row is as tall as menu14Image plus 2, with a stride of `h + 3`;
					// `h` is reused here and no longer means the inner fill height.
					h = ImageBank.images[app.menu14Image].getHeight() + 2;
					// Icon cell of menu14Image for each member's six slots: slot 0 shows the
					// member's own weapon icon (0..3), slots 1..5 share cells 4, 6, 7, 8, 5. It
					// has four rows, so `selection` must stay within 0..3.
					int[][] rowIcons = {
							{ 0, 4, 6, 7, 8, 5 },
							{ 1, 4, 6, 7, 8, 5 },
							{ 2, 4, 6, 7, 8, 5 },
							{ 3, 4, 6, 7, 8, 5 }
					};
					boolean highlighted = false;
					// A row is lit only when the list has focus and it is `selectedSlot`;
					// otherwise all rows use the plain accent colour.
					for (int i = 0; i < CardDatabase.equippedItems[selection].length; i++) {
						g.setClip(0, 0, 240, 320);
						g.setColor(colorOutline);
						g.fillRect(listX, listY + i * (h + 3), (w >> 1) - 4, h);
						if (listFocused) {
							if (selectedSlot == i) {
								g.setColor(innerColor);
								highlighted = true;
							} else {
								g.setColor(accentColor);
								highlighted = false;
							}
						} else {
							g.setColor(accentColor);
						}
						g.fillRect(listX + 1, listY + 1 + i * (h + 3), (w >> 1) - 6, h - 2);
						g.setClip(listX + 1, listY + 1 + i * (h + 3), ImageBank.images[app.menu14Image].getWidth() / 11, ImageBank.images[app.menu14Image].getHeight());
						g.drawImage(ImageBank.images[app.menu14Image], listX + 1 - ImageBank.images[app.menu14Image].getWidth() / 11 * rowIcons[selection][i], listY + 1 + i * (h + 3), 0);
						g.setClip(0, 0, 240, 320);
						g.setColor(16777215);
						// The slot text starts after the icon cell and is vertically centred by
						// `(rowHeight - fontHeight) >> 1`; the `highlighted` flag is passed
						// through to `Digits.drawField`.
						Digits.drawField(g, slotTexts[i], listX + 1 + ImageBank.images[app.menu14Image].getWidth() / 11, listY + (Canvas2.rowHeight - Canvas2.fontHeight >> 1) + i * (h + 3), (w >> 1) - 6 - ImageBank.images[app.menu14Image].getWidth() / 11, h - 2, 0, highlighted);
					}
				}
				// footer bar with soft-key arrows
				int footerY = originY + height - 27;
				DrawUtil.fillBar(g, colorBorder, x, footerY, w, 7);
				drawArrow(g, app.menu2Image, x + 6, x - 6 + w - ImageBank.images[app.menu2Image].getWidth() / 3, footerY + 2, 1);
				drawArrow(g, app.menu2Image, x + 6, x - 6 + w - ImageBank.images[app.menu2Image].getWidth() / 3, footerY + 2, 2);
				// Centres the gold box inside a 24-pixel band under the footer bar, using the
				// arrow strip's height plus 2 as the box height.
				int amountY = footerY + (24 - (ImageBank.images[app.menu2Image].getHeight() + 2) >> 1);
				// An 80-pixel box centred in the panel: x = 32 + ((176 - 80) >> 1) = 80.
				drawGoldBox(g, originX + (width - 80 >> 1), amountY, CardDatabase.gold);
				// Option popup for the chosen slot. Options are cell indexes in the eleven-row
				// menu13Image, and only slots other than 0 that hold an item get the second
				// option, which matches `handleEquipKey` toggling `subCursor` only in that case.
				if (mode == 2) {
					// option popup next to the selected row
					g.setClip(0, 0, 240, 320);
					int cellH = ImageBank.images[app.menu13Image].getHeight() / 11 + 2;
					int[] options = { 7, 8 };
					if (selectedSlot == 0 || CardDatabase.equippedItems[selection][selectedSlot] == -1) {
						options = new int[] { 7 };
					}
					int optX = originX + width - 50;
					// The popup opens one row below the selected slot, e.g. slot 2 with 22-pixel
					// rows starts 3 × 25 = 75 pixels below the content top.
					int optY = originY + padding + tabH + (selectedSlot + 1) * (h + 3);
					// Height is 10 pixels of border and padding plus one `cellH` per option; the
					// four nested fills that follow draw a layered border 3 pixels deep.
					int optH = cellH * options.length + 10;
					g.setColor(colorTabBg);
					g.fillRect(optX, optY, 50, optH);
					g.setColor(colorIndicator);
					g.fillRect(optX + 1, optY + 1, 48, optH - 2);
					g.setColor(colorTabBg);
					g.fillRect(optX + 2, optY + 2, 46, optH - 4);
					g.setColor(colorTabActive);
					g.fillRect(optX + 3, optY + 3, 44, optH - 6);
					for (int i = 0; i < options.length; i++) {
						// The option under `subCursor` gets the border colour behind its label and
						// the others the tab colour.
						if (subCursor == i) {
							g.setColor(colorBorder);
						} else {
							g.setColor(colorTabBg);
						}
						g.setClip(0, 0, 240, 320);
						g.fillRect(optX + 5, optY + 6 + cellH * i, 40, ImageBank.images[app.menu13Image].getHeight() / 11);
						g.setClip(optX + 5 + (40 - ImageBank.images[app.menu13Image].getWidth() >> 1), optY + 6 + cellH * i, ImageBank.images[app.menu13Image].getWidth(), ImageBank.images[app.menu13Image].getHeight() / 11);
						g.drawImage(ImageBank.images[app.menu13Image], optX + 5 + (40 - ImageBank.images[app.menu13Image].getWidth() >> 1), optY + 6 + cellH * i - ImageBank.images[app.menu13Image].getHeight() / 11 * options[i], 0);
					}
				}
				// List mode: `drawSelector` draws the list and the slot icon. The panel compares
				// the item under the cursor, or stays empty when the row is a padding row
				// (`itemIds` -1) or points past or at a missing item.
				if (mode == 3) {
					drawSelector(g);
					if (itemIds[Canvas2.listMenu.selectedIndex] < CardDatabase.items.length && itemIds[Canvas2.listMenu.selectedIndex] != -1 && CardDatabase.items[itemIds[Canvas2.listMenu.selectedIndex]] != null) {
						drawItemPanel(g, CardDatabase.items[itemIds[Canvas2.listMenu.selectedIndex]], selection);
					} else {
						drawItemPanel(g, null, selection);
					}
					// Scroll bar against the panel's right edge (x `originX + 156`), fed the
					// list's selected index and row count.
					DrawUtil.drawScrollBar(g, app.menu4Image, originX + width - 21, originY + 24, Canvas2.listMenu.selectedIndex, Canvas2.listMenu.rowCount, true);
				}
				drawTabs(g);
				return;
			}
		case 3:
			{
				// The item page uses the same wide frame and inner fill as the equipment page.
				DrawUtil.drawFrame(g, ImageBank.images[app.menu1Image], originX - 20, originY, width + 40, height);
				g.setClip(0, 0, 240, 320);
				int x = originX + 6;
				int tabH = ImageBank.images[app.menu3Image].getHeight() / 6;
				int w = width - 12;
				int h = LIST_H + ImageBank.images[app.menu12Image].getHeight() - 11;
				int y = originY + (padding + tabH);
				g.setColor(colorFill);
				g.fillRect(x, y, w, h);
				// Up to mode 3 the description box and the category list are shown; in mode 4 the
				// party list below replaces them.
				if (mode < 4) {
					// The box starts below three list rows plus 20 pixels, e.g. with 18-pixel rows
					// at y 56 + 7 + 60 + 20 = 143.
					int textY = originY + padding + (Canvas2.rowHeight + 2) * 3 + 20;
					int textX = (240 - Canvas2.listMenu.width >> 1) + 5;
					g.setClip(0, 0, 240, 320);
					g.setColor(colorOutline);
					g.fillRect(textX, textY, 113, panelHeight - (Canvas2.rowHeight + 2) * 3 - 10);
					g.setColor(innerColor);
					g.fillRect(textX + 1, textY + 1, 111, panelHeight - (Canvas2.rowHeight + 2) * 3 - 12);
					// The description only auto-scrolls while the list has focus, so it stays
					// still while the tab row has focus.
					if (listFocused) {
						Canvas2.scrollText(Canvas2.textPainter);
					}
					g.setColor(16777215);
					g.setClip(textX + 1, textY + 1, 111, panelHeight - (Canvas2.rowHeight + 2) * 3 - 12);
					Canvas2.textPainter.paint(g, textX + 1, textY + 1 - Canvas2.scrollOffset);
					drawSelector(g);
				}
				int footerY = originY + height - 27;
				DrawUtil.fillBar(g, colorBorder, x, footerY, w, 7);
				drawArrow(g, app.menu2Image, x + 6, x - 6 + w - ImageBank.images[app.menu2Image].getWidth() / 3, footerY + 2, 1);
				drawArrow(g, app.menu2Image, x + 6, x - 6 + w - ImageBank.images[app.menu2Image].getWidth() / 3, footerY + 2, 2);
				int amountY = footerY + (24 - (ImageBank.images[app.menu2Image].getHeight() + 2) >> 1);
				drawGoldBox(g, originX + (width - 80 >> 1), amountY, CardDatabase.gold);
				drawTabs(g);
				// In mode 4 the party list fills the area, so the list's scroll bar is left out.
				if (mode != 4) {
					DrawUtil.drawScrollBar(g, app.menu4Image, originX + width - 21, originY + 24, Canvas2.listMenu.selectedIndex, Canvas2.listMenu.rowCount, true);
				}
				// Category 7 has no popup and no party choice; the key handler also only runs the
				// popup path for categories up to 6.
				if (selection <= 6) {
					if (mode == 3) {
						g.setClip(0, 0, 240, 320);
						int cellH = ImageBank.images[app.menu13Image].getHeight() / 11 + 2;
						int optX = originX + width - 50;
						// Follows the highlighted row: `highlightY` is stored by `drawList` while
						// it draws the list earlier in this frame.
						int optY = highlightY + Canvas2.listMenu.offsetY;
						int optH = (cellH << 1) + 10;
						// Two option cells of menu13Image; the consumable category 6 shows cell 0
						// in place of cell 7 as its first option. Confirming the second option
						// closes the popup in `handleKey`.
						int[] options = { 7, 1 };
						if (selection == 6) {
							options = new int[] { 0, 1 };
						}
						g.setColor(colorTabBg);
						g.fillRect(optX, optY, 50, optH);
						g.setColor(colorIndicator);
						g.fillRect(optX + 1, optY + 1, 48, optH - 2);
						g.setColor(colorTabBg);
						g.fillRect(optX + 2, optY + 2, 46, optH - 4);
						g.setColor(colorTabActive);
						g.fillRect(optX + 3, optY + 3, 44, optH - 6);
						for (int i = 0; i < 2; i++) {
							if (subCursor == i) {
								g.setColor(colorBorder);
							} else {
								g.setColor(colorTabBg);
							}
							g.setClip(0, 0, 240, 320);
							g.fillRect(optX + 5, optY + 6 + cellH * i, 40, ImageBank.images[app.menu13Image].getHeight() / 11);
							g.setClip(optX + 5 + (40 - ImageBank.images[app.menu13Image].getWidth() >> 1), optY + 6 + cellH * i, ImageBank.images[app.menu13Image].getWidth(), ImageBank.images[app.menu13Image].getHeight() / 11);
							g.drawImage(ImageBank.images[app.menu13Image], optX + 5 + (40 - ImageBank.images[app.menu13Image].getWidth() >> 1), optY + 6 + cellH * i - ImageBank.images[app.menu13Image].getHeight() / 11 * options[i], 0);
						}
						// Ends the page after the popup, skipping the mode 4 branch below.
						break;
					}
					// Party choice: only present members are drawn, packed into consecutive rows
					// by `pos`, while `subCursor` holds the index into `partyIds`, so a gap in the
					// party does not leave a blank row.
					if (mode == 4) {
						int top = originY + (padding << 1) + tabH;
						byte chosen = subCursor;
						int pos = 0;
						// Horizontally centres the name strip on the 240-pixel screen.
						int centerX = 240 - ImageBank.images[app.menu9Image].getWidth() >> 1;
						for (int i = 0; i < CardDatabase.partyIds.length; i++) {
							if (CardDatabase.partyIds[i] != -1) {
								// Four nested rectangles, each a pixel smaller, frame the chosen
								// member before its name is drawn on top.
								if (chosen == i) {
									// frame around the selected entry
									g.setClip(0, 0, 240, 320);
									g.setColor(colorTabBg);
									g.fillRect(centerX - 10, top - 3 + ((ImageBank.images[app.menu9Image].getHeight() >> 2) + 4) * pos, ImageBank.images[app.menu9Image].getWidth() + 20, (ImageBank.images[app.menu9Image].getHeight() >> 2) + 6);
									g.setColor(colorIndicator);
									g.fillRect(centerX - 9, top - 2 + ((ImageBank.images[app.menu9Image].getHeight() >> 2) + 4) * pos, ImageBank.images[app.menu9Image].getWidth() + 18, (ImageBank.images[app.menu9Image].getHeight() >> 2) + 4);
									g.setColor(colorTabBg);
									g.fillRect(centerX - 8, top - 1 + ((ImageBank.images[app.menu9Image].getHeight() >> 2) + 4) * pos, ImageBank.images[app.menu9Image].getWidth() + 16, (ImageBank.images[app.menu9Image].getHeight() >> 2) + 2);
									g.setColor(colorTabActive);
									g.fillRect(centerX - 7, top + ((ImageBank.images[app.menu9Image].getHeight() >> 2) + 4) * pos, ImageBank.images[app.menu9Image].getWidth() + 14, ImageBank.images[app.menu9Image].getHeight() >> 2);
								}
								// Same rule as the name plate: while `quests[18].state` is not 4,
								// the member whose id is 3 shows name row 2.
								if (AchievementTable.quests[18].state != 4 && CardDatabase.partyIds[i] == 3) {
									g.setClip(centerX, top + ((ImageBank.images[app.menu9Image].getHeight() >> 2) + 4) * pos, ImageBank.images[app.menu9Image].getWidth(), ImageBank.images[app.menu9Image].getHeight() >> 2);
									g.drawImage(ImageBank.images[app.menu9Image], centerX, top + ((ImageBank.images[app.menu9Image].getHeight() >> 2) + 4) * pos - (ImageBank.images[app.menu9Image].getHeight() >> 2 << 1), 0);
								} else {
									g.setClip(centerX, top + ((ImageBank.images[app.menu9Image].getHeight() >> 2) + 4) * pos, ImageBank.images[app.menu9Image].getWidth(), ImageBank.images[app.menu9Image].getHeight() >> 2);
									g.drawImage(ImageBank.images[app.menu9Image], centerX, top + ((ImageBank.images[app.menu9Image].getHeight() >> 2) + 4) * pos - (ImageBank.images[app.menu9Image].getHeight() >> 2) * CardDatabase.partyIds[i], 0);
								}
								pos++;
							}
						}
						// The comparison panel below the names uses `subCursor` as the unit index,
						// so moving the party cursor changes which member the item is compared
						// with.
						drawItemPanel(g, CardDatabase.items[itemIds[Canvas2.listMenu.selectedIndex]], subCursor);
						return;
					}
				}
				return;
			}
		case 4:
			{
				// Quest list page: nothing but the list and the common chrome; all other content
				// comes from the text page 9.
				DrawUtil.drawFrame(g, ImageBank.images[app.menu1Image], originX - 20, originY, width + 40, height);
				g.setClip(0, 0, 240, 320);
				int x = originX + 6;
				int tabH = ImageBank.images[app.menu3Image].getHeight() / 6;
				int w = width - 12;
				int h = LIST_H + ImageBank.images[app.menu12Image].getHeight() - 11;
				int y = originY + (padding + tabH);
				g.setColor(colorFill);
				g.fillRect(x, y, w, h);
				// `drawList` reads the page number to choose the list's placement and which
				// right-hand column it draws.
				drawList(g, (byte) state);
				int footerY = originY + height - 27;
				DrawUtil.fillBar(g, colorBorder, x, footerY, w, 7);
				drawArrow(g, app.menu2Image, x + 6, x - 6 + w - ImageBank.images[app.menu2Image].getWidth() / 3, footerY + 2, 1);
				drawArrow(g, app.menu2Image, x + 6, x - 6 + w - ImageBank.images[app.menu2Image].getWidth() / 3, footerY + 2, 2);
				int amountY = footerY + (24 - (ImageBank.images[app.menu2Image].getHeight() + 2) >> 1);
				drawGoldBox(g, originX + (width - 80 >> 1), amountY, CardDatabase.gold);
				drawTabs(g);
				DrawUtil.drawScrollBar(g, app.menu4Image, originX + width - 21, originY + 24, Canvas2.listMenu.selectedIndex, Canvas2.listMenu.rowCount, true);
				return;
			}
		case 5:
			{
				// Skill page: list on the right, a narrow 80-pixel description box below it, and
				// the portrait, name plate and level on the left.
				DrawUtil.drawFrame(g, ImageBank.images[app.menu1Image], originX - 20, originY, width + 40, height);
				g.setClip(0, 0, 240, 320);
				int x = originX + 6;
				int tabH = ImageBank.images[app.menu3Image].getHeight() / 6;
				int w = width - 12;
				int h = LIST_H + ImageBank.images[app.menu12Image].getHeight() - 11;
				int y = originY + (padding + tabH);
				g.setColor(colorFill);
				g.fillRect(x, y, w, h);
				drawList(g, (byte) state);
				int textY = originY + padding + (Canvas2.rowHeight + 2) * 3 + 20;
				// The skill box is shifted 40 pixels right so it sits under the list, which
				// `drawList` also moves 40 pixels right for page 5.
				int textX = (240 - Canvas2.listMenu.width >> 1) + 40;
				g.setClip(0, 0, 240, 320);
				g.setColor(colorOutline);
				g.fillRect(textX, textY, 80, panelHeight - (Canvas2.rowHeight + 2) * 3 - 10);
				g.setColor(innerColor);
				g.fillRect(textX + 1, textY + 1, 78, panelHeight - (Canvas2.rowHeight + 2) * 3 - 12);
				if (listFocused) {
					Canvas2.scrollText(Canvas2.textPainter);
				}
				g.setColor(16777215);
				g.setClip(textX + 1, textY + 1, 78, panelHeight - (Canvas2.rowHeight + 2) * 3 - 12);
				Canvas2.textPainter.paint(g, textX + 1, textY + 1 - Canvas2.scrollOffset);
				g.setClip(0, 0, 240, 320);
				// One pixel down so the portrait and name plate line up with the equipment page,
				// which does the same step before drawing them.
				y++;
				g.setColor(shadowColor);
				g.fillRect(x + 5, y + 5, 70, 70);
				portrait.update();
				portrait.paint(g, -(x + 41), -(y + 67));
				g.setClip(0, 0, 240, 320);
				int infoY = y + (LIST_H - 13);
				DrawUtil.fillBar(g, colorBorder, x, infoY, w >> 1, 5);
				// Member 3 again shows name row 2 until `quests[18].state` reaches 4.
				if (AchievementTable.quests[18].state != 4 && selection == 3) {
					g.setClip(x + ((w >> 1) + 4 - ImageBank.images[app.menu9Image].getWidth() >> 1), infoY + 1, ImageBank.images[app.menu9Image].getWidth(), ImageBank.images[app.menu9Image].getHeight() >> 2);
					g.drawImage(ImageBank.images[app.menu9Image], x + ((w >> 1) + 4 - ImageBank.images[app.menu9Image].getWidth() >> 1), infoY + 1 - (ImageBank.images[app.menu9Image].getHeight() >> 2 << 1), 0);
				} else {
					g.setClip(x + ((w >> 1) + 4 - ImageBank.images[app.menu9Image].getWidth() >> 1), infoY + 1, ImageBank.images[app.menu9Image].getWidth(), ImageBank.images[app.menu9Image].getHeight() >> 2);
					g.drawImage(ImageBank.images[app.menu9Image], x + ((w >> 1) + 4 - ImageBank.images[app.menu9Image].getWidth() >> 1), infoY + 1 - (ImageBank.images[app.menu9Image].getHeight() >> 2) * selection, 0);
				}
				// The blinking arrows show that keys 4 and 6 now change the member rather than the
				// tab.
				if (mode == 1) {
					blinkFrame++;
					if (blinkFrame > 10) {
						blinkFrame = 0;
					}
					g.setClip(x + 5 + (blinkFrame % 2 == 0 ? 0 : 2), infoY + 2, ImageBank.images[app.menu5Image].getWidth() >> 1, ImageBank.images[app.menu5Image].getHeight());
					g.drawImage(ImageBank.images[app.menu5Image], x + 5 + (blinkFrame % 2 == 0 ? 0 : 2), infoY + 2, 0);
					g.setClip(x + 60 + (blinkFrame % 2 == 0 ? 2 : 0), infoY + 2, ImageBank.images[app.menu5Image].getWidth() >> 1, ImageBank.images[app.menu5Image].getHeight());
					g.drawImage(ImageBank.images[app.menu5Image], x + 60 + (blinkFrame % 2 == 0 ? 2 : 0) - (ImageBank.images[app.menu5Image].getWidth() >> 1), infoY + 2, 0);
				}
				infoY += 17;
				DrawUtil.fillBar(g, colorBorder, x, infoY, w >> 1, 5);
				g.setClip(x + 10, infoY + 1, ImageBank.images[app.menu10Image].getWidth(), ImageBank.images[app.menu10Image].getHeight() / 7);
				g.drawImage(ImageBank.images[app.menu10Image], x + 10, infoY + 1, 0);
				DrawUtil.drawNumber(g, ImageBank.images[app.menu4Image], CardDatabase.levels[selection], x + 60, infoY + 3, ImageBank.images[app.menu4Image].getWidth() / 13, 0, 17);
				int footerY = originY + height - 27;
				DrawUtil.fillBar(g, colorBorder, x, footerY, w, 7);
				drawArrow(g, app.menu2Image, x + 6, x - 6 + w - ImageBank.images[app.menu2Image].getWidth() / 3, footerY + 2, 1);
				drawArrow(g, app.menu2Image, x + 6, x - 6 + w - ImageBank.images[app.menu2Image].getWidth() / 3, footerY + 2, 2);
				int amountY = footerY + (24 - (ImageBank.images[app.menu2Image].getHeight() + 2) >> 1);
				drawGoldBox(g, originX + (width - 80 >> 1), amountY, CardDatabase.gold);
				drawTabs(g);
				return;
			}
		case 6:
			{
				// System page: one centred list of `Strings.menuItems`.
				DrawUtil.drawFrame(g, ImageBank.images[app.menu1Image], originX - 20, originY, width + 40, height);
				g.setClip(0, 0, 240, 320);
				int x = originX + 6;
				int tabH = ImageBank.images[app.menu3Image].getHeight() / 6;
				int w = width - 12;
				int h = LIST_H + ImageBank.images[app.menu12Image].getHeight() - 11;
				int y = originY + (padding + tabH);
				g.setColor(colorFill);
				g.fillRect(x, y, w, h);
				// While `Canvas2.nextState` is -11, set by choosing a save or load row, the list
				// is hidden and only the chrome remains.
				if (Canvas2.nextState != -11) {
					drawList(g, (byte) state);
				}
				int footerY = originY + height - 27;
				DrawUtil.fillBar(g, colorBorder, x, footerY, w, 7);
				drawArrow(g, app.menu2Image, x + 6, x - 6 + w - ImageBank.images[app.menu2Image].getWidth() / 3, footerY + 2, 1);
				drawArrow(g, app.menu2Image, x + 6, x - 6 + w - ImageBank.images[app.menu2Image].getWidth() / 3, footerY + 2, 2);
				int amountY = footerY + (24 - (ImageBank.images[app.menu2Image].getHeight() + 2) >> 1);
				drawGoldBox(g, originX + (width - 80 >> 1), amountY, CardDatabase.gold);
				drawTabs(g);
				return;
			}
		case 7:
			// Buy and sell share one painter; `drawShop` reads `state` to show prices or sale
			// values.
			drawShop(g);
			return;
		case 8:
			drawShop(g);
			return;
		case 9:
			{
				// Quest text page: plain frame without the side extension and no tab row, since
				// this page is not in the tab cycle.
				int x = originX + 6;
				int tabH = ImageBank.images[app.menu3Image].getHeight() / 6;
				int w = width - 12;
				int h = LIST_H + ImageBank.images[app.menu12Image].getHeight() - 11;
				DrawUtil.drawFrame(g, ImageBank.images[app.menu1Image], originX, originY, width, height);
				g.setClip(0, 0, 240, 320);
				int y = originY + (padding + tabH);
				g.setColor(colorFill);
				g.fillRect(x, y, w, h);
				// The text scrolls inside the whole inner area, clipped to it, with `scrollOffset`
				// moving it up.
				Canvas2.scrollText(Canvas2.textPainter);
				g.setClip(x, y, w, h);
				Canvas2.textPainter.paint(g, x, y - Canvas2.scrollOffset);
				int footerY = originY + height - 27;
				DrawUtil.fillBar(g, colorBorder, x, footerY, w, 7);
				// Only the left arrow is drawn, because keys 4 and 6 do nothing on this page.
				drawArrow(g, app.menu2Image, x + 6, x - 6 + w - ImageBank.images[app.menu2Image].getWidth() / 3, footerY + 2, 1);
				return;
			}
		case 10:
			// Fusion draws its own frame, list and dialogs in `drawFusion`.
			drawFusion(g);
			return;
		case 11:
			{
				// Charge list page: narrow frame, the list and a caption box, with no tab row.
				DrawUtil.drawFrame(g, ImageBank.images[app.menu1Image], originX, originY, width, height);
				g.setClip(0, 0, 240, 320);
				int x = originX + 6;
				int tabH = ImageBank.images[app.menu3Image].getHeight() / 6;
				int w = width - 12;
				int h = LIST_H + ImageBank.images[app.menu12Image].getHeight() - 11;
				int y = originY + (padding + tabH);
				g.setColor(colorFill);
				g.fillRect(x, y, w, h);
				drawList(g, (byte) state);
				// caption box above the panel
				DrawUtil.drawFrame(g, ImageBank.images[app.menu1Image], originX + 20, originY - 10, width - 40, 30);
				g.setColor(16777215);
				g.setClip(0, 0, 240, 320);
				g.drawString(Strings.titles[6], 120, originY - 10 + (30 - Canvas2.fontHeight >> 1), 17);
				int footerY = originY + height - 27;
				DrawUtil.fillBar(g, colorBorder, x, footerY, w, 7);
				drawArrow(g, app.menu2Image, x + 6, x - 6 + w - ImageBank.images[app.menu2Image].getWidth() / 3, footerY + 2, 1);
				drawArrow(g, app.menu2Image, x + 6, x - 6 + w - ImageBank.images[app.menu2Image].getWidth() / 3, footerY + 2, 2);
				int amountY = footerY + (24 - (ImageBank.images[app.menu2Image].getHeight() + 2) >> 1);
				drawGoldBox(g, originX + (width - 80 >> 1), amountY, CardDatabase.gold);
				return;
			}
		case 12:
			{
				// full-screen score page
				DrawUtil.drawFrame(g, ImageBank.images[app.menu1Image], 0, 0, 240, 320);
				g.setClip(0, 0, 240, 320);
				g.setColor(16777215);
				// The heading differs by page; mode 0 is the totals page and mode 1 the rules
				// page.
				if (mode == 0) {
					g.drawString("\u0110i\u1ec3m hi\u1ec7n t\u1ea1i", 120, (Canvas2.rowHeight << 1) - Canvas2.fontHeight >> 1, 17);
				} else {
					g.drawString("Quy t\u1eafc t\u00ednh \u0111i\u1ec3m", 120, (Canvas2.rowHeight << 1) - Canvas2.fontHeight >> 1, 17);
				}
				// Divider two rows down; the text area starts half a row below it.
				g.drawLine(2, Canvas2.rowHeight << 1, 236, Canvas2.rowHeight << 1);
				// The triangle points to the other page: on page 0 it is at the right (key 6 opens
				// the rules), on page 1 at the left (key 4 returns).
				if (mode == 0) {
					DrawUtil.drawTriangle(g, 210, ((Canvas2.rowHeight << 1) - Canvas2.fontHeight >> 1) + 5, 10, 10, 1, 16777215, 0);
				} else {
					DrawUtil.drawTriangle(g, 20, ((Canvas2.rowHeight << 1) - Canvas2.fontHeight >> 1) + 5, 10, 10, 3, 16777215, 0);
				}
				Canvas2.scrollText(Canvas2.textPainter);
				// The clip leaves room for the heading above and a soft-key row below: its height
				// is 320 minus 3.5 rows.
				g.setClip(10, (Canvas2.rowHeight << 1) + (Canvas2.rowHeight >> 1), 220, 320 - (Canvas2.rowHeight * 3 + (Canvas2.rowHeight >> 1)));
				Canvas2.textPainter.paint(g, 10, (Canvas2.rowHeight << 1) + (Canvas2.rowHeight >> 1) - Canvas2.scrollOffset);
				g.setClip(0, 0, 240, 320);
				// Draws the two soft-key labels of kinds 4 and 2 in the bottom corners; the score
				// page reacts to keys 10 and 11.
				Canvas2.drawSoftKey(g, 2, 238, 318, (byte) 4);
				Canvas2.drawSoftKey(g, 2, 238, 318, (byte) 2);
				break;
			}
		default:
			break;
		}
	}

	/**
	 * Dispatches a key by page. Pages 1, 2, 5, 7 and 8 have their own handler methods; the rest
	 * are handled inline. Codes used throughout: 2 and 8 move the list cursor, 4 and 6 go to the
	 * previous or next tab or member, 5 and 10 confirm, 11 backs out one level or leaves the menu.
	 */
	public final void handleKey(final int key) {
		switch (GameMenuScreen.state) {
		default: {
			return;
		}
		case 0: {
			return;
		}
		case 2: {
			handleEquipKey(key);
			return;
		}
		case 5: {
			handleSkillKey(key);
			return;
		}
		case 7: {
			handleShopKey(key);
			return;
		}
		case 8: {
			handleShopKey(key);
			return;
		}
		case 1: {
			handleStatusKey(key);
			return;
		}
		// Charge list: confirm acts on the highlighted row only while the list has focus; up and
		// down move only in mode 0.
		case 11: {
			switch (key) {
			case 5:
			case 10: {
				if (GameMenuScreen.listFocused) {
					switch (Canvas2.listMenu.selectedIndex) {
					case 0: {
						this.app.getClass();
						// Row 0: if the overlay does not own item 0 yet, a purchase prompt is set
						// up (menu choice 4, app state 51); otherwise a notice is shown with app
						// state 48. Rows 1 and 2 do the same for items 3 and 2.
						if (!Canvas2.activeOverlay.isOwned(0)) {
							GameScreen.menuChoice = 4;
							this.app.optionCursor = 0;
							GameScreen.pendingAction = -1;
							this.app.message = Strings.modeMessages[3];
							this.app.nextState = 51;
							return;
						}
						this.app.message = Strings.modeMessages[6];
						this.app.nextState = 48;
						return;
					}
					case 1: {
						this.app.getClass();
						if (!Canvas2.activeOverlay.isOwned(3)) {
							GameScreen.menuChoice = 2;
							this.app.optionCursor = 0;
							GameScreen.pendingAction = -1;
							this.app.message = Strings.modeMessages[0];
							this.app.nextState = 51;
							return;
						}
						this.app.message = Strings.modeMessages[8];
						this.app.nextState = 48;
						return;
					}
					case 2: {
						this.app.getClass();
						if (!Canvas2.activeOverlay.isOwned(2)) {
							GameScreen.menuChoice = 5;
							this.app.optionCursor = 0;
							GameScreen.pendingAction = -1;
							this.app.message = Strings.modeMessages[4];
							this.app.nextState = 51;
							return;
						}
						this.app.message = Strings.modeMessages[9];
						this.app.nextState = 48;
						return;
					}
					// Row 3 has no ownership test and always goes to the purchase prompt, as
					// choice 3.
					case 3: {
						GameScreen.menuChoice = 3;
						this.app.optionCursor = 0;
						GameScreen.pendingAction = -1;
						this.app.message = Strings.modeMessages[2];
						this.app.nextState = 51;
						return;
					}
					}
					return;
				}
				return;
			}
			case 8: {
				if (GameMenuScreen.mode == 0) {
					Canvas2.listMenu.moveCursor(8);
					return;
				}
				return;
			}
			case 2: {
				if (GameMenuScreen.mode == 0) {
					Canvas2.listMenu.moveCursor(2);
					return;
				}
				return;
			}
			// Back from mode 0 leaves to app state 41 and clears the shared list and text; from a
			// higher mode it only steps back.
			case 11: {
				if (GameMenuScreen.mode == 0) {
					this.app.nextState = 41;
					Canvas2.listMenu.reset();
					Canvas2.textPainter.clear();
				}
				if (GameMenuScreen.mode > 0) {
					--GameMenuScreen.mode;
				}
				return;
			}
			}
			return;
		}
		case 12: {
			switch (key) {
			// Key 4 on the rules page returns to the totals page, rebuilding the text from the
			// stored parts in the same order as `showScore`: total, story, quest, forge, level,
			// base.
			case 4: {
				if (GameMenuScreen.mode == 1) {
					GameMenuScreen.mode = 0;
					Canvas2.textPainter.setText(RichTextView.format(Strings.scoreTexts[0], new String[] { new StringBuffer().append(this.storyScore + this.questScore + this.forgeScore + this.levelScore + this.basePoints).toString(), new StringBuffer().append(this.storyScore).toString(), new StringBuffer().append(this.questScore).toString(), new StringBuffer().append(this.forgeScore).toString(), new StringBuffer().append(this.levelScore).toString(), new StringBuffer().append(this.basePoints).toString() }));
					Canvas2.resetScroll();
					return;
				}
				break;
			}
			// Key 6 on the totals page switches to the rules text; `resetScroll` starts it at the
			// top.
			case 6: {
				if (GameMenuScreen.mode == 0) {
					GameMenuScreen.mode = 1;
					Canvas2.textPainter.setText(Strings.scoreTexts[1]);
					Canvas2.resetScroll();
					return;
				}
				break;
			}
			case 11: {
				// Back leaves the menu entirely (app state 45) when the app came from state 43 or
				// the game's previous state is -8; otherwise it returns to the system page.
				if (app.previousState == 43 || app.game.prevState == -8) {
					app.nextState = 45;
					return;
				}
				GameMenuScreen.state = 6;
				this.setState(GameMenuScreen.state);
				break;
			}
			case 10: {
				this.app.getClass();
				// Confirm submits the total score, the sum of the five parts, to the overlay under
				// board 0.
				Canvas2.activeOverlay.onScore(0, this.storyScore + this.questScore + this.forgeScore + this.levelScore + this.basePoints);
				return;
			}
			}
			return;
		}
		// Quest text page: keys 4 and 6 are swallowed so they cannot change page from here.
		case 9: {
			switch (key) {
			case 4:
			case 6: {
				return;
			}
			case 10: {
				if (this.questOffered) {
					// A quest that can be taken is accepted; accepting quest 50 also activates
					// script 100. If it can be handed in at once with `progress` still -1, it is
					// marked state 3 with progress 0, then the app goes to state 48.
					if (AchievementTable.canTake(this.questId)) {
						this.app.acceptQuest(this.questId);
						if (this.questId == 50) {
							ScriptScheduler.activate(100);
						}
						if (AchievementTable.canHandIn(this.questId) && AchievementTable.quests[this.questId].progress == -1) {
							AchievementTable.quests[this.questId].state = 3;
							(AchievementTable.quests[this.questId]).progress = 0;
						}
						this.app.nextState = 48;
						return;
					}
					// Otherwise a quest ready for hand-in whose `bonusType` is not 2 is completed
					// with the current sub-menu index. `levelUpCursor` is raised by one per
					// completion but never beyond 4.
					if (AchievementTable.canHandIn(this.questId) && AchievementTable.quests[this.questId].bonusType != 2) {
						this.app.completeQuest(this.questId, Canvas2.subMenuIndex);
						if (this.questId == 50) {
							ScriptScheduler.activate(100);
						}
						if (this.app.levelUpCursor == 4) {
							this.app.nextState = 48;
							return;
						}
						this.app.levelUpCursor++;
						this.app.nextState = 48;
						return;
					}
					return;
				} else {
					// Not an offer: back to the quest list. Because `questId` still holds the
					// viewed quest, `setState(4)` does not rebuild the list, so its cursor is
					// kept.
					GameMenuScreen.state = 4;
					this.setState(4);
					return;
				}
			}
			}
			return;
		}
		case 3: {
			switch (key) {
			case 4: {
				if (GameMenuScreen.mode == 0) {
					// Tab cycling wraps both ways: from page 1 key 4 goes to the last tab, and
					// from the last tab key 6 goes back to page 1.
					GameMenuScreen.state = ((GameMenuScreen.state <= 1) ? Strings.tabLabels.length : (--GameMenuScreen.state));
					this.setState(GameMenuScreen.state);
					return;
				}
				return;
			}
			case 6: {
				if (GameMenuScreen.mode == 0) {
					GameMenuScreen.state = ((GameMenuScreen.state >= Strings.tabLabels.length) ? 1 : (++GameMenuScreen.state));
					this.setState(GameMenuScreen.state);
					return;
				}
				return;
			}
			case 2: {
				// With the category row focused (mode 1), up changes category, wrapping from 0 to
				// the last category, and rebuilds the list for it.
				if (GameMenuScreen.mode == 1) {
					this.selection = ((this.selection == 0) ? ((byte)(Strings.categoryNames.length - 1)) : --this.selection);
					this.buildItemList();
					return;
				}
				if (GameMenuScreen.mode == 2) {
					Canvas2.listMenu.moveCursor(2);
					// The description falls back to `Strings.messages[2]` on padding rows, whose
					// `itemIds` entry is -1, and on ids that do not point to an item.
					if (GameMenuScreen.itemIds[Canvas2.listMenu.selectedIndex] >= CardDatabase.items.length || GameMenuScreen.itemIds[Canvas2.listMenu.selectedIndex] == -1 || CardDatabase.items[GameMenuScreen.itemIds[Canvas2.listMenu.selectedIndex]] == null) {
						Canvas2.textPainter.setText(Strings.messages[2]);
						return;
					}
					Canvas2.textPainter.setText(new StringBuffer().append(Strings.itemNames[CardDatabase.items[GameMenuScreen.itemIds[Canvas2.listMenu.selectedIndex]].getCategory()]).append(this.buildItemDescription(CardDatabase.items[GameMenuScreen.itemIds[Canvas2.listMenu.selectedIndex]])).toString());
					Canvas2.resetScroll();
					return;
				}
				else if (GameMenuScreen.mode == 3) {
					// Two-option popup: up and down simply swap between options 0 and 1.
					this.subCursor = ((this.subCursor == 0) ? (byte) 1 : (byte) 0);
					return;
				}
				else if (GameMenuScreen.mode == 4) {
					// Party choice moves to the previous present member, wrapping from 0 to 3 and
					// skipping ids of -1.
					this.subCursor = ((this.subCursor <= 0) ? 3 : (--this.subCursor));
					// skip empty party slots
					while (CardDatabase.partyIds[this.subCursor] == -1) {
						--this.subCursor;
						if (this.subCursor < 0) {
							this.subCursor = 3;
						}
					}
					// Preview for the member now chosen: `applyEffect` is called with false here
					// and with true only when the item is really used. Shown HP is capped, e.g. HP
					// 80, effect 50 and max 100 show 100. Base type 59 previews HP, 63 MP, 67
					// both.
					this.selectionChanged = true;
					if (CardDatabase.items[GameMenuScreen.itemIds[Canvas2.listMenu.selectedIndex]].baseType == 59) {
						final int[] effect = Checksum.applyEffect(CardDatabase.items[GameMenuScreen.itemIds[Canvas2.listMenu.selectedIndex]], CardDatabase.partyIds[this.subCursor], false);
						Canvas2.textPainter.setText(new StringBuffer().append(Strings.itemNames[CardDatabase.items[GameMenuScreen.itemIds[Canvas2.listMenu.selectedIndex]].getCategory()]).append("%n%").append(Strings.messages[21]).append("%c1%").append(Math.min(CardDatabase.hp[CardDatabase.partyIds[this.subCursor]] + effect[0], CardDatabase.maxHp[CardDatabase.partyIds[this.subCursor]])).append("%c%").toString());
					}
					else if (CardDatabase.items[GameMenuScreen.itemIds[Canvas2.listMenu.selectedIndex]].baseType == 63) {
						final int[] effect = Checksum.applyEffect(CardDatabase.items[GameMenuScreen.itemIds[Canvas2.listMenu.selectedIndex]], CardDatabase.partyIds[this.subCursor], false);
						Canvas2.textPainter.setText(new StringBuffer().append(Strings.itemNames[CardDatabase.items[GameMenuScreen.itemIds[Canvas2.listMenu.selectedIndex]].getCategory()]).append("%n%").append(Strings.messages[22]).append("%c1%").append(Math.min(CardDatabase.mp[CardDatabase.partyIds[this.subCursor]] + effect[1], CardDatabase.maxMp[CardDatabase.partyIds[this.subCursor]])).append("%c%").toString());
					}
					else if (CardDatabase.items[GameMenuScreen.itemIds[Canvas2.listMenu.selectedIndex]].baseType == 67) {
						final int[] effect = Checksum.applyEffect(CardDatabase.items[GameMenuScreen.itemIds[Canvas2.listMenu.selectedIndex]], CardDatabase.partyIds[this.subCursor], false);
						Canvas2.textPainter.setText(new StringBuffer().append(Strings.itemNames[CardDatabase.items[GameMenuScreen.itemIds[Canvas2.listMenu.selectedIndex]].getCategory()]).append("%n%").append(Strings.messages[21]).append("%c1%").append(Math.min(CardDatabase.hp[CardDatabase.partyIds[this.subCursor]] + effect[0], CardDatabase.maxHp[CardDatabase.partyIds[this.subCursor]])).append("%c%").append("%n%").append(Strings.messages[22]).append("%c1%").append(Math.min(CardDatabase.mp[CardDatabase.partyIds[this.subCursor]] + effect[1], CardDatabase.maxMp[CardDatabase.partyIds[this.subCursor]])).append("%c%").toString());
					}
					Canvas2.resetScroll();
					return;
				}
				return;
			}
			case 8: {
				if (GameMenuScreen.mode == 1) {
					this.selection = ((this.selection == Strings.categoryNames.length - 1) ? 0 : (++this.selection));
					this.buildItemList();
					return;
				}
				if (GameMenuScreen.mode == 2) {
					Canvas2.listMenu.moveCursor(8);
					if (GameMenuScreen.itemIds[Canvas2.listMenu.selectedIndex] >= CardDatabase.items.length || GameMenuScreen.itemIds[Canvas2.listMenu.selectedIndex] == -1 || CardDatabase.items[GameMenuScreen.itemIds[Canvas2.listMenu.selectedIndex]] == null) {
						Canvas2.textPainter.setText(Strings.messages[2]);
						return;
					}
					Canvas2.textPainter.setText(new StringBuffer().append(Strings.itemNames[CardDatabase.items[GameMenuScreen.itemIds[Canvas2.listMenu.selectedIndex]].getCategory()]).append(this.buildItemDescription(CardDatabase.items[GameMenuScreen.itemIds[Canvas2.listMenu.selectedIndex]])).toString());
					Canvas2.resetScroll();
					return;
				}
				else if (GameMenuScreen.mode == 3) {
					this.subCursor = ((this.subCursor == 0) ? (byte) 1 : (byte) 0);
					return;
				}
				else if (GameMenuScreen.mode == 4) {
					this.subCursor = ((this.subCursor >= 3) ? 0 : (++this.subCursor));
					// skip empty party slots
					while (CardDatabase.partyIds[this.subCursor] == -1) {
						++this.subCursor;
						if (this.subCursor > 3) {
							this.subCursor = 0;
						}
					}
					this.selectionChanged = true;
					if (CardDatabase.items[GameMenuScreen.itemIds[Canvas2.listMenu.selectedIndex]].baseType == 59) {
						final int[] effect = Checksum.applyEffect(CardDatabase.items[GameMenuScreen.itemIds[Canvas2.listMenu.selectedIndex]], CardDatabase.partyIds[this.subCursor], false);
						Canvas2.textPainter.setText(new StringBuffer().append(Strings.itemNames[CardDatabase.items[GameMenuScreen.itemIds[Canvas2.listMenu.selectedIndex]].getCategory()]).append("%n%").append(Strings.messages[21]).append("%c1%").append(Math.min(CardDatabase.hp[CardDatabase.partyIds[this.subCursor]] + effect[0], CardDatabase.maxHp[CardDatabase.partyIds[this.subCursor]])).append("%c%").toString());
					}
					else if (CardDatabase.items[GameMenuScreen.itemIds[Canvas2.listMenu.selectedIndex]].baseType == 63) {
						final int[] effect = Checksum.applyEffect(CardDatabase.items[GameMenuScreen.itemIds[Canvas2.listMenu.selectedIndex]], CardDatabase.partyIds[this.subCursor], false);
						Canvas2.textPainter.setText(new StringBuffer().append(Strings.itemNames[CardDatabase.items[GameMenuScreen.itemIds[Canvas2.listMenu.selectedIndex]].getCategory()]).append("%n%").append(Strings.messages[22]).append("%c1%").append(Math.min(CardDatabase.mp[CardDatabase.partyIds[this.subCursor]] + effect[1], CardDatabase.maxMp[CardDatabase.partyIds[this.subCursor]])).append("%c%").toString());
					}
					else if (CardDatabase.items[GameMenuScreen.itemIds[Canvas2.listMenu.selectedIndex]].baseType == 67) {
						final int[] effect = Checksum.applyEffect(CardDatabase.items[GameMenuScreen.itemIds[Canvas2.listMenu.selectedIndex]], CardDatabase.partyIds[this.subCursor], false);
						Canvas2.textPainter.setText(new StringBuffer().append(Strings.itemNames[CardDatabase.items[GameMenuScreen.itemIds[Canvas2.listMenu.selectedIndex]].getCategory()]).append("%n%").append(Strings.messages[21]).append("%c1%").append(Math.min(CardDatabase.hp[CardDatabase.partyIds[this.subCursor]] + effect[0], CardDatabase.maxHp[CardDatabase.partyIds[this.subCursor]])).append("%c%").append("%n%").append(Strings.messages[22]).append("%c1%").append(Math.min(CardDatabase.mp[CardDatabase.partyIds[this.subCursor]] + effect[1], CardDatabase.maxMp[CardDatabase.partyIds[this.subCursor]])).append("%c%").toString());
					}
					Canvas2.resetScroll();
					return;
				}
				return;
			}
			case 5:
			case 10: {
				// Only categories up to 6 have the popup and party-choice steps; category 7 can
				// only be browsed.
				if (this.selection <= 6) {
					if (GameMenuScreen.mode < 3) {
						// Entering mode 3 (the popup) is undone at once when the row is padding,
						// not an item, or an item of base type 70. In the last case
						// `Strings.messages[19]` is shown, so those items can be read but not
						// used.
						if (++GameMenuScreen.mode == 3 && (GameMenuScreen.itemIds[Canvas2.listMenu.selectedIndex] >= CardDatabase.items.length || GameMenuScreen.itemIds[Canvas2.listMenu.selectedIndex] == -1 || CardDatabase.items[GameMenuScreen.itemIds[Canvas2.listMenu.selectedIndex]] == null || CardDatabase.items[GameMenuScreen.itemIds[Canvas2.listMenu.selectedIndex]].baseType == 70)) {
							if (GameMenuScreen.itemIds[Canvas2.listMenu.selectedIndex] >= 0 && GameMenuScreen.itemIds[Canvas2.listMenu.selectedIndex] < CardDatabase.items.length && CardDatabase.items[GameMenuScreen.itemIds[Canvas2.listMenu.selectedIndex]] != null && CardDatabase.items[GameMenuScreen.itemIds[Canvas2.listMenu.selectedIndex]].baseType == 70) {
								Canvas2.textPainter.setText(Strings.messages[19]);
							}
							GameMenuScreen.mode = 2;
						}
					}
					else if (GameMenuScreen.mode == 3) {
						// Option 1 closes the popup; option 0 goes on to choosing a member and
						// builds that member's preview.
						if (this.subCursor == 1) {
							--GameMenuScreen.mode;
							return;
						}
						++GameMenuScreen.mode;
						this.selectionChanged = true;
						if (GameMenuScreen.mode == 4) {
							if (CardDatabase.items[GameMenuScreen.itemIds[Canvas2.listMenu.selectedIndex]].baseType == 59) {
								final int[] effect = Checksum.applyEffect(CardDatabase.items[GameMenuScreen.itemIds[Canvas2.listMenu.selectedIndex]], CardDatabase.partyIds[this.subCursor], false);
								Canvas2.textPainter.setText(new StringBuffer().append(Strings.itemNames[CardDatabase.items[GameMenuScreen.itemIds[Canvas2.listMenu.selectedIndex]].getCategory()]).append("%n%").append(Strings.messages[21]).append("%c1%").append(Math.min(CardDatabase.hp[CardDatabase.partyIds[this.subCursor]] + effect[0], CardDatabase.maxHp[CardDatabase.partyIds[this.subCursor]])).append("%c%").toString());
							}
							else if (CardDatabase.items[GameMenuScreen.itemIds[Canvas2.listMenu.selectedIndex]].baseType == 63) {
								final int[] effect = Checksum.applyEffect(CardDatabase.items[GameMenuScreen.itemIds[Canvas2.listMenu.selectedIndex]], CardDatabase.partyIds[this.subCursor], false);
								Canvas2.textPainter.setText(new StringBuffer().append(Strings.itemNames[CardDatabase.items[GameMenuScreen.itemIds[Canvas2.listMenu.selectedIndex]].getCategory()]).append("%n%").append(Strings.messages[22]).append("%c1%").append(Math.min(CardDatabase.mp[CardDatabase.partyIds[this.subCursor]] + effect[1], CardDatabase.maxMp[CardDatabase.partyIds[this.subCursor]])).append("%c%").toString());
							}
							else if (CardDatabase.items[GameMenuScreen.itemIds[Canvas2.listMenu.selectedIndex]].baseType == 67) {
								final int[] effect = Checksum.applyEffect(CardDatabase.items[GameMenuScreen.itemIds[Canvas2.listMenu.selectedIndex]], CardDatabase.partyIds[this.subCursor], false);
								Canvas2.textPainter.setText(new StringBuffer().append(Strings.itemNames[CardDatabase.items[GameMenuScreen.itemIds[Canvas2.listMenu.selectedIndex]].getCategory()]).append("%n%").append(Strings.messages[21]).append("%c1%").append(Math.min(CardDatabase.hp[CardDatabase.partyIds[this.subCursor]] + effect[0], CardDatabase.maxHp[CardDatabase.partyIds[this.subCursor]])).append("%c%").append("%n%").append(Strings.messages[22]).append("%c1%").append(Math.min(CardDatabase.mp[CardDatabase.partyIds[this.subCursor]] + effect[1], CardDatabase.maxMp[CardDatabase.partyIds[this.subCursor]])).append("%c%").toString());
							}
							Canvas2.resetScroll();
						}
					}
					else if (GameMenuScreen.mode == 4) {
						// Category 6: the effect is applied for real to the chosen member, one
						// copy is removed and the list is rebuilt, since the count may have
						// dropped to zero.
						if (this.selection == 6) {
							Checksum.applyEffect(CardDatabase.items[GameMenuScreen.itemIds[Canvas2.listMenu.selectedIndex]], CardDatabase.partyIds[this.subCursor], true);
							CardDatabase.remove(CardDatabase.items[GameMenuScreen.itemIds[Canvas2.listMenu.selectedIndex]], 1);
							this.buildItemList();
							GameMenuScreen.mode = 2;
						}
						else if (this.selection == 0 && CardDatabase.levels[CardDatabase.partyIds[this.subCursor]] >= CardDatabase.items[GameMenuScreen.itemIds[Canvas2.listMenu.selectedIndex]].requiredLevel) {
							switch (CardDatabase.partyIds[this.subCursor]) {
							case 0: {
								if (CardDatabase.items[GameMenuScreen.itemIds[Canvas2.listMenu.selectedIndex]].baseType != 0 && CardDatabase.items[GameMenuScreen.itemIds[Canvas2.listMenu.selectedIndex]].getCategory() != 24) {
									return;
								}
								// The weapon always goes to slot 0 of the member's row in
								// `equippedItems`.
								CardDatabase.equippedItems[CardDatabase.partyIds[this.subCursor]][0] = (short)GameMenuScreen.itemIds[Canvas2.listMenu.selectedIndex];
								GameMenuScreen.mode = 2;
								this.buildItemList();
								// `refresh` recomputes the member; the saved HP and MP are written
								// back only when they are below the new maxima, e.g. HP 50 under a
								// new maximum of 60 is kept, but HP 70 is not restored.
								final int savedHp = CardDatabase.hp[this.subCursor];
								final int savedMp = CardDatabase.mp[this.subCursor];
								CardDatabase.refresh(this.subCursor);
								if (savedHp < CardDatabase.maxHp[this.subCursor]) {
									CardDatabase.hp[this.subCursor] = savedHp;
								}
								if (savedMp < CardDatabase.maxMp[this.subCursor]) {
									CardDatabase.mp[this.subCursor] = savedMp;
								}
								break;
							}
							case 1: {
								if (CardDatabase.items[GameMenuScreen.itemIds[Canvas2.listMenu.selectedIndex]].baseType != 12 && CardDatabase.items[GameMenuScreen.itemIds[Canvas2.listMenu.selectedIndex]].getCategory() != 28) {
									return;
								}
								CardDatabase.equippedItems[CardDatabase.partyIds[this.subCursor]][0] = (short)GameMenuScreen.itemIds[Canvas2.listMenu.selectedIndex];
								GameMenuScreen.mode = 2;
								this.buildItemList();
								final int savedHp = CardDatabase.hp[this.subCursor];
								final int savedMp = CardDatabase.mp[this.subCursor];
								CardDatabase.refresh(this.subCursor);
								if (savedHp < CardDatabase.maxHp[this.subCursor]) {
									CardDatabase.hp[this.subCursor] = savedHp;
								}
								if (savedMp < CardDatabase.maxMp[this.subCursor]) {
									CardDatabase.mp[this.subCursor] = savedMp;
								}
								break;
							}
							case 2: {
								// member 2 takes her own weapons, then equips as member 3 does
								if (CardDatabase.items[GameMenuScreen.itemIds[Canvas2.listMenu.selectedIndex]].baseType != 18) {
									return;
								}
							}
							case 3: {
								if (CardDatabase.partyIds[this.subCursor] == 3 && CardDatabase.items[GameMenuScreen.itemIds[Canvas2.listMenu.selectedIndex]].baseType != 6 && CardDatabase.items[GameMenuScreen.itemIds[Canvas2.listMenu.selectedIndex]].getCategory() != 25) {
									return;
								}
								CardDatabase.equippedItems[CardDatabase.partyIds[this.subCursor]][0] = (short)GameMenuScreen.itemIds[Canvas2.listMenu.selectedIndex];
								GameMenuScreen.mode = 2;
								this.buildItemList();
								final int savedHp = CardDatabase.hp[this.subCursor];
								final int savedMp = CardDatabase.mp[this.subCursor];
								CardDatabase.refresh(this.subCursor);
								if (savedHp < CardDatabase.maxHp[this.subCursor]) {
									CardDatabase.hp[this.subCursor] = savedHp;
								}
								if (savedMp < CardDatabase.maxMp[this.subCursor]) {
									CardDatabase.mp[this.subCursor] = savedMp;
								}
								break;
							}
							}
						}
						else if (this.selection < 6 && CardDatabase.levels[CardDatabase.partyIds[this.subCursor]] >= CardDatabase.items[GameMenuScreen.itemIds[Canvas2.listMenu.selectedIndex]].requiredLevel) {
							switch (CardDatabase.items[GameMenuScreen.itemIds[Canvas2.listMenu.selectedIndex]].baseType) {
							case 29: {
								if (CardDatabase.equippedItems[CardDatabase.partyIds[this.subCursor]][1] != (short)GameMenuScreen.itemIds[Canvas2.listMenu.selectedIndex]) {
									CardDatabase.equippedItems[CardDatabase.partyIds[this.subCursor]][1] = (short)GameMenuScreen.itemIds[Canvas2.listMenu.selectedIndex];
									final int savedHp = CardDatabase.hp[this.subCursor];
									final int savedMp = CardDatabase.mp[this.subCursor];
									CardDatabase.refresh(this.subCursor);
									if (savedHp < CardDatabase.maxHp[this.subCursor]) {
										CardDatabase.hp[this.subCursor] = savedHp;
									}
									if (savedMp < CardDatabase.maxMp[this.subCursor]) {
										CardDatabase.mp[this.subCursor] = savedMp;
									}
								}
								break;
							}
							case 35: {
								if (CardDatabase.equippedItems[CardDatabase.partyIds[this.subCursor]][5] != (short)GameMenuScreen.itemIds[Canvas2.listMenu.selectedIndex]) {
									CardDatabase.equippedItems[CardDatabase.partyIds[this.subCursor]][5] = (short)GameMenuScreen.itemIds[Canvas2.listMenu.selectedIndex];
									final int savedHp = CardDatabase.hp[this.subCursor];
									final int savedMp = CardDatabase.mp[this.subCursor];
									CardDatabase.refresh(this.subCursor);
									if (savedHp < CardDatabase.maxHp[this.subCursor]) {
										CardDatabase.hp[this.subCursor] = savedHp;
									}
									if (savedMp < CardDatabase.maxMp[this.subCursor]) {
										CardDatabase.mp[this.subCursor] = savedMp;
									}
								}
								break;
							}
							case 41: {
								if (CardDatabase.equippedItems[CardDatabase.partyIds[this.subCursor]][2] != (short)GameMenuScreen.itemIds[Canvas2.listMenu.selectedIndex]) {
									CardDatabase.equippedItems[CardDatabase.partyIds[this.subCursor]][2] = (short)GameMenuScreen.itemIds[Canvas2.listMenu.selectedIndex];
									final int savedHp = CardDatabase.hp[this.subCursor];
									final int savedMp = CardDatabase.mp[this.subCursor];
									CardDatabase.refresh(this.subCursor);
									if (savedHp < CardDatabase.maxHp[this.subCursor]) {
										CardDatabase.hp[this.subCursor] = savedHp;
									}
									if (savedMp < CardDatabase.maxMp[this.subCursor]) {
										CardDatabase.mp[this.subCursor] = savedMp;
									}
								}
								break;
							}
							case 47: {
								if (CardDatabase.equippedItems[CardDatabase.partyIds[this.subCursor]][3] != (short)GameMenuScreen.itemIds[Canvas2.listMenu.selectedIndex]) {
									CardDatabase.equippedItems[CardDatabase.partyIds[this.subCursor]][3] = (short)GameMenuScreen.itemIds[Canvas2.listMenu.selectedIndex];
									final int savedHp = CardDatabase.hp[this.subCursor];
									final int savedMp = CardDatabase.mp[this.subCursor];
									CardDatabase.refresh(this.subCursor);
									if (savedHp < CardDatabase.maxHp[this.subCursor]) {
										CardDatabase.hp[this.subCursor] = savedHp;
									}
									if (savedMp < CardDatabase.maxMp[this.subCursor]) {
										CardDatabase.mp[this.subCursor] = savedMp;
									}
								}
								break;
							}
							case 53: {
								if (CardDatabase.equippedItems[CardDatabase.partyIds[this.subCursor]][4] != (short)GameMenuScreen.itemIds[Canvas2.listMenu.selectedIndex]) {
									CardDatabase.equippedItems[CardDatabase.partyIds[this.subCursor]][4] = (short)GameMenuScreen.itemIds[Canvas2.listMenu.selectedIndex];
									final int savedHp = CardDatabase.hp[this.subCursor];
									final int savedMp = CardDatabase.mp[this.subCursor];
									CardDatabase.refresh(this.subCursor);
									if (savedHp < CardDatabase.maxHp[this.subCursor]) {
										CardDatabase.hp[this.subCursor] = savedHp;
									}
									if (savedMp < CardDatabase.maxMp[this.subCursor]) {
										CardDatabase.mp[this.subCursor] = savedMp;
									}
								}
								break;
							}
							}
							// Every armour attempt that passed the level test, even with an
							// unknown base type, ends back in the list with a rebuilt list.
							GameMenuScreen.mode = 2;
							this.buildItemList();
						}
					}
					else {
						--GameMenuScreen.mode;
						this.blinkFrame = 0;
					}
				}
				else if (GameMenuScreen.mode < 2) {
					++GameMenuScreen.mode;
				}
				// From mode 2 on, the list is focused again; `subCursor` is reset so the next
				// popup opens on option 0.
				if (GameMenuScreen.mode >= 2) {
					GameMenuScreen.listFocused = true;
				}
				this.subCursor = 0;
				return;
			}
			case 11: {
				if (GameMenuScreen.mode == 0) {
					// Leaving from mode 0 returns the app to the state it came from and clears the
					// shared list and text, which other screens reuse.
					this.app.nextState = this.app.previousState;
					Canvas2.listMenu.reset();
					Canvas2.textPainter.clear();
				}
				// Steps back one level but not below 0; below mode 2 the list loses focus and the
				// text scroll restarts.
				GameMenuScreen.mode = ((GameMenuScreen.mode == 0) ? 0 : (byte)(GameMenuScreen.mode - 1));
				if (GameMenuScreen.mode < 2) {
					Canvas2.resetScroll();
					GameMenuScreen.listFocused = false;
				}
				// Back from the party choice to the popup restores the item's description,
				// replacing the member preview.
				if (GameMenuScreen.mode == 3) {
					if (GameMenuScreen.itemIds[Canvas2.listMenu.selectedIndex] < CardDatabase.items.length && GameMenuScreen.itemIds[Canvas2.listMenu.selectedIndex] != -1 && CardDatabase.items[GameMenuScreen.itemIds[Canvas2.listMenu.selectedIndex]] != null) {
						Canvas2.textPainter.setText(new StringBuffer().append(Strings.itemNames[CardDatabase.items[GameMenuScreen.itemIds[Canvas2.listMenu.selectedIndex]].getCategory()]).append(this.buildItemDescription(CardDatabase.items[GameMenuScreen.itemIds[Canvas2.listMenu.selectedIndex]])).toString());
						Canvas2.resetScroll();
					}
					else {
						Canvas2.textPainter.setText(Strings.messages[2]);
					}
				}
				this.subCursor = 0;
				return;
			}
			}
			return;
		}
		case 4: {
			switch (key) {
			case 4: {
				// Changing page from the quest list clears `questId`, so the next visit to page 4
				// builds a fresh list.
				if (GameMenuScreen.mode == 0) {
					this.questId = -1;
					GameMenuScreen.state = ((GameMenuScreen.state <= 1) ? Strings.tabLabels.length : (--GameMenuScreen.state));
					this.setState(GameMenuScreen.state);
					return;
				}
				return;
			}
			case 6: {
				if (GameMenuScreen.mode == 0) {
					this.questId = -1;
					GameMenuScreen.state = ((GameMenuScreen.state >= Strings.tabLabels.length) ? 1 : (++GameMenuScreen.state));
					this.setState(GameMenuScreen.state);
					return;
				}
				return;
			}
			case 2: {
				if (GameMenuScreen.mode == 1) {
					Canvas2.listMenu.moveCursor(2);
					return;
				}
				return;
			}
			case 8: {
				if (GameMenuScreen.mode == 1) {
					Canvas2.listMenu.moveCursor(8);
					return;
				}
				return;
			}
			case 11: {
				if (GameMenuScreen.mode == 1) {
					GameMenuScreen.listFocused = false;
				}
				if (GameMenuScreen.mode == 0) {
					this.app.nextState = this.app.previousState;
					Canvas2.listMenu.reset();
					Canvas2.textPainter.clear();
				}
				if (GameMenuScreen.mode > 0) {
					--GameMenuScreen.mode;
				}
				return;
			}
			case 5:
			case 10: {
				// Confirm goes 0 → 1 (list gets focus), then from 1 it opens the highlighted
				// quest. `mode` is set back to 1 right away so the list is still focused after
				// returning from the text page.
				if (GameMenuScreen.mode < 2) {
					++GameMenuScreen.mode;
				}
				if (GameMenuScreen.mode == 1) {
					GameMenuScreen.listFocused = true;
					return;
				}
				if (GameMenuScreen.mode == 2) {
					GameMenuScreen.mode = 1;
					// The row maps to a log slot through `itemIds`; a slot of -1 gives a negative
					// id, and the page does not change.
					this.questId = (short)CardDatabase.questLog[GameMenuScreen.itemIds[Canvas2.listMenu.selectedIndex]];
					if (this.questId >= 0) {
						this.questOffered = false;
						GameMenuScreen.state = 9;
						this.setState(GameMenuScreen.state);
					}
				}
				return;
			}
			}
			return;
		}
		case 6: {
			switch (key) {
			case 2: {
				if (GameMenuScreen.mode == 1) {
					Canvas2.listMenu.moveCursor(2);
					return;
				}
				return;
			}
			case 8: {
				if (GameMenuScreen.mode == 1) {
					Canvas2.listMenu.moveCursor(8);
					return;
				}
				return;
			}
			case 4: {
				if (GameMenuScreen.mode == 0) {
					GameMenuScreen.state = ((GameMenuScreen.state <= 1) ? Strings.tabLabels.length : (--GameMenuScreen.state));
					this.setState(GameMenuScreen.state);
					return;
				}
				return;
			}
			case 6: {
				if (GameMenuScreen.mode == 0) {
					GameMenuScreen.state = ((GameMenuScreen.state >= Strings.tabLabels.length) ? 1 : (++GameMenuScreen.state));
					this.setState(GameMenuScreen.state);
					return;
				}
				return;
			}
			case 5:
			case 10: {
				// The first confirm only lifts `mode` to 1; the row acts only if the list already
				// had focus, so from a fresh system page with the list unfocused a second confirm
				// is needed.
				if (GameMenuScreen.mode <= 0) {
					++GameMenuScreen.mode;
				}
				if (GameMenuScreen.listFocused) {
					switch (Canvas2.listMenu.selectedIndex) {
					// Rows 0 and 1 hand over to the save/load screen (-11) in mode 0 or 1, row 2
					// and row 4 set `Canvas2.nextState` to 2 and -8, and row 3 opens the score
					// page.
					case 0: {
						Canvas2.nextState = -11;
						Canvas2.saveLoadMode = 0;
						break;
					}
					case 1: {
						Canvas2.nextState = -11;
						Canvas2.saveLoadMode = 1;
						break;
					}
					case 3: {
						GameMenuScreen.state = 12;
						this.setState(GameMenuScreen.state);
						break;
					}
					case 2: {
						Canvas2.nextState = 2;
						break;
					}
					case 4: {
						Canvas2.nextState = -8;
						break;
					}
					}
				}
				if (GameMenuScreen.mode == 1) {
					GameMenuScreen.listFocused = true;
					return;
				}
				return;
			}
			case 11: {
				if (GameMenuScreen.mode == 1) {
					GameMenuScreen.listFocused = false;
				}
				if (GameMenuScreen.mode == 0) {
					this.app.nextState = this.app.previousState;
					Canvas2.listMenu.reset();
					Canvas2.textPainter.clear();
				}
				if (GameMenuScreen.mode > 0) {
					--GameMenuScreen.mode;
				}
				return;
			}
			}
			return;
		}
		case 10: {
			switch (key) {
			case 4: {
				// Keys 4 and 6 only act in the yes/no question: 4 lights the left choice and 6 the
				// right one.
				if (GameMenuScreen.fusionStep != 2 || this.yesSelected) {
					return;
				}
				this.yesSelected = true;
				return;
			}
			case 6: {
				if (GameMenuScreen.fusionStep != 2 || !this.yesSelected) {
					return;
				}
				this.yesSelected = false;
				return;
			}
			case 5:
			case 10: {
				if (GameMenuScreen.fusionStep == 0) {
					// On an item row, confirm opens the filtered item list for that row
					// (`buildItemList` reads `fusionRow`) with its description under it.
					if (this.fusionRow < 2) {
						this.buildItemList();
						Canvas2.textPainter.setFont(Canvas2.font);
						Canvas2.textPainter.setColor(16777215);
						Canvas2.textPainter.setSize(128, GameMenuScreen.panelHeight - (Canvas2.rowHeight + 2) * 3 - 12);
						if (GameMenuScreen.itemIds[Canvas2.listMenu.selectedIndex] >= CardDatabase.items.length || GameMenuScreen.itemIds[Canvas2.listMenu.selectedIndex] == -1 || CardDatabase.items[GameMenuScreen.itemIds[Canvas2.listMenu.selectedIndex]] == null) {
							Canvas2.textPainter.setText(Strings.messages[2]);
						}
						else {
							Canvas2.textPainter.setText(new StringBuffer().append(Strings.itemNames[CardDatabase.items[GameMenuScreen.itemIds[Canvas2.listMenu.selectedIndex]].getCategory()]).append(this.buildItemDescription(CardDatabase.items[GameMenuScreen.itemIds[Canvas2.listMenu.selectedIndex]])).toString());
						}
						Canvas2.resetScroll();
						GameMenuScreen.fusionStep = 1;
						return;
					}
					// The confirm row runs the checks in order: both rows picked, rank below 10,
					// `canFuse`, enough gold. The first failure shows its message as step 3.
					if (this.fusionRow == 2) {
						Canvas2.textPainter.setSize(this.width, this.height);
						// at least one of the two slots still shows its placeholder text
						if ((!this.labels[0].equals(Strings.fusionTexts[0]) && this.labels[1].equals(Strings.fusionTexts[1])) || (this.labels[0].equals(Strings.fusionTexts[0]) && !this.labels[1].equals(Strings.fusionTexts[1])) || (this.labels[0].equals(Strings.fusionTexts[0]) && this.labels[1].equals(Strings.fusionTexts[1]))) {
							GameMenuScreen.fusionStep = 3;
							Canvas2.smallTextPainter.setText(Strings.fusionTexts[4]);
							return;
						}
						// Rank 10 is rejected before the fee lookup, so the fee index `rank - 1`
						// stays within the ranks that reach it.
						if (CardDatabase.items[this.fusionItem].rank == 10) {
							GameMenuScreen.fusionStep = 3;
							Canvas2.smallTextPainter.setText(Strings.fusionTexts[10]);
							return;
						}
						if (!Checksum.canFuse(CardDatabase.items[this.fusionItem], CardDatabase.items[this.fusionCrystal])) {
							this.yesSelected = false;
							GameMenuScreen.fusionStep = 3;
							Canvas2.smallTextPainter.setText(Strings.fusionTexts[7]);
							return;
						}
						// The fee comes from `Codes.fusionFees[rank - 1]`, e.g. a rank 3 item
						// costs `fusionFees[2]`, and the message shows that amount.
						if (CardDatabase.gold < Codes.fusionFees[CardDatabase.items[this.fusionItem].rank - 1]) {
							GameMenuScreen.fusionStep = 3;
							Canvas2.smallTextPainter.setText(new StringBuffer().append(Strings.fusionTexts[9]).append(Codes.fusionFees[CardDatabase.items[this.fusionItem].rank - 1]).append(Strings.fusionTexts[8]).toString());
							return;
						}
						this.yesSelected = false;
						GameMenuScreen.fusionStep = 2;
						Canvas2.smallTextPainter.setText(new StringBuffer().append(Strings.fusionTexts[9]).append(Codes.fusionFees[CardDatabase.items[this.fusionItem].rank - 1]).append(Strings.fusionTexts[3]).toString());
						return;
					}
					return;
				}
				else if (GameMenuScreen.fusionStep == 1) {
					if (GameMenuScreen.itemIds[Canvas2.listMenu.selectedIndex] >= CardDatabase.items.length || GameMenuScreen.itemIds[Canvas2.listMenu.selectedIndex] == -1 || CardDatabase.items[GameMenuScreen.itemIds[Canvas2.listMenu.selectedIndex]] == null) {
						return;
					}
					// Stores the row's shown text as the label, so the menu row now differs from
					// its placeholder and counts as picked.
					this.labels[this.fusionRow] = Digits.toText(Canvas2.listMenu.rows[Canvas2.listMenu.selectedIndex].fields[0]);
					if (this.fusionRow == 0) {
						this.fusionItem = GameMenuScreen.itemIds[Canvas2.listMenu.selectedIndex];
					}
					else if (this.fusionRow == 1) {
						this.fusionCrystal = GameMenuScreen.itemIds[Canvas2.listMenu.selectedIndex];
					}
					// `buildFusionMenu` resets `fusionRow` to 0 and refills the three rows with
					// the new label.
					GameMenuScreen.fusionStep = 0;
					this.buildFusionMenu();
					return;
				}
				else if (GameMenuScreen.fusionStep == 2) {
					if (!this.yesSelected) {
						GameMenuScreen.fusionStep = 0;
						this.buildFusionMenu();
					}
					else {
						// Only the yes choice fuses; both labels are reset to the placeholders
						// afterwards, so a new fusion needs both picks again.
						Checksum.fuse(CardDatabase.items[this.fusionItem], CardDatabase.items[this.fusionCrystal]);
						GameMenuScreen.fusionStep = 4;
						Canvas2.smallTextPainter.setText(Strings.fusionTexts[5]);
						this.labels[0] = Strings.fusionTexts[0];
						this.labels[1] = Strings.fusionTexts[1];
					}
					return;
				}
				else if (GameMenuScreen.fusionStep == 3 || GameMenuScreen.fusionStep == 4) {
					GameMenuScreen.fusionStep = 0;
					this.buildFusionMenu();
					return;
				}
				return;
			}
			case 2: {
				// In the menu, up and down move `fusionRow`, clamped to 0..2, and the list cursor
				// together, so both point at the same row.
				if (GameMenuScreen.fusionStep == 0) {
					if (this.fusionRow > 0) {
						--this.fusionRow;
					}
					Canvas2.listMenu.moveCursor(2);
					return;
				}
				if (GameMenuScreen.fusionStep == 1) {
					Canvas2.listMenu.moveCursor(2);
					if (GameMenuScreen.itemIds[Canvas2.listMenu.selectedIndex] >= CardDatabase.items.length || GameMenuScreen.itemIds[Canvas2.listMenu.selectedIndex] == -1 || CardDatabase.items[GameMenuScreen.itemIds[Canvas2.listMenu.selectedIndex]] == null) {
						Canvas2.textPainter.setText(Strings.messages[2]);
					}
					else {
						Canvas2.textPainter.setText(new StringBuffer().append(Strings.itemNames[CardDatabase.items[GameMenuScreen.itemIds[Canvas2.listMenu.selectedIndex]].getCategory()]).append(this.buildItemDescription(CardDatabase.items[GameMenuScreen.itemIds[Canvas2.listMenu.selectedIndex]])).toString());
					}
					Canvas2.resetScroll();
					return;
				}
				return;
			}
			case 8: {
				if (GameMenuScreen.fusionStep == 0) {
					if (this.fusionRow < 2) {
						++this.fusionRow;
					}
					Canvas2.listMenu.moveCursor(8);
					return;
				}
				if (GameMenuScreen.fusionStep == 1) {
					Canvas2.listMenu.moveCursor(8);
					if (GameMenuScreen.itemIds[Canvas2.listMenu.selectedIndex] >= CardDatabase.items.length || GameMenuScreen.itemIds[Canvas2.listMenu.selectedIndex] == -1 || CardDatabase.items[GameMenuScreen.itemIds[Canvas2.listMenu.selectedIndex]] == null) {
						Canvas2.textPainter.setText(Strings.messages[2]);
					}
					else {
						Canvas2.textPainter.setText(new StringBuffer().append(Strings.itemNames[CardDatabase.items[GameMenuScreen.itemIds[Canvas2.listMenu.selectedIndex]].getCategory()]).append(this.buildItemDescription(CardDatabase.items[GameMenuScreen.itemIds[Canvas2.listMenu.selectedIndex]])).toString());
					}
					Canvas2.resetScroll();
					return;
				}
				return;
			}
			case 11: {
				// Back from the menu leaves the page without touching `fusionStep`; from steps 1
				// to 3 it returns to the menu, while the success message (step 4) ignores back.
				if (GameMenuScreen.fusionStep == 0) {
					this.app.nextState = this.app.previousState;
					Canvas2.listMenu.reset();
				}
				if (GameMenuScreen.fusionStep == 1 || GameMenuScreen.fusionStep == 2 || GameMenuScreen.fusionStep == 3) {
					GameMenuScreen.fusionStep = 0;
					this.buildFusionMenu();
					return;
				}
				return;
			}
			}
			return;
		}
		}
	}

    /**
     * Switches the menu to the given state.
     *
     * @param state The new state of the menu.
     */
    private void setState(int state) {
        // Each case puts one page into its starting condition (focus, cursors, list, text painter)
        // before `state` is assigned at the end; callers may already have set `state`, and
        // re-entering a page runs its set-up again.
        switch (state) {
            case 1: {
                // The status page starts on member 0 with the tab row focused and loads that
                // member's portrait.
                this.selection = 0;
                mode = 0;
                this.selectMember(this.selection);
                break;
            }
            case 2: {
                // Set states.
                this.listFocused = false;
                mode = 0;
                this.selection = 0;
                this.subCursor = 0;
                this.selectedSlot = 0;
                // Set up the text painter.
                Canvas2.textPainter.setFont(Canvas2.font);
                Canvas2.textPainter.setColor(0xFFFFFF);
                // The description painter is sized for the 111-pixel box used by the equipment and
                // item pages.
                Canvas2.textPainter.setSize(111, 68);
                // Reset states.
                this.selectionChanged = false;
                // Set the item values.
                String value;
                // Slot text: an empty slot shows `Strings.common[2]`, an item id below 200 its own
                // name, anything else "+" with the rank before the category name, e.g. rank 3
                // gives "+3" and the name.
                for (int i = 0; i < CardDatabase.equippedItems[this.selection].length; ++i) {
                    if (CardDatabase.equippedItems[this.selection][i] == -1) {
                        value = Strings.common[2];
                    } else {
                        if (CardDatabase.items[CardDatabase.equippedItems[this.selection][i]].itemId < 200) {
                            value = Strings.itemNames[CardDatabase.items[CardDatabase.equippedItems[this.selection][i]].itemId];
                        } else {
                            value = "+" + CardDatabase.items[CardDatabase.equippedItems[this.selection][i]].rank
                                    + Strings.itemNames[CardDatabase.items[CardDatabase.equippedItems[this.selection][i]].getCategory()];
                        }
                    }

                    // Width left for a slot's text: ((176 - 12) >> 1) - 6 = 76 pixels minus one
                    // icon cell of menu14Image.
                    this.slotTexts[i] = Digits.fit(value,
                            ((this.width - 12) >> 1) - 6
                            - ImageBank.images[app.menu14Image].getWidth() / 11);
                }
                this.selectMember(this.selection);
                break;
            }
            case 3: {
                // Set states.
                this.listFocused = false;
                mode = 0;
                this.subCursor = 0;
                this.selection = 0;
                this.blinkFrame = 0;
                // The item page starts on category 0, so this list holds the items of base types
                // below 29.
                this.buildItemList();
                Canvas2.resetScroll();
                // Reset states.
                this.selectionChanged = false;
                break;
            }
            case 4: {
                // Only a cleared `questId` rebuilds the list; returning from the quest text keeps
                // the current list and cursor.
                if (this.questId == -1) {
                    this.subCursor = 0;
                    mode = 0;
                    this.listFocused = false;
                    this.buildQuestList();
                }
                break;
            }
            case 5: {
                this.listFocused = false;
                this.blinkFrame = 0;
                mode = 0;
                this.selection = 0;
                // The skill list is built for the member id at party index 0, and the portrait for
                // member 0.
                this.buildSkillList(CardDatabase.partyIds[this.selection]);
                this.selectMember(this.selection);
                break;
            }
            case 6: {
                // System page: the list is rebuilt every time, and `buildSystemList` resets `mode`
                // and focus.
                this.buildSystemList();
                break;
            }
            case 7: {
                this.loadShop();
                break;
            }
            case 8: {
                this.loadShop();
                break;
            }
            case 9: {
                // Set up the text painter.
                Canvas2.textPainter.setFont(Canvas2.font);
                // The quest text is drawn in black on the light fill, unlike the white text in the
                // darker boxes on other pages.
                Canvas2.textPainter.setColor(0x000000);
                Canvas2.textPainter.setSize(this.width - 12,
                        LIST_H + ImageBank.images[app.menu12Image].getHeight() - 11);
                Canvas2.textPainter.setText(Checksum.questText(this.questId));
                Canvas2.resetScroll();
                break;
            }
            case 10: {
                this.listFocused = true;
                // A fresh fusion visit (step 0) resets both picks to their placeholders; otherwise
                // the item list of the current row is rebuilt so step 1 can continue.
                if (fusionStep == 0) {
                    this.labels = new String[2];
                    this.labels[0] = Strings.fusionTexts[0];
                    this.labels[1] = Strings.fusionTexts[1];
                    this.buildFusionMenu();
                    // The small painter holds the fusion questions and messages, sized to the
                    // panel minus 20 pixels.
                    Canvas2.smallTextPainter.setSize(this.width - 20, this.height);
                    Canvas2.smallTextPainter.setFont(Canvas2.font);
                    Canvas2.smallTextPainter.setColor(0xFFFFFF);
                } else {
                    this.buildItemList();
                    // Set up the text painter.
                    Canvas2.textPainter.setFont(Canvas2.font);
                    Canvas2.textPainter.setColor(0xFFFFFF);
                    Canvas2.textPainter.setSize(128, this.panelHeight
                            - ((Canvas2.rowHeight + 2) * 3) - 12);
                    if (itemIds[Canvas2.listMenu.selectedIndex] >= CardDatabase.items.length
                            || itemIds[Canvas2.listMenu.selectedIndex] == -1
                            || CardDatabase.items[itemIds[Canvas2.listMenu.selectedIndex]] == null) {
                        Canvas2.textPainter.setText(Strings.common[2]);
                    } else {
                        Canvas2.textPainter.setText(Strings.itemDescriptions[CardDatabase.items[itemIds[Canvas2.listMenu.selectedIndex]]
                                .getCategory()]
                                + buildItemDescription(CardDatabase.items[itemIds[Canvas2.listMenu.selectedIndex]]));
                    }
                    Canvas2.resetScroll();
                }
                break;
            }
            case 11: {
                // Page 11 fills the list through `reset`, which also sets mode 0 with the list
                // focused.
                this.reset();
                break;
            }
            case 12: {
                // The score page recounts its five parts every time it is opened.
                this.showScore();
                break;
            }
        }
        // `state` is static, so `this.state` and the parameter name refer to the same shared
        // field.
        this.state = state;
    }

    /**
     * Handles a key on the equipment tab (state 2).
     *
     * @param keyCode The key code.
     */
    private void handleEquipKey(int keyCode) {

        // Modes here: 0 tab row, 1 slot and member choice, 2 option popup, 3 item list.
        switch (keyCode) {
            case 2: {
                if (mode == 1) {
                    // Slots wrap 0..5 in both directions.
                    this.selectedSlot = this.selectedSlot == 0 ? 5 : --this.selectedSlot;
                } else if (mode == 2) {
                    // The popup only has a second option on a filled slot other than 0, so
                    // toggling is blocked otherwise, matching what `paint` draws.
                    if (this.selectedSlot != 0 && CardDatabase.equippedItems[this.selection][this.selectedSlot] != -1) {
                        this.subCursor = this.subCursor == 0 ? (byte) 1 : (byte) 0;
                    }
                } else if (mode == 3) {
                    Canvas2.listMenu.moveCursor(keyCode);
                    // Marks the comparison panel for a text refresh after the list moved.
                    this.selectionChanged = true;
                }
                break;
            }
            case 4: {
                if (mode == 0) {
                    state = state <= 1 ? Strings.tabLabels.length : --state;
                    this.setState(state);
                }
                // Select the previous party member that is present.
                else if (mode == 1) {
                    // Previous present member: from 0 it wraps to 3, then keeps stepping down past
                    // ids of -1, wrapping below 0 to 3.
                    this.selection = this.selection == 0 ? 3 : --this.selection;
                    while (CardDatabase.partyIds[this.selection] == -1) {
                        --this.selection;
                        if (this.selection < 0) {
                            this.selection = 3;
                        }
                    }
                    // A new member gets a new portrait and new slot texts, since the slot column
                    // shows that member's equipment.
                    this.selectMember(this.selection);
                    String value;
                    for (int i = 0; i < CardDatabase.equippedItems[this.selection].length; ++i) {
                        if (CardDatabase.equippedItems[this.selection][i] == -1) {
                            value = Strings.common[2];
                        } else {
                            if (CardDatabase.items[CardDatabase.equippedItems[this.selection][i]].itemId < 200) {
                                value = Strings.itemNames[CardDatabase.items[CardDatabase.equippedItems[this.selection][i]].itemId];
                            } else {
                                value = "+" + CardDatabase.items[CardDatabase.equippedItems[this.selection][i]].rank
                                        + Strings.itemNames[CardDatabase.items[CardDatabase.equippedItems[this.selection][i]].getCategory()];
                            }
                        }

                        this.slotTexts[i] = Digits.fit(value,
                                (((this.width - 12) >> 1) - 6
                                - ImageBank.images[app.menu14Image].getWidth() / 11));
                    }
                }
                break;
            }
            case 5:
            case 10: {
                // The first confirm focuses the slot column, the second opens the popup for the
                // slot, and in the popup option 0 opens the list of items that fit.
                if (mode == 0) {
                    // Set menu yesSelected flag.
                    this.listFocused = true;
                    mode++;
                } else if (mode == 1) {
                    mode++;
                    this.subCursor = 0;
                } else if (mode == 2) {
                    if (this.subCursor == 0) {
                        this.selectionChanged = true;
                        // `buildItemList` reads `selection` and `selectedSlot` on this page to
                        // list only items that fit the slot and the member's level.
                        this.buildItemList();
                        mode++;
                        this.subCursor = 0;
                    } else {
                        // Empty the selected slot.
                        CardDatabase.equippedItems[this.selection][this.selectedSlot] = -1;
                        mode--;
                        this.subCursor = 0;
                        String value;
                        for (int i = 0; i < CardDatabase.equippedItems[this.selection].length; ++i) {
                            if (CardDatabase.equippedItems[this.selection][i] == -1) {
                                value = Strings.common[2];
                            } else {
                                if (CardDatabase.items[CardDatabase.equippedItems[this.selection][i]].itemId < 200) {
                                    value = Strings.itemNames[CardDatabase.items[CardDatabase.equippedItems[this.selection][i]].itemId];
                                } else {
                                    value = "+" + CardDatabase.items[CardDatabase.equippedItems[this.selection][i]].rank
                                            + Strings.itemNames[CardDatabase.items[CardDatabase.equippedItems[this.selection][i]].getCategory()];
                                }
                            }

                            this.slotTexts[i] = Digits.fit(value,
                                    (((this.width - 12) >> 1) - 6
                                    - ImageBank.images[app.menu14Image].getWidth() / 11));
                        }
                        // Recalculate the member, keeping the previous values while they stay below the new maxima.
                        int savedHp = CardDatabase.hp[this.selection];
                        int savedMp = CardDatabase.mp[this.selection];
                        CardDatabase.refresh(this.selection);

                        if (savedHp < CardDatabase.maxHp[this.selection]) {
                            CardDatabase.hp[this.selection] = savedHp;
                        }
                        if (savedMp < CardDatabase.maxMp[this.selection]) {
                            CardDatabase.mp[this.selection] = savedMp;
                        }
                    }
                }
                // Put the selected item into the slot.
                else if (mode == 3) {
                    // Padding rows (-1) and ids that do not point to an item are ignored and the
                    // list stays open.
                    if (itemIds[Canvas2.listMenu.selectedIndex] >= CardDatabase.items.length
                            || itemIds[Canvas2.listMenu.selectedIndex] == -1
                            || CardDatabase.items[itemIds[Canvas2.listMenu.selectedIndex]] == null) {
                        break;
                    }
                    // Equips the chosen item in the highlighted slot, replacing whatever it held,
                    // and returns to slot choice.
                    CardDatabase.equippedItems[this.selection][this.selectedSlot] = (short) itemIds[Canvas2.listMenu.selectedIndex];
                    // Return to the slot selection.
                    mode = 1;
                    // Update the text value.
                    String value;
                    for (int i = 0; i < CardDatabase.equippedItems[this.selection].length; ++i) {
                        if (CardDatabase.equippedItems[this.selection][i] == -1) {
                            value = Strings.common[2];
                        } else {
                            if (CardDatabase.items[CardDatabase.equippedItems[this.selection][i]].itemId < 200) {
                                value = Strings.itemNames[CardDatabase.items[CardDatabase.equippedItems[this.selection][i]].itemId];
                            } else {
                                value = "+" + CardDatabase.items[CardDatabase.equippedItems[this.selection][i]].rank
                                        + Strings.itemNames[CardDatabase.items[CardDatabase.equippedItems[this.selection][i]].getCategory()];
                            }
                        }

                        this.slotTexts[i] = Digits.fit(value,
                                (((this.width - 12) >> 1) - 6
                                - ImageBank.images[app.menu14Image].getWidth() / 11));
                    }
                    // Recalculate the member, keeping the previous values while they stay below the new maxima.
                    int savedHp = CardDatabase.hp[this.selection];
                    int savedMp = CardDatabase.mp[this.selection];
                    CardDatabase.refresh(this.selection);

                    if (savedHp < CardDatabase.maxHp[this.selection]) {
                        CardDatabase.hp[this.selection] = savedHp;
                    }
                    if (savedMp < CardDatabase.maxMp[this.selection]) {
                        CardDatabase.mp[this.selection] = savedMp;
                    }
                }
                break;
            }
            case 8: {
                if (mode == 1) {
                    this.selectedSlot = this.selectedSlot == 5 ? 0 : ++this.selectedSlot;
                } else if (mode == 2) {
                    if (this.selectedSlot != 0 && CardDatabase.equippedItems[this.selection][this.selectedSlot] != -1) {
                        this.subCursor = this.subCursor == 0 ? (byte) 1 : (byte) 0;
                    }
                } else if (mode == 3) {
                    Canvas2.listMenu.moveCursor(keyCode);
                    this.selectionChanged = true;
                }
                break;
            }
            case 6: {
                if (mode == 0) {
                    state = state >= Strings.tabLabels.length ? 1 : ++state;
                    this.setState(state);
                }
                // Select the next party member that is present.
                else if (mode == 1) {
                    // Next present member: from the last party index it wraps to 0, then skips ids
                    // of -1, wrapping above 3 to 0.
                    this.selection = this.selection == (byte) (CardDatabase.partyIds.length - 1) ? 0 : ++this.selection;
                    while (CardDatabase.partyIds[this.selection] == -1) {
                        ++this.selection;
                        if (this.selection > 3) {
                            this.selection = 0;
                        }
                    }
                    this.selectMember(this.selection);
                    String value;
                    for (int i = 0; i < CardDatabase.equippedItems[this.selection].length; ++i) {
                        if (CardDatabase.equippedItems[this.selection][i] == -1) {
                            value = Strings.common[2];
                        } else {
                            if (CardDatabase.items[CardDatabase.equippedItems[this.selection][i]].itemId < 200) {
                                value = Strings.itemNames[CardDatabase.items[CardDatabase.equippedItems[this.selection][i]].itemId];
                            } else {
                                value = "+" + CardDatabase.items[CardDatabase.equippedItems[this.selection][i]].rank
                                        + Strings.itemNames[CardDatabase.items[CardDatabase.equippedItems[this.selection][i]].getCategory()];
                            }
                        }

                        this.slotTexts[i] = Digits.fit(value,
                                (((this.width - 12) >> 1) - 6
                                - ImageBank.images[app.menu14Image].getWidth() / 11));
                    }
                }
                break;
            }
            case 11: {
                // Return to the previous screen.
                if (mode == 0) {
                    app.nextState = app.previousState;
                    Canvas2.listMenu.reset();
                    // Reset the text painter.
                    Canvas2.textPainter.clear();
                }
                // Set state.
                if (mode > 0) {
                    mode--;
                    this.subCursor = 0;
                }
                // Unset menu yesSelected flag.
                if (mode == 0) {
                    this.listFocused = false;
                }
                break;
            }
        }
    }

    /**
     * @param g Graphics object using to paint
     * @param tab The menu tab being drawn.
     */
    public static void drawList(Graphics g, byte tab) {

        // Outside the layout for `nextState` 50 the highlight is always shown, whatever the
        // handlers set.
        if (app.nextState != 50) {
            listFocused = true;
        }

        // List position.
        int x = (240 - Canvas2.listMenu.width) >> 1;
        // Rows start 24 pixels below `originY`, which clears the tab row.
        int y = 24;

        if (app.nextState == 50) {
            if (tab == 5) {
                x += 40;
            } else if (tab == 3 || tab == 2) {
                x = ((240 - Canvas2.listMenu.width) >> 1) + 5;
            } else if (tab == 6) {
                // Centres short lists vertically in the 156-pixel panel, e.g. 5 rows of 18 + 2
                // pixels give y += (156 - 100) >> 1 = 28.
                y += (panelHeight - Math.min(Canvas2.listMenu.rowCount, Canvas2.listMenu.visibleRows)
                        * (Canvas2.rowHeight + 2)) >> 1;
            } else if (tab == 11) {
                y += (panelHeight - Math.min(Canvas2.listMenu.rowCount, Canvas2.listMenu.visibleRows)
                        * (Canvas2.rowHeight + 2)) >> 1;
            } else if (tab == 4) {
                x -= 10;
                y += (panelHeight - Math.min(Canvas2.listMenu.rowCount, Canvas2.listMenu.visibleRows)
                        * (Canvas2.rowHeight + 2)) >> 1;
            } else if (tab == 10) {
                // During fusion item choice the list moves 10 pixels left to line up with the
                // 130-pixel description box drawn under it.
                if (fusionStep == 1) {
                    x = ((240 - Canvas2.listMenu.width) >> 1)
                            - 10;
                }
            } else if (tab == 7 || tab == 8) {
                x = ((240 - Canvas2.listMenu.width) >> 1)
                        - 10;
            }
        } else if (app.nextState == 42) {
            // In the state-42 layout non-buy lists sit at x 60 and 4 pixels lower; the buy list
            // keeps the shop position.
            if (tab != 7) {
                x = 60;
                y += 4;
            } else {
                x = ((240 - Canvas2.listMenu.width) >> 1)
                        - 10;
            }
        }

        // Draw the list shopItems.
        for (int i = Math.min(Canvas2.listMenu.visibleRows, Canvas2.listMenu.rowCount) - 1; i >= 0; --i) {
            // fIndex is the index of the entry drawn in row i.
            int fIndex = i + Canvas2.listMenu.scrollTop;
            int rowY =
                    originY + y + (i * (Canvas2.listMenu.itemHeight + Canvas2.listMenu.spacing));
            // The row equal to `selectedIndex` is lit only while focused; drawing it also records
            // `highlightY` for the item popup.
            boolean highlighted = listFocused ? fIndex == Canvas2.listMenu.selectedIndex : false;
            g.setClip(0, 0, 240, 320);
            // Draw the list item.
            g.setColor(colorOutline);
            g.fillRect(x, rowY, Canvas2.listMenu.itemWidth, Canvas2.listMenu.itemHeight);
            g.setColor(accentColor);
            g.fillRect(x + 1, rowY + 1, Canvas2.listMenu.itemWidth - 2, Canvas2.listMenu.itemHeight - 2);
            if (highlighted) {
                g.setColor(innerColor);
                g.fillRect(x + 1, rowY + 1, Canvas2.listMenu.itemWidth - 1, Canvas2.listMenu.itemHeight - 1);
                GameMenuScreen.highlightY = rowY;
            }
            g.setColor(0xFFFFFF);
            // System and charge lists centre their text (anchor `TOP | HCENTER`); all others align
            // it left.
            if (app.nextState == 50 && (tab == 6 || tab == 11)) {
                Digits.drawField(g, Canvas2.listMenu.rows[fIndex].fields[0], x,
                        rowY + Canvas2.textBaseline, Canvas2.listMenu.columnWidths[0], Canvas2.listMenu.itemHeight,
                        Graphics.TOP | Graphics.HCENTER, highlighted);
            } else {
                Digits.drawField(g, Canvas2.listMenu.rows[fIndex].fields[0], x,
                        rowY + Canvas2.textBaseline, Canvas2.listMenu.columnWidths[0], Canvas2.listMenu.itemHeight,
                        Graphics.TOP | Graphics.LEFT, highlighted);
            }
            g.setClip(0, 0, 240, 320);
            // Draw item stocked number.
            if (((app.nextState == 50 && tab == 3)
                    || (app.nextState == 50
                    && tab == 2 && mode == 3)
                    || (app.nextState == 50 && tab == 10 && fusionStep == 1)
                    || (app.nextState == 42 && tab == 6))
                    && itemIds[fIndex] < CardDatabase.items.length
                    && itemIds[fIndex] != -1
                    && CardDatabase.items[itemIds[fIndex]] != null) {
                int quantity = CardDatabase.items[itemIds[fIndex]].count;
                // On pages where items can be equipped, copies worn by present members are
                // subtracted, e.g. a count of 3 with two copies equipped shows 1.
                if (tab == 10 || tab == 2
                        || tab == 3) {
                    // Subtract the copies that are currently equipped.
                    int equippedCount = 0;
                    for (int member = 0; member < CardDatabase.partyIds.length; ++member) {
                        if (CardDatabase.partyIds[member] >= 0) {
                            for (int slot = 0; slot < CardDatabase.equippedItems[member].length; ++slot) {
                                if (CardDatabase.equippedItems[member][slot] < 0) {
                                    continue;
                                }

                                if (itemIds[fIndex] == CardDatabase.equippedItems[member][slot]) {
                                    ++equippedCount;
                                }
                            }
                        }
                    }

                    quantity -= equippedCount;
                }
                g.drawString(new StringBuffer().append(quantity).toString(),
                        x + Canvas2.listMenu.itemWidth, rowY + Canvas2.textBaseline,
                        Graphics.TOP | Graphics.RIGHT);
            }

            // Draw the buy price.
            if ((app.nextState == 50 && tab == 7)
                    || (app.nextState == 42 && tab == 7)) {
                // The two special vendors (npc 22 and 21) price rows from their own tables indexed
                // by row, not by item.
                if (app.nextState == 50 && tab == 7
                        && (app.npcId == 22
                        || app.npcId == 21)) {
                    int price = app.npcId == 22 ? Codes.shopPrices[fIndex]
                            : Codes.altShopPrices[fIndex];
                    // Owning overlay item 2 cuts prices to 40 percent with integer division, e.g.
                    // 125 becomes 50.
                    if (Canvas2.activeOverlay.isOwned(2)) {
                        price = (price * 40) / 100;
                    }

                    g.drawString(new StringBuffer(String.valueOf(price)).append("G").toString(),
                            x + Canvas2.listMenu.itemWidth, rowY + Canvas2.textBaseline,
                            Graphics.TOP | Graphics.RIGHT);
                } else {
                    // Regular buy price is column 1 of the item's `Codes.itemTable` row; under
                    // state 42 it is doubled before the discount, e.g. 250 becomes 500 and then
                    // 200.
                    int priceGold = Codes.itemTable[shopItems[itemIds[fIndex]].getCategory()][1];
                    if (app.nextState == 42 && tab == 7) {
                        priceGold <<= 1;
                    }

                    if (Canvas2.activeOverlay.isOwned(2)) {
                        priceGold = (priceGold * 40) / 100;
                    }

                    g.drawString(new StringBuffer(String.valueOf(priceGold)).append("G").toString(), x + Canvas2.listMenu.itemWidth,
                            rowY + Canvas2.textBaseline,
                            Graphics.TOP | Graphics.RIGHT);
                }
            }
            // Draw the sell price.
            if (app.nextState == 50 && tab == 8
                    && itemIds[fIndex] < CardDatabase.items.length
                    && itemIds[fIndex] != -1
                    && CardDatabase.items[itemIds[fIndex]] != null) {
                int price = Codes.itemTable[CardDatabase.items[itemIds[fIndex]].getCategory()][2];
                g.drawString(new StringBuffer(String.valueOf(price)).append("G").toString(), x + Canvas2.listMenu.itemWidth, rowY + Canvas2.textBaseline,
                        Graphics.TOP | Graphics.RIGHT);
            }
        }
    }

    /**
     * Handles a key on the skill tab (state 5).
     *
     * @param keyCode The key code.
     */
    private void handleSkillKey(int keyCode) {
        // Modes here: 0 tab row, 1 skill list with member change on keys 4 and 6.
        switch (keyCode) {
            case 2: {
                // Update item detail.
                if (mode == 1) {
                    // Each move shows the highlighted skill's detail; `itemIds` holds the skill
                    // slot for the row.
                    Canvas2.listMenu.moveCursor(keyCode);
                    GameMenuScreen.showSkillDetail(this.selection, itemIds[Canvas2.listMenu.selectedIndex]);
                    Canvas2.resetScroll();
                }
                break;
            }
            case 4: {
                if (mode == 0) {
                    state = state <= 1 ? Strings.tabLabels.length : --state;
                    this.setState(state);
                }
                // Select the previous party member that is present.
                else if (mode == 1) {
                    // Previous present member, wrapping and skipping ids of -1 as on the other
                    // pages, then the member's skill list is rebuilt.
                    this.selection = this.selection == 0 ? 3 : --this.selection;
                    while (CardDatabase.partyIds[this.selection] == -1) {
                        --this.selection;
                        if (this.selection < 0) {
                            this.selection = 3;
                        }
                    }
                    this.selectMember(this.selection);
                    this.buildSkillList(CardDatabase.partyIds[this.selection]);
                }
                break;
            }
            case 5:
            case 10: {
                // Confirm only focuses the list; skills are not used from this page.
                if (mode == 0) {
                    mode++;
                    // Set menu yesSelected flag.
                    this.listFocused = true;
                }
                break;
            }
            case 8: {
                // Update item detail.
                if (mode == 1) {
                    Canvas2.listMenu.moveCursor(keyCode);
                    GameMenuScreen.showSkillDetail(this.selection, itemIds[Canvas2.listMenu.selectedIndex]);
                    Canvas2.resetScroll();
                }
                break;
            }
            case 6: {
                // Key 6 changes member only in mode 1; in any other mode it moves to the next tab.
                if (mode == 1) {
                    this.selection = this.selection == (byte) (CardDatabase.partyIds.length - 1) ? 0 : ++this.selection;
                    while (CardDatabase.partyIds[this.selection] == -1) {
                        ++this.selection;
                        if (this.selection > 3) {
                            this.selection = 0;
                        }
                    }
                    this.selectMember(this.selection);
                    this.buildSkillList(CardDatabase.partyIds[this.selection]);
                } else {
                    state = state >= Strings.tabLabels.length ? 1 : ++state;
                    this.setState(state);
                }
                break;
            }
            case 11: {
                // Return to the previous screen.
                if (mode == 0) {
                    app.nextState = app.previousState;
                    Canvas2.listMenu.reset();
                    // Reset the text painter.
                    Canvas2.textPainter.clear();
                }
                // Set state.
                if (mode == 1) {
                    mode--;
                    this.listFocused = false;
                    Canvas2.resetScroll();
                }
                break;
            }
        }
    }

	/**
	 * Loads one sprite into the reused `Popup`, builds a new animated unit from it in state 2 and
	 * starts it, then reloads the shared resources. The previous `BattleUnit` is simply replaced.
	 */
	private void loadPortrait(short spriteId) {
		if (this.portraitData == null) {
			this.portraitData = new Popup();
		}
		short[] spriteIds = new short[1];
		spriteIds[0] = spriteId;
		this.portraitData.load(1, spriteIds);
		this.portrait = new BattleUnit(spriteId);
		this.portrait.load(this.portraitData);
		this.portrait.state = 2;
		this.portrait.start();
		Canvas2.resourceLoader.reload();
	}

    /**
     * Status page: the name plate, three gauges (HP, MP, experience) and the level on the right,
     * the portrait and a 2×2 block of attack, defense, agility and luck below it, then the footer
     * and tabs.
     */
    private void drawStatusScreen(Graphics graphics) {
        int top = originY;
        DrawUtil.drawFrame(graphics, ImageBank.images[app.menu1Image], originX - 20, originY, width + 40, height);
        graphics.setClip(0, 0, 240, 320);
        int left = originX + 6;
        int titleOffset = ImageBank.images[app.menu3Image].getHeight() / 6;
        int innerWidth = width - 12;
        int innerHeight = LIST_H + ImageBank.images[app.menu12Image].getHeight() - 11;
        int innerTop = top + (padding + titleOffset);
        graphics.setColor(colorFill);
        graphics.fillRect(left, innerTop, innerWidth, innerHeight);
        int rowY = innerTop + 3;
        int rowX = left + infoOffsetX;
        // The status column starts at `left + infoOffsetX`, 82 pixels right of the content edge,
        // and is half the inner width minus 1.
        DrawUtil.fillBar(graphics, colorBorder, rowX, rowY, (innerWidth >> 1) - 1, 5);
        // the fourth member shows name frame 2 until entry 18 reaches state 4
        if (AchievementTable.quests[18].state != 4 && selection == 3) {
            graphics.setClip(rowX + ((innerWidth >> 1) - 1 - ImageBank.images[app.menu9Image].getWidth() >> 1), rowY + 1,
                    ImageBank.images[app.menu9Image].getWidth(), ImageBank.images[app.menu9Image].getHeight() >> 2);
            graphics.drawImage(ImageBank.images[app.menu9Image],
                    rowX + ((innerWidth >> 1) - 1 - ImageBank.images[app.menu9Image].getWidth() >> 1),
                    rowY + 1 - (ImageBank.images[app.menu9Image].getHeight() >> 2 << 1), 0);
        } else {
            graphics.setClip(rowX + ((innerWidth >> 1) - 1 - ImageBank.images[app.menu9Image].getWidth() >> 1), rowY + 1,
                    ImageBank.images[app.menu9Image].getWidth(), ImageBank.images[app.menu9Image].getHeight() >> 2);
            graphics.drawImage(ImageBank.images[app.menu9Image],
                    rowX + ((innerWidth >> 1) - 1 - ImageBank.images[app.menu9Image].getWidth() >> 1),
                    rowY + 1 - (ImageBank.images[app.menu9Image].getHeight() >> 2) * selection, 0);
        }
        // blinking arrows while a member is being chosen
        if (mode == 1) {
            blinkFrame++;
            if (blinkFrame > 10) {
                blinkFrame = 0;
            }
            graphics.setClip(rowX + 5 + (blinkFrame % 2 == 0 ? 0 : 2), rowY + 2,
                    ImageBank.images[app.menu5Image].getWidth() >> 1, ImageBank.images[app.menu5Image].getHeight());
            graphics.drawImage(ImageBank.images[app.menu5Image], rowX + 5 + (blinkFrame % 2 == 0 ? 0 : 2), rowY + 2, 0);
            graphics.setClip(rowX + 60 + (blinkFrame % 2 == 0 ? 2 : 0), rowY + 2,
                    ImageBank.images[app.menu5Image].getWidth() >> 1, ImageBank.images[app.menu5Image].getHeight());
            graphics.drawImage(ImageBank.images[app.menu5Image],
                    rowX + 60 + (blinkFrame % 2 == 0 ? 2 : 0) - (ImageBank.images[app.menu5Image].getWidth() >> 1),
                    rowY + 2, 0);
        }
        // Gauges start 18 pixels below the name bar and are indented 6 pixels; the indent is
        // undone after the loop.
        rowY += 18;
        rowX += 6;
        // For each gauge: an icon from the three-cell menu7Image, the empty gauge from row 0 of
        // menu8Image, then the filled part from row stat + 1, clipped to `fill` pixels.
        for (int stat = 0; stat < 3; stat++) {
            graphics.setClip(rowX, rowY + 1, ImageBank.images[app.menu7Image].getWidth() / 3,
                    ImageBank.images[app.menu7Image].getHeight());
            graphics.drawImage(ImageBank.images[app.menu7Image],
                    rowX - ImageBank.images[app.menu7Image].getWidth() / 3 * stat, rowY + 1, 0);
            graphics.setClip(rowX + 2 + ImageBank.images[app.menu7Image].getWidth() / 3, rowY,
                    ImageBank.images[app.menu8Image].getWidth(), ImageBank.images[app.menu8Image].getHeight() >> 2);
            graphics.drawImage(ImageBank.images[app.menu8Image],
                    rowX + 2 + ImageBank.images[app.menu7Image].getWidth() / 3, rowY, 0);
            int max = 10;
            int current = 0;
            if (stat == 0) {
                max = CardDatabase.maxHp[selection];
                current = CardDatabase.hp[selection];
            } else if (stat == 1) {
                max = CardDatabase.maxMp[selection];
                current = CardDatabase.mp[selection];
            } else if (stat == 2) {
                // At level 60 the experience gauge is drawn full, and `Checksum.expFor` is not
                // consulted.
                if (CardDatabase.levels[selection] == 60) {
                    current = max = ImageBank.images[app.menu8Image].getWidth();
                } else {
                    max = Checksum.expFor(CardDatabase.levels[selection]);
                    current = CardDatabase.exp[selection];
                }
            }
            // Fill is proportional, but any non-zero value shows at least a tenth of the gauge,
            // e.g. 2 of 200 HP on a 60-pixel gauge gives 0, which is raised to 6.
            int fill = ImageBank.images[app.menu8Image].getWidth() * current / max;
            if (current > 0 && fill < ImageBank.images[app.menu8Image].getWidth() / 10) {
                fill = ImageBank.images[app.menu8Image].getWidth() / 10;
            }
            graphics.setClip(rowX + 2 + ImageBank.images[app.menu7Image].getWidth() / 3, rowY, fill,
                    ImageBank.images[app.menu8Image].getHeight() >> 2);
            graphics.drawImage(ImageBank.images[app.menu8Image],
                    rowX + 2 + ImageBank.images[app.menu7Image].getWidth() / 3,
                    rowY - (ImageBank.images[app.menu8Image].getHeight() >> 2) * (stat + 1), 0);
            // HP and MP also print current and maximum around cell 10 of the digit strip at the
            // gauge's centre; experience shows no numbers.
            if (stat != 2) {
                int digitX = rowX + 2 + ImageBank.images[app.menu7Image].getWidth() / 3
                        + (ImageBank.images[app.menu8Image].getWidth() >> 1)
                        - (ImageBank.images[app.menu4Image].getWidth() / 13 >> 1);
                graphics.setClip(digitX, rowY + 2, ImageBank.images[app.menu4Image].getWidth() / 13,
                        ImageBank.images[app.menu4Image].getHeight());
                graphics.drawImage(ImageBank.images[app.menu4Image],
                        digitX - ImageBank.images[app.menu4Image].getWidth() / 13 * 10, rowY + 2, 0);
                DrawUtil.drawNumber(graphics, ImageBank.images[app.menu4Image], current,
                        digitX - (ImageBank.images[app.menu8Image].getWidth() >> 2) + 2, rowY + 2,
                        ImageBank.images[app.menu4Image].getWidth() / 13, 0, 17);
                DrawUtil.drawNumber(graphics, ImageBank.images[app.menu4Image], max,
                        digitX + (ImageBank.images[app.menu8Image].getWidth() >> 2) + 2, rowY + 2,
                        ImageBank.images[app.menu4Image].getWidth() / 13, 0, 17);
            }
            // Gauges stack at a quarter of menu8Image's height plus 1 pixel.
            rowY += (ImageBank.images[app.menu8Image].getHeight() >> 2) + 1;
        }
        rowX -= 6;
        rowY += 2;
        DrawUtil.fillBar(graphics, colorBorder, rowX, rowY, (innerWidth >> 1) - 1, 5);
        graphics.setClip(rowX + 10, rowY + 1, ImageBank.images[app.menu10Image].getWidth(),
                ImageBank.images[app.menu10Image].getHeight() / 7);
        graphics.drawImage(ImageBank.images[app.menu10Image], rowX + 10, rowY + 1, 0);
        DrawUtil.drawNumber(graphics, ImageBank.images[app.menu4Image], CardDatabase.levels[selection], rowX + 60, rowY + 3,
                ImageBank.images[app.menu4Image].getWidth() / 13, 0, 17);
        graphics.setClip(0, 0, 240, 320);
        // One pixel lower so the portrait lines up with the equipment and skill pages.
        innerTop++;
        graphics.setColor(shadowColor);
        graphics.fillRect(left + 5, innerTop + 5, 70, 70);
        portrait.update();
        portrait.paint(graphics, -(left + 41), -(innerTop + 67));
        graphics.setClip(0, 0, 240, 320);
        // The stats block sits `LIST_H - 13` below the portrait top; menu12Image is its background
        // and menu11Image holds four label rows.
        int statPanelY = innerTop + (LIST_H - 13);
        graphics.drawImage(ImageBank.images[app.menu12Image], left + 1, statPanelY, 0);
        graphics.setClip(left + 11,
                statPanelY + 5 + ((ImageBank.images[app.menu12Image].getHeight() >> 1)
                        - (ImageBank.images[app.menu11Image].getHeight() >> 2) >> 1),
                ImageBank.images[app.menu11Image].getWidth(), ImageBank.images[app.menu11Image].getHeight() >> 2);
        graphics.drawImage(ImageBank.images[app.menu11Image], left + 11,
                statPanelY + 5 + ((ImageBank.images[app.menu12Image].getHeight() >> 1)
                        - (ImageBank.images[app.menu11Image].getHeight() >> 2) >> 1), 0);
        graphics.setClip(left + 6 + (ImageBank.images[app.menu12Image].getWidth() >> 1),
                statPanelY + 5 + ((ImageBank.images[app.menu12Image].getHeight() >> 1)
                        - (ImageBank.images[app.menu11Image].getHeight() >> 2) >> 1),
                ImageBank.images[app.menu11Image].getWidth(), ImageBank.images[app.menu11Image].getHeight() >> 2);
        graphics.drawImage(ImageBank.images[app.menu11Image],
                left + 6 + (ImageBank.images[app.menu12Image].getWidth() >> 1),
                statPanelY + 5 + ((ImageBank.images[app.menu12Image].getHeight() >> 1)
                        - (ImageBank.images[app.menu11Image].getHeight() >> 2) >> 1)
                - (ImageBank.images[app.menu11Image].getHeight() >> 2), 0);
        graphics.setClip(left + 11,
                statPanelY - 5 + (ImageBank.images[app.menu12Image].getHeight() >> 1)
                + ((ImageBank.images[app.menu12Image].getHeight() >> 1)
                        - (ImageBank.images[app.menu11Image].getHeight() >> 2) >> 1),
                ImageBank.images[app.menu11Image].getWidth(), ImageBank.images[app.menu11Image].getHeight() >> 2);
        graphics.drawImage(ImageBank.images[app.menu11Image], left + 11,
                statPanelY - 5 + (ImageBank.images[app.menu12Image].getHeight() >> 1)
                + ((ImageBank.images[app.menu12Image].getHeight() >> 1)
                        - (ImageBank.images[app.menu11Image].getHeight() >> 2) >> 1)
                - (ImageBank.images[app.menu11Image].getHeight() >> 2 << 1), 0);
        graphics.setClip(left + 6 + (ImageBank.images[app.menu12Image].getWidth() >> 1),
                statPanelY - 5 + (ImageBank.images[app.menu12Image].getHeight() >> 1)
                + ((ImageBank.images[app.menu12Image].getHeight() >> 1)
                        - (ImageBank.images[app.menu11Image].getHeight() >> 2) >> 1),
                ImageBank.images[app.menu11Image].getWidth(), ImageBank.images[app.menu11Image].getHeight() >> 2);
        graphics.drawImage(ImageBank.images[app.menu11Image],
                left + 6 + (ImageBank.images[app.menu12Image].getWidth() >> 1),
                statPanelY - 5 + (ImageBank.images[app.menu12Image].getHeight() >> 1)
                + ((ImageBank.images[app.menu12Image].getHeight() >> 1)
                        - (ImageBank.images[app.menu11Image].getHeight() >> 2) >> 1)
                - (ImageBank.images[app.menu11Image].getHeight() >> 2) * 3, 0);
        // Numbers use menu15Image, which has ten digit cells; the two columns sit near the middle
        // and near the right edge of the block.
        DrawUtil.drawNumber(graphics, ImageBank.images[app.menu15Image], CardDatabase.attack[selection],
                left + 10 + (ImageBank.images[app.menu12Image].getWidth() >> 1) - 15,
                statPanelY + 5 + ((ImageBank.images[app.menu12Image].getHeight() >> 1)
                        - ImageBank.images[app.menu15Image].getHeight() >> 1),
                ImageBank.images[app.menu15Image].getWidth() / 10, 0, 24);
        DrawUtil.drawNumber(graphics, ImageBank.images[app.menu15Image], CardDatabase.defense[selection],
                left + 10 + ImageBank.images[app.menu12Image].getWidth() - 19,
                statPanelY + 5 + ((ImageBank.images[app.menu12Image].getHeight() >> 1)
                        - ImageBank.images[app.menu15Image].getHeight() >> 1),
                ImageBank.images[app.menu15Image].getWidth() / 10, 0, 24);
        DrawUtil.drawNumber(graphics, ImageBank.images[app.menu15Image], CardDatabase.agility[selection],
                left + 10 + (ImageBank.images[app.menu12Image].getWidth() >> 1) - 15,
                statPanelY - 5 + ((ImageBank.images[app.menu12Image].getHeight() >> 1)
                        - ImageBank.images[app.menu15Image].getHeight() >> 1)
                + (ImageBank.images[app.menu12Image].getHeight() >> 1),
                ImageBank.images[app.menu15Image].getWidth() / 10, 0, 24);
        DrawUtil.drawNumber(graphics, ImageBank.images[app.menu15Image], CardDatabase.luck[selection],
                left + 10 + ImageBank.images[app.menu12Image].getWidth() - 19,
                statPanelY - 5 + ((ImageBank.images[app.menu12Image].getHeight() >> 1)
                        - ImageBank.images[app.menu15Image].getHeight() >> 1)
                + (ImageBank.images[app.menu12Image].getHeight() >> 1),
                ImageBank.images[app.menu15Image].getWidth() / 10, 0, 24);
        int footerY = originY + height - 27;
        DrawUtil.fillBar(graphics, colorBorder, left, footerY, innerWidth, 7);
        drawArrow(graphics, app.menu2Image, left + 6,
                left - 6 + innerWidth - ImageBank.images[app.menu2Image].getWidth() / 3, footerY + 2, 1);
        drawArrow(graphics, app.menu2Image, left + 6,
                left - 6 + innerWidth - ImageBank.images[app.menu2Image].getWidth() / 3, footerY + 2, 2);
        int amountY = footerY + (24 - (ImageBank.images[app.menu2Image].getHeight() + 2) >> 1);
        drawGoldBox(graphics, originX + (width - 80 >> 1), amountY, CardDatabase.gold);
        drawTabs(graphics);
    }

    /**
     * Modes here: 0 tab row, 1 member choice. Confirm enters member choice, and back leaves it or
     * the menu.
     */
    private void handleStatusKey(int key) {
        switch (key) {
            case 4:
                if (mode == 0) {
                    state = state <= 1 ? Strings.tabLabels.length : --state;
                    setState(state);
                    return;
                }
                if (mode == 1) {
                    byte previous;
                    // Previous member: from 0 the start is 3, then ids of -1 are skipped downwards
                    // with wrap to 3.
                    if (selection == 0) {
                        previous = 3;
                    } else {
                        selection = previous = (byte) (selection - 1);
                    }
                    selection = previous;
                    // skip empty party slots
                    while (CardDatabase.partyIds[selection] == -1) {
                        selection--;
                        if (selection < 0) {
                            selection = 3;
                        }
                    }
                    selectMember(selection);
                    return;
                }
                break;
            case 5:
            case 10:
                if (mode == 0) {
                    mode = 1;
                }
                break;
            case 6:
                if (mode == 0) {
                    state = state >= Strings.tabLabels.length ? 1 : ++state;
                    setState(state);
                    return;
                }
                if (mode == 1) {
                    byte next;
                    // Next member: from the last party index the start is 0, then ids of -1 are
                    // skipped upwards with wrap to 0.
                    if (selection == (byte) (CardDatabase.partyIds.length - 1)) {
                        next = 0;
                    } else {
                        selection = next = (byte) (selection + 1);
                    }
                    selection = next;
                    // skip empty party slots
                    while (CardDatabase.partyIds[selection] == -1) {
                        selection++;
                        if (selection > 3) {
                            selection = 0;
                        }
                    }
                    selectMember(selection);
                    return;
                }
                break;
            case 11:
                if (mode == 0) {
                    app.nextState = app.previousState;
                    Canvas2.listMenu.reset();
                    Canvas2.textPainter.clear();
                }
                if (mode == 1) {
                    mode = 0;
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Fills the system list with `Strings.menuItems`, row i mapped to i; starts with the tab row
     * focused and the list unfocused, which is why the first confirm there only focuses.
     */
    public final void buildSystemList() {
        mode = 0;
        listFocused = false;
        // Cleared first, so rows beyond the menu read -1.
        for (int i = 0; i < itemIds.length; i++) {
            itemIds[i] = -1;
        }
        int[] columnWidths = new int[1];
        String[] row = new String[1];
        columnWidths[0] = 130;
        Canvas2.listMenu.configure(130, panelHeight, Canvas2.font, 130, Canvas2.rowHeight, 2, columnWidths);
        for (int i = 0; i < Strings.menuItems.length; i++) {
            row[0] = Strings.menuItems[i];
            Canvas2.listMenu.addRow(i, row);
            itemIds[i] = i;
        }
        Canvas2.textPainter.setSize(width - 10, height - Canvas2.font.getHeight() * 5);
        Canvas2.textPainter.setFont(Canvas2.font);
        Canvas2.textPainter.setColor(16777215);
    }

    /**
     * Builds the shop list. Buy (state 7) lists the stock row chosen by map and npc, or the
     * special rows of npc 22 and 21; sell (state 8) lists sellable inventory. Either way it ends
     * with the list focused in mode 0 and the first description shown.
     */
    public final void loadShop() {
        refreshFlag = 1;
        if (state != 8) {
            // Entries are created with a count of 1, and those with an id above 200 are passed to
            // `Checksum.normalize`.
            shopItems = new ItemEntry[Codes.shopStock[Checksum.shopStockRow(GameScreen.mapId, app.npcId)].length];
            for (int i = 0; i < shopItems.length; i++) {
                shopItems[i] = new ItemEntry(Codes.shopStock[Checksum.shopStockRow(GameScreen.mapId, app.npcId)][i], (byte) 1);
                if (shopItems[i].itemId > 200) {
                    Checksum.normalize(shopItems[i]);
                }
            }
            int[] columnWidths = new int[1];
            String[] row = new String[1];
            // The text column leaves room for a seven-digit price in the list width.
            columnWidths[0] = 130 - Canvas2.font.stringWidth("8888888");
            Canvas2.listMenu.configure(130, (Canvas2.rowHeight + 2) * 3, Canvas2.font, 130, Canvas2.rowHeight, 2, columnWidths);
            if (app.npcId == 22) {
                for (int i = 0; i < Strings.actNames.length; i++) {
                    row[0] = Strings.actNames[i];
                    Canvas2.listMenu.addRow(i, row);
                }
            } else if (app.npcId == 21) {
                // The last npc-21 row is left out when `app.tollPaid` is 1.
                for (int i = 0; i < (app.tollPaid == 1 ? Strings.targetNames.length - 1 : Strings.targetNames.length); i++) {
                    row[0] = Strings.targetNames[i];
                    Canvas2.listMenu.addRow(i, row);
                }
            } else {
                // Only the regular shop rewrites `itemIds`; the special vendors' rows are read by
                // row number in `handleShopKey`.
                for (int i = 0; i < itemIds.length; i++) {
                    itemIds[i] = -1;
                }
                for (int i = 0; i < shopItems.length; i++) {
                    if (shopItems[i].itemId < 200) {
                        row[0] = Strings.itemNames[shopItems[i].itemId];
                    } else {
                        row[0] = new StringBuffer("+").append(shopItems[i].rank).append(Strings.itemNames[shopItems[i].getCategory()]).toString();
                    }
                    Canvas2.listMenu.addRow(i, row);
                    itemIds[i] = i;
                }
            }
        } else {
            // The sell list is rebuilt from the inventory each time, so it reflects counts after
            // every sale.
            buildItemList();
        }
        listFocused = true;
        mode = 0;
        subCursor = 0;
        Canvas2.textPainter.setFont(Canvas2.font);
        Canvas2.textPainter.setColor(16777215);
        Canvas2.textPainter.setSize(128, panelHeight - (Canvas2.rowHeight + 2) * 3 - 12);
        // The first description: the item text on the sell page, `Strings.common[2]` when no item
        // is sellable, the matching row description for the special vendors, otherwise the first
        // stock item.
        if (state == 8) {
            if (itemIds[Canvas2.listMenu.selectedIndex] < CardDatabase.items.length && itemIds[Canvas2.listMenu.selectedIndex] != -1
                    && CardDatabase.items[itemIds[Canvas2.listMenu.selectedIndex]] != null) {
                Canvas2.textPainter.setText(new StringBuffer(String.valueOf(Strings.itemNames[CardDatabase.items[itemIds[Canvas2.listMenu.selectedIndex]].getCategory()]))
                        .append(buildItemDescription(CardDatabase.items[itemIds[Canvas2.listMenu.selectedIndex]])).toString());
            } else {
                Canvas2.textPainter.setText(Strings.common[2]);
            }
        } else if (app.npcId == 22) {
            Canvas2.textPainter.setText(Strings.actDescriptions[Canvas2.listMenu.selectedIndex]);
        } else if (app.npcId == 21) {
            Canvas2.textPainter.setText(Strings.targetDescriptions[Canvas2.listMenu.selectedIndex]);
        } else {
            Canvas2.textPainter.setText(new StringBuffer(String.valueOf(Strings.itemNames[shopItems[itemIds[Canvas2.listMenu.selectedIndex]].getCategory()]))
                    .append(buildItemDescription(shopItems[itemIds[Canvas2.listMenu.selectedIndex]])).toString());
        }
        Canvas2.resetScroll();
        Canvas2.smallTextPainter.setSize(width - 20, height);
        Canvas2.smallTextPainter.setFont(Canvas2.font);
        Canvas2.smallTextPainter.setColor(16777215);
    }

    /**
     * Lists a member's skills grouped by skill line in the order given by `lineOrder`, pads the
     * list with empty rows, and shows the first skill's detail unless the app state is 42.
     */
    public final void buildSkillList(int characterId) {
        for (int i = 0; i < itemIds.length; i++) {
            itemIds[i] = -1;
        }
        int itemIndex = 0;
        int[] widthRef = new int[1];
        String[] labelRef = new String[1];
        // The layout for `nextState` 50 uses the narrow 80-pixel list with three rows; other
        // callers get a 100×100 list.
        if (app.nextState == 50) {
            widthRef[0] = 80;
            Canvas2.listMenu.configure(80, (Canvas2.rowHeight + 2) * 3, Canvas2.font, 80, Canvas2.rowHeight, 2, widthRef);
        } else {
            widthRef[0] = 100;
            Canvas2.listMenu.configure(100, 100, Canvas2.font, 100, Canvas2.rowHeight, 2, widthRef);
        }
        int lineOrder[][] = {{0x19, 0x1c, 0, 0x14}, {25, 28, 11, 20}, {25, 28, 17, 20}, {25, 28, 6, 20}};
        int slot = 0;
        for (int column = 0; column < lineOrder.length; column++) {
            for (; slot < CardDatabase.skillIds[characterId].length; slot++) {
                // A slot of -1 ends the scan for this line and restarts from slot 0 for the next
                // line.
                if (CardDatabase.skillIds[characterId][slot] == -1) {
                    slot = 0;
                    break;
                }
                if (CardDatabase.skillLines[characterId][slot] == lineOrder[characterId][column]) {
                    // Shared lines show only the name; the member's own line adds "lv" and the
                    // level in front, e.g. level 3 gives "lv3" and the name.
                    if (CardDatabase.skillLines[characterId][slot] == 0x19 || CardDatabase.skillLines[characterId][slot] == 0x1c || CardDatabase.skillLines[characterId][slot] == 0x14) {
                        labelRef[0] = Strings.skillNames[CardDatabase.skillIds[characterId][slot]];
                    } else {
                        labelRef[0] = new StringBuffer("lv").append(CardDatabase.skillLevels[characterId][slot]).append(Strings.skillNames[CardDatabase.skillIds[characterId][slot]]).toString();
                    }
                    Canvas2.listMenu.addRow(slot, labelRef);
                    itemIds[itemIndex] = slot;
                    itemIndex++;
                }

            }

        }

        // Pads to 4 rows, or 3 in the state-50 layout, so the list always has its full height;
        // padding rows map to their own row number.
        int itemCount = 4;
        if (app.nextState == 50) {
            itemCount = 3;
        }
        for (; itemIndex < itemCount; itemIndex++) {
            labelRef[0] = Strings.common[2];
            Canvas2.listMenu.addRow(slot, labelRef);
            itemIds[itemIndex] = itemIndex;
        }

        // The detail is only set when the member has a first skill; it is shown for `itemIds[0]`,
        // the first listed slot.
        if (CardDatabase.skillIds[characterId][0] != -1 && app.nextState != 42) {
            Canvas2.textPainter.setSize(78, panelHeight - (Canvas2.rowHeight + 2) * 3 - 12);
            Canvas2.textPainter.setFont(Canvas2.font);
            Canvas2.textPainter.setColor(0xffffff);
            showSkillDetail(characterId, itemIds[0]);
            Canvas2.resetScroll();
        }
    }

    /**
     * Builds the detail text of one skill from `Codes.skills[id]`: column 2 picks between two
     * opening texts and column 4 gives the value.
     */
    private static void showSkillDetail(int characterId, int slot) {
        if (CardDatabase.skillLines[characterId][slot] == -1) {
            Canvas2.textPainter.setText(Strings.common[2]);
            return;
        }
        switch (CardDatabase.skillLines[characterId][slot]) {
            case 25:
                if (Codes.skills[CardDatabase.skillIds[characterId][slot]][2] == 0) {
                    Canvas2.textPainter.setText((new StringBuffer(String.valueOf(Strings.skillTexts[1]))).append(Strings.skillTexts[3]).append("%n%").append(Codes.skills[CardDatabase.skillIds[characterId][slot]][4]).append(Codes.skills[CardDatabase.skillIds[characterId][slot]][4] > 100 ? "" : "%").toString());
                    return;
                } else {
                    Canvas2.textPainter.setText((new StringBuffer(String.valueOf(Strings.skillTexts[2]))).append(Strings.skillTexts[3]).append("%n%").append(Codes.skills[CardDatabase.skillIds[characterId][slot]][4]).append(Codes.skills[CardDatabase.skillIds[characterId][slot]][4] > 100 ? "" : "%").toString());
                    return;
                }
            case 28:
                if (Codes.skills[CardDatabase.skillIds[characterId][slot]][2] == 0) {
                    Canvas2.textPainter.setText((new StringBuffer(String.valueOf(Strings.skillTexts[1]))).append(Strings.skillTexts[4]).append("%n%").append(Codes.skills[CardDatabase.skillIds[characterId][slot]][4]).append(Codes.skills[CardDatabase.skillIds[characterId][slot]][4] > 100 ? "" : "%").toString());
                    return;
                } else {
                    Canvas2.textPainter.setText((new StringBuffer(String.valueOf(Strings.skillTexts[2]))).append(Strings.skillTexts[4]).append("%n%").append(Codes.skills[CardDatabase.skillIds[characterId][slot]][4]).append(Codes.skills[CardDatabase.skillIds[characterId][slot]][4] > 100 ? "" : "%").toString());
                    return;
                }
            // Other lines scale with level: column 4 plus (level - 1) × column 5, e.g. 10 + 2 × 4
            // = 18 at level 3.
            default:
                if (Codes.skills[CardDatabase.skillIds[characterId][slot]][2] == 0) {
                    Canvas2.textPainter.setText((new StringBuffer(String.valueOf(Strings.skillTexts[5]))).append("%n%").append(Codes.skills[CardDatabase.skillIds[characterId][slot]][4] + (CardDatabase.skillLevels[characterId][slot] - 1) * Codes.skills[CardDatabase.skillIds[characterId][slot]][5]).append("%n%").append(Strings.skillTexts[7]).toString());
                    return;
                } else {
                    Canvas2.textPainter.setText((new StringBuffer(String.valueOf(Strings.skillTexts[5]))).append("%n%").append(Codes.skills[CardDatabase.skillIds[characterId][slot]][4] + (CardDatabase.skillLevels[characterId][slot] - 1) * Codes.skills[CardDatabase.skillIds[characterId][slot]][5]).append("%n%").append(Strings.skillTexts[6]).toString());
                    return;
                }
        }
    }

    /**
     * Builds the quest list from `CardDatabase.questLog`. Empty slots are shown only while they
     * fill the visible rows, and the first empty slot past them ends the list.
     */
    private void buildQuestList() {
        for (int i = 0; i < itemIds.length; i++) {
            itemIds[i] = -1;
        }
        int itemIndex = 0;
        int[] widthRef = new int[1];
        String[] labelRef = new String[1];
        widthRef[0] = 130;
        Canvas2.listMenu.configure(130, panelHeight, Canvas2.font, 130, Canvas2.rowHeight, 2, widthRef);
        for (int slot = 0; slot < CardDatabase.questLog.length; slot++) {
            if (CardDatabase.questLog[slot] == -1 && slot > Canvas2.listMenu.visibleRows - 1) {
                break;
            }
            if (CardDatabase.questLog[slot] == -1 && slot <= Canvas2.listMenu.visibleRows - 1) {
                labelRef[0] = Strings.common[2];
            } else if (AchievementTable.quests[CardDatabase.questLog[slot]].state == 4) {
                // Quest names are indexed from quest 50 on; the suffix text depends on the quest
                // state (4, 0, or any other).
                labelRef[0] = (new StringBuffer(String.valueOf(Strings.achievementTexts[1]))).append(Strings.questNames[CardDatabase.questLog[slot] - 50]).append(Strings.achievementTexts[3]).toString();
            } else if (AchievementTable.quests[CardDatabase.questLog[slot]].state == 0) {
                labelRef[0] = (new StringBuffer(String.valueOf(Strings.achievementTexts[1]))).append(Strings.questNames[CardDatabase.questLog[slot] - 50]).append(Strings.achievementTexts[4]).toString();
            } else {
                labelRef[0] = (new StringBuffer(String.valueOf(Strings.achievementTexts[1]))).append(Strings.questNames[CardDatabase.questLog[slot] - 50]).append(Strings.achievementTexts[2]).toString();
            }
            Canvas2.listMenu.addRow(slot, labelRef);
            // `itemIds` maps each row to its log slot, including visible empty slots, which
            // `handleKey` then finds to be -1 in the log.
            itemIds[itemIndex] = slot;
            itemIndex++;
        }

        Canvas2.textPainter.setSize(width - 10, height - Canvas2.font.getHeight() * 5);
        Canvas2.textPainter.setFont(Canvas2.font);
        Canvas2.textPainter.setColor(0xffffff);
    }

    /**
     * Rebuilds the three fusion rows from the current labels and the confirm text and resets
     * `fusionRow` to 0, so it must run after any label change.
     */
    private void buildFusionMenu() {
        int widthRef[] = new int[1];
        String labelRef[] = new String[1];
        widthRef[0] = 150;
        // The list is 150 wide and as tall as the screen minus eight rows, with three rows spaced
        // by `rowHeight + 2`.
        Canvas2.listMenu.configure(150, 320 - (Canvas2.rowHeight << 3), Canvas2.font, 150, Canvas2.rowHeight + 2, 3, widthRef);
        labelRef[0] = labels[0];
        Canvas2.listMenu.addRow(0, labelRef);
        labelRef[0] = labels[1];
        Canvas2.listMenu.addRow(1, labelRef);
        labelRef[0] = Strings.fusionTexts[2];
        Canvas2.listMenu.addRow(2, labelRef);
        fusionRow = 0;
    }

    /**
     * Fusion page: the menu list in step 0, the item list with description in step 1, and a dialog
     * frame with the small painter's text in steps 2 to 4. The footer and gold box are always
     * drawn.
     */
    private void drawFusion(Graphics g) {
        int top = originY;
        int left = originX + 6;
        int tabH = ImageBank.images[app.menu3Image].getHeight() / 6;
        int innerWidth = width - 12;
        int innerHeight = LIST_H + ImageBank.images[app.menu12Image].getHeight() - 11;
        DrawUtil.drawFrame(g, ImageBank.images[app.menu1Image], originX, originY, width, height);
        g.setClip(0, 0, 240, 320);
        int innerTop = top + (padding + tabH);
        g.setColor(colorFill);
        g.fillRect(left, innerTop, innerWidth, innerHeight);
        // Every step but 1 draws the list first, so dialogs in steps 2 to 4 cover it.
        if (fusionStep != 1) {
            drawList(g, (byte) state);
        }
        if (fusionStep == 1) {
            // Same box position as the shop: below three rows, 10 pixels left of the centred list,
            // 130 pixels wide.
            int textY = originY + padding + (Canvas2.rowHeight + 2) * 3 + 20;
            int textX = (240 - Canvas2.listMenu.width >> 1) - 10;
            g.setClip(0, 0, 240, 320);
            g.setColor(colorOutline);
            g.fillRect(textX, textY, 130, panelHeight - (Canvas2.rowHeight + 2) * 3 - 10);
            g.setColor(innerColor);
            g.fillRect(textX + 1, textY + 1, 128, panelHeight - (Canvas2.rowHeight + 2) * 3 - 12);
            Canvas2.scrollText(Canvas2.textPainter);
            g.setColor(0xffffff);
            g.setClip(textX + 1, textY + 1, 128, panelHeight - (Canvas2.rowHeight + 2) * 3 - 12);
            Canvas2.textPainter.paint(g, textX + 1, (textY + 1) - Canvas2.scrollOffset);
            drawList(g, (byte) state);
            DrawUtil.drawScrollBar(g, app.menu4Image, originX + width - 21, originY + 0x18, Canvas2.listMenu.selectedIndex, Canvas2.listMenu.rowCount, true);
        } else if (fusionStep == 3 || fusionStep == 4 || fusionStep == 2) {
            DrawUtil.drawFrame(g, ImageBank.images[app.menu1Image], originX, originY, width, height);
            g.setClip(0, 0, 240, 320);
            // The question is raised two rows and the two choices are drawn at x 60 and x 180
            // (anchor 33 is `BOTTOM | HCENTER`), the lit one in white and the other in grey.
            if (fusionStep == 2) {
                Canvas2.smallTextPainter.paint(g, originX + 10, originY - (Canvas2.rowHeight << 1), 17, 0, true);
                if (yesSelected) {
                    g.setColor(0xffffff);
                    g.drawString("C\u00F3", 60, 160 + (Canvas2.rowHeight << 1), 33);
                    g.setColor(0x444444);
                    g.drawString("Kh\u00F4ng", 180, 160 + (Canvas2.rowHeight << 1), 33);
                } else {
                    g.setColor(0x444444);
                    g.drawString("C\u00F3", 60, 160 + (Canvas2.rowHeight << 1), 33);
                    g.setColor(0xffffff);
                    g.drawString("Kh\u00F4ng", 180, 160 + (Canvas2.rowHeight << 1), 33);
                }
            } else {
                // Plain messages are raised by one row only, since they have no choices below
                // them.
                Canvas2.smallTextPainter.paint(g, originX + 10, originY - Canvas2.rowHeight, 17, 0, true);
            }
        }
        int footerY = originY + height - 27;
        DrawUtil.fillBar(g, colorBorder, left, footerY, innerWidth, 7);
        drawArrow(g, app.menu2Image, left + 6, (left - 6 + innerWidth) - (ImageBank.images[app.menu2Image].getWidth() / 3), footerY + 2, 1);
        drawArrow(g, app.menu2Image, left + 6, (left - 6 + innerWidth) - (ImageBank.images[app.menu2Image].getWidth() / 3), footerY + 2, 2);
        int amountY = footerY + (24 - (ImageBank.images[app.menu2Image].getHeight() + 2) >> 1);
        drawGoldBox(g, originX + (width - 80 >> 1), amountY, CardDatabase.gold);
    }

    /**
     * Fills `Canvas2.listMenu` with the items that fit the current page and cursor, maps the rows
     * in `itemIds`, sets up the description painter on the first match, and pads the list to its
     * minimum length. Which items fit depends on `state`, `selection`, `selectedSlot`, `fusionRow`
     * and `app.nextState`.
     */
    public final void buildItemList() {
        int listCount = 0;
        boolean selectable = false;
        int[] columnWidths = new int[1];
        String[] rowLabel = new String[1];
        if (app.nextState == 42) {
            // The label column gives up the width of two digits for the count, or seven digits on
            // the sell page.
            columnWidths[0] = 100 - Canvas2.font.stringWidth("88");
            Canvas2.listMenu.configure(100, 100, Canvas2.font, 100, Canvas2.rowHeight, 2, columnWidths);
        } else {
            if (state == 3 || state == 2) {
                columnWidths[0] = 113 - Canvas2.font.stringWidth("88");
            } else if (state == 8) {
                columnWidths[0] = 130 - Canvas2.font.stringWidth("8888888");
            } else {
                columnWidths[0] = 130 - Canvas2.font.stringWidth("88");
            }
            if (state == 3 || state == 2) {
                Canvas2.listMenu.configure(113, (Canvas2.rowHeight + 2) * 3, Canvas2.font, 113, Canvas2.rowHeight, 2, columnWidths);
            } else {
                Canvas2.listMenu.configure(130, (Canvas2.rowHeight + 2) * 3, Canvas2.font, 130, Canvas2.rowHeight, 2, columnWidths);
            }
        }
        for (int i = 0; i < itemIds.length; i++) {
            itemIds[i] = -1;
        }

        // Items all of whose copies are equipped are dropped on the pages that check it, e.g. a
        // count of 1 worn by one member is hidden, while a count of 2 stays listed.
        for (int index = 0; index < CardDatabase.items.length; index++) {
            // copies of this item already equipped by party members
            int usedCount = 0;
            if (CardDatabase.items[index] == null) {
                continue;
            }
            if (app.nextState == 50) {
                if (state == 10) {
                    // Fusion row 0 lists items of base types below 59, row 1 only base type 79.
                    if (fusionRow == 0 && CardDatabase.items[index].baseType < 59 || fusionRow == 1 && CardDatabase.items[index].baseType == 79) {
                        selectable = true;
                        for (int member = 0; member < CardDatabase.partyIds.length; member++) {
                            if (CardDatabase.partyIds[member] >= 0) {
                                for (int slot = 0; slot < CardDatabase.equippedItems[member].length; slot++) {
                                    if (CardDatabase.equippedItems[member][slot] >= 0 && index == CardDatabase.equippedItems[member][slot]) {
                                        usedCount++;
                                    }
                                }

                            }
                        }

                        if (CardDatabase.items[index].count - usedCount == 0) {
                            selectable = false;
                        }
                    }
                } else if (state == 3) {
                    // Category → base type: 0 below 29, 1 is 29, 2 is 41, 3 is 47, 4 is 53, 5 is
                    // 35, 6 covers 59..72, 7 covers 73..81.
                    if (selection == 0) {
                        if (CardDatabase.items[index].baseType < 29) {
                            selectable = true;
                        }
                    } else if (selection == 1) {
                        if (CardDatabase.items[index].baseType == 29) {
                            selectable = true;
                        }
                    } else if (selection == 2) {
                        if (CardDatabase.items[index].baseType == 41) {
                            selectable = true;
                        }
                    } else if (selection == 3) {
                        if (CardDatabase.items[index].baseType == 47) {
                            selectable = true;
                        }
                    } else if (selection == 4) {
                        if (CardDatabase.items[index].baseType == 53) {
                            selectable = true;
                        }
                    } else if (selection == 5) {
                        if (CardDatabase.items[index].baseType == 35) {
                            selectable = true;
                        }
                    } else if (selection == 6) {
                        if (CardDatabase.items[index].baseType >= 59 && CardDatabase.items[index].baseType < 73) {
                            selectable = true;
                        }
                    } else if (selection == 7 && CardDatabase.items[index].baseType >= 73 && CardDatabase.items[index].baseType < 82) {
                        selectable = true;
                    }
                    if (selectable) {
                        for (int member = 0; member < CardDatabase.partyIds.length; member++) {
                            if (CardDatabase.partyIds[member] >= 0) {
                                for (int slot = 0; slot < CardDatabase.equippedItems[member].length; slot++) {
                                    if (CardDatabase.equippedItems[member][slot] >= 0 && index == CardDatabase.equippedItems[member][slot]) {
                                        usedCount++;
                                    }
                                }

                            }
                        }

                        if (CardDatabase.items[index].count - usedCount == 0) {
                            selectable = false;
                        }
                    }
                } else if (state == 8) {
                    // Only items whose sale value (table column 2) is not -1 can be sold.
                    if (Codes.itemTable[CardDatabase.items[index].getCategory()][2] != -1) {
                        selectable = true;
                        for (int member = 0; member < CardDatabase.partyIds.length; member++) {
                            if (CardDatabase.partyIds[member] >= 0) {
                                for (int slot = 0; slot < CardDatabase.equippedItems[member].length; slot++) {
                                    if (CardDatabase.equippedItems[member][slot] >= 0 && index == CardDatabase.equippedItems[member][slot]) {
                                        usedCount++;
                                    }
                                }

                            }
                        }

                        if (CardDatabase.items[index].count - usedCount == 0) {
                            selectable = false;
                        }
                    }
                } else if (state == 2) {
                    // Equipment choice tests the item's table class (column 0) and, for most
                    // classes, the level in column 10. Slot 0 is member-specific: member 0 classes
                    // 0..5 plus 24 and 26, member 1 classes 12..17 plus 28, member 2 classes
                    // 18..23, member 3 classes 6..11 plus 25.
                    switch (selectedSlot) {
                        case 0:
                            if (selection == 0) {
                                if (Codes.itemTable[CardDatabase.items[index].getCategory()][0] >= 0 && Codes.itemTable[CardDatabase.items[index].getCategory()][0] <= 5 && CardDatabase.levels[selection] >= Codes.itemTable[CardDatabase.items[index].getCategory()][10]) {
                                    selectable = true;
                                }
                                // Classes 24 and 26 are accepted without the level test; the same
                                // holds for 28 for member 1 and 25 for member 3.
                                if (Codes.itemTable[CardDatabase.items[index].getCategory()][0] == 24 || Codes.itemTable[CardDatabase.items[index].getCategory()][0] == 26) {
                                    selectable = true;
                                }
                            } else if (selection == 1) {
                                if (Codes.itemTable[CardDatabase.items[index].getCategory()][0] >= 12 && Codes.itemTable[CardDatabase.items[index].getCategory()][0] <= 17 && CardDatabase.levels[selection] >= Codes.itemTable[CardDatabase.items[index].getCategory()][10]) {
                                    selectable = true;
                                }
                                if (Codes.itemTable[CardDatabase.items[index].getCategory()][0] == 28) {
                                    selectable = true;
                                }
                            } else if (selection == 2) {
                                if (Codes.itemTable[CardDatabase.items[index].getCategory()][0] >= 18 && Codes.itemTable[CardDatabase.items[index].getCategory()][0] <= 23 && CardDatabase.levels[selection] >= Codes.itemTable[CardDatabase.items[index].getCategory()][10]) {
                                    selectable = true;
                                }
                            } else if (selection == 3) {
                                if (Codes.itemTable[CardDatabase.items[index].getCategory()][0] >= 6 && Codes.itemTable[CardDatabase.items[index].getCategory()][0] <= 11 && CardDatabase.levels[selection] >= Codes.itemTable[CardDatabase.items[index].getCategory()][10]) {
                                    selectable = true;
                                }
                                if (Codes.itemTable[CardDatabase.items[index].getCategory()][0] == 0x19) {
                                    selectable = true;
                                }
                            }
                            break;
                        // Slots 1..5 take one class range each: 29..34, 41..46, 47..52, 53..58,
                        // 35..40.
                        case 1:
                            if (Codes.itemTable[CardDatabase.items[index].getCategory()][0] >= 29 && Codes.itemTable[CardDatabase.items[index].getCategory()][0] <= 34 && CardDatabase.levels[selection] >= Codes.itemTable[CardDatabase.items[index].getCategory()][10]) {
                                selectable = true;
                            }
                            break;
                        case 2:
                            if (Codes.itemTable[CardDatabase.items[index].getCategory()][0] >= 41 && Codes.itemTable[CardDatabase.items[index].getCategory()][0] <= 46 && CardDatabase.levels[selection] >= Codes.itemTable[CardDatabase.items[index].getCategory()][10]) {
                                selectable = true;
                            }
                            break;
                        case 3:
                            if (Codes.itemTable[CardDatabase.items[index].getCategory()][0] >= 47 && Codes.itemTable[CardDatabase.items[index].getCategory()][0] <= 52 && CardDatabase.levels[selection] >= Codes.itemTable[CardDatabase.items[index].getCategory()][10]) {
                                selectable = true;
                            }
                            break;
                        case 4:
                            if (Codes.itemTable[CardDatabase.items[index].getCategory()][0] >= 53 && Codes.itemTable[CardDatabase.items[index].getCategory()][0] <= 58 && CardDatabase.levels[selection] >= Codes.itemTable[CardDatabase.items[index].getCategory()][10]) {
                                selectable = true;
                            }
                            break;
                        case 5:
                            if (Codes.itemTable[CardDatabase.items[index].getCategory()][0] >= 35 && Codes.itemTable[CardDatabase.items[index].getCategory()][0] <= 40 && CardDatabase.levels[selection] >= Codes.itemTable[CardDatabase.items[index].getCategory()][10]) {
                                selectable = true;
                            }
                            break;
                    }  if (selectable) {
                        for (int member = 0; member < CardDatabase.partyIds.length; member++) {
                            if (CardDatabase.partyIds[member] >= 0) {
                                for (int slot = 0; slot < CardDatabase.equippedItems[member].length; slot++) {
                                    if (CardDatabase.equippedItems[member][slot] >= 0 && index == CardDatabase.equippedItems[member][slot]) {
                                        usedCount++;
                                    }
                                }

                            }
                        }

                        if (CardDatabase.items[index].count - usedCount == 0) {
                            selectable = false;
                        }
                    }
                }
            } else if (app.nextState == 42 && CardDatabase.items[index].baseType >= 59 && CardDatabase.items[index].baseType < 73) {
                selectable = true;
            }
            if (selectable) {
                if (CardDatabase.items[index].itemId < 200) {
                    rowLabel[0] = Strings.itemNames[CardDatabase.items[index].itemId];
                    // On the sell page the label adds "x" and the count not equipped, e.g. 3
                    // copies with 1 equipped gives "x2".
                    if (state == 8) {
                        rowLabel[0] = (new StringBuffer(String.valueOf(rowLabel[0]))).append("x").append(CardDatabase.items[index].count - usedCount).toString();
                    }
                } else {
                    rowLabel[0] = (new StringBuffer("+")).append(CardDatabase.items[index].rank).append(Strings.itemNames[CardDatabase.items[index].getCategory()]).toString();
                }
                Canvas2.listMenu.addRow(index, rowLabel);
                itemIds[listCount] = index;
                // The first listed item sets up the painter so the description matches the row the
                // cursor starts on.
                if (listCount == 0) {
                    Canvas2.textPainter.setFont(Canvas2.font);
                    Canvas2.textPainter.setColor(0xffffff);
                    if (app.nextState == 50) {
                        if (state == 3 || state == 2) {
                            Canvas2.textPainter.setSize(111, panelHeight - (Canvas2.rowHeight + 2) * 3 - 12);
                        } else {
                            Canvas2.textPainter.setSize(128, panelHeight - (Canvas2.rowHeight + 2) * 3 - 12);
                        }
                    } else {
                        Canvas2.textPainter.setSize(220, 60);
                    }
                    // Pages 7, 8 and 2 set their own text; the item page adds the stat lines for
                    // base types up to 53.
                    if (state != 7 && state != 8 && state != 2) {
                        Canvas2.textPainter.setText(Strings.itemDescriptions[CardDatabase.items[index].getCategory()]);
                    }
                    if (state == 3 && CardDatabase.items[index].baseType <= 53) {
                        Canvas2.textPainter.setText((new StringBuffer(String.valueOf(Strings.itemDescriptions[CardDatabase.items[index].getCategory()]))).append(buildItemDescription(CardDatabase.items[index])).toString());
                    }
                }
                listCount++;
                selectable = false;
            }
        }

        // With nothing listed the box says `Strings.common[2]`, sized for the 111 or 128-pixel box
        // of the page.
        if (listCount == 0) {
            if (state == 3 || state == 2) {
                Canvas2.textPainter.setSize(111, panelHeight - (Canvas2.rowHeight + 2) * 3 - 12);
            } else {
                Canvas2.textPainter.setSize(128, panelHeight - (Canvas2.rowHeight + 2) * 3 - 12);
            }
            Canvas2.textPainter.setText(Strings.common[2]);
        }
        // Pads to 3 rows (or the visible rows under state 42); these rows leave `itemIds` at -1,
        // which marks them as empty everywhere else.
        int maxSlots = 3;
        if (app.nextState == 42) {
            maxSlots = Canvas2.listMenu.visibleRows;
        }
        for (; listCount < maxSlots; listCount++) {
            rowLabel[0] = Strings.common[2];
            Canvas2.listMenu.addRow(listCount, rowLabel);
        }

    }

    /**
     * Draws one tab per `Strings.tabLabels` entry, centred as a group in the panel with a 1-pixel
     * gap, and lights the tab of the current page.
     */
    private void drawTabs( Graphics g )
    {

        int tabW = ImageBank.images[app.menu3Image].getWidth();
        int tabH = ImageBank.images[app.menu3Image].getHeight() / 6;

        for ( int i = 0; i < Strings.tabLabels.length; i++ )
        {
            // Tab i sits at the group's left edge plus (tabW + 1) × i; the group width subtracted
            // is `tabW × count + 6`.
            int x = originX + ( ( width - ( tabW * Strings.tabLabels.length + 6 ) ) >> 1 ) + ( tabW + 1 ) * i;

            if ( state == i + 1 )
            {
                g.setColor( colorFill );
            } else
            {
                g.setColor( colorBorder );
            }
            g.setClip( x, originY + padding, tabW, tabH );
            g.fillRect( x, originY + padding, tabW, tabH );

            // The image is shifted up by i frames so the clip shows frame i of the stacked tab
            // image.
            g.drawImage( ImageBank.images[app.menu3Image], x, originY + padding - tabH * i, 0 );

        }

    }

    /**
     * Draws the list, then the icon column at its left: on the item page all eight category icons
     * with a marker on the current category while it has focus, on the equipment page the icon of
     * the slot being filled.
     */
    private void drawSelector( Graphics g ){

        drawList( g, ( byte ) state );

        int tabH = ImageBank.images[app.menu3Image].getHeight() / 6;

        int selectorY = originY + padding + tabH + 1;
        if ( state == 3 )
        {
            // Cells of menu14Image for categories 0..7 in order; rows overlap by 1 pixel (`height
            // - 1` stride).
            int[] actions = new int[] { 0, 4, 6, 7, 8, 5, 9, 10 };

            for ( int i = 0; i < actions.length; i++ )
            {
                g.setClip( originX + 7, selectorY + ( ImageBank.images[app.menu14Image].getHeight() - 1 ) * i, ImageBank.images[app.menu14Image].getWidth() / 11, ImageBank.images[app.menu14Image].getHeight() );

                g.drawImage( ImageBank.images[app.menu14Image], originX + 7 - ImageBank.images[app.menu14Image].getWidth() / 11 * actions[i], selectorY + ( ImageBank.images[app.menu14Image].getHeight() - 1 ) * i, 0 );

            }
            // While the category row has focus (mode 1), menu17Image frames the current category
            // and menu16Image shows its name from one of eight rows.
            if ( mode == 1 )
            {

                g.setClip( originX + 5, selectorY - 2 + ( ImageBank.images[app.menu14Image].getHeight() - 1 ) * selection, ImageBank.images[app.menu17Image].getWidth(), ImageBank.images[app.menu17Image].getHeight() );

                g.drawImage( ImageBank.images[app.menu17Image], originX + 5, selectorY - 2 + ( ImageBank.images[app.menu14Image].getHeight() - 1 ) * selection, 0 );

                g.setClip( originX + 34, selectorY + 3 + ( ImageBank.images[app.menu14Image].getHeight() - 1 ) * selection, ImageBank.images[app.menu16Image].getWidth(), ImageBank.images[app.menu16Image].getHeight() >> 3 );

                g.drawImage( ImageBank.images[app.menu16Image], originX + 34, selectorY + 3 + ( ImageBank.images[app.menu14Image].getHeight() - 1 ) * selection - ( ImageBank.images[app.menu16Image].getHeight() >> 3 ) * selection, 0 );

            }

            return;

        }
        if ( state == 2 )
        {

            int currentAct;
            // Slot 0 shows the member's weapon icon (cells 0..3 by `selection`); slots 1..5 use
            // the same cells as the slot column in `paint`.
            if ( selectedSlot == 0 )
            {
                currentAct = selection;
            } else
            {
                int[] actions;
                actions = new int[] { 4, 6, 7, 8, 5, };
                currentAct = actions[selectedSlot - 1];
            }
            g.setClip( originX + 7, selectorY, ImageBank.images[app.menu14Image].getWidth() / 11, ImageBank.images[app.menu14Image].getHeight() );

            g.drawImage( ImageBank.images[app.menu14Image], originX + 7 - ImageBank.images[app.menu14Image].getWidth() / 11 * currentAct, selectorY, 0 );

        }
    }

    // Compares the item under the cursor with what the unit has equipped, or shows a text instead.
    private void drawItemPanel( Graphics g, ItemEntry item, int unitIndex )
    {
        ImageBank.images[app.menu3Image].getHeight();
        // Same box position as the item page description: below three rows, 5 pixels right of the
        // centred list.
        int panelY = originY + padding + ( Canvas2.rowHeight + 2 ) * 3 + 20;
        int panelX = ( 240 - Canvas2.listMenu.width >> 1 ) + 5;
        int slotIndex = 0;
        int category = -1;
        // Rows 0..8 give the icon cells for the three stat rows of each equipment kind; the kind
        // is chosen from the base type in the switch below.
        int[][] statIcons = new int[][] { { 1, 2, 5 }, { 1, 2, 5 }, { 1, 2, 5 }, { 1, 2, 5 }, { 2, 3, 4 },{ 6, 2, 1 },{ 6, 3, 4 }, { 1, 3, 5 }, { 3, 4, 1 } };
        int compareStatus = 0;
        int statValue = 0;
        g.setClip( 0, 0, 240, 320 );

        g.setColor( colorOutline );
        g.fillRect( panelX, panelY, 113, panelHeight - ( Canvas2.rowHeight + 2 ) * 3 - 10 );

        g.setColor( innerColor );
        g.fillRect( panelX + 1, panelY + 1, 111, panelHeight - ( Canvas2.rowHeight + 2 ) * 3 - 12 );
        // A null item leaves the box empty, which happens for padding rows.
        if ( item == null )
        {
            return;
        }
        // Tests the item under the list cursor, not the passed item, so callers pass that same
        // item.
        if ( CardDatabase.items[itemIds[Canvas2.listMenu.selectedIndex]].baseType >= 59 && CardDatabase.items[itemIds[Canvas2.listMenu.selectedIndex]].baseType <= 70 )
        {
            Canvas2.scrollText( Canvas2.textPainter );

            g.setClip( panelX + 1, panelY + 1, 111, panelHeight - ( Canvas2.rowHeight + 2 ) * 3 - 12 );

            Canvas2.textPainter.paint( g, panelX + 1, panelY + 1 - Canvas2.scrollOffset );
            return;

        }


        // Base type → kind and slot: 0, 6, 12, 18 are the four weapon kinds in slot 0; 24 picks a
        // weapon kind by category; 29, 41, 47, 53, 35 are armour kinds in slots 1..5. Anything
        // else stays kind -1.
        switch ( item.baseType )
        {
            case 0 :
                category = 0;
                slotIndex = 0;
                break;
            case 6 :
                category = 1;
                slotIndex = 0;
                break;
            case 12 :
                category = 2;
                slotIndex = 0;
                break;
            case 18 :
                category = 3;
                slotIndex = 0;
                break;
            case 24 :

                if ( item.getCategory() == 24 || item.getCategory() == 26 )
                {
                    category = 0;
                    slotIndex = 0;
                } else if ( item.getCategory() == 25 )
                {
                    category = 1;
                    slotIndex = 0;
                } else if ( item.getCategory() == 28 )
                {
                    category = 2;
                    slotIndex = 0;
                } else
                {
                    slotIndex = 0;
                }
                break;
            case 29 :
                category = 4;
                slotIndex = 1;
                break;
            case 41 :
                category = 6;
                slotIndex = 2;
                break;
            case 47 :
                category = 7;
                slotIndex = 3;
                break;
            case 53 :
                category = 8;
                slotIndex = 4;
                break;
            case 35 :
                category = 5;
                slotIndex = 5;
                break;
            default :
                break;

        }

        // Each weapon kind suits one unit index (kind 0 unit 0, 1 unit 3, 2 unit 1, 3 unit 2);
        // armour kinds 4..8 suit every unit.
        if ( category == 0 && unitIndex == 0 || category == 1 && unitIndex == 3 || category == 2 && unitIndex == 1 || category == 3 && unitIndex == 2 || category == 4 || category == 5 || category == 6 || category == 7 || category == 8 )
        {
            if ( CardDatabase.levels[unitIndex] < CardDatabase.items[itemIds[Canvas2.listMenu.selectedIndex]].requiredLevel )
            {

                // The warning is set once per cursor change, so the scroll is not reset every
                // frame.
                if ( selectionChanged )
                {
                    Canvas2.textPainter.setText( Strings.itemTexts[15] );
                    Canvas2.resetScroll();
                    selectionChanged = false;
                }

                Canvas2.scrollText( Canvas2.textPainter );
                g.setClip( panelX + 1, panelY + 1, 111, panelHeight - ( Canvas2.rowHeight + 2 ) * 3 - 12 );
                Canvas2.textPainter.paint( g, panelX + 1, panelY + 1 - Canvas2.scrollOffset );
                return;
            } else
            {
                // Each row shows the resulting stat, current value plus the change: row 0 from
                // `getAttackDiff`, row 1 from `getDefenseDiff`, row 2 from `getExtraDiff`. The
                // marker cell is 0 for a gain, 1 for no change, 2 for a loss.
                for ( int i = 0; i < statIcons[category].length; i++ )
                {

                    if ( i == 0 )
                    {
                        if ( getAttackDiff( unitIndex, ( byte ) slotIndex,false ) == 0 )
                        {
                            compareStatus = 1;
                        } else if ( getAttackDiff( unitIndex, ( byte ) slotIndex,false ) < 0 )
                        {
                            compareStatus = 2;
                        } else
                        {
                            compareStatus = 0;
                        }

                        // The base stat each row adds to depends on the kind, e.g. kind 4 rows
                        // show agility, defense and max MP, while weapons show attack, agility and
                        // luck.
                        if ( category > 3 && category != 7 )
                        {
                            if ( category == 4 )
                            {
                                statValue = CardDatabase.agility[unitIndex] + getAttackDiff( unitIndex, ( byte ) slotIndex,false );
                            } else if ( category == 5 || category == 6 )
                            {
                                statValue = CardDatabase.maxHp[unitIndex] + getAttackDiff( unitIndex, ( byte ) slotIndex,false );
                            } else if ( category == 8 )
                            {
                                statValue = CardDatabase.defense[unitIndex] + getAttackDiff( unitIndex, ( byte ) slotIndex,false );
                            }
                        } else
                        {
                            // For example, attack 40 with a difference of +5 shows 45 with the
                            // gain marker.
                            statValue = CardDatabase.attack[unitIndex] + getAttackDiff( unitIndex, ( byte ) slotIndex,false );
                        }
                    } else if ( i == 1 )
                    {
                        if ( getDefenseDiff( unitIndex, ( byte ) slotIndex,false ) == 0 )
                        {
                            compareStatus = 1;
                        } else if ( getDefenseDiff( unitIndex, ( byte ) slotIndex,false ) < 0 )
                        {
                            compareStatus = 2;
                        } else
                        {
                            compareStatus = 0;
                        }


                        if ( category > 3 && category != 5 )
                        {
                            if ( category == 4 || category == 6 || category == 7 )
                            {
                                statValue = CardDatabase.defense[unitIndex] + getDefenseDiff( unitIndex, ( byte ) slotIndex,false );
                            } else if ( category == 8 )
                            {
                                statValue = CardDatabase.maxMp[unitIndex] + getDefenseDiff( unitIndex, ( byte ) slotIndex,false );
                            }
                        } else
                        {
                            statValue = CardDatabase.agility[unitIndex] + getDefenseDiff( unitIndex, ( byte ) slotIndex,false );
                        }
                    } else if ( i == 2 )
                    {

                        if ( getExtraDiff( unitIndex, slotIndex ) == 0 )
                        {
                            compareStatus = 1;
                        } else if ( getExtraDiff( unitIndex, slotIndex ) < 0 )
                        {
                            compareStatus = 2;
                        } else
                        {
                            compareStatus = 0;
                        }

                        if ( category > 3 && category != 7 )
                        {
                            if ( category == 4 || category == 6 )
                            {
                                statValue = CardDatabase.maxMp[unitIndex] + getExtraDiff( unitIndex, slotIndex );
                            } else if ( category == 5 || category == 8 )
                            {
                                statValue = CardDatabase.attack[unitIndex] + getExtraDiff( unitIndex, slotIndex );
                            }
                        } else
                        {
                            statValue = CardDatabase.luck[unitIndex] + getExtraDiff( unitIndex, slotIndex );
                        }
                    }

                    g.setClip( panelX + 2, panelY + 3 + ( ImageBank.images[app.menu10Image].getHeight() / 7 + 4 ) * i, ImageBank.images[app.menu10Image].getWidth(), ImageBank.images[app.menu10Image].getHeight() / 7 );

                    g.drawImage( ImageBank.images[app.menu10Image], panelX + 2, panelY + 3 + ( ImageBank.images[app.menu10Image].getHeight() / 7 + 4 ) * i - ImageBank.images[app.menu10Image].getHeight() / 7 * statIcons[category][i], 0 );

                    g.setClip( panelX + 7 + ImageBank.images[app.menu10Image].getWidth(), panelY + 5 + ( ImageBank.images[app.menu10Image].getHeight() / 7 + 4 ) * i, ImageBank.images[app.menu6Image].getWidth() / 3, ImageBank.images[app.menu6Image].getHeight() );

                    g.drawImage( ImageBank.images[app.menu6Image], panelX + 7 + ImageBank.images[app.menu10Image].getWidth() - ImageBank.images[app.menu6Image].getWidth() / 3 * compareStatus, panelY + 5 + ( ImageBank.images[app.menu10Image].getHeight() / 7 + 4 ) * i, 0 );


                    DrawUtil.drawNumber( g, ImageBank.images[app.menu4Image], statValue, panelX + 30 + ImageBank.images[app.menu10Image].getWidth(), panelY + 6 + ( ImageBank.images[app.menu10Image].getHeight() / 7 + 4 ) * i, ImageBank.images[app.menu4Image].getWidth() / 13, 0, 17 );


                }

                return;
            }
        }  else
        {

            // Items the unit cannot wear show `Strings.itemTexts[16]`, again set only once per
            // cursor change.
            if ( selectionChanged )
            {
                Canvas2.textPainter.setText( Strings.itemTexts[16] );
                Canvas2.resetScroll();
                selectionChanged = false;
            }
            Canvas2.scrollText( Canvas2.textPainter );

            g.setClip( panelX + 1, panelY + 1, 111, panelHeight - ( Canvas2.rowHeight + 2 ) * 3 - 12 );

            Canvas2.textPainter.paint( g, panelX + 1, panelY + 1 - Canvas2.scrollOffset );
            return;

        }
    }

    // With equippedOnly set, the attack of the equipped item; otherwise the selected item's attack minus the equipped one's.
    private static int getAttackDiff( int unitIndex, byte slot, boolean equippedOnly )
    {
        int result;
        int itemIndex;
        if ( equippedOnly )
        {
            itemIndex = CardDatabase.equippedItems[unitIndex][slot ];
        } else
        {
            // Without `equippedOnly` the value is that of the item under the list cursor.
            itemIndex = itemIds[Canvas2.listMenu.selectedIndex];
        }


        result = 0 + CardDatabase.items[itemIndex].power;


        if ( CardDatabase.items[itemIndex].baseType >= 29 && CardDatabase.items[itemIndex].baseType != 47 )
        {
            if ( CardDatabase.items[itemIndex].rank >= 5 )
            {
                result += result * CardDatabase.items[itemIndex].speed / 100;
            }
        } else
        {
            if ( CardDatabase.items[itemIndex].rank >= 7 )
            {
                result += result * CardDatabase.items[itemIndex].luck / 100;
            }
        }


        if ( equippedOnly )
        {
            return result;
        }
        // An empty slot compares against nothing, so the whole value counts as a gain.
        if ( CardDatabase.equippedItems[unitIndex][slot] == -1 )
        {
            return result;
        } else
        {
            int compareResult = 0 + CardDatabase.items[CardDatabase.equippedItems[unitIndex][slot]].power;

            if ( CardDatabase.items[CardDatabase.equippedItems[unitIndex][slot]].baseType >= 29 && CardDatabase.items[CardDatabase.equippedItems[unitIndex][slot]].baseType != 47 )
            {
                if ( CardDatabase.items[CardDatabase.equippedItems[unitIndex][slot]].rank >= 5 )
                {
                    compareResult += compareResult * CardDatabase.items[CardDatabase.equippedItems[unitIndex][slot]].speed / 100;
                }
            } else
            {
                if ( CardDatabase.items[CardDatabase.equippedItems[unitIndex][slot]].rank >= 7 )
                {
                    compareResult += compareResult * CardDatabase.items[CardDatabase.equippedItems[unitIndex][slot]].luck / 100;
                }
            }
            // A positive difference means the cursor item beats the equipped one, which
            // `drawItemPanel` shows with the gain marker.
            return result - compareResult;
        }
    }

    // Same as getAttackDiff, for the defense value.
    private static int getDefenseDiff( int unitIndex, byte slot, boolean equippedOnly )
    {
        int result;
        int itemIndex;
        if ( equippedOnly )
        {
            itemIndex = CardDatabase.equippedItems[unitIndex][slot ];
        } else
        {
            itemIndex = itemIds[Canvas2.listMenu.selectedIndex];
        }


        result = 0 + CardDatabase.items[itemIndex].defense;


        if ( CardDatabase.items[itemIndex].baseType >= 29 && CardDatabase.items[itemIndex].baseType != 47 )
        {
            if ( CardDatabase.items[itemIndex].rank >= 7 )
            {
                // Integer percent, e.g. defense 30 with luck 10 at rank 7 gives 30 + 3 = 33.
                result += result * CardDatabase.items[itemIndex].luck / 100;
            }
        } else
        {
            if ( CardDatabase.items[itemIndex].rank >= 5 )
            {
                result += result * CardDatabase.items[itemIndex].speed / 100;
            }
        }

        if ( equippedOnly )
        {
            return result;
        }
        if ( CardDatabase.equippedItems[unitIndex][slot] == -1 )
        {
            return result;
        } else
        {
            int compareResult = 0 + CardDatabase.items[CardDatabase.equippedItems[unitIndex][slot]].defense;

            if ( CardDatabase.items[CardDatabase.equippedItems[unitIndex][slot]].baseType >= 29 && CardDatabase.items[CardDatabase.equippedItems[unitIndex][slot]].baseType != 47 )
            {
                if ( CardDatabase.items[CardDatabase.equippedItems[unitIndex][slot]].rank >= 7 )
                {
                    compareResult += compareResult * CardDatabase.items[CardDatabase.equippedItems[unitIndex][slot]].luck / 100;
                }
            } else
            {
                if ( CardDatabase.items[CardDatabase.equippedItems[unitIndex][slot]].rank >= 5 )
                {
                    compareResult += compareResult * CardDatabase.items[CardDatabase.equippedItems[unitIndex][slot]].speed / 100;
                }
            }
            return result - compareResult;
        }
    }

    // The extra bonus only counts from upgrade level 10 on.
    private static int getExtraDiff( int unitIndex, int slot )
    {
        int result = 0;
        // Always the item under the list cursor, so this is only meaningful while an item list is
        // shown.
        int itemIndex = itemIds[Canvas2.listMenu.selectedIndex];
        if ( CardDatabase.items[itemIndex].rank >= 10 )
        {
            result += CardDatabase.items[itemIndex].extraBonus;
        }

        if ( CardDatabase.equippedItems[unitIndex][slot] == -1 )
        {
            return result;
        } else
        {
            int compareResult = 0;
            if ( CardDatabase.items[CardDatabase.equippedItems[unitIndex][slot]].rank >= 10 )
            {
                compareResult += CardDatabase.items[CardDatabase.equippedItems[unitIndex][slot]].extraBonus;
            }
            return result - compareResult;
        }
    }


    /**
     * Builds the stat lines of an item's description. The stat labels depend on the category range
     * (below 29, 29..34, 35..40, 41..46, 47..52, other), and only stats above zero are added.
     */
    private static String buildItemDescription( ItemEntry item )
    {
        String description = "%n%";
        short category;
        String atkStr;
        String defStr;
        String spdStr;
        String luckStr;
        String extraStr;
        if ( ( category = item.getCategory() ) < 29 )
        {
            atkStr = Strings.itemTexts[5];
            defStr = Strings.itemTexts[1];
            spdStr = Strings.itemTexts[11];
            luckStr = Strings.itemTexts[10];
            extraStr = Strings.itemTexts[8];
        } else if ( category >= 29 && category < 35 )
        {
            atkStr = Strings.itemTexts[1];
            defStr = Strings.itemTexts[6];
            spdStr = Strings.itemTexts[11];
            luckStr = Strings.itemTexts[12];
            extraStr = Strings.itemTexts[7];
        } else if ( category >= 35 && category < 41 )
        {
            atkStr = Strings.itemTexts[0];
            defStr = Strings.itemTexts[1];
            spdStr = Strings.itemTexts[13];
            luckStr = Strings.itemTexts[11];
            extraStr = Strings.itemTexts[10];
        } else if ( category >= 41 && category < 47 )
        {
            atkStr = Strings.itemTexts[0];
            defStr = Strings.itemTexts[6];
            spdStr = Strings.itemTexts[13];
            luckStr = Strings.itemTexts[12];
            extraStr = Strings.itemTexts[7];
        } else if ( category >= 47 && category < 53 )
        {
            atkStr = Strings.itemTexts[5];
            defStr = Strings.itemTexts[6];
            spdStr = Strings.itemTexts[12];
            luckStr = Strings.itemTexts[10];
            extraStr = Strings.itemTexts[8];
        } else
        {
            atkStr = Strings.itemTexts[6];
            defStr = Strings.itemTexts[7];
            spdStr = Strings.itemTexts[12];
            luckStr = Strings.itemTexts[14];
            extraStr = Strings.itemTexts[10];
        }

        // Categories below 59 start with the required level; the others start with only the
        // leading "%n%" token.
        if ( category < 59 )
        {
            description = new StringBuffer( "%n%%c1%" ).append( Strings.itemTexts[20] ).append( item.requiredLevel ).append( "%c%" ).append( "%n%" ).toString();
        }
        if ( item.power > 0 )
        {
            description = new StringBuffer( String.valueOf( description ) ).append( atkStr ).append( item.power ).toString();
        }
        if ( item.defense > 0 )
        {
            description = new StringBuffer( String.valueOf( description ) ).append( "%n%" ).append( defStr ).append( item.defense ).toString();
        }
        if ( item.speed > 0 )
        {
            // Speed and luck are shown as percentages, e.g. speed 5 adds the label, "5" and "%".
            description = new StringBuffer( String.valueOf( description ) ).append( "%n%" ).append( spdStr ).append( item.speed ).append( "%" ).toString();
        }
        if ( item.luck > 0 )
        {
            description = new StringBuffer( String.valueOf( description ) ).append( "%n%" ).append( luckStr ).append( item.luck ).append( "%" ).toString();
        }
        if ( item.extraBonus > 0 )
        {
            description = new StringBuffer( String.valueOf( description ) ).append( "%n%" ).append( extraStr ).append( item.extraBonus ).toString();
        }
        return description;
    }

    /**
     * An 80-pixel box as tall as the arrow strip, with a white edge, a shadow fill, cell 2 of the
     * three-cell strip at its left, and the amount centred in the rest.
     */
    private static void drawGoldBox( Graphics g, int x, int y, int amount )
    {
        g.setClip( 0, 0, 240, 320 );
        g.setColor( 16777215 );
        g.fillRect( x, y, 80, ImageBank.images[app.menu2Image].getHeight() );
        g.setColor( shadowColor );
        g.fillRect( x + 1, y + 1, 78, ImageBank.images[app.menu2Image].getHeight() - 2 );
        g.setClip( x, y, ImageBank.images[app.menu2Image].getWidth() / 3, ImageBank.images[app.menu2Image].getHeight() );
        // The strip is shifted left by two cells so cell 2 falls inside the clip.
        g.drawImage( ImageBank.images[app.menu2Image], x - ( ImageBank.images[app.menu2Image].getWidth() / 3 << 1 ), y, 0 );
        DrawUtil.drawNumber( g, ImageBank.images[app.menu4Image], amount, x + ImageBank.images[app.menu2Image].getWidth() / 3 + ( 80 - ImageBank.images[app.menu2Image].getWidth() / 3 >> 1 ), y + ( ImageBank.images[app.menu2Image].getHeight() - ImageBank.images[app.menu4Image].getHeight() >> 1 ), ImageBank.images[app.menu4Image].getWidth() / 13, 0, 17 );

    }

    /**
     * Draws one cell of a three-cell strip: direction 1 shows cell 0 at `leftX`, direction 2 shows
     * cell 1 at `rightX`; other directions draw nothing.
     */
    public static void drawArrow( Graphics g, int imageIndex, int leftX, int rightX, int y, int direction )
    {
        if ( direction == 1 )
        {
            g.setClip( leftX, y, ImageBank.images[imageIndex].getWidth() / 3, ImageBank.images[imageIndex].getHeight() );
            g.drawImage( ImageBank.images[imageIndex], leftX, y, 0 );
        } else
        {
            if ( direction == 2 )
            {
                g.setClip( rightX, y, ImageBank.images[imageIndex].getWidth() / 3, ImageBank.images[imageIndex].getHeight() );
                g.drawImage( ImageBank.images[imageIndex], rightX - ImageBank.images[imageIndex].getWidth() / 3, y, 0 );
            }
        }
    }

    /**
     * Counts the five score parts and shows the totals page; `handleKey` later reuses the stored
     * parts.
     */
    private void showScore(){

        mode = 0;
        int scrollAreaY = 320 - ( Canvas2.rowHeight * 3 + ( Canvas2.rowHeight >> 1 ) );
        Canvas2.textPainter.setSize( 220, scrollAreaY );
        Canvas2.textPainter.setFont( Canvas2.font );
        Canvas2.textPainter.setColor( 16777215 );
        storyScore = 0;
        questScore = 0;
        forgeScore = 0;
        levelScore = 0;
        basePoints = app.monstersDefeated;
        // Story points: nine fixed entries of `AchievementTable.quests` at state 4, 300 each.
        if ( AchievementTable.quests[7].state == 4 )
        {
            storyScore += 1;
        }
        if ( AchievementTable.quests[10].state == 4 )
        {
            storyScore += 1;
        }
        if ( AchievementTable.quests[41].state == 4 )
        {
            storyScore += 1;
        }
        if ( AchievementTable.quests[24].state == 4 )
        {
            storyScore += 1;
        }
        if ( AchievementTable.quests[26].state == 4 )
        {
            storyScore += 1;
        }
        if ( AchievementTable.quests[32].state == 4 )
        {
            storyScore += 1;
        }
        if ( AchievementTable.quests[39].state == 4 )
        {
            storyScore += 1;
        }
        if ( AchievementTable.quests[30].state == 4 )
        {
            storyScore += 1;
        }
        if ( AchievementTable.quests[37].state == 4 )
        {
            storyScore += 1;
        }
        storyScore *= 300;
        // Quest points: entries 50..114 at state 4, 100 each.
        for ( int index = 50; index < 115; index++ )
        {
            if ( AchievementTable.quests[index].state == 4 )
            {
                questScore += 1;
            }
        }
        questScore *= 100;
        // Forge points: 100 for each rank above 1 on every equipped item of four members, e.g.
        // items of rank 3 and rank 1 give (2 + 0) × 100 = 200.
        for ( int team = 0; team < 4; team++ )
        {
            for ( int slot = 0; slot < 6; slot++ )
            {
                if ( CardDatabase.equippedItems[team][slot] != -1 )
                {
                    forgeScore += ( CardDatabase.items[CardDatabase.equippedItems[team][slot]].rank - 1 );
                }
            }
        }
        forgeScore *= 100;
        // Level points: the sum of levels above 1 times 10, e.g. levels 12, 1 and 8 give 20 × 10 =
        // 200.
        for ( int u = 0; u < CardDatabase.levels.length; u++ )
        {
            if ( CardDatabase.levels[u] > 1 )
            {
                levelScore += CardDatabase.levels[u];
            }
        }
        levelScore *= 10;
        // The format arguments are, in order, total, story, quest, forge, level and base points;
        // the rules page text takes none.
        Canvas2.textPainter.setText( RichTextView.format( Strings.scoreTexts[0], new String[]{
            new StringBuffer( String.valueOf( storyScore + questScore + forgeScore + levelScore + basePoints ) ).toString(), new StringBuffer( String.valueOf( storyScore ) ).toString(), new StringBuffer( String.valueOf( questScore ) ).toString(), new StringBuffer( String.valueOf( forgeScore ) ).toString(), new StringBuffer( String.valueOf( levelScore ) ).toString(),
            new StringBuffer( String.valueOf( basePoints ) ).toString() } ) );
        Canvas2.resetScroll();

    }

	// Shop (states 7 buy, 8 sell): the list of loadMenu with prices, the text of the selected row and the gold.
	private void drawShop(Graphics g) {
		// Narrow frame like the fusion page; the list is placed by `drawList`, which moves shop
		// lists 10 pixels left.
		DrawUtil.drawFrame(g, ImageBank.images[app.menu1Image], originX, originY, width, height);
		g.setClip(0, 0, 240, 320);
		int x = originX + 6;
		int w = width - 12;
		g.setColor(colorFill);
		g.fillRect(x, originY + padding + ImageBank.images[app.menu3Image].getHeight() / 6, w, LIST_H + ImageBank.images[app.menu12Image].getHeight() - 11);
		drawList(g, (byte) state);
		int textY = originY + padding + (Canvas2.rowHeight + 2) * 3 + 20;
		int textX = (240 - Canvas2.listMenu.width >> 1) - 10;
		g.setClip(0, 0, 240, 320);
		g.setColor(colorOutline);
		g.fillRect(textX, textY, 130, panelHeight - (Canvas2.rowHeight + 2) * 3 - 10);
		g.setColor(innerColor);
		g.fillRect(textX + 1, textY + 1, 128, panelHeight - (Canvas2.rowHeight + 2) * 3 - 12);
		Canvas2.scrollText(Canvas2.textPainter);
		g.setColor(16777215);
		g.setClip(textX + 1, textY + 1, 128, panelHeight - (Canvas2.rowHeight + 2) * 3 - 12);
		Canvas2.textPainter.paint(g, textX + 1, textY + 1 - Canvas2.scrollOffset);
		g.setClip(0, 0, 240, 320);
		DrawUtil.drawScrollBar(g, app.menu4Image, originX + width - 21, originY + 24, Canvas2.listMenu.selectedIndex, Canvas2.listMenu.rowCount, true);
		// In mode 1 the text is raised two rows to leave room for the two choices; in mode 2 it is
		// raised one row.
		if (mode > 0) {
			// question (mode 1, yes/no) or message (mode 2) over the list, as on the fusion screen
			DrawUtil.drawFrame(g, ImageBank.images[app.menu1Image], originX, originY, width, height);
			g.setClip(0, 0, 240, 320);
			Canvas2.smallTextPainter.paint(g, originX + 10, originY - (Canvas2.rowHeight << (mode == 1 ? 1 : 0)), 17, 0, true);
			if (mode == 1) {
				// The lit choice is drawn white and the other grey; `yesSelected` true lights the
				// left one.
				g.setColor(yesSelected ? 0xffffff : 0x444444);
				g.drawString("C\u00F3", 60, 160 + (Canvas2.rowHeight << 1), 33);
				g.setColor(yesSelected ? 0x444444 : 0xffffff);
				g.drawString("Kh\u00F4ng", 180, 160 + (Canvas2.rowHeight << 1), 33);
			}
		}
		int footerY = originY + height - 27;
		DrawUtil.fillBar(g, colorBorder, x, footerY, w, 7);
		drawArrow(g, app.menu2Image, x + 6, x - 6 + w - ImageBank.images[app.menu2Image].getWidth() / 3, footerY + 2, 1);
		drawArrow(g, app.menu2Image, x + 6, x - 6 + w - ImageBank.images[app.menu2Image].getWidth() / 3, footerY + 2, 2);
		drawGoldBox(g, originX + (width - 80 >> 1), footerY + (24 - (ImageBank.images[app.menu2Image].getHeight() + 2) >> 1), CardDatabase.gold);
	}

	// Shop keys: mode 0 list, 1 buy/sell question, 2 message; back returns to the NPC (or to the battle).
	private void handleShopKey(int key) {
		// Row data is resolved before the switch. Special vendors index their tables by row; other
		// lists go through `itemIds`. `valid` guards every index later used.
		int sel = Canvas2.listMenu.selectedIndex;
		boolean special = state == 7 && (app.npcId == 22 || app.npcId == 21);
		int idx = special ? sel : itemIds[sel];
		boolean valid = state == 8 ? idx >= 0 && idx < CardDatabase.items.length && CardDatabase.items[idx] != null : idx >= 0 && idx < shopItems.length;
		int price;
		if (!valid) {
			price = 0;
		} else if (state == 8) {
			price = Codes.itemTable[CardDatabase.items[idx].getCategory()][2];
		} else {
			// Buy price: row table for special vendors, otherwise table column 1 doubled when
			// `app.nextState` is 42; then 40 percent with overlay item 2. Sale value is column 2
			// with no discount.
			price = special ? (app.npcId == 22 ? Codes.shopPrices[sel] : Codes.altShopPrices[sel]) : Codes.itemTable[shopItems[idx].getCategory()][1] << (app.nextState == 42 ? 1 : 0);
			if (Canvas2.activeOverlay.isOwned(2)) {
				price = price * 40 / 100;
			}
		}
		switch (key) {
		case 2:
		case 8:
			// Up and down only move the list in mode 0; the row data is recomputed after the move
			// for the new description.
			if (mode == 0) {
				Canvas2.listMenu.moveCursor(key);
				sel = Canvas2.listMenu.selectedIndex;
				idx = special ? sel : itemIds[sel];
				if (state == 8) {
					if (idx >= 0 && idx < CardDatabase.items.length && CardDatabase.items[idx] != null) {
						Canvas2.textPainter.setText(new StringBuffer(Strings.itemNames[CardDatabase.items[idx].getCategory()]).append(buildItemDescription(CardDatabase.items[idx])).toString());
					} else {
						Canvas2.textPainter.setText(Strings.common[2]);
					}
				} else if (special) {
					Canvas2.textPainter.setText(app.npcId == 22 ? Strings.actDescriptions[sel] : Strings.targetDescriptions[sel]);
				} else {
					Canvas2.textPainter.setText(new StringBuffer(Strings.itemNames[shopItems[idx].getCategory()]).append(buildItemDescription(shopItems[idx])).toString());
				}
				Canvas2.resetScroll();
			}
			return;
		case 4:
		case 6:
			if (mode == 1) {
				// Key 4 lights the left choice and 6 the right one, only while the question is
				// open.
				yesSelected = key == 4;
			}
			return;
		case 5:
		case 10:
			// Confirm on a valid row opens the question with the row text and the price, with the
			// left choice preselected.
			if (mode == 0) {
				if (valid) {
					mode = 1;
					yesSelected = true;
					Canvas2.smallTextPainter.setText(new StringBuffer(state == 8 ? "B\u00e1n " : "Mua ").append(Digits.toText(Canvas2.listMenu.rows[sel].fields[0])).append("%n%").append(price).append("G?").toString());
				}
				return;
			}
			if (mode == 1 && yesSelected) {
				if (state == 8) {
					// A sale adds the value, removes one copy and rebuilds the list through
					// `loadShop`, since the row may vanish.
					CardDatabase.gold += price;
					CardDatabase.remove(CardDatabase.items[idx], 1);
					loadShop();
				} else if (CardDatabase.gold < price) {
					mode = 2;
					Canvas2.smallTextPainter.setText("Kh\u00f4ng \u0111\u1ee7 ti\u1ec1n");
					return;
				} else {
					CardDatabase.gold -= price;
					// A purchase adds the shop entry, which was created with a count of 1.
					CardDatabase.add(shopItems[idx]);
				}
			}
			// Every other confirm path, a refusal or closing a message, returns to the list.
			mode = 0;
			return;
		case 11:
			if (mode > 0) {
				mode = 0;
				return;
			}
			// Under state 42 the battle's pending state is restored; otherwise the app returns to
			// its previous state. Both clear the shared list and text.
			if (app.nextState == 42) {
				app.battle.pendingState = app.battle.previousState;
			} else {
				app.nextState = app.previousState;
			}
			Canvas2.listMenu.reset();
			Canvas2.textPainter.clear();
			return;
		}
	}

	// State 11: the charge points on sale (rows as handleKey reads them: points 0, 3, 2, 1).
	private void reset() {
		// Also resets `mode` so back from here leaves to app state 41 at once.
		mode = 0;
		listFocused = true;
		// Same 130-pixel single-column layout as the system list, with the caption drawn by
		// `paint`.
		int[] widths = { 130 };
		String[] row = new String[1];
		Canvas2.listMenu.configure(130, panelHeight, Canvas2.font, 130, Canvas2.rowHeight, 2, widths);
		// the rows handleKey reads: story unlock, auto-loot, discount, gold
		for (int i = 0; i < 4; i++) {
			row[0] = Strings.titles[i];
			Canvas2.listMenu.addRow(i, row);
		}
	}

	// The party member shown: its body sprite (200 + member) as the portrait.
	private void selectMember(int member) {
		// The portrait is rebuilt on every member change, and `loadPortrait` also reloads the
		// shared resources.
		loadPortrait((short) (200 + member));
	}
}
