/*
 * Plays a level until the player dies twice: the first death costs one attempt and sets the level
 * up again, and the second, from one attempt left, ends the game and returns to the menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class DeathTest {
  @Test
  public void deathCostsAnAttemptUntilTheGameIsOver() throws Exception {
    Main game = Phone.newGame(0);
    Sprite player = Phone.player();
    walkToTheSpikes(player);
    Phone.waitFor("the retry", () -> game.screenState == Main.SCREEN_LEVEL_SETUP);
    assertTrue(game.failed);
    assertEquals(2, game.attempts);
    Phone.waitFor("the level again", () -> game.screenState == Main.SCREEN_LEVEL_ACTIVE);
    // The retry gives lives back: 0 before the death, 2 after.
    assertEquals(2, player.lives);

    // With one attempt left, the next death reaches 0 attempts and ends the game.
    game.attempts = 1;
    walkToTheSpikes(player);
    Phone.waitFor("game over", () -> game.screenState == Main.SCREEN_GAME_OVER);
    assertEquals(0, game.attempts);
    Phone.waitFor("the menu", () -> game.screenState == Main.SCREEN_MENU);
  }

  /** With no lives left, one hit of the spikes kills, and the dead player falls off the screen. */
  private void walkToTheSpikes(Sprite player) throws Exception {
    player.lives = 0;
    Phone.hold(Canvas.KEY_NUM6);
    Phone.waitFor("death", () -> player.state == -1);
    Phone.release(Canvas.KEY_NUM6);
    Phone.waitFor("the fall", () -> player.state == -2);
  }
}
