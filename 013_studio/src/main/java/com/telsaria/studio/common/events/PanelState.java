/*
 * Holds a Service reference together with visible and modal flags. Only the Service can be
 * replaced after construction, through setState. The two flags keep their constructor values.
 */
package com.telsaria.studio.common.events;

import com.telsaria.studio.common.model.Service;

/**
 * Holds a reference to a {@link Service} together with two flags.
 */
public class PanelState {

    private boolean visible;
    private Service state;
    private boolean modal;

    /**
     * The argument order is service, visible, modal, which differs from the field order. Swapping
     * the two booleans still compiles, so check call sites when editing.
     */
    public PanelState(Service state, boolean visible, boolean modal) {
        this.state = state;
        this.visible = visible;
        this.modal = modal;
    }

    public Service getState() {
        return state;
    }

    public void setState(Service state) {
        this.state = state;
    }

    public boolean getVisible() {
        return visible;
    }

    public boolean getModal() {
        return modal;
    }
}
