/*
 * Loads an image resource into an ARGB int array and records its width and height, reusing the
 * array when its size still matches.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class SkyBand {
   public int[] pixels;
   public int width;
   public int height;

   public final void load(String path) throws Exception {
      Image image = Image.createImage(path);
      this.width = image.getWidth();
      this.height = image.getHeight();
      // A 176 by 40 image needs 7040 ints, so the old array is kept only if its length is exactly
      // that.
      if(this.pixels == null || this.pixels.length != this.width * this.height) {
         this.pixels = null;
         this.pixels = new int[this.width * this.height];
      }

      ImageUtils.getPixels(image, this.pixels, 0, this.width, 0, 0, this.width, this.height);
      Runtime.getRuntime().gc();
   }
}
