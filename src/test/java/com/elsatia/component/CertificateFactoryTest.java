/*
 * Tests CertificateFactory against certificate components written into a temporary account
 * directory. Before all tests, keytool creates two EC key pairs in PKCS12 files. The bytes of the
 * first file feed the private-component XML, and the certificates of both feed the
 * public-component XML. Each test registers the account's services and writes components through
 * TestAccounts. It then loads them with ComponentFactory and checks the trust store aliases, the
 * key material, or a real TLS handshake over loopback. handshake runs the server side on its own
 * thread and reports whether the client read the server's single byte.
 */
package com.elsatia.component;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elsatia.container.config.AccountConfig;
import com.elsatia.container.config.ContainerConfig;
import com.elsatia.model.certificate.CertificateModel;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CertificateFactoryTest {
    private static final String PW = "s3cret";
    private static final String DIR = "component";

    /**
     * keys is static so that makeKeys can write both key stores once for all tests, while root is
     * per test, so each test's account starts with no components.
     */
    @TempDir
    static Path keys;
    @TempDir
    Path root;

    private static KeyStore storeA;
    private static String p12A;
    private static Certificate certA;
    private static Certificate certB;

    @BeforeAll
    static void makeKeys() throws Exception {
        // Only the bytes of "a" are kept, as Base64 for priv; both stores are then reopened from
        // their files to get each certificate under its alias.
        byte[] a = keytool("a");
        p12A = Base64.getEncoder().encodeToString(a);
        storeA = KeyStore.getInstance(keys.resolve("a.p12").toFile(), PW.toCharArray());
        certA = storeA.getCertificate("a");
        keytool("b");
        certB = KeyStore.getInstance(keys.resolve("b.p12").toFile(), PW.toCharArray()).getCertificate("b");
    }

    private static byte[] keytool(String name) throws Exception {
        Path file = keys.resolve(name + ".p12");
        Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", name, "-keyalg", "EC", "-groupname", "secp256r1", "-dname", "CN=" + name,
                "-ext", "SAN=ip:127.0.0.1", "-validity", "2", "-storetype", "PKCS12", "-keystore", file.toString(),
                "-storepass", PW, "-keypass", PW).redirectErrorStream(true).start();
        // Output is read before waitFor so the process cannot block on a full pipe, and it becomes
        // the assertion message when keytool exits with a nonzero code.
        String out = new String(p.getInputStream().readAllBytes());
        assertEquals(0, p.waitFor(), out);
        return Files.readAllBytes(file);
    }

    /**
     * The DER encodings of all given certificates are joined into one Base64 blob, so one public
     * component can carry several certificates; the tests expect them as aliases id_0, id_1 in the
     * order passed.
     */
    private static String pub(Certificate... certs) throws Exception {
        ByteArrayOutputStream der = new ByteArrayOutputStream();
        for (Certificate cert : certs) {
            der.write(cert.getEncoded());
        }
        return "<Certificate pwEncrypted=\"false\"><Type>PUBLIC</Type><CertificateData>"
                + Base64.getEncoder().encodeToString(der.toByteArray()) + "</CertificateData></Certificate>";
    }

    /**
     * The whole PKCS12 file of "a" is embedded; encrypted only sets the pwEncrypted attribute,
     * while the password text is written exactly as passed.
     */
    private static String priv(String password, boolean encrypted) {
        return "<Certificate pwEncrypted=\"" + encrypted + "\"><Type>PRIVATE</Type><CertificateData>" + p12A
                + "</CertificateData><Password>" + password + "</Password></Certificate>";
    }

    private static void write(AccountConfig account, String id, String certificateXml) throws IOException {
        TestAccounts.writeComponent(account, DIR, id, "certificate", id, certificateXml);
    }

    /**
     * Registers the other per-account services first, then gets the CertificateFactory and creates
     * the load listener for the account.
     */
    private static CertificateFactory services(AccountConfig account) {
        new ComponentFactory(account).registerInstance();
        new ProcessAttachmentManager(account).registerInstance();
        new CustomLibraryManager(account).registerInstance();
        CertificateFactory certs = CertificateFactory.getInstance(account);
        ScriptCachingLoadListener.create(account);
        return certs;
    }

    private static Set<String> aliases(KeyStore store) throws Exception {
        return new TreeSet<>(Collections.list(store.aliases()));
    }

    /**
     * Reads the JVM's CA file directly, as the baseline the account trust store is compared
     * against.
     */
    private static KeyStore cacerts() throws Exception {
        File file = Path.of(System.getProperty("java.home"), "lib", "security", "cacerts").toFile();
        return KeyStore.getInstance(file, "changeit".toCharArray());
    }

    private static SSLContext serverA() throws Exception {
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(storeA, PW.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    /**
     * Binds an ephemeral port on loopback with a backlog of 1. The 5 s accept and read timeouts
     * keep a failed handshake from hanging the test. An IOException on either side makes the
     * result false. The join in finally waits for the server thread before the server socket
     * closes.
     */
    private static boolean handshake(SSLContext server, boolean needClientAuth, SSLSocketFactory client)
            throws Exception {
        try (SSLServerSocket ss = (SSLServerSocket) server.getServerSocketFactory()
                .createServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            ss.setNeedClientAuth(needClientAuth);
            ss.setSoTimeout(5000);
            Thread thread = new Thread(() -> {
                try (SSLSocket s = (SSLSocket) ss.accept()) {
                    s.getOutputStream().write(1);
                    s.getOutputStream().flush();
                } catch (IOException e) {
                    // the handshake failed
                }
            });
            thread.start();
            try (SSLSocket s = (SSLSocket) client.createSocket("127.0.0.1", ss.getLocalPort())) {
                s.setSoTimeout(5000);
                return s.getInputStream().read() == 1;
            } catch (IOException e) {
                return false;
            } finally {
                thread.join();
            }
        }
    }

    @Test
    void trustStoreFollowsCertificateComponents() throws Exception {
        AccountConfig account = TestAccounts.newAccount(root.toFile());
        CertificateFactory certs = services(account);
        assertSame(certs, CertificateFactory.getInstance(account));
        KeyStore trust = certs.getTrustStore();
        // With no certificate components, the trust store holds exactly the CA aliases.
        assertEquals(aliases(cacerts()), aliases(trust));

        write(account, "pub", pub(certA, certB));
        ComponentFactory factory = ComponentFactory.getInstance(account);
        factory.addFactory(DIR);
        // Aliases are the component id plus the certificate's index within that component.
        assertEquals(certA, trust.getCertificate("pub_0"));
        assertEquals(certB, trust.getCertificate("pub_1"));

        factory.deleteComponents(List.of("pub"), DIR);
        // Deleting the component is expected to remove its aliases again, leaving only the CA
        // aliases.
        assertEquals(aliases(cacerts()), aliases(trust));
    }

    @Test
    void reloadDropsLeftoverAliasesAndRefreshKeepsCertificates() throws Exception {
        AccountConfig account = TestAccounts.newAccount(root.toFile());
        KeyStore trust = services(account).getTrustStore();
        write(account, "pub", pub(certA, certB));
        ComponentFactory factory = ComponentFactory.getInstance(account);
        factory.addFactory(DIR);

        write(account, "pub", pub(certB));
        // After a refresh with one certificate, pub_0 now holds B and the former pub_1 is gone.
        factory.refreshComponents(List.of("pub"), DIR);
        assertEquals(certB, trust.getCertificate("pub_0"));
        assertFalse(trust.containsAlias("pub_1"));

        // Certificate data that is not a valid certificate is expected to leave the previously
        // loaded certificate in place.
        write(account, "pub", "<Certificate><Type>PUBLIC</Type><CertificateData>AAAA</CertificateData></Certificate>");
        factory.refreshComponents(List.of("pub"), DIR);
        assertEquals(certB, trust.getCertificate("pub_0"));
    }

    @Test
    void onlySingleTenantContainerRebuildsDefaultSocketFactory() throws Exception {
        SSLSocketFactory original = HttpsURLConnection.getDefaultSSLSocketFactory();
        try {
            AccountConfig shared = TestAccounts.newAccount(root.toFile());
            services(shared);
            write(shared, "pub", pub(certA));
            ComponentFactory.getInstance(shared).addFactory(DIR);
            // An account whose container is not single tenant must leave the JVM-wide default
            // factory untouched.
            assertSame(original, HttpsURLConnection.getDefaultSSLSocketFactory());

            ContainerConfig container = new ContainerConfig();
            container.setEffectivelySingleTenant(true);
            AccountConfig account = TestAccounts.newAccount(container, root.toFile());
            services(account);
            // Before the component exists, the default client factory does not trust the
            // self-signed certificate of "a".
            assertFalse(handshake(serverA(), false, HttpsURLConnection.getDefaultSSLSocketFactory()));
            write(account, "pub", pub(certA));
            ComponentFactory factory = ComponentFactory.getInstance(account);
            factory.addFactory(DIR);
            assertTrue(handshake(serverA(), false, HttpsURLConnection.getDefaultSSLSocketFactory()));
            factory.deleteComponents(List.of("pub"), DIR);
            assertFalse(handshake(serverA(), false, HttpsURLConnection.getDefaultSSLSocketFactory()));
        } finally {
            // The default factory is JVM-wide state, so it is restored even when an assertion
            // fails.
            HttpsURLConnection.setDefaultSSLSocketFactory(original);
        }
    }

    @Test
    void sslContextsFromCertificateComponents() throws Exception {
        AccountConfig account = TestAccounts.newAccount(root.toFile());
        CertificateFactory certs = services(account);
        write(account, "priv", priv(PW, false));
        write(account, "pub", pub(certA));
        ComponentFactory.getInstance(account).addFactory(DIR);

        // Server context: key from "priv", trust from "pub". The no-argument client context trusts
        // the account store, and the keyed client context also presents "a" when the server
        // requires client authentication.
        SSLContext server = certs.createSSLContext("priv", "pub", DIR);
        assertEquals("TLS", server.getProtocol());
        assertTrue(handshake(server, false, certs.createSSLContext().getSocketFactory()));
        assertTrue(handshake(server, true, certs.createSSLContext("priv", DIR).getSocketFactory()));
    }

    @Test
    void clientKeyAndTrustComponentsDecideHandshakeAndUnknownIdsThrow() throws Exception {
        AccountConfig account = TestAccounts.newAccount(root.toFile());
        CertificateFactory certs = services(account);
        write(account, "priv", priv(PW, false));
        write(account, "pub", pub(certA));
        write(account, "other", pub(certB));
        ComponentFactory.getInstance(account).addFactory(DIR);

        SSLContext server = certs.createSSLContext("priv", "pub", DIR);
        // A client without a key fails when authentication is required, and a client trusting only
        // B rejects the server's certificate A.
        assertFalse(handshake(server, true, certs.createSSLContext().getSocketFactory()));
        assertFalse(handshake(server, false, certs.createSSLContext("priv", "other", DIR).getSocketFactory()));
        assertThrows(RuntimeException.class, () -> certs.createSSLContext("nope", DIR));
        assertThrows(RuntimeException.class, () -> certs.createSSLContext("priv", "nope", DIR));
    }

    @Test
    void withoutPreloadedCertificatesThereIsNoTrustStore() throws Exception {
        AccountConfig account = TestAccounts.newAccount(root.toFile());
        // With a primary-component-only cache policy, the test expects no trust store, the JVM
        // default SSLContext, and keyed contexts to be unsupported.
        new ComponentFactory(account, new ComponentFactory.CachePolicy() {
            @Override
            public boolean loadPrimaryComponentOnly() {
                return true;
            }
        }).registerInstance();
        write(account, "priv", priv(PW, false));
        CertificateFactory certs = CertificateFactory.getInstance(account);

        assertNull(certs.getTrustStoreIfAvailable());
        assertSame(SSLContext.getDefault(), certs.createSSLContext());
        assertThrows(UnsupportedOperationException.class, () -> certs.createSSLContext("priv", DIR));
    }

    @Test
    void keyMaterialFromCertificateComponents() throws Exception {
        AccountConfig account = TestAccounts.newAccount(root.toFile());
        CertificateFactory certs = services(account);
        write(account, "priv", priv(PW, false));
        write(account, "pub", pub(certA, certB));

        // addFactory is not called here, yet the components are expected to be found by id on
        // request.
        KeyStore keyStore = certs.getPrivateKeyStore("priv", DIR);
        assertEquals(certA, keyStore.getCertificate("a"));
        assertEquals(storeA.getKey("a", PW.toCharArray()), keyStore.getKey("a", PW.toCharArray()));
        assertEquals(PW, certs.getPrivateKeyStorePassword("priv", DIR));
        assertEquals(certA, certs.getPublicCertificate("priv", DIR));
        assertEquals(certA, certs.getPublicCertificate("pub", DIR));

        Object model = ComponentFactory.getInstance(account).getComponent("pub", DIR).getObject().getXmlData();
        // loadPublicKeyStore names aliases from the given prefix "t", not from the component id.
        KeyStore loaded = CertificateFactory.loadPublicKeyStore("t", (CertificateModel) model, account);
        assertEquals(Set.of("t_0", "t_1"), aliases(loaded));
        assertEquals(certB, loaded.getCertificate("t_1"));
    }

    @Test
    void encryptedPasswordIsDecryptedWithTheAccountKey() throws Exception {
        AccountConfig account = TestAccounts.newAccount(root.toFile());
        CertificateFactory certs = services(account);
        // Only a component marked pwEncrypted true is expected to have its password decrypted with
        // the account's crypto context; "marked" returns the ciphertext unchanged.
        String encrypted = account.getCryptoContext().encrypt(PW);
        write(account, "privEnc", priv(encrypted, true));
        write(account, "marked", priv(encrypted, false));

        assertEquals(PW, certs.getPrivateKeyStorePassword("privEnc", DIR));
        assertEquals(certA, certs.getPrivateKeyStore("privEnc", DIR).getCertificate("a"));
        assertEquals(encrypted, certs.getPrivateKeyStorePassword("marked", DIR));
    }
}
