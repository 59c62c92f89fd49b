/*
 * Stand-in for the Nokia UI API's Sound, the phone's tone player, which the emulator does not
 * have. It plays nothing; it keeps whether it is playing or stopped, as the game reads it through
 * getState().
 */
package com.nokia.mid.sound;

public class Sound {
  /**
   * 0 playing, 1 stopped.
   */
  private int state = 1;

  public Sound(byte[] data, int type) {
  }

  /**
   * The loop count is ignored, and the state stays 0 until stop(), whereas a real tone ends by
   * itself.
   */
  public void play(int loop) {
    state = 0;
  }

  public void stop() {
    state = 1;
  }

  public int getState() {
    return state;
  }
}
