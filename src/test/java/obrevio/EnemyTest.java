/*
 * Runs level 0 frame by frame on the test thread, with the game loop held in the menu by
 * Emulator.level. Checks enemies end to end: spawning, walking, shooting, scoring, wrecks and
 * items. The tests overwrite GameCanvas's static spawn tables and pools directly, so @Before
 * reloads the level for each test.
 */
package obrevio;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Enemies from the spawn table, their paths, kills, drops and the items they leave.
 */
public class EnemyTest {
  private GameCanvas canvas;

  @Before
  public void levelZero() {
    canvas = Emulator.level(0);
  }

  @Test
  public void enemiesAppearMoveFireAndDieLeavingScoreAndAWreck() {
    canvas.playFrame();
    // level 0 spawns two enemies below the first view's top edge, 220
    assertEquals(2, GameCanvas.enemyCount);
    Enemy enemy = GameCanvas.enemies[0];
    int startX = enemy.x;
    canvas.playFrame();
    // The 200 points below match a soldier (base health 20), whose speed of 1 makes this a
    // one-pixel step.
    assertEquals(startX + 1, enemy.x);

    // The player stands under the first enemy and fires up at it; the enemy fires down.
    Player player = GameCanvas.player;
    player.x = enemy.x;
    // The enemy aims at the player, so while the player stands straight below it, each side fires
    // down the same column.
    player.y = enemy.y - 60;
    player.shotDirections[0] = 2;
    // The loop is capped at 100 frames, so a miss fails on the asserts below instead of hanging.
    for (int i = 0; i < 100 && GameCanvas.enemyCount == 2; i++) {
      canvas.playFrame();
    }
    assertTrue(player.health < 100);
    assertEquals(1, GameCanvas.enemyCount);
    // This is the soldier's base health of 20 times 10.
    assertEquals(200, player.score);
    assertEquals(1, GameCanvas.dropCount);
    Drop drop = GameCanvas.drops[0];
    // Forces the one-in-three roll, so an item is certain; 19 has to be a valid index into
    // GameConstants.itemDefs.
    drop.dropId = 19;
    // The drop ends on its tenth frame and leaves its item at its own position.
    for (int i = 0; i < 10; i++) {
      canvas.playFrame();
    }
    assertEquals(0, GameCanvas.dropCount);
    assertEquals(1, GameCanvas.itemCount);
    assertEquals(19, GameCanvas.items[0].typeId);
    assertEquals(drop.x, GameCanvas.items[0].x);
  }

  @Test
  public void spawnCutsEachPathLastFirstAndTheEnemyWalksAOnceThenBOver() {
    // The spawn table holds one soldier (kind 2) at 100, 150, with facing 4.
    GameCanvas.spawnCount = 1;
    GameCanvas.spawnKind = new byte[]{2};
    GameCanvas.spawnX = new short[]{100};
    GameCanvas.spawnY = new short[]{150};
    GameCanvas.spawnDir = new byte[]{4};
    GameCanvas.spawnAux = new byte[]{0};
    // path A: two legs ahead (0x08), then a turn round for one leg (0x04); path B: turn round
    GameCanvas.pathA = new byte[]{(byte)0x84, 0x08};
    GameCanvas.pathB = new byte[]{0x04};
    canvas.spawnEnemies();
    Enemy enemy = GameCanvas.enemies[0];
    // as playFrame does, so that the enemy does not stop itself
    GameCanvas.curEnemy = 0;
    // The enemy goes right 16 px to 116 over path A's first step and back 8 px to 108. Then path B
    // turns it round each time: 116, then 108.
    int[] xs = {116, 108, 116, 108};
    int[] frames = {16, 8, 8, 8};
    for (int leg = 0; leg < 4; leg++) {
      for (int i = 0; i < frames[leg]; i++) {
        enemy.update();
      }
      assertEquals("leg " + leg, xs[leg], enemy.x);
    }
    assertEquals(150, enemy.y);
  }

  @Test
  public void enemiesStopEachOtherAndOneLeavingTheMapOrTheViewScoresNothing() {
    // Every spawn is marked as used, so playFrame adds no enemies beside the two set up here.
    canvas.spawnIndex = GameCanvas.spawnCount;
    Enemy left = GameCanvas.enemies[0];
    Enemy right = GameCanvas.enemies[1];
    // Two soldiers start 40 px apart and walk toward each other. 0x78 is one straight step of 16
    // legs, 128 frames, which is longer than this test runs.
    left.setup(2, 60, 150, 4, new byte[]{0x78}, new byte[]{0x78}, 0);
    right.setup(2, 100, 150, 0, new byte[]{0x78}, new byte[]{0x78}, 0);
    GameCanvas.enemyCount = 2;
    for (int i = 0; i < 30; i++) {
      canvas.playFrame();
    }
    // They stop touching, since 16 px is a soldier's width.
    assertEquals(left.x + 16, right.x);

    // An officer at x 0 facing left, with speed 2, would step to -2 and so leaves the map on the
    // next frame.
    left.setup(3, 0, 150, 0, new byte[]{0x78}, new byte[]{0x78}, 0);
    canvas.playFrame();
    assertEquals(1, GameCanvas.enemyCount);
    assertEquals(0, GameCanvas.player.score);
    assertEquals(0, GameCanvas.dropCount);

    // one that the view has left behind ends the same way, once wholly below its bottom edge
    Enemy behind = GameCanvas.enemies[0];
    // The enemy's top edge is one pixel above the view's bottom edge, so it stays. One more pixel
    // of scroll and it ends.
    GameCanvas.scrollBase = behind.y + behind.getHeight() - 1;
    // scrollY is moved along with scrollBase, so the view keeps its height.
    GameCanvas.scrollY = GameCanvas.scrollBase + GameCanvas.screenH;
    canvas.playFrame();
    assertEquals(1, GameCanvas.enemyCount);
    GameCanvas.scrollBase++;
    GameCanvas.scrollY++;
    canvas.playFrame();
    assertEquals(0, GameCanvas.enemyCount);
    assertEquals(0, GameCanvas.player.score);
    assertEquals(0, GameCanvas.dropCount);
  }

  @Test
  public void theViewHoldsAtA200MarkWhileAnEnemyIsOnScreen() {
    canvas.spawnIndex = GameCanvas.spawnCount;
    Player player = GameCanvas.player;
    GameCanvas.scrollY = 396;
    GameCanvas.scrollBase = 396 - GameCanvas.screenH;
    player.y = 280;
    player.fireDir = 2;
    Enemy enemy = GameCanvas.enemies[0];
    // A bunker (kind 8) has speed 0, so it stays at y 300, inside the view, for the whole test.
    enemy.setup(8, 100, 300, 0, new byte[]{0}, new byte[]{0}, 0);
    GameCanvas.enemyCount = 1;
    for (int i = 0; i < 5; i++) {
      canvas.playFrame();
    }
    // The view scrolls up to the 400 mark and holds there while the bunker is on screen.
    assertEquals(400, GameCanvas.scrollY);
    // With its health at 0, the bunker ends at its next update and the view moves on.
    enemy.health = 0;
    for (int i = 0; i < 3; i++) {
      canvas.playFrame();
    }
    assertTrue(GameCanvas.scrollY > 400);
  }
}
