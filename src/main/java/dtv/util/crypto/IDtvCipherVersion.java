package dtv.util.crypto;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Date;

/** One version of the cipher file format. */
public interface IDtvCipherVersion {

    /**
     * Gets the version number.
     *
     * @return the version number
     */
    int getVersionNumber();

    /**
     * Writes one cipher file, its key and IV encrypted under the customer id.
     *
     * @param argDir the key store directory
     * @param argName the cipher name
     * @param argAlgorithm the cipher algorithm
     * @param argKey the key bytes
     * @param argIv the IV bytes
     * @param argEffectiveDate the effective date, or null
     * @param argExpirationDate the expiration date, or null
     * @param argVersion the version number
     * @param argCustomerId the customer id
     * @return the MD5 of the key bytes as 32 lower-case hex digits
     * @throws IOException if the file cannot be written
     * @throws GeneralSecurityException if the key or IV cannot be encrypted
     */
    String storeCipher(File argDir, String argName, String argAlgorithm, byte[] argKey, byte[] argIv,
        Date argEffectiveDate, Date argExpirationDate, int argVersion, String argCustomerId)
        throws IOException, GeneralSecurityException;
}
