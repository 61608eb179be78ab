/*
 * Drives a relay board attached through an FTDI USB chip in asynchronous bit-bang mode, where one
 * byte carries the states of all eight pins. Each method that touches the board first waits on the
 * shared StartPoint.started busy flag and then sets it. It opens the device, sets the baud rate
 * and bit mode, does one read or write, closes the device and clears the flag. connect takes the
 * serial from the combo box, connectWaiting reconnects with the stored serial, and both keep
 * StartPoint.mainFrame.openDevices in step with the result. disconnect sets status 2 and raises
 * reconnectPending, so the next writeRelays, or a connectWaiting that has to wait, ends with
 * status 2 without touching the board.
 */
package bg.alvotro.AlvotroManager294.Main;

import com.ftdi.BitModes;
import com.ftdi.FTD2XXException;
import com.ftdi.FTDevice;

import java.io.IOException;
import java.util.List;
import java.util.Timer;

import javax.swing.JOptionPane;

public final class FtdiRelayDevice extends RelayDevice
{
	private FTDevice device;
	/**
	 * Set by disconnect or by a rejected chip check; cleared by connect and by whichever waiting
	 * method acts on it.
	 */
	private boolean reconnectPending = false;
	private List foundDevices;
	private List descriptionMatches;
	private RelayConfig config = new RelayConfig();
	private String serial;

	public FtdiRelayDevice(RelayConfig config)
	{
		this.config = config;
		// Throws NumberFormatException if the configured count is not an integer; every per-relay
		// array below is sized from it.
		relayCount = Integer.parseInt(this.config.relayCount);
		states = new int[relayCount];
		labels = new String[relayCount];
		prevStates = new int[relayCount];
		relayTimes = new int[relayCount][5];
		model = this.config.model;
		owner = this.config.owner;
		tag = this.config.tag;
		description = this.config.description;
		name = this.config.name;
		for (int i = 0; i < relayCount; i++)
		{
			labels[i] = "Relay " + (i + 1);
		}
		relayEnabled = new boolean[relayCount];
		for (int i = 0; i < relayCount; i++)
		{
			relayEnabled[i] = true;
		}
		inputPoller = new InputPoller(this, relayCount);
		outputPoller = new OutputPoller(this, relayCount);
		connectionWatcher = new ConnectionWatcher(this);
		pollTask = new PollTask(this, relayCount);
		outputModel = new RelayOutputModel(this, relayCount);
		timer = new Timer();
		// The inherited timerTask starts immediately and repeats every 10 ms, so it runs as soon
		// as the object exists.
		timer.scheduleAtFixedRate(timerTask, 0, 10);
	}

	@Override
	public final String validate()
	{
		return "ok";
	}

	@Override
	public final int connect()
	{
		// Stays -1 unless the chip check or a missing selection picks a code; only 21 and 22 lead
		// to a dialog below.
		int newMessage = -1;
		reconnectPending = false;
		// Busy-waits in 10 ms steps until no other method holds the shared flag, then takes it in
		// the same step; interrupts are ignored and the loop continues.
		while (!StartPoint.claimStarted())
		{
			try
			{
				Thread.sleep(10L);
			}
			catch (InterruptedException _ex) { }
		}
		StartPoint.mainFrame.serialCombo.getSelectedIndex();
		int newStatus;
		try
		{
			// Combo items have the form "Device <serial>", so the second token after splitting on
			// spaces is the serial: "Device A1" gives "A1". A null selection throws
			// NullPointerException, which is caught below.
			serial = StartPoint.mainFrame.serialCombo.getSelectedItem().toString().split(" ")[1];
			try
			{
				// An empty match list makes get(0) throw IndexOutOfBoundsException, which is
				// reported as status 1.
				foundDevices = FTDevice.getDevicesBySerialNumber(serial);
				device = (FTDevice) foundDevices.get(0);
				device.open();
				device.setBaudRate(921600L);
				// (byte) -1 is the mask 0xFF, which puts all eight pins in bit-bang output mode.
				device.setBitMode((byte) -1, BitModes.BITMODE_ASYNC_BITBANG);

				FtdiStatusReader chipRead = new FtdiStatusReader(device);
				String dataRead;
				// Chip type "0" or "1" is accepted. Any other value gives status 2, sets
				// reconnectPending and drops the serial from openDevices; "2"/"3" or "4" decide
				// which warning is shown.
				if (!(dataRead = chipRead.readChipType()).equalsIgnoreCase("0") && !dataRead.equalsIgnoreCase("1"))
				{
					if (dataRead.equalsIgnoreCase("2") || dataRead.equalsIgnoreCase("3"))
					{
						newMessage = 21;
					}
					if (dataRead.equalsIgnoreCase("4"))
					{
						newMessage = 22;
					}
					newStatus = 2;
					reconnectPending = true;
					StartPoint.mainFrame.openDevices.remove(serial);
				}
				else
				{
					newStatus = 0;
					// The contains check keeps each serial in openDevices at most once;
					// refreshDeviceList uses that list to hide boards already in use.
					if (!StartPoint.mainFrame.openDevices.contains(serial))
					{
						StartPoint.mainFrame.openDevices.add(serial);
					}
				}
				device.close();
			}
			catch (FTD2XXException ftdieResource)
			{
				newStatus = 1;
			}
			catch (IndexOutOfBoundsException ioobeResource)
			{
				newStatus = 1;
			}
		}
		catch (NullPointerException npeResource)
		{
			// With no selection, status stays what it was and no dialog is shown.
			newMessage = 16;
			newStatus = state;
		}
		if (newMessage == 21)
		{
			StartPoint.messages.show("The device with serial ID: " + serial
					+ " is not compatible with this DRM software because it is not found in ACME database.\nTo solve this issue, you have to either contact with us at support@relaymaker.example either with the seller of this device!", "Warning!", JOptionPane.ERROR_MESSAGE);
		}
		if (newMessage == 22)
		{
			StartPoint.messages.show("There is not connection with the database. Please check out your internet, firewall, proxy settings or antivirus!", "Warning!", JOptionPane.ERROR_MESSAGE);
		}
		// Status and panel are updated before the busy flag is released.
		setState(newStatus);
		updateControls();
		StartPoint.started = false;

		return newStatus;
	}

	@Override
	public final int connectWaiting()
	{
		// Unlike writeRelays, this method checks the pending flag only while another operation
		// holds the busy flag.
		while (!StartPoint.claimStarted())
		{
			try
			{
				Thread.sleep(10L);
				if (reconnectPending)
				{
					setState(2);
					updateControls();
					StartPoint.started = false;
					reconnectPending = false;
					return 2;
				}
			}
			catch (InterruptedException _ex) { }
		}
		int newMessage = -1;
		int newStatus = -1;
		try
		{
			// Reuses the serial chosen at the last connect or selectDevice.
			foundDevices = FTDevice.getDevicesBySerialNumber(serial);
			device = (FTDevice) foundDevices.get(0);
			device.open();
			device.setBaudRate(921600L);
			device.setBitMode((byte) -1, BitModes.BITMODE_ASYNC_BITBANG);

			FtdiStatusReader chipRead = new FtdiStatusReader(device);
			String dataRead;
			if (!(dataRead = chipRead.readChipType()).equalsIgnoreCase("0") && !dataRead.equalsIgnoreCase("1"))
			{
				if (dataRead.equalsIgnoreCase("2") || dataRead.equalsIgnoreCase("3"))
				{
					newMessage = 21;
				}
				if (dataRead.equalsIgnoreCase("4"))
				{
					newMessage = 22;
				}
				newStatus = 2;
				reconnectPending = true;
				StartPoint.mainFrame.openDevices.remove(serial);
			}
			else
			{
				newStatus = 0;
				if (!StartPoint.mainFrame.openDevices.contains(serial))
				{
					StartPoint.mainFrame.openDevices.add(serial);
				}
			}
			device.close();
		}
		catch (FTD2XXException ftdieResource)
		{
			newStatus = 1;
		}
		catch (IndexOutOfBoundsException ioobeResource)
		{
			newStatus = 1;
		}
		if (newMessage == 21)
		{
			StartPoint.messages.show("The device with serial ID: " + serial + " is not compatible with this DRM software because it is not found in ACME database.\nTo solve this issue, you have to either contact with us at support@relaymaker.example either with the seller of this device!", "Warning!", JOptionPane.ERROR_MESSAGE);
		}
		if (newMessage == 22)
		{
			StartPoint.messages.show("There is not connection with the database. Please check out your internet, firewall, proxy settings or antivirus!", "Warning!", JOptionPane.ERROR_MESSAGE);
		}
		setState(newStatus);
		updateControls();
		StartPoint.started = false;

		return newStatus;
	}

	@Override
	public final int disconnect()
	{
		// The handle is already closed after every operation, so this only marks the board; the
		// next waiting method turns the flag into status 2.
		reconnectPending = true;
		StartPoint.mainFrame.openDevices.remove(serial);
		setState(2);
		updateControls();
		return 2;
	}

	@Override
	public final void saveSettings()
	{
		// An empty label field leaves the stored label unchanged.
		if (!StartPoint.mainFrame.nameField.getText().isEmpty())
		{
			StartPoint.mainFrame.deviceNames.set(
					StartPoint.mainFrame.deviceList.getSelectedIndex(),
					StartPoint.mainFrame.nameField.getText());
			name = StartPoint.mainFrame.nameField.getText();
		}
	}

	@Override
	public final void updateControls()
	{
		// Only the device currently selected in relaySelector redraws the shared panel; for any
		// other instance this does nothing.
		if ((StartPoint.mainFrame.deviceList.getSelectedIndex() >= 0)
				&& (equals(StartPoint.mainFrame.devices.get(StartPoint.mainFrame.deviceList.getSelectedIndex()))))
		{
			StartPoint.mainFrame.headerLabel.setBounds(5, 30, 90, 20);
			StartPoint.mainFrame.headerLabel.setText("Device chip ID");
			StartPoint.mainFrame.headerLabel.setVisible(true);
			StartPoint.mainFrame.serialCombo.setBounds(95, 30, 290, 20);
			StartPoint.mainFrame.serialCombo.setVisible(true);

			StartPoint.mainFrame.protocolLabel.setVisible(false);
			StartPoint.mainFrame.extraLabel.setVisible(false);
			StartPoint.mainFrame.hostField.setVisible(false);
			StartPoint.mainFrame.protocolField.setVisible(false);
			StartPoint.mainFrame.portField.setVisible(false);
			// Statuses 0, 1 and 4 lock the combo on this board's serial and show Close. Statuses 2
			// and 3 enable it and show Open, and 3 also adds a refresh hint item.
			switch (state)
			{
			case 0:
				StartPoint.mainFrame.serialCombo.removeAllItems();
				StartPoint.mainFrame.serialCombo.addItem("Device " + serial);
				StartPoint.mainFrame.serialCombo.setEnabled(false);
				StartPoint.mainFrame.toggleButton.setText("Close");
				break;
			case 1:
				//error
				StartPoint.mainFrame.serialCombo.removeAllItems();
				StartPoint.mainFrame.serialCombo.addItem("Device " + serial);
				StartPoint.mainFrame.serialCombo.setEnabled(false);
				StartPoint.mainFrame.toggleButton.setText("Close");
				break;
			case 2:
				//closed
				StartPoint.mainFrame.serialCombo.removeAllItems();
				StartPoint.mainFrame.serialCombo.setEnabled(true);
				StartPoint.mainFrame.toggleButton.setText("Open");
				break;
			case 3:
				StartPoint.mainFrame.serialCombo.removeAllItems();
				StartPoint.mainFrame.serialCombo.addItem("Click Refresh...");
				StartPoint.mainFrame.serialCombo.setEnabled(true);
				StartPoint.mainFrame.toggleButton.setText("Open");
				break;
			case 4:
				//opened
				StartPoint.mainFrame.serialCombo.removeAllItems();
				StartPoint.mainFrame.serialCombo.addItem("Device " + serial);
				StartPoint.mainFrame.serialCombo.setEnabled(false);
				StartPoint.mainFrame.toggleButton.setText("Close");
			}
		}
	}

	@Override
	public final int[] readRelays()
	{
		int[] relays = new int[relayCount];
		int result = 0;
		while (!StartPoint.claimStarted())
		{
			try
			{
				Thread.sleep(10L);
			}
			catch (InterruptedException _ex) { }
		}
		try
		{
			device.open();
			device.setBaudRate(921600L);
			device.setBitMode((byte) -1, BitModes.BITMODE_ASYNC_BITBANG);
			// One read returns the current pin byte. An IOException closes the handle, gives status
			// 1 for ConnectionWatcher to reconnect and returns the states already shown.
			result = device.read();
			device.close();
		}
		catch (IOException _ex)
		{
			closeAfterFailure();
			setState(1);
			updateControls();
			StartPoint.started = false;
			return states;
		}

		for (int i = 0; i < config.inputPins.size(); i++)
		{
			String pinCombined;
			String pinSet = (String) config.inputPins.get(i);
			// Pin names carry the bit number after the dot: "P.3" gives 3 and mask 8, so with
			// result 10 (binary 1010) the relay reads 1.
			pinCombined = pinSet.substring(pinSet.indexOf(".") + 1, pinSet.length());
			int pin = Integer.parseInt(pinCombined);
			relays[i] = ((result & 1L << pin) != 0L ? 1 : 0);
			// A '1' at this relay's position in readInvert flips the reported state.
			if (config.readInvert.charAt(i) == '1')
			{
				if (relays[i] == 1)
				{
					relays[i] = 0;
				}
				else
				{
					relays[i] = 1;
				}
			}
		}
		// A completed read sets status 4.
		setState(4);
		updateControls();
		StartPoint.started = false;
		return relays;
	}

	@Override
	public final void writeRelays(int[] relaysToSet)
	{
		// The do-while sleeps at least once and checks reconnectPending after each 5 ms sleep. A
		// pending disconnect therefore ends the write with status 2 even when nothing holds the
		// busy flag.
		do
		{
			try
			{
				Thread.sleep(5L);
			}
			catch (InterruptedException _ex) { }
			if (reconnectPending)
			{
				setState(2);
				updateControls();
				StartPoint.started = false;
				reconnectPending = false;
				return;
			}
		} while (!StartPoint.claimStarted());
		try
		{
			int value = 0;
			// Builds the output byte from the inherited states array, flipping a relay where
			// writeInvert has '1'. For example, pins 0 and 2 with states {1, 0} and writeInvert
			// "01" give value 1 | 4 = 5.
			for (int i = 0; i < config.outputPins.size(); i++)
			{
				int relayState = states[i];
				String pinCombined;
				String pinSet = (String) config.outputPins.get(i);
				pinCombined = pinSet.substring(pinSet.indexOf(".") + 1, pinSet.length());
				if (config.writeInvert.charAt(i) == '1')
				{
					if (relayState == 0)
					{
						relayState = 1;
					}
					else
					{
						relayState = 0;
					}
				}
				int pin = Integer.parseInt(pinCombined);
				// (1 << pin) ^ 0xFFFFFFFF is the complement of the pin mask, so state 0 clears
				// that bit and state 1 sets it.
				value = relayState == 1 ? value | 1 << pin : value & (1 << pin ^ 0xFFFFFFFF);
			}
			// The busy flag is already held here; a bad pin name releases it below like any
			// other failure.
			device.open();
			device.setBaudRate(921600L);
			device.setBitMode((byte) -1, BitModes.BITMODE_ASYNC_BITBANG);
			device.write(value);
			device.close();
			// Success reports status 4. A NumberFormatException keeps the previous status, and any
			// other exception gives 1.
			state = 4;
		}
		catch (NumberFormatException nfeResource)
		{
		}
		catch (FTD2XXException ftdieResource)
		{
			closeAfterFailure();
			state = 1;
		}
		catch (Exception ftdieResource)
		{
			closeAfterFailure();
			state = 1;
		}
		StartPoint.started = false;
		setState(state);
		updateControls();
	}
	
	/** Closes the handle after a failed step, so the next open of the board can succeed. */
	private void closeAfterFailure()
	{
		try
		{
			device.close();
		}
		catch (Exception _ex) { }
	}

	@Override
	public final int saveHost()
	{
		return 0;
	}

	@Override
	public final void savePort()
	{
	}

	@Override
	public final void refreshDeviceList()
	{
		// The combo is emptied before waiting for the busy flag.
		StartPoint.mainFrame.serialCombo.removeAllItems();
		while (!StartPoint.claimStarted())
		{
			try
			{
				Thread.sleep(10L);
			}
			catch (InterruptedException _ex) { }
		}
		try
		{
			// Lists boards that match a fixed description string, skipping serials already in
			// openDevices. Each entry uses the "Device <serial>" form that selectDevice and
			// connect split apart.
			descriptionMatches = FTDevice.getDevicesByDescription("FT245R USB FIFO");
			for (int i = 0; i < descriptionMatches.size(); i++)
			{
				FTDevice foundDevice = (FTDevice) descriptionMatches.get(i);
				String deviceSerial = foundDevice.getDevSerialNumber();
				if (!StartPoint.mainFrame.openDevices.contains(deviceSerial))
				{
					StartPoint.mainFrame.serialCombo.addItem("Device " + deviceSerial);
				}
			}
		}
		catch (IOException _ex) { }
		// An IOException during the scan leaves the entries added so far.
		StartPoint.started = false;
	}

	@Override
	public final void onClose()
	{
	}

	@Override
	public final void selectDevice()
	{
		// Same parsing as connect: the token after the first space is the serial.
		serial = StartPoint.mainFrame.serialCombo.getSelectedItem().toString().split(" ")[1];
	}
}
