/*
 * Wraps a byte array and returns its entries as sign-extended ints by index.
 */
package unnamed;

public final class ByteData {

    public byte[] data;

    public ByteData(byte[] buffer, int rowStride) {
        this.data = buffer;
    }

    public final int get(int index) {
        return this.data[index];
    }
}
