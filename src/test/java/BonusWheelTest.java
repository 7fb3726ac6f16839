import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class BonusWheelTest {
  @Test
  public void bonusWheelCostsFiveCoinsAndPays() throws Exception {
    Main game = Phone.newGame(1);
    GameScene board = (GameScene) Phone.board();
    Sprite player = Phone.player();
    synchronized (game) {
      // onto the trigger that leads to the second sublevel, where the bonus tile is
      player.posX = 8 * 65536;
      board.collectedCoins = 4; // and three more on the way to the bonus tile
    }
    Phone.waitFor("the warp", () -> player.posY > 12 * 65536 && player.state == 0);
    Phone.hold(Canvas.KEY_NUM6);
    Phone.waitFor("the bonus wheel", () -> player.state == 22);
    Phone.release(Canvas.KEY_NUM6);
    assertEquals(0, Phone.get(board, "bonusState"));

    int score = game.score;
    // With this seed the spin wins 40.
    Main.randomSeedA = seedFor40Points();
    Phone.sendKey(Canvas.KEY_NUM5);
    // The spin costs 5 coins: 4 + 3 on the way = 7, less 5 leaves 2.
    assertEquals(2, board.collectedCoins);
    Phone.waitFor("the reels", () -> ((Integer) Phone.get(board, "bonusState")) == 1);
    assertEquals(score + 40, game.score);

    Phone.sendKey(Canvas.KEY_NUM4);
    assertEquals(1, Phone.get(board, "bonusState"));
    Phone.sendKey(Canvas.KEY_NUM5);
    Phone.waitFor("the level", () -> player.state == 0);
  }

  /** A seed of the game's random numbers whose spin (three speeds, then the roll) wins 40. */
  private static int seedFor40Points() {
    for (int seed = 1;; seed++) {
      Main.randomSeedA = seed;
      Main.random();
      Main.random();
      Main.random();
      // After three speeds, a roll below 49 of 1000 is the 40-point result.
      if (Main.random() % 1000 < 49)
        return seed;
    }
  }
}
