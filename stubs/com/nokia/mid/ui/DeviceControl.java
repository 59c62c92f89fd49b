/*
 * Stand-in for the Nokia UI API's DeviceControl: the phone's vibrator is a device that the
 * emulator does not have, so a vibration request does nothing here.
 */
package com.nokia.mid.ui;

public class DeviceControl {
  private DeviceControl() {
  }

  /**
   * No range check is made here, unlike Nokia's version, which throws IllegalArgumentException.
   */
  public static void startVibra(int frequency, long duration) {
  }
}
