/*
 * Runs a 6x6 ball-sliding puzzle: the player pushes a whole row or column around with wrap-around,
 * and any four-way connected group of three or more same-colored balls clears, scores and is
 * refilled from above. paint drives each frame and dispatches on mode to the mode-select and
 * loading screen, the survival loop or the pause menu. updateSurvival and updateStory switch on
 * state through select, drag, snap-back, clear, fall and the stage and game-over transitions. Each
 * cell holds kind * 10 + color. Moves are tried on workBoard, where floodMatch clears groups,
 * refillBoard stages new balls, and fallDistances drives drawFalling until the settled board is
 * checked again. Timers on lastSpawnTime and lastHintTime lock random balls and look for a
 * possible move, and finding none ends the game.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public class BallPuzzleCanvas {
   private final byte[] defaultOrder;
   /**
    * Idle animation frames indexed by a ball's frameStep (0-8), so the sprite column swings 0, 1,
    * 2 and back.
    */
   private final byte[] ballFrames;
   private final int defaultColorCount;
   public static final byte STATE_18 = 18;
   public static final byte STATE_20 = 20;
   public static final byte STATE_21 = 21;
   public static final byte STATE_19 = 19;
   public static final byte STATE_22 = 22;
   private int frameCount;
   /**
    * Blink eye frames: drawBalls picks the row from (blinkTimer - 150) / 10 and the column from
    * its units digit, reading row 1 backwards for the 170s.
    */
   private final byte[][] eyeDirections;
   public static final byte STATE_ENDING = 9;
   public static final byte STATE_CLEAR = 5;
   public static final byte STATE_FALL = 6;
   public static final byte STATE_GAME_OVER = 8;
   /**
    * Value stored in mode while the pause menu is up; paint compares mode against it to draw the
    * menu and to avoid opening the menu twice.
    */
   private final byte pauseMode;
   public static final byte STATE_DRAG = 2;
   public static final byte STATE_RESOLVE = 3;
   public static final byte STATE_SELECT = 1;
   public static final byte STATE_SNAP_BACK = 4;
   public static final byte STATE_STAGE_CLEAR = 7;
   public static final byte STATE_NONE = 0;
   /**
    * Drag cursor frames: drawCursor moves cursorFrame up to index 3 while dragging and back to 0
    * during snap back.
    */
   private final byte[] dragCursorFrames;
   /**
    * Seven-step pulse played by the selection cursor in STATE_SELECT; drawCursor wraps cursorFrame
    * at 7.
    */
   private final byte[] cursorFrames;
   /**
    * The img fields are slot numbers in images, which the loader fills from /res/N.png with N
    * equal to the slot.
    */
   private final byte imgLockAppear;
   private final byte imgBorderTile;
   private final byte imgDitherDot;
   private final byte imgBigBalls;
   private final byte imgBalls;
   private final byte imgBombOverlay;
   private final byte imgBigBurst;
   private final byte imgBurst;
   private final byte imgComboDigits;
   private final byte imgEyes;
   private final byte imgCursor;
   private final byte imgLockGlow;
   /**
    * The storyImg fields index storyImages, filled from /res/rN.png where N is the slot.
    */
   private final byte storyImgScrollArrows;
   private final byte storyImgLevelIcons;
   private final byte storyImgItemIcons;
   private final byte storyImgItemLabel;
   private final byte storyImgItemDigits;
   private final byte storyImgProgressBar;
   private final byte storyImgPanelRight;
   private final byte storyImgMap;
   private final byte storyImgCurtain;
   private final byte storyImgHorizontalBar;
   private final byte storyImgVerticalBar;
   private final byte storyImgMapCursor;
   private final byte storyImgScoreDigits;
   private final byte storyImgPanelLeft;
   private final byte storyImgMagicCircle;
   private final byte storyImgDialogBox;
   /**
    * The survImg fields index survivalImages, filled from /res/sN.png where N is the slot.
    */
   private final byte survImgCorners;
   private final byte survImgProgressBar;
   private final byte survImgProgressFrame;
   private final byte survImgTimeBar;
   private final byte survImgHourglass;
   private final byte survImgScoreDigits;
   private final byte survImgStageDigits;
   private final byte survImgStagePlate;
   private final byte imgUnlock;
   /**
    * Level type from initMapNodes that gets no starting locks; initStage gives it a target of 60
    * balls and a 20-second lock interval.
    */
   private final int plainLevelType;
   /**
    * Glow frame sequence for locked balls; glowFrame cycles through these eight entries.
    */
   private final byte[] lockGlowFrames;
   public static final int MAX_STAGE = 20;
   /**
    * mode holds one of these four values or pauseMode; MODE_SELECT shows the menu, and after
    * loading mode becomes the chosen menu row (0 story, 1 survival).
    */
   private static final byte MODE_SELECT = -1;
   private static final byte MODE_ENDLESS = 2;
   private static final byte MODE_STORY = 0;
   private static final byte MODE_SURVIVAL = 1;
   public static final byte STATE_STORY = 16;
   public static final byte STATE_17 = 17;
   public static final byte STATE_MAP = 11;
   public static final byte STATE_STAGE_INTRO = 12;
   public static final byte STATE_DIALOGUE = 14;
   public static final byte STATE_ITEM = 15;
   private int lastScore;
   private int bestScore;
   /**
    * Hourglass frames for the survival panel; hourglassFrame steps through indices 1 to 7 and then
    * wraps.
    */
   private final byte[] hourglassFrames;
   private int cursorTimer;
   private int gameOverFrame;
   public static boolean stopped;
   public static boolean running;
   private int comboTimer;
   private int shakeTimer;
   /**
    * Fall plan built in updateAnimations: 12 rows by 6 columns, rows 0-5 for staged balls in
    * workBoard that enter from above, rows 6-11 for balls already on board. Each entry is how many
    * cells the ball drops, or -1 for an empty slot.
    */
   private byte[][] fallDistances;
   private int matchCount;
   /**
    * Per-cell animation state packed as blinkTimer * 100 + frameStep, so 15304 means blink timer
    * 153 and frame step 4.
    */
   private short[][] ballAnimStates;
   private int boardX;
   private int boardY;
   /**
    * Bomb overlay frame 0-3, advanced once per drawBoard call.
    */
   private byte overlayFrame;
   /**
    * Match multiplier: floodMatch adds one per scoring group up to 8, the score is multiplied by
    * it, and it picks the combo digit sprite. drawEffects sets it back to 0 when a pop effect
    * ends.
    */
   private byte combo;
   /**
    * Panel icon timer: below 100 it cycles the icon animation, and a match or lock spawn sets it
    * to 100 so the icon holds a fixed frame until 105, then wraps to 0.
    */
   private byte levelIconTimer;
   /**
    * Scratch arrays for one flood fill, allocated at its start and dropped at its end.
    */
   private boolean[][] matched;
   /**
    * Rainbow (color 8) draws seen by refillBoard since the last rainbow group cleared; above 3 the
    * refill stops producing color 8.
    */
   private byte rainbowCount;
   private Image[] images;
   private int fallSpeed;
   /**
    * Set by pushNeighbor when a flood fill reaches a big-ball quarter, so floodMatch counts the
    * four quarters as one ball.
    */
   private boolean matchedBigBall;
   /**
    * True while a big ball is on the board; refillBoard creates a new one only when this is false.
    */
   private boolean bigBallActive;
   /**
    * False marks rowMovable and colMovable stale; drawBoard rebuilds them in STATE_SELECT and sets
    * it true.
    */
   private boolean lockMaskReady;
   /**
    * Set by floodMatch when any group of three or more cleared during the current resolveMatches
    * pass.
    */
   private boolean hasMatches;
   private byte pauseSelection;
   private String[] pauseItems;
   private int hintCheckTimer;
   private byte cursorFrame;
   private boolean popSoundPlayed;
   private Image[] menuImages;
   private Image boardBackground;
   private Image[] frameImages;
   private Image[] timeBarImages;
   private Image[] shutterImages;
   private byte loadIndex;
   // Encoded as 10 + row * 10 + column of the big ball's top-left cell; 0 means none
   private int bigBallAnchor;
   /**
    * Drag lock state: -1 not checked yet this drag, 0 the line can slide, 1 a locked ball holds it
    * and it may only wiggle.
    */
   private int lineBlocked;
   public static boolean soundOff;
   /**
    * Hint target encoded as row * 10 + col; -100 means none, and -1 is what findHintMove returns
    * when it finds no move, which ends the game.
    */
   private byte hintCell;
   /**
    * Hint shake counter: -1 idle, otherwise counts up from 1 while the hinted ball jitters and
    * goes back to -1 after 15.
    */
   private byte hintShake;
   /**
    * Frames to wait after a menu or pause key before another is accepted.
    */
   private byte keyDelay;
   /**
    * Movability of each row and column: false while the line holds a locked ball. drawBoard
    * rebuilds both arrays when lockMaskReady is false.
    */
   private boolean[] rowMovable;
   private boolean[] colMovable;
   private byte glowFrame;
   // Cell value / 10 is the ball kind (0 plain, 1 bomb, 2 locked, 6-9 big ball quarters), % 10 the color
   public static byte[][] board;
   private byte moveDelay;
   private byte[][] soundData;
   public static byte soundCount;
   /**
    * Shared frame counter whose meaning depends on state: fall curve time, clear countdown, or
    * transition frame.
    */
   private int tick;
   /**
    * Displayed score; floodMatch adds to pendingScore instead, and the panel draw methods move it
    * into score a step at a time so the number counts up.
    */
   public static int score;
   private String[] dialogLines;
   private byte selectedItem;
   private byte modeBeforePause;
   /**
    * Time the pause menu opened; resuming shifts lastSpawnTime and lastHintTime forward by the
    * paused span.
    */
   private long pauseStartTime;
   public static Player[] players;
   /**
    * Direction of the current drag key (0 up, 1 down, 2 left, 3 right, -1 none); drawBalls uses it
    * for the stretched sprite and resets it every frame.
    */
   private byte dragDirection;
   /**
    * Axis of the current drag: 0 not chosen, 1 a row slides horizontally, -1 a column slides
    * vertically.
    */
   private byte dragAxis;
   /**
    * Cursor cell column and row; drag offsets are in pixels, with one cell 26 pixels wide.
    */
   private byte cursorX;
   private int dragOffsetX;
   private byte cursorY;
   private int dragOffsetY;
   private boolean[][] visited;
   /**
    * levelInfo[0] holds the stage's level type from the table in initMapNodes; it sets starting
    * locks, targets, lock interval and the panel icon row.
    */
   private int[] levelInfo;
   private Image flashPattern;
   private Image gameOverText;
   private Image[] storyImages;
   private byte[] itemCounts;
   /**
    * Selectable next stages as triples of stage number, map x and map y; one triple, or two at a
    * fork.
    */
   private int[] mapNodes;
   private Image endingBackground;
   private Image endingSprite;
   private byte mapSelection;
   private WrappedText textBox;
   private byte[] scoreDigits;
   /**
    * Frames left before keys are read again; paint lowers it by one per frame and input is
    * accepted once it is negative.
    */
   private byte inputDelay;
   private Image[] survivalImages;
   public static byte state;
   public static int mode = MODE_SELECT;
   /**
    * Milliseconds between lock spawns, measured from lastSpawnTime, which resets on every spawn
    * and every successful move.
    */
   private int spawnInterval;
   /**
    * Random border style chosen in buildBackgrounds; it picks the border tile and, for level type
    * 7, whether the four starting locks sit at the corners (even) or the center (odd).
    */
   private byte borderStyle;
   private byte colorCount;
   /**
    * Number of balls that must be cleared to finish the stage, compared against clearedCount.
    */
   private int targetCount;
   private byte stage;
   private int transitionTick;
   /**
    * Staging board: resolveMatches copies board into it and clears groups there, and refillBoard
    * reuses it to stage new balls above each column.
    */
   private byte[][] workBoard;
   private long lastSpawnTime;
   private long lastHintTime;
   /**
    * Points earned but not yet shown; drained into score by drawStoryScore or drawSurvivalPanel.
    */
   public static int pendingScore;
   /**
    * Color taken from the cursor ball when the repaint item is chosen and applied to the target
    * cell.
    */
   private byte paintColor;
   /**
    * Balls cleared this stage, counting each big ball as one; stage progress bars use clearedCount
    * * width / targetCount.
    */
   private int clearedCount;
   private Vector effects;
   private Vector pendingEffects;
   /**
    * -1 hides the hourglass animation; 0 or more animates it. It is set once the lock timer bar
    * passes 54 pixels and cleared on a spawn or a successful move.
    */
   private byte hourglassFrame;
   private int menuTimer;
   private int menuOffset;

   static {
      stopped = false;
      running = false;
      score = 0;
      pendingScore = 0;
      soundOff = false;
   }

   /**
    * Sets the fixed image slots and animation tables, then loads menu images and the three sound
    * players so the mode-select screen can draw on the first frame.
    */
   public BallPuzzleCanvas() {
      pauseMode = 99;
      colorCount = 8;
      spawnInterval = 0;
      defaultColorCount = 8;
      plainLevelType = 9;
      loadIndex = -1;
      moveDelay = 2;
      imgLockGlow = 0;
      imgBurst = 1;
      imgBigBurst = 2;
      imgBalls = 3;
      imgBigBalls = 4;
      imgComboDigits = 5;
      imgCursor = 6;
      imgUnlock = 7;
      imgEyes = 8;
      imgBombOverlay = 9;
      imgLockAppear = 10;
      imgBorderTile = 11;
      imgDitherDot = 12;
      survImgStageDigits = 0;
      survImgStagePlate = 1;
      survImgCorners = 2;
      survImgTimeBar = 3;
      survImgHourglass = 4;
      survImgProgressBar = 5;
      survImgProgressFrame = 6;
      survImgScoreDigits = 7;
      storyImgLevelIcons = 0;
      storyImgMap = 1;
      storyImgMapCursor = 2;
      storyImgPanelLeft = 3;
      storyImgScoreDigits = 4;
      storyImgHorizontalBar = 5;
      storyImgVerticalBar = 6;
      storyImgPanelRight = 7;
      storyImgProgressBar = 8;
      storyImgDialogBox = 9;
      storyImgMagicCircle = 10;
      storyImgItemIcons = 11;
      storyImgItemLabel = 12;
      storyImgItemDigits = 13;
      storyImgCurtain = 14;
      storyImgScrollArrows = 15;
      frameImages = new Image[4];
      timeBarImages = new Image[3];
      fallDistances = null;
      visited = null;
      matched = null;
      bigBallActive = false;
      matchedBigBall = false;
      hasMatches = false;
      lockMaskReady = false;
      clearedCount = 0;
      transitionTick = -1;
      ballFrames = new byte[]{0, 0, 1, 1, 2, 2, 2, 1, 1};
      lockGlowFrames = new byte[]{3, 3, 2, 2, 1, 1, 0, 0};
      cursorFrames = new byte[]{2, 3, 4, 5, 4, 3, 2};
      dragCursorFrames = new byte[]{0, 5, 6, 1};
      eyeDirections = new byte[][]{{9, 9, 11, 11, 9, 9, 11, 11, 9}, {0, 1, 2, 3, 4, 5, 6, 7, 8}};
      hourglassFrames = new byte[]{0, 1, 2, 3, 3, 2, 1, 0};
      tick = 0;
      scoreDigits = new byte[7];
      hintCell = -100;
      hintShake = -1;
      lastSpawnTime = 0L;
      lastHintTime = 0L;
      dragDirection = -1;
      selectedItem = -1;
      levelIconTimer = 0;
      inputDelay = -1;
      popSoundPlayed = false;
      defaultOrder = new byte[]{0, 1, 2, 3, 4};
      keyDelay = 2;
      modeBeforePause = -1;
      pauseStartTime = 0L;
      paintColor = 0;
      // Marks the game screen active; the pause menu, game over and ending clear running to leave
      // it.
      running = true;
      stopped = false;
      mode = MODE_SELECT;
      loadMenuImages();
      // Sound order matters: playSound(0) is the pop in drawEffects, 1 the bump when a big ball
      // hits the board edge, and 2 the lock spawn in survival.
      createPlayers(new String[]{"/res/bomb.wav", "/res/bigBallBang.wav", "/res/addLock.wav"}, new int[]{3088, 1072, 2056});
      score = 0;
      pendingScore = 0;
   }

   /**
    * Locks one plain ball. The start cell is random and the double loop visits all 36 cells once,
    * wrapping around the board, so the first plain, unselected ball found from that offset is
    * chosen. It queues a 5000-kind effect, and drawEffects adds 20 after its two frames.
    */
   private void spawnLock() {
      int startRow = MainCanvas.randomInt(0, 5);
      int startCol = MainCanvas.randomInt(0, 5);
      for(int rowStep = 5; rowStep >= 0; rowStep--) {
         for(int colStep = 5; colStep >= 0; colStep--) {
            // With startRow 2, the first row visited is (2 + 5) % 6 = 1, the row just before the
            // start, and the walk then wraps back through the start.
            int row = (startRow + rowStep) % 6;
            int col = (startCol + colStep) % 6;
            // Only plain balls get locked, never a hole (-1 / 10 is 0 too) and never one in the line
            // being dragged.
            if(board[row][col] >= 0 && board[row][col] / 10 == 0 && !isSelectedCell(col, row)) {
               addEffect(5000 + row * 100 + col * 10);
               return;
            }
         }
      }
   }

   // Effect codes: thousands give the kind, hundreds the row, tens the column, units the frame
   private void addEffect(int effect) {
      // Pop and big-burst effects (below 3000) are put at the front of a non-empty list so
      // drawEffects advances them before unlock and lock effects; others append.
      if(effect < 3000 && !effects.isEmpty()) {
         effects.insertElementAt(new Integer(effect), 0);
         return;
      }
      effects.addElement(new Integer(effect));
   }

   /**
    * Builds workBoard from board, moving the dragged line to where it was pushed when shifted is
    * true, then runs floodMatch from every cell. hasMatches tells the caller whether anything
    * cleared, and the cleared cells are -1 in workBoard.
    */
   private void resolveMatches(boolean shifted) {
      // Reset so the first pop effect of this resolve plays the sound once.
      popSoundPlayed = false;
      hasMatches = false;
      clearWorkBoard();
      if(shifted) {
         for(int row = 0; row < 6; row++) {
            for(int col = 0; col < 6; col++) {
               if(dragAxis > 0 && isSelectedCell(col, row)) {
                  // Each pushed ball goes to the cell holding its center. Column 5 pushed +20 px:
                  // (130 + 13 + 20 + 156) % 156 = 7, and 7 / 26 = 0, so it wraps to column 0. The
                  // +156 keeps negative offsets, which stay above -156, positive before the
                  // modulo.
                  int newCol = (col * 26 + 13 + dragOffsetX + 156) % 156 / 26;
                  workBoard[row][newCol] = board[row][col];
               } else if(dragAxis < 0 && isSelectedCell(col, row)) {
                  int newRow = (row * 26 + 13 + dragOffsetY + 156) % 156 / 26;
                  workBoard[newRow][col] = board[row][col];
               } else {
                  workBoard[row][col] = board[row][col];
               }
            }
         }
      } else {
         for(int row = 5; row >= 0; row--) {
            for(int col = 5; col >= 0; col--) {
               workBoard[row][col] = board[row][col];
            }
         }
      }
      // Landing cell of the cursor ball; the scan starts there and wraps, so the group that
      // includes the moved ball is found first and gets the lower combo factor.
      byte startCol = (byte)((cursorX * 26 + dragOffsetX + 156) % 156 / 26);
      byte startRow = (byte)((cursorY * 26 + dragOffsetY + 156) % 156 / 26);
      for(int outer = 0; outer < 6; outer++) {
         // Row drags and non-drag resolves scan row by row from the start cell; column drags scan
         // column by column. Every cell is still visited once, and floodMatch skips cells already
         // cleared.
         if(dragAxis >= 0) {
            for(int inner = 0; inner < 6; inner++) {
               floodMatch((startCol + inner) % 6, (startRow + outer) % 6);
            }
         } else if(dragAxis < 0) {
            for(int inner = 0; inner < 6; inner++) {
               floodMatch((startCol + outer) % 6, (startRow + inner) % 6);
            }
         }
      }
   }

   /**
    * Tells whether a row (horizontal true) or column can slide given locked lines. A line under
    * the big ball also needs its partner line free, since the big ball moves both. Example: big
    * ball at rows 2-3, row 3 gives offset -1 and checks rows 3 and 2.
    */
   private boolean canShiftLine(boolean horizontal, int col, int row, int bigCol, int bigRow) {
      // Negative coordinates come from findHintMove when no big ball exists (-100) or a neighbor
      // is off the board, and count as not movable.
      if(col >= 0 && row >= 0) {
         if(horizontal) {
            int offset = 0;
            if(bigRow >= 0) {
               if(row == bigRow) {
                  offset = 1;
               } else if(row == bigRow + 1) {
                  offset = -1;
               }
            }
            return rowMovable[row] && rowMovable[row + offset];
         }
         int offset = 0;
         if(bigCol >= 0) {
            if(col == bigCol) {
               offset = 1;
            } else if(col == bigCol + 1) {
               offset = -1;
            }
         }
         return colMovable[col] && colMovable[col + offset];
      }
      return false;
   }

   /**
    * Bounds-checked color test; cells off the board never match, and a hole (-1) gives -1 % 10 =
    * -1, which no color equals.
    */
   private boolean tileMatches(int col, int row, int color) {
      if(col >= 0 && row >= 0 && col <= 5 && row <= 5) {
         return board[row][col] % 10 == color;
      }
      return false;
   }

   /**
    * Searches for a move that would make a group of three, returning the cell to hint as row * 10
    * + col, or -1 when none is found, which callers treat as game over. It tries, in order: lines
    * whose two ends share a color and meet by wrapping, pairs with a third ball in a neighboring
    * line, gap patterns X?X, and finally moves involving the big ball.
    */
   private int findHintMove() {
      int bigRow = -100;
      int bigCol = -100;
      int bigColor = -1;
      // Finds the big ball's top-left quarter (kind 6) and its color; bigRow and bigCol stay -100
      // without one, so the range checks below never match it.
      if(bigBallActive) {
         for(int row = 5; row >= 0; row--) {
            for(int col = 5; col >= 0; col--) {
               if(board[row][col] / 10 == 6) {
                  bigRow = row;
                  bigCol = col;
                  bigColor = board[row][col] % 10;
               }
            }
         }
      }
      for(int line = 0; line < 6; line++) {
         // Column `line`: when its top and bottom balls share a color and neither is a big-ball
         // part, sliding the column one step makes them adjacent through the wrap.
         if(board[0][line] % 10 == board[5][line] % 10 && board[0][line] < 60 && board[5][line] < 60) {
            int color = board[0][line] % 10;
            if(canShiftLine(false, line, 0, bigCol, bigRow)) {
               // A same-colored neighbor of either end, or the color anywhere in rows 1-4 of the
               // columns beside it, makes the move. Returning `line` hints row 0 of that column.
               if(directionTo(line, 0, color) >= 0 || directionTo(line, 5, color) >= 0) {
                  return line;
               }
               // The left neighbor column is skipped when it is the big ball's left column, and
               // the right one when `line` is its left column.
               if(line > 0 && line != bigCol + 1) {
                  for(int row = 1; row < 5; row++) {
                     if(tileMatches(line - 1, row, color)) {
                        return line;
                     }
                  }
               }
               if(line < 5 && line != bigCol) {
                  for(int row = 1; row < 5; row++) {
                     if(tileMatches(line + 1, row, color)) {
                        return line;
                     }
                  }
               }
            }
         }
         // Same test for row `line`, whose first and last balls wrap together; the hint is its
         // column 0 cell, line * 10.
         if(board[line][0] % 10 == board[line][5] % 10 && board[line][0] < 60 && board[line][5] < 60) {
            int color = board[line][0] % 10;
            if(canShiftLine(true, 0, line, bigCol, bigRow)) {
               if(directionTo(0, line, color) >= 0 || directionTo(5, line, color) >= 0) {
                  return line * 10;
               }
               if(line > 0 && line != bigRow + 1) {
                  for(int col = 1; col < 5; col++) {
                     if(tileMatches(col, line - 1, color)) {
                        return line * 10;
                     }
                  }
               }
               if(line < 5 && line != bigRow) {
                  for(int col = 1; col < 5; col++) {
                     if(tileMatches(col, line + 1, color)) {
                        return line * 10;
                     }
                  }
               }
            }
         }
      }
      // Pair search: for each ball outside the big ball, look for a same-colored partner to its
      // right or below, then for a third ball that one slide could bring into line with the pair.
      for(int row = 5; row >= 0; row--) {
         for(int col = 5; col >= 0; col--) {
            if(board[row][col] < 60) {
               int color = tileColor(board[row][col]);
               if(tileMatches(col + 1, row, color)) {
                  // rowFree says the pair's own row can slide. colFree is only set when the pair's
                  // column is the big ball's left column and that column can slide.
                  boolean rowFree = canShiftLine(true, col, row, bigCol, bigRow);
                  boolean colFree = col == bigCol && canShiftLine(false, col, row, bigCol, bigRow);
                  int above = row - 1;
                  // Scans the row above, up to four cells to the left with wrap, for the color.
                  // Ball at (3,1) paired with (3,2) and the color at (2,0): with rowFree the pair
                  // is hinted (31), otherwise the ball above is hinted (20) so its row can slide.
                  if(above >= 0 && above != bigRow && (rowFree || canShiftLine(true, col, above, bigCol, bigRow))) {
                     for(int shift = 1; shift < 5; shift++) {
                        if(tileColor(board[above][(col - shift + 6) % 6]) == color) {
                           if(rowFree) {
                              return row * 10 + col;
                           }
                           return above * 10 + (col - shift + 6) % 6;
                        }
                     }
                  }
                  int below = row + 1;
                  if(below < 6 && below != bigRow + 1 && (rowFree || canShiftLine(true, col, below, bigCol, bigRow))) {
                     for(int shift = 1; shift < 5; shift++) {
                        if(tileColor(board[below][(col - shift + 6) % 6]) == color) {
                           if(rowFree) {
                              return row * 10 + col;
                           }
                           return below * 10 + (col - shift + 6) % 6;
                        }
                     }
                  }
                  // The columns left of the pair and just right of it (col + 2) are scanned up and
                  // down with wrap for a ball that a column slide could bring into line.
                  int left = col - 1;
                  if(left >= 0 && left != bigCol && (colFree || canShiftLine(false, left, row, bigCol, bigRow))) {
                     for(int shift = 1; shift < 6; shift++) {
                        if(tileColor(board[(row - shift + 6) % 6][left]) == color) {
                           if(colFree) {
                              return row * 10 + col;
                           }
                           return (row - shift + 6) % 6 * 10 + left;
                        }
                     }
                  }
                  int right = col + 2;
                  if(right < 6 && right != bigCol + 1 && (colFree || canShiftLine(false, right, row, bigCol, bigRow))) {
                     for(int shift = 1; shift < 6; shift++) {
                        if(tileColor(board[(row - shift + 6) % 6][right]) == color) {
                           if(colFree) {
                              return row * 10 + col;
                           }
                           return (row - shift + 6) % 6 * 10 + right;
                        }
                     }
                  }
               }
               // Vertical pair with the ball below; the same checks run with rows and columns
               // swapped, the third ball coming from a neighboring column slid vertically or a row
               // slid sideways.
               if(tileMatches(col, row + 1, color)) {
                  boolean rowFree = row == bigRow && canShiftLine(true, col, row, bigCol, bigRow);
                  boolean colFree = canShiftLine(false, col, row, bigCol, bigRow);
                  int left = col - 1;
                  if(left >= 0 && left != bigCol && (colFree || canShiftLine(false, left, row, bigCol, bigRow))) {
                     for(int shift = 1; shift < 5; shift++) {
                        if(tileColor(board[(row - shift + 6) % 6][left]) == color) {
                           if(colFree) {
                              return row * 10 + col;
                           }
                           return (row - shift + 6) % 6 * 10 + left;
                        }
                     }
                  }
                  int right = col + 1;
                  if(right < 6 && right != bigCol + 1 && (colFree || canShiftLine(false, right, row, bigCol, bigRow))) {
                     for(int shift = 1; shift < 5; shift++) {
                        if(tileColor(board[(row - shift + 6) % 6][right]) == color) {
                           if(colFree) {
                              return row * 10 + col;
                           }
                           return (row - shift + 6) % 6 * 10 + right;
                        }
                     }
                  }
                  int above = row - 1;
                  if(above >= 0 && above != bigRow && (rowFree || canShiftLine(true, col, above, bigCol, bigRow))) {
                     for(int shift = 1; shift < 6; shift++) {
                        if(tileColor(board[above][(col - shift + 6) % 6]) == color) {
                           if(rowFree) {
                              return row * 10 + col;
                           }
                           return above * 10 + (col - shift + 6) % 6;
                        }
                     }
                  }
                  int below = row + 2;
                  if(below < 6 && below != bigRow + 1 && (rowFree || canShiftLine(true, col, below, bigCol, bigRow))) {
                     for(int shift = 1; shift < 6; shift++) {
                        if(tileColor(board[below][(col - shift + 6) % 6]) == color) {
                           if(rowFree) {
                              return row * 10 + col;
                           }
                           return below * 10 + (col - shift + 6) % 6;
                        }
                     }
                  }
               }
               // Gap pattern in a row: col and col + 2 match; any ball of that color in the middle
               // column, which must be free to slide, can be brought into the gap.
               if(tileMatches(col + 2, row, color) && col != bigCol - 1 && col != bigCol && canShiftLine(false, col + 1, row, bigCol, bigRow)) {
                  for(int otherRow = 0; otherRow < 6; otherRow++) {
                     if(tileMatches(col + 1, otherRow, color)) {
                        return otherRow * 10 + col + 1;
                     }
                  }
               }
               // Same gap test down a column: rows row and row + 2 match, and any same-colored
               // ball in row row + 1 can slide into the gap.
               if(tileMatches(col, row + 2, color) && row != bigRow - 1 && row != bigRow && canShiftLine(true, col, row + 1, bigCol, bigRow)) {
                  for(int otherCol = 0; otherCol < 6; otherCol++) {
                     if(tileMatches(otherCol, row + 1, color)) {
                        return (row + 1) * 10 + otherCol;
                     }
                  }
               }
            }
         }
      }
      // Big-ball moves: these checks count same-colored balls around the ball and hint its own
      // anchor cell when pushing it would make a group.
      if(bigCol >= 0) {
         // Big ball on rows 0-1 or 4-5 with its columns free: counts same-colored runs above and
         // below both columns, wrapping, and two or more count as a move.
         if((bigRow == 0 || bigRow == 4) && canShiftLine(false, bigCol, bigRow, bigCol, bigRow)) {
            int matches = 0;
            if(tileMatches(bigCol, (bigRow - 1 + 6) % 6, bigColor)) {
               matches++;
               if(tileMatches(bigCol, (bigRow - 2 + 6) % 6, bigColor)) {
                  matches++;
               }
            }
            if(tileMatches(bigCol + 1, (bigRow - 1 + 6) % 6, bigColor)) {
               matches++;
               if(tileMatches(bigCol + 1, (bigRow - 2 + 6) % 6, bigColor)) {
                  matches++;
               }
            }
            if(tileMatches(bigCol, (bigRow + 2) % 6, bigColor)) {
               matches++;
               if(tileMatches(bigCol, (bigRow + 3) % 6, bigColor)) {
                  matches++;
               }
            }
            if(tileMatches(bigCol + 1, (bigRow + 2) % 6, bigColor)) {
               matches++;
               if(tileMatches(bigCol + 1, (bigRow + 3) % 6, bigColor)) {
                  matches++;
               }
            }
            if(matches >= 2) {
               return bigRow * 10 + bigCol;
            }
         }
         // Same count for a big ball on columns 0-1 or 4-5, using runs to its left and right in
         // both of its rows.
         if((bigCol == 0 || bigCol == 4) && canShiftLine(true, bigCol, bigRow, bigCol, bigRow)) {
            int matches = 0;
            if(tileMatches((bigCol - 1 + 6) % 6, bigRow, bigColor)) {
               matches++;
               if(tileMatches((bigCol - 2 + 6) % 6, bigRow, bigColor)) {
                  matches++;
               }
            }
            if(tileMatches((bigCol - 1 + 6) % 6, bigRow + 1, bigColor)) {
               matches++;
               if(tileMatches((bigCol - 2 + 6) % 6, bigRow + 1, bigColor)) {
                  matches++;
               }
            }
            if(tileMatches((bigCol + 2) % 6, bigRow, bigColor)) {
               matches++;
               if(tileMatches((bigCol + 3) % 6, bigRow, bigColor)) {
                  matches++;
               }
            }
            if(tileMatches((bigCol + 2) % 6, bigRow + 1, bigColor)) {
               matches++;
               if(tileMatches((bigCol + 3) % 6, bigRow + 1, bigColor)) {
                  matches++;
               }
            }
            if(matches >= 2) {
               return bigRow * 10 + bigCol;
            }
         }
         // Interior big ball: sideMatch means a same-colored ball beside one of its two rows. Then
         // a same-colored ball in the row above or below is hinted if its own row can slide;
         // otherwise the big ball is hinted when its rows can slide and the ball does not sit at
         // the wrong edge.
         if(bigCol != 0 && bigCol != 4 && bigRow != 0 && bigRow != 4) {
            boolean leftSide = tileMatches((bigCol - 1 + 6) % 6, bigRow, bigColor) || tileMatches((bigCol - 1 + 6) % 6, bigRow + 1, bigColor);
            boolean rightSide = tileMatches((bigCol + 2) % 6, bigRow, bigColor) || tileMatches((bigCol + 2) % 6, bigRow + 1, bigColor);
            boolean sideMatch = leftSide || rightSide;
            boolean rowsFree = canShiftLine(true, bigCol, bigRow, bigCol, bigRow);
            if(sideMatch) {
               for(int col = 0; col < 6; col++) {
                  if(tileMatches(col, bigRow - 1, bigColor)) {
                     if(rowMovable[bigRow - 1]) {
                        return (bigRow - 1) * 10 + col;
                     }
                     if(rowsFree && (col != 0 && col != 5 || col == 0 && rightSide || col == 5 && leftSide)) {
                        return bigRow * 10 + bigCol;
                     }
                  }
                  if(tileMatches(col, bigRow + 2, bigColor)) {
                     if(rowMovable[bigRow + 2]) {
                        return (bigRow + 2) * 10 + col;
                     }
                     if(rowsFree && (col != 0 && col != 5 || col == 0 && rightSide || col == 5 && leftSide)) {
                        return bigRow * 10 + bigCol;
                     }
                  }
               }
            } else if(rowsFree) {
               for(int col = 5; col >= 0; col--) {
                  if(tileMatches(col, bigRow - 1, bigColor)
                        && (tileMatches(col - 1, bigRow + 2, bigColor) || tileMatches(col, bigRow + 2, bigColor) || tileMatches(col + 1, bigRow + 2, bigColor))) {
                     return bigRow * 10 + bigCol;
                  }
               }
            }
            // Vertical counterpart using balls above and below the big ball and in the columns
            // beside it. Both branches return -1 directly, so no later check runs after them.
            boolean topSide = tileMatches(bigCol, (bigRow - 1 + 6) % 6, bigColor) || tileMatches(bigCol + 1, (bigRow - 1 + 6) % 6, bigColor);
            boolean bottomSide = tileMatches(bigCol, (bigRow + 2) % 6, bigColor) || tileMatches(bigCol + 1, (bigRow + 2) % 6, bigColor);
            boolean endMatch = topSide || bottomSide;
            boolean colsFree = canShiftLine(false, bigCol, bigRow, bigCol, bigRow);
            if(endMatch) {
               for(int row = 0; row < 6; row++) {
                  if(tileMatches(bigCol - 1, row, bigColor)) {
                     if(colMovable[bigCol - 1]) {
                        return row * 10 + bigCol - 1;
                     }
                     if(colsFree && (row != 0 && row != 5 || row == 0 && bottomSide || row == 5 && topSide)) {
                        return bigRow * 10 + bigCol;
                     }
                  }
                  if(tileMatches(bigCol + 2, row, bigColor)) {
                     if(colMovable[bigCol + 2]) {
                        return row * 10 + bigCol + 2;
                     }
                     if(colsFree && (row != 0 && row != 5 || row == 0 && bottomSide || row == 5 && topSide)) {
                        return bigRow * 10 + bigCol;
                     }
                  }
               }
               return -1;
            }
            if(colsFree) {
               for(int row = 5; row >= 0; row--) {
                  if(tileMatches(bigCol - 1, row, bigColor)
                        && (tileMatches(bigCol + 2, row - 1, bigColor) || tileMatches(bigCol + 2, row, bigColor) || tileMatches(bigCol + 2, row + 1, bigColor))) {
                     return bigRow * 10 + bigCol;
                  }
               }
               return -1;
            }
         }
      }
      return -1;
   }

   /**
    * True for cells in the dragged line; with a big ball in the line both rows or columns it
    * covers count, since they slide together. Example: anchor 33 decodes to row (33 - 10) / 10 = 2
    * and column 3.
    */
   private boolean isSelectedCell(int col, int row) {
      if(dragAxis == 0) {
         return false;
      }
      if(dragAxis > 0 && row == cursorY || dragAxis < 0 && col == cursorX) {
         return true;
      }
      // bigBallAnchor is -1 while not looked up yet and 0 when the line has no big ball; both mean
      // only the cursor line moves.
      if(bigBallAnchor <= 0) {
         return false;
      }
      int anchorRow = (bigBallAnchor - 10) / 10;
      int anchorCol = bigBallAnchor % 10;
      return dragAxis > 0 && (row == anchorRow || row == anchorRow + 1) || dragAxis < 0 && (col == anchorCol || col == anchorCol + 1);
   }

   /**
    * Direction of the first same-colored neighbor: 0 up, 1 down, 2 left, 3 right, or -1 when none;
    * findHintMove only tests it against 0.
    */
   private int directionTo(int col, int row, int color) {
      if(tileMatches(col, row - 1, color)) {
         return 0;
      }
      if(tileMatches(col, row + 1, color)) {
         return 1;
      }
      if(tileMatches(col - 1, row, color)) {
         return 2;
      }
      if(tileMatches(col + 1, row, color)) {
         return 3;
      }
      return -1;
   }

   /**
    * Clears the group containing one cell if it has three or more balls. It fills over four-way
    * neighbors of the same color (color digit only, so bombs, locks and big-ball quarters join
    * groups of their color), then scores, queues effects and writes -1 into the cleared cells of
    * workBoard.
    */
   private void floodMatch(int col, int row) {
      // Holes and cells cleared by an earlier fill in this resolve are skipped.
      if(workBoard[row][col] < 0) {
         return;
      }
      // A group started from a color-8 ball gives a bonus and resets rainbowCount.
      boolean rainbow = workBoard[row][col] % 10 == 8;
      matchedBigBall = false;
      matched = new boolean[6][6];
      visited = new boolean[6][6];
      matched[row][col] = true;
      visited[row][col] = true;
      matchCount = 1;
      // An explicit stack holds cells encoded as col + row * 10; popping decodes them with / 10
      // and % 10.
      Stack stack = new Stack();
      stack.push(new Integer(col + row * 10));
      while(!stack.empty()) {
         Integer cell = (Integer) stack.pop();
         int cellRow = cell.intValue() / 10;
         int cellCol = cell.intValue() % 10;
         pushNeighbor(cellCol, cellRow - 1, workBoard[cellRow][cellCol], stack);
         pushNeighbor(cellCol + 1, cellRow, workBoard[cellRow][cellCol], stack);
         pushNeighbor(cellCol, cellRow + 1, workBoard[cellRow][cellCol], stack);
         pushNeighbor(cellCol - 1, cellRow, workBoard[cellRow][cellCol], stack);
      }
      if(matchedBigBall) {
         // A big ball adds four quarters to the count; removing 3 counts it as one ball, so big
         // ball plus two plain balls gives 6 - 3 = 3 and clears.
         matchCount -= 3;
      }
      if(matchCount >= 3) {
         combo++;
         if(combo > 8) {
            combo = 8;
         }
         clearedCount += matchCount;
         int points = 0;
         if(mode == MODE_STORY && levelIconTimer < 100) {
            levelIconTimer = 100;
         }
         hasMatches = true;
         if(rainbow) {
            rainbowCount = 0;
         }
         if(matchedBigBall) {
            bigBallActive = false;
         }
         for(int r = 5; r >= 0; r--) {
            for(int c = 5; c >= 0; c--) {
               if(matched[r][c]) {
                  // Scoring per cell: plain 10, locked 50, the big ball's top-left quarter 30. Its
                  // other three quarters and bombs score nothing but are cleared.
                  if(workBoard[r][c] >= 0 && workBoard[r][c] < 10) {
                     addEffect(1000 + r * 100 + c * 10);
                     points += 10;
                  } else if(workBoard[r][c] >= 10 && workBoard[r][c] < 20) {
                     // A bomb blasts its 3x3 neighborhood, clearing every non-empty cell that is
                     // not a big-ball part and queuing a pop effect for each.
                     for(int blastRow = r - 1; blastRow <= r + 1; blastRow++) {
                        for(int blastCol = c - 1; blastCol <= c + 1; blastCol++) {
                           if(blastRow >= 0 && blastRow <= 5 && blastCol >= 0 && blastCol <= 5 && workBoard[blastRow][blastCol] != -1 && workBoard[blastRow][blastCol] < 60) {
                              addEffect(1000 + blastRow * 100 + blastCol * 10);
                              workBoard[blastRow][blastCol] = -1;
                           }
                        }
                     }
                  } else if(workBoard[r][c] >= 20 && workBoard[r][c] < 30) {
                     addEffect(3000 + r * 100 + c * 10);
                     points += 50;
                  } else if(workBoard[r][c] >= 60 && workBoard[r][c] < 70) {
                     addEffect(2000 + r * 100 + c * 10);
                     points += 30;
                  }
                  workBoard[r][c] = -1;
               }
            }
         }
         // Example: three plain balls in the first group give 30 points * 3 = 90, times combo 1 =
         // 90; the next group in the same resolve gets combo 2.
         int gained = points * matchCount;
         if(rainbow) {
            gained += 100;
         }
         int total = gained * combo;
         pendingScore += total;
      }
      matched = null;
      visited = null;
   }

   /**
    * Adds a neighbor to the fill if it is on the board, not yet seen and not a hole. It is marked
    * visited even when its color differs; every cell reached in one fill shares the start color,
    * so testing it again would give the same result.
    */
   private void pushNeighbor(int col, int row, int value, Stack stack) {
      if(col >= 0 && row >= 0 && col <= 5 && row <= 5 && !visited[row][col] && workBoard[row][col] >= 0) {
         if(workBoard[row][col] % 10 == value % 10) {
            stack.push(new Integer(col + row * 10));
            matched[row][col] = true;
            if(workBoard[row][col] / 10 >= 6) {
               matchedBigBall = true;
            }
            matchCount++;
         }
         visited[row][col] = true;
      }
   }

   /**
    * Marks every workBoard cell as a hole (-1) before it is refilled.
    */
   private void clearWorkBoard() {
      for(int row = 5; row >= 0; row--) {
         for(int col = 5; col >= 0; col--) {
            workBoard[row][col] = -1;
         }
      }
   }

   /**
    * Stages replacement balls: for each empty board cell a new ball is drawn into workBoard at
    * that position and slid down to the lowest empty slot of its workBoard column, so each
    * column's new balls stack at the bottom of the staging rows. updateAnimations then drops them
    * onto the board.
    */
   private void refillBoard() {
      clearWorkBoard();
      for(int row = 5; row >= 0; row--) {
         for(int col = 5; col >= 0; col--) {
            if(board[row][col] < 0) {
               int color;
               if(colorCount == 7) {
                  color = MainCanvas.randomInt(0, 8);
               } else {
                  color = MainCanvas.randomInt(0, colorCount);
               }
               if(color == 8) {
                  rainbowCount++;
               }
               // After more than three rainbow draws without a rainbow group cleared, the drawn
               // color is replaced by a fresh draw with a non-rainbow bound.
               if(rainbowCount > 3) {
                  if(colorCount == 8) {
                     workBoard[row][col] = (byte) MainCanvas.randomInt(0, 7);
                  } else {
                     workBoard[row][col] = (byte) MainCanvas.randomInt(0, colorCount);
                  }
               } else {
                  workBoard[row][col] = (byte) color;
               }
               // A draw under 3 from randomInt(0, 100) makes the new ball a bomb (+10).
               if(MainCanvas.randomInt(0, 100) < 3) {
                  workBoard[row][col] += 10;
               }
               int target;
               // Finds the lowest empty slot below the new ball. A column with board rows 0 and 1
               // empty stages its two balls at workBoard rows 5 and 4.
               for(target = row; target < 5 && workBoard[target + 1][col] < 0; target++) {}
               if(target != row) {
                  workBoard[target][col] = workBoard[row][col];
                  workBoard[row][col] = -1;
               }
            }
         }
      }
      byte bigCell = -1;
      // Picks a 2x2 block of staged balls; rows are scanned bottom-up and columns left to right,
      // so the last block found is the topmost and, within that row, the rightmost.
      for(int row = 5; row > 0; row--) {
         for(int col = 0; col < 5; col++) {
            if(workBoard[row][col] >= 0 && workBoard[row][col + 1] >= 0 && workBoard[row - 1][col] >= 0 && workBoard[row - 1][col + 1] >= 0) {
               bigCell = (byte)((row - 1) * 10 + col);
            }
         }
      }
      // Only one big ball exists at a time, and a draw under 66 from randomInt(0, 100) is needed
      // to create one. With 8 colors its color comes from randomInt(0, 7), so it is never the
      // rainbow color 8.
      if(bigCell >= 0 && MainCanvas.randomInt(0, 100) < 66 && !bigBallActive) {
         bigBallActive = true;
         byte bigColor;
         if(colorCount != 8) {
            bigColor = (byte) MainCanvas.randomInt(0, colorCount);
         } else {
            bigColor = (byte) MainCanvas.randomInt(0, 7);
         }
         int bigRow = bigCell / 10;
         int bigCol = bigCell % 10;
         // The four quarters are stored as kinds 6 (top-left), 7 (top-right), 8 (bottom-left) and
         // 9 (bottom-right), all with the same color digit.
         workBoard[bigRow][bigCol] = (byte)(60 + bigColor);
         workBoard[bigRow][bigCol + 1] = (byte)(70 + bigColor);
         workBoard[bigRow + 1][bigCol] = (byte)(80 + bigColor);
         workBoard[bigRow + 1][bigCol + 1] = (byte)(90 + bigColor);
         // Let the big ball bubble up through new balls until it rests on empty space
         while(bigRow > 0) {
            if(workBoard[bigRow - 1][bigCol] < 0 && workBoard[bigRow - 1][bigCol + 1] < 0) {
               bigRow = 0;
               continue;
            }
            // One step swaps the big ball's two rows with the row above, so the displaced staged
            // balls end up under it.
            for(int dr = 0; dr < 2; dr++) {
               for(int dc = 0; dc < 2; dc++) {
                  byte swap = workBoard[bigRow + dr - 1][bigCol + dc];
                  workBoard[bigRow + dr - 1][bigCol + dc] = workBoard[bigRow + dr][bigCol + dc];
                  workBoard[bigRow + dr][bigCol + dc] = swap;
               }
            }
            bigRow--;
         }
      }
   }

   /**
    * Saves the current mode, switches to the pause menu and records the time so the pause does not
    * count toward lock or hint timers.
    */
   public void openPauseMenu() {
      modeBeforePause = (byte) mode;
      mode = pauseMode;
      inputDelay = keyDelay;
      pauseSelection = 0;
      // Item order sets behavior in drawPauseMenu: 0 resumes, 1 toggles sound, 2 leaves the game
      // screen, 3 quits.
      pauseItems = new String[]{"\u7ee7\u7eed\u6e38\u620f", "\u97f3\u6548", "\u8fd4\u56de\u4e3b\u83dc\u5355", "\u9000\u51fa"};
      pauseStartTime = System.currentTimeMillis();
   }

   /**
    * Draws the board for the current state and, in STATE_SELECT, rebuilds the line masks when they
    * are stale. A locked ball (kind 2) freezes its row and column. The big ball's two rows, and
    * its two columns, share one value, false if either was frozen. Example: a lock in row 3 with
    * the big ball on rows 2-3 freezes both rows.
    */
   private void drawBoard(Graphics graphics) {
      System.out.println(lockMaskReady);
      if(!lockMaskReady && state == STATE_SELECT) {
         for(int line = 5; line >= 0; line--) {
            rowMovable[line] = true;
            colMovable[line] = true;
         }
         int bigCol = -100;
         int bigRow = -100;
         for(int row = 5; row >= 0; row--) {
            for(int col = 5; col >= 0; col--) {
               if(bigBallActive && board[row][col] / 10 == 6) {
                  bigRow = row;
                  bigCol = col;
               }
               if(board[row][col] / 10 == 2) {
                  rowMovable[row] = false;
                  colMovable[col] = false;
               }
            }
         }
         if(bigCol >= 0) {
            rowMovable[bigRow] = rowMovable[bigRow] & rowMovable[bigRow + 1];
            rowMovable[bigRow + 1] = rowMovable[bigRow];
            colMovable[bigCol] = colMovable[bigCol] & colMovable[bigCol + 1];
            colMovable[bigCol + 1] = colMovable[bigCol];
         }
         lockMaskReady = true;
      }
      switch(state) {
         case STATE_SELECT:
         case STATE_DRAG:
         case STATE_SNAP_BACK:
         case STATE_CLEAR:
         case STATE_STAGE_CLEAR:
            drawBalls(graphics, true);
            break;
         case STATE_FALL:
            // tick is the fall-curve time and advances only while balls fall.
            tick++;
            drawFalling(graphics);
            break;
         default:
            break;
      }
      // Bomb overlay cycles frames 0-3.
      if(++overlayFrame > 3) {
         overlayFrame = 0;
      }
   }

   /**
    * Draws and advances every queued effect by one frame; finished effects are removed, and index
    * and size are lowered so the next element is not skipped. Codes under 2000 are pops, 2000-2999
    * big-ball bursts, 3000-4999 unlocks and 5000 and up lock appearances, all with row in
    * hundreds, column in tens and frame in units.
    */
   private void drawEffects(Graphics graphics) {
      if(effects.isEmpty()) {
         return;
      }
      int size = effects.size();
      for(int index = 0; index < size; index++) {
         int effect = ((Integer) effects.elementAt(index)).intValue();
         int frame = effect % 10;
         if(effect < 3000) {
            // Plays the pop sound once per resolve, on the first pop seen at frame 0.
            if(!popSoundPlayed && effect % 10 == 0) {
               playSound(0);
               popSoundPlayed = true;
            }
            if(effect >= 2000) {
               int row = (effect - 2000) / 100;
               int col = (effect - 2000 - row * 100) / 10;
               // A big burst centers on the big ball, whose 52-pixel sprite has its middle at col
               // * 26 + 36 (23 + 13). The combo digit rises 2 pixels per frame.
               drawClipped(col * 26 + 36 - 13, row * 26 + 36 - 2 * frame, 26, 15, (combo - 1) * 26, 0, images[imgComboDigits], graphics);
               if(frame < 5) {
                  drawClipped(col * 26 + 36 - 52, row * 26 + 36 - 52, 104, 104, frame * 104, 0, images[imgBigBurst], graphics);
               }
            } else {
               int row = (effect - 1000) / 100;
               int col = (effect - 1000 - row * 100) / 10;
               drawClipped(col * 26 + 23 - 13, row * 26 + 23 - 2 * frame, 26, 15, (combo - 1) * 26, 0, images[imgComboDigits], graphics);
               if(frame < 5) {
                  drawClipped(col * 26 + 23 - 39, row * 26 + 23 - 39, 78, 78, frame * 78, 0, images[imgBurst], graphics);
               }
            }
            // Pops last six frames; when one ends combo goes back to 0.
            if(++frame >= 6) {
               combo = 0;
               effects.removeElementAt(index);
               index--;
               size--;
            } else {
               effect++;
               effects.setElementAt(new Integer(effect), index);
            }
         } else if(effect < 5000) {
            int row = (effect - 3000) / 100;
            drawClipped((effect - 3000 - row * 100) / 10 * 26 + 23 - 64, row * 26 + 23 - 64, 128, 128, 128 * frame, 0, images[imgUnlock],
                  graphics);
            // An unlock plays eight frames, then marks the line masks stale so the freed row and
            // column can move again.
            if(++frame > 7) {
               effects.removeElementAt(index);
               lockMaskReady = false;
               index--;
               size--;
            } else {
               effect++;
               effects.setElementAt(new Integer(effect), index);
            }
         } else {
            int row = (effect - 5000) / 100;
            int col = (effect - 5000 - row * 100) / 10;
            drawClipped(col * 26 + 36 - 39, row * 26 + 36 - 39, 78, 78, 78 * frame, 0, images[imgLockAppear], graphics);
            // A lock appearance lasts two frames, then adds 20 to the cell to make it a locked
            // ball and marks the line masks stale.
            if(++frame > 1) {
               effects.removeElementAt(index);
               index--;
               size--;
               board[row][col] += 20;
               lockMaskReady = false;
            } else {
               effect++;
               effects.setElementAt(new Integer(effect), index);
            }
         }
      }
   }

   private void drawBackground(Graphics graphics) {
      drawClipped(10, 10, 156, 156, 0, 0, boardBackground, graphics);
   }

   /**
    * Animates the fall planned in fallDistances and, once every ball has landed, writes the
    * settled board and resolves again. Offset follows 4t + t squared, capped at distance * 26: at
    * tick 3 a ball has dropped 21 pixels, and a one-cell fall ends at tick 4 (32 is capped to 26).
    */
   private void drawFalling(Graphics graphics) {
      boolean landed = true;
      boolean hasLocked = false;
      // Rows 0-5 hold newly spawned balls above the board, rows 6-11 the balls already on it
      for(int row = 11; row >= 0; row--) {
         for(int col = 5; col >= 0; col--) {
            if(fallDistances[row][col] >= 0) {
               int value;
               if(row >= 6) {
                  value = board[row - 6][col];
               } else {
                  value = workBoard[row][col];
               }
               int offset = 4 * tick + tick * tick;
               int distance = fallDistances[row][col] * 26;
               if(offset < distance) {
                  landed = false;
               } else {
                  offset = distance;
               }
               int frameX = 0;
               int x = col * 26 + 23;
               // Rows 0-5 are staged rows, so row - 6 places them above the visible board before
               // they fall in.
               int y = (row - 6) * 26 + 23 + offset;
               if(value < 60) {
                  if(value >= 20 && value < 30) {
                     hasLocked = true;
                  }
                  // Balls still moving use sprite column 4; landed ones use column 0.
                  if(fallDistances[row][col] > 0 && offset != distance) {
                     frameX = 4;
                  }
                  drawClipped(x - 13, y - 13, 26, 26, frameX * 26, value % 10 * 26, images[imgBalls], graphics);
                  if(value / 10 == 1) {
                     drawClipped(x - 13, y - 13, 26, 26, overlayFrame * 26, 0, images[imgBombOverlay], graphics);
                  }
                  drawClipped(x - 9, y, 18, 9, 108, 0, images[imgEyes], graphics);
               } else if(value >= 60 && value < 70) {
                  value -= 60;
                  drawClipped(x - 13, y - 13, 52, 52, 0, value * 52, images[imgBigBalls], graphics);
                  drawClipped(x + 4, y + 21, 18, 9, 108, 0, images[imgEyes], graphics);
               }
            }
         }
      }
      drawCursor(graphics);
      if(hasLocked) {
         if(++glowFrame >= 8) {
            glowFrame = 0;
         }
         for(int row = 5; row >= 0; row--) {
            for(int col = 5; col >= 0; col--) {
               if(board[row][col] >= 20 && board[row][col] < 30) {
                  int offset = 4 * tick + tick * tick;
                  // Lock glows follow their balls down using the matching board-row distances.
                  int distance = fallDistances[row + 6][col] * 26;
                  if(offset > distance) {
                     offset = distance;
                  }
                  drawClipped(col * 26 + 8, row * 26 + 8 + offset, 30, 30, lockGlowFrames[glowFrame] * 30, 0, images[imgLockGlow], graphics);
               }
            }
         }
      }
      if(landed) {
         byte[][] settled = new byte[6][6];
         for(int row = 11; row >= 0; row--) {
            for(int col = 5; col >= 0; col--) {
               if(fallDistances[row][col] >= 0) {
                  if(row >= 6) {
                     // Board balls move down by their distance and staged balls land at row +
                     // distance - 6. Example: staged ball at row 5 with distance 2 lands on board
                     // row 1.
                     if(row + fallDistances[row][col] < 12) {
                        settled[row - 6 + fallDistances[row][col]][col] = board[row - 6][col];
                     }
                  } else {
                     settled[row + fallDistances[row][col] - 6][col] = workBoard[row][col];
                  }
               }
            }
         }
         board = settled;
         fallDistances = null;
         state = STATE_RESOLVE;
         // Cascade: the settled board is resolved unshifted. No match returns to selection;
         // otherwise the cleared workBoard becomes the board and STATE_CLEAR starts another
         // refill.
         resolveMatches(false);
         if(!hasMatches) {
            state = STATE_SELECT;
            lockMaskReady = false;
            tick = -1;
            return;
         }
         for(int row = 5; row >= 0; row--) {
            for(int col = 5; col >= 0; col--) {
               board[row][col] = workBoard[row][col];
            }
         }
         state = STATE_CLEAR;
         tick = 1;
      }
   }

   /**
    * Draws the pause menu and handles its keys. Up and down wrap over the four items, and the
    * action key or left soft key runs the selected item.
    */
   private void drawPauseMenu(Graphics graphics) {
      MainCanvas.clearScreen(graphics);
      // Dark gray header and footer bars; the selected item is drawn in yellow and the rest in
      // white.
      graphics.setColor(4210752);
      graphics.fillRect(0, 0, 176, 28);
      graphics.fillRect(0, 190, 176, 18);
      MainCanvas.drawConfirmButton(graphics);
      graphics.setColor(16776960);
      graphics.drawString("\u6682\u505c", 88, 20, 65);
      for(int item = 0; item < 4; item++) {
         graphics.setColor(16777215);
         if(item == pauseSelection) {
            graphics.setColor(16776960);
         }
         if(item != 1) {
            graphics.drawString(pauseItems[item], 88, 50 + item * 30, 17);
         } else {
            // The sound label is right-aligned (anchor TOP|RIGHT) at the center, and the on/off
            // word is placed left-aligned just after it.
            graphics.drawString(pauseItems[1], 88, 80, 24);
            if(soundOff) {
               graphics.drawString("\u5173", 84 + Font.getDefaultFont().getHeight(), 80, 20);
            } else {
               graphics.drawString("\u5f00", 84 + Font.getDefaultFont().getHeight(), 80, 20);
            }
         }
      }
      if(inputDelay < 0) {
         if(MainCanvas.isUpHeld()) {
            if(--pauseSelection < 0) {
               pauseSelection = 3;
            }
            inputDelay = keyDelay;
         } else if(MainCanvas.isDownHeld()) {
            if(++pauseSelection > 3) {
               pauseSelection = 0;
            }
            inputDelay = keyDelay;
         } else if(MainCanvas.isSoftLeftPressed() || MainCanvas.isActionHeld()) {
            if(pauseSelection == 0) {
               pauseItems = null;
               mode = modeBeforePause;
               MainCanvas.saveScores();
               inputDelay = keyDelay;
               // Resuming moves both timers forward by the pause length. Example: lastSpawnTime
               // 10,000 and a pause from 15,000 to 18,000 give 13,000, so 5,000 ms still count as
               // elapsed.
               lastSpawnTime = lastSpawnTime + System.currentTimeMillis() - pauseStartTime;
               lastHintTime = lastHintTime + System.currentTimeMillis() - pauseStartTime;
            } else if(pauseSelection == 2) {
               MainCanvas.saveScores();
               // Saves scores and clears running so the owner can leave the game screen.
               running = false;
               inputDelay = keyDelay;
            } else if(pauseSelection == 3) {
               SyraMatrix.quit();
            } else if(pauseSelection == 1) {
               soundOff = !soundOff;
               inputDelay = keyDelay;
            }
         }
      }
   }

   /**
    * Runs the mode menu and then the loader. While loadIndex is negative it draws two options and
    * reads keys. Choosing one allocates the image arrays and sets loadIndex to 0, after which one
    * image loads per frame behind a progress bar. The last load sets mode and starts the first
    * stage.
    */
   private void drawModeSelect(Graphics graphics) {
      tick++;
      if(loadIndex < 0) {
         for(int col = 0; col < 4; col++) {
            for(int row = 0; row < 4; row++) {
               drawClipped(col * 44, row * 52, 44, 52, 0, 0, menuImages[6], graphics);
            }
         }
         for(int option = 0; option < 2; option++) {
            drawClipped(29, 20 + 80 * option + 25, 32, 34, 0, 34 * option, menuImages[5], graphics);
            drawClipped(20, 11 + 80 * option + 25, 9, 52, 0, 0, menuImages[1], graphics);
            drawClipped(61, 11 + 80 * option + 25, 9, 52, 9, 0, menuImages[1], graphics);
            drawClipped(29, 11 + 80 * option + 25, 32, 9, 0, 0, menuImages[2], graphics);
            drawClipped(29, 54 + 80 * option + 25, 32, 9, 0, 9, menuImages[2], graphics);
            graphics.setClip(0, 0, 176, 208);
            graphics.setColor(250, 224, 0);
            // The highlighted option flashes between two yellows on alternate ticks.
            if(option == cursorY) {
               graphics.setColor(252, 254, 204);
               if(tick % 2 == 0) {
                  graphics.setColor(252, 254, 204);
               } else {
                  graphics.setColor(252, 254, 54);
               }
            }
            graphics.fillRect(70, 11 + 80 * option + 25, 86, 52);
            drawClipped(70, 11 + 80 * option + 25, 83, 9, 0, 0, menuImages[3], graphics);
            drawClipped(70, 54 + 80 * option + 25, 83, 9, 0, 9, menuImages[3], graphics);
            drawClipped(153, 11 + 80 * option + 25, 3, 52, 0, 0, menuImages[4], graphics);
            drawClipped(79, 28 + 80 * option + 25, 66, 18, 66 * option, 0, menuImages[0], graphics);
         }
         graphics.setClip(0, 0, 176, 208);
         graphics.setColor(16777215);
         graphics.drawString("\u8bf7\u63095\u952e\u8fdb\u5165", 88, 203, 65);
         // Up and down wrap between options 0 and 1, at most one move every few frames through
         // inputDelay.
         if(MainCanvas.isUpHeld()) {
            if(inputDelay < 0) {
               inputDelay = 2;
               if(--cursorY < 0) {
                  cursorY = 1;
                  return;
               }
            }
            return;
         }
         if(MainCanvas.isDownHeld()) {
            if(inputDelay < 0) {
               inputDelay = 2;
               if(++cursorY > 1) {
                  cursorY = 0;
                  return;
               }
            }
            return;
         }
         if(MainCanvas.isActionHeld()) {
            // Menu art is dropped before the game images are loaded; images gets 13 shared slots
            // plus 16 story or 8 survival slots.
            menuImages = null;
            loadIndex = 0;
            images = null;
            survivalImages = null;
            storyImages = null;
            tick = 0;
            images = new Image[13];
            if(cursorY == 0) {
               storyImages = new Image[16];
               return;
            }
            if(cursorY == 1) {
               survivalImages = new Image[8];
               return;
            }
         }
         return;
      }
      int total = 0;
      try {
         if(cursorY == 0) {
            // Loading order: shared /res/0.png to /res/12.png first, then the mode's own set, rN
            // for story and sN for survival.
            if(loadIndex < images.length) {
               images[loadIndex] = Image.createImage("/res/" + loadIndex + ".png");
            } else {
               storyImages[loadIndex - images.length] = Image.createImage("/res/r" + (loadIndex - images.length) + ".png");
            }
            loadIndex++;
            total = images.length + storyImages.length;
         } else if(cursorY == 1) {
            if(loadIndex < images.length) {
               images[loadIndex] = Image.createImage("/res/" + loadIndex + ".png");
            } else {
               survivalImages[loadIndex - images.length] = Image.createImage("/res/s" + (loadIndex - images.length) + ".png");
            }
            loadIndex++;
            total = images.length + survivalImages.length;
         }
      } catch(Exception e) {
         e.printStackTrace();
      }
      graphics.setColor(0);
      graphics.setClip(0, 0, 176, 208);
      graphics.fillRect(0, 0, 176, 208);
      graphics.setColor(16776960);
      graphics.drawString("\u8bfb\u53d6\u4e2d\uff0c\u8bf7\u7a0d\u5019 ", 88, 104, 17);
      // Bar width is (loadIndex + 1) * 156 / total. Example: survival total 21 after the first
      // file gives 2 * 156 / 21 = 14 pixels.
      graphics.setClip(10, 188, (loadIndex + 1) * 156 / total, 7);
      graphics.setColor(16711680);
      graphics.fillRect(10, 188, 156, 7);
      graphics.setClip(0, 0, 176, 208);
      graphics.setColor(16776960);
      graphics.drawRect(10, 188, 156, 7);
      if(loadIndex == total) {
         loadIndex = -1;
         // mode takes the chosen row: 0 story, 1 survival.
         mode = cursorY;
         buildBackgrounds();
         cursorY = 0;
         if(mode == MODE_STORY) {
            stage = 0;
            state = STATE_STORY;
            mapSelection = 0;
            initMapNodes(false);
         } else if(mode == MODE_SURVIVAL) {
            stage = 1;
            // Survival starts at transitionTick 16, inside the closed-shutter phase of
            // drawSurvivalStageClear, which shows the stage plate and builds a fresh board at tick
            // 25 before opening.
            state = STATE_STAGE_CLEAR;
            transitionTick = 16;
            score = 0;
         }
         initBoard();
         initStage();
      }
   }

   /**
    * Draws every ball except big-ball quarters 7-9 (the kind-6 quarter draws the whole 52-pixel
    * sprite). It advances each idle ball's animation and blink state, offsets the dragged line and
    * draws balls pushed past an edge again on the other side. Locked-ball glows are drawn in a
    * second pass so they sit above all balls.
    */
   private void drawBalls(Graphics graphics, boolean animate) {
      boolean hasLocked = false;
      for(int row = 5; row >= 0; row--) {
         for(int col = 5; col >= 0; col--) {
            if(board[row][col] >= 0 && board[row][col] < 70) {
               int x = col * 26 + 23;
               int y = row * 26 + 23;
               int blinkTimer = ballAnimStates[row][col] / 100;
               int frameStep = ballAnimStates[row][col] - blinkTimer * 100;
               boolean selected = isSelectedCell(col, row);
               if(selected) {
                  x += dragOffsetX;
                  y += dragOffsetY;
               }
               int frameX;
               int eyeFrame;
               // Dragged balls show the stretched frame 3 + direction (frame 0 for the big ball)
               // and eye frame 11.
               if(selected && dragDirection >= 0) {
                  frameX = 3 + dragDirection;
                  if(board[row][col] >= 60 && board[row][col] < 70) {
                     frameX = 0;
                  }
                  eyeFrame = 11;
               } else {
                  if(++frameStep > 8) {
                     frameStep = 0;
                  }
                  // When the blink timer reaches 150 it jumps to 150, 160 or 170; nine frames
                  // later (159, 169 or 179) it restarts at 0. Each value picks one of three eye
                  // sequences.
                  if(++blinkTimer == 150) {
                     blinkTimer = 150 + MainCanvas.randomInt(0, 2) * 10;
                  }
                  if(blinkTimer == 159 || blinkTimer == 169 || blinkTimer == 179) {
                     blinkTimer = 0;
                  }
                  ballAnimStates[row][col] = (short)(blinkTimer * 100 + frameStep);
                  frameX = ballFrames[frameStep];
                  // The hinted ball jitters up to 3 pixels each way for 15 frames, then hintShake
                  // returns to -1.
                  if(hintShake > 0 && row * 10 + col == hintCell) {
                     x += MainCanvas.randomInt(-3, 3);
                     y += MainCanvas.randomInt(-3, 3);
                     if(++hintShake > 15) {
                        hintShake = -1;
                     }
                  }
                  // Outside a blink the eyes look toward the cursor; 170s values play
                  // eyeDirections[1] backwards, so blink 173 shows eyeDirections[1][5].
                  if(blinkTimer < 150) {
                     eyeFrame = eyeDirection(x, y);
                  } else if((blinkTimer - 150) / 10 != 0 && (blinkTimer - 150) / 10 != 1) {
                     eyeFrame = eyeDirections[1][8 - (blinkTimer - 150) % 10];
                  } else {
                     eyeFrame = eyeDirections[(blinkTimer - 150) / 10][(blinkTimer - 150) % 10];
                  }
               }
               int color = tileColor(board[row][col]);
               if(board[row][col] / 10 == 0) {
                  drawClipped(x - 13, y - 13, 26, 26, frameX * 26, color * 26, images[imgBalls], graphics);
                  drawClipped(x - 9, y, 18, 9, eyeFrame * 18, 0, images[imgEyes], graphics);
               } else if(board[row][col] / 10 == 1) {
                  drawClipped(x - 13, y - 13, 26, 26, frameX * 26, color * 26, images[imgBalls], graphics);
                  // Bombs use fixed eye frame 10 (x 180) and the animated bomb overlay.
                  drawClipped(x - 9, y, 18, 9, 180, 0, images[imgEyes], graphics);
                  drawClipped(x - 13, y - 13, 26, 26, overlayFrame * 26, 0, images[imgBombOverlay], graphics);
               } else if(board[row][col] / 10 == 2) {
                  hasLocked = true;
                  drawClipped(x - 13, y - 13, 26, 26, frameX * 26, color * 26, images[imgBalls], graphics);
                  drawClipped(x - 9, y, 18, 9, eyeFrame * 18, 0, images[imgEyes], graphics);
               } else if(board[row][col] / 10 == 6) {
                  drawClipped(x - 13, y - 13, 52, 52, frameX * 52, color * 52, images[imgBigBalls], graphics);
                  drawClipped(x + 4, y + 21, 18, 9, eyeFrame * 18, 0, images[imgEyes], graphics);
               }
               // Balls pushed past an edge are drawn again on the opposite side
               if(board[row][col] < 30 && (x < 23 || x > 153 || y < 23 || y > 153)) {
                  if(x < 23) {
                     x += 156;
                  } else if(x > 153) {
                     x -= 156;
                  }
                  if(y < 23) {
                     y += 156;
                  } else if(y > 153) {
                     y -= 156;
                  }
                  if(board[row][col] / 10 != 0 && board[row][col] / 10 != 2) {
                     if(board[row][col] / 10 == 1) {
                        drawClipped(x - 13, y - 13, 26, 26, frameX * 26, color * 26, images[imgBalls], graphics);
                        drawClipped(x - 9, y, 18, 9, 180, 0, images[imgEyes], graphics);
                        drawClipped(x - 13, y - 13, 26, 26, overlayFrame * 26, 0, images[imgBombOverlay], graphics);
                     }
                  } else {
                     drawClipped(x - 13, y - 13, 26, 26, frameX * 26, color * 26, images[imgBalls], graphics);
                     drawClipped(x - 9, y, 18, 9, eyeFrame * 18, 0, images[imgEyes], graphics);
                  }
               }
            }
         }
      }
      // keyTrigger sets this again on frames where a drag key is held, so the stretched sprite
      // shows only while the key is down.
      dragDirection = -1;
      if(hasLocked) {
         if(++glowFrame >= 8) {
            glowFrame = 0;
         }
         for(int row = 5; row >= 0; row--) {
            for(int col = 5; col >= 0; col--) {
               if(board[row][col] >= 20 && board[row][col] < 30) {
                  int x = col * 26 + 23;
                  int y = row * 26 + 23;
                  if(isSelectedCell(col, row)) {
                     x += dragOffsetX;
                     y += dragOffsetY;
                  }
                  drawClipped(x - 15, y - 15, 30, 30, lockGlowFrames[glowFrame] * 30, 0, images[imgLockGlow], graphics);
               }
            }
         }
      }
   }

   /**
    * Draws the four prebuilt border strips around the board and the four corner pieces from the
    * survival corner sheet.
    */
   private void drawFrame(Graphics graphics) {
      drawClipped(0, 0, 176, 10, 0, 0, frameImages[0], graphics);
      drawClipped(0, 166, 176, 42, 0, 0, frameImages[1], graphics);
      drawClipped(0, 10, 10, 156, 0, 0, frameImages[2], graphics);
      drawClipped(166, 10, 10, 156, 0, 0, frameImages[3], graphics);
      drawClipped(4, 4, 11, 11, 0, 0, survivalImages[survImgCorners], graphics);
      drawClipped(161, 4, 11, 11, 11, 0, survivalImages[survImgCorners], graphics);
      drawClipped(4, 161, 11, 11, 22, 0, survivalImages[survImgCorners], graphics);
      drawClipped(161, 161, 11, 11, 33, 0, survivalImages[survImgCorners], graphics);
   }

   /**
    * Draws the cursor: a pulsing marker in STATE_SELECT, and during a drag or snap back a grip
    * that follows the drag offsets. The grip is drawn twice, the second copy shifted by 156 pixels
    * when past an edge, so it shows on both sides of the wrap.
    */
   private void drawCursor(Graphics graphics) {
      switch(state) {
         case STATE_SELECT:
            if(++cursorFrame >= 7) {
               cursorFrame = 0;
            }
            drawClipped(cursorX * 26 + 23 - 9, cursorY * 26 + 23 - 10, 17, 19, 17 * cursorFrames[cursorFrame], 0, images[imgCursor], graphics);
            break;
         case STATE_DRAG:
         case STATE_SNAP_BACK:
            {
               // cursorFrame runs from -1 up to 3 during a drag; keyTrigger lets a drag with no
               // movement be cancelled only once it has reached 3.
               if(state == STATE_DRAG) {
                  if(++cursorFrame >= 4) {
                     cursorFrame = 3;
                  }
               } else if(state == STATE_SNAP_BACK && --cursorFrame < 0) {
                  cursorFrame = 0;
               }
               int x = cursorX * 26 + dragOffsetX;
               int y = cursorY * 26 + dragOffsetY;
               drawClipped(x + 14, y + 13, 17, 19, 17 * dragCursorFrames[cursorFrame], 0, images[imgCursor], graphics);
               if(x < 0) {
                  x += 156;
               } else if(x > 130) {
                  x -= 156;
               }
               if(y < 0) {
                  y += 156;
               } else if(y > 130) {
                  y -= 156;
               }
               drawClipped(x + 14, y + 13, 17, 19, 17 * dragCursorFrames[cursorFrame], 0, images[imgCursor], graphics);
               break;
            }
         default:
            break;
      }
   }

   /**
    * Story mode frame: switches on state to draw the board, curtain transitions, dialogue, map,
    * item use, game over or ending. It always finishes with handleStoryInput. Curtain offsets use
    * 2t + t squared, capped at 104 pixels, so they close in about 10 ticks.
    */
   private void updateStory(Graphics graphics) {
      switch(state) {
         case STATE_SELECT:
         case STATE_DRAG:
         case STATE_SNAP_BACK:
         case STATE_CLEAR:
         case STATE_FALL:
            drawBackground(graphics);
            drawBoard(graphics);
            drawCursor(graphics);
            drawEffects(graphics);
            graphics.setClip(0, 0, 176, 208);
            drawStoryPanel(graphics);
            drawStoryScore(graphics);
            // Reaching the target ends the board phase and starts the stage-clear curtains.
            if(clearedCount >= targetCount) {
               tick = 0;
               state = STATE_STAGE_CLEAR;
            }
            break;
         case STATE_STAGE_CLEAR:
            if(tick < 22) {
               int offset = 2 * tick + tick * tick;
               if(offset > 104) {
                  offset = 104;
               }
               drawCurtains(offset, graphics);
               if(tick == 23) {
                  cursorX = 0;
                  dialogLines = getStageDialog();
                  textBox = new WrappedText(dialogLines[2], 18, 20, 98, 52, 0, Font.getDefaultFont());
               }
            } else {
               if(tick == 22) {
                  cursorX = 2;
                  dialogLines = getStageDialog();
                  textBox = new WrappedText(dialogLines[2], 18, 20, 98, 52, 0, Font.getDefaultFont());
                  tick = 0;
                  cursorY = -1;
                  state = STATE_DIALOGUE;
                  return;
               }
               // Dialogue returns here with tick 48; the map shows behind curtains opening by 104
               // - 2s - s squared with s = tick - 48, fully open at s = 10. Tick 73 moves to
               // STATE_MAP.
               if(tick < 72) {
                  drawClipped(0, 0, 176, 208, 0, 0, storyImages[storyImgMap], graphics);
                  int step = tick - 48;
                  int offset = 104 - 2 * step - step * step;
                  if(offset < 0) {
                     offset = 0;
                  }
                  drawCurtains(offset, graphics);
               }
            }
            if(tick == 73) {
               tick = 0;
               state = STATE_MAP;
            }
            tick++;
            break;
         case STATE_GAME_OVER:
            if(tick < 22) {
               int offset = 2 * tick + tick * tick;
               if(offset > 104) {
                  offset = 104;
               }
               TitleScreen.drawBannerBottom(offset - 104, graphics, storyImages[storyImgCurtain]);
               TitleScreen.drawBannerTop(208 - offset, graphics, storyImages[storyImgCurtain]);
            } else if(tick == 22) {
               // At tick 22 a 44x52 dither tile is built once, converted to an immutable image,
               // and the game-over text sheet is loaded.
               if(flashPattern == null) {
                  flashPattern = Image.createImage(44, 52);
                  Graphics patternGraphics = flashPattern.getGraphics();
                  for(int y = 0; y < 52; y += 2) {
                     for(int x = 0; x < 44; x += 2) {
                        patternGraphics.drawImage(images[imgDitherDot], x, y, 20);
                     }
                  }
                  flashPattern = Image.createImage(flashPattern);
                  try {
                     gameOverText = Image.createImage("/res/gameover2.png");
                  } catch(IOException e) {
                     e.printStackTrace();
                  }
               }
            } else if(tick < 60) {
               graphics.setClip(0, 0, 176, 208);
               graphics.setColor(0);
               graphics.fillRect(0, 0, 176, 208);
               // Curtains part by at most 44 pixels, leaving a 60-pixel band at top and bottom for
               // the flash and text.
               int offset = 2 * (tick - 22) + (tick - 22) * (tick - 22);
               if(offset > 44) {
                  offset = 44;
               }
               int curtain = 104 - offset;
               TitleScreen.drawBannerBottom(curtain - 104, graphics, storyImages[storyImgCurtain]);
               TitleScreen.drawBannerTop(208 - curtain, graphics, storyImages[storyImgCurtain]);
               // Dither flash over the middle band from tick 29 to 37, solid white on tick 32;
               // from tick 38 the text steps through four frames, one every 4 ticks.
               if(tick >= 29 && tick < 38) {
                  graphics.setClip(0, 60, 176, 88);
                  for(int row = 0; row < 2; row++) {
                     for(int col = 0; col < 4; col++) {
                        graphics.drawImage(flashPattern, col * 44, 60 + row * 44, 20);
                     }
                  }
                  if(tick >= 32 && tick < 33) {
                     graphics.setColor(16777215);
                     graphics.fillRect(0, 60, 176, 88);
                  }
               }
               if(tick >= 38) {
                  gameOverFrame = (tick - 38) / 4;
                  if(gameOverFrame > 3) {
                     gameOverFrame = 3;
                  }
                  drawClipped(30, 90, 117, 28, 0, gameOverFrame * 28, gameOverText, graphics);
               }
            } else {
               if(tick == 60) {
                  flashPattern = null;
                  gameOverText = null;
                  try {
                     // From tick 60 flashPattern is reused to hold the countdown digit sheet.
                     flashPattern = Image.createImage("/res/r4.png");
                  } catch(IOException e) {
                     e.printStackTrace();
                  }
               }
               graphics.setClip(0, 0, 176, 208);
               graphics.setColor(0);
               graphics.fillRect(0, 0, 176, 208);
               int curtain = 60;
               TitleScreen.drawBannerBottom(curtain - 104, graphics, storyImages[storyImgCurtain]);
               TitleScreen.drawBannerTop(208 - curtain, graphics, storyImages[storyImgCurtain]);
               graphics.setClip(0, 0, 176, 208);
               graphics.setColor(16711680);
               graphics.drawString("\u8bf7\u63095\u952e\u7ee7\u7eed\u6e38\u620f", 88, 119, 17);
               // The action key retries the same stage through STATE_STAGE_INTRO.
               if(MainCanvas.isActionHeld()) {
                  flashPattern = null;
                  state = STATE_STAGE_INTRO;
                  tick = 0;
                  return;
               }
               // Countdown digit from 9 to 0, one step per 10 ticks (tick 95 shows 9 - 35 / 10 =
               // 6). Past 0 running is cleared.
               int countdown = 9 - (tick - 60) / 10;
               if(countdown >= 0) {
                  drawClipped(86, 89, 7, 13, 7 * countdown, 0, flashPattern, graphics);
               } else {
                  running = false;
               }
            }
            tick++;
            break;
         case STATE_ENDING:
            graphics.setClip(0, 0, 176, 208);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 176, 208);
            graphics.drawImage(endingBackground, 0, 0, 20);
            graphics.setColor(16777215);
            // The ending text holds for 32 ticks, then scrolls up one pixel per tick. A closing
            // line appears once more than lineCount + 1 lines have scrolled, and running is
            // cleared after lineCount + 3.
            if(tick < 32) {
               textBox.draw(graphics, 18, 110);
            } else {
               textBox.draw(graphics, 18, 110 - (tick - 32));
               if((tick - 32) / textBox.lineHeight > textBox.lineCount + 1) {
                  graphics.drawString("\u6e38\u620f\u7ed3\u675f\uff0c\u8c22\u8c22\u4e0b\u8f7d\uff01 ", 10, 140,
                        20);
               }
               if((tick - 32) / textBox.lineHeight > textBox.lineCount + 3) {
                  running = false;
               }
            }
            drawClipped(0, 0, 106, 53, 0, tick / 4 % 2 * 53, endingSprite, graphics);
            // Curtains open over the first ticks of the ending; 104 minus the growing offset
            // reaches 0 at tick 10.
            if(tick <= 24) {
               int offset = 2 * tick + tick * tick;
               if(offset > 104) {
                  offset = 104;
               }
               int curtain = 104 - offset;
               TitleScreen.drawBannerBottom(curtain - 104, graphics, storyImages[storyImgCurtain]);
               TitleScreen.drawBannerTop(208 - curtain, graphics, storyImages[storyImgCurtain]);
            }
            tick++;
            break;
         case STATE_MAP:
            if(mapNodes == null) {
               initMapNodes(false);
            }
            drawClipped(0, 0, 176, 208, 0, 0, storyImages[storyImgMap], graphics);
            // Stage markers blink, shown on three ticks out of every six.
            if(tick / 3 % 2 == 0) {
               graphics.setClip(0, 0, 176, 208);
               int nodeCount = mapNodes.length / 3;
               for(int node = 0; node < nodeCount; node++) {
                  graphics.setColor(16711680);
                  graphics.drawRect(mapNodes[node * 3 + 1] - 4, mapNodes[node * 3 + 2] - 4, 10, 10);
               }
            }
            drawClipped(mapNodes[3 * mapSelection + 1] - 4, mapNodes[3 * mapSelection + 2] - 5, 11, 14, 0, 0, storyImages[storyImgMapCursor], graphics);
            tick++;
            break;
         case STATE_STAGE_INTRO:
            // Stage intro: curtains close, then at tick 22 the stage's opening line (index 0)
            // starts the dialogue. The dialogue ends by building the board and returning at tick
            // 25, where the curtains open over the board until tick 48.
            if(tick < 22) {
               int offset = 2 * tick + tick * tick;
               if(offset > 104) {
                  offset = 104;
               }
               drawCurtains(offset, graphics);
            } else {
               if(tick == 22) {
                  dialogLines = getStageDialog();
                  state = STATE_DIALOGUE;
                  textBox = new WrappedText(dialogLines[0], 18, 20, 98, 52, 0, Font.getDefaultFont());
                  cursorX = 0;
                  tick = 0;
                  return;
               }
               drawBackground(graphics);
               drawBalls(graphics, false);
               drawCursor(graphics);
               drawStoryPanel(graphics);
               drawStoryScore(graphics);
               int step = tick - 24;
               int offset = 104 - 2 * step - step * step;
               if(offset < 0) {
                  offset = 0;
               }
               drawCurtains(offset, graphics);
            }
            if(tick > 48) {
               state = STATE_SELECT;
               tick = -1;
               return;
            }
            tick++;
            break;
         case STATE_DIALOGUE:
            // Dialogue shows two lines: cursorX is the line index, 0 and 2 in the top box and 1
            // and 3 in the bottom box. Each holds 18 ticks, scrolls one pixel per tick until its
            // last two lines show, then holds.
            for(int row = 0; row < 4; row++) {
               for(int col = 0; col < 4; col++) {
                  drawClipped(col * 44, row * 52, 44, 52, 0, 0, storyImages[storyImgCurtain], graphics);
               }
            }
            drawCurtains(104, graphics);
            if(cursorX != 0 && cursorX != 2) {
               if(cursorX == 1 || cursorX == 3) {
                  drawClipped(43, 130, 128, 64, 0, 64, storyImages[storyImgDialogBox], graphics);
                  if(tick < 18) {
                     textBox.draw(graphics, 58, 134);
                  } else if((tick - 18) / textBox.lineHeight < textBox.lineCount - 2) {
                     textBox.draw(graphics, 58, 134 - (tick - 18));
                  } else if(tick - 18 < (textBox.lineCount - 2) * textBox.lineHeight + 25) {
                     textBox.draw(graphics, 58, 134 - (textBox.lineCount - 2) * textBox.lineHeight);
                  }
                  // Bottom-box line done: cursorX -1 ends the dialogue below.
                  if(tick - 18 == (textBox.lineCount - 2) * textBox.lineHeight + 24) {
                     cursorX = -1;
                     textBox = null;
                     tick = 0;
                  }
               }
            } else {
               drawClipped(12, 14, 128, 64, 0, 0, storyImages[storyImgDialogBox], graphics);
               if(tick < 18) {
                  textBox.draw(graphics, 18, 20);
               } else if((tick - 18) / textBox.lineHeight < textBox.lineCount - 2) {
                  textBox.draw(graphics, 18, 20 - (tick - 18));
               } else if(tick - 18 < (textBox.lineCount - 2) * textBox.lineHeight + 19) {
                  textBox.draw(graphics, 18, 20 - (textBox.lineCount - 2) * textBox.lineHeight);
               }
               // Top-box line done: the reply line (cursorX + 1) starts in the bottom box.
               // Example: lineCount 4, lineHeight 14 switches at tick 18 + 28 + 18 = 64.
               if(tick - 18 == (textBox.lineCount - 2) * textBox.lineHeight + 18) {
                  cursorX++;
                  textBox = new WrappedText(dialogLines[cursorX], 58, 134, 97, 52, 0, Font.getDefaultFont());
                  tick = 0;
               }
            }
            // The action key skips the rest of the dialogue.
            if(!MainCanvas.isActionHeld() && cursorX >= 0) {
               tick++;
               break;
            }
            textBox = null;
            dialogLines = null;
            // cursorY >= 0 means the pre-stage dialogue: build the board and open the curtains
            // from tick 25. Otherwise it was the post-stage dialogue: grant the stage's item and
            // open the map.
            if(cursorY >= 0) {
               cursorX = 0;
               cursorY = 0;
               tick = 25;
               initBoard();
               initStage();
               state = STATE_STAGE_INTRO;
            } else {
               cursorX = 0;
               cursorY = 0;
               tick = 48;
               state = STATE_STAGE_CLEAR;
               if(getRewardItem() >= 0) {
                  itemCounts[getRewardItem()]++;
               }
               // Clearing stage 17 ends the story: game images are released and the ending text
               // and art load.
               if(stage == 17) {
                  state = STATE_ENDING;
                  tick = 0;
                  images = null;
                  textBox = new WrappedText(getEndingText(), 18, 110, 140, 91, 0, Font.getDefaultFont());
                  try {
                     endingBackground = Image.createImage("/res/rpgpass1.png");
                     endingSprite = Image.createImage("/res/rpgpass2.png");
                  } catch(Exception e) {
                     e.printStackTrace();
                  }
               }
            }
            return;
         case STATE_ITEM:
            drawBackground(graphics);
            drawBalls(graphics, false);
            // Item use: ticks 0-4 grow the magic circle, tick 5 waits while handleStoryInput reads
            // the target, and ticks 10-14 shrink it. At 15 the board resolves like a move.
            if(tick < 5) {
               drawCursor(graphics);
               drawClipped(cursorX * 26 + 23 - 45, cursorY * 26 + 23 - 46, 90, 90, tick * 90, 0, storyImages[storyImgMagicCircle], graphics);
               tick++;
            } else if(tick == 5) {
               drawClipped(cursorX * 26 + 23 - 8, cursorY * 26 + 23 - 2, 15, 24, selectedItem * 15, 0, storyImages[storyImgItemIcons], graphics);
            } else if(tick >= 10) {
               drawCursor(graphics);
               drawClipped(cursorX * 26 + 23 - 45, cursorY * 26 + 23 - 46, 90, 90, (14 - tick) * 90, 0, storyImages[storyImgMagicCircle], graphics);
               tick++;
               if(tick == 15) {
                  selectedItem = -1;
                  tick = 0;
                  state = STATE_RESOLVE;
                  resolveMatches(true);
                  if(hasMatches) {
                     lastSpawnTime = System.currentTimeMillis();
                     if(mode == MODE_STORY) {
                        lastHintTime = System.currentTimeMillis();
                        hintShake = -1;
                        hintCell = -100;
                     }
                     hourglassFrame = -1;
                     // The cursor snaps to its landing cell and the drag state clears, as after a
                     // successful slide in keyTrigger.
                     cursorX = (byte)((cursorX * 26 + 13 + dragOffsetX + 156) % 156 / 26);
                     cursorY = (byte)((cursorY * 26 + 13 + dragOffsetY + 156) % 156 / 26);
                     dragAxis = 0;
                     dragOffsetX = 0;
                     dragOffsetY = 0;
                     for(int row = 5; row >= 0; row--) {
                        for(int col = 5; col >= 0; col--) {
                           board[row][col] = workBoard[row][col];
                        }
                     }
                     state = STATE_CLEAR;
                     tick = 1;
                  } else {
                     state = STATE_SELECT;
                     tick = 0;
                  }
               }
            }
            drawEffects(graphics);
            graphics.setClip(0, 0, 176, 208);
            drawStoryPanel(graphics);
            drawStoryScore(graphics);
            break;
         case STATE_STORY:
            // Intro text screen: up and down scroll the text, arrows show when more text lies that
            // way, and the action key goes to the map.
            if(textBox == null) {
               textBox = new WrappedText(getStoryIntro(), 5, 5, 164, 198, 0, Font.getDefaultFont());
            }
            graphics.setColor(0);
            graphics.fillRect(0, 0, 176, 208);
            graphics.setColor(255, 255, 255);
            textBox.draw(graphics, 5, 5);
            if(textBox.canScrollDown()) {
               drawClipped(169, 200, 7, 7, 0, 7, storyImages[storyImgScrollArrows], graphics);
            }
            if(textBox.canScrollUp()) {
               drawClipped(169, 4, 7, 7, 0, 0, storyImages[storyImgScrollArrows], graphics);
            }
            if(inputDelay < 0) {
               if(MainCanvas.isUpHeld()) {
                  if(textBox.canScrollUp()) {
                     textBox.scrollUp();
                  }
                  inputDelay = 1;
                  break;
               }
               if(MainCanvas.isDownHeld()) {
                  if(textBox.canScrollDown()) {
                     textBox.scrollDown();
                  }
                  inputDelay = 1;
                  break;
               }
               if(MainCanvas.isActionHeld()) {
                  textBox = null;
                  tick = 0;
                  state = STATE_MAP;
                  inputDelay = 1;
               }
            }
            break;
         default:
            break;
      }
      handleStoryInput();
   }

   /**
    * Draws the story border tiles, bars and side panels, the animated level icon and two-digit
    * counts for the three items. The icon alternates frames 0 and 1 every 5 ticks while the timer
    * is below 100, then holds frame 2 from 100 to 104.
    */
   private void drawStoryPanel(Graphics graphics) {
      for(int tile = 0; tile < 4; tile++) {
         graphics.setClip(0, 0, 172, 10);
         graphics.drawImage(images[imgBorderTile], 44 * tile, 0, 20);
         graphics.setClip(0, 168, 172, 40);
         graphics.drawImage(images[imgBorderTile], 44 * tile, 208, 36);
         graphics.setClip(0, 0, 10, 208);
         graphics.drawImage(images[imgBorderTile], 0, 52 * tile, 20);
         graphics.setClip(166, 0, 10, 208);
         graphics.drawImage(images[imgBorderTile], 176, 52 * tile, 24);
      }
      graphics.setClip(0, 0, 176, 208);
      for(int side = 0; side < 2; side++) {
         graphics.drawImage(storyImages[storyImgHorizontalBar], 4, 4 + 162 * side, 20);
         graphics.drawImage(storyImages[storyImgVerticalBar], 4 + 162 * side, 10, 20);
      }
      graphics.drawImage(storyImages[storyImgPanelLeft], 4, 178, 20);
      graphics.drawImage(storyImages[storyImgPanelRight], 83, 172, 20);
      if(levelIconTimer < 100) {
         if(++levelIconTimer == 10) {
            levelIconTimer = 0;
         }
         drawClipped(146, 178, 23, 23, levelIconTimer / 5 * 23, levelInfo[0] * 23, storyImages[storyImgLevelIcons], graphics);
      } else {
         drawClipped(146, 178, 23, 23, 46, levelInfo[0] * 23, storyImages[storyImgLevelIcons], graphics);
         if(++levelIconTimer >= 105) {
            levelIconTimer = 0;
         }
      }
      drawClipped(106, 176, 34, 5, 0, 0, storyImages[storyImgItemLabel], graphics);
      for(int item = 0; item < 3; item++) {
         drawClipped(109 + item * 12, 182, 3, 7, itemCounts[item] / 10 * 3, 0, storyImages[storyImgItemDigits], graphics);
         drawClipped(113 + item * 12, 182, 3, 7, itemCounts[item] % 10 * 3, 0, storyImages[storyImgItemDigits], graphics);
      }
   }

   /**
    * Drains pendingScore into score, draws the 7-digit score and progress bar, and runs the story
    * timers. Each frame moves up to 1,110 points: pendingScore 1,230 moves 1,110, then 110, then
    * 10. Every gain is a multiple of 10, so it ends at exactly 0.
    */
   private void drawStoryScore(Graphics graphics) {
      if(pendingScore > 0) {
         if(pendingScore >= 1000) {
            pendingScore -= 1000;
            score += 1000;
         }
         if(pendingScore >= 100) {
            pendingScore -= 100;
            score += 100;
         }
         if(pendingScore >= 10) {
            pendingScore -= 10;
            score += 10;
         }
      }
      scoreDigits[0] = (byte)(score / 1000000);
      scoreDigits[1] = (byte)(score % 1000000 / 100000);
      scoreDigits[2] = (byte)(score % 100000 / 10000);
      scoreDigits[3] = (byte)(score % 10000 / 1000);
      scoreDigits[4] = (byte)(score % 1000 / 100);
      scoreDigits[5] = (byte)(score % 100 / 10);
      scoreDigits[6] = (byte)(score % 10);
      for(int digit = 0; digit < 7; digit++) {
         drawClipped(12 + 9 * digit, 186, 7, 13, scoreDigits[digit] * 7, 0, storyImages[storyImgScoreDigits], graphics);
      }
      drawClipped(97, 194, 40 * clearedCount / targetCount, 7, 0, 0, storyImages[storyImgProgressBar], graphics);
      if(state != STATE_STAGE_CLEAR) {
         // Each lock interval without a successful move locks a random ball.
         if((int)(System.currentTimeMillis() - lastSpawnTime) > spawnInterval) {
            spawnLock();
            levelIconTimer = 100;
            lastSpawnTime = System.currentTimeMillis();
         }
         int sinceHint = (int)(System.currentTimeMillis() - lastHintTime);
         // After 15 s without a hint or match, findHintMove picks a ball to shake; finding none
         // while the player can move ends the game.
         if(hintShake < 0 && sinceHint > 15000) {
            hintCell = (byte) findHintMove();
            hintShake = 1;
            lastHintTime = System.currentTimeMillis();
            if(hintCell == -1 && (state == STATE_SELECT || state == STATE_DRAG)) {
               state = STATE_GAME_OVER;
            }
         }
      }
      // Every 120 frames during selection or dragging the board is checked for any move; none
      // means game over.
      if(++hintCheckTimer > 120 && (state == STATE_SELECT || state == STATE_DRAG)) {
         hintCheckTimer = 0;
         if(findHintMove() < 0) {
            state = STATE_GAME_OVER;
            tick = 0;
         }
      }
   }

   /**
    * Draws the top and bottom curtains closed by offset pixels (104 fully shut), each carrying a
    * level icon that moves with it.
    */
   private void drawCurtains(int offset, Graphics graphics) {
      TitleScreen.drawBannerBottom(offset - 104, graphics, storyImages[storyImgCurtain]);
      drawClipped(132, 32 + offset - 104, 23, 23, 0, levelInfo[0] * 23, storyImages[storyImgLevelIcons], graphics);
      TitleScreen.drawBannerTop(208 - offset, graphics, storyImages[storyImgCurtain]);
      drawClipped(21, 251 - offset, 23, 23, 0, 184, storyImages[storyImgLevelIcons], graphics);
   }

   /**
    * Survival panel: drains pendingScore one step per frame (1,000, else 100, else 10, so 1,230
    * takes four frames), draws the score, the lock timer bar, the hourglass and the progress bar,
    * and spawns locks on the interval.
    */
   private void drawSurvivalPanel(Graphics graphics) {
      if(pendingScore > 0) {
         if(pendingScore >= 1000) {
            pendingScore -= 1000;
            score += 1000;
         } else if(pendingScore >= 100) {
            pendingScore -= 100;
            score += 100;
         } else {
            pendingScore -= 10;
            score += 10;
         }
      }
      scoreDigits[0] = (byte)(score / 1000000);
      scoreDigits[1] = (byte)(score % 1000000 / 100000);
      scoreDigits[2] = (byte)(score % 100000 / 10000);
      scoreDigits[3] = (byte)(score % 10000 / 1000);
      scoreDigits[4] = (byte)(score % 1000 / 100);
      scoreDigits[5] = (byte)(score % 100 / 10);
      scoreDigits[6] = (byte)(score % 10);
      for(int digit = 0; digit < 7; digit++) {
         drawClipped(15 + 8 * digit, 185, 7, 13, scoreDigits[digit] * 7, 0, survivalImages[survImgScoreDigits], graphics);
      }
      int barWidth = 0;
      if(state != STATE_STAGE_CLEAR) {
         int elapsed = (int)(System.currentTimeMillis() - lastSpawnTime);
         if(elapsed > spawnInterval) {
            spawnLock();
            playSound(2);
            lastSpawnTime = System.currentTimeMillis();
            hintShake = -1;
            hintCell = -100;
            hourglassFrame = -1;
            elapsed = 0;
         }
         // Timer bar is 82 pixels at a full interval. Example: a 36,000 ms interval passes 54
         // pixels after about 23,707 ms, starting the hourglass.
         barWidth = 82 * elapsed / spawnInterval;
         if(hourglassFrame < 0 && barWidth > 54) {
            hourglassFrame = 0;
         }
         // Past 54 pixels the move search runs every frame without shaking; a -1 result makes
         // updateSurvival end the game.
         if(hintShake < 0 && barWidth > 54) {
            hintCell = (byte) findHintMove();
            hintShake = -1;
         }
      }
      graphics.setClip(89, 191, barWidth, 9);
      graphics.drawImage(survivalImages[survImgTimeBar], 89, 191, 20);
      graphics.setClip(0, 0, 176, 208);
      graphics.drawImage(timeBarImages[1], 91, 188, 20);
      graphics.drawImage(timeBarImages[2], 91, 201, 20);
      graphics.setClip(86, 188, 5, 15);
      graphics.drawImage(timeBarImages[0], 86, 188, 20);
      graphics.setClip(169, 188, 5, 15);
      graphics.drawImage(timeBarImages[0], 160, 188, 20);
      if(hourglassFrame < 0) {
         graphics.setClip(134, 188, 17, 14);
         graphics.drawImage(survivalImages[survImgHourglass], 134, 188, 20);
      } else {
         graphics.setClip(134, 188, 17, 14);
         graphics.drawImage(survivalImages[survImgHourglass], 134, 188, 20);
         // Frame index is advanced before drawing, so the cycle shows indices 1 to 7.
         hourglassFrame++;
         drawClipped(134, 188, 17, 14, hourglassFrames[hourglassFrame] * 17, 0, survivalImages[survImgHourglass], graphics);
         if(hourglassFrame >= 7) {
            hourglassFrame = 0;
         }
      }
      graphics.setClip(86, 176, 84 * clearedCount / targetCount, 7);
      graphics.drawImage(survivalImages[survImgProgressBar], 89, 176, 20);
      drawClipped(85, 173, 88, 13, 0, 0, survivalImages[survImgProgressFrame], graphics);
   }

   /**
    * Survival frame: in board states it draws, reads keys and advances animations, then moves to
    * stage clear when the target is met or to game over when no move was found. Game over closes
    * the shutters over 30 ticks, then records the score.
    */
   private void updateSurvival(Graphics graphics) {
      switch(state) {
         case STATE_SELECT:
         case STATE_DRAG:
         case STATE_SNAP_BACK:
         case STATE_CLEAR:
         case STATE_FALL:
            drawBackground(graphics);
            drawBoard(graphics);
            drawCursor(graphics);
            drawEffects(graphics);
            graphics.setClip(0, 0, 176, 208);
            drawFrame(graphics);
            drawSurvivalPanel(graphics);
            keyTrigger();
            updateAnimations();
            // stage goes up here, so the stage plate and the new targets already use the next
            // stage.
            if(clearedCount >= targetCount) {
               state = STATE_STAGE_CLEAR;
               tick = 0;
               transitionTick = 0;
               stage++;
            }
            if(hintCell == -1) {
               tick = 0;
               transitionTick = 0;
               state = STATE_GAME_OVER;
            }
            break;
         case STATE_STAGE_CLEAR:
            drawSurvivalStageClear(graphics);
            break;
         case STATE_GAME_OVER:
            if(transitionTick < 30) {
               drawClipped(10, 10, 156, 156, 0, 0, boardBackground, graphics);
               drawBoard(graphics);
               drawEffects(graphics);
               // Shutters slide in by 2t + t squared / 2, capped at 78: tick 7 gives 14 + 24 = 38,
               // and tick 11 reaches the cap.
               int offset = 2 * transitionTick + transitionTick * transitionTick / 2;
               if(offset > 78) {
                  offset = 78;
               }
               drawClipped(10, -68 + offset, 156, 78, 0, 0, shutterImages[0], graphics);
               drawClipped(16, 6 + offset, 144, 4, 16, 0, frameImages[1], graphics);
               drawClipped(10, 166 - offset, 156, 78, 0, 0, shutterImages[1], graphics);
               drawClipped(16, 166 - offset, 144, 4, 16, 6, frameImages[0], graphics);
               graphics.setClip(0, 0, 176, 208);
               drawFrame(graphics);
               drawSurvivalPanel(graphics);
               if(transitionTick > 16) {
                  graphics.setClip(0, 0, 176, 208);
                  graphics.setColor(16711680);
                  graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
                  graphics.drawString("\u6311\u6218\u7ed3\u675f", 88, 60, 17);
                  graphics.setFont(Font.getDefaultFont());
               }
            } else {
               int rank;
               // highScores holds 8 slots in descending order. rank ends at the slot the score
               // goes into, after any equal scores; 8 means it did not place. Lower entries shift
               // down one, and highlightIndex records the slot.
               for(rank = 8; rank > 0 && score > MainCanvas.highScores[rank - 1]; rank--) {}
               if(rank != 8) {
                  TitleScreen.highlightIndex = rank;
                  for(int slot = 7; slot > rank; slot--) {
                     MainCanvas.highScores[slot] = MainCanvas.highScores[slot - 1];
                     MainCanvas.highScoreNames[slot] = MainCanvas.highScoreNames[slot - 1];
                     MainCanvas.highScoreStages[slot] = MainCanvas.highScoreStages[slot - 1];
                  }
                  MainCanvas.highScores[TitleScreen.highlightIndex] = score;
                  MainCanvas.highScoreStages[TitleScreen.highlightIndex] = stage;
                  running = false;
               } else {
                  running = false;
               }
            }
            transitionTick++;
            break;
         default:
            break;
      }
   }

   /**
    * Survival stage transition in three phases: ticks 0-14 close the shutters over the board,
    * ticks 15-25 show the stage number plate and build a new board at 25, and from 26 the balls
    * scroll in and the shutters open. Tick 95 returns to selection and restarts the lock timer.
    */
   private void drawSurvivalStageClear(Graphics graphics) {
      if(mode == MODE_SURVIVAL) {
         if(transitionTick < 15) {
            drawClipped(10, 10, 156, 156, 0, 0, boardBackground, graphics);
            drawBoard(graphics);
            drawEffects(graphics);
            int offset = 2 * transitionTick + transitionTick * transitionTick / 2;
            if(offset > 78) {
               offset = 78;
            }
            drawClipped(10, -68 + offset, 156, 78, 0, 0, shutterImages[0], graphics);
            drawClipped(16, 6 + offset, 144, 4, 16, 0, frameImages[1], graphics);
            drawClipped(10, 166 - offset, 156, 78, 0, 0, shutterImages[1], graphics);
            drawClipped(16, 166 - offset, 144, 4, 16, 6, frameImages[0], graphics);
            graphics.setClip(0, 0, 176, 208);
            drawFrame(graphics);
            drawSurvivalPanel(graphics);
         } else if(transitionTick > 25) {
            drawClipped(10, 10, 156, 156, 0, 0, boardBackground, graphics);
            int step = transitionTick - 25;
            int scroll = 0;
            // Scroll runs fast for 26 steps (12 px each), then slows as 12s - s squared / 8, then
            // creeps 4 px per step. The phases line up modulo 156: step 66 gives 280 and 280 % 156
            // = 124, and step 67 gives 284, which is 128.
            if(step <= 26) {
               scroll = 12 * step;
            } else if(step <= 66) {
               step -= 26;
               scroll = 12 * step - step * step / 8;
            } else if(step <= 72) {
               scroll = 280 + 4 * (step - 66);
            }
            int shift = scroll % 156;
            // Even columns scroll down, odd columns scroll up
            for(int col = 4; col >= 0; col -= 2) {
               for(int row = 5; row >= 0; row--) {
                  int y = row * 26 + shift;
                  drawClipped(col * 26 + 10, y + 10, 26, 26, 0, board[row][col] % 10 * 26, images[imgBalls], graphics);
                  drawClipped(col * 26 + 10 + 4, y + 10 + 14, 18, 9, 198, 0, images[imgEyes], graphics);
                  if(y < 0 || y > 130) {
                     if(y < 0) {
                        y += 156;
                     } else if(y > 130) {
                        y -= 156;
                     }
                     drawClipped(col * 26 + 10, y + 10, 26, 26, 0, board[row][col] % 10 * 26, images[imgBalls], graphics);
                     drawClipped(col * 26 + 10 + 4, y + 10 + 14, 18, 9, 198, 0, images[imgEyes], graphics);
                  }
               }
            }
            // Odd columns use 156 - shift, so they move opposite to the even ones; wrapped copies
            // fill the gap at the edge.
            for(int col = 5; col >= 0; col -= 2) {
               for(int row = 5; row >= 0; row--) {
                  int y = row * 26 + (156 - shift);
                  drawClipped(col * 26 + 10, y + 10, 26, 26, 0, board[row][col] % 10 * 26, images[imgBalls], graphics);
                  drawClipped(col * 26 + 10 + 4, y + 10 + 14, 18, 9, 198, 0, images[imgEyes], graphics);
                  if(y < 0 || y > 130) {
                     if(y < 0) {
                        y += 156;
                     } else if(y > 130) {
                        y -= 156;
                     }
                     drawClipped(col * 26 + 10, y + 10, 26, 26, 0, board[row][col] % 10 * 26, images[imgBalls], graphics);
                     drawClipped(col * 26 + 10 + 4, y + 10 + 14, 18, 9, 198, 0, images[imgEyes], graphics);
                  }
               }
            }
            // Shutters open 3 pixels per tick and are gone once 26 ticks have passed.
            int offset = 78 - 3 * (transitionTick - 25);
            if(offset < 0) {
               offset = 0;
            }
            drawClipped(10, -68 + offset, 156, 78, 0, 0, shutterImages[0], graphics);
            drawClipped(16, 6 + offset, 144, 4, 16, 0, frameImages[1], graphics);
            drawClipped(10, 166 - offset, 156, 78, 0, 0, shutterImages[1], graphics);
            drawClipped(16, 166 - offset, 144, 4, 16, 6, frameImages[0], graphics);
            graphics.setClip(0, 0, 176, 208);
            drawFrame(graphics);
            drawSurvivalPanel(graphics);
            if(transitionTick >= 95) {
               transitionTick = 0;
               state = STATE_SELECT;
               lastSpawnTime = System.currentTimeMillis();
               return;
            }
         } else {
            drawClipped(10, 10, 156, 78, 0, 0, shutterImages[0], graphics);
            drawClipped(16, 84, 144, 4, 16, 0, frameImages[1], graphics);
            drawClipped(10, 88, 156, 78, 0, 0, shutterImages[1], graphics);
            drawClipped(16, 88, 144, 4, 16, 6, frameImages[0], graphics);
            drawClipped(58, 58, 66, 66, 0, 0, survivalImages[survImgStagePlate], graphics);
            drawClipped(67, 74, 24, 36, stage / 10 * 24, 0, survivalImages[survImgStageDigits], graphics);
            drawClipped(91, 74, 24, 36, stage % 10 * 24, 0, survivalImages[survImgStageDigits], graphics);
            graphics.setClip(0, 0, 176, 208);
            drawFrame(graphics);
            drawSurvivalPanel(graphics);
            // The old arrays are released and a new board and stage settings are built while the
            // shutters hide the board.
            if(transitionTick == 25) {
               releaseBoard();
               initBoard();
               initStage();
            }
         }
         transitionTick++;
      }
   }

   /**
    * Draws one frame from a sprite sheet: the clip is set to the destination rectangle and the
    * sheet is offset so (srcX, srcY) lands at (x, y), with anchor 0 meaning top-left.
    */
   private void drawClipped(int x, int y, int width, int height, int srcX, int srcY, Image image, Graphics graphics) {
      graphics.setClip(0, 0, 0, 0);
      graphics.setClip(x, y, width, height);
      graphics.drawImage(image, x - srcX, y - srcY, 0);
   }

   /**
    * Color digit of a cell, or -1 for a hole so it never equals a ball color.
    */
   private int tileColor(int value) {
      if(value < 0) {
         return -1;
      }
      return value % 10;
   }

   /**
    * Eye frame that looks from a ball toward the cursor's drawn position: 0 on the cursor, 2 or 6
    * straight down or up, 8 or 4 right or left, and 1, 3, 5, 7 for the diagonals. Ball at (2,1)
    * with cursor at (3,3) gives dx -26, dy -52, so 5.
    */
   private int eyeDirection(int x, int y) {
      int dx = x - (cursorX * 26 + 23 + dragOffsetX);
      int dy = y - (cursorY * 26 + 23 + dragOffsetY);
      if(dx == 0 && dy == 0) {
         return 0;
      }
      if(dx == 0) {
         if(dy > 0) {
            return 2;
         }
         return 6;
      }
      if(dy == 0) {
         if(dx > 0) {
            return 8;
         }
         return 4;
      }
      if(dx < 0 && dy < 0) {
         return 5;
      }
      if(dx > 0 && dy > 0) {
         return 1;
      }
      if(dx > 0 && dy < 0) {
         return 7;
      }
      if(dx < 0 && dy > 0) {
         return 3;
      }
      return -1;
   }

   /**
    * Text shown in STATE_STORY.
    */
   private String getStoryIntro() {
      return "\u5f88\u4e45\u5f88\u4e45\u4ee5\u524d\uff0c\u738b\u5b50\u548c\u4e00\u7fa4\u6bdb\u8338\u8338\u6251\u6251\u7403\u5e78\u798f\u5feb\u4e50\u7684\u751f\u6d3b\u5728\u4e00\u8d77(\u4e3a\u4ec0\u4e48\u4e0d\u662f\u548c\u4e00\u7fa4\u516c\u4e3b\uff1f\uff1f\uff01\uff01)\u3002\u6709\u4e00\u5929\uff0c\u8d81\u7740\u738b\u5b50\u5916\u51fa\u7ed9\u5976\u5976\u9001\u7cd5\u70b9\uff0c\u4ece\u6765\u90fd\u6234\u7740\u5e3d\u5b50\u7684\u9b54\u738b\u8d5b\u62c9\u4f2f\u7f57\u7387\u9886\u624b\u4e0b\uff0c\u62a2\u8d70\u4e86\u6240\u6709\u7684\u6251\u6251\u4eec\uff0c\u5e76\u628a\u5b83\u4eec\u56da\u7981\u5728\u9b54\u6cd5\u77e9\u9635\u4e2d\u3002\u4e8e\u662f\u4e4e\u738b\u5b50\u8e0f\u4e0a\u4e86\u89e3\u6551\u6251\u6251\u4eec\u7684\u65c5\u7a0b\u3002\u53ea\u6709\u901a\u8fc7\u5c06\u4e09\u4e2a\u4ee5\u4e0a\u76f8\u540c\u989c\u8272\u7684\u6251\u6251\u7403\u8fde\u63a5\u8d77\u6765\uff0c\u624d\u80fd\u4f7f\u5b83\u4eec\u9003\u79bb\u8d5b\u62c9\u7684\u9b54\u6cd5\u63a7\u5236\u3002\u738b\u5b50\u53ef\u4f7f\u7528\u4e00\u4e9b\u9b54\u6cd5\u9053\u5177\u6765\u5e2e\u52a9\u81ea\u5df1\uff0c\u4f7f\u7528\u7684\u5492\u8bed\u4f3c\u4e4e\u662f\uff1a\u2018*\u2019\uff0c\u20180\u2019\uff0c\u2018#\u2019\uff08\u5177\u4f53\u4f7f\u7528\u89c4\u5219\u8bf7\u53c2\u8003\u5e2e\u52a9\uff09\u3002\u52c7\u6562\u7684\u738b\u5b50\uff0c\u51fa\u53d1\u5427\uff08\u8bf7\u6309\u20185\u2019\u6216\u2018\u9009\u62e9\u952e\u2019\u8fdb\u5165\u6e38\u620f\uff09\u3002";
   }

   private String getEndingText() {
      return "\u7ec8\u4e8e\uff0c\u738b\u5b50\u6218\u80dc\u4e86\u8d5b\u62c9\u3002\u8d5b\u62c9\u62a2\u593a\u6251\u6251\u4eec\u7684\u9634\u8c0b\u7834\u4ea7\u4e86\uff0c\u5b83\u6c38\u8fdc\u90fd\u6234\u7740\u5934\u51a0\u7684\u539f\u56e0\u4e5f\u88ab\u516c\u4e4b\u4e8e\u4f17\u3002\u5f62\u8c61\u6389\u5149\u7684\u8d5b\u62c9\uff0c\u5931\u53bb\u4e86\u5bf9\u9b54\u602a\u4eec\u7684\u7edf\u6cbb\u529b\u91cf\u3002\u4e00\u76d8\u6563\u6c99\u7684\u9b54\u602a\u4eec\u5f88\u5feb\u88ab\u4eba\u4eec\u8d76\u51fa\u4e86\u8fd9\u4e2a\u56fd\u5bb6\u3002\u738b\u5b50\u89e3\u6551\u6251\u6251\u4eec\u7684\u52c7\u6562\u884c\u52a8\uff0c\u4e5f\u65e0\u610f\u4e2d\u89e3\u6551\u4e86\u4ed6\u7684\u4eba\u6c11\u3002\u4ece\u6b64\uff0c\u738b\u5b50\u548c\u6251\u6251\u4eec\u5e78\u798f\u5feb\u4e50\u7684\u751f\u6d3b\u5728\u4e00\u8d77\u2026\u2026\uff08\u771f\u662f\u65e0\u5398\u5934\u7684\u5267\u60c5\u554a\uff09 ";
   }

   /**
    * Four dialogue lines per stage: index 0 and 1 are shown before the stage and 2 and 3 after it
    * is cleared; stages outside 1-20 get null.
    */
   private String[] getStageDialog() {
      switch(stage) {
         case 1:
            return new String[]{"\u8fd9\u4e9b\u8be5\u6b7b\u7684\u6bdb\u7403\uff0c\u4e3a\u4ec0\u4e48\u6709\u65f6\u5019\u559c\u6b22\u4e71\u52a8\u5462\uff1f ",
                  "\u4f60\u662f\u6b3a\u8d1f\u6211\u6251\u6251\u7684\u5bb6\u4f19\u7684\u624b\u4e0b\u5427\uff1f\u770b\u6211\u6559\u8bad\u4f60\uff01 ",
                  "\u738b\u5b50\u6bbf\u4e0b\uff0c\u4f60\u653e\u8fc7\u6211\uff0c\u6211\u544a\u8bc9\u4f60\u4e00\u4e2a\u8d5b\u62c9\u5bab\u6bbf\u7684\u79d8\u5bc6\u3002\u6bcf\u5230\u4e00\u4e2a\u5206\u53c9\u8def\u53e3\u4f60\u53ef\u4ee5\u9009\u62e9\u795e\u79d8\u5bab\u6bbf\uff0c\u90a3\u662f\u901a\u5f80\u8d5b\u62c9\u738b\u5bab\u70b9\u7684\u6377\u5f84\u3002 ",
                  "\u771f\u7684\u4e48\uff1f\u8fd9\u6b21\u5c31\u653e\u8fc7\u4f60\u3002 "};
         case 2:
            return new String[]{"\u54fc\u54fc\uff0c\u6765\u53d7\u6b7b\u7684\u5c0f\u5b69\uff01 ",
                  "\u53c8\u662f\u4e00\u4e2a\u5c0f\u602a\uff0c\u6321\u8def\u7684\u8bdd\u5c31\u53ea\u6709\u6d88\u706d\u4f60\u4e86\uff01 ",
                  "\u5c0a\u8d35\u7684\u738b\u5b50\u6bbf\u4e0b\uff0c\u4f60\u653e\u8fc7\u6211\uff0c\u6211\u5c06\u6211\u7684\u9b54\u529b\u836f\u6c34\u732e\u7ed9\u4f60\uff0c\u6709\u4e86\u5b83\uff0c\u6251\u6251\u5c06\u5177\u6709\u795e\u79d8\u7684\u7206\u7834\u529b\u91cf\u3002 ",
                  "\u7559\u4e0b\u836f\u6c34\uff0c\u5feb\u70b9\u6d88\u5931\u5427\u3002\uff08\u5f97\u5230\u9b54\u529b\u836f\u6c34\uff0c\u6309\u20180\u2019\u952e\u4f7f\u7528\uff0c\u53ef\u5bf9\u6240\u6709\u5c0f\u7403\u4f7f\u7528\u3002\u6309\u20187\u2019\u53d6\u6d88\u4f7f\u7528\uff09 "};
         case 3:
            return new String[]{"\u5c45\u7136\u6253\u8d25\u4e86\u6211\u7684\u4e24\u4e2a\u5144\u5f1f\uff0c\u4e0d\u8fc7\u4f60\u522b\u60f3\u901a\u8fc7\u6211\u8fd9\u91cc\uff01 ",
                  "\u4f60\u4e0d\u4f1a\u6bd4\u4f60\u7684\u5144\u5f1f\u66f4\u5f31\u5427\uff1f ",
                  "\u8d5b\u62c9\u5927\u738b\u7ed9\u7684\u795e\u5947\u526a\u5200\u5c45\u7136\u4e5f\u6321\u4e0d\u4f4f\u4f60\u2026\u2026 ",
                  "\u54c7\u5361\u5361\uff0c\u8fd9\u4e2a\u597d\u4e1c\u897f\u5f52\u6211\u4e86\u3002\uff08\u5f97\u5230\u795e\u5947\u526a\u5200\uff0c\u6309\u2018#\u2019\u952e\u4f7f\u7528\uff0c\u53ef\u5bf9\u4efb\u610f\u7403\u4f7f\u7528\u3002\u6309\u20187\u2019\u53d6\u6d88\u4f7f\u7528\uff09 "};
         case 4:
            return new String[]{"\u4f60\u8fd9\u5c0f\u9b3c\u5c31\u662f\u90a3\u4e9b\u6bdb\u8338\u8338\u5bb6\u4f19\u7684\u4e3b\u4eba\u5427\uff1f\u54fc\u54fc\u2026\u2026\u4e0d\u8fc7\u4f60\u4e0d\u4f1a\u518d\u89c1\u5230\u660e\u5929\u7684\u592a\u9633\u4e86\uff01 ",
                  "\u4f60\u4eec\u662f\u8c01\uff1f\u4e3a\u4f55\u6765\u5230\u8fd9\u91cc\uff0c\u4f60\u628a\u6211\u7684\u6251\u6251\u4eec\u600e\u4e48\u4e86\uff1f\uff01 ",
                  "\u8d5b\u62c9\u5927\u4eba\uff0c\u60a8\u7684\u78a7\u7389\u94a5\u5319\uff0c\u6211\u5b88\u4e0d\u4f4f\u4e86\u2026\u2026 ",
                  "\u94a5\u5319\uff0c\u592a\u597d\u4e86\u3002\uff08\u5f97\u5230\u78a7\u7389\u94a5\u5319\uff0c\u6309\u2018*\u2019\u952e\u4f7f\u7528\uff0c\u5982\u679c\u6ca1\u6709\u88ab\u9501\u4f4f\u7684\u7403\uff0c\u5219\u65e0\u6cd5\u4f7f\u7528\u3002\u6309\u20187\u2019\u53d6\u6d88\u4f7f\u7528\uff09 "};
         case 5:
            return new String[]{"\u54fc\u54fc\uff0c\u633a\u5389\u5bb3\u7684\u5c0f\u9b3c\uff0c\u8fd9\u4e48\u77ed\u65f6\u95f4\u5c31\u6765\u5230\u7b2c\u4e94\u5bab\u6bbf\u3002 ",
                  "\u5bf9\u4ed8\u4f60\u4eec\u8fd9\u4e9b\u5c0f\u602a\uff0c\u592a\u7b80\u5355\u4e86\uff01 ",
                  "\u8d5b\u62c9\u738b\uff0c\u6211\u6c38\u8fdc\u5fe0\u4e8e\u60a8\u2026\u554a\u2026 ",
                  "\u4e3a\u4ec0\u4e48\u4f60\u4eec\u8fd9\u4e9b\u5c0f\u602a\u90fd\u957f\u5f97\u4e00\u6a21\u4e00\u6837\u3002 "};
         case 6:
            return new String[]{"\u53ea\u8981\u6211\u559d\u4e0b\u8fd9\u4e9b\u9b54\u529b\u836f\u6c34\uff0c\u4e00\u5b9a\u53ef\u4ee5\u8f7b\u677e\u6253\u8d25\u4f60\uff01 ",
                  "\u54c8\u54c8\uff0c\u559d\u4e0b\u53bb\u4f60\u5c31\u4f1a\u77e5\u9053\u540e\u679c\u5566\u3002 ",
                  "\u600e\u4e48\u4f1a\u6709\u4e00\u79cd\u60f3\u62c9\u809a\u5b50\u7684\u611f\u89c9\uff0c\u6211\u8981\u53bb\u4e0a\u5395\u6240\uff0c\u4e0b\u6b21\u518d\u4e00\u51b3\u80dc\u8d1f\u5427\u3002 ",
                  "\u8fd9\u4e2a\u7b28\u86cb\u628a\u9b54\u529b\u836f\u6c34\u90fd\u6254\u4e0b\u4e86\u3002\uff08\u83b7\u5f97\u9b54\u529b\u836f\u6c34\uff09 "};
         case 7:
            return new String[]{"\u5c0f\u602a\u4e5f\u662f\u6709\u81ea\u5c0a\u7684\uff0c\u4eca\u5929\u6211\u8981\u62ff\u4f60\u7684\u5934\u6765\u83b7\u5f97\u5927\u738b\u7684\u8d4f\u8bc6\u3002 ",
                  "\u867d\u7136\u5f88\u540c\u60c5\u4f60\uff0c\u4f46\u662f\u6321\u6211\u8def\u7684\u6742\u9c7c\u8fd8\u662f\u8981\u6e05\u9664\u6389\uff01 ",
                  "\u554a\u2026\u2026 ",
                  "\u5730\u4e0a\u90a3\u4e2a\u4eae\u6676\u6676\u7684\u662f\u4ec0\u4e48\uff1f\uff08\u83b7\u5f97\u78a7\u7389\u94a5\u5319\uff09 "};
         case 8:
            return new String[]{"\u4f60\u7adf\u6562\u5411\u6211\u6311\u6218\uff1f\uff1f\uff01\uff01\u52c7\u6c14\u53ef\u5609\uff0c\u4e0d\u8fc7\u60f3\u901a\u8fc7\u8fd9\u91cc\uff0c\u5c31\u8981\u770b\u770b\u4f60\u7684\u672c\u4e8b\u4e86\u3002 ",
                  "\u6562\u6b3a\u8d1f\u6211\u7684\u6251\u6251\u4eec\uff0c\u7b49\u7740\u4e0b\u5730\u72f1\u5427\u3002 ",
                  "\u795e\u79d8\u2026\u901a\u9053\u2026\u2026 ",
                  "\u55ef\uff0c\u6709\u4e24\u6761\u8def\uff0c\u8be5\u600e\u4e48\u9009\u62e9\u597d\u5462\uff1f "};
         case 9:
            return new String[]{"\u53ef\u7231\u7684\u738b\u5b50\uff0c\u4f60\u5c45\u7136\u7279\u610f\u9009\u4e86\u4e00\u6761\u8fdc\u8def\u6765\u9001\u6b7b\uff01 ",
                  "\u4e0d\u7ba1\u8fdc\u8fd1\uff0c\u6211\u90fd\u8981\u53bb\u6551\u6211\u7684\u6251\u6251\u4eec\u3002 ",
                  "\u653e\u8fc7\u6211\u5427\uff0c\u6211\u628a\u8d5b\u62c9\u5927\u738b\u724c\u795e\u5947\u526a\u5200\u9001\u7ed9\u4f60\u3002 ",
                  "\u4eca\u5929\u6211\u5fc3\u60c5\u597d\uff0c\u653e\u4f60\u4e00\u6761\u751f\u8def\u597d\u4e86\u3002\uff08\u83b7\u5f97\u795e\u5947\u526a\u5200\uff09 "};
         case 10:
            return new String[]{"\u5c45\u7136\u5e72\u6389\u6211\u8fd9\u4e48\u591a\u5144\u5f1f\uff0c\u770b\u6211\u65e0\u654c\u91d1\u724c\u5c0f\u602a\u641e\u5b9a\u4f60\uff01 ",
                  "\u2026\u2026\u2026\u2026 ", "\u6211100\u5e74\u65e0\u654c\u7684\u4f20\u8bf4\u554a\uff01 ",
                  "\u5509\uff0c\u597d\u50cf\u72ec\u5b64\u6c42\u80dc\u554a\u3002\uff08\u83b7\u5f97\u9b54\u529b\u836f\u6c34\uff09 "};
         case 11:
            return new String[]{"\u4e0d\u8981\u76ef\u7740\u6211\u7684\u94a5\u5319\uff0c\u8fd9\u662f\u8d5b\u62c9\u5927\u738b\u8d4f\u7ed9\u6211\u7684\u3002 ",
                  "\u6253\u5012\u4f60\uff0c\u94a5\u5319\u5c31\u5f52\u6211\u4e86\u3002 ",
                  "\u94a5\u5319\u4f60\u62ff\u8d70\u5427\uff0c\u4e0d\u8981\u4f24\u5bb3\u6211\uff0c\u545c\u545c\u545c\u545c\u545c\u545c\u3002 ",
                  "\u600e\u4e48\u611f\u89c9\u6211\u597d\u50cf\u505a\u4e86\u574f\u4e8b\u4e00\u6837\u3002\uff08\u83b7\u5f97\u78a7\u7389\u94a5\u5319\uff09 "};
         case 12:
            return new String[]{"\u65e9\u5c31\u542c\u8bf4\u4f60\u7684\u5404\u79cd\u4f20\u8a00\u4e86\uff0c\u54c8\u54c8\u4f60\u7684\u4e2a\u5934\u6bd4\u6211\u60f3\u8c61\u4e2d\u7684\u53ef\u8981\u5c0f\u591a\u5566\u3002\u60f3\u901a\u8fc7\u8fd9\u91cc\u53bb\u6551\u6251\u6251\u561b\uff1f\u505a\u68a6\u53bb\u5427\uff01 ",
                  "\u8ba9\u8def\uff01 ",
                  "\u4f60\u7684\u2026\u2026\u6251\u6251\u4eec\u2026\u2026\u90fd\u2026\u2026\u554a\u2026\u2026 ",
                  "\u600e\u4e48\u6d88\u5931\u4e86\uff0c\u771f\u53ef\u60dc\uff0c\u597d\u4e0d\u5bb9\u6613\u53ef\u4ee5\u83b7\u5f97\u7ebf\u7d22\u3002\u7b97\u4e86\uff0c\u7ee7\u7eed\u524d\u8fdb\u3002 "};
         case 13:
            return new String[]{"\u4f60\u5c45\u7136\u5e72\u6389\u4e86\u8d5b\u62c9\u5927\u738b\u7684\u4e09\u5927\u608d\u5c06\uff01\u641e\u5b9a\u4f60\uff0c\u6211\u4e0d\u5c31\u662f\u65b0\u7684\u5c06\u519b\u4e86\u5417\uff1f ",
                  "\u597d\u8fdc\u5927\u7684\u7406\u60f3\u554a\uff0c\u4e0d\u8fc7\u6211\u53ef\u4e0d\u4f1a\u8ba9\u5b83\u5b9e\u73b0\u7684\u3002 ",
                  "\u545c\u545c\u545c\u545c\uff0c\u6211\u60f3\u5f53\u5c06\u519b\uff0c\u5f53\u5c0f\u602a\u85aa\u6c34\u592a\u4f4e\u4e86\u3002 ",
                  "\u9762\u5305\u4f1a\u6709\u7684\uff0c\u7406\u60f3\u90fd\u4f1a\u5b9e\u73b0\u7684\u2026\u2026\u55ef\uff0c\u9b54\u529b\u836f\u6c34\u5148\u501f\u4e00\u4e0b\u3002\uff08\u83b7\u5f97\u9b54\u529b\u836f\u6c34\uff09 "};
         case 14:
            return new String[]{"\u4f60\u5c45\u7136\u5e72\u6389\u4e86\u8d5b\u62c9\u5927\u738b\u7684\u4e09\u5927\u608d\u5c06\uff01\u641e\u5b9a\u4f60\uff0c\u6211\u4e0d\u5c31\u662f\u65b0\u7684\u5c06\u519b\u4e86\u5417\uff1f ",
                  "\u597d\u8fdc\u5927\u7684\u7406\u60f3\u554a\uff0c\u4e0d\u8fc7\u6211\u53ef\u4e0d\u4f1a\u8ba9\u5b83\u5b9e\u73b0\u7684\u3002 ",
                  "\u545c\u545c\u545c\u545c\uff0c\u6211\u60f3\u5f53\u5c06\u519b\uff0c\u5f53\u5c0f\u602a\u85aa\u6c34\u592a\u4f4e\u4e86\u3002 ",
                  "\u9762\u5305\u4f1a\u6709\u7684\uff0c\u7406\u60f3\u90fd\u4f1a\u5b9e\u73b0\u7684\u2026\u2026\u55ef\uff0c\u78a7\u7389\u94a5\u5319\u5148\u501f\u4e00\u4e0b\u3002\uff08\u83b7\u5f97\u78a7\u7389\u94a5\u5319\uff09 "};
         case 15:
            return new String[]{"\u4f60\u5c45\u7136\u5e72\u6389\u4e86\u8d5b\u62c9\u5927\u738b\u7684\u4e09\u5927\u608d\u5c06\uff01\u641e\u5b9a\u4f60\uff0c\u6211\u4e0d\u5c31\u662f\u65b0\u7684\u5c06\u519b\u4e86\u5417\uff1f ",
                  "\u600e\u4e48\u5c0f\u602a\u5bf9\u8bdd\u90fd\u662f\u4e00\u6837\uff1f\u4f5c\u8005\u592a\u61d2\u4e86\u5427\uff01\uff01 ",
                  "\u545c\u545c\u545c\u545c\uff0c\u6211\u60f3\u5f53\u5c06\u519b\uff0c\u5f53\u5c0f\u602a\u85aa\u6c34\u592a\u4f4e\u4e86\u3002 ",
                  "\u53d7\u4e0d\u4e86\u4e86\u2026\u2026\u795e\u5947\u526a\u5200\u4ea4\u51fa\u6765\u5427\u3002\uff08\u83b7\u5f97\u795e\u5947\u526a\u5200\uff09 "};
         case 16:
            return new String[]{"\u54e6\uff0c\u6211\u4eec\u82f1\u4fca\u7684\u738b\u5b50\u6765\u5566\u3002\u4f60\u6bd4\u90a3\u7fa4\u6bdb\u8338\u8338\u7684\u5bb6\u4f19\u53ef\u7231\u591a\u4e86\uff0c\u8981\u4e0d\u662f\u4e3a\u4e86\u8d5b\u62c9\u5927\u4eba\u7684\u5934\u2026\u2026\u5dee\u70b9\u8bf4\u6f0f\u5634\u4e86\u3002\u600e\u4e48\u6837\uff1f\u6709\u5174\u8da3\u505a\u6211\u7684\u5974\u96b6\u561b\uff1f\u59d0\u59d0\u53ef\u4ee5\u6559\u4f60\u5f88\u591a\u6709\u8da3\u7684\u4e8b\u60c5\u54e6\u3002 ",
                  "\u4f11\u60f3\uff0c\u6211\u7684\u6251\u6251\u6bd4\u4f60\u53ef\u7231100W\u500d\u3002 ",
                  "\u5973\u4eba\u4f60\u4e5f\u6253\uff01\u8d5b\u62c9\u5927\u4eba\uff0c\u8981\u7ed9\u6211\u62a5\u4ec7\u554a\u2026\u2026 ",
                  "\u2026\u2026\u8c01\u8981\u4f60\u6b3a\u8d1f\u6211\u7684\u6251\u6251\u4eec\u3002\u9a6c\u4e0a\u5c31\u8981\u89c1\u5230\u8d5b\u62c9\u4e86\uff0c\u6251\u6251\u4eec\u7684\u4ec7\u7ec8\u4e8e\u53ef\u4ee5\u62a5\u4e86\u3002 "};
         case 17:
            return new String[]{"\u6253\u8d25\u4e86\u6211\u6240\u6709\u7684\u624b\u4e0b\uff0c\u4e0d\u9519\u561b\u5c0f\u9b3c\u3002\u4e0d\u8fc7\u2026\u4e3a\u4e86\u6211\u7684\u5149\u8f89\u5f62\u8c61\uff0c\u6211\u51b3\u4e0d\u4f1a\u653e\u8fc7\u8fd9\u4e9b\u6251\u6251\u7684\uff01\u53d7\u6b7b\u5427\u3002 ",
                  "\u4f60\u5c31\u662f\u8d5b\u62c9\uff1f\u54c8\u54c8\uff0c\u6211\u5df2\u7ecf\u77e5\u9053\u4f60\u62a2\u6211\u6251\u6251\u7684\u539f\u56e0\u4e86\uff1a\u4f60\u6562\u628a\u5e3d\u5b50\u6458\u4e0b\u6765\u5417\uff1f ",
                  "\u545c\u545c\u545c\u545c\uff0c\u6211\u7684\u5e3d\u5b50\u2026\u6211\u8981\u6251\u6251\uff0c\u6211\u8981\u5934\u53d1\uff0c\u6211\u8981\u2026\u2026 ",
                  "\u53ef\u601c\u7684\u5927\u5149\u5934\u2026\u2026\u6251\u6251\u4eec\uff0c\u6211\u4eec\u4e00\u8d77\u56de\u5bb6\u55bd\uff01 "};
         case 18:
            return new String[]{"\u4f60\u7ec8\u4e8e\u6765\u4e86\uff0c\u5e74\u8f7b\u7684\u738b\u5b50\uff0c\u6251\u6251\u7684\u4e3b\u4eba\uff01\u6211\u77e5\u9053\u4e00\u4e9b\u8d5b\u62c9\u738b\u62a2\u593a\u6251\u6251\u7684\u7ebf\u7d22\uff0c\u6253\u8d25\u6211\uff0c\u6211\u5c31\u4f1a\u544a\u8bc9\u4f60\uff01 ",
                  "\u55ef\uff0c\u90a3\u5c31\u63a5\u62db\u5427\uff01 ",
                  "\u54c8\u54c8\uff0c\u4f60\u679c\u7136\u548c\u4f20\u8bf4\u4e2d\u4e00\u6837\u5389\u5bb3\u3002\u8d5b\u62c9\u738b\u5f88\u8ba8\u538c\u6bdb\u8338\u8338\u7684\u4e1c\u897f\u3002\u4ed6\u62a2\u8d70\u6251\u6251\u4f3c\u4e4e\u8fd8\u548c\u4ed6\u4efb\u4f55\u65f6\u5019\u90fd\u6234\u7740\u5e3d\u5b50\u6709\u5173\uff0c\u6211\u77e5\u9053\u7684\u4e5f\u53ea\u6709\u8fd9\u4e48\u591a\u4e86\u3002 ",
                  "\u8c22\u8c22\u4f60\u7684\u7ebf\u7d22\uff0c\u6211\u4e00\u5b9a\u4f1a\u6551\u56de\u6211\u7684\u6251\u6251\u4eec\u3002 "};
         case 19:
            return new String[]{"\u55f7\u55f7\u545c\u545c\u2026\u55f7\u545c\u55f7\u545c\u2026\u545c\u545c\u55f7\u55f7\u2026\u2026 ",
                  "\u4f60\u8bf4\u4ec0\u4e48\uff1f\u6211\u542c\u4e0d\u61c2\u554a\uff01\u600e\u4e48\u4e00\u4e0b\u5c31\u6251\u8fc7\u6765\u5566\uff01\uff01 ",
                  "\u545c\u545c\u2026\u2026 ",
                  "\u6211\u4e0d\u662f\u6545\u610f\u7684\u2026\u2026\u4f60\u4f11\u606f\u4e00\u4e0b\uff0c\u6211\u5148\u8fc7\u53bb\u597d\u4e86\u3002 "};
         case 20:
            return new String[]{"\u543c\u543c\uff01\u867d\u7136\u6211\u4e0d\u662f\u5730\u9f99\u5b89\u5854\u745e\u65af\uff0c\u4f46\u6211\u4e5f\u7b97\u662f\u7ec8\u6781\u602a\u7269\u4e4b\u4e00\u4e86\u3002\u4f60\u7684\u6251\u6251\u4eec\u9001\u5230\u8d5b\u62c9\u5927\u738b\u7687\u5bb6\u7406\u53d1\u5e97\u5243\u5149\u4e4b\u540e\uff0c\u53ef\u90fd\u662f\u6211\u7684\u597d\u98df\u7269\u554a\u3002 ",
                  "\u79c3\u9876\u9f99\uff0c\u5c45\u7136\u6562\u5bf9\u53ef\u7231\u7684\u6251\u6251\u4e0b\u624b\uff0c\u4e0d\u80fd\u653e\u8fc7\u4f60\uff01\u53d7\u6b7b\u5427\u3002 ",
                  "\u543c\u543c\u543c\u2026\u2026\u5c45\u7136\u88ab\u4e00\u4e2a\u5c0f\u9b3c\u6253\u8d25\u4e86\u2026\u2026\u6211\u8eab\u4e3a\u9f99\u7684\u5c0a\u4e25\u554a\u2026\u2026\u554a\u2026\u2026 ",
                  "\u6562\u6b3a\u8d1f\u6211\u7684\u6251\u6251\u4eec\u7684\u5bb6\u4f19\uff0c\u4e00\u4e2a\u90fd\u4e0d\u80fd\u653e\u8fc7\uff01 "};
         default:
            return null;
      }
   }

   /**
    * itemCounts index granted after a stage: 0 the unlock item, 1 the bomb item, 2 the repaint
    * item (as used in handleStoryInput); -1 grants nothing.
    */
   private int getRewardItem() {
      switch(stage) {
         case 2:
         case 6:
         case 10:
         case 13:
            return 1;
         case 3:
         case 9:
         case 15:
            return 2;
         case 4:
         case 7:
         case 11:
         case 14:
            return 0;
         default:
            return -1;
      }
   }

   /**
    * Fills a fresh board with random colors and rerolls until no group of three exists. Story uses
    * 5 to 8 colors by stage and survival uses 8, capped at 7 for the starting balls.
    */
   private void initBoard() {
      if(mode == MODE_STORY) {
         if(stage <= 4) {
            colorCount = 5;
         } else if(stage <= 8) {
            colorCount = 6;
         } else if(stage <= 12) {
            colorCount = 7;
         } else {
            colorCount = 8;
         }
      } else if(mode == MODE_SURVIVAL) {
         colorCount = 8;
      }
      effects = new Vector();
      board = new byte[6][6];
      byte paletteSize = colorCount;
      if(paletteSize == 8) {
         paletteSize = 7;
      }
      workBoard = new byte[6][6];
      for(int row = 5; row >= 0; row--) {
         for(int col = 5; col >= 0; col--) {
            board[row][col] = (byte) MainCanvas.randomInt(0, paletteSize);
         }
      }
      // Reroll matched cells until the starting board has no ready matches
      hasMatches = true;
      // Each pass clears groups in workBoard and redraws the cleared cells. The effects, pending
      // score and counters these passes create are reset by initStage, which every caller runs
      // right after.
      while(hasMatches) {
         resolveMatches(false);
         if(hasMatches) {
            for(int row = 5; row >= 0; row--) {
               for(int col = 5; col >= 0; col--) {
                  board[row][col] = workBoard[row][col];
                  if(board[row][col] < 0) {
                     board[row][col] = (byte) MainCanvas.randomInt(0, paletteSize);
                  }
               }
            }
         }
      }
   }

   /**
    * Resets per-stage state and sets the target and lock interval for the current mode and stage.
    * It adds starting locks to board, so initBoard must run first.
    */
   private void initStage() {
      matchedBigBall = false;
      hasMatches = false;
      lockMaskReady = false;
      bigBallActive = false;
      pendingScore = 0;
      rainbowCount = 0;
      clearedCount = 0;
      combo = 0;
      hintCell = -100;
      hintShake = -1;
      ballAnimStates = new short[6][6];
      for(int row = 5; row >= 0; row--) {
         for(int col = 5; col >= 0; col--) {
            // Random blink timers (0-99) and frame steps keep the balls from blinking in unison.
            ballAnimStates[row][col] = (short)(MainCanvas.randomInt(0, 100) * 100 + MainCanvas.randomInt(0, 8));
         }
      }
      hourglassFrame = -1;
      effects = new Vector();
      pendingEffects = new Vector();
      rowMovable = new boolean[6];
      colMovable = new boolean[6];
      for(int line = 5; line >= 0; line--) {
         rowMovable[line] = true;
         colMovable[line] = true;
      }
      if(mode == MODE_SURVIVAL) {
         // Survival target: 40 + (stage % 10) * 10 + (stage / 10) * 50, so stage 1 needs 50 and
         // stage 12 needs 40 + 20 + 50 = 110.
         targetCount = 40 + stage % 10 * 10 + stage / 10 * 50;
         // Seconds between locks: 40 - 4 * stage, but no lower than 10 - stage / 10 nor 5. Stage 3
         // gets 28 s, stage 8 gets 10 s, stage 25 gets 8 s.
         spawnInterval = 40 - 4 * stage;
         if(spawnInterval < 10 - stage / 10) {
            spawnInterval = 10 - stage / 10;
         }
         if(spawnInterval < 5) {
            spawnInterval = 5;
         }
         spawnInterval *= 1000;
      } else if(mode == MODE_STORY) {
         if(itemCounts == null) {
            // Item counts are created on the first story stage only, starting with one repaint
            // item, and then carry across stages.
            itemCounts = new byte[3];
            itemCounts[2] = 1;
         }
         if(levelInfo[0] == plainLevelType) {
            targetCount = 60;
            spawnInterval = 20000;
         } else if(levelInfo[0] == 0) {
            targetCount = 100;
            // Adding 20 turns a starting ball into a locked ball of the same color.
            board[0][0] += 20;
            board[0][5] += 20;
         } else if(levelInfo[0] == 1) {
            targetCount = 180;
            board[0][0] += 20;
            board[5][5] += 20;
         } else if(levelInfo[0] == 2) {
            board[0][5] += 20;
            board[5][0] += 20;
            targetCount = 260;
         } else if(levelInfo[0] == 3) {
            board[2][3] += 20;
            board[3][2] += 20;
            board[2][2] += 20;
            targetCount = 300;
         } else if(levelInfo[0] == 4) {
            board[3][3] += 20;
            board[0][0] += 20;
            board[5][5] += 20;
            targetCount = 350;
         } else if(levelInfo[0] == 5) {
            board[0][0] += 20;
            board[5][5] += 20;
            board[2][2] += 20;
            targetCount = 400;
         } else if(levelInfo[0] == 6) {
            board[0][5] += 20;
            board[5][0] += 20;
            board[3][2] += 20;
            board[2][3] += 20;
            targetCount = 450;
         } else if(levelInfo[0] == 7) {
            targetCount = 500;
            if(borderStyle % 2 == 0) {
               board[0][0] += 20;
               board[0][5] += 20;
               board[5][0] += 20;
               board[5][5] += 20;
            } else {
               board[2][2] += 20;
               board[2][3] += 20;
               board[3][2] += 20;
               board[3][3] += 20;
            }
         }
         if(levelInfo[0] != plainLevelType) {
            // Locking level types get (30 - 5 * type) seconds, at least 10: type 0 is 30 s, type 3
            // is 15 s, type 4 and above 10 s.
            spawnInterval = (30 - 5 * levelInfo[0]) * 1000;
            if(spawnInterval < 10000) {
               spawnInterval = 10000;
            }
         }
      } else if(mode == MODE_ENDLESS) {
         targetCount = 99999;
         spawnInterval = 5;
      }
      lastSpawnTime = System.currentTimeMillis();
      lastHintTime = System.currentTimeMillis();
   }

   /**
    * Creates one player per sound file the first time only, as players is static and shared. Each
    * is realized, prefetched and set to play once. Errors are ignored, and playSound then plays
    * nothing.
    */
   public void createPlayers(String[] paths, int[] sizes) {
      if(players == null) {
         soundCount = (byte) paths.length;
         players = new Player[soundCount];
         soundData = new byte[soundCount][];
         for(int index = 0; index < soundCount; index++) {
            InputStream stream = getClass().getResourceAsStream(paths[index]);
            try {
               players[index] = Manager.createPlayer(stream, "audio/x-wav");
               players[index].realize();
               players[index].prefetch();
               players[index].setLoopCount(1);
               stream.close();
            } catch(MediaException e) {
            } catch(IOException e) {
            }
         }
      }
   }

   private void keyTrigger() {
      if(MainCanvas.isUpHeld()) {
         if(state != STATE_SELECT && (state != STATE_ITEM || tick != 5)) {
            // A vertical key only moves the line when no axis is chosen yet or the axis is already
            // vertical; the first one fixes it at -1.
            if(state == STATE_DRAG && dragAxis <= 0) {
               if(dragAxis == 0) {
                  dragAxis = -1;
               }
               dragOffsetY -= 6;
               dragDirection = 0;
            }
         } else if(inputDelay < 0) {
            inputDelay = 2;
            if(--cursorY < 0) {
               cursorY = 5;
            }
         }
      } else if(MainCanvas.isDownHeld()) {
         if(state != STATE_SELECT && (state != STATE_ITEM || tick != 5)) {
            if(state == STATE_DRAG && dragAxis <= 0) {
               if(dragAxis == 0) {
                  dragAxis = -1;
               }
               dragOffsetY += 6;
               dragDirection = 1;
            }
         } else if(inputDelay < 0) {
            inputDelay = 2;
            if(++cursorY > 5) {
               cursorY = 0;
            }
         }
      } else if(MainCanvas.isLeftHeld()) {
         if(state != STATE_SELECT && (state != STATE_ITEM || tick != 5)) {
            if(state == STATE_DRAG && dragAxis >= 0) {
               if(dragAxis == 0) {
                  dragAxis = 1;
               }
               dragOffsetX -= 6;
               dragDirection = 2;
            }
         } else if(inputDelay < 0) {
            inputDelay = 2;
            if(--cursorX < 0) {
               cursorX = 5;
            }
         }
      } else if(MainCanvas.isRightHeld()) {
         if(state != STATE_SELECT && (state != STATE_ITEM || tick != 5)) {
            if(state == STATE_DRAG && dragAxis >= 0) {
               if(dragAxis == 0) {
                  dragAxis = 1;
               }
               dragOffsetX += 6;
               dragDirection = 3;
            }
         } else if(inputDelay < 0) {
            inputDelay = 2;
            if(++cursorX > 5) {
               cursorX = 0;
            }
         }
      } else if(MainCanvas.isActionHeld()) {
         if(state == STATE_SELECT && inputDelay < 0) {
            // Starting a drag clears offsets and sets bigBallAnchor and lineBlocked to -1 so both
            // are worked out again for the new line.
            state = STATE_DRAG;
            dragOffsetX = 0;
            dragOffsetY = 0;
            dragAxis = 0;
            cursorFrame = -1;
            bigBallAnchor = -1;
            lineBlocked = -1;
            inputDelay = 2;
         } else if(state == STATE_DRAG) {
            if(dragAxis == 0) {
               // Releasing without moving cancels, but only once cursorFrame has reached 3, so the
               // press that began the drag does not end it.
               if(cursorFrame == 3) {
                  state = STATE_SELECT;
                  inputDelay = 2;
               }
            } else {
               state = STATE_RESOLVE;
               // Commit: resolve with the shifted line. Matches reset the timers, move the cursor
               // to its landing cell and copy the cleared workBoard into board. No match snaps the
               // line back.
               resolveMatches(true);
               if(hasMatches) {
                  lastSpawnTime = System.currentTimeMillis();
                  if(mode == MODE_STORY) {
                     lastHintTime = System.currentTimeMillis();
                     hintShake = -1;
                     hintCell = -100;
                  }
                  hourglassFrame = -1;
                  cursorX = (byte)((cursorX * 26 + 13 + dragOffsetX + 156) % 156 / 26);
                  cursorY = (byte)((cursorY * 26 + 13 + dragOffsetY + 156) % 156 / 26);
                  dragAxis = 0;
                  dragOffsetX = 0;
                  dragOffsetY = 0;
                  for(int row = 5; row >= 0; row--) {
                     for(int col = 5; col >= 0; col--) {
                        board[row][col] = workBoard[row][col];
                     }
                  }
                  state = STATE_CLEAR;
                  tick = 1;
               } else {
                  state = STATE_SNAP_BACK;
                  tick = 0;
               }
            }
         }
      }
      if(state == STATE_DRAG) {
         if(dragAxis == 0) {
            return;
         }
         // Without a big ball on the board the lookup is skipped and 0 means none.
         if(!bigBallActive) {
            bigBallAnchor = 0;
         }
         if(bigBallAnchor < 0) {
            if(dragAxis > 0) {
               for(int col = 5; col >= 0; col--) {
                  // Any big-ball quarter in the dragged line gives the anchor, found from which
                  // quarter was hit. Example: a kind-9 quarter at row 3, column 4 gives anchor row
                  // 2, column 3, encoded 10 + 20 + 3 = 33.
                  if(board[cursorY][col] >= 60) {
                     int part = board[cursorY][col] / 10;
                     if(part == 6) {
                        bigBallAnchor = 10 + cursorY * 10 + col;
                     } else if(part == 7) {
                        bigBallAnchor = 10 + cursorY * 10 + col - 1;
                     } else if(part == 8) {
                        bigBallAnchor = 10 + (cursorY - 1) * 10 + col;
                     } else if(part == 9) {
                        bigBallAnchor = 10 + (cursorY - 1) * 10 + col - 1;
                     }
                  }
               }
            } else if(dragAxis < 0) {
               for(int row = 5; row >= 0; row--) {
                  if(board[row][cursorX] >= 60) {
                     int part = board[row][cursorX] / 10;
                     if(part == 6) {
                        bigBallAnchor = 10 + row * 10 + cursorX;
                     } else if(part == 7) {
                        bigBallAnchor = 10 + row * 10 + cursorX - 1;
                     } else if(part == 8) {
                        bigBallAnchor = 10 + (row - 1) * 10 + cursorX;
                     } else if(part == 9) {
                        bigBallAnchor = 10 + (row - 1) * 10 + cursorX - 1;
                     }
                  }
               }
            }
            if(bigBallAnchor < 0) {
               bigBallAnchor = 0;
            }
         }
         // Blocking is checked once per drag. For a big ball drawBoard gives both of its lines the
         // same mask value, so both are tested together.
         if(lineBlocked < 0) {
            if(bigBallAnchor == 0) {
               if(dragAxis > 0 && !rowMovable[cursorY]) {
                  lineBlocked = 1;
               } else if(dragAxis < 0 && !colMovable[cursorX]) {
                  lineBlocked = 1;
               }
            } else if(bigBallAnchor > 0) {
               int anchorRow = (bigBallAnchor - 10) / 10;
               int anchorCol = bigBallAnchor % 10;
               if(dragAxis > 0 && !rowMovable[anchorRow] && !rowMovable[anchorRow + 1]) {
                  lineBlocked = 1;
               } else if(dragAxis < 0 && !colMovable[anchorCol] && !colMovable[anchorCol + 1]) {
                  lineBlocked = 1;
               }
            }
            if(lineBlocked < 0) {
               lineBlocked = 0;
            }
         }
         // A blocked line only wiggles a little
         if(lineBlocked > 0) {
            // A blocked line offset beyond ±6 snaps to 0, so holding a key makes it jiggle in
            // place.
            if(dragOffsetX > 6) {
               dragOffsetX = 0;
            } else if(dragOffsetX < -6) {
               dragOffsetX = 0;
            }
            if(dragOffsetY > 6) {
               dragOffsetY = 0;
            } else if(dragOffsetY < -6) {
               dragOffsetY = 0;
            }
         }
         // A big ball cannot be pushed past the board edge
         if(bigBallAnchor > 0) {
            // The big ball's top-left corner must stay between 0 and 104 pixels, columns or rows 0
            // to 4. Pushing past plays the bump sound and sets it 6 pixels back inside. Example:
            // column 4 (104) pushed +6 becomes 98, an offset of -6.
            int anchorY = (bigBallAnchor - 10) / 10 * 26 + dragOffsetY;
            int anchorX = bigBallAnchor % 10 * 26 + dragOffsetX;
            if(anchorX < 0 || anchorX > 104 || anchorY < 0 || anchorY > 104) {
               playSound(1);
               if(anchorX < 0) {
                  anchorX = 6;
               }
               if(anchorX > 104) {
                  anchorX = 98;
               }
               if(anchorY < 0) {
                  anchorY = 6;
               }
               if(anchorY > 104) {
                  anchorY = 98;
               }
            }
            dragOffsetX = anchorX - bigBallAnchor % 10 * 26;
            dragOffsetY = anchorY - (bigBallAnchor - 10) / 10 * 26;
         }
         // Java's % keeps the sign, so offsets stay strictly between -156 and 156, and the +156 in
         // the landing formulas makes them positive.
         dragOffsetX %= 156;
         dragOffsetY %= 156;
      }
   }

   /**
    * Story input. On the map every direction key steps to the next node with wrap, and the action
    * key starts the chosen stage. Elsewhere the item keys pick an item in selection, the target is
    * applied at item tick 5, and keyTrigger and updateAnimations run for the board.
    */
   private void handleStoryInput() {
      if(state == STATE_MAP) {
         if(MainCanvas.isUpHeld()) {
            if(state == STATE_MAP && inputDelay < 0) {
               inputDelay = 2;
               if(++mapSelection >= mapNodes.length / 3) {
                  mapSelection = 0;
               }
            }
         } else if(MainCanvas.isDownHeld()) {
            if(state == STATE_MAP && inputDelay < 0) {
               inputDelay = 2;
               if(++mapSelection >= mapNodes.length / 3) {
                  mapSelection = 0;
               }
            }
         } else if(MainCanvas.isLeftHeld()) {
            if(state == STATE_MAP && inputDelay < 0) {
               inputDelay = 2;
               if(++mapSelection >= mapNodes.length / 3) {
                  mapSelection = 0;
               }
            }
         } else if(MainCanvas.isRightHeld()) {
            if(state == STATE_MAP && inputDelay < 0) {
               inputDelay = 2;
               if(++mapSelection >= mapNodes.length / 3) {
                  mapSelection = 0;
               }
            }
         } else if(MainCanvas.isActionHeld() && (state == STATE_MAP && inputDelay < 0)) {
            if(mapNodes == null) {
               initMapNodes(false);
            }
            // Picks the stage, then clears mapNodes so the map rebuilds them next time.
            // initMapNodes(true) only refreshes levelInfo for the new stage.
            stage = (byte) mapNodes[3 * mapSelection];
            mapNodes = null;
            mapSelection = 0;
            state = STATE_STAGE_INTRO;
            tick = 0;
            initMapNodes(true);
         }
      } else {
         if(state == STATE_SELECT) {
            if((MainCanvas.keyStates & 0x40000) != 0) {
               boolean hasLocked = false;
               for(int row = 5; row >= 0; row--) {
                  for(int col = 5; col >= 0; col--) {
                     if(board[row][col] / 10 == 2) {
                        hasLocked = true;
                        break;
                     }
                  }
               }
               // The unlock item can only be chosen while some ball is locked and one is left.
               if(itemCounts[0] > 0 && hasLocked) {
                  selectedItem = 0;
               }
            } else if((MainCanvas.keyStates & 0x20000) != 0) {
               if(itemCounts[1] > 0) {
                  selectedItem = 1;
               }
            } else if((MainCanvas.keyStates & 0x80000) != 0 && itemCounts[2] > 0) {
               selectedItem = 2;
               // The repaint color is taken from the ball under the cursor when the item is
               // chosen, before the cursor moves to the target.
               paintColor = (byte)(board[cursorY][cursorX] % 10);
            }
            if(selectedItem != -1) {
               state = STATE_ITEM;
               tick = 0;
            }
         }
         if(state == STATE_ITEM && tick == 5) {
            if(MainCanvas.isActionHeld()) {
               if(selectedItem == 0) {
                  // Each item needs a fitting target or nothing happens: unlock needs a locked
                  // ball, bomb needs a plain ball. tick 10 starts the closing animation and one
                  // item is used up.
                  if(board[cursorY][cursorX] / 10 == 2) {
                     addEffect(3000 + cursorY * 100 + cursorX * 10);
                     tick = 10;
                     // % 10 keeps only the color, turning the locked ball plain; the unlock effect
                     // plays over it.
                     board[cursorY][cursorX] %= 10;
                     itemCounts[selectedItem]--;
                  }
               } else if(selectedItem == 1) {
                  if(board[cursorY][cursorX] / 10 == 0) {
                     tick = 10;
                     board[cursorY][cursorX] += 10;
                     itemCounts[selectedItem]--;
                  }
               } else if(selectedItem == 2) {
                  // Repainting a big ball moves from the hit quarter to the top-left and recolors
                  // all four. Other cells keep their kind, so a bomb of color 3 (13) painted with
                  // color 5 becomes 15.
                  if(board[cursorY][cursorX] / 10 >= 6) {
                     int col = cursorX;
                     int row = cursorY;
                     int part = board[cursorY][cursorX] / 10;
                     if(part == 7) {
                        col--;
                     } else if(part == 8) {
                        row--;
                     } else if(part == 9) {
                        col--;
                        row--;
                     }
                     tick = 10;
                     for(int dr = 0; dr < 2; dr++) {
                        for(int dc = 0; dc < 2; dc++) {
                           board[row + dr][col + dc] = (byte)(board[row + dr][col + dc] / 10 * 10 + paintColor);
                        }
                     }
                     itemCounts[selectedItem]--;
                  } else {
                     tick = 10;
                     board[cursorY][cursorX] = (byte)(board[cursorY][cursorX] / 10 * 10 + paintColor);
                     itemCounts[selectedItem]--;
                  }
               }
            } else if((MainCanvas.keyStates & 0x4000) != 0) {
               tick = -1;
               selectedItem = -1;
               state = STATE_SELECT;
            }
         }
         keyTrigger();
         updateAnimations();
      }
   }

   /**
    * Loads /res/0.png to /res/12.png into images; a failed load stops the loop there and is
    * printed.
    */
   private void loadCommonImages() {
      try {
         for(int index = 0; index < 13; index++) {
            images[index] = Image.createImage("/res/" + index + ".png");
         }
      } catch(IOException e) {
         e.printStackTrace();
      }
   }

   /**
    * Loads the six menu sheets m0-m5 plus r14 as the background tile in slot 6, and resets tick
    * and the menu selection.
    */
   private void loadMenuImages() {
      try {
         menuImages = new Image[7];
         for(int index = 0; index < 6; index++) {
            menuImages[index] = Image.createImage("/res/m" + index + ".png");
         }
         menuImages[6] = Image.createImage("/res/r14.png");
      } catch(Exception e) {
         e.printStackTrace();
      }
      tick = 0;
      cursorY = 0;
   }

   /**
    * Builds the composed images for the chosen mode: the survival shutters and time bar pieces,
    * the board background and the four frame strips. It replaces images[imgBorderTile] with the
    * single border tile chosen by borderStyle, so that slot must still hold the full strip from the
    * latest load.
    */
   private void buildBackgrounds() {
      // Style picks which 44-pixel tile of the border sheet is used.
      borderStyle = (byte) MainCanvas.randomInt(0, 3);
      try {
         if(mode == MODE_SURVIVAL) {
            shutterImages = new Image[2];
            Image tiles = Image.createImage("/res/stgPass_bg.png");
            Image shutter = Image.createImage(156, 156);
            Graphics shutterGraphics = shutter.getGraphics();
            // The 156x156 shutter is tiled from a 3x3 sheet of 26-pixel pieces: corners, edges and
            // center, then split into top and bottom halves 78 pixels high.
            drawClipped(0, 0, 26, 26, 0, 0, tiles, shutterGraphics);
            drawClipped(130, 0, 26, 26, 52, 0, tiles, shutterGraphics);
            drawClipped(0, 130, 26, 26, 0, 52, tiles, shutterGraphics);
            drawClipped(130, 130, 26, 26, 52, 52, tiles, shutterGraphics);
            for(int edge = 1; edge < 5; edge++) {
               drawClipped(edge * 26, 0, 26, 26, 26, 0, tiles, shutterGraphics);
               drawClipped(edge * 26, 130, 26, 26, 26, 52, tiles, shutterGraphics);
               drawClipped(0, edge * 26, 26, 26, 0, 26, tiles, shutterGraphics);
               drawClipped(130, edge * 26, 26, 26, 52, 26, tiles, shutterGraphics);
            }
            for(int row = 1; row < 5; row++) {
               for(int col = 1; col < 5; col++) {
                  drawClipped(26 * col, 26 * row, 26, 26, 26, 26, tiles, shutterGraphics);
               }
            }
            Image fullShutter = Image.createImage(shutter);
            for(int half = 0; half < 2; half++) {
               shutterImages[half] = Image.createImage(156, 78);
               drawClipped(0, 0, 156, 78, 0, 78 * half, fullShutter, shutterImages[half].getGraphics());
            }
            timeBarImages[0] = Image.createImage("/res/jd_outside.png");
            for(int part = 1; part < 3; part++) {
               timeBarImages[part] = Image.createImage(78, 2);
               Graphics partGraphics = timeBarImages[part].getGraphics();
               // Middle strips of the timer bar repeat the 3-pixel slice from x 5 of the end-cap
               // image; part 1 comes from its top row and part 2 from 13 pixels down.
               for(int x = 0; x < 78; x += 3) {
                  partGraphics.setClip(x, 0, 3, 2);
                  partGraphics.drawImage(timeBarImages[0], -5 + x, -13 * (part - 1), 20);
               }
               // Image.createImage(Image) makes an immutable copy of the drawn mutable image.
               timeBarImages[part] = Image.createImage(timeBarImages[part]);
            }
         }
         Image border = Image.createImage(44, 52);
         Graphics borderGraphics = border.getGraphics();
         // The border slot is replaced by one 44x52 tile cut from the strip.
         drawClipped(0, 0, 44, 52, 44 * borderStyle, 0, images[imgBorderTile], borderGraphics);
         images[imgBorderTile] = border;
         boardBackground = Image.createImage(156, 156);
         Graphics backgroundGraphics = boardBackground.getGraphics();
         for(int col = 3; col >= 0; col--) {
            for(int row = 3; row >= 0; row--) {
               // Tiles are offset by -10 because the board is drawn at (10, 10), so they line up
               // with the frame tiles around it.
               backgroundGraphics.drawImage(images[imgBorderTile], 44 * col - 10, 52 * row - 10, 20);
            }
         }
         // A dot every 2 pixels dims the tiled background.
         for(int x = 0; x < 156; x += 2) {
            for(int y = 0; y < 156; y += 2) {
               backgroundGraphics.drawImage(images[imgDitherDot], x, y, 20);
            }
         }
         boardBackground = Image.createImage(boardBackground);
         Image edges = Image.createImage("/res/s2.png");
         frameImages[0] = Image.createImage(176, 10);
         Graphics topGraphics = frameImages[0].getGraphics();
         for(int tile = 0; tile < 4; tile++) {
            topGraphics.drawImage(images[imgBorderTile], 44 * tile, 0, 20);
         }
         // The frame strips get their 1-pixel edge lines from sheet s2, with corner pieces on the
         // bottom strip's panel box.
         for(int x = 14; x < 162; x++) {
            drawClipped(x, 4, 1, 6, 45, 2, edges, topGraphics);
         }
         frameImages[0] = Image.createImage(frameImages[0]);
         frameImages[1] = Image.createImage(176, 42);
         Graphics bottomGraphics = frameImages[1].getGraphics();
         for(int tile = 0; tile < 4; tile++) {
            bottomGraphics.drawImage(images[imgBorderTile], 44 * tile, 42, 36);
         }
         for(int x = 14; x < 162; x++) {
            drawClipped(x, 0, 1, 6, 44, 2, edges, bottomGraphics);
         }
         for(int x = 14; x < 70; x++) {
            drawClipped(x, 10, 1, 6, 45, 2, edges, bottomGraphics);
            drawClipped(x, 32, 1, 6, 44, 2, edges, bottomGraphics);
         }
         for(int y = 20; y < 28; y++) {
            drawClipped(4, y, 6, 1, 44, 0, edges, bottomGraphics);
            drawClipped(74, y, 6, 1, 44, 1, edges, bottomGraphics);
         }
         drawClipped(4, 10, 11, 11, 0, 0, edges, bottomGraphics);
         drawClipped(69, 10, 11, 11, 11, 0, edges, bottomGraphics);
         drawClipped(4, 27, 11, 11, 22, 0, edges, bottomGraphics);
         drawClipped(69, 27, 11, 11, 33, 0, edges, bottomGraphics);
         frameImages[1] = Image.createImage(frameImages[1]);
         frameImages[2] = Image.createImage(10, 156);
         Graphics leftGraphics = frameImages[2].getGraphics();
         for(int tile = 0; tile < 4; tile++) {
            leftGraphics.drawImage(images[imgBorderTile], 0, 52 * tile - 10, 20);
         }
         for(int y = 4; y < 152; y++) {
            drawClipped(4, y, 6, 1, 44, 0, edges, leftGraphics);
         }
         frameImages[2] = Image.createImage(frameImages[2]);
         frameImages[3] = Image.createImage(10, 156);
         Graphics rightGraphics = frameImages[3].getGraphics();
         for(int tile = 0; tile < 4; tile++) {
            rightGraphics.drawImage(images[imgBorderTile], 10, 52 * tile - 10, 24);
         }
         for(int y = 4; y < 152; y++) {
            drawClipped(0, y, 6, 1, 44, 1, edges, rightGraphics);
         }
         frameImages[3] = Image.createImage(frameImages[3]);
      } catch(Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Sets levelInfo for the current stage and, unless levelOnly is true, the map nodes reachable
    * from it. A fork stores two stage numbers in one value: stage 5 has 1806, which gives stages 6
    * and 18 with their map positions. Stages 18, 19 and 20 lead back to 6, 13 and 17.
    */
   private void initMapNodes(boolean levelOnly) {
      if(!levelOnly) {
         // Per stage: map x, map y, next stage (two digits each when the path forks)
         short[][] nodes = {{0, 0, 1}, {37, 39, 2}, {32, 56, 3}, {53, 70, 4}, {81, 64, 5}, {106, 52, 1806},
               {129, 66, 7}, {123, 90, 8}, {94, 96, 1909}, {63, 92, 10}, {36, 110, 11}, {31, 139, 12},
               {55, 153, 2013}, {80, 136, 14}, {106, 120, 15}, {134, 122, 16}, {149, 146, 17}, {130, 178, 0},
               {118, 25, 6}, {64, 116, 13}, {86, 178, 17}};
         if(nodes[stage][2] >= 100) {
            int second = nodes[stage][2] / 100;
            int first = nodes[stage][2] - second * 100;
            mapNodes = new int[]{first, nodes[first][0], nodes[first][1], second, nodes[second][0], nodes[second][1]};
         } else {
            short next = nodes[stage][2];
            mapNodes = new int[]{next, nodes[next][0], nodes[next][1]};
         }
      }
      // Level type per stage: 9 plain, 0-7 lock layouts in initStage. Stage 4 is type 0: two
      // top-corner locks, target 100, a lock every 30 s.
      byte[] levelTypes = {-1, 9, 9, 9, 0, 9, 9, 9, 1, 9, 9, 9, 2, 9, 9, 9, 3, 7, 4, 6, 5};
      levelInfo = new int[2];
      levelInfo[0] = levelTypes[stage];
   }

   /**
    * Frame entry point: counts down inputDelay, runs the current mode, then opens the pause menu
    * when the left soft key is pressed after the delay or MainCanvas.paused is set.
    */
   public void paint(Graphics graphics) {
      if(inputDelay >= 0) {
         inputDelay--;
      }
      if(mode == MODE_SURVIVAL) {
         updateSurvival(graphics);
      } else if(mode == 0) {
         graphics.setClip(0, 0, 176, 208);
         graphics.setColor(0);
         graphics.fillRect(0, 0, 176, 208);
         graphics.setColor(16777215);
         graphics.drawString("Demo\u7248\u6ca1\u6709\u6b64\u529f\u80fd", 88, 50, 17);
         graphics.drawString("\u8be6\u60c5\u8bf7\u8bbf\u95ee:", 88, 70, 17);
         graphics.drawString("www.studio.example", 88, 90, 17);
         if(MainCanvas.isActionHeld()) {
            running = false;
            inputDelay = keyDelay;
         }
      } else if(mode == MODE_SELECT) {
         drawModeSelect(graphics);
      } else if(mode == pauseMode) {
         drawPauseMenu(graphics);
      }
      if(mode != pauseMode && (inputDelay < 0 && MainCanvas.isSoftLeftPressed() || MainCanvas.paused)) {
         openPauseMenu();
      }
   }

   /**
    * Plays the sound at index unless sound is off. Nothing plays if any player is missing, as
    * createPlayers leaves one that the phone could not create, or is closed.
    */
   public static void playSound(int index) {
      if(soundOff) {
         return;
      }
      for(int player = 0; player < soundCount; player++) {
         if(players[player] == null || players[player].getState() == Player.CLOSED) {
            return;
         }
      }
      try {
         players[index].start();
      } catch(MediaException e) {
      }
   }

   /**
    * Drops the board arrays and effects so initBoard and initStage, which survival calls right
    * after, allocate fresh ones.
    */
   private void releaseBoard() {
      board = null;
      workBoard = null;
      effects = null;
      ballAnimStates = null;
   }

   /**
    * Advances the snap-back and clear states. Snap back returns the offset toward 0, faster each
    * tick by 2 + 2 * tick: 20 goes to 16, 10, 2 and then 0, back to selection. Clear counts tick
    * down and, at 0, refills and plans the fall.
    */
   private void updateAnimations() {
      switch(state) {
         case STATE_SNAP_BACK:
            tick++;
            if(dragAxis > 0) {
               if(dragOffsetX > 0) {
                  dragOffsetX -= 2 + tick * 2;
                  if(dragOffsetX <= 0) {
                     dragOffsetX = 0;
                     state = STATE_SELECT;
                  }
               } else if(dragOffsetX < 0) {
                  dragOffsetX += 2 + tick * 2;
                  if(dragOffsetX >= 0) {
                     dragOffsetX = 0;
                     state = STATE_SELECT;
                  }
               } else {
                  state = STATE_SELECT;
               }
            } else if(dragAxis < 0) {
               if(dragOffsetY > 0) {
                  dragOffsetY -= 2 + tick * 2;
                  if(dragOffsetY <= 0) {
                     dragOffsetY = 0;
                     state = STATE_SELECT;
                  }
               } else if(dragOffsetY < 0) {
                  dragOffsetY += 2 + tick * 2;
                  if(dragOffsetY >= 0) {
                     dragOffsetY = 0;
                     state = STATE_SELECT;
                  }
               } else {
                  state = STATE_SELECT;
               }
            }
            if(state == STATE_SELECT) {
               tick = -1;
            }
            break;
         case STATE_CLEAR:
            // Entered with tick 1, so the refill happens on the next call.
            if(tick > 0) {
               tick--;
            }
            if(tick == 0) {
               tick = -1;
               refillBoard();
               // Fall distances: a staged ball drops by the board holes in its column plus the
               // empty staged slots below it, and a board ball by the holes below it. Example: two
               // holes give staged rows 5 and 4 distances 2 and 2, landing on board rows 1 and 0.
               fallDistances = new byte[12][6];
               byte bigCell = -1;
               for(int row = 5; row >= 0; row--) {
                  for(int col = 5; col >= 0; col--) {
                     if(workBoard[row][col] >= 0) {
                        fallDistances[row][col] = 0;
                        for(int other = 0; other < 6; other++) {
                           if(board[other][col] < 0) {
                              fallDistances[row][col]++;
                           }
                        }
                        for(int other = row + 1; other < 6; other++) {
                           if(workBoard[other][col] < 0) {
                              fallDistances[row][col]++;
                           }
                        }
                     } else {
                        fallDistances[row][col] = -1;
                     }
                     if(board[row][col] >= 0) {
                        fallDistances[row + 6][col] = 0;
                        for(int other = row + 1; other < 6; other++) {
                           if(board[other][col] < 0) {
                              fallDistances[row + 6][col]++;
                           }
                        }
                        if(bigBallActive && board[row][col] / 10 == 6) {
                           bigCell = (byte)(row * 10 + col);
                        }
                     } else {
                        fallDistances[row + 6][col] = -1;
                     }
                  }
               }
               // Even out the two columns under a big ball so both halves fall the same distance
               if(bigCell >= 0) {
                  int row = bigCell / 10;
                  int col = bigCell % 10;
                  byte leftGaps = 0;
                  byte rightGaps = 0;
                  for(; row < 6; row++) {
                     if(board[row][col] < 0) {
                        leftGaps++;
                     }
                     if(board[row][col + 1] < 0) {
                        rightGaps++;
                     }
                  }
                  if(leftGaps != rightGaps) {
                     int extra = leftGaps - rightGaps;
                     if(extra > 0) {
                        col++;
                     } else {
                        extra = -extra;
                     }
                     int top;
                     // top ends one slot above the highest staged ball, or at 5 when the column
                     // has none, and the extra balls stack upward from there.
                     for(top = 0; top < 5 && workBoard[top + 1][col] < 0; top++) {}
                     for(int added = 0; added < extra; added++) {
                        workBoard[top - added][col] = (byte) MainCanvas.randomInt(0, colorCount);
                        if(top == 5) {
                           fallDistances[top - added][col] = 0;
                        } else {
                           fallDistances[top - added][col] = fallDistances[top][col];
                        }
                     }
                     for(int other = 11; other >= 0; other--) {
                        if(fallDistances[other][col] >= 0) {
                           fallDistances[other][col] += extra;
                        }
                     }
                  }
               }
               // Setting tick to -1 first makes drawBoard's increment start the fall curve at 0.
               state = STATE_FALL;
            }
            break;
         default:
            break;
      }
   }
}
