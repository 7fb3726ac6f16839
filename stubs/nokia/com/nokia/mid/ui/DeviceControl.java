package com.nokia.mid.ui;

/**
 * Stand-in for the Nokia UI API's DeviceControl, which no package registry serves. The emulator
 * has no lights, so it keeps the last level set.
 */
public class DeviceControl {
  public static int lightLevel;

  /**
   * num is ignored, unlike Nokia's API, where it picks the light.
   */
  public static void setLights(int num, int level) {
    lightLevel = level;
  }
}
