package com.telsaria.studio.backend.stat;

import java.time.OffsetDateTime;

/**
 * The JSON body of a usage-statistics event: the studio's id and when the event happened (as an
 * ISO-8601 date-time).
 */
public class StatEventDTO {
    private String studioId;
    private String eventDate;

    public void setStudioId(String studioId) {
        this.studioId = studioId;
    }

    public void setEventDate(OffsetDateTime eventDate) {
        this.eventDate = eventDate == null ? null : eventDate.toString();
    }
}
