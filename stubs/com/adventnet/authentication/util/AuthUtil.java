// Stand-in for the outside authentication framework's AuthUtil: the credential of the current thread and password hashing.
package com.adventnet.authentication.util;

import com.adventnet.authentication.Credential;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AuthUtil {

    private static Logger logger = Logger.getLogger(AuthUtil.class.getName());

    private static ThreadLocal<Credential> credential = new ThreadLocal<Credential>();

    // Password hashes by "service/domain/login"; sign-in is not rebuilt, so they live here.
    private static Map<String, String> passwords = new ConcurrentHashMap<String, String>();

    public static Credential getUserCredential() {
        return credential.get();
    }

    public static void setUserCredential(Credential cred) {
        credential.set(cred);
    }

    public static void flushCredentials() {
        credential.remove();
    }

    public static String getEncryptedPassword(String password, String salt) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        digest.update(String.valueOf(salt).getBytes(StandardCharsets.UTF_8));
        byte[] hash = digest.digest(String.valueOf(password).getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        for (byte b : hash) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    public static void changePasswordForUser(String loginName, String serviceName, String oldPassword, String newPassword, String domainName) throws Exception {
        String key = serviceName + "/" + domainName + "/" + loginName;
        String current = passwords.get(key);
        if (current != null && oldPassword != null && !current.equals(getEncryptedPassword(oldPassword, key))) {
            throw new Exception("Old password does not match for " + loginName);
        }
        passwords.put(key, getEncryptedPassword(newPassword, key));
        logger.log(Level.INFO, "Password changed for {0}", loginName);
    }
}
