package com.garnelix.harmony.hid;

/**
 * HIDConstants define constants associated with the harmony hub HID.
 */
public class HIDConstants {
  /**
   * Every internal HID error report uses this one value, so changing it changes them all.
   */
  public static final int ERROR_HID_CODE =   1; /**< HID internal error reporting code */
}
