/*
 * Runs the in-game part of the program as a numbered state machine: chunked map loading,
 * exploration, battle, conversation, dialog, NPC menu, main menu, two-option choice, ending and
 * world map. Callers ask for a change by writing nextState, and only enterPendingState commits it,
 * after preparing that state's resources; updateState, paint, handleKey and releaseKey then act on
 * the committed state. Script nodes passed to executeEvent change quests, items, the party, the
 * camera and the requested state. Entities move through moveTowards and are collided pairwise over
 * a depth-sorted list of nearby entities. Requested values below 40 are handed on to
 * Canvas2.nextState.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen
{
  /** State machine: 40=LOADING, 41=EXPLORING, 42=BATTLE, 43=ENDING,
   *  45=EXIT, 46=CONVERSATION, 47=EVENT_WALK, 48=DIALOG, 49=NPC_MENU,
   *  50=MENU, 51=CHOICE, 52=WORLD_MAP            */
  public int state;
  /**
   * Requested state. Only enterPendingState copies it into state; updateState and handleKey
   * forward any value below 40 to Canvas2.nextState and then set this back to state, so codes
   * under 40 never reach the switch in enterPendingState.
   */
  public int nextState;
  /**
   * State that was current before the last commit; the dialog, the menu fade-out, the end of a
   * conversation and the choice screen use it to return to where they came from.
   */
  public int previousState;
  /**
   * Destination chosen by the loader, by the NPC menu service actions and by fade timers;
   * updateState, updateGameplay and updateEventWalk copy it into nextState once their countdown
   * ends.
   */
  private int returnState;

  /** Engine references */
  Canvas2        game             = null;
  /**
   * Main menu screen; state 50 hands painting and keys to it, after this class has set its
   * pendingState and questId.
   */
  GameMenuScreen menuScreen           = null;
  /**
   * Map model holding the entities, waypoints, tile map, effect slots and camera that most methods
   * here index directly.
   */
  GameMap            map                = null;
  /**
   * Kept only so release knows the scripts still need clearing; every scheduler call in this class
   * goes through ScriptScheduler's static methods.
   */
  private ScriptScheduler     scheduler        = null;
  /**
   * Battle scene used while state is 42; several script node types act on it instead of on the map
   * when they run during a battle.
   */
  BattleScene         battle               = null;

  /**
   * Entry point for the next load: 0 after reset, 10 (or 1 for one route) when leaving through the
   * world map, and node.target for a script map change.
   */
  public static int entryPoint;
  /**
   * Map the loader opens at load step 0; it is copied into mapId when loading finishes, and
   * updateNpcIndicators looks NPCs up by it.
   */
  public static byte nextMapId;
  /** Map ID of the loaded map */
  public static byte mapId;

  /** Indices of entities near the screen, depth-sorted */
  private int[] visibleSprites;
  /**
   * Number of valid leading entries in visibleSprites. refreshVisibleList fills that array with
   * indices of entities within one screen of the view and sorts it so index 0 holds the highest
   * depth (largest y on ties); loops that run from the end therefore paint back to front.
   */
  private int   visibleCount;

  /** Recent directional presses for movement */
  public byte[] moveHistory;

  /** Chunked loading cursor: 0 = init, 1..loadCount+1 = chunks, then sprite list, camera, NPC indicators, finish */
  private int loadStep;

  /** Dialog window geometry */
  private int dialogX, dialogY, dialogWidth, dialogHeight;

  /**
   * Index into Checksum.conversations of the conversation shown in state 46.
   */
  private int conversation;
  /**
   * Script scheduler slot to advance when the conversation ends; -1 when it was started from the
   * NPC menu or by an NPC interaction, which endConversation's 0..31 range check then skips.
   */
  private int resumeSlot;
  private int mapOffsetX;
  /**
   * Top edge of the conversation panel: 320 minus panelHeight.
   */
  private int bottomY;
  /**
   * Width of the conversation panel; the text painter gets 8 pixels less for margins.
   */
  private int viewWidth;
  /**
   * Conversation panel height: two text rows plus 10 pixels.
   */
  private int panelHeight;
  /**
   * Whether the current conversation page is shown in full. The first action press sets it and the
   * second moves to the next page; paint also stores the text painter's return value here.
   */
  private boolean pageShown;

  /**
   * Position inside the current conversation; each entry of Checksum.conversations[conversation]
   * is a pair of portrait side and index into Strings.dialogLines.
   */
  private int conversationLine;

  /**
   * Rows from Checksum.npcMenu. Element 0 holds the row count used for wraparound; later elements
   * hold ids, quest ids from 50 (named by questNames[id - 50]) and service ids from 115.
   */
  private int[] npcMenuRows;
  /**
   * Highlighted NPC menu row. It is kept when state 49 is re-entered from the menu (state 50) and
   * reset to 0 on any other entry.
   */
  private int selectedIndex;
  /**
   * Entity index of the NPC being served; updateRoamingEntities keeps that entity from wandering
   * off while it is served.
   */
  private int targetEntity;
  /**
   * Id, not index, of the NPC being served; together with mapId it keys Checksum's menu and
   * conversation lookups.
   */
  public  short npcId;
  /**
   * Id under the NPC menu cursor; -1 for the talk row.
   */
  private int selectedTarget;
  /**
   * 1 when the NPC's sprite is 101: no talk row is added and ids are read one slot further on. 0
   * otherwise.
   */
  private byte choiceMode;

  /**
   * Chunk argument for map.preload; reset sets it to 60.
   */
  private static int preloadChunk;
  /**
   * Set true at load step 0, right before the check that calls map.preload.
   */
  private static boolean preloadInChunks;

  /**
   * Frames of screen shake left; script node -12 sets 15.
   */
  public static int shakeTimer;
  /**
   * Horizontal pixel offset added to the camera while shaking: 2 - ((frameCounter & 1) << 2)
   * alternates between 2 and -2, and entities also shift vertically by half of it.
   */
  public static int shakeOffset;

  /** Floating messages */
  private static String[] messages;
  /**
   * Countdowns for the five floating message slots; 0 marks a free slot. paintMessages decrements
   * them, so a message's lifetime is counted in painted frames.
   */
  private static byte[] messageTimers;
  /**
   * Text for dialog state 48 and choice state 51; the %n%, %c1% and %c% markers the builders below
   * put in are passed through to the text painter.
   */
  public String message;

  /**
   * True for one exploration frame after the action key: key 5 and script node -31 set it, and
   * updateGameplay clears it at the end of its frame, after collisions have read it.
   */
  public static boolean actionPressed;

  /**
   * Boss identifier for the next battle, set by script node -32 and cleared at load step 0.
   */
  public byte pendingBoss;

  /**
   * Frames left before timedQuestId is abandoned; completeQuest clears both when that quest is
   * handed in.
   */
  private int questTimer;
  /**
   * Quest abandoned when questTimer runs out; -1 for none.
   */
  private int timedQuestId;

  /** Fade to and from a colour */
  private byte flashMode;
  /**
   * Colour of the full-screen flash. flashMode, declared just above, is 1 while the screen is
   * clear and 2 while it is covered; script node -19 switches between them.
   */
  private int flashColor;
  /**
   * Fade progress, moved one step toward 0 each frame: 7 fades into flashColor and -7 fades back
   * out.
   */
  private int flashTimer;

  /**
   * ImageBank handles, -1 while not loaded. Those set by loadImages are freed in release, the
   * world-map ones at the next load, and the ending one in release.
   */
  private int miniMapImage = -1;
  private int miniMapIconImage = -1;
  private int questImage = -1;
  public int uiImage = -1;
  public int menu1Image = -1;
  public int menu3Image = -1;
  public int menu5Image = -1;
  public int menu12Image = -1;
  public int menu2Image = -1;
  public int menu7Image = -1;
  public int menu8Image = -1;
  public int menu14Image = -1;
  public int menu6Image = -1;
  public int menu16Image = -1;
  public int menu17Image = -1;
  public int menu4Image = -1;
  public int menu9Image = -1;
  public int menu10Image = -1;
  public int menu11Image = -1;
  public int menu15Image = -1;
  public int menu13Image = -1;
  private int mainMenu4Image = -1;
  private int cloudImage = -1;
  private int bigMapImage = -1;
  private int bigMapCursorImage = -1;
  private int bigMapMarkerImage = -1;
  private int endImage = -1;
  /**
   * Collision box of the moving entity taken at the start of moveTowards and handed to each
   * map.moveStep call for that move.
   */
  private int[] lastCollisionBox;
  /**
   * Axis steps chosen by moveTowards; its final checks read them to report whether the axis that
   * should have moved was blocked.
   */
  private int moveX, moveY;
  /**
   * Column widths passed to the list menu: one column, four rows wide minus two paddings.
   */
  private int[] menuColumnWidths;
  /**
   * Next party slot whose level-up notice handleDialogKey shows; 4 means no notices are left.
   */
  public byte levelUpCursor;

  /**
   * Which two-option prompt state 51 shows: it picks the row of optionTable and, for 6, the
   * loading-frame background instead of the world.
   */
  public static byte menuChoice;
  /**
   * Highlighted option in state 51, 0 or 1.
   */
  public byte optionCursor;
  /**
   * Option code taken from optionTable in state 51, or left set across a conversation so
   * endConversation runs a follow-up for 1, 2 or 3; -1 once handled.
   */
  public static byte pendingAction;
  /**
   * True only on map 11; the cloud image is drawn behind the tiles and layer 0 is loaded with
   * false.
   */
  private boolean cloudVisible;
  /**
   * When set, paint covers one frame in white and clears it.
   */
  public static boolean screenFlash;
  /**
   * While true, touching a kind 1 entity pays gold instead of starting a battle, and effect 163 is
   * drawn on the player; key 14 turns it off and the choice screen turns it on, spending one of
   * pendingCount.
   */
  public boolean talking;
  /**
   * Remaining uses of the talking mode; story event 4 sets 3 and each activation through the
   * choice screen takes one.
   */
  public byte pendingCount;
  /**
   * Set by script node -41; walking entities then use animation 40 and finish waypoint paths in
   * state 12 instead of 2.
   */
  private boolean skipDialogue;
  /**
   * Player position to restore after the next load; savedX of -1 means there is none.
   */
  public int savedX;
  public int savedY;
  /**
   * Experience multiplier paid out by NPC service 115 or on leaving the NPC menu: each unit is
   * worth 100000 experience for every party member below level 60.
   */
  public short goldBonus;
  public byte flagT;
  public boolean flagU;
  /**
   * Written to the save record.
   */
  public short monstersDefeated;
  /**
   * 0 until the 80000 gold toll has been paid; checked by script node -43.
   */
  public byte tollPaid;

  /**
   * Animation numbers for conversation portraits; the alternate one is used for a fixed set of
   * dialog lines.
   */
  private int portraitAnim = 1;
  private int portraitAltAnim = 2;

  /**
   * One row per menuChoice: the option codes of the upper and lower row in state 51. The code
   * minus 1 indexes Strings.menuRows; 3 runs the choice's own action, 4 returns, 5 selects overlay
   * 5 and 6 starts the ending.
   */
  private byte[][] optionTable =
  {
    {3, 4}, {3, 4}, {3, 4}, {3, 4}, {3, 4}, {3, 4}, {5, 6}
  };

  /**
   * World-map point under the cursor; indexes Codes.bigMapPoints and Strings.mapNames.
   */
  private byte bigMapCursorIndex;
  /**
   * Which world-map points the cursor may visit; script node -28 fills it from the current map and
   * quest states.
   */
  private boolean[] bigMapOpen = new boolean[Codes.bigMapPoints.length];

  /**
   * Builds the helpers once; reset has to run before the first frame, since moveHistory and the
   * message arrays are created there.
   */
  public GameScreen(Canvas2 game)
  {
    /** Create the sub-managers. */
    this.game = game;
    scheduler = new ScriptScheduler(this);
    menuScreen  = new GameMenuScreen(this);
    map       = new GameMap();
    battle      = new BattleScene(this);
    // Card data is set up once here; release frees it again.
    CardDatabase.init();
  }

  /** Reset all state for a new game. */
  public final void reset()
  {
    // state -1 differs from every real state, so the next enterPendingState commits; nextState is
    // overwritten with 40 at the end.
    previousState = -1;
    state = -1;
    nextState = 41;

    // Four empty slots (-1): no direction held.
    moveHistory = new byte[4];
    for (int i = 3; i >= 0; i--)
      moveHistory[i] = -1;

    shakeTimer    = 0;
    shakeOffset    = 0;

    // Dialog window geometry
    dialogWidth   = 208;
    dialogHeight  = 160;
    dialogX        = (240 - dialogWidth) >> 1;
    dialogY        = (320 - dialogHeight) >> 1;

    conversation    = 0;
    resumeSlot     = 0;

    conversationLine = 0;

    viewWidth     = 240;
    // With a row height of 20 this gives 50, which puts the panel top at 320 - 50 = 270.
    panelHeight   = (Canvas2.rowHeight << 1) + 10;
    mapOffsetX    = 0;
    bottomY        = 320 - panelHeight;

    visibleSprites  = null;
    visibleCount  = 0;

    questTimer     = 0;
    timedQuestId         = -1;
    loadStep        = 0;

    // Five message slots, all free since the timers start at 0.
    messages    = new String[5];
    messageTimers    = new byte[5];
    message  = null;
    actionPressed  = false;
    npcMenuRows       = null;

    selectedIndex        = 0;
    targetEntity         = 0;
    npcId             = 0;
    selectedTarget       = 0;

    // Evaluates to 60.
    preloadChunk        = Math.min(60, 80);

    // Reset map sub-system
    map.playerIndex = -1;
    map.entityCount            = 0;

    // Each entity slot is cleared before the array itself is dropped.
    for (int i = map.entities != null ? map.entities.length - 1 : -1; i >= 0; i--)
      map.entities[i] = null;

    map.entities    = null;
    map.tileMap = null;
    map.effects    = null;
    map.waypointCount  = 0;
    map.waypoints       = null;

    AchievementTable.reset();
    // Handles are loaded again for each new game; release frees them.
    loadImages();
    // mapId stays -1 until loading finishes; nextMapId 1 is the first map loaded.
    mapId     = -1;

    nextMapId     = 1;
    entryPoint    = 0;
    talking            = false;
    pendingCount       = 0;
    goldBonus          = 0;
    flagT             = 0;
    tollPaid             = 0;

    if (Canvas2.loadingSave)
      entryPoint = 0;

    // The next enterPendingState enters loading state 40, which loads map 1.
    nextState = 40;
  }

  /** Release all resources and null references for GC. */
  public final void release()
  {
    // endImage is only loaded on entering the ending, so it is freed only when present; the
    // handles below are freed unconditionally because loadImages sets each of them.
    if (endImage >= 0)
      ImageBank.releaseImage(endImage);

    ImageBank.releaseImage(miniMapImage);
    ImageBank.releaseImage(miniMapIconImage);
    ImageBank.releaseImage(questImage);
    ImageBank.releaseImage(uiImage);
    ImageBank.releaseImage(menu1Image);
    ImageBank.releaseImage(menu3Image);
    ImageBank.releaseImage(menu5Image);
    ImageBank.releaseImage(menu12Image);
    ImageBank.releaseImage(menu2Image);
    ImageBank.releaseImage(menu7Image);
    ImageBank.releaseImage(menu8Image);
    ImageBank.releaseImage(menu14Image);
    ImageBank.releaseImage(menu6Image);
    ImageBank.releaseImage(menu16Image);
    ImageBank.releaseImage(menu17Image);
    ImageBank.releaseImage(menu4Image);
    ImageBank.releaseImage(menu9Image);
    ImageBank.releaseImage(menu10Image);
    ImageBank.releaseImage(menu11Image);
    ImageBank.releaseImage(menu15Image);
    ImageBank.releaseImage(menu13Image);
    ImageBank.releaseImage(mainMenu4Image);
    miniMapImage = -1;
    miniMapIconImage = -1;
    questImage = -1;
    uiImage = -1;
    menu1Image = -1;
    menu3Image = -1;
    menu5Image = -1;
    menu12Image = -1;
    menu2Image = -1;
    menu7Image = -1;
    menu8Image = -1;
    menu14Image = -1;
    menu6Image = -1;
    menu16Image = -1;
    menu17Image = -1;
    menu4Image = -1;
    menu9Image = -1;
    menu10Image = -1;
    menu11Image = -1;
    menu15Image = -1;
    menu13Image = -1;
    mainMenu4Image = -1;
    endImage = -1;

    if (cloudImage >= 0)
    {
      ImageBank.releaseImage(cloudImage);
      cloudImage = -1;
    }

    // The loading artwork belongs to Canvas2 and is kept across loads; resetting the handles to -1
    // makes the next entry into state 40 load it again.
    ImageBank.releaseImage(Canvas2.loadingImage);
    ImageBank.releaseImage(Canvas2.loadingFrameImage);
    Canvas2.loadingImage  = -1;
    Canvas2.loadingFrameImage = -1;

    // Queued releases are applied here in one pass.
    ImageBank.flushReleases();

    CardDatabase.release();

    // map is set to null here; updateState and paint index map directly, so neither may run after
    // release.
    if (map != null)
    {
      map.release();
      map = null;
    }

    if (scheduler != null)
    {
      ScriptScheduler.clearScripts();
      scheduler = null;
    }

    if (menuScreen != null)
      menuScreen.releaseResources();
  }

  /**
   * Loads the HUD and menu artwork into ImageBank handles and registers all but the first three
   * with Canvas2.resourceLoader; reset calls it for each new game.
   */
  public final void loadImages()
  {
    miniMapImage = ImageBank.loadImage("miniMap");
    miniMapIconImage = ImageBank.loadImage("miniMapIcon");
    questImage = ImageBank.loadImage("renwu");
    uiImage = ImageBank.loadImage("ui");
    Canvas2.resourceLoader.register(uiImage);
    menu1Image = ImageBank.loadImage("menu_1");
    Canvas2.resourceLoader.register(menu1Image);
    menu3Image = ImageBank.loadImage("menu_3");
    Canvas2.resourceLoader.register(menu3Image);
    menu5Image = ImageBank.loadImage("menu_5");
    Canvas2.resourceLoader.register(menu5Image);
    menu12Image = ImageBank.loadImage("menu_12");
    Canvas2.resourceLoader.register(menu12Image);
    menu2Image = ImageBank.loadImage("menu_2");
    Canvas2.resourceLoader.register(menu2Image);
    menu7Image = ImageBank.loadImage("menu_7");
    Canvas2.resourceLoader.register(menu7Image);
    menu8Image = ImageBank.loadImage("menu_8");
    Canvas2.resourceLoader.register(menu8Image);
    menu14Image = ImageBank.loadImage("menu_14");
    Canvas2.resourceLoader.register(menu14Image);
    menu6Image = ImageBank.loadImage("menu_6");
    Canvas2.resourceLoader.register(menu6Image);
    menu16Image = ImageBank.loadImage("menu_16");
    Canvas2.resourceLoader.register(menu16Image);
    menu17Image = ImageBank.loadImage("menu_17");
    Canvas2.resourceLoader.register(menu17Image);
    menu4Image = ImageBank.loadImage("menu_4");
    Canvas2.resourceLoader.register(menu4Image);
    menu9Image = ImageBank.loadImage("menu_9");
    Canvas2.resourceLoader.register(menu9Image);
    menu10Image = ImageBank.loadImage("menu_10");
    Canvas2.resourceLoader.register(menu10Image);
    menu11Image = ImageBank.loadImage("menu_11");
    Canvas2.resourceLoader.register(menu11Image);
    menu15Image = ImageBank.loadImage("menu_15");
    Canvas2.resourceLoader.register(menu15Image);
    menu13Image = ImageBank.loadImage("menu_13");
    Canvas2.resourceLoader.register(menu13Image);
    mainMenu4Image = ImageBank.loadImage("zhucaidan4");
    Canvas2.resourceLoader.register(mainMenu4Image);
  }

  /**
   * Commits the requested state after setting up what it needs, then records the old one in
   * previousState. Returns at once when nothing is pending.
   */
  public final void enterPendingState()
  {
    // Called when nextState != state. Initialize resources for the new state.
    if (nextState == state)
      return;

    // Held directions are dropped on every change, so a key held across a state change does not
    // keep the player walking afterwards.
    for (int i = 3; i >= 0; i--)
      moveHistory[i] = -1;

    switch (nextState)
    {
    // Loading: stateTimer 7 starts the fade-out run by updateState, and loadStep 0 restarts the
    // chunked loader.
    case 40:
      Canvas2.stateTimer = 7;
      loadStep = 0;

      // The loading artwork is loaded once and reused by later loads; release resets these
      // handles.
      if (Canvas2.loadingImage == -1)
      {
        Canvas2.loadingImage = ImageBank.loadImage("loading1");
        Canvas2.resourceLoader.register(Canvas2.loadingImage);
        Canvas2.loadingFrameImage = ImageBank.loadImage("loading3");
        Canvas2.resourceLoader.register(Canvas2.loadingFrameImage);
      }

      break;

    case 41:
      // leaveBattle is paired with the enterBattle call made when state 42 was entered.
      if (state == 42)
        map.leaveBattle();

      // The menu screen's resources are released on each return to exploration.
      menuScreen.releaseResources();
      break;

    case 42:
      // The map is told first, then the battle is reset and picks up any battle.pendingState
      // already set.
      map.enterBattle();
      battle.reset();
      battle.applyPendingState();
      break;

    case 43:
      // Ending artwork; updateState counts stateTimer from 0 to 20 before opening the menu.
      endImage = ImageBank.loadImage("end");
      Canvas2.resourceLoader.register(endImage);
      Canvas2.stateTimer = 0;
      break;

    case 46:
      // Conversation text is drawn in black, inset 4 pixels on each side of the bottom panel; the
      // first line's text and portrait are set up right away.
      Canvas2.textPainter.setFont(Canvas2.font);
      Canvas2.textPainter.setSize(viewWidth - 8, panelHeight - 8);
      Canvas2.textPainter.setColor(0);
      game.pageIndex = 0;

      conversationLine = 0;
      pageShown     = false;

      // Entry [1] of a conversation line indexes Strings.dialogLines, and entry [0] chooses the
      // portrait side.
      Canvas2.textPainter.setText(Strings.dialogLines[Checksum.conversations[conversation][conversationLine][1]]);

      showPortrait(Checksum.conversations[conversation][conversationLine][0],
                         Checksum.conversations[conversation][conversationLine][1]);
      break;

    case 47:
      // Slots entityCount to entityCount + 9 are the extra entries beyond the map's own entities,
      // the same ones visibleSprites has room for; each is set to state 0 before the event walk
      // starts.
      for (int i = map.entityCount; i < map.entityCount + 10; i++)
        setCharacterState(i, (byte) 0);

      break;

    case 48:
      // Dialog text area is the window less 8 pixels on each side, drawn in white.
      game.pageIndex = 0;

      Canvas2.textPainter.setSize(dialogWidth - 16, dialogHeight - 16);
      Canvas2.textPainter.setFont(Canvas2.font);
      Canvas2.textPainter.setText(message);
      Canvas2.textPainter.setColor(0xffffff);
      break;

    case 49:
      // Coming back from the menu re-reads the rows and keeps the cursor; any other entry starts
      // at the top row.
      if (state == 50)
        npcMenuRows = Checksum.npcMenu(mapId, npcId);
      else
        selectedIndex = 0;

      // One label array is filled and handed to addRow for each row in turn.
      String[] labels = new String[1];

      menuColumnWidths = new int[1];
      // e.g. row height 20 and padding 4 give 80 - 8 = 72 pixels.
      menuColumnWidths[0] = (Canvas2.rowHeight << 2) - (Canvas2.padding << 1);

      Canvas2.listMenu.configure(Canvas2.rowHeight << 2,
                       npcMenuRows[0] * Canvas2.rowHeight,
                       Canvas2.font, menuColumnWidths[0], Canvas2.rowHeight, 0, menuColumnWidths);

      // Sprite 101 NPCs get no talk row, and their selectedTarget is read one slot further on.
      if (map.entities[targetEntity].spriteId == 101)
      {
        choiceMode = 1;
        selectedTarget = npcMenuRows[selectedIndex + 1];
      }
      else
      {
        choiceMode = 0;
        selectedTarget = -1;

        labels[0] = "Tr\u00f2 chuy\u1ec7n";
        // The talk row is added as row 0, ahead of the quest rows.
        Canvas2.listMenu.addRow(0, labels);
      }

      if (choiceMode == 0)
        selectedTarget = npcMenuRows[selectedIndex];

      // One row per id after element 0, named from quest 50 on. A row gets the suffix when its
      // quest is in state 3, or in state 2 with the required items held.
      for (int i = 1; i < npcMenuRows[0]; i++)
      {
        labels[0] = Strings.questNames[npcMenuRows[i]-50];

        if (((AchievementTable.quests[npcMenuRows[i]].state == 2)
             && AchievementTable.hasRequiredItems(npcMenuRows[i]))
            || (AchievementTable.quests[npcMenuRows[i]].state == 3))
          labels[0] = labels[0] + "(K\u1ebft th\u00fac)";

        Canvas2.listMenu.addRow(i, labels);
      }

      break;

    case 50:
      // The menu screen applies its own pendingState, set by whoever requested state 50.
      menuScreen.commitState();
      break;

    case 51:
      game.pageIndex = 0;

      // Text area 30 pixels narrower than the window and half its inner height, leaving the lower
      // part for the two option rows.
      Canvas2.textPainter.setSize(dialogWidth - 30, (dialogHeight - 16) >> 1);
      Canvas2.textPainter.setFont(Canvas2.font);
      Canvas2.textPainter.setText(message);
      Canvas2.textPainter.setColor(0xffffff);
      break;

    case 52:
      // World-map images stay loaded until the next load step 0 frees them.
      bigMapImage = ImageBank.loadImage("bigmap");
      Canvas2.resourceLoader.register(bigMapImage);
      bigMapCursorImage = ImageBank.loadImage("bigmap_2");
      Canvas2.resourceLoader.register(bigMapCursorImage);
      bigMapMarkerImage = ImageBank.loadImage("bigmap_3");
      Canvas2.resourceLoader.register(bigMapMarkerImage);
      break;
    }

    // previousState takes the old value before state changes, so the new state can later return to
    // it.
    previousState = state;
    state          = nextState;
  }

  /**
   * Advances the current state by one frame; state changes are only requested here and are
   * committed by the next enterPendingState.
   */
  public final void updateState()
  {
    // flashTimer moves one step toward 0 per frame, so 7 or -7 reaches 0 after seven frames.
    if (flashTimer > 0)
      flashTimer--;
    else if (flashTimer < 0)
      flashTimer++;

    switch (state)
    {
    case 40:
      Canvas2.controlSound((byte) 1);

      // Loading runs in three phases by the sign of stateTimer: a positive value counts the
      // fade-out down, zero performs one load step per frame, and a negative value counts the
      // fade-in up.
      if (Canvas2.stateTimer > 0)
      {
        Canvas2.stateTimer--;
      }
      else if (Canvas2.stateTimer == 0)
      {
        // Shake and flash are reset on every loading frame, so flashMode can only be 2 at the last
        // step if a script started during the load has set it.
        shakeTimer        = 0;
        shakeOffset        = 0;
        flashMode           = 1;
        flashColor          = 0x000000;
        flashTimer         = 0;
        GameMap m  = map;

        // Step 0 clears per-map flags, frees the world-map images, resets the script slots, then
        // loads the map and its first layer.
        if (loadStep == 0)
        {
          pendingBoss   = 0;
          talking       = false;
          skipDialogue = false;
          screenFlash  = false;

          if (bigMapImage >= 0)
          {
            ImageBank.releaseImage(bigMapImage);
            ImageBank.releaseImage(bigMapCursorImage);
            ImageBank.releaseImage(bigMapMarkerImage);
            bigMapImage = -1;
            bigMapCursorImage = -1;
            bigMapMarkerImage = -1;
            ImageBank.flushReleases();
          }

          ScriptScheduler.initSlots();

          preloadInChunks = true;
          // Maps are loaded by the decimal text of their id, e.g. map 12 as "12".
          m.loadMap(String.valueOf(nextMapId));

          // loadSong(-1) keeps or replaces the player before playMapMusic picks this map's track
          // at the last step.
          loadSong(-1);

          // Only map 11 shows the cloud layer; its image is loaded or freed to match.
          if (nextMapId == 11)
            cloudVisible = true;
          else
            cloudVisible = false;

          if (cloudVisible)
          {
            if (cloudImage == -1)
            {
              cloudImage = ImageBank.loadImage("yun");
              Canvas2.resourceLoader.register(cloudImage);
            }
          }
          else if (cloudImage != -1)
          {
            ImageBank.releaseImage(cloudImage);
            ImageBank.flushReleases();
            cloudImage = -1;
          }

          // Layer 0 is loaded with the negation of cloudVisible as its flag.
          m.loadLayer(0, !cloudVisible);

          if (preloadInChunks)
            m.preload(preloadChunk);

          loadStep = 1;
        }
        else if (loadStep <= m.loadCount + 1)
        {
          // Steps 1 to loadCount + 1 load chunks 0 to loadCount, one per frame, which paint shows
          // as the progress bar.
          m.loadChunk(loadStep - 1);
          loadStep++;
        }
        else if (loadStep == m.loadCount + 2)
        {
          // Room for the map's entities plus the 10 extra slots that refreshVisibleList scans.
          visibleSprites = new int[map.entityCount + 10];
          loadStep++;
        }
        else if (loadStep == m.loadCount + 3)
        {
          m.camera.reset();
          loadStep++;
        }
        else if (loadStep == m.loadCount + 4)
        {
          // introDone asks for the card data to be reloaded once; clearing it makes later loads
          // skip the reload.
          if (game.introDone)
          {
            CardDatabase.reload();
            game.introDone = false;
          }

          updateNpcIndicators();
          loadStep++;
        }
        else if (loadStep == m.loadCount + 5)
        {
          // If processScripts reports a running script, the map opens in event walk (47),
          // otherwise in exploration (41).
          if (ScriptScheduler.processScripts())
            returnState = 47;
          else
            returnState = 41;

          // A script that covered the screen (flashMode 2) moves on at once; otherwise stateTimer
          // -7 starts the fade-in handled below.
          if (flashMode == 2)
          {
            flashTimer        = 0;
            nextState          = returnState;
          }
          else
            Canvas2.stateTimer = -7;

          // mapId changes only now, so scripts processed just above still see the previous map's
          // id.
          mapId = nextMapId;

          // Restores the kept player position and centres the camera on it; savedX -1 then marks
          // it as used.
          if (savedX != -1)
          {
            map.entities[map.playerIndex].x = savedX;
            map.entities[map.playerIndex].y = savedY;
            m.camera.focus(map.playerIndex);
            savedX = -1;
            savedX   = -1;
          }

          // The visible list is built first, because collisions only look at listed entities.
          refreshVisibleList();
          resolveCollisions();

          playMapMusic(mapId);
        }
      }
      else if (Canvas2.stateTimer < 0)
      {
        // -7 counts up one per frame; at -1, six frames later, returnState is committed.
        if (++Canvas2.stateTimer == -1)
          nextState = returnState;
      }

      break;

    case 41:
      updateGameplay();
      break;

    case 42:
      Canvas2.controlSound((byte) 1);

      battle.applyPendingState();
      battle.update();

      break;

    case 43:
      // Ending art shows for 20 frames, then the menu opens in sub-state 12 with no quest
      // selected.
      if (Canvas2.stateTimer < 20)
        Canvas2.stateTimer++;
      else
      {
        Canvas2.stateTimer  = 0;
        menuScreen.pendingState = 12;
        nextState           = 50;
        menuScreen.questId = (short) -1;
      }

      break;

    case 45:
      // Leaves the game view: Canvas2 gets -5 as its next state.
      Canvas2.gameActive = false;
      Canvas2.nextState     = -5;
      break;

    case 46:
      updateConversation();
      break;

    case 47:
      updateEventWalk();
      break;

    case 48:
      Canvas2.controlSound((byte) 1);

      updateRoamingEntities();
      updateSprites();

      break;

    case 49:
      Canvas2.controlSound((byte) 1);
      break;

    case 50:
      Canvas2.controlSound((byte) 1);

      // A positive menu timer counts down; a negative one counts up and returns to previousState
      // when it reaches -1.
      if (Canvas2.stateTimer > 0)
        Canvas2.stateTimer--;
      else if (Canvas2.stateTimer < 0)
        if (++Canvas2.stateTimer == -1)
          nextState = previousState;

      break;

    case 51:
      Canvas2.controlSound((byte) 1);

      updateSprites();

      break;
    }

    // Codes below 40 belong to Canvas2; they are forwarded and nextState is reset so
    // enterPendingState sees nothing pending.
    if (nextState < 40)
    {
      Canvas2.nextState = nextState;
      nextState          = state;
    }
  }

  /**
   * Draws the current state; world-based states paint the map first and lay their panels over it.
   */
  public final void paint(Graphics graphics)
  {
    switch (state)
    {
    case 40:
      // Fading out before the load, with stateTimer as the fade amount.
      if (Canvas2.stateTimer > 0)
        DrawUtil.drawFade(graphics, 0, 0, 240, 320, 0x000000, Canvas2.stateTimer);
      else if (Canvas2.stateTimer == 0)
      {
        // Loading progress bar framed by the loading artwork
        int total = map.loadCount + 5;
        Image loadingImage = ImageBank.images[Canvas2.loadingImage];
        Image borderImage = ImageBank.images[Canvas2.loadingFrameImage];

        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0xff0007);
        // Progress bar: e.g. loadCount 10 gives total 15, and at loadStep 6 the bar is 6 * 240 /
        // 15 = 96 pixels wide.
        graphics.fillRect(0, 0, loadStep * 240 / total, 320);
        graphics.setColor(0x332211);

        // The artwork is centred; the four rectangles after it cover everything outside it in the
        // fill colour just set, so the bar only shows behind the artwork.
        int imageX = (240 - loadingImage.getWidth()) >> 1;
        int imageY = (320 - loadingImage.getHeight()) >> 1;

        graphics.drawImage(loadingImage, imageX, imageY, 0);
        graphics.fillRect(0, 0, 240, imageY);
        graphics.fillRect(0, 320 - imageY + 2, 240, imageY - 2);
        graphics.fillRect(0, 0, imageX, 320 - imageY - 1);
        graphics.fillRect(240 - imageX - 1, 0, imageX + 2, 320 - imageY - 1);

        // One tile more than fits, so the border spans the full 240 pixels; e.g. 50-pixel tiles
        // give 240 / 50 + 1 = 5.
        int tiles = 240 / borderImage.getWidth() + 1;

        for (int i = 0; i < tiles; i++)
        {
          graphics.drawImage(borderImage, i * borderImage.getWidth(), 0, 0);
          graphics.drawImage(borderImage, i * borderImage.getWidth(), 320 - borderImage.getHeight(), 0);
        }
      }
      else if (Canvas2.stateTimer < 0)
      {
        // Fade-in over the freshly loaded world.
        paintWorld(graphics);
        DrawUtil.drawFade(graphics, 0, 0, 240, 320, 0x000000, Canvas2.stateTimer);
      }

      break;

    case 41:
      // Nothing is drawn for exploration while a state change is pending.
      if (nextState == 41)
      {
        paintWorld(graphics);

        if (nextState == 41)
          paintMessages(graphics);

        // Once quest 5 reaches state 4, a label at the bottom shows whether the talking mode is
        // on.
        if (AchievementTable.quests[5].state == 4)
        {
          graphics.setClip(0, 0, 240, 320);
          graphics.setColor(0xffffff);
          graphics.drawString(Strings.labels[talking ? 6 : 5], 120, 320, Graphics.BOTTOM | Graphics.HCENTER);
        }

        // The bottom artwork is drawn twice through clips: its left half at the left screen edge
        // and its right half at the right edge, leaving the middle clear.
        graphics.setClip(0, (320 - ImageBank.images[mainMenu4Image].getHeight()),
                         (ImageBank.images[mainMenu4Image].getWidth() >> 1),
                         (ImageBank.images[mainMenu4Image].getHeight()));
        graphics.drawImage(ImageBank.images[mainMenu4Image], 0, (320 - ImageBank.images[mainMenu4Image].getHeight()), 0);
        graphics.setClip((240 - (ImageBank.images[mainMenu4Image].getWidth() >> 1)),
                         (320 - ImageBank.images[mainMenu4Image].getHeight()),
                         (ImageBank.images[mainMenu4Image].getWidth() >> 1),
                         (ImageBank.images[mainMenu4Image].getHeight()));
        graphics.drawImage(ImageBank.images[mainMenu4Image], 240 - ImageBank.images[mainMenu4Image].getWidth(), (320 - ImageBank.images[mainMenu4Image].getHeight()), 0);

        // Any fade still running from the loader or a timer.
        if (Canvas2.stateTimer != 0)
          DrawUtil.drawFade(graphics, 0, 0, 240, 320, 0x000000, Canvas2.stateTimer);
      }

      break;

    case 42:
      battle.paint(graphics);
      break;

    case 43:
      DrawUtil.drawBackground(graphics, "", ImageBank.images[Canvas2.loadingFrameImage]);
      graphics.setClip(0, 0, 240, 320);
      graphics.drawImage(ImageBank.images[endImage],
                        ((240 - ImageBank.images[endImage].getWidth()) >> 1),
                        ((320 - ImageBank.images[endImage].getHeight()) >> 1),
                        0);
      break;

    case 45:
      graphics.setColor(0x000000);
      graphics.fillRect(0, 0, 240, 320);
      break;

    case 46:
      // Covered screen (flashMode 2, fade finished): the text is drawn centred on the flash colour
      // instead of in the panel.
      if ((flashTimer == 0) && (flashMode == 2))
      {
        pageShown = true;

        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(flashColor);
        graphics.fillRect(0, 0, 240, 320);
        Canvas2.textPainter.setColor(0xffffff);

        if (game.pageIndex < Canvas2.textPainter.pageCount())
          Canvas2.textPainter.paint(graphics, (240 - (viewWidth - 8)) >> 1, (320 - panelHeight) >> 1, Graphics.TOP | Graphics.HCENTER,
                                      game.pageIndex, true);
      }
      else
      {
        Canvas2.textPainter.setColor(0xffffff);
        paintWorld(graphics);
        paintMessages(graphics);

        // The bottom panel is drawn while pages remain; paint reports whether the page is shown in
        // full, which the action key reads.
        if (game.pageIndex < Canvas2.textPainter.pageCount())
        {
          DrawUtil.drawFrame(graphics,
                          ImageBank.images[uiImage],
                          0, bottomY,
                          viewWidth, panelHeight);

          graphics.setClip(0, 0, 240, 320);

          pageShown = Canvas2.textPainter.paint(graphics, 4, bottomY + 4,
                                                 Graphics.TOP | Graphics.LEFT,
                                                 game.pageIndex, pageShown);
        }
      }

      break;

    case 47:
      if ((flashTimer == 0) && (flashMode == 2))
      {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(flashColor);
        graphics.fillRect(0, 0, 240, 320);
      }
      else
      {
        paintWorld(graphics);
        graphics.setClip(0, 0, 240, 320);
        paintMessages(graphics);

        if (flashTimer != 0)
          DrawUtil.drawFade(graphics, 0, 0, 240, 320, flashColor, flashTimer);

        if (Canvas2.stateTimer != 0)
          DrawUtil.drawFade(graphics, 0, 0, 240, 320, 0x000000, Canvas2.stateTimer);
      }

      break;

    case 48:
      // The dialog is drawn while pages remain; handleDialogKey leaves the state once they run
      // out.
      if (game.pageIndex < Canvas2.textPainter.pageCount())
      {
        paintWorld(graphics);

        // A single page gets a frame fitted to the text: e.g. text 40 high gives a 56-pixel frame
        // at y ((320 - 40) >> 1) - 8 = 132. Taller text uses the full window.
        if (Canvas2.textPainter.pageCount() == 1)
        {
          int frameHeight = Canvas2.textPainter.getTextHeight();
          int frameY         = (320 - dialogHeight) >> 1;

          if (frameHeight < dialogHeight - 16)
          {
            frameY      = ((320 - frameHeight) >> 1) - 8;
            frameHeight += 16;
          }
          else
            frameHeight = dialogHeight;

          DrawUtil.drawFrame(graphics,
                                          ImageBank.images[uiImage],
                                          dialogX, frameY, dialogWidth,
                                          frameHeight);
        }
        else
          DrawUtil.drawFrame(graphics,
                          ImageBank.images[uiImage],
                          dialogX, dialogY, dialogWidth, dialogHeight);

        if (Canvas2.textPainter.pageCount() > 1)
        {
          graphics.setColor(0xffffff);
          graphics.setFont(Canvas2.font);
        }

        graphics.setClip(0, 0, 240, 320);

        Canvas2.textPainter.paint(graphics, dialogX + 8, dialogY + 8,
                                    Graphics.TOP | Graphics.HCENTER,
                                    game.pageIndex, true);

        Canvas2.drawSoftKey(graphics, 2, 238, 318, (byte) 1);

        paintMessages(graphics);
      }

      break;

    case 49:
      int listHeight = Canvas2.rowHeight * Canvas2.listMenu.rowCount;
      int panelWidth  = Canvas2.rowHeight << 2;

      paintWorld(graphics);

      // While Canvas2.prevState is -8 only the world is drawn and the value moves on to -7;
      // handleNpcMenuKey ignores keys while it is -8.
      if (game.prevState == -8)
      {
        game.prevState = -7;
        break;
      }

      int listX;

      // A list narrower than 188 pixels starts at x 16; a wider one is centred within 220.
      if (208 > (20 + Canvas2.listMenu.width))
        listX = 16;
      else
        listX = (220 - Canvas2.listMenu.width) >> 1;

      graphics.setClip(0, 0, 240, 320);
      graphics.setFont(Canvas2.font);
      DrawUtil.drawFrame(graphics, ImageBank.images[menu1Image], listX, 43,
                      panelWidth, (listHeight + 10));

      graphics.setClip(0, 0, 240, 320);
      graphics.setColor(GameMenuScreen.colorBorder);
      // Highlight bar under the selected row, inset 2 pixels.
      graphics.fillRect(listX + 2, 48 + (Canvas2.rowHeight * selectedIndex) + 2,
                       Canvas2.listMenu.width - 4, Canvas2.rowHeight - 4);
      graphics.setColor(0xffffff);

      for (int i = 0; i < Canvas2.listMenu.rowCount; i++)
        Digits.drawField(graphics, Canvas2.listMenu.rows[i].fields[0],
                    listX + Canvas2.padding,
                    48 + (Canvas2.rowHeight * i) + Canvas2.textBaseline,
                    menuColumnWidths[0], Canvas2.rowHeight,
                    Graphics.TOP | Graphics.HCENTER, i == selectedIndex);

      Canvas2.drawSoftKey(graphics, 2, 238, 318, (byte) 2);

      paintMessages(graphics);
      break;

    case 50:
      // The menu is drawn only once its fade has finished.
      if (Canvas2.stateTimer == 0)
        menuScreen.paint(graphics);
      else if (Canvas2.stateTimer != 0)
        DrawUtil.drawFade(graphics, 0, 0, 240, 320, 0x000000, Canvas2.stateTimer);

      break;

    case 51:
      if (game.pageIndex < Canvas2.textPainter.pageCount())
      {
        // Choice 6 is shown over the loading background instead of the world.
        if (menuChoice != 6)
        {
          paintWorld(graphics);
        }
        else
        {
          DrawUtil.drawBackground(graphics, "", ImageBank.images[Canvas2.loadingFrameImage]);
        }

        DrawUtil.drawFrame(graphics,
                          ImageBank.images[uiImage],
                          dialogX, dialogY, dialogWidth, dialogHeight);

        graphics.setClip(0, 0, 240, 320);

        if (Canvas2.textPainter.pageCount() > 1)
        {
          // Arrows point to earlier and later pages when the text has more than one.
          if (game.pageIndex > 0)
            DrawUtil.drawTriangle(graphics,
                              dialogX + 5, dialogY + (dialogHeight >> 2),
                              6, 8, 3, 0xffff00, 0xffffff);

          if ((game.pageIndex + 1) < Canvas2.textPainter.pageCount())
            DrawUtil.drawTriangle(graphics,
                              dialogX + dialogWidth - 12, dialogY + (dialogHeight >> 2),
                              6, 8, 1, 0xffff00, 0xffffff);
        }

        graphics.setColor(GameMenuScreen.colorBorder);
        // Highlight under the option at optionCursor, one row height per step.
        graphics.fillRect(dialogX + 15,
                         dialogY + dialogHeight - (Canvas2.rowHeight << 1) - 16 + (optionCursor * Canvas2.rowHeight),
                         dialogWidth - 30, Canvas2.rowHeight - 4);
        graphics.setColor(0xffffff);
        graphics.setFont(Canvas2.font);

        // Option labels come from Strings.menuRows at the option code minus 1.
        graphics.drawString(Strings.menuRows[optionTable[menuChoice][0] - 1],
                           dialogX + 15,
                           dialogY + dialogHeight - (Canvas2.rowHeight << 1) - 16,
                           0);

        graphics.drawString(Strings.menuRows[optionTable[menuChoice][1] - 1],
                           dialogX + 15,
                           dialogY + dialogHeight - Canvas2.rowHeight - 16,
                           0);

        Canvas2.textPainter.drawList(graphics, dialogX + 15, dialogY + 8, game.pageIndex);
        Canvas2.drawSoftKey(graphics, 2, 238, 318, (byte) 1);
      }

      break;

    case 52:
      graphics.setColor(0);
      graphics.setClip(0, 0, 240, 320);
      graphics.fillRect(0, 0, 240, 320);
      graphics.setColor(GameMenuScreen.colorFill);
      graphics.fillRect(1, 1, 238, 318);
      graphics.setColor(0);
      graphics.fillRect(2, 2, 236, 316);
      // The map is centred, 5 pixels above the middle.
      int mapX = (240 - ImageBank.images[bigMapImage].getWidth()) >> 1;
      int mapY = ((320 - ImageBank.images[bigMapImage].getHeight()) >> 1) - 5;
      graphics.setClip(2, 2, 236, 316);
      graphics.drawImage(ImageBank.images[bigMapImage], mapX, mapY, 0);

      // A marker is centred on each open point.
      for (int i = 0; i < Codes.bigMapPoints.length; i++)
        if (bigMapOpen[i])
          graphics.drawImage(ImageBank.images[bigMapMarkerImage],
                            mapX + Codes.bigMapPoints[i][0] - (ImageBank.images[bigMapMarkerImage].getWidth() >> 1),
                            mapY + Codes.bigMapPoints[i][1] - (ImageBank.images[bigMapMarkerImage].getHeight() >> 1) + 1,
                            0);

      // The cursor is visible 5 of every 10 frames.
      if (Canvas2.frameCounter % 10 < 5)
        graphics.drawImage(ImageBank.images[bigMapCursorImage],
                          mapX + Codes.bigMapPoints[bigMapCursorIndex][0] - (ImageBank.images[bigMapCursorImage].getWidth() >> 1),
                          mapY + Codes.bigMapPoints[bigMapCursorIndex][1] - (ImageBank.images[bigMapCursorImage].getHeight() >> 1) + 1,
                          0);

      // Name of the point under the cursor in a framed box at the top.
      DrawUtil.drawFrame(graphics, ImageBank.images[menu1Image], GameMenuScreen.originX, 10, menuScreen.width, 64);
      graphics.setClip(0, 0, 240, 320);
      graphics.setColor(0xffffff);
      graphics.drawString(Strings.mapNames[bigMapCursorIndex], 120, 35, Graphics.TOP | Graphics.HCENTER);
      graphics.setColor(GameMenuScreen.shadowColor);
      graphics.fillRect(3, 292, 234, 28);
      DrawUtil.fillBar(graphics, GameMenuScreen.colorBorder, 6, 294, 228, 7);
      GameMenuScreen.drawArrow(graphics, menu2Image, 12,
                 228 - (ImageBank.images[menu2Image].getWidth() / 3), 296, 1);
      GameMenuScreen.drawArrow(graphics, menu2Image, 12,
                 228 - (ImageBank.images[menu2Image].getWidth() / 3), 296, 2);
      break;
    }

    // The white flash is cleared after drawing so it shows for a single frame.
    if (screenFlash)
    {
      graphics.setColor(0xffffff);
      graphics.setClip(0, 0, 240, 320);
      graphics.fillRect(0, 0, 240, 320);
      screenFlash = false;
    }
  }

  /**
   * Handles a key press for the current state; like updateState it forwards requested codes below
   * 40 to Canvas2.
   */
  public final void handleKey(int key)
  {
    switch (state)
    {
    case 41:
      // Keys are ignored while a state change is pending.
      if (nextState == state)
        switch (key)
        {
        case 2:

          // Direction keys push onto moveHistory: older entries shift down and the oldest drops
          // off. e.g. [1, -1, -1, -1] plus key 2 gives [0, 1, -1, -1]; slot 0 decides where the
          // player walks.
          for (int i = 3; i > 0; i--)
            moveHistory[i] = moveHistory[i - 1];

          // Key 2 means direction 0, which moves up (y decreasing); key 4 is 3 (left), key 6 is 1
          // (right) and key 8 is 2 (down).
          moveHistory[0] = 0;
          break;

        case 4:

          for (int i = 3; i > 0; i--)
            moveHistory[i] = moveHistory[i - 1];

          moveHistory[0] = 3;
          break;

        case 5:
          actionPressed = true;
          break;

        case 6:

          for (int i = 3; i > 0; i--)
            moveHistory[i] = moveHistory[i - 1];

          moveHistory[0] = 1;
          break;

        case 8:

          for (int i = 3; i > 0; i--)
            moveHistory[i] = moveHistory[i - 1];

          moveHistory[0] = 2;
          break;

        // Keys 10 and 11 open the menu in sub-states 1 and 11 with no quest selected.
        case 10:
          menuScreen.pendingState = 1;
          nextState = 50;
          menuScreen.questId = (short) -1;
          break;

        case 11:
          menuScreen.pendingState = 11;
          nextState = 50;
          menuScreen.questId = (short) -1;
          break;

        case 14:
          // Key 14 works only once quest 5 is in state 4. With the talking mode off it opens
          // choice 2, whose message depends on overlay 3 being owned and on pendingCount; with it
          // on, it turns it off.
          if (AchievementTable.quests[5].state == 4)
          {
            if (!talking)
            {
              menuChoice  = 2;
              optionCursor = 0;
              pendingAction = (byte) -1;

              if (!Canvas2.activeOverlay.isOwned(3))
              {
                if (pendingCount == 0)
                  message = Strings.prompts[0];
                else
                  message = Strings.msgTexts[menuChoice] + Strings.texts[2]
                            + "%c1%" + pendingCount + "%c%";
              }
              else
                message = Strings.msgTexts[menuChoice];

              nextState = 51;
              // This break leaves the key switch, skipping the line that clears talking.
              break;
            }

            talking = false;
          }

          break;
        }

      break;
    case 42:
      // Battle keys go to the battle scene.
      battle.keyPressed(key);
      break;

    case 46:
      switch (key)
      {
      // The first press completes the page and the second moves to the next; updateConversation
      // loads the next line once the pages run out.
      case 5:
        if (!pageShown)
          pageShown = true;
        else
        {
          pageShown = false;
          game.pageIndex++;
        }

        break;

      case 10:
        // Key 10 completes the page, or ends the conversation if it is already shown.
        if (!pageShown)
          pageShown = true;
        else
          endConversation();

        break;
      }

      break;

    case 48:
      handleDialogKey(key);
      break;

    case 49:
      handleNpcMenuKey(key);
      break;

    case 50:
      menuScreen.handleKey(key);
      break;

    case 51:
      switch (key)
      {
      case 2:
        // Options are 0 and 1: up reaches 0, and key 8 reaches 1.
        if (optionCursor >  0)
          optionCursor--;

        break;

      case 4:
        // Keys 4 and 6 page through the prompt text.
        if (game.pageIndex > 0)
          game.pageIndex--;

        break;

      case 5:
      case 10:
        // The highlighted option's code picks the action. Most branches reset pendingAction to -1;
        // when code 3 starts a conversation it stays 3, so endConversation then charges for the
        // heal.
        if ((pendingAction = optionTable[menuChoice][optionCursor]) == 5)
        {
          pendingAction = (byte) -1;
          // Option 5 selects overlay 5 through the shared activeOverlay.
          game.activeOverlay2 = 5;
          Canvas2.activeOverlay.select(game.activeOverlay2, game);
        }
        else if (pendingAction == 6)
          nextState = 43;
        else if (pendingAction == 4)
        {
          // Option 4 goes back: to the menu if the choice came from there, to previousState for
          // choice 3, otherwise to exploration.
          if (previousState == 50)
          {
            pendingAction = (byte) -1;
            nextState      = previousState;
          }
          else if (menuChoice == 3)
          {
            pendingAction = (byte) -1;
            nextState      = previousState;
          }
          else
          {
            pendingAction = (byte) -1;
            nextState      = 41;
          }
        }
        else if (pendingAction == 3)
        {
          // Option 3 acts by menuChoice: 0 pays the toll, 2 toggles the talking mode, 3, 4 and 5
          // select overlays, and any other choice starts the NPC's conversation.
          if (menuChoice == 0)
          {
            if (tollPaid == 0)
            {
              pendingAction = (byte) -1;

              // e.g. 79999 gold is refused; 80000 pays and leaves 0.
              if (CardDatabase.gold < 80000)
              {
                message = "Kh\u00f4ng \u0111\u1ee7 ti\u1ec1n";
                nextState  = 48;
              }
              else
              {
                CardDatabase.gold -= 80000;
                tollPaid = 1;
                message = Strings.prompts[7];
                nextState = 48;
              }
            }
          }
          else if (menuChoice == 2)
          {
            // With overlay 3 not owned and no uses left, the player goes to menu sub-state 11
            // (from exploration) or to overlay 3; otherwise the mode starts, effect 163 appears on
            // the player and one use is spent if any remain.
            if (!Canvas2.activeOverlay.isOwned(3) && (pendingCount <= 0))
            {
              if (pendingCount == 0)
              {
                if (previousState == 41)
                {
                  menuScreen.pendingState = 11;
                  nextState           = 50;
                  menuScreen.questId = (short) -1;
                }
                else if (!Canvas2.activeOverlay.isOwned(3))
                {
                  pendingAction = (byte) -1;
                  game.activeOverlay2 = 3;
                  Canvas2.activeOverlay.select(game.activeOverlay2, game);
                }
              }
            }
            else
            {
              talking = true;
              addSpriteEffect((short) 163, 1, map.entities[map.playerIndex].x, map.entities[map.playerIndex].y, map.sprites, (short) 0);

              if (pendingCount > 0)
                pendingCount--;

              pendingAction = (byte) -1;
              nextState      = 41;
            }
          }
          else if (menuChoice == 5)
          {
            if (!Canvas2.activeOverlay.isOwned(2))
            {
              pendingAction = (byte) -1;
              game.activeOverlay2 = 2;
              Canvas2.activeOverlay.select(game.activeOverlay2, game);
            }
          }
          else if (menuChoice == 3)
          {
            pendingAction = (byte) -1;
            game.activeOverlay2 = 1;
            Canvas2.activeOverlay.select(game.activeOverlay2, game);
          }
          else if (menuChoice == 4)
          {
            if (!Canvas2.activeOverlay.isOwned(0))
            {
              pendingAction = (byte) -1;
              game.activeOverlay2 = 0;
              Canvas2.activeOverlay.select(game.activeOverlay2, game);
            }
          }
          else
          {
            // The conversation advances the current script slot when it ends.
            conversation = Checksum.findConversation(mapId, npcId);
            resumeSlot   = ScriptScheduler.getCurrentIndex();
            nextState    = 46;
          }
        }

        break;

      case 6:
        if ((game.pageIndex + 1) < Canvas2.textPainter.pageCount())
          game.pageIndex++;

        break;

      case 8:
        if (optionCursor <= 0)
          optionCursor++;

        break;
      }

      break;

    case 52:
      switch (key)
      {
      case 2:
      case 4:
      case 6:
      case 8:
        // Every direction key steps to the next open point, wrapping around.
        bigMapCursorIndex = nextOpenPoint(bigMapCursorIndex);
        break;

      case 5:
      case 10:
        // Destination by cursor and current map; entryPoint is 10 except on the route from map 23
        // through point 1. When no case matches, nextMapId still holds the current map, which is
        // then reloaded. e.g. cursor 1 on map 12 loads map 10.
        entryPoint = 10;

        if(bigMapCursorIndex == 0)
          nextMapId = 2;
        else if(bigMapCursorIndex == 1)
        {
          if(mapId == 2)
            nextMapId = 7;
          else if(mapId == 12)
            nextMapId = 10;
          else if(mapId == 23)
          {
            nextMapId = 10;
            entryPoint = 1;
          }
        }
        else if(bigMapCursorIndex == 2)
          nextMapId = 12;
        else if(bigMapCursorIndex == 3)
          nextMapId = 16;
        else if(bigMapCursorIndex == 4)
        {
          if(mapId == 16)
            nextMapId = 17;
          else if(mapId == 19)
            nextMapId = 17;
        }
        else if(bigMapCursorIndex == 5)
        {
          if(mapId == 17 || mapId == 16)
            nextMapId = 19;
          else if(mapId == 23)
            nextMapId = 22;
        }
        else if(bigMapCursorIndex == 6)
        {
          if(mapId == 22 || mapId == 12)
            nextMapId = 23;
          else if(mapId == 10)
            nextMapId = 24;
        }

        nextState = 40;

        break;
      }

      break;
    }

    // Same forwarding of codes below 40 as in updateState.
    if (nextState < 40)
    {
      Canvas2.nextState = nextState;
      nextState = state;
    }
  }

  /**
   * On release during exploration, removes that direction from moveHistory so the next held
   * direction takes over.
   */
  public final void releaseKey(int key)
  {
    switch (state)
    {
    case 41:
      int direction = -1;

      switch (key)
      {
      case 2:
        direction = 0;
        break;

      case 4:
        direction = 3;
        break;

      case 6:
        direction = 1;
        break;

      case 8:
        direction = 2;
        break;
      }

      if (direction != -1)
      {
        // Finds the released direction and shifts later entries up over it: [0, 1, -1, -1] with
        // key 2 released becomes [1, -1, -1, -1]. If it is absent, i ends at 4 and only the last
        // slot is cleared.
        int i = 0;

        for (; i < 4; i++)
          if (moveHistory[i] == direction)
            break;

        for (; i < 3; i++)
          moveHistory[i] = moveHistory[i + 1];

        moveHistory[3] = -1;
      }

      break;
    }
  }

  /** Starts the background track that fits the given map. */
  public static void playMapMusic(byte map)
  {
    // Maps 1, 2, 17, 18, 23, 24, 101 to 109 and 111 to 118 get track 1 and all others track 2;
    // soundState becomes 2 when playTrack succeeds. e.g. map 105 gets track 1, map 12 track 2.
    if (map != 1 && map != 2 && (map < 101 || map > 103) && (map < 111 || map > 112) && map != 23 && map != 24
        && (map < 107 || map > 109) && (map < 117 || map > 118) && map != 17 && map != 18 && (map < 104 || map > 106)
        && (map < 113 || map > 116))
    {
      if (Canvas2.soundPlayer.playTrack(0, 2))
        Canvas2.soundState = 2;
    }
    else if (Canvas2.soundPlayer.playTrack(0, 1))
      Canvas2.soundState = 2;
  }

  /**
   * One exploration frame: timers, effects, quest countdown, scripts, the visible list, sprite
   * updates, then player movement, collisions and the camera, in that order.
   */
  private void updateGameplay()
  {
    Canvas2.controlSound((byte) 1);

    // A positive timer counts down and commits returnState when it reaches 1; a negative one
    // counts up. Either way the rest of the frame is skipped.
    if (Canvas2.stateTimer > 0)
    {
      if (--Canvas2.stateTimer == 1)
        nextState = returnState;

      return;
    }

    if (Canvas2.stateTimer < 0)
    {
      Canvas2.stateTimer++;
      return;
    }

    // While shake frames remain the offset alternates between 2 and -2; on the last frame it
    // returns to 0.
    if (shakeTimer > 0)
      if (--shakeTimer > 0)
        shakeOffset = 2 - ((Canvas2.frameCounter & 1) << 2);
      else
        shakeOffset = 0;

    // All ten effect slots are checked, and only active ones tick.
    for (int i = 0; i < 10; i++)
      if (map.effects[i].active != 0)
        map.effects[i].tick();

    // When the countdown reaches 0 the timed quest is abandoned.
    if (questTimer > 0)
    {
      questTimer--;

      if ((questTimer == 0) && (timedQuestId >= 0))
        abandonQuest(timedQuestId);
    }

    // The script tick may move entities or request a state, so the visible list is rebuilt after
    // it and before any movement.
    ScriptScheduler.tick();
    refreshVisibleList();
    updateSprites();

    // With no direction held, a walking player drops back to standing (state 2).
    if (moveHistory[0] == -1)
    {
      if (map.entities[map.playerIndex].state == 3)
        setCharacterState(map.playerIndex, (byte) 2);
    }
    else
    {
      // Speed and the animation state from before this frame's move, used to undo an animation
      // restart caused by a sideways slide.
      byte velocity = map.entities[map.playerIndex].speed;
      boolean standing = map.entities[map.playerIndex].state == 2;
      byte oldFacing = map.entities[map.playerIndex].facing;
      short oldAnimFrame = map.entities[map.playerIndex].animFrame;
      short oldAnimTicks = map.entities[map.playerIndex].animTicks;

      if (moveHistory[0] == 0)
      {
        // Holding a direction turns a standing player and starts the walk (state 3); a walking
        // player keeps going.
        if (standing)
        {
          if (map.entities[map.playerIndex].facing != 0)
            map.entities[map.playerIndex].facing = 0;

          setCharacterState(map.playerIndex, (byte) 3);
        }

        if (map.entities[map.playerIndex].state == 3)
        {
          moveTowards(map.playerIndex, map.entities[map.playerIndex].x,
                             map.entities[map.playerIndex].y - velocity, velocity);

          // Blocked on one corner only: slide around the obstacle
          if (map.entities[map.playerIndex].y == map.entities[map.playerIndex].lastY)
          {
            // Blocked going up: the tile row just above the box is tested one pixel past each
            // side. Tile value 1 blocks; if exactly one side is open, the player slides that way
            // around the corner.
            int aheadY = map.entities[map.playerIndex].box[1] - map.tileH;
            boolean leftOpen = map.tileAt(map.entities[map.playerIndex].box[0] - 1, aheadY) != 1;
            boolean rightOpen = map.tileAt(map.entities[map.playerIndex].box[0] + map.entities[map.playerIndex].box[2], aheadY) != 1;

            if (leftOpen != rightOpen)
              if (leftOpen)
              {
                // Slide left to x - tileW + ((boxLeft + boxWidth) & (tileW - 1)); e.g. tileW 16, x
                // 40 and a box from 34 to 46: 46 & 15 = 14, target 38.
                moveTowards(map.playerIndex,
                                  map.entities[map.playerIndex].x -
                                  map.tileW +
                                  ((map.entities[map.playerIndex].box[0] + map.entities[map.playerIndex].box[2]) &
                                   (map.tileW - 1)),
                                  map.entities[map.playerIndex].y, velocity);

                // When the player was already facing the slide direction, the earlier animation
                // frame is put back so the walk cycle continues instead of restarting.
                if (oldFacing == 3)
                {
                  map.entities[map.playerIndex].animFrame = oldAnimFrame;
                  map.entities[map.playerIndex].animTicks = oldAnimTicks;
                }
              }
              else
              {
                // Slide right to x + tileW - (boxLeft & (tileW - 1)); e.g. tileW 16, x 40 and box
                // left 34: 34 & 15 = 2, target 54.
                moveTowards(map.playerIndex,
                                  map.entities[map.playerIndex].x +
                                  map.tileW -
                                  (map.entities[map.playerIndex].box[0] &
                                   (map.tileW - 1)),
                                  map.entities[map.playerIndex].y, velocity);

                if (oldFacing == 1)
                {
                  map.entities[map.playerIndex].animFrame = oldAnimFrame;
                  map.entities[map.playerIndex].animTicks = oldAnimTicks;
                }
              }
          }
        }
      }
      else if (moveHistory[0] == 2)
      {
        // Down mirrors up, testing the tile row just below the box bottom.
        if (standing)
        {
          if (map.entities[map.playerIndex].facing != 2)
            map.entities[map.playerIndex].facing = 2;

          setCharacterState(map.playerIndex, (byte) 3);
        }

        if (map.entities[map.playerIndex].state == 3)
        {
          moveTowards(map.playerIndex, map.entities[map.playerIndex].x,
                             map.entities[map.playerIndex].y + velocity, velocity);

          if (map.entities[map.playerIndex].y == map.entities[map.playerIndex].lastY)
          {
            int aheadY = map.entities[map.playerIndex].box[1] +
                       map.entities[map.playerIndex].box[3] + map.tileH - 1;
            boolean leftOpen = map.tileAt(map.entities[map.playerIndex].box[0] - 1, aheadY) != 1;
            boolean rightOpen = map.tileAt(map.entities[map.playerIndex].box[0] + map.entities[map.playerIndex].box[2], aheadY) != 1;

            if (leftOpen != rightOpen)
              if (leftOpen)
              {
                moveTowards(map.playerIndex,
                                  map.entities[map.playerIndex].x -
                                  map.tileW +
                                  ((map.entities[map.playerIndex].box[0] + map.entities[map.playerIndex].box[2]) &
                                   (map.tileW - 1)),
                                  map.entities[map.playerIndex].y, velocity);

                if (oldFacing == 3)
                {
                  map.entities[map.playerIndex].animFrame = oldAnimFrame;
                  map.entities[map.playerIndex].animTicks = oldAnimTicks;
                }
              }
              else
              {
                moveTowards(map.playerIndex,
                                  map.entities[map.playerIndex].x +
                                  map.tileW -
                                  (map.entities[map.playerIndex].box[0] &
                                   (map.tileW - 1)),
                                  map.entities[map.playerIndex].y, velocity);

                if (oldFacing == 1)
                {
                  map.entities[map.playerIndex].animFrame = oldAnimFrame;
                  map.entities[map.playerIndex].animTicks = oldAnimTicks;
                }
              }
          }
        }
      }
      else if (moveHistory[0] == 1)
      {
        // Right tests the column past the box's right edge, above and below the box, and slides
        // vertically with the same tile arithmetic.
        if (standing)
        {
          if (map.entities[map.playerIndex].facing != 1)
            map.entities[map.playerIndex].facing = 1;

          setCharacterState(map.playerIndex, (byte) 3);
        }

        if (map.entities[map.playerIndex].state == 3)
        {
          moveTowards(map.playerIndex, map.entities[map.playerIndex].x + velocity,
                            map.entities[map.playerIndex].y, velocity);

          if (map.entities[map.playerIndex].x == map.entities[map.playerIndex].lastX)
          {
            int aheadX = map.entities[map.playerIndex].box[0] + map.entities[map.playerIndex].box[2] + map.tileW - 1;
            boolean upOpen = map.tileAt(aheadX, map.entities[map.playerIndex].box[1] - 1) != 1;
            boolean downOpen = map.tileAt(aheadX,
                                      map.entities[map.playerIndex].box[1] +
                                      map.entities[map.playerIndex].box[3]) != 1;

            if (upOpen != downOpen)
              if (upOpen)
              {
                moveTowards(map.playerIndex,
                                  map.entities[map.playerIndex].x,
                                  map.entities[map.playerIndex].y -
                                  map.tileH +
                                  ((map.entities[map.playerIndex].box[1] +
                                    map.entities[map.playerIndex].box[3]) &
                                   (map.tileH - 1)), velocity);

                if (oldFacing == 0)
                {
                  map.entities[map.playerIndex].animFrame = oldAnimFrame;
                  map.entities[map.playerIndex].animTicks = oldAnimTicks;
                }
              }
              else
              {
                moveTowards(map.playerIndex,
                                  map.entities[map.playerIndex].x,
                                  map.entities[map.playerIndex].y +
                                  map.tileH -
                                  (map.entities[map.playerIndex].box[1] &
                                   (map.tileH - 1)), velocity);

                if (oldFacing == 2)
                {
                  map.entities[map.playerIndex].animFrame = oldAnimFrame;
                  map.entities[map.playerIndex].animTicks = oldAnimTicks;
                }
              }
          }
        }
      }
      else if (moveHistory[0] == 3)
      {
        // Left mirrors right, testing the column one tile left of the box.
        if (standing)
        {
          if (map.entities[map.playerIndex].facing != 3)
            map.entities[map.playerIndex].facing = 3;

          setCharacterState(map.playerIndex, (byte) 3);
        }

        if (map.entities[map.playerIndex].state == 3)
        {
          moveTowards(map.playerIndex, map.entities[map.playerIndex].x - velocity,
                            map.entities[map.playerIndex].y, velocity);

          if (map.entities[map.playerIndex].x == map.entities[map.playerIndex].lastX)
          {
            int aheadX = map.entities[map.playerIndex].box[0] - map.tileW;
            boolean upOpen = map.tileAt(aheadX, map.entities[map.playerIndex].box[1] - 1) != 1;
            boolean downOpen = map.tileAt(aheadX,
                                      map.entities[map.playerIndex].box[1] +
                                      map.entities[map.playerIndex].box[3]) != 1;

            if (upOpen != downOpen)
              if (upOpen)
              {
                moveTowards(map.playerIndex,
                                  map.entities[map.playerIndex].x,
                                  map.entities[map.playerIndex].y -
                                  map.tileH +
                                  ((map.entities[map.playerIndex].box[1] +
                                    map.entities[map.playerIndex].box[3]) &
                                   (map.tileH - 1)), velocity);

                if (oldFacing == 0)
                {
                  map.entities[map.playerIndex].animFrame = oldAnimFrame;
                  map.entities[map.playerIndex].animTicks = oldAnimTicks;
                }
              }
              else
              {
                moveTowards(map.playerIndex,
                                  map.entities[map.playerIndex].x,
                                  map.entities[map.playerIndex].y +
                                  map.tileH -
                                  (map.entities[map.playerIndex].box[1] &
                                   (map.tileH - 1)), velocity);

                if (oldFacing == 2)
                {
                  map.entities[map.playerIndex].animFrame = oldAnimFrame;
                  map.entities[map.playerIndex].animTicks = oldAnimTicks;
                }
              }
          }
        }
      }
    }

    // Collisions are resolved after movement and before the camera follows; clearing actionPressed
    // last lets this frame's collisions see the press.
    resolveCollisions();
    map.camera.update();

    actionPressed = false;
  }

  /**
   * Clears any portrait effects (190, 191), then starts one for the speaker: side 0 uses 190, side
   * 1 uses 191, and a fixed set of dialog lines uses the alternate animation. Side -1 only clears.
   */
  private void showPortrait(int side, int line)
  {
    for (int i = 0; i < 10; i++)
      if (((map.effects[i].type == 190)
           ||(map.effects[i].type == 191))
          && (map.effects[i].active != 0))
        map.effects[i].active = 0;

    switch (side)
    {
    case 0:
      // Anchored at the panel's right end in screen coordinates, since paintWorld draws these two
      // effect types without the camera offset.
      if ((line == 127) || (line == 244) ||
          (line == 315) || (line == 331) ||
          (line == 402) || (line == 403))
        addSpriteEffect((short) 190, portraitAltAnim,
                           0 + viewWidth, bottomY, map.sprites,
                           (short) 0);
      else
        addSpriteEffect((short) 190, portraitAnim,
                           0 + viewWidth, bottomY, map.sprites,
                           (short) 0);

      break;

    case 1:
      if ((line == 129) || (line == 131) || (line == 133) ||
          (line == 135) || (line == 291))
        addSpriteEffect((short) 191, portraitAltAnim,
                           0 + viewWidth, bottomY, map.sprites,
                           (short) 0);
      else
        addSpriteEffect((short) 191, portraitAnim,
                           0 + viewWidth, bottomY, map.sprites,
                           (short) 0);

      break;
    }
  }

  /**
   * One conversation frame: shake, moving to the next line once the painter's pages are used up,
   * then effects and entities keep animating behind the panel.
   */
  private void updateConversation()
  {
    Canvas2.controlSound((byte) 1);

    if (shakeTimer > 0)
      if (--shakeTimer > 0)
        shakeOffset = 2 - ((Canvas2.frameCounter & 1) << 2);
      else
        shakeOffset = 0;

    if (game.pageIndex >= Canvas2.textPainter.pageCount())
    {
      // Lines advance until the last one; past it the conversation ends.
      if (conversationLine < (Checksum.conversations[conversation]).length - 1)
      {
        conversationLine++;

        game.pageIndex = 0;
        Canvas2.textPainter.setText(Strings.dialogLines[Checksum.conversations[conversation][conversationLine][1]]);

        showPortrait(Checksum.conversations[conversation][conversationLine][0],
                           Checksum.conversations[conversation][conversationLine][1]);
      }
      else
        endConversation();
    }

    for (int i = 0; i < 10; i++)
      if (map.effects[i].active != 0)
        map.effects[i].tick();

    updateRoamingEntities();
    updateSprites();
  }

  /**
   * Finishes a conversation and decides what follows from previousState and pendingAction.
   */
  private void endConversation()
  {
    showPortrait(-1, -1);

    // Only conversations reached from event walk, exploration or a choice resume scripts and run
    // follow-ups; one from the NPC menu returns there, and from any other state nextState is left
    // unchanged.
    if ((previousState != 47) && (previousState != 41) && (previousState != 51))
    {
      if (previousState == 49)
        nextState = previousState;

      return;
    }

    // Slots outside 0..31, such as -1, are not advanced.
    if ((resumeSlot >= 0) && (resumeSlot < 32))
      ScriptScheduler.advance(resumeSlot);

    // Follow-up 1 opens the quest offer (menu sub-state 9).
    if (pendingAction == 1)
    {
      pendingAction = (byte) -1;
      nextState      = 50;
      menuScreen.pendingState = 9;
      menuScreen.questOffered = true;
      return;
    }
    else if (pendingAction == 2)
    {
      // Follow-up 2 abandons the menu's quest and shows the message that sets.
      pendingAction = (byte) -1;

      abandonQuest(menuScreen.questId);
      nextState = 48;
      return;
    }
    else if (pendingAction == 3)
    {
      // Follow-up 3 charges 500 gold and refills HP and MP of each party member, but only when
      // gold exceeds 500: with exactly 500 nothing is charged or healed. Either way play resumes.
      pendingAction = (byte) -1;

      if (CardDatabase.gold > 500)
      {
        CardDatabase.gold -= 500;

        for (int i = 0; i < CardDatabase.partyIds.length; i++)
          if (CardDatabase.partyIds[i] != -1)
          {
            CardDatabase.hp[CardDatabase.partyIds[i]] =
              CardDatabase.maxHp[CardDatabase.partyIds[i]];
            CardDatabase.mp[CardDatabase.partyIds[i]] =
              CardDatabase.maxMp[CardDatabase.partyIds[i]];
          }
      }

      nextState = 41;
      return;
    }

    // Otherwise the NPC's menu decides: with only the talk row, return; if its first id is a quest
    // from 50 to 70, offer it straight away, marking progress 1 the first time; else open the NPC
    // menu.
    npcMenuRows = Checksum.npcMenu(mapId, npcId);

    if (npcMenuRows[0] == 1)
    {
      nextState  = previousState;
      targetEntity  = -1;
      return;
    }
    else if ((npcMenuRows[1] >= 50) && (npcMenuRows[1] <= 70))
    {
      if (AchievementTable.quests[npcMenuRows[1]].progress == 0)
        AchievementTable.quests[npcMenuRows[1]].progress = 1;

      menuScreen.questId = (short) npcMenuRows[1];
      nextState           = 50;
      menuScreen.pendingState = 9;
      menuScreen.questOffered = true;
      return;
    }

    nextState = 49;
  }

  /**
   * One event-walk frame: like exploration but without player input; scripted entities walk their
   * waypoint paths and the camera can pan to a waypoint.
   */
  private void updateEventWalk()
  {
    Canvas2.controlSound((byte) 1);

    if (Canvas2.stateTimer > 0)
    {
      if (--Canvas2.stateTimer == 1)
        nextState = returnState;

      return;
    }

    if (Canvas2.stateTimer < 0)
    {
      Canvas2.stateTimer++;
      return;
    }

    if (shakeTimer > 0)
      if (--shakeTimer > 0)
        shakeOffset = 2 - ((Canvas2.frameCounter & 1) << 2);
      else
        shakeOffset = 0;

    for (int i = 0; i < 10; i++)
      if (map.effects[i].active != 0)
        map.effects[i].tick();

    ScriptScheduler.tick();
    refreshVisibleList();
    updateRoamingEntities();
    updateSprites();

    // Each walking entity with a waypoint steps toward it. When moveTowards returns false (arrived
    // or blocked), the waypoint's event runs if its condition passes and the entity moves on to
    // nextId; at -1 it stops in state 2, or 12 after node -41.
    for (int i = visibleCount - 1; i >= 0; i--)
    {
      int visible = visibleSprites[i];

      if ((map.entities[visible].state == 3) &&
          (map.entities[visible].waypoint >= 0) &&
          !moveTowards(visible, map.waypoints[map.entities[visible].waypoint].x,
                                map.waypoints[map.entities[visible].waypoint].y,
                                map.entities[visible].speed))
      {
        if (canInteract(map.waypoints[map.entities[visible].waypoint].condition, 1))
          executeEvent(map.waypoints[map.entities[visible].waypoint],
                                  findEntityIndex(map.waypoints[map.entities[visible].waypoint],
                                                    visible, -1), -1);

        map.entities[visible].waypoint = map.waypoints[map.entities[visible].waypoint].nextId;

        if ((map.entities[visible].waypoint == -1) &&
            (map.entities[visible].state == 3))
          if (skipDialogue)
            setCharacterState(visible, (byte) 12);
          else
            setCharacterState(visible, (byte) 2);
      }
    }

    // Camera pan: 8 pixels per frame on each axis, clamped at the waypoint. e.g. x 100 toward 117
    // goes 108, 116, then 124 clamped to 117. Once both axes arrive, follow is restored from
    // wasFollow and the waypoint's event runs.
    if ((map.camera.follow) && (map.camera.target != -1))
    {
      boolean xComplete = false;
      boolean yComplete = false;

      if (map.camera.x < map.waypoints[map.camera.target].x)
      {
        map.camera.x += 8;

        if (map.camera.x >= map.waypoints[map.camera.target].x)
        {
          map.camera.x = map.waypoints[map.camera.target].x;
          xComplete         = true;
        }
      }
      else if (map.camera.x > map.waypoints[map.camera.target].x)
      {
        map.camera.x -= 8;

        if (map.camera.x <= map.waypoints[map.camera.target].x)
        {
          map.camera.x = map.waypoints[map.camera.target].x;
          xComplete         = true;
        }
      }
      else
        xComplete = true;

      if (map.camera.y < map.waypoints[map.camera.target].y)
      {
        map.camera.y += 8;

        if (map.camera.y >= map.waypoints[map.camera.target].y)
        {
          map.camera.y = map.waypoints[map.camera.target].y;
          yComplete         = true;
        }
      }
      else if (map.camera.y > map.waypoints[map.camera.target].y)
      {
        map.camera.y -= 8;

        if (map.camera.y <= map.waypoints[map.camera.target].y)
        {
          map.camera.y = map.waypoints[map.camera.target].y;
          yComplete         = true;
        }
      }
      else
        yComplete = true;

      if ((xComplete) && (yComplete))
      {
        map.camera.follow    = map.camera.wasFollow;

        executeEvent(map.waypoints[map.camera.target],
                                  findEntityIndex(map.waypoints[map.camera.target],
                                                    map.camera.target, -1),
                                  -1);

        // Clearing the target and the pan origin ends the pan; node -29 checks fromX == -1 to
        // start a new one from the player.
        map.camera.target    = -1;
        map.camera.fromX = -1;
        map.camera.fromY = -1;
      }
    }

    map.camera.update();
  }

  /**
   * Dialog keys: remaining pages first, then pending level-up notices one member at a time, then
   * back to the state the dialog came from.
   */
  private void handleDialogKey(int key)
  {
    switch (key)
    {
    case 5:
    case 10:
      if (game.pageIndex + 1 < Canvas2.textPainter.pageCount())
      {
        game.pageIndex++;
        return;
      }

      // Show pending level-up notices, one party member at a time
      while (levelUpCursor < CardDatabase.partyIds.length
             && (CardDatabase.partyIds[levelUpCursor] == -1 || !CardDatabase.levelledUp[levelUpCursor]))
        levelUpCursor++;

      // A cursor below 4 means a member still has a notice: its flag is cleared and the cursor
      // moves past it so the next press looks further on. Slot 3 is named with names[4] while
      // quest 41 is in state 1.
      if (levelUpCursor < 4)
      {
        if (CardDatabase.levelledUp[levelUpCursor])
          CardDatabase.levelledUp[levelUpCursor] = false;

        if (levelUpCursor == 3 && AchievementTable.quests[41].state == 1)
          message = Strings.names[4] + Strings.msgTexts[13] + "%n%" + CardDatabase.levels[levelUpCursor];
        else
          message = Strings.names[levelUpCursor] + Strings.msgTexts[13] + "%n%" + CardDatabase.levels[levelUpCursor];

        Canvas2.textPainter.setText(message);
        levelUpCursor++;
        return;
      }

      // After the notices: back to event walk, or to the menu if it is in sub-state 11, otherwise
      // to exploration.
      if (previousState == 47)
      {
        nextState = 47;
        return;
      }

      if (previousState == 50 && GameMenuScreen.state == 11)
      {
        nextState = 50;
        return;
      }

      nextState = 41;
      break;
    }
  }

  /**
   * NPC menu keys: up and down wrap over npcMenuRows[0] rows, select talks, runs a service or
   * opens a quest, and key 11 leaves.
   */
  private void handleNpcMenuKey(int key)
  {
    // Keys are ignored during the frame paint skips and while a timer runs.
    if (game.prevState == -8)
      return;

    if (Canvas2.stateTimer != 0)
      return;

    switch (key)
    {
    case 2:
      // Adding count - 1 and taking the remainder moves up with wraparound: with 3 rows, row 0
      // goes to row 2.
      selectedIndex = (selectedIndex + ((npcMenuRows[0] - 1))) %
                  npcMenuRows[0];

      // In mode 0 row 0 is the talk row (-1) and row i maps to npcMenuRows[i]; mode 1 has no talk
      // row and reads npcMenuRows[i + 1].
      if (choiceMode == 0)
      {
        if (selectedIndex > 0)
          selectedTarget = npcMenuRows[selectedIndex];
        else
          selectedTarget = -1;
      }
      else if (choiceMode == 1)
        selectedTarget = npcMenuRows[selectedIndex + 1];

      break;

    case 8:
      selectedIndex = (selectedIndex + 1) % npcMenuRows[0];

      if (choiceMode == 0)
      {
        if (selectedIndex > 0)
          selectedTarget = npcMenuRows[selectedIndex];
        else
          selectedTarget = -1;
      }
      else if (choiceMode == 1)
        selectedTarget = npcMenuRows[selectedIndex + 1];

      break;

    case 5:
    case 10:
      // Talk row: starts the NPC's conversation if one exists, with resumeSlot -1 so no script
      // slot is advanced when it ends.
      if ((choiceMode == 0) && (selectedIndex == 0))
      {
        conversation = Checksum.findConversation(mapId, npcId);

        if (conversation >= 0)
        {
          resumeSlot = -1;
          nextState  = 46;
        }
      }
      else if (selectedTarget >= 115)
      {
        // Services from 115: 115 pays the experience bonus, 116 to 118 open menu sub-states 7, 8
        // and 10, and 119 opens choice 1. Each leaves through returnState.
        switch (selectedTarget)
        {
        case 115:
          if (goldBonus == 0)
            returnState = 41;
          else
          {
            // e.g. goldBonus 2 pays 200000 experience to each member below level 60.
            int expAmount = goldBonus * 100000;

            for (int i = 0; i < CardDatabase.partyIds.length; i++)
              if ((CardDatabase.partyIds[i] != -1) &&
                  (CardDatabase.levels[i] < 60))
              {
                CardDatabase.exp[i] += expAmount;
                int requiredExp     = Checksum.expFor(CardDatabase.levels[i]);

                // Levels are gained while the leftover covers the next requirement, up to 60: e.g.
                // level 5 holding need(5) + need(6) + 10 ends at level 7 with 10 left, if 10 is
                // below need(7).
                if (CardDatabase.exp[i] >= requiredExp)
                {
                  do
                  {
                    CardDatabase.exp[i] -= requiredExp;
                    CardDatabase.levels[i]++;
                    requiredExp = Checksum.expFor(CardDatabase.levels[i]);
                  }
                  while ((CardDatabase.exp[i] >= requiredExp) &&
                         (CardDatabase.levels[i] < 60));

                  // Stats are refreshed once and the flag set, which handleDialogKey later turns
                  // into a notice.
                  CardDatabase.refresh((byte) i);

                  CardDatabase.levelledUp[i] = true;
                }
              }

            message =
              Strings.msgTexts[20] + "%n%" + expAmount;
            // levelUpCursor 0 makes the dialog look for notices from the first member.
            levelUpCursor    = 0;
            goldBonus          = 0;
            returnState = 48;
          }

          break;

        case 116:
          menuScreen.pendingState = 7;
          returnState         = 50;
          break;

        case 117:
          menuScreen.pendingState = 8;
          returnState         = 50;
          break;

        case 118:
          // The fusion menu starts at its first row and step.
          menuScreen.fusionRow = 0;
          GameMenuScreen.fusionStep = 0;
          menuScreen.pendingState = 10;
          returnState         = 50;
          break;

        case 119:
          menuChoice  = 1;
          optionCursor = 0;
          pendingAction = (byte) -1;
          message = Strings.msgTexts[menuChoice];
          returnState = 51;
          break;
        }

        nextState = returnState;
      }
      else
      {
        // Quests in state 1 are offered; quests ready to hand in (state 2 with the items, or state
        // 3) open the same menu sub-state; others do nothing.
        if (AchievementTable.quests[selectedTarget].state == 1)
        {
          menuScreen.questId = (short) selectedTarget;
          nextState           = 50;
          menuScreen.pendingState = 9;
          menuScreen.questOffered = true;
        }
        else if (((AchievementTable.quests[selectedTarget].state == 2) &&
                  AchievementTable.hasRequiredItems(selectedTarget)) ||
                 (AchievementTable.quests[selectedTarget].state == 3))
        {
          menuScreen.questId = (short) selectedTarget;
          nextState           = 50;
          menuScreen.pendingState = 9;
          menuScreen.questOffered = true;
        }
      }

      break;

    case 11:

      // Leaving the menu pays any pending experience bonus first, in the same way as service 115,
      // and shows it in a dialog.
      if (goldBonus == 0)
        nextState = 41;
      else
      {
        int expAmount = goldBonus * 100000;

        for (int i = 0; i < CardDatabase.partyIds.length; i++)
          if ((CardDatabase.partyIds[i] != -1) &&
              (CardDatabase.levels[i] < 60))
          {
            CardDatabase.exp[i] += expAmount;

            int requiredExp = Checksum.expFor(CardDatabase.levels[i]);

            if (CardDatabase.exp[i] >= requiredExp)
            {
              do
              {
                CardDatabase.exp[i] -= requiredExp;
                CardDatabase.levels[i]++;
                requiredExp = Checksum.expFor(CardDatabase.levels[i]);
              }
              while ((CardDatabase.exp[i] >= requiredExp) &&
                     (CardDatabase.levels[i] < 60));

              CardDatabase.refresh((byte) i);

              CardDatabase.levelledUp[i] = true;
            }
          }

        message =
          Strings.msgTexts[20] + "%n%" + expAmount;
        levelUpCursor    = 0;
        goldBonus          = 0;
        nextState   = 48;
      }

      break;
    }
  }

  /**
   * Returns the next open world-map point after current, wrapping past the end. At least one point
   * must be open, as the scan has no other exit; e.g. with points 0, 1 and 4 open, 1 leads to 4
   * and 4 leads to 0.
   */
  private byte nextOpenPoint(byte current)
  {
    byte index;
    byte next = (byte) ((current) + 1);

    index = next < bigMapOpen.length ? next : 0;

    while (!(bigMapOpen[index]))
    {
      index++;

      if (index >= bigMapOpen.length)
        index = 0;
    }

    return index;
  }

  /**
   * Sets an entity's state and, except for kind 10 which only stores the state, the matching
   * animation: states 0 and 1 use animations 0 and 1, 2 stands, 3 walks, and 11 to 16 use 36 to
   * 39, 41 and 42.
   */
  private void setCharacterState(int index, byte state)
  {
    if (map.entities[index].kind == 10)
      map.entities[index].state = state;
    else
    {
      if (state == 0)
        map.entities[index].setAnim(0);
      else if (state == 1)
        map.entities[index].setAnim(1);
      else if (state == 2)
      {
        // Standing pose: sprite 40 uses 1, sprites 75, 80 and 81 use 2, others 6 plus facing; e.g.
        // facing 2 gives animation 8.
        if (map.entities[index].spriteId == 40)
          map.entities[index].setAnim(1);
        else if (map.entities[index].spriteId == 75
                 || map.entities[index].spriteId == 80
                 || map.entities[index].spriteId == 81)
          map.entities[index].setAnim(2);
        else
          map.entities[index].setAnim(map.entities[index].facing + 6);
      }
      else if (state == 3)
        setWalkAnim(index);
      else if (state ==11)
        map.entities[index].setAnim(36);
      else if (state ==12)
        map.entities[index].setAnim(37);
      else if (state ==13)
          map.entities[index].setAnim(38);
      else if (state ==14)
          map.entities[index].setAnim(39);
      else if (state ==15)
          map.entities[index].setAnim(41);
      else if (state ==16)
          map.entities[index].setAnim(42);

      map.entities[index].state = state;
    }
  }

  /**
   * Walking animation: sprite 40 uses 1, the node -41 mode uses 40, others 2 plus facing. It is
   * only set when it differs, so calling this on every step does not restart the cycle.
   */
  private void setWalkAnim(int index)
  {
    if (map.entities[index].spriteId == 40)
    {
      map.entities[index].setAnim(1);

      return;
    }

    if(skipDialogue)
    {
      map.entities[index].setAnim(40);

      return;
    }

    if (map.entities[index].animState !=
        (2 + map.entities[index].facing))
      map.entities[index].setAnim(2 + map.entities[index].facing);
  }

  /**
   * Resolves contacts among listed entities: roaming entities move first, then each pair goes to
   * resolveEntityPair with a kind 0 entity first against kinds 1, 3 and 10, or kind 1 against kind
   * 1; other pairs are skipped. Inactive entities (state 0) are ignored.
   */
  private void resolveCollisions()
  {
    updateRoamingEntities();

    for (int i = visibleCount - 1; i >= 0; i--)
    {
      int sprite = visibleSprites[i];

      if (map.entities[sprite].state == 0)
        continue;

      // Each pair is visited once, since j only runs below i.
      for (int j = i - 1; j >= 0; j--)
      {
        int entity = visibleSprites[j];

        if (map.entities[entity].state == 0)
          continue;

        byte spriteKind = map.entities[sprite].kind;
        byte entityKind = map.entities[entity].kind;
        int order;

        if (spriteKind == 0)
        {
          if (entityKind == 1 || entityKind == 3 || entityKind == 10)
            order = 1;
          else
            order = 0;
        }
        else if (spriteKind == 1)
        {
          if (entityKind == 1)
            order = 1;
          else if (entityKind == 0)
            order = -1;
          else
            order = 0;
        }
        else if (spriteKind == 10)
        {
          if (entityKind == 0)
            order = -1;
          else
            order = 0;
        }
        else if (spriteKind == 3 && entityKind == 0)
          order = -1;
        else
          order = 0;

        if (order > 0)
          resolveEntityPair(sprite, entity);

        if (order < 0)
          resolveEntityPair(entity, sprite);
      }

      // Link trigger bookkeeping after all pairs: 4 (touched this frame) becomes 2, and 5 (contact
      // ended) re-arms to 1, first running the event when its condition is 7. With
      // resolveEntityPair this fires a link once per contact.
      if (map.entities[sprite].link.trigger == 4)
        map.entities[sprite].link.trigger = 2;
      else if (map.entities[sprite].link.trigger == 5)
      {
        if (map.entities[sprite].link.condition == 7)
          executeEvent(map.entities[sprite].link,
                                      findEntityIndex(map.entities[sprite].link, -1, sprite), sprite);

        map.entities[sprite].link.trigger = 1;
      }
    }
  }

  /**
   * Moves wandering entities: visible kind 3 with sprite 4 or more and positive speed (except the
   * NPC being served), and visible kind 1. Inactive visible kind 1 entities wait out waitTicks,
   * then stand again once their home point is outside the view.
   */
  private void updateRoamingEntities()
  {
    for (int i = visibleCount - 1; i >= 0; i--)
    {
      int sprite = visibleSprites[i];

      if (map.entities[sprite].kind == 0)
        continue;

      if (map.entities[sprite].state != 0)
      {
        if ((targetEntity != sprite) &&
            (map.entities[sprite].spriteId >= 4) &&
            (map.entities[sprite].kind == 3) &&
            (!map.entities[sprite].hidden) &&
            (map.entities[sprite].speed > 0))
          updateNpc(sprite);
        else if ((map.entities[sprite].kind == 1) &&
                 (!map.entities[sprite].hidden))
          updateNpc(sprite);
      }
      else if ((map.entities[sprite].kind == 1) &&
               (!map.entities[sprite].hidden))
      {
        // The home test uses the 240 x 320 view rectangle, so the entity returns only when its
        // home point is off screen.
        if (map.entities[sprite].waitTicks > 0)
          map.entities[sprite].waitTicks--;
        else if (map.entities[sprite].homeX <= map.camera.viewX ||
                 map.entities[sprite].homeX >= map.camera.viewX + 240 ||
                 map.entities[sprite].homeY <= map.camera.viewY ||
                 map.entities[sprite].homeY >= map.camera.viewY + 320)
          setCharacterState(sprite, (byte) 2);
      }
    }
  }

  /**
   * Handles one pair. On overlap it pushes first and a kind 3 second apart, fires second's link,
   * starts a battle or pays loot for kind 0 against kind 1, and stops walking NPCs; otherwise it
   * checks whether a kind 0 first is facing second within reach.
   */
  private void resolveEntityPair(int first, int second)
  {
    int[] firstBox = map.entities[first].getBox(51);
    int[] secondBox = map.entities[second].getBox(51);
    // Box overlap from doubled centre distances: |2(ax - bx) + aw - bw| < aw + bw avoids halving.
    // e.g. a at x 0 and b at x 8, both 10 wide: |-16| = 16 < 20, so they overlap on x.
    boolean overlap = (firstBox != null) && (secondBox != null)
        && Math.abs(((firstBox[0] - secondBox[0]) << 1) + firstBox[2] - secondBox[2]) < firstBox[2] + secondBox[2]
        && Math.abs(((firstBox[1] - secondBox[1]) << 1) + firstBox[3] - secondBox[3]) < firstBox[3] + secondBox[3];

    if (overlap)
    {
      if (map.entities[second].kind == 3)
      {
        // Push the two entities apart along each axis
        int firstMove  = map.entities[first].x - map.entities[first].lastX;
        // Movement this frame on the x axis, from the positions before it.
        int secondMove = map.entities[second].x - map.entities[second].lastX;

        // Both moving right: the one behind is placed just behind the leader, if the leader's flag
        // bits 1 and 2 are both set. Head-on: both are put back where they meet. One still: the
        // mover stops at contact if it started clear. Leftward and vertical cases mirror this with
        // other flag bits.
        if (firstMove > 0)
        {
          if (secondMove > 0)
          {
            if (map.entities[first].lastX > map.entities[second].lastX)
            {
              if ((map.entities[first].flags & 3) == 3)
              {
                // span is the distance kept between the two x positions so that their boxes just
                // touch.
                int span = map.entities[second].box[0] + map.entities[second].box[2] - map.entities[second].x
                             + map.entities[first].x - map.entities[first].box[0];
                map.entities[second].x = map.entities[first].x - span;
              }
            }
            else if (map.entities[first].lastX < map.entities[second].lastX
                     && (map.entities[second].flags & 3) == 3)
            {
              int span = map.entities[first].box[0] + map.entities[first].box[2] - map.entities[first].x
                           + map.entities[second].x - map.entities[second].box[0];
              map.entities[first].x = map.entities[second].x - span;
            }
          }
          else if (secondMove < 0)
          {
            int span = map.entities[first].box[0] + map.entities[first].box[2] - map.entities[first].x
                         + map.entities[second].x - map.entities[second].box[0];
            // Meeting point by share of the closing speed: e.g. first from 0 moving +4, second
            // from 20 moving -4, span 14: first = 0 + 4 * (20 - 0 - 14) / 8 = 3, second = 17.
            map.entities[first].x = map.entities[first].lastX
                + firstMove * (map.entities[second].lastX - map.entities[first].lastX - span) / (firstMove - secondMove);
            map.entities[second].x = map.entities[first].x + span;
          }
          else if ((map.entities[second].flags & 3) == 3)
          {
            int span = map.entities[first].box[0] + map.entities[first].box[2] - map.entities[first].x
                         + map.entities[second].x - map.entities[second].box[0];

            // The mover stops at contact only if it started at least span away; one that already
            // overlapped at the start is left where it is.
            if (map.entities[first].lastX + span <= map.entities[second].lastX)
              map.entities[first].x = map.entities[second].x - span;
          }
        }
        else if (firstMove < 0)
        {
          if (secondMove > 0)
          {
            int span = map.entities[second].box[0] + map.entities[second].box[2] - map.entities[second].x
                         + map.entities[first].x - map.entities[first].box[0];
            map.entities[first].x = map.entities[first].lastX
                + firstMove * (map.entities[first].lastX - map.entities[second].lastX - span) / (secondMove - firstMove);
            map.entities[second].x = map.entities[first].x - span;
          }
          else if (secondMove < 0)
          {
            if (map.entities[first].lastX > map.entities[second].lastX)
            {
              if ((map.entities[second].flags & 1) == 1)
              {
                int span = map.entities[second].box[0] + map.entities[second].box[2] - map.entities[second].x
                             + map.entities[first].x - map.entities[first].box[0];
                map.entities[first].x = map.entities[second].x + span;
              }
            }
            else if (map.entities[first].lastX < map.entities[second].lastX
                     && (map.entities[first].flags & 1) == 1)
            {
              int span = map.entities[first].box[0] + map.entities[first].box[2] - map.entities[first].x
                           + map.entities[second].x - map.entities[second].box[0];
              map.entities[second].x = map.entities[first].x + span;
            }
          }
          else if ((map.entities[second].flags & 1) == 1)
          {
            int span = map.entities[second].box[0] + map.entities[second].box[2] - map.entities[second].x
                         + map.entities[first].x - map.entities[first].box[0];

            if (map.entities[first].lastX - span >= map.entities[second].lastX)
              map.entities[first].x = map.entities[second].x + span;
          }
        }
        else if (secondMove > 0)
        {
          if ((map.entities[first].flags & 3) == 3)
          {
            int span = map.entities[second].box[0] + map.entities[second].box[2] - map.entities[second].x
                         + map.entities[first].x - map.entities[first].box[0];

            if (map.entities[second].lastX + span <= map.entities[first].lastX)
              map.entities[second].x = map.entities[first].x - span;
          }
        }
        else if (secondMove < 0 && (map.entities[first].flags & 1) == 1)
        {
          int span = map.entities[first].box[0] + map.entities[first].box[2] - map.entities[first].x
                       + map.entities[second].x - map.entities[second].box[0];

          if (map.entities[second].lastX - span >= map.entities[first].lastX)
            map.entities[second].x = map.entities[first].x + span;
        }

        // The same treatment on y.
        firstMove  = map.entities[first].y - map.entities[first].lastY;
        secondMove = map.entities[second].y - map.entities[second].lastY;

        if (firstMove > 0)
        {
          if (secondMove > 0)
          {
            if (map.entities[first].lastY > map.entities[second].lastY)
            {
              int span = map.entities[first].y - map.entities[first].box[1]
                           + (map.entities[second].box[3] - (map.entities[second].y - map.entities[second].box[1]));
              map.entities[second].y = map.entities[first].y - span;
            }
            else if (map.entities[first].lastY < map.entities[second].lastY)
            {
              int span = map.entities[second].y - map.entities[second].box[1]
                           + (map.entities[first].box[3] - (map.entities[first].y - map.entities[first].box[1]));
              map.entities[first].y = map.entities[second].y - span;
            }
          }
          else if (secondMove < 0)
          {
            int span = map.entities[second].y - map.entities[second].box[1]
                         + (map.entities[first].box[3] - (map.entities[first].y - map.entities[first].box[1]));
            map.entities[first].y = map.entities[first].lastY
                + firstMove * (map.entities[second].lastY - map.entities[first].lastY - span) / (firstMove - secondMove);
            map.entities[second].y = map.entities[first].y + span;
          }
          else
          {
            int span = map.entities[second].y - map.entities[second].box[1]
                         + (map.entities[first].box[3] - (map.entities[first].y - map.entities[first].box[1]));

            if (map.entities[first].lastY + span <= map.entities[second].lastY)
              map.entities[first].y = map.entities[second].y - span;
          }
        }
        else if (firstMove < 0)
        {
          if (secondMove > 0)
          {
            int span = map.entities[first].y - map.entities[first].box[1]
                         + (map.entities[second].box[3] - (map.entities[second].y - map.entities[second].box[1]));
            map.entities[first].y = map.entities[first].lastY
                + firstMove * (map.entities[first].lastY - map.entities[second].lastY - span) / (secondMove - firstMove);
            map.entities[second].y = map.entities[first].y - span;
          }
          else if (secondMove < 0)
          {
            if (map.entities[first].lastY > map.entities[second].lastY)
            {
              if ((map.entities[second].flags & 2) == 2)
              {
                int span = map.entities[first].y - map.entities[first].box[1]
                             + (map.entities[second].box[3] - (map.entities[second].y - map.entities[second].box[1]));
                map.entities[first].y = map.entities[second].y + span;
              }
            }
            else if (map.entities[first].lastY < map.entities[second].lastY
                     && (map.entities[first].flags & 2) == 2)
            {
              int span = map.entities[second].y - map.entities[second].box[1]
                           + (map.entities[first].box[3] - (map.entities[first].y - map.entities[first].box[1]));
              map.entities[second].y = map.entities[first].y + span;
            }
          }
          else if ((map.entities[second].flags & 2) == 2)
          {
            int span = map.entities[first].y - map.entities[first].box[1]
                         + (map.entities[second].box[3] - (map.entities[second].y - map.entities[second].box[1]));

            if (map.entities[first].lastY - span >= map.entities[second].lastY)
              map.entities[first].y = map.entities[second].y + span;
          }
        }
        else if (secondMove > 0)
        {
          int span = map.entities[first].y - map.entities[first].box[1]
                       + (map.entities[second].box[3] - (map.entities[second].y - map.entities[second].box[1]));

          if (map.entities[second].lastY + span <= map.entities[first].lastY)
            map.entities[second].y = map.entities[first].y - span;
        }
        else if (secondMove < 0 && (map.entities[first].flags & 2) == 2)
        {
          int span = map.entities[second].y - map.entities[second].box[1]
                       + (map.entities[first].box[3] - (map.entities[first].y - map.entities[first].box[1]));

          if (map.entities[second].lastY - span >= map.entities[first].lastY)
            map.entities[second].y = map.entities[first].y + span;
        }
      }

      // Link handling: an armed link (trigger 1) runs its event and goes to 4 when it became 2 or
      // has condition 7; a link at 2 or 5 goes back to 4, so a continued contact does not fire
      // again.
      if (map.entities[second].link.type != -1)
      {
        if (map.entities[second].link.trigger == 1)
        {
          runLinkEvent(first, second);

          if ((map.entities[second].link.trigger == 2) ||
              (map.entities[second].link.condition == 7))
            map.entities[second].link.trigger = 4;
        }
        else if ((map.entities[second].link.trigger == 5) ||
                 (map.entities[second].link.trigger == 2))
          map.entities[second].link.trigger = 4;
      }

      // Kind 0 touching kind 1: the latter goes inactive for 100 ticks; without the talking mode a
      // battle starts, with it three loot draws from the map's table are turned into gold.
      if (!talking)
      {
        if ((map.entities[first].kind == 0) &&
            (map.entities[second].kind == 1))
        {
          setCharacterState(second, (byte) 0);
          map.entities[second].waitTicks = 100;
          nextState = 42;
        }
      }
      else if ((map.entities[first].kind == 0) &&
               (map.entities[second].kind == 1))
      {
        setCharacterState(second, (byte) 0);
        map.entities[second].waitTicks = 100;

        int goldAmount = 0;
        int lootRow = -1;

        // The loot row is that of the first quest in this stage's list that is in state 1, or the
        // last row if none is.
        for (int i = 0; i < Codes.shopItems[Codes.stageIndex[mapId]].length; i++)
        {
          short quest = Codes.shopItems[Codes.stageIndex[mapId]][i];

          if (AchievementTable.quests[quest].state == 1)
          {
            lootRow = i;
            break;
          }
        }

        if (lootRow == -1)
          lootRow = Codes.shopItems[Codes.stageIndex[mapId]].length - 1;

        // Each of the three draws adds its item's price; -1 entries add nothing. If all miss, a
        // different message is shown.
        for (int i = 0; i < 3; i++)
        {
          short lootId = Codes.lootTable[Codes.stageIndex[mapId]][lootRow][DrawUtil.randomInt(Codes.lootTable[Codes.stageIndex[mapId]].length)];

          if (lootId != -1)
            goldAmount += Checksum.priceOf(lootId);
        }

        if (goldAmount > 0)
        {
          CardDatabase.gold += goldAmount;

          addMessage(Strings.msgTexts[14] + goldAmount);
        }
        else
          addMessage(Strings.msgTexts[23]);
      }

      // A walking kind 3 NPC that is touched stops and faces the toucher: (facing + 2) & 3, e.g. 1
      // becomes 3.
      if ((map.entities[second].kind == 3) &&
          (map.entities[second].state == 3))
      {
        setCharacterState(second, (byte) 2);
        map.entities[second].facing = (byte) ((map.entities[first].facing + 2) & 3);

        if ((map.entities[second].state == 2) ||
            (map.entities[second].state == 3))
          setCharacterState(second, (byte) 2);
      }
    }
    else
    {
      // Without overlap, a kind 0 entity facing an armed link on a kind 3 or kind 0 entity, within
      // 8 pixels in front and overlapping its side span, triggers it.
      int reach = -1;

      if (map.entities[first].kind == 0)
      {
        if (((map.entities[second].kind == 3) ||
             (map.entities[second].kind == 0)) &&
            (map.entities[second].link.type != -1) &&
            (map.entities[second].link.trigger == 1))
          reach = 8;

        if (reach > 0)
        {
          boolean inReach = false;

          // Facing the other entity within reach
          switch (map.entities[first].facing)
          {
          case 0:
            // Facing up: horizontal spans overlap, the other is above, and its bottom lies within
            // 8 pixels of this box's top.
            if (map.entities[first].box[0] + map.entities[first].box[2] > map.entities[second].box[0] &&
                map.entities[first].box[0] < map.entities[second].box[0] + map.entities[second].box[2] &&
                map.entities[first].y > map.entities[second].y &&
                map.entities[first].box[1] < map.entities[second].box[1] + map.entities[second].box[3] + 8)
              inReach = true;

            break;

          case 1:
            if (map.entities[first].box[1] + map.entities[first].box[3] > map.entities[second].box[1] &&
                map.entities[first].box[1] < map.entities[second].box[1] + map.entities[second].box[3] &&
                map.entities[first].x < map.entities[second].x &&
                map.entities[first].box[0] + map.entities[first].box[2] > map.entities[second].box[0] - 8)
              inReach = true;

            break;

          case 2:
            if (map.entities[first].box[0] + map.entities[first].box[2] > map.entities[second].box[0] &&
                map.entities[first].box[0] < map.entities[second].box[0] + map.entities[second].box[2] &&
                map.entities[first].y < map.entities[second].y &&
                map.entities[first].box[1] + map.entities[first].box[3] > map.entities[second].box[1] - 8)
              inReach = true;

            break;

          case 3:
            if (map.entities[first].box[1] + map.entities[first].box[3] > map.entities[second].box[1] &&
                map.entities[first].box[1] < map.entities[second].box[1] + map.entities[second].box[3] &&
                map.entities[first].x > map.entities[second].x &&
                map.entities[first].box[0] < map.entities[second].box[0] + map.entities[second].box[2] + 8)
              inReach = true;

            break;
          }

          if (inReach)
          {
            runLinkEvent(first, second);

            // With the action key pressed this frame, both stop and the other turns to face the
            // player.
            if (actionPressed)
            {
              setCharacterState(first, (byte) 2);

              map.entities[second].facing = (byte) ((map.entities[first].facing + 2) & 3);

              if ((map.entities[second].state == 2) ||
                  (map.entities[second].state == 3))
                setCharacterState(second, (byte) 2);
            }
          }
        }
      }

      // A link left at 2 without contact moves to 5, which resolveCollisions turns back into 1.
      if(map.entities[second].link.trigger == 2)
        map.entities[second].link.trigger = 5;
    }
  }

  /**
   * Runs owner's link event when its condition passes, on the subject picked by findEntityIndex.
   */
  private void runLinkEvent(int actor, int owner)
  {
    if (!canInteract(map.entities[owner].link.condition, 1))
      return;

    int subject = findEntityIndex(map.entities[owner].link, actor, owner);
    executeEvent(map.entities[owner].link, subject, owner);
  }

  /**
   * Moves an entity one step toward a target and reports progress. A non-negative step means an
   * absolute target reached one axis at a time; a negative step means targetX and targetY are
   * offsets applied on both axes. Returns false on arrival or when the axis that should move did
   * not change.
   */
  private boolean moveTowards(int index, int targetX, int targetY, int step)
  {
    if ((step >= 0) &&
        (map.entities[index].x == targetX) &&
        (map.entities[index].y == targetY))
      return false;

    setWalkAnim(index);

    // Box taken before moving; each map.moveStep call limits the step against it.
    lastCollisionBox = map.entities[index].getBox(51);

    if(step >= 0)
    {
      // Axis choice: only x differs, move x; only y differs, move y; both differ, facing up or
      // down picks y and facing left or right picks x.
      if (map.entities[index].x != targetX)
      {
        if (map.entities[index].y == targetY)
        {
          moveX = step;
          moveY = 0;
        }
        else
        {
          switch (map.entities[index].facing)
          {
          case 0:
          case 2:
            if (map.entities[index].y == targetY)
            {
              moveX = step;
              moveY = 0;
            }
            else
            {
              moveX = 0;
              moveY = step;
            }

            break;

          case 1:
          case 3:
            if (map.entities[index].x != targetX)
            {
              moveX = step;
              moveY = 0;
            }
            else
            {
              moveX = 0;
              moveY = step;
            }

            break;
          }
        }
      }
      else
      {
        moveX = 0;
        moveY = step;
      }

      if (moveY != 0)
        if (map.entities[index].y > targetY)
        {
          // Clamped so the step never passes the target; a facing change reapplies the current
          // state to switch the animation.
          map.entities[index].y = Math.max(targetY,
                                           map.entities[index].y -
                                           map.moveStep(lastCollisionBox, 0, moveY));

          if (map.entities[index].facing != 0)
          {
            map.entities[index].facing = 0;

            setCharacterState(index, map.entities[index].state);
          }
        }
        else if (map.entities[index].y < targetY)
        {
          map.entities[index].y = Math.min(targetY,
                                           map.entities[index].y +
                                           map.moveStep(lastCollisionBox, 2, moveY));

          if (map.entities[index].facing != 2)
          {
            map.entities[index].facing = 2;

            setCharacterState(index, map.entities[index].state);
          }
        }

      // If x still differs and y did not change this frame, x moves instead, so a blocked vertical
      // step falls through to the other axis.
      if ((map.entities[index].x != targetX) &&
          (map.entities[index].y == map.entities[index].lastY))
      {
        moveX = step;
        moveY = 0;
      }

      if (moveX != 0)
        if (map.entities[index].x > targetX)
        {
          map.entities[index].x = Math.max(targetX,
                                           map.entities[index].x -
                                           map.moveStep(lastCollisionBox, 3, moveX));

          if (map.entities[index].facing != 3)
          {
            map.entities[index].facing = 3;

            setCharacterState(index, map.entities[index].state);
          }
        }
        else if (map.entities[index].x < targetX)
        {
          map.entities[index].x = Math.min(targetX,
                                           map.entities[index].x +
                                           map.moveStep(lastCollisionBox, 1, moveX));

          if (map.entities[index].facing != 1)
          {
            map.entities[index].facing = 1;

            setCharacterState(index, map.entities[index].state);
          }
        }
    }
    else
    {
      // Negative step: the target is a relative offset
      moveX = targetX;
      moveY = targetY;

      // Offsets use the same map.moveStep limits, one direction code per sign.
      if (moveX > 0)
        map.entities[index].x += map.moveStep(lastCollisionBox, 1, moveX);
      else if (moveX < 0)
        map.entities[index].x -= map.moveStep(lastCollisionBox, 3, -moveX);

      if (moveY > 0)
        map.entities[index].y += map.moveStep(lastCollisionBox, 2, moveY);
      else if (moveY < 0)
        map.entities[index].y -= map.moveStep(lastCollisionBox, 0, -moveY);
    }

    // Progress check: false on arrival, or when a chosen axis still equals lastX or lastY.
    if ((step >= 0) &&
        (map.entities[index].x == targetX) &&
        (map.entities[index].y == targetY))
      return false;
    else if ((moveX != 0) &&
             (map.entities[index].x == map.entities[index].lastX))
      return false;
    else if ((moveY != 0) &&
             (map.entities[index].y == map.entities[index].lastY))
      return false;
    else
      return true;
  }

  /**
   * Wandering for one NPC: it may start walking, walks home when too far away, turns at random,
   * turns when blocked, and sometimes stops.
   */
  private void updateNpc(int index)
  {
    // A standing NPC starts walking when randomInt(10) returns 0.
    if (map.entities[index].state == 2)
      if (DrawUtil.randomInt(10) == 0)
        setCharacterState(index, (byte) 3);

    if (map.entities[index].state != 3)
      return;

    // While pausing, the NPC walks back toward its home point until arrived is set.
    if (map.entities[index].pausing)
    {
      if (!map.entities[index].arrived)
      {
        moveTowards(index, map.entities[index].homeX,
                           map.entities[index].homeY,
                           map.entities[index].speed);

        return;
      }

      map.entities[index].arrived = false;
      map.entities[index].pausing = false;
    }

    // A random turn is considered every 18 to 21 frames, varying by index & 3, and taken when
    // randomInt(3) returns 0; the loop rerolls until the facing changes.
    if ((Canvas2.frameCounter % (18 + (index & 3)) == 0) &&
        (DrawUtil.randomInt(3) == 0))
    {
      int newFacing;

      while ((newFacing = DrawUtil.randomInt(4)) ==
             (map.entities[index].facing));

      map.entities[index].facing = (byte) newFacing;
      setCharacterState(index, map.entities[index].state);
    }

    boolean moved;

    switch (map.entities[index].facing)
    {
    case 0:
      // The target is speed + 1 away with a step of speed, so a free step never arrives and false
      // means blocked.
      moved = moveTowards(index, map.entities[index].x,
                              map.entities[index].y - map.entities[index].speed - 1,
                              map.entities[index].speed);
      break;

    case 1:
      moved = moveTowards(index,
                              map.entities[index].x + map.entities[index].speed + 1,
                              map.entities[index].y, map.entities[index].speed);
      break;

    case 2:
      moved = moveTowards(index, map.entities[index].x,
                              map.entities[index].y + map.entities[index].speed + 1,
                              map.entities[index].speed);
      break;

    case 3:
      moved = moveTowards(index,
                              map.entities[index].x - map.entities[index].speed - 1,
                              map.entities[index].y, map.entities[index].speed);
      break;

    default:
      moved = false;
      break;
    }

    // Blocked: any other facing is picked.
    if (!moved)
    {
      int newFacing;

      while ((newFacing = DrawUtil.randomInt(4)) ==
             (map.entities[index].facing));

      map.entities[index].facing = (byte) (newFacing);

      setCharacterState(index, map.entities[index].state);
    }

    // Wandered too far from home: walk back
    if (((map.entities[index].x - map.entities[index].homeX) > map.entities[index].tolerance) ||
        ((map.entities[index].homeX - map.entities[index].x) > map.entities[index].tolerance) ||
        ((map.entities[index].y - map.entities[index].homeY) > map.entities[index].tolerance) ||
        ((map.entities[index].homeY - map.entities[index].y) > map.entities[index].tolerance))
      map.entities[index].pausing = true;

    // randomInt(100) returning 0 stops the NPC.
    if (DrawUtil.randomInt(100) == 0)
      setCharacterState(index, (byte) 2);
  }

  /**
   * Decodes a link or waypoint condition: negative fails, the low two bits must equal 1, the bit
   * of value 4 also requires the action key (and makes the player stand), and the bits from 3 up
   * name a quest that must be in state 4. e.g. 41: 41 & 3 = 1, 41 & 4 = 0, 41 >>> 3 = 5, so it
   * passes once quest 5 is in state 4.
   */
  private boolean canInteract(int condition, int unused)
  {
    if (condition < 0)
      return false;

    if ((condition & 3) != 1)
      return false;

    if ((condition & 4) == 4)
    {
      if (actionPressed)
      {
        setCharacterState(map.playerIndex, (byte) 2);

        if (AchievementTable.quests[condition >>> 3].state == 4)
          return true;

        return false;
      }

      return false;
    }

    if (AchievementTable.quests[condition >>> 3].state == 4)
      return true;

    return false;
  }

  /**
   * Picks the entity a node acts on: in battle, self; target -1, other; a non-negative target, the
   * last entity with that id, or self if none; any other target, self.
   */
  public final int findEntityIndex(ScriptNode node, int self, int other)
  {
    if (state == 42)
      return self;

    if (node.target == -1)
      return other;
    else if (node.target >= 0)
    {
      for (int i = map.entityCount - 1; i >= 0; i--)
        if (map.entities[i].id == node.target)
          return i;

      return self;
    }

    return self;
  }

  /**
   * Interprets one script node by its type; node.target usually names an entity id and node.value
   * the parameter. Most cases return at once; a few leave the switch with nothing more to do.
   */
  public final void executeEvent(ScriptNode node, int actor, int owner)
  {
    ItemEntry lootItem = null;

    switch (node.type)
    {
    // Toll gate: targets 200 to 219 pass; otherwise an unpaid toll opens choice 0 and a paid one
    // passes. Passing sets nextId to the following node.
    case -43:
      if(node.target >= 200 && node.target < 220)
      {
        node.nextId = (short) (node.id + 1);
        return;
      }

      if (tollPaid == 0)
      {
        menuChoice  = 0;
        optionCursor = 0;
        pendingAction = (byte) -1;
        message = Strings.prompts[1];
        nextState = 51;
        return;
      }

      node.nextId = (short) (node.id + 1);
      return;

    case -42:
      // Ending: state 43 is requested and the battle's resources are released.
      nextState = 43;
      battle.release();
      return;

    case -41:
      skipDialogue = true;
      return;

    case -40:
      // Choice prompt whose options come from optionTable[value].
      menuChoice  = (byte) node.value;
      optionCursor = 0;
      pendingAction = (byte) -1;
      message = Strings.prompts[3];
      nextState = 51;
      return;

    case -39:
      // Shows (-39) or hides (-38) the last entity with the target id.
      for (int i = map.entityCount - 1; i >= 0; i--)
        if (map.entities[i].id == node.target)
        {
          map.entities[i].hidden = false;
          return;
        }

      return;

    case -38:
      for (int i = map.entityCount - 1; i >= 0; i--)
        if (map.entities[i].id == node.target)
        {
          map.entities[i].hidden = true;
          return;
        }

      return;

    case -37:
      for (int i = map.entityCount - 1; i >= 0; i--)
        if (map.entities[i].id == node.target)
        {
          // Sets the entity's walk speed.
          map.entities[i].speed = (byte) node.value;
          return;
        }

      return;

    case -36:
      ScriptScheduler.setTimer(node.value);
      return;

    case -35:
      for (int i = map.entityCount - 1; i >= 0; i--)
        if (map.entities[i].id == node.target)
        {
          // Effect 162 only when value is 1; the script waits 10 frames either way, provided the
          // entity exists.
          if(node.value == 1)
            addSpriteEffect((short) 162,
                               1,
                               map.entities[i].x,
                               map.entities[i].y,
                               map.sprites,
                               (short) 0);

          ScriptScheduler.setTimer(10);
          return;
        }

      return;

    case -34:
      for (int i = map.entityCount - 1; i >= 0; i--)
        if (map.entities[i].id == node.target)
        {
          // Effect 161 with value as its animation, then a 30-frame wait.
          addSpriteEffect((short) 161,
                             node.value,
                             map.entities[i].x,
                             map.entities[i].y,
                             map.sprites,
                             (short) 0);
          ScriptScheduler.setTimer(30);
          return;
        }

      return;

    case -33:
      // Sets a quest to state 3 with no progress, as acceptQuest does for quests that are ready at
      // once.
      AchievementTable.quests[node.value].state = 3;
      AchievementTable.quests[node.value].progress = 0;
      return;

    case -32:
      // Battle against the given boss.
      pendingBoss = (byte) node.value;
      nextState           = 42;
      return;

    case -31:
      // Acts as if the action key had been pressed this frame.
      actionPressed = true;
      return;

    case -30:
      // Pan target: each matching waypoint is moved to the player and, since the loop runs
      // downward without stopping, the lowest matching index is targeted; wasFollow false keeps
      // follow off after the pan.
      for (int i = map.waypointCount - 1; i >= 0; i--)
        if (node.value == map.waypoints[i].id)
        {
          map.camera.target   = (short) i;
          map.waypoints[i].x = map.entities[map.playerIndex].x;
          map.waypoints[i].y = map.entities[map.playerIndex].y;
        }

      map.camera.wasFollow = false;
      return;

    case -29:
      // Starts a pan to the waypoint: follow is set on, with no pan in progress (fromX -1) the
      // camera first jumps to the player, and the start point is recorded.
      for (int i = map.waypointCount - 1; i >= 0; i--)
        if (node.value == map.waypoints[i].id)
          map.camera.target = (short) i;

      map.camera.follow = true;

      if (map.camera.fromX == -1)
      {
        map.camera.x = map.entities[map.playerIndex].x;
        map.camera.y = map.entities[map.playerIndex].y;
      }

      map.camera.fromX         = map.camera.x;
      map.camera.fromY         = map.camera.y;
      map.camera.wasFollow = map.camera.follow;
      return;

    case -28:
      // World map: cursor from the current map, then open points from map and quest states. e.g.
      // on map 23 with quest 39 in state 4, points 1, 5 and 6 are open and the cursor is on 6.
      nextState = 52;

      if (mapId == 2)
        bigMapCursorIndex = 0;
      else if (mapId == 7 || mapId == 10)
        bigMapCursorIndex = 1;
      else if (mapId == 12)
        bigMapCursorIndex = 2;
      else if (mapId == 16)
        bigMapCursorIndex = 3;
      else if (mapId == 17 || mapId == 18)
        bigMapCursorIndex = 4;
      else if (mapId == 19 || mapId == 22)
        bigMapCursorIndex = 5;
      if (mapId == 23 || mapId == 24)
        bigMapCursorIndex = 6;

      for (int i = 0; i < bigMapOpen.length; i++)
        bigMapOpen[i] = false;

      if (mapId == 2 || mapId == 7)
        bigMapOpen[0] = true;

      if ((mapId == 2 && AchievementTable.quests[7].state == 4) || mapId == 7 || mapId == 10
          || mapId == 12 || (mapId == 23 && AchievementTable.quests[39].state == 4))
        bigMapOpen[1] = true;

      if (mapId == 10 || mapId == 12)
        bigMapOpen[2] = true;

      if (mapId == 16 || mapId == 17 || mapId == 19)
        bigMapOpen[3] = true;

      if (mapId == 16 || mapId == 17 || mapId == 18 || mapId == 19)
        bigMapOpen[4] = true;

      if ((mapId == 16 && AchievementTable.quests[26].state == 4)
          || (mapId == 17 && AchievementTable.quests[26].state == 4)
          || mapId == 19 || mapId == 22 || mapId == 23)
        bigMapOpen[5] = true;

      if (mapId == 22 || mapId == 23 || mapId == 24 || (mapId == 12 && AchievementTable.quests[39].state == 4))
        bigMapOpen[6] = true;

      return;

    case -27:
      // NPC interaction: target -1 means the link owner's own id. An NPC with only the talk row
      // starts its conversation; otherwise both stop and, if the player entity is kind 0, the NPC
      // menu opens.
      if (node.target == -1)
        npcId = map.entities[owner].id;
      else
        npcId = node.target;

      targetEntity = owner;
      npcMenuRows = Checksum.npcMenu(mapId, npcId);

      if (npcMenuRows[0] == 1)
      {
        conversation = Checksum.findConversation(mapId, npcId);

        if (conversation >= 0)
        {
          resumeSlot = -1;
          nextState  = 46;

          setCharacterState(map.playerIndex, (byte) 2);
          return;
        }

        break;
      }

      setCharacterState(map.playerIndex, (byte) 2);

      if (map.entities[targetEntity].state == 3)
        setCharacterState(targetEntity, (byte) 2);

      if (map.entities[map.playerIndex].kind == 0)
      {
        nextState = 49;
        return;
      }

      break;

    case -26:
      // Sets the battle's own state to 10.
      battle.state = 10;
      return;

    case -25:
      return;

    case -24:
      // Changes the music track.
      loadSong(node.value);
      return;

    case -23:
      abandonQuest(node.value);
      return;

    case -22:
      updateNpcIndicators();
      return;

    case -21:
      // Removes one of the item with that id.
      CardDatabase.remove(new ItemEntry((short) node.value, (byte) 1), 1);
      return;

    case -20:
      // Treasure by value: 200 to 209 gives randomRange(100, 200) gold and item 79 when
      // randomInt(100) < 25; 210 to 219 gives randomRange(200, 500) and item 80 likewise; 220 to
      // 229 gives randomRange(2000, 5000), item 81 and five of one random item from 73 to 78.
      // Other values give 0 gold.
      setCharacterState(map.playerIndex, (byte) 2);

      int amount = 0;

      if ((node.value >= 200) && (node.value < 210))
      {
        amount = DrawUtil.randomRange(100, 200);
        if(DrawUtil.randomInt(100) < 25)
          lootItem = new ItemEntry((short) 79, (byte) 1);
      }
      else if ((node.value >= 210) && (node.value < 220))
      {
        amount = DrawUtil.randomRange(200, 500);
        if(DrawUtil.randomInt(100) < 25)
          lootItem = new ItemEntry((short) 80, (byte) 1);
      }
      else if ((node.value >= 220) && (node.value < 230))
        amount = DrawUtil.randomRange(2000, 5000);

      CardDatabase.gold += amount;

      message = Strings.msgTexts[14] + "%n%" + amount;

      if ((node.value >= 220) && (node.value < 230))
      {
        ItemEntry lootItem2 = new ItemEntry((short) 81, (byte) 1);
        CardDatabase.add(lootItem2);

        message += "%n%" + Strings.msgTexts[17] + "%n%"
                   + Strings.itemNames[lootItem2.itemId];

        int rand = DrawUtil.randomInt(6);
        short[] potions = { 73, 74, 75, 76, 77, 78 };
        ItemEntry lootItem3 = new ItemEntry(potions[rand], (byte) 5);
        CardDatabase.add(lootItem3);

        message += "%n%" + Strings.msgTexts[18] + "%n%"
                   + Strings.itemNames[lootItem3.itemId] + "x5";
      }
      else if (lootItem != null)
      {
        CardDatabase.add(lootItem);

        message += "%n%" + Strings.msgTexts[17] + "%n%"
                   + Strings.itemNames[lootItem.itemId] + "%n%";
      }

      // levelUpCursor 4 keeps the dialog from looking for level-up notices.
      levelUpCursor    = 4;
      nextState = 48;
      return;

    case -19:
      // Flash toggle: from clear, fade into value over 7 frames; from covered, fade back out. The
      // script waits 8 frames either way.
      if (flashMode == 1)
      {
        flashMode  = 2;
        flashTimer = 7;
        flashColor   = node.value;

        ScriptScheduler.setTimer(8);
        return;
      }

      if (flashMode == 2)
      {
        flashMode  = 1;
        flashTimer = -7;
        flashColor   = node.value;

        ScriptScheduler.setTimer(8);
        return;
      }

      break;

    case -18:
      // Sets the story flag to 1.
      AchievementTable.flags[node.value] = 1;
      return;

    case -17:
      // Moves each entity with the target id to the matching waypoint; for the player, the camera
      // and visible list follow at once.
      for (int i = map.entityCount - 1; i >= 0; i--)
        if (map.entities[i].id == node.target)
        {
          for (int j = map.waypointCount - 1; j >= 0; j--)
            if (node.value == map.waypoints[j].id)
            {
              map.entities[i].x = map.waypoints[j].x;
              map.entities[i].y = map.waypoints[j].y;

              break;
            }

          if (i == map.playerIndex)
          {
            map.camera.focus(i);

            refreshVisibleList();
          }
        }

      return;

    case -16:
      for (int i = map.entityCount - 1; i >= 0; i--)
        if (map.entities[i].id == node.target)
        {
          // Sets the facing and reapplies the state so the animation matches.
          map.entities[i].facing = (byte) node.value;
          setCharacterState(i, map.entities[i].state);
          return;
        }

      return;

    case -15:
      // Sets the actor's state, or the battle unit's during a battle.
      if (state == 42)
      {
        battle.setUnitState(actor, (byte) node.value);

        return;
      }

      setCharacterState(actor, (byte) node.value);
      return;

    case -14:
      // Gives the actor a waypoint path; kinds up to 3 start walking it.
      for (int i = map.waypointCount - 1; i >= 0; i--)
        if (node.value == map.waypoints[i].id)
        {
          map.entities[actor].waypoint = (short) i;

          if (map.entities[actor].kind <= 3)
            setCharacterState(actor, (byte) 3);

          return;
        }

      return;

    case -13:
      // Centres the camera on the entity and rebuilds the visible list.
      for (int i = map.entityCount - 1; i >= 0; i--)
        if (map.entities[i].id == node.target)
        {
          map.camera.focus(i);

          refreshVisibleList();

          return;
        }

      return;

    case -12:
      // 15 frames of shake with a matching script wait.
      shakeTimer = 15;

      ScriptScheduler.setTimer(15);
      return;

    case -10:
      // Story events chosen by value, each setting the message shown by the dialog that follows.
      // Item swaps add the new item, then look up its inventory slot with findSlot to equip it.
      if (node.value == 1)
      {
        CardDatabase.remove(CardDatabase.items[CardDatabase.equippedItems[0][0]], 1);
        ItemEntry item1 = new ItemEntry((short) 26, (byte) 1);
        CardDatabase.add(item1);
        CardDatabase.equippedItems[0][0] = (short) DrawUtil.findSlot(CardDatabase.items, item1);
        CardDatabase.refresh((byte) 0);

        message = Strings.labels[0] + "%c1%" +
                  Strings.itemNames[26] + "%c%";
      }
      else if (node.value == 2)
      {
        // Value 2: member 1 joins, the formation and party order are rewritten for the two layouts
        // handled, and if quest 35 is finished the member gets six equipped items and level 60.
        if(CardDatabase.partyIds[1] == -1)
          CardDatabase.partyIds[1] = 1;

        if(CardDatabase.formation[2] == -1)
        {
          CardDatabase.formation[0] = -1;
          CardDatabase.formation[1] = 200;
          CardDatabase.formation[2] = 201;
          CardDatabase.partyOrder[0] = 4;
          CardDatabase.partyOrder[1] = 5;
          CardDatabase.partyOrder[2] = 3;
        }
        else if(CardDatabase.formation[2] == 203)
        {
          CardDatabase.formation[0] = 200;
          CardDatabase.formation[1] = 203;
          CardDatabase.formation[2] = 201;
          CardDatabase.partyOrder[0] = 3;
          CardDatabase.partyOrder[1] = 4;
          CardDatabase.partyOrder[2] = 5;
        }

        if(AchievementTable.quests[35].state == 4)
        {
          ItemEntry eItem = new ItemEntry((short) 28, (byte) 1);
          CardDatabase.add(eItem);
          CardDatabase.equippedItems[1][0] =
            (short) DrawUtil.findSlot(CardDatabase.items, eItem);
          ItemEntry eItem1 = new ItemEntry((short) 34, (byte) 1);
          CardDatabase.add(eItem1);
          CardDatabase.equippedItems[1][1] =
            (short) DrawUtil.findSlot(CardDatabase.items, eItem1);
          ItemEntry eItem2 = new ItemEntry((short) 46, (byte) 1);
          CardDatabase.add(eItem2);
          CardDatabase.equippedItems[1][2] =
            (short) DrawUtil.findSlot(CardDatabase.items, eItem2);
          ItemEntry eItem3 = new ItemEntry((short) 52, (byte) 1);
          CardDatabase.add(eItem3);
          CardDatabase.equippedItems[1][3] =
            (short) DrawUtil.findSlot(CardDatabase.items, eItem3);
          ItemEntry eItem4 = new ItemEntry((short) 58, (byte) 1);
          CardDatabase.add(eItem4);
          CardDatabase.equippedItems[1][4] =
            (short) DrawUtil.findSlot(CardDatabase.items, eItem4);
          ItemEntry eItem5 = new ItemEntry((short) 40, (byte) 1);
          CardDatabase.add(eItem5);
          CardDatabase.equippedItems[1][5] =
            (short) DrawUtil.findSlot(CardDatabase.items, eItem5);
          CardDatabase.levels[1] = 60;
          CardDatabase.refresh((byte) 1);
        }

        message = "%c1%" + Strings.names[1] + "%c%" + Strings.texts[0];
      }
      else if (node.value == 3)
      {
        CardDatabase.remove(CardDatabase.items[CardDatabase.equippedItems[0][0]], 1);
        ItemEntry item1 = new ItemEntry((short) 0, (byte) 1);
        CardDatabase.add(item1);
        CardDatabase.equippedItems[0][0] = (short) DrawUtil.findSlot(CardDatabase.items, item1);
        CardDatabase.refresh((byte) 0);
        message = Strings.texts[1];
      }
      else if (node.value == 4)
      {
        message = Strings.labels[0]
                  + Strings.texts[3];
        pendingCount = 3;
      }
      else if (node.value == 5)
      {
        // Value 5: member 1 leaves and the formation is rewritten back.
        if(CardDatabase.partyIds[1] == 1)
          CardDatabase.partyIds[1] = -1;
        CardDatabase.formation[2] = -1;

        if(CardDatabase.formation[1] == 200)
        {
          CardDatabase.formation[0] = 200;
          CardDatabase.formation[1] = -1;
          CardDatabase.formation[2] = -1;
          CardDatabase.partyOrder[0] = 3;
          CardDatabase.partyOrder[1] = 4;
          CardDatabase.partyOrder[2] = 5;
        }
        else if(CardDatabase.formation[1] == 203)
        {
          CardDatabase.formation[0] = -1;
          CardDatabase.formation[1] = 200;
          CardDatabase.formation[2] = 203;
          CardDatabase.partyOrder[0] = 4;
          CardDatabase.partyOrder[1] = 5;
          CardDatabase.partyOrder[2] = 3;
        }

        message = "%c1%" + Strings.names[1] + "%c%" + Strings.texts[4];
      }
      else if (node.value == 6)
        message = Strings.texts[5];
      else if (node.value == 7)
        message = Strings.texts[6];
      else if (node.value == 8)
      {
        message = Strings.labels[0] + "%c1%"
                  + Strings.texts[7]
                  + "%c%";
      }
      else if (node.value == 9)
        message = Strings.texts[8];
      else if (node.value == 10)
        message = Strings.texts[9];
      else if (node.value == 11)
      {
        message = Strings.labels[0] + "%c1%"
                  + Strings.texts[10]
                  + "%c%";
      }
      else if (node.value == 12)
      {
        ItemEntry item1 = new ItemEntry((short) 24, (byte) 1);
        CardDatabase.add(item1);

        message = Strings.texts[11];
      }
      else if (node.value == 13)
      {
        // Value 13: member 3 joins with formation changes; with quest 24 in state 1 and quest 22
        // finished they get starting gear and level 20; with quest 15 finished and quest 11 in
        // state 1 they get six skills and gear, at one level below member 0 but at least 10.
        if(CardDatabase.partyIds[3] == -1)
          CardDatabase.partyIds[3] = 3;

        if(CardDatabase.formation[2] == -1)
        {
          CardDatabase.formation[0] = -1;
          CardDatabase.formation[1] = 200;
          CardDatabase.formation[2] = 203;
          CardDatabase.partyOrder[0] = 4;
          CardDatabase.partyOrder[1] = 5;
          CardDatabase.partyOrder[2] = 3;
        }
        else if(CardDatabase.formation[2] == 201)
        {
          CardDatabase.formation[0] = 200;
          CardDatabase.formation[1] = 203;
          CardDatabase.formation[2] = 201;
          CardDatabase.partyOrder[0] = 3;
          CardDatabase.partyOrder[1] = 4;
          CardDatabase.partyOrder[2] = 5;
        }

        if(AchievementTable.quests[24].state == 1 && AchievementTable.quests[22].state == 4)
        {
          ItemEntry eItem = new ItemEntry((short) 8, (byte) 1);
          CardDatabase.add(eItem);
          CardDatabase.equippedItems[3][0] =
            (short) DrawUtil.findSlot(CardDatabase.items, eItem);
          ItemEntry eItem1 = new ItemEntry((short) 31, (byte) 1);
          CardDatabase.add(eItem1);
          CardDatabase.equippedItems[3][1] =
            (short) DrawUtil.findSlot(CardDatabase.items, eItem1);
          ItemEntry eItem2 = new ItemEntry((short) 43, (byte) 1);
          CardDatabase.add(eItem2);
          CardDatabase.equippedItems[3][2] =
            (short) DrawUtil.findSlot(CardDatabase.items, eItem2);
          ItemEntry eItem3 = new ItemEntry((short) 49, (byte) 1);
          CardDatabase.add(eItem3);
          CardDatabase.equippedItems[3][3] =
            (short) DrawUtil.findSlot(CardDatabase.items, eItem3);
          ItemEntry eItem4 = new ItemEntry((short) 55, (byte) 1);
          CardDatabase.add(eItem4);
          CardDatabase.equippedItems[3][4] =
            (short) DrawUtil.findSlot(CardDatabase.items, eItem4);
          ItemEntry eItem5 = new ItemEntry((short) 37, (byte) 1);
          CardDatabase.add(eItem5);
          CardDatabase.equippedItems[3][5] =
            (short) DrawUtil.findSlot(CardDatabase.items, eItem5);
          CardDatabase.levels[3] = 20;
          CardDatabase.refresh((byte) 3);
        }

        if(AchievementTable.quests[15].state == 4
           && AchievementTable.quests[11].state == 1)
        {
          int slot;

          // Slots 0 to 2 take skills 6 to 8, then slots 3, 4 and 5 take skills 10, 25 and 28; slot
          // - 6 turns the counter into a slot index.
          for(slot = 6; slot < 9; slot++)
          {
            CardDatabase.skillIds[CardDatabase.partyIds[3]][slot - 6]
              = Codes.skills[slot][0];
            CardDatabase.skillLines[CardDatabase.partyIds[3]][slot - 6] = 6;
          }

          CardDatabase.skillIds[CardDatabase.partyIds[3]][slot - 6]
            = Codes.skills[10][0];
          CardDatabase.skillLines[CardDatabase.partyIds[3]][slot - 6] = 6;
          slot++;
          CardDatabase.skillIds[CardDatabase.partyIds[3]][slot - 6]
              = Codes.skills[25][0];
          CardDatabase.skillLines[CardDatabase.partyIds[3]][slot - 6] = 25;
          slot++;
          CardDatabase.skillIds[CardDatabase.partyIds[3]][slot - 6]
              = Codes.skills[28][0];
          CardDatabase.skillLines[CardDatabase.partyIds[3]][slot - 6] = 28;

          ItemEntry eItem = new ItemEntry((short) 7, (byte) 1);
          CardDatabase.add(eItem);
          CardDatabase.equippedItems[3][0] =
            (short) DrawUtil.findSlot(CardDatabase.items, eItem);
          ItemEntry eItem1 = new ItemEntry((short) 42, (byte) 1);
          CardDatabase.add(eItem1);
          CardDatabase.equippedItems[3][2] =
            (short) DrawUtil.findSlot(CardDatabase.items, eItem1);
          CardDatabase.levels[3] =
            (byte) (CardDatabase.levels[0] - 1);

          if(CardDatabase.levels[3] < 10)
            CardDatabase.levels[3] = 10;

          CardDatabase.refresh((byte) 3);

          message = "%c1%" + Strings.names[4] + "%c%" + Strings.texts[0];
        }
        else
          message = "%c1%" + Strings.names[3] + "%c%" + Strings.texts[0];
      }
      else if (node.value == 14)
      {
        // Value 14: member 3 leaves; the name in the message depends on quest 41.
        if(CardDatabase.partyIds[3] == 3)
          CardDatabase.partyIds[3] = -1;

        if(CardDatabase.formation[1] == 200)
        {
          CardDatabase.formation[0] = 200;
          CardDatabase.formation[1] = -1;
          CardDatabase.formation[2] = -1;
          CardDatabase.partyOrder[0] = 3;
          CardDatabase.partyOrder[1] = 4;
          CardDatabase.partyOrder[2] = 5;
        }
        else if(CardDatabase.formation[1] == 203)
        {
          CardDatabase.formation[0] = -1;
          CardDatabase.formation[1] = 200;
          CardDatabase.formation[2] = 201;
          CardDatabase.partyOrder[0] = 4;
          CardDatabase.partyOrder[1] = 5;
          CardDatabase.partyOrder[2] = 3;
        }

        if(AchievementTable.quests[41].state == 1)
          message = "%c1%" + Strings.names[4] + "%c%" + Strings.texts[4];
        else
          message = "%c1%" + Strings.names[3] + "%c%" + Strings.texts[4];
      }
      else if (node.value == 15)
      {
        int slot;

        // Value 15: skill 20 goes into member 0's first free slot (-1).
        for(slot = 0; CardDatabase.skillIds[0][slot] != -1; slot++);

        CardDatabase.skillIds[0][slot] = Codes.skills[20][0];
        CardDatabase.skillLines[0][slot] = 20;

        message = Strings.texts[12];
      }
      else if (node.value == 16)
        message = Strings.texts[13];
      else if (node.value == 17)
        message = Strings.labels[0] +
                  Strings.texts[14];
      else if (node.value == 18)
        message = Strings.texts[15];
      else if (node.value == 19)
        message = Strings.texts[16];

      // Every story event ends in the dialog state.
      nextState = 48;
      return;

    case -8:
      // Conversation: a fixed index, or -2 for the owner's own; during a battle it is handed to
      // the battle as pending state 12.
      if (node.value != -2)
      {
        conversation = node.value;
        npcId      = 0;
      }
      else
      {
        conversation = Checksum.findConversation(mapId, map.entities[owner].id);
        npcId      = map.entities[owner].id;
        targetEntity        = owner;
      }

      resumeSlot = ScriptScheduler.getCurrentIndex();

      if (state == 42)
      {
        battle.pendingState = 12;
        return;
      }

      nextState = 46;
      return;

    case -7:
      ScriptScheduler.setTimer(node.value);
      return;

    case -6:
      // Activates the script slot given by value.
      ScriptScheduler.activate(node.value);
      return;

    case -5:
      // Back to exploration, or battle phase 0 during a battle.
      if (state == 42)
      {
        battle.turnPhase = 0;
        return;
      }

      nextState = 41;
      return;

    case -4:
      // Event walk, clearing the talking mode, or battle phase 1 during a battle.
      talking = false;

      if (state == 42)
      {
        battle.turnPhase = 1;
        return;
      }

      nextState = 47;
      return;

    case -3:
      // Map change: value is the map and target the entry point.
      nextMapId = (byte) node.value;
      entryPoint = node.target;
      nextState       = 40;
      return;

    case -1:
      return;

    default:
      // Types 1 to 49 mark that quest finished (state 4).
      if ((node.type > 0) && (node.type < 50))
        AchievementTable.quests[node.type].state = 4;
      break;
    }
  }

  /**
   * Adds a quest to the log, growing it by 40 slots when full, sets it active (state 2) or, for a
   * listed set, straight to state 3, and sets the acceptance message.
   */
  public final void acceptQuest(int questId)
  {
    if (CardDatabase.questCount == CardDatabase.questLog.length)
    {
      int[] oldLog = CardDatabase.questLog;

      // e.g. 40 entries full: a new 80-slot log, slots 40 to 79 set to -1, then the old 40 copied
      // in front.
      CardDatabase.questLog = new int[CardDatabase.questCount + 40];

      for (int i = CardDatabase.questLog.length - 40;
           i < CardDatabase.questLog.length; i++)
        CardDatabase.questLog[i] = -1;

      System.arraycopy(oldLog, 0, CardDatabase.questLog, 0, oldLog.length);
    }

    CardDatabase.questLog[CardDatabase.questCount++] = questId;
    AchievementTable.quests[questId].state = 2;

    switch (questId)
    {
    case 52:
    case 57:
    case 58:
    case 60:
    case 62:
    case 63:
    case 64:
    case 66:
    case 67:
    case 68:
      AchievementTable.quests[questId].state = 3;
      AchievementTable.quests[questId].progress = 0;

      break;
    }

    message = Strings.labels[1]
              + Strings.questNames[questId - 50]
              + Strings.labels[7];

    updateNpcIndicators();
  }

  /**
   * Hands in a quest from 50 to 114: updates its repeat count and state, pays gold, takes items,
   * shares experience, gives rewards and sets the message.
   */
  public final void completeQuest(int questId, int choice)
  {
    if ((questId < 50) || (questId >= 115))
      return;

    // remaining counts hand-ins left: reaching 0 finishes the quest (state 4), otherwise it is
    // offered again (state 1). -1 means repeatable without limit, and 0 means nothing more to do.
    if (AchievementTable.quests[questId].remaining > 0)
    {
      AchievementTable.quests[questId].remaining--;

      if (AchievementTable.quests[questId].remaining == 0)
        AchievementTable.quests[questId].state = 4;
      else
        AchievementTable.quests[questId].state = 1;
    }
    else
    {
      if (AchievementTable.quests[questId].remaining != -1)
        return;

      AchievementTable.quests[questId].state = 1;
      AchievementTable.quests[questId].progress  = -1;
    }

    CardDatabase.gold += AchievementTable.quests[questId].gold;

    if (AchievementTable.quests[questId].requiredItems != null)
    {
      // rewardMode 1 takes every required item; mode 0 takes one requirement chosen at random
      // among those held in full, each matching inventory entry adding it once.
      if (AchievementTable.quests[questId].rewardMode == 1)
        for (int i = AchievementTable.quests[questId].requiredItems.length - 1; i >= 0; i--)
          CardDatabase.remove(AchievementTable.quests[questId].requiredItems[i],
                             AchievementTable.quests[questId].requiredItems[i].count);
      else if (AchievementTable.quests[questId].rewardMode == 0)
      {
        // Pick one reward at random among those the player already owns enough of
        int[] indices = null;

        for (int i = AchievementTable.quests[questId].requiredItems.length - 1; i >= 0; i--)
          for (int j = CardDatabase.items.length - 1; j >= 0; j--)
            if ((ItemEntry.compareById(CardDatabase.items[j],
                                   AchievementTable.quests[questId].requiredItems[i]) == 0) &&
                (CardDatabase.items[j].count >=
                 AchievementTable.quests[questId].requiredItems[i].count))
              if (indices == null)
              {
                indices = new int[1];
                indices[0] = i;
              }
              else
              {
                int[] old = indices;
                indices = new int[old.length + 1];
                System.arraycopy(old, 0, indices, 0, old.length);
                indices[indices.length - 1] = i;
              }

        if (indices != null)
        {
          int rand = DrawUtil.randomInt(indices.length);
          CardDatabase.remove(AchievementTable.quests[questId].requiredItems[indices[rand]],
                             AchievementTable.quests[questId].requiredItems[indices[rand]].count);
        }
      }
    }

    if (AchievementTable.quests[questId].exp > 0)
    {
      boolean announced = false;
      int     expAmount    = AchievementTable.quests[questId].exp;

      // Same level loop as the NPC menu; the first member who levels is named in the message and
      // becomes levelUpCursor, otherwise the cursor is 4.
      for (int i = 0; i < CardDatabase.partyIds.length; i++)
        if ((CardDatabase.partyIds[i] != -1) &&
            (CardDatabase.levels[i] < 60))
        {
          CardDatabase.exp[i] += expAmount;

          int requiredExp = Checksum.expFor(CardDatabase.levels[i]);

          if (CardDatabase.exp[i] >= requiredExp)
          {
            do
            {
              CardDatabase.exp[i] -= requiredExp;
              CardDatabase.levels[i]++;
              requiredExp = Checksum.expFor(CardDatabase.levels[i]);
            }
            while ((CardDatabase.exp[i] >= requiredExp) &&
                   (CardDatabase.levels[i] < 60));

            CardDatabase.refresh((byte) i);

            CardDatabase.levelledUp[i] = true;

            if (!announced)
            {
              announced = true;

              if(i == 3 && AchievementTable.quests[41].state == 1)
                message = Strings.names[4]
                          + Strings.msgTexts[13] + "%n%" +
                          CardDatabase.levels[i];
              else
                message = Strings.names[i]
                          + Strings.msgTexts[13] + "%n%" +
                          CardDatabase.levels[i];

              levelUpCursor = (byte) i;
            }
          }
        }

      if (!announced)
        levelUpCursor = 4;
    }
    else
      levelUpCursor    = 4;

    // bonusType 3 gives every reward item, 2 only the one at choice.
    if (AchievementTable.quests[questId].bonusType != 0)
    {
      if (AchievementTable.quests[questId].bonusType == 3)
      {
        for (int i = AchievementTable.quests[questId].rewardItems.length - 1; i >= 0; i--)
          CardDatabase.add(AchievementTable.quests[questId].rewardItems[i]);
      }
      else if (AchievementTable.quests[questId].bonusType == 2)
        CardDatabase.add(AchievementTable.quests[questId].rewardItems[choice]);
    }

    // message is set again here, after any level-up text above.
    message = Strings.labels[1]
              + Strings.questNames[questId - 50]
              + Strings.labels[3];

    // A timed quest stops its countdown when handed in.
    if (timedQuestId == questId)
    {
      timedQuestId      = -1;
      questTimer = 0;
    }

    updateNpcIndicators();
  }

  /**
   * Drops an accepted quest: state 0, and its required items of base type 3 are taken. A quest not
   * in the log is left unchanged, but the message is set either way; the log entry itself stays.
   */
  private void abandonQuest(int questId)
  {
    for (int i = 0; i < CardDatabase.questCount; i++)
      if (CardDatabase.questLog[i] == questId)
      {
        AchievementTable.quests[questId].state = 0;

        if (AchievementTable.quests[questId].requiredItems != null)
          for (int j = AchievementTable.quests[questId].requiredItems.length - 1; j >= 0; j--)
            if (AchievementTable.quests[questId].requiredItems[j].baseType == 3)
              CardDatabase.remove(AchievementTable.quests[questId].requiredItems[j],
                                 AchievementTable.quests[questId].requiredItems[j].count);

        break;
      }

    message = Strings.labels[1]
              + Strings.questNames[questId - 50]
              + Strings.labels[4];

    updateNpcIndicators();
  }

  /**
   * Marks kind 3 NPCs: alert 0 when a quest can be handed in, 1 when one is offered, -1 otherwise.
   * Uses nextMapId, which equals mapId after loading.
   */
  public final void updateNpcIndicators()
  {
    for (int i = map.entityCount - 1; i >= 0; i--)
      if (map.entities[i].kind == 3)
      {
        if (Checksum.hasQuestToHandIn(nextMapId, map.entities[i].id))
          map.entities[i].alert = 0;
        else if (Checksum.offersQuest(nextMapId, map.entities[i].id))
          map.entities[i].alert = 1;
        else
          map.entities[i].alert = -1;
      }
  }

  /**
   * Draws the world: clouds, tiles, listed entities back to front with their quest icons, effects,
   * shake edges and the map name box.
   */
  public final void paintWorld(Graphics graphics)
  {
    graphics.setClip(0, 0, 240, 320);

    if (cloudVisible)
      graphics.drawImage(ImageBank.images[cloudImage], 0, -160, 0);

    // Tiles shift by shakeOffset horizontally while shaking.
    map.drawTiles(graphics, 0,
                              map.camera.viewX + shakeOffset,
                              map.camera.viewY);

    for (int i = visibleCount - 1; i >= 0; i--)
    {
      int visible = visibleSprites[i];

      // Sprite 109 is drawn as a floating arrow made of triangles. DrawUtil.animFrame runs 0 to 5,
      // giving offsets 0, -1, -2, 0, 1, 2, and advances once for each such arrow drawn.
      if (map.entities[visible].spriteId == 109)
      {
        // Bouncing marker arrow
        if (map.entities[visible].state != 0)
        {
          graphics.setClip(0, 0, 240, 320);

          int x =
            map.entities[visible].x -
            (map.camera.viewX + shakeOffset);
          int y =
            map.entities[visible].y -
            map.entities[visible].offsetY -
            (map.camera.viewY + (shakeOffset >> 1));

          graphics.setClip(0, 0, 240, 320);

          if (DrawUtil.animFrame < 5)
            DrawUtil.animFrame++;
          else
            DrawUtil.animFrame = 0;

          int floatOffset = (DrawUtil.animFrame < 3) ? -DrawUtil.animFrame : DrawUtil.animFrame - 3;

          graphics.setColor(0xff7a04);
          graphics.fillTriangle(x + 8, y - 25 + floatOffset,
                           x, y - 20 + floatOffset, x,
                           y + floatOffset);

          graphics.setColor(0xffff00);
          graphics.fillTriangle(x - 8, y - 25 + floatOffset,
                           x, y - 30 + floatOffset, x,
                           y - 20 + floatOffset);

          graphics.fillTriangle(x + 8, y - 25 + floatOffset,
                           x, y - 30 + floatOffset, x,
                           y - 20 + floatOffset);
          graphics.fillTriangle(x - 8, y - 25 + floatOffset,
                           x, y - 20 + floatOffset, x,
                           y + floatOffset);
        }
      }
      else
      {
        map.entities[visible].paint(graphics,
                                    map.camera.viewX +
                                    shakeOffset,
                                    map.camera.viewY +
                                    (shakeOffset >> 1));

        // Effect 163: without the talking mode, one active instance is switched off per entity
        // drawn; with it, the effect follows the player and is drawn there.
        if (!talking)
        {
          for (int j = 0; j < 10; j++)
            if ((map.effects[j].active != 0) &&
                (map.effects[j].type == 163))
            {
              map.effects[j].active = 0;

              break;
            }
        }
        else if (visible == map.playerIndex)
          for (int j = 0; j < 10; j++)
            if ((map.effects[j].active != 0) &&
                (map.effects[j].type == 163))
            {
              map.effects[j].x = map.entities[visible].x;
              map.effects[j].y = map.entities[visible].y;

              map.effects[j].draw(graphics, map.camera.viewX,
                                         map.camera.viewY);
              break;
            }
      }

      if ((map.entities[visible].kind == 3) &&
          (map.entities[visible].state != 0))
      {
        // The icon image holds two icons side by side and the clip shows one, centred on the
        // entity: alert 0 shows the right half, alert 1 the left.
        if (map.entities[visible].alert == 0)
        {
          graphics.setClip(map.entities[visible].x -
                          map.camera.viewX - (ImageBank.images[questImage].getWidth() >> 2),
                          map.entities[visible].y -
                          map.camera.viewY -
                          map.entities[visible].lift,
                          (ImageBank.images[questImage].getWidth() >> 1),
                          (ImageBank.images[questImage].getHeight()));
          graphics.drawImage(ImageBank.images[questImage],
                          map.entities[visible].x -
                          map.camera.viewX - (ImageBank.images[questImage].getWidth() >> 2) -
                          (ImageBank.images[questImage].getWidth() >> 1),
                          map.entities[visible].y -
                          map.camera.viewY -
                          map.entities[visible].lift,
                          Graphics.TOP | Graphics.LEFT);
        }
        else if (map.entities[visible].alert == 1)
        {
          graphics.setClip(map.entities[visible].x -
                          map.camera.viewX - (ImageBank.images[questImage].getWidth() >> 2),
                          map.entities[visible].y -
                          map.camera.viewY -
                          map.entities[visible].lift,
                          (ImageBank.images[questImage].getWidth() >> 1),
                          (ImageBank.images[questImage].getHeight()));
          graphics.drawImage(ImageBank.images[questImage],
                          map.entities[visible].x -
                          map.camera.viewX - (ImageBank.images[questImage].getWidth() >> 2),
                          map.entities[visible].y -
                          map.camera.viewY -
                          map.entities[visible].lift,
                          Graphics.TOP | Graphics.LEFT);
        }
      }
    }

    // Remaining effects; portraits (190, 191) are drawn in screen coordinates.
    for (int i = 0; i < 10; i++)
      if ((map.effects[i].active != 0) && (map.effects[i].type != 163))
      {
        if ((map.effects[i].type != 190) &&
            (map.effects[i].type != 191))
          map.effects[i].draw(graphics,
                                     map.camera.viewX,
                                     map.camera.viewY);
        else
          map.effects[i].draw(graphics, 0, 0);
      }

    // At either map edge a black strip of shakeOffset width covers the side the shake would
    // reveal; the right edge is mapCols << tileShift pixels.
    if (shakeOffset != 0)
    {
      if ((map.camera.viewX == 0) &&
          (shakeOffset < 0))
      {
        graphics.setColor(0);
        graphics.setClip(0, 0, shakeOffset, 320);
        graphics.fillRect(0, 0, shakeOffset, 320);
      }
      else if ((map.camera.viewX == (map.mapCols << map.tileShift) - 240)
               && (shakeOffset > 0))
      {
        graphics.setColor(0);
        graphics.setClip(240 - shakeOffset,
                        0, shakeOffset, 320);
        graphics.fillRect(240 - shakeOffset,
                         0, shakeOffset, 320);
      }
    }

    // Map name box at the top left.
    DrawUtil.drawFrame(graphics, ImageBank.images[menu1Image], 5, 5, Canvas2.rowHeight * 5, Canvas2.fontHeight + 10);
    graphics.setColor(0xff0000);
    graphics.setClip(0, 0, 240, 320);

    // Some map ids add a suffix name from mapNames 11 to 15.
    String text = Strings.mapNames[Checksum.placeIndex(mapId)];

    if ((mapId == 113) || (mapId == 114) ||
        (mapId == 115) || (mapId == 116) ||
        (mapId == 117) || (mapId == 118) ||
        (mapId == 111) || (mapId == 112))
      text += Strings.mapNames[14];
    else if ((mapId == 101) || (mapId == 104) ||
             (mapId == 107))
        text += Strings.mapNames[11];
    else if ((mapId == 102) || (mapId == 105) ||(mapId == 108))
        text += Strings.mapNames[12];
    else if ((mapId == 103) || (mapId == 106) ||(mapId == 109))
        text += Strings.mapNames[13];
    else if (mapId == 110)
        text += Strings.mapNames[15];

    // Centred on the box: 5 plus two and a half row heights.
    graphics.drawString(text, 5 + (Canvas2.rowHeight << 1) + (Canvas2.rowHeight >> 1), 10,
                    Graphics.TOP | Graphics.HCENTER);
  }

  /**
   * Draws floating messages and counts their timers down. A slot is drawn once its timer is below
   * 28: 27 to 25 slide in from the left, 24 to 4 stay, 3 to 1 slide out, and 0 frees the slot.
   * Slot i sits i + 1 rows above y 288.
   */
  private static void paintMessages(Graphics graphics)
  {
    graphics.setClip(0, 0, 240, 320);
    graphics.setFont(Canvas2.font);

    for (int i = 4; i >= 0; i--)
    {
      if (messageTimers[i] > 0)
      {
        messageTimers[i]--;

        if (messageTimers[i] == 0)
        {
          messages[i] = null;
        }
        else if (messageTimers[i] < 28)
        {
          // Slide in and out at the ends of the display time
          if ((messageTimers[i] >= 4) && (messageTimers[i] <= 24))
          {
            DrawUtil.drawText(graphics, messages[i], 2,
                                     288 - (i + 1) * Canvas2.rowHeight,
                                     Graphics.TOP | Graphics.LEFT, 0xffffff, 0x000000);
          }
          else if ((messageTimers[i] == 3) || (messageTimers[i] == 25))
          {
            DrawUtil.drawText(graphics, messages[i],
                                     2 - (Canvas2.font.stringWidth(
                                       messages[i]) >> 2),
                                     288 - (i + 1) * Canvas2.rowHeight,
                                     Graphics.TOP | Graphics.LEFT, 0xffffff, 0x000000);
          }
          else if ((messageTimers[i] == 2) || (messageTimers[i] == 26))
          {
            DrawUtil.drawText(graphics, messages[i],
                                     2 - (Canvas2.font.stringWidth(
                                       messages[i]) >> 1),
                                     288 - (i + 1) * Canvas2.rowHeight,
                                     Graphics.TOP | Graphics.LEFT, 0xffffff, 0x000000);
          }
          else if ((messageTimers[i] == 1) || (messageTimers[i] == 27))
          {
            DrawUtil.drawText(graphics, messages[i],
                                     2 - (3 * Canvas2.font.stringWidth(
                                       messages[i]) >> 2),
                                     288 - (i + 1) * Canvas2.rowHeight,
                                     Graphics.TOP | Graphics.LEFT, 0xffffff, 0x000000);
          }
        }
      }
    }
  }

  /**
   * Queues a floating message unless the same text is already showing. Its timer is the longest
   * live one, at least 24, plus 4: alone it starts at 28 and shows at once; added right after
   * another at 28 it starts at 32 and waits 4 frames. With all five slots busy it is dropped.
   */
  public static void addMessage(String message)
  {
    int timer = 4 * 3 * 2;

    for (int i = 4; i >= 0; i--)
      if (messageTimers[i] > 0)
      {
        if (messages[i].equals(message))
          return;

        timer = Math.max(timer, messageTimers[i]);
      }

    for (int i = 0; i < (4 + 1); i++)
      if (messageTimers[i] == 0)
      {
        messages[i]    = message;
        // The added 4 frames stay hidden, since paintMessages draws only below 28.
        messageTimers[i] = (byte) (timer + 4 * 1);

        break;
      }
  }

  /**
   * Updates each listed entity and counts down its cooldown.
   */
  private void updateSprites()
  {
    for (int i = visibleCount - 1; i >= 0; i--)
    {
      int visible = visibleSprites[i];

      map.entities[visible].update();

      if (map.entities[visible].cooldown > 0)
        map.entities[visible].cooldown--;
    }
  }

  /**
   * Rebuilds visibleSprites with entities within one screen of the view on each side: x from viewX
   * - 240 to viewX + 480, y from viewY - 320 to viewY + 640. Extra slots outside are set to state
   * 0. Then sorts by depth and y.
   */
  private void refreshVisibleList()
  {
    visibleCount = 0;

    for (int i = (map.entityCount + 10) - 1; i >= 0; i--)
    {
      if ((map.entities[i].x >= map.camera.viewX - 240) &&
          (map.entities[i].x <=
           map.camera.viewX + 240 + 240) &&
          (map.entities[i].y >= map.camera.viewY - 320)
          &&
          (map.entities[i].y <=
           map.camera.viewY + 320 + 320))
        visibleSprites[visibleCount++] = i;
      else if(i >= map.entityCount)
        setCharacterState(i, (byte) 0);
    }

    // Exchange sort: after each pass of i, slot i holds the lowest depth (smallest y on ties)
    // among slots 0 to i.
    for (int i = visibleCount - 1; i > 0; i--)
      for (int j = i - 1; j >= 0; j--)
        if ((map.entities[visibleSprites[i]].depth >
             map.entities[visibleSprites[j]].depth) ||
            ((map.entities[visibleSprites[i]].depth ==
              map.entities[visibleSprites[j]].depth) &&
             (map.entities[visibleSprites[i]].y >
              map.entities[visibleSprites[j]].y)))
        {
          int temp = visibleSprites[i];
          visibleSprites[i] = visibleSprites[j];
          visibleSprites[j] = temp;
        }
  }

  /**
   * Makes sure a player exists for the song, replacing it with a garbage collection in between
   * when it holds another song, then starts the track.
   */
  private static void loadSong(int song)
  {
    if ((Canvas2.soundPlayer != null) && (Canvas2.soundPlayer.currentSongIndex != song))
    {
      Canvas2.soundPlayer.release();
      Canvas2.soundPlayer = null;
      System.gc();
      Canvas2.soundPlayer = new MidiPlayer();
    }
    else if (Canvas2.soundPlayer == null)
    {
      System.gc();
      Canvas2.soundPlayer = new MidiPlayer();
    }

    if (Canvas2.soundPlayer.playTrack(0 ,song))
      Canvas2.soundState = 2;
  }

  /**
   * Writes the game into one record at slot, in this order: map id, 115 quests (state, progress)
   * from 114 down, 90 flags reversed, each member from 3 down with exp, level and six equipment
   * ids, gold, items, quest count and the whole log reversed, skills forward, party ids,
   * formation, HP and MP, player position, monsters defeated, party order reversed, flagT,
   * tollPaid, pendingCount.
   */
  public final void saveGame(int slot, BattleUnit player)
  {
    // Fixed 10000-byte buffer: the fixed part up to the item count is 395 bytes and each item adds
    // 26.
    byte[] data = new byte[10000];
    int index   = 0;

    data[index++] = mapId;

    for (int i = 114; i >= 0; i--)
    {
      data[index++] = AchievementTable.quests[i].state;
      data[index++] = AchievementTable.quests[i].progress;
    }

    for (int i = 89; i >= 0; i--)
      data[index++] = AchievementTable.flags[i];

    for (int i = 3; i >= 0; i--)
    {
      DrawUtil.writeInt(CardDatabase.exp[i], data, index);
      index += 4;
      data[index++] = CardDatabase.levels[i];

      for (int j = 5; j >= 0; j--)
      {
        DrawUtil.writeShort(CardDatabase.equippedItems[i][j], data, index);
        index += 2;
      }
    }

    DrawUtil.writeInt(CardDatabase.gold, data, index);
    index += 4;
    DrawUtil.writeShort(CardDatabase.itemCount, data, index);
    index += 2;

    for (int i = CardDatabase.itemCount - 1; i >= 0; i--)
    {
      DrawUtil.writeShort(CardDatabase.items[i].itemId, data, index);
      index += 2;
      data[index++] = CardDatabase.items[i].count;
      data[index++] = CardDatabase.items[i].baseType;
      data[index++] = CardDatabase.items[i].rank;
      data[index++] = CardDatabase.items[i].requiredLevel;
      DrawUtil.writeInt(CardDatabase.items[i].power, data, index);
      index += 4;
      DrawUtil.writeInt(CardDatabase.items[i].defense, data, index);
      index += 4;
      DrawUtil.writeInt(CardDatabase.items[i].speed, data, index);
      index += 4;
      DrawUtil.writeInt(CardDatabase.items[i].luck, data, index);
      index += 4;
      DrawUtil.writeInt(CardDatabase.items[i].extraBonus, data, index);
      index += 4;
    }

    DrawUtil.writeInt(CardDatabase.questCount, data, index);
    index += 4;

    for (int i = CardDatabase.questLog.length - 1; i >= 0; i--)
    {
      DrawUtil.writeInt(CardDatabase.questLog[i], data, index);
      index += 4;
    }

    for(int i = 0; i < CardDatabase.skillIds.length; i++)
      for(int j = 0; j < CardDatabase.skillIds[i].length; j++)
      {
        DrawUtil.writeInt(CardDatabase.skillIds[i][j], data, index);
        index += 4;
        DrawUtil.writeInt(CardDatabase.skillLevels[i][j], data, index);
        index += 4;
        DrawUtil.writeInt(CardDatabase.skillLines[i][j], data, index);
        index += 4;
        DrawUtil.writeInt(CardDatabase.skillUses[i][j], data, index);
        index += 4;
      }

    for(int i = 0; i < CardDatabase.partyIds.length; i++)
      data[index++] = CardDatabase.partyIds[i];

    for (int i = 0; i < CardDatabase.formation.length; i++)
    {
      DrawUtil.writeShort(CardDatabase.formation[i], data, index);
      index += 2;
    }

    for (int i = 3; i >= 0; i--)
    {
      DrawUtil.writeInt(CardDatabase.hp[i], data, index);
      index += 4;
      DrawUtil.writeInt(CardDatabase.mp[i], data, index);
      index += 4;
    }

    DrawUtil.writeInt(player.x, data, index);
    index += 4;
    DrawUtil.writeInt(player.y, data, index);
    index += 4;

    DrawUtil.writeShort(monstersDefeated, data, index);
    index += 2;

    for (int i = CardDatabase.partyOrder.length - 1; i >= 0; i--)
      data[index++] = CardDatabase.partyOrder[i];

    data[index++] = flagT;
    data[index++] = tollPaid;

    // While the talking mode is on, one use is added back for the saved copy and taken away again
    // right after the write.
    if(talking)
      pendingCount++;

    data[index] = pendingCount;

    // the live count keeps the use in progress
    if(talking)
      pendingCount--;

    Canvas2.recordStore.saveRecord(slot, data);
  }

  /**
   * Starts an effect in the first free slot of ten; it is dropped if all are busy.
   */
  public final void addEffect(int x, int y, int kind, int value,
                                String text, short delay, Image font)
  {
    for (int i = 0; i < 10; i++)
      if (map.effects[i].active == 0)
      {
        map.effects[i].start(x, y, kind, value, text,
                                  delay, font);
        return;
      }
  }

  /**
   * Starts a sprite effect in the first free slot of ten; dropped if all are busy.
   */
  public final void addSpriteEffect(short type, int anim, int x, int y,
                                Popup set, short delay)
  {
    for (int i = 0; i < 10; i++)
      if (map.effects[i].active == 0)
      {
        map.effects[i].startSprite(type, anim, x, y, set,
                                  delay);
        return;
      }
  }

  /**
   * Moves the first effect of that type, active or not.
   */
  public final void updateEffectPosition(short effectType, int newX, int newY)
  {
    for (int i = 0; i < 10; i++)
      if (map.effects[i].type == effectType)
      {
        map.effects[i].x = newX;
        map.effects[i].y = newY;
        return;
      }
  }
}
