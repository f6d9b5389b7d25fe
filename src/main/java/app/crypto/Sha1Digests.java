/*
 * Computes SHA-1 digests of bytes or of strings encoded by StringUtils.getBytes; a missing
 * algorithm is rethrown as an unchecked IllegalArgumentException.
 */
package app.crypto;

import app.util.StringUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Sha1Digests {
    public static byte[] digest2(byte[] bytes){
        return getSha1Digest().digest(bytes);
    }
    public static byte[] digestString(String str){
        return digest2(StringUtils.getBytes(str));
    }
    public static MessageDigest getSha1Digest() {
        return getDigestInstance("SHA-1");
    }
    /**
     * Returns a new instance on every call, so no digest state is shared between callers.
     */
    public static MessageDigest getDigestInstance(String algorithm) {
        try {
            return MessageDigest.getInstance(algorithm);
        }catch (NoSuchAlgorithmException e){
            throw new IllegalArgumentException(e);
        }
    }
}
