/*
 * Carries a Service together with select and isNew flags. Only the service can be replaced after
 * construction; both flags are read-only.
 */
package com.telsaria.studio.common.events;

import com.telsaria.studio.common.model.Service;

public class GoToServiceEvent {
    private boolean select;
    private Service service;
    private boolean isNew;

    /**
     * Argument order is service, then select, then isNew, which differs from the order the fields
     * are declared in.
     */
    public GoToServiceEvent(Service service, boolean select, boolean isNew) {
        this.service = service;
        this.select = select;
        this.isNew = isNew;
    }

    public Service getService() {
        return service;
    }

    public void setService(Service service) {
        this.service = service;
    }

    public boolean isSelect() {
        return select;
    }

    public boolean isNew() {
        return isNew;
    }
}
