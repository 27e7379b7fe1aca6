/*
 * Drives the whole application as one full-screen canvas with a numbered state machine, all held
 * in the static `state`/`nextState` pair that other classes also write. `run()` ticks about every
 * 62 ms and forces a synchronous repaint, and `paint()` does each frame in four fixed steps. First
 * it handles the latest pressed key for the current state, then it runs exit and entry actions
 * when `nextState` differs from `state`. After that comes a per-state update, and last the
 * drawing. Key presses and releases reach `paint()` through `pendingKey` and `keyQueue`, both
 * emptied every frame. Settings live in record 1, a 75-byte header for three 25-byte save slots in
 * record 2, and full slot data in records 3 to 5.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Canvas2 extends Canvas implements Runnable, ResultCallback {

	/**
	 * Owning MIDlet; `run()` calls its `destroyApp(true)` once the loop ends.
	 */
	private Main midlet;
	public static Random random;

	/**
	 * Cleared on entering state -9, which ends the `run()` loop.
	 */
	private boolean running;
	/**
	 * Set by `hideNotify` and cleared by `showNotify`; while true the loop keeps timing frames but
	 * skips painting, so no state logic runs either.
	 */
	private boolean paused;

	/**
	 * Counts frames since the last state change, from 0 up to 2520 and then back to 0; blink and
	 * wiggle effects take it modulo 6 or 10.
	 */
	public static int frameCounter;
	/**
	 * Per-state scratch counter: logo frame count in -2, bar growth 0..5 in -5, arrow offset in
	 * -6, and a one-frame signal in intro state 5.
	 */
	public static int stateTimer;
	/**
	 * Requested state; written here and by other classes, and applied at the next `paint()` call.
	 */
	public static int nextState;
	/**
	 * Current state; starts at -1 so the first frame always runs the entry action for -2.
	 */
	private static int state;
	/**
	 * State that was current before the last change; pause state -10 returns to it.
	 */
	public int prevState;
	private int transitionState;
	public static ImageBank resourceLoader;
	private static GameScreen gameScene;
	public static RichTextView textPainter;
	public static RichTextView smallTextPainter;
	public static MidiPlayer soundPlayer;
	public static RecordStoreHelper recordStore;
	public static Digits listMenu;
	public static Font font;
	public static int textBaseline;
	public static int fontHeight;
	/**
	 * Height of one text row, at least 20 pixels, and never less than two pixels more than the
	 * font height.
	 */
	public static byte rowHeight;
	/**
	 * Read cursor into `keyQueue`; it is reset to 0 at the start of each frame.
	 */
	private int queueReadPos;
	private int queueCount;
	/**
	 * Release codes collected between frames, at most 5; only state -7 reads them.
	 */
	private int[] keyQueue;
	/**
	 * Mapped code of the last key pressed since the previous frame, or -1; a later press
	 * overwrites an earlier one.
	 */
	private int pendingKey;
	/**
	 * 1 while music is playing, 2 while it is stopped or ready; `controlSound(1)` starts playback
	 * only when this is not 1.
	 */
	public static byte soundState;
	/**
	 * Volume 0..11 shared by the volume screen and the player; 0 also means sound off.
	 */
	private static byte soundLevel;
	public static byte unusedFlag;
	/**
	 * Frame start times; `run()` copies `currentTime` into `lastFrameTime` before painting, so
	 * `paint()` sees the current frame's start in `lastFrameTime`.
	 */
	private static long currentTime;
	private static long lastFrameTime;
	/**
	 * Start of the play period being counted; each time elapsed time is added to `playTime`, this
	 * moves to `lastFrameTime`.
	 */
	private static long stateStartTime;
	/**
	 * Milliseconds of play, stored as 8 little-endian bytes in a slot header.
	 */
	private static long playTime;
	/**
	 * One-byte record 1 holding the saved volume.
	 */
	private static byte[] soundRecord;
	/**
	 * Record 2: three 25-byte slot headers. Byte 0 is zero for an empty slot, bytes 1..8 hold play
	 * time, byte 9 a place index, bytes 10..13 gold and bytes 14..17 party ids.
	 */
	private static byte[] saveData;
	private String[] menuItems;
	private int[] menuWidths;
	private String[] subMenuItems;
	/**
	 * All layout math works in a fixed 240x320 area; the content panel is centered in it.
	 */
	private static int contentWidth = 176;
	private static int contentHeight = 208;
	/**
	 * `-` binds tighter than `>>`, so this is (240 - 176) / 2 = 32.
	 */
	private static int contentX = 240 - contentWidth >> 1;
	/**
	 * (320 - 208) / 2 = 56.
	 */
	private static int contentY = 320 - contentHeight >> 1;
	public static int padding = 4;
	/**
	 * Image handles from `ImageBank`; -1 means nothing is loaded, and each is reset to -1 after
	 * release.
	 */
	private static int bgImageIndex = -1;
	public static int loadingImage = -1;
	public static int loadingFrameImage = -1;
	private int menuLabelImage = -1;
	private int menuBarImage = -1;
	private int menuArrowImage = -1;
	private int unusedImage1 = -1;
	private int unusedImage2 = -1;
	private int unusedImage3 = -1;
	private int unusedImage4 = -1;
	private int menuPanelImage = -1;
	private int menuButtonImage = -1;
	private int pressHintImage = -1;
	private int scrollBarImage = -1;
	private int introImage1 = -1;
	private int introImage2 = -1;
	/**
	 * True while a `GameScreen` holds a running game; menus opened from the game then paint the
	 * game behind them.
	 */
	public static boolean gameActive;
	/**
	 * Chooses how entering -7 starts the game: true restores the selected slot, false starts
	 * fresh.
	 */
	public static boolean loadingSave;
	/**
	 * User's answer to the sound prompt; `controlSound` does nothing while it is false.
	 */
	private static boolean soundOn;
	private int menuCount;
	/**
	 * Main-menu entries in display order; the values 0..5 select both the action and the label
	 * row.
	 */
	private int[] menuOrder;
	private byte menuIndex;
	/**
	 * Mode of the slot screen: 0 list, 1 action popup, 2 confirmation text.
	 */
	private byte subState;
	public static int subMenuIndex;
	/**
	 * 0 when the slot screen was opened to save and 1 when opened to load; it decides which
	 * actions the popup offers and where back leads.
	 */
	public static byte saveLoadMode;
	public static int scrollOffset;
	public int pageIndex;
	/**
	 * Countdown used by `scrollText` to hold text still before it scrolls.
	 */
	private static int scrollDelay;
	/**
	 * Sums frame deltas and restarts every 10 frames.
	 */
	private long fpsTimeAccum;
	private byte fpsFrames;
	public boolean introDone;
	public static ScoreCanvas activeOverlay;
	public int activeOverlay2;

	/**
	 * Maps a `menuOrder` value to its row in the six-row label strip image, so entry 0 shows row 1
	 * and entry 1 shows row 0.
	 */
	private byte[] menuLabelRows;
	/**
	 * Drives save and load over several frames: 2 then 1 saves, 3 then 4 loads, 5 marks a load
	 * already requested, 0 means idle.
	 */
	private byte saveLoadStep;
	/**
	 * Volume on entering the volume screen, put back when the screen is left with key 11.
	 */
	private byte savedVolume;
	/**
	 * Intro page 0..2; reaching 2 starts a new game.
	 */
	private byte introStep;

	public Canvas2(Main main, Display display) {
		this.menuLabelRows = new byte[] { 1, 0, 2, 3, 4, 5 };
		this.midlet = main;
		// -1 matches no case, and `nextState` -2 differs from it, so the first frame enters the
		// logo state.
		state = -1;
		nextState = -2;
		this.prevState = state;
		this.queueCount = 0;
		this.keyQueue = new int[5];
		font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		fontHeight = font.getHeight();
		// With a 14-pixel font this gives max(20, 16) = 20.
		rowHeight = (byte) Math.max(20, fontHeight + 2);
		// Centers the glyphs vertically in a row: (20 - 14) >> 1 = 3.
		textBaseline = (rowHeight - font.getHeight()) >> 1;
		resourceLoader = new ImageBank();
		gameActive = false;
		textPainter = new RichTextView();
		textPainter.setFont(font);
		smallTextPainter = new RichTextView();
		smallTextPainter.setFont(font);
		listMenu = new Digits();
		soundState = 0;
		unusedFlag = 0;
		soundPlayer = new MidiPlayer();
		// `soundState` becomes 2 only if the track loads, so a failed load leaves it at 0.
		if (soundPlayer.playTrack(0, 0)) {
			soundState = 2;
		}

		this.menuIndex = 0;
		this.introDone = false;
		this.setFullScreenMode(true);
		random = new Random();
		Runtime.getRuntime();
		this.running = true;
		this.paused = false;
	}

	/**
	 * Called when the canvas leaves the screen: it stops music, clears held input, banks play time
	 * and requests pause state -10.
	 */
	protected final void hideNotify() {
		this.paused = true;
		if (soundOn) {
			controlSound((byte) 2);
		}

		if (gameActive) {
			// Clears all four entries of the scene's move history, so no movement stays latched
			// across the pause.
			for (int i = 3; i >= 0; --i) {
				gameScene.moveHistory[i] = -1;
			}

			GameScreen.actionPressed = false;
			// Adds the time since the last mark; leaving -10 resets `stateStartTime`, so time
			// spent paused is never counted.
			playTime += lastFrameTime - stateStartTime;
		}

		// Applied at the next painted frame. If the canvas is already in -10 this causes no
		// transition, so `prevState` still points at the state before the pause.
		nextState = -10;
	}

	protected final void showNotify() {
		this.paused = false;
	}

	/**
	 * Frame loop: paint synchronously, busy-wait until 52 ms have passed since the frame began,
	 * then sleep 10 ms. Each frame therefore takes at least 62 ms.
	 */
	public final void run() {
		while (this.running) {
			currentTime = System.currentTimeMillis();
			// After 10 counted frames both accumulators restart, so `fpsTimeAccum` always covers
			// 10 or fewer frame gaps.
			if (this.fpsFrames == 10) {
				this.fpsTimeAccum = 0L;
				this.fpsFrames = 0;
			}

			// Skips gaps of zero or less, such as the first frame or a clock step backwards.
			if (currentTime - lastFrameTime > 0L) {
				this.fpsTimeAccum += currentTime - lastFrameTime;
				++this.fpsFrames;
			}

			lastFrameTime = currentTime;
			if (!this.paused) {
				super.repaint();
				// Forces the paint to finish before the frame wait begins, so timing includes
				// drawing.
				super.serviceRepaints();
			}

			while (System.currentTimeMillis() - currentTime < 52L) {
				Thread.yield();
			}

			try {
				Thread.sleep(10L);
			} catch (Exception e) {
			}
		}

		// Reached only after state -9 clears `running`.
		this.midlet.destroyApp(true);
	}

	protected final void paint(Graphics graphics) {
		graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		// Restarts the release queue read; only state -7 advances it.
		this.queueReadPos = 0;
		int key;
		switch (state) {
			// Slot screen input. Keys count only while `stateTimer` is 0, and actions depend on
			// `subState`: list, popup or confirmation.
			case -11:
				if (this.pendingKey >= 0) {
					key = this.pendingKey;
					if (stateTimer == 0) {
						switch (key) {
							case 2:
								if (this.subState == 0) {
									listMenu.moveCursor(key);
								} else if (this.subState == 1 && subMenuIndex > 0) {
									--subMenuIndex;
								}
								break;
							case 5:
							case 10:
								if (this.subState == 0) {
									this.subMenuItems = null;
									// Save mode offers actions 0 and 3 for an empty slot and 0, 2
									// and 3 for a used one; load mode offers only 3 for an empty
									// slot and 1 and 3 for a used one.
									if (saveLoadMode == 0) {
										if (saveData[listMenu.selectedIndex * 25] == 0) {
											subMenuIndex = 0;
											this.subMenuItems = new String[2];
											this.subMenuItems[0] = Strings.menuLabels[0];
											this.subMenuItems[1] = Strings.menuLabels[3];
										} else {
											subMenuIndex = 0;
											this.subMenuItems = new String[3];
											this.subMenuItems[0] = Strings.menuLabels[0];
											this.subMenuItems[1] = Strings.menuLabels[2];
											this.subMenuItems[2] = Strings.menuLabels[3];
										}
									} else if (saveLoadMode == 1) {
										if (saveData[listMenu.selectedIndex * 25] == 0) {
											subMenuIndex = 0;
											this.subMenuItems = new String[1];
											this.subMenuItems[0] = Strings.menuLabels[3];
										} else {
											subMenuIndex = 0;
											this.subMenuItems = new String[2];
											this.subMenuItems[0] = Strings.menuLabels[1];
											this.subMenuItems[1] = Strings.menuLabels[3];
										}
									}

									this.subState = 1;
								} else if (this.subState == 1) {
									// Confirmation box text is two rows high; `scrollOffset` 0
									// shows its first line.
									textPainter.setSize(contentWidth - 2 * padding, 2 * rowHeight);
									if (this.subMenuItems[subMenuIndex].equals(Strings.menuLabels[0])) {
										scrollOffset = 0;
										textPainter.setText(Strings.menuLabels[4]);
										this.subState = 2;
									} else if (this.subMenuItems[subMenuIndex].equals(Strings.menuLabels[1])) {
										scrollOffset = 0;
										textPainter.setText(Strings.menuLabels[5]);
										this.subState = 2;
									} else if (this.subMenuItems[subMenuIndex].equals(Strings.menuLabels[2])) {
										scrollOffset = 0;
										textPainter.setText(Strings.menuLabels[6]);
										this.subState = 2;
									} else {
										this.subState = 0;
									}
								} else if (this.subState == 2) {
									// A null action list only occurs when `saveLoadMode` is
									// neither 0 nor 1; confirming then returns to title state -5.
									if (this.subMenuItems == null) {
										nextState = -5;
									} else if (this.subMenuItems[subMenuIndex].equals(Strings.menuLabels[0])) {
										// Setting step 2 makes the update step wait one frame
										// before saving, so the message set here is drawn once
										// before the blocking save runs.
										if (this.saveLoadStep == 0) {
											textPainter.setText(Strings.menuLabels[7]);
											this.saveLoadStep = 2;
										}
									} else if (this.subMenuItems[subMenuIndex].equals(Strings.menuLabels[1])) {
										if (this.saveLoadStep == 0) {
											textPainter.setText(Strings.menuLabels[8]);
											this.saveLoadStep = 3;
										}
									} else if (this.subMenuItems[subMenuIndex].equals(Strings.menuLabels[2])) {
										// A zero first byte marks the slot empty; the header is
										// rewritten at once, but the slot's record 3..5 is left as
										// it was.
										saveData[listMenu.selectedIndex * 25] = 0;
										this.refreshSaveSlot(listMenu.selectedIndex);
										recordStore.saveRecord(2, saveData);
										this.subState = 0;
									}
								}
								break;
							case 8:
								if (this.subState == 0) {
									listMenu.moveCursor(key);
								} else if (this.subState == 1 && subMenuIndex < this.subMenuItems.length - 1) {
									++subMenuIndex;
								}
								break;
							case 11:
								if (this.subState == 0) {
									// Back from the list returns to the game in save mode. If the
									// scene's state is 50, its system list is rebuilt and focused
									// first.
									if (saveLoadMode == 0) {
										nextState = -7;
										if (gameScene.state == 50) {
											gameScene.menuScreen.buildSystemList();
											GameMenuScreen.mode = 1;
											GameMenuScreen.listFocused = true;
										}
									} else if (saveLoadMode == 1) {
										if (gameActive) {
											nextState = -7;
											if (gameScene.state == 50) {
												gameScene.menuScreen.buildSystemList();
												GameMenuScreen.mode = 1;
												GameMenuScreen.listFocused = true;
												listMenu.selectedIndex = 1;
											}
										} else {
											// Load screen opened from the title with no game
											// running: back returns to the main menu and the scene
											// is given next state 41.
											this.transitionState = -6;
											nextState = this.transitionState;
											gameScene.nextState = 41;
										}
									}
								} else if (this.subState == 1) {
									this.subState = 0;
								} else if (this.subState == 2) {
									if (this.subMenuItems == null) {
										this.subState = 0;
									} else {
										this.subState = 1;
									}
								}
								break;
							default:
								break;
						}
					}
				}
				break;
			// Pause: only key 10 resumes, and restarting `stateStartTime` keeps the pause out of
			// `playTime`.
			case -10:
				if (this.pendingKey >= 0 && this.pendingKey == 10) {
					nextState = this.prevState;
					stateStartTime = lastFrameTime;
				}
				break;
			case -9:
				if (this.pendingKey >= 0) {
				}
				break;
			// Exit prompt: key 10 in a game commits menu state 12 with quest id -1 and returns to
			// the game, while outside a game it ends the app via -9. Key 11 backs out, putting the
			// system list cursor on row 0.
			case -8:
				if (this.pendingKey >= 0) {
					key = this.pendingKey;
					switch (key) {
						case 10:
							if (gameActive) {
								nextState = -7;
								gameScene.menuScreen.pendingState = 12;
								gameScene.menuScreen.questId = -1;
								gameScene.menuScreen.commitState();
							} else {
								nextState = -9;
							}
							break;
						case 11:
							if (gameActive) {
								nextState = -7;
								if (gameScene.state == 50) {
									gameScene.menuScreen.buildSystemList();
									GameMenuScreen.mode = 1;
									GameMenuScreen.listFocused = true;
									listMenu.selectedIndex = 0;
								}
							} else {
								nextState = -6;
							}
							break;
						default:
					}
				}
				break;
			// In game every key goes to the scene: the latest press, then each queued release in
			// arrival order.
			case -7:
				if (this.pendingKey >= 0) {
					key = this.pendingKey;
					gameScene.handleKey(key);
				}

				while (this.queueReadPos < this.queueCount) {
					key = this.keyQueue[this.queueReadPos++];
					gameScene.releaseKey(key);
				}
				break;
			// Main menu: keys 4 and 6 move the selection with wrap-around, and 5 or 10 act on the
			// entry mapped through `menuOrder`.
			case -6:
				if (this.pendingKey >= 0) {
					key = this.pendingKey;
					switch (key) {
						case 4:
							if (this.menuIndex > 0) {
								--this.menuIndex;
							} else {
								this.menuIndex = (byte) (this.menuCount - 1);
							}
							break;
						case 5:
						case 10:
							// Entry 0 opens the slot screen in load mode; entries 1..5 lead to
							// states 5, 2, 1, 3 and -8.
							switch (this.menuOrder[this.menuIndex]) {
								case 0:
									loadingSave = true;
									nextState = -11;
									saveLoadMode = 1;
									this.introDone = false;
									break;
								case 1:
									nextState = 5;
									break;
								case 2:
									nextState = 2;
									break;
								case 3:
									nextState = 1;
									break;
								case 4:
									nextState = 3;
									break;
								case 5:
									nextState = -8;
									break;
								default:
							}
							break;
						case 6:
							if (this.menuIndex < this.menuCount - 1) {
								++this.menuIndex;
							} else {
								this.menuIndex = 0;
							}
							break;
						default:
					}
				}
				break;
			// Title screen accepts a key only after the bar has fully grown (`stateTimer` 5).
			case -5:
				if (this.pendingKey >= 0 && stateTimer == 5) {
					nextState = -6;
				}
				break;
			// Sound prompt: 10 turns sound on and 11 off, and both go to the title.
			case -3:
				if (this.pendingKey >= 0) {
					key = this.pendingKey;
					switch (key) {
						case 10:
							soundOn = true;
							nextState = -5;
							break;
						case 11:
							soundOn = false;
							nextState = -5;
							break;
						default:
					}
				}
				break;
			// The logo can be skipped only on the frame where `stateTimer` is still 0; the update
			// step increments it right after.
			case -2:
				if (this.pendingKey >= 0 && stateTimer == 0) {
					nextState = -3;
				}
				break;
			// Text page: 2 and 8 step `pageIndex` within 0..lineCount-1, and 10 or 11 return to
			// the menu.
			case 1:
				if (this.pendingKey >= 0) {
					key = this.pendingKey;
					switch (key) {
						case 2:
							if (this.pageIndex > 0) {
								--this.pageIndex;
							}
							break;
						case 8:
							if (this.pageIndex < textPainter.getLineCount() - 1) {
								++this.pageIndex;
							}
							break;
						case 10:
						case 11:
							this.transitionState = -6;
							nextState = this.transitionState;
							break;
						default:
					}
				}
				break;
			// Volume screen: 4 and 6 change the level within 0..11 and apply it at once. 5 or 10
			// keep the new level and 11 puts back `savedVolume`; both then save it to record 1 and
			// leave.
			case 2:
				if (this.pendingKey >= 0) {
					key = this.pendingKey;
					switch (key) {
						case 4:
							if (soundLevel > 0) {
								--soundLevel;
								soundPlayer.setVolume(soundLevel);
							}
							break;
						case 5:
						case 10:
							if (soundLevel == 0) {
								soundOn = false;
							} else {
								soundOn = true;
							}

							soundState = 2;
							soundPlayer.setVolume(soundLevel);
							soundRecord[0] = soundLevel;
							recordStore.saveRecord(1, soundRecord);
							if (gameActive) {
								nextState = -7;
								if (gameScene.state == 50) {
									gameScene.menuScreen.buildSystemList();
									GameMenuScreen.mode = 1;
									GameMenuScreen.listFocused = true;
									listMenu.selectedIndex = 2;
								}
							} else {
								nextState = -6;
							}
							break;
						case 6:
							if (soundLevel < 11) {
								++soundLevel;
								soundPlayer.setVolume(soundLevel);
							}
							break;
						case 11:
							// Key 11 puts back the level from entry, then runs the same
							// store-and-leave path as confirm.
							soundLevel = this.savedVolume;
							if (soundLevel == 0) {
								soundOn = false;
							} else {
								soundOn = true;
							}

							soundState = 2;
							soundPlayer.setVolume(soundLevel);
							soundRecord[0] = soundLevel;
							recordStore.saveRecord(1, soundRecord);
							if (gameActive) {
								nextState = -7;
								if (gameScene.state == 50) {
									gameScene.menuScreen.buildSystemList();
									GameMenuScreen.mode = 1;
									GameMenuScreen.listFocused = true;
									listMenu.selectedIndex = 2;
								}
							} else {
								nextState = -6;
							}
							break;
						default:
					}
				}
				break;
			case 3:
				if (this.pendingKey >= 0) {
					key = this.pendingKey;
					switch (key) {
						case 2:
							if (this.pageIndex > 0) {
								--this.pageIndex;
							}
							break;
						case 8:
							if (this.pageIndex < textPainter.getLineCount() - 1) {
								++this.pageIndex;
							}
							break;
						case 10:
						case 11:
							this.transitionState = -6;
							nextState = this.transitionState;
							break;
						default:
					}
				}
				break;
			// Intro: 5 or 10 jump to the next page by raising the same one-frame signal the scroll
			// end raises, and 11 skips to the title.
			case 5:
				if (this.pendingKey >= 0) {
					key = this.pendingKey;
					switch (key) {
						case 5:
						case 10:
							if (this.introStep <= 2) {
								++this.introStep;
								stateTimer = 1;
							}
							break;
						case 11:
							nextState = -5;
							break;
						default:
					}
				}
				break;
			default:
		}

		// Releases not read this frame are dropped, as is any press, so input never carries over
		// into the next frame.
		this.queueCount = 0;
		this.pendingKey = -1;
		// Exit actions of the state being left, run before the entry actions of the new one.
		if (nextState != state) {
			switch (state) {
				case -3:
					// Leaving the sound prompt opens the record store and loads settings and slot
					// headers; every later state relies on `recordStore` and `saveData`.
					recordStore = new RecordStoreHelper("GameName");
					soundRecord = recordStore.loadRecord(1);
					// First run: record 1 is created with volume 6 if sound was chosen and 0 if
					// not.
					if (soundRecord == null) {
						soundRecord = new byte[1];
						soundLevel = soundOn ? (byte) 6 : (byte) 0;
						soundRecord[0] = soundLevel;
						recordStore.saveRecord(1, soundRecord);
					} else if (soundOn) {
						soundLevel = soundRecord[0];
						if (soundLevel == 0) {
							soundLevel = 6;
						}
					} else {
						soundLevel = 0;
						soundRecord[0] = soundLevel;
						recordStore.saveRecord(1, soundRecord);
					}

					soundPlayer.setVolume(soundLevel);
					saveData = recordStore.loadRecord(2);
					// No header yet: a zeroed 75-byte header is written, and records 3..5 get the
					// same bytes, so every slot record exists before a game is saved.
					if (saveData == null) {
						saveData = new byte[75];
						recordStore.saveRecord(2, saveData);
						for (int recordId = 3; recordId < 6; ++recordId) {
							recordStore.saveRecord(recordId, saveData);
						}
					}
					break;
				// Leaving the logo frees the last logo image.
				case -2:
					ImageBank.releaseImage(bgImageIndex);
					ImageBank.flushReleases();
					bgImageIndex = -1;
					break;
				default:
			}
		}

		// Runs every frame while a game is active and the target is -7, including frames already
		// in -7, before any entry action.
		if (nextState == -7 && gameActive) {
			gameScene.enterPendingState();
		}

		// Entry actions for the new state; `frameCounter` restarts at 0 on every change.
		if (nextState != state) {
			frameCounter = 0;
			switch (nextState) {
				// Builds the three slot rows. Column widths come from sample strings of wide
				// digits, so the longest time and gold text fit.
				case -11:
					stateTimer = 0;
					textPainter.setSize(contentWidth - 2 * padding, 2 * rowHeight);
					textPainter.setColor(0);
					this.subState = 0;
					this.menuItems = new String[3];
					this.menuWidths = new int[3];
					this.menuWidths[0] = contentWidth - 2 * padding - rowHeight - font.stringWidth("88888888");
					this.menuWidths[1] = font.stringWidth("88:88:88");
					this.menuWidths[2] = font.stringWidth("888888888888");
					listMenu.configure(contentWidth - 2 * padding, 156, font, contentWidth - 2 * padding, 2 * rowHeight, padding, this.menuWidths);

					// Each slot formats into the shared `menuItems` array before it is handed to
					// `addRow`.
					for (int slot = 0; slot < 3; ++slot) {
						formatSaveSlot(this.menuItems, slot);
						listMenu.addRow(0, this.menuItems);
					}

					this.saveLoadStep = 0;
					break;
				// Termination: free the scene and all images, then stop the loop so `run()` calls
				// `destroyApp`.
				case -9:
					gameScene.release();
					gameScene = null;
					ImageBank.clearImages();
					this.running = false;
					break;
				case -8:
					textPainter.setSize(contentWidth - 12, 156);
					textPainter.setColor(0);
					textPainter.setText("Thoát？");
					break;
				// Entering the game from outside a game; when a game is already active, no entry
				// action runs.
				case -7:
					if (!gameActive) {
						// A new game comes from the intro, so only intro images are loaded; a load
						// comes from the menus, so all menu images are freed instead.
						if (!loadingSave) {
							ImageBank.releaseImage(this.introImage1);
							ImageBank.releaseImage(this.introImage2);
							ImageBank.flushReleases();
							this.introImage1 = -1;
							this.introImage2 = -1;
						} else {
							ImageBank.releaseImage(bgImageIndex);
							ImageBank.releaseImage(this.menuLabelImage);
							ImageBank.releaseImage(this.menuBarImage);
							ImageBank.releaseImage(this.menuArrowImage);
							ImageBank.releaseImage(this.unusedImage1);
							ImageBank.releaseImage(this.unusedImage2);
							ImageBank.releaseImage(this.unusedImage3);
							ImageBank.releaseImage(this.unusedImage4);
							ImageBank.releaseImage(this.menuPanelImage);
							ImageBank.releaseImage(this.menuButtonImage);
							ImageBank.releaseImage(this.pressHintImage);
							ImageBank.releaseImage(this.scrollBarImage);
							ImageBank.flushReleases();
							bgImageIndex = -1;
							this.menuLabelImage = -1;
							this.menuBarImage = -1;
							this.menuArrowImage = -1;
							this.unusedImage1 = -1;
							this.unusedImage2 = -1;
							this.unusedImage3 = -1;
							this.unusedImage4 = -1;
							this.menuPanelImage = -1;
							this.menuButtonImage = -1;
							this.pressHintImage = -1;
							this.scrollBarImage = -1;
						}

						// The scene is reset before the slot record is applied, so restored values
						// are not overwritten by the reset.
						gameScene.reset();
						gameScene.enterPendingState();
						gameActive = true;
						// Slot record 3 + slot is read field by field in one fixed order. Offsets
						// and loop directions must match the writer exactly, because a single
						// wrong step shifts every later field.
						if (loadingSave) {
							int recordId = 3 + listMenu.selectedIndex;
							byte[] record;
							if ((record = recordStore.loadRecord(recordId)) != null) {
								// Offset ends at 1 after the map byte. Then 115 quest pairs bring
								// it to 231, 90 flags to 321, 4 members of 17 bytes to 389, and
								// gold plus item count to 395.
								int offset = 0;
								++offset;
								GameScreen.nextMapId = record[0];

								int i;
								// Quests are stored from index 114 down to 0, two bytes each.
								for (i = 114; i >= 0; --i) {
									AchievementTable.quests[i].state = record[offset++];
									AchievementTable.quests[i].progress = record[offset++];
								}

								for (i = 89; i >= 0; --i) {
									AchievementTable.flags[i] = record[offset++];
								}

								int j;
								// Each of the 4 members takes 17 bytes: 4 exp, 1 level and 6
								// equipped shorts.
								for (i = 3; i >= 0; --i) {
									CardDatabase.exp[i] = DrawUtil.readInt(record, offset);
									offset += 4;
									CardDatabase.levels[i] = record[offset++];

									for (j = 5; j >= 0; --j) {
										CardDatabase.equippedItems[i][j] = DrawUtil.readShort(record, offset);
										offset += 2;
									}
								}

								CardDatabase.gold = DrawUtil.readInt(record, offset);
								offset += 4;
								CardDatabase.itemCount = DrawUtil.readShort(record, offset);
								offset += 2;
								// With a count of 0 or less the current items array is kept.
								if (CardDatabase.itemCount > 0) {
									CardDatabase.items = null;
									CardDatabase.items = new ItemEntry[CardDatabase.itemCount];

									// Each item takes 26 bytes: id 2, level 1, one skipped byte,
									// rank 1, slot 1 and five 4-byte values. Items are filled from
									// the last index down.
									for (i = CardDatabase.itemCount - 1; i >= 0; --i) {
										short itemId = DrawUtil.readShort(record, offset);
										offset += 2;
										byte itemLevel = record[offset++];
										// This byte is read past and not used.
										++offset;
										byte itemRank = record[offset++];
										byte itemSlot = record[offset++];
										int power = DrawUtil.readInt(record, offset);
										offset += 4;
										int defense = DrawUtil.readInt(record, offset);
										offset += 4;
										int speed = DrawUtil.readInt(record, offset);
										offset += 4;
										int luck = DrawUtil.readInt(record, offset);
										offset += 4;
										int extraBonus = DrawUtil.readInt(record, offset);
										offset += 4;
										ItemEntry item;
										// Ids below 200 use the two-argument constructor; the
										// stored rank, slot and stats are read but dropped for
										// them.
										if (itemId < 200) {
											item = new ItemEntry(itemId, itemLevel);
										} else {
											item = new ItemEntry(itemId, itemLevel, itemRank, power, defense, speed, luck, extraBonus, itemSlot);
										}

										CardDatabase.items[i] = item;
									}
								}

								CardDatabase.questCount = DrawUtil.readInt(record, offset);
								offset += 4;

								for (i = CardDatabase.questLog.length - 1; i >= 0; --i) {
									CardDatabase.questLog[i] = DrawUtil.readInt(record, offset);
									offset += 4;
								}

								for (i = 0; i < CardDatabase.skillIds.length; ++i) {
									for (j = 0; j < CardDatabase.skillIds[i].length; ++j) {
										CardDatabase.skillIds[i][j] = DrawUtil.readInt(record, offset);
										offset += 4;
										CardDatabase.skillLevels[i][j] = DrawUtil.readInt(record, offset);
										offset += 4;
										CardDatabase.skillLines[i][j] = DrawUtil.readInt(record, offset);
										offset += 4;
										CardDatabase.skillUses[i][j] = DrawUtil.readInt(record, offset);
										offset += 4;
									}
								}

								for (i = 0; i < CardDatabase.partyIds.length; ++i) {
									CardDatabase.partyIds[i] = record[offset++];
								}

								for (i = 0; i < CardDatabase.formation.length; ++i) {
									CardDatabase.formation[i] = DrawUtil.readShort(record, offset);
									offset += 2;
								}

								// Member stats are recomputed from the restored data before hp and
								// mp are read, so the stored hp and mp values are what remain.
								for (i = 3; i >= 0; --i) {
									CardDatabase.refresh((byte) i);
								}

								for (i = 3; i >= 0; --i) {
									CardDatabase.hp[i] = DrawUtil.readInt(record, offset);
									offset += 4;
									CardDatabase.mp[i] = DrawUtil.readInt(record, offset);
									offset += 4;
								}

								gameScene.savedX = DrawUtil.readInt(record, offset);
								offset += 4;
								gameScene.savedY = DrawUtil.readInt(record, offset);
								offset += 4;
								gameScene.monstersDefeated = DrawUtil.readShort(record, offset);
								offset += 2;

								for (i = CardDatabase.partyOrder.length - 1; i >= 0; --i) {
									CardDatabase.partyOrder[i] = record[offset++];
								}

								gameScene.flagT = record[offset++];
								gameScene.tollPaid = record[offset++];
								// Last field; `offset` is not advanced past it.
								gameScene.pendingCount = record[offset];
							}

							// Play time comes from the slot header in record 2, not from record 3,
							// and is restored even if that record was missing.
							playTime = 0L;

							// the slot header stores the play time as 8 little-endian bytes (lowest byte first)
							for (int i = 7; i >= 0; --i) {
								playTime = (playTime << 8) + (saveData[listMenu.selectedIndex * 25 + 1 + i] + 256 & 0xff);
							}

							// Play counting restarts from this frame.
							stateStartTime = lastFrameTime;
						} else {
							// -1 for both coordinates on a new game.
							gameScene.savedX = -1;
							gameScene.savedY = -1;
						}
					}
					break;
				// Entry 0 is offered only when at least one slot has a positive first byte, and it
				// is added once. With no saves the order is [1, 2, 3, 4, 5] and `menuCount` is 5.
				case -6:
					stateTimer = 0;
					this.menuOrder = new int[Strings.menuEntries.length];
					this.menuCount = 0;

					for (int slot = 2; slot >= 0; --slot) {
						if (saveData[slot * 25] > 0) {
							this.menuOrder[this.menuCount++] = 0;
							break;
						}
					}

					for (int entry = 1; entry <= 4; ++entry) {
						this.menuOrder[this.menuCount++] = entry;
					}

					this.menuOrder[this.menuCount++] = 5;
					break;
				// Title: any running game is discarded and a fresh `GameScreen` is made, so
				// returning here always ends the current game.
				case -5:
					if (soundPlayer.playTrack(0, 0)) {
						soundState = 2;
					}

					if (gameScene != null) {
						gameScene.release();
						gameScene = null;
						gameActive = false;
					}

					// Created before the title and main menu so the slot and volume screens can
					// reference it.
					gameScene = new GameScreen(this);
					stateTimer = 0;
					if (this.introImage1 >= 0) {
						ImageBank.releaseImage(this.introImage1);
						ImageBank.releaseImage(this.introImage2);
						ImageBank.flushReleases();
						this.introImage1 = -1;
						this.introImage2 = -1;
					}

					// Menu images stay loaded through the title, main menu and option screens
					// until the intro or a game starts.
					bgImageIndex = ImageBank.loadImage("caidan_bg");
					resourceLoader.register(bgImageIndex);

					this.menuLabelImage = ImageBank.loadImage("zhucaidan1");
					resourceLoader.register(this.menuLabelImage);

					// the bar along the bottom of the main menu
					this.menuBarImage = ImageBank.loadImage("zhucaidan2");
					resourceLoader.register(this.menuBarImage);

					this.menuArrowImage = ImageBank.loadImage("zhucaidan3");
					resourceLoader.register(this.menuArrowImage);

					this.menuPanelImage = ImageBank.loadImage("menu_1");
					resourceLoader.register(this.menuPanelImage);
					this.menuButtonImage = ImageBank.loadImage("menu_2");
					resourceLoader.register(this.menuButtonImage);

					this.pressHintImage = ImageBank.loadImage("press");
					resourceLoader.register(this.pressHintImage);

					// the scroll bar of the help and about screens
					this.scrollBarImage = ImageBank.loadImage("menu_4");
					resourceLoader.register(this.scrollBarImage);
					break;
				// Entering the prompt presets sound on; the key handler then sets the answer.
				case -3:
					soundOn = true;
					break;
				case -2:
					bgImageIndex = -1;
					break;
				case 1:
					this.pageIndex = 0;
					textPainter.setSize(contentWidth - 12 - 15, 156);
					textPainter.setColor(0);
					textPainter.setText("Ph\u00edm s\u1ed1 2: l\u00eanPh\u00edm s\u1ed1 4: sang tr\u00e1iPh\u00edm s\u1ed1 6: sang ph\u1ea3iPh\u00edm s\u1ed1 8: xu\u1ed1ngPh\u00edm s\u1ed1 5: OK%n%B\u00ean Tr\u00e1iMenu%n%B\u00ean Ph\u1ea3iH\u1ee7y%n%Di chuy\u1ec3n%n%Ph\u00edm s\u1ed1 5 - N\u00f3i chuy\u1ec7n/Ch\u1ecdn");
					break;
				case 2:
					// Snapshot used by key 11 to undo volume changes.
					this.savedVolume = soundLevel;
					break;
				case 3:
					this.pageIndex = 0;
					textPainter.setSize(contentWidth - 12 - 15, 156);
					textPainter.setColor(0);
					textPainter.setText("Phi\u00ean b\u1ea3n 1.0%n%%n%Example Studio%n%www.studio.example%n%info@studio.example");
					break;
				// Intro: the menu images are swapped for the intro pictures, and page 0 starts
				// scrolling white text in a 220x140 box.
				case 5:
					if (soundPlayer.playTrack(0, 0)) {
						soundState = 2;
					}

					ImageBank.releaseImage(bgImageIndex);
					ImageBank.releaseImage(this.menuLabelImage);
					ImageBank.releaseImage(this.menuBarImage);
					ImageBank.releaseImage(this.menuArrowImage);
					ImageBank.releaseImage(this.unusedImage1);
					ImageBank.releaseImage(this.unusedImage2);
					ImageBank.releaseImage(this.unusedImage3);
					ImageBank.releaseImage(this.unusedImage4);
					ImageBank.releaseImage(this.menuPanelImage);
					ImageBank.releaseImage(this.menuButtonImage);
					ImageBank.releaseImage(this.pressHintImage);
					ImageBank.releaseImage(this.scrollBarImage);
					ImageBank.flushReleases();
					bgImageIndex = -1;
					this.menuLabelImage = -1;
					this.menuBarImage = -1;
					this.menuArrowImage = -1;
					this.unusedImage1 = -1;
					this.unusedImage2 = -1;
					this.unusedImage3 = -1;
					this.unusedImage4 = -1;
					this.menuPanelImage = -1;
					this.menuButtonImage = -1;
					this.pressHintImage = -1;
					this.scrollBarImage = -1;
					this.introImage1 = ImageBank.loadImage("chatu1");
					resourceLoader.register(this.introImage1);
					this.introImage2 = ImageBank.loadImage("chatu2");
					resourceLoader.register(this.introImage2);
					stateTimer = 0;
					this.introStep = 0;
					textPainter.setSize(220, 140);
					textPainter.setColor(16777215);
					textPainter.setText(Strings.introLines[this.introStep]);
					resetScroll();
					break;
				default:
			}

			// `prevState` records the state being left; pause uses it to resume.
			this.prevState = state;
			state = nextState;
		}

		// Counter runs 0..2520 and restarts at 0.
		if (frameCounter < 2520) {
			++frameCounter;
		} else {
			frameCounter = 0;
		}

		// Per-state updates; the screens listed call `controlSound(1)` so music resumes after a
		// pause.
		switch (state) {
			case -11:
				controlSound((byte) 1);
				// Step 2 only waits a frame; step 1 banks play time, writes the full record, then
				// updates and stores the slot header.
				if (this.saveLoadStep > 0 && this.saveLoadStep <= 2) {
					if (this.saveLoadStep == 2) {
						this.saveLoadStep = 1;
					} else {
						playTime += lastFrameTime - stateStartTime;
						stateStartTime = lastFrameTime;
						gameScene.saveGame(3 + listMenu.selectedIndex, gameScene.map.entities[gameScene.map.playerIndex]);
						this.saveSlot();
						this.subState = 0;
						this.saveLoadStep = 0;
					}
				} else if (this.saveLoadStep >= 3) {
					if (this.saveLoadStep == 3) {
						this.saveLoadStep = 4;
					} else {
						if (gameActive) {
							CardDatabase.release();
						}

						gameActive = false;
						loadingSave = true;
						nextState = -7;
						gameScene.nextState = 40;
						this.saveLoadStep = 5;
					}
				}
				break;
			case -10:
				controlSound((byte) 2);
				break;
			case -8:
				controlSound((byte) 1);
				break;
			case -7:
				gameScene.updateState();
				break;
			case -6:
				controlSound((byte) 1);
				// Three frames up, three frames down: `stateTimer` swings by about 3 and moves the
				// two arrows in and out.
				if (frameCounter % 6 > 2) {
					--stateTimer;
				} else {
					++stateTimer;
				}
				break;
			case -5:
				controlSound((byte) 1);
				// The bar grows one step per frame until it reaches 5.
				if (stateTimer < 5) {
					++stateTimer;
				}
				break;
			case -2:
				// Every 30 frames the next numbered logo image replaces the previous one: "Logo1"
				// + 1, then + 2, and so on. An image that fails to load ends the logo sequence.
				if (stateTimer % 30 == 0) {
					if (bgImageIndex >= 0) {
						ImageBank.releaseImage(bgImageIndex);
						ImageBank.flushReleases();
						bgImageIndex = -1;
					}

					bgImageIndex = ImageBank.loadImage(new StringBuffer("Logo1").append(stateTimer / 30 + 1).toString());
					resourceLoader.register(bgImageIndex);
					if (ImageBank.images[bgImageIndex] == null) {
						nextState = -3;
					}
				}

				++stateTimer;
				break;
			case 1:
				controlSound((byte) 1);
				break;
			case 2:
				controlSound((byte) 1);
				break;
			case 3:
				controlSound((byte) 1);
				break;
			case 5:
				controlSound((byte) 1);
				// Text rises one pixel per frame. When `scrollOffset` equals text height plus page
				// height it has left the band, and the page advances.
				if (this.introStep <= 2) {
					RichTextView painter = textPainter;
					if (scrollOffset < painter.getTextHeight() + painter.pageHeight) {
						++scrollOffset;
					} else {
						scrollOffset = 0;
					}

					if (scrollOffset == textPainter.getTextHeight() + textPainter.pageHeight) {
						++this.introStep;
						stateTimer = 1;
					}
				}

				// `stateTimer` 1 is a one-frame signal from either the key or the scroll end. Page
				// 1 loads its text, and reaching page 2 starts a new game with play time 0.
				if (stateTimer == 1 && this.introStep == 1) {
					textPainter.setText(Strings.introLines[this.introStep]);
					resetScroll();
					stateTimer = 0;
				} else if (stateTimer == 1 && this.introStep == 2) {
					loadingSave = false;
					nextState = -7;
					stateTimer = 7;
					playTime = 0L;
					stateStartTime = lastFrameTime;
					this.introDone = true;
					stateTimer = 0;
				}
				break;
			default:
		}

		// Everything beyond the fixed 240x320 area is painted black.
		graphics.setColor(0);
		graphics.fillRect(240, 0, this.getWidth() - 240, this.getHeight());
		graphics.fillRect(0, 320, this.getWidth(), this.getHeight() - 320);

		switch (state) {
			case -11:
				this.drawMenu(graphics);
				break;
			case -10:
				graphics.setColor(0);
				graphics.fillRect(0, 0, 240, 320);
				graphics.setFont(font);
				graphics.setColor(16777215);
				graphics.drawString("Tạm dừng", 120, 160, 33);
				drawSoftKey(graphics, 2, 238, 318, (byte) 1);
				break;
			case -9:
				break;
			case -8:
				this.drawTextScreen(graphics);
				break;
			case -7:
				gameScene.paint(graphics);
				break;
			case -6:
				graphics.setColor(0);
				graphics.setFont(font);
				graphics.setClip(0, 0, 240, 320);
				graphics.fillRect(0, 0, 240, 320);
				// Anchor 20 is TOP|LEFT; (240 - w) >> 1 centers the background horizontally.
				graphics.drawImage(ImageBank.images[bgImageIndex], 240 - ImageBank.images[bgImageIndex].getWidth() >> 1, 320 - ImageBank.images[bgImageIndex].getHeight() >> 1, 20);
				graphics.setClip(0, 0, 240, 320);
				// The menu bar is 180 wide from x 30, placed two bar heights above the bottom
				// edge.
				drawTiledImage(graphics, ImageBank.images[this.menuBarImage], 30, 320 - (ImageBank.images[this.menuBarImage].getHeight() << 1), 180);
				// Clip to one sixth of the label strip, centered in the bar, so a single label row
				// shows.
				graphics.setClip(240 - ImageBank.images[this.menuLabelImage].getWidth() >> 1,
						320 - (ImageBank.images[this.menuBarImage].getHeight() << 1)
						+ (ImageBank.images[this.menuBarImage].getHeight() - ImageBank.images[this.menuLabelImage].getHeight() / 6 >> 1),
						ImageBank.images[this.menuLabelImage].getWidth(), ImageBank.images[this.menuLabelImage].getHeight() / 6);
				// Shifting the strip up by row times row height brings the chosen label into the
				// clip; with a 120-pixel strip, entry 0 maps to row 1 and shifts it up 20.
				graphics.drawImage(ImageBank.images[this.menuLabelImage], 240 - ImageBank.images[this.menuLabelImage].getWidth() >> 1,
						320 - (ImageBank.images[this.menuBarImage].getHeight() << 1)
						+ (ImageBank.images[this.menuBarImage].getHeight() - ImageBank.images[this.menuLabelImage].getHeight() / 6 >> 1)
						- this.menuLabelRows[this.menuOrder[this.menuIndex]] * ImageBank.images[this.menuLabelImage].getHeight() / 6, 20);
				// Left arrow: only the left half of the arrow image, placed left of the label and
				// pushed further left by `stateTimer`.
				graphics.setClip((240 - ImageBank.images[this.menuLabelImage].getWidth() >> 1) - (ImageBank.images[this.menuArrowImage].getWidth() >> 1) - stateTimer,
						320 - (ImageBank.images[this.menuBarImage].getHeight() << 1)
						+ (ImageBank.images[this.menuBarImage].getHeight() - ImageBank.images[this.menuArrowImage].getHeight() >> 1),
						ImageBank.images[this.menuArrowImage].getWidth() >> 1, ImageBank.images[this.menuArrowImage].getHeight());
				graphics.drawImage(ImageBank.images[this.menuArrowImage],
						(240 - ImageBank.images[this.menuLabelImage].getWidth() >> 1) - (ImageBank.images[this.menuArrowImage].getWidth() >> 1) - stateTimer,
						320 - (ImageBank.images[this.menuBarImage].getHeight() << 1)
						+ (ImageBank.images[this.menuBarImage].getHeight() - ImageBank.images[this.menuArrowImage].getHeight() >> 1), 20);
				// Right arrow: the right half of the same image, placed right of the label and
				// pushed further right by `stateTimer`.
				graphics.setClip((240 - ImageBank.images[this.menuLabelImage].getWidth() >> 1) + ImageBank.images[this.menuLabelImage].getWidth() + stateTimer,
						320 - (ImageBank.images[this.menuBarImage].getHeight() << 1)
						+ (ImageBank.images[this.menuBarImage].getHeight() - ImageBank.images[this.menuArrowImage].getHeight() >> 1),
						ImageBank.images[this.menuArrowImage].getWidth() >> 1, ImageBank.images[this.menuArrowImage].getHeight());
				graphics.drawImage(ImageBank.images[this.menuArrowImage],
						(240 - ImageBank.images[this.menuLabelImage].getWidth() >> 1) + ImageBank.images[this.menuLabelImage].getWidth()
						- (ImageBank.images[this.menuArrowImage].getWidth() >> 1) + stateTimer,
						320 - (ImageBank.images[this.menuBarImage].getHeight() << 1)
						+ (ImageBank.images[this.menuBarImage].getHeight() - ImageBank.images[this.menuArrowImage].getHeight() >> 1), 20);
				break;
			case -5:
				graphics.setColor(0);
				graphics.setFont(font);
				graphics.setClip(0, 0, 240, 320);
				graphics.fillRect(0, 0, 240, 320);
				graphics.drawImage(ImageBank.images[bgImageIndex], 240 - ImageBank.images[bgImageIndex].getWidth() >> 1, 320 - ImageBank.images[bgImageIndex].getHeight() >> 1, 20);
				graphics.setClip(0, 0, 240, 320);
				if (stateTimer > 0 && stateTimer <= 5) {
					// Bar width is 36 per step and centered, so step 5 gives width 180 at x (240 -
					// 180) >> 1 = 30, the same as the main menu bar.
					drawTiledImage(graphics, ImageBank.images[this.menuBarImage], 240 - 36 * stateTimer >> 1, 320 - (ImageBank.images[this.menuBarImage].getHeight() << 1), 36 * stateTimer);
				}

				// The hint shows on frames where `frameCounter` % 10 is 5..9, so it blinks.
				if (stateTimer == 5 && frameCounter % 10 > 4) {
					graphics.setClip(0, 0, 240, 320);
					graphics.drawImage(ImageBank.images[this.pressHintImage], 240 - ImageBank.images[this.pressHintImage].getWidth() >> 1,
							320 - (ImageBank.images[this.menuBarImage].getHeight() << 1)
							+ (ImageBank.images[this.menuBarImage].getHeight() - ImageBank.images[this.pressHintImage].getHeight() >> 1), 20);
				}
				break;
			case -3:
				graphics.setFont(font);
				graphics.setColor(0);
				graphics.fillRect(0, 0, 240, 320);
				graphics.setColor(16777215);
				// Anchor 33 is BOTTOM|HCENTER; the two soft key labels follow at the bottom
				// corners.
				graphics.drawString("Bật loa？", 120, 152, 33);
				drawSoftKey(graphics, 2, 238, 318, (byte) 1);
				drawSoftKey(graphics, 2, 238, 318, (byte) 2);
				break;
			case -2:
				if (ImageBank.images[bgImageIndex] != null) {
					graphics.setColor(16777215);
					graphics.fillRect(0, 0, 240, 320);
					graphics.drawImage(ImageBank.images[bgImageIndex], 240 - ImageBank.images[bgImageIndex].getWidth() >> 1,
							320 - ImageBank.images[bgImageIndex].getHeight() >> 1, 20);
				}
				break;
			case 1:
				graphics.setColor(0);
				graphics.setFont(font);
				graphics.setClip(0, 0, 240, 320);
				graphics.fillRect(0, 0, 240, 320);
				// Inner panel starts at x 38 and is 164 wide, with the bottom bar at y 56 + 208 -
				// 27 = 237.
				int left = contentX + 6;
				int innerWidth = contentWidth - 12;
				int bottomY = contentY + contentHeight - 27;
				graphics.drawImage(ImageBank.images[bgImageIndex], 240 - ImageBank.images[bgImageIndex].getWidth() >> 1, 320 - ImageBank.images[bgImageIndex].getHeight() >> 1, 20);
				DrawUtil.drawFrame(graphics, ImageBank.images[this.menuPanelImage], contentX, contentY, contentWidth, contentHeight);
				DrawUtil.fillBar(graphics, GameMenuScreen.colorBorder, left, bottomY, innerWidth, 7);
				GameMenuScreen.drawArrow(graphics, this.menuButtonImage, left + 6, left - 6 + innerWidth - ImageBank.images[this.menuButtonImage].getWidth() / 3, bottomY + 2, 1);
				GameMenuScreen.drawArrow(graphics, this.menuButtonImage, left + 6, left - 6 + innerWidth - ImageBank.images[this.menuButtonImage].getWidth() / 3, bottomY + 2, 2);
				graphics.setClip(0, 0, 240, 320);
				// Text area begins 21 pixels below the panel top (y 77) and is 156 high.
				int listTop = contentY + 7 + 14;
				graphics.setColor(GameMenuScreen.colorFill);
				graphics.fillRect(left, listTop, innerWidth, 156);
				DrawUtil.drawFrame(graphics, ImageBank.images[this.menuPanelImage], contentX + 20, contentY - 10, contentWidth - 40, 30);
				graphics.setClip(240 - ImageBank.images[this.menuLabelImage].getWidth() >> 1, contentY - 10 + (30 - ImageBank.images[this.menuLabelImage].getHeight() / 6 >> 1), ImageBank.images[this.menuLabelImage].getWidth(), ImageBank.images[this.menuLabelImage].getHeight() / 6);
				graphics.drawImage(ImageBank.images[this.menuLabelImage], 240 - ImageBank.images[this.menuLabelImage].getWidth() >> 1, contentY - 10 + (30 - ImageBank.images[this.menuLabelImage].getHeight() / 6 >> 1) - this.menuLabelRows[this.menuOrder[this.menuIndex]] * ImageBank.images[this.menuLabelImage].getHeight() / 6, 20);
				graphics.setClip(0, 0, 240, 320);
				textPainter.drawText(graphics, contentX + 6, listTop, this.pageIndex);
				DrawUtil.drawScrollBar(graphics, this.scrollBarImage, contentX + contentWidth - 21, listTop + 10, this.pageIndex, textPainter.getLineCount(), true);
				break;
			case 2:
				this.drawVolumeScreen(graphics);
				break;
			case 3:
				this.drawListScreen(graphics);
				break;
			case 5:
				graphics.setColor(0);
				graphics.setFont(font);
				graphics.setClip(0, 0, 240, 320);
				graphics.fillRect(0, 0, 240, 320);
				// Page 0 shows the first picture and any later page the second, centered in the
				// top 160 pixels; anchor 0 means top-left.
				if (this.introStep == 0) {
					graphics.drawImage(ImageBank.images[this.introImage1], 240 - ImageBank.images[this.introImage1].getWidth() >> 1, 160 - ImageBank.images[this.introImage1].getHeight() >> 1, 0);
				} else {
					graphics.drawImage(ImageBank.images[this.introImage2], 240 - ImageBank.images[this.introImage2].getWidth() >> 1, 160 - ImageBank.images[this.introImage2].getHeight() >> 1, 0);
				}

				// Text is clipped to the band y 160..300.
				graphics.setClip(0, 160, 240, 140);
				// With `scrollOffset` 0 the text starts `pageHeight` below the band top and moves
				// up one pixel per frame.
				textPainter.paint(graphics, 10, 160 + textPainter.pageHeight - scrollOffset);
				break;
			default:
		}

	}

	/**
	 * Only the most recent press per frame reaches `paint()`.
	 */
	public final void keyPressed(int keyCode) {
		this.pendingKey = ItemEntry.mapCode(keyCode);
	}

	/**
	 * Releases beyond 5 in one frame are dropped.
	 */
	public final void keyReleased(int keyCode) {
		if (this.queueCount < 5) {
			this.keyQueue[this.queueCount++] = ItemEntry.mapCode(keyCode);
		}

	}

	// draws a three-part image (left cap, repeated middle, right cap) stretched to the given width
	private static void drawTiledImage(Graphics graphics, Image image, int x, int y, int width) {
		// Left cap: clip to the first third and draw the image at `x`.
		graphics.setClip(x, y, image.getWidth() / 3, image.getHeight());
		graphics.drawImage(image, x, y, 0);
		// Width left for middle tiles after both caps. With a 36-wide image and width 60 this is
		// 60 - 24 = 36, giving three middle tiles.
		int remaining = width - (image.getWidth() / 3 << 1);
		int tileX = x + image.getWidth() / 3;
		if (remaining > 0) {
			while (remaining > 0) {
				graphics.setClip(tileX, y, image.getWidth() / 3, image.getHeight());
				graphics.drawImage(image, tileX - image.getWidth() / 3, y, 0);
				tileX += image.getWidth() / 3;
				remaining -= image.getWidth() / 3;
			}
		}

		// `remaining` is 0 or negative here, so the right cap ends exactly at x + width. For width
		// 50, `remaining` ends at -10 and the cap is drawn at x + 38, over part of the last tile.
		graphics.setClip(tileX + remaining, y, image.getWidth() / 3, image.getHeight());
		graphics.drawImage(image, tileX + remaining - (image.getWidth() / 3 << 1), y, 0);
	}

	/**
	 * Slot screen drawing: backdrop, three slot rows, then either the action popup or the
	 * confirmation box on top.
	 */
	private void drawMenu(Graphics graphics) {
		int left = contentX + 6;
		int innerWidth = contentWidth - 12;
		if (gameActive) {
			gameScene.paint(graphics);
		} else if (this.saveLoadStep <= 3) {
			graphics.drawImage(ImageBank.images[bgImageIndex], 240 - ImageBank.images[bgImageIndex].getWidth() >> 1, 320 - ImageBank.images[bgImageIndex].getHeight() >> 1, 20);
			DrawUtil.drawFrame(graphics, ImageBank.images[this.menuPanelImage], contentX, contentY, contentWidth, contentHeight);
			int bottomY = contentY + contentHeight - 27;
			DrawUtil.fillBar(graphics, GameMenuScreen.colorBorder, left, bottomY, innerWidth, 7);
			GameMenuScreen.drawArrow(graphics, this.menuButtonImage, left + 6, left - 6 + innerWidth - ImageBank.images[this.menuButtonImage].getWidth() / 3, bottomY + 2, 1);
			GameMenuScreen.drawArrow(graphics, this.menuButtonImage, left + 6, left - 6 + innerWidth - ImageBank.images[this.menuButtonImage].getWidth() / 3, bottomY + 2, 2);
			DrawUtil.drawFrame(graphics, ImageBank.images[this.menuPanelImage], contentX + 20, contentY - 10, contentWidth - 40, 30);
			graphics.setClip(240 - ImageBank.images[this.menuLabelImage].getWidth() >> 1, contentY - 10 + (30 - ImageBank.images[this.menuLabelImage].getHeight() / 6 >> 1), ImageBank.images[this.menuLabelImage].getWidth(), ImageBank.images[this.menuLabelImage].getHeight() / 6);
			graphics.drawImage(ImageBank.images[this.menuLabelImage], 240 - ImageBank.images[this.menuLabelImage].getWidth() >> 1, contentY - 10 + (30 - ImageBank.images[this.menuLabelImage].getHeight() / 6 >> 1) - this.menuLabelRows[this.menuOrder[this.menuIndex]] * ImageBank.images[this.menuLabelImage].getHeight() / 6, 20);
		}

		graphics.setClip(0, 0, 240, 320);
		int listTop = contentY + 7 + 14;
		graphics.setColor(GameMenuScreen.colorFill);
		graphics.fillRect(left, listTop, innerWidth, 156);
		// Rows are centered in the 156-pixel area. With row height 20, padding 4 and 3 rows the
		// block is 3 x 44 = 132 high, so the first row starts (156 - 132) >> 1 = 12 below
		// `listTop`.
		int rows = Math.min(listMenu.visibleRows, listMenu.rowCount);
		int rowX = left + ((padding << 1) + 2);
		int firstRowY = listTop + (156 - Math.min(listMenu.rowCount, listMenu.visibleRows) * ((rowHeight << 1) + padding) >> 1);

		for (int row = rows - 1; row >= 0; --row) {
			boolean selected;
			int slot;
			// Row index plus the list's scroll top gives the slot, and it is highlighted when it
			// matches the list cursor.
			if ((slot = row + listMenu.scrollTop) == listMenu.selectedIndex) {
				selected = true;
			} else {
				selected = false;
			}

			graphics.setClip(0, 0, 240, 320);
			int rowY = firstRowY + row * ((rowHeight << 1) + padding);
			int rowWidth = contentWidth - (padding << 3);
			graphics.setFont(font);
			if (selected) {
				graphics.setColor(GameMenuScreen.innerColor);
			} else {
				graphics.setColor(GameMenuScreen.accentColor);
			}

			graphics.fillRect(rowX, rowY, rowWidth, rowHeight);
			graphics.setColor(GameMenuScreen.colorFill);
			graphics.fillRect(rowX, rowY + rowHeight, rowWidth, rowHeight);
			graphics.setColor(GameMenuScreen.innerColor);
			graphics.drawRect(rowX, rowY, rowWidth - 1, (rowHeight << 1) - 1);
			// Empty slots show a numbered placeholder; used slots show place name bottom-left and
			// gold top-right. Play time bottom-right is drawn either way.
			if (saveData[slot * 25] == 0) {
				graphics.setColor(16777215);
				graphics.drawString("- Ghi mới" + (slot + 1) + "-", rowX + (rowHeight >> 2), rowY + textBaseline, 20);
			} else {
				graphics.setColor(0);
				Digits.drawField(graphics, listMenu.rows[slot].fields[0], rowX + (rowHeight >> 2), rowY + rowHeight + textBaseline, this.menuWidths[0], rowHeight, 20, selected);
				graphics.setColor(16777215);
				Digits.drawField(graphics, listMenu.rows[slot].fields[2], rowX + rowWidth - padding - this.menuWidths[2], rowY + textBaseline, this.menuWidths[2], rowHeight, 24, selected);
			}

			graphics.setColor(0);
			Digits.drawField(graphics, listMenu.rows[slot].fields[1], rowX + rowWidth - padding - this.menuWidths[1], rowY + rowHeight + textBaseline, this.menuWidths[1], rowHeight, 24, selected);
		}

		// The popup is 40 wide, one row per action, placed at the right edge of the selected row;
		// the bar marks `subMenuIndex`.
		if (this.subState == 1) {
			int popupHeight = rowHeight * this.subMenuItems.length;
			int popupX = rowX + listMenu.itemWidth - 40;
			int popupY = firstRowY + (listMenu.itemHeight + padding) * (listMenu.selectedIndex - listMenu.scrollTop);
			graphics.setClip(0, 0, 240, 320);
			DrawUtil.drawPanel(graphics, popupX, popupY, 40, popupHeight, GameMenuScreen.colorTabActive, GameMenuScreen.colorIndicator);
			graphics.setColor(GameMenuScreen.colorTabBg);
			graphics.fillRect(popupX + 2, popupY + subMenuIndex * rowHeight + 2, 36, rowHeight - 4);
			graphics.setClip(0, 0, 240, 320);
			graphics.setColor(0);

			for (int item = this.subMenuItems.length - 1; item >= 0; --item) {
				graphics.drawString(this.subMenuItems[item], popupX + 20, popupY + item * rowHeight + textBaseline, 17);
			}
		} else if (this.subState == 2) {
			// Confirmation box: 114 wide and two rows plus 20 high, centered in the content panel.
			int boxHeight = 20 + (rowHeight << 1);
			int boxX = contentX + (contentWidth - 114 >> 1);
			int boxY = contentY + (contentHeight - boxHeight >> 1);
			graphics.setClip(0, 0, 240, 320);
			DrawUtil.drawPanel(graphics, boxX, boxY, 114, boxHeight, GameMenuScreen.colorFill, GameMenuScreen.colorOutline);
			graphics.setClip(0, 0, 240, 320);
			textPainter.paint(graphics, boxX + padding, boxY + 20 + padding - scrollOffset);
		}

	}

	/**
	 * Rebuilds one slot row from the header and refits each text to its column width.
	 */
	private void refreshSaveSlot(int slot) {
		String[] texts = new String[3];
		formatSaveSlot(texts, slot);
		listMenu.rows[slot].fields[0] = Digits.fit(texts[0], this.menuWidths[0]);
		listMenu.rows[slot].fields[1] = Digits.fit(texts[1], this.menuWidths[1]);
		listMenu.rows[slot].fields[2] = Digits.fit(texts[2], this.menuWidths[2]);
	}

	/**
	 * Turns a slot header into the three column texts: place name, H:MM:SS and gold. An empty slot
	 * gets fixed placeholder texts.
	 */
	private static void formatSaveSlot(String[] texts, int slot) {
		int offset = slot * 25;
		long millis = 0L;
		long coins = 0L;
		// A zero first byte means empty.
		if (saveData[offset] == 0) {
			texts[1] = "0:00:00";
			texts[0] = " ";
			texts[2] = "0000000000";
		} else {
			// Reads bytes 8 down to 1 while shifting left, so byte 1 ends up lowest; `(b + 256) &
			// 0xff` turns a signed byte into 0..255.
			for (int i = 7; i >= 0; --i) {
				millis = (millis << 8) + (saveData[offset + 1 + i] + 256 & 0xff);
			}

			// Hours wrap at 60. 3,723,000 ms gives 1 hour, 62 % 60 = 2 minutes and 3723 % 60 = 3
			// seconds, shown as "1:02:03".
			texts[1] = millis / 3600000L % 60L + ":";
			long part;
			if ((part = millis / 60000L % 60L) >= 10L) {
				texts[1] = texts[1] + part + ":";
			} else {
				texts[1] = texts[1] + "0" + part + ":";
			}

			if ((part = millis / 1000L % 60L) >= 10L) {
				texts[1] = texts[1] + part;
			} else {
				texts[1] = texts[1] + "0" + part;
			}

			// Byte 9 indexes the place names directly, so it must be a valid index into
			// `Strings.mapNames`.
			texts[0] = Strings.mapNames[saveData[offset + 9]];

			// Gold is read as an unsigned 32-bit little-endian value from bytes 10..13.
			for (int i = 3; i >= 0; --i) {
				coins = (coins << 8) + (saveData[offset + 10 + i] + 256 & 0xff);
			}

			texts[2] = coins + "G";
		}
	}

	/**
	 * Writes the selected slot's header from the current game and stores all of record 2. The
	 * slot's full record is written separately by `gameScene.saveGame`.
	 */
	private void saveSlot() {
		int offset = listMenu.selectedIndex * 25;
		// The first member's level doubles as the occupied flag, so a level of 0 would show the
		// slot as empty.
		saveData[offset] = CardDatabase.levels[0];

		for (int i = 7; i >= 0; --i) {
			// Little-endian: byte i holds bits 8i..8i+7 of `playTime`, which is the order
			// `formatSaveSlot` reads back.
			saveData[offset + 1 + i] = (byte) (playTime >>> (i << 3) & 255L);
		}

		// Stores a place index rather than the map id, because it is later used to index the place
		// names.
		saveData[offset + 9] = Checksum.placeIndex(GameScreen.mapId);

		int i;
		for (i = 3; i >= 0; --i) {
			// The `(byte)` cast keeps the low 8 bits of each shifted value.
			saveData[offset + 10 + i] = (byte) (CardDatabase.gold >>> (i << 3));
		}

		for (i = 3; i >= 0; --i) {
			saveData[offset + 14 + i] = CardDatabase.partyIds[i];
		}

		// Header is stored before the row is refreshed, and the refresh reads the new bytes from
		// `saveData`.
		recordStore.saveRecord(2, saveData);
		this.refreshSaveSlot(listMenu.selectedIndex);
	}

	/**
	 * Volume screen: menu or game backdrop, then 11 level boxes.
	 */
	private void drawVolumeScreen(Graphics graphics) {
		graphics.setColor(0);
		graphics.setFont(font);
		graphics.setClip(0, 0, 240, 320);
		graphics.fillRect(0, 0, 240, 320);
		int left = contentX + 6;
		int innerWidth = contentWidth - 12;
		int bottomY = contentY + contentHeight - 27;
		if (gameActive) {
			gameScene.paint(graphics);
		} else {
			graphics.drawImage(ImageBank.images[bgImageIndex], 240 - ImageBank.images[bgImageIndex].getWidth() >> 1, 320 - ImageBank.images[bgImageIndex].getHeight() >> 1, 20);
			DrawUtil.drawFrame(graphics, ImageBank.images[this.menuPanelImage], contentX, contentY, contentWidth, contentHeight);
			DrawUtil.fillBar(graphics, GameMenuScreen.colorBorder, left, bottomY, innerWidth, 7);
			GameMenuScreen.drawArrow(graphics, this.menuButtonImage, left + 6, left - 6 + innerWidth - ImageBank.images[this.menuButtonImage].getWidth() / 3, bottomY + 2, 1);
			GameMenuScreen.drawArrow(graphics, this.menuButtonImage, left + 6, left - 6 + innerWidth - ImageBank.images[this.menuButtonImage].getWidth() / 3, bottomY + 2, 2);
			graphics.setClip(0, 0, 240, 320);
			DrawUtil.drawFrame(graphics, ImageBank.images[this.menuPanelImage], contentX + 20, contentY - 10, contentWidth - 40, 30);
			graphics.setClip(240 - ImageBank.images[this.menuLabelImage].getWidth() >> 1, contentY - 10 + (30 - ImageBank.images[this.menuLabelImage].getHeight() / 6 >> 1), ImageBank.images[this.menuLabelImage].getWidth(), ImageBank.images[this.menuLabelImage].getHeight() / 6);
			graphics.drawImage(ImageBank.images[this.menuLabelImage], 240 - ImageBank.images[this.menuLabelImage].getWidth() >> 1, contentY - 10 + (30 - ImageBank.images[this.menuLabelImage].getHeight() / 6 >> 1) - this.menuLabelRows[this.menuOrder[this.menuIndex]] * ImageBank.images[this.menuLabelImage].getHeight() / 6, 20);
		}

		graphics.setClip(0, 0, 240, 320);
		int listTop = contentY + 7 + 14;
		graphics.setColor(GameMenuScreen.colorFill);
		graphics.fillRect(left, listTop, innerWidth, 156);
		// (176 - 32) / 11 = 13 pixels per box; boxes below `soundLevel` are filled and the rest
		// outlined.
		int barWidth = (contentWidth - 32) / 11;
		graphics.setColor(0);

		for (int bar = 0; bar < 11; ++bar) {
			if (bar < soundLevel) {
				// Each box is 11 wide, with a 1-pixel gap on each side, at fixed y 142.
				graphics.fillRect(contentX + 16 + barWidth * bar + 1, 142, barWidth - 2, 16);
			} else {
				graphics.drawRect(contentX + 16 + barWidth * bar + 1, 142, barWidth - 2, 16);
			}
		}

	}

	/**
	 * Text page of state 3; the same layout is drawn inline for state 1.
	 */
	private void drawListScreen(Graphics graphics) {
		graphics.setColor(0);
		graphics.setFont(font);
		graphics.setClip(0, 0, 240, 320);
		graphics.fillRect(0, 0, 240, 320);
		int left = contentX + 6;
		int innerWidth = contentWidth - 12;
		int bottomY = contentY + contentHeight - 27;
		graphics.drawImage(ImageBank.images[bgImageIndex], 240 - ImageBank.images[bgImageIndex].getWidth() >> 1, 320 - ImageBank.images[bgImageIndex].getHeight() >> 1, 20);
		DrawUtil.drawFrame(graphics, ImageBank.images[this.menuPanelImage], contentX, contentY, contentWidth, contentHeight);
		DrawUtil.fillBar(graphics, GameMenuScreen.colorBorder, left, bottomY, innerWidth, 7);
		GameMenuScreen.drawArrow(graphics, this.menuButtonImage, left + 6, left - 6 + innerWidth - ImageBank.images[this.menuButtonImage].getWidth() / 3, bottomY + 2, 1);
		GameMenuScreen.drawArrow(graphics, this.menuButtonImage, left + 6, left - 6 + innerWidth - ImageBank.images[this.menuButtonImage].getWidth() / 3, bottomY + 2, 2);
		graphics.setClip(0, 0, 240, 320);
		int listTop = contentY + 7 + 14;
		graphics.setColor(GameMenuScreen.colorFill);
		graphics.fillRect(left, listTop, innerWidth, 156);
		DrawUtil.drawFrame(graphics, ImageBank.images[this.menuPanelImage], contentX + 20, contentY - 10, contentWidth - 40, 30);
		graphics.setClip(240 - ImageBank.images[this.menuLabelImage].getWidth() >> 1, contentY - 10 + (30 - ImageBank.images[this.menuLabelImage].getHeight() / 6 >> 1), ImageBank.images[this.menuLabelImage].getWidth(), ImageBank.images[this.menuLabelImage].getHeight() / 6);
		graphics.drawImage(ImageBank.images[this.menuLabelImage], 240 - ImageBank.images[this.menuLabelImage].getWidth() >> 1, contentY - 10 + (30 - ImageBank.images[this.menuLabelImage].getHeight() / 6 >> 1) - this.menuLabelRows[this.menuOrder[this.menuIndex]] * ImageBank.images[this.menuLabelImage].getHeight() / 6, 20);
		graphics.setClip(0, 0, 240, 320);
		textPainter.drawText(graphics, contentX + 6, listTop, this.pageIndex);
		DrawUtil.drawScrollBar(graphics, this.scrollBarImage, contentX + contentWidth - 21, listTop + 10, this.pageIndex, textPainter.getLineCount(), true);
	}

	/**
	 * Exit prompt: menu or game backdrop with the prompt text in the content area.
	 */
	private void drawTextScreen(Graphics graphics) {
		graphics.setColor(0);
		graphics.setFont(font);
		graphics.setClip(0, 0, 240, 320);
		graphics.fillRect(0, 0, 240, 320);
		int left = contentX + 6;
		int innerWidth = contentWidth - 12;
		int bottomY = contentY + contentHeight - 27;
		if (gameActive) {
			gameScene.paint(graphics);
		} else {
			graphics.drawImage(ImageBank.images[bgImageIndex], 240 - ImageBank.images[bgImageIndex].getWidth() >> 1, 320 - ImageBank.images[bgImageIndex].getHeight() >> 1, 20);
			DrawUtil.drawFrame(graphics, ImageBank.images[this.menuPanelImage], contentX, contentY, contentWidth, contentHeight);
			DrawUtil.fillBar(graphics, GameMenuScreen.colorBorder, left, bottomY, innerWidth, 7);
			GameMenuScreen.drawArrow(graphics, this.menuButtonImage, left + 6, left - 6 + innerWidth - ImageBank.images[this.menuButtonImage].getWidth() / 3, bottomY + 2, 1);
			GameMenuScreen.drawArrow(graphics, this.menuButtonImage, left + 6, left - 6 + innerWidth - ImageBank.images[this.menuButtonImage].getWidth() / 3, bottomY + 2, 2);
			graphics.setClip(0, 0, 240, 320);
			DrawUtil.drawFrame(graphics, ImageBank.images[this.menuPanelImage], contentX + 20, contentY - 10, contentWidth - 40, 30);
			graphics.setClip(240 - ImageBank.images[this.menuLabelImage].getWidth() >> 1, contentY - 10 + (30 - ImageBank.images[this.menuLabelImage].getHeight() / 6 >> 1), ImageBank.images[this.menuLabelImage].getWidth(), ImageBank.images[this.menuLabelImage].getHeight() / 6);
			graphics.drawImage(ImageBank.images[this.menuLabelImage], 240 - ImageBank.images[this.menuLabelImage].getWidth() >> 1, contentY - 10 + (30 - ImageBank.images[this.menuLabelImage].getHeight() / 6 >> 1) - this.menuLabelRows[this.menuOrder[this.menuIndex]] * ImageBank.images[this.menuLabelImage].getHeight() / 6, 20);
		}

		graphics.setClip(0, 0, 240, 320);
		int listTop = contentY + 7 + 14;
		graphics.setColor(GameMenuScreen.colorFill);
		graphics.fillRect(left, listTop, innerWidth, 156);
		graphics.setClip(0, 0, 240, 320);
		// Anchor 17 is TOP|HCENTER.
		textPainter.paint(graphics, contentX + 6, listTop, 17, 0, true);
	}

	/**
	 * Music control, ignored while sound is off. Commands 0 and 2 both stop playback if it is
	 * running, and 0 also rewinds to the start. Command 1 applies the volume and starts playback
	 * unless it is already running.
	 */
	public static void controlSound(byte command) {
		if (soundOn) {
			if (command == 0) {
				if (soundState == 1) {
					soundState = 2;
					soundPlayer.stopPlayback();
					soundPlayer.rewind(0L);
				}
			} else if (command == 2) {
				if (soundState == 1) {
					soundState = 2;
					soundPlayer.stopPlayback();
				}
			} else if (command == 1 && soundState != 1) {
				soundPlayer.setVolume(soundLevel);
				soundPlayer.startPlayback(-1);
				soundState = 1;
			}
		}

	}

	/**
	 * Restarts the scroll position and the hold-off countdown used by `scrollText`.
	 */
	public static void resetScroll() {
		scrollOffset = 0;
		scrollDelay = 0;
	}

	/**
	 * Scrolls a text view one pixel per call after a hold. The first call sets the delay to 10,
	 * and it falls to 1 by the tenth call; scrolling starts there and continues every call after.
	 */
	public static void scrollText(RichTextView view) {
		if (scrollDelay == 0) {
			scrollDelay = 10;
		} else if (scrollDelay > 1) {
			--scrollDelay;
		}

		// Text that fits the page never scrolls.
		if (view.getTextHeight() > view.pageHeight && scrollDelay == 1) {
			if (scrollOffset < view.getTextHeight()) {
				++scrollOffset;
			} else {
				// After the text has scrolled fully out, it restarts one page below so it
				// re-enters from the bottom.
				scrollOffset = -view.pageHeight;
			}
		}

	}

	/**
	 * The position arguments are not used; labels go to the fixed corners of the 240x320 area.
	 * Anchor 36 is BOTTOM|LEFT and 40 is BOTTOM|RIGHT.
	 */
	public static void drawSoftKey(Graphics graphics, int leftX, int rightX, int bottomY, byte type) {
		if (type == 1) {
			graphics.drawString("OK", 2, 318, 36);
		} else if (type == 2) {
			graphics.drawString("Trở lại", 238, 318, 40);
		} else if (type == 3) {
			graphics.drawString("Menu", 2, 318, 36);
		} else if (type == 4) {
			graphics.drawString("Đăng tải", 2, 318, 36);
		}
	}

	/**
	 * Answer from an overlay. When confirmed, `activeOverlay2` picks the follow-up, and it is
	 * reset to -1 whatever the answer.
	 */
	public final void onResult(boolean confirmed) {
		if (confirmed) {
			switch (this.activeOverlay2) {
				case 0:
					// Most cases set a dialog line and send the scene to state 48 with
					// `pendingAction` cleared; case 0 also starts script 104 on map 15.
					if (GameScreen.mapId == 15) {
						ScriptScheduler.activate(104);
					}

					GameScreen.pendingAction = -1;
					gameScene.message = Strings.dialogLines[6];
					gameScene.nextState = 48;
					break;
				case 1:
					CardDatabase.gold += 200000;
					// Case 1 adds 200000 gold; if the scene is in state 42 its battle gets pending
					// state 12 instead of a message.
					if (gameScene.state != 42) {
						GameScreen.pendingAction = -1;
						gameScene.message = Strings.dialogLines[10];
						gameScene.nextState = 48;
					} else {
						gameScene.battle.pendingState = 12;
					}
					break;
				case 2:
					GameScreen.pendingAction = -1;
					gameScene.message = Strings.dialogLines[9];
					gameScene.nextState = 48;
					break;
				case 3:
					GameScreen.pendingAction = -1;
					gameScene.message = Strings.dialogLines[8];
					gameScene.nextState = 48;
					break;
				case 4:
					gameScene.flagU = true;
					break;
				case 5:
					CardDatabase.add(new ItemEntry((short) 69, (byte) 3));

					// Party slots of -1 are empty and are skipped when stats are recomputed.
					for (byte slot = 0; slot < CardDatabase.partyIds.length; ++slot) {
						if (CardDatabase.partyIds[slot] != -1) {
							CardDatabase.refresh(slot);
						}
					}

					gameScene.state = 42;
					// After setting scene state 42, a boss round leaves the map battle, reloads
					// scene images and goes to 40; any other round goes to 41.
					if (BattleScene.bossRound) {
						gameScene.map.leaveBattle();
						gameScene.loadImages();
						gameScene.nextState = 40;
					} else {
						gameScene.nextState = 41;
					}
					break;
				default:
			}
		}

		// Cleared so a later callback with no overlay set does nothing.
		this.activeOverlay2 = -1;
	}
}
