import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs SyraMatrix under MicroEmulator's headless device in this JVM, presses keys the way the
 * device sends them and reads the game's fields.
 */
public class Phone {
   public static final int UP = -1;
   public static final int DOWN = -2;
   public static final int LEFT = -3;
   public static final int RIGHT = -4;
   public static final int SELECT = -5;
   public static final int SOFT_LEFT = -6;
   public static final int SOFT_RIGHT = -7;
   public static SyraMatrix midlet;
   public static MainCanvas canvas;

   /**
    * Starts the MIDlet, unless it is running, and waits for its canvas.
    */
   public static void start() {
      if(midlet != null && MIDletBridge.getCurrentMIDlet() == midlet && get(canvas, "loop") != null) {
         return;
      }
      Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "SyraMatrix"});
      waitUntil(() -> MIDletBridge.getCurrentMIDlet() instanceof SyraMatrix
            && Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() instanceof MainCanvas);
      midlet = (SyraMatrix) MIDletBridge.getCurrentMIDlet();
      canvas = (MainCanvas) Display.getDisplay(midlet).getCurrent();
   }

   private static DisplayAccess device() {
      return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
   }

   /**
    * Presses and releases a key between two frames, then waits until a frame has read it.
    */
   public static void tap(int key) {
      device().keyPressed(key);
      device().keyReleased(key);
      onFrame(() -> {
      });
      waitUntil(() -> MainCanvas.keyStates == 0);
   }

   /**
    * Taps the key once the game takes input again.
    */
   public static void gameTap(int key) {
      waitUntil(() -> getInt(game(), "inputDelay") < 0);
      tap(key);
   }

   public static void press(int key) {
      device().keyPressed(key);
   }

   public static void release(int key) {
      device().keyReleased(key);
      onFrame(() -> {
      });
      waitUntil(() -> MainCanvas.keyStates == 0);
   }

   /**
    * Runs the action on the event thread between two frames and waits for it.
    */
   public static void onFrame(Runnable action) {
      final boolean[] done = new boolean[1];
      Display.getDisplay(midlet).callSerially(() -> {
         action.run();
         done[0] = true;
      });
      waitUntil(() -> done[0]);
   }

   public static void waitUntil(BooleanSupplier condition) {
      long end = System.currentTimeMillis() + 60000;
      while(!condition.getAsBoolean()) {
         if(System.currentTimeMillis() > end) {
            throw new AssertionError("timed out");
         }
         try {
            Thread.sleep(5);
         } catch(InterruptedException e) {
            throw new AssertionError(e);
         }
      }
   }

   /**
    * The title's main menu with the given entry in the centre.
    */
   public static TitleScreen menu(int entry) {
      start();
      if(title() == null) {
         onFrame(() -> BallPuzzleCanvas.running = false);
         waitUntil(() -> title() != null);
      }
      onFrame(() -> {
         TitleScreen.highlightIndex = -1;
         set(title(), "state", (byte) 4);
         set(title(), "menuIndex", entry);
      });
      return title();
   }

   /**
    * The mode picker, reached from the main menu's first entry.
    */
   public static BallPuzzleCanvas modePicker() {
      menu(0);
      tap(SELECT);
      waitUntil(() -> game() != null);
      return game();
   }

   /**
    * A survival game waiting for input. A running one is reused; else one is started from the
    * mode picker, with the stage-change animation skipped.
    */
   public static BallPuzzleCanvas survival() {
      start();
      if(game() == null || BallPuzzleCanvas.mode != 1 || BallPuzzleCanvas.state != 1) {
         modePicker();
         tap(DOWN);
         tap(SELECT);
         waitUntil(() -> BallPuzzleCanvas.mode == 1);
         onFrame(() -> set(game(), "transitionTick", 95));
         waitUntil(() -> BallPuzzleCanvas.state == 1);
      }
      return game();
   }

   /**
    * Stuck: no two balls of a colour touch, stand one apart in a line or end a line together.
    */
   public static byte[][] stuckBoard() {
      byte[][] board = new byte[6][6];
      for(int row = 0; row < 6; row++) {
         for(int col = 0; col < 6; col++) {
            board[row][col] = (byte)((3 * row + col) % 9);
         }
      }
      return board;
   }

   /**
    * Puts the board on the running survival game, the cursor on (row, col), with the score, timers
    * and effects fresh.
    */
   public static void setBoard(byte[][] board, int row, int col) {
      BallPuzzleCanvas game = survival();
      onFrame(() -> {
         boolean big = false;
         for(int r = 0; r < 6; r++) {
            for(int c = 0; c < 6; c++) {
               big |= board[r][c] >= 60;
            }
         }
         BallPuzzleCanvas.board = board;
         BallPuzzleCanvas.state = 1;
         BallPuzzleCanvas.score = 0;
         BallPuzzleCanvas.pendingScore = 0;
         set(game, "bigBallActive", big);
         set(game, "lockMaskReady", false);
         set(game, "cursorX", (byte) col);
         set(game, "cursorY", (byte) row);
         set(game, "combo", (byte) 0);
         set(game, "clearedCount", 0);
         set(game, "hintCell", (byte) -100);
         set(game, "effects", new java.util.Vector());
         set(game, "lastSpawnTime", System.currentTimeMillis());
      });
   }

   /**
    * Grabs the ball under the cursor, pushes its line one cell with four taps of key and drops
    * it. Returns the points that the drop scored.
    */
   public static int slide(int key) {
      gameTap(SELECT);
      for(int step = 0; step < 4; step++) {
         tap(key);
      }
      tap(SELECT);
      final int[] points = new int[1];
      onFrame(() -> points[0] = BallPuzzleCanvas.score + BallPuzzleCanvas.pendingScore);
      return points[0];
   }

   public static byte[][] copy(byte[][] board) {
      byte[][] copy = new byte[6][];
      for(int row = 0; row < 6; row++) {
         copy[row] = board[row].clone();
      }
      return copy;
   }

   public static TitleScreen title() {
      return (TitleScreen) get(canvas, "title");
   }

   public static BallPuzzleCanvas game() {
      return (BallPuzzleCanvas) get(canvas, "game");
   }

   public static Object get(Object owner, String name) {
      try {
         return field(owner, name).get(owner);
      } catch(ReflectiveOperationException e) {
         throw new AssertionError(e);
      }
   }

   public static int getInt(Object owner, String name) {
      return ((Number) get(owner, name)).intValue();
   }

   public static void set(Object owner, String name, Object value) {
      try {
         field(owner, name).set(owner, value);
      } catch(ReflectiveOperationException e) {
         throw new AssertionError(e);
      }
   }

   private static Field field(Object owner, String name) throws NoSuchFieldException {
      Class type = owner instanceof Class ? (Class) owner : owner.getClass();
      Field field = type.getDeclaredField(name);
      field.setAccessible(true);
      return field;
   }
}
