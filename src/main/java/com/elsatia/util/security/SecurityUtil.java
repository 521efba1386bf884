package com.elsatia.util.security;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Security helpers.
 */
public final class SecurityUtil {

    private static final char[] DEFAULT_CACERTS_PASSWORD = "changeit".toCharArray();

    private SecurityUtil() {
    }

    /**
     * Loads the JVM's trusted CA certificates from {@code java.home/lib/security/cacerts} into a new,
     * modifiable key store. The default key store type is tried first, then JKS and PKCS12; each with
     * the password "changeit" and then without a password.
     *
     * @return the loaded key store; changes to it are not written back to the file
     * @throws IOException if the file cannot be read or has no supported format
     * @throws GeneralSecurityException if no key store implementation can load it
     */
    public static KeyStore loadCaCerts() throws GeneralSecurityException, IOException {
        File file = new File(System.getProperty("java.home"),
                "lib" + File.separator + "security" + File.separator + "cacerts");
        Set<String> types = new LinkedHashSet<String>();
        types.add(KeyStore.getDefaultType().toUpperCase(Locale.ROOT));
        types.add("JKS");
        types.add("PKCS12");

        Exception lastFailure = null;
        for (String type : types) {
            for (char[] password : new char[][] { DEFAULT_CACERTS_PASSWORD, null }) {
                try (InputStream in = new FileInputStream(file)) {
                    KeyStore store = KeyStore.getInstance(type);
                    store.load(in, password);
                    return store;
                } catch (GeneralSecurityException | IOException e) {
                    if (!file.isFile()) {
                        throw e;
                    }
                    lastFailure = e;
                }
            }
        }
        if (lastFailure instanceof GeneralSecurityException) {
            throw (GeneralSecurityException) lastFailure;
        }
        throw (IOException) lastFailure;
    }
}
