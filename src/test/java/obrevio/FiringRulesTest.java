/*
 * Tests Shooter.fireShots and Shot on a level-0 map paved with ground, using a fresh Player at 90,
 * 100 so that its gun and health start full. volley reads the shots back as centres and
 * directions, so every expected array is a run of x, y, direction triples.
 */
package obrevio;

import javax.microedition.lcdui.Image;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/**
 * Shooter.fireShots' patterns and cooldown, and the shots' flight and hits.
 */
public class FiringRulesTest {
  private Player player;

  @Before
  public void openGround() {
    Emulator.level(0);
    for (short[] row : GameCanvas.tiles) {
      // Paving every tile removes walls and water, so each test places the only obstacle it needs.
      java.util.Arrays.fill(row, (short)MovingRulesTest.GROUND);
    }
    freshPlayer();
  }

  /**
   * A new player at 90, 100 with its gun cooled down.
   */
  private void freshPlayer() {
    GameCanvas.player = player = new Player();
    player.x = 90;
    player.y = 100;
  }

  /**
   * Fires one volley of the item's pattern in direction dir; gives each shot's centre and direction.
   */
  private int[] volley(int itemId, int dir) {
    // The pool is reset, so only this volley's shots are read back.
    GameCanvas.shotCount = 0;
    player.itemIds[0] = (byte)itemId;
    player.shotDirections[0] = (byte)dir;
    player.fireShots(1, false);
    int[] fired = new int[GameCanvas.shotCount * 3];
    for (int i = 0; i < GameCanvas.shotCount; i++) {
      Shot shot = GameCanvas.shots[i];
      // Adding 2 turns the 4 px shot's corner back into its centre.
      fired[3 * i] = shot.x + 2;
      fired[3 * i + 1] = shot.y + 2;
      fired[3 * i + 2] = shot.facing;
    }
    return fired;
  }

  @Test
  public void eachPatternSpawnsItsShotsAtTheMuzzle() {
    // gun at the centre (98, 108), muzzle 8 px further up; the spacing across direction 2 is x
    assertArrayEquals(new int[]{98, 116, 2}, volley(0, 2));
    freshPlayer();
    // Item 1 fires two shots 6 px either side of the gun's x of 98, across the firing direction.
    assertArrayEquals(new int[]{104, 116, 2, 92, 116, 2}, volley(1, 2));
    freshPlayer();
    assertArrayEquals(new int[]{92, 116, 2, 98, 116, 2, 104, 116, 2}, volley(2, 2));
    freshPlayer();
    // Item 3 fires three shots from one point, turning the direction one eighth either way.
    assertArrayEquals(new int[]{98, 116, 1, 98, 116, 2, 98, 116, 3}, volley(3, 2));
    freshPlayer();
    // the spread around direction 0 wraps to 7
    assertArrayEquals(new int[]{90, 108, 7, 90, 108, 0, 90, 108, 1}, volley(3, 0));
  }

  @Test
  public void aGunWaitsOutTheReloadOfItsShot() {
    // The first volley fires and starts the gun's cooldown.
    assertEquals(3, volley(0, 2).length);
    // bullet 10 reloads in 5 frames
    for (int i = 0; i < 5; i++) {
      // Each call counts down one frame of the cooldown, even when it fires nothing.
      assertEquals(0, volley(0, 2).length);
    }
    assertEquals(3, volley(0, 2).length);
  }

  @Test
  public void aShotEndsAtTheViewsEdgeAndAtAWall() {
    Shot shot = GameCanvas.shots[0];
    // Sprite 10 is 4 px wide with speed 8. Centred on 100, 210, its corner starts at 98, 208, and
    // the shot heads up on layer 1.
    shot.launch(1, 10, 100, 210, 2, 1, false);
    shot.update();
    assertEquals(0, shot.state);
    assertEquals(216, shot.y);
    // The next step puts its bottom at 224, no longer below the view's top edge of 220, so it
    // ends.
    shot.update();
    assertEquals(-1, shot.state);

    // With 16 px tiles, row 8 and column 6 cover x 96..111 and y 128..143; the shot's next step
    // would reach y 126..129.
    GameCanvas.tiles[8][6] = MovingRulesTest.WALL;
    shot.launch(1, 10, 100, 120, 2, 1, false);
    shot.update();
    assertEquals(-1, shot.state);
    // It was stopped before it moved, so y is still the launch corner, 120 - 2.
    assertEquals(118, shot.y);
  }

  @Test
  public void hitsCostTheForceOfTheShot() {
    Enemy enemy = GameCanvas.enemies[0];
    // The soldier's box, 96..111 by 128..143, lies right above the shot.
    enemy.setup(2, 96, 128, 0, new byte[]{0}, new byte[]{0}, 0);
    GameCanvas.enemyCount = 1;
    GameCanvas.curEnemy = -1;
    Shot shot = GameCanvas.shots[0];
    // The shot's first step takes its box to 100..103 by 126..129, into the soldier.
    shot.launch(1, 10, 102, 120, 2, 1, false);
    shot.update();
    assertEquals(-1, shot.state);
    // Sprite 10's force of 10 comes off the soldier's health of 20.
    assertEquals(20 - 10, enemy.health);

    // an enemy's shot passes the enemies and hits the player
    shot.launch(2, Assets.enemyShot, 98, 140, 6, 1, false);
    // Launched at 98, 140, its corner is at 96, 138. Heading down, it moves to 134 while still
    // inside the soldier's box, and passes it.
    shot.update();
    assertEquals(0, shot.state);
    assertEquals(10, enemy.health);
    // The player's top edge is 115, so the fifth 4 px step, to y 114, reaches it.
    for (int i = 0; i < 6 && shot.state == 0; i++) {
      shot.update();
    }
    assertEquals(-1, shot.state);
    // The enemies' shot has a force of 5.
    assertEquals(100 - 5, player.health);
  }

  @Test
  public void aFullShotPoolIsDrawnBesideAnItem() {
    // Item id 5 is placed on layer 1 at 20, 40, so the frame has an item to draw.
    GameCanvas.items[0].spawn(20, 40, 1, 5);
    GameCanvas.itemCount = 1;
    // Fifty shots in all start at x 20, flying up from y 150, inside the view.
    for (GameCanvas.shotCount = 0; GameCanvas.shotCount < 50; GameCanvas.shotCount++) {
      GameCanvas.shots[GameCanvas.shotCount].launch(1, 10, 20, 150, 2, 1, false);
    }
    // After one step of 8 the shots are at 156, still in view, so all fifty remain for the
    // drawing.
    Emulator.canvas.playFrame();
    assertEquals(50, GameCanvas.shotCount);
    // shots 32 to 49 are drawn as shots, not as items past the item pool
    Emulator.canvas.drawGame(Image.createImage(176, 220).getGraphics());
  }
}
