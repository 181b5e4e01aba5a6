/*
 * JUnit tests of EncryptionData: AES text encoding round trips, MD5 hex output, and GCM file
 * encryption that rejects a changed file.
 */
package com.dranotia.android.skep.worker.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.file.Files;
import java.security.GeneralSecurityException;

public class EncryptionDataTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void aesIsDeterministicAndReversible() throws Exception {
        String encoded = EncryptionData.encode_AES256("{\"user_no\":\"1001\",\"user_name\":\"홍길동\"}");
        // The same plaintext encodes to the same string on each call, so the output carries no
        // per-call randomness, while a one-character change in the input changes it.
        assertEquals(encoded, EncryptionData.encode_AES256("{\"user_no\":\"1001\",\"user_name\":\"홍길동\"}"));
        assertEquals("{\"user_no\":\"1001\",\"user_name\":\"홍길동\"}", EncryptionData.decode_AES256(encoded));
        assertNotEquals(encoded, EncryptionData.encode_AES256("{\"user_no\":\"1002\",\"user_name\":\"홍길동\"}"));
    }

    @Test
    public void md5IsLowerCaseHex() {
        assertEquals("900150983cd24fb0d6963f7d28e17f72", EncryptionData.encode_MD5("abc"));
    }

    @Test
    public void gcmFileRoundTripsAndATamperedFileFails() throws Exception {
        byte[] photo = new byte[4096];
        // i * 31 is cut to its low byte, e.g. i = 9 gives 279, stored as 23, so the buffer is not
        // all one value.
        for (int i = 0; i < photo.length; i++) photo[i] = (byte) (i * 31);
        File file = folder.newFile("a.skepenc");
        EncryptionData.encryptBytesToFile_GCM(photo, file);
        assertArrayEquals(photo, EncryptionData.decryptFileToBytes_GCM(file));

        byte[] stored = Files.readAllBytes(file.toPath());
        // Flipping the lowest bit of the middle byte is enough for GCM's tag check to fail, which
        // surfaces as a GeneralSecurityException.
        stored[stored.length / 2] ^= 1;
        Files.write(file.toPath(), stored);
        assertThrows(GeneralSecurityException.class, () -> EncryptionData.decryptFileToBytes_GCM(file));
    }
}
