/*
 * Checks that choosing menu entry 6 with fire ends the MIDlet, which the emulator shows by
 * dropping that MIDlet's context.
 */
package obrevio;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

import static obrevio.Emulator.*;

public class ExitTest {
  @Test
  public void exitDestroysTheMidlet() {
    menu();
    MIDlet game = MIDletBridge.getCurrentMIDlet();
    canvas.menuSel = 6;
    press(FIRE);
    waitFor(() -> MIDletBridge.getMIDletContext(game) == null);
  }
}
