package dtv.util.crypto;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.Properties;
import java.util.StringJoiner;

/** The key store directory, the customer id and the report on the stored cipher files. */
public class SecretKeyCipherManager {

    static final String CIPHER_FILE_SUFFIX = ".cipher";
    static final String NAME = "name";
    static final String ALGORITHM = "algorithm";
    static final String VERSION = "version";
    static final String EFFECTIVE = "effective";
    static final String EXPIRATION = "expiration";
    static final String MD5 = "md5";

    private static final String DEFAULT_KEY_STORE_LOCATION = "res/keys";
    private static final SecretKeyCipherManager INSTANCE = new SecretKeyCipherManager();

    /**
     * Gets the shared instance.
     *
     * @return the instance
     */
    public static SecretKeyCipherManager getInstance() {
        return INSTANCE;
    }

    /**
     * Gets the key store directory, created when missing.
     *
     * @param argLocation the directory path
     * @return the directory
     */
    public File getKeyStoreDir(String argLocation) {
        File dir = new File(argLocation);
        dir.mkdirs();
        return dir;
    }

    /**
     * Gets the customer id that protects the stored keys.
     *
     * @return the dtv.CustomerId system property
     */
    public String getDefaultEncryptionSeed() {
        return System.getProperty("dtv.CustomerId");
    }

    /**
     * Reports the cipher files of the key store directory, a line each.
     *
     * @return the report
     */
    public String getCipherReport() {
        File dir = getKeyStoreDir(System.getProperty(
            SecretKeyCipherManager.class.getName() + ".keyStoreDirectory", DEFAULT_KEY_STORE_LOCATION));
        File[] files = dir.listFiles((argDir, argName) -> argName.endsWith(CIPHER_FILE_SUFFIX));
        if (files == null || files.length == 0) {
            return "no cipher files in " + dir;
        }
        Arrays.sort(files);
        StringJoiner report = new StringJoiner(System.lineSeparator());
        for (File file : files) {
            Properties cipher = new Properties();
            try (InputStream in = new FileInputStream(file)) {
                cipher.load(in);
            } catch (IOException ex) {
                throw new UncheckedIOException(ex);
            }
            report.add(cipher.getProperty(NAME)
                + " alg:" + cipher.getProperty(ALGORITHM)
                + " version:" + cipher.getProperty(VERSION)
                + " eff:" + cipher.getProperty(EFFECTIVE)
                + " exp:" + cipher.getProperty(EXPIRATION)
                + " md5:" + cipher.getProperty(MD5));
        }
        return report.toString();
    }
}
