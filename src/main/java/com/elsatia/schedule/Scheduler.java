package com.elsatia.schedule;

import com.elsatia.container.config.ContainerConfig;
import com.elsatia.util.LogUtil;

import java.time.LocalTime;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

/**
 * Runs the schedule groups of one container. A timer thread wakes at the start of every minute
 * while groups are scheduled and runs each entry due at that minute past the hour.
 */
public final class Scheduler {
    private static final Logger LOG = LogUtil.getLogger(Scheduler.class);
    private static final Map<ContainerConfig, Scheduler> SCHEDULERS = new WeakHashMap<>();

    private final Map<List<String>, ScheduleGroup> _groups = new ConcurrentHashMap<>();
    private ScheduledExecutorService _timer;

    private Scheduler() {
    }

    /**
     * The container's scheduler, created on first use.
     */
    public static synchronized Scheduler getInstance(ContainerConfig config) {
        return SCHEDULERS.computeIfAbsent(config, c -> new Scheduler());
    }

    public boolean isScheduled(String name, String owner) {
        return _groups.containsKey(key(name, owner));
    }

    /**
     * Schedules the group, replacing one of the same name and owner.
     */
    public synchronized void addScheduleGroup(ScheduleGroup group) {
        _groups.put(key(group.getName(), group.getOwner()), group);
        if (_timer == null) {
            _timer = Executors.newSingleThreadScheduledExecutor(r -> {
                Thread thread = new Thread(r, "scheduler");
                thread.setDaemon(true);
                return thread;
            });
            long untilNextMinute = 60_000L - System.currentTimeMillis() % 60_000L;
            _timer.scheduleAtFixedRate(() -> runDueEntries(LocalTime.now().getMinute()), untilNextMinute, 60_000L,
                    TimeUnit.MILLISECONDS);
        }
    }

    public synchronized void removeScheduleGroup(String name, String owner) {
        _groups.remove(key(name, owner));
        if (_groups.isEmpty() && _timer != null) {
            _timer.shutdownNow();
            _timer = null;
        }
    }

    /**
     * Runs every entry of the enabled groups that is due at the given minute past the hour. A
     * failing entry is logged and the others still run.
     */
    public void runDueEntries(int minuteOfHour) {
        for (ScheduleGroup group : _groups.values()) {
            if (!group.isEnabled()) {
                continue;
            }
            for (ScheduleEntry entry : group.getEntries()) {
                if (entry.getTime().isDue(minuteOfHour)) {
                    try {
                        entry.getTask().run();
                    } catch (RuntimeException e) {
                        LogUtil.warning(LOG, "Scheduled task of group " + group.getName() + " failed", e);
                    }
                }
            }
        }
    }

    private static List<String> key(String name, String owner) {
        return Arrays.asList(name, owner);
    }
}
