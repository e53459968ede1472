package Main;

import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * The game's one music player.
 */
final class Sound {
   /**
    * Null until load succeeds. setVolume, start and pause expect a loaded player.
    */
   private Player player;

   /**
    * Loads the MIDI resource and prefetches it without starting it.
    */
   void load(String resource) {
      try {
         this.player = Manager.createPlayer(this.getClass().getResourceAsStream(resource), "audio/midi");
         this.player.prefetch();
      } catch (IOException e) {
         e.printStackTrace();
      } catch (MediaException e) {
         e.printStackTrace();
      }
   }

   /**
    * level is 0 to 100.
    */
   void setVolume(int level) {
      // Fetched from the player on every call.
      VolumeControl control = (VolumeControl) this.player.getControl("VolumeControl");
      control.setLevel(level);
   }

   /**
    * Starts the music with the loop count (-1 loops forever) at the level.
    */
   void start(int loopCount, int level) {
      // JSR-135 forbids setLoopCount on a started player, so start only a fresh or stopped player.
      this.player.setLoopCount(loopCount);
      this.setVolume(level);
      try {
         this.player.start();
      } catch (MediaException e) {
         e.printStackTrace();
      }
   }

   void pause() {
      try {
         // stop keeps the media position, so a later start resumes from there.
         this.player.stop();
      } catch (MediaException e) {
         e.printStackTrace();
      }
   }
}
