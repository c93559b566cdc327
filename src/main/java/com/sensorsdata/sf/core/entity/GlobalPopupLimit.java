package com.sensorsdata.sf.core.entity;

import java.util.List;

/**
 * The display limits that hold across all plans.
 */
public class GlobalPopupLimit {
    /**
     * The displays counted against these limits are stored per user under
     * DataOperate.KEY_GLOBAL_POPUP_LIMIT.
     */
    public List<LimitWindow> limits;
}
