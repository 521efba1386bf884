/*
 * Holds a process id, whether it was attached, and its account;
 * ProcessAttachmentManager.getProcessInfo fills it.
 */
package com.elsatia.component;

import com.elsatia.container.config.AccountConfig;

public final class ProcessMetaInfo
{
    private String _processId;
    private boolean _attached;
    private AccountConfig _accountConfig;

    public ProcessMetaInfo(String processId, boolean processAttached, AccountConfig accountConfig)
    {
        _processId = processId;
        // The flag is a snapshot taken at construction and does not follow later attach or detach
        // calls.
        _attached = processAttached;
        _accountConfig = accountConfig;
    }

    public String getProcessId() {
        return _processId;
    }

    public boolean isAttached() {
        return _attached;
    }

    public AccountConfig getAccountConfig() {
        return _accountConfig;
    }
}
