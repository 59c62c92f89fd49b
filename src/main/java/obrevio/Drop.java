/*
 * A short-lived wreck: spawn places it and rolls whether it leaves an item, update counts its
 * frames down, and copyFrom duplicates one field for field.
 */
package obrevio;

import java.util.Random;

/**
 * The wreck that a killed enemy leaves for a moment, drawn facing the way the enemy last aimed.
 * state counts its frames. dropId is the item it leaves when it ends, -1 for none: one wreck in
 * three leaves one, picked at random from GameConstants.itemDefs.
 */
public class Drop extends Entity {
  private static final Random random = new Random();
  byte dropId;

  void spawn(int typeId, int x, int y, int type, int facing) {
    init(typeId, x, y, facing, 0);
    this.type = (byte)type;
    // The first draw gives the one-in-three chance. The second draw indexes itemDefs, so a wreck
    // that drops holds an index into that table.
    dropId = (byte)(random.nextInt(3) == 0 ? random.nextInt(GameConstants.itemDefs.length) : -1);
  }

  /**
   * Ends after 10 frames, a second at 100 ms a frame.
   */
  void update() {
    onScreen = inView();
    // init started state at 0, so the tenth update sets it to -1.
    if (++state == 10) {
      state = -1;
    }
  }

  void copyFrom(Drop other) {
    copyEntity(other);
    dropId = other.dropId;
  }
}
