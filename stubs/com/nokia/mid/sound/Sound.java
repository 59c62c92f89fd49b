/*
 * Stand-in for the Nokia UI API's Sound, the phone's tone player, which the emulator does not
 * have. It plays nothing; it keeps whether it is playing or stopped, as the game reads it through
 * getState().
 */
package com.nokia.mid.sound;

public class Sound {
  public static final int SOUND_PLAYING = 0;
  public static final int SOUND_STOPPED = 1;

  private int state = SOUND_STOPPED;

  public Sound(byte[] data, int type) {
  }

  public void play(int loop) {
    state = SOUND_PLAYING;
  }

  public void stop() {
    state = SOUND_STOPPED;
  }

  public int getState() {
    return state;
  }
}
