package com.elsatia.model.certificate;

import com.elsatia.util.Base64Util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

/**
 * Builds key stores from certificate models.
 */
public final class CertificateModelUtil {

    private CertificateModelUtil() {
    }

    /**
     * Loads the model's base64 PKCS#12 data as a key store, opened with the given password.
     */
    public static KeyStore loadPrivateKeyStore(CertificateModel model, String password)
            throws GeneralSecurityException, IOException {
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(new ByteArrayInputStream(Base64Util.decodeToBytes(model.getCertificateData())),
                password != null ? password.toCharArray() : null);
        return store;
    }
}
