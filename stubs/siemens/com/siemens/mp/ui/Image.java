package com.siemens.mp.ui;

import java.io.IOException;

/**
 * Stand-in for the Siemens UI API's Image, which no package registry serves. The emulator does not
 * scale images, so the resource is read as it is.
 */
public class Image {
  public static javax.microedition.lcdui.Image createImageWithoutScaling(String name) throws IOException {
    return javax.microedition.lcdui.Image.createImage(name);
  }
}
