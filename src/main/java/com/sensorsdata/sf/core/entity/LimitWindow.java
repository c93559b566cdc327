package com.sensorsdata.sf.core.entity;

/**
 * A window that allows at most limit displays.
 */
public class LimitWindow extends Window {
    /**
     * The count inherited from Window is the displays so far; limit is the most that are allowed.
     */
    public final int limit;

    public LimitWindow(long startTime, long endTime, int count, int limit) {
        super(startTime, endTime, count);
        this.limit = limit;
    }
}
