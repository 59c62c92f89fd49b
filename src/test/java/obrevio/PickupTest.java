/*
 * Checks pickups by spawning an item 18 px above the player in level 0 and running one
 * Player.update with fireDir 2, which steps up onto it. spawn takes x, y, layer and item id,
 * itemCount is set by hand, and an item state of -1 means taken while 1 means it still lies there.
 */
package obrevio;

import org.junit.Test;

import static obrevio.Emulator.*;
import static org.junit.Assert.assertEquals;

/**
 * Items that the player walks onto, and what each kind of GameConstants.itemDefs does.
 */
public class PickupTest {
  /**
   * Leaves item itemId on the ground just above the player, who then steps up onto it.
   */
  private static Player stepOnto(int itemId) {
    level(0);
    Player player = GameCanvas.player;
    GameCanvas.items[0].spawn(player.x, player.y + 18, 1, itemId);
    GameCanvas.itemCount = 1;
    player.fireDir = 2;
    player.update();
    assertEquals(-1, GameCanvas.items[0].state);
    return player;
  }

  @Test
  public void walkingOntoAnItemInPlayAppliesIt() throws InterruptedException {
    newGame();
    // Both writes are made while holding the canvas's lock, so code that synchronizes on it never
    // sees the item without its count.
    synchronized (canvas) {
      Player player = GameCanvas.player;
      GameCanvas.items[0].spawn(player.x, player.y + 30, 1, 5);
      GameCanvas.itemCount = 1;
    }
    hold(UP, 1000);
    assertEquals(500, GameCanvas.player.score);
  }

  @Test
  public void eachKindOfItemDoesItsPart() {
    assertEquals(2, stepOnto(2).itemIds[0]);
    assertEquals(500, stepOnto(5).score);
    assertEquals(16, stepOnto(14).shotSprites[0]);
    assertEquals(200, stepOnto(20).score);
    assertEquals(100, stepOnto(22).shieldTime);

    level(0);
    Player player = GameCanvas.player;
    player.health = 30;
    GameCanvas.items[0].spawn(player.x, player.y + 18, 1, 17);
    GameCanvas.items[1].spawn(player.x, player.y + 18, 1, 18);
    GameCanvas.itemCount = 2;
    player.fireDir = 2;
    player.update();
    // 30 + 50 + 100, held at the full 100
    assertEquals(100, player.health);
  }

  @Test
  public void anItemIsPickedUpOnlyFromItsLayerAndGoesWhenItsTimeIsUp() {
    level(0);
    Player player = GameCanvas.player;
    Item item = GameCanvas.items[0];
    // The item is on layer 0 while the player is on layer 1, so it stays on the ground and gives
    // no score.
    item.spawn(player.x, player.y + 18, 0, 5);
    GameCanvas.itemCount = 1;
    player.fireDir = 2;
    player.update();
    assertEquals(1, item.state);
    assertEquals(0, player.score);
    canvas.spawnIndex = GameCanvas.spawnCount;
    // Within 150 frames the item's time runs out and the count drops to 0.
    for (int i = 0; i < 150; i++) {
      canvas.playFrame();
    }
    assertEquals(0, GameCanvas.itemCount);
  }
}
