/*
 * Holds application-wide state as public static fields that the other classes read and replace,
 * and contains the entry point. main checks the Java version, shows the splash, hands
 * initialisation to InitTask on the event thread and waits until ready is set. Only then does it
 * install the tray icon with its show, hide and exit menu, initialise Messages and start
 * UpdateChecker.
 */
package bg.alvotro.AlvotroManager294.Main;

import bg.alvotro.AlvotroManager294.Main.settings.Settings;
import bg.alvotro.AlvotroManager294.Main.storage.DrmFiles;
import bg.alvotro.AlvotroManager294.Main.constants.AppConstants;

import java.awt.AWTException;
import java.awt.EventQueue;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.util.ArrayList;

import javax.swing.ImageIcon;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;

public class StartPoint {

   public static MainFrame mainFrame = new MainFrame();
   public static WindowsRegistry registry = new WindowsRegistry();
   public static Messages messages = new Messages();
   public static DrmFiles drmFiles = new DrmFiles();
   public static Settings settings = new Settings();
   public static volatile boolean ready = false;
   public static volatile boolean started;
   public static ArrayList devices;
   public static Thread worker;
   public static String localVersion;
   public static String remoteVersion;
   public static SplashWindow splash;


   /** Takes the shared busy flag in one step: true when it was clear and is now this caller's. */
   static synchronized boolean claimStarted() {
      if(started) {
         return false;
      }
      started = true;
      return true;
   }

   public static void main(String[] args) {
      int messageType;
      try {
         String javaVersion = System.getProperty("java.version");

         double version;
         // The version is the text up to the second dot, so "1.8.0_292" gives 1.8 and "11.0.2"
         // gives 11.0; with fewer than two dots substring throws and the catch skips the check.
         // Type 2 is JOptionPane.WARNING_MESSAGE.
         if((version = Double.parseDouble(javaVersion.substring(0, javaVersion.indexOf('.', javaVersion.indexOf('.') + 1)))) < AppConstants.defaultFactor) {
            String warning = "DRM Software ver.2.94 requires minimum Java version " + AppConstants.defaultFactor + " however current version found is " + version + "!" + "\nPlease update Java otherwise some features may not work!";
            messageType = JOptionPane.WARNING_MESSAGE;
            JOptionPane.showMessageDialog(mainFrame.window, warning, "Warning!", messageType);
         }
      } catch (Exception e) {
         // the version check is best effort only
      }

      splash = new SplashWindow();
      splash.setVisible(true);
      EventQueue.invokeLater(new InitTask());

      // wait until the initialization on the event thread has finished
      while(!ready) {
         try {
            // Sleeping 1 ms per check keeps the wait from spinning at full speed while the event
            // thread works.
            Thread.sleep(1L);
         } catch (InterruptedException e) {
         }
      }

      // Without tray support no tray icon or popup menu is set up.
      if(SystemTray.isSupported()) {
         SystemTray tray = SystemTray.getSystemTray();
         mainFrame.trayIcon.setImageAutoSize(true);
         mainFrame.trayIcon.addActionListener(new TrayToggleListener());

         try {
            // A failure to add the icon is ignored and the menu is still built.
            tray.add(mainFrame.trayIcon);
         } catch (AWTException e) {
         }

         JPopupMenu popupMenu = new JPopupMenu();
         popupMenu.add(new JMenuItem("DRM Software", new ImageIcon(Toolkit.getDefaultToolkit().getImage(messages.getClass().getResource("/src/Images/DRM_VerySmallIcon.png")))));
         // The leading "DRM Software" item gets no listener, so choosing it does nothing.
         popupMenu.addSeparator();
         JMenuItem showItem = new JMenuItem("Show DRM", new ImageIcon(Toolkit.getDefaultToolkit().getImage(messages.getClass().getResource("/src/Images/application_view_xp.png"))));
         popupMenu.add(showItem);
         JMenuItem hideItem = new JMenuItem("Hide DRM", new ImageIcon(Toolkit.getDefaultToolkit().getImage(messages.getClass().getResource("/src/Images/arrow_right.png"))));
         popupMenu.add(hideItem);
         popupMenu.addSeparator();
         JMenuItem exitItem = new JMenuItem("Exit", new ImageIcon(Toolkit.getDefaultToolkit().getImage(messages.getClass().getResource("/src/Images/cross.png"))));
         popupMenu.add(exitItem);
         mainFrame.trayIcon.addMouseListener(new TrayPopupListener(popupMenu));
         hideItem.addActionListener(new HideWindowListener());
         showItem.addActionListener(new ShowWindowListener());
         exitItem.addActionListener(new ExitListener());
      }

      // UpdateChecker compares against localVersion, which InitTask set before ready.
      Messages.init();
      (new UpdateChecker()).start();
   }

   static {
      // Sets the shared fields not set at declaration: started false, an empty device list, an
      // unstarted Thread as worker and an empty localVersion; the RelayConfig built here is not
      // stored.
      new RelayConfig();
      started = false;
      devices = new ArrayList();
      worker = new Thread();
      localVersion = "";
   }
}
