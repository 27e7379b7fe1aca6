/*
 * Tests the charge-point screen and the score board on the headless emulator: fee texts and their
 * error codes, purchases that end unpaid or delivered, and the top-10 record store. One
 * ScoreCanvas, built once in setUp, serves every test. The test object is the purchase's result
 * callback: buy hands it to select, onResult stores the answer in paid, and buy returns that
 * answer. buy steps the screen's loop on the test thread instead of leaving it to the screen's own
 * thread.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** Charge points: /soco.bin texts, purchases through the SMS stand-in, the top-10 table. */
public class ChargePointTest implements ResultCallback {

	/**
	 * The MIDlet that the screen and every ScoreBoard are built for; its lifecycle methods do
	 * nothing.
	 */
	private static MIDlet midlet;
	private static ScoreCanvas shop;
	/**
	 * Null until onResult first runs, so buy's booleanValue call needs a result to have arrived.
	 */
	private Boolean paid;

	@BeforeClass
	public static void setUp() {
		// Emu.setUp returns at once after its first call, so calling it here costs nothing when
		// another test class already did.
		Emu.setUp();
		midlet = new MIDlet() {
			protected void startApp() {
			}

			protected void pauseApp() {
			}

			protected void destroyApp(boolean unconditional) {
			}
		};
		// 240x320 matches the display size that Emu gives the emulator.
		shop = new ScoreCanvas(midlet, Display.getDisplay(midlet), 0, 0, 240, 320, 0);
	}

	public void onResult(boolean ok) {
		this.paid = Boolean.valueOf(ok);
	}

	/** Opens the purchase screen for a point, presses Send, then "back to game"; returns what the callback got. */
	private boolean buy(int point) throws Exception {
		// Opens the purchase screen for the point, with this test as the callback that receives
		// the result.
		shop.select(point, this);
		// the test runs the screen's loop steps itself (the emulator's repaint queue is not safe to hammer from a test)
		ScoreCanvas.setLoading(shop, false);
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t instanceof GameLoopThread) {
				t.join();
			}
		}
		// Key -6 presses Send; updateFrame is then stepped every 10 ms for as long as the state
		// stays 3.
		press(-6);
		while (ScoreCanvas.getState(shop) == 3) {
			ScoreCanvas.updateFrame(shop);
			Thread.sleep(10);
		}
		// Key -7 goes back to the game; loading is set true again and one GameLoopThread run on
		// this thread passes the result to onResult.
		press(-7);
		field("loading").setBoolean(shop, true);
		new GameLoopThread(shop).run();
		return this.paid.booleanValue();
	}

	private static void press(int key) {
		shop.keyPressed(key);
		ScoreCanvas.handleInput(shop);
	}

	private static Field field(String name) throws Exception {
		Field f = ScoreCanvas.class.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	@Test(timeout = 10000)
	public void feeTextsAndErrors() throws Exception {
		// Points 0 to 5 each get a fee text without setting errorMessage, while point 6 yields
		// error 405.
		SmsFeeStore fee = ScoreCanvas.getClient(shop);
		assertEquals("Chỉ cần 10000 Số tiền, cần thiết để gửi tin nhắn 1 Đồ, 10000 Giá tiền/ mặt hàng, không mất phí liên lạc. ",
				fee.describeFee(1));
		for (int n = 0; n < 6; ++n) {
			SmsFeeStore.errorMessage = null;
			fee.describeFee(n);
			assertEquals(null, SmsFeeStore.errorMessage);
		}
		assertEquals("错误405", fee.describeFee(6));
		// resourceText is static, so it is replaced and restored in finally to leave the loaded
		// text for the other tests; a text holding only the point-0 info key gives error 406, and
		// no text at all makes buy(0) end unpaid with error 400 in message.
		Field text = field("resourceText");
		Object shipped = text.get(null);
		try {
			text.set(null, "计费点_信息_0=GAME0\r\n");
			assertEquals("错误406", fee.describeFee(0));
			text.set(null, null);
			assertFalse(buy(0));
			assertEquals("%c1%错误400%c%", field("message").get(shop));
		} finally {
			text.set(null, shipped);
		}
	}

	@Test(timeout = 10000)
	public void unpaidPurchaseGrantsNothing() throws Exception {
		// An unpaid purchase of point 3 leaves its level at 1.
		assertFalse(buy(3));
		assertEquals(1, ScoreCanvas.getClient(shop).getLevel(3));
	}

	@Test(timeout = 10000)
	public void deliveredPurchaseIsRecorded() throws Exception {
		SmsFeeStore fee = ScoreCanvas.getClient(shop);
		int sum = SmsFeeStore.getLevelSum(fee);
		// delivers is a static flag of the emulator's SMS connection; finally clears it so later
		// purchases end unpaid again.
		org.microemu.cldc.sms.Connection.delivers = true;
		try {
			assertTrue(buy(2));
		} finally {
			org.microemu.cldc.sms.Connection.delivers = false;
		}
		assertTrue(SmsFeeStore.finished);
		// After delivery point 2's level is 0 in memory and in record 1, whose last four bytes
		// hold the level sum low byte first; the top byte is not masked, so its sign carries into
		// the int, and the sum must have risen by 10000.
		assertEquals(0, fee.getLevel(2));
		RecordStore store = RecordStore.openRecordStore(SmsFeeStore.getStoreName(fee), false);
		byte[] levels = store.getRecord(1);
		store.closeRecordStore();
		assertEquals(0, levels[2]);
		int n = levels.length - 4;
		assertEquals(sum + 10000, (levels[n] & 0xFF) | (levels[n + 1] & 0xFF) << 8 | (levels[n + 2] & 0xFF) << 16 | levels[n + 3] << 24);
	}

	@Test
	public void qualifyingScoreEntersTopTen() {
		// A new table with one title: 1234 qualifies, and a fresh ScoreBoard reading the store
		// finds it at row places 18 and 19, the last of ten score and name pairs.
		ScoreBoard board = new ScoreBoard(midlet);
		board.initTable(new String[] { "Top10" }, -1, -1);
		assertTrue(board.isNewRecord(0, 1234));
		board.addEntry(0, "An", 1234);
		String[] row = new ScoreBoard(midlet).getRow(0);
		assertEquals("1234", row[18]);
		assertEquals("An", row[19]);
	}

	@Test
	public void partlySavedTableIsWrittenAgainAndTheStoreStopsGrowing() throws Exception {
		// storeName is read from a throwaway board; the store is then recreated holding only one
		// record, the table count 1, as if the first save had been cut off.
		Field f = ScoreBoard.class.getDeclaredField("storeName");
		f.setAccessible(true);
		String name = (String) f.get(new ScoreBoard(midlet));
		RecordStore.deleteRecordStore(name);
		RecordStore store = RecordStore.openRecordStore(name, true);
		store.addRecord(new byte[] { 1 }, 0, 1); // the count of tables, then the first save was cut off
		store.closeRecordStore();
		new ScoreBoard(midlet).initTable(new String[] { "Top10" }, -1, -1);
		assertEquals("Top10", new ScoreBoard(midlet).getTitle(0));
		// Building the board again must add nothing, so the store keeps exactly three records.
		new ScoreBoard(midlet); // a second start
		store = RecordStore.openRecordStore(name, false);
		assertEquals(3, store.getNumRecords()); // the count, the table and the one-byte mark of the first load
		store.closeRecordStore();
	}

	@Test
	public void resourceReadInPiecesLoadsTheWholeText() throws Exception {
		// ScoreCanvas's class bytes are defined again in a child loader whose resource streams
		// return at most 100 bytes per read, so the new class's static resourceText is loaded
		// through short reads and must equal the text of the normally loaded class.
		final InputStream code = ScoreCanvas.class.getResourceAsStream("/ScoreCanvas.class");
		final byte[] bytes = new byte[code.available()];
		new java.io.DataInputStream(code).readFully(bytes);
		ClassLoader loader = new ClassLoader(ScoreCanvas.class.getClassLoader()) {
			protected Class loadClass(String name, boolean resolve) throws ClassNotFoundException {
				// Only ScoreCanvas is defined anew; every other class comes from the parent
				// loader, so the new class has its own statics.
				return name.equals("ScoreCanvas") ? defineClass(name, bytes, 0, bytes.length) : super.loadClass(name, resolve);
			}

			public InputStream getResourceAsStream(String name) { // hands out at most 100 bytes a read, as a phone may
				return new FilterInputStream(super.getResourceAsStream(name)) {
					public int read(byte[] b, int off, int len) throws IOException {
						return super.read(b, off, Math.min(len, 100));
					}
				};
			}
		};
		Class canvas = loader.loadClass("ScoreCanvas");
		// Building an instance makes the new class load its resource text before the field is
		// compared.
		canvas.getConstructors()[0].newInstance(midlet, Display.getDisplay(midlet), 0, 0, 240, 320, 0);
		Field text = canvas.getDeclaredField("resourceText");
		text.setAccessible(true);
		assertEquals(field("resourceText").get(null), text.get(null));
	}
}
