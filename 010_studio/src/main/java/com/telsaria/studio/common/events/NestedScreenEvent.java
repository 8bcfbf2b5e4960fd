/*
 * Change-tracking event about a RestService, forwarding item and source to the parent constructor.
 */
package com.telsaria.studio.common.events;

import com.telsaria.studio.common.model.RestService;

public class NestedScreenEvent extends ChangeTrackingEvent<RestService> {

    public NestedScreenEvent(RestService item, Object source) {
        super(item, source);
    }
}
