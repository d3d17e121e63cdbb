/*
 * Stand-in for Google's licensing library (LVL): AES obfuscation of stored licence values, keyed by
 * PBKDF2 over the application and device ids with the given salt (javax.crypto).
 */
package com.google.android.vending.licensing;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class AESObfuscator implements Obfuscator {
    private static final String CIPHER = "AES/CBC/PKCS5Padding";
    private static final byte[] IV = new byte[16];
    private static final String HEADER = "com.google.android.vending.licensing.AESObfuscator-1|";

    private final SecretKey mKey;

    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
        try {
            // The library derives its key with PBEWITHSHAAND256BITAES-CBC-BC rather than
            // PBKDF2WithHmacSHA1, so values it stored fail here with ValidationException.
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
            PBEKeySpec spec = new PBEKeySpec((applicationId + deviceId).toCharArray(), salt, 1024, 256);
            mKey = new SecretKeySpec(factory.generateSecret(spec).getEncoded(), "AES");
        } catch (GeneralSecurityException e) {
            throw new RuntimeException("Invalid environment", e);
        }
    }

    public String obfuscate(String original, String key) {
        if (original == null) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance(CIPHER);
            cipher.init(Cipher.ENCRYPT_MODE, mKey, new IvParameterSpec(IV));
            byte[] plain = (HEADER + key + original).getBytes(StandardCharsets.UTF_8);
            return Base64.getEncoder().encodeToString(cipher.doFinal(plain));
        } catch (GeneralSecurityException e) {
            throw new RuntimeException("Invalid environment", e);
        }
    }

    public String unobfuscate(String obfuscated, String key) throws ValidationException {
        if (obfuscated == null) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance(CIPHER);
            cipher.init(Cipher.DECRYPT_MODE, mKey, new IvParameterSpec(IV));
            String result = new String(cipher.doFinal(Base64.getDecoder().decode(obfuscated)), StandardCharsets.UTF_8);
            String prefix = HEADER + key;
            if (!result.startsWith(prefix)) {
                throw new ValidationException("Header not found (invalid data or key): " + obfuscated);
            }
            return result.substring(prefix.length());
        } catch (IllegalArgumentException | GeneralSecurityException e) {
            throw new ValidationException(e.getMessage() + ": " + obfuscated);
        }
    }
}
