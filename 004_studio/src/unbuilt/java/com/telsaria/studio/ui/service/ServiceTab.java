package com.telsaria.studio.ui.service;

import com.telsaria.studio.common.model.ServiceDescriptor;
import com.vaadin.ui.Component;

/**
 * Interface for tabs of service editor
 *
 */
public interface ServiceTab extends Component{
    public void load(ServiceDescriptor service);
    /**
     * Returning false or throwing InvalidValueException blocks both applying and switching tabs.
     */
    public boolean validate(ServiceDescriptor service);
    public void unload();
    public void refresh();
}
