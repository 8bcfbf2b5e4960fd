/*
 * Change-tracking event for a QueryConfig that also fixes an enabled flag at construction; unlike
 * the other enabled events here, it has no setter.
 */
package com.telsaria.studio.common.events;

import com.telsaria.studio.common.model.QueryConfig;

public class GeneratorEnabledEvent extends ChangeTrackingEvent<QueryConfig> {

    private boolean enabled;

    public GeneratorEnabledEvent(QueryConfig generator, Object source, boolean enabled) {
        super(generator, source);
        this.enabled = enabled;
    }

    public boolean getEnabled() {
        return enabled;
    }
}
