package com.sensorsdata.sf.core.diagnoseinfo.entity;

/**
 * One entity of a PERMANENT report: the rows of this plan id and type are uploaded.
 */
public class Entity {
    /**
     * Compared as text with a row's plan_id, so 7 matches rows stored as "7".
     */
    public int entity_id;
    public String entity_type;
}
