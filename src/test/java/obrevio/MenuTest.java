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
    start();
  }

  private static String formText() {
    return ((StringItem) canvas.helpForm.get(0)).getText();
  }

  private static void choose(int entry) {
    canvas.menuSel = entry;
    press(FIRE);
  }

  @Test
  public void startFadesTheLogoToThePromptAndAnyKeyOpensTheMenuWithMusic() {
    // Each paint moves the fade on; the prompt state 3 follows.
    waitFor(() -> canvas.state >= 3);
    assertNotNull(canvas.sprite.image);
    assertEquals(256, canvas.sprite.image.getHeight());
    assertEquals(0, GameCanvas.music.getState());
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
    waitFor(() -> canvas.menuSel == 0);
    GameCanvas.menuItems[0] = CONTINUE_LABEL;
    try {
      press(DOWN);
      waitFor(() -> canvas.menuSel == 2);
      press(UP);
      waitFor(() -> canvas.menuSel == 0);
    } finally {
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

  @Test
  public void settingsTurnSoundAndVibrationOffAndBackWalksOut() {
    menu();
    choose(2);
    waitFor(() -> GameCanvas.display.getCurrent() == canvas.settingsList);
    canvas.settingsList.setSelectedIndex(0, true);
    display().commandAction(canvas.okCmd, canvas.settingsList);
    waitFor(() -> "\u97f3\u6548\u8bbe\u7f6e".equals(canvas.settingsList.getTitle()));
    assertEquals("\u5f00\u97f3\u6548", canvas.settingsList.getString(0));
    assertEquals("\u5173\u97f3\u6548", canvas.settingsList.getString(1));
    canvas.settingsList.setSelectedIndex(1, true);
    display().commandAction(canvas.okCmd, canvas.settingsList);
    waitFor(() -> "\u7cfb\u7edf\u8bbe\u7f6e".equals(canvas.settingsList.getTitle()));
    assertEquals(2, GameCanvas.soundMode);
    assertEquals(1, GameCanvas.music.getState());
    canvas.settingsList.setSelectedIndex(0, true);
    display().commandAction(canvas.okCmd, canvas.settingsList);
    canvas.settingsList.setSelectedIndex(0, true);
    display().commandAction(canvas.okCmd, canvas.settingsList);
    waitFor(() -> GameCanvas.music.getState() == 0);

    canvas.settingsList.setSelectedIndex(1, true);
    display().commandAction(canvas.okCmd, canvas.settingsList);
    waitFor(() -> "\u9707\u52a8\u8bbe\u7f6e".equals(canvas.settingsList.getTitle()));
    canvas.settingsList.setSelectedIndex(1, true);
    display().commandAction(canvas.okCmd, canvas.settingsList);
    waitFor(() -> !canvas.vibrateOn);
    canvas.settingsList.setSelectedIndex(1, true);
    display().commandAction(canvas.okCmd, canvas.settingsList);
    canvas.settingsList.setSelectedIndex(0, true);
    display().commandAction(canvas.okCmd, canvas.settingsList);
    waitFor(() -> canvas.vibrateOn);

    // Back from a sub-list returns to the settings list, and from there to the menu.
    canvas.settingsList.setSelectedIndex(0, true);
    display().commandAction(canvas.okCmd, canvas.settingsList);
    display().commandAction(canvas.backCmd, canvas.settingsList);
    waitFor(() -> "\u7cfb\u7edf\u8bbe\u7f6e".equals(canvas.settingsList.getTitle()));
    assertSame(canvas.settingsList, GameCanvas.display.getCurrent());
    display().commandAction(canvas.backCmd, canvas.settingsList);
    waitFor(() -> GameCanvas.display.getCurrent() == canvas);
  }

  @Test
  public void helpAndAboutShowTheirTextAndBackReturns() {
    menu();
    choose(3);
    waitFor(() -> GameCanvas.display.getCurrent() == canvas.helpForm);
    assertEquals("\u6e38\u620f\u5e2e\u52a9", canvas.helpForm.getTitle());
    assertEquals(GameCanvas.helpTexts[0], formText());
    display().commandAction(canvas.backCmd, canvas.helpForm);
    waitFor(() -> GameCanvas.display.getCurrent() == canvas);

    choose(4);
    waitFor(() -> GameCanvas.display.getCurrent() == canvas.helpForm);
    assertEquals("\u5173\u4e8e\u6e38\u620f", canvas.helpForm.getTitle());
    assertEquals(GameCanvas.helpTexts[1], formText());
    display().commandAction(canvas.backCmd, canvas.helpForm);
    waitFor(() -> GameCanvas.display.getCurrent() == canvas);
    assertEquals(4, canvas.state);
  }

  @Test
  public void hallOfFameAndRecordsWithNothingSavedSayNoRecord() {
    menu();
    choose(5);
    waitFor(() -> GameCanvas.display.getCurrent() == canvas.helpForm);
    assertEquals("\u5149\u8363\u699c", canvas.helpForm.getTitle());
    assertEquals("\u6ca1\u6709\u8bb0\u5f55", formText());
    display().commandAction(canvas.backCmd, canvas.helpForm);
    waitFor(() -> GameCanvas.display.getCurrent() == canvas);

    choose(1);
    waitFor(() -> GameCanvas.display.getCurrent() == canvas.helpForm);
    assertEquals(GameCanvas.helpTexts[2], formText());
    assertEquals(4, canvas.state);
    display().commandAction(canvas.backCmd, canvas.helpForm);
    waitFor(() -> GameCanvas.display.getCurrent() == canvas);
  }
}
