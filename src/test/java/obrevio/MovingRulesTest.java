/*
 * Checks the tile rules used for moving, on hand-built maps: every test starts from level 0 with
 * all cells set to GROUND and writes only the cells it needs. Boxes are {left, top, right, bottom}
 * in pixels, tiles are 16 px and indexed tiles[row][column], and y grows upward. nextLayer gives
 * -1 for a blocked step, and otherwise the layer after the step: 1 on the ground, 8 on a bridge, 0
 * under a roof.
 */
package obrevio;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/**
 * The tile rules that moving rests on: GameCanvas.nextLayer and Entity.nextPosition.
 */
public class MovingRulesTest {
  static final int GROUND = 30;
  static final int WALL = 17;
  static final int WATER = 6;
  /**
   * The low byte is the ground frame and the byte above it is the frame over it: BRIDGE is (31 <<
   * 8) | 6 = 7942 and ROOF is (33 << 8) | 32 = 8480, and both fit in the short cells.
   */
  static final int BRIDGE = 31 << 8 | WATER;
  static final int ROOF = 33 << 8 | 32;

  @Before
  public void openGround() {
    Emulator.level(0);
    for (short[] row : GameCanvas.tiles) {
      // Overwrites the whole loaded map, so only the cells a test sets differ from open ground.
      java.util.Arrays.fill(row, (short)GROUND);
    }
  }

  /**
   * A 16 px box in column 0 of row 5 steps 4 px right into column 1, which holds code.
   */
  private static int stepRight(int group, int code, int layer) {
    GameCanvas.tiles[5][1] = (short)code;
    // Moving right, only the right edge matters: x 15 + 4 = 19 lands in column 1, and y 80 to 95
    // is row 5.
    return GameCanvas.nextLayer(group, new int[]{15, 80, 15, 95}, new int[]{4, 0}, (byte)layer);
  }

  @Test
  public void passTypesStopTheirGroups() {
    // frames 30 open, 17 type 1, 6 type 2, 46 type 4, 0 type 5; groups 0 player, 1 enemy, 2 shot
    int[][] expected = {
        {GROUND, 1, 1, 1},
        {WALL, -1, -1, -1},
        {WATER, -1, -1, 1},
        {46, -1, 1, 1},
        {0, 1, -1, 1}};
    for (int[] row : expected) {
      for (int group = 0; group < 3; group++) {
        // Each frame is checked for the player, enemy and shot groups, all starting from layer 1.
        assertEquals("frame " + row[0] + " group " + group, row[group + 1], stepRight(group, row[0], 1));
      }
    }
  }

  @Test
  public void aBlockedCellWithAnUpperLayerIsCrossedOnItOnce() {
    assertEquals(8, stepRight(0, BRIDGE, 1));
    // without the low bit, or already on the upper layer, there is no change
    assertEquals(-1, stepRight(0, BRIDGE, 0));
    assertEquals(8, stepRight(0, BRIDGE, 8));
    // an open floor under a roof is walked under it
    assertEquals(0, stepRight(0, ROOF, 1));
    assertEquals(1, stepRight(0, GROUND, 8));
  }

  @Test
  public void movesLeftAndDownAreTestedToo() {
    GameCanvas.tiles[5][0] = WALL;
    // The box spans x 16 to 31, so 4 px left puts its left edge at 12, in column 0, where the wall
    // is.
    assertEquals(-1, GameCanvas.nextLayer(0, new int[]{16, 80, 31, 95}, new int[]{-4, 0}, (byte)1));
    GameCanvas.tiles[4][1] = WALL;
    // A -4 step in y goes down: y 76 falls in row 4, where column 1 is walled, while the box at x
    // 48 to 63 in column 3 passes.
    assertEquals(-1, GameCanvas.nextLayer(0, new int[]{16, 80, 31, 95}, new int[]{0, -4}, (byte)1));
    assertEquals(1, GameCanvas.nextLayer(0, new int[]{48, 80, 63, 95}, new int[]{0, -4}, (byte)1));
  }

  @Test
  public void aStepUpIsUnderARoofOnceTheRightEdgeIsUnderIt() {
    GameCanvas.tiles[6][1] = ROOF;
    // The box spans columns 0 and 1, and only column 1, under its right edge, holds the roof, yet
    // the result is 0.
    assertEquals(0, GameCanvas.nextLayer(0, new int[]{0, 95, 31, 95}, new int[]{0, 4}, (byte)1));
    GameCanvas.tiles[6][1] = GROUND;
    assertEquals(1, GameCanvas.nextLayer(0, new int[]{0, 95, 31, 95}, new int[]{0, 4}, (byte)1));
  }

  @Test
  public void nextPositionStopsAtWallsAndTheAreaEdge() {
    Player player = GameCanvas.player;
    player.x = 96;
    player.facing = 4;
    assertArrayEquals(new int[]{100, 0, 1}, player.nextPosition());
    GameCanvas.tiles[0][7] = WALL;
    // The wall in row 0, column 7 turns the third value to -1, while the new x of 100 is still
    // returned.
    assertArrayEquals(new int[]{100, 0, -1}, player.nextPosition());
    player.x = 192;
    // There is no wall near x 192, so this -1 comes from the area's edge.
    assertEquals(-1, player.nextPosition()[2]);
  }

  @Test
  public void thePlayerWalksUnderARoofAsAWhiteBox() {
    Player player = GameCanvas.player;
    GameCanvas.tiles[1][5] = ROOF;
    GameCanvas.tiles[1][6] = ROOF;
    player.x = 80;
    player.y = 0;
    player.fireDir = 2;
    for (int i = 0; i < 4; i++) {
      player.update();
    }
    // Four 4 px updates carry y from 0 to 16, into row 1, where both columns under the box are
    // roofed.
    assertEquals(16, player.y);
    assertEquals(0, player.layer);
    Image screen = Image.createImage(GameCanvas.screenW, GameCanvas.screenH);
    Graphics g = screen.getGraphics();
    g.setColor(0);
    g.fillRect(0, 0, GameCanvas.screenW, GameCanvas.screenH);
    player.paint(g);
    // the outline's corner, with nothing of the sprite inside it
    int[] rgb = new int[2];
    // Screen y is scrollY minus world y. The first read puts the outline's corner and the pixel
    // below it in both slots, then the second read overwrites slot 1 with a point 2 px inside,
    // which must stay black.
    screen.getRGB(rgb, 0, 1, 80 - GameCanvas.scrollX, GameCanvas.scrollY - 32, 1, 2);
    screen.getRGB(rgb, 1, 1, 82 - GameCanvas.scrollX, GameCanvas.scrollY - 30, 1, 1);
    assertEquals(0xFFFFFF, rgb[0] & 0xFFFFFF);
    assertEquals(0, rgb[1] & 0xFFFFFF);
  }
}
