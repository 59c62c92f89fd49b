/*
 * Drives the game's front end through Emulator. Each test sets menuSel or a list selection,
 * presses keys or sends commands to the display, and then polls with waitFor until the canvas
 * state, the choice or the current Displayable changes. All tests share one canvas, so later tests
 * call menu() first, and anything they change is put back. State 3 is the prompt and 4 the menu,
 * and entries 1 to 5 open records, settings, help, about and the hall of fame.
 */
package obrevio;

import javax.microedition.lcdui.StringItem;

import org.junit.BeforeClass;
import org.junit.Test;

import static obrevio.Emulator.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class MenuTest {
  @BeforeClass
  public static void startGame() {
    // Runs once for the whole class, so each test inherits the screen and state that the previous
    // test left.
    start();
  }

  private static String formText() {
    // The form's text is read from its first item, which must be a StringItem or the cast throws.
    return ((StringItem) canvas.helpForm.get(0)).getText();
  }

  private static void choose(int entry) {
    // Setting menuSel directly skips the up/down rules, which are tested separately, and FIRE then
    // acts on the choice.
    canvas.menuSel = entry;
    press(FIRE);
  }

  /**
   * The entry shows the form with this title and text; Back returns to the menu.
   */
  private static void showsForm(int entry, String title, String text) {
    choose(entry);
    waitFor(() -> GameCanvas.display.getCurrent() == canvas.helpForm);
    assertEquals(title, canvas.helpForm.getTitle());
    assertEquals(text, formText());
    // Back goes straight to the display's command listener with helpForm as its source, as the
    // soft key would send it.
    display().commandAction(canvas.backCmd, canvas.helpForm);
    waitFor(() -> GameCanvas.display.getCurrent() == canvas);
    // Back must also leave the canvas in the menu state, 4, not just make it current.
    assertEquals(4, canvas.state);
  }

  @Test
  public void startFadesTheLogoToThePromptAndAnyKeyOpensTheMenuWithMusic() {
    // Each paint moves the fade on; the prompt state 3 follows.
    waitFor(() -> canvas.state >= 3);
    assertNotNull(canvas.sprite.image);
    assertEquals(256, canvas.sprite.image.getHeight());
    // In the Sound stub 0 means playing, so the menu music is already on before any key is
    // pressed.
    assertEquals(0, GameCanvas.music.getState());
    // Forcing state 3 keeps the test valid when the shared canvas had already left the prompt.
    canvas.state = 3;
    press('7');
    waitFor(() -> canvas.state == 4);
    assertEquals(7, GameCanvas.menuItems.length);
  }

  @Test
  public void upAndDownMoveTheChoiceAndSkipTheRecordsWhileAGameRuns() {
    menu();
    press(DOWN);
    press(DOWN);
    press(UP);
    waitFor(() -> canvas.menuSel == 1);
    press(UP);
    press(UP);
    // Two UPs from 1 must end at 0, so the choice does not wrap past the top.
    waitFor(() -> canvas.menuSel == 0);
    // With the continue label in slot 0, DOWN from 0 jumps to 2 and UP from 2 goes back to 0,
    // passing over entry 1.
    GameCanvas.menuItems[0] = CONTINUE_LABEL;
    try {
      press(DOWN);
      waitFor(() -> canvas.menuSel == 2);
      press(UP);
      waitFor(() -> canvas.menuSel == 0);
    } finally {
      // Restored in finally so that a failed assert leaves no running game behind for the other
      // tests.
      GameCanvas.menuItems[0] = START_LABEL;
    }
  }

  @Test
  public void enterFiveAndTheLeftSoftKeyChoose() {
    menu();
    canvas.menuSel = 3;
    press('5');
    waitFor(() -> GameCanvas.display.getCurrent() == canvas.helpForm);
    display().commandAction(canvas.backCmd, canvas.helpForm);
    waitFor(() -> GameCanvas.display.getCurrent() == canvas);
    canvas.menuSel = 4;
    press(SOFT_LEFT);
    waitFor(() -> GameCanvas.display.getCurrent() == canvas.helpForm);
    display().commandAction(canvas.backCmd, canvas.helpForm);
    waitFor(() -> GameCanvas.display.getCurrent() == canvas);
  }

  /**
   * Picks the list's entry and gives the OK command, as the soft key does.
   */
  private static void ok(int index) {
    canvas.settingsList.setSelectedIndex(index, true);
    display().commandAction(canvas.okCmd, canvas.settingsList);
  }

  private static void waitForTitle(String title) {
    // The same settingsList object is refilled for each sub-list, so its title is the only sign of
    // which list is shown.
    waitFor(() -> title.equals(canvas.settingsList.getTitle()));
  }

  @Test
  public void settingsTurnSoundAndVibrationOffAndBackWalksOut() {
    menu();
    choose(2);
    waitFor(() -> GameCanvas.display.getCurrent() == canvas.settingsList);
    ok(0);
    waitForTitle("\u97f3\u6548\u8bbe\u7f6e");
    assertEquals("\u5f00\u97f3\u6548", canvas.settingsList.getString(0));
    assertEquals("\u5173\u97f3\u6548", canvas.settingsList.getString(1));
    ok(1);
    waitForTitle("\u7cfb\u7edf\u8bbe\u7f6e");
    // Entry 1 of the sound sub-list sets soundMode to 2 and stops the music (state 1); the two OKs
    // on entry 0 below turn it back on.
    assertEquals(2, GameCanvas.soundMode);
    assertEquals(1, GameCanvas.music.getState());
    ok(0);
    ok(0);
    waitFor(() -> GameCanvas.music.getState() == 0);

    ok(1);
    waitForTitle("\u9707\u52a8\u8bbe\u7f6e");
    ok(1);
    waitFor(() -> !canvas.vibrateOn);
    ok(1);
    ok(0);
    waitFor(() -> canvas.vibrateOn);

    // Back from a sub-list returns to the settings list, and from there to the menu.
    ok(0);
    display().commandAction(canvas.backCmd, canvas.settingsList);
    waitForTitle("\u7cfb\u7edf\u8bbe\u7f6e");
    assertSame(canvas.settingsList, GameCanvas.display.getCurrent());
    display().commandAction(canvas.backCmd, canvas.settingsList);
    waitFor(() -> GameCanvas.display.getCurrent() == canvas);
  }

  @Test
  public void helpAndAboutShowTheirTextAndBackReturns() {
    menu();
    showsForm(3, "\u6e38\u620f\u5e2e\u52a9", GameCanvas.helpTexts[0]);
    showsForm(4, "\u5173\u4e8e\u6e38\u620f", GameCanvas.helpTexts[1]);
  }

  @Test
  public void hallOfFameAndRecordsWithNothingSavedSayNoRecord() {
    menu();
    // Expects no saved scores, so it relies on the emulator having stored nothing before.
    showsForm(5, "\u5149\u8363\u699c", "\u6ca1\u6709\u8bb0\u5f55");
    showsForm(1, "\u5386\u53f2\u8bb0\u5f55", GameCanvas.helpTexts[2]);
  }
}
