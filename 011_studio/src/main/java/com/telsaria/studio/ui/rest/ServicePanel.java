/*
 * Contract for an editor tab that shows a service, writes its edits back, and is switched on or
 * off.
 */
package com.telsaria.studio.ui.rest;

import com.telsaria.studio.common.model.Service;
import com.vaadin.ui.Component;

public interface ServicePanel extends Component {
    void showService(Service service);
    boolean applyTo(Service service);
    void deactivate();
    void activate();
}
