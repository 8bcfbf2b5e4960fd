/*
 * Declares the editor contract each listener tab implements: load a listener, validate it, reset
 * and refresh the view.
 */
package com.telsaria.studio.ui.listener;

import com.telsaria.studio.common.model.EntityListener;
import com.vaadin.ui.Component;

public interface ListenerEditor extends Component{

    void loadListener(EntityListener listener, boolean isNew);

    boolean validateListener(EntityListener listener);

    void reset();

    void refresh();
}
