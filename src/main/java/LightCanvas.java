/*
 * Siemens canvas surface that passes paint, visibility and key events to the bound game, the same
 * way the other canvases do.
 */
import com.siemens.mp.game.Light;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class LightCanvas extends Canvas implements Surface {
  private BaseGameCanvas game;

  @Override
  public Image loadImage(String name) {
    try {
      // Loads the image without the platform's scaling; an IOException gives null.
      return com.siemens.mp.ui.Image.createImageWithoutScaling(name);
    } catch (IOException e) {
      return null;
    }
  }

  @Override
  public void setLight(int light, int on) {
    if (on > 0)
      Light.setLightOn();
    else
      Light.setLightOff();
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
