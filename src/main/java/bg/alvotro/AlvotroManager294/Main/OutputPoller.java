/*
 * Copies the relay states asked for into the device's states and writes them to the board.
 */
package bg.alvotro.AlvotroManager294.Main;

final class OutputPoller {
   private final RelayDevice device;

   OutputPoller(RelayDevice device, int relayCount) {
      this.device = device;
   }

   void poll() {
      if(this.device.outputModel.takePending(this.device.states)) {
         this.device.writeRelays(this.device.states);
      }
   }
}
