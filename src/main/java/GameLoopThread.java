/**
 * Runs a canvas's update loop on its own thread while the canvas's loading flag stays set. State 2
 * tells the callback whether the selected entry's level is 0, resets selection and state, restores
 * the previous screen and clears the flag so the next pass ends the thread. States other than 0
 * and 2 handle input, advance a frame and repaint.
 */
public final class GameLoopThread extends Thread
{
  private ScoreCanvas canvas;

  private GameLoopThread(ScoreCanvas canvas, byte unused)
  {
    this.canvas = canvas;
  }

  public final synchronized void run()
  {
    do
    {
      if (!ScoreCanvas.getLoading(this.canvas)) return;
      switch (ScoreCanvas.getState(this.canvas))
      {
      case 0:
        // Jumps to the always-true loop condition, so state 0 re-checks the flag at once without
        // sleeping.
        continue;
      case 2:
        if (ScoreCanvas.getSelected(this.canvas) >= 0) {
          if (ScoreCanvas.getClient(this.canvas).getLevel(ScoreCanvas.getSelected(this.canvas)) == 0)
            ScoreCanvas.getCallback(this.canvas).onResult(true);
          else {
            ScoreCanvas.getCallback(this.canvas).onResult(false);
          }
        }
        ScoreCanvas.setSelected(this.canvas, -1);
        ScoreCanvas.setState(this.canvas, (byte)0);
        ScoreCanvas.getDisplay(this.canvas).setCurrent(ScoreCanvas.getPrevious(this.canvas));
        ScoreCanvas.setLoading(this.canvas, false);
        break;
      default:
        ScoreCanvas.handleInput(this.canvas);
        ScoreCanvas.updateFrame(this.canvas);
        this.canvas.repaint();
      }
    }
    while (true);
  }

  public GameLoopThread(ScoreCanvas canvas) { this(canvas, (byte)0);
  }
}
