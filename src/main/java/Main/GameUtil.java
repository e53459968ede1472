/*
 * Static helpers shared by the canvases. Image loading and sleeping print their exceptions and
 * swallow them, so callers get null or an early return instead of a thrown exception. One Random
 * is shared by every call to nextRandom.
 */
package Main;

import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameUtil {
   private static final Random random = new Random();

   static Image loadImage(String name) {
      try {
         return Image.createImage(name);
      } catch (IOException e) {
         e.printStackTrace();
         return null;
      }
   }

   /**
    * A random value from min to max, both included.
    */
   static int nextRandom(int min, int max) {
      // Adding 1 makes max reachable, because nextInt's bound is exclusive; with min 2 and max 5
      // the result is 2 plus 0..3.
      return min + random.nextInt(max - min + 1);
   }

   static void sleepMillis(long millis) {
      try {
         Thread.sleep(millis);
      } catch (InterruptedException e) {
         e.printStackTrace();
      }
   }

   /**
    * Breaks text into lines no wider than width, at the separator and at '\n'. A word wider than
    * width is split where it stops fitting.
    */
   static Vector wrapText(String text, Font font, int width, String separator) {
      Vector lines = new Vector();
      String line = "";
      int start = 0;
      while (true) {
         int end = text.indexOf(separator, start);
         int newline = text.indexOf('\n', start);
         // The chunk ends at whichever comes first, the next separator or the next newline; with
         // neither left it runs to the end of the text.
         if (end == -1 || newline != -1 && newline < end) {
            end = newline == -1 ? text.length() : newline;
         }

         String word = text.substring(start, end);
         String joined = line.length() == 0 ? word : line + separator + word;
         if (font.stringWidth(joined) <= width) {
            line = joined;
         } else {
            if (line.length() > 0) {
               lines.addElement(line);
            }

            line = word;
            while (font.stringWidth(line) > width) {
               int cut = line.length() - 1;
               // The cut shrinks until the prefix fits but stops at 1, so each pass emits at least
               // one character even if a single glyph is wider than width.
               while (cut > 1 && font.stringWidth(line.substring(0, cut)) > width) {
                  --cut;
               }

               lines.addElement(line.substring(0, cut));
               line = line.substring(cut);
            }
         }

         // An empty line left at the very end is dropped, so "a\n" gives only "a".
         if (end == text.length()) {
            if (line.length() > 0) {
               lines.addElement(line);
            }
            return lines;
         }

         // A newline flushes the line even when it is empty, so "a\n\nb" gives "a", "" and "b".
         if (end == newline) {
            lines.addElement(line);
            line = "";
            start = end + 1;
         } else {
            start = end + separator.length();
         }
      }
   }

   /**
    * White text over a black outline one pixel wide.
    */
   static void drawOutlinedText(String text, int x, int y, int anchor, Graphics g) {
      // The four black copies, offset one pixel each way, must be drawn before the white copy so
      // the white one lands on top.
      g.setColor(0);
      g.drawString(text, x - 1, y, anchor);
      g.drawString(text, x + 1, y, anchor);
      g.drawString(text, x, y - 1, anchor);
      g.drawString(text, x, y + 1, anchor);
      g.setColor(16777215);
      g.drawString(text, x, y, anchor);
   }
}
