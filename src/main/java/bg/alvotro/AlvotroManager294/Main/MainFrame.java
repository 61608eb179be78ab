/*
 * The main window and every Swing widget the drivers and listeners share. initComponents builds
 * the menus (File, Devices, Mode, Settings, Update), the device list, the connection panel whose
 * widgets each driver places and shows in its updateControls, the sixteen relay rows and the
 * status line.
 */
package bg.alvotro.AlvotroManager294.Main;

import bg.alvotro.AlvotroManager294.Main.constants.AppConstants;
import bg.alvotro.AlvotroManager294.Main.storage.DrmFiles;

import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Timer;

import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

/**
 * Holds the window's widgets as public fields so that drivers, listeners and the poll task can
 * reach them through StartPoint.mainFrame. initComponents must run before any of those readers
 * touch a widget, because until then the widget fields and the elements of the row arrays are
 * null.
 */
public final class MainFrame {

   public JFrame window;
   public JPanel panel;
   public JMenuBar menuBar;
   public JMenu addMenu;
   public JRadioButtonMenuItem onItem, offItem;
   public JCheckBoxMenuItem startupItem, trayItem, logItem, soundItem, beepItem;
   public JList deviceList;
   /**
    * Parallel to devices: element i is the list text for devices.get(i). addDevice and
    * removeDevice change both lists at the same index, so that list selection indexes can be used
    * directly on devices.
    */
   public DefaultListModel deviceNames = new DefaultListModel();
   public ArrayList devices = new ArrayList();
   public ArrayList openDevices = new ArrayList();
   public JTextField nameField, hostField, addressField, protocolField, portField, extraField;
   public JPasswordField passwordField;
   public JLabel idLabel, headerLabel, deviceLabel, addressLabel, row2Label, protocolLabel, baudLabel, passwordLabel, extraLabel;
   public JLabel serialLabel1, serialLabel2, serialLabel3, statusLabel;
   public JComboBox deviceCombo, serialCombo, portCombo, baudCombo, libraryCombo;
   /** Every widget a driver may show in the connection panel; a new selection hides them all. */
   public JComponent[] connectionWidgets;
   public JButton toggleButton, refreshButton, applyButton, resetButton;
   /**
    * Sixteen relay rows; row i is labelled as relay i + 1, and the other row arrays use the same
    * index.
    */
   public JButton[] relayButtons = new JButton[16];
   public JButton[] editButtons = new JButton[16];
   public JButton[] cancelButtons = new JButton[16];
   public JButton[] clearButtons = new JButton[16];
   public JCheckBox[] selectBoxes = new JCheckBox[16];
   /**
    * The true flag makes this timer a daemon, so it never keeps the JVM running by itself.
    * pollPeriod is in milliseconds and PollTask compares it with its count of 10 ms ticks, so 300
    * means a relay read on every 30th tick.
    */
   public Timer pollTimer = new Timer(true);
   public int pollPeriod = 300;
   public TrayIcon trayIcon;
   public JFileChooser fileChooser;

   public void initComponents() {
      window = new JFrame("Acme Relay Manager");
      window.setIconImage(Toolkit.getDefaultToolkit().getImage(getClass().getResource("/src/Images/DRM_VerySmallIcon.png")));
      // With the default close turned off, windowClosing alone decides: it hides the window when
      // Minimize to tray is checked and otherwise exits the process.
      window.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
      window.addWindowListener(new WindowAdapter() {
         @Override
         public void windowClosing(WindowEvent event) {
            // trayItem is only built later, in buildMenus, but it exists before any window event
            // can arrive.
            if(trayItem.isSelected()) {
               window.setVisible(false);
            } else {
               System.exit(0);
            }
         }
      });
      // trayIcon stays null where the platform has no system tray.
      if(SystemTray.isSupported()) {
         trayIcon = new TrayIcon(window.getIconImage(), "Acme Relay Manager");
      }
      fileChooser = new JFileChooser();
      // Menus are added in a fixed order: File 0, Devices 1, Mode 2, Settings 3, Update 4.
      // Messages.reset looks up the Update menu by index 4, so reordering them changes which menu
      // it relabels.
      buildMenus();

      // A null layout manager places nothing by itself, so every child needs setBounds to appear.
      panel = new JPanel(null);
      deviceList = new JList(deviceNames);
      // Single selection lets every handler work on the one index that getSelectedIndex returns.
      deviceList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
      JScrollPane listPane = new JScrollPane(deviceList);
      listPane.setBounds(5, 5, 200, 480);
      panel.add(listPane);

      JPanel connection = new JPanel(null);
      connection.setBounds(210, 5, 400, 110);
      panel.add(connection);
      JLabel nameLabel = new JLabel("Name");
      nameLabel.setBounds(5, 5, 90, 20);
      connection.add(nameLabel);
      nameField = new JTextField();
      nameField.setBounds(95, 5, 290, 20);
      connection.add(nameField);
      hostField = new JTextField();
      addressField = new JTextField();
      protocolField = new JTextField();
      portField = new JTextField();
      extraField = new JTextField();
      passwordField = new JPasswordField();
      idLabel = new JLabel();
      headerLabel = new JLabel();
      deviceLabel = new JLabel();
      addressLabel = new JLabel();
      row2Label = new JLabel();
      protocolLabel = new JLabel();
      baudLabel = new JLabel();
      passwordLabel = new JLabel();
      extraLabel = new JLabel();
      serialLabel1 = new JLabel();
      serialLabel2 = new JLabel();
      serialLabel3 = new JLabel();
      deviceCombo = new JComboBox();
      serialCombo = new JComboBox();
      portCombo = new JComboBox();
      baudCombo = new JComboBox(AppConstants.baudRates);
      libraryCombo = new JComboBox();
      // These widgets get no bounds here; each driver places and shows the ones it needs in
      // updateControls. nameField and the three buttons are left out of the array, so they stay
      // visible for every device.
      connectionWidgets = new JComponent[]{hostField, addressField, protocolField, portField, extraField, passwordField, idLabel, headerLabel, deviceLabel, addressLabel, row2Label, protocolLabel, baudLabel, passwordLabel, extraLabel, serialLabel1, serialLabel2, serialLabel3, deviceCombo, serialCombo, portCombo, baudCombo, libraryCombo};
      // Everything starts hidden and is added once, so a driver only changes visibility and
      // bounds.
      for(JComponent widget : connectionWidgets) {
         widget.setVisible(false);
         connection.add(widget);
      }
      toggleButton = new JButton("Open");
      toggleButton.setBounds(5, 82, 90, 22);
      toggleButton.addActionListener(event -> toggleDevice());
      refreshButton = new JButton("Refresh");
      refreshButton.setBounds(100, 82, 90, 22);
      refreshButton.addActionListener(event -> selectedDevice().refreshDeviceList());
      applyButton = new JButton("Apply");
      applyButton.setBounds(195, 82, 90, 22);
      applyButton.addActionListener(event -> selectedDevice().saveSettings());
      connection.add(toggleButton);
      connection.add(refreshButton);
      connection.add(applyButton);

      for(int i = 0; i < 16; ++i) {
         // The y position grows by 22 per row: row 0 sits at y 120 and row 15 at 450, ending at
         // 470, just above the Reset button at 475.
         int row = 120 + i * 22;
         relayButtons[i] = new JButton("Relay " + (i + 1));
         relayButtons[i].setBounds(210, row, 190, 20);
         editButtons[i] = new JButton("Edit");
         editButtons[i].setBounds(405, row, 85, 20);
         cancelButtons[i] = new JButton("Cancel");
         // Cancel has the same bounds as Edit; editRow and showRows keep at most one of the two
         // visible.
         cancelButtons[i].setBounds(405, row, 85, 20);
         cancelButtons[i].setVisible(false);
         selectBoxes[i] = new JCheckBox();
         selectBoxes[i].setBounds(490, row, 25, 20);
         clearButtons[i] = new JButton("Clear");
         clearButtons[i].setBounds(520, row, 85, 20);
         // A per-iteration copy of i, because the lambdas may only capture an effectively final
         // variable.
         int index = i;
         editButtons[i].addActionListener(event -> editRow(index, true));
         cancelButtons[i].addActionListener(event -> editRow(index, false));
         for(JComponent widget : new JComponent[]{relayButtons[i], editButtons[i], cancelButtons[i], selectBoxes[i], clearButtons[i]}) {
            panel.add(widget);
         }
      }
      // No device is selected yet, so all sixteen rows start hidden.
      showRows(0);
      resetButton = new JButton("Reset");
      resetButton.setBounds(500, 475, 90, 22);
      resetButton.addActionListener(new RelayPanelResetListener());
      panel.add(resetButton);
      statusLabel = new JLabel(" ");
      // A JLabel is not opaque by default and would not paint the background colour that
      // Messages.setStatusLine sets.
      statusLabel.setOpaque(true);
      statusLabel.setBounds(5, 500, 600, 22);
      panel.add(statusLabel);

      window.setContentPane(panel);
      window.setSize(630, 590);
      window.setLocationRelativeTo(null);
      panel.setVisible(false);
   }

   private void buildMenus() {
      menuBar = new JMenuBar();
      JMenu fileMenu = new JMenu("File");
      // A cancelled dialog does nothing; an approved one passes the chosen path on, and Save works
      // the same way.
      fileMenu.add(item("Open", event -> {
         if(fileChooser.showOpenDialog(window) == JFileChooser.APPROVE_OPTION) {
            openProject(fileChooser.getSelectedFile().getPath());
         }
      }));
      fileMenu.add(item("Save", event -> {
         if(fileChooser.showSaveDialog(window) == JFileChooser.APPROVE_OPTION) {
            saveProject(fileChooser.getSelectedFile().getPath());
         }
      }));
      menuBar.add(fileMenu);

      JMenu devicesMenu = new JMenu("Devices");
      addMenu = new JMenu("Add");
      addMenu.addMenuListener(new MenuListener() {
         @Override
         public void menuSelected(MenuEvent event) {
            // The items are rebuilt each time the menu opens, so a catalogue replaced by
            // updateCatalogue shows up without a restart.
            addMenu.removeAll();
            for(Object config : StartPoint.devices) {
               // Each item captures its own catalogue record; addDevice copies it before use.
               addMenu.add(item(((RelayConfig)config).name, action -> addDevice((RelayConfig)config)));
            }
         }

         @Override
         public void menuDeselected(MenuEvent event) {
         }

         @Override
         public void menuCanceled(MenuEvent event) {
         }
      });
      devicesMenu.add(addMenu);
      devicesMenu.add(item("Remove", event -> {
         if(deviceList.getSelectedIndex() >= 0) {
            removeDevice(deviceList.getSelectedIndex());
         } else {
            // Message 6 is shown when the list is empty, and message 5 when it has entries but
            // none is selected.
            error(deviceNames.isEmpty() ? 6 : 5);
         }
      }));
      menuBar.add(devicesMenu);

      JMenu modeMenu = new JMenu("Mode");
      onItem = new JRadioButtonMenuItem("On");
      offItem = new JRadioButtonMenuItem("Off");
      ButtonGroup modes = new ButtonGroup();
      modes.add(onItem);
      modes.add(offItem);
      onItem.addActionListener(event -> {
         // Mode 207 makes Messages.show open dialogs, while mode 0 sends the same text to the
         // status line. Either choice is also kept in the settings and saved at once.
         Messages.setMode(207);
         StartPoint.settings.onMode = true;
         saveSettings();
      });
      offItem.addActionListener(event -> {
         Messages.setMode(0);
         StartPoint.settings.onMode = false;
         saveSettings();
      });
      modeMenu.add(onItem);
      modeMenu.add(offItem);
      menuBar.add(modeMenu);

      JMenu settingsMenu = new JMenu("Settings");
      startupItem = new JCheckBoxMenuItem("Start with system");
      startupItem.addActionListener(event -> {
         // Only an os.name beginning with "Windows" can use this setting; elsewhere the box is
         // unchecked again and message 23 is shown.
         if(!System.getProperty("os.name").startsWith("Windows")) {
            startupItem.setSelected(false);
            error(23);
         } else if(startupItem.isSelected()) {
            // The value under the per-user Run key starts javaw -jar with the absolute path of the
            // jar or folder this class was loaded from. Unchecking the box deletes that same value
            // name.
            WindowsRegistry.writeReg("HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Run", "DRMsoftware_2.94", "javaw -jar \"" + new File(StartPoint.class.getProtectionDomain().getCodeSource().getLocation().getPath()).getAbsolutePath() + "\"");
         } else {
            WindowsRegistry.deleteReg("HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Run", "DRMsoftware_2.94");
         }
      });
      trayItem = new JCheckBoxMenuItem("Minimize to tray");
      trayItem.addActionListener(event -> {
         // Each Settings check box copies its state into StartPoint.settings and saves the
         // settings at once.
         StartPoint.settings.trayOption = trayItem.isSelected();
         saveSettings();
      });
      logItem = new JCheckBoxMenuItem("Log");
      logItem.addActionListener(event -> {
         StartPoint.settings.logOption = logItem.isSelected();
         saveSettings();
      });
      soundItem = new JCheckBoxMenuItem("Sound");
      soundItem.addActionListener(event -> {
         StartPoint.settings.soundOption = soundItem.isSelected();
         saveSettings();
      });
      beepItem = new JCheckBoxMenuItem("Beep");
      beepItem.addActionListener(event -> {
         StartPoint.settings.beepOption = beepItem.isSelected();
         saveSettings();
      });
      for(JMenuItem setting : new JMenuItem[]{startupItem, trayItem, logItem, soundItem, beepItem}) {
         settingsMenu.add(setting);
      }
      menuBar.add(settingsMenu);

      JMenu updateMenu = new JMenu("Update");
      updateMenu.add(item("Update device list", event -> updateCatalogue()));
      menuBar.add(updateMenu);
      window.setJMenuBar(menuBar);
   }

   private static JMenuItem item(String text, java.awt.event.ActionListener listener) {
      JMenuItem item = new JMenuItem(text);
      item.addActionListener(listener);
      return item;
   }

   /**
    * Row index of AppConstants.errorMessages holds the text in [0] and the title in [1]. Only
    * indexes 10 and 11 use the information icon. Since this goes through Messages.show, with the
    * mode off the text lands on the status line instead.
    */
   private static void error(int index) {
      Messages.show(AppConstants.errorMessages[index][0], AppConstants.errorMessages[index][1], index >= 10 && index <= 11 ? JOptionPane.INFORMATION_MESSAGE : JOptionPane.ERROR_MESSAGE);
   }

   private RelayDevice selectedDevice() {
      // The caller must have a selection; with none, the index is -1 and ArrayList.get throws.
      return (RelayDevice)devices.get(deviceList.getSelectedIndex());
   }

   private void saveSettings() {
      // A failed save is reported as message 20 rather than thrown, so the calling action carries
      // on.
      try {
         DrmFiles.saveSettings();
      } catch (Exception e) {
         error(20);
      }
   }

   private void editRow(int relay, boolean editing) {
      // Editing hides Edit, shows Cancel and ticks the row's box; leaving edit mode does the
      // reverse.
      editButtons[relay].setVisible(!editing);
      cancelButtons[relay].setVisible(editing);
      selectBoxes[relay].setSelected(editing);
   }

   /** Shows the relay rows 0..count-1 and hides the others. */
   public void showRows(int count) {
      for(int i = 0; i < 16; ++i) {
         // For example, count 8 shows rows 0 to 7. Every Cancel button is hidden here, but a box's
         // ticked state is kept.
         relayButtons[i].setVisible(i < count);
         editButtons[i].setVisible(i < count);
         cancelButtons[i].setVisible(false);
         selectBoxes[i].setVisible(i < count);
         clearButtons[i].setVisible(i < count);
      }
   }

   /** Open closes an open device, or takes the panel's settings and opens a closed one. */
   public void toggleDevice() {
      if(deviceList.getSelectedIndex() < 0) {
         error(5);
         return;
      }
      RelayDevice device = selectedDevice();
      // States 0, 1 and 4 are the ones the device timer treats as open or still retrying, so Open
      // closes the device and stores the state that disconnect returns.
      if(device.state == 0 || device.state == 1 || device.state == 4) {
         device.setState(device.disconnect());
      } else {
         // The panel's values must reach the device before validate checks them. If validate gives
         // anything but "ok", message 24 is shown and the state is left unchanged.
         device.selectDevice();
         device.saveHost();
         device.savePort();
         if(!device.validate().equals("ok")) {
            error(24);
            return;
         }
         // connect returns the new state; a result of 1 makes the device's timer retry through
         // ConnectionWatcher once a second.
         device.setState(device.connect());
      }
      // The panel is refreshed after either branch so that its widgets match the new state.
      device.updateControls();
   }

   /** Adds a device of the catalogue entry's kind to the list and selects it; null past 32. */
   public RelayDevice addDevice(RelayConfig config) {
      // At most 32 devices are allowed: the 33rd attempt shows message 0 and returns null, so
      // callers must handle null.
      if(devices.size() >= 32) {
         error(0);
         return null;
      }
      try {
         RelayConfig entry = config.copy();
         // The driver class is named by the package plus entry.kind (kind K gives
         // bg.alvotro.AlvotroManager294.Main.K). It needs a public constructor taking a
         // RelayConfig and must extend RelayDevice.
         RelayDevice device = (RelayDevice)Class.forName(getClass().getPackageName() + "." + entry.kind).getConstructor(RelayConfig.class).newInstance(entry);
         device.entry = entry;
         device.name = entry.name;
         devices.add(device);
         deviceNames.addElement(device.name);
         // The new device is always last, at index size - 1, and becomes the selection.
         deviceList.setSelectedIndex(devices.size() - 1);
         return device;
      } catch (ReflectiveOperationException e) {
         // Any reflective failure is rethrown unchecked: an unknown class, a missing constructor,
         // or a constructor that throws (wrapped as InvocationTargetException).
         throw new IllegalArgumentException("No driver for " + config.kind, e);
      }
   }

   public void removeDevice(int index) {
      RelayDevice device = (RelayDevice)devices.get(index);
      // The device's 10 ms task is stopped first, so it cannot tick against a device that is being
      // removed.
      device.timer.cancel();
      if(device.state == 0 || device.state == 1 || device.state == 4) {
         // The returned state is ignored because the device is discarded.
         device.disconnect();
      }
      // The selection is cleared before the lists shrink, so no listener reads an index that is
      // about to vanish. DeviceSelectionListener returns early on -1.
      deviceList.clearSelection();
      devices.remove(index);
      deviceNames.remove(index);
      showRows(0);
   }

   public void openProject(String path) {
      int message;
      try {
         // Message 10 is shown when the file has entries and 13 when it has none. The path and
         // title are only updated when the count succeeds; a missing file gives message 8 and any
         // other failure gives 9.
         message = DrmFiles.count(path) > 0 ? 10 : 13;
         StartPoint.settings.filePath = path;
         window.setTitle(path + " - Acme Relay Manager");
         saveSettings();
      } catch (FileNotFoundException e) {
         message = 8;
      } catch (Exception e) {
         message = 9;
      }
      error(message);
   }

   public void saveProject(String path) {
      try {
         DrmFiles.save(path);
         // Even when saveSettings fails and shows message 20, message 11 still follows, because
         // saveSettings catches its own error.
         StartPoint.settings.filePath = path;
         window.setTitle(path + " - Acme Relay Manager");
         saveSettings();
         error(11);
      } catch (Exception e) {
         // Any failure in DrmFiles.save leaves the path, the title and the settings unchanged.
         error(12);
      }
   }

   /** Downloads the remote catalogue into DRM_Devices/Devices.xml in the user's home and loads it. */
   public void updateCatalogue() {
      // The catalogue goes to DRM_Devices/Devices.xml in the user's home. mkdirs creates the
      // folder on first use, and REPLACE_EXISTING overwrites an earlier download.
      File target = new File(System.getProperty("user.home") + File.separator + "DRM_Devices" + File.separator + "Devices.xml");
      try {
         target.getParentFile().mkdirs();
         URLConnection connection = new java.net.URL(UpdateChecker.feedUrl).openConnection();
         // The 5 s connect and read limits turn an unreachable server into message 9 rather than a
         // stalled menu action.
         connection.setConnectTimeout(5000);
         connection.setReadTimeout(5000);
         try (InputStream input = connection.getInputStream()) {
            Files.copy(input, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
         }
      } catch (Exception e) {
         error(9);
         return;
      }
      // Source 1 reads the downloaded file. The string "null" means it could not be parsed, while
      // "none" (no version attribute) is still accepted.
      String version = StartPoint.messages.load(target.getPath(), 1);
      if(version.equals("null")) {
         error(9);
         return;
      }
      // store replaces StartPoint.devices only if every entry parses; otherwise the old catalogue
      // stays in use.
      StartPoint.messages.store(target.getPath(), 1);
      StartPoint.localVersion = version;
      // The empty suffix puts the Update menu back to its plain text and normal colour.
      Messages.reset("");
   }
}
