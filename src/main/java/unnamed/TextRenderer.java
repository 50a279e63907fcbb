/*
 * Draws strings by looking up each character's position in a character set and drawing that tile
 * from a font TileSheet kept in a resource pool. setPoolId must run before the first getInstance,
 * and setCharSet only works while no instance exists. reset drops the instance so that both can be
 * changed again.
 */
package unnamed;

import java.util.Enumeration;

import javax.microedition.lcdui.Graphics;

//draw text using a font tileset

public final class TextRenderer {

   //the resource pool from which resources are to be loaded
   private static short poolId=-1;
   private static char[] charSet=CharSet.chars;

   private TileSheet currentFont;
   private int extraSpacing,extraLeading,lineHeight;
   public int charAdvance;
   private CharHashtable charIndex;

   private TextRenderer() {

   	// The pool must hold at least one key, since nextElement runs before hasMoreElements. Keys are
   	// tried in Hashtable order, and the first one starting with "FONT_" (in any case) that
   	// resolves to a resource becomes the font.
   	Enumeration e=ResourceManager.getInstance().getKeys(poolId);
      
      //use the first font resource that can be loaded
      do{
   		String key=(String)e.nextElement();
   		if(key.regionMatches(true,0,"FONT_",0,5)){
   			setFont(key);
         }
   	}while(e.hasMoreElements() && currentFont==null);
      
      // CharHashtable needs a listed prime of at least twice the length, and the largest is 4099.
      // So a set of more than 2049 characters throws.
      charIndex=new CharHashtable(charSet.length);
      for(int i=0;i<charSet.length;i++)
         charIndex.put(charSet[i],i);
   
      new StringBuffer();
   }

   public static void setPoolId(final short poolId) {
      TextRenderer.poolId = poolId;
   }

   public static void setCharSet(final char[] charSet) {
      if(instance!=null) throw new RuntimeException("You only can invoke AlternativeTextRenderer.setResourcesPoolId() before first use of TextRender!");
      TextRenderer.charSet = charSet;
   }

   //instance of text renderer (this is going to be singleton)
private static TextRenderer instance;
public static synchronized TextRenderer getInstance(){

   if(poolId==-1) throw new RuntimeException("You have to invoke TextRenderer.setResourcesPoolId() before calling TextRenderer for the first time.");
	if(instance==null) instance=new TextRenderer();

	return instance;
}

   //advance width
   public final int advanceWidth(final int count) {
      return charAdvance*count;
   }

   //height 
   public final int heightFor(final int count) {
   	return lineHeight*count;
   }

   public final int setFont(final String fontName) {
   	TileSheet font;
   	if((font=(TileSheet)(ResourceManager.getInstance().getResource(fontName,poolId)))==null) return -1;
   	currentFont=font;
   	updateMetrics();
   	return 0;
   }

   //render text
   public final void drawText(final Graphics g,int x,final int y,final StringBuffer stringBuffer) {
      for(int i=0;i<stringBuffer.length();++i) {
         // A character that is not in charSet makes charIndex.get throw.
         currentFont.drawTile(g,x,y,charIndex.get(stringBuffer.charAt(i)));
         x+=charAdvance;
      }
   }

   //destroy
   public static void reset() {
      instance=null;
   }

   //update metrics
   private void updateMetrics() {
      // extraSpacing and extraLeading are never assigned, so they stay 0. With 8-pixel tiles,
      // charAdvance is 8 and advanceWidth(5) is 40.
      charAdvance=currentFont.tileWidth+extraSpacing;
      lineHeight=currentFont.tileHeight+extraLeading;
   }

}

//END OF FILE
