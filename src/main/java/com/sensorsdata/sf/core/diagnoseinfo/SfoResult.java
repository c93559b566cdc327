package com.sensorsdata.sf.core.diagnoseinfo;

import com.sensorsdata.sf.core.diagnoseinfo.entity.Entity;

import java.util.List;

/**
 * The server's diagnose instruction, as DiagnoseManager reads it.
 */
public class SfoResult {
    public String user_id;
    /**
     * report_type decides which list is read: TEMP reads trackInfoList, PERMANENT reads
     * entityList.
     */
    public String report_type;
    public long request_interval_ms;
    public List<TrackInfo> trackInfoList;
    public List<Entity> entityList;
}
