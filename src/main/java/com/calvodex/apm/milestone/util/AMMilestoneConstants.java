/*
 * Holds the shared keys and formats used for milestone handling: two date layouts and a regex that
 * tells them apart, keys for stored SQL queries, JSON field names for milestone results,
 * global-config and audit-log keys, and a numeric delete limit. AMMilestoneUtil resolves two of
 * the query keys through SQLQueryAPI and uses the field names to read and annotate milestone data.
 */
package com.calvodex.apm.milestone.util;

public class AMMilestoneConstants {

    /**
     * Minute-precision layout with no seconds or zone. getAsMilliseconds uses it only when the
     * input matches DATEFORMAT_PATTERN and otherwise uses the zoned layout below.
     */
    public static final String DATE_FORMAT_SHORT = "yyyy-MM-dd HH:mm";
    public static final String DATE_FORMAT_WITH_TIMEZONE = "yyyy-MM-dd'T'HH:mm:ssZ";
    
    //SQL Query
    public static final String QUERY_GET_MONITOR_MILESTONES = "get.monitor.milestones";
    public static final String QUERY_GET_MILESTONE_BY_TIME = "get.next.milestones.after.markertime";
    public static final String QUERY_UPDATE_MILESTONE = "update.monitor.milestones";
    public static final String QUERY_ADD_MILESTONE = "add.monitor.milestones";
    public static final String QUERY_UPDATE_MILESTONETIME = "update.milestones.bymid";
    public static final String QUERY_DELETE_MILESTONE = "delete.monitor.milestones";
    
    //JSON 
    public static final String JSON_PERCENT = "percent";
    public static final String JSON_CHANGE = "change";
    public static final String JSON_CHANGE_INCREASE = "increase";
    public static final String JSON_CHANGE_DECREASE = "decrease";
    public static final String JSON_CHANGE_NO_CHANGE = "no change";
    
    /**
     * Matches exactly the shape of DATE_FORMAT_SHORT. Pattern.matches requires the whole string to
     * match, so trailing seconds or a zone send parsing to DATE_FORMAT_WITH_TIMEZONE.
     */
    public static final String DATEFORMAT_PATTERN = "\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}";
    
    public static final String JSON_MILESTONE_TOTALCOUNT = "total_count";
    public static final String JSON_MILESTONE_LIMIT = "milestone_limit";
    /**
     * This is a global configuration key, not a JSON field. processMilestoneDetails looks up its
     * value and returns it under JSON_MILESTONE_LIMIT.
     */
    public static final String MILESTONE_CREATION_DEFAULT_LIMIT ="am.milestone.creation.limit";
    public static final String MILESTONE_DATA_LIST = "milestone_data_list";
    public static final String DEVIATION = "deviation";
    public static final String MILESTONE_INFO = "info";
    public static final String RESPONSE_TIME_DATA = "response_time_data";
    
    public static final String QUERY_MILESTONE_DETAILS = "get.milestones.bymarkertime";
    public static final String JSON_MILESTONE_DATA = "milestone_list";
    public static final String JSON_MILESTONE_ID = "milestoneId";
    public static final String JSON_MARKERTIME = "marker_time";
    public static final String JSON_MILESTONE_LABEL = "label";
    public static final String JSON_MILESTONE_NOTES = "notes";
    public static final String JSON_MILESTONE_TIMEINMILLIS = "marker_time_in_millis";
    public static final String JSON_MONITOR_CREATION_TIME = "monitor_creation_time";
    
    public static final String MILESTONE_CREATE_AUDIT_LOG = "am.milestone.marker.create.audit.log";
    public static final String MILESTONE_UPDATE_AUDIT_LOG = "am.milestone.marker.update.audit.log";
    public static final String MILESTONE_DELETE_AUDIT_LOG = "am.milestone.marker.delete.audit.log";
    
    public static final int MILESTONE_DELETE_LIMIT =50;

    
}
