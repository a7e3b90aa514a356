package dtv.util;

import java.nio.ByteBuffer;
import java.util.StringJoiner;

/** Conversions between values and bytes. */
public final class ByteUtils {

    private ByteUtils() {
    }

    /**
     * Gets the four bytes of an int, big-endian.
     *
     * @param argValue the value
     * @return its four bytes
     */
    public static byte[] toByteArray(int argValue) {
        return ByteBuffer.allocate(Integer.BYTES).putInt(argValue).array();
    }

    /**
     * Dumps bytes as text.
     *
     * @param argBytes the bytes
     * @param argFormat the dump format
     * @return the dump
     */
    public static String toString(byte[] argBytes, ByteDumpFormat argFormat) {
        StringJoiner dump = new StringJoiner(" ");
        for (byte b : argBytes) {
            dump.add(String.format("%02X", b & 0xFF));
        }
        return dump.toString();
    }
}
