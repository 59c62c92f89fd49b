/*
 * Plays a new game through Emulator in real time: keys are held for set milliseconds, and then the
 * player, scroll and shot fields are read. The HUD is checked by painting into an offscreen Image
 * and sampling its pixels.
 */
package obrevio;

import javax.microedition.lcdui.Image;

import org.junit.Test;

import static obrevio.Emulator.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * A new game played in real time through the keys: the first level, moving and firing.
 */
public class PlayTest {
  private static int pixel(Image image, int x, int y) {
    int[] rgb = new int[1];
    image.getRGB(rgb, 0, 1, x, y, 1, 1);
    // Alpha is masked off so the checks compare plain 0xRRGGBB values.
    return rgb[0] & 0xFFFFFF;
  }

  @Test
  public void newGameLoadsLevelZeroAndShowsTheHud() {
    newGame();
    assertEquals(0, canvas.level);
    assertEquals(30, GameCanvas.tiles[0][0]);
    assertEquals(3, GameCanvas.player.lives);
    assertEquals(100, GameCanvas.player.health);
    Image screen = Image.createImage(GameCanvas.screenW, GameCanvas.screenH);
    canvas.drawGame(screen.getGraphics());
    // three of the five life boxes filled, the others left as outlines
    assertEquals(0xFF0000, pixel(screen, 3, 3));
    assertEquals(0xFF0000, pixel(screen, 13, 3));
    assertTrue(pixel(screen, 18, 3) != 0xFF0000);
    assertEquals(0xFFFFFF, pixel(screen, 16, 1));
    // the full health bar and the score's shadowed digits
    assertEquals(0xA004C2, pixel(screen, 30, 9));
    assertEquals(0xFFFFFF, pixel(screen, 1, 8));
  }

  @Test
  public void arrowsMoveThePlayerWhileHeldAndTheViewFollowsUp() throws InterruptedException {
    newGame();
    Player player = GameCanvas.player;
    hold(UP, 3500);
    int y = player.y;
    assertTrue(y > 100);
    assertTrue(GameCanvas.scrollY > GameCanvas.screenH);
    assertEquals(GameCanvas.scrollY - GameCanvas.screenH, GameCanvas.scrollBase);
    Thread.sleep(400);
    // Another 400 ms after release leaves y as it was, because the player moves only while the key
    // is held.
    assertEquals(y, player.y);
    int x = player.x;
    hold(LEFT, 1000);
    assertTrue(player.x < x);
    // The view keeps the player halfW from its left edge, but never scrolls past x 0.
    assertEquals(Math.max(0, player.x - GameCanvas.halfW), GameCanvas.scrollX);
  }

  @Test
  public void gunsFireByThemselvesAndDigitsTurnThem() throws InterruptedException {
    newGame();
    Player player = GameCanvas.player;
    waitFor(() -> GameCanvas.shotCount > 0);
    // Shots start with no key pressed, aimed in direction 0.
    assertEquals(0, player.shotDirections[0]);
    hold('2', 300);
    assertEquals(2, player.shotDirections[0]);
    waitFor(() -> lastShotFacing() == 2);
    hold('3', 300);
    waitFor(() -> lastShotFacing() == 3);

    // 5 keeps the direction and fires without sound: the music tone stays stopped.
    GameCanvas.soundMode = 0;
    GameCanvas.music.stop();
    int fired = GameCanvas.shotCount;
    // keyPressed and keyReleased are sent separately so the sound can be checked while '5' is
    // still down.
    display().keyPressed('5');
    waitFor(() -> GameCanvas.shotCount > fired && lastShotFacing() == 3);
    assertEquals(1, GameCanvas.music.getState());
    display().keyReleased('5');
    assertEquals(3, player.shotDirections[0]);
    // Once the key is let go, the music plays again.
    waitFor(() -> GameCanvas.music.getState() == 0);
  }

  private static int lastShotFacing() {
    synchronized (canvas) {
      // Reads the count and the array together under the canvas's lock, and gives -1 when no shot
      // exists.
      return GameCanvas.shotCount == 0 ? -1 : GameCanvas.shots[GameCanvas.shotCount - 1].facing;
    }
  }
}
