package unnamed;

//interface for persistable data
public interface Persistable {

   /**
    * Fills this object from bytes made by toBytes and returns it.
    */
   Persistable load(final byte []data);
   byte[] toBytes();
   void setRevision(final int revision);
   int getRevision();

}

//END OF FILE
