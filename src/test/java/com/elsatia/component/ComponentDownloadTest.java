/*
 * Tests downloading component XML from a local stub platform server into account files. setUp
 * serves a temporary "platform" directory through PlatformServer and points the container at the
 * server's base URL. It then creates an account and registers the account services the download
 * runs with, and tearDown stops the server after each test. serve writes a component where the
 * server looks it up and returns the bytes, so each test can compare the downloaded file byte for
 * byte.
 */
package com.elsatia.component;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elsatia.container.config.AccountConfig;
import com.elsatia.container.config.ContainerConfig;
import com.elsatia.stub.PlatformServer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ComponentDownloadTest {

    @TempDir
    File root;

    private PlatformServer server;
    private AccountConfig account;
    private File platform;

    @BeforeEach
    void setUp() throws IOException {
        platform = new File(root, "platform");
        platform.mkdirs();
        // The base URL is read back from the started server rather than built from the 0 passed
        // in.
        server = new PlatformServer(platform, 0).start();
        ContainerConfig container = new ContainerConfig();
        container.setPlatformUrl(server.getBaseUrl());
        account = TestAccounts.newAccount(container, new File(root, "accounts"));
        new ComponentFactory(account).registerInstance();
        new ProcessAttachmentManager(account).registerInstance();
        new CustomLibraryManager(account).registerInstance();
        CertificateFactory.getInstance(account);
        ScriptCachingLoadListener.create(account);
    }

    @AfterEach
    void tearDown() {
        server.stop();
    }

    private byte[] serve(String id, int version) throws IOException {
        // This layout mirrors the request path asserted below,
        // /account/<accountId>/component/<id>/<version>.
        File file = new File(platform, "account/" + account.getAccountId() + "/component/" + id + "/" + version);
        file.getParentFile().mkdirs();
        byte[] xml = TestAccounts.componentXml(id, "process", "P " + version, "").getBytes(StandardCharsets.UTF_8);
        Files.write(file.toPath(), xml);
        return xml;
    }

    @Test
    void downloadsComponentWithEncodedIdAndToken() throws Exception {
        // The space in the id checks encoding: the request path carries "my%20comp", while the
        // saved file keeps the plain "my comp.xml".
        byte[] xml = serve("my comp", 3);
        File target = ComponentUtil.toComponentFile(account.getComponentDirectory(), "my comp", account);

        ComponentUtil.downloadComponent("my comp", 3, target, account, "jwt-1");

        assertArrayEquals(xml, Files.readAllBytes(target.toPath()));
        assertEquals("/account/" + account.getAccountId() + "/component/my%20comp/3", server.getLastRequestPath());
        assertEquals("jwt-1", server.getLastRequestHeader("X-Auth-Component"));
        // Only the target file is left in its directory, so the download leaves no extra files
        // beside it.
        assertArrayEquals(new String[] {"my comp.xml"}, target.getParentFile().list());
    }

    @Test
    void nullVersionForbiddenAndFailedDownloads() throws Exception {
        byte[] xml = serve("c1", 0);
        File target = new File(root, "out/c1.xml");
        // A null version requests version 0 (the path ends in /c1/0), and without a token no
        // X-Auth-Component header is sent.
        ComponentUtil.downloadComponent("c1", null, target, account);
        assertArrayEquals(xml, Files.readAllBytes(target.toPath()));
        assertTrue(server.getLastRequestPath().endsWith("/component/c1/0"));
        assertNull(server.getLastRequestHeader("X-Auth-Component"));

        // A directory stands where the c2/1 file would be; the download returns without throwing
        // and writes no target file.
        new File(platform, "account/" + account.getAccountId() + "/component/c2/1").mkdirs();
        File forbidden = new File(root, "out/c2.xml");
        ComponentUtil.downloadComponent("c2", 1, forbidden, account);
        assertFalse(forbidden.exists());

        // Version 7 was never served, so the call throws with a 404 "Not found" message, and the
        // earlier c1.xml keeps its bytes with no stray files beside it.
        Exception e = assertThrows(Exception.class, () -> ComponentUtil.downloadComponent("c1", 7, target, account));
        assertTrue(e.getMessage().contains("404"), e.getMessage());
        assertTrue(e.getMessage().contains("Not found: /account/"), e.getMessage());
        assertArrayEquals(xml, Files.readAllBytes(target.toPath()));
        assertArrayEquals(new String[] {"c1.xml"}, target.getParentFile().list());
    }
}
