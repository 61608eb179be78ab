/*
 * Checks what the first start shows: the visible main window and its title, the device list, the
 * five menus in order, six items in the add menu with the text of the first, and catalogue version
 * 1.0.
 */
package bg.alvotro.AlvotroManager294.Main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.swing.JMenu;

import org.junit.Test;

public class StartTest {

   @Test
   public void startShowsMainWindowWithDeviceListAndMenus() throws Exception {
      MainFrame frame = App.start();
      assertTrue(frame.window.isVisible());
      assertEquals("Acme Relay Manager", frame.window.getTitle());
      assertTrue(frame.deviceList.isShowing());
      String menus = "";
      for(int i = 0; i < frame.menuBar.getMenuCount(); ++i) {
         menus += frame.menuBar.getMenu(i).getText() + " ";
      }
      assertEquals("File Devices Mode Settings Update ", menus);
      JMenu add = frame.addMenu;
      App.onEdt(() -> {
         add.setSelected(true);
         return null;
      });
      assertEquals(6, add.getItemCount());
      assertEquals("USB FTDI 8 relays", add.getItem(0).getText());
      assertEquals("1.0", StartPoint.localVersion);
   }
}
