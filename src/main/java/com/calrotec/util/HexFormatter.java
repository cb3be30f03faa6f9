package com.calrotec.util;

import java.text.ParseException;

import javax.swing.JFormattedTextField;

/**
 * Formatter of hex text fields: the value is an Integer, shown as upper-case hex zero-padded to
 * the given number of digits, with no prefix. Input is read in either case and may be shorter.
 */
public class HexFormatter extends JFormattedTextField.AbstractFormatter
{
  private final int digits;

  /**
   * A byte: two digits.
   */
  public HexFormatter()
  {
    this(2);
  }

  public HexFormatter(int digits)
  {
    this.digits = digits;
  }

  public Object stringToValue(String text) throws ParseException
  {
    try {
      if (!text.trim().matches("[0-9A-Fa-f]+")) {
        throw new NumberFormatException(text);
      }
      return Integer.valueOf(text.trim(), 16);
    } catch (NumberFormatException e) {
      throw new ParseException("Not a hex value: " + text, 0);
    }
  }

  public String valueToString(Object value) throws ParseException
  {
    if (value == null) {
      return "";
    }
    return Utils.toHexString(((Integer) value).intValue(), digits, false);
  }
}
