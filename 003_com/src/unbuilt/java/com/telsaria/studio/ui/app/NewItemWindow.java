/*
 * Shows a modal, fixed-size picker of the item kinds that the SearchManager offers for creation,
 * and hands the chosen SearchItem back to that manager. The constructor looks up its services from
 * the App, builds the list panel, then adds a button row. Create, Enter and a double-click on the
 * list panel all lead to applySelection, which calls openNewItem with the selected item and closes
 * the window. Cancel and Escape only close the window.
 */
package com.telsaria.studio.ui.app;

import com.telsaria.studio.common.Messages;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.common.vaadin.StudioWindow;
import com.vaadin.data.util.BeanItemContainer;
import com.vaadin.event.MouseEvents;
import com.vaadin.event.ShortcutAction;
import com.vaadin.ui.AbstractSelect;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.ListSelect;
import com.vaadin.ui.Panel;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;

public class NewItemWindow extends StudioWindow {

    /**
     * Supplies the selectable items and also receives the chosen one; it is set once in the
     * constructor.
     */
    private SearchManager itemService;

    private ListSelect itemList;

    private Messages messages;

    public NewItemWindow(App app) {
        itemService = app.find(SearchManager.class);
        messages = app.find(Messages.class);

        addCloseShortcut(ShortcutAction.KeyCode.ESCAPE);

        setResizable(false);
        setModal(true);
        setCaption("New");

        VerticalLayout layout = new VerticalLayout();
        layout.setSpacing(true);
        layout.setMargin(true);
        layout.setWidth("400px");
        setContent(layout);

        // This call must come before the focus call below, because createSelectPanel is what
        // assigns itemList.
        Panel selectPanel = createSelectPanel();
        layout.addComponent(selectPanel);

        itemList.focus();

        HorizontalLayout frame = new HorizontalLayout();
        frame.setSpacing(true);
        layout.addComponent(frame);
        layout.setComponentAlignment(frame, Alignment.BOTTOM_RIGHT);

        Button createButton = new StudioButton(messages.getMessage(Messages.Common.CREATE));
        // The intersection cast makes the lambda serializable, so the listener can be stored with
        // the component tree.
        createButton.addClickListener((Button.ClickListener & Serializable) event -> applySelection());
        createButton.setClickShortcut(ShortcutAction.KeyCode.ENTER);
        frame.addComponent(createButton);

        Button cancelButton = new StudioButton(messages.getMessage(Messages.Common.CANCEL));
        cancelButton.addClickListener((Button.ClickListener & Serializable) event -> close());
        frame.addComponent(cancelButton);
    }

    private Panel createSelectPanel() {
        itemList = new ListSelect();
        itemList.setWidth(100, Unit.PERCENTAGE);
        itemList.setStyleName("new-item-type");
        itemList.setImmediate(true);

        BeanItemContainer<SearchItem> ds = itemService.createNewItems();
        itemList.setContainerDataSource(ds);
        // Selecting the first entry up front lets Enter or Create work without a click, and
        // disallowing null selection keeps a value chosen.
        itemList.select(ds.firstItemId());

        itemList.setNullSelectionAllowed(false);

        // Shows one row per item so the whole list fits without scrolling; five items give five
        // rows.
        itemList.setRows(ds.size());
        itemList.setItemCaptionMode(AbstractSelect.ItemCaptionMode.PROPERTY);
        // Captions are read from the bean property of that name, which resolves to
        // SearchItem.getCaptionCapitalized.
        itemList.setItemCaptionPropertyId("captionCapitalized");

        Panel panel = new Panel(itemList);
        panel.addClickListener((MouseEvents.ClickListener & Serializable) event -> {
            if (event.isDoubleClick()) {
                applySelection();
            }
        });
        return panel;
    }

    private void applySelection() {
        // The value is the selected SearchItem bean itself, because a BeanItemContainer uses its
        // beans as item ids.
        SearchItem item = (SearchItem) itemList.getValue();
        itemService.openNewItem(item);
        close();
    }
}
