/*
 * Reads the handshake key from the global configuration under HANDSHAKE_KEY in the
 * ADMP_INTEGRATION group, or creates and stores one if none is stored. It then caches the key in a
 * static field. getKey is static and does not need the instance from getInstance.
 */
package com.calvodex.servicedesk.actionplugin.util;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;

import java.security.SecureRandom;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The handshake key this installation sends to the integrated directory product. It is made once
 * at random and kept in the global settings, so every call sends the same key.
 */
public class HSKeyGenerator
{
    private static Logger logger = Logger.getLogger(HSKeyGenerator.class.getName());
    private static HSKeyGenerator keyGenerator = null;
    private static String handShakeKey = null;

    private HSKeyGenerator()
    {
    }

    public static synchronized HSKeyGenerator getInstance()
    {
        if (keyGenerator == null) {
            keyGenerator = new HSKeyGenerator();
        }
        return keyGenerator;
    }

    /**
     * Synchronized on the class, so two first calls in this JVM cannot each create and store a
     * different key.
     */
    public static synchronized String getKey()
    {
        if (handShakeKey == null) {
            try {
                String storedKey = GlobalConfigUtil.getInstance().getGlobalConfigValue("HANDSHAKE_KEY", "ADMP_INTEGRATION");
                // A stored value that is blank or only whitespace counts as missing.
                if (storedKey == null || "".equals(storedKey.trim())) {
                    byte[] keyBytes = new byte[24];
                    new SecureRandom().nextBytes(keyBytes);
                    StringBuilder sb = new StringBuilder();
                    for (byte b : keyBytes) {
                        // Each byte becomes two lowercase hex digits, so the 24 bytes give a
                        // 48-character key; a byte of -1 formats as "ff", not "-1".
                        sb.append(String.format("%02x", b));
                    }
                    storedKey = sb.toString();
                    GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("HANDSHAKE_KEY", "ADMP_INTEGRATION", storedKey);
                }
                // The cache is set only on success; after an exception this call returns null and
                // the next call tries again.
                handShakeKey = storedKey;
            } catch (Exception ex) {
                logger.log(Level.SEVERE, "Unable to read the handshake key", ex);
            }
        }
        return handShakeKey;
    }
}
