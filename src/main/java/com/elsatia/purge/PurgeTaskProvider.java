package com.elsatia.purge;

import com.elsatia.container.config.ContainerConfig;

import java.util.Collections;
import java.util.List;

/**
 * Supplies the purge tasks of one part of the container.
 */
public interface PurgeTaskProvider {

    PurgeTasks getPurgeTasks(ContainerConfig containerConfig) throws Exception;

    /**
     * The tasks a provider supplies: container-wide tasks, tasks run for each account, and tasks
     * run before and after them (null for none). Only the account tasks are read back here; the
     * providers of this library supply no other kind.
     */
    class PurgeTasks {
        private final List<AccountPurgeTask> _accountTasks;

        public PurgeTasks(List<Runnable> containerTasks, List<AccountPurgeTask> accountTasks, List<Runnable> beforeTasks,
                List<Runnable> afterTasks) {
            _accountTasks = accountTasks != null ? accountTasks : Collections.<AccountPurgeTask>emptyList();
        }

        public List<AccountPurgeTask> getAccountTasks() {
            return _accountTasks;
        }
    }
}
