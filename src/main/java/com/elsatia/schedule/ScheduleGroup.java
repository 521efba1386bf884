package com.elsatia.schedule;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A named group of schedule entries, added to and removed from a {@link Scheduler} as one. The
 * owner (null for the container itself) is part of the group's identity; a group that is not
 * enabled is kept but does not run.
 */
public class ScheduleGroup {
    private final String _name;
    private final String _owner;
    private final boolean _enabled;
    private final List<ScheduleEntry> _entries = new CopyOnWriteArrayList<>();

    public ScheduleGroup(String name, String owner, boolean enabled) {
        _name = name;
        _owner = owner;
        _enabled = enabled;
    }

    public ScheduleGroup addEntry(ScheduleEntry entry) {
        _entries.add(entry);
        return this;
    }

    public String getName() {
        return _name;
    }

    public String getOwner() {
        return _owner;
    }

    public boolean isEnabled() {
        return _enabled;
    }

    public List<ScheduleEntry> getEntries() {
        return _entries;
    }
}
