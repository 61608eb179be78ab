/*
 * Shows the newly selected device in the panel: its own connection widgets, its name and only its
 * relay rows.
 */
package bg.alvotro.AlvotroManager294.Main;

import javax.swing.JComponent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

final class DeviceSelectionListener implements ListSelectionListener {

   DeviceSelectionListener(WindowsRegistry registry) {
   }

   @Override
   public final void valueChanged(ListSelectionEvent event) {
      MainFrame frame = StartPoint.mainFrame;
      if(event.getValueIsAdjusting() || frame.deviceList.getSelectedIndex() < 0) {
         return;
      }
      RelayDevice device = (RelayDevice)frame.devices.get(frame.deviceList.getSelectedIndex());
      for(JComponent widget : frame.connectionWidgets) {
         widget.setVisible(false);
      }
      device.updateControls();
      frame.nameField.setText(device.name);
      frame.showRows(device.relayCount);
   }
}
