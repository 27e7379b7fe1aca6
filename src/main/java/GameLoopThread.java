public final class GameLoopThread extends Thread
{
  private ScoreCanvas game;

  private GameLoopThread(ScoreCanvas game, byte unused)
  {
    this.game = game;
  }

  public final synchronized void run()
  {
    do
    {
      if (!ScoreCanvas.getLoading(this.game)) return;
      switch (ScoreCanvas.getState(this.game))
      {
      case 0:
        continue;
      case 2:
        if (ScoreCanvas.getSelected(this.game) >= 0) {
          if (ScoreCanvas.getClient(this.game).getLevel(ScoreCanvas.getSelected(this.game)) == 0)
            ScoreCanvas.getCallback(this.game).onResult(true);
          else {
            ScoreCanvas.getCallback(this.game).onResult(false);
          }
        }
        ScoreCanvas.setSelected(this.game, -1);
        ScoreCanvas.setState(this.game, (byte)0);
        ScoreCanvas.getDisplay(this.game).setCurrent(ScoreCanvas.getPrevious(this.game));
        ScoreCanvas.setLoading(this.game, false);
        break;
      default:
        ScoreCanvas.handleInput(this.game);
        ScoreCanvas.updateFrame(this.game);
        this.game.repaint();
      }
    }
    while (true);
  }

  public GameLoopThread(ScoreCanvas game) { this(game, (byte)0);
  }
}
