/*
 * Gathers security helpers behind one lazily created shared instance: file-name cleaning, the URL
 * key of an encrypted-URL id, the extension-to-content-type table and RSA decryption. The table is
 * filled once by the static block and shared by every caller. The key pair is held by the instance
 * and made on first use, so one process decrypts with one pair and a new process makes a new one.
 */
package com.calvodex.servicedesk.security;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Cipher;

public class SecurityUtil {

    private static Logger logger = Logger.getLogger(SecurityUtil.class.getName());

    private static SecurityUtil instance = null;

    // The server's RSA key pair: the client encrypts secrets with the public key, only this process
    // can read them.
    private KeyPair rsaKeyPair = null;

    // The content types a file of each extension may carry (patterns, matched whole).
    private static final Map<String, List<String>> EXTN_VS_MIMETYPE = new HashMap<String, List<String>>();

    static {
        EXTN_VS_MIMETYPE.put("txt", Arrays.asList("text/plain"));
        EXTN_VS_MIMETYPE.put("log", Arrays.asList("text/plain"));
        EXTN_VS_MIMETYPE.put("csv", Arrays.asList("text/csv", "text/plain", "application/vnd.ms-excel"));
        EXTN_VS_MIMETYPE.put("htm", Arrays.asList("text/html"));
        EXTN_VS_MIMETYPE.put("html", Arrays.asList("text/html"));
        EXTN_VS_MIMETYPE.put("xml", Arrays.asList("application/xml", "text/xml"));
        EXTN_VS_MIMETYPE.put("json", Arrays.asList("application/json", "text/plain"));
        EXTN_VS_MIMETYPE.put("pdf", Arrays.asList("application/pdf"));
        EXTN_VS_MIMETYPE.put("doc", Arrays.asList("application/msword", "application/x-tika-msoffice"));
        // The OOXML formats are ZIP containers, so application/zip is accepted for them as well.
        EXTN_VS_MIMETYPE.put("docx", Arrays.asList("application/vnd.openxmlformats-officedocument.wordprocessingml.document", "application/x-tika-ooxml", "application/zip"));
        EXTN_VS_MIMETYPE.put("xls", Arrays.asList("application/vnd.ms-excel", "application/x-tika-msoffice"));
        EXTN_VS_MIMETYPE.put("xlsx", Arrays.asList("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", "application/x-tika-ooxml", "application/zip"));
        EXTN_VS_MIMETYPE.put("ppt", Arrays.asList("application/vnd.ms-powerpoint", "application/x-tika-msoffice"));
        EXTN_VS_MIMETYPE.put("pptx", Arrays.asList("application/vnd.openxmlformats-officedocument.presentationml.presentation", "application/x-tika-ooxml", "application/zip"));
        EXTN_VS_MIMETYPE.put("png", Arrays.asList("image/png"));
        EXTN_VS_MIMETYPE.put("jpg", Arrays.asList("image/jpeg"));
        EXTN_VS_MIMETYPE.put("jpeg", Arrays.asList("image/jpeg"));
        EXTN_VS_MIMETYPE.put("gif", Arrays.asList("image/gif"));
        EXTN_VS_MIMETYPE.put("bmp", Arrays.asList("image/bmp", "image/x-ms-bmp"));
        // The plus is escaped because the entries are patterns, where an unescaped plus would be a
        // quantifier.
        EXTN_VS_MIMETYPE.put("svg", Arrays.asList("image/svg\\+xml"));
        EXTN_VS_MIMETYPE.put("zip", Arrays.asList("application/zip"));
        EXTN_VS_MIMETYPE.put("gz", Arrays.asList("application/gzip", "application/x-gzip"));
        EXTN_VS_MIMETYPE.put("eml", Arrays.asList("message/rfc822", "text/plain"));
        EXTN_VS_MIMETYPE.put("msg", Arrays.asList("application/vnd.ms-outlook", "application/x-tika-msoffice"));
        EXTN_VS_MIMETYPE.put("rtf", Arrays.asList("application/rtf", "text/rtf"));
    }

    public static synchronized SecurityUtil getInstance() {
        if (instance == null) {
            instance = new SecurityUtil();
        }
        return instance;
    }

    /** The name with every "..", slash, backslash and NUL taken out, so it cannot leave its folder. */
    public String removeDirectoryTraversalChars(String name) {
        if (name == null) {
            return null;
        }
        String cleaned = name;
        String previous;
        // The loop repeats until nothing changes, because one pass can join new pairs: ".\." loses
        // its backslash and leaves "..", which the next pass removes.
        do {
            previous = cleaned;
            cleaned = cleaned.replace("..", "").replace("/", "").replace("\\", "").replace("\0", "");
        } while (!cleaned.equals(previous));
        return cleaned;
    }

    /** The URL-safe key of an encrypted-URL id, as the close-request link carries it. */
    public String getEncodeKey(Long encryptionUrlId) {
        if (encryptionUrlId == null) {
            return null;
        }
        // The key is the decimal id as UTF-8 text, Base64 URL-encoded without padding: id 42 gives
        // "42" and then "NDI".
        return Base64.getUrlEncoder().withoutPadding().encodeToString(String.valueOf(encryptionUrlId).getBytes(StandardCharsets.UTF_8));
    }

    public Map<String, List<String>> getExtnVsMimeTypeList() {
        // The static map itself is returned, not a copy, so a change made by a caller is seen by
        // every later caller.
        return EXTN_VS_MIMETYPE;
    }

    /** Decrypts a Base64 text that the client encrypted with the public key. */
    public String decryptDataWithRSA(String encrypted) throws Exception {
        if (encrypted == null || encrypted.isEmpty()) {
            // Null and the empty string are returned unchanged without touching the key pair.
            return encrypted;
        }
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            // The first call creates the pair, so text encrypted with another process's public key
            // cannot be decrypted here.
            cipher.init(Cipher.DECRYPT_MODE, getKeyPair().getPrivate());
            return new String(cipher.doFinal(Base64.getDecoder().decode(encrypted)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Cannot decrypt the data", e);
            // Logged and rethrown, so the caller still sees bad Base64, a wrong key or bad padding
            // as an exception.
            throw e;
        }
    }

    private synchronized KeyPair getKeyPair() throws Exception {
        // The null check runs under the lock, so two first calls at once make a single pair rather
        // than two.
        if (rsaKeyPair == null) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            rsaKeyPair = generator.generateKeyPair();
        }
        return rsaKeyPair;
    }
}
