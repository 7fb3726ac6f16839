package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Stand-in for the Nokia UI API's FullCanvas, which no package registry serves: a Canvas that
 * takes the whole screen. The soft-key codes are the ones MicroEmulator's default phone sends.
 */
public abstract class FullCanvas extends Canvas {
  public static final int KEY_SOFTKEY1 = -6;
  public static final int KEY_SOFTKEY2 = -7;
  public static final int KEY_SOFTKEY3 = -5;

  protected FullCanvas() {
    setFullScreenMode(true);
  }
}
