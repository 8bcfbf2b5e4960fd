/*
 * Provides a fixed-size, non-resizable editor window in which the user picks one RDBMS data store
 * from a combo box. On commit, the window closes and passes the chosen store to an optional commit
 * listener.
 */
package com.telsaria.studio.ui.ed;

import com.google.common.base.Preconditions;
import com.telsaria.studio.common.model.DataStore;
import com.telsaria.studio.common.model.RdbmsStore;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.common.AbstractEditor;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.VerticalLayout;

import java.util.List;

public class SelectDataStoreWindow extends AbstractEditor {

    private final ComboBox dataStoreSelect;
    private VerticalLayout layout;

    private CommitListener commitListener;

    /**
     * layout is assigned only in initContentLayout, so that override must run inside the super
     * constructor before the combo box is added here. The field has no initializer, because one
     * would reset it to null after the super constructor returns.
     */
    public SelectDataStoreWindow(App app, List<RdbmsStore> allRdbms) {
        super(app, "Choose data store");
        setWidth("400px");
        setHeight("150px");

        setResizable(false);

        // An empty list throws IllegalArgumentException. This is needed because the first store is
        // preselected and an empty selection is not allowed.
        Preconditions.checkArgument(!allRdbms.isEmpty(), "Data stores is empty");

        dataStoreSelect = new ComboBox();
        dataStoreSelect.setWidth("100%");
        dataStoreSelect.setNullSelectionAllowed(false);
        dataStoreSelect.addItems(allRdbms);
        dataStoreSelect.setValue(allRdbms.get(0));

        layout.addComponent(dataStoreSelect);
        layout.setComponentAlignment(dataStoreSelect, Alignment.MIDDLE_CENTER);
    }

    @Override
    protected void initContentLayout(VerticalLayout contentLayout, HorizontalLayout bottomLayout) {
        layout = new VerticalLayout();
        layout.setSizeFull();
        layout.setSpacing(true);

        contentLayout.setSizeFull();
        contentLayout.addComponent(layout);
        contentLayout.setExpandRatio(layout, 1);

        super.initContentLayout(contentLayout, bottomLayout);
    }

    public void setCommitListener(CommitListener commitListener) {
        this.commitListener = commitListener;
    }

    /**
     * The window closes before the listener is called. Without a listener, commit only closes the
     * window.
     */
    @Override
    protected void commit() {
        close();

        if (commitListener != null) {
            commitListener.onClose((DataStore) dataStoreSelect.getValue());
        }
    }

    public interface CommitListener {
        void onClose(DataStore dataStore);
    }

}
