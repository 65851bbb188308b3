/*
 * Keeps the player airship's fixed-point position (8 fractional bits) and its timed states, and
 * draws it on a 176×220 area. Every position change recomputes the screen position through
 * GameCanvas.toScreenX/Y minus half the airship image height. Shield, beam, dash and respawn
 * compare System.currentTimeMillis against stored start times, so their update methods must be
 * called repeatedly for effects to expire. resetState marks the ship inactive and stamps the time
 * that tryStart later checks, and paint draws the beam first and then one direction frame cut from
 * the sprite sheet by a clip.
 */
import javax.microedition.lcdui.Graphics;

public final class PlayerSprite {
   int posX;
   private int posY;
   private int screenX;
   private int screenY;
   boolean altColor = false;
   /**
    * Fixed-point coordinates; paint uses only hitY, as the top edge of the alternate beam.
    */
   int hitX = 0;
   int hitY = 0;
   boolean active;
   boolean moved;
   boolean shooting;
   boolean tripleShot;
   boolean shielded;
   boolean impactShown;
   boolean beamOn;
   int impactFrame;
   boolean dashing;
   long timer;
   boolean flyingIn = true;
   boolean toggle;
   byte damage;
   private boolean climbing = true;
   /**
    * step is static and so shared by every instance; moveLeft, moveUp and moveDown reset it to
    * 1024 (4 px), while moveRight uses whatever value it holds.
    */
   private static int step = 1024;
   private int animDelay;
   private long shieldTime;
   private long beamTime;
   private long actionTime;
   private long startTime;
   private int idleCount;
   /**
    * Selects the sprite-sheet column: leftward moves set 1, rightward moves set 3.
    */
   private int direction;

   public PlayerSprite() {
      this.active = true;
      this.posX = 30720;
      // Starts at (120, 280) px in fixed point.
      this.posY = 71680;
      this.screenX = GameCanvas.toScreenX(this.posX >> 8) - (GameCanvas.airshipImage.getHeight() >> 1);
      this.screenY = GameCanvas.toScreenY(this.posY >> 8) - (GameCanvas.airshipImage.getHeight() >> 1);
   }

   final void resetState() {
      this.active = false;
      this.moved = false;
      this.shooting = false;
      this.tripleShot = false;
      this.beamOn = false;
      GameCanvas.actionPending = false;
      this.startTime = System.currentTimeMillis();
   }

   final void tryStart() {
      // Respawn waits more than 500 ms after resetState and needs lives left, then places the ship
      // at (100, 280) px with a fresh shield and damage cleared.
      if (System.currentTimeMillis() - this.startTime > 500L && GameCanvas.lives > 0) {
         this.shooting = true;
         this.active = true;
         this.startShield();
         this.damage = 0;
         this.setPos(25600, 71680);
      }

   }

   final void startDash() {
      this.dashing = true;
      // Starting a dash also explodes the enemy shots through GameCanvas.
      GameCanvas.explodeEnemyShots();
      this.actionTime = System.currentTimeMillis();
   }

   final void updateDash() {
      // Each call more than 30 ms after the last flip toggles and adds 50 to timer, so timer
      // counts flips, not milliseconds: 20 flips take it from 0 to 1000, and the next call ends
      // the dash and resets timer to 0.
      if (System.currentTimeMillis() - this.actionTime > 30L && this.timer < 1000L) {
         this.toggle = !this.toggle;
         this.actionTime = System.currentTimeMillis();
         this.timer += 50L;
      } else if (this.timer >= 1000L) {
         this.dashing = false;
         this.timer = 0L;
      }

   }

   final void startBeam() {
      this.beamTime = System.currentTimeMillis();
      this.beamOn = true;
      this.shooting = false;
   }

   final void checkBeamTimeout() {
      // The beam turns off 5 s after the last startBeam and the ship shoots again.
      if (System.currentTimeMillis() - this.beamTime > 5000L) {
         this.beamOn = false;
         this.shooting = true;
      }

   }

   final void startShield() {
      this.shieldTime = System.currentTimeMillis();
      this.shielded = true;
   }

   final void updateShield() {
      // The shield lasts 10 s from startShield. paint starts flickering it after 4 s.
      if (System.currentTimeMillis() - this.shieldTime > 10000L && this.shielded) {
         this.shielded = false;
      }

   }

   /**
    * First lowers posY until it drops below 40960 (160 px), then shields and raises it until it
    * reaches 61440 (240 px), where the fly-in ends and the ship starts shooting.
    */
   final void updateFlyIn() {
      if (this.climbing) {
         this.moveUp();
         // Reaching 160 px ends the climb and starts the shield, so the second leg of the fly-in
         // is always shielded.
         if (this.posY < 40960) {
            this.climbing = false;
            this.startShield();
         }
      } else {
         this.moveDown();
         if (this.posY >= 61440) {
            this.flyingIn = false;
            this.shooting = true;
         }
      }

   }

   final void moveBy(int dx, int dy) {
      // A zero move leaves moved and direction untouched, and a purely vertical move keeps the
      // previous direction.
      if (dx != 0 || dy != 0) {
         if (dx < 0) {
            this.direction = 1;
         } else if (dx > 0) {
            this.direction = 3;
         }

         this.moved = true;
         this.posX += dx;
         this.posY += dy;
         this.screenX = GameCanvas.toScreenX(this.posX >> 8) - (GameCanvas.airshipImage.getHeight() >> 1);
         this.screenY = GameCanvas.toScreenY(this.posY >> 8) - (GameCanvas.airshipImage.getHeight() >> 1);
         // Past 240 px the ship snaps back to 200 px rather than to the edge, and past 320 px
         // vertically it snaps to 280 px; negative values clamp to 0. setPos recomputes the screen
         // position after each snap.
         if (this.posX > 61440) {
            this.setPos(51200, this.posY);
         } else if (this.posX < 0) {
            this.setPos(0, this.posY);
         }

         if (this.posY > 81920) {
            this.setPos(this.posX, 71680);
         } else if (this.posY < 0) {
            this.setPos(this.posX, 0);
         }

      }
   }

   final void moveRight() {
      // The right limit is 240 px minus the image height in fixed point, e.g. a 32 px image gives
      // 61440 - 8192 = 53248.
      if (this.posX < 61440 - (GameCanvas.airshipImage.getHeight() << 8)) {
         this.direction = 3;
         this.moved = true;
         this.posX += step;
         this.screenX = GameCanvas.toScreenX(this.posX >> 8) - (GameCanvas.airshipImage.getHeight() >> 1);
      }

   }

   final void moveLeft() {
      step = 1024;
      if (this.posX > 0) {
         this.direction = 1;
         this.moved = true;
         this.posX -= step;
         this.screenX = GameCanvas.toScreenX(this.posX >> 8) - (GameCanvas.airshipImage.getHeight() >> 1);
      }

   }

   final void moveUp() {
      step = 1024;
      if (this.posY > 0) {
         this.moved = true;
         this.posY -= step;
         this.screenY = GameCanvas.toScreenY(this.posY >> 8) - (GameCanvas.airshipImage.getHeight() >> 1);
         this.setPos(this.posX, this.posY);
      }

   }

   final void moveDown() {
      step = 1024;
      // posY may grow to 81920 (320 px) plus one step here, because the check runs before the 1024
      // is added.
      if (this.posY < 81920) {
         this.moved = true;
         this.posY += step;
         this.screenY = GameCanvas.toScreenY(this.posY >> 8) - (GameCanvas.airshipImage.getHeight() >> 1);
         this.setPos(this.posX, this.posY);
      }

   }

   public final int getPosX() {
      return this.posX;
   }

   public final int getPosY() {
      return this.posY;
   }

   public final int getScreenX() {
      return this.screenX;
   }

   public final int getScreenY() {
      return this.screenY;
   }

   public static int getSpriteHeight() {
      return GameCanvas.airshipImage.getHeight();
   }

   public static int getFrameHeight() {
      return GameCanvas.airshipImage.getHeight();
   }

   public static int getWidthFixed() {
      return GameCanvas.airshipImage.getHeight() << 8;
   }

   public static int getHeightFixed() {
      return GameCanvas.airshipImage.getHeight() << 8;
   }

   private void setPos(int x, int y) {
      this.posX = x;
      this.posY = y;
      this.screenX = GameCanvas.toScreenX(this.posX >> 8) - (GameCanvas.airshipImage.getHeight() >> 1);
      this.screenY = GameCanvas.toScreenY(this.posY >> 8) - (GameCanvas.airshipImage.getHeight() >> 1);
   }

   public final int getDirection() {
      return this.direction;
   }

   public final void setDirection(int direction) {
      this.direction = direction;
   }

   public final void paint(Graphics g) {
      // The full-screen clip lets the beam draw anywhere above the ship.
      g.setClip(0, 0, 176, 220);
      int frameSize = 0;
      // When shielded, the frame size comes from the shield image, so both sheets must have the
      // same layout to line up.
      if (this.shielded) {
         frameSize = GameCanvas.shieldImage.getHeight();
      } else {
         frameSize = GameCanvas.airshipImage.getHeight();
      }

      if (this.beamOn) {
         // The beam width pulses with frameCount: a 32 px image gives an outer band 8 to 15 px
         // wide and a core 4 px wide, both drawn down to screenY.
         int beamWidth = (GameCanvas.airshipImage.getHeight() >> 2) + GameCanvas.frameCount % 8;
         int coreWidth = GameCanvas.airshipImage.getHeight() >> 3;
         int beamTop;
         if (!this.altColor) {
            g.setColor(7208844);
            g.fillRect(this.screenX - (beamWidth >> 1) + 15, 0, beamWidth, this.screenY);
            g.setColor(16777215);
            g.fillRect(this.screenX - (coreWidth >> 1) + 15, 0, coreWidth, this.screenY);
         } else {
            // The alternate beam starts at hitY (fixed point) instead of the top of the screen.
            beamTop = this.hitY >> 8;
            g.setColor(16059918);
            g.fillRect(this.screenX - (beamWidth >> 1) + 15, beamTop, beamWidth, this.screenY - beamTop);
            g.setColor(16777215);
            g.fillRect(this.screenX - (coreWidth >> 1) + 15, beamTop, coreWidth, this.screenY - beamTop);
         }
      }

      // The sprite sheet holds one frame per direction side by side
      int frameOffset = frameSize * this.direction;
      // Clipping to one frame-sized square and drawing the sheet shifted left by frameOffset shows
      // only the direction's frame, e.g. with a 32 px frame and direction 3 the sheet is drawn at
      // screenX - 96.
      g.setClip(this.screenX, this.screenY, frameSize, frameSize);
      if (this.animDelay == 0) {
         if (this.shielded) {
            // After 4 s of shield, frames where frameCount % 8 is 5, 6 or 7 show the shield image
            // and the rest show the plain ship.
            if (System.currentTimeMillis() - this.shieldTime > 4000L) {
               if (GameCanvas.frameCount % 8 > 4) {
                  g.drawImage(GameCanvas.shieldImage, this.screenX - frameOffset, this.screenY, 0);
               } else {
                  g.drawImage(GameCanvas.airshipImage, this.screenX - frameOffset, this.screenY, 0);
               }
            } else {
               g.drawImage(GameCanvas.shieldImage, this.screenX - frameOffset, this.screenY, 0);
            }
         } else if (!this.impactShown) {
            g.drawImage(GameCanvas.airshipImage, this.screenX - frameOffset, this.screenY, 0);
         } else if (this.impactFrame + 15 > GameCanvas.frameCount) {
            g.drawImage(GameCanvas.shieldImpactImage, this.screenX - frameOffset, this.screenY, 0);
         } else {
            this.impactShown = false;
            g.drawImage(GameCanvas.airshipImage, this.screenX - frameOffset, this.screenY, 0);
         }
      } else {
         --this.animDelay;
         if (this.shielded) {
            g.drawImage(GameCanvas.shieldImage, this.screenX - frameOffset, this.screenY, 0);
         } else if (this.impactShown) {
            if (this.impactFrame + 15 > GameCanvas.frameCount) {
               g.drawImage(GameCanvas.shieldImpactImage, this.screenX - frameOffset, this.screenY, 0);
            } else {
               this.impactShown = false;
               g.drawImage(GameCanvas.airshipImage, this.screenX - frameOffset, this.screenY, 0);
            }
         } else {
            g.drawImage(GameCanvas.airshipImage, this.screenX - frameOffset, this.screenY, 0);
         }
      }

      // Restoring the full clip keeps later drawing from being limited to the ship's frame.
      g.setClip(0, 0, 176, 220);
   }
}
