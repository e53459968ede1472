/*
 * Records itself in a static field at construction, then builds one Game canvas on the first
 * startApp and makes that same canvas current again on each later start.
 */
package Main;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: creates the game canvas once and shows it.
 */
public final class GameMID extends MIDlet {
   static GameMID instance;
   private Game game;

   public GameMID() {
      instance = this;
   }

   protected final void startApp() {
      if (this.game == null) {
         this.game = new Game(false);
      }

      Display.getDisplay(this).setCurrent(this.game);
   }

   protected final void pauseApp() {
   }

   protected final void destroyApp(boolean unconditional) {
   }
}
