import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameMenuScreen {
	private static GameScreen app;
	public static byte mode;
	private byte cursor2;
	private byte buttonIcon;
	static boolean ready = true;
	private byte selectedRow = 0;
	public int width;
	private int height;
	public static int originX;
	private static int originY;
	public static int state;
	public int offset;
	public short tip;
	private static int baseY;
	private short blinkFrame;
	public byte filter;
	public static byte subState;
	private String[] textLines;
	public static int[] itemIds = new int[Codes.entries.length];
	private boolean active;
	private int barIndex;
	private int barIndex2;
	public static int colorBorder = 9733731;
	public static int colorFill = 16707526;
	public static int colorPortrait = 3089152;
	public static int colorOutline = 4268032;
	public static int colorAccent = 7164416;
	public static int colorBtnFill = 4666624;
	public static int colorIndicator = 5738837;
	public static int colorTabActive = 15269788;
	public static int colorTabBg = 11134049;
	private int padding = 7;
	public boolean active2;
	private static ItemEntry[] cachedEntries;
	private int posX;
	private int posY;
	private boolean shown;
	private int infoHeight = 82;
	private static int LIST_H = 99;
	private Battle battle;
	private BattleData battleData;
	private int[] cellValues = new int[6];
	private static int panelHeight = 99 + 57;
	private int timer;
	private int frame;
	private int tick;
	private int scrollPos;
	private int scrollMax;

	public GameMenuScreen(GameScreen gamescreen) {
		app = gamescreen;
		width = 176;
		height = 208;
		originX = 240 - width >> 1;
		originY = 320 - height >> 1;
	}

	public GameMenuScreen() {
	}

	public final void releaseResources() {
		battle = null;
		if (battleData != null) {
			battleData.release();
			battleData = null;
		}
	}

	public final void commitState() {
		state = offset;
		setState(state);
	}

	public final void paint(Graphics g) {
		if (state != 12) {
			app.paintWorld(g);
		}
		switch (state) {
		case 0:
			return;
		case 1:
			drawHud(g);
			return;
		case 2:
			{
				DrawUtil.drawPanel(g, ImageBank.images[app.menu1Image], originX - 20, originY, width + 40, height);
				g.setClip(0, 0, 240, 320);
				int x = originX + 6;
				int y1 = ImageBank.images[app.menu3Image].getHeight() / 6;
				int w = width - 12;
				int h = LIST_H + ImageBank.images[app.menu12Image].getHeight() - 11;
				int y = originY + (padding + y1);
				g.setColor(colorFill);
				g.fillRect(x, y, w, h);
				if (mode != 3) {
					g.setClip(0, 0, 240, 320);
					y++;
					// portrait
					g.setColor(colorPortrait);
					g.fillRect(x + 5, y + 5, 70, 70);
					battle.update();
					battle.paint(g, -(x + 41), -(y + 67));
					g.setClip(0, 0, 240, 320);
					int y7 = y + (LIST_H - 13);
					DrawUtil.fillBar(g, colorBorder, x, y7, w >> 1, 5);
					if (AchievementTable.entries[18].status != 4 && buttonIcon == 3) {
						g.setClip(x + ((w >> 1) + 4 - ImageBank.images[app.menu9Image].getWidth() >> 1), y7 + 1, ImageBank.images[app.menu9Image].getWidth(), ImageBank.images[app.menu9Image].getHeight() >> 2);
						g.drawImage(ImageBank.images[app.menu9Image], x + ((w >> 1) + 4 - ImageBank.images[app.menu9Image].getWidth() >> 1), y7 + 1 - (ImageBank.images[app.menu9Image].getHeight() >> 2 << 1), 0);
					} else {
						g.setClip(x + ((w >> 1) + 4 - ImageBank.images[app.menu9Image].getWidth() >> 1), y7 + 1, ImageBank.images[app.menu9Image].getWidth(), ImageBank.images[app.menu9Image].getHeight() >> 2);
						g.drawImage(ImageBank.images[app.menu9Image], x + ((w >> 1) + 4 - ImageBank.images[app.menu9Image].getWidth() >> 1), y7 + 1 - (ImageBank.images[app.menu9Image].getHeight() >> 2) * buttonIcon, 0);
					}
					if (mode == 1) {
						// blinking arrows beside the name plate
						blinkFrame++;
						if (blinkFrame > 10) {
							blinkFrame = 0;
						}
						g.setClip(x + 5 + (blinkFrame % 2 == 0 ? 0 : 2), y7 + 2, ImageBank.images[app.menu5Image].getWidth() >> 1, ImageBank.images[app.menu5Image].getHeight());
						g.drawImage(ImageBank.images[app.menu5Image], x + 5 + (blinkFrame % 2 == 0 ? 0 : 2), y7 + 2, 0);
						g.setClip(x + 60 + (blinkFrame % 2 == 0 ? 2 : 0), y7 + 2, ImageBank.images[app.menu5Image].getWidth() >> 1, ImageBank.images[app.menu5Image].getHeight());
						g.drawImage(ImageBank.images[app.menu5Image], x + 60 + (blinkFrame % 2 == 0 ? 2 : 0) - (ImageBank.images[app.menu5Image].getWidth() >> 1), y7 + 2, 0);
					}
					y7 += 17;
					DrawUtil.fillBar(g, colorBorder, x, y7, w >> 1, 5);
					g.setClip(x + 10, y7 + 1, ImageBank.images[app.menu10Image].getWidth(), ImageBank.images[app.menu10Image].getHeight() / 7);
					g.drawImage(ImageBank.images[app.menu10Image], x + 10, y7 + 1, 0);
					DrawUtil.drawNumber(g, ImageBank.images[app.menu4Image], CardDatabase.costs[buttonIcon], x + 60, y7 + 3, ImageBank.images[app.menu4Image].getWidth() / 13, 0, 17);
					y7 += 16;
					g.setClip(0, 0, 240, 320);
					g.setColor(colorOutline);
					g.fillRect(x + 1, y7, (w >> 1) + 1, originY + height - 27 - y7 - 5);
					g.setColor(colorBtnFill);
					g.fillRect(x + 2, y7 + 1, (w >> 1) - 1, originY + height - 27 - y7 - 7);
					int statIcon1 = 0;
					int statIcon2 = 0;
					if (CardDatabase.slots[buttonIcon][selectedRow] != -1) {
						// stat icons depend on the kind of the selected card
						if (CardDatabase.cards[CardDatabase.slots[buttonIcon][selectedRow]].kind < 29) {
							statIcon1 = 1;
							statIcon2 = 2;
						} else if (CardDatabase.cards[CardDatabase.slots[buttonIcon][selectedRow]].kind == 29) {
							statIcon1 = 2;
							statIcon2 = 3;
						} else if (CardDatabase.cards[CardDatabase.slots[buttonIcon][selectedRow]].kind == 35) {
							statIcon1 = 6;
							statIcon2 = 2;
						} else if (CardDatabase.cards[CardDatabase.slots[buttonIcon][selectedRow]].kind == 41) {
							statIcon1 = 6;
							statIcon2 = 3;
						} else if (CardDatabase.cards[CardDatabase.slots[buttonIcon][selectedRow]].kind == 47) {
							statIcon1 = 1;
							statIcon2 = 3;
						} else if (CardDatabase.cards[CardDatabase.slots[buttonIcon][selectedRow]].kind == 53) {
							statIcon1 = 3;
							statIcon2 = 4;
						}
						g.setClip(x + 6, y7 + 3, ImageBank.images[app.menu10Image].getWidth(), ImageBank.images[app.menu10Image].getHeight() / 7);
						g.drawImage(ImageBank.images[app.menu10Image], x + 6, y7 + 3 - ImageBank.images[app.menu10Image].getHeight() / 7 * statIcon1, 0);
						g.setClip(x + 40, y7 + 5, ImageBank.images[app.menu4Image].getWidth() / 13, ImageBank.images[app.menu4Image].getHeight());
						g.drawImage(ImageBank.images[app.menu4Image], x + 40 - ImageBank.images[app.menu4Image].getWidth() / 13 * 11, y7 + 5, 0);
						DrawUtil.drawNumber(g, ImageBank.images[app.menu4Image], getFirstStat(buttonIcon, selectedRow, true), x + 47, y7 + 5, ImageBank.images[app.menu4Image].getWidth() / 13, 0, 20);
						g.setClip(x + 6, y7 + 3 + (ImageBank.images[app.menu10Image].getHeight() / 7 + 3), ImageBank.images[app.menu10Image].getWidth(), ImageBank.images[app.menu10Image].getHeight() / 7);
						g.drawImage(ImageBank.images[app.menu10Image], x + 6, y7 + 3 + (ImageBank.images[app.menu10Image].getHeight() / 7 + 3) - ImageBank.images[app.menu10Image].getHeight() / 7 * statIcon2, 0);
						g.setClip(x + 40, y7 + 5 + (ImageBank.images[app.menu10Image].getHeight() / 7 + 3), ImageBank.images[app.menu4Image].getWidth() / 13, ImageBank.images[app.menu4Image].getHeight());
						g.drawImage(ImageBank.images[app.menu4Image], x + 40 - ImageBank.images[app.menu4Image].getWidth() / 13 * 11, y7 + 5 + (ImageBank.images[app.menu10Image].getHeight() / 7 + 3), 0);
						DrawUtil.drawNumber(g, ImageBank.images[app.menu4Image], getSecondStat(buttonIcon, selectedRow, true), x + 47, y7 + 5 + (ImageBank.images[app.menu10Image].getHeight() / 7 + 3), ImageBank.images[app.menu4Image].getWidth() / 13, 0, 20);
					} else {
						Font font = Font.getFont(64, 0, 8);
						g.setColor(16777215);
						g.drawString(Strings.labels[2], x + 2 + ((w >> 1) - 1 - font.stringWidth(Strings.labels[2]) >> 1), y7 + 1 + (originY + height - 27 - y7 - 7 - Canvas2.fontHeight >> 1), 0);
					}
					// list of the element's slots on the right
					int listX = originX + (w >> 1) + 9;
					int listY = originY + padding + y1 + 4;
					h = ImageBank.images[app.menu14Image].getHeight() + 2;
					int[][] rowIcons = {
							{ 0, 4, 6, 7, 8, 5 },
							{ 1, 4, 6, 7, 8, 5 },
							{ 2, 4, 6, 7, 8, 5 },
							{ 3, 4, 6, 7, 8, 5 }
					};
					boolean highlighted = false;
					for (int i = 0; i < CardDatabase.slots[buttonIcon].length; i++) {
						g.setClip(0, 0, 240, 320);
						g.setColor(colorOutline);
						g.fillRect(listX, listY + i * (h + 3), (w >> 1) - 4, h);
						if (ready) {
							if (selectedRow == i) {
								g.setColor(colorBtnFill);
								highlighted = true;
							} else {
								g.setColor(colorAccent);
								highlighted = false;
							}
						} else {
							g.setColor(colorAccent);
						}
						g.fillRect(listX + 1, listY + 1 + i * (h + 3), (w >> 1) - 6, h - 2);
						g.setClip(listX + 1, listY + 1 + i * (h + 3), ImageBank.images[app.menu14Image].getWidth() / 11, ImageBank.images[app.menu14Image].getHeight());
						g.drawImage(ImageBank.images[app.menu14Image], listX + 1 - ImageBank.images[app.menu14Image].getWidth() / 11 * rowIcons[buttonIcon][i], listY + 1 + i * (h + 3), 0);
						g.setClip(0, 0, 240, 320);
						g.setColor(16777215);
						Digits.drawValue(g, cellValues[i], listX + 1 + ImageBank.images[app.menu14Image].getWidth() / 11, listY + (Canvas2.rowHeight - Canvas2.fontHeight >> 1) + i * (h + 3), (w >> 1) - 6 - ImageBank.images[app.menu14Image].getWidth() / 11, h - 2, 0, highlighted);
					}
				}
				// footer bar with soft-key arrows
				int y3 = originY + height - 27;
				DrawUtil.fillBar(g, colorBorder, x, y3, w, 7);
				drawArrow(g, app.menu2Image, x + 6, x - 6 + w - ImageBank.images[app.menu2Image].getWidth() / 3, y3 + 2, 1);
				drawArrow(g, app.menu2Image, x + 6, x - 6 + w - ImageBank.images[app.menu2Image].getWidth() / 3, y3 + 2, 2);
				int y4 = y3 + (24 - (ImageBank.images[app.menu2Image].getHeight() + 2) >> 1);
				drawTitleBox(g, originX + (width - 80 >> 1), y4, CardDatabase.titleValue);
				if (mode == 2) {
					// option popup next to the selected row
					g.setClip(0, 0, 240, 320);
					int cellH = ImageBank.images[app.menu13Image].getHeight() / 11 + 2;
					int[] options = { 7, 8 };
					if (selectedRow == 0 || CardDatabase.slots[buttonIcon][selectedRow] == -1) {
						options = new int[] { 7 };
					}
					int optX = originX + width - 50;
					int optY = originY + padding + y1 + (selectedRow + 1) * (h + 3);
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
						if (cursor2 == i) {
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
				if (mode == 3) {
					drawSelector(g);
					if (itemIds[Canvas2.saveMenu.selected] < CardDatabase.cards.length && itemIds[Canvas2.saveMenu.selected] != -1 && CardDatabase.cards[itemIds[Canvas2.saveMenu.selected]] != null) {
						drawItemPanel(g, CardDatabase.cards[itemIds[Canvas2.saveMenu.selected]], buttonIcon);
					} else {
						drawItemPanel(g, null, buttonIcon);
					}
					DrawUtil.drawScrollBar(g, app.menu4Image, originX + width - 21, originY + 24, Canvas2.saveMenu.selected, Canvas2.saveMenu.count, true);
				}
				drawTabs(g);
				return;
			}
		case 3:
			{
				DrawUtil.drawPanel(g, ImageBank.images[app.menu1Image], originX - 20, originY, width + 40, height);
				g.setClip(0, 0, 240, 320);
				int x = originX + 6;
				int y1 = ImageBank.images[app.menu3Image].getHeight() / 6;
				int w = width - 12;
				int h = LIST_H + ImageBank.images[app.menu12Image].getHeight() - 11;
				int y = originY + (padding + y1);
				g.setColor(colorFill);
				g.fillRect(x, y, w, h);
				if (mode < 4) {
					int y2 = originY + padding + (Canvas2.rowHeight + 2) * 3 + 20;
					int x2 = (240 - Canvas2.saveMenu.width >> 1) + 5;
					g.setClip(0, 0, 240, 320);
					g.setColor(colorOutline);
					g.fillRect(x2, y2, 113, panelHeight - (Canvas2.rowHeight + 2) * 3 - 10);
					g.setColor(colorBtnFill);
					g.fillRect(x2 + 1, y2 + 1, 111, panelHeight - (Canvas2.rowHeight + 2) * 3 - 12);
					if (ready) {
						Canvas2.scrollText(Canvas2.textPainter);
					}
					g.setColor(16777215);
					g.setClip(x2 + 1, y2 + 1, 111, panelHeight - (Canvas2.rowHeight + 2) * 3 - 12);
					Canvas2.textPainter.paint(g, x2 + 1, y2 + 1 - Canvas2.scrollOffset);
					drawSelector(g);
				}
				int y3 = originY + height - 27;
				DrawUtil.fillBar(g, colorBorder, x, y3, w, 7);
				drawArrow(g, app.menu2Image, x + 6, x - 6 + w - ImageBank.images[app.menu2Image].getWidth() / 3, y3 + 2, 1);
				drawArrow(g, app.menu2Image, x + 6, x - 6 + w - ImageBank.images[app.menu2Image].getWidth() / 3, y3 + 2, 2);
				int y4 = y3 + (24 - (ImageBank.images[app.menu2Image].getHeight() + 2) >> 1);
				drawTitleBox(g, originX + (width - 80 >> 1), y4, CardDatabase.titleValue);
				drawTabs(g);
				if (mode != 4) {
					DrawUtil.drawScrollBar(g, app.menu4Image, originX + width - 21, originY + 24, Canvas2.saveMenu.selected, Canvas2.saveMenu.count, true);
				}
				if (buttonIcon <= 6) {
					if (mode == 3) {
						g.setClip(0, 0, 240, 320);
						int cellH = ImageBank.images[app.menu13Image].getHeight() / 11 + 2;
						int optX = originX + width - 50;
						int optY = baseY + Canvas2.saveMenu.offsetY;
						int optH = (cellH << 1) + 10;
						int[] options = { 7, 1 };
						if (buttonIcon == 6) {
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
							if (cursor2 == i) {
								g.setColor(colorBorder);
							} else {
								g.setColor(colorTabBg);
							}
							g.setClip(0, 0, 240, 320);
							g.fillRect(optX + 5, optY + 6 + cellH * i, 40, ImageBank.images[app.menu13Image].getHeight() / 11);
							g.setClip(optX + 5 + (40 - ImageBank.images[app.menu13Image].getWidth() >> 1), optY + 6 + cellH * i, ImageBank.images[app.menu13Image].getWidth(), ImageBank.images[app.menu13Image].getHeight() / 11);
							g.drawImage(ImageBank.images[app.menu13Image], optX + 5 + (40 - ImageBank.images[app.menu13Image].getWidth() >> 1), optY + 6 + cellH * i - ImageBank.images[app.menu13Image].getHeight() / 11 * options[i], 0);
						}
						break;
					}
					if (mode == 4) {
						int top = originY + (padding << 1) + y1;
						byte c = cursor2;
						int pos = 0;
						int centerX = 240 - ImageBank.images[app.menu9Image].getWidth() >> 1;
						for (int i = 0; i < CardDatabase.ownedKinds.length; i++) {
							if (CardDatabase.ownedKinds[i] != -1) {
								if (c == i) {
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
								if (AchievementTable.entries[18].status != 4 && CardDatabase.ownedKinds[i] == 3) {
									g.setClip(centerX, top + ((ImageBank.images[app.menu9Image].getHeight() >> 2) + 4) * pos, ImageBank.images[app.menu9Image].getWidth(), ImageBank.images[app.menu9Image].getHeight() >> 2);
									g.drawImage(ImageBank.images[app.menu9Image], centerX, top + ((ImageBank.images[app.menu9Image].getHeight() >> 2) + 4) * pos - (ImageBank.images[app.menu9Image].getHeight() >> 2 << 1), 0);
								} else {
									g.setClip(centerX, top + ((ImageBank.images[app.menu9Image].getHeight() >> 2) + 4) * pos, ImageBank.images[app.menu9Image].getWidth(), ImageBank.images[app.menu9Image].getHeight() >> 2);
									g.drawImage(ImageBank.images[app.menu9Image], centerX, top + ((ImageBank.images[app.menu9Image].getHeight() >> 2) + 4) * pos - (ImageBank.images[app.menu9Image].getHeight() >> 2) * CardDatabase.ownedKinds[i], 0);
								}
								pos++;
							}
						}
						drawItemPanel(g, CardDatabase.cards[itemIds[Canvas2.saveMenu.selected]], cursor2);
						return;
					}
				}
				return;
			}
		case 4:
			{
				DrawUtil.drawPanel(g, ImageBank.images[app.menu1Image], originX - 20, originY, width + 40, height);
				g.setClip(0, 0, 240, 320);
				int x = originX + 6;
				int y1 = ImageBank.images[app.menu3Image].getHeight() / 6;
				int w = width - 12;
				int h = LIST_H + ImageBank.images[app.menu12Image].getHeight() - 11;
				int y = originY + (padding + y1);
				g.setColor(colorFill);
				g.fillRect(x, y, w, h);
				drawUnitList(g, (byte) state);
				int y3 = originY + height - 27;
				DrawUtil.fillBar(g, colorBorder, x, y3, w, 7);
				drawArrow(g, app.menu2Image, x + 6, x - 6 + w - ImageBank.images[app.menu2Image].getWidth() / 3, y3 + 2, 1);
				drawArrow(g, app.menu2Image, x + 6, x - 6 + w - ImageBank.images[app.menu2Image].getWidth() / 3, y3 + 2, 2);
				int y4 = y3 + (24 - (ImageBank.images[app.menu2Image].getHeight() + 2) >> 1);
				drawTitleBox(g, originX + (width - 80 >> 1), y4, CardDatabase.titleValue);
				drawTabs(g);
				DrawUtil.drawScrollBar(g, app.menu4Image, originX + width - 21, originY + 24, Canvas2.saveMenu.selected, Canvas2.saveMenu.count, true);
				return;
			}
		case 5:
			{
				DrawUtil.drawPanel(g, ImageBank.images[app.menu1Image], originX - 20, originY, width + 40, height);
				g.setClip(0, 0, 240, 320);
				int x = originX + 6;
				int y1 = ImageBank.images[app.menu3Image].getHeight() / 6;
				int w = width - 12;
				int h = LIST_H + ImageBank.images[app.menu12Image].getHeight() - 11;
				int y = originY + (padding + y1);
				g.setColor(colorFill);
				g.fillRect(x, y, w, h);
				drawUnitList(g, (byte) state);
				int y2 = originY + padding + (Canvas2.rowHeight + 2) * 3 + 20;
				int x2 = (240 - Canvas2.saveMenu.width >> 1) + 40;
				g.setClip(0, 0, 240, 320);
				g.setColor(colorOutline);
				g.fillRect(x2, y2, 80, panelHeight - (Canvas2.rowHeight + 2) * 3 - 10);
				g.setColor(colorBtnFill);
				g.fillRect(x2 + 1, y2 + 1, 78, panelHeight - (Canvas2.rowHeight + 2) * 3 - 12);
				if (ready) {
					Canvas2.scrollText(Canvas2.textPainter);
				}
				g.setColor(16777215);
				g.setClip(x2 + 1, y2 + 1, 78, panelHeight - (Canvas2.rowHeight + 2) * 3 - 12);
				Canvas2.textPainter.paint(g, x2 + 1, y2 + 1 - Canvas2.scrollOffset);
				g.setClip(0, 0, 240, 320);
				y++;
				g.setColor(colorPortrait);
				g.fillRect(x + 5, y + 5, 70, 70);
				battle.update();
				battle.paint(g, -(x + 41), -(y + 67));
				g.setClip(0, 0, 240, 320);
				int y7 = y + (LIST_H - 13);
				DrawUtil.fillBar(g, colorBorder, x, y7, w >> 1, 5);
				if (AchievementTable.entries[18].status != 4 && buttonIcon == 3) {
					g.setClip(x + ((w >> 1) + 4 - ImageBank.images[app.menu9Image].getWidth() >> 1), y7 + 1, ImageBank.images[app.menu9Image].getWidth(), ImageBank.images[app.menu9Image].getHeight() >> 2);
					g.drawImage(ImageBank.images[app.menu9Image], x + ((w >> 1) + 4 - ImageBank.images[app.menu9Image].getWidth() >> 1), y7 + 1 - (ImageBank.images[app.menu9Image].getHeight() >> 2 << 1), 0);
				} else {
					g.setClip(x + ((w >> 1) + 4 - ImageBank.images[app.menu9Image].getWidth() >> 1), y7 + 1, ImageBank.images[app.menu9Image].getWidth(), ImageBank.images[app.menu9Image].getHeight() >> 2);
					g.drawImage(ImageBank.images[app.menu9Image], x + ((w >> 1) + 4 - ImageBank.images[app.menu9Image].getWidth() >> 1), y7 + 1 - (ImageBank.images[app.menu9Image].getHeight() >> 2) * buttonIcon, 0);
				}
				if (mode == 1) {
					blinkFrame++;
					if (blinkFrame > 10) {
						blinkFrame = 0;
					}
					g.setClip(x + 5 + (blinkFrame % 2 == 0 ? 0 : 2), y7 + 2, ImageBank.images[app.menu5Image].getWidth() >> 1, ImageBank.images[app.menu5Image].getHeight());
					g.drawImage(ImageBank.images[app.menu5Image], x + 5 + (blinkFrame % 2 == 0 ? 0 : 2), y7 + 2, 0);
					g.setClip(x + 60 + (blinkFrame % 2 == 0 ? 2 : 0), y7 + 2, ImageBank.images[app.menu5Image].getWidth() >> 1, ImageBank.images[app.menu5Image].getHeight());
					g.drawImage(ImageBank.images[app.menu5Image], x + 60 + (blinkFrame % 2 == 0 ? 2 : 0) - (ImageBank.images[app.menu5Image].getWidth() >> 1), y7 + 2, 0);
				}
				y7 += 17;
				DrawUtil.fillBar(g, colorBorder, x, y7, w >> 1, 5);
				g.setClip(x + 10, y7 + 1, ImageBank.images[app.menu10Image].getWidth(), ImageBank.images[app.menu10Image].getHeight() / 7);
				g.drawImage(ImageBank.images[app.menu10Image], x + 10, y7 + 1, 0);
				DrawUtil.drawNumber(g, ImageBank.images[app.menu4Image], CardDatabase.costs[buttonIcon], x + 60, y7 + 3, ImageBank.images[app.menu4Image].getWidth() / 13, 0, 17);
				int y3 = originY + height - 27;
				DrawUtil.fillBar(g, colorBorder, x, y3, w, 7);
				drawArrow(g, app.menu2Image, x + 6, x - 6 + w - ImageBank.images[app.menu2Image].getWidth() / 3, y3 + 2, 1);
				drawArrow(g, app.menu2Image, x + 6, x - 6 + w - ImageBank.images[app.menu2Image].getWidth() / 3, y3 + 2, 2);
				int y4 = y3 + (24 - (ImageBank.images[app.menu2Image].getHeight() + 2) >> 1);
				drawTitleBox(g, originX + (width - 80 >> 1), y4, CardDatabase.titleValue);
				drawTabs(g);
				return;
			}
		case 6:
			{
				DrawUtil.drawPanel(g, ImageBank.images[app.menu1Image], originX - 20, originY, width + 40, height);
				g.setClip(0, 0, 240, 320);
				int x = originX + 6;
				int y1 = ImageBank.images[app.menu3Image].getHeight() / 6;
				int w = width - 12;
				int h = LIST_H + ImageBank.images[app.menu12Image].getHeight() - 11;
				int y = originY + (padding + y1);
				g.setColor(colorFill);
				g.fillRect(x, y, w, h);
				if (Canvas2.nextState != -11) {
					drawUnitList(g, (byte) state);
				}
				int y3 = originY + height - 27;
				DrawUtil.fillBar(g, colorBorder, x, y3, w, 7);
				drawArrow(g, app.menu2Image, x + 6, x - 6 + w - ImageBank.images[app.menu2Image].getWidth() / 3, y3 + 2, 1);
				drawArrow(g, app.menu2Image, x + 6, x - 6 + w - ImageBank.images[app.menu2Image].getWidth() / 3, y3 + 2, 2);
				int y4 = y3 + (24 - (ImageBank.images[app.menu2Image].getHeight() + 2) >> 1);
				drawTitleBox(g, originX + (width - 80 >> 1), y4, CardDatabase.titleValue);
				drawTabs(g);
				return;
			}
		case 7:
			drawScreen(g);
			return;
		case 8:
			drawScreen(g);
			return;
		case 9:
			{
				int x = originX + 6;
				int y1 = ImageBank.images[app.menu3Image].getHeight() / 6;
				int w = width - 12;
				int h = LIST_H + ImageBank.images[app.menu12Image].getHeight() - 11;
				DrawUtil.drawPanel(g, ImageBank.images[app.menu1Image], originX, originY, width, height);
				g.setClip(0, 0, 240, 320);
				int y = originY + (padding + y1);
				g.setColor(colorFill);
				g.fillRect(x, y, w, h);
				Canvas2.scrollText(Canvas2.textPainter);
				g.setClip(x, y, w, h);
				Canvas2.textPainter.paint(g, x, y - Canvas2.scrollOffset);
				int y3 = originY + height - 27;
				DrawUtil.fillBar(g, colorBorder, x, y3, w, 7);
				drawArrow(g, app.menu2Image, x + 6, x - 6 + w - ImageBank.images[app.menu2Image].getWidth() / 3, y3 + 2, 1);
				return;
			}
		case 10:
			paintScreen(g);
			return;
		case 11:
			{
				DrawUtil.drawPanel(g, ImageBank.images[app.menu1Image], originX, originY, width, height);
				g.setClip(0, 0, 240, 320);
				int x = originX + 6;
				int y1 = ImageBank.images[app.menu3Image].getHeight() / 6;
				int w = width - 12;
				int h = LIST_H + ImageBank.images[app.menu12Image].getHeight() - 11;
				int y = originY + (padding + y1);
				g.setColor(colorFill);
				g.fillRect(x, y, w, h);
				drawUnitList(g, (byte) state);
				// caption box above the panel
				DrawUtil.drawPanel(g, ImageBank.images[app.menu1Image], originX + 20, originY - 10, width - 40, 30);
				g.setColor(16777215);
				g.setClip(0, 0, 240, 320);
				g.drawString(Strings.titles[6], 120, originY - 10 + (30 - Canvas2.fontHeight >> 1), 17);
				int y3 = originY + height - 27;
				DrawUtil.fillBar(g, colorBorder, x, y3, w, 7);
				drawArrow(g, app.menu2Image, x + 6, x - 6 + w - ImageBank.images[app.menu2Image].getWidth() / 3, y3 + 2, 1);
				drawArrow(g, app.menu2Image, x + 6, x - 6 + w - ImageBank.images[app.menu2Image].getWidth() / 3, y3 + 2, 2);
				int y4 = y3 + (24 - (ImageBank.images[app.menu2Image].getHeight() + 2) >> 1);
				drawTitleBox(g, originX + (width - 80 >> 1), y4, CardDatabase.titleValue);
				return;
			}
		case 12:
			{
				// full-screen score page
				DrawUtil.drawPanel(g, ImageBank.images[app.menu1Image], 0, 0, 240, 320);
				g.setClip(0, 0, 240, 320);
				g.setColor(16777215);
				if (mode == 0) {
					g.drawString("\u0110i\u1ec3m hi\u1ec7n t\u1ea1i", 120, (Canvas2.rowHeight << 1) - Canvas2.fontHeight >> 1, 17);
				} else {
					g.drawString("Quy t\u1eafc t\u00ednh \u0111i\u1ec3m", 120, (Canvas2.rowHeight << 1) - Canvas2.fontHeight >> 1, 17);
				}
				g.drawLine(2, Canvas2.rowHeight << 1, 236, Canvas2.rowHeight << 1);
				if (mode == 0) {
					DrawUtil.drawTriangle(g, 210, ((Canvas2.rowHeight << 1) - Canvas2.fontHeight >> 1) + 5, 10, 10, 1, 16777215, 0);
				} else {
					DrawUtil.drawTriangle(g, 20, ((Canvas2.rowHeight << 1) - Canvas2.fontHeight >> 1) + 5, 10, 10, 3, 16777215, 0);
				}
				Canvas2.scrollText(Canvas2.textPainter);
				g.setClip(10, (Canvas2.rowHeight << 1) + (Canvas2.rowHeight >> 1), 220, 320 - (Canvas2.rowHeight * 3 + (Canvas2.rowHeight >> 1)));
				Canvas2.textPainter.paint(g, 10, (Canvas2.rowHeight << 1) + (Canvas2.rowHeight >> 1) - Canvas2.scrollOffset);
				g.setClip(0, 0, 240, 320);
				Canvas2.drawSoftKey(g, 2, 238, 318, (byte) 4);
				Canvas2.drawSoftKey(g, 2, 238, 318, (byte) 2);
				break;
			}
		default:
			break;
		}
	}
}
