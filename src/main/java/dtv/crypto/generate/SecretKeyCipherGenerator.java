/*
 * Command-line tool that generates secret keys and IVs for named ciphers, stores them through a
 * cipher version from DtvCipherVersions, and also exports them through ExportEncrypter to
 * ciphers.csv when export is configured. main loads system properties, resolves the customer id,
 * then dispatches on the first argument to -make, -all or -report, showing usage otherwise.
 * generateCipher takes the algorithm, sizes and latest version from DtvCipherVersions.
 * generateStoredCipher creates a random IV and a key, extracts the raw key bytes and hands them to
 * storeCipher. All feedback goes through the Consumer passed to the constructor.
 */
package dtv.crypto.generate;

import dtv.util.DateUtils;
import dtv.util.StringUtils;
import dtv.util.config.SystemPropertiesLoader;
import dtv.util.crypto.DtvCipherVersions;
import dtv.util.crypto.IDtvCipherVersion;
import dtv.util.crypto.SecretKeyCipherManager;
import dtv.util.crypto.SecretKeyCipherStoreException;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.Date;
import java.util.Objects;
import java.util.function.Consumer;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** Handle command line stuff, merge in system properties, and validate customer id. */
public class SecretKeyCipherGenerator {
    /** The customer id property key. */
    private static final String CUSTOMER_ID_PROPERTY = "dtv.CustomerId";

    /**
     * Obtained under SecretKeyCipherManager's class name, so this tool's messages log under that
     * category.
     */
    private static final Logger LOG = LogManager.getLogger(SecretKeyCipherManager.class);

    private static String DEFAULT_KEY_STORE_LOCATION = "res/keys";

    public static void main (String[] args) throws IOException {
        new SystemPropertiesLoader().loadSystemProperties();
        // Passing null forces the manager's default encryption seed; if none is set this throws
        // before any option, even usage, is handled.
        String customerId = validateCustomerId(null);
        new SecretKeyCipherGenerator().handle(customerId, args);
    }

    /**
     * Gets the key store location.
     *
     * @return the key store directory
     */
    private static File getKeyStoreLocation() {
        // The property name is the manager's class name plus ".keyStoreDirectory"; without it the
        // relative "res/keys" is handed to getKeyStoreDir.
        String keyStoreLocation = System.getProperty(SecretKeyCipherManager.class.getName()
            + ".keyStoreDirectory");
        if (keyStoreLocation == null) {
            keyStoreLocation = DEFAULT_KEY_STORE_LOCATION;
        }
        return getSecretKeyCipherManager().getKeyStoreDir(keyStoreLocation);
    }

    private static SecretKeyCipherManager getSecretKeyCipherManager() {
        return SecretKeyCipherManager.getInstance();
    }

    //return default customer ID or the specified one.
    private static String validateCustomerId(String argCustomerId) throws SecretKeyCipherStoreException {
        String s = argCustomerId;
        if (StringUtils.isEmpty(s)) {
            s = getSecretKeyCipherManager().getDefaultEncryptionSeed();
            if (StringUtils.isEmpty(s)) {
                throw new SecretKeyCipherStoreException(CUSTOMER_ID_PROPERTY + " not set");
            }
        }
        return s;
    }

    /**
     * One generator supplies every IV and also seeds KeyGenerator initialisation when a key size
     * is given.
     */
    private final SecureRandom _random = new SecureRandom();
    private final ExportEncrypter _exportEncrypter;

    private final File _keyStoreDirectory;
    private final Consumer<String> _log;

    /**
     * Use a defined KeyStoreDirectory and a defined logging mechanism.
     *
     * @param argKeyStoreDirectory the directory into which the cipher files will be put and from
     * where they will be read.
     * @param argLogOutput the consumer that takes the messages that should be shown as feedback.
     */
    SecretKeyCipherGenerator(File argKeyStoreDirectory, Consumer<String> argLogOutput) {
        _keyStoreDirectory = argKeyStoreDirectory;
        // The export file name is fixed inside the key store directory. ExportEncrypter reads its
        // system properties now, so later property changes do not affect this instance.
        File dest = new File(argKeyStoreDirectory, "ciphers.csv");
        _exportEncrypter = new ExportEncrypter(dest);
        _log = Objects.requireNonNull(argLogOutput);
    }

    private SecretKeyCipherGenerator() {
        this(getKeyStoreLocation(), System.out::println);
    }

    void generateStoredCipher(String argStoredCipherName,
        String argAlgorithm,
        int argKeySize,
        int argIvSize,
        final Date argEffectiveDate,
        final Date argExpirationDate,
        final int argVersion,
        final String argCustomerId)
        throws SecretKeyCipherStoreException {
        //now make the IV.
        byte[] iv = new byte[argIvSize];
        // An IV size of zero yields an empty array, which is still stored and exported.
        this._random.nextBytes(iv);
        try {
            // A transformation such as "AES/CBC/PKCS5Padding" becomes "AES" for key generation,
            // while the full string is still passed on to storeCipher.
            String baseAlgorithmName = argAlgorithm.split("/")[0];
            KeySpec spec = getKeySpec(argKeySize, baseAlgorithmName);
            LOG.debug(() -> argStoredCipherName + "(" + argAlgorithm + ")");
            byte[] keyData = getKeyData(spec);
            storeCipher(argVersion, argCustomerId, argStoredCipherName, argAlgorithm, keyData, iv,
                argEffectiveDate, argExpirationDate);
        } catch (Throwable ex) {
            if (ex instanceof SecretKeyCipherStoreException) {
                throw (SecretKeyCipherStoreException) ex;
            } else {
                throw new SecretKeyCipherStoreException(ex);
            }
        }
    }

    private void generateCipher(final String argCustomerId,
        final String argCipherName,
        final Date argEffectiveDate,
        final Date argExpirationDate) throws SecretKeyCipherStoreException {
        //get the DtvCipherVersions
        DtvCipherVersions cipherVersions = DtvCipherVersions.getInstance();
        // Algorithm, key and IV sizes and the version number all come from DtvCipherVersions, so
        // new ciphers always use the latest version.
        generateStoredCipher(argCipherName,
            cipherVersions.getAlgorithmForDataEncryption(),
            cipherVersions.getPreferredKeySize(),
            cipherVersions.getPreferredIvSize(),
            argEffectiveDate,
            argExpirationDate,
            cipherVersions.getLatestCipherVersion().getVersionNumber(),
            argCustomerId);
    }

    //returns null if the argument is not there
    //returns the date for that argument
    private Date getDateFromArg(final String[] args, int argArgIndex) {
        // An index past the end gives null; for example "-make rcpt" has length 2, so index 2 and
        // index 3 both yield null dates.
        if (args.length > argArgIndex) {
            return DateUtils.parseDate(args[argArgIndex]);
        }
        return null;
    }

    /**
     * IllegalAccessException signals a spec it cannot turn into raw bytes; generateStoredCipher
     * wraps it in a SecretKeyCipherStoreException.
     */
    private byte[] getKeyData(KeySpec argKeySpec)
        throws IllegalAccessException {
        byte[] keyData;
        if (argKeySpec instanceof SecretKeySpec) {
            SecretKeySpec keySpec = (SecretKeySpec) argKeySpec;
            if ("RAW".equals(keySpec.getFormat())) {
                keyData = keySpec.getEncoded();
            } else {
                throw new IllegalAccessException("can only store keys that are in RAW format");
            }
        } else if (argKeySpec instanceof DESKeySpec) {
            keyData = ((DESKeySpec) argKeySpec).getKey();
        } else if (argKeySpec instanceof DESedeKeySpec) {
            keyData = ((DESedeKeySpec) argKeySpec).getKey();
        } else {
            throw new IllegalAccessException("can only store secret keys");
        }
        return keyData;
    }

    private KeySpec getKeySpec(int argKeySize, final String argAlgorithmName)
        throws InvalidKeySpecException, NoSuchAlgorithmException {
        KeySpec spec;
        // DES and DESede keys come from an uninitialised generator and are converted to their
        // typed spec through SecretKeyFactory, so the key size and the shared random are ignored
        // for them. For other algorithms, a size of zero or less keeps the provider's default
        // size.
        switch (argAlgorithmName) {
            case "DESede":
                spec = SecretKeyFactory.getInstance(argAlgorithmName).getKeySpec(
                    KeyGenerator.getInstance(argAlgorithmName).generateKey(), DESedeKeySpec.class);
                break;
            case "DES":
                spec = SecretKeyFactory.getInstance(argAlgorithmName).getKeySpec(
                    KeyGenerator.getInstance(argAlgorithmName).generateKey(), DESKeySpec.class);
                break;
            default:
            KeyGenerator kg = KeyGenerator.getInstance(argAlgorithmName);
            if (argKeySize > 0) {
                kg.init(argKeySize, this._random);
            }
            SecretKey key = kg.generateKey();
            spec = new SecretKeySpec(key.getEncoded(), key.getAlgorithm());
        }
        return spec;
    }

    private void handle(String customerId, String[] args)
        throws SecretKeyCipherStoreException {
        if (args.length > 0) {
            Date effectiveDate;
            Date expirationDate;
            // "-make" without a cipher name breaks out to usage, and an unrecognised option
            // matches no case and also reaches usage.
            switch (args[0]) {
                case "-make":
                    if (args.length > 1) {
                        String cipherName = args[1];
                        effectiveDate = getDateFromArg(args, 2);
                        expirationDate = getDateFromArg(args, 3);
                        handleMake(customerId, cipherName, effectiveDate, expirationDate);
                        return;
                    }
                    break;
                case "-all":
                    //all can take optional effective_date and expiration date
                    effectiveDate = getDateFromArg(args, 1);
                    expirationDate = getDateFromArg(args, 2);
                    handleAll(customerId, effectiveDate, expirationDate);
                    return;
                case "-report":
                    showReport();
                    return;
            }
        }
        showusage();
    }

    private void handleAll(String argCustomerId,
        final Date argEffectiveDate,
        final Date argExpirationDate)
        throws SecretKeyCipherStoreException {
        // Each name gets the same dates; an exception stops the loop, leaving ciphers already
        // generated stored.
        for (final String s : new String[]{ "config", "rcpt", "pinfo" }) {
            generateCipher(argCustomerId, s, argEffectiveDate, argExpirationDate);
        }
        println("--ALL CIPHERS--");
        showReport();
    }

    private void handleMake(final String argCustomerId,
        String argCipherName,
        Date argEffectiveDate,
        Date argExpirationDate)
        throws SecretKeyCipherStoreException {
        generateCipher(argCustomerId, argCipherName, argEffectiveDate, argExpirationDate);
        println("generated " + argCipherName
            + " eff:" + DateUtils.format(argEffectiveDate)
            + " exp:" + DateUtils.format(argExpirationDate));
        println("--ALL CIPHERS--");
        showReport();
    }

    private void println(String s) {
        _log.accept(s);
    }

    private void showReport() {
        println(getSecretKeyCipherManager().getCipherReport());
    }

    private void showusage() {
        println("Where available, the <effective_date> and <expiration_date> parameters are optional.");
        println("options:");
        println("\t-all <effective_date> <expiration_date>");
        println("\t\tgenerates all keys needed for a customer");
        println("\t-make <cipher_name> <effective_date> <expiration_date>");
        println("\t\tmakes a key with the name and dates etc");
        println("\t-report");
        println("\t\tdisplays information about the existing cipher files");
    }

    private void storeCipher(final int argVersion,
        final String argCustomerId,
        final String argStoredCipherName,
        final String argAlgorithm,
        final byte[] argKey,
        final byte[] argIv,
        final Date argEffectiveDate,
        final Date argExpirationDate)
        throws SecretKeyCipherStoreException, IOException, GeneralSecurityException {
        // The version number must be known to DtvCipherVersions. The md5 string returned by the
        // version's storeCipher is what goes into the export row.
        IDtvCipherVersion cv = DtvCipherVersions.getInstance().getCipherVersion(argVersion);
        String md5 = cv.storeCipher(_keyStoreDirectory, argStoredCipherName,
            argAlgorithm,
            argKey,
            argIv,
            argEffectiveDate,
            argExpirationDate,
            argVersion, validateCustomerId(argCustomerId));

        // Export runs only after the local store succeeded, so a failing export still leaves the
        // stored cipher in place while the exception propagates to generateStoredCipher.
        if (_exportEncrypter.isEnabled()) {
            _exportEncrypter.export(argStoredCipherName, argAlgorithm, argKey, argIv,
                argEffectiveDate, argExpirationDate, md5);
        }
    }
}
