/*
 * Terminates the JVM with status 0 when its menu item is chosen.
 */
package bg.alvotro.AlvotroManager294.Main;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ExitListener implements ActionListener {

   @Override
   public final void actionPerformed(ActionEvent event) {
      System.exit(0);
   }
}
