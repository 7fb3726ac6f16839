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
    // Only the first test in a JVM starts the host; later tests reuse the same game.
    if (Main.instance == null)
      Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "Main"});
    waitFor("the menu", () -> Main.instance != null && Main.instance.screenState == Main.SCREEN_MENU && Main.instance.transition > 1);
    return Main.instance;
  }

  public interface Condition {
    boolean holds() throws Exception;
  }

  public static void waitFor(String what, Condition condition) throws Exception {
    // Each wait may take up to 40 seconds, polled every 20 ms; a condition that already holds
    // returns at once.
    long end = System.currentTimeMillis() + 40000;
    while (!condition.holds()) {
      if (System.currentTimeMillis() > end)
        throw new AssertionError("timed out waiting for " + what);
      Thread.sleep(20);
    }
  }

  /** From the menu, FIRE starts a new game at the given level. */
  public static Main newGame(int level) throws Exception {
    Main game = start();
    waitFor("the menu", () -> game.screenState == Main.SCREEN_MENU);
    int fire = canvas().getKeyCode(Canvas.FIRE);
    // The level is set while FIRE is down and under the game's lock, so it is in place before the
    // release starts the game.
    synchronized (game) {
      hold(fire);
      game.levelIndex = level;
    }
    release(fire);
    waitFor("the level", () -> game.screenState == Main.SCREEN_LEVEL_ACTIVE && game.transition > 0);
    return game;
  }

  public static Object board() throws Exception {
    return get(Main.instance, "board");
  }

  public static Sprite player() throws Exception {
    return (Sprite) get(board(), "player");
  }

  public static Canvas canvas() {
    return Main.instance.canvas;
  }

  /** Presses and releases the key of a game action, as the phone's keypad sends it. */
  public static void press(int action) throws Exception {
    int key = canvas().getKeyCode(action);
    sendKey(key);
  }

  /** Presses a key, holds it for a few frames and lets it go. */
  public static void sendKey(int key) throws Exception {
    hold(key);
    Thread.sleep(150);
    release(key);
  }

  /** A key goes down and up through the canvas, as the phone sends it. */
  public static void hold(int key) {
    // Keys go to the canvas when it is a GameCanvas, else straight to the game.
    if (canvas() instanceof GameCanvas)
      ((GameCanvas) canvas()).keyPressed(key);
    else
      Main.instance.keyDown(key);
  }

  public static void release(int key) {
    if (canvas() instanceof GameCanvas)
      ((GameCanvas) canvas()).keyReleased(key);
    else
      Main.instance.keyUp(key);
  }

  /** A private field of the game's objects, read as the tests need it. */
  public static Object get(Object target, String name) throws Exception {
    // Only fields declared on the object's own class are found, not inherited ones.
    java.lang.reflect.Field field = target.getClass().getDeclaredField(name);
    field.setAccessible(true);
    return field.get(target);
  }

  /** Paints one frame, as the canvas does, and returns the colour at x, y. */
  public static int pixel(int x, int y) {
    // Paints into an offscreen image the size of the screen, not the one shown.
    Image image = Image.createImage(Main.instance.width, Main.instance.height);
    Graphics g = image.getGraphics();
    Main.instance.paintGame(g);
    int[] rgb = new int[1];
    image.getRGB(rgb, 0, 1, x, y, 1, 1);
    // Drops the alpha byte, so colours compare as 0xRRGGBB.
    return rgb[0] & 0xFFFFFF;
  }
}
