/*
 * Holds one RestQuery, set in the constructor and replaceable afterwards through setRestQuery.
 */
package com.telsaria.studio.common.events;

import com.telsaria.studio.common.model.RestQuery;

public class GoToRestQueryEvent {
    private RestQuery restQuery;

    public GoToRestQueryEvent(RestQuery restQuery) {
        this.restQuery = restQuery;
    }

    public RestQuery getRestQuery() {
        return restQuery;
    }

    public void setRestQuery(RestQuery restQuery) {
        this.restQuery = restQuery;
    }
}
