/*
 * Runs a tile-grid canvas with its own loop thread. The loop advances timers and repaints about
 * every 30 ms. Key and pointer callbacks are synchronized on the canvas and turn input into key
 * codes for one handleKey state machine. The state field picks the screen: 0 is handed to a
 * PaletteCanvas menu, 1 picks one of six entries with a preview, 2 and 4 play a timed reveal of a
 * preset layer or of the edited grid, 3 edits the grid, and 12 follows a save. The grid is written
 * to and read from record 1 of a Storage record store, one byte per cell in row-major order. Most
 * actions need two soft-key presses: the first slides a bottom panel out, and a press made once it
 * is fully out carries out the action.
 */
package Main;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Implements Runnable so the constructor can start run on its own thread. Input arrives on the
 * platform's event callbacks, while timing, reveal steps and all painting happen in that one loop.
 */
public final class Game extends GameCanvas implements Runnable {
   /**
    * Vertical strip of six stacked entries, each modeImage height / 6 tall. State 1 clips to one
    * entry and shifts the strip by selection to show it.
    */
   private Image modeImage;
   /**
    * Drawn in the bottom-left corner, only in state 2 and only while hintVisible is set.
    */
   private Image hintImage;
   /**
    * Dialog image drawn centred in state 3 while saveDialogOpen is set. pointerPressed uses its
    * left and right quarters, limited to its lower third, as touch targets.
    */
   private Image saveImage;
   /**
    * Drawn over the save dialog when selection is below maxSelection, which holds when the editor
    * was entered from a state 2 preset rather than from the last picker entry.
    */
   private Image infoImage;
   /**
    * Taken once from Layout. Layout here assumes portrait. run detects a rotated canvas by
    * comparing getHeight() with this width.
    */
   private int screenWidth = Layout.screenWidth;
   private int screenHeight = Layout.screenHeight;
   /**
    * When true, run draws the left and right soft-key images on swapped sides.
    */
   private static boolean mirrorLayout = false;
   /**
    * Screen selector shared by the input handlers, handleKey and run: 0 menu, 1 entry picker, 2
    * reveal of a preset layer, 3 grid editor, 4 reveal of the edited grid, 12 after a save. Any
    * other value makes handleKey ignore input and run paint only the background.
    */
   int state;
   /**
    * Gets this canvas. It supplies the shared images (back, button panel, soft keys, arrows),
    * directionIndex for the reveal, and the whole state 0 and state 12 screens.
    */
   private PaletteCanvas menu = new PaletteCanvas(this);
   private boolean hintVisible;
   /**
    * Set by hideNotify and cleared by showNotify. While set, run skips the hold check, panel
    * sliding, hint timing and reveal steps for states 2 to 4, but it still repaints.
    */
   private boolean paused;
   /**
    * While set, the editor ignores cursor, tile and clear keys. Touches in state 3 go only to the
    * dialog's two targets, and -6 and -7 save or discard.
    */
   private boolean saveDialogOpen;
   Storage storage;
   /**
    * Row-major byte copy of grid, gridRows * gridCols long. Cell (row, col) sits at index row *
    * gridCols + col, both when saving and when loading.
    */
   private byte[] recordData;
   /**
    * -1 means no pending hold. It is set on press in states 2 to 4. run sends -6 once it is more
    * than 1000 ms old while the panel is closed and no dialog is open.
    */
   private long pressStartTime = -1L;
   /**
    * Press position kept for pointerDragged. A drag that leaves a box one tile wide and tall
    * around this point sends KEY_NUM1.
    */
   private int pressX;
   private int pressY;
   /**
    * Press time in the editor. A release within 500 ms of it counts as a tap and selects the cell.
    * -1 when no tap is pending.
    */
   private long tapTime = -1L;
   /**
    * Start of the panel's four-second auto-close. run refreshes it on every slide step, and
    * KEY_NUM1 sets it too.
    */
   private long lastActionTime = -1L;
   /**
    * Set when state 2 is entered. run shows the hint from 2 s to 6 s after it and then resets it
    * to -1.
    */
   private long hintTime = -1L;
   /**
    * Counts loop passes in states 2 and 4 so that revealCount moves on only one pass in three.
    */
   private int frameCounter = 0;
   /**
    * Top edge of the sliding button panel. It starts at screenHeight, fully below the screen, and
    * the soft-key images are placed relative to it.
    */
   private int panelY = this.screenHeight;
   /**
    * How far the panel has slid up, from 0 to the buttonImage height. Every two-step action tests
    * for exactly that full height, so a partly open panel never triggers one.
    */
   private int slideOffset = 0;
   /**
    * Horizontal strip of seven equal frames. Frame 0 is the empty-cell background, and frames 1 to
    * 6 draw cell values 1 to 6.
    */
   private Image cellImage = GameUtil.loadImage("/cell.png");
   /**
    * Current picker entry, 0 to maxSelection. Entries below maxSelection play a preset layer, and
    * maxSelection opens the editor on the stored record. It only changes in state 1.
    */
   private int selection = 0;
   private int maxSelection = 5;
   /**
    * Width of one of the seven frames. Example: a 154 px strip gives 22 px cells.
    */
   private int cellWidth = this.cellImage.getWidth() / 7;
   private int cellHeight = this.cellImage.getHeight();
   /**
    * Whole cells that fit the screen, rounded down. Example: 240 px / 22 px gives 10 columns. The
    * remaining 20 px are split as 10 px on each side by the board centring in the draw methods.
    */
   private int gridCols = screenWidth / cellWidth;
   private int gridRows = screenHeight / cellHeight;
   private int cursorX = 0;
   private int cursorY = 0;
   /**
    * The editor's cells, indexed [row][col]. Values come from tileValues, from a copied preset
    * layer or from the stored record. Its size is fixed from the screen at construction.
    */
   private int[][] grid = new int[this.gridRows][this.gridCols];
   StageMap levels = new StageMap();
   /**
    * Number of columns or rows the reveal draws currently show in states 2 and 4. run advances it,
    * wraps it, and resets it to 0 when a reveal is left or restarted.
    */
   int revealCount = 0;
   /**
    * When set, every cursor move also writes the current tile. KEY_NUM1 toggles it. The cursor
    * outline is red while it is set and cyan otherwise.
    */
   private boolean drawMode = false;
   /**
    * Values written into grid by index. Index 0 holds 0, so writing it erases a cell. handleKey
    * cycles tileIndex through 0 to tileValues.length - 2.
    */
   private byte[] tileValues = new byte[]{0, 1, 2, 3, 4, 5, 6, 0};
   private byte tileIndex = 1;
   /**
    * True while the bottom panel is requested out. The first soft-key press only sets it. A second
    * press acts once slideOffset reaches the full panel height. run clears it after four seconds
    * at full extension.
    */
   private boolean confirmPending = false;

   /**
    * Enters full-screen mode, loads the overlay images, puts this canvas in state 0 and
    * PaletteCanvas in state 21, then starts the loop thread. recordData and storage are assigned
    * after that thread has started.
    */
   protected Game(boolean ignored) {
      super(false);
      this.setFullScreenMode(true);
      this.hintImage = GameUtil.loadImage("/san.png");
      this.modeImage = GameUtil.loadImage("/mode.png");
      this.saveImage = GameUtil.loadImage("/save.png");
      this.infoImage = GameUtil.loadImage("/info.png");
      this.state = 0;
      PaletteCanvas.state = 21;
      (new Thread(this)).start();
      this.recordData = new byte[this.gridRows * this.gridCols];
      if (this.storage == null) {
         this.storage = new Storage("appData");
      }

   }

   /**
    * Maps a touch to handleKey codes by screen region, with regions depending on state. It is
    * synchronized like the other callbacks and like run's hold check, so the handleKey calls from
    * all of them never overlap.
    */
   protected final synchronized void pointerPressed(int x, int y) {
      switch (this.state) {
         case 0:
            // The menu screen does its own hit testing in state 0.
            this.menu.handlePress(x, y);
            return;
         case 1:
         case 2:
         case 3:
         case 4:
            // Cases 1 to 4 share this block and branch again on state. State 1 always leaves
            // inside this if, so it never reaches the corner or grid code below.
            if (this.state == 1) {
               int width = this.modeImage.getWidth();
               int itemHeight = this.modeImage.getHeight() / 6;
               int left = (this.screenWidth - width) / 2;
               // The entry row sits five sixths of the way down the free space, matching where run
               // draws it. Example: a 320 px screen and 30 px entries give top (290 * 5) / 6 =
               // 241.
               int top = (this.screenHeight - itemHeight) * 5 / 6;
               // Tapping the visible entry confirms it, the same as pressing -5.
               if (x > left && x < left + width && y > top && y < top + itemHeight) {
                  this.handleKey(-5);
               }

               // Taps on the entry's row but left or right of it step the selection back or
               // forward, which covers the arrows run draws beside the entry.
               if (x < left && y > top && y < top + itemHeight) {
                  this.handleKey(-3);
               }

               if (x > left + width && y > top && y < top + itemHeight) {
                  this.handleKey(-4);
               }

               // softRightImage holds two frames stacked vertically, so softHeight is one frame.
               // The hit height of two frames is about one whole image, measured up from the
               // bottom edge.
               int softWidth = this.menu.softRightImage.getWidth();
               int softHeight = this.menu.softRightImage.getHeight() / 2;
               int bottom = this.screenHeight;
               // Bottom-left corner sends -6 and returns to the menu. Bottom-right sends -7, which
               // confirms like the entry itself.
               if (x > 0 && x < softWidth && y > bottom - (softHeight << 1)) {
                  this.handleKey(-6);
               }

               if (x > this.screenWidth - softWidth && y > bottom - (softHeight << 1)) {
                  this.handleKey(-7);
                  return;
               }
               break;
            }

            // States 2 and 4 skip this block and use the corner handling further down. Only state
            // 3 enters here.
            if (this.state != 2 && this.state != 4) {
               if (this.state == 3) {
                  int tileWidth = this.cellImage.getWidth() / 7;
                  int tileHeight = this.cellImage.getHeight();
                  int bottom = this.screenHeight;
                  if (x < this.screenWidth && y < this.screenHeight) {
                     // Without the dialog, a press either starts tap and hold timing or, with the
                     // panel out, hits one of the three panel buttons.
                     if (!this.saveDialogOpen) {
                        // Timing starts only while the panel is closed, so a press on the open
                        // panel neither taps the grid on release nor starts a hold.
                        if (!this.confirmPending) {
                           this.tapTime = System.currentTimeMillis();
                           this.pressStartTime = System.currentTimeMillis();
                           this.pressX = x;
                           this.pressY = y;
                        }

                        // The panel strip is seven tiles tall. Its left part, four tiles wide,
                        // sends -6 and its right part sends -7, but only while confirmPending is
                        // set.
                        if (x > 0 && x < tileWidth << 2 && y > bottom - tileHeight * 7 && this.confirmPending) {
                           this.handleKey(-6);
                        }

                        if (x > this.screenWidth - (tileWidth << 2) && y > bottom - tileHeight * 7 && this.confirmPending) {
                           this.handleKey(-7);
                        }

                        // The span from two fifths to four fifths of the width sends star, which
                        // clears the grid. Example: on a 240 px screen that is x from 96 to 192,
                        // under the Clear label that run centres at 120.
                        if (x > (this.screenWidth << 1) / 5 && x < (this.screenWidth << 2) / 5 && y > bottom - tileHeight * 7 && this.confirmPending) {
                           this.handleKey(Canvas.KEY_STAR);
                           return;
                        }
                        break;
                     }

                     // save dialog: left quarter confirms, right quarter cancels
                     int dialogWidth = this.saveImage.getWidth();
                     int dialogHeight = this.saveImage.getHeight();
                     int dialogLeft = (this.screenWidth - dialogWidth) / 2;
                     int dialogTop = (this.screenHeight - dialogHeight) / 2;
                     // Both targets cover only the lower third of the dialog. Example: a 90 px
                     // dialog with top 115 accepts y from 175 to 205.
                     if (x > dialogLeft && x < dialogLeft + dialogWidth / 4 && y > dialogTop + (dialogHeight << 1) / 3 && y < dialogTop + dialogHeight) {
                        this.handleKey(-6);
                     }

                     if (x > dialogLeft + dialogWidth * 3 / 4 && x < dialogLeft + dialogWidth && y > dialogTop + (dialogHeight << 1) / 3
                           && y < dialogTop + dialogHeight) {
                        this.handleKey(-7);
                     }
                  }
               }
               break;
            }

            // States 2 and 4 use the same bottom corners as the editor's panel strip. While the
            // panel is closed, a press only records pressStartTime, and run turns that into -6 a
            // second later. While it is open, the press acts at once.
            int tileWidth = this.cellImage.getWidth() / 7;
            int tileHeight = this.cellImage.getHeight();
            int bottom = this.screenHeight;
            if (x > 0 && x < tileWidth << 2 && y > bottom - tileHeight * 7) {
               if (this.confirmPending) {
                  this.handleKey(-6);
               } else {
                  this.pressStartTime = System.currentTimeMillis();
               }
            }

            if (x > this.screenWidth - (tileWidth << 2) && y > bottom - tileHeight * 7) {
               if (this.confirmPending) {
                  this.handleKey(-7);
                  return;
               }

               // Either corner starts the same hold. Nothing here records which corner was
               // pressed.
               this.pressStartTime = System.currentTimeMillis();
               return;
            }
            break;
         default:
            break;
      }
   }

   /**
    * Finishes a touch. In state 3 it moves the cursor to the released cell and may count a tap. In
    * states 2 and 4 it only drops tapTime. In state 0 it passes y to the menu through the drag
    * handler.
    */
   protected final synchronized void pointerReleased(int x, int y) {
      switch (this.state) {
         case 0:
            // The menu gets the release through the same call it gets for drags, with only the y
            // coordinate.
            this.menu.handleDrag(y);
            return;
         case 2:
         case 3:
         case 4:
            if (this.state != 2 && this.state != 4) {
               if (this.state == 3) {
                  // Clearing pressStartTime on release is what stops a short press from becoming
                  // the one-second hold in run.
                  this.pressStartTime = -1L;
                  // The cursor moves only for releases on the board's cell area, and only while
                  // neither the dialog nor the panel is up.
                  if (x < this.gridCols * this.cellWidth && y < this.gridRows * this.cellHeight && !this.saveDialogOpen && !this.confirmPending) {
                     this.cursorX = x / this.cellWidth;
                     // The row is found from y minus half a cell. Example: cellHeight 20 and y 45
                     // give (45 - 10) / 20 = 1.
                     this.cursorY = (y - this.cellHeight / 2) / this.cellHeight;
                     // a short tap acts like the select key
                     if (System.currentTimeMillis() - this.tapTime < 500L) {
                        this.handleKey(Canvas.KEY_NUM5);
                     }
                  }
               }
               break;
            }

            // In states 2 and 4 pressStartTime is left set. A corner press there therefore still
            // becomes -6 in run a second later, even after release.
            this.tapTime = -1L;
            return;
         default:
            break;
      }
   }

   /**
    * Drags in state 0 go to the menu. In the editor, the cursor follows the finger, and moving
    * more than one tile from the press point sends KEY_NUM1.
    */
   protected final synchronized void pointerDragged(int x, int y) {
      switch (this.state) {
         case 0:
            this.menu.handleDrag(y);
            return;
         case 3:
            if (this.state == 3 && x < this.gridCols * this.cellWidth && y < this.gridRows * this.cellHeight && !this.saveDialogOpen && !this.confirmPending) {
               int tileWidth = this.cellImage.getWidth() / 7;
               int tileHeight = this.cellImage.getHeight();
               this.cursorX = x / this.cellWidth;
               this.cursorY = (y - this.cellHeight / 2) / this.cellHeight;
               // pressX and pressY stay at the original press, so the distance is measured from
               // there, not from the last drag event. pressStartTime is cleared so that the hold
               // in run does not also fire.
               if (x > this.pressX + tileWidth || x < this.pressX - tileWidth || y < this.pressY - tileHeight || y > this.pressY + tileHeight) {
                  this.handleKey(Canvas.KEY_NUM1);
                  this.pressStartTime = -1L;
               }
            }
            break;
         default:
            break;
      }
   }

   /**
    * In state 0, keys go to the menu. In every other state they go through handleKey.
    */
   protected final synchronized void keyPressed(int keyCode) {
      switch (this.state) {
         case 0:
            this.menu.handleAction(keyCode);
            return;
         default:
            this.handleKey(keyCode);
      }
   }

   /**
    * Repeats go to handleKey in every state, so a held direction keeps moving the cursor or the
    * selection. handleKey has no case for state 0, so repeats there do nothing.
    */
   protected final synchronized void keyRepeated(int keyCode) {
      this.handleKey(keyCode);
   }

   /**
    * The one state machine for all input. Touch handlers and run's hold check reach it only
    * through these key codes. It changes state, selection, cursor, grid, sound and the panel
    * flags, and leaves all painting to run.
    */
   private void handleKey(int keyCode) {
      switch (this.state) {
         case 1:
            switch (keyCode) {
               case -7:
               case -5:
               case Canvas.KEY_NUM5:
                  // Confirming clears both panel flags. The last entry opens the editor on the
                  // stored record. Any other entry starts the sound and the reveal of that preset.
                  this.confirmPending = false;
                  this.saveDialogOpen = false;
                  if (this.selection == this.maxSelection) {
                     // The cursor resets so that the editor starts at the top-left cell.
                     this.cursorX = 0;
                     this.cursorY = 0;
                     // Without a stored record, the grid keeps whatever it already holds.
                     if (this.storage.hasRecord()) {
                        try {
                           // If getRecord throws, recordData keeps this zeroed array, so the copy
                           // below fills the grid with zeros.
                           this.recordData = new byte[this.gridRows * this.gridCols];
                           this.recordData = this.storage.recordStore.getRecord(1);
                        } catch (RecordStoreNotOpenException e) {
                           e.printStackTrace();
                        } catch (InvalidRecordIDException e) {
                           e.printStackTrace();
                        } catch (RecordStoreException e) {
                           e.printStackTrace();
                        }

                        for (int row = 0; row < this.gridRows; ++row) {
                           for (int col = 0; col < this.gridCols; ++col) {
                              // Row-major read, so the record must hold at least gridRows *
                              // gridCols bytes. Example: with gridCols 10, cell [2][3] comes from
                              // index 23.
                              this.grid[row][col] = this.recordData[row * this.gridCols + col];
                           }
                        }
                     }

                     // The editor opens on the loaded grid without touching sound.
                     this.state = 3;
                     return;
                  }

                  if (PaletteCanvas.sound != null) {
                     // Passes a percentage, so volumeMax must be non-zero. Example: volumeLevel 3
                     // of volumeMax 5 gives 60.
                     PaletteCanvas.sound.setVolume(PaletteCanvas.volumeLevel * 100 / PaletteCanvas.volumeMax);
                     PaletteCanvas.sound.start(-1, PaletteCanvas.volumeLevel * 100 / PaletteCanvas.volumeMax);
                  }

                  // hintTime starts the hint timer that run checks in state 2.
                  this.state = 2;
                  this.hintTime = System.currentTimeMillis();
                  return;
               case -6:
                  // -6 returns to the menu by setting both this state and PaletteCanvas.state to
                  // 0.
                  this.state = 0;
                  PaletteCanvas.state = 0;
                  return;
               case -4:
               case Canvas.KEY_NUM6:
                  // Wraps forward: after maxSelection 5 comes 0.
                  ++this.selection;
                  if (this.selection > this.maxSelection) {
                     this.selection = 0;
                  }
                  return;
               case -3:
               case Canvas.KEY_NUM4:
                  // Wraps backward: before 0 comes maxSelection.
                  --this.selection;
                  if (this.selection < 0) {
                     this.selection = this.maxSelection;
                  }
                  return;
               default:
                  return;
            }
         case 2:
            switch (keyCode) {
               case -7:
                  if (!this.confirmPending) {
                     this.confirmPending = true;
                  }

                  // The first -7 only opens the panel. Leaving for the picker needs a press after
                  // the slide completes. revealCount is reset so the next reveal starts empty.
                  if (this.confirmPending && this.slideOffset == this.menu.buttonImage.getHeight()) {
                     if (PaletteCanvas.sound != null) {
                        PaletteCanvas.sound.pause();
                     }

                     this.state = 1;
                     this.revealCount = 0;
                  }
                  return;
               case -6:
                  // Same two-step as -7. The first press opens the panel, and the copy into the
                  // editor happens on a press once the panel is fully out.
                  if (!this.confirmPending) {
                     this.confirmPending = true;
                  }

                  if (this.confirmPending && this.slideOffset == this.menu.buttonImage.getHeight()) {
                     // Picks the preset for the entry. Entries reach state 2 only from state 1
                     // with selection below maxSelection, so only cases 0 to 4 occur here.
                     int[][] layer = null;
                     switch (this.selection) {
                        case 0:
                           layer = this.levels.doorLayer;
                           break;
                        case 1:
                           layer = this.levels.wallLayer;
                           break;
                        case 2:
                           layer = this.levels.floorLayer;
                           break;
                        case 3:
                           layer = this.levels.itemLayer;
                           break;
                        case 4:
                           layer = this.levels.enemyLayer;
                           break;
                        default:
                           break;
                     }

                     // copy the chosen layer into the middle of the editing grid
                     int[][] target = this.grid;
                     int[][] source = layer;
                     int sourceRows = source.length;
                     int sourceCols = source[0].length;
                     int targetRows = target.length;
                     int copyCols;
                     // copyCols is the larger of gridCols and the source row count, capped at the
                     // grid width. Example: a 16 by 12 grid and a 10 by 10 source give copyCols
                     // 12, rowOffset 3 and colOffset 1, so the source lands in rows 3 to 12 and
                     // columns 1 to 10.
                     if ((copyCols = this.gridCols > sourceRows ? this.gridCols : sourceRows) > target[0].length) {
                        copyCols = target[0].length;
                     }

                     int rowOffset = (targetRows - sourceRows) / 2;
                     int colOffset = (copyCols - sourceCols) / 2;
                     // A positive rowOffset centres a shorter source vertically. Otherwise the
                     // loop walks the whole grid height and reads source rows shifted by
                     // -rowOffset. Example: a 20-row source on 16 grid rows fills them from source
                     // rows 2 to 17.
                     if (rowOffset > 0) {
                        for (int row = rowOffset; row < rowOffset + sourceRows; ++row) {
                           // With spare columns on both sides, only the source width is written.
                           // Otherwise copyCols columns are read, starting at source column
                           // -colOffset.
                           if (colOffset > 0) {
                              for (int col = colOffset; col < colOffset + sourceCols; ++col) {
                                 target[row][col] = source[row - rowOffset][col - colOffset];
                              }
                           } else {
                              for (int col = 0; col < copyCols; ++col) {
                                 target[row][col] = source[row - rowOffset][col - colOffset];
                              }
                           }
                        }
                     } else {
                        for (int row = 0; row < targetRows; ++row) {
                           if (colOffset > 0) {
                              for (int col = colOffset; col < colOffset + sourceCols; ++col) {
                                 target[row][col] = source[row - rowOffset][col - colOffset];
                              }
                           } else {
                              for (int col = 0; col < copyCols; ++col) {
                                 target[row][col] = source[row - rowOffset][col - colOffset];
                              }
                           }
                        }
                     }

                     // Cells outside the copied area keep their old values. The editor opens at
                     // the top-left cell with the sound paused.
                     this.cursorX = 0;
                     this.cursorY = 0;
                     this.state = 3;
                     if (PaletteCanvas.sound != null) {
                        PaletteCanvas.sound.pause();
                     }
                  }
                  return;
               default:
                  return;
            }
         case 3:
            // Each key below only sets place. The tile at tileIndex is written at the cursor after
            // the switch.
            boolean place = false;
            switch (keyCode) {
               case -7:
                  if (!this.confirmPending) {
                     this.confirmPending = true;
                  }

                  // With the panel fully out, -7 opens the save dialog (saveDialogOpen). Inside the
                  // dialog, -7 instead zeroes placed tiles and returns to the picker without
                  // saving.
                  if (this.confirmPending && this.slideOffset == this.menu.buttonImage.getHeight()) {
                     this.saveDialogOpen = true;
                     this.confirmPending = false;
                     break;
                  }

                  if (this.saveDialogOpen) {
                     this.confirmPending = false;

                     // Only positive cells are zeroed. A cell holding 0 or a negative value is
                     // left as it is.
                     for (int col = 0; col < this.gridCols; ++col) {
                        for (int row = 0; row < this.gridRows; ++row) {
                           if (this.grid[row][col] > 0) {
                              this.grid[row][col] = 0;
                           }
                        }
                     }

                     this.state = 1;
                  }
                  break;
               case -6:
                  // Without the dialog, -6 is the two-step panel action. Once the panel is out, it
                  // restarts the sound and plays the edited grid in state 4.
                  if (!this.saveDialogOpen) {
                     if (!this.confirmPending) {
                        this.confirmPending = true;
                     }

                     if (this.confirmPending && this.slideOffset == this.menu.buttonImage.getHeight()) {
                        if (PaletteCanvas.sound != null) {
                           // Same volume percentage as when the picker starts state 2.
                           PaletteCanvas.sound.setVolume(PaletteCanvas.volumeLevel * 100 / PaletteCanvas.volumeMax);
                           PaletteCanvas.sound.start(-1, PaletteCanvas.volumeLevel * 100 / PaletteCanvas.volumeMax);
                        }

                        this.state = 4;
                     }
                     break;
                  }

                  // With the dialog open, -6 saves. The state is switched to 12 before the write,
                  // and menu.loadOffset is reset before the menu paints that state.
                  this.confirmPending = false;
                  this.menu.loadOffset = 0;
                  this.state = 12;
                  PaletteCanvas.state = 20;
                  // A fresh array sized from the grid. Each cell is cast to byte, which keeps the
                  // editor's values 0 to 6 unchanged.
                  this.recordData = new byte[this.gridRows * this.gridCols];

                  for (int row = 0; row < this.gridRows; ++row) {
                     for (int col = 0; col < this.gridCols; ++col) {
                        this.recordData[row * this.gridCols + col] = (byte) this.grid[row][col];
                     }
                  }

                  boolean saved = false;
                  try {
                     // Record 1 is overwritten when present and added otherwise. Loading later
                     // reads record 1, the ID a new MIDP record store gives its first record.
                     if (this.storage.hasRecord()) {
                        this.storage.recordStore.setRecord(1, this.recordData, 0, this.recordData.length);
                     } else {
                        this.storage.recordStore.addRecord(this.recordData, 0, this.recordData.length);
                     }
                     saved = true;
                  } catch (RecordStoreNotOpenException e) {
                     e.printStackTrace();
                  } catch (InvalidRecordIDException e) {
                     e.printStackTrace();
                  } catch (RecordStoreFullException e) {
                     e.printStackTrace();
                  } catch (RecordStoreException e) {
                     e.printStackTrace();
                  }

                  // A failed write keeps the editor, its dialog and the tiles. Clearing comes after
                  // the write, so the stored copy keeps the tiles.
                  if (!saved) {
                     this.state = 3;
                     break;
                  }

                  for (int col = 0; col < this.gridCols; ++col) {
                     for (int row = 0; row < this.gridRows; ++row) {
                        if (this.grid[row][col] > 0) {
                           this.grid[row][col] = 0;
                        }
                     }
                  }
                  break;
               case -5:
               case Canvas.KEY_NUM5:
                  if (!this.saveDialogOpen) {
                     place = true;
                     // selecting an occupied cell cycles to the next tile, index 0 erases
                     if (this.grid[this.cursorY][this.cursorX] > 0) {
                        ++this.tileIndex;
                        // Cycling follows tileIndex, not the cell's value. Example: tileIndex 6 on
                        // a filled cell becomes 7, which is above tileValues.length - 2, so index
                        // 0 is written and the cell is erased. The next select on that empty cell
                        // resets the index to 1.
                        if (this.tileIndex > this.tileValues.length - 2) {
                           this.tileIndex = 0;
                           break;
                        }
                     }

                     // An empty cell after an erase gets tile 1 instead of 0, so selecting an
                     // empty cell always writes a tile.
                     if (this.tileIndex == 0) {
                        this.tileIndex = 1;
                     }
                  }
                  break;
               case -4:
               case Canvas.KEY_NUM6:
                  if (!this.saveDialogOpen) {
                     // The cursor stops at the last column. Moves in all four directions are
                     // clamped and never wrap.
                     if (this.cursorX < this.gridCols - 1) {
                        ++this.cursorX;
                     } else if (this.cursorX < this.gridCols - 1) {
                        ++this.cursorX;
                        if (this.cursorX < this.gridCols) {
                           this.cursorX = this.gridCols;
                        }
                     }

                     // In draw mode, each move also paints the new cell with the current tile, so
                     // moving draws a line.
                     if (this.drawMode) {
                        place = true;
                     }
                  }
                  break;
               case -3:
               case Canvas.KEY_NUM4:
                  if (!this.saveDialogOpen) {
                     if (this.cursorX > 0) {
                        --this.cursorX;
                     }

                     if (this.drawMode) {
                        place = true;
                     }
                  }
                  break;
               case -2:
               case Canvas.KEY_NUM8:
                  if (!this.saveDialogOpen) {
                     if (this.cursorY < this.gridRows - 1) {
                        ++this.cursorY;
                     }

                     if (this.drawMode) {
                        place = true;
                     }
                  }
                  break;
               case -1:
               case Canvas.KEY_NUM2:
                  if (!this.saveDialogOpen) {
                     if (this.cursorY > 0) {
                        --this.cursorY;
                     }

                     if (this.drawMode) {
                        place = true;
                     }
                  }
                  break;
               case Canvas.KEY_STAR:
                  if (!this.saveDialogOpen) {
                     // Star clears every positive cell, the same clear used after a save. It does
                     // not open or need the panel.
                     for (int col = 0; col < this.gridCols; ++col) {
                        for (int row = 0; row < this.gridRows; ++row) {
                           if (this.grid[row][col] > 0) {
                              this.grid[row][col] = 0;
                           }
                        }
                     }
                  }
                  break;
               case Canvas.KEY_NUM1:
                  // Also refreshes lastActionTime, the start of run's four-second panel
                  // auto-close.
                  this.lastActionTime = System.currentTimeMillis();
                  if (!this.saveDialogOpen) {
                     // Turning draw mode on paints the current cell at once. Turning it off paints
                     // nothing.
                     if (this.drawMode) {
                        this.drawMode = false;
                        break;
                     }

                     this.drawMode = true;
                     place = true;
                  }
                  break;
               default:
                  break;
            }

            if (place) {
               // grid is indexed row first, so cursorY picks the row and cursorX the column.
               this.grid[this.cursorY][this.cursorX] = this.tileValues[this.tileIndex];
            }
            return;
         case 4:
            switch (keyCode) {
               case -7:
                  // Two-step like the others. Once the panel is out, the sound pauses and the
                  // editor returns, with revealCount reset for the next reveal.
                  if (!this.confirmPending) {
                     this.confirmPending = true;
                  }

                  if (this.confirmPending && this.slideOffset == this.menu.buttonImage.getHeight()) {
                     if (PaletteCanvas.sound != null) {
                        PaletteCanvas.sound.pause();
                     }

                     this.state = 3;
                     this.revealCount = 0;
                  }
                  return;
               case -6:
                  if (!this.confirmPending) {
                     this.confirmPending = true;
                  }

                  // Restarts the reveal from nothing. confirmPending stays set and the state stays
                  // 4, so the panel remains out until run's four-second timeout.
                  if (this.confirmPending && this.slideOffset == this.menu.buttonImage.getHeight()) {
                     this.revealCount = 0;
                  }
                  return;
               default:
                  return;
            }
         default:
            break;
      }
   }

   /**
    * Never returns. Each pass runs the timed update for the current state, repaints the whole
    * screen and flushes it, then sleeps 30 ms. A rotated canvas gets only a message in its own
    * slower loop.
    */
   public final void run() {
      while (true) {
         Graphics graphics = this.getGraphics();
         // landscape orientation is not supported
         if (this.getHeight() == this.screenWidth) {
            // Width and height are swapped because the canvas is rotated. y1 centres a block five
            // font heights tall, which holds three lines spaced two font heights apart.
            graphics.setClip(0, 0, this.screenHeight, this.screenWidth);
            graphics.setColor(0);
            graphics.fillRect(0, 0, this.screenHeight, this.screenWidth);
            graphics.setFont(Layout.font);
            graphics.setColor(16777215);
            String line1 = "This game doesn’t support";
            String line2 = "horizontalscreen mode,please";
            String line3 = "change to vertical screen mode.";
            int x1 = (this.screenHeight - Layout.font.stringWidth(line1)) / 2;
            int y1 = (this.screenWidth - Layout.font.getHeight() * 5) / 2;
            graphics.drawString(line1, x1, y1, 0);
            int x2 = (this.screenHeight - Layout.font.stringWidth(line2)) / 2;
            int y2 = y1 + (Layout.font.getHeight() << 1);
            graphics.drawString(line2, x2, y2, 0);
            graphics.drawString(line3, x2, y2 + (Layout.font.getHeight() << 1), 0);
            this.flushGraphics();
            // The normal update and painting are skipped until the canvas height stops matching
            // screenWidth.
            GameUtil.sleepMillis(100L);
            continue;
         }

         // Read on every pass, but only the menu's tick in state 0 uses it.
         int keyStates = this.getKeyStates();
         // A labelled block, so pause, the hold and the frame skip can jump straight to painting.
         update: {
            switch (this.state) {
               case 2:
               case 3:
               case 4:
                  if (!this.paused) {
                     // a long press opens the menu
                     synchronized (this) {
                        // Holding the lock keeps this check and handleKey in step with the input
                        // callbacks. The hold fires only with the panel closed and no dialog. If
                        // the panel is already open, the stale press is dropped instead.
                        if (this.pressStartTime != -1L && System.currentTimeMillis() - this.pressStartTime > 1000L) {
                           if (!this.confirmPending) {
                              if (!this.saveDialogOpen) {
                                 this.handleKey(-6);
                                 // In state 3 this clears pressStartTime. confirmPending is
                                 // already set by then, so the call neither moves the cursor nor
                                 // taps. In states 2 and 4 it does not clear pressStartTime, and
                                 // the else branch drops it on the next pass.
                                 this.pointerReleased(0, 0);
                                 break update;
                              }
                           } else {
                              this.pressStartTime = -1L;
                           }
                        }
                     }

                     if (this.confirmPending) {
                        if (this.slideOffset < this.menu.buttonImage.getHeight()) {
                           // The panel moves 5 px per frame, so a 50 px panel slides in over 10
                           // frames. lastActionTime is refreshed on every step, so the four-second
                           // auto-close counts from full extension.
                           this.slideOffset += 5;
                           if (this.slideOffset > this.menu.buttonImage.getHeight()) {
                              this.slideOffset = this.menu.buttonImage.getHeight();
                           }

                           this.panelY = this.screenHeight - this.slideOffset;
                           this.lastActionTime = System.currentTimeMillis();
                        } else if (System.currentTimeMillis() - this.lastActionTime > 4000L) {
                           this.lastActionTime = -1L;
                           this.confirmPending = false;
                        }

                        // The hint stays hidden whenever the panel is requested, and the reveal
                        // still steps below.
                        this.hintVisible = false;
                        break;
                     }

                     // Closing slides the panel down 5 px per pass. slideOffset drops to 0 on the
                     // first step, so actions that need a fully open panel stop working at once.
                     if (this.panelY < this.screenHeight) {
                        this.panelY += 5;
                        this.slideOffset = 0;
                     }

                     // The hint shows from 2 s to 6 s after hintTime, and then the timer is
                     // cleared.
                     if (this.hintTime != -1L) {
                        if (System.currentTimeMillis() - this.hintTime > 2000L) {
                           this.hintVisible = true;
                        }

                        if (System.currentTimeMillis() - this.hintTime <= 6000L) {
                           break;
                        }

                        this.hintTime = -1L;
                     }

                     this.hintVisible = false;
                     break;
                  }
                  break update;
               case 12:
                  // State 12 advances the menu with no key input.
                  this.menu.tick(0);
                  break;
               default:
                  break;
            }

            // Frame skip for states 2 and 4. frameCounter values 0 and 1 jump straight to
            // painting, and at 2 it resets and the reveal steps, so revealCount moves one pass in
            // three.
            if (this.state == 2 || this.state == 4) {
               if (this.frameCounter < 2) {
                  ++this.frameCounter;
                  break update;
               }

               this.frameCounter = 0;
            }

            if (this.state != 1) {
               if (this.state != 2 && this.state != 4) {
                  if (this.state == 0) {
                     this.menu.tick(keyStates);
                  }
               } else {
                  // Steps past the last column or row hold the full picture before wrapping.
                  // Example: state 4, directionIndex 0 and gridCols 10 give limit 15. All columns
                  // show from revealCount 10, stay through 14, and at 15 the count resets to 0.
                  ++this.revealCount;
                  if (this.revealCount != 1) {
                     int limit;
                     // Directions 0 and 3 count against gridCols, and 1 and 2 against gridRows.
                     if (this.menu.directionIndex != 0 && this.menu.directionIndex != 3) {
                        limit = this.gridRows + 5;
                     } else {
                        limit = this.gridCols + 5;
                     }

                     if (this.revealCount == limit) {
                        this.revealCount = 0;
                     }
                  }
               }
            }
         }

         // Every pass repaints from a white fill, and nothing is kept between frames.
         graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
         graphics.setColor(255, 255, 255);
         graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
         if (this.state == 0) {
            this.menu.paintBackground(graphics);
            this.menu.paintScreen(graphics);
            this.menu.paintButtons(graphics);
         } else {
            graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
            switch (this.state) {
               case 1:
                  // backImage is painted behind the picker and, through the default case, behind
                  // states 2 to 4. Those states then cover it with a black fill.
                  graphics.drawImage(this.menu.backImage, 0, 0, 0);
                  break;
               case 12:
                  this.menu.paintBackground(graphics);
                  break;
               default:
                  graphics.drawImage(this.menu.backImage, 0, 0, 0);
                  break;
            }

            switch (this.state) {
               case 1: {
                  int width = this.modeImage.getWidth();
                  int itemHeight = this.modeImage.getHeight() / 6;
                  int left = (this.screenWidth - width) / 2;
                  int top = (this.screenHeight - itemHeight) * 5 / 6;
                  graphics.setClip(left, top, width, itemHeight);
                  // The whole strip is drawn shifted up by selection entries so that the clip
                  // shows one. Example: itemHeight 30 and selection 2 put image rows 60 to 89 in
                  // the box.
                  graphics.drawImage(this.modeImage, left, top - this.selection * itemHeight, 0);
                  int arrowWidth = this.menu.arrowImage.getWidth() / 2;
                  int arrowHeight = this.menu.arrowImage.getHeight();
                  // arrowImage holds two frames side by side. The left arrow sits one and a half
                  // frames left of the entry and the right arrow half a frame right of it.
                  // Example: 20 px frames, left 50 and a 140 px entry give arrowX 20 and
                  // rightArrowX 200, with a 10 px gap on each side.
                  int arrowX = left - (arrowWidth + arrowWidth / 2);
                  int arrowY = top - arrowHeight / 10;
                  graphics.setClip(arrowX, arrowY, arrowWidth, arrowHeight);
                  graphics.drawImage(this.menu.arrowImage, arrowX, arrowY, 0);
                  int rightArrowX = arrowX + (this.modeImage.getWidth() + (arrowWidth << 1));
                  graphics.setClip(rightArrowX, arrowY, arrowWidth, arrowHeight);
                  // Drawing one frame left of the clip puts the image's second frame into it.
                  graphics.drawImage(this.menu.arrowImage, rightArrowX - arrowWidth, arrowY, 0);
                  // Each entry previews its layer. The last entry previews objectLayer, although
                  // confirming it opens the stored record.
                  if (this.selection == 0) {
                     this.drawPreview(graphics, this.levels.doorLayer);
                     break;
                  }

                  if (this.selection == 1) {
                     this.drawPreview(graphics, this.levels.wallLayer);
                     break;
                  }

                  if (this.selection == 2) {
                     this.drawPreview(graphics, this.levels.floorLayer);
                     break;
                  }

                  if (this.selection == 3) {
                     this.drawPreview(graphics, this.levels.itemLayer);
                     break;
                  }

                  if (this.selection == 4) {
                     this.drawPreview(graphics, this.levels.enemyLayer);
                     break;
                  }

                  if (this.selection == this.maxSelection) {
                     this.drawPreview(graphics, this.levels.objectLayer);
                  }
                  break;
               }
               // State 2 draws only the chosen preset, through the layer-sized reveal methods, on
               // black.
               case 2:
                  graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                  graphics.setColor(0);
                  graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
                  // The reveal style follows menu.directionIndex. 0 reveals columns left to right,
                  // 1 rows from the bottom, 2 columns from the right, and 3 rows from the top. Any
                  // other value leaves only the black fill.
                  if (this.selection == 0) {
                     int[][] layer = this.levels.doorLayer;
                     switch (this.menu.directionIndex) {
                        case 0:
                           this.drawLayerFromLeft(graphics, layer);
                           break;
                        case 1:
                           this.drawLayerFromBottom(graphics, layer);
                           break;
                        case 2:
                           this.drawLayerFromRight(graphics, layer);
                           break;
                        case 3:
                           this.drawLayerFromTop(graphics, layer);
                           break;
                        default:
                           break;
                     }
                  } else if (this.selection == 1) {
                     int[][] layer = this.levels.wallLayer;
                     switch (this.menu.directionIndex) {
                        case 0:
                           this.drawLayerFromLeft(graphics, layer);
                           break;
                        case 1:
                           this.drawLayerFromBottom(graphics, layer);
                           break;
                        case 2:
                           this.drawLayerFromRight(graphics, layer);
                           break;
                        case 3:
                           this.drawLayerFromTop(graphics, layer);
                           break;
                        default:
                           break;
                     }
                  } else if (this.selection == 2) {
                     int[][] layer = this.levels.floorLayer;
                     switch (this.menu.directionIndex) {
                        case 0:
                           this.drawLayerFromLeft(graphics, layer);
                           break;
                        case 1:
                           this.drawLayerFromBottom(graphics, layer);
                           break;
                        case 2:
                           this.drawLayerFromRight(graphics, layer);
                           break;
                        case 3:
                           this.drawLayerFromTop(graphics, layer);
                           break;
                        default:
                           break;
                     }
                  } else if (this.selection == 3) {
                     int[][] layer = this.levels.itemLayer;
                     switch (this.menu.directionIndex) {
                        case 0:
                           this.drawLayerFromLeft(graphics, layer);
                           break;
                        case 1:
                           this.drawLayerFromBottom(graphics, layer);
                           break;
                        case 2:
                           this.drawLayerFromRight(graphics, layer);
                           break;
                        case 3:
                           this.drawLayerFromTop(graphics, layer);
                           break;
                        default:
                           break;
                     }
                  } else if (this.selection == 4) {
                     int[][] layer = this.levels.enemyLayer;
                     switch (this.menu.directionIndex) {
                        case 0:
                           this.drawLayerFromLeft(graphics, layer);
                           break;
                        case 1:
                           this.drawLayerFromBottom(graphics, layer);
                           break;
                        case 2:
                           this.drawLayerFromRight(graphics, layer);
                           break;
                        case 3:
                           this.drawLayerFromTop(graphics, layer);
                           break;
                        default:
                           break;
                     }
                  }

                  // The hint sits in the bottom-left corner, under the sliding panel's path.
                  if (this.hintVisible) {
                     int hintWidth = this.hintImage.getWidth();
                     int hintHeight = this.hintImage.getHeight();
                     int hintY = this.screenHeight - hintHeight;
                     graphics.setClip(0, hintY, hintWidth, hintHeight);
                     graphics.drawImage(this.hintImage, 0, hintY, 0);
                  }
                  break;
               case 3: {
                  graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                  graphics.setColor(0);
                  graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
                  // Here boardTop and boardLeft only place the cursor outline. The grid draws
                  // compute their own origin the same way.
                  int boardWidth = this.cellWidth * this.gridCols;
                  int boardHeight = this.cellHeight * this.gridRows;
                  int boardTop = (this.screenHeight - boardHeight) / 2;
                  int boardLeft = (this.screenWidth - boardWidth) / 2;
                  // Same directionIndex mapping, but using grid-sized methods. In state 3 these
                  // draw every cell regardless of revealCount.
                  if (this.menu.directionIndex == 0) {
                     this.drawGridFromLeft(graphics, this.grid);
                  }

                  if (this.menu.directionIndex == 1) {
                     this.drawGridFromBottom(graphics, this.grid);
                  }

                  if (this.menu.directionIndex == 2) {
                     this.drawGridFromRight(graphics, this.grid);
                  }

                  if (this.menu.directionIndex == 3) {
                     this.drawGridFromTop(graphics, this.grid);
                  }

                  // The outline is red (0xFF0000) in draw mode and cyan (0x00FFFF) otherwise.
                  if (this.drawMode) {
                     graphics.setColor(16711680);
                  } else {
                     graphics.setColor(65535);
                  }

                  // The cursor outline is clipped to the board, one cell wide and high at the
                  // cursor's cell.
                  graphics.setClip(boardLeft, boardTop, boardWidth, boardHeight);
                  graphics.drawRect(boardLeft + this.cellWidth * this.cursorX, boardTop + this.cellHeight * this.cursorY, this.cellWidth, this.cellHeight);
                  if (this.saveDialogOpen) {
                     int dialogWidth = this.saveImage.getWidth();
                     int dialogHeight = this.saveImage.getHeight();
                     int dialogLeft = (this.screenWidth - dialogWidth) / 2;
                     int dialogTop = (this.screenHeight - dialogHeight) / 2;
                     graphics.setClip(dialogLeft, dialogTop, dialogWidth, dialogHeight);
                     graphics.drawImage(this.saveImage, dialogLeft, dialogTop, 0);
                     // The info overlay is drawn over the centred dialog only when the grid came
                     // from a preset entry.
                     if (this.selection < this.maxSelection) {
                        int infoWidth = this.infoImage.getWidth();
                        int infoHeight = this.infoImage.getHeight();
                        int infoLeft = (this.screenWidth - infoWidth) / 2;
                        int infoTop = (this.screenHeight - infoHeight) / 2;
                        graphics.setClip(infoLeft, infoTop, infoWidth, infoHeight);
                        graphics.drawImage(this.infoImage, infoLeft, infoTop, 0);
                     }
                  }
                  break;
               }
               case 4:
                  graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                  graphics.setColor(0);
                  graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
                  // State 4 uses the same grid draws as the editor. Because state is not 3, they
                  // follow revealCount.
                  if (this.menu.directionIndex == 0) {
                     this.drawGridFromLeft(graphics, this.grid);
                  }

                  if (this.menu.directionIndex == 1) {
                     this.drawGridFromBottom(graphics, this.grid);
                  }

                  if (this.menu.directionIndex == 2) {
                     this.drawGridFromRight(graphics, this.grid);
                  }

                  if (this.menu.directionIndex == 3) {
                     this.drawGridFromTop(graphics, this.grid);
                  }
                  break;
               case 12:
                  // After a save, the menu paints its own screen over its background.
                  this.menu.paintScreen(graphics);
                  break;
               default:
                  break;
            }

            int panelWidth = this.menu.buttonImage.getWidth();
            int panelHeight = this.menu.buttonImage.getHeight();
            int panelTop = this.panelY;
            switch (this.state) {
               case 1:
                  // State 1 keeps a copy of the panel fixed at the bottom, then falls through and
                  // also draws the sliding copy at panelY.
                  graphics.setClip(0, this.screenHeight - this.menu.buttonImage.getHeight(), panelWidth, panelHeight);
                  graphics.drawImage(this.menu.buttonImage, 0, this.screenHeight - this.menu.buttonImage.getHeight(), 0);
                  // falls through
               case 2:
               case 3:
               case 4:
                  graphics.setClip(0, panelTop, panelWidth, panelHeight);
                  graphics.drawImage(this.menu.buttonImage, 0, panelTop, 0);
                  break;
               default:
                  break;
            }

            int softWidth = this.menu.softRightImage.getWidth();
            int softHeight = this.menu.softRightImage.getHeight() / 2;
            // The soft keys sit on the panel's bottom edge, one frame high, so they rise and fall
            // with it.
            int softY = panelTop + (this.menu.buttonImage.getHeight() - softHeight);
            int leftX;
            if (mirrorLayout) {
               leftX = this.screenWidth - softWidth;
            } else {
               leftX = 0;
            }

            switch (this.state) {
               case 1:
                  // softLeftImage is a column of frames softHeight tall, and each state picks one
                  // by shifting the image up. State 1 shows frame 2, state 2 frame 4, and states 3
                  // and 4 frame 3. State 1's right key uses frame 1.
                  softY = this.screenHeight - softHeight;
                  graphics.setClip(leftX, softY, softWidth, softHeight);
                  graphics.drawImage(this.menu.softLeftImage, leftX, softY - softHeight * 2, 0);
                  break;
               case 2:
                  graphics.setClip(leftX, softY, softWidth, softHeight);
                  graphics.drawImage(this.menu.softLeftImage, leftX, softY - (softHeight << 2), 0);
                  break;
               case 3: {
                  graphics.setClip(leftX, softY, softWidth, softHeight);
                  graphics.drawImage(this.menu.softLeftImage, leftX, softY - softHeight * 3, 0);
                  // The label is centred over the middle panel touch area that sends star in
                  // pointerPressed.
                  String label = "Clear";
                  graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                  graphics.setClip(0, softY, this.menu.buttonImage.getWidth(), this.menu.buttonImage.getHeight());
                  graphics.drawString(label, this.screenWidth / 2, softY, Graphics.HCENTER | Graphics.TOP);
                  break;
               }
               case 4:
                  graphics.setClip(leftX, softY, softWidth, softHeight);
                  graphics.drawImage(this.menu.softLeftImage, leftX, softY - softHeight * 3, 0);
                  break;
               default:
                  break;
            }

            int rightX;
            if (mirrorLayout) {
               rightX = 0;
            } else {
               rightX = this.screenWidth - softWidth;
            }

            switch (this.state) {
               case 1: {
                  int bottomY = this.screenHeight - softHeight;
                  graphics.setClip(rightX, bottomY, softWidth, softHeight);
                  graphics.drawImage(this.menu.softLeftImage, rightX, bottomY - softHeight, 0);
                  break;
               }
               case 2:
               case 3:
                  graphics.setClip(rightX, softY, softWidth, softHeight);
                  // States 2 to 4 show the top frame of softRightImage on the right.
                  graphics.drawImage(this.menu.softRightImage, rightX, softY, 0);
                  break;
               case 4:
                  graphics.setClip(rightX, softY, softWidth, softHeight);
                  graphics.drawImage(this.menu.softRightImage, rightX, softY, 0);
                  break;
               default:
                  break;
            }
         }

         // One flush per pass shows the buffer. The 30 ms sleep sets the pace of the panel slide,
         // the frame skip and the reveal.
         this.flushGraphics();
         GameUtil.sleepMillis(30L);
      }
   }

   /**
    * Draws a preset for the picker with no cell backgrounds. A value n from 1 to 6 shows frame n
    * of cellImage, and any other value leaves the spot empty. Rows and columns are bounded both by
    * layer.length and by the grid size.
    */
   private void drawPreview(Graphics graphics, int[][] layer) {
      // Shift binds more loosely than subtraction, so this is (screenHeight - rows * cellHeight) *
      // 2 / 5, placing the layer two fifths of the way into its spare space. Example: a 320 px
      // screen and 10 rows of 16 px give 64.
      int y = (this.screenHeight - layer.length * this.cellHeight << 1) / 5;

      for (int row = 0; row < this.gridRows && row <= layer.length - 1; ++row) {
         // Horizontal centring also uses layer.length, the row count, and is reset at the start of
         // each row.
         int x = (this.screenWidth - layer.length * this.cellWidth) / 2;

         for (int col = 0; col < this.gridCols && col <= layer.length - 1; ++col) {
            switch (layer[row][col]) {
               case 1:
                  // Drawing the strip n cells left of x puts frame n inside the one-cell clip. The
                  // same trick is used in every draw method below.
                  graphics.setClip(x, y, this.cellWidth, this.cellHeight);
                  graphics.drawImage(this.cellImage, x - this.cellWidth, y, 0);
                  break;
               case 2:
                  graphics.setClip(x, y, this.cellWidth, this.cellHeight);
                  graphics.drawImage(this.cellImage, x - 2 * this.cellWidth, y, 0);
                  break;
               case 3:
                  graphics.setClip(x, y, this.cellWidth, this.cellHeight);
                  graphics.drawImage(this.cellImage, x - 3 * this.cellWidth, y, 0);
                  break;
               case 4:
                  graphics.setClip(x, y, this.cellWidth, this.cellHeight);
                  graphics.drawImage(this.cellImage, x - 4 * this.cellWidth, y, 0);
                  break;
               case 5:
                  graphics.setClip(x, y, this.cellWidth, this.cellHeight);
                  graphics.drawImage(this.cellImage, x - 5 * this.cellWidth, y, 0);
                  break;
               case 6:
                  graphics.setClip(x, y, this.cellWidth, this.cellHeight);
                  graphics.drawImage(this.cellImage, x - 6 * this.cellWidth, y, 0);
                  break;
               default:
                  break;
            }

            x += this.cellWidth;
         }

         y += this.cellHeight;
      }
   }

   /**
    * First pass paints every cell's background, second pass the tiles. A column appears once col
    * >= cells.length - revealCount: with 14 rows and revealCount 4, that is columns 10 and up. In
    * state 3 everything is drawn.
    */
   private void drawGridFromRight(Graphics graphics, int[][] cells) {
      int boardWidth = this.cellWidth * this.gridCols;
      int boardHeight = this.cellHeight * this.gridRows;
      int y = (this.screenHeight - boardHeight) / 2;
      int x = (this.screenWidth - boardWidth) / 2;

      // First pass: frame 0 in every board cell, so empty and not yet revealed cells still show
      // the background.
      for (int row = 0; row < this.gridRows; ++row) {
         for (int col = 0; col < this.gridCols; ++col) {
            graphics.setClip(x, y, this.cellWidth, this.cellHeight);
            graphics.drawImage(this.cellImage, x, y, 0);
            x += this.cellWidth;
         }

         x = (this.screenWidth - boardWidth) / 2;
         y += this.cellHeight;
      }

      int rowY = (this.screenHeight - boardHeight) / 2;

      for (int row = 0; row < this.gridRows; ++row) {
         int cellX = (this.screenWidth - boardWidth) / 2;

         for (int col = 0; col < this.gridCols; ++col) {
            if (col >= cells.length - this.revealCount || this.state == 3) {
               switch (cells[row][col]) {
                  case 1:
                     graphics.setClip(cellX, rowY, this.cellWidth, this.cellHeight);
                     graphics.drawImage(this.cellImage, cellX - this.cellWidth, rowY, 0);
                     break;
                  case 2:
                     graphics.setClip(cellX, rowY, this.cellWidth, this.cellHeight);
                     graphics.drawImage(this.cellImage, cellX - 2 * this.cellWidth, rowY, 0);
                     break;
                  case 3:
                     graphics.setClip(cellX, rowY, this.cellWidth, this.cellHeight);
                     graphics.drawImage(this.cellImage, cellX - 3 * this.cellWidth, rowY, 0);
                     break;
                  case 4:
                     graphics.setClip(cellX, rowY, this.cellWidth, this.cellHeight);
                     graphics.drawImage(this.cellImage, cellX - 4 * this.cellWidth, rowY, 0);
                     break;
                  case 5:
                     graphics.setClip(cellX, rowY, this.cellWidth, this.cellHeight);
                     graphics.drawImage(this.cellImage, cellX - 5 * this.cellWidth, rowY, 0);
                     break;
                  case 6:
                     graphics.setClip(cellX, rowY, this.cellWidth, this.cellHeight);
                     graphics.drawImage(this.cellImage, cellX - 6 * this.cellWidth, rowY, 0);
                     break;
                  default:
                     break;
               }
            }

            cellX += this.cellWidth;
         }

         rowY += this.cellHeight;
      }

      // The clip is reset so that later drawing is not confined to the last cell drawn.
      graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
   }

   /**
    * Reveals columns left to right: the first revealCount columns are drawn, or all of them in
    * state 3.
    */
   private void drawGridFromLeft(Graphics graphics, int[][] cells) {
      int boardWidth = this.cellWidth * this.gridCols;
      int boardHeight = this.cellHeight * this.gridRows;
      int y = (this.screenHeight - boardHeight) / 2;
      int x = (this.screenWidth - boardWidth) / 2;

      for (int row = 0; row < this.gridRows; ++row) {
         for (int col = 0; col < this.gridCols; ++col) {
            graphics.setClip(x, y, this.cellWidth, this.cellHeight);
            graphics.drawImage(this.cellImage, x, y, 0);
            x += this.cellWidth;
         }

         x = (this.screenWidth - boardWidth) / 2;
         y += this.cellHeight;
      }

      int rowY = (this.screenHeight - boardHeight) / 2;

      for (int row = 0; row < this.gridRows; ++row) {
         int cellX = (this.screenWidth - boardWidth) / 2;

         // The reveal test sits in the loop header, so each row stops at its first unrevealed
         // column.
         for (int col = 0; col < this.gridCols && (this.revealCount > col || this.state == 3); ++col) {
            switch (cells[row][col]) {
               case 1:
                  graphics.setClip(cellX, rowY, this.cellWidth, this.cellHeight);
                  graphics.drawImage(this.cellImage, cellX - this.cellWidth, rowY, 0);
                  break;
               case 2:
                  graphics.setClip(cellX, rowY, this.cellWidth, this.cellHeight);
                  graphics.drawImage(this.cellImage, cellX - 2 * this.cellWidth, rowY, 0);
                  break;
               case 3:
                  graphics.setClip(cellX, rowY, this.cellWidth, this.cellHeight);
                  graphics.drawImage(this.cellImage, cellX - 3 * this.cellWidth, rowY, 0);
                  break;
               case 4:
                  graphics.setClip(cellX, rowY, this.cellWidth, this.cellHeight);
                  graphics.drawImage(this.cellImage, cellX - 4 * this.cellWidth, rowY, 0);
                  break;
               case 5:
                  graphics.setClip(cellX, rowY, this.cellWidth, this.cellHeight);
                  graphics.drawImage(this.cellImage, cellX - 5 * this.cellWidth, rowY, 0);
                  break;
               case 6:
                  graphics.setClip(cellX, rowY, this.cellWidth, this.cellHeight);
                  graphics.drawImage(this.cellImage, cellX - 6 * this.cellWidth, rowY, 0);
                  break;
               default:
                  break;
            }

            cellX += this.cellWidth;
         }

         rowY += this.cellHeight;
      }

      graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
   }

   /**
    * Grid-sized reveal from the top. Row r is drawn while revealCount is above r, or always in
    * state 3. The row loop ends at the first hidden row and is bounded by both gridRows and
    * cells.length.
    */
   private void drawGridFromTop(Graphics graphics, int[][] cells) {
      int boardWidth = this.cellWidth * this.gridCols;
      int boardHeight = this.cellHeight * this.gridRows;
      int y = (this.screenHeight - boardHeight) / 2;
      int x = (this.screenWidth - boardWidth) / 2;

      for (int row = 0; row < this.gridRows; ++row) {
         for (int col = 0; col < this.gridCols; ++col) {
            graphics.setClip(x, y, this.cellWidth, this.cellHeight);
            graphics.drawImage(this.cellImage, x, y, 0);
            x += this.cellWidth;
         }

         x = (this.screenWidth - boardWidth) / 2;
         y += this.cellHeight;
      }

      int rowY = (this.screenHeight - boardHeight) / 2;

      for (int row = 0; row < this.gridRows && (row <= cells.length - 1 && (row < this.revealCount || this.state == 3)); ++row) {
         int cellX = (this.screenWidth - boardWidth) / 2;

         for (int col = 0; col < this.gridCols; ++col) {
            switch (cells[row][col]) {
               case 1:
                  graphics.setClip(cellX, rowY, this.cellWidth, this.cellHeight);
                  graphics.drawImage(this.cellImage, cellX - this.cellWidth, rowY, 0);
                  break;
               case 2:
                  graphics.setClip(cellX, rowY, this.cellWidth, this.cellHeight);
                  graphics.drawImage(this.cellImage, cellX - 2 * this.cellWidth, rowY, 0);
                  break;
               case 3:
                  graphics.setClip(cellX, rowY, this.cellWidth, this.cellHeight);
                  graphics.drawImage(this.cellImage, cellX - 3 * this.cellWidth, rowY, 0);
                  break;
               case 4:
                  graphics.setClip(cellX, rowY, this.cellWidth, this.cellHeight);
                  graphics.drawImage(this.cellImage, cellX - 4 * this.cellWidth, rowY, 0);
                  break;
               case 5:
                  graphics.setClip(cellX, rowY, this.cellWidth, this.cellHeight);
                  graphics.drawImage(this.cellImage, cellX - 5 * this.cellWidth, rowY, 0);
                  break;
               case 6:
                  graphics.setClip(cellX, rowY, this.cellWidth, this.cellHeight);
                  graphics.drawImage(this.cellImage, cellX - 6 * this.cellWidth, rowY, 0);
                  break;
               default:
                  break;
            }

            cellX += this.cellWidth;
         }

         rowY += this.cellHeight;
      }

      graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
   }

   /**
    * Grid-sized reveal from the bottom. A row shows once row >= cells.length - revealCount, or
    * always in state 3. Example: 15 rows and revealCount 4 show rows 11 to 14. Hidden rows still
    * advance rowY so that revealed rows keep their places.
    */
   private void drawGridFromBottom(Graphics graphics, int[][] cells) {
      int boardWidth = this.cellWidth * this.gridCols;
      int boardHeight = this.cellHeight * this.gridRows;
      int y = (this.screenHeight - boardHeight) / 2;
      int x = (this.screenWidth - boardWidth) / 2;

      for (int row = 0; row < this.gridRows; ++row) {
         for (int col = 0; col < this.gridCols; ++col) {
            graphics.setClip(x, y, this.cellWidth, this.cellHeight);
            graphics.drawImage(this.cellImage, x, y, 0);
            x += this.cellWidth;
         }

         x = (this.screenWidth - boardWidth) / 2;
         y += this.cellHeight;
      }

      int rowY = (this.screenHeight - boardHeight) / 2;

      for (int row = 0; row < this.gridRows && row <= cells.length - 1; ++row) {
         if (row >= cells.length - this.revealCount || this.state == 3) {
            int cellX = (this.screenWidth - boardWidth) / 2;

            for (int col = 0; col < this.gridCols; ++col) {
               switch (cells[row][col]) {
                  case 1:
                     graphics.setClip(cellX, rowY, this.cellWidth, this.cellHeight);
                     graphics.drawImage(this.cellImage, cellX - this.cellWidth, rowY, 0);
                     break;
                  case 2:
                     graphics.setClip(cellX, rowY, this.cellWidth, this.cellHeight);
                     graphics.drawImage(this.cellImage, cellX - 2 * this.cellWidth, rowY, 0);
                     break;
                  case 3:
                     graphics.setClip(cellX, rowY, this.cellWidth, this.cellHeight);
                     graphics.drawImage(this.cellImage, cellX - 3 * this.cellWidth, rowY, 0);
                     break;
                  case 4:
                     graphics.setClip(cellX, rowY, this.cellWidth, this.cellHeight);
                     graphics.drawImage(this.cellImage, cellX - 4 * this.cellWidth, rowY, 0);
                     break;
                  case 5:
                     graphics.setClip(cellX, rowY, this.cellWidth, this.cellHeight);
                     graphics.drawImage(this.cellImage, cellX - 5 * this.cellWidth, rowY, 0);
                     break;
                  case 6:
                     graphics.setClip(cellX, rowY, this.cellWidth, this.cellHeight);
                     graphics.drawImage(this.cellImage, cellX - 6 * this.cellWidth, rowY, 0);
                     break;
                  default:
                     break;
               }

               cellX += this.cellWidth;
            }

            rowY += this.cellHeight;
         } else {
            rowY += this.cellHeight;
         }
      }

      graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
   }

   /**
    * Centres the level on the board in whole cells and shifts it down by Layout.rowOffset. Reveals
    * columns left to right.
    */
   public final void drawDemoFromLeft(Graphics graphics, int[][] level) {
      int boardWidth = this.cellWidth * this.gridCols;
      int boardHeight = this.cellHeight * this.gridRows;
      int boardTop = (this.screenHeight - boardHeight) / 2;
      int spareRows;
      // Spare rows are split evenly after an odd one is dropped. Example: gridRows 15 and a 10-row
      // level leave 5, cut to 4, so the level starts 2 rows down plus Layout.rowOffset.
      if ((spareRows = this.gridRows - level.length) % 2 != 0) {
         --spareRows;
      }

      int y = boardTop + (spareRows / 2 * this.cellHeight + Layout.rowOffset);

      for (int row = 0; row < level.length && row <= level.length - 1; ++row) {
         int boardLeft = (this.screenWidth - boardWidth) / 2;
         int spareCols;
         if ((spareCols = this.gridCols - level[0].length) % 2 != 0) {
            --spareCols;
         }

         int x = boardLeft + spareCols / 2 * this.cellWidth;

         // Columns are bounded by the level's row count, its width and revealCount. Unlike the
         // grid draws, the demo draws have no state 3 case and no background pass.
         for (int col = 0; col < level.length && (this.revealCount > col && col <= level[0].length - 1); ++col) {
            switch (level[row][col]) {
               case 1:
                  graphics.setClip(x, y, this.cellWidth, this.cellHeight);
                  graphics.drawImage(this.cellImage, x - this.cellWidth, y, 0);
                  break;
               case 2:
                  graphics.setClip(x, y, this.cellWidth, this.cellHeight);
                  graphics.drawImage(this.cellImage, x - 2 * this.cellWidth, y, 0);
                  break;
               case 3:
                  graphics.setClip(x, y, this.cellWidth, this.cellHeight);
                  graphics.drawImage(this.cellImage, x - 3 * this.cellWidth, y, 0);
                  break;
               case 4:
                  graphics.setClip(x, y, this.cellWidth, this.cellHeight);
                  graphics.drawImage(this.cellImage, x - 4 * this.cellWidth, y, 0);
                  break;
               case 5:
                  graphics.setClip(x, y, this.cellWidth, this.cellHeight);
                  graphics.drawImage(this.cellImage, x - 5 * this.cellWidth, y, 0);
                  break;
               case 6:
                  graphics.setClip(x, y, this.cellWidth, this.cellHeight);
                  graphics.drawImage(this.cellImage, x - 6 * this.cellWidth, y, 0);
                  break;
               default:
                  break;
            }

            x += this.cellWidth;
         }

         y += this.cellHeight;
      }

      graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
   }

   /**
    * Centred like drawDemoFromLeft. Columns from index level.length - revealCount onward are
    * drawn.
    */
   public final void drawDemoFromRight(Graphics graphics, int[][] level) {
      int boardWidth = this.cellWidth * this.gridCols;
      int boardHeight = this.cellHeight * this.gridRows;
      int boardTop = (this.screenHeight - boardHeight) / 2;
      int spareRows;
      if ((spareRows = this.gridRows - level.length) % 2 != 0) {
         --spareRows;
      }

      int y = boardTop + (spareRows / 2 * this.cellHeight + Layout.rowOffset);

      for (int row = 0; row < level.length && row <= level.length - 1; ++row) {
         int boardLeft = (this.screenWidth - boardWidth) / 2;
         int spareCols;
         if ((spareCols = this.gridCols - level[0].length) % 2 != 0) {
            --spareCols;
         }

         int x = boardLeft + spareCols / 2 * this.cellWidth;

         for (int col = 0; col < level.length; ++col) {
            // Example: a 12-row level with revealCount 3 shows columns 9 and up, and the loop
            // breaks once a column is past the level's width.
            if (col >= level.length - this.revealCount) {
               if (col > level[0].length - 1) {
                  break;
               }

               switch (level[row][col]) {
                  case 1:
                     graphics.setClip(x, y, this.cellWidth, this.cellHeight);
                     graphics.drawImage(this.cellImage, x - this.cellWidth, y, 0);
                     break;
                  case 2:
                     graphics.setClip(x, y, this.cellWidth, this.cellHeight);
                     graphics.drawImage(this.cellImage, x - 2 * this.cellWidth, y, 0);
                     break;
                  case 3:
                     graphics.setClip(x, y, this.cellWidth, this.cellHeight);
                     graphics.drawImage(this.cellImage, x - 3 * this.cellWidth, y, 0);
                     break;
                  case 4:
                     graphics.setClip(x, y, this.cellWidth, this.cellHeight);
                     graphics.drawImage(this.cellImage, x - 4 * this.cellWidth, y, 0);
                     break;
                  case 5:
                     graphics.setClip(x, y, this.cellWidth, this.cellHeight);
                     graphics.drawImage(this.cellImage, x - 5 * this.cellWidth, y, 0);
                     break;
                  case 6:
                     graphics.setClip(x, y, this.cellWidth, this.cellHeight);
                     graphics.drawImage(this.cellImage, x - 6 * this.cellWidth, y, 0);
                     break;
                  default:
                     break;
               }
            }

            x += this.cellWidth;
         }

         y += this.cellHeight;
      }

      graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
   }

   /**
    * Centred like drawDemoFromLeft. Reveals rows from the bottom, and hidden rows still advance
    * y.
    */
   public final void drawDemoFromBottom(Graphics graphics, int[][] level) {
      int boardWidth = this.cellWidth * this.gridCols;
      int boardHeight = this.cellHeight * this.gridRows;
      int boardTop = (this.screenHeight - boardHeight) / 2;
      int spareRows;
      if ((spareRows = this.gridRows - level.length) % 2 != 0) {
         --spareRows;
      }

      int y = boardTop + (spareRows / 2 * this.cellHeight + Layout.rowOffset);

      for (int row = 0; row < level.length && row <= level.length - 1; ++row) {
         // Hidden rows skip drawing but still advance y below, so rows appear in their final
         // places.
         if (row >= level.length - this.revealCount) {
            int boardLeft = (this.screenWidth - boardWidth) / 2;
            int spareCols;
            if ((spareCols = this.gridCols - level[0].length) % 2 != 0) {
               --spareCols;
            }

            int x = boardLeft + spareCols / 2 * this.cellWidth;

            for (int col = 0; col < level.length && col <= level[0].length - 1; ++col) {
               switch (level[row][col]) {
                  case 1:
                     graphics.setClip(x, y, this.cellWidth, this.cellHeight);
                     graphics.drawImage(this.cellImage, x - this.cellWidth, y, 0);
                     break;
                  case 2:
                     graphics.setClip(x, y, this.cellWidth, this.cellHeight);
                     graphics.drawImage(this.cellImage, x - 2 * this.cellWidth, y, 0);
                     break;
                  case 3:
                     graphics.setClip(x, y, this.cellWidth, this.cellHeight);
                     graphics.drawImage(this.cellImage, x - 3 * this.cellWidth, y, 0);
                     break;
                  case 4:
                     graphics.setClip(x, y, this.cellWidth, this.cellHeight);
                     graphics.drawImage(this.cellImage, x - 4 * this.cellWidth, y, 0);
                     break;
                  case 5:
                     graphics.setClip(x, y, this.cellWidth, this.cellHeight);
                     graphics.drawImage(this.cellImage, x - 5 * this.cellWidth, y, 0);
                     break;
                  case 6:
                     graphics.setClip(x, y, this.cellWidth, this.cellHeight);
                     graphics.drawImage(this.cellImage, x - 6 * this.cellWidth, y, 0);
                     break;
                  default:
                     break;
               }

               x += this.cellWidth;
            }
         }

         y += this.cellHeight;
      }

      graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
   }

   /**
    * Centres a preset layer on the board with the same even split of spare cells, without
    * Layout.rowOffset. Reveals rows top to bottom, or all rows in state 3.
    */
   private void drawLayerFromTop(Graphics graphics, int[][] cells) {
      int boardWidth = this.cellWidth * this.gridCols;
      int boardHeight = this.cellHeight * this.gridRows;
      int y = (this.screenHeight - boardHeight) / 2;
      int x = (this.screenWidth - boardWidth) / 2;

      for (int row = 0; row < this.gridRows; ++row) {
         for (int col = 0; col < this.gridCols; ++col) {
            graphics.setClip(x, y, this.cellWidth, this.cellHeight);
            graphics.drawImage(this.cellImage, x, y, 0);
            x += this.cellWidth;
         }

         x = (this.screenWidth - boardWidth) / 2;
         y += this.cellHeight;
      }

      int boardTop = (this.screenHeight - boardHeight) / 2;
      int spareRows;
      if ((spareRows = this.gridRows - cells.length) % 2 != 0) {
         --spareRows;
      }

      int rowY = boardTop + spareRows / 2 * this.cellHeight;

      // Rows stop at the first one not yet revealed, unless the state is 3. Offsets come from the
      // even split of spare cells, without Layout.rowOffset.
      for (int row = 0; row < this.gridRows && (row <= cells.length - 1 && (this.revealCount > row || this.state == 3)); ++row) {
         int boardLeft = (this.screenWidth - boardWidth) / 2;
         int spareCols;
         if ((spareCols = this.gridCols - cells[0].length) % 2 != 0) {
            --spareCols;
         }

         int cellX = boardLeft + spareCols / 2 * this.cellWidth;

         for (int col = 0; col < this.gridCols && col <= cells[0].length - 1; ++col) {
            switch (cells[row][col]) {
               case 1:
                  graphics.setClip(cellX, rowY, this.cellWidth, this.cellHeight);
                  graphics.drawImage(this.cellImage, cellX - this.cellWidth, rowY, 0);
                  break;
               case 2:
                  graphics.setClip(cellX, rowY, this.cellWidth, this.cellHeight);
                  graphics.drawImage(this.cellImage, cellX - 2 * this.cellWidth, rowY, 0);
                  break;
               case 3:
                  graphics.setClip(cellX, rowY, this.cellWidth, this.cellHeight);
                  graphics.drawImage(this.cellImage, cellX - 3 * this.cellWidth, rowY, 0);
                  break;
               case 4:
                  graphics.setClip(cellX, rowY, this.cellWidth, this.cellHeight);
                  graphics.drawImage(this.cellImage, cellX - 4 * this.cellWidth, rowY, 0);
                  break;
               case 5:
                  graphics.setClip(cellX, rowY, this.cellWidth, this.cellHeight);
                  graphics.drawImage(this.cellImage, cellX - 5 * this.cellWidth, rowY, 0);
                  break;
               case 6:
                  graphics.setClip(cellX, rowY, this.cellWidth, this.cellHeight);
                  graphics.drawImage(this.cellImage, cellX - 6 * this.cellWidth, rowY, 0);
                  break;
               default:
                  break;
            }

            cellX += this.cellWidth;
         }

         rowY += this.cellHeight;
      }

      graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
   }

   /**
    * Centred like drawDemoFromLeft. Reveals rows top to bottom.
    */
   public final void drawDemoFromTop(Graphics graphics, int[][] level) {
      int boardWidth = this.cellWidth * this.gridCols;
      int boardHeight = this.cellHeight * this.gridRows;
      int boardTop = (this.screenHeight - boardHeight) / 2;
      int spareRows;
      if ((spareRows = this.gridRows - level.length) % 2 != 0) {
         --spareRows;
      }

      int y = boardTop + (spareRows / 2 * this.cellHeight + Layout.rowOffset);

      // Row r is drawn while revealCount is above r. The loop ends at the first hidden row, so
      // nothing below it is drawn.
      for (int row = 0; row < level.length && (row <= level.length - 1 && this.revealCount > row); ++row) {
         int boardLeft = (this.screenWidth - boardWidth) / 2;
         int spareCols;
         if ((spareCols = this.gridCols - level[0].length) % 2 != 0) {
            --spareCols;
         }

         int x = boardLeft + spareCols / 2 * this.cellWidth;

         for (int col = 0; col < level.length && col <= level[0].length - 1; ++col) {
            switch (level[row][col]) {
               case 1:
                  graphics.setClip(x, y, this.cellWidth, this.cellHeight);
                  graphics.drawImage(this.cellImage, x - this.cellWidth, y, 0);
                  break;
               case 2:
                  graphics.setClip(x, y, this.cellWidth, this.cellHeight);
                  graphics.drawImage(this.cellImage, x - 2 * this.cellWidth, y, 0);
                  break;
               case 3:
                  graphics.setClip(x, y, this.cellWidth, this.cellHeight);
                  graphics.drawImage(this.cellImage, x - 3 * this.cellWidth, y, 0);
                  break;
               case 4:
                  graphics.setClip(x, y, this.cellWidth, this.cellHeight);
                  graphics.drawImage(this.cellImage, x - 4 * this.cellWidth, y, 0);
                  break;
               case 5:
                  graphics.setClip(x, y, this.cellWidth, this.cellHeight);
                  graphics.drawImage(this.cellImage, x - 5 * this.cellWidth, y, 0);
                  break;
               case 6:
                  graphics.setClip(x, y, this.cellWidth, this.cellHeight);
                  graphics.drawImage(this.cellImage, x - 6 * this.cellWidth, y, 0);
                  break;
               default:
                  break;
            }

            x += this.cellWidth;
         }

         y += this.cellHeight;
      }

      graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
   }

   /**
    * Centred like drawLayerFromTop. Reveals columns left to right.
    */
   private void drawLayerFromLeft(Graphics graphics, int[][] cells) {
      int boardWidth = this.cellWidth * this.gridCols;
      int boardHeight = this.cellHeight * this.gridRows;
      int y = (this.screenHeight - boardHeight) / 2;
      int x = (this.screenWidth - boardWidth) / 2;

      for (int row = 0; row < this.gridRows; ++row) {
         for (int col = 0; col < this.gridCols; ++col) {
            graphics.setClip(x, y, this.cellWidth, this.cellHeight);
            graphics.drawImage(this.cellImage, x, y, 0);
            x += this.cellWidth;
         }

         x = (this.screenWidth - boardWidth) / 2;
         y += this.cellHeight;
      }

      int boardTop = (this.screenHeight - boardHeight) / 2;
      int spareRows;
      if ((spareRows = this.gridRows - cells.length) % 2 != 0) {
         --spareRows;
      }

      int rowY = boardTop + spareRows / 2 * this.cellHeight;

      for (int row = 0; row < this.gridRows && row <= cells.length - 1; ++row) {
         int boardLeft = (this.screenWidth - boardWidth) / 2;
         int spareCols;
         if ((spareCols = this.gridCols - cells[0].length) % 2 != 0) {
            --spareCols;
         }

         int cellX = boardLeft + spareCols / 2 * this.cellWidth;

         // Each row stops at its first unrevealed column or at the layer's width, whichever comes
         // first.
         for (int col = 0; col < this.gridCols && (this.revealCount > col && col <= cells[0].length - 1); ++col) {
            switch (cells[row][col]) {
               case 1:
                  graphics.setClip(cellX, rowY, this.cellWidth, this.cellHeight);
                  graphics.drawImage(this.cellImage, cellX - this.cellWidth, rowY, 0);
                  break;
               case 2:
                  graphics.setClip(cellX, rowY, this.cellWidth, this.cellHeight);
                  graphics.drawImage(this.cellImage, cellX - 2 * this.cellWidth, rowY, 0);
                  break;
               case 3:
                  graphics.setClip(cellX, rowY, this.cellWidth, this.cellHeight);
                  graphics.drawImage(this.cellImage, cellX - 3 * this.cellWidth, rowY, 0);
                  break;
               case 4:
                  graphics.setClip(cellX, rowY, this.cellWidth, this.cellHeight);
                  graphics.drawImage(this.cellImage, cellX - 4 * this.cellWidth, rowY, 0);
                  break;
               case 5:
                  graphics.setClip(cellX, rowY, this.cellWidth, this.cellHeight);
                  graphics.drawImage(this.cellImage, cellX - 5 * this.cellWidth, rowY, 0);
                  break;
               case 6:
                  graphics.setClip(cellX, rowY, this.cellWidth, this.cellHeight);
                  graphics.drawImage(this.cellImage, cellX - 6 * this.cellWidth, rowY, 0);
                  break;
               default:
                  break;
            }

            cellX += this.cellWidth;
         }

         rowY += this.cellHeight;
      }

      graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
   }

   /**
    * Centred like drawLayerFromTop. Columns from index cells.length - revealCount onward are
    * drawn.
    */
   private void drawLayerFromRight(Graphics graphics, int[][] cells) {
      int boardWidth = this.cellWidth * this.gridCols;
      int boardHeight = this.cellHeight * this.gridRows;
      int y = (this.screenHeight - boardHeight) / 2;
      int x = (this.screenWidth - boardWidth) / 2;

      for (int row = 0; row < this.gridRows; ++row) {
         for (int col = 0; col < this.gridCols; ++col) {
            graphics.setClip(x, y, this.cellWidth, this.cellHeight);
            graphics.drawImage(this.cellImage, x, y, 0);
            x += this.cellWidth;
         }

         x = (this.screenWidth - boardWidth) / 2;
         y += this.cellHeight;
      }

      int boardTop = (this.screenHeight - boardHeight) / 2;
      int spareRows;
      if ((spareRows = this.gridRows - cells.length) % 2 != 0) {
         --spareRows;
      }

      int rowY = boardTop + spareRows / 2 * this.cellHeight;

      for (int row = 0; row < this.gridRows && row <= cells.length - 1; ++row) {
         int boardLeft = (this.screenWidth - boardWidth) / 2;
         int spareCols;
         if ((spareCols = this.gridCols - cells[0].length) % 2 != 0) {
            --spareCols;
         }

         int cellX = boardLeft + spareCols / 2 * this.cellWidth;

         for (int col = 0; col < this.gridCols; ++col) {
            // Example: a 12-row layer with revealCount 3 shows columns 9 and up. Columns past the
            // layer's width end the row.
            if (col >= cells.length - this.revealCount) {
               if (col > cells[0].length - 1) {
                  break;
               }

               switch (cells[row][col]) {
                  case 1:
                     graphics.setClip(cellX, rowY, this.cellWidth, this.cellHeight);
                     graphics.drawImage(this.cellImage, cellX - this.cellWidth, rowY, 0);
                     break;
                  case 2:
                     graphics.setClip(cellX, rowY, this.cellWidth, this.cellHeight);
                     graphics.drawImage(this.cellImage, cellX - 2 * this.cellWidth, rowY, 0);
                     break;
                  case 3:
                     graphics.setClip(cellX, rowY, this.cellWidth, this.cellHeight);
                     graphics.drawImage(this.cellImage, cellX - 3 * this.cellWidth, rowY, 0);
                     break;
                  case 4:
                     graphics.setClip(cellX, rowY, this.cellWidth, this.cellHeight);
                     graphics.drawImage(this.cellImage, cellX - 4 * this.cellWidth, rowY, 0);
                     break;
                  case 5:
                     graphics.setClip(cellX, rowY, this.cellWidth, this.cellHeight);
                     graphics.drawImage(this.cellImage, cellX - 5 * this.cellWidth, rowY, 0);
                     break;
                  case 6:
                     graphics.setClip(cellX, rowY, this.cellWidth, this.cellHeight);
                     graphics.drawImage(this.cellImage, cellX - 6 * this.cellWidth, rowY, 0);
                     break;
                  default:
                     break;
               }
            }

            cellX += this.cellWidth;
         }

         rowY += this.cellHeight;
      }

      graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
   }

   /**
    * Centred like drawLayerFromTop. Reveals rows from the bottom, or all rows in state 3.
    */
   private void drawLayerFromBottom(Graphics graphics, int[][] cells) {
      int boardWidth = this.cellWidth * this.gridCols;
      int boardHeight = this.cellHeight * this.gridRows;
      int y = (this.screenHeight - boardHeight) / 2;
      int x = (this.screenWidth - boardWidth) / 2;

      for (int row = 0; row < this.gridRows; ++row) {
         for (int col = 0; col < this.gridCols; ++col) {
            graphics.setClip(x, y, this.cellWidth, this.cellHeight);
            graphics.drawImage(this.cellImage, x, y, 0);
            x += this.cellWidth;
         }

         x = (this.screenWidth - boardWidth) / 2;
         y += this.cellHeight;
      }

      int boardTop = (this.screenHeight - boardHeight) / 2;
      int spareRows;
      if ((spareRows = this.gridRows - cells.length) % 2 != 0) {
         --spareRows;
      }

      int rowY = boardTop + spareRows / 2 * this.cellHeight;

      for (int row = 0; row < this.gridRows && row <= cells.length - 1; ++row) {
         // Example: a 10-row layer with revealCount 2 shows its rows 8 and 9. Hidden rows still
         // advance rowY.
         if (row >= cells.length - this.revealCount || this.state == 3) {
            int boardLeft = (this.screenWidth - boardWidth) / 2;
            int spareCols;
            if ((spareCols = this.gridCols - cells[0].length) % 2 != 0) {
               --spareCols;
            }

            int cellX = boardLeft + spareCols / 2 * this.cellWidth;

            for (int col = 0; col < this.gridCols && col <= cells[0].length - 1; ++col) {
               switch (cells[row][col]) {
                  case 1:
                     graphics.setClip(cellX, rowY, this.cellWidth, this.cellHeight);
                     graphics.drawImage(this.cellImage, cellX - this.cellWidth, rowY, 0);
                     break;
                  case 2:
                     graphics.setClip(cellX, rowY, this.cellWidth, this.cellHeight);
                     graphics.drawImage(this.cellImage, cellX - 2 * this.cellWidth, rowY, 0);
                     break;
                  case 3:
                     graphics.setClip(cellX, rowY, this.cellWidth, this.cellHeight);
                     graphics.drawImage(this.cellImage, cellX - 3 * this.cellWidth, rowY, 0);
                     break;
                  case 4:
                     graphics.setClip(cellX, rowY, this.cellWidth, this.cellHeight);
                     graphics.drawImage(this.cellImage, cellX - 4 * this.cellWidth, rowY, 0);
                     break;
                  case 5:
                     graphics.setClip(cellX, rowY, this.cellWidth, this.cellHeight);
                     graphics.drawImage(this.cellImage, cellX - 5 * this.cellWidth, rowY, 0);
                     break;
                  case 6:
                     graphics.setClip(cellX, rowY, this.cellWidth, this.cellHeight);
                     graphics.drawImage(this.cellImage, cellX - 6 * this.cellWidth, rowY, 0);
                     break;
                  default:
                     break;
               }

               cellX += this.cellWidth;
            }
         }

         rowY += this.cellHeight;
      }

      graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
   }

   /**
    * Called when the canvas is hidden. The sound pauses, and run stops its timers and reveal steps
    * until showNotify.
    */
   protected final void hideNotify() {
      if (PaletteCanvas.sound != null) {
         PaletteCanvas.sound.pause();
      }

      this.paused = true;
   }

   /**
    * Resumes sound only in states 2 and 4, the states that start sound when entered. In the other
    * states it stays paused.
    */
   protected final void showNotify() {
      this.paused = false;
      if ((this.state == 2 || this.state == 4) && PaletteCanvas.sound != null) {
         // Same volume percentage as when those states are entered, so volumeMax must again be
         // non-zero.
         PaletteCanvas.sound.setVolume(PaletteCanvas.volumeLevel * 100 / PaletteCanvas.volumeMax);
         PaletteCanvas.sound.start(-1, PaletteCanvas.volumeLevel * 100 / PaletteCanvas.volumeMax);
      }
   }
}
