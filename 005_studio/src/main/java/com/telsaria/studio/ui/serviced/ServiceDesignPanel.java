/*
 * Contract for a service editor tab, which is activated with a Service and commits edits into it.
 */
package com.telsaria.studio.ui.serviced;

import com.telsaria.studio.common.model.Service;
import com.vaadin.ui.Component;

public interface ServiceDesignPanel extends Component {

    void activate(Service service);
    void deactivate();

    boolean commit(Service service);

    void openingFocus();
}
