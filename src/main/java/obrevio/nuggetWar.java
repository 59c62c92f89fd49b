package obrevio;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class nuggetWar extends MIDlet {
  /**
   * Set once in the constructor, so getDisplay() and exit() can reach the MIDlet statically.
   */
  private static nuggetWar instance;
  GameCanvas canvas;

  public nuggetWar() {
    instance = this;
    canvas = new GameCanvas();
  }

  /**
   * Called again on every resume. It re-shows the same canvas instead of building a new one.
   */
  public void startApp() {
    Display.getDisplay(this).setCurrent(canvas);
  }

  protected void pauseApp() {
    super.notifyPaused();
  }

  protected void destroyApp(boolean unconditional) {
    super.notifyDestroyed();
  }

  static Display getDisplay() {
    return Display.getDisplay(instance);
  }

  /**
   * Goes through destroyApp so the platform is notified of the exit.
   */
  static void exit() {
    instance.destroyApp(true);
  }
}
