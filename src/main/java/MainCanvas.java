import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The full-screen canvas that runs the game. A thread paints about 12 frames a second; each frame
 * runs the title, or the game once the title's menu has started one, and switches between the two
 * when the running one ends. It also holds the held keys, the hall of fame and the drawing helpers
 * that both screens share.
 */
public class MainCanvas extends Canvas implements Runnable {
   public static final int FONT_HEIGHT = Font.getDefaultFont().getHeight();
   /**
    * A bit for each held key: the game actions and soft keys in bits 0-6, '1' to '9' in bits 8-16,
    * '0' in 17, '*' in 18 and '#' in 19.
    */
   public static int keyStates;
   /**
    * Set when the phone hides the game; BallPuzzleCanvas then opens its pause menu.
    */
   public static boolean paused;
   public static int[] highScores = new int[8];
   public static String[] highScoreNames = new String[8];
   public static int[] highScoreStages = new int[8];
   private static final String SCORE_STORE = "scores";
   private static final int UP = 1;
   private static final int DOWN = 2;
   private static final int LEFT = 4;
   private static final int RIGHT = 8;
   private static final int FIRE = 16;
   private static final int SOFT_LEFT = 32;
   private static final int SOFT_RIGHT = 64;
   private static Random random = new Random();
   /**
    * Keys released since the last frame. Their bits leave keyStates only after the next frame, so
    * a tap shorter than a frame still counts once.
    */
   private int releasedKeys;
   private volatile Thread loop;
   private TitleScreen title;
   private BallPuzzleCanvas game;

   public MainCanvas() {
      setFullScreenMode(true);
      loadScores();
      title = new TitleScreen();
   }

   public void start() {
      loop = new Thread(this);
      loop.start();
   }

   public void stop() {
      loop = null;
   }

   public void run() {
      while(loop == Thread.currentThread()) {
         repaint();
         serviceRepaints();
         try {
            Thread.sleep(80);
         } catch(InterruptedException e) {
         }
      }
   }

   /**
    * Runs one frame of the title or the game. When one ends the other starts, with the held keys
    * cleared so the key that closed one screen does not act on the next.
    */
   protected void paint(Graphics g) {
      g.setClip(0, 0, getWidth(), getHeight());
      if(title != null) {
         title.renderFrame(g);
         if(!title.running) {
            title = null;
            game = new BallPuzzleCanvas();
            keyStates = 0;
         }
      } else {
         game.paint(g);
         if(!BallPuzzleCanvas.running) {
            game = null;
            title = new TitleScreen();
            keyStates = 0;
         }
      }
      // The screens draw 176x208; the rest of a taller screen stays black.
      g.setClip(0, 0, getWidth(), getHeight());
      g.setColor(0);
      g.fillRect(0, 208, getWidth(), getHeight() - 208);
      // The game has seen paused by now; left set, its pause menu would reopen after "continue".
      paused = false;
      keyStates &= ~releasedKeys;
      releasedKeys = 0;
   }

   protected void hideNotify() {
      paused = true;
   }

   protected void keyPressed(int keyCode) {
      keyStates |= keyBit(keyCode);
      releasedKeys &= ~keyBit(keyCode);
   }

   protected void keyReleased(int keyCode) {
      releasedKeys |= keyBit(keyCode);
   }

   private int keyBit(int keyCode) {
      if(keyCode >= '1' && keyCode <= '9') {
         return 1 << keyCode - '1' + 8;
      }
      if(keyCode == '0') {
         return 0x20000;
      }
      if(keyCode == '*') {
         return 0x40000;
      }
      if(keyCode == '#') {
         return 0x80000;
      }
      if(keyCode == -6) {
         return SOFT_LEFT;
      }
      if(keyCode == -7) {
         return SOFT_RIGHT;
      }
      try {
         switch(getGameAction(keyCode)) {
            case Canvas.UP:
               return UP;
            case Canvas.DOWN:
               return DOWN;
            case Canvas.LEFT:
               return LEFT;
            case Canvas.RIGHT:
               return RIGHT;
            case Canvas.FIRE:
               return FIRE;
            default:
               return 0;
         }
      } catch(IllegalArgumentException e) {
         return 0;
      }
   }

   // The number keys 2, 8, 4, 6 and 5 act as the arrows and select.
   public static boolean isUpHeld() {
      return (keyStates & (UP | 1 << 9)) != 0;
   }

   public static boolean isDownHeld() {
      return (keyStates & (DOWN | 1 << 15)) != 0;
   }

   public static boolean isLeftHeld() {
      return (keyStates & (LEFT | 1 << 11)) != 0;
   }

   public static boolean isRightHeld() {
      return (keyStates & (RIGHT | 1 << 13)) != 0;
   }

   public static boolean isActionHeld() {
      return (keyStates & (FIRE | 1 << 12)) != 0;
   }

   public static boolean isSoftLeftPressed() {
      return (keyStates & SOFT_LEFT) != 0;
   }

   public static boolean isSoftRightPressed() {
      return (keyStates & SOFT_RIGHT) != 0;
   }

   /**
    * A random int from min to max, both included.
    */
   public static int randomInt(int min, int max) {
      return min + random.nextInt(max - min + 1);
   }

   public static void clearScreen(Graphics g) {
      g.setClip(0, 0, 176, 208);
      g.setColor(0);
      g.fillRect(0, 0, 176, 208);
   }

   /**
    * Draws the width x height region at (srcX, srcY) of image at (x, y). The clip stays set to
    * that region.
    */
   public static void drawImageClipped(Graphics g, Image image, int x, int y, int srcX, int srcY, int width, int height) {
      g.setClip(x, y, width, height);
      g.drawImage(image, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
   }

   /**
    * The label of the left soft key, which selects on the screens that draw it.
    */
   public static void drawConfirmButton(Graphics g) {
      g.setClip(0, 0, 176, 208);
      g.setColor(16777215);
      g.drawString("\u786e\u5b9a", 4, 207, Graphics.BOTTOM | Graphics.LEFT);
   }

   /**
    * The label of the right soft key, which closes the screens that draw it.
    */
   public static void drawBackButton(Graphics g) {
      g.setClip(0, 0, 176, 208);
      g.setColor(16777215);
      g.drawString("\u8fd4\u56de", 172, 207, Graphics.BOTTOM | Graphics.RIGHT);
   }

   /**
    * Reads the hall of fame and the sound setting from the record store; with no store yet the
    * names are "AAA" and the scores 0.
    */
   private static void loadScores() {
      for(int rank = 0; rank < 8; rank++) {
         highScoreNames[rank] = "AAA";
         highScores[rank] = 0;
         highScoreStages[rank] = 0;
      }
      try {
         RecordStore store = RecordStore.openRecordStore(SCORE_STORE, true);
         if(store.getNumRecords() > 0) {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
            for(int rank = 0; rank < 8; rank++) {
               highScoreNames[rank] = in.readUTF();
               highScores[rank] = in.readInt();
               highScoreStages[rank] = in.readInt();
            }
            BallPuzzleCanvas.soundOff = in.readBoolean();
         }
         store.closeRecordStore();
      } catch(Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Writes the hall of fame and BallPuzzleCanvas.soundOff to the record store.
    */
   public static void saveScores() {
      try {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(bytes);
         for(int rank = 0; rank < 8; rank++) {
            out.writeUTF(highScoreNames[rank]);
            out.writeInt(highScores[rank]);
            out.writeInt(highScoreStages[rank]);
         }
         out.writeBoolean(BallPuzzleCanvas.soundOff);
         byte[] record = bytes.toByteArray();
         RecordStore store = RecordStore.openRecordStore(SCORE_STORE, true);
         if(store.getNumRecords() > 0) {
            store.setRecord(1, record, 0, record.length);
         } else {
            store.addRecord(record, 0, record.length);
         }
         store.closeRecordStore();
      } catch(Exception e) {
         e.printStackTrace();
      }
   }
}
