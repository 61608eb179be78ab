/*
 * Tests the relay button panel: that a relay click queues nothing without a selected, opened
 * device, what the startup item leaves in the status line, and that selecting devices and pressing
 * reset update the form and the per-relay edit controls.
 */
package bg.alvotro.AlvotroManager294.Main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import bg.alvotro.AlvotroManager294.Main.constants.AppConstants;

import org.junit.Test;

public class RelayPanelTest {

   @Test
   public void relayButtonsNeedASelectedOpenDevice() throws Exception {
      MainFrame frame = App.start();
      RelayDevice device = App.add("HidRelayDevice");
      // Without a selection the click should record errorMessages[5][0]; with the unopened device
      // selected it records deviceStatusMessages[3], and neither click leaves a pending write.
      App.onEdt(() -> {
         frame.deviceList.clearSelection();
         frame.relayButtons[0].doClick();
         frame.deviceList.setSelectedIndex(0);
         frame.relayButtons[0].doClick();
         return null;
      });
      assertTrue(App.shown(AppConstants.errorMessages[5][0]));
      assertTrue(App.shown(AppConstants.deviceStatusMessages[3]));
      assertFalse(device.outputModel.isPending(0));

      // Sleeping whole multiples of pollPeriod lets the poll timer run around the startup click;
      // the status line must still show errorMessages[23][0] after that.
      Thread.sleep(2 * frame.pollPeriod);
      App.click(frame.startupItem);
      Thread.sleep(3 * frame.pollPeriod);
      assertEquals(AppConstants.errorMessages[23][0], frame.statusLabel.getText());
   }

   @Test
   public void selectionShowsTheDeviceOwnRowsAndResetClearsEditing() throws Exception {
      MainFrame frame = App.start();
      // A second device from the first's entry with relayCount "4", so its panel shows relay
      // buttons 0 to 3 only.
      RelayConfig small = ((RelayDevice)App.add("HidRelayDevice")).entry.copy();
      small.relayCount = "4";
      small.name = "Four relays";
      App.onEdt(() -> frame.addDevice(small));
      App.onEdt(() -> {
         frame.deviceList.setSelectedIndex(0);
         // Selecting 0 then 1 shows that the form follows the last selection; editButtons[2] then
         // shows cancelButtons[2] and ticks selectBoxes[2].
         frame.deviceList.setSelectedIndex(1);
         frame.editButtons[2].doClick();
         return null;
      });
      assertEquals("Four relays", frame.nameField.getText());
      assertTrue(frame.relayButtons[3].isVisible());
      assertFalse(frame.relayButtons[4].isVisible());
      assertTrue(frame.cancelButtons[2].isVisible() && frame.selectBoxes[2].isSelected());

      // Reset brings back edit button 2, hides its cancel button and unticks its box.
      App.click(frame.resetButton);
      assertTrue(frame.editButtons[2].isVisible());
      assertFalse(frame.cancelButtons[2].isVisible() || frame.selectBoxes[2].isSelected());
   }
}
