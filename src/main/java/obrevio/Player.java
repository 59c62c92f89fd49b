/*
 * The player's Shooter: each frame update fires its guns, then acts on the action code in fireDir,
 * either moving and collecting items or turning the guns, and handles losing a life. Picked-up
 * items change score, health, shield time, the weapon pattern or the shot sprite. After a lost
 * life, hitFlash refills health every frame and makes paint skip every other frame, so the player
 * blinks. paintHud draws lives, a health bar and the score.
 */
package obrevio;

import javax.microedition.lcdui.Graphics;

public class Player extends Shooter implements GameConstants {
    byte hitFlash;
    short maxHealth;
    byte lives;
    int score;
    short shieldTime;

    Player() {
        // Sprite type 9 at x 90, y 0, direction 3, with item id 0 as the starting weapon and 10 as
        // the starting shot sprite.
        setup(9, 90, 0, 3, 0, new byte[]{0}, new byte[]{10});
        maxHealth = getMaxHealth();
        fireDir = noTarget;
        layer = 1;
        lives = 3;
        score = 0;
    }

    /**
     * Full health is the base health of the player's sprite type.
     */
    short getMaxHealth() {
        return sprite().baseHealth;
    }

    void reset() {
        health = maxHealth;
        hitFlash = 0;
        x = 90;
        y = 0;
    }

    void update() {
        // Fires every frame the cooldowns allow, muted when the action code is 53.
        fireShots(1, fireDir != 53);

        if (shieldTime > 0) {
            // While shield time lasts, health regains 1 per frame up to 100.
            if (health < 100) health++;
            shieldTime--;
        }
        if (fireDir != noTarget) {
            // Codes 0, 2, 4 and 6 move; any other code except 53 aims every gun at code % 8, so 11
            // aims at 3.
            if (fireDir < 8 && fireDir % 2 == 0) {
                move();
            } else if (fireDir != 53) {
                for (int i = 0; i < shotDirections.length; i++) {
                    shotDirections[i] = (byte) (fireDir % 8);
                }
            }
        }
        if (health <= 0) {
            if (lives > 0) {
                // hitFlash 10 refills health just below in this same frame, so the player does not
                // lose another life on the next frame.
                hitFlash = 10;
                lives--;
            } else {
                state = -1;
            }
        }
        if (hitFlash > 0) {
            health = maxHealth;
            hitFlash--;
        }
    }

    private void move() {
        facing = fireDir;
        int[] pos = nextPosition();
        // nextPosition gives x, y and layer; layer -1 means the move is not possible.
        if (pos[2] == -1) return;
        if (GameCanvas.blocked(pos[2], pos[0], pos[1], getWidth(), getHeight())) return;
        x = pos[0];
        y = pos[1];
        layer = (byte) pos[2];
        for (int i = 0; i < GameCanvas.itemCount; i++) {
            if (GameCanvas.items[i].state != 1) continue;
            if (!GameCanvas.items[i].overlaps(layer, x, y, getWidth(), getHeight())) continue;
            switch (GameConstants.itemDefs[GameCanvas.items[i].typeId].kind) {
                case 0:
                    for (int j = 0; j < itemIds.length; j++) {
                        // Weapon pickup: every entry of itemIds becomes this item, so every gun
                        // that fires uses its pattern.
                        itemIds[j] = GameCanvas.items[i].typeId;
                    }
                    break;
                case 1:
                case 4:
                    score += GameConstants.itemDefs[GameCanvas.items[i].typeId].value;
                    break;
                case 2:
                    for (int j = 0; j < shotSprites.length; j++) {
                        shotSprites[j] = GameConstants.itemDefs[GameCanvas.items[i].typeId].shotSprite;
                    }
                    break;
                case 3:
                    health += GameConstants.itemDefs[GameCanvas.items[i].typeId].value;
                    if (health > maxHealth) {
                        health = maxHealth;
                    }
                    break;
                case 5:
                    // Shield time adds to any time left; each unit is one frame of regain in
                    // update.
                    shieldTime += GameConstants.itemDefs[GameCanvas.items[i].typeId].value;
                    break;
            }
            GameCanvas.items[i].collect();
        }
    }

    void paintHud(Graphics g) {
        for (int i = 0; i < 5; i++) {
            g.setColor(0xFFFFFF);
            g.drawRect(1 + i + (i << 2), 1, 5, 5);
            if (i < lives) {
                g.setColor(0xFF0000);
                g.fillRect(2 + i + (i << 2), 2, 4, 4);
            }
        }
        g.setColor(0xFFFFFF);
        g.drawRect(1, 8, 32, 3);
        // Scales health to 0..32 px. Health 50 of 100 gives 16. Below 2 the bar stays empty, as a
        // line back to x 0 would cross the frame.
        int barWidth = (health << 5) / maxHealth;
        g.setColor(0xA004C2);
        if (barWidth >= 2) {
            g.drawLine(2, 9, barWidth, 9);
            g.drawLine(2, 10, barWidth, 10);
        }
        g.setFont(GameCanvas.font);
        g.setColor(0x697702);
        g.drawString("" + score, 1, 16, 0);
        g.setColor(0xFFFF00);
        g.drawString("" + score, 2, 16, 0);
    }

    void paint(Graphics g) {
        if (hitFlash % 2 == 0) {
            super.paint(g);
        }
    }
}
