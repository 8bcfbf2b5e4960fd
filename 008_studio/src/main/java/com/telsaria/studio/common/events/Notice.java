/*
 * Carries a message with a summary, a detail text and a Severity, in a class annotated with
 * AsyncEvent.
 */
package com.telsaria.studio.common.events;

import com.telsaria.studio.common.AsyncEvent;

@AsyncEvent
public class Notice {

    private String summary;
    private String detail;
    /**
     * INFO unless the three-argument constructor supplies another level, which may also be null.
     */
    private Severity level = Severity.INFO;

    public Notice(String summary, String detail) {
        this.summary = summary;
        this.detail = detail;
    }

    public Notice(String summary, String detail, Severity level) {
        this.summary = summary;
        this.detail = detail;
        this.level = level;
    }

    public String getSummary() {
        return summary;
    }

    public String getDetail() {
        return detail;
    }

    public Severity getLevel() {
        return level;
    }
}
