package com.elsatia.component;

import com.elsatia.container.config.AccountConfig;
import com.elsatia.container.config.ContainerConfig;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

/**
 * Test fixtures: accounts in a temporary directory and component files written into them.
 */
public final class TestAccounts {

    private TestAccounts() {
    }

    /**
     * A new account, with a unique id, of a new container.
     */
    public static AccountConfig newAccount(File root) {
        return newAccount(new ContainerConfig(), root);
    }

    /**
     * A new account, with a unique id, of the given container.
     */
    public static AccountConfig newAccount(ContainerConfig container, File root) {
        String id = "acc-" + UUID.randomUUID();
        return new AccountConfig(container, id, new File(root, id));
    }

    /**
     * Writes <code>&lt;account&gt;/&lt;directory&gt;/&lt;id&gt;.xml</code> as a component of the
     * given type whose Object holds the given XML (may be empty).
     */
    public static File writeComponent(AccountConfig account, String directory, String id, String type, String name,
            String objectXml) throws IOException {
        File file = new File(account.toComponentDirectoryFile(directory), id + ".xml");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), componentXml(id, type, name, objectXml).getBytes(StandardCharsets.UTF_8));
        return file;
    }

    public static String componentXml(String id, String type, String name, String objectXml) {
        return "<Component id=\"" + id + "\" type=\"" + type + "\" name=\"" + name + "\" version=\"1\">\n"
                + "  <Object>" + objectXml + "</Object>\n</Component>\n";
    }
}
