/*
 * Reads the SSL global configuration through GlobalConfigUtil to report how many days the server
 * certificate has left and the threshold at which renewal is due. Callers compare the two values.
 * The keystore file is opened and parsed on every call; nothing is cached.
 */
package com.calvodex.servicedesk.ssl.util;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;

import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The server's SSL certificate (the keystore of the SSL global configuration: KEYSTORE_PATH,
 * KEYSTORE_PASSWORD, RENEWAL_THRESHOLD_DAYS): how long it has left, when to warn.
 */
public class ImportSSLUtil {

    private static Logger logger = Logger.getLogger(ImportSSLUtil.class.getName());

    private static ImportSSLUtil instance = null;

    public static synchronized ImportSSLUtil getInstance() {
        if (instance == null) {
            instance = new ImportSSLUtil();
        }
        return instance;
    }

    /** Days until the keystore's first certificate expires; -1 without a keystore. */
    public int fetchNumberofDaysToExpiry() throws Exception {
        String path = GlobalConfigUtil.getInstance().getGlobalConfigValue("KEYSTORE_PATH", "SSL");
        if (path == null || path.trim().isEmpty()) {
            return -1;
        }
        String password = GlobalConfigUtil.getInstance().getGlobalConfigValue("KEYSTORE_PASSWORD", "SSL");
        // The keystore type is chosen by file extension, ignoring case: ".p12" or ".pfx" gives
        // PKCS12, anything else gives JKS.
        KeyStore store = KeyStore.getInstance(path.toLowerCase().endsWith(".p12") || path.toLowerCase().endsWith(".pfx") ? "PKCS12" : "JKS");
        try (FileInputStream in = new FileInputStream(path.trim())) {
            store.load(in, password == null ? null : password.toCharArray());
        }
        Enumeration<String> aliases = store.aliases();
        while (aliases.hasMoreElements()) {
            // Only the first X509 certificate, in the keystore's alias order, decides the result.
            Certificate certificate = store.getCertificate(aliases.nextElement());
            if (certificate instanceof X509Certificate) {
                long left = ((X509Certificate) certificate).getNotAfter().getTime() - System.currentTimeMillis();
                // Flooring drops partial days, so 36 hours left gives 1. An expiry 12 hours ago
                // gives -0.5, floored to -1, the same value returned without a keystore.
                return (int) Math.floor(left / 86400000.0);
            }
        }
        logger.log(Level.INFO, "No certificate in {0}", path);
        return -1;
    }

    /** Days before expiry from which renewal is asked for (default 30). */
    public int getSSLRenewalThresholdInDays() throws Exception {
        String value = GlobalConfigUtil.getInstance().getGlobalConfigValue("RENEWAL_THRESHOLD_DAYS", "SSL");
        // A non-numeric configured value throws NumberFormatException instead of falling back to
        // 30.
        return value == null || value.trim().isEmpty() ? 30 : Integer.parseInt(value.trim());
    }
}
