import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Drives the game as Main joins it, one paint per frame, keys as the phone sends them (headless). */
public final class Play {

	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	static {
		// This must run before the screen field creates its Image.
		Emu.setUp();
	}

	public final Canvas2 canvas;
	public final Image screen = Image.createImage(240, 320);
	private final Graphics graphics = screen.getGraphics();

	public Play() {
		Canvas2.stateTimer = 0; // static: a phone starts the MIDlet once, with it at 0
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

	/**
	 * Releasing and then waiting 3 frames lets the next press arrive as a new key.
	 */
	public void press(int keyCode) {
		canvas.keyPressed(keyCode);
		tick(1);
		canvas.keyReleased(keyCode);
		tick(3);
	}

	/** Holds a key down for some frames. */
	public void hold(int keyCode, int frames) {
		canvas.keyPressed(keyCode);
		tick(frames);
		canvas.keyReleased(keyCode);
		tick(2);
	}

	/** The world screen (Canvas2's private gameScene). */
	public static GameScreen game() {
		return (GameScreen) field("gameScene");
	}

	/** Canvas2's private state. */
	public static int state() {
		return ((Integer) field("state")).intValue();
	}

	private static Object field(String name) {
		try {
			java.lang.reflect.Field f = Canvas2.class.getDeclaredField(name);
			f.setAccessible(true);
			// get(null) reaches static fields only; an instance field would throw, wrapped here.
			return f.get(null);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Presses OK until the world screen is in the given state. */
	public void fireUntil(int gameState, int presses) {
		// The press count bounds the loop, so a screen that never reaches the state cannot hang
		// the test.
		for (int i = 0; i < presses && game().state != gameState; i++) {
			press(FIRE);
			tick(10);
		}
	}

	/** A new game, then south through map 1's door onto map 2 (its roaming monsters). */
	public static Play onMap2() {
		Play play = newGame();
		// This stops at map 2 or after 30 holds of 10 frames (300 frames).
		for (int i = 0; i < 30 && GameScreen.mapId != 2; i++) {
			play.hold(DOWN, 10);
		}
		play.tick(60);
		return play;
	}

	/** Splash, sound on, title, New game, slot 1, the intro pages: the first map is loaded, its intro
	 *  played through, and the player walks (GameScreen state 41). */
	public static Play newGame() {
		Play play = new Play();
		play.tick(100);
		play.press(SOFT_LEFT);
		// FIRE is repeated through the intro pages, at most 12 times, until the game starts.
		for (int i = 0; i < 12 && !Canvas2.gameActive; i++) {
			play.tick(20);
			play.press(FIRE);
		}
		play.tick(100);
		play.fireUntil(41, 80);
		return play;
	}
}
