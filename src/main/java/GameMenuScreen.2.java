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
	public static int state;
	public int offset;
	public short count;
	private short blinkFrame;
	public byte filter;
	public static byte phase;
	private String[] labels;
	public static int[] itemIds = new int[Codes.itemCodes.length];
	private boolean active;
	private int barIndex;
	private int barIndex2;
	public static int borderColor = 9733731;
	public static int colorFill = 16707526;
	public static int accentColor = 7164416;
	public static int bevelColor = 5738837;
	private int padding = 7;
	public boolean active2;
	private int loaded;
	private int cursor;
	private boolean changed;
	private int cooldown = 82;
	private static int baseY2 = 99;
	private static int panelHeight = 99 + 57;
	private int bonusHp;
	private int bonusAtk;
	private int bonusDef;
	private int bonusSpd;
	private int basePoints;
	
	public final void handleKey(final int n) {
		switch (GameMenuScreen.state) {
		default: {
			return;
		}
		case 0: {
			return;
		}
		case 2: {
			handleKeyPressed(n);
			return;
		}
		case 5: {
			handleKeyReleased(n);
			return;
		}
		case 7: {
			handleKey2(n);
			return;
		}
		case 8: {
			handleKey2(n);
			return;
		}
		case 1: {
			onKey(n);
			return;
		}
		case 11: {
			switch (n) {
			case 5:
			case 10: {
				if (GameMenuScreen.ready) {
					switch (Canvas2.saveMenu.selectedIndex) {
					case 0: {
						this.app.getClass();
						if (!Canvas2.activeOverlay.hasEntry(0)) {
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
						if (!Canvas2.activeOverlay.hasEntry(3)) {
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
						if (!Canvas2.activeOverlay.hasEntry(2)) {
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
					Canvas2.saveMenu.moveCursor(8);
					return;
				}
				return;
			}
			case 2: {
				if (GameMenuScreen.mode == 0) {
					Canvas2.saveMenu.moveCursor(2);
					return;
				}
				return;
			}
			case 11: {
				if (GameMenuScreen.mode == 0) {
					this.app.nextState = 41;
					Canvas2.saveMenu.reset();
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
			switch (n) {
			case 4: {
				if (GameMenuScreen.mode == 1) {
					GameMenuScreen.mode = 0;
					Canvas2.textPainter.setText(RichTextView.format(Strings.scoreTexts[0], new String[] { new StringBuffer().append(this.bonusHp + this.bonusAtk + this.bonusDef + this.bonusSpd + this.basePoints).toString(), new StringBuffer().append(this.bonusHp).toString(), new StringBuffer().append(this.bonusAtk).toString(), new StringBuffer().append(this.bonusDef).toString(), new StringBuffer().append(this.bonusSpd).toString(), new StringBuffer().append(this.basePoints).toString() }));
					Canvas2.resetScroll();
					return;
				}
				break;
			}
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
				Canvas2.activeOverlay.putEntry(0, this.bonusHp + this.bonusAtk + this.bonusDef + this.bonusSpd + this.basePoints);
				return;
			}
			}
			return;
		}
		case 9: {
			switch (n) {
			case 4:
			case 6: {
				return;
			}
			case 10: {
				if (this.active2) {
					if (AchievementTable.isKeyItem(this.count)) {
						this.app.addItem(this.count);
						if (this.count == 50) {
							ScriptScheduler.activate(100);
						}
						if (AchievementTable.isQuestItem(this.count) && AchievementTable.entries[this.count].progress == -1) {
							AchievementTable.entries[this.count].status = 3;
							(AchievementTable.entries[this.count]).progress = 0;
						}
						this.app.nextState = 48;
						return;
					}
					if (AchievementTable.isQuestItem(this.count) && AchievementTable.entries[this.count].kind != 2) {
						this.app.useItem(this.count, Canvas2.subMenuIndex);
						if (this.count == 50) {
							ScriptScheduler.activate(100);
						}
						if (this.app.itemCursor == 4) {
							this.app.nextState = 48;
							return;
						}
						this.app.itemCursor++;
						this.app.nextState = 48;
						return;
					}
					return;
				} else {
					GameMenuScreen.state = 4;
					this.setState(4);
					return;
				}
			}
			}
			return;
		}
		case 3: {
			switch (n) {
			case 4: {
				if (GameMenuScreen.mode == 0) {
					GameMenuScreen.state = ((GameMenuScreen.state <= 1) ? Strings.menuTitles.length : (--GameMenuScreen.state));
					this.setState(GameMenuScreen.state);
					return;
				}
				return;
			}
			case 6: {
				if (GameMenuScreen.mode == 0) {
					GameMenuScreen.state = ((GameMenuScreen.state >= Strings.menuTitles.length) ? 1 : ((int)(++GameMenuScreen.state)));
					this.setState(GameMenuScreen.state);
					return;
				}
				return;
			}
			case 2: {
				if (GameMenuScreen.mode == 1) {
					this.buttonIcon = ((this.buttonIcon == 0) ? ((byte)(Strings.categoryNames.length - 1)) : --this.buttonIcon);
					this.buildSelectableList();
					return;
				}
				if (GameMenuScreen.mode == 2) {
					Canvas2.saveMenu.moveCursor(2);
					if (GameMenuScreen.itemIds[Canvas2.saveMenu.selectedIndex] >= CardDatabase.items.length || GameMenuScreen.itemIds[Canvas2.saveMenu.selectedIndex] == -1 || CardDatabase.items[GameMenuScreen.itemIds[Canvas2.saveMenu.selectedIndex]] == null) {
						Canvas2.textPainter.setText(Strings.messages[2]);
						return;
					}
					final String s = Strings.itemNames[CardDatabase.items[GameMenuScreen.itemIds[Canvas2.saveMenu.selectedIndex]].getCategory()];
					Canvas2.textPainter.setText(new StringBuffer().append(s).append(this.buildItemDescription(CardDatabase.items[GameMenuScreen.itemIds[Canvas2.saveMenu.selectedIndex]])).toString());
					Canvas2.resetScroll();
					return;
				}
				else if (GameMenuScreen.mode == 3) {
					this.cursor2 = ((this.cursor2 == 0) ? (byte) 1 : (byte) 0);
					return;
				}
				else if (GameMenuScreen.mode == 4) {
					this.cursor2 = ((this.cursor2 <= 0) ? 3 : ((byte)--this.cursor2));
					// skip empty party slots
					while (CardDatabase.party[this.cursor2] == -1) {
						--this.cursor2;
						if (this.cursor2 < 0) {
							this.cursor2 = 3;
						}
					}
					this.changed = true;
					if (CardDatabase.items[GameMenuScreen.itemIds[Canvas2.saveMenu.selectedIndex]].baseType == 59) {
						final int[] a = Checksum.applyEffect(CardDatabase.items[GameMenuScreen.itemIds[Canvas2.saveMenu.selectedIndex]], CardDatabase.party[this.cursor2], false);
						Canvas2.textPainter.setText(new StringBuffer().append(Strings.itemNames[CardDatabase.items[GameMenuScreen.itemIds[Canvas2.saveMenu.selectedIndex]].getCategory()]).append("%n%").append(Strings.messages[21]).append("%c1%").append(Math.min(CardDatabase.hp[CardDatabase.party[this.cursor2]] + a[0], CardDatabase.maxHp[CardDatabase.party[this.cursor2]])).append("%c%").toString());
					}
					else if (CardDatabase.items[GameMenuScreen.itemIds[Canvas2.saveMenu.selectedIndex]].baseType == 63) {
						final int[] a2 = Checksum.applyEffect(CardDatabase.items[GameMenuScreen.itemIds[Canvas2.saveMenu.selectedIndex]], CardDatabase.party[this.cursor2], false);
						Canvas2.textPainter.setText(new StringBuffer().append(Strings.itemNames[CardDatabase.items[GameMenuScreen.itemIds[Canvas2.saveMenu.selectedIndex]].getCategory()]).append("%n%").append(Strings.messages[22]).append("%c1%").append(Math.min(CardDatabase.mp[CardDatabase.party[this.cursor2]] + a2[1], CardDatabase.maxMp[CardDatabase.party[this.cursor2]])).append("%c%").toString());
					}
					else if (CardDatabase.items[GameMenuScreen.itemIds[Canvas2.saveMenu.selectedIndex]].baseType == 67) {
						final int[] a3 = Checksum.applyEffect(CardDatabase.items[GameMenuScreen.itemIds[Canvas2.saveMenu.selectedIndex]], CardDatabase.party[this.cursor2], false);
						Canvas2.textPainter.setText(new StringBuffer().append(Strings.itemNames[CardDatabase.items[GameMenuScreen.itemIds[Canvas2.saveMenu.selectedIndex]].getCategory()]).append("%n%").append(Strings.messages[21]).append("%c1%").append(Math.min(CardDatabase.hp[CardDatabase.party[this.cursor2]] + a3[0], CardDatabase.maxHp[CardDatabase.party[this.cursor2]])).append("%c%").append("%n%").append(Strings.messages[22]).append("%c1%").append(Math.min(CardDatabase.mp[CardDatabase.party[this.cursor2]] + a3[1], CardDatabase.maxMp[CardDatabase.party[this.cursor2]])).append("%c%").toString());
					}
					Canvas2.resetScroll();
					return;
				}
				return;
			}
			case 8: {
				if (GameMenuScreen.mode == 1) {
					this.buttonIcon = ((this.buttonIcon == Strings.categoryNames.length - 1) ? 0 : ((byte)++this.buttonIcon));
					this.buildSelectableList();
					return;
				}
				if (GameMenuScreen.mode == 2) {
					Canvas2.saveMenu.moveCursor(8);
					if (GameMenuScreen.itemIds[Canvas2.saveMenu.selectedIndex] >= CardDatabase.items.length || GameMenuScreen.itemIds[Canvas2.saveMenu.selectedIndex] == -1 || CardDatabase.items[GameMenuScreen.itemIds[Canvas2.saveMenu.selectedIndex]] == null) {
						Canvas2.textPainter.setText(Strings.messages[2]);
						return;
					}
					final String s2 = Strings.itemNames[CardDatabase.items[GameMenuScreen.itemIds[Canvas2.saveMenu.selectedIndex]].getCategory()];
					Canvas2.textPainter.setText(new StringBuffer().append(s2).append(this.buildItemDescription(CardDatabase.items[GameMenuScreen.itemIds[Canvas2.saveMenu.selectedIndex]])).toString());
					Canvas2.resetScroll();
					return;
				}
				else if (GameMenuScreen.mode == 3) {
					this.cursor2 = ((this.cursor2 == 0) ? (byte) 1 : (byte) 0);
					return;
				}
				else if (GameMenuScreen.mode == 4) {
					this.cursor2 = ((this.cursor2 >= 3) ? 0 : ((byte)++this.cursor2));
					// skip empty party slots
					while (CardDatabase.party[this.cursor2] == -1) {
						++this.cursor2;
						if (this.cursor2 > 3) {
							this.cursor2 = 0;
						}
					}
					this.changed = true;
					if (CardDatabase.items[GameMenuScreen.itemIds[Canvas2.saveMenu.selectedIndex]].baseType == 59) {
						final int[] a4 = Checksum.applyEffect(CardDatabase.items[GameMenuScreen.itemIds[Canvas2.saveMenu.selectedIndex]], CardDatabase.party[this.cursor2], false);
						Canvas2.textPainter.setText(new StringBuffer().append(Strings.itemNames[CardDatabase.items[GameMenuScreen.itemIds[Canvas2.saveMenu.selectedIndex]].getCategory()]).append("%n%").append(Strings.messages[21]).append("%c1%").append(Math.min(CardDatabase.hp[CardDatabase.party[this.cursor2]] + a4[0], CardDatabase.maxHp[CardDatabase.party[this.cursor2]])).append("%c%").toString());
					}
					else if (CardDatabase.items[GameMenuScreen.itemIds[Canvas2.saveMenu.selectedIndex]].baseType == 63) {
						final int[] a5 = Checksum.applyEffect(CardDatabase.items[GameMenuScreen.itemIds[Canvas2.saveMenu.selectedIndex]], CardDatabase.party[this.cursor2], false);
						Canvas2.textPainter.setText(new StringBuffer().append(Strings.itemNames[CardDatabase.items[GameMenuScreen.itemIds[Canvas2.saveMenu.selectedIndex]].getCategory()]).append("%n%").append(Strings.messages[22]).append("%c1%").append(Math.min(CardDatabase.mp[CardDatabase.party[this.cursor2]] + a5[1], CardDatabase.maxMp[CardDatabase.party[this.cursor2]])).append("%c%").toString());
					}
					else if (CardDatabase.items[GameMenuScreen.itemIds[Canvas2.saveMenu.selectedIndex]].baseType == 67) {
						final int[] a6 = Checksum.applyEffect(CardDatabase.items[GameMenuScreen.itemIds[Canvas2.saveMenu.selectedIndex]], CardDatabase.party[this.cursor2], false);
						Canvas2.textPainter.setText(new StringBuffer().append(Strings.itemNames[CardDatabase.items[GameMenuScreen.itemIds[Canvas2.saveMenu.selectedIndex]].getCategory()]).append("%n%").append(Strings.messages[21]).append("%c1%").append(Math.min(CardDatabase.hp[CardDatabase.party[this.cursor2]] + a6[0], CardDatabase.maxHp[CardDatabase.party[this.cursor2]])).append("%c%").append("%n%").append(Strings.messages[22]).append("%c1%").append(Math.min(CardDatabase.mp[CardDatabase.party[this.cursor2]] + a6[1], CardDatabase.maxMp[CardDatabase.party[this.cursor2]])).append("%c%").toString());
					}
					Canvas2.resetScroll();
					return;
				}
				return;
			}
			case 5:
			case 10: {
				if (this.buttonIcon <= 6) {
					if (GameMenuScreen.mode < 3) {
						if (++GameMenuScreen.mode == 3 && (GameMenuScreen.itemIds[Canvas2.saveMenu.selectedIndex] >= CardDatabase.items.length || GameMenuScreen.itemIds[Canvas2.saveMenu.selectedIndex] == -1 || CardDatabase.items[GameMenuScreen.itemIds[Canvas2.saveMenu.selectedIndex]] == null || CardDatabase.items[GameMenuScreen.itemIds[Canvas2.saveMenu.selectedIndex]].baseType == 70)) {
							if (GameMenuScreen.itemIds[Canvas2.saveMenu.selectedIndex] >= 0 && GameMenuScreen.itemIds[Canvas2.saveMenu.selectedIndex] < CardDatabase.items.length && CardDatabase.items[GameMenuScreen.itemIds[Canvas2.saveMenu.selectedIndex]] != null && CardDatabase.items[GameMenuScreen.itemIds[Canvas2.saveMenu.selectedIndex]].baseType == 70) {
								Canvas2.textPainter.setText(Strings.messages[19]);
							}
							GameMenuScreen.mode = 2;
						}
					}
					else if (GameMenuScreen.mode == 3) {
						if (this.cursor2 == 1) {
							--GameMenuScreen.mode;
							return;
						}
						++GameMenuScreen.mode;
						this.changed = true;
						if (GameMenuScreen.mode == 4) {
							if (CardDatabase.items[GameMenuScreen.itemIds[Canvas2.saveMenu.selectedIndex]].baseType == 59) {
								final int[] a7 = Checksum.applyEffect(CardDatabase.items[GameMenuScreen.itemIds[Canvas2.saveMenu.selectedIndex]], CardDatabase.party[this.cursor2], false);
								Canvas2.textPainter.setText(new StringBuffer().append(Strings.itemNames[CardDatabase.items[GameMenuScreen.itemIds[Canvas2.saveMenu.selectedIndex]].getCategory()]).append("%n%").append(Strings.messages[21]).append("%c1%").append(Math.min(CardDatabase.hp[CardDatabase.party[this.cursor2]] + a7[0], CardDatabase.maxHp[CardDatabase.party[this.cursor2]])).append("%c%").toString());
							}
							else if (CardDatabase.items[GameMenuScreen.itemIds[Canvas2.saveMenu.selectedIndex]].baseType == 63) {
								final int[] a8 = Checksum.applyEffect(CardDatabase.items[GameMenuScreen.itemIds[Canvas2.saveMenu.selectedIndex]], CardDatabase.party[this.cursor2], false);
								Canvas2.textPainter.setText(new StringBuffer().append(Strings.itemNames[CardDatabase.items[GameMenuScreen.itemIds[Canvas2.saveMenu.selectedIndex]].getCategory()]).append("%n%").append(Strings.messages[22]).append("%c1%").append(Math.min(CardDatabase.mp[CardDatabase.party[this.cursor2]] + a8[1], CardDatabase.maxMp[CardDatabase.party[this.cursor2]])).append("%c%").toString());
							}
							else if (CardDatabase.items[GameMenuScreen.itemIds[Canvas2.saveMenu.selectedIndex]].baseType == 67) {
								final int[] a9 = Checksum.applyEffect(CardDatabase.items[GameMenuScreen.itemIds[Canvas2.saveMenu.selectedIndex]], CardDatabase.party[this.cursor2], false);
								Canvas2.textPainter.setText(new StringBuffer().append(Strings.itemNames[CardDatabase.items[GameMenuScreen.itemIds[Canvas2.saveMenu.selectedIndex]].getCategory()]).append("%n%").append(Strings.messages[21]).append("%c1%").append(Math.min(CardDatabase.hp[CardDatabase.party[this.cursor2]] + a9[0], CardDatabase.maxHp[CardDatabase.party[this.cursor2]])).append("%c%").append("%n%").append(Strings.messages[22]).append("%c1%").append(Math.min(CardDatabase.mp[CardDatabase.party[this.cursor2]] + a9[1], CardDatabase.maxMp[CardDatabase.party[this.cursor2]])).append("%c%").toString());
							}
							Canvas2.resetScroll();
						}
					}
					else if (GameMenuScreen.mode == 4) {
						if (this.buttonIcon == 6) {
							Checksum.applyEffect(CardDatabase.items[GameMenuScreen.itemIds[Canvas2.saveMenu.selectedIndex]], CardDatabase.party[this.cursor2], true);
							CardDatabase.removeItem(CardDatabase.items[GameMenuScreen.itemIds[Canvas2.saveMenu.selectedIndex]], 1);
							this.buildSelectableList();
							GameMenuScreen.mode = 2;
						}
						else if (this.buttonIcon == 0 && CardDatabase.levels[CardDatabase.party[this.cursor2]] >= CardDatabase.items[GameMenuScreen.itemIds[Canvas2.saveMenu.selectedIndex]].slot) {
							switch (CardDatabase.party[this.cursor2]) {
							case 0: {
								if (CardDatabase.items[GameMenuScreen.itemIds[Canvas2.saveMenu.selectedIndex]].baseType != 0 && CardDatabase.items[GameMenuScreen.itemIds[Canvas2.saveMenu.selectedIndex]].getCategory() != 24) {
									return;
								}
								CardDatabase.equipment[CardDatabase.party[this.cursor2]][0] = (short)GameMenuScreen.itemIds[Canvas2.saveMenu.selectedIndex];
								GameMenuScreen.mode = 2;
								this.buildSelectableList();
								final int n6 = CardDatabase.hp[this.cursor2];
								final int n7 = CardDatabase.mp[this.cursor2];
								CardDatabase.recalcStats(this.cursor2);
								if (n6 < CardDatabase.maxHp[this.cursor2]) {
									CardDatabase.hp[this.cursor2] = n6;
								}
								if (n7 < CardDatabase.maxMp[this.cursor2]) {
									CardDatabase.mp[this.cursor2] = n7;
								}
								break;
							}
							case 1: {
								if (CardDatabase.items[GameMenuScreen.itemIds[Canvas2.saveMenu.selectedIndex]].baseType != 12 && CardDatabase.items[GameMenuScreen.itemIds[Canvas2.saveMenu.selectedIndex]].getCategory() != 28) {
									return;
								}
								CardDatabase.equipment[CardDatabase.party[this.cursor2]][0] = (short)GameMenuScreen.itemIds[Canvas2.saveMenu.selectedIndex];
								GameMenuScreen.mode = 2;
								this.buildSelectableList();
								final int n4 = CardDatabase.hp[this.cursor2];
								final int n5 = CardDatabase.mp[this.cursor2];
								CardDatabase.recalcStats(this.cursor2);
								if (n4 < CardDatabase.maxHp[this.cursor2]) {
									CardDatabase.hp[this.cursor2] = n4;
								}
								if (n5 < CardDatabase.maxMp[this.cursor2]) {
									CardDatabase.mp[this.cursor2] = n5;
								}
								break;
							}
							case 3: {
								if (CardDatabase.items[GameMenuScreen.itemIds[Canvas2.saveMenu.selectedIndex]].baseType != 6 && CardDatabase.items[GameMenuScreen.itemIds[Canvas2.saveMenu.selectedIndex]].getCategory() != 25) {
									return;
								}
								CardDatabase.equipment[CardDatabase.party[this.cursor2]][0] = (short)GameMenuScreen.itemIds[Canvas2.saveMenu.selectedIndex];
								GameMenuScreen.mode = 2;
								this.buildSelectableList();
								final int n2 = CardDatabase.hp[this.cursor2];
								final int n3 = CardDatabase.mp[this.cursor2];
								CardDatabase.recalcStats(this.cursor2);
								if (n2 < CardDatabase.maxHp[this.cursor2]) {
									CardDatabase.hp[this.cursor2] = n2;
								}
								if (n3 < CardDatabase.maxMp[this.cursor2]) {
									CardDatabase.mp[this.cursor2] = n3;
								}
								break;
							}
							}
						}
						else if (this.buttonIcon < 6 && CardDatabase.levels[CardDatabase.party[this.cursor2]] >= CardDatabase.items[GameMenuScreen.itemIds[Canvas2.saveMenu.selectedIndex]].slot) {
							switch (CardDatabase.items[GameMenuScreen.itemIds[Canvas2.saveMenu.selectedIndex]].baseType) {
							case 29: {
								if (CardDatabase.equipment[CardDatabase.party[this.cursor2]][1] != (short)GameMenuScreen.itemIds[Canvas2.saveMenu.selectedIndex]) {
									CardDatabase.equipment[CardDatabase.party[this.cursor2]][1] = (short)GameMenuScreen.itemIds[Canvas2.saveMenu.selectedIndex];
									final int n14 = CardDatabase.hp[this.cursor2];
									final int n15 = CardDatabase.mp[this.cursor2];
									CardDatabase.recalcStats(this.cursor2);
									if (n14 < CardDatabase.maxHp[this.cursor2]) {
										CardDatabase.hp[this.cursor2] = n14;
									}
									if (n15 < CardDatabase.maxMp[this.cursor2]) {
										CardDatabase.mp[this.cursor2] = n15;
									}
								}
								break;
							}
							case 35: {
								if (CardDatabase.equipment[CardDatabase.party[this.cursor2]][5] != (short)GameMenuScreen.itemIds[Canvas2.saveMenu.selectedIndex]) {
									CardDatabase.equipment[CardDatabase.party[this.cursor2]][5] = (short)GameMenuScreen.itemIds[Canvas2.saveMenu.selectedIndex];
									final int n12 = CardDatabase.hp[this.cursor2];
									final int n13 = CardDatabase.mp[this.cursor2];
									CardDatabase.recalcStats(this.cursor2);
									if (n12 < CardDatabase.maxHp[this.cursor2]) {
										CardDatabase.hp[this.cursor2] = n12;
									}
									if (n13 < CardDatabase.maxMp[this.cursor2]) {
										CardDatabase.mp[this.cursor2] = n13;
									}
								}
								break;
							}
							case 41: {
								if (CardDatabase.equipment[CardDatabase.party[this.cursor2]][2] != (short)GameMenuScreen.itemIds[Canvas2.saveMenu.selectedIndex]) {
									CardDatabase.equipment[CardDatabase.party[this.cursor2]][2] = (short)GameMenuScreen.itemIds[Canvas2.saveMenu.selectedIndex];
									final int n10 = CardDatabase.hp[this.cursor2];
									final int n11 = CardDatabase.mp[this.cursor2];
									CardDatabase.recalcStats(this.cursor2);
									if (n10 < CardDatabase.maxHp[this.cursor2]) {
										CardDatabase.hp[this.cursor2] = n10;
									}
									if (n11 < CardDatabase.maxMp[this.cursor2]) {
										CardDatabase.mp[this.cursor2] = n11;
									}
								}
								break;
							}
							case 47: {
								if (CardDatabase.equipment[CardDatabase.party[this.cursor2]][3] != (short)GameMenuScreen.itemIds[Canvas2.saveMenu.selectedIndex]) {
									CardDatabase.equipment[CardDatabase.party[this.cursor2]][3] = (short)GameMenuScreen.itemIds[Canvas2.saveMenu.selectedIndex];
									final int n8 = CardDatabase.hp[this.cursor2];
									final int n9 = CardDatabase.mp[this.cursor2];
									CardDatabase.recalcStats(this.cursor2);
									if (n8 < CardDatabase.maxHp[this.cursor2]) {
										CardDatabase.hp[this.cursor2] = n8;
									}
									if (n9 < CardDatabase.maxMp[this.cursor2]) {
										CardDatabase.mp[this.cursor2] = n9;
									}
								}
								break;
							}
							case 53: {
								if (CardDatabase.equipment[CardDatabase.party[this.cursor2]][4] != (short)GameMenuScreen.itemIds[Canvas2.saveMenu.selectedIndex]) {
									CardDatabase.equipment[CardDatabase.party[this.cursor2]][4] = (short)GameMenuScreen.itemIds[Canvas2.saveMenu.selectedIndex];
									final int n16 = CardDatabase.hp[this.cursor2];
									final int n17 = CardDatabase.mp[this.cursor2];
									CardDatabase.recalcStats(this.cursor2);
									if (n16 < CardDatabase.maxHp[this.cursor2]) {
										CardDatabase.hp[this.cursor2] = n16;
									}
									if (n17 < CardDatabase.maxMp[this.cursor2]) {
										CardDatabase.mp[this.cursor2] = n17;
									}
								}
								break;
							}
							}
							GameMenuScreen.mode = 2;
							this.buildSelectableList();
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
				if (GameMenuScreen.mode >= 2) {
					GameMenuScreen.ready = true;
				}
				this.cursor2 = 0;
				return;
			}
			case 11: {
				if (GameMenuScreen.mode == 0) {
					this.app.nextState = this.app.previousState;
					Canvas2.saveMenu.reset();
					Canvas2.textPainter.clear();
				}
				GameMenuScreen.mode = ((GameMenuScreen.mode == 0) ? 0 : (byte)(GameMenuScreen.mode - 1));
				if (GameMenuScreen.mode < 2) {
					Canvas2.resetScroll();
					GameMenuScreen.ready = false;
				}
				if (GameMenuScreen.mode == 3) {
					if (GameMenuScreen.itemIds[Canvas2.saveMenu.selectedIndex] < CardDatabase.items.length && GameMenuScreen.itemIds[Canvas2.saveMenu.selectedIndex] != -1 && CardDatabase.items[GameMenuScreen.itemIds[Canvas2.saveMenu.selectedIndex]] != null) {
						final String s3 = Strings.itemNames[CardDatabase.items[GameMenuScreen.itemIds[Canvas2.saveMenu.selectedIndex]].getCategory()];
						Canvas2.textPainter.setText(new StringBuffer().append(s3).append(this.buildItemDescription(CardDatabase.items[GameMenuScreen.itemIds[Canvas2.saveMenu.selectedIndex]])).toString());
						Canvas2.resetScroll();
					}
					else {
						Canvas2.textPainter.setText(Strings.messages[2]);
					}
				}
				this.cursor2 = 0;
				return;
			}
			}
			return;
		}
		case 4: {
			switch (n) {
			case 4: {
				if (GameMenuScreen.mode == 0) {
					this.count = -1;
					GameMenuScreen.state = ((GameMenuScreen.state <= 1) ? Strings.menuTitles.length : (--GameMenuScreen.state));
					this.setState(GameMenuScreen.state);
					return;
				}
				return;
			}
			case 6: {
				if (GameMenuScreen.mode == 0) {
					this.count = -1;
					GameMenuScreen.state = ((GameMenuScreen.state >= Strings.menuTitles.length) ? 1 : ((int)(++GameMenuScreen.state)));
					this.setState(GameMenuScreen.state);
					return;
				}
				return;
			}
			case 2: {
				if (GameMenuScreen.mode == 1) {
					Canvas2.saveMenu.moveCursor(2);
					return;
				}
				return;
			}
			case 8: {
				if (GameMenuScreen.mode == 1) {
					Canvas2.saveMenu.moveCursor(8);
					return;
				}
				return;
			}
			case 11: {
				if (GameMenuScreen.mode == 1) {
					GameMenuScreen.ready = false;
				}
				if (GameMenuScreen.mode == 0) {
					this.app.nextState = this.app.previousState;
					Canvas2.saveMenu.reset();
					Canvas2.textPainter.clear();
				}
				if (GameMenuScreen.mode > 0) {
					--GameMenuScreen.mode;
				}
				return;
			}
			case 5:
			case 10: {
				if (GameMenuScreen.mode < 2) {
					++GameMenuScreen.mode;
				}
				if (GameMenuScreen.mode == 1) {
					GameMenuScreen.ready = true;
					return;
				}
				if (GameMenuScreen.mode == 2) {
					GameMenuScreen.mode = 1;
					this.count = (short)CardDatabase.itemActions[GameMenuScreen.itemIds[Canvas2.saveMenu.selectedIndex]];
					if (this.count >= 0) {
						this.active2 = false;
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
			switch (n) {
			case 2: {
				if (GameMenuScreen.mode == 1) {
					Canvas2.saveMenu.moveCursor(2);
					return;
				}
				return;
			}
			case 8: {
				if (GameMenuScreen.mode == 1) {
					Canvas2.saveMenu.moveCursor(8);
					return;
				}
				return;
			}
			case 4: {
				if (GameMenuScreen.mode == 0) {
					GameMenuScreen.state = ((GameMenuScreen.state <= 1) ? Strings.menuTitles.length : (--GameMenuScreen.state));
					this.setState(GameMenuScreen.state);
					return;
				}
				return;
			}
			case 6: {
				if (GameMenuScreen.mode == 0) {
					GameMenuScreen.state = ((GameMenuScreen.state >= Strings.menuTitles.length) ? 1 : ((int)(++GameMenuScreen.state)));
					this.setState(GameMenuScreen.state);
					return;
				}
				return;
			}
			case 5:
			case 10: {
				if (GameMenuScreen.mode <= 0) {
					++GameMenuScreen.mode;
				}
				if (GameMenuScreen.ready) {
					switch (Canvas2.saveMenu.selectedIndex) {
					case 0: {
						Canvas2.nextState = -11;
						Canvas2.menuMode = 0;
						break;
					}
					case 1: {
						Canvas2.nextState = -11;
						Canvas2.menuMode = 1;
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
					GameMenuScreen.ready = true;
					return;
				}
				return;
			}
			case 11: {
				if (GameMenuScreen.mode == 1) {
					GameMenuScreen.ready = false;
				}
				if (GameMenuScreen.mode == 0) {
					this.app.nextState = this.app.previousState;
					Canvas2.saveMenu.reset();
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
			switch (n) {
			case 4: {
				if (GameMenuScreen.phase != 2 || this.active) {
					return;
				}
				this.active = true;
				return;
			}
			case 6: {
				if (GameMenuScreen.phase != 2 || !this.active) {
					return;
				}
				this.active = false;
				return;
			}
			case 5:
			case 10: {
				if (GameMenuScreen.phase == 0) {
					if (this.filter < 2) {
						this.initDialog();
						Canvas2.textPainter.setFont(Canvas2.font);
						Canvas2.textPainter.setColor(16777215);
						Canvas2.textPainter.setPosition(128, GameMenuScreen.panelHeight - (Canvas2.rowHeight + 2) * 3 - 12);
						if (GameMenuScreen.itemIds[Canvas2.saveMenu.selectedIndex] >= CardDatabase.items.length || GameMenuScreen.itemIds[Canvas2.saveMenu.selectedIndex] == -1 || CardDatabase.items[GameMenuScreen.itemIds[Canvas2.saveMenu.selectedIndex]] == null) {
							Canvas2.textPainter.setText(Strings.messages[2]);
						}
						else {
							Canvas2.textPainter.setText(new StringBuffer().append(Strings.itemNames[CardDatabase.items[GameMenuScreen.itemIds[Canvas2.saveMenu.selectedIndex]].getCategory()]).append(this.buildItemDescription(CardDatabase.items[GameMenuScreen.itemIds[Canvas2.saveMenu.selectedIndex]])).toString());
						}
						Canvas2.resetScroll();
						GameMenuScreen.phase = 1;
						return;
					}
					if (this.filter == 2) {
						Canvas2.textPainter.setPosition(this.width, this.height);
						// at least one of the two slots still shows its placeholder text
						if ((!this.labels[0].equals(Strings.fusionTexts[0]) && this.labels[1].equals(Strings.fusionTexts[1])) || (this.labels[0].equals(Strings.fusionTexts[0]) && !this.labels[1].equals(Strings.fusionTexts[1])) || (this.labels[0].equals(Strings.fusionTexts[0]) && this.labels[1].equals(Strings.fusionTexts[1]))) {
							GameMenuScreen.phase = 3;
							Canvas2.smallTextPainter.setText(Strings.fusionTexts[4]);
							return;
						}
						if (CardDatabase.items[this.barIndex].rank == 10) {
							GameMenuScreen.phase = 3;
							Canvas2.smallTextPainter.setText(Strings.fusionTexts[10]);
							return;
						}
						if (!Checksum.canFuse(CardDatabase.items[this.barIndex], CardDatabase.items[this.barIndex2])) {
							this.active = false;
							GameMenuScreen.phase = 3;
							Canvas2.smallTextPainter.setText(Strings.fusionTexts[7]);
							return;
						}
						if (CardDatabase.gold < Codes.fusionLevels[CardDatabase.items[this.barIndex].rank - 1]) {
							GameMenuScreen.phase = 3;
							Canvas2.smallTextPainter.setText(new StringBuffer().append(Strings.fusionTexts[9]).append(Codes.fusionLevels[CardDatabase.items[this.barIndex].rank - 1]).append(Strings.fusionTexts[8]).toString());
							return;
						}
						this.active = false;
						GameMenuScreen.phase = 2;
						Canvas2.smallTextPainter.setText(new StringBuffer().append(Strings.fusionTexts[9]).append(Codes.fusionLevels[CardDatabase.items[this.barIndex].rank - 1]).append(Strings.fusionTexts[3]).toString());
						return;
					}
					return;
				}
				else if (GameMenuScreen.phase == 1) {
					if (GameMenuScreen.itemIds[Canvas2.saveMenu.selectedIndex] >= CardDatabase.items.length || GameMenuScreen.itemIds[Canvas2.saveMenu.selectedIndex] == -1 || CardDatabase.items[GameMenuScreen.itemIds[Canvas2.saveMenu.selectedIndex]] == null) {
						return;
					}
					this.labels[this.filter] = Digits.toText(Canvas2.saveMenu.entries[Canvas2.saveMenu.selectedIndex].ids[0]);
					if (this.filter == 0) {
						this.barIndex = GameMenuScreen.itemIds[Canvas2.saveMenu.selectedIndex];
					}
					else if (this.filter == 1) {
						this.barIndex2 = GameMenuScreen.itemIds[Canvas2.saveMenu.selectedIndex];
					}
					GameMenuScreen.phase = 0;
					this.initDialog();
					return;
				}
				else if (GameMenuScreen.phase == 2) {
					if (!this.active) {
						GameMenuScreen.phase = 0;
						this.initDialog();
					}
					else {
						Checksum.fuse(CardDatabase.items[this.barIndex], CardDatabase.items[this.barIndex2]);
						GameMenuScreen.phase = 4;
						Canvas2.smallTextPainter.setText(Strings.fusionTexts[5]);
						this.labels[0] = Strings.fusionTexts[0];
						this.labels[1] = Strings.fusionTexts[1];
					}
					return;
				}
				else if (GameMenuScreen.phase == 3 || GameMenuScreen.phase == 4) {
					GameMenuScreen.phase = 0;
					this.initDialog();
					return;
				}
				return;
			}
			case 2: {
				if (GameMenuScreen.phase == 0) {
					if (this.filter > 0) {
						--this.filter;
					}
					Canvas2.saveMenu.moveCursor(2);
					return;
				}
				if (GameMenuScreen.phase == 1) {
					Canvas2.saveMenu.moveCursor(2);
					if (GameMenuScreen.itemIds[Canvas2.saveMenu.selectedIndex] >= CardDatabase.items.length || GameMenuScreen.itemIds[Canvas2.saveMenu.selectedIndex] == -1 || CardDatabase.items[GameMenuScreen.itemIds[Canvas2.saveMenu.selectedIndex]] == null) {
						Canvas2.textPainter.setText(Strings.messages[2]);
					}
					else {
						Canvas2.textPainter.setText(new StringBuffer().append(Strings.itemNames[CardDatabase.items[GameMenuScreen.itemIds[Canvas2.saveMenu.selectedIndex]].getCategory()]).append(this.buildItemDescription(CardDatabase.items[GameMenuScreen.itemIds[Canvas2.saveMenu.selectedIndex]])).toString());
					}
					Canvas2.resetScroll();
					return;
				}
				return;
			}
			case 8: {
				if (GameMenuScreen.phase == 0) {
					if (this.filter < 2) {
						++this.filter;
					}
					Canvas2.saveMenu.moveCursor(8);
					return;
				}
				if (GameMenuScreen.phase == 1) {
					Canvas2.saveMenu.moveCursor(8);
					if (GameMenuScreen.itemIds[Canvas2.saveMenu.selectedIndex] >= CardDatabase.items.length || GameMenuScreen.itemIds[Canvas2.saveMenu.selectedIndex] == -1 || CardDatabase.items[GameMenuScreen.itemIds[Canvas2.saveMenu.selectedIndex]] == null) {
						Canvas2.textPainter.setText(Strings.messages[2]);
					}
					else {
						Canvas2.textPainter.setText(new StringBuffer().append(Strings.itemNames[CardDatabase.items[GameMenuScreen.itemIds[Canvas2.saveMenu.selectedIndex]].getCategory()]).append(this.buildItemDescription(CardDatabase.items[GameMenuScreen.itemIds[Canvas2.saveMenu.selectedIndex]])).toString());
					}
					Canvas2.resetScroll();
					return;
				}
				return;
			}
			case 11: {
				if (GameMenuScreen.phase == 0) {
					this.app.nextState = this.app.previousState;
					Canvas2.saveMenu.reset();
				}
				if (GameMenuScreen.phase == 1 || GameMenuScreen.phase == 2 || GameMenuScreen.phase == 3) {
					GameMenuScreen.phase = 0;
					this.initDialog();
					return;
				}
				return;
			}
			}
			return;
		}
		}
	}
}
