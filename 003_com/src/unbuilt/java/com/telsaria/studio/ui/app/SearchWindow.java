/*
 * Popup with a search tab and a history tab for opening search items. Each show call stores the
 * mode and rebuilds the whole panel, so the search combo box and history list reload from their
 * providers every time. Picking an item in the combo box, or calling applySelection for the
 * history list, hides the popup and passes the item to searchProvider.openItem.
 */
package com.telsaria.studio.ui.app;

import com.telsaria.studio.common.Messages;
import com.vaadin.data.Property;
import com.vaadin.data.util.BeanItemContainer;
import com.vaadin.event.MouseEvents;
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

public class SearchWindow extends PopupView {

    private SearchManager searchProvider;
    private SearchResults historyProvider;
    private Messages messages;
    PageNavigator pageNavigator;

    private ComboBox searchField;
    private ListSelect historyList;

    TabSheet tabSheet;
    /**
     * Tab in use; set by show and updated by onTabChanged when the user switches tabs.
     */
    Mode mode;

    public SearchWindow(SearchManager searchProvider, SearchResults historyProvider, Messages messages, PageNavigator pageNavigator) {
        super("", new Label(""));
        this.searchProvider = searchProvider;
        this.historyProvider = historyProvider;
        this.messages = messages;
        this.pageNavigator = pageNavigator;

        // The popup does not close just because the pointer leaves it.
        setHideOnMouseOut(false);
        addStyleName("search-popup");
    }

    public void show(Mode mode) {
        this.mode = mode;
        initPanel();
        setPopupVisible(true);
    }

    private void initPanel() {
        Panel popupPanel = new Panel();
        popupPanel.addAction(new CloseShortcutAction(this));
        popupPanel.addAction(new OpenShortcutAction(this));
        popupPanel.addAction(new HistoryShortcutAction(this));
        // divider
        popupPanel.addAction(new SearchShortcutAction(this, 191));
        // numpad divide key
        popupPanel.addAction(new SearchShortcutAction(this, 111));
        popupPanel.setWidth(420, Sizeable.Unit.PIXELS);

        tabSheet = new TabSheet();
        tabSheet.setWidth(100, Sizeable.Unit.PERCENTAGE);

        Layout searchLayout = createSearchLayout();
        Layout historyLayout = createHistoryLayout();

        tabSheet.addTab(searchLayout, messages.getMessage("SearchWindow.search"));
        tabSheet.addTab(historyLayout, messages.getMessage("SearchWindow.history"));

        // A TabSheet selects its first added tab, search, by default, so only HISTORY needs an
        // explicit selection.
        if (mode == Mode.HISTORY) {
            tabSheet.setSelectedTab(historyLayout);
            historyList.focus();
        } else if (mode == Mode.SEARCH) {
            searchField.focus();
        }

        // Added after the initial selection, so selecting the history tab above does not run
        // onTabChanged. The intersection cast makes the lambda Serializable, as Vaadin components
        // may be serialized with the session.
        tabSheet.addSelectedTabChangeListener((TabSheet.SelectedTabChangeListener & Serializable)
                event -> onTabChanged(searchLayout, historyLayout, event));

        popupPanel.setContent(tabSheet);

        setContent(createContent("", popupPanel));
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
        // Immediate mode sends a pick to the server right away, so goToAction runs as soon as an
        // item is chosen.
        searchField.setImmediate(true);
        searchField.addValueChangeListener((Property.ValueChangeListener & Serializable) this::goToAction);
        searchField.setContainerDataSource(searchProvider.createSearchItems());
        searchField.setFilteringMode(FilteringMode.CONTAINS);
        searchLayout.addComponent(searchField);
        return searchLayout;
    }

    /**
     * A null value, as when the field is cleared, is ignored; otherwise the popup closes before
     * the item opens. For item types that ask for default focus, refreshIfNeeded then moves focus
     * to the tools panel's search. It does so when the project view is in right-splitter mode or
     * the navigator layout's selected tab lacks focus.
     */
    private void goToAction(Property.ValueChangeEvent event) {
        Object value = event.getProperty().getValue();
        if (value != null) {
            setPopupVisible(false);

            SearchItem searchItem = (SearchItem) value;
            searchProvider.openItem(searchItem);
            if (searchItem.getType() != null && searchItem.getType().isNeededDefaultFocus()) {
                pageNavigator.refreshIfNeeded();
            }
        }
    }

    private Layout createHistoryLayout() {
        VerticalLayout historyLayout = new VerticalLayout();
        historyLayout.setSpacing(true);
        historyLayout.setMargin(true);

        historyList = new ListSelect();
        historyList.setWidth(100, Sizeable.Unit.PERCENTAGE);
        historyList.setStyleName("new-item-type");
        historyList.setImmediate(true);
        BeanItemContainer<SearchItem> itemContainer = historyProvider.createContainer();
        historyList.setContainerDataSource(itemContainer);
        // Preselects the first history entry so applySelection has a value before the user picks
        // one.
        historyList.select(itemContainer.firstItemId());
        historyList.setNullSelectionAllowed(false);
        historyList.setRows(10);

        Panel panel = new Panel(historyList);
        // Clicks are caught on the wrapping panel; onHistoryDoubleClick acts only on double
        // clicks.
        panel.addClickListener((MouseEvents.ClickListener & Serializable) this::onHistoryDoubleClick);

        historyLayout.addComponent(panel);
        return historyLayout;
    }

    public enum Mode {
        SEARCH, HISTORY
    }

    final void applySelection() {
        setPopupVisible(false);

        SearchItem searchItem = (SearchItem) historyList.getValue();
        searchProvider.openItem(searchItem);
    }

    private void onHistoryDoubleClick(MouseEvents.ClickEvent event) {
        if (event.isDoubleClick()) {
            applySelection();
        }
    }

    /**
     * Compares by identity with the layouts built in the same initPanel call, so mode follows the
     * tab being shown.
     */
    private void onTabChanged(Layout searchLayout, Layout historyLayout, TabSheet.SelectedTabChangeEvent event) {
        if (event.getTabSheet().getSelectedTab() == searchLayout) {
            mode = Mode.SEARCH;
            searchField.focus();
        } else if (event.getTabSheet().getSelectedTab() == historyLayout) {
            mode = Mode.HISTORY;
            historyList.focus();
        }
    }
}
