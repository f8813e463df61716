/*
 * Drives each exit entry through Phone, then checks with assertEnded that the emulator no longer
 * reports this MIDlet as current and that the canvas's frame loop was stopped.
 */
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import org.microemu.MIDletBridge;

/**
 * The exit entries of the main menu and of the pause menu end the MIDlet.
 */
public class ExitTest {
   private static void assertEnded() {
      Phone.waitUntil(() -> MIDletBridge.getCurrentMIDlet() != Phone.midlet);
      assertNotSame(Phone.midlet, MIDletBridge.getCurrentMIDlet());
      // destroyApp calls MainCanvas.stop, which nulls loop and so ends the frame thread's while
      // loop.
      assertNull(Phone.get(Phone.canvas, "loop"));
   }

   @Test
   public void mainMenuExitEndsTheMidlet() {
      Phone.menu(5);
      Phone.tap(Phone.SELECT);
      assertEnded();
   }

   @Test
   public void pauseMenuExitEndsTheMidlet() {
      Phone.survival();
      Phone.tap(Phone.SOFT_LEFT);
      Phone.gameTap(Phone.UP);
      Phone.gameTap(Phone.SELECT);
      assertEnded();
   }
}
