/*
 * Computes time-based one-time codes. A Builder collects the key bytes (decoded from Base32 or
 * taken as UTF-8), the step length, the digit count and the HMAC name. build also fixes the
 * current time, so value on one built object keeps returning the code for that moment. value
 * divides that time by the step, signs the counter with the HMAC and cuts the hash down to a
 * decimal code.
 */
package com.dranotia.android.skep.worker.util.otp;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Time-based one-time passwords (RFC 6238): TOTP.key(...).timeStep(ms).digits(n).hmacSha1().build().value().
 */
public class TOTP {
    private static final String BASE32 = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";

    private final byte[] key;
    private final long timeStep;
    private final int digits;
    private final String algorithm;
    /**
     * Read once in the constructor, so a code for a later moment needs a newly built object.
     */
    private final long time;

    private TOTP(Builder builder) {
        this.key = builder.key;
        this.timeStep = builder.timeStep;
        this.digits = builder.digits;
        this.algorithm = builder.algorithm;
        this.time = System.currentTimeMillis();
    }

    /**
     * A Base32 key text, as OTP keys are given out.
     */
    public static Builder key(String key) {
        return key(key, true);
    }

    /**
     * The key text as Base32 or, with isBase32 false, as its own UTF-8 bytes.
     */
    public static Builder key(String key, boolean isBase32) {
        return new Builder(isBase32 ? base32(key) : key.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The code for the current time, zero-padded to the number of digits.
     */
    public String value() {
        return value(time);
    }

    /**
     * Takes any instant in milliseconds; value() passes the build time.
     */
    String value(long millis) {
        try {
            Mac mac = Mac.getInstance(algorithm);
            mac.init(new SecretKeySpec(key, algorithm));
            // The counter is millis / timeStep as an 8-byte big-endian number. With 30000 ms
            // steps, 59999 gives counter 1 and 60000 gives 2.
            byte[] hash = mac.doFinal(ByteBuffer.allocate(8).putLong(millis / timeStep).array());
            // The low 4 bits of the last byte pick an offset from 0 to 15. The four bytes from
            // there, with the top bit cleared, form a non-negative 31-bit number. An HMAC-SHA1
            // hash is 20 bytes, so offset + 3 stays inside it.
            int offset = hash[hash.length - 1] & 0x0f;
            int binary = ((hash[offset] & 0x7f) << 24) | ((hash[offset + 1] & 0xff) << 16)
                    | ((hash[offset + 2] & 0xff) << 8) | (hash[offset + 3] & 0xff);
            // With 6 digits this is binary % 1000000, so 1284755224 gives 755224; a code of 42
            // prints as 000042.
            int code = binary % (int) Math.pow(10, digits);
            return String.format(Locale.US, "%0" + digits + "d", code);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] base32(String text) {
        // Padding and spaces are dropped and letters upper-cased, so lower-case keys decode too.
        // Any other character throws.
        String clean = text.replace("=", "").replace(" ", "").toUpperCase(Locale.US);
        // Each character carries 5 bits and only whole bytes are kept, so 16 characters give 80
        // bits, which is 10 bytes.
        ByteBuffer out = ByteBuffer.allocate(clean.length() * 5 / 8);
        int buffer = 0;
        int bits = 0;
        for (char c : clean.toCharArray()) {
            int value = BASE32.indexOf(c);
            if (value < 0) throw new IllegalArgumentException("not Base32: " + text);
            buffer = (buffer << 5) | value;
            bits += 5;
            if (bits >= 8) {
                // The byte cast keeps the 8 bits just above the unread ones. Bits that never fill
                // a whole byte at the end are dropped.
                out.put((byte) (buffer >> (bits - 8)));
                bits -= 8;
            }
        }
        return out.array();
    }

    public static class Builder {
        private final byte[] key;
        private long timeStep = 30000;
        private int digits = 6;
        private String algorithm = "HmacSHA1";

        private Builder(byte[] key) {
            this.key = key;
        }

        public Builder timeStep(long millis) {
            this.timeStep = millis;
            return this;
        }

        public Builder digits(int digits) {
            this.digits = digits;
            return this;
        }

        public Builder hmacSha1() {
            this.algorithm = "HmacSHA1";
            return this;
        }

        public TOTP build() {
            return new TOTP(this);
        }
    }
}
