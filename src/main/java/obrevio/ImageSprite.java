/*
 * Loads one PNG strip of frames stacked vertically, draws a single frame of it by clipping, and
 * tests box overlap using the frame size as one of the boxes.
 */
package obrevio;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ImageSprite {
  short width;
  short height;
  Image image;

  ImageSprite(int width, int height, String path) {
    load(width, height, path);
  }

  void load(int width, int height, String path) {
    try {
      this.width = (short)width;
      this.height = (short)height;
      // The old image is dropped and a collection requested first, so it can be freed before the
      // new one is allocated; if loading fails, image stays null.
      image = null;
      System.gc();
      image = Image.createImage("/obrevio/image/" + path + ".png");
    } catch (Exception e) {
      System.err.println("sprite " + path + " err " + e);
    }
  }

  void draw(Graphics g, int screenX, int screenY, int frame) {
    // screenY is the bottom edge. Frames are stacked vertically, and the clip shows only one.
    // Frame 2 at height 16 shifts the strip up 32 px.
    screenY -= height;
    g.setClip(screenX, screenY, width, height);
    g.drawImage(image, screenX, screenY - frame * height, Graphics.TOP | Graphics.LEFT);
    // Restores the full-screen clip so later drawing is not cut to this frame.
    g.setClip(0, 0, GameCanvas.screenW, GameCanvas.screenH);
  }

  boolean collides(int aX, int aY, int bX, int bY, int bWidth, int bHeight) {
    if (bWidth <= 0 || bHeight <= 0 || width <= 0 || height <= 0) {
      return false;
    } else {
      int aRight = aX + width;
      int aBottom = aY + height;
      int bRight = bWidth + bX;
      int bBottom = bHeight + bY;
      // Holds only when the boxes strictly overlap; boxes that just touch, as a at x 0 with width
      // 16 and b at x 16, do not collide.
      return (bRight < bX || bRight > aX) && (bBottom < bY || bBottom > aY) && (aRight < aX || aRight > bX) && (aBottom < aY || aBottom > bY);
    }
  }
}
