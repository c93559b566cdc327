package com.sensorsdata.sf.core.diagnoseinfo;

/**
 * One time range of a TEMP report: the rows recorded within it are uploaded under report_track_id.
 */
public class TrackInfo {
    /**
     * Times are in milliseconds, the unit of the stored row timestamps.
     */
    public long start_time;
    public long end_time;
    public String report_track_id;
}
