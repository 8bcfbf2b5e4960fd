/*
 * Fixed-size dialog that shows the given data stores in a combo box with the first one
 * preselected. On commit it closes and passes the selected item to the optional listener.
 */
package com.telsaria.studio.ui.datamodel;

import com.google.common.base.Preconditions;
import com.telsaria.studio.common.model.DataStoreDescriptor;
import com.telsaria.studio.common.model.DataStoreModel;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.AbstractEditor;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.VerticalLayout;

import java.util.List;

/**
 * Lets user to choose a data store.
 */
public class DataStoreChooser extends AbstractEditor {

    private final ComboBox dataStoreCombo;
    /**
     * Set only in initContentLayout, yet the constructor body already uses it, so that method runs
     * from the superclass constructor. Giving this field an initializer would reset it to that
     * value after the superclass constructor and lose the layout.
     */
    private VerticalLayout contentLayout;
    private DataStoreChooseListener listener;

    public DataStoreChooser(App configuration, List<DataStoreModel> dataStores) {
        super(configuration, "Choose data store");
        setWidth("400px");
        setHeight("150px");
        setResizable(false);

        // An empty list throws IllegalArgumentException before anything is built, which protects
        // the get(0) call below.
        Preconditions.checkArgument(!dataStores.isEmpty(), "Data stores is empty");

        dataStoreCombo = new ComboBox();
        dataStoreCombo.setWidth("100%");
        // Null selection is disabled and the first store is preselected, so commit always reads
        // one of the given items.
        dataStoreCombo.setNullSelectionAllowed(false);
        dataStoreCombo.addItems(dataStores);
        dataStoreCombo.setValue(dataStores.get(0));
        contentLayout.addComponent(dataStoreCombo);
        contentLayout.setComponentAlignment(dataStoreCombo, Alignment.MIDDLE_CENTER);
    }

    @Override
    protected void initContentLayout(VerticalLayout layout, HorizontalLayout buttonLayout) {
        contentLayout = new VerticalLayout();
        contentLayout.setSizeFull();
        contentLayout.setSpacing(true);

        layout.setSizeFull();
        layout.addComponent(contentLayout);
        // Expand ratio 1 gives the content area all the height not used by the buttons.
        layout.setExpandRatio(contentLayout, 1);

        // The content layout is added before the superclass adds its part, so the combo area sits
        // above whatever the superclass adds to this layout.
        super.initContentLayout(layout, buttonLayout);
    }

    public void setListener(DataStoreChooseListener listener) {
        this.listener = listener;
    }

    @Override
    protected void commit() {
        // The dialog closes before the listener is called. Without a listener it just closes.
        close();
        if (listener != null)
            listener.onClose((DataStoreDescriptor) dataStoreCombo.getValue());
    }
}
