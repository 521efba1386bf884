package com.elsatia.schedule;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * When a schedule entry runs: at the given minutes past every hour.
 */
public class ScheduleTime {
    private final Set<Integer> _minutes = new HashSet<>();

    /**
     * Sets the minutes past the hour (0 to 59) at which the entry runs.
     */
    public ScheduleTime setMinutes(Integer... minutes) {
        _minutes.clear();
        _minutes.addAll(Arrays.asList(minutes));
        return this;
    }

    public boolean isDue(int minuteOfHour) {
        return _minutes.contains(minuteOfHour);
    }
}
