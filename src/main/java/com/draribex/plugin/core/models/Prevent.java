/*
 * Holds one range rule with string bounds, a type, an exclude flag and a URL template. isValid
 * checks the bounds against the type and, for segment and timestamp rules, parses them into startL
 * and endL.
 */
package com.draribex.plugin.core.models;

public class Prevent {
    public String start;
    public String end;
    public String type;
    public boolean exclude;
    public String urlTemplate;

    // Parsed numeric bounds
    public Long startL;
    public Long endL;

    public Prevent(String start, String end, String type, boolean exclude, String urlTemplate) {
        this.start = start;
        this.end = end;
        this.type = type;
        this.exclude = exclude;
        this.urlTemplate = urlTemplate;
    }

    public String getEnd() {
        return end;
    }

    public Long getEndL() {
        return endL;
    }

    public String getStart() {
        return start;
    }

    public Long getStartL() {
        return startL;
    }

    public String getType() {
        return type;
    }

    public String getUrlTemplate() {
        return urlTemplate;
    }

    public boolean isExclude() {
        return exclude;
    }

    /**
     * Accepts urlTemplate with a non-empty template, segment or timestamp when both bounds parse
     * as longs, and time when both match a full timestamp with milliseconds and a trailing Z, or
     * hh:mm:ss such as 01:30:00. If start parses but end does not, startL keeps its new value
     * while false is returned.
     */
    public boolean isValid() {
        if (this.type.equals("urlTemplate") && !this.urlTemplate.equals("")) {
            return true;
        } else if (this.type.equals("segment") || this.type.equals("timestamp")) {
            try {
                this.startL=Long.parseLong(this.start);
                this.endL=Long.parseLong(this.end);
                return true;
            } catch (NumberFormatException e){
            }
            
        } else if (this.type.equals("time")) {
            String regex = "^(?:\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}\\.\\d{3}Z|\\d{2}:\\d{2}:\\d{2})$";
            return this.start.matches(regex) && this.end.matches(regex);
        }

        return false;
    }
}
