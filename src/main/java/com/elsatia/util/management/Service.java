package com.elsatia.util.management;

/**
 * A named service registered with an account's {@link ServiceRegistry}.
 */
public interface Service {

    String getName();

    void stop();
}
