/*
 * Contract for each editor tab: receive the edited listener, validate it before a tab switch or
 * save, and be told when it is switched in or out.
 */
package com.telsaria.studio.ui.listener;

import com.telsaria.studio.common.model.EntityListener;
import com.vaadin.ui.Component;

public interface ListenerDesignView extends Component {

    void loadModel(EntityListener listener, boolean isNew);

    boolean validateModel(EntityListener listener);

    void activate();

    void deactivate();
}
