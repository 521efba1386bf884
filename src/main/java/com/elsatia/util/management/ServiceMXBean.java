package com.elsatia.util.management;

/**
 * Marks a service whose management interface is an MXBean: the registry also registers it with
 * the platform MBeanServer.
 */
public interface ServiceMXBean {
}
