/*
 * Base of every board driver. It holds the relay states, names and timers that the main window
 * and the relay engine read, and its timerTask (run every 10 ms by each driver's timer) drives the
 * helpers: ConnectionWatcher while the board is unreachable (state 1), and OutputPoller and
 * PollTask while it is open (state 0 or 4). State 3 means never opened, state 2 closed.
 */
package bg.alvotro.AlvotroManager294.Main;

import java.util.Timer;
import java.util.TimerTask;

public abstract class RelayDevice {

   public int state = 3;
   public int[] states;
   public String[] labels;
   public boolean[] relayEnabled;
   public int[] prevStates;
   public int[][] relayTimes;
   public int relayCount;
   public boolean resetRequested;
   public String host;
   /** The name shown in the device list. */
   public String name;
   /** Catalogue settings copied from RelayConfig by the drivers that use them. */
   public String label, model, owner, tag, description, port, password, protocol, kind, version;
   public int[] pins;
   /** The catalogue record this device was added from; a project file saves it. */
   public RelayConfig entry;
   public InputPoller inputPoller;
   public OutputPoller outputPoller;
   public ConnectionWatcher connectionWatcher;
   public PollTask pollTask;
   public RelayOutputModel outputModel;
   public Timer timer;
   public TimerTask timerTask = new TimerTask() {
      @Override
      public void run() {
         try {
            if(resetRequested) {
               outputModel.clear();
               resetRequested = false;
            }
            if(state == 1) {
               connectionWatcher.tick();
            } else if(state == 0 || state == 4) {
               outputPoller.poll();
               pollTask.tick();
            }
         } catch (Exception e) {
            // a failed exchange must not stop the timer; the next tick tries again
         }
      }
   };

   public void setState(int state) {
      this.state = state;
   }

   public abstract String validate();
   public abstract int connect();
   public abstract int connectWaiting();
   public abstract int disconnect();
   public abstract void saveSettings();
   public abstract void updateControls();
   public abstract int[] readRelays();
   public abstract void writeRelays(int[] states);
   public abstract int saveHost();
   public abstract void savePort();
   public abstract void refreshDeviceList();
   public abstract void onClose();
   public abstract void selectDevice();
}
