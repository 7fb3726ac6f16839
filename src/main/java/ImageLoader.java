/*
 * Image helpers: load asks the surface held in BaseGameCanvas.surface, and resize scales by
 * nearest neighbour, first columns and then rows, copying one-pixel strips through a clip.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ImageLoader {
  public static final Image load(String name) {
    return BaseGameCanvas.surface.loadImage(name);
  }

  public static Image resize(Image image, int w, int h, boolean hratio) {
    int src_w = image.getWidth();
    int src_h = image.getHeight();
    int tmp_h = Math.max(src_h, h);
    
    Image im_x = Image.createImage(w, tmp_h);
    
    int step_x;
    
    // 12-bit step per target pixel: shrinking 10 to 5 wide gives 9011 and picks columns 0,2,4,6,8,
    // while enlarging 5 to 10 gives 2048 and repeats each column twice.
    if (w <= src_w)
      step_x = (((src_w + 1) << 12) - 1) / w;
    else
      step_x = (src_w << 12) / w;
    
    Graphics img_gfx = im_x.getGraphics();
    
    int y_offset = tmp_h - src_h;
    
    for (int i = 0; i < w; i++) {
      int sx = (i * step_x) >> 12;
      img_gfx.setClip(i, 0, 1, tmp_h);
      // Drawing offset by sx under a one-column clip copies source column sx into column i.
      img_gfx.drawImage(image, i - sx, y_offset, Graphics.LEFT | Graphics.TOP);
    }

    Image im_y;
    
    int step_y;
    
    if (h <= src_h)
      step_y = (((src_h + 1) << 12) - 1) / h;
    else
      step_y = (src_h << 12) / h;
    
    for (int i = 0; i < h; i++) {
      int sy = y_offset + ((i * step_y) >> 12);
      
      img_gfx.setClip(0, i, w, 1);
      img_gfx.drawImage(im_x, 0, i - sy, Graphics.LEFT | Graphics.TOP);
    }
    
    // Crops the taller working image down to exactly w by h.
    if (hratio) {
      if (im_x.getWidth() != w || im_x.getHeight() != h) {
        im_y = Image.createImage(w, h);
        im_y.getGraphics().drawImage(im_x, 0, 0, Graphics.LEFT | Graphics.TOP);
        return im_y;
      }
    }
    
    return im_x;
  }
}
