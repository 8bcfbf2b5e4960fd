/*
 * A fixed-size edit window that lets the user pick one entry from a non-empty list of data stores
 * in a combo box. initContentLayout builds the inner layout that the constructor then fills with
 * the combo. commit closes the window and passes the current selection to the registered close
 * listener, if there is one.
 */
package com.telsaria.studio.ui.datamodel;

import com.google.common.base.Preconditions;
import com.telsaria.studio.common.model.DataStore;
import com.telsaria.studio.common.model.DataStoreDescriptor;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.AbstractEditWindow;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.VerticalLayout;

import java.util.List;

public class DataStoreChooser extends AbstractEditWindow {
    private final ComboBox dataStoreCombo;

    private VerticalLayout contentLayout;
    private DataStoreCloseListener closeListener;

    public DataStoreChooser(App app, List<DataStore> dataStores) {
        super(app, "Choose data store");
        setWidth("400px");
        setHeight("150px");
        setResizable(false);

        // An empty list is rejected because the combo preselects element 0 and disallows a null
        // selection, so there must always be something selected.
        Preconditions.checkArgument(!dataStores.isEmpty(), "Data stores is empty");

        dataStoreCombo = new ComboBox();
        dataStoreCombo.setWidth("100%");
        dataStoreCombo.setNullSelectionAllowed(false);
        dataStoreCombo.addItems(dataStores);
        dataStoreCombo.setValue(dataStores.get(0));

        // contentLayout is assigned only in initContentLayout, so that override must already have
        // run when this line executes; otherwise this call would throw.
        contentLayout.addComponent(dataStoreCombo);
        contentLayout.setComponentAlignment(dataStoreCombo, Alignment.MIDDLE_CENTER);
    }

    @Override
    protected void initContentLayout(VerticalLayout layout, HorizontalLayout buttonPanel) {
        contentLayout = new VerticalLayout();
        contentLayout.setSizeFull();
        contentLayout.setSpacing(true);

        layout.setSizeFull();
        layout.addComponent(contentLayout);
        layout.setExpandRatio(contentLayout, 1);

        super.initContentLayout(layout, buttonPanel);
    }

    public void setCloseListener(DataStoreCloseListener closeListener) {
        this.closeListener = closeListener;
    }

    @Override
    protected void commit() {
        // The window is closed before the listener is told; when no listener has been set, the
        // selection is simply not passed on.
        close();
        if (closeListener != null) {
            closeListener.onClose((DataStoreDescriptor) dataStoreCombo.getValue());
        }
    }
}
