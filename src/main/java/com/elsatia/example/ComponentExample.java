/*
 * Builds a ContainerConfig with default settings and one AccountConfig whose id is the last
 * element of the directory path. It registers the account's services, adds the relative component
 * directory to the factory and lists the ids found there. Each component is then fetched and
 * analysed before its type, name, references and properties are printed.
 */
package com.elsatia.example;

import com.elsatia.component.CertificateFactory;
import com.elsatia.component.ComponentFactory;
import com.elsatia.component.CustomLibraryManager;
import com.elsatia.component.ProcessAttachmentManager;
import com.elsatia.component.ScriptCachingLoadListener;
import com.elsatia.component.util.ComponentParsingUtil;
import com.elsatia.container.config.AccountConfig;
import com.elsatia.container.config.ContainerConfig;
import com.elsatia.model.platform.Component;

import java.io.File;
import java.util.List;

/**
 * Does the container's part for one account directory given on the command line: registers the
 * account's services as the container does, then prints each component of the account's
 * component directory with the references derived from its XML.
 */
public final class ComponentExample {

    private ComponentExample() {
    }

    public static void main(String[] args) {
        // With no argument the current directory is used. Example: the argument /data/acct1 gives
        // account id "acct1".
        File accountDirectory = new File(args.length > 0 ? args[0] : ".").getAbsoluteFile();
        ContainerConfig container = new ContainerConfig();
        AccountConfig account = new AccountConfig(container, accountDirectory.getName(), accountDirectory);

        // The factory is kept in a variable because the search and lookups below go through it.
        ComponentFactory factory = new ComponentFactory(account).registerInstance();
        new ProcessAttachmentManager(account).registerInstance();
        new CustomLibraryManager(account).registerInstance();
        CertificateFactory.getInstance(account);
        ScriptCachingLoadListener.create(account);

        String directory = account.getComponentDirectory();
        factory.addFactory(directory);
        List<String> ids = factory.searchComponents(null, null, null, directory);
        // A null comparator sorts the ids in natural String order, so the output order does not
        // depend on the search.
        ids.sort(null);
        for (String id : ids) {
            Component component = factory.getComponent(id, directory);
            // Runs before the loops below, so the references and properties printed are the ones
            // derived from the component's XML.
            ComponentParsingUtil.analyzeComponent(component, true, true);
            System.out.printf("%s  type=%s  name=%s%n", id, component.getType(), component.getName());
            // safeGetReferences returns an empty holder when the component has none, so this loop
            // prints nothing instead of failing on null.
            for (Component.References.Ref ref : component.safeGetReferences().getRefs()) {
                System.out.printf("    ref %s -> %s%n", ref.getRefId(), ref.getCompId());
            }
            for (Component.Properties.Property property : component.safeGetProperties().getProperties()) {
                System.out.printf("    property %s = %s%n", property.getName(), property.getValue());
            }
        }
    }
}
