/*
 * Checks a HID board's serial number against the vendor database.
 */
package bg.alvotro.AlvotroManager294.Main;

final class RegistrationManager {

   /** MacValidator's answer: "0"/"1" known board, "2"/"3" unknown, "4" database not reached. */
   String checkRegistration(String serialNumber) {
      return new MacValidator().lookup(serialNumber);
   }
}
