/*
 * The relay states asked for through the relay buttons and which of them still wait to be
 * written. The GUI thread adds requests and the device's timer takes them.
 */
package bg.alvotro.AlvotroManager294.Main;

final class RelayOutputModel {
   private final RelayDevice device;
   private final int[] requested;
   private final boolean[] pending;

   RelayOutputModel(RelayDevice device, int relayCount) {
      this.device = device;
      this.requested = new int[relayCount];
      this.pending = new boolean[relayCount];
   }

   synchronized void toggle(int relay) {
      int current = this.pending[relay] ? this.requested[relay] : this.device.states[relay];
      this.requested[relay] = current == 1 ? 0 : 1;
      this.pending[relay] = true;
   }

   synchronized boolean isPending(int relay) {
      return this.pending[relay];
   }

   /** Copies the pending states into target and clears them; true when there were any. */
   synchronized boolean takePending(int[] target) {
      boolean any = false;
      for(int i = 0; i < this.pending.length; ++i) {
         if(this.pending[i]) {
            target[i] = this.requested[i];
            this.pending[i] = false;
            any = true;
         }
      }
      return any;
   }

   synchronized void clear() {
      java.util.Arrays.fill(this.pending, false);
   }
}
