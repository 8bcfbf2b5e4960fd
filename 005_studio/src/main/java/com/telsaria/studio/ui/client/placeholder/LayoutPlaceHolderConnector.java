package com.telsaria.studio.ui.client.placeholder;

import com.telsaria.studio.ui.sd.layout.components.LayoutPlaceHolder;
import com.vaadin.client.ApplicationConnection;
import com.vaadin.client.Paintable;
import com.vaadin.client.UIDL;
import com.vaadin.client.ui.AbstractComponentConnector;
import com.vaadin.shared.ui.Connect;

/**
 * Client side of LayoutPlaceHolder: the size and style name come with the component's state, and the server
 * paints nothing else.
 */
@Connect(LayoutPlaceHolder.class)
public class LayoutPlaceHolderConnector extends AbstractComponentConnector implements Paintable {

    @Override
    public LayoutPlaceHolderWidget getWidget() {
        return (LayoutPlaceHolderWidget) super.getWidget();
    }

    @Override
    public void updateFromUIDL(UIDL uidl, ApplicationConnection client) {
    }
}
