/*
 * Appends one CSV row per generated cipher to a destination file, with the key bytes and the IV
 * each encrypted under the public key of a certificate from a configured keystore and then Base64
 * encoded. The constructor reads every setting from system properties, and isEnabled reports
 * whether the keystore location and key alias are both present. export writes a header row when
 * the file is new, then the cipher row. The keystore is loaded lazily on first encryption and
 * cached, trying an empty password first and then a configured or console-entered one.
 */
package dtv.crypto.generate;

import dtv.util.Base64;
import dtv.util.ByteDumpFormat;
import dtv.util.ByteUtils;
import dtv.util.DateUtils;
import dtv.util.FileUtils;
import dtv.util.StringUtils;
import dtv.util.config.UrlConfig;
import dtv.util.crypto.SecretKeyCipherStoreException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.Writer;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Date;

import javax.crypto.Cipher;

class ExportEncrypter {

    private static final int CR = 13;
    private static final int LF = 10;

    /**
     * Reads bytes from standard input until the first CR or LF, or the end of the stream, and
     * returns them without the terminator. Each byte is cast straight to a char, so multibyte
     * characters are not decoded. An immediate line end gives an empty string.
     */
    private static String input(String msg) throws IOException {
        System.out.println(msg);
        System.out.print("> ");
        StringBuilder sb = new StringBuilder();
        boolean finished = false;
        int c = -1;
        while (!finished && (c = System.in.read()) != -1) {
            switch (c) {
                case CR:
                case LF:
                    finished = true;
                    System.out.println();
                    break;
                default:
                sb.append((char) c);
            }
        }
        return sb.toString();
    }

    /**
     * Builds 8 bytes: three '>' bytes, an ASCII '0', then the four bytes of the date int from
     * DateUtils.date2DateInt. The result is hex-dumped and passed through StringUtils.pack, and
     * export writes it into the id column.
     */
    private static String makePrefix(final Date argEffectiveDate) {
        byte[] results = new byte[8];
        //3 bytes of >
        results[0] = '>';
        results[1] = '>';
        results[2] = '>';
        //plus a '0' byte.
        results[3] = '0';
        int effectiveDateInt = DateUtils.date2DateInt(argEffectiveDate);
        byte[] effectiveDateBytes = ByteUtils.toByteArray(effectiveDateInt);
        System.arraycopy(effectiveDateBytes, 0, results, 4, 4);
        return StringUtils.pack(ByteUtils.toString(results, ByteDumpFormat.HEX_ONLY));
    }

    /**
     * Not final because getKeystorePassword fills it from the console when no property supplied
     * it.
     */
    private char[] keystorePassword_ = null;
    private final String keyalias_;
    private final String keyalgorithm_;
    private final URL keyStoreUrl_;
    /**
     * Null until getKeyStore loads it; reused after that.
     */
    private KeyStore keyStore_;
    private final String keystoreType_;
    private final File dest_;

    /**
     * The key algorithm defaults to RSA and the keystore type to the platform default. A missing
     * keystore or alias property leaves its field null, and validate reports that later rather
     * than failing here.
     */
    ExportEncrypter(final File argDest) {
        keystoreType_ = System.getProperty(
            "dtv.keygen.export.keystore.type", KeyStore.getDefaultType());
        String keystore = System.getProperty("dtv.keygen.export.keystore", null);
        if (keystore == null) {
            keyStoreUrl_ = null;
        } else {
            keyStoreUrl_ = new UrlConfig(keystore).getUrl();
        }

        String pass = System.getProperty("dtv.keygen.export.keystore.password", null);
        if (pass != null) {
            keystorePassword_ = pass.toCharArray();
        }
        keyalias_ = System.getProperty("dtv.keygen.export.key.alias", null);
        keyalgorithm_ = System.getProperty("dtv.keygen.export.key.algorithm", "RSA");
        dest_ = argDest;
    }

    void export(final String argStoredCipherName,
        final String argAlgorithm,
        final byte[] argKeyData,
        final byte[] argIv,
        final Date argEffectiveDate,
        final Date argExpirationDate,
        final String argMd5)
        throws IOException, GeneralSecurityException {
        // Checked before the writer is opened, since opening it may create the file; the header
        // must be written only once.
        boolean isNew = !dest_.exists();

        try (
            Writer fw = FileUtils.getFileWriter(dest_, true);
            PrintWriter w = new PrintWriter(fw, true);) {

            if (isNew) {
                w.print("use,eff,exp,id,alg,key,iv,md5");
                w.println();
            }
            // Both values are encrypted before any field is written, so an encryption failure
            // leaves no partial row, though a header may already be written for a new file.
            String keyEncrypedForExport = encryptForExport(argKeyData);
            String ivEncrypedForExport = encryptForExport(argIv);
            String prefix = makePrefix(argEffectiveDate);
            w.write(argStoredCipherName);
            w.write(',');
            // A null date leaves its column empty, so the row keeps all eight columns.
            if (argEffectiveDate != null) {
                w.write(DateUtils.format(argEffectiveDate));
            }
            w.write(',');
            if (argExpirationDate != null) {
                w.write(DateUtils.format(argExpirationDate));
            }
            w.write(',');
            w.write(prefix);
            w.write(',');
            w.write(argAlgorithm);
            w.write(',');
            w.write(keyEncrypedForExport);
            w.write(',');
            w.write(ivEncrypedForExport);
            w.write(',');
            w.write(argMd5);
            w.println();
        }
    }

    /**
     * Only the configuration is checked; an unreadable keystore or a missing certificate still
     * surfaces later as an exception from export.
     */
    boolean isEnabled() {
        try {
            validate();
            return true;
        } catch (SecretKeyCipherStoreException ex) {
            org.apache.logging.log4j.LogManager.getLogger(ExportEncrypter.class)
                .debug("Will not use secondary export because exception", ex);
            return false;
        }
    }

    private byte[] encrypt(final byte[] argBytes)
        throws GeneralSecurityException, IOException {
        // Repeated here because export can be called without isEnabled, and getKeyStore would
        // otherwise dereference a null URL.
        validate();
        Cipher enc = Cipher.getInstance(keyalgorithm_);
        KeyStore ks = getKeyStore();
        Certificate certificate = ks.getCertificate(keyalias_);
        if (certificate != null) {
            enc.init(Cipher.ENCRYPT_MODE, certificate);
            return enc.doFinal(argBytes);
        }
        throw new SecretKeyCipherStoreException("no certificate stored under '" + keyalias_ + "'");
    }

    private String encryptForExport(final byte[] argData)
        throws GeneralSecurityException, IOException {
        return Base64.byteArrayToBase64(encrypt(argData));
    }

    /**
     * The stream is reopened for the second attempt because the first one is closed by its try
     * block. An IOException from the empty-password load is the only trigger for retrying with the
     * real password.
     */
    private KeyStore getKeyStore() throws IOException, GeneralSecurityException {
        if (keyStore_ == null) {
            KeyStore ks = KeyStore.getInstance(keystoreType_);
            try (InputStream in = keyStoreUrl_.openStream()) {
                ks.load(in, new char[]{ });
            } catch (IOException ex) {
                try (InputStream in = keyStoreUrl_.openStream()) {
                    ks.load(in, getKeystorePassword());
                }
            }
            keyStore_ = ks;
        }
        return keyStore_;
    }

    /**
     * Get password for key store or truststore.
     *
     * @return char array
     * @throws java.io.IOException if an error occurs
     */
    private char[] getKeystorePassword() throws IOException {
        // Prompts only when no password property was set, and keeps the answer so the console is
        // asked at most once.
        if (keystorePassword_ == null) {
            keystorePassword_ = input("Enter password for " + keyStoreUrl_.toExternalForm())
                .toCharArray();
        }
        return keystorePassword_;
    }

    private void validate() throws SecretKeyCipherStoreException {
        if (keyStoreUrl_ == null) {
            throw new SecretKeyCipherStoreException("no keystore defined");
        }
        if (keyalias_ == null) {
            throw new SecretKeyCipherStoreException("no key alias defined");
        }
    }

}
