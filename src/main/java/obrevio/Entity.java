/*
 * Holds the position, facing and state that every map object shares, and the geometry built on
 * them. Sizes come from the sprite-type table through typeId. nextPosition proposes a step, which
 * each subclass accepts or refuses. paint turns world coordinates into screen coordinates.
 * copyEntity copies exactly the fields declared here, so each subclass's copyFrom adds its own
 * fields.
 */
package obrevio;

import javax.microedition.lcdui.Graphics;

/**
 * Base of every object on the map. x and y are the world position of its bottom-left corner, with
 * y growing up the map. layer is what GameCanvas.nextLayer last gave it: 1 on the ground, 0
 * under a bridge or roof, 8 on top of one. Enemies and shots copy it into type after each step,
 * so playFrame draws them below the upper tiles (type 1) while on the ground; the player keeps
 * type 0 and is drawn above them, its white box too. A drop and an item keep the type they were
 * left with. state -1 marks a finished object.
 */
public abstract class Entity {
  /**
   * One step in each direction, as Shooter's muzzle switch lays them out: 0 left, 2 up, 4 right, 6
   * down, and the odd ones between them.
   */
  static final byte[] stepX = {-1, -1, 0, 1, 1, 1, 0, -1};
  /**
   * Up is +1 because y grows up the map; paint and drawGun flip it for the screen.
   */
  static final byte[] stepY = {0, 1, 1, 1, 0, -1, -1, -1};

  byte typeId;
  int x;
  int y;
  byte layer;
  byte facing;
  byte state;
  byte type;
  boolean onScreen;
  /**
   * The group whose pass types stop this object in nextLayer: 0 the player, 1 the enemies, 2
   * the shots.
   */
  byte group;

  /**
   * init leaves layer, type and group as they were. A reused object keeps its old layer until the
   * caller sets it, as Shot.launch and Enemy.setup do.
   */
  void init(int typeId, int x, int y, int direction, int state) {
    this.typeId = (byte)typeId;
    this.x = x;
    this.y = y;
    this.facing = (byte)direction;
    this.state = (byte)state;
    onScreen = false;
  }

  void copyEntity(Entity other) {
    typeId = other.typeId;
    x = other.x;
    y = other.y;
    layer = other.layer;
    facing = other.facing;
    state = other.state;
    type = other.type;
    onScreen = other.onScreen;
  }

  /**
   * Every size, speed and force lookup goes through here, so Assets.loadSprites must have run
   * first. Item overrides this to use one shared image.
   */
  SpriteType sprite() {
    return Assets.sprites[typeId];
  }

  int getWidth() {
    return sprite().width;
  }

  int getHeight() {
    return sprite().height;
  }

  /**
   * Whether this object's box overlaps the rectangle. A shooter also loses force in health.
   */
  boolean collides(int x, int y, int w, int h, int force) {
    // The overlap itself is tested by the sprite type, given this object's bottom-left corner and
    // the other box.
    return sprite().collides(this.x, this.y, x, y, w, h);
  }

  /**
   * Whether a box of this object's size at x, y lies inside the area of the level.
   */
  boolean inArea(int x, int y) {
    // Example: with areaWidth 208, a 16 px sprite fits up to x = 192, since 192 + 16 = 208.
    return x >= 0 && y >= 0 && x + getWidth() <= SpriteType.areaWidth && y + getHeight() <= SpriteType.areaHeight;
  }

  /**
   * Whether the box shows in the view, whose top edge is scrollY and bottom edge scrollBase.
   */
  boolean inView() {
    // scrollY is above scrollBase because y grows upward. Every comparison is strict, so a box
    // that only touches an edge of the view counts as out.
    return x + getWidth() > GameCanvas.scrollX && x < GameCanvas.scrollX + GameCanvas.screenW && y + getHeight() > GameCanvas.scrollBase && y < GameCanvas.scrollY;
  }

  /**
   * One step of the sprite type's speed in the facing direction, as {x, y, layer}. The layer is
   * nextLayer's answer for the edge that leads along the axis it tests (x for a diagonal), or
   * -1 when tiles stop the step or it would leave the area.
   */
  int[] nextPosition() {
    int speed = sprite().speed;
    // A diagonal step moves the full speed on both axes. For example, speed 2 with facing 3 gives
    // (+2, +2).
    int[] dir = {stepX[facing] * speed, stepY[facing] * speed};
    int[] pos = {x + dir[0], y + dir[1], -1};
    // A step that leaves the area keeps layer -1 and never asks nextLayer.
    if (inArea(pos[0], pos[1])) {
      // Left, bottom, right and top edges; a step up or right is tested from the right or top.
      int[] rect = {x, y, x + getWidth() - 1, y + getHeight() - 1};
      // Only one edge is tested: x whenever the step moves sideways, and y only for a purely
      // vertical step.
      int axis = dir[0] != 0 ? 0 : 1;
      if (dir[axis] > 0) {
        // Example: a step to the right copies the right edge over the left one, giving {right,
        // bottom, right, top}, the one-pixel column on the leading side.
        rect[axis] = rect[axis + 2];
      }
      pos[2] = GameCanvas.nextLayer(group, rect, dir, layer);
    }
    return pos;
  }

  void paint(Graphics g) {
    // scrollY - y gives the sprite's bottom edge on the screen, where y grows downward.
    sprite().draw(g, x - GameCanvas.scrollX, GameCanvas.scrollY - y, facing);
  }
}
