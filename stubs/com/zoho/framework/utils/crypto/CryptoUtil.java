// Stand-in for the outside framework's CryptoUtil: AES-GCM with a key from the crypto.key setting (a fresh random key per run when unset).
package com.zoho.framework.utils.crypto;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptoUtil {

    private static Logger logger = Logger.getLogger(CryptoUtil.class.getName());

    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;

    private static SecretKey key = null;

    private static synchronized SecretKey getKey() throws Exception {
        if (key == null) {
            String setting = System.getProperty("crypto.key");
            if (setting != null && !setting.isEmpty()) {
                byte[] digest = MessageDigest.getInstance("SHA-256").digest(setting.getBytes(StandardCharsets.UTF_8));
                key = new SecretKeySpec(digest, "AES");
            } else {
                KeyGenerator generator = KeyGenerator.getInstance("AES");
                generator.init(256);
                key = generator.generateKey();
            }
        }
        return key;
    }

    public static String encrypt(String plainText) throws Exception {
        byte[] iv = new byte[IV_LENGTH];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, getKey(), new GCMParameterSpec(TAG_BITS, iv));
        byte[] encrypted = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
        return Base64.getUrlEncoder().withoutPadding().encodeToString(ByteBuffer.allocate(iv.length + encrypted.length).put(iv).put(encrypted).array());
    }

    // Text that was not encrypted with this key is given back unchanged.
    public static String decrypt(String cipherText) {
        try {
            byte[] data = Base64.getUrlDecoder().decode(cipherText);
            if (data.length <= IV_LENGTH) {
                return cipherText;
            }
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, getKey(), new GCMParameterSpec(TAG_BITS, data, 0, IV_LENGTH));
            return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), StandardCharsets.UTF_8);
        } catch (Exception e) {
            logger.log(Level.FINE, "Text does not decrypt with this key", e);
            return cipherText;
        }
    }
}
