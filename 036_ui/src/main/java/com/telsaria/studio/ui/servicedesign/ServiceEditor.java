/*
 * Contract for a Vaadin component that loads, validates, releases and refreshes a Service being
 * edited.
 */
package com.telsaria.studio.ui.servicedesign;

import com.telsaria.studio.common.model.Service;
import com.vaadin.ui.Component;

public interface ServiceEditor extends Component {
    void load(Service service);

    boolean validate(Service service);

    void release();

    void refresh();
}
