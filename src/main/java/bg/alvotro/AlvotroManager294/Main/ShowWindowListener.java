/*
 * Makes the main window visible; StartPoint wires it to the tray menu's show item.
 */
package bg.alvotro.AlvotroManager294.Main;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ShowWindowListener implements ActionListener {

   @Override
   public final void actionPerformed(ActionEvent event) {
      StartPoint.mainFrame.window.setVisible(true);
   }
}
