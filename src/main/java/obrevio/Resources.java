/*
 * Opens bundled level data as a DataInputStream from the class's resources, with one fixed
 * directory put in front of every name.
 */
package obrevio;

import java.io.DataInputStream;

public class Resources {
  /**
   * Opens a data file that ships beside the classes under /obrevio/level/, such as the level file
   * "l0". A missing file fails on the first read.
   */
  static DataInputStream open(String name) {
    return new DataInputStream(Resources.class.getResourceAsStream("/obrevio/level/" + name));
  }
}
