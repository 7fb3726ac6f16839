/*
 * Checks the screen order, the PNG encoder and the running checksum of the base class on a started
 * game. The screen test holds the game's lock throughout, so the run loop cannot tick and move the
 * screens between the calls and the checks.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class BaseGameCanvasTest {
  @Test
  public void screensFollowInOrder() throws Exception {
    Main game = Phone.start();
    synchronized (game) {
      game.keyDown(game.canvas.getKeyCode(Canvas.FIRE));
      game.keyUp(game.canvas.getKeyCode(Canvas.FIRE));
      assertEquals(Main.SCREEN_LEVEL_SETUP, game.screenState);
      assertEquals(3, game.attempts);
      assertTrue(game.newGame);
      game.advanceScreen();
      assertEquals(Main.SCREEN_LEVEL_ACTIVE, game.screenState);
      game.advanceScreen();
      assertEquals(Main.SCREEN_LEVEL_SETUP, game.screenState);
      assertEquals(1, game.levelIndex);
      assertFalse(game.newGame);

      game.openResult();
      assertEquals(Main.SCREEN_LEVEL_SETUP, game.screenState);
      assertEquals(2, game.attempts);
      assertTrue(game.failed);
      assertTrue(game.newGame);
      // With one attempt left, the next lost attempt brings attempts to 0 and ends the game.
      game.attempts = 1;
      game.openResult();
      assertEquals(Main.SCREEN_GAME_OVER, game.screenState);
      game.advanceScreen();
      assertEquals(Main.SCREEN_MENU, game.screenState);

      game.keyDown(game.canvas.getKeyCode(Canvas.FIRE));
      game.keyUp(game.canvas.getKeyCode(Canvas.FIRE));
      game.advanceScreen();
      // Attempts at 0 makes the active level advance to the win screen instead of the next level.
      game.attempts = 0;
      game.advanceScreen();
      assertEquals(Main.SCREEN_WIN_LEVEL, game.screenState);
      game.advanceScreen();
      assertEquals(Main.SCREEN_GAME_OVER, game.screenState);
      game.advanceScreen();
      assertEquals(Main.SCREEN_MENU, game.screenState);
      assertEquals(0, game.transition);
    }
  }

  @Test
  public void encodesAPngThatThePhoneDecodes() throws Exception {
    Phone.start();
    int w = 200, h = 100;
    short[] pixels = new short[w * h];
    // Alpha F, red 0, green 0, blue F: after scaling, opaque blue, which reads back as 0xFF0000FF.
    pixels[1] = (short) 0xF00F;
    pixels[w * h - 1] = (short) 0xFF00;
    byte[] png = BaseGameCanvas.encodeImage(pixels, w, h);
    Image image = Image.createImage(png, 0, png.length);
    int[] rgb = new int[w * h];
    image.getRGB(rgb, 0, w, 0, 0, w, h);
    // The untouched first pixel is all zeros, so its alpha is 0.
    assertEquals(0, rgb[0] >>> 24);
    assertEquals(0xFF0000FF, rgb[1]);
    assertEquals(0xFFFF0000, rgb[w * h - 1]);
  }

  @Test
  public void checksumIsTheCrc32OfTheBytesWritten() throws Exception {
    Main game = Phone.start();
    game.resetConnection();
    game.writeBytes("1234".getBytes());
    game.writeBytes("56789".getBytes());
    // The standard CRC-32 check value of 123456789, reached over two writes.
    assertEquals(0xCBF43926L, game.checksum());

    // The non-ASCII character gives bytes with the top bit set, which tests the masking of
    // sign-extended bytes against the library CRC.
    byte[] bytes = "1234567A\u00e6Anonymous41000".getBytes("UTF-8");
    java.util.zip.CRC32 crc = new java.util.zip.CRC32();
    crc.update(bytes);
    game.resetConnection();
    game.writeBytes(bytes);
    assertEquals(crc.getValue(), game.checksum());
  }
}
