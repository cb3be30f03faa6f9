package com.calrotec.util;

import java.io.File;

/**
 * Static helpers for hex text and file names.
 */
public final class Utils
{
  private Utils()
  {
  }

  /**
   * value in upper-case hex, zero-padded to digits characters, with no prefix. The flag is part
   * of the callers' signature; every caller passes false and it changes nothing.
   */
  public static String toHexString(int value, int digits, boolean flag)
  {
    return String.format("%0" + digits + "X", value);
  }

  /**
   * Checksum of a record given as hex text: the low byte of the two's complement of the sum of
   * its digit pairs taken from the start, a last single digit counting as its own value, as two
   * upper-case digits. For example "0100000055" gives "AA".
   */
  public static String checkSum(String hex)
  {
    int sum = 0;
    for (int i = 0; i < hex.length(); i += 2) {
      sum += Integer.parseInt(hex.substring(i, Math.min(i + 2, hex.length())), 16);
    }
    return toHexString(-sum & 0xFF, 2, false);
  }

  /**
   * The file name's extension without the dot, or null when it has none.
   */
  public static String getExtension(File f)
  {
    String name = f.getName();
    int dot = name.lastIndexOf('.');
    return (dot > 0 && dot < name.length() - 1) ? name.substring(dot + 1) : null;
  }
}
