package com.sensorsdata.sf.core.entity;

/**
 * The interval window that follows the last plan shown to the user.
 */
public class GlobalIntervalWindow extends Window {
    /**
     * Recorded in the global interval check's message as last_campaign_id, e.g. 6 becomes "6".
     */
    public final long lastPlanId;

    public GlobalIntervalWindow(long startTime, long endTime, int count, long lastPlanId) {
        super(startTime, endTime, count);
        this.lastPlanId = lastPlanId;
    }
}
