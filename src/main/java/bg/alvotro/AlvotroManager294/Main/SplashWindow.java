/*
 * The window shown while InitTask builds the main frame.
 */
package bg.alvotro.AlvotroManager294.Main;

import java.awt.Toolkit;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JWindow;
import javax.swing.SwingConstants;

/**
 * A borderless window holding one centred label with text and a classpath icon; it sizes itself to
 * 320 by 120 pixels before centring.
 */
public final class SplashWindow extends JWindow {

   public SplashWindow() {
      JLabel label = new JLabel("DRM Software 2.94 - loading...", new ImageIcon(Toolkit.getDefaultToolkit().getImage(getClass().getResource("/src/Images/DRM_VerySmallIcon.png"))), SwingConstants.CENTER);
      getContentPane().add(label);
      setSize(320, 120);
      // setLocationRelativeTo(null) centres using the current size, so it must stay after setSize.
      setLocationRelativeTo(null);
   }
}
