/*
 * Contract for service editor tabs: each tab loads a service, validates it, and can be unloaded or
 * refreshed.
 */
package com.telsaria.studio.ui.service;

import com.telsaria.studio.common.model.Service;
import com.vaadin.ui.Component;

/**
 * Interface for tabs of service editor
 *
 */
public interface ServiceTab extends Component{
    public void load(Service service);
    public boolean validate(Service service);
    public void unload();
    public void refresh();
}
