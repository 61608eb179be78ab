/*
 * Opens the tray popup menu when a mouse release is the platform's popup trigger.
 */
package bg.alvotro.AlvotroManager294.Main;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JPopupMenu;

final class TrayPopupListener extends MouseAdapter {

   private final JPopupMenu popupMenu;


   TrayPopupListener(JPopupMenu menu) {
      super();
      this.popupMenu = menu;
   }

   /** X11 reports the popup trigger on press, Windows on release. */
   @Override
   public final void mousePressed(MouseEvent event) {
      this.mouseReleased(event);
   }

   @Override
   public final void mouseReleased(MouseEvent event) {
      if(event.isPopupTrigger()) {
         // The menu opens 110 pixels above the pointer, and is its own invoker because a tray icon
         // is not a Swing component.
         this.popupMenu.setLocation(event.getX(), event.getY() - 110);
         this.popupMenu.setInvoker(this.popupMenu);
         this.popupMenu.setVisible(true);
      }

   }
}
