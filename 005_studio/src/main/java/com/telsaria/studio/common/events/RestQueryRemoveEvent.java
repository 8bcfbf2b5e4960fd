/*
 * Holds a RestQuery and a source. Unlike RestQueryChangeEvent, it is a plain class with no change
 * tracking. The query can be replaced through its setter, but the source cannot.
 */
package com.telsaria.studio.common.events;

import com.telsaria.studio.common.model.RestQuery;

public class RestQueryRemoveEvent {

    private RestQuery restQuery;
    private Object source;

    public RestQueryRemoveEvent(RestQuery restQuery, Object source) {
        this.restQuery = restQuery;
        this.source = source;
    }

    public RestQuery getRestQuery() {
        return restQuery;
    }

    public void setRestQuery(RestQuery restQuery) {
        this.restQuery = restQuery;
    }

    public Object getSource() {
        return source;
    }
}
