/*
 * Counts the 10 ms ticks of an open device and reads its relays once per mainFrame.pollPeriod.
 */
package bg.alvotro.AlvotroManager294.Main;

final class PollTask {
   private final RelayDevice device;
   private int elapsed = 0;

   PollTask(RelayDevice device, int relayCount) {
      this.device = device;
   }

   void tick() {
      this.elapsed += 10;
      if(this.elapsed >= StartPoint.mainFrame.pollPeriod) {
         this.elapsed = 0;
         this.device.inputPoller.poll();
      }
   }
}
