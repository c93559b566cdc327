package com.sensorsdata.sf.core.entity;

/**
 * A campaign (plan) and the windows that its checks read.
 */
public class PopupPlan {
    /**
     * Stored as the record's plan_id text. A null plan is stored as "0".
     */
    public long planId;
    public String status;
    public long expireAt;
    public int absolutePriority;
    public Window convertWindow;
    public Window planIntervalWindow;
    public LimitWindow planReEntryWindow;
}
