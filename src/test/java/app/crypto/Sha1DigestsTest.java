/*
 * Checks Sha1Digests: "abc" gives the well-known 20-byte SHA-1, a string hashes as its UTF-8 bytes
 * do through digest2, and an unknown algorithm name fails as IllegalArgumentException with the
 * NoSuchAlgorithmException kept as the cause.
 */
package app.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;

import org.junit.Test;

public class Sha1DigestsTest {

    @Test
    public void digestsStringsThroughTheirUtf8Bytes() {
        byte[] digest = Sha1Digests.digestString("abc");
        assertEquals(20, digest.length);
        // %040x pads the unsigned BigInteger to 40 hex digits, so leading zero bytes of the digest
        // still show.
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", String.format("%040x", new BigInteger(1, digest)));
        assertArrayEquals(Sha1Digests.digest2("支付".getBytes(StandardCharsets.UTF_8)), Sha1Digests.digestString("支付"));
    }

    @Test
    public void unknownAlgorithmThrowsWithTheCauseKept() {
        try {
            Sha1Digests.getDigestInstance("NO-SUCH-DIGEST");
            fail();
        } catch(IllegalArgumentException e) {
            assertTrue(e.getCause() instanceof NoSuchAlgorithmException);
        }
    }
}
