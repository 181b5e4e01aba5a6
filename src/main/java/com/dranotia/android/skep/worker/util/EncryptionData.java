package com.dranotia.android.skep.worker.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The app's encryption: AES-256 text (stored user info, dynamic QR frames, BLE pad UUIDs), MD5 check
 * values, the pads' OTP keys and the AES-GCM photo files, all under the one key below.
 */
public class EncryptionData {
    private static final byte[] KEY = "d7Rq2Lx9Vb4Nc8Pz1Wm6Ks3Hf5Tj0Ya!".getBytes(StandardCharsets.US_ASCII);
    private static final int GCM_IV_LENGTH = 12;
    private static final int GCM_TAG_BITS = 128;

    /**
     * AES-256-CBC with a fixed IV, so the same text always gives the same Base64 output.
     */
    public static String encode_AES256(String text) throws GeneralSecurityException {
        Cipher cipher = cbc(Cipher.ENCRYPT_MODE);
        return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }

    public static String decode_AES256(String text) throws GeneralSecurityException {
        Cipher cipher = cbc(Cipher.DECRYPT_MODE);
        return new String(cipher.doFinal(Base64.getMimeDecoder().decode(text)), StandardCharsets.UTF_8);
    }

    private static Cipher cbc(int mode) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(Arrays.copyOf(KEY, 16)));
        return cipher;
    }

    /**
     * Lower-case hex MD5 of the UTF-8 text.
     */
    public static String encode_MD5(String text) {
        return String.format("%032x", new BigInteger(1, digest("MD5", text)));
    }

    /**
     * The TOTP key text of a pad: the hex SHA-256 of its uid.
     */
    public static String makeOtpKey(String uid) {
        return String.format("%064x", new BigInteger(1, digest("SHA-256", uid)));
    }

    private static byte[] digest(String algorithm, String text) {
        try {
            return MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Writes a random 12-byte IV followed by the AES-GCM ciphertext and its tag.
     */
    public static void encryptBytesToFile_GCM(byte[] plain, File file) throws GeneralSecurityException, IOException {
        byte[] iv = new byte[GCM_IV_LENGTH];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"), new GCMParameterSpec(GCM_TAG_BITS, iv));
        byte[] encrypted = cipher.doFinal(plain);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(iv);
            out.write(encrypted);
        }
    }

    /**
     * Reverses encryptBytesToFile_GCM; a changed file fails the tag check and throws.
     */
    public static byte[] decryptFileToBytes_GCM(File file) throws GeneralSecurityException, IOException {
        byte[] data = Files.readAllBytes(file.toPath());
        if (data.length < GCM_IV_LENGTH) throw new GeneralSecurityException("file too short: " + file);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"), new GCMParameterSpec(GCM_TAG_BITS, data, 0, GCM_IV_LENGTH));
        return cipher.doFinal(data, GCM_IV_LENGTH, data.length - GCM_IV_LENGTH);
    }
}
