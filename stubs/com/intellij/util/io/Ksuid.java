// Stand-in for the IntelliJ Platform's Ksuid: a 27-character, time-ordered, base62 random id.
package com.intellij.util.io;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.SecureRandom;

/**
 * Builds 20 bytes, a seconds count offset by 1400000000 followed by 16 random bytes, and writes
 * them as 27 base62 digits.
 */
public final class Ksuid {
    private static final String DIGITS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
    private static final SecureRandom random = new SecureRandom();
    private static final BigInteger BASE = BigInteger.valueOf(62);

    public static String generate() {
        byte[] payload = new byte[16];
        random.nextBytes(payload);
        ByteBuffer bytes = ByteBuffer.allocate(20).putInt((int) (System.currentTimeMillis() / 1000 - 1400000000L)).put(payload);
        BigInteger n = new BigInteger(1, bytes.array());
        char[] out = new char[27];
        for (int i = 26; i >= 0; i--) {
            BigInteger[] qr = n.divideAndRemainder(BASE);
            out[i] = DIGITS.charAt(qr[1].intValue());
            n = qr[0];
        }
        return new String(out);
    }
}
