/*
 * Base for armed entities: each gun has a direction, 0..7, and a cooldown, both arrays sized by
 * the sprite type's gunCount. Player.update calls fireShots each frame; a gun at cooldown 0
 * launches shots into the shared GameCanvas.shots pool using the fire pattern of the next id in
 * itemIds and the next sprite in shotSprites, then reloads, while other guns count down. collides
 * deducts health on a hit, and copyFrom makes an independent copy of all per-gun state.
 */
package obrevio;

import javax.microedition.lcdui.Graphics;

public abstract class Shooter extends Entity {
  /**
   * Frames left per gun before it fires again; 0 means ready.
   */
  private byte[] shotCooldowns;
  /**
   * Item ids used in turn, one per gun that fires; each id's item value picks the fire pattern.
   */
  byte[] itemIds;
  byte[] shotSprites;
  byte[] shotDirections;
  /**
   * The action code: the player's key (0, 2, 4, 6 move; other values turn the guns; 53 fires
   * quietly; -1 none), an enemy's aim at the player (0..7).
   */
  byte fireDir;
  short health;
  /**
   * Round-robin positions in itemIds and shotSprites; both advance once per firing gun.
   */
  private byte itemIndex;
  private byte shotIndex;

  void setup(int typeId, int x, int y, int direction, int state, byte[] itemIds, byte[] shotSprites) {
    init(typeId, x, y, direction, state);
    SpriteType spriteType = sprite();
    // The old arrays are dropped before collection so they can be freed before the new ones are
    // allocated. itemIds and shotSprites are kept by reference, not copied.
    shotDirections = null;
    shotCooldowns = null;
    shotCooldowns = new byte[spriteType.gunCount];
    shotDirections = new byte[spriteType.gunCount];
    health = spriteType.baseHealth;
    this.itemIds = itemIds;
    this.shotSprites = shotSprites;
    shotIndex = 0;
    itemIndex = 0;
    System.gc();
  }

  int getOffsetX(int index) {
    return sprite().gunOffsetX(facing, index);
  }

  int getOffsetY(int index) {
    return sprite().gunOffsetY(facing, index);
  }

  void fireShots(int shotType, boolean playSound) {
    SpriteType spriteType = sprite();
    byte count = spriteType.gunCount;
    int shotX = 0;
    int shotY = 0;
    int dx = 0;
    int dy = 0;
    for (int i = 0; i <count; i++) {
      if (shotCooldowns[i] == 0) {
        shotY = y + spriteType.gunOffsetY(facing, i);
        shotX = x + spriteType.gunOffsetX(facing, i);
        dx = spriteType.muzzleX();
        dy = spriteType.muzzleY();
        // Shift the spawn point by the muzzle offset in the gun's direction (0..7)
        switch (shotDirections[i]) {
          case 0:
            shotX -= dx;
            break;
          case 1:
            shotX -= dx;
            shotY += dy;
            break;
          case 2:
            shotY += dy;
            break;
          case 3:
            shotX += dx;
            shotY += dy;
            break;
          case 4:
            shotX += dx;
            break;
          case 5:
            shotX += dx;
            shotY -= dy;
            break;
          case 6:
            shotY -= dy;
            break;
          case 7:
            shotX -= dx;
            shotY -= dy;
            break;
        }
        // World y grows upward here, so scrollY is the upper bound. A spawn point outside this
        // area ends the whole call, so later guns neither fire nor count down this frame.
        if (shotX <= GameCanvas.scrollX || shotX >= GameCanvas.screenW + GameCanvas.scrollX || shotY <= GameCanvas.scrollBase || shotY >= GameCanvas.scrollY) {
          return;
        }
        if (GameConstants.itemDefs[itemIds[itemIndex]].value != 0) {
          // For patterns other than 0, dx and dy become a 6-px step across the line of fire:
          // directions 0 and 4 move along x so the step is vertical, 2 and 6 get a horizontal
          // step, 1 and 5 get (6, 6) and 3 and 7 get (6, -6).
          switch (shotDirections[i] % 2) {
            case 0:
              if (shotDirections[i] % 4 == 0) {
                dx = 0;
                dy = 6;
              } else {
                dx = 6;
                dy = 0;
              }
              break;
            default:
              if (shotDirections[i] % 4 == 1) {
                dx = 6;
                dy = 6;
              } else {
                dx = 6;
                dy = -6;
              }
              break;
          }
        }
        // Weapon pattern: single, twin, triple parallel or triple spread
        switch (GameConstants.itemDefs[itemIds[itemIndex]].value) {
          case 0:
            // A full pool drops the shot, but the gun still reloads below.
            if (GameCanvas.shotCount < GameConstants.ammoCap) {
              GameCanvas.shots[GameCanvas.shotCount++].launch(shotType, shotSprites[shotIndex], shotX, shotY, shotDirections[i], layer, playSound);
            }
            break;
          case 1:
            for (int j = 0; j < 2; j++) {
              if (GameCanvas.shotCount < GameConstants.ammoCap) {
                // j 0 places the shot at +dx, +dy and j 1 at -dx, -dy, so two shots 12 px apart.
                GameCanvas.shots[GameCanvas.shotCount++].launch(shotType, shotSprites[shotIndex], shotX + j * -dx + (j ^ 1) * dx, shotY + j * -dy + (j ^ 1) * dy, shotDirections[i], layer, playSound);
              }
            }
            break;
          case 2:
            for (int j = 0; j < 3; j++) {
              if (GameCanvas.shotCount >= GameConstants.ammoCap) {
                // A full pool ends the whole call here, leaving this gun's cooldown at 0 so it
                // tries again next frame.
                return;
              }
              GameCanvas.shots[GameCanvas.shotCount++].launch(shotType, shotSprites[shotIndex], shotX + (j - 1) * dx, shotY + (j - 1) * dy, shotDirections[i], layer, playSound);
            }
            break;
          case 3:
            for (int j = 0; j < 3; j++) {
              if (GameCanvas.shotCount >= GameConstants.ammoCap) {
                return;
              }
              // Directions d - 1, d and d + 1 wrapped to 0..7; d 0 gives 7, 0 and 1.
              GameCanvas.shots[GameCanvas.shotCount++].launch(shotType, shotSprites[shotIndex], shotX, shotY, (shotDirections[i] + (j + 7)) % 8, layer, playSound);
            }
            break;
        }
        // Reload time comes from the shot sprite just used.
        shotCooldowns[i] = Assets.sprites[shotSprites[shotIndex]].reload;
        itemIndex++;
        itemIndex %= itemIds.length;
        shotIndex++;
        shotIndex %= shotSprites.length;
      } else if (shotCooldowns[i] > 0) {
        shotCooldowns[i]--;
      }
    }
  }

  void paint(Graphics g) {
    int screenX = x - GameCanvas.scrollX;
    // World y grows upward, so it is flipped against scrollY; screenY is the sprite's bottom edge.
    int screenY = GameCanvas.scrollY - y;
    if (layer != 0) {
      sprite().draw(g, screenX, screenY, facing);
      for (int i = 0; i < shotDirections.length; i++) {
        sprite().drawGun(g, facing, shotDirections[i], screenX, screenY, i);
      }
    } else {
      // Layer 0 draws only a white outline of the entity's box.
      g.setColor(0xFFFFFF);
      g.drawRect(screenX, screenY - getHeight(), getWidth(), getHeight());
    }
  }

  /**
   * A hit costs force in health.
   */
  boolean collides(int x, int y, int w, int h, int force) {
    if (!super.collides(x, y, w, h, force)) {
      return false;
    }
    // Health can go below 0; Player.update treats 0 or less as a lost life.
    health -= force;
    return true;
  }

  void copyFrom(Shooter other) {
    super.copyEntity(other);
    // Each array is copied, so the copy's guns and cycles change apart from those of other.
    shotCooldowns = new byte[other.shotCooldowns.length];
    System.arraycopy(other.shotCooldowns, 0, shotCooldowns, 0, shotCooldowns.length);
    itemIds = new byte[other.itemIds.length];
    System.arraycopy(other.itemIds, 0, itemIds, 0, itemIds.length);
    shotSprites = new byte[other.shotSprites.length];
    System.arraycopy(other.shotSprites, 0, shotSprites, 0, shotSprites.length);
    shotDirections = new byte[other.shotDirections.length];
    System.arraycopy(other.shotDirections, 0, shotDirections, 0, shotDirections.length);
    health = other.health;
    fireDir = other.fireDir;
    shotIndex = other.shotIndex;
    itemIndex = other.itemIndex;
  }

  abstract void update();
}
