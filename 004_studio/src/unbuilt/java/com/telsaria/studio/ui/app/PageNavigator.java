/*
 * Tracks the one page that is shown and switches between pages, respecting a busy app and pages
 * that refuse to close. Opening a page first closes or dismisses the current one, keeping the
 * request as pendingPage so the close path can open it. Pages left by a waiting open are stacked
 * in pageHistory and reopened newest first when a later close finds nothing pending. A
 * PageClosedEvent is posted for every close and dismissal.
 */
package com.telsaria.studio.ui.app;

import com.telsaria.studio.backend.EventBus;
import com.telsaria.studio.backend.context.BackendContext;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.ui.PageView;
import com.telsaria.studio.ui.common.events.PageClosedEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PageNavigator {
    private BackendContext dataService;
    private Project project;
    private EventBus eventBus;
    private App app;
    private ToolsPanel refresher;

    private Logger log = LoggerFactory.getLogger(getClass());

    private PageView currentPage;
    private PageView pendingPage;

    private List<PageChangeListener> listeners = new ArrayList<>();
    private List<PageHistoryEntry> pageHistory = new ArrayList<>();

    public PageNavigator(BackendContext dataService, Project project, EventBus eventBus, App app) {
        this.dataService = dataService;
        this.project = project;
        this.eventBus = eventBus;
        this.app = app;
        eventBus.register(this);
    }

    public boolean openPage(PageView page, boolean wait) {
        // Reopening the page already shown does nothing and is not tracked again.
        if (Objects.equals(page, currentPage)) {
            return false;
        }

        // A page equal to pendingPage was tracked when it was first requested, so reopening it
        // from the close path is not counted twice.
        if (!Objects.equals(page, pendingPage))
            dataService.trackPageOpening(project, page.getText());

        log.debug("Opening page {}", page);
        // Remembered so that a forced close or a dismissal can open it afterwards. Not remembered
        // while the app is busy: neither can close the current page then.
        if (!app.isBusy())
            pendingPage = page;
        if (currentPage != null) {
            // With wait, the current page is saved to history and dismissed without asking
            // isClosable. Without wait, closePage(false) may refuse, which leaves the current page
            // in place and makes this return false.
            if (wait) {
                if (!app.isBusy()) {
                    pageHistory.add(new PageHistoryEntry(currentPage));
                }
                dismissCurrentPage();
            } else {
                closePage(false);
            }
        }
        if (currentPage == null) {
            PageView oldPage = currentPage;
            currentPage = page;
            for (PageChangeListener pageChangeListener : listeners) {
                pageChangeListener.onPageChanged(oldPage, page);
            }
            if (currentPage != null)
                currentPage.onShow();

            pendingPage = null;

            return true;
        }
        return false;
    }

    private void refreshState() {
        if (refresher == null) {
            refresher = app.getRequiredBean(ToolsPanel.class);
        }

        refresher.focusSearch();
    }

    public boolean openPage(PageView page) {
        return openPage(page, false);

    }

    public void closePage(boolean force) {
        if (currentPage == null)
            return;

        log.debug("Closing page {}, force={}", currentPage, force);

        // Nothing happens while the app is busy, or when force is false and the page is not
        // closable.
        if (!app.isBusy())
            if (force || currentPage.isClosable()) {
                PageView oldPage = currentPage;
                currentPage = null;
                for (PageChangeListener pageChangeListener : listeners) {
                    pageChangeListener.onPageChanged(oldPage, null);
                }
                oldPage.onHide();
                refreshState();

                eventBus.post(new PageClosedEvent(oldPage));

                // An ordinary close made by openPage leaves pendingPage set, so neither branch
                // runs and openPage shows the new page itself. A forced close opens the pending
                // page; otherwise the newest history entry is reopened and then removed.
                if (force && pendingPage != null)
                    openPage(pendingPage);
                else if (pendingPage == null && !pageHistory.isEmpty()) {
                    PageHistoryEntry entry = pageHistory.get(pageHistory.size() - 1);
                    openPage(entry.getPage());
                    pageHistory.remove(entry);
                }
            }
    }

    /**
     * Unlike closePage, this ignores isClosable and does not notify listeners or call onHide; it
     * then opens the pending page through a nested openPage call.
     */
    private void dismissCurrentPage() {
        if (currentPage == null)
            return;

        if (!app.isBusy()) {
            PageView oldPage = currentPage;
            currentPage = null;

            eventBus.post(new PageClosedEvent(oldPage));
            if (pendingPage != null)
                openPage(pendingPage);

        }
    }

    public PageView getCurrentPage() {
        return currentPage;
    }

    public void addListener(PageChangeListener listener) {
        // A listener added twice is kept once.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }
}
