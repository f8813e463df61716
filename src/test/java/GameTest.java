/*
 * Plays the game in the headless emulator through Phone: keys are tapped between frames, and
 * BallPuzzleCanvas and TitleScreen fields are read or set by reflection. Most tests take a
 * survival game waiting for input and lay a board with Phone.setBoard. They then shift clocks or
 * counters inside onFrame, so each change lands on the event thread between frames. The running
 * game, its board and the static fields carry over from one test to the next, so each test sets up
 * the state it checks.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.Test;

import org.microemu.MIDletBridge;

/**
 * The game: the mode picker, the trial's story notice, survival play, its stages and end, and the
 * pause menu.
 */
public class GameTest {
   /**
    * Number.intValue lets one reader serve the byte, int and long fields of the game.
    */
   private static int gameInt(String name) {
      return Phone.getInt(Phone.game(), name);
   }

   /**
    * The stuck board with a move: sliding row 2 one cell right makes a column of three 6s at
    * column 1.
    */
   static byte[][] oneMoveBoard() {
      byte[][] board = Phone.stuckBoard();
      // The stuck value at (2,0) is (3*2+0)%9 = 6; these two cells were 4 and 1, and the slide
      // puts that 6 between them.
      board[1][1] = 6;
      board[3][1] = 6;
      return board;
   }

   @Test
   public void modePickerMovesLoadsEveryImageAndStartsSurvivalAtStageOne() {
      Phone.menu(0);
      // The select key still held when the picker opens does not choose a mode.
      Phone.press(Phone.SELECT);
      // Several game frames run with select still down; the checks below show it picked nothing.
      Phone.waitUntil(() -> Phone.game() != null && gameInt("tick") > 2);
      Phone.release(Phone.SELECT);
      BallPuzzleCanvas game = Phone.game();
      assertEquals(-1, BallPuzzleCanvas.mode);
      assertEquals(-1, gameInt("loadIndex"));
      Phone.gameTap(Phone.DOWN);
      assertEquals(1, gameInt("cursorY"));
      Phone.gameTap(Phone.UP);
      assertEquals(0, gameInt("cursorY"));
      // UP from entry 0 lands on entry 1, so the cursor wraps at the top.
      Phone.gameTap(Phone.UP);
      assertEquals(1, gameInt("cursorY"));
      Phone.tap(Phone.SELECT);
      Phone.waitUntil(() -> BallPuzzleCanvas.mode == 1);
      // Lets the frame that set mode 1 finish before the image arrays are read.
      Phone.onFrame(() -> {
      });
      for(String sheet : new String[]{"images", "survivalImages", "frameImages", "timeBarImages", "shutterImages"}) {
         for(Image image : (Image[]) Phone.get(game, sheet)) {
            assertNotNull(sheet, image);
         }
      }
      assertEquals(1, gameInt("stage"));
      assertEquals(0, BallPuzzleCanvas.score);
      // state 1 is the one that Phone.survival and setBoard treat as waiting for input.
      Phone.waitUntil(() -> BallPuzzleCanvas.state == 1);
   }

   @Test
   public void storyShowsTheTrialNoticeAndReturnsToTheTitle() {
      Phone.modePicker();
      Phone.tap(Phone.SELECT);
      // Picker entry 0 is the story, mode 0; select on its notice leaves for the title.
      Phone.waitUntil(() -> BallPuzzleCanvas.mode == 0);
      Phone.gameTap(Phone.SELECT);
      Phone.waitUntil(() -> Phone.title() != null);
      assertEquals(1, Phone.getInt(Phone.title(), "state"));
   }

   @Test
   public void aMoveThatMakesAGroupScoresAndRefillsAndOneThatDoesNotSlidesBack() {
      byte[][] stuck = Phone.stuckBoard();
      Phone.setBoard(Phone.copy(stuck), 0, 2);
      Phone.slide(Phone.RIGHT);
      Phone.waitUntil(() -> BallPuzzleCanvas.state == 1);
      // No group formed, so the row slid back: the board equals stuck, of which setBoard got only
      // a copy, and nothing scored.
      assertArrayEquals(stuck, BallPuzzleCanvas.board);
      assertEquals(0, BallPuzzleCanvas.score);
      Phone.setBoard(oneMoveBoard(), 2, 0);
      // Three plain balls score 3 * 30 = 90; slide adds pendingScore, so points not yet moved into
      // score still count.
      assertEquals(90, Phone.slide(Phone.RIGHT));
      // Right after the drop, the grouped cell at (2,1) is a hole, -1, until the refill.
      assertEquals(-1, BallPuzzleCanvas.board[2][1]);
      Phone.waitUntil(() -> BallPuzzleCanvas.state == 1);
      for(byte[] row : BallPuzzleCanvas.board) {
         for(byte cell : row) {
            assertTrue(cell >= 0);
         }
      }
      assertTrue(gameInt("clearedCount") >= 3);
      // pendingScore drains into score over frames; once it is 0, the 90 has landed.
      Phone.waitUntil(() -> BallPuzzleCanvas.pendingScore == 0);
      assertTrue(BallPuzzleCanvas.score >= 90);
   }

   @Test
   public void aLockArrivesOnTimeAndItsRowOnlyWiggles() {
      BallPuzzleCanvas game = Phone.survival();
      Phone.setBoard(Phone.stuckBoard(), 0, 0);
      // Backdating lastSpawnTime past spawnInterval makes a lock due on the next frame.
      Phone.onFrame(() -> Phone.set(game, "lastSpawnTime", System.currentTimeMillis() - gameInt("spawnInterval") - 1));
      int[] lock = new int[2];
      Phone.waitUntil(() -> {
         for(int row = 0; row < 6; row++) {
            for(int col = 0; col < 6; col++) {
               // A tens digit of 2, values 20 to 29, marks a locked ball, as 26 does in RulesTest.
               if(BallPuzzleCanvas.board[row][col] / 10 == 2) {
                  lock[0] = row;
                  lock[1] = col;
                  return true;
               }
            }
         }
         return false;
      });
      byte[][] locked = Phone.copy(BallPuzzleCanvas.board);
      Phone.onFrame(() -> {
         Phone.set(game, "cursorY", (byte) lock[0]);
         Phone.set(game, "cursorX", (byte) lock[1]);
      });
      Phone.gameTap(Phone.SELECT);
      for(int step = 0; step < 4; step++) {
         Phone.tap(Phone.RIGHT);
         // Four pushes right would move a free row one cell; the locked row's offset never passes
         // 6.
         assertTrue(gameInt("dragOffsetX") <= 6);
      }
      Phone.tap(Phone.SELECT);
      Phone.waitUntil(() -> BallPuzzleCanvas.state == 1);
      assertArrayEquals(locked, BallPuzzleCanvas.board);
   }

   /**
    * A lock that falls due while a cleared line waits for its refill: only locked balls and holes
    * are left, so nothing is locked; and with sound on, a player that the phone could not create
    * only stays silent.
    */
   @Test
   public void aLockDueOverHolesLocksNothingAndAMissingPlayerStaysSilent() {
      BallPuzzleCanvas game = Phone.survival();
      byte[][] board = Phone.stuckBoard();
      for(int row = 0; row < 6; row++) {
         for(int col = 0; col < 6; col++) {
            // Row 3 turns to holes and every other cell to its locked value, the stuck value plus
            // 20.
            board[row][col] = (byte)(row == 3 ? -1 : board[row][col] + 20);
         }
      }
      Phone.setBoard(Phone.copy(board), 0, 0);
      Player player = BallPuzzleCanvas.players[0];
      boolean soundOff = BallPuzzleCanvas.soundOff;
      long due = System.currentTimeMillis() - gameInt("spawnInterval") - 1;
      Phone.onFrame(() -> {
         BallPuzzleCanvas.players[0] = null;
         BallPuzzleCanvas.soundOff = false;
         Phone.set(game, "lastSpawnTime", due);
      });
      try {
         // A new lastSpawnTime shows the due lock was handled; the effects list must then empty
         // before the board is compared.
         Phone.waitUntil(() -> ((Long) Phone.get(game, "lastSpawnTime")) != due);
         Phone.waitUntil(() -> ((Vector) Phone.get(game, "effects")).isEmpty());
      } finally {
         BallPuzzleCanvas.players[0] = player;
         BallPuzzleCanvas.soundOff = soundOff;
      }
      assertArrayEquals(board, BallPuzzleCanvas.board);
   }

   @Test
   public void reachingTheTargetGoesToTheNextStageWithANewBoardAndALargerTarget() {
      BallPuzzleCanvas game = Phone.survival();
      Phone.setBoard(Phone.stuckBoard(), 0, 0);
      int target = gameInt("targetCount");
      int stage = gameInt("stage");
      // Reaching the stage's target count makes the game change stage, state 7.
      Phone.onFrame(() -> Phone.set(game, "clearedCount", target));
      Phone.waitUntil(() -> BallPuzzleCanvas.state == 7);
      assertEquals(stage + 1, gameInt("stage"));
      Phone.waitUntil(() -> gameInt("transitionTick") > 25);
      // Jumps transitionTick to 95, as Phone.survival does, so the stage change ends without
      // waiting.
      Phone.onFrame(() -> Phone.set(game, "transitionTick", 95));
      Phone.waitUntil(() -> BallPuzzleCanvas.state == 1);
      assertFalse(java.util.Arrays.deepEquals(Phone.stuckBoard(), BallPuzzleCanvas.board));
      assertTrue(gameInt("targetCount") > target);
      assertEquals(0, gameInt("clearedCount"));
   }

   @Test
   public void aStuckBoardEndsTheGameAndAPlacingScoreIsNamedAndKept() {
      BallPuzzleCanvas game = Phone.survival();
      Phone.setBoard(Phone.stuckBoard(), 0, 0);
      int stage = gameInt("stage");
      Phone.onFrame(() -> {
         BallPuzzleCanvas.score = 999990;
         // Backdating by seven tenths of spawnInterval starts the move search, as in RulesTest;
         // the stuck board has no move, so the game ends in state 8.
         Phone.set(game, "lastSpawnTime", System.currentTimeMillis() - gameInt("spawnInterval") * 7 / 10);
      });
      Phone.waitUntil(() -> BallPuzzleCanvas.state == 8);
      Phone.waitUntil(() -> Phone.title() != null);
      TitleScreen title = Phone.title();
      // highlightIndex is the rank that the new score took.
      int rank = TitleScreen.highlightIndex;
      assertEquals(15, Phone.getInt(title, "state"));
      assertEquals(999990, MainCanvas.highScores[rank]);
      assertEquals(stage, MainCanvas.highScoreStages[rank]);
      Phone.waitUntil(() -> Phone.get(title, "nameChars") != null);
      char[] name = (char[]) Phone.get(title, "nameChars");
      int[] keys = {Phone.DOWN, Phone.UP, Phone.UP, Phone.RIGHT, Phone.DOWN};
      // DOWN from A wraps to Z, UP goes back to A and on to B, RIGHT moves to the second letter,
      // and DOWN there gives Z.
      String[] names = {"ZAA", "AAA", "BAA", "BAA", "BZA"};
      for(int step = 0; step < keys.length; step++) {
         Phone.waitUntil(() -> Phone.getInt(title, "inputCooldown") < 0);
         Phone.tap(keys[step]);
         assertEquals(names[step], new String(name));
      }
      Phone.tap(Phone.SELECT);
      assertEquals(14, Phone.getInt(title, "state"));
      assertEquals("BZA", MainCanvas.highScoreNames[rank]);
      Phone.onFrame(() -> {
         MainCanvas.highScoreNames[rank] = "AAA";
         MainCanvas.highScores[rank] = 0;
         // The constructor reloads the scores from the record store, so the cleared entry comes
         // back only if saving kept it.
         new MainCanvas();
      });
      assertEquals("BZA", MainCanvas.highScoreNames[rank]);
      assertEquals(999990, MainCanvas.highScores[rank]);
   }

   @Test
   public void pauseMenuContinuesSwitchesSoundAndReturnsToTheTitle() {
      Phone.survival();
      Phone.tap(Phone.SOFT_LEFT);
      // mode 99 is the pause menu; its first entry, continue, returns to mode 1.
      assertEquals(99, BallPuzzleCanvas.mode);
      Phone.gameTap(Phone.SELECT);
      assertEquals(1, BallPuzzleCanvas.mode);
      // pauseApp sets MainCanvas.paused, which reopens the pause menu.
      MIDletBridge.getMIDletAccess(Phone.midlet).pauseApp();
      Phone.waitUntil(() -> BallPuzzleCanvas.mode == 99);
      Phone.gameTap(Phone.SELECT);
      Phone.gameTap(Phone.LEFT);
      assertEquals(1, BallPuzzleCanvas.mode);
      Phone.gameTap(Phone.SOFT_LEFT);
      Phone.gameTap(Phone.DOWN);
      boolean before = BallPuzzleCanvas.soundOff;
      // The second entry switches soundOff; the third returns to the title.
      Phone.gameTap(Phone.SELECT);
      assertEquals(!before, BallPuzzleCanvas.soundOff);
      Phone.gameTap(Phone.DOWN);
      Phone.gameTap(Phone.SELECT);
      Phone.waitUntil(() -> Phone.title() != null);
      Phone.onFrame(() -> {
         BallPuzzleCanvas.soundOff = before;
         // Resetting soundOff and then reloading through a new MainCanvas shows that the switch
         // was saved to the store.
         new MainCanvas();
      });
      assertEquals(!before, BallPuzzleCanvas.soundOff);
   }
}
