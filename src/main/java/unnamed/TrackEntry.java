package unnamed;

import java.io.DataInputStream;

//an object that represents a single entry read from a data stream

public final class TrackEntry {

   public String label;
   public int index;
   public int     stride;
   public String description;
   public boolean flagged;
   public int     spacing;
   public RleSprite[]   parts;
   public int     partCount;
   public int     totalSize;

   /**
    * Part indices are signed bytes that index tsc directly, so they must fall within
    * 0..tsc.length-1.
    */
   private void readFields(final DataInputStream dis, final RleSprite[] tsc) throws Exception {
      label=dis.readUTF();
      stride=dis.readShort();
      description=dis.readUTF();
      flagged=dis.readBoolean();
      partCount=dis.readByte();
      parts=new RleSprite[partCount];
      for(int i=0;i<partCount;++i) {
         parts[i]=tsc[dis.readByte()];
      }
      // Total size is the stride times the number of parts read.
      totalSize=stride*partCount;
   }

   //constructor
   public TrackEntry(final DataInputStream dis, final RleSprite[] tsc,final int index) throws Exception {
      this.index=index;
      //Read from input stream
      readFields(dis,tsc);
   }
}

//END OF FILE
