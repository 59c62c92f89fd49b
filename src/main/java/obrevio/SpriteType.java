/*
 * Adds to an image the per-type numbers that the game reads through Entity.sprite(), and the gun
 * geometry that decides where shots leave and where barrels are drawn. The static area size is
 * shared by every type and must be set before any inArea or nextPosition call.
 */
package obrevio;

import javax.microedition.lcdui.Graphics;

/**
 * An ImageSprite with what the objects drawn with it share: the guns and base health of a
 * shooter, the speed of anything that moves, and for a shot the cooldown (reload) it gives the
 * gun that fired it and the force with which it hits. Frames are picked by facing, 0..7.
 */
public class SpriteType extends ImageSprite {
  /**
   * The area that every sprite stays in, in pixels. Each level file sets it: 13 by 100 tiles give
   * 208 by 1600.
   */
  static short areaWidth;
  static short areaHeight;

  byte gunCount;
  short baseHealth;
  byte reload;
  byte speed;
  byte force;

  SpriteType(int width, int height, String path, int gunCount, int baseHealth, int reload, int speed, int force) {
    super(width, height, path);
    this.gunCount = (byte)gunCount;
    this.baseHealth = (short)baseHealth;
    this.reload = (byte)reload;
    this.speed = (byte)speed;
    this.force = (byte)force;
  }

  static void setSize(short width, short height) {
    areaWidth = width;
    areaHeight = height;
  }

  /**
   * Guns sit around the sprite's centre, 6 px apart: stacked when facing left or right (0 and 4),
   * side by side otherwise. Offsets are from the left and bottom edges, y growing upward.
   */
  int gunOffsetX(int facing, int gun) {
    // facing % 4 == 0 picks the facings 0 and 4, the horizontal ones, where the guns spread along
    // y instead of x.
    return (width >> 1) + (facing % 4 == 0 ? 0 : gunSpread(gun));
  }

  int gunOffsetY(int facing, int gun) {
    return (height >> 1) + (facing % 4 == 0 ? gunSpread(gun) : 0);
  }

  private int gunSpread(int gun) {
    // The guns spread evenly around the centre, 6 px apart. With 3 guns, guns 0, 1 and 2 get -6, 0
    // and +6. With 2 guns they get -3 and +3, and a single gun gets 0.
    return (2 * gun + 1 - gunCount) * 3;
  }

  /**
   * A shot leaves its gun at the sprite's edge, half the sprite away from the centre.
   */
  int muzzleX() {
    // From a gun at the centre, a straight shot leaves at the sprite's edge, and a diagonal shot
    // leaves at its corner.
    return width >> 1;
  }

  int muzzleY() {
    return height >> 1;
  }

  /**
   * The barrel: a black line from the gun to its muzzle in direction dir. screenX and screenY are
   * the sprite's left and bottom edges on the screen, where y grows downward.
   */
  void drawGun(Graphics g, int facing, int dir, int screenX, int screenY, int gun) {
    int gunX = screenX + gunOffsetX(facing, gun);
    int gunY = screenY - gunOffsetY(facing, gun);
    g.setColor(0);
    // stepY is subtracted because screen y grows downward. On a 16 px sprite the barrel runs 8 px
    // along each axis it moves on.
    g.drawLine(gunX, gunY, gunX + Entity.stepX[dir] * muzzleX(), gunY - Entity.stepY[dir] * muzzleY());
  }
}
