/*
 * Writes one cipher file as a Java properties file holding the name, algorithm, version, any dates
 * as yyyy-MM-dd, the MD5 of the raw key, and the key and IV each encrypted with AES under a key
 * hashed from the customer id. encrypt gives every value its own IV from the shared SecureRandom
 * and takes the IV size and transformation from DtvCipherVersions.
 */
package dtv.util.crypto;

import dtv.util.Base64;
import dtv.util.DateUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Date;
import java.util.HexFormat;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Version 1: a cipher file is a properties file. Key and IV are encrypted with AES under the
 * SHA-256 of the customer id, each behind its own random IV.
 */
class DtvCipherVersion1 implements IDtvCipherVersion {

    private static final int VERSION_NUMBER = 1;

    private final SecureRandom _random = new SecureRandom();

    @Override
    public int getVersionNumber() {
        return VERSION_NUMBER;
    }

    @Override
    public String storeCipher(File argDir, String argName, String argAlgorithm, byte[] argKey,
        byte[] argIv, Date argEffectiveDate, Date argExpirationDate, int argVersion,
        String argCustomerId)
        throws IOException, GeneralSecurityException {
        // SHA-256 yields 32 bytes, so the customer key is an AES-256 key, and the same customer id
        // always yields the same key; a null id fails here at getBytes.
        SecretKeySpec customerKey = new SecretKeySpec(MessageDigest.getInstance("SHA-256")
            .digest(argCustomerId.getBytes(StandardCharsets.UTF_8)), "AES");
        // Hashes the plaintext key, so the file and the caller can name a key without holding it.
        String md5 = HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(argKey));
        Properties cipher = new Properties();
        cipher.setProperty(SecretKeyCipherManager.NAME, argName);
        cipher.setProperty(SecretKeyCipherManager.ALGORITHM, argAlgorithm);
        cipher.setProperty(SecretKeyCipherManager.VERSION, String.valueOf(argVersion));
        // Null dates are left out of the file, so the report reads them back as null.
        if (argEffectiveDate != null) {
            cipher.setProperty(SecretKeyCipherManager.EFFECTIVE, DateUtils.format(argEffectiveDate));
        }
        if (argExpirationDate != null) {
            cipher.setProperty(SecretKeyCipherManager.EXPIRATION, DateUtils.format(argExpirationDate));
        }
        cipher.setProperty(SecretKeyCipherManager.MD5, md5);
        cipher.setProperty("key", encrypt(customerKey, argKey));
        cipher.setProperty("iv", encrypt(customerKey, argIv));
        // date2DateInt gives 0 for a null date, so "one" with no date goes to one_0.cipher and
        // "extra" effective 2027-06-01 to extra_20270601.cipher; the same name and date replace
        // the earlier file.
        File file = new File(argDir, argName + "_" + DateUtils.date2DateInt(argEffectiveDate)
            + SecretKeyCipherManager.CIPHER_FILE_SUFFIX);
        try (OutputStream out = new FileOutputStream(file)) {
            cipher.store(out, null);
        }
        return md5;
    }

    private String encrypt(SecretKeySpec argCustomerKey, byte[] argData)
        throws GeneralSecurityException {
        byte[] iv = new byte[DtvCipherVersions.getInstance().getPreferredIvSize()];
        _random.nextBytes(iv);
        Cipher cipher = Cipher.getInstance(DtvCipherVersions.getInstance().getAlgorithmForDataEncryption());
        cipher.init(Cipher.ENCRYPT_MODE, argCustomerKey, new IvParameterSpec(iv));
        // The Base64 alphabet has no colon, so the first ":" always splits IV from ciphertext.
        return Base64.byteArrayToBase64(iv) + ":" + Base64.byteArrayToBase64(cipher.doFinal(argData));
    }
}
