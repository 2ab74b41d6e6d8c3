package com.zentatec.ngx.util;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Reads little-endian binary data from a DataInputStream
 * @hide
 */
public final class SKStreamReader {
    /*
     * @overview SKStreamReader is a class which helps reading binary data using a DataInputStream.
     */

    /**
     * Private constructor.
     */
    private SKStreamReader() {
    }

    /**
     * Reads a double from stream.
     * */
    public static double readDouble(DataInputStream dataInputStream) throws IOException {
        // The eight bytes are decoded little-endian, unlike DataInputStream.readDouble, which is
        // big-endian. readFully throws EOFException if the stream ends first.
        byte[] bytes = new byte[8];
        dataInputStream.readFully(bytes, 0, 8);
        ByteBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        return buffer.getDouble();
    }

    /**
     * Reads a float from stream.
     */
    public static float readFloat(DataInputStream dataInputStream) throws IOException {
        byte[] bytes = new byte[4];
        dataInputStream.readFully(bytes, 0, 4);
        ByteBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        return buffer.getFloat();
    }

    /**
     * Reads an int from stream.
     */
    public static int readInt(DataInputStream dataInputStream) throws IOException {
        // Bytes 01 00 00 00 give 1 here, where DataInputStream.readInt would give 16777216.
        byte[] bytes = new byte[4];
        dataInputStream.readFully(bytes, 0, 4);
        ByteBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        return buffer.getInt();
    }

    /**
     * Reads a long value from stream.
     */
    public static long readInt64(DataInputStream dataInputStream) throws IOException {
        byte[] bytes = new byte[8];
        dataInputStream.readFully(bytes, 0, 8);
        ByteBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        return buffer.getLong();
    }

    /**
     * Reads an UTF-8 encoded string from stream, given a max length
     */
    public static String readString(DataInputStream dataInputStream, int length) throws IOException {
        /*
         *@param stream, the data input stream to read from
         *@param length, the number of bytes to read to compose the string
         */
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

        // Exactly length bytes are consumed. The first zero byte ends the string and the rest of
        // the field is skipped. With length 8 and "ab" then zero, 3 bytes are read and 5 skipped.
        for (int i = 0; i < length; i++) {
            byte c = dataInputStream.readByte();
            if (c == 0) {
                dataInputStream.skipBytes(length - i - 1);
                break;
            }
            outputStream.write(c);
        }
        // A length of 0, or a zero first byte, gives an empty string.
        String string = new String(outputStream.toByteArray(), "UTF-8");
        outputStream.close();
        // comma-below letters are replaced by their cedilla forms
        return string.replace("\u021b", "\u0163").replace("\u021a", "\u0162").replace("\u0218", "\u015e").replace("\u0219", "\u015f").intern();
    }
}
