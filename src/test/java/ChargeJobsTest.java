import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/** Jobs 44-45 (charge-point shop, purchase ending unpaid), 47-48 (score page, top-10 name entry). */
public class ChargeJobsTest {

	private static void press(Play play, int... keys) {
		for (int i = 0; i < keys.length; i++) {
			play.press(keys[i]);
			// Five ticks after each key let the game react before the next key.
			play.tick(5);
		}
	}

	/** Presses a key of the game that opens the charge screen; the test then runs that screen's loop steps itself
	 *  (its own thread hammers the emulator's repaint queue, which is not safe headless). */
	private static ScoreCanvas pressOpeningShop(Play play, int key) throws InterruptedException {
		// The overlay is taken before the press, because the press is what shows it.
		ScoreCanvas shop = Canvas2.activeOverlay;
		play.canvas.keyPressed(key);
		play.tick(1);
		// After loading false, every GameLoopThread is joined, so the test alone steps the screen
		// from here on.
		ScoreCanvas.setLoading(shop, false);
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t instanceof GameLoopThread) {
				t.join();
			}
		}
		// The key is released only after the join.
		play.canvas.keyReleased(key);
		play.tick(3);
		return shop;
	}

	private static void shopKey(ScoreCanvas shop, int key) {
		shop.keyPressed(key);
		ScoreCanvas.handleInput(shop);
	}

	/** "Quay lại game": the screen's loop hands the result to the game and gives the display back. */
	private static void backToGame(ScoreCanvas shop) throws Exception {
		shopKey(shop, Play.SOFT_RIGHT);
		java.lang.reflect.Field loading = ScoreCanvas.class.getDeclaredField("loading");
		loading.setAccessible(true);
		// Loading is set true again, and one run of the loop on the test thread performs the
		// hand-back.
		loading.setBoolean(shop, true);
		new GameLoopThread(shop).run();
	}

	@Test(timeout = 20000)
	public void goldPurchaseEndsUnpaidAndGrantsNothing() throws Exception {
		Play play = Play.newGame();
		int gold = CardDatabase.gold;
		// Point 1's level before the purchase; an unpaid purchase must leave it and the gold
		// unchanged.
		int level = ScoreCanvas.getClient(Canvas2.activeOverlay).getLevel(1);
		press(play, Play.SOFT_RIGHT);
		// Menu state 11 lists the charge points.
		assertEquals(11, GameMenuScreen.state);
		press(play, Play.DOWN, Play.DOWN, Play.DOWN, Play.FIRE); // the gold point, then "Yes"
		assertEquals(51, Play.game().state);
		ScoreCanvas shop = pressOpeningShop(play, Play.FIRE);
		assertEquals(5, ScoreCanvas.getState(shop)); // Send / Cancel
		shopKey(shop, Play.SOFT_LEFT);
		// State 3 lasts while the send is pending.
		while (ScoreCanvas.getState(shop) == 3) {
			ScoreCanvas.updateFrame(shop);
			Thread.sleep(10);
		}
		backToGame(shop);
		play.tick(5);
		assertEquals(gold, CardDatabase.gold);
		assertEquals(level, ScoreCanvas.getClient(shop).getLevel(1));
		press(play, Play.DOWN, Play.FIRE); // "No": back to the list
		// After the refusal the offer remains, and No returns to the list (state 50).
		assertEquals(50, Play.game().state);
	}

	@Test(timeout = 20000)
	public void uploadedScoreEntersTheTopTenWithItsName() throws Exception {
		Play play = Play.newGame();
		// Base points are set so that the uploaded score is 1000, the value searched for in the
		// top ten.
		Play.game().monstersDefeated = 1000; // the score's base points
		press(play, Play.SOFT_LEFT, Play.LEFT, Play.FIRE, Play.DOWN, Play.DOWN, Play.DOWN, Play.FIRE);
		assertEquals(12, GameMenuScreen.state);
		ScoreCanvas shop = pressOpeningShop(play, Play.SOFT_LEFT); // Upload
		// The emulator shows the name form on its own thread, so the test polls until the form
		// appears.
		while (!(ScoreCanvas.getDisplay(shop).getCurrent() instanceof Form)) { // the emulator shows it on its own thread
			Thread.sleep(10);
		}
		Form form = (Form) ScoreCanvas.getDisplay(shop).getCurrent();
		((TextField) form.get(1)).setString("Ana");
		// getCommands is private in Displayable; its first command is used as the phone's OK.
		Method commands = Displayable.class.getDeclaredMethod("getCommands");
		commands.setAccessible(true);
		shop.commandAction((Command) ((Vector) commands.invoke(form)).elementAt(0), form); // the phone's OK
		shopKey(shop, Play.SOFT_LEFT); // Top10
		// State 9 is the top-10 page.
		assertEquals(9, ScoreCanvas.getState(shop));
		String[] row = new ScoreBoard(new Main()).getRow(0);
		boolean found = false;
		// A row alternates score and name, so it is read in pairs.
		for (int i = 0; i < row.length; i += 2) {
			found |= "1000".equals(row[i]) && "Ana".equals(row[i + 1]);
		}
		assertTrue(found);
		backToGame(shop);
	}
}
