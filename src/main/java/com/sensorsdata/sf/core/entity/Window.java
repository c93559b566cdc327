package com.sensorsdata.sf.core.entity;

/**
 * A time window of a check and how many times it was met within it.
 */
public class Window {
    /**
     * All fields are final, so one window can be shared between plans and records without copying.
     */
    private final long startTime;
    private final long endTime;
    private final int count;

    public Window(long startTime, long endTime, int count) {
        this.startTime = startTime;
        this.endTime = endTime;
        this.count = count;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public int getCount() {
        return count;
    }
}
