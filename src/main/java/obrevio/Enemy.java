/*
 * Runs one enemy each frame. update takes the next path step when a leg runs out, moves by
 * nextPosition unless it is blocked, then aims and fires through its Shooter base. The path cursor
 * reads pathA to its end, then pathB over and over. setup must run before update, because it
 * resets the cursor and the gun.
 */
package obrevio;

/**
 * An enemy: a Shooter that starts out heading in its spawn direction and walks the two paths of
 * its spawn, path A once and then path B over and over. A path byte holds in bits 0 to 2 a turn of
 * the heading, in eighths clockwise, and in bits 3 to 6 how many 8-frame legs it then walks, less
 * one. Tiles stop it as they stop group 1, and so do the other enemies. Every gun aims at the
 * player and fires the pattern of the spawn's aux byte, an item id, with the enemies' shot.
 */
public class Enemy extends Shooter {
  private byte[] pathA;
  private byte[] pathB;
  private byte pathStep;
  private boolean onPathB;
  private short legFrames;

  Enemy() {
    group = 1;
  }

  void setup(int kind, int x, int y, int dir, byte[] pathA, byte[] pathB, int aux) {
    // The enemy gets one gun entry, whose item id is aux and whose shot sprite is the enemies'
    // shot.
    setup(kind, x, y, dir, 0, new byte[]{(byte)aux}, new byte[]{Assets.enemyShot});
    this.pathA = pathA;
    this.pathB = pathB;
    pathStep = 0;
    onPathB = false;
    legFrames = 0;
    layer = 1;
    type = 1;
  }

  /**
   * An enemy whose health is gone ends here, so playFrame scores it; one that walks off the map,
   * or that the view has left behind wholly below its bottom edge, ends without points.
   */
  void update() {
    if (health <= 0) {
      state = -1;
      return;
    }
    if (legFrames == 0) {
      // At the end of the current path the cursor moves to B and restarts at 0. At the end of B
      // the same switch restarts B, which is how B repeats. Each path needs at least one byte.
      if (pathStep == (onPathB ? pathB : pathA).length) {
        onPathB = true;
        pathStep = 0;
      }
      byte step = (onPathB ? pathB : pathA)[pathStep++];
      // The mask keeps facing in 0..7. For example, facing 4 with a turn of 4 gives 0, a turn
      // round.
      facing = (byte)((facing + step) & 7);
      // 0x08 gives (1 + 1) * 8 = 16 frames, two legs. 0x04 turns round and gives (0 + 1) * 8 = 8
      // frames.
      legFrames = (short)(((step >> 3) + 1) * 8);
    }
    legFrames--;
    int[] pos = nextPosition();
    // inArea is tested on the proposed position, so an enemy whose next step would leave the map
    // ends instead of standing still. The second test uses the present y: the enemy ends once its
    // top edge, y + height, is at or below scrollBase.
    if (!inArea(pos[0], pos[1]) || y + getHeight() <= GameCanvas.scrollBase) {
      state = -1;
      return;
    }
    // A step refused by tiles (-1) or blocked by another enemy's box is skipped, but the frame
    // still counts toward the leg. With force 0 the enemies only block each other and cost each
    // other no health.
    if (pos[2] != -1 && !GameCanvas.enemyHit(pos[0], pos[1], getWidth(), getHeight(), 0)) {
      x = pos[0];
      y = pos[1];
      layer = (byte)pos[2];
      type = layer;
    }
    onScreen = inView();
    // Every gun turns toward the player each frame, so an enemy with several guns fires them all
    // the same way.
    fireDir = aim();
    for (int i = 0; i < shotDirections.length; i++) {
      shotDirections[i] = fireDir;
    }
    fireShots(2, false);
  }

  /**
   * The direction 0..7 nearest to the line from this enemy's centre to the player's. Within about
   * 27 degrees of an axis (a slope of one half) the straight direction is taken.
   */
  private byte aim() {
    Player player = GameCanvas.player;
    int dx = player.x + (player.getWidth() >> 1) - x - (getWidth() >> 1);
    int dy = player.y + (player.getHeight() >> 1) - y - (getHeight() >> 1);
    // Example: dx = 30 and dy = 10 gives 30 > 20, so the straight direction 4 is taken. When the
    // centres coincide, every test fails and the result is 5.
    if (Math.abs(dx) > 2 * Math.abs(dy)) {
      return (byte)(dx < 0 ? 0 : 4);
    }
    if (Math.abs(dy) > 2 * Math.abs(dx)) {
      return (byte)(dy > 0 ? 2 : 6);
    }
    if (dx < 0) {
      return (byte)(dy > 0 ? 1 : 7);
    }
    return (byte)(dy > 0 ? 3 : 5);
  }

  /**
   * The tougher the enemy, the more it scores: ten points per point of its base health.
   */
  int getPoints() {
    // A soldier's base health of 20 gives 200 points.
    return sprite().baseHealth * 10;
  }

  void copyFrom(Enemy other) {
    // The path arrays are shared rather than copied; this class only ever reads them.
    super.copyFrom(other);
    pathA = other.pathA;
    pathB = other.pathB;
    pathStep = other.pathStep;
    onPathB = other.onPathB;
    legFrames = other.legFrames;
  }
}
