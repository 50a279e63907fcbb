/*
 * Holds an int sequence whose length is fixed at construction and which compares by value. The
 * array argument is copied, while fill, set and shiftLeft edit values in place, and toText renders
 * into one reused buffer.
 */
package unnamed;

public final class KeySet {
    public int[] values;
    private StringBuffer textBuffer = new StringBuffer();

    public KeySet() {
        values = new int[0];
    }

    public KeySet(int[] values) {
        this.values = new int[values.length];
        System.arraycopy(values, 0, this.values, 0, values.length);
    }

    public final void fill(int value) {
        for (int i = 0; i < values.length; i++) {
            values[i] = value;
        }
    }

    /**
     * Moves each value one slot toward index 0, and the last slot keeps its old value.
     */
    public final void shiftLeft() {
        for (int i = 0; i < values.length - 1; i++) {
            values[i] = values[i + 1];
        }
    }

    public final void set(int index,
                           int value) {
        if ((index < 0) || (index >= values.length)) {
            throw new RuntimeException("Invalid key sequence index.");
        }
        values[index] = value;
    }

    /**
     * Returns the shared buffer, so its contents change on the next call. Each value is followed
     * by a space, so {3, 7} gives "3 7 ".
     */
    public final StringBuffer toText() {
        textBuffer.setLength(0);
        for (int i = 0; i < values.length; i++) {
            textBuffer.append(values[i]);
            textBuffer.append(' ');
        }
        return textBuffer;
    }

    public final int length() {
        return values.length;
    }

    /**
     * A non-KeySet argument fails the cast, prints a stack trace and returns false. Otherwise the
     * lengths are compared, then the elements in order.
     */
    public final boolean equals(Object other) {
        KeySet otherKeySet = null;
        try {
            otherKeySet = (KeySet) other;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
        if (otherKeySet == null || length() != otherKeySet.length()) {
            return false;
        }
        int i = 0;
        while ((i < length()) &&
               (values[i] == otherKeySet.values[i])) {
            i++;
        }
        if (i == length()) {
            return true;
        }
        return false;
    }

    /**
     * Sums the values, so equal sets always hash equally, and order is ignored: {1,2} and {2,1}
     * both give 3.
     */
    public final int hashCode() {
        int result = 0;
        for (int i = 0; i < values.length; i++) {
            result += values[i];
        }
        return result;
    }
}
