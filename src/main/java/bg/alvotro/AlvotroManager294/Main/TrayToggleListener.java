/*
 * Flips the main window between shown and hidden each time the tray icon fires an action event.
 */
package bg.alvotro.AlvotroManager294.Main;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class TrayToggleListener implements ActionListener {

   @Override
   public final void actionPerformed(ActionEvent event) {
      if(StartPoint.mainFrame.window.isVisible()) {
         StartPoint.mainFrame.window.setVisible(false);
      } else {
         StartPoint.mainFrame.window.setVisible(true);
      }

   }
}
