/*
 * Cuts an image into equal tiles and draws one by index with MIDP's Graphics.drawRegion. The
 * constructor records each tile's top-left corner in reading order, wrapping to the next row when
 * another tile would not fit.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileSheet {

    public Image image;
    public int tileWidth,tileHeight,tileCount;
    private int tiles[][];
    
    public TileSheet(Image image, int tileWidth, int tileHeight) {
    
		this.image =image;
    this.tileWidth =tileWidth;
    this.tileHeight =tileHeight;
    this.tileCount =(image.getWidth() /tileWidth) *(image.getHeight() /tileHeight);    
    
    tiles =new int[tileCount][2];	
    
    int x =0, y =0, i;
    
    for(i=0;i<tileCount; i++) {
			tiles[i][0] =x;
			tiles[i][1] =y;
			
			x +=tileWidth;
			if (x +tileWidth >image.getWidth()) {
				x =0;
				y +=tileHeight;
			}
    }
    
    }
    
    
    /**
     * Treats the image as a single row of tileCount tiles, each as tall as the image.
     */
    public TileSheet(Image image, int tileCount) {
			this(image, image.getWidth()/tileCount, image.getHeight());
    }
    
    
    public final void drawTile(Graphics g, int x, int y, int index) {
			// Transform 0 and anchor 0 draw the region unrotated from its top-left corner.
			g.drawRegion( image ,tiles[index][0],tiles[index][1], tileWidth, tileHeight, 0, x, y, 0);
    }
    
    
    public final void drawTileTransformed(Graphics g, int x, int y, int index, int transform, int anchor) {
    	g.drawRegion( image ,tiles[index][0],tiles[index][1], tileWidth, tileHeight, transform, x, y, anchor);
    }
    

}
