package com.elsatia.component;

import com.elsatia.container.config.AccountConfig;

import java.util.Collection;

public interface RefreshListener
{

    /**
     * Receives the added and removed entries for the given component type within this account.
     */
    void componentsRefreshed(AccountConfig config, Collection<String> added, Collection<String> removed, String type);
}
