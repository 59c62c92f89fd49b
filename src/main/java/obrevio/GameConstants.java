/*
 * Constants shared by the classes that implement this interface, such as Player: limits, direction
 * and kind codes, tile sizes and the item table that pickups and weapons index by item id.
 */
package obrevio;

interface GameConstants {

  /**
   * Player starts with fireDir set to this, so update neither moves nor turns the guns until a
   * real action code arrives.
   */
  byte noTarget = -1;
  short energyCap = 200;

  /**
   * Shooter.fireShots launches no shot once GameCanvas.shotCount reaches this, so it bounds the
   * shared shot pool.
   */
  byte ammoCap = 50;
  /**
   * Screen height in 16-px tiles, matching tileSize; a 208-px screen gives 208 >> 4 = 13.
   */
  byte screenTileRows = (byte) (GameCanvas.screenH >> 4);
  byte defaultTileRows = GameConstants.screenTileRows;

  byte noSprite = -1;
  byte spriteOne = 1;
  byte spriteTwo = 2;

  byte noDirection = -2;
  byte dirNone = 0;
  byte dirUp = 1;
  byte dirUpRight = 2;
  byte dirRight = 3;
  byte dirDownRight = 4;
  byte dirDown = 5;
  byte dirDownLeft = 6;
  byte dirLeft = 7;
  byte dirUpLeft = 8;
  byte maxShotDirs = 10;

  byte pickupRadiusA = 12;
  byte pickupRadiusB = 14;

  byte kindNone = 0;
  byte kindWeapon = 1;
  byte kindMedal = 2;
  byte kindBullet = 3;
  byte kindBlood = 4;
  byte kindCoin = 5;

  String[] itemNames = {
      "\u6b66\u5668", "\u52cb\u7ae0", "\u5b50\u5f39", "\u8840", "\u91d1\u5e01", "\u80fd\u91cf"
  };

  byte typeNone = 0;
  byte typeA = 1;
  byte typeB = 2;
  byte typeC = 3;
  byte typeD = 4;
  byte typeE = 5;
  byte typeF = 6;
  byte typeG = 7;
  byte typeH = 8;
  byte typeI = 9;

  byte modeNone = 0;
  byte modeOne = 1;
  byte modeTwo = 2;

  byte levelZero = 0;
  byte levelOne = 1;
  byte levelTwo = 2;
  byte levelThree = 3;
  byte levelFour = 4;
  byte levelFive = 5;

  byte stateIdle = 0;
  byte stateOne = 1;
  byte stateTwo = 2;
  byte stateThree = 3;
  byte stateFour = 4;

  byte slotZero = 0;
  byte slotOne = 1;
  byte slotTwo = 2;
  byte slotThree = 3;
  byte slotFour = 4;

  byte phaseZero = 0;
  byte phaseOne = 1;
  byte phaseTwo = 2;

  byte frameZero = 0;
  byte frameOne = 1;

  byte[] tileSize = {16, 16};
  byte[] halfTileSize = {8, 8};

  byte hudHeight = 72;

  /**
   * Indexed by item id. Player.move reads kind, value and shotSprite from the entry of a picked-up
   * item, and Shooter.fireShots reads the value of each id in itemIds as its fire pattern, 0 to 3.
   */
  ItemDef[] itemDefs = {
      new ItemDef(0, 0, 0),
      new ItemDef(0, 0, 1),
      new ItemDef(0, 0, 2),

      new ItemDef(0, 0, 3),
      new ItemDef(1, 4, 200),
      new ItemDef(1, 4, 500),

      new ItemDef(1, 2, 300),
      new ItemDef(1, 2, 600),
      new ItemDef(1, 3, 600),

      new ItemDef(1, 3, 600),
      new ItemDef(2, 12, 70),
      new ItemDef(2, 13, 100),

      new ItemDef(2, 14, 150),
      new ItemDef(2, 15, 200),
      new ItemDef(2, 16, 250),

      new ItemDef(2, 17, 250),
      new ItemDef(3, 1, 20),
      new ItemDef(3, 1, 50),
      new ItemDef(3, 1, 100),

      new ItemDef(4, 7, 100),
      new ItemDef(4, 7, 200),
      new ItemDef(5, 6, 50),
      new ItemDef(5, 6, 100)
  };
}
