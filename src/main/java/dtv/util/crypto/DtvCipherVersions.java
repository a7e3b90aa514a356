package dtv.util.crypto;

/** The known cipher versions and the preferred settings for new ciphers. */
public final class DtvCipherVersions {

    private static final DtvCipherVersions INSTANCE = new DtvCipherVersions();

    /**
     * Gets the shared instance.
     *
     * @return the instance
     */
    public static DtvCipherVersions getInstance() {
        return INSTANCE;
    }

    private final IDtvCipherVersion _latestCipherVersion = new DtvCipherVersion1();

    private DtvCipherVersions() {
    }

    /**
     * Gets the algorithm that new ciphers encrypt data with.
     *
     * @return the algorithm
     */
    public String getAlgorithmForDataEncryption() {
        return "AES/CBC/PKCS5Padding";
    }

    /**
     * Gets the key size of new ciphers.
     *
     * @return the key size in bits
     */
    public int getPreferredKeySize() {
        return 256;
    }

    /**
     * Gets the IV size of new ciphers.
     *
     * @return the IV size in bytes
     */
    public int getPreferredIvSize() {
        return 16;
    }

    /**
     * Gets the latest cipher version.
     *
     * @return the latest version
     */
    public IDtvCipherVersion getLatestCipherVersion() {
        return _latestCipherVersion;
    }

    /**
     * Gets a cipher version by its number.
     *
     * @param argVersion the version number
     * @return the version
     * @throws SecretKeyCipherStoreException if no version has that number
     */
    public IDtvCipherVersion getCipherVersion(int argVersion) throws SecretKeyCipherStoreException {
        if (argVersion == _latestCipherVersion.getVersionNumber()) {
            return _latestCipherVersion;
        }
        throw new SecretKeyCipherStoreException("unknown cipher version " + argVersion);
    }
}
