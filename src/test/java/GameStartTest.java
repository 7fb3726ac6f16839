import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class GameStartTest {
  @Test
  public void startsAtTheMenuAndFireStartsLevelOne() throws Exception {
    Main game = Phone.start();
    // the title image (a flat blue placeholder) is painted at the top of the menu
    assertEquals(0x285AC8, Phone.pixel(game.width / 2, 10));

    Phone.press(Canvas.FIRE);
    Phone.waitFor("the level intro", () -> game.screenState == Main.SCREEN_LEVEL_SETUP);
    assertEquals(0, game.levelIndex);
    // A new game starts on level 0 with three attempts.
    assertEquals(3, game.attempts);
    Phone.waitFor("the level", () -> game.screenState == Main.SCREEN_LEVEL_ACTIVE);
    assertEquals(0, game.levelIndex);
  }
}
