/*
 * Keeps a single current page for the studio and decides what happens to the page being replaced:
 * it is either closed through closePage or hidden into a history list that a later close reopens
 * from. A requested page that cannot be shown yet waits in pendingPage so the close and hide paths
 * can show it once the current page is gone. Listeners added through addListener, such as
 * NavigatorPanel, are told of each switch, with null as the new page when a page is released.
 * Closing and hiding do nothing while the app shows a modal window.
 */
package com.telsaria.studio.ui.app;

import com.telsaria.studio.backend.EventBus;
import com.telsaria.studio.backend.usage.PageContext;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.ui.AccordionItem;
import com.telsaria.studio.ui.ViewContent;
import com.telsaria.studio.ui.common.events.PageClosedEvent;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PageNavigator {

    /**
     * Receives a record of each page opened, keyed by project and page id.
     */
    private PageContext pageStateStore;

    private Project project;

    private EventBus eventBus;

    private App app;

    private ResourceRegistry resourceRegistry;

    public PageNavigator(PageContext pageStateStore, Project project, EventBus eventBus, App app,
                         ResourceRegistry resourceRegistry) {
        this.pageStateStore = pageStateStore;
        this.project = project;
        this.eventBus = eventBus;
        this.app = app;
        this.resourceRegistry = resourceRegistry;
        eventBus.register(this);
    }

    @PreDestroy
    public void dispose() {
        eventBus.unregister(this);
    }

    private Logger logger = LoggerFactory.getLogger(getClass());
    /**
     * The page on display, or null when none is shown.
     */
    private ViewContent currentPage;

    /**
     * A requested page not yet shown; set by openPage and cleared once it becomes current.
     */
    private ViewContent pendingPage;

    /**
     * This and the next two beans are fetched from the app on first use in loadNavigatorState and
     * then cached.
     */
    private NavigatorPanel navigatorView;

    private ToolsPanel pageLoader;

    private ProjectView pageChecker;

    /**
     * Notified in the order they were added.
     */
    private List<Focusable> listeners = new ArrayList<>();

    /**
     * Pages hidden by openPage with hidePreviousInstance, oldest first; closePage reopens the last
     * one or drains the whole list.
     */
    private List<PageHistoryEntry> pageHistory = new ArrayList<>();

    /**
     * Returns true only when page becomes the current page. A page equal to the current one
     * returns false at once; otherwise the current page is hidden or closed first, and if a page
     * is still current afterwards, page is not shown and false is returned.
     */
    public boolean openPage(ViewContent page, boolean hidePreviousInstance) {

        if (Objects.equals(page, currentPage))
            return false;

        // A page equal to pendingPage was already recorded when it was first requested, so showing
        // it later from closePage or hideCurrentPage records nothing more.
        if (!Objects.equals(page, pendingPage))
            pageStateStore.recordOpen(project, page.getPageId());

        logger.debug("Opening page {}", page);

        // Kept so closePage can open it itself once the current page is gone. Not kept while a
        // modal window is shown: nothing can close the current page then.
        if (!app.hasModalWindow())
            pendingPage = page;

        if (currentPage != null) {
            if (hidePreviousInstance) {
                // The page is shown below, not from hideCurrentPage, and the old page goes to
                // history only once it is hidden.
                ViewContent previous = currentPage;
                pendingPage = null;
                hideCurrentPage();
                if (!app.hasModalWindow())
                    pendingPage = page;
                if (currentPage == null)
                    pageHistory.add(new PageHistoryEntry(previous));
            } else
                closePage(false);
        }

        if (currentPage == null) {
            // Always null at this point, so listeners receive (null, page).
            ViewContent old = currentPage;
            currentPage = page;
            for (Focusable listener : listeners) {
                listener.onPageChanged(old, page);
            }

            if (currentPage != null) {
                currentPage.onShow();
            }
            // Cleared so a later forced closePage does not show again a page that is already
            // current.
            pendingPage = null;
            return true;
        }
        return false;
    }

    /**
     * In right splitter mode handleSelectedTab is not called at all and focus goes straight to the
     * tools search; otherwise the search is focused only when the navigator could not activate its
     * selected tab.
     */
    public void loadNavigatorState() {
        if (navigatorView == null)
            navigatorView = app.getBean(NavigatorPanel.class);
        if (pageChecker == null) pageChecker = app.getBean(ProjectView.class);
        if (pageChecker.isRightSplitterMode() || !navigatorView.handleSelectedTab()) {
            if (pageLoader == null) pageLoader = app.getBean(ToolsPanel.class);
            pageLoader.focusSearch();
        }
    }

    public boolean showPage(ViewContent page) {
        return openPage(page, false);
    }

    /**
     * Does nothing with no current page, while a modal window is shown, or when force is false and
     * the page refuses to close. Otherwise the page is dropped, focus moves back to the navigator
     * or tools search, and the page is released before any follow-up page is shown.
     */
    public void closePage(boolean force) {
        if (currentPage == null)
            return;
        logger.debug("Closing page {}, force={}", currentPage, force);
        if (app.hasModalWindow())
            return;
        if (force || currentPage.canClose()) {
            ViewContent old = currentPage;
            currentPage = null;

            // currentPage is already null here, so focus is moved while no page is shown.
            loadNavigatorState();

            releasePage(old);
            // A forced close shows the waiting page and leaves the history as it is. Otherwise,
            // with no page waiting, the most recent history entry is reopened. With a page
            // waiting, the whole history is drained: closable pages are released and the rest are
            // shown.
            if (force && pendingPage != null)
                showPage(pendingPage);
            else if (pageHistory.isEmpty())
                return;
            else if (pendingPage == null) {
                // The most recent hidden page is shown first and removed from history afterwards.
                PageHistoryEntry entry = pageHistory.get(pageHistory.size() - 1);
                showPage(entry.getPage());
                pageHistory.remove(entry);
            } else {
                for (Iterator<PageHistoryEntry> iterator = pageHistory.iterator(); iterator.hasNext(); ) {
                    PageHistoryEntry entry = iterator.next();
                    ViewContent page = entry.getPage();
                    if (page.canClose()) {
                        releasePage(page);
                    } else
                        showPage(page);
                    iterator.remove();
                }
            }
        }
    }

    /**
     * Full teardown of a page: listeners see (page, null), then onClose runs, then PageClosedEvent
     * is posted, and an AccordionItem's search result, if any, is handed back to the resource
     * registry.
     */
    private void releasePage(ViewContent page) {
        for (Focusable listener : listeners) {
            listener.onPageChanged(page, null);
        }
        page.onClose();
        eventBus.post(new PageClosedEvent(page));
        if (page instanceof AccordionItem) {
            SearchResult res = ((AccordionItem) page).getSearchResult();
            if (res != null)
                resourceRegistry.release(res);
        }
    }

    /**
     * Unlike releasePage, this only posts PageClosedEvent: listeners are not told, onClose is not
     * called and resources are kept, leaving the page able to come back from history.
     */
    private void hideCurrentPage() {
        if (currentPage == null)
            return;
        if (app.hasModalWindow())
            return;
        ViewContent old = currentPage;
        currentPage = null;
        eventBus.post(new PageClosedEvent(old));

        if (pendingPage != null)
            showPage(pendingPage);
    }

    public ViewContent getCurrentPage() {
        return currentPage;
    }

    /**
     * Checked with contains, so adding an equal listener twice keeps a single entry.
     */
    public void addListener(Focusable listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }
}
