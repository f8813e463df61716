import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Test;

/**
 * The rules that survival play rests on, through moves in a running game. Each board starts from
 * the stuck one, so only the groups set up here form.
 */
public class RulesTest {
   private static void putBigBall(byte[][] board, int row, int col, int color) {
      board[row][col] = (byte)(60 + color);
      board[row][col + 1] = (byte)(70 + color);
      board[row + 1][col] = (byte)(80 + color);
      board[row + 1][col + 1] = (byte)(90 + color);
   }

   /**
    * Sliding row 2 one cell right makes two columns of three: 6s at column 1, then 0s at column 2.
    */
   private static byte[][] twoGroupBoard() {
      byte[][] board = GameTest.oneMoveBoard();
      board[1][2] = 0;
      board[3][2] = 0;
      board[2][1] = 0;
      return board;
   }

   private static int bigBallsIn(String board) {
      int count = 0;
      for(byte[] row : (byte[][]) Phone.get(Phone.game(), board)) {
         for(byte cell : row) {
            if(cell / 10 == 6) {
               count++;
            }
         }
      }
      return count;
   }

   @Test
   public void groupPointsFollowTheBallKindsRainbowAndCombo() {
      Phone.setBoard(GameTest.oneMoveBoard(), 2, 0);
      assertEquals("three plain", 3 * 30, Phone.slide(Phone.RIGHT));
      byte[][] board = GameTest.oneMoveBoard();
      board[3][1] = 26;
      Phone.setBoard(board, 2, 0);
      assertEquals("one locked", 3 * 70, Phone.slide(Phone.RIGHT));
      board = Phone.stuckBoard();
      putBigBall(board, 0, 3, 0);
      board[2][3] = 0;
      board[3][2] = 0;
      Phone.setBoard(board, 3, 2);
      assertEquals("big ball and two plain", 3 * 50, Phone.slide(Phone.RIGHT));
      board = Phone.stuckBoard();
      board[1][1] = 8;
      board[2][0] = 8;
      board[3][1] = 8;
      Phone.setBoard(board, 2, 0);
      assertEquals("three rainbow", 3 * 30 + 100, Phone.slide(Phone.RIGHT));
      Phone.setBoard(twoGroupBoard(), 2, 0);
      assertEquals("two groups", 90 + 2 * 90, Phone.slide(Phone.RIGHT));
   }

   @Test
   public void aBombClearsItsSquareButNoBigBallCell() {
      byte[][] board = GameTest.oneMoveBoard();
      board[1][1] = 16;
      putBigBall(board, 0, 2, 0);
      Phone.setBoard(board, 2, 0);
      assertEquals(3 * 20, Phone.slide(Phone.RIGHT));
      for(int row = 0; row < 3; row++) {
         for(int col = 0; col < 2; col++) {
            assertEquals(-1, BallPuzzleCanvas.board[row][col]);
         }
      }
      assertEquals(-1, BallPuzzleCanvas.board[2][2]);
      assertEquals(60, BallPuzzleCanvas.board[0][2]);
      assertEquals(80, BallPuzzleCanvas.board[1][2]);
   }

   @Test
   public void theRefillMakesABigBallOnlyWhenNoneIsActive() throws Exception {
      Random random = (Random) Phone.get(MainCanvas.class, "random");
      // Every draw from 0 to 100 gives 50: no bombs, and the big-ball draw always passes.
      Phone.set(MainCanvas.class, "random", new Random() {
         public int nextInt(int bound) {
            return bound == 101 ? 50 : super.nextInt(bound);
         }
      });
      try {
         Phone.setBoard(twoGroupBoard(), 2, 0);
         Phone.slide(Phone.RIGHT);
         assertEquals(1, bigBallsIn("workBoard"));
         byte[][] board = twoGroupBoard();
         putBigBall(board, 4, 4, 0);
         Phone.setBoard(board, 2, 0);
         Phone.slide(Phone.RIGHT);
         assertEquals(0, bigBallsIn("workBoard"));
      } finally {
         Phone.set(MainCanvas.class, "random", random);
      }
   }

   @Test
   public void theMoveSearchFindsEachKindOfMove() {
      BallPuzzleCanvas game = Phone.survival();
      byte[][][] boards = {Phone.stuckBoard(), Phone.stuckBoard(), Phone.stuckBoard()};
      // two touching 8s with an 8 in the row above
      boards[0][2][3] = 8;
      // 7s one apart in row 2, and a 7 in the column between them
      boards[1][2][3] = 7;
      boards[1][4][2] = 7;
      // column 0 ends in 0s, and a 0 in the next column
      boards[2][5][0] = 0;
      boards[2][1][1] = 0;
      for(byte[][] board : boards) {
         Phone.setBoard(board, 0, 0);
         Phone.onFrame(() -> Phone.set(game, "lastSpawnTime", System.currentTimeMillis() - Phone.getInt(game, "spawnInterval") * 7 / 10));
         Phone.waitUntil(() -> Phone.getInt(game, "hintCell") != -100);
         assertNotEquals(-1, Phone.getInt(game, "hintCell"));
         assertEquals(1, BallPuzzleCanvas.state);
      }
   }

   @Test
   public void aBigBallBouncesBackFromTheEdge() {
      byte[][] board = Phone.stuckBoard();
      putBigBall(board, 0, 4, 0);
      Phone.setBoard(board, 0, 4);
      Phone.gameTap(Phone.SELECT);
      Phone.tap(Phone.RIGHT);
      assertEquals(-6, Phone.getInt(Phone.game(), "dragOffsetX"));
   }
}
