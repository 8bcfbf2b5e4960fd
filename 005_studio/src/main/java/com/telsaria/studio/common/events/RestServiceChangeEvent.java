/*
 * Model change event for a RestService; it adds nothing to the base class.
 */
package com.telsaria.studio.common.events;

import com.telsaria.studio.common.model.RestService;

public class RestServiceChangeEvent extends ModelChangeEvent<RestService> {
    public RestServiceChangeEvent(RestService object, Object source) {
        super(object, source);
    }
}
