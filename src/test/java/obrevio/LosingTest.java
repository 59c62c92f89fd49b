/*
 * Checks on the test thread what Player.update does when health runs out, then follows game over
 * through the running loop to the score list.
 */
package obrevio;

import org.junit.Test;

import static obrevio.Emulator.*;
import static org.junit.Assert.assertEquals;

/**
 * Health, lives and the game over screen.
 */
public class LosingTest {
  @Test
  public void healthAtZeroCostsALifeAndFlashesFullHealth() {
    level(0);
    Player player = GameCanvas.player;
    player.health = 0;
    player.update();
    assertEquals(2, player.lives);
    assertEquals(100, player.health);
    // Losing a life refills health and sets hitFlash to 9.
    assertEquals(9, player.hitFlash);
    player.health = 10;
    // While hitFlash runs, health is held at full, so 10 becomes 100 again.
    player.update();
    assertEquals(100, player.health);

    player.lives = 0;
    player.hitFlash = 0;
    player.health = -5;
    // Health below zero, with no lives left and no flash running, ends the player.
    player.update();
    assertEquals(-1, player.state);
  }

  @Test
  public void withNoLivesLeftTheGameEndsAndTheScoreGoesToTheHallOfFame() {
    newGame();
    // Under the canvas lock, the loop sees score, lives and health change together.
    synchronized (canvas) {
      GameCanvas.player.score = 1234;
      GameCanvas.player.lives = 0;
      GameCanvas.player.health = 0;
    }
    waitFor(() -> canvas.state == 7);
    assertEquals("\u6218\u4e89\u5931\u8d25", canvas.resultLines[0]);
    assertEquals("1234\n", canvas.readScores());
    press('1');
    waitFor(() -> canvas.state == 4);
    assertEquals(START_LABEL, GameCanvas.menuItems[0]);
  }
}
