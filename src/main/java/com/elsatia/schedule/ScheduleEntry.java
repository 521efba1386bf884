package com.elsatia.schedule;

/**
 * A task and the time it runs at.
 */
public class ScheduleEntry {
    private final Runnable _task;
    private final ScheduleTime _time;

    public ScheduleEntry(Runnable task, ScheduleTime time) {
        _task = task;
        _time = time;
    }

    public Runnable getTask() {
        return _task;
    }

    public ScheduleTime getTime() {
        return _time;
    }
}
