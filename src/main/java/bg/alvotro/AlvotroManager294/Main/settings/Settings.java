/*
 * The options kept in DrmSys.dat in the user's home: the last project file and the Mode and
 * Settings menu choices.
 */
package bg.alvotro.AlvotroManager294.Main.settings;

import java.io.Serializable;

public class Settings implements Serializable {

   private static final long serialVersionUID = 1L;

   public String filePath = "";
   public boolean onMode = true;
   public boolean trayOption;
   public boolean logOption;
   public boolean soundOption;
   public boolean beepOption;
}
