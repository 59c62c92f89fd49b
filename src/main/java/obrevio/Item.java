/*
 * A timed pickup: spawn sets its kind and its lifetime, update counts the time down, overlaps
 * answers pickups from the same layer, and collect ends the item at once.
 */
package obrevio;

/**
 * An item that a drop leaves on the map. typeId indexes GameConstants.itemDefs, and the item
 * sprite shows one frame per kind. It can be picked up (state 1) from the layer it was left on,
 * its type, until it is collected or its time runs out.
 */
public class Item extends Entity {
  private short timeLeft;

  void spawn(int x, int y, int type, int itemId) {
    // facing carries the item kind, so paint picks that kind's frame of the item image. State 1
    // marks the item as collectable.
    init(itemId, x, y, GameConstants.itemDefs[itemId].kind, 1);
    this.type = (byte)type;
    // 15 seconds at 100 ms a frame
    timeLeft = 150;
  }

  SpriteType sprite() {
    return Assets.sprites[Assets.item];
  }

  void update() {
    onScreen = inView();
    // Because the counter is decremented first, the 150th update ends the item.
    if (--timeLeft <= 0) {
      state = -1;
    }
  }

  boolean overlaps(int layer, int x, int y, int w, int h) {
    // The layer is compared with type, the layer the item was left on, and not with the layer
    // field, which spawn does not set.
    return layer == type && collides(x, y, w, h, 0);
  }

  void collect() {
    state = -1;
  }

  void copyFrom(Item other) {
    copyEntity(other);
    timeLeft = other.timeLeft;
  }
}
