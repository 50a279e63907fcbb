/*
 * Generates and renders a wrapping height-map landscape. generateHeights fills one signed height
 * byte per map cell. draw casts one ray per pair of screen pixels, stepping outward with a step
 * that doubles at each camera range, and fills each sample's vertical span with a ColorMap color,
 * then fills the rest of the column with sky. createTile interpolates a curved surface between
 * corner heights for each tile and caches it in a 256-slot array; releaseTile pools it for reuse.
 * Map width and height must be powers of two, because every wrap uses a mask.
 */
package unnamed;

public final class TerrainRenderer implements Renderable {

  public int width;			// Width in tiles
  public int height;			// Height in tiles
  public int area;				// Number of tiles in world
  
  public int heightMask;		// Height minus one (for wrapping tile coords)
  public int widthMask;		// Width minus one
  public int areaMask;
  
  public int tileSize;			// Tile size in pixels
  public int tileShift;			// log2(tileSize)
  
  public byte heights[];		// Height values
  public ByteData tiles[];		// Cache of interpolated tile data
  
  public int seaLevel;			// Height values at or below this use secondary color map
  
  
  private ColorMap primaryMap;
  private ColorMap secondaryMap;
  
  /**
   * Holds released ByteData for createTile to reuse; their arrays are reused as they are, so
   * pooled tiles must match the current tileSize.
   */
  private ByteData tilePool[] = new ByteData[256];
  private int poolCount =0;
  
  private SkyBand sky;
	
  /**
   * These are the tile bounds from the last visible-area update; cleared means clearTiles has
   * already released everything.
   */
  private int minX,maxX,minY,maxY;
  private boolean cleared =false;
  
  
  /**
   * Gives slot 0-255 from the low four bits of x and y, so tiles 16 apart on either axis share one
   * slot.
   */
  private static int cellIndex(int x, int y)
  {
    return (x&0xf) +((y&0xf) <<4);
  }
  
  
  // Generates random landscape
  
  public final void generateHeights(TileMap map, int tileSize, int seed, int max, int offset, int amplitude) throws Exception {
    seaLevel =-1;
    
    RandomSource.random.setSeed(seed);
		
    this.tileSize =tileSize;
    this.tileShift =TrigTable.log2(tileSize);
    width =map.width;
    height =map.height;
    widthMask =width -1;
    heightMask =height -1;
    area =width *height;
    areaMask =area -1;
		
    
    // Reallocates only when the map area changed; otherwise the height array is zeroed in place.
    if (tiles ==null || heights ==null || area !=heights.length) {
      tiles =new ByteData[256];
      heights =new byte[area];
    } else 
      for(int i=0;i<area;++i) 
        heights[i] =0;
		
		
    byte tileType[] =map.tileType;
    byte tileHeights[] =map.baseHeight;			
    byte slopeIndexX[] =map.slopeIndexX;
    byte slopeIndexY[] =map.slopeIndexY;
		
		
    int i =0;
		
		
    // Offsets of the 3x3 block measured from its top-left cell, in this order: left, up-left, up,
    // up-right, right, down-right, down, down-left, then the cell itself. At i = width+1 they are
    // absolute indices, and each is incremented once per cell so they keep tracking i.
    int localIndexes[] =new int[]{
      width,0,1,2,width+2,2*width+2,
      2*width+1,2*width,width+1};
		
		
    int lower,upper,j;
		
    // The first row plus one cell get random heights, so the first constrained cell already has
    // its left, up-left and up neighbours.
    for (j=0;j<=width;j++) 
      heights[i++] =(byte)(64+RandomSource.nextSmall(16));
		
		
    // Wraps max into 0 to 127, the non-negative byte range.
    max %= 128;
		
    if (max<0) max +=128;
		
    // Stops at area-width-1 so that the down-right index, i+width+1, is at most area-1.
    for ( ; i<area-width-1 ; i++) {
      lower =0;
      upper =max;
			
      for (j=0;j<9;j++) {
        int idx =localIndexes[j]++;
        if (tileType[idx] !=0) { /* Have height restriction */
          int cMax =tileHeights[idx];
          // A slope index below 64 raises the limit by its distance from 64, so 60 adds 4.
          if (slopeIndexX[idx] <64) cMax -=slopeIndexX[idx] -64;
          if (slopeIndexY[idx] <64) cMax -=slopeIndexY[idx] -64;
          if (cMax -offset <upper)
            upper =cMax -offset;
        }
          
        // Only the left, up-left and up cells exist yet, so only they bound the height to within
        // amplitude of theirs.
        if (j<3) { /* Case direct neighbors */
          byte h =heights[idx];
          if (h -amplitude >lower)
            lower =h -amplitude;
          if (h +amplitude <upper)
            upper =h +amplitude;					
        }
      }
			
      // nextInt needs a positive range: equal bounds leave the upper bound as the only value, and
      // when the two bounds cross there is no value that meets both.
      if (upper <=lower) /* In this case no solution, just use the upper bound */
        heights[i] =(byte)upper;
      else 
        heights[i] =(byte)(lower+RandomSource.nextInt(upper-lower));
    }
    
		
    // The final width+1 cells get unconstrained random heights.
    for ( ; i<area ; i++) /* Last lines */
      /* Randomly choose a height */
      heights[i] =(byte)(64+RandomSource.nextSmall(16));		
  }
  
  
  public final void setMaps(ColorMap primary, ColorMap secondary) throws Exception {
    primaryMap =primary;
    
    // Both references point to the primary map, so the sea test yields the same colors either way.
    if (secondary ==null) {
      secondaryMap =primaryMap;
      seaLevel =-1; /* No using secondary color map in this case */
    } else 
      this.secondaryMap =secondary;
  }
  
  
  public final void setSky(SkyBand skyImage) throws Exception {
    if (skyImage ==null)
      return;
    
    // The sky needs one column per degree, since renderRows wraps its sky x coordinate into 0 to
    // 359.
    if (skyImage.width !=360)
      throw new Exception("Terrain Sky error, width != 360");
    
    sky =skyImage;
  }
  
  
  /**
   * x and y are 16.16 fixed point in tile units, and the top tileShift bits of each fraction pick
   * the texel. A cached tile is read directly; otherwise the corner heights are blended.
   */
  public final int sampleHeight(int x, int y) {		
    int tileX =(x >>16) &widthMask;
    int tileY =(y >>16) &heightMask;
    
    int localX =(x &0xFFFF) >>(16 -tileShift);
    int localY =(y &0xFFFF) >>(16 -tileShift);
    
    ByteData data =tiles[cellIndex(tileX,tileY)];
    if (data ==null) {
      // Make sure, x and y are within range
      int x2 =(tileX +1)&widthMask;
      int y2 =(tileY +1)&heightMask;
      
      // Get heights from map
      byte h0 =heights[tileX +tileY *width];
      byte h1 =heights[x2 +tileY *width];
      byte h2 =heights[tileX +y2 *width];
      byte h3 =heights[x2 +y2 *width];
      
      // Bilinear weights: with tileSize 16, (16-lx)+lx times (16-ly)+ly sums to 256, which the >>8
      // removes.
      int h =(h0 *(tileSize -localX) +h1 *localX) *(tileSize -localY) +(h2 *(tileSize -localX) +h3 *(localX)) *localY;
      return h >>(tileShift <<1);
      
    } else 
      return data.get(localX +(localY <<tileShift));	    
    
  }
  
  
  /**
   * Empties the slot and pools the ByteData while fewer than 256 are held; beyond that, its texel
   * array is dropped.
   */
  private void releaseTile(int x, int y) {
    x &=widthMask;
    y &=heightMask;
    
    ByteData data =tiles[cellIndex(x,y)];
    tiles[cellIndex(x,y)] = null;
    
    if (data ==null) return;
    
    if (poolCount >=256) {
      // No room in pool
      data.data =null; // Allow the array data to be removed by garbage collector
    } else {
      tilePool[poolCount++] =data;
    }
  }
  
  
  /**
   * Fills tileSize by tileSize heights in 16.16, writing backwards from the texel at p3: right to
   * left along each row, bottom row to top. Along each edge and each row, the slope moves linearly
   * with one acceleration up to the midpoint and another after it. Each run therefore starts and
   * ends on the corner heights and slopes, up to rounding.
   */
  private ByteData createTile(int x, int y) {
    
    x &=widthMask;
    y &=heightMask;
    
    int tileHalfShift =tileShift -1;								
    int tileArea =tileSize *tileSize;
    int tileHalfSize =tileSize >>1;
    
    int p0 =x +y *width;
    int p1 =((x+1)&widthMask) +y *width;
    int p2 =x +((y+1)&heightMask) *width;
    int p3 =((x+1)&widthMask) +((y+1)&heightMask) *width;		
    
    
    /*
     * Interpolates the tile's inner points from the heights
     * and slopes at its corners.
     */
    
    int slopeShift =16 -tileShift -1;
    byte h0 =heights[p0];
    byte h1 =heights[p1];
    byte h2 =heights[p2];
    byte h3 =heights[p3];
    
    byte texels[];
    ByteData data =null;
    
    // A pooled ByteData is reused when one exists; every texel is overwritten below.
    if (poolCount ==0) {
      texels =new byte[tileArea];
      data =new ByteData(texels,tileShift);
    } else { 
      // Pull data out of pool
      data =tilePool[--poolCount];
      texels =data.data; 
    }	
    
    
    // Slopes at the corners, from neighbouring heights
    int slopeX0 =(heights[(p0-1)&areaMask] -heights[p1]) <<slopeShift;
    int slopeX1 =(heights[p0] -heights[(p1+1)&areaMask]) <<slopeShift;
    int slopeX2 =(heights[(p2-1)&areaMask] -heights[p3]) <<slopeShift;
    int slopeX3 =(heights[p2] -heights[(p3+1)&areaMask]) <<slopeShift;
    int slopeY0 =(heights[(p0-width)&areaMask] -heights[p2]) <<slopeShift;
    int slopeY1 =(heights[(p1-width)&areaMask] -heights[p3]) <<slopeShift;
    int slopeY2 =(heights[p0] -heights[(p2+width)&areaMask]) <<slopeShift;
    int slopeY3 =(heights[p1] -heights[(p3+width)&areaMask]) <<slopeShift;
    
    // Right edge, from p3 towards p1
    int rightCurve =((h1 -h3) <<(slopeShift+2)) -((slopeY1 +slopeY3) >>1);
    int rightAccelA =(rightCurve -slopeY3) >>tileHalfShift;
    int rightAccelB =(slopeY1 -rightCurve) >>tileHalfShift;
    int rightSlope =slopeY3;
    int rightValue =h3<<16;
    
    // Left edge, from p2 towards p0
    int leftCurve =((h0 -h2) <<(slopeShift+2)) -((slopeY0 +slopeY2) >>1);
    int leftAccelA =(leftCurve -slopeY2) >>tileHalfShift;
    int leftAccelB =(slopeY0 -leftCurve) >>tileHalfShift;
    int leftSlope =slopeY2;
    int leftValue =h2<<16;
    
    int texel =tileArea -1;
    // The row-end slopes also move linearly, from the p2/p3 values towards the p0/p1 values,
    // across the rows.
    int rightSlopeXStep =(slopeX1 -slopeX3) >>tileShift;
    int leftSlopeXStep =(slopeX0 -slopeX2) >>tileShift;
    int rightSlopeX =slopeX3;
    int leftSlopeX =slopeX2;
    
    int j;
    
    // First half of the rows
    for(j=tileSize-1;j>=tileHalfSize;j--) {							
      // This is the same midpoint rule across the row: the difference over tileSize/2 is twice the
      // difference over tileSize.
      int rowCurve =((leftValue -rightValue) >>tileHalfShift) -((rightSlopeX +leftSlopeX) >>1);
      int rowAccelA =(rowCurve -rightSlopeX) >>tileHalfShift;
      int rowAccelB =(leftSlopeX -rowCurve) >>tileHalfShift;
      int rowSlope =rightSlopeX;
      int value =rightValue;
      int i =tileSize-1;
      // Using 16.16 fixpoint
      while (i >=tileHalfSize) {
        texels[texel--] =(byte)(value >>16);
        i--;
        value +=rowSlope;
        rowSlope +=rowAccelA;
      }
      while (i >=0) {
        texels[texel--] =(byte)(value >>16);
        i--;
        value +=rowSlope;
        rowSlope +=rowAccelB;
      }
      leftSlopeX +=leftSlopeXStep;
      rightSlopeX +=rightSlopeXStep;
      rightValue +=rightSlope;
      leftValue +=leftSlope;
      rightSlope +=rightAccelA;
      leftSlope +=leftAccelA;
    }
    
    
    // Rest of the rows
    for( ;j>=0;j--) {							
      int rowCurve =((leftValue -rightValue) >>tileHalfShift) -((rightSlopeX +leftSlopeX) >>1);
      int rowAccelA =(rowCurve -rightSlopeX) >>tileHalfShift;
      int rowAccelB =(leftSlopeX -rowCurve) >>tileHalfShift;
      int rowSlope =rightSlopeX;
      int value =rightValue;
      int i =tileSize-1;
      // Using 16.16 fixpoint
      while (i >=tileHalfSize) {
        texels[texel--] =(byte)(value >>16);
        i--;
        value +=rowSlope;
        rowSlope +=rowAccelA;
      }
      while (i >=0) {
        texels[texel--] =(byte)(value >>16);
        i--;
        value +=rowSlope;
        rowSlope +=rowAccelB;
      }
      leftSlopeX +=leftSlopeXStep;
      rightSlopeX +=rightSlopeXStep;
      rightValue +=rightSlope;
      leftValue +=leftSlope;
      rightSlope +=rightAccelB;
      leftSlope +=leftAccelB;
    }			
    
    // The tile stays cached in its slot until releaseTile empties it.
    tiles[cellIndex(x,y)] =data;
    return data;
  }
  
  
  public final void draw(SliceCanvas canvas, int slice) throws Exception {
    renderRows(canvas,slice);
  }
  
  
  private void renderRows(SliceCanvas canvas, int slice) throws Exception {
    Camera view =canvas.view;
    
    // Only the first slice updates the tile pools		
    if (slice ==0) updateVisibleArea(view);
    
    byte depthBuffer[] =canvas.depthBuffer;
    int pixels[] =canvas.pixels;
    
    int colTable[][] =null;
    int colTable2[][] =null;
    
    int skyPixels[] =null;
    if (sky !=null) skyPixels =sky.pixels;
    
    byte colorIndexes[] =null;
    byte colorIndexes2[] =null;
    byte tileHeights[] =null;
    
    // Each slice draws an equal share of the columns. Any remainder from halfWidth/sliceCount is
    // left undrawn.
    int firstColumn =slice *canvas.halfWidth /canvas.sliceCount;
    int endColumn =firstColumn +canvas.halfWidth /canvas.sliceCount;
    
    // The ray for column c is the start edge plus c steps towards the end edge.
    int rayX =view.startX +view.stepX *firstColumn;
    int rayY =view.startY +view.stepY *firstColumn;
    // With tileShift 4 the first step is 2 distance units; dx and dy are the matching 16.16
    // position advances.
    int firstStep =1 <<(5 -tileShift);
    int altitude =view.altitude;
    int fracShift =16 -tileShift;
    byte brightness[] =view.brightnessTable;
    int distance[] =view.distanceTable;
    int rowOffsets[] =canvas.rowOffsets;
    int stride =canvas.sliceWidth;
    byte bands[] =view.bandTable;
    
    for(int column=firstColumn;column<endColumn;column++) {
      int zDist =view.nearDistance;
      int step =firstStep;
      int dx =rayX *step;
      int dy =rayY *step;
      // min is the row the column is filled up to, and max is the canvas limit. A sample draws
      // only the rows between min and its projected y, so nearer terrain hides farther terrain
      // that projects no further.
      int min =canvas.rangeMin[column];
      short max =canvas.rangeMax[column];
      
      int px =view.originX +zDist *rayX;
      int py =view.originY +zDist *rayY;
      int tileX =px >>16;
      int tileY =py >>16;
      int xFrac =px &0xffff;
      int yFrac =py &0xffff;
      boolean newTile =true;
      
      int screenX =(column -firstColumn) <<1;
      int horizonY =view.horizonBuffer[column];
      
      // Each range boundary doubles the step and the position advance, so sampling thins out with
      // distance.
      for(int index=0;index <view.rangeCount;index++,dx <<=1,dy <<=1,step <<=1) {
        int endRange =view.rangeScales[index];
        
        while (zDist <endRange) {
          
          // A fraction outside 0..0xffff moves the tile by one per axis, so one step must not
          // cross more than one tile. The first sample always loads a tile.
          if (newTile || xFrac >0xffff || xFrac <0 || yFrac <0 || yFrac >0xffff) {
            newTile =false;
            
            if (xFrac <0) {
              xFrac &=0xffff;
              tileX--;
            }
            if (yFrac <0) {
              yFrac &=0xffff;
              tileY--;
            }
            if (xFrac >0xffff) {
              xFrac &=0xffff;
              tileX++;
            }
            if (yFrac >0xffff) {
              yFrac &=0xffff;
              tileY++;
            }
            
            // Make sure x and y are within range
            tileX &=widthMask;
            tileY &=heightMask;
						
            ByteData tile =this.tiles[cellIndex(tileX,tileY)];
            if (tile ==null)
              tile =createTile(tileX,tileY);
            
            // Tile heights, color indexes and color tables are fetched only on a tile change and
            // reused for every sample within it.
            tileHeights =tile.data;
            colorIndexes =this.primaryMap.tileAt(tileX,tileY);
            colorIndexes2 =this.secondaryMap.tileAt(tileX,tileY);
            colTable =this.primaryMap.rgbCache;
            colTable2 =this.secondaryMap.rgbCache;
          }
          
          // The texel index uses the top tileShift bits of each fraction, row-major with rows of
          // tileSize.
          int sampleIndex =(xFrac >>fracShift) +((yFrac >>fracShift) <<this.tileShift);
          
          byte h =tileHeights[sampleIndex];
          // Projects the height difference from the camera with the per-distance scale, relative
          // to this column's horizon row.
          int y =(((h -altitude) *distance[zDist]) >>16) +horizonY;
          if (y >max) y =max;
          
          int count =y -min;
          if (count >0) {
            int color;
            // Heights at or below seaLevel use the secondary map; the distance band picks the
            // color table row.
            if (h <=this.seaLevel)
              color =colTable2[bands[zDist]][colorIndexes2[sampleIndex]];
            else
              color =colTable[bands[zDist]][colorIndexes[sampleIndex]];
            
            min =y;
            int pos =rowOffsets[y] +screenX;
            byte shade =brightness[zDist];
            
            // Each row writes two adjacent pixels and their shade, since one column stands for two
            // screen pixels.
            while (count-- >0) {
              pixels[pos] =color;
              pixels[pos+1] =color;
              depthBuffer[pos] =shade;
              depthBuffer[pos+1] =shade;
              pos +=stride;
            }
          }
          
          zDist +=step;
          xFrac +=dx;
          yFrac +=dy;
        }
      }
      
			
      // The rows from min up to max that terrain left uncovered get sky, starting at row min+1 and
      // stepping pos back by stride.
      if (sky !=null && skyPixels !=null && min <max) {
        // Position in row where sky texture is wrapped
        int skyX =view.angleIndex +(view.fieldOfView >>1) -column;
        if (skyX <0) skyX +=360;
        while (skyX >=360) skyX -=360;
				
        // range counts sky rows between min and the horizon shifted by heightOffset, at two screen
        // rows each. Sky rows are read from height-range-1 downward; rows past the image use the
        // last image row's color.
        int range = 1+((min-(view.heightOffset +horizonY)) >>1);
        
        int pos =rowOffsets[min+1] +screenX;
        
        int skyIndex =((sky.height-range -1) *360) +skyX;
				
        int topColor =skyPixels[skyPixels.length -360 +skyX];
				
        // Use top pixel color for background					
        while (skyIndex >=skyPixels.length && pos +1 <pixels.length && min <max) {
          pixels[pos] =topColor;
          pixels[pos+1] =topColor;
          pos -=stride;
          skyIndex -=360;
          min++;
        }
				
        // Each sky row covers two screen rows
        while (skyIndex >=0 && min++ <max) {
          pixels[pos] =skyPixels[skyIndex];
          pixels[pos+1] =skyPixels[skyIndex];
          pos -=stride;
					
          if (min++ <max) {
            pixels[pos] =skyPixels[skyIndex];
            pixels[pos+1] =skyPixels[skyIndex];
            pos -=stride;					
            skyIndex -=360;
          }
        }
        
        // Use bottom pixel color in skyPixels[] array for background
        int bottomColor =skyPixels[skyX];
        while (min++ <max) {
          pixels[pos] =bottomColor;
          pixels[pos+1] =bottomColor;
          pos -=stride;
        }
      }
      
      rayX +=view.stepX;
      rayY +=view.stepY;
    }
    
    
  }
  
  
  /**
   * Bounding box, in tile units, of the camera tile and the far ends of both frustum edges at
   * maxRange.
   */
  private void updateVisibleArea(Camera view) {
    int x1 =(view.originX +view.startX *view.maxRange) >>16;
    int y1 =(view.originY +view.startY *view.maxRange) >>16;
    
    int x2 =(view.originX +view.endX *view.maxRange) >>16;
    int y2 =(view.originY +view.endY *view.maxRange) >>16;
    
    
    int cx =view.originX >>16;
    int cy =view.originY >>16;
    
    int tx,ty,bx,by;
    
    
    tx =x1;
    bx =x1;
    
    if (x2 <tx) tx =x2; else bx =x2;
    if (cx <tx) tx =cx;
    if (cx >bx) bx =cx;
    
    ty =y1;
    by =y1;
    if (y2 <ty) ty =y2; else by =y2;
    if (cy <ty) ty =cy;
    if (cy >by) by =cy;
    
		
    // Releases tiles inside the previous box but outside the new one; this is skipped right after
    // clearTiles, which already released them.
    if (!cleared) for(int x=minX;x<=maxX;x++) {
      for(int y=minY;y<=maxY;y++) {
        if (x <tx || x >bx || y <ty || y >by)
          releaseTile(x &widthMask,y &heightMask);
      }
    }
    cleared =false;
    
    minX =tx; maxX =bx;
    minY =ty; maxY =by;
  }
  
  
  /**
   * Empties cached tiles into the pool and sets cleared, so the next visible-area update does not
   * release them again.
   */
  public final void clearTiles() {
    for(int i=0;i<width;i++) {
      for(int j=0;j<width;j++) {
        releaseTile(i,j);
      }
    }
    cleared =true;
  }
  
}
