package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

//class for serializing and deserializing a record
public final class StateRecord implements Persistable {
   
   public byte selectedCar;
   public byte difficulty;


   public int stage;

   /**
    * Always read as exactly four chars; a name of another length writes bytes that load does not
    * read back the same way.
    */
   public StringBuffer playerInitials;
   public boolean musicEnabled;
   public int volume;

   private int recordId;

   /**
    * Fields must be read in the same order toBytes writes them: int, 4 chars, boolean, int, byte,
    * byte.
    */
   public final Persistable load(final byte[] data) {
      try {
         //create an array input stream
         ByteArrayInputStream bais=new ByteArrayInputStream(data);
         //create a data input stream
         DataInputStream dis=new DataInputStream(bais);
         //extract an integer
         stage =dis.readInt();
         //extract an string
         playerInitials =new StringBuffer("----");
         for(int i=0;i<4;++i) playerInitials.setCharAt(i,dis.readChar());
         //extract an boolean
         musicEnabled=dis.readBoolean();
         volume=dis.readInt();
         //extract an byte
         difficulty=dis.readByte();
         selectedCar=dis.readByte();
         //close the streams
         bais.close();
         dis.close();
      } catch (final Exception e) {
         // Any read failure, including short data, ends as a RuntimeException, and the cause is
         // dropped.
         throw new RuntimeException("Record initialising failed");
      }

      // Returns this record filled in, so it can be chained.
      return this;
   }

   public final void setRecordId(final int recordId) {
      this.recordId = recordId;
   }

   /**
    * Layout: 4+8+1+4+1+1 = 19 bytes when the name has four chars.
    */
   public final byte[] toBytes() {
      try {
         byte[] result;
         //create the output stream
         ByteArrayOutputStream baos=new ByteArrayOutputStream();
         //create the data output stream
         DataOutputStream dos=new DataOutputStream(baos);
         //write the int
         dos.writeInt(stage);
         //write the string
         dos.writeChars(playerInitials.toString());
         //write the boolean
         dos.writeBoolean( musicEnabled);
         dos.writeInt(volume);
         //write the byte
         dos.writeByte( difficulty);
         dos.writeByte( selectedCar);
         //retreive the bytes
         result=baos.toByteArray();
         //close the streams
         baos.close();
         dos.close();
         //return byte array
         return result;
      } catch (final Exception e) {
         e.printStackTrace();
         throw new RuntimeException("Creating byte array from record failed");
      }
   }

   public final int getRecordId() {
      return recordId;
   }
}

//END OF FILE
