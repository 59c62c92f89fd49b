/*
 * A plain record of what one item kind does, read by index from GameConstants.itemDefs; kind and
 * shotSprite are narrowed to bytes.
 */
package obrevio;

/**
 * One entry of GameConstants.itemDefs. kind says what picking the item up does, shotSprite is the
 * shot sprite type that a bullet item (kind 2) hands the player, and value is the kind's amount.
 */
public class ItemDef {
  byte kind;
  byte shotSprite;
  int value;

  ItemDef(int kind, int shotSprite, int value) {
    this.kind = (byte)kind;
    this.shotSprite = (byte)shotSprite;
    this.value = value;
  }
}
