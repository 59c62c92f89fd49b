/*
 * One projectile, reused from a pool. launch resets it and centres it on the given point. update
 * advances it one step a frame and ends it at a wall, at the view's edge or on a hit. copyFrom
 * adds shotType to the shared fields.
 */
package obrevio;

/**
 * A shot flying from its spawn point in its direction at its sprite type's speed. Tiles stop it
 * as they stop group 2, which passes water. It ends (state -1) when it is stopped, leaves the view
 * or hits: the player's shots (shotType 1) hit the enemies, the others the player, with the force
 * of the sprite type.
 */
public class Shot extends Entity {
  private byte shotType;

  Shot() {
    group = 2;
  }

  /**
   * The shot is centred on x, y. With playSound it plays GameCanvas.playSound, which follows the
   * sound setting.
   */
  void launch(int shotType, int sprite, int x, int y, int dir, int layer, boolean playSound) {
    init(sprite, x, y, dir, 0);
    // Centring: a 4 px shot launched at 100, 210 starts with its corner at 98, 208.
    this.x -= getWidth() >> 1;
    this.y -= getHeight() >> 1;
    this.layer = (byte)layer;
    type = this.layer;
    this.shotType = (byte)shotType;
    if (playSound) {
      GameCanvas.playSound();
    }
  }

  void update() {
    int[] pos = nextPosition();
    // A shot that tiles stop, or that would leave the area, ends without moving.
    if (pos[2] == -1) {
      state = -1;
      return;
    }
    x = pos[0];
    y = pos[1];
    layer = (byte)pos[2];
    type = layer;
    int force = sprite().force;
    // The shot moves first, so the hit is checked at the new place. A shot outside the view ends
    // before any hit test is made, and a hit on either side also ends it.
    if (!inView() || (shotType == 1 ? GameCanvas.enemyHit(x, y, getWidth(), getHeight(), force) : GameCanvas.playerHit(x, y, getWidth(), getHeight(), force))) {
      state = -1;
    }
  }

  void copyFrom(Shot other) {
    copyEntity(other);
    shotType = other.shotType;
  }
}
