/*
 * STAND-IN for the vendor's licence database of known boards (reached over the network by the
 * real program). It cannot be had here, so this stand-in refuses every board: "2" means the
 * identifier is not in the database. No setting changes that.
 */
package bg.alvotro.AlvotroManager294.Main;

public final class MacValidator {

   /** "0"/"1" known board, "2"/"3" unknown, "4" database not reached; this stand-in: always "2". */
   public String lookup(String id) {
      return "2";
   }
}
