/*
 * Drives the title screen through the Phone harness, which starts the app, taps or holds keys,
 * runs code on a frame and reads private fields by name. Each test checks the start-up state
 * sequence or opens one menu entry, checks the state it reaches and that Soft Right returns to
 * state 4. Menu taps that follow another move first wait for inputCooldown to drop below zero.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Font;

import org.junit.Test;

/**
 * The title: its start, the main menu and the screens that the menu opens.
 */
public class TitleScreenTest {
   /**
    * Reads the title's private state field; 4 is the menu, and 11, 12 and 14 are the screens
    * opened from entries 1, 2 and 4.
    */
   private static int state() {
      return Phone.getInt(Phone.title(), "state");
   }

   private static void waitForCooldown() {
      Phone.waitUntil(() -> Phone.getInt(Phone.title(), "inputCooldown") < 0);
   }

   @Test
   public void startShowsTheBannerThenTheMenuTakesInput() {
      Phone.start();
      Phone.onFrame(() -> {
         TitleScreen.highlightIndex = -1;
         SyraMatrix.quit();
      });
      Phone.start();
      StringBuilder seen = new StringBuilder();
      // Records each change of state, so a run of 1,1,2,3,3,4 yields "1234"; only the first digit
      // is compared, which suits the single-digit start states.
      Phone.waitUntil(() -> {
         String now = Integer.toString(state());
         if(seen.length() == 0 || seen.charAt(seen.length() - 1) != now.charAt(0)) {
            seen.append(now);
         }
         return state() == 4;
      });
      assertEquals("1234", seen.toString());
      Phone.tap(Phone.RIGHT);
      // The slide is already under way when the tap returns, so the offset is nonzero without any
      // wait.
      assertNotEquals(0, Phone.getInt(Phone.title(), "slideOffset"));
   }

   @Test
   public void menuSlidesRoundAndOpensTheCentreEntry() {
      TitleScreen title = Phone.menu(0);
      Phone.tap(Phone.RIGHT);
      Phone.waitUntil(() -> Phone.getInt(title, "slideOffset") == 0);
      // Right from entry 0 wraps round to 5, and the two Left moves then go 5 to 0 to 1.
      assertEquals(5, Phone.getInt(title, "menuIndex"));
      waitForCooldown();
      Phone.tap(Phone.LEFT);
      Phone.waitUntil(() -> Phone.getInt(title, "slideOffset") == 0);
      waitForCooldown();
      Phone.tap(Phone.LEFT);
      Phone.waitUntil(() -> Phone.getInt(title, "slideOffset") == 0);
      assertEquals(1, Phone.getInt(title, "menuIndex"));
      Phone.tap(Phone.SELECT);
      assertEquals(11, state());
   }

   @Test
   public void settingsSwitchSoundAndKeepItOverARestart() {
      Phone.menu(1);
      boolean before = BallPuzzleCanvas.soundOff;
      // Select held on into the frame after the one that opens Settings leaves the switch alone.
      Phone.press(Phone.SELECT);
      Phone.waitUntil(() -> state() == 11);
      Phone.release(Phone.SELECT);
      assertEquals(before, BallPuzzleCanvas.soundOff);
      waitForCooldown();
      Phone.tap(Phone.SELECT);
      assertEquals(!before, BallPuzzleCanvas.soundOff);
      Phone.tap(Phone.SOFT_RIGHT);
      assertEquals(4, state());
      // Puts soundOff back to its old value and rebuilds MainCanvas on a frame; the next assert
      // passes only if construction restores the toggled setting.
      Phone.onFrame(() -> {
         BallPuzzleCanvas.soundOff = before;
         new MainCanvas();
      });
      assertEquals(!before, BallPuzzleCanvas.soundOff);
   }

   @Test
   public void aboutScrollsTheCreditsAndReturns() {
      TitleScreen title = Phone.menu(2);
      Phone.tap(Phone.SELECT);
      assertEquals(12, state());
      Phone.waitUntil(() -> Phone.getInt(title, "timer") < -5);
      Phone.tap(Phone.SOFT_RIGHT);
      assertEquals(4, state());
   }

   @Test
   public void helpWrapsTheWholeTextAndScrollsLineByLine() throws Exception {
      TitleScreen title = Phone.menu(3);
      Phone.tap(Phone.SELECT);
      WrappedText help = (WrappedText) Phone.get(title, "helpPanel");
      String[] lines = (String[]) Phone.get(help, "lines");
      Method text = TitleScreen.class.getDeclaredMethod("getHelpText");
      text.setAccessible(true);
      // Wrapping may drop newlines but no other character, so the joined lines must equal the raw
      // text with newlines removed.
      assertEquals(((String) text.invoke(title)).replace("\n", ""), String.join("", lines));
      // More lines than fit in 180 pixels, so the panel has to scroll.
      assertTrue(lines.length > 180 / help.lineHeight);
      for(String line : lines) {
         assertTrue(line, Font.getDefaultFont().stringWidth(line) <= 166);
      }
      Phone.tap(Phone.DOWN);
      assertEquals(1, Phone.getInt(help, "firstLine"));
      Phone.press(Phone.DOWN);
      Phone.waitUntil(() -> !help.canScrollDown());
      Phone.release(Phone.DOWN);
      // Holding Down stops at the last full page: with 40 lines of 15 pixels, 12 fit and firstLine
      // ends at 28.
      assertEquals(lines.length - 180 / help.lineHeight, Phone.getInt(help, "firstLine"));
      Phone.press(Phone.UP);
      Phone.waitUntil(() -> !help.canScrollUp());
      Phone.release(Phone.UP);
      // One more Up at the top must leave firstLine at 0.
      Phone.tap(Phone.UP);
      assertEquals(0, Phone.getInt(help, "firstLine"));
      Phone.tap(Phone.SOFT_RIGHT);
      assertEquals(4, state());
      assertNull(Phone.get(title, "helpPanel"));
   }

   @Test
   public void hallOfFameShowsAndReturns() {
      TitleScreen title = Phone.menu(4);
      Phone.tap(Phone.SELECT);
      assertEquals(14, state());
      Phone.waitUntil(() -> Phone.getInt(title, "timer") < 0);
      Phone.tap(Phone.SOFT_RIGHT);
      assertEquals(4, state());
   }
}
