package com.sensorsdata.sf.core.entity;

/**
 * The rules that hold across all plans.
 */
public class GlobalData {
    /**
     * Read by the global interval check and the global limit check.
     */
    public GlobalIntervalWindow globalIntervalWindow;
    public GlobalPopupLimit globalPopupLimit;
}
