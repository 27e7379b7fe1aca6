import javax.microedition.lcdui.Graphics;

public final class GameMenuScreen {
    private static GameScreen app;
    public static byte mode;
    private byte cursor2;
    private byte buttonIcon;
    static boolean mode2 = true;
    private byte row = 0;
    private String[] labels;
    public int offset;
    public int width;
    private int height;
    public static int originX;
    private static int originY;
    public static int state;
    public short count;
    public byte filter;
    public static byte phase;
    private int padding = 7;
    private boolean active;
    public boolean active2;
    private static int baseY2 = 99;
    private static int panelHeight = 99 + 57;
    public static int itemIds[] = new int[Codes.itemStats.length];
    public static int borderColor = 0x948663;
    public static int colorFill = 0xfeefc6;
    public static int colorOutline = 0x412000;
    public static int innerColor = 0x473500;
    public static int bevelColor = 0x579155;
    public static int accentColor2 = 0xa9e461;

    public final void setupOptions(int characterId) {
        for (int i = 0; i < itemIds.length; i++) {
            itemIds[i] = -1;
        }
        int itemIndex = 0;
        int[] widthRef = new int[1];
        String[] labelRef = new String[1];
        if (app.nextState == 50) {
            widthRef[0] = 80;
            Canvas2.saveMenu.configure(80, (Canvas2.rowHeight + 2) * 3, Canvas2.font, 80, Canvas2.rowHeight, 2, widthRef);
        } else {
            widthRef[0] = 100;
            Canvas2.saveMenu.configure(100, 100, Canvas2.font, 100, Canvas2.rowHeight, 2, widthRef);
        }
        int categoryHeaders[][] = {{0x19, 0x1c, 0, 0x14}, {25, 28, 11, 20}, {25, 28, 17, 20}, {25, 28, 6, 20}};
        int slot = 0;
        for (int column = 0; column < categoryHeaders.length; column++) {
            for (; slot < CardDatabase.skillIds[characterId].length; slot++) {
                if (CardDatabase.skillIds[characterId][slot] == -1) {
                    slot = 0;
                    break;
                }
                if (CardDatabase.skillTypes[characterId][slot] == categoryHeaders[characterId][column]) {
                    if (CardDatabase.skillTypes[characterId][slot] == 0x19 || CardDatabase.skillTypes[characterId][slot] == 0x1c || CardDatabase.skillTypes[characterId][slot] == 0x14) {
                        labelRef[0] = Strings.skillNames[CardDatabase.skillIds[characterId][slot]];
                    } else {
                        labelRef[0] = new StringBuffer("lv").append(CardDatabase.skillLevels[characterId][slot]).append(Strings.skillNames[CardDatabase.skillIds[characterId][slot]]).toString();
                    }
                    Canvas2.saveMenu.setItem(slot, labelRef);
                    itemIds[itemIndex] = slot;
                    itemIndex++;
                }

            }

        }

        int itemCount = 4;
        if (app.nextState == 50) {
            itemCount = 3;
        }
        for (; itemIndex < itemCount; itemIndex++) {
            labelRef[0] = Strings.common[2];
            Canvas2.saveMenu.setItem(slot, labelRef);
            itemIds[itemIndex] = itemIndex;
        }

        if (CardDatabase.skillIds[characterId][0] != -1 && app.nextState != 42) {
            Canvas2.textPainter.setSize(78, panelHeight - (Canvas2.rowHeight + 2) * 3 - 12);
            Canvas2.textPainter.setFont(Canvas2.font);
            Canvas2.textPainter.setColor(0xffffff);
            drawItemDetail(characterId, itemIds[0]);
            Canvas2.resetScroll();
        }
    }

    private static void drawItemDetail(int characterId, int optionIndex) {
        if (CardDatabase.skillTypes[characterId][optionIndex] == -1) {
            Canvas2.textPainter.setText(Strings.common[2]);
            return;
        }
        switch (CardDatabase.skillTypes[characterId][optionIndex]) {
            case 25:
                if (Codes.skillStats[CardDatabase.skillIds[characterId][optionIndex]][2] == 0) {
                    Canvas2.textPainter.setText((new StringBuffer(String.valueOf(Strings.skillTexts[1]))).append(Strings.skillTexts[3]).append("%n%").append(Codes.skillStats[CardDatabase.skillIds[characterId][optionIndex]][4]).append(Codes.skillStats[CardDatabase.skillIds[characterId][optionIndex]][4] > 100 ? "" : "%").toString());
                    return;
                } else {
                    Canvas2.textPainter.setText((new StringBuffer(String.valueOf(Strings.skillTexts[2]))).append(Strings.skillTexts[3]).append("%n%").append(Codes.skillStats[CardDatabase.skillIds[characterId][optionIndex]][4]).append(Codes.skillStats[CardDatabase.skillIds[characterId][optionIndex]][4] > 100 ? "" : "%").toString());
                    return;
                }
            case 28:
                if (Codes.skillStats[CardDatabase.skillIds[characterId][optionIndex]][2] == 0) {
                    Canvas2.textPainter.setText((new StringBuffer(String.valueOf(Strings.skillTexts[1]))).append(Strings.skillTexts[4]).append("%n%").append(Codes.skillStats[CardDatabase.skillIds[characterId][optionIndex]][4]).append(Codes.skillStats[CardDatabase.skillIds[characterId][optionIndex]][4] > 100 ? "" : "%").toString());
                    return;
                } else {
                    Canvas2.textPainter.setText((new StringBuffer(String.valueOf(Strings.skillTexts[2]))).append(Strings.skillTexts[4]).append("%n%").append(Codes.skillStats[CardDatabase.skillIds[characterId][optionIndex]][4]).append(Codes.skillStats[CardDatabase.skillIds[characterId][optionIndex]][4] > 100 ? "" : "%").toString());
                    return;
                }
            default:
                if (Codes.skillStats[CardDatabase.skillIds[characterId][optionIndex]][2] == 0) {
                    Canvas2.textPainter.setText((new StringBuffer(String.valueOf(Strings.skillTexts[5]))).append("%n%").append(Codes.skillStats[CardDatabase.skillIds[characterId][optionIndex]][4] + (CardDatabase.skillLevels[characterId][optionIndex] - 1) * Codes.skillStats[CardDatabase.skillIds[characterId][optionIndex]][5]).append("%n%").append(Strings.skillTexts[7]).toString());
                    return;
                } else {
                    Canvas2.textPainter.setText((new StringBuffer(String.valueOf(Strings.skillTexts[5]))).append("%n%").append(Codes.skillStats[CardDatabase.skillIds[characterId][optionIndex]][4] + (CardDatabase.skillLevels[characterId][optionIndex] - 1) * Codes.skillStats[CardDatabase.skillIds[characterId][optionIndex]][5]).append("%n%").append(Strings.skillTexts[6]).toString());
                    return;
                }
        }
    }

    private void layoutItemList() {
        for (int i = 0; i < itemIds.length; i++) {
            itemIds[i] = -1;
        }
        int itemIndex = 0;
        int[] widthRef = new int[1];
        String[] labelRef = new String[1];
        widthRef[0] = 130;
        Canvas2.saveMenu.configure(130, panelHeight, Canvas2.font, 130, Canvas2.rowHeight, 2, widthRef);
        for (int slot = 0; slot < CardDatabase.achievementIds.length; slot++) {
            if (CardDatabase.achievementIds[slot] == -1 && slot > Canvas2.saveMenu.visibleRows - 1) {
                break;
            }
            if (CardDatabase.achievementIds[slot] == -1 && slot <= Canvas2.saveMenu.visibleRows - 1) {
                labelRef[0] = Strings.common[2];
            } else if (AchievementTable.entries[CardDatabase.achievementIds[slot]].status == 4) {
                labelRef[0] = (new StringBuffer(String.valueOf(Strings.achievementTexts[1]))).append(Strings.achievementNames[CardDatabase.achievementIds[slot] - 50]).append(Strings.achievementTexts[3]).toString();
            } else if (AchievementTable.entries[CardDatabase.achievementIds[slot]].status == 0) {
                labelRef[0] = (new StringBuffer(String.valueOf(Strings.achievementTexts[1]))).append(Strings.achievementNames[CardDatabase.achievementIds[slot] - 50]).append(Strings.achievementTexts[4]).toString();
            } else {
                labelRef[0] = (new StringBuffer(String.valueOf(Strings.achievementTexts[1]))).append(Strings.achievementNames[CardDatabase.achievementIds[slot] - 50]).append(Strings.achievementTexts[2]).toString();
            }
            Canvas2.saveMenu.setItem(slot, labelRef);
            itemIds[itemIndex] = slot;
            itemIndex++;
        }

        Canvas2.textPainter.setSize(width - 10, height - Canvas2.font.getHeight() * 5);
        Canvas2.textPainter.setFont(Canvas2.font);
        Canvas2.textPainter.setColor(0xffffff);
    }

    private void initDialog() {
        int widthRef[] = new int[1];
        String labelRef[] = new String[1];
        widthRef[0] = 150;
        Canvas2.saveMenu.configure(150, 320 - (Canvas2.rowHeight << 3), Canvas2.font, 150, Canvas2.rowHeight + 2, 3, widthRef);
        labelRef[0] = labels[0];
        Canvas2.saveMenu.setItem(0, labelRef);
        labelRef[0] = labels[1];
        Canvas2.saveMenu.setItem(1, labelRef);
        labelRef[0] = Strings.dialogTexts[2];
        Canvas2.saveMenu.setItem(2, labelRef);
        filter = 0;
    }

    private void paintScreen(Graphics g) {
        int oy = originY;
        int lx = originX + 6;
        int arrowH = ImageBank.images[app.menu3Image].getHeight() / 6;
        int ih = width - 12;
        int iy2 = baseY2 + ImageBank.images[app.menu12Image].getHeight() - 11;
        DrawUtil.drawFrame(g, ImageBank.images[app.menu1Image], originX, originY, width, height);
        g.setClip(0, 0, 240, 320);
        int y1 = oy + (padding + arrowH);
        g.setColor(colorFill);
        g.fillRect(lx, y1, ih, iy2);
        if (phase != 1) {
            drawUnitList(g, (byte) state);
        }
        if (phase == 1) {
            int iy = originY + padding + (Canvas2.rowHeight + 2) * 3 + 20;
            int ix = (240 - Canvas2.saveMenu.width >> 1) - 10;
            g.setClip(0, 0, 240, 320);
            g.setColor(colorOutline);
            g.fillRect(ix, iy, 130, panelHeight - (Canvas2.rowHeight + 2) * 3 - 10);
            g.setColor(innerColor);
            g.fillRect(ix + 1, iy + 1, 128, panelHeight - (Canvas2.rowHeight + 2) * 3 - 12);
            Canvas2.scrollText(Canvas2.textPainter);
            g.setColor(0xffffff);
            g.setClip(ix + 1, iy + 1, 128, panelHeight - (Canvas2.rowHeight + 2) * 3 - 12);
            Canvas2.textPainter.paint(g, ix + 1, (iy + 1) - Canvas2.scrollOffset);
            drawUnitList(g, (byte) state);
            DrawUtil.drawScrollBar(g, app.menu4Image, originX + width - 21, originY + 0x18, Canvas2.saveMenu.cursor, Canvas2.saveMenu.size, true);
        } else if (phase == 3 || phase == 4 || phase == 2) {
            DrawUtil.drawFrame(g, ImageBank.images[app.menu1Image], originX, originY, width, height);
            g.setClip(0, 0, 240, 320);
            if (phase == 2) {
                Canvas2.smallTextPainter.drawAnchored(g, originX + 10, originY - (Canvas2.rowHeight << 1), 17, 0, true);
                if (active) {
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
                Canvas2.smallTextPainter.drawAnchored(g, originX + 10, originY - Canvas2.rowHeight, 17, 0, true);
            }
        }
        int footerY = originY + height - 27;
        DrawUtil.fillBar(g, borderColor, lx, footerY, ih, 7);
        drawArrow(g, app.menu2Image, lx + 6, (lx - 6 + ih) - (ImageBank.images[app.menu2Image].getWidth() / 3), footerY + 2, 1);
        drawArrow(g, app.menu2Image, lx + 6, (lx - 6 + ih) - (ImageBank.images[app.menu2Image].getWidth() / 3), footerY + 2, 2);
        int y = footerY + (24 - (ImageBank.images[app.menu2Image].getHeight() + 2) >> 1);
        drawTitleBox(g, originX + (width - 80 >> 1), y, CardDatabase.money);
    }

    public final void buildSelectableList() {
        int helpIndex = 0;
        boolean selectable = false;
        int[] listWidth = new int[1];
        String[] tmpLabel = new String[1];
        if (app.nextState == 42) {
            listWidth[0] = 100 - Canvas2.font.stringWidth("88");
            Canvas2.saveMenu.configure(100, 100, Canvas2.font, 100, Canvas2.rowHeight, 2, listWidth);
        } else {
            if (state == 3 || state == 2) {
                listWidth[0] = 113 - Canvas2.font.stringWidth("88");
            } else if (state == 8) {
                listWidth[0] = 130 - Canvas2.font.stringWidth("8888888");
            } else {
                listWidth[0] = 130 - Canvas2.font.stringWidth("88");
            }
            if (state == 3 || state == 2) {
                Canvas2.saveMenu.configure(113, (Canvas2.rowHeight + 2) * 3, Canvas2.font, 113, Canvas2.rowHeight, 2, listWidth);
            } else {
                Canvas2.saveMenu.configure(130, (Canvas2.rowHeight + 2) * 3, Canvas2.font, 130, Canvas2.rowHeight, 2, listWidth);
            }
        }
        for (int i = 0; i < itemIds.length; i++) {
            itemIds[i] = -1;
        }

        for (int index = 0; index < CardDatabase.items.length; index++) {
            // copies of this item already equipped by party members
            int usedCount = 0;
            if (CardDatabase.items[index] == null) {
                continue;
            }
            if (app.nextState == 50) {
                if (state == 10) {
                    if (filter == 0 && CardDatabase.items[index].kind < 59 || filter == 1 && CardDatabase.items[index].kind == 79) {
                        selectable = true;
                        for (int member = 0; member < CardDatabase.partySlots.length; member++) {
                            if (CardDatabase.partySlots[member] >= 0) {
                                for (int slot = 0; slot < CardDatabase.equippedItems[member].length; slot++) {
                                    if (CardDatabase.equippedItems[member][slot] >= 0 && index == CardDatabase.equippedItems[member][slot]) {
                                        usedCount++;
                                    }
                                }

                            }
                        }

                        if (CardDatabase.items[index].quantity - usedCount == 0) {
                            selectable = false;
                        }
                    }
                } else if (state == 3) {
                    if (buttonIcon == 0) {
                        if (CardDatabase.items[index].kind < 29) {
                            selectable = true;
                        }
                    } else if (buttonIcon == 1) {
                        if (CardDatabase.items[index].kind == 29) {
                            selectable = true;
                        }
                    } else if (buttonIcon == 2) {
                        if (CardDatabase.items[index].kind == 41) {
                            selectable = true;
                        }
                    } else if (buttonIcon == 3) {
                        if (CardDatabase.items[index].kind == 47) {
                            selectable = true;
                        }
                    } else if (buttonIcon == 4) {
                        if (CardDatabase.items[index].kind == 53) {
                            selectable = true;
                        }
                    } else if (buttonIcon == 5) {
                        if (CardDatabase.items[index].kind == 35) {
                            selectable = true;
                        }
                    } else if (buttonIcon == 6) {
                        if (CardDatabase.items[index].kind >= 59 && CardDatabase.items[index].kind < 73) {
                            selectable = true;
                        }
                    } else if (buttonIcon == 7 && CardDatabase.items[index].kind >= 73 && CardDatabase.items[index].kind < 82) {
                        selectable = true;
                    }
                    if (selectable) {
                        for (int member = 0; member < CardDatabase.partySlots.length; member++) {
                            if (CardDatabase.partySlots[member] >= 0) {
                                for (int slot = 0; slot < CardDatabase.equippedItems[member].length; slot++) {
                                    if (CardDatabase.equippedItems[member][slot] >= 0 && index == CardDatabase.equippedItems[member][slot]) {
                                        usedCount++;
                                    }
                                }

                            }
                        }

                        if (CardDatabase.items[index].quantity - usedCount == 0) {
                            selectable = false;
                        }
                    }
                } else if (state == 8) {
                    if (Codes.itemStats[CardDatabase.items[index].baseId()][2] != -1) {
                        selectable = true;
                        for (int member = 0; member < CardDatabase.partySlots.length; member++) {
                            if (CardDatabase.partySlots[member] >= 0) {
                                for (int slot = 0; slot < CardDatabase.equippedItems[member].length; slot++) {
                                    if (CardDatabase.equippedItems[member][slot] >= 0 && index == CardDatabase.equippedItems[member][slot]) {
                                        usedCount++;
                                    }
                                }

                            }
                        }

                        if (CardDatabase.items[index].quantity - usedCount == 0) {
                            selectable = false;
                        }
                    }
                } else if (state == 2) {
                    switch (row) {
                        case 0:
                            if (buttonIcon == 0) {
                                if (Codes.itemStats[CardDatabase.items[index].baseId()][0] >= 0 && Codes.itemStats[CardDatabase.items[index].baseId()][0] <= 5 && CardDatabase.levels[buttonIcon] >= Codes.itemStats[CardDatabase.items[index].baseId()][10]) {
                                    selectable = true;
                                }
                                if (Codes.itemStats[CardDatabase.items[index].baseId()][0] == 24 || Codes.itemStats[CardDatabase.items[index].baseId()][0] == 26) {
                                    selectable = true;
                                }
                            } else if (buttonIcon == 1) {
                                if (Codes.itemStats[CardDatabase.items[index].baseId()][0] >= 12 && Codes.itemStats[CardDatabase.items[index].baseId()][0] <= 17 && CardDatabase.levels[buttonIcon] >= Codes.itemStats[CardDatabase.items[index].baseId()][10]) {
                                    selectable = true;
                                }
                                if (Codes.itemStats[CardDatabase.items[index].baseId()][0] == 28) {
                                    selectable = true;
                                }
                            } else if (buttonIcon == 2) {
                                if (Codes.itemStats[CardDatabase.items[index].baseId()][0] >= 18 && Codes.itemStats[CardDatabase.items[index].baseId()][0] <= 23 && CardDatabase.levels[buttonIcon] >= Codes.itemStats[CardDatabase.items[index].baseId()][10]) {
                                    selectable = true;
                                }
                            } else if (buttonIcon == 3) {
                                if (Codes.itemStats[CardDatabase.items[index].baseId()][0] >= 6 && Codes.itemStats[CardDatabase.items[index].baseId()][0] <= 11 && CardDatabase.levels[buttonIcon] >= Codes.itemStats[CardDatabase.items[index].baseId()][10]) {
                                    selectable = true;
                                }
                                if (Codes.itemStats[CardDatabase.items[index].baseId()][0] == 0x19) {
                                    selectable = true;
                                }
                            }
                            break;
                        case 1:
                            if (Codes.itemStats[CardDatabase.items[index].baseId()][0] >= 29 && Codes.itemStats[CardDatabase.items[index].baseId()][0] <= 34 && CardDatabase.levels[buttonIcon] >= Codes.itemStats[CardDatabase.items[index].baseId()][10]) {
                                selectable = true;
                            }
                            break;
                        case 2:
                            if (Codes.itemStats[CardDatabase.items[index].baseId()][0] >= 41 && Codes.itemStats[CardDatabase.items[index].baseId()][0] <= 46 && CardDatabase.levels[buttonIcon] >= Codes.itemStats[CardDatabase.items[index].baseId()][10]) {
                                selectable = true;
                            }
                            break;
                        case 3:
                            if (Codes.itemStats[CardDatabase.items[index].baseId()][0] >= 47 && Codes.itemStats[CardDatabase.items[index].baseId()][0] <= 52 && CardDatabase.levels[buttonIcon] >= Codes.itemStats[CardDatabase.items[index].baseId()][10]) {
                                selectable = true;
                            }
                            break;
                        case 4:
                            if (Codes.itemStats[CardDatabase.items[index].baseId()][0] >= 53 && Codes.itemStats[CardDatabase.items[index].baseId()][0] <= 58 && CardDatabase.levels[buttonIcon] >= Codes.itemStats[CardDatabase.items[index].baseId()][10]) {
                                selectable = true;
                            }
                            break;
                        case 5:
                            if (Codes.itemStats[CardDatabase.items[index].baseId()][0] >= 35 && Codes.itemStats[CardDatabase.items[index].baseId()][0] <= 40 && CardDatabase.levels[buttonIcon] >= Codes.itemStats[CardDatabase.items[index].baseId()][10]) {
                                selectable = true;
                            }
                            break;
                    }  if (selectable) {
                        for (int member = 0; member < CardDatabase.partySlots.length; member++) {
                            if (CardDatabase.partySlots[member] >= 0) {
                                for (int slot = 0; slot < CardDatabase.equippedItems[member].length; slot++) {
                                    if (CardDatabase.equippedItems[member][slot] >= 0 && index == CardDatabase.equippedItems[member][slot]) {
                                        usedCount++;
                                    }
                                }

                            }
                        }

                        if (CardDatabase.items[index].quantity - usedCount == 0) {
                            selectable = false;
                        }
                    }
                }
            } else if (app.nextState == 42 && CardDatabase.items[index].kind >= 59 && CardDatabase.items[index].kind < 73) {
                selectable = true;
            }
            if (selectable) {
                if (CardDatabase.items[index].nameId < 200) {
                    tmpLabel[0] = Strings.itemNames[CardDatabase.items[index].nameId];
                    if (state == 8) {
                        tmpLabel[0] = (new StringBuffer(String.valueOf(tmpLabel[0]))).append("x").append(CardDatabase.items[index].quantity - usedCount).toString();
                    }
                } else {
                    tmpLabel[0] = (new StringBuffer("+")).append(CardDatabase.items[index].plusLevel).append(Strings.itemNames[CardDatabase.items[index].baseId()]).toString();
                }
                Canvas2.saveMenu.setItem(index, tmpLabel);
                itemIds[helpIndex] = index;
                if (helpIndex == 0) {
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
                    if (state != 7 && state != 8 && state != 2) {
                        Canvas2.textPainter.setText(Strings.itemDescriptions[CardDatabase.items[index].baseId()]);
                    }
                    if (state == 3 && CardDatabase.items[index].kind <= 53) {
                        String label = Strings.itemDescriptions[CardDatabase.items[index].baseId()];
                        String s1 = (new StringBuffer(String.valueOf(label))).append(buildItemDescription(CardDatabase.items[index])).toString();
                        Canvas2.textPainter.setText(s1);
                    }
                }
                helpIndex++;
                selectable = false;
            }
        }

        if (helpIndex == 0) {
            if (state == 3 || state == 2) {
                Canvas2.textPainter.setSize(111, panelHeight - (Canvas2.rowHeight + 2) * 3 - 12);
            } else {
                Canvas2.textPainter.setSize(128, panelHeight - (Canvas2.rowHeight + 2) * 3 - 12);
            }
            Canvas2.textPainter.setText(Strings.common[2]);
        }
        int maxSlots = 3;
        if (app.nextState == 42) {
            maxSlots = Canvas2.saveMenu.visibleRows;
        }
        for (; helpIndex < maxSlots; helpIndex++) {
            tmpLabel[0] = Strings.common[2];
            Canvas2.saveMenu.setItem(helpIndex, tmpLabel);
        }

    }
}
