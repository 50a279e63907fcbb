package unnamed;

//interface for persistable data
public interface Persistable {

   /**
    * Fills this object from bytes made by toBytes and returns it.
    */
   Persistable load(final byte []data);
   byte[] toBytes();
   void setRecordId(final int recordId);
   int getRecordId();

}

//END OF FILE
