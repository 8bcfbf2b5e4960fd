package com.telsaria.studio.ui.service;

import com.telsaria.studio.common.model.ServiceDefinition;
import com.vaadin.ui.Component;

/**
 * Panels of service editor must implement this interface.
 */
public interface ServiceDesignView extends Component {
    /**
     * Receives the page's working copy each time the panel becomes current, before activate.
     */
    void loadService(ServiceDefinition service);
    /**
     * False or an InvalidValueException both block saving and tab switching.
     */
    boolean validate(ServiceDefinition service);
    void deactivate();
    void activate();
}
