package com.sensorsdata.sf.core.entity;

import java.util.List;

/**
 * An event condition of a plan: params[0] is the number of times the event must occur within
 * eventWindow.
 */
public class Matcher {
    /**
     * params[0] is text. When it is not a number, the trigger check writes no record, e.g. for
     * "often".
     */
    public List<String> params;
    public Window eventWindow;
}
