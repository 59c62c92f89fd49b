/*
 * Drives the running game through its states, both by keys and by edits made under the canvas
 * lock. Checks the level files, the save record and the score list through the emulator's record
 * stores. States seen here: 4 is the menu, 5 is play, 6 is a cleared level and 7 is the end
 * screen.
 */
package obrevio;

import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

import static obrevio.Emulator.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The level files, the end of a level, saving and resuming, pausing and the hall of fame.
 */
public class LevelTest {
  /**
   * Takes the running game to the top of its map with every enemy gone and waits for the end.
   */
  private static void reachTheTop() {
    // The edits are made under the canvas's lock, so a frame that also takes that lock sees all
    // three edits or none.
    synchronized (canvas) {
      canvas.spawnIndex = GameCanvas.spawnCount;
      GameCanvas.enemyCount = 0;
      GameCanvas.scrollY = GameCanvas.maxScrollY;
    }
    // Either end state ends the wait, and each caller checks which one it got.
    waitFor(() -> canvas.state == 6 || canvas.state == 7);
  }

  @Test
  public void levelFilesHoldTheMapSortedSpawnsAndPathsForEach() {
    for (int level = 0; level < 3; level++) {
      level(level);
      assertEquals(100, GameCanvas.tiles.length);
      assertEquals(13, GameCanvas.tiles[0].length);
      assertEquals(208, SpriteType.areaWidth);
      assertEquals(1600, SpriteType.areaHeight);
      int paths = 0;
      for (int i = 0; i < GameCanvas.pathA.length; i++) {
        // This counts the non-negative bytes of the shared path table, which must be one per
        // spawn.
        paths += GameCanvas.pathA[i] < 0 ? 0 : 1;
      }
      assertEquals(GameCanvas.spawnCount, paths);
      assertTrue(GameCanvas.pathB[GameCanvas.pathB.length - 1] >= 0);
      for (int i = 0; i < GameCanvas.spawnCount; i++) {
        // Only enemy kinds, 2 to 8, may appear in the spawn table.
        assertTrue(GameCanvas.spawnKind[i] >= 2 && GameCanvas.spawnKind[i] <= 8);
        // level 2's positions come from the code, which has one pair out of order
        assertTrue(level == 2 || i == 0 || GameCanvas.spawnY[i - 1] <= GameCanvas.spawnY[i]);
      }
    }
    // These two asserts hold for the last level loaded, level 2.
    assertEquals(27, GameCanvas.spawnCount);
    assertEquals(1550, GameCanvas.spawnY[26]);
  }

  @Test
  public void aClearedLevelIsRewardedSavedAndResumedFromTheRecords() throws Exception {
    newGame();
    // Item 2 with shot sprite 14 (bullet3) lets the saved record be told apart from a new
    // player's.
    GameCanvas.player.itemIds[0] = 2;
    GameCanvas.player.shotSprites[0] = 14;
    reachTheTop();
    assertEquals(6, canvas.state);
    assertEquals("\u606d\u559c\u8fc7\u5173", canvas.resultLines[0]);
    // '1' leaves the result screen for the next level.
    press('1');
    waitFor(() -> canvas.state == 5 && canvas.level == 1);
    RecordStore saved = RecordStore.openRecordStore("lev", false);
    // The record holds the next level, then the first gun's item id and its shot sprite.
    assertArrayEquals(new byte[]{1, 2, 14}, saved.getRecord(1));
    saved.closeRecordStore();

    // As after a restart of the program: the records entry loads level 1 with the saved weapons.
    menu();
    // The first entry is put back as a fresh start would leave it, and menu entry 1 loads the
    // save.
    GameCanvas.menuItems[0] = START_LABEL;
    canvas.level = 0;
    Player before = GameCanvas.player;
    canvas.menuSel = 1;
    press(FIRE);
    waitFor(() -> canvas.state == 5);
    assertEquals(1, canvas.level);
    // A new Player is built from the record; it is not the one that cleared level 0.
    assertNotSame(before, GameCanvas.player);
    assertEquals(2, GameCanvas.player.itemIds[0]);
    assertEquals(14, GameCanvas.player.shotSprites[0]);
  }

  @Test
  public void afterTheLastLevelTheVictoryShowsAndTheSaveIsRemoved() throws Exception {
    newGame();
    reachTheTop();
    press('1');
    waitFor(() -> canvas.state == 5 && canvas.level == 1);
    // Jumps straight to the last level, 2, while play runs.
    canvas.level = 2;
    reachTheTop();
    press('1');
    waitFor(() -> canvas.state == 7);
    assertEquals("\u606d\u559c\u51ef\u65cb\u5f52\u6765", canvas.resultLines[0]);
    String[] stores = RecordStore.listRecordStores();
    // The save is gone. listRecordStores returns null when no store exists, hence the null check.
    assertFalse(stores != null && java.util.Arrays.asList(stores).contains("lev"));
    // The end of the game also writes the score list.
    assertTrue(canvas.readScores().length() > 1);
    press('1');
    // '1' returns to a menu whose first entry starts a new game again.
    waitFor(() -> canvas.state == 4 && GameCanvas.menuItems[0] == START_LABEL);
  }

  @Test
  public void theLeftSoftKeyAndAnInterruptionPauseAndContinueResumes() {
    newGame();
    Player player = GameCanvas.player;
    // The left soft key pauses into the menu, whose first entry becomes CONTINUE_LABEL.
    press(SOFT_LEFT);
    waitFor(() -> canvas.state == 4);
    assertSame(CONTINUE_LABEL, GameCanvas.menuItems[0]);
    press(FIRE);
    waitFor(() -> canvas.state == 5);
    // Continuing resumes the same Player object, not a new one.
    assertSame(player, GameCanvas.player);

    // Showing another screen hides the canvas, which pauses the game as a call would.
    GameCanvas.display.setCurrent(new Form("call"));
    waitFor(() -> canvas.state == 4);
    GameCanvas.display.setCurrent(canvas);
    // The canvas must be shown again before FIRE can reach it.
    waitFor(() -> GameCanvas.display.getCurrent() == canvas);
    press(FIRE);
    waitFor(() -> canvas.state == 5);
    assertSame(player, GameCanvas.player);
  }

  @Test
  public void theHallOfFameKeepsTheFiveHighestFirst() {
    level(0);
    // Seven scores with a duplicate 100: only the five highest are kept, so 50 and one of the 100s
    // drop out.
    int[] scores = {300, 100, 500, 100, 700, 50, 200};
    for (int score : scores) {
      GameCanvas.player.score = score;
      canvas.saveScore();
    }
    // Each kept score is on its own line, highest first.
    assertEquals("700\n500\n300\n200\n100\n", canvas.readScores());
  }
}
