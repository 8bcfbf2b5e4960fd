/*
 * Shows a popup with two tabs, one to search and one to browse page history, and sends the chosen
 * SearchItem to SearchManager, which does the navigation. Each showPopup call stores the requested
 * Mode and then rebuilds the whole panel. The rebuild fetches fresh containers from SearchManager
 * and PageHistoryManager and selects and focuses the tab that matches the mode. After that,
 * switching tabs keeps the mode field in step with the visible tab. Keyboard actions are attached
 * to the content panel, so they work while focus is inside the popup.
 */
package com.telsaria.studio.ui.app;

import com.telsaria.studio.common.Messages;
import com.vaadin.data.Property;
import com.vaadin.data.util.BeanItemContainer;
import com.vaadin.event.Action;
import com.vaadin.event.MouseEvents;
import com.vaadin.event.ShortcutAction;
import com.vaadin.server.FontAwesome;
import com.vaadin.server.Sizeable;
import com.vaadin.shared.ui.combobox.FilteringMode;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Layout;
import com.vaadin.ui.ListSelect;
import com.vaadin.ui.Panel;
import com.vaadin.ui.PopupView;
import com.vaadin.ui.TabSheet;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;

/**
 * The popup's real content is built in initPanel on each showPopup call.
 */
public class SearchWindow extends PopupView {
    private SearchManager searchManager;
    private PageHistoryManager pageHistoryManager;
    private Messages msg;
    PageContainer pageContainer;

    private ComboBox searchField;
    private ListSelect historyItemSelect;
    TabSheet tabSheet;
    /**
     * Holds the tab currently shown, kept current by the tab change listener.
     */
    Mode mode;

    public enum Mode {
        SEARCH,
        HISTORY
    }

    public SearchWindow(SearchManager searchManager, PageHistoryManager pageHistoryManager, Messages msg, PageContainer pageContainer) {
        super("", new Label(""));

        this.searchManager = searchManager;
        this.pageHistoryManager = pageHistoryManager;
        this.msg = msg;
        this.pageContainer = pageContainer;

        // Keeps the popup open when the pointer leaves it, so only explicit setPopupVisible(false)
        // calls close it.
        setHideOnMouseOut(false);
        addStyleName("search-popup");
    }

    /**
     * Set mode first, because initPanel reads it to choose the starting tab and focus.
     */
    public void showPopup(Mode mode) {
        this.mode = mode;
        initPanel();
        setPopupVisible(true);
    }

    private void initPanel() {
        Panel contentPanel = new Panel();
        contentPanel.addAction(new CloseShortcutAction(this));
        contentPanel.addAction(new OpenSelectionAction(this));
        contentPanel.addAction(new ShowHistoryAction(this));
        // slash and numpad slash key codes
        contentPanel.addAction(new ShowSearchAction(this, 191));
        contentPanel.addAction(new ShowSearchAction(this, 111));
        // A fixed pixel width keeps the popup size independent of the page layout.
        contentPanel.setWidth(420, Sizeable.Unit.PIXELS);

        tabSheet = new TabSheet();
        tabSheet.setWidth(100, Sizeable.Unit.PERCENTAGE);

        Layout searchLayout = createSearchLayout();
        Layout historyLayout = createHistoryLayout();

        tabSheet.addTab(searchLayout, msg.get("SearchWindow.search"));
        tabSheet.addTab(historyLayout, msg.get("SearchWindow.history"));

        //go to tab by default
        if (mode == Mode.HISTORY) {
            tabSheet.setSelectedTab(historyLayout);
            historyItemSelect.focus();

        } else if (mode == Mode.SEARCH) {
            searchField.focus();
        }

        // The intersection cast makes the lambda Serializable, which Vaadin needs to serialize
        // components with the session.
        tabSheet.addSelectedTabChangeListener((TabSheet.SelectedTabChangeListener & Serializable) event -> {
            if (event.getTabSheet().getSelectedTab() == searchLayout) {
                mode = Mode.SEARCH;
                searchField.focus();
            } else if (event.getTabSheet().getSelectedTab() == historyLayout) {
                mode = Mode.HISTORY;
                historyItemSelect.focus();
            }
        });

        contentPanel.setContent(tabSheet);

        // Wraps the panel as the popup content, with an empty minimized text.
        this.setContent(createContent("", contentPanel));
    }

    private Layout createSearchLayout() {
        HorizontalLayout searchLayout = new HorizontalLayout();
        searchLayout.setSpacing(true);
        searchLayout.setMargin(true);
        searchLayout.setWidth(100, Sizeable.Unit.PERCENTAGE);

        searchField = new ComboBox();
        searchField.setIcon(FontAwesome.SEARCH);
        searchField.setWidth("100%");
        searchField.setStyleName("universal-search");
        searchField.addStyleName("inline-icon");
        // Sends each value change to the server at once, so picking an entry navigates without a
        // further round trip.
        searchField.setImmediate(true);
        searchField.addValueChangeListener((Property.ValueChangeListener & Serializable) this::goToAction);
        // CONTAINS filtering matches typed text anywhere in an item caption, not only at its
        // start.
        searchField.setContainerDataSource(searchManager.initSearchItems());
        searchField.setFilteringMode(FilteringMode.CONTAINS);

        searchLayout.addComponent(searchField);

        return searchLayout;
    }

    /**
     * Runs when the search combo's value changes. A null value, such as when the field is cleared,
     * does nothing. Otherwise the popup is hidden before the item is processed, and focus goes
     * back to the page only when the item's type asks for it.
     */
    void goToAction(Property.ValueChangeEvent event) {
        Property property = event.getProperty();
        Object value = property.getValue();
        if (value != null) {
            setPopupVisible(false);
            SearchItem searchItem = (SearchItem) value;
            searchManager.processSearchItem(searchItem);
            if (searchItem.getType() != null && searchItem.getType().isNeededDefaultFocus()) {
                pageContainer.defaultFocus();
            }
        }
    }

    private Layout createHistoryLayout() {
        VerticalLayout historyLayout = new VerticalLayout();
        historyLayout.setSpacing(true);
        historyLayout.setMargin(true);

        // History entries appear in a scrolling list of ten visible rows.
        historyItemSelect = new ListSelect();
        historyItemSelect.setWidth(100, Sizeable.Unit.PERCENTAGE);
        historyItemSelect.setStyleName("new-item-type");
        historyItemSelect.setImmediate(true);

        BeanItemContainer<SearchItem> container = pageHistoryManager.initHistoryItems();
        historyItemSelect.setContainerDataSource(container);
        // Preselecting the first entry gives Enter and double-click something to open as soon as
        // the tab appears.
        historyItemSelect.select(container.firstItemId());
        historyItemSelect.setNullSelectionAllowed(false);
        historyItemSelect.setRows(10);

        Panel selectPanel = new Panel(historyItemSelect);
        // The listener is attached to the wrapping panel, so a double-click anywhere in it opens
        // the current selection.
        selectPanel.addClickListener((MouseEvents.ClickListener & Serializable) event -> {
            if (event.isDoubleClick()) {
                openItem();
            }
        });

        historyLayout.addComponent(selectPanel);

        return historyLayout;
    }

    /**
     * Closes the popup and processes whatever the history list has selected at that moment.
     */
    void openItem() {
        setPopupVisible(false);
        SearchItem selected = (SearchItem) historyItemSelect.getValue();
        searchManager.processSearchItem(selected);
    }

    /**
     * Escape closes the popup and returns focus to the page container.
     */
    private class PopupCloseAction extends ShortcutAction implements Action.Listener {
        public PopupCloseAction() {
            super("Close", ShortcutAction.KeyCode.ESCAPE, new int[0]);
        }

        @Override
        public void handleAction(Object sender, Object target) {
            SearchWindow.this.setPopupVisible(false);
            SearchWindow.this.pageContainer.defaultFocus();
        }
    }

    private class OpenHistoryItemAction extends ShortcutAction implements Action.Listener {
        public OpenHistoryItemAction() {
            super("Open", ShortcutAction.KeyCode.ENTER, new int[0]);
        }

        @Override
        public void handleAction(Object sender, Object target) {
            // Enter opens a history entry only on the history tab, so pressing Enter in the search
            // tab does not open a history selection.
            if (mode == Mode.HISTORY) {
                openItem();
            }
        }
    }

    private class OpenHistoryTabAction extends ShortcutAction implements Action.Listener {
        public OpenHistoryTabAction() {
            // Ctrl+Shift+H selects tab index 1, the history tab, because it was added second. The
            // tab change listener then updates the mode and the focus.
            super("History", ShortcutAction.KeyCode.H, new int[]{ShortcutAction.ModifierKey.CTRL, ShortcutAction.ModifierKey.SHIFT});
        }

        @Override
        public void handleAction(Object sender, Object target) {
            tabSheet.setSelectedTab(1);
        }
    }

    private class OpenSearchTabAction extends ShortcutAction implements Action.Listener {
        public OpenSearchTabAction(int keyCode) {
            // The key code comes from the caller and is always combined with Alt. Index 0 is the
            // search tab.
            super("Search", keyCode, new int[]{ShortcutAction.ModifierKey.ALT});
        }

        @Override
        public void handleAction(Object sender, Object target) {
            tabSheet.setSelectedTab(0);
        }
    }

}
