/*
 * Goes through the key setup screen: it picks custom keys, sends the nine keys in order, checks
 * that they are saved and read back by restoreSettings, and then checks that held keys set the
 * simulated directions.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;

public class KeySetupTest {
  /**
   * The game's state value while keys are being set up.
   */
  private static final int KEYSETUP = 31;

  @Test
  public void customKeysAreSavedAndReadBackTheHostsArrowsIncluded() throws Exception {
    Main game = Phone.start();
    game.commandAction(game.keySetupCommand, game.canvas);
    Phone.waitFor("the key setup form", () -> Display.getDisplay(game).getCurrent() instanceof Form);
    game.commandAction(game.customKeysCommand, Display.getDisplay(game).getCurrent());
    assertEquals(KEYSETUP, game.state);

    int up = game.canvas.getKeyCode(Canvas.UP);
    int[] keys = {up, game.canvas.getKeyCode(Canvas.DOWN), game.canvas.getKeyCode(Canvas.LEFT),
        game.canvas.getKeyCode(Canvas.RIGHT), Canvas.KEY_NUM1, Canvas.KEY_NUM3, Canvas.KEY_NUM7,
        Canvas.KEY_NUM9, Canvas.KEY_NUM0};
    // The host's arrow keys have negative codes, which must be saved as well.
    assertTrue(up < 0);
    Phone.sendKey(up);
    // A key already given does not count twice, so the step stays at 1.
    Phone.sendKey(up);
    assertEquals(1, game.keyConfigStep);
    for (int i = 1; i < keys.length; i++)
      Phone.sendKey(keys[i]);
    assertEquals(0, game.state);

    // Under the game's lock, so the run loop does not tick while the settings are read again.
    synchronized (game) {
      game.restoreSettings();
    }
    String[] names = {"keyUp", "keyDown", "keyLeft", "keyRight", "keyUpLeft", "keyUpRight", "keyDownLeft", "keyDownRight", "keyFire"};
    for (int i = 0; i < keys.length; i++)
      assertEquals(names[i], keys[i], Phone.get(game, names[i]));

    KeyState simulated = (KeyState) Phone.get(game, "simulatedKeys");
    // Key 9, saved as down-right, sets both down and right.
    Phone.hold(Canvas.KEY_NUM9);
    assertTrue(simulated.down && simulated.right);
    Phone.release(Canvas.KEY_NUM9);
    Phone.hold(up);
    assertTrue(simulated.up);
    Phone.release(up);
  }
}
