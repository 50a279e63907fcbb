package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

//class for serializing and deserializing a record
public final class StateRecord implements Persistable {
   
   public byte typeByte;
   public byte subtypeByte;


   public int recordId;

   /**
    * Always read as exactly four chars; a name of another length writes bytes that load does not
    * read back the same way.
    */
   public StringBuffer nameBuffer;
   public boolean enabledFlag;
   public int countValue;

   private int revision;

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
         recordId =dis.readInt();
         //extract an string
         nameBuffer =new StringBuffer("----");
         for(int i=0;i<4;++i) nameBuffer.setCharAt(i,dis.readChar());
         //extract an boolean
         enabledFlag=dis.readBoolean();
         countValue=dis.readInt();
         //extract an byte
         subtypeByte=dis.readByte();
         typeByte=dis.readByte();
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

   public final void setRevision(final int revision) {
      this.revision = revision;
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
         dos.writeInt(recordId);
         //write the string
         dos.writeChars(nameBuffer.toString());
         //write the boolean
         dos.writeBoolean( enabledFlag);
         dos.writeInt(countValue);
         //write the byte
         dos.writeByte( subtypeByte);
         dos.writeByte( typeByte);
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

   public final int getRevision() {
      return revision;
   }
}

//END OF FILE
