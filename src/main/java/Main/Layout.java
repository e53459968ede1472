package Main;

import javax.microedition.lcdui.Font;

/**
 * Layout constants for a 240x320 portrait screen.
 */
final class Layout {
   /**
    * The test harness starts the emulator at this same 240x320 size.
    */
   static final int screenWidth = 240;
   static final int screenHeight = 320;
   static final int scrollStep = 3;
   static final int textWidth = 180;
   /**
    * Scrolling stops when the text bottom reaches this area's bottom: scrollY tops out at text
    * height minus 170.
    */
   static final int textTop = 96;
   static final int textAreaHeight = 170;
   static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
   /**
    * Cells of the logo fade-in grid.
    */
   static final int gridWidth = 8;
   static final int gridHeight = 8;
   static final int menuY = 210;
   static final int exitTextOffset = 30;
   /**
    * Moves the direction demo's level two cells down, below the screen title.
    */
   static final int rowOffset = 44;
}
