package com.elsatia.util.security;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

/**
 * Security helpers.
 */
public final class SecurityUtil {

    private SecurityUtil() {
    }

    /**
     * Loads the JVM's trusted CA certificates ({@code java.home/lib/security/cacerts}) into a new
     * key store; changes to it are not written back to the file.
     */
    public static KeyStore loadCaCerts() throws GeneralSecurityException, IOException {
        File cacerts = new File(System.getProperty("java.home"), "lib" + File.separator + "security" + File.separator + "cacerts");
        return KeyStore.getInstance(cacerts, "changeit".toCharArray());
    }
}
