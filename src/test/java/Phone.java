import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Starts the game in MicroEmulator's headless host, once a test JVM, and drives it through its
 * canvas as the phone does.
 */
public class Phone {
  public static Main start() throws Exception {
    if (Main.instance == null)
      Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "Main"});
    waitFor("the menu", () -> Main.instance != null && Main.instance.screenState == 0 && Main.instance.transition > 1);
    return Main.instance;
  }

  public interface Condition {
    boolean holds() throws Exception;
  }

  public static void waitFor(String what, Condition condition) throws Exception {
    long end = System.currentTimeMillis() + 20000;
    while (!condition.holds()) {
      if (System.currentTimeMillis() > end)
        throw new AssertionError("timed out waiting for " + what);
      Thread.sleep(20);
    }
  }

  public static Canvas canvas() {
    return Main.instance.canvas;
  }

  /** Presses and releases the key of a game action, as the phone's keypad sends it. */
  public static void press(int action) {
    int key = canvas().getKeyCode(action);
    sendKey(key);
  }

  public static void sendKey(int key) {
    Canvas canvas = canvas();
    if (canvas instanceof GameCanvas) {
      ((GameCanvas) canvas).keyPressed(key);
      ((GameCanvas) canvas).keyReleased(key);
    } else {
      Main.instance.keyDown(key);
      Main.instance.keyUp(key);
    }
  }

  /** Paints one frame, as the canvas does, and returns the colour at x, y. */
  public static int pixel(int x, int y) {
    Image image = Image.createImage(Main.instance.width, Main.instance.height);
    Graphics g = image.getGraphics();
    Main.instance.paintGame(g);
    int[] rgb = new int[1];
    image.getRGB(rgb, 0, 1, x, y, 1, 1);
    return rgb[0] & 0xFFFFFF;
  }
}
