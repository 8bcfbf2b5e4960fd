/*
 * Holds one search results card and runs its queries off the UI thread. setQuery trims and records
 * the query, clears the panel, and for a non-blank query submits handleQuery to the application
 * executor. The filled group is applied back through invokeLater, but only if myQuery still equals
 * the query it ran for, so a newer setQuery or setEmpty drops older results. When the panel is an
 * AppComponentsPanelWithLoading, its placeholder shows while a query runs.
 */
package com.telsaria.studio.intellij.ui.appcomponents;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.ui.components.JBScrollPane;
import com.intellij.util.concurrency.AppExecutorUtil;
import com.intellij.util.ui.JBUI;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The results card of a tab's search: setQuery runs the query (handleQuery, in the background)
 * and shows what it found as one group. tabIndex is its card, backTabIndex the tab it belongs to.
 */
public abstract class SearchResultPanel {
    /**
     * May be null, in which case the search field's key handling skips all popup actions.
     */
    @Nullable
    final SearchPopupController controller;
    protected final AppComponentsPanel myPanel;
    final int tabIndex;
    final int backTabIndex;
    /**
     * The last trimmed query; the empty string means the card has no search, and background
     * results are checked against it to drop stale ones.
     */
    private String myQuery = "";
    private JComponent myComponent;

    protected SearchResultPanel(@Nullable SearchPopupController controller,
                                @NotNull AppComponentsPanel panel,
                                int tabIndex,
                                int backTabIndex) {
        this.controller = controller;
        this.myPanel = panel;
        this.tabIndex = tabIndex;
        this.backTabIndex = backTabIndex;
    }

    /**
     * The card's component: the result panel in a scroll pane.
     */
    @NotNull
    JComponent createScrollPane() {
        // Built once and reused, so every call returns the same card component.
        if (myComponent == null) {
            JBScrollPane scrollPane = new JBScrollPane(myPanel);
            scrollPane.setBorder(JBUI.Borders.empty());
            myComponent = scrollPane;
        }
        return myComponent;
    }

    @NotNull
    String getQuery() {
        return myQuery;
    }

    boolean isEmpty() {
        return myQuery.isEmpty();
    }

    void setEmpty() {
        myQuery = "";
        if (myPanel instanceof AppComponentsPanelWithLoading) {
            ((AppComponentsPanelWithLoading) myPanel).stopLoading();
        }
        myPanel.clear();
    }

    /**
     * Clears the results and, for a query that is not blank, looks it up and shows what matches.
     */
    void setQuery(@NotNull String query) {
        myQuery = query.trim();
        myPanel.clear();
        if (myQuery.isEmpty()) {
            if (myPanel instanceof AppComponentsPanelWithLoading) {
                ((AppComponentsPanelWithLoading) myPanel).stopLoading();
            }
            myPanel.revalidate();
            myPanel.repaint();
            return;
        }
        if (myPanel instanceof AppComponentsPanelWithLoading) {
            ((AppComponentsPanelWithLoading) myPanel).startLoading();
        }
        // Copied to a local so the task and the staleness check use the query the task was started
        // with, not what myQuery later becomes.
        String searchQuery = myQuery;
        AppExecutorUtil.getAppExecutorService().submit(() -> {
            // The group is filled by handleQuery on the executor thread and reaches the panel only
            // in the UI callback.
            AppComponentsGroup result = new AppComponentsGroup("Search Results");
            handleQuery(searchQuery, result);
            // ModalityState.any() lets the update run even while a modal dialog is open.
            ApplicationManager.getApplication().invokeLater(() -> {
                // A later setQuery or setEmpty changed myQuery, so these results are discarded and
                // the loading state is left to that newer call.
                if (!searchQuery.equals(myQuery)) {
                    return;
                }
                if (myPanel instanceof AppComponentsPanelWithLoading) {
                    ((AppComponentsPanelWithLoading) myPanel).stopLoading();
                }
                // Cleared again because the panel could have changed while the task ran.
                myPanel.clear();
                if (!result.descriptors.isEmpty()) {
                    myPanel.addGroup(result);
                    result.titleWithCount();
                } else {
                    myPanel.getEmptyText().setText("Nothing found.");
                }
                myPanel.revalidate();
                myPanel.repaint();
            }, ModalityState.any());
        });
    }

    protected abstract void handleQuery(@NotNull String query, @NotNull AppComponentsGroup result);
}
