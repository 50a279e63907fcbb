package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Score record stored as bytes. load and toBytes must keep the same field order: type, score,
 * time, name, tag, enabled.
 */
public final class RecordEntry implements Persistable {

    /**
     * Record type.
     */
    public byte type;

    /**
     * Achieved score amount.
     */
    public int score;

    /**
     * Achieved time.
     */
    public int time;

    /**
     * Name text of the record.
     */
    public StringBuffer name;

    /**
     * Tag text of the record.
     */
    public StringBuffer tag;

    /**
     * RMS record id of this record
     */
    private int recordId;

    /**
     * Flag which decide if record is enabled.
     */
    public boolean enabled;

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

            type = dataInput.readByte();
            score = dataInput.readInt();
            time = dataInput.readInt();
            // readUTF expects the 2-byte length prefix that writeUTF writes. Any fault while
            // reading, including short data, comes out as a single RuntimeException.
            name = new StringBuffer(dataInput.readUTF());
            tag = new StringBuffer(dataInput.readUTF());
            enabled = dataInput.readBoolean();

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

            dataOutput.writeByte(type);
            dataOutput.writeInt(score);
            dataOutput.writeInt(time);
            // A null name or tag throws here and is reported as a failure to create the byte
            // array. writeUTF also fails on strings whose encoded length is over 65535 bytes.
            dataOutput.writeUTF(name.toString());
            dataOutput.writeUTF(tag.toString());
            dataOutput.writeBoolean(enabled);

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
