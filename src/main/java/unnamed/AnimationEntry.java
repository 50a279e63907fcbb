package unnamed;

import java.io.DataInputStream;

//an object that represents a single entry read from a data stream

public final class AnimationEntry {

   public String label;
   public int index;
   public int     partDuration;
   public String nextLabel;
   public boolean flipped;
   /**
    * Never assigned by this class, so it stays 0 unless set elsewhere.
    */
   public int     nextIndex;
   public RleSprite[]   parts;
   public int     partCount;
   public int     totalDuration;

   /**
    * Part indices are signed bytes that index bankParts directly, so they must fall within
    * 0..bankParts.length-1.
    */
   private void readFields(final DataInputStream dis, final RleSprite[] bankParts) throws Exception {
      label=dis.readUTF();
      partDuration=dis.readShort();
      nextLabel=dis.readUTF();
      flipped=dis.readBoolean();
      // readByte is signed, so a count byte above 127 reads as negative and the array allocation
      // throws NegativeArraySizeException.
      partCount=dis.readByte();
      parts=new RleSprite[partCount];
      for(int i=0;i<partCount;++i) {
         parts[i]=bankParts[dis.readByte()];
      }
      // Total duration is the partDuration times the number of parts read.
      totalDuration=partDuration*partCount;
   }

   //constructor
   public AnimationEntry(final DataInputStream dis, final RleSprite[] bankParts,final int index) throws Exception {
      this.index=index;
      //Read from input stream
      readFields(dis,bankParts);
   }
}

//END OF FILE
