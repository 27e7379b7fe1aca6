/*
 * Starts the game once: the first startApp builds the canvas, makes a score overlay headed "Top
 * 10" the active overlay, shows the canvas and runs it on its own thread.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class Main extends MIDlet {

	private Canvas2 canvas;

	protected final void startApp() {
		// startApp is called again after every resume from pause, so this check keeps a second
		// canvas and thread from being made.
		if (this.canvas == null) {
			Display display = Display.getDisplay(this);
			this.canvas = new Canvas2(this, display);
			Canvas2.activeOverlay = new ScoreCanvas(this, display, 0, 0, 240, 320, 0);
			Canvas2.activeOverlay.setEntries(new String[] { "Top 10" }, 0, 0);
			display.setCurrent(this.canvas);
			new Thread(this.canvas).start();
		}
	}

	protected final void pauseApp() {
	}

	public final void destroyApp(boolean unconditional) {
		this.notifyDestroyed();
	}
}
