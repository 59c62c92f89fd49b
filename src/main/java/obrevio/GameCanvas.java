/*
 * Runs a full-screen game as a state machine on its own thread: run calls step to update the
 * current state, repaints, then sleeps frameDelay milliseconds, while key callbacks only set
 * actionPressed or the player's fire direction for step to consume. States 1 and 2 show the splash
 * and are advanced by paint itself, 3 waits for a key, 4 is the menu, 5 plays, 6 and 7 show
 * level-end and final results, 8 counts down to exit, and 9 stops the loop. Level data is read
 * from a resource stream into static tile, spawn and path arrays, and the object pools are also
 * static, so other classes reach them and the collision helpers without a reference to this
 * canvas. Drawing goes map lower layer, objects listed under the overlay, the cached upper tiles,
 * objects over the overlay, then the HUD. Progress and the score table persist in the record
 * stores "lev" and "score".
 */
package obrevio;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

public class GameCanvas
extends FullCanvas
implements Runnable
, GameConstants
, CommandListener {
    /**
     * Parallel arrays indexed by spawn number and sized to spawnCount in loadLevel; spawnEnemies
     * consumes them in order once scrollY passes spawnY.
     */
    static byte[] spawnKind;
    static byte[] spawnAux;
    static byte[] spawnDir;
    static short[] spawnX;
    static short[] spawnY;
    /**
     * Packed path bytes read in sequence through pathPosA and pathPosB. A path is a run of bytes
     * with the high bit set, closed by one byte without it, and only the low 7 bits are kept.
     */
    static byte[] pathA;
    static byte[] pathB;
    /**
     * Map of 100 rows by 13 columns of 16-bit cell codes. The low byte is the lower-layer tile
     * code, the high byte the upper-layer code, and a zero high byte means the cell has no upper
     * layer. drawMap puts the highest row it shows at the top of the screen, so world y grows
     * upward.
     */
    static short[][] tiles;
    /**
     * Built from a byte array with sound type 1. playSound plays it while soundMode is 0, and it
     * is stopped by loadLevel and by the sound-off setting.
     */
    static Sound music = new Sound(new byte[]{2, 74, 58, 64, 4, 0, -109, 36, -126, 48, 33, 2, 48, 33, 2, 48, 33, 2, -48, 33, 3, 16, 33, 3, 112, 33, 3, 77, 33, 4, -111, 9, 2, 32, -116, 8, 64, -116, 8, 64, -116, 8, 64, -76, 8, 64, -60, 8, 64, -36, 8, 64, -48, 72, 16, -126, 8, -64, -124, 8, -64, -124, 8, -64, -124, 11, 64, -124, 12, 64, -124, 13, -64, -124, 13, 52, -124, 11, 48, -125, 12, 64, -124, 13, -64, -124, 13, 52, -124, 11, 48, -125, 12, 64, -124, 13, -64, -124, 13, 52, -124, 11, 48, -125, 13, 64, -124, 18, 70, 4, 32, 76, 0, 0}, 1);
    /**
     * Index 0 is shown by the help menu entry, 1 by the about entry, and 2 when no saved level can
     * be read.
     */
    static String[] helpTexts = new String[]{"\u4e00\u4e2a\u5173\u4e8e\u6218\u4e89\u4e0e\u548c\u5e73\u7684\u6545\u4e8b,\u4f60\u7684\u4efb\u52a1\u53ea\u662f\u6218\u6597,\u4e3a\u548c\u5e73\u4e0e\u8363\u8a89\u800c\u6218!\n\u64cd\u4f5c\u65b9\u6cd5:\n1\u952e\u5de6\u4e0a\u5f00\u706b,\n2\u952e\u4e0a\u5f00\u706b,\n3\u952e\u53f3\u4e0a\u5f00\u706b\n4\u952e\u5de6\u5f00\u706b,\n5\u952e\u4f7f\u5b50\u5f39\u7a7f\u5165\u6865\u6216\u623f\u4e0b,\n6\u952e\u53f3\u5f00\u706b,\n7\u952e\u5de6\u4e0b\u5f00\u706b,\n8\u952e\u4e0b\u5f00\u706b,\n9\u952e\u53f3\u4e0b\u5f00\u706b,\n\u65b9\u5411\u952e\u63a7\u5236\u79fb\u52a8.\n\u89c4\u5219\u4e0e\u63d0\u793a\uff1a\n\u6e38\u620f\u4e2d\u7684\u767d\u6846\u8868\u793a\u8eab\u4f53\u88ab\u969c\u788d\u7269\u5982\u623f\u5c4b\u6216\u6865\u6881\u906e\u6321,\u6b64\u65f6\u5e94\u6309\u4f4f\u6570\u5b575\u952e\u4f7f\u5b50\u5f39\u7a7f\u8fc7\u969c\u788d\u653b\u51fb.\u6e38\u620f\u4e2d\u6309\u5de6\u529f\u80fd\u952e\u8fd4\u56de\u4e3b\u83dc\u5355.\n\u53ea\u6709\u8fc7\u5173\u540e\u5386\u53f2\u8bb0\u5f55\u624d\u4f1a\u5c06\u6e38\u620f\u8fdb\u5ea6\u5b58\u50a8,\u6e38\u620f\u8fc7\u7a0b\u4e2d\u5386\u53f2\u8bb0\u5f55\u4e3a\u4e0d\u53ef\u9009.", "\u53d1\u884c\u5546\uff1a\n\u793a\u4f8b\u516c\u53f8\nwww.publisher.example\n\u5236\u4f5c\uff1a\n\u793a\u4f8b\u5de5\u4f5c\u5ba4\nwww.studio.example\n\u7248\u672c\uff1a\n102_1.0\n\u5ba2\u670d\u7535\u8bdd\uff1a\n000-00000000\n\u5ba2\u670dE-mail:\nservice@publisher.example", "\u6ca1\u6709\u7eaa\u5f55\uff01"};
    /**
     * The indexes match the cases in onMenuKey and updateMenu. Entry 0 is switched between two
     * literals, and code elsewhere tests it with == and !=. Those reference tests hold only
     * because every assignment uses the same interned literal, so any new value must be written
     * the same way.
     */
    static String[] menuItems = new String[]{"\u5f00\u59cb\u6e38\u620f", "\u5386\u53f2\u8bb0\u5f55", "\u7cfb\u7edf\u8bbe\u7f6e", "\u6e38\u620f\u5e2e\u52a9", "\u5173\u4e8e\u6e38\u620f", "\u5149\u8363\u699c", "\u9000\u51fa\u6e38\u620f"};
    String[] resultLines;
    /**
     * Shift amounts for the tile width and height, x first. A shift of 4 divides pixels by 16, so
     * pixel 40 falls in tile 2.
     */
    static byte[] tileShift = new byte[]{4, 4};
    /**
     * tileCodes turns a composite cell code into a base frame from this table plus an overlay
     * frame from tileIdx.
     */
    static byte[] tileBase = new byte[]{0, 12, 13, 58, 19};
    static byte[] tileIdx = new byte[]{1, 2, 3, 4, 5, 9, 10, 11, 14, 15, 16, 25, 26, 27, 28, 29, 30, 31, 32, 33, 36, 37, 38, 39, 48, 54, 55, 56, 57, 59, 64, 65};
    /**
     * Flags indexed by frame id. Bits 0 to 3 hold a pass type, bits 4 to 7 an alternative pass
     * type, and bits 8 to 11 a mask of the four half cells that keep the low nibble. A nonzero
     * upper byte also makes drawMap paint the lower layer beneath that upper tile. For example 306
     * is 0x132: pass type 2, alternative 3, mask 1.
     */
    static short[] tileFlags = new short[]{5, 5, 306, 562, 1363, 1363, 2, 2, 2, 5, 1107, 5, 5, 5, 1299, 1299, 787, 1, 1, 1, 1, 1, 1, 1, 1, 1299, 1299, 1, 1, 1, 19, 19, 19, 19, 1, 1, 1329, 1299, 1329, 1, 1, 1, 1, 1, 2, 5, 4, 4, 5, 2, 2, 2, 2, 2, 803, 803, 1315, 1315, 5, 1, 5, 5, 5, 5, 1, 1, 1, 1, 5, 5, 5, 5};
    static Display display;
    static AlertType alertType = AlertType.WARNING;
    /**
     * Number of levels. When level reaches this value after a level ends, updateLevelEnd shows the
     * victory result instead of loading another level.
     */
    byte maxStage = 3;
    static Font font;
    static short screenW;
    static short screenH;
    /**
     * Last pixel of the map, computed in startLevel. With 100 rows and 13 columns of 16-pixel
     * tiles these are 1599 and 207.
     */
    static short maxScrollY;
    static short maxScrollX;
    /**
     * Half the screen size, stored in a byte, so a screen side of 256 or more pixels does not fit.
     */
    static byte halfW;
    static byte halfH;
    /**
     * scrollX is the world x at the left screen edge. scrollY is the world y at the top edge and
     * scrollBase the world y at the bottom, kept equal to scrollY - screenH.
     */
    static int scrollX;
    static int scrollY;
    static int scrollBase;
    /**
     * The counts below give the number of live entries at the front of each pool. Removing an
     * entry shifts the later ones down, so the live entries stay in one run.
     */
    static byte spawnCount;
    static byte soundMode;
    /**
     * Index of the enemy being updated, so that enemyHit skips that enemy's own box. It is -1
     * outside the enemy loop.
     */
    static byte curEnemy;
    static byte enemyCount;
    static byte shotCount;
    static byte itemCount;
    static byte dropCount;
    /**
     * Next entry of the spawn arrays to consider, and the read positions in pathA and pathB.
     * loadLevel zeroes all three.
     */
    byte spawnIndex;
    byte pathPosA;
    byte pathPosB;
    /**
     * Starts at 1, so the splash begins with the white logo frame.
     */
    byte state = 1;
    byte level;
    static Player player;
    static Enemy[] enemies;
    static Shot[] shots;
    static Item[] items;
    static Drop[] drops;
    List settingsList;
    Form helpForm;
    Command okCmd;
    Command backCmd;
    ImageSprite sprite;
    byte mapRows;
    byte mapCols;
    boolean vibrateOn;
    int menuSel = 0;
    byte endTimer;
    byte killCount;
    /**
     * Set by key callbacks and cleared by the step method that acts on it, so one press triggers
     * at most one transition.
     */
    boolean actionPressed = false;
    /**
     * Upper-layer codes of the visible cells indexed by screen row and column, with 127 meaning
     * empty. drawMap fills it and drawTiles draws and clears it within the same paint.
     */
    byte[][] cellCache;
    /**
     * Two lists of object references, lower then upper, each closed by 127 and read by paintLayer.
     */
    byte[] drawOrder;
    /**
     * With the 32 entries of tileIdx these are 4 and 0. tileCodes uses them to send codes from 72
     * up to the base entries after the four reached by negative codes.
     */
    static byte tileSplitA = (byte)(128 / tileIdx.length);
    static byte tileSplitB = (byte)(128 % tileIdx.length);
    /**
     * Sleep per loop in milliseconds: 1000 during the splash, 200 in the menu and key wait, 100
     * while playing.
     */
    long frameDelay = 1000L;

    /**
     * Builds everything a game needs, in an order that matters. cellCache is allocated before
     * loadLevel, which clears it, and the player and pools come after loadLevel. updateMenu calls
     * this before restoring saved player data into the new player.
     */
    void startLevel() {
        // Collects garbage before the large map is allocated, because releaseLevel and the menu
        // leave unreferenced objects behind.
        System.gc();
        GameCanvas.tiles = new short[100][13];
        maxScrollY = (short)((GameCanvas.tiles.length << tileShift[1]) - 1);
        maxScrollX = (short)((GameCanvas.tiles[0].length << tileShift[0]) - 1);
        // Rows of tiles needed to cover the screen, plus 2 when a partial tile shows at each edge.
        // A height of 208 gives 13 rows; 220 gives 13 + 2 = 15.
        this.mapRows = (byte)(screenH >> tileShift[1]);
        if (screenH % GameConstants.tileSize[1] != 0) {
            this.mapRows = (byte)(this.mapRows + 2);
        }
        this.mapCols = (byte)(screenW >> tileShift[0]);
        if (screenW % GameConstants.tileSize[0] != 0) {
            this.mapCols = (byte)(this.mapCols + 2);
        }
        // One extra row and column, because drawMap and drawTiles iterate up to mapRows and
        // mapCols inclusive.
        this.cellCache = new byte[this.mapRows + 1][this.mapCols + 1];
        // Replaces the logo sheet in the shared sprite with 16 by 16 map frames, reusing the
        // existing object when there is one.
        this.loadImage(16, 16, "map");
        Assets.loadSprites();
        System.gc();
        this.loadLevel();
        int n;
        // Both slots hold the 127 terminator, so a paint before the first playFrame draws no
        // objects in either layer.
        this.drawOrder = new byte[2];
        this.drawOrder[1] = Byte.MAX_VALUE;
        this.drawOrder[0] = Byte.MAX_VALUE;
        // Pool sizes come from GameConstants. Every slot is filled now so that spawn and copyFrom
        // only overwrite fields and never allocate during play.
        GameCanvas.enemies = new Enemy[GameConstants.screenTileRows];
        GameCanvas.shots = new Shot[GameConstants.ammoCap];
        player = new Player();
        n = 0;
        while (n < GameConstants.screenTileRows) {
            GameCanvas.enemies[n] = new Enemy();
            ++n;
        }
        n = 0;
        while (n < GameConstants.ammoCap) {
            GameCanvas.shots[n] = new Shot();
            ++n;
        }
        GameCanvas.drops = new Drop[GameConstants.screenTileRows];
        n = 0;
        while (n < GameConstants.screenTileRows) {
            GameCanvas.drops[n] = new Drop();
            ++n;
        }
        GameCanvas.items = new Item[GameConstants.defaultTileRows];
        n = 0;
        while (n < GameConstants.defaultTileRows) {
            GameCanvas.items[n] = new Item();
            ++n;
        }
    }

    /**
     * Resets per-level state and reads resource "l" followed by the level number. The stream holds
     * 100 by 13 tile shorts, two shorts for SpriteType.setSize, the spawn count and the two path
     * lengths as bytes, the kind, aux and direction arrays, x and y pairs, then the two path
     * arrays. Any exception is only printed, which can leave a level partly loaded.
     */
    void loadLevel() {
        try {
            // Unless sound is off (mode 2), it stops the music when getState reports 0 and
            // switches to mode 1, so later playSound calls in this level use the alert tone.
            if (soundMode != 2) {
                if (music.getState() == 0) {
                    music.stop();
                }
                soundMode = 1;
            }
            this.vibrate();
            this.endTimer = 0;
            this.killCount = 0;
            enemyCount = 0;
            itemCount = 0;
            shotCount = 0;
            dropCount = 0;
            this.pathPosA = 0;
            this.pathPosB = 0;
            this.spawnIndex = 0;
            for (int i = 0; i <= this.mapRows; ++i) {
                for (int j = 0; j <= this.mapCols; ++j) {
                    this.cellCache[i][j] = Byte.MAX_VALUE;
                }
            }
            // The view starts at the bottom of the map, y 0 to screenH, centred horizontally. With
            // screenW 176: (207 - 176) >> 1 = 15.
            scrollY = screenH;
            scrollBase = 0;
            scrollX = maxScrollX - screenW >> 1;
            DataInputStream in = Resources.open("l" + this.level);
            for (int i = 0; i < GameCanvas.tiles.length; ++i) {
                for (int j = 0; j < GameCanvas.tiles[0].length; ++j) {
                    GameCanvas.tiles[i][j] = in.readShort();
                }
            }
            SpriteType.setSize(in.readShort(), in.readShort());
            spawnCount = in.readByte();
            GameCanvas.spawnKind = new byte[spawnCount];
            GameCanvas.spawnAux = new byte[spawnCount];
            GameCanvas.spawnDir = new byte[spawnCount];
            GameCanvas.spawnX = new short[spawnCount];
            GameCanvas.spawnY = new short[spawnCount];
            // The counts and lengths are signed bytes, so each holds at most 127 entries.
            GameCanvas.pathA = new byte[in.readByte()];
            GameCanvas.pathB = new byte[in.readByte()];
            in.readFully(GameCanvas.spawnKind, 0, spawnCount);
            in.readFully(GameCanvas.spawnAux, 0, spawnCount);
            in.readFully(GameCanvas.spawnDir, 0, spawnCount);
            short[] level2X = new short[]{15, 129, 0, 98, 177, 17, 81, 177, 0, 176, 136, 64, 0, 110, 17, 161, 74, 64, 177, 192, 98, 144, 0, 39, 111, 144, 77};
            short[] level2Y = new short[]{14, 32, 96, 119, 144, 224, 256, 320, 400, 416, 470, 528, 581, 663, 672, 704, 835, 944, 944, 1081, 1153, 1184, 1280, 1362, 1328, 1456, 1550};
            // For level 2 the stored positions are still read, which keeps the stream aligned for
            // the path data that follows.
            if (this.level == 2) {
                for (int i = 0; i < spawnCount; ++i) {
                    GameCanvas.spawnX[i] = in.readShort();
                    GameCanvas.spawnY[i] = in.readShort();
                }
                // level 2 replaces the stored spawn positions with fixed ones
                for (int i = 0; i < spawnCount; ++i) {
                    GameCanvas.spawnX[i] = level2X[i];
                    GameCanvas.spawnY[i] = level2Y[i];
                }
            } else {
                for (int i = 0; i < spawnCount; ++i) {
                    GameCanvas.spawnX[i] = in.readShort();
                    GameCanvas.spawnY[i] = in.readShort();
                }
            }
            in.readFully(GameCanvas.pathA, 0, GameCanvas.pathA.length);
            in.readFully(GameCanvas.pathB, 0, GameCanvas.pathB.length);
            in.close();
            System.gc();
        }
        catch (Exception e) {
            System.out.println("init level err: " + e);
        }
    }

    /**
     * States 0 to 2 and 9 have no update here: paint advances the splash states, and 9 ends the
     * loop in run.
     */
    void step() {
        switch (this.state) {
            case 3: {
                this.waitKey();
                break;
            }
            case 4: {
                this.updateMenu();
                break;
            }
            case 5: {
                this.playFrame();
                break;
            }
            case 6: {
                this.updateLevelEnd();
                break;
            }
            case 7: {
                this.updateGameOver();
                break;
            }
            case 8: {
                this.updateQuit();
            }
        }
    }

    /**
     * The loop ends once state passes 8, which only updateQuit and hideNotify do by setting 9. An
     * interrupted sleep just starts the next frame early.
     */
    public void run() {
        while (this.state <= 8) {
            this.step();
            this.repaint();
            try {
                Thread.sleep(this.frameDelay);
            }
            catch (Exception e) {
            }
        }
    }

    /**
     * Any key in state 3 sets actionPressed, and the next step moves to the menu.
     */
    void waitKey() {
        this.frameDelay = 200L;
        if (this.actionPressed) {
            this.actionPressed = false;
            this.state = 4;
        }
    }

    /**
     * Acts only on menu entries 0 and 1, because onMenuKey raises actionPressed for no others.
     * Entry 0 starts level 0 when the first label is the start literal; otherwise play resumes
     * with the level already in memory. Both entries fall through to play at 100 ms per frame.
     */
    void updateMenu() {
        this.frameDelay = 200L;
        if (this.actionPressed) {
            switch (this.menuSel) {
                case 0: {
                    // startLevel runs only for the start literal. After it, the label becomes the
                    // continue literal, and onMenuKey then skips entry 1 so a save cannot be
                    // loaded over a running game.
                    if (menuItems[0] != "\u5f00\u59cb\u6e38\u620f") break;
                    this.startLevel();
                    menuItems[0] = "\u7ee7\u7eed\u6e38\u620f";
                    break;
                }
                case 1: {
                    try {
                        // The record layout matches saveLevel: a level byte, the player's item
                        // ids, then the shot sprite bytes. startLevel must run between reading the
                        // level and the rest, because it loads that level and creates the player
                        // the bytes go into.
                        RecordStore rs = RecordStore.openRecordStore("lev", false);
                        ByteArrayInputStream bais = new ByteArrayInputStream(rs.getRecord(1));
                        DataInputStream dis = new DataInputStream(bais);
                        this.level = dis.readByte();
                        this.startLevel();
                        for (int i = 0; i < player.itemIds.length; ++i) {
                            player.itemIds[i] = dis.readByte();
                        }
                        for (int i = 0; i < player.shotSprites.length; ++i) {
                            player.shotSprites[i] = dis.readByte();
                        }
                        bais.close();
                        dis.close();
                        rs.closeRecordStore();
                        menuItems[0] = "\u7ee7\u7eed\u6e38\u620f";
                        break;
                    }
                    catch (Exception e) {
                        // A missing store throws here. The form shows the no-record text and the
                        // menu stays in state 4. The title check avoids rebuilding the form when
                        // it already holds this text.
                        if (this.helpForm.getTitle() != "\u5386\u53f2\u8bb0\u5f55") {
                            this.helpForm.delete(0);
                            this.helpForm.setTitle("\u5386\u53f2\u8bb0\u5f55");
                            this.helpForm.append(helpTexts[2]);
                        }
                        display.setCurrent(this.helpForm);
                        this.actionPressed = false;
                        return;
                    }
                }
            }
            this.frameDelay = 100L;
            this.state = 5;
            this.actionPressed = false;
        }
    }

    /**
     * Shares the canvas lock with drawGame, so a paint never sees drawOrder or the pools halfway
     * through an update. Each pool is updated in turn. A dead entry is removed by shifting the
     * rest down without advancing the index, and a live visible one is appended to the lower or
     * upper draw list. The scroll is then adjusted.
     */
    synchronized void playFrame() {
        int prevPlayerY = player.y;
        int upperCount = 0;
        this.spawnEnemies();
        // entries drawn after the overlay tiles: room for the player, every object and a 127
        byte[] upper = new byte[enemyCount + GameConstants.ammoCap + itemCount + dropCount + 2];
        // entries drawn before the overlay tiles, followed by the upper ones and the other 127
        this.drawOrder = new byte[upper.length + 1];
        int lowerCount = 0;
        GameCanvas.player.update();
        // The player died: play the end sound unless muted, store the score, show the defeat
        // result, then free the level. The return keeps the rest of the frame from touching the
        // released objects.
        if (player.state == -1) {
            if (GameCanvas.soundMode != 2) {
                GameCanvas.soundMode = 0;
                GameCanvas.playSound();
            }
            this.vibrate();
            this.actionPressed = false;
            this.saveScore();
            this.state = 7;
            this.setResult(2);
            this.releaseLevel();
            return;
        }
        // Player type 1 goes to the lower list and is drawn beneath the overlay tiles. Any other
        // type is drawn above them.
        switch (GameCanvas.player.type) {
            case 1: {
                this.drawOrder[lowerCount++] = 0;
                break;
            }
            default: {
                upper[upperCount++] = 0;
            }
        }
        byte i = 0;
        while (i < enemyCount) {
            // Setting curEnemy before update lets collision checks made inside it skip this enemy.
            GameCanvas.curEnemy = i;
            enemies[i].update();
            if (enemies[i].state == -1) {
                // Only an enemy removed with no health left gives points, a kill and a drop. The
                // drop is spawned before the shift below overwrites slot i.
                if (enemies[i].health <= 0) {
                    GameCanvas.player.score += enemies[i].getPoints();
                    ++this.killCount;
                    if (dropCount < GameConstants.screenTileRows) {
                        drops[dropCount++].spawn(0, enemies[i].x, enemies[i].y, enemies[i].type, enemies[i].fireDir);
                    }
                }
                --enemyCount;
                int m = i;
                while (m < enemyCount) {
                    enemies[m].copyFrom(enemies[m + 1]);
                    ++m;
                }
            } else {
                if (enemies[i].onScreen) {
                    switch (enemies[i].type) {
                        case 1: {
                            // Reference byte 0x20 | i decodes in paintLayer as kind 1 with index
                            // i.
                            this.drawOrder[lowerCount++] = (byte)(0x20 | i);
                            break;
                        }
                        default: {
                            upper[upperCount++] = (byte)(0x20 | i);
                        }
                    }
                }
                ++i;
            }
        }
        GameCanvas.curEnemy = -1;
        int j = 0;
        while (j < shotCount) {
            shots[j].update();
            if (shots[j].state == -1) {
                --shotCount;
                int m = j;
                while (m < shotCount) {
                    shots[m].copyFrom(shots[m + 1]);
                    ++m;
                }
            } else {
                switch (shots[j].type) {
                    case 1: {
                        // 0x40 | j gives kind 2 for j below 32 and kind 3 from 32 up; paintLayer
                        // masks with 63 to recover j.
                        this.drawOrder[lowerCount++] = (byte)(0x40 | j);
                        break;
                    }
                    default: {
                        upper[upperCount++] = (byte)(0x40 | j);
                    }
                }
                ++j;
            }
        }
        int k = 0;
        while (k < itemCount) {
            items[k].update();
            if (items[k].state == -1) {
                --itemCount;
                int m = k;
                while (m < itemCount) {
                    items[m].copyFrom(items[m + 1]);
                    ++m;
                }
            } else {
                if (items[k].onScreen) {
                    // Only an item of type 0 in state 1 goes beneath the overlay tiles.
                    if (items[k].state == 1 && items[k].type == 0) {
                        // 0xA0 | k cast to a byte is kind 5 (bits 101) with index k.
                        this.drawOrder[lowerCount++] = (byte)(0xFFFFFFA0 | k);
                    } else {
                        upper[upperCount++] = (byte)(0xFFFFFFA0 | k);
                    }
                }
                ++k;
            }
        }
        int l = 0;
        while (l < dropCount) {
            drops[l].update();
            if (drops[l].state == -1) {
                --dropCount;
                // The finished drop's data is read into a new item before compaction overwrites
                // slot l, and only while the item pool has room.
                if (drops[l].dropId != -1 && itemCount < GameConstants.defaultTileRows) {
                    items[itemCount++].spawn(drops[l].x, drops[l].y, drops[l].type, drops[l].dropId);
                }
                int m = l;
                while (m < dropCount) {
                    drops[m].copyFrom(drops[m + 1]);
                    ++m;
                }
            } else {
                if (drops[l].onScreen) {
                    switch (drops[l].type) {
                        case 0: {
                            // 0x80 | l is kind 4 with index l.
                            this.drawOrder[lowerCount++] = (byte)(0xFFFFFF80 | l);
                            break;
                        }
                        default: {
                            upper[upperCount++] = (byte)(0xFFFFFF80 | l);
                        }
                    }
                }
                ++l;
            }
        }
        // Layout after this block: lower entries, 127, upper entries, 127. paintLayer's first call
        // stops at the first terminator and returns the start of the upper list.
        this.drawOrder[lowerCount++] = Byte.MAX_VALUE;
        for (int i2 = 0; i2 < upperCount; ++i2) {
            this.drawOrder[lowerCount + i2] = upper[i2];
        }
        this.drawOrder[lowerCount + upperCount] = Byte.MAX_VALUE;
        // Horizontal scroll centres the player and is clamped so the view stays inside 0 to
        // maxScrollX.
        scrollX = player.x - halfW;
        if (scrollX < 0) {
            scrollX = 0;
        } else {
            if (scrollX > maxScrollX - screenW) {
                scrollX = maxScrollX - screenW;
            }
        }
        // Vertical scrolling runs only until the top of the map is reached. dy is positive when
        // the player moved toward the bottom of the screen, since world y grows upward.
        if (scrollY < maxScrollY) {
            int dy = prevPlayerY - player.y;
            // Scrolling down follows the player only while it is at least halfH below the top and
            // scrollBase is not on a multiple of 200. A move that would cross such a boundary
            // snaps to it. Example: scrollBase 410 with dy 15 gives 395 (mod 195 > 10), plus 5,
            // which is 400.
            if (dy > 0 && scrollBase > 0) {
                if (scrollY - player.y >= halfH) {
                    int oldMod = scrollBase % 200;
                    if (oldMod != 0) {
                        scrollBase -= dy;
                        scrollY -= dy;
                        int newMod = scrollBase % 200;
                        if (newMod != 0 && newMod > oldMod) {
                            scrollBase += 200 - newMod;
                            scrollY = scrollBase + screenH;
                        }
                    }
                }
            } else if (dy < 0 && scrollY - player.y <= halfH) {
                int oldMod = scrollY % 200;
                // hold the screen at a 200-pixel boundary while enemies are visible
                if (oldMod == 0 && enemyCount != 0) {
                    for (int m = 0; m < enemyCount; ++m) {
                        if (!enemies[m].onScreen) continue;
                        return;
                    }
                }
                // With enemies present the view cannot pass a 200-pixel boundary in one move.
                // Example: scrollY 590 with dy -15 gives 605 (mod 5 < 190), minus 5, which is 600.
                scrollY -= dy;
                if (enemyCount != 0) {
                    int newMod = scrollY % 200;
                    if (newMod != 0 && newMod < oldMod) {
                        scrollY -= newMod;
                    }
                }
                if (scrollY > maxScrollY) {
                    scrollY = maxScrollY;
                }
            }
        } else {
            // The top of the map is reached. Once no enemies remain the end sound starts on the
            // first frame, and after 30 more frames (about 3 seconds at 100 ms) the level-end
            // result is shown.
            scrollY = maxScrollY;
            if (enemyCount == 0) {
                if (this.endTimer == 0 && GameCanvas.soundMode != 2) {
                    GameCanvas.soundMode = 0;
                    GameCanvas.playSound();
                }
                if (this.endTimer >= 30) {
                    this.actionPressed = false;
                    this.setResult(0);
                    this.state = 6;
                } else {
                    ++this.endTimer;
                }
            }
        }
        // Recomputed every frame that reaches here so blocked and the bottom edge follow scrollY.
        // The early return above leaves scrollY unchanged, so it needs no update.
        scrollBase = scrollY - screenH;
    }

    /**
     * On a key press the level number advances. With levels left, progress is saved first, so a
     * later resume starts at the new level, then the map and spawns reload and the player is reset
     * for play. After the last level the score is stored, the save is deleted and the victory
     * result is shown.
     */
    private void updateLevelEnd() {
        if (this.actionPressed) {
            this.actionPressed = false;
            ++this.level;
            if (this.level < this.maxStage) {
                this.saveLevel();
                this.loadLevel();
                player.reset();
                this.state = 5;
            } else {
                this.actionPressed = false;
                this.saveScore();
                this.deleteSavedLevel();
                this.state = 7;
                this.setResult(1);
                this.releaseLevel();
            }
        }
    }

    /**
     * Resets the first menu label and the level, so the next start goes through startLevel again
     * and rebuilds what releaseLevel freed.
     */
    void updateGameOver() {
        if (this.actionPressed) {
            this.actionPressed = false;
            menuItems[0] = "\u5f00\u59cb\u6e38\u620f";
            this.level = 0;
            this.state = 4;
        }
    }

    /**
     * Counts 30 frames in state 8, then stops the loop and asks the application to exit.
     */
    void updateQuit() {
        ++this.endTimer;
        if (this.endTimer > 30) {
            this.state = 9;
            nuggetWar.exit();
        }
    }

    /**
     * Drops every per-level reference so the collector can reclaim it. Nulling sprite makes the
     * next loadImage construct a new sprite rather than reload this one.
     */
    void releaseLevel() {
        GameCanvas.tiles = null;
        this.sprite = null;
        GameCanvas.player = null;
        GameCanvas.enemies = null;
        GameCanvas.shots = null;
        GameCanvas.drops = null;
        GameCanvas.items = null;
        this.cellCache = null;
        this.drawOrder = null;
        Assets.release();
        System.gc();
    }

    /**
     * Result 0 is a cleared level, 1 the final victory and 2 a defeat. Only result 0 changes the
     * score.
     */
    void setResult(int result) {
        switch (result) {
            case 0: {
                this.resultLines = new String[5];
                this.resultLines[0] = "\u606d\u559c\u8fc7\u5173";
                // Uses the level number before updateLevelEnd increments it. Example: health 50, 2
                // lives, level 0 gives (50 + 200) * 1000 / 500 = 500; with 12 kills the reward is
                // 500 + 1200 = 1700.
                int lifeReward = (player.health + player.lives * 100) * (this.level * 1000 + 1000) / 500;
                int reward = lifeReward + this.killCount * 100;
                this.resultLines[1] = "\u5956\u52b1: " + reward;
                this.resultLines[2] = "\u751f\u547d\u5956\u52b1: " + lifeReward;
                this.resultLines[3] = "\u6b7c\u654c\u5956\u52b1: " + this.killCount + "*100";
                this.resultLines[4] = "\u6309\u4efb\u610f\u952e\u7ee7\u7eed";
                player.score += reward;
                break;
            }
            case 1: {
                this.resultLines = new String[4];
                this.resultLines[0] = "\u606d\u559c\u51ef\u65cb\u5f52\u6765";
                this.resultLines[1] = "\u785d\u70df\u8fd8\u5728\u5f25\u6f2b";
                this.resultLines[2] = "\u8363\u8a89\u548c\u5e73\u6218\u4e89\u4ece\u672a\u505c\u6b62";
                this.resultLines[3] = "\u6309\u4efb\u610f\u952e\u8fd4\u56de";
                break;
            }
            case 2: {
                this.resultLines = new String[4];
                this.resultLines[0] = "\u6218\u4e89\u5931\u8d25";
                this.resultLines[1] = "\u4e3a\u8363\u8a89\u800c\u6218";
                this.resultLines[2] = "\u5386\u53f2\u5c06\u94ed\u8bb0\u751f\u547d\u4e0e\u727a\u7272";
                this.resultLines[3] = "\u6309\u4efb\u610f\u952e\u8fd4\u56de";
            }
        }
    }

    /**
     * Errors are ignored, including the case where the store does not exist.
     */
    private void deleteSavedLevel() {
        try {
            RecordStore.deleteRecordStore("lev");
        }
        catch (Exception e) {
        }
    }

    /**
     * Writes the same layout that updateMenu reads back. Record 1 is added on the first save and
     * overwritten afterwards. Any error is ignored, so a failed save leaves the previous record in
     * place.
     */
    private void saveLevel() {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeByte(this.level);
            for (int i = 0; i < player.itemIds.length; ++i) {
                dos.writeByte(player.itemIds[i]);
            }
            for (int i = 0; i < player.shotSprites.length; ++i) {
                dos.writeByte(player.shotSprites[i]);
            }
            byte[] data = baos.toByteArray();
            RecordStore rs = RecordStore.openRecordStore("lev", true);
            if (rs.getNumRecords() == 0) {
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(1, data, 0, data.length);
            }
            rs.closeRecordStore();
        }
        catch (Exception e) {
        }
    }

    /**
     * Draws entries from idx up to the next 127 and returns the index just past that terminator.
     */
    int paintLayer(Graphics g, int idx) {
        while (this.drawOrder[idx] != Byte.MAX_VALUE) {
            // upper 3 bits select the object kind, lower 5 bits its index. Shots take kinds 2 and
            // 3, so the 50-shot pool gets 6 index bits.
            switch (this.drawOrder[idx] >> 5 & 7) {
                case 0: {
                    player.paint(g);
                    break;
                }
                case 1: {
                    enemies[this.drawOrder[idx] & 31].paint(g);
                    break;
                }
                case 2: 
                case 3: {
                    shots[this.drawOrder[idx] & 63].paint(g);
                    break;
                }
                case 5: {
                    items[this.drawOrder[idx] & 31].paint(g);
                    break;
                }
                case 4: {
                    drops[this.drawOrder[idx] & 31].paint(g);
                }
            }
            ++idx;
        }
        return ++idx;
    }

    /**
     * The map's lower layer comes first, then objects beneath the overlay, then the upper tiles
     * cached by drawMap, then the remaining objects and the HUD.
     */
    synchronized void drawGame(Graphics g) {
        this.drawMap(g);
        int idx = this.paintLayer(g, 0);
        this.drawTiles(g);
        this.paintLayer(g, idx);
        player.paintHud(g);
    }

    void drawPressAny(Graphics g) {
        // The colour follows the parity of the clock in milliseconds, so the prompt flashes
        // without a fixed rhythm.
        if (System.currentTimeMillis() % 2L == 0L) {
            g.setColor(0xFFFFFF);
        } else {
            g.setColor(0);
        }
        g.drawString("\u6309\u4efb\u610f\u952e\u8fdb\u5165", screenW >> 1, screenH - 2, Graphics.HCENTER | Graphics.BOTTOM);
    }

    /**
     * Each paint advances state by one, so the splash runs from state 1 (white, frame 0) through 2
     * (black, frame 1) to the key wait in state 3, roughly one second apiece at the 1000 ms frame
     * delay.
     */
    void drawFade(Graphics g) {
        int frame = 1;
        switch (this.state) {
            case 0: {
                g.setColor(0xFFFFFF);
                frame = 1;
                break;
            }
            case 1: {
                g.setColor(0xFFFFFF);
                frame = 0;
                break;
            }
            default: {
                g.setColor(0);
                frame = 1;
            }
        }
        ++this.state;
        g.fillRect(0, 0, screenW, screenH);
        // The sprite still holds the 128 by 128 logo sheet loaded by the constructor at this
        // point.
        this.sprite.draw(g, screenW - this.sprite.width >> 1, 128 + (screenH - this.sprite.height >> 1), frame);
    }

    public void paint(Graphics g) {
        g.setFont(font);
        switch (this.state) {
            case 0: 
            case 1: 
            case 2: {
                this.drawFade(g);
                break;
            }
            case 3: {
                this.drawPressAny(g);
                break;
            }
            case 4: {
                this.drawMenu(g);
                break;
            }
            case 5: {
                this.drawGame(g);
                break;
            }
            case 6: 
            case 7: 
            case 8: {
                this.drawResult(g);
            }
        }
    }

    /**
     * Leaving the canvas while quitting exits at once. Otherwise, unless the canvas gave way to
     * its own settings list or help form, it returns to the menu. A game hidden during play is
     * offered as continue, and hiding in states 0, 1, 3 or 7 resets the label to start.
     */
    public void hideNotify() {
        if (this.state == 8) {
            this.state = 9;
            nuggetWar.exit();
            return;
        }
        if (this.state != 9) {
            if (display.getCurrent() != this.settingsList && display.getCurrent() != this.helpForm) {
                switch (this.state) {
                    case 0: 
                    case 1: 
                    case 3: 
                    case 7: {
                        menuItems[0] = "\u5f00\u59cb\u6e38\u620f";
                        break;
                    }
                    case 5: {
                        menuItems[0] = "\u7ee7\u7eed\u6e38\u620f";
                    }
                }
                this.state = 4;
            }
        }
    }

    /**
     * Spawns every pending entry whose y lies below the view top. When the pool is full the entry
     * is skipped, but spawnIndex still advances.
     */
    void spawnEnemies() {
        while (this.spawnIndex < spawnCount && scrollY > spawnY[this.spawnIndex]) {
            if (enemyCount < GameConstants.screenTileRows) {
                // a path runs while the high bit is set and ends with the first byte without it
                byte len = 0;
                byte idx;
                // Counts the path length up to and including the first byte without the high bit.
                // The loop below fills the array from the end, so the stored order is reversed.
                // Example: bytes 0x83, 0x05 give length 2 and pathDirA = {5, 3}.
                do {
                    idx = len;
                    len = (byte)(len + 1);
                } while ((GameCanvas.pathA[this.pathPosA + idx] & 0x80) == 128);
                byte[] pathDirA = new byte[len];
                int n = len - 1;
                while (n >= 0) {
                    pathDirA[n] = (byte)(GameCanvas.pathA[this.pathPosA++] & 0x7F);
                    --n;
                }
                len = 0;
                do {
                    idx = len;
                    len = (byte)(len + 1);
                } while ((GameCanvas.pathB[this.pathPosB + idx] & 0x80) == 128);
                byte[] pathDirB = new byte[len];
                int n2 = len - 1;
                while (n2 >= 0) {
                    pathDirB[n2] = (byte)(GameCanvas.pathB[this.pathPosB++] & 0x7F);
                    --n2;
                }
                enemies[enemyCount++].setup(GameCanvas.spawnKind[this.spawnIndex], GameCanvas.spawnX[this.spawnIndex], GameCanvas.spawnY[this.spawnIndex], GameCanvas.spawnDir[this.spawnIndex], pathDirA, pathDirB, GameCanvas.spawnAux[this.spawnIndex]);
            }
            ++this.spawnIndex;
        }
    }

    /**
     * Uses the same cell origins as drawMap, so each cached upper tile lands on its lower cell.
     * Clearing every visited cell to 127 keeps codes from a previous frame from being drawn again.
     */
    void drawTiles(Graphics g) {
        int x = -scrollX % GameConstants.tileSize[0];
        int y = scrollY % GameConstants.tileSize[1];
        if (y != 0) {
            y -= GameConstants.tileSize[1];
        }
        for (int r = 0; r <= this.mapRows; ++r) {
            if (y >= screenH) break;
            y += GameConstants.tileSize[1];
            int cx = x;
            for (int c = 0; c <= this.mapCols && cx < screenW; ++c, cx += GameConstants.tileSize[0]) {
                if (this.cellCache[r][c] != Byte.MAX_VALUE) {
                    byte[] cIds = GameCanvas.tileCodes(this.cellCache[r][c]);
                    for (int i = 0; i < 2; ++i) {
                        if (cIds[i] == -1) continue;
                        this.sprite.draw(g, cx, y, cIds[i]);
                    }
                }
                this.cellCache[r][c] = Byte.MAX_VALUE;
            }
        }
    }

    /**
     * Returns {base frame, overlay frame}, where -1 means no base. Codes 0 to 71 are plain frames.
     * A negative code c uses id |c| - 1: -1 gives {0, 1} and -33 gives {12, 1}. Codes from 72 use
     * id c - 72 offset by tileSplitA: 75 gives {tileBase[4], tileIdx[3]} = {19, 4}.
     */
    static byte[] tileCodes(int code) {
        byte[] cIds = new byte[2];
        if (code < 0) {
            int id = Math.abs(code) - 1;
            cIds[0] = tileBase[id / tileIdx.length];
            cIds[1] = tileIdx[id % tileIdx.length];
        } else if (code >= 72) {
            int id = code - (72 - tileSplitB);
            cIds[0] = tileBase[id / tileIdx.length + tileSplitA];
            cIds[1] = tileIdx[id % tileIdx.length];
        } else {
            cIds[1] = (byte)code;
            cIds[0] = -1;
        }
        return cIds;
    }

    /**
     * Clears the screen and draws the visible lower layer from the highest row down, one tile row
     * per screen row. For cells with an upper code it fills cellCache at screen-relative position
     * (maxR - r, c - minC) instead.
     */
    void drawMap(Graphics g) {
        int cc;
        g.setColor(0);
        g.fillRect(0, 0, screenW, screenH);
        int minC = scrollX >> tileShift[0];
        int maxR = scrollY >> tileShift[1];
        int cx = -scrollX % GameConstants.tileSize[0];
        int cy = scrollY % GameConstants.tileSize[1];
        // When scrollY is on a tile edge, row maxR starts exactly at the top and the row above is
        // not needed. Example: scrollY 320 gives maxR 20, lowered to 19.
        if (cy == 0) {
            if (maxR != 0) {
                --maxR;
            }
        } else {
            cy -= GameConstants.tileSize[1];
        }
        if (maxR >= GameCanvas.tiles.length) {
            maxR = GameCanvas.tiles.length - 1;
        }
        int minR = maxR - this.mapRows;
        if (cy == 0) {
            ++minR;
        }
        if (minR >= GameCanvas.tiles.length) {
            minR = GameCanvas.tiles.length - 1;
        } else if (minR < 0) {
            minR = 0;
        }
        int maxC = minC + this.mapCols;
        if (cx == 0) {
            --maxC;
        }
        if (maxC >= GameCanvas.tiles[0].length) {
            maxC = GameCanvas.tiles[0].length - 1;
        }
        int r = maxR;
        while (r >= minR) {
            if (cy < screenH) {
                cy += GameConstants.tileSize[1];
                int cr = maxR - r;
                cc = cx;
                for (int c = minC; c <= maxC; ++c) {
                    if (cc < screenW) {
                        byte[] cIds;
                        int cCol = c - minC;
                        if ((GameCanvas.tiles[r][c] & 0xFF00) == 0) {
                            // The low byte is cast to a byte, so codes of 128 and above reach
                            // tileCodes as negative composite codes.
                            cIds = GameCanvas.tileCodes((byte)GameCanvas.tiles[r][c]);
                            for (int i = 0; i < 2; ++i) {
                                if (cIds[i] == -1) continue;
                                this.sprite.draw(g, cc, cy, cIds[i]);
                            }
                        } else {
                            // the upper layer is remembered and drawn later by drawTiles
                            this.cellCache[cr][cCol] = (byte)(GameCanvas.tiles[r][c] >> 8);
                            cIds = GameCanvas.tileCodes(this.cellCache[cr][cCol]);
                            // An upper tile whose flags have a nonzero upper byte covers only part
                            // of the cell, so the lower layer is drawn beneath it here.
                            if ((GameCanvas.tileFlags[cIds[1]] & 0xFF00) != 0) {
                                cIds = GameCanvas.tileCodes((byte)(GameCanvas.tiles[r][c] & 0xFF));
                                for (int i = 0; i < 2; ++i) {
                                    if (cIds[i] == -1) continue;
                                    this.sprite.draw(g, cc, cy, cIds[i]);
                                }
                            }
                        }
                        cc += GameConstants.tileSize[0];
                    }
                }
            }
            --r;
        }
    }

    /**
     * The box width comes from the first label's string width, so labels drawn wider than it
     * overflow the box.
     */
    void drawMenu(Graphics g) {
        g.setColor(0x292929);
        g.fillRect(0, 0, screenW, screenH);
        g.setFont(font);
        int lineH = font.getHeight() + 6;
        int width = g.getFont().stringWidth("\u5f00\u59cb\u6e38\u620f") + 6;
        int startX = screenW - width >> 1;
        int listH = lineH * menuItems.length;
        int startY = this.getHeight() - listH >> 1;
        g.setColor(0);
        g.fillRect(startX + 3, startY + 3, width + 1, listH);
        g.drawRect(startX - 1, startY - 1, width + 2, listH + 1);
        g.setColor(0x6C718F);
        g.fillRect(startX, startY, width + 1, listH);
        int i = 0;
        while (i < menuItems.length) {
            int lineY = startY + i * lineH;
            // The selected entry gets a filled bar; the others get a light top line and a dark
            // bottom line.
            if (this.menuSel != i) {
                g.setColor(0xE7FA49);
                g.drawLine(startX, lineY, startX + width, lineY);
                g.setColor(0x030303);
                g.drawLine(startX, lineY + lineH - 1, startX + width, lineY + lineH - 1);
            } else {
                g.setColor(0x2379ED);
                g.fillRect(startX, lineY, width + 1, lineH);
            }
            // Each label is drawn twice, 2 pixels apart, in dark then white, to give a shadow.
            g.setColor(0x252525);
            g.drawString(menuItems[i], startX + 4, lineY + 4, 0);
            g.setColor(0xFFFFFF);
            g.drawString(menuItems[i], startX + 4, lineY + 2, 0);
            ++i;
        }
        g.setColor(0);
        g.drawString("\u786e\u5b9a", 2, screenH - 3, Graphics.LEFT | Graphics.BOTTOM);
        g.setColor(0xFFFFFF);
        g.drawString("\u786e\u5b9a", 2, screenH - 4, Graphics.LEFT | Graphics.BOTTOM);
    }

    void drawResult(Graphics g) {
        int lineH = font.getHeight() + 4;
        int startY = screenH - (this.resultLines.length - 1) * lineH >> 1;
        g.setFont(font);
        g.setColor(0x7689A4);
        g.fillRect(0, 0, screenW, screenH);
        g.setColor(0x030303);
        g.fillRect(4, lineH + 5, screenW - 8, screenH);
        g.fillArc(3, 3, 3, 3, 0, 360);
        g.fillArc(screenW - 6, 3, 3, 3, 0, 360);
        g.fillArc(3, lineH, 3, 3, 0, 360);
        g.fillArc(screenW - 6, lineH, 3, 3, 0, 360);
        g.setColor(0xAAAAAA);
        g.drawRect(0, 0, screenW - 1, screenH - 1);
        g.setColor(0xFFFFFF);
        g.drawLine(3, lineH + 5, screenW - 4, lineH + 5);
        g.drawString(this.resultLines[0], halfW, 4, Graphics.HCENTER | Graphics.TOP);
        int i = 1;
        while (i < this.resultLines.length) {
            g.setColor(0x292929);
            g.drawString(this.resultLines[i], halfW, startY + 1, Graphics.HCENTER | Graphics.TOP);
            g.setColor(0xFFFFFF);
            g.drawString(this.resultLines[i], halfW, startY, Graphics.HCENTER | Graphics.TOP);
            startY += lineH;
            ++i;
        }
    }

    /**
     * Codes -1 to -4 are the platform's arrow keys and -6 its left soft key, which returns to the
     * menu without freeing the level so it can be resumed. Every other handled key only stores a
     * fire direction value for the player to read; keyReleased clears it.
     */
    void onGameKey(int keyCode) {
        switch (keyCode) {
            case -6: {
                this.state = 4;
                this.repaint();
                break;
            }
            case -4: {
                player.fireDir = 4;
                break;
            }
            case -3: {
                player.fireDir = 0;
                break;
            }
            case -2: {
                player.fireDir = 6;
                break;
            }
            case -1: {
                player.fireDir = 2;
                break;
            }
            case KEY_NUM1: {
                player.fireDir = 1;
                break;
            }
            case KEY_NUM2: {
                player.fireDir = 10;
                break;
            }
            case KEY_NUM3: {
                player.fireDir = 3;
                break;
            }
            case KEY_NUM4: {
                player.fireDir = 8;
                break;
            }
            case KEY_NUM5: {
                player.fireDir = 53;
                break;
            }
            case KEY_NUM6: {
                player.fireDir = 12;
                break;
            }
            case KEY_NUM7: {
                player.fireDir = 7;
                break;
            }
            case KEY_NUM8: {
                player.fireDir = 14;
                break;
            }
            case KEY_NUM9: {
                player.fireDir = 5;
                break;
            }
        }
    }

    /**
     * Ignores keys while the settings list or help form is on screen. Code -2 moves down and -1
     * moves up, clamped to the list. While the continue label shows, entry 1 is skipped in both
     * directions: from 0, down lands on 2. The select keys act on the current entry.
     */
    void onMenuKey(int keyCode) {
        if (GameCanvas.display.getCurrent() == this) {
            switch (keyCode) {
                case -2: {
                    if (this.menuSel < menuItems.length - 1) {
                        ++this.menuSel;
                    }
                    if (this.menuSel == 1 && menuItems[0] == "\u7ee7\u7eed\u6e38\u620f") {
                        ++this.menuSel;
                    }
                    break;
                }
                case -1: {
                    if (this.menuSel > 0) {
                        --this.menuSel;
                    }
                    if (this.menuSel != 1 || menuItems[0] != "\u7ee7\u7eed\u6e38\u620f") break;
                    --this.menuSel;
                    break;
                }
                case -6: 
                case -5: 
                case KEY_NUM5: {
                    switch (this.menuSel) {
                        case 0: 
                        // These entries are handled by updateMenu on the next step rather than
                        // here.
                        case 1: {
                            this.actionPressed = true;
                            break;
                        }
                        case 2: {
                            GameCanvas.display.setCurrent(this.settingsList);
                            this.menuSel = 0;
                            break;
                        }
                        case 3: {
                            // The help form keeps a single text item. The title check rebuilds it
                            // only when a different text was last shown, and commandAction clears
                            // the title on back so the next open rebuilds it.
                            if (this.helpForm.getTitle() != "\u6e38\u620f\u5e2e\u52a9") {
                                this.helpForm.delete(0);
                                this.helpForm.setTitle("\u6e38\u620f\u5e2e\u52a9");
                                this.helpForm.append(helpTexts[0]);
                            }
                            GameCanvas.display.setCurrent(this.helpForm);
                            break;
                        }
                        case 4: {
                            if (this.helpForm.getTitle() != "\u5173\u4e8e\u6e38\u620f") {
                                this.helpForm.delete(0);
                                this.helpForm.setTitle("\u5173\u4e8e\u6e38\u620f");
                                this.helpForm.append(helpTexts[1]);
                            }
                            GameCanvas.display.setCurrent(this.helpForm);
                            break;
                        }
                        case 5: {
                            if (this.helpForm.getTitle() != "\u5149\u8363\u699c") {
                                this.helpForm.setTitle("\u5149\u8363\u699c");
                            }
                            // The score list is reread from the store each time, so it reflects
                            // scores saved since the last view.
                            this.helpForm.delete(0);
                            this.helpForm.append(this.readScores());
                            GameCanvas.display.setCurrent(this.helpForm);
                            break;
                        }
                        case 6: {
                            this.endTimer = 0;
                            nuggetWar.exit();
                        }
                    }
                }
            }
            this.repaint();
        }
    }

    /**
     * Vibrates at level 80 for one second when enabled. Exceptions from the device call are
     * ignored.
     */
    void vibrate() {
        if (this.vibrateOn) {
            try {
                DeviceControl.startVibra(80, 1000L);
            }
            catch (Exception exception) {
            }
        }
    }

    /**
     * Mode 0 plays the music, mode 1 the warning alert sound, and mode 2 or any other value plays
     * nothing.
     */
    static void playSound() {
        switch (soundMode) {
            case 0: {
                music.play(0);
                break;
            }
            case 1: {
                alertType.playSound(display);
                break;
            }
        }
    }

    /**
     * The settings list serves as a two-level menu told apart by its title. OK on the top level
     * relabels the list as the sound or vibration submenu. OK in a submenu applies the choice and
     * restores the top level, and Back steps up one level or, from the top, returns to the canvas.
     */
    public void commandAction(Command c, Displayable d) {
        if (d == this.settingsList) {
            if (c == this.okCmd) {
                if (this.settingsList.getTitle() == "\u7cfb\u7edf\u8bbe\u7f6e") {
                    switch (this.settingsList.getSelectedIndex()) {
                        case 0: {
                            this.settingsList.setTitle("\u97f3\u6548\u8bbe\u7f6e");
                            this.settingsList.set(0, "\u5f00\u97f3\u6548", null);
                            this.settingsList.set(1, "\u5173\u97f3\u6548", null);
                            return;
                        }
                        case 1: {
                            this.settingsList.setTitle("\u9707\u52a8\u8bbe\u7f6e");
                            this.settingsList.set(0, "\u5f00\u9707\u52a8", null);
                            this.settingsList.set(1, "\u5173\u9707\u52a8", null);
                            return;
                        }
                    }
                } else {
                    if (this.settingsList.getTitle() == "\u97f3\u6548\u8bbe\u7f6e") {
                        switch (this.settingsList.getSelectedIndex()) {
                            case 0: {
                                // Turning sound on selects the music mode only before a game
                                // starts (the first label still reads start) and the alert tone
                                // during a game, then plays a sample of it.
                                soundMode = menuItems[0] == "\u5f00\u59cb\u6e38\u620f" ? (byte)0 : 1;
                                GameCanvas.playSound();
                                break;
                            }
                            case 1: {
                                soundMode = 2;
                                if (music.getState() != 1) {
                                    music.stop();
                                }
                            }
                        }
                    } else if (this.settingsList.getTitle() == "\u9707\u52a8\u8bbe\u7f6e") {
                        switch (this.settingsList.getSelectedIndex()) {
                            case 0: {
                                this.vibrateOn = true;
                                break;
                            }
                            case 1: {
                                this.vibrateOn = false;
                            }
                        }
                    }
                    this.settingsList.setTitle("\u7cfb\u7edf\u8bbe\u7f6e");
                    this.settingsList.set(0, "\u97f3\u6548\u8bbe\u7f6e", null);
                    this.settingsList.set(1, "\u9707\u52a8\u8bbe\u7f6e", null);
                }
                GameCanvas.display.setCurrent(this.settingsList);
            }
            if (c == this.backCmd) {
                if (this.settingsList.getTitle() == "\u7cfb\u7edf\u8bbe\u7f6e") {
                    GameCanvas.display.setCurrent(this);
                } else if (this.settingsList.getTitle() == "\u97f3\u6548\u8bbe\u7f6e") {
                    this.settingsList.setTitle("\u7cfb\u7edf\u8bbe\u7f6e");
                    this.settingsList.set(0, "\u97f3\u6548\u8bbe\u7f6e", null);
                    this.settingsList.set(1, "\u9707\u52a8\u8bbe\u7f6e", null);
                    GameCanvas.display.setCurrent(this.settingsList);
                } else if (this.settingsList.getTitle() == "\u9707\u52a8\u8bbe\u7f6e") {
                    this.settingsList.setTitle("\u7cfb\u7edf\u8bbe\u7f6e");
                    this.settingsList.set(0, "\u97f3\u6548\u8bbe\u7f6e", null);
                    this.settingsList.set(1, "\u9707\u52a8\u8bbe\u7f6e", null);
                    GameCanvas.display.setCurrent(this.settingsList);
                }
            }
        }
        // Back from any of the form's four views returns to the canvas. Clearing the title makes
        // the next help, about or no-record request rebuild the text.
        if (c == this.backCmd && (this.helpForm.getTitle() == "\u5149\u8363\u699c" || this.helpForm.getTitle() == "\u5173\u4e8e\u6e38\u620f" || this.helpForm.getTitle() == "\u6e38\u620f\u5e2e\u52a9" || this.helpForm.getTitle() == "\u5386\u53f2\u8bb0\u5f55")) {
            GameCanvas.display.setCurrent(this);
            this.helpForm.setTitle("");
        }
    }

    /**
     * Creates the shared sprite the first time, or after releaseLevel has cleared it, and
     * otherwise reloads it with the new frame size and image. Errors are printed and leave the
     * sprite as it was.
     */
    void loadImage(int width, int height, String name) {
        try {
            if (this.sprite == null) {
                this.sprite = new ImageSprite(width, height, name);
            } else {
                this.sprite.load(width, height, name);
            }
        }
        catch (Exception e) {
            System.err.println("create image " + name + " err: " + e);
        }
    }

    /**
     * Each record holds one 4-byte int, and records 1 to num are appended one per line. id++ < num
     * tests the old value, so the first read uses record 1. A missing store makes the open throw
     * and return the no-record text. With zero records, in is still null when closed, so the catch
     * returns the same text.
     */
    String readScores() {
        int id = 0;
        DataInputStream in = null;
        try {
            RecordStore rs = RecordStore.openRecordStore("score", false);
            if (rs == null) {
                return "\u6ca1\u6709\u8bb0\u5f55";
            }
            int num = rs.getNumRecords();
            StringBuffer sb = new StringBuffer();
            while (id++ < num) {
                in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(id)));
                sb.append(in.readInt());
                sb.append('\n');
            }
            in.close();
            rs.closeRecordStore();
            return sb.toString();
        }
        catch (Exception e) {
            return "\u6ca1\u6709\u8bb0\u5f55";
        }
    }

    void saveScore() {
        try {
            // Packs the score big-endian. For byte i the mask is 0xFF << 8i, and the shift brings
            // that byte down; the cast keeps the low 8 bits, so the sign extension from byte 3
            // does not matter. Example: 1700 = 0x6A4 becomes 0, 0, 6, 0xA4.
            byte[] data = new byte[4];
            DataInputStream in = null;
            for (int i = 3; i >= 0; --i) {
                data[3 - i] = (byte)((player.score & 0xFF << (i << 3)) >> (i << 3));
            }
            RecordStore rs = RecordStore.openRecordStore("score", true);
            int n = rs.getNumRecords();
            for (int i = 1; i <= n; ++i) {
                in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(i)));
                // The table is kept in descending order with at most 5 records. The new score goes
                // before the first record it strictly beats, so a tie is placed after the existing
                // entry.
                if (in.readInt() < player.score) {
                    if (n < 5) {
                        // Grows the table by copying the last record into a new one, so the shift
                        // below has a slot to move into. With 5 records the last one is
                        // overwritten instead.
                        rs.addRecord(rs.getRecord(n), 0, 4);
                    }
                    // move the lower scores down one slot
                    int id = n;
                    while (id > i) {
                        // id-- is evaluated before getRecord(id), so record id receives the old
                        // record id - 1. Example: n 3 and i 2 become record 4 = old 3, record 3 =
                        // old 2, then the new score in record 2.
                        rs.setRecord(id--, rs.getRecord(id), 0, 4);
                    }
                    rs.setRecord(i, data, 0, 4);
                    in.close();
                    rs.closeRecordStore();
                    return;
                }
            }
            if (in != null) {
                in.close();
            }
            // A score lower than every stored one is appended only while there is room.
            if (n < 5) {
                rs.addRecord(data, 0, 4);
            }
            rs.closeRecordStore();
        }
        catch (Exception e) {
            System.out.println("save scroe err: " + e);
        }
    }

    /**
     * Tests every live enemy except the one being updated. Outside the enemy loop curEnemy is -1,
     * so all enemies are tested.
     */
    static boolean enemyHit(int rx1, int ry1, int rw, int rh, int force) {
        int i = 0;
        while (i < enemyCount) {
            if (i != curEnemy && enemies[i].collides(rx1, ry1, rw, rh, force)) {
                return true;
            }
            ++i;
        }
        return false;
    }

    static boolean playerHit(int rx1, int ry1, int rw, int rh, int force) {
        return player.collides(rx1, ry1, rw, rh, force);
    }

    /**
     * The player stays inside the view on every layer: a box that crosses one of its edges is
     * blocked.
     */
    static boolean blocked(int layer, int x, int y, int w, int h) {
        // The view spans x from scrollX to scrollX + screenW and world y from scrollBase up to
        // scrollY.
        return x < scrollX || x + w > scrollX + screenW || y < scrollBase || y + h > scrollY;
    }

    /**
     * Walks the half-tile cells that a move of dir crosses along the first axis whose dir is
     * nonzero. It returns from inside the loop, so the other axis is never tested. layer's even
     * part (0 or 8) is the starting shift into the tile code: 8 reads the upper layer. Its low bit
     * allows one layer change.
     */
    static int nextLayer(int groupId, int[] rect, int[] dir, byte layer) {
        for (int axis = 0; axis < 2; axis++) {
            if (dir[axis] != 0) {
                boolean canSlide = true;
                // Clears the low bit: layer 0 or 1 starts on shift 0, 8 or 9 on shift 8.
                byte layerShift = (byte)(layer >> 1 << 1);
                byte blockLayer = 0;
                byte maxLayer = layerShift;
                byte baseShift = layerShift;
                // positions in half-tile cells
                int[] cell = new int[2];
                for (int k = 0; k < 2; k++) {
                    // A shift one less than the tile shift gives half-tile cells of 8 pixels: x 40
                    // is cell 5.
                    cell[k] = rect[k] >> tileShift[k] - 1;
                }
                // Half cell reached after the move. Example: x 40 with dir 10 gives 50 >> 3 = 6,
                // so passTypes holds two entries.
                int endCell = rect[axis] + dir[axis] >> tileShift[axis] - 1;
                int[] passTypes = new int[Math.abs(endCell - cell[axis]) + 1];
                int step = dir[axis] > 0 ? 1 : -1;
                byte[] cIds = new byte[]{0, 0};
                short cellCode = 0;
                int overpass = -1;
                // Together with the term on the next test this selects mask bit 3 - 2 * (row
                // parity) - (column parity) on either axis, one bit per half cell of the tile.
                byte bitBase = (byte)(3 - cell[axis ^ 1] % 2 * (2 - axis));
                int stop = endCell + step;
                int pos = cell[axis];
                while (pos != stop) {
                    if (pos % 2 == (step > 0 ? 0 : 1) || pos == cell[axis]) {
                        // The sum is shifted as a whole. Along x the row is cell[1] >> 1 and the
                        // column pos >> 1; along y the roles swap. A tile is only re-read when pos
                        // enters a new tile (even going up or right, odd going down or left) or at
                        // the start cell.
                        cellCode = GameCanvas.tiles[(axis ^ 1) * cell[1] + axis * pos >> 1][(axis ^ 1) * pos + axis * cell[0] >> 1];
                        // A cell without an upper layer is read on the lower byte whatever the
                        // starting layer.
                        if ((cellCode & 0xFF00) == 0) {
                            layerShift = 0;
                        }
                        cIds = GameCanvas.tileCodes((byte)(cellCode >>> layerShift & 0xFF));
                        overpass = GameCanvas.tileFlags[cIds[1]] >>> 8 & 0xF;
                    }
                    int bitIdx = 0;
                    // A clear mask bit switches this half cell to the alternative pass type in
                    // bits 4 to 7.
                    if (overpass != 0 && (overpass & 1 << bitBase - pos % 2 * (axis + 1)) == 0) {
                        bitIdx = 4;
                    }
                    int k = Math.abs(pos - cell[axis]);
                    passTypes[k] = GameCanvas.tileFlags[cIds[1]] >>> bitIdx & 0xF;
                    // Type 3 defers to the base frame's flags, and a cell with no base frame
                    // counts as type 0.
                    if (passTypes[k] == 3) {
                        if (cIds[0] == -1) {
                            passTypes[k] = 0;
                        } else {
                            passTypes[k] = GameCanvas.tileFlags[cIds[0]] >>> bitIdx & 0xF;
                        }
                    }
                    // Each blocking type lets the mover change layer once, but only when the cell
                    // has an upper layer, it is still on its starting layer and layer's low bit is
                    // 1. The continue retries the same half cell without advancing pos. The retry
                    // no longer matches baseShift, so a second block returns -1. Type 1 blocks
                    // every group, 2 blocks all but group 2, 4 blocks group 0 and 5 blocks group
                    // 1.
                    switch (passTypes[k]) {
                        case 1: {
                            if (groupId != 2 && (cellCode & 0xFF00) != 0 && layerShift == baseShift) {
                                if (layer == 1) {
                                    layerShift = (byte)(layerShift ^ 8);
                                    continue;
                                }
                                return -1;
                            }
                            return -1;
                        }
                        case 2: {
                            if (groupId != 2) {
                                if ((cellCode & 0xFF00) != 0 && layerShift == baseShift) {
                                    if (layer == 1) {
                                        layerShift = (byte)(layerShift ^ 8);
                                        continue;
                                    }
                                    return -1;
                                }
                                return -1;
                            }
                            break;
                        }
                        case 4: {
                            if (groupId == 0) {
                                if ((cellCode & 0xFF00) != 0 && layerShift == baseShift) {
                                    if (layer == 1) {
                                        layerShift = (byte)(layerShift ^ 8);
                                        continue;
                                    }
                                    return -1;
                                }
                                return -1;
                            }
                            break;
                        }
                        case 5: {
                            if (groupId == 1) {
                                if ((cellCode & 0xFF00) != 0 && layerShift == baseShift) {
                                    if (layer == 1) {
                                        layerShift = (byte)(layerShift ^ 8);
                                        continue;
                                    }
                                    return -1;
                                }
                                return -1;
                            }
                            break;
                        }
                    }
                    // Looks up the tile at the same step along the move axis but at rect[2] or
                    // rect[3] on the other axis, clamped to the map. If it has an upper layer, a
                    // mover that started on shift 8 records 8 in blockLayer, and one on shift 0
                    // loses the slide result.
                    int row = ((axis ^ 1) * rect[3] >> tileShift[1]) + (axis * pos >> 1);
                    if (row >= GameCanvas.tiles.length) {
                        row = GameCanvas.tiles.length - 1;
                    }
                    int col = (axis * rect[2] >> tileShift[0]) + ((axis ^ 1) * pos >> 1);
                    if (col >= GameCanvas.tiles[0].length) {
                        col = GameCanvas.tiles[0].length - 1;
                    }
                    if ((GameCanvas.tiles[row][col] >> 8 & 0xFF) != 0) {
                        if (baseShift > 0) {
                            blockLayer = baseShift;
                        } else {
                            canSlide = false;
                        }
                    }
                    pos += step;
                    // Any cell read on shift 0 that has an upper layer also clears canSlide.
                    if (canSlide && (cellCode & 0xFF00) != 0 && layerShift == 0) {
                        canSlide = false;
                    }
                    // maxLayer keeps the highest shift met. Meeting the same positive value again
                    // makes it negative, and a lower shift replaces it while it still equals the
                    // start. Only its magnitude reaches the result.
                    if (Math.abs(maxLayer) < layerShift) {
                        maxLayer = layerShift;
                    } else if (Math.abs(maxLayer) == layerShift) {
                        if (maxLayer > 0) {
                            maxLayer = (byte)(maxLayer * -1);
                        }
                    } else if (Math.abs(maxLayer) > layerShift && maxLayer == baseShift) {
                        maxLayer = layerShift;
                    }
                    // Each half cell starts again from the starting shift, so a layer change
                    // covers only the half cell that needed it.
                    layerShift = baseShift;
                }
                // The result is -1 when blocked, 8 when the upper layer is involved, 1 when the
                // path is clear and canSlide held, and 0 otherwise.
                int max = Math.max(blockLayer, Math.abs(maxLayer));
                if (max == 0 && canSlide) {
                    max = 1;
                }
                return max;
            }
        }
        // Reached only when both entries of dir are zero.
        return -1;
    }

    /**
     * Any key release during play clears the fire direction, including the arrow keys.
     */
    public void keyReleased(int keyCode) {
        switch (this.state) {
            case 5: {
                player.fireDir = noTarget;
            }
        }
    }

    /**
     * States 3, 6 and 7 treat any key as the action key. Keys pressed during the splash states are
     * ignored.
     */
    public void keyPressed(int keyCode) {
        switch (this.state) {
            case 3: {
                this.actionPressed = true;
                break;
            }
            case 4: {
                this.onMenuKey(keyCode);
                break;
            }
            case 5: {
                this.onGameKey(keyCode);
                break;
            }
            case 6: 
            case 7: {
                this.actionPressed = true;
            }
        }
    }

    /**
     * Reads the screen size once. Fonts are chosen by height: below 180 small, above 240 large,
     * otherwise medium (208 gives medium). The constructor then builds the settings list and help
     * form with this canvas as their listener, plays the start sound in mode 0, loads the 128 by
     * 128 logo and starts the loop thread. level is set after the thread starts; the splash and
     * menu states do not read it before a game begins.
     */
    public GameCanvas() {
        menuSel = 0;
        this.actionPressed = false;
        this.vibrateOn = true;
        soundMode = 0;
        screenW = (short)this.getWidth();
        screenH = (short)this.getHeight();
        halfW = (byte)(screenW >> 1);
        halfH = (byte)(screenH >> 1);
        // The display is kept in a static field because playSound, which is static, needs it for
        // the alert tone.
        GameCanvas.display = nuggetWar.getDisplay();
        int fontSize = Font.SIZE_MEDIUM;
        if (screenH < 180) {
            fontSize = Font.SIZE_SMALL;
        } else if (screenH > 240) {
            fontSize = Font.SIZE_LARGE;
        }
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, fontSize);
        this.settingsList = new List("\u7cfb\u7edf\u8bbe\u7f6e", List.IMPLICIT);
        this.settingsList.append("\u97f3\u6548\u8bbe\u7f6e", null);
        this.settingsList.append("\u9707\u52a8\u8bbe\u7f6e", null);
        this.helpForm = new Form("\u6e38\u620f\u5e2e\u52a9");
        this.helpForm.append(helpTexts[0]);
        this.okCmd = new Command("\u786e\u5b9a", Command.OK, 0);
        this.backCmd = new Command("\u8fd4\u56de", Command.BACK, 1);
        this.settingsList.addCommand(this.okCmd);
        this.settingsList.addCommand(this.backCmd);
        this.helpForm.addCommand(this.backCmd);
        this.settingsList.setCommandListener(this);
        this.helpForm.setCommandListener(this);
        // soundMode was set to 0 above, so this starts the music.
        GameCanvas.playSound();
        this.loadImage(128, 128, "logo");
        new Thread(this).start();
        this.level = 0;
    }
}
