/*
 * Shared constants for the flip tool: dialog title, widget widths, button and menu texts,
 * preference keys, communication selectors, timeouts, reply flags, interface type codes, a USB
 * vendor ID, edit-menu rows and an address-range enum. Classes implement the interface to use the
 * names unqualified, as HwbCheckBoxHandler_2 does when it passes T_1SEC, STORE_REPLY and CHECK_ACK
 * to Java2c.execCmd. Several groups reuse the same small integers with different meanings, so a
 * value only makes sense together with the group it came from.
 */
package com.calrotec.flip;

public interface FlipConst {

  // For the common Dialogs window
  public static final String DIALOGS_TITLE = "Calrotec Flip";

  // (Behaviour) sizes of various GUI elements
  public static final int GUI_EXEC_WIDTH = 25;
  public static final int GUI_INFO_WIDTH = 32;
  public static final int GUI_DEVICE_WIDTH = 43;


  public static final String CONNECT_RS232 = "Connect";
  public static final String DISCONNECT = "Disconnect";
  public static final String SYNC = "Sync";
  public static final String CANCEL = "Cancel";
  public static final String OPEN_USB = "Open";
  public static final String CLOSE_USB = "Close";

  // Properties related
  public static final String SELECT_DEVICE_FROM_PREFS = "selectDeviceFromPrefs";

  /**
   * These strings are property key names, not values; renaming one means anything stored under the
   * old key is no longer found.
   */
  public static final String BUFFER_SEARCH_VALUE = "buffer_search_value";
  public static final String BUFFER_SEARCH_ASCII = "buffer_search_ascii";

  public static final String COM_MEDIUM = "communication_medium";
  public static final String CAN_ITFCE = "can_interface";
  public static final String CAN_NODE = "can_node";
  public static final String CAN_CRIS = "can_cris";
  public static final String CAN_BITRATE = "can_bitrate";
  public static final String AUTO_CONNECT = "automatic_connection_on_start";

  public static final String LAST_HEX_FILE = "last_parsed_hex_file";

  // Communication constants
  public static final int RS232_COM = 0;
  public static final int USB_COM = 1;
  public static final int CAN_COM = 2;

  // Communication Timeouts
  public static final int T_500 = 500;
  public static final int T_1SEC = 1000;
  public static final int T_2SEC = 2000;
  public static final int T_3SEC = 3000;
  public static final int T_4SEC = 4000;
  public static final int T_5SEC = 5000;
  public static final int T_10SEC = 10000;
  public static final int T_20SEC = 20000;
  public static final int T_30SEC = 30000;
  public static final int T_40SEC = 40000;

  // Communication - Reply display
  public static final int STORE_REPLY = 1;
  public static final int NO_STORE_REPLY = 0;
  public static final int CHECK_ACK = 1;
  public static final int NO_CHECK_ACK = 0;

  // Any Access constants
  public static final int READ_ONLY = 0x103;
  public static final int READ_AND_VERIFY = 0x104;

  // Menu and Button Items
  public static final String FILE = "File";
  public static final String BUF_EDIT = "Edit...";
  public static final String BUF_OPTIONS = "Options...";
  public static final String LOAD_HEX = "Load HEX File...";
  public static final String LOAD_RECENT_HEX = "Recent HEX Files";
  public static final String SAVE_BUF_AS = "Save Buffer As...";
  public static final String BUF_SAVE_BUF_AS = "BufSaveBufferAs";

  public static final String EDIT = "Edit";
  public static final String MODIFY = "Modify...";
  public static final String GOTO = "Goto...";
  public static final String FILL = "Fill...";
  public static final String RANDOMIZE = "Randomize";
  public static final String FIND = "Find...";
  public static final String COPY = "Copy...";
  public static final String MOVE = "Move...";

  public static final String RESET = "Reset";
  public static final String BUFFER = "Buffer";
  public static final String DEVICE = "Device";
  public static final String SELECT = "Select...";
  public static final String ERASE = "Erase";
  public static final String BLANK_CHECK = "Blank Check";
  public static final String READ = "Read...";
  public static final String PROGRAM = "Program";
  public static final String VERIFY = "Verify...";

  public static final String COMMUNICATION = "Communication";
  public static final String QUIT_DEMO = "Quit Demo Mode";
  public static final String ENTER_DEMO = "Enter Demo Mode";

  public static final String QUIT_DEBUG = "Quit Debug Mode";
  public static final String ENTER_DEBUG = "Enter Debug Mode";

  public static final String EXIT = "Exit";

  // Communication interface types
  public static final int RS232 = 1;
  public static final int USB_PORT = 2;
  public static final int CALROTEC_RS232_CAN = 3;
  public static final int JANZ = 4;
  public static final int VECTOR = 5;
  public static final int IXXAT = 6;
  public static final int PEAK = 7;
  public static final int SYSTEC_USB_CAN = 8;
  public static final int USB_LPC = 9;
  public static final int USB_UART = 10;
  public static final int USB_SPI = 11;

  public static final int HEX386 = 0;
  public static final int HEX86 = 1;

  public static final int CALROTEC_USB_VID = 0x03EB;

  // Rows in edit menu
  public static final String[][] EDIT_CONTROLS
          = {
            {
              "Cut", "control X"
            },
            {
              "Copy", "control C"
            },
            {
              "Paste", "control V"
            },
            {
              null, null
            },
            {
              "Select all", "control A"
            },
            {
              null, null
            },
            {
              "Undo", "control Z"
            },
            {
              "Redo", "control Y"
            }
  };

  /**
   * Being nested in an interface, the enum is implicitly public and static.
   */
  public enum AddressRangeType {
    HEXFILE, WHOLE, USER_DEFINED
  }

} // end interface FlipConst
