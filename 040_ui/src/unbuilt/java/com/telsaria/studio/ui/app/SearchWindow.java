/*
 * Popup view with a search tab and a history tab, rebuilt from scratch on each show. show stores
 * the mode, and buildPanel registers the keyboard shortcuts, builds both tabs and selects and
 * focuses the one that matches the mode. A tab-change listener keeps mode and focus in step with
 * later tab switches. Picking a search result, or double-clicking in the history panel, hides the
 * popup and hands the SearchResult to searchService.open.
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

    private SearchService searchService;

    private HistoryProvider historyProvider;

    private Messages messages;

    /**
     * Package-visible so CloseAction can hide the host too.
     */
    PopupHost popupHost;

    private ComboBox searchField;

    private ListSelect historyList;

    TabSheet tabs;

    /**
     * Current tab mode, set by show and then updated by the tab-change listener.
     */
    SearchMode mode;

    public SearchWindow(SearchService searchService, HistoryProvider historyProvider, Messages messages, PopupHost popupHost) {
        // The empty minimized text and label are placeholders; buildPanel replaces the content.
        super("", new Label(""));
        this.searchService = searchService;
        this.historyProvider = historyProvider;
        this.messages = messages;
        this.popupHost = popupHost;

        // Keeps the popup open when the mouse leaves it; it closes through the Escape shortcut or
        // by picking a result.
        setHideOnMouseOut(false);
        addStyleName("search-popup");
    }

    public void show(SearchMode mode) {
        this.mode = mode;
        // Each call builds new components, so the search and history containers are fetched again
        // every time.
        buildPanel();

        setPopupVisible(true);
    }

    private void buildPanel() {
        Panel panel = new Panel();

        // The shortcuts are attached to the panel, so they work while focus is inside it.
        panel.addAction(new CloseAction(this));
        panel.addAction(new OpenSelectionAction(this));
        panel.addAction(new ShowHistoryAction(this));
        // '/' key
        panel.addAction(new ShowSearchAction(this, 191));
        // numpad '/' key
        panel.addAction(new ShowSearchAction(this, 111));

        panel.setWidth(420, Sizeable.Unit.PIXELS);

        tabs = new TabSheet();
        tabs.setWidth(100, Sizeable.Unit.PERCENTAGE);

        // Both tabs are built before any focus call, because the focus calls below use the fields
        // these builders assign.
        Layout searchTab = buildSearchTab();
        Layout historyTab = buildHistoryTab();

        tabs.addTab(searchTab, messages.getMessage("SearchWindow.search"));
        tabs.addTab(historyTab, messages.getMessage("SearchWindow.history"));

        // The search tab is added first and is therefore selected by default, so only history
        // needs an explicit select. A null mode focuses neither field.
        if (mode == SearchMode.HISTORY) {
            tabs.setSelectedTab(historyTab);

            historyList.focus();
        } else if (mode == SearchMode.SEARCH) {
            searchField.focus();
        }

        // Added after the initial selection, so that selection is handled by the code above rather
        // than by this listener.
        tabs.addSelectedTabChangeListener((TabSheet.SelectedTabChangeListener & Serializable) event -> {
            if (event.getTabSheet().getSelectedTab() == searchTab) {
                mode = SearchMode.SEARCH;

                searchField.focus();
            } else if (event.getTabSheet().getSelectedTab() == historyTab) {
                mode = SearchMode.HISTORY;

                historyList.focus();
            }
        });

        panel.setContent(tabs);

        // The minimized text is empty; the panel is what the popup shows.
        setContent(createContent("", panel));
    }

    private Layout buildSearchTab() {
        HorizontalLayout searchTab = new HorizontalLayout();
        searchTab.setSpacing(true);
        searchTab.setMargin(true);
        searchTab.setWidth(100, Sizeable.Unit.PERCENTAGE);

        searchField = new ComboBox();
        searchField.setIcon(FontAwesome.SEARCH);
        searchField.setWidth("100%");
        searchField.setStyleName("universal-search");
        searchField.addStyleName("inline-icon");

        searchField.setImmediate(true);
        // Immediate mode sends each selection to the server at once, so choosing a result opens it
        // without any further step.
        searchField.addValueChangeListener((Property.ValueChangeListener & Serializable) this::onSearchValueChange);

        searchField.setContainerDataSource(searchService.getSearchContainer());

        // CONTAINS matches typed text anywhere in an item's caption, not only at its start.
        searchField.setFilteringMode(FilteringMode.CONTAINS);

        searchTab.addComponent(searchField);

        return searchTab;
    }

    private void onSearchValueChange(Property.ValueChangeEvent event) {
        Object object = event.getProperty().getValue();

        // A cleared field yields null, which is ignored.
        if (object != null) {
            setPopupVisible(false);

            SearchResult searchResult = (SearchResult) object;

            searchService.open(searchResult);
        }
    }

    private Layout buildHistoryTab() {
        VerticalLayout layout = new VerticalLayout();
        layout.setSpacing(true);
        layout.setMargin(true);

        historyList = new ListSelect();
        historyList.setWidth(100, Sizeable.Unit.PERCENTAGE);
        historyList.setStyleName("new-item-type");

        historyList.setImmediate(true);

        BeanItemContainer<SearchResult> historyContainer = historyProvider.getHistoryContainer();

        historyList.setContainerDataSource(historyContainer);
        // Preselects the first history entry so a double-click has a value. With an empty
        // container, firstItemId is null and nothing is selected.
        historyList.select(historyContainer.firstItemId());
        // Once set after the preselect, the user can move the selection but can't clear it.
        historyList.setNullSelectionAllowed(false);

        historyList.setRows(10);

        Panel panel = new Panel(historyList);

        // The double-click is caught on the panel that wraps the list and opens whatever entry the
        // list has selected.
        panel.addClickListener((MouseEvents.ClickListener & Serializable) event -> {
            if (event.isDoubleClick()) {
                selectCurrent();
            }
        });

        layout.addComponent(panel);

        return layout;
    }

    final void selectCurrent() {
        setPopupVisible(false);

        SearchResult searchResult = (SearchResult) historyList.getValue();
        searchService.open(searchResult);
    }
}
