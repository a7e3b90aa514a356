/*
 * Tests SecretKeyCipherGenerator by launching it in a separate JVM through run, with the JUnit
 * temp directory as working directory, capturing combined output and the exit code. The tests
 * check the cipher files under res/keys, the report, the usage text, failures that store nothing,
 * system.properties loading, and the ciphers.csv export, whose key and IV decrypt here with the
 * private key of the export.p12 test keystore. One test instead calls generateStoredCipher in this
 * JVM.
 */
package dtv.crypto.generate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dtv.util.crypto.SecretKeyCipherStoreException;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;

import javax.crypto.Cipher;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs each job as a user does, in a fresh working directory. */
class SecretKeyCipherGeneratorTest {
    /**
     * Passed after the JVM options, so the java command runs this class's main with the remaining
     * arguments.
     */
    private static final String MAIN = SecretKeyCipherGenerator.class.getName();
    private static final String CUSTOMER = "-Ddtv.CustomerId=ACME";
    /**
     * The manager class name plus ".keyStoreDirectory", the name getCipherReport reads.
     */
    private static final String KEY_STORE_DIRECTORY =
        "dtv.util.crypto.SecretKeyCipherManager.keyStoreDirectory";
    private static final String PASSWORD = "secret1";
    private static final String ALIAS = "-Ddtv.keygen.export.key.alias=export";
    /**
     * Tests index rows by this column order: 5 is the key, 6 the IV, 7 the MD5.
     */
    private static final String HEADER = "use,eff,exp,id,alg,key,iv,md5";
    private static final String USAGE =
        "Where available, the <effective_date> and <expiration_date> parameters are optional.";

    /**
     * A fresh directory per test, so key stores never carry over between tests.
     */
    @TempDir
    Path _dir;

    /**
     * Set by run after the process ends; read only after a run call.
     */
    private int _exitCode;

    @Test
    void makeStoresOneCipherAndPrintsTheReport() throws Exception {
        String out = run(null, CUSTOMER, MAIN, "-make", "extra", "2027-06-01");
        // "exp:null" because no expiration was given; no ciphers.csv because no export keystore is
        // set.
        assertTrue(out.startsWith("generated extra eff:2027-06-01 exp:null\n--ALL CIPHERS--\n"
            + "extra alg:AES/CBC/PKCS5Padding version:1 eff:2027-06-01 exp:null md5:"), out);
        assertTrue(Files.exists(keys().resolve("extra_20270601.cipher")));
        assertFalse(Files.exists(keys().resolve("ciphers.csv")));
    }

    @Test
    void allStoresConfigRcptAndPinfo() throws Exception {
        String out = run(null, CUSTOMER, MAIN, "-all", "2027-01-01", "2028-01-01");
        // Unlike -make, -all prints no "generated" line before the report.
        assertTrue(out.startsWith("--ALL CIPHERS--\n"), out);
        for (String name : List.of("config", "rcpt", "pinfo")) {
            assertTrue(out.contains(name
                + " alg:AES/CBC/PKCS5Padding version:1 eff:2027-01-01 exp:2028-01-01 md5:"), out);
            assertTrue(Files.exists(keys().resolve(name + "_20270101.cipher")));
        }
    }

    @Test
    void reportReadsEachCipherFile() throws Exception {
        // Before any cipher exists, the report is just the "no cipher files" line.
        assertTrue(run(null, CUSTOMER, MAIN, "-report").startsWith("no cipher files"));
        run(null, CUSTOMER, MAIN, "-make", "pay", "2027-01-01", "2027-12-31");
        // The same name with another effective date goes to a second file, so both survive.
        run(null, CUSTOMER, MAIN, "-make", "pay", "2028-01-01");
        String[] lines = run(null, CUSTOMER, MAIN, "-report").split("\n");
        // Files are sorted by name, and yyyyMMdd sorts by date, so pay_20270101 comes first.
        assertEquals(2, lines.length);
        assertTrue(lines[0].startsWith("pay alg:AES/CBC/PKCS5Padding version:1 eff:2027-01-01 exp:2027-12-31 md5:"));
        assertTrue(lines[1].startsWith("pay alg:AES/CBC/PKCS5Padding version:1 eff:2028-01-01 exp:null md5:"));
        String file = Files.readString(keys().resolve("pay_20270101.cipher"));
        // Skips the four characters of "md5:" and checks that the report's MD5 is the one written
        // in the file.
        assertTrue(file.contains("md5=" + lines[0].substring(lines[0].indexOf("md5:") + 4)));
    }

    @Test
    void noOptionAnUnknownOneOrMakeWithoutNamePrintsUsage() throws Exception {
        // No arguments, an unknown option, and -make without a name.
        for (String[] args : new String[][]{ {}, {"-bogus"}, {"-make"} }) {
            List<String> command = new ArrayList<>(List.of(CUSTOMER, MAIN));
            command.addAll(List.of(args));
            assertTrue(run(null, command.toArray(new String[0])).startsWith(USAGE));
        }
        // list() returns null for a missing directory, so this needs res/keys to exist yet be
        // empty.
        assertEquals(0, keys().toFile().list().length);
    }

    @Test
    void customerIdUnsetOrEmptyFailsBeforeAnythingIsStored() throws Exception {
        // "-Dunset=" keeps dtv.CustomerId unset while filling the option slot; the second sets it
        // empty, and both must fail.
        for (String customer : List.of("-Dunset=", "-Ddtv.CustomerId=")) {
            String out = run(null, customer, MAIN, "-all");
            assertNotEquals(0, _exitCode);
            assertTrue(out.contains("dtv.CustomerId not set"), out);
        }
        // Not even the key store directory is created, so the check runs before any storing.
        assertFalse(Files.exists(keys()));
    }

    @Test
    void dateNotInYyyyMmDdFailsAndStoresNothing() throws Exception {
        // Only the second date is bad, yet nothing is stored, so all dates are parsed before the
        // first cipher is written.
        String out = run(null, CUSTOMER, MAIN, "-all", "2027-01-01", "01/01/2028");
        assertNotEquals(0, _exitCode);
        assertTrue(out.contains("not a yyyy-MM-dd date: 01/01/2028"), out);
        assertEquals(0, keys().toFile().list().length);
    }

    @Test
    void systemPropertiesAreLoadedAndDashDKeepsItsValue() throws Exception {
        Files.writeString(_dir.resolve("system.properties"),
            "dtv.CustomerId=FILE\n" + KEY_STORE_DIRECTORY + "=filekeys\n");
        // No customer option, so the customer id can only come from the file.
        run(null, "-D" + KEY_STORE_DIRECTORY + "=flagkeys", MAIN, "-make", "one");
        assertEquals(0, _exitCode);
        // The -D directory wins because the loader skips properties already set; one_0 because no
        // date was given.
        assertTrue(Files.exists(_dir.resolve("flagkeys/one_0.cipher")));
        assertFalse(Files.exists(_dir.resolve("filekeys")));
    }

    @Test
    void exportAsksThePasswordOnceAndWritesOneHeader() throws Exception {
        // The password arrives on standard input once, though three ciphers are exported.
        String out = run(PASSWORD + "\n", CUSTOMER, keystore(), ALIAS, MAIN, "-all", "2027-01-01");
        // The -1 limit keeps trailing empty pieces, so pieces minus one is the number of prompts.
        assertEquals(1, out.split("Enter password for", -1).length - 1, out);
        List<String> rows = Files.readAllLines(keys().resolve("ciphers.csv"));
        assertEquals(List.of(HEADER), rows.subList(0, 1));
        // Header plus the rows for config, rcpt and pinfo.
        assertEquals(4, rows.size());
        String[] row = rows.get(1).split(",");
        assertEquals(List.of("config", "2027-01-01", "", "3E3E3E3001354C15", "AES/CBC/PKCS5Padding"),
            List.of(row).subList(0, 5));
        byte[] key = decrypt(row[5]);
        // The decrypted key's MD5 matches the md5 column, tying the CSV row to the stored key.
        assertEquals(row[7], HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(key)));
        assertEquals(16, decrypt(row[6]).length);
        String file = Files.readString(keys().resolve("config_20270101.cipher"));
        assertFalse(file.contains(HexFormat.of().formatHex(key)));
        // Properties.store writes "=" as "\=", so padding is dropped to still find a raw Base64
        // key in the file.
        assertFalse(file.contains(Base64.getEncoder().encodeToString(key).replace("=", "")));
    }

    @Test
    void exportTakesThePasswordPropertyAndFailsForAnAliasWithoutCertificate() throws Exception {
        String password = "-Ddtv.keygen.export.keystore.password=" + PASSWORD;
        // The password property replaces the prompt; two lines are the header and one row.
        String out = run(null, CUSTOMER, keystore(), ALIAS, password, MAIN, "-make", "one");
        assertFalse(out.contains("Enter password"), out);
        assertEquals(2, Files.readAllLines(keys().resolve("ciphers.csv")).size());
        out = run(null, CUSTOMER, keystore(), "-Ddtv.keygen.export.key.alias=nobody", password,
            MAIN, "-make", "two");
        assertNotEquals(0, _exitCode);
        assertTrue(out.contains("no certificate stored under 'nobody'"), out);
        // Still two lines, so the failed export appends nothing.
        assertEquals(2, Files.readAllLines(keys().resolve("ciphers.csv")).size());
    }

    @Test
    void generateStoredCipherMakesKeysOfEachAlgorithmsLength() throws Exception {
        // Set in this JVM for the direct call and cleared in finally so they don't leak into later
        // tests.
        System.setProperty("dtv.keygen.export.keystore", keystorePath());
        System.setProperty("dtv.keygen.export.key.alias", "export");
        System.setProperty("dtv.keygen.export.keystore.password", PASSWORD);
        try {
            SecretKeyCipherGenerator generator =
                new SecretKeyCipherGenerator(_dir.toFile(), argLine -> { });
            generator.generateStoredCipher("aes", "AES", 128, 16, null, null, 1, "ACME");
            // A key size of 0 still gives 8-byte DES and 24-byte DESede keys, as the checks below
            // show.
            generator.generateStoredCipher("des", "DES", 0, 8, null, null, 1, "ACME");
            generator.generateStoredCipher("desede", "DESede", 0, 8, null, null, 1, "ACME");
            // No version 2 exists, so this throws and leaves neither a v2_0.cipher file nor a CSV
            // row.
            assertThrows(SecretKeyCipherStoreException.class, () ->
                generator.generateStoredCipher("v2", "AES", 128, 16, null, null, 2, "ACME"));
            List<String> rows = Files.readAllLines(_dir.resolve("ciphers.csv"));
            assertEquals(4, rows.size());
            int[] lengths = { 16, 8, 24 };
            for (int i = 0; i < lengths.length; i++) {
                assertEquals(lengths[i], decrypt(rows.get(i + 1).split(",")[5]).length);
            }
            assertFalse(new File(_dir.toFile(), "v2_0.cipher").exists());
        } finally {
            System.clearProperty("dtv.keygen.export.keystore");
            System.clearProperty("dtv.keygen.export.key.alias");
            System.clearProperty("dtv.keygen.export.keystore.password");
        }
    }

    private Path keys() {
        return _dir.resolve("res/keys");
    }

    private static String keystore() throws Exception {
        return "-Ddtv.keygen.export.keystore=" + keystorePath();
    }

    private static String keystorePath() throws Exception {
        // The test resource as a file path, for the keystore option of the child JVM.
        return Path.of(SecretKeyCipherGeneratorTest.class.getResource("/export.p12").toURI()).toString();
    }

    private static byte[] decrypt(String argBase64) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (var in = SecretKeyCipherGeneratorTest.class.getResourceAsStream("/export.p12")) {
            keyStore.load(in, PASSWORD.toCharArray());
        }
        Cipher cipher = Cipher.getInstance("RSA");
        // Uses the private key under the "export" alias, undoing the RSA encryption of the CSV's
        // key and IV columns.
        cipher.init(Cipher.DECRYPT_MODE, (PrivateKey) keyStore.getKey("export", PASSWORD.toCharArray()));
        return cipher.doFinal(Base64.getDecoder().decode(argBase64));
    }

    /** Runs java with the arguments in the working directory, feeding it the input. */
    private String run(String argInput, String... argJavaArgs) throws Exception {
        // Same java binary and class path as this JVM, so the child can load the generator.
        List<String> command = new ArrayList<>(List.of(
            Path.of(System.getProperty("java.home"), "bin", "java").toString(),
            "-cp", System.getProperty("java.class.path")));
        command.addAll(List.of(argJavaArgs));
        // Merges error output in, so failure messages appear in the returned text.
        Process process = new ProcessBuilder(command).directory(_dir.toFile())
            .redirectErrorStream(true).start();
        if (argInput != null) {
            process.getOutputStream().write(argInput.getBytes(StandardCharsets.UTF_8));
        }
        // Closed even without input, so a password prompt sees end of input instead of waiting.
        process.getOutputStream().close();
        // Reads all output before waitFor, so a full pipe cannot stall the child.
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        _exitCode = process.waitFor();
        return out;
    }
}
