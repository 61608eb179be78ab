/*
 * Runs once in the background: after a five-second pause it fetches the remote device-list version
 * into StartPoint.remoteVersion and, when that is usable and sorts above localVersion, turns the
 * fifth menu red with an update notice.
 */
package bg.alvotro.AlvotroManager294.Main;

import java.awt.Color;

final class UpdateChecker extends Thread {
   static final String feedUrl = "http://updates.example/Software/DRM/XML_Feed/Devices.xml";


   @Override
   public final void run() {
      try {
         Thread.sleep(5000L);
      } catch (InterruptedException e) {
      }

      if(!(StartPoint.remoteVersion = StartPoint.messages.load(feedUrl, 3)).equalsIgnoreCase("null") && !StartPoint.remoteVersion.equalsIgnoreCase("none") && StartPoint.remoteVersion.compareToIgnoreCase(StartPoint.localVersion) > 0) {
         StartPoint.mainFrame.menuBar.getMenu(4).setText("Update [New device(s) available!]");
         StartPoint.mainFrame.menuBar.getMenu(4).setForeground(Color.red);
      }

   }
}
