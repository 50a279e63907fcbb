package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

//helping methods for image manipulation
//class and methods are static

public final class ImageUtils {

   //tint image
   static public final void tintPixels(final int []rgblist,final int redScale,final int greenScale,final int blueScale) {
      int packed=0,channel=0,sum=0;
      for(int i=0;i<rgblist.length;++i) {
         //r
         channel=((rgblist[i]>>16)&0xff);
         channel*=redScale;
         channel>>=8;
         packed+=channel;
         sum+=channel;
         packed<<=8;
         //g
         channel=((rgblist[i]>>8)&0xff);
         channel*=greenScale;
         channel>>=8;
         packed+=channel;
         sum+=channel;
         packed<<=8;
         //b
         channel=((rgblist[i])&0xff);
         channel*=blueScale;
         channel>>=8;
         packed+=channel;
         sum+=channel;

         if(sum!=0) {
            // sum is non-zero, so the pixel is opaque. Packing ends with packed<<=8 after green, which
            // leaves the top byte 0; subtracting 0x01000000 wraps it to 0xFF.
            rgblist[i]=packed-0x01000000;
         } else rgblist[i]=(256-greenScale)<<24;
         packed=0;
         channel=0;
         sum=0;
      }
   }

	//draw pixels
	static public final void drawPixels(final Graphics g,final int[] rgbData,final int offset, final int scanlength, final int x, final int y, final int width, final int height, final boolean processAlpha) {
		g.drawRGB(rgbData,offset,scanlength,x,y,width,height,processAlpha);
   }

	public static void getPixels(final Image image, final int[]rgb, final int off, final int scanlen,final int x, final int y, final int w, final int h) throws Exception	{
   		image.getRGB(rgb,off,scanlen,x,y,w,h);
	}

	//read colour gradient
	static public int [][] readGradient(final DataInputStream dis) throws IOException {
		final int [][] result;
		// Count is a signed byte, so at most 127 stops.
		final byte stopCount=dis.readByte();

		result=new int[stopCount][];

      byte i;
		for(i=0;i<stopCount;++i) {
			int c;
			result[i]=new int[4];
			c=dis.readInt();
			// Each stop holds r, g, b from one packed int, then a position in slot 3, read in a
			// second pass after all colours.
			result[i][0]=(c>>16)&0xff;
			result[i][1]=(c>>8)&0xff;
			result[i][2]=(c)&0xff;
		}
      for(i=0;i<stopCount;++i)
			result[i][3]=dis.readByte();

			// Closes the caller's stream.
			dis.close();

      return result;
   }

	//divide the position of every gradient point by factor
	static public void scalePositions(final int[][] gradient,final int factor) {
		for(int i=0;i<gradient.length;++i)
			gradient[i][3]/=factor;
	}

	//gradient interpolate
	static public int[] interpolateGradient(final int gradient[][],final int length) {
		final int []result=new int[length];
		final int gradl=gradient.length;
		int t,q=0,count=0,
		r=0,g=0,b=0,
		dr,dg,db;

		for(t=0;t<gradl-1;++t) {
			// Channels are held in 8.8 fixed point so small steps add up; e.g. going from 0 to 255
			// over 10 points gives a step of 6528/256 = 25.5 per point.
			r=gradient[t][0]<<8;
			g=gradient[t][1]<<8;
			b=gradient[t][2]<<8;

			count=gradient[t+1][3]-gradient[t][3];

			// Stops with equal or falling positions add no points.
			if(count>0) {
				//increments
				dr=((gradient[t+1][0]<<8)-r)/count;
				dg=((gradient[t+1][1]<<8)-g)/count;
				db=((gradient[t+1][2]<<8)-b)/count;

				//iterate through every point and write it to table
				while(count>0) {
					r+=dr; g+=dg; b+=db; --count;
					// Every entry is written after a step, so the first stop's own colour is never
					// written and each span ends on the next stop.
					result[q++]=((r&0xff00)<<8)|(g&0xff00)|(b>>8);
				}
			}
		}

		//make the last color to span the rest of gradient
		t=(gradient[gradl-1][0]<<16)|(gradient[gradl-1][1]<<8)|gradient[gradl-1][2];
		while(q<length) result[q++]=t;

		return result;
	}
}
