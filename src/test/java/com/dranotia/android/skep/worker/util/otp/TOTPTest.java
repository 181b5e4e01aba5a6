package com.dranotia.android.skep.worker.util.otp;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TOTPTest {
    /** RFC 6238, appendix B: SHA-1, 30 s steps, 8 digits, the ASCII secret "12345678901234567890". */
    @Test
    public void matchesRfc6238TestValues() {
        TOTP totp = TOTP.key("12345678901234567890", false).timeStep(30000).digits(8).hmacSha1().build();
        assertEquals("94287082", totp.value(59_000L));
        assertEquals("07081804", totp.value(1111111109_000L));
        assertEquals("14050471", totp.value(1111111111_000L));
        assertEquals("89005924", totp.value(1234567890_000L));
        assertEquals("69279037", totp.value(2000000000_000L));
        assertEquals("65353130", totp.value(20000000000_000L));
    }

    /** A Base32 key is its decoded bytes: "GEZDGNBVGY3TQOJQ..." is the same ASCII secret. */
    @Test
    public void base32KeyDecodesToTheSameSecret() {
        String base32 = "GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ";
        TOTP totp = TOTP.key(base32).timeStep(30000).digits(6).hmacSha1().build();
        assertEquals("287082", totp.value(59_000L));
    }
}
