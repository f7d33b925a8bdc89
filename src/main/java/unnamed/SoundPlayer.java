/*
 * Turns raw sound bytes into MMAPI Players and drives them through the CacheWorker base. play sets
 * the loop count and requests an index; decode picks a content type from the first byte and
 * creates the player; selectIndex realizes and prefetches it; onLoaded rewinds it, sets its volume
 * and starts it. stopCurrent stops, deallocates and closes it.
 */
package unnamed;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer extends CacheWorker {

   /**
    * active is set only when the platform lists audio/x-wav, which decode then uses for WAV data
    * instead of audio/wav.
    */
   SoundPlayer() {
      String[] types = Manager.getSupportedContentTypes(null);

      for(int i = 0; i < types.length; ++i) {
         if(types[i].equals("audio/x-wav")) {
            this.active = true;
            break;
         }
      }

   }

   protected final Object decode(byte[] data) {
      String contentType = null;
      detectType: {
         // Only first bytes 35, 77 and 82 map to a content type; any other byte leaves contentType
         // null, so decode returns null.
         byte header = data[0];
         String type;
         switch(header) {
         case 35:
            type = "audio/amr";
            break;
         case 77:
            type = "audio/midi";
            break;
         case 82:
            type = "audio/wav";
            if(this.active) {
               type = "audio/x-wav";
            }
            break;
         default:
            break detectType;
         }

         contentType = type;
      }

      if(contentType == null) {
         return null;
      } else {
         Object player = null;

         try {
            ByteArrayInputStream stream;
            // Any exception from createPlayer is swallowed and leaves player null.
            player = Manager.createPlayer(stream = new ByteArrayInputStream(data), contentType);
            stream.close();
         } catch (Exception e) {}

         return player;
      }
   }

   /**
    * Errors from realize and prefetch are ignored; a player that fails to prefetch stays realized.
    */
   public final void selectIndex(int index) {
      super.selectIndex(index);

      try {
         Player player;
         (player = (Player)this.getCurrent()).realize();

         try {
            player.prefetch();
         } catch (Exception e) {}

      } catch (Exception e) {}
   }

   /**
    * Each step has its own try, so a missing VolumeControl does not stop playback; currentIndex is
    * set only after start succeeds.
    */
   protected final void onLoaded(int index) {
      Object sound;
      if((sound = this.getCurrent()) != null) {
         try {
            Player player;
            (player = (Player)sound).setLoopCount(this.loopCount);
            player.setMediaTime(0L);
         } catch (Exception e) {}

         try {
            ((VolumeControl)((Player)sound).getControl("VolumeControl")).setLevel(this.getPercent());
         } catch (Exception e) {}

         try {
            ((Player)sound).start();
            this.currentIndex = index;
         } catch (Exception e) {}

      }
   }

   protected final void stopCurrent(int index) {
      if(this.currentIndex != -1) {
         Object sound;
         if((sound = this.getCurrent()) != null) {
            try {
               Player player;
               // 400 = STARTED, 300 = PREFETCHED
               if((player = (Player)sound).getState() == 400) {
                  player.stop();
               }

               if(player.getState() == 300) {
                  player.deallocate();
               }

               player.close();
               this.current = null;
            } catch (Exception e) {
               return;
            }

            this.currentIndex = -1;
         }
      }
   }

   /** Plays a race sound once, or looped. */
   public final void play(int index, boolean flag, boolean loop) {
      // Loop count -1 repeats without end; 1 plays once.
      this.setLoopCount(loop ? -1 : 1);
      this.requestSelect(index);
   }

   public final boolean isPlaying() {
      return this.isBusy();
   }

   public final void vibrate(int duration) {
      Display.getDisplay(AppContext.midlet).vibrate(duration);
   }

   /**
    * Busy means a current index is set and its player is in the STARTED state.
    */
   protected final boolean isBusy() {
      return this.currentIndex == -1?false:((Player)this.getCurrent()).getState() == 400;
   }
}
