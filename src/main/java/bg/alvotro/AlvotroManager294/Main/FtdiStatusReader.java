/*
 * Checks an opened FTDI board against the vendor database by its serial number.
 */
package bg.alvotro.AlvotroManager294.Main;

import com.ftdi.FTDevice;

final class FtdiStatusReader {
   private final FTDevice device;

   FtdiStatusReader(FTDevice device) {
      this.device = device;
   }

   /** MacValidator's answer: "0"/"1" known board, "2"/"3" unknown, "4" database not reached. */
   String readChipType() {
      return new MacValidator().lookup(this.device.getDevSerialNumber());
   }
}
