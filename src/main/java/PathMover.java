/**
 * Moves one enemy along one of eight scripted paths in fixed point with 8 fractional bits, keeping
 * a screen position in step. The constructor places it at the start point of pattern 1 and takes
 * its level from GameCanvas.stage. setPattern re-places it at another path's start. Each move call
 * counts a tick, waits until tick exceeds mode * interval, then takes one step chosen by pattern
 * and position. translate and setOffset both recompute the screen position, centred by half of
 * shipImage's width.
 */
public final class PathMover {
   public boolean hitFlash;
   int posX;
   int posY;
   int screenX;
   int screenY;
   boolean active = true;
   private int tick;
   byte level;
   private boolean reversed = true;
   private int pattern = 1;
   /**
    * 512 is 2 pixels per step in this format; move sets both back to 512 on every call.
    */
   private int stepX = 512;
   private int stepY = 512;
   /**
    * Start delay is mode * interval ticks: with mode 2, tick must exceed 48, so the 49th move call
    * is the first to step.
    */
   private byte interval = 24;
   private byte mode;

   public PathMover(byte mode, int type) {
      this.mode = mode;
      this.applyPattern();
      this.updateLevel();
   }

   final void reset() {
      this.active = false;
      this.tick = 0;
   }

   final void setPattern(int pattern) {
      this.active = true;
      this.pattern = pattern;
      this.applyPattern();
   }

   final void updateLevel() {
      // Stages 1–2 give level 1, 3–4 level 2 and 5–6 level 3; any other stage keeps the previous
      // level, which is 0 if never set.
      switch(GameCanvas.stage) {
      case 1:
      case 2:
         this.level = 1;
         break;
      case 3:
      case 4:
         this.level = 2;
         break;
      case 5:
      case 6:
         this.level = 3;
      }

   }

   private void applyPattern() {
      switch(this.pattern) {
      // Start points are in fixed point: pattern 0 starts at (96, -34) px, pattern 1 at (0, -20)
      // px, and patterns 3 to 7 start at x = 252 px.
      case 0:
         this.setOffset(24576, -8704);
         break;
      case 1:
         this.setOffset(0, -5120);
         break;
      case 2:
         this.setOffset(-3840, 3072);
         // Patterns 2 and 4 set reversed so that they start on their horizontal leg.
         this.reversed = true;
         break;
      case 3:
         this.setOffset(64512, 37888);
         break;
      case 4:
         this.reversed = true;
         this.setOffset(64512, 20480);
         break;
      case 5:
         this.setOffset(64512, 17408);
         break;
      case 6:
         this.setOffset(64512, 40960);
         break;
      case 7:
         this.setOffset(64512, 3072);
      }

   }

   final void move() {
      this.stepX = 512;
      this.stepY = 512;
      ++this.tick;
      if (this.tick > this.mode * this.interval) {
         switch(this.pattern) {
         case 0:
            // Below 64 px (posY > 16384) the enemy moves right and down; above it the switch is
            // left and the shared left-down drift applies.
            if (this.posY > 16384) {
               this.translate(this.stepX, this.stepY);
               return;
            }
            break;
         case 1:
            if (this.posX % 2 == 0) {
               this.translate(this.stepX, this.stepY);
            } else {
               this.translate(this.stepX, 0);
            }
            return;
         case 2:
            // Moves right until x passes 180 px; once reversed is false the switch is left and the
            // shared left-down drift takes over.
            if (this.reversed) {
               this.translate(this.stepX, 0);
               if (this.posX > 46080) {
                  this.reversed = false;
               }
               return;
            } else if (this.reversed) {
               this.translate(-this.stepX, 0);
               return;
            }
            break;
         case 3:
            // Moves left until x is at or below 120 px, then takes the posY parity branches.
            if (this.posX > 30720) {
               this.translate(-this.stepX, 0);
            } else if (this.posY % 2 == 0) {
               this.translate(-this.stepX, -this.stepY);
            } else {
               this.translate(0, this.stepY);
            }
            return;
         case 4:
            // Moves left until x drops below 80 px, then heads right, and also down when posX is
            // even.
            if (this.reversed) {
               this.translate(-this.stepX, 0);
               if (this.posX < 20480) {
                  this.reversed = false;
               }
            } else if (this.reversed || this.posX % 2 == 0) {
               this.translate(this.stepX, this.stepY);
            } else {
               this.translate(this.stepX, 0);
            }
            return;
         case 5:
            // Moves left until x is at or below 120 px; after that an odd posY steps down, and an
            // even one falls to the shared drift.
            if (this.posX > 30720) {
               this.translate(-this.stepX, 0);
               return;
            } else if (this.posY % 2 != 0) {
               this.translate(0, this.stepY);
               return;
            }
            break;
         case 6:
            if (this.posX < 30711) {
               this.translate(-this.stepX, this.stepY);
            } else {
               this.translate(-this.stepX, -this.stepY);
            }
            return;
         case 7:
            // Pattern 7 only ever uses the shared left-down drift, starting from (252, 12) px.
            break;
         default:
            // Pattern values outside 0–7 never move.
            return;
         }

         // Patterns that leave the switch drift left and down
         this.translate(-this.stepX, this.stepY);
      }
   }

   // Positions are fixed-point values with 8 fractional bits
   private void setOffset(int x, int y) {
      this.posX = x;
      this.posY = y;
      // The vertical centring also uses shipImage's width, so both axes are offset by the same
      // half-width.
      this.screenX = GameCanvas.toScreenX(this.posX >> 8) - (GameCanvas.shipImage.getWidth() >> 1);
      this.screenY = GameCanvas.toScreenY(this.posY >> 8) - (GameCanvas.shipImage.getWidth() >> 1);
   }

   public final int getPosX() {
      return this.posX;
   }

   public final int getPosY() {
      return this.posY;
   }

   public static int getWidthFixed() {
      // Both size getters return shipImage's width in fixed point, e.g. a 16 px wide image gives
      // 4096.
      return GameCanvas.shipImage.getWidth() << 8;
   }

   public static int getHeightFixed() {
      return GameCanvas.shipImage.getWidth() << 8;
   }

   private void translate(int dx, int dy) {
      this.posX += dx;
      this.posY += dy;
      this.screenX = GameCanvas.toScreenX(this.posX >> 8) - (GameCanvas.shipImage.getWidth() >> 1);
      this.screenY = GameCanvas.toScreenY(this.posY >> 8) - (GameCanvas.shipImage.getWidth() >> 1);
   }
}
