/*
 * Plays a new game through both levels with key 3 held down, resetting the player's lives at each
 * level, and checks the coin and powerup bonuses, the new-best flag and the menu's best-score
 * text, also after restoreSettings reloads it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class PlayTest {
  /**
   * Values of the state field for the end-of-level stages, reached in this order.
   */
  private static final int MESSAGE = 3, COIN_BONUS = 4, SUMMARY = 5;

  @Test
  public void playsBothLevelsToTheWinAndKeepsTheBestScore() throws Exception {
    Main game = Phone.newGame(0);
    GameScene board = (GameScene) Phone.board();
    Phone.player().lives = 3;
    Phone.hold(Canvas.KEY_NUM3);
    Phone.waitFor("the coin message", () -> game.state == MESSAGE);
    int coins = board.collectedCoins;
    int score = game.score;
    assertTrue(coins > 0);
    Phone.waitFor("the coin bonus", () -> game.state == COIN_BONUS);
    // Four points per coin: with 5 coins the score rises by 20.
    assertEquals(score + 4 * coins, game.score);
    Phone.waitFor("level 2", () -> game.screenState == Main.SCREEN_LEVEL_SETUP && game.levelIndex == 1);
    assertEquals(false, game.failed);

    Phone.waitFor("level 2 played", () -> game.screenState == Main.SCREEN_LEVEL_ACTIVE && game.state == 1);
    Phone.player().lives = 3;
    Phone.waitFor("the powerup summary", () -> game.state == SUMMARY);
    Phone.release(Canvas.KEY_NUM3);
    int beforeSummary = game.score;
    assertTrue(board.powerupCount > 0);
    Phone.waitFor("the win", () -> game.screenState == Main.SCREEN_WIN_LEVEL);
    // 500 points per powerup: two powerups add 1000.
    assertEquals(beforeSummary + 500 * board.powerupCount, game.score);
    Phone.waitFor("game over", () -> game.screenState == Main.SCREEN_GAME_OVER && game.transition > 0);
    assertTrue(game.newHighscore);
    Phone.waitFor("the menu", () -> game.screenState == Main.SCREEN_MENU);
    assertEquals("Beste: " + game.score, Phone.get(game, "scoreText"));

    // Locks the game, as Phone.newGame does, while the settings are reloaded.
    synchronized (game) {
      game.restoreSettings();
    }
    assertEquals("Beste: " + game.score, Phone.get(game, "scoreText"));
  }
}
