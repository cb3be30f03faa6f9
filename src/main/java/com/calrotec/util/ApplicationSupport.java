package com.calrotec.util;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * Static support for the application window: launching the main frame, the status area (status
 * message on the left, connection info on the right), and menus registered under the label given
 * at their creation.
 */
public final class ApplicationSupport
{
  private static JFrame mainFrame = null;

  /**
   * Menus and menu items by their creation label. A later item with the same label replaces the
   * earlier one in the registry; both stay in their menus.
   */
  private static final Map<String, JMenu> menus = new HashMap<String, JMenu>();
  private static final Map<String, JMenuItem> menuItems = new HashMap<String, JMenuItem>();
  private static JMenu currentMenu = null;

  private static final JPanel statusArea = new JPanel(new BorderLayout());
  private static final JLabel statusLabel = new JLabel(" ");
  private static final JLabel infoLabel = new JLabel(" ", JLabel.RIGHT);
  // The texts are stored at once, whatever the calling thread; the labels follow on the EDT.
  private static volatile String statusMessage = "";
  private static volatile String info = "";
  private static volatile Color statusColor = null;

  static {
    statusArea.setOpaque(true);
    statusArea.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLoweredBevelBorder(),
                                                            BorderFactory.createEmptyBorder(2, 4, 2, 4)));
    statusArea.add(statusLabel, BorderLayout.CENTER);
    statusArea.add(infoLabel, BorderLayout.EAST);
    statusArea.setMaximumSize(new Dimension(Integer.MAX_VALUE, 24));
  }

  private ApplicationSupport()
  {
  }

  /**
   * Sets up the main frame, centred on the screen. It is shown once the events queued so far have
   * run, so content added right after this call is in place.
   */
  public static void launch(final JFrame frame, String title, int width, int height)
  {
    mainFrame = frame;
    frame.setTitle(title);
    frame.setSize(width, height);
    frame.setLocationRelativeTo(null);
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        frame.setVisible(true);
      }
    });
  }

  public static JComponent getStatusArea()
  {
    return statusArea;
  }

  public static void showStatus(String msg)
  {
    showStatus(msg, UIManager.getColor("Label.foreground"));
  }

  /**
   * Shows msg in the status area with the text colour c.
   */
  public static void showStatus(String msg, Color c)
  {
    statusMessage = msg;
    statusColor = c;
    refresh();
  }

  public static String getStatusMessage()
  {
    return statusMessage;
  }

  public static void showInfo(String msg)
  {
    info = msg;
    refresh();
  }

  public static String getInfo()
  {
    return info;
  }

  public static Color getStatusBackground()
  {
    return statusArea.getBackground();
  }

  /**
   * A null colour gives the default background back.
   */
  public static void setStatusBackground(Color c)
  {
    statusArea.setBackground(c);
  }

  /**
   * The centre of the main frame on the screen, or of the screen before a frame is launched.
   */
  public static Point getDlgCenter()
  {
    Rectangle r = (mainFrame != null) ? mainFrame.getBounds()
                                      : new Rectangle(Toolkit.getDefaultToolkit().getScreenSize());
    return new Point(r.x + r.width / 2, r.y + r.height / 2);
  }

  public static JMenu addMenu(String label, int mnemonic, boolean enabled)
  {
    JMenu menu = new JMenu(label);
    menu.setMnemonic((char) mnemonic);
    menu.setEnabled(enabled);
    menus.put(label, menu);
    return menu;
  }

  /**
   * A menu item with its action command and listener; a lower-case mnemonic stands for its key,
   * and accelKey, unless 0, is pressed with Ctrl.
   */
  public static JMenuItem addMenuItem(String label, ActionListener l, String actionCommand, int mnemonic,
                                      int accelKey, boolean enabled)
  {
    JMenuItem item = new JMenuItem(label);
    item.setActionCommand(actionCommand);
    item.addActionListener(l);
    item.setMnemonic((char) mnemonic);
    if (accelKey != 0) {
      item.setAccelerator(KeyStroke.getKeyStroke(accelKey, InputEvent.CTRL_DOWN_MASK));
    }
    item.setEnabled(enabled);
    menuItems.put(label, item);
    return item;
  }

  public static JMenu getMenu(String label)
  {
    return menus.get(label);
  }

  public static JMenuItem getMenuItem(String label)
  {
    return menuItems.get(label);
  }

  public static void setMenuItemEnabled(String label, boolean b)
  {
    getMenuItem(label).setEnabled(b);
  }

  /**
   * Chooses the menu that dynamicAdd and deleteMenuItems act on.
   */
  public static void setCurrentMenu(String label)
  {
    currentMenu = getMenu(label);
  }

  public static void dynamicAdd(JMenuItem item, ActionListener l)
  {
    item.addActionListener(l);
    currentMenu.add(item);
  }

  /**
   * Removes the item at index, if there is one: the recent-file list can hold an empty entry that
   * has no item, as after Preferences > Clear.
   */
  public static void deleteMenuItems(int index)
  {
    if (index < currentMenu.getItemCount()) {
      currentMenu.remove(index);
    }
  }

  public static void deleteMenuItems()
  {
    currentMenu.removeAll();
  }

  /**
   * An icon button, or a text button showing the action command when there is no icon.
   */
  public static JButton makeToolbarButton(URL icon, String actionCommand, ActionListener l, String toolTip)
  {
    JButton button = (icon != null) ? new JButton(new ImageIcon(icon)) : new JButton(actionCommand);
    button.setActionCommand(actionCommand);
    button.addActionListener(l);
    button.setToolTipText(toolTip);
    return button;
  }

  /**
   * Shows the stored texts: at once on the EDT, else queued there.
   */
  private static void refresh()
  {
    if (!SwingUtilities.isEventDispatchThread()) {
      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          refresh();
        }
      });
      return;
    }
    statusLabel.setForeground(statusColor);
    statusLabel.setText(statusMessage);
    infoLabel.setText(info);
  }
}
