/*
 * While a device is in state 1 ("Unable to open, still trying..."), tries connectWaiting once a
 * second until the board answers or the user closes it.
 */
package bg.alvotro.AlvotroManager294.Main;

final class ConnectionWatcher {
   private final RelayDevice device;
   private int elapsed = 0;

   ConnectionWatcher(RelayDevice device) {
      this.device = device;
   }

   void tick() {
      this.elapsed += 10;
      if(this.elapsed >= 1000) {
         this.elapsed = 0;
         this.device.setState(this.device.connectWaiting());
         this.device.updateControls();
      }
   }
}
