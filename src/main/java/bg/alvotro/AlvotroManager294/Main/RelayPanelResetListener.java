/*
 * Resets the edit row of each relay of the selected device, then sets that device's resetRequested
 * flag.
 */
package bg.alvotro.AlvotroManager294.Main;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class RelayPanelResetListener implements ActionListener
{
	@Override
	public final void actionPerformed(ActionEvent event)
	{
		// Requires a selected device. The loop bound is that device's relayCount, so each button
		// array needs at least that many entries.
		for (int i = 0; i < ((RelayDevice) StartPoint.mainFrame.devices.get(StartPoint.mainFrame.deviceList.getSelectedIndex())).relayCount; i++)
		{
			StartPoint.mainFrame.editButtons[i].setVisible(true);
			StartPoint.mainFrame.cancelButtons[i].setVisible(false);
			StartPoint.mainFrame.selectBoxes[i].setSelected(false);
			StartPoint.mainFrame.clearButtons[i].setVisible(true);
		}
		((RelayDevice) StartPoint.mainFrame.devices.get(StartPoint.mainFrame.deviceList.getSelectedIndex())).resetRequested = true;
	}
}
