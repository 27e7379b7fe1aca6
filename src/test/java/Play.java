import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Drives the game as Main joins it, one paint per frame, keys as the phone sends them (headless). */
public final class Play {

	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	static {
		Emu.setUp();
	}

	public final Canvas2 canvas;
	public final Image screen = Image.createImage(240, 320);
	private final Graphics graphics = screen.getGraphics();

	public Play() {
		Main main = new Main();
		canvas = new Canvas2(main, Display.getDisplay(main));
		Canvas2.activeOverlay = new ScoreCanvas(main, Display.getDisplay(main), 0, 0, 240, 320, 0);
		Canvas2.activeOverlay.setEntries(new String[] { "Top 10" }, 0, 0);
	}

	public void tick(int frames) {
		for (int i = 0; i < frames; i++) {
			canvas.paint(graphics);
		}
	}

	public void press(int keyCode) {
		canvas.keyPressed(keyCode);
		tick(1);
		canvas.keyReleased(keyCode);
		tick(3);
		System.out.println("after " + keyCode + ": " + Dbg.st());
	}

	/** Splash, sound on, title, New game, slot 1, the intro pages: the first map is loaded and playing. */
	public static Play newGame() {
		Play play = new Play();
		play.tick(100);
		play.press(SOFT_LEFT);
		for (int i = 0; i < 12 && !Canvas2.gameActive; i++) {
			play.tick(20);
			play.press(FIRE);
		}
		play.tick(100);
		return play;
	}
}
