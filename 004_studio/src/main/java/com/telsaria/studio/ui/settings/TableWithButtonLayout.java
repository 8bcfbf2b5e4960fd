/*
 * Builds a bordered, full-width block with a caption label above a selectable single-column table,
 * with a remove button beside the table. Callers fill the table's "Name" property and attach the
 * button's click handling through the two getters.
 */
package com.telsaria.studio.ui.settings;

import com.telsaria.studio.common.MessageKeys;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Table;
import com.vaadin.ui.VerticalLayout;

public class TableWithButtonLayout extends VerticalLayout {

    protected final Button button;
    protected final Table table;
    final StudioSettingsPage page;

    public TableWithButtonLayout(StudioSettingsPage settingsPage, String header) {
        super();
        this.page = settingsPage;
        setWidth(100, Unit.PERCENTAGE);
        setMargin(true);
        setStyleName("border-panel");

        final Label titleLbl = new Label(header);
        addComponent(titleLbl);

        // The caption is read from the settings page's messages, so that page must already have
        // them when this constructor runs.
        button = new StudioButton(settingsPage.msg.getMessage(MessageKeys.REMOVE));

        table = new Table();
        table.setSelectable(true);
        table.setWidth("100%");
        table.setHeight("190px");
        final HorizontalLayout hl = new HorizontalLayout(table, button);
        // An expand ratio of 1 gives the table all spare width, so the button keeps its natural
        // size.
        hl.setExpandRatio(table, 1f);
        hl.setSpacing(true);
        hl.setSizeFull();
        addComponent(hl);

        // Rows that callers add must set this "Name" property; a row that doesn't shows the
        // empty-string default.
        table.addContainerProperty("Name", String.class, "");
    }

    public Button getButton() {
        return button;
    }

    public Table getTable() {
        return table;
    }
}
