package com.zentatec.forevermapngtrial.util;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Includes various utility functions for reading data from binary data file.
 */
public class StreamReader {

    /**
     * Reads a <code>String</code> at the current <code>DataInputStream</code> position. Reads up to
     * <code>length</code> bytes, stopping at the first zero byte and skipping the remaining bytes.
     *
     * @param dataStream <code>DataInputStream</code> from which to read.
     * @param length     length of the <code>String</code>.
     * @return the read String.
     * @throws IOException if I/O error occurred while reading the <code>String</code>.
     */
    public static String readString(DataInputStream dataStream, int length) throws IOException {
        byte b;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        for (int i = 0; i < length; i++) {
            b = dataStream.readByte();
            if (b == 0) {
                // Skipping the rest of the field leaves the stream at the end of the fixed-width
                // field, so the next read starts aligned. A length of 0 or less reads nothing and
                // returns an empty string.
                dataStream.skipBytes(length - i - 1);
                break;
            } else {
                bos.write(b);
            }
        }
        String temp = new String(bos.toByteArray(), "UTF-8");
        bos.close();
        // Comma-below letters are mapped to their cedilla forms, and interning shares one instance
        // of repeated names.
        return temp.replace("ț", "ţ").replace("Ț", "Ţ").replace("Ș", "Ş").replace("ș", "ş").intern();
    }

    /**
     * Reads a <code>float</code> at the current <code>DataInputStream</code> position.
     *
     * @param dataStream <code>DataInputStream</code> from which to read.
     * @return the read <code>float</code>
     * @throws IOException if an I/O error occurred while reading the <code>float</code>.
     */
    public static float readFloat(DataInputStream dataStream) throws IOException {
        byte[] tempByte = new byte[4];
        dataStream.readFully(tempByte, 0, 4);
        // Little-endian, unlike DataInputStream's own readers, which are big-endian; fewer than
        // four remaining bytes throws EOFException.
        return ByteBuffer.wrap(tempByte).order(ByteOrder.LITTLE_ENDIAN).getFloat();
    }

    /**
     * Reads and returns a little-endian <code>int</code> at the current <code>DataInputStream</code> position.
     *
     * @param dataStream <code>DataInputStream</code> from which to read.
     * @return the read <code>int</code>.
     * @throws IOException if an I/O error occurred while reading the <code>int</code>.
     */
    public static int readInt(DataInputStream dataStream) throws IOException {
        byte[] tempByte = new byte[4];
        dataStream.readFully(tempByte, 0, 4);
        // Do not replace with dataStream.readInt(), which reads big-endian and would reverse the
        // byte order.
        return ByteBuffer.wrap(tempByte).order(ByteOrder.LITTLE_ENDIAN).getInt();
    }

    /**
     * Reads a <code>double</code> at the current <code>DataInputStream</code> position.
     *
     * @param dataStream <code>DataInputStream</code> from which to read.
     * @return the read <code>double</code>.
     * @throws IOException if an I/O error occurred while reading the <code>double</code>.
     */
    public static double readDouble(DataInputStream dataStream) throws IOException {
        byte[] tempByte = new byte[8];
        dataStream.readFully(tempByte, 0, 8);
        return ByteBuffer.wrap(tempByte).order(ByteOrder.LITTLE_ENDIAN).getDouble();
    }

    /**
     * Reads a <code>long</code> at the current <code>DataInputStream</code> position.
     *
     * @param inputStream <code>DataInputStream</code> from which to read.
     * @return the read <code>long</code>.
     * @throws IOException if an I/O error occurred while reading the <code>long</code>.
     */
    public static long readInt64(DataInputStream inputStream) throws IOException {
        byte[] tempByte = new byte[8];
        inputStream.readFully(tempByte, 0, 8);
        return ByteBuffer.wrap(tempByte).order(ByteOrder.LITTLE_ENDIAN).getLong();
    }

}
