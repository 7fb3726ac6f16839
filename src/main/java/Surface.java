/*
 * Platform services each canvas provides: image loading, backlight control and binding to the
 * game.
 */
import javax.microedition.lcdui.Image;

public interface Surface {
  public abstract Image loadImage(String name);
  public abstract void setLight(int light, int on);
  public abstract void setGame(BaseGameCanvas game);
}
