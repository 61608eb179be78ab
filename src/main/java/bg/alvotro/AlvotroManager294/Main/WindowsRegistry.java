/*
 * Reads and writes string values of the Windows registry with the reg command. On other systems
 * reg is missing and readReg gives null.
 */
package bg.alvotro.AlvotroManager294.Main;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public final class WindowsRegistry {

   /**
    * Runs reg query and takes the first output line that, trimmed, starts with name and contains
    * REG_SZ; the text after that marker, trimmed, is the value. For a line "    Path    REG_SZ
    * C:\x" it gives "C:\x". Gives null when no line matches or reg cannot start.
    */
   public static String readReg(String key, String name) {
      try {
         Process process = new ProcessBuilder("reg", "query", key, "/v", name).redirectErrorStream(true).start();
         BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
         String line;
         while((line = reader.readLine()) != null) {
            int type = line.indexOf("REG_SZ");
            if(line.trim().startsWith(name) && type >= 0) {
               // Adding 6 skips the six characters of "REG_SZ".
               return line.substring(type + 6).trim();
            }
         }
      } catch (Exception e) {
      }
      return null;
   }

   /**
    * /f makes reg overwrite an existing value without asking.
    */
   public static void writeReg(String key, String name, String value) {
      run("reg", "add", key, "/v", name, "/t", "REG_SZ", "/d", value, "/f");
   }

   /**
    * /f deletes without a confirmation prompt.
    */
   public static void deleteReg(String key, String name) {
      run("reg", "delete", key, "/v", name, "/f");
   }

   /**
    * Blocks until reg exits, so a later readReg sees the change; a failure to start is printed to
    * standard error and goes no further.
    */
   private static void run(String... command) {
      try {
         new ProcessBuilder(command).start().waitFor();
      } catch (Exception e) {
         System.err.println(e);
      }
   }
}
