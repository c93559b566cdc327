package com.sensorsdata.sf.core.diagnoseinfo;

/**
 * State and type are stored and uploaded by constant name, e.g. "SDK_INIT". Renaming a constant
 * changes that text.
 */
public class DiagnoseConstant {
    /**
     * The check outcome that a diagnose record tells of, stored in its state column.
     */
    public enum DiagnoseState {
        SDK_INIT,
        FETCH_REMOTE_CAMPAIGN_CONFIG,
        FILTERED,
        CONVERT_WINDOW_CHECK,
        GLOBAL_INTERVAL_WINDOW_CHECK,
        INTERVAL_WINDOW_CHECK,
        TRIGGER_WINDOW_CHECK,
        GLOBAL_LIMIT_WINDOW_CHECK,
        REENTER_LIMIT_WINDOW_CHECK,
        PRIORITY_CHECK,
        CAMPAIGN_FINISH,
        LOCAL_DATA_READ_WRITE,
        USER_SWITCH
    }

    /**
     * GLOBAL records belong to no campaign; PLAN records belong to one plan and its journey.
     */
    public enum DiagnoseType {
        GLOBAL,
        PLAN
    }
}
