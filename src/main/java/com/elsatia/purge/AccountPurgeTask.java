package com.elsatia.purge;

import com.elsatia.container.config.AccountConfig;

/**
 * A purge task run once for each account.
 */
public interface AccountPurgeTask {

    void purge(PurgeLimits limits, AccountConfig accountConfig, PurgeContext purgeContext);
}
