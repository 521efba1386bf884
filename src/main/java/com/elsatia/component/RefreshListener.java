package com.elsatia.component;

import com.elsatia.container.config.AccountConfig;

import java.util.Collection;

public interface RefreshListener
{

    /**
     * Receives the updated and removed component ids for the given directory within this account.
     */
    void componentsRefreshed(AccountConfig config, Collection<String> updated, Collection<String> removed, String directory);
}
