/*
 * Passes a ServiceDef payload and its source object straight to the Tracked base and adds nothing
 * else.
 */
package com.telsaria.studio.common.events;

import com.telsaria.studio.common.model.ServiceDef;

public class DataEvent extends Tracked<ServiceDef> {

    public DataEvent(ServiceDef data, Object source) {
        super(data, source);
    }
}
