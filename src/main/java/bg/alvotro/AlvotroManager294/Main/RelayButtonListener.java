/*
 * Relay buttons 1..16 (the action command is the relay number): toggles that relay of the
 * selected device through its output model, once the device is open.
 */
package bg.alvotro.AlvotroManager294.Main;

import bg.alvotro.AlvotroManager294.Main.constants.AppConstants;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;

final class RelayButtonListener implements ActionListener {

   RelayButtonListener(WindowsRegistry registry) {
   }

   @Override
   public final void actionPerformed(ActionEvent event) {
      int index = StartPoint.mainFrame.deviceList.getSelectedIndex();
      if(index < 0) {
         Messages.show(AppConstants.errorMessages[5][0], AppConstants.errorMessages[5][1], JOptionPane.ERROR_MESSAGE);
         return;
      }
      RelayDevice device = (RelayDevice)StartPoint.mainFrame.devices.get(index);
      if(device.state == 2 || device.state == 3) {
         Messages.setStatusLine(AppConstants.deviceStatusMessages[3], AppConstants.statusColors[3]);
         return;
      }
      device.outputModel.toggle(Integer.parseInt(event.getActionCommand()) - 1);
   }
}
