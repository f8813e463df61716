import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Text wrapped into lines no wider than a box, drawn inside that box from a first shown line that
 * scrolls. The text has no spaces, so a line may break between any two characters; '\n' also ends
 * a line.
 */
public class WrappedText {
   public int lineHeight;
   public int lineCount;
   private String[] lines;
   private int firstLine;
   private int boxX;
   private int boxY;
   private int boxWidth;
   private int boxHeight;
   private Font font;

   /**
    * spacing is the extra pixels between lines.
    */
   public WrappedText(String text, int x, int y, int width, int height, int spacing, Font font) {
      boxX = x;
      boxY = y;
      boxWidth = width;
      boxHeight = height;
      this.font = font;
      lineHeight = font.getHeight() + spacing;
      Vector found = new Vector();
      int start = 0;
      for(int index = 0; index < text.length(); index++) {
         if(text.charAt(index) == '\n') {
            found.addElement(text.substring(start, index));
            start = index + 1;
         } else if(index > start && font.substringWidth(text, start, index + 1 - start) > width) {
            found.addElement(text.substring(start, index));
            start = index;
         }
      }
      if(start < text.length()) {
         found.addElement(text.substring(start));
      }
      lineCount = found.size();
      lines = new String[lineCount];
      found.copyInto(lines);
   }

   /**
    * Draws the lines from the first shown one, one per lineHeight from (x, y), clipped to the box.
    * The clip and font found are put back.
    */
   public void draw(Graphics g, int x, int y) {
      int clipX = g.getClipX();
      int clipY = g.getClipY();
      int clipWidth = g.getClipWidth();
      int clipHeight = g.getClipHeight();
      Font oldFont = g.getFont();
      g.setClip(boxX, boxY, boxWidth, boxHeight);
      g.setFont(font);
      for(int line = firstLine; line < lineCount; line++) {
         g.drawString(lines[line], x, y + (line - firstLine) * lineHeight, Graphics.TOP | Graphics.LEFT);
      }
      g.setFont(oldFont);
      g.setClip(clipX, clipY, clipWidth, clipHeight);
   }

   public boolean canScrollUp() {
      return firstLine > 0;
   }

   /**
    * True while lines remain below the bottom of the box.
    */
   public boolean canScrollDown() {
      return (lineCount - firstLine) * lineHeight > boxHeight;
   }

   public void scrollUp() {
      firstLine--;
   }

   public void scrollDown() {
      firstLine++;
   }
}
