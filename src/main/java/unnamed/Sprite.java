package unnamed;

public final class Sprite extends RoadObject implements Renderable {
   private AnimationBank bank;
   private AnimationEntry currentEntry;
   public int partIndex;
   private int frameTime;
   private int fixedScale;
   public LayerEffect spriteCell = new LayerEffect();

   public Sprite(AnimationBank bank, int scale, int fixedScale) {
      this.bank = bank;
      this.scale = scale;
      this.fixedScale = fixedScale;
   }

   /**
    * Moves the animation on by delta. When the time goes past the end and the entry is chained,
    * playback switches to the linked entry; a failure there is dropped.
    */
   public final void advance(int delta) {
      if(this.currentEntry == null) {
         return;
      }

      int next;
      if((next = this.resolveFrame(this.frameTime + delta, true)) != -1) {
         try {
            this.play(next, 0);
         } catch(Exception e) {
            ;
         }
      }

   }

   private void setFrame(int time) {
      this.resolveFrame(time, false);
   }

   /**
    * Sets partIndex from time / partDuration. For partDuration 4, partCount 3 and time 13, index 3 is out of
    * range, so time wraps to 13 % 12 = 1 and gives part 0.
    */
   private int resolveFrame(int time, boolean follow) {
      this.frameTime = time;
      this.partIndex = time / this.currentEntry.partDuration;
      if(this.partIndex < this.currentEntry.partCount && this.partIndex >= 0) {
         return -1;
      } else {
         // out of range: wrap the time and, when chained, return the linked entry's index
         int wrapped;
         if((wrapped = time % this.currentEntry.totalDuration) < 0) {
            wrapped += this.currentEntry.totalDuration;
         }

         this.partIndex = wrapped / this.currentEntry.partDuration;
         // A nextLabel of "-" or null marks an entry that loops in place rather than moving on.
         if(this.partIndex >= 0 && follow && this.currentEntry.nextLabel != null && this.currentEntry.nextLabel.trim().compareTo("-") != 0) {
            return this.currentEntry.nextIndex;
         } else {
            return -1;
         }
      }
   }

   public final void play(String label, int time) throws Exception {
      AnimationEntry entry = null;
      if(this.currentEntry == null || this.currentEntry.label.compareTo(label) != 0) {
         if((entry = this.bank.findEntry(label)) == null) {
            this.currentEntry = null;
            throw new Exception("Animation non exist: " + label);
         }

         this.currentEntry = entry;
      }

      this.setFrame(time);
   }

   public final void play(int index, int time) throws Exception {
      AnimationEntry entry = null;
      // As written, this lookup is skipped only when an entry is current and its index is -1.
      if(this.currentEntry == null || this.currentEntry.index != -1) {
         if((entry = this.bank.findEntry(index)) == null) {
            this.currentEntry = null;
            throw new Exception("Animation non exist: " + index);
         }

         this.currentEntry = entry;
      }

      this.setFrame(time);
   }

   /**
    * Projects the sprite into view space. Returns null when there is no valid part, the sprite
    * lies outside the depth range (nearDistance up to maxRange - 10), or it is off screen to either
    * side.
    */
   public final LayerEffect project(SliceCanvas canvas) {
      Camera view = canvas.view;
      if(this.partIndex < 0 || this.partIndex >= this.currentEntry.partCount) {
         return null;
      } else {
         RleSprite part = this.currentEntry.parts[this.partIndex];
         // Shifting the world offsets right by 11 keeps the products with sin and cos, which are
         // scaled by 1024, within int range.
         int dx = this.posX - view.originX >> 11;
         int dy = this.posY - view.originY >> 11;
         // rotate the offset into view space
         int side = dy * view.cosAngle + dx * view.sinAngle >> 10;
         int depth = -(dy * view.sinAngle - dx * view.cosAngle) >> 10;
         if(depth > view.nearDistance && depth < view.maxRange - 10) {
            int height;
            // A positive scale sizes the sprite by distance; otherwise it keeps a fixed size
            // scaled by fixedScale, a 16.16 factor.
            if(this.scale > 0) {
               height = this.scale * view.distanceTable[depth] >> 16;
            } else {
               height = part.height * this.fixedScale >> 16;
            }

            int width;
            if(this.scale > 0) {
               width = height * part.aspectRatio >> 16;
            } else {
               width = part.width * this.fixedScale >> 16;
            }

            int screenX = (side * view.deltaTable[depth] >> 8) + canvas.halfWidth;
            if(screenX + width >= 0 && screenX - width <= canvas.width) {
               // Column for the horizon lookup at half resolution, clamped to 0 .. halfWidth-1.
               int column = screenX >> 1;
               if(column < 0) {
                  column = 0;
               }

               if(column >= canvas.halfWidth) {
                  column = canvas.halfWidth - 1;
               }

               int screenY = canvas.clipBottom - (((this.posZ - view.altitude) * view.distanceTable[depth] >> 16) + view.horizonBuffer[column]);
               byte shade = view.brightnessTable[depth];
               this.spriteCell.configure(part, screenX, screenY, width, height, shade, this.currentEntry.flipped, depth);
               return this.spriteCell;
            } else {
               return null;
            }
         } else {
            return null;
         }
      }
   }
}
