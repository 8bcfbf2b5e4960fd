/*
 * Fixed-size dialog that shows a non-empty list of data stores in a combo box with the first one
 * preselected. On commit it closes itself and passes the selected store to an optional listener.
 */
package com.telsaria.studio.ui.explorer;

import com.google.common.base.Preconditions;
import com.telsaria.studio.common.model.DataStore;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.AbstractEditor;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.VerticalLayout;

import java.util.List;

public class DataStoreChooserWindow extends AbstractEditor {
    private final ComboBox dataStoreCombo;
    /**
     * This field has no initializer, and must keep it that way. An initializer, even one setting
     * null, runs after the super constructor returns and would discard the layout assigned during
     * that constructor.
     */
    private VerticalLayout contentLayout;

    private DataStoreChooserListener listener;

    public DataStoreChooserWindow(App app, List<DataStore> dataStores) {
        super(app, "Choose data store");
        setWidth("400px");
        setHeight("150px");
        setResizable(false);

        // An empty list fails here with IllegalArgumentException, before get(0) below could throw.
        Preconditions.checkArgument(!dataStores.isEmpty(), "Data stores is empty");

        dataStoreCombo = new ComboBox();
        dataStoreCombo.setWidth("100%");
        // With null selection disabled and a store preselected, the cast in commit gets one of the
        // listed stores.
        dataStoreCombo.setNullSelectionAllowed(false);
        dataStoreCombo.addItems(dataStores);
        dataStoreCombo.setValue(dataStores.get(0));

        // contentLayout is created by initContentLayout, called from the super constructor
        contentLayout.addComponent(dataStoreCombo);
        contentLayout.setComponentAlignment(dataStoreCombo, Alignment.MIDDLE_CENTER);
    }

    @Override
    protected void initContentLayout(VerticalLayout mainLayout, HorizontalLayout buttonsLayout) {
        contentLayout = new VerticalLayout();
        contentLayout.setSizeFull();
        contentLayout.setSpacing(true);

        mainLayout.setSizeFull();
        mainLayout.addComponent(contentLayout);
        // Expand ratio 1 gives the content area the height that the other components of mainLayout
        // leave free.
        mainLayout.setExpandRatio(contentLayout, 1.0F);

        super.initContentLayout(mainLayout, buttonsLayout);
    }

    public void setListener(DataStoreChooserListener listener) {
        this.listener = listener;
    }

    @Override
    protected void commit() {
        // The window closes before the listener runs, so the listener acts after this window has
        // gone.
        close();

        if (listener != null) {
            listener.onClose((DataStore) dataStoreCombo.getValue());
        }
    }
}
