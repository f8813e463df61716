import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet that the phone starts: it shows the MainCanvas and runs its frame loop.
 */
public class SyraMatrix extends MIDlet {
   /**
    * The running MIDlet, so that the static quit can end it.
    */
   private static SyraMatrix instance;
   private MainCanvas canvas;

   protected void startApp() {
      instance = this;
      if(canvas == null) {
         canvas = new MainCanvas();
         Display.getDisplay(this).setCurrent(canvas);
         canvas.start();
      } else {
         Display.getDisplay(this).setCurrent(canvas);
      }
   }

   protected void pauseApp() {
      MainCanvas.paused = true;
   }

   protected void destroyApp(boolean unconditional) {
      if(canvas != null) {
         canvas.stop();
      }
   }

   /**
    * Called by the exit entries of the main menu and the pause menu: stops the frame loop and
    * ends the MIDlet.
    */
   public static void quit() {
      instance.destroyApp(true);
      instance.notifyDestroyed();
   }
}
