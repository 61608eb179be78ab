/*
 * Reads the board's relays into the device's states, except those with a write still pending.
 */
package bg.alvotro.AlvotroManager294.Main;

final class InputPoller {
   private final RelayDevice device;

   InputPoller(RelayDevice device, int relayCount) {
      this.device = device;
   }

   void poll() {
      int[] read = this.device.readRelays();
      for(int i = 0; i < read.length && i < this.device.states.length; ++i) {
         if(!this.device.outputModel.isPending(i)) {
            this.device.states[i] = read[i];
         }
      }
   }
}
