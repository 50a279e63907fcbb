/*
 * Two-component fixed-point vector whose operations change it in place; products are shifted right
 * by FixedPoint.SHIFT to stay in the components' scale.
 */
package unnamed;

public final class Vector2 {

   public int x;
   public int y;

   public Vector2() {
      this.x = FixedPoint.ZERO;
      this.y = FixedPoint.ZERO;
   }

   public final void copy(Vector2 other) {
      this.x = other.x;
      this.y = other.y;
   }

   public final void set(int x, int y) {
      this.x = x;
      this.y = y;
   }

   /**
    * Squares are shifted back by FixedPoint.SHIFT before they are summed, so the result stays in the
    * same fixed-point scale as the components.
    */
   public final int length() {
      return MathUtil.sqrt((this.x * this.x >> FixedPoint.SHIFT) + (this.y * this.y >> FixedPoint.SHIFT));
   }

   // octagonal approximation of the length, avoiding the square root
   public final int approxLength() {
      // Example: x 1024 and y 768 give 1024 - 32 - 8 + 288 + 18 = 1290, against an exact length of
      // 1280.
      int absX = this.x < 0?-this.x:this.x;
      int absY = this.y < 0?-this.y:this.y;
      int minTimesOneAndHalf;
      if(absX < absY) {
         minTimesOneAndHalf = absX + (absX >> 1);
         return absY - (absY >> 5) - (absY >> 7) + (minTimesOneAndHalf >> 2) + (minTimesOneAndHalf >> 6);
      } else {
         minTimesOneAndHalf = absY + (absY >> 1);
         return absX - (absX >> 5) - (absX >> 7) + (minTimesOneAndHalf >> 2) + (minTimesOneAndHalf >> 6);
      }
   }

   public final void normalize() {
      int length;
      // A zero vector stays zero instead of dividing by zero. Components are shifted left by
      // FixedPoint.SHIFT before dividing, so they must be small enough for that shift to fit in an
      // int.
      if((length = this.length()) != 0) {
         this.x = (this.x << FixedPoint.SHIFT) / length;
         this.y = (this.y << FixedPoint.SHIFT) / length;
      } else {
         this.x = 0;
         this.y = 0;
      }
   }

   public final void normalizeFast() {
      int length;
      // Works like normalize but divides by approxLength, so the result's length is only close to
      // one unit.
      if((length = this.approxLength()) != 0) {
         this.x = (this.x << FixedPoint.SHIFT) / length;
         this.y = (this.y << FixedPoint.SHIFT) / length;
      } else {
         this.x = 0;
         this.y = 0;
      }
   }

   public final void add(Vector2 other) {
      this.x += other.x;
      this.y += other.y;
   }

   public final void subtract(Vector2 other) {
      this.x -= other.x;
      this.y -= other.y;
   }

   public final void scale(int scalar) {
      // The product is shifted back, so scalar is read in the same fixed-point scale as the
      // components.
      this.x = this.x * scalar >> FixedPoint.SHIFT;
      this.y = this.y * scalar >> FixedPoint.SHIFT;
   }

   public final int dot(Vector2 other) {
      // Each product is shifted before the sum, so two unit vectors give the cosine between them
      // in fixed point, which is the value Checkpoint passes to arcCosine.
      return (this.x * other.x >> FixedPoint.SHIFT) + (this.y * other.y >> FixedPoint.SHIFT);
   }

   public final void negate() {
      this.x = -this.x;
      this.y = -this.y;
   }
}
