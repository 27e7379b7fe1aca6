import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Slots 0 to 2 hold enemies and slots 3 to 5 the party. A unit id below 220 is treated as a party
 * member whose CardDatabase index is id - 200, and an id of 220 or more as a monster whose
 * Codes.monsterStats row is id - 220; Strings.names is indexed by id - 200 for both.
 */
public final class BattleScene
{
    /**
     * Host screen; supplies the ten-slot map effect pool, sprite and number effect spawning, the
     * menu screen used for lists and the shop, and the nextState field used to leave the battle.
     */
    private GameScreen game;

    // ── 状态机 ──
    public byte state;
    /**
     * Requested next state. Writing it changes nothing until applyPendingState compares it with
     * state, runs the entry action for the new value and copies it over, so a request made
     * mid-frame takes effect on the next call of that method.
     */
    public byte pendingState;
    /**
     * State to return to when key 11 cancels target choice; keyPressed stores 2, 5 or 6 here
     * before moving to state 13.
     */
    public byte previousState;
    /**
     * Turn flag read by state 1: at -1 the next state-1 pass skips the wipe checks and sets it to
     * 0, and while it is 0 that same pass chooses the next actor. The wipe checks set it back to
     * -1, so no actor is chosen once a side has fallen.
     */
    public byte turnPhase;
    /**
     * Counter whose meaning depends on state: the loading step in state 0, a frame countdown in
     * states 8, 9, 10 and 14, and the reward step consumed by nextReward in state 7.
     */
    private byte stepCounter;

    /**
     * Command menu cursor, also read as the chosen command by prepareAction and update: 1 attack,
     * 2 skill, 3 item, 4 flee roll, 5 shop, and 0 the command that hits the opposing side for a
     * fixed 999999 through attackAll. During the tutorial it pages through Strings.tutorialTexts.
     */
    private byte menuIndex;
    /**
     * One BattleUnit per slot, null where slotIds holds -1. Defeated enemies stay in the array
     * with state 0 and fallen party members with state 4, which startRewards and nextReward rely
     * on when they walk the enemy slots.
     */
    private BattleUnit[] units;
    /**
     * Sprite bank for the battle; spriteIds and spriteIdCount mirror the list last passed to its
     * load method.
     */
    private Popup sprites;
    /**
     * Number of slots, set to 6 by the first loading step: three enemy slots followed by three
     * party slots.
     */
    private byte slotCount;
    /**
     * Character id per slot, -1 for an empty slot. It is not cleared by release, so the exit state
     * can still test slot 1 after the units are gone.
     */
    private short[] slotIds;
    /**
     * Slot of the unit whose turn it is.
     */
    private byte actingSlot;
    /**
     * Actor before the current one; state 1 compares its id with the new actor's to detect the
     * start of a new round.
     */
    private byte lastActingSlot;
    /**
     * Chosen target slot, or -1 when a skill covers a whole side or no target is chosen yet.
     */
    private byte targetSlot = -1;
    /**
     * Frame counter of state 4, reset to 0 on entry: tick 2 sets up the move, tick 60 resolves it
     * and tick 100 ends it, so a byte holds it. Static so it can be read outside this class.
     */
    public static byte actionTick;
    /**
     * True when the target cursor moves over party slots 3 to 5, as for healing skills and items,
     * rather than enemy slots 0 to 2.
     */
    private boolean targetAllies;
    /**
     * True for single-target moves; false for side-wide skills, which leave targetSlot at -1.
     */
    private boolean singleTarget;
    /**
     * Cursor row in the skill or item list. It indexes GameMenuScreen.itemIds, whose entries are
     * row indexes into the member's skill tables or indexes into CardDatabase.items.
     */
    private byte itemSlot;
    /**
     * Text box shared by the command help, the battle log and the reward messages; the %..%
     * sequences built into its text are passed through to RichTextView.
     */
    private RichTextView dialog;
    /**
     * Result of the flee roll made in selectTarget when command 4 is confirmed; state 9 reads it
     * after its countdown.
     */
    private boolean canFlee;
    /**
     * Round counter: starts at 0, becomes 1 on the first turn and grows when control passes from a
     * monster to a party member. Monster AI uses it modulo 3 and modulo 2 to pace its skills.
     */
    private byte turnCounter;
    /**
     * Dodge outcome rolled at tick 2 of a plain attack and read again at tick 60, so one roll
     * decides both frames; endAction clears it.
     */
    private boolean targetDodged;
    /**
     * Image bank ids for the battle's images. -1 means not loaded, and release frees only ids of 0
     * or more and then resets them to -1.
     */
    private int backgroundImageId = -1;
    private int streakImageId = -1;
    private int frameImageId = -1;
    private int panelImageId = -1;
    private int iconImageId = -1;
    private int menuButtonsImageId = -1;
    private int missImageId = -1;
    private int damageDigitsImageId = -1;
    private int hpDigitsImageId = -1;
    private int mpDigitsImageId = -1;
    /**
     * Set when a move's sprite effects should be spawned; update spawns them in the same frame it
     * is set and then clears it, so a move spawns its effects once.
     */
    public static boolean effectPending;
    /**
     * Count and list of sprite ids loaded into sprites. New ids are appended with
     * DrawUtil.appendShort, the count is bumped to match, and the whole list is passed to
     * sprites.load again.
     */
    private int spriteIdCount;
    private short[] spriteIds;
    /**
     * While true, paintUnits draws just the acting unit and the log, centred box and status panel
     * are skipped; loading step 4 clears it.
     */
    public static boolean loading;
    /**
     * While true, paintBackground draws moving streaks on black instead of the background image.
     * It is set at tick 2 for command 0 and for skills 20, 21 and 24, and cleared in loading step
     * 4.
     */
    public static boolean flashing;
    /**
     * Ten streak positions stored as x,y pairs at even and odd indexes; an x of 0 marks a streak
     * that still needs a random position.
     */
    private static short[] streakPositions = new short[20];
    /**
     * Tells paintStatus to move the 0x9E cursor effect under the selected command on its next
     * call; paintStatus clears it after the move.
     */
    private boolean menuDirty;
    /**
     * True during the scripted battle on stage 3: damage is shown but not subtracted, the command
     * cursor is locked, the turn goes to slot 4, and the tutorial pages are shown in the centred
     * box.
     */
    private boolean tutorial;
    /**
     * Random 0 to 2 rolled each time unit 278 acts; it selects the skill name in monsterSkillName
     * and the effect sprite spawned in update.
     */
    public static byte bossSkillVariant;
    /**
     * Map id captured at the end of loading; restored after the shop changes GameScreen.mapId and
     * used to restart the map music on exit.
     */
    private byte savedMapId;
    /**
     * Set when the roster was replaced by a boss for this battle.
     */
    public static boolean bossRound;
    /**
     * Which confirmation text state 12 shows and which action its confirm key takes: 0, 1 or 2.
     */
    private byte choiceIndex;

    /**
     * Keeps the host; the battle's resources are created later by the loading steps of state 0.
     */
    public BattleScene(GameScreen game)
    {
        this.game = game;
    }

    // ============================================================
    //  Lifecycle
    // ============================================================

    /** 释放战斗相关资源 */
    public final void release()
    {
        // Each image is freed only when it was loaded, and its id goes back to -1 so a second
        // release leaves it alone. States 8 and 10 call release during their countdowns.
        if (backgroundImageId >= 0) { ImageBank.releaseImage(backgroundImageId); backgroundImageId = -1; }
        if (streakImageId >= 0) { ImageBank.releaseImage(streakImageId); streakImageId = -1; }
        if (frameImageId >= 0) { ImageBank.releaseImage(frameImageId); frameImageId = -1; }
        if (panelImageId >= 0) { ImageBank.releaseImage(panelImageId); panelImageId = -1; }
        if (iconImageId >= 0) { ImageBank.releaseImage(iconImageId); iconImageId = -1; }
        if (menuButtonsImageId >= 0) { ImageBank.releaseImage(menuButtonsImageId); menuButtonsImageId = -1; }
        if (missImageId >= 0) { ImageBank.releaseImage(missImageId); missImageId = -1; }
        if (damageDigitsImageId >= 0) { ImageBank.releaseImage(damageDigitsImageId); damageDigitsImageId = -1; }
        if (hpDigitsImageId >= 0) { ImageBank.releaseImage(hpDigitsImageId); hpDigitsImageId = -1; }
        if (mpDigitsImageId >= 0) { ImageBank.releaseImage(mpDigitsImageId); mpDigitsImageId = -1; }
        // Called once, after the individual image releases above.
        ImageBank.flushReleases();
        // Clears the active flag of the ten map effect slots, which the battle used for its
        // cursors and move effects.
        for (int ci = 0; ci < 10; ci++) {
            if (game.map.effects[ci].active != 0) {
                game.map.effects[ci].active = 0;
            }
        }

        // Drops the units and frees the sprite bank. States 8 and 10, which call release, neither
        // tick nor draw units after it.
        units = null;
        if (sprites != null) { sprites.release(); sprites = null; }
    }

    /** 初始化状态 */
    public final void reset()
    {
        // Prepares a new battle: state -1 against a pending 0 makes applyPendingState run the
        // loading entry action, and turnPhase -1 makes the first state-1 pass choose an actor
        // without testing for a wiped side.
        state = -1; pendingState = 0; previousState = -1; turnPhase = -1;
    }

    // ============================================================
    //  Tick — 状态机
    // ============================================================
    public final void applyPendingState()
    {
        // Entry actions run once per transition; calling this again with no new request returns at
        // once.
        if (pendingState == state) return;

        switch (pendingState)
        {
            // Loading screen: a random tip from Strings.battleTips goes into the shared text
            // painter, which paint draws in state 0 over the loading frame.
            case 0:
                Canvas2.textPainter.setSize(228, 320);
                Canvas2.textPainter.setColor(16777215);
                Canvas2.textPainter.setText(Strings.battleTips[DrawUtil.randomInt(Strings.battleTips.length)]);
                break;
            case 1:
                // Back to the turn loop with the previous target cleared.
                this.targetSlot = -1;
                break;
            case 2:
                // Command menu: shows the help text for the cursor. In the tutorial it shows the
                // current tutorial page instead and resets the shared scroll so the page starts at
                // its top.
                if (this.tutorial)
                {
                    dialog.setText(Strings.tutorialTexts[this.menuIndex]);
                    Canvas2.resetScroll();
                }
                else
                {
                    dialog.setText(Strings.menuTexts[this.menuIndex]);
                }
                break;
            case 3:
                // Points the target at the first party slot.
                this.targetSlot = 3;
                break;
            case 4:
                // Restarts the move timeline that update state 4 advances one tick per frame.
                actionTick = 0;
                break;
            case 5:
            {
                // Skill list: the member index is the actor's id minus 200, and buildSkillList
                // fills GameMenuScreen.itemIds with row indexes into that member's skill tables;
                // the cursor starts on the first row.
                int member = slotIds[actingSlot] - 200;
                game.menuScreen.buildSkillList(member);
                itemSlot = 0;

                // A skill id of -1 marks an empty row, which shows battleTexts[21] in place of a
                // description.
                if (CardDatabase.skillIds[member][GameMenuScreen.itemIds[itemSlot]] != -1)
                {
                    // Rows whose skill line is below 25 are damage skills and get a generated
                    // summary; lines of 25 or more use the stored description text.
                    if (CardDatabase.skillLines[member][GameMenuScreen.itemIds[itemSlot]] < 25)
                    {
                        // The summary gives the target kind from skill column 2 (0 means single
                        // target, as selectTarget reads it), the MP cost from column 3, and the
                        // power as column 4 plus column 5 per level above 1; base 30, step 5 and
                        // level 3 give 30 + 5 × 2 = 40, the same value update passes to
                        // attackSingle or attackAll.
                        int skillId = CardDatabase.skillIds[member][GameMenuScreen.itemIds[itemSlot]];
                        int skillLevel = CardDatabase.skillLevels[member][GameMenuScreen.itemIds[itemSlot]];

                        dialog.setText(new StringBuffer("%c1%")
                            .append(Codes.skills[skillId][2] == 0 ? "\u0110\u01a1n l\u1ebb" : "T\u1ea5t c\u1ea3")
                            .append("%c%").append("%n%Ti\u00eau hao n\u1ed9i l\u1ef1c: ").append(Codes.skills[skillId][3])
                            .append("%n%L\u1ef1c t\u1ea5n c\u00f4ng: ").append(
                                Codes.skills[skillId][4] + Codes.skills[skillId][5] * (skillLevel - 1))
                            .toString());
                    }
                    else
                    {
                        dialog.setText(Strings.skillDescs[CardDatabase.skillIds[member][GameMenuScreen.itemIds[itemSlot]]]);
                    }
                }
                else
                {
                    dialog.setText(Strings.battleTexts[21]);
                }
                break;
            }
            case 6:
            {
                // Item list: itemIds is rebuilt from the inventory and the cursor starts on the
                // first row.
                game.menuScreen.buildItemList();
                itemSlot = 0;

                // The row is tested for -1, for the end of CardDatabase.items and for a null entry
                // before its description is read, so an empty list shows the fallback text.
                if (GameMenuScreen.itemIds[itemSlot] < CardDatabase.items.length
                    && GameMenuScreen.itemIds[itemSlot] != -1
                    && CardDatabase.items[GameMenuScreen.itemIds[itemSlot]] != null)
                {
                    dialog.setText(Strings.itemDescriptions[CardDatabase.items[GameMenuScreen.itemIds[itemSlot]].itemId]);
                }
                else
                {
                    dialog.setText("Kh\u00f4ng c\u00f3 trang b\u1ecb");
                }
                break;
            }
            case 7:
                // Victory: startRewards counts the enemies and shows the first reward message.
                startRewards();
                break;
            case 8:
                // Defeat: one countdown frame, on which update releases the battle before setting
                // up the host's prompt.
                stepCounter = 1;
                break;
            case 9:
                // Flee attempt: a 10-frame countdown while the success or failure text, chosen by
                // the roll made when the command was confirmed, is shown.
                stepCounter = 10;
                if (canFlee) dialog.setText(Strings.battleTexts[11]);
                else dialog.setText(Strings.battleTexts[12]);
                break;
            case 10:
                // Exit: a 10-frame countdown; update releases resources on its first frame while a
                // random end tip from Strings.endTips is shown.
                stepCounter = 10;
                Canvas2.textPainter.setSize(228, 320);
                Canvas2.textPainter.setColor(16777215);
                Canvas2.textPainter.setText(Strings.endTips[DrawUtil.randomInt(Strings.endTips.length)]);
                break;
            case 12:
            {
                // Confirmation for command 0: choiceIndex 0, 1 and 2 pick messages 5, 2 and 10,
                // and other values leave the text empty. The box grows to 80 pixels and the scroll
                // is reset for the longer text.
                String desc = "";
                if (choiceIndex == 0) desc = Strings.messages[5];
                else if (choiceIndex == 1) desc = Strings.messages[2];
                else if (choiceIndex == 2) desc = Strings.messages[10];

                dialog.setSize(220, 80);
                dialog.setText(desc);
                Canvas2.resetScroll();
                break;
            }
            case 13:
                // Target choice: shows the current target's name. Member index 3 is shown as
                // names[4] while quest 41 is in state 1, a substitution repeated wherever a name
                // is printed; a side-wide target (-1) leaves the text as it was.
                if (targetSlot != -1)
                {
                    if (slotIds[targetSlot] - 200 == 3 && AchievementTable.quests[41].state == 1)
                    {
                        dialog.setText(Strings.names[4]);
                    }
                    else
                    {
                        dialog.setText(Strings.names[slotIds[targetSlot] - 200]);
                    }
                }
                break;
            case 14:
                // Ten frames pass before prepareAction chooses and stages the move.
                stepCounter = 10;
                break;
            case 15:
                // Shop: mapId is set to 127 and npcId to 1 while loadShop runs, then mapId goes
                // back to the map saved at loading, so the shop sees that context and the battle
                // keeps its own map id.
                GameScreen.mapId = 127;
                game.npcId = 1;
                GameMenuScreen.state = 7;
                game.menuScreen.loadShop();
                GameScreen.mapId = savedMapId;
                break;
            default:
                break;
        }
        // Committed after the entry action, so code inside the entry action still sees the old
        // state.
        state = pendingState;
    }

    // ============================================================
    //  Update — 每帧更新
    // ============================================================
    public final void update()
    {
        // 屏幕震动
        if (GameScreen.shakeTimer > 0)
        {
            // Screen shake: while shakeTimer counts down, the offset is 2 on even frames and 2 - 4
            // = -2 on odd frames, and it goes to 0 on the frame the timer reaches 0. States that
            // also call updateUnits run this step a second time in the same frame.
            if (--GameScreen.shakeTimer > 0)
            {
                GameScreen.shakeOffset = 2 - ((Canvas2.frameCounter & 1) << 2);
            }
            else
            {
                GameScreen.shakeOffset = 0;
            }
        }

        // Per-frame work for the current state; the states that wait on input just tick effects
        // and units here.
        switch (state)
        {
            // Loading is spread over frames by stepCounter: steps 1 to 4 each do one part of the
            // work, and later frames only count up until stepCounter reaches 10.
            case 0:
                Canvas2.controlSound((byte) 1);

                // Step 1 builds the roster of slot ids.
                if (stepCounter == 1)
                {
                    // Party stats are recomputed here so that step 2 copies current values into
                    // the units.
                    for (int i = 3; i >= 0; i--)
                    {
                        CardDatabase.recomputeStats((byte) i);
                    }

                    // A new sprite bank per battle; release frees it.
                    sprites = new Popup();
                    slotCount = 6;
                    slotIds = new short[slotCount];
                    byte totalSlots = slotCount;
                    // A map id of -1 is treated as stage 0 when choosing the roster.
                    byte stageId = GameScreen.mapId;
                    if (stageId == -1)
                    {
                        stageId = 0;
                    }
                    int enemyPoolIdx = 0;

                    // The pool index is the number of quests in this stage's group already in
                    // state 4, so finished quests move the stage to later enemy pools. For a group
                    // of three quests with one finished the index is 1; with all three finished it
                    // would be 3 and is clamped to the last pool, 2.
                    for (int i = 0; i < Codes.stageGroups[Codes.stageIndex[stageId]].length; i++)
                    {
                        short questId = Codes.stageGroups[Codes.stageIndex[stageId]][i];
                        if (AchievementTable.quests[questId].state == 4) enemyPoolIdx++;
                    }

                    if (enemyPoolIdx == Codes.stageGroups[Codes.stageIndex[stageId]].length)
                    {
                        enemyPoolIdx = Codes.stageGroups[Codes.stageIndex[stageId]].length - 1;
                    }

                    short[] slots = new short[totalSlots];

                    // Enemy slots draw a random id from the chosen pool and party slots copy
                    // CardDatabase.formation in order; either may be -1 for an empty slot.
                    for (int i = 0; i < slots.length; i++)
                    {
                        if (i < 3)
                        {
                            slots[i] = Codes.enemyPools[Codes.stageIndex[stageId]][enemyPoolIdx][DrawUtil.randomInt(Codes.enemyPools[Codes.stageIndex[stageId]][enemyPoolIdx].length)];
                        }
                        else
                        {
                            slots[i] = CardDatabase.formation[i - 3];
                        }
                    }

                    int firstEnemy;
                    // Finds the first filled enemy slot; the loop reads slots[3] when the first
                    // three are empty, which exists because the array has six entries.
                    for (firstEnemy = 0; slots[firstEnemy] == -1 && firstEnemy < 3; firstEnemy++)
                    {
                    }
                    // With slots 0 to 2 all empty, slot 1 takes the first entry of the pool.
                    if (firstEnemy == 3)
                    {
                        slots[1] = Codes.enemyPools[Codes.stageIndex[stageId]][enemyPoolIdx][0];
                    }

                    tutorial = false;

                    // Stage 3 is the tutorial battle: a single monster 220 in the middle enemy
                    // slot.
                    if (stageId == 3)
                    {
                        slots[0] = -1; slots[1] = 220; slots[2] = -1; tutorial = true;
                    }

                    bossRound = false;

                    // With pendingBoss 1 the listed stages replace the enemy side with their boss
                    // in the middle slot, except stage 31, which puts 264 in slots 0 and 2;
                    // pendingBoss 2 on stage 13 brings boss 272. Stages not listed keep the random
                    // roster and bossRound stays false.
                    if (game.pendingBoss == 1)
                    {
                        if (stageId == 10) {
                            bossRound = true;
                            slots[0] = -1; slots[1] = 268; slots[2] = -1;
                        } else if (stageId == 7) {
                            bossRound = true;
                            slots[0] = -1; slots[1] = 269; slots[2] = -1;
                        } else if (stageId == 18) {
                            bossRound = true;
                            slots[0] = -1; slots[1] = 270; slots[2] = -1;
                        } else if (stageId == 13) {
                            bossRound = true;
                            slots[0] = -1; slots[1] = 271; slots[2] = -1;
                        } else if (stageId == 22) {
                            bossRound = true;
                            slots[0] = -1; slots[1] = 273; slots[2] = -1;
                        } else if (stageId == 29) {
                            bossRound = true;
                            slots[0] = -1; slots[1] = 274; slots[2] = -1;
                        } else if (stageId == 5) {
                            bossRound = true;
                            slots[0] = -1; slots[1] = 275; slots[2] = -1;
                        } else if (stageId == 30) {
                            bossRound = true;
                            slots[0] = -1; slots[1] = 276; slots[2] = -1;
                        } else if (stageId == 31) {
                            bossRound = true;
                            slots[0] = 264; slots[1] = -1; slots[2] = 264;
                        } else if (stageId == 35) {
                            bossRound = true;
                            slots[0] = -1; slots[1] = 277; slots[2] = -1;
                        } else if (stageId == 36) {
                            bossRound = true;
                            slots[0] = -1; slots[1] = 278; slots[2] = -1;
                        }
                    } else if (game.pendingBoss == 2 && stageId == 13) {
                        bossRound = true;
                        slots[0] = -1; slots[1] = 272; slots[2] = -1;
                    }

                    // The boss request is consumed, so the next battle draws a normal roster
                    // unless it is set again.
                    game.pendingBoss = 0;

                    this.slotIds = slots;
                    // Units are created in step 2; until then the array holds nulls.
                    this.units = new BattleUnit[this.slotCount];
                }
                else if (stepCounter == 2)
                {
                    // Step 2 packs the filled slot ids into spriteIds in slot order, so slots [-1,
                    // 230, -1, 200, 201, -1] give [230, 200, 201] with a count of 3, and loads
                    // them before building the units that draw from the bank.
                    spriteIdCount = 0;
                    short[] presentIds = new short[slotCount];
                    for (int i = 0; i < units.length; i++)
                    {
                        if (slotIds[i] != -1)
                        {
                            presentIds[spriteIdCount++] = slotIds[i];
                        }
                    }
                    spriteIds = new short[spriteIdCount];
                    for (int i = 0; i < spriteIdCount; ++i)
                    {
                        spriteIds[i] = presentIds[i];
                    }
                    sprites.load(spriteIdCount, spriteIds);

                    // The resource loader is reloaded after sprites.load here, as after most later
                    // sprite loads.
                    Canvas2.resourceLoader.reload();
                    for (int slot = 0; slot < units.length; slot++)
                    {
                        if (slotIds[slot] != -1)
                        {
                            // Each unit is built from its slot id and takes its frames from the
                            // shared sprite bank.
                            units[slot] = new BattleUnit(slotIds[slot]);
                            units[slot].load(sprites);

                            // Home position comes from Codes.positions by slot and is saved so
                            // endAction can return a unit after it moves to strike or is pushed by
                            // a dodge.
                            units[slot].x = Codes.positions[slot][0];
                            units[slot].y = Codes.positions[slot][1];
                            units[slot].homeX = units[slot].x;
                            units[slot].homeY = units[slot].y;
                            units[slot].facing = 1;
                            // Enemy stats come from the monster row, columns 1 to 6 being max HP,
                            // max MP, attack, defense, agility and luck, and start full; party
                            // stats come from CardDatabase, so members keep the HP and MP they had
                            // before the battle.
                            units[slot].maxHp = slot < 3 ? Codes.monsterStats[slotIds[slot] - 220][1]
                                : CardDatabase.maxHp[slotIds[slot] - 200];
                            units[slot].hp = slot < 3 ? Codes.monsterStats[slotIds[slot] - 220][1]
                                : CardDatabase.hp[slotIds[slot] - 200];
                            units[slot].maxMp = slot < 3 ? Codes.monsterStats[slotIds[slot] - 220][2]
                                : CardDatabase.maxMp[slotIds[slot] - 200];
                            units[slot].mp = slot < 3 ? Codes.monsterStats[slotIds[slot] - 220][2]
                                : CardDatabase.mp[slotIds[slot] - 200];
                            units[slot].attack = slot < 3 ? Codes.monsterStats[slotIds[slot] - 220][3]
                                : CardDatabase.attack[slotIds[slot] - 200];
                            units[slot].defense = slot < 3 ? Codes.monsterStats[slotIds[slot] - 220][4]
                                : CardDatabase.defense[slotIds[slot] - 200];
                            // Zero skill power is the plain attack value; prepareAction sets it
                            // for monster skills.
                            units[slot].skillPower = 0;
                            units[slot].agility = slot < 3 ? Codes.monsterStats[slotIds[slot] - 220][5]
                                : CardDatabase.agility[slotIds[slot] - 200];
                            units[slot].luck = slot < 3 ? Codes.monsterStats[slotIds[slot] - 220][6]
                                : CardDatabase.luck[slotIds[slot] - 200];
                            // Starts the unit's own update cycle before the first frame ticks it.
                            units[slot].start();
                        }
                    }
                    // The first live party slot at or after 3 is found and one is subtracted,
                    // because state 1 advances the actor before using it; with slot 3 alive the
                    // actor becomes 2 here and 3 on the first turn, so the party moves first.
                    actingSlot = findAliveSlot((byte) 3, "down", (byte) 0, (byte) (slotCount - 1));
                    actingSlot--;
                    // Starting with lastActingSlot equal to the actor makes the first turn set
                    // turnCounter to 1 either way: an empty slot 2 takes the null branch, and a
                    // monster in slot 2 followed by a party actor counts as a round change from 0
                    // to 1.
                    lastActingSlot = actingSlot;

                    turnCounter = 0;
                }
                else if (stepCounter == 3)
                {
                    // Step 3 creates the dialog; the tutorial uses an 80-pixel box for its longer
                    // pages, normal battles 60.
                    dialog = new RichTextView();
                    dialog.setFont(Canvas2.font);

                    if (tutorial) dialog.setSize(220, 80);
                    else dialog.setSize(220, 60);

                    dialog.setColor(16777215);
                    if (tutorial)
                    {
                        // In the tutorial menuIndex starts at -1 so the first party turn in state
                        // 1 raises it to 0.
                        menuIndex = -1;
                    }
                    else
                    {
                        menuIndex = 1;
                        dialog.setText(Strings.menuTexts[menuIndex]);
                    }

                    // Sprites 0x9E and 0x9F are appended and loaded one after the other, then
                    // spawned at the origin; paintStatus moves 0x9E under the selected command and
                    // paintUnits moves 0x9F above the actor or target.
                    spriteIds = DrawUtil.appendShort(spriteIds, (short) 0x9E);
                    spriteIdCount++;
                    sprites.load(spriteIdCount, spriteIds);
                    spriteIds = DrawUtil.appendShort(spriteIds, (short) 0x9F);
                    spriteIdCount++;
                    sprites.load(spriteIdCount, spriteIds);
                    Canvas2.resourceLoader.reload();

                    game.addSpriteEffect((short) 0x9E, 1, 0, 0, sprites, (short) 0);
                    game.addSpriteEffect((short) 0x9F, 1, 0, 0, sprites, (short) 0);

                    // Makes the first status paint place the command cursor.
                    menuDirty = true;
                }
                else if (stepCounter == 4)
                {
                    // Step 4 chooses the background by map id ranges: maps 29, 35 and 36 share one
                    // image, the ranges listed first get their own, and other maps a default. Each
                    // loaded image is registered with the resource loader.
                    if (GameScreen.mapId >= 3 && GameScreen.mapId <= 4
                            || GameScreen.mapId >= 31 && GameScreen.mapId <= 34
                            || GameScreen.mapId >= 25 && GameScreen.mapId <= 28)
                    {
                        backgroundImageId = ImageBank.loadImage("pkbg_zsd");
                    }
                    else if (GameScreen.mapId >= 5 && GameScreen.mapId <= 10) {
                        backgroundImageId = ImageBank.loadImage("pkbg_fjg");
                    } else if (GameScreen.mapId == 30) {
                        backgroundImageId = ImageBank.loadImage("pkbg_jy");
                    } else if (GameScreen.mapId != 29 && GameScreen.mapId != 35 && GameScreen.mapId != 36) {
                        backgroundImageId = ImageBank.loadImage("pkbg_ymz");
                    }
                    else
                    {
                        backgroundImageId = ImageBank.loadImage("pkbg_gd");
                    }

                    Canvas2.resourceLoader.register(backgroundImageId);

                    // Frame, panel, icon, button, miss and digit images for the status panel, menu
                    // and popups.
                    frameImageId = ImageBank.loadImage("ui2");
                    Canvas2.resourceLoader.register(frameImageId);

                    panelImageId = ImageBank.loadImage("ui3");
                    Canvas2.resourceLoader.register(panelImageId);

                    iconImageId = ImageBank.loadImage("ui4");
                    Canvas2.resourceLoader.register(iconImageId);

                    menuButtonsImageId = ImageBank.loadImage("ui5");
                    Canvas2.resourceLoader.register(menuButtonsImageId);

                    missImageId = ImageBank.loadImage("ui6");
                    Canvas2.resourceLoader.register(missImageId);

                    damageDigitsImageId = ImageBank.loadImage("ui7");
                    Canvas2.resourceLoader.register(damageDigitsImageId);

                    hpDigitsImageId = ImageBank.loadImage("ui8");
                    Canvas2.resourceLoader.register(hpDigitsImageId);

                    mpDigitsImageId = ImageBank.loadImage("ui9");
                    Canvas2.resourceLoader.register(mpDigitsImageId);

                    // Normal background and unit drawing resume now that the images exist.
                    loading = false;
                    flashing = false;

                    // The map id is saved after loading; the shop restores it and the exit state
                    // uses it for the music.
                    savedMapId = GameScreen.mapId;
                }

                // Until stepCounter reaches 10 the frames just count; then the battle track is
                // started, soundState becomes 2 when playTrack reports success, and the turn loop
                // is requested.
                if (stepCounter < 10)
                {
                    stepCounter++;
                }
                else
                {
                    if (Canvas2.soundPlayer.playTrack(0, 4))
                    {
                        Canvas2.soundState = 2;
                    }
                    pendingState = 1;
                }
                break;
            case 1:
                Canvas2.controlSound((byte) 1);
                // The turn loop ticks units and runs scheduled scripts before deciding anything.
                updateUnits();
                ScriptScheduler.tick();
                // Runs while turnPhase is not 1: it either checks for a wiped side or, coming from
                // -1, arms the actor choice.
                if (turnPhase != 1)
                {
                    if (turnPhase != -1)
                    {
                        // 检查敌方是否全灭
                        for (int i = 2; i >= 0; i--)
                        {
                            if (units[i] == null || units[i].state == 0)
                            {
                                if (i == 0)
                                {
                                    turnPhase = -1;
                                    if (GameScreen.mapId == 3)
                                    {
                                        pendingState = 10;
                                    }
                                    else
                                    {
                                        pendingState = 7;
                                    }
                                    System.out.println("\u04ee2");
                                }
                            }
                            else
                            {
                                break;
                            }
                        }
                        // 检查我方是否全灭
                        for (int i = slotCount - 1; i >= 3; i--)
                        {
                            // Party wipe: states 0 and 4 both count as down, and reaching slot 3
                            // without a live member requests defeat. It runs after the enemy
                            // check, so when both sides are down in one pass the defeat request
                            // replaces the victory one.
                            if (units[i] == null || units[i].state == 0 || units[i].state == 4)
                            {
                                if (i == 3)
                                {
                                    turnPhase = -1;
                                    pendingState = 8;
                                    System.out.println("\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd2");
                                }
                            }
                            else
                            {
                                break;
                            }
                        }
                    }
                    else
                    {
                        // First pass after the flag was reset: no wipe check, and the actor is
                        // chosen below.
                        turnPhase = 0;
                    }

                    if (turnPhase == 0)
                    {
                        // The tutorial gives the turn to slot 4 whenever tutorial is set.
                        if (tutorial)
                        {
                            actingSlot = 4;
                        }
                        else
                        {
                            // Next actor: one slot past the current one, wrapping from 5 to 0,
                            // then forward to the first live unit; after slot 5 the search starts
                            // at enemy slot 0, and a dead slot 0 moves it on to 1.
                            lastActingSlot = actingSlot;

                            if (actingSlot == slotCount - 1)
                            {
                                actingSlot = 0;
                            }
                            else
                            {
                                actingSlot++;
                            }

                            actingSlot = findAliveSlot(actingSlot, "down", (byte) 0, (byte) (slotCount - 1));
                        }

                        // Party members open the command menu; monsters go to state 14, whose
                        // countdown ends in prepareAction choosing their move.
                        if (units[actingSlot].id < 220)
                        {
                            if (tutorial)
                            {
                                // The tutorial moves the menu one item forward per party turn
                                // until the last item.
                                if (menuIndex < Strings.menuTexts.length - 1)
                                {
                                    menuIndex++;
                                    dialog.setText(Strings.menuTexts[menuIndex]);
                                }
                            }
                            else
                            {
                                // Normal turns put the cursor back on Attack.
                                menuIndex = 1;
                            }
                            menuDirty = true;
                            pendingState = 2;
                        }
                        else
                        {
                            pendingState = 14;
                        }

                        // 回合计数逻辑
                        if (units[lastActingSlot] != null)
                        {
                            if (units[lastActingSlot].id >= 220
                                    && units[actingSlot].id < 220)
                            {
                                turnCounter++;
                                for (int i = 3; i < units.length; i++)
                                {
                                    if (units[i] != null) units[i].hasActed = false;
                                }
                            }
                        }
                        else
                        {
                            if (turnCounter == 0)
                            {
                                turnCounter = 1;
                            }
                        }
                    }
                }
                break;
            case 2:
                Canvas2.controlSound((byte) 1);
                updateUnits();
                break;
            case 3:
                Canvas2.controlSound((byte) 1);
                updateUnits();
                break;
            case 4:
                Canvas2.controlSound((byte) 1);
                // Units and effects keep animating through the whole timeline.
                updateUnits();

                // Moves resolve on two frames: tick 2 sets up animation, dodge and effect flags,
                // tick 60 applies the result. The attack and restore helpers return at once on
                // tick 2, so the calls made on both frames change HP and MP on tick 60 alone;
                // critRoll is drawn from randomInt(100) on both frames.
                if (actionTick == 2 || actionTick == 0x3C)
                {
                    int critRoll = DrawUtil.randomInt(0x64);

                    // Command 0 flashes the background and spawns its effect at tick 2 and hits
                    // through attackAll at tick 60; this branch tests menuIndex alone, not the
                    // actor.
                    if (this.menuIndex == 0)
                    {
                        if (actionTick == 2)
                        {
                            flashing = true;
                            effectPending = true;
                        }
                        else
                        {
                            attackAll(actingSlot, critRoll, units[actingSlot].skillPower);
                        }
                    }
                    else
                    {
                        // Other commands branch on the state prepareAction gave the actor: 5 plain
                        // or rushing attack, 6 skill, 7 item.
                        switch (units[actingSlot].state)
                        {
                            case 5:
                                if (actionTick == 2)
                                {
                                    // At tick 2 the attack animation starts, and a party target
                                    // rolls to dodge with randomInt(100) at or below its agility;
                                    // map 3 forces a dodge and enemy targets do not roll.
                                    setUnitState(actingSlot, (byte) 5);
                                    if (targetSlot >= 3)
                                    {
                                        targetDodged = DrawUtil.randomInt(100) <= units[targetSlot].agility;
                                        if (GameScreen.mapId == 3)
                                        {
                                            targetDodged = true;
                                        }
                                    }
                                    else
                                    {
                                        targetDodged = false;
                                    }
                                }
                                // A hit goes through attackSingle, which acts on tick 60.
                                if (targetDodged == false)
                                {
                                    attackSingle(actingSlot, targetSlot, critRoll, units[actingSlot].skillPower);
                                }
                                else if (actionTick == 2)
                                {
                                    // A dodge acts on tick 2 instead: the target enters state 10
                                    // and steps 5 pixels outward and up, left for enemies and
                                    // right for the party, a miss popup appears 20 pixels left of
                                    // it and the log names the dodger; nothing more happens at
                                    // tick 60, and endAction returns the target home.
                                    units[targetSlot].state = 10;
                                    if (targetSlot < 3)
                                    {
                                        units[targetSlot].x -= 5;
                                    }
                                    else
                                    {
                                        units[targetSlot].x += 5;
                                    }
                                    units[targetSlot].y -= 5;
                                    game.addEffect(units[targetSlot].x - 20, units[targetSlot].y, EffectKind.miss, 0,
                                        Strings.battleTexts[5], (short) 0, ImageBank.images[missImageId]);

                                    if (slotIds[targetSlot] - 200 == 3 && AchievementTable.quests[41].state == 1)
                                    {
                                        dialog.setText(new StringBuffer(String.valueOf(Strings.names[4]))
                                            .append(Strings.battleTexts[3]).toString());
                                    }
                                    else
                                    {
                                        dialog.setText(new StringBuffer(String.valueOf(Strings.names[slotIds[targetSlot] - 200]))
                                            .append(Strings.battleTexts[3]).toString());
                                    }
                                }
                                break;
                            case 6:
                                if (actionTick == 2)
                                {
                                    // At tick 2 party skills choose their presentation by skill
                                    // id: ids 25 to 27 and 28 or more only spawn an effect and
                                    // keep their current animation, 20, 21 and 24 also flash the
                                    // background and switch to the skill animation, and others
                                    // just switch animation.
                                    effectPending = false;
                                    if (units[actingSlot].id < 220)
                                    {
                                        if (units[actingSlot].skillId >= 25 && units[actingSlot].skillId < 28)
                                        {
                                            effectPending = true;
                                        }
                                        else if (units[actingSlot].skillId >= 28)
                                        {
                                            effectPending = true;
                                        }
                                        else if (units[actingSlot].skillId == 20)
                                        {
                                            flashing = true;
                                            effectPending = true;
                                            setUnitState(actingSlot, (byte) 6);
                                        }
                                        else if (units[actingSlot].skillId == 24)
                                        {
                                            flashing = true;
                                            effectPending = true;
                                            setUnitState(actingSlot, (byte) 6);
                                        }
                                        else if (units[actingSlot].skillId != 21)
                                        {
                                            setUnitState(actingSlot, (byte) 6);
                                        }
                                        else
                                        {
                                            flashing = true;
                                            effectPending = true;
                                            setUnitState(actingSlot, (byte) 6);
                                        }
                                    }
                                    else
                                    {
                                        // Monster skills switch animation without flashing.
                                        setUnitState(actingSlot, (byte) 6);
                                    }
                                }
                                // At both ticks the skill is read again from the list row under
                                // itemSlot, so the row chosen in the list is the one resolved.
                                if (units[actingSlot].id < 220)
                                {
                                    int member = slotIds[actingSlot] - 200;
                                    int skillId = CardDatabase.skillIds[member][GameMenuScreen.itemIds[itemSlot]];
                                    int skillLevel = CardDatabase.skillLevels[member][GameMenuScreen.itemIds[itemSlot]];

                                    if (CardDatabase.skillLines[member][GameMenuScreen.itemIds[itemSlot]] == 25
                                            || CardDatabase.skillLines[member][GameMenuScreen.itemIds[itemSlot]] == 28)
                                    {
                                        byte healType = EffectKind.hp;
                                        if (CardDatabase.skillLines[member][GameMenuScreen.itemIds[itemSlot]] == 28)
                                        {
                                            healType = EffectKind.mp;
                                        }

                                        if (singleTarget)
                                        {
                                            restoreSingle(healType, targetSlot, Codes.skills[skillId][4], (short) 0);
                                        }
                                        else
                                        {
                                            restoreAll(healType, actingSlot, Codes.skills[skillId][4]);
                                        }
                                    }
                                    else
                                    {
                                        // Other lines deal damage with the per-level power, base
                                        // column 4 plus column 5 per level above 1, on one target
                                        // or the whole enemy side.
                                        if (singleTarget)
                                        {
                                            attackSingle(actingSlot, targetSlot, critRoll,
                                                Codes.skills[skillId][4] + Codes.skills[skillId][5] * (skillLevel - 1));
                                        }
                                        else
                                        {
                                            attackAll(actingSlot, critRoll,
                                                Codes.skills[skillId][4] + Codes.skills[skillId][5] * (skillLevel - 1));
                                        }
                                    }
                                }
                                else
                                {
                                    // Monster skills use the power prepareAction stored and hit
                                    // the opposing side through attackAll.
                                    attackAll(actingSlot, critRoll, units[actingSlot].skillPower);
                                }
                                break;
                            case 7:
                                if (actionTick == 2)
                                {
                                    // Items spawn their effect at tick 2 and resolve at tick 60.
                                    effectPending = true;
                                }
                                else
                                {
                                    // The actor's state goes straight back to 1 without an
                                    // animation change.
                                    units[actingSlot].state = 1;
                                    ItemEntry item = CardDatabase.items[GameMenuScreen.itemIds[itemSlot]];
                                    // restoreAmounts gives the HP and MP amounts as entries 0 and
                                    // 1; each positive amount is restored on the target.
                                    int[] restored = Checksum.restoreAmounts(item, (byte) (slotIds[actingSlot] - 200), true);

                                    if (restored[0] > 0)
                                    {
                                        restoreSingle(EffectKind.hp, targetSlot, restored[0], (short) 0);
                                    }

                                    if (restored[1] > 0)
                                    {
                                        // The MP popup is given delay -3 when an HP popup was also
                                        // made for the same item.
                                        restoreSingle(EffectKind.mp, targetSlot, restored[1], (short) (restored[0] > 0 ? -3 : 0));
                                    }

                                    // Item ids of 70 or more revive: the target gets the idle
                                    // state and animation and may act again this round.
                                    if (item.itemId >= 70)
                                    {
                                        setUnitState(targetSlot, (byte) 1);
                                        units[targetSlot].hasActed = false;
                                    }

                                    // The used item is taken out of the inventory except on map 1.
                                    if (GameScreen.mapId != 1)
                                    {
                                        CardDatabase.remove(item, 1);
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }

                // Spawns the effects for the current move in the frame effectPending is set: tick
                // 2 for command 0, skills and items.
                if (effectPending)
                {
                    if (menuIndex == 0)
                    {
                        // Command 0: one effect at a fixed screen point.
                        game.addSpriteEffect((short) 0xA6, 1, 60, 160, sprites, (short) 0);
                    }
                    else if (units[actingSlot].state == 6)
                    {
                        // Healing skills 25 to 27 use sprite 0x98 and 28 or more use 0x99, on the
                        // target or, for a side-wide heal (targetSlot -1), on each live party
                        // member.
                        if (units[actingSlot].skillId >= 25 && units[actingSlot].skillId < 28)
                        {
                            if (targetSlot == -1)
                            {
                                for (int target = 3; target < slotCount; ++target)
                                {
                                    if (units[target] != null && units[target].state != 4 && units[target].state != 0)
                                    {
                                        game.addSpriteEffect((short) 0x98, 1, units[target].x, units[target].y, sprites, (short) 0);
                                    }
                                }
                            }
                            else
                            {
                                game.addSpriteEffect((short) 0x98, 1, units[targetSlot].x, units[targetSlot].y, sprites, (short) 0);
                            }
                        }
                        else if (units[actingSlot].skillId >= 28)
                        {
                            if (targetSlot == -1)
                            {
                                for (int target = 3; target < slotCount; ++target)
                                {
                                    if (units[target] != null && units[target].state != 4 && units[target].state != 0)
                                    {
                                        game.addSpriteEffect((short) 0x99, 1, units[target].x, units[target].y, sprites, (short) 0);
                                    }
                                }
                            }
                            else
                            {
                                game.addSpriteEffect((short) 0x99, 1, units[targetSlot].x, units[targetSlot].y, sprites, (short) 0);
                            }
                        }
                        else if (units[actingSlot].skillId == 20)
                        {
                            // Skills 20, 24 and 21 place one effect at a fixed x, 40 or 20 pixels
                            // below the middle enemy's home position.
                            game.addSpriteEffect((short) 0x9A, 1, 60, Codes.positions[1][1] + 40, sprites, (short) 0);
                        }
                        else if (units[actingSlot].skillId == 24)
                        {
                            game.addSpriteEffect((short) 0xA0, 1, 120, Codes.positions[1][1] + 20, sprites, (short) 0);
                        }
                        else if (units[actingSlot].skillId == 21)
                        {
                            game.addSpriteEffect((short) 0xA5, 1, 120, Codes.positions[1][1] + 20, sprites, (short) 0);
                        }
                        else if (units[actingSlot].id == 240 || units[actingSlot].id == 247 || units[actingSlot].id == 253
                                || units[actingSlot].id == 266 || units[actingSlot].skillId == 2
                                || units[actingSlot].skillId == 11 || units[actingSlot].skillId == 8)
                        {
                            // 我方攻击敌方 0..2，敌方攻击我方 3..slotCount-1
                            int side = actingSlot >= 3 ? 1 : 0;
                            // Party actors cover slots 0 to 2 and monsters slots 3 to 5.
                            for (int target = side != 0 ? 0 : 3; target < (side != 0 ? (byte) 3 : slotCount); target++)
                            {
                                if (units[target] != null && units[target].state != 4 && units[target].state != 0)
                                {
                                    if (units[actingSlot].skillId == 2)
                                    {
                                        // Skill 2 staggers its hits through a table indexed by
                                        // target slot: delays 3, 0 and 6 frames for slots 0, 1 and
                                        // 2.
                                        short[] delays = new short[3];
                                        delays[0] = 3;
                                        delays[2] = 6;
                                        game.addSpriteEffect((short) 0x97, 1, units[target].x, units[target].y + 30, sprites, delays[target]);
                                    }
                                    else if (units[actingSlot].skillId == 11)
                                    {
                                        game.addSpriteEffect((short) 0x9D, 1, units[target].x, units[target].y, sprites, (short) 0);
                                    }
                                    else if (units[actingSlot].skillId == 8)
                                    {
                                        game.addSpriteEffect((short) 0xA4, 1, units[target].x, units[target].y, sprites, (short) 0);
                                    }
                                    else if (units[actingSlot].id == 240 || units[actingSlot].id == 247
                                            || units[actingSlot].id == 253 || units[actingSlot].id == 266)
                                    {
                                        game.addSpriteEffect((short) 0xAA, 1, units[target].x, units[target].y, sprites, (short) 0);
                                    }
                                }
                            }
                        }
                        else if (units[actingSlot].id == 278 && bossSkillVariant == 2 || units[actingSlot].id == 276)
                        {
                            // Boss spells mark the three party home positions: 0xA8 for unit 278
                            // with variant 2 or unit 276, shifted 15 pixels left on slots 4 and 3
                            // and 5 right on slot 5.
                            game.addSpriteEffect((short) 0xA8, 1, Codes.positions[4][0] - 15, Codes.positions[4][1], sprites, (short) 0);
                            game.addSpriteEffect((short) 0xA8, 1, Codes.positions[3][0] - 15, Codes.positions[3][1], sprites, (short) 0);
                            game.addSpriteEffect((short) 0xA8, 1, Codes.positions[5][0] + 5, Codes.positions[5][1], sprites, (short) 0);
                        }
                        else if (units[actingSlot].id == 278 && bossSkillVariant == 1 || units[actingSlot].id == 269
                                || units[actingSlot].id == 273)
                        {
                            // 0xA9 for unit 278 with variant 1 and for units 269 and 273.
                            game.addSpriteEffect((short) 0xA9, 1, Codes.positions[4][0], Codes.positions[4][1], sprites, (short) 0);
                            game.addSpriteEffect((short) 0xA9, 1, Codes.positions[3][0], Codes.positions[3][1], sprites, (short) 0);
                            game.addSpriteEffect((short) 0xA9, 1, Codes.positions[5][0], Codes.positions[5][1], sprites, (short) 0);
                        }
                        else if (units[actingSlot].id == 278 && bossSkillVariant == 0 || units[actingSlot].id == 274)
                        {
                            // 0xAB for unit 278 with variant 0 and for unit 274.
                            game.addSpriteEffect((short) 0xAB, 1, Codes.positions[4][0], Codes.positions[4][1], sprites, (short) 0);
                            game.addSpriteEffect((short) 0xAB, 1, Codes.positions[3][0], Codes.positions[3][1], sprites, (short) 0);
                            game.addSpriteEffect((short) 0xAB, 1, Codes.positions[5][0], Codes.positions[5][1], sprites, (short) 0);
                        }
                        else if (units[actingSlot].id == 277)
                        {
                            // Unit 277 marks only slots 4 and 5.
                            game.addSpriteEffect((short) 0xAC, 1, Codes.positions[4][0], Codes.positions[4][1], sprites, (short) 0);
                            game.addSpriteEffect((short) 0xAC, 1, Codes.positions[5][0], Codes.positions[5][1], sprites, (short) 0);
                        }
                    }
                    else if (units[actingSlot].state == 7)
                    {
                        // Item effects by item id: 59 to 62 show 0x98, 63 to 66 show 0x99, 67 to
                        // 69 show both, and 70 or more show 0x98; item 68 therefore spawns two
                        // sprites on the target.
                        if (CardDatabase.items[GameMenuScreen.itemIds[itemSlot]].itemId >= 59
                                && CardDatabase.items[GameMenuScreen.itemIds[itemSlot]].itemId < 63
                                || CardDatabase.items[GameMenuScreen.itemIds[itemSlot]].itemId >= 67
                                && CardDatabase.items[GameMenuScreen.itemIds[itemSlot]].itemId < 70)
                        {
                            game.addSpriteEffect((short) 0x98, 1, units[targetSlot].x, units[targetSlot].y, sprites, (short) 0);
                        }
                        if (CardDatabase.items[GameMenuScreen.itemIds[itemSlot]].itemId >= 63
                                && CardDatabase.items[GameMenuScreen.itemIds[itemSlot]].itemId < 67
                                || CardDatabase.items[GameMenuScreen.itemIds[itemSlot]].itemId >= 67
                                && CardDatabase.items[GameMenuScreen.itemIds[itemSlot]].itemId < 70)
                        {
                            game.addSpriteEffect((short) 0x99, 1, units[targetSlot].x, units[targetSlot].y, sprites, (short) 0);
                        }
                        if (CardDatabase.items[GameMenuScreen.itemIds[itemSlot]].itemId >= 70)
                        {
                            game.addSpriteEffect((short) 0x98, 1, units[targetSlot].x, units[targetSlot].y, sprites, (short) 0);
                        }
                    }

                    // Cleared so the spawn happens once per move.
                    effectPending = false;
                }
                // At tick 100 every unit returns home and the turn loop picks the next actor.
                actionTick++;
                if (actionTick == 100)
                {
                    endAction();
                    pendingState = 1;
                }
                break;
            case 5:
                Canvas2.controlSound((byte) 1);
                updateUnits();
                break;
            case 6:
                Canvas2.controlSound((byte) 1);
                updateUnits();
                break;
            case 7:
                Canvas2.controlSound((byte) 1);
                updateUnits();
                break;
            case 8:
                Canvas2.controlSound((byte) 1);
                // Defeat on map 7 leaves through the exit state instead of the host's prompt.
                if (GameScreen.mapId == 7)
                {
                    pendingState = 10;
                    break;
                }
                // The single countdown frame releases the battle; the next frame sets the host's
                // prompt fields (menu choice 6, message 11) and hands over with nextState 51.
                if (stepCounter > 0)
                {
                    if (stepCounter == 1)
                    {
                        release();
                    }
                    stepCounter--;
                }
                else
                {
                    GameScreen.menuChoice = 6;
                    game.optionCursor = 0;
                    GameScreen.pendingAction = -1;
                    game.message = Strings.messages[11];
                    game.nextState = 51;
                    return;
                }
                break;
            case 9:
                Canvas2.controlSound((byte) 1);
                updateUnits();
                // The flee state keeps animating for its 10-frame countdown.
                if (stepCounter > 0)
                {
                    stepCounter--;
                    break;
                }
                // Success leaves through state 10; failure hands the turn back to state 1, where
                // the next actor is chosen.
                if (canFlee)
                {
                    pendingState = 10;
                }
                else
                {
                    pendingState = 1;
                    return;
                }
                break;
            case 10:
                Canvas2.controlSound((byte) 1);
                // Exit countdown: release runs on the first of its ten frames, and nothing in this
                // state touches units afterwards.
                if (stepCounter > 0)
                {
                    if (stepCounter == 10)
                    {
                        release();
                    }
                    stepCounter--;
                    break;
                }
                // After the countdown, maps with battle-triggered scripts call
                // ScriptScheduler.activate with 100, 150 or 200; map 13 chooses by quest 26's
                // state, and map 10 only when slot 1 held boss 268, a test that still works after
                // release because slotIds is kept.
                if (GameScreen.mapId == 3)
                {
                    ScriptScheduler.activate(100);
                }
                else if (GameScreen.mapId == 7) {
                    ScriptScheduler.activate(100);
                } else if (GameScreen.mapId == 13 && AchievementTable.quests[26].state == 1) {
                    ScriptScheduler.activate(100);
                } else if (GameScreen.mapId == 13 && AchievementTable.quests[26].state == 4) {
                    ScriptScheduler.activate(150);
                } else if (GameScreen.mapId == 30) {
                    ScriptScheduler.activate(100);
                } else if (GameScreen.mapId == 22) {
                    ScriptScheduler.activate(100);
                } else if (GameScreen.mapId == 31) {
                    ScriptScheduler.activate(100);
                } else if (GameScreen.mapId == 35) {
                    ScriptScheduler.activate(100);
                } else if (GameScreen.mapId == 36) {
                    ScriptScheduler.activate(100);
                } else if (GameScreen.mapId == 29) {
                    ScriptScheduler.activate(100);
                } else if (GameScreen.mapId == 5) {
                    ScriptScheduler.activate(100);
                } else if (GameScreen.mapId == 10 && slotIds[1] == 268) {
                    ScriptScheduler.activate(200);
                } else if (GameScreen.mapId == 18) {
                    ScriptScheduler.activate(100);
                }

                // Restarts the music of the map the battle began on and hands control back with
                // nextState 41.
                GameScreen.playMapMusic(savedMapId);
                game.nextState = 41;
                return;
            case 11:
                Canvas2.controlSound((byte) 1);
                updateUnits();
                break;
            case 12:
                Canvas2.controlSound((byte) 1);
                updateUnits();
                // Waits for the host to set flagU, which keyPressed cleared before entering this
                // state, then restores the normal box and help text and goes to state 14 to carry
                // out command 0.
                if (game.flagU)
                {
                    dialog.setSize(220, 60);
                    dialog.setText(Strings.menuTexts[menuIndex]);
                    pendingState = 14;
                }
                break;
            case 13:
                Canvas2.controlSound((byte) 1);
                updateUnits();
                break;
            case 14:
                // prepareAction ticks units and runs the countdown itself.
                prepareAction();
                return;
            case 15:
                Canvas2.controlSound((byte) 1);
                updateUnits();
                break;
            default:
                break;
        }
    }

    // ============================================================
    //  Render
    // ============================================================
    public final void paint(Graphics g)
    {
        // Draws the frame for the current state; most battle states clear to black and then layer
        // background, units, log and status panel.
        switch (state)
        {
            case 0:
                // Loading screen with the tip chosen on entry to state 0.
                DrawUtil.drawBackground(g, "", ImageBank.images[Canvas2.loadingFrameImage]);
                g.setClip(0, 0, 240, 320);
                Canvas2.textPainter.paint(g, 6, 0, 17, 0, true);
                break;
            case 1:
                g.setColor(0);
                g.setClip(0, 0, 240, 320);
                g.fillRect(0, 0, 240, 320);

                // 绘制战斗场景
                paintBackground(g);
                paintUnits(g);
                paintDialog(g);
                paintStatus(g, menuIndex);
                break;
            case 2:
                g.setColor(0);
                g.setClip(0, 0, 240, 320);
                g.fillRect(0, 0, 240, 320);

                paintBackground(g);
                paintUnits(g);

                // The tutorial shows its pages in the centred box.
                if (tutorial) paintCenterDialog(g);
                else paintDialog(g);

                paintStatus(g, menuIndex);
                break;
            case 3:
                g.setColor(0);
                g.setClip(0, 0, 240, 320);
                g.fillRect(0, 0, 240, 320);
                g.setColor(16777215);
                g.drawString("AI\ufffd\ufffd\ufffd\ufffd", 120, 160, 33);
                paintBackground(g);
                paintUnits(g);
                paintDialog(g);
                paintStatus(g, menuIndex);
                break;
            case 4:
                g.setColor(0);
                g.setClip(0, 0, 240, 320);
                g.fillRect(0, 0, 240, 320);
                paintBackground(g);
                paintUnits(g);
                paintDialog(g);
                paintStatus(g, menuIndex);
                break;
            case 5:
            {
                g.setColor(0);
                g.setClip(0, 0, 240, 320);
                g.fillRect(0, 0, 240, 320);
                paintBackground(g);
                paintUnits(g);
                paintDialog(g);
                paintStatus(g, menuIndex);
                // Skill list overlay: a frame, a filled list area, rows drawn by GameMenuScreen in
                // mode 5, a bar with the two arrows from menu2Image, and a scroll bar driven by
                // listMenu's cursor and row count.
                DrawUtil.drawFrame(g, ImageBank.images[game.menu1Image], 50, 70, 140, 140);
                g.setClip(0, 0, 240, 320);
                g.setColor(GameMenuScreen.colorFill);
                g.fillRect(56, 80, 128, 100);
                GameMenuScreen.drawList(g, (byte) 5);
                DrawUtil.fillBar(g, GameMenuScreen.colorBorder, 56, 183, 128, 7);
                GameMenuScreen.drawArrow(g, game.menu2Image, 62, 178 - ImageBank.images[game.menu2Image].getWidth() / 3, 185, 1);
                GameMenuScreen.drawArrow(g, game.menu2Image, 62, 178 - ImageBank.images[game.menu2Image].getWidth() / 3, 185, 2);
                DrawUtil.drawScrollBar(g, game.menu4Image, 169, 82, Canvas2.listMenu.selectedIndex, Canvas2.listMenu.rowCount, false);
                break;
            }
            case 6:
            {
                g.setColor(0);
                g.setClip(0, 0, 240, 320);
                g.fillRect(0, 0, 240, 320);
                paintBackground(g);
                paintUnits(g);
                paintDialog(g);
                paintStatus(g, menuIndex);
                DrawUtil.drawFrame(g, ImageBank.images[game.menu1Image], 50, 70, 140, 140);
                g.setClip(0, 0, 240, 320);
                g.setColor(GameMenuScreen.colorFill);
                g.fillRect(56, 80, 128, 100);
                // Same overlay with the item rows, mode 6.
                GameMenuScreen.drawList(g, (byte) 6);
                DrawUtil.fillBar(g, GameMenuScreen.colorBorder, 56, 183, 128, 7);
                GameMenuScreen.drawArrow(g, game.menu2Image, 62, 178 - ImageBank.images[game.menu2Image].getWidth() / 3, 185, 1);
                GameMenuScreen.drawArrow(g, game.menu2Image, 62, 178 - ImageBank.images[game.menu2Image].getWidth() / 3, 185, 2);
                DrawUtil.drawScrollBar(g, game.menu4Image, 169, 82, Canvas2.listMenu.selectedIndex, Canvas2.listMenu.rowCount, false);
                break;
            }
            case 7:
                g.setColor(0);
                g.setClip(0, 0, 240, 320);
                g.fillRect(0, 0, 240, 320);
                paintBackground(g);
                paintUnits(g);
                // Rewards use the centred box, sized to the message.
                paintCenterDialog(g);
                break;
            case 8:
                g.setColor(0);
                g.setClip(0, 0, 240, 320);
                g.fillRect(0, 0, 240, 320);
                // Defeat shows the loading frame while the battle is released.
                DrawUtil.drawBackground(g, "", ImageBank.images[Canvas2.loadingFrameImage]);
                break;
            case 9:
                g.setColor(0);
                g.setClip(0, 0, 240, 320);
                g.fillRect(0, 0, 240, 320);
                paintBackground(g);
                paintUnits(g);
                paintDialog(g);
                paintStatus(g, menuIndex);
                break;
            case 10:
                // Exit shows the end tip chosen on entry to state 10.
                DrawUtil.drawBackground(g, "", ImageBank.images[Canvas2.loadingFrameImage]);
                g.setClip(0, 0, 240, 320);
                Canvas2.textPainter.paint(g, 6, 0, 17, 0, true);
                break;
            case 11:
                g.setColor(0);
                g.setClip(0, 0, 240, 320);
                g.fillRect(0, 0, 240, 320);
                g.setColor(16777215);
                g.drawString("\ufffd\ufffd\u02be\ufffd\ufffd\u03e2", 120, 160, 33);
                paintBackground(g);
                paintUnits(g);
                paintCenterDialog(g);
                paintStatus(g, menuIndex);
                break;
            case 12:
                g.setColor(0);
                g.setClip(0, 0, 240, 320);
                g.fillRect(0, 0, 240, 320);
                paintBackground(g); paintUnits(g); paintCenterDialog(g);
                paintStatus(g, menuIndex);
                break;
            case 13:
                // Target choice skips the black clear that the other battle states do first.
                paintBackground(g); paintUnits(g); paintDialog(g); paintStatus(g, menuIndex);
                break;
            case 14:
                g.setColor(0);
                g.setClip(0, 0, 240, 320);
                g.fillRect(0, 0, 240, 320);
                paintBackground(g);
                paintUnits(g);
                paintDialog(g);
                paintStatus(g, menuIndex);
                g.setColor(16777215);
                g.drawString("\ufffd\ufffd\ufffd\ufffd\u0427\ufffd\ufffd", 120, 160, 33);
                break;
            case 15:
                g.setColor(0);
                g.setClip(0, 0, 240, 320);
                g.fillRect(0, 0, 240, 320);
                paintBackground(g);
                paintUnits(g);
                paintDialog(g);
                // The shop screen draws over the battle.
                game.menuScreen.paint(g);
                break;
            default:
                break;
        }
    }

    // ============================================================
    //  Input
    // ============================================================
    public final void keyPressed(int key)
    {
        // Input for the current state: key 11 goes back, keys 5 and 10 confirm, 2 and 8 move list
        // and target cursors, and 4 and 6 move the command cursor.
        switch (state)
        {
            case 2:
                switch (key)
                {
                    // Keys 2, 8 and 11 do nothing in the command menu.
                    case 2:
                    case 8:
                    case 11:
                        break;
                    case 4:
                        // Cursor moves stop at the ends instead of wrapping and are locked in the
                        // tutorial; menuDirty moves the cursor effect on the next paint.
                        if (!tutorial && menuIndex > 0)
                        {
                            menuDirty = true;
                            menuIndex--;
                            dialog.setText(Strings.menuTexts[menuIndex]);
                        }
                        break;
                    case 6:
                        if (!tutorial && menuIndex < Strings.menuTexts.length - 1)
                        {
                            menuDirty = true;
                            menuIndex++;
                            dialog.setText(Strings.menuTexts[menuIndex]);
                        }
                        break;
                    case 5:
                    case 10:
                        // Confirming on the last tutorial page ends the tutorial and turns the box
                        // into the normal command menu on Attack.
                        if (tutorial && menuIndex == Strings.tutorialTexts.length - 1)
                        {
                            tutorial = false;
                            menuDirty = true;
                            menuIndex = 1;
                            dialog.setSize(220, 60);
                            dialog.setText(Strings.menuTexts[menuIndex]);
                            break;
                        }
                        switch (menuIndex)
                        {
                            case 0:
                                // Command 0 asks for confirmation in state 12 outside the tutorial
                                // and map 3; there it goes straight to state 14.
                                if (!tutorial && GameScreen.mapId != 3)
                                {
                                    game.flagU = false;
                                    choiceIndex = 0;
                                    pendingState = 12;
                                    break;
                                }

                                dialog.setText(Strings.menuTexts[menuIndex]);
                                pendingState = 14;
                                break;
                            case 1:
                                // Attack targets the first live enemy and opens target choice.
                                selectTarget(menuIndex);
                                pendingState = 13;
                                break;
                            case 2:
                                // Skills and items open their lists; the entry actions build the
                                // rows.
                                pendingState = 5;
                                break;
                            case 3:
                                pendingState = 6;
                                break;
                            case 4:
                                // In the tutorial commands 4 and 5 turn the page; otherwise 4
                                // rolls the flee chance and starts the flee countdown.
                                if (tutorial)
                                {
                                    menuDirty = true;
                                    menuIndex++;
                                    dialog.setText(Strings.tutorialTexts[menuIndex]);
                                    Canvas2.resetScroll();
                                }
                                else
                                {
                                    selectTarget(menuIndex);
                                    pendingState = 9;
                                }
                                break;
                            case 5:
                                if (tutorial)
                                {
                                    menuIndex++;
                                    dialog.setText(Strings.tutorialTexts[menuIndex]);
                                    Canvas2.resetScroll();
                                }
                                else
                                {
                                    // Outside the tutorial command 5 opens the shop.
                                    pendingState = 15;
                                }
                                break;
                            default:
                                break;
                        }
                        // Confirms that reach this point record state 2 here, so cancelling target
                        // choice returns to the menu.
                        previousState = state;
                        break;
                    default:
                        break;
                }
                break;
            case 5:
            {
                switch (key)
                {
                    case 2:
                    {
                        // Moving the skill cursor re-reads itemSlot from listMenu and refreshes
                        // the description exactly as the state-5 entry action does.
                        int member = slotIds[actingSlot] - 200;

                        Canvas2.listMenu.moveCursor(2);
                        itemSlot = (byte) Canvas2.listMenu.selectedIndex;

                        if (CardDatabase.skillIds[member][GameMenuScreen.itemIds[itemSlot]] != -1)
                        {
                            if (CardDatabase.skillLines[member][GameMenuScreen.itemIds[itemSlot]] < 25)
                            {
                                int skillId = CardDatabase.skillIds[member][GameMenuScreen.itemIds[itemSlot]];
                                int skillLevel = CardDatabase.skillLevels[member][GameMenuScreen.itemIds[itemSlot]];

                                dialog.setText(new StringBuffer("%c1%")
                                    .append(Codes.skills[skillId][2] == 0 ? "\u0110\u01a1n l\u1ebb" : "T\u1ea5t c\u1ea3")
                                    .append("%c%").append("%n%Ti\u00eau hao n\u1ed9i l\u1ef1c: ").append(Codes.skills[skillId][3])
                                    .append("%n%L\u1ef1c t\u1ea5n c\u00f4ng: ").append(
                                        Codes.skills[skillId][4] + Codes.skills[skillId][5] * (skillLevel - 1))
                                    .toString());
                            }
                            else
                            {
                                dialog.setText(Strings.skillDescs[CardDatabase.skillIds[member][GameMenuScreen.itemIds[itemSlot]]]);
                            }
                        }
                        else
                        {
                            dialog.setText(Strings.battleTexts[21]);
                        }
                        break;
                    }
                    case 4:
                    case 6:
                        break;
                    case 5:
                    case 10:
                    {
                        int member = slotIds[actingSlot] - 200;

                        // Confirming needs a non-empty row and unit MP at least the skill's cost
                        // in column 3; the cost is taken only when the target is confirmed in
                        // state 13, so cancelling there costs nothing.
                        if (CardDatabase.skillIds[member][GameMenuScreen.itemIds[itemSlot]] != -1)
                        {
                            if (units[actingSlot].mp < Codes.skills[CardDatabase.skillIds[member][GameMenuScreen.itemIds[itemSlot]]][3])
                            {
                                dialog.setText(Strings.battleTexts[24]);
                                break;
                            }
                            // previousState 5 makes a cancel in target choice return to this list.
                            selectTarget(menuIndex);
                            previousState = state;
                            pendingState = 13;
                            Canvas2.listMenu.reset();
                        }
                        break;
                    }
                    case 8:
                    {
                        int member = slotIds[actingSlot] - 200;

                        Canvas2.listMenu.moveCursor(8);
                        itemSlot = (byte) Canvas2.listMenu.selectedIndex;

                        if (CardDatabase.skillIds[member][GameMenuScreen.itemIds[itemSlot]] != -1)
                        {
                            if (CardDatabase.skillLines[member][GameMenuScreen.itemIds[itemSlot]] < 25)
                            {
                                int skillId = CardDatabase.skillIds[member][GameMenuScreen.itemIds[itemSlot]];
                                int skillLevel = CardDatabase.skillLevels[member][GameMenuScreen.itemIds[itemSlot]];

                                dialog.setText(new StringBuffer("%c1%")
                                    .append(Codes.skills[skillId][2] == 0 ? "\u0110\u01a1n l\u1ebb" : "T\u1ea5t c\u1ea3")
                                    .append("%c%").append("%n%Ti\u00eau hao n\u1ed9i l\u1ef1c: ").append(Codes.skills[skillId][3])
                                    .append("%n%L\u1ef1c t\u1ea5n c\u00f4ng: ").append(
                                        Codes.skills[skillId][4] + Codes.skills[skillId][5] * (skillLevel - 1))
                                    .toString());
                            }
                            else
                            {
                                dialog.setText(Strings.skillDescs[CardDatabase.skillIds[member][GameMenuScreen.itemIds[itemSlot]]]);
                            }
                        }
                        else
                        {
                            dialog.setText(Strings.battleTexts[21]);
                        }
                        break;
                    }
                    // Back to the command menu, resetting the list cursor.
                    case 11:
                        pendingState = 2;
                        Canvas2.listMenu.reset();
                        break;
                    default:
                        break;
                }
                break;
            }
            case 6:
                itemKeyPressed(key);
                break;
            case 7:
                switch (key)
                {
                    case 5:
                        // Shows the next reward message and fits the box to its text height plus
                        // 10.
                        nextReward();
                        dialog.setSize(220, dialog.getTextHeight() + 10);
                        break;
                    default:
                        break;
                }
                break;
            case 8:
                break;
            case 11:
                break;
            case 12:
                switch (key)
                {
                    case 5:
                    case 10:
                        // Choice 0 opens overlay 4 on the host's game object and leaves the battle
                        // waiting in state 12 for flagU.
                        if (choiceIndex == 0)
                        {
                            game.game.activeOverlay2 = 4;
                            Canvas2.activeOverlay.select(game.game.activeOverlay2, game.game);
                        }
                        else if (choiceIndex == 1)
                        {
                            // Choice 1 opens overlay 1, sets choiceIndex 2 and writes state 2
                            // directly; because pendingState still holds 12, the next
                            // applyPendingState re-enters state 12 and shows the choice-2 message.
                            game.game.activeOverlay2 = 1;
                            Canvas2.activeOverlay.select(game.game.activeOverlay2, game.game);
                            choiceIndex = 2;
                            state = 2;
                        }
                        else if (choiceIndex == 2)
                        {
                            // Choice 2 and key 11 return to the menu with the normal box height.
                            dialog.setSize(220, 60);
                            pendingState = 2;
                        }
                        break;
                    case 11:
                        dialog.setSize(220, 60);
                        pendingState = 2;
                        break;
                    default:
                        break;
                }
                break;
            case 13:
                switch (key)
                {
                    case 2:
                    {
                        // A side-wide target (-1) ignores the cursor keys.
                        if (targetSlot != -1)
                        {
                            // Among enemies key 2 moves to the previous slot, wrapping from 0 to 2
                            // and skipping down units.
                            if (targetAllies == false)
                            {
                                targetSlot--;
                                if (targetSlot < 0) targetSlot = 2;
                                targetSlot = findAliveSlot(targetSlot, "up", (byte) 0, (byte) 2);
                            }
                            else
                            {
                                // Among allies key 2 moves forward through slots 3 to 5, or
                                // through fallen members when the chosen inventory entry has id 70
                                // or more, checked for range and null first.
                                boolean isRevive = false;
                                if (GameMenuScreen.itemIds[itemSlot] != -1 && GameMenuScreen.itemIds[itemSlot] < CardDatabase.items.length &&
                                    CardDatabase.items[GameMenuScreen.itemIds[itemSlot]] != null && CardDatabase.items[GameMenuScreen.itemIds[itemSlot]].itemId >= 70)
                                {
                                    isRevive = true;
                                }

                                if (isRevive)
                                {
                                    targetSlot = findFallenSlot(targetSlot);
                                }
                                else
                                {
                                    targetSlot++;
                                    if (targetSlot > slotCount - 1) targetSlot = 3;
                                    targetSlot = findAliveSlot(targetSlot, "down", (byte) 3, (byte) (slotCount - 1));
                                }
                            }
                            // The new target's name replaces the log text.
                            if (slotIds[targetSlot] - 200 == 3 && AchievementTable.quests[41].state == 1)
                                dialog.setText(Strings.names[4]);
                            else
                                dialog.setText(Strings.names[slotIds[targetSlot] - 200]);
                        }
                        break;
                    }
                    case 4:
                    case 6:
                        break;
                    case 5:
                    case 10:
                        // Confirming a skill spends its MP now and adds one use, capped at 50;
                        // nextReward raises skill levels at 10 and 25 uses.
                        if (menuIndex == 2)
                        {
                            units[actingSlot].mp -= Codes.skills[CardDatabase.skillIds[slotIds[actingSlot] - 200][GameMenuScreen.itemIds[itemSlot]]][3];
                            if (CardDatabase.skillUses[slotIds[actingSlot] - 200][GameMenuScreen.itemIds[itemSlot]] < 50)
                            {
                                CardDatabase.skillUses[slotIds[actingSlot] - 200][GameMenuScreen.itemIds[itemSlot]]++;
                            }
                        }

                        // Each confirm here then goes to state 14.
                        pendingState = 14;
                        break;
                    case 8:
                    {
                        if (targetSlot != -1)
                        {
                            // Key 8 mirrors key 2: forward among enemies, backward among allies.
                            if (targetAllies == false)
                            {
                                targetSlot++;
                                if (targetSlot > 2) targetSlot = 0;
                                targetSlot = findAliveSlot(targetSlot, "down", (byte) 0, (byte) 2);
                            }
                            else
                            {
                                boolean isRevive = false;
                                if (GameMenuScreen.itemIds[itemSlot] != -1 && GameMenuScreen.itemIds[itemSlot] < CardDatabase.items.length &&
                                    CardDatabase.items[GameMenuScreen.itemIds[itemSlot]] != null && CardDatabase.items[GameMenuScreen.itemIds[itemSlot]].itemId >= 70)
                                {
                                    isRevive = true;
                                }

                                if (isRevive)
                                {
                                    targetSlot = findFallenSlot(targetSlot);
                                }
                                else
                                {
                                    targetSlot--;
                                    if (targetSlot < 3) targetSlot = (byte) (slotCount - 1);
                                    targetSlot = findAliveSlot(targetSlot, "up", (byte) 3, (byte) (slotCount - 1));
                                }
                            }
                            if (slotIds[targetSlot] - 200 == 3 && AchievementTable.quests[41].state == 1)
                                dialog.setText(Strings.names[4]);
                            else
                                dialog.setText(Strings.names[slotIds[targetSlot] - 200]);
                        }
                        break;
                    }
                    case 11:
                        // Cancel returns to the state saved when target choice opened: the menu,
                        // the skill list or the item list.
                        pendingState = previousState;
                        break;
                    default:
                        break;
                }
                break;
            case 15:
                // The shop handles its own keys.
                game.menuScreen.handleKey(key);
                break;
            default:
                break;
        }
    }

    // ============================================================
    //  Private methods
    // ============================================================

    /** 准备本次行动：选定行动与目标并预加载特效 */
    private void prepareAction()
    {
        // Units keep animating during the countdown of 10 set by the state-14 entry action: ten
        // frames return early and the eleventh chooses the move.
        Canvas2.controlSound((byte) 1);
        updateUnits();

        if (stepCounter > 0)
        {
            stepCounter--;
            return;
        }

        // Command 0 needs sprite 0xA6 and the streak image; each is loaded only if missing.
        if (menuIndex == 0)
        {
            if (sprites.indexOf((short) 0xA6) == -1)
            {
                spriteIds = DrawUtil.appendShort(spriteIds, (short) 0xA6);
                spriteIdCount++;
                sprites.load(spriteIdCount, spriteIds);
                Canvas2.resourceLoader.reload();
            }

            if (streakImageId == -1)
            {
                streakImageId = ImageBank.loadImage("bigjn_1");
                Canvas2.resourceLoader.register(streakImageId);
            }
        }
        else
        {
            // 选择行动；break choose 直接跳到特效预加载
            choose:
            {
                // 我方行动：攻击、技能或物品
                if (actingSlot >= 3)
                {
                    // Party actors, in slots 3 and up, act on the command chosen in the menu.
                    switch (menuIndex)
                    {
                        case 1:
                        {
                            // A plain attack moves the actor to its strike spot,
                            // Codes.positions[slotCount + targetSlot]; with six slots a target in
                            // slot 1 uses positions[7]. The attack animation is set at tick 2.
                            units[actingSlot].x = Codes.positions[slotCount + targetSlot][0];
                            units[actingSlot].y = Codes.positions[slotCount + targetSlot][1];
                            units[actingSlot].state = 5;

                            // Member 3 is named names[4] while quest 41 is in state 1, whether it
                            // attacks or is attacked; the three branches build the same line with
                            // that substitution on the right side.
                            if (slotIds[actingSlot] - 200 != 3 && slotIds[targetSlot] - 200 != 3
                                    || AchievementTable.quests[41].state != 1)
                            {
                                dialog.setText(new StringBuffer("%c1%").append(Strings.names[slotIds[actingSlot] - 200])
                                    .append("%c%").append(Strings.battleTexts[0])
                                    .append("%c1%").append(Strings.names[slotIds[targetSlot] - 200]).append("%c%")
                                    .toString());
                                break;
                            }
                            if (slotIds[actingSlot] - 200 == 3)
                            {
                                dialog.setText(new StringBuffer("%c1%").append(Strings.names[4]).append("%c%")
                                    .append(Strings.battleTexts[0])
                                    .append("%c1%").append(Strings.names[slotIds[targetSlot] - 200])
                                    .append("%c%").toString());
                                break;
                            }
                            dialog.setText(new StringBuffer("%c1%")
                                .append(Strings.names[slotIds[actingSlot] - 200]).append("%c%")
                                .append(Strings.battleTexts[0])
                                .append("%c1%").append(Strings.names[4]).append("%c%")
                                .toString());
                            break;
                        }
                        case 2:
                        {
                            int member = slotIds[actingSlot] - 200;
                            // The skill id is stored on the unit so update and the effect code can
                            // branch on it.
                            units[actingSlot].skillId = CardDatabase.skillIds[member][GameMenuScreen.itemIds[itemSlot]];
                            units[actingSlot].state = 6;

                            if (slotIds[actingSlot] - 200 == 3 && AchievementTable.quests[41].state == 1)
                            {
                                dialog.setText(new StringBuffer("%c1%").append(Strings.names[4]).append("%c%")
                                    .append(Strings.battleTexts[6])
                                    .append("%c1%").append(Strings.skillNames[CardDatabase.skillIds[member][GameMenuScreen.itemIds[itemSlot]]])
                                    .append("%c%").toString());
                            }
                            else
                            {
                                dialog.setText(new StringBuffer("%c1%").append(Strings.names[slotIds[actingSlot] - 200])
                                    .append("%c%").append(Strings.battleTexts[6])
                                    .append("%c1%").append(Strings.skillNames[CardDatabase.skillIds[member][GameMenuScreen.itemIds[itemSlot]]])
                                    .append("%c%").toString());
                            }

                            // Single-target damage skills, below 25, move the caster to the
                            // target; heals and side-wide skills are cast from home.
                            if (singleTarget && units[actingSlot].skillId < 25)
                            {
                                units[actingSlot].x = Codes.positions[slotCount + targetSlot][0];
                                units[actingSlot].y = Codes.positions[slotCount + targetSlot][1];
                            }
                            break;
                        }
                        case 3:
                            // Items set state 7 and log the item's name.
                            units[actingSlot].state = 7;
                            if (slotIds[actingSlot] - 200 == 3 && AchievementTable.quests[41].state == 1)
                                dialog.setText(new StringBuffer("%c1%").append(Strings.names[4]).append("%c%")
                                    .append(Strings.battleTexts[10]).append("%c1%")
                                    .append(Strings.itemNames[CardDatabase.items[GameMenuScreen.itemIds[itemSlot]].itemId]).append("%c%")
                                    .toString());
                            else
                                dialog.setText(new StringBuffer("%c1%").append(Strings.names[slotIds[actingSlot] - 200])
                                    .append("%c%").append(Strings.battleTexts[10]).append("%c1%")
                                    .append(Strings.itemNames[CardDatabase.items[GameMenuScreen.itemIds[itemSlot]].itemId]).append("%c%")
                                    .toString());
                            break;
                        default:
                            break;
                    }
                }
                else
                {
                    // 怪物技能选择逻辑
                    BattleUnit unit = units[actingSlot];
                    // Rows longer than 9 entries have a special skill with its MP cost in column
                    // 10 and power in column 9; rows longer than 7 have a second skill with cost
                    // in column 8 and power in column 7.
                    if (Codes.monsterStats[unit.id - 220].length > 9)
                    {
                        // 特殊怪物
                        if (unit.id == 278)
                        {
                            // Unit 278 casts on each of its turns with no MP cost: a random
                            // variant, and power from column 3 on rolls up to 4, column 7 on rolls
                            // 5 to 7, and column 9 above that; state 6 sends it through attackAll.
                            bossSkillVariant = (byte) DrawUtil.randomInt(3);
                            unit.specialSkill = false;
                            unit.state = 6;
                            byte roll = (byte) DrawUtil.randomInt(10);
                            if (roll <= 4)
                                unit.skillPower = Codes.monsterStats[unit.id - 220][3];
                            else if (roll <= 7)
                                unit.skillPower = Codes.monsterStats[unit.id - 220][7];
                            else
                                unit.skillPower = Codes.monsterStats[unit.id - 220][9];
                            dialog.setText(new StringBuffer("%c1%").append(Strings.names[unit.id - 200])
                                .append("%c%").append(Strings.battleTexts[6])
                                .append("%c1%").append(monsterSkillName(unit.id, false)).append("%c%").toString());
                            break choose;
                        }
                        // On rounds divisible by 3 the special skill is announced. Without enough
                        // MP the turn falls through to the checks below, which overwrite the text.
                        if (turnCounter % 3 == 0)
                        {
                            dialog.setText(new StringBuffer("%c1%").append(Strings.names[unit.id - 200])
                                .append("%c%").append(Strings.battleTexts[6])
                                .append("%c1%").append(monsterSkillName(unit.id, false)).append("%c%").toString());

                            // Ids not in the list rush one random live party member with the
                            // special (state 5 with specialSkill, which selects animation 33 in
                            // setUnitState); the listed ids instead cast it on the whole party
                            // from home in state 6.
                            if (unit.id != 223 && unit.id != 250 && unit.id != 252 && unit.id != 254 && unit.id != 261
                                    && unit.id != 262 && unit.id != 240 && unit.id != 247 && unit.id != 253 && unit.id != 266
                                    && unit.id != 269 && unit.id != 273 && unit.id != 270 && unit.id != 274
                                    && unit.id != 276 && unit.id != 277)
                            {
                                if (unit.mp >= Codes.monsterStats[unit.id - 220][10])
                                {
                                    unit.specialSkill = true;
                                    // randomRange(3, 5) picks a starting party slot and
                                    // findAliveSlot moves forward to a live one.
                                    targetSlot = (byte) DrawUtil.randomRange(3, 5);
                                    targetSlot = findAliveSlot(targetSlot, "down", (byte) 3, (byte) (slotCount - 1));

                                    // Unit 272 stops 40 pixels short of the strike spot.
                                    if (unit.id == 272)
                                        unit.x = Codes.positions[slotCount + targetSlot][0] - 40;
                                    else
                                        unit.x = Codes.positions[slotCount + targetSlot][0];
                                    unit.y = Codes.positions[slotCount + targetSlot][1];
                                    unit.state = 5;
                                    unit.mp -= Codes.monsterStats[unit.id - 220][10];
                                    unit.skillPower = Codes.monsterStats[unit.id - 220][9];
                                    break choose;
                                }
                            }
                            else if (unit.mp >= Codes.monsterStats[unit.id - 220][10])
                            {
                                unit.specialSkill = false;
                                unit.state = 6;
                                unit.mp -= Codes.monsterStats[unit.id - 220][10];
                                unit.skillPower = Codes.monsterStats[unit.id - 220][9];
                                break choose;
                            }
                        }
                    }

                    // On even rounds a monster with a second skill rushes a random live party
                    // member with column 7 power if it has the MP. Round 6 tries the special skill
                    // first and, lacking its MP, this one.
                    if (Codes.monsterStats[unit.id - 220].length > 7 && turnCounter % 2 == 0)
                    {
                        dialog.setText(new StringBuffer("%c1%").append(Strings.names[unit.id - 200])
                            .append("%c%").append(Strings.battleTexts[6])
                            .append("%c1%").append(monsterSkillName(unit.id, true)).append("%c%").toString());

                        if (unit.mp >= Codes.monsterStats[unit.id - 220][8])
                        {
                            targetSlot = (byte) DrawUtil.randomRange(3, 5);
                            targetSlot = findAliveSlot(targetSlot, "down", (byte) 3, (byte) (slotCount - 1));

                            // The listed ids strike from where they stand; 233 and 237 stop 30
                            // pixels short of the spot and 277 35 pixels short.
                            if (unit.id != 240 && unit.id != 247 && unit.id != 253 && unit.id != 266 && unit.id != 234
                                    && unit.id != 243 && unit.id != 276)
                            {
                                if (unit.id != 233 && unit.id != 237)
                                {
                                    if (unit.id == 277)
                                        unit.x = Codes.positions[slotCount + targetSlot][0] - 35;
                                    else
                                        unit.x = Codes.positions[slotCount + targetSlot][0];
                                }
                                else
                                {
                                    unit.x = Codes.positions[slotCount + targetSlot][0] - 30;
                                }
                                unit.y = Codes.positions[slotCount + targetSlot][1];
                            }
                            unit.state = 5;
                            unit.mp -= Codes.monsterStats[unit.id - 220][8];
                            unit.skillPower = Codes.monsterStats[unit.id - 220][7];
                            break choose;
                        }
                    }

                    // Fallback plain attack with power 0 and the same targeting and positioning
                    // rules, logged with the target's name.
                    unit.specialSkill = false;
                    unit.skillPower = 0;
                    targetSlot = (byte) DrawUtil.randomRange(3, 5);
                    targetSlot = findAliveSlot(targetSlot, "down", (byte) 3, (byte) (slotCount - 1));
                    if (unit.id != 240 && unit.id != 247 && unit.id != 253 && unit.id != 266 && unit.id != 234
                            && unit.id != 243 && unit.id != 276)
                    {
                        if (unit.id != 233 && unit.id != 237)
                        {
                            if (unit.id == 277)
                                unit.x = Codes.positions[slotCount + targetSlot][0] - 35;
                            else
                                unit.x = Codes.positions[slotCount + targetSlot][0];
                        }
                        else
                        {
                            unit.x = Codes.positions[slotCount + targetSlot][0] - 30;
                        }
                        unit.y = Codes.positions[slotCount + targetSlot][1];
                    }
                    unit.state = 5;
                    if (slotIds[targetSlot] - 200 == 3 && AchievementTable.quests[41].state == 1)
                        dialog.setText(new StringBuffer("%c1%").append(Strings.names[unit.id - 200]).append("%c%")
                            .append(Strings.battleTexts[0])
                            .append("%c1%").append(Strings.names[4]).append("%c%").toString());
                    else
                        dialog.setText(new StringBuffer("%c1%").append(Strings.names[unit.id - 200]).append("%c%")
                            .append(Strings.battleTexts[0])
                            .append("%c1%").append(Strings.names[slotIds[targetSlot] - 200]).append("%c%").toString());
                }
            }

            // 预加载特效
            if (units[actingSlot].state == 6)
            {
                // Skills 2, 11 and 8 need their area sprites, 5, 16 and 10 the streak image, 25 to
                // 27 and 28 or more the heal sprites, and 20, 24 and 21 their sprite plus the
                // streak image.
                if (units[actingSlot].skillId != 2 && units[actingSlot].skillId != 11
                        && units[actingSlot].skillId != 8)
                {
                    if (units[actingSlot].skillId != 5
                            && units[actingSlot].skillId != 16
                            && units[actingSlot].skillId != 10)
                    {
                        if (units[actingSlot].skillId >= 25
                                && units[actingSlot].skillId < 28)
                        {
                            if (sprites.indexOf((short) 0x98) == -1)
                            {
                                spriteIds = DrawUtil.appendShort(spriteIds, (short) 0x98);
                                spriteIdCount++;
                                sprites.load(spriteIdCount, spriteIds);
                                Canvas2.resourceLoader.reload();
                            }
                        }
                        else if (units[actingSlot].skillId >= 28)
                        {
                            if (sprites.indexOf((short) 0x99) == -1)
                            {
                                spriteIds = DrawUtil.appendShort(spriteIds, (short) 0x99);
                                spriteIdCount++;
                                sprites.load(spriteIdCount, spriteIds);
                                Canvas2.resourceLoader.reload();
                            }
                        }
                        else if (units[actingSlot].skillId == 20)
                        {
                            if (sprites.indexOf((short) 0x9A) == -1)
                            {
                                spriteIds = DrawUtil.appendShort(spriteIds, (short) 0x9A);
                                spriteIdCount++;
                                sprites.load(spriteIdCount, spriteIds);
                                Canvas2.resourceLoader.reload();
                            }
                            if (streakImageId == -1)
                            {
                                streakImageId = ImageBank.loadImage("bigjn_1");
                                Canvas2.resourceLoader.register(streakImageId);
                            }
                        }
                        else if (units[actingSlot].skillId == 24)
                        {
                            if (sprites.indexOf((short) 0xA0) == -1)
                            {
                                spriteIds = DrawUtil.appendShort(spriteIds, (short) 0xA0);
                                spriteIdCount++;
                                sprites.load(spriteIdCount, spriteIds);
                                Canvas2.resourceLoader.reload();
                            }
                            if (streakImageId == -1)
                            {
                                streakImageId = ImageBank.loadImage("bigjn_1");
                                Canvas2.resourceLoader.register(streakImageId);
                            }
                        }
                        else if (units[actingSlot].skillId == 21)
                        {
                            if (sprites.indexOf((short) 0xA5) == -1)
                            {
                                spriteIds = DrawUtil.appendShort(spriteIds, (short) 0xA5);
                                spriteIdCount++;
                                sprites.load(spriteIdCount, spriteIds);
                                Canvas2.resourceLoader.reload();
                            }
                            if (streakImageId == -1)
                            {
                                streakImageId = ImageBank.loadImage("bigjn_1");
                                Canvas2.resourceLoader.register(streakImageId);
                            }
                        }
                    }
                    else if (streakImageId == -1)
                    {
                        streakImageId = ImageBank.loadImage("bigjn_1");
                        Canvas2.resourceLoader.register(streakImageId);
                    }
                }
                else if (units[actingSlot].skillId == 2)
                {
                    // Skills 2 and 11 load their sprite without the resource loader reload used by
                    // the other cases.
                    if (sprites.indexOf((short) 0x97) == -1)
                    {
                        spriteIds = DrawUtil.appendShort(spriteIds, (short) 0x97);
                        spriteIdCount++;
                        sprites.load(spriteIdCount, spriteIds);
                    }
                }
                else if (units[actingSlot].skillId == 11)
                {
                    if (sprites.indexOf((short) 0x9D) == -1)
                    {
                        spriteIds = DrawUtil.appendShort(spriteIds, (short) 0x9D);
                        spriteIdCount++;
                        sprites.load(spriteIdCount, spriteIds);
                    }
                }
                else if (units[actingSlot].skillId == 8)
                {
                    if (sprites.indexOf((short) 0xA4) == -1)
                    {
                        spriteIds = DrawUtil.appendShort(spriteIds, (short) 0xA4);
                        spriteIdCount++;
                        sprites.load(spriteIdCount, spriteIds);
                        Canvas2.resourceLoader.reload();
                    }
                }

                // Monster-specific sprites match what update and attackAll spawn: 0x9C for unit
                // 223, 0xA8, 0xA9 and 0xAB for the boss spells, 0xAA for the area attackers and
                // 0xAC for unit 277.
                if (units[actingSlot].id == 223)
                {
                    if (sprites.indexOf((short) 0x9C) == -1)
                    {
                        spriteIds = DrawUtil.appendShort(spriteIds, (short) 0x9C);
                        spriteIdCount++;
                        sprites.load(spriteIdCount, spriteIds);
                        Canvas2.resourceLoader.reload();
                    }
                }

                if (units[actingSlot].id == 278 && bossSkillVariant == 2 || units[actingSlot].id == 276)
                {
                    if (sprites.indexOf((short) 0xA8) == -1)
                    {
                        spriteIds = DrawUtil.appendShort(spriteIds, (short) 0xA8);
                        spriteIdCount++;
                        sprites.load(spriteIdCount, spriteIds);
                        Canvas2.resourceLoader.reload();
                    }
                }

                if (units[actingSlot].id == 278 && bossSkillVariant == 1 || units[actingSlot].id == 269
                        || units[actingSlot].id == 273)
                {
                    if (sprites.indexOf((short) 0xA9) == -1)
                    {
                        spriteIds = DrawUtil.appendShort(spriteIds, (short) 0xA9);
                        spriteIdCount++;
                        sprites.load(spriteIdCount, spriteIds);
                        Canvas2.resourceLoader.reload();
                    }
                }

                if (units[actingSlot].id == 278 && bossSkillVariant == 0 || units[actingSlot].id == 274)
                {
                    if (sprites.indexOf((short) 0xAB) == -1)
                    {
                        spriteIds = DrawUtil.appendShort(spriteIds, (short) 0xAB);
                        spriteIdCount++;
                        sprites.load(spriteIdCount, spriteIds);
                        Canvas2.resourceLoader.reload();
                    }
                }

                if (units[actingSlot].id == 240 || units[actingSlot].id == 247 || units[actingSlot].id == 253 || units[actingSlot].id == 266)
                {
                    if (sprites.indexOf((short) 0xAA) == -1)
                    {
                        spriteIds = DrawUtil.appendShort(spriteIds, (short) 0xAA);
                        spriteIdCount++;
                        sprites.load(spriteIdCount, spriteIds);
                        Canvas2.resourceLoader.reload();
                    }
                }

                if (units[actingSlot].id == 277)
                {
                    if (sprites.indexOf((short) 0xAC) == -1)
                    {
                        spriteIds = DrawUtil.appendShort(spriteIds, (short) 0xAC);
                        spriteIdCount++;
                        sprites.load(spriteIdCount, spriteIds);
                        Canvas2.resourceLoader.reload();
                    }
                }
            }
            else if (units[actingSlot].state == 7)
            {
                // Item sprites follow the same id ranges used when the effects are spawned.
                if (CardDatabase.items[GameMenuScreen.itemIds[itemSlot]].itemId >= 59
                        && CardDatabase.items[GameMenuScreen.itemIds[itemSlot]].itemId < 63
                        || CardDatabase.items[GameMenuScreen.itemIds[itemSlot]].itemId >= 67
                        && CardDatabase.items[GameMenuScreen.itemIds[itemSlot]].itemId < 70)
                {
                    if (sprites.indexOf((short) 0x98) == -1)
                    {
                        spriteIds = DrawUtil.appendShort(spriteIds, (short) 0x98);
                        spriteIdCount++;
                        sprites.load(spriteIdCount, spriteIds);
                        Canvas2.resourceLoader.reload();
                    }
                }

                if (CardDatabase.items[GameMenuScreen.itemIds[itemSlot]].itemId >= 70)
                {
                    if (sprites.indexOf((short) 0x98) == -1)
                    {
                        spriteIds = DrawUtil.appendShort(spriteIds, (short) 0x98);
                        spriteIdCount++;
                        sprites.load(spriteIdCount, spriteIds);
                        Canvas2.resourceLoader.reload();
                    }
                }

                if (CardDatabase.items[GameMenuScreen.itemIds[itemSlot]].itemId >= 63
                        && CardDatabase.items[GameMenuScreen.itemIds[itemSlot]].itemId < 67
                        || CardDatabase.items[GameMenuScreen.itemIds[itemSlot]].itemId >= 67
                        && CardDatabase.items[GameMenuScreen.itemIds[itemSlot]].itemId < 70)
                {
                    if (sprites.indexOf((short) 0x99) == -1)
                    {
                        spriteIds = DrawUtil.appendShort(spriteIds, (short) 0x99);
                        spriteIdCount++;
                        sprites.load(spriteIdCount, spriteIds);
                        Canvas2.resourceLoader.reload();
                    }
                }
            }
            else if (units[actingSlot].state == 5)
            {
                // Rushing attackers 240, 247, 253 and 266 need the impact sprite 0x9C, and unit
                // 276 needs 0xA7; attackSingle spawns both.
                if (units[actingSlot].id == 240 || units[actingSlot].id == 247
                        || units[actingSlot].id == 253
                        || units[actingSlot].id == 266)
                {
                    if (sprites.indexOf((short) 0x9C) == -1)
                    {
                        spriteIds = DrawUtil.appendShort(spriteIds, (short) 0x9C);
                        spriteIdCount++;
                        sprites.load(spriteIdCount, spriteIds);
                        Canvas2.resourceLoader.reload();
                    }
                }

                if (units[actingSlot].id == 276)
                {
                    if (sprites.indexOf((short) 0xA7) == -1)
                    {
                        spriteIds = DrawUtil.appendShort(spriteIds, (short) 0xA7);
                        spriteIdCount++;
                        sprites.load(spriteIdCount, spriteIds);
                        Canvas2.resourceLoader.reload();
                    }
                }
            }
        }
        // The move timeline starts next.
        this.pendingState = 4;
    }

    /** 行动结束：单位归位 */
    private void endAction()
    {
        // Returns each unit to its home position, undoing strike moves, the dodge step and
        // accumulated shake, then clears the dodge flag and puts the actor back to idle.
        for (int i = 0; i < units.length; i++)
        {
            if (units[i] != null)
            {
                units[i].x = units[i].homeX;
                units[i].y = units[i].homeY;
            }
        }
        targetDodged = false;
        setUnitState(actingSlot, (byte) 1);
    }

    /**
     * Item list input: keys 2 and 8 move the cursor and refresh the description, 5 and 10 confirm,
     * 11 goes back, and 4 and 6 do nothing.
     */
    private void itemKeyPressed(int key)
    {
        switch (key)
        {
            case 2:
            {
                Canvas2.listMenu.moveCursor(2);
                itemSlot = (byte) Canvas2.listMenu.selectedIndex;

                if (GameMenuScreen.itemIds[itemSlot] < CardDatabase.items.length
                    && GameMenuScreen.itemIds[itemSlot] != -1
                    && CardDatabase.items[GameMenuScreen.itemIds[itemSlot]] != null)
                {
                    dialog.setText(Strings.itemDescriptions[CardDatabase.items[GameMenuScreen.itemIds[itemSlot]].itemId]);
                }
                else
                {
                    dialog.setText("Kh\u00f4ng c\u00f3 trang b\u1ecb");
                }
                break;
            }
            case 4:
                break;
            case 5:
            case 10:
            {
                if (GameMenuScreen.itemIds[itemSlot] < CardDatabase.items.length
                    && GameMenuScreen.itemIds[itemSlot] != -1
                    && CardDatabase.items[GameMenuScreen.itemIds[itemSlot]] != null)
                {
                    // Confirming needs a valid entry and a non-empty list.
                    if (Canvas2.listMenu.rowCount > 0)
                    {
                        boolean usable = false;
                        // Revive items, id 70 or more, also need a party member in state 4;
                        // otherwise battleTexts[19] is shown and the list stays open.
                        if (CardDatabase.items[GameMenuScreen.itemIds[itemSlot]].itemId >= 70)
                        {
                            for (int i = 3; i < slotCount; ++i)
                            {
                                if (units[i] != null && units[i].state == 4)
                                {
                                    usable = true; break;
                                }
                            }
                            if (!usable)
                            {
                                dialog.setText(Strings.battleTexts[19]);
                            }
                        }
                        else
                        {
                            usable = true;
                        }

                        if (usable)
                        {
                            // Opens target choice with state 6 saved for cancel.
                            selectTarget(menuIndex);
                            previousState = state;
                            pendingState = 13;
                            Canvas2.listMenu.reset();
                        }
                    }
                }
                break;
            }
            case 6:
                break;
            case 8:
            {
                Canvas2.listMenu.moveCursor(8);
                itemSlot = (byte) Canvas2.listMenu.selectedIndex;

                if (GameMenuScreen.itemIds[itemSlot] < CardDatabase.items.length
                    && GameMenuScreen.itemIds[itemSlot] != -1
                    && CardDatabase.items[GameMenuScreen.itemIds[itemSlot]] != null)
                {
                    dialog.setText(Strings.itemDescriptions[CardDatabase.items[GameMenuScreen.itemIds[itemSlot]].itemId]);
                }
                else
                {
                    dialog.setText("Kh\u00f4ng c\u00f3 trang b\u1ecb");
                }
                break;
            }
            case 11:
                // Back to the command menu, resetting the list cursor.
                Canvas2.listMenu.reset();
                pendingState = 2;
                break;
            default:
                break;
        }
    }

    /** 战斗胜利：开始结算奖励 */
    private void startRewards()
    {
        // Defeated enemies stay in units, so this adds the number of enemies the battle started
        // with.
        for (int i = 0; i < 3; i++)
        {
            if (units[i] != null)
            {
                game.monstersDefeated++;
            }
        }

        // Reward steps start at 0; the first message is shown at once and the box fits its text.
        stepCounter = 0;
        nextReward();
        dialog.setSize(220, dialog.getTextHeight() + 10);
    }

    /**
     * Sets targetSlot, singleTarget and targetAllies for a command before target choice; command 4
     * rolls the flee chance instead.
     */
    private void selectTarget(byte command)
    {
        switch (command)
        {
            case 1:
                // Attack: first live enemy searching forward from slot 0.
                targetSlot = findAliveSlot((byte) 0, "down", (byte) 0, (byte) 2);
                singleTarget = true;
                targetAllies = false;
                break;
            case 2:
            {
                int member = slotIds[actingSlot] - 200;
                // Skill: skill column 2 equal to 0 means single target, and a skill line of 25 or
                // more means allies.
                if (Codes.skills[CardDatabase.skillIds[member][GameMenuScreen.itemIds[itemSlot]]][2] == 0)
                    singleTarget = true;
                else
                    singleTarget = false;

                if (CardDatabase.skillLines[member][GameMenuScreen.itemIds[itemSlot]] < 25)
                    targetAllies = false;
                else
                    targetAllies = true;

                // A single ally skill starts on the caster, a single enemy skill on the first live
                // enemy, and a side-wide skill uses -1.
                if (singleTarget)
                {
                    if (targetAllies)
                        targetSlot = actingSlot;
                    else
                        targetSlot = findAliveSlot((byte) 0, "down", (byte) 0, (byte) 2);
                }
                else
                {
                    targetSlot = -1;
                }
                break;
            }
            case 3:
            {
                // Items target allies: revives start on the next fallen member after slot 3, so
                // findFallenSlot checks 4, 5 and then 3; other items start on the user.
                if (CardDatabase.items[GameMenuScreen.itemIds[itemSlot]].itemId >= 70)
                    targetSlot = findFallenSlot((byte) 3);
                else
                    targetSlot = actingSlot;
                singleTarget = true;
                targetAllies = true;
                break;
            }
            case 4:
                // Flight succeeds when randomInt(100) is below 25; tutorial map 3 cannot be fled.
                canFlee = DrawUtil.randomInt(100) < 25;
                if (GameScreen.mapId == 3)
                    canFlee = false;
                break;
            default:
                break;
        }
    }

    /** 绘制战斗背景 */
    private void paintBackground(Graphics g)
    {
        g.setClip(0, 0, 240, 320);

        // Normal mode draws the background shifted by the horizontal shake offset.
        if (loading == false && flashing == false)
        {
            g.drawImage(ImageBank.images[backgroundImageId], GameScreen.shakeOffset, 0, 0);
            return;
        }

        // Flash mode clears to black and animates the streaks.
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);

        if (streakPositions != null)
        {
            for (int i = (streakPositions.length >> 1) - 1; i >= 0; i--)
            {
                // An unplaced streak (x 0) is dropped at a random point on screen.
                if (streakPositions[i << 1] == 0)
                {
                    streakPositions[i << 1] = (short) DrawUtil.randomRange(0, 240);
                    streakPositions[(i << 1) + 1] = (short) DrawUtil.randomRange(0, 320);
                }
                else
                {
                    // Placed streaks move 60 pixels right per frame; past x 270 or before -30 they
                    // restart at x -100 to -30, so x 230 becomes 290 and restarts, and a restart
                    // at -60 lands on 0 and is placed at random next frame.
                    streakPositions[i << 1] += 60;

                    if (streakPositions[i << 1] > 270 || streakPositions[i << 1] < -30)
                    {
                        streakPositions[i << 1] = (short) DrawUtil.randomRange(-100, -30);
                        streakPositions[(i << 1) + 1] = (short) DrawUtil.randomRange(0, 320);
                    }
                }
            }
        }

        // streakImageId must have been loaded by prepareAction before flashing is set.
        Image streakImage = ImageBank.images[streakImageId];

        if (streakPositions != null)
        {
            for (int i = (streakPositions.length >> 1) - 1; i >= 0; i--)
            {
                g.drawImage(streakImage, streakPositions[i << 1], streakPositions[(i << 1) + 1], 0);
            }
        }
    }

    /** 绘制战斗单位及特效 */
    private void paintUnits(Graphics g)
    {
        // While loading only the actor is drawn.
        if (loading)
        {
            units[actingSlot].paint(g, 0, 0);
            return;
        }

        // Default draw order 0, 1, 2, 4, 3, 5: the enemies, then party slot 4 before slots 3 and
        // 5.
        int[] drawOrder = new int[6];
        drawOrder[1] = 1; drawOrder[2] = 2; drawOrder[3] = 4;
        drawOrder[4] = 3; drawOrder[5] = 5;

        // 冲到目标身前时调整绘制顺序
        int depthIndex = 0;
        // When the actor has rushed to a target, by a plain attack or a single-target skill, its
        // draw entry moves so that it is drawn right after the target.
        if ((units[actingSlot].state == 5 ||
            units[actingSlot].state == 6 && singleTarget) && targetSlot >= 0)
        {
            // Enemy actors: entries from the actor's index up to the target's depth index shift
            // down by one and the actor fills the freed place; enemy 1 striking slot 3 turns
            // 0,1,2,4,3,5 into 0,2,4,3,1,5.
            if (actingSlot < 3)
            {
                int actorEntry = drawOrder[actingSlot];

                if (targetSlot == 3)
                    depthIndex = 4;
                else if (targetSlot == 4)
                    depthIndex = 3;
                else if (targetSlot == 5)
                    depthIndex = 5;

                int j;
                for (j = actingSlot; j < depthIndex; j++)
                {
                    drawOrder[j] = drawOrder[j + 1];
                }
                drawOrder[j] = actorEntry;
            }
            else if (targetSlot == 0)
            {
                if (actingSlot == 3)
                    depthIndex = 4;
                else if (actingSlot == 4)
                    depthIndex = 3;
                else if (actingSlot == 5)
                    depthIndex = 5;

                int j;
                for (j = depthIndex; j > targetSlot + 1; j--)
                {
                    drawOrder[j] = drawOrder[j - 1];
                }
                drawOrder[j] = actingSlot;
            }
        }

        // 按深度顺序绘制单位
        for (int d = 0; d < units.length; d++)
        {
            // Units in state 0 are not drawn; fallen party members in state 4 are.
            if (units[drawOrder[d]] != null && units[drawOrder[d]].state != 0)
            {
                // Units on the side opposite the actor get the shake offset added to x and y each
                // frame; the offset alternates +2 and -2, and endAction restores home positions.
                if (actingSlot >= 3 && drawOrder[d] < 3 ||
                    actingSlot < 3 && drawOrder[d] >= 3)
                {
                    units[drawOrder[d]].x += GameScreen.shakeOffset;
                    units[drawOrder[d]].y += GameScreen.shakeOffset;
                }
                units[drawOrder[d]].paint(g, 0, 0);
            }
        }

        // 绘制头顶光标（行动者或目标）和其余特效
        for (int i = 0; i < 10; i++)
        {
            // Cursor effect 0x9F sits above the acting party member in the menu and above the
            // target in target choice.
            if (game.map.effects[i].type == 0x9F)
            {
                if (state == 2 && actingSlot >= 3)
                {
                    game.updateEffectPosition((short) 0x9F, units[actingSlot].x,
                        units[actingSlot].y - units[actingSlot].getHeight());
                    game.map.effects[i].draw(g, 0, 0);
                }
                else if (state == 13)
                {
                    if (targetSlot >= 0)
                    {
                        game.updateEffectPosition((short) 0x9F, units[targetSlot].x,
                            units[targetSlot].y - units[targetSlot].getHeight());
                        game.map.effects[i].draw(g, 0, 0);
                    }
                    else if (targetSlot == -1)
                    {
                        // For a side-wide target the cursor is placed at 0,0 and drawn once over
                        // each live unit of the chosen side by passing negated coordinates as the
                        // draw offset.
                        game.updateEffectPosition((short) 0x9F, 0, 0);
                        for (int t = targetAllies ? 3 : 0; t < (targetAllies ? units.length : 3); t++)
                        {
                            if (units[t] != null && units[t].state != 4 && units[t].state != 0)
                            {
                                game.map.effects[i].draw(g, -units[t].x, -(units[t].y - units[t].getHeight()));
                            }
                        }
                    }
                }
            }

            // Other active effects are drawn on top; 0x9E is drawn by paintStatus.
            if (game.map.effects[i].type != 0x9E && game.map.effects[i].type != 0x9F && game.map.effects[i].active != 0)
            {
                game.map.effects[i].draw(g, 0, 0);
            }
        }
    }

    /** 设置单位状态并切换对应动画 */
    public final void setUnitState(int unitSlot, byte unitState)
    {
        // Animation per unit state: 0 to 0, 1 to 1, 9 (hit) to 12, 5 (attack) to 10 or 33 with
        // specialSkill, 4 (fallen) to 13, and 6 (skill) to 33, or 34 for party ids 200, 201 and
        // 203 using skills 2, 11 or 8. States 7 and 10 keep the current animation.
        if (unitState == 0)
        {
            units[unitSlot].setAnim(0);
        }
        else if (unitState == 1)
        {
            units[unitSlot].setAnim(1);
        }
        else if (unitState == 9)
        {
            units[unitSlot].setAnim(12);
        }
        else if (unitState == 5)
        {
            if (!units[unitSlot].specialSkill)
                units[unitSlot].setAnim(10);
            else
                units[unitSlot].setAnim(33);
        }
        else if (unitState == 4)
        {
            units[unitSlot].setAnim(13);
        }
        else if (unitState == 6)
        {
            if (units[unitSlot].id == 200 || units[unitSlot].id == 201
                    || units[unitSlot].id == 203)
            {
                if (units[unitSlot].skillId != 2 && units[unitSlot].skillId != 11
                        && units[unitSlot].skillId != 8)
                {
                    units[unitSlot].setAnim(33);
                }
                else
                {
                    units[unitSlot].setAnim(34);
                }
            }
            else {
                units[unitSlot].setAnim(33);
            }
        }

        // The state is stored after the animation switch, for every value passed in.
        units[unitSlot].state = unitState;
    }

    /** 更新震屏、特效和单位 */
    private void updateUnits()
    {
        // Same shake step as update, so states that call both advance the shake twice per frame.
        if (GameScreen.shakeTimer > 0)
        {
            if (--GameScreen.shakeTimer > 0)
            {
                GameScreen.shakeOffset = 2 - ((Canvas2.frameCounter & 1) << 2);
            }
            else
            {
                GameScreen.shakeOffset = 0;
            }
        }

        // Then the ten effect slots and the present units are ticked; units must be set, so this
        // is not called after release.
        for (int i = 0; i < 10; i++)
        {
            game.map.effects[i].tick();
        }

        for (int i = 0; i < units.length; i++)
        {
            if (units[i] != null)
            {
                units[i].update();
            }
        }
    }

    /**
     * Returns the log name of a monster skill by id: firstSkill true for the even-round second
     * skill, false for the special; ids sharing a name are grouped, and unlisted ids give an empty
     * string.
     */
    private static String monsterSkillName(short monsterId, boolean firstSkill)
    {
        String text = "";
        switch (monsterId)
        {
            case 227:
            case 241:
            case 248:
            case 267:
                if (firstSkill) text = Strings.monsterSkills[5];
                else text = Strings.monsterSkills[6];
                break;
            case 232:
            case 242:
                text = Strings.monsterSkills[7];
                break;
            case 233:
            case 237:
                text = Strings.monsterSkills[9];
                break;
            case 234:
            case 243:
                text = Strings.monsterSkills[8];
                break;
            case 235:
            case 258:
            case 260:
                text = Strings.monsterSkills[10];
                break;
            case 236:
                text = Strings.monsterSkills[11];
                break;
            case 238:
            case 239:
            case 245:
            case 246:
            case 263:
            case 264:
            case 265:
                if (firstSkill) text = Strings.monsterSkills[3];
                else text = Strings.monsterSkills[4];
                break;
            case 240:
            case 247:
            case 253:
            case 266:
                if (firstSkill) text = Strings.monsterSkills[17];
                else text = Strings.monsterSkills[18];
                break;
            case 244:
            case 268:
                if (firstSkill) text = Strings.monsterSkills[15];
                else text = Strings.monsterSkills[16];
                break;
            case 249:
            case 251:
                text = Strings.monsterSkills[12];
                break;
            case 250:
            case 252:
            case 254:
            case 261:
            case 262:
                // In this group the special's name is entry 1 for 250, 252 and 261 and entry 2 for
                // 254 and 262.
                if (firstSkill) text = Strings.monsterSkills[0];
                else if ((monsterId != 250) && (monsterId != 252)
                        && (monsterId != 261)) {
                    text = Strings.monsterSkills[2];
                } else {
                    text = Strings.monsterSkills[1];
                }
                break;
            case 255:
            case 271:
                if (firstSkill) text = Strings.monsterSkills[13];
                else text = Strings.monsterSkills[14];
                break;
            case 256:
                text = Strings.monsterSkills[19];
                break;
            case 257:
                text = Strings.monsterSkills[20];
                break;
            case 259:
            case 275:
                text = Strings.monsterSkills[21];
                break;
            case 269:
            case 273:
                if (firstSkill) text = Strings.monsterSkills[22];
                else text = Strings.monsterSkills[23];
                break;
            case 270:
                if (firstSkill) text = Strings.monsterSkills[24];
                else text = Strings.monsterSkills[25];
                break;
            case 272:
                if (firstSkill) text = Strings.monsterSkills[26];
                else text = Strings.monsterSkills[27];
                break;
            case 274:
                if (firstSkill) text = Strings.monsterSkills[28];
                else text = Strings.monsterSkills[29];
                break;
            case 276:
                if (firstSkill) text = Strings.monsterSkills[30];
                else text = Strings.monsterSkills[31];
                break;
            case 277:
                if (firstSkill) text = Strings.monsterSkills[32];
                else text = Strings.monsterSkills[33];
                break;
            case 278:
                // Unit 278's name follows the variant rolled in prepareAction.
                if (bossSkillVariant == 0) text = Strings.monsterSkills[33];
                else if (bossSkillVariant == 1) text = Strings.monsterSkills[35];
                else if (bossSkillVariant == 2) text = Strings.monsterSkills[34];
                break;
            default:
                break;
        }
        return text;
    }

    /**
     * Returns slot when it holds a live unit, one that is present and in neither state 0 nor state
     * 4; otherwise steps up or down, wrapping between min and max, until one is found. "up" from
     * dead slot 0 with range 0 to 2 tries 2 next. The caller must know a live unit exists in the
     * range, or the loop does not end.
     */
    private byte findAliveSlot(byte slot, String direction, byte min, byte max)
    {
        while (units[slot] == null || units[slot].state == 0 || units[slot].state == 4)
        {
            if (direction.equals("up"))
            {
                slot--;
                if (slot < min)
                {
                    slot = max;
                }
            }
            else if (direction.equals("down"))
            {
                slot++;
                if (slot > max)
                {
                    slot = min;
                }
            }
        }
        return slot;
    }

    /** 查找下一个倒下的我方单位 */
    private byte findFallenSlot(byte slot)
    {
        // Steps forward first, wrapping from the last slot to 3, and stops on a party member in
        // state 4; from 4 with only slot 3 fallen it checks 5 and then 3. The starting slot is
        // checked last, and a fallen member must exist, which itemKeyPressed confirms before
        // target choice.
        do
        {
            slot++;
            if (slot > (byte) (slotCount - 1))
            {
                slot = 3;
            }
        } while (units[slot] == null || units[slot].state != 4);
        return slot;
    }

    private void paintDialog(Graphics g)
    {
        // The top log box is hidden while loading and during the tutorial, which uses the centred
        // box.
        if (loading) return;

        if (tutorial) return;

        DrawUtil.drawFrame(g, ImageBank.images[panelImageId], 10, 10, 220, 60);
        g.setColor(16777215);
        g.setClip(0, 0, 240, 320);
        dialog.paint(g, 10, 10, 17, 0, true);
    }

    private void paintCenterDialog(Graphics g)
    {
        if (loading) return;

        // The box is 80 pixels high, or the text height plus 10 during rewards, and is centred
        // vertically: 80 gives y = 120, with the frame drawn 2 pixels larger on each side.
        int h = 80;
        if (state == 7)
            h = dialog.getTextHeight() + 10;
        int y = (320 - h) >> 1;
        DrawUtil.drawFrame(g, ImageBank.images[panelImageId], 10, y - 2,
            220, h + 4);

        g.setColor(16777215);
        g.setClip(0, 0, 240, 320);
        // Outside rewards, text 80 pixels high or more scrolls through Canvas2.scrollText inside a
        // clip of the box.
        if ((state != 7) && (dialog.getTextHeight() >= 80)) {
            Canvas2.scrollText(dialog);
            g.setClip(10, y, 220, h);
            dialog.paint(g, 10, y - Canvas2.scrollOffset);
        } else
            dialog.paint(g, 10, y, 17, 0, true);
    }

    private void paintStatus(Graphics g, byte menuIndex)
    {
        if (loading) return;

        // Bottom panel of 240 by 80 at y 240, holding a portrait, frame and three bars per party
        // slot.
        DrawUtil.drawFrame(g, ImageBank.images[game.uiImage], 0, 240, 240, 80);
        g.setClip(0, 0, 240, 320);
        g.setColor(16777215);

        // The three member slots are centred: each is the frame width plus 2, and startX = (240 -
        // 3 × slotWidth) / 2 + 1, since >> binds after the subtraction; a 70-pixel frame gives
        // slotWidth 72 and startX 13.
        int startX = (240 - (ImageBank.images[frameImageId].getWidth() + 2) * 3 >> 1) + 1;
        int slotWidth = ImageBank.images[frameImageId].getWidth() + 2;
        // The icon sheet has four rows; the member's row (id - 200) is chosen by clipping to one
        // row and shifting the image up, so member 2 is drawn at y 245 - 2 × iconHeight.
        int iconHeight = ImageBank.images[iconImageId].getHeight() >> 2;
        int iconOffsetX = ImageBank.images[frameImageId].getWidth() - ImageBank.images[iconImageId].getWidth() >> 1;

        // Slot indexes come from CardDatabase.partyOrder, in that order.
        for (int i = 0; i < CardDatabase.partyOrder.length; i++)
        {
            if (units[CardDatabase.partyOrder[i]] != null)
            {
                g.setClip(startX + iconOffsetX + slotWidth * i, 245,
                    ImageBank.images[iconImageId].getWidth(), iconHeight);
                g.drawImage(ImageBank.images[iconImageId], startX + iconOffsetX + slotWidth * i,
                    245 - iconHeight * (units[CardDatabase.partyOrder[i]].id - 200), 0);

                g.setClip(0, 0, 240, 320);
                g.drawImage(ImageBank.images[frameImageId], startX + slotWidth * i, 272, 0);
            }

            int barX = startX + slotWidth * i + 2;
            int barY = 274;

            // Three bars per member: HP, MP and experience. The label sheet menu7 is cut in thirds
            // across, and menu8 holds four rows, the empty track first and then the fill for bar j
            // in row j + 1.
            for (int j = 0; j < 3; j++)
            {
                if (units[CardDatabase.partyOrder[i]] != null)
                {
                    g.setClip(barX, barY + 1, ImageBank.images[game.menu7Image].getWidth() / 3,
                        ImageBank.images[game.menu7Image].getHeight());
                    g.drawImage(ImageBank.images[game.menu7Image], barX - ImageBank.images[game.menu7Image].getWidth() / 3 * j, barY + 1, 0);

                    g.setClip(barX + 2 + ImageBank.images[game.menu7Image].getWidth() / 3,
                        barY, ImageBank.images[game.menu8Image].getWidth(), ImageBank.images[game.menu8Image].getHeight() >> 2);
                    g.drawImage(ImageBank.images[game.menu8Image], barX + 2 + ImageBank.images[game.menu7Image].getWidth() / 3, barY, 0);

                    int maxValue = 0;
                    int value = 0;

                    if (j == 0)
                    {
                        maxValue = units[CardDatabase.partyOrder[i]].maxHp;
                        value = units[CardDatabase.partyOrder[i]].hp;
                    }
                    else if (j == 1)
                    {
                        maxValue = units[CardDatabase.partyOrder[i]].maxMp;
                        value = units[CardDatabase.partyOrder[i]].mp;
                    }
                    else if (j == 2)
                    {
                        // At level 60 the experience bar shows full by giving value and max the
                        // bar's width.
                        if (CardDatabase.levels[units[CardDatabase.partyOrder[i]].id - 200] == 60)
                        {
                            value = maxValue = ImageBank.images[game.menu8Image].getWidth();
                        }
                        else
                        {
                            maxValue = Checksum.expFor(CardDatabase.levels[units[CardDatabase.partyOrder[i]].id - 200]);
                            value = CardDatabase.exp[units[CardDatabase.partyOrder[i]].id - 200];
                        }
                    }

                    // Fill width is proportional to value over max, at least a tenth of the bar
                    // when value is above 0; a 40-pixel bar with 5 of 200 HP gives 1, raised to 4.
                    int fillWidth = ImageBank.images[game.menu8Image].getWidth() * value / maxValue;

                    if (value > 0 && fillWidth < ImageBank.images[game.menu8Image].getWidth() / 10)
                    {
                        fillWidth = ImageBank.images[game.menu8Image].getWidth() / 10;
                    }

                    g.setClip(barX + 2 + ImageBank.images[game.menu7Image].getWidth() / 3,
                        barY, fillWidth, ImageBank.images[game.menu8Image].getHeight() >> 2);
                    // The sheet is shifted up by j + 1 rows so the fill row for this bar appears
                    // in the clip.
                    g.drawImage(ImageBank.images[game.menu8Image], barX + 2 + ImageBank.images[game.menu7Image].getWidth() / 3,
                        barY - (ImageBank.images[game.menu8Image].getHeight() >> 2) * (j + 1), 0);

                    // HP and MP print value and max on either side of the bar centre, with glyph
                    // 10 of the 13-glyph menu4 sheet drawn between them.
                    if (j != 2)
                    {
                        int digitsX = barX + 2 + ImageBank.images[game.menu7Image].getWidth() / 3
                            + (ImageBank.images[game.menu8Image].getWidth() >> 1)
                            - (ImageBank.images[game.menu4Image].getWidth() / 13 >> 1);
                        g.setClip(digitsX, barY + 2, ImageBank.images[game.menu4Image].getWidth() / 13,
                            ImageBank.images[game.menu4Image].getHeight());
                        g.drawImage(ImageBank.images[game.menu4Image], digitsX - ImageBank.images[game.menu4Image].getWidth() / 13 * 10, barY + 2, 0);
                        DrawUtil.drawNumber(g, ImageBank.images[game.menu4Image], value,
                            digitsX - (ImageBank.images[game.menu8Image].getWidth() >> 2) + 2, barY + 2,
                            ImageBank.images[game.menu4Image].getWidth() / 13, 0, 17);
                        DrawUtil.drawNumber(g, ImageBank.images[game.menu4Image], maxValue,
                            digitsX + (ImageBank.images[game.menu8Image].getWidth() >> 2) + 2, barY + 2,
                            ImageBank.images[game.menu4Image].getWidth() / 13, 0, 17);
                    }
                }
                // The next bar row starts one pixel above the bottom of the previous one.
                barY = barY + (ImageBank.images[game.menu8Image].getHeight() >> 2) - 1;
            }
        }

        // 菜单选项显示
        if ((state == 2) || (state == 13) || (state == 12))
        {
            int menuItemWidth = ImageBank.images[menuButtonsImageId].getWidth() >> 1;
            int menuItemHeight = ImageBank.images[menuButtonsImageId].getHeight()
                / Strings.menuTexts.length;
            // Buttons are centred: six 36-pixel buttons give menuStartX (240 - 216) / 2 = 12.
            int menuStartX = (240 - (menuItemWidth * Strings.menuTexts.length)) >> 1;
            int menuY = 240 - menuItemHeight - 4;

            DrawUtil.drawFrame(g, ImageBank.images[panelImageId], menuStartX - 4, menuY + 8,
                menuItemWidth * Strings.menuTexts.length + 8, menuItemHeight - 8);

            for (int i = 0; i < Strings.menuTexts.length; i++)
            {
                int selected = 0;
                if (menuIndex == i)
                {
                    selected = 1;
                }

                g.setClip(menuStartX + menuItemWidth * i, menuY, menuItemWidth, menuItemHeight);
                // Shifting the image left by one column shows the selected variant, and up by i
                // rows the button for command i.
                g.drawImage(ImageBank.images[menuButtonsImageId], menuStartX + menuItemWidth * i - menuItemWidth * selected,
                    menuY - menuItemHeight * i, 0);
            }

            // Moves the 0x9E cursor under the selected button; with 36-pixel buttons from x 12,
            // command 1 puts it at 12 + 36 + 18 - 2 = 64.
            if (menuDirty)
            {
                game.updateEffectPosition((short) 0x9E, menuStartX + menuItemWidth * menuIndex
                    + (menuItemWidth >> 1) - 2, menuY + 30);
                menuDirty = false;
            }

            for (int i = 0; i < 10; i++)
            {
                if (game.map.effects[i].type == 0x9E)
                {
                    game.map.effects[i].draw(g, 0, 0);
                }
            }
        }
    }

    /**
     * Applies a single hit on tick 60, tick 2 returning at once: damage, log line, defeat
     * handling, impact sprites and damage popup.
     */
    private void attackSingle(byte attacker, byte defender, int critRoll, int skillPower)
    {
        if (actionTick == 2) return;

        int damage;
        // calcDamage takes the party member index first and the monster unit second whichever side
        // attacks; the mode is 0 or 1 for a party attacker and 2 or 3 for a monster, the higher
        // one when critRoll is at or below the attacker's luck, so luck 15 with roll 10 gives 1.
        if (attacker >= 3)
        {
            damage = Checksum.calcDamage((byte) (units[attacker].id - 200),
                units[defender], critRoll > units[attacker].luck ? 0 : 1, skillPower);
        }
        else
        {
            damage = Checksum.calcDamage((byte) (units[defender].id - 200),
                units[attacker], critRoll > units[attacker].luck ? 2 : 3, skillPower);
        }

        String text;
        if (slotIds[defender] - 200 == 3 && AchievementTable.quests[41].state == 1)
            text = new StringBuffer("%c1%").append(Strings.names[4])
                .append("%c%").append(Strings.battleTexts[1]).append("%c1%").append(damage)
                .append("%c%").toString();
        else
            text = new StringBuffer("%c1%").append(Strings.names[slotIds[defender] - 200])
                .append("%c%").append(Strings.battleTexts[1]).append("%c1%").append(damage)
                .append("%c%").toString();

        // The tutorial plays the hit animation without lowering HP.
        if (!tutorial)
        {
            units[defender].hp -= damage;
            // At 0 HP or below enemies go to state 0 and party members to state 4, HP and MP are
            // cleared, and a second line reports the defeat with battleTexts[2] or [4].
            if (units[defender].hp <= 0)
            {
                if (defender < 3)
                    setUnitState(defender, (byte) 0);
                else
                    setUnitState(defender, (byte) 4);
                units[defender].hp = 0;
                units[defender].mp = 0;

                if (slotIds[defender] - 200 == 3 && AchievementTable.quests[41].state == 1)
                    text = new StringBuffer(String.valueOf(text)).append("%n%%c1%").append(Strings.names[4])
                        .append("%c%")
                        .append(defender < 3 ? Strings.battleTexts[2] : Strings.battleTexts[4])
                        .toString();
                else
                    text = new StringBuffer(String.valueOf(text)).append("%n%%c1%")
                        .append(Strings.names[slotIds[defender] - 200]).append("%c%")
                        .append(defender < 3 ? Strings.battleTexts[2] : Strings.battleTexts[4])
                        .toString();
            }
            else
            {
                setUnitState(defender, (byte) 9);
            }
        }
        else
        {
            setUnitState(defender, (byte) 9);
        }

        // The log shows the hit and, when it defeated the target, the defeat line.
        dialog.setText(text);

        // Extra impact sprites for attackers 240, 247, 253 and 266 (0x9C) and 276 (0xA7),
        // preloaded by prepareAction.
        if (units[attacker].id == 240 || units[attacker].id == 247
                || units[attacker].id == 253
                || units[attacker].id == 266)
        {
            game.addSpriteEffect((short) 0x9C, 1, units[defender].x + 15,
                units[defender].y - 25, sprites, (short) 0);
        }

        if (units[attacker].id == 276)
        {
            game.addSpriteEffect((short) 0xA7, 1, units[defender].x - 5, units[defender].y, sprites, (short) 0);
        }

        // Damage popup at the defender, using the damage digit image.
        game.addEffect(units[defender].x, units[defender].y, 0, damage, null,
            (short) 0, ImageBank.images[damageDigitsImageId]);
    }

    /**
     * Hits each live unit on the side opposite the attacker on tick 60 and builds one log line of
     * bracketed names and damages, such as [A][B] then battleTexts[1] then [12][15].
     */
    private void attackAll(byte attacker, int critRoll, int skillPower)
    {
        if (actionTick == 2) return;

        String text1 = null;
        String text2 = null;

        // 我方攻击敌方 0..2，敌方攻击我方 3..slotCount-1
        int side = attacker >= 3 ? 1 : 0;
        for (int i = side != 0 ? 0 : 3; i < (side != 0 ? (byte) 3 : slotCount); i++)
        {
            if (units[i] != null && units[i].state != 4 && units[i].state != 0)
            {
                // Monster 223 adds an impact sprite above each party member it hits.
                if (side == 0 && units[attacker].id == 223)
                {
                    game.addSpriteEffect((short) 0x9C, 1, units[i].x, units[i].y - 30, sprites, (short) 0);
                }

                int damage;
                if (side != 0)
                {
                    if (menuIndex == 0)
                    {
                        // Command 0 deals a fixed 999999 to each live enemy.
                        damage = 999999;
                    }
                    else
                    {
                        int damageMode = critRoll > units[attacker].luck ? 0 : 1;
                        damage = Checksum.calcDamage((byte) (units[attacker].id - 200),
                            units[i], (byte) damageMode, skillPower);
                    }
                }
                else
                {
                    // Same mode rule as attackSingle, with the party member index passed first.
                    int damageMode = critRoll > units[attacker].luck ? 2 : 3;
                    damage = Checksum.calcDamage((byte) (units[i].id - 200),
                        units[attacker], (byte) damageMode, skillPower);
                }

                // The first target starts both lists and later targets append to them, keeping
                // names and damages in slot order.
                if (text1 == null)
                {
                    if (slotIds[i] - 200 == 3 && AchievementTable.quests[41].state == 1)
                    {
                        text1 = new StringBuffer("[%c1%").append(Strings.names[4]).append("%c%").append("]")
                            .toString();
                    }
                    else
                    {
                        text1 = new StringBuffer("[%c1%").append(Strings.names[slotIds[i] - 200]).append("%c%").append("]")
                            .toString();
                    }

                    text2 = new StringBuffer("[%c1%").append(damage).append("%c%").append("]")
                        .toString();
                }
                else
                {
                    if (slotIds[i] - 200 == 3 && AchievementTable.quests[41].state == 1)
                    {
                        text1 = new StringBuffer(String.valueOf(text1)).append("[%c1%").append(Strings.names[4]).append("%c%").append("]")
                            .toString();
                    }
                    else
                    {
                        text1 = new StringBuffer(String.valueOf(text1)).append("[%c1%").append(Strings.names[slotIds[i] - 200]).append("%c%").append("]")
                            .toString();
                    }

                    text2 = new StringBuffer(String.valueOf(text2)).append("[%c1%").append(damage).append("%c%").append("]")
                        .toString();
                }

                // In the tutorial targets only play the hit animation.
                if (tutorial)
                {
                    setUnitState(i, (byte) 9);
                }
                else
                {
                    units[i].hp -= damage;
                    // Defeated units go to state 0 or 4 with HP and MP cleared; surviving enemies
                    // play the hit animation while surviving party members keep their current one.
                    if (units[i].hp <= 0)
                    {
                        units[i].hp = 0;
                        if (i < 3)
                            setUnitState(i, (byte) 0);
                        else
                            setUnitState(i, (byte) 4);
                        units[i].hp = 0;
                        units[i].mp = 0;
                    }
                    else if (side != 0)
                    {
                        setUnitState(i, (byte) 9);
                    }
                }

                // Damage popup per target.
                game.addEffect(units[i].x, units[i].y, 0, damage, null, (short) 0,
                    ImageBank.images[damageDigitsImageId]);
            }
        }

        // One log line for the whole attack.
        dialog.setText(new StringBuffer(String.valueOf(text1)).append(Strings.battleTexts[1]).append(text2).toString());
    }

    /**
     * Restores a flat amount of HP or MP to one unit on tick 60, with a popup using the matching
     * digit image and delay and a log line; the value is capped at its max, so 80 of 100 HP plus
     * 50 gives 100.
     */
    private void restoreSingle(byte kind, byte target, int amount, short delay)
    {
        if (actionTick == 2) return;

        int healsHp = kind == EffectKind.hp ? 1 : 0;
        game.addEffect(units[target].x, units[target].y, kind, amount, null,
            delay, healsHp != 0 ? ImageBank.images[hpDigitsImageId] : ImageBank.images[mpDigitsImageId]);

        String text;
        if (slotIds[target] - 200 == 3 && AchievementTable.quests[41].state == 1)
            text = new StringBuffer("%c1%").append(Strings.names[4]).append("%c%")
                .append(Strings.battleTexts[healsHp != 0 ? 7 : 8])
                .append("%c0%").append(amount).append("%c%").toString();
        else
            text = new StringBuffer("%c1%").append(Strings.names[slotIds[target] - 200]).append("%c%")
                .append(Strings.battleTexts[healsHp != 0 ? 7 : 8]).append("%c0%").append(amount)
                .append("%c%").toString();

        dialog.setText(text);

        if (healsHp != 0)
            units[target].hp = Math.min(units[target].maxHp, units[target].hp + amount);
        else
            units[target].mp = Math.min(units[target].maxMp, units[target].mp + amount);
    }

    /**
     * Restores a percentage of max HP or MP to each live unit on the caster's side, slots 3 to 5
     * for a party caster; 20 percent of 250 max HP is 50, capped at max.
     */
    private void restoreAll(byte kind, byte casterSlot, int percent)
    {
        if (actionTick == 2) return;

        String text = null;
        int side = casterSlot >= 3 ? 1 : 0;
        for (int slot = side != 0 ? 3 : 0; slot < (side != 0 ? slotCount : (byte) 3); slot++)
        {
            if (units[slot] != null && units[slot].state != 4 && units[slot].state != 0)
            {
                // The popup and the change use the same integer division, so they show the same
                // amount.
                game.addEffect(units[slot].x, units[slot].y, kind,
                    (kind == EffectKind.hp ? units[slot].maxHp : units[slot].maxMp) * percent / 100, null, (short) 0,
                    kind == EffectKind.hp ? ImageBank.images[hpDigitsImageId] : ImageBank.images[mpDigitsImageId]);

                // Names collect into one bracketed list, followed by the restore text,
                // battleTexts[9] and the percentage.
                if (text == null)
                {
                    if (slotIds[slot] - 200 == 3 && AchievementTable.quests[41].state == 1)
                    {
                        text = new StringBuffer("[%c1%").append(Strings.names[4]).append("%c%").append("]")
                            .toString();
                    }
                    else
                    {
                        text = new StringBuffer("[%c1%").append(Strings.names[slotIds[slot] - 200]).append("%c%").append("]")
                            .toString();
                    }
                }
                else
                {
                    if (slotIds[slot] - 200 == 3 && AchievementTable.quests[41].state == 1)
                    {
                        text = new StringBuffer(String.valueOf(text)).append("[%c1%").append(Strings.names[4]).append("%c%").append("]")
                            .toString();
                    }
                    else
                    {
                        text = new StringBuffer(String.valueOf(text)).append("[%c1%").append(Strings.names[slotIds[slot] - 200]).append("%c%").append("]")
                            .toString();
                    }
                }

                if (kind == EffectKind.hp)
                    units[slot].hp = Math.min(units[slot].maxHp, units[slot].hp + units[slot].maxHp * percent / 100);
                else
                    units[slot].mp = Math.min(units[slot].maxMp, units[slot].mp + units[slot].maxMp * percent / 100);
            }
        }

        dialog.setText(new StringBuffer(String.valueOf(text)).append(Strings.battleTexts[kind == EffectKind.hp ? 7 : 8])
            .append(Strings.battleTexts[9]).append("%c0%")
            .append(percent).append("%c%").toString());
    }

    /** 达到等级要求时学会新技能，按技能类型插入技能表 */
    private static boolean learnSkill(int member, byte skillId, byte skillType)
    {
        // Returns false when the member's level is below the skill's requirement in column 1 or
        // the skill id is already in the member's table.
        boolean isNew = false;
        if (CardDatabase.levels[member] >= Codes.skills[skillId][1])
        {
            isNew = true;
            for (int i = 0; i < CardDatabase.skillIds[member].length; i++)
            {
                if (CardDatabase.skillIds[member][i] == skillId)
                {
                    isNew = false;
                    break;
                }
            }

            if (isNew)
            {
                // Finds the first empty row, which must exist, then walks back shifting rows down
                // until the row above has the same skill line; the new skill goes right after the
                // last row of that line.
                int pos;
                for (pos = 0; CardDatabase.skillIds[member][pos] != -1; pos++);
                while (CardDatabase.skillLines[member][pos] != skillType) {
                    pos--;
                    if (CardDatabase.skillLines[member][pos] == skillType) {
                        pos++;
                        break;
                    }
                    CardDatabase.skillIds[member][pos + 1] = CardDatabase.skillIds[member][pos];
                    CardDatabase.skillLevels[member][pos + 1] = CardDatabase.skillLevels[member][pos];
                    CardDatabase.skillLines[member][pos + 1] = CardDatabase.skillLines[member][pos];
                    CardDatabase.skillUses[member][pos + 1] = CardDatabase.skillUses[member][pos];
                }

                // The stored id comes from column 0 of the skill row, and a new skill starts at
                // level 1 with no uses.
                CardDatabase.skillIds[member][pos] = Codes.skills[skillId][0];
                CardDatabase.skillLines[member][pos] = skillType;
                CardDatabase.skillLevels[member][pos] = 1;
                CardDatabase.skillUses[member][pos] = 0;
            }
        }
        return isNew;
    }

    /** 逐步结算战斗奖励，每次调用显示一条结果 */
    private void nextReward()
    {
        // 经验分配
        while (stepCounter < 3)
        {
            byte unitSlot = (byte) (3 + stepCounter);
            stepCounter++;
            int member = slotIds[unitSlot] - 200;

            // Empty slots and members already at level 60 get nothing here, including the HP and
            // MP copy back below.
            if (units[unitSlot] != null && CardDatabase.levels[member] < 60)
            {
                int expGain = 0;
                // Experience is summed over the three enemy slots: bosses, id 268 or more, give a
                // fixed value from monsterRewards column 0, others calcExp of the member's level,
                // the monster's level column and its id.
                for (int i = 0; i < 3; i++)
                {
                    if (units[i] != null)
                    {
                        if (slotIds[i] >= 268)
                        {
                            expGain += Codes.monsterRewards[slotIds[i] - 220][0];
                        }
                        else
                        {
                            expGain += Checksum.calcExp(CardDatabase.levels[member],
                                Codes.monsterStats[slotIds[i] - 220][0], slotIds[i]);
                        }
                    }
                }
                // flagT equal to 1 triples the gain.
                if (game.flagT == 1)
                {
                    expGain *= 3;
                }
                CardDatabase.exp[member] += expGain;

                int expNeeded = Checksum.expFor(CardDatabase.levels[member]);
                // Levels are taken while the pool covers the next requirement, up to level 60;
                // level 5 with 120 experience and needs of 100 then 120 ends at level 6 with 20.
                if (CardDatabase.exp[member] >= expNeeded)
                {
                    do
                    {
                        CardDatabase.exp[member] -= expNeeded;
                        CardDatabase.levels[member]++;
                        expNeeded = Checksum.expFor(CardDatabase.levels[member]);
                    } while (CardDatabase.exp[member] >= expNeeded && CardDatabase.levels[member] < 60);

                    String levelMsg;
                    if (member == 3 && AchievementTable.quests[41].state == 1)
                    {
                        levelMsg = new StringBuffer("%c1%").append(Strings.names[4]).append("%c%")
                            .append(Strings.battleTexts[13]).append("%n%%c1%")
                            .append(CardDatabase.levels[member])
                            .append("%c%").toString();
                    }
                    else
                    {
                        levelMsg = new StringBuffer("%c1%").append(Strings.names[member]).append("%c%")
                            .append(Strings.battleTexts[13]).append("%n%%c1%")
                            .append(CardDatabase.levels[member])
                            .append("%c%").toString();
                    }

                    if (learnSkill(member, (byte) 0x1a, (byte) 25))
                        levelMsg = new StringBuffer(String.valueOf(levelMsg)).append("%n%")
                            .append(Strings.battleTexts[25]).append("%n%")
                            .append("%c%").append(Strings.skillNames[0x1a])
                            .append("%c%").toString();
                    if (learnSkill(member, (byte) 0x1b, (byte) 25))
                        levelMsg = new StringBuffer(String.valueOf(levelMsg)).append("%n%")
                            .append(Strings.battleTexts[25]).append("%n%")
                            .append("%c%").append(Strings.skillNames[0x1b])
                            .append("%c%").toString();
                    if (learnSkill(member, (byte) 0x1d, (byte) 0x1c))
                        levelMsg = new StringBuffer(String.valueOf(levelMsg)).append("%n%")
                            .append(Strings.battleTexts[25]).append("%n%")
                            .append("%c%").append(Strings.skillNames[0x1d])
                            .append("%c%").toString();
                    if (learnSkill(member, (byte) 0x1e, (byte) 0x1c))
                        levelMsg = new StringBuffer(String.valueOf(levelMsg)).append("%n%")
                            .append(Strings.battleTexts[25]).append("%n%")
                            .append("%c%").append(Strings.skillNames[0x1e])
                            .append("%c%").toString();

                    // Members 1 and 3 gain a line-20 skill, 24 or 21, once their level meets its
                    // requirement and no line-20 row exists yet; it goes into the first empty row
                    // without a level or use count being set.
                    if (member == 1 || member == 3)
                    {
                        boolean hasGreatSkill = false;
                        if ((member == 1 && CardDatabase.levels[member] >= Codes.skills[24][1])
                                || (member == 3 && CardDatabase.levels[member] >= Codes.skills[21][1]))
                        {
                            for (int t = 0; t < CardDatabase.skillLines[member].length; t++)
                            {
                                if (CardDatabase.skillLines[member][t] == 20)
                                {
                                    hasGreatSkill = true;
                                    break;
                                }
                            }
                            if (!hasGreatSkill)
                            {
                                int freeIdx;
                                for (freeIdx = 0; CardDatabase.skillIds[member][freeIdx] != -1; freeIdx++);
                                if (member == 1)
                                {
                                    CardDatabase.skillIds[member][freeIdx] = Codes.skills[24][0];
                                    CardDatabase.skillLines[member][freeIdx] = 20;
                                    levelMsg = new StringBuffer(String.valueOf(levelMsg)).append("%n%")
                                        .append(Strings.battleTexts[25]).append("%n%")
                                        .append("%c%").append(Strings.skillNames[24])
                                        .append("%c%").toString();
                                }
                                else if (member == 3)
                                {
                                    CardDatabase.skillIds[member][freeIdx] = Codes.skills[21][0];
                                    CardDatabase.skillLines[member][freeIdx] = 20;
                                    levelMsg = new StringBuffer(String.valueOf(levelMsg)).append("%n%")
                                        .append(Strings.battleTexts[25]).append("%n%")
                                        .append("%c%").append(Strings.skillNames[21])
                                        .append("%c%").toString();
                                }
                            }
                        }
                    }

                    // The level-up message is shown and CardDatabase.refresh runs for the member;
                    // the return skips the HP and MP copy below for that member.
                    dialog.setText(levelMsg);
                    CardDatabase.refresh((byte) member);
                    return;
                }

                // Without a level-up, HP and MP go back to CardDatabase, and a fallen member keeps
                // 1 HP.
                if (units[unitSlot].state == 4)
                    CardDatabase.hp[member] = 1;
                else
                    CardDatabase.hp[member] = units[unitSlot].hp;
                CardDatabase.mp[member] = units[unitSlot].mp;
            }
        }

        // 技能升级
        while (stepCounter >= 3 && stepCounter < 6)
        {
            byte unitSlot = (byte) (3 + (stepCounter - 3));
            stepCounter++;
            if (units[unitSlot] != null)
            {
                int member = slotIds[unitSlot] - 200;
                String skillMsg = new StringBuffer(String.valueOf(Strings.names[member])).append(Strings.battleTexts[22]).append("%n%").toString();
                if (member == 3 && AchievementTable.quests[41].state == 1)
                    skillMsg = new StringBuffer(String.valueOf(Strings.names[4])).append(Strings.battleTexts[22]).append("%n%").toString();

                int anyLevelledUp = 0;
                for (int y = 0; y < CardDatabase.skillIds[member].length; y++)
                {
                    // Rows on lines below 20 reach level 2 at 10 uses and level 3 at 25 uses, both
                    // in one call when uses allow; the message lists the raised skills and is
                    // shown only when one changed.
                    if (CardDatabase.skillIds[member][y] != -1 && CardDatabase.skillLines[member][y] < 20)
                    {
                        int oldLevel = CardDatabase.skillLevels[member][y];
                        if (CardDatabase.skillLevels[member][y] == 1 && CardDatabase.skillUses[member][y] >= 10)
                            CardDatabase.skillLevels[member][y] = 2;
                        if (CardDatabase.skillLevels[member][y] == 2 && CardDatabase.skillUses[member][y] >= 25)
                            CardDatabase.skillLevels[member][y] = 3;

                        if (oldLevel != CardDatabase.skillLevels[member][y])
                        {
                            anyLevelledUp = 1;
                            skillMsg = new StringBuffer(String.valueOf(skillMsg)).append("%c0%").append(Strings.skillNames[CardDatabase.skillIds[member][y]])
                                .append("%c%").append(Strings.battleTexts[13]).append(
                                    CardDatabase.skillLevels[member][y])
                                .append("%n%").toString();
                        }
                    }
                }

                if (anyLevelledUp != 0)
                {
                    dialog.setText(skillMsg);
                    return;
                }
            }
        }

        // 金币
        if (stepCounter == 6)
        {
            stepCounter++;

            int totalGold = 0;
            for (int unitSlot = 0; unitSlot < 3; unitSlot++)
            {
                if (units[unitSlot] != null)
                {
                    if (slotIds[unitSlot] >= 268)
                        totalGold += Codes.monsterRewards[slotIds[unitSlot] - 220][1];
                    else
                        totalGold += Checksum.calcGold(slotIds[unitSlot]);

                    short monsterId = slotIds[unitSlot];
                    // Kill quest 51 on map 15 counts monsters 232 and 234 in flags[81] and
                    // completes at 10, posting progress messages.
                    if (AchievementTable.quests[51].state == 2 && GameScreen.mapId == 15
                            && (monsterId == 232 || monsterId == 234))
                    {
                        AchievementTable.flags[81]++;
                        if (AchievementTable.flags[81] == 10)
                        {
                            GameScreen.addMessage(new StringBuffer(String.valueOf(Strings.questNames[1])).append("K\u1ebft th\u00fac").toString());
                            AchievementTable.quests[51].state = 3;
                            AchievementTable.quests[51].progress = 0;
                        }
                        else
                        {
                            GameScreen.addMessage(new StringBuffer(String.valueOf(Strings.questNames[1])).append(" ")
                                .append(AchievementTable.flags[81]).append("/").append(10).toString());
                        }
                    }
                }
            }
            // With no gold the step falls through to the drops.
            if (totalGold > 0)
            {
                dialog.setText(new StringBuffer(String.valueOf(Strings.battleTexts[14])).append("%n%%c1%")
                    .append(totalGold).append("%c%").toString());
                CardDatabase.gold += totalGold;
                return;
            }
        }

        // 掉落物品
        while (stepCounter == 7 || stepCounter == 8)
        {
            stepCounter++;
            ItemEntry item = null;
            for (int unitSlot = 0; unitSlot < 3; unitSlot++)
            {
                if (units[unitSlot] != null && item == null)
                {
                    if (stepCounter == 8)
                    {
                        // Collection quests below can replace this drop with a quest item while
                        // under their target count.
                        item = Checksum.dropItem(slotIds[unitSlot]);

                        // 任务物品
                        short monsterId = slotIds[unitSlot];
                        // Quest 53: monster 230 drops item 90 until 10 are held; the drop that
                        // makes 10 completes the quest (state 3, progress 0).
                        if (monsterId == 230 && AchievementTable.quests[53].state == 2)
                        {
                            int held;
                            for (held = 0; held < CardDatabase.items.length; held++)
                            {
                                if (CardDatabase.items[held].itemId == 90) break;
                            }
                            if (held == CardDatabase.items.length)
                            {
                                item = new ItemEntry((short) 90, (byte) 1);
                                GameScreen.addMessage(new StringBuffer(String.valueOf(Strings.questNames[3])).append(" ")
                                    .append("1/10").toString());
                            }
                            else if (CardDatabase.items[held].count < 10)
                            {
                                item = new ItemEntry((short) 90, (byte) 1);
                                if (CardDatabase.items[held].count + 1 < 10)
                                {
                                    GameScreen.addMessage(new StringBuffer(String.valueOf(Strings.questNames[3])).append(" ")
                                        .append(CardDatabase.items[held].count + 1).append("/10").toString());
                                }
                                else
                                {
                                    GameScreen.addMessage(new StringBuffer(String.valueOf(Strings.questNames[3])).append("K\u1ebft th\u00fac").toString());
                                    AchievementTable.quests[53].state = 3;
                                    AchievementTable.quests[53].progress = 0;
                                }
                            }
                        }
                        if (monsterId == 228 && AchievementTable.quests[54].state == 2)
                        {
                            int held;
                            for (held = 0; held < CardDatabase.items.length; held++)
                            {
                                if (CardDatabase.items[held].itemId == 91) break;
                            }
                            if (held == CardDatabase.items.length)
                            {
                                item = new ItemEntry((short) 91, (byte) 1);
                                GameScreen.addMessage(new StringBuffer(String.valueOf(Strings.questNames[4])).append(" ")
                                    .append("1/10").toString());
                            }
                            else if (CardDatabase.items[held].count < 10)
                            {
                                item = new ItemEntry((short) 91, (byte) 1);
                                if (CardDatabase.items[held].count + 1 < 10)
                                {
                                    GameScreen.addMessage(new StringBuffer(String.valueOf(Strings.questNames[4])).append(" ")
                                        .append(CardDatabase.items[held].count + 1).append("/10").toString());
                                }
                                else
                                {
                                    GameScreen.addMessage(new StringBuffer(String.valueOf(Strings.questNames[4])).append("K\u1ebft th\u00fac").toString());
                                    AchievementTable.quests[54].state = 3;
                                    AchievementTable.quests[54].progress = 0;
                                }
                            }
                        }
                        // Quest 55 needs two items: monster 233 drops item 88 up to 20 and monster
                        // 237 item 89 up to 2, and finishing either item completes the quest only
                        // when the other is held to its required count.
                        if (monsterId == 233 && AchievementTable.quests[55].state == 2)
                        {
                            int held;
                            for (held = 0; held < CardDatabase.items.length; held++)
                            {
                                if (CardDatabase.items[held].itemId == 88) break;
                            }
                            if (held == CardDatabase.items.length)
                            {
                                item = new ItemEntry((short) 88, (byte) 1);
                                GameScreen.addMessage(new StringBuffer(String.valueOf(Strings.itemNames[AchievementTable.quests[55].requiredItems[0].itemId]))
                                    .append(" ").append("1/20").toString());
                            }
                            else if (CardDatabase.items[held].count < 20)
                            {
                                item = new ItemEntry((short) 88, (byte) 1);
                                if (CardDatabase.items[held].count + 1 < 20)
                                {
                                    GameScreen.addMessage(new StringBuffer(String.valueOf(Strings.itemNames[AchievementTable.quests[55].requiredItems[0].itemId]))
                                        .append(" ").append(CardDatabase.items[held].count + 1).append("/20").toString());
                                }
                                else
                                {
                                    int otherHeld = 0;
                                    for (int p = CardDatabase.items.length - 1; p >= 0; p--)
                                    {
                                        if (ItemEntry.compareById(CardDatabase.items[p], AchievementTable.quests[55].requiredItems[1]) == 0)
                                        {
                                            otherHeld = Math.min(CardDatabase.items[p].count, AchievementTable.quests[55].requiredItems[1].count);
                                            break;
                                        }
                                    }
                                    GameScreen.addMessage(new StringBuffer(String.valueOf(Strings.itemNames[AchievementTable.quests[55].requiredItems[0].itemId]))
                                        .append("K\u1ebft th\u00fac").toString());
                                    if (otherHeld == AchievementTable.quests[55].requiredItems[1].count)
                                    {
                                        AchievementTable.quests[55].state = 3;
                                        AchievementTable.quests[55].progress = 0;
                                        GameScreen.addMessage(new StringBuffer(String.valueOf(Strings.questNames[5])).append("K\u1ebft th\u00fac").toString());
                                    }
                                }
                            }
                        }
                        if (monsterId == 237 && AchievementTable.quests[55].state == 2)
                        {
                            int held;
                            for (held = 0; held < CardDatabase.items.length; held++)
                            {
                                if (CardDatabase.items[held].itemId == 89) break;
                            }
                            if (held == CardDatabase.items.length)
                            {
                                item = new ItemEntry((short) 89, (byte) 1);
                                GameScreen.addMessage(new StringBuffer(String.valueOf(Strings.itemNames[AchievementTable.quests[55].requiredItems[1].itemId]))
                                    .append(" ").append("1/2").toString());
                            }
                            else if (CardDatabase.items[held].count < 2)
                            {
                                item = new ItemEntry((short) 89, (byte) 1);
                                if (CardDatabase.items[held].count + 1 < 2)
                                {
                                    GameScreen.addMessage(new StringBuffer(String.valueOf(Strings.itemNames[AchievementTable.quests[55].requiredItems[1].itemId]))
                                        .append(" ").append(CardDatabase.items[held].count + 1).append("/2").toString());
                                }
                                else
                                {
                                    GameScreen.addMessage(new StringBuffer(String.valueOf(Strings.itemNames[AchievementTable.quests[55].requiredItems[1].itemId]))
                                        .append("K\u1ebft th\u00fac").toString());
                                    int otherHeld = 0;
                                    for (int p = CardDatabase.items.length - 1; p >= 0; p--)
                                    {
                                        if (ItemEntry.compareById(CardDatabase.items[p], AchievementTable.quests[55].requiredItems[0]) == 0)
                                        {
                                            otherHeld = Math.min(CardDatabase.items[p].count, AchievementTable.quests[55].requiredItems[0].count);
                                            break;
                                        }
                                    }
                                    if (otherHeld == AchievementTable.quests[55].requiredItems[0].count)
                                    {
                                        AchievementTable.quests[55].state = 3;
                                        AchievementTable.quests[55].progress = 0;
                                        GameScreen.addMessage(new StringBuffer(String.valueOf(Strings.questNames[5])).append("K\u1ebft th\u00fac").toString());
                                    }
                                }
                            }
                        }
                        // Quest 56: monsters 242 to 244 drop item 82 up to 10.
                        if (monsterId >= 242 && monsterId <= 244 && AchievementTable.quests[56].state == 2)
                        {
                            int held;
                            for (held = 0; held < CardDatabase.items.length; held++)
                            {
                                if (CardDatabase.items[held].itemId == 82) break;
                            }
                            if (held == CardDatabase.items.length)
                            {
                                item = new ItemEntry((short) 82, (byte) 1);
                                GameScreen.addMessage(new StringBuffer(String.valueOf(Strings.itemNames[AchievementTable.quests[56].requiredItems[0].itemId]))
                                    .append(" ").append("1/10").toString());
                            }
                            else if (CardDatabase.items[held].count < 10)
                            {
                                item = new ItemEntry((short) 82, (byte) 1);
                                if (CardDatabase.items[held].count + 1 < 10)
                                {
                                    GameScreen.addMessage(new StringBuffer(String.valueOf(Strings.itemNames[AchievementTable.quests[56].requiredItems[0].itemId]))
                                        .append(" ").append(CardDatabase.items[held].count + 1).append("/10").toString());
                                }
                                else
                                {
                                    GameScreen.addMessage(new StringBuffer(String.valueOf(Strings.questNames[6])).append("K\u1ebft th\u00fac").toString());
                                    AchievementTable.quests[56].state = 3;
                                    AchievementTable.quests[56].progress = 0;
                                }
                            }
                        }
                        // Quest 59: monster 244 drops item 83 once, completing the quest.
                        if (monsterId == 244 && AchievementTable.quests[59].state == 2)
                        {
                            int held;
                            for (held = 0; held < CardDatabase.items.length; held++)
                            {
                                if (CardDatabase.items[held].itemId == 83) break;
                            }
                            if (held == CardDatabase.items.length)
                            {
                                item = new ItemEntry((short) 83, (byte) 1);
                                GameScreen.addMessage(new StringBuffer(String.valueOf(Strings.questNames[9])).append("K\u1ebft th\u00fac").toString());
                                AchievementTable.quests[59].state = 3;
                                AchievementTable.quests[59].progress = 0;
                            }
                        }
                        // Quest 61 pairs item 84 from monsters 249, 251 and 253, up to 20, with
                        // item 85 from monster 255, up to 2, completed when both are held in full.
                        if ((monsterId == 249 || monsterId == 251 || monsterId == 253) && AchievementTable.quests[61].state == 2)
                        {
                            int held;
                            for (held = 0; held < CardDatabase.items.length; held++)
                            {
                                if (CardDatabase.items[held].itemId == 84) break;
                            }
                            if (held == CardDatabase.items.length)
                            {
                                item = new ItemEntry((short) 84, (byte) 1);
                                GameScreen.addMessage(new StringBuffer(String.valueOf(Strings.itemNames[AchievementTable.quests[61].requiredItems[0].itemId]))
                                    .append(" ").append("1/20").toString());
                            }
                            else if (CardDatabase.items[held].count < 20)
                            {
                                item = new ItemEntry((short) 84, (byte) 1);
                                if (CardDatabase.items[held].count + 1 < 20)
                                {
                                    GameScreen.addMessage(new StringBuffer(String.valueOf(Strings.itemNames[AchievementTable.quests[61].requiredItems[0].itemId]))
                                        .append(" ").append(CardDatabase.items[held].count + 1).append("/20").toString());
                                }
                                else
                                {
                                    int otherHeld = 0;
                                    for (int p = CardDatabase.items.length - 1; p >= 0; p--)
                                    {
                                        if (ItemEntry.compareById(CardDatabase.items[p], AchievementTable.quests[61].requiredItems[1]) == 0)
                                        {
                                            otherHeld = Math.min(CardDatabase.items[p].count, AchievementTable.quests[61].requiredItems[1].count);
                                            break;
                                        }
                                    }
                                    GameScreen.addMessage(new StringBuffer(String.valueOf(Strings.itemNames[AchievementTable.quests[61].requiredItems[0].itemId]))
                                        .append("K\u1ebft th\u00fac").toString());
                                    if (otherHeld == AchievementTable.quests[61].requiredItems[1].count)
                                    {
                                        AchievementTable.quests[61].state = 3;
                                        AchievementTable.quests[61].progress = 0;
                                        GameScreen.addMessage(new StringBuffer(String.valueOf(Strings.questNames[11])).append("K\u1ebft th\u00fac").toString());
                                    }
                                }
                            }
                        }
                        if (monsterId == 255 && AchievementTable.quests[61].state == 2)
                        {
                            int held;
                            for (held = 0; held < CardDatabase.items.length; held++)
                            {
                                if (CardDatabase.items[held].itemId == 85) break;
                            }
                            if (held == CardDatabase.items.length)
                            {
                                item = new ItemEntry((short) 85, (byte) 1);
                                GameScreen.addMessage(new StringBuffer(String.valueOf(Strings.itemNames[AchievementTable.quests[61].requiredItems[1].itemId]))
                                    .append(" ").append("1/2").toString());
                            }
                            else if (CardDatabase.items[held].count < 2)
                            {
                                item = new ItemEntry((short) 85, (byte) 1);
                                if (CardDatabase.items[held].count + 1 < 2)
                                {
                                    GameScreen.addMessage(new StringBuffer(String.valueOf(Strings.itemNames[AchievementTable.quests[61].requiredItems[1].itemId]))
                                        .append(" ").append(CardDatabase.items[held].count + 1).append("/2").toString());
                                }
                                else
                                {
                                    GameScreen.addMessage(new StringBuffer(String.valueOf(Strings.itemNames[AchievementTable.quests[61].requiredItems[1].itemId]))
                                        .append("K\u1ebft th\u00fac").toString());
                                    int otherHeld = 0;
                                    for (int p = CardDatabase.items.length - 1; p >= 0; p--)
                                    {
                                        if (ItemEntry.compareById(CardDatabase.items[p], AchievementTable.quests[61].requiredItems[0]) == 0)
                                        {
                                            otherHeld = Math.min(CardDatabase.items[p].count, AchievementTable.quests[61].requiredItems[0].count);
                                            break;
                                        }
                                    }
                                    if (otherHeld == AchievementTable.quests[61].requiredItems[0].count)
                                    {
                                        AchievementTable.quests[61].state = 3;
                                        AchievementTable.quests[61].progress = 0;
                                        GameScreen.addMessage(new StringBuffer(String.valueOf(Strings.questNames[11])).append("K\u1ebft th\u00fac").toString());
                                    }
                                }
                            }
                        }
                        // Quest 65: monster 259 drops item 86; once 10 are held while
                        // requiredItems[1].count is 0, or 20 while it is 1, drops switch to item
                        // 87 up to 2.
                        if (monsterId == 259 && AchievementTable.quests[65].state == 2)
                        {
                            int held;
                            for (held = 0; held < CardDatabase.items.length; held++)
                            {
                                if (CardDatabase.items[held].itemId == 86) break;
                            }
                            if (held == CardDatabase.items.length)
                            {
                                item = new ItemEntry((short) 86, (byte) 1);
                                GameScreen.addMessage(new StringBuffer(String.valueOf(Strings.itemNames[AchievementTable.quests[65].requiredItems[0].itemId]))
                                    .append(" ").append("1/20").toString());
                            }
                            else if ((AchievementTable.quests[65].requiredItems[1].count == 0 && CardDatabase.items[held].count == 10)
                                    || (AchievementTable.quests[65].requiredItems[1].count == 1 && CardDatabase.items[held].count == 20))
                            {
                                int held2;
                                for (held2 = 0; held2 < CardDatabase.items.length; held2++)
                                {
                                    if (CardDatabase.items[held2].itemId == 87) break;
                                }
                                if (held2 == CardDatabase.items.length)
                                {
                                    item = new ItemEntry((short) 87, (byte) 1);
                                    GameScreen.addMessage(new StringBuffer(String.valueOf(Strings.itemNames[AchievementTable.quests[65].requiredItems[1].itemId]))
                                        .append(" ").append("1/2").toString());
                                }
                                else if (CardDatabase.items[held2].count < 2)
                                {
                                    item = new ItemEntry((short) 87, (byte) 1);
                                    if (CardDatabase.items[held2].count + 1 < 2)
                                    {
                                        GameScreen.addMessage(new StringBuffer(String.valueOf(Strings.itemNames[AchievementTable.quests[65].requiredItems[1].itemId]))
                                            .append(" ").append(CardDatabase.items[held2].count + 1).append("/2").toString());
                                    }
                                    else
                                    {
                                        GameScreen.addMessage(new StringBuffer(String.valueOf(Strings.itemNames[AchievementTable.quests[65].requiredItems[1].itemId]))
                                            .append("K\u1ebft th\u00fac").toString());
                                        int otherHeld = 0;
                                        for (int p = CardDatabase.items.length - 1; p >= 0; p--)
                                        {
                                            if (ItemEntry.compareById(CardDatabase.items[p], AchievementTable.quests[65].requiredItems[0]) == 0)
                                            {
                                                otherHeld = Math.min(CardDatabase.items[p].count, AchievementTable.quests[65].requiredItems[0].count);
                                                break;
                                            }
                                        }
                                        if (otherHeld == AchievementTable.quests[65].requiredItems[0].count)
                                        {
                                            AchievementTable.quests[65].state = 3;
                                            AchievementTable.quests[65].progress = 0;
                                            GameScreen.addMessage(new StringBuffer(String.valueOf(Strings.questNames[15])).append("K\u1ebft th\u00fac").toString());
                                        }
                                    }
                                }
                            }
                            else if (CardDatabase.items[held].count < 20)
                            {
                                item = new ItemEntry((short) 86, (byte) 1);
                                if (CardDatabase.items[held].count + 1 < 20)
                                {
                                    GameScreen.addMessage(new StringBuffer(String.valueOf(Strings.itemNames[AchievementTable.quests[65].requiredItems[0].itemId]))
                                        .append(" ").append(CardDatabase.items[held].count + 1).append("/20").toString());
                                }
                                else
                                {
                                    int otherHeld = 0;
                                    for (int p = CardDatabase.items.length - 1; p >= 0; p--)
                                    {
                                        if (ItemEntry.compareById(CardDatabase.items[p], AchievementTable.quests[65].requiredItems[1]) == 0)
                                        {
                                            otherHeld = Math.min(CardDatabase.items[p].count, AchievementTable.quests[65].requiredItems[1].count);
                                            break;
                                        }
                                    }
                                    GameScreen.addMessage(new StringBuffer(String.valueOf(Strings.itemNames[AchievementTable.quests[65].requiredItems[0].itemId]))
                                        .append("K\u1ebft th\u00fac").toString());
                                    if (otherHeld == AchievementTable.quests[65].requiredItems[1].count)
                                    {
                                        AchievementTable.quests[65].state = 3;
                                        AchievementTable.quests[65].progress = 0;
                                        GameScreen.addMessage(new StringBuffer(String.valueOf(Strings.questNames[15])).append("K\u1ebft th\u00fac").toString());
                                    }
                                }
                            }
                        }
                    }
                    else if (stepCounter == 9 && slotIds[unitSlot] >= 268
                            || slotIds[unitSlot] >= 224 && slotIds[unitSlot] <= 227
                            || slotIds[unitSlot] == 232 || slotIds[unitSlot] == 234
                            || slotIds[unitSlot] >= 238 && slotIds[unitSlot] <= 249 || slotIds[unitSlot] == 251 || slotIds[unitSlot] == 253 || slotIds[unitSlot] == 255
                            || slotIds[unitSlot] >= 263 && slotIds[unitSlot] <= 267)
                    {
                        item = Checksum.dropRareItem(slotIds[unitSlot]);
                    }
                    if (item != null)
                        break;
                }
            }

            if (item != null)
            {
                // Normal drops name the item; rare drops put a plus sign and the item's rank
                // before the name.
                if (stepCounter == 8)
                    dialog.setText(new StringBuffer(String.valueOf(Strings.battleTexts[15])).append("%n%%c1%")
                        .append(Strings.itemNames[item.getCategory()])
                        .append("%c%").toString());
                else if (stepCounter == 9)
                    dialog.setText(new StringBuffer(String.valueOf(Strings.battleTexts[16])).append("%n%%c1%+")
                        .append(item.rank)
                        .append(Strings.itemNames[item.getCategory()]).append("%c%").toString());
                // The item enters the inventory as its message is shown.
                CardDatabase.add(item);
                return;
            }
        }

        // 额外掉落
        while (stepCounter == 9 || stepCounter == 10)
        {
            stepCounter++;
            ItemEntry item = null;
            for (int unitSlot = 0; unitSlot < 3; unitSlot++)
            {
                if (units[unitSlot] != null)
                {
                    if (stepCounter == 10)
                    {
                        item = Checksum.dropEpicItem(slotIds[unitSlot]);
                    }
                    else if (stepCounter == 11)
                    {
                        item = Checksum.dropBonusItem();
                    }
                    if (item != null)
                        break;
                }
            }

            if (item != null)
            {
                // battleTexts[17] heads epic drops and [18] bonus drops.
                dialog.setText(new StringBuffer(String.valueOf(
                    Strings.battleTexts[stepCounter == 10 ? 17 : 18])).append("%n%%c1%").append(Strings.itemNames[item.getCategory()])
                    .append("%c%").toString());
                CardDatabase.add(item);
                return;
            }
        }

        // With no reward left the battle exits through state 10.
        if (stepCounter >= 11)
            this.pendingState = 10;
    }
}
