import javax.microedition.lcdui.Graphics;

public final class GameMenuScreen {

    private static GameScreen app;
    public static byte mode;
    private byte cursor2;
    private byte buttonIcon;
    static boolean ready = true;
    private byte row = 0;
    public int width;
    private int height;
    public static int originX;
    private static int originY;
    /**
     * Current state of the menu.
     */
    public static int state;
    public int offset;
    public short count;
    /**
     * Y position of the highlighted row.
     */
    private static int baseY;
    private short blinkFrame;
    public byte filter;
    public static byte phase;
    /**
     * Options of the dialog shown in phase 0.
     */
    private String[] labels;
    public static int[] itemIds = new int[Codes.priceTable.length];
    public static int borderColor = 0x948663;
    public static int colorFill = 0xFEEFC6;
    /**
     * Color: Item outline.
     */
    public static int colorOutline = 0x412000;
    public static int accentColor = 0x6D5200;
    public static int innerColor = 0x473500;
    public static int bevelColor = 0x579155;
    public static int accentColor2 = 0xA9E461;
    public boolean active2;
    private static ItemEntry[] items;
    private boolean changed;
    private static int baseY2 = 99;
    private Board battle;
    private Popup battleData;
    private int[] cellValues = new int[6];
    private static int panelHeight = baseY2 + 57;

    /**
     * Switches the menu to the given state.
     *
     * @param state The new state of the menu.
     */
    private void setState(int state) {
        switch (state) {
            case 1: {
                this.buttonIcon = 0;
                mode = 0;
                this.handleKey(this.buttonIcon);
                break;
            }
            case 2: {
                // Set states.
                this.ready = false;
                mode = 0;
                this.buttonIcon = 0;
                this.cursor2 = 0;
                this.row = 0;
                // Set up the text painter.
                canvas.textPainter.setFont(canvas.font);
                canvas.textPainter.setColor(0xFFFFFF);
                canvas.textPainter.setPosition(111, 68);
                // Reset states.
                this.changed = false;
                // Set the item values.
                String value;
                for (int i = 0; i < CardDatabase.equipSlots[this.buttonIcon].length; ++i) {
                    if (CardDatabase.equipSlots[this.buttonIcon][i] == -1) {
                        value = Strings.common[2];
                    } else {
                        if (CardDatabase.cards[CardDatabase.equipSlots[this.buttonIcon][i]].itemId < 200) {
                            value = Strings.itemNames[CardDatabase.cards[CardDatabase.equipSlots[this.buttonIcon][i]].itemId];
                        } else {
                            value = "+" + CardDatabase.cards[CardDatabase.equipSlots[this.buttonIcon][i]].rank
                                    + Strings.itemNames[CardDatabase.cards[CardDatabase.equipSlots[this.buttonIcon][i]].getCategory()];
                        }
                    }

                    this.cellValues[i] = Digits.fit(value,
                            ((this.width - 12) >> 1) - 6
                            - ImageBank.images[app.menu14Image].getWidth() / 11);
                }
                this.handleKey(this.buttonIcon);
                break;
            }
            case 3: {
                // Set states.
                this.ready = false;
                mode = 0;
                this.cursor2 = 0;
                this.buttonIcon = 0;
                this.blinkFrame = 0;
                this.buildSelectableList();
                canvas.resetScroll();
                // Reset states.
                this.changed = false;
                break;
            }
            case 4: {
                if (this.count == -1) {
                    this.cursor2 = 0;
                    mode = 0;
                    this.ready = false;
                    this.layoutItemList();
                }
                break;
            }
            case 5: {
                this.ready = false;
                this.blinkFrame = 0;
                mode = 0;
                this.buttonIcon = 0;
                this.setupOptions(CardDatabase.members[this.buttonIcon]);
                this.handleKey(this.buttonIcon);
                break;
            }
            case 6: {
                this.initMenu();
                break;
            }
            case 7: {
                this.loadMenu();
                break;
            }
            case 8: {
                this.loadMenu();
                break;
            }
            case 9: {
                // Set up the text painter.
                canvas.textPainter.setFont(canvas.font);
                canvas.textPainter.setColor(0x000000);
                canvas.textPainter.setPosition(this.width - 12,
                        baseY2 + ImageBank.images[app.frameImage].getHeight() - 11);
                canvas.textPainter.setText(Checksum.format(this.count));
                canvas.resetScroll();
                break;
            }
            case 10: {
                this.ready = true;
                if (phase == 0) {
                    this.labels = new String[2];
                    this.labels[0] = Strings.confirmOptions[0];
                    this.labels[1] = Strings.confirmOptions[1];
                    this.initDialog();
                    canvas.smallTextPainter.setPosition(this.width - 20, this.height);
                    canvas.smallTextPainter.setFont(canvas.font);
                    canvas.smallTextPainter.setColor(0xFFFFFF);
                } else {
                    this.buildSelectableList();
                    // Set up the text painter.
                    canvas.textPainter.setFont(canvas.font);
                    canvas.textPainter.setColor(0xFFFFFF);
                    canvas.textPainter.setPosition(128, this.panelHeight
                            - ((canvas.rowHeight + 2) * 3) - 12);
                    if (itemIds[canvas.saveMenu.selected] >= CardDatabase.cards.length
                            || itemIds[canvas.saveMenu.selected] == -1
                            || CardDatabase.cards[itemIds[canvas.saveMenu.selected]] == null) {
                        canvas.textPainter.setText(Strings.common[2]);
                    } else {
                        canvas.textPainter.setText(Strings.itemTitles[CardDatabase.cards[itemIds[canvas.saveMenu.selected]]
                                .getCategory()]
                                + itemSuffix(CardDatabase.cards[itemIds[canvas.saveMenu.selected]]));
                    }
                    canvas.resetScroll();
                }
                break;
            }
            case 11: {
                this.reset();
                break;
            }
            case 12: {
                this.showScore();
                break;
            }
        }
        this.state = state;
    }

    /**
     * Called when a key is pressed.
     *
     * @param keyCode The key code.
     */
    private void handleKeyPressed(int keyCode) {

        switch (keyCode) {
            case 2: {
                if (mode == 1) {
                    this.row = this.row == 0 ? 5 : --this.row;
                } else if (mode == 2) {
                    if (this.row != 0 && CardDatabase.equipSlots[this.buttonIcon][this.row] != -1) {
                        this.cursor2 = this.cursor2 == 0 ? (byte) 1 : (byte) 0;
                    }
                } else if (mode == 3) {
                    canvas.saveMenu.move(keyCode);
                    this.changed = true;
                }
                break;
            }
            case 4: {
                if (mode == 0) {
                    state = state <= 1 ? Strings.tabs.length : --state;
                    this.setState(state);
                }
                // Select the previous party member that is present.
                else if (mode == 1) {
                    this.buttonIcon = this.buttonIcon == 0 ? 3 : --this.buttonIcon;
                    while (CardDatabase.members[this.buttonIcon] == -1) {
                        --this.buttonIcon;
                        if (this.buttonIcon < 0) {
                            this.buttonIcon = 3;
                        }
                    }
                    this.handleKey(this.buttonIcon);
                    String value;
                    for (int i = 0; i < CardDatabase.equipSlots[this.buttonIcon].length; ++i) {
                        if (CardDatabase.equipSlots[this.buttonIcon][i] == -1) {
                            value = Strings.common[2];
                        } else {
                            if (CardDatabase.cards[CardDatabase.equipSlots[this.buttonIcon][i]].itemId < 200) {
                                value = Strings.itemNames[CardDatabase.cards[CardDatabase.equipSlots[this.buttonIcon][i]].itemId];
                            } else {
                                value = "+" + CardDatabase.cards[CardDatabase.equipSlots[this.buttonIcon][i]].rank
                                        + Strings.itemNames[CardDatabase.cards[CardDatabase.equipSlots[this.buttonIcon][i]].getCategory()];
                            }
                        }

                        this.cellValues[i] = Digits.fit(value,
                                (((this.width - 12) >> 1) - 6
                                - ImageBank.images[app.menu14Image].getWidth() / 11));
                    }
                }
                break;
            }
            case 5:
            case 10: {
                if (mode == 0) {
                    // Set menu active flag.
                    this.ready = true;
                    mode++;
                } else if (mode == 1) {
                    mode++;
                    this.cursor2 = 0;
                } else if (mode == 2) {
                    if (this.cursor2 == 0) {
                        this.changed = true;
                        this.buildSelectableList();
                        mode++;
                        this.cursor2 = 0;
                    } else {
                        // Empty the selected slot.
                        CardDatabase.equipSlots[this.buttonIcon][this.row] = -1;
                        mode--;
                        this.cursor2 = 0;
                        String value;
                        for (int i = 0; i < CardDatabase.equipSlots[this.buttonIcon].length; ++i) {
                            if (CardDatabase.equipSlots[this.buttonIcon][i] == -1) {
                                value = Strings.common[2];
                            } else {
                                if (CardDatabase.cards[CardDatabase.equipSlots[this.buttonIcon][i]].itemId < 200) {
                                    value = Strings.itemNames[CardDatabase.cards[CardDatabase.equipSlots[this.buttonIcon][i]].itemId];
                                } else {
                                    value = "+" + CardDatabase.cards[CardDatabase.equipSlots[this.buttonIcon][i]].rank
                                            + Strings.itemNames[CardDatabase.cards[CardDatabase.equipSlots[this.buttonIcon][i]].getCategory()];
                                }
                            }

                            this.cellValues[i] = Digits.fit(value,
                                    (((this.width - 12) >> 1) - 6
                                    - ImageBank.images[app.menu14Image].getWidth() / 11));
                        }
                        // Recalculate the member, keeping the previous values while they stay below the new maxima.
                        int i = CardDatabase.currentHp[this.buttonIcon];
                        int i2 = CardDatabase.currentMp[this.buttonIcon];
                        CardDatabase.recalculate(this.buttonIcon);

                        if (i < CardDatabase.maxHp[this.buttonIcon]) {
                            CardDatabase.currentHp[this.buttonIcon] = i;
                        }
                        if (i2 < CardDatabase.maxMp[this.buttonIcon]) {
                            CardDatabase.currentMp[this.buttonIcon] = i2;
                        }
                    }
                }
                // Put the selected item into the slot.
                else if (mode == 3) {
                    if (itemIds[canvas.saveMenu.selected] >= CardDatabase.cards.length
                            || itemIds[canvas.saveMenu.selected] == -1
                            || CardDatabase.cards[itemIds[canvas.saveMenu.selected]] == null) {
                        break;
                    }
                    CardDatabase.equipSlots[this.buttonIcon][this.row] = (short) itemIds[canvas.saveMenu.selected];
                    // Return to the slot selection.
                    mode = 1;
                    // Update the text value.
                    String value;
                    for (int i = 0; i < CardDatabase.equipSlots[this.buttonIcon].length; ++i) {
                        if (CardDatabase.equipSlots[this.buttonIcon][i] == -1) {
                            value = Strings.common[2];
                        } else {
                            if (CardDatabase.cards[CardDatabase.equipSlots[this.buttonIcon][i]].itemId < 200) {
                                value = Strings.itemNames[CardDatabase.cards[CardDatabase.equipSlots[this.buttonIcon][i]].itemId];
                            } else {
                                value = "+" + CardDatabase.cards[CardDatabase.equipSlots[this.buttonIcon][i]].rank
                                        + Strings.itemNames[CardDatabase.cards[CardDatabase.equipSlots[this.buttonIcon][i]].getCategory()];
                            }
                        }

                        this.cellValues[i] = Digits.fit(value,
                                (((this.width - 12) >> 1) - 6
                                - ImageBank.images[app.menu14Image].getWidth() / 11));
                    }
                    // Recalculate the member, keeping the previous values while they stay below the new maxima.
                    int i = CardDatabase.currentHp[this.buttonIcon];
                    int i2 = CardDatabase.currentMp[this.buttonIcon];
                    CardDatabase.recalculate(this.buttonIcon);

                    if (i < CardDatabase.maxHp[this.buttonIcon]) {
                        CardDatabase.currentHp[this.buttonIcon] = i;
                    }
                    if (i2 < CardDatabase.maxMp[this.buttonIcon]) {
                        CardDatabase.currentMp[this.buttonIcon] = i2;
                    }
                }
                break;
            }
            case 8: {
                if (mode == 1) {
                    this.row = this.row == 5 ? 0 : ++this.row;
                } else if (mode == 2) {
                    if (this.row != 0 && CardDatabase.equipSlots[this.buttonIcon][this.row] != -1) {
                        this.cursor2 = this.cursor2 == 0 ? (byte) 1 : (byte) 0;
                    }
                } else if (mode == 3) {
                    canvas.saveMenu.move(keyCode);
                    this.changed = true;
                }
                break;
            }
            case 6: {
                if (mode == 0) {
                    state = state >= Strings.tabs.length ? 1 : ++state;
                    this.setState(state);
                }
                // Select the next party member that is present.
                else if (mode == 1) {
                    this.buttonIcon = this.buttonIcon == (byte) (CardDatabase.members.length - 1) ? 0 : ++this.buttonIcon;
                    while (CardDatabase.members[this.buttonIcon] == -1) {
                        ++this.buttonIcon;
                        if (this.buttonIcon > 3) {
                            this.buttonIcon = 0;
                        }
                    }
                    this.handleKey(this.buttonIcon);
                    String value;
                    for (int i = 0; i < CardDatabase.equipSlots[this.buttonIcon].length; ++i) {
                        if (CardDatabase.equipSlots[this.buttonIcon][i] == -1) {
                            value = Strings.common[2];
                        } else {
                            if (CardDatabase.cards[CardDatabase.equipSlots[this.buttonIcon][i]].itemId < 200) {
                                value = Strings.itemNames[CardDatabase.cards[CardDatabase.equipSlots[this.buttonIcon][i]].itemId];
                            } else {
                                value = "+" + CardDatabase.cards[CardDatabase.equipSlots[this.buttonIcon][i]].rank
                                        + Strings.itemNames[CardDatabase.cards[CardDatabase.equipSlots[this.buttonIcon][i]].getCategory()];
                            }
                        }

                        this.cellValues[i] = Digits.fit(value,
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
                    canvas.saveMenu.close();
                    // Reset the text painter.
                    canvas.textPainter.reset();
                }
                // Set state.
                if (mode > 0) {
                    mode--;
                    this.cursor2 = 0;
                }
                // Unset menu active flag.
                if (mode == 0) {
                    this.ready = false;
                }
                break;
            }
        }
    }

    /**
     * @param g Graphics object using to paint
     * @param tab The menu tab being drawn.
     */
    public static void drawItemList(Graphics g, byte tab) {

        if (app.nextState != 50) {
            ready = true;
        }

        // List position.
        int x = (240 - canvas.saveMenu.totalWidth) >> 1;
        int y = 24;

        if (app.nextState == 50) {
            if (tab == 5) {
                x += 40;
            } else if (tab == 3 || tab == 2) {
                x = ((240 - canvas.saveMenu.totalWidth) >> 1) + 5;
            } else if (tab == 6) {
                y += (panelHeight - Math.min(canvas.saveMenu.itemCount, canvas.saveMenu.visibleRows)
                        * (canvas.rowHeight + 2)) >> 1;
            } else if (tab == 11) {
                y += (panelHeight - Math.min(canvas.saveMenu.itemCount, canvas.saveMenu.visibleRows)
                        * (canvas.rowHeight + 2)) >> 1;
            } else if (tab == 4) {
                x -= 10;
                y += (panelHeight - Math.min(canvas.saveMenu.itemCount, canvas.saveMenu.visibleRows)
                        * (canvas.rowHeight + 2)) >> 1;
            } else if (tab == 10) {
                if (phase == 1) {
                    x = ((240 - canvas.saveMenu.totalWidth) >> 1)
                            - 10;
                }
            } else if (tab == 7 || tab == 8) {
                x = ((240 - canvas.saveMenu.totalWidth) >> 1)
                        - 10;
            }
        } else if (app.nextState == 42) {
            if (tab != 7) {
                x = 60;
                y += 4;
            } else {
                x = ((240 - canvas.saveMenu.totalWidth) >> 1)
                        - 10;
            }
        }

        // Draw the list items.
        for (int i = Math.min(canvas.saveMenu.visibleRows, canvas.saveMenu.itemCount) - 1; i >= 0; --i) {
            // fIndex is the index of the entry drawn in row i.
            int fIndex = i + canvas.saveMenu.scrollTop;
            int rowY =
                    originY + y + (i * (canvas.saveMenu.itemHeight + canvas.saveMenu.spacing));
            boolean FIELD_HIGHLIGHT = ready ? fIndex == canvas.saveMenu.selected : false;
            g.setClip(0, 0, 240, 320);
            // Draw the list item.
            g.setColor(colorOutline);
            g.fillRect(x, rowY, canvas.saveMenu.itemWidth, canvas.saveMenu.itemHeight);
            g.setColor(accentColor);
            g.fillRect(x + 1, rowY + 1, canvas.saveMenu.itemWidth - 2, canvas.saveMenu.itemHeight - 2);
            if (FIELD_HIGHLIGHT) {
                g.setColor(innerColor);
                g.fillRect(x + 1, rowY + 1, canvas.saveMenu.itemWidth - 1, canvas.saveMenu.itemHeight - 1);
                GameMenuScreen.baseY = rowY;
            }
            g.setColor(0xFFFFFF);
            if (app.nextState == 50 && (tab == 6 || tab == 11)) {
                Digits.draw(g, canvas.saveMenu.entries[fIndex].texts[0], x,
                        rowY + canvas.textBaseline, canvas.saveMenu.columnWidths[0], canvas.saveMenu.itemHeight,
                        Graphics.TOP | Graphics.HCENTER, FIELD_HIGHLIGHT);
            } else {
                Digits.draw(g, canvas.saveMenu.entries[fIndex].texts[0], x,
                        rowY + canvas.textBaseline, canvas.saveMenu.columnWidths[0], canvas.saveMenu.itemHeight,
                        Graphics.TOP | Graphics.LEFT, FIELD_HIGHLIGHT);
            }
            g.setClip(0, 0, 240, 320);
            // Draw item stocked number.
            if (((app.nextState == 50 && tab == 3)
                    || (app.nextState == 50
                    && tab == 2 && mode == 3)
                    || (app.nextState == 50 && tab == 10 && phase == 1)
                    || (app.nextState == 42 && tab == 6))
                    && itemIds[fIndex] < CardDatabase.cards.length
                    && itemIds[fIndex] != -1
                    && CardDatabase.cards[itemIds[fIndex]] != null) {
                int num = CardDatabase.cards[itemIds[fIndex]].level;
                if (tab == 10 || tab == 2
                        || tab == 3) {
                    // Subtract the copies that are currently equipped.
                    int j = 0;
                    for (int i2 = 0; i2 < CardDatabase.members.length; ++i2) {
                        if (CardDatabase.members[i2] >= 0) {
                            for (int i3 = 0; i3 < CardDatabase.equipSlots[i2].length; ++i3) {
                                if (CardDatabase.equipSlots[i2][i3] < 0) {
                                    continue;
                                }

                                if (itemIds[fIndex] == CardDatabase.equipSlots[i2][i3]) {
                                    ++j;
                                }
                            }
                        }
                    }

                    num -= j;
                }
                g.drawString(new StringBuffer().append(num).toString(),
                        x + canvas.saveMenu.itemWidth, rowY + canvas.textBaseline,
                        Graphics.TOP | Graphics.RIGHT);
            }

            // Draw the buy price.
            if ((app.nextState == 50 && tab == 7)
                    || (app.nextState == 42 && tab == 7)) {
                if (app.nextState == 50 && tab == 7
                        && (app.targetId == 22
                        || app.targetId == 21)) {
                    int x2 = app.targetId == 22 ? Codes.shopPrices[fIndex]
                            : Codes.altShopPrices[fIndex];
                    if (canvas.flags.isSet(2)) {
                        x2 = (x2 * 40) / 100;
                    }

                    g.drawString(new StringBuffer(String.valueOf(x2)).append("G").toString(),
                            x + canvas.saveMenu.itemWidth, rowY + canvas.textBaseline,
                            Graphics.TOP | Graphics.RIGHT);
                } else {
                    int priceGold = Codes.priceTable[items[itemIds[fIndex]].getCategory()][1];
                    if (app.nextState == 42 && tab == 7) {
                        priceGold <<= 1;
                    }

                    if (canvas.flags.isSet(2)) {
                        priceGold = (priceGold * 40) / 100;
                    }

                    g.drawString(new StringBuffer(String.valueOf(priceGold)).append("G").toString(), x + canvas.saveMenu.itemWidth,
                            rowY + canvas.textBaseline,
                            Graphics.TOP | Graphics.RIGHT);
                }
            }
            // Draw the sell price.
            if (app.nextState == 50 && tab == 8
                    && itemIds[fIndex] < CardDatabase.cards.length
                    && itemIds[fIndex] != -1
                    && CardDatabase.cards[itemIds[fIndex]] != null) {
                int price = Codes.priceTable[CardDatabase.cards[itemIds[fIndex]].getCategory()][2];
                g.drawString(new StringBuffer(String.valueOf(price)).append("G").toString(), x + canvas.saveMenu.itemWidth, rowY + canvas.textBaseline,
                        Graphics.TOP | Graphics.RIGHT);
            }
        }
    }

    /**
     * Called when a key is released.
     *
     * @param keyCode The key code.
     */
    private void handleKeyReleased(int keyCode) {
        switch (keyCode) {
            case 2: {
                // Update item detail.
                if (mode == 1) {
                    canvas.saveMenu.move(keyCode);
                    GameMenuScreen.drawItemDetail(this.buttonIcon, itemIds[canvas.saveMenu.selected]);
                    canvas.resetScroll();
                }
                break;
            }
            case 4: {
                if (mode == 0) {
                    state = state <= 1 ? Strings.tabs.length : --state;
                    this.setState(state);
                }
                // Select the previous party member that is present.
                else if (mode == 1) {
                    this.buttonIcon = this.buttonIcon == 0 ? 3 : --this.buttonIcon;
                    while (CardDatabase.members[this.buttonIcon] == -1) {
                        --this.buttonIcon;
                        if (this.buttonIcon < 0) {
                            this.buttonIcon = 3;
                        }
                    }
                    this.handleKey(this.buttonIcon);
                    this.setupOptions(CardDatabase.members[this.buttonIcon]);
                }
                break;
            }
            case 5:
            case 10: {
                if (mode == 0) {
                    mode++;
                    // Set menu active flag.
                    this.ready = true;
                }
                break;
            }
            case 8: {
                // Update item detail.
                if (mode == 1) {
                    canvas.saveMenu.move(keyCode);
                    GameMenuScreen.drawItemDetail(this.buttonIcon, itemIds[canvas.saveMenu.selected]);
                    canvas.resetScroll();
                }
                break;
            }
            case 6: {
                if (mode == 1) {
                    this.buttonIcon = this.buttonIcon == (byte) (CardDatabase.members.length - 1) ? 0 : ++this.buttonIcon;
                    while (CardDatabase.members[this.buttonIcon] == -1) {
                        ++this.buttonIcon;
                        if (this.buttonIcon > 3) {
                            this.buttonIcon = 0;
                        }
                    }
                    this.handleKey(this.buttonIcon);
                    this.setupOptions(CardDatabase.members[this.buttonIcon]);
                } else {
                    state = state >= Strings.tabs.length ? 1 : ++state;
                    this.setState(state);
                }
                break;
            }
            case 11: {
                // Return to the previous screen.
                if (mode == 0) {
                    app.nextState = app.previousState;
                    canvas.saveMenu.close();
                    // Reset the text painter.
                    canvas.textPainter.reset();
                }
                // Set state.
                if (mode == 1) {
                    mode--;
                    this.ready = false;
                    canvas.resetScroll();
                }
                break;
            }
        }
    }

	private void startBattle(short battle) {
		if (this.battleData == null) {
			this.battleData = new Popup();
		}
		short[] battles = new short[1];
		battles[0] = battle;
		this.battleData.setEntries(1, battles);
		this.battle = new Board(battle);
		this.battle.load(this.battleData);
		this.battle.state = 2;
		this.battle.start();
		canvas.imageCache.clear();
	}
}
