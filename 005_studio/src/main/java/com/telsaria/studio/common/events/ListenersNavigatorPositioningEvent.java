/*
 * Carries one AbstractListener, fixed at construction.
 */
package com.telsaria.studio.common.events;

import com.telsaria.studio.common.model.AbstractListener;

public class ListenersNavigatorPositioningEvent {
    private AbstractListener listener;

    public ListenersNavigatorPositioningEvent(AbstractListener listener){
        this.listener = listener;
    }

    public AbstractListener getListener() {
        return listener;
    }
}
