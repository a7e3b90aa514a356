package dtv.util;

/** Base64 text for byte arrays. */
public final class Base64 {

    private Base64() {
    }

    /**
     * Encodes bytes as standard Base64 text.
     *
     * @param argBytes the bytes to encode
     * @return the Base64 text
     */
    public static String byteArrayToBase64(byte[] argBytes) {
        return java.util.Base64.getEncoder().encodeToString(argBytes);
    }
}
