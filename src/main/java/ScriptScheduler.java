public final class ScriptScheduler
{
  private static ScriptNode[] scripts;
  private static int[][] scriptSlots;
  private static int currentIndex;
  private static int scanIndex;
  private static boolean dirty;
  private static int count;
  private static short nextScript;
  private static GameScreen owner;

  public ScriptScheduler(GameScreen game)
  {
    owner = game;
    int cap = 128;
    scripts = new ScriptNode[cap];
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
        else if ((scriptSlots[1][currentIndex] == -1) && (AchievementTable.entries[scripts[scriptSlots[0][currentIndex]].condition >>> 3].state == 4))
        {
          System.out.println(new StringBuffer().append("running ").append(scripts[scriptSlots[0][currentIndex]].type).append(" in ").append(currentIndex).toString());
          owner.executeEvent(scripts[scriptSlots[0][currentIndex]], owner.findEntityIndex(scripts[scriptSlots[0][currentIndex]], -1, -1), -1);
          if (scripts[scriptSlots[0][currentIndex]].type != -8)
            if (scriptSlots[1][currentIndex] == -1) {
              scriptSlots[1][currentIndex] = 0;
            }

        }

        if (scriptSlots[1][currentIndex] == 0) {
          System.out.println(new StringBuffer().append("finish ").append(scripts[scriptSlots[0][currentIndex]].type).append(" in ").append(currentIndex).toString());
          nextScript = scripts[scriptSlots[0][currentIndex]].nextId;
          popScript(currentIndex);
          if (nextScript >= 0)
          {
            pushChildren(nextScript);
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
    boolean pushedChild = false;
    pushChildren(0);
    currentIndex = 0;
    while (currentIndex < 32)
    {
      if (scriptSlots[0][currentIndex] >= 0) {
        if ((scripts[scriptSlots[0][currentIndex]].type == -15) || (scripts[scriptSlots[0][currentIndex]].type == -13) || (scripts[scriptSlots[0][currentIndex]].type == -11) || (scripts[scriptSlots[0][currentIndex]].type == -16) || (scripts[scriptSlots[0][currentIndex]].type == -17) || (scripts[scriptSlots[0][currentIndex]].type == -19))
        {
          if (AchievementTable.entries[scripts[scriptSlots[0][currentIndex]].condition >>> 3].state == 4)
          {
            owner.executeEvent(scripts[scriptSlots[0][currentIndex]], owner.findEntityIndex(scripts[scriptSlots[0][currentIndex]], -1, -1), -1);
            nextScript = scripts[scriptSlots[0][currentIndex]].nextId;
            popScript(currentIndex);
            if (nextScript >= 0)
              pushChildren(nextScript);
          }
        }
        else if (scripts[scriptSlots[0][currentIndex]].type == -4)
        {
          pushedChild = true;
        }
      }
      currentIndex += 1;
    }

    return pushedChild;
  }

  public static void setTimer(int time)
  {
    scriptSlots[1][currentIndex] = time;
  }

  public static void activate(int scriptId)
  {
    if (scriptId < 0) return;
    pushChildren(scriptId);
  }

  public static ScriptNode advance(int index)
  {
    nextScript = scripts[scriptSlots[0][index]].nextId;

    popScript(index);

    if (nextScript >= 0)
    {
      if (!pushChildren(nextScript)) return null;

      currentIndex = scanIndex;
      return scripts[scriptSlots[0][currentIndex]];
    }
    return null;
  }

  public static int getCurrentIndex()
  {
    return currentIndex;
  }

  private static void popScript(int i)
  {
    dirty = true;
    System.out.println(new StringBuffer().append("pop ").append(scripts[scriptSlots[0][i]].type).append(" in ").append(i).toString());
    scriptSlots[0][i] = -3;
    scriptSlots[1][i] = -3;
  }

  private static boolean pushChildren(int scriptId)
  {
    boolean pushedChild = false;
    for (int n = 0; n < count; n++) {
      if ((scripts[n].id == scriptId) && (scripts[n].type != -1))
      {
        if (scripts[n].type != -6)
        {
          scanIndex = 0;
          do {
            if (scriptSlots[1][scanIndex] != -3)
              continue;
            scriptSlots[0][scanIndex] = n;
            scriptSlots[1][scanIndex] = -2;
            dirty = true;
            pushedChild = true;
            break;
          }
          while (++scanIndex != 32);

          if (scanIndex == 32)
          {
            System.out.println(new StringBuffer().append("Script Buffer is full,script(id:").append(scriptId).append(") may lose.").toString());
            return false;
          }
        } else {
          if (AchievementTable.entries[scripts[n].condition >>> 3].state == 4)
          {
            if (scripts[n].elseId == -1) continue;
            pushedChild = pushChildren(scripts[n].elseId); continue;
          }
          if (scripts[n].nextId == -1) continue;
          pushedChild = pushChildren(scripts[n].nextId);
        }
      }
    }
    return pushedChild;
  }
}
