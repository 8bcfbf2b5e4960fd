package com.telsaria.studio.ui.service;

import com.telsaria.studio.common.model.Service;
import com.vaadin.ui.Component;

/**
 * Panels of service editor must implement this interface.
 */
public interface ServiceDesignView extends Component {
    /**
     * Receives the page's working copy each time the panel becomes current, before activate.
     */
    void loadService(Service service);
    /**
     * False or an InvalidValueException both block saving and tab switching.
     */
    boolean validate(Service service);
    void deactivate();
    void activate();
}
