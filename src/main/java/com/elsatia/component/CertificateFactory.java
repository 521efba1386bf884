/*
 * Builds per-account TLS material from certificate components: a trust store seeded from the
 * platform CA certificates, key stores decoded from certificate models, and SSLContexts that
 * combine them. An instance is obtained through the account's service lookup, whose factory runs
 * the constructor and then initialize to register a load listener. When certificate components are
 * preloaded, that listener keeps the shared trust store in step with component loads and unloads.
 * It writes each component's certificates under aliases of the form id_index and prunes leftover
 * indexes. At startup and after each such change, the JVM-wide HttpsURLConnection socket factory
 * is rebuilt from the trust store, but only when the container is effectively single tenant.
 */
package com.elsatia.component;

import com.elsatia.container.config.AccountConfig;
import com.elsatia.model.certificate.CertificateModel;
import com.elsatia.model.certificate.CertificateModelUtil;
import com.elsatia.model.certificate.Type;
import com.elsatia.model.platform.Component;
import com.elsatia.model.platform.ComponentType;
import com.elsatia.util.Base64Util;
import com.elsatia.util.LogUtil;
import com.elsatia.util.management.Service;
import com.elsatia.util.management.ServiceRegistry;
import com.elsatia.util.security.SecurityUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.AccessController;
import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivilegedAction;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Provides access to certificate and specifically to {@link KeyStore}s and {@link SSLContext}s created from
 * certificates.
 */
public final class CertificateFactory implements Service {
    private static final Logger LOG = LogUtil.getLogger(CertificateFactory.class);
    public static final String SERVICE_NAME = "CertificateFactory";
    /**
     * Registry hook that getInstance hands to the account config; create expects the context to be
     * an AccountConfig and runs the constructor and then initialize, so the listener is registered
     * only after every field is set.
     */
    private static final ServiceRegistry.Factory REGISTRY_FACTORY = new ServiceRegistry.Factory() {
        public String getServiceName() {
            return SERVICE_NAME;
        }

        public Service create(Object context) {
            final AccountConfig accountConfig = (AccountConfig)context;
            final ComponentFactory componentFactory = ComponentFactory.getInstance(accountConfig);
            return new CertificateFactory(componentFactory, accountConfig).initialize();
        }
    };
    private final ComponentFactory _componentFactory;
    /**
     * Shared trust store, null when certificates are not preloaded or when the CA certificates
     * failed to load; the listener mutates it while holding its monitor.
     */
    private final KeyStore _trustKeyStore;
    /**
     * Non-null exactly when the constructor chose to preload certificates; initialize uses it to
     * decide whether to register.
     */
    private final CertificateLoadListener _listener;
    private final AccountConfig _accountConfig;

    private CertificateFactory(final ComponentFactory componentFactory, final AccountConfig accountConfig) {
        _componentFactory = componentFactory;
        _accountConfig = accountConfig;
        // The trust store and listener exist only when certificate components are preloaded;
        // otherwise both stay null and the default-trust-store methods report it as unavailable.
        if(_componentFactory.isPreloadedComponentType(ComponentType.CERTIFICATE)) {
            _listener = new CertificateLoadListener();
            // Loading runs inside doPrivileged, so reading the CA certificates and replacing the
            // default socket factory are checked against this class's permissions rather than the
            // caller's.
            _trustKeyStore = AccessController.doPrivileged(new PrivilegedAction<KeyStore>() {
                @Override
                public KeyStore run() {
                    return loadTrustStore(accountConfig);
                }
            });
        } else {
            _listener = null;
            _trustKeyStore = null;
        }
    }

    /**
     * Must run after construction; it subscribes the listener to the CERTIFICATE type so that
     * later loads and unloads of certificate components update the trust store.
     */
    private CertificateFactory initialize() {
        if (_listener != null) {
            _componentFactory.addListener(_listener, ComponentType.CERTIFICATE);
        }
        return this;
    }

    public String getName() {
        return SERVICE_NAME;
    }

    public void stop() {
    }

    /**
     * Loads the default trust key store. logs an error if no key store found 
     * 
     * @return   null when no key store found 
     */
    @SuppressWarnings("squid:S2139")
    private static KeyStore loadTrustStore(AccountConfig accountConfig) {
        // Assigned before any later step, so a store that loaded but then failed during the size
        // log or the factory update is still returned; null comes back only when the CA load
        // itself failed.
        KeyStore trustKeyStore = null;
        try {
            if(LOG.isLoggable(Level.FINE)) {
                LOG.fine("Attempting to load cacerts...");
            }
            trustKeyStore = SecurityUtil.loadCaCerts();
            if(LOG.isLoggable(Level.FINE)) {
                LOG.fine("Loaded cacerts, found " + trustKeyStore.size() + " certificates.");
            }
            updateDefaultSSLSocketFactory(accountConfig, trustKeyStore);
        } catch (final NoSuchAlgorithmException e) {
            LOG.log(Level.SEVERE, "Unable to load trusted certificates, unable to find keystore implementation.", e);
        } catch (final CertificateException e) {
            LOG.log(Level.SEVERE, "Unable to load trusted certificates, invalid certificate was found.", e);
        } catch (final KeyStoreException e) {
            LOG.log(Level.SEVERE, "Unable to load trusted certificates, invalid keystore.", e);
        } catch (final KeyManagementException e) {
            LOG.log(Level.SEVERE, "Unable to set trust manager on SSL factory.", e);
        } catch (final Exception e) {
            LOG.log(Level.SEVERE, "Unable to setup SSL factory.", e);
        }
        return trustKeyStore;
    }

    /**
     * A static entry point to get the instance of the certificate factory
     * 
     * @param accountConfig
     */
    public static CertificateFactory getInstance(final AccountConfig accountConfig) {
        // Delegates to the account config's service lookup with the registry factory, whose create
        // builds and initializes an instance for that account.
        return (CertificateFactory)accountConfig.getService(REGISTRY_FACTORY);
    }

    /**
     * Returns the default trust key store, or null (with a log message) if it is not available, without raising
     * an exception.
     */
    public KeyStore getTrustStoreIfAvailable() {
        if(_trustKeyStore == null) {
            LogUtil.info(LOG, "default trust key store is not currently available");
        }
        return _trustKeyStore;
    }

    public KeyStore getTrustStore() {
        // Unlike getTrustStoreIfAvailable, a missing store is an error here and surfaces as
        // UnsupportedOperationException.
        if (_trustKeyStore == null)
            throw new UnsupportedOperationException("default trust key store is not currently available");
            
        return _trustKeyStore;
    }
    
    /**
     * Establishes SSL factory that will use the platform truststore as the trusted certificates
     * and no client private key.
     * @return The new SSL context/factory
     */
    public SSLContext createSSLContext() {
        return createSSLContext(null, null);
    }
    
    /**
     * Uses the client key component together with the default trust store; a null id gives a
     * context that only verifies servers.
     */
    public SSLContext createSSLContext(final String clientKeyComponentId, final String directory) {
        return createSSLContext(clientKeyComponentId, null, directory);
    }
        
    /**
     * Each non-null component id is resolved in the given directory and its certificate model
     * decoded; a component that cannot be found raises a RuntimeException naming the id.
     */
    public SSLContext createSSLContext(final String clientKeyComponentId, final String trustStoreComponentId, final String directory) {
        KeyStore trustStore = null;
        KeyStore clientKeyStore = null;
        char[] clientPassword = null;
        try {
            if (clientKeyComponentId != null ) {
                final Component clientKeyComponent = _componentFactory.getComponent(clientKeyComponentId, directory);
                if(clientKeyComponent == null) {
                    throw new RuntimeException("No component with id " + clientKeyComponentId);
                }
                final CertificateModel certModel = (CertificateModel)clientKeyComponent.getObject().getXmlData();
                clientKeyStore = loadPrivateKeyStore(certModel, _accountConfig);
                // The same decrypted password is handed to the key manager factory to recover the
                // private keys from this store.
                clientPassword = getDecryptedPassword(certModel, _accountConfig);
            }
    
            if (trustStoreComponentId != null ) {
                final Component trustStoreComponent = _componentFactory.getComponent(trustStoreComponentId, directory);
                if(trustStoreComponent == null) {
                    throw new RuntimeException("No component with id " + trustStoreComponentId);
                }
                final CertificateModel certModel = (CertificateModel)trustStoreComponent.getObject().getXmlData();
                // A trust component yields a fresh in-memory store holding only its own
                // certificates, without the platform CA certificates.
                trustStore = loadPublicKeyStore(trustStoreComponentId, certModel, _accountConfig);
            } else {
                // Without a trust component the shared default store is used, the same object the
                // listener mutates.
                trustStore = _trustKeyStore;
                
                // With no default store, a trust-only request falls back to the JVM default
                // context, while a request with a client key fails with
                // UnsupportedOperationException, which the catch blocks below do not wrap.
                if (trustStore == null) {
                    if (clientKeyStore != null)
                        throw new UnsupportedOperationException("default trust key store is not currently available");
                    return SSLContext.getDefault();
                }
            }
    
            return createSSLContext(trustStore,clientKeyStore,clientPassword);
        } catch (final GeneralSecurityException e) {
            throw new RuntimeException("Security error creating private key.", e);
        } catch (final IOException e) {
            throw new RuntimeException("IO error creating private key.", e);
        }
    }
    
    /**
     * The component is looked up in the given directory, and its model is opened with the stored
     * password, which is decrypted first if it is flagged as encrypted.
     */
    public KeyStore getPrivateKeyStore(final String componentId, final String directory) {
        final Component component = _componentFactory.getComponent(componentId, directory);
        try {
            return loadPrivateKeyStore((CertificateModel)component.getObject().getXmlData(), _accountConfig);
        } catch (final GeneralSecurityException e) {
            throw new RuntimeException("Security error creating private key.", e);
        } catch (final IOException e) {
            throw new RuntimeException("IO error creating private key.", e);
        }
    }
    
    /**
     * Returns the plain-text password, or null when the model stores none.
     */
    public String getPrivateKeyStorePassword(final String componentId, final String directory) {
        final Component component = _componentFactory.getComponent(componentId, directory);
        final CertificateModel certModel = (CertificateModel)component.getObject().getXmlData();
        return getDecryptedPasswordString(certModel, _accountConfig);
    }
    
    @SuppressWarnings("squid:S2070")
    public Certificate getPublicCertificate(final String componentId, final String directory) {
        final Component component = _componentFactory.getComponent(componentId, directory);
        final Collection<? extends Certificate> certs;
        try {
            certs = loadPublicCertificates((CertificateModel)component.getObject().getXmlData(), _accountConfig);
            if(certs.isEmpty()) {
                throw new RuntimeException("No certificates found in " + componentId);
            } else if(certs.size() > 1) {
                LOG.warning("Found more than one public certificate in " + componentId);
            }
            return certs.iterator().next();
        } catch (final GeneralSecurityException e) {
            throw new RuntimeException("Security error creating public key.", e);
        } catch (final IOException e) {
            throw new RuntimeException("IO error creating private key.", e);
        }
    }
    
    /**
     * Private models are opened as key stores and contribute only the certificate of the first
     * alias the store enumerates. Public models are Base64-decoded and parsed as X.509, which may
     * yield several certificates, and any other type raises a RuntimeException.
     */
    private static Collection<? extends Certificate> loadPublicCertificates(final CertificateModel model, final AccountConfig accountConfig) throws GeneralSecurityException, IOException {
        if(model.getType() == Type.PRIVATE) {
            final KeyStore store = loadPrivateKeyStore(model, accountConfig);
            final Enumeration<String> aliases = store.aliases();
            final String alias = aliases.nextElement();
            return Collections.singletonList(store.getCertificate(alias));
        } else if(model.getType() == Type.PUBLIC) {
            final java.security.cert.CertificateFactory factory = java.security.cert.CertificateFactory.getInstance("X.509");
            final byte[] bytes = Base64Util.decodeToBytes(model.getCertificateData());
            return factory.generateCertificates(new ByteArrayInputStream(bytes));
        } else {
            throw new RuntimeException("Unable to load public certificate, invalid type: " + model.getType());
        }
    }
    
    /**
     * Writes the certificates under componentId_0, componentId_1 and so on, overwriting the
     * entries of an earlier load, then deletes the higher indexes left from it. Example: a
     * component that held three certificates and now holds two gets id_0 and id_1 written, id_2
     * deleted, and the scan stops at the absent id_3.
     */
    private static void loadPublicCertificates(final String componentId, final CertificateModel certModel, final KeyStore keystore, final AccountConfig accountConfig) throws GeneralSecurityException, IOException {
        int idx = 0;
        for(Certificate cert : CertificateFactory.loadPublicCertificates(certModel, accountConfig)) {
            try {
                // The index advances even when adding one certificate fails, so pruning always
                // starts at the number of certificates read.
                keystore.setCertificateEntry(createCertAlias(componentId, (idx++)), cert);
            } catch (final GeneralSecurityException e) {
                LOG.log(Level.SEVERE, "Unable to add certificate to trust manager, unknown error.", e);
            }
        }
        try {
            removeFromTrustManager(keystore, componentId, idx);
            if(LOG.isLoggable(Level.FINE)) {
                LOG.fine("Removed old aliases for certificate " + componentId + " from trust manager");
            }
        } catch (final KeyStoreException e) {
            //If we can't remove the others, don't bother propagating the exception...
            LOG.log(Level.WARNING, "Unable to remove old aliases for certificate " + componentId + " from trust manager", e);
        }
        if(LOG.isLoggable(Level.FINE)) {
            LOG.fine("Loaded certificate(s) from component " + componentId);
        }
    }
    
    public static KeyStore loadPrivateKeyStore(final CertificateModel model, final AccountConfig accountConfig) throws GeneralSecurityException, IOException {
        return CertificateModelUtil.loadPrivateKeyStore(model, getDecryptedPasswordString(model, accountConfig));
    }
    
    public static KeyStore loadPublicKeyStore(final String trustStoreComponentId, final CertificateModel model, final AccountConfig accountConfig) throws GeneralSecurityException, IOException {
        // load(null, null) initializes an empty in-memory JKS store; a KeyStore must be loaded
        // before entries can be set on it.
        final KeyStore trustStore = KeyStore.getInstance("JKS");
        trustStore.load(null, null);
        loadPublicCertificates(trustStoreComponentId, model, trustStore, accountConfig);
        return trustStore;
    }
    
    public static SSLContext createSSLContext(final KeyStore trustStore) throws GeneralSecurityException {
        return createSSLContext(trustStore,null,null);
    }
    
    /**
     * Trust managers always come from the given store, and key managers only when a client key
     * store is given, so without one the context offers no client certificate. A null trust store
     * makes the TrustManagerFactory fall back to the JVM's default trust material.
     */
    public static SSLContext createSSLContext(final KeyStore trustStore, final KeyStore clientKeyStore, final char[] clientPassword) throws GeneralSecurityException {
        final TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trustStore);

        KeyManager[] keyManagers = null;
        if (clientKeyStore != null)
        {
            final KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(clientKeyStore, clientPassword);
            keyManagers = kmf.getKeyManagers();            
        }
        
        final SSLContext context = SSLContext.getInstance("TLS");
        // A null SecureRandom lets the provider pick its default randomness source.
        context.init(keyManagers, tmf.getTrustManagers(), null);
        return context;
    }
    
    /**
     * Returns null when no password is stored. Otherwise the account's crypto context decrypts it
     * only if the model marks it as encrypted, and an unmarked value is returned as is.
     */
    public static String getDecryptedPasswordString(final CertificateModel certModel, final AccountConfig accountConfig) {
        final String rawPassword = certModel.getPassword();
        if (rawPassword == null)
            return null;
        
        return certModel.isPwEncrypted() ? accountConfig.getCryptoContext().decrypt(rawPassword) : rawPassword;
    }
    
    public static char[] getDecryptedPassword(final CertificateModel certModel, final AccountConfig accountConfig) {
    	final String password = getDecryptedPasswordString(certModel,accountConfig);
        return password != null ? password.toCharArray() : null;
    }

    @SuppressWarnings("StringBufferReplaceableByString")
	private static String createCertAlias(final String componentId, final int idx) {
    	final StringBuilder sb = new StringBuilder();
    	sb.append(componentId);
    	sb.append("_");
    	sb.append(idx);
        return sb.toString();
    }

    /**
     * Deletes the consecutive aliases compId_idx, compId_idx+1 and so on until the first index
     * missing from the store. Starting at 0 clears all of a component's certificates, while
     * starting at the new count clears only leftovers. A failed delete is logged and the scan
     * moves on to the next index.
     */
    private static void removeFromTrustManager(final KeyStore keystore, final String compId, final int idx) throws KeyStoreException {
        int id = idx;
        while(true) {
            final String alias = createCertAlias(compId, (id++));
            if(keystore.containsAlias(alias)) {
                try {
                    keystore.deleteEntry(alias);
                } catch(final GeneralSecurityException e) {
                    LOG.log(Level.WARNING, "Unable to remove alias " + alias + " from trust manager.", e);
                }
            } else {
                break; //Have removed all the aliases
            }
        }
    }

    /**
     * Updates the default SSL factory to be the factory we created using the given trust store.  This is only
     * done for single tenant containers.
     *
     * @param trustStore The trust store we loaded, not null!
     */
    public static void updateDefaultSSLSocketFactory(final AccountConfig accountConfig, final KeyStore trustStore) {
        // HttpsURLConnection's default factory is shared by the whole JVM, so it is replaced from
        // this trust store only in an effectively single-tenant container; on failure the error is
        // logged and the previous default stays in place.
        if (accountConfig.getContainerConfig().isEffectivelySingleTenant()) {
            try {
                HttpsURLConnection.setDefaultSSLSocketFactory(createSSLContext(trustStore).getSocketFactory());
            } catch (final GeneralSecurityException e) {
                LOG.log(Level.WARNING, "Unable to create SSL context with the given truststore.", e);
            }
        }
    }

    /**
     * Keeps the shared trust store in step with certificate component events; both callbacks
     * return at once when the store failed to load.
     */
    private class CertificateLoadListener implements LoadListener {
    
        public void componentLoaded(final LoadedComponentMetaInfo compMetaInfo) {
            if(_trustKeyStore == null) {
                return;
            }
            final String compId = compMetaInfo.getComponentId();
            final Component comp = compMetaInfo.getComponent();
            if(LOG.isLoggable(Level.FINE)) {
                LOG.fine("Attempting to load certificate(s) from component " + compId + " (in " + compMetaInfo.getDirectory() + ")");
            }
            //Synchronize on the trust store while it is being modified
            synchronized (_trustKeyStore) {
                final CertificateModel certModel = (CertificateModel)comp.getObject().getXmlData();
                try {
                    // Updates take effect by re-adding on every load: the new certificates
                    // overwrite the aliases by index, and any surplus from the previous version is
                    // pruned.
                    loadPublicCertificates(compId, certModel, _trustKeyStore, _accountConfig);
                    updateDefaultSSLSocketFactory(_accountConfig, _trustKeyStore);
                } catch (final GeneralSecurityException e) {
                    LOG.log(Level.SEVERE, "Unable to load certificates from component " + compId + ", unknown error.", e);
                } catch (final IOException e) {
                    LOG.log(Level.SEVERE, "Unable to load certificates from component " + compId + ", error reading certificate.", e);
                }
            }
        }
    
        public void componentUnloaded(final UnloadedComponentMetaInfo compMetaInfo) {
            if(_trustKeyStore == null) {
                return;
            }
            final String compId = compMetaInfo.getComponentId();
            //Only unload the credential if we're not going to reload it.
            if(!compMetaInfo.isPermanent()) {
                if(LOG.isLoggable(Level.FINE)) {
                    LOG.fine("Not removing certificate id " + compId + " (in " + compMetaInfo.getDirectory() + ") because it is only being refreshed.");
                }
                // On a refresh the entries stay in place for the next load to overwrite and prune
                // by index.
                return;
            }
            if(LOG.isLoggable(Level.FINE)) {
                LOG.fine("Attempting to remove certificate id " + compId + " (in " + compMetaInfo.getDirectory() + ")");
            }
            synchronized (_trustKeyStore) {
                try {
                    // Starting at index 0 removes every alias of the component up to the first
                    // gap.
                    removeFromTrustManager(_trustKeyStore, compId, 0);
                    updateDefaultSSLSocketFactory(_accountConfig, _trustKeyStore);
                } catch (KeyStoreException e) {
                    LOG.log(Level.WARNING, "Unable to remove certificate(s) for component " + compId + " from trust manager.", e);
                }
                if(LOG.isLoggable(Level.FINE)) {
                    LOG.fine("Unloaded certificate(s) for component " + compId);
                }
            }
        }
    
    }

}
