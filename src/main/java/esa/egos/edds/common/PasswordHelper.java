package esa.egos.edds.common;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

/**
 * Salted one-way hashing of passwords. The stored form is "{SSHA256}" followed by the Base64 of
 * SHA-256(password bytes + salt) with the 8 salt bytes appended.
 */
public final class PasswordHelper {

    private static final String PREFIX = "{SSHA256}";

    private static final String ALGORITHM = "SHA-256";

    private static final int SALT_LENGTH = 8;

    /**
     * Length of a SHA-256 digest. In matches, the bytes after it are taken as the salt.
     */
    private static final int DIGEST_LENGTH = 32;

    private static final SecureRandom RANDOM = new SecureRandom();

    private PasswordHelper() {
    }

    /**
     * Hashes the clear text password with a new random salt.
     *
     * @throws EddsException if the hash algorithm is not available
     */
    public static String getEncrytedPassword(String password) throws EddsException {
        // Each call makes a new salt, so hashing the same password twice gives different stored
        // values.
        byte[] salt = new byte[SALT_LENGTH];
        RANDOM.nextBytes(salt);
        try {
            byte[] digest = digest(password, salt);
            byte[] stored = new byte[digest.length + salt.length];
            System.arraycopy(digest, 0, stored, 0, digest.length);
            System.arraycopy(salt, 0, stored, digest.length, salt.length);
            // 32 digest bytes plus 8 salt bytes make 40 bytes, which Base64 writes as 56
            // characters after the prefix.
            return PREFIX + Base64.getEncoder().encodeToString(stored);
        } catch (NoSuchAlgorithmException e) {
            throw new EddsException("Unable to encrypt password", e);
        }
    }

    /**
     * Tells whether the clear text password is the one the stored value was made from. A stored
     * value that is not in the salted form never matches.
     */
    public static boolean matches(String password, String storedPassword) {
        if (password == null || storedPassword == null || !storedPassword.startsWith(PREFIX)) {
            return false;
        }
        byte[] stored;
        try {
            stored = Base64.getDecoder().decode(storedPassword.substring(PREFIX.length()));
        } catch (IllegalArgumentException e) {
            return false;
        }
        // At least one salt byte must follow the digest. A salt of any length is read, not only 8.
        if (stored.length <= DIGEST_LENGTH) {
            return false;
        }
        byte[] expected = Arrays.copyOfRange(stored, 0, DIGEST_LENGTH);
        byte[] salt = Arrays.copyOfRange(stored, DIGEST_LENGTH, stored.length);
        try {
            // isEqual compares every byte instead of stopping at the first difference.
            return MessageDigest.isEqual(expected, digest(password, salt));
        } catch (NoSuchAlgorithmException e) {
            return false;
        }
    }

    private static byte[] digest(String password, byte[] salt) throws NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance(ALGORITHM);
        // password must not be null here. UTF-8 makes the hash the same on every platform.
        md.update(password.getBytes(StandardCharsets.UTF_8));
        md.update(salt);
        return md.digest();
    }
}
