package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Score record stored as bytes. load and toBytes must keep the same field order: trackIndex,
 * bestLap, bestTime, bestLapName, bestTimeName, locked.
 */
public final class RecordEntry implements Persistable {

    /**
     * Index of the track this record belongs to.
     */
    public byte trackIndex;

    /**
     * Best lap time on the track.
     */
    public int bestLap;

    /**
     * Best race time on the track.
     */
    public int bestTime;

    /**
     * Name of the player who drove the best lap.
     */
    public StringBuffer bestLapName;

    /**
     * Name of the player who drove the best race time.
     */
    public StringBuffer bestTimeName;

    /**
     * RMS record id of this record
     */
    private int recordId;

    /**
     * Flag which decides if the track is locked.
     */
    public boolean locked;

    /***************************************************************************
     * Reads the record fields from the given bytes.
     * 
     * @return this record
     */
    public final Persistable load(byte[] values) {

        DataInputStream dataInput;
        ByteArrayInputStream byteInput;
        try {
            byteInput = new ByteArrayInputStream(values);

            dataInput = new DataInputStream(byteInput);

            trackIndex = dataInput.readByte();
            bestLap = dataInput.readInt();
            bestTime = dataInput.readInt();
            // readUTF expects the 2-byte length prefix that writeUTF writes. Any fault while
            // reading, including short data, comes out as a single RuntimeException.
            bestLapName = new StringBuffer(dataInput.readUTF());
            bestTimeName = new StringBuffer(dataInput.readUTF());
            locked = dataInput.readBoolean();

            byteInput.close();
            dataInput.close();

            return this;
        }
        catch (Exception e) {
            throw new RuntimeException("Record initialising failed");
        }
    }

    /***************************************************************************
     * 
     * @param recordId
     */
    public final void setRecordId(int recordId) {
        // The record id is not part of the byte form. It has to be set again after each load.
        this.recordId = recordId;
    }

    /***************************************************************************
     * Writes the record fields to a byte array.
     * 
     * @return
     */
    public final byte[] toBytes() {

        DataOutputStream dataOutput;
        ByteArrayOutputStream byteOutput;
        try {

            byteOutput = new ByteArrayOutputStream();

            dataOutput = new DataOutputStream(byteOutput);

            dataOutput.writeByte(trackIndex);
            dataOutput.writeInt(bestLap);
            dataOutput.writeInt(bestTime);
            // A null bestLapName or bestTimeName throws here and is reported as a failure to create the byte
            // array. writeUTF also fails on strings whose encoded length is over 65535 bytes.
            dataOutput.writeUTF(bestLapName.toString());
            dataOutput.writeUTF(bestTimeName.toString());
            dataOutput.writeBoolean(locked);

            byte[] result = byteOutput.toByteArray();

            byteOutput.close();
            dataOutput.close();
            return result;
        }
        catch (Exception e) {
            throw new RuntimeException("Creating byte array from record failed");
        }
    }

    /***************************************************************************
     * 
     * @return
     */
    public final int getRecordId() {
        return recordId;
    }
}
