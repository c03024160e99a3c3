/*
 * Wraps a SHA-1 MessageDigest: callers feed bytes with update and read the 20-byte result with
 * digest, which also resets it for the next hash.
 */
package lib.crypto;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** SHA-1 digest of the bytes passed to update. */
public class Hasher {

    private final MessageDigest digest;

    public Hasher() {
        try {
            digest = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public void update(byte[] input, int offset, int length) {
        digest.update(input, offset, length);
    }

    /** Writes the 20-byte digest into out from offset and starts a new one. */
    public void digest(byte[] out, int offset) {
        // out needs 20 bytes free from offset, or arraycopy throws.
        byte[] hash = digest.digest();
        System.arraycopy(hash, 0, out, offset, hash.length);
    }
}
