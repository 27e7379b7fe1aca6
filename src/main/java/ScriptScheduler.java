/**
 * Schedules script nodes through 32 static slots shared by all instances; the constructor resets
 * them. Each slot pairs a node index with a state: -3 free, -2 started this pass, -1 ready, a
 * positive countdown, or 0 finished. startGroup fills free slots, processScripts runs a first pass
 * from group 0, and tick advances slots once per call. Finishing a node pops its slot and starts
 * its nextId group.
 */
public final class ScriptScheduler
{
  private static ScriptNode[] scripts;
  private static int[][] scriptSlots;
  private static int currentIndex;
  private static int scanIndex;
  private static boolean dirty;
  private static int count;
  private static short nextGroup;
  private static GameScreen owner;

  public ScriptScheduler(GameScreen game)
  {
    owner = game;
    scripts = new ScriptNode[128];
    count = 0;
    scriptSlots = new int[2][32];
    initSlots();
  }

  public static void initSlots()
  {
    for (int i = 0; i < 32; i++) {
      scriptSlots[0][i] = -3;
      scriptSlots[1][i] = -3;
    }
    clearScripts();
  }

  public static void clearScripts()
  {
    for (int i = 0; i < 128; i++) {
      scripts[i] = null;
    }
    count = 0;
  }

  public static void addScript(ScriptNode node)
  {
    if (count >= 128)
    {
      System.out.println(new StringBuffer().append("Script Error: script(id:").append(node.id).append(") larger than script tree.").toString());
      return;
    }
    scripts[(count++)] = node;
  }

  public static void tick()
  {
    for (int i = 31; i >= 0; i--)
    {
      // Slots filled since the last tick become ready now; slots filled during this scan stay at
      // -2 and are skipped until the next tick.
      if (scriptSlots[1][i] == -2)
        scriptSlots[1][i] = -1;
    }
    currentIndex = 31;
    while (currentIndex >= 0) {
      if ((scriptSlots[1][currentIndex] != -3) && (scriptSlots[1][currentIndex] != -2))
      {
        if (scriptSlots[1][currentIndex] > 0)
        {
          scriptSlots[1][currentIndex] -= 1;
        }
        else if ((scriptSlots[1][currentIndex] == -1) && (AchievementTable.quests[scripts[scriptSlots[0][currentIndex]].condition >>> 3].state == 4))
        {
          System.out.println(new StringBuffer().append("running ").append(scripts[scriptSlots[0][currentIndex]].type).append(" in ").append(currentIndex).toString());
          owner.executeEvent(scripts[scriptSlots[0][currentIndex]], owner.findEntityIndex(scripts[scriptSlots[0][currentIndex]], -1, -1), -1);
          // executeEvent may call setTimer, which writes to the slot at currentIndex. Only a slot
          // still at -1 is marked done, and type -8 nodes stay at -1 to run again next tick.
          if (scripts[scriptSlots[0][currentIndex]].type != -8)
            if (scriptSlots[1][currentIndex] == -1) {
              scriptSlots[1][currentIndex] = 0;
            }

        }

        if (scriptSlots[1][currentIndex] == 0) {
          System.out.println(new StringBuffer().append("finish ").append(scripts[scriptSlots[0][currentIndex]].type).append(" in ").append(currentIndex).toString());
          nextGroup = scripts[scriptSlots[0][currentIndex]].nextId;
          popScript(currentIndex);
          if (nextGroup >= 0)
          {
            startGroup(nextGroup);
          }
        }
      }
      currentIndex -= 1;
    }

    if (dirty)
      dirty = false;
  }

  public static boolean processScripts()
  {
    boolean startsEventWalk = false;
    // The scan runs upward, so a chained group placed in a higher free slot is reached in this
    // same call.
    startGroup(0);
    currentIndex = 0;
    while (currentIndex < 32)
    {
      if (scriptSlots[0][currentIndex] >= 0) {
        if ((scripts[scriptSlots[0][currentIndex]].type == -15) || (scripts[scriptSlots[0][currentIndex]].type == -13) || (scripts[scriptSlots[0][currentIndex]].type == -11) || (scripts[scriptSlots[0][currentIndex]].type == -16) || (scripts[scriptSlots[0][currentIndex]].type == -17) || (scripts[scriptSlots[0][currentIndex]].type == -19))
        {
          if (AchievementTable.quests[scripts[scriptSlots[0][currentIndex]].condition >>> 3].state == 4)
          {
            owner.executeEvent(scripts[scriptSlots[0][currentIndex]], owner.findEntityIndex(scripts[scriptSlots[0][currentIndex]], -1, -1), -1);
            nextGroup = scripts[scriptSlots[0][currentIndex]].nextId;
            popScript(currentIndex);
            if (nextGroup >= 0)
              startGroup(nextGroup);
          }
        }
        else if (scripts[scriptSlots[0][currentIndex]].type == -4)
        {
          // Type -4 nodes are not run here; the result only reports that one occupies a slot.
          startsEventWalk = true;
        }
      }
      currentIndex += 1;
    }

    return startsEventWalk;
  }

  public static void setTimer(int time)
  {
    scriptSlots[1][currentIndex] = time;
  }

  public static void activate(int groupId)
  {
    if (groupId < 0) return;
    startGroup(groupId);
  }

  /**
   * Returns the node startGroup placed last and moves currentIndex to its slot. Gives null when
   * nextId is negative or no node could be placed.
   */
  public static ScriptNode advance(int index)
  {
    nextGroup = scripts[scriptSlots[0][index]].nextId;

    popScript(index);

    if (nextGroup >= 0)
    {
      if (!startGroup(nextGroup)) return null;

      currentIndex = scanIndex;
      return scripts[scriptSlots[0][currentIndex]];
    }
    return null;
  }

  public static int getCurrentIndex()
  {
    return currentIndex;
  }

  private static void popScript(int slot)
  {
    dirty = true;
    System.out.println(new StringBuffer().append("pop ").append(scripts[scriptSlots[0][slot]].type).append(" in ").append(slot).toString());
    scriptSlots[0][slot] = -3;
    scriptSlots[1][slot] = -3;
  }

  private static boolean startGroup(int groupId)
  {
    boolean started = false;
    for (int index = 0; index < count; index++) {
      // Several nodes may share an id, so one group can fill several slots; type -1 nodes are
      // never started.
      if ((scripts[index].id == groupId) && (scripts[index].type != -1))
      {
        if (scripts[index].type != -6)
        {
          scanIndex = 0;
          do {
            if (scriptSlots[1][scanIndex] != -3)
              continue;
            scriptSlots[0][scanIndex] = index;
            scriptSlots[1][scanIndex] = -2;
            dirty = true;
            started = true;
            break;
          }
          while (++scanIndex != 32);

          // With every slot taken, the remaining matches are skipped and false is returned.
          if (scanIndex == 32)
          {
            System.out.println(new StringBuffer().append("Script Buffer is full,script(id:").append(groupId).append(") may lose.").toString());
            return false;
          }
        } else {
          // Type -6 nodes branch instead of taking a slot: elseId starts when the quest's state is
          // 4, nextId otherwise, and -1 starts nothing.
          if (AchievementTable.quests[scripts[index].condition >>> 3].state == 4)
          {
            if (scripts[index].elseId == -1) continue;
            started = startGroup(scripts[index].elseId); continue;
          }
          if (scripts[index].nextId == -1) continue;
          started = startGroup(scripts[index].nextId);
        }
      }
    }
    return started;
  }
}
