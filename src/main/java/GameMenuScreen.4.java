import javax.microedition.lcdui.Graphics;

public final class GameMenuScreen {
    private static GameScreen app;
    public static byte mode;
    private byte cursor;
    private byte buttonIcon;
    static boolean listReady = true;
    private byte step = 0;
    public int panelWidth;
    private int panelHeight;
    public static int panelX;
    private static int panelY;
    public static int state;
    public int offset;
    public short timer;
    private static int counter;
    private short blinkCounter;
    public byte page;
    public static byte lastKey;
    private String[] lines;
    public static int[] indexB = new int[ItemCatalog.entries.length];
    private boolean dirty;
    private int animX;
    private int animY;
    public static int frameColor = 9733731;
    public static int backgroundColor = 16707526;
    public static int portraitColor = 3089152;
    public static int shadowColor = 4666624;
    public static int accentColor = 5738837;
    public static int labelColor = 11134049;
    private int topMargin = 7;
    public boolean visible;
    private static ItemData[] items;
    private int refreshFlag;
    private int infoOffsetX = 82;
    private static int portraitAreaHeight = 99;
    private Actor portrait;
    private static int listHeight = 99 + 57;
    private int frame;

    private void drawStatusScreen(Graphics graphics) {
        int top = panelY;
        Painter.drawFrame(graphics, Resources.images[app.panelImage], panelX - 20, panelY, panelWidth + 40, panelHeight);
        graphics.setClip(0, 0, 240, 320);
        int left = panelX + 6;
        int titleOffset = Resources.images[app.titleImage].getHeight() / 6;
        int innerWidth = panelWidth - 12;
        int innerHeight = portraitAreaHeight + Resources.images[app.statPanelImage].getHeight() - 11;
        int innerTop = top + (topMargin + titleOffset);
        graphics.setColor(backgroundColor);
        graphics.fillRect(left, innerTop, innerWidth, innerHeight);
        int rowY = innerTop + 3;
        int rowX = left + infoOffsetX;
        Painter.drawBar(graphics, frameColor, rowX, rowY, (innerWidth >> 1) - 1, 5);
        // the fourth member shows name frame 2 until entry 18 reaches state 4
        if (Progress.entries[18].state != 4 && buttonIcon == 3) {
            graphics.setClip(rowX + ((innerWidth >> 1) - 1 - Resources.images[app.nameImage].getWidth() >> 1), rowY + 1,
                    Resources.images[app.nameImage].getWidth(), Resources.images[app.nameImage].getHeight() >> 2);
            graphics.drawImage(Resources.images[app.nameImage],
                    rowX + ((innerWidth >> 1) - 1 - Resources.images[app.nameImage].getWidth() >> 1),
                    rowY + 1 - (Resources.images[app.nameImage].getHeight() >> 2 << 1), 0);
        } else {
            graphics.setClip(rowX + ((innerWidth >> 1) - 1 - Resources.images[app.nameImage].getWidth() >> 1), rowY + 1,
                    Resources.images[app.nameImage].getWidth(), Resources.images[app.nameImage].getHeight() >> 2);
            graphics.drawImage(Resources.images[app.nameImage],
                    rowX + ((innerWidth >> 1) - 1 - Resources.images[app.nameImage].getWidth() >> 1),
                    rowY + 1 - (Resources.images[app.nameImage].getHeight() >> 2) * buttonIcon, 0);
        }
        // blinking arrows while a member is being chosen
        if (mode == 1) {
            blinkCounter++;
            if (blinkCounter > 10) {
                blinkCounter = 0;
            }
            graphics.setClip(rowX + 5 + (blinkCounter % 2 == 0 ? 0 : 2), rowY + 2,
                    Resources.images[app.arrowImage].getWidth() >> 1, Resources.images[app.arrowImage].getHeight());
            graphics.drawImage(Resources.images[app.arrowImage], rowX + 5 + (blinkCounter % 2 == 0 ? 0 : 2), rowY + 2, 0);
            graphics.setClip(rowX + 60 + (blinkCounter % 2 == 0 ? 2 : 0), rowY + 2,
                    Resources.images[app.arrowImage].getWidth() >> 1, Resources.images[app.arrowImage].getHeight());
            graphics.drawImage(Resources.images[app.arrowImage],
                    rowX + 60 + (blinkCounter % 2 == 0 ? 2 : 0) - (Resources.images[app.arrowImage].getWidth() >> 1),
                    rowY + 2, 0);
        }
        rowY += 18;
        rowX += 6;
        for (int stat = 0; stat < 3; stat++) {
            graphics.setClip(rowX, rowY + 1, Resources.images[app.statIconImage].getWidth() / 3,
                    Resources.images[app.statIconImage].getHeight());
            graphics.drawImage(Resources.images[app.statIconImage],
                    rowX - Resources.images[app.statIconImage].getWidth() / 3 * stat, rowY + 1, 0);
            graphics.setClip(rowX + 2 + Resources.images[app.statIconImage].getWidth() / 3, rowY,
                    Resources.images[app.barImage].getWidth(), Resources.images[app.barImage].getHeight() >> 2);
            graphics.drawImage(Resources.images[app.barImage],
                    rowX + 2 + Resources.images[app.statIconImage].getWidth() / 3, rowY, 0);
            int max = 10;
            int current = 0;
            if (stat == 0) {
                max = Party.maxHp[buttonIcon];
                current = Party.hp[buttonIcon];
            } else if (stat == 1) {
                max = Party.maxMp[buttonIcon];
                current = Party.mp[buttonIcon];
            } else if (stat == 2) {
                if (Party.level[buttonIcon] == 60) {
                    current = max = Resources.images[app.barImage].getWidth();
                } else {
                    max = Tables.expForLevel((int) Party.level[buttonIcon]);
                    current = Party.exp[buttonIcon];
                }
            }
            int fill = Resources.images[app.barImage].getWidth() * current / max;
            if (current > 0 && fill < Resources.images[app.barImage].getWidth() / 10) {
                fill = Resources.images[app.barImage].getWidth() / 10;
            }
            graphics.setClip(rowX + 2 + Resources.images[app.statIconImage].getWidth() / 3, rowY, fill,
                    Resources.images[app.barImage].getHeight() >> 2);
            graphics.drawImage(Resources.images[app.barImage],
                    rowX + 2 + Resources.images[app.statIconImage].getWidth() / 3,
                    rowY - (Resources.images[app.barImage].getHeight() >> 2) * (stat + 1), 0);
            if (stat != 2) {
                int digitX = rowX + 2 + Resources.images[app.statIconImage].getWidth() / 3
                        + (Resources.images[app.barImage].getWidth() >> 1)
                        - (Resources.images[app.digitImage].getWidth() / 13 >> 1);
                graphics.setClip(digitX, rowY + 2, Resources.images[app.digitImage].getWidth() / 13,
                        Resources.images[app.digitImage].getHeight());
                graphics.drawImage(Resources.images[app.digitImage],
                        digitX - Resources.images[app.digitImage].getWidth() / 13 * 10, rowY + 2, 0);
                Painter.drawNumber(graphics, Resources.images[app.digitImage], current,
                        digitX - (Resources.images[app.barImage].getWidth() >> 2) + 2, rowY + 2,
                        Resources.images[app.digitImage].getWidth() / 13, 0, 17);
                Painter.drawNumber(graphics, Resources.images[app.digitImage], max,
                        digitX + (Resources.images[app.barImage].getWidth() >> 2) + 2, rowY + 2,
                        Resources.images[app.digitImage].getWidth() / 13, 0, 17);
            }
            rowY += (Resources.images[app.barImage].getHeight() >> 2) + 1;
        }
        rowX -= 6;
        rowY += 2;
        Painter.drawBar(graphics, frameColor, rowX, rowY, (innerWidth >> 1) - 1, 5);
        graphics.setClip(rowX + 10, rowY + 1, Resources.images[app.levelImage].getWidth(),
                Resources.images[app.levelImage].getHeight() / 7);
        graphics.drawImage(Resources.images[app.levelImage], rowX + 10, rowY + 1, 0);
        Painter.drawNumber(graphics, Resources.images[app.digitImage], Party.level[buttonIcon], rowX + 60, rowY + 3,
                Resources.images[app.digitImage].getWidth() / 13, 0, 17);
        graphics.setClip(0, 0, 240, 320);
        innerTop++;
        graphics.setColor(portraitColor);
        graphics.fillRect(left + 5, innerTop + 5, 70, 70);
        portrait.update();
        portrait.paint(graphics, -(left + 41), -(innerTop + 67));
        graphics.setClip(0, 0, 240, 320);
        int statPanelY = innerTop + (portraitAreaHeight - 13);
        graphics.drawImage(Resources.images[app.statPanelImage], left + 1, statPanelY, 0);
        graphics.setClip(left + 11,
                statPanelY + 5 + ((Resources.images[app.statPanelImage].getHeight() >> 1)
                        - (Resources.images[app.attributeImage].getHeight() >> 2) >> 1),
                Resources.images[app.attributeImage].getWidth(), Resources.images[app.attributeImage].getHeight() >> 2);
        graphics.drawImage(Resources.images[app.attributeImage], left + 11,
                statPanelY + 5 + ((Resources.images[app.statPanelImage].getHeight() >> 1)
                        - (Resources.images[app.attributeImage].getHeight() >> 2) >> 1), 0);
        graphics.setClip(left + 6 + (Resources.images[app.statPanelImage].getWidth() >> 1),
                statPanelY + 5 + ((Resources.images[app.statPanelImage].getHeight() >> 1)
                        - (Resources.images[app.attributeImage].getHeight() >> 2) >> 1),
                Resources.images[app.attributeImage].getWidth(), Resources.images[app.attributeImage].getHeight() >> 2);
        graphics.drawImage(Resources.images[app.attributeImage],
                left + 6 + (Resources.images[app.statPanelImage].getWidth() >> 1),
                statPanelY + 5 + ((Resources.images[app.statPanelImage].getHeight() >> 1)
                        - (Resources.images[app.attributeImage].getHeight() >> 2) >> 1)
                - (Resources.images[app.attributeImage].getHeight() >> 2), 0);
        graphics.setClip(left + 11,
                statPanelY - 5 + (Resources.images[app.statPanelImage].getHeight() >> 1)
                + ((Resources.images[app.statPanelImage].getHeight() >> 1)
                        - (Resources.images[app.attributeImage].getHeight() >> 2) >> 1),
                Resources.images[app.attributeImage].getWidth(), Resources.images[app.attributeImage].getHeight() >> 2);
        graphics.drawImage(Resources.images[app.attributeImage], left + 11,
                statPanelY - 5 + (Resources.images[app.statPanelImage].getHeight() >> 1)
                + ((Resources.images[app.statPanelImage].getHeight() >> 1)
                        - (Resources.images[app.attributeImage].getHeight() >> 2) >> 1)
                - (Resources.images[app.attributeImage].getHeight() >> 2 << 1), 0);
        graphics.setClip(left + 6 + (Resources.images[app.statPanelImage].getWidth() >> 1),
                statPanelY - 5 + (Resources.images[app.statPanelImage].getHeight() >> 1)
                + ((Resources.images[app.statPanelImage].getHeight() >> 1)
                        - (Resources.images[app.attributeImage].getHeight() >> 2) >> 1),
                Resources.images[app.attributeImage].getWidth(), Resources.images[app.attributeImage].getHeight() >> 2);
        graphics.drawImage(Resources.images[app.attributeImage],
                left + 6 + (Resources.images[app.statPanelImage].getWidth() >> 1),
                statPanelY - 5 + (Resources.images[app.statPanelImage].getHeight() >> 1)
                + ((Resources.images[app.statPanelImage].getHeight() >> 1)
                        - (Resources.images[app.attributeImage].getHeight() >> 2) >> 1)
                - (Resources.images[app.attributeImage].getHeight() >> 2) * 3, 0);
        Painter.drawNumber(graphics, Resources.images[app.smallDigitImage], Tables.strength(buttonIcon),
                left + 10 + (Resources.images[app.statPanelImage].getWidth() >> 1) - 15,
                statPanelY + 5 + ((Resources.images[app.statPanelImage].getHeight() >> 1)
                        - Resources.images[app.smallDigitImage].getHeight() >> 1),
                Resources.images[app.smallDigitImage].getWidth() / 10, 0, 24);
        Painter.drawNumber(graphics, Resources.images[app.smallDigitImage], Tables.defense(buttonIcon),
                left + 10 + Resources.images[app.statPanelImage].getWidth() - 19,
                statPanelY + 5 + ((Resources.images[app.statPanelImage].getHeight() >> 1)
                        - Resources.images[app.smallDigitImage].getHeight() >> 1),
                Resources.images[app.smallDigitImage].getWidth() / 10, 0, 24);
        Painter.drawNumber(graphics, Resources.images[app.smallDigitImage], Tables.agility(buttonIcon),
                left + 10 + (Resources.images[app.statPanelImage].getWidth() >> 1) - 15,
                statPanelY - 5 + ((Resources.images[app.statPanelImage].getHeight() >> 1)
                        - Resources.images[app.smallDigitImage].getHeight() >> 1)
                + (Resources.images[app.statPanelImage].getHeight() >> 1),
                Resources.images[app.smallDigitImage].getWidth() / 10, 0, 24);
        Painter.drawNumber(graphics, Resources.images[app.smallDigitImage], Tables.intellect(buttonIcon),
                left + 10 + Resources.images[app.statPanelImage].getWidth() - 19,
                statPanelY - 5 + ((Resources.images[app.statPanelImage].getHeight() >> 1)
                        - Resources.images[app.smallDigitImage].getHeight() >> 1)
                + (Resources.images[app.statPanelImage].getHeight() >> 1),
                Resources.images[app.smallDigitImage].getWidth() / 10, 0, 24);
        int footerY = panelY + panelHeight - 27;
        Painter.drawBar(graphics, frameColor, left, footerY, innerWidth, 7);
        drawButtons(graphics, app.buttonImage, left + 6,
                left - 6 + innerWidth - Resources.images[app.buttonImage].getWidth() / 3, footerY + 2, 1);
        drawButtons(graphics, app.buttonImage, left + 6,
                left - 6 + innerWidth - Resources.images[app.buttonImage].getWidth() / 3, footerY + 2, 2);
        int amountY = footerY + (24 - (Resources.images[app.buttonImage].getHeight() + 2) >> 1);
        drawAmount(graphics, panelX + (panelWidth - 80 >> 1), amountY, Party.gold);
        drawOverlay(graphics);
    }

    private void handleKey(int key) {
        switch (key) {
            case 4:
                if (mode == 0) {
                    state = state <= 1 ? Texts.tabs.length : --state;
                    changeTab(state);
                    return;
                }
                if (mode == 1) {
                    byte b;
                    if (buttonIcon == 0) {
                        b = 3;
                    } else {
                        buttonIcon = b = (byte) (buttonIcon - 1);
                    }
                    buttonIcon = b;
                    // skip empty party slots
                    while (Party.members[buttonIcon] == -1) {
                        buttonIcon--;
                        if (buttonIcon < 0) {
                            buttonIcon = 3;
                        }
                    }
                    selectMember(buttonIcon);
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
                    state = state >= Texts.tabs.length ? 1 : ++state;
                    changeTab(state);
                    return;
                }
                if (mode == 1) {
                    byte b;
                    if (buttonIcon == (byte) (Party.members.length - 1)) {
                        b = 0;
                    } else {
                        buttonIcon = b = (byte) (buttonIcon + 1);
                    }
                    buttonIcon = b;
                    // skip empty party slots
                    while (Party.members[buttonIcon] == -1) {
                        buttonIcon++;
                        if (buttonIcon > 3) {
                            buttonIcon = 0;
                        }
                    }
                    selectMember(buttonIcon);
                    return;
                }
                break;
            case 11:
                if (mode == 0) {
                    app.nextState = app.state;
                    Ui.list.clear();
                    Ui.textBox.clear();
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

    public final void buildSelectableList() {
        mode = 0;
        listReady = false;
        for (int i = 0; i < indexB.length; i++) {
            indexB[i] = -1;
        }
        int[] columnWidths = new int[1];
        String[] row = new String[1];
        columnWidths[0] = 130;
        Ui.list.setup(130, listHeight, Ui.font, 130, Ui.lineHeight, 2, columnWidths);
        for (int i = 0; i < Texts.menuItems.length; i++) {
            row[0] = Texts.menuItems[i];
            Ui.list.setRow(i, row);
            indexB[i] = i;
        }
        Ui.textBox.setSize(panelWidth - 10, panelHeight - Ui.font.getHeight() * 5);
        Ui.textBox.setFont(Ui.font);
        Ui.textBox.setColor(16777215);
    }

    public final void readData() {
        refreshFlag = 1;
        if (state != 8) {
            items = new ItemData[Tables.tables[Tables.tableIndex(GameScreen.targetIdx, app.category)].length];
            for (int i = 0; i < items.length; i++) {
                items[i] = new ItemData((short) Tables.tables[Tables.tableIndex(GameScreen.targetIdx, app.category)][i], (byte) 1);
                if (items[i].id > 200) {
                    Tables.normalize(items[i]);
                }
            }
            int[] columnWidths = new int[1];
            String[] row = new String[1];
            columnWidths[0] = 130 - Ui.font.stringWidth("8888888");
            Ui.list.setup(130, (Ui.lineHeight + 2) * 3, Ui.font, 130, Ui.lineHeight, 2, columnWidths);
            if (app.category == 22) {
                for (int i = 0; i < Texts.actNames.length; i++) {
                    row[0] = Texts.actNames[i];
                    Ui.list.setRow(i, row);
                }
            } else if (app.category == 21) {
                for (int i = 0; i < (app.newGame == 1 ? Texts.targetNames.length - 1 : Texts.targetNames.length); i++) {
                    row[0] = Texts.targetNames[i];
                    Ui.list.setRow(i, row);
                }
            } else {
                for (int i = 0; i < indexB.length; i++) {
                    indexB[i] = -1;
                }
                for (int i = 0; i < items.length; i++) {
                    if (items[i].id < 200) {
                        row[0] = Texts.itemNames[items[i].id];
                    } else {
                        row[0] = new StringBuffer("+").append(items[i].quality).append(Texts.itemNames[items[i].getCategory()]).toString();
                    }
                    Ui.list.setRow(i, row);
                    indexB[i] = i;
                }
            }
        } else {
            buildEquipmentList();
        }
        listReady = true;
        mode = 0;
        cursor = 0;
        Ui.textBox.setFont(Ui.font);
        Ui.textBox.setColor(16777215);
        Ui.textBox.setSize(128, listHeight - (Ui.lineHeight + 2) * 3 - 12);
        if (state == 8) {
            if (indexB[Ui.list.selected] < Party.equipment.length && indexB[Ui.list.selected] != -1
                    && Party.equipment[indexB[Ui.list.selected]] != null) {
                Ui.textBox.setText(new StringBuffer(String.valueOf(Texts.categoryNames[Party.equipment[indexB[Ui.list.selected]].getCategory()]))
                        .append(describeItem(Party.equipment[indexB[Ui.list.selected]])).toString());
            } else {
                Ui.textBox.setText(Texts.hints[2]);
            }
        } else if (app.category == 22) {
            Ui.textBox.setText(Texts.actDescriptions[Ui.list.selected]);
        } else if (app.category == 21) {
            Ui.textBox.setText(Texts.targetDescriptions[Ui.list.selected]);
        } else {
            Ui.textBox.setText(new StringBuffer(String.valueOf(Texts.categoryNames[items[indexB[Ui.list.selected]].getCategory()]))
                    .append(describeItem(items[indexB[Ui.list.selected]])).toString());
        }
        Ui.refresh();
        Ui.infoBox.setSize(panelWidth - 20, panelHeight);
        Ui.infoBox.setFont(Ui.font);
        Ui.infoBox.setColor(16777215);
    }
}
