/*
 * Modal, non-resizable dialog for choosing a kind of item to create, from the list that
 * SearchManager.initNewItems supplies. The Create button, Enter, or a double-click in the list
 * panel pass the selected item to SearchManager.processNewItem and close the window. Cancel or
 * Escape close it without creating anything.
 */
package com.telsaria.studio.ui.app;

import com.telsaria.studio.common.Messages;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.common.vaadin.StudioWindow;
import com.vaadin.data.util.BeanItemContainer;
import com.vaadin.event.MouseEvents;
import com.vaadin.event.ShortcutAction;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.AbstractSelect;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.ListSelect;
import com.vaadin.ui.Panel;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;

public class NewItemWindow extends StudioWindow {
    private SearchManager searchManager;
    private Messages msg;
    /**
     * Set by createSelectPanel and read by createItem.
     */
    private ListSelect typeSelect;

    public NewItemWindow(App app) {
        this.searchManager = app.getBean(SearchManager.class);
        this.msg = app.getBean(Messages.class);

        addCloseShortcut(ShortcutAction.KeyCode.ESCAPE);
        setResizable(false);
        setModal(true);
        setCaption("New");

        VerticalLayout layout = new VerticalLayout();
        layout.setSpacing(true);
        layout.setMargin(true);
        layout.setWidth("400px");
        setContent(layout);

        Panel selectPanel = createSelectPanel();
        layout.addComponent(selectPanel);
        // createSelectPanel must run first because it creates typeSelect; this call gives the list
        // keyboard focus when the dialog opens.
        typeSelect.focus();

        HorizontalLayout buttonsLayout = new HorizontalLayout();
        buttonsLayout.setSpacing(true);
        layout.addComponent(buttonsLayout);
        layout.setComponentAlignment(buttonsLayout, Alignment.BOTTOM_RIGHT);

        Button createBtn = new StudioButton(msg.get(Messages.Common.CREATE));
        createBtn.addClickListener((Button.ClickListener & Serializable) event -> createItem());
        // Enter triggers Create, using the current list selection.
        createBtn.setClickShortcut(ShortcutAction.KeyCode.ENTER);
        buttonsLayout.addComponent(createBtn);

        Button cancelBtn = new StudioButton(msg.get(Messages.Common.CANCEL));
        cancelBtn.addClickListener((Button.ClickListener & Serializable) event -> close());
        buttonsLayout.addComponent(cancelBtn);
    }

    private Panel createSelectPanel() {
        typeSelect = new ListSelect();
        typeSelect.setWidth(100, Sizeable.Unit.PERCENTAGE);
        typeSelect.setStyleName("new-item-type");
        typeSelect.setImmediate(true);

        // The first item of this container is preselected, and its size sets the row count so
        // every entry is visible without scrolling.
        BeanItemContainer<SearchItem> container = searchManager.initNewItems();

        typeSelect.setContainerDataSource(container);

        typeSelect.select(container.firstItemId());
        typeSelect.setNullSelectionAllowed(false);
        typeSelect.setRows(container.size());
        typeSelect.setItemCaptionMode(AbstractSelect.ItemCaptionMode.PROPERTY);
        // Each row's caption comes from the item's captionCapitalized bean property.
        typeSelect.setItemCaptionPropertyId("captionCapitalized");

        Panel selectPanel = new Panel(typeSelect);
        // The listener sits on the wrapping panel, so a double-click in the panel creates the
        // selected item.
        selectPanel.addClickListener((MouseEvents.ClickListener & Serializable) event -> {
            if (event.isDoubleClick()) {
                createItem();
            }
        });

        return selectPanel;
    }

    /**
     * Passes the selection on unchanged, which is null if the container was empty, and closes the
     * window after processNewItem returns.
     */
    private void createItem() {
        SearchItem selected = (SearchItem) typeSelect.getValue();
        searchManager.processNewItem(selected);
        close();
    }
}
