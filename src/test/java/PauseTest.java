/*
 * Pauses a new game through its pause command and checks that the game's time field stays put
 * until a keypad key is pressed, then advances again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class PauseTest {
  @Test
  public void pauseStopsTheGameClockUntilAKeyIsPressed() throws Exception {
    Main game = Phone.newGame(0);
    game.commandAction(game.pauseCommand, game.canvas);
    Thread.sleep(100);
    int time = game.time;
    Thread.sleep(400);
    assertEquals(time, game.time);
    Phone.sendKey(Canvas.KEY_NUM4);
    Phone.waitFor("the clock", () -> game.time > time + 100);
    assertTrue(game.time < time + 1000);
  }
}
