package com.elsatia.util.management;

import java.lang.management.ManagementFactory;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.JMException;
import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 * The services of one account, by name. A service that is a {@link ServiceMXBean} is also
 * registered with the platform MBeanServer as
 * <code>com.elsatia:type=&lt;service name&gt;,account=&lt;account id&gt;</code>.
 */
public class ServiceRegistry {
    private static final Logger LOG = Logger.getLogger(ServiceRegistry.class.getName());

    /**
     * Creates a service on its first use.
     */
    public interface Factory {
        String getServiceName();

        Service create(Object context);
    }

    private final Map<String, Service> _services = new ConcurrentHashMap<>();
    private final String _accountId;

    public ServiceRegistry(String accountId) {
        _accountId = accountId;
    }

    /**
     * Registers the service under its name, replacing (and unregistering from JMX) one of the same
     * name.
     */
    public void register(Service service) {
        _services.put(service.getName(), service);
        if (service instanceof ServiceMXBean) {
            try {
                MBeanServer server = ManagementFactory.getPlatformMBeanServer();
                ObjectName name = getObjectName(service.getName());
                if (server.isRegistered(name)) {
                    server.unregisterMBean(name);
                }
                server.registerMBean(service, name);
            } catch (JMException e) {
                LOG.log(Level.WARNING, "Unable to register " + service.getName() + " with JMX", e);
            }
        }
    }

    public Service getService(String name) {
        return _services.get(name);
    }

    /**
     * The service of the factory's name, created with the given context and registered on first
     * use; it is created once even when asked for from several threads.
     */
    public synchronized Service getService(Factory factory, Object context) {
        Service service = _services.get(factory.getServiceName());
        if (service == null) {
            service = factory.create(context);
            register(service);
        }
        return service;
    }

    /**
     * The JMX name of this account's service of the given name.
     */
    public ObjectName getObjectName(String serviceName) throws JMException {
        return new ObjectName("com.elsatia:type=" + serviceName + ",account=" + ObjectName.quote(_accountId));
    }
}
