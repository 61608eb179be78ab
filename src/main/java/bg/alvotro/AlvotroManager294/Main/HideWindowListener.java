/*
 * Hides the main window without disposing it, so the tray can show it again.
 */
package bg.alvotro.AlvotroManager294.Main;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class HideWindowListener implements ActionListener {

   @Override
   public final void actionPerformed(ActionEvent event) {
      StartPoint.mainFrame.window.setVisible(false);
   }
}
