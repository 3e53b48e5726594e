package com.weltevia.utilities;

/**
 * Central logging entry point. Messages are currently discarded.
 */

public class LogUtil
{
  /**
   * Not read by any code shown here.
   */
  final static boolean SHOW_LOGS = true;

  /**
   * Accepts any message, including null, and does nothing with it.
   */
  public static void log(String msg)
  {
  }
}
