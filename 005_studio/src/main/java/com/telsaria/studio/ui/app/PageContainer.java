/*
 * Keeps the one page currently shown, opens and closes pages, and keeps a stack of pages hidden to
 * make room for others. openPage records its page in openingPage, then either hides the current
 * page onto the stack or asks it to close; hidePage and a forced closePage reopen openingPage
 * themselves once the slot is free, so openPage often finds its page already set on return.
 * Closing disposes the page, posts a ClosePageEvent, tells listeners and saves its history item,
 * while hiding only posts the event. While the app shows a modal window, hidePage and closePage
 * leave the current page in place.
 */
package com.telsaria.studio.ui.app;

import com.telsaria.studio.backend.EventEngine;
import com.telsaria.studio.backend.stat.StatManager;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.ui.Page;
import com.telsaria.studio.ui.PageHistory;
import com.telsaria.studio.ui.common.events.ClosePageEvent;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nullable;
import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Открытие страниц и отслеживание предыдущей открытой
 */
public class PageContainer {

    //region структура контейнера

    private StatManager statManager;
    private Project project;
    private EventEngine eventEngine;
    private App app;
    private ToolsPanel toolsPanel;
    private PageHistoryManager pageHistoryManager;
    private Navigator navigator;
    private ProjectView projectView;

    /**
     * Registers itself on the event engine at construction; stop undoes this when the container is
     * destroyed.
     */
    public PageContainer(StatManager statManager, Project project, EventEngine eventEngine, App app,
                         PageHistoryManager pageHistoryManager) {
        this.statManager = statManager;
        this.project = project;
        this.eventEngine = eventEngine;
        this.app = app;
        this.pageHistoryManager = pageHistoryManager;
        eventEngine.register(this);
    }

    @PreDestroy
    public void stop() {
        eventEngine.unregister(this);
    }

    //endregion

    public interface Listener {
        void pageChanged(@Nullable Page previousPage, @Nullable Page newPage);
    }

    private Logger log = LoggerFactory.getLogger(getClass());
    private Page openingPage;
    private Page page;
    private List<Listener> listeners = new ArrayList<>();
    /**
     * Pages hidden by openPage with addToStackCurrPage, oldest first; they are not disposed until
     * closePage reopens or closes them.
     */
    private List<StackPage> stackPages = new ArrayList<>();

    public boolean openPage(Page page, boolean addToStackCurrPage) {
        // Reopening the page already shown does nothing and returns false.
        if (Objects.equals(page, this.page)) {
            return false;
        }

        // Skipped when this call is the reopen done from hidePage or closePage, so one open is
        // counted once.
        if (page != openingPage) {
            statManager.onPageOpen(project, page.getName());
        }

        log.debug("Opening page {}", page);
        // Kept so that hidePage, or a forced closePage, can open this page once the current one is
        // gone. Not kept while a modal window is shown: neither can close the current page then.
        if (!app.hasModalWindow()) {
            openingPage = page;
        }
        if (this.page != null) {
            if (addToStackCurrPage && !app.hasModalWindow()) {
                stackPages.add(new StackPage(this.page));
                hidePage();
            } else {
                closePage(false);
            }
        }
        // Still null only if the old page left the slot without this page having been opened in
        // its place; if closePage(false) was refused, the old page stays and the method returns
        // false.
        if (this.page == null) {
            // prevPage is null here, so listeners are told (null, page); a closed page was already
            // reported as (page, null), and a hidden one not at all.
            Page prevPage = this.page;
            this.page = page;
            for (Listener listener : listeners) {
                listener.pageChanged(prevPage, page);
            }
            if (this.page != null) {
                this.page.opened();
            }
            openingPage = null;
            return true;
        }
        // Example: page A is shown and openPage(B, true) stacks A; hidePage clears the slot and
        // calls openPage(B), which sets B; back here this.page is B, so the result is true.
        return this.page == page;
    }

    /**
     * The beans are looked up lazily on first use. Focus goes to the navigator tree when the main
     * split panel is open and the tree takes it, otherwise to the search button of the tools
     * panel.
     */
    public void defaultFocus() {
        if (navigator == null) {
            navigator = app.getBean(Navigator.class);
        }
        if (projectView == null) {
            projectView = app.getBean(ProjectView.class);
        }
        if (projectView.isMainSplitPanelCollapsed() || !navigator.focusTreeIfOpened()) {
            if (toolsPanel == null) {
                toolsPanel = app.getBean(ToolsPanel.class);
            }
            toolsPanel.focusSearchBtn();
        }
    }

    public boolean openPage(Page page) {
        return openPage(page, false);
    }

    public void closePage(boolean force) {
        if (page == null)
            return;

        log.debug("Closing page {}, force={}", page, force);

        if (!app.hasModalWindow() && (force || page.confirmBeforeClose())) {
            final Page prevPage = page;
            // Cleared before disposal so the openPage calls below find an empty slot.
            page = null;
            defaultFocus();
            closePage(prevPage);
            // A forced close opens the page being opened and leaves the stack as it is. Otherwise,
            // if nothing is being opened, the last hidden page is popped and reopened; if a page
            // is being opened, every stacked page is closed if it agrees, or reopened if it
            // refuses, and the stack ends up empty.
            if (force && openingPage != null) {
                openPage(openingPage);
            } else if (!stackPages.isEmpty()) {
                if (openingPage == null) {
                    StackPage lastStackPage = stackPages.get(stackPages.size() - 1);
                    openPage(lastStackPage.getPage());
                    stackPages.remove(lastStackPage);
                } else {
                    Iterator<StackPage> stackPagesIterator = stackPages.iterator();
                    while (stackPagesIterator.hasNext()) {
                        Page closingPage = stackPagesIterator.next().getPage();
                        if (closingPage.confirmBeforeClose()) {
                            closePage(closingPage);
                        } else {
                            openPage(closingPage);
                        }
                        stackPagesIterator.remove();
                    }
                }
            }
        }
    }

    /**
     * Full close of a page that is no longer current: listeners first, then disposal, the event
     * and history; a PageHistory page with a null history item is not recorded.
     */
    private void closePage(Page page) {
        for (Listener listener : listeners) {
            listener.pageChanged(page, null);
        }
        page.dispose();
        eventEngine.post(new ClosePageEvent(page));

        if (page instanceof PageHistory) {
            SearchItem item = ((PageHistory) page).getPageHistoryItem();
            if (item != null) {
                pageHistoryManager.savePageHistoryItem(item);
            }
        }
    }

    /**
     * Unlike closePage, hiding asks for no confirmation, does not dispose the page, tells no
     * listener and saves no history, so the page can be shown again from the stack.
     */
    private void hidePage() {
        if (page == null)
            return;

        if (!app.hasModalWindow()) {
            Page prevPage = page;
            page = null;
            eventEngine.post(new ClosePageEvent(prevPage));
            if (openingPage != null) {
                openPage(openingPage);
            }
        }
    }

    public Page getPage() {
        return page;
    }

    public void addListener(Listener listener) {
        // Adding the same listener twice has no effect.
        if (!listeners.contains(listener))
            listeners.add(listener);
    }

}
