package com.sensorsdata.sf.core.data;

/**
 * The SDK's local data: its preferences and the diagnose database.
 */
public interface IDataOperate {
    /**
     * Preferences hold only strings. Structured values, such as the global popup limit, are kept
     * as JSON text.
     */
    String getSPValue(String key, String defaultValue);

    void setSPValue(String key, String value);

    void removeSPValue(String key);

    /**
     * @return [0] the current user id, which is distinctId; [1] JSON array text of the user ids that
     * came before it, empty text while there were none
     */
    String[] getUserIdAndPreviousUserIds(String distinctId);

    /**
     * @return the stored global display record, a JSON object keyed by user id, each an array of
     * display timestamps; empty text when none is stored
     */
    String getGlobalPopupLimit();

    DiagnoseDbOperate getDiagnoseDbOperate();
}
