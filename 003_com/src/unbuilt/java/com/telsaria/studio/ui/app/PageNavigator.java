package com.telsaria.studio.ui.app;

import com.telsaria.studio.backend.EventEngine;
import com.telsaria.studio.backend.settings.EditorSettings;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.ui.PageView;
import com.telsaria.studio.ui.SearchItemProvider;
import com.telsaria.studio.ui.common.holder.ValueHolder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the current page and a history of pages to return to, and tells listeners about page
 * changes.
 */
public class PageNavigator {

    private EditorSettings dataStore;
    private Project userSettings;

    private EventEngine eventBus;

    private App app;
    private ToolsPanel dataRefresher;

    private SearchResults searchHistory;

    private NavigatorLayout checker;
    private ProjectView accessChecker;

    private PageView pendingPage;

    public PageNavigator(EditorSettings dataStore, Project userSettings, EventEngine eventBus,
                         App app, SearchResults searchHistory) {
        this.dataStore = dataStore;
        this.userSettings = userSettings;
        this.eventBus = eventBus;
        this.app = app;
        this.searchHistory = searchHistory;
        // Subscribed for the object's whole life; destroy removes the subscription.
        eventBus.register(this);
    }

    @PreDestroy
    public void destroy() {
        eventBus.unregister(this);
    }

    private Logger log = LoggerFactory.getLogger(this.getClass());

    private PageView currentPage;

    private List<PageChangeListener> pageListeners = new ArrayList<>();
    private List<PageHolder> pageHistory = new ArrayList<>();

    /**
     * @param page          page instance
     * @param addToNavigate add current page to navigation history to return later
     * @return if new page instance is set or not
     */
    public boolean openPage(PageView page, boolean addToNavigate) {
        // Reopening the current page, by equals, does nothing and does not store the last page.
        if (Objects.equals(page, this.currentPage)) {
            return false;
        }

        // save last page
        dataStore.setLastPage(userSettings, page.getPageId());

        log.debug("Opening page {}", page);
        // Set before the current page is closed, so that closing can show this page in its place.
        // Not set while the app is locked: nothing can close the current page then.
        if (!app.isLocked()) {
            pendingPage = page;
        }

        // Close/hide previous page
        if (currentPage != null) {
            if (addToNavigate) {
                if (!app.isLocked()) {
                    pageHistory.add(new PageHolder(currentPage));
                }
                dismissCurrentPage();
            } else {
                closePage(false);
            }
        }

        // Still non-null if the previous page refused to close or was locked. It is also non-null
        // if the nested showPage already opened the pending page.
        if (currentPage == null) {
            PageView previousPage = currentPage;
            currentPage = page;

            for (PageChangeListener pageListener : pageListeners) {
                pageListener.onPageChanged(previousPage, currentPage);
            }

            if (currentPage != null) {
                currentPage.onShow();
            }

            pendingPage = null;

            return true;
        }
        return false;
    }

    /**
     * Looks up the components once and caches them. Search gets focus when the project view is in
     * right splitter mode or the navigator tab lacks focus.
     */
    public void refreshIfNeeded() {
        if (checker == null) {
            checker = app.get(NavigatorLayout.class);
        }
        if (accessChecker == null) {
            accessChecker = app.get(ProjectView.class);
        }
        if (accessChecker.isRightSplitterMode() || !checker.hasSelectedTabFocus()) {
            if (dataRefresher == null) {
                dataRefresher = app.get(ToolsPanel.class);
            }
            dataRefresher.focusSearch();
        }
    }

    /**
     * @param page page instance
     * @return if new page instance is set or not
     */
    public boolean showPage(PageView page) {
        return openPage(page, false);
    }

    /**
     * @param force if true the page is closed even if it does not allow closing
     */
    public void closePage(boolean force) {
        if (currentPage == null) {
            return;
        }

        log.debug("Closing page {}, force={}", currentPage, force);

        // A locked app blocks every close, even a forced one. A normal close also needs the page
        // to be enabled.
        if (!app.isLocked() && (force || currentPage.isPageEnabled())) {
            PageView closedPage = this.currentPage;
            // Cleared before disposal so that the nested showPage calls find no current page.
            this.currentPage = null;

            refreshIfNeeded();
            disposePage(closedPage);

            // A forced close while another page is being opened shows that page
            if (force && pendingPage != null) {
                showPage(pendingPage);
            } else if (!pageHistory.isEmpty()) {
                // If history is not empty, navigate to last page
                // Simple close page
                if (pendingPage == null) {
                    // Takes the newest history entry; it is removed by identity after being shown.
                    PageHolder lastPage = pageHistory.get(pageHistory.size() - 1);
                    showPage(lastPage.getPage());
                    pageHistory.remove(lastPage);
                } else {
                    // Another page is pending: dispose or show every page of the history
                    Iterator<PageHolder> pageIterator = pageHistory.iterator();
                    while (pageIterator.hasNext()) {
                        PageHolder historyItem = pageIterator.next();
                        PageView page = historyItem.getPage();
                        if (page.isPageEnabled()) {
                            disposePage(page);
                        } else {
                            showPage(page);
                        }
                        // Every history entry is dropped, whichever branch it took.
                        pageIterator.remove();
                    }
                }
            }
        }
    }

    /**
     * Listeners are told first, then the page is disposed and published. Pages providing a search
     * item are added to the search history.
     */
    private void disposePage(PageView closedPage) {
        for (PageChangeListener pageListener : pageListeners) {
            pageListener.onPageChanged(closedPage, null);
        }

        closedPage.dispose();

        eventBus.post(new ValueHolder(closedPage));

        if (closedPage instanceof SearchItemProvider) {
            SearchItem searchItem = ((SearchItemProvider) closedPage).getSearchItem();
            if (searchItem != null) {
                searchHistory.indexItem(searchItem);
            }
        }
    }

    /**
     * Unlike closePage, the page is not disposed, so it can be shown again from the history. While
     * the app is locked the current page stays.
     */
    private void dismissCurrentPage() {
        if (currentPage == null) {
            return;
        }
        if (!app.isLocked()) {
            PageView dismissed = this.currentPage;
            this.currentPage = null;

            eventBus.post(new ValueHolder(dismissed));

            if (pendingPage != null) {
                showPage(pendingPage);
            }
        }
    }

    public PageView getCurrentPage() {
        return currentPage;
    }

    public void addPageListener(PageChangeListener pageListener) {
        // A listener equal to one already registered is not added again.
        if (!pageListeners.contains(pageListener)) {
            pageListeners.add(pageListener);
        }
    }
}
