package com.siemens.mp.game;

/**
 * Stand-in for the Siemens game API's Light, which no package registry serves. The emulator has no
 * light, so it keeps whether the light is on.
 */
public class Light {
  public static boolean on;

  public static void setLightOn() {
    on = true;
  }

  public static void setLightOff() {
    on = false;
  }
}
