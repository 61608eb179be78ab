/*
 * Talks to a networked relay board by sending one short request per operation over TCP or UDP and
 * reading a fixed-size reply. sendRequest carries every exchange with 5 s timeouts and returns
 * null on any failure. connect, readRelays, writeRelays and connectWaiting (unless status is 2)
 * report that null as status 1. Relays map onto two data bytes, eight per byte, and each bit
 * number comes from the configured pin name. Host, port and protocol start from RelayConfig and
 * can be changed from the panel fields through saveHost, savePort and saveSettings.
 */
package bg.alvotro.AlvotroManager294.Main;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Timer;

public final class NetworkRelayDevice extends RelayDevice
{
	private RelayConfig config = new RelayConfig();

	public NetworkRelayDevice(RelayConfig config)
	{
		this.config = config;
		// Throws NumberFormatException if the count is not an integer; the port stays a string and
		// is parsed only when used.
		relayCount = Integer.parseInt(this.config.relayCount);
		states = new int[relayCount];
		labels = new String[relayCount];
		prevStates = new int[relayCount];
		relayTimes = new int[relayCount][5];
		host = this.config.host;
		protocol = this.config.protocol;
		port = this.config.port;
		model = this.config.model;
		for (int i = 0; i < relayCount; i++)
		{
			labels[i] = "Relay " + (i + 1);
		}
		relayEnabled = new boolean[relayCount];
		for (int i = 0; i < relayCount; i++)
		{
			relayEnabled[i] = true;
		}
		owner = this.config.owner;
		tag = this.config.tag;
		description = this.config.description;
		name = this.config.name;
		inputPoller = new InputPoller(this, relayCount);
		outputPoller = new OutputPoller(this, relayCount);
		connectionWatcher = new ConnectionWatcher(this);
		pollTask = new PollTask(this, relayCount);
		outputModel = new RelayOutputModel(this, relayCount);
		timer = new Timer();
		// The inherited timerTask runs from construction on, every 10 ms.
		timer.scheduleAtFixedRate(timerTask, 0, 10);
	}

	/**
	 * Any exception, such as a bad port string, a connect or read timeout, or a short TCP reply,
	 * yields null instead of data.
	 */
	private static byte[] sendRequest(String protocol, String host, String port, byte[] message, int receiveSize)
	{
		byte[] receivedData = new byte[receiveSize];
		try
		{
			if (protocol.equalsIgnoreCase("tcp"))
			{
				// The socket is closed on every path, a timeout included.
				try (Socket clientTCP = new Socket())
				{
					// Allows 5 s to connect, then 5 s for each read.
					clientTCP.connect(new InetSocketAddress(host, Integer.parseInt(port)), 5000);
					clientTCP.setSoTimeout(5000);
					DataOutputStream writerTCP = new DataOutputStream(clientTCP.getOutputStream());
					DataInputStream readerTCP = new DataInputStream(clientTCP.getInputStream());
					writerTCP.write(message);
					writerTCP.flush();
					// readFully blocks until exactly receiveSize bytes arrive, or the timeout ends
					// it with an exception.
					readerTCP.readFully(receivedData, 0, receivedData.length);
				}
			}
			else
			{
				try (DatagramSocket clientUDP = new DatagramSocket())
				{
					InetAddress address = InetAddress.getByName(host);
					byte[] receive = new byte[receiveSize];
					clientUDP.setSoTimeout(5000);
					clientUDP.send(new DatagramPacket(message, message.length, address, Integer.parseInt(port)));
					// Only one datagram is read. A shorter reply leaves the remaining bytes 0, and
					// a longer one is cut to receiveSize.
					clientUDP.receive(new DatagramPacket(receive, receive.length));
					receivedData = receive;
				}
			}
		}
		catch (Exception _ex)
		{
			receivedData = null;
		}
		return receivedData;
	}

	/**
	 * Prefers the number in portField. If that text is not an integer, it falls back to the stored
	 * port string, which throws if that is invalid too.
	 */
	private int getPort()
	{
		try
		{
			return Integer.parseInt(StartPoint.mainFrame.portField.getText());
		}
		catch (Exception _ex) { }
		return Integer.parseInt(port);
	}

	@Override
	public final int connect()
	{
		byte[] data;
		// The 2-byte answer to "ask//" is not inspected; any reply at all counts as status 0.
		if ((data = sendRequest(protocol, host, port, "ask//".getBytes(), 2)) == null)
		{
			setState(1);
			updateControls();
			return 1;
		}
		setState(0);
		updateControls();
		return 0;
	}
	
	@Override
	public final int connectWaiting()
	{
		int newStatus;
		byte[] data = sendRequest(protocol, host, port, "ask//".getBytes(), 2);
		// A board at status 2 stays at 2 whatever the probe returns.
		if (state == 2)
		{
			newStatus = 2;
		}
		else
		{
			if (data == null)
			{
				newStatus = 1;
			}
			else
			{
				newStatus = 0;
			}
		}
		setState(newStatus);
		updateControls();
		return newStatus;
	}

	@Override
	public final int disconnect()
	{
		// Sets the field directly, so neither setStatus nor updateControls runs here.
		state = 2;
		return 2;
	}

	@Override
	public final void refreshDeviceList()
	{
	}

	@Override
	public final void onClose()
	{
	}

	@Override
	public final int saveHost()
	{
		// Stores the host field text as it is; saveSettings instead drops anything after a colon.
		host = StartPoint.mainFrame.hostField.getText();
		return 0;
	}
	
	@Override
	public final int[] readRelays()
	{
		int[] relays = new int[relayCount];

		String ask = "ask//";
		try
		{
			String pinCombined;
			byte[] data;
			// No reply gives status 1, for ConnectionWatcher to reconnect, and returns the states
			// already shown.
			data = sendRequest(protocol, host, port, ask.getBytes(), 2);
			if (data == null)
			{
				setState(1);
				updateControls();
				return states;
			}
			int[] portData = new int[2];
			// Bytes are signed, so 0x80 becomes -128 in the int, but bits 0 to 7 test the same.
			portData[0] = data[0];
			portData[1] = data[1];
			int octet;
			for (int i = 0; i < config.outputPins.size(); i++)
			{
				String pinSet = (String) config.outputPins.get(i);
				pinCombined = pinSet.substring(pinSet.indexOf(".") + 1, pinSet.length());
				// Relays 0 to 7 read byte 0 and relays 8 to 15 read byte 1. For example, relay 9
				// with pin "P.1" tests bit 1 of byte 1.
				octet = portData[(i / 8)];
				int pin = Integer.parseInt(pinCombined);
				relays[i] = ((octet & 1L << pin) != 0L ? 1 : 0);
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
			setState(4);
			updateControls();
			return relays;
		}
		catch (Exception _ex) { }
		// After an exception the array is returned as filled so far.
		return relays;
	}

	@Override
	public final void savePort()
	{
		port = StartPoint.mainFrame.portField.getText();
	}

	@Override
	public final void writeRelays(int[] relayStates)
	{
		// Nothing is sent while the board is at status 2.
		if (state == 2)
		{
			return;
		}
		// Request frame: a fixed first byte, two data bytes for relays 0 to 7 and 8 to 15, and two
		// fixed trailing bytes.
		byte[] data = new byte[5];
		data[0] = 120;
		data[1] = 0;
		data[2] = 0;
		data[3] = 47;
		data[4] = 47;
		for (int i = 0; i < config.outputPins.size(); i++)
		{
			// Uses the inherited states array; a '1' in writeInvert flips a relay before it is
			// written.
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
			byte octet = data[(1 + i / 8)];
			// Sets or clears the pin bit in its data byte, and the cast keeps the low eight bits.
			// For example, relay 9 with pin "P.1" and state 1 sets bit 1 of data[2].
			data[(1 + i / 8)] = ((byte) (relayState == 1 ? octet | 1 << pin : octet & (1 << pin ^ 0xFFFFFFFF)));
		}
		byte[] answer;
		// The content of the 3-byte answer is ignored; only whether one arrived decides status 0
		// or 1.
		answer = sendRequest(protocol, host, port, data, 3);
		if (answer == null)
		{
			state = 1;
		}
		else
		{
			state = 0;
		}
		setState(state);
		updateControls();
	}

	@Override
	public final void saveSettings()
	{
		if (!StartPoint.mainFrame.nameField.getText().isEmpty())
		{
			StartPoint.mainFrame.deviceNames.set(
					StartPoint.mainFrame.deviceList.getSelectedIndex(),
					StartPoint.mainFrame.nameField.getText());
			name = StartPoint.mainFrame.nameField.getText();
		}
		if (!StartPoint.mainFrame.hostField.getText().isEmpty())
		{
			// Keeps the part before a colon, so "host:80" gives "host"; the port comes from
			// portField through getPort, not from this text.
			host = StartPoint.mainFrame.hostField.getText().split(":")[0];
			// getPort throws NumberFormatException when both the field and the stored port are
			// non-numeric.
			if (StartPoint.messages.isValidPort(String.valueOf(getPort())))
			{
				port = String.valueOf(getPort());
			}
		}
		if (!StartPoint.mainFrame.protocolField.getText().isEmpty())
		{
			protocol = StartPoint.mainFrame.protocolField.getText();
		}
	}

	@Override
	public final void updateControls()
	{
		// Only the device selected in relaySelector redraws the shared panel.
		if ((StartPoint.mainFrame.deviceList.getSelectedIndex() >= 0)
				&& (equals(StartPoint.mainFrame.devices.get(StartPoint.mainFrame.deviceList.getSelectedIndex()))))
		{
			StartPoint.mainFrame.headerLabel.setBounds(5, 30, 90, 20);
			StartPoint.mainFrame.headerLabel.setText("IP/URL:Port");
			StartPoint.mainFrame.headerLabel.setVisible(true);
			StartPoint.mainFrame.hostField.setBounds(95, 30, 215, 20);
			StartPoint.mainFrame.hostField.setVisible(true);
			StartPoint.mainFrame.hostField.setText(host);
			StartPoint.mainFrame.protocolLabel.setBounds(5, 55, 90, 20);
			StartPoint.mainFrame.protocolLabel
					.setText("Protocol");
			StartPoint.mainFrame.protocolLabel.setVisible(true);
			StartPoint.mainFrame.protocolField.setBounds(95, 55, 290, 20);
			StartPoint.mainFrame.protocolField.setVisible(true);
			StartPoint.mainFrame.protocolField.setText(protocol);
			StartPoint.mainFrame.extraLabel.setVisible(false);
			StartPoint.mainFrame.serialCombo.setVisible(false);
			StartPoint.mainFrame.portField.setBounds(315, 30, 70, 20);
			StartPoint.mainFrame.portField.setVisible(true);
			StartPoint.mainFrame.portField.setText(port);
			// Statuses 0, 1 and 4 lock the host, port and protocol fields and show Close; statuses
			// 2 and 3 unlock them and show Open.
			switch (state)
			{
			case 0:
				StartPoint.mainFrame.hostField.setEnabled(false);
				StartPoint.mainFrame.protocolField.setEnabled(false);
				StartPoint.mainFrame.toggleButton.setText("Close");
				StartPoint.mainFrame.portField.setEnabled(false);
				break;
			case 1:
				StartPoint.mainFrame.hostField.setEnabled(false);
				StartPoint.mainFrame.protocolField.setEnabled(false);
				StartPoint.mainFrame.toggleButton.setText("Close");
				StartPoint.mainFrame.portField.setEnabled(false);
				break;
			case 2:
				StartPoint.mainFrame.hostField.setEnabled(true);
				StartPoint.mainFrame.protocolField.setEnabled(true);
				StartPoint.mainFrame.toggleButton.setText("Open");
				StartPoint.mainFrame.portField.setEnabled(true);
				break;
			case 3:
				StartPoint.mainFrame.hostField.setEnabled(true);
				StartPoint.mainFrame.protocolField.setEnabled(true);
				StartPoint.mainFrame.toggleButton.setText("Open");
				StartPoint.mainFrame.portField.setEnabled(true);
				break;
			case 4:
				StartPoint.mainFrame.hostField.setEnabled(false);
				StartPoint.mainFrame.protocolField.setEnabled(false);
				StartPoint.mainFrame.toggleButton.setText("Close");
				StartPoint.mainFrame.portField.setEnabled(false);
			}
		}
	}

	@Override
	public final String validate()
	{
		try
		{
			// Accepts 1 to 65535; for example, "0", "70000" or "abc" give "Invalid Port" followed
			// by the text.
			int p = Integer.parseInt(port);
			if ((p > 0) && (p <= 65535))
			{
				return "ok";
			}
			return "Invalid Port " + port;
		}
		catch (Exception _ex) { }
		return "Invalid Port " + port;
	}

	@Override
	public final void selectDevice()
	{
	}
}
