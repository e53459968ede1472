/*
 * Starts the MIDlet headless in MicroEmulator at 240x320, then drives the one shared Game canvas
 * by calling its key and pointer handlers directly. Private fields are read by reflection to check
 * the results. Tests run in name order and share all static state, so each one starts on the
 * screen, music state and record store contents the previous one left; reordering or skipping a
 * test breaks the ones after it. Timed behaviour is awaited by polling with a deadline, not by
 * fixed sleeps.
 */
package Main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotOpenException;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Drives one GameMID, started as MicroEmulator runs it, through the jobs in order: each test
 * begins on the screen the previous one left.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {
   private static Game game;
   private static PaletteCanvas menu;

   @BeforeClass
   public static void startMidlet() throws Exception {
      Headless.main(new String[]{"--usesystemclassloader", "--resizableDevice", "240", "320", "Main.GameMID"});
      // Polls for up to ten seconds until the constructor has set instance and startApp has made a
      // displayable current.
      waitFor(() -> GameMID.instance != null && Display.getDisplay(GameMID.instance).getCurrent() != null, 10000);
      game = (Game) Display.getDisplay(GameMID.instance).getCurrent();
      menu = field(game, "menu");
   }

   static void waitFor(BooleanSupplier condition, long millis) {
      // The condition is checked before the deadline, so one that is already true returns at once;
      // one that stays false fails the test with "timed out".
      long end = System.currentTimeMillis() + millis;
      while (!condition.getAsBoolean()) {
         assertTrue("timed out", System.currentTimeMillis() < end);
         GameUtil.sleepMillis(10L);
      }
   }

   @SuppressWarnings("unchecked")
   static <T> T field(Object owner, String name) {
      try {
         // getDeclaredField searches only the owner's exact class, so an inherited field is not
         // found and becomes an AssertionError.
         Field field = owner.getClass().getDeclaredField(name);
         field.setAccessible(true);
         return (T) field.get(owner);
      } catch (ReflectiveOperationException e) {
         throw new AssertionError(e);
      }
   }

   static void keys(int... codes) {
      for (int code : codes) {
         // Calls the canvas handler on the test thread, so each key's effect can be asserted as
         // soon as the call returns.
         game.keyPressed(code);
      }
   }

   static void tap(int x, int y) {
      game.pointerPressed(x, y);
      game.pointerReleased(x, y);
   }

   /** The first soft key only slides the panel in; this waits until a press acts. */
   static void waitPanelOut() {
      waitFor(() -> (Integer) field(game, "slideOffset") == menu.buttonImage.getHeight(), 3000);
   }

   static void waitPanelClosed() {
      waitFor(() -> !(Boolean) field(game, "confirmPending") && (Integer) field(game, "slideOffset") == 0, 8000);
   }

   static void openMenuEntry(int index) {
      // Steps menuIndex with -4 at most six times until it equals index, then opens that entry
      // with -5. The cap stops the loop if the index is never reached.
      for (int step = 0; step < 6 && (Integer) field(menu, "menuIndex") != index; step++) {
         keys(-4);
      }
      keys(-5);
   }

   static int playerState() {
      return ((Player) field(PaletteCanvas.sound, "player")).getState();
   }

   static int[][] grid() {
      return field(game, "grid");
   }

   static int[][] copy(int[][] cells) {
      // Each row is cloned, so the snapshot does not change when the game edits grid in place;
      // cloning only the outer array would share the rows.
      int[][] copy = new int[cells.length][];
      for (int row = 0; row < cells.length; row++) {
         copy[row] = cells[row].clone();
      }
      return copy;
   }

   @Test
   public void test01StartShowsLogosSoundPromptLoadingAndPicker() {
      // The startup states must appear in order, 22 and then 23, before the key is sent. After it,
      // state is 20, volume is 3 and the sound exists, and the Game reaches state 1 on its own.
      waitFor(() -> PaletteCanvas.state == 22, 8000);
      waitFor(() -> PaletteCanvas.state == 23, 8000);
      keys(-6);
      assertEquals(20, PaletteCanvas.state);
      assertEquals(3, PaletteCanvas.volumeLevel);
      assertNotNull(PaletteCanvas.sound);
      waitFor(() -> game.state == 1, 5000);
      assertNotNull(field(menu, "selectImage"));
   }

   @Test
   public void test02MainMenuWrapsOpensEntriesAndTakesTaps() {
      keys(-6);
      assertEquals(0, game.state);
      assertEquals(0, PaletteCanvas.state);
      // One -3 from the menu's entry gives index 6, showing the index wraps; -5 opens it as state
      // 6, and -7 goes back.
      keys(-3);
      assertEquals(6, (int) field(menu, "menuIndex"));
      keys(-5);
      assertEquals(6, PaletteCanvas.state);
      keys(-7);
      assertEquals(0, PaletteCanvas.state);
      // A tap at x 220 on the menu row moves to entry 1, and a tap at the centre, x 120, opens it.
      tap(220, 230);
      assertEquals(1, (int) field(menu, "menuIndex"));
      tap(120, 230);
      assertEquals(1, PaletteCanvas.state);
      assertEquals(1, game.state);
      keys(-6);
      // Only a change in heartStep is awaited, which shows the menu animation runs after
      // returning.
      byte step = field(menu, "heartStep");
      waitFor(() -> (Byte) field(menu, "heartStep") != step, 2000);
   }

   @Test
   public void test03RevealDirectionChoosesDirectionIndexAndRunsTheDemo() {
      openMenuEntry(2);
      assertEquals(2, PaletteCanvas.state);
      assertEquals(0, menu.directionIndex);
      // directionIndex wraps both ways here: -3 from 0 gives 3 and -4 from 3 gives 0.
      keys(-3);
      assertEquals(3, menu.directionIndex);
      keys(-4);
      assertEquals(0, menu.directionIndex);
      // A tap at 140,120 picks direction 2, and the later change in revealCount shows the demo is
      // animating.
      tap(140, 120);
      assertEquals(2, menu.directionIndex);
      int rows = game.revealCount;
      waitFor(() -> game.revealCount != rows, 2000);
      keys(-6);
      assertEquals(0, PaletteCanvas.state);
   }

   @Test
   public void test04VolumeIsClampedAndSetByTap() {
      openMenuEntry(3);
      assertEquals(3, PaletteCanvas.state);
      // Volume is clamped, not wrapped: four -4 presses from 3 stop at 6, and seven -3 presses
      // stop at 0.
      keys(-4, -4, -4, -4);
      assertEquals(6, PaletteCanvas.volumeLevel);
      keys(-3, -3, -3, -3, -3, -3, -3);
      assertEquals(0, PaletteCanvas.volumeLevel);
      // A tap at x 95 sets level 2 directly, whatever the current level is.
      tap(95, 160);
      assertEquals(2, PaletteCanvas.volumeLevel);
      keys(-5);
      assertEquals(0, PaletteCanvas.state);
   }

   @Test
   public void test05AboutAndHelpWrapAndScrollWithinBounds() {
      openMenuEntry(4);
      for (Object line : (Vector<?>) field(menu, "lines")) {
         assertTrue((String) line, Layout.font.stringWidth((String) line) <= Layout.textWidth);
      }
      keys(-7);
      openMenuEntry(5);
      Vector<?> lines = field(menu, "lines");
      // last is the largest scroll offset, the full text height minus the 170-pixel text area; for
      // example, 20 lines of 12 pixels give 240 - 170 = 70.
      int last = lines.size() * Layout.font.getHeight() - Layout.textAreaHeight;
      assertTrue(last > 0);
      // This key goes through the emulator's display access and is held until scrollY rises above
      // 0, then released.
      MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(-2);
      waitFor(() -> (Integer) field(menu, "scrollY") > 0, 2000);
      MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(-2);
      // Dragging far past either end clamps scrollY to last going up and to 0 going down.
      game.pointerPressed(100, 200);
      game.pointerDragged(100, -1000);
      assertEquals(last, (int) field(menu, "scrollY"));
      game.pointerDragged(100, 1000);
      assertEquals(0, (int) field(menu, "scrollY"));
      tap(230, 310);
      assertEquals(0, PaletteCanvas.state);
   }

   @Test
   public void test07PickerWrapsAndStartsAPresetWithMusic() {
      openMenuEntry(1);
      assertEquals(1, game.state);
      // The picker wraps: -3 from 0 gives 5 and -4 gives 0 again. -5 then starts a preset in state
      // 2 with the music player started.
      keys(-3);
      assertEquals(5, (int) field(game, "selection"));
      keys(-4);
      assertEquals(0, (int) field(game, "selection"));
      keys(-5);
      assertEquals(2, game.state);
      assertEquals(Player.STARTED, playerState());
   }

   @Test
   public void test08PresetShowCopiesTheLayerCentredAfterTheSlide() {
      // Per waitPanelOut, the first -6 only slides the panel; the second -6 acts and opens the
      // editor in state 3.
      keys(-6);
      assertEquals(2, game.state);
      waitPanelOut();
      keys(-6);
      assertEquals(3, game.state);
      int[][] door = game.levels.doorLayer;
      // Cells inside rows 2..11 and columns 1..10 must equal doorLayer shifted two rows down and
      // one column right, and all others must be 0; for example, grid[2][1] equals door[0][0].
      for (int row = 0; row < 14; row++) {
         for (int col = 0; col < 12; col++) {
            boolean inside = row >= 2 && row < 12 && col >= 1 && col < 11;
            assertEquals(inside ? door[row - 2][col - 1] : 0, grid()[row][col]);
         }
      }
   }

   @Test
   public void test09EditorMovesPlacesCyclesPaintsAndClears() {
      waitPanelClosed();
      // One -3 and one -1 put the cursor at 0,0, and twenty -4/-2 pairs stop it at 11,13, the last
      // column and row.
      keys(-3, -1);
      assertEquals(0, (int) field(game, "cursorX"));
      assertEquals(0, (int) field(game, "cursorY"));
      for (int i = 0; i < 20; i++) {
         keys(-4, -2);
      }
      assertEquals(11, (int) field(game, "cursorX"));
      assertEquals(13, (int) field(game, "cursorY"));
      // Each -5 advances the cell through 1 to 6 and back to 0.
      for (int value : new int[]{1, 2, 3, 4, 5, 6, 0}) {
         keys(-5);
         assertEquals(value, grid()[13][11]);
      }
      // The cell at column 11 is set to 1. Between the two 49 presses that value is carried onto
      // columns 10 and 9, but not onto column 8 after the second 49.
      keys(-5, 49, -3, -3, 49, -3);
      assertArrayEquals(new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1}, grid()[13]);
      // 42 clears the whole grid, as the checks on row 13 and row 5 show.
      keys(42);
      assertArrayEquals(new int[12], grid()[13]);
      assertArrayEquals(new int[12], grid()[5]);
      // The tap point 50,60 maps to the cell at row 2, column 2.
      tap(50, 60);
      assertEquals(1, grid()[2][2]);
   }

   @Test
   public void test10SaveWritesRecordOneAndThePickerReadsItBack() throws Exception {
      // Going through the panel with -7 back to the picker saves nothing: the store is still empty
      // and the tapped cell is gone.
      keys(-7);
      waitPanelOut();
      keys(-7);
      waitFor(() -> (Integer) field(game, "slideOffset") == 0, 2000);
      keys(-7);
      assertEquals(1, game.state);
      assertEquals(0, grid()[2][2]);
      assertFalse(game.storage.hasRecord());
      keys(-3, -5);
      assertEquals(3, game.state);
      // From the cursor at 0,0, -5 sets that cell, -4 moves to column 1, and two -5 presses make
      // that cell 2.
      keys(-5, -4, -5, -5);
      int[][] design = copy(grid());
      assertEquals(2, design[0][1]);
      keys(-7);
      waitPanelOut();
      // With the store closed, the save press must leave the game in the editor with the design
      // unchanged.
      game.storage.recordStore.closeRecordStore();
      keys(-7, -6);
      assertEquals(3, game.state);
      assertArrayEquals(design, grid());
      // Reopening the store under the same name lets the next save succeed, after which state is
      // 12.
      game.storage.recordStore = RecordStore.openRecordStore("appData", true);
      keys(-6);
      assertEquals(12, game.state);
      byte[] record = game.storage.recordStore.getRecord(1);
      // Record 1 holds one byte per cell in row-major order, 14 x 12 = 168 bytes; row 1, column 3
      // is at 1*12+3 = 15.
      assertEquals(14 * 12, record.length);
      for (int row = 0; row < 14; row++) {
         for (int col = 0; col < 12; col++) {
            assertEquals(design[row][col], record[row * 12 + col]);
         }
      }
      // Saving clears the grid, and the game returns to the picker by itself; -5 there loads
      // record 1 back into the editor.
      assertEquals(0, grid()[0][1]);
      waitFor(() -> game.state == 1, 5000);
      keys(-5);
      assertEquals(3, game.state);
      assertArrayEquals(design, grid());
   }

   @Test
   public void test11PreviewRevealsTheDesignWithMusicAndReturns() {
      // Two -6 presses, one to slide the panel and one to act, start the preview in state 4 with
      // music.
      keys(-6);
      waitPanelOut();
      keys(-6);
      assertEquals(4, game.state);
      assertEquals(Player.STARTED, playerState());
      waitFor(() -> game.revealCount > 3, 3000);
      keys(-6);
      // Another -6 restarts the reveal, so revealCount drops to at most 1; -7 returns to the
      // editor and stops the music.
      assertTrue(game.revealCount <= 1);
      keys(-7);
      assertEquals(3, game.state);
      assertTrue(playerState() != Player.STARTED);
   }

   @Test
   public void test12PauseStopsMusicAndFreezesTheReveal() {
      waitPanelClosed();
      keys(-7);
      waitPanelOut();
      keys(-7);
      waitFor(() -> (Integer) field(game, "slideOffset") == 0, 2000);
      // Back in the picker, -4 and -5 start the next preset, so a reveal is running in state 2.
      keys(-7, -4, -5);
      assertEquals(2, game.state);
      // The handlers are called directly: while hidden, the music is not started and revealCount
      // stays fixed for half a second; once shown again, both resume.
      game.hideNotify();
      assertTrue(playerState() != Player.STARTED);
      int rows = game.revealCount;
      GameUtil.sleepMillis(500L);
      assertEquals(rows, game.revealCount);
      game.showNotify();
      assertEquals(Player.STARTED, playerState());
      waitFor(() -> game.revealCount != rows, 2000);
   }

   @Test
   public void test13PanelClosesItselfAfterFourIdleSeconds() {
      keys(-7);
      waitPanelOut();
      long out = System.currentTimeMillis();
      waitPanelClosed();
      // The panel must close on its own no sooner than 3.9 seconds after it finished sliding out.
      assertTrue(System.currentTimeMillis() - out >= 3900L);
      keys(-7);
      assertEquals(2, game.state);
      waitPanelOut();
      keys(-7);
      assertEquals(1, game.state);
   }

   @Test
   public void test14WrapTextBreaksLongWordsAndNewlines() {
      // The width is that of "abcdefgh", so the 26-letter word must split into pieces no wider
      // than that and rejoin unchanged; the double newline gives an empty second line.
      Vector<?> lines = GameUtil.wrapText("one two\n\nabcdefghijklmnopqrstuvwxyz", Layout.font, Layout.font.stringWidth("abcdefgh"), " ");
      assertEquals("one two", lines.elementAt(0));
      assertEquals("", lines.elementAt(1));
      StringBuffer word = new StringBuffer();
      for (int i = 2; i < lines.size(); i++) {
         assertTrue(Layout.font.stringWidth((String) lines.elementAt(i)) <= Layout.font.stringWidth("abcdefgh"));
         word.append(lines.elementAt(i));
      }
      assertEquals("abcdefghijklmnopqrstuvwxyz", word.toString());
   }

   @Test
   public void test99ExitGoesBackOrClosesTheStoreAndEnds() {
      keys(-6);
      openMenuEntry(6);
      assertEquals(6, PaletteCanvas.state);
      // In exit entry 6, -7 returns to the menu. Opening it again and pressing -6 closes the
      // record store, which getNumRecords then rejects, and the MIDlet is no longer the emulator's
      // current one.
      keys(-7);
      assertEquals(0, PaletteCanvas.state);
      openMenuEntry(6);
      keys(-6);
      try {
         game.storage.recordStore.getNumRecords();
         throw new AssertionError("the record store is still open");
      } catch (RecordStoreNotOpenException expected) {
      }
      assertNotSame(GameMID.instance, MIDletBridge.getCurrentMIDlet());
   }
}
