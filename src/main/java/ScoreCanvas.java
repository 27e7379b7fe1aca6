/*
 * Runs a full-screen canvas with two flows: a send prompt for a numbered slot of SmsFeeStore, and
 * a score screen with optional name entry and a paged top-10 table. select and onScore prepare the
 * text, save the current screen, switch the display to this canvas and start a GameLoopThread. The
 * key and pointer callbacks only record the pending action or pointer position. The static
 * handleInput and updateFrame then act on that input according to the state byte, and paint draws
 * what that state shows. Text comes from a UTF-8 resource that is loaded once into a static string
 * and looked up by key.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public final class ScoreCanvas extends Canvas implements CommandListener {
   /**
    * Set true whenever a flow starts; volatile, like state, because select and onScore hand the
    * canvas to a separate GameLoopThread.
    */
   private volatile boolean loading;
   /**
    * Screen state shared by handleInput, updateFrame and paint: 3 sending, 4 message with a back
    * label, 5 send/cancel prompt, 6 connect/back prompt, 7 name form shown, 8 result with optional
    * Top10, 9 top-10 table; every back or cancel soft key sets 2.
    */
   private volatile byte state;
   /**
    * Whole text of the resource, shared by all instances and read by findScoreValue; stays null if
    * loading failed.
    */
   private static String resourceText;
   private int selectedSlot;
   private SmsFeeStore scoreClient;
   private ResultCallback callback;
   private int width;
   private int height;
   private Font font;
   /**
    * Font height plus 4 px of padding; the top bar and the bottom soft-key bar are each one
    * lineHeight tall.
    */
   private byte lineHeight;
   /**
    * Pixel widths of the current soft-key labels, which pointerPressed uses to decide whether a
    * tap in the bottom bar hits a label.
    */
   private int leftSoftWidth;
   private int rightSoftWidth;
   private int softKeyLeft;
   private int softKeyRight;
   /**
    * Pending input, -1 when none: a game action for ordinary keys, or the raw code for the two
    * soft keys; handleInput consumes it once and resets it.
    */
   private int keyAction;
   /**
    * 1 while up is held and 6 while down is held, which makes updateScroll move one line per
    * frame; -1 otherwise.
    */
   private int heldKey;
   private int pointerY;
   private int pointerX;
   /**
    * Origin of the current drag, or -1 when no drag is active; handleDrag moves it to the latest
    * point after each scroll step, so each step measures only the new movement.
    */
   private int dragStartX;
   private int dragStartY;
   private int dragThreshold;
   private RichTextView textPanel;
   /**
    * Pixels scrolled from the top, kept between 0 and contentHeight - viewHeight by every update.
    */
   private int scrollOffset;
   /**
    * Pixels per frame, negative for upward scrolling; updateScroll decays it toward zero by 2 per
    * frame.
    */
   private int scrollVelocity;
   private int contentHeight;
   private int viewHeight;
   private MIDlet midlet;
   private AppExiter appExiter;
   private ScoreBoard leaderboard;
   private String transcript;
   private String message;
   private Display display;
   private Displayable savedDisplayable;
   /**
    * Zero-based rank of the entry just added, drawn in the highlight colour, or -1 for no
    * highlight.
    */
   private int highlightRow;
   /**
    * Index of the leaderboard page shown, or -1 when there is no table, which hides the Top10
    * label.
    */
   private int rankIndex;
   private int score;
   /**
    * Alternating score and name strings, two per entry; the last pair is rank 1.
    */
   private String[] rows;
   private int rankX;
   private int scoreX;
   private int nameX;
   private Form nameForm;
   private TextField nameInput;
   private Command okCommand;
   /**
    * Milliseconds used for the send timeout in updateFrame; lastTime is the time of the previous
    * frame.
    */
   private long startTime;
   private long lastTime;
   /**
    * Nonzero swaps which side of the bottom bar each soft-key label is drawn on and hit-tested.
    */
   private int leftHanded;

   /**
    * Lays out for a fixed 240x320 screen instead of querying the canvas size, with a small plain
    * proportional font and -6 and -7 as the left and right soft-key codes. viewHeight is still
    * zero here; select and onScore compute it before the canvas is shown.
    */
   public ScoreCanvas(MIDlet midlet, Display display, int x, int y, int w, int h, int mode) {
      this.midlet = midlet;
      this.display = display;
      this.leftHanded = 0;
      this.setFullScreenMode(true);
      this.width = 240;
      this.height = 320;
      this.font = Font.getFont(64, 0, 8);
      this.lineHeight = (byte)(this.font.getHeight() + 4);
      this.softKeyLeft = -6;
      this.softKeyRight = -7;
      this.keyAction = -1;
      this.heldKey = -1;
      this.pointerX = -1;
      this.pointerY = -1;
      this.dragStartX = -1;
      this.dragStartY = -1;
      this.dragThreshold = 10;
      this.loadScoreData();
      this.textPanel = new RichTextView();
      int[] colors;
      (colors = new int[2])[0] = 16776960;
      colors[1] = 16711680;
      this.textPanel.setColor(10079436);
      this.textPanel.setColors(colors);
      this.textPanel.setFont(this.font);
      this.textPanel.setSize(this.width - 8, this.viewHeight);
      this.scoreClient = new SmsFeeStore(midlet);
      this.selectedSlot = -1;
      this.appExiter = new AppExiter(midlet);
      this.leaderboard = new ScoreBoard(midlet);
      this.state = 0;
   }

   /**
    * Shows the description and price for slot as a send/cancel prompt (state 5), or an error with
    * only a back label (state 4) when the resource did not load.
    */
   public final void select(int slot, ResultCallback resultCallback) {
      this.selectedSlot = slot;
      this.callback = resultCallback;
      // Leaves room for the top and bottom bars plus 8 px of margin; with a 12 px font, lineHeight
      // is 16 and viewHeight is 320 - 32 - 8 = 280.
      this.viewHeight = this.height - (this.lineHeight << 1) - 8;
      this.textPanel.setSize(this.width - 8, this.viewHeight);
      this.transcript = "> ";
      if(resourceText != null) {
         // Clears any error left by an earlier send so that it cannot be shown for this attempt.
         SmsFeeStore.errorMessage = null;
         this.message = findScoreValue(new StringBuffer("计费点_描述_").append(slot).toString());
         String prefix = this.message;
         this.message = new StringBuffer(String.valueOf(prefix)).append(this.scoreClient.describeFee(this.selectedSlot)).toString();
         this.layoutSendCancel();
      } else {
         this.message = new StringBuffer().append("%c1%").append("错误400").append("%c%").toString();
         this.layoutBackLabel();
      }

      this.textPanel.setText(new StringBuffer(String.valueOf(this.transcript)).append("%c0%").append(this.message).append("%c%").toString());
      this.contentHeight = this.textPanel.getTextHeight();
      // Narrows the text by 8 more pixels to leave room for the scrollbar, then measures again,
      // because rewrapping changes the height.
      if(this.contentHeight > this.viewHeight) {
         this.textPanel.setSize(this.width - 16, this.viewHeight);
         this.contentHeight = this.textPanel.getTextHeight();
      }

      this.scrollOffset = 0;
      this.loading = true;
      this.savedDisplayable = null;
      // Remembers the screen being replaced so getPrevious can return it when this flow ends.
      this.savedDisplayable = this.display.getCurrent();
      this.display.setCurrent(this);
      (new GameLoopThread(this)).start();
   }

   /**
    * True when getLevel reports 0 for the slot, the same value updateFrame treats as a completed
    * send.
    */
   public final boolean isOwned(int slot) {
      return this.scoreClient.getLevel(slot) == 0;
   }

   public final void setEntries(String[] entries, int first, int last) {
      this.leaderboard.initTable(entries, -1, -1);
   }

   /**
    * Starts the score flow. With no leaderboard title it shows an error and state 8 without the
    * Top10 option. Otherwise it compares newScore against page 0 and either opens the name form or
    * shows a "not a record" message with the Top10 option.
    */
   public final void onScore(int mode, int newScore) {
      this.savedDisplayable = null;
      this.savedDisplayable = this.display.getCurrent();
      this.loading = true;
      (new GameLoopThread(this)).start();
      this.viewHeight = this.height - (this.lineHeight << 1) - 8;
      if(this.leaderboard.getTitle(0) == null) {
         this.highlightRow = -1;
         this.rankIndex = -1;
         this.loading = true;
         this.display.setCurrent(this);
         this.transcript = "> ";
         this.message = new StringBuffer().append("%c1%").append("错误404").append("%c%").toString();
         this.textPanel.setText(new StringBuffer(String.valueOf(this.transcript)).append("%c0%").append(this.message).append("%c%").toString());
         this.scrollOffset = 0;
         this.layoutTop10();
      } else {
         this.rankIndex = 0;
         this.score = newScore;
         // The name field allows any input up to 6 characters. State 7 has no case in handleInput
         // or paint, so the canvas stays idle until commandAction takes the OK command.
         if(this.leaderboard.isNewRecord(this.rankIndex, newScore)) {
            this.nameForm = new Form("");
            this.nameInput = new TextField("Mời nhập tên bạn!", (String)null, 6, 0);
            this.okCommand = new Command("OK", 4, 1);
            this.nameForm.append("Chúc mừng, bạn xếp trong top 10");
            this.nameForm.append(this.nameInput);
            this.nameForm.addCommand(this.okCommand);
            this.nameForm.setCommandListener(this);
            this.display.setCurrent(this.nameForm);
            this.state = 7;
         } else {
            this.display.setCurrent(this);
            this.transcript = "> ";
            this.message = "Bạn chưa phá được kỷ lục, hãy thử lại";
            this.textPanel.setText(new StringBuffer(String.valueOf(this.transcript)).append("%c0%").append(this.message).append("%c%").toString());
            this.scrollOffset = 0;
            this.layoutTop10();
         }
      }
   }

   /**
    * Draws black bars at the top and bottom and fills the band between them. The state then
    * decides the text, the scrollbar and the soft-key labels, which are anchored to the
    * bottom-left (36) or bottom-right (40) corners.
    */
   public final void paint(Graphics graphics) {
      graphics.setClip(0, 0, this.width, this.height);
      graphics.setColor(0);
      graphics.fillRect(0, 0, this.width, this.height);
      graphics.setColor(3368601);
      graphics.fillRect(0, this.lineHeight, this.width, this.height - (this.lineHeight << 1));
      graphics.setFont(this.font);
      graphics.setColor(10079436);
      graphics.drawString((new StringBuffer()).append(Thread.activeCount()).toString(), this.width - 2, 2, 24);
      switch(this.state) {
      case 0:
      case 1:
      case 2:
      case 7:
      default:
         break;
      case 3:
         this.drawScrollbar(graphics);
         graphics.setClip(4, this.lineHeight + 4, this.width - 8, this.viewHeight);
         // Aligns the text to the top when it fits and to the bottom otherwise; with lineHeight 16
         // and 400 px of text, min(20, 320 - 16 - 4 - 400) = -100, so the last 280 px are visible.
         this.textPanel.paint(graphics, 4, Math.min(this.lineHeight + 4, this.height - this.lineHeight - 4 - this.textPanel.getTextHeight()));
         break;
      case 4:
         this.drawScrollbar(graphics);
         graphics.setClip(4, this.lineHeight + 4, this.width - 8, this.viewHeight);
         this.textPanel.paint(graphics, 4, this.lineHeight + 4 - this.scrollOffset);
         graphics.setClip(0, this.height - this.lineHeight, this.width, this.lineHeight);
         graphics.setColor(10079436);
         if(this.leftHanded == 0) {
            graphics.drawString("Quay lại game", this.width - 2, this.height - 2, 40);
         } else {
            graphics.drawString("Quay lại game", 2, this.height - 2, 36);
         }
         break;
      case 5:
         this.drawScrollbar(graphics);
         graphics.setClip(4, this.lineHeight + 4, this.width - 8, this.viewHeight);
         this.textPanel.paint(graphics, 4, this.lineHeight + 4 - this.scrollOffset);
         graphics.setClip(0, this.height - this.lineHeight, this.width, this.lineHeight);
         graphics.setColor(10079436);
         if(this.leftHanded == 0) {
            graphics.drawString("Gửi", 2, this.height - 2, 36);
            graphics.drawString("Hủy", this.width - 2, this.height - 2, 40);
         } else {
            graphics.drawString("Hủy", 2, this.height - 2, 36);
            graphics.drawString("Gửi", this.width - 2, this.height - 2, 40);
         }
         break;
      case 6:
         graphics.setClip(4, this.lineHeight + 4, this.width - 8, this.viewHeight);
         this.textPanel.paint(graphics, 4, this.lineHeight + 4 - this.scrollOffset);
         this.drawScrollbar(graphics);
         graphics.setClip(0, this.height - this.lineHeight, this.width, this.lineHeight);
         graphics.setColor(10079436);
         if(this.leftHanded == 0) {
            graphics.drawString("kết nối", 2, this.height - 2, 36);
            graphics.drawString("Quay lại game", this.width - 2, this.height - 2, 40);
         } else {
            graphics.drawString("Quay lại game", 2, this.height - 2, 36);
            graphics.drawString("kết nối", this.width - 2, this.height - 2, 40);
         }
         break;
      case 8:
         graphics.setClip(4, this.lineHeight + 4, this.width - 8, this.viewHeight);
         this.textPanel.paint(graphics, 4, Math.min(this.lineHeight + 4, this.height - this.lineHeight - 4 - this.textPanel.getTextHeight()));
         graphics.setClip(0, this.height - this.lineHeight, this.width, this.lineHeight);
         graphics.setColor(10079436);
         if(this.leftHanded == 0) {
            if(this.rankIndex >= 0) {
               graphics.drawString("Top10", 2, this.height - 2, 36);
            }

            graphics.drawString("Quay lại game", this.width - 2, this.height - 2, 40);
         } else {
            graphics.drawString("Quay lại game", 2, this.height - 2, 36);
            if(this.rankIndex >= 0) {
               graphics.drawString("Top10", this.width - 2, this.height - 2, 40);
            }
         }
         break;
      case 9:
         this.drawLeaderboard(graphics);
      }

   }

   /**
    * Soft-key codes are kept raw because they have no game action; ordinary keys become game
    * actions, and only the latest press is kept until handleInput reads it.
    */
   public final void keyPressed(int keyCode) {
      if(keyCode != this.softKeyLeft && keyCode != this.softKeyRight) {
         this.keyAction = this.getGameAction(keyCode);
      } else {
         this.keyAction = keyCode;
      }

   }

   /**
    * Releasing the held direction sets velocity to -1; on the next updateScroll the -1 decays to 0
    * before it is applied, so scrolling stops without another step.
    */
   public final void keyReleased(int keyCode) {
      if(keyCode != this.softKeyLeft && keyCode != this.softKeyRight) {
         keyCode = this.getGameAction(keyCode);
      }

      if(keyCode == this.heldKey) {
         this.heldKey = -1;
         this.scrollVelocity = -1;
      }

   }

   public final void pointerDragged(int x, int y) {
      this.pointerX = x;
      this.pointerY = y;
   }

   public final void pointerPressed(int x, int y) {
      // A tap in the bottom bar within 8 px of a label's width acts as that soft key; leftHanded
      // swaps which key each side stands for.
      if(y >= this.height - this.lineHeight) {
         if(x <= this.leftSoftWidth + 8) {
            if(this.leftHanded != 0) {
               this.keyAction = this.softKeyRight;
            } else {
               this.keyAction = this.softKeyLeft;
            }
         } else if(x >= this.width - this.rightSoftWidth - 8) {
            if(this.leftHanded == 0) {
               this.keyAction = this.softKeyRight;
            } else {
               this.keyAction = this.softKeyLeft;
            }
         }
      }

      this.pointerX = x;
      this.pointerY = y;
      this.dragStartX = x;
      this.dragStartY = y;
   }

   /**
    * Turns the last movement into a fling: dragStartY - pointerY is computed before the shift, so
    * a final 20 px upward move gives a velocity of 40.
    */
   public final void pointerReleased(int x, int y) {
      if(this.contentHeight > this.viewHeight) {
         this.scrollVelocity = this.dragStartY - this.pointerY << 1;
      }

      this.pointerX = -1;
      this.pointerY = -1;
      this.dragStartX = -1;
      this.dragStartY = -1;
      this.heldKey = -1;
   }

   /**
    * The thumb's position and size are proportional: with viewHeight 280 and contentHeight 560,
    * the thumb is 280*280/560 + 1 = 141 px tall, and scrollOffset 100 moves it down 50 px.
    */
   private void drawScrollbar(Graphics graphics) {
      if(this.contentHeight > this.viewHeight) {
         graphics.setClip(0, 0, this.width, this.height);
         graphics.setColor(10079436);
         graphics.drawRect(this.width - 8, this.height - this.lineHeight - 4 - this.viewHeight, 4, this.viewHeight);
         graphics.fillRect(this.width - 8, this.height - this.lineHeight - 4 - this.viewHeight + this.scrollOffset * this.viewHeight / this.contentHeight, 4, this.viewHeight * this.viewHeight / this.contentHeight + 1);
      }
   }

   /**
    * Reads the resource twice, first to count its bytes and then to fill an array of exactly that
    * size. Any exception leaves resourceText null, which select reports as an error.
    */
   private void loadScoreData() {
      resourceText = null;

      try {
         int length = 0;
         InputStream in;
         // first pass only counts the bytes of the resource
         in = this.getClass().getResourceAsStream("/soco.bin");
         while(in.read() != -1) {
            ++length;
         }

         in.close();
         byte[] data = new byte[length];
         new DataInputStream(in = this.getClass().getResourceAsStream("/soco.bin")).readFully(data);
         in.close();
         resourceText = new String(data, "UTF-8");
      } catch (Exception e) {
         ;
      }
   }

   /**
    * Returns the text after the first occurrence of key and one separator character, up to CRLF or
    * the end, trimmed. For "k=v\r\n" and key "k", start = 0 + 1 + 1 = 2 and end = 3, which gives
    * "v". A missing key, null text or null key gives "".
    */
   public static String findScoreValue(String key) {
      if(resourceText != null && key != null) {
         int start;
         if((start = resourceText.indexOf(key)) < 0) {
            return "";
         } else {
            // the value follows the key and one separator character, up to the end of the line
            start += key.length() + 1;
            int end = resourceText.indexOf("\r\n", start);
            if(end <= 0) {
               end = resourceText.length();
            }

            return start == end?"":resourceText.substring(start, end).trim();
         }
      } else {
         return "";
      }
   }

   /**
    * A held key scrolls one line per frame; otherwise velocity loses 2 per frame before it is
    * applied, so a fling of 40 moves 38 + 36 + ... + 2 = 380 px in total.
    */
   private void updateScroll() {
      if(this.heldKey == 1) {
         this.scrollVelocity = -this.lineHeight;
      } else if(this.heldKey == 6) {
         this.scrollVelocity = this.lineHeight;
      } else if(this.scrollVelocity > 0) {
         this.scrollVelocity = Math.max(0, this.scrollVelocity - 2);
      } else if(this.scrollVelocity < 0) {
         this.scrollVelocity = Math.min(0, this.scrollVelocity + 2);
      }

      if(this.scrollVelocity < 0) {
         this.scrollOffset = Math.max(0, this.scrollOffset + this.scrollVelocity);
      } else if(this.scrollVelocity > 0) {
         this.scrollOffset = Math.min(this.contentHeight - this.viewHeight, this.scrollOffset + this.scrollVelocity);
      }

   }

   /**
    * Once the pointer has moved from the drag origin, a mostly vertical move scrolls by the
    * difference, but only when the content overflows. A mostly horizontal move of at least
    * dragThreshold px becomes a single left (2) or right (5) action.
    */
   private void handleDrag() {
      if((this.pointerX != this.dragStartX || this.pointerY != this.dragStartY) && this.dragStartX >= 0) {
         if(Math.abs(this.dragStartY - this.pointerY) > Math.abs(this.dragStartX - this.pointerX)) {
            if(this.contentHeight > this.viewHeight) {
               if(this.pointerY < this.dragStartY) {
                  this.scrollOffset = Math.min(this.contentHeight - this.viewHeight, this.scrollOffset + this.dragStartY - this.pointerY);
               } else if(this.pointerY > this.dragStartY) {
                  this.scrollOffset = Math.max(0, this.scrollOffset + this.dragStartY - this.pointerY);
               }

               this.startTime = this.lastTime;
               this.dragStartX = this.pointerX;
               this.dragStartY = this.pointerY;
            }
         } else if(Math.abs(this.dragStartX - this.pointerX) >= this.dragThreshold) {
            if(this.pointerX < this.dragStartX) {
               this.keyAction = 2;
            } else {
               this.keyAction = 5;
            }

            // Clears the origin so that the swipe fires only once until the pointer is pressed
            // again.
            this.dragStartX = -1;
         }
      }

   }

   /**
    * Switches to state 4, whose only label is the back label.
    */
   private void layoutBackLabel() {
      if(this.leftHanded == 0) {
         this.rightSoftWidth = this.font.stringWidth("Quay lại game");
      } else {
         this.leftSoftWidth = this.font.stringWidth("Quay lại game");
      }

      this.state = 4;
   }

   private void layoutSendCancel() {
      if(this.leftHanded == 0) {
         this.leftSoftWidth = this.font.stringWidth("Gửi");
         this.rightSoftWidth = this.font.stringWidth("Hủy");
      } else {
         this.leftSoftWidth = this.font.stringWidth("Hủy");
         this.rightSoftWidth = this.font.stringWidth("Gửi");
      }

      this.state = 5;
   }

   private void layoutTop10() {
      if(this.leftHanded == 0) {
         this.leftSoftWidth = this.font.stringWidth("Top10");
         this.rightSoftWidth = this.font.stringWidth("Quay lại game");
      } else {
         this.leftSoftWidth = this.font.stringWidth("Quay lại game");
         this.rightSoftWidth = this.font.stringWidth("Top10");
      }

      this.state = 8;
   }

   /**
    * Stores the typed name at the rank found by addEntry, which becomes the highlighted row. It
    * then shows the top-10 prompt, drops the form references and returns to this canvas.
    */
   public final void commandAction(Command command, Displayable displayable) {
      if(command == this.okCommand) {
         this.highlightRow = this.leaderboard.addEntry(this.rankIndex, this.nameInput.getString(), this.score);
         this.transcript = "> ";
         this.message = "Chúc mừng, bạn xếp trong top 10";
         this.textPanel.setText(new StringBuffer(String.valueOf(this.transcript)).append("%c0%").append(this.message).append("%c%").toString());
         this.scrollOffset = 0;
         this.layoutTop10();
         this.nameForm.deleteAll();
         this.nameInput = null;
         this.nameForm = null;
         this.okCommand = null;
         this.display.setCurrent(this);
      }
   }

   /**
    * Sizes three centred columns from the widest header or cell of the current page and resets
    * scrolling. Rows come in score/name pairs, so the number of entries is rows.length / 2.
    */
   private void buildRanking() {
      int rankWidth = this.font.stringWidth("Xếp hạng");
      int scoreWidth = this.font.stringWidth("Thành tích");
      int nameWidth = this.font.stringWidth("Tên");
      this.rows = this.leaderboard.getRow(this.rankIndex);
      this.contentHeight = (this.rows.length >> 1) * this.lineHeight;
      int tableWidth;
      if(this.contentHeight > this.viewHeight) {
         tableWidth = this.width - 16;
      } else {
         tableWidth = this.width - 8;
      }

      int index;
      for(index = this.rows.length >> 1; index > 0; --index) {
         rankWidth = Math.max(rankWidth, this.font.stringWidth((new StringBuffer()).append(index).toString()));
      }

      for(index = this.rows.length - 2; index >= 0; index -= 2) {
         if(this.rows[index] != null) {
            scoreWidth = Math.max(scoreWidth, this.font.stringWidth(this.rows[index]));
         }
      }

      for(index = this.rows.length - 1; index >= 0; index -= 2) {
         if(this.rows[index] != null) {
            nameWidth = Math.max(nameWidth, this.font.stringWidth(this.rows[index]));
         }
      }

      // The free width is split into two gaps of at least 2 px. With tableWidth 232 and column
      // widths 50, 60 and 30, the gap is 46, which places centres at 29, 130 and 221, and the
      // right edge lands at 236.
      int gap = Math.max(2, tableWidth - rankWidth - scoreWidth - nameWidth >> 1);
      this.rankX = 4 + (rankWidth >> 1);
      this.scoreX = rankWidth + 4 + gap + (scoreWidth >> 1);
      this.nameX = rankWidth + 4 + scoreWidth + (gap << 1) + (nameWidth >> 1);
      this.scrollOffset = 0;

      if(this.leftHanded == 0) {
         this.leftSoftWidth = this.font.stringWidth("Top10");
         this.rightSoftWidth = this.font.stringWidth("Quay lại game");
      } else {
         this.leftSoftWidth = this.font.stringWidth("Quay lại game");
         this.rightSoftWidth = this.font.stringWidth("Top10");
      }
   }


   /**
    * Draws the page title and a fixed header, then the entries under a separate clip that starts
    * below the header, so that only entries scroll.
    */
   private void drawLeaderboard(Graphics graphics) {
      ScoreBoard board = this.leaderboard;
      int tableWidth;
      if(this.contentHeight > this.viewHeight) {
         tableWidth = this.width - 16;
      } else {
         tableWidth = this.width - 8;
      }

      graphics.setClip(4, this.lineHeight + 4, this.width - 8, this.viewHeight);
      graphics.setColor(16776960);
      int rowY = this.lineHeight + 4;
      graphics.drawString(board.getTitle(this.rankIndex), this.width >> 1, rowY + 1, 17);
      rowY += this.lineHeight;
      graphics.setColor(10079436);
      graphics.fillRect(4, rowY, tableWidth, 1);
      graphics.setColor(16776960);
      graphics.drawString("Xếp hạng", this.rankX, rowY + 1, 17);
      graphics.drawString("Thành tích", this.scoreX, rowY + 1, 17);
      graphics.drawString("Tên", this.nameX, rowY + 1, 17);
      graphics.setColor(10079436);
      graphics.fillRect(4, rowY + this.lineHeight, tableWidth, 1);
      int entryY = rowY - this.scrollOffset;
      graphics.setClip(4, this.lineHeight * 3 + 4, this.width - 8, this.viewHeight);
      if(this.rows != null) {
         // Walks pairs from last to first, so the last pair is drawn first as rank 1; pairs with a
         // null score still use a line but draw nothing.
         for(int row = (this.rows.length >> 1) - 1; row >= 0; --row) {
            entryY += this.lineHeight;
            if((this.rows.length >> 1) - 1 - row == this.highlightRow) {
               graphics.setColor(16776960);
            } else {
               graphics.setColor(10079436);
            }

            if(this.rows[row << 1] != null) {
               graphics.drawString((new StringBuffer()).append((this.rows.length >> 1) - row).toString(), this.rankX, entryY + 1, 17);
               graphics.drawString(this.rows[row << 1], this.scoreX, entryY + 1, 17);
               if(this.rows[(row << 1) + 1] != null) {
                  graphics.drawString(this.rows[(row << 1) + 1], this.nameX, entryY + 1, 17);
               }
            }
         }
      }

      this.drawScrollbar(graphics);
      graphics.setClip(0, this.height - this.lineHeight, this.width, this.lineHeight);
      graphics.setColor(10079436);
      // Shows "page/count" centred in the bottom bar only when there is more than one page.
      if(this.leaderboard.getCount() > 1) {
         graphics.setColor(10079436);
         String page = new StringBuffer(String.valueOf(this.rankIndex + 1)).append("/").append(this.leaderboard.getCount()).toString();
         this.font.stringWidth(page);
         graphics.drawString(page, this.width >> 1, this.height - 2, 33);
      }

      if(this.leftHanded == 0) {
         graphics.drawString("Quay lại game", this.width - 2, this.height - 2, 40);
      } else {
         graphics.drawString("Quay lại game", 2, this.height - 2, 36);
      }

   }

   // static accessors
   public static boolean getLoading(ScoreCanvas canvas) { return canvas.loading; }
   public static byte getState(ScoreCanvas canvas) { return canvas.state; }
   public static int getSelected(ScoreCanvas canvas) { return canvas.selectedSlot; }
   public static SmsFeeStore getClient(ScoreCanvas canvas) { return canvas.scoreClient; }
   public static ResultCallback getCallback(ScoreCanvas canvas) { return canvas.callback; }
   public static void setSelected(ScoreCanvas canvas, int slot) { canvas.selectedSlot = -1; }
   public static void setState(ScoreCanvas canvas, byte newState) { canvas.state = (byte)0; }
   public static Display getDisplay(ScoreCanvas canvas) { return canvas.display; }
   public static Displayable getPrevious(ScoreCanvas canvas) { return canvas.savedDisplayable; }
   public static void setLoading(ScoreCanvas canvas, boolean value) { canvas.loading = false; }

   // per-frame input handling and state updates
   public static void handleInput(ScoreCanvas canvas) {
      // Each state reads keyAction at most once. 50 (key 2) or UP sets the held key to up, and 56
      // (key 8) or DOWN sets it to down, but only when the content overflows.
      switch(canvas.state) {
      case 4:
         canvas.handleDrag();
         if(canvas.keyAction == canvas.softKeyRight) {
            canvas.state = 2;
         } else if(canvas.contentHeight > canvas.viewHeight) {
            if(canvas.keyAction != 50 && canvas.keyAction != 1) {
               if(canvas.keyAction == 56 || canvas.keyAction == 6) {
                  canvas.heldKey = 6;
               }
            } else {
               canvas.heldKey = 1;
            }
         }
         break;
      case 5:
         canvas.handleDrag();
         if(canvas.keyAction == canvas.softKeyLeft) {
            // Starts the worker for the slot, moves the prompt into the transcript, shows the
            // sending line and starts the 30-second timer that updateFrame checks.
            canvas.scoreClient.startWorker(canvas.selectedSlot);
            String prefix = canvas.transcript;
            canvas.transcript = new StringBuffer(String.valueOf(prefix)).append(canvas.message).append("%n%> ").toString();
            canvas.message = null;
            canvas.message = "Đang gửi";
            canvas.textPanel.setText(new StringBuffer(String.valueOf(canvas.transcript)).append("%c0%").append(canvas.message).append("%c%").toString());
            canvas.state = 3;
            canvas.startTime = System.currentTimeMillis();
            canvas.lastTime = canvas.startTime;
         } else if(canvas.keyAction == canvas.softKeyRight) {
            canvas.state = 2;
         } else if(canvas.contentHeight > canvas.viewHeight) {
            if(canvas.keyAction != 50 && canvas.keyAction != 1) {
               if(canvas.keyAction == 56 || canvas.keyAction == 6) {
                  canvas.heldKey = 6;
               }
            } else {
               canvas.heldKey = 1;
            }
         }
         break;
      case 6:
         canvas.handleDrag();
         if(canvas.keyAction == canvas.softKeyLeft) {
            canvas.appExiter.exit();
            canvas.midlet.notifyDestroyed();
         } else if(canvas.keyAction == canvas.softKeyRight) {
            canvas.state = 2;
         } else if(canvas.contentHeight > canvas.viewHeight) {
            if(canvas.keyAction != 50 && canvas.keyAction != 1) {
               if(canvas.keyAction == 56 || canvas.keyAction == 6) {
                  canvas.heldKey = 6;
               }
            } else {
               canvas.heldKey = 1;
            }
         }
         break;
      case 8:
         if(canvas.keyAction == canvas.softKeyLeft && canvas.rankIndex >= 0) {
            // The table takes two more lines for the title and the column header, so the view is
            // shorter than the text view.
            canvas.viewHeight = canvas.height - (canvas.lineHeight << 2) - 8;
            canvas.buildRanking();
            canvas.state = 9;
         } else if(canvas.keyAction == canvas.softKeyRight) {
            canvas.state = 2;
         }
         break;
      case 9:
         canvas.handleDrag();
         if(canvas.keyAction == 54 || canvas.keyAction == 5 || canvas.keyAction == 52 || canvas.keyAction == 2) {
            if(canvas.leaderboard.getCount() > 1) {
               if(canvas.keyAction == 54 || canvas.keyAction == 5) {
                  // Wraps in both directions; adding count before subtracting 1 keeps the result
                  // positive, so with 3 pages, page 0 goes back to page 2.
                  canvas.rankIndex = (canvas.rankIndex + 1) % canvas.leaderboard.getCount();
               } else if(canvas.keyAction == 52 || canvas.keyAction == 2) {
                  canvas.rankIndex = (canvas.rankIndex + canvas.leaderboard.getCount() - 1) % canvas.leaderboard.getCount();
               }

               canvas.highlightRow = -1;
               canvas.buildRanking();
               canvas.scrollOffset = 0;
            }
         } else if(canvas.keyAction == canvas.softKeyRight) {
            canvas.state = 2;
         } else if(canvas.contentHeight > canvas.viewHeight) {
            if(canvas.keyAction != 50 && canvas.keyAction != 1) {
               if(canvas.keyAction == 56 || canvas.keyAction == 6) {
                  canvas.heldKey = 6;
               }
            } else {
               canvas.heldKey = 1;
            }
         }
      }
      // Clearing the action here makes each key press or soft-key tap act once, even if no case
      // used it.
      canvas.keyAction = -1;
   }

   /**
    * Scrolling states advance the scroll animation. While sending, state 3 polls the worker,
    * settles on success, another round, error or timeout, and keeps the newest text line in view.
    */
   public static void updateFrame(ScoreCanvas canvas) {
      switch(canvas.state) {
      case 4:
         canvas.updateScroll();
         break;
      case 5:
         canvas.updateScroll();
         break;
      case 6:
         canvas.updateScroll();
         break;
      case 9:
         canvas.updateScroll();
         break;
      case 3:
         long previous = canvas.lastTime;
         canvas.lastTime = System.currentTimeMillis();
         long elapsed;
         // long pauses do not count toward the send timeout
         if((elapsed = canvas.lastTime - previous) >= 1000L) {
            canvas.startTime += elapsed;
         }

         String prefix;
         // Once the worker stops, the result decides the screen: finished with level 0 means done
         // and back; finished with another level offers the next send; not finished shows
         // SmsFeeStore.errorMessage.
         if(!canvas.scoreClient.isWorking()) {
            if(SmsFeeStore.finished) {
               if(canvas.scoreClient.getLevel(canvas.selectedSlot) == 0) {
                  prefix = canvas.transcript;
                  canvas.transcript = new StringBuffer(String.valueOf(prefix)).append("%c0%Đã gửi, quay lại game%c%").toString();
                  canvas.textPanel.setText(canvas.transcript);
                  canvas.transcript = null;
                  canvas.message = null;
                  canvas.layoutBackLabel();
               } else {
                  prefix = canvas.transcript;
                  canvas.transcript = new StringBuffer(String.valueOf(prefix)).append("Gửi thành công%n%> ").toString();
                  canvas.message = null;
                  canvas.message = new StringBuffer(String.valueOf(canvas.scoreClient.describeFee(canvas.selectedSlot))).append("Tiếp tục?").toString();
                  canvas.textPanel.setText(new StringBuffer(String.valueOf(canvas.transcript)).append("%c0%").append(canvas.message).append("%c%").toString());
                  canvas.layoutSendCancel();
               }
            } else {
               prefix = canvas.transcript;
               canvas.transcript = new StringBuffer(String.valueOf(prefix)).append("%c1%Kiểm tra lại cú pháp bên dưới（").append(SmsFeeStore.errorMessage).append("）%c%").toString();
               canvas.textPanel.setText(canvas.transcript);
               canvas.transcript = null;
               canvas.message = null;
               canvas.layoutBackLabel();
            }

            canvas.scoreClient.stopWorker();
         } else if(canvas.lastTime - canvas.startTime >= 30000L) {
            canvas.scoreClient.stopWorker();
            prefix = canvas.transcript;
            canvas.transcript = new StringBuffer(String.valueOf(prefix)).append("%c1%Kết nối gián đoạn, hãy kiểm tra mạng%c%").toString();
            canvas.textPanel.setText(canvas.transcript);
            canvas.transcript = null;
            canvas.message = null;
            canvas.layoutBackLabel();
         }

         canvas.contentHeight = canvas.textPanel.getTextHeight();
         if(canvas.contentHeight > canvas.viewHeight) {
            canvas.textPanel.setSize(canvas.width - 16, canvas.viewHeight);
            canvas.contentHeight = canvas.textPanel.getTextHeight();
         }

         // Pins the view to the bottom so the line just appended is visible; the value is 0 when
         // the text fits.
         canvas.scrollOffset = Math.max(0, canvas.contentHeight - canvas.viewHeight);
      }
   }
}
