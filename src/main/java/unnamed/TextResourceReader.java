/*
 * Reads a bundled resource as text lines. The constructor opens the resource by path and throws a
 * RuntimeException if it is missing. readLine then returns successive lines, and close releases
 * the stream.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class TextResourceReader {
    private InputStream stream;
    private DataInputStream dataStream;
    private StringBuffer lineBuffer;

    public TextResourceReader(String path) throws IOException {
        stream = getClass().getResourceAsStream(path);
        if (stream == null) {
            throw new RuntimeException(new StringBuffer()
                    .append("Couldn't create resource stream for file: ")
                    .append(path)
                    .append('.')
                    .toString());
        }

        dataStream = new DataInputStream(stream);
        if (dataStream == null) {
            stream.close();
            throw new RuntimeException(
                new StringBuffer()
                    .append("Couldn't create data input stream for file: ")
                    .append(path)
                    .append('.')
                    .toString());
        }
        lineBuffer = new StringBuffer(256);
    }

    public final String readLine()
        throws IOException {
        int nextByte;
        lineBuffer.delete(0, lineBuffer.length());
        int currentByte = 0;
        nextByte = 0;
        // Each byte becomes one char, so multi-byte encodings are not decoded. A line ends at LF,
        // at CR LF, or when available() reports no bytes left. In that last case whatever was
        // gathered is returned, and later calls give empty strings.
        while ((dataStream.available() > 0) && ((currentByte = dataStream.readUnsignedByte()) != '\r') && (currentByte != '\n')) {
            lineBuffer.append((char) currentByte);
        }
        // A CR must be followed by LF. Any other byte closes the reader and throws, naming that
        // byte's code.
        if (currentByte == '\r') {
            nextByte = dataStream.readUnsignedByte();
            if (nextByte != '\n') {
                close();
                throw new RuntimeException(new StringBuffer().append("Expected CR LF format, but after character '\\r' the character with code ").append(nextByte).append(" was found.").toString());
            }
        }
        return lineBuffer.toString();
    }

    /**
     * Closing the DataInputStream also closes the wrapped resource stream, and an IOException is
     * rethrown as a RuntimeException.
     */
    public final void close() {
        try {
            if (dataStream != null) {
                dataStream.close();
            }
        } catch (IOException e) {
            throw new RuntimeException("IOException was thrown during closing data input stream.");
        }
    }
}
