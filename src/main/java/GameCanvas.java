/*
 * Plain MIDP canvas surface. Images load through Image.createImage, with null on any failure, and
 * setLight does nothing. Paint, show/hide and key events go straight to the bound game, so setGame
 * must be called before the canvas is shown.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Surface {
  private BaseGameCanvas game;

  @Override
  public Image loadImage(String name) {
    try {
      return Image.createImage(name);
    } catch (Exception e) {
      return null;
    }
  }

  @Override
  public void setLight(int light, int on) {
  }

  @Override
  public void setGame(BaseGameCanvas game) {
    this.game = game;
  }
  
  @Override
  public void paint(Graphics g) {
    game.paintGame(g);
  }

  @Override
  public void showNotify() {
    game.showGame();
  }

  @Override
  public void hideNotify() {
    game.hideGame();
  }

  @Override
  public void keyPressed(int key) {
    game.keyDown(key);
  }

  @Override
  public void keyReleased(int key) {
    game.keyUp(key);
  }
}
