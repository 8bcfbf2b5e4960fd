/*
 * Holds one EntityListener reference, set in the constructor and replaceable later through the
 * setter before or after posting.
 */
package com.telsaria.studio.common.events;

import com.telsaria.studio.common.model.EntityListener;

public class GoToEntityListenerEvent {
    private EntityListener listener;

    public GoToEntityListenerEvent(EntityListener listener) {
        this.listener = listener;
    }

    public EntityListener getListener() {
        return listener;
    }

    public void setListener(EntityListener listener) {
        this.listener = listener;
    }
}
