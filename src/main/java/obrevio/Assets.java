/*
 * Builds the one table of sprite types that every object reads through its typeId, so loadSprites
 * must run before any object is updated or drawn. release drops the table again, and after that
 * any sprite lookup fails until the table is loaded again.
 */
package obrevio;

/**
 * The one table of sprite types, indexed by typeId, the shot sprites and the spawn kinds of the
 * level files. Each image is named after its type and holds 8 frames stacked, one per facing; the
 * item's holds one per item kind.
 */
public class Assets {
  /**
   * This is the sprites index of the item image. Item.sprite always draws with it, because an
   * item's own typeId indexes GameConstants.itemDefs instead.
   */
  static final byte item = 1;
  /**
   * This is the sprites index of the enemies' shot. Enemy.setup hands it to every enemy gun, so
   * its reload of 25 and force of 5 apply to all enemy fire.
   */
  static final byte enemyShot = 11;

  static SpriteType[] sprites;

  static void loadSprites() {
    // An entry's position in this array is its typeId. Moving an entry changes every spawn kind,
    // every shot sprite and every saved weapon that refers to it.
    sprites = new SpriteType[]{
        // width, height, image, guns, health, reload, speed, force; 0 is the drops' wreck
        new SpriteType(16, 16, "wreck", 0, 0, 0, 0, 0),
        new SpriteType(12, 12, "item", 0, 0, 0, 0, 0),
        // 2 to 8: the enemies
        new SpriteType(16, 16, "soldier", 1, 20, 0, 1, 0),
        new SpriteType(16, 16, "officer", 1, 30, 0, 2, 0),
        new SpriteType(16, 16, "gunner", 2, 40, 0, 1, 0),
        new SpriteType(20, 20, "jeep", 1, 50, 0, 3, 0),
        new SpriteType(24, 24, "car", 2, 80, 0, 2, 0),
        new SpriteType(32, 32, "tank", 3, 160, 0, 1, 0),
        new SpriteType(24, 24, "bunker", 2, 120, 0, 0, 0),
        new SpriteType(16, 16, "player", 1, 100, 0, 4, 0),
        new SpriteType(4, 4, "bullet", 0, 0, 5, 8, 10),
        new SpriteType(4, 4, "enemybullet", 0, 0, 25, 4, 5),
        // 12 to 17: the bullet items' shots, from the lightest to the heaviest
        new SpriteType(4, 4, "bullet1", 0, 0, 4, 8, 12),
        new SpriteType(4, 4, "bullet2", 0, 0, 4, 9, 15),
        new SpriteType(6, 6, "bullet3", 0, 0, 5, 9, 20),
        new SpriteType(6, 6, "bullet4", 0, 0, 5, 10, 25),
        new SpriteType(6, 6, "bullet5", 0, 0, 6, 10, 35),
        new SpriteType(8, 8, "bullet6", 0, 0, 6, 12, 45)
    };
  }

  static void release() {
    sprites = null;
  }
}
