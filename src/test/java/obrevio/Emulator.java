/*
 * A shared test harness. start boots the emulator headless on a daemon thread once and keeps the
 * GameCanvas. The other helpers drive the game by key events through the emulator's display, or by
 * setting the canvas's fields directly. The tests rely on the canvas states 3 to 7 that these
 * helpers wait for. Every wait fails the test after 8 seconds.
 */
package obrevio;

import java.util.function.BooleanSupplier;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;

/**
 * Starts the MIDlet the way MicroEmulator does, in this class loader so that the tests reach the
 * game's classes, once per test JVM (surefire forks one per test class), and presses the keys that
 * a user's keys give.
 */
final class Emulator {
  /**
   * These are negative key codes for the arrows, fire and the left soft key; the tests press digit
   * keys such as '0' and '1' by their characters.
   */
  static final int UP = -1;
  static final int DOWN = -2;
  static final int LEFT = -3;
  static final int FIRE = -5;
  static final int SOFT_LEFT = -6;
  /**
   * LevelTest compares these labels with == and assertSame. That holds because equal string
   * literals are interned.
   */
  static final String START_LABEL = "\u5f00\u59cb\u6e38\u620f";
  static final String CONTINUE_LABEL = "\u7ee7\u7eed\u6e38\u620f";

  /**
   * start sets this once, and every test that runs in the same JVM shares it.
   */
  static GameCanvas canvas;

  private Emulator() {
  }

  static GameCanvas start() {
    if (canvas == null) {
      // The system class loader keeps the MIDlet's statics, such as GameCanvas.display, the same
      // ones the tests read.
      Thread host = new Thread(() -> Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "obrevio.nuggetWar"}));
      host.setDaemon(true);
      host.start();
      // Headless.main gives no canvas back, so start polls until the display shows one.
      waitFor(() -> GameCanvas.display != null && GameCanvas.display.getCurrent() instanceof GameCanvas);
      canvas = (GameCanvas) GameCanvas.display.getCurrent();
    }
    return canvas;
  }

  static DisplayAccess display() {
    return MIDletBridge.getMIDletAccess().getDisplayAccess();
  }

  static void press(int key) {
    display().keyPressed(key);
    display().keyReleased(key);
  }

  /**
   * Holds the key down for the given time, as long as a few frames run.
   */
  static void hold(int key, long millis) throws InterruptedException {
    display().keyPressed(key);
    Thread.sleep(millis);
    display().keyReleased(key);
  }

  static void waitFor(BooleanSupplier condition) {
    // There is one 8 s deadline for each wait, polled every 10 ms.
    long end = System.currentTimeMillis() + 8000;
    while (!condition.getAsBoolean()) {
      assertTrue("timed out", System.currentTimeMillis() < end);
      try {
        Thread.sleep(10);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
  }

  /**
   * Brings the game to its menu with the choice on the first entry, past the prompt.
   */
  static GameCanvas menu() {
    start();
    // States below 3 are passed over. From state 5 the left soft key opens the menu; otherwise '0'
    // gets past the prompt.
    waitFor(() -> canvas.state >= 3);
    if (canvas.state != 4) {
      press(canvas.state == 5 ? SOFT_LEFT : '0');
      waitFor(() -> canvas.state == 4);
    }
    // The choice is set directly, so every caller starts from the first entry.
    canvas.menuSel = 0;
    return canvas;
  }

  /**
   * Chooses "start game" with Enter, as a user does, and waits for play to begin on level 0. A
   * game that a test left running is dropped, as the game over screen does.
   */
  static GameCanvas newGame() {
    menu();
    // With the first label reset and level back at 0, FIRE starts afresh rather than continuing.
    GameCanvas.menuItems[0] = START_LABEL;
    canvas.level = 0;
    press(FIRE);
    waitFor(() -> canvas.state == 5);
    return canvas;
  }

  /**
   * Stops the game loop in the menu, which leaves the level alone, so that a test can run the
   * game's frames itself: a level loaded by startLevel stays as the test sets it.
   */
  static GameCanvas level(int level) {
    menu();
    canvas.level = (byte)level;
    // The level is loaded on the test thread while the loop waits in the menu.
    canvas.startLevel();
    return canvas;
  }
}
